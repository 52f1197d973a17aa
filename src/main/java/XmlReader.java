/*
 * Reads a whole stream into one string, then yields pull events from it, one per next call. The
 * current event's name, text and attributes sit in fields that each call resets. setInput must
 * come first: it takes the charset from the caller, else from the XML declaration, else uses
 * UTF-8. readStartTag scans start tags and, for a self-closing tag, queues the matching end event
 * in pendingEnd for the following call. Entity references in text and attribute values go through
 * decode, while CDATA text is returned as written.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * XML 拉取解析器: eventType 0 = document start, 1 = end of document, 2 = start tag, 3 = end tag, 4 = text.
 * Self-closing tags give a start tag then an end tag; comments, declarations and processing instructions are skipped.
 */
public final class XmlReader {
    int eventType;
    String name;
    int attributeCount;
    /**
     * A flat list that alternates names and values: attribute k's name is at 2k and its value at
     * 2k+1.
     */
    private final Vector attributes = new Vector();
    private String text;
    private String doc;
    private int pos;
    /**
     * Name of a self-closing tag whose end event is still owed; next returns it before reading any
     * more input.
     */
    private String pendingEnd;

    public final void setInput(InputStream input, String encoding) throws ParseException {
        if (input == null) {
            throw new ParseException("no input");
        }
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // The loop stops on -1 at end of stream, and also on a read that returns 0.
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            byte[] bytes = out.toByteArray();
            if (encoding == null) {
                encoding = "UTF-8";
                // The first 100 bytes are read as ISO-8859-1, which maps each byte to one char,
                // enough to find an ASCII declaration before the real charset is known.
                String head = new String(bytes, 0, Math.min(bytes.length, 100), "ISO-8859-1");
                int at = head.indexOf("encoding=");
                if (head.startsWith("<?xml") && at > 0 && at + 10 < head.length()) {
                    // The character after encoding= is taken as the opening quote, and the next
                    // equal character closes it; for encoding="GBK" the name runs from at+10 up to
                    // that closing quote.
                    int end = head.indexOf(head.charAt(at + 9), at + 10);
                    if (end > 0) {
                        encoding = head.substring(at + 10, end);
                    }
                }
            }
            try {
                // A charset the platform lacks falls back to UTF-8 instead of failing the parse.
                doc = new String(bytes, encoding);
            } catch (java.io.UnsupportedEncodingException e) {
                doc = new String(bytes, "UTF-8");
            }
        } catch (IOException e) {
            throw new ParseException(e.toString());
        }
        // A leading byte-order mark, decoded as U+FEFF, is dropped so it does not appear as text
        // before the root.
        if (doc.length() > 0 && doc.charAt(0) == '\uFEFF') {
            doc = doc.substring(1);
        }
        // Resetting here lets one reader be reused for several documents.
        pos = 0;
        pendingEnd = null;
        eventType = 0;
        name = null;
        text = null;
        attributes.removeAllElements();
        attributeCount = 0;
    }

    public final int next() throws ParseException, IOException {
        if (doc == null) {
            throw new ParseException("no input");
        }
        attributes.removeAllElements();
        attributeCount = 0;
        text = null;
        // A queued end from a self-closing tag comes first and consumes no input.
        if (pendingEnd != null) {
            name = pendingEnd;
            pendingEnd = null;
            return eventType = 3;
        }
        // Comments, declarations and processing instructions only move pos and loop again, so one
        // call can skip several of them before returning an event.
        while (true) {
            if (pos >= doc.length()) {
                name = null;
                return eventType = 1;
            }
            // Text runs to the next '<' or to the end, so whitespace between tags also comes out
            // as text events.
            if (doc.charAt(pos) != '<') {
                int end = doc.indexOf('<', pos);
                if (end < 0) {
                    end = doc.length();
                }
                text = decode(doc.substring(pos, end));
                pos = end;
                return eventType = 4;
            }
            if (doc.startsWith("<!--", pos)) {
                pos = skipPast("-->");
            } else if (doc.startsWith("<![CDATA[", pos)) {
                int end = doc.indexOf("]]>", pos);
                if (end < 0) {
                    throw new ParseException("unclosed CDATA");
                }
                text = doc.substring(pos + 9, end);
                pos = end + 3;
                return eventType = 4;
            } else if (doc.startsWith("<?", pos) || doc.startsWith("<!", pos)) {
                pos = skipPast(">");
            } else if (doc.startsWith("</", pos)) {
                int end = doc.indexOf('>', pos);
                if (end < 0) {
                    throw new ParseException("unclosed end tag");
                }
                // The end tag name is trimmed, so </a > gives a.
                name = doc.substring(pos + 2, end).trim();
                pos = end + 1;
                return eventType = 3;
            } else {
                return readStartTag();
            }
        }
    }

    private int readStartTag() throws ParseException {
        int i = pos + 1;
        int len = doc.length();
        // The tag name ends at whitespace, '/' or '>'.
        while (i < len && " \t\r\n/>".indexOf(doc.charAt(i)) < 0) {
            i++;
        }
        name = doc.substring(pos + 1, i);
        while (true) {
            // Any char up to a space counts as whitespace here, including control characters.
            while (i < len && doc.charAt(i) <= ' ') {
                i++;
            }
            if (i >= len) {
                throw new ParseException("unclosed tag " + name);
            }
            char c = doc.charAt(i);
            if (c == '>') {
                pos = i + 1;
                break;
            }
            if (c == '/' && i + 1 < len && doc.charAt(i + 1) == '>') {
                pos = i + 2;
                pendingEnd = name;
                break;
            }
            // The attribute name is everything up to the next '=', trimmed; the value must be
            // quoted with ' or " and ends at the next quote of the same kind.
            int eq = doc.indexOf('=', i);
            if (eq < 0) {
                throw new ParseException("bad attribute in " + name);
            }
            String attr = doc.substring(i, eq).trim();
            int q = eq + 1;
            while (q < len && doc.charAt(q) <= ' ') {
                q++;
            }
            if (q >= len || (doc.charAt(q) != '"' && doc.charAt(q) != '\'')) {
                throw new ParseException("bad attribute value in " + name);
            }
            int end = doc.indexOf(doc.charAt(q), q + 1);
            if (end < 0) {
                throw new ParseException("unclosed attribute value in " + name);
            }
            attributes.addElement(attr);
            attributes.addElement(decode(doc.substring(q + 1, end)));
            i = end + 1;
        }
        // Pairs were added two at a time, so half the list size is the attribute count.
        attributeCount = attributes.size() / 2;
        return eventType = 2;
    }

    private int skipPast(String mark) throws ParseException {
        int end = doc.indexOf(mark, pos);
        if (end < 0) {
            throw new ParseException("unclosed " + mark);
        }
        // Returns the index just past the mark, which callers store in pos.
        return end + mark.length();
    }

    private static String decode(String s) {
        int amp = s.indexOf('&');
        if (amp < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (amp >= 0) {
            int semi = s.indexOf(';', amp);
            // An '&' with no later ';' ends decoding, and the rest from i is copied unchanged
            // below.
            if (semi < 0) {
                break;
            }
            sb.append(s.substring(i, amp));
            String entity = s.substring(amp + 1, semi);
            if (entity.equals("amp")) {
                sb.append('&');
            } else if (entity.equals("lt")) {
                sb.append('<');
            } else if (entity.equals("gt")) {
                sb.append('>');
            } else if (entity.equals("quot")) {
                sb.append('"');
            } else if (entity.equals("apos")) {
                sb.append('\'');
            } else if (entity.startsWith("#x")) {
                // Numeric references are cast to one char: &#65; and &#x41; both give A; a body
                // that is not a number throws NumberFormatException.
                sb.append((char) Integer.parseInt(entity.substring(2), 16));
            } else if (entity.startsWith("#")) {
                sb.append((char) Integer.parseInt(entity.substring(1)));
            } else {
                // Unknown names are kept as written, so &nbsp; stays &nbsp;.
                sb.append('&').append(entity).append(';');
            }
            i = semi + 1;
            amp = s.indexOf('&', i);
        }
        sb.append(s.substring(i));
        return sb.toString();
    }

    public final String getText() {
        return text;
    }

    public final String getAttributeName(int index) {
        // The index runs from 0 to attributeCount - 1 and is doubled to reach the name slot.
        return (String) attributes.elementAt(index * 2);
    }

    public final String getAttributeValue(int index) {
        return (String) attributes.elementAt(index * 2 + 1);
    }
}
