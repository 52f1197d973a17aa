/**
 * Starts the player's playback, sets the context state to 1, refreshes its view and sets
 * AppConfig.dirty.
 */
final class PlayStartRunnable implements Runnable {
	private final EditContext context;

	PlayStartRunnable(EditContext context) {
		this.context = context;
	}

	public final void run() {
		this.context.player.startPlayback();
		this.context.state = 1;
		this.context.updateView();
		AppConfig.dirty = true;
	}
}
