/*
 * Checks singer pictures, background pictures, the update check and the statistics ping by
 * starting the whole MIDlet headless in MicroEmulator. The user home is moved to a temp folder so
 * the card is a fresh directory. The MusicService answers from a temp copy of the singer and
 * background folders plus an update.txt that updateEntry rewrites. Every request is recorded
 * lower-cased as path?query and matched by prefix through count and find. setUp empties that log
 * before each test, and the start-up requests are kept aside in startRequests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Singer pictures, background pictures, the update check and the statistics ping. The MIDlet
 * runs headless on a memory card "e/"; its requests go through the proxy setting to the service stand-in on a
 * copy of servicedata/.
 */
public class PicturesTest {
    /**
     * card is the emulated memory card root, seen by the app as e/; data is the folder the service
     * reads from.
     */
    static File card, data;
    static HttpServer server;
    static final Vector requests = new Vector();
    /**
     * Copy of the log taken once the start-up traffic has arrived, before any setUp clears the
     * live vector.
     */
    static Vector startRequests;
    /**
     * Texts of MicroEmulator messages; this is where a platformRequest shows up.
     */
    static final Vector platformRequests = new Vector();
    static PlaylistPlayer player;

    @BeforeClass
    public static void startApp() throws Exception {
        data = Files.createTempDirectory("picturesdata").toFile();
        String[] dirs = { "singers", "backgrounds" };
        for (int i = 0; i < dirs.length; i++) {
            new File(data, dirs[i]).mkdirs();
            // Both source folders must exist under servicedata, or listFiles returns null and the
            // loop throws.
            File[] files = new File("servicedata", dirs[i]).listFiles();
            for (int k = 0; k < files.length; k++) {
                Files.copy(files[k].toPath(), new File(data, dirs[i] + "/" + files[k].getName()).toPath());
            }
        }
        // update.txt must exist before the service starts; version 21100, not forced, is the
        // baseline each test resets to.
        updateEntry(21100, 0);
        final MusicService service = new MusicService(data);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // String.valueOf turns an absent query into the text null, so such a request is logged
            // as path?null.
            String query = String.valueOf(ex.getRequestURI().getRawQuery());
            requests.addElement((ex.getRequestURI().getPath() + "?" + query).toLowerCase());
            if (query.indexOf("id3singer=empty+answer") >= 0) {
                // a real answer the stand-in never gives: errcode 0 and no picture listed
                byte[] body = "<r><errcode val=\"0\"/><ImgSinger Singer=\"Empty Answer\" song=\"x\"/></r>".getBytes("UTF-8");
                ex.sendResponseHeaders(200, body.length);
                OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
                // Returns before service.handle, so the service never sees this request.
                return;
            }
            service.handle(ex);
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        File home = Files.createTempDirectory("picturestest").toFile();
        card = new File(home, ".microemulator/filesystem/e");
        card.mkdirs();
        // The card folder sits under .microemulator/filesystem/e in the new home, which is where
        // the file system implementation looks for the e root.
        System.setProperty("user.home", home.getPath());
        // the phone's platformRequest: MicroEmulator tells it as an info message
        org.microemu.app.ui.Message.addListener((level, title, text, e) -> platformRequests.addElement(text));
        // The arguments select the system class loader, the file system implementation and memory
        // RMS, then name the MIDlet class to run.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "--rms", "memory", "KuGouPlayer"});
        // Start-up is done when the canvas exists and the background-task flag is raised; the stat
        // ping and the update query are then awaited, each for up to about 60 s.
        waitFor(new Check() { public boolean ok() { return KuGouPlayer.screen != null && AppConfig.backgroundTask; } });
        waitFor(new Check() { public boolean ok() { return count("/stat.aspx?") > 0 && count("/newmkg/update.aspx?") > 0; } });
        startRequests = (Vector) requests.clone();
        player = KuGouPlayer.screen.playlist;
        // Both flags are cleared so no test starts with the background-task state set.
        AppConfig.backgroundTask = false;
        AppConfig.status = 0;
    }

