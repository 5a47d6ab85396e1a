/*
 * Runs a race tick by tick for its racers, cars and track bodies. Each tick a racer's update sets
 * its car's keys, for the player or a route-following opponent, or moves a time-only opponent on
 * by its pace. The car's move then turns those keys into speed, heading and a sliding velocity. It
 * bounces off wall tiles, counts checkpoints through pass and reach, and copies its state into
 * attrA to attrE for the link. On the client, move instead takes those fields as the host sent
 * them. Track bodies only slide after a car knocks them (onTouch, animate), and updateState draws
 * cars and bodies at the ground's height.
 */
import java.util.Random;

/**
 * One class for the race's objects and the career's entries:
 * <ul>
 * <li>a racer (setType): the player (type 0), an opponent that drives the course's route (1), an
 * opponent that only has a time (2, never on the track), the other phone's player (3 on the host,
 * 4 on the client); its car is body;</li>
 * <li>a car (setId, attachChild): position, speed, heading, laps and sections, place (rank);
 * owner is its racer;</li>
 * <li>a track body (init): a figure of the course with a radius and flags.</li>
 * </ul>
 * Positions are 16.16 map tiles (x a column, y a row), angles 16.16 degrees, speeds 16.16 tiles
 * per tick (83 ms). A car at heading h moves along (-sin h, -cos h), the direction that
 * GameMidlet.angleBetween gives for a vector.
 */
public class Actor {
    /**
     * Base stats of the four cars (top speed, acceleration, steering, grip) and what one of the
     * 11 upgrade points adds to each; statMins is the bottom of the career's stat bars.
     * Units: top speed in 1/1000 tile per tick, acceleration in 1/10000 tile per tick per tick,
     * steering in 1/10 degree per tick at top speed, grip in percent of the sideways slide kept
     * off per tick.
     */
    public static final int[][] statValues = {
        {300, 120, 90, 40},
        {320, 100, 85, 45},
        {280, 140, 100, 35},
        {340, 90, 80, 50}};
    /**
     * baseStats and statGrowth are the same arrays as statValues and statGains, not copies, so a
     * change made through either name shows in both.
     */
    public static final int[][] baseStats = statValues;
    public static final int[] statGains = {5, 3, 2, 2};
    public static final int[] statGrowth = statGains;
    public static final int[] statMins = {250, 80, 60, 30};

    private static final Random random = new Random();

    /**
     * On a racer, body is its car. On a car, owner points back to its racer, and updateState uses
     * a non-null owner to tell a car from a track body.
     */
    public Actor body;
    public Actor owner;
    /**
     * id holds the racer type, the car model or the body's figure, depending on whether setType,
     * setId or init set it. kind is set only by setType.
     */
    public int id;
    public int kind;

    public int posX;
    public int posY;
    /**
     * The velocity is the actual motion per tick and differs from heading times speed while the
     * car slides. speed is signed and is negative when reversing.
     */
    public int velX;
    public int velY;
    public int speed;
    public int maxSpeed;
    public int heading;
    public int radius;

    public int lap;
    public int section;
    // race clock when the current section was reached; the race time once finished
    public int time;
    public int rank;

    // key bits (1 up, 2 down, 4 left, 8 right, 16 fire) held and newly pressed this tick
    public int keysHeld;
    public int keysPressed;

    // the car as the host sends it to the client: x, y, heading, speed, lap << 8 | section
    public int attrA;
    public int attrB;
    public int attrC;
    public int attrD;
    public int attrE;

    // milliseconds the HUD still shows the wrong-way alert
    public int alertTime;

    /**
     * setStats fills these in 16.16: accel per tick, turnRate in degrees per tick at full speed,
     * and grip as the share of the slide removed per tick.
     */
    private int accel;
    private int turnRate;
    private int grip;
    /**
     * drive sets skid and move reads it to lay tyre marks. dustTicks spaces the dust out to every
     * fourth tick, and flags holds the body's flags.
     */
    private boolean skid;
    private int dustTicks;
    private int flags;
    // opponents: the route point driven to, and which of its alternatives
    private int waypoint;
    private int waypointChoice;
    // type 2 opponents: the race time they finish in
    private int targetTime;

