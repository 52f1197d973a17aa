/**
 * File names on phones whose file system takes no Unicode names (AppConfig.plainNames false): every
 * character outside printable ASCII, and '%', becomes "%uXXXX" (encode true); decoding (false) reverses it.
 */
public class PathEncoder {
    public static String encode(String path, boolean toFs) {
        StringBuffer sb = new StringBuffer(path.length());
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (toFs && (c < 0x20 || c > 0x7E || c == '%')) {
                String hex = Integer.toHexString(c);
                sb.append("%u").append("0000".substring(hex.length())).append(hex);
            } else if (!toFs && c == '%' && i + 5 < path.length() && path.charAt(i + 1) == 'u') {
                try {
                    sb.append((char) Integer.parseInt(path.substring(i + 2, i + 6), 16));
                    i += 5;
                } catch (NumberFormatException e) {
                    sb.append(c);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
