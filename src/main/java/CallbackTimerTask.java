import java.util.TimerTask;

final class CallbackTimerTask extends TimerTask {
	private final LyricFetchTask task;

	CallbackTimerTask(LyricFetchTask task) {
		this.task = task;
	}

	public final void run() {
		if (LyricsView.getDownloader(this.task.lyricsView) != null) {
			LyricsView.getDownloader(this.task.lyricsView).tick();
		}

	}
}
