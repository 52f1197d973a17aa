final class DeleteFileTask implements Runnable {
	private final EditContext context;
	private final String path;

	DeleteFileTask(EditContext context, String path) {
		this.context = context;
		this.path = path;
	}

	public final void run() {
		(new StringBuffer()).append(AppConfig.texts[12]).append(this.path).append("...").toString();
		PlaylistManager manager = this.context.manager;
		String path = this.path;
		System.out.println((new StringBuffer()).append("删除文件").append(path).toString());
		String filePath = path;
		if (!AppConfig.rawFileNames) {
			filePath = PathEncoder.encode(path, true);
		}
		if (manager.fileRoot != null) {
			FileControl.deleteFile(filePath);
		}
		// the deleted song was the current one
		if (manager.currentIndex == manager.indexOf(path)) {
			manager.setCurrent("", 0);
		}
		manager.songs.remove(path);
		AppConfig.fileCount = Math.max(0, AppConfig.fileCount - 1);
		this.context.listView.select(this.context.listView.getSelectedIndex());
		this.context.manager.setStatus((String) null);
		AppConfig.busyState = 0;
	}
}
