// Stand-in for the phone's JSR-234 (AMMS) global manager: these machines lack AMMS, so it hands out one
// global equalizer (EqualizerControl stand-in) that keeps its state; any other control is not supported.
package javax.microedition.amms;

import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.media.Control;

public class GlobalManager {
    private static EqualizerControl equalizer;

    /**
     * A null type gives null here; AMMS throws IllegalArgumentException.
     */
    public static Control getControl(String controlType) {
        if ("javax.microedition.amms.control.audioeffect.EqualizerControl".equals(controlType)) {
            if (equalizer == null) {
                equalizer = new EqualizerControl();
            }
            return equalizer;
        }
        return null;
    }
}
