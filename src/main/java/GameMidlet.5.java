import com.mascotcapsule.micro3d.v3.AffineTrans;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Most state is static so screens, loaders and the event queue can share it without passing
 * references.
 */
public final class GameMidlet extends MIDlet {
    public static GameMidlet instance;

    private static final short[][] shortTables = new short[0][];
    private static final short[][] shortPairs = new short[2][];

    public static int mode;
    public static int focusedItem;

    public static int animTarget;
    public static int animDuration;
    public static int animRemaining;

    public static final int[][] palette = {
            {0xFFFFFF, 0x909090}
    };
    public static final int[][] altPalette = {
            {0xFFFFFF, 0x909090}
    };

    private static final int[] commandIds = {0xB, 0x1, 0x2, 0x3, 0xA};
    public static final int[] slotValues = new int[8];
    private static int[] slotCache = new int[8];

    public static String statusText2;
    public static boolean paused2;
    public static int fontId;
    public static int currentPage;
    public static String[] labels3;
    public static int energy;

    private static int cameraState;
    private static int fadeTarget;
    public static final int[] colorTable = {
            0xEBEBEB, 0xEBEBEB, 0xB7B7B7, 0xB7B7B7, 0x7F7F7F, 0x7F7F7F, 0xB7B7B7, 0xB7B7B7
    };
    public static int alpha;
    public static int countdown;

    public static int menuSelA;
    public static int enemyLayout;
    public static boolean soundOn;

    private static final String[] resourcePaths;
    public static Actor[] sprites;
    public static Actor[] enemies;
    public static int bodyCount;
    private static int nextSpawn;

    private static int spawnDelay;
    private static int[] eventQueue;
    private static int mapW;
    private static int mapH;
    private static int queueWait;
    private static int queueProgress;
    private static int focusItem;
    private static int lastAction;
    private static boolean dragA;
    private static boolean dragB;

    public static boolean paused;
    public static int camMode;
    public static int camX;
    public static boolean finished;
    public static final byte[] keyBytes;
    public static int bestScore;
    public static int mapHeight;
    public static int bonus;
    public static int combo;
    public static int auxValue;
    public static int columnCount;
    public static byte[] dataA;
    public static byte[] dataB;
    public static byte[] audioData;
    public static boolean[] cellFlags;
    public static int cellCount;
    public static int[] cellIndex;
    public static int cellCount2;
    public static int[] cellValues;
    public static int[][] cellGrid;
    public static int[][] cellCounts;
    public static int cheatIndex;
    public static int[] cheatCodes;
    public static int goldCount;
    public static int lives;
    public static int bossHealth;
    public static int bossX;
    public static int angle;
    public static int angleAlt;
    public static final int[] animSteps;
    public static final int[][] animTable;
    public static final byte[] byteTable;
    public static final byte[] blobB;
    public static final int[] indexTable;
    public static int counter;
    public static int[][] matrix;
    public static int dialogCount;
    public static String[] messages;
    public static int extraValue;
    public static int[] extraList;
    public static int[][] extraTable;
    public static int[] bonusValues;
    public static int effectCount;
    public static int effectMax;

    public static int connState;
    public static String errorText;
    public static BtLink connectionHandler;
    public static boolean hostMode;
    public static int cameraX;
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
    public static AffineTrans modelTransform;

    /**
     * Stores countdown as an int and then soundOn as a boolean, five bytes in all. Record 1 is
     * overwritten once it exists, so the store never holds more than one settings record.
     */
    private static void saveSettings() {
        RecordStore store = null;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeInt(countdown);
            out.writeBoolean(soundOn);
            out.close();
            byte[] data = buffer.toByteArray();
            store = RecordStore.openRecordStore("SettingsStore", true);
            if (store.getNumRecords() >= 1) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Copies the stream in 256-byte chunks until read returns no more bytes. The caller owns the
     * stream and closes it.
     */
    private static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[256];
        int read;
        while ((read = stream.read(chunk, 0, chunk.length)) > 0) {
            buffer.write(chunk, 0, read);
        }
        return buffer.toByteArray();
    }

