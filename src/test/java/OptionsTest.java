/*
 * Checks the options screen opened from the title menu: the vibration and sound toggles, the
 * language choice and the career reset, and that settings return after a restart or fall back to
 * defaults. Labels are checked against getString texts joined by format1. The record stores are
 * also read directly through the MIDP RecordStore API.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class OptionsTest {
    private static int selection() throws Exception {
        return ((Integer) Phone.call("menuSelection")).intValue();
    }

    /** Moves the menu cursor down to the entry at this index, as a player would. */
    private static void choose(int index) throws Exception {
        // Only DOWN is pressed, until the cursor index matches the target.
        while (selection() != index) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    private static String item(int i) throws Exception {
        return ((String[]) Phone.get("menuItems"))[i];
    }

    private static String text(int n) throws Exception {
        return (String) Phone.call("getString", n);
    }

    private static void openOptionsFromTitle() throws Exception {
        Phone.startAtTitle();
        choose(2);
        Phone.waitScreen(3);
    }

    @Test
    public void switchedSettingAndLanguageSurviveRestart() throws Exception {
        openOptionsFromTitle();
        // Vibration starts on; entry 2 switches it.
        assertEquals(Boolean.TRUE, Phone.get("vibrationOn"));
        choose(2);
        assertEquals(Boolean.FALSE, Phone.get("vibrationOn"));
        // With vibration off, the label joins text 39 with text 41.
        assertEquals(Phone.call("format1", text(39), text(41)), item(2));
        // Entry 3 opens the language list on screen 4; entry 1 there picks German and returns to
        // options with the cursor still on the language entry.
        choose(3);
        Phone.waitScreen(4);
        choose(1);
        Phone.waitScreen(3);
        assertEquals("Sprache: Deutsch", item(3));
        assertEquals(3, selection());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(2);

        // Restart: the values loadSettings reads are cleared, then the start path runs again.
        Phone.set("language", Integer.valueOf(0));
        Phone.set("vibrationOn", Boolean.TRUE);
        // Rerunning the start path: dispatchEvent reads the stored settings back, so vibration is
        // off again before any screen shows.
        Phone.call("loadStrings", 73);
        Phone.call("dispatchEvent", 1);
        assertEquals(Boolean.FALSE, Phone.get("vibrationOn"));
        // The start screen's cursor opens on entry 1, the language stored before, so FIRE keeps
        // German.
        Phone.call("startAnimation", 29, 250, 3);
        Phone.waitScreen(0);
        assertEquals(1, selection());
        Phone.press(Phone.FIRE);
        Phone.waitScreen(1);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(2);
        assertEquals("Optionen", item(2));
    }

    @Test
    public void soundQuestionAndTogglesDriveTheMusicAndLabels() throws Exception {
        Phone.startAtTitle();
        // Reopens the sound question on screen 1; LEFT_SOFT answers it, after which both menuSelA
        // and menuSelB are 1 and the music plays.
        Phone.call("startAnimation", 29, 200, 2);
        Phone.waitScreen(1);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(2);
        assertEquals(1, Phone.get("menuSelA"));
        assertEquals(1, Phone.get("menuSelB"));
        // objectPool slot 0 holds the music Player, whose MIDP state shows whether it plays.
        Player music = (Player) ((Object[]) Phone.get("objectPool"))[0];
        assertEquals(Player.STARTED, music.getState());
        choose(2);
        Phone.waitScreen(3);
        assertEquals(Phone.call("format1", text(37), text(36)), item(0));
        // Choosing entry 0 clears menuSelA, changes the label from text 36 to text 35 and stops
        // the music; FIRE on it again restarts playback.
        choose(0);
        assertEquals(0, Phone.get("menuSelA"));
        assertEquals(Phone.call("format1", text(37), text(35)), item(0));
        assertTrue(music.getState() != Player.STARTED);
        Phone.press(Phone.FIRE);
        assertEquals(Player.STARTED, music.getState());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(2);
    }

    /**
     * Reads record 1 of TournamentStore and returns the third int; the store can be closed first
     * because the stream reads the byte array getRecord returned.
     */
    private static int firstCourseOfSeries0() throws Exception {
        RecordStore store = RecordStore.openRecordStore("TournamentStore", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        in.readInt();
        in.readInt();
        return in.readInt();
    }

    @Test
    public void resetQuestionClearsCareerOnlyOnYes() throws Exception {
        Phone.startAtTitle();
        Phone.call("advanceAllLevels");
        Phone.call("saveRecords");
        openOptionsFromTitle();
        // Entry 4 asks the reset question on screen 8: RIGHT_SOFT (no) leaves the stored 1, and
        // LEFT_SOFT (yes) below brings it to 0.
        choose(4);
        Phone.waitScreen(8);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(3);
        assertEquals(1, firstCourseOfSeries0());
        choose(4);
        Phone.waitScreen(8);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(3);
        assertEquals(0, firstCourseOfSeries0());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(2);
    }

    @Test
    public void missingStoreGivesDefaults() throws Exception {
        Phone.startAtTitle();
        // Deleting throws if the store does not exist, so that exception is ignored.
        try {
            RecordStore.deleteRecordStore("SettingsStore");
        } catch (Exception none) {
        }
        // Non-default values are set first, so the assertions prove that loadSettings replaced
        // them.
        Phone.set("language", Integer.valueOf(3));
        Phone.set("vibrationOn", Boolean.FALSE);
        Phone.call("loadSettings");
        assertEquals(0, Phone.get("language"));
        assertTrue(((Boolean) Phone.get("vibrationOn")).booleanValue());
    }
}
