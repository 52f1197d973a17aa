/*
 * JUnit tests for playlists, file rename and delete, and tag writing, run against a headless
 * MicroEmulator whose card folder e/ lies under a temporary home. startApp launches the MIDlet
 * once, or reuses one another test class started, and waits until start-up settles. setUp clears
 * dialogs and opens the library screen before each test. Each test writes its song file with song,
 * which also adds the song to the player's track list. It then calls a listener directly with an
 * OK or save command and checks both the card's files and the player's state; forms are found by
 * polling the display.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Playlists, file actions and the tag editor, on a memory card "e/" of MicroEmulator's file system. */
public class LibraryTest {
    static File card;
    /**
     * Canvas and player are taken once after start-up and shared by every test.
     */
    static MainCanvas canvas;
    static PlaylistPlayer player;

    @BeforeClass
    public static void startApp() throws Exception {
        // nanoTime in the folder name gives each run a fresh home, so files from earlier runs
        // cannot affect the checks.
        File home = new File(System.getProperty("java.io.tmpdir"), "librarytest" + System.nanoTime());
        card = new File(home, ".microemulator/filesystem/e");
        card.mkdirs();
        System.setProperty("user.home", home.getPath());
        // the phone's JSR-75 version property (MicroEmulator gives it to the MIDlet's class loader only)
        System.setProperty("microedition.io.file.FileConnection.version", "1.0");
        // Headless.main is called only when no canvas exists yet, so an app already started in
        // this JVM by another test class is reused.
        if (KuGouPlayer.screen == null) {
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--usesystemclassloader", "KuGouPlayer"});
        }
        // start-up is over when the skin is loaded and the library (empty card) is read or scanned
        for (int i = 0; i < 400 && (KuGouPlayer.screen == null || KuGouPlayer.screen.playlist.playlists == null
                || Resources.listLayout == null || AppConfig.status != 0 && !AppConfig.backgroundTask); i++) {
            Thread.sleep(50);
        }
        canvas = KuGouPlayer.screen;
        player = canvas.playlist;
        if (player.fileStore == null) {
            // the app was started by another test without the JSR-75 property
            player.fileStore = new FileControl();
        }
    }

    @Before
    public void setUp() {
        // Song paths in these tests start with e/, matching the card folder the files are written
        // to.
        AppConfig.downloadRoot = "e/";
        // Reset before every test, because each test and the app itself share these static fields.
        AppConfig.plainNames = true;
        // the start-up scan's dialog and popups are closed
        AppConfig.status = 0;
        AppConfig.popup.hide();
        // the library screen, as the user opens it
        if (canvas.libraryScreen.mode == 0) {
            canvas.setScreen(4);
        }
    }

    /** The form on the display once it is shown (Display.setCurrent takes effect later). */
    static Form lastForm;

