/*
 * Checks career progress in GameMidlet: best places, the points earned by improving them, the
 * courses and series those points open, saving and reloading, and stat points. Tests either drive
 * the menus with Phone key presses or fake a finished race by calling updateCourseTime through
 * finishRace. In levels, with one row per series and one column per course, -1 means locked, 0
 * open but unplaced, and 1 to 4 the best place; scores holds each series' points.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CareerTest {
    // ROADRUNNER on the keypad: the game's own cheat ends the running race as a win
    private static final int[] WIN = {55, 54, 50, 51, 55, 56, 54, 54, 51, 55};

    private static int[][] levels() throws Exception {
        return (int[][]) Phone.get("levels");
    }

    private static int points(int series) throws Exception {
        return ((int[]) Phone.get("scores"))[series];
    }

    /** Sets the player's place in the race just run (pidPool[0]'s car). */
    private static void finishRace(int series, int course, int place, int time) throws Exception {
        // updateCourseTime looks for a type-0 racer whose attached car has id 0, so a fresh one is
        // built for each call.
        Actor racer = new Actor();
        racer.setType(0);
        Actor car = new Actor();
        car.setId(0);
        racer.attachChild(car);
        // rank is 0-based and the stored place is 1-based: place 3 gives rank 2 and a later levels
        // value of 3.
        car.rank = place - 1;
        Phone.set("pidPool", new Actor[] {racer});
        Phone.set("counter", Integer.valueOf(series));
        Phone.set("selectedCourse", Integer.valueOf(course));
        Phone.set("finishTime", Integer.valueOf(time));
        // The value put in angle ends up in the qualifier table, which the second test checks.
        Phone.set("angle", Integer.valueOf(time / 3));
        Phone.call("updateCourseTime");
    }

    @Test
    public void wonCourseOpensTheNextAndSurvivesAReload() throws Exception {
        Phone.startAtTitle();
        // The emulator runs once for all tests, so records left by earlier tests are cleared
        // first.
        Phone.call("resetRecords");
        Phone.press(Phone.FIRE); // Play
        Phone.waitScreen(10);
        Phone.press(Phone.FIRE); // first series
        Phone.waitScreen(20);
        assertEquals(0, ((Integer) Phone.call("getItemIndex")).intValue());
        Phone.press(Phone.LEFT_SOFT); // this course
        Phone.waitScreen(21);
        Phone.press(Phone.RIGHT);
        assertEquals(1, ((Integer) Phone.get("cameraState")).intValue());
        Phone.press(Phone.LEFT_SOFT); // this car
        Phone.waitScreen(22);
        Phone.press(Phone.RIGHT); // a point on the first stat
        assertEquals(3, ((Integer) Phone.call("getSkillPoints")).intValue());
        Phone.press(Phone.LEFT_SOFT); // race
        Phone.waitScreen(14);
        // Waits up to 20 s for race phase 5, the running race after the countdown, before typing
        // the cheat.
        long end = System.currentTimeMillis() + 20000;
        while (((Integer) Phone.call("getRacePhase")).intValue() != 5) {
            assertTrue("race did not start", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        for (int i = 0; i < WIN.length; i++) {
            Phone.press(WIN[i]);
        }
        Phone.waitScreen(30); // results
        int time = ((int[][]) Phone.get("matrix"))[0][0];
        assertTrue(time > 0 && time < 45000);
        assertEquals(1, levels()[0][0]);
        assertEquals(0, levels()[0][1]);
        // Four starting points, less the one spent, plus 3 for first place (4 minus the place)
        // give 6.
        assertEquals(4 - 1 + 3, points(0));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(20); // on to the next course
        assertEquals(1, ((Integer) Phone.call("getItemIndex")).intValue());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(10);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(2);

        // a restart: the first state, then the record store
        Phone.call("initTables");
        // initTables alone relocks course 1, so the values read next must come from loadRecords.
        assertEquals(-1, levels()[0][1]);
        Phone.call("loadRecords");
        assertEquals(1, levels()[0][0]);
        assertEquals(0, levels()[0][1]);
        assertEquals(-1, levels()[0][2]);
        assertEquals(time, ((int[][]) Phone.get("matrix"))[0][0]);
        assertEquals(6, points(0));
        assertEquals(1, ((int[][]) Phone.get("teamStats"))[0][0]);
    }

    @Test
    public void placesPayOnlyTheirImprovementAndKeepTheBestTimes() throws Exception {
        Phone.startAtTitle();
        Phone.call("initTables");
        assertArrayEquals(new int[] {0, -1, -1}, new int[] {levels()[0][0], levels()[0][1], levels()[0][2]});
        assertEquals(0, levels()[1][0]);
        assertEquals(-1, levels()[2][0]);
        finishRace(0, 0, 3, 40000);
        assertEquals(3, levels()[0][0]);
        assertEquals(4 + 1, points(0));
        assertEquals(0, levels()[0][1]); // any finish opens the next course of a set
        // Fourth is worse than the stored third, so place and points stay, but the faster 30000
        // replaces the best time of 40000.
        finishRace(0, 0, 4, 30000);
        assertEquals(3, levels()[0][0]);
        assertEquals(5, points(0));
        assertEquals(30000, ((int[][]) Phone.get("matrix"))[0][0]);
        // First place pays only the gain over third, 3 - 1 = 2, so 5 becomes 7; the slower 50000
        // leaves the best time alone.
        finishRace(0, 0, 1, 50000);
        assertEquals(1, levels()[0][0]);
        assertEquals(4 + 3, points(0));
        assertEquals(30000, ((int[][]) Phone.get("matrix"))[0][0]);
        // qualifier keeps 10000, the angle value 30000 / 3 from the second race, not the later
        // 50000 / 3.
        assertEquals(10000, ((int[][]) Phone.get("qualifier"))[0][0]);
    }

    @Test
    public void aNewSetOpensOnlyWithItsPointsAndTheMasterSeriesWithBoth() throws Exception {
        Phone.startAtTitle();
        Phone.call("initTables");
        // Fourth places finish the whole first set but pay nothing, so course 3, the next set,
        // stays locked.
        finishRace(0, 0, 4, 40000);
        finishRace(0, 1, 4, 40000);
        finishRace(0, 2, 4, 40000);
        assertEquals(-1, levels()[0][3]);
        // scrollAccum goes up by one each time a set opens in this test: 0 here, then 1 and 2.
        assertEquals(0, ((Integer) Phone.get("scrollAccum")).intValue());
        // The locked slot's text for series 0, course 3 is only checked to contain both digits 5
        // and 0.
        String why = (String) Phone.call("describeItemsForSlot", Integer.valueOf(0), Integer.valueOf(3));
        assertTrue(why, why.indexOf("5") >= 0 && why.indexOf("0") >= 0);
        finishRace(0, 2, 1, 40000);
        finishRace(0, 1, 3, 40000);
        assertEquals(-1, levels()[0][3]); // 3 + 1 points: still short of 5
        // Moving from fourth to third on course 0 pays 1 more, reaching the 5 points the set
        // needs.
        finishRace(0, 0, 3, 40000);
        assertEquals(0, levels()[0][3]);
        assertEquals(1, ((Integer) Phone.get("scrollAccum")).intValue());
        assertEquals(Phone.call("describeItem", Integer.valueOf(0), Integer.valueOf(3)), ((String[]) Phone.get("powerNames"))[0]);
        assertEquals(-1, levels()[2][0]);
        for (int c = 0; c < 3; c++) {
            finishRace(1, c, 1, 40000);
        }
        assertEquals(0, levels()[1][3]);
        assertEquals(0, levels()[2][0]); // both series reached their second set
        assertEquals(2, ((Integer) Phone.get("scrollAccum")).intValue());
    }

    @Test
    public void statPointsAreSpentAndGivenBackWithinTheirBounds() throws Exception {
        Phone.startAtTitle();
        Phone.call("initTables");
        Phone.set("counter", Integer.valueOf(0));
        int[] stats = ((int[][]) Phone.get("teamStats"))[0];
        // The live stats row is handed over, so increaseStat and decreaseStat change teamStats[0]
        // in place.
        Phone.call("setPendingRequest", Integer.valueOf(2), stats);
        // Six presses on stat 1 with four points: four land, and the last two find no point left.
        for (int i = 0; i < 6; i++) {
            Phone.call("increaseStat", Integer.valueOf(1));
        }
        assertArrayEquals(new int[] {0, 4, 0, 0}, stats);
        assertEquals(0, ((Integer) Phone.call("getSkillPoints")).intValue());
        Phone.call("decreaseStat", Integer.valueOf(1));
        Phone.call("decreaseStat", Integer.valueOf(0));
        assertArrayEquals(new int[] {0, 3, 0, 0}, stats);
        assertEquals(1, ((Integer) Phone.call("getSkillPoints")).intValue());
        Phone.call("commitSkillPoints");
        assertEquals(1, points(0));
        stats[3] = 11;
        Phone.call("increaseStat", Integer.valueOf(3));
        assertEquals(11, stats[3]);
        assertEquals(1, ((Integer) Phone.call("getSkillPoints")).intValue());
        assertFalse(((Boolean) Phone.call("isLocked", Integer.valueOf(0), Integer.valueOf(0))).booleanValue());
    }
}
