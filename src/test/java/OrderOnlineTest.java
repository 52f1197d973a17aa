import static org.junit.Assert.*;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Area F: ring-back-tone order, store, album (demo) and search, against a small service on a local port. */
public class OrderOnlineTest {
    static HttpServer server;
    static final Vector requests = new Vector();

    @BeforeClass
    public static void setUp() throws Exception {
        // a bare MicroEmulator: fonts and forms (J2SE device) and RMS in memory
        final org.microemu.device.j2se.J2SEFontManager fonts = new org.microemu.device.j2se.J2SEFontManager();
        final Object[] display = new Object[1];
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
        org.microemu.MIDletBridge.setMicroEmulator((org.microemu.MicroEmulator) Proxy.newProxyInstance(
                OrderOnlineTest.class.getClassLoader(), new Class[] {org.microemu.MicroEmulator.class},
                (p, m, a) -> m.getName().equals("getRecordStoreManager") ? rms : null));
        String[][] user = {{"userInfo1", "UID=abc&D=1&V=21100&M=test&INFO=0"}, {"userInfo2", "abc1211000"}};
        for (int i = 0; i < user.length; i++) {
            RecordStore rs = RecordStore.openRecordStore(user[i][0], true);
            rs.addRecord(user[i][1].getBytes(), 0, user[i][1].length());
            rs.closeRecordStore();
        }
        ApiHelper.setOemId("wappush");
        ApiHelper.setPlatform("J2ME");
        Resources.fonts = new Font[27];
        java.util.Arrays.fill(Resources.fonts, Font.getDefaultFont());
        Resources.fontHeights = new int[27];
        Resources.listLayout = new int[] {0, 0, 0, 0, 0, 0, 40, 240, 200, 20, 4};
        AppConfig.connectOptions = 1;

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", OrderOnlineTest::answer);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @AfterClass
    public static void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    static final String[][] SONGS = {{"pop", "Alla", "Summer Rain"}, {"pop", "Boris", "Night Train"}, {"rock", "Vera", "Stone"}};

    /** The service: order steps (never paid), store folders, the demo list, search, song files. */
    static void answer(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        requests.addElement(path + "?" + query);
        String host = "http://3g.musicservice.example/CommonInterface/";
        StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?><root>");
        int status = 200;
        if (path.endsWith("MobileCROrder.aspx")) {
            xml.append("<returnCode>1</returnCode><song>" + param(query, "song") + "</song><singer>" + param(query, "singer")
                    + "</singer><price>2</price><valid>2027-12-31</valid><URL>" + host + "CROrder.aspx?a=1&amp;b=2</URL>");
        } else if (path.endsWith("CROrder.aspx")) {
            xml.append("<URL>" + host + "CROrderConfirm.aspx</URL>");
        } else if (path.endsWith("CROrderConfirm.aspx")) {
            xml.append("<returnCode>301001</returnCode><returnDesc>no</returnDesc><registerAddress>" + host + "CRRegister.aspx</registerAddress>");
        } else if (path.endsWith("store.aspx") || path.endsWith("demo.aspx") || path.endsWith("search.aspx")) {
            String id = param(query, "id");
            String keyword = param(query, "keyword").toLowerCase();
            xml.append("<errcode val=\"0\" desc=\"\"/><list currentid=\"" + id + "\" MD5=\"\">");
            if (path.endsWith("store.aspx") && id.length() == 0) {
                xml.append("<item id=\"pop\" name=\"Pop\" dir=\"1\"/><item id=\"rock\" name=\"Rock\" dir=\"1\"/>");
            }
            for (int i = 0; i < SONGS.length; i++) {
                String[] s = SONGS[i];
                boolean match = path.endsWith("demo.aspx") && i < 2 || path.endsWith("store.aspx") && s[0].equals(id)
                        || path.endsWith("search.aspx") && keyword.length() > 0 && (s[1] + " " + s[2]).toLowerCase().indexOf(keyword) >= 0;
                if (match) {
                    xml.append("<item id=\"s" + i + "\" name=\"" + s[2] + "\" artist=\"" + s[1] + "\" dir=\"0\" url=\"http://mobile.musicservice.example/music/s" + i + ".wav\"/>");
                }
            }
            xml.append("</list>");
        } else {
            status = path.startsWith("/music/") ? 200 : 403;
        }
        byte[] body = path.startsWith("/music/") ? new byte[44] : xml.append("</root>").toString().getBytes("UTF-8");
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    static String param(String query, String name) throws java.io.UnsupportedEncodingException {
        int at = ("&" + query).indexOf("&" + name + "=");
        if (at < 0) {
            return "";
        }
        int end = query.indexOf('&', at);
        return URLDecoder.decode(query.substring(at + name.length() + 1, end < 0 ? query.length() : end), "UTF-8");
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(Check check) throws Exception {
        for (int i = 0; i < 200 && !check.ok(); i++) {
            Thread.sleep(50);
        }
        assertTrue(check.ok());
    }

    static boolean fetched(String path) {
        for (int i = 0; i < requests.size(); i++) {
            if (((String) requests.elementAt(i)).startsWith(path)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void orderShowsThePriceThenOffersTheSubscriptionWhichIsNotDone() throws Exception {
        final OrderScreen order = new OrderScreen();
        order.songName = "Summer Rain";
        order.singerName = "Alla";
        order.submitOrder();
        waitFor(() -> order.showingResult);
        String panel = field(order, "resultPanel").toString();
        assertTrue(panel, panel.indexOf("Summer Rain") >= 0 && panel.indexOf("Alla") >= 0 && panel.indexOf("2027-12-31") >= 0);
        // what handleKey starts for the order key on the price panel
        new OrderSubmitTask(order, (String) field(order, "url")).run();
        assertTrue(fetched("/CommonInterface/CROrderConfirm.aspx"));
        assertTrue(field(order, "resultPanel").toString().indexOf("5元/月") >= 0);
        assertEquals(1, field(order, "subState"));
        new SendMessageTask(order).run();
        assertEquals("发送消息失败", field(order, "resultPanel").toString());
    }

    @Test
    public void orderWithoutTrackDoesNothingReopensOnTheStripAndAFailedRequestShowsTheFailure() throws Exception {
        final OrderScreen order = new OrderScreen();
        order.open(null, null);
        assertFalse(order.active);
        // reopened after Back on the price panel, whose request left loading set
        SongInfo song = new SongInfo("file:///e/Summer Rain.mp3");
        song.songTitle = "Summer Rain";
        song.songArtist = "Alla";
        order.loading = true;
        order.open(song, new PlaylistPlayer());
        assertTrue(order.active);
        assertFalse(order.loading);
        assertEquals("Alla", order.singerName);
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
        store.keyPressed(-5);
        store.tick();
        waitFor(() -> store.canOpen() && store.currentMenu() == 1);
        assertEquals(2, store.currentList().size());
        store.keyPressed(-2);
        store.tick();
        store.keyPressed(-5);
        store.tick();
        assertTrue(store.isBusy());
        waitFor(() -> fetched("/music/s1.wav"));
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
        album.cached = album.cache.load();
        album.setState(1);
        assertFalse(album.cached);
        album.refresh(true);
        assertEquals(-1, album.loadState);
        waitFor(() -> album.loadState == -3);
        assertEquals(2, album.list.size());
        assertTrue(new AlbumScreen().cache.load());
        album.firedKey = -5;
        album.tick();
        assertEquals(-2, album.loadState);
        album.firedKey = -5;
        album.tick();
        assertTrue(album.isShowingDetail());
        waitFor(() -> fetched("/music/s0.wav"));
    }

    @Test
    public void searchListsOnlyTheMatchingSongAndAnEmptyKeywordFindsNothing() throws Exception {
        final MainForm search = new MainForm(null);
        search.keyword = "train";
        try {
            new DownloadTask(new ButtonListener(search)).run();
        } catch (NullPointerException noDisplay) {
            // the results are in; there is no display to show them on here
        }
        Vector found = (Vector) field(search, "items");
        assertEquals(1, found.size());
        assertEquals("Night Train", ((ListItem) found.elementAt(0)).title);
        search.keyword = "";
        try {
            new DownloadTask(new ButtonListener(search)).run();
        } catch (NullPointerException noDisplay) {
        }
        assertEquals("Ничего не найдено", field(search, "message"));
    }
}
