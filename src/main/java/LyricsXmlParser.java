/** 歌词查询应答的解析器: the pull reader and the reused answer record. **/
final class LyricsXmlParser {
    XmlReader parser = new XmlReader();
    LyricsInfo result = new LyricsInfo();

    static void log(String message) {
        System.out.println("LyricsXml@" + message);
    }
}
