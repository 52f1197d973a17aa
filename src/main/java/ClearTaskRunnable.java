/**
 * Clears the player's status text and resets the shared AppConfig.status to 0.
 */
final class ClearTaskRunnable implements Runnable {
	private final EditContext context;

	ClearTaskRunnable(EditContext context) {
		this.context = context;
	}

	public final void run() {
		this.context.player.setStatus(null);
		AppConfig.status = 0;
	}
}
