/*
 * Reads an XML response from a stream into a new ItemsState by walking XmlReader events until the
 * end of the document. An errcode tag's val sets state.state. An UpdateList tag's version sets
 * state.index and sends later item tags to state.options instead of state.items. currentid and MD5
 * attributes on any other tag set state.value and state.text. A parse error while reading ends the
 * walk early, returning what was collected so far.
 */
import java.io.IOException;
import java.io.InputStream;

public final class ResponseParser {
    public ResponseParser() {
    }

    /**
     * Every path returns the state object, never null, even when parsing fails.
     */
    public static ItemsState parse(InputStream input) {
        ItemsState state = new ItemsState();
        XmlReader reader = new XmlReader();
        try {
            reader.setInput(input, null);
        } catch (ParseException pe) {
            pe.printStackTrace();
        }

        // 1 = end of document, 2 = start tag
        int res = reader.eventType;
        // 1 while reading the items that follow an UpdateList tag
        byte type = 0;

        // Only start tags (event 2) are examined; other events fall to default and are skipped.
        while(res != 1) {
            switch(res) {
            case 2:
                String name = reader.name;
                if (name != null) {
                    if (name.equals("errcode")) {
                        if (reader.attributeCount > 0) {
                            for (int i = 0; i < reader.attributeCount; i++) {
                                String attr = reader.getAttributeName(i);
                                String value = reader.getAttributeValue(i);
                                if (attr.equals("val")) {
                                    state.state = Short.parseShort(value);
                                } else {
                                    attr.equals("desc");
                                }
                            }
                        }
                        break;
                    }
                    if (name.equals("item")) {
                        if (reader.attributeCount > 0) {
                            // Both id and val fill code, so whichever appears later in the tag
                            // wins; dir is parsed as an integer level.
                            ListItem item = new ListItem(null, null);
                            for (int i = 0; i < reader.attributeCount; i++) {
                                String attr = reader.getAttributeName(i);
                                String value = reader.getAttributeValue(i);
                                if (attr.equals("id")) {
                                    item.code = value;
                                } else if (attr.equals("name")) {
                                    item.title = value;
                                } else if (attr.equals("artist")) {
                                    item.artist = value;
                                } else if (attr.equals("dir")) {
                                    item.level = Integer.parseInt(value);
                                } else if (attr.equals("url")) {
                                    item.url = value;
                                } else if (attr.equals("val")) {
                                    item.code = value;
                                }
                            }
                            // After an UpdateList tag, items go to options instead of items.
                            if (type != 0) {
                                state.options.addElement(item);
                                break;
                            }
                            state.items.addElement(item);
                            break;
                        }
                        // An item tag without attributes adds nothing but ends UpdateList mode, so
                        // the items that follow go back to state.items.
                        type = 0;
                        break;
                    }
                    if (name.equals("UpdateList")) {
                        if (reader.attributeCount > 0) {
                            for (int i = 0; i < reader.attributeCount; i++) {
                                String attr = reader.getAttributeName(i);
                                String value = reader.getAttributeValue(i);
                                System.out.println(attr);
                                System.out.println(value);
                                if (attr.equals("version")) {
                                    // The version is trimmed before parsing, so surrounding
                                    // whitespace is accepted.
                                    state.index = Integer.parseInt(value.trim());
                                }
                            }
                        }
                        type = 1;
                        break;
                    }
                    // Any other tag, such as a root element, can carry currentid and MD5; when
                    // several tags carry them, the last one read wins.
                    if (reader.attributeCount > 0) {
                        for (int i = 0; i < reader.attributeCount; i++) {
                            String attr = reader.getAttributeName(i);
                            String value = reader.getAttributeValue(i);
                            if (attr.equals("currentid")) {
                                state.value = value;
                            } else if (attr.equals("MD5")) {
                                state.text = value;
                            } else {
                                name.equals("parentid");
                            }
                        }
                    }
                }
                break;
            default:
                break;
            }

            // A ParseException closes the stream and returns the partial state; an IOException
            // leaves the loop and continues to the steps below.
            try {
                res = reader.next();
            } catch (ParseException pe) {
                pe.printStackTrace();
                try {
                    input.close();
                } catch (IOException ioe) {
                }
                return state;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                break;
            }
        }

        // One more event is read after the loop ends, on both the end-of-document and IOException
        // paths.
        try {
            reader.next();
        } catch (ParseException pe) {
            pe.printStackTrace();
            return state;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        try {
            input.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        return state;
    }
}
