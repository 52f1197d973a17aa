/*
 * Builds and reads back a form for editing a song's tags. fillForm rebuilds the form from a
 * SongInfo. It first adds editable title, artist, album, year and genre items. Then come read-only
 * details that depend on the format, the duration, the size and the path, and finally the shared
 * save and exit commands. show puts the form on a display. readForm copies the edited values into
 * a SongInfo, validates it and writes the tags in GB2312, returning whether that worked. readForm
 * reads the fields that fillForm created, so fillForm must run first.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class SongEditForm
{
    private Form form;

    /**
     * Both commands are static so that a listener can recognise them by identity.
     */
    public static Command saveCommand = new Command("Сохр?", Command.OK, 0);
    public static Command exitCommand = new Command("Выход", Command.BACK, 0);
    private TextField nameField;
    private TextField artistField;
    private TextField albumField;
    private TextField yearField;
    private ChoiceGroup genreGroup;

    public SongEditForm(String title, CommandListener listener) {
        this.form = new Form(title);
        this.form.setCommandListener(listener);
    }

    public final void fillForm(SongInfo song) {
        if (song == null) {
            return;
        }

        // Clearing first lets the same form be refilled for another song without stacking items;
        // re-adding a command already on the form has no effect in MIDP.
        this.form.deleteAll();

        // Each editable field has its own try, so a failure skips only that item and leaves the
        // field reference at its earlier value.
        try {
            // A 60-character title gets a limit of 60, and a 10-character or null title gets 50.
            this.nameField = new TextField("Название:", song.title, fit(song.title, 50), TextField.ANY);
            this.form.append(this.nameField);
        } catch (Exception e) {}

        try {
            this.artistField = new TextField("Исполнитель:", song.artist, fit(song.artist, 50), TextField.ANY);
            this.form.append(this.artistField);
        } catch (Exception e) {}

        try {
            this.albumField = new TextField("Альбом:", song.album, fit(song.album, 50), TextField.ANY);
            this.form.append(this.albumField);
        } catch (Exception e) {}

        try {
            this.yearField = new TextField("Дата выпуска/год:", song.year, fit(song.year, 15), TextField.ANY);
            this.form.append(this.yearField);
        } catch (Exception e) {}
 
        try {
            this.genreGroup = new ChoiceGroup("Жанр:", ChoiceGroup.POPUP, GenreData.genres, null);

            // The search runs from the last index down, so if a genre appears twice the higher
            // index is selected. With no match, the popup keeps its default first entry.
            for (int i = GenreData.genres.length - 1; i >= 0; i--) {
                if (GenreData.genres[i].equals(song.genre)) {
                    this.genreGroup.setSelectedIndex(i, true);

                    break;
                }
            }

            this.form.append(this.genreGroup);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if ((song.format.equals("mp3")) || (song.format.equals("wma")) || (song.format.equals("wav"))) {
            // A value of -1 marks an unknown bitrate or sample rate, and that row is left out.
            if (song.bitrate != -1) {
                // For example, a bitrate of 128 with vbr set shows "128kbps(VBR)".
                this.form.append(new TextField("Качество:", song.bitrate + "kbps" + (song.vbr ? "(VBR)" : ""), 15, TextField.UNEDITABLE));
            }

            if (song.sampleRate != -1) {
                this.form.append(new TextField("Частота:", song.sampleRate + "Hz", 15, TextField.UNEDITABLE));
            }

            if (song.channelMode != null) {
                this.form.append(new TextField("Дорожка:", song.channelMode, 15, TextField.UNEDITABLE));
            }
        }

        if (song.format.equals("mp3")) {
            this.form.append(new TextField("Запись:", song.original ? "Да" : "Нет", 15, TextField.UNEDITABLE));
            this.form.append(new TextField("CopyRight:", song.copyright ? "Да" : "Нет", 15, TextField.UNEDITABLE));
        } else if ((song.format.equals("wma")) && (song.wmVersion != null)) {
            this.form.append(new TextField("WM版本:", song.wmVersion, 15, TextField.UNEDITABLE));
        }

        this.form.append(new TextField("Время:", AppState.formatTime(song.duration, 1), 15, TextField.UNEDITABLE));
        this.form.append(new TextField("Размер(bytes):", song.fileSize + "", 30, TextField.UNEDITABLE));

        if (song.path != null) {
            // The limit equals the path length, so the whole path always fits.
            this.form.append(new TextField("Сохранение:", song.path, song.path.length(), TextField.UNEDITABLE));
        }

        this.form.addCommand(saveCommand);
        this.form.addCommand(exitCommand);
    }

    // a field's limit is at least its text's length (a longer text would not be taken)
    private static int fit(String text, int size) {
        return text == null ? size : Math.max(text.length(), size);
    }

    public final void show(Display disp) {
        disp.setCurrent(this.form);
    }

    public final boolean readForm(SongInfo target) {
        target.title = this.nameField.getString();
        target.artist = this.artistField.getString();
        target.album = this.albumField.getString();
        target.year = this.yearField.getString();

        String genre = GenreData.genres[this.genreGroup.getSelectedIndex()];

        // a genre the list does not hold shows as the first one: it stays unless another is chosen
        if (this.genreGroup.getSelectedIndex() != 0 || GenreData.indexOf(target.genre) != 255) {
            target.genre = genre;
        }

        // An invalid song returns false before any tags are written, but the fields above have
        // already been copied into target.
        boolean result = ListItem2.isValidSong(target);

        if (result) {
            // The format is lowercased here, so "MP3" takes the mp3 path, whereas fillForm's
            // format checks match the exact text.
            String ext = target.format.toLowerCase();

            if (ext.equals("mp3")) {
                Mp3Charset mp3charset = new Mp3Charset();
                // the second tag pass is switched off
                boolean writeMainTags = true;
                boolean writeExtraTags = false;
                // With these flags, the expression reduces to the result of Mp3Charset.saveTags,
                // and saveExtraTags is never called.
                result = (!writeMainTags || Mp3Charset.saveTags(target, "GB2312"))
                        && (!writeExtraTags || mp3charset.saveExtraTags(target, "GB2312"));
            } else {
                result = CharsetChecker.saveTags(target, "GB2312");
            }
        }

        return result;
    }
}
