/*
 * Browses the library in nested levels: setMode and slideTo set mode and groupKey, reload turns
 * them into row strings plus a parallel songs or keys vector, and open and back map the selected
 * row back onto those vectors. On a group level, row 0 is the ".." row, so row r stands for
 * element r-1. tick runs once per frame: it advances the slide, acts on at most one fired key,
 * then repeats held up/down keys. Playback is handed over through the AppConfig.selected* fields
 * and a PlayTask thread.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The library list screen: the top level lists the groups of PlaylistPlayer.switchQueue (all music, albums,
 * playlists, singers, ringtones, in the order of lang/list.txt) with their counts; a group lists its lists or
 * songs; fire plays a song (PlayTask). mode 0: not built yet, 1: top level, 2 + type: a group of that queue type.
 */
public class EditContext implements Lifecycle {
    /**
     * Group names, indexed by queue type; a null array gives an empty top level and empty titles.
     */
    static String[] labels;

    PlaylistPlayer player;
    ListView list, previousList, input;
    SortDialog sortDialog;
    SongEditForm form;
    boolean refreshList;
    int[] marks;
    /**
     * flags holds the bit of the shown queue type while the shown songs are the play queue; a
     * state of 1 makes the next updateView jump to the playing row, and updateView always sets
     * state back to 0.
     */
    int flags, mode, state, width, height;
    /**
     * The slide animates from previousList to list; slideOffset grows when going back and shrinks
     * when going forward.
     */
    boolean sliding, slideBack;
    int slideOffset;
    int firedKey, pressedKey, releasedKey, longKey, pendingLongKey, holdTicks;
    // the list of a group being shown (null: the group's list of names) and what its rows hold
    String groupKey;
    String title = "";
    Vector songs, keys;

    public EditContext(PlaylistPlayer player) {
        this.player = player;
        this.width = AppConfig.canvasWidth;
        this.height = AppConfig.canvasHeight;
    }

    static boolean isChecked(int flags, int index) {
        // Tests bit index of flags; for example flags 4 and index 2 give 4 >> 2 & 1 = 1, so true.
        // A negative index is always false.
        return index >= 0 && (flags >> index & 1) != 0;
    }

    public void setMode(int mode) {
        this.mode = mode;
        // A new mode starts on the group's name list; reload does not mark the screen dirty.
        this.groupKey = null;
        reload();
    }

    /** The group's names (albums, playlists, singers) or null for the groups that list songs at once. */
    Hashtable groupIndex(int type) {
        if (type == 1) {
            return player.buildAlbumIndex();
        } else if (type == 2) {
            return player.playlists;
        } else if (type == 3) {
            return player.buildSingerIndex();
        }
        return null;
    }

    Vector groupSongs(int type, String key) {
        // A missing key, or a type with no index, yields an empty Vector, so callers never get
        // null.
        Vector v = type == 0 ? player.tracks : type == 4 ? player.ringtones
                : groupIndex(type) == null ? null : (Vector) groupIndex(type).get(key);
        return v == null ? new Vector() : v;
    }

    private int groupCount(int type) {
        Hashtable index = groupIndex(type);
        // Types 0 and 4 count songs; the indexed types count names.
        return type == 0 || type == 4 ? groupSongs(type, null).size() : index == null ? 0 : index.size();
    }

