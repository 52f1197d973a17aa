import java.util.Vector;
import javax.microedition.lcdui.Font;

/**
 * The library's sort dialog: a choice of "by list" / "by artist" drawn in the dialog panel.
 * MainCanvas draws it while AppConfig.sortDialogVisible; EditContext moves the choice and applies it.
 */
public class SortDialog {
    Font font = Resources.fonts[26];
    Picture panel = Resources.dialogPanel;
    ListView list;
    int width, height;

    public SortDialog() {
        // With no dialog panel loaded, the dialog takes the canvas width and half its height.
        width = panel != null ? panel.width : AppConfig.canvasWidth;
        height = panel != null ? panel.height : AppConfig.canvasHeight / 2;
        list = new ListView(height, font.getHeight() + 2, 26);
        list.label = "Сортировка";
        Vector rows = new Vector();
        rows.addElement("По названию");
        rows.addElement("По исполнителю");
        list.setRows(rows);
    }

    /** Sorts the player's library by the chosen key. */
    public void apply(PlaylistPlayer player) {
        // Row 0 sorts by title; any other row sorts by artist.
        if (list.selectedIndex() == 0) {
            player.sortByTitle();
        } else {
            player.sortByArtist();
        }
    }
}