    // Packed resource: a table of (offset, length) pairs, one per slot, followed by the data.
    private static final byte[] readResourceSlice(String path, int slot) throws IOException {
        // Each table entry is two unsigned shorts, four bytes in all, so an entry sits at slot * 4
        // bytes from the start. Offsets and lengths can therefore be at most 65535.
        DataInputStream stream = new DataInputStream(openResource(path));
        stream.skip(slot << 2);
        int offset = stream.readUnsignedShort();
        int length = stream.readUnsignedShort();
        // After the entry the stream is at slot * 4 + 4, and offset counts from the start of the
        // resource. For slot 3 and offset 100, that is 12 + 4 = 16 bytes read, so 84 more are
        // skipped.
        stream.skip(offset - (slot << 2) - 4);
        byte[] bytes = new byte[length];
        stream.readFully(bytes);
        stream.close();
        return bytes;
    }

    private static final InputStream openResource(String path) {
        return resourcePaths.getClass().getResourceAsStream(path);
    }

    private static InputStream openPath(int index) {
        String path = resourcePaths[index];
        // Character 58 is ':'. A path that contains one names a slot in a packed resource, and
        // that slice is read fully into memory before it is returned as a stream.
        if (path.indexOf(58) != -1) {
            return new ByteArrayInputStream(readPathBytes(index));
        }
        return openResource(path);
    }

    private static byte[] readPathBytes(int index) {
        return readResourceBytes(resourcePaths[index]);
    }

    // A path of the form "file:slot" points into a packed resource.
    private static byte[] readResourceBytes(String path) {
        try {
            if (path.indexOf(58) != -1) {
                return readResourceSlice(path.substring(0, path.indexOf(58)),
                        Integer.parseInt(path.substring(path.indexOf(58) + 1)));
            }
            InputStream stream = openResource(path);
            byte[] bytes = readAll(stream);
            stream.close();
            return bytes;
        } catch (Exception ex) {
            return null;
        }
    }

    private static void setupStage(int id, int kind) {
        if (kind == 13) {
            loadFont(id, 64, 1, 8);
            return;
        }
        if (kind == 14) {
            setFontData(id, 11, 0, 0, readPathBytes(72), readPathBytes(71));
        }
    }

    /**
     * Each record is 14 bytes: two unsigned bytes and three ints. Every record is read in full
     * even when it is dropped, which keeps the stream aligned with the next record.
     */
    private static void readBodies(DataInputStream stream) throws IOException {
        short count = stream.readShort();
        bodyCount = 0;
        enemies = new Actor[count];
        int remaining = count;
        while (--remaining >= 0) {
            int kind = stream.readUnsignedByte();
            int sub = stream.readUnsignedByte();
            int x = stream.readInt();
            int tileKey = stream.readInt();
            int angle = stream.readInt();
            if (isTileInside(toTileX(tileKey))) {
                int tileY = toTileY(tileKey);
                // Only kinds 254 and above become bodies, and kind 254 with sub 4 is kept only
                // when goldCount is 1.
                if (kind >= 254 && (kind != 254 || sub != 4 || goldCount == 1)) {
                    Actor body = new Actor();
                    body.init(sub, x, tileY, angle);
                    addBody(body);
                }
            }
        }
        // cheatCodes holds five values per record, and the first one, the byte, is skipped here.
        // Each body is placed at the midpoint of the two points and faces from the first toward
        // the second. For example, (0,0) and (10,20) give a body at (5,10).
        int i = 0;
        int remaining2 = cheatIndex;
        while (--remaining2 >= 0) {
            Actor body = new Actor();
            ++i;
            int x1 = cheatCodes[i++];
            int y1 = cheatCodes[i++];
            int x2 = cheatCodes[i++];
            int y2 = cheatCodes[i++];
            body.init(15, (x1 + x2) / 2, (y1 + y2) / 2, atan2Fixed(x2 - x1, y2 - y1));
            addBody(body);
        }
    }

