/*
 * Describes a slider with a position, a track length, a level out of levelMax, and knob, track and
 * fill images. Whenever setLevel runs, it rescales the fill image to match the level.
 */
import javax.microedition.lcdui.Image;

public final class ScaledImage {
    public boolean selected;

    public ScaledImage() {
        trackLength = 220;
        level = 50;
        levelMax = 100;
        offset = 0;
        selected = false;
        selectedKnob = null;
        knob = null;
        track = null;
        fill = null;
        fillVisible = true;
    }

    public int x;
    public int y;
    public int trackLength;
    public int level;
    public int levelMax;
    public int offset;
    public Image selectedKnob;
    public Image knob;
    public Image track;
    public Image fill;
    public boolean fillVisible;
    private Image source; // 第一次缩放前的原图
    public final void setLevel(int value) {
        level = value;
        if (level > 0) {
            if (source == null) {
                source = fill;
            }
            // The first fill image is kept in source, and every later scaling starts from it and
            // keeps its width; the defaults give 220 * 50 / 100 = 110 for the other size.
            fill = ImageScaler.scale(source, source.getWidth(),
                    (trackLength * level) / levelMax, 0);
            fillVisible = true;
        } else {
            fillVisible = false;
        }
    }
}
