/*
 * Parses a RIFF/WAVE header to fill the inherited sample rate, bits, bitrate, channel mode and
 * file size fields, plus the duration. It checks the 12-byte RIFF/WAVE preamble, then walks 8-byte
 * chunk headers: it reads "fmt ", stops at "data", and skips any other chunk with its pad byte.
 * The parse reports success only when a data chunk is reached after a format chunk with a nonzero
 * byte rate.
 */
import java.io.InputStream;

/**
 * Reads a RIFF/WAVE file's "fmt " chunk (channels, sample rate, bits, byte rate) and the size of its
 * "data" chunk, for the bitrate in kbps and the duration in microseconds.
 */
public class WavParser extends AudioFileInfo {
    public long duration;

    public boolean parse(String path) {
        reset();
        duration = 0;
        int[] size = new int[1];
        InputStream in = FileControl.openFile(path, size);
        if (in == null) {
            return false;
        }
        fileSize = size[0];
        try {
            byte[] head = new byte[12];
            if (Mp3Parser.readFully(in, head) < 12 || !new String(head, 0, 4).equals("RIFF")
                    || !new String(head, 8, 4).equals("WAVE")) {
                in.close();
                return false;
            }
            int byteRate = 0;
            byte[] chunk = new byte[8];
            while (Mp3Parser.readFully(in, chunk) == 8) {
                String id = new String(chunk, 0, 4);
                // The chunk size is unsigned 32-bit, masked into a long so that sizes above 2^31
                // stay positive.
                long len = littleEndian(chunk, 4, 4) & 0xFFFFFFFFL;
                if (id.equals("fmt ")) {
                    byte[] fmt = new byte[(int) len];
                    Mp3Parser.readFully(in, fmt);
                    int channels = littleEndian(fmt, 2, 2);
                    sampleRate = littleEndian(fmt, 4, 4);
                    byteRate = littleEndian(fmt, 8, 4);
                    bitsPerSample = littleEndian(fmt, 14, 2);
                    // For example, 8000 Hz 8-bit mono has a byte rate of 8000, giving 8000 * 8 /
                    // 1000 = 64 kbps.
                    bitrate = byteRate * 8 / 1000;
                    channelMode = channels == 1 ? "Mono" : channels == 2 ? "Stereo" : channels + "";
                    // RIFF chunks are padded to an even length, so an odd fmt size leaves one pad
                    // byte before the next header.
                    if ((len & 1) != 0) {
                        in.skip(1);
                    }
                } else if (id.equals("data")) {
                    if (byteRate > 0) {
                        // The declared data size is capped at the file size minus 44, the size of
                        // a header with only fmt and data chunks. For example, 488000 bytes at
                        // 8000 bytes/s gives 61000000 µs.
                        duration = Math.min(len, fileSize - 44) * 1000000L / byteRate;
                    }
                    valid = true;
                    break;
                } else {
                    in.skip(len + (len & 1));
                }
            }
            in.close();
            // A data chunk met before any fmt chunk sets valid but leaves byteRate at 0, so the
            // method still returns false.
            return valid && byteRate > 0;
        } catch (Exception e) {
            e.printStackTrace();
            try { in.close(); } catch (Exception e2) {}
            return false;
        }
    }

    /**
     * Builds an integer from n bytes at p, least significant first, by walking from the top byte
     * down and shifting left; bytes 0x40 0x1F give 0x1F40 = 8000.
     */
    private static int littleEndian(byte[] b, int p, int n) {
        int v = 0;
        for (int i = n - 1; i >= 0; i--) {
            v = v << 8 | b[p + i] & 0xFF;
        }
        return v;
    }
}
