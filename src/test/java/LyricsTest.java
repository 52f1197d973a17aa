/*
 * Drives the player's lyrics view end to end and checks its LRC, KRC and XML parsers and its HTTP
 * loader on their own. startApp launches the app once under a fresh temporary home. A local HTTP
 * server answers the app's requests through the JVM proxy setting, and an LRC file sits on the
 * emulated memory card. The screen tests call fetch on the shared AppConfig.lyricsView, wait for
 * its state or saved file, and paint it at chosen playback times into a recording Graphics. The
 * app and its AppConfig fields are shared by all tests, so tests put back or reset what they
 * change.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** The lyrics screen from a local LRC, a KRC downloaded from the service stand-in, "not found" and search
 * again; lyrics files, the service's XML answers and the HTTP loader. */
public class LyricsTest {
    /**
     * Root of the emulated memory card, the folder that the song paths starting with "e/" resolve
     * to.
     */
    static File card;
    /**
     * Answers the app's lyrics requests from the files under the service folder; stopped after all
     * tests.
     */
    static HttpServer service;
    /**
     * Long enough that the 240-pixel-wide view must wrap it over several rows; the highlighted
     * text is compared against it whole.
     */
    static final String LONG = "Вторая строчка, она довольно длинная и должна переноситься на несколько рядов экрана телефона";

