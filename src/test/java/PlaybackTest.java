/*
 * Exercises the music library, the play queue and play modes, playlist files, tag parsers and
 * saved state of the MIDlet running headless in MicroEmulator. The memory card is a temp folder
 * under a fresh user home. All tests share the one PlaylistPlayer from the canvas: setUp empties
 * its track list and resets the download root and plain names, then each test adds its own
 * SongInfo entries with track. Real files are written with write and wav only when a track must
 * play or be parsed. Playback runs on the emulator's threads, so timing checks poll, and tests
 * that play release the player at the end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Library list, play queue and play modes, playlist files, tags and RMS, on a memory card "e/". */
public class PlaybackTest {
    static File card;
    static MainCanvas canvas;
    static PlaylistPlayer player;

    @BeforeClass
    public static void startApp() throws Exception {
        // nanoTime keeps each run's home and card apart from earlier runs.
        File home = new File(System.getProperty("java.io.tmpdir"), "playbacktest" + System.nanoTime());
        card = new File(home, ".microemulator/filesystem/e");
        card.mkdirs();
        System.setProperty("user.home", home.getPath());
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "--rms", "memory", "KuGouPlayer"});
        // Up to 200 polls of 50 ms for the canvas, with no assertion; a slow start surfaces as a
        // failure in the first test.
        for (int i = 0; i < 200 && KuGouPlayer.screen == null; i++) {
            Thread.sleep(50);
        }
        canvas = KuGouPlayer.screen;
        player = canvas.playlist;
        // the start-up scan of the empty card ends with the background-task dialog
        for (int i = 0; i < 400 && !AppConfig.backgroundTask; i++) {
            Thread.sleep(50);
        }
        AppConfig.backgroundTask = false;
        AppConfig.status = 0;
    }

    @Before
    public void setUp() {
        // These values are static and shared, so they are reset before every test; clearing tracks
        // leaves each test only its own entries.
        AppConfig.downloadRoot = "e/";
        AppConfig.plainNames = true;
        player.tracks.removeAllElements();
    }

    static void write(String name, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(card, name));
        out.write(data);
        out.close();
    }

    /** A PCM WAV of the given length: 8 kHz, mono, 8 bit. */
    static byte[] wav(int seconds) {
        // One byte per sample at 8000 per second, so n is the data length; for 2 s, n = 16000 and
        // the file is 16044 bytes.
        int n = 8000 * seconds;
        byte[] b = new byte[44 + n];
        String[] ids = { "RIFF", "WAVE", "fmt ", "data" };
        // Offsets of the four chunk tags in the standard 44-byte WAV header.
        int[] at = { 0, 8, 12, 36 };
        for (int i = 0; i < 4; i++) {
            for (int k = 0; k < 4; k++) {
                b[at[i] + k] = (byte) ids[i].charAt(k);
            }
        }
        // Each row is {offset, value, width}, written little-endian. For 2 s, offset 4 holds 36 +
        // 16000 = 16036 and offset 40 holds 16000. Offsets 24 and 28 both hold 8000, the sample
        // rate and byte rate, so 8000 bytes/s × 8 gives 64 kbps.
        int[][] fields = { { 4, 36 + n, 4 }, { 16, 16, 4 }, { 20, 1, 2 }, { 22, 1, 2 }, { 24, 8000, 4 }, { 28, 8000, 4 },
                { 32, 1, 2 }, { 34, 8, 2 }, { 40, n, 4 } };
        for (int i = 0; i < fields.length; i++) {
            for (int k = 0; k < fields[i][2]; k++) {
                // Shifts by 8 bits per byte; the cast keeps the low byte.
                b[fields[i][0] + k] = (byte) (fields[i][1] >> (8 * k));
            }
        }
        // The sample bytes after the header stay zero.
        return b;
    }

    static SongInfo track(String name, String title, String artist) {
        // No file is needed for the list, sort and database tests; only tests that play or parse
        // write one.
        SongInfo s = new SongInfo("e/" + name);
        s.title = title;
        s.artist = artist;
        player.tracks.addElement(s);
        return s;
    }

    @Test
    public void libraryListsGroupsWithCountsOpensAGroupAndChoosesASong() throws Exception {
        track("a.wav", "Alpha", "Zed");
        SongInfo b = track("b.wav", "Beta", "Amy");
        EditContext library = canvas.libraryScreen;
        // labels is static, so it is set before setMode builds the rows.
        EditContext.labels = new String[] { "Вся музыка", "Альбомы", "Плейлисты", "Исполнители", "Рингтоны" };
        library.list = new ListView(200, 20, 26);
        library.setMode(1);
        // Row 0 pairs the first label with the count of the two tracks added above.
        assertEquals("Вся музыка (2)", library.list.rows.elementAt(0));
        library.list.select(0);
        library.firedKey = -5;
        // -5 with tick opens the selected group: mode 2 lists three rows for the two tracks.
        library.tick();
        assertEquals(2, library.mode);
        assertEquals(3, library.list.size());
        // Row 2 is track b, so the song rows start at row 1; the next test likewise selects row 1
        // to play track 0.
        library.list.select(2);
        library.firedKey = -5;
        library.tick();
        // The queue switch can lag the key, so it is polled up to 100 × 20 ms.
        for (int i = 0; i < 100 && player.playQueue != player.tracks; i++) {
            Thread.sleep(20);
        }
        assertSame(b, AppConfig.selectedSong);
        assertSame(player.tracks, player.playQueue);
        // allmusic* is the queue name that switchQueue is given for the whole library in the other
        // tests.
        assertEquals("allmusic*", AppConfig.savedListName);
        // -7 goes back from the song list to the group list.
        library.firedKey = -7;
        library.tick();
        assertEquals(1, library.mode);
    }

    static void waitFor(PlaylistPlayer p, int index) throws Exception {
        // Polls up to about 5 s without asserting; callers check isPlaying and the track
        // themselves.
        for (int i = 0; i < 100 && !(p.isPlaying && p.currentIndex == index); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void aChosenSongPlaysPausesAndTheNextFollowsAtItsEnd() throws Exception {
        // one.wav lasts 1 s so its end comes quickly; two.wav lasts 3 s so it is still playing for
        // the position and pause checks.
        write("one.wav", wav(1));
        write("two.wav", wav(3));
        track("one.wav", "One", "A");
        SongInfo two = track("two.wav", "Two", "B");
        EditContext library = canvas.libraryScreen;
        EditContext.labels = new String[] { "Вся музыка", "Альбомы", "Плейлисты", "Исполнители", "Рингтоны" };
        library.list = new ListView(200, 20, 26);
        library.setMode(2);
        // Mode 1 plays in order, so the end of track 0 moves on to track 1.
        player.setPlayMode(1);
        library.list.select(1);
        library.firedKey = -5;
        library.tick();
        waitFor(player, 0);
        assertTrue(player.isPlaying);
        // in order: at the end of the first song the second one plays
        waitFor(player, 1);
        assertSame(two, player.currentTrack);
        // Half a second into two.wav, the position must be above zero before pausing.
        Thread.sleep(500);
        assertTrue(player.getPosition() > 0);
        player.togglePlayPause();
        assertTrue(!player.isPlaying);
        // Each test that plays releases the shared player so the next one starts idle.
        player.releasePlayer();
    }

    @Test
    public void repeatOneRestartsTheSongAndRepeatAllGoesFromTheLastToTheFirst() throws Exception {
        write("one.wav", wav(1));
        write("two.wav", wav(3));
        SongInfo one = track("one.wav", "One", "A");
        SongInfo two = track("two.wav", "Two", "B");
        // Queues the whole library from index 0, as the library screen does.
        player.switchQueue("allmusic*", 0);
        player.setPlayMode(0);
        assertTrue(player.playIndex(1));
        // Positions are in microseconds: 2000000 is 2 s into the 3-s track.
        player.seekTo(2000000L);
        // what MainCanvas does at the end of media
        player.onTrackEnded();
        // Mode 0 repeats one: the same track restarts, so the position falls under 1 s.
        assertSame(two, player.currentTrack);
        assertTrue(player.getPosition() < 1000000L);
        // Mode 2 repeats all: from the last index, 1, playback wraps to index 0.
        player.setPlayMode(2);
        player.onTrackEnded();
        assertSame(one, player.currentTrack);
        player.releasePlayer();
    }

    @Test
    public void thePlayerScreenShowsElapsedAndRemainingTimeOfThePosition() throws Exception {
        write("three.wav", wav(3));
        track("three.wav", "Three", "C");
        player.switchQueue("allmusic*", 0);
        assertTrue(player.playIndex(0));
        // Paused at 1 s of 3, so the screen must show 0:01 elapsed and -0:02 remaining.
        player.pausePlayback();
        player.seekTo(1000000L);
        final StringBuffer shown = new StringBuffer();
        // A Graphics that only records drawString text, each string followed by a space, so the
        // two times appear in drawing order.
        new PlayerView(player).paintPlayer(new javax.microedition.lcdui.Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                shown.append(s).append(' ');
            }
        });
        player.releasePlayer();
        assertTrue(shown.toString(), shown.toString().indexOf("0:01 -0:02 ") >= 0);
    }

    @Test
    public void sortDialogSortsByArtist() {
        track("a.wav", "Alpha", "Zed");
        track("b.wav", "Beta", "Amy");
        SortDialog dialog = new SortDialog();
        // Row 1 of the sort dialog sorts by artist, so Amy comes before Zed.
        dialog.list.select(1);
        dialog.apply(player);
        assertEquals("Amy", ((SongInfo) player.tracks.elementAt(0)).artist);
    }

    @Test
    public void aTrackThatFailsAtTheEndOfTheOneBeforeIsSkippedNotRestartedFromTheFirst() {
        for (int i = 0; i < 3; i++) {
            // Three tracks whose files do not exist, so every start fails.
            track("missing" + i + ".mp3", null, null);
        }
        player.switchQueue("allmusic*", 0);
        player.currentIndex = 0;
        player.setPlayMode(1);
        // In order from index 0: index 1 fails and is skipped, leaving the player on index 2
        // instead of going back to 0.
        player.onTrackEnded();
        assertEquals(2, player.currentIndex);
        // repeat all with nothing playable ends after one round instead of overflowing the stack
        player.currentIndex = 0;
        player.setPlayMode(2);
        // No assertion: returning at all is the check.
        player.onTrackEnded();
    }

    @Test
    public void shuffleOnceNamesItsFirstEntryPlaysEachEntryOnceAndPreviousGoesBackOne() throws Exception {
        for (int i = 0; i < 3; i++) {
            write("s" + i + ".wav", wav(1));
            // Title and artist are null, so the shown names come from the file names s0, s1 and
            // s2.
            track("s" + i + ".wav", null, null);
        }
        player.switchQueue("allmusic*", 0);
        assertTrue(player.playIndex(0));
        // Mode 4 shuffles once; shuffleOrder holds the track indices in the order they will play.
        player.setPlayMode(4);
        // the player screen, right after the mode is chosen: "Далее:" names the order's first entry
        final StringBuffer shown = new StringBuffer();
        // screenState and drawScreen are private; screenState is set to 3 so drawScreen paints the
        // player screen, and the old value is put back afterwards.
        java.lang.reflect.Field state = MainCanvas.class.getDeclaredField("screenState");
        state.setAccessible(true);
        int screen = state.getInt(canvas);
        state.setInt(canvas, 3);
        java.lang.reflect.Method draw = MainCanvas.class.getDeclaredMethod("drawScreen", javax.microedition.lcdui.Graphics.class);
        draw.setAccessible(true);
        draw.invoke(canvas, new javax.microedition.lcdui.Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                shown.append(s).append('|');
            }
        });
        state.setInt(canvas, screen);
        // texts[50] is the label that introduces the next song, followed by the first entry's name
        // from its file; | marks where each drawn string ends.
        assertTrue(shown.toString(), shown.toString().indexOf(AppConfig.texts[50] + "s" + player.shuffleOrder[0] + "|") >= 0);
        // key 6, then each song plays to its end
        player.playNext();
        player.playIndex(player.queuePos);
        StringBuffer played = new StringBuffer();
        // Each new currentIndex is appended as a digit, skipping a repeat of the last one, until
        // three songs are seen or about 7.5 s pass; '0' + index holds only for single-digit
        // indices.
        for (int i = 0; i < 150 && played.length() < 3; i++) {
            int now = player.currentIndex;
            if (now >= 0 && (played.length() == 0 || played.charAt(played.length() - 1) != (char) ('0' + now))) {
                played.append(now);
            }
            Thread.sleep(50);
        }
        assertEquals("" + player.shuffleOrder[0] + player.shuffleOrder[1] + player.shuffleOrder[2], played.toString());
        // From the third entry, previous goes to the second; two more reach the first and stay
        // there.
        player.playPrevious();
        assertEquals(player.shuffleOrder[1], player.queuePos);
        player.playPrevious();
        player.playPrevious();
        assertEquals(player.shuffleOrder[0], player.queuePos);
        player.releasePlayer();
    }

    @Test
    public void aStoreSongPausesTheLibrarysSongAndStopsWhenTheLibraryPlaysAgain() throws Exception {
        write("lib.wav", wav(3));
        track("lib.wav", "Lib", "A");
        player.switchQueue("allmusic*", 0);
        assertTrue(player.playIndex(0));
        final byte[] song = wav(3);
        // A server that returns the same 3-s WAV for any path, used for the album screen's
        // preview.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, song.length);
            ex.getResponseBody().write(song);
            ex.close();
        });
        server.start();
        try {
            ListItem item = new ListItem("Demo", "Band");
            item.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/demo.wav";
            // preview is private in AlbumScreen and holds the store song's player while it plays.
            java.lang.reflect.Field preview = AlbumScreen.class.getDeclaredField("preview");
            preview.setAccessible(true);
            // resumed with 5, then started again from the library
            for (int round = 0; round < 2; round++) {
                // The preview player may appear later, so the field is polled for up to 5 s.
                AppConfig.albumScreen.play(item);
                for (int i = 0; i < 100 && preview.get(AppConfig.albumScreen) == null; i++) {
                    Thread.sleep(50);
                }
                Player store = (Player) preview.get(AppConfig.albumScreen);
                assertEquals(Player.STARTED, store.getState());
                assertTrue(player.player.getState() != Player.STARTED);
                // Round 0 resumes the library song with startPlayback and round 1 starts it again
                // with playIndex; both must close the preview and clear the field.
                if (round == 0) {
                    player.startPlayback();
                } else {
                    assertTrue(player.playIndex(0));
                }
                assertEquals(null, preview.get(AppConfig.albumScreen));
                assertEquals(Player.CLOSED, store.getState());
                assertEquals(Player.STARTED, player.player.getState());
            }
        } finally {
            server.stop(0);
            player.releasePlayer();
        }
    }

    @Test
    public void playlistFileKeepsItsLastLineWithoutNewlineAndReadsCrlf() throws Exception {
        SongInfo a = track("a.wav", null, null);
        SongInfo b = track("b.wav", null, null);
        // CRLF line endings, a comment line and no newline after the last entry.
        write("list.m3u", "#EXTM3U\r\ne/a.wav\r\n#comment\r\ne/b.wav".getBytes("UTF-8"));
        // m3uFiles is private; adding the path makes loadPlaylistFiles read this file.
        java.lang.reflect.Field f = PlaylistPlayer.class.getDeclaredField("m3uFiles");
        f.setAccessible(true);
        ((Vector) f.get(player)).addElement("e/list.m3u");
        player.loadPlaylistFiles();
        Vector list = player.getPlaylist("e/list.m3u");
        assertEquals(2, list.size());
        // The entries resolve to the SongInfo objects already in tracks, and the count stays 2, so
        // no duplicates are added.
        assertSame(a, list.elementAt(0));
        assertSame(b, list.elementAt(1));
        assertEquals(2, player.tracks.size());
    }

    @Test
    public void aSongLeavesAPlaylistBeforeAnyListWasChosen() throws Exception {
        SongInfo a = track("a.wav", null, null);
        // as after a start with nothing to restore: no queue, no track
        player.playQueue = null;
        player.currentTrack = null;
        // Called before createPlaylist so the playlist's folder is present on the card.
        player.ensureDirs();
        String list = "e/KuGou/kugouplaylist/mine.m3u";
        player.createPlaylist(list);
        player.addToPlaylist(a, list);
        player.removeFromPlaylist(a, list);
        assertEquals(0, player.getPlaylist(list).size());
        // After the removal only the header line and its newline remain in the file.
        assertEquals("#EXTM3U\n", new String(java.nio.file.Files.readAllBytes(new File(card, "KuGou/kugouplaylist/mine.m3u").toPath()), "UTF-8"));
    }

    @Test
    public void wavTagsGiveFormatAndDuration() throws Exception {
        write("tone.wav", wav(2));
        SongInfo s = new SongInfo("e/tone.wav");
        // Only the fourth flag is true; the header from wav yields 8000 Hz, 64 kbps (8000 bytes/s
        // × 8) and mono.
        assertTrue(ListItem2.loadSongInfo(s, false, false, true, false));
        assertEquals(8000, s.sampleRate);
        assertEquals(64, s.bitrate);
        assertEquals("Mono", s.channelMode);
        WavParser p = new WavParser();
        p.parse("e/tone.wav");
        // 16000 data bytes at 8000 bytes/s give 2 s, held in microseconds.
        assertEquals(2000000L, p.duration);
    }

    @Test
    public void mp3TagAndFrameHeaderAreRead() throws Exception {
        // ID3v2.3 with TIT2 "Song" and TPE1 "Band", then CBR frames of MPEG1 layer III 128 kbps 44.1 kHz stereo
        byte[] tag = { 'I', 'D', '3', 3, 0, 0, 0, 0, 0, 30, 'T', 'I', 'T', '2', 0, 0, 0, 5, 0, 0, 0, 'S', 'o', 'n', 'g',
                'T', 'P', 'E', '1', 0, 0, 0, 5, 0, 0, 0, 'B', 'a', 'n', 'd' };
        // 160000 bytes follow the tag; only the first frame header among them is written, and the
        // rest stay zero.
        byte[] file = new byte[tag.length + 160000];
        System.arraycopy(tag, 0, file, 0, tag.length);
        file[tag.length] = (byte) 0xFF;
        file[tag.length + 1] = (byte) 0xFB;
        file[tag.length + 2] = (byte) 0x90;
        write("song.mp3", file);
        Mp3Parser p = new Mp3Parser();
        assertTrue(p.parse("e/song.mp3", false, 1, false));
        assertEquals("Song", p.title);
        assertEquals("Band", p.artist);
        assertEquals(128, p.bitrate);
        assertEquals(44100, p.sampleRate);
        assertEquals("Stereo", p.channelMode);
        // Duration in microseconds from the length and the bitrate: 160000 × 8 bits at 128000
        // bits/s is 10 s, which 160000 × 8000 / 128 = 10000000 gives directly.
        assertEquals(160000L * 8000 / 128, p.duration);
    }

    @Test
    public void libraryComesBackFromTheDatabaseWithRingtonesApart() {
        SongInfo song = track("long.wav", "Long", "Band");
        // Durations are in microseconds: 120 s for the song and 30 s for the tone.
        song.duration = 120000000L;
        SongInfo tone = new SongInfo("e/tone.wav");
        tone.duration = 30000000L;
        player.ringtones = new Vector();
        player.ringtones.addElement(tone);
        player.ensureDirs();
        // saveDatabase writes both lists; tracks is then emptied and ringtones nulled, so only
        // loadDatabase can bring them back.
        player.saveDatabase();
        player.tracks.removeAllElements();
        player.ringtones = null;
        assertTrue(player.loadDatabase());
        assertEquals(1, player.tracks.size());
        assertEquals("Long", ((SongInfo) player.tracks.elementAt(0)).title);
        assertEquals(1, player.ringtones.size());
        // assertEquals rather than assertSame: the reloaded tone need only be equal to the saved
        // one.
        assertEquals(tone, player.ringtones.elementAt(0));
    }

    @Test
    public void restoreTupleSurvivesTheRecordStore() {
        // No other test uses this store name, so getInt(1) starts at 0.
        RecordStoreWrapper fresh = new RecordStoreWrapper("test_fresh");
        assertTrue(fresh.open(3));
        assertTrue(fresh.getInt(1) == 0);
        fresh.setInt(1, 7);
        assertEquals(7, fresh.getInt(1));
        AppConfig.lastScreen = 4;
        AppConfig.savedListType = 2;
        AppConfig.savedListName = "e/list.m3u";
        AppConfig.savedTrackIndex = 1;
        // The position, 5 s in microseconds, is saved with the list state; savedListName is
        // blanked so that loadState must restore it.
        PlayerDataStore.saveState(5000000L);
        AppConfig.savedListName = "";
        PlayerDataStore.loadState();
        assertEquals(4, AppConfig.lastScreen);
        assertEquals(2, AppConfig.savedListType);
        assertEquals("e/list.m3u", AppConfig.savedListName);
        assertEquals(1, AppConfig.savedTrackIndex);
        assertEquals(5000000L, AppConfig.savedPosition);
    }
}
