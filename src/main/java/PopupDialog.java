import javax.microedition.lcdui.Graphics;

/**
 * The numbered popup dialogs (texts from AppConfig.dialogTexts: title, text, left label, right label or null) and
 * panels built by others. A soft key goes to the listener with the shown panel; a dialog the listener leaves
 * up is closed by the key that has a label.
 */
public final class PopupDialog {
    private ScreenListener listener;
    private TextPanel panel;
    private boolean visible;

    public PopupDialog(ScreenListener listener) {
        this.listener = listener;
    }

    public void show(int dialogId) {
        String[] texts = AppConfig.dialogTexts[dialogId];
        showPanel(new TextPanel(texts[0], texts[1], texts[2], texts[3], Resources.dialogLayout[0]));
    }

    public void showPanel(TextPanel panel) {
        this.panel = panel;
        visible = true;
        AppConfig.dirty = true;
    }

    public void hide() {
        visible = false;
        AppConfig.dirty = true;
        AppConfig.backgroundDirty = true;
    }

    public boolean isVisible() {
        return visible;
    }

    public void keyPressed(int key) {
        // Kept because the listener may hide this dialog or show another panel while it handles
        // the key.
        TextPanel shown = panel;
        if (key == -1) {
            shown.scrollUp();
        } else if (key == -2) {
            shown.scrollDown();
        } else if (key == -6 || key == -5 || key == -7) {
            listener.dialogKeyPressed(shown, key);
            // Only the same panel, still up, is closed, and only if the pressed key has a label:
            // -7 needs the right label, -5 or -6 the left.
            if (visible && panel == shown && (key == -7 ? shown.rightLabel : shown.leftLabel) != null) {
                hide();
            }
        }
        AppConfig.dirty = true;
    }

    public void paint(Graphics g, int x, int y, int w, int h) {
        panel.paint(g, x, y, w, h, 0);
    }
}
