/*
 * Reads KRC word-timed lyrics from a file or a string into static arrays, so only one lyric is
 * held at a time. load reads the file whole through FileControl, decodes it as UTF-8 and hands it
 * to parse. parse fills words, wordOffsets and lineStarts, and layout then wraps each line's words
 * into rows for one font and width. layout needs a successful parse first and returns false
 * otherwise. clear empties every array.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * KRC 逐字歌词 in its text form (UTF-8): lines `[lineStartMs,lineDurMs]<wordOffMs,wordDurMs,0>word<...>word...`;
 * other lines ([ar:], [ti:] ...) are skipped. Times are kept as read; nothing is decrypted or inflated.
 */
public final class KrcData {
    /** words[line][k] **/
    static String[][] words;
    /** wordOffsets[line][k] = start of word k in ms from the line start; [line][n] = end of the last word **/
    static int[][] wordOffsets;
    /** lineStarts[line] in ms; lineStarts[lines] = end of the last line **/
    static long[] lineStarts;
    /**
     * rowCounts[line] is the number of rows layout split the line into.
     */
    static int[] rowCounts;
    /** rowEnds[line][row] = index of the last word of the row **/
    static int[][] rowEnds;
    /**
     * rowWidths[line][row] is the pixel width of the row in the layout font.
     */
    static int[][] rowWidths;

    public static boolean load(String path) {
        // Cleared first, so a failed load leaves no old lyric behind.
        clear();
        int[] size = new int[1];
        String text;
        try {
            InputStream stream = FileControl.openFile(path, size);
            // A missing file, or one under 4 bytes, counts as no lyric.
            if (stream == null || size[0] < 4) {
                return false;
            }
            byte[] data = new byte[size[0]];
            int read = 0;
            int n;
            // A read may return fewer bytes than asked for, so the loop repeats until the buffer
            // is full or the stream ends, and read keeps the real count.
            while (read < data.length && (n = stream.read(data, read, data.length - read)) > 0) {
                read += n;
            }
            stream.close();
            text = new String(data, 0, read, "UTF-8");
        } catch (Exception e) {
            return false;
        }
        return parse(text);
    }

