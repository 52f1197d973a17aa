import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A scrolling list of text rows with a selection (the library list, the sort dialog's choices).
 */
public class ListView {
    Vector rows = new Vector();
    String label = "";
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    int height, rowHeight, indent, padding, gap, width;
    int selected, top;
    // the playing row (-1: none), drawn in the highlight colour
    int playingRow = -1;

    /** height of the list, height of a row, and the font (an index of Resources.fonts) of the rows. */
    public ListView(int height, int rowHeight, int fontIndex) {
        this.height = height;
        this.font = Resources.fonts[fontIndex];
        this.rowHeight = Math.max(rowHeight, font.getHeight());
        this.indent = 4;
    }

    public void setSpacing(int padding, int gap) {
        this.padding = padding;
        this.gap = gap;
    }

    public void setRows(Vector labels) {
        rows = labels;
        select(selected);
    }

    public int size() {
        return rows.size();
    }

    public void select(int index) {
        if (index >= rows.size()) {
            index = rows.size() - 1;
        }
        selected = Math.max(0, index);
        int visible = visibleRows();
        if (selected < top) {
            top = selected;
        } else if (selected >= top + visible) {
            top = selected - visible + 1;
        }
    }

    public int selectedIndex() {
        return selected;
    }

    public void moveUp() {
        select(selected > 0 ? selected - 1 : rows.size() - 1);
    }

    public void moveDown() {
        select(selected < rows.size() - 1 ? selected + 1 : 0);
    }

    int visibleRows() {
        return Math.max(1, (height - padding) / (rowHeight + gap));
    }

    /** {x, y, w, h} of a row on the screen when the list is drawn at listX, listY. */
    public int[] getItemBounds(int index, int listX, int listY) {
        return new int[] { listX, listY + padding + (index - top) * (rowHeight + gap), width, rowHeight };
    }

    public void paint(Graphics g, int x, int y, int w, int h, boolean full, PlaylistPlayer player) {
        width = w;
        height = h;
        select(selected);
        g.setFont(font);
        int rowY = y + padding;
        for (int i = top; i < rows.size() && i < top + visibleRows(); i++) {
            // colours of the layout (listLayout: text, highlight of the playing row, selection bar)
            int[] colours = Resources.listLayout != null ? Resources.listLayout : new int[] { 0, 0xFFFFFF, 0xFFCC00, 0x3366CC };
            if (i == selected) {
                g.setColor(colours[3]);
                g.fillRect(x, rowY, w, rowHeight);
            }
            g.setColor(i == playingRow && player != null ? colours[2] : colours[1]);
            String text = (String) rows.elementAt(i);
            g.drawString(text, x + indent, rowY + (rowHeight - font.getHeight()) / 2,
                    Graphics.TOP | Graphics.LEFT);
            rowY += rowHeight + gap;
        }
    }

    /** Draws the list in a dialog box. */
    public void paint(int x, int y, int w, int h, Graphics g) {
        paint(g, x, y, w, h, true, null);
    }
}
