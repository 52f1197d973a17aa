public class XmlReaderException extends ParseException { XmlReaderException(String m) { super(m); } }