    @BeforeClass
    public static void startApp() throws Exception {
        // the service stand-in on a free port, reached as the app reaches it (the JVM's HTTP proxy setting), with
        // one song's lyrics as KRC and another's as LRC only
        File home = new File(System.getProperty("java.io.tmpdir"), "lyricstest" + System.nanoTime());
        File data = new File(home, "service");
        new File(data, "lyrics").mkdirs();
        write(new File(data, "lyrics/Demo Band - Morning Tone.krc"), "[ar:Demo Band]\n[0,1500]<0,500,0>Утро <500,500,0>звучит <1000,500,0>тихо\n");
        write(new File(data, "lyrics/Test Singer - Quiet Signal.lrc"), "[00:00.00]Тихий сигнал\n[00:01.50]Слышен вдали\n");
        // Port 0 lets the system pick a free port, which is read back for the proxy setting.
        service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        service.createContext("/", new MusicService(data));
        service.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(service.getAddress().getPort()));
        // This path under user.home is where the file system implementation keeps the card, so
        // user.home is set to home before the app starts.
        card = new File(home, ".microemulator/filesystem/e");
        new File(card, "KuGou/data").mkdirs();
        new File(card, "KuGou/lyrics").mkdirs();
        System.setProperty("user.home", home.getPath());
        // The system class loader lets the test see the same static fields the app uses; the
        // record store is kept in memory, so settings do not persist between runs.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "--rms", "memory", "KuGouPlayer"});
        // Waits up to 400 × 50 ms = 20 s for the screen, the lyrics view and the background task;
        // the loop ends silently, so a slow start shows up as a later failure.
        for (int i = 0; i < 400 && (KuGouPlayer.screen == null || AppConfig.lyricsView == null || !AppConfig.backgroundTask); i++) {
            Thread.sleep(50);
        }
        // e/ is the card root that the SongInfo paths below also start with.
        AppConfig.downloadRoot = "e/";
        AppConfig.plainNames = true;
        // the app's loop moves the lyrics to the player's position (0, nothing plays) except while a seek key is held
        AppConfig.seeking = true;
        LyricsView.setDisplayMode(0);
        write(new File(card, "Local - Song.lrc"), "[ti:Song]\n[00:01.00]Первая\n[00:04.00]" + LONG + "\n[00:09.50]Третья\n");
    }

    /**
     * Writes text as UTF-8, replacing any earlier content of f.
     */
    static void write(File f, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @AfterClass
    public static void stopService() {
        service.stop(0);
    }

    /** A screen that notes the strings drawn in the highlight colour and in the normal one. */
    static class Screen extends Graphics {
        /**
         * clipH starts at 320 and changes only through setClip, so a test can see whether paint
         * left a changed clip height behind.
         */
        int color, clipH = 320;
        StringBuffer lit = new StringBuffer(), plain = new StringBuffer();

        public void setColor(int c) {
            color = c;
        }

        /**
         * Only strings drawn in exactly 0xFFFF00, the highlight colour paintAt passes, go to lit;
         * any other colour goes to plain.
         */
        public void drawString(String s, int x, int y, int anchor) {
            (color == 0xFFFF00 ? lit : plain).append(s);
        }

        public void setFont(javax.microedition.lcdui.Font font) {
        }

        /**
         * Only the height is kept; the other clip getters give a fixed frame at 0, 0 and 240 wide.
         */
        public void setClip(int x, int y, int w, int h) {
            clipH = h;
        }

        public void clipRect(int x, int y, int w, int h) {
        }

        public int getClipX() {
            return 0;
        }

        public int getClipY() {
            return 0;
        }

        public int getClipWidth() {
            return 240;
        }

        public int getClipHeight() {
            return clipH;
        }
    }

    /**
     * Each call paints into a new Screen, so lit holds only that frame's highlighted strings.
     */
    static Screen paintAt(long ms) {
        // update takes microseconds: paintAt(5000) passes 5 000 000.
        AppConfig.lyricsView.update(ms * 1000L);
        Screen g = new Screen();
        AppConfig.lyricsView.paint(0, 0, 240, 200, 5, g, 0xFFFF00, 0xFFFFFF);
        return g;
    }

    /** Waits until the lyrics file name.krc or name.lrc is saved in KuGou/lyrics/ and shown. */
    static void waitForLyrics(String name) throws Exception {
        File krc = new File(card, "KuGou/lyrics/" + name + ".krc"), lrc = new File(card, "KuGou/lyrics/" + name + ".lrc");
        // Polls up to 20 s, then asserts the same condition so a timeout fails with the song name
        // as message.
        for (int i = 0; i < 400 && !((krc.exists() || lrc.exists()) && AppConfig.lyricsView.isIdle() && AppConfig.lyricsView.isVisible()); i++) {
            Thread.sleep(50);
        }
        assertTrue(name, (krc.exists() || lrc.exists()) && AppConfig.lyricsView.isIdle() && AppConfig.lyricsView.isVisible());
    }

    @Test
    public void localLrcShowsTheCurrentLineWrappedInStepWithPlayback() throws Exception {
        AppConfig.lyricsView.fetch(new SongInfo("e/Local - Song.wav"), 75000000L, 2, 0);
        // The local file is read before fetch returns: the view is visible without waiting.
        assertTrue(AppConfig.lyricsView.isVisible());
        assertTrue(LrcReader.rowCounts[1] >= 3);
        // At 5 s the line stamped 4 s is current, and its wrapped rows drawn highlighted join back
        // into exactly the long line.
        assertEquals(LONG, paintAt(5000).lit.toString());
        // 10 s is past the last stamp at 9.5 s, so the last line stays current.
        assertEquals("Третья", paintAt(10000).lit.toString());
    }

    @Test
    public void lrcInMarqueeModeAndAnEmptyLrcGiveTheClipBack() throws Exception {
        AppConfig.lyricsView.fetch(new SongInfo("e/Local - Song.wav"), 75000000L, 2, 0);
        LyricsView.setDisplayMode(3);
        try {
            assertEquals(320, paintAt(2000).clipH); // a line that fits
            assertEquals(320, paintAt(5000).clipH); // a line that scrolls
            // A file with only a tag and no timed lines must still open the view and paint without
            // changing the clip.
            write(new File(card, "Empty - Song.lrc"), "[ti:Empty]\n");
            AppConfig.lyricsView.fetch(new SongInfo("e/Empty - Song.wav"), 75000000L, 2, 0);
            assertTrue(AppConfig.lyricsView.isVisible());
            assertEquals(320, paintAt(0).clipH);
        } finally {
            LyricsView.setDisplayMode(0);
        }
    }

    @Test
    public void krcFromTheServiceIsSavedAndSungWordByWord() throws Exception {
        // No local file exists for this song, so the view asks the service, which holds its lyrics
        // as KRC.
        AppConfig.lyricsView.fetch(new SongInfo("e/Demo Band - Morning Tone.wav"), 75000000L, 0, 0);
        waitForLyrics("Demo Band - Morning Tone");
        assertTrue(new File(card, "KuGou/lyrics/Demo Band - Morning Tone.krc").exists());
        // its 30 s timeout is stopped: left running it would close the loader under the next song's request
        assertNull(AppConfig.lyricsView.timer);
        // [0,1500]<0,500,0>Утро <500,500,0>звучит <1000,500,0>тихо: at 0.7 s the second word is being sung
        assertEquals("Утро звучит ", paintAt(700).lit.toString());
    }

    @Test
    public void unknownSongGivesNotFoundThenSearchAgainFindsIt() throws Exception {
        AppConfig.lyricsView.fetch(new SongInfo("e/Local - Song.wav"), 75000000L, 2, 0);
        // Cleared so the loop below can tell when the failed search writes its status; it waits up
        // to 20 s.
        AppConfig.trackInfoLoading = false;
        AppConfig.statusText = "";
        // The misspelled singer and title match neither song the service holds.
        SongInfo song = new SongInfo("e/Tset Singr - Quiet Signl.wav");
        AppConfig.lyricsView.fetch(song, 75000000L, 2, 0);
        for (int i = 0; i < 400 && AppConfig.statusText.length() == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(AppConfig.tips[25], AppConfig.statusText);
        // a seek shows the lyrics again: not the ones of the song before
        AppConfig.lyricsView.setVisible(true);
        // Nothing lit at 5 s means the earlier song's lines were dropped; they would highlight the
        // long line there.
        assertEquals("", paintAt(5000).lit.toString());

        AppConfig.lyricsMode = 2; // automatic: the KRC is asked first; the service holds this song as LRC only
        // OK in the song editor with corrected title and singer searches again; the file is still
        // saved under the song's misspelled file name.
        new SongEditContext(KuGouPlayer.screen, song, new TextField("", "quiet signal", 30, 0), new TextField("", "test singer", 30, 0))
                .commandAction(new Command("OK", Command.OK, 0), null);
        waitForLyrics("Tset Singr - Quiet Signl");
        // At 2 s the second line, stamped 1.50, is current.
        assertEquals("Слышен вдали", paintAt(2000).lit.toString());
    }

    @Test
    public void lrcTimesAreHundredthsAndOffsetBelongsToOneFile() throws Exception {
        String first = "[ar:Исполнитель]\n[offset:500]\n[01:23.45]Первая строка\n[01:30][01:40.50]Припев\n";
        // Fractions are hundredths and [offset:500] is subtracted: 01:23.45 gives 83 450 − 500 =
        // 82 950, 01:30 gives 89 500, 01:40.50 gives 100 000.
        assertTrue(LrcReader.parseLrc(first.getBytes("UTF-8")));
        assertEquals("Исполнитель", LrcReader.tags[0]);
        assertArrayEquals(new long[] { 82950L, 89500L, 100000L }, LrcReader.times);
        assertEquals("Первая строка", LrcReader.lyrics[0]);
        assertEquals("Припев", LrcReader.lyrics[2]);

        // a file without [offset:] is not shifted by the last one's offset; [mm:ss] has no fraction
        assertTrue(LrcReader.parseLrc("[00:02.10]Два\n[00:01]Один\n".getBytes("UTF-8")));
        // Sorted by time, so the later-written [00:01] line comes first; 1000 and 2100 carry no
        // offset over from the previous parse.
        assertArrayEquals(new long[] { 1000L, 2100L }, LrcReader.times);
        assertEquals("Один", LrcReader.lyrics[0]);
    }

    @Test
    public void krcTextGivesWordTimesAndLineEnds() {
        // A byte order mark and CRLF line ends; [start,duration] times each line and
        // <offset,duration,0> each word within it.
        String krc = "\uFEFF[ar:Певец]\r\n[1000,2000]<0,500,0>Раз <500,700,0>два\r\n[4000,1000]<0,1000,0>три\r\n";
        assertTrue(KrcData.parse(krc));
        assertEquals(2, KrcData.words.length);
        assertArrayEquals(new String[] { "Раз ", "два" }, KrcData.words[0]);
        // Offsets run from the first word's start to the last word's end: 0, 500, then 500 + 700 =
        // 1200.
        assertArrayEquals(new int[] { 0, 500, 1200 }, KrcData.wordOffsets[0]);
        // Each line's start, then the last line's end: 4000 + 1000 = 5000.
        assertArrayEquals(new long[] { 1000L, 4000L, 5000L }, KrcData.lineStarts);
        // A text with no timed lines is rejected, and the previous parse's words are cleared.
        assertFalse(KrcData.parse("[ti:no lines]\n"));
        assertNull(KrcData.words);
    }

    @Test
    public void xmlReaderGivesTagsAttributesAndText() throws Exception {
        XmlReader reader = new XmlReader();
        // The declaration and the comment give no events of their own.
        reader.setInput(new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"utf-8\"?><!-- c --><r>"
                + "<errcode val=\"0\" desc='a &amp; b'/><returnCode>301001</returnCode></r>").getBytes("UTF-8")), null);
        assertEquals(0, reader.eventType);
        assertEquals(2, reader.next());
        assertEquals("r", reader.name);
        assertEquals(2, reader.next());
        assertEquals("errcode", reader.name);
        assertEquals(2, reader.attributeCount);
        assertEquals("desc", reader.getAttributeName(1));
        // Single-quoted values are accepted and &amp; is decoded.
        assertEquals("a & b", reader.getAttributeValue(1));
        // A self-closing tag reports its end right after its start.
        assertEquals(3, reader.next());
        assertEquals(2, reader.next());
        // Text between tags is its own event, read with getText.
        assertEquals(4, reader.next());
        assertEquals("301001", reader.getText());
        assertEquals(3, reader.next());
        assertEquals(3, reader.next());
        assertEquals(1, reader.next());
    }

    @Test(expected = ParseException.class)
    public void brokenXmlIsAParseException() throws Exception {
        XmlReader reader = new XmlReader();
        // The input ends inside a quoted attribute value.
        reader.setInput(new ByteArrayInputStream("<errcode val=\"0".getBytes("UTF-8")), null);
        reader.next();
    }

    @Test
    public void updateAnswerGivesHostsAndPage() throws Exception {
        UpdateXmlParser parser = new UpdateXmlParser();
        // Each element's attribute fills one info field: errcode val, update url, IdUser val, kgp
        // ipaddr and krc ipaddr.
        parser.parse(new ByteArrayInputStream(("<root><errcode val=\"1\" desc=\"new\"/><update url=\"http://u/p\"/>"
                + "<IdUser val=\"42\"/><notify/><kgp ipaddr=\"img.host\"/><krc ipaddr=\"krc.host\"/></root>").getBytes("UTF-8")));
        assertEquals("1", parser.info.errCode);
        assertEquals("http://u/p", parser.info.url);
        assertEquals("42", parser.info.userId);
        assertEquals("img.host", parser.info.kgpIp);
        assertEquals("krc.host", parser.info.krcIp);
    }

    @Test
    public void loaderReadsAnswerAndReportsFailure() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes the query as the body, with status 200 on /ok and 404 on any other path.
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                byte[] body = ex.getRequestURI().getQuery().getBytes("UTF-8");
                ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/ok") ? 200 : 404, body.length);
                OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Downloader loader = new Downloader();
            // On 200, success is set and data holds the whole body.
            loader.request(base + "/ok?k=1", 1);
            assertTrue(loader.success);
            assertEquals("k=1", new String(loader.data, "UTF-8"));
            // finish releases the answer, leaving data null.
            loader.finish();
            assertNull(loader.data);
            // On 404 success stays false, and openStream gives null rather than a stream.
            loader.request(base + "/missing?k=0", 1);
            assertFalse(loader.success);
            assertNull(loader.openStream(base + "/missing?x=1", 1));
        } finally {
            server.stop(0);
        }
    }
}
