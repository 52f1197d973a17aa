/*
 * Renames a playlist file on disk, then moves its songs, the saved list name and the library group
 * key to the new name before refreshing the library screen. Everything is reached through the
 * owner's playlistPath and canvas. AppConfig.status is reset to 0 whether or not the rename
 * succeeds.
 */
import java.util.Vector;

final class RenameTask implements Runnable {

	private final PlaylistRenameListener owner; // 外部类实例
	private final String newName;
	private final String newPlaylistPath;

	RenameTask(PlaylistRenameListener owner, String newName,
			String newPlaylistPath) {
		super();
		this.owner = owner;
		this.newName = newName;
		this.newPlaylistPath = newPlaylistPath;
	}

	public final void run() {
		String listName = this.newPlaylistPath;
		String fileName = this.newName;
        String path = this.owner.playlistPath;
        // The vector is fetched under the old key before that key is removed below, so the same
        // songs can be stored under the new key.
        Vector songs = this.owner.canvas.playlist.getPlaylist(this.owner.playlistPath);
		PlaylistPlayer player = this.owner.canvas.playlist;
        System.out.println(path + "重命名为" + fileName);
        if (!AppConfig.plainNames) {
            // Unless plain names are configured, only the on-disk path is encoded; the in-memory
            // keys keep the unencoded playlistPath.
            path = PathEncoder.encode(path, true);
        }
        // The extension is whatever follows the last dot, e.g. "m3u" for "/lists/old.m3u".
        boolean renamed = FileControl.renameFile(path, fileName, path.substring(path
                .lastIndexOf('.') + 1));
        if (renamed) {
        player.playlists.remove(this.owner.playlistPath);
        String newPath = AppState.getParentPath(this.owner.playlistPath) + fileName + ".m3u";
        player.playlists.put(newPath,
                songs);
            // 复制当前列表到新列表
            System.out.println("列表：" + listName);
            for (int i = 0; i < songs.size(); ++i) {
                System.out.println(((SongInfo) songs.elementAt(i)).path);
                this.owner.canvas.playlist.addToPlaylist(
                        (SongInfo) songs.elementAt(i), listName);
            }
            System.out.println("o:" + AppConfig.savedListName + " l:"
                    + this.owner.playlistPath + " n:" + listName);
            // 如果原名单是当前名单同时是播放名单，同步更新原名单名
            if (AppConfig.savedListName.equals(this.owner.playlistPath)
                    && AppConfig.savedListType == 2) {
                // The saved name follows the rename only when it matched the old path and the
                // saved list type is 2.
                AppConfig.savedListName = listName;
            }

            // 保存新列表
            this.owner.canvas.playlist.savePlaylist(listName);
            // 保存当前列表
            this.owner.canvas.playlist.savePlaylist(null);
            // 重置文件夹
            if (this.owner.playlistPath.equals(this.owner.canvas.libraryScreen.groupKey)) {
                this.owner.canvas.libraryScreen.groupKey = listName;
            }
            this.owner.canvas.libraryScreen.refresh();
        }

		AppConfig.status = 0;
	}
}