    /**
     * The four models' names are strings 8 to 11.
     */
    public static String getName(int car) {
        return GameMidlet.getString(8 + car);
    }

    // a racer of the given type (see the class comment)
    public void setType(int type) {
        // Both fields take the type, while isPlayer and update read kind.
        id = type;
        kind = type;
    }

    // a car of the given model with no upgrades yet
    public void setId(int car) {
        id = car;
        // A zero point array gives the model's base stats.
        setStats(new int[4]);
    }

    public void attachChild(Actor car) {
        // The link runs both ways, so a car's move and onTouch can ask owner.isPlayer() before
        // giving feedback or penalties.
        body = car;
        car.owner = this;
    }

    // the local player's entry: its car and its upgrades are the player's choice
    public boolean isFull() {
        return isPlayer();
    }

    public boolean isPlayer() {
        return kind == 0;
    }

    // points: upgrade points per stat, 0 to 11
    public void setStats(int[] points) {
        int[] s = new int[4];
        // Counts i down from 3 to 0. Each stat is its base plus points times its gain; car 0's top
        // speed with 11 points is 300 + 11 × 5 = 355.
        for (int i = 4; --i >= 0;)
            s[i] = statValues[id][i] + points[i] * statGains[i];
        // Converts to 16.16. Car 0's base 300 gives 300 × 65536 / 1000 = 19660, about 0.3 tile per
        // tick. Acceleration 120 gives 786, steering 90 gives 589824 (9 degrees per tick), and
        // grip 40 gives 26214 (0.4).
        maxSpeed = s[0] * 65536 / 1000;
        accel = s[1] * 65536 / 10000;
        turnRate = s[2] * 65536 / 10;
        grip = s[3] * 65536 / 100;
    }

    // track body: figure sub of the course at (x, y) facing angle
    public void init(int sub, int x, int y, int angle) {
        id = sub;
        posX = x;
        posY = y;
        heading = angle;
        // Radius and flags come from per-figure tables, so every body of one figure collides and
        // behaves alike.
        radius = GameMidlet.bodyRadii[sub];
        flags = GameMidlet.bodyFlags[sub];
    }

    public boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    // racer: its car goes to start cell i of the course
    public void setup(int i) {
        // The start cell's id, value and flag serve as x, y and heading. rank starts as the grid
        // slot until reach first calls sortActors.
        body.place(GameMidlet.cellIdOf(i), GameMidlet.cellValueOf(i), GameMidlet.cellFlagOf(i));
        body.rank = i;
    }

    private void place(int x, int y, int angle) {
        // The sent copy in attrA to attrE is reset together with the car, so both hold the grid
        // position and zero speed.
        posX = attrA = x;
        posY = attrB = y;
        heading = attrC = angle;
        velX = velY = speed = attrD = attrE = 0;
        lap = section = time = alertTime = keysHeld = keysPressed = 0;
        // 19660 is about 0.3 tile in 16.16.
        radius = 19660;
    }

    // racer: the start signal
    public void start() {
        waypoint = 0;
        // The route starts at point 0, with one of that point's alternatives picked at random.
        waypointChoice = GameMidlet.randomCellValue(0);
        if (kind == 2) {
            // A time-only opponent's finish time is drawn evenly from lo to hi inclusive, the
            // first and third values of costAt for GameMidlet.ammoCount.
            int lo = GameMidlet.costAt(GameMidlet.ammoCount, 0);
            int hi = GameMidlet.costAt(GameMidlet.ammoCount, 2);
            targetTime = lo + random.nextInt(hi - lo + 1);
        }
    }

    // racer: one tick of the race. The player's keys go to the car (also after the race, when
    // the client keeps sending them to the host), an opponent on the track picks its keys, one
    // that only has a time moves on by its pace.
    public void update() {
        // Types 3 and 4 get nothing here.
        if (kind == 0) {
            body.keysHeld = Clock.keyDir;
            // takeHits clears the pressed bits, so each press reaches the car on one tick only.
            body.keysPressed = Clock.takeHits();
        } else if (kind == 1) {
            body.keysHeld = steer();
        } else if (kind == 2) {
            progress();
        }
    }

