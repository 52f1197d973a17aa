import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The rename form of the selected song: a text box with the file's name. OK renames the file (FileRenameTask);
 * a song that is open in the player is closed first and reopened at its position afterwards.
 */
final class Session implements CommandListener {
    final MainCanvas screen;
    final SongInfo song;
    private final Form form;
    private final TextField nameField;

    Session(MainCanvas screen, SongInfo song, String title) {
        this.screen = screen;
        this.song = song;
        this.form = new Form(title);
        this.nameField = new TextField(AppConfig.texts[51], song.name, Math.max(song.name.length(), 30), TextField.ANY);
        this.form.append(this.nameField);
        this.form.addCommand(new Command(AppConfig.texts[17], Command.OK, 0));
        this.form.addCommand(new Command(AppConfig.texts[53], Command.BACK, 0));
        this.form.setCommandListener(this);
    }

    final void show() {
        this.screen.resetInput();
        KuGouPlayer.display.setCurrent(this.form);
    }

    public final void commandAction(Command command, Displayable displayable) {
        KuGouPlayer.display.setCurrent(KuGouPlayer.screen);
        this.screen.setFullScreenMode(true);
        String name = this.nameField.getString();
        if (!command.getLabel().equals(AppConfig.texts[17]) || name.equals(this.song.name)) {
            return;
        }
        if (!AppState.isValidName(name) || name.length() == 0) {
            AppConfig.popup.showPanel(new TextPanel(AppConfig.texts[54], name + "\n" + AppConfig.texts[55], AppConfig.texts[17], null, 26));
            return;
        }
        PlaylistPlayer player = this.screen.playlist;
        // the file of the open song must be closed before it can be renamed
        boolean open = player.player != null && this.song.equals(player.currentTrack);
        int index = player.currentIndex;
        long offset = open ? player.getPosition() : 0L;
        boolean resume = open && player.isPlaying;
        if (open) {
            player.releasePlayer();
        }
        AppConfig.status = 3;
        new Thread(new FileRenameTask(this, name, open, index, offset, resume)).start();
    }
}
