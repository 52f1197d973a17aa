/** XML 解析错误. */
public class ParseException extends Exception {
    /**
     * The message is handed unchanged to Exception, which returns it from getMessage.
     */
    public ParseException(String message) {
        super(message);
    }
}
