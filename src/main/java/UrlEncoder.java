/*
 * Percent-encodes text for URLs: ASCII letters, digits and - _ . * pass through, and spaces become
 * '+'. Every other character is turned into bytes in the requested charset and written as %XX with
 * uppercase hex. The safe-character table and the fallback charset are set up once in the static
 * initializer. encode returns the input object itself when no character needed changing, and a new
 * string otherwise.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

// UrlEncoder 类定义
public final class UrlEncoder {
    //
    //	Static data
    //
    /** The set of characters that will not be encoded */
    private static boolean safeChars[];
    /** The platform encoding used if the requested encoding is unsupported */
    private static String encoding;

    //
    //	Static initializer
    //
    static {

        // 初始化安全字符集合
        int i;

        encoding = "";
        // Indexed by char code 0 to 255; encode tests c >= 256 before the lookup, so the index
        // stays in range.
        safeChars = new boolean[256];
        for (i = 'a'; i <= 'z'; i++) {
            safeChars[i] = true;
        }
        for (i = 'A'; i <= 'Z'; i++) {
            safeChars[i] = true;
        }
        for (i = '0'; i <= '9'; i++) {
            safeChars[i] = true;
        }
        // Space counts as safe so it takes the plain branch, where it is swapped for '+'.
        safeChars[' '] = true;
        safeChars['-'] = true;
        safeChars['_'] = true;
        safeChars['.'] = true;
        safeChars['*'] = true;

        // 获取默认平台编码
        if ((encoding = System.getProperty("microedition.encoding")) == null ||
                encoding.trim().length() == 0) {
            // Used when the microedition.encoding property is missing or blank, and serves as the
            // fallback when the requested charset is unsupported.
            encoding = "UTF-8";
        }
    }

    private UrlEncoder() {//防止手动new一个对象
    }

    //
    //	Functional methods
    //
    /** Encodes a string using the specified encoding, falling back to the platform encoding if it is unsupported. */
    public static String encode(String str, String enc) {
        StringBuffer buf;
        ByteArrayOutputStream out;
        OutputStreamWriter outsw;

        boolean needToChange;
        boolean wroteUnencodedChar;

        char c;
        int bufferLength;
        int i;
        char intToHex;
        byte bytes[];

        //
        //	初始化和分配临时变量
        //

        needToChange = false;
        wroteUnencodedChar = false;
        bufferLength = str.length();
        buf = new StringBuffer(bufferLength);
        // Collects the bytes of one character, or one surrogate pair, and is reset after each is
        // hex-encoded.
        out = new ByteArrayOutputStream(10);

        // 创建一个可以发送到流的写入器
        outsw = null;
        try {
            outsw = new OutputStreamWriter(out, enc);
        } catch (UnsupportedEncodingException e) {
            try {
                // the writers made again for later characters use the fallback too
                enc = encoding;
                outsw = new OutputStreamWriter(out, encoding);
            } catch (UnsupportedEncodingException e2) {
            }
        }

        //
        //	循环遍历字符串中的每个字符并对其进行编码
        //

        for (i = 0; i < str.length(); i++) {

            // 需要编码的字符：超出低范围或不是安全字符
            if ((c = str.charAt(i)) >= 256 || !safeChars[c]) {

                // 将字符写入编码流
                try {
                    if (wroteUnencodedChar) {
                        // 需要为此编码创建一个新的outsw
                        outsw = new OutputStreamWriter(out, enc);
                        wroteUnencodedChar = false; // 只需重置
                    }
                    if (outsw != null) {
                        outsw.write(c);	 //写入一个字符
                    }
                    // A high surrogate followed by a low one is written as a pair so the charset
                    // sees one code point, and i then skips the low half. For example, U+1F600
                    // becomes %F0%9F%98%80 in UTF-8.
                    if (c >= 0xD800 && c <= 0xDBFF) {
                        // 获取具有 4 字节的字符
                        if ((i + 1) < str.length()) {
                            int d = str.charAt(i + 1);
                            if (d >= 0xDC00
                                    && d <= 0xDFFF) {
                                // 这是由两个字符表示的具有 4 字节的字符
                                // 同时写入低位代理字符
                                outsw.write(d);
                                i++;
                            }
                        }
                    }
                    outsw.flush();
                } catch (IOException e) {
                    // 重置"out"并跳过该字符
                    out.reset();
                    continue;
                }
                bytes = out.toByteArray();

                //  
                //	将每个字节添加到缓冲区
                //
                for (int j = 0; j < bytes.length; j++) {

                    // 将其转换为十六进制
                    buf.append('%');
                    // toHexDigit gives lowercase 'a' to 'f', and subtracting 32 makes it
                    // uppercase. Byte 0xE4 gives 14 -> 'e' -> 'E' and 4 -> '4', so "%E4". The &
                    // 0x0f keeps the sign extension of negative bytes out.
                    if (isAsciiLetter(intToHex = toHexDigit((bytes[j] >> 4) & 0x0f, 16))) {
                        intToHex -= 32;
                    }
                    buf.append(intToHex);
                    if (isAsciiLetter(intToHex = toHexDigit((bytes[j]) & 0x0f, 16))) {
                        intToHex -= 32;
                    }
                    buf.append(intToHex);
                }

                // 重置内容
                out.reset();

                // 设置变更标志
                needToChange = true;

            } else {

                // 作为字符添加到缓冲区
                if (c == ' ') {
                    c = '+';
                    needToChange = true;
                }

                buf.append(c);
                wroteUnencodedChar = true;

            }

        }

        //
        //	清理和发送
        //

        if (needToChange) {
            // For "abc" nothing changes, so str itself is returned rather than a copy.
            return buf.toString();
        } else {
            return str;
        }
    }

    /** Determines if a character is an ASCII letter. */
    private static boolean isAsciiLetter(char c) {
        return (c >= 'a' && c <= 'z')
                || (c >= 'A' && c <= 'Z');
    }

    /** Converts an integer into a hex character. */
    private static char toHexDigit(
            int d,
            int radix) {

        // Callers mask with 0x0f, so d is always 0 to 15 and this branch is not reached from
        // encode.
        if (d >= 16 || d < 0) {
            return (char) 0;
        }
        if (d < 10) {
            return (char) ('0' + d);
        } else {
            // 87 + 10 is 97, which is 'a', so 10 to 15 map to 'a' to 'f'.
            return (char) (87 + d);
        }
    }

}
