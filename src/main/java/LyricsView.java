/*
 * Loads time-stamped lyrics in one of two formats and draws the part that matches the current
 * playback time. The LRC format has one time per line and the KRC format has one time per word.
 * fetch first looks for a lyrics file on disk and calls load, or starts a LyricFetchTask thread
 * that queries the server through queryLyricsInfo. load parses the file into the static holders
 * LrcReader or KrcData and precomputes wrapped rows. After that, each update(time) picks the
 * current line, row and word and derives scroll and highlight offsets, which paint then reads. The
 * static fonts and displayMode are shared by every instance.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Playback fields are written only by update and reset, and paint reads them. The lyric text
 * itself sits in static holders, so only one loaded song's lyrics exist at a time.
 */
public final class LyricsView
{
  /**
   * Index of the line being sung, or -1 before the first line; paint draws line max(0,
   * currentLine) so the first line shows as a preview.
   */
  private int currentLine;
  /**
   * Index of the sung word within the current KRC line; -1 after reset, 0 when a new line starts.
   */
  private int currentWord;
  /**
   * Playback position in milliseconds, converted by AppState.toMillis on each update.
   */
  private long currentTime;
  /**
   * Time between the current line's start and the next line's start; the divisor that turns the
   * time left into a scroll distance.
   */
  private long lineDuration;
  /**
   * Time span of the current KRC word; the divisor for wordRemainWidth.
   */
  private long wordDuration;
  /**
   * Row pitch in pixels, set by load to the larger of 20 and the font height at
   * Resources.lyricsArea[1].
   */
  private int lineHeight;
  /**
   * Pixels that the current line sits below its resting place; in mode 0 it shrinks to 0 as the
   * next line's time approaches.
   */
  private int scrollOffset;
  /**
   * Vertical slide for KRC modes 1 and 2: set to lineHeight on a new line, then lowered by 2 on
   * each update while shiftCountdown is positive.
   */
  private int krcOffset;
  /**
   * Pixels of the current word not yet sung; paint subtracts it from the highlight clip so the
   * word fills from left to right.
   */
  private int wordRemainWidth;
  /**
   * Both fonts are looked up again on every load from Resources.lyricsArea indexes 0 and 1.
   */
  private static Font primaryFont;
  private static Font secondaryFont;
  private Font font;
  private TextMeasurer textMeasurer;
  // 1 = LRC, 2 = KRC, -1 = unsupported
  private int format;
  /**
   * Shared by all views; 0 scrolls smoothly, 1 and 2 use the KRC slide, and 3 shows a single row
   * or marquee line.
   */
  private static int displayMode;
  /**
   * Pixels of slide left to run; each KRC update takes 2 from it and 2 from krcOffset.
   */
  private int shiftCountdown;
  /**
   * After the last LRC line (or when no duration is known), scrollOffset follows this value down
   * by 1 per update.
   */
  private int lrcScrollRemaining;
  // horizontal scroll position of a line wider than the view
  private int marqueeOffset;
  // row of the current KRC line that holds the current word
  private int currentRow;
  /**
   * Reused for every query; its result object is refilled each time rather than created anew.
   */
  private LyricsXmlParser responseParser = new LyricsXmlParser();
  /**
   * Shared with other code through downloaderOf, and closed by stop and at the end of each query.
   */
  private Downloader downloader = new Downloader();
  private FileControl fileControl;
  /**
   * Path given to the last load; deleteLyrics removes exactly this file.
   */
  private String lyricsPath;
  /**
   * Only when loaded and visible are both true do paint and update do anything.
   */
  private boolean visible;
  private boolean loaded;
  private static int stateIdle = 1;
  private static int stateRequesting = 2;
  static int stateDownloading = 3;
  static int stateParsing = 4;
  static int stateDone = 5;
  static int stateFailed = 6;
  static int stateCancelled = 7;
  /**
   * Set by fetch, tested by isIdle and dropped by stop; stop does not interrupt the running
   * thread.
   */
  Thread fetchThread;
  Timer timer;

  /**
   * fileControl exists only when file support is enabled. format starts at 0, so the first load
   * has no previous data to free.
   */
  public LyricsView()
  {
    if (AppConfig.fileSupport)
      this.fileControl = new FileControl();
    this.lyricsPath = null;
    this.format = 0;
    this.loaded = false;
    this.visible = false;
    reset();
  }

  /**
   * Puts tracking back to before the first line without touching the loaded lyrics, the format or
   * marqueeOffset. The next update then scans forward from the start.
   */
  public final void reset()
  {
    this.currentLine = -1;
    this.currentWord = -1;
    this.currentTime = 0L;
    this.lineDuration = 0L;
    this.wordDuration = 0L;
    this.scrollOffset = 0;
    this.krcOffset = 0;
    this.wordRemainWidth = 0;
    this.currentRow = 0;
    this.shiftCountdown = 0;
    this.lrcScrollRemaining = 0;
  }