    /**
     * Polls 100 times at 20 ms for a Form with the given item count that is not the one returned
     * last, so a form still on screen from an earlier step is not taken for the new one; it fails
     * after about 2 s.
     */
    static Form shownForm(int items) throws Exception {
        for (int i = 0; i < 100; i++) {
            Object current = KuGouPlayer.display.getCurrent();
            if (current instanceof Form && current != lastForm && ((Form) current).size() == items) {
                return lastForm = (Form) current;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("form not shown");
    }

    static SongInfo song(String name, byte[] data) throws Exception {
        // The file is written directly into the card folder, and the song is added to
        // player.tracks so the app sees it as part of the library.
        FileOutputStream out = new FileOutputStream(new File(card, name));
        out.write(data);
        out.close();
        // The song path is card-relative with the e/ root, the same form the assertions later
        // compare SongInfo.path against.
        SongInfo song = new SongInfo("e/" + name);
        player.tracks.addElement(song);
        return song;
    }

    static byte[] read(String name) throws Exception {
        File f = new File(card, name);
        byte[] data = new byte[(int) f.length()];
        FileInputStream in = new FileInputStream(f);
        in.read(data);
        in.close();
        return data;
    }

    static void waitIdle() throws Exception {
        // Waits up to 5 s for AppConfig.status to return to 0, and then fails if it has not.
        for (int i = 0; i < 100 && AppConfig.status != 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, AppConfig.status);
    }

    static Command ok() {
        // A new OK-type command with the app's text at index 17 as its label, passed to each
        // listener as the confirming action.
        return new Command(AppConfig.texts[17], Command.OK, 0);
    }

    @Test
    public void newPlaylistIsWrittenWithTheSongAndBadOrTakenNamesAreRefused() throws Exception {
        SongInfo s = song("new.wav", new byte[64]);
        TextField field = new TextField("", "Rock", 30, 0);
        new PlaylistCreateListener(canvas, field, s).commandAction(ok(), field);
        // The write may finish after commandAction returns, so the file is read only once the
        // status is back to 0.
        waitIdle();
        // The saved playlist is an extended M3U header followed by one line per song path.
        assertEquals("#EXTM3U\ne/new.wav\n", new String(read("KuGou/kugouplaylist/Rock.m3u"), "UTF-8"));

        // Reusing the name Rock must show a popup without starting any work, so the status stays
        // 0.
        new PlaylistCreateListener(canvas, field, null).commandAction(ok(), field);
        assertTrue(AppConfig.popup.isVisible());
        assertEquals(0, AppConfig.status);
        AppConfig.popup.hide();

        // A name with a slash is refused, so no playlist keyed under a subfolder appears.
        field.setString("a/b");
        new PlaylistCreateListener(canvas, field, null).commandAction(ok(), field);
        assertTrue(AppConfig.popup.isVisible());
        assertFalse(player.playlists.containsKey("e/KuGou/kugouplaylist/a/b.m3u"));
    }

    @Test
    public void renamedPlaylistKeepsItsSongsAndAFailedRenameKeepsTheList() throws Exception {
        SongInfo s = song("ren.wav", new byte[64]);
        // a name with a dot: the extension is the part after the last one
        String key = "e/KuGou/kugouplaylist/v1.5.m3u";
        // ensureDirs comes before the save, so the playlist folder exists when the file is
        // written.
        player.ensureDirs();
        player.createPlaylist(key);
        player.addToPlaylist(s, key);
        player.savePlaylist(key);
        // the list being played
        AppConfig.savedListName = key;
        // Marking this list as the saved and playing one checks that both references follow the
        // rename.
        AppConfig.savedListType = 2;
        player.switchQueue(key, 2);
        TextField field = new TextField("", "Renamed", 30, 0);
        // The old name is passed without .m3u; with v1.5 the new file must be Renamed.m3u, not
        // Renamed.5.m3u.
        new PlaylistRenameListener(canvas, field, "v1.5", key).commandAction(ok(), field);
        waitIdle();
        assertEquals("e/KuGou/kugouplaylist/Renamed.m3u", AppConfig.savedListName);
        assertFalse(new File(card, "KuGou/kugouplaylist/v1.5.m3u").exists());
        assertFalse(new File(card, "KuGou/kugouplaylist/Renamed.5.m3u").exists());
        assertEquals("#EXTM3U\ne/ren.wav\n", new String(read("KuGou/kugouplaylist/Renamed.m3u"), "UTF-8"));
        // The renamed list keeps the same song object, and the old key is gone from the table.
        assertTrue(player.getPlaylist("e/KuGou/kugouplaylist/Renamed.m3u").contains(s));
        // The play queue must be the very object now stored under the new key.
        assertTrue(player.playQueue == player.getPlaylist("e/KuGou/kugouplaylist/Renamed.m3u"));
        assertFalse(player.playlists.containsKey(key));

        // no file behind this list: the rename fails and the list stays as it was
        String ghost = "e/KuGou/kugouplaylist/Ghost.m3u";
        // Created in memory only, with no savePlaylist, so there is no file to rename and the
        // rename fails.
        player.createPlaylist(ghost);
        player.addToPlaylist(s, ghost);
        field.setString("Other");
        new PlaylistRenameListener(canvas, field, "Ghost", ghost).commandAction(ok(), field);
        waitIdle();
        // After the failure the list keeps its song under the old key, and no entry exists under
        // the new name.
        assertTrue(player.getPlaylist(ghost).contains(s));
        assertFalse(player.playlists.containsKey("e/KuGou/kugouplaylist/Other.m3u"));
    }

    @Test
    public void deletedSongLeavesTheCardAndTheLibrary() throws Exception {
        SongInfo s = song("del.wav", new byte[64]);
        // The task runs on the test thread, so its effects are checked right after it returns.
        new DeleteFileTask(canvas.libraryScreen, s.path).run();
        assertFalse(new File(card, "del.wav").exists());
        assertFalse(player.tracks.contains(s));
    }

    @Test
    public void renamedSongFileKeepsItsExtensionAndThePathFollows() throws Exception {
        SongInfo s = song("before.wav", new byte[64]);
        Session session = new Session(canvas, s, "Переименовать");
        session.show();
        // The rename form has a single text field, at index 0.
        Form form = shownForm(1);
        ((TextField) form.get(0)).setString("after");
        // The new name is given without an extension, and the .wav of the old file is kept.
        session.commandAction(ok(), form);
        waitIdle();
        assertFalse(new File(card, "before.wav").exists());
        assertTrue(new File(card, "after.wav").exists());
        // The song object's path is updated in place to the new file.
        assertEquals("e/after.wav", s.path);
    }

    /**
     * Overload that leaves the genre choice untouched by passing -1.
     */
    static SongSaveListener editTags(SongInfo original, SongInfo target, String artist, String year, int items)
            throws Exception {
        return editTags(original, target, artist, year, items, -1);
    }

    static SongSaveListener editTags(SongInfo original, SongInfo target, String artist, String year, int items,
            int genre) throws Exception {
        SongSaveListener listener = new SongSaveListener(canvas.libraryScreen, original, target);
        canvas.libraryScreen.form = new SongEditForm("Теги", listener);
        canvas.libraryScreen.form.fillForm(original);
        canvas.libraryScreen.form.show(KuGouPlayer.display);
        // The item count tells which form was built: 10 for the MP3 form and 8 for the other
        // formats in these tests; items 1 and 3 are the artist and year fields, and item 4 is the
        // genre choice.
        Form form = shownForm(items);
        ((TextField) form.get(1)).setString(artist);
        ((TextField) form.get(3)).setString(year);
        if (genre >= 0) {
            ((ChoiceGroup) form.get(4)).setSelectedIndex(genre, true);
        }
        // Save is triggered with the form's own save command, on the test thread.
        listener.commandAction(SongEditForm.saveCommand, form);
        return listener;
    }

    @Test
    public void mp3TagsAreSavedInTheId3v2TagTheLibraryReads() throws Exception {
        byte[] audio = new byte[300];
        // A marked last byte shows that the audio after the tag is kept intact.
        audio[299] = 7;
        SongInfo target = song("tags.mp3", audio);
        SongInfo original = new SongInfo(target.path);
        // A long Cyrillic title checks that the ID3v2 tag keeps it whole, while the ID3v1 test
        // below shows it cut.
        original.title = "Очень длинное название песни, которое не влезет";
        original.genre = "Rock";
        editTags(original, target, "Исполнитель", "2009", 10);
        assertEquals("Исполнитель", target.displayArtist);
        byte[] data = read("tags.mp3");
        assertEquals("ID3", new String(data, 0, 3, "ISO-8859-1"));
        assertEquals(7, data[data.length - 1]);
        Mp3Parser parser = new Mp3Parser();
        // Reads the tag back with the app's own MP3 parser.
        parser.parse(target.path, false, 1, false);
        assertEquals(original.title, parser.title);
        assertEquals("Исполнитель", parser.artist);
        assertEquals("2009", parser.year);
        assertEquals("Rock", parser.genre);

        // saving again replaces the tag's frames instead of adding a second tag; the first genre is taken
        editTags(original, target, "Другой", "2010", 10, 0);
        data = read("tags.mp3");
        // The ID3v2 size is syncsafe, 7 bits per byte; if bytes 8 and 9 were 2 and 5, the body
        // would be 2*128+5 = 261, so the file must be 10 header bytes plus that plus 300 audio
        // bytes, meaning a single tag. Only the two low size bytes are read, which assumes a tag
        // under 16384 bytes.
        assertEquals(10 + (data[8] << 7 | data[9]) + 300, data.length);
        parser.parse(target.path, false, 1, false);
        assertEquals("Другой", parser.artist);
        // Genre choice 0 is expected to read back as Blues.
        assertEquals("Blues", parser.genre);
    }

    @Test
    public void otherFormatsGetAnId3v1BlockAndKeepAnUnknownGenre() throws Exception {
        SongInfo target = song("tags.wav", new byte[300]);
        SongInfo original = new SongInfo(target.path);
        original.title = "Очень длинное название песни, которое не влезет";
        original.genre = "Unknown";
        editTags(original, target, "Исполнитель", "2009", 8);
        byte[] data = read("tags.wav");
        // The ID3v1 block is 128 bytes, appended after the 300 audio bytes and starting with TAG.
        assertEquals(300 + 128, data.length);
        assertEquals("TAG", new String(data, 300, 3, "ISO-8859-1"));
        // The last byte of the block is the genre, and 255 is expected for a genre outside the
        // list.
        assertEquals((byte) 255, data[300 + 127]);
        Id3v1Reader reader = new Id3v1Reader();
        reader.readFile(target.path);
        // Only the first 16 characters of the title are expected to fit in the block.
        assertEquals("Очень длинное на", reader.title);
        assertEquals("Исполнитель", reader.artist);

        // a second save overwrites the block
        editTags(original, target, "Исполнитель", "2010", 8);
        // Still 428 bytes: the existing block is replaced in place, not followed by a second one.
        assertEquals(300 + 128, read("tags.wav").length);
    }

    @Test
    public void wmaHeaderRunningPastTheBytesReadKeepsTheTagsBeforeIt() throws Exception {
        // A 90000-byte file whose second header object declares a size larger than the whole file,
        // so reading stops partway through.
        byte[] w = new byte[90000];
        byte[] guid = {0x30, 0x26, (byte) 0xB2, 0x75, (byte) 0x8E, 0x66, (byte) 0xCF, 0x11, (byte) 0xA6, (byte) 0xD9,
            0, (byte) 0xAA, 0, 0x62, (byte) 0xCE, 0x6C};
        System.arraycopy(guid, 0, w, 0, 16);
        w[24] = 3;
        // a content description object (38 bytes, title "T"), then one of 100000 bytes (a cover picture)
        System.arraycopy(guid, 0, w, 30, 16);
        w[30] = 0x33;
        w[46] = 38;
        w[54] = 4;
        w[64] = 'T';
        w[84] = (byte) 0xA0;
        w[85] = (byte) 0x86;
        w[86] = 1;
        // song also puts the file into the library's track list; only the file matters to this
        // reader.
        song("cover.wma", w);
        WmaMetadataReader reader = new WmaMetadataReader();
        // loadFile must still succeed and keep the title that was read before the oversized
        // object.
        assertTrue(reader.loadFile("e/cover.wma"));
        assertEquals("T", reader.title);
    }
}
