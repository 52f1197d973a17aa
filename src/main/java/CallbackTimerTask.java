/*
 * When the timer fires, closes the downloader that LyricsView returns for the task's loader, if
 * there is one.
 */
import java.util.TimerTask;

final class CallbackTimerTask extends TimerTask {
	private final LyricFetchTask task;

	CallbackTimerTask(LyricFetchTask task) {
		this.task = task;
	}

	public final void run() {
		if (LyricsView.downloaderOf(this.task.loader) != null) {
			LyricsView.downloaderOf(this.task.loader).close();
		}

	}
}
