/*
 * Shows an exclusive choice list whose focused row is the chosen one. setItems loads labels, font
 * and icons and resets the selection. moveUp, moveDown and select change the selection, then
 * scrollToSelected moves the window of rows starting at top so the selection stays in it. paint
 * derives the row height and visibleRows from the box it is given, re-scrolls, and draws each
 * visible row with a radio image, an optional icon and the label. Until the first paint,
 * visibleRows is 0 and scrolling assumes one row.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A custom-drawn exclusive choice list (radio buttons, optional icons) shown in the options screen's
 * choice dialog: the focused row is the chosen one.
 */
public final class ChoiceList {
    /**
     * Shared by every list: index 0 is drawn for unchosen rows and index 1 for the chosen row, and
     * only index 0's height counts toward the row height.
     */
    static Image[] radioImages;
    String title;
    int type;
    /**
     * Drawn centred behind the chosen row; its height also counts toward the row height.
     */
    Image selectionImage;
    /**
     * Index of the first drawn row.
     */
    int top;
    int count;
    /**
     * Set by paint as the box height divided by the row height; it is 0 before the first paint.
     */
    int visibleRows;
    int selected;
    private String[] labels;
    private Font font;
    private Image[] icons;

    public ChoiceList(String title, int type) {
        this.title = title;
        this.type = type;
    }

    /** Labels, the font to draw them in (null: the default font) and one icon per label (or null). */
    public final void setItems(String[] labels, Font font, Image[] icons) {
        // A null array becomes empty, so count is 0 and moveUp and moveDown return at once.
        this.labels = labels == null ? new String[0] : labels;
        this.font = font;
        this.icons = icons;
        this.count = this.labels.length;
        this.top = 0;
        this.selected = 0;
    }

    public final void select(int index, boolean on) {
        // Calls with on false or an out-of-range index leave the selection as it is, because one
        // row is always chosen.
        if (on && index >= 0 && index < this.count) {
            this.selected = index;
            scrollToSelected();
        }
    }

    public final void moveUp() {
        if (this.count == 0) {
            return;
        }
        // Wraps around: moving up from row 0 selects row count-1.
        this.selected = this.selected > 0 ? this.selected - 1 : this.count - 1;
        scrollToSelected();
    }

    public final void moveDown() {
        if (this.count == 0) {
            return;
        }
        this.selected = this.selected < this.count - 1 ? this.selected + 1 : 0;
        scrollToSelected();
    }

    private void scrollToSelected() {
        // Before the first paint visibleRows is 0, so the window is taken as one row.
        int rows = Math.max(1, this.visibleRows);
        if (this.selected < this.top) {
            this.top = this.selected;
        } else if (this.selected >= this.top + rows) {
            // Makes the chosen row the last visible one, e.g. rows 5, top 2, selected 7 gives top
            // 3.
            this.top = this.selected - rows + 1;
        }
        // no empty rows under the last item (the row count is known from the first paint on)
        this.top = Math.max(0, Math.min(this.top, this.count - rows));
    }

    /**
     * Takes the tallest of the font, the unchosen radio image, the first icon and the selection
     * image, plus 4 px, e.g. font 16, radio 12, icon 20 gives 24.
     */
    private int rowHeight(Font f) {
        int h = f.getHeight();
        if (radioImages != null && radioImages[0] != null) {
            h = Math.max(h, radioImages[0].getHeight());
        }
        if (this.icons != null && this.icons.length > 0 && this.icons[0] != null) {
            h = Math.max(h, this.icons[0].getHeight());
        }
        if (this.selectionImage != null) {
            h = Math.max(h, this.selectionImage.getHeight());
        }
        return h + 4;
    }

    public final void paint(int x, int y, int w, int h, Graphics g) {
        Font f = this.font == null ? Font.getDefaultFont() : this.font;
        int rowH = rowHeight(f);
        // For example h 100 and rowH 24 give 4 rows; a box lower than one row still gets 1.
        this.visibleRows = Math.max(1, h / rowH);
        // Runs again because the row count may have just changed, which can move top.
        scrollToSelected();
        g.setClip(x, y, w, h);
        g.setFont(f);
        int rowY = y;
        for (int i = this.top; i < this.count && i < this.top + this.visibleRows; i++) {
            int left = x + 10;
            if (i == this.selected) {
                if (this.selectionImage != null) {
                    g.drawImage(this.selectionImage, x + w / 2, rowY + rowH / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
                // The chosen row's text is black (0) and the others are white.
                g.setColor(0);
            } else {
                g.setColor(0xFFFFFF);
            }
            if (radioImages != null && radioImages[i == this.selected ? 1 : 0] != null) {
                Image radio = radioImages[i == this.selected ? 1 : 0];
                g.drawImage(radio, left, rowY + rowH / 2, Graphics.LEFT | Graphics.VCENTER);
                // The icon or text starts after the radio image plus a 4 px gap.
                left += radio.getWidth() + 4;
            }
            if (this.icons != null && i < this.icons.length && this.icons[i] != null) {
                g.drawImage(this.icons[i], left, rowY + rowH / 2, Graphics.LEFT | Graphics.VCENTER);
                left += this.icons[i].getWidth() + 4;
            }
            // Centres the text vertically in the row, since the row can be taller than the font.
            g.drawString(this.labels[i], left, rowY + (rowH - f.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            rowY += rowH;
        }
    }
}
