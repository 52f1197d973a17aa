/*
 * Drives the app's menus and dialogs in two ways. Some tests start the whole MIDlet once in
 * MicroEmulator's headless runner, feed key codes into its static canvas, and poll for each
 * result, because the screen loop takes one key per frame. Others build TreeItem trees, a MenuBar
 * or a PopupDialog directly and record what their listeners receive in the commands vector. Static
 * state such as the started app, the Resources arrays and the AppConfig fields lasts across tests
 * in one JVM. So started() launches only when no screen exists, and tests that overwrite AppConfig
 * fields put them back.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Dialogs and menus: the menu trees of menus.txt, the menu bar's
 * navigation and commands, the popup's answers through its listener.
 */
public class UiTest {
    /**
     * Listener calls are recorded here as "command id" or "text key". JUnit 4 makes a new test
     * instance for each test method, so every test starts with an empty vector, and the size
     * checks count only that test's calls.
     */
    final Vector commands = new Vector();

    /**
     * Runs before every test but fills the arrays only while Resources.fonts is null. A skin
     * already loaded by the started app is therefore never replaced by these empty placeholders of
     * null fonts and zero heights.
     */
    @Before
    public void skin() {
        // without a loaded skin: fonts are only read by drawing, TextPanel and MenuBar keep them
        if (Resources.fonts == null) {
            Resources.fonts = new javax.microedition.lcdui.Font[27];
            Resources.fontHeights = new int[27];
            Resources.dialogLayout = new int[] { 26 };
        }
    }

    @Test
    public void menusReachEveryScreenAndAction() {
        // Fills the three item trees and the option trees that the checks below walk.
        Resources.loadMenus();
        Vector ids = new Vector();
        collect(AppConfig.listMenuItems, ids);
        collect(AppConfig.playerMenuItems, ids);
        collect(AppConfig.libraryMenuItems, ids);
        // For ids 1 to 15 the test passes when contains differs from (id == 12). For id 5,
        // contains must be true, since true != false. For id 12, contains must be false, since
        // false != true. So 12 must be absent from all three trees, and every other id must appear
        // somewhere.
        for (int id = 1; id <= 15; id++) {
            // 12 (mark) is no entry of its own: check entries tell "toggle mark"
            assertTrue("menu id " + id, ids.contains(new Integer(id)) != (id == 12));
        }
        // Ids may sit at any depth, because collect descends into every entry, so 71 to 79 and 56
        // only need to occur somewhere in the three option trees.
        Vector options = new Vector();
        collect(AppConfig.mainMenu, options);
        collect(AppConfig.pageMenu, options);
        collect(AppConfig.equalizerMenu, options);
        for (int id = 71; id <= 79; id++) {
            assertTrue("options id " + id, options.contains(new Integer(id)));
        }
        assertTrue(options.contains(new Integer(56)));
        // the library's top entry tells its own command; check entries are marks
        assertEquals("backto root", find(AppConfig.libraryMenuItems, 15).command);
        assertTrue(find(AppConfig.playerMenuItems, 13).checkable);
    }

    @Test
    public void playerMenuOpensOptionsAndSearchAndTheExitDialogAnswers() throws Exception {
        MainCanvas canvas = started();
        // Each menu choice moves the canvas to another screen, so screen 3 is set again before
        // every choice.
        canvas.setScreen(3);
        chooseInMenu(1);
        waitForScreen(7);
        canvas.setScreen(3);
        chooseInMenu(2);
        waitForScreen(8);
        // the search screen's keyword form leaves through its back command
        KuGouPlayer.display.setCurrent(canvas);
        canvas.setScreen(3);
        // the right soft key asks before leaving; its right button (cancel) closes the dialog, the app runs on
        key(-7);
        assertTrue(AppConfig.popup.isVisible());
        key(-7);
        assertFalse(AppConfig.popup.isVisible());
        assertTrue(AppConfig.running);
    }

    @Test
    public void playlistNameFormAnswersItsSoftKeys() throws Exception {
        final MainCanvas canvas = started();
        canvas.setScreen(3);
        chooseInMenu(0); // "Плейлист" opens its submenu, whose first entry is "Новый список"
        // The submenu is open once the highlighted entry has id 3.
        CoreTest.waitFor("submenu", new CoreTest.Check() { public boolean ok() { return AppConfig.menu.current().id == 3; } });
        key(-5);
        CoreTest.waitFor("name form", new CoreTest.Check() { public boolean ok() { return KuGouPlayer.display.getCurrent() instanceof Form
                && "Новый список".equals(KuGouPlayer.display.getCurrent().getTitle()); } });
        // the commands the host puts on the soft keys: its back command returns to the canvas
        DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // The commands the emulator shows for the current form. The loop keeps the last one of
        // type BACK. If none has that type, back stays null and getLabel throws, which fails the
        // test.
        Vector keys = access.getCurrentUI().getCommandsUI();
        Command back = null;
        for (int i = 0; i < keys.size(); i++) {
            Command c = ((CommandUI) keys.elementAt(i)).getCommand();
            back = c.getCommandType() == Command.BACK ? c : back;
        }
        assertEquals(AppConfig.texts[53], back.getLabel());
        // Dispatches the command as if its soft key had been pressed, so the form's own command
        // listener runs.
        access.commandAction(back, access.getCurrent());
        CoreTest.waitFor("canvas", new CoreTest.Check() { public boolean ok() { return KuGouPlayer.display.getCurrent() == canvas; } });
    }