    @AfterClass
    public static void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    @Before
    public void setUp() throws Exception {
        // Each test starts from version 21100, not forced, with no popup, no mandatory update, no
        // track-info load and an empty request log.
        updateEntry(21100, 0);
        AppConfig.popup.hide();
        AppConfig.mandatoryUpdate = false;
        AppConfig.trackInfoLoading = false;
        // a track starts: the last singer's picture is dropped
        AppConfig.singerLoader.reset(false);
        requests.removeAllElements();
    }

    @Test
    public void startUpSendsTheStatisticsPing() {
        // setUp emptied the log, so the start-up copy is put back first.
        requests.addAll(startRequests);
        assertEquals(1, count("/stat.aspx?"));
        // The log is lower-cased, so the query fragment is matched in lower case; indexOf > 0 also
        // rules out a match at position 0.
        assertTrue(find("/stat.aspx?").indexOf("&a=1&o=") > 0);
    }

    @Test
    public void singerPictureIsShownCachedAndNamesTheSinger() throws Exception {
        // The file name yields the singer Demo Band, which becomes song.artist and the name of the
        // cached picture file.
        SongInfo song = new SongInfo("e/Demo Band - Morning Tone.wav");
        player.tracks.addElement(song);
        askForPicture(song);
        assertNotNull(AppConfig.singerLoader.singerImage);
        assertTrue(AppConfig.singerImageLoaded);
        assertEquals("Demo Band", song.artist);
        assertTrue(new File(card, "KuGou/singerres/Demo Band.png").isFile());

        // the next time the track starts, the cached picture is drawn without a request
        AppConfig.singerLoader.reset(false);
        // reset drops the image; the second load must come from the PNG on the card, as the empty
        // request log proves.
        assertNull(AppConfig.singerLoader.singerImage);
        requests.removeAllElements();
        assertTrue(AppConfig.singerLoader.loadSingerImage(song));
        assertNotNull(AppConfig.singerLoader.singerImage);
        assertEquals(0, requests.size());
    }

    @Test
    public void aSingerWithoutPictureShowsNoPictureMessage() throws Exception {
        // No picture exists for this singer: the status shows tips[23] and no picture download is
        // requested.
        askForPicture(new SongInfo("e/Test Singer - Quiet Signal.wav"));
        assertEquals(AppConfig.tips[23], AppConfig.statusText);
        assertFalse(AppConfig.singerLoader.loaded);
        assertEquals(0, count("/newmkg/singer/"));
    }

    @Test
    public void errcodeZeroWithoutItemEndsTheTaskQuietly() throws Exception {
        // The status is blanked first so that any message the task writes would show.
        AppConfig.statusText = "";
        askForPicture(new SongInfo("e/Empty Answer - X.wav"));
        assertFalse(AppConfig.busyIndicator);
        assertTrue(AppConfig.singerFound);
        assertEquals("", AppConfig.statusText);
        assertNull(AppConfig.singerLoader.singerImage);
    }

    @Test
    public void backgroundPicturesAreFetchedOnceAndTheDateKept() throws Exception {
        // runBackgroundTask joins the worker, so the files and the stored date are final when it
        // returns.
        runBackgroundTask();
        String[] names = { "1.png", "2.png" };
        for (int i = 0; i < names.length; i++) {
            assertTrue(names[i], new File(card, "KuGou/background/" + names[i]).isFile());
        }
        Calendar now = Calendar.getInstance();
        int[] date = PlayerDataStore.loadUpdateDate();
        // The stored month is compared with Calendar.MONTH, so it is zero-based like Calendar's.
        assertEquals(now.get(Calendar.YEAR), date[0]);
        assertEquals(now.get(Calendar.MONTH), date[1]);
        assertEquals(now.get(Calendar.DAY_OF_MONTH), date[2]);
        // pictures already in the folder are kept: a second run downloads none
        requests.removeAllElements();
        runBackgroundTask();
        // The second run still asks for the picture list once, but downloads nothing under
        // /newmkg/bg/.
        assertEquals(1, count("/newmkg/imgsubject.aspx"));
        assertEquals(0, count("/newmkg/bg/"));
    }

