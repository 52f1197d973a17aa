/*
 * Rewrites the ID3v2 tag at the start of an MP3. saveTags reads the whole file into memory and
 * finds where the old tag ends. From a v2.3 or v2.4 tag it keeps every frame whose ID is not one
 * of the rewritten text frames. It then builds a new tag holding the new text frames followed by
 * the kept ones, adds the audio that followed the old tag, and writes the file back through
 * FileControl.writeFile. saveExtraTags hands the ID3v1 copy to CharsetChecker.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Writes an MP3's tags into the file. saveTags writes the text frames of the ID3v2 tag at the start (title,
 * artist, album, year, genre), which Mp3Parser reads first, keeping the old tag's other frames (picture ...);
 * saveExtraTags writes the ID3v1 copy at the end.
 */
final class Mp3Charset {
    /**
     * Frame IDs are looked up with indexOf in this space-separated string; a frame found here is
     * dropped from the old tag and rewritten.
     */
    private static final String FRAMES = "TIT2 TPE1 TALB TYER TDRC TCON";

    static boolean saveTags(SongInfo song, String charset) {
        int[] size = new int[1];
        InputStream in = FileControl.openFile(song.path, size);
        if (in == null) {
            return false;
        }
        try {
            byte[] data = new byte[size[0]];
            int r;
            // Fills the buffer, since a single read may return only part of the file.
            for (int n = 0; n < data.length && (r = in.read(data, n, data.length - n)) > 0; n += r) {
            }
            in.close();
            int start = 0;
            int version = 3;
            ByteArrayOutputStream kept = new ByteArrayOutputStream();
            if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
                // The header is 10 bytes and its size field is syncsafe, e.g. size bytes 00 00 02
                // 01 give 257, so the audio starts at 267.
                start = 10 + syncsafe(data, 6);
                // the frames of a v2.3/v2.4 tag without extended header are kept, in the tag's own version
                if ((data[3] == 3 || data[3] == 4) && (data[5] & 0x40) == 0) {
                    // The old version is kept so that the kept frames' size fields stay in the
                    // right encoding; otherwise the new tag is v2.3.
                    version = data[3];
                    // Walks 10-byte frame headers until the tag ends or a zero byte marks the
                    // start of padding.
                    for (int p = 10; p + 10 <= start && data[p] != 0; ) {
                        // v2.4 frame sizes are syncsafe and v2.3 frame sizes are plain big-endian.
                        int len = version == 4 ? syncsafe(data, p + 4)
                                : (data[p + 4] & 0xFF) << 24 | (data[p + 5] & 0xFF) << 16 | (data[p + 6] & 0xFF) << 8 | data[p + 7] & 0xFF;
                        if (FRAMES.indexOf(new String(data, p, 4)) < 0) {
                            kept.write(data, p, 10 + len);
                        }
                        p += 10 + len;
                    }
                }
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            writeFrame(body, "TIT2", song.title, charset, version);
            writeFrame(body, "TPE1", song.artist, charset, version);
            writeFrame(body, "TALB", song.album, charset, version);
            writeFrame(body, version == 4 ? "TDRC" : "TYER", song.year, charset, version);
            int genre = GenreData.indexOf(song.genre);
            // When GenreData.indexOf returns 255 the genre text is written as it is; otherwise it
            // is written as a reference like "(17)".
            writeFrame(body, "TCON", genre == 255 ? song.genre : "(" + genre + ")", charset, version);
            body.write(kept.toByteArray());
            ByteArrayOutputStream file = new ByteArrayOutputStream(10 + body.size() + data.length - start);
            // "ID3", the major version, revision 0 and flags 0.
            file.write(new byte[] {'I', 'D', '3', (byte) version, 0, 0});
            // The tag size is syncsafe in both versions, excludes the 10-byte header, and adds no
            // padding.
            file.write(sizeBytes(body.size(), true));
            file.write(body.toByteArray());
            // Everything after the old tag is copied unchanged, or the whole file when it had no
            // tag.
            file.write(data, start, data.length - start);
            return FileControl.writeFile(song.path, file.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    final boolean saveExtraTags(SongInfo song, String charset) {
        return CharsetChecker.saveTags(song, charset);
    }

    private static int syncsafe(byte[] b, int p) {
        return (b[p] & 0x7F) << 21 | (b[p + 1] & 0x7F) << 14 | (b[p + 2] & 0x7F) << 7 | b[p + 3] & 0x7F;
    }

    /**
     * Syncsafe sizes carry 7 bits per byte, e.g. 257 becomes 00 00 02 01.
     */
    private static byte[] sizeBytes(int n, boolean syncsafe) {
        return syncsafe ? new byte[] {(byte) (n >> 21 & 0x7F), (byte) (n >> 14 & 0x7F), (byte) (n >> 7 & 0x7F), (byte) (n & 0x7F)}
                : new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n};
    }

    /** One text frame: encoding byte 0 followed by the text in the given charset. */
    private static void writeFrame(ByteArrayOutputStream out, String id, String text, String charset, int version)
            throws IOException {
        // An empty or null field writes no frame, and since the old frame was dropped, the field
        // is removed from the tag.
        if (text == null || text.length() == 0) {
            return;
        }
        byte[] value = text.getBytes(charset);
        out.write(id.getBytes());
        // The size counts the text plus the encoding byte.
        out.write(sizeBytes(value.length + 1, version == 4));
        // Two zero flag bytes, then the encoding byte 0.
        out.write(new byte[] {0, 0, 0});
        out.write(value);
    }
}