    /** Builds the rows of the level shown, keeping the selection. */
    public void reload() {
        Vector rows = new Vector();
        songs = null;
        keys = null;
        // On the top level (mode 1) type is -1 and is not used.
        int type = mode - 2;
        if (mode <= 1) {
            title = "";
            // At most five labels are shown, one per queue type 0 to 4, so top-level row r is type
            // r.
            for (int i = 0; labels != null && i < labels.length && i < 5; i++) {
                rows.addElement(labels[i] + " (" + groupCount(i) + ")");
            }
        } else {
            title = labels != null && type < labels.length ? labels[type] : "";
            // Songs are listed once a name is chosen, or at once for types without an index.
            if (groupKey != null || groupIndex(type) == null) {
                songs = groupSongs(type, groupKey);
                rows.addElement(".. " + (groupKey == null ? title : displayName(type, groupKey)));
                for (int i = 0; i < songs.size(); i++) {
                    SongInfo song = (SongInfo) songs.elementAt(i);
                    // Uses "title - artist" only when both are set and the title is not empty;
                    // otherwise it uses SongInfo.toString().
                    rows.addElement(song.artist != null && song.title != null && song.title.length() > 0 ? song.title + " - " + song.artist
                            : song.toString());
                }
            } else {
                rows.addElement(".. " + title);
                keys = new Vector();
                Hashtable index = groupIndex(type);
                // keys records the Hashtable's enumeration order, so row r opens keys[r-1] even
                // though that order is not sorted.
                for (Enumeration e = index.keys(); e.hasMoreElements();) {
                    String key = (String) e.nextElement();
                    keys.addElement(key);
                    rows.addElement(displayName(type, key) + " (" + ((Vector) index.get(key)).size() + ")");
                }
            }
        }
        // Before the first slideTo there is no list, but songs and keys are still rebuilt.
        if (list != null) {
            list.setRows(rows);
        }
    }

    private static String displayName(int type, String key) {
        return type == 2 ? AppState.displayName(key) : key;
    }

    public void refresh() {
        reload();
        updateView();
    }

    /** Marks the playing row, moves to it after a song was started, and asks for a repaint. */
    public void updateView() {
        // The check compares objects, not contents. For example, albums are mode 3: if the queue
        // is that album's vector, flags = 1 << 1 = 2 and playingRow = currentIndex + 1 because of
        // the ".." row.
        flags = songs != null && songs == player.playQueue ? 1 << (mode - 2) : 0;
        if (list != null) {
            list.playingRow = flags != 0 ? player.currentIndex + 1 : -1;
            if (state == 1 && flags != 0) {
                list.select(player.currentIndex + 1);
            }
        }
        state = 0;
        AppConfig.dirty = true;
    }

    public void select(int index) {
        list.select(index);
        AppConfig.dirty = true;
    }

    /** Leaves the screen: closes its menu and the sort dialog and forgets the keys held. */
    public void reset() {
        AppConfig.menu.setVisible(false);
        AppConfig.sortDialogVisible = false;
        sortDialog = null;
        firedKey = pressedKey = releasedKey = longKey = pendingLongKey = holdTicks = 0;
    }

    public void openSortDialog() {
        sortDialog = new SortDialog();
        AppConfig.sortDialogVisible = true;
        AppConfig.dirty = true;
    }

    /** Opens the selected row: a group, a list of a group, or plays a song. */
    void open() {
        int row = list.selectedIndex();
        if (mode == 1) {
            // Top-level row r opens mode r + 2, the group of queue type r.
            slideTo(row + 2, null, false);
        } else if (row == 0) {
            back();
        } else if (keys != null) {
            slideTo(mode, (String) keys.elementAt(row - 1), false);
        } else if (songs != null && row - 1 < songs.size()) {
            SongInfo song = (SongInfo) songs.elementAt(row - 1);
            // If the chosen song is already the current track of the queue shown, is not playing,
            // and the queue is this vector, PlayStartRunnable starts it on its own thread instead
            // of queueing it again through PlayTask.
            if (song == player.currentTrack && songs == player.playQueue && !player.isPlaying) {
                new Thread(new PlayStartRunnable(this)).start();
                return;
            }
            AppConfig.selectedSong = song;
            // Types without keys (all music, ringtones) are sent under the list name "allmusic*".
            AppConfig.selectedList = groupKey == null ? "allmusic*" : groupKey;
            AppConfig.selectedType = mode - 2;
            AppConfig.selectedIndex = row - 1;
            new Thread(new PlayTask(this)).start();
        }
    }

    void back() {
        if (mode <= 1) {
            return;
        }
        // From a named list of an indexed group it goes back to that group's names; otherwise it
        // goes to the top level.
        if (groupKey != null && groupIndex(mode - 2) != null) {
            slideTo(mode, null, true);
        } else {
            slideTo(1, null, true);
        }
    }

