import java.util.Vector;
import javax.microedition.lcdui.Font;

/**
 * The library's sort dialog: a choice of "by title" / "by artist" drawn in the dialog panel.
 * MainCanvas draws it while AppConfig.sortDialogVisible; EditContext moves the choice and applies it.
 */
public class SortDialog {
    Font font = Resources.fonts[26];
    Picture panel = Resources.dialogPanel;
    ListView title;
    int width, height;

    public SortDialog() {
        width = panel != null ? panel.width : AppConfig.canvasWidth;
        height = panel != null ? panel.height : AppConfig.canvasHeight / 2;
        title = new ListView(height, font.getHeight() + 2, 26);
        title.label = "Сортировка";
        Vector rows = new Vector();
        rows.addElement("По названию");
        rows.addElement("По исполнителю");
        title.setRows(rows);
    }

    /** Sorts the player's library by the chosen key. */
    public void apply(PlaylistPlayer player) {
        if (title.selectedIndex() == 0) {
            player.sortByTitle();
        } else {
            player.sortByArtist();
        }
    }
}
