/*
 * Drives the ring-back-tone order screen, the store and album screens, the search form and two
 * response parsers against a MusicService served over HTTP on a loopback port. The class setup
 * builds a bare MicroEmulator device with in-memory record stores seeded with user data, and sets
 * the fonts and layout the screens read. It then points the HTTP proxy properties at the server so
 * the app's requests reach it. Every request path lands in the shared requests vector, which the
 * tests query through fetched. Asynchronous work is awaited by polling with waitFor.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Ring-back-tone order, store, album (demo) and search, against the service stand-in on a local port. */
public class OrderOnlineTest {
    static HttpServer server;
    /**
     * A synchronized Vector, because the server's handler thread appends while test threads read.
     * It is never cleared, so fetched can match a request made by an earlier test.
     */
    static final Vector requests = new Vector();

    @BeforeClass
    public static void setUp() throws Exception {
        // a bare MicroEmulator: fonts and forms (J2SE device) and RMS in memory
        final org.microemu.device.j2se.J2SEFontManager fonts = new org.microemu.device.j2se.J2SEFontManager();
        // One-element holder: the proxy's handler must return the display, but the display's
        // constructor needs the finished context, so the slot is filled right after the proxy
        // exists.
        final Object[] display = new Object[1];
        // Only three context methods answer here; every other call on this proxy returns null.
        org.microemu.EmulatorContext context = (org.microemu.EmulatorContext) Proxy.newProxyInstance(
                OrderOnlineTest.class.getClassLoader(), new Class[] {org.microemu.EmulatorContext.class},
                (p, m, a) -> m.getName().equals("getDeviceFontManager") ? fonts
                        : m.getName().equals("getDeviceDisplay") ? display[0]
                        : m.getName().equals("getResourceAsStream") ? OrderOnlineTest.class.getResourceAsStream((String) a[0]) : null);
        display[0] = new org.microemu.device.j2se.J2SEDeviceDisplay(context);
        org.microemu.device.j2se.J2SEDevice device = new org.microemu.device.j2se.J2SEDevice();
        device.init(context);
        org.microemu.device.DeviceFactory.setDevice(device);
        final org.microemu.util.MemoryRecordStoreManager rms = new org.microemu.util.MemoryRecordStoreManager();
        // Record stores come only from the in-memory manager; any other MicroEmulator call on this
        // proxy returns null.
        org.microemu.MIDletBridge.setMicroEmulator((org.microemu.MicroEmulator) Proxy.newProxyInstance(
                OrderOnlineTest.class.getClassLoader(), new Class[] {org.microemu.MicroEmulator.class},
                (p, m, a) -> m.getName().equals("getRecordStoreManager") ? rms : null));
        // Each pair is a record store name and the single record written into it before any screen
        // runs.
        String[][] user = {{"userInfo1", "UID=abc&D=1&V=21100&M=test&INFO=0"}, {"userInfo2", "abc1211000"}};
        for (int i = 0; i < user.length; i++) {
            RecordStore rs = RecordStore.openRecordStore(user[i][0], true);
            rs.addRecord(user[i][1].getBytes(), 0, user[i][1].length());
            rs.closeRecordStore();
        }
        ApiHelper.setOemId("wappush");
        ApiHelper.setPlatform("J2ME");
        // 27 font slots all hold the default font and all 27 heights are zero. listLayout entries
        // 8 to 10 (200, 20, 4) size the album test's ListView.
        Resources.fonts = new Font[27];
        java.util.Arrays.fill(Resources.fonts, Font.getDefaultFont());
        Resources.fontHeights = new int[27];
        Resources.listLayout = new int[] {0, 0, 0, 0, 0, 0, 40, 240, 200, 20, 4};
        AppConfig.connectOptions = 1;

        // the service stand-in (stubs/MusicService) on its data folder, each request noted for the checks
        final MusicService service = new MusicService(new java.io.File("servicedata"));
        // Port 0 lets the system pick a free port; the chosen one is read back for the proxy
        // property.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requests.addElement(ex.getRequestURI().getPath());
            service.handle(ex);
        });
        server.start();
        // With the proxy set, the app's HTTP connections go to this server, whose handler records
        // the path part of each request URI.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @AfterClass
    public static void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so a field inherited from a
     * superclass is not found.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 s, then asserts once more so a late success still
     * passes.
     */
    static void waitFor(Check check) throws Exception {
        for (int i = 0; i < 200 && !check.ok(); i++) {
            Thread.sleep(50);
        }
        assertTrue(check.ok());
    }

    /**
     * Prefix match over every path recorded since the class started.
     */
    static boolean fetched(String path) {
        for (int i = 0; i < requests.size(); i++) {
            if (((String) requests.elementAt(i)).startsWith(path)) {
                return true;
            }
        }
        return false;
    }

    /** An order screen after the service's answer to its price query for a song. */
    static OrderScreen priced(String song, String singer) throws Exception {
        // The answer to submitOrder arrives asynchronously, so the screen is polled until
        // showingResult is set.
        final OrderScreen order = new OrderScreen();
        order.songName = song;
        order.singerName = singer;
        order.submitOrder();
        waitFor(() -> order.showingResult);
        return order;
    }

    @Test
    public void orderShowsThePriceThenOffersTheSubscriptionWhichIsNotDone() throws Exception {
        OrderScreen order = priced("Morning Tone", "Demo Band");
        // resultPanel is private; its toString is the shown text, which must name the song, the
        // singer and the 3.00 price.
        String panel = field(order, "resultPanel").toString();
        assertTrue(panel, panel.indexOf("Morning Tone") >= 0 && panel.indexOf("Demo Band") >= 0 && panel.indexOf("3.00") >= 0);
        // what handleKey starts for the order key on the price panel
        new OrderSubmitTask(order, (String) field(order, "url")).run();
        // run() is called directly, so the order request has finished on this thread before these
        // checks.
        assertTrue(fetched("/CommonInterface/MobileCROrderSubmit.aspx"));
        assertTrue(field(order, "resultPanel").toString().indexOf("5元/月") >= 0);
        // assertEquals on objects: the reflected int boxes to Integer and matches the boxed
        // literal; a field of another numeric type would not be equal.
        assertEquals(1, field(order, "subState"));
        // SendMessageTask, also run directly, replaces the panel with the fixed failure text
        // compared below.
        new SendMessageTask(order).run();
        assertEquals("发送消息失败", field(order, "resultPanel").toString());
    }

    @Test
    public void songWithoutToneShowsTheFailureAndAnOrderErrorEndsTheWait() throws Exception {
        OrderScreen order = priced("Lost Song", "Nobody");
        // A song the service has no tone for: the price step shows the failure text and sets
        // subState 2.
        assertEquals("获取数据失败!", field(order, "resultPanel").toString());
        assertEquals(2, field(order, "subState"));
        // an order whose answer has no order address: the request ends in the failure state
        OrderScreen.setRequestState(order, -1);
        // Run synchronously; isReady afterwards shows that the wait was ended rather than left
        // pending.
        new OrderSubmitTask(order, (String) field(order, "url")).run();
        assertTrue(order.isReady());
    }

    @Test
    public void orderWithoutTrackDoesNothingReopensOnTheStripAndAFailedRequestShowsTheFailure() throws Exception {
        final OrderScreen order = new OrderScreen();
        // With no track the screen stays inactive.
        order.open(null, null);
        assertFalse(order.active);
        // reopened after Back on the price panel, whose request left loading set
        SongInfo song = new SongInfo("file:///e/Summer Rain.mp3");
        song.songTitle = "Summer Rain";
        song.songArtist = "Alla";
        // loading is set by hand as an earlier request would leave it; open must clear it and take
        // the singer from songArtist.
        order.loading = true;
        order.open(song, new PlaylistPlayer());
        assertTrue(order.active);
        assertFalse(order.loading);
        assertEquals("Alla", order.singerName);
        // With the proxy port set to 1 the request fails, and the screen must reach pageState -3
        // with loading cleared. The finally block restores the server's port for the tests after
        // this one.
        System.setProperty("http.proxyPort", "1");
        try {
            order.songName = "x";
            order.singerName = "y";
            order.submitOrder();
            waitFor(() -> ((Integer) field(order, "pageState")).intValue() == -3);
            assertFalse(order.loading);
        } finally {
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        }
    }

    @Test
    public void storeListsTheFoldersOpensOneAndPlaysASong() throws Exception {
        AppConfig.albumScreen = new AlbumScreen();
        final StoreScreen store = new StoreScreen(null);
        store.enter();
        waitFor(() -> store.canOpen());
        assertEquals(0, store.currentMenu());
        assertEquals(2, store.currentList().size());
        // Each key is followed by tick before the next check; -5 on menu 0 leads to menu 1, whose
        // two-entry list is awaited.
        store.keyPressed(-5);
        store.tick();
        waitFor(() -> store.canOpen() && store.currentMenu() == 1);
        assertEquals(2, store.currentList().size());
        // -2 then -5 start a song: the screen reports busy while the song file is requested from
        // the store folder.
        store.keyPressed(-2);
        store.tick();
        store.keyPressed(-5);
        store.tick();
        assertTrue(store.isBusy());
        waitFor(() -> fetched("/musicwap/song/Pop/Demo Band - Morning Tone.wav"));
        // -6 then -7 bring the screen back to menu 0.
        store.keyPressed(-6);
        store.tick();
        store.keyPressed(-7);
        store.tick();
        assertEquals(0, store.currentMenu());
    }

    @Test
    public void albumLoadsShowsLoadedKeepsACopyAndPlaysTheDemo() throws Exception {
        final AlbumScreen album = new AlbumScreen();
        // what MainCanvas does when the album screen opens
        album.list = new ListView(Resources.listLayout[8], Resources.listLayout[9], Resources.listLayout[10]);
        album.marks = new int[3];
        // cache.load reports whether a stored copy exists; the record stores hold none yet, so it
        // is false here.
        album.cached = album.cache.load();
        album.setState(1);
        assertFalse(album.cached);
        // refresh sets loadState -1 at once, and -3 once the list has loaded.
        album.refresh(true);
        assertEquals(-1, album.loadState);
        waitFor(() -> album.loadState == -3);
        assertEquals(3, album.list.size());
        // A second screen's cache finds the copy the first one saved, so the copy outlives the
        // screen that made it.
        assertTrue(new AlbumScreen().cache.load());
        // firedKey is set before each tick: the first -5 moves loadState to -2, the second opens
        // the detail and plays the song fetched below.
        album.firedKey = -5;
        album.tick();
        assertEquals(-2, album.loadState);
        album.firedKey = -5;
        album.tick();
        assertTrue(album.isShowingDetail());
        waitFor(() -> fetched("/musicwap/song/Pop/Demo Band - Evening Tone.wav"));
    }

    @Test
    public void searchListsOnlyTheMatchingSong() throws Exception {
        // A MainForm with a null argument; DownloadTask runs the search on this thread.
        final MainForm search = new MainForm(null);
        search.keyword = "quiet";
        try {
            new DownloadTask(new ButtonListener(search)).run();
        } catch (NullPointerException noDisplay) {
            // the results are in; there is no display to show them on here
        }
        Vector found = (Vector) field(search, "items");
        assertEquals(1, found.size());
        // The lower-case keyword matches Quiet Signal, so the match ignores case, and only that
        // one song is listed.
        assertEquals("Quiet Signal", ((ListItem) found.elementAt(0)).title);
        assertNull(field(search, "message"));
    }

    /**
     * The timeout fails the test if a parser keeps waiting on input cut off mid-tag.
     */
    @Test(timeout = 10000)
    public void aMalformedPriceAnswerIsAFailureAndAMalformedOrderAnswerKeepsWhatWasRead() throws Exception {
        // The input is cut inside a start tag; the price parser returns null instead of a partial
        // song.
        String price = "<result><returnCode>1</returnCode><song>Morning Tone</song><singer";
        assertNull(new SongParser().parse(new java.io.ByteArrayInputStream(price.getBytes("UTF-8"))));
        String order = "<result><returnCode>301001</returnCode><registerAddress";
        // The order parser keeps the returnCode it read before the cut.
        OrderSession answer = new XmlResponseParser().parseResponse(new java.io.ByteArrayInputStream(order.getBytes("UTF-8")));
        assertEquals("301001", answer.returnCode);
    }

    @Test
    public void anUnknownEncodingFallsBackForEveryCharacter() {
        // Both slashes come out as %2F under a charset the runtime does not know, so the fallback
        // covers each character, not just the first.
        assertEquals("a%2Fb%2F", UrlEncoder.encode("a/b/", "no-such-charset"));
    }
}