    /**
     * Each sprite pair is tested once, because a sprite is only compared with lower indices. A
     * sprite moves right after its tests, while the lower-index sprites it was tested against have
     * not moved yet this step.
     */
    private static void stepPhysics() {
        int length = sprites.length;
        while (--length >= 0) {
            Actor body = sprites[length];
            int index = length;
            while (--index >= 0) {
                Actor other = sprites[index];
                if (body.overlaps(other)) {
                    int angle = atan2Fixed(other.posX - body.posX, other.posY - body.posY);
                    // The same angle, measured from body toward other, goes to both sprites, and
                    // the boolean tells each one which side of the contact it is on.
                    body.resolveCollision(angle, true);
                    other.resolveCollision(angle, false);
                }
            }
            body.move();
        }
        // Enemies only check touches when goldCount is 1, and only those with flag 2. In every
        // mode they all animate.
        if (goldCount == 1) {
            int index = bodyCount;
            while (--index >= 0) {
                Actor body2 = enemies[index];
                if (body2.hasFlag(2)) {
                    int length2 = sprites.length;
                    while (--length2 >= 0) {
                        Actor other = sprites[length2];
                        if (other.touches(body2)) {
                            other.onTouch(body2);
                        }
                    }
                }
                body2.animate();
            }
        } else {
            int index = bodyCount;
            while (--index >= 0) {
                enemies[index].animate();
            }
        }
    }

    private static void allocBodies(int count) {
        sprites = new Actor[count];
    }

    private static void setBody(Actor body, int index) {
        sprites[index] = body;
    }

    /**
     * The array grows to twice its length, or to 16 if that is larger, so an empty array becomes
     * 16 slots and 16 becomes 32.
     */
    private static void addBody(Actor body) {
        if (bodyCount >= enemies.length) {
            enemies = resizeSprites(enemies, Math.max(2 * enemies.length, 16));
        }
        enemies[bodyCount++] = body;
    }

    /**
     * Fills the gap with the last body, so enemy order is not kept. Only the first match is
     * removed, and a body that is not in the list changes nothing.
     */
    public static final void removeBody(Actor body) {
        int index = bodyCount;
        while (--index >= 0) {
            if (enemies[index] == body) {
                enemies[index] = enemies[--bodyCount];
                break;
            }
        }
    }

    public static boolean isSupported() {
        return true;
    }

    // Ring buffer of 64 pending load events.
    private static void enqueueEvent(int event) {
        eventQueue[mapH] = event;
        mapH = (mapH + 1) % 64;
        // queueWait counts events drained since the last enqueue, and queueProgress is the pending
        // total. Together they drive the loading bar.
        queueWait = 0;
        queueProgress = wrapInt(mapH - mapW, 0, 64);
        setState2(1);
    }

    private static void tickEvents() {
        // Nothing is dispatched for the first 24 ticks, which gives the loading screen time to
        // reveal its images at ticks 8, 16 and 24.
        if (spawnDelay < 24) {
            ++spawnDelay;
            return;
        }
        if (animRemaining > 0) {
            --animRemaining;
        }
        drainEvents();
    }

    private static final void drainEvents() {
        // At most one event is dispatched per tick, so a long load spreads over many frames.
        if (mapW != mapH) {
            dispatchEvent(eventQueue[mapW]);
            ++queueWait;
            mapW = (mapW + 1) % 64;
        }
        if (mapW == mapH) {
            setState2(2);
        }
    }

