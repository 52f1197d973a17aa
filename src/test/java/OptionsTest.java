/*
 * Checks the options screen, the equalizer view and the choice list on an emulated device with no
 * MIDlet started. bootHeadlessPhone sets up the device, the file system and an in-memory record
 * store once and registers an empty MIDlet as the current one. openOptions rebuilds the AppConfig
 * objects the options screen reads and shows a fresh screen. Tests move through its pages by
 * sending key codes through press, then read AppConfig fields, the screen's fields and the levels
 * and enabled flag of the emulated equalizer control. AppConfig state carries over between tests,
 * so tests set the fields they depend on first.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.amms.GlobalManager;
import javax.microedition.amms.control.audioeffect.EqualizerControl;

import org.junit.BeforeClass;
import org.junit.Test;

/** Options screen (PlayerMenuScreen), equalizer and sleep timer, driven by keys as MainCanvas drives them. */
public class OptionsTest {
    /**
     * Control name passed to GlobalManager.getControl.
     */
    static final String EQ = "javax.microedition.amms.control.audioeffect.EqualizerControl";

    /**
     * Registered as the current MIDlet so code that needs one finds it without starting the
     * player.
     */
    static class Host extends javax.microedition.midlet.MIDlet {
        protected void startApp() { }
        protected void pauseApp() { }
        protected void destroyApp(boolean unconditional) { }
    }

    @BeforeClass
    public static void bootHeadlessPhone() throws Exception {
        // Reads the private emulator field of Headless to call initParams directly: the same
        // options as a command line, but nothing is launched.
        org.microemu.app.Headless headless = new org.microemu.app.Headless();
        java.lang.reflect.Field field = headless.getClass().getDeclaredField("emulator");
        field.setAccessible(true);
        List params = new ArrayList();
        params.add("--rms");
        params.add("memory");
        params.add("--impl");
        params.add("org.microemu.cldc.file.FileSystem");
        ((org.microemu.app.Common) field.get(headless)).initParams(params, new org.microemu.app.util.DeviceEntry(
                "Default device", null, "org/microemu/device/default/device.xml", true, false),
                org.microemu.device.j2se.J2SEDevice.class);
        org.microemu.MIDletBridge.setThreadMIDletContext(new org.microemu.MIDletContext());
        org.microemu.MIDletBridge.setCurrentMIDlet(new Host());
        // A 240 × 320 canvas and the "max" resource size, whose layout openOptions loads.
        AppConfig.canvasWidth = 240;
        AppConfig.canvasHeight = 320;
        AppConfig.resourceSize = "max";
        AppConfig.resourceLevel = 1;
    }

    /**
     * The control the view writes to; its levels are in millibels.
     */
    static EqualizerControl device() {
        return (EqualizerControl) GlobalManager.getControl(EQ);
    }

    /**
     * Sizes the view to the canvas and lays out its bands before any preset or key is applied.
     */
    static EqualizerView equalizer() {
        EqualizerView view = new EqualizerView();
        view.setSize(240, 320);
        view.layoutBands();
        return view;
    }

    /**
     * Calling update after the press and again after the release lets the screen act on each
     * change, as the canvas loop does between frames.
     */
    static void press(PlayerMenuScreen screen, int key) {
        screen.keyPressed(key);
        screen.update();
        screen.keyReleased();
        screen.update();
    }

    /**
     * Rebuilds each object the screen uses, so no earlier test's menu, lyrics or equalizer view
     * carries over; preset 0 is set before the equalizer view is made.
     */
    static PlayerMenuScreen openOptions() {
        AppConfig.equalizerPreset = 0;
        Resources.loadConfig("max"); // layout, texts and menus
        AppConfig.menu = new MenuBar("");
        AppConfig.singerLoader = new SingerInfoLoader();
        AppConfig.lyricsView = new LyricsView();
        AppConfig.equalizer = equalizer();
        AppConfig.spectrumView = new SpectrumView(240, 320);
        PlayerMenuScreen screen = new PlayerMenuScreen(new PlaylistPlayer());
        screen.show(3);
        return screen;
    }

    @Test
    public void presetLevelsReachTheDevice() {
        EqualizerView view = equalizer();
        view.applyPreset(3); // Disco {20,70,60,80,30} of 0..100 over -1200..1200 mB
        // Levels map 0..100 onto −1200..1200 mB as level × 24 − 1200: 20 gives −720, 70 gives 480,
        // 80 gives 720.
        assertArrayEquals(new int[] { -720, 480, 240, 720, -480 }, device().levels);
        assertArrayEquals(new int[] { 20, 70, 60, 80, 30 }, view.getLevels());
        view.setLevels(new int[] { 0, 100, 50, 50, 50 });
        assertEquals(-1200, device().levels[0]);
        assertEquals(1200, device().levels[1]);
    }