    // the app in MicroEmulator's headless mode, its first-start scan (an empty card) closed with OK
    private static MainCanvas started() throws Exception {
        // Launches only on the first call in the JVM. Later calls reuse the running MIDlet and its
        // static screen.
        if (KuGouPlayer.screen == null) {
            // The nanoTime suffix gives each run a new home directory. Pointing user.home at it
            // makes the emulator's file system root "e" that folder, which is freshly created and
            // empty.
            File home = new File(System.getProperty("java.io.tmpdir"), "uitest" + System.nanoTime());
            new File(home, ".microemulator/filesystem/e").mkdirs();
            System.setProperty("user.home", home.getPath());
            // The RMS is kept in memory and the file-connection implementation is named
            // explicitly. With the system class loader, the MIDlet's classes are the same ones
            // this test loads, so the static fields read here (screen, AppConfig) are the live
            // ones.
            org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--impl", "org.microemu.cldc.file.FileSystem",
                    "--usesystemclassloader", "KuGouPlayer" });
            // Polls until backgroundTask is set; the "scan done" label ties this flag to the end
            // of the first-start scan.
            CoreTest.waitFor("scan done", new CoreTest.Check() { public boolean ok() { return AppConfig.backgroundTask; } });
            // The same key that chooseInMenu uses to open the menu. Here it answers the dialog
            // shown after the scan.
            key(-6);
        }
        // Every caller expects status 0 before it sends keys, including calls that only reuse the
        // running app.
        assertEquals(0, AppConfig.status);
        return KuGouPlayer.screen;
    }

    // each key waits for what it does: the screen loop reads one key a frame
    private static void chooseInMenu(int id) throws Exception {
        // Every step waits for its effect before the next key, since the loop would drop a key
        // sent within the same frame.
        key(-6);
        CoreTest.waitFor("menu", new CoreTest.Check() { public boolean ok() { return AppConfig.menu.visible; } });
        // Steps down at most 10 times. If no entry with that id shows up by then, the loop ends
        // and the key below selects whatever is highlighted. Example: with id 2 as the third
        // entry, there are two down steps, then the select key.
        for (int i = 0; i < 10 && AppConfig.menu.current().id != id; i++) {
            final TreeItem shown = AppConfig.menu.current();
            key(-2);
            // Waiting for a different TreeItem object makes sure the previous down key was taken
            // before the next one is sent.
            CoreTest.waitFor("next entry", new CoreTest.Check() { public boolean ok() { return AppConfig.menu.current() != shown; } });
        }
        key(-5);
    }

    /**
     * Any reflection failure counts as "not yet", so waitFor keeps polling until its own limit.
     */
    private static void waitForScreen(final int screen) throws Exception {
        CoreTest.waitFor("screen " + screen, new CoreTest.Check() {
            public boolean ok() {
                try {
                    return state() == screen;
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }

    /**
     * Sends a press and then a release, as a real key would.
     */
    private static void key(int code) {
        KuGouPlayer.screen.keyPressed(code);
        KuGouPlayer.screen.keyReleased(code);
    }

    /**
     * screenState is private, so it is read by reflection. setAccessible is needed before getInt.
     */
    private static int state() throws Exception {
        Field f = MainCanvas.class.getDeclaredField("screenState");
        f.setAccessible(true);
        return f.getInt(KuGouPlayer.screen);
    }

    @Test
    public void menuOpensSubmenusAndSendsTheChosenCommand() {
        // Tree shape: root holds file (which has the child rename, id 8), shuffle (id 13,
        // checkable) and linked. linked has no children of its own; its node field points at
        // file's subtree.
        TreeItem root = new TreeItem(0, "root");
        TreeItem file = item(root, 0, "file");
        TreeItem rename = item(file, 8, "rename");
        TreeItem shuffle = item(root, 13, "shuffle");
        shuffle.checkable = true;
        TreeItem linked = item(root, 0, "linked");
        linked.node = file;
        MenuBar menu = menu(root);

        // The menu opens on root's first entry, file, and enter moves into its children.
        assertTrue(menu.enter());
        assertSame(rename, menu.current());
        // rename has no children, so enter returns false and the current entry stays rename.
        assertFalse(menu.enter());
        // Activating a plain entry sends its command through the listener and hides the menu.
        menu.activate();
        assertFalse(menu.visible);
        assertEquals("into 8", commands.lastElement());

        // Opening again starts at root's first entry, so one moveDown reaches shuffle.
        menu.setVisible(true);
        menu.moveDown();
        menu.activate();
        // A checkable entry sends "toggle mark" and leaves the menu open.
        assertTrue(menu.visible);
        assertEquals("toggle mark 13", commands.lastElement());

        // a linked entry opens the shared submenu; back returns to the entry, and at the top closes the menu
        menu.moveDown();
        assertTrue(menu.enter());
        assertSame(rename, menu.current());
        menu.back();
        assertSame(linked, menu.current());
        menu.back();
        assertFalse(menu.visible);
        // Only the two activations above were recorded; enter and back send no commands.
        assertEquals(2, commands.size());
        // moving wraps around
        menu.setVisible(true);
        // The menu reopens on root's first entry, and moving up from it wraps to the last entry,
        // linked.
        menu.moveUp();
        assertSame(linked, menu.current());
    }

    @Test
    public void checkEntryShowsAndSwitchesItsSetting() {
        // Created only when no app has made one, so a started app's view is kept.
        if (AppConfig.spectrumView == null) {
            AppConfig.spectrumView = new SpectrumView(240, 320);
        }
        // The setting is saved here and put back at the end, because AppConfig is shared with the
        // other tests and the running app.
        boolean setting = AppConfig.spectrumEnabled;
        AppConfig.spectrumEnabled = true;
        TreeItem root = new TreeItem(0, "root");
        TreeItem spectrum = item(root, 14, "spectrum");
        spectrum.checkable = true;
        // Attaching the tree sets the check mark from the current setting: with spectrumEnabled
        // true, spectrum.checked becomes true.
        menu(root);
        assertTrue(spectrum.checked);
        // Toggling id 14 turns the setting and the mark off together.
        TreeActions.toggleMark(spectrum);
        assertFalse(AppConfig.spectrumEnabled);
        assertFalse(spectrum.checked);
        AppConfig.spectrumEnabled = setting;
    }

    @Test
    public void popupAnswersThroughItsListenerAndClosesOnALabelledKey() {
        // Each dialog row holds title, text, left label and right label. A null right label means
        // dialog 9 has no right button. The real table is saved here and put back at the end.
        String[][] tables = AppConfig.dialogTexts;
        AppConfig.dialogTexts = new String[20][];
        AppConfig.dialogTexts[9] = new String[] { "Ошибка", "Не удалось открыть ссылку", "确定", null };
        AppConfig.dialogTexts[12] = new String[] { "Подтверждение", "Выйти из программы?", "确定", "取消" };
        // A one-slot array lets the anonymous listener reach the dialog before the assignment
        // completes.
        final PopupDialog[] popup = new PopupDialog[1];
        popup[0] = new PopupDialog(new ScreenListener() {
            public void dialogKeyPressed(TextPanel panel, int key) {
                // panel.toString() returns the dialog's text, as the asserts below show.
                commands.addElement(panel.toString() + " " + key);
                // as MainCanvas does when a link cannot be opened: another dialog follows
                if (panel.toString().equals(AppConfig.dialogTexts[12][1]) && key == -5) {
                    popup[0].show(9);
                }
            }
        });
        popup[0].show(12);
        assertTrue(popup[0].isVisible());
        // Dialog 12 has a right label, so the right key is reported and then closes the dialog.
        popup[0].keyPressed(-7);
        assertEquals("Выйти из программы? -7", commands.lastElement());
        assertFalse(popup[0].isVisible());

        popup[0].show(12);
        // The listener opens dialog 9 on this key, so a dialog is still visible afterwards.
        popup[0].keyPressed(-5);
        assertTrue(popup[0].isVisible());
        // dialog 9 has no right button: the right key leaves it up
        popup[0].keyPressed(-7);
        assertEquals("Не удалось открыть ссылку -7", commands.lastElement());
        assertTrue(popup[0].isVisible());
        // The left key has a label in dialog 9, so it reports and closes.
        popup[0].keyPressed(-6);
        assertFalse(popup[0].isVisible());
        assertNull(AppConfig.dialogTexts[9][3]);
        AppConfig.dialogTexts = tables;
    }

    private MenuBar menu(TreeItem root) {
        MenuBar menu = new MenuBar("Установка");
        // The listener records "command id" for every command the menu sends, using the shared
        // commands vector.
        menu.listener = new Lifecycle() {
            public void handleCommand(String command, TreeItem item) {
                commands.addElement(command + " " + item.id);
            }
        };
        menu.setItems(root, 26);
        menu.setVisible(true);
        return menu;
    }

    /**
     * Only entries with a nonzero id are marked expandable. The linked and file entries above use
     * id 0.
     */
    private static TreeItem item(TreeItem parent, int id, String label) {
        TreeItem item = new TreeItem(id, label);
        item.expandable = id != 0;
        parent.add(item);
        return item;
    }

    /**
     * Walks the children of node.node, not of node itself. A linked entry is therefore followed
     * into the shared subtree it points to, and that subtree's ids are added once for each entry
     * that links to it.
     */
    private static void collect(TreeItem node, Vector ids) {
        for (int i = 0; i < node.node.children.size(); i++) {
            TreeItem item = node.childAt(i);
            ids.addElement(new Integer(item.id));
            collect(item, ids);
        }
    }

    /**
     * Searches direct children only and returns null when no child has the id.
     */
    private static TreeItem find(TreeItem node, int id) {
        for (int i = 0; i < node.node.children.size(); i++) {
            TreeItem item = node.childAt(i);
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }
}
