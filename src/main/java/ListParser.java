/** 歌手图片应答的解析器: the pull reader and the reused answer record. **/
final class ListParser {
    XmlReader xml = new XmlReader();
    LyricsInfo result = new LyricsInfo();

    /**
     * Every message carries the "SingerXml@" prefix.
     */
    static void log(String message) {
        System.out.println("SingerXml@" + message);
    }
}
