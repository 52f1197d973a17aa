import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The visualisation on the player screen: a row of level bars that dance while the track plays and
 * fall back (with their peak marks) when it stops. MMAPI gives no access to the samples, so the bar
 * levels are drawn at random each tick, as phone players of this kind do.
 */
public final class SpectrumView {
    private static final int BAR_WIDTH = 4;
    private static final int GAP = 2;
    private final int width;
    private final int barHeight;
    private final int[] levels;
    private final int[] peaks;
    private final Random random = new Random();
    private boolean playing;

    public SpectrumView(int width, int height) {
        this.width = width;
        this.barHeight = Math.max(8, height / 10);
        this.levels = new int[Math.max(1, (width - 12) / (BAR_WIDTH + GAP))];
        this.peaks = new int[this.levels.length];
    }

    public final void setPlaying(boolean playing) {
        this.playing = playing;
    }

    /** Clears the bars (a new track starts or the visualisation is switched). */
    public final void reset() {
        for (int i = 0; i < this.levels.length; i++) {
            this.levels[i] = 0;
            this.peaks[i] = 0;
        }
    }

    /** One animation step: new levels while playing, else the bars sink; peaks fall one pixel. */
    public final void tick() {
        for (int i = 0; i < this.levels.length; i++) {
            if (this.playing) {
                int target = this.random.nextInt(this.barHeight + 1);
                this.levels[i] = (this.levels[i] + target) / 2;
            } else if (this.levels[i] > 0) {
                this.levels[i]--;
            }
            if (this.levels[i] >= this.peaks[i]) {
                this.peaks[i] = this.levels[i];
            } else if (this.peaks[i] > 0) {
                this.peaks[i]--;
            }
        }
    }

    /** Draws the bars with their bottom edge at y + bar height, starting at x. */
    public final void paint(Graphics g, int x, int y) {
        int bottom = y + this.barHeight;
        for (int i = 0; i < this.levels.length; i++) {
            int barX = x + i * (BAR_WIDTH + GAP);
            if (barX + BAR_WIDTH > this.width) {
                break;
            }
            g.setColor(0x33CC33);
            g.fillRect(barX, bottom - this.levels[i], BAR_WIDTH, this.levels[i]);
            g.setColor(0xFFFFFF);
            g.fillRect(barX, bottom - this.peaks[i] - 1, BAR_WIDTH, 1);
        }
    }
}
