/*
 * Parses an XML reply stream into an OrderSession, keeping only the text of returnCode and
 * registerAddress. currentElement carries state between reader events: event 2 records which
 * element opened, event 4 stores its text, and event 3 clears the mark. A parse or read error ends
 * the loop, and what was gathered is returned after the stream is closed.
 */
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>XML响应解析器</p>
 * 
 */
final class XmlResponseParser {

    /**
     * -1 means no tracked element is open. As a field it persists across calls when the parser is
     * reused.
     */
    private int currentElement = -1;
    
	XmlResponseParser() {
	}

	public final OrderSession parseResponse(InputStream input) {
		// 初始化
        OrderSession response = new OrderSession();
        XmlReader reader = new XmlReader();

		int event = 0;

		try {
			// A setInput failure is only printed; the loop then starts from whatever eventType the
			// reader holds.
			reader.setInput(input, null);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		event = reader.eventType;

		while (event != 1) {
			switch (event) {
			case 2:
				String name = reader.name;
				if (name != null) {
					if (name.equals("returnCode")) {
						this.currentElement = 0;
					} else if (name.equals("returnDesc")) {
						this.currentElement = 1;
					} else if (name.equals("registerAddress")) {
						this.currentElement = 2;
					}
				}

				break;
			case 3:
				this.currentElement = -1;
				break;
			case 4:
				switch (this.currentElement) {
				case 0:
					response.returnCode = reader.getText();
					break;
				case 1:
					// returnDesc text is read and discarded.
					reader.getText();
					break;
				case 2:
					response.registerAddress = reader.getText();
                default:
                    break;
                }
			default:
				break;
			}

			try {
				event = reader.next();
			} catch (ParseException e) {
				e.printStackTrace();
				break;
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
		}

		try {
			// One more next() after the loop ends; its errors are only printed.
			reader.next();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        // 关闭流
        try {
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return response;
	}
}
