import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * 搜索 (screen 8, "SEARCH"): the keyword form (ButtonListener is its listener) and the list of the songs the
 * music service finds for it (ApiHelper.buildSearchUrl, ResponseParser's format). Fire plays the chosen
 * song, the left soft key asks again, the right one goes back to the screen it came from.
 */
public final class MainForm extends HeldKey {
    String keyword = "";
    private final Form form = new Form("Поиск");
    private final TextField inputBox = new TextField("Слово для поиска:", "", 50, TextField.ANY);
    private final Command searchCommand = new Command("Поиск", Command.OK, 1);
    private final Command backCommand = new Command("Назад", Command.BACK, 1);
    private ListView results;
    private Vector items = new Vector();
    // a line shown over the list: searching, nothing found, failed
    private String message;
    private int returnState;

    public MainForm(PlaylistPlayer player) {
        form.append(inputBox);
        form.addCommand(searchCommand);
        form.addCommand(backCommand);
        form.setCommandListener(new ButtonListener(this));
    }

    static Command getSearchCommand(MainForm owner) {
        return owner.searchCommand;
    }

    static Command getBackCommand(MainForm owner) {
        return owner.backCommand;
    }

    static TextField getInputBox(MainForm owner) {
        return owner.inputBox;
    }

    /** The result list is drawn on the player's canvas. */
    static Displayable getResultList(MainForm owner) {
        // The owner is not read; the list is painted on the shared canvas.
        return KuGouPlayer.screen;
    }

    /** Opens the screen (from returnState) with the keyword form. */
    public final void show(int returnState) {
        this.returnState = returnState;
        // Clears any key pressed before the form opened, so tick does not act on it.
        firedKey = 0;
        pressedKey = 0;
        KuGouPlayer.display.setCurrent(form);
    }

    /** DownloadTask: the answer, or null when the request failed. */
    final void showResults(ItemsState state) {
        // Each answer builds a new list that replaces the old one.
        ListView list = new ListView(Resources.listLayout[8], Resources.listLayout[9], Resources.listLayout[10]);
        list.setSpacing(10, 2);
        if (state == null) {
            // On failure items keeps its earlier contents, but the message blocks moving and
            // playing in tick.
            message = "Ошибка загрузки данных";
        } else {
            items = state.items;
            list.setRows(StoreScreen.rows(state));
            // message is null only when there are items, which is what tick requires before it
            // moves or plays.
            message = items.size() == 0 ? "Ничего не найдено" : null;
        }
        results = list;
        AppConfig.dirty = true;
    }

    public final void tick() {
        int key = nextKey();
        // -7 is the right soft key (back) and -6 the left one (ask again); both work even while a
        // message is shown.
        if (key == -7) {
            // The preview is stopped before the screen is left.
            AppConfig.albumScreen.stopPreview();
            KuGouPlayer.screen.setScreen(returnState);
        } else if (key == -6) {
            KuGouPlayer.display.setCurrent(form);
        } else if (results != null && items.size() > 0 && message == null) {
            if (key == -1 || key == -2) {
                if (key == -1) {
                    results.moveUp();
                } else {
                    results.moveDown();
                }
                AppConfig.dirty = true;
            } else if (key == -5) {
                // The selected row is used as an index into items, so rows must be built in the
                // same order as items.
                AppConfig.albumScreen.play((ListItem) items.elementAt(results.selectedIndex()));
            }
        }
    }

    public final void paintBackground(Graphics g) {
        StoreScreen.paintBackground(g, false);
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, AppConfig.canvasWidth, AppConfig.canvasHeight);
        g.setFont(Resources.fonts[Resources.dialogLayout[0]]);
        g.setColor(0xffffff);
        // Anchored at its bottom on the same y the list is painted at, so the keyword sits just
        // above the list.
        g.drawString("Поиск: " + keyword, AppConfig.canvasWidth / 2, Resources.listLayout[6], Graphics.BOTTOM | Graphics.HCENTER);
        if (results != null) {
            results.paint(g, Resources.listLayout[5], Resources.listLayout[6], Resources.listLayout[7],
                    Resources.listLayout[8], true, null);
        }
        if (message != null) {
            StoreScreen.drawBox(g, message);
        }
    }
}
