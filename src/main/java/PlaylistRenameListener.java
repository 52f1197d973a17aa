/*
 * Handles the confirm and back commands of a playlist rename text field. On confirm, an unchanged
 * name just returns to the main screen. A new, non-empty name that passes AppState.isValidName is
 * checked against the name of every existing playlist key: a clash shows popup 3, and otherwise
 * the rename runs on a new thread. An invalid name shows an error panel instead. Both handled
 * commands end by putting the full-screen main canvas back on the display.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

final class PlaylistRenameListener implements ItemCommandListener {
    private final TextField nameField;
    final String playlistPath;
    final MainCanvas canvas;
    private final String originalName;

    PlaylistRenameListener(MainCanvas canvas, TextField nameField, String originalName, String playlistPath) 
    {
      this.canvas = canvas;
      this.nameField = nameField;
      this.originalName = originalName;
      this.playlistPath = playlistPath;
    }

    public final void commandAction(Command command, Item item)
    {
      // Commands are told apart by their label text, not by object identity.
      if (command.getLabel().equals(AppConfig.texts[17]))
      {
           
        System.out.println("列表重命名！！");
        String str = this.nameField.getString();
        System.out.println(str);
        if (!(this.originalName.equals(str)))
        {
          if (AppState.isValidName(str) && str.length() > 0)
          {
            int found = 0;
            Enumeration keys = this.canvas.playlist.playlists.keys();
      
            while (keys.hasMoreElements())
            {
              // Each key is reduced with nameFromPath before the comparison, so the new name is
              // checked against names rather than against whole keys.
              String name =  AppState.nameFromPath((String)keys.nextElement());

              if (name.equals(str))
              {
                found = 1;
                break;
              }
            }
      
            KuGouPlayer.display.setCurrent(KuGouPlayer.screen);
            this.canvas.setFullScreenMode(true);
      
            if (found != 0)
            {
              AppConfig.popup.show(3);
            }
            else
            {
                // The renamed file stays beside the old one: if getParentPath returned "/lists/"
                // and str is "Rock", the file would be "/lists/Rock.m3u".
                String playlistFile = AppState.getParentPath(this.playlistPath) + str + ".m3u";
                AppConfig.status = 3;
                this.canvas.repaint();
                // serviceRepaints forces the status 3 frame to be painted before the background
                // thread starts.
                this.canvas.serviceRepaints();
                // RenameTask receives this listener, whose canvas and playlistPath fields are
                // package-visible.
                new Thread(new RenameTask(this, str, playlistFile)).start();
            }
          }
          else
          {
            AppConfig.popup.showPanel(new TextPanel(AppConfig.texts[54], str + "\n" + AppConfig.texts[55], AppConfig.texts[17], null, 26));
      
            KuGouPlayer.display.setCurrent(KuGouPlayer.screen);
            this.canvas.setFullScreenMode(true);
          }
        }
        else {
          KuGouPlayer.display.setCurrent(KuGouPlayer.screen);
          this.canvas.setFullScreenMode(true);
        }
      }
      else if (command.getLabel().equals(AppConfig.texts[53]))
      {
        KuGouPlayer.display.setCurrent(KuGouPlayer.screen);
        this.canvas.setFullScreenMode(true);
      }
    }
}
