public class XmlParseException extends ParseException { XmlParseException(String m) { super(m); } }
