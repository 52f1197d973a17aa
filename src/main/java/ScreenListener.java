/** Gets the soft key pressed on a popup dialog, with the dialog's text panel. */
public interface ScreenListener {
    /**
     * key is -5, -6 or -7. The dialog may close once this returns, unless this call hid it or
     * showed another panel.
     */
    void dialogKeyPressed(TextPanel panel, int key);
}
