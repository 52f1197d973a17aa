/**
 * Stops the lyrics view, then fetches lyrics for a copy of the song's path using the edited title
 * and artist with the original duration.
 */
final class SongSaveTask implements Runnable {
    private final SongEditContext editor;

    SongSaveTask(SongEditContext context)
    {
    	this.editor = context;
    }

    public final void run()
    {
    	AppConfig.lyricsView.stop();
        SongInfo song = new SongInfo(this.editor.song.path);

        song.displayTitle = this.editor.titleField.getString();
        song.displayArtist = this.editor.artistField.getString();
        AppConfig.lyricsView.fetch(song, this.editor.song.duration, AppConfig.lyricsMode, 3);
    }
}