    @Test
    public void presetAndSavedLevelsFollowTheDevicesBandCount() throws Exception {
        // Swaps GlobalManager's equalizer for a three-band one; the finally block puts the
        // five-band control back for the other tests.
        java.lang.reflect.Field installed = GlobalManager.class.getDeclaredField("equalizer");
        installed.setAccessible(true);
        Object fiveBands = installed.get(null);
        EqualizerControl threeBands = new EqualizerControl() {
            public int getNumberOfBands() {
                return 3;
            }
        };
        installed.set(null, threeBands);
        try {
            EqualizerView view = equalizer();
            view.applyPreset(3);
            // The five-value preset is cut to the device's three bands.
            assertArrayEquals(new int[] { 20, 70, 60 }, view.getLevels());
            view.setLevels(new int[] { 0, 100, 50, 50, 50 });
            // Only three of the five values are sent, and 100 still maps to 1200 on band 1.
            assertEquals(1200, threeBands.levels[1]);
        } finally {
            installed.set(null, fiveBands);
        }
    }

    @Test
    public void bandEditorStepsTheSelectedBand() {
        EqualizerView view = equalizer();
        view.applyPreset(0);
        view.handleKey(-4); // select band 0
        view.handleKey(-1); // one step up
        assertEquals(51, view.getLevels()[0]);
        // One step is one level: 51 × 24 − 1200 = 24 mB.
        assertEquals(24, device().levels[0]);
        view.handleKey(-3); // wraps to the last band
        view.handleKey(-2);
        // Band 4 steps down from its preset level of 50 to 49.
        assertEquals(49, view.getLevels()[4]);
    }

    @Test
    public void equalizerPageSetsPresetAndDevice() {
        PlayerMenuScreen screen = openOptions();
        for (int i = 0; i < 3; i++) {
            press(screen, -2);
        }
        press(screen, -5); // page 5: equalizer
        press(screen, -5); // open the preset choice
        // Fire on the preset item opens a choice list; down moves through it and fire picks.
        assertTrue(screen.choosing);
        press(screen, -2);
        press(screen, -2);
        press(screen, -5); // Clear
        // Preset 2 gives 20, 50, 50, 50, 80, which is −720, 0, 0, 0, 720 mB, and enables the
        // device control.
        assertEquals(2, AppConfig.equalizerPreset);
        assertTrue(device().enabled);
        assertArrayEquals(new int[] { -720, 0, 0, 0, 720 }, device().levels);
    }

    @Test
    public void sleepTimerArmsAndSwitchingOffDisarms() {
        PlayerMenuScreen screen = openOptions();
        for (int i = 0; i < 5; i++) {
            press(screen, -2);
        }
        press(screen, -5); // page 7: shutdown
        press(screen, -5); // timer on: the HH:MM editor opens
        assertTrue(screen.timerEditing);
        // Digit keys arrive as their character codes: 50 is '2', 51 '3', 53 '5', 57 '9'; −4 moves
        // to the next digit.
        press(screen, 50); // 2x:xx
        press(screen, -4);
        press(screen, 51); // 23:xx
        press(screen, -4);
        press(screen, 53);
        press(screen, -4);
        press(screen, 57); // 23:59
        press(screen, -5);
        assertFalse(screen.timerEditing);
        assertTrue(AppConfig.timeLimitEnabled);
        // Seconds after midnight: 23 × 3600 + 59 × 60 = 86 340.
        assertEquals(23 * 3600 + 59 * 60, AppConfig.timeLimit);
        press(screen, -5); // timer off
        assertFalse(AppConfig.timeLimitEnabled);
    }

    @Test
    public void withoutEqualizerLeftFromTheTimerPageGoesToTheDisplayPage() throws Exception {
        boolean supported = AppConfig.equalizerSupported;
        AppConfig.equalizerSupported = false;
        try {
            PlayerMenuScreen screen = openOptions();
            // Without the equalizer page, one down fewer reaches the timer page, and left skips to
            // page 6.
            for (int i = 0; i < 4; i++) {
                press(screen, -2);
            }
            press(screen, -5); // page 7: shutdown
            press(screen, -3);
            // page is private, so it is read by reflection.
            java.lang.reflect.Field page = PlayerMenuScreen.class.getDeclaredField("page");
            page.setAccessible(true);
            assertEquals(6, page.get(screen));
        } finally {
            AppConfig.equalizerSupported = supported;
        }
    }

    @Test
    public void musicPageShuffleSetsPlayMode() {
        AppConfig.repeatMode = 1; // in order, standard
        PlayerMenuScreen screen = openOptions();
        press(screen, -5); // page 2: music
        press(screen, -5); // shuffle on
        // Turning shuffle on from repeat mode 1 gives mode 4.
        assertEquals(4, AppConfig.repeatMode); // shuffle once through the list
    }