  /**
   * Showing the view restarts tracking, because update only scans forward from currentLine; hiding
   * it keeps the current position.
   */
  public final void setVisible(boolean visible)
  {
    this.visible = visible;
    if (this.visible)
      reset();
  }

  /**
   * Draws into the box (x, y, width, height) and restores the caller's clip on every path through
   * a format case. visibleLines counts the current line plus the lines on both sides:
   * (visibleLines - 1) / 2 lines go above and below, so 5 gives 2 each.
   */
  public final void paint(int x, int y, int width, int height, int visibleLines, Graphics g, int highlightColor, int normalColor)
  {
    if (this.loaded && this.visible)
    {
      switch (this.format)
      {
      case 1:
        {
          int clipX = g.getClipX();
          int clipY = g.getClipY();
          int clipWidth = g.getClipWidth();
          int clipHeight = g.getClipHeight();
          g.setClip(x, y, width, height);
          // An empty lyrics array draws nothing, but the clip is still restored below.
          if (LrcReader.lyrics.length > 0)
          {
            int centerY = y + (height >> 1);
            int centerX = x + (width >> 1);
            int rowY = 0;
            g.setFont(this.font);
            if (this.currentLine >= 0)
              g.setColor(highlightColor);
            else
              g.setColor(normalColor);
            String line = LrcReader.lyrics[Math.max(0, this.currentLine)];
            if (displayMode == 3)
            {
              // Example: text 150 px wide in a 100 px view gives overflow 50. marqueeOffset 1 to
              // 10 leaves the text at x, 11 to 59 shifts it left by 1 to 49 px, from 60 it holds
              // at x - 50, and at 71 it restarts at 0.
              int overflow = this.textMeasurer.stringWidth(line) - width;
              if (overflow <= 0)
              {
                // Text that fits is centred: 80 px text in a 100 px view gives overflow -20, drawn
                // at x + 10. Anchor 20 is TOP|LEFT.
                g.drawString(line, x + (-overflow >> 1), y, 20);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                break;
              }
              this.marqueeOffset++;
              if (this.marqueeOffset < overflow + 10)
                g.drawString(line, x - Math.max(0, this.marqueeOffset - 10), y, 20);
              else
                g.drawString(line, x - overflow, y, 20);
              if (this.marqueeOffset > overflow + 20)
                this.marqueeOffset = 0;
            }
            else
            {
              // Before the first line the preview sits one row lower, as if the line were still
              // scrolling in.
              if (this.currentLine < 0)
                this.scrollOffset = this.lineHeight;
              int index = Math.max(0, this.currentLine);
              int rows = LrcReader.rowCounts[index];
              // Anchor 33 (BOTTOM|HCENTER) puts each row's bottom at rowY, so the last row ends at
              // centerY when scrollOffset is 0. For example, 3 rows, lineHeight 20 and centerY 100
              // give row bottoms at 60, 80 and 100.
              int top = centerY - (rows - 1) * this.lineHeight;
              int start = 0;
              for (int row = 0; row < rows; row++)
              {
                rowY = top + row * this.lineHeight + this.scrollOffset;
                // Modes other than 0 ignore scrollOffset, so the line stays still.
                if (displayMode != 0)
                  rowY = top + row * this.lineHeight;
                // start is the sum of the earlier row lengths stored by load; Math.min keeps the
                // slice inside the string.
                start += row > 0 ? LrcReader.rowLengths[index][row - 1] : 0;
                int length = LrcReader.rowLengths[index][row];
                g.drawString(line.substring(start, Math.min(line.length(), start + length)), centerX, rowY, 33);
              }
              int sideLines = (visibleLines - 1) / 2;
              // lines before the current one
              if (this.currentLine > 0)
              {
                // prevY begins at the bottom of the current line's last row, scroll offset
                // included, so the earlier lines move with it. Each step subtracts both lines'
                // heights and then adds one row per earlier row. With a 1-row current line at Y
                // and a 2-row earlier line, the earlier rows end at Y - 40 and Y - 20 for
                // lineHeight 20.
                int prevY = rowY;
                int first = Math.max(0, index - sideLines);
                for (int lineIndex = index; lineIndex > first; lineIndex--)
                {
                  prevY -= (LrcReader.rowCounts[lineIndex - 1] + LrcReader.rowCounts[lineIndex]) * this.lineHeight;
                  String prev = LrcReader.lyrics[lineIndex - 1];
                  int prevRows = LrcReader.rowCounts[lineIndex - 1];
                  start = 0;
                  for (int row = 0; row < prevRows; row++)
                  {
                    prevY += this.lineHeight;
                    start += row > 0 ? LrcReader.rowLengths[lineIndex - 1][row - 1] : 0;
                    int length = LrcReader.rowLengths[lineIndex - 1][row];
                    String text = prev.substring(start, Math.min(prev.length(), start + length));
                    g.setColor(normalColor);
                    g.drawString(text, centerX, prevY, 33);
                  }
                }
              }
              // lines after the current one
              if (index + 1 < LrcReader.lyrics.length)
              {
                int nextY = rowY;
                // Stops at the final lyric, so fewer side lines are drawn near the end.
                int last = Math.min(LrcReader.lyrics.length - 1, index + sideLines);
                for (int lineIndex = index; lineIndex < last; lineIndex++)
                {
                  String next = LrcReader.lyrics[lineIndex + 1];
                  int nextRows = LrcReader.rowCounts[lineIndex + 1];
                  start = 0;
                  for (int row = 0; row < nextRows; row++)
                  {
                    // Advanced before drawing, because the bottom anchor needs the next row's
                    // bottom edge.
                    nextY += this.lineHeight;
                    start += row > 0 ? LrcReader.rowLengths[lineIndex + 1][row - 1] : 0;
                    int length = LrcReader.rowLengths[lineIndex + 1][row];
                    String text = next.substring(start, Math.min(next.length(), start + length));
                    g.setColor(normalColor);
                    g.drawString(text, centerX, nextY, 33);
                  }
                }
              }
            }
          }
          g.setClip(clipX, clipY, clipWidth, clipHeight);
          return;
        }
      case 2:
        {
          int clipX = g.getClipX();
          int clipY = g.getClipY();
          int clipWidth = g.getClipWidth();
          int clipHeight = g.getClipHeight();
          g.setClip(x, y, width, height);
          int rowY = 0;
          int index = Math.max(0, this.currentLine);
          // In this case the anchor is TOP|LEFT, so rowY is the top of the current line's first
          // row.
          switch (displayMode)
          {
          case 0:
            if (this.currentLine < 0)
              this.scrollOffset = this.lineHeight * KrcData.rowCounts[index];
            // Example: centre 100, 2 rows, lineHeight 20. scrollOffset 40 puts the top at 100, and
            // scrollOffset 0 puts it at 60, so the line ends at the centre.
            rowY = y + (height >> 1) - KrcData.rowCounts[index] * this.lineHeight + this.scrollOffset;
            break;
          case 1:
          case 2:
            if (this.currentLine < 0)
              this.krcOffset = this.lineHeight;
            // krcOffset slides from lineHeight down to 0, which moves the line's top from the
            // centre to one row above it. It can also go further negative when a row boundary
            // restarts the slide.
            rowY = y + (height >> 1) - this.lineHeight + this.krcOffset;
            break;
          case 3:
            // Mode 3 shows one row: once the line has moved past word 0, the line is shifted up so
            // that currentRow lands at y.
            if (this.currentRow > 0 && this.currentWord != 0)
            {
              rowY = y - this.currentRow * this.lineHeight;
              break;
            }
            rowY = y;
            break;
          default:
            break;
          }
          g.setFont(this.font);
          int rows = KrcData.rowCounts[index];
          for (int row = 0; row < rows; row++)
          {
            // rowEnds holds the index of each row's last word, so end is exclusive. rowEnds [3, 7]
            // means row 0 holds words 0 to 3 and row 1 holds words 4 to 7.
            int end = KrcData.rowEnds[index][row] + 1;
            // The shift binds after the subtraction, so the row is centred by half of (width - row
            // width).
            int rowX = x + (width - KrcData.rowWidths[index][row] >> 1);
            int word = row == 0 ? 0 : KrcData.rowEnds[index][row - 1] + 1;
            StringBuffer buffer = new StringBuffer();
            // Stays empty unless currentWord falls in this row; then it holds the row's text up to
            // and including that word.
            String sung = "";
            for (; word < end; word++)
            {
              buffer.append(KrcData.words[index][word]);
              if (word == this.currentWord)
                sung = buffer.toString();
            }
            // Rows before currentRow are drawn fully highlighted. Rows from currentRow on are
            // drawn in the normal colour, with the sung prefix overlaid in the highlight colour.
            if (row >= this.currentRow)
            {
              // draw the row, then overlay the part already sung
              g.setColor(normalColor);
              g.drawString(buffer.toString(), rowX, rowY, 20);
              g.setColor(highlightColor);
              // Example: sung prefix 120 px, wordRemainWidth 30, so 90 px are highlighted. A width
              // of 0 or less, as with an empty prefix, highlights nothing. setClip then brings
              // back the full box for the next row.
              g.clipRect(rowX, rowY, this.textMeasurer.stringWidth(sung) - this.wordRemainWidth, this.lineHeight);
              g.drawString(sung, rowX, rowY, 20);
              g.setClip(x, y, width, height);
            }
            else
            {
              g.setColor(highlightColor);
              g.drawString(buffer.toString(), rowX, rowY, 20);
            }
            rowY += this.lineHeight;
          }
          int sideLines = (visibleLines - 1) / 2;
          g.setColor(normalColor);
          if (this.currentLine > 0)
          {
            int lineIndex = this.currentLine;
            // Before each step, prevY is one row below the last row of lineIndex. Subtracting both
            // line heights reaches the earlier line's top, and drawing its rows brings prevY back
            // to the top of lineIndex.
            int prevY = rowY;
            int first = Math.max(0, this.currentLine - sideLines);
            for (; lineIndex > first; lineIndex--)
            {
              prevY -= (KrcData.rowCounts[lineIndex - 1] + KrcData.rowCounts[lineIndex]) * this.lineHeight;
              int prevRows = KrcData.rowCounts[lineIndex - 1];
              for (int row = 0; row < prevRows; row++)
              {
                int start = row == 0 ? 0 : KrcData.rowEnds[lineIndex - 1][row - 1] + 1;
                int end = KrcData.rowEnds[lineIndex - 1][row] + 1;
                int rowX = x + (width - KrcData.rowWidths[lineIndex - 1][row] >> 1);
                StringBuffer buffer = new StringBuffer();
                for (int word = start; word < end; word++)
                  buffer.append(KrcData.words[lineIndex - 1][word]);
                g.drawString(buffer.toString(), rowX, prevY, 20);
                prevY += this.lineHeight;
              }
            }
          }
          g.setColor(normalColor);
          if (index + 1 < KrcData.words.length)
          {
            // rowY already points one row below the current line's last row, and with the top
            // anchor no advance is needed before the first row.
            int nextY = rowY;
            int last = Math.min(KrcData.words.length - 1, index + sideLines);
            for (int lineIndex = index; lineIndex < last; lineIndex++)
            {
              int nextRows = KrcData.rowCounts[lineIndex + 1];
              for (int row = 0; row < nextRows; row++)
              {
                int start = row == 0 ? 0 : KrcData.rowEnds[lineIndex + 1][row - 1] + 1;
                int end = KrcData.rowEnds[lineIndex + 1][row] + 1;
                int rowX = x + (width - KrcData.rowWidths[lineIndex + 1][row] >> 1);
                StringBuffer buffer = new StringBuffer();
                for (int word = start; word < end; word++)
                  buffer.append(KrcData.words[lineIndex + 1][word]);
                g.drawString(buffer.toString(), rowX, nextY, 20);
                nextY += this.lineHeight;
              }
            }
          }
          g.setClip(clipX, clipY, clipWidth, clipHeight);
          break;
        }
      default:
        break;
      }
    }
  }

