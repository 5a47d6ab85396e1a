import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
    public static GameMidlet instance;
    private static int phase;
    private static int[] imageInfo = new int[33];
    private static Image[] images = new Image[11];
    private static int[] fontInfo = new int[8];
    private static final short[][] images2 = new short[0][];

    public static int mode;
    private static final boolean[] flags = new boolean[0];
    public static int focusedItem;
    public static int animTarget;
    public static int animRemaining;
    public static final int[][] palette = {{16777215, 9474192}};
    public static final int[][] altPalette = {{16777215, 9474192}};
    public static String statusText;
    public static final int[] slotValues = new int[8];
    public static String statusText2;
    public static boolean paused2;
    public static int lives2;

    public static int fontId;
    public static final int[] levelOffsets;
    public static int bestScore;
    public static int mapHeight;
    public static int baseWidth;
    public static int columnCount;
    public static byte[] dataA;
    public static byte[] colorBuffer;
    public static byte[] mapData;
    public static byte[] dataB;
    public static byte[] audioData;
    public static int frameIndex;
    public static int[] frameDelays;
    public static boolean[] cellFlags;
    public static int cellCount;
    public static int[] cellIndex;
    public static int cellCount2;
    public static int[] cellValues;
    public static int[][] cellGrid;
    public static int[][] cellCounts;
    private static int hudAlpha;
    private static int[] hudLayout;
    public static int gameState;
    public static int cheatIndex;
    public static int[] cheatCodes;

    private static int shakeX;
    private static int shakeY;
    private static int shakeTime;
    private static int flashAlpha;
    private static int flashTime;
    private static int bounceY;
    private static int bounceTime;
    private static int recoil;
    private static final int[] sqrtTable;
    private static final int[] reciprocalTable;
    private static int ticks;
    private static int frameCounter;
    private static byte[] rleBuffer;
    private static final byte[] nibbleBuffer;
    private static final int[] mixA;
    private static final int[] mixB;
    private static int lastFrame;
    public static final byte[] iconData;
    public static final int[] costTable;
    public static int goldCount;
    public static int lives;
    public static int ammoCount;
    public static Actor[] bullets;
    private static int[] bulletTimers;
    public static boolean bossActive;
    public static int bossHealth;
    private static int bossPhase;
    public static int bossX;
    public static int bossY;
    public static int angle;
    public static int angleAlt;
    public static final int[][] animTable;
    public static final byte[] byteTable;
    public static final int[] indexTable;
    public static int counter;
    private static int[] dealerIds;
    private static int[][] levelProgress;
    public static int[][] matrix;
    private static int[][] maxTimes;
    public static int[] dataG;
    public static int[][] dataH;
    private static int[] scoreCache;

    public static Graphics3D renderer3D;
    public static int cameraX;
    public static int cameraY;
    public static int lightZ;
    public static int lightIntensity;
    public static final int[] faceColors;
    public static final int[] faceShades;
    public static int camAxisA;
    public static int camAxisB;
    public static int camAxisC;
    public static int camAxisD;
    public static final int[] cameraParams;
    public static int cameraAngle;
    public static int cameraMode;
    public static AffineTrans cameraTransform;
    public static AffineTrans modelTransform;
    public static int lastRender;

    /**
     * Reads records of five ints each: an id byte, then four ints. gameState ends up as the
     * largest id read.
     */
    private static final void readHudLayout(DataInputStream in) throws IOException {
        hudAlpha = in.readUnsignedByte();
        gameState = 0;
        hudLayout = new int[hudAlpha * 5];
        for (int i = 0, n = hudLayout.length; i < n; i++) {
            hudLayout[i] = i % 5 == 0 ? in.readUnsignedByte() : in.readInt();
            if (i % 5 == 0 && hudLayout[i] > gameState) {
                gameState = hudLayout[i];
            }
        }
    }

    /**
     * Tests records in stream order, and the first hit wins. Returns -1 when nothing matches.
     */
    public static final int hitTestHud(int x, int y, int z) {
        for (int i = 0, n = hudAlpha; --n >= 0;) {
            int id = hudLayout[i++];
            if (hitTest(hudLayout[i++], hudLayout[i++], hudLayout[i++], hudLayout[i++], x, y, z)) {
                return id;
            }
        }
        return -1;
    }

    private static final void readCellIndex(DataInputStream in) throws IOException {
        cellCount = in.readUnsignedByte();
        cellIndex = new int[cellCount * 3];
        for (int i = 0, n = cellIndex.length; i < n; i++) {
            cellIndex[i] = in.readInt();
        }
    }

    public static final int cellIdOf(int i) {
        return cellIndex[i * 3];
    }

    public static final int cellValueOf(int i) {
        return cellIndex[i * 3 + 1];
    }

    public static final int cellFlagOf(int i) {
        return cellIndex[i * 3 + 2];
    }

    /**
     * A count of zero leaves the earlier arrays in place. nextCell would then divide by zero.
     */
    private static void readCellValues(DataInputStream in) throws IOException {
        cellCount2 = in.readUnsignedByte();
        if (cellCount2 <= 0) {
            return;
        }
        cellValues = new int[cellCount2];
        cellGrid = new int[cellCount2][];
        cellCounts = new int[cellCount2][];
        for (int i = 0; i < cellCount2; i++) {
            int n = in.readUnsignedByte();
            cellValues[i] = n;
            cellGrid[i] = new int[n];
            cellCounts[i] = new int[n];
            for (int j = 0; j < n; j++) {
                cellGrid[i][j] = in.readInt();
                cellCounts[i][j] = in.readInt();
            }
        }
    }

    public static final int cellGridAt(int i, int j) {
        return cellGrid[i][j];
    }

    public static final int cellCountAt(int i, int j) {
        return cellCounts[i][j];
    }

    public static final int nextCell(int i) {
        return (i + 1) % cellCount2;
    }

    public static final int randomCellValue(int i) {
        return randomRange(0, cellValues[i]);
    }

    /**
     * frameDelays must already hold at least three entries.
     */
    private static final void readHeaderInfo(DataInputStream in) throws IOException {
        baseWidth = in.readUnsignedByte();
        columnCount = baseWidth + 63;
        frameDelays[0] = in.readUnsignedByte();
        frameDelays[1] = in.readUnsignedByte();
        frameDelays[2] = in.readUnsignedByte();
        readBodies(in);
    }

    /**
     * Layout comes from three segments in the stream, and disabled segments (cellFlags false) are
     * skipped so the stream stays aligned. For example, bestScore 4 and frameDelays {2,3,1}, all
     * enabled, give mapHeight 6, a 24-byte dataA and 35-byte grids read as 15 + 15 + 5.
     */
    private static final void readMapData(DataInputStream in) throws IOException {
        bestScore = in.readUnsignedByte();
        // This byte is read only to keep the stream aligned. mapHeight is then replaced by the
        // summed height of the enabled segments.
        mapHeight = in.readUnsignedByte();
        int h = 0;
        for (int i = frameDelays.length; --i >= 0;) {
            if (cellFlags[i]) {
                h += frameDelays[i];
            }
        }
        mapHeight = h;
        dataA = new byte[bestScore * mapHeight];
        // The vertex grids have one more column and one more row than the tile grid. The extra row
        // belongs to segment 0.
        colorBuffer = new byte[(bestScore + 1) * (mapHeight + 1)];
        mapData = new byte[(bestScore + 1) * (mapHeight + 1)];
        int offset = 0;
        for (int k = 0; k < 3; k++) {
            int n = bestScore * frameDelays[k];
            if (cellFlags[k]) {
                in.readFully(dataA, offset, n);
                offset += n;
            } else {
                in.skipBytes(n);
            }
        }
        offset = 0;
        for (int k = 0; k < 3; k++) {
            int n = (bestScore + 1) * (frameDelays[k] + (k == 0 ? 1 : 0));
            if (cellFlags[k]) {
                in.readFully(colorBuffer, offset, n);
                offset += n;
            } else {
                in.skipBytes(n);
            }
        }
        offset = 0;
        for (int k = 0; k < 3; k++) {
            int n = (bestScore + 1) * (frameDelays[k] + (k == 0 ? 1 : 0));
            if (cellFlags[k]) {
                in.readFully(mapData, offset, n);
                offset += n;
            } else {
                in.skipBytes(n);
            }
        }
    }

    /**
     * Both tables have the same length and are indexed by tile bytes 0 to 255.
     */
    private static final void readFrameData(DataInputStream in) throws IOException {
        frameIndex = in.readUnsignedShort();
        in.readFully(dataB = new byte[frameIndex]);
        in.readFully(audioData = new byte[frameIndex]);
    }

    /**
     * Positions are 16.16. Off-map cells read 15 here but 0 in tileHighNibble.
     */
    public static final int tileLowNibble(int x, int y) {
        int col = x >> 16;
        int row = y >> 16;
        if (col < 0 || col >= bestScore || row < 0 || row >= mapHeight) {
            return 15;
        }
        // Each tile byte indexes an attribute byte. The low nibble and the high nibble are read
        // separately.
        return audioData[dataA[bestScore * row + col] & 255] & 15;
    }

    public static final int tileHighNibble(int x, int y) {
        int col = x >> 16;
        int row = y >> 16;
        if (col < 0 || col >= bestScore || row < 0 || row >= mapHeight) {
            return 0;
        }
        return (audioData[dataA[bestScore * row + col] & 255] & 240) >> 4;
    }

    /**
     * Angles are 16.16 degrees with a full turn of 360 * 65536.
     */
    public static final int angleBetween(int dx, int dy) {
        int[] v = new int[]{dx, dy};
        if ((int) (((long) v[0] * (long) v[0] + (long) v[1] * (long) v[1]) >> 16) == 0) {
            return 0;
        }
        normalizeVector(v);
        return (270 * 65536 - signedArc(v[1], v[0])) % (360 * 65536);
    }

    /**
     * Forward gap with wraparound, so from 350 to 10 degrees gives 20 degrees.
     */
    public static final int forwardDistance(int from, int to) {
        return from > to ? 360 * 65536 + to - from : to - from;
    }

    public static final int normalizeAngle(int a) {
        return wrapInt(a, 0, 360 * 65536);
    }

    /**
     * Returns the first segment whose cumulative height reaches the integer part of t, or -1 past
     * the end. With {2,3,1}, t of 4.5 gives segment 1. Disabled segments are counted too.
     */
    private static int findSegment(int t) {
        t >>= 16;
        int sum = 0;
        for (int i = 0; i < 3; i++) {
            sum += frameDelays[i];
            if (sum >= t) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isSegmentEnabled(int i) {
        return cellFlags[i];
    }

    /**
     * Removes the heights of disabled segments below value. With {2,3,1} and segment 1 disabled,
     * 5.5 becomes 2.5.
     */
    private static int adjustForDisabled(int value) {
        int sum = 0;
        for (int i = 0; i < 3; i++) {
            sum += frameDelays[i] << 16;
            if (!cellFlags[i] && value >= sum) {
                value -= frameDelays[i] << 16;
            }
        }
        return value;
    }

    /**
     * No bounds check is made here. A zero in dataB yields -1.
     */
    private static int tileIndexAt(int col, int row) {
        return (dataB[dataA[bestScore * row + col] & 255] & 255) - 1;
    }

    private static int defaultValue() {
        return 0;
    }

    /**
     * Bounds are inclusive because the vertex grid has an extra column and row.
     */
    private static int mapShadeAt(int x, int y) {
        if (x < 0 || x > bestScore || y < 0 || y > mapHeight) {
            return 0;
        }
        return mapData[y * (bestScore + 1) + x] & 255;
    }

    /**
     * 128 means zero and each step is 1/32 unit, so byte 160 gives 65536 (1.0) and byte 0 gives
     * -4.0.
     */
    private static int mapShadeOffset(int x, int y) {
        return ((colorBuffer[y * (bestScore + 1) + x] & 255) - 128) * 65536 / 32;
    }

    private static void resetShakeY() {
        shakeY = 0;
    }

    /**
     * mode picks the layout for drawFlashLayers, and 1000 starts the countdown that decayShake
     * reduces by the elapsed time.
     */
    public static final void startShake(int mode) {
        shakeX = mode;
        shakeY = 1000;
    }

    private static void drawShake(Graphics g) {
        if (shakeY <= 0) {
            return;
        }
        // warp is 128/3 in 16.16, so the square is at most about 42.7 px across.
        int warp = Math.min(128, 146) * 65536 / 3;
        // Scale follows a half sine wave over the remaining countdown.
        int scale = mulFixed(sinFixed((int) (11796480L * shakeY / 1000L)), warp);
        bounceY = scale;
        shakeTime = scale;
        flashAlpha = flashTime = 0;
        // These offsets centre the scaled square in a 128 by 146 area. At full scale the offsets
        // are about 42.7 and 51.7 px.
        bounceTime = (65536 * 128 - scale) / 2;
        recoil = (65536 * 146 - scale) / 2;
        drawFlashLayers(g, shakeX);
    }

    private static void decayShake() {
        if (shakeY <= 0) {
            return;
        }
        shakeY -= GameClock.elapsed();
    }

    /**
     * Coordinates are fractions of the unit square: 10922 is about 1/6, 27306 about 5/12, 54613
     * about 5/6, 32768 is 1/2 and 16384 is 1/4.
     */
    private static final void drawFlashLayers(Graphics g, int mode) {
        if (mode == 0) {
            drawFlashRect(g, 0, 0, 65536, 10922);
            drawFlashRect(g, 0, 27306, 65536, 10922);
            drawFlashRect(g, 0, 54613, 65536, 10922);
            drawFlashRect(g, 32768, 0, 32768, 65536);
        } else if (mode == 1) {
            drawFlashRect(g, 0, 0, 65536, 10922);
            drawFlashRect(g, 0, 27306, 65536, 10922);
            drawFlashRect(g, 0, 54613, 65536, 10922);
            drawFlashRect(g, 32768, 0, 32768, 32768);
            drawFlashRect(g, 0, 32768, 32768, 32768);
        } else if (mode == 2) {
            drawFlashRect(g, 16384, 0, 32768, 65536);
        } else if (mode == 3) {
            drawFlashRect(g, 16384, 0, 32768, 49152);
            drawFlashRect(g, 16384, 57344, 32768, 8192);
        }
    }

    /**
     * Maps a rectangle from unit space (65536 = 1.0) through the 2x2 matrix and offset set up in
     * drawShake. Width and height are taken after rounding, so neighbouring rectangles share
     * edges.
     */
    private static final void drawFlashRect(Graphics g, int x, int y, int width, int height) {
        int x1 = (mulFixed(shakeTime, x) + mulFixed(flashTime, y) + bounceTime) >> 16;
        int y1 = (mulFixed(flashAlpha, x) + mulFixed(bounceY, y) + recoil) >> 16;
        int x2 = (mulFixed(shakeTime, x + width) + mulFixed(flashTime, y + height) + bounceTime) >> 16;
        int y2 = (mulFixed(flashAlpha, x + width) + mulFixed(bounceY, y + height) + recoil) >> 16;
        fillRectColor(g, x1, y1, x2 - x1, y2 - y1, 16776960);
    }

    private static void resetFrameCounter() {
        ticks = frameCounter = 0;
    }

    // Ring buffer of 64 lines; once full, the oldest entry is overwritten.
    public static final void enqueueLine(int x1, int y1, int x2, int y2, int color) {
        // ticks is the oldest entry and frameCounter the fill count. Each entry holds four ints in
        // sqrtTable and a colour in reciprocalTable.
        int index = (ticks + frameCounter) % 64;
        reciprocalTable[index] = color;
        index <<= 2;
        sqrtTable[index] = x1;
        sqrtTable[++index] = y1;
        sqrtTable[++index] = x2;
        sqrtTable[++index] = y2;
        if (frameCounter < 64) {
            frameCounter++;
        } else {
            ticks = (ticks + 1) % 64;
        }
    }

    private static void drawLineQueue(Graphics g) {
        for (int i = ticks, n = frameCounter; --n >= 0; i = (i + 1) % 64) {
            g.setColor(reciprocalTable[i]);
            int j = i << 2;
            // Points are stored as x and z and projected at height 0. A line is drawn only when
            // both ends project.
            int[] projected = { sqrtTable[j], 0, sqrtTable[++j] };
            int[] projected2 = { sqrtTable[++j], 0, sqrtTable[++j] };
            if (projectToScreen(projected) && projectToScreen(projected2)) {
                g.drawLine(projected[0], projected[1], projected2[0], projected2[1]);
            }
        }
    }

    /**
     * Only the kind slots are cleared here. The other arrays keep stale values until reused.
     */
    private static void resetPopQueue() {
        lastFrame = 0;
        rleBuffer = new byte[16];
    }

    /**
     * Writes into a 16-slot ring with no fullness check, so the oldest effect is overwritten. kind
     * must be nonzero because 0 marks a free slot.
     */
    public static final void enqueueBullet(byte kind, int x, int z) {
        rleBuffer[lastFrame] = kind;
        mixA[lastFrame] = x;
        mixB[lastFrame] = z;
        nibbleBuffer[lastFrame] = 0;
        lastFrame = (lastFrame + 1) % 16;
    }

    private static void drawBulletFx(Graphics g) {
        int set = ensureImageSetLoaded(12);
        for (int i = 16; --i >= 0;) {
            byte kind;
            if ((kind = rleBuffer[i]) == 0) {
                continue;
            }
            // Each effect shows three frames, then frees its slot.
            byte step;
            if ((step = nibbleBuffer[i]++) >= 3) {
                rleBuffer[i] = 0;
                continue;
            }
            int[] p;
            if (projectToScreen(p = new int[]{ mixA[i], 0, mixB[i] })) {
                // Each kind owns three consecutive frames, so kind 1 uses frames 0 to 2.
                drawImageAligned(set, g, (kind - 1) * 3 + step, p[0], p[1], 3);
            }
        }
    }

    private static int distanceFixed(int x, int z) {
        // Products go through long to avoid overflow, and the shift returns the sum to 16.16.
        return sqrtFixed((int) (((long) x * (long) x + (long) z * (long) z) >> 16));
    }

    private static int squaredLength(int x, int z) {
        return (int) (((long) x * (long) x + (long) z * (long) z) >> 16);
    }

    /**
     * d must be nonzero. angleBetween guards this by returning early for vectors that are almost
     * zero.
     */
    private static void normalizeVector(int[] v) {
        int d = distanceFixed(v[0], v[1]);
        v[0] = (int) (((long) v[0] << 16) / (long) d);
        v[1] = (int) (((long) v[1] << 16) / (long) d);
    }

    /**
     * Positions are in 16.16. Shifting d by 16 leaves t and u in 16.16, so endpoints count as
     * hits. Parallel lines, and cross products under one unit after the shift, return false.
     */
    public static final boolean segmentsIntersect(int ax, int ay, int bx, int by, int cx, int cy,
            int dx, int dy) {
        long n1 = (long) (ay - cy) * (long) (dx - cx) - (long) (ax - cx) * (long) (dy - cy);
        long n2 = (long) (ay - cy) * (long) (bx - ax) - (long) (ax - cx) * (long) (by - ay);
        int d = (int) (((long) (bx - ax) * (long) (dy - cy) - (long) (by - ay) * (long) (dx - cx)) >> 16);
        if (d == 0) {
            return false;
        }
        int t = (int) (n1 / d);
        int u = (int) (n2 / d);
        return t >= 0 && t <= 65536 && u >= 0 && u <= 65536;
    }

    private static int dotFixed(int x1, int y1, int x2, int y2) {
        return mulFixed(x1, x2) + mulFixed(y1, y2);
    }

    /**
     * Indices 0 to 29 map to strings 90 to 119. Any other index throws.
     */
    private static String getLabelAt(int index) {
        String[] labels = { getString(90), getString(91), getString(92), getString(93),
                getString(94), getString(95), getString(96), getString(97), getString(98),
                getString(99), getString(100), getString(101), getString(102), getString(103),
                getString(104), getString(105), getString(106), getString(107), getString(108),
                getString(109), getString(110), getString(111), getString(112), getString(113),
                getString(114), getString(115), getString(116), getString(117), getString(118),
                getString(119) };
        return labels[index];
    }

    /**
     * Rows of three per column. row must be 0 to 2.
     */
    public static final int costAt(int col, int row) {
        return costTable[row + 3 * col];
    }

    private static int costForLevel(int level, int kind) {
        return costAt(level, kind);
    }

    private static void initActors(int level, Actor[] source) {
        ammoCount = level;
        // From 3 upward goldCount equals counter, and below that it comes from iconData.
        goldCount = (counter >= 3) ? (3 + (counter - 3)) : iconData[level];
        bossX = 0;
        bossY = 0;
        // The best split is a minimum, so the first committed split always replaces this value.
        angle = Integer.MAX_VALUE;
        bullets = new Actor[source.length];
        bulletTimers = new int[source.length];
        for (int i = source.length; --i >= 0;) {
            bullets[i] = source[i];
            bulletTimers[i] = i;
        }
    }

    private static int getBossHealth() {
        return bossHealth;
    }

    private static void initCurrentLevel() {
        initLevel(ammoCount, 0);
    }

    private static final void setBossHealth(int state) {
        bossHealth = state;
        bossPhase = 0;
    }

    /**
     * Bodies go to the first describedCount entries by index. The counting matches only when every
     * kind-2 actor comes after the others.
     */
    private static void initActorStates() {
        int describedCount = 0;
        for (int i = bullets.length; --i >= 0;) {
            bullets[i].setup(i);
            if (bullets[i].kind != 2) {
                describedCount++;
            }
        }
        allocBodies(describedCount);
        for (int i = describedCount; --i >= 0;) {
            setBody(bullets[i].body, i);
        }
        bossActive = false;
        setBossHealth(0);
    }

    /**
     * Runs once per tick. States 2 to 4 each last 13 ticks and state 6 lasts 25. State 5 is the
     * only one that updates actors.
     */
    private static void updateBoss() {
        if (bossHealth == 0) {
            if (goldCount < 3) {
                setBossHealth(1);
            }
        } else if (bossHealth == 1) {
            setBossHealth(2);
            startShake(0);
        } else if (bossHealth == 2) {
            if (++bossPhase > 12) {
                setBossHealth(3);
                startShake(1);
            }
        } else if (bossHealth == 3) {
            if (++bossPhase > 12) {
                setBossHealth(4);
                startShake(2);
            }
        } else if (bossHealth == 4) {
            if (++bossPhase > 12) {
                beginDefeat();
            }
        } else if (bossHealth == 6) {
            if (++bossPhase > 24) {
                beginEnding();
            }
        } else if (bossHealth == 5) {
            for (int i = bullets.length; --i >= 0;) {
                bullets[i].update();
            }
        }
        stepPhysics();
        // Every state from 5 on advances the clock by 83 per tick.
        if (bossHealth >= 5) {
            bossX += 83;
        }
    }

    private static final void beginDefeat() {
        for (int i = bullets.length; --i >= 0;) {
            bullets[i].start();
        }
        setBossHealth(5);
    }

    /**
     * angleAlt snapshots the clock at the moment the player stops.
     */
    private static void startScoring() {
        angleAlt = bossX;
        commitScoreDelta();
        if (goldCount != 2) {
            for (int i = bullets.length; --i >= 0;) {
                if (bullets[i].kind == 1 || bullets[i].kind == 2) {
                    bullets[i].finish();
                }
            }
        } else if (goldCount == 2) {
            for (int thr = rankOf(activeState()), i = bullets.length; --i >= 0;) {
                if (bullets[i].kind == 1 && bullets[i].body.rank > thr) {
                    // Actors ranked behind the player get their time mirrored around the snapshot,
                    // so angleAlt 1000 turns time 1200 into 800.
                    bullets[i].body.time = 2 * angleAlt - bullets[i].body.time;
                }
            }
        }
        sortActors();
        setBossHealth(6);
    }

    private static final void beginEnding() {
        setBossHealth(7);
        if (goldCount < 3) {
            endBossFight();
        }
    }

    private static final void endBossFight() {
        bossHealth = 8;
        finishCourse();
    }

    private static void placeActorScore(boolean byLast) {
        Actor d = activeState();
        d.lap = lives;
        d.section = 0;
        int lo = costAt(ammoCount, 0);
        int hi = costAt(ammoCount, 2);
        if (goldCount == 2) {
            hi = 2 * lo;
        }
        // A finish before the stop gets a random time below lo, and any other finish gets hi + 10.
        d.time = byLast ? (lo - randomRange(1, 2000)) : (hi + 10);
        onActorIdle(d);
    }

    private static int[] collectWeights() {
        int[] m = new int[bullets.length];
        for (int i = m.length; --i >= 0;) {
            m[i] = bullets[bulletTimers[i]].body.time;
        }
        return m;
    }

    private static int rankOf(Actor d) {
        return d.rank;
    }

    /**
     * Sorts the bulletTimers order so entry 0 is furthest ahead, then stores each actor's position
     * as its rank. Each pass keeps the tail sorted, and equal entries are never swapped.
     */
    public static final void sortActors() {
        for (int i = bullets.length; --i >= 0;) {
            for (int j = bullets.length; --j >= i;) {
                if (isOutOfOrder(j, i)) {
                    swapOrder(i, j);
                }
            }
        }
        for (int i = bullets.length; --i >= 0;) {
            bullets[bulletTimers[i]].body.rank = i;
        }
    }

    /**
     * True when entry i is ahead of entry j: a higher lap, then a higher section, then a lower
     * time.
     */
    private static final boolean isOutOfOrder(int i, int j) {
        Actor e1 = bullets[bulletTimers[i]].body;
        Actor e2 = bullets[bulletTimers[j]].body;
        if (e1.lap == e2.lap) {
            if (e1.section == e2.section) {
                return e1.time < e2.time;
            }
            return e1.section > e2.section;
        }
        return e1.lap > e2.lap;
    }

    private static final void swapOrder(int i, int j) {
        int tmp = bulletTimers[j];
        bulletTimers[j] = bulletTimers[i];
        bulletTimers[i] = tmp;
    }

    private static Actor findActiveActor() {
        for (int i = bullets.length; --i >= 0;) {
            if (bullets[i].isPlayer()) {
                return bullets[i];
            }
        }
        return null;
    }

    /**
     * At least one actor must report isPlayer, otherwise this throws.
     */
    private static Actor activeState() {
        return findActiveActor().body;
    }

    public static final void onActorIdle(Actor handler) {
        if (handler.owner.isPlayer()) {
            startScoring();
        }
    }

    public static final void onActorDone(Actor handler) {
        if (handler.owner.isPlayer()) {
            // lap 0, 1 and 2 select flash modes 2, 1 and 0. Modes outside 0 to 3 draw nothing.
            startShake(2 - handler.lap);
            commitScoreDelta();
        }
    }

    /**
     * Records the time since the last commit and keeps the smallest such split in angle.
     */
    private static final void commitScoreDelta() {
        int d = bossX - bossY;
        bossY = bossX;
        if (d < angle) {
            angle = d;
        }
    }

    /**
     * Score counts only while the race runs.
     */
    public static final void addScore(int i) {
        if (bossHealth == 5) {
            bossX += i;
        }
    }

    /**
     * Goes quiet once the fight has ended. goldCount 3 selects the host role.
     */
    private static int pollNetwork() {
        if (bossHealth == 8) {
            return 0;
        }
        int r = (goldCount == 3) ? pollAsHost() : pollAsClient();
        return r;
    }

    /**
     * A message is 41 bytes. Byte 0 gives its type: 3 carries both players at offsets 1 and 21, 4
     * carries client keys, and 5 ends the fight. A nonzero result from a send or receive is passed
     * on as the error.
     */
    private static int pollAsHost() {
        byte[] msg;
        int r;
        if ((r = receiveBytes(msg = new byte[41], 3000L)) != 0) {
            // Before the fight starts, result 7 is not treated as an error, so waiting continues.
            if (bossHealth == 0 && r == 7) {
                return 0;
            }
            return r;
        }
        // Keys travel as single bytes, so values above 127 arrive negative.
        Actor z;
        (z = bullets[1].body).keysHeld = msg[1];
        z.keysPressed = msg[2];
        if (bossHealth == 0) {
            setBossHealth(1);
        }
        byte[] reply = new byte[41];
        // The end message goes out only after the remote actor has finished. Otherwise the full
        // state is returned.
        if (bossHealth == 7 && bullets[1].body.hasFinished()) {
            reply[0] = 5;
            if ((r = sendBytes(reply)) != 0) {
                return r;
            }
            endBossFight();
        } else {
            reply[0] = 3;
            writePlayerTo(bullets[0].body, reply, 1);
            writePlayerTo(bullets[1].body, reply, 21);
            if ((r = sendBytes(reply)) != 0) {
                return r;
            }
        }
        return 0;
    }

    /**
     * The local actor updates before its keys are sent, and the host's state then overwrites both
     * bodies.
     */
    private static int pollAsClient() {
        findActiveActor().update();
        Actor lb = activeState();
        byte[] msg = new byte[41];
        msg[0] = 4;
        msg[1] = (byte) lb.keysHeld;
        msg[2] = (byte) lb.keysPressed;
        int r;
        if ((r = sendBytes(msg)) != 0) {
            return r;
        }
        byte[] reply;
        if ((r = receiveBytes(reply = new byte[41], 3000L)) != 0) {
            if (bossHealth == 0 && r == 7) {
                return 0;
            }
            return r;
        }
        if (reply[0] == 3) {
            readPlayerFrom(bullets[0].body, reply, 1);
            readPlayerFrom(bullets[1].body, reply, 21);
            if (bossHealth == 0) {
                setBossHealth(1);
            }
            return 0;
        }
        if (reply[0] == 5) {
            endBossFight();
            return 0;
        }
        // Any reply type other than 3 or 5 is reported as 6.
        return 6;
    }

    private static String getFrameLabel(int index) {
        String[] labels = { getString(120), getString(121), getString(122) };
        return labels[index];
    }

    /**
     * indexTable keeps, per stat, the largest base value plus 11 times its growth. The starting
     * values act as a floor.
     */
    private static void initTables() {
        for (int i = Actor.baseStats.length; --i >= 0;) {
            for (int j = 4; --j >= 0;) {
                int v;
                if ((v = Actor.baseStats[i][j] + 11 * Actor.statGrowth[j]) > indexTable[j]) {
                    indexTable[j] = v;
                }
            }
        }
        levelProgress = new int[animTable.length][];
        // These have five rows, so animTable may have at most five levels.
        matrix = new int[5][];
        maxTimes = new int[5][];
        dataH = new int[5][];
        for (int i = 5; --i >= 0;) {
            dataH[i] = new int[4];
        }
        for (int l1 = animTable.length; --l1 >= 0;) {
            int l2 = animTable[l1].length;
            levelProgress[l1] = new int[animTable[l1].length];
            // -1 marks a level entry as unreached. The first entries of levels 0 and 1 start at 0.
            fillArray(levelProgress[l1], -1);
            matrix[l1] = new int[animTable[l1].length];
            maxTimes[l1] = new int[animTable[l1].length];
            for (int i = l2; --i >= 0;) {
                int l4 = animTable[l1][i];
                matrix[l1][i] = costForLevel(l4, 0);
                maxTimes[l1][i] = costForLevel(l4, 1);
            }
        }
        (levelProgress[1])[0] = (levelProgress[0])[0] = 0;
        dealerIds = new int[5];
        dataG = new int[5];
        fillArray(dataG, 4);
        dataG[3] = dataG[4] = 21;
        scoreCache = new int[5];
    }

}
