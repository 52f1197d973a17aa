/*
 * Runs the menu entries, chosen by id. `enter` first works out the target song (`song`) and
 * playlist (`playlist`) from either the library's selection or the player, then acts on them.
 * `afterCommand` rebuilds the library list and marks the screen for redraw. `toggleMark` flips a
 * check entry and applies its setting, and `updateMarks` syncs check states and rebuilds the
 * add-to-playlist submenu before the menu shows. An instance only forwards a name form's commands
 * to an item listener, together with the form's text field. All state lives in `AppConfig` and
 * `KuGouPlayer.screen`.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

/**
 * What the menu entries do (ids of menus.txt). The song and playlist an entry acts on are the library's
 * selected row when the menu is the library's, else the playing song and the playing playlist.
 */
public final class TreeActions implements CommandListener {
    // a name form (new or renamed playlist) carries its field's commands: the host shows no item commands
    private final TextField field;
    /**
     * Gets each form command as if it came from the field, so it can read the typed name from it.
     */
    private final ItemCommandListener listener;

    TreeActions(TextField field, ItemCommandListener listener) {
        this.field = field;
        this.listener = listener;
    }

    /**
     * Forwards every command, OK and BACK alike, whatever displayable it came from.
     */
    public void commandAction(Command command, Displayable form) {
        listener.commandAction(command, field);
    }

    /**
     * An id not listed here reaches the default branch of `enter` and `toggleMark`, and nothing
     * happens.
     */
    static final int OPTIONS = 1, SEARCH = 2, NEW_PLAYLIST = 3, ADD_TO_PLAYLIST = 4, REMOVE_FROM_PLAYLIST = 5,
            RENAME_PLAYLIST = 6, DELETE_FILE = 7, RENAME_FILE = 8, EDIT_TAGS = 9, SEARCH_LYRICS = 10, SORT = 11,
            SHUFFLE = 13, SPECTRUM = 14, DEMO = 16;

    // runs the command of the chosen entry
    static void enter(int id, PlaylistPlayer player) {
        MainCanvas canvas = KuGouPlayer.screen;
        TreeItem item = AppConfig.menu.current();
        // Both targets are worked out for every id, even ones that ignore them. Either may be
        // null, and each branch that uses one checks for that.
        SongInfo song = song(player);
        String playlist = playlist(player);
        switch (id) {
            case OPTIONS:
                canvas.setScreen(7);
                break;
            case SEARCH:
                canvas.setScreen(8);
                break;
            case DEMO:
                canvas.setScreen(5);
                break;
            case NEW_PLAYLIST:
                canvas.showTextInput(item.label, song);
                break;
            case ADD_TO_PLAYLIST:
                if (song == null) {
                    AppState.showToast("\u041d\u0435\u0442 \u043f\u0435\u0441\u043d\u0438", 30);
                } else if (item.value == null) {
                    // no playlist yet: a new one is made with the song
                    canvas.showTextInput(item.label, song);
                } else if (player.addToPlaylist(song, item.value)) {
                    player.savePlaylist(item.value);
                } else {
                    AppState.showToast("\u0423\u0436\u0435 \u0432 \u0441\u043f\u0438\u0441\u043a\u0435", 30);
                }
                break;
            case REMOVE_FROM_PLAYLIST:
                if (song == null || playlist == null) {
                    AppState.showToast("\u041d\u0435 \u0432 \u0441\u043f\u0438\u0441\u043a\u0435", 30);
                } else {
                    player.removeFromPlaylist(song, playlist);
                }
                break;
            case RENAME_PLAYLIST:
                if (playlist == null) {
                    AppState.showToast("\u041d\u0435\u0442 \u0441\u043f\u0438\u0441\u043a\u0430", 30);
                } else {
                    // The form starts with the playlist's display name, while
                    // `PlaylistRenameListener` also gets the full path to rename.
                    String name = AppState.nameFromPath(playlist);
                    Form form = new Form(item.label);
                    TextField field = new TextField(AppConfig.texts[51], name, Math.max(name.length(), 30), TextField.ANY);
                    form.addCommand(new Command(AppConfig.texts[17], Command.OK, 0));
                    form.addCommand(new Command(AppConfig.texts[53], Command.BACK, 0));
                    // The wrapper forwards the form's OK and BACK to the rename listener, passing
                    // this field.
                    form.setCommandListener(new TreeActions(field, new PlaylistRenameListener(canvas, field, name, playlist)));
                    form.append(field);
                    // Pending canvas input is cleared before the form takes the display, as
                    // `Session.show` does for file renames.
                    canvas.resetInput();
                    KuGouPlayer.display.setCurrent(form);
                }
                break;
            case DELETE_FILE:
                if (song == null) {
                    AppState.showToast("\u041d\u0435\u0442 \u043f\u0435\u0441\u043d\u0438", 30);
                } else {
                    // The delete runs on its own thread. The status is set before the thread
                    // starts, matching the file rename in `Session`.
                    AppConfig.status = 3;
                    new Thread(new DeleteFileTask(canvas.libraryScreen, song.path)).start();
                }
                break;
            case RENAME_FILE:
                if (song == null) {
                    AppState.showToast("\u041d\u0435\u0442 \u043f\u0435\u0441\u043d\u0438", 30);
                } else {
                    new Session(canvas, song, item.label).show();
                }
                break;
            case EDIT_TAGS:
                if (song == null) {
                    AppState.showToast("\u041d\u0435\u0442 \u043f\u0435\u0441\u043d\u0438", 30);
                } else {
                    EditContext library = canvas.libraryScreen;
                    library.refreshList = true;
                    // the form shows the file's own tags and stream details (the library keeps only a few)
                    ListItem2.loadSongInfo(song, true, false, true, false);
                    library.form = new SongEditForm(item.label, new SongSaveListener(library, song, song));
                    library.form.fillForm(song);
                    canvas.resetInput();
                    library.form.show(KuGouPlayer.display);
                }
                break;
            case SEARCH_LYRICS:
                // This uses the playing track and not `song()`, so a lyrics search ignores the
                // library's selection.
                if (player.currentTrack == null) {
                    AppState.showToast("\u041d\u0435\u0442 \u043f\u0435\u0441\u043d\u0438", 30);
                } else {
                    AppConfig.popup.show(7);
                }
                break;
            case SORT:
                canvas.libraryScreen.openSortDialog();
                break;
            default:
                break;
        }
    }