  /**
   * Moves the tracking state to the given playback time; paint shows the result on the next
   * repaint.
   */
  public final void update(long time)
  {
    if (this.loaded && this.visible)
    {
      this.currentTime = AppState.toMillis(time);
      switch (this.format)
      {
      case 1:
        {
          long now = this.currentTime;
          int count = LrcReader.lyrics.length;
          // Scans only from currentLine forward, so the line index never goes back; going back
          // needs reset.
          for (int line = this.currentLine; line < count; line++)
          {
            long start = line < 0 ? 0L : LrcReader.times[line];
            long end = line == count - 1 ? Long.MAX_VALUE : LrcReader.times[line + 1];
            if (now >= start && now < end && this.currentLine != line)
            {
              this.lineDuration = end - start;
              this.currentLine = line;
              this.marqueeOffset = 0;
              break;
            }
          }
          if (this.currentLine >= 0)
          {
            if (this.lineDuration > 0L && this.currentLine + 1 < count)
            {
              long next = LrcReader.times[this.currentLine + 1];
              // Mode 0 interpolates linearly from the full line height down to 0. Example: next
              // 9000, now 6500, lineDuration 5000, 2 rows of 20 px gives 2500 * 40 / 5000 = 20.
              // The break skips the count-down below.
              this.scrollOffset = displayMode == 0 ? (int) ((next - now) * LrcReader.rowCounts[this.currentLine] * this.lineHeight / this.lineDuration) : LrcReader.rowCounts[this.currentLine] * this.lineHeight;
              this.lrcScrollRemaining = LrcReader.rowCounts[this.currentLine] * this.lineHeight;
              break;
            }
            if (this.lrcScrollRemaining > 0)
              this.scrollOffset = this.lrcScrollRemaining--;
          }
          return;
        }
      case 2:
        {
          long now = this.currentTime;
          if (this.currentLine >= 0 && this.shiftCountdown > 0)
          {
            // The slide lasts lineHeight / 2 updates, for example 10 updates for 20 px rows.
            this.shiftCountdown -= 2;
            this.krcOffset -= 2;
          }
          if (this.currentLine < KrcData.words.length)
          {
            // wordOffsets for a line has one more entry than its words, and the last entry is the
            // line's end relative to lineStarts. lineEnd is therefore the absolute time the last
            // word finishes; for index 0 or -1 it is 0.
            long lineEnd = this.currentLine > 0 ? KrcData.wordOffsets[this.currentLine][KrcData.words[this.currentLine].length] + KrcData.lineStarts[this.currentLine] : 0L;
            int line = this.currentLine;
            // A new line is taken only when now lies in [lineStarts[line], lineStarts[line + 1])
            // and the current line's last word has ended. This reads lineStarts[words.length], so
            // lineStarts needs one entry more than the number of lines.
            while (line < KrcData.words.length)
            {
              long start = line < 0 ? 0L : KrcData.lineStarts[line];
              long end = KrcData.lineStarts[line + 1];
              if (now < start || now >= end || now < lineEnd || this.currentLine == line)
              {
                line++;
                continue;
              }
              this.lineDuration = end - start;
              this.currentLine = line;
              this.currentRow = 0;
              this.currentWord = 0;
              // Both are set to lineHeight so the new line slides up by one row in modes 1 and 2.
              this.krcOffset = this.lineHeight;
              this.shiftCountdown = this.lineHeight;
              break;
            }
            // Past the end of the final line's last word, tracking stays on the last line at word
            // 0.
            if (this.currentLine > 0
                && now >= KrcData.wordOffsets[KrcData.words.length - 1][KrcData.words[KrcData.words.length - 1].length] + KrcData.lineStarts[KrcData.words.length - 1])
            {
              this.currentLine = KrcData.words.length - 1;
              this.currentWord = 0;
            }
          }
          if (this.currentLine >= 0)
          {
            if (this.lineDuration > 0L && this.currentLine < KrcData.words.length)
            {
              long next = KrcData.lineStarts[this.currentLine + 1];
              // Modes 1 and 2 hold the full height; modes 0 and 3 interpolate as in LRC, with 0
              // once the next line's start has passed.
              this.scrollOffset = displayMode != 0 && displayMode != 3 ? KrcData.rowCounts[this.currentLine] * this.lineHeight
                  : next < now ? 0 : (int) ((next - now) * KrcData.rowCounts[this.currentLine] * this.lineHeight / this.lineDuration);
            }
            else
            {
              this.scrollOffset = KrcData.rowCounts[this.currentLine] * this.lineHeight;
            }
          }
          if (this.currentLine >= 0)
          {
            long lineStart = KrcData.lineStarts[this.currentLine];
            int word = this.currentWord;
            while (word < KrcData.words[this.currentLine].length)
            {
              // Word windows are [wordOffsets[w], wordOffsets[w + 1]) plus lineStart. Example:
              // lineStart 10000, offsets [0, 400, 900] and now 10500 select word 1, with
              // wordDuration 500.
              long start = word < 0 ? 0L : KrcData.wordOffsets[this.currentLine][word] + lineStart;
              long end = KrcData.wordOffsets[this.currentLine][word + 1] + lineStart;
              if (now < start || now >= end)
              {
                word++;
                continue;
              }
              if (word != this.currentWord)
              {
                // Finds the row that holds the new word. When the word is a row's last word, the
                // slide countdown restarts, so krcOffset keeps falling by up to one more row. A
                // slide still running is first ended at 0.
                int rows = KrcData.rowCounts[this.currentLine];
                for (int row = 0; row < rows; row++)
                {
                  if (word < KrcData.rowEnds[this.currentLine][row])
                  {
                    this.currentRow = row;
                    break;
                  }
                  if (word == KrcData.rowEnds[this.currentLine][row])
                  {
                    if (this.shiftCountdown != 0)
                      this.krcOffset = 0;
                    this.shiftCountdown = this.lineHeight;
                    this.currentRow = row;
                    break;
                  }
                }
              }
              this.wordDuration = end - start;
              this.currentWord = word;
              break;
            }
            // Past the last word, the highlight stays on the last word.
            if (word >= KrcData.words[this.currentLine].length)
              this.currentWord = KrcData.words[this.currentLine].length - 1;
            if (this.wordDuration > 0L && this.currentWord < KrcData.words[this.currentLine].length)
            {
              long wordEnd = KrcData.wordOffsets[this.currentLine][this.currentWord + 1] + lineStart;
              if (displayMode == 2)
              {
                // The unsung share of the word's width follows the unsung share of its time.
                // Example: a 30 px word, wordDuration 500 and 200 ms left give 12 px. Mode 2
                // measures with secondaryFont, and the other modes with primaryFont.
                this.wordRemainWidth = (int) ((wordEnd - now) * secondaryFont.stringWidth(KrcData.words[this.currentLine][this.currentWord]) / this.wordDuration);
                break;
              }
              this.wordRemainWidth = (int) ((wordEnd - now) * primaryFont.stringWidth(KrcData.words[this.currentLine][this.currentWord]) / this.wordDuration);
              return;
            }
            // With no word timing, the remaining width shrinks by 1 px per update.
            this.wordRemainWidth--;
          }
          break;
        }
      default:
        break;
      }
    }
  }

