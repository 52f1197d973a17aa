// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DeviceControl): these machines have no
// backlight to drive, so it only keeps the last light level set, for the callers (and tests) to see.
package com.nokia.mid.ui;

public class DeviceControl {
    /** Last level passed to setLights (0..100); -1 until the first call. */
    public static int lightLevel = -1;
    /** Number of setLights calls so far. */
    public static int calls;

    public static void setLights(int num, int level) {
        if (level < 0 || level > 100) {
            throw new IllegalArgumentException("level " + level);
        }
        lightLevel = level;
        calls++;
    }
}
