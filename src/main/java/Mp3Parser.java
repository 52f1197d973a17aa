import java.io.InputStream;

/**
 * Reads an MP3 file: the ID3v2 tag (v2.2-v2.4: title, artist, album, year, comment, track, genre, picture),
 * the ID3v1 tag at the end when there is no v2 tag, and the first MPEG audio frame (bitrate, sample rate,
 * channels; a Xing/Info header gives the frame count of VBR files) for the duration in microseconds.
 */
public class Mp3Parser extends AudioFileInfo {
    // duration in microseconds, as the media Player gives it
    public long duration;

    /**
     * Rows: 0 to 2 are MPEG-1 layers I, II and III, 3 is MPEG-2/2.5 layer I, and 4 is MPEG-2/2.5
     * layers II and III. The column is the bitrate index, in kbit/s.
     */
    private static final int[][] BITRATES = {
            { 0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 },
            { 0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 },
            { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 },
            { 0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 },
            { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 } };
    /**
     * MPEG-1 rates; readAudio halves them for MPEG-2 and quarters them for MPEG-2.5.
     */
    private static final int[] RATES = { 44100, 48000, 32000 };

    /**
     * @param path file path without "file:///"
     * @param loadImage also decode an attached picture into cover
     * @param frames how many audio frames to look at (the first one is enough for CBR and Xing files)
     * @param fromEnd unused: the ID3v1 tag is always read from the end when there is no ID3v2 tag
     */
    public boolean parse(String path, boolean loadImage, int frames, boolean fromEnd) {
        // Fields are cleared first so that a failed parse does not keep the values of the previous
        // file.
        reset();
        duration = 0;
        int[] size = new int[1];
        InputStream in = FileControl.openFile(path, size);
        if (in == null) {
            return false;
        }
        fileSize = size[0];
        try {
            // ID3v2 header and tag, then enough bytes to find the first frame and its Xing header
            byte[] head = new byte[10];
            int audioStart = 0;
            // Without an ID3 tag these 10 bytes are already audio: they stay at the front of data
            // and audioStart stays 0.
            if (readFully(in, head) == 10 && head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
                version = head[3];
                // The tag size is syncsafe and does not count the 10-byte header.
                int tagSize = syncsafe(head, 6);
                byte[] tag = new byte[tagSize];
                readFully(in, tag);
                readFrames(tag, loadImage);
                audioStart = 10 + tagSize;
                head = new byte[0];
            }
            // Only 4096 bytes past the tag are searched for the first frame. A frame further on
            // leaves bitrate at 0, and parse returns false.
            byte[] data = new byte[head.length + 4096];
            System.arraycopy(head, 0, data, 0, head.length);
            int n = head.length + readFully(in, data, head.length, data.length - head.length);
            in.close();
            readAudio(data, n, audioStart);
            if (!hasTag) {
                Id3v1Reader v1 = new Id3v1Reader();
                if (v1.readFile(path)) {
                    hasTag = true;
                    title = v1.title;
                    artist = v1.artist;
                    album = v1.album;
                    year = v1.year;
                    comment = v1.comment;
                    trackNumber = v1.trackNumber;
                    genre = v1.genre;
                }
            }
            return bitrate > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void readFrames(byte[] tag, boolean loadImage) {
        boolean v22 = version == 2;
        int idLen = v22 ? 3 : 4;
        int pos = 0;
        // Stops at padding (a zero byte) or when no full frame header fits: 6 bytes for v2.2, 10
        // for later versions.
        while (pos + idLen * 2 + (v22 ? 0 : 2) <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, idLen);
            // Frame size: 3 bytes in v2.2, syncsafe in v2.4, and a plain 32-bit value in v2.3.
            int len = v22 ? (tag[pos + 3] & 0xFF) << 16 | (tag[pos + 4] & 0xFF) << 8 | tag[pos + 5] & 0xFF
                    : version == 4 ? syncsafe(tag, pos + 4) : readInt32(tag, pos + 4);
            pos += v22 ? 6 : 10;
            // A bad size ends the walk; frames read before it are kept.
            if (len <= 0 || pos + len > tag.length) {
                break;
            }
            if (id.equals("TIT2") || id.equals("TT2")) {
                title = text(tag, pos, len);
            } else if (id.equals("TPE1") || id.equals("TP1")) {
                artist = text(tag, pos, len);
            } else if (id.equals("TALB") || id.equals("TAL")) {
                album = text(tag, pos, len);
            } else if (id.equals("TYER") || id.equals("TDRC") || id.equals("TYE")) {
                year = text(tag, pos, len);
            } else if (id.equals("TRCK") || id.equals("TRK")) {
                trackNumber = text(tag, pos, len);
            } else if (id.equals("TCON") || id.equals("TCO")) {
                genre = genreName(text(tag, pos, len));
            } else if (id.equals("COMM") || id.equals("COM")) {
                // encoding, language (3), short description ending in a terminator, then the text
                int p = pos + 4;
                // UTF-16 encodings (1 and 2) end the description with two zero bytes.
                int step = tag[pos] == 1 || tag[pos] == 2 ? 2 : 1;
                while (p + step <= pos + len && !(tag[p] == 0 && tag[p + step - 1] == 0)) {
                    p += step;
                }
                // Rebuilds encoding byte plus text after the description for text(). With no
                // terminator only the encoding byte remains, giving "".
                byte[] t = new byte[Math.max(0, pos + len - p - step) + 1];
                t[0] = tag[pos];
                System.arraycopy(tag, p + step, t, 1, t.length - 1);
                comment = text(t, 0, t.length);
            } else if (id.equals("APIC") || id.equals("PIC")) {
                hasImage = true;
                if (loadImage) {
                    cover = picture(tag, pos, len, v22);
                }
            }
            // Any frame with a valid size, known or not, sets hasTag, and then ID3v1 is not read.
            hasTag = true;
            pos += len;
        }
    }

    /** A text frame's value: encoding byte, then ISO-8859-1 (or GB2312/UTF-8 as found), UTF-16 or UTF-8. */
    static String text(byte[] b, int pos, int len) {
        if (len <= 1) {
            return "";
        }
        int enc = b[pos];
        try {
            if (enc == 1 || enc == 2) {
                // Encoding 1 starts with a byte order mark, and FF FE means little-endian.
                // Encoding 2 is big-endian with no mark.
                boolean little = enc == 1 && len >= 3 && (b[pos + 1] & 0xFF) == 0xFF;
                int p = pos + 1 + (enc == 1 ? 2 : 0);
                StringBuffer sb = new StringBuffer();
                for (; p + 1 < pos + len; p += 2) {
                    char c = (char) (little ? (b[p] & 0xFF | (b[p + 1] & 0xFF) << 8) : ((b[p] & 0xFF) << 8 | b[p + 1] & 0xFF));
                    if (c == 0) {
                        break;
                    }
                    sb.append(c);
                }
                return sb.toString();
            }
            byte[] t = new byte[len - 1];
            System.arraycopy(b, pos + 1, t, 0, t.length);
            int end = 0;
            // Text ends at the first zero byte, so only the first of several values is kept.
            while (end < t.length && t[end] != 0) {
                end++;
            }
            byte[] s = new byte[end];
            System.arraycopy(t, 0, s, 0, end);
            // Encoding 0 bytes that look like UTF-8 are decoded as UTF-8 too; the rest go to
            // GB2312 or the converter.
            if (enc == 3 || AppState.isUtf8(s)) {
                return new String(s, "UTF-8").trim();
            }
            return (AppConfig.gb2312Supported ? new String(s, "GB2312") : new EncodingConverter().decode(s)).trim();
        } catch (Exception e) {
            return "";
        }
    }

    /** "(17)" or "17" is an ID3v1 genre number; anything else is the genre's name. */
    private static String genreName(String g) {
        // "(17)" and "(17)Rock" both give "Rock", and "Rock" stays as it is. An unparsable or
        // out-of-range number such as "(200)" returns the text unchanged.
        String n = g.startsWith("(") && g.indexOf(')') > 0 ? g.substring(1, g.indexOf(')')) : g;
        try {
            return GenreData.genres[Integer.parseInt(n)];
        } catch (Exception e) {
            return g;
        }
    }

    private static javax.microedition.lcdui.Image picture(byte[] b, int pos, int len, boolean v22) {
        try {
            // After the encoding byte, v2.2 has a 3-character image format and later versions have
            // a MIME type ending in a zero byte.
            int p = pos + 1;
            if (v22) {
                p += 3;
            } else {
                while (b[p] != 0) {
                    p++;
                }
                p++;
            }
            p++; // picture type
            int step = b[pos] == 1 || b[pos] == 2 ? 2 : 1;
            // Skips the description up to its terminator; what follows to the end of the frame is
            // the image.
            while (!(b[p] == 0 && b[p + step - 1] == 0)) {
                p += step;
            }
            p += step;
            return javax.microedition.lcdui.Image.createImage(b, p, pos + len - p);
        } catch (Throwable e) {
            return null;
        }
    }

    /** The first frame header from data[0..n): bitrate, sample rate, channels, VBR frames, then the duration. */
    private void readAudio(byte[] data, int n, int audioStart) {
        for (int i = 0; i + 4 <= n; i++) {
            int h = readInt32(data, i);
            // An 11-bit frame sync is required.
            if ((h & 0xFFE00000) != 0xFFE00000) {
                continue;
            }
            int ver = h >> 19 & 3, layer = h >> 17 & 3, br = h >> 12 & 15, sr = h >> 10 & 3;
            // Skips reserved version 1, reserved layer 0, free or bad bitrate indexes, and
            // reserved rate 3.
            if (ver == 1 || layer == 0 || br == 0 || br == 15 || sr == 3) {
                continue;
            }
            boolean mpeg1 = ver == 3;
            // ver 3 is MPEG-1, 2 is MPEG-2 and 0 is MPEG-2.5; for example, sr 0 on MPEG-2 gives
            // 22050.
            sampleRate = RATES[sr] >> (ver == 3 ? 0 : ver == 2 ? 1 : 2);
            int row = mpeg1 ? 3 - layer : layer == 3 ? 3 : 4;
            bitrate = BITRATES[row][br];
            int mode = h >> 6 & 3;
            channelMode = mode == 3 ? "Mono" : mode == 2 ? "Dual channel" : mode == 1 ? "Joint stereo" : "Stereo";
            int samples = layer == 3 ? 384 : layer == 1 && !mpeg1 ? 576 : 1152;
            // Xing / Info header after the side information
            int side = mpeg1 ? (mode == 3 ? 17 : 32) : (mode == 3 ? 9 : 17);
            int x = i + 4 + side;
            if (x + 12 <= n && (data[x] == 'X' && data[x + 1] == 'i' || data[x] == 'I' && data[x + 1] == 'n')
                    && (data[x + 7] & 1) != 0) {
                vbr = data[x] == 'X';
                long frameCount = readInt32(data, x + 8) & 0xFFFFFFFFL;
                // For example, 10000 frames of 1152 samples at 44100 Hz give 261224489
                // microseconds.
                duration = frameCount * samples * 1000000L / sampleRate;
                if (duration > 0) {
                    // Average kbit/s: bytes times 8000 divided by microseconds.
                    bitrate = (int) ((fileSize - audioStart - i) * 8000L / duration);
                }
            } else {
                // Without an ID3v2 tag, the last 128 bytes are taken as an ID3v1 tag. For example,
                // 4000000 bytes at 128 kbit/s give 250000000 microseconds.
                long audioBytes = fileSize - audioStart - i - (hasTag ? 0 : 128);
                duration = audioBytes * 8000L / bitrate;
            }
            return;
        }
    }

    private static int syncsafe(byte[] b, int p) {
        // Takes 7 bits from each byte; for example, 00 00 02 01 gives 257.
        return (b[p] & 0x7F) << 21 | (b[p + 1] & 0x7F) << 14 | (b[p + 2] & 0x7F) << 7 | b[p + 3] & 0x7F;
    }

    private static int readInt32(byte[] b, int p) {
        // Big-endian; a high first byte gives a negative int.
        return (b[p] & 0xFF) << 24 | (b[p + 1] & 0xFF) << 16 | (b[p + 2] & 0xFF) << 8 | b[p + 3] & 0xFF;
    }

    static int readFully(InputStream in, byte[] b) throws java.io.IOException {
        return readFully(in, b, 0, b.length);
    }

    static int readFully(InputStream in, byte[] b, int off, int len) throws java.io.IOException {
        int done = 0;
        while (done < len) {
            int r = in.read(b, off + done, len - done);
            // Returns fewer than len bytes only when the stream ends.
            if (r < 0) {
                break;
            }
            done += r;
        }
        return done;
    }

    /** Skips n bytes, or up to the end of the stream: one skip may skip fewer. */
    static void skipFully(InputStream in, long n) throws java.io.IOException {
        long s;
        // Also stops when skip returns 0 before n is reached.
        while (n > 0 && (s = in.skip(n)) > 0) {
            n -= s;
        }
    }
}
