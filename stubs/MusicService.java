/*
 * MusicService: a stand-in for the app's online music service (the hosts *.musicservice.example that ApiHelper
 * names). It is not part of the app: a small HTTP server (JDK com.sun.net.httpserver only) with its own main,
 * reached through the emulator JVM's -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>. It receives
 * proxy-style requests (absolute URI in the request line), routes by path only (case-insensitively: the app
 * lowercases some whole URLs), ignores the host and does not check the md5=/K= signatures.
 * Every answer is computed from the request and the data folder; a request it does not know gets 404.
 *
 *   java -cp <classes> MusicService <port> <data folder>      (e.g. 8090 servicedata)
 *
 * Data folder layout (names are matched case-insensitively; "<Singer> - <Title>" is the song key):
 *   lyrics/<Singer> - <Title>.krc     KRC text, lines [startMs,durMs]<offMs,durMs,0>word...  (UTF-8)
 *   lyrics/<Singer> - <Title>.lrc     LRC text
 *   singers/<Singer>.png|jpg          singer pictures
 *   backgrounds/*.png|jpg             background pictures (URL-safe file names)
 *   catalog/<folder>[/<folder>...]/<Singer> - <Title>.wav|mp3   the store catalogue, search and demo lists
 *   update.txt                        version=<n>, url=<page>, forced=<0|1>; newer than the request's ver -> update
 *   ringback.txt                      <Singer> - <Title>|<price>|<valid days>, and the default line *|<price>|<days>
 *
 * Requests and answers (UTF-8 XML in the formats the app's parsers read):
 *   /newmkg/songkrc.aspx    lyrics query (LyricsView): errcode 0 + krc url + IdUser [+ update], or errcode 1
 *   /newmkg/krc.aspx        lyrics file: k=1 the KRC text (or the LRC made KRC), k=0 the LRC (or the KRC made LRC) as upper-case hex
 *   /newmkg/ImgSinger.aspx  singer pictures (SingerInfoLoader) [+ update]; /newmkg/singer/<name>.<ext> the picture
 *   /newmkg/ImgSubject.aspx background pictures (UpdateChecker) [+ update]; /newmkg/bg/<name> the picture
 *   /newmkg/update.aspx     update check (UpdateXmlParser); /stat.aspx statistics ping: 200, empty
 *   /musicwap/store.aspx, search.aspx, demo.aspx   lists (ResponseParser); /musicwap/song/<path> the song
 *   /CommonInterface/MobileCROrder.aspx         ring-back tone info (SongParser): "1" with price/validity or 2
 *   /CommonInterface/MobileCROrderSubmit.aspx   the order: always 301001 "not subscribed" (billing stand-in)
 *   /CommonInterface/MobileCRRegister.aspx      the subscription: always 403, not done. Nothing answers paid.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MusicService implements HttpHandler {
    private final File data;

    MusicService(File data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File data = new File(args.length > 1 ? args[1] : "servicedata");
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", new MusicService(data));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("MusicService: port " + port + ", data " + data.getAbsolutePath());
    }

    /** A song of the catalogue: catalog/<rel>, named "<Singer> - <Title>.<ext>". */
    static final class Song {
        final String singer, title, rel;
        final File file;

        Song(File file, String rel) {
            this.file = file;
            this.rel = rel;
            String base = base(file.getName());
            int dash = base.indexOf(" - ");
            singer = dash < 0 ? "" : base.substring(0, dash).trim();
            title = dash < 0 ? base.trim() : base.substring(dash + 3).trim();
        }
    }

    public void handle(HttpExchange ex) throws IOException {
        int code;
        try {
            code = route(ex);
        } catch (Exception e) {
            e.printStackTrace();
            code = send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        System.out.println(code + " " + ex.getRequestMethod() + " " + ex.getRequestURI());
        ex.close();
    }

    private int route(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "g.musicservice.example";
        }
        String path = dec(uri.getRawPath());
        String p = path.toLowerCase(Locale.ROOT);
        Map<String, String> q = params(uri.getRawQuery());
        String base = "http://" + host;
        switch (p) {
            case "/newmkg/songkrc.aspx": return lyricsQuery(ex, base, q);
            case "/newmkg/krc.aspx": return lyricsFile(ex, q);
            case "/newmkg/imgsinger.aspx": return singerPictures(ex, base, q);
            case "/newmkg/imgsubject.aspx": return backgrounds(ex, base, q);
            case "/newmkg/update.aspx": return update(ex, host, q);
            case "/stat.aspx": return send(ex, 200, "text/plain", new byte[0]);
            case "/musicwap/store.aspx": return store(ex, base, q.getOrDefault("id", ""));
            case "/musicwap/search.aspx": return songList(ex, base, q.getOrDefault("keyword", ""), "search");
            case "/musicwap/demo.aspx": return songList(ex, base, "", "demo");
            case "/commoninterface/mobilecrorder.aspx": return orderInfo(ex, base, q);
            case "/commoninterface/mobilecrordersubmit.aspx": return order(ex, base, uri, q);
            case "/commoninterface/mobilecrregister.aspx":
                // the subscription is never done: the app's openStream sees a non-200 answer
                return send(ex, 403, "text/plain; charset=utf-8", "not subscribed".getBytes(StandardCharsets.UTF_8));
            default: break;
        }
        if (p.startsWith("/newmkg/singer/")) {
            return fileAnswer(ex, find(new File(data, "singers"), path.substring(15)));
        }
        if (p.startsWith("/newmkg/bg/")) {
            return fileAnswer(ex, find(new File(data, "backgrounds"), path.substring(11)));
        }
        if (p.startsWith("/musicwap/song/")) {
            Song song = null;
            for (Song s : songs()) {
                if (s.rel.equalsIgnoreCase(path.substring(15))) {
                    song = s;
                }
            }
            return fileAnswer(ex, song == null ? null : song.file);
        }
        return send(ex, 404, "text/plain", "unknown request".getBytes(StandardCharsets.UTF_8));
    }

    // ---- lyrics ----

    /** The lyrics key ("<Singer> - <Title>" as the data writes it) for singer/title or the file name. */
    private String lyricsKey(String singer, String title, String fileName) {
        for (File f : list(new File(data, "lyrics"))) {
            String b = base(f.getName());
            if (f.getName().toLowerCase(Locale.ROOT).matches(".*\\.(lrc|krc)")
                    && (b.equalsIgnoreCase(singer.trim() + " - " + title.trim()) || b.equalsIgnoreCase(fileName.trim()))) {
                return b;
            }
        }
        return null;
    }

    private int lyricsQuery(HttpExchange ex, String base, Map<String, String> q) throws IOException {
        String key = lyricsKey(q.getOrDefault("id3singer", ""), q.getOrDefault("id3song", ""), q.getOrDefault("filename", ""));
        StringBuilder sb = new StringBuilder("<r>");
        if (key == null) {
            sb.append("<errcode val=\"1\" desc=\"Текст песни не найден\"/>");
        } else {
            sb.append("<errcode val=\"0\" desc=\"OK\"/><krc url=\"").append(esc(base + "/newmkg/krc.aspx?file=" + key + ".krc")).append("\"/>");
        }
        sb.append("<IdUser val=\"").append(esc(idUser(q))).append("\"/>");
        return xml(ex, sb.append(updateEntry(q)).append("</r>").toString());
    }

    /** The update notice the lyrics and picture answers carry: val 1 newer version, 2 mandatory; "" if none. */
    private String updateEntry(Map<String, String> q) throws IOException {
        String[] u = newerVersion(q);
        return u == null ? "" : "<update val=\"" + u[1] + "\" url=\"" + esc(u[0]) + "\"/>";
    }

    private int lyricsFile(HttpExchange ex, Map<String, String> q) throws IOException {
        String key = lyricsKey("", "", base(q.getOrDefault("file", "")));
        File dir = new File(data, "lyrics");
        File krc = key == null ? null : find(dir, key + ".krc");
        File lrc = key == null ? null : find(dir, key + ".lrc");
        if ("1".equals(q.get("k"))) {
            if (krc == null && lrc != null) {
                String text = lrcToKrc(new String(Files.readAllBytes(lrc.toPath()), StandardCharsets.UTF_8));
                return send(ex, 200, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
            }
            return fileAnswer(ex, krc);
        }
        byte[] bytes;
        if (lrc != null) {
            bytes = Files.readAllBytes(lrc.toPath());
        } else if (krc != null) {
            bytes = krcToLrc(new String(Files.readAllBytes(krc.toPath()), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        } else {
            return fileAnswer(ex, null);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return send(ex, 200, "text/plain", hex.toString().getBytes(StandardCharsets.US_ASCII));
    }

    /** The LRC form of a KRC text: each timed line's start as [mm:ss.xx] and its words joined; tags kept. */
    static String krcToLrc(String krc) {
        StringBuilder sb = new StringBuilder();
        Pattern timed = Pattern.compile("\\[(\\d+),\\d+\\](.*)");
        for (String line : krc.split("\r?\n")) {
            Matcher m = timed.matcher(line.trim());
            if (m.matches()) {
                long ms = Long.parseLong(m.group(1));
                sb.append(String.format("[%02d:%02d.%02d]", ms / 60000, ms / 1000 % 60, ms % 1000 / 10))
                        .append(m.group(2).replaceAll("<[^>]*>", "")).append('\n');
            } else if (line.trim().startsWith("[")) {
                sb.append(line.trim()).append('\n');
            }
        }
        return sb.toString();
    }

    /** The KRC form of an LRC text: each timed line lasts until the next one, as one word. */
    static String lrcToKrc(String lrc) {
        List<long[]> times = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        Matcher m = Pattern.compile("\\[(\\d+):(\\d+)(?:[.:](\\d+))?\\]([^\\r\\n]*)").matcher(lrc);
        while (m.find()) {
            String frac = m.group(3) == null ? "0" : (m.group(3) + "00").substring(0, 3);
            times.add(new long[] {Long.parseLong(m.group(1)) * 60000 + Long.parseLong(m.group(2)) * 1000 + Long.parseLong(frac)});
            texts.add(m.group(4).trim());
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < times.size(); i++) {
            long start = times.get(i)[0];
            long dur = i + 1 < times.size() ? Math.max(1, times.get(i + 1)[0] - start) : 5000;
            sb.append('[').append(start).append(',').append(dur).append("]<0,").append(dur).append(",0>")
                    .append(texts.get(i)).append('\n');
        }
        return sb.toString();
    }

    // ---- pictures ----

    private int singerPictures(HttpExchange ex, String base, Map<String, String> q) throws IOException {
        String singer = q.getOrDefault("id3singer", "").trim();
        String fileName = q.getOrDefault("filename", "").toLowerCase(Locale.ROOT);
        List<File> found = new ArrayList<>();
        String name = null;
        for (File f : list(new File(data, "singers"))) {
            String b = base(f.getName());
            if (isPicture(f) && (name == null || name.equals(b))
                    && (b.equalsIgnoreCase(singer) || fileName.startsWith(b.toLowerCase(Locale.ROOT) + " - "))) {
                name = b;
                found.add(f);
            }
        }
        StringBuilder sb = new StringBuilder("<r><errcode val=\"").append(found.isEmpty() ? 1 : 0).append("\"/>");
        if (name != null) {
            sb.append("<ImgSinger Singer=\"").append(esc(name)).append("\" song=\"").append(esc(q.getOrDefault("id3song", ""))).append("\"/>");
        }
        for (File f : found) {
            // the app URL-encodes the name part itself
            sb.append("<item url=\"").append(esc(base + "/newmkg/singer/" + f.getName())).append("\" MD5=\"").append(md5(f)).append("\"/>");
        }
        return xml(ex, sb.append("<IdUser val=\"").append(esc(idUser(q))).append("\"/>").append(updateEntry(q)).append("</r>").toString());
    }

    private int backgrounds(HttpExchange ex, String base, Map<String, String> q) throws IOException {
        StringBuilder items = new StringBuilder();
        for (File f : list(new File(data, "backgrounds"))) {
            if (isPicture(f)) {
                items.append("<Item url=\"").append(esc(base + "/newmkg/bg/" + enc(f.getName()))).append("\" MD5=\"").append(md5(f)).append("\"/>");
            }
        }
        String size = q.getOrDefault("screenx", "") + "x" + q.getOrDefault("screeny", "");
        return xml(ex, "<r><errcode val=\"" + (items.length() == 0 ? 1 : 0) + "\"/><ImgSubject name=\"" + esc(size) + "\"/>"
                + items + "<IdUser val=\"" + esc(idUser(q)) + "\"/>" + updateEntry(q) + "</r>");
    }

    // ---- update ----

    /** {page, "1"|"2"} when update.txt holds a version newer than the request's ver, else null. */
    private String[] newerVersion(Map<String, String> q) throws IOException {
        Map<String, String> u = new HashMap<>();
        for (String line : lines(new File(data, "update.txt"))) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                u.put(line.substring(0, eq).trim().toLowerCase(Locale.ROOT), line.substring(eq + 1).trim());
            }
        }
        int have = parseInt(q.get("ver")), offered = parseInt(u.get("version"));
        if (!q.containsKey("ver") || offered <= have || u.get("url") == null) {
            return null;
        }
        return new String[] {u.get("url"), "1".equals(u.get("forced")) ? "2" : "1"};
    }

    private int update(HttpExchange ex, String host, Map<String, String> q) throws IOException {
        String[] u = newerVersion(q);
        StringBuilder sb = new StringBuilder("<r>");
        if (u == null) {
            sb.append("<errcode val=\"0\" desc=\"Установлена последняя версия\"/>");
        } else {
            sb.append("<errcode val=\"").append(u[1]).append("\" desc=\"Доступна новая версия\"/><update url=\"").append(esc(u[0])).append("\"/>");
        }
        // the picture and lyrics hosts: the host this request came to
        sb.append("<IdUser val=\"").append(esc(idUser(q))).append("\"/><notify/><kgp ipaddr=\"").append(esc(host))
                .append("\"/><krc ipaddr=\"").append(esc(host)).append("\"/></r>");
        return xml(ex, sb.toString());
    }

    /** The service's user id: the one the request carries, else one made from its device id. */
    private static String idUser(Map<String, String> q) {
        String id = q.get("iduser");
        if (id != null && id.length() > 0) {
            return id;
        }
        return String.valueOf(q.getOrDefault("userid", "").hashCode() & 0x7fffffff);
    }

    // ---- catalogue, search, demo ----

    private List<Song> songs() {
        List<Song> out = new ArrayList<>();
        collect(new File(data, "catalog"), "", out);
        return out;
    }

    private static void collect(File dir, String rel, List<Song> out) {
        for (File f : list(dir)) {
            if (f.isDirectory()) {
                collect(f, rel + f.getName() + "/", out);
            } else if (isAudio(f)) {
                out.add(new Song(f, rel + f.getName()));
            }
        }
    }

    private int store(HttpExchange ex, String base, String id) throws IOException {
        File dir = new File(data, "catalog/" + id);
        if (id.contains("..") || !dir.isDirectory()) {
            return xml(ex, "<r><errcode val=\"1\" desc=\"Нет такого раздела\"/></r>");
        }
        String prefix = id.length() == 0 || id.endsWith("/") ? id : id + "/";
        String parent = id.lastIndexOf('/') < 0 ? "" : id.substring(0, id.lastIndexOf('/'));
        StringBuilder sb = new StringBuilder("<r><errcode val=\"0\"/><list currentid=\"").append(esc(id))
                .append("\" parentid=\"").append(esc(parent)).append("\"/>");
        for (File f : list(dir)) {
            if (f.isDirectory()) {
                sb.append("<item id=\"").append(esc(prefix + f.getName())).append("\" name=\"").append(esc(f.getName())).append("\" dir=\"1\"/>");
            } else if (isAudio(f)) {
                songItem(sb, base, new Song(f, prefix + f.getName()));
            }
        }
        return xml(ex, sb.append("</r>").toString());
    }

    /** The search answer (songs whose singer or title holds the keyword) and the demo list (all songs). */
    private int songList(HttpExchange ex, String base, String keyword, String what) throws IOException {
        String k = keyword.trim().toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder("<r><errcode val=\"0\"/><list currentid=\"").append(what).append("\"/>");
        for (Song s : songs()) {
            if (s.singer.toLowerCase(Locale.ROOT).contains(k) || s.title.toLowerCase(Locale.ROOT).contains(k)) {
                songItem(sb, base, s);
            }
        }
        return xml(ex, sb.append("</r>").toString());
    }

    private static void songItem(StringBuilder sb, String base, Song s) throws IOException {
        StringBuilder url = new StringBuilder(base).append("/musicwap/song");
        for (String part : s.rel.split("/")) {
            url.append('/').append(enc(part));
        }
        sb.append("<item id=\"").append(esc(s.rel)).append("\" name=\"").append(esc(s.title)).append("\" artist=\"")
                .append(esc(s.singer)).append("\" dir=\"0\" url=\"").append(esc(url.toString())).append("\"/>");
    }

    // ---- ring-back tone order (billing stand-in: never paid) ----

    private int orderInfo(HttpExchange ex, String base, Map<String, String> q) throws IOException {
        String title = q.getOrDefault("song", "").trim(), singer = q.getOrDefault("singer", "").trim();
        boolean anySinger = singer.length() == 0 || singer.equals("null");
        Song song = null;
        for (Song s : songs()) {
            if (song == null && s.title.equalsIgnoreCase(title) && (anySinger || s.singer.equalsIgnoreCase(singer))) {
                song = s;
            }
        }
        String[] offer = null;
        for (String line : lines(new File(data, "ringback.txt"))) {
            String[] f = line.split("\\|");
            if (song != null && f.length == 3 && (f[0].trim().equals("*") && offer == null
                    || f[0].trim().equalsIgnoreCase(song.singer + " - " + song.title))) {
                offer = f;
            }
        }
        if (offer == null) {
            return xml(ex, "<result><returnCode>2</returnCode><returnDesc>Мелодия не найдена</returnDesc></result>");
        }
        String valid = LocalDate.now().plusDays(parseInt(offer[2].trim())).toString();
        String order = base + "/CommonInterface/MobileCROrderSubmit.aspx?user=" + enc(q.getOrDefault("user", ""))
                + "&song=" + enc(song.title) + "&singer=" + enc(song.singer);
        return xml(ex, "<result><returnCode>1</returnCode><song>" + esc(song.title) + "</song><singer>" + esc(song.singer)
                + "</singer><price>" + esc(offer[1].trim()) + "</price><valid>" + valid + "</valid><URL>" + esc(order) + "</URL></result>");
    }

    /** The order, read twice by the app (SongParser for its URL, then XmlResponseParser): always "not subscribed". */
    private int order(HttpExchange ex, String base, URI uri, Map<String, String> q) throws IOException {
        String self = base + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        String register = base + "/CommonInterface/MobileCRRegister.aspx?user=" + enc(q.getOrDefault("user", ""));
        return xml(ex, "<result><returnCode>301001</returnCode><returnDesc>Услуга не подключена</returnDesc><registerAddress>"
                + esc(register) + "</registerAddress><URL>" + esc(self) + "</URL></result>");
    }

    // ---- helpers ----

    private static int xml(HttpExchange ex, String body) throws IOException {
        return send(ex, 200, "text/xml; charset=utf-8",
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes(StandardCharsets.UTF_8));
    }

    private static int fileAnswer(HttpExchange ex, File f) throws IOException {
        if (f == null || !f.isFile()) {
            return send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
        String n = f.getName().toLowerCase(Locale.ROOT);
        String type = n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") ? "image/jpeg" : n.endsWith(".wav") ? "audio/x-wav"
                : n.endsWith(".mp3") ? "audio/mpeg" : "text/plain; charset=utf-8";
        return send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    private static int send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
        return code;
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(dec(pair.substring(0, eq)).toLowerCase(Locale.ROOT), dec(pair.substring(eq + 1)));
                }
            }
        }
        return q;
    }

    private static String dec(String s) {
        try {
            return s == null ? "" : URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static File[] list(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    /** The file of dir named name, compared case-insensitively (no paths). */
    private static File find(File dir, String name) {
        for (File f : list(dir)) {
            if (f.isFile() && f.getName().equalsIgnoreCase(name) && !name.contains("/")) {
                return f;
            }
        }
        return null;
    }

    private static List<String> lines(File f) throws IOException {
        List<String> out = new ArrayList<>();
        if (f.isFile()) {
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                if (line.trim().length() > 0 && !line.trim().startsWith("#")) {
                    out.add(line.trim());
                }
            }
        }
        return out;
    }

    static String base(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static boolean isAudio(File f) {
        return f.isFile() && f.getName().toLowerCase(Locale.ROOT).matches(".*\\.(wav|mp3)");
    }

    private static boolean isPicture(File f) {
        return f.isFile() && f.getName().toLowerCase(Locale.ROOT).matches(".*\\.(png|jpg)");
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static String md5(File f) throws IOException {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
