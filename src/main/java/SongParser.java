/*
 * Parses an XML order response into an OrderInfo by pulling events from XmlReader. A start tag of
 * returnCode, song, singer, price, valid or URL selects the field that following text fills; any
 * end tag clears the selection, so text after a closing tag is not stored. A read or parse error
 * during the loop abandons the result and returns null. The input stream is closed before
 * returning.
 */
import java.io.IOException;
import java.io.InputStream;

public final class SongParser {
	/**
	 * Index of the field the next text event fills, or -1 when none is selected.
	 */
	private int currentTag = -1;

	public final OrderInfo parse(InputStream inputStream) {
		OrderInfo song = new OrderInfo();
		XmlReader reader = new XmlReader();
		try {
			reader.setInput(inputStream, null);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		int step = reader.eventType;

		// 1 ends the document; 2, 3 and 4 are start tag, end tag and text
		while (step != 1) {
			switch (step) {
				case 2:
					String tag;
					if ((tag = reader.name) != null) {
						if (tag.equals("returnCode")) {
							this.currentTag = 0;
						} else if (tag.equals("song")) {
							this.currentTag = 1;
						} else if (tag.equals("singer")) {
							this.currentTag = 2;
						} else if (tag.equals("price")) {
							this.currentTag = 3;
						} else if (tag.equals("valid")) {
							this.currentTag = 4;
						} else if (tag.equals("URL")) {
							this.currentTag = 5;
						}
					}
					break;
				case 3:
					this.currentTag = -1;
					break;
				// Text is stored only while a recognised element is selected; an element seen
				// twice keeps its last text.
				case 4: {
					switch (this.currentTag) {
						case 0:
							song.status = reader.getText();
							break;
						case 1:
							song.songName = reader.getText();
							break;
						case 2:
							song.singerName = reader.getText();
							break;
						case 3:
							song.price = reader.getText();
							break;
						case 4:
							song.validUntil = reader.getText();
							break;
						case 5:
							song.url = reader.getText();
							break;
					}
				}
			}

			try {
				step = reader.next();
			} catch (ParseException e) {
				// an unreadable answer: no result (the callers show the failure)
				e.printStackTrace();
				song = null;
				break;
			} catch (IOException e) {
				e.printStackTrace();
				song = null;
				break;
			}
		}

		try {
			reader.next();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return song;
	}
}
