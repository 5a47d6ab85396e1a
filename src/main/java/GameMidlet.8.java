import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;
import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet
extends MIDlet {
    public static GameMidlet instance;
    private static final Object[] objectPool = new Object[5];
    private static int lastCommand = -1;
    private static final short[][] shortTables = new short[0][];
    private static final byte[][] byteTables = new byte[0][];
    private static final int[] imageInfo2 = new int[8];
    private static final short[][] shortPairs = new short[2][];
    public static int mode;
    public static int focusedItem;
    public static int animTarget;
    public static int animRemaining;
    public static final int[][] altPalette = new int[][]{{0xFFFFFF, 9474192}};
    public static final int[] slotValues = new int[8];
    private static int[][] slotTable = new int[8][2];
    private static int[] slotCache = new int[8];
    public static String statusText2;
    public static boolean paused2;
    public static int lives2;
    private static String[] labelsA;
    private static int[] gridSpans;
    private static int lineCount;
    private static int lineIndex;
    private static int lineHeight;
    private static String[] labelNames;
    private static String[] bodyTexts;
    private static int layoutState;
    private static int spriteCount;
    private static int spriteState;
    private static boolean spritesReady;
    private static int lineGap;
    public static int fontId;
    public static int holdCount;
    public static int currentPage;
    public static String[] labels3;
    private static int cameraState;
    private static int fadeTarget;
    public static Actor[] sprites;
    public static Actor[] enemies;
    public static int bodyCount;
    public static boolean paused;
    public static int camMode;
    public static int camX;
    public static boolean finished;
    public static final byte[] keyBytes;
    public static int bestScore;
    public static int mapHeight;
    public static int groundTexture;
    public static byte[] dataA;
    public static int gameState;
    public static int cheatIndex;
    public static int[] cheatCodes;
    public static final int[][] animTable;
    public static final byte[] byteTable;
    public static String errorText;
    private static Object primaryObject;
    private static Object loadLock;
    public static BtLink connectionHandler;
    private static volatile byte[] cacheBytes;
    private static L2CAPConnectionNotifier bluetoothNotifier;
    private static int bluetoothState;
    private static FigureLayout figureLayout;
    private static Effect3D effect3D;
    private static Chunk[] chunks;
    private static int cameraAngle2;
    private static int cameraDistance;
    private static int cameraHeight;
    private static final int[][] cubeFaces;
    private static final String[] textureFiles;
    private static final Texture[] textures;
    public static Graphics3D renderer3D;
    private static Graphics frameGraphics;
    private static Image frameImage;
    private static Graphics backGraphics;
    private static Graphics activeGraphics;
    private static boolean blitEnabled;
    private static int blitFlags;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int clipY2;
    private static int clipBits;
    public static int cameraX;
    public static int cameraY;
    public static int lightZ;
    public static int lightIntensity;
    public static final int[] faceColors;
    private static final String[] figureFiles;
    private static FigureLayout cameraLayout;
    private static Effect3D cameraEffect;
    private static Figure[] figures;
    private static Actor[] actors;
    private static int actorCount;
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
    private static int cursorX;
    private static int cursorY;
    private static int cursorSpeed;
    private static int frustumNz1;
    private static int frustumX2;
    private static int frustumZ2;
    private static int frustumNx2;
    private static int frustumNz2;
    private static int frustumX3;
    private static int frustumZ3;
    private static int frustumDx3;
    private static int comboTimer;
    private static int cameraX0;
    private static int cameraZ0;
    private static int cameraDx0;
    private static int cameraDz0;

    public static final int acceptConnection() {
        try {
            L2CAPConnection l2CAPConnection = bluetoothNotifier.acceptAndOpen();
            connectionHandler = new BtLink(l2CAPConnection);
            errorText = null;
            return 0;
        }
        catch (BluetoothStateException bluetoothStateException) {
            errorText = "acceptAndOpen: " + bluetoothStateException.toString();
            return 2;
        }
        catch (IOException iOException) {
            errorText = iOException.toString();
            return 8;
        }
    }

    private static void stopServer() {
        try {
            // If close throws, the discoverable mode is not restored. Every exception here is
            // dropped.
            if (bluetoothNotifier != null) {
                bluetoothNotifier.close();
            }
            LocalDevice.getLocalDevice().setDiscoverable(bluetoothState);
        }
        catch (Exception exception) {
            return;
        }
    }

    private static void updateLightDirection() {
        int n = GameMidlet.cosFixed(cameraAngle);
        int n2 = GameMidlet.sinFixed(-cameraAngle);
        effect3D.getLight().setDirection(new Vector3D(0, n >> 4, n2 >> 4));
    }

    private static void buildTileGrid() {
        System.gc();
        figureLayout = new FigureLayout();
        effect3D = new Effect3D(new Light(new Vector3D(0, 4096, 0), 4096, 0), 0, false, null);
        GameMidlet.selectGroundTexture();
        // Rounds up: a map 20 tiles high gives 3 chunk rows, the last one 4 tiles high. Here
        // cameraDistance holds the row count and cameraAngle2 the column count.
        cameraDistance = (mapHeight + 8 - 1) / 8;
        cameraAngle2 = (bestScore + 8 - 1) / 8;
        chunks = new Chunk[cameraAngle2 * cameraDistance];
        // The map is split into chunks of at most 8x8 tiles.
        for (int i = 0; i < cameraDistance; ++i) {
            for (int j = 0; j < cameraAngle2; ++j) {
                int n = j << 3;
                int n2 = i << 3;
                int n3 = Math.min(n + 8, bestScore) - n;
                int n4 = Math.min(n2 + 8, mapHeight) - n2;
                Chunk chunk = GameMidlet.buildTileChunk(n, n2, n3, n4);
                chunks[i * cameraAngle2 + j] = chunk;
            }
        }
    }

    private static final int tileCornerX(int n, int n2, int n3, int n4) {
        // Picks a 16-unit cell in an atlas eight cells wide. Code 10 gives x 32 here and y 16 in
        // tileCornerY. n4 % 4 selects the corner table, and variants 4 and up mirror x. A table
        // value of 1 yields 15, and 0 yields 0.
        int n5 = n % 8 * 32 / 2;
        int[] nArray = cubeFaces[n4 % 4];
        if (n4 >= 4) {
            return n5 + ((1 - nArray[2 * (2 * n3 + n2) + 1]) * 30 + 1) / 2;
        }
        return n5 + (nArray[2 * (2 * n3 + n2) + 1] * 30 + 1) / 2;
    }

    private static final int tileCornerY(int n, int n2, int n3, int n4) {
        int n5 = n / 8 * 32 / 2;
        int[] nArray = cubeFaces[n4 % 4];
        return n5 + (nArray[2 * (2 * n3 + n2) + 0] * 30 + 1) / 2;
    }

    private static final Chunk buildTileChunk(int n, int n2, int n3, int n4) {
        System.gc();
        Chunk chunk = new Chunk(null);
        int n5 = n3 * n4;
        // Each tile writes one quad. That is four corners of x, height, z (12 ints) into vertices
        // and offsets, and four corners of u, v (8 ints) into uvs.
        chunk.vertices = new int[12 * n5];
        chunk.uvs = new int[8 * n5];
        chunk.offsets = new int[12 * n5];
        int n6 = 0;
        int n7 = 0;
        int n8 = 0;
        for (int i = n2; i < n2 + n4; ++i) {
            for (int j = n; j < n + n3; ++j) {
                // World x and z are 16.16 fixed point, with one tile per 65536.
                int n9 = j << 16;
                int n10 = i << 16;
                int n11 = GameMidlet.wrapInt(j, 0, bestScore);
                int n12 = GameMidlet.wrapInt(i, 0, mapHeight);
                int n13 = GameMidlet.tileCode(n11, n12);
                int n14 = GameMidlet.tileVariant();
                // Rotate the quad's vertex order so the split diagonal follows equal corner heights.
                int n15 = GameMidlet.cornerHeight(n11, n12) == GameMidlet.cornerHeight(n11 + 1, n12 + 1) ? 3 : 0;
                // n16 moves the texture coordinates by one corner (two ints per corner) just as
                // n15 moves the vertices by one corner (three ints). This keeps each UV on its
                // vertex, so the two must change together.
                int n16 = GameMidlet.cornerHeight(n11, n12) == GameMidlet.cornerHeight(n11 + 1, n12 + 1) ? 2 : 0;
                chunk.vertices[n6 + (n15 + 0) % 12] = n9;
                chunk.vertices[n6 + (n15 + 1) % 12] = GameMidlet.cornerHeight(n11, n12);
                chunk.vertices[n6 + (n15 + 2) % 12] = n10;
                chunk.vertices[n6 + (n15 + 3) % 12] = n9;
                chunk.vertices[n6 + (n15 + 4) % 12] = GameMidlet.cornerHeight(n11, n12 + 1);
                chunk.vertices[n6 + (n15 + 5) % 12] = n10 + 65536;
                chunk.vertices[n6 + (n15 + 6) % 12] = n9 + 65536;
                chunk.vertices[n6 + (n15 + 7) % 12] = GameMidlet.cornerHeight(n11 + 1, n12 + 1);
                chunk.vertices[n6 + (n15 + 8) % 12] = n10 + 65536;
                chunk.vertices[n6 + (n15 + 9) % 12] = n9 + 65536;
                chunk.vertices[n6 + (n15 + 10) % 12] = GameMidlet.cornerHeight(n11 + 1, n12);
                chunk.vertices[n6 + (n15 + 11) % 12] = n10;
                n6 += 12;
                int n17 = GameMidlet.heightAt(n11, n12);
                int n18 = GameMidlet.heightAt(n11, n12 + 1);
                int n19 = GameMidlet.heightAt(n11 + 1, n12 + 1);
                int n20 = GameMidlet.heightAt(n11 + 1, n12);
                chunk.offsets[n8 + (n15 + 0) % 12] = 0;
                // Offsets hold each corner's heightAt value times 16 in the middle slot of the
                // corner. They go to renderPrimitives alongside the vertices, so their order must
                // follow n15 too.
                chunk.offsets[n8 + (n15 + 1) % 12] = n17 << 4;
                chunk.offsets[n8 + (n15 + 2) % 12] = 0;
                chunk.offsets[n8 + (n15 + 3) % 12] = 0;
                chunk.offsets[n8 + (n15 + 4) % 12] = n18 << 4;
                chunk.offsets[n8 + (n15 + 5) % 12] = 0;
                chunk.offsets[n8 + (n15 + 6) % 12] = 0;
                chunk.offsets[n8 + (n15 + 7) % 12] = n19 << 4;
                chunk.offsets[n8 + (n15 + 8) % 12] = 0;
                chunk.offsets[n8 + (n15 + 9) % 12] = 0;
                chunk.offsets[n8 + (n15 + 10) % 12] = n20 << 4;
                chunk.offsets[n8 + (n15 + 11) % 12] = 0;
                n8 += 12;
                chunk.uvs[n7 + (n16 + 0) % 8] = GameMidlet.tileCornerX(n13, 0, 0, n14);
                chunk.uvs[n7 + (n16 + 1) % 8] = GameMidlet.tileCornerY(n13, 0, 0, n14);
                chunk.uvs[n7 + (n16 + 2) % 8] = GameMidlet.tileCornerX(n13, 0, 1, n14);
                chunk.uvs[n7 + (n16 + 3) % 8] = GameMidlet.tileCornerY(n13, 0, 1, n14);
                chunk.uvs[n7 + (n16 + 4) % 8] = GameMidlet.tileCornerX(n13, 1, 1, n14);
                chunk.uvs[n7 + (n16 + 5) % 8] = GameMidlet.tileCornerY(n13, 1, 1, n14);
                chunk.uvs[n7 + (n16 + 6) % 8] = GameMidlet.tileCornerX(n13, 1, 0, n14);
                chunk.uvs[n7 + (n16 + 7) % 8] = GameMidlet.tileCornerY(n13, 1, 0, n14);
                n7 += 8;
            }
        }
        chunk.vertices = GameMidlet.resizeArray(chunk.vertices, n6);
        chunk.offsets = GameMidlet.resizeArray(chunk.offsets, n8);
        chunk.uvs = GameMidlet.resizeArray(chunk.uvs, n7);
        int n21 = Integer.MAX_VALUE;
        int n22 = Integer.MIN_VALUE;
        // Stepping by 3 from index 1 visits only the height of each vertex. The min and max must
        // be taken here, while values are still 16.16, because the loop below rescales them.
        for (int i = 1; i < chunk.vertices.length; i += 3) {
            n21 = GameMidlet.minInt(n21, chunk.vertices[i]);
            n22 = GameMidlet.maxInt(n22, chunk.vertices[i]);
        }
        // Bounding box: min x, min z, min height, max x, max z, max height.
        chunk.bounds = new int[]{n * 65536, n2 * 65536, n21, (n + n3) * 65536, (n2 + n4) * 65536, n22};
        // Rescales 16.16 to 256 units per tile and drops the fraction: a height of 98304 becomes
        // 1, then 256.
        for (int i = 0; i < chunk.vertices.length; ++i) {
            chunk.vertices[i] = chunk.vertices[i] >> 16;
            chunk.vertices[i] = chunk.vertices[i] * 256;
        }
        return chunk;
    }

    private static final void selectGroundTexture() {
        cameraHeight = GameMidlet.ensureTexture(groundTexture);
    }

    private static boolean isChunkVisible(Chunk chunk, int n, int n2) {
        int[] nArray = chunk.bounds;
        int n3 = n * 65536;
        int n4 = n2 * 65536;
        return !GameMidlet.isOffscreen(nArray[0] + n3, nArray[1] + n4, nArray[2], nArray[3] + n3, nArray[4] + n4, nArray[5]);
    }

    private static final void renderChunk(Chunk chunk, int n, int n2) {
        AffineTrans affineTrans = new AffineTrans();
        affineTrans.setIdentity();
        // Tile offset to model units at 256 per tile, matching the rescale in buildTileChunk: n =
        // -32 gives -8192.
        affineTrans.m03 = n * 4096 / 16;
        affineTrans.m23 = n2 * 4096 / 16;
        GameMidlet.applyCamera(figureLayout, affineTrans);
        if (chunk.vertices.length > 0) {
            try {
                // vertices.length / 12 is the quad count. An exception skips only this chunk.
                renderer3D.renderPrimitives(GameMidlet.getTexture(cameraHeight), 0, 0, figureLayout, effect3D, 67121921, chunk.vertices.length / 12, chunk.vertices, chunk.offsets, chunk.uvs, new int[0]);
            }
            catch (Exception exception) {
                return;
            }
        }
    }

    private static void renderTiles() {
        // Draws two extra chunks on each side, shifted by the map size so the map wraps around.
        for (int i = -2; i < cameraDistance + 2; ++i) {
            for (int j = -2; j < cameraAngle2 + 2; ++j) {
                // The chunk index wraps into the real grid, while n2 and n3 shift the drawn copy
                // by one whole map width or height in tiles. With 3 columns, j = -1 draws column 2
                // shifted by -bestScore.
                int n = GameMidlet.wrapInt(i, 0, cameraDistance) * cameraAngle2 + GameMidlet.wrapInt(j, 0, cameraAngle2);
                int n2 = 0;
                int n3 = 0;
                if (j < 0) {
                    n2 = -bestScore;
                } else if (j >= cameraAngle2) {
                    n2 = bestScore;
                }
                if (i < 0) {
                    n3 = -mapHeight;
                } else if (i >= cameraDistance) {
                    n3 = mapHeight;
                }
                Chunk chunk = chunks[n];
                if (!GameMidlet.isChunkVisible(chunk, n2, n3)) continue;
                GameMidlet.renderChunk(chunk, n2, n3);
            }
        }
        try {
            renderer3D.flush();
        }
        catch (Exception exception) {
            return;
        }
    }

    private static void loadTexture(int n, int n2) {
        try {
            textures[n] = new Texture(GameMidlet.readResourceBytes(textureFiles[n2]), true);
        }
        catch (Exception exception) {
            return;
        }
    }

    private static void unloadTexture(int n) {
        textures[n] = null;
    }

    private static Texture getTexture(int n) {
        return textures[n];
    }

    public static final int ensureTexture(int n) {
        int n2 = n;
        // Slot and file index are the same. A failed load leaves the slot null, so the next call
        // retries.
        if (textures[n2] == null) {
            GameMidlet.loadTexture(n2, n);
        }
        return n2;
    }

    private static void releaseTexture(int n) {
        GameMidlet.unloadTexture(n);
    }

    /**
     * initScene passes !bl, so the 128x160 back buffer is used when its argument is false.
     */
    private static void createRenderer(boolean bl) {
        renderer3D = new Graphics3D();
        if (bl) {
            frameImage = Image.createImage(128, 160);
            backGraphics = frameImage.getGraphics();
        }
    }

    private static void clearOffscreen() {
        frameImage = null;
        backGraphics = null;
    }

    private static void beginRender(Graphics graphics) {
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();
        activeGraphics = frameImage != null ? backGraphics : graphics;
        if (blitEnabled) {
            GameMidlet.fillRectColor(activeGraphics, 0, 0, lightZ, lightIntensity, blitFlags);
        }
        if (frameImage != null) {
            activeGraphics.setClip(0, 0, lightZ, lightIntensity);
        }
        frameGraphics = graphics;
        renderer3D.bind(activeGraphics);
        if (camAxisA == 0) {
            int n = GameMidlet.toRadians(camAxisD / 2);
            // Long math keeps the products from overflowing. These two sizes are refreshed only in
            // perspective mode and are read by applyCamera. A half-angle whose cosine is 0 makes
            // the division throw.
            clipY2 = (int)((((long)lightZ * 512L / (long)lightIntensity * (long)camAxisB >> 4) * (long)Util3D.sin(n)) / (long)Util3D.cos(n));
            clipBits = (int)((((long)camAxisB * 512L >> 4) * (long)Util3D.sin(n)) / (long)Util3D.cos(n));
        }
    }

    private static void endRender() {
        renderer3D.flush();
        renderer3D.release(activeGraphics);
        if (frameImage != null) {
            // Flush and release come first so the back buffer holds the finished 3D output. Anchor
            // 20 is TOP|LEFT.
            frameGraphics.drawImage(frameImage, cameraX, cameraY, 20);
        }
        // Restores the clip saved in beginRender and drops the reference, so the screen Graphics
        // is not kept between frames.
        frameGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        frameGraphics = null;
    }

    private static int toRadians(int n) {
        // A 16.16 input is shifted to 12 fraction bits and divided by 360: 5898240 yields 1024.
        // The cast truncates toward zero.
        return (int)((float)(n >> 4) / 360.0f);
    }

    private static void applyCamera(FigureLayout figureLayout, AffineTrans affineTrans) {
        if (affineTrans == null) {
            figureLayout.setAffineTrans(cameraTransform);
        } else {
            // Overwrites the caller's transform with camera times model; every caller passes a
            // fresh AffineTrans.
            affineTrans.mul(cameraTransform, affineTrans);
            figureLayout.setAffineTrans(affineTrans);
        }
        if (camAxisA == 0) {
            figureLayout.setPerspective(camAxisB >> 8, camAxisC >> 8, clipY2 * 128 / lightZ, clipBits * 160 / lightIntensity);
        } else {
            int n = camAxisD >> 8;
            figureLayout.setParallelSize(n * lightZ / lightIntensity, n);
        }
        figureLayout.setCenter(cameraX + lightZ / 2, cameraY + lightIntensity / 2);
    }

    private static void setBlitFlags(boolean bl, int n) {
        blitEnabled = bl;
        blitFlags = n;
    }

    private static void initScene(boolean bl) {
        GameMidlet.createFigureLayout();
        GameMidlet.createTransforms();
        GameMidlet.createRenderer(!bl);
        GameMidlet.setDirtyFlags(false, 0);
    }

    private static void setViewport(int n, int n2, int n3, int n4) {
        cameraX = n;
        cameraY = n2;
        lightZ = n3;
        lightIntensity = n4;
    }

    private static void releaseOffscreen() {
        GameMidlet.clearOffscreen();
    }

    private static void renderFrame(Graphics graphics) {
        GameMidlet.beginRender(graphics);
    }

    private static void endFrame() {
        GameMidlet.endRender();
    }

    private static void setDirtyFlags(boolean bl, int n) {
        GameMidlet.setBlitFlags(bl, n);
    }

    private static void createFigureLayout() {
        cameraLayout = new FigureLayout();
        cameraEffect = new Effect3D();
    }

    private static void loadFigure(int n, int n2) {
        try {
            Figure figure = new Figure(GameMidlet.readResourceBytes(figureFiles[n2]));
            // -1 means the figure gets no texture.
            if (faceColors[n2] != -1) {
                figure.setTexture(GameMidlet.getTexture(GameMidlet.ensureTexture(faceColors[n2])));
            }
            figures[n] = figure;
        }
        catch (Exception exception) {
            return;
        }
    }

    public static final void setFigureTexture(int n, int n2) {
        figures[n].setTexture(GameMidlet.getTexture(n2));
    }

    private static void unloadFigure(int n) {
        figures[n] = null;
    }

    public static final int ensureFigure(int n) {
        int n2 = n;
        if (figures[n2] == null) {
            GameMidlet.loadFigure(n2, n);
        }
        return n2;
    }

    private static void releaseFigure(int n) {
        GameMidlet.unloadFigure(n);
    }

    public static void renderFigure(int n, int[] nArray, int n2) {
        AffineTrans affineTrans = new AffineTrans();
        affineTrans.m00 = 256;
        affineTrans.m11 = 256;
        affineTrans.m22 = 256;
        affineTrans.m03 = nArray[0] >> 8;
        affineTrans.m13 = nArray[1] >> 8;
        affineTrans.m23 = nArray[2] >> 8;
        AffineTrans affineTrans2 = new AffineTrans();
        // The rotation is applied before the translation, so the figure turns about its own
        // origin.
        if (n2 != 0) {
            AffineTrans affineTrans3 = new AffineTrans();
            affineTrans3.rotationY(GameMidlet.toRadians(n2));
            affineTrans2.mul(affineTrans, affineTrans3);
        } else {
            affineTrans2.set(affineTrans);
        }
        GameMidlet.applyCamera(cameraLayout, affineTrans2);
        try {
            renderer3D.renderFigure(figures[n], 0, 0, cameraLayout, cameraEffect);
        }
        catch (Exception exception) {
            return;
        }
    }

    private static void resetSpriteCount() {
        actorCount = 0;
    }

    private static void clearSprites() {
        actors = null;
    }

    private static void paintScene(Graphics graphics) {
        // Expects a render already begun by renderFrame. Tiles are drawn into it, it is ended
        // before the 2D layers, and a new one is begun for the actors, which the caller must end.
        GameMidlet.renderTiles();
        GameMidlet.endFrame();
        GameMidlet.paintBackdrop(graphics);
        GameMidlet.paintOverlay(graphics);
        GameMidlet.renderFrame(graphics);
        GameMidlet.collectSprites();
        int n = actorCount;
        while (--n >= 0) {
            actors[n].updateState();
        }
    }

    private static final boolean isSpriteVisible(Actor actor) {
        // isInsideView returns true when the point lies beyond a culling line, so the negation
        // means visible.
        return !GameMidlet.isInsideView(actor.posX, actor.posY, actor.radius);
    }

    private static final void collectSprites() {
        int n = bodyCount + sprites.length;
        // The array is reused across frames and only grows.
        if (actors == null || actors.length < n) {
            actors = new Actor[n];
        }
        actorCount = 0;
        int n2 = sprites.length;
        while (--n2 >= 0) {
            Actor actor = sprites[n2];
            if (!GameMidlet.isSpriteVisible(actor)) continue;
            actors[actorCount++] = actor;
        }
        n2 = bodyCount;
        while (--n2 >= 0) {
            Actor actor = enemies[n2];
            if (!GameMidlet.isSpriteVisible(actor)) continue;
            actors[actorCount++] = actor;
        }
    }

    private static void createTransforms() {
        cameraTransform = new AffineTrans();
        modelTransform = new AffineTrans();
    }

    private static void updateCamera2() {
        cameraTransform.setIdentity();
        AffineTrans affineTrans = new AffineTrans();
        affineTrans.rotationX(GameMidlet.toRadians(-cameraAngle));
        cameraTransform.mul(cameraTransform, affineTrans);
        AffineTrans affineTrans2 = new AffineTrans();
        affineTrans2.rotationY(-GameMidlet.toRadians(11796480 + cameraMode));
        cameraTransform.mul(cameraTransform, affineTrans2);
        Vector3D vector3D = new Vector3D(cameraParams[0] >> 4, cameraParams[1] >> 4, cameraParams[2] >> 4);
        AffineTrans affineTrans3 = new AffineTrans();
        affineTrans3.setIdentity();
        affineTrans3.m03 = -vector3D.x >> 4;
        affineTrans3.m13 = -vector3D.y >> 4;
        affineTrans3.m23 = -vector3D.z >> 4;
        cameraTransform.mul(cameraTransform, affineTrans3);
        // modelTransform is taken before the final X rotation. toViewSpace and projectToScreen
        // therefore work without it, while everything drawn through cameraTransform gets it.
        modelTransform.set(cameraTransform);
        AffineTrans affineTrans4 = new AffineTrans();
        affineTrans4.rotationX(2048);
        cameraTransform.mul(affineTrans4, cameraTransform);
        int n = GameMidlet.toRadians(camAxisD / 2);
        // Focal length in pixels: half the viewport height divided by the tangent of half the view
        // angle. Multiplying before dividing keeps integer precision, and a sine of 0 throws.
        lastRender = lightIntensity / 2 * Util3D.cos(n) / Util3D.sin(n);
    }

    private static void toViewSpace(int[] nArray) {
        Vector3D vector3D = new Vector3D(nArray[0] >> 8, nArray[1] >> 8, nArray[2] >> 8);
        Vector3D vector3D2 = modelTransform.transform(vector3D);
        nArray[0] = vector3D2.x << 8;
        nArray[1] = vector3D2.y << 8;
        nArray[2] = vector3D2.z << 8;
    }

    private static boolean projectToScreen(int[] nArray) {
        Vector3D vector3D = new Vector3D(nArray[0] >> 8, nArray[1] >> 8, nArray[2] >> 8);
        Vector3D vector3D2 = modelTransform.transform(vector3D);
        if (camAxisA == 1) {
            int n = camAxisD >> 8;
            int n2 = n * lightZ / lightIntensity;
            nArray[0] = cameraX + lightZ / 2 + lightZ * vector3D2.x / n2;
            nArray[1] = cameraY + lightIntensity / 2 - lightIntensity * vector3D2.y / n;
        } else {
            // Points at or behind the camera plane cannot be projected; parallel mode always
            // succeeds.
            if (vector3D2.z >= 0) {
                return false;
            }
            nArray[0] = cameraX + lightZ / 2 - lastRender * vector3D2.x / vector3D2.z;
            nArray[1] = cameraY + lightIntensity / 2 + lastRender * vector3D2.y / vector3D2.z;
        }
        return true;
    }

    // Sets up the four ground-plane lines (back, left, right, far) used to cull objects.
    private static void updateViewFrustum() {
        int n2 = GameMidlet.wrapInt(cameraMode, 0, 23592960);
        // Half the spread angle in 16.16: 60 gives 1966080, and 49 gives 1605632.
        int n3 = (int)((paused ? 60.0 : 49.0) * 65536.0) / 2;
        int n4 = GameMidlet.divFixed(GameMidlet.sinFixed(2293760), GameMidlet.cosFixed(2293760));
        int n5 = GameMidlet.mulFixed(cameraParams[1], n4);
        // The side lines start from a point moved back from the camera along the view direction,
        // by its height times n4.
        int n6 = cameraParams[0] - GameMidlet.mulFixed(n5, GameMidlet.sinFixed(n2));
        int n7 = cameraParams[2] - GameMidlet.mulFixed(n5, GameMidlet.cosFixed(n2));
        cursorSpeed = -GameMidlet.cosFixed(n2 - n3);
        frustumNz1 = GameMidlet.sinFixed(n2 - n3);
        cursorX = n6;
        cursorY = n7;
        frustumNx2 = GameMidlet.cosFixed(n2 + n3);
        frustumNz2 = -GameMidlet.sinFixed(n2 + n3);
        frustumX2 = n6;
        frustumZ2 = n7;
        frustumDx3 = GameMidlet.sinFixed(n2);
        comboTimer = GameMidlet.cosFixed(n2);
        frustumX3 = cameraParams[0] + GameMidlet.mulFixed(frustumDx3, camAxisC);
        frustumZ3 = cameraParams[2] + GameMidlet.mulFixed(comboTimer, camAxisC);
        cameraDx0 = -GameMidlet.sinFixed(n2);
        cameraDz0 = -GameMidlet.cosFixed(n2);
        cameraX0 = cameraParams[0];
        cameraZ0 = cameraParams[2];
    }

    private static final boolean isBeyondDistance(int n, int n2, int n3, int n4, int n5, int n6, long l) {
        // Offset from (n3, n4) projected onto the normal (n5, -n6). Long products keep 16.16
        // coordinates from overflowing.
        return (long)(n - n3) * (long)n5 - (long)(n2 - n4) * (long)n6 > l;
    }

    private static boolean isInsideView(int n, int n2, int n3) {
        if (camMode == 2) {
            int n4 = n3 + 2 * (camAxisD * 128 / 146) / 3;
            int n5 = n3 + 2 * camAxisD / 3;
            return GameMidlet.absDiff(n, cameraParams[0] - 65536) > n4 || GameMidlet.absDiff(n2, cameraParams[2] - 65536) > n5;
        }
        // The radius is scaled by 65536 to compare in the same units as a coordinate difference
        // times a direction component. An object counts as outside only once its whole radius is
        // past a line.
        long l = (long)n3 * 65536L;
        return GameMidlet.isBeyondDistance(n, n2, cameraX0, cameraZ0, cameraDx0, cameraDz0, l) || GameMidlet.isBeyondDistance(n, n2, cursorX, cursorY, cursorSpeed, frustumNz1, l) || GameMidlet.isBeyondDistance(n, n2, frustumX2, frustumZ2, frustumNx2, frustumNz2, l) || GameMidlet.isBeyondDistance(n, n2, frustumX3, frustumZ3, frustumDx3, comboTimer, l);
    }

    // Bits 0x40-0x100: horizontal side of the view; bits 0x08-0x20: depth against near/far planes.
    private static final int computeOutcode(int n, int n2, int n3) {
        // Callers pass x, z, height; the array reorders them to x, y, z for the transform.
        int[] nArray = new int[]{n, n3, n2};
        GameMidlet.toViewSpace(nArray);
        int n5 = (int)(0.58f * lightZ * nArray[2] / lightIntensity);
        // In front of the camera z is negative, so n5 is negative and the middle band is n5 <= x
        // <= -n5.
        int n6 = nArray[0] < n5 ? 256 : (nArray[0] > -n5 ? 128 : 64);
        if (-nArray[2] < camAxisB) {
            n6 |= 0x10;
        } else if (-nArray[2] > camAxisC) {
            n6 |= 0x20;
        } else {
            n6 |= 8;
        }
        return n6;
    }

    private static boolean isOffscreen(int n, int n2, int n3, int n4, int n5, int n6) {
        // Cheap rejection before eight transforms: both x extents, or both z extents, lie farther
        // than camAxisC from the camera.
        if (GameMidlet.absDiff(n, cameraParams[0]) > camAxisC && GameMidlet.absDiff(n4, cameraParams[0]) > camAxisC) {
            return true;
        }
        if (GameMidlet.absDiff(n2, cameraParams[2]) > camAxisC && GameMidlet.absDiff(n5, cameraParams[2]) > camAxisC) {
            return true;
        }
        // Offscreen when all eight box corners lie outside the same plane.
        int n7 = GameMidlet.computeOutcode(n, n2, n3) | GameMidlet.computeOutcode(n, n5, n3) | GameMidlet.computeOutcode(n4, n2, n3) | GameMidlet.computeOutcode(n4, n5, n3) | GameMidlet.computeOutcode(n, n2, n6) | GameMidlet.computeOutcode(n, n5, n6) | GameMidlet.computeOutcode(n4, n2, n6) | GameMidlet.computeOutcode(n4, n5, n6);
        if ((n7 & 7) == 2 || (n7 & 7) == 4) {
            return true;
        }
        // Each corner sets exactly one bit in each group, so the OR equals a single outside bit
        // only when all eight corners agreed on it. Boxes that straddle a plane are kept.
        if ((n7 & 0x38) == 16 || (n7 & 0x38) == 32) {
            return true;
        }
        return (n7 & 0x1C0) == 128 || (n7 & 0x1C0) == 256;
    }

    public static Object getPrimaryObject() {
        return primaryObject;
    }

    public static byte[] setCachedBytes(byte[] byArray) {
        cacheBytes = byArray;
        // Returns its argument so the call can be used inline.
        return byArray;
    }

    public static Object getSecondaryObject() {
        return loadLock;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // The unchecked cast lets a checked exception escape without a throws clause; the declared
        // return is never reached.
        throw (T) throwable;
    }
}
