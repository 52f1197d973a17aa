/**
 * Listener of the menu bar: the screen that owns the menu gets the chosen item here.
 * Commands: "into" (an item was chosen), "toggle mark" (a check item was flipped), "backto root".
 */
public interface Lifecycle {
    void handleCommand(String command, TreeItem item);
}
