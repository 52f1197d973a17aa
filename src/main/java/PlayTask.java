/**
 * Plays the selected song, if any, after saving its list and index; under the title texts[3] it
 * also switches to screen 3 and passes 0, otherwise 1. AppConfig.dirty is set even with no song.
 */
final class PlayTask implements Runnable {
	private final EditContext context;

	PlayTask(EditContext context) {
		this.context = context;
	}

	public final void run() {
		if (AppConfig.selectedSong != null) {
			AppConfig.savedListName = AppConfig.selectedList;
			AppConfig.savedTrackIndex = AppConfig.selectedIndex;
			if (this.context.title.equals(AppConfig.texts[3])) {
				KuGouPlayer.screen.setScreen(3);
				this.context.player.play(AppConfig.selectedSong, 0);
			} else {
				this.context.player.play(AppConfig.selectedSong, 1);
			}

			this.context.state = 1;
			this.context.updateView();
		}

		AppConfig.dirty = true;
	}
}