    private static void paintLoading(Graphics graphics) {
        // 98 is the bar's full width in pixels. With 10 pending events and 4 already drained, the
        // bar is 5 * 98 / 10 = 49 pixels wide. The guard prevents a division by zero when nothing
        // is queued.
        int width = queueProgress > 0 ? (queueWait + 1) * 98 / queueProgress : 0;
        if (nextSpawn == 0) {
            drawBlurred(graphics, 0, 0, 128, 160, 0x7BC5, 0xD48);
            int border = getBorderWidth();
            drawBlurred(graphics, 15 + border, 131, 98 - 2 * border, 14, 0x1F4B, 0x32C);
            drawBlurred(graphics, 15 + border, 131, width - 2 * border, 14, 0xBFDEF0, 0xBFC2D1);
            drawBoxFlag(graphics, 15, 131, 98, 14, false);
        } else if (nextSpawn == 1) {
            fillRectColor(graphics, 0, 0, 128, 160, 0xFFFFFF);
            int imgA = ensureImage(0);
            int imgB = ensureImage(3);
            int imgC = ensureImage(2);
            int baseY = (160 + getImageHeight(imgA)) / 2;
            int baseX = (128 - getImageWidth(imgA)) / 2;
            int y2 = minInt((baseY + 133) / 2, 133 - getImageHeight(imgC));
            int y3 = minInt(baseY, y2 - getImageHeight(imgC));
            if (spawnDelay >= 8) {
                drawImage(imgC, graphics, baseX + 40, y2, 0x24);
            }
            if (spawnDelay >= 16) {
                drawImage(imgB, graphics, baseX + getImageWidth(imgA), y2, 0x18);
            }
            drawImage(imgA, graphics, baseX, y3, 0x24);
            if (spawnDelay >= 24) {
                drawRaisedPanel(graphics, 15, 139, 98, 6, width, 0x0781C0, 0x76CDF8, 0x02A3E9, 0xFFFFFF);
            }
        }
        paintEffects(graphics);
    }

    // The high 16 bits of an event select the loader, the low 16 bits are its argument.
    private static final void dispatchEvent(int event) {
        if (event != 0) {
            if ((event & 0xFFFF0000) == 65536) {
                ensureImage(event & 65535);
            } else if ((event & 0xFFFF0000) == 131072) {
                ensureSound(event & 65535);
            } else if ((event & 0xFFFF0000) == 196608) {
                ensureImageSetLoaded(event & 65535);
            } else if ((event & 0xFFFF0000) == 262144) {
                ensureAsset(event & 65535);
            } else if ((event & 0xFFFF0000) == 327680) {
                ensureFont(event & 65535);
            } else if ((event & 0xFFFF0000) == 393216) {
                ensureFigure(event & 65535);
            } else if ((event & 0xFFFF0000) == 458752) {
                ensureTexture(event & 65535);
            } else if ((event & 0xFFFF0000) == 524288) {
                ensureSheet(event & 65535);
            } else if ((event & 0xFFFF0000) == 589824) {
                switchScreen(event & 65535);
            } else if ((event & 0xFFFF0000) == 720896) {
                clearBackdrop();
            } else if ((event & 0xFFFF0000) == 786432) {
                loadStep(event & 65535);
            } else if (event == 851968) {
                finishLevel();
            } else if (event == 1) {
                loadSettings();
                loadRecords();
            } else if (event == 2) {
                unloadImageAt(0);
                startAnimation(29, 250, 3);
            } else if (event == 3) {
                if (enemyLayout == 1) {
                    buildHelpMenu(1, 4);
                } else {
                    setState(1);
                    showMessage(3, 4);
                }
            } else if (event == 4) {
                buildGameMenu(2, 4);
            } else if (event == 7) {
                showRulesMenu();
            }
        }
    }

    /**
     * This loads image 1, sheets 9 and 10 and sound 66, which are the same resources initMenuB
     * releases.
     */
    private static final void initMenuA() {
        enqueueEvent(65537);
        enqueueEvent(524297);
        enqueueEvent(524298);
        enqueueEvent(131138);
        showBackdrop();
    }

    private static final void initMenuB() {
        unloadImageAt(1);
        releaseSheet(9);
        releaseSheet(10);
        setFocus(-1);
        unloadSound(66);
    }

    /**
     * This queues figures 0 to 15, image set 12 and font 14, which initMenuD releases again.
     */
    private static final void initMenuC() {
        for (int i = 0; i <= 0xF; ++i) {
            enqueueEvent(0x60000 | i);
        }
        enqueueEvent(196620);
        enqueueEvent(327694);
    }

