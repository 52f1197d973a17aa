/** 背景图片应答的解析器: the pull reader and the reused answer record. **/
final class XmlHandler {
    /**
     * one reader and one answer record are reused for each answer.
     */
    XmlReader reader = new XmlReader();
    LyricsInfo pageInfo = new LyricsInfo();

    static void log(String message) {
        // every message carries the BgImageXml@ prefix.
        System.out.println("BgImageXml@" + message);
    }
}