    @Test
    public void newerVersionShowsDialog14AndOkOpensItsPage() throws Exception {
        // 21101 is one above the 21100 passed to checkUpdate, so an update is offered; forced=0
        // keeps it optional.
        updateEntry(21101, 0);
        ApiHelper.checkUpdate(21100, true);
        waitFor(new Check() { public boolean ok() { return AppConfig.updatePending; } });
        assertEquals(AppConfig.dialogTexts[14][1], shownDialog());
        assertEquals("http://g.musicservice.example/newmkg/download.aspx", ApiHelper.updatePageUrl);
        assertFalse(AppConfig.mandatoryUpdate);
        // Key -6 on the canvas accepts the dialog: the pending flag and the popup clear, and a
        // platformRequest for the update page follows as a message.
        KuGouPlayer.screen.keyPressed(-6);
        assertFalse(AppConfig.updatePending);
        assertFalse(AppConfig.popup.isVisible());
        waitFor(new Check() { public boolean ok() { return platformRequests.size() > 0; } });
        // The message text ends with a space and the page address, so only its tail is checked.
        assertTrue(((String) platformRequests.lastElement()).endsWith(" http://g.musicservice.example/newmkg/download.aspx"));
    }

    @Test
    public void forcedUpdateShowsDialog17AndBlocksSingerRequests() throws Exception {
        // forced=1 brings dialog 17 and sets mandatoryUpdate; while it is set, a singer request
        // sends nothing to imgsinger.aspx.
        updateEntry(21101, 1);
        ApiHelper.checkUpdate(21100, true);
        waitFor(new Check() { public boolean ok() { return AppConfig.mandatoryUpdate && AppConfig.popup.isVisible(); } });
        assertEquals(AppConfig.dialogTexts[17][1], shownDialog());
        AppConfig.singerLoader.requestSingerInfo(player, new SongInfo("e/Demo Band - Evening Tone.wav"), false);
        assertEquals(0, count("/newmkg/imgsinger.aspx"));
    }

    static void askForPicture(SongInfo song) throws Exception {
        // requestSingerInfo starts worker; joining for up to 60 s and then asserting it ended
        // keeps a hung request from passing silently.
        AppConfig.singerLoader.requestSingerInfo(player, song, false);
        AppConfig.singerLoader.worker.join(60000);
        assertFalse(AppConfig.singerLoader.worker.isAlive());
    }

    static void runBackgroundTask() throws Exception {
        UpdateChecker checker = AppConfig.updateChecker;
        // A new thread runs UpdateCheckTask with false and is joined at once, so the task has run
        // to its end before the caller checks.
        checker.worker = new Thread(new UpdateCheckTask(checker, false));
        checker.worker.start();
        checker.worker.join(60000);
    }

    static String shownDialog() throws Exception {
        // panel is private in PopupDialog; the popup's visibility is asserted before its text is
        // read.
        Field f = PopupDialog.class.getDeclaredField("panel");
        f.setAccessible(true);
        assertTrue(AppConfig.popup.isVisible());
        return f.get(AppConfig.popup).toString();
    }

    static void updateEntry(int version, int forced) throws Exception {
        // Overwrites update.txt with three key=value lines: version, url and forced.
        FileOutputStream out = new FileOutputStream(new File(data, "update.txt"));
        out.write(("version=" + version + "\nurl=http://g.musicservice.example/newmkg/download.aspx\nforced=" + forced + "\n").getBytes("UTF-8"));
        out.close();
    }

    static String find(String prefix) {
        for (int i = 0; i < requests.size(); i++) {
            if (((String) requests.elementAt(i)).startsWith(prefix)) {
                return (String) requests.elementAt(i);
            }
        }
        return null;
    }

    static int count(String prefix) {
        int n = 0;
        for (int i = 0; i < requests.size(); i++) {
            n += ((String) requests.elementAt(i)).startsWith(prefix) ? 1 : 0;
        }
        return n;
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(Check check) throws Exception {
        // 1200 polls of 50 ms, about 60 s, then one final assert that reports a timeout.
        for (int i = 0; i < 1200 && !check.ok(); i++) {
            Thread.sleep(50);
        }
        assertTrue("timed out", check.ok());
    }
}