    private static final void initMenuD() {
        layoutScreen();
        clearData();
        unloadFont2(14);
        unloadImageSet(12);
        for (int i = 0; i <= 0xF; ++i) {
            releaseFigure(i);
        }
        setFocus(-1);
        unloadSound(66 + getMenuOffset());
    }

    private static void initTitle() {
        new Actor();
        nextSpawn = 1;
        initMenuA();
        enqueueEvent(1);
        enqueueEvent(327693);
        enqueueEvent(524295);
        enqueueEvent(524296);
        enqueueEvent(458758);
        for (int i = 0; i < 4; ++i) {
            enqueueEvent(0x60000 | toTextId(i));
        }
        enqueueEvent(2);
    }

    /**
     * The FIFO order matters here. The level data steps run first, then finishLevel when variant
     * is 0, and event 3, which builds the menu, runs last.
     */
    private static void initLevel(int bonusIndex, int variant) {
        nextSpawn = 0;
        initMenuB();
        initMenuC();
        initGame(bonusIndex, variant);
        if (variant == 0) {
            enqueueEvent(851968);
        }
        initGraphics();
        enqueueEvent(3);
    }

    /**
     * Release comes before the new loads, so the old level's resources are freed before menu
     * resources are requested.
     */
    private static void initResults() {
        nextSpawn = 0;
        initMenuD();
        initMenuA();
        enqueueEvent(4);
    }

    private static void initPause() {
        initMenuD();
        initMenuA();
        enqueueEvent(7);
    }

    /**
     * This loads images 4, 5 and 6 and font 14, which paintHud draws and initOptions unloads.
     */
    private static void initHelp() {
        enqueueEvent(65540);
        enqueueEvent(65541);
        enqueueEvent(65542);
        enqueueEvent(327694);
    }

    private static void initOptions() {
        unloadImageAt(6);
        unloadImageAt(4);
        unloadImageAt(5);
        unloadFont2(14);
    }

    private static void paintHud(Graphics graphics) {
        Actor body = getPlayer();
        int fontA = ensureFont(14);
        if (body.alertTime > 0) {
            fillRectColor(graphics, 0, 146, 128, 14, 0xFF0000);
        } else {
            fillRectColor(graphics, 0, 146, 128, 14, 0x7BC5);
        }
        int img2;
        int leftWidth = getImageWidth(img2 = ensureImage(4));
        drawImage(img2, graphics, 0, 160 - getImageHeight(img2), 20);
        int img3;
        int rightWidth = getImageWidth(img3 = ensureImage(5));
        drawImage(img3, graphics, 128 - rightWidth, 160 - getImageHeight(img3), 20);
        // Clips the tiling to the gap between the two end images, so the last tile cannot overdraw
        // the right-hand image. The full-screen clip is restored right after.
        graphics.setClip(leftWidth, 0, 128 - leftWidth - rightWidth, 160);
        int img4 = ensureImage(6);
        for (int x = leftWidth; x < 128 - rightWidth; x += getImageWidth(img4)) {
            drawImage(img4, graphics, x, 160 - getImageHeight(img4), 20);
        }
        graphics.setClip(0, 0, 128, 160);
        // Speedometer needle
        int dir = toAngle(9175040 - mulFixed(absInt(body.speed), divFixed(11796480, body.maxSpeed)));
        int tipX = 118 - mulFixed(11, sinFixed(dir));
        int tipY = 150 - mulFixed(11, cosFixed(dir));
        graphics.setColor(0xFF0000);
        graphics.drawLine(118, 150, tipX, tipY);
        // The two extra lines, offset by one pixel, make the needle three pixels thick.
        graphics.drawLine(117, 150, tipX, tipY);
        graphics.drawLine(119, 150, tipX, tipY);
        if (lives > 1) {
            // Shows the current lap over the total and caps it at the total, so the display never
            // reads past the last lap.
            drawFontString(fontA, graphics, Integer.toString(minInt(body.lap + 1, lives)), 1, 154, 20);
            drawFontString(fontA, graphics, Integer.toString(lives), 14, 154, 20);
        } else {
            fillRectColor(graphics, 0, 149, 14, 11, 0);
        }
        drawFontString(fontA, graphics, Integer.toString(body.place + 1), 40, 154, 0x18);
        drawFontString(fontA, graphics, formatTime(bossHealth <= 5 ? bossX : angleAlt), (128 + leftWidth - rightWidth) / 2, 154, 3);
    }

