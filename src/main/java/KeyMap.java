/**
 * Menu actions are the same key bits the game reads: 1 up, 2 down, 4 left, 8 right, 16 fire.
 */
public class KeyMap {
    public static int toAction(int keyCode) {
        // A key the game does not use gives action 0.
        return Clock.translateKey(keyCode);
    }
}
