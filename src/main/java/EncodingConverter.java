/**
 * GB2312 text (Chinese tags and LRC files) to Unicode, for where the platform's default path does not
 * take it. Decodes through the runtime's GB2312 (EUC-CN) charset when it has one; without it, ASCII bytes
 * stay and each two-byte GB2312 character becomes U+FFFD.
 */
public class EncodingConverter {
    public String decode(byte[] data) {
        int end = data.length;
        while (end > 0 && data[end - 1] == 0) {
            end--;
        }
        try {
            return new String(data, 0, end, "GB2312");
        } catch (java.io.UnsupportedEncodingException e) {
            StringBuffer sb = new StringBuffer(end);
            for (int i = 0; i < end; i++) {
                int c = data[i] & 0xFF;
                if (c < 0x80) {
                    sb.append((char) c);
                } else {
                    sb.append('\uFFFD');
                    i++;
                }
            }
            return sb.toString();
        }
    }
}
