// Stand-in for the phone's media player: the VolumeControl of a LinePlayer. Keeps level (0-100) and mute,
// and sets them as gain (dB) / mute on the player's audio line where the line has those controls.
package javax.microedition.media;

import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;

/**
 * Keeps level and mute under this object's lock and applies them to the player's line: level 50
 * gives 20·log10(0.5) ≈ −6.02 dB, clamped to the gain range, while level 0 or mute gives minimum
 * gain.
 */
final class LineVolume implements VolumeControl {
    private final LinePlayer player;
    private int level = 100;
    private boolean muted;

    LineVolume(LinePlayer player) {
        this.player = player;
    }

    public int setLevel(int level) {
        Line line = player.line();
        synchronized (this) {
            this.level = Math.max(0, Math.min(100, level));
            apply(line);
        }
        player.fire(PlayerListener.VOLUME_CHANGED, this);
        return this.level;
    }

    public synchronized int getLevel() {
        return level;
    }

    public void setMute(boolean mute) {
        Line line = player.line();
        synchronized (this) {
            muted = mute;
            apply(line);
        }
        player.fire(PlayerListener.VOLUME_CHANGED, this);
    }

    public synchronized boolean isMuted() {
        return muted;
    }

    synchronized void apply(Line line) {
        if (line == null) {
            return;
        }
        if (line.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
            FloatControl gain = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
            float db = level == 0 || muted ? gain.getMinimum() : (float) (20 * Math.log10(level / 100.0));
            gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), db)));
        }
        if (line.isControlSupported(BooleanControl.Type.MUTE)) {
            ((BooleanControl) line.getControl(BooleanControl.Type.MUTE)).setValue(muted);
        }
    }
}
