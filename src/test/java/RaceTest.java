/*
 * One test drives a real race with held keys until the finish and compares the stored place and
 * time; the others call GameMidlet and Actor methods on hand-made racers. racer() attaches a child
 * Actor and sets lap, section and time on body, and race() puts the racers in bullets with the
 * order 0..n-1 in bulletTimers. Angles are degrees shifted left by 16, and positions use the same
 * 16-bit fraction, so 10 << 16 is 10 units.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Display;
import org.junit.Test;

/** The race: a car driven by held keys to the finish, and the rules of laps, places and collisions. */
public class RaceTest {
    /**
     * Bit mask of the keys held here: 1 is UP, 4 LEFT and 8 RIGHT.
     */
    private static int held;

    private static int num(String field) throws Exception {
        return ((Integer) Phone.get(field)).intValue();
    }

    /**
     * A key is pressed only when it goes from released to held and released only on the reverse,
     * so the canvas gets one event per change.
     */
    private static void hold(Clock canvas, int key, int bit, boolean on) {
        if (on && (held & bit) == 0) {
            canvas.keyPressed(key);
        } else if (!on && (held & bit) != 0) {
            canvas.keyReleased(key);
        }
        held = on ? held | bit : held & ~bit;
    }

    /** Title -> career -> course -> car -> points -> race; the player steers with held keys along the course's route. */
    @Test
    public void heldKeysDriveTheCarThroughTheRaceToAPlaceAndTime() throws Exception {
        Phone.toRace();
        assertEquals(3, num("lives"));
        Phone.set("lives", Integer.valueOf(2)); // two laps keep the test short
        Clock canvas = (Clock) Display.getDisplay(GameMidlet.instance).getCurrent();
        Actor car = (Actor) Phone.call("activeState");
        boolean placeDropped = false, lapShown = false;
        int route = 0;
        long end = System.currentTimeMillis() + 90000;
        while (num("racePhase") < 6 && System.currentTimeMillis() < end) {
            // The class lock keeps the car's fields and the game's phase consistent while they are
            // read together.
            synchronized (GameMidlet.class) {
                // the player waits at the start until a rival has passed the first checkpoint
                placeDropped |= car.rank > 0;
                lapShown |= car.lap == 1 && car.rank == 0;
                hold(canvas, Phone.UP, 1, num("racePhase") == 5 && placeDropped);
                // cellGridAt and cellCountAt give the x and y of the current route point, which
                // are compared with the car's position.
                int dx = GameMidlet.cellGridAt(route, 0) - car.posX;
                int dy = GameMidlet.cellCountAt(route, 0) - car.posY;
                // Within 2 units of the point the target moves on: (2 << 16) squared is 2^34; the
                // squares use long because a squared 16.16 distance overflows int.
                if ((long) dx * dx + (long) dy * dy < 1L << 34) {
                    route = GameMidlet.nextCell(route);
                }
                // After normalizeAngle, an error above 180° is moved down one turn, so 350°
                // becomes -10°, which holds RIGHT.
                int turn = GameMidlet.normalizeAngle(GameMidlet.angleBetween(dx, dy) - car.heading);
                turn = turn > 180 << 16 ? turn - (360 << 16) : turn;
                // A 5° band on each side leaves both steering keys up when the car points close
                // enough.
                hold(canvas, Phone.LEFT, 4, turn > 5 << 16);
                hold(canvas, Phone.RIGHT, 8, turn < -5 << 16);
            }
            Thread.sleep(30);
        }
        hold(canvas, Phone.UP, 1, false);
        hold(canvas, Phone.LEFT, 4, false);
        hold(canvas, Phone.RIGHT, 8, false);
        assertTrue("rivals ahead at the start", placeDropped);
        assertTrue("second lap reached in the lead", lapShown);
        assertEquals(2, car.lap);
        assertTrue(car.time > 20000 && car.time == num("finishTime"));
        Phone.waitScreen(30); // the results, once the race is released and the menus are back
        assertEquals(null, Phone.get("sprites"));
        assertEquals(0, num("mode"));
        // The four finish times are indexed by place, so the player's rank selects its own time.
        int[] times = (int[]) Phone.call("collectWeights");
        assertEquals(4, times.length);
        assertEquals(car.time, times[car.rank]);
        assertEquals(car.rank + 1, ((int[][]) Phone.get("levels"))[0][0]);
        assertEquals(car.time, ((int[][]) Phone.get("matrix"))[0][0]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(20); // back to the career's course menu
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(10);
        Phone.press(Phone.RIGHT_SOFT);
    }

    private static Actor racer(int kind, int lap, int section, int time) {
        Actor racer = new Actor();
        racer.setType(kind);
        racer.attachChild(new Actor());
        racer.body.lap = lap;
        racer.body.section = section;
        racer.body.time = time;
        return racer;
    }

    private static void race(Actor[] racers) throws Exception {
        int[] order = new int[racers.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        Phone.set("bullets", racers);
        Phone.set("bulletTimers", order);
    }

    @Test
    public void placesGoByLapThenSectionThenEarlierTime() throws Exception {
        Phone.startAtTitle();
        // Expected order: racer 3 (lap 1, section 2), then racer 2 (lap 1, section 0, 8000) ahead
        // of racer 0 (same lap and section, 9000), and racer 1 last on lap 0 despite the earliest
        // time.
        Actor[] racers = {racer(0, 1, 0, 9000), racer(2, 0, 7, 5000), racer(2, 1, 0, 8000), racer(2, 1, 2, 9900)};
        race(racers);
        Phone.call("sortActors");
        assertEquals(2, racers[0].body.rank);
        assertEquals(3, racers[1].body.rank);
        assertEquals(1, racers[2].body.rank);
        assertEquals(0, racers[3].body.rank);
    }

    @Test
    public void checkpointsInOrderAdvanceSectionsAndLapsUntilTheFinish() throws Exception {
        Phone.startAtTitle();
        Actor player = racer(0, 0, 0, 0), rival = racer(2, 0, 1, 100);
        Method pass = Actor.class.getDeclaredMethod("pass", int.class);
        pass.setAccessible(true);
        // pass reads and writes global race state, so the lock is held while its fields are set
        // and checked.
        synchronized (GameMidlet.class) {
            race(new Actor[] {player, rival});
            Phone.set("gameState", Integer.valueOf(2)); // checkpoint ids 0 (start line), 1, 2
            Phone.set("lives", Integer.valueOf(2));
            Phone.set("raceTime", Integer.valueOf(1000));
            Phone.set("lastSplitTime", Integer.valueOf(0));
            Phone.set("angle", Integer.valueOf(Integer.MAX_VALUE));
            // Checkpoint 1 puts the player in section 1 at time 1000; the rival reached section 1
            // at 100, so the rival keeps rank 0.
            pass.invoke(player.body, 1);
            assertEquals(1, player.body.section);
            assertEquals(1000, player.body.time);
            assertEquals(0, rival.body.rank); // level on sections, the rival was there first
            pass.invoke(player.body, 0); // the start line before checkpoint 2: wrong way
            // alertTime becomes 2000 at raceTime 1000, and lap and section stay unchanged.
            assertEquals(2000, player.body.alertTime);
            assertEquals(0, player.body.lap);
            assertEquals(1, player.body.section);
            pass.invoke(player.body, 2);
            Phone.set("raceTime", Integer.valueOf(4000));
            pass.invoke(player.body, 0); // lap done: the flash and the split
            assertEquals(1, player.body.lap);
            assertEquals(0, player.body.section);
            // The split 4000 is raceTime 4000 minus lastSplitTime 0.
            assertEquals(1, num("shakeX"));
            assertEquals(4000, num("angle"));
            pass.invoke(player.body, 1);
            pass.invoke(player.body, 2);
            Phone.set("raceTime", Integer.valueOf(7500));
            pass.invoke(player.body, 0); // last lap: finished, the scoring starts
            assertEquals(2, player.body.lap);
            assertEquals(7500, player.body.time);
            // The final split, 7500 - 4000 = 3500, covers the second lap alone.
            assertEquals(3500, num("angle"));
            assertEquals(7500, num("finishTime"));
            // lives is 2, so finishing lap 2 ends the race and racePhase becomes 6.
            assertEquals(6, num("racePhase"));
            assertEquals(2, rival.body.lap); // the rival still racing gets its time
            pass.invoke(player.body, 1); // nothing counts after the finish
            assertEquals(0, player.body.section);
        }
    }

    @Test
    public void spritesAheadOfTheCameraAreDrawnAndThoseBehindItCulledAtEveryHeading() throws Exception {
        Phone.startAtTitle();
        // The live cameraParams, cameraMode and camAxisC are changed under the lock and restored
        // at the end, since later tests share the same game.
        synchronized (GameMidlet.class) {
            int[] camera = (int[]) Phone.get("cameraParams");
            int[] saved = camera.clone();
            int heading = num("cameraMode"), far = num("camAxisC");
            Phone.set("camAxisC", Integer.valueOf(17 << 16)); // the race camera's far line
            camera[0] = camera[2] = 10 << 16;
            camera[1] = 1 << 16;
            // At eight headings 45° apart, the point 4 × (sin, cos) ahead of the camera must be
            // inside the view and the mirrored point behind it outside, each with radius 16384, a
            // quarter unit.
            for (int degrees = 0; degrees < 360; degrees += 45) {
                Phone.set("cameraMode", Integer.valueOf(degrees << 16));
                Phone.call("updateViewFrustum");
                int dx = 4 * GameMidlet.sinFixed(degrees << 16), dz = 4 * GameMidlet.cosFixed(degrees << 16);
                assertEquals(Boolean.FALSE, Phone.call("isOutsideView", camera[0] + dx, camera[2] + dz, 16384));
                assertEquals(Boolean.TRUE, Phone.call("isOutsideView", camera[0] - dx, camera[2] - dz, 16384));
            }
            System.arraycopy(saved, 0, camera, 0, 3);
            Phone.set("cameraMode", Integer.valueOf(heading));
            Phone.set("camAxisC", Integer.valueOf(far));
            Phone.call("updateViewFrustum");
        }
    }

    @Test
    public void carsThatMeetArePushedApartAndAConeCostsThePlayerTwoSeconds() throws Exception {
        Phone.startAtTitle();
        Actor a = racer(0, 0, 0, 0).body, b = racer(2, 0, 0, 0).body;
        // The cars are a quarter unit apart, closer than their radii of 19660 (about 0.3 unit
        // each), and both move toward each other at a quarter unit.
        a.posX = 10 << 16;
        b.posX = a.posX + (1 << 16) / 4;
        a.posY = b.posY = 10 << 16;
        a.radius = b.radius = 19660;
        a.velX = a.speed = 1 << 14;
        b.velX = b.speed = -(1 << 14);
        assertTrue(a.overlaps(b));
        int angle = GameMidlet.angleBetween(b.posX - a.posX, b.posY - a.posY);
        a.resolveCollision(angle, true);
        b.resolveCollision(angle, false);
        assertTrue(a.velX < 0 && b.velX > 0); // no longer closing, pushed apart
        // a's speed drops from 1 << 14 to 3 << 12, three quarters of it.
        assertEquals(3 << 12, a.speed);
        Actor cone = new Actor();
        cone.init(4, a.posX, a.posY, 0);
        assertTrue(cone.hasFlag(2) && a.touches(cone));
        synchronized (GameMidlet.class) {
            int state = num("racePhase");
            // The pop queue is reset and racePhase set to 5 only for the two touches; the earlier
            // phase is restored before the asserts.
            Phone.call("resetPopQueue");
            Phone.set("racePhase", Integer.valueOf(5));
            Phone.set("raceTime", Integer.valueOf(1000));
            // b, of type 2, touches first and leaves raceTime alone; a, of type 0, adds 2000 (1000
            // to 3000), after which the cone loses flag 2 and moves with a's velocity.
            b.onTouch(cone);
            a.onTouch(cone);
            Phone.set("racePhase", Integer.valueOf(state));
            assertEquals(3000, num("raceTime")); // only the player's clock
            assertTrue(!cone.hasFlag(2) && cone.velX == a.velX);
        }
    }
}
