// Stand-in for the phone's JSR-234 (AMMS) equalizer control: these machines lack AMMS, so it is a plain
// 5-band equalizer (levels in millibels, -1200..1200) that keeps its state (enabled, band levels) for the
// callers (and tests) to see. The audio itself is not filtered.
package javax.microedition.amms.control.audioeffect;

import javax.microedition.media.Control;

public class EqualizerControl implements Control {
    public boolean enabled;
    public final int[] levels = new int[5];

    public void setEnabled(boolean enable) {
        enabled = enable;
    }

    public int getNumberOfBands() {
        return levels.length;
    }

    public int getMaxBandLevel() {
        return 1200;
    }

    public int getMinBandLevel() {
        return -1200;
    }

    public void setBandLevel(int level, int band) {
        if (band < 0 || band >= levels.length || level < getMinBandLevel() || level > getMaxBandLevel()) {
            throw new IllegalArgumentException("band " + band + " level " + level);
        }
        levels[band] = level;
    }
}