    private static void applyInput(boolean immediate) {
        if (immediate) {
            stopAllSounds();
            setFlags(false, menuSelA == 1);
        } else if (mode == 1) {
            stopAllSounds();
            setFlags(false, enemyLayout == 1);
        }
    }

    private static final void setFlags(boolean dragAOn, boolean dragBOn) {
        dragA = dragAOn;
        dragB = dragBOn;
        flushFocus();
    }

    private static void releasePending() {
        if (lastAction != -1) {
            // While the focus sound is looping under dragB, a pending one-shot sound is dropped
            // instead of played over it.
            if (focusItem != -1 && dragB) {
                lastAction = -1;
            } else {
                if (dragA) {
                    playSoundOnce(ensureSound(lastAction));
                }
                lastAction = -1;
            }
        }
    }

    public static final void flushFocus() {
        if (focusItem != -1 && dragB) {
            playSoundWithLoops(ensureSound(focusItem), -1);
        } else if (focusItem != -1) {
            stopSound(ensureSound(focusItem));
        }
    }

    public static final void playFeedback() {
        if (soundOn) {
            vibrate2(100);
        }
    }

    private static void setFocus(int item) {
        // The old looping sound is stopped before the focus changes. The new one only loops when
        // dragB is set.
        if (focusItem != -1 && item != focusItem) {
            stopSound(ensureSound(focusItem));
        }
        if (focusItem != item) {
            focusItem = item;
            if (focusItem != -1 && dragB) {
                playSoundWithLoops(ensureSound(focusItem), -1);
            }
        }
    }

    private static void paintFrame(Graphics graphics, int kind, int level) {
        if (kind == 3) {
            drawWarped(graphics, 0, 0, 128, 160, 0x7BC5, 0xD48, 11 * level / 10);
        }
    }

    private static int blendColor(int c1, int c2, int t) {
        // The alpha byte comes from c1 unchanged, and each colour channel is interpolated on its
        // own. Red 0xFF and 0x00 at t = 32768 give about 0x7F.
        return c1 & 0xFF000000 | lerpFixed((c1 & 0xFF0000) >> 16, (c2 & 0xFF0000) >> 16, t) << 16
                | lerpFixed((c1 & 0xFF00) >> 8, (c2 & 0xFF00) >> 8, t) << 8
                | lerpFixed(c1 & 0xFF, c2 & 0xFF, t);
    }

    private static void resetCamera() {
        setCamMode(0);
        updateCamera();
    }

