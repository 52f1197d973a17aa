/*
 * Responds to the song edit form's save and exit commands. Save reads the form into the original
 * SongInfo. On success it also refreshes the target's title and artist display values, then shows
 * a success or failure alert. Both commands reload the context when refreshList is set, return to
 * the full-screen main screen and set AppConfig.dirty.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

final class SongSaveListener implements CommandListener {
    private final EditContext context;

    private final SongInfo original;

    private final SongInfo target;
    SongSaveListener(EditContext context, SongInfo original, SongInfo target)
    {
      this.context = context;
      this.original = original;
      this.target = target;
    }

    public final void commandAction(Command command, Displayable displayable)
    {
      if (command == SongEditForm.saveCommand)
      {
        Alert alert;

        // readForm assigns the edited fields before it validates and saves, so original holds the
        // new values even when this returns false.
        if (this.context.form.readForm(this.original))
        {
          // The target's display values change only after a successful save; a failed save leaves
          // them as they were.
          this.target.cachedTitle = null;
          this.target.cachedArtist = null;
          this.target.displayTitle = this.original.title;
          this.target.displayArtist = this.original.artist;
          alert = new Alert("提示", "保存成功!", null, AlertType.INFO);
        }
        else
        {
          alert = new Alert("提示", "操作失败", null, AlertType.INFO);
        }

        if (this.context.refreshList)
        {
        	this.context.reload();
        }
        
        // the host shows an alert without hiding the form: the focused text field would keep taking the keys
        ((Form) displayable).deleteAll();
        // This MIDP overload shows the alert first and moves to the main screen once the alert is
        // dismissed.
        KuGouPlayer.display.setCurrent(alert, KuGouPlayer.screen);
        KuGouPlayer.screen.setFullScreenMode(true);
        AppConfig.dirty = true;
      }
      else if (command == SongEditForm.exitCommand)
      {
        if (this.context.refreshList)
        {
          this.context.reload();
        }

        KuGouPlayer.display.setCurrent(KuGouPlayer.screen);
        KuGouPlayer.screen.setFullScreenMode(true);

        AppConfig.dirty = true;
      }
    }
}
