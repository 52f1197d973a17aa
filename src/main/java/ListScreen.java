/**
 * The lyrics screen (LIST): MainCanvas draws the lyrics and runs its keys; this keeps its key state and
 * runs its menu's commands.
 */
public final class ListScreen implements Lifecycle {
    PlaylistPlayer player;
    int width;
    int height;
    int firedKey;
    int pressedKey;
    int releasedKey;
    int longKey;
    int pendingLongKey;
    int holdTicks;

    public ListScreen(PlaylistPlayer player) {
        this.player = player;
        this.width = AppConfig.canvasWidth;
        this.height = AppConfig.canvasHeight;
    }

    /**
     * Clears the key state; pendingLongKey keeps its value.
     */
    public void reset() {
        holdTicks = 0;
        longKey = 0;
        releasedKey = 0;
        pressedKey = 0;
        firedKey = 0;
    }

    public void handleCommand(String command, TreeItem item) {
        // Key state is cleared for every command, known or not; an unknown command does nothing
        // else.
        reset();
        if (command.equals("toggle mark")) {
            TreeActions.toggleMark(item);
        } else if (command.equals("into")) {
            // enter runs before afterCommand, and both take the item's id.
            TreeActions.enter(item.id, player);
            TreeActions.afterCommand(item.id, player);
        }
    }
}