    private static void updateCamera() {
        Actor body = getPlayer();
        switch (camMode) {
            case 0: {
                // Chase camera: bring the target angle to within half a turn of the current one
                int target;
                // 23592960 is one full turn, or 360.0. The two loops shift the target by whole
                // turns until it lies within half a turn of cameraMode, so the camera always turns
                // the short way.
                for (target = body.heading + 11796480; cameraMode - target > 11796480; target += 23592960) {
                }
                for (; cameraMode - target < -11796480; target -= 23592960) {
                }
                int prev;
                // The camera closes a frameTime/600 share of the gap on each call, which makes the
                // easing follow elapsed time rather than the number of frames.
                int next = (prev = cameraMode) + (target - prev) * Clock.frameTime() / 600;
                if (finished) {
                    // finished snaps the camera straight to its target. setCamMode sets it, and
                    // the end of this method clears it, so only the first update after a mode
                    // change jumps.
                    next = target;
                }
                cameraMode = next;
                int bodyX = body.posX;
                int bodyY = body.posY;
                // Zoom runs from 7.0 when stopped to 9.0 at maxSpeed.
                int zoom = lerpFixed(458752, 589824, divFixed(body.speed, body.maxSpeed));
                if (finished) {
                    camX = zoom;
                } else {
                    camX += (zoom - camX) * Clock.frameTime() / 2000;
                }
                int tx = bodyX + mulFixed(sinFixed(toAngle(cameraMode)), 6 * body.speed);
                int ty = bodyY + mulFixed(cosFixed(toAngle(cameraMode)), 6 * body.speed);
                int f3 = lerpFixed(98304, 163840, divFixed(body.speed, body.maxSpeed));
                int tx2 = tx + mulFixed(sinFixed(toAngle(cameraMode)), f3);
                int ty2 = ty + mulFixed(cosFixed(toAngle(cameraMode)), f3);
                int a1 = mulFixed(camX, sinFixed(-cameraAngle));
                int a2;
                int a3 = mulFixed(a2 = mulFixed(camX, cosFixed(-cameraAngle)),
                        sinFixed(toAngle(cameraMode)));
                int a4 = mulFixed(a2, cosFixed(toAngle(cameraMode)));
                int i7 = tx2 - a3;
                int i8 = ty2 - a4;
                cameraParams[1] = 0 + a1;
                // The position moves a sixth of the way toward its target on every call.
                cameraParams[0] = cameraParams[0] + (i7 - cameraParams[0]) / 6;
                cameraParams[2] = cameraParams[2] + (i8 - cameraParams[2]) / 6;
                if (finished) {
                    cameraParams[0] = i7;
                    cameraParams[2] = i8;
                }
                break;
            }
            case 1: {
                cameraMode = 11796480;
                int a1 = mulFixed(sinFixed(cameraMode) << 3, -sinFixed(cameraAngle));
                int a2 = mulFixed(cosFixed(cameraMode) << 3, -sinFixed(cameraAngle));
                cameraParams[1] = -sinFixed(cameraAngle) << 3;
                int bodyX = body.posX;
                int bodyY = body.posY;
                int i1 = bodyX + body.velX * 9;
                int i2 = bodyY + body.velY * 9;
                int i3 = i1 - a1;
                int i4 = i2 - a2;
                cameraParams[0] = cameraParams[0] + (i3 - cameraParams[0]) / 6;
                cameraParams[2] = cameraParams[2] + (i4 - cameraParams[2]) / 6;
                if (finished) {
                    cameraParams[0] = i3;
                    cameraParams[2] = i4;
                }
                break;
            }
            case 2: {
                int i1 = body.posX
                        + clampInt((int) (327680L * body.velX / body.maxSpeed), -327680, 327680);
                int i2 = body.posY
                        + clampInt((int) (373760L * body.velY / body.maxSpeed), -373760, 373760);
                cameraParams[1] = 655360;
                int b1 = divFixed(sinFixed(655360), cosFixed(655360));
                int a1 = mulFixed(cameraParams[1], b1);
                int i3 = i1 + mulFixed(a1, sinFixed(655360));
                int i4 = i2 + mulFixed(a1, cosFixed(655360));
                cameraMode = 11141120;
                cameraParams[0] = cameraParams[0] + (i3 - cameraParams[0]) / 6;
                // The smoothed position is clamped back inside the same lead window, so the camera
                // never trails the look point by more than that window.
                cameraParams[0] = clampInt(cameraParams[0], i3 - 327680, i3 + 327680);
                cameraParams[2] = cameraParams[2] + (i4 - cameraParams[2]) / 6;
                cameraParams[2] = clampInt(cameraParams[2], i4 - 373760, i4 + 373760);
                if (finished) {
                    cameraParams[0] = i3;
                    cameraParams[2] = i4;
                }
                break;
            }
            default:
                break;
        }
        finished = false;
        updateCamera2();
        updateViewFrustum();
    }

    private static void cycleCamera() {
        setCamMode((camMode + 1) % 3);
    }

