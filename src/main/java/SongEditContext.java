/*
 * Keeps the canvas, the song and its two text fields so that SongSaveTask, run on a new thread,
 * can read them. commandAction returns to the full-screen canvas after either command, and only an
 * OK command starts the task.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/** 重新搜索歌词: the song/singer form of MainCanvas.showTrackEditor; OK asks the service again (SongSaveTask). **/
final class SongEditContext implements CommandListener {
    final MainCanvas canvas;
    final SongInfo song;
    final TextField titleField;
    final TextField artistField;

    SongEditContext(MainCanvas canvas, SongInfo song, TextField titleField, TextField artistField) {
        this.canvas = canvas;
        this.song = song;
        this.titleField = titleField;
        this.artistField = artistField;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Any command type other than OK only closes the form.
        if (command.getCommandType() == Command.OK) {
            new Thread(new SongSaveTask(this)).start();
        }
        KuGouPlayer.display.setCurrent(this.canvas);
        this.canvas.setFullScreenMode(true);
        AppConfig.dirty = true;
    }
}