  /**
   * Static, so it changes every view from their next update and paint.
   */
  public static void setDisplayMode(int mode)
  {
    displayMode = mode;
  }

  /**
   * Synchronized, so loads run one at a time. It frees the previous format's data, parses the new
   * file by its extension and precomputes rows for the given width. On success it shows the
   * lyrics; on failure it deletes the file.
   */
  public final synchronized void load(String path, int width, int height)
  {
    this.loaded = false;
    this.lyricsPath = path;
    primaryFont = Resources.fonts[Resources.lyricsArea[0]];
    secondaryFont = Resources.fonts[Resources.lyricsArea[1]];
    // The old data is freed by the format of the previous load, before format is overwritten
    // below.
    if (this.format == 1)
    {
      if (LrcReader.tags != null)
      {
        int i1 = 0;
        while (i1 < LrcReader.tags.length)
        {
          LrcReader.tags[i1] = null;
          ++i1;
        }
        LrcReader.tags = null;
      }
      if (LrcReader.lyrics != null)
      {
        int i1 = 0;
        while (i1 < LrcReader.lyrics.length)
        {
          LrcReader.lyrics[i1] = null;
          ++i1;
        }
        LrcReader.lyrics = null;
      }
      LrcReader.times = null;
      if (LrcReader.rowLengths != null)
      {
        int i1 = 0;
        while (i1 < LrcReader.rowLengths.length)
        {
          LrcReader.rowLengths[i1] = null;
          ++i1;
        }
        LrcReader.rowLengths = null;
      }
      LrcReader.rowCounts = null;
      System.gc();
    }
    else if (this.format == 2)
    {
      KrcData.clear();
    }
    this.font = primaryFont;
    // The measurer is built with the font only on the first load; later loads call clear on the
    // same object.
    if (this.textMeasurer != null)
      this.textMeasurer.clear();
    else
      this.textMeasurer = new TextMeasurer(this.font);
    boolean ok;
    // The extension test is case-sensitive, so any other suffix is rejected.
    if (path.endsWith(".lrc"))
    {
      this.format = 1;
      if (ok = LrcReader.loadFile(path))
      {
        Font lineFont = this.font;
        int maxWidth = width;
        LrcReader.rowLengths = new int[LrcReader.lyrics.length][];
        LrcReader.rowCounts = new int[LrcReader.lyrics.length];
        int i2 = LrcReader.lyrics.length;
        int i3 = 0;
        // wrap every line to the view width
        while (i3 < i2)
        {
          // Each stored row length lets paint slice the line back into rows. A line wrapped into
          // segments of lengths 12 and 5 gives rowCounts 2 and rowLengths [12, 5], drawn as
          // substrings (0, 12) and (12, 17).
          Vector segments = AppState.wrapText(LrcReader.lyrics[i3], lineFont, maxWidth, " /,.!?，。！？");
          LrcReader.rowCounts[i3] = segments.size();
          LrcReader.rowLengths[i3] = new int[segments.size()];
          int i4 = segments.size();
          int i5 = 0;
          while (i5 < i4)
          {
            LrcReader.rowLengths[i3][i5] = ((String) segments.elementAt(i5)).length();
            ++i5;
          }
          segments.removeAllElements();
          ++i3;
        }
      }
    }
    else if (path.endsWith(".krc"))
    {
      this.format = 2;
      if (ok = KrcData.load(path))
        ok = KrcData.layout(width, this.font);
    }
    else
    {
      ok = false;
      this.format = -1;
      System.out.println("无适配的格式!!");
    }
    if (20 < Resources.fontHeights[Resources.lyricsArea[1]])
      this.lineHeight = Resources.fontHeights[Resources.lyricsArea[1]];
    else
      this.lineHeight = 20;
    // Every load, successful or not, starts tracking before the first line.
    reset();
    if (ok)
    {
      this.loaded = true;
      this.visible = true;
    }
    else
    {
      // lyricsPath was set at the start, so the file just tried is deleted from disk.
      deleteLyrics();
      AppState.showToast(AppConfig.tips[18], 20);
    }
  }