    private static void setCamMode(int mode) {
        // The next updateCamera will snap rather than ease into the new mode.
        finished = true;
        camMode = mode;
        switch (camMode) {
            case 0:
                camAxisA = 0;
                // Cases 0 and 1 use identical settings. They differ only in how updateCamera
                // places the camera.
                camAxisD = (int) ((paused ? 49.0 : 60.0) * 65536.0);
                camAxisB = 196608;
                camAxisC = (paused ? 14 : 17) * 65536;
                cameraAngle = -3604480;
                break;
            case 1:
                camAxisA = 0;
                camAxisD = (int) ((paused ? 49.0 : 60.0) * 65536.0);
                camAxisB = 196608;
                camAxisC = (paused ? 14 : 17) * 65536;
                cameraAngle = -3604480;
                break;
            case 2:
                camAxisA = 1;
                camAxisD = (int) ((paused ? 8.8 : 11.0) * 65536.0);
                camAxisB = 65536;
                camAxisC = 786432;
                cameraAngle = -5242880;
                break;
            default:
                break;
        }
        updateLightDirection();
    }

    // True if point (x3, y3) lies within radius of the segment (x1, y1)-(x2, y2).
    private static boolean hitTest(int x1, int y1, int x2, int y2, int x3, int y3, int radius) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int ex = x3 - x1;
        int ey = y3 - y1;
        int lenSq;
        int t;
        if ((lenSq = lengthSquared(dx, dy)) != 0) {
            t = clampInt(divFixed(dotProduct(ex, ey, dx, dy), lenSq), 0, 65536);
        } else {
            t = 0;
        }
        if (lengthSquared(x3 - (x1 + mulFixed(t, dx)), y3 - (y1 + mulFixed(t, dy))) <= squareFixed(radius)) {
            return true;
        }
        return false;
    }

    /**
     * Steps 0 and 1 are queued only for variant 0. Step 0 reads combo from the header, and steps 1
     * and 2 use combo to choose their files, so in other variants the previous combo is reused.
     * Step 5 does nothing.
     */
    private static void initGame(int bonusIndex, int variant) {
        bonus = bonusIndex;
        if (variant == 0) {
            enqueueEvent(786432);
            enqueueEvent(786433);
        }
        enqueueEvent(786434);
        enqueueEvent(786435);
        enqueueEvent(786436);
        enqueueEvent(786437);
    }

    /**
     * Any failure in a step is swallowed, so state can be left half-read while the queue moves on
     * to the next event.
     */
    private static void loadStep(int step) {
        try {
            DataInputStream stream;
            switch (step) {
                case 0:
                    stream = new DataInputStream(openPath(15 + bonus));
                    readHeader(stream);
                    stream.close();
                    break;
                case 1:
                    stream = new DataInputStream(openPath(54 + combo));
                    readStats(stream);
                    stream.close();
                    break;
                case 2:
                    stream = new DataInputStream(openPath(45 + combo));
                    readInventory(stream);
                    stream.close();
                    break;
                case 3:
                    stream = new DataInputStream(openPath(columnCount));
                    readOptions(stream);
                    stream.close();
                    break;
                case 4:
                    resetSession();
                    clearHistory();
                    reloadState();
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
        }
    }

    private static void clearData() {
        dataA = null;
        dataB = null;
        audioData = null;
    }

    private static final void readHeader(DataInputStream stream) throws IOException {
        combo = stream.readUnsignedByte();
        lives = stream.readUnsignedByte();
        // This byte is read only to keep the stream aligned with the fields that follow.
        stream.readUnsignedByte();
        cellFlags[0] = stream.readUnsignedByte() != 0;
        cellFlags[1] = stream.readUnsignedByte() != 0;
        cellFlags[2] = stream.readUnsignedByte() != 0;
        readListSection(stream);
        readSlots(stream);
        readCounters(stream);
        readGrid(stream);
    }

    // Records of five values: one byte followed by four ints.
    private static final void readListSection(DataInputStream stream) throws IOException {
        cheatIndex = stream.readUnsignedByte();
        int total;
        cheatCodes = new int[total = cheatIndex * 5];
        for (int i = 0; i < total; ++i) {
            cheatCodes[i] = i % 5 == 0 ? stream.readUnsignedByte() : stream.readInt();
        }
    }
}