    // type 2: the sections pass at an even pace over the target time
    private void progress() {
        // sections is the number of checkpoint sections per lap and GameMidlet.lives the number of
        // laps, as pass and hasFinished count them.
        int sections = GameMidlet.gameState + 1;
        int total = GameMidlet.lives * sections;
        // Progress is the share of targetTime gone by, in whole sections and capped at the race
        // total; the long product keeps it from overflowing. With 3 laps of 4 sections (12),
        // targetTime 60000 and raceTime 30000, done is 6, which is lap 1, section 2. At raceTime
        // 60000 done is 12, which is lap 3, and the car has finished.
        int done = (int) Math.min(total, (long) GameMidlet.raceTime * total / targetTime);
        // reach runs only when the count changes, so sorting and the lap callbacks happen once per
        // new section.
        if (done != body.lap * sections + body.section)
            body.reach(done / sections, done % sections);
    }

    // type 1: keys that take the car to the next point of the route
    private int steer() {
        // The target point's x comes from cellGridAt and its y from cellCountAt, for the chosen
        // alternative.
        int dx = GameMidlet.cellGridAt(waypoint, waypointChoice) - body.posX;
        int dy = GameMidlet.cellCountAt(waypoint, waypointChoice) - body.posY;
        // Within two tiles of the point, the next one is taken.
        if ((long) dx * dx + (long) dy * dy < 1L << 34) {
            waypoint = GameMidlet.nextCell(waypoint);
            waypointChoice = GameMidlet.randomCellValue(waypoint);
        }
        int turn = GameMidlet.normalizeAngle(GameMidlet.angleBetween(dx, dy) - body.heading);
        // Bearings above 180 degrees are taken the other way round, so the car turns the short
        // way. A positive turn means the target lies to the left, since left (4) increases heading
        // in drive.
        if (turn > 180 * 65536)
            turn -= 360 * 65536;
        // The throttle is always on. Steering is added only outside a 5-degree dead zone, so the
        // car does not weave on a straight.
        int keys = 1;
        if (turn > 5 * 65536)
            keys |= 4;
        else if (turn < -5 * 65536)
            keys |= 8;
        // eases off into turns and brakes into sharp ones
        if (Math.abs(turn) > 20 * 65536 && body.speed > body.maxSpeed / 2)
            keys = keys & ~1 | (Math.abs(turn) > 40 * 65536 ? 2 : 0);
        return keys;
    }

    // car: throttle (up or fire), brake and reverse (down), steering (left, right)
    private void drive(int keys) {
        // The low nibble of the tile under the car picks the surface. Dust below only rises when
        // it is not 0.
        int surface = GameMidlet.tileLowNibble(posX, posY);
        // surfaceFactors: sixteenths of top speed and grip left on each surface
        int share = GameMidlet.surfaceFactors[surface];
        // On a surface whose share is 8, top speed and grip are half the car's.
        int top = maxSpeed * share / 16;
        // Up or fire (17) accelerates up to top. Above top, which happens after driving onto a
        // slower surface, it slows the car by accel per tick instead. Down brakes by twice accel
        // and goes on into reverse, down to a third of top. With no key the car loses a sixteenth
        // of its speed per tick.
        if ((keys & 17) != 0)
            speed = speed < top ? Math.min(speed + accel, top) : speed - accel;
        else if ((keys & 2) != 0)
            speed = Math.max(speed - 2 * accel, -top / 3);
        else
            speed -= speed / 16;
        // Steering follows the speed, so a standing car does not turn and a reversing one turns
        // the other way.
        int turn = (int) ((long) turnRate * speed / maxSpeed);
        if ((keys & 4) != 0)
            heading += turn;
        if ((keys & 8) != 0)
            heading -= turn;
        heading = GameMidlet.normalizeAngle(heading);
        // (fx, fy) is the motion along the heading at the current speed, using the class's (-sin,
        // -cos) direction.
        int fx = GameMidlet.mulFixed(-GameMidlet.sinFixed(heading), speed);
        int fy = GameMidlet.mulFixed(-GameMidlet.cosFixed(heading), speed);
        // The velocity turns toward the heading by the grip; what is left is the slide.
        int g = grip * share / 16;
        // Each tick the velocity closes the share g of its gap to (fx, fy). With grip 0.4 on a
        // full surface, a gap of 10000 shrinks to 6000.
        velX += GameMidlet.mulFixed(fx - velX, g);
        velY += GameMidlet.mulFixed(fy - velY, g);
        // The car counts as skidding when the slide still left exceeds an eighth of its top speed.
        skid = Math.abs(fx - velX) + Math.abs(fy - velY) > maxSpeed / 8;
        // dust behind a fast car off the road
        if (surface != 0 && Math.abs(speed) > top / 2 && ++dustTicks % 4 == 0)
            GameMidlet.enqueueBullet((byte) 1, posX, posY);
    }

