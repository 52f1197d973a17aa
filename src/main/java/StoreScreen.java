import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 在线曲库 (screen 6, "STORE"): the music service's catalogue (ApiHelper.buildStoreUrl, ResponseParser's
 * format). The top menu is kept in RMS and renewed once a day; a "dir" item opens its sub-list, a song item
 * plays its url (through the album screen's player).
 */
public final class StoreScreen extends HeldKey implements Runnable {
    // one ListView and one ItemsState per opened level, the top menu first
    private final Vector lists = new Vector();
    /**
     * levels stays the same length as lists, one entry per level, and is pushed and popped with
     * it.
     */
    private final Vector levels = new Vector();
    // shown while nothing is loaded (built on first use: the layouts load after the screens are made)
    private ListView emptyList;
    // the fetch running now and the id of the list it fetches ("" = top menu)
    private ListCache pending;
    private String pendingId;
    // 0 ready, 1 loading, 2 empty answer, 3 failed
    private int loadState;
    // a notice waiting for OK
    private String message;

    /**
     * The player argument is not kept.
     */
    public StoreScreen(PlaylistPlayer player) {
    }

    /** The daily renewal of the top menu. */
    public final void update() {
        // A fetch still running is not cancelled, but open replaces pending, so its result is
        // dropped in run.
        lists.removeAllElements();
        levels.removeAllElements();
        open("");
    }

    /** Entering the screen: shows the kept top menu, or asks the service for it. */
    public final void enter() {
        firedKey = 0;
        pressedKey = 0;
        // A fetch already running is not started a second time.
        if (lists.size() == 0 && loadState != 1) {
            ListCache top = new ListCache("kugou_store");
            // A top menu kept in RMS is shown without asking the service.
            if (top.load()) {
                push(top.state);
            } else {
                open("");
            }
        }
    }

    public final ListView currentList() {
        if (lists.size() > 0) {
            return (ListView) lists.lastElement();
        }
        if (emptyList == null) {
            emptyList = newList();
        }
        return emptyList;
    }

    /** The depth of the list shown: 0 the top menu, -1 none yet. */
    public final int currentMenu() {
        return lists.size() - 1;
    }

    public final boolean canOpen() {
        return loadState == 0 && message == null && lists.size() > 0;
    }

    public final boolean isBusy() {
        return message != null;
    }

    public final boolean isEmpty() {
        return loadState == 2;
    }

    public final boolean isFailed() {
        return loadState == 3;
    }

    private void open(String id) {
        pendingId = id;
        // Only the top menu is cached under a store key; sub-lists are fetched each time.
        pending = new ListCache(id.length() == 0 ? "kugou_store" : null);
        // a new fetch: the notice of an earlier one (e.g. the daily renewal's failure) is over
        message = null;
        loadState = 1;
        AppConfig.dirty = true;
        new Thread(this).start();
    }

    public final void run() {
        ListCache cache = pending;
        boolean ok = cache.open(ApiHelper.buildStoreUrl(pendingId), AppConfig.connectOptions);
        // tick waits for this: a cancel sees the fetch either running or done
        synchronized (this) {
            // This drops the result of a fetch that was cancelled or replaced by a newer open.
            if (cache != pending) {
                return;
            }
            pending = null;
            if (!ok) {
                loadState = 3;
                message = "Ошибка загрузки данных";
            } else if (cache.state.items.size() == 0) {
                loadState = 2;
                message = "Нет данных";
            } else {
                // Saved only when nothing is shown yet, that is for the top menu.
                if (lists.size() == 0) {
                    cache.save();
                }
                push(cache.state);
            }
            AppConfig.dirty = true;
        }
    }

    private void push(ItemsState state) {
        ListView list = newList();
        list.setRows(rows(state));
        levels.addElement(state);
        lists.addElement(list);
        loadState = 0;
        AppConfig.dirty = true;
    }

    private void back() {
        // The top menu is never popped; -7 on it only resets the state.
        if (lists.size() > 1) {
            lists.removeElementAt(lists.size() - 1);
            levels.removeElementAt(levels.size() - 1);
        }
        loadState = 0;
        AppConfig.dirty = true;
    }

    private static ListView newList() {
        ListView list = new ListView(Resources.listLayout[8], Resources.listLayout[9], Resources.listLayout[10]);
        list.setSpacing(10, 2);
        return list;
    }

    /** The rows of an answer: "artist - title" for songs, the name for folders. */
    static Vector rows(ItemsState state) {
        Vector rows = new Vector();
        for (int i = 0; i < state.items.size(); i++) {
            ListItem item = (ListItem) state.items.elementAt(i);
            // Level 1 items are folders and show their name. A song with no artist shows its title
            // alone, otherwise "artist - title".
            rows.addElement(item.level == 1 || item.artist == null || item.artist.length() == 0
                    ? item.title : item.artist + " - " + item.title);
        }
        return rows;
    }

    /**
     * Holds the same lock as the end of run, so a cancel and a finished fetch never interleave.
     */
    public final synchronized void tick() {
        int key = nextKey();
        if (key == 0) {
            return;
        }
        if (message != null) {
            // A notice closes only on a soft key or OK; other keys are ignored.
            if (key == -5 || key == -6 || key == -7) {
                message = null;
                if (lists.size() > 0) {
                    // back on the list the failed one was opened from
                    loadState = 0;
                }
                AppConfig.dirty = true;
            }
            return;
        }
        if (loadState == 1) {
            if (key == -7) {
                // cancel the fetch
                ListCache cache = pending;
                pending = null;
                cache.cancel();
                // Cancelling with nothing shown counts as a failure, so the failure text appears
                // and OK retries.
                loadState = lists.size() > 0 ? 0 : 3;
                AppConfig.dirty = true;
            }
            return;
        }
        if (lists.size() == 0) {
            if (key == -5) {
                open("");
            }
            return;
        }
        ListView list = currentList();
        ItemsState state = (ItemsState) levels.lastElement();
        if (key == -1 || key == -2) {
            if (key == -1) {
                list.moveUp();
            } else {
                list.moveDown();
            }
            AppConfig.dirty = true;
        } else if (key == -7) {
            back();
        } else if (key == -5 || key == -6) {
            // A folder opens its sub-list by its code. Anything else is played, and a notice waits
            // for OK.
            ListItem item = (ListItem) state.items.elementAt(list.selectedIndex());
            if (item.level == 1) {
                open(item.code);
            } else {
                AppConfig.albumScreen.play(item);
                message = "Воспроизведение: " + item.title;
                AppConfig.dirty = true;
            }
        }
    }

    public final void paint(Graphics g, boolean sliding) {
        // the whole screen, as the other list screens (MainCanvas leaves the last redraw's clip set)
        g.setClip(0, 0, AppConfig.canvasWidth, AppConfig.canvasHeight);
        currentList().paint(g, Resources.listLayout[5], Resources.listLayout[6], Resources.listLayout[7],
                Resources.listLayout[8], sliding || AppConfig.dirty, null);
        String text = message;
        if (text == null) {
            if (loadState == 1) {
                text = "Загрузка данных...";
            } else if (lists.size() == 0) {
                // With nothing shown and not loading, state 2 shows the empty text; any other
                // state shows the failure text.
                text = loadState == 2 ? "Нет данных" : "Ошибка загрузки данных";
            }
        }
        if (text != null) {
            drawBox(g, text);
        }
    }

    /** A centred dialog box with one line of text, as MainCanvas draws the album screen's. */
    static void drawBox(Graphics g, String text) {
        int w = AppConfig.canvasWidth;
        int h = AppConfig.canvasHeight;
        g.setClip(0, 0, w, h);
        // The shift binds looser than the minus, so this is (w - width) / 2. Example: w = 240,
        // width 200 gives 20.
        AppState.drawPanel(Resources.dialogPanel, w - Resources.dialogPanel.width >> 1,
                h - Resources.dialogPanel.height >> 1, g);
        g.setColor(0xffffff);
        g.setFont(Resources.fonts[Resources.dialogLayout[0]]);
        // Anchored at its bottom, the line sits just above the screen's middle.
        g.drawString(text, w / 2, h / 2, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /** The store's background: the singer picture or the skin's background, as on the album screen. */
    public static void paintBackground(Graphics g, boolean sliding) {
        Image image = Resources.defaultBackground;
        // Mode 0 shows the singer picture, or the faded copy while there is none; other modes show
        // the plain background.
        if (AppConfig.backgroundMode == 0) {
            if (AppConfig.singerLoader.singerImage != null) {
                image = AppConfig.singerLoader.singerImage;
            } else if (Resources.fadeBackground != null) {
                image = Resources.fadeBackground;
            }
        }
        // Nothing is drawn if no background has been loaded.
        if (image != null) {
            g.drawImage(image, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
    }
}
