/** Key state of a list screen (store, album, search): the key pressed this tick, the key held down, how long. */
class HeldKey {
    int firedKey;
    int pressedKey;
    int holdTicks;

    public final void keyPressed(int key) {
        firedKey = key;
        pressedKey = key;
        holdTicks = 0;
    }

    public final void keyReleased() {
        pressedKey = 0;
        holdTicks = 0;
    }

    /** The key to act on this tick: the one pressed, or up/down again while held past longPressTicks. */
    final int nextKey() {
        int key = firedKey;
        firedKey = 0;
        if (key == 0 && (pressedKey == -1 || pressedKey == -2) && holdTicks++ > AppConfig.longPressTicks) {
            key = pressedKey;
        }
        return key;
    }
}
