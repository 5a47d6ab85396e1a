/**
 * Time the game advanced by in the last frame, in milliseconds.
 */
public class GameClock {
    /**
     * Gives the measured length of the last frame, which is 83 ms at first.
     */
    public static int elapsed() {
        return Clock.deltaMillis();
    }
}
