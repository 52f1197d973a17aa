/** Gets the soft key pressed on a popup dialog, with the dialog's text panel. */
public interface ScreenListener {
    void showTextInput(TextPanel panel, int key);
}