    public boolean hasFinished() {
        // A car has finished when its lap count reaches GameMidlet.lives.
        return lap >= GameMidlet.lives;
    }

    // racer: the player has finished; the opponents still racing get the time they would finish in
    public void finish() {
        // A car that has already finished keeps its real time.
        if (body.hasFinished())
            return;
        int sections = GameMidlet.gameState + 1;
        // done counts the sections covered and is at least 1, so the division below is never by
        // zero.
        int done = Math.max(1, body.lap * sections + body.section);
        body.lap = GameMidlet.lives;
        body.section = 0;
        // A route opponent's progress is scaled up to the whole race: raceTime 40000 after 8 of 12
        // sections gives 40000 × 12 / 8 = 60000. A time-only opponent keeps its drawn targetTime.
        // This does not go through reach, so no sortActors call or finish callback runs here.
        body.time = kind == 2 ? targetTime : (int) ((long) GameMidlet.raceTime * GameMidlet.lives * sections / done);
    }

    // car: one tick. From the start signal on, the car is driven by its keys until it has
    // finished; it then moves along its velocity, and walls (and the map's edge) throw it back.
    public void move() {
        if (GameMidlet.goldCount == 4) {
            // On the client the host drives every car.
            applyHostState();
            return;
        }
        // Each tick takes 83 ms off the alert, so the 2000 that pass sets lasts about 25 ticks.
        if (alertTime > 0)
            alertTime -= 83;
        // Before racePhase 5 the car is not driven, but its velocity and the walls still apply.
        // After finishing it coasts as with no keys. keysPressed makes a tap shorter than a tick
        // count.
        if (GameMidlet.racePhase >= 5)
            drive(hasFinished() ? 0 : keysHeld | keysPressed);
        int x = posX + velX;
        int y = posY + velY;
        // The move is tested before it is made. A wall tile (low nibble 15) at the new point
        // reverses velocity and speed at half strength, and the car stays where it was.
        if (GameMidlet.tileLowNibble(x, y) == 15) {
            velX = -velX / 2;
            velY = -velY / 2;
            speed = -speed / 2;
            if (owner.isPlayer())
                GameMidlet.playFeedback();
        } else {
            // Tyre marks join the old and new positions, only on ticks when the car really moved.
            if (skid)
                GameMidlet.enqueueLine(posX, posY, x, y, 0x303030);
            posX = x;
            posY = y;
        }
        // A negative result means no checkpoint, which pass ignores.
        pass(GameMidlet.hitTestHud(posX, posY, radius));
        // The client's copy is refreshed every tick, with lap and section packed together; lap 2,
        // section 3 gives 2 << 8 | 3 = 515.
        attrA = posX;
        attrB = posY;
        attrC = heading;
        attrD = speed;
        attrE = lap << 8 | section;
    }

    // the car as the host last sent it
    private void applyHostState() {
        posX = attrA;
        posY = attrB;
        heading = attrC;
        speed = attrD;
        // The velocity is rebuilt straight along the heading, since the host sends none.
        velX = GameMidlet.mulFixed(-GameMidlet.sinFixed(heading), speed);
        velY = GameMidlet.mulFixed(-GameMidlet.cosFixed(heading), speed);
        // reach runs only on a change, so the client's sorting and lap callbacks follow the host
        // once per section.
        if (attrE >> 8 != lap || (attrE & 255) != section)
            reach(attrE >> 8, attrE & 255);
    }

