import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class FileControl {
	/**
	 * Full paths found during one listFiles call; starts empty and grows one slot at a time.
	 */
	private Vector files = new Vector(0, 1);

	/**
	 * depth 0 gives an empty array, depth 1 lists only this directory, and each further level
	 * descends one more layer; null extensions keeps every entry.
	 */
	public final String[] listFiles(String directory, String[] extensions, int depth) {
		this.collectFiles(directory, extensions, depth);
		String[] result = new String[this.files.size()];

		for (int index = 0; index < this.files.size(); ++index) {
			result[index] = (String) this.files.elementAt(index);
		}

		if (this.files != null) {
			// Emptied after copying because the vector is shared by every call on this instance.
			this.files.removeAllElements();
		}

		return result;
	}

	/**
	 * When size is non-null, size[0] gets the file length cast to int; the caller owns the
	 * returned stream and must close it.
	 */
	public static InputStream openFile(String path, int[] size) {
		FileConnection connection = null;

		InputStream stream;
		try {
			connection = (FileConnection) Connector.open((new StringBuffer()).append("file:///").append(path).toString(), Connector.READ);
			if (connection.exists()) {
				if (!connection.isDirectory()) {
					stream = connection.openInputStream();
					if (size != null) {
						size[0] = (int) connection.fileSize();
					}

					connection.close();
					return stream;
				}

				printError((new StringBuffer()).append("无法读取目录").append(path).toString());
				connection.close();
				return null;
			}

			printError((new StringBuffer()).append("文件").append(path).append("不存在!").toString());
			connection.close();
		} catch (Exception e) {
			printError(e.toString());
			return null;
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
				;
			}

		}

		return null;
	}

	/**
	 * An existing file is truncated first, so no old bytes survive a shorter write; null data just
	 * creates or empties the file and returns true.
	 */
	public static boolean writeFile(String path, byte[] data) {
		FileConnection connection = null;
		OutputStream stream = null;

		try {
			connection = (FileConnection) Connector.open((new StringBuffer()).append("file:///").append(path).toString(), Connector.READ_WRITE);
			if (!connection.exists()) {
				connection.create();
			} else {
				connection.truncate(0L);
			}

			if (data != null && (stream = connection.openOutputStream()) != null) {
				stream.write(data);
				stream.flush();
				stream.close();
			}

			connection.close();
		} catch (Exception e) {
			printError(e.toString());
			if (stream != null) try { stream.close(); } catch (Exception e2) {}
			return false;
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
				;
			}

		}

		return true;
	}

	/**
	 * A missing path is only reported and still returns true; false comes only from an exception.
	 */
	public static boolean deleteFile(String path) {
		FileConnection connection = null;

		try {
			connection = (FileConnection) Connector.open((new StringBuffer()).append("file:///").append(path).toString(), Connector.READ_WRITE);
			if (!connection.exists()) {
				printError((new StringBuffer()).append("指定路径").append(path).append(" 不存在!").toString());
			} else {
				connection.delete();
			}

			connection.close();
		} catch (Exception e) {
			printError(e.toString());

			try {
				if (connection != null) {
					connection.close();
				}
				return false;
			} catch (IOException closeError) {
				closeError.printStackTrace();
				return false;
			}
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
				;
			}

		}

		return true;
	}

	/**
	 * Opens in Connector's default READ_WRITE mode; an existing path counts as success without a
	 * check that it is a directory.
	 */
	public static boolean makeDirectory(String path) {
		FileConnection connection = null;

		try {
			connection = (FileConnection) Connector.open((new StringBuffer()).append("file:///").append(path).toString());
			if (!connection.exists()) {
				connection.mkdir();
			}

			connection.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
				;
			}

		}

		return true;
	}

	public static boolean exists(String path) {
		boolean found = false;
		FileConnection connection = null;

		try {
			connection = (FileConnection) Connector.open((new StringBuffer()).append("file:///").append(path).toString(), Connector.READ);
			if (connection.exists()) {
				found = true;
			} else {
				found = false;
			}

			connection.close();
			return found;
		} catch (Exception e) {
			printError(e.toString());
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
				;
			}

		}

		return found;
	}

	/**
	 * Example: depth 2 on 'root/music/' checks 'a.mp3' against the suffixes and recurses into
	 * 'pop/' with depth 1, where nested subdirectory names are filtered like files.
	 */
	private void collectFiles(String directory, String[] extensions, int depth) {
		if (depth == 0) {
			return;
		}

		FileConnection connection = null;

		try {
			connection = (FileConnection) Connector.open((new StringBuffer()).append("file:///").append(directory).toString(), Connector.READ);
			if (connection == null || connection.exists()) {
				String name;
				if (connection != null && connection.isDirectory()) {
					// The listing is taken before closing, so nested calls do not hold their
					// parent's connection open while they recurse.
					Enumeration entries = connection.list();
					connection.close();

					while (true) {
						while (entries.hasMoreElements()) {
							// entries containing '/' are subdirectories
							if ((name = (String) entries.nextElement()).indexOf('/') != -1 && depth != 1) {
								// Subdirectory names keep their trailing '/', so the joined path
								// is again a directory path ready for appending.
								this.collectFiles((new StringBuffer()).append(directory).append(name).toString(), extensions, depth - 1);
							} else if (extensions == null) {
								this.files.addElement((new StringBuffer()).append(directory).append(name).toString());
							} else {
								// Suffix matching is case-sensitive, and the break adds a path
								// once even if several suffixes match.
								for (int index = 0; index < extensions.length; ++index) {
									if (name.endsWith(extensions[index])) {
										this.files.addElement((new StringBuffer()).append(directory).append(name).toString());
										break;
									}
								}
							}
						}

						return;
					}
				}

				return;
			}

			// A missing directory is only reported; the listing simply gains nothing from it.
			printError((new StringBuffer()).append("文件").append(directory).append("不存在!").toString());
			connection.close();
		} catch (Exception e) {
			printError(e.toString());
			return;
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * FileConnection.rename takes a bare name in the same directory, so newName 'song' with
	 * extension 'mp3' becomes 'song.mp3'; a missing source returns false.
	 */
	public static boolean renameFile(String path, String newName, String extension) {
		try {
			FileConnection connection;
			if ((connection = (FileConnection) Connector.open((new StringBuffer()).append("file:///").append(path).toString(), Connector.READ_WRITE)).exists()) {
				connection.rename((new StringBuffer()).append(newName).append(".").append(extension).toString());
				connection.close();
				return true;
			} else {
				connection.close();
				return false;
			}
		} catch (Exception e) {
			printError(e.toString());
			return false;
		}
	}

	private static void printError(String message) {
		System.out.println((new StringBuffer()).append("@FileControl//").append(message).toString());
	}
}
