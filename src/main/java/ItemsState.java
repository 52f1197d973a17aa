/*
 * Holds a mutable record of a short state, text, numeric-looking value string, index and two
 * Vectors; reset restores the constructor's starting values.
 */
import java.util.Vector;

public final class ItemsState {
    public ItemsState() {
        state = 0;
        text = "";
        value = "0";
        items = new Vector();
        options = new Vector();
        index = 0;
    }

    public final void reset() {
        // The Vectors are emptied in place rather than replaced, so any other holder of these
        // references also sees them cleared.
        items.removeAllElements();
        options.removeAllElements();
        state = 0;
        text = "";
        value = "0";
        index = 0;
    }

    public short state;
    public String text;
    public String value;
    public Vector items;
    public Vector options;
    public int index;
}
