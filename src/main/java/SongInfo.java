import javax.microedition.lcdui.Image;

/**
 * A track of the library: its file, tags and format.
 * Times are in microseconds, as the media Player gives them; -1 means "not known".
 */
public class SongInfo {
    // file: full path without "file:///", base name, lower-case extension
    public String path, name, format;
    // tags
    public String title, artist, album, genre, year, comment, trackNumber, publisher;
    // format
    public String channelMode, wmVersion;
    public int bitrate = -1, sampleRate = -1;
    public long duration, fileSize = -1;
    public boolean hasTag, encrypted, hasImage, vbr, original, copyright;
    public Image cover;
    // singer picture key (file name under KuGou/singerres/) and online singer/tone data
    public String picture, ringtoneName, singerName, hash, altSinger, altHash;
    // names shown and asked for: tags read once, names typed by the user, lyrics query words
    public boolean loaded;
    public String displayTitle, displayArtist, songTitle, songArtist, cachedTitle, cachedArtist;
    public String queryKey, queryValue, fallbackKey, fallbackValue;

    public SongInfo() {
    }

    public SongInfo(String path) {
        setPath(path);
    }

    /** Sets the path and the name and format taken from it; the file's sizes are not known yet. */
    public void setPath(String path) {
        this.path = path;
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        // A dot before the last slash belongs to a folder. Example: "/x/Song.MP3" gives "Song" and
        // "mp3"; "a.b/song" gives "song" and "".
        if (dot <= slash) {
            dot = path.length();
        }
        this.name = path.substring(slash + 1, dot);
        this.format = dot < path.length() ? path.substring(dot + 1).toLowerCase() : "";
        // duration is not reset here.
        this.bitrate = -1;
        this.sampleRate = -1;
        this.fileSize = -1;
    }

    public boolean equals(Object o) {
        // Equality is by path only. An object with a null path equals nothing, not even itself.
        return o instanceof SongInfo && path != null && path.equals(((SongInfo) o).path);
    }

    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }

    public String toString() {
        // An empty title falls back to the file's base name.
        return title != null && title.length() > 0 ? title : name;
    }
}