    // Checkpoint lines count in order: 1 to the course's last id, then 0 (the start line) ends the
    // lap. One out of order means the car is going the wrong way.
    private void pass(int checkpoint) {
        // Nothing happens for no checkpoint, for the line the car last crossed, or for a finished
        // car.
        if (checkpoint < 0 || checkpoint == section || hasFinished())
            return;
        if (checkpoint == (section + 1) % (GameMidlet.gameState + 1))
            reach(checkpoint == 0 ? lap + 1 : lap, checkpoint);
        else
            alertTime = 2000;
    }

    private void reach(int newLap, int newSection) {
        // A lap is done whenever the lap number changes, whether the call comes from pass,
        // progress or the host's state.
        boolean lapDone = newLap != lap;
        lap = newLap;
        section = newSection;
        time = GameMidlet.raceTime;
        // Ranks are sorted after lap, section and time are set, so the new order sees this
        // progress.
        GameMidlet.sortActors();
        if (lapDone) {
            if (hasFinished())
                GameMidlet.onCarFinished(this);
            else
                GameMidlet.onCarLapDone(this);
        }
    }

    public boolean overlaps(Actor other) {
        return near(other, radius + other.radius);
    }

    public boolean touches(Actor other) {
        return near(other, radius + other.radius);
    }

    /**
     * Squared distances are compared as long so the squares do not overflow int. Bodies touch only
     * when strictly closer than the given distance.
     */
    private boolean near(Actor other, int distance) {
        long dx = other.posX - posX;
        long dy = other.posY - posY;
        return dx * dx + dy * dy < (long) distance * distance;
    }

    // angle points from the first car of the pair toward the second; each is pushed away from the
    // other and loses its speed toward it
    public void resolveCollision(int angle, boolean first) {
        // (nx, ny) is the unit direction of angle in 16.16, from the first car toward the second.
        // For the first car it is turned round, so for each car it points away from the other.
        int nx = -GameMidlet.sinFixed(angle);
        int ny = -GameMidlet.cosFixed(angle);
        if (first) {
            nx = -nx;
            ny = -ny;
        }
        // v is the velocity along that direction. A negative v is motion toward the other car and
        // is removed; motion away is kept.
        int v = GameMidlet.mulFixed(velX, nx) + GameMidlet.mulFixed(velY, ny);
        if (v < 0) {
            velX -= GameMidlet.mulFixed(v, nx);
            velY -= GameMidlet.mulFixed(v, ny);
        }
        // A unit vector shifted by 4 pushes at most 4096, a sixteenth of a tile per tick, straight
        // away. A quarter of the speed is lost as well.
        velX += nx >> 4;
        velY += ny >> 4;
        speed -= speed / 4;
    }

    // a car hits a body with flag 2 (a cone): the cone is knocked away and the player's clock
    // takes two seconds
    public void onTouch(Actor cone) {
        // After this, hasFlag(2) is false for this cone.
        cone.flags &= ~2;
        // The cone takes the car's velocity, and animate then slows it by a quarter per tick.
        cone.velX = velX;
        cone.velY = velY;
        GameMidlet.enqueueBullet((byte) 2, cone.posX, cone.posY);
        if (owner.isPlayer()) {
            // Only the player is penalised; opponents knock cones over at no cost.
            GameMidlet.addTimePenalty(2000);
            GameMidlet.playFeedback();
        }
    }

    // track body: a knocked body slides to a stop
    public void animate() {
        posX += velX;
        posY += velY;
        // velX 16384 becomes 12288, then 9216. Small values round down to 0, so the body comes to
        // rest.
        velX = velX * 3 / 4;
        velY = velY * 3 / 4;
    }

    // draws the car (figure 16 + model) or the track body (figure sub) at its place on the ground
    public void updateState() {
        // The point is x, height, y. The height is the tile's high nibble as a whole unit in
        // 16.16.
        int[] p = {posX, GameMidlet.tileHighNibble(posX, posY) << 16, posY};
        // A car has an owner and is drawn by its model id. A track body has none and draws its
        // figure through ensureFigure.
        if (owner != null)
            GameMidlet.drawIntList(id, p, heading);
        else
            GameMidlet.renderFigure(GameMidlet.ensureFigure(id), p, heading);
    }
}
