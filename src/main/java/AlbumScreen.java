import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 试听页面 (screen 5, "ALBUM"): the demo list of the music service (ApiHelper.buildDemoUrl), kept in RMS
 * so that it shows without a request; fire on a song shows its details and plays it.
 */
public final class AlbumScreen extends HeldKey implements Runnable {
    ListView list;
    ListView previousList;
    boolean sliding;
    boolean slideBack;
    int slideOffset;
    int width;
    int height;
    // -1 loading, -2 idle, -3 load finished (message with OK)
    int loadState = -2;
    int releasedKey;
    int longKey;
    // 0 list not built, 1 demo list, 2 details of one song
    int state;
    // selected row of each level
    int[] marks;
    int counterIndex;
    boolean cached;
    final ListCache cache = new ListCache("kugou_demo");
    // the running load (PlaybackTask's thread), null when none or cancelled
    Object loadThread;
    private boolean forced;
    // the song being played and its player
    private ListItem playing;
    private Player preview;

    public AlbumScreen() {
        width = AppConfig.canvasWidth;
        height = AppConfig.canvasHeight;
    }

    /** Loads the demo list from the service; force shows the loading box and the result. */
    public final void refresh(boolean force) {
        forced = force;
        if (force) {
            loadState = -1;
            AppConfig.dirty = true;
        }
        // The worker is kept in loadThread so that setState can tell whether the load still
        // counts; cancelling sets loadThread to null.
        Thread worker = new Thread(new PlaybackTask(this, force));
        loadThread = worker;
        worker.start();
    }

    /** Shows the loaded list (level s). */
    final void setState(int s) {
        state = s;
        counterIndex = 0;
        list.setRows(StoreScreen.rows(cache.state));
        list.select(marks[0]);
        // A cancelled load has a null loadThread, so it never shows the finished message.
        if (forced && loadThread != null) {
            // a load the user waits for: "Загружено!"
            forced = false;
            loadState = -3;
        }
        AppConfig.dirty = true;
    }

    /** Shows the list again after a new answer was kept. */
    final void resume(int s) {
        cached = cache.load();
        setState(s);
    }

    public final boolean isShowingDetail() {
        return state == 2;
    }

    public final void reset() {
        firedKey = 0;
        pressedKey = 0;
        releasedKey = 0;
        longKey = 0;
        holdTicks = 0;
    }

    public final void tick() {
        if (sliding) {
            // Each tick moves a quarter of the width, and at least one pixel so that a narrow
            // canvas still ends the slide. For example, 240 pixels wide gives 60 pixels per tick,
            // so the slide ends after 4 ticks.
            int step = Math.max(1, AppConfig.canvasWidth / 4);
            slideOffset += slideBack ? step : -step;
            if (Math.abs(slideOffset) >= AppConfig.canvasWidth) {
                sliding = false;
                slideOffset = 0;
                previousList = null;
            }
            AppConfig.dirty = true;
            return;
        }
        // held up/down scroll the list
        int key = nextKey();
        if (key == 0 || list == null) {
            return;
        }
        // While the finished message shows, only -5 and -6 close it; every other key is swallowed.
        if (loadState == -3) {
            if (key == -6 || key == -5) {
                loadState = -2;
                AppConfig.dirty = true;
            }
            return;
        }
        if (key == -7) {
            if (loadState == -1) {
                // cancel the load
                loadThread = null;
                cache.cancel();
                loadState = -2;
            } else if (state == 2) {
                showList();
            } else {
                stopPreview();
                AppConfig.albumOpened = false;
                KuGouPlayer.screen.setScreen(3);
            }
            AppConfig.dirty = true;
            return;
        }
        if (key == -1 || key == -2) {
            if (key == -1) {
                list.moveUp();
            } else {
                list.moveDown();
            }
            AppConfig.dirty = true;
        }
        if (key == -5 || key == -6) {
            if (state == 1 && list.size() > 0) {
                // The row is kept in marks[0] because setState selects marks[0], so going back
                // lands on the same song.
                marks[0] = list.selectedIndex();
                showDetail((ListItem) cache.state.items.elementAt(marks[0]));
            } else if (state == 2 && playing != null) {
                play(playing);
            }
        }
    }

    private void showDetail(ListItem item) {
        ListView detail = new ListView(Resources.listLayout[8], Resources.listLayout[9], Resources.listLayout[10]);
        detail.setSpacing(10, 2);
        Vector rows = new Vector();
        rows.addElement("Название: " + item.title);
        rows.addElement("Исполнитель: " + (item.artist == null ? "" : item.artist));
        rows.addElement("Играет...");
        detail.setRows(rows);
        previousList = list;
        list = detail;
        slideBack = false;
        slideOffset = 0;
        sliding = true;
        state = 2;
        counterIndex = 1;
        play(item);
    }

    private void showList() {
        // The preview stops before the list is rebuilt, so no sound outlives the details.
        stopPreview();
        ListView detail = list;
        list = new ListView(Resources.listLayout[8], Resources.listLayout[9], Resources.listLayout[10]);
        list.setSpacing(10, 2);
        setState(1);
        // This is set after setState so the old details stay drawn while the new list slides in.
        previousList = detail;
        slideBack = true;
        slideOffset = 0;
        sliding = true;
    }

    /** Plays the song of an item: its url is downloaded and played while the library's player pauses. */
    final void play(ListItem item) {
        stopPreview();
        playing = item;
        new Thread(this).start();
    }

    public final void run() {
        // playing is read once; each later item != playing check finds a newer play or a stop that
        // happened meanwhile.
        ListItem item = playing;
        if (item == null) {
            return;
        }
        Downloader loader = new Downloader();
        loader.request(item.url, AppConfig.connectOptions);
        // A song replaced or stopped during the download is dropped before any player is made.
        if (!loader.success || item != playing) {
            return;
        }
        Player player = null;
        try {
            PlaylistPlayer library = KuGouPlayer.screen.playlist;
            if (library.isPlaying) {
                library.pausePlayback();
            }
            player = Manager.createPlayer(new ByteArrayInputStream(loader.data),
                    item.url.toLowerCase().endsWith(".wav") ? "audio/x-wav" : "audio/mpeg");
            player.realize();
            player.prefetch();
            // stopPreview waits for this: a started player is always the one it stops
            synchronized (this) {
                if (item == playing) {
                    preview = player;
                    player.start();
                } else {
                    player.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (player != null) {
                player.close();
            }
            synchronized (this) {
                if (item == playing) {
                    // the song does not play: the details say so, and the library's song paused above goes on
                    if (state == 2) {
                        // Row 2 is the "Играет..." row built by showDetail.
                        list.rows.setElementAt("Ошибка воспроизведения", 2);
                    }
                    stopPreview();
                    if (KuGouPlayer.screen.playlist.isPlaying) {
                        KuGouPlayer.screen.playlist.startPlayback();
                    }
                }
            }
        }
        loader.finish();
    }

    /**
     * This shares the lock with run's start block. Clearing playing makes a download still running
     * throw its song away.
     */
    final synchronized void stopPreview() {
        playing = null;
        if (preview != null) {
            preview.close();
            preview = null;
        }
    }
}
