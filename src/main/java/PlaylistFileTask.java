/**
 * Writes a newly created playlist (KuGou/kugouplaylist/NAME.m3u), with the song it was created for, if any.
 */
final class PlaylistFileTask implements Runnable {
    private final PlaylistCreateListener owner;
    private final String path;
    private final String name;

    PlaylistFileTask(PlaylistCreateListener owner, String path, String name) {
        this.owner = owner;
        this.path = path;
        this.name = name;
    }

    public final void run() {
        PlaylistPlayer player = this.owner.canvas.playlist;
        // A playlist created with no song is saved empty.
        if (this.owner.song != null) {
            player.addToPlaylist(this.owner.song, this.path);
        }
        // the playlist folder may not exist yet
        player.ensureDirs();
        player.savePlaylist(this.path);
        System.out.println("列表" + this.name + "已保存");
        this.owner.canvas.libraryScreen.refresh();
        // The status goes back to 0 only after the file is written and the library refreshed.
        AppConfig.status = 0;
    }
}
