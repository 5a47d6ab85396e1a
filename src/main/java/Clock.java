/**
 * Frame timing and the keypad. The canvas reports key presses and releases here and calls tick()
 * once per frame; the game reads the keys held (keyDir), the keys pressed since the last game tick
 * (takeHits) and the length of the last frame.
 */
public class Clock {
    // Key bits: 1 up, 2 down, 4 left, 8 right, 16 fire
    public static int keyDir;
    private static int keyHits;
    private static long lastTick;
    private static int delta = 83;

    // MIDP key code to key bit; 0 for keys the game does not use
    public static int translateKey(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57)
            return GameMidlet.keyBytes[keyCode - 48];
        // Arrow and select keys of the phone (and of the emulator) report these negative codes.
        switch (keyCode) {
            case -1: return 1;
            case -2: return 2;
            case -3: return 4;
            case -4: return 8;
            case -5: return 16;
            default: return 0;
        }
    }

    public static void keyPressed(int keyCode) {
        int key = translateKey(keyCode);
        keyDir |= key;
        keyHits |= key;
    }

    public static void keyReleased(int keyCode) {
        keyDir &= ~translateKey(keyCode);
    }

    // keys pressed since the previous call, so a tap shorter than a tick still counts once
    public static int takeHits() {
        int hits = keyHits;
        keyHits = 0;
        return hits;
    }

    public static void tick() {
        long now = System.currentTimeMillis();
        if (lastTick != 0)
            delta = (int) (now - lastTick);
        lastTick = now;
    }

    // milliseconds the last frame took
    public static int deltaMillis() {
        return delta;
    }

    public static int frameTime() {
        return deltaMillis();
    }
}