    private void slideTo(int newMode, String key, boolean back) {
        int oldMode = mode;
        // The old list is kept only for drawing the slide; tick drops it when the slide ends.
        previousList = list;
        // A fresh ListView starts its selection at row 0.
        list = new ListView(Resources.listLayout[8], Resources.listLayout[9], Resources.listLayout[10]);
        list.setSpacing(10, 2);
        mode = newMode;
        groupKey = key;
        refresh();
        if (back && newMode == 1) {
            // When going back to the top, the group just left is selected again: its row is
            // oldMode - 2.
            list.select(oldMode - 2);
        }
        sliding = true;
        slideBack = back;
        slideOffset = 0;
    }

    public void tick() {
        if (sliding) {
            // Math.max guards against a division by zero. For example, a width of 240 and
            // slideSteps of 6 give 40 pixels per tick, so the slide ends after six ticks.
            int step = AppConfig.canvasWidth / Math.max(1, AppConfig.slideSteps);
            slideOffset += slideBack ? step : -step;
            if (Math.abs(slideOffset) >= AppConfig.canvasWidth) {
                sliding = false;
                slideOffset = 0;
                previousList = null;
            }
            AppConfig.dirty = true;
        }
        // pendingLongKey is cleared every tick.
        pendingLongKey = 0;
        if (firedKey != 0) {
            int key = firedKey;
            firedKey = 0;
            // The sort dialog takes keys first, then the menu, then the list.
            if (AppConfig.sortDialogVisible) {
                if (key == -1) {
                    sortDialog.list.moveUp();
                } else if (key == -2) {
                    sortDialog.list.moveDown();
                } else if (key == -5 || key == -6) {
                    sortDialog.apply(player);
                    AppConfig.sortDialogVisible = false;
                    // Rebuilds the rows so the new order shows; -7 closes the dialog without
                    // applying.
                    refresh();
                } else if (key == -7) {
                    AppConfig.sortDialogVisible = false;
                }
            } else if (AppConfig.menu.visible) {
                if (key == -1) {
                    AppConfig.menu.moveUp();
                } else if (key == -2) {
                    AppConfig.menu.moveDown();
                } else if (key == -5 || key == -6) {
                    TreeItem item = AppConfig.menu.current();
                    if (!AppConfig.menu.enter() && item.expandable) {
                        AppConfig.menu.activate();
                    }
                } else if (key == -4 && AppConfig.menu.current().node.children.size() > 0) {
                    AppConfig.menu.enter();
                } else if (key == -3) {
                    AppConfig.menu.back();
                }
            } else if (key == -1) {
                list.moveUp();
            } else if (key == -2) {
                list.moveDown();
            } else if (key == -5) {
                open();
            } else if (key == -6) {
                AppConfig.menu.setItems(AppConfig.libraryMenuItems, Resources.menuLayout[0]);
                AppConfig.menu.setVisible(true);
            } else if (key == -7) {
                back();
            }
            // Any fired key marks the screen dirty, even one that does nothing.
            AppConfig.dirty = true;
        }
        // held up/down: the selection keeps moving
        if (pressedKey != 0) {
            // The post-increment makes the key repeat after longPressTicks + 1 ticks. For example,
            // with longPressTicks 5 the check passes when holdTicks is 6, on the seventh tick.
            if (holdTicks++ > AppConfig.longPressTicks) {
                longKey = pressedKey;
                pressedKey = 0;
            }
        } else if (releasedKey != 0) {
            releasedKey = 0;
        } else if (longKey == -1 || longKey == -2) {
            if (AppConfig.menu.visible) {
                if (longKey == -1) {
                    AppConfig.menu.moveUp();
                } else {
                    AppConfig.menu.moveDown();
                }
            } else if (!AppConfig.sortDialogVisible) {
                if (longKey == -1) {
                    list.moveUp();
                } else {
                    list.moveDown();
                }
            }
            AppConfig.dirty = true;
        }
    }

    public void handleCommand(String command, TreeItem item) {
        if (command.equals("toggle mark")) {
            TreeActions.toggleMark(item);
        } else if (command.equals("backto root")) {
            // Returns to the top level with the back slide and no group reselected, because
            // oldMode - 2 is only used when slideTo selects it.
            slideTo(1, null, true);
        } else if (command.equals("into")) {
            // The command acts on the item's id through TreeActions, first enter and then
            // afterCommand.
            TreeActions.enter(item.id, player);
            TreeActions.afterCommand(item.id, player);
        }
    }
}