  /**
   * Does nothing before any load. Otherwise it hides the view and deletes the file; the path is
   * encoded unless plain names are configured.
   */
  public final void deleteLyrics()
  {
    if (this.lyricsPath != null)
    {
      this.loaded = false;
      this.visible = false;
      if (AppConfig.plainNames)
      {
        FileControl.deleteFile(this.lyricsPath);
      }
      else
      {
        FileControl.deleteFile(PathEncoder.encode(this.lyricsPath, false));
      }
    }
  }

  /**
   * Modes 2 and 3 skip the local lookup. Sources 0 and 2 look for KRC first, and source 2 retries
   * once with LRC. Each round tries the file named after the song and then the same name under the
   * download root's lyrics folder. The first file found is loaded with width
   * Resources.lyricsArea[2]. Otherwise, unless offline, a fetch thread is started.
   */
  public final void fetch(SongInfo song, long time, int source, int mode)
  {
    if (song == null)
      return;
    // Stops paint and update until new lyrics load.
    this.loaded = false;
    if ((mode != 2) && (mode != 3))
    {
      int useKrc = (source == 0) || (source == 2) ? 1 : 0;
      // look for a local lyrics file before going online
      while (true)
      {
        String str = AppState.lyricsFileName(song.path, useKrc != 0 ? "krc" : "lrc");
        if (!AppConfig.plainNames)
          str = PathEncoder.encode(str, true);
        if (FileControl.exists(str))
        {
          load(str, Resources.lyricsArea[2], 20);
          return;
        }
        System.out.println(new StringBuffer().append("目录").append(str).append("找不到歌词").toString());
        String altStr = AppState.pathIn(str, new StringBuffer().append(AppConfig.downloadRoot).append("KuGou/lyrics/").toString());
        if (!AppConfig.plainNames)
          altStr = PathEncoder.encode(altStr, true);
        if (FileControl.exists(altStr))
        {
          load(altStr, Resources.lyricsArea[2], 20);
          return;
        }
        System.out.println(new StringBuffer().append("目录").append(altStr).append("找不到歌词").toString());
        if ((source == 2) && (useKrc != 0))
        {
          useKrc = 0;
          continue;
        }
        break;
      }
    }
    if (AppConfig.offline)
    {
      AppState.showToast(AppConfig.tips[11], 50);
      return;
    }
    this.fetchThread = new Thread(new LyricFetchTask(this, song, source, mode, time));
    if (this.fetchThread != null)
    {
      this.fetchThread.setPriority(Thread.MAX_PRIORITY);
      this.fetchThread.start();
    }
  }

