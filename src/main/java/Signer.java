/**
 * MD5 签名 (RFC 1321, written out because CLDC has no MessageDigest): md5(text) is the lower-case hex digest of the UTF-8 bytes.
 */
public final class Signer {
    /**
     * Four rotation amounts for each of the four 16-step rounds; the loop below takes row i/16 and
     * column i%4, so step 17 rotates by 9.
     */
    private static final int[] SHIFTS = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};
    private static final int[] K = new int[64];

    static {
        for (int i = 0; i < 64; i++) {
            // The product can reach 2^32, which is past the int range, so it is cut to long first
            // and then to int, keeping the low 32 bits; a direct int cast would stop at
            // Integer.MAX_VALUE.
            K[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
        }
    }

    public final String md5(String text) {
        byte[] message;
        try {
            message = text.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Only if the platform lacks UTF-8 do the bytes come from the default charset, and
            // then non-ASCII text may give another digest.
            message = text.getBytes();
        }
        // Leaves room for the message, the 0x80 marker and the 8-byte length, rounded up to whole
        // 64-byte blocks: 55 bytes give (55+8)/64+1 = 1 block, 56 bytes give 2, and the empty
        // string gives 1.
        int blocks = (message.length + 8) / 64 + 1;
        byte[] padded = new byte[blocks * 64];
        System.arraycopy(message, 0, padded, 0, message.length);
        padded[message.length] = (byte) 0x80;
        // The bit count fills the last 8 bytes, low byte first; the bytes between the marker and
        // the count stay zero from the new array.
        long bits = (long) message.length * 8;
        for (int i = 0; i < 8; i++) {
            padded[padded.length - 8 + i] = (byte) (bits >>> (8 * i));
        }
        int a0 = 0x67452301, b0 = 0xefcdab89, c0 = 0x98badcfe, d0 = 0x10325476;
        int[] m = new int[16];
        for (int block = 0; block < blocks; block++) {
            for (int i = 0; i < 16; i++) {
                int at = block * 64 + i * 4;
                // Each 4-byte group becomes one word, read little-endian.
                m[i] = (padded[at] & 0xff) | (padded[at + 1] & 0xff) << 8 | (padded[at + 2] & 0xff) << 16 | (padded[at + 3] & 0xff) << 24;
            }
            int a = a0, b = b0, c = c0, d = d0;
            for (int i = 0; i < 64; i++) {
                int f, g;
                // Each round reads the 16 words in its own order: i, 5i+1, 3i+5 or 7i, all mod 16.
                if (i < 16) {
                    f = (b & c) | (~b & d);
                    g = i;
                } else if (i < 32) {
                    f = (d & b) | (~d & c);
                    g = (5 * i + 1) % 16;
                } else if (i < 48) {
                    f = b ^ c ^ d;
                    g = (3 * i + 5) % 16;
                } else {
                    f = c ^ (b | ~d);
                    g = (7 * i) % 16;
                }
                int sum = a + f + K[i] + m[g];
                int s = SHIFTS[(i / 16) * 4 + i % 4];
                a = d;
                d = c;
                c = b;
                // Rotates the sum left by s and adds b, while the other registers move one place
                // along.
                b = b + (sum << s | sum >>> (32 - s));
            }
            // Each block's result is added onto the running state, so every block builds on the
            // ones before it.
            a0 += a;
            b0 += b;
            c0 += c;
            d0 += d;
        }
        StringBuffer hex = new StringBuffer();
        int[] words = {a0, b0, c0, d0};
        for (int w = 0; w < 4; w++) {
            for (int i = 0; i < 4; i++) {
                // Each word is written low byte first, two hex digits per byte, giving 32
                // characters in all.
                int v = (words[w] >>> (8 * i)) & 0xff;
                hex.append("0123456789abcdef".charAt(v >> 4)).append("0123456789abcdef".charAt(v & 15));
            }
        }
        return hex.toString();
    }
}
