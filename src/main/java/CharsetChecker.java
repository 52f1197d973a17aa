import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Writes a song's tags into its file as the 128-byte ID3v1 block at the end, in the layout Id3v1Reader reads:
 * "TAG", title 3..32, artist 33..62, album 63..92, year 93..96, comment/track 97..126 (kept), genre byte 127.
 */
final class CharsetChecker {

    static boolean saveTags(SongInfo song, String charset) {
        FileConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (FileConnection) Connector.open(AppState.toFileUrl(song.path), Connector.READ_WRITE);
            if (!connection.exists()) {
                return false;
            }
            long size = connection.fileSize();
            byte[] old = new byte[128];
            // For a file under 128 bytes, old stays all zero, so it counts as untagged and the
            // block is appended.
            if (size >= 128L) {
                in = connection.openInputStream();
                Mp3Parser.skipFully(in, size - 128L);
                int r;
                // read may return fewer bytes than asked, so the loop runs until 128 bytes or the
                // end of the stream.
                for (int n = 0; n < 128 && (r = in.read(old, n, 128 - n)) > 0; n += r) {
                }
                in.close();
            }
            boolean hasTag = old[0] == 'T' && old[1] == 'A' && old[2] == 'G';
            byte[] tag = new byte[128];
            if (hasTag) {
                // Only comment/track 97..126 survive from the old block; fields with no text end
                // up zero-filled.
                System.arraycopy(old, 97, tag, 97, 30);
            }
            tag[0] = 'T';
            tag[1] = 'A';
            tag[2] = 'G';
            put(tag, 3, 30, song.title, charset);
            put(tag, 33, 30, song.artist, charset);
            put(tag, 63, 30, song.album, charset);
            put(tag, 93, 4, song.year, charset);
            tag[127] = (byte) GenreData.indexOf(song.genre);
            // an old block is overwritten, otherwise the block is appended
            out = connection.openOutputStream(hasTag ? size - 128L : size);
            out.write(tag);
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            if (in != null) try { in.close(); } catch (Exception e2) {}
            if (out != null) try { out.close(); } catch (Exception e2) {}
            return false;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /** Puts text into a field of len bytes, cut at a whole character when it is longer. */
    static void put(byte[] tag, int offset, int len, String text, String charset) throws UnsupportedEncodingException {
        if (text == null) {
            return;
        }
        byte[] bytes = text.getBytes(charset);
        // The last character is dropped until the encoded text fits, so a multi-byte character is
        // never split.
        while (bytes.length > len) {
            text = text.substring(0, text.length() - 1);
            bytes = text.getBytes(charset);
        }
        // Bytes past a short text stay zero from the new array.
        System.arraycopy(bytes, 0, tag, offset, bytes.length);
    }
}
