/*
 * Checks what pausing does to a race and what each pause-menu entry leads to. While the menu
 * shows, the race clock, phase and countdown stay where they stopped. pauseGame has no effect at
 * the title menu or when the game is already paused. Every test starts from the shared emulator's
 * title menu and returns there for the next.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.Test;

/** Pausing a race: the soft key and a hidden canvas open the pause menu (screen 24); its entries. */
public class PauseTest {
    private static int num(String field) throws Exception {
        return ((Integer) Phone.get(field)).intValue();
    }

    // from the pause menu: move the cursor down to an entry (the list wraps) and pick it
    private static void pick(int entry, int screen) throws Exception {
        // DOWN presses needed in the five-entry wrapping list: (entry - current + 5) % 5, so going
        // from entry 3 to entry 1 takes (1 - 3 + 5) % 5 = 3 presses.
        for (int n = (entry - ((Integer) Phone.call("menuSelection")).intValue() + 5) % 5; n > 0; n--) {
            Phone.press(Phone.DOWN);
        }
        // FIRE waits, for up to 10 s, until scrollSign is 0 and the highlight has stopped moving.
        long end = System.currentTimeMillis() + 10000;
        while (((Integer) Phone.call("scrollSign")).intValue() != 0) {
            assertTrue("the highlight settles", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        Phone.press(Phone.FIRE);
        Phone.waitScreen(screen);
    }

    // pause menu -> quit -> yes -> the course menu, then back to the title menu
    private static void quitToTitle() throws Exception {
        // Entry 4 is quit and screen 27 asks the question; yes leads to the course menu on screen
        // 20, and two backs reach the title.
        pick(4, 27);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(20);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(10);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(2);
    }

    /**
     * Returns after 20 s even if the clock never started; the test's time > 0 assertion catches
     * that.
     */
    private static void waitClock() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (num("raceTime") == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    @Test
    public void raceIsPausedBySoftKeyAndByHidingAndEachEntryWorks() throws Exception {
        Phone.toRace();
        waitClock();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(24);
        int time = num("raceTime");
        assertTrue(time > 0);
        pick(3, 25); // help
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(24);
        assertEquals(3, ((Integer) Phone.call("menuSelection")).intValue()); // the cursor stays
        // In a race the options menu has only the two actions 41 and 43, and its first label shows
        // menuSelB through onOffLabel.
        pick(2, 3); // options: only the entries that stay in a race
        assertArrayEquals(new int[] {41, 43}, (int[]) Phone.get("menuActions"));
        assertEquals(Phone.call("format1", Phone.call("getString", 38),
                Phone.call("onOffLabel", Phone.get("menuSelB"))), ((String[]) Phone.get("menuItems"))[0]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(24);
        // Time spent in help and options did not move the clock.
        assertEquals(time, num("raceTime"));
        Phone.press(Phone.RIGHT_SOFT); // resume: the race screen shows the time it stopped at
        // Polls every 5 ms so the clock is read as soon as screen 28 has focus, before
        // waitScreen's extra 200 ms.
        long end = System.currentTimeMillis() + 20000;
        while (Phone.screen() != 28) {
            assertTrue("the race screen comes back", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        assertEquals(time, num("raceTime"));
        Phone.waitScreen(28);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(24);
        pick(1, 26); // restart, yes: the same race from the grid
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(14);
        assertEquals(0, num("raceTime"));
        Display display = Display.getDisplay(GameMidlet.instance);
        Displayable canvas = display.getCurrent();
        display.setCurrent(new Form("call")); // a second Displayable hides the canvas
        Phone.waitScreen(24);
        // Phone.press casts the current Displayable to Clock, so the loop waits for the canvas to
        // be back before the next key.
        display.setCurrent(canvas);
        end = System.currentTimeMillis() + 20000;
        while (display.getCurrent() != canvas) {
            assertTrue("the canvas comes back", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        quitToTitle();
        // After quitting, mode is 0, musicTrack is 66, and both sprites and figures[0] are null.
        assertEquals(0, num("mode"));
        assertEquals(66, num("musicTrack"));
        assertNull(Phone.get("sprites"));
        assertNull(((Object[]) Phone.get("figures"))[0]);
    }

    @Test
    public void pauseOnlyInRaceOnceUntilClearedWithFrozenCountdown() throws Exception {
        Phone.startAtTitle();
        // At the title menu the call changes nothing: screen 2 stays and paused is false.
        Phone.call("pauseGame");
        assertEquals(2, Phone.screen());
        assertEquals(Boolean.FALSE, Phone.get("paused"));
        Phone.toRace();
        Phone.call("pauseGame");
        Phone.waitScreen(24);
        int state = num("racePhase"), phase = num("phaseTicks"), menu = num("focusedItem");
        assertTrue(state < 5);
        // After 300 ms of pause, racePhase and phaseTicks still hold their values.
        Thread.sleep(300);
        assertEquals(state, num("racePhase"));
        assertEquals(phase, num("phaseTicks"));
        Phone.call("pauseGame");
        assertEquals(menu, num("focusedItem"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(28);
        // a one-phone race on a course with three checkpoint lines still pauses by the soft key
        Object lines = Phone.get("gameState");
        // gameState is 3 only for this key press and is restored straight after, so the rest of
        // the race keeps its own value.
        Phone.set("gameState", Integer.valueOf(3));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.set("gameState", lines);
        Phone.waitScreen(24);
        quitToTitle();
    }
}
