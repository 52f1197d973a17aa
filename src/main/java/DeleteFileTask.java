final class DeleteFileTask implements Runnable {
	private final EditContext context;
	private final String path;

	DeleteFileTask(EditContext context, String path) {
		this.context = context;
		this.path = path;
	}

	public final void run() {
		(new StringBuffer()).append(AppConfig.texts[12]).append(this.path).append("...").toString();
		PlaylistPlayer player = this.context.player;
		String path = this.path;
		System.out.println((new StringBuffer()).append("删除文件").append(path).toString());
		String filePath = path;
		// Unless plain names are set, the file on disk is found by its encoded name; the library
		// is searched by the raw path.
		if (!AppConfig.plainNames) {
			filePath = PathEncoder.encode(path, true);
		}
		// The file system is touched only when the player has a file store.
		if (player.fileStore != null) {
			FileControl.deleteFile(filePath);
		}
		// the deleted song was the current one
		// (removeTrack stops it and takes the song out of the library, its lists and the count)
		if (!player.removeTrack(new SongInfo(path))) {
			player.removeRingtone(new SongInfo(path));
		}
		this.context.reload();
		// Reselects the current index after the reload.
		this.context.list.select(this.context.list.selectedIndex());
		this.context.player.setStatus(null);
		AppConfig.status = 0;
	}
}
