import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The soft-key menu: shows one level of a TreeItem tree above the bottom bar, opens submenus and hands the
 * chosen entry to its listener (the screen it is shown on).
 */
public final class MenuBar {
    public String title;
    public boolean visible;
    public Lifecycle listener;
    private TreeItem root;
    private TreeItem level;
    private int selected;
    // levels and selections above the shown one
    private Vector path = new Vector();
    private Font font;

    public MenuBar(String title) {
        this.title = title;
    }

    public void setItems(TreeItem root, int fontIndex) {
        this.root = root;
        this.font = Resources.fonts[fontIndex];
        reset();
    }

    private void reset() {
        level = root;
        selected = 0;
        path.removeAllElements();
    }

    public void setVisible(boolean visible) {
        if (visible && !this.visible) {
            reset();
            TreeActions.updateMarks(root);
        }
        this.visible = visible;
        AppConfig.dirty = true;
        AppConfig.backgroundDirty = true;
    }

    public TreeItem current() {
        return level.childAt(selected);
    }

    public void moveUp() {
        int n = level.node.children.size();
        selected = (selected + n - 1) % n;
        AppConfig.dirty = true;
    }

    public void moveDown() {
        selected = (selected + 1) % level.node.children.size();
        AppConfig.dirty = true;
    }

    // opens the selected entry's submenu; false when it has none
    public boolean enter() {
        TreeItem item = current();
        if (item.node.children.size() == 0) {
            return false;
        }
        path.addElement(level);
        path.addElement(new Integer(selected));
        level = item;
        selected = 0;
        AppConfig.dirty = true;
        AppConfig.backgroundDirty = true;
        return true;
    }

    // runs the selected command: a check entry is flipped in place, any other closes the menu first
    public void activate() {
        TreeItem item = current();
        if (item.checkable) {
            AppConfig.dirty = true;
            listener.handleCommand("toggle mark", item);
            return;
        }
        setVisible(false);
        listener.handleCommand(item.command, item);
    }

    // one level up; at the top the menu closes
    public void back() {
        if (path.isEmpty()) {
            setVisible(false);
            return;
        }
        selected = ((Integer) path.lastElement()).intValue();
        path.removeElementAt(path.size() - 1);
        level = (TreeItem) path.lastElement();
        path.removeElementAt(path.size() - 1);
        AppConfig.dirty = true;
        AppConfig.backgroundDirty = true;
    }

    // draws the shown level upwards from bottom (at x, width at least w = menuLayout[3], border thickness b)
    public void paint(Graphics g, int x, int bottom, int w, int b) {
        if (!visible || level == null) {
            return;
        }
        Vector items = level.node.children;
        // at least as wide as the longest entry
        for (int i = 0; i < items.size(); i++) {
            w = Math.min(AppConfig.canvasWidth - x, Math.max(w, font.stringWidth(((TreeItem) items.elementAt(i)).label) + 28 + 2 * b));
        }
        int rowHeight = font.getHeight() + 4;
        int h = (items.size() + 1) * rowHeight + 2 * b;
        int y = bottom - h;
        g.setClip(x, y, w, h);
        g.setFont(font);
        g.setColor(0xffffff);
        g.fillRect(x, y, w, h);
        g.setColor(0x1e2a3a);
        g.fillRect(x + b, y + b, w - 2 * b, h - 2 * b);
        g.setColor(0x4a6a9a);
        g.fillRect(x + b, y + b, w - 2 * b, rowHeight);
        g.setColor(0xffffff);
        g.drawString(level == root ? title : level.label, x + (w >> 1), y + b + 2, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < items.size(); i++) {
            TreeItem item = (TreeItem) items.elementAt(i);
            int rowY = y + b + (i + 1) * rowHeight;
            if (i == selected) {
                g.setColor(0x3a5a8a);
                g.fillRect(x + b, rowY, w - 2 * b, rowHeight);
            }
            g.setColor(i == selected ? Resources.menuLayout[2] : Resources.menuLayout[1]);
            int textX = x + b + 4;
            if (item.checkable) {
                g.drawRect(textX, rowY + (rowHeight >> 1) - 4, 8, 8);
                if (item.checked) {
                    g.fillRect(textX + 2, rowY + (rowHeight >> 1) - 2, 5, 5);
                }
                textX += 12;
            }
            g.drawString(item.label, textX, rowY + 2, Graphics.TOP | Graphics.LEFT);
            if (item.node.children.size() > 0) {
                g.drawString(">", x + w - b - 4, rowY + 2, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }
}
