/**
 * Renames the current song's file on a worker thread, then brings the library and playback back in
 * line. On success it updates the song's name and rebuilds its path from the old directory plus
 * name, a dot and the format. It then reloads the library list, reselects the previous row index
 * and saves the playlist. On failure it shows popup 20. Either way it clears AppConfig.status. If
 * the track was open, it replays it at the saved index and offset, resuming playback only when
 * requested and playTrack returned 1.
 */
final class FileRenameTask implements Runnable {
  private final String fileName;
  private final boolean wasOpen;
  private final int index;
  private final long offset;
  private final boolean resume;
  private final Session owner;

  FileRenameTask(Session owner, String fileName, boolean wasOpen, int index, long offset, boolean resume) {
    this.owner = owner;
    this.fileName = fileName;
    this.wasOpen = wasOpen;
    this.index = index;
    this.offset = offset;
    this.resume = resume;
  }

  public final void run() {
    SongInfo song = this.owner.song;
    String name = fileName;
    boolean renamed;
    if (renamed = FileControl.renameFile(song.path, name, song.format)) {
      song.name = name;
      System.out.println(name);
      song.path = new StringBuffer().append(song.path.substring(0, song.path.lastIndexOf('/') + 1))
          .append(name).append(".").append(song.format).toString();
      System.out.println(name);
    }
    if (renamed) {
      int index = this.owner.screen.libraryScreen.list.selectedIndex();
      this.owner.screen.libraryScreen.reload();
      this.owner.screen.libraryScreen.select(index);
      this.owner.screen.playlist.saveState();
    } else {
      AppConfig.popup.show(20);
    }
    AppConfig.status = 0;
    if (this.wasOpen && this.owner.screen.playlist.playTrack(this.index) == 1) {
      this.owner.screen.playlist.seekTo(this.offset);
      if (resume) {
        this.owner.screen.playlist.startPlayback();
      }
    }
  }
}