    /** Reads the KRC text into the arrays (false when it holds no timed line). **/
    static boolean parse(String text) {
        // Clearing here means any failure below leaves all arrays null.
        clear();
        Vector lineWords = new Vector();
        Vector lineOffsets = new Vector();
        Vector starts = new Vector();
        // Becomes the end of the last timed line in the text.
        long end = 0;
        int at = 0;
        try {
            while (at < text.length()) {
                int eol = text.indexOf('\n', at);
                if (eol < 0) {
                    eol = text.length();
                }
                String line = text.substring(at, eol).trim();
                at = eol + 1;
                int close = line.indexOf(']');
                int comma = line.indexOf(',');
                // Only timed lines pass: a '[' followed by a digit, with a comma before the first
                // ']'; "[ar:...]" fails the digit test.
                if (!line.startsWith("[") || close < 0 || comma < 0 || comma > close || !Character.isDigit(line.charAt(1))) {
                    continue;
                }
                // A bad number throws NumberFormatException, which the catch below turns into a
                // false result for the whole text.
                long start = Long.parseLong(line.substring(1, comma).trim());
                long duration = Long.parseLong(line.substring(comma + 1, close).trim());
                Vector w = new Vector();
                Vector o = new Vector();
                // End of the last word in ms from the line start.
                int last = 0;
                int i = close + 1;
                while (i < line.length()) {
                    int open = line.indexOf('<', i);
                    int shut = open < 0 ? -1 : line.indexOf('>', open);
                    // Text that does not begin with a complete tag becomes a word at offset 0 when
                    // no word exists yet, or is appended to the previous word. For example
                    // "[0,900]hi<0,200,0>a" gives "hi" at 0, then "a".
                    if (open != i || shut < 0) {
                        int next = line.indexOf('<', i + 1);
                        if (next < 0) {
                            next = line.length();
                        }
                        if (w.isEmpty()) {
                            w.addElement(line.substring(i, next));
                            o.addElement(new Integer(0));
                            last = (int) duration;
                        } else {
                            w.setElementAt((String) w.lastElement() + line.substring(i, next), w.size() - 1);
                        }
                        i = next;
                        continue;
                    }
                    String tag = line.substring(open + 1, shut);
                    int c1 = tag.indexOf(',');
                    // The second comma is optional. With tag "120,300,0" the word starts at 120,
                    // and last becomes 420.
                    int c2 = tag.indexOf(',', c1 + 1);
                    int off = Integer.parseInt(tag.substring(0, c1).trim());
                    int dur = Integer.parseInt(tag.substring(c1 + 1, c2 < 0 ? tag.length() : c2).trim());
                    int next = line.indexOf('<', shut + 1);
                    if (next < 0) {
                        next = line.length();
                    }
                    w.addElement(line.substring(shut + 1, next));
                    o.addElement(new Integer(off));
                    last = off + dur;
                    i = next;
                }
                // A line with no text still gets one word, a space spanning the whole duration, so
                // that layout always has a word to place.
                if (w.isEmpty()) {
                    w.addElement(" ");
                    o.addElement(new Integer(0));
                    last = (int) duration;
                }
                String[] lw = new String[w.size()];
                // One slot more than the word count, holding last as the end of the final word.
                int[] lo = new int[w.size() + 1];
                for (int k = 0; k < lw.length; k++) {
                    lw[k] = (String) w.elementAt(k);
                    lo[k] = ((Integer) o.elementAt(k)).intValue();
                }
                lo[lw.length] = last;
                lineWords.addElement(lw);
                lineOffsets.addElement(lo);
                starts.addElement(new Long(start));
                // The line ends at whichever is later, its declared duration or its last word. For
                // example start 1000, duration 500, last 620 gives 1620.
                end = start + Math.max(duration, last);
            }
        } catch (RuntimeException e) {
            return false;
        }
        int count = lineWords.size();
        if (count == 0) {
            return false;
        }
        words = new String[count][];
        wordOffsets = new int[count][];
        lineStarts = new long[count + 1];
        for (int i = 0; i < count; i++) {
            words[i] = (String[]) lineWords.elementAt(i);
            wordOffsets[i] = (int[]) lineOffsets.elementAt(i);
            lineStarts[i] = ((Long) starts.elementAt(i)).longValue();
        }
        // Sentinel end for the last line, never earlier than that line's start.
        lineStarts[count] = Math.max(end, lineStarts[count - 1]);
        return true;
    }

    /** Breaks every line into rows no wider than width in font (a row holds at least one word). **/
    public static boolean layout(int width, Font font) {
        if (words == null) {
            return false;
        }
        rowCounts = new int[words.length];
        rowEnds = new int[words.length][];
        rowWidths = new int[words.length][];
        for (int i = 0; i < words.length; i++) {
            // Sized by the word count, since a line can never have more rows than words.
            int[] ends = new int[words[i].length];
            int[] widths = new int[words[i].length];
            int rows = 0;
            int rowWidth = 0;
            for (int k = 0; k < words[i].length; k++) {
                int w = font.stringWidth(words[i][k]);
                // A word starts a new row only when the current row already has a word and would
                // overflow. So a word wider than width sits alone on its own row. With width 100,
                // words 60, 50 and 30 make rows {0} at 60 and {1,2} at 80.
                if (rowWidth > 0 && rowWidth + w > width) {
                    rows++;
                    rowWidth = 0;
                }
                rowWidth += w;
                ends[rows] = k;
                widths[rows] = rowWidth;
            }
            // rows is the index of the last row, so the count is one more.
            rowCounts[i] = rows + 1;
            rowEnds[i] = new int[rows + 1];
            rowWidths[i] = new int[rows + 1];
            System.arraycopy(ends, 0, rowEnds[i], 0, rows + 1);
            System.arraycopy(widths, 0, rowWidths[i], 0, rows + 1);
        }
        return true;
    }

    public static void clear() {
        words = null;
        wordOffsets = null;
        lineStarts = null;
        rowCounts = null;
        rowEnds = null;
        rowWidths = null;
    }
}