    // after a command: the lists it may have changed are rebuilt and the screen is drawn again
    static void afterCommand(int id, PlaylistPlayer player) {
        // Of the actions in `enter`, only these two change a playlist's contents before `enter`
        // returns, so only they rebuild the library list here.
        if (id == ADD_TO_PLAYLIST || id == REMOVE_FROM_PLAYLIST) {
            KuGouPlayer.screen.libraryScreen.refresh();
        }
        AppConfig.screenHidden = false;
        AppConfig.dirty = true;
        AppConfig.backgroundDirty = true;
    }

    // flips a check entry and applies it
    static void toggleMark(TreeItem item) {
        // The entry is flipped first, so the cases below read its new state.
        item.checked = !item.checked;
        switch (item.id) {
            case SHUFFLE: {
                // play modes: 0 repeat one, 1 in order, 2 repeat all; 5, 4, 3 the same shuffled
                int mode = AppConfig.repeatMode;
                // Paired modes sum to 5, so `5 - mode` switches shuffle while keeping the repeat
                // kind. Example: mode 1 with the entry now checked gives shuffled false, which
                // differs from true, so the mode becomes 4. Mode 4 with the entry now unchecked
                // goes back to 1.
                boolean shuffled = mode >= 3;
                if (shuffled != item.checked) {
                    KuGouPlayer.screen.playlist.setPlayMode(5 - mode);
                }
                break;
            }
            case SPECTRUM:
                AppConfig.spectrumEnabled = item.checked;
                // The bars are cleared so the view starts from empty bars after a switch.
                AppConfig.spectrumView.reset();
                break;
            default:
                break;
        }
        AppConfig.dirty = true;
    }

    // before the menu shows: the check entries read their settings, "add to playlist" lists the playlists
    static void updateMarks(TreeItem node) {
        // A null node ends the walk. Children are counted through `node.node` but taken with
        // `childAt`.
        for (int i = 0; node != null && i < node.node.children.size(); i++) {
            TreeItem item = node.childAt(i);
            if (item.id == SHUFFLE) {
                item.checked = AppConfig.repeatMode >= 3;
            } else if (item.id == SPECTRUM) {
                item.checked = AppConfig.spectrumEnabled;
            } else if (item.id == ADD_TO_PLAYLIST && item.value == null) {
                // Old entries are removed first, so opening the menu again does not list a
                // playlist twice.
                item.children.removeAllElements();
                PlaylistPlayer player = KuGouPlayer.screen.playlist;
                // With no playlist table the enumeration stays null and the loop does not run.
                // Each key is a playlist path, labelled with its name.
                for (Enumeration e = player.playlists == null ? null : player.playlists.keys(); e != null && e.hasMoreElements();) {
                    String key = (String) e.nextElement();
                    TreeItem entry = new TreeItem(ADD_TO_PLAYLIST, AppState.nameFromPath(key));
                    entry.expandable = true;
                    entry.value = key;
                    item.add(entry);
                }
            }
            // Only entries without a value are descended into, so the playlist entries added above
            // are not walked.
            if (item.value == null) {
                updateMarks(item.node);
            }
        }
    }

    // the song the entry acts on: the library's selected song, else the playing one
    private static SongInfo song(PlaylistPlayer player) {
        EditContext library = KuGouPlayer.screen.libraryScreen;
        if (AppConfig.menu.listener == library) {
            // The list's first row is not a song, so the row index is shifted down by one.
            // Example: selected row 3 gives `songs` element 2, and selected row 0 gives -1, which
            // returns null.
            int row = library.list.selectedIndex() - 1;
            return library.songs != null && row >= 0 && row < library.songs.size()
                    ? (SongInfo) library.songs.elementAt(row) : null;
        }
        return player.currentTrack;
    }

    // the playlist the entry acts on: the library's selected or open playlist, else the playing one
    private static String playlist(PlaylistPlayer player) {
        EditContext library = KuGouPlayer.screen.libraryScreen;
        if (AppConfig.menu.listener == library) {
            int row = library.list.selectedIndex() - 1;
            // Only library mode 4 lists playlists. In any other mode the library menu acts on no
            // playlist.
            if (library.mode != 4) {
                return null;
            }
            // With a key list, the selected row's key is returned, shifted by one as with songs.
            // With no key list, the open playlist's `groupKey` is returned.
            return library.keys != null ? (row >= 0 && row < library.keys.size() ? (String) library.keys.elementAt(row) : null)
                    : library.groupKey;
        }
        // Outside the library, the playing list counts only when its saved type is 2.
        return AppConfig.savedListType == 2 ? AppConfig.savedListName : null;
    }
}