    @Test
    public void displayPageSetsBacklightAndSpectrum() {
        AppConfig.backlightMode = 0;
        AppConfig.spectrumEnabled = true;
        PlayerMenuScreen screen = openOptions();
        for (int i = 0; i < 4; i++) {
            press(screen, -2);
        }
        press(screen, -5); // page 6: background
        press(screen, -2);
        press(screen, -5); // backlight choice
        press(screen, -2);
        press(screen, -2);
        press(screen, -5); // Standard: the light goes back to the system
        assertEquals(2, AppConfig.backlightMode);
        // Choosing the third backlight entry sets mode 2 and puts DeviceControl.lightLevel back to
        // 0.
        assertEquals(0, com.nokia.mid.ui.DeviceControl.lightLevel);
        // Three downs move from the backlight item to the visualisation item.
        for (int i = 0; i < 3; i++) {
            press(screen, -2);
        }
        press(screen, -5); // visualisation off
        assertFalse(AppConfig.spectrumEnabled);
    }

    @Test
    public void choiceListWrapsAndScrolls() {
        ChoiceList list = new ChoiceList("", 1);
        list.setItems(new String[] { "a", "b", "c", "d" }, null, null);
        list.visibleRows = 2;
        // Up from row 0 wraps to row 3, and top scrolls so rows 2 and 3 show.
        list.moveUp();
        assertEquals(3, list.selected);
        assertEquals(2, list.top);
        // Down from the last row wraps to row 0 and scrolls back to the top.
        list.moveDown();
        assertEquals(0, list.selected);
        assertEquals(0, list.top);
        // With rows 0 and 1 showing, selecting row 2 scrolls by one, making it the bottom visible
        // row.
        list.select(2, true);
        assertEquals(1, list.top);
        // chosen before the first paint knows the row count: the paint shows the whole list from the top
        list.setItems(new String[] { "a", "b", "c" }, null, null);
        list.visibleRows = 0;
        list.select(2, true);
        list.paint(0, 0, 200, 145, javax.microedition.lcdui.Image.createImage(200, 145).getGraphics());
        assertEquals(0, list.top);
    }

    @Test
    public void restoreDefaultsPutsEveryOptionBack() {
        AppConfig.keepLyrics = true;
        AppConfig.connectOptions = 1;
        AppConfig.networkAllowed = false;
        AppConfig.lyricsMode = 0;
        AppConfig.timeLimitEnabled = true;
        PlayerMenuScreen screen = openOptions();
        // The tree item with id 72, entered through handleCommand, opens a confirmation that key
        // −6 accepts.
        TreeItem defaults = new TreeItem(72, "");
        screen.handleCommand("into", defaults);
        press(screen, -6); // confirm
        // Besides the fields set above, the repeat mode and equalizer preset that earlier tests
        // change are checked too.
        assertEquals(1, AppConfig.repeatMode);
        assertFalse(AppConfig.keepLyrics);
        assertEquals(0, AppConfig.connectOptions);
        assertTrue(AppConfig.networkAllowed);
        assertEquals(0, AppConfig.equalizerPreset);
        assertFalse(device().enabled);
        assertEquals(2, AppConfig.lyricsMode);
        assertFalse(AppConfig.timeLimitEnabled);
    }

    @Test
    public void settingsRecordReadsBackEveryOption() {
        AppConfig.keepLyrics = true;
        AppConfig.connectOptions = 1;
        AppConfig.networkAllowed = false;
        AppConfig.backgroundMode = 2;
        AppConfig.timeLimitEnabled = true;
        AppConfig.timeLimit = 0; // midnight: already past, so it waits for tomorrow
        AppConfig.timeLimitSuspended = false;
        // Saves to the in-memory record store; the fields are then changed so that loading must
        // restore each one.
        PlayerDataStore.savePlayerSettings();
        AppConfig.keepLyrics = false;
        AppConfig.connectOptions = 0;
        AppConfig.networkAllowed = true;
        AppConfig.backgroundMode = 0;
        AppConfig.timeLimitEnabled = false;
        AppConfig.timeLimit = 1;
        PlayerDataStore.loadPlayerSettings();
        assertTrue(AppConfig.keepLyrics);
        assertEquals(1, AppConfig.connectOptions);
        assertFalse(AppConfig.networkAllowed);
        assertEquals(2, AppConfig.backgroundMode);
        assertTrue(AppConfig.timeLimitEnabled);
        assertEquals(0, AppConfig.timeLimit);
        // Saved as false, read back as true: loading sets the suspension because the limit is
        // already past.
        assertTrue(AppConfig.timeLimitSuspended);
    }
}