  /**
   * Clears the shared status and cancels the timer and the download. Lyrics stay shown only in
   * display mode 2. The thread reference is dropped, but the thread is not stopped.
   */
  public final void stop()
  {
    AppState.resetState();
    AppConfig.statusText = "";
    if (displayMode != 2)
    {
      this.loaded = false;
      this.visible = false;
    }
    if (this.timer != null)
    {
      this.timer.cancel();
      this.timer = null;
    }
    if (this.downloader != null)
      this.downloader.close();
    if (this.fetchThread != null)
      this.fetchThread = null;
    AppConfig.busyIndicator = false;
  }

  public final boolean isIdle()
  {
    if ((this.fetchThread != null) && (this.fetchThread.isAlive()))
      return false;
    return true;
  }

  /**
   * Synchronized, so queries run one at a time. It builds the request URL, opens it with the
   * shared downloader and reads start tags into the parser's reused result. It returns that result
   * even after a parse or read error, and null when the stream could not be opened. The downloader
   * is closed on every path that returns.
   */
  private synchronized LyricsInfo queryLyricsInfo(SongInfo song)
  {
    LyricsInfo info = null;
    boolean hasTags = true;
    String name = song.path;
    String singer = song.displayArtist;
    String title = song.displayTitle;
    if ((singer == null) || (title == null))
    {
      // Without both display tags, title and artist come from splitting the song, whose index 0 is
      // the title and index 1 the artist, and hasTags is reported as false.
      singer = ListItem2.splitTitleArtist(song, true)[1];
      title = ListItem2.splitTitleArtist(song, true)[0];
      hasTags = false;
    }
    String url;
    log(url = ApiHelper.buildSongKrcUrl(AppState.displayName(name), singer, title, 21100, hasTags));
    try
    {
      InputStream stream;
      if ((stream = this.downloader.openStream(url, AppConfig.connectOptions)) != null)
      {
        log("解析XML");
        LyricsXmlParser handler = this.responseParser;
        if (handler.parser != null && handler.result != null && stream != null)
        {
          LyricsInfo result = handler.result;
          // These four fields are cleared per query; userId and updateVersion keep their last
          // values until a matching tag sets them.
          result.errorCode = null;
          result.errorDesc = null;
          result.updateUrl = null;
          result.krcUrl = null;
          try
          {
            handler.parser.setInput(stream, null);
            // 1 = end of document, 2 = start tag
            while (handler.parser.next() != 1)
            {
              switch (handler.parser.eventType)
              {
              case 2:
                {
                  String tag = handler.parser.name;
                  LyricsXmlParser.log(handler.parser.name);
                  if (tag != null)
                  {
                    // errcode supplies val and desc; krc supplies the download url; update
                    // supplies version and url; IdUser supplies val.
                    if (tag.equals("errcode"))
                    {
                      int count = handler.parser.attributeCount;
                      if (count > 0)
                      {
                        for (int i = 0; i < count; i++)
                        {
                          String attr = handler.parser.getAttributeName(i);
                          if (attr.equals("val"))
                            handler.result.errorCode = handler.parser.getAttributeValue(i);
                          else if (attr.equals("desc"))
                            handler.result.errorDesc = handler.parser.getAttributeValue(i);
                        }
                      }
                    }
                    else if (tag.equals("ImgSinger"))
                    {
                      int count = handler.parser.attributeCount;
                      if (count > 0)
                      {
                        for (int i = 0; i < count; i++)
                        {
                          String attr = handler.parser.getAttributeName(i);
                          if (attr.equals("Singer"))
                            handler.parser.getAttributeValue(i);
                          else if (attr.equals("song"))
                            handler.parser.getAttributeValue(i);
                        }
                      }
                    }
                    else if (tag.equals("krc"))
                    {
                      int count = handler.parser.attributeCount;
                      if (count > 0)
                      {
                        for (int i = 0; i < count; i++)
                        {
                          String attr = handler.parser.getAttributeName(i);
                          if (attr.equals("url"))
                            handler.result.krcUrl = handler.parser.getAttributeValue(i);
                        }
                      }
                    }
                    else if (tag.equals("update"))
                    {
                      int count = handler.parser.attributeCount;
                      if (count > 0)
                      {
                        for (int i = 0; i < count; i++)
                        {
                          String attr = handler.parser.getAttributeName(i);
                          if (attr.equals("val"))
                            handler.result.updateVersion = handler.parser.getAttributeValue(i);
                          else if (attr.equals("url"))
                            handler.result.updateUrl = handler.parser.getAttributeValue(i);
                        }
                      }
                    }
                    else
                    {
                      int count;
                      if (tag.equals("IdUser") && (count = handler.parser.attributeCount) > 0)
                      {
                        for (int i = 0; i < count; i++)
                        {
                          String attr = handler.parser.getAttributeName(i);
                          if (attr.equals("val"))
                            handler.result.userId = handler.parser.getAttributeValue(i);
                        }
                      }
                    }
                  }
                  break;
                }
              default:
                break;
              }
            }
          }
          catch (ParseException parseException)
          {
            // Values read before the error stay in the result, which is still returned.
            LyricsXmlParser.log(parseException.toString());
          }
          catch (IOException ioException)
          {
            LyricsXmlParser.log(ioException.toString());
          }
        }
        // The same object is returned on every call, so callers see it refilled by the next query.
        info = this.responseParser.result;
        stream.close();
      }
      else
      {
        log("连接失败");
      }
    }
    catch (Exception exception)
    {
      // Any failure while opening, parsing or closing ends here; info is null if it was not yet
      // assigned.
      if (this.downloader != null)
        this.downloader.close();
      return info;
    }
    if (this.downloader != null)
      this.downloader.close();
    return info;
  }

