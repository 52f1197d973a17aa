/**
 * Shows the given message as the player's status text and resets the shared AppConfig.status to 0.
 */
final class StatusUpdateTask implements Runnable {
	private final EditContext context;
	private final String message;

	StatusUpdateTask(EditContext context, String message) {
		this.context = context;
		this.message = message;
	}

	public final void run() {
		(new StringBuffer()).append(this.message).append(AppConfig.texts[2]).toString();
		this.context.player.setStatus(this.message);
		AppConfig.status = 0;
	}
}
