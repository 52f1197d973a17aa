/** XML 解析错误 (XmlParseException, XmlReaderException are the same exception under other names). */
public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }
}
