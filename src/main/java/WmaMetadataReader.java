/*
 * Pulls stream and tag details from the first 90000 bytes of a file whose opening bytes match
 * headerGuid, filling the shared AudioFileInfo fields. loadFile walks the header's objects,
 * reading each 16-byte GUID and its size, and acts on three GUIDs. streamGuid yields channels,
 * sample rate and bitrate. contentGuid yields title and artist through readContentDescription.
 * extendedGuid yields album, genre, year, comment, track, the VBR flag and the SDK version through
 * readExtendedContent. Integers are read little-endian and strings as two-byte units.
 */
import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * WMA文件元信息提取
 * 
 */
public final class WmaMetadataReader extends AudioFileInfo {

	private final int[] headerGuid = { 0x30, 0x26, 0xB2, 0x75, 0x8E, 0x66, 0xCF,
			0x11, 0xA6, 0xD9, 0x00, 0xAA, 0x00, 0x62, 0xCE, 0x6C, };

	private final int[] streamGuid = { 0x91, 0x07, 0xDC, 0xB7, 0xB7, 0xA9, 0xCF,
			0x11, 0x8E, 0xE6, 0x00, 0xC0, 0x0C, 0x20, 0x53, 0x65, };

	private final int[] contentGuid = { 0x33, 0x26, 0xB2, 0x75, 0x8E, 0x66,
			0xCF, 0x11, 0xA6, 0xD9, 0x00, 0xAA, 0x00, 0x62, 0xCE, 0x6C, };

	private final int[] extendedGuid = { 0x40, 0xA4, 0xD0, 0xD2, 0x07, 0xE3,
			0xD2, 0x11, 0x97, 0xF0, 0x00, 0xA0, 0xC9, 0x5E, 0xA8, 0x50, };

	/**
	 * Starts a fresh reader with the reset defaults (-1 numbers, null strings) before any load.
	 */
	public WmaMetadataReader() {
		// 重置所有信息字段
		this.reset();
	}

	/**
	 * 读取文件，从中提取媒体文件标签信息
	 * 
	 * @return 如果读取成功则返回true，否则返回false。
	 */
	public final boolean loadFile(String path) {
		// 重置所有信息字段
		this.reset();
		// 读取文件字节
		byte[] data = null;
		DataInputStream input = null;
		FileConnection connection;

		try {
			// 取得输入流
			connection = (FileConnection) Connector.open(
					AppState.toFileUrl(path),
					Connector.READ);
			// 判断文件是否存在
			if (!connection.exists()) {
				connection.close();
				return false;
			} else {
				// 检查文件长度
				this.fileSize = (int) connection.fileSize();
				// Files under 90000 bytes are rejected because readFully below reads exactly that
				// many.
				if (this.fileSize < 90000L) {
					connection.close();
					return false;
				} else {
					input = connection.openDataInputStream();
					connection.close();
					if (input == null) {
						return false;
					} else {
						// 读取文件头部90K字节
						data = new byte[90000];
						input.readFully(data);
						input.close();

						// 判断GUID
						if (matchesGuid(data, this.headerGuid, 0)) {
							// 读取文件元数据和流数据
							int pos = this.headerGuid.length;
							// 读取文件元数据尺寸
							int headerSize = readInt32(data, pos);
							// The header size is read as 32 bits, but 8 bytes are skipped, so the
							// object count comes from offset 24. Skipping 6 more puts the first
							// object at offset 30.
							pos += 8;
							System.out.println(headerSize);
							// 读取文件中的流对象数量
							int objectCount = readInt32(data, pos);
							pos += 6;
							System.out.println(objectCount);
							System.out.println("startPos:" + pos);
							// 遍历文件中所有流对象
							byte[] guid = new byte[16];

							// Stops after objectCount objects, or when fewer than 24 bytes remain
							// for a GUID and its size.
							for (int index = 1; index <= objectCount && pos + 24 <= data.length; ++index) {
								// 读取GUID
								System.arraycopy(data, pos, guid, 0,
										guid.length);
								int sizePos = pos + guid.length;
								// 读取流对象尺寸
								int objectSize = readInt32(data, sizePos);
								// dataPos lies 20 bytes past the object start: the 16-byte GUID
								// plus the 4 size bytes read.
								int dataPos = sizePos + 4;
								// an object that runs past the bytes read (e.g. one holding a cover picture) is not parsed
								if (pos + objectSize > data.length) {
									break;
								}
								// 与流属性GUID进行比较
								if (matchesGuid(guid, this.streamGuid, 0)) {
									// 主要用于获得采样率
									switch (readInt16(data, dataPos + 60)) {
									case 1:
										this.channelMode = "Mono";
										break;
									case 2:
										this.channelMode = "Stereo";
										break;
									default:
										this.channelMode = "Unkown";
									}

									this.sampleRate = readInt16(data,
											dataPos + 62);
									// The 32-bit value at dataPos+66 is multiplied by 8 and
									// divided by 1000, so 16000 gives 128.
									this.bitrate = (readInt32(data, dataPos + 66) << 3) / 1000;
								} else if (matchesGuid(guid, this.extendedGuid, 0)) {
									// 读取扩展（未知标签）
									this.readExtendedContent(data, dataPos + 4);
								} else if (matchesGuid(guid, this.contentGuid,
										0)) {
									// 读取描述标签（常用标签）
									this.readContentDescription(data, dataPos + 4);
								}

								// Since dataPos is pos+20, this moves pos to pos+objectSize; an
								// object at 30 of size 104 leads to 134. A size of 0 leaves pos
								// unchanged, and only the object count then ends the loop.
								pos = dataPos
										+ (objectSize - 4 - guid.length);
							}

							return true;
						} else {
							return false;
						}
					}
				}
			}
		} catch (Exception e) {
			if (input != null) try { input.close(); } catch (Exception e2) {}
			return false;
		}
	}

