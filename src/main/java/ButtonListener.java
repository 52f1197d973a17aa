/*
 * Handles main form commands: search stores the input box text as the form's keyword and starts a
 * DownloadTask on a new thread, while back shows the result list again.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class ButtonListener implements CommandListener
{

    ButtonListener(MainForm mainForm)
    {
        owner = mainForm;
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // Commands are matched by identity against the form's own command objects.
        if (command == MainForm.getSearchCommand(owner))
        {
            owner.keyword = MainForm.getInputBox(owner).getString();
            (new Thread(new DownloadTask(this))).start();
        }
        else if (command == MainForm.getBackCommand(owner))
        {
            KuGouPlayer.display.setCurrent(MainForm.getResultList(owner));
        }
    }

    final MainForm owner;
}