  public final boolean isVisible()
  {
    return this.visible;
  }

  /**
   * Decodes pairs of uppercase hex digits into bytes, returning null for null input. Example:
   * "0A1F" gives {10, 31}.
   */
  public static byte[] hexToBytes(String hex)
  {
    if (hex == null)
      return null;
    byte[] bytes = null;
    String digits = "0123456789ABCDEF";
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    try
    {
      int i1 = 0;
      while (i1 < hex.length())
      {
        // The first digit of each pair is the high nibble, shifted left by 4; the second is added
        // as the low nibble.
        output.write((digits.indexOf(hex.charAt(i1)) << 4) + digits.indexOf(hex.charAt(i1 + 1)));
        i1 += 2;
      }
      output.flush();
      bytes = output.toByteArray();
      output.close();
    }
    catch (UnsupportedEncodingException encodingException)
    {
      log(new StringBuffer().append("解码字符串失败!!编码格式不被支持.").append(encodingException.toString()).toString());
    }
    catch (IOException ioException)
    {
      log(new StringBuffer().append("解码字符串失败!!读取错误.").append(ioException.toString()).toString());
    }
    return bytes;
  }

  private static void log(String message)
  {
    System.out.println(new StringBuffer().append("Lyrics@").append(message).toString());
  }

  /**
   * Static access to the private synchronized query for callers outside the instance.
   */
  static LyricsInfo requestLyricsInfo(LyricsView view, SongInfo song)
  {
    return view.queryLyricsInfo(song);
  }

  static void debug(String message)
  {
    log(message);
  }

  /**
   * Gives other code the shared downloader that stop and queryLyricsInfo close.
   */
  static Downloader downloaderOf(LyricsView view)
  {
    return view.downloader;
  }
}