	/**
	 * 比较字节数组和GUID的匹配度
	 */
	private static boolean matchesGuid(byte[] bytes, int[] guid, int offset) {
		boolean matches = true;

		// Compares index by index up to the shorter length, masking each byte to 0–255. When the
		// whole data array is passed, only its first 16 bytes are checked.
		for (int i = 0; i < bytes.length && i < guid.length; ++i) {
			if ((bytes[i] & 255) != guid[i]) {
				matches = false;
				break;
			}
		}

		return matches;
	}

	/**
	 * 用于读取32位整数
	 */
	private static int readInt32(byte[] data, int offset) {
		// Little-endian: bytes 0x10, 0x27, 0x00, 0x00 give 0x2710, which is 10000.
		return (data[offset + 3] & 255) << 24 | (data[offset + 2] & 255) << 16
				| (data[offset + 1] & 255) << 8 | data[offset] & 255;
	}

	/**
	 * 用于读取16位整数
	 */
	private static int readInt16(byte[] data, int offset) {
		// Unsigned little-endian, in the range 0 to 65535.
		return (data[offset + 1] & 255) << 8 | data[offset] & 255;
	}

	/**
	 * 用于读取描述标签
	 */
	private String readContentDescription(byte[] data, int offset) {
		int pos = 0;
		int[] lengths = new int[5];

		// 依次读取每个标签的字节数
		for (int i = 0; i < lengths.length; ++i) {
			// Five 16-bit byte counts come first and their values follow in the same order.
			lengths[i] = readInt16(data, offset + pos);
			pos += 2;
		}
		// 共五个标签
		for (int i = 0; i < 5; ++i) {
			if (lengths[i] > 0) {
				String value = readUtf16String(data, offset + pos,
						lengths[i]);
				// pos moves past every non-empty value, but only entries 0 and 1 are stored.
				pos += lengths[i];
				switch (i) {
				case 0:
					this.title = value;
					break;
				case 1:
					this.artist = value;
				}
			}
		}
		return null;
	}

	/**
	 * 用于读取扩展媒体标签
	 */
	private String readExtendedContent(byte[] data, int offset) {
		int pos = 0;
		// Each entry is a name length, the name, a value type, a value length and the value, all
		// read in that order.
		int count = readInt16(data, offset);
		pos += 2;

		for (int index = 1; index <= count; ++index) {
			// 读取标签长度
			int nameLength = readInt16(data, offset + pos);
			pos += 2;
			// 读取标签表示
			String name = readUtf16String(data, offset + pos, nameLength);
			pos += nameLength;
			// 读取标签值类型
			int valueType = readInt16(data, offset + pos);
			pos += 2;
			// 读取标签值长度
			int valueLength = readInt16(data, offset + pos);
			pos += 2;

			String value;
			switch (valueType) {
			case 0:
				value = readUtf16String(data, offset + pos,
						valueLength);
				// 已识别的标签不打印
				if (name != null) {
					if (name.equals("WM/AlbumTitle")) {
						this.album = value;
						break;
					} else if (name.equals("WM/Genre")) {
						this.genre = value;
						break;
					} else if (name.equals("WM/Year")) {
						this.year = value;
						break;
					} else if (name.equals("WM/Composer")) {
						this.comment = value;
						break;
					} else if (name.equals("WM/Publisher")) {
						break;
					} else if (name.equals("WMFSDKVersion")) {
						this.wmfSdkVersion = value;
						break;
					}
				}

				System.out.println(name + "," + value);
				break;
			case 2:
			case 3:
				int number = 0;
				// A valueLength of 4 reads 16 bits and 8 reads 32 bits; any other length, such as
				// 6, leaves number at 0.
				switch (valueLength / 2) {
				case 2:
					number = readInt16(data, offset + pos);
				case 3:
				default:
					break;
				case 4:
					number = readInt32(data, offset + pos);
				}

				if (name == null) {
					break;
				}

				if (name.equals("WM/TrackNumber")) {
					this.trackNumber = "" + number;
				} else if (name.equals("IsVBR")) {
					this.vbr = number == 1;
				}
			}

			// The cursor moves by valueLength for every type, so an unhandled value is skipped
			// whole.
			pos += valueLength;
			System.out.println(name + ": " + valueType);
		}

		return null;
	}

	/**
	 * 用于读取Unicode字符串
	 */
	private static String readUtf16String(byte[] data, int offset, int length) {
		// 目标字符数组
		int charCount = length / 2;
		// 超过一定数量控制
		if (charCount > 4096) {
			// The cap limits the copy to 8192 bytes, however large the stored length is.
			charCount = 4096;
		}
		// 读取指定字节数放入一个字节数组中并转为字符数组
		byte[] bytes = new byte[charCount << 1];
		System.arraycopy(data, offset, bytes, 0, bytes.length);
		length = bytes.length;
		offset = 0;
		if (bytes == null) {
			return null;
		} else if (length > bytes.length) {
			return null;
		} else if (length < 2) {
			return null;
		} else {
			// The final two-byte unit is dropped: 10 bytes give 5 units and 4 characters. Fewer
			// than 2 bytes return null.
			char[] chars = new char[(length - 2) / 2];

			for (int i = 0; i < chars.length; ++i) {
				// Low byte first; the high byte keeps its sign before the cast to char.
				chars[i] = (char) (bytes[offset + 1] << 8 | bytes[offset] & 255);
				offset += 2;
			}

			return new String(chars);
		}
	}
}
