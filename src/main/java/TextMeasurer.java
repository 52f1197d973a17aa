/*
 * Caches Font.stringWidth results per string in a Hashtable, so text that is measured again is
 * looked up instead of computed; clear empties the cache.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

/** 字符串宽度缓存 for one font. **/
public final class TextMeasurer {
    private final Font font;
    private final Hashtable widths = new Hashtable();

    TextMeasurer(Font font) {
        this.font = font;
    }

    final int stringWidth(String text) {
        Integer width = (Integer) widths.get(text);
        if (width == null) {
            width = new Integer(font.stringWidth(text));
            widths.put(text, width);
        }
        return width.intValue();
    }

    final void clear() {
        widths.clear();
    }
}
