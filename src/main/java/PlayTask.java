final class PlayTask implements Runnable {
	private final EditContext context;

	PlayTask(EditContext context) {
		this.context = context;
	}

	public final void run() {
		if (AppConfig.selectedSong != null) {
			AppConfig.playingList = AppConfig.selectedList;
			AppConfig.playingIndex = AppConfig.selectedIndex;
			String title = this.context.navigator.parent.title;
			if (title.equals(AppConfig.texts[3])) {
				AppConfig.songList.c();
				AppConfig.playbackView.a();
				AppConfig.songList.a(false);
				AppConfig.playbackView.a(true);
				this.context.manager.play(AppConfig.selectedSong, 0);
			} else {
				this.context.manager.play(AppConfig.selectedSong, 1);
			}

			this.context.state = 1;
			this.context.updateView();
		}

		AppConfig.needsRefresh = true;
	}
}
