/**
 * Static helpers: names, times, text drawing, status text and toasts.
 */
public class AppState {
    /** Seconds since local midnight: the clock the sleep timer (timeLimit) is set in. */
    public static long currentTime() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        // For example, 13:05:09 gives 13*3600 + 5*60 + 9 = 47109.
        return c.get(java.util.Calendar.HOUR_OF_DAY) * 3600L + c.get(java.util.Calendar.MINUTE) * 60L
                + c.get(java.util.Calendar.SECOND);
    }

    /** Player time (microseconds) in whole seconds. */
    public static long toSeconds(long us) {
        return us / 1000000L;
    }

    /** Player time (microseconds) as text: mode 0 "m:ss", mode 1 "hh:mm:ss". */
    public static String formatTime(long us, int mode) {
        long t = toSeconds(us);
        StringBuffer sb = new StringBuffer();
        if (mode == 1) {
            // Mode 1 pads hours and minutes to two digits: 3725 s gives "01:02:05". Mode 0 leaves
            // minutes unpadded and unbounded: 3725 s gives "62:05".
            sb.append(t / 3600 < 10 ? "0" : "").append(t / 3600).append(':').append(t / 60 % 60 < 10 ? "0" : "").append(t / 60 % 60);
        } else {
            sb.append(t / 60);
        }
        return sb.append(t % 60 < 10 ? ":0" : ":").append(t % 60).toString();
    }

    /** Shows a text in the bottom line for the given number of ticks (instead of the clock). */
    public static void showToast(String text, int ticks) {
        AppConfig.statusText = text;
        AppConfig.statusTicks = ticks;
        AppConfig.statusTextVisible = true;
        AppConfig.dirty = true;
    }

    /** One tick of the shown toast: hides it when its time is up. */
    public static void updateStatus() {
        // The count drops before the test, so a toast given 0 or fewer ticks hides on the first
        // tick.
        if (--AppConfig.statusTicks <= 0) {
            AppConfig.statusTextVisible = false;
            AppConfig.dirty = true;
        }
    }

    /** Draws a picture with its alpha (translucent panels). */
    public static void drawPanel(Picture p, int x, int y, javax.microedition.lcdui.Graphics g) {
        // Rows are p.width long, and processAlpha true blends the alpha byte of each pixel.
        g.drawRGB(p.pixels, 0, p.width, x, y, p.width, p.height, true);
    }

    /** Loading step 1: the storage root (the first memory card unless the settings name another) and its KuGou/ folders. */
    public static void init() {
        String[] roots = getRoots();
        boolean known = false;
        for (int i = 0; i < roots.length; i++) {
            // Only an exact string match counts as known.
            known |= roots[i].equals(AppConfig.downloadRoot);
        }
        // With no roots, downloadRoot is left as it was and the folders are made under it.
        if (!known && roots.length > 0) {
            AppConfig.downloadRoot = roots[0];
        }
        String[] dirs = { "KuGou/", "KuGou/data/", "KuGou/lyrics/", "KuGou/singerres/", "KuGou/kugouplaylist/",
                AppConfig.downloadFolder };
        for (int i = 0; i < dirs.length; i++) {
            FileControl.makeDirectory(AppConfig.downloadRoot + dirs[i]);
        }
    }

    /** The file system's roots (memory cards), e.g. "e/". */
    public static String[] getRoots() {
        java.util.Vector v = new java.util.Vector();
        try {
            java.util.Enumeration e = javax.microedition.io.file.FileSystemRegistry.listRoots();
            while (e.hasMoreElements()) {
                v.addElement(e.nextElement());
            }
        } catch (SecurityException e) {
        }
        String[] roots = new String[v.size()];
        v.copyInto(roots);
        return roots;
    }

    /** Whether settings and play state can be kept: the record store and the file system answer. */
    public static boolean checkStorage() {
        try {
            // Throwable also covers a VM without JSR-75, where these classes are missing.
            javax.microedition.rms.RecordStore.listRecordStores();
            javax.microedition.io.file.FileSystemRegistry.listRoots();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /** A file's name without its folder and extension. */
    public static String displayName(String path) {
        int start = path.lastIndexOf('/') + 1;
        int dot = path.lastIndexOf('.');
        // Only a dot after the last '/' starts the extension: "e/x/Song.mp3" gives "Song", "a.b/c"
        // gives "c", and "e/.x" keeps ".x".
        return path.substring(start, dot > start ? dot : path.length());
    }

    /** The time of day as "HH:MM". */
    public static String clockText() {
        long t = currentTime();
        int h = (int) (t / 3600);
        int m = (int) (t / 60 % 60);
        return new StringBuffer().append(h < 10 ? "0" : "").append(h).append(m < 10 ? ":0" : ":").append(m).toString();
    }

    /** Whether (x,y) lies in rect {x, y, width, height} (none before the skin is loaded). */
    public static boolean hitTest(int[] rect, int x, int y) {
        return rect != null && x >= rect[0] && y >= rect[1] && x < rect[0] + rect[2] && y < rect[1] + rect[3];
    }

    /** The phone's IMEI where the platform publishes one, else null. */
    public static String readDeviceId() {
        String[] keys = { "com.sonyericsson.imei", "IMEI", "phone.imei", "com.nokia.IMEI", "com.nokia.mid.imei",
                "com.siemens.IMEI" };
        for (int i = 0; i < keys.length; i++) {
            String id = System.getProperty(keys[i]);
            if (id != null) {
                return id;
            }
        }
        return null;
    }

    /** The phone model: the platform name up to its first '/'. */
    public static String readDeviceModel() {
        String platform = System.getProperty("microedition.platform");
        if (platform != null && platform.indexOf('/') > 0) {
            return platform.substring(0, platform.indexOf('/'));
        }
        return platform;
    }

    /** The preferred text encoding if the VM has it, else UTF-8. */
    public static String getCharset(String preferred) {
        try {
            // The String constructor throws UnsupportedEncodingException for a charset the VM does
            // not have.
            new String(new byte[] { 65 }, preferred);
            return preferred;
        } catch (java.io.UnsupportedEncodingException e) {
            return "UTF-8";
        }
    }

    /** Whether file names are used as they are: the VM's own encoding is Unicode (else they are encoded). */
    public static boolean isPlainNameMode() {
        String encoding = System.getProperty("microedition.encoding");
        // A missing property counts as Unicode.
        return encoding == null || encoding.toUpperCase().startsWith("UTF");
    }

    /** Sony Ericsson models of Java Platform 5 (lower-case platform name). */
    public static boolean isSonyEricssonJp5(String platform) {
        String[] models = { "k600", "k608", "k750", "k758", "d750", "w550", "w600", "w800", "w810", "w900", "z520",
                "z525", "z530", "z550", "z558" };
        for (int i = 0; i < models.length; i++) {
            // This is a prefix match, so a platform name such as "sonyericssonk750i" also counts.
            if (platform.startsWith("sonyericsson" + models[i])) {
                return true;
            }
        }
        return false;
    }

    // the text cut into lines of at most maxWidth pixels, after one of breakChars where it can (else anywhere)
    // and after each newline; no character is dropped
    public static java.util.Vector wrapText(String text, javax.microedition.lcdui.Font font, int maxWidth, String breakChars) {
        java.util.Vector lines = new java.util.Vector();
        int start = 0;
        int lastBreak = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                // The newline stays at the end of its line.
                lines.addElement(text.substring(start, i + 1));
                start = i + 1;
                continue;
            }
            // The width includes char i. Requiring i > start keeps at least one character per
            // line, so a character wider than maxWidth still moves on.
            if (i > start && font.substringWidth(text, start, i + 1 - start) > maxWidth) {
                // The cut falls after the last break char of this line, or before char i when
                // there is none.
                int end = lastBreak >= start ? lastBreak + 1 : i;
                lines.addElement(text.substring(start, end));
                start = end;
            }
            if (breakChars.indexOf(c) >= 0) {
                lastBreak = i;
            }
        }
        // Empty text still gives one empty line.
        if (start < text.length() || lines.isEmpty()) {
            lines.addElement(text.substring(start));
        }
        return lines;
    }

    /** The path of a root as the options screen shows it ("E:/kugou") back to the root ("E:/"). */
    public static String toPath(String shown) {
        // The five characters of "kugou" are cut: "E:/kugou" gives "E:/".
        return shown.endsWith("kugou") ? shown.substring(0, shown.length() - 5) : shown;
    }

    /** The file suffixes of a kind of file ("audio"), lower case with the dot. */
    public static String[] getExtensions(String kind) {
        return kind.equals("audio") ? new String[] { ".mp3", ".wav", ".wma", ".amr", ".aac", ".mid", ".m4a" }
                : new String[] { ".m3u" };
    }

    /** The MIME type the media Manager takes for a file format ("mp3"). */
    public static String getContentType(String format) {
        String f = format == null ? "" : format.toLowerCase();
        // A null format gives "audio/", and an unknown one gives "audio/" plus its lower-cased
        // name.
        return f.equals("mp3") ? "audio/mpeg" : f.equals("wav") ? "audio/x-wav" : f.equals("wma") ? "audio/x-ms-wma"
                : f.equals("amr") ? "audio/amr" : f.equals("aac") || f.equals("m4a") ? "audio/aac"
                : f.equals("mid") ? "audio/midi" : "audio/" + f;
    }

    public static long toMillis(long us) {
        return us / 1000L;
    }

    public static String toFileUrl(String path) {
        return "file:///" + path;
    }

    /** The singer of a file named "Singer - Title.ext", or null. */
    public static String parseSinger(String path) {
        String name = displayName(path);
        int dash = name.indexOf('-');
        // "Singer - Title.mp3" gives "Singer". A dash at position 0, a blank singer or no dash
        // gives null.
        return dash > 0 && name.substring(0, dash).trim().length() > 0 ? name.substring(0, dash).trim() : null;
    }

    /** The big-endian int of 4 bytes (kugou.db lengths). */
    public static long bytesToLong(byte[] b) {
        // & 0xFFL keeps each byte unsigned and the result is a long, so FF FF FF FF gives
        // 4294967295, not -1.
        return ((b[0] & 0xFFL) << 24) | ((b[1] & 0xFFL) << 16) | ((b[2] & 0xFFL) << 8) | (b[3] & 0xFFL);
    }

    public static byte[] intToBytes(int v) {
        // This is the big-endian counterpart of bytesToLong.
        return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
    }

    /** Whether the bytes are well-formed UTF-8 with at least one multi-byte character. */
    public static boolean isUtf8(byte[] b) {
        boolean multi = false;
        for (int i = 0; i < b.length; i++) {
            // n is the number of continuation bytes the lead byte announces. C0, C1, a stray
            // continuation byte and F5 or above give -1.
            int c = b[i] & 0xFF, n = c < 0x80 ? 0 : c >= 0xC2 && c < 0xE0 ? 1 : c >= 0xE0 && c < 0xF0 ? 2 : c >= 0xF0 && c < 0xF5 ? 3 : -1;
            // A sequence cut short by the end of the array fails. Pure ASCII passes the loop but
            // returns false, because multi stays false.
            if (n < 0 || i + n >= b.length && n > 0) {
                return false;
            }
            for (int k = 1; k <= n; k++) {
                if ((b[i + k] & 0xC0) != 0x80) {
                    return false;
                }
            }
            multi |= n > 0;
            i += n;
        }
        return multi;
    }

    /** Whether this machine's String can decode the charset. */
    static boolean canDecode(String charset) {
        try {
            // An unknown charset name throws; any other failure counts as not decodable too.
            new String(new byte[] { (byte) 0xB0, (byte) 0xA1 }, charset);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Status of the lyrics/singer job in the logo corner: 0 asking the service, 1 answer read, 2 downloading. */
    public static void showStatus(int step) {
        AppConfig.busyIndicator = true;
        AppConfig.busyKind = step;
        AppConfig.dirty = true;
    }

    /** Ends the status of the lyrics/singer job. */
    public static void resetState() {
        AppConfig.busyIndicator = false;
        AppConfig.dirty = true;
    }

    /** The path with its extension replaced by ext ("krc"/"lrc"). */
    public static String lyricsFileName(String path, String ext) {
        int dot = path.lastIndexOf('.');
        // A dot in a folder name is not taken as the extension: "a.b/song" gives "a.b/song.lrc".
        return (dot > path.lastIndexOf('/') ? path.substring(0, dot + 1) : path + ".") + ext;
    }

    /** The same file name in the folder dir (ending in '/'). */
    public static String pathIn(String path, String dir) {
        return dir + path.substring(path.lastIndexOf('/') + 1);
    }

    /** A name a file or playlist can have: none of \ / : * ? " < > |. */
    static boolean isValidName(String name) {
        if (name == null) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            if ("\\/:*?\"<>|".indexOf(name.charAt(i)) >= 0) {
                return false;
            }
        }
        return true;
    }

    /** The bare name of a playlist file: no folder, no ".m3u"; null for no path. */
    static String nameFromPath(String path) {
        if (path == null) {
            return null;
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // A name without a dot is returned whole.
        return dot < 0 ? name : name.substring(0, dot);
    }

    /** The folder part of a path, ending in '/'. */
    static String getParentPath(String path) {
        // A path without '/' gives "".
        return path.substring(0, path.lastIndexOf('/') + 1);
    }

}
