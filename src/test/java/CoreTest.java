/*
 * JUnit tests that start the MIDlet in MicroEmulator's headless runner, against a temporary home
 * whose card holds two WAV files. They drive the app only through key presses, lifecycle calls and
 * its static state. The methods run in name order and share one running app, so each test starts
 * from the screen and playback that the previous one left. waitFor polls a condition for up to
 * about 60 seconds; start launches the emulator on a daemon thread and returns once a new canvas
 * exists.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Start-up, the screen carousel, exit and restart: the MIDlet runs in MicroEmulator's headless mode
 * with a memory card (a temp HOME's .microemulator/filesystem/e/) holding two WAV files.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CoreTest {
    /**
     * Card root under the temporary home, the folder the emulator's file system shows as e/.
     */
    static File card;

    @BeforeClass
    public static void firstStart() throws Exception {
        // createTempFile followed by delete gives a unique unused path, which mkdirs below
        // recreates as a directory.
        File home = File.createTempFile("kugou", "home");
        home.delete();
        card = new File(home, ".microemulator/filesystem/e");
        new File(card, "Music").mkdirs();
        writeWav(new File(card, "Music/one.wav"));
        writeWav(new File(card, "two.wav"));
        // user.home must be set before start, so that the emulator finds the card under it.
        System.setProperty("user.home", home.getPath());
        start();
        // first run: no library yet, so the cards are scanned under the status dialog
        waitFor("scan done", new Check() { public boolean ok() { return AppConfig.backgroundTask; } });
    }

    @Test
    public void a_startMakesFoldersScansAndOpensLastScreen() {
        // The folders the app creates on the card at first start.
        String[] dirs = { "KuGou/data", "KuGou/lyrics", "KuGou/singerres", "KuGou/kugouplaylist" };
        for (int i = 0; i < dirs.length; i++) {
            assertTrue(dirs[i], new File(card, dirs[i]).isDirectory());
        }
        assertTrue(new File(card, "KuGou/data/kugou.db").isFile());
        // Both WAV files are found, including two.wav outside Music.
        assertEquals(2, KuGouPlayer.screen.playlist.tracks.size());
        assertEquals(3, AppConfig.lastScreen);
        assertTrue(SplashScreen.messages.length >= 5);
        // OK closes the scan dialog
        key(-6);
        assertEquals(0, AppConfig.status);
    }

    @Test
    public void b_rightKeyRunsTheCarousel() throws Exception {
        int[] ring = { 4, 6, 2, 3 }; // player -> library -> store -> lyrics -> player
        for (int i = 0; i < ring.length; i++) {
            final int next = ring[i];
            // Each key press is followed by a wait until lastScreen reaches the next value of the
            // ring.
            key(57);
            waitFor("screen " + next, new Check() { public boolean ok() { return AppConfig.lastScreen == next; } });
            Thread.sleep(1000); // keys wait while the screens slide
        }
        key(55);
        waitFor("back to lyrics", new Check() { public boolean ok() { return AppConfig.lastScreen == 2; } });
        Thread.sleep(1000);
        key(-4);
        waitFor("player again", new Check() { public boolean ok() { return AppConfig.lastScreen == 3; } });
        Thread.sleep(1000);
    }

    @Test
    public void bb_backgroundPausesPlaybackAndComingBackResumesIt() throws Exception {
        key(53); // play all music from its first song
        waitFor("playing", new Check() { public boolean ok() { return KuGouPlayer.screen.playlist.isPlaying; } });
        // '*' asks the phone to put the app in the background; the phone pauses it, and starts it on return
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        // The lifecycle calls are made directly, as the phone makes them when leaving and
        // returning.
        midlet.pauseApp();
        waitFor("paused", new Check() { public boolean ok() { return !KuGouPlayer.screen.playlist.isPlaying; } });
        midlet.startApp();
        waitFor("playing again", new Check() { public boolean ok() { return KuGouPlayer.screen.playlist.isPlaying; } });
        key(53);
        waitFor("paused by 5", new Check() { public boolean ok() { return !KuGouPlayer.screen.playlist.isPlaying; } });
    }

    @Test
    public void c_exitSavesPlayStateAndNextStartRestoresIt() throws Exception {
        key(53); // play on
        waitFor("playing", new Check() { public boolean ok() { return KuGouPlayer.screen.playlist.isPlaying; } });
        // Playing for 1.5 s makes the saved position exceed the 1000000 µs asserted after the
        // restart.
        Thread.sleep(1500);
        final String path = KuGouPlayer.screen.playlist.currentTrack.path;
        final int screen = AppConfig.lastScreen;
        // This press must bring up the popup checked next; the following press confirms it, and
        // the app stops running.
        key(-7);
        assertTrue(AppConfig.popup.isVisible());
        key(-6);
        waitFor("exit", new Check() { public boolean ok() { return !AppConfig.running; } });
        Thread.sleep(1000);

        // Second start in the same JVM with the same home and file record store, so the state
        // saved on exit is read back.
        start();
        waitFor("restored", new Check() { public boolean ok() { return KuGouPlayer.screen.playlist.currentTrack != null; } });
        assertEquals(screen, AppConfig.lastScreen);
        assertEquals(path, KuGouPlayer.screen.playlist.currentTrack.path);
        assertTrue(KuGouPlayer.screen.playlist.getPosition() >= 1000000L);
        // With the library already on the card, the restart runs no background scan.
        assertFalse(AppConfig.backgroundTask);
    }

    static void start() throws Exception {
        // Cleared first, so that waitFor sees the new instance and not the previous one.
        KuGouPlayer.screen = null;
        Thread t = new Thread(new Runnable() {
            public void run() {
                // --rms file keeps records as files under the home, so they survive the restart;
                // the system class loader lets the tests see the MIDlet's static fields.
                org.microemu.app.Headless.main(new String[] { "--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem",
                        "--appclassloader", "system", "--resizableDevice", "240", "320", "KuGouPlayer" });
            }
        });
        t.setDaemon(true);
        t.start();
        waitFor("canvas", new Check() { public boolean ok() { return KuGouPlayer.screen != null; } });
    }

    static void key(int code) {
        // Press and release are sent straight to the canvas on the test thread.
        KuGouPlayer.screen.keyPressed(code);
        KuGouPlayer.screen.keyReleased(code);
    }

    interface Check {
        boolean ok();
    }

    static void waitFor(String what, Check check) throws InterruptedException {
        // 600 tries of 100 ms give up to about 60 seconds; the final assert checks once more, so a
        // condition met during the last sleep still passes.
        for (int i = 0; i < 600 && !check.ok(); i++) {
            Thread.sleep(100);
        }
        assertTrue("timed out waiting for " + what, check.ok());
    }

    /** 61 seconds of 8 kHz 8-bit mono silence (shorter clips are ringtones). */
    static void writeWav(File f) throws IOException {
        // 8000 one-byte samples per second for 61 s gives 488000 data bytes.
        int n = 8000 * 61;
        FileOutputStream out = new FileOutputStream(f);
        out.write("RIFF".getBytes());
        // The RIFF size counts everything after this field: WAVE (4), the fmt chunk with its
        // header (24) and the data header (8), hence 36 plus the data.
        le(out, 36 + n, 4);
        out.write("WAVEfmt ".getBytes());
        le(out, 16, 4);
        // Format 1 (PCM), then one channel, 8000 Hz, byte rate 8000, block align 1 and 8 bits.
        le(out, 1, 2);
        le(out, 1, 2);
        le(out, 8000, 4);
        le(out, 8000, 4);
        le(out, 1, 2);
        le(out, 8, 2);
        out.write("data".getBytes());
        le(out, n, 4);
        byte[] silence = new byte[n];
        // 8-bit WAV samples are unsigned, so 128 is the zero level.
        java.util.Arrays.fill(silence, (byte) 128);
        out.write(silence);
        out.close();
    }

    static void le(FileOutputStream out, int v, int bytes) throws IOException {
        for (int i = 0; i < bytes; i++) {
            // Writes the low byte first, as RIFF requires.
            out.write(v >> (8 * i) & 255);
        }
    }
}
