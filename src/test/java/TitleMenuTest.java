import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Title menu: help, about and quit and back; the menu's wrap, the help pages, key names, keypad words. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {
    private static int selected() throws Exception {
        return ((Integer) Phone.call("menuSelection")).intValue();
    }

    /**
     * Presses DOWN (row - current + 6) % 6 times, so going from row 4 to row 1 takes 3 presses
     * around the wrap, then checks where the cursor landed.
     */
    private static void select(int row) throws Exception {
        for (int n = (row - selected() + 6) % 6; n > 0; n--) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(row, selected());
    }

    private static int intOf(String field) throws Exception {
        return ((Integer) Phone.get(field)).intValue();
    }

    /**
     * Polls every 20 ms and fails with the given message after 10 s.
     */
    private static void waitUntil(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call().booleanValue()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(what);
            }
            Thread.sleep(20);
        }
    }

    @Test
    public void a_helpAboutAndQuitOpenFromTheTitleMenuAndLeadBack() throws Exception {
        Phone.startAtTitle();
        int[][] rowToScreen = {{3, 5}, {4, 6}, {5, 7}};
        for (int[] entry : rowToScreen) {
            select(entry[0]);
            Phone.press(Phone.FIRE);
            Phone.waitScreen(entry[1]);
            Phone.press(Phone.RIGHT_SOFT); // back; "no" on the quit question
            Phone.waitScreen(2);
            assertEquals("the title menu comes back on the entry left", entry[0], selected());
        }
    }

    @Test
    public void b_menuWrapsHighlightFollowsAndKeysWaitForTransitions() throws Exception {
        Phone.startAtTitle();
        select(0);
        // UP from row 0 wraps to the last row, 5.
        Phone.press(Phone.UP);
        assertEquals(5, selected());
        waitUntil("highlight settles", () -> ((Integer) Phone.call("scrollSign")).intValue() == 0);
        // menuCursor uses a 16-bit fraction; once scrolling stops, wrapping it into 0..6 << 16
        // gives exactly 5 << 16.
        assertEquals(5 << 16, ((Integer) Phone.call("wrapInt", Phone.get("menuCursor"), 0, 6 << 16)).intValue());
        Phone.press(Phone.DOWN);
        assertEquals(0, selected());
        // While animRemaining is positive the DOWN press is ignored; it is cleared straight after
        // so later keys count.
        Phone.set("animRemaining", 1000);
        Phone.press(Phone.DOWN);
        Phone.set("animRemaining", 0);
        assertEquals("key dropped while a transition runs", 0, selected());
    }

    @Test
    public void c_helpPagesTurnBothWaysAndLongTextScrolls() throws Exception {
        Phone.startAtTitle();
        select(3);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(5);
        assertEquals(Phone.call("getString", 55), Phone.get("title"));
        assertEquals(4, ((String[]) Phone.get("labelNames")).length);
        // RIGHT and LEFT_SOFT both turn forward, and layoutState holds the page index.
        Phone.press(Phone.RIGHT);
        assertEquals(1, intOf("layoutState"));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(2, intOf("layoutState"));
        // From page index 2, three LEFT presses go to 1, then 0, then wrap to 3.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals("left from page 1 wraps to the last", 3, intOf("layoutState"));
        String[] texts = (String[]) Phone.get("bodyTexts");
        assertTrue(texts[0].startsWith((String) Phone.call("getString", 83)));
        assertTrue("the racing page names the soft key, which pauses a race", texts[1].endsWith("Soft key: pause"));
        // Thirty short words and numbers make page 0 longer than its box before setPage lays it
        // out again.
        StringBuffer longText = new StringBuffer();
        for (int i = 0; i < 30; i++) {
            longText.append("line ").append(i).append(' ');
        }
        texts[0] = longText.toString();
        Phone.call("setPage", 0);
        assertTrue("text longer than the box gets a scrollbar", ((Boolean) Phone.get("spritesReady")).booleanValue());
        // Clock.keyDir is set directly: 2 scrolls down until spriteState reaches spriteCount, 1
        // scrolls back to 0, and 0 stops scrolling.
        Clock.keyDir = 2;
        waitUntil("scrolls down", () -> intOf("spriteCount") > 0 && intOf("spriteState") == intOf("spriteCount"));
        Clock.keyDir = 1;
        waitUntil("scrolls back up", () -> intOf("spriteCount") == 0 && intOf("spriteState") == 0);
        Clock.keyDir = 0;
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(2);
    }

    @Test
    public void d_keyPlaceholdersBecomeKeyNames() throws Exception {
        Phone.startAtTitle();
        StringBuffer names = new StringBuffer();
        // Texts 83 to 89 joined by commas must equal the expansion of the seven placeholders in
        // the same order, from %L as text 83 to %K as text 89.
        for (int id = 83; id <= 89; id++) {
            names.append(Phone.call("getString", id)).append(id < 89 ? "," : "");
        }
        assertEquals(names.toString(), Phone.call("expandKeyNames", "%L,%R,%U,%D,%F,%A,%K"));
    }

    @Test
    public void e_keypadWordsReachCheckCheatAndShowTheirNotice() throws Exception {
        Phone.startAtTitle();
        // The live progress array; index 1 counts the matched keys of the word being typed.
        int[] progress = (int[]) Phone.get("cheatProgress");
        Phone.press('7'); // R of ROADRUNNER, from the canvas
        assertEquals(1, progress[1]);
        Phone.call("checkCheat", (int) '1');
        assertEquals("a wrong key restarts the word", 0, progress[1]);
        for (char c : "5673".toCharArray()) { // LOSE outside a race: refused, no notice
            Phone.call("checkCheat", (int) c);
        }
        // -1 means no word has been accepted.
        assertEquals(-1, intOf("cheatMatched"));
        assertFalse((Boolean) Phone.call("isCheatActive"));
        for (char c : "539627837".toCharArray()) { // KEYMASTER
            Phone.call("checkCheat", (int) c);
        }
        // KEYMASTER matches as word 0 and starts a notice; the wait checks that the notice ends on
        // its own and the title menu stays.
        assertEquals(0, intOf("cheatMatched"));
        assertTrue((Boolean) Phone.call("isCheatActive"));
        waitUntil("the notice ends", () -> !((Boolean) Phone.call("isCheatActive")).booleanValue());
        assertEquals(2, Phone.screen());
    }

    @Test
    public void z_yesOnTheQuitQuestionEndsTheMidlet() throws Exception {
        Phone.startAtTitle();
        select(5);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(7);
        // LEFT_SOFT answers yes; the wait ends once the emulator no longer reports this MIDlet as
        // current.
        Phone.press(Phone.LEFT_SOFT);
        waitUntil("the MIDlet ends", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != GameMidlet.instance);
    }
}
