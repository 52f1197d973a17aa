/*
 * Handles commands from a playlist-name text field. For the command labelled texts[17], it checks
 * the entered name and compares it against the name part of every existing playlist key. It then
 * returns to the main screen in full-screen mode. A duplicate shows popup 3; a new name creates an
 * .m3u playlist and starts a background task. The texts[53] command only restores the screen.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

final class PlaylistCreateListener implements ItemCommandListener {
    final SongInfo song;
    private final TextField nameField;
    final MainCanvas canvas;

    PlaylistCreateListener(MainCanvas canvas, TextField nameField, SongInfo song) 
    {
      this.canvas = canvas;
      this.nameField = nameField;
      this.song = song;
    }

    public final void commandAction(Command command, Item item)
    {
      if (command.getLabel().equals(AppConfig.texts[17]))
      {
       
        String str = this.nameField.getString();
        System.out.println(str);
       
        // The length check rejects an empty name whatever isValidName returns.
        if (AppState.isValidName(str) && str.length() > 0)
        {
          int found = 0;
          Enumeration keys = this.canvas.playlist.playlists.keys();
    
          while (keys.hasMoreElements())
          {
            String name = (String)keys.nextElement();
            // Keys are stored as paths, so only the name part is compared; a null result never
            // matches.
            name =  AppState.nameFromPath(name);
            System.out.println("key:" + name);
    
            if ((name != null) && (name.equals(str)))
            {
              found = 1;
              break;
            }
          }

          // Both the duplicate and new-playlist branches restore the main screen before acting.
          KuGouPlayer.display.setCurrent(KuGouPlayer.screen);
          this.canvas.setFullScreenMode(true);
    
          if (found != 0)
          {
            AppConfig.popup.show(3);
          }
          else
          {
            // For example, the name "Road" gives downloadRoot + "KuGou/kugouplaylist/Road.m3u".
            String playlistFile = AppConfig.downloadRoot + "KuGou/kugouplaylist/" + str + ".m3u";

            this.canvas.playlist.createPlaylist(playlistFile);
            AppConfig.status = 3;
            new Thread(new PlaylistFileTask(this, playlistFile, str)).start();
          }
        }
        else {
          // Invalid or empty names show a panel that echoes the rejected name.
          AppConfig.popup.showPanel(new TextPanel(AppConfig.texts[54], str + "\n" + AppConfig.texts[55], AppConfig.texts[17], null, 26));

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
