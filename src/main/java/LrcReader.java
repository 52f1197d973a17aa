/*
 * Loads an LRC lyrics file into static arrays shared across the class. loadFile reads the whole
 * file into memory and hands the bytes to parseLrc. parseLrc picks a text encoding, scans the text
 * for tag and time fields, and fills tags, offset, lyrics and times. sortByTime then orders lyrics
 * and times together by time. Each successful parse replaces the previous results, so readers
 * should use these fields only after a call returns true.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class LrcReader {

    /**
     * Holds up to four values from ar, ti, al and by tags, in the order they appear in the file.
     */
    static String[] tags;
    /**
     * Milliseconds subtracted from each time stamp parsed after the offset tag; stamps read before
     * that tag are not adjusted.
     */
    static long offset;
    /**
     * lyrics[k] is the line for times[k] in milliseconds, and the two arrays are sorted together.
     */
    static String[] lyrics;
    static long[] times;
    static int[][] rowLengths;
    static int[] rowCounts;

    public static boolean loadFile(String path) {
        log("获取数据流...");
        InputStream stream;
        // One-element array passed to FileControl.openFile; size[0] is then used as the file
        // length.
        int[] size = new int[1];
        try {
            stream = FileControl.openFile(path, size);
            if (stream == null) {
                log("打开文件失败");
                return false;
            }
            // Files shorter than four bytes are treated as empty.
            if (size[0] < 4) {
                log("文件为空!!");
                stream.close();
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        log("加载数据...");
        byte[] data;
        try {
            data = new byte[size[0]];
            // The whole file is read into one buffer of that length before parsing.
            Mp3Parser.readFully(stream, data);
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
            try { stream.close(); } catch (IOException e2) {}
            return false;
        }
        log("加载完毕.");
        return parseLrc(data);
    }

    public static boolean parseLrc(byte[] data) {
        log("编码判断...");
        String text;
        try {
            // Text is decoded as UTF-8 when AppState.isUtf8 accepts the bytes. Otherwise GB2312 is
            // assumed: the platform decodes it when AppConfig.charset is GB2312, and
            // EncodingConverter does otherwise.
            if (AppState.isUtf8(data)) {
                log("UTF-8");
                text = new String(data, "UTF-8");
            } else {
                log("GB2312");
                if ("GB2312".equals(AppConfig.charset)) {
                    text = new String(data, "GB2312");
                } else {
                    log("机型不支持,编码转换...");
                    EncodingConverter converter = new EncodingConverter();
                    text = converter.decode(data);
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        text = text.trim();
        // Text that starts with an XML declaration is rejected.
        if (text.startsWith("<?xml")) return false;
        log("编码检测完毕，开始读取数据...");
        tags = new String[4];
        offset = 0;
        // Lines and stamps are collected in fixed 256-slot buffers; any entry past that throws an
        // index exception, which the catch below turns into a false return.
        String[] lyricLines = new String[256];
        long[] timeStamps = new long[256];
        int lineIndex = 0;
        int timeIndex = 0;
        int tagIndex = 0;
        int chainCount = 0;
        int tagStart = 0;
        int millis = 0;
        try {
            int textLength = text.length();
            for (int i = 0; i < textLength; i++) {
                char c = text.charAt(i);
                switch (c) {
                    case '\n':
                        // tagStart marks where the next tag keyword begins, right after a newline
                        // or a '['.
                        tagStart = i + 1;
                        break;
                    case '[':
                        tagStart = i + 1;
                        break;
                    case ':':
                        // The keyword is everything between tagStart and the colon; an empty
                        // keyword makes charAt(0) below throw, which fails the whole parse.
                        String keyword = text.substring(tagStart, i).toLowerCase();
                        if (keyword.equals("ar") || keyword.equals("ti") ||
                            keyword.equals("al") || keyword.equals("by")) {
                            // A metadata value runs from after the colon to the next ']'; only the
                            // first four are kept, and later ones are skipped.
                            int endMark = text.indexOf(']', i);
                            if (tagIndex < tags.length) {
                                tags[tagIndex++] = text.substring(i + 1, endMark);
                            }
                            i = endMark + 1;
                        } else if (keyword.equals("offset")) {
                            int endMark = text.indexOf(']', i);
                            String offsetStr = text.substring(i + 1, endMark);
                            if (offsetStr == null || offsetStr.equals("")) offsetStr = "0";
                            // A non-numeric offset makes parseLong throw, which fails the parse.
                            offset = Long.parseLong(offsetStr);
                            System.out.println(offset);
                            i = endMark + 1;
                        } else if (keyword.equals(":")) {
                            i = text.indexOf('[', i);
                        } else if (!Character.isDigit(keyword.charAt(0))) {
                            // Other non-numeric keywords are skipped up to their closing bracket.
                            i = text.indexOf(']', tagStart);
                        } else if (tagStart + 2 < textLength) {
                            // 时间标签 [mm:ss.xx]
                            String minStr = text.substring(tagStart, tagStart + 2);
                            if (minStr == null || minStr.equals("")) minStr = "0";
                            // Minutes and seconds are read as fixed two-character fields, each
                            // followed by one separator that tagStart + 3 steps over.
                            int min = Integer.parseInt(minStr);
                            if (min < 0) {
                                i = text.indexOf('[', tagStart);
                            } else {
                                tagStart = tagStart + 3;
                                if (tagStart + 2 < textLength) {
                                    String secStr = text.substring(tagStart, tagStart + 2);
                                    if (secStr == null || secStr.equals("")) secStr = "0";
                                    int sec = Integer.parseInt(secStr);
                                    if (sec < 0) {
                                        i = text.indexOf('[', tagStart);
                                    } else {
                                        tagStart = tagStart + 3;
                                        if (tagStart + 2 < textLength) {
                                            String msStr = text.substring(tagStart, tagStart + 2);
                                            if (msStr == null || msStr.equals("")) msStr = "0";
                                            millis = 0;
                                            int dotPos = text.indexOf('.', i);
                                            // Hundredths are read only when a '.' appears before
                                            // the closing ']'; for "[01:23]" millis stays 0 and
                                            // tagStart already sits just past the bracket.
                                            if ((dotPos != -1) && (dotPos < text.indexOf(']', i))) {
                                                // The two digits are hundredths of a second, so they
                                                // are multiplied by 10 to give milliseconds.
                                                millis = Integer.parseInt(msStr) * 10;
                                                if (millis < 0) {
                                                    i = text.indexOf('[', tagStart);
                                                    break;
                                                }
                                                tagStart = tagStart + 3;
                                            }
                                            i = tagStart;
                                            if (tagStart < textLength) {
                                                // For "[01:23.45]Hello", min 1, sec 23 and millis
                                                // 450 give 60000 + 23000 + 450 = 83450, minus
                                                // offset.
                                                timeStamps[timeIndex++] = min * 60 * 1000 + sec * 1000 + millis - offset;
                                                // 同一行有多个时间标签
                                                if (text.charAt(i) == '[') {
                                                    // A '[' right after the stamp chains another time
                                                    // onto the same lyric; chainCount counts the extra
                                                    // stamps, and tagStart moves past that bracket for
                                                    // the next keyword.
                                                    chainCount++;
                                                    i = ++tagStart;
                                                } else {
                                                    // Lyric text runs from after the last stamp to the
                                                    // newline or the end of the text. It is stored once
                                                    // per chained stamp, so "[00:10][00:40]Hi" gives two
                                                    // "Hi" entries, at 10000 and 40000 ms.
                                                    int lineEnd = text.indexOf('\n', tagStart);
                                                    if (lineEnd == -1) lineEnd = textLength;
                                                    String lineText = "";
                                                    if (tagStart < lineEnd) {
                                                        lineText = text.substring(tagStart, lineEnd);
                                                    }
                                                    for (int j = 0; j <= chainCount; j++) {
                                                        lyricLines[lineIndex++] = lineText.trim();
                                                    }
                                                    i = lineEnd;
                                                    chainCount = 0;
                                                    // When no further '[' follows, the rest of the text
                                                    // is skipped.
                                                    if (text.indexOf('[', lineEnd) == -1) {
                                                        i = text.length();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                }
            }
            System.gc();
            // The results are cut down to the counts actually filled.
            lyrics = new String[lineIndex];
            System.arraycopy(lyricLines, 0, lyrics, 0, lyrics.length);
            times = new long[timeIndex];
            System.arraycopy(timeStamps, 0, times, 0, times.length);
        } catch (Exception e) {
            return false;
        }
        log("读取成功!进行歌词排序...");
        // Stamps arrive in file order, and chained stamps can point back in time, so the pairs are
        // sorted afterwards.
        sortByTime();
        log("排序完毕");
        return true;
    }

    // 按时间排序（希尔排序）
    static void sortByTime() {
        // Shell sort with gaps 1, 4, 13, 40 and so on (each is 3g+1); for 10 lines the gaps used
        // are 4, then 1. Every move shifts times and lyrics together so pairs stay matched, and
        // since times is indexed by the lyrics length it must be at least that long.
        int gap = 1;
        int length = lyrics.length;
        while (gap <= length / 3) {
            gap = gap * 3 + 1;
        }
        while (gap > 0) {
            for (int i = gap; i < length; i++) {
                long time = times[i];
                String lyric = lyrics[i];
                int j = i;
                while (j - gap >= 0 && times[j - gap] > time) {
                    times[j] = times[j - gap];
                    lyrics[j] = lyrics[j - gap];
                    j -= gap;
                }
                times[j] = time;
                lyrics[j] = lyric;
            }
            gap = (gap - 1) / 3;
        }
    }

    static void log(String msg) {
        System.out.println("LRCreader@ " + msg);
    }
}
