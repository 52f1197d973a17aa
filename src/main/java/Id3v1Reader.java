/*
 * Reads the last 128 bytes of a file into the shared AudioFileInfo fields when those bytes begin
 * with 'T','A','G'. readFile resets the fields, checks that the file exists and is at least 128
 * bytes long, skips to the tail and passes that block to parseTag. parseTag picks one of three
 * decoders and fills title, artist, album, year, comment, track number and genre. readFile reports
 * only whether the tail was read; whether a tag was found is left in hasTag.
 */
import java.io.DataInputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * <p>ID3v1标签解析器</p>
 * 
 */
public final class Id3v1Reader extends AudioFileInfo {

	/**
	 * Returns false when the file is missing, shorter than 128 bytes, has no stream, or any step
	 * throws. Otherwise it returns true even with no tag present, so callers should check hasTag.
	 * For a 5000-byte file it skips 4872 bytes and reads bytes 4872 to 4999.
	 */
	public final boolean readFile(String path) {
		// 重置所有信息字段
		this.reset();
        // 读取文件字节
        DataInputStream input = null;
        FileConnection connection;

        try {
            // 取得输入流
            connection = (FileConnection) Connector.open(
            		AppState.toFileUrl(path), Connector.READ);
            // 判断文件是否存在
            if (!connection.exists()) {
                connection.close();
                return false;
            }
            // The 128-byte minimum checked next keeps the skip length used below from going
            // negative.
            this.fileSize = (int) connection.fileSize();
            // 检查文件长度
            if (this.fileSize < 128L) {
                connection.close();
                return false;
            }
            // The connection is closed as soon as the stream is opened; after that only the stream
            // is read and closed.
            input = connection.openDataInputStream();
            connection.close();
            if (input == null) {
                return false;
            }
            // 读取文件尾部128字节
            byte[] tag = new byte[128];
            // Moves to the tail so readFully fills tag with exactly the last 128 bytes; a short
            // read throws and lands in the catch.
            Mp3Parser.skipFully(input, this.fileSize - 128L);
            input.readFully(tag);
            this.parseTag(tag, 0);
            input.close();
            return true;
		} catch (Exception e) {
			// Closes the stream only if it was opened, and ignores errors on close so the method
			// still returns false.
			if (input != null) try { input.close(); } catch (Exception e2) {}
			return false;
		}
	}

    /**
     * 解析ID3V1标签
     * 
     * @param tag
     *            ID3V1标签数组
     * @param offset
     *            未使用的起始位置
     * @return 如果当前位置包含ID3V1标签返回true，否则返回false
     */
    private boolean parseTag(byte[] tag, int offset) throws UnsupportedEncodingException {
        // Null or short arrays are rejected before any indexing, so the fixed offsets up to 127
        // stay in range.
        if (tag != null && tag.length >= 128) {
            System.out.println((tag[0] & 0xFF) + "," + (tag[1] & 0xFF) + ","
                    + (tag[2] & 0xFF));
            // 若包含ID3V1标签
            if ((tag[0] & 0xFF) == 'T' && (tag[1] & 0xFF) == 'A'
                    && (tag[2] & 0xFF) == 'G') {
                // Fixed layout after the marker: title 3–32, artist 33–62, album 63–92, year
                // 93–96, comment from 97; each field is trimmed.
                this.hasTag = true;

                // The decoder is chosen in order: UTF-8 when AppState.isUtf8 accepts the whole
                // block, else GB2312 when AppConfig.gb2312Supported is set, else the
                // EncodingConverter fallback. All three use the same offsets.
                if (AppState.isUtf8(tag)) {
                    String encoding = "UTF-8";
                    // 解析标签数据
                    this.title = new String(tag, 3, 30, encoding).trim();
                    this.artist = new String(tag, 33, 30, encoding).trim();
                    this.album = new String(tag, 63, 30, encoding).trim();
                    this.year = new String(tag, 93, 4, encoding).trim();
                    // 解析是否有附加标签
                    if (tag[125] == 0) {
                        // A zero at byte 125 selects the short form: the comment is 28 bytes
                        // (97–124) and byte 126 is the track, so a 7 there gives "7". Otherwise
                        // the comment takes all 30 bytes and the track is null.
                        this.comment = new String(tag, 97, 28, encoding).trim();
                        this.trackNumber = "" + tag[126];
                    } else {
                        this.comment = new String(tag, 97, 30, encoding).trim();
                        this.trackNumber = null;
                    }
                } else if (AppConfig.gb2312Supported) {
                    String encoding = "GB2312";
                    // 解析标签数据
                    this.title = new String(tag, 3, 30, encoding).trim();
                    this.artist = new String(tag, 33, 30, encoding).trim();
                    this.album = new String(tag, 63, 30, encoding).trim();
                    this.year = new String(tag, 93, 4, encoding).trim();
                    // 解析是否有附加标签
                    if (tag[125] == 0) {
                        this.comment = new String(tag, 97, 28, encoding).trim();
                        this.trackNumber = "" + tag[126];
                    } else {
                        this.comment = new String(tag, 97, 30, encoding).trim();
                        this.trackNumber = null;
                    }
                } else {
                    // Each field is copied into a scratch array of its own length before decoding.
                    // If a decode throws, fields already set keep their values and the rest stay
                    // null from reset.
                    try {
                        // 初始化编码转换器
                        EncodingConverter converter = new EncodingConverter();
                        byte[] field = new byte[30];
                        // 解析标签数据
                        System.arraycopy(tag, 3, field, 0, 30);
                        this.title = converter.decode(field).trim();
                        System.arraycopy(tag, 33, field, 0, 30);
                        this.artist = converter.decode(field).trim();
                        System.arraycopy(tag, 63, field, 0, 30);
                        this.album = converter.decode(field).trim();
                        field = new byte[4];
                        System.arraycopy(tag, 93, field, 0, 4);
                        this.year = converter.decode(field).trim();

                        // 解析是否有附加标签
                        if (tag[125] == 0) {
                            field = new byte[28];
                            System.arraycopy(tag, 97, field, 0, 28);
                            this.comment = converter.decode(field).trim();
                            this.trackNumber = "" + tag[126];
                        } else {
                            field = new byte[30];
                            System.arraycopy(tag, 97, field, 0, 30);
                            this.comment = converter.decode(field).trim();
                            this.trackNumber = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // 解析流派名称
                System.out.println("Genre Len:" + GenreData.genres.length);

                try {
                    // Byte 127 is used as a signed index, so values 128–255 become negative.
                    // Those, like indexes past the table, throw and fall back to "Unknown".
                    this.genre = GenreData.genres[tag[127]];
                } catch (Exception e) {
                    this.genre = "Unknown";
                }

                return true;
            } else {
                // 未包含ID3V1标签
                return false;
            }
        } else {
            return false;
        }
    }
}
