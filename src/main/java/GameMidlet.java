/*
 * Runs a racing game as one static class: step, paint and keyPressed are the per-tick, per-frame
 * and per-key entry points, and nearly all state lives in static fields. Loading is queued as int
 * events that drainEvents runs one per tick while paintLoading shows progress; once the queue is
 * empty, tick hands control to the focused screen slot, whose type picks its paint, key, soft-key
 * and update handlers, and a dialog slot forwards to its child. A screen change plays a transition
 * through startAnimation, and its end calls onAction(29, code), which builds the next screen. The
 * race keeps positions and angles in 16.16 fixed point and draws the track as MascotCapsule tile
 * chunks under a 2D HUD. Settings and tournament progress go to record stores, and the two-phone
 * mode trades 41-byte messages over a Bluetooth L2CAP link.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameMidlet extends MIDlet {
    
    /**
     * Set by the first startApp call; the Display lookup for vibration and quit's destroy and
     * notify calls go through it.
     */
    public static GameMidlet instance;
    
    /**
     * Per font slot f (0 or 1): [f] is the state (0 not loaded, -1 system font, 1 bitmap font),
     * [2+f] the extra pixels added after each glyph, [4+f] the baseline offset, and [6+f] the
     * image set that holds the glyph frames.
     */
    private static int[] fontInfo = new int[8];
    
    /**
     * Per font slot, a width in pixels for each glyph frame. When it is null, every glyph advances
     * by the image set's cell width.
     */
    private static final byte[][] dataChunks = new byte[2][];
    
    /**
     * Per font slot, the glyph frame for each character code minus 32. When it is null, that
     * offset is used as the frame directly.
     */
    private static final byte[][] fontBlobs = new byte[2][];
    
    private static final Font[] fonts = new Font[2];
    
    /**
     * The string table of the current language; loadStrings replaces it and getString reads it by
     * index.
     */
    private static String[] labels2 = null;
    
    public static final int[][] colorPairs = {{16777215, 9474192}};
    
    public static final int[] valueSlots = new int[8];
    
    public static final int[] panelColors = {15461355, 15461355, 12040119, 12040119, 8355711, 8355711, 12040119, 12040119};
    
    public static int elapsedTime;
    public static int tickCount;
    public static String message;
    public static boolean enabled;
    public static int score;
    public static int highScore;
    public static int level;
    public static int lives;
    public static int lineCount;
    public static int scrollOffset;
    public static int selection;
    public static int timer;
    public static boolean running;
    public static final String[] names = {};
    public static Actor[] objects;
    public static Actor[] spareObjects;
    public static int objectCount;
    public static boolean ready;
    public static int startX;
    public static int startY;
    public static boolean finished;
    public static final int[] values = {};
    public static int width;
    public static int height;
    public static int offsetX;
    public static int offsetY;
    public static int speed;
    public static int direction;
    public static byte[] mapData;
    public static byte[] mapFlags;
    public static byte[] mapTypes;
    public static byte[] mapItems;
    public static byte[] mapMarks;
    public static int mapSize;
    public static int[] cellValues;
    public static boolean[] cellVisited;
    public static int cellCount;
    public static int[] pathX;
    public static int pathLength;
    public static int[] pathY;
    public static int[][] routes;
    public static int[][] links;
    public static int stage;
    public static int[] stageScores;
    public static boolean paused;
    public static int loadStep;
    public static int soundTrack;
    
    /**
     * Gives the advance width of one character, found the same way drawFontString advances. A
     * system font asks Font.charWidth; a bitmap font with no width table returns the cell width;
     * otherwise the table entry for the character's glyph frame is returned, and 0 when the
     * character has no glyph.
     */
    private static int fontCharWidth(int font, char c)
    {
        if (fontInfo[0 + font] == -1)
            return fonts[font].charWidth(c);
        
        if (dataChunks[font] == null)
            return fixedCharWidth(font);
        
        int glyph;
        
        if ((glyph = glyphIndex(font, c)) != -1)
            return dataChunks[font][glyph];
        
        return 0;
    }
    
    private static int fontHeight(int font)
    {
        if (fontInfo[0 + font] == -1)
            return fonts[font].getHeight();
        
        return bitmapFontHeight(font);
    }
    
    private static int fontSpacing(int font)
    {
        return fontInfo[2 + font];
    }
    
    private static int fontBaseline(int font)
    {
        return fontInfo[4 + font];
    }
    
    // a bitmap font's glyph cell is its image set's size
    private static int bitmapFontHeight(int font)
    {
        return imageSetHeight(fontInfo[6 + font]);
    }
    
    private static int fixedCharWidth(int font)
    {
        return imageSetWidth(fontInfo[6 + font]);
    }
    
    // maps a character to its glyph frame, or -1 if the font has none
    private static final int glyphIndex(int font, char c)
    {
        // Glyphs start at the space character, so ' ' is offset 0 and 'A' (65) is offset 33.
        int index = c - 32;
        
        if (fontBlobs[font] != null)
        {
            if ((index >= 0) && (index < fontBlobs[font].length))
                return fontBlobs[font][index];
            
            return -1;
        }
        
        // Without a map, the character's offset is the frame number while it lies within the set's
        // frame count.
        if ((index >= 0) && (index < imageSets[fontInfo[6 + font]].length))
            return index;
        
        return -1;
    }
    
    private static void drawFontString(int font, Graphics g, String text, int x, int y, int anchor)
    {
        // A system font draws through Graphics.drawString, which MIDP does not allow with VCENTER,
        // so a vertically centred request is turned into TOP with y raised by half the font
        // height.
        if (fontInfo[0 + font] == -1)
        {
            if ((anchor & Graphics.VCENTER) != 0)
            {
                y -= fontHeight(font) >> 1;
                
                anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
            }
            
            g.setFont(fonts[font]);
            
            g.drawString(text, x, y, anchor);
            
            return;
        }
        
        // Bitmap glyphs are drawn at their top-left anchor, so horizontal and vertical anchoring
        // is applied by hand before the loop. For example, a 40-pixel string with HCENTER at x 64
        // starts at x 44.
        if ((anchor & Graphics.RIGHT) != 0)
            x -= getStringWidth(font, text);
        else if ((anchor & Graphics.HCENTER) != 0)
            x -= getStringWidth(font, text) >> 1;
        
        if ((anchor & Graphics.BOTTOM) != 0)
            y -= fontHeight(font);
        else if ((anchor & Graphics.BASELINE) != 0)
            y -= fontBaseline(font);
        else if ((anchor & Graphics.VCENTER) != 0)
            y -= fontHeight(font) >> 1;
        
        int length = text.length();
        
        for (int i = 0; i < length; i++)
        {
            int glyph;
            
            if ((glyph = glyphIndex(font, text.charAt(i))) != -1)
            {
                // Characters with no glyph are neither drawn nor advanced over, which
                // getStringWidth matches. Example: spacing 1 and widths 5 and 4 draw "AB" at x and
                // x+6, and the pen ends at x+11.
                drawFrame(fontInfo[6 + font], g, glyph, x, y);
                
                int next = x + fontInfo[2 + font];
                
                if (dataChunks[font] == null)
                    x = next + fixedCharWidth(font);
                else
                    x = next + dataChunks[font][glyph];
            }
        }
    }
    
    // same advance as drawString: spacing plus width for every character that has a glyph
    private static int getStringWidth(int font, String text)
    {
        if (fontInfo[0 + font] == -1)
            return fonts[font].stringWidth(text);
        
        int width = 0;
        
        // Adds spacing plus width for each character with a glyph, in the same way drawFontString
        // moves its pen, so right and centre anchoring line up with what is drawn.
        for (int i = text.length() - 1; i >= 0; --i)
            if (glyphIndex(font, text.charAt(i)) != -1)
                width += fontInfo[2 + font] + fontCharWidth(font, text.charAt(i));
        
        return width;
    }
    
    /**
     * Maps font resources 13 and 14 to slots 0 and 1 and builds the font on first use through
     * setupStage. Later calls only return the slot while its state is nonzero.
     */
    private static int ensureFont(int n)
    {
        int fontNum = n - 13;
        
        if (fontInfo[0 + fontNum] == 0)
            setupStage(fontNum, n);
        return fontNum;
    }
    
    private static void unloadFont2(int n)
    {
        unloadFont(n - 13);
    }
    
    /**
     * Resetting the state to 0 makes the next ensureFont build the font again. The width table and
     * glyph map are also dropped so that a reload starts clean.
     */
    private static void unloadFont(int font)
    {
        // A bitmap font owns the image set that holds its glyphs.
        if (fontInfo[0 + font] > 0)
            clearImageSet(fontInfo[6 + font]);
        
        fontInfo[0 + font] = 0;
        
        fonts[font] = null;
        
        dataChunks[font] = null;
        
        fontBlobs[font] = null;
    }
    
    // big-endian 32-bit value
    private static int readInt3(InputStream in) throws IOException
    {
        return (in.read() & 0xff) << 24 | (in.read() & 0xff) << 16 | (in.read() & 0xff) << 8
                | in.read() & 0xff;
    }
    
    private static Image createImage(byte[] data, int offset, int length)
    {
        return Image.createImage(data, offset, length);
    }
    
    /**
     * Turns an anchored x into a left edge: RIGHT subtracts the full width and HCENTER half of it.
     * For example, width 20 with HCENTER at 64 gives 54. Any other anchor leaves x unchanged.
     */
    private static int alignX(int x, int w, int anchor)
    {
        if ((anchor & Graphics.RIGHT) != 0)
            x -= w;
        else if ((anchor & Graphics.HCENTER) != 0)
            x -= w / 2;
        
        return x;
    }
    
    /**
     * The vertical counterpart of alignX: BOTTOM subtracts the full height, VCENTER half of it,
     * and TOP keeps y.
     */
    private static int alignY(int y, int h, int anchor)
    {
        if ((anchor & Graphics.BOTTOM) != 0)
            y -= h;
        else if ((anchor & Graphics.VCENTER) != 0)
            y -= h / 2;
        
        return y;
    }
    
    /**
     * Reads a string table: one unsigned byte with the entry count, then that many readUTF
     * strings. A failure before the count is read leaves the previous table in place; a failure
     * after it leaves the unread entries null.
     */
    private static void loadStrings(int path)
    {
        try {
            DataInputStream in = new DataInputStream(openPath(path));
            
            labels2 = new String[in.readUnsignedByte()];
            
            for (int i = 0; i < labels2.length; i++)
                labels2[i] = in.readUTF();
            
            in.close();
            
            System.gc();
            
            return;
        } catch (Exception e)
        {
            return;
        }
    }
    
    /**
     * Returns entry n of the current language table; every on-screen text goes through it, so the
     * indexes must match the resource layout.
     */
    public static final String getString(int n) {
        return labels2[n];
    }
    
    // 16.16 fixed-point arithmetic
    public static final int mulFixed(int a, int b)
    {
        // Multiplies two 16.16 values through a long so the 32-bit product cannot overflow before
        // the shift. Example: 1.5 (98304) times 2.0 (131072) gives 196608, which is 3.0.
        return (int)((((long)a) * ((long)b)) >> 16);
    }
    
    public static final int squareFixed(int a)
    {
        return mulFixed(a, a);
    }
    
    public static final int divFixed(int a, int b)
    {
        // Divides two 16.16 values by shifting the dividend into a long first. Example: 1.0 / 4.0
        // = (65536 << 16) / 262144 = 16384, which is 0.25. A divisor of 0 throws
        // ArithmeticException.
        return (int)((((long)a) << 16) / (long)b);
    }
    
    /**
     * Blends linearly, with weight 0 giving from and 65536 giving to. Example: from 100, to 200,
     * weight 32768 gives 150.
     */
    private static int lerpFixed(int from, int to, int weight)
    {
        return (from + mulFixed((to - from), weight));
    }
    
    /**
     * Finds a 16.16 square root by Newton steps, root = (root + n/root) / 2, starting from n
     * itself and taking at most 16 steps. Example for 4.0 (262144): 163840 (2.5), then 134348,
     * then 131111, and the last change of 3237 is within the limit, so about 2.0006 is returned.
     */
    public static final int sqrtFixed(int n)
    {
        int lastRoot, root = n;
        
        int iterationsLeft = 16;
        
        while (--iterationsLeft >= 0)
        {
            lastRoot = root;
            
            root = (int)((root + (((long)n) << 16) / root) >> 1);
            
            // Stops once a step moves the root by no more than 4096, which is 1/16 in 16.16.
            if (((root - lastRoot) <= 4096) && ((root - lastRoot) >= (-4096)))
                return root;
        }
        
        return root;
    }
    
    /**
     * True when the two 16.16 values differ by at most 4096, that is 1/16.
     */
    public static final boolean isNear(int a, int b) {
        if (((a - b) >= (-4096)) && ((a - b) <= 4096))
            return true;
        
        return false;
    }
    
    // sine of sectors 0..64 (a quarter turn in 64 steps) in 16.16
    private static final int[] sineTable = new int[65];
    
    static
    {
        // Fills 65 entries covering a quarter turn in 64 steps; adding 0.5 before the cast rounds
        // to the nearest integer.
        for (int i = 0; i <= 64; i++)
            sineTable[i] = (int)(Math.sin(i * Math.PI / 128) * 65536 + 0.5);
    }
    
    // angles are fixed-point degrees; 5898240 is a quarter turn
    public static final int sinFixed(int n)
    {
        // Turns fixed-point degrees into a sector of 256 per full turn, wrapped into [0, 256).
        // Example: 30 degrees (1966080) gives 1966080 * 64 / 5898240 = 21, and sineTable[21] is
        // about 32300, roughly 0.49.
        int sector = wrapInt((((n * 64) / 5898240)), 0, 256);
        
        // Mirrors the quarter table into the other three quadrants. Sector 100 reads
        // sineTable[28]; sector 200 returns -sineTable[56].
        if (sector <= 64)
            return sineTable[sector];
        else if (sector <= 128)
            return sineTable[128 - sector];
        else if (sector <= 192)
            return -sineTable[sector - 128];
        else
            return -sineTable[256 - sector];
    }
    
    public static final int cosFixed(int n)
    {
        // The cosine is the sine a quarter turn (90 degrees) further on.
        return sinFixed(n + 5898240);
    }
    
    /**
     * Searches the table for the first entry not below |n| and returns 64 minus that step as an
     * angle, or 64 plus it when n is negative. So 1.0 gives 0, 0 gives 90 degrees and -1.0 gives
     * 180 degrees, the arc cosine of n in steps of 1/64 of a quarter turn.
     */
    private static int arcSinFixed(int n)
    {
        boolean neg = (n < 0);
        
        // Clamping to [-1, 1] keeps the linear search inside the 65-entry table.
        int value = Math.abs(clampInt(n, -65536, 65536));
        
        int index;
        
        for (index = 0; sineTable[index] < value; index++) {}
        
        if (neg)
            return (64 + index) * 5898240 / 64;
        
        return (64 - index) * 5898240 / 64;
    }
    
    /**
     * Keeps arcSinFixed's angle for a non-negative first argument and negates it otherwise, giving
     * a signed angle in [-180, 180] degrees for angleBetween.
     */
    private static int signedArc(int cosSign, int z)
    {
        return (cosSign >= 0 ? arcSinFixed(z) : -arcSinFixed(z));
    }
    
    /**
     * Per sprite sheet i (0 to 3): [i] the loaded marker, [4+i] columns, [8+i] rows, [12+i] cell
     * width, [16+i] cell height and [20+i] the image resource whose picture holds the cells.
     */
    private static final int[] coords = new int[24];
    
    /**
     * Rows of cells for sheets 0 to 3, which are resources 7 to 10.
     */
    public static final int[] frameRows = {1, 2, 1, 1};
    
    /**
     * Columns of cells for sheets 0 to 3: 5 soft-key icons, a 2x2 set of panel corners, 8 arrow
     * cells and 12 stat and record icons.
     */
    public static final int[] frameColumns = {5, 2, 8, 12};
    
    /**
     * The Player for each of the five sound slots, or null when none is loaded.
     */
    private static final Object[] objectPool = new Object[5];
    
    /**
     * The detected audio type for each sound slot; 0 means not loaded, which makes ensureSound try
     * again.
     */
    private static final byte[] byteBuffer = new byte[5];
    
    /**
     * The sound slot started last, or -1; playSound stops it before starting a different one.
     */
    private static int lastCommand = (-1);
    
    /**
     * Opens the resource again and creates a Player for it. Any failure leaves the slot empty, and
     * the calls in playSound that use it are then caught and skipped.
     */
    private static final void createPlayer(int soundNum, int path, String type)
    {
        try {
            Player p = Manager.createPlayer(openPath(path),type);
            
            objectPool[soundNum] = p;
        } catch (Exception e)
        {
        }
    }
    
    // MIDI, WAV and AMR headers
    private static byte detectAudioType(InputStream in) throws IOException
    {
        // Reads the first four bytes of the file as one big-endian int and compares them with the
        // known file signatures.
        switch ((new DataInputStream(in)).readInt())
        {
            case 1297377380 : return 0x01;
            
            case 1380533830 : return 0x04;
            
            case 589381965 : return 0x06;
            
            default : return 0x00;
        }
    }
    
    /**
     * Opens the resource once to read its signature, closes it, and lets createPlayer open it a
     * second time for the Player. The type is stored even when it is 0, so an unrecognised file
     * stays unloaded and is sniffed again on the next ensureSound.
     */
    private static void loadSound(int soundNum, int path)
    {
        try {
            InputStream in = openPath(path);
            byte type = detectAudioType(in);
            in.close();
            
            if (type == 0x01)
            {
                createPlayer(soundNum,path,"audio/midi");
            } else if (type == 0x04)
            {
                createPlayer(soundNum,path,"audio/x-wav");
            } else if (type == 0x06)
            {
                createPlayer(soundNum,path,"audio/amr");
            }
            
            byteBuffer[soundNum] = type;
        } catch (Exception e)
        {
        }
        return;
    }
    
    private static void releaseSound(int soundNum)
    {
        // Stops, deallocates and closes the Player before dropping it, ignoring any failure, then
        // marks the slot as not loaded.
        if (objectPool[soundNum] != null)
        {
            try
            {
                Player p = (Player)objectPool[soundNum];
                
                p.stop();p.deallocate();p.close();
            } catch (Exception ex) {}
        }
        
        objectPool[soundNum] = null;
        
        byteBuffer[soundNum] = 0x00;
    }
    
    /**
     * Plays one sound slot: a different sound started earlier is stopped first, then this Player
     * is stopped, given the loop count and started. A count of -1 loops without end
     * (Player.setLoopCount). Every failure is swallowed, so a missing Player just plays nothing.
     */
    private static final void playSound(int type, int repeat)
    {
        try {
            if ((lastCommand >= 0) && (objectPool[lastCommand] != null) && (type != lastCommand))
            {
                stopSound(lastCommand);
            }
            
            try {
                ((Player)objectPool[type]).stop();
            } catch (Exception e) {}
            
            try {
                ((Player)objectPool[type]).setLoopCount(repeat);
            } catch (Exception e) {}
            
            ((Player)objectPool[type]).start();
            
            // Recorded only after start succeeds, so a failed start leaves lastCommand on the
            // previous slot.
            lastCommand = type;
        } catch (Exception ex)
        {
        }
        return;
    }
    
    private static void playSoundWithLoops(int n, int loops)
    {
        playSound(n, loops);
    }
    
    private static void playSoundOnce(int n)
    {
        playSoundWithLoops(n,1);
    }
    
    private static void stopSound(int n)
    {
        if (objectPool[n] != null)
        {
            try {
                ((Player)objectPool[n]).stop();
            } catch (Exception ex)
            {
            }
        }
        
        // Clearing lastCommand only for this slot keeps playSound from stopping a sound that is no
        // longer playing.
        if (lastCommand == n)
            lastCommand = (-1);
    }
    
    /**
     * Stops all five slots from 4 down to 0.
     */
    public static final void stopAllSounds()
    {
        int i = 5;
        
        while (--i >= 0)
            stopSound(i);
    }
    
    /**
     * Reads a table file: an unsigned short with the number of pairs (the short table gets twice
     * that many entries), an unsigned short with the byte count, the shorts, then the bytes.
     */
    private static final void readShortData(int index, InputStream in) throws IOException
    {
        DataInputStream stream = new DataInputStream(in);
        
        shortTables[index] = new short[(stream.readUnsignedShort() << 1)];
        
        byteTables[index] = new byte[stream.readUnsignedShort()];
        
        for (int i = 0; i < shortTables[index].length; i++)
            shortTables[index][i] = (short)stream.readUnsignedShort();
        
        stream.readFully(byteTables[index]);
    }
    
    private static final short[][] shortTables = new short[2][];
    
    private static final byte[][] byteTables = new byte[2][];
    
    /**
     * Loads table slot index from resource path; any failure is swallowed, so the slot stays null
     * and ensureShortData tries again later.
     */
    private static final void loadShortData(int index, int path)
    {
        try {
            InputStream is = openPath(path);
            
            readShortData(index, is);
            
            is.close();
            
            return;
        } catch (Exception e)
        {
            return;
        }
    }
    
    /**
     * Per image set s (0 or 1): [s] the header read from the file (nonzero counts as loaded),
     * [2+s] the cell width and [4+s] the cell height.
     */
    private static final int[] imageInfo2 = new int[8];
    
    /**
     * Four shorts per frame of an image set: width, height, anchor x and anchor y.
     */
    private static final short[][] shortPairs = new short[2][];
    
    /**
     * One int per block of frames appended to an image set, read right after the block marker.
     */
    private static final int[][] intTables = new int[2][];
    
    /**
     * The decoded frame images of each image set, in file order.
     */
    private static final Image[][] imageSets = new Image[2][];
    
    // appends one block of frames to an image set
    private static final void readImageFrames(int index, DataInputStream stream, int size)
    {
        try {
            // The current sizes are where this block's frames will be appended.
            int imageCount = (imageSets[index] != null ? imageSets[index].length : 0);
            
            int boundsCount = (shortPairs[index] != null ? shortPairs[index].length : 0);
            
            int frameCount = (intTables[index] != null ? intTables[index].length : 0);
            
            // The first block allocates the arrays; each later block copies them into larger ones.
            // Example: two blocks of 8 frames end with 16 images, 64 shorts and 2 ints.
            if (imageSets[index] == null)
            {
                imageSets[index] = new Image[size];
                
                shortPairs[index] = new short[size << 2];
                
                intTables[index] = new int[1];
            } else
            {
                Image[] is = new Image[imageCount + size];
                System.arraycopy(imageSets[index], 0, is, 0, imageCount);
                imageSets[index] = is;
                
                short[] ss = new short[boundsCount + (size<<2)];
                System.arraycopy(shortPairs[index], 0, ss, 0, boundsCount);
                shortPairs[index] = ss;
                
                int[] is2 = new int[frameCount + 1];
                System.arraycopy(intTables[index], 0, is2, 0, frameCount);
                intTables[index] = is2;
            }
            
            intTables[index][frameCount] = stream.readInt();
            
            for (int i = 0; i < size; i++)
            {
                // Each frame record holds a signed anchor x byte, an anchor y byte, an int byte
                // count, then the encoded image bytes.
                shortPairs[index][boundsCount + (i << 2) + 2] = (short)(stream.readByte());
                shortPairs[index][boundsCount + (i << 2) + 3] = (short)(stream.readByte());
                
                byte[] imageData = new byte[stream.readInt()];
                
                stream.readFully(imageData);
                
                imageSets[index][imageCount + i] = createImage(imageData, 0, imageData.length);
                
                // Width and height come from the decoded image, not from the file.
                shortPairs[index][boundsCount + (i << 2) + 0] = (short)(imageSets[index][imageCount + i].getWidth());
                shortPairs[index][boundsCount + (i << 2) + 1] = (short)(imageSets[index][imageCount + i].getHeight());
            }
        }
        catch (Throwable ex) { throw rethrow(ex); }
    }
    
    private static final void readImageSet(int index, InputStream in) throws IOException
    {
        DataInputStream stream = new DataInputStream(in);
        
        // Header after the magic number: frames per block, then the cell width and height that
        // imageSetWidth and imageSetHeight report.
        int imageCount = stream.readUnsignedShort();
        
        imageInfo2[2 + index] = stream.readUnsignedShort();
        
        imageInfo2[4 + index] = stream.readUnsignedShort();
        
        // frame block marker
        while (stream.readInt() == 1178878292)
            readImageFrames(index,stream,imageCount);
    }
    
    /**
     * The first four bytes are stored as the header before they are checked, so a file with any
     * other nonzero header is marked as loaded but gets no frames. Errors are swallowed and leave
     * whatever was read so far.
     */
    private static final void loadImageSet(int index, int path)
    {
        try {
            InputStream is = openPath(path);
            
            imageInfo2[0 + index] = readInt3(is);
            
            // image set header
            if (imageInfo2[0 + index] == 1397772851)
                readImageSet(index,is);
            
            is.close();
            
            return;
        } catch (Exception e)
        {
            return;
        }
    }
    
    private static int ensureImageSet(int n)
    {
        // Loads once, as readImageFrames appends.
        return ensureImageSetLoaded(n);
    }
    
    /**
     * Clearing the header to 0 makes ensureImageSetLoaded read the set again on next use.
     */
    private static void clearImageSet(int n)
    {
        imageInfo2[0 + n] = 0x0000;
        
        shortPairs[n] = null;
        
        imageSets[n] = null;
        
        intTables[n] = null;
    }
    
    /**
     * Subtracts the frame's anchor so that (x, y) is the anchor point, not the top-left corner.
     * Example: anchor (3, 5) drawn at (40, 20) puts the image at (37, 15).
     */
    private static void drawFrame(int set, Graphics g, int frame, int x, int y)
    {
        if (imageInfo2[0 + set] == 1397772851)
        {
            int drawX = x - shortPairs[set][(frame << 2) + 2];
            int drawY = y - shortPairs[set][(frame << 2) + 3];
            
            g.drawImage(imageSets[set][frame], drawX, drawY, Graphics.LEFT | Graphics.TOP);
            
            return;
        }
        
        drawFrameTransformed(set, g, frame, x, y, 0);
    }
    
    /**
     * Anchors by the set's cell size rather than the frame size, then draws at the frame's own
     * anchor.
     */
    private static void drawFrameAligned(int set, Graphics g, int frame, int x, int y, int anchor)
    {
        drawFrame(set, g, frame, alignX(x, imageSetWidth(set), anchor), alignY(y, imageSetHeight(set), anchor));
    }
    
    /**
     * Draws the whole frame through drawRegion with a Sprite transform, moved by the anchor offset
     * that transform gives.
     */
    private static void drawFrameTransformed(int set, Graphics g, int frame, int x, int y, int transform)
    {
        int drawX = x - frameOffsetX(set, frame, transform);
        int drawY = y - frameOffsetY(set, frame, transform);
        
        drawRegion(g, imageSets[set][frame], 0, 0, imageSets[set][frame].getWidth(), imageSets[set][frame].getHeight(), transform, drawX, drawY, Graphics.LEFT | Graphics.TOP);
    }
    
    private static void drawRegion(Graphics g, Image image, int srcX, int srcY, int w, int h, int transform, int x, int y, int anchor)
    {
        g.drawRegion(image, srcX, srcY, w, h, transform, x, y, anchor);
    }
    
    // frame offset after the given transform
    private static int frameOffsetX(int set, int frame, int transform)
    {
        short anchorX = shortPairs[set][(frame << 2) + 2];
        short anchorY = shortPairs[set][(frame << 2) + 3];
        short frameWidth = shortPairs[set][(frame << 2) + 0];
        short frameHeight = shortPairs[set][(frame << 2) + 1];
        
        // Under mirror or 180-degree rotation (transforms 2 and 3) the anchor is measured from the
        // other side of the cell. Example: cell width 16, frame width 10, anchor x 2 gives -(16 -
        // 10 + 2) = -8. The quarter-turn transforms swap in the y anchor or the cell height.
        switch (transform)
        {
            case 2:
            case 3:
                return -(imageInfo2[2 + set] - frameWidth + anchorX);
            case 4:
            case 6:
                return anchorY;
            case 5:
            case 7:
                return -(imageInfo2[4 + set] - frameHeight + anchorY);
            default:
                return anchorX;
        }
    }
    
    private static int frameOffsetY(int set, int frame, int transform)
    {
        short anchorX = shortPairs[set][(frame << 2) + 2];
        short anchorY = shortPairs[set][(frame << 2) + 3];
        short frameWidth = shortPairs[set][(frame << 2) + 0];
        short frameHeight = shortPairs[set][(frame << 2) + 1];
        
        // The y counterpart of frameOffsetX: transforms 1 and 3 flip vertically, and 4 to 7 swap
        // in the x anchor or the cell width.
        switch (transform)
        {
            case 1:
            case 3:
                return -(imageInfo2[4 + set] - frameHeight + anchorY);
            case 4:
            case 5:
                return anchorX;
            case 6:
            case 7:
                return -(imageInfo2[2 + set] - frameWidth + anchorX);
            default:
                return anchorY;
        }
    }
    
    private static int imageSetWidth(int set)
    {
        return imageInfo2[2 + set];
    }
    
    private static int imageSetHeight(int set)
    {
        return imageInfo2[4 + set];
    }
    
    /**
     * Maps image-set resources 11 and 12 to slots 0 and 1, loading the file while the header is
     * still 0.
     */
    private static int ensureImageSetLoaded(int n)
    {
        int imageSetNum = n - 11;
        
        if (imageInfo2[0 + imageSetNum] == 0)
            loadImageSet(imageSetNum,n);
        return imageSetNum;
    }
    
    private static void unloadImageSet(int n)
    {
        clearImageSet(n - 11);
    }
    
    private static int wrapIntUnused;
    
    /**
     * Derives the cell size by dividing the picture by its grid. Example: a 100x20 picture split
     * 5x1 gives 20x20 cells.
     */
    private static final void setSheet(int index, int imageResID, int cols, int rows)
    {
        coords[20 + index] = imageResID;
        
        coords[4 + index] = cols;
        coords[8 + index] = rows;
        
        coords[12 + index] = getImageWidth(imageResID) /cols;
        coords[16 + index] = getImageHeight(imageResID) /rows;
    }
    
    /**
     * The first four bytes of the file serve as the loaded marker that ensureSheet tests; the
     * whole file is then decoded again as one picture, stored under the sheet's own resource
     * number.
     */
    private static final void loadSheet(int index, int path)
    {
        try {
            InputStream is = openPath(path);
            
            coords[0 + index] = readInt3(is);
            
            is.close();
            
            setSheet(index,loadImage(path),frameColumns[index],frameRows[index]);
        } catch (Exception e)
        {
        }
        return;
    }
    
    /**
     * Clears the marker and drops the picture, so ensureSheet reloads both.
     */
    private static void clearSheet(int n)
    {
        coords[0 + n] = 0x0000;
        
        unloadImageAt(coords[20 + n]);
    }
    
    private static int sheetCellWidth(int n)
    {
        return coords[12 + n];
    }
    
    private static int sheetCellHeight(int n)
    {
        return coords[16 + n];
    }
    
    /**
     * Picks the cell by column id % columns and row id / columns. Example: sheet 9 has 8 columns,
     * so cell 5 is column 5 of row 0.
     */
    private static void drawSheetCell(int index, Graphics g, int cellID, int x, int y)
    {
        int offX, offY;
        
        offX = (cellID % coords[4 + index]) * coords[12 + index];
        offY = (cellID / coords[4 + index]) * coords[16 + index];
        
        drawImageRegion(coords[20 + index], g, offX, offY, coords[12 + index], coords[16 + index], x, y, Graphics.LEFT | Graphics.TOP);
    }
    
    // Image resource n (images 0-6, the pictures of sheets 7-10) is kept in images[n].
    private static int loadImage(int path)
    {
        byte[] data = readPathBytes(path);
        
        images[path] = createImage(data, 0, data.length);
        
        return path;
    }
    
    /**
     * Loads image resource n the first time it is asked for and returns n, which is also the slot
     * in images.
     */
    private static int ensureImage(int n)
    {
        if (images[n] == null)
            loadImage(n);
        return n;
    }
    
    private static void unloadImageAt(int n)
    {
        images[n] = null;
    }
    
    private static int getImageWidth(int n)
    {
        return images[n].getWidth();
    }
    
    private static int getImageHeight(int n)
    {
        return images[n].getHeight();
    }
    
    private static void drawImage(int n, Graphics g, int x, int y, int anchor)
    {
        g.drawImage(images[n], x, y, anchor);
    }
    
    private static void drawImageRegion(int n, Graphics g, int srcX, int srcY, int w, int h, int x, int y, int anchor)
    {
        drawRegion(g, images[n], srcX, srcY, w, h, 0, x, y, anchor);
    }
    
    private static void vibrate2(int duration)
    {
        Display.getDisplay(instance).vibrate(duration);
    }
    
    /**
     * Counts the gap characters to size the array, then fills one part per segment. A trailing gap
     * ends the loop early and leaves the last element null: "a\nb\n" gives ["a", "b", null], and
     * "" gives [null], which is why the text layout skips null lines.
     */
    private static String[] splitString(String str, char gap)
    {
        int lines = 1;
        
        for (int i = (str.length() - 1); i >= 0; --i)
            if (str.charAt(i) == gap)
                lines++;
        
        String[] subStr = new String[lines];
        
        lines = 0;
        
        int start = 0;
        int end = 0;
        
        while (start < str.length())
        {
            end = str.indexOf(gap, start);
            
            if (end == (-1))
            {
                subStr[lines] = str.substring(start);
                
                break;
            }
            
            subStr[lines] = str.substring(start, end);
            
            start = end + 1;
            
            lines++;
        }
        
        return subStr;
    }
    
    private static final String WHITESPACE = " \t\n\r";
    
    private static final String NEW_LINE = "\n";
    
    /**
     * Wraps each newline-separated paragraph on its own and puts the newline back after it. The
     * loop runs while start <= length, so text ending in a newline still passes an empty last
     * paragraph to wrapText.
     */
    private static String wrapLines(String text, int font, int width)
    {
        String subStr;
        
        StringBuffer subBuff = new StringBuffer(text.length());
        
        int start = 0;
        int end = 0;
        
        while (start <= text.length())
        {
            end = text.indexOf(NEW_LINE.charAt(0),start);
            
            if (end == (-1))
                end = text.length();
            
            subStr = text.substring(start, end);
            
            subBuff.append(wrapText(subStr, font, width));
            
            if (end < text.length())
                subBuff.append(text.charAt(end));
            
            start = end + 1;
        }
        
        return subBuff.toString();
    }
    
    /**
     * Greedy word wrap: words are measured with getStringWidth and a newline goes in before any
     * word that would push the line past width. A word wider than the whole line is cut one
     * character at a time until it fits, and the rest of it becomes the next word.
     */
    private static final String wrapText(String text, int font, int width)
    {
        StringBuffer sb = new StringBuffer(text.length());
        
        int spacing = fontSpacing(font);
        
        int lineWidth = 0;
        int wordWidth;
        
        int begin = 0;
        int end = 0;
        
        while (begin < text.length())
        {
            // Whitespace between words is dropped; only single spaces added below separate words
            // on one line.
            while ((begin < text.length()) && (WHITESPACE.indexOf(text.charAt(begin)) != -1))
                begin++;
            
            end = indexOfAny(text, WHITESPACE, begin);
            
            if (end == (-1))
                end = text.length();
            
            String word;
            
            // shorten words that do not fit on one line
            while ((wordWidth = getStringWidth(font, (word = text.substring(begin, end)))) > width) {
                end--;
            }
            
            // The first word of a line adds no gap; later words add a space's width plus spacing
            // twice.
            int gapWidth = lineWidth > 0 ? fontCharWidth(font, ' ') + (2 * spacing) : 0;
            
            if ((lineWidth + gapWidth + wordWidth) > width)
            {
                sb.append('\n');
                
                lineWidth = 0;
            }
            
            if (lineWidth > 0)
            {
                sb.append(' ');
                
                lineWidth += gapWidth;
            }
            
            sb.append(word);
            
            lineWidth += wordWidth;
            
            // Starting the next word at end makes the tail of a shortened word come out on the
            // next pass.
            begin = end;
        }
        
        return sb.toString();
    }
    
    /**
     * Returns the smallest index at or after offset of any character in chars, or -1. A match at
     * index 0 is ignored because only positive results count.
     */
    private static int indexOfAny(String str, String chars, int offset)
    {
        int f = str.length();
        
        for (int i = (chars.length() - 1); i >= 0; --i)
        {
            int tmp = str.indexOf(chars.charAt(i), offset);
            
            if (tmp > 0)
                f = Math.min(tmp, f);
        }
        
        return (f < str.length()) ? f : (-1);
    }
    
    /**
     * Replaces each occurrence from the left through recursion on the rest of the text, so
     * inserted text is never searched again. Example: replacing "%1" by "x" in "a%1b%1" gives
     * "axbx".
     */
    private static String replaceAll(String src, String find, String replace)
    {
        int idx = src.indexOf(find);
        
        if (idx < 0)
            return src;
        
        return ((new StringBuffer()).append(src.substring(0, idx)).append(replace)).append(replaceAll(src.substring(idx + find.length()), find, replace)).toString();
    }
    
    /**
     * Pads on the left up to length; longer text is kept whole. Example: ("7", 2, '0') gives "07".
     */
    private static String padLeft(String text, int length, char pad)
    {
        StringBuffer sb = new StringBuffer(length);
        
        for (int i = length - text.length() - 1; i >= 0; --i)
            sb.append(pad);
        
        return sb.append(text).toString();
    }
    
    /**
     * "%%" becomes "%" first, then %n is replaced by args[n-1] from the last argument down, so
     * with ten or more arguments %10 is replaced before %1 could take its first two characters.
     */
    private static String formatArgs(String s, String[] args)
    {
        String s1 = replaceAll(s, "%%", "%");
        
        for (int i = args.length - 1; i >= 0; --i)
            s1 = replaceAll(s1, "%" + Integer.toString(i + 1), args[i]);
        
        return s1;
    }
    
    private static String format1(String format, String arg0)
    {
        String s = replaceAll(format, "%%", "%");
        
        s = replaceAll(s, "%1", arg0);
        
        return s;
    }
    
    private static String format2(String format, String arg0, String arg1)
    {
        String s = replaceAll(format, "%%", "%");
        
        s = replaceAll(s, "%1", arg0);
        s = replaceAll(s, "%2", arg1);
        
        return s;
    }
    
    /**
     * Maps sound resources 66 to 70 to slots 0 to 4 and loads a slot while its type is still 0.
     */
    private static int ensureSound(int n)
    {
        int soundNum = n - 66;
        
        if (byteBuffer[soundNum] == 0x00)
            loadSound(soundNum, n );
        return soundNum;
    }
    
    /**
     * Maps sheet resources 7 to 10 to slots 0 to 3 and loads a slot while its marker is still 0.
     */
    private static int ensureSheet(int n)
    {
        int sheetNum = n - 7;
        
        if (coords[0 + sheetNum] == 0)
            loadSheet(sheetNum,n);
        return sheetNum;
    }
    
    private static void unloadSound(int n)
    {
        releaseSound(n - 66);
    }
    
    private static void releaseSheet(int n)
    {
        clearSheet(n - 7);
    }
    
    /**
     * Maps table resources from 13 upward to table slots and loads a slot while it is null.
     */
    private static int ensureShortData(int n)
    {
        int size = n - 13;
        
        if (shortTables[size] == null)
            loadShortData(size, n);
        
        return size;
    }
    
    /**
     * 0 while in the menus and 1 during a race; it picks the music and gates pausing.
     */
    public static int mode;
    
    /**
     * Added to sound resource 66 to pick the race music; set from the chapter menu.
     */
    private static int menuOffset = 0;
    
    /**
     * Mode 0 starts menu music 66 under the menu music setting; mode 1 applies the race music
     * setting and starts track 66 + menuOffset.
     */
    private static void setMode(int newMode)
    {
        mode = newMode;
        
        if (newMode == 0)
        {
            applyInput(true);
            
            setFocus(66);
            
            return;
        }
        
        applyInput(false);
        
        setFocus(66 + menuOffset);
    }
    
    private static int getState2()
    {
        return mode;
    }
    
    private static void setMenuOffset(int n)
    {
        menuOffset = n;
    }
    
    private static int getMenuOffset()
    {
        return menuOffset;
    }
    
    /**
     * Only a running race (mode 1) that is not already paused can pause.
     */
    private static boolean canPause()
    {
        if ((mode == 1) && !paused)
            return true;
        
        return false;
    }
    
    /**
     * Pauses without a transition; pauseApp calls it, so the pause menu is up when the MIDlet
     * resumes.
     */
    public static final void pauseGame()
    {
        requestPause(true);
    }
    
    /**
     * Sets paused and either shows the pause menu at once or plays a transition of kind 3 that
     * ends in code 214, the pause menu.
     */
    private static void requestPause(boolean immediate)
    {
        if (canPause())
        {
            paused = true;
            
            if (immediate)
            {
                showRacePauseMenu(0, 0);
                
                return;
            }
            
            startAnimation(29, 214, 3);
        }
    }
    
    private static void clearPause()
    {
        paused = false;
    }

    /**
     * On the first start, sets up the instance, the event queue and the menu layout and queues the
     * title loads; every start, the first one included, restarts Clock.
     */
    protected void startApp()
    {
        if (instance == null)
        {
            instance = this;
            clearEventQueue();
            resetSelection();
            initTitle();
        }
        Clock.start(this);
    }
    
    /**
     * Pauses the race before stopping Clock.
     */
    protected void pauseApp()
    {
        pauseGame();
        Clock.stop();
    }
    
    /**
     * Stops Clock first so no tick runs while the sounds are stopped.
     */
    protected void destroyApp(boolean unconditional)
    {
        Clock.stop();
        stopAllSounds();
    }
    
    // one tick of the game loop: the loads while the loading screen shows, else the screens
    static void step()
    {
        if (loadState == 1)
            tickEvents();
        else
            tick();
    }
    
    /**
     * A matched cheat word takes over the whole frame until its timer runs out; otherwise the
     * loading screen or the focused screen is drawn.
     */
    static void paint(Graphics g)
    {
        if (isCheatActive())
            paintOptions(g);
        else if (loadState == 1)
            paintLoading(g);
        else
            paintAll(g);
    }
    
    // the soft keys (-6 left, -7 right) answer the screen's soft-key icons
    static void keyPressed(int keyCode)
    {
        checkCheat(keyCode);
        if (keyCode == -6)
            forwardRight(0);
        else if (keyCode == -7)
            forwardRight(1);
        else
            forwardLeft(keyCode);
    }
    
    // replaces key placeholders with their localized names
    private static String expandKeyNames(String text)
    {
        return replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(text, "%L", getString(83)), "%R", getString(84)), "%U", getString(85)), "%D", getString(86)), "%F", getString(87)), "%A", getString(88)),
                "%K", getString(89));
    }
    
    // phone keypad key code for an upper-case letter
    private static final int keyCodeForLetter(char c)
    {
        // Gives the keypad key code (48 + digit) that carries an upper-case letter: A-C on '2',
        // P-S on '7', W-Z on '9'. Example: L maps to 53 ('5'), O to 54, S to 55 and E to 51, so
        // "LOSE" is typed 5, 6, 7, 3.
        if (c >= 'W')
            return 57;
        
        if (c >= 'P')
            return 55 + (c - 80) / 4;
        
        return 50 + (c - 65) / 3;
    }
    
    /**
     * Typed on the keypad through keyCodeForLetter; the word's index is the action performAction
     * runs.
     */
    private static final String[] cheatWords = { "KEYMASTER", "ROADRUNNER", "LOSE" };
    
    /**
     * How many letters of each cheat word have been typed so far.
     */
    private static final int[] cheatProgress = new int[3];
    
    /**
     * Index of the last matched word, used for the overlay's title.
     */
    private static int cheatMatched = (-1);
    
    /**
     * Milliseconds left for the overlay; paintOptions takes 83 off on each frame.
     */
    private static int cheatTimer = 0;
    
    /**
     * Every key is checked against all three words at once. A key that matches a word's next
     * letter advances it; any other key resets that word to its start, even when the key is the
     * word's first letter.
     */
    private static void checkCheat(int keyCode)
    {
        int i = 3;
        
        while (--i >= 0)
        {
            if (keyCodeForLetter(cheatWords[i].charAt(cheatProgress[i])) == keyCode)
            {
                if (++cheatProgress[i] == cheatWords[i].length())
                {
                    cheatProgress[i] = 0;
                    
                    // With flags empty, every completed word goes to performAction, and the
                    // overlay shows only when the action reports success.
                    if (i < flags.length ? toggleOption(i) : performAction(i))
                    {
                        cheatMatched = i;
                        
                        cheatTimer = 1000;
                    }
                }
                continue;
            }
            
            cheatProgress[i] = 0;
        }
    }
    
    private static boolean isCheatActive()
    {
        if (cheatTimer > 0)
            return true;
        
        return false;
    }
    public static int currentKey;
    /**
     * Cheat toggles; with no entries, toggleOption has nothing to flip.
     */
    private static final boolean[] flags = new boolean[0];
    private static int optionIndex = -1;
    private static int optionTimer;
    /**
     * The screen slot that is painted and updated and receives keys, or -1.
     */
    public static int focusedItem;
    /**
     * The kind of the running transition: 3 draws the warped backdrop, 2 slides the logo, and 3
     * also stops the backdrop clock.
     */
    public static int head;
    /**
     * The length in ticks of the running transition.
     */
    public static int lr;
    private static int animFromX;
    private static int animFromY;
    /**
     * 0 for a transition counting down after a screen appears, 1 for one leading into onAction.
     */
    private static int animMode;
    /**
     * Ticks left in the running transition; while above 0, keys and screen updates are held back.
     */
    public static int animRemaining;
    private static int focusX;
    private static int focusY;
    public static final int[][] palette = {{16777215, 9474192}};
    public static final int[][] altPalette = {{16777215, 9474192}};
    /**
     * Backdrop clock in milliseconds, 83 more each tick; it drives the waves.
     */
    private static int bonus2;
    /**
     * Actions of the chapter menu; screen 23 subtracts 140 from them to get a music offset.
     */
    private static final int[] keyCodes = {140, 141, 142, 143, 144};
    /**
     * Actions of the pause menu items: resume 11, restart 1, options 2, help 3, quit 10, matched
     * by onAction for screen 24.
     */
    private static final int[] pauseMenuActions = {11, 1, 2, 3, 10};
    /**
     * Actions of the title menu items, matched by onAction for screen 2.
     */
    private static final int[] titleMenuActions = {6, 7, 2, 3, 4, 5};
    /**
     * Actions of the option items: menu music 40, race music 41, vibration 43, language 44, reset
     * 45.
     */
    private static final int[] moveIds = {40, 41, 43, 44, 45};
    /**
     * Actions of the three cup entries; onAction subtracts 25 to get series 0 to 2.
     */
    private static final int[] levelIds = {25, 26, 27};
    /**
     * Actions for hosting (303) and joining (304) a two-phone race.
     */
    private static final int[] effectIds = {303, 304};
    private static int titleMenuList;
    private static int pauseSelection;
    private static int pauseMenuList;
    private static int mainSelection;
    private static int optionsList;
    private static int optionsSelection;
    private static int gridList;
    private static int detailList;
    private static int scoreList;
    public static String noticeText;
    private static int infoList;
    private static int infoSelection;
    private static int confirmSelection;
    public static final int[] slotValues = new int[8];
    public static String statusText2;
    public static boolean status;
    public static int toScreenY2;
    private static String[] labelsA;
    private static String[] labelNames;
    private static String[] bodyTexts;
    private static int labelCount;
    private static int bodyCount;
    /**
     * Play mode: 0 to 2 are the single-phone series, 3 the hosting phone and 4 the joining phone.
     */
    public static int counter;
    public static int stageValue;
    public static int scrollX;
    public static int scrollY;
    public static int scrollStep;
    public static final int[] shadeColors = {15461355, 15461355, 12040119, 12040119, 8355711, 8355711, 12040119, 12040119};
    public static int settingValue;
    public static int choiceIndex;
    public static int primarySetting;
    public static int secondarySetting;
    public static boolean flagSetting;
    public static final String[] choiceNames = {"English", "Deutsch", "Fran\u00e7ais", "Espa\u00f1ol", "Italiano"};
    public static Actor[] actors;
    public static Actor[] props;
    public static int actorCount;
    public static int timeValue;
    public static boolean gameOver;
    // key bit (Clock.translateKey) of each keypad digit 0-9: 2 up, 8 down, 4 left, 6 right, 5 fire
    public static final byte[] digitKeyBits = {0, 0, 1, 0, 4, 16, 8, 0, 2, 0};
    public static int mapHeight;
    public static int bonus;
    public static int columnCount;
    public static int rowCount;
    public static int resourceBase;
    public static int mapWidth;
    public static byte[] dataA;
    public static int frameIndex;
    public static int[] tileValues;
    /**
     * Whether each of the course's three map sections is used; set by readHeader.
     */
    public static boolean[] cellFlags = new boolean[3];
    public static int targetIndex;
    public static int targetCount;
    public static int[] pathValues;
    // Course type per course index 0 to 29: 0, 1 or 2 (2 keeps a lap record beside the best time).
    public static final byte[] iconData = {0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2};
    // Three per course: best time, best lap and the time limit, in milliseconds.
    public static final int[] costTable = {
            45000, 15000, 55000, 45000, 15000, 55000, 45000, 15000, 55000,
            45000, 15000, 55000, 45000, 15000, 55000, 45000, 15000, 55000,
            45000, 15000, 55000, 45000, 15000, 55000, 45000, 15000, 55000,
            45000, 15000, 55000, 45000, 15000, 55000, 45000, 15000, 55000,
            45000, 15000, 55000, 45000, 15000, 55000, 45000, 15000, 55000,
            45000, 15000, 55000, 45000, 15000, 55000, 45000, 15000, 55000,
            45000, 15000, 55000, 45000, 15000, 55000, 45000, 15000, 55000,
            45000, 15000, 55000, 45000, 15000, 55000, 45000, 15000, 55000,
            45000, 15000, 55000, 45000, 15000, 55000, 45000, 15000, 55000,
            45000, 15000, 55000, 45000, 15000, 55000, 45000, 15000, 55000};
    /**
     * The race type: the course type 0 to 2 from iconData, or 3 when hosting and 4 when joining.
     */
    public static int goldCount;
    public static int gemCount;
    public static int keyCount;
    /**
     * The contestants of the current race in slot order; bulletTimers holds their rank order.
     */
    public static Actor[] bullets;
    public static boolean bonusActive;
    public static int bonusTimer;
    public static int comboCount;
    public static int comboTimer;
    // per surface (low nibble of a tile's attribute): sixteenths of a car's top speed and grip; 15 is a wall
    public static final byte[] surfaceFactors = {16, 12, 10, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0};
    // flags of the course's figures 0-15 as track bodies: 2 a cone that cars knock away (mode 1)
    public static final byte[] bodyFlags = {0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Per stat, the highest value any car reaches after 11 upgrades, used as the full length of
     * the stat bars.
     */
    public static final int[] indexTable = new int[4];
    public static int retryCount;
    public static int[] highScores;
    public static int highScoreCount;
    public static int lastScore;
    public static String entryText;
    public static Actor gameData;
    public static int recordIndex;
    // texture of each figure, -1 none: 0-15 the course's bodies, 16-19 the four cars
    public static final int[] faceColors = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 6, 6, 6, 6};
    // radius (16.16 tiles) of figures 0-15 as track bodies; 15 is the gate over the start line
    public static final int[] bodyRadii = {16384, 16384, 16384, 16384, 16384, 16384, 16384, 16384, 16384, 16384, 16384, 16384, 16384, 16384, 16384, 131072};

    /**
     * The overlay title for cheat word index, strings 12 to 14.
     */
    private static String menuTitle(int index) {
        return (new String[]{getString(12), getString(13), getString(14)})[index];
    }

    /**
     * Uses the paint pass as the overlay's clock, 83 ms per frame, and draws the title (plus an
     * on/off word for toggles) centred on a black screen.
     */
    private static void paintOptions(Graphics g) {
        cheatTimer -= 83;
        fillRectColor(g, 0, 0, 128, 160, 0);
        StringBuffer buffer = new StringBuffer(menuTitle(cheatMatched));
        if (cheatMatched < flags.length) {
            buffer.append(' ').append(flags[cheatMatched] ? getString(15) : getString(16));
        }
        g.setColor(16777215);
        drawFontString(ensureFont(13), g, buffer.toString(), 64, 80, 65);
    }

    /**
     * Actions 1 and 2 end the running race at once, won for 1 and lost for 2, only in game mode 1,
     * with goldCount at most 2 and race state 5. Action 0 unlocks every level. Anything else
     * returns false.
     */
    private static final boolean performAction(int action) {
        if (action != 1 && action != 2) {
            if (action == 0) {
                advanceAllLevels();
                return true;
            }
        } else if (getState2() == 1 && goldCount <= 2 && getRacePhase() == 5) {
            forcePlayerFinish(action == 1);
            return true;
        }
        return false;
    }

    /**
     * Flips a cheat toggle when the index is in range; with flags empty it reports false.
     */
    private static final boolean toggleOption(int index) {
        if (index < flags.length) {
            flags[index] = !flags[index];
            return true;
        }
        return false;
    }

    // Maps a soft key icon id to its frame in the icon sheet.
    private static int keyToSlot(int key) {
        switch (key) {
            case 5:
            case 17:
            case 19:
                return 3;
            case 11:
                return 2;
            case 14:
                return 0;
            case 20:
                return 4;
            default:
                return 1;
        }
    }

    /**
     * Starts with no focused screen and measures the menu layout for font 13.
     */
    private static void resetSelection() {
        focusedItem = -1;
        layoutButtons();
    }

    /**
     * Releasing the old focused slot also frees its child, so slots are reused once a screen is
     * replaced.
     */
    private static final void setFocus2(int state) {
        if (focusedItem != -1) {
            freeScreen(focusedItem);
        }
        focusedItem = state;
    }

    /**
     * Focuses the slot and cancels any transition still running.
     */
    private static void setFocusAndReset(int state) {
        setFocus2(state);
        animRemaining = 0;
    }

    /**
     * Focuses a new screen and, when effect is not 0, plays a transition of that kind for duration
     * ticks with progress falling from 1 to 0, so the screen slides in.
     */
    private static void showPanel(int slot, int effect, int duration) {
        setFocusAndReset(slot);
        if (effect != 0) {
            startTimer(effect, duration);
        }
    }

    /**
     * Draws the focused screen, then the transition overlay on top.
     */
    private static void paintAll(Graphics g) {
        if (focusedItem != -1) {
            paintScreen(focusedItem, g);
        }
        paintEffects(g);
    }

    private static void paintEffects(Graphics g) {
        if (animRemaining > 0) {
            paintFrame(g, head, getTransitionProgress());
        }
    }

    /**
     * Ignores keys while a transition runs or no screen is focused, then hands the key to the
     * focused screen.
     */
    private static void forwardLeft(int key) {
        if (animRemaining <= 0 && focusedItem != -1) {
            screenKeyPressed(focusedItem, key);
        }
    }

    /**
     * Soft keys follow the same rule as other keys: no handling during a transition.
     */
    private static void forwardRight(int key) {
        if (animRemaining <= 0 && focusedItem != -1) {
            screenSoftKey(focusedItem, key);
        }
    }

    /**
     * One menu tick: the backdrop clock and the link state move first. A running transition only
     * counts down, and a transition of mode 1 calls onAction with its stored screen and code when
     * it reaches 0; the focused screen updates only when no transition runs.
     */
    private static void tick() {
        advanceTimer();
        updateConnection();
        if (animRemaining > 0) {
            if (--animRemaining == 0 && animMode == 1) {
                startTransition(animFromX, animFromY);
            }
            return;
        }
        if (focusedItem != -1) {
            updateScreen(focusedItem);
        }
    }

    private static void startTransition(int x, int y) {
        onAction(x, y);
    }

    /**
     * A four-tick transition of mode 1; when it ends, tick calls onAction(x, y), which with x 29
     * builds the screen for code y. Example: startAnimation(29, 206, 1) slides the current screen
     * out and then opens the options menu.
     */
    private static void startAnimation(int x, int y, int state) {
        head = state;
        animFromX = x;
        animFromY = y;
        lr = 4;
        animRemaining = 4;
        animMode = 1;
    }

    /**
     * A transition of mode 0 lasting duration ticks, with no action at its end.
     */
    private static void startTimer(int state, int duration) {
        head = state;
        lr = duration;
        animRemaining = duration;
        animMode = 0;
    }

    private static boolean isAnimating() {
        return animRemaining > 0;
    }

    private static boolean isAnimatingTo(int x) {
        return animRemaining > 0 && head == x;
    }

    // Progress of the running transition in 16.16 fixed point.
    private static int getTransitionProgress() {
        // Mode 0 falls from 1.0 to 0 as ticks run out; mode 1 rises from 0 to 1.0. Example: lr 4
        // and 3 ticks left gives 49152 (0.75) in mode 0 and 16384 (0.25) in mode 1.
        if (animMode == 0) {
            return (animRemaining * 65536) / lr;
        }
        if (animMode == 1) {
            return ((lr - animRemaining) * 65536) / lr;
        }
        return 0;
    }

    /**
     * Queued after the loads it follows, so event 11 returns to menu mode only after they run.
     */
    private static void showBackdrop() {
        enqueueEvent(720896);
    }

    private static void clearBackdrop() {
        setMode(0);
    }

    /**
     * The full-screen wavy checkerboard behind menu screens.
     */
    private static void drawFrame(Graphics g) {
        drawBlurred(g, 0, 0, 128, 160, 31685, 3400);
    }

    /**
     * Sets how many menu rows fit in 95 pixels (at most 6) and spreads the leftover space in
     * thirds. Example for a 12-pixel font: 95 / 12 = 7, capped at 6; (95 - 72) / 3 = 7, so focusX
     * is 7 and focusY 54.
     */
    private static void layoutButtons() {
        int fh = fontHeight(ensureFont(13));
        toScreenY2 = (103 - (2 * getPadding())) / fh;
        toScreenY2 = min(toScreenY2, 6);
        focusX = ((103 - (2 * getPadding())) - (toScreenY2 * fh)) / 3;
        focusY = 2 + focusX + 45;
    }

    private static void drawBox(Graphics g, int x, int y, int w, int h) {
        drawPanel(g, x, y, w, h, true);
    }

    /**
     * Draws a panel: an optional backdrop fill inside the side borders, one line per palette
     * colour along the top and both sides, one per altPalette colour along the bottom, and the
     * four corner cells of sheet 8 over the ends.
     */
    private static void drawPanel(Graphics g, int x, int y, int w, int h, boolean withBackground) {
        int sheet = ensureSheet(8);
        int sw = sheetCellWidth(sheet);
        int sh = sheetCellHeight(sheet);
        if (withBackground) {
            int gt = getBorderWidth();
            drawBlurred(g, x + gt, y, w - (2 * gt), h, 8011, 812);
        }
        int[] colors = palette[0];
        int i = colors.length;
        while (--i >= 0) {
            drawLineColor(g, x + sw, y + i, (x + w) - sw - 1, y + i, colors[i]);
            drawLineColor(g, x + i, y + sh, x + i, (y + h) - sh - 1, colors[i]);
            drawLineColor(g, (x + w) - 1 - i, y + sh, (x + w) - 1 - i, (y + h) - sh - 1, colors[i]);
        }
        int[] bottomColors = altPalette[0];
        int i2 = bottomColors.length;
        while (--i2 >= 0) {
            drawLineColor(g, x + sw, ((y + h) - i2) - 1, (x + w) - sw - 1, ((y + h) - i2) - 1, bottomColors[i2]);
        }
        drawSheetCell(sheet, g, 0, x, y);
        drawSheetCell(sheet, g, 1, (x + w) - sw, y);
        drawSheetCell(sheet, g, 2, x, (y + h) - sh);
        drawSheetCell(sheet, g, 3, (x + w) - sw, (y + h) - sh);
    }

    private static void drawLineColor(Graphics g, int x1, int y1, int x2, int y2, int color) {
        g.setColor(color);
        g.drawLine(x1, y1, x2, y2);
    }

    private static void fillRectColor(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    private static int getPadding() {
        return 4;
    }

    /**
     * The border is as wide as the number of edge colours, 2 with the shown palette.
     */
    private static int getBorderWidth() {
        return palette[0].length;
    }

    /**
     * Top of the content area of a dialog screen: below the logo when it shows, below the title
     * panel when one is set, else 2.
     */
    private static int getLeftX() {
        int item = focusedItem;
        if (item != -1 && screenType(item) == 2) {
            if (frameVisible) {
                return focusY;
            }
            if (title != null) {
                return 2 + measureLines(1);
            }
        }
        return 2;
    }

    /**
     * Height of the content area from getLeftX down; content boxes are centred in it.
     */
    private static int getRightX() {
        int item = focusedItem;
        if (item != -1 && screenType(item) == 2) {
            if (frameVisible) {
                return 150 - focusY;
            }
            if (title != null) {
                return 146 - measureLines(1);
            }
        }
        return 148;
    }

    /**
     * Height of a panel holding count text lines plus padding above and below.
     */
    private static int measureLines(int count) {
        return (count * fontHeight(ensureFont(13))) + (2 * getPadding());
    }

    /**
     * Draws a 122-pixel panel with one centred line per item; it slides right as the transition
     * progresses.
     */
    private static void drawList(Graphics g, String[] items, int y) {
        int font = ensureFont(13);
        int x = 3 + ((125 * getTransitionProgress()) / 65536);
        drawBox(g, x, y, 122, measureLines(items.length));
        g.setColor(16777215);
        int y2 = y + getPadding();
        for (int i = 0; i < items.length; i++) {
            drawFontString(font, g, items[i], x + 61, y2, 17);
            y2 += fontHeight(font);
        }
    }

    private static void drawLabel(Graphics g, String text) {
        drawList(g, new String[]{text}, 2);
    }

    /**
     * The logo stays centred at x 64, except during a transition of kind 2, when it moves right by
     * up to (128 + width) / 2, which puts it just past the right edge.
     */
    private static void drawFlash(Graphics g) {
        int ni = ensureImage(1);
        drawImage(ni, g, 64 + (isAnimatingTo(2) ? (getTransitionProgress() * (128 + getImageWidth(ni))) / 131072 : 0), 2, 17);
    }

    private static void drawFramed(Graphics g, int x, int y, int w, int h, int fillX, int fillColor, int borderColor) {
        drawFramedColors(g, x, y, w, h, fillX, -1, fillColor, -1, borderColor);
    }

    /**
     * Draws a bar: a one-pixel border around a box w + 2 wide, the first fillX + 1 pixels in
     * fillColor and, when missX is past fillX, the stretch up to missX in missColor.
     */
    private static void drawFramedColors(Graphics g, int x, int y, int w, int h, int fillX, int missX, int fillColor, int missColor, int borderColor) {
        g.setColor(borderColor);
        g.drawLine(x, y - 1, x + w + 1, y - 1);
        g.drawLine(x, y + h, x + w + 1, y + h);
        g.drawLine(x - 1, y, x - 1, (y + h) - 1);
        g.drawLine(x + w + 2, y, x + w + 2, (y + h) - 1);
        g.setColor(fillColor);
        g.fillRect(x, y, fillX + 1, h);
        if (missX > fillX) {
            g.setColor(missColor);
            g.fillRect((x + fillX) + 1, y, (1 + missX) - fillX, h);
        }
    }

    /**
     * The loading-screen bar: a double outer border, a shade line along the bottom and right, then
     * the filled part and the empty part.
     */
    private static void drawBorderLines(Graphics g, int x, int y, int w, int h, int fillX, int borderColor, int shadeColor, int fillColor, int missColor) {
        g.setColor(borderColor);
        g.drawLine(x - 1, y - 2, x + w + 1, y - 2);
        g.drawLine(x - 1, y + h + 1, x + w + 1, y + h + 1);
        g.drawLine(x - 2, y, x - 2, y + h);
        g.drawLine(x + w + 2, y, x + w + 2, y + h);
        g.drawLine(x - 1, y - 1, x + w + 1, y - 1);
        g.drawLine(x - 1, y - 1, x - 1, y + h);
        g.setColor(shadeColor);
        g.drawLine(x, y + h, x + w, y + h);
        g.drawLine(x + w + 1, y, x + w + 1, y + h);
        g.setColor(fillColor);
        g.fillRect(x, y, fillX + 1, h);
        g.setColor(missColor);
        g.fillRect(x + fillX + 1, y, w - fillX, h);
    }

    private static int getSlotWidth() {
        return sheetCellWidth(ensureSheet(9));
    }

    /**
     * Draws a scroll bar: a white thumb from y + h to y + delta (inset by one arrow height at each
     * end), the up arrow at the top and the down arrow at y + w.
     */
    private static void drawWidget(Graphics g, int x, int y, int w, int h, int delta) {
        int sh = getItemHeight();
        fillRectColor(g, x + (sh / 5), y + h + sh, (3 * sh) / 5, maxInt(1, (delta - h) - (2 * sh)), 16777215);
        drawTextAt(2, g, false, x, y, 20);
        drawTextAt(3, g, false, x, y + w, 36);
    }

    private static int getItemHeight() {
        return sheetCellWidth(ensureSheet(9));
    }

    /**
     * Draws arrow cell id from sheet 9; highlighted picks the cell 4 further on. Of the anchor
     * bits, only RIGHT (8), BOTTOM (32) and VCENTER (2) move the cell.
     */
    private static void drawTextAt(int id, Graphics g, boolean highlighted, int x, int y, int align) {
        int sx = ensureSheet(9);
        if (highlighted) {
            id += 4;
        }
        if ((align & 8) != 0) {
            x -= sheetCellWidth(sx);
        }
        if ((align & 32) != 0) {
            y -= sheetCellHeight(sx);
        } else if ((align & 2) != 0) {
            y -= sheetCellHeight(sx) / 2;
        }
        drawSheetCell(sx, g, id, x, y);
    }

    /**
     * Draws the icon for a soft-key id from sheet 7, standing 3 pixels inside the given corner
     * with its bottom edge on y (2 pixels higher when BOTTOM is set).
     */
    private static final void drawIconAt(Graphics g, int id, int x, int y, int align) {
        int sheet = ensureSheet(7);
        int sheetW = sheetCellWidth(sheet);
        if ((align & 8) != 0) {
            x -= 3 + sheetW;
        } else {
            x += 3;
        }
        if ((align & 32) != 0) {
            y -= 2;
        }
        drawSheetCell(sheet, g, keyToSlot(id), x, y - sheetCellHeight(sheet));
    }

    /**
     * Places a soft-key icon in the bottom-right corner for side 8 and the bottom-left corner for
     * side 4.
     */
    private static void drawBorder(Graphics g, int icon, String label, int side) {
        if (side == 8) {
            drawIconAt(g, icon, 128, 160, 40);
            return;
        }
        if (side == 4) {
            drawIconAt(g, icon, 0, 160, 36);
        }
    }

    /**
     * Draws a list panel centred in the content area and sliding left during the transition. count
     * rows are drawn from first, wrapping around the item array, so the list loops.
     */
    private static void drawSelectList(Graphics g, String[] items, int first, int count, int scroll) {
        int fh = ensureFont(13);
        int listH = fontHeight(fh);
        int boxHeight = (count * listH) + (2 * getPadding());
        int boxY = getLeftX() + (getRightX() - boxHeight) / 2;
        int boxX = 3 + ((-125 * getTransitionProgress()) / 65536);
        int textX = boxX + 61;
        int textY = boxY + getPadding();
        drawBox(g, boxX, boxY, 122, boxHeight);
        // The scroll position's whole part is the item under the cursor and the next item is the
        // one it is moving toward. The current item fades from white toward the dim colour as the
        // fraction grows and the next one brightens. At fraction 0.25 the current item is a
        // quarter of the way to dim and the next is three quarters of the way there.
        int current = (scroll >> 16) % items.length;
        int next = ((scroll + 65536) >> 16) % items.length;
        for (int i = first; i < first + count; i++) {
            int k = wrapInt(i, 0, items.length);
            if (k == current) {
                g.setColor(blendColor(16777215, 5596808, scroll % 65536));
            } else if (k == next) {
                g.setColor(blendColor(16777215, 5596808, 65536 - (scroll % 65536)));
            } else {
                g.setColor(5596808);
            }
            drawFontString(fh, g, items[k], textX, textY, 17);
            textY += listH;
        }
    }

    /**
     * The backdrop clock stands still during a transition of kind 3, the one that draws its own
     * warped backdrop.
     */
    private static void advanceTimer() {
        if (!isAnimatingTo(3)) {
            bonus2 += 83;
        }
    }

    // Wave offset for a grid point, driven by the running clock.
    private static int waveValue(int x, int y) {
        // Advances the phase by 114 degrees per second and by 28.5 degrees per grid step along x +
        // y, and returns a sine offset of up to 5 pixels.
        return (sinFixed((int) wrapLong(bonus2 * 114L * 65536L / 1000L + (y + x) * 57 * 65536 / 2, 0L, 23592960L)) * 5) >> 16;
    }

    /**
     * Grid lines are 128 / 6 pixels apart (about 21) and shifted by the wave. Example: column 3
     * with wave 2 gives 2 + 64 = 66.
     */
    private static int computeWaveX(int col, int wave) {
        return wave + ((col * 128) / 6);
    }

    private static void drawBlurred(Graphics g, int x, int y, int w, int h, int oddColor, int evenColor) {
        drawWarped(g, x, y, w, h, oddColor, evenColor, 65536);
    }

    // Fills the area with a wavy checkerboard of tiles, clipped to the given rectangle.
    private static void drawWarped(Graphics g, int x, int y, int w, int h, int oddColor, int evenColor, int scale) {
        int clx = g.getClipX();
        int cly = g.getClipY();
        int clw = g.getClipWidth();
        int clh = g.getClipHeight();
        g.clipRect(x, y, w, h);
        // The grid range covers the rectangle plus a 5-pixel margin, so waves pushed in from
        // outside still fill the edges.
        int endRow = (y + h + 5) * 6 / 128 + 1;
        int endCol = (x + w + 5) * 6 / 128 + 1;
        for (int row = (y - 5) * 6 / 128 - 1; row <= endRow; row++) {
            for (int col = (x - 5) * 6 / 128 - 1; col <= endCol; col++) {
                int w00 = waveValue(col, row);
                int w01 = waveValue(col, row + 1);
                int w11 = waveValue(col + 1, row + 1);
                int w10 = waveValue(col + 1, row);
                int left = min(computeWaveX(col, w00), computeWaveX(col, w01));
                int right = maxInt(computeWaveX(col + 1, w11), computeWaveX(col + 1, w10));
                int top = min(computeWaveX(row, w00), computeWaveX(row, w10));
                int bottom = maxInt(computeWaveX(row + 1, w01), computeWaveX(row + 1, w11));
                // Tiles grow with (row + 1)(column + 1) and are capped at full size. With scale
                // 65536 every tile is full. At half progress of paintFrame (scale 36044) the tile
                // at row 0, column 0 is about 57% of full size, while row 6, column 5 gives 97833
                // and is capped at full, so the fill spreads from the bottom right.
                int pixelSize = Math.min(scale + 2 * scale * ((row + 1) * (col + 1)) / 49, 65536);
                fillRectColor(g, left, top, (right - left) * pixelSize / 65536, (bottom - top) * pixelSize / 65536,
                        ((row + col) & 1) == 0 ? evenColor : oddColor);
            }
        }
        // Restores the caller's clip that clipRect narrowed.
        g.setClip(clx, cly, clw, clh);
    }

    /**
     * Starts a fresh queue with start-up phases 1 to 4, events 589825 to 589828.
     */
    private static void queueMenuEvents() {
        clearEventQueue();
        enqueueEvent(589825);
        enqueueEvent(589826);
        enqueueEvent(589827);
        enqueueEvent(589828);
    }

    // Starts the 64-entry event ring empty.
    private static void clearEventQueue() {
        eventQueue = new int[64];
        // The read index mapW and write index mapH start equal, which marks the queue as empty.
        mapW = mapH = 0;
    }

    // Loads what the given start-up phase needs.
    private static void initPhase(int phase) {
        switch (phase) {
            case 1:
                initScene(true);
                setViewport(0, 0, 128, 146);
                return;
            case 2:
                initHelp();
                resetSpriteCount();
                return;
            case 3:
                initActorStates();
                return;
            case 4:
                ensureImage(resourceBase);
                ensureImage(3 + resourceBase);
                break;
            default:
                break;
        }
    }

    // Releases what the start-up phases loaded.
    private static void releasePhases() {
        unloadImageAt(3 + resourceBase);
        unloadImageAt(resourceBase);
        freeBodies();
        initOptions();
        clearSprites();
    }

    /**
     * Draws the race like paintGame but without moving the camera first.
     */
    private static void paintLayers(Graphics g) {
        renderFrame(g);
        paintScene(g);
        // The actors' render that paintScene begins is ended before the 2D countdown overlay and
        // the HUD.
        endFrame();
        drawShake(g);
        paintHud(g);
    }

    /**
     * One race tick: the race state advances, then the countdown overlay's time runs down.
     */
    private static void stepFrame() {
        updateRace();
        decayShake();
    }

    /**
     * Puts a game screen (id 28) back in focus after the pause menu.
     */
    private static void resumeRaceScreen(int effect, int duration) {
        showPanel(createGameScreen(28), effect, duration);
    }

    /**
     * Offers the five languages with actions 50 to 54. The alternate form is screen 4, reached
     * from the options, and has a back key (action 11); the plain form is screen 0, shown at first
     * start.
     */
    private static void showLanguageMenu(boolean alternate, int effect) {
        int screen = createScreen(alternate ? 4 : 0);
        int list = createMenuList(alternate ? 4 : 0);
        int[] ids = new int[5];
        for (int i = 0; i < 5; i++) {
            ids[i] = 50 + i;
        }
        setMenuItems(choiceNames, ids);
        setSelection(list, language);
        if (alternate) {
            setSoftKey(screen, 1, "", 11);
        }
        attachContent(screen, list);
        showPanel(screen, effect, 4);
    }

    /**
     * Builds the pause menu as screen 24 with no logo; the cursor starts on the item last chosen.
     */
    private static void showRacePauseMenu(int effect, int duration) {
        String[] items = {getString(17), getString(18), getString(19), getString(20), getString(21)};
        int screen = createDialogScreen(24, getString(22));
        setFrameVisible(false);
        pauseMenuList = createMenuList(24);
        setMenuItems(items, pauseMenuActions);
        setSelection(pauseMenuList, pauseMenuSelection);
        attachContent(screen, pauseMenuList);
        setSoftKey(screen, 1, "", 11);
        showPanel(screen, effect, duration);
    }

    /**
     * Builds the title menu as screen 2; its right soft key has action 5, the quit question.
     */
    private static void showTitleMenu(int effect, int duration) {
        String[] items = {getString(23), getString(24), getString(19), getString(20), getString(25), getString(26)};
        int screen = createScreen(2);
        titleMenuList = createMenuList(2);
        setMenuItems(items, titleMenuActions);
        setSelection(titleMenuList, titleMenuSelection);
        attachContent(screen, titleMenuList);
        setSoftKey(screen, 1, "", 5);
        showPanel(screen, effect, duration);
    }

    /**
     * Lists the five chapter entries with actions 140 to 144; the cursor starts on the current
     * music offset.
     */
    private static void showChapterMenu(int effect, int duration) {
        String[] items = {getString(27), getString(28), getString(29), getString(30), getString(31)};
        int screen = createDialogScreen(23, getString(32));
        setFrameVisible(false);
        int list = createMenuList(23);
        setMenuItems(items, keyCodes);
        setSelection(list, getMenuOffset());
        attachContent(screen, list);
        showPanel(screen, effect, duration);
    }

    /**
     * Builds the tuning screen 22: actions 120 to 123 take a point from stat 0 to 3 and 130 to 133
     * add one; the left soft key (14) accepts and the right (11) goes back.
     */
    private static void showTuningScreen() {
        int screen = createDialogScreen(22, getString(33));
        setFrameVisible(false);
        int[] ids = new int[4];
        int[] altIds = new int[4];
        int i = 4;
        while (--i >= 0) {
            ids[i] = 120 + i;
            altIds[i] = 130 + i;
        }
        gridList = openListMenu(22, ids, altIds);
        moveListCursor(0);
        attachContent(screen, gridList);
        setSoftKey(screen, 0, "", 14);
        setSoftKey(screen, 1, "", 11);
        showPanel(screen, 1, 4);
    }

    /**
     * item is the car shown first; the 3D car view becomes the dialog's content.
     */
    private static void showCarSelectScreen(int item) {
        int screen = createScreen(21);
        setFrameVisible(false);
        detailList = openMainMenu(item, screen);
        attachContent(screen, detailList);
        setSoftKey(screen, 0, "", 14);
        // In the two-phone modes (counter 3 and 4) the right soft key shows icon 19 instead of 11.
        if (counter >= 3) {
            setSoftKey(screen, 1, "", 19);
        } else {
            setSoftKey(screen, 1, "", 11);
        }
        showPanel(screen, 1, 4);
    }

    /**
     * Opens the course picker as screen 20: mode is the course position to show first, scores the
     * series' course list, ranks its place table and count the series name index.
     */
    private static void showCourseSelectScreen(int mode, int[] scores, int[] ranks, int count) {
        int screen = createDialogScreen(20, getString(34));
        setFrameVisible(false);
        scoreList = openValueInput(20, screen);
        setItemIndex(mode);
        openItemList(scores, ranks, count);
        attachContent(screen, scoreList);
        if (counter >= 3) {
            setSoftKey(screen, 1, "", 19);
        } else {
            setSoftKey(screen, 1, "", 11);
        }
        showPanel(screen, 2, 4);
    }

    /**
     * String 35 for 0 and string 36 for any other value.
     */
    private static final String onOffLabel(int value) {
        if (value == 0) {
            return getString(35);
        }
        return getString(36);
    }

    /**
     * Builds the option labels with their current values, and in race mode drops the menu-music,
     * language and reset entries. The copy runs backwards so the order stays the same; in race
     * mode the five labels shrink to race music (41) and vibration (43).
     */
    private static final void buildOptionItems() {
        String[] labels = {format1(getString(37), onOffLabel(menuSelA)), format1(getString(38), onOffLabel(menuSelB)),
                format1(getString(39), vibrationOn ? getString(40) : getString(41)), format1(getString(42), choiceNames[language]),
                getString(43)};
        int length = labels.length;
        boolean reduced = getState2() == 1;
        // In game mode 1 the options 40, 44 and 45 are left out.
        if (reduced) {
            length--;
            length--;
            length--;
        }
        String[] items = new String[length];
        int[] ids = new int[length];
        int source = labels.length;
        while (--source >= 0) {
            if (reduced && (moveIds[source] == 45 || moveIds[source] == 40 || moveIds[source] == 44)) {
                continue;
            }
            length--;
            items[length] = labels[source];
            ids[length] = moveIds[source];
        }
        setMenuItems(items, ids);
    }

    /**
     * In a race the options screen has no logo and shows a title instead; the cursor starts on the
     * item last chosen.
     */
    private static void showOptionsMenu(int effect, int duration) {
        int screen = createScreen(3);
        if (getState2() == 1) {
            setFrameVisible(false);
            setTitle(getString(44));
        }
        optionsList = createMenuList(3);
        buildOptionItems();
        setSelection(optionsList, gameMenuSelection);
        attachContent(screen, optionsList);
        setSoftKey(screen, 1, "", 11);
        showPanel(screen, effect, duration);
    }

    /**
     * The cup menu lists three series with actions 25 to 27; the cursor starts on the series last
     * chosen.
     */
    private static void showCupMenu(int effect, int duration) {
        String[] items = {getString(45), getString(46), getString(47)};
        int screen = createScreen(10);
        infoList = createMenuList(10);
        setMenuItems(items, levelIds);
        setSelection(infoList, courseSelection);
        attachContent(screen, infoList);
        setSoftKey(screen, 1, "", 11);
        showPanel(screen, effect, duration);
    }

    /**
     * Offers hosting (303) or joining (304); the cursor starts on the choice last made.
     */
    private static void showTwoPlayerMenu(int effect, int duration) {
        String[] items = {getString(48), getString(49)};
        int screen = createScreen(9);
        int list = createMenuList(9);
        setMenuItems(items, effectIds);
        setSelection(list, confirmSelection);
        attachContent(screen, list);
        setSoftKey(screen, 1, "", 11);
        showPanel(screen, effect, duration);
    }

    /**
     * Screen 11: a waiting message whose right soft key (19) ends the session.
     */
    private static void showServiceSearchScreen() {
        int screen = createScreen(11);
        setFrameVisible(false);
        attachContent(screen, openMessage(getString(50)));
        setSoftKey(screen, 1, "", 19);
        showPanel(screen, 1, 4);
    }

    /**
     * Screen 12: waiting as host; the right soft key (19) closes the server.
     */
    private static void showHostWaitScreen() {
        int screen = createScreen(12);
        setFrameVisible(false);
        attachContent(screen, openMessage(getString(51)));
        setSoftKey(screen, 1, "", 19);
        showPanel(screen, 1, 4);
    }

    /**
     * Screen 13: searching for the other phone; the right soft key (19) ends the session.
     */
    private static void showDeviceSearchScreen() {
        int screen = createScreen(13);
        setFrameVisible(false);
        attachContent(screen, openMessage(getString(52)));
        setSoftKey(screen, 1, "", 19);
        showPanel(screen, 1, 4);
    }

    /**
     * Screen 14 has no soft key, so it can only be left by the connection code.
     */
    private static void showConnectingScreen() {
        int screen = createScreen(14);
        setFrameVisible(false);
        attachContent(screen, openMessage(getString(53)));
        showPanel(screen, 1, 4);
    }

    /**
     * Screen 15 shows noticeText; its left soft key (14) goes to the two-player menu.
     */
    private static void showNotice(int effect, int duration) {
        int screen = createScreen(15);
        setFrameVisible(false);
        attachContent(screen, openMessage(noticeText));
        setSoftKey(screen, 0, "", 14);
        showPanel(screen, effect, duration);
    }

    /**
     * Screen 16 asks, after the link was lost, whether to wait (16) or give up (17).
     */
    private static void showQuestion(int effect, int duration) {
        int screen = createScreen(16);
        setFrameVisible(false);
        attachContent(screen, openMessage(getString(54)));
        setSoftKey(screen, 0, "", 16);
        setSoftKey(screen, 1, "", 17);
        showPanel(screen, effect, duration);
    }

    /**
     * A message screen whose only soft key, the right one, sends action 19.
     */
    private static void showTextScreen(int id, String text, int effect, int duration) {
        int screen = createScreen(id);
        setFrameVisible(false);
        attachContent(screen, openMessage(text));
        setSoftKey(screen, 1, "", 19);
        showPanel(screen, effect, duration);
    }

    /**
     * A question screen with yes (16) on the left key and no (17) on the right, its text
     * left-aligned under the optional title.
     */
    private static void showQuestionScreen(int id, String title, String text, int effect, int duration) {
        int screen = createDialogScreen(id, title);
        // The logo frame shows exactly when no title is given.
        setFrameVisible(title == null);
        attachContent(screen, openMessageAligned(text, 1));
        setSoftKey(screen, 0, "", 16);
        setSoftKey(screen, 1, "", 17);
        showPanel(screen, effect, duration);
    }
    private static int[] tempValues = new int[8];
    private static final byte[][] packData = new byte[2][];
    private static final byte[][] packIndex = new byte[2][];
    private static String[] textTable = null;
    private static final byte[] settings = new byte[5];
    private static int loadedPack = -1;
    private static final byte[][] emptyData = new byte[0][];
    private static final short[][] shortData = new short[2][];
    private static final String[] keycode = {"KEYMASTER", "ROADRUNNER", "LOSE"};
    private static int returnState;
    public static int viewWidth;
    public static int viewHeight;
    private static int nextState;
    public static int softKeyMode;
    public static final int[][] textColors = {{16777215, 9474192}};
    public static final int[][] highlightColors = {{16777215, 9474192}};
    private static final int[] stageActions = {140, 141, 142, 143, 144};
    private static final int[] mainMenuActions = {6, 7, 2, 3, 4, 5};
    private static int recordSelection;
    private static int titleMenuSelection;
    private static int replaySelection;
    private static int pauseMenuSelection;
    private static int gameMenuSelection;
    private static int ghostSelection;
    private static int rankingSelection;
    public static String statusText;
    private static int startTime;
    private static int courseSelection;
    private static int modeSelection;
    private static Random random = new Random();
    // 画面スロットの種類 (0 = 空き)
    private static final int[] screenTypes = new int[8];
    /**
     * The screen id each slot passes to onAction.
     */
    public static final int[] screenIds = new int[8];
    /**
     * Per slot, the labels of the left and right soft keys; a null label means no icon is drawn.
     */
    private static String[][] softKeyLabels = new String[8][2];
    /**
     * Per slot, the actions of the left and right soft keys, -1 for none.
     */
    private static int[][] softKeyActions = new int[8][2];
    /**
     * Per dialog slot, the content slot it paints and forwards keys to, or -1.
     */
    private static int[] childScreens = new int[8];
    /**
     * Shared by all dialog slots and reset by createScreen, so only the dialog created last has
     * its title.
     */
    public static String title;
    /**
     * Also shared and set true by createScreen; each show method turns it off after creating its
     * dialog when no logo is wanted.
     */
    public static boolean frameVisible;
    public static int visibleRows;
    /**
     * One menu's items; only one menu list exists at a time, so createMenuList overwrites them.
     */
    private static String[] menuItems;
    private static int[] menuActions;
    private static int menuIndex;
    private static int menuTop;
    // 16.16 固定小数点のカーソル位置
    private static int menuCursor;
    public static int currentLevel;
    public static int currentCourse;
    public static int currentLap;
    public static int totalLaps;
    public static int confirmFlag;
    public static int confirmMode;
    public static Actor[] opponents;
    public static boolean soundEnabled;
    public static int phase;
    public static final byte[] keyStates = {};
    public static int posX;
    public static int posY;
    public static int posZ;
    public static int angle;
    public static int distance;
    public static byte[] trackData;
    public static byte[] pathData;
    public static byte[] colorData;
    public static byte[] tileData;
    public static int tileCount;
    public static int[] checkpoints;
    public static boolean[] checkpointPassed;
    public static int checkpointCount;
    public static int[] lapTimes;
    public static int lapIndex;
    public static int[] bestTimes;
    public static int[][] rankings;
    public static int[][] records;
    public static int recordCount;
    public static int[] scores;
    public static final byte[] defaults = {};
    public static final int[] limits = {};
    public static int gameState;
    public static int subState;
    public static Actor[] activeActors;
    public static boolean inputLocked;
    public static int timeLeft;
    public static int timeBonus;
    public static int timeLimit;
    public static final int[] offsets = {};
    public static final int[][] vertices = {};
    public static final byte[] unlockFlags = {};
    public static final byte[] trackFlags = {};
    public static final int[] thresholds = {};
    public static int resultRank;
    public static int[][] matrix;
    public static int sessionType;
    public static String[] messageLines;
    public static int messageCount;
    public static int[] buffer;
    public static int[][] table;
    public static int[] indices;
    public static String messageText;
    public static Chunk scene;
    public static Graphics3D graphics3D;
    public static int frameCount;

    /**
     * Help with four pages whose texts get the localised key names.
     */
    private static void showHelpScreen(int screenId, int x, int y) {
        int screen = createDialogScreen(screenId, getString(55));
        setFrameVisible(false);
        attachContent(screen, openChoiceDialog(new String[]{getString(56), getString(57), getString(58), getString(59)}, new String[]{expandKeyNames(getString(60)), expandKeyNames(getString(61)), expandKeyNames(getString(62)), expandKeyNames(getString(63))}));
        setSoftKey(screen, 1, "", 11);
        showPanel(screen, x, y);
    }

    /**
     * Screen 30: the race results, whose left soft key (14) continues.
     */
    private static void showResultsScreen() {
        int screen = createDialogScreen(30, getString(64));
        setFrameVisible(false);
        attachContent(screen, allocateDialog());
        setSoftKey(screen, 0, "", 14);
        showPanel(screen, 1, 4);
    }

    /**
     * Screen 31 lists the courses just unlocked below a header; its left soft key goes on.
     */
    private static void showNewCoursesScreen() {
        int screen = createDialogScreen(31, getString(65));
        setFrameVisible(false);
        StringBuffer buffer = new StringBuffer(getString(66));
        int count = GameMidlet.scrollAccum;
        // Lines are appended from index scrollAccum - 1 down to 0, so the last stored line
        // appears first under the header. With scrollAccum 0, only the header from getString(66) is
        // shown.
        while (--count >= 0) {
            buffer.append('\n').append(powerNames[count]);
        }
        attachContent(screen, openMessage(buffer.toString()));
        setSoftKey(screen, 0, "", 14);
        showPanel(screen, 1, 4);
    }

    /**
     * Screen 32, shown at the end of a series.
     */
    private static void showTextScreen() {
        int screen = createDialogScreen(32, getString(67));
        setFrameVisible(false);
        attachContent(screen, openMessage(getString(68)));
        setSoftKey(screen, 0, "", 14);
        showPanel(screen, 1, 4);
    }

    /**
     * A two-page dialog with a back key (11).
     */
    private static void showAboutScreen(int x, int y) {
        int screen = createDialogScreen(6, getString(69));
        setFrameVisible(false);
        attachContent(screen, openChoiceDialog(new String[]{getString(70), getString(71)}, new String[]{getString(72), getString(73)}));
        setSoftKey(screen, 1, "", 11);
        showPanel(screen, x, y);
    }

    // 画面 ID とアクションに応じて次の画面へ遷移する
    private static void onAction(int screenId, int action) {
        // Most branches call startAnimation with 29 and a code from 200 to 311. Those are the
        // codes the screenId == 29 branch below turns into screens.
        if (screenId == 0) {
            // First start: actions 50 to 54 pick the language, whose strings are reloaded and
            // saved before the sound question (code 200).
            setLanguage(action - 50);
            saveSettings();
            startAnimation(29, 200, 1);
            return;
        }
        if (screenId == 4) {
            if (action != 11) {
                // From the options, back (11) keeps the language; either way the options menu
                // comes back (206).
                setLanguage(action - 50);
            }
            startAnimation(29, 206, 1);
            return;
        }
        if (screenId == 1) {
            if (action == 16) {
                // applyInput(true) runs whichever action came in. Only action 16 sets the two flags
                // and makes the menu music 66 the looping sound.
                menuSelA = 1;
                setFocus(66);
                menuSelB = 1;
            } else {
                menuSelB = 0;
                menuSelA = 0;
            }
            applyInput(true);
            startAnimation(29, 203, 1);
            return;
        }
        if (screenId == 7) {
            if (action == 16) {
                // Yes (16) on the quit question ends the MIDlet; no (17) returns to the title
                // menu.
                quit();
                return;
            }
            if (action == 17) {
                startAnimation(29, 203, 1);
                return;
            }
        } else {
            if (screenId == 26) {
                if (action == 16) {
                    // Yes on the restart question runs the same course again with the same
                    // contestants; no returns to the pause menu.
                    initActors(ammoCount, bullets);
                    initCurrentLevel();
                    return;
                }
                startAnimation(29, 214, 1);
                return;
            }
            if (screenId == 27) {
                if (action == 16) {
                    // Yes on the quit-race question leaves the race through code 219; no returns
                    // to the pause menu.
                    startAnimation(29, 219, 1);
                    return;
                }
                startAnimation(29, 214, 1);
                return;
            }
            if (screenId == 8) {
                if (action == 16) {
                    // Yes on screen 8 resets and saves the records; either answer returns to the
                    // options.
                    resetRecords();
                }
                startAnimation(29, 206, 1);
                return;
            }
            if (screenId == 2) {
                // The title cursor is stored so the menu reopens on the same item.
                titleMenuSelection = menuSelection();
                if (action == 6) {
                    startAnimation(29, 300, 1);
                    return;
                }
                if (action == 7) {
                    startAnimation(29, 302, 1);
                    return;
                }
                if (action == 2) {
                    startAnimation(29, 206, 1);
                    return;
                }
                if (action == 3) {
                    startAnimation(29, 201, 2);
                    return;
                }
                if (action == 4) {
                    startAnimation(29, 202, 2);
                    return;
                }
                if (action == 5) {
                    startAnimation(29, 205, 1);
                    return;
                }
            } else {
                if (screenId == 15) {
                    // Any action on the notice returns to the two-player menu.
                    startAnimation(29, 302, 1);
                    return;
                }
                if (screenId == 11) {
                    if (action == 19) {
                        stopSession();
                        return;
                    }
                } else if (screenId == 12) {
                    if (action == 19) {
                        resumeSession();
                        return;
                    }
                } else if (screenId == 13) {
                    if (action == 19) {
                        stopSession();
                        return;
                    }
                } else if (screenId != 14) {
                    if (screenId == 10) {
                        if (action >= 25) {
                            // Actions 25 to 27 enter series 0 to 2; back resets the cup cursor and
                            // returns to the title.
                            courseSelection = menuSelection();
                            enterCourse(action - 25);
                            return;
                        }
                        courseSelection = 0;
                        startAnimation(29, 203, 1);
                        return;
                    }
                    if (screenId == 9) {
                        if (action == 11) {
                            // The two-player menu: back returns to the title; host and join open
                            // their waiting screens.
                            confirmSelection = 0;
                            startAnimation(29, 203, 1);
                            return;
                        }
                        confirmSelection = menuSelection();
                        if (action == 303) {
                            startAnimation(29, 309, 1);
                            return;
                        }
                        if (action == 304) {
                            startAnimation(29, 310, 1);
                            return;
                        }
                    } else if (screenId == 16) {
                        if (action == 16) {
                            // After a lost link, yes waits for it to come back (enterWaitState)
                            // and no closes it and leaves.
                            enterWaitState();
                            return;
                        }
                        if (action == 17) {
                            disconnectAndMenu();
                            return;
                        }
                    } else if (screenId == 17) {
                        if (action == 19) {
                            disconnectAndMenu();
                            return;
                        }
                    } else if (screenId == 18) {
                        if (action == 19) {
                            // On the link-wait message, the right key asks whether to stop (screen
                            // 19).
                            showQuestionScreen(19, null, getString(74), 1, 4);
                            return;
                        }
                    } else {
                        if (screenId == 19) {
                            if (action == 16) {
                                disconnectAndMenu();
                                return;
                            }
                            // Any action other than 16 picks the next screen from dialogCount: 1
                            // or 3, and a notice for any other value.
                            if (dialogCount == 1) {
                                // Screen 19's no answer: from dialogCount 1 it reopens the course
                                // picker and from 3 the car picker; in any other step it shows the
                                // waiting message again.
                                beginCourseRun();
                                return;
                            }
                            if (dialogCount == 3) {
                                startAnimation(29, 209, 1);
                                return;
                            }
                            showTextScreen(18, getString(75), 1, 4);
                            return;
                        }
                        if (screenId == 3) {
                            // The options cursor is stored before any action, so the menu reopens
                            // on the same item.
                            gameMenuSelection = menuSelection();
                            if (action == 45) {
                                startAnimation(29, 207, 1);
                                return;
                            }
                            if (action == 44) {
                                startAnimation(29, 251, 1);
                                return;
                            }
                            if (action == 40) {
                                toggleOptionA();
                                buildOptionItems();
                                return;
                            }
                            if (action == 41) {
                                toggleOptionB();
                                buildOptionItems();
                                return;
                            }
                            if (action == 43) {
                                toggleVibration();
                                buildOptionItems();
                                playFeedback();
                                return;
                            }
                            if (action == 11) {
                                saveSettings();
                                gameMenuSelection = 0;
                                // The target depends on getState2(): 0 goes to code 203, anything
                                // else to 214.
                                if (getState2() == 0) {
                                    startAnimation(29, 203, 1);
                                    return;
                                }
                                startAnimation(29, 214, 1);
                                return;
                            }
                        } else {
                            if (screenId == 5) {
                                startAnimation(29, 204, 1);
                                return;
                            }
                            if (screenId == 25) {
                                startAnimation(29, 214, 1);
                                return;
                            }
                            if (screenId == 6) {
                                startAnimation(29, 204, 1);
                                return;
                            }
                            if (screenId == 30) {
                                if (action == 14) {
                                    // On the results screen, the left key continues through
                                    // onNextPressed.
                                    onNextPressed();
                                    return;
                                }
                            } else {
                                if (screenId == 31) {
                                    // On the unlock list, any soft key moves on to the next
                                    // course.
                                    confirmStep();
                                    return;
                                }
                                if (screenId == 32) {
                                    startAnimation(29, 204, 1);
                                    return;
                                }
                                if (screenId == 22) {
                                    // Ranges are checked from the highest down, so 135 gives
                                    // increaseStat(5) and 125 gives decreaseStat(5).
                                    if (action >= 130) {
                                        increaseStat(action - 130);
                                        return;
                                    }
                                    if (action >= 120) {
                                        decreaseStat(action - 120);
                                        return;
                                    }
                                    // Every remaining action commits the points first, including those
                                    // that then do nothing.
                                    applyStatsToCurrent();
                                    if (action == 14) {
                                        applyNextAward();
                                        return;
                                    }
                                    if (action == 11) {
                                        startTournamentStage();
                                        return;
                                    }
                                } else if (screenId == 24) {
                                    // The pause cursor is stored so the menu reopens on the same
                                    // item.
                                    pauseMenuSelection = menuSelection();
                                    if (action == 11) {
                                        startAnimation(29, 215, 1);
                                        return;
                                    }
                                    if (action == 1) {
                                        startAnimation(29, 217, 1);
                                        return;
                                    }
                                    if (action == 2) {
                                        startAnimation(29, 206, 1);
                                        return;
                                    }
                                    if (action == 3) {
                                        startAnimation(29, 216, 1);
                                        return;
                                    }
                                    if (action == 10) {
                                        startAnimation(29, 218, 1);
                                        return;
                                    }
                                } else {
                                    if (screenId == 20) {
                                        // The course picker's current course is stored for this
                                        // mode first, whichever key was pressed.
                                        setSelectedCourse(getItemIndex());
                                        if (action == 14) {
                                            advanceStage();
                                            return;
                                        }
                                        if (action == 19) {
                                            showQuestionScreen(19, null, getString(74), 1, 4);
                                            return;
                                        }
                                        // Back saves the records and returns to the cup menu.
                                        saveRecords();
                                        startAnimation(29, 301, 2);
                                        return;
                                    }
                                    if (screenId == 21) {
                                        // The car shown is stored for this mode; the left key
                                        // takes it and the right key asks whether to stop.
                                        setTeamId(getMenuIndex());
                                        if (action == 14) {
                                            addNode(getMenuIndex());
                                            return;
                                        }
                                        if (action == 19) {
                                            showQuestionScreen(19, null, getString(74), 1, 4);
                                            return;
                                        }
                                        startAnimation(29, 208, 1);
                                        return;
                                    }
                                    if (screenId == 23) {
                                        // Chapter actions 140 to 144 set the race music offset 0
                                        // to 4, switch to race mode and start the race.
                                        setMenuOffset(action - 140);
                                        setMode(1);
                                        showGameScreen(3, 4);
                                        return;
                                    }
                                    if (screenId == 29) {
                                        // Code 30 comes from showRoster and starts the race
                                        // loading.
                                        if (action == 30) {
                                            showGameScreen(3, 4);
                                            return;
                                        }
                                        if (action == 200) {
                                            showQuestionScreen(1, null, getString(76), 2, 4);
                                            return;
                                        }
                                        if (action == 201) {
                                            showHelpScreen(5, 1, 4);
                                            return;
                                        }
                                        if (action == 202) {
                                            showAboutScreen(1, 4);
                                            return;
                                        }
                                        if (action == 203) {
                                            showTitleMenu(1, 4);
                                            return;
                                        }
                                        if (action == 204) {
                                            showTitleMenu(2, 4);
                                            return;
                                        }
                                        if (action == 205) {
                                            showQuestionScreen(7, null, getString(77), 1, 4);
                                            return;
                                        }
                                        if (action == 206) {
                                            showOptionsMenu(1, 4);
                                            return;
                                        }
                                        if (action == 300) {
                                            showCupMenu(1, 4);
                                            return;
                                        }
                                        if (action == 301) {
                                            showCupMenu(2, 4);
                                            return;
                                        }
                                        if (action == 302) {
                                            showTwoPlayerMenu(1, 4);
                                            return;
                                        }
                                        if (action == 207) {
                                            showQuestionScreen(8, null, getString(78), 1, 4);
                                            return;
                                        }
                                        if (action == 208) {
                                            beginCourseRun();
                                            return;
                                        }
                                        if (action == 209) {
                                            showCourseDetails();
                                            return;
                                        }
                                        if (action == 210) {
                                            showTuningScreen();
                                            return;
                                        }
                                        if (action == 211) {
                                            showTitleMenu(1, 4);
                                            return;
                                        }
                                        if (action == 212) {
                                            initResults();
                                            return;
                                        }
                                        if (action == 213) {
                                            showNewCoursesScreen();
                                            return;
                                        }
                                        if (action == 214) {
                                            showRacePauseMenu(1, 4);
                                            return;
                                        }
                                        if (action == 215) {
                                            clearPause();
                                            resumeRaceScreen(3, 4);
                                            return;
                                        }
                                        if (action == 216) {
                                            showHelpScreen(25, 1, 4);
                                            return;
                                        }
                                        if (action == 217) {
                                            showQuestionScreen(26, getString(79), getString(80), 1, 4);
                                            return;
                                        }
                                        if (action == 218) {
                                            showQuestionScreen(27, getString(81), getString(82), 1, 4);
                                            return;
                                        }
                                        if (action == 219) {
                                            initPause();
                                            return;
                                        }
                                        if (action == 250) {
                                            showLanguageMenu(false, 1);
                                            return;
                                        }
                                        if (action == 251) {
                                            showLanguageMenu(true, 1);
                                            return;
                                        }
                                        if (action == 305) {
                                            if (mode == 1) {
                                                // the link was lost in a race: release it as initPause does
                                                initMenuD();
                                                initMenuA();
                                            }
                                            showNotice(1, 4);
                                            return;
                                        }
                                        if (action == 306) {
                                            showQuestion(1, 4);
                                            return;
                                        }
                                        if (action == 307) {
                                            showTextScreen(17, getString(75), 1, 4);
                                            return;
                                        }
                                        if (action == 308) {
                                            startListenThread();
                                            showServiceSearchScreen();
                                            return;
                                        }
                                        if (action == 309) {
                                            startHostMode();
                                            showHostWaitScreen();
                                            return;
                                        }
                                        if (action == 310) {
                                            startClientMode();
                                            showDeviceSearchScreen();
                                            return;
                                        }
                                        if (action == 311) {
                                            startWaitThread();
                                            showConnectingScreen();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Ends the MIDlet: the yes answer of the quit question (screen 7).
    private static void quit() {
        try {
            instance.destroyApp(true);
        } catch (Exception ex) {
        }
        instance.notifyDestroyed();
    }

    // value を [low, high) の範囲に巡回させる
    public static final int wrapInt(int value, int low, int high) {
        // Wraps value into [low, high), adding one range when Java's remainder comes out negative.
        // Example: (-1, 0, 64) gives 63 and (130, 0, 64) gives 2.
        int result;
        if ((result = low + (value - low) % (high - low)) >= low) {
            return result;
        }
        return result + (high - low);
    }

    /**
     * The long form of wrapInt, for angle phases that would overflow an int.
     */
    private static long wrapLong(long value, long low, long high) {
        long result;
        if ((result = low + (value - low) % (high - low)) >= low) {
            return result;
        }
        return result + (high - low);
    }

    private static int min(int a, int b) {
        if (a < b) {
            return a;
        }
        return b;
    }

    private static int maxInt(int a, int b) {
        if (a > b) {
            return a;
        }
        return b;
    }

    private static int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    public static final int clampInt(int value, int low, int high) {
        return maxInt(low, min(value, high));
    }

    /**
     * Closed ranges, so ranges that only touch overlap: [0, 10] and [10, 20] overlap.
     */
    private static boolean rangesOverlap(int start1, int end1, int start2, int end2) {
        if (end1 >= start2 && start1 <= end2) {
            return true;
        }
        return false;
    }

    /**
     * Each rectangle counts its far edge too, so two 10-wide rectangles at x 0 and x 10 intersect.
     */
    public static final boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (rangesOverlap(x1, x1 + w1, x2, x2 + w2) && rangesOverlap(y1, y1 + h1, y2, y2 + h2)) {
            return true;
        }
        return false;
    }

    private static int absDiff(int a, int b) {
        return Math.abs(a - b);
    }

    private static boolean inRange(int value, int low, int high) {
        if (value >= low && value <= high) {
            return true;
        }
        return false;
    }

    private static void fillArray(int[] array, int value) {
        for (int i = array.length; --i >= 0;) {
            array[i] = value;
        }
    }

    /**
     * Returns a value in [low, high) from the absolute remainder of a random int. Example: (1,
     * 2000) gives 1 to 1999.
     */
    private static int randomRange(int low, int high) {
        return low + abs(random.nextInt() % (high - low));
    }

    public static final boolean randomBoolean() {
        if ((random.nextInt() & 1) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Copies into a new array of the given length, cutting or padding with null.
     */
    private static Actor[] resize(Actor[] source, int length) {
        Actor[] result = new Actor[length];
        System.arraycopy(source, 0, result, 0, Math.min(source.length, length));
        return result;
    }

    // ミリ秒を "ss.cc" 形式に整形する
    private static String formatSeconds(int millis) {
        // Example: 83450 ms gives 83 % 60 = 23 seconds and 450 / 10 = 45 hundredths, so "23.45".
        return new StringBuffer().append(padLeft(Integer.toString(millis / 1000 % 60), 2, '0')).append(".")
                .append(padLeft(Integer.toString(millis % 1000 / 10), 2, '0')).toString();
    }

    // ミリ秒を "mm:ss.cc" 形式に整形する
    private static String formatTime(int millis) {
        // Example: 83450 ms gives "01:" and then "23.45". Minutes are not capped, so an hour or
        // more shows three digits.
        return new StringBuffer().append(padLeft(Integer.toString(millis / 1000 / 60), 2, '0')).append(":").append(formatSeconds(millis))
                .toString();
    }

    // 空いている画面スロットを確保する。空きがなければ -1
    private static int allocScreen(int type) {
        // Takes the highest free slot, from 7 down, marks it with the type and clears its id. The
        // -1 result is returned unchecked, so callers rely on no more than eight screens being
        // alive.
        int slot = 8;
        while (--slot >= 0) {
            if (screenTypes[slot] == 0) {
                screenTypes[slot] = type;
                screenIds[slot] = -1;
                break;
            }
        }
        return slot;
    }

    /**
     * Frees what the slot owns (a dialog's child, a course panel's message slot, or the car view's
     * offscreen buffer), then marks the slot free.
     */
    private static void freeScreen(int screen) {
        if (screenTypes[screen] == 2) {
            freeDialogScreen(screen);
        } else if (screenTypes[screen] == 6) {
            showValueInput();
        } else if (screenTypes[screen] == 5) {
            refreshMenuView();
        }
        screenTypes[screen] = 0;
    }

    /**
     * Sends painting to the handler for the slot's type; free slots draw nothing.
     */
    private static void paintScreen(int screen, Graphics graphics) {
        switch (screenTypes[screen]) {
            case 1:
                paintGameScreen(graphics);
                return;
            case 2:
                paintDialogScreen(screen, graphics);
                return;
            case 3:
                drawTextInput(screen, graphics);
                break;
            case 4:
                drawChoiceDialog(screen, graphics);
                return;
            case 5:
                drawCharacterPanel(graphics);
                return;
            case 6:
                drawItemPanel(graphics);
                return;
            case 7:
                paintMenuScreen(screen, graphics);
                return;
            case 8:
                drawListMenu(graphics);
                return;
            case 9:
                drawMenuItems(graphics);
                return;
            default:
                break;
        }
    }

    /**
     * Type 3 takes only digit keys and then falls through to the return; type 2 is the one case
     * that leaves the switch.
     */
    private static void screenKeyPressed(int screen, int key) {
        switch (screenTypes[screen]) {
            case 1:
                gameKeyPressed(key);
                return;
            case 2:
                break;
            case 3:
                handleDigitKey(key);
            default:
                return;
            case 4:
                handleChoiceKey(screen, key);
                return;
            case 5:
                handleCharacterKey(screen, key);
                return;
            case 6:
                handleItemKey(key);
                return;
            case 7:
                menuKeyPressed(screen, key);
                return;
            case 8:
                handleListKey(screen, key);
                return;
        }
        // Reached only by type 2, the dialog's own key handling.
        dialogKeyPressed(screen, key);
    }

    /**
     * Types with no case here (5, 8 and 9) return false, so the dialog around them uses its own
     * soft-key action.
     */
    private static boolean screenSoftKey(int screen, int softKey) {
        switch (screenTypes[screen]) {
            case 1:
                return gameSoftKey();
            case 2:
                return dialogSoftKey(screen, softKey);
            case 3:
                return handleInputSoftKey(screen, softKey);
            case 4:
                return handleNextPage(screen, softKey);
            case 6:
                return handleSelectKey(screen, softKey);
            case 7:
                return menuSoftKey(screen, softKey);
            default:
                return false;
        }
    }

    /**
     * Sends the per-tick update to the handler for the slot's type; types 8 and 9 have none.
     */
    private static void updateScreen(int screen) {
        switch (screenTypes[screen]) {
            case 1:
                updateGameScreen();
                return;
            case 2:
                updateDialogScreen(screen);
                return;
            case 3:
                tickInputTimer();
                break;
            case 4:
                updateTextScroll();
                return;
            case 5:
                updateSpinAngle();
                return;
            case 6:
                tickTextScroll();
                return;
            case 7:
                updateScroll(screen);
                return;
            default:
                break;
        }
    }

    /**
     * Reports the action as coming from this slot's screen id, which onAction switches on.
     */
    private static void fireAction(int screen, int action) {
        onAction(screenIds[screen], action);
    }

    private static int screenType(int screen) {
        return screenTypes[screen];
    }

    /**
     * Allocates a race slot with the given id; it paints the race and ticks it.
     */
    private static int createGameScreen(int screenId) {
        int screen = allocScreen(1);
        screenIds[screen] = screenId;
        return screen;
    }

    private static void paintGameScreen(Graphics graphics) {
        paintGame(graphics);
    }

    /**
     * When inputLocked is set, the race neither polls the link nor moves.
     */
    private static void updateGameScreen() {
        if (!inputLocked) {
            processInput();
            stepFrame();
        }
    }

    /**
     * The race's soft key pauses with a transition on one phone; in the two-phone modes it closes
     * the link and leaves instead.
     */
    private static boolean gameSoftKey() {
        if (goldCount != 3 && goldCount != 4) {
            requestPause(false);
            return true;
        }
        messageText = "Paused";
        disconnectAndMenu();
        return true;
    }

    /**
     * The '*' key (42) cycles the three camera modes.
     */
    private static void gameKeyPressed(int key) {
        if (key == 42) {
            cycleCamera();
        }
    }

    /**
     * Creates a dialog and sets the shared title; show methods then set frameVisible.
     */
    private static int createDialogScreen(int screenId, String title) {
        int screen = createScreen(screenId);
        setTitle(title);
        return screen;
    }

    /**
     * Allocates a dialog slot with no soft keys, no child, no title and the logo shown.
     */
    private static int createScreen(int screenId) {
        int screen = allocScreen(2);
        String[] labels = softKeyLabels[screen];
        softKeyLabels[screen][1] = null;
        labels[0] = null;
        int[] actions = softKeyActions[screen];
        softKeyActions[screen][1] = -1;
        actions[0] = -1;
        childScreens[screen] = -1;
        title = null;
        frameVisible = true;
        screenIds[screen] = screenId;
        return screen;
    }

    private static void setTitle(String title) {
        GameMidlet.title = title;
    }

    private static void setFrameVisible(boolean frameVisible) {
        GameMidlet.frameVisible = frameVisible;
    }

    /**
     * Frees the dialog's child slot, which runs that child's own clean-up.
     */
    private static void freeDialogScreen(int screen) {
        if (childScreens[screen] != -1) {
            freeScreen(childScreens[screen]);
            childScreens[screen] = -1;
        }
    }

    /**
     * Draws the backdrop, the logo and the title, then the child content, and last the soft-key
     * icons when softKeyMode is 0.
     */
    private static void paintDialogScreen(int screen, Graphics graphics) {
        drawFrame(graphics);
        if (frameVisible) {
            drawFlash(graphics);
        }
        if (title != null) {
            drawLabel(graphics, title);
        }
        if (childScreens[screen] != -1) {
            paintScreen(childScreens[screen], graphics);
        }
        if (softKeyMode == 0) {
            if (softKeyLabels[screen][0] != null) {
                drawBorder(graphics, softKeyActions[screen][0], softKeyLabels[screen][0], 4);
            }
            if (softKeyLabels[screen][1] != null) {
                drawBorder(graphics, softKeyActions[screen][1], softKeyLabels[screen][1], 8);
            }
        }
    }

    /**
     * Fire (action 16) counts as the left soft key when there is no child or the child is a type 4
     * or higher; types 1 to 3 get the raw key instead. Nothing happens during a transition.
     */
    private static void dialogKeyPressed(int screen, int key) {
        if (!isAnimating()) {
            if (KeyMap.toAction(key) == 16 && (childScreens[screen] == -1 || screenType(childScreens[screen]) >= 4)) {
                dialogSoftKey(screen, 0);
                return;
            }
            if (childScreens[screen] != -1) {
                screenKeyPressed(childScreens[screen], key);
            }
        }
    }

    private static void updateDialogScreen(int screen) {
        if (childScreens[screen] != -1) {
            updateScreen(childScreens[screen]);
        }
    }

    /**
     * The child answers first; when it declines, the dialog fires its own action for that key. It
     * returns true in every case, so the key never reaches anything else.
     */
    private static boolean dialogSoftKey(int screen, int softKey) {
        if (!isAnimating()) {
            if (childScreens[screen] != -1 && screenSoftKey(childScreens[screen], softKey)) {
                return true;
            }
            if (softKeyActions[screen][softKey] != -1) {
                fireAction(screen, softKeyActions[screen][softKey]);
            }
        }
        return true;
    }

    private static void setSoftKey(int screen, int softKey, String label, int action) {
        softKeyLabels[screen][softKey] = label;
        softKeyActions[screen][softKey] = action;
    }

    /**
     * Frees any earlier child before taking the new one, so a dialog owns at most one content
     * slot.
     */
    private static void attachContent(int screen, int child) {
        if (childScreens[screen] != -1) {
            freeScreen(childScreens[screen]);
            childScreens[screen] = -1;
        }
        childScreens[screen] = child;
    }

    /**
     * Clears the shared menu state and allocates a type-7 slot; setMenuItems and setSelection must
     * follow before it is painted.
     */
    private static int createMenuList(int screenId) {
        menuItems = null;
        menuActions = null;
        menuIndex = 0;
        menuCursor = 0;
        menuTop = 0;
        int screen = allocScreen(7);
        screenIds[screen] = screenId;
        return screen;
    }

    /**
     * Rows shown: the layout's row count or the item count, whichever is smaller.
     */
    private static int menuVisibleCount() {
        return min(toScreenY2, menuItems.length);
    }

    private static void setMenuItems(String[] menuItems, int[] menuActions) {
        GameMidlet.menuItems = menuItems;
        GameMidlet.menuActions = menuActions;
    }

    /**
     * Places the cursor on an item without animation and scrolls so it sits no lower than the
     * second-to-last visible row. Example: 6 rows and item 7 make menuTop 3, showing items 3 to 8.
     */
    private static void setSelection(int screen, int index) {
        menuIndex = clampInt(index, 0, menuActions.length - 1);
        menuCursor = menuIndex << 16;
        while (menuCursor > menuTop + menuVisibleCount() - 2 << 16) {
            menuTop++;
        }
    }

    /**
     * menuIndex is moved without limits by the keys, so it is wrapped here to the item it points
     * at.
     */
    private static int menuSelection() {
        return wrapInt(menuIndex, 0, menuActions.length);
    }

    private static void setMenuIndex(int menuIndex) {
        GameMidlet.menuIndex = menuIndex;
    }

    /**
     * Draws the list at the animated cursor position, with icon 18 in the bottom-left corner.
     */
    private static void paintMenuScreen(int screen, Graphics graphics) {
        drawSelectList(graphics, menuItems, menuTop, menuVisibleCount(), wrapInt(menuCursor, 0, menuActions.length << 16));
        if (softKeyMode == 0) {
            drawBorder(graphics, 18, "", 4);
        }
    }

    /**
     * Up and down move the target index by one; fire selects only once the cursor has finished
     * moving.
     */
    private static void menuKeyPressed(int screen, int key) {
        int action;
        if ((action = KeyMap.toAction(key)) == 16) {
            // Action 16 is ignored while scrollSign() is nonzero.
            if (scrollSign() == 0) {
                menuSoftKey(screen, 0);
                return;
            }
        } else {
            if (action == 1) {
                setMenuIndex(menuIndex - 1);
                return;
            }
            if (action == 2) {
                setMenuIndex(menuIndex + 1);
            }
        }
    }

    /**
     * Only the left soft key selects; returning false for the right one leaves it to the dialog.
     */
    private static boolean menuSoftKey(int screen, int softKey) {
        if (softKey == 0) {
            fireAction(screen, menuActions[wrapInt(menuIndex, 0, menuActions.length)]);
            return true;
        }
        return false;
    }
    /**
     * Decoded pictures by resource number: images 0 to 6 and the sheet pictures 7 to 10.
     */
    private static Image[] images = new Image[11];
    public static int animTarget;
    private static int lineIndex;
    private static int lineHeight;
    private static int layoutState;
    private static int spriteCount;
    private static int spriteState;
    private static boolean spritesReady;
    private static int lineGap;
    public static int fontId;
    public static int holdCount;
    public static int currentPage;
    public static String[] labels3;
    public static int energy;
    public static int alignMode;
    public static int activeCount;
    /**
     * The car shown in the car view.
     */
    private static int cameraState;
    private static int fadeTarget;
    /**
     * Spin angle of the car in the car view, in fixed-point degrees.
     */
    private static int fadeTimer;
    private static boolean compactLayout = false;
    /**
     * The course position shown in the course panel.
     */
    private static int cameraY2;
    private static int[] itemValues;
    private static int[] itemFlags;
    private static int itemNameId;
    private static int inputDialogId;
    private static int inputDialogArg;
    public static final int[] colorTable = {0xebebeb, 0xebebeb, 0xb7b7b7, 0xb7b7b7, 0x7f7f7f, 0x7f7f7f, 0xb7b7b7, 0xb7b7b7};
    public static int alpha;
    private static int[] listValues;
    private static int[] listAltValues;
    private static int listCursor;
    private static int listTop;
    private static int blinkFrame;
    // Multi-tap characters for the digit keys 0..9
    private static final String[] keypadLetters = {" 0", ".,1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
    private static int inputMode;
    /**
     * The text being entered; caretPos indexes it and inputMode caps its length.
     */
    private static StringBuffer inputBuffer;
    private static int caretPos;
    /**
     * Ticks since the last digit; tickInputTimer moves the caret on after 12.
     */
    private static int inputLen;
    private static int blinkTick;
    private static int inputLast;
    public static int language;
    public static int menuSelA;
    public static int menuSelB;
    public static boolean vibrationOn;
    public static final String[] labels = {};
    public static Actor[] actorPool;
    public static int camMode;
    public static int camX;
    public static byte[] dataB;
    public static byte[] audioData;
    /**
     * The heights in tiles of the course's three map sections.
     */
    public static int[] frameDelays = new int[3];
    public static int[] cellIndex;
    public static int cellCount2;
    public static int[][] cellGrid;
    public static int[][] cellCounts;
    /**
     * Number of start-line records; cheatCodes holds five values per record.
     */
    public static int cheatIndex;
    public static int[] cheatCodes;
    public static int menuState;
    public static int bossMax;
    public static boolean busy;
    public static int progressValue;
    public static int progressMax;
    public static int stepValue;
    public static int stepCount;
    public static int tickValue;
    // Points for places 1 to 4, as cost.
    public static final int[] animSteps = {3, 2, 1, 0};
    /**
     * The stat points being spent on the tuning screen; setPendingRequest points it at teamStats
     * of the current mode, so changes stay in that array.
     */
    public static int[] bonusValues;
    /**
     * The car whose stats the tuning screen shows.
     */
    public static int effectCount;
    /**
     * Skill points left while tuning; commitSkillPoints writes them back to scores.
     */
    public static int effectMax;
    public static int countdown2;
    public static String errorText;
    public static BtLink connectionHandler;
    public static boolean hostMode;
    public static Graphics3D renderer3D;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * The projection kind: 0 perspective, 1 parallel.
     */
    public static int camAxisA;
    /**
     * The near distance of the view in 16.16 tiles.
     */
    public static int camAxisB;
    /**
     * The far distance of the view in 16.16 tiles.
     */
    public static int camAxisC;
    /**
     * The field of view in fixed-point degrees for perspective, or the view height in tiles for
     * parallel.
     */
    public static int camAxisD;
    /**
     * Camera position x, height and z in 16.16 tiles.
     */
    public static final int[] cameraParams = new int[3];
    /**
     * Camera pitch in fixed-point degrees; negative looks down.
     */
    public static int cameraAngle;
    /**
     * Camera heading in fixed-point degrees.
     */
    public static int cameraMode;
    public static AffineTrans cameraTransform;
    public static AffineTrans modelTransform;
    /**
     * The focal length in pixels that projectToScreen divides by, set by updateCamera2.
     */
    public static int lastRender;

    // Direction in which the 16.16 scroll position still has to move to reach the target line
    private static int scrollSign() {
        int diff;
        if ((diff = menuCursor - (menuIndex << 16)) < 0) {
            return 1;
        }
        if (diff > 0) {
            return -1;
        }
        return 0;
    }

    /**
     * Moves the cursor 10878 (about a sixth of a line) per tick toward the target and snaps when
     * the next step would reach it. Going down one line takes seven ticks: 6 × 10878 = 65268 falls
     * short, and 76146 lies within one step past 65536.
     */
    private static void updateScroll(int delta) {
        if (scrollSign() != 0) {
            if (scrollSign() == 1) {
                if (inRange(menuCursor += 10878, menuIndex << 16, (menuIndex << 16) + 10878)) {
                    menuCursor = menuIndex << 16;
                }
                if (menuVisibleCount() == 1) {
                    menuTop = menuCursor >> 16;
                    return;
                }
                // Keeps one row visible below the cursor while moving down.
                while (menuCursor > menuTop + menuVisibleCount() - 2 << 16) {
                    menuTop++;
                }
            } else if (scrollSign() == -1) {
                if (inRange(menuCursor -= 10878, (menuIndex << 16) - 10878, menuIndex << 16)) {
                    menuCursor = menuIndex << 16;
                }
                if (menuVisibleCount() == 1) {
                    menuTop = menuCursor >> 16;
                    return;
                }
                // Keeps one row visible above the cursor while moving up.
                while (menuCursor >> 16 < menuTop + 1) {
                    menuTop--;
                }
            }
        }
    }

    /**
     * A single left-aligned page (alignment 4) with no page labels.
     */
    private static int openMessage(String s) {
        return openDialog((String[]) null, new String[]{s}, 4);
    }

    private static int openMessageAligned(String s, int align) {
        return openDialog((String[]) null, new String[]{s}, align);
    }

    private static int openChoiceDialog(String[] labelList, String[] bodyList) {
        return openDialog(labelList, bodyList, 4);
    }

    /**
     * The message text lives in shared fields, so only one message dialog can exist at a time;
     * setPage lays out the first page at once.
     */
    private static int openDialog(String[] labelList, String[] bodyList, int gap) {
        int slot = allocScreen(4);
        labelNames = labelList;
        bodyTexts = bodyList;
        lineGap = gap;
        setPage(0);
        return slot;
    }

    /**
     * Returns the text wrap width: 114 pixels inside the panel, less 3 and the scroll-bar width
     * when a bar must fit.
     */
    private static final int dialogHeight(boolean extra) {
        int height = 122 - 2 * getPadding();
        if (extra) {
            return height - 3 - getSlotWidth();
        }
        return height;
    }

    /**
     * Lays out one page, scrolled to its top. The text is wrapped to full width first; when it is
     * taller than the view it is wrapped again narrower, leaving room for the scroll bar.
     */
    private static void setPage(int page) {
        layoutState = page;
        spriteState = 0;
        spriteCount = 0;
        int fontSize = ensureFont(13);
        // Paged dialogs take one line plus padding off the height for the "< name n/m >" header.
        int labelSpace = (labelNames != null && bodyTexts.length > 1 ? 1 : 0) != 0 ? fontHeight(fontSize) + 2 * getPadding() : 0;
        int textWidth = getRightX() - 2 * getPadding() - labelSpace;
        String body;
        layoutText(body = bodyTexts[page], dialogHeight(false), textWidth, lineGap);
        spritesReady = visibleTextLines() < maxTextScroll();
        if (spritesReady) {
            layoutText(body, dialogHeight(true), textWidth, lineGap);
        }
    }

    /**
     * Replaces the message with one page of text. The third argument is the visible height, even
     * though layoutText's parameter order makes it look like a width.
     */
    private static void setText(String text, int viewHeight, int gap) {
        labelNames = null;
        bodyTexts = new String[]{text};
        lineGap = gap;
        layoutState = 0;
        spriteState = 0;
        spriteCount = 0;
        layoutText(text, dialogHeight(false), viewHeight, lineGap);
        spritesReady = visibleTextLines() < maxTextScroll();
        if (spritesReady) {
            layoutText(text, dialogHeight(true), viewHeight, lineGap);
        }
    }

    /**
     * Draws the text at the animated scroll, then a scroll bar whose thumb follows the target
     * scroll. Example: 10 lines in total, a 48-pixel view and a target of 3 lines put the thumb
     * from 14 to 33 pixels.
     */
    private static void drawTextDialog(Graphics graphics, int x, int y) {
        setLineScroll(spriteState);
        drawTextLines(graphics, x, y);
        if (spritesReady) {
            int thumbTop = spriteCount * currentPage / maxTextScroll();
            int thumbBottom = (spriteCount + visibleTextLines()) * currentPage / maxTextScroll();
            drawWidget(graphics, x + holdCount + 3, y, currentPage, thumbTop, thumbBottom);
        }
    }

    /**
     * Centres a panel sized to the visible text in the content area. Paged dialogs show a "< name
     * n/m >" header, and a next-page icon once the transition is over.
     */
    private static void drawChoiceDialog(int unused, Graphics graphics) {
        int fontSize = ensureFont(13);
        int hasLabels;
        int labelSpace = (hasLabels = labelNames != null && labelNames.length > 1 ? 1 : 0) != 0 ? fontHeight(fontSize) : 0;
        int pad = getPadding();
        int boxH = labelSpace + currentPage + 2 * pad;
        int boxX = -getBorderWidth() - 128 * getTransitionProgress() / 65536;
        int boxY = getLeftX() + (getRightX() - boxH) / 2;
        int textX = boxX + pad;
        int textY = boxY + pad;
        drawBox(graphics, boxX, boxY, 122, boxH);
        if (hasLabels != 0) {
            graphics.setColor(0xffffff);
            String pageText = (layoutState + 1) + "/" + labelNames.length;
            drawFontString(fontSize, graphics, "< " + labelNames[layoutState] + " " + pageText + " >", textX, textY, 20);
        }
        graphics.setColor(0x556688);
        drawTextDialog(graphics, textX, textY + labelSpace);
        if (GameMidlet.animRemaining == 0 && hasLabels != 0) {
            drawBorder(graphics, 14, "", 4);
        }
    }

    /**
     * Once the animated scroll has reached its target, up and down move the target by one line
     * within [0, lines − visible]. The animation then moves a quarter line per tick toward it.
     */
    private static void updateTextScroll() {
        if (spritesReady && spriteState == spriteCount) {
            int maxScroll = maxTextScroll() - visibleTextLines();
            if (Clock.keyDir == 1) {
                spriteCount = clampInt(spriteCount - 65536, 0, maxScroll);
            } else if (Clock.keyDir == 2) {
                spriteCount = clampInt(spriteCount + 65536, 0, maxScroll);
            }
        }
        if (spriteState < spriteCount) {
            spriteState = min(spriteState + 16384, spriteCount);
            return;
        }
        if (spriteState > spriteCount) {
            spriteState = maxInt(spriteState - 16384, spriteCount);
        }
    }

    /**
     * Left and right turn the page, wrapping around, but only when the dialog has more than one
     * page.
     */
    private static void handleChoiceKey(int unused, int action) {
        int key = Clock.translateKey(action);
        if (labelNames != null && labelNames.length > 1) {
            if (key == 4) {
                setPage(wrapInt(layoutState - 1, 0, bodyTexts.length));
                return;
            }
            if (key == 8) {
                setPage(wrapInt(layoutState + 1, 0, bodyTexts.length));
            }
        }
    }

    /**
     * On a paged dialog the left soft key turns to the next page and consumes the key.
     */
    private static boolean handleNextPage(int unused, int action) {
        if (action == 0 && labelNames != null && labelNames.length > 1) {
            setPage(wrapInt(layoutState + 1, 0, bodyTexts.length));
            return true;
        }
        return false;
    }

    /**
     * Wraps the text to width, splits it into lines and stores the visible height as the smaller
     * of viewHeight and the full text height. The scroll is reset to the top.
     */
    private static void layoutText(String text, int width, int viewHeight, int align) {
        holdCount = width;
        fontId = ensureFont(13);
        labels3 = splitString(wrapLines(text, fontId, width), '\n');
        currentPage = min(viewHeight, activeCount = computeTextHeight());
        energy = 0;
        alignMode = align;
    }

    /**
     * Only non-null lines count, matching what drawTextLines draws.
     */
    private static final int computeTextHeight() {
        int total = 0;
        for (int idx = 0; idx < labels3.length; idx++) {
            if (labels3[idx] != null) {
                total += fontHeight(fontId);
            }
        }
        return total;
    }

    /**
     * Clips to the text box and lifts the lines by the scroll (16.16 lines times the font height).
     * Alignment 4 draws from the left edge and any other value centres. The clip is set to the
     * whole screen afterwards.
     */
    private static void drawTextLines(Graphics graphics, int x, int top) {
        graphics.setClip(x, top, holdCount, currentPage);
        int lineY = top - energy * fontHeight(fontId) / 65536;
        for (int idx = 0; idx < labels3.length; idx++) {
            String line;
            if ((line = labels3[idx]) != null) {
                if (alignMode == 4) {
                    drawFontString(fontId, graphics, line, x, lineY, 20);
                    lineY += fontHeight(fontId);
                } else {
                    drawFontString(fontId, graphics, line, x + holdCount / 2, lineY, 17);
                    lineY += fontHeight(fontId);
                }
            }
        }
        graphics.setClip(0, 0, 128, 160);
    }

    /**
     * Total text height in 16.16 lines. Example: 120 pixels with a 12-pixel font is 10 lines,
     * 655360.
     */
    private static int maxTextScroll() {
        return activeCount * 65536 / fontHeight(fontId);
    }

    /**
     * Visible height in 16.16 lines, on the same scale as maxTextScroll.
     */
    private static int visibleTextLines() {
        return currentPage * 65536 / fontHeight(fontId);
    }

    private static void setLineScroll(int value) {
        energy = value;
    }

    /**
     * Opens the car view: a direct-drawing 3D scene with a 60-degree view from 0.1 to 17 tiles,
     * looking 35 degrees down from height 0.75 and one tile back.
     */
    private static int openMainMenu(int state, int target) {
        int slot = allocScreen(5);
        cameraState = state;
        fadeTarget = target;
        initScene(true);
        setViewport(0, 0, 128, 160);
        GameMidlet.camAxisA = 0;
        GameMidlet.camAxisD = 3932160;
        GameMidlet.camAxisB = 6553;
        GameMidlet.camAxisC = 1114112;
        GameMidlet.cameraAngle = -2293760;
        GameMidlet.cameraParams[0] = 0;
        GameMidlet.cameraParams[1] = 49152;
        GameMidlet.cameraParams[2] = -65536;
        cameraMode = 0;
        updateCamera2();
        showMenuTitle();
        return slot;
    }

    private static void refreshMenuView() {
        releaseOffscreen();
    }

    private static int getMenuIndex() {
        return cameraState;
    }

    /**
     * Draws the spinning car in a 3D viewport inside a panel, then four stat rows beneath it. Each
     * row shows the stat's icon, a bar whose frame is its reach after 11 upgrades, and a fill for
     * its current value.
     */
    private static void drawCharacterPanel(Graphics graphics) {
        int sheet;
        int cellH = sheetCellHeight(sheet = ensureSheet(10));
        int pad = getPadding();
        int statsH = 4 * cellH + 2 * pad;
        int gap = pad;
        int viewH = compactLayout ? 30 : getRightX() - statsH - 3 * gap;
        int viewW = min(2 * viewH, 122);
        int viewX = getBorderWidth() + 128 - viewW + (getTransitionProgress() * viewW >> 16);
        int viewY = getLeftX() + gap;
        drawBox(graphics, viewX, viewY, viewW, viewH);
        setViewport(viewX + pad, viewY + pad, viewW - 2 * pad, viewH - 2 * pad);
        updateCamera2();
        renderFrame(graphics);
        drawIntList(cameraState, new int[]{0, 0, 0}, fadeTimer);
        endFrame();
        drawTextAt(0, graphics, false, viewX + pad, viewY + viewH / 2, 6);
        drawTextAt(1, graphics, false, viewX + viewW - pad, viewY + viewH / 2, 10);
        int statsW = compactLayout ? viewX - pad : 122;
        int statsX = -getBorderWidth() - 128 * getTransitionProgress() / 65536;
        int statsY = compactLayout ? getLeftX() + getRightX() - statsH - gap : viewY + viewH + gap;
        drawBox(graphics, statsX, statsY, statsW, statsH);
        int x0 = statsX + pad;
        int rowY = statsY + pad;
        graphics.setColor(0xbbbbbb);
        int cellW = sheetCellWidth(sheet);
        int barW = statsW - 2 * pad - 5 * cellW / 2;
        for (int row = 0; row < 4; row++) {
            drawSheetCell(sheet, graphics, 2 * row, x0 + cellW / 2, rowY);
            // Bars scale from the stat's minimum up to the best car's maximum. Example: min 2,
            // best 24, value 8, gain 1 and a 60-pixel bar give a frame of 60 × 17 / 22 = 46 and a
            // fill of 60 × 6 / 22 = 16.
            int full = barW * (Actor.statValues[cameraState][row] + 11 * Actor.statGains[row] - Actor.statMins[row]) / (indexTable[row] - Actor.statMins[row]);
            int cur = barW * (Actor.statValues[cameraState][row] - Actor.statMins[row]) / (indexTable[row] - Actor.statMins[row]);
            drawFramed(graphics, x0 + 2 * cellW, rowY + cellH / 4, full, cellH / 2, cur, 0xffffff, 0xb4b4b4);
            rowY += cellH;
        }
    }

    private static final void showMenuTitle() {
        setTitle("< " + Actor.getName(cameraState) + " >");
    }

    /**
     * Left and right cycle through the four cars, wrapping, and the title is renamed each time.
     */
    private static void handleCharacterKey(int unused, int keyCode) {
        int key;
        if ((key = Clock.translateKey(keyCode)) == 4) {
            cameraState--;
        } else if (key == 8) {
            cameraState++;
        }
        cameraState = wrapInt(cameraState, 0, 4);
        showMenuTitle();
    }

    /**
     * Turns a quarter turn per second; at 83 ms a tick that is 489553, about 7.5 degrees.
     */
    private static void updateSpinAngle() {
        fadeTimer = normalizeAngle(fadeTimer + 5898240 * Clock.deltaMillis() / 1000);
    }

    /**
     * Allocates the course panel with id value and creates the message slot it uses to explain
     * locked courses.
     */
    private static int openValueInput(int value, int arg) {
        int slot = allocScreen(6);
        screenIds[slot] = value;
        inputDialogArg = arg;
        inputDialogId = openMessage("");
        return slot;
    }

    private static void showValueInput() {
        freeScreen(inputDialogId);
    }

    private static int getItemIndex() {
        return cameraY2;
    }

    private static void setItemIndex(int index) {
        cameraY2 = index;
    }

    /**
     * values are the series' course numbers and flags their place entries (-1 locked, 0 open, 1 to
     * 4 the best place); nameId picks the series name.
     */
    private static void openItemList(int[] values, int[] flags, int nameId) {
        itemValues = values;
        itemFlags = flags;
        itemNameId = nameId;
        refreshItemView();
    }

    /**
     * For an open course, draws its name, the best place with its points when placed, and one time
     * row (best time, plus best lap for type-2 courses). For a locked course it draws the red text
     * saying what unlocks it.
     */
    private static void drawItemPanel(Graphics graphics) {
        int item = itemValues[cameraY2];
        int[] times = getCourseTimes(cameraY2);
        int timeRows = iconData[item] == 2 ? 2 : 1;
        int flag;
        int hasCost = (flag = itemFlags[cameraY2]) > 0 ? 1 : 0;
        int locked = flag == -1 ? 1 : 0;
        int pad = getPadding();
        int fontSize = ensureFont(13);
        int sheet;
        int cellH = sheetCellHeight(sheet = ensureSheet(10));
        int lineH = fontHeight(fontSize);
        int boxX = -getBorderWidth() - 128 * getTransitionProgress() / 65536;
        int boxH = lineH + 2 * pad + timeRows * cellH;
        if (hasCost != 0) {
            boxH += cellH;
        }
        if (locked != 0) {
            boxH = currentPage + 2 * pad;
        }
        int gap = (getRightX() - boxH) / 2;
        int boxY = getLeftX() + gap;
        drawBox(graphics, boxX, boxY, 122, boxH);
        int x0 = boxX + pad;
        int y0 = boxY + pad;
        if (locked != 0) {
            graphics.setColor(0xff0000);
            drawTextDialog(graphics, x0, y0);
        } else {
            drawFontString(fontSize, graphics, getLabelAt(item), x0, y0, 20);
            int rowY = y0 + lineH;
            if (hasCost != 0) {
                graphics.setColor(0xffffff);
                drawFontString(fontSize, graphics, format1(getString(127), Integer.toString(flag)), x0, rowY + cellH / 2, 6);
                drawSheetCell(sheet, graphics, 8, x0 + (122 - pad) / 2, rowY);
                // Points for a place come from animSteps, so first place shows 3.
                drawFontString(fontSize, graphics, Integer.toString(animSteps[flag - 1]), x0 + (122 - pad) / 2 + sheetCellWidth(sheet), rowY + cellH / 2, 6);
                rowY += cellH;
            }
            for (int row = 0; row < timeRows; row++) {
                drawSheetCell(sheet, graphics, 10 + row, x0, rowY);
                graphics.setColor(0xffffff);
                drawFontString(fontSize, graphics, formatTime(times[row]), x0 + 122 - 2 * pad, rowY + cellH / 2, 10);
                rowY += cellH;
            }
        }
        if (GameMidlet.animRemaining == 0 && locked == 0) {
            drawBorder(graphics, 14, "", 4);
        }
    }

    private static void tickTextScroll() {
        updateTextScroll();
    }

    /**
     * Titles the panel with the series name and course number; for a locked course, the message
     * text is rebuilt with the requirements.
     */
    private static final void refreshItemView() {
        setTitle(formatArgs(getString(34), new String[]{getFrameLabel(itemNameId), Integer.toString(cameraY2 + 1)}));
        if ((itemFlags[cameraY2] == -1 ? 1 : 0) != 0) {
            int height = getRightX() - 2 * getPadding();
            setText(describeItemsForSlot(itemNameId, cameraY2), height, 4);
        }
    }

    /**
     * Left and right step through the series' courses, wrapping; other keys go to the message's
     * page handler.
     */
    private static void handleItemKey(int keyCode) {
        int key = Clock.translateKey(keyCode);
        if (key != 4 && key != 8) {
            handleChoiceKey(inputDialogId, keyCode);
            return;
        }
        cameraY2 = wrapInt(cameraY2 + (key == 4 ? -1 : 1), 0, itemValues.length);
        refreshItemView();
    }

    /**
     * The left soft key picks the course unless it is locked.
     */
    private static boolean handleSelectKey(int slot, int action) {
        if (action == 0 && itemFlags[cameraY2] != -1) {
            fireAction(slot, 14);
            return true;
        }
        return false;
    }

    /**
     * Computes how many stat rows fit after one header row. Example: an 80-pixel area with
     * 12-pixel cells gives 72 / 12 − 1 = 5.
     */
    private static int openListMenu(int value, int[] values, int[] altValues) {
        alpha = (getRightX() - 2 * getPadding()) / sheetCellHeight(ensureSheet(10)) - 1;
        listValues = values;
        listAltValues = altValues;
        listCursor = 0;
        listTop = 0;
        int slot = allocScreen(8);
        screenIds[slot] = value;
        return slot;
    }

    /**
     * Clamps the cursor and scrolls only as far as needed to keep it in view.
     */
    private static void moveListCursor(int index) {
        listCursor = clampInt(index, 0, listValues.length - 1);
        if (listCursor < listTop) {
            listTop = listCursor;
            return;
        }
        if (listCursor > listTop + alpha - 1) {
            listTop = listCursor - alpha + 1;
        }
    }

    /**
     * Draws the tuning panel: the car name and points left in the header, then a row per stat.
     * Each bar shows the current value, a blue stretch for points being added, and the 11-upgrade
     * reach as its frame.
     */
    private static void drawListMenu(Graphics graphics) {
        int entryIndex = effectCount;
        int fontSize = ensureFont(13);
        int sheet;
        int cellH = sheetCellHeight(sheet = ensureSheet(10));
        int cellW = sheetCellWidth(sheet);
        int itemH = getItemHeight();
        int min = Math.min(alpha, listValues.length);
        int pad = getPadding();
        int boxH = 2 * pad + (min + 1) * cellH;
        int boxX = -getBorderWidth() - 128 * getTransitionProgress() / 65536;
        int boxY = getLeftX() + (getRightX() - boxH) / 2;
        drawBox(graphics, boxX, boxY, 122, boxH);
        int innerW = 122 - 2 * pad;
        int x0 = boxX + pad;
        int y0 = boxY + pad;
        graphics.setColor(0xffffff);
        drawFontString(fontSize, graphics, Actor.getName(entryIndex), x0, y0 + cellH / 2, 6);
        int iconX = x0 + innerW - 2 * cellW;
        drawSheetCell(sheet, graphics, 8, iconX, y0);
        drawFontString(fontSize, graphics, Integer.toString(getSkillPoints()), iconX + 3 * cellW / 2, y0 + cellH / 2, 3);
        int rowY = y0 + cellH;
        int barW = innerW - 2 * itemH - 5 * cellW / 2 - 2;
        for (int row = listTop; row < listTop + min; row++) {
            int cellId = 2 * row + 1;
            int full = barW * (Actor.statValues[entryIndex][row] + 11 * Actor.statGains[row] - Actor.statMins[row]) / (indexTable[row] - Actor.statMins[row]);
            int cur = barW * (Actor.statValues[entryIndex][row] - Actor.statMins[row]) / (indexTable[row] - Actor.statMins[row]);
            // Where the stat ends with the pending points spent on it.
            int bonusW = barW * (Actor.statValues[entryIndex][row] + bonusValues[row] * Actor.statGains[row] - Actor.statMins[row]) / (indexTable[row] - Actor.statMins[row]);
            int color = 0xb4b4b4;
            // The selected row uses the lit icon, a blinking border and arrows on both sides.
            if (row == listCursor) {
                cellId--;
                color = colorTable[blinkFrame];
                int textY = rowY + (cellH - itemH) / 2;
                drawTextAt(0, graphics, false, x0 + 2 * cellW, textY, 20);
                drawTextAt(1, graphics, false, x0 + 2 * cellW + itemH + full + 2, textY, 20);
            }
            drawSheetCell(sheet, graphics, cellId, x0 + cellW / 2, rowY);
            drawFramedColors(graphics, x0 + 2 * cellW + itemH, rowY + cellH / 4, full, cellH / 2, cur, bonusW, 0xffffff, 0xff, color);
            rowY += cellH;
        }
        // Steps the blink colour on each paint, so it runs at the frame rate.
        blinkFrame = wrapInt(blinkFrame + 1, 0, colorTable.length);
    }

    /**
     * Up and down move the cursor; left fires the row's decrease action and right its increase
     * action.
     */
    private static void handleListKey(int slot, int keyCode) {
        int key = Clock.translateKey(keyCode);
        if (key == 1) {
            moveListCursor(listCursor - 1);
            return;
        }
        if (key == 2) {
            moveListCursor(listCursor + 1);
            return;
        }
        if (listAltValues != null) {
            if (key == 4) {
                fireAction(slot, listValues[listCursor]);
                return;
            }
            if (key == 8) {
                fireAction(slot, listAltValues[listCursor]);
            }
        }
    }

    private static int allocateDialog() {
        return allocScreen(9);
    }

    /**
     * Lists each finisher's time in rank order under the course name. The player's line is white
     * and, in single-phone races, also shows the points for that place.
     */
    private static void drawMenuItems(Graphics graphics) {
        int pad = getPadding();
        int[] times = collectWeights();
        int ammo = ammoCount;
        int selected = rankOf(activeState());
        int fontSize;
        int lineH = fontHeight(fontSize = ensureFont(13));
        int sheet;
        int cellW = sheetCellWidth(sheet = ensureSheet(10));
        int boxX = -getBorderWidth() - 128 * getTransitionProgress() / 65536;
        int totalH = (bullets.length + 1) * lineH + 3 * pad;
        // When the player is last, the panel grows so the points icon, taller than a text line,
        // still fits.
        if (selected == bullets.length - 1) {
            totalH += maxInt((sheetCellHeight(sheet) - lineH) / 2, 0);
        }
        int gap = (getRightX() - totalH) / 3;
        int top = getLeftX() + gap;
        drawBox(graphics, boxX, top, 122, totalH);
        int textX = boxX + pad;
        int y = top + pad;
        drawFontString(fontSize, graphics, getLabelAt(ammo), textX, y, 20);
        int rowY = y + (lineH + pad);
        for (int idx = 0; idx < bullets.length; idx++) {
            graphics.setColor(0x999999);
            if (idx == selected) {
                graphics.setColor(0xffffff);
                if (goldCount <= 2) {
                    int iconX = textX + 122 - 3 * (pad + cellW);
                    drawSheetCell(sheet, graphics, 8, iconX, rowY - (sheetCellHeight(sheet) - lineH) / 2);
                    drawFontString(fontSize, graphics, Integer.toString(animSteps[selected]), iconX + 3 * cellW / 2, rowY, 17);
                }
            }
            drawFontString(fontSize, graphics, 1 + idx + ":", textX, rowY, 20);
            drawFontString(fontSize, graphics, formatTime(times[idx]), textX + cellW, rowY, 20);
            rowY += lineH;
        }
    }

    /**
     * Draws the entry box centred, with a block caret the width of the character under it and one
     * pixel more. The delete icon shows only while there is text.
     */
    private static void drawTextInput(int unused, Graphics graphics) {
        int fontSize = ensureFont(13);
        int pad = getPadding();
        int h = fontHeight(fontSize) + 2 * pad;
        int boxX = -getBorderWidth() - 128 * getTransitionProgress() / 65536;
        int boxY;
        int textY = (boxY = getLeftX() + (getRightX() - h) / 2) + pad;
        drawBox(graphics, boxX, boxY, 122, h);
        String text = getInputText();
        int textX = boxX + (122 - getStringWidth(fontSize, text)) / 2;
        graphics.setColor(0xffffff);
        drawFontString(fontSize, graphics, text, textX, textY, 20);
        int caret = caretPos;
        int caretW = fontCharWidth(fontSize, caret < text.length() ? text.charAt(caret) : ' ') + 1;
        int caretX = textX + getStringWidth(fontSize, text.substring(0, caret));
        if (isCaretBlinkOn()) {
            fillRectColor(graphics, caretX, textY, caretW, fontHeight(fontSize), 0xffffff);
        }
        if (GameMidlet.getInputText().length() > 0) {
            drawBorder(graphics, 12, "", 4);
        }
        drawBorder(graphics, 20, "", 8);
    }

    private static String getInputText() {
        return inputBuffer.toString();
    }

    // Multi-tap entry: a repeated key cycles the character under the caret
    private static final void applyMultiTap(int key) {
        // Multi-tap entry. At the end of the text a key appends its first character while there is
        // room. On a character that belongs to the same key it cycles to the next one; otherwise a
        // new first character is appended and the caret moves on. Example: '2' gives "A", '2'
        // again makes it "B", and after a pause the caret moves past it.
        int index = key - 48;
        if (caretPos >= inputBuffer.length()) {
            if (inputBuffer.length() < inputMode) {
                inputBuffer.append(keypadLetters[index].charAt(0));
                return;
            }
        } else {
            for (int j = 0; j < keypadLetters[index].length(); j++) {
                if (keypadLetters[index].charAt(j) == inputBuffer.charAt(caretPos)) {
                    inputBuffer.setCharAt(caretPos, keypadLetters[index].charAt(wrapInt(j + 1, 0, keypadLetters[index].length())));
                    return;
                }
            }
            if (inputBuffer.length() < inputMode) {
                inputBuffer.append(keypadLetters[index].charAt(0));
            }
            moveCaretRight();
        }
    }

    /**
     * Digit keys (48 to 57) type and restart the pause timer; other keys are ignored.
     */
    private static void handleDigitKey(int key) {
        if (key >= 48 && key <= 57) {
            applyMultiTap(key);
            inputLen = 0;
        }
    }

    /**
     * Left confirms non-empty text by firing inputLast; right deletes.
     */
    private static boolean handleInputSoftKey(int slot, int action) {
        if (action == 0) {
            if (GameMidlet.getInputText().length() > 0) {
                fireAction(slot, GameMidlet.inputLast);
            }
        } else if (action == 1) {
            deleteInputChar();
        }
        return true;
    }

    /**
     * After 12 ticks without a digit, the caret moves on and the next press starts a new
     * character.
     */
    private static void tickInputTimer() {
        blinkTick++;
        if (++inputLen > 12) {
            moveCaretRight();
        }
    }

    /**
     * Cuts the text at the caret, stepping back one first when the caret is at the end. Example:
     * "ABC" with the caret at 3 becomes "AB" with the caret at 2; with the caret at 1 it becomes
     * "A".
     */
    private static final void deleteInputChar() {
        if (caretPos >= inputBuffer.length()) {
            caretPos = Math.max(caretPos - 1, 0);
        }
        inputBuffer.setLength(caretPos);
    }

    private static final void moveCaretRight() {
        if (caretPos < inputBuffer.length()) {
            caretPos++;
        }
    }

    /**
     * Switches every 4 ticks, on while bit 2 of the counter is set.
     */
    private static final boolean isCaretBlinkOn() {
        if ((blinkTick >> 2 & 1) != 0) {
            return true;
        }
        return false;
    }

    /**
     * The four cars are figures 16 to 19.
     */
    private static int toTextId(int index) {
        return 16 + index;
    }

    /**
     * Draws car id at a position, turned by an angle in fixed-point degrees.
     */
    public static final void drawIntList(int id, int[] values, int arg) {
        renderFigure(ensureFigure(toTextId(id)), values, arg);
    }

    /**
     * Language n reads string resource 73 + n.
     */
    private static void setLanguage(int level) {
        language = level;
        loadStrings(73 + level);
    }

    /**
     * Toggles the menu music and applies it right away.
     */
    private static void toggleOptionA() {
        menuSelA = (menuSelA + 1) % 2;
        applyInput(true);
    }

    /**
     * Toggles the race music; applyInput(false) acts on it only during a race.
     */
    private static void toggleOptionB() {
        menuSelB = (menuSelB + 1) % 2;
        applyInput(false);
    }

    private static void toggleVibration() {
        vibrationOn = !vibrationOn;
    }

    /**
     * Defaults to language 0 with vibration on, then reads an int and a boolean from record 1. Any
     * failure, including a store that does not exist yet, keeps whatever was set before it.
     */
    private static void loadSettings() {
        language = 0;
        vibrationOn = true;
        RecordStore store = null;
        try {
            byte[] record = (store = RecordStore.openRecordStore("SettingsStore", false)).getRecord(1);
            store.closeRecordStore();
            DataInputStream stream;
            language = (stream = new DataInputStream(new ByteArrayInputStream(record))).readInt();
            vibrationOn = stream.readBoolean();
            return;
        } catch (Exception error) {
            try {
                store.closeRecordStore();
                return;
            } catch (Exception closeError) {
                return;
            }
        }
    }
    public static int animDuration;
    private static int[] slotCache = new int[8];
    public static boolean paused2;
    public static int enemyLayout;

    /**
     * Images 0-6, sheets 7-10, image sets 11-12, fonts 13-14 (not files), course files 15-65,
     * sounds 66-70, font 14's glyph map 71 and widths 72, string tables 73-77.
     */
    private static final String[] resourcePaths = {
            "/img0.png", "/img1.png", "/img2.png", "/img3.png", "/img4.png", "/img5.png", "/img6.png",
            "/sheet7.png", "/sheet8.png", "/sheet9.png", "/sheet10.png", "/font.set", "/fx.set", null, null,
            "/track.dat", "/track.dat", "/track.dat", "/track.dat", "/track.dat", "/track.dat",
            "/track.dat", "/track.dat", "/track.dat", "/track.dat", "/track.dat", "/track.dat",
            "/track.dat", "/track.dat", "/track.dat", "/track.dat", "/track.dat", "/track.dat",
            "/track.dat", "/track.dat", "/track.dat", "/track.dat", "/track.dat", "/track.dat",
            "/track.dat", "/track.dat", "/track.dat", "/track.dat", "/track.dat", "/track.dat",
            "/map.dat", "/map.dat", "/map.dat", "/map.dat", "/map.dat", "/map.dat", "/map.dat", "/map.dat", "/map.dat",
            "/bodies.dat", "/bodies.dat", "/bodies.dat", "/bodies.dat", "/bodies.dat", "/bodies.dat",
            "/bodies.dat", "/bodies.dat", "/bodies.dat", "/tiles.dat", "/tiles.dat", "/tiles.dat",
            "/music.mid", "/music.mid", "/music.mid", "/music.mid", "/music.mid", "/font.map", "/font.wid",
            "/lang0.str", "/lang1.str", "/lang2.str", "/lang3.str", "/lang4.str"};
    /**
     * The cars' bodies that take part in collisions.
     */
    public static Actor[] sprites;
    /**
     * The course's track bodies; bodyCount of them are used.
     */
    public static Actor[] enemies;
    /**
     * Loading screen style: 0 a progress bar over the backdrop, 1 the title splash.
     */
    private static int nextSpawn;

    /**
     * Ticks spent on the splash; loads wait until it reaches 24.
     */
    private static int spawnDelay;
    /**
     * Ring of 64 queued load events.
     */
    private static int[] eventQueue;
    /**
     * Read index of the event ring.
     */
    private static int mapW;
    /**
     * Write index of the event ring.
     */
    private static int mapH;
    /**
     * Events run since the last one was queued.
     */
    private static int queueWait;
    /**
     * Events pending when the last one was queued; the progress bar divides by it.
     */
    private static int queueProgress;
    /**
     * The sound resource of the current music, or -1.
     */
    private static int musicTrack = -1;
    private static int lastAction = -1;
    /**
     * Whether one-shot sound effects play.
     */
    private static boolean dragA;
    /**
     * Whether music plays.
     */
    private static boolean dragB;
    /**
     * The map's width in tiles.
     */
    public static int bestScore;
    /**
     * The map file of the current course.
     */
    public static int combo;
    public static int auxValue;
    /**
     * The race state: 0 waiting, 1 to 4 countdown, 5 racing, 6 the player finished, 7 ending, 8
     * ended.
     */
    public static int racePhase;
    /**
     * Race clock in milliseconds.
     */
    public static int raceTime;
    /**
     * raceTime at the moment the player finished.
     */
    public static int finishTime;
    // Twelve course indices per series; series 2 ends on courses of series 0 and 1.
    public static final int[][] animTable = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, {12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23},
            {24, 25, 26, 27, 28, 29, 9, 21, 10, 22, 11, 23}};
    /**
     * The tournament step: 1 course pick, 2 link wait, 3 car pick, 4 stat awards, 5 and 15 the car
     * exchange, 6 starting, 7 to 9 after the race.
     */
    public static int dialogCount;
    public static String[] messages;
    public static int extraValue;
    public static int[] extraList;
    public static int[][] extraTable;

    /**
     * Link state: 0 none, 1 joining, 2 listening, 3 hosting or waiting, 4 expecting the link back,
     * 5 in session, 6 closing.
     */
    public static int connState;
    /**
     * Left edge of the 3D viewport.
     */
    public static int cameraX;
    /**
     * Width of the 3D viewport.
     */
    public static int lightZ;
    /**
     * Height of the 3D viewport.
     */
    public static int lightIntensity;

    /**
     * Stores language as an int and then vibrationOn as a boolean, five bytes in all. Record 1 is
     * overwritten once it exists, so the store never holds more than one settings record.
     */
    private static void saveSettings() {
        RecordStore store = null;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeInt(language);
            out.writeBoolean(vibrationOn);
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
     * Copies the stream in 256-byte chunks until read returns 0 or less.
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
        DataInputStream stream = new DataInputStream(openResource(path));
        // The table at the start holds two unsigned shorts per slot, and offset counts from the
        // start of the file. Example: slot 2 skips 8 bytes, reads offset and length, then skips
        // offset − 12 more bytes to reach the data.
        stream.skip(slot << 2);
        int offset = stream.readUnsignedShort();
        int length = stream.readUnsignedShort();
        stream.skip(offset - (slot << 2) - 4);
        byte[] bytes = new byte[length];
        stream.readFully(bytes);
        stream.close();
        return bytes;
    }

    /**
     * Class.getResourceAsStream returns null for a missing resource.
     */
    private static final InputStream openResource(String path) {
        return GameMidlet.class.getResourceAsStream(path);
    }

    /**
     * Packed paths contain ':' (char 58) and are served from memory; plain paths are streamed from
     * the JAR.
     */
    private static InputStream openPath(int index) {
        String path = resourcePaths[index];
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
        // Any failure gives null, which the image and figure loaders then fail on inside their own
        // catch.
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

    /**
     * Resource 13 is a system font built from Font's proportional face, bold style and small size;
     * resource 14 is a bitmap font drawn from image set 11 with its width table (72) and glyph map
     * (71).
     */
    private static void setupStage(int id, int kind) {
        if (kind == 13) {
            loadFont(id, 64, 1, 8);
            return;
        }
        if (kind == 14) {
            setFontData(id, 11, 0, 0, readPathBytes(72), readPathBytes(71));
        }
    }

    // A system font: face, style and size are the javax.microedition.lcdui.Font constants.
    private static void loadFont(int font, int face, int style, int size) {
        fonts[font] = Font.getFont(face, style, size);
        // -1 marks a system font, so drawing and measuring use the Font methods.
        fontInfo[0 + font] = -1;
    }

    // A bitmap font drawn from the frames of image set resource set.
    private static void setFontData(int font, int set, int spacing, int baseline, byte[] widths, byte[] glyphMap) {
        fontInfo[2 + font] = spacing;
        fontInfo[4 + font] = baseline;
        fontInfo[6 + font] = ensureImageSetLoaded(set);
        dataChunks[font] = widths;
        fontBlobs[font] = glyphMap;
        // The state is set last, after the image set has been loaded.
        fontInfo[0 + font] = 1;
    }

    /**
     * Reads the bodies: a count, then per record a kind byte, a figure byte, x, y, and an angle. A
     * record is kept only when its map section is in use; its y is then moved up past the unused
     * sections.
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
            if (isSegmentEnabled(findSegment(tileKey))) {
                int tileY = adjustForDisabled(tileKey);
                // Only kinds 254 and 255 become bodies, and kind 254 with figure 4 appears only in
                // race type 1.
                if (kind >= 254 && (kind != 254 || sub != 4 || goldCount == 1)) {
                    Actor body = new Actor();
                    body.init(sub, x, tileY, angle);
                    addBody(body);
                }
            }
        }
        // Adds a figure-15 body at the middle of each start-line segment, turned along the
        // segment; the first value of each record is skipped.
        int i = 0;
        int remaining2 = cheatIndex;
        while (--remaining2 >= 0) {
            Actor body = new Actor();
            ++i;
            int x1 = cheatCodes[i++];
            int y1 = cheatCodes[i++];
            int x2 = cheatCodes[i++];
            int y2 = cheatCodes[i++];
            body.init(15, (x1 + x2) / 2, (y1 + y2) / 2, angleBetween(x2 - x1, y2 - y1));
            addBody(body);
        }
    }

    /**
     * Tests each pair of cars once, pushing both apart along the line between them, then moves
     * each car. Example: with cars 0 to 3, car 3 is tested against 2, 1 and 0 before it moves.
     */
    private static void stepPhysics() {
        int length = sprites.length;
        while (--length >= 0) {
            Actor body = sprites[length];
            int index = length;
            while (--index >= 0) {
                Actor other = sprites[index];
                if (body.overlaps(other)) {
                    int angle = angleBetween(other.posX - body.posX, other.posY - body.posY);
                    body.resolveCollision(angle, true);
                    other.resolveCollision(angle, false);
                }
            }
            body.move();
        }
        // In race type 1, every car touching a flagged body (flag 2, the cone) reacts to it; then
        // every body animates.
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
     * Grows the array to twice its length and at least 16 when full. Example: 16 becomes 32.
     */
    private static void addBody(Actor body) {
        if (bodyCount >= enemies.length) {
            enemies = resize(enemies, Math.max(2 * enemies.length, 16));
        }
        enemies[bodyCount++] = body;
    }

    /**
     * Fills the gap with the last body, so the order of bodies changes.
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

    // Releases the race's bodies: the cars in the physics, the track bodies and the drawn list.
    private static void freeBodies() {
        sprites = null;
        enemies = null;
        bodyCount = 0;
        clearSprites();
    }

    public static boolean isSupported() {
        return true;
    }

    // Ring buffer of 64 pending load events.
    private static void enqueueEvent(int event) {
        // Writes at mapH, and any call sets loadState to 1 so the loading screen takes over. More
        // than 64 pending events would overwrite unread ones.
        eventQueue[mapH] = event;
        mapH = (mapH + 1) % 64;
        queueWait = 0;
        queueProgress = wrapInt(mapH - mapW, 0, 64);
        setState2(1);
    }

    /**
     * Holds the first 24 ticks for the splash, keeps a transition counting down, then runs one
     * event per tick.
     */
    private static void tickEvents() {
        if (spawnDelay < 24) {
            ++spawnDelay;
            return;
        }
        if (animRemaining > 0) {
            --animRemaining;
        }
        drainEvents();
    }

    /**
     * Runs the oldest event and, once the ring is empty, sets loadState to 2 so tick resumes.
     */
    private static final void drainEvents() {
        if (mapW != mapH) {
            dispatchEvent(eventQueue[mapW]);
            ++queueWait;
            mapW = (mapW + 1) % 64;
        }
        if (mapW == mapH) {
            setState2(2);
        }
    }

    /**
     * 1 while load events are pending (the loading screen runs), 2 once the queue has drained.
     */
    public static int loadState;

    private static void setState2(int state) {
        loadState = state;
    }

    /**
     * Style 0 draws the backdrop and a bar in a panel. Style 1 draws the title splash on white,
     * its three pictures appearing at 8 and 16 ticks and the bar at 24. The transition overlay is
     * drawn last.
     */
    private static void paintLoading(Graphics graphics) {
        // The bar fills by events run out of events queued. Example: 10 queued and 4 run give (4 +
        // 1) × 98 / 10 = 49 pixels.
        int width = queueProgress > 0 ? (queueWait + 1) * 98 / queueProgress : 0;
        if (nextSpawn == 0) {
            drawBlurred(graphics, 0, 0, 128, 160, 0x7BC5, 0xD48);
            int border = getBorderWidth();
            drawBlurred(graphics, 15 + border, 131, 98 - 2 * border, 14, 0x1F4B, 0x32C);
            drawBlurred(graphics, 15 + border, 131, width - 2 * border, 14, 0xBFDEF0, 0xBFC2D1);
            drawPanel(graphics, 15, 131, 98, 14, false);
        } else if (nextSpawn == 1) {
            fillRectColor(graphics, 0, 0, 128, 160, 0xFFFFFF);
            int imgA = ensureImage(0);
            int imgB = ensureImage(3);
            int imgC = ensureImage(2);
            int baseY = (160 + getImageHeight(imgA)) / 2;
            int baseX = (128 - getImageWidth(imgA)) / 2;
            int y2 = min((baseY + 133) / 2, 133 - getImageHeight(imgC));
            int y3 = min(baseY, y2 - getImageHeight(imgC));
            if (spawnDelay >= 8) {
                drawImage(imgC, graphics, baseX + 40, y2, 0x24);
            }
            if (spawnDelay >= 16) {
                drawImage(imgB, graphics, baseX + getImageWidth(imgA), y2, 0x18);
            }
            drawImage(imgA, graphics, baseX, y3, 0x24);
            if (spawnDelay >= 24) {
                drawBorderLines(graphics, 15, 139, 98, 6, width, 0x0781C0, 0x76CDF8, 0x02A3E9, 0xFFFFFF);
            }
        }
        paintEffects(graphics);
    }

    // The high 16 bits of an event select the loader, the low 16 bits are its argument.
    private static final void dispatchEvent(int event) {
        // Example: 524297 is 8 << 16 | 9, so it loads sheet 9; 1 << 16 | 4 loads image 4. The
        // small numbers 1 to 7 are single actions rather than loads.
        if (event != 0) {
            if ((event & 0xFFFF0000) == 65536) {
                ensureImage(event & 65535);
            } else if ((event & 0xFFFF0000) == 131072) {
                ensureSound(event & 65535);
            } else if ((event & 0xFFFF0000) == 196608) {
                ensureImageSetLoaded(event & 65535);
            } else if ((event & 0xFFFF0000) == 262144) {
                ensureShortData(event & 65535);
            } else if ((event & 0xFFFF0000) == 327680) {
                ensureFont(event & 65535);
            } else if ((event & 0xFFFF0000) == 393216) {
                ensureFigure(event & 65535);
            } else if ((event & 0xFFFF0000) == 458752) {
                ensureTexture(event & 65535);
            } else if ((event & 0xFFFF0000) == 524288) {
                ensureSheet(event & 65535);
            } else if ((event & 0xFFFF0000) == 589824) {
                initPhase(event & 65535);
            } else if ((event & 0xFFFF0000) == 720896) {
                clearBackdrop();
            } else if ((event & 0xFFFF0000) == 786432) {
                loadStep(event & 65535);
            } else if (event == 851968) {
                resetCamera();
            } else if (event == 1) {
                loadSettings();
                loadRecords();
            } else if (event == 2) {
                // Event 2 ends the splash: its picture is dropped and the language menu follows.
                unloadImageAt(0);
                startAnimation(29, 250, 3);
            } else if (event == 3) {
                // Event 3 is queued last by initLevel, so the race screen starts after every
                // course load has run.
                if (enemyLayout == 1) {
                    showAboutScreen(1, 4);
                } else {
                    setMode(1);
                    clearPause();
                    showRaceScreen(3, 4);
                }
            } else if (event == 4) {
                showResultsScreen();
            } else if (event == 7) {
                enterCourse(counter);
            }
        }
    }

    /**
     * Queues the menu assets (logo image 1, sheets 9 and 10, menu music 66), then event 11, which
     * returns to menu mode after them.
     */
    private static final void initMenuA() {
        enqueueEvent(65537);
        enqueueEvent(524297);
        enqueueEvent(524298);
        enqueueEvent(131138);
        showBackdrop();
    }

    /**
     * Drops the menu-only assets and stops the menu music before a race.
     */
    private static final void initMenuB() {
        unloadImageAt(1);
        releaseSheet(9);
        releaseSheet(10);
        setFocus(-1);
        unloadSound(66);
    }

    /**
     * Queues the 16 course figures, effect image set 12 and the HUD font.
     */
    private static final void initMenuC() {
        for (int i = 0; i <= 0xF; ++i) {
            enqueueEvent(0x60000 | i);
        }
        enqueueEvent(196620);
        enqueueEvent(327694);
    }

    /**
     * Releases everything the race loaded and stops and unloads the race music.
     */
    private static final void initMenuD() {
        releasePhases();
        clearData();
        unloadFont2(14);
        unloadImageSet(12);
        for (int i = 0; i <= 0xF; ++i) {
            releaseFigure(i);
        }
        setFocus(-1);
        unloadSound(66 + getMenuOffset());
    }

    /**
     * Start-up: the splash style, the menu assets, the stored settings and records, font 13,
     * sheets 7 and 8, texture 6, the four car figures, then event 2.
     */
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
     * Swaps the menu assets for the course's and queues its loads. Variant 0 also reads the course
     * and body files and resets the camera; other variants queue only the later loads. Event 3
     * then shows the race.
     */
    private static void initLevel(int bonusIndex, int variant) {
        nextSpawn = 0;
        initMenuB();
        initMenuC();
        initGame(bonusIndex, variant);
        if (variant == 0) {
            enqueueEvent(851968);
        }
        initHelp();
        enqueueEvent(3);
    }

    /**
     * Starts the race of the course set by initActors: the loading screen takes over while
     * initLevel's events run, the transition running over it, and event 3 then shows the race.
     */
    private static void showGameScreen(int effect, int duration) {
        startTimer(effect, duration);
        initCurrentLevel();
    }

    // The race screen, once the course is loaded (event 3).
    private static void showRaceScreen(int effect, int duration) {
        showPanel(createGameScreen(14), effect, duration);
    }

    /**
     * After a race: the progress-bar loading style, the race released, the menu reloaded, then the
     * results screen (event 4).
     */
    private static void initResults() {
        nextSpawn = 0;
        initMenuD();
        initMenuA();
        enqueueEvent(4);
    }

    /**
     * Leaves a race for the menus and, through event 7, returns to the course picker of the
     * current mode.
     */
    private static void initPause() {
        initMenuD();
        initMenuA();
        enqueueEvent(7);
    }

    /**
     * Queues the HUD pictures 4 to 6 and the HUD font.
     */
    private static void initHelp() {
        enqueueEvent(65540);
        enqueueEvent(65541);
        enqueueEvent(65542);
        enqueueEvent(327694);
    }

    /**
     * Drops the HUD pictures and font loaded by initHelp.
     */
    private static void initOptions() {
        unloadImageAt(6);
        unloadImageAt(4);
        unloadImageAt(5);
        unloadFont2(14);
    }

    /**
     * Draws the 14-pixel HUD strip along the bottom, red while the player's alert timer runs. It
     * holds the end pieces with a tiled middle, the speed needle, the lap count, the place and the
     * clock.
     */
    private static void paintHud(Graphics graphics) {
        Actor body = activeState();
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
        graphics.setClip(leftWidth, 0, 128 - leftWidth - rightWidth, 160);
        int img4 = ensureImage(6);
        for (int x = leftWidth; x < 128 - rightWidth; x += getImageWidth(img4)) {
            drawImage(img4, graphics, x, 160 - getImageHeight(img4), 20);
        }
        graphics.setClip(0, 0, 128, 160);
        // Speedometer needle
        int dir = normalizeAngle(9175040 - mulFixed(abs(body.speed), divFixed(11796480, body.maxSpeed)));
        // The needle is 11 pixels long from (118, 150), drawn three pixels thick.
        int tipX = 118 - mulFixed(11, sinFixed(dir));
        int tipY = 150 - mulFixed(11, cosFixed(dir));
        graphics.setColor(0xFF0000);
        graphics.drawLine(118, 150, tipX, tipY);
        graphics.drawLine(117, 150, tipX, tipY);
        graphics.drawLine(119, 150, tipX, tipY);
        // Lap "current total" shows only on multi-lap courses; the lap shown never passes the
        // total.
        if (lives > 1) {
            drawFontString(fontA, graphics, Integer.toString(min(body.lap + 1, lives)), 1, 154, 20);
            drawFontString(fontA, graphics, Integer.toString(lives), 14, 154, 20);
        } else {
            fillRectColor(graphics, 0, 149, 14, 11, 0);
        }
        drawFontString(fontA, graphics, Integer.toString(body.rank + 1), 40, 154, 0x18);
        // The clock stops at the finish time once the player is done.
        drawFontString(fontA, graphics, formatTime(racePhase <= 5 ? raceTime : finishTime), (128 + leftWidth - rightWidth) / 2, 154, 3);
    }

    /**
     * The race view: the camera follows the player, the scene (tiles, ground marks, cars and
     * bodies) is drawn over the sky, then the start and lap flashes and the HUD.
     */
    private static void paintGame(Graphics graphics) {
        updateCamera();
        renderFrame(graphics);
        paintScene(graphics);
        endFrame();
        drawShake(graphics);
        paintHud(graphics);
    }

    /**
     * In the two-phone race the keys and the cars go between the phones before every tick. A late
     * message is tried again on the next tick; a lost link is updateConnection's (getPhase).
     */
    private static void processInput() {
        if (goldCount >= 3) {
            pollNetwork();
        }
    }

    /**
     * In the menus it stops the sounds and applies the menu music setting; during a race it
     * applies the race music setting. In both, effects are switched off.
     */
    private static void applyInput(boolean immediate) {
        if (immediate) {
            stopAllSounds();
            setFlags(false, menuSelA == 1);
        } else if (mode == 1) {
            stopAllSounds();
            setFlags(false, menuSelB == 1);
        }
    }

    /**
     * Stores the effect and music switches and makes the current music match them.
     */
    private static final void setFlags(boolean dragAOn, boolean dragBOn) {
        dragA = dragAOn;
        dragB = dragBOn;
        flushFocus();
    }

    /**
     * Plays the held effect once unless music is playing, then clears it; in both cases it is
     * dropped.
     */
    private static void releasePending() {
        if (lastAction != -1) {
            if (musicTrack != -1 && dragB) {
                lastAction = -1;
            } else {
                if (dragA) {
                    playSoundOnce(ensureSound(lastAction));
                }
                lastAction = -1;
            }
        }
    }

    /**
     * Starts the current music looping when music is on and stops it otherwise.
     */
    public static final void flushFocus() {
        if (musicTrack != -1 && dragB) {
            playSoundWithLoops(ensureSound(musicTrack), -1);
        } else if (musicTrack != -1) {
            stopSound(ensureSound(musicTrack));
        }
    }

    /**
     * Vibrates 100 ms when vibration is on.
     */
    public static final void playFeedback() {
        if (vibrationOn) {
            vibrate2(100);
        }
    }

    /**
     * Stops the old track when it changes, then starts the new one looping if music is on. Asking
     * for the current track changes nothing, and -1 silences the music.
     */
    private static void setFocus(int item) {
        if (musicTrack != -1 && item != musicTrack) {
            stopSound(ensureSound(musicTrack));
        }
        if (musicTrack != item) {
            musicTrack = item;
            if (musicTrack != -1 && dragB) {
                playSoundWithLoops(ensureSound(musicTrack), -1);
            }
        }
    }

    /**
     * Only kind 3 draws anything: the backdrop with tiles scaled to 110% of the transition
     * progress.
     */
    private static void paintFrame(Graphics graphics, int kind, int level) {
        if (kind == 3) {
            drawWarped(graphics, 0, 0, 128, 160, 0x7BC5, 0xD48, 11 * level / 10);
        }
    }

    /**
     * Blends each colour channel by t and keeps c1's top byte. Example: white to 0x556688 at half
     * gives 0xAAB2C3, since the arithmetic shift rounds the negative steps down.
     */
    private static int blendColor(int c1, int c2, int t) {
        return c1 & 0xFF000000 | lerpFixed((c1 & 0xFF0000) >> 16, (c2 & 0xFF0000) >> 16, t) << 16
                | lerpFixed((c1 & 0xFF00) >> 8, (c2 & 0xFF00) >> 8, t) << 8
                | lerpFixed(c1 & 0xFF, c2 & 0xFF, t);
    }

    /**
     * Chooses the chase camera and snaps it to the player at once.
     */
    private static void resetCamera() {
        setCamMode(0);
        updateCamera();
    }

    /**
     * Moves the camera for the chosen mode, easing toward its goal except right after setCamMode,
     * which snaps it. Then the view transform and the culling lines are rebuilt.
     */
    private static void updateCamera() {
        Actor body = activeState();
        switch (camMode) {
            case 0: {
                // Chase camera: bring the target angle to within half a turn of the current one
                int target;
                for (target = body.heading + 11796480; cameraMode - target > 11796480; target += 23592960) {
                }
                for (; cameraMode - target < -11796480; target -= 23592960) {
                }
                int prev;
                // Eases the heading by the frame's share of 600 ms. At 83 ms that covers about 14%
                // of the remaining turn.
                int next = (prev = cameraMode) + (target - prev) * Clock.frameTime() / 600;
                if (finished) {
                    next = target;
                }
                cameraMode = next;
                int bodyX = body.posX;
                int bodyY = body.posY;
                // Pulls back from 7 to 9 tiles as speed rises, easing with a 2000 ms constant.
                int zoom = lerpFixed(458752, 589824, divFixed(body.speed, body.maxSpeed));
                if (finished) {
                    camX = zoom;
                } else {
                    camX += (zoom - camX) * Clock.frameTime() / 2000;
                }
                // The look-at point lies ahead of the car by 6 speed steps plus 1.5 to 2.5 tiles,
                // growing with speed.
                int tx = bodyX + mulFixed(sinFixed(normalizeAngle(cameraMode)), 6 * body.speed);
                int ty = bodyY + mulFixed(cosFixed(normalizeAngle(cameraMode)), 6 * body.speed);
                int f3 = lerpFixed(98304, 163840, divFixed(body.speed, body.maxSpeed));
                int tx2 = tx + mulFixed(sinFixed(normalizeAngle(cameraMode)), f3);
                int ty2 = ty + mulFixed(cosFixed(normalizeAngle(cameraMode)), f3);
                // The pull-back distance splits into height (by the pitch's sine) and a horizontal
                // offset behind the look-at point.
                int a1 = mulFixed(camX, sinFixed(-cameraAngle));
                int a2;
                int a3 = mulFixed(a2 = mulFixed(camX, cosFixed(-cameraAngle)),
                        sinFixed(normalizeAngle(cameraMode)));
                int a4 = mulFixed(a2, cosFixed(normalizeAngle(cameraMode)));
                int i7 = tx2 - a3;
                int i8 = ty2 - a4;
                cameraParams[1] = 0 + a1;
                // Moves a sixth of the remaining distance per frame; the height is set directly.
                cameraParams[0] = cameraParams[0] + (i7 - cameraParams[0]) / 6;
                cameraParams[2] = cameraParams[2] + (i8 - cameraParams[2]) / 6;
                if (finished) {
                    cameraParams[0] = i7;
                    cameraParams[2] = i8;
                }
                break;
            }
            // Mode 1 faces a fixed 180 degrees and looks 9 velocity steps ahead.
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
            // Mode 2 hangs 10 tiles up, leads the car by up to 5 tiles across and 5.7 down the
            // screen in proportion to velocity, and never trails it by more than that.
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
        // Clearing finished ends the snap after one frame.
        finished = false;
        updateCamera2();
        updateViewFrustum();
    }

    private static void cycleCamera() {
        setCamMode((camMode + 1) % 3);
    }

    /**
     * Modes 0 and 1 look through a 60-degree perspective (49 when paused) from 3 tiles out to 17
     * (14 when paused), pitched 55 degrees down. Mode 2 uses a parallel view 11 tiles high (8.8
     * when paused), 80 degrees down. Any mode change snaps the camera.
     */
    private static void setCamMode(int mode) {
        finished = true;
        camMode = mode;
        switch (camMode) {
            case 0:
                camAxisA = 0;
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
        if ((lenSq = squaredLength(dx, dy)) != 0) {
            // Projects the point onto the segment and clamps the parameter to [0, 1], so the ends
            // count as round caps. Example: a segment from (0, 0) to (4, 0) and the point (5, 1)
            // use t = 1, and the distance squared is 2.
            t = clampInt(divFixed(dotFixed(ex, ey, dx, dy), lenSq), 0, 65536);
        } else {
            t = 0;
        }
        if (squaredLength(x3 - (x1 + mulFixed(t, dx)), y3 - (y1 + mulFixed(t, dy))) <= squareFixed(radius)) {
            return true;
        }
        return false;
    }

    /**
     * Records the course and queues its load steps; variant 0 also reads the course and body
     * files.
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
     * Step 0 reads the course file (15 + course), 1 the body file (54 + map), 2 the map file (45 +
     * map), 3 the tile file. Step 4 sets up the cars and builds the tile chunks. A failing step is
     * skipped silently.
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
                    readHeaderInfo(stream);
                    stream.close();
                    break;
                case 2:
                    stream = new DataInputStream(openPath(45 + combo));
                    readMapData(stream);
                    stream.close();
                    break;
                case 3:
                    stream = new DataInputStream(openPath(columnCount));
                    readFrameData(stream);
                    stream.close();
                    break;
                case 4:
                    initActorStates();
                    clearHistory();
                    reloadState();
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
        }
    }

    // Empties the ground marks, the effects and the flash of the last race.
    private static void clearHistory() {
        resetFrameCounter();
        resetPopQueue();
        resetShakeY();
    }

    /**
     * The race view: drawn straight to the screen over the 146 lines above the HUD, cleared to the
     * sky colour each frame, and the course's tiles turned into chunks.
     */
    private static void reloadState() {
        initScene(true);
        setDirtyFlags(true, 0x7BC5);
        setViewport(0, 0, 128, 146);
        buildTileGrid();
    }

    /**
     * Drops the map and tile arrays so they can be collected between races.
     */
    private static void clearData() {
        dataA = null;
        dataB = null;
        audioData = null;
    }

    /**
     * Reads the map number, the lap count, one byte that is skipped, the three section flags, then
     * the start lines, the trigger lines and the two route tables.
     */
    private static final void readHeader(DataInputStream stream) throws IOException {
        combo = stream.readUnsignedByte();
        lives = stream.readUnsignedByte();
        stream.readUnsignedByte();
        cellFlags[0] = stream.readUnsignedByte() != 0;
        cellFlags[1] = stream.readUnsignedByte() != 0;
        cellFlags[2] = stream.readUnsignedByte() != 0;
        readListSection(stream);
        readHudLayout(stream);
        readCellIndex(stream);
        readCellValues(stream);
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
    private static int[] imageInfo = new int[33];
    private static final short[][] images2 = new short[0][];
    public static int lives2;
    public static int baseWidth;
    public static byte[] colorBuffer;
    /**
     * Number of trigger segments in hudLayout.
     */
    private static int hudAlpha;
    /**
     * Five ints per trigger: an id byte and the segment's end points.
     */
    private static int[] hudLayout;

    private static int shakeX;
    private static int shakeY;
    private static int shakeTime;
    private static int flashAlpha;
    private static int flashTime;
    private static int bounceY;
    private static int bounceTime;
    private static int recoil;
    /**
     * Four ints per queued ground line: both end points' x and z.
     */
    private static final int[] sqrtTable = new int[64 * 4];
    /**
     * The colour of each queued ground line.
     */
    private static final int[] reciprocalTable = new int[64];
    /**
     * The slot of the oldest ground line.
     */
    private static int ticks;
    /**
     * How many ground lines are queued, at most 64.
     */
    private static int frameCounter;
    /**
     * Kind of each effect slot; 0 marks it free.
     */
    private static byte[] rleBuffer;
    /**
     * Frames each effect has shown.
     */
    private static final byte[] nibbleBuffer = new byte[16];
    private static final int[] mixA = new int[16];
    private static final int[] mixB = new int[16];
    private static int lastFrame;
    /**
     * The current course number.
     */
    public static int ammoCount;
    /**
     * Slot numbers of the contestants in rank order; sortActors reorders it.
     */
    private static int[] bulletTimers;
    public static boolean bossActive;
    /**
     * Ticks since the race phase last changed.
     */
    private static int phaseTicks;
    /**
     * raceTime when the player last finished a lap.
     */
    public static int lastSplitTime;
    private static int[] dealerIds;
    private static int[][] levelProgress;
    private static int[][] maxTimes;
    public static int[] dataG;
    public static int[][] dataH;
    private static int[] scoreCache;
    public static int cameraY;

    /**
     * Reads the trigger segments and keeps the largest id in gameState.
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
     * Returns the id of the first trigger segment within radius z of (x, y), or -1.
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

    /**
     * Reads three ints per route point.
     */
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
     * Reads groups of int pairs; a count of 0 returns before anything is allocated, leaving the
     * old arrays.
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

    /**
     * The next group index, wrapping to 0 after the last.
     */
    public static final int nextCell(int i) {
        return (i + 1) % cellCount2;
    }

    /**
     * A random entry index for group i; the group must hold at least one entry.
     */
    public static final int randomCellValue(int i) {
        return randomRange(0, cellValues[i]);
    }

    /**
     * Reads the tile set number, whose file is resource 63 + that number, the three section
     * heights, then the bodies.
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
     * Reads the tile grid and the two corner grids, section by section, skipping the parts of
     * unused sections. Example: width 10 and heights 4, 3, 5 with the middle section unused give 9
     * rows. Tiles: read 40, skip 30, read 50. Corners: read 55, skip 33, read 55, since section 0
     * carries the extra corner row.
     */
    private static final void readMapData(DataInputStream in) throws IOException {
        bestScore = in.readUnsignedByte();
        mapHeight = in.readUnsignedByte();
        int h = 0;
        for (int i = frameDelays.length; --i >= 0;) {
            if (cellFlags[i]) {
                h += frameDelays[i];
            }
        }
        mapHeight = h;
        dataA = new byte[bestScore * mapHeight];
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
     * Reads the per-tile-type texture cell (plus one) and attribute byte tables.
     */
    private static final void readFrameData(DataInputStream in) throws IOException {
        frameIndex = in.readUnsignedShort();
        in.readFully(dataB = new byte[frameIndex]);
        in.readFully(audioData = new byte[frameIndex]);
    }

    /**
     * Converts 16.16 map coordinates to a tile and returns the low nibble of its attribute. Off
     * the map it reports 15.
     */
    public static final int tileLowNibble(int x, int y) {
        int col = x >> 16;
        int row = y >> 16;
        if (col < 0 || col >= bestScore || row < 0 || row >= mapHeight) {
            return 15;
        }
        return audioData[dataA[bestScore * row + col] & 255] & 15;
    }

    /**
     * The high nibble of the tile's attribute, or 0 off the map.
     */
    public static final int tileHighNibble(int x, int y) {
        int col = x >> 16;
        int row = y >> 16;
        if (col < 0 || col >= bestScore || row < 0 || row >= mapHeight) {
            return 0;
        }
        return (audioData[dataA[bestScore * row + col] & 255] & 240) >> 4;
    }

    /**
     * Gives the direction of (dx, dy) in fixed-point degrees: +y is 180, -y is 0, +x is 270 and -x
     * is 90. A vector whose squared length rounds to 0 in 16.16 returns 0, which also keeps
     * normalizeVector from dividing by zero.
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
     * The forward turn from one angle to another. Example: from 350 to 10 degrees is 20 degrees.
     */
    public static final int forwardDistance(int from, int to) {
        return from > to ? 360 * 65536 + to - from : to - from;
    }

    public static final int normalizeAngle(int a) {
        return wrapInt(a, 0, 360 * 65536);
    }

    /**
     * Returns the section holding a 16.16 row; a row on a boundary counts to the earlier section.
     * Example: heights 4, 3, 5 put row 4 in section 0 and row 5 in section 1.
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
     * Removes the height of each unused section lying wholly above the value. Example: heights 4,
     * 3, 5 with section 1 unused move row 8 up to row 5.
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
     * The texture cell of a tile; the table stores cells plus one.
     */
    private static int tileIndexAt(int col, int row) {
        return (dataB[dataA[bestScore * row + col] & 255] & 255) - 1;
    }

    private static int defaultValue() {
        return 0;
    }

    /**
     * The brightness at a tile corner, or 0 off the map; corners run one past the last tile.
     */
    private static int mapShadeAt(int x, int y) {
        if (x < 0 || x > bestScore || y < 0 || y > mapHeight) {
            return 0;
        }
        return mapData[y * (bestScore + 1) + x] & 255;
    }

    /**
     * Corner height in 16.16: the stored byte less 128, in steps of 1/32 tile. Example: 160 gives
     * 32 / 32 = 1.0 tile.
     */
    private static int mapShadeOffset(int x, int y) {
        return ((colorBuffer[y * (bestScore + 1) + x] & 255) - 128) * 65536 / 32;
    }

    private static void resetShakeY() {
        shakeY = 0;
    }

    /**
     * Shows countdown shape mode for 1000 ms.
     */
    public static final void startShake(int mode) {
        shakeX = mode;
        shakeY = 1000;
    }

    /**
     * Draws the shape at a size following a half sine over its second, growing and then shrinking,
     * centred on the 128x146 view.
     */
    private static void drawShake(Graphics g) {
        if (shakeY <= 0) {
            return;
        }
        int warp = Math.min(128, 146) * 65536 / 3;
        // Scale follows a half sine wave over the remaining countdown.
        int scale = mulFixed(sinFixed((int) (11796480L * shakeY / 1000L)), warp);
        bounceY = scale;
        shakeTime = scale;
        flashAlpha = flashTime = 0;
        // Centres the shape: half of what its size leaves of the view width and height.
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
     * Builds the shapes from rectangles in a unit square. Mode 0 draws three full bars plus the
     * right half (a 3), mode 1 three bars with top-right and bottom-left quarters (a 2), mode 2
     * one centre column (a 1), and mode 3 a column with a dot below.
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
     * Maps a unit-square rectangle through the scale and offset set by drawShake. Example: at a
     * 30-pixel size, (0, 0, 65536, 10922) becomes a bar 30 pixels wide and 5 high.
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
        int index = (ticks + frameCounter) % 64;
        reciprocalTable[index] = color;
        index <<= 2;
        sqrtTable[index] = x1;
        sqrtTable[++index] = y1;
        sqrtTable[++index] = x2;
        sqrtTable[++index] = y2;
        // Until 64 lines are held the count grows; then the oldest slot moves on, so the newest
        // line replaces it.
        if (frameCounter < 64) {
            frameCounter++;
        } else {
            ticks = (ticks + 1) % 64;
        }
    }

    /**
     * Draws the queued lines from the oldest, projecting both ends onto the ground plane; lines
     * with an end that cannot be projected are skipped.
     */
    private static void drawLineQueue(Graphics g) {
        for (int i = ticks, n = frameCounter; --n >= 0; i = (i + 1) % 64) {
            g.setColor(reciprocalTable[i]);
            int j = i << 2;
            int[] projected = { sqrtTable[j], 0, sqrtTable[++j] };
            int[] projected2 = { sqrtTable[++j], 0, sqrtTable[++j] };
            if (projectToScreen(projected) && projectToScreen(projected2)) {
                g.drawLine(projected[0], projected[1], projected2[0], projected2[1]);
            }
        }
    }

    /**
     * A new kind array empties every effect slot.
     */
    private static void resetPopQueue() {
        lastFrame = 0;
        rleBuffer = new byte[16];
    }

    /**
     * Writes to the next of 16 slots in turn, replacing whatever effect was there.
     */
    public static final void enqueueBullet(byte kind, int x, int z) {
        rleBuffer[lastFrame] = kind;
        mixA[lastFrame] = x;
        mixB[lastFrame] = z;
        nibbleBuffer[lastFrame] = 0;
        lastFrame = (lastFrame + 1) % 16;
    }

    /**
     * Draws each active effect from image set 12 at its projected point, frame (kind − 1) × 3 +
     * step, advancing one step per paint.
     */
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
                drawFrameAligned(set, g, (kind - 1) * 3 + step, p[0], p[1], 3);
            }
        }
    }

    /**
     * The length of (x, z) in 16.16.
     */
    private static int distanceFixed(int x, int z) {
        return sqrtFixed((int) (((long) x * (long) x + (long) z * (long) z) >> 16));
    }

    /**
     * Squared length in 16.16, computed in long so the squares cannot overflow.
     */
    private static int squaredLength(int x, int z) {
        return (int) (((long) x * (long) x + (long) z * (long) z) >> 16);
    }

    /**
     * Scales the vector to length 1.0; a zero length throws ArithmeticException.
     */
    private static void normalizeVector(int[] v) {
        int d = distanceFixed(v[0], v[1]);
        v[0] = (int) (((long) v[0] << 16) / (long) d);
        v[1] = (int) (((long) v[1] << 16) / (long) d);
    }

    /**
     * Solves for both segment parameters and accepts them within [0, 1], ends included. Parallel
     * segments report no intersection.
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
     * Course names, strings 90 to 119, one per course 0 to 29.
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
     * Entry row of course col in costTable.
     */
    public static final int costAt(int col, int row) {
        return costTable[row + 3 * col];
    }

    private static int costForLevel(int level, int kind) {
        return costAt(level, kind);
    }

    /**
     * Makes course level the current course, sets the race type and copies the contestants in slot
     * order. The best lap starts at Integer.MAX_VALUE so the first lap sets it.
     */
    private static void initActors(int level, Actor[] source) {
        ammoCount = level;
        goldCount = (counter >= 3) ? (3 + (counter - 3)) : iconData[level];
        raceTime = 0;
        lastSplitTime = 0;
        angle = Integer.MAX_VALUE;
        bullets = new Actor[source.length];
        bulletTimers = new int[source.length];
        for (int i = source.length; --i >= 0;) {
            bullets[i] = source[i];
            bulletTimers[i] = i;
        }
    }

    private static int getRacePhase() {
        return racePhase;
    }

    /**
     * Loads the current course with variant 0, the full load.
     */
    private static void initCurrentLevel() {
        initLevel(ammoCount, 0);
    }

    /**
     * Resets phaseTicks so each phase times itself from 0.
     */
    private static final void setRacePhase(int state) {
        racePhase = state;
        phaseTicks = 0;
    }

    /**
     * Sets up each contestant, counts those whose kind is not 2, and hands the bodies of the first
     * that many to the physics.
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
        setRacePhase(0);
    }

    /**
     * Steps the race. Phase 0 waits, unless the race is single-phone. The countdown shows 3, 2 and
     * 1, one every 12 ticks (about a second at 83 ms). Phase 5 updates every contestant, and 24
     * ticks after the player finishes the race ends. Physics runs in every phase; the clock runs
     * from phase 5 on.
     */
    private static void updateRace() {
        if (racePhase == 0) {
            if (goldCount < 3) {
                setRacePhase(1);
            }
        } else if (racePhase == 1) {
            setRacePhase(2);
            startShake(0);
        } else if (racePhase == 2) {
            if (++phaseTicks > 12) {
                setRacePhase(3);
                startShake(1);
            }
        } else if (racePhase == 3) {
            if (++phaseTicks > 12) {
                setRacePhase(4);
                startShake(2);
            }
        } else if (racePhase == 4) {
            if (++phaseTicks > 12) {
                startRace();
            }
        } else if (racePhase == 6) {
            if (++phaseTicks > 24) {
                beginEnding();
            }
        } else if (racePhase == 5) {
            for (int i = bullets.length; --i >= 0;) {
                bullets[i].update();
            }
        }
        stepPhysics();
        if (racePhase >= 5) {
            raceTime += 83;
        }
    }

    /**
     * Starts every contestant at once, then enters phase 5.
     */
    private static final void startRace() {
        for (int i = bullets.length; --i >= 0;) {
            bullets[i].start();
        }
        setRacePhase(5);
    }

    /**
     * finishTime snapshots the clock at the moment the player stops.
     */
    private static void finishPlayerRace() {
        // The final lap is counted toward the best lap.
        finishTime = raceTime;
        commitScoreDelta();
        if (goldCount != 2) {
            for (int i = bullets.length; --i >= 0;) {
                if (bullets[i].kind == 1 || bullets[i].kind == 2) {
                    bullets[i].finish();
                }
            }
        } else if (goldCount == 2) {
            // In race type 2, each type-1 contestant placed behind the player gets its time
            // mirrored around the player's finish.
            for (int thr = rankOf(activeState()), i = bullets.length; --i >= 0;) {
                if (bullets[i].kind == 1 && bullets[i].body.rank > thr) {
                    // Actors ranked behind the player get their time mirrored around the snapshot,
                    // so finishTime 1000 turns time 1200 into 800.
                    bullets[i].body.time = 2 * finishTime - bullets[i].body.time;
                }
            }
        }
        sortActors();
        setRacePhase(6);
    }

    /**
     * In two-phone races the link code ends the race instead, so both phones stop together.
     */
    private static final void beginEnding() {
        setRacePhase(7);
        if (goldCount < 3) {
            endRace();
        }
    }

    /**
     * Phase 8 stops link polling before the results are recorded.
     */
    private static final void endRace() {
        racePhase = 8;
        finishCourse();
    }

    /**
     * The win cheat gives the player a time 1 to 1999 ms under the course's record entry; the lose
     * cheat gives one 10 ms over its limit, which in race type 2 is twice the record entry.
     */
    private static void forcePlayerFinish(boolean byLast) {
        Actor d = activeState();
        d.lap = lives;
        d.section = 0;
        int lo = costAt(ammoCount, 0);
        int hi = costAt(ammoCount, 2);
        if (goldCount == 2) {
            hi = 2 * lo;
        }
        d.time = byLast ? (lo - randomRange(1, 2000)) : (hi + 10);
        onCarFinished(d);
    }

    /**
     * The contestants' times, in rank order.
     */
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
     * Each pass over i compares every later slot j with i and swaps when j's car is ahead. Ranks
     * are then the final slot positions, so the car in slot 0 is ranked first.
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
     * More laps lead; on equal laps the further section leads, then the lower time.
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

    /**
     * Returns the first contestant, from the last slot back, that isPlayer reports.
     */
    private static Actor findActiveActor() {
        for (int i = bullets.length; --i >= 0;) {
            if (bullets[i].isPlayer()) {
                return bullets[i];
            }
        }
        return null;
    }

    private static Actor activeState() {
        return findActiveActor().body;
    }

    public static final void onCarFinished(Actor handler) {
        if (handler.owner.isPlayer()) {
            finishPlayerRace();
        }
    }

    /**
     * Each player lap shows shape 2 − lap and records its lap time.
     */
    public static final void onCarLapDone(Actor handler) {
        if (handler.owner.isPlayer()) {
            startShake(2 - handler.lap);
            commitScoreDelta();
        }
    }

    /**
     * Records a lap time and keeps the smallest in angle. Example: splits at 30000 and 58000 ms
     * give 30000 then 28000, so 28000 stays.
     */
    private static final void commitScoreDelta() {
        int d = raceTime - lastSplitTime;
        lastSplitTime = raceTime;
        if (d < angle) {
            angle = d;
        }
    }

    /**
     * Penalties count only while racing.
     */
    public static final void addTimePenalty(int i) {
        if (racePhase == 5) {
            raceTime += i;
        }
    }

    /**
     * Does nothing once the race has ended; otherwise it runs the host or the joining side.
     */
    private static int pollNetwork() {
        if (racePhase == 8) {
            return 0;
        }
        int r = (goldCount == 3) ? pollAsHost() : pollAsClient();
        return r;
    }

    /**
     * Waits up to 3 s for the joining phone's keys and applies them to car 1. A timeout before the
     * start is not an error. It then sends either both cars' state (type 3) or, once car 1 has
     * finished in the ending phase, an end message (type 5), and ends the race.
     */
    private static int pollAsHost() {
        byte[] msg;
        int r;
        if ((r = receiveBytes(msg = new byte[41], 3000L)) != 0) {
            if (racePhase == 0 && r == 7) {
                return 0;
            }
            return r;
        }
        Actor z;
        (z = bullets[1].body).keysHeld = msg[1];
        z.keysPressed = msg[2];
        if (racePhase == 0) {
            setRacePhase(1);
        }
        byte[] reply = new byte[41];
        if (racePhase == 7 && bullets[1].body.hasFinished()) {
            reply[0] = 5;
            if ((r = sendBytes(reply)) != 0) {
                return r;
            }
            endRace();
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
     * Moves its own car locally, sends its keys (type 4) and waits up to 3 s for the host. A type
     * 3 reply overwrites both cars and starts the countdown; type 5 ends the race; anything else
     * is reported as error 6.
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
            if (racePhase == 0 && r == 7) {
                return 0;
            }
            return r;
        }
        if (reply[0] == 3) {
            readPlayerFrom(bullets[0].body, reply, 1);
            readPlayerFrom(bullets[1].body, reply, 21);
            if (racePhase == 0) {
                setRacePhase(1);
            }
            return 0;
        }
        if (reply[0] == 5) {
            endRace();
            return 0;
        }
        return 6;
    }

    /**
     * Series names, strings 120 to 122.
     */
    private static String getFrameLabel(int index) {
        String[] labels = { getString(120), getString(121), getString(122) };
        return labels[index];
    }

    /**
     * Builds fresh records: each stat's best reach, every course locked except the first of series
     * 0 and 1, record times from costTable, four skill points per mode (21 in the two-phone modes)
     * and empty stat allotments.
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
        levels = new int[animTable.length][];
        matrix = new int[5][];
        qualifier = new int[5][];
        teamStats = new int[5][];
        for (int i = 5; --i >= 0;) {
            teamStats[i] = new int[4];
        }
        for (int l1 = animTable.length; --l1 >= 0;) {
            int l2 = animTable[l1].length;
            levels[l1] = new int[animTable[l1].length];
            fillArray(levels[l1], -1);
            matrix[l1] = new int[animTable[l1].length];
            qualifier[l1] = new int[animTable[l1].length];
            for (int i = l2; --i >= 0;) {
                int l4 = animTable[l1][i];
                matrix[l1][i] = costForLevel(l4, 0);
                qualifier[l1][i] = costForLevel(l4, 1);
            }
        }
        (levels[1])[0] = (levels[0])[0] = 0;
        dealerIds = new int[5];
        scores = new int[5];
        fillArray(scores, 4);
        scores[3] = scores[4] = 21;
        scoreCache = new int[5];
    }
	private static int[] frameData = new int[33];
	private static int[] menuValues = new int[8];
	private static final byte[][] fontData = new byte[2][];
	private static final byte[][] fontWidths = new byte[2][];
	private static String[] textLines = null;
	private static final byte[] soundStates = new byte[5];
	private static final Object[] sounds = new Object[5];
	private static int currentSound = -1;
	private static final int[] counters = new int[8];
	private static final short[][] glyphOffsets = new short[2][];
	private static final int[][] glyphWidths = new int[2][];
	private static final Image[][] glyphImages = new Image[2][];
	private static final int[] layout = new int[24];
	private static int cheatPosition;
	private static final boolean[] cheatFlags = new boolean[0];
	public static int tick;
	public static int transition;
	private static int targetScreen;
	private static int targetItem;
	private static int idleTime;
	public static int animating;
	private static final int[] pageTextIds = {140, 141, 142, 143, 144};
	private static final int[] maps = {11, 1, 2, 3, 10};
	private static final int[] mapIndex = {6, 7, 2, 3, 4, 5};
	private static final int[] spriteIds = {40, 41, 43, 44, 45};
	private static final int[] errorScreens = {303, 304};
	private static int cursorX;
	private static int cursorY;
	private static int listSize;
	private static int listOffset;
	private static int itemHeight;
	private static int visibleItems;
	private static int scrollPos;
	private static int scrollMax;
	private static int textX;
	private static int textY;
	private static int textWidth;
	private static final int[] rankOrder = new int[8];
	public static final int[] positions = new int[8];
	private static String[][] rankNames = new String[8][2];
	private static int[][] rankValues = new int[8][2];
	public static int frameTime;
	public static byte[] levelData;
	public static final byte[] courseTypes = {0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2};
	public static boolean disconnectAsked;
	public static int raceStage;
	public static int morecontext;
	public static int offset;
	// Points for places 1 to 4
	public static final int[] cost = {3, 2, 1, 0};
	// Points the first three, six and nine courses of a series must have earned
	public static final byte[] requiredCost = {5, 11, 18};
	// Per course of a series, per car, the opponents' four stat points
	public static final byte[] dealerWeights = {
		2, 0, 0, 0, 0, 2, 0, 0, 0, 0, 2, 0, 0, 0, 0, 2,
		3, 1, 0, 1, 1, 3, 1, 0, 0, 1, 3, 1, 1, 0, 1, 3,
		3, 1, 0, 1, 1, 3, 1, 0, 0, 1, 3, 1, 1, 0, 1, 3,
		4, 2, 1, 2, 2, 4, 2, 1, 1, 2, 4, 2, 2, 1, 2, 4,
		4, 2, 1, 2, 2, 4, 2, 1, 1, 2, 4, 2, 2, 1, 2, 4,
		5, 3, 2, 3, 3, 5, 3, 2, 2, 3, 5, 3, 3, 2, 3, 5,
		5, 3, 2, 3, 3, 5, 3, 2, 2, 3, 5, 3, 3, 2, 3, 5,
		6, 4, 3, 4, 4, 6, 4, 3, 3, 4, 6, 4, 4, 3, 4, 6,
		6, 4, 3, 4, 4, 6, 4, 3, 3, 4, 6, 4, 4, 3, 4, 6,
		7, 5, 4, 5, 5, 7, 5, 4, 4, 5, 7, 5, 5, 4, 5, 7,
		7, 5, 4, 5, 5, 7, 5, 4, 4, 5, 7, 5, 5, 4, 5, 7,
		8, 6, 5, 6, 6, 8, 6, 5, 5, 6, 8, 6, 6, 5, 6, 8};
	/**
	 * Per series and course: -1 locked, 0 open, 1 to 4 the best place.
	 */
	private static int[][] levels;
	/**
	 * Best lap per series and course; the best time is kept in matrix.
	 */
	private static int[][] qualifier;
	/**
	 * The contestant being set up or awarded.
	 */
	private static int currentPos;
	/**
	 * The course position in the current series.
	 */
	private static int selectedCourse;
	/**
	 * True when the last course of the series was just won for the first time.
	 */
	private static boolean seriesComplete;
	/**
	 * Messages for courses unlocked by the last race; scrollAccum counts them.
	 */
	public static String[] powerNames;
	public static int scrollAccum;
	public static int[][] teamStats;
	/**
	 * The contestants of the next race.
	 */
	private static Actor[] pidPool;
	/**
	 * Lock held while the received message is copied and cleared.
	 */
	private static Object primaryObject = new Object();
	/**
	 * receiveBytes waits on this lock for a message.
	 */
	private static Object loadLock = new Object();
	/**
	 * The latest received message, or null once taken.
	 */
	private static volatile byte[] primaryList;
	private static L2CAPConnectionNotifier notifier;
	private static int previousDiscoverable;
	public static AffineTrans transform;

	private static void addPlayerScore(int value) {
		scores[counter] += value;
	}

	private static void setPlayerScore(int value) {
		scores[counter] = value;
	}

	private static int getPlayerScore() {
		return scores[counter];
	}

	/**
	 * Marks every course of every series as won in first place.
	 */
	private static void advanceAllLevels() {
		for (int i = levels.length - 1; i >= 0; --i) {
			fillArray(levels[i], 1);
		}
	}

	/**
	 * Record entries for a course position: best time and best lap. The two-phone modes use series
	 * 1.
	 */
	private static int[] getCourseTimes(int level) {
		if (counter >= 3) {
			return new int[] {matrix[1][level], qualifier[1][level]};
		} else {
			return new int[] {matrix[counter][level], qualifier[counter][level]};
		}
	}

	/**
	 * The player is contestant 0 in the single-phone modes.
	 */
	private static Actor getCurrentNode() {
		return pidPool[0].body;
	}

	/**
	 * Opens a mode on its stored course. The joining phone waits for the host's course; every
	 * other mode plays the transition that opens the course picker.
	 */
	private static void enterCourse(int contextOffsetIn) {
		counter = contextOffsetIn;
		selectedCourse = dealerIds[counter];
		if (counter == 4) {
			showLinkWait();
		} else {
			startAnimation(29, 208, 2);
		}
	}

	/**
	 * Opens the picker on the stored course. The host gets series 1 with every course open (places
	 * 0); the series modes use their own place tables.
	 */
	private static void beginCourseRun() {
		dialogCount = 1;

		if (counter == 3) {
			showCourseSelectScreen(selectedCourse, animTable[1], new int[animTable[1].length], 1);
		} else {
			showCourseSelectScreen(selectedCourse, animTable[counter], levels[counter], counter);
		}
	}

	/**
	 * Step 2: the waiting message, while the protocol trades the course.
	 */
	private static void showLinkWait() {
		dialogCount = 2;
		showTextScreen(18, getString(75), 1, 4);
	}

	/**
	 * Stored per mode so the picker reopens on the same course.
	 */
	private static void setSelectedCourse(int contextOffset) {
		// Save this for later
		dealerIds[counter] = contextOffset;
		selectedCourse = contextOffset;
	}

	/**
	 * The host waits for the link first; every other mode goes to car selection.
	 */
	private static void advanceStage() {
		if (counter == 3) {
			showLinkWait();
		} else {
			startTournamentStage();
		}
	}

	/**
	 * Two-phone races have two contestants: this phone's car (type 0) and the other phone's (type
	 * 3 on the host, type 4 when joining). Series races have four: the player and three opponents.
	 */
	private static void buildContestants() {
		if (counter >= 3) {
			pidPool = new Actor[2];
			if (counter == 3) {
				pidPool[0] = new Actor();
				pidPool[0].setType(0);

				pidPool[1] = new Actor();
				pidPool[1].setType(3);
			} else {
				pidPool[0] = new Actor();
				pidPool[0].setType(4);

				pidPool[1] = new Actor();
				pidPool[1].setType(0);
			}
		} else {
			pidPool = new Actor[4];
			for (int i = 4; --i >= 0;) {
				pidPool[i] = new Actor();
				if (i == 0) {
					pidPool[i].setType(0);
				} else {
					int id;
					// The opponents are type 1 on type-2 courses and type 2 otherwise.
					if (courseTypes[animTable[counter][selectedCourse]] == 2) {
						id = 1;
					} else {
						id = 2;
					}

					pidPool[i].setType(id);
				}
			}
		}
	}

	/**
	 * Starts car selection from the first contestant.
	 */
	private static void startTournamentStage() {
		buildContestants();
		dialogCount = 3;
		currentPos = -1;
		processNextContestant();
	}

	/**
	 * Goes through the contestants: those isFull reports get the car picker (code 209), whose
	 * choice returns through addNode; types 3 and 4 are skipped; the rest take the car after the
	 * previous contestant's, so car 3 is followed by car 0. After the last one the stat awards
	 * begin.
	 */
	private static final void processNextContestant() {
		if (++currentPos >= pidPool.length) {
			beginAwardPhase();
		} else {
			Actor node;
			if ((node = pidPool[currentPos]).isFull()) {
				startAnimation(29, 209, 1);
			} else {
				if (node.id == 4) {
					processNextContestant();
				} else if (node.id == 3) {
					processNextContestant();
				} else {
					addNode(wrapInt(pidPool[currentPos - 1].body.id + 1, 0, 4));
				}
			}
		}
	}

	/**
	 * Opens the car picker on the car last chosen in this mode.
	 */
	private static void showCourseDetails() {
		showCarSelectScreen(scoreCache[counter]);
	}

	private static void setTeamId(int car) {
		scoreCache[counter] = car;
	}

	/**
	 * Gives the current contestant car id, then moves to the next.
	 */
	private static void addNode(int id) {
		Actor pid = new Actor();
		pid.setId(id);
		pidPool[currentPos].attachChild(pid);

		processNextContestant();
	}

	private static void beginAwardPhase() {
		dialogCount = 4;
		currentPos = -1;
		applyNextAward();
	}

	/**
	 * Goes through the contestants again: those isFull reports open the tuning screen with this
	 * mode's points; types 3 and 4 are skipped; the rest get fixed stats. Then the race is
	 * prepared.
	 */
	private static void applyNextAward() {
		if (++currentPos >= pidPool.length) {
			showPostResults();
		} else {
			Actor node;
			if ((node = pidPool[currentPos]).isFull()) {
				setPendingRequest(pidPool[currentPos].body.id, teamStats[counter]);
				startAnimation(29, 210, 1);
			} else {
				if (node.id == 4) {
					applyNextAward();
				} else if (node.id == 3) {
					applyNextAward();
				} else {
					applyResultBytes();
				}
			}
		}
	}

	private static final void applyResultBytes() {
		int[] result = new int[4];
		// Looks up four stat points by course and car. Example: course 1 and car 2 read entries 24
		// to 27, which are 0, 1, 3, 1.
		int index = selectedCourse * 16 + pidPool[currentPos].body.id * 4;
		for (int i = 4; --i >= 0;) {
			result[i]  = dealerWeights[index + i];
		}
		pidPool[currentPos].body.setStats(result);

		applyNextAward();
	}

	/**
	 * Writes the remaining points back and gives the car its allotment.
	 */
	private static void applyStatsToCurrent() {
		commitSkillPoints();
		pidPool[currentPos].body.setStats(bonusValues);
	}

	/**
	 * The host and joining phones wait here while the protocol swaps cars; the series modes go
	 * straight on.
	 */
	private static void showPostResults() {
		dialogCount = 5;
		if (counter >= 3) {
			showTextScreen(18, getString(75), 1, 4);
		} else {
			showFinalScreen();
		}
	}

	private static void showFinalScreen() {
		dialogCount = 15;
		if (counter >= 3) {
			showTextScreen(18, getString(75), 1, 4);
		} else {
			showRoster();
		}
	}

	/**
	 * Sets up the race on the chosen course and starts it through code 30.
	 */
	private static void showRoster() {
		dialogCount = 6;
		if (counter >= 3) {
			initActors(animTable[1][selectedCourse], pidPool);
		} else {
			initActors(animTable[counter][selectedCourse], pidPool);
		}
		startAnimation(29, 30, 1);
	}

	/**
	 * In the series modes the places and times are updated before the records are saved.
	 */
	private static void finishCourse() {
		if (counter < 3) {
			updateCourseTime();
		}

		// Save the record
		saveRecords();
		showCourseComplete();
	}

	private static String describeItem(int slot , int item2) {
		return formatArgs(getString(123), new String[] {getFrameLabel(slot), Integer.toString(item2 + 1), getLabelAt(animTable[slot][item2] )});
	}

	/**
	 * Builds the reasons a course is locked: the course before it unplaced and, at the start of
	 * each group of three, too few points. In series 2 it also lists courses of series 0 and 1
	 * that are still locked.
	 */
	private static String describeItemsForSlot(int slot, int item2) {
		StringBuffer output = new StringBuffer();
		// Check on the previous course
		if (item2 != 0 && isIncomplete(slot, item2 - 1)) {
			output.append(format1(getString(124), describeItem(slot, item2 - 1)) + "\n");
		}
		// Start of sequence
		if (item2 % 3 == 0) {
			// Check if their running total is sufficient
			if (item2 != 0 && !hasEnoughCost(slot, item2)) {
				output.append(format2(getString(125), Integer.toString(requiredCost[item2 / 3 - 1]), Integer.toString(sumCost(slot, item2))) + "\n");
			}
			if (slot == 2 && item2 != 9) {
				if (isLocked(0, item2 + 3)) {
					output.append(format1(getString(126), describeItem(0, item2 + 3)) + "\n");
				}
				if (isLocked(1, item2 + 3)) {
					output.append(format1(getString(126), describeItem(1, item2 + 3)) + "\n");
				}
			}
		}
		return output.toString();
	}

	/**
	 * Stores a better place and pays only the gain in points. Example: third place (1 point)
	 * improved to first (3 points) adds 2. The race's time and best lap then replace the records
	 * when lower.
	 */
	private static final void updateCourseTime() {
		int slot = rankOf(getCurrentNode()) + 1;
		int currentSlot;
		if ((currentSlot = levels[counter][selectedCourse]) < 1 || slot < currentSlot) {
			levels[counter][selectedCourse] = slot;
			int cost0 = cost[slot - 1];
			// Only the difference to the earlier result is paid
			if (currentSlot > 0) {
				cost0 -= cost[currentSlot - 1];
			}
			addPlayerScore(cost0);
		}

		// Save the best times
		int bestLap = matrix[counter][selectedCourse];
		int bestX2 = qualifier[counter][selectedCourse];
		if (finishTime < bestLap) {
			matrix[counter][selectedCourse] = finishTime;
		}
		if (angle < bestX2) {
			qualifier[counter][selectedCourse] = angle;
		}

		seriesComplete = false;
		powerNames = new String[2];
		scrollAccum = 0;

		// Update starting position for next course
		int nextContext;
		// After the last course, the series counts as complete only when first place is newly
		// reached. Otherwise the next course opens if it is locked, except at the start of a group
		// of three.
		if ((nextContext = selectedCourse + 1) == animTable[counter].length) {
			seriesComplete = (currentSlot != 1 && slot == 1);
		} else if(nextContext % 3  != 0 && isLocked(counter, nextContext)) {
			clearEntry(counter, nextContext);
		}

		// In series 0 and 1, a group of three opens when the course before it is placed and the
		// points before it reach the group's requirement.
		if (counter != 2) {
			for (int i = 9; i > 0; i -= 3) {
				// Check if a set started
				if (!isIncomplete(counter, i - 1) && isLocked(counter, i)
					&& hasEnoughCost(counter, i)) {
					unlockEntry(counter, i);
				}
			}
		}

		// Series 2 opens one group at a time, each waiting for the matching groups of series 0 and
		// 1.
		if (isLocked(2, 0)) {
			if (isLocked(0, 3) || isLocked(1, 3)) {
				// Do nothing
			} else {
				unlockEntry(2, 0);
			}
		} else if(isLocked(2, 3)) {
			if (isIncomplete(2, 2) || !hasEnoughCost(2, 3) || isLocked(0, 6)
				|| isLocked(1, 6)) {
				// Do nothing
			} else {
				unlockEntry(2, 3);
			}
		} else if(isLocked(2, 6)) {
			if (isIncomplete(2, 5) || !hasEnoughCost(2, 6) || isLocked(0, 9)
				|| isLocked(1, 9)) {
				// Do nothing
			} else {
				unlockEntry(2, 6);
			}
		} else if(isLocked(2, 9)) {
			if (isIncomplete(2, 8) || !hasEnoughCost(2, 9)) {
				// Do nothing
			} else {
				unlockEntry(2, 9);
			}
		}
	}

	private static final boolean isIncomplete(int slot, int item2) {
		return levels[slot][item2] <= 0;
	}

	private static final boolean isLocked(int slot, int item2) {
		return levels[slot][item2] == -1;
	}

	private static final void clearEntry(int slot, int item2) {
		levels[slot][item2] = 0;
	}

	private static final void unlockEntry(int slot, int item2) {
		clearEntry(slot, item2);
		powerNames[scrollAccum++] = describeItem(slot, item2);
	}

	/**
	 * Adds the points of every placed course before item2. Example: places 1, 2, 0 give 3 + 2 = 5,
	 * enough for the first requirement of 5.
	 */
	private static final int sumCost(int slot, int item2) {
		int sumCost = 0;
		for (int j = item2; --j >= 0;) {
			int i2;
			if ((i2 = levels[slot][j]) > 0) {
				sumCost += cost[i2 - 1];
			}
		}
		return sumCost;
	}

	/**
	 * item2 must be 3, 6 or 9, the starts of groups after the first.
	 */
	private static final boolean hasEnoughCost(int slot, int item2) {
		return sumCost(slot, item2) >= requiredCost[item2 / 3 - 1];
	}

	/**
	 * Step 7: the results follow through code 212, which unloads the race.
	 */
	private static final void showCourseComplete() {
		dialogCount = 7;
		startAnimation(29, 212, 3);
	}

	/**
	 * Two-phone modes go straight back to their course picker; otherwise new unlocks are listed
	 * first.
	 */
	private static void onNextPressed() {
		if (counter >= 3) {
			enterCourse(counter);
		} else if (scrollAccum > 0) {
			showUnlockPrompt();
		} else {
			continueNext();
		}
	}

	private static void showUnlockPrompt() {
		dialogCount = 8;
		startAnimation(29, 213, 1);
	}

	private static void confirmStep() {
		continueNext();
	}

	private static final int getCourseLength() {
		return animTable[counter].length;
	}

	private static final void continueNext() {
		advanceCourse();
	}

	/**
	 * After the last course, a newly completed series gets its end screen; otherwise the picker
	 * returns. Elsewhere the picker moves on when the next course is open.
	 */
	private static void advanceCourse() {
		int nextContext;
		if ((nextContext = 1 + selectedCourse) == getCourseLength()) {
			if (seriesComplete) {
				beginFinalStage();
			} else {
				startAnimation(29, 208, 2);
			}
		} else {
			// Move on only if the next course is available
			if (!isLocked(counter, nextContext)) {
				++selectedCourse;
			}
			startAnimation(29, 208, 2);
		}
	}

	private static final void beginFinalStage() {
		dialogCount = 9;
		saveRecords();
		// Show the end of the series
		showTextScreen();
	}

	/**
	 * Rebuilds fresh records and saves them over the stored ones.
	 */
	private static void resetRecords() {
		initTables();
		saveRecords();
	}

	/**
	 * Starts from fresh records, then replaces them with the stored ones; a missing or broken
	 * store leaves the fresh ones.
	 */
	private static void loadRecords() {
		initTables();
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("TournamentStore", false);
			byte[] input = store.getRecord(1);
			DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(input));
			readState(dataIn);
			dataIn.close();
			store.closeRecordStore();
			return;
		} catch (Exception _ex) {
			try {
				store.closeRecordStore();
			} catch (Exception _ex1) {
			}
			return;
		}
	}

	/**
	 * Deletes the whole store before writing, so it holds exactly one record, record 1, which
	 * loadRecords reads.
	 */
	private static void saveRecords() {
		// Remove the old record store first
		try {
			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore("TournamentStore", false);
				store.deleteRecord(1);
				store.closeRecordStore();
			} catch (Exception _ex) {
				try {
					store.closeRecordStore();
				} catch (Exception _ex1) {
				}
			}
			RecordStore.deleteRecordStore("TournamentStore");
		} catch (Exception _ex) {
		}
		RecordStore store = null;
		try {
			ByteArrayOutputStream byteOut;
			DataOutputStream dataOut;

			byteOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(byteOut);
			writeState(dataOut);
			dataOut.close();
			byte[] output = byteOut.toByteArray();
			store = RecordStore.openRecordStore("TournamentStore", true);
			store.addRecord(output, 0, output.length);
			store.closeRecordStore();
			return;
		} catch (Exception _ex) {
			try {
				store.closeRecordStore();
			} catch (Exception _ex1) {
			}
			return;
		}
	}

	/**
	 * The order must match readState field for field.
	 */
	private final static void writeState(DataOutputStream out) throws IOException {
		writeIntArray2D(out, levels);
		writeIntArray2D(out, matrix);
		writeIntArray2D(out, qualifier);
		writeIntArray(out, dealerIds);
		writeIntArray(out, scores);
		writeIntArray2D(out, teamStats);
	}

	private final static void readState(DataInputStream in) throws IOException {
		levels = readIntArray2D(in);
		matrix = readIntArray2D(in);
		qualifier = readIntArray2D(in);

		dealerIds = readIntArray(in);
		scores = readIntArray(in);
		teamStats = readIntArray2D(in);
	}

	// A length of -1 stands for a missing row
	private final static void writeIntArray(DataOutputStream out, int[] data) throws IOException {
		if (data == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(data.length);
		for (int i = 0; i < data.length; i++) {
			out.writeInt(data[i]);
		}
	}

	/**
	 * Writes the row count, then each row with its own length.
	 */
	private final static void writeIntArray2D(DataOutputStream out, int[][] data) throws IOException {
		out.writeInt(data.length);
		for (int i = 0; i < data.length; i++) {
			writeIntArray(out, data[i]);
		}
	}

	/**
	 * A negative length gives null, matching how writeIntArray stores null.
	 */
	private final static int[] readIntArray(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < 0) {
			return null;
		}
		int[] data = new int[length];
		for (int i = 0; i < length; i++) {
			data[i] = in.readInt();
		}
		return data;
	}

	private final static int[][] readIntArray2D(DataInputStream in) throws IOException {
		int[][] data = new int[in.readInt()][];
		for (int i = 0; i < data.length; i++) {
			data[i] = readIntArray(in);
		}
		return data;
	}

	// Returns 0 on success, 6 on a protocol error, otherwise the link error code
	private static int handleProtocolStep() {
		if (counter == 3) {
			if (dialogCount == 2) {
				// Send the selected course
				byte[] output = new byte[41];
				// Message type 0 carries the course, which the host sends before choosing its car.
				output[0] = (byte) 0;
				output[1] = (byte) selectedCourse;
				sendBytes(output);
				startTournamentStage();
				return 0;
			} else if (dialogCount == 5) {
				// Receive the other player's car
				byte[] input = new byte[41];
				int i;
				if ((i = receiveBytes(input, 1)) == 7) {
					return 0;
				} else if (i != 0) {
					return i;
				}

				// Type 2 carries the joining phone's car; it gets the stats from the last tuning
				// allotment.
				if (input[0] != 2) {
					return 6;
				} else {
					byte from = input[1];
					Actor pid = new Actor();
					pid.setId(from);
					pidPool[1].attachChild(pid);
					pidPool[1].body.setStats(bonusValues);
				}
				showFinalScreen();
				return 0;
			} else if (dialogCount == 15) {
				byte[] output = new byte[41];
				output[0] = (byte) 1;
				output[1] = (byte) pidPool[0].body.id;
				sendBytes(output);
				showRoster();
				return 0;
			}
			return 0;
		} else if (counter == 4) {
			if (dialogCount == 2) {
				// Receive the selected course
				byte[] input = new byte[41];
				int i;
				if ((i = receiveBytes(input, 1)) == 7) {
					return 0;
				} else if (i != 0) {
					return i;
				}

				// The course is checked against the series length before it is used.
				if (input[0] != 0) {
					return 6;
				} else if (input[1] < 0 || input[1] >= animTable[1].length) {
					return 6;
				} else {
					selectedCourse = input[1];
				}
				advanceStage();
				return 0;
			} else if (dialogCount == 5) {
				byte[] output = new byte[41];
				output[0] = (byte) 2;
				output[1] = (byte) pidPool[1].body.id;
				sendBytes(output);
				showFinalScreen();
				return 0;
			} else if (dialogCount == 15) {
				byte[] input = new byte[41];
				int i0;
				if ((i0 = receiveBytes(input, 1)) == 7) {
					return 0;
				} else if (i0 != 0) {
					return i0;
				}
				if (input[0] != 1) {
					return 6;
				} else {
					byte carId = input[1];
					Actor pid = new Actor();
					pid.setId(carId);
					pidPool[0].attachChild(pid);
					pidPool[0].body.setStats(bonusValues);
				}
				showRoster();
				return 0;
			}
			return 0;
		}
		return 6;
	}

	/**
	 * bonusValues becomes the mode's own teamStats row, so points spent there persist with the
	 * records.
	 */
	private static void setPendingRequest(int effect , int[] info) {
		// Save target slot
		effectCount = effect;

		// Save stats
		bonusValues = info;

		// Fetch current points
		effectMax = getPlayerScore();
	}

	private static void commitSkillPoints() {
		setPlayerScore(effectMax);
	}

	private static int getSkillPoints() {
		return effectMax;
	}

	/**
	 * Spends one point on a stat, up to 11 per stat, while points are left.
	 */
	private static void increaseStat(int stat) {
		if (bonusValues[stat] < 11) {
			if (effectMax >= 1) {
				effectMax--;
				bonusValues[stat]++;
			}
		}
	}

	/**
	 * Returns a point spent on the stat.
	 */
	private static void decreaseStat(int stat) {
		if (bonusValues[stat] > 0) {
			bonusValues[stat]--;
			effectMax++;
		}
	}

	// Returns 0 on success, 3 when disconnected, 7 on timeout
	private static int receiveBytes(byte[] input, long timeoutMS) {
		int output = 0;
		if (BtLink.connected) {
			// Waits until a message arrives, the link drops (3) or a wait ends with nothing
			// received (7).
			while (primaryList == null) {
				// Wait up to the timeout
				synchronized (loadLock) {
					try {
						loadLock.wait(timeoutMS);
					} catch (InterruptedException ex) {
					}
				}
				// Check if the link died
				if (!BtLink.connected) {
					errorText = BtLink.lastError;
					return 3;
				}
				if (primaryList == null) {
					errorText = null;
					return 7;
				}
			}
			// Copies the message and clears it under the lock, so one message is read once.
			synchronized (primaryObject) {
				System.arraycopy(primaryList, 0, input, 0, min(primaryList.length, input.length));
				// Free the bytes
				primaryList = null;
			}
		} else {
			errorText = BtLink.lastError;
			return 3;
		}
		return output;
	}

	/**
	 * Returns 0 once BtLink.send returns, or 3 with the error text.
	 */
	private static int sendBytes(byte[] output) {
		try {
			BtLink.send(output);
			return 0;
		} catch (IOException ex) {
			errorText = ex.toString();
			return 3;
		}
	}

	/**
	 * Picks an error message by code and fills %1 with the last error detail, or with nothing.
	 */
	private static String getErrorLabel(int num) {
		String select;
		switch (num) {
		case 0:
			select = getString(0);
			break;
		case 1:
			select = getString(1);
			break;
		case 2:
			select = getString(2);
			break;
		case 3:
			select = getString(5);
			break;
		case 4:
			select = getString(3);
			break;
		case 5:
			select = getString(4);
			break;
		case 8:
			select = getString(6);
			break;
		default:
			select = getString(7);
			break;
		}
		if (errorText != null) {
			select = format1(select, errorText);
		} else {
			select = format1(select, "");
		}

		return select;
	}

	private static void startHostMode() {
		hostMode = true;
		startHostThread();
	}

	private static final void startHostThread() {
		connState = 3;
		new HostTask().start();
	}

	/**
	 * Cancelling the host wait closes the server.
	 */
	private static void resumeSession() {
		stopServer();
	}

	private static void startClientMode() {
		hostMode = false;
		startJoinThread();
	}

	private static void startJoinThread() {
		connState = 1;
		new JoinTask().start();
	}

	private static void startListenThread() {
		connState = 2;
		new ListenTask().start();
	}

	private static void startWaitThread() {
		connState = 3;

		new WaitTask().start();
	}

	private static void startDoneThread() {
		connState = 6;
		new DoneTask().start();
	}

	private static void stopSession() {
		Session.stop();
	}

	private static void restartSession() {
		Session.restart();
	}

	/**
	 * States 0 to 3 and 6 need no polling. In state 4, a link that is back moves to state 5 and
	 * resumes; a lost one closes. In state 5 the menus run the protocol step and show any error,
	 * while a race asks once, when the link drops, whether to wait.
	 */
	private static void updateConnection() {
		if (connState == 0 || connState == 1 || connState == 2 || connState == 3) {
			return;
		} else if (connState == 4) {
			switch (getPhase()) {
				case 0:
					connState = 5;
					startAnimation(29, 215, 1);
					return;
				case 3:
					startDoneThread();
					break;
				default:
					break;
			}
			return;
		} else if (connState == 6) {
			return;
		} else if (connState == 5) {
			if (mode == 0) {
				int error;
				if ((error = handleProtocolStep()) != 0) {
					closeConnection();
					showLinkError(error);
				}
			} else if (mode == 1) {
				if (!disconnectAsked && animRemaining == 0 && getPhase() != 0) {
					requestConnect();
				}
			}
		}
	}

	// 0 while the link is up, 3 (as receiveBytes reports it) once it is lost
	private static int getPhase() {
		if (BtLink.connected) {
			return 0;
		}
		return 3;
	}

	/**
	 * Closes the link, ignoring failures, and goes back to state 0.
	 */
	private static void closeConnection() {
		try {
			((Connection)BtLink.getConnection()).close();
		} catch (Exception ex) {
		}
		connState = 0;
	}

	/**
	 * Shows the waiting message and lets updateConnection watch for the link.
	 */
	private static void enterWaitState() {
		startAnimation(29, 307, 1);
		connState = 4;
	}

	/**
	 * Closes the link and returns to the two-player menu, or from a race to the course picker.
	 */
	private static void disconnectAndMenu() {
		closeConnection();
		if (mode == 0) {
			startAnimation(29, 302, 1);
		} else {
			startAnimation(29, 219, 1);
		}
	}

	/**
	 * Reads five big-endian ints into a car's shared state; 20 bytes per car fit two cars after
	 * the type byte of a 41-byte message.
	 */
	private static void readPlayerFrom(Actor node, byte[] data, int offset) {
		node.attrA = readInt(data, offset);
		node.attrB = readInt(data, offset + 4);
		node.attrC = readInt(data, offset + 8);
		node.attrD = readInt(data, offset + 12);
		node.attrE = readInt(data, offset + 16);
	}

	/**
	 * Writes the same five ints readPlayerFrom reads, in the same order.
	 */
	private static void writePlayerTo(Actor node, byte[] data, int offset) {
		save4(node.attrA, data, offset);
		save4(node.attrB, data, offset + 4);
		save4(node.attrC, data, offset + 8);
		save4(node.attrD, data, offset + 12);
		save4(node.attrE, data, offset + 16);
	}

	// Big-endian 32-bit read
	private static int readInt(byte[] data, int offset) {
		// Example: bytes 00 00 01 02 give 258.
		int row = 0;
		int ndata = data[offset++] & 0xFF;
		row += ndata << 24;
		ndata = data[offset++] & 0xFF;
		row += ndata << 16;
		ndata = data[offset++] & 0xFF;
		row += ndata << 8;
		ndata = data[offset] & 0xFF;
		row += ndata << 0;

		return row;
	}

	// Big-endian 32-bit write
	private static void save4(int row, byte[] data, int offset) {
		// Example: 258 writes 00 00 01 02.
		data[offset++] = (byte)((row & 0xFF000000) >> 24);
		data[offset++] = (byte)((row & 0x00FF0000) >> 16);
		data[offset++] = (byte)((row & 0x0000FF00) >> 8);
		data[offset] = (byte)((row & 0x000000FF) >> 0);
	}

	/**
	 * A link that comes up starts session state 5 and enters mode 3 when hosting or 4 when
	 * joining.
	 */
	public static final void startNewGame() {
		connState = 5;
		if (hostMode) {
			enterCourse(3);
		} else {
			enterCourse(4);
		}
	}

	/**
	 * Error 8 returns quietly to the two-player menu; any other shows its message on the notice
	 * screen.
	 */
	public static void showConnectError(int target) {
		if (target == 8) {
			startAnimation(29, 302, 1);
			return;
		}
		noticeText = getErrorLabel(target);
		startAnimation(29, 305, 1);
	}

	public static void showCredits() {
		startAnimation(29, 311, 1);
	}

	public static void showLinkError(int i) {
		if (i == 8) {
			startAnimation(29, 302, 1);
			return;
		}
		noticeText = getErrorLabel(i);
		startAnimation(29, 305, 1);
	}

	public static void showOptions() {
		startAnimation(29, 308, 1);
	}

	public static void showSetupError(int i) {
		if (i == 8) {
			startAnimation(29, 302, 1);
			return;
		}
		noticeText = getErrorLabel(i);
		startAnimation(29, 305, 1);
	}

	private static void requestConnect() {
		disconnectAsked = true;
		startAnimation(29, 306, 3);
	}

	// Makes the device discoverable and opens the L2CAP service
	public static final int openServer() {
		LocalDevice localDevice;
		try {
			localDevice = LocalDevice.getLocalDevice();
			// The old discoverable mode is kept so stopServer can restore it.
			bluetoothState = localDevice.getDiscoverable();
			// 10390323 is DiscoveryAgent.GIAC
			if (!localDevice.setDiscoverable(10390323) && localDevice.getDiscoverable() != 10390323
					&& localDevice.getDiscoverable() != 0) {
				errorText = "javax.bluetooth.LocalDevice.setDiscoverable(DiscoveryAgent.GIAC) failed, localDevice.getDiscoverable() == 0x"
						+ Integer.toString(localDevice.getDiscoverable(), 16);
				return 3;
			}
		} catch (BluetoothStateException ex) {
			errorText = ex.toString();
			return 1;
		}
		try {
			bluetoothNotifier = (L2CAPConnectionNotifier) Connector.open("btl2cap://localhost:fe7b048017c611dbac5d0800200c9a66;ReceiveMTU=128;TransmitMTU=128;authenticate=false;authorize=false;encrypt=false;name=4X4RALLY");
		} catch (SecurityException ex) {
			errorText = ex.toString();
			return 2;
		} catch (IOException ex) {
			errorText = "Connector.open: " + ex.toString();
			return 3;
		}
		// Sets SDP attribute 0x0008, the service availability, to 255 as a one-byte unsigned
		// element before waiting for the other phone.
		localDevice.getRecord(bluetoothNotifier).setAttributeValue(8, new DataElement(8, 255L));
		return acceptConnection();
	}
    private static int[][] slotTable = new int[8][2];
    private static int[] gridSpans;
    /**
     * The texture used for the ground tiles.
     */
    public static int groundTexture;
    private static volatile byte[] cacheBytes;
    private static L2CAPConnectionNotifier bluetoothNotifier;
    private static int bluetoothState;
    private static FigureLayout figureLayout;
    private static Effect3D effect3D;
    /**
     * Tile chunks, row by row.
     */
    private static Chunk[] chunks;
    /**
     * Number of chunk columns across the map.
     */
    private static int cameraAngle2;
    /**
     * Number of chunk rows down the map.
     */
    private static int cameraDistance;
    /**
     * The texture slot the tiles draw with.
     */
    private static int cameraHeight;
    // per tile rotation 0-3: v, u (0 or 1) of the corners (0,0), (1,0), (0,1), (1,1) of a tile
    private static final int[][] cubeFaces = {{0, 0, 0, 1, 1, 0, 1, 1}, {0, 1, 1, 1, 0, 0, 1, 0}, {1, 1, 1, 0, 0, 1, 0, 0}, {1, 0, 0, 0, 1, 1, 0, 1}};
    // placeholders: the stand-in decodes no texture data
    private static final String[] textureFiles = {"/blank.bmp", "/blank.bmp", "/blank.bmp", "/blank.bmp", "/blank.bmp", "/blank.bmp", "/blank.bmp"};
    private static final Texture[] textures = new Texture[7];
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
    // placeholders: the stand-in decodes no figure data
    private static final String[] figureFiles = {"/blank.mbac", "/blank.mbac", "/blank.mbac", "/blank.mbac", "/blank.mbac", "/blank.mbac", "/blank.mbac", "/blank.mbac", "/blank.mbac", "/blank.mbac", "/blank.mbac", "/blank.mbac", "/blank.mbac", "/blank.mbac", "/blank.mbac", "/blank.mbac", "/blank.mbac", "/blank.mbac", "/blank.mbac", "/blank.mbac"};
    private static FigureLayout cameraLayout;
    private static Effect3D cameraEffect;
    /**
     * The 3D figures by resource number: 0 to 15 course bodies, 16 to 19 cars.
     */
    private static Figure[] figures = new Figure[20];
    private static int cursorSpeed;
    private static int frustumNz1;
    private static int frustumX2;
    private static int frustumZ2;
    private static int frustumNx2;
    private static int frustumNz2;
    private static int frustumX3;
    private static int frustumZ3;
    private static int frustumDx3;
    private static int cameraX0;
    private static int cameraZ0;
    private static int cameraDx0;
    private static int cameraDz0;

    /**
     * Blocks until the other phone connects and wraps the connection in BtLink. Returns 0 on
     * success, 2 on a Bluetooth state error and 8 on other I/O errors.
     */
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

    /**
     * Closes the server and restores the saved discoverable mode; failures are ignored.
     */
    private static void stopServer() {
        try {
            if (bluetoothNotifier != null) {
                bluetoothNotifier.close();
            }
            LocalDevice.getLocalDevice().setDiscoverable(bluetoothState);
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Aims the light by the camera pitch.
     */
    private static void updateLightDirection() {
        int n = GameMidlet.cosFixed(cameraAngle);
        int n2 = GameMidlet.sinFixed(-cameraAngle);
        effect3D.getLight().setDirection(new Vector3D(0, n >> 4, n2 >> 4));
    }

    /**
     * Splits the map into chunks of 8x8 tiles, rounding up. Example: 20 by 12 tiles gives 3 by 2
     * chunks, the last column 4 tiles wide.
     */
    private static void buildTileGrid() {
        System.gc();
        figureLayout = new FigureLayout();
        effect3D = new Effect3D(new Light(new Vector3D(0, 4096, 0), 4096, 0), 0, false, null);
        GameMidlet.selectGroundTexture();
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

    /**
     * Finds a tile corner's u in the texture: cells are 16 pixels, 8 to a row, and corners sit at
     * 0 or 15. Rotation values of 4 or more mirror it. Example: cell 10 spans u 32 to 47.
     */
    private static final int tileCornerX(int n, int n2, int n3, int n4) {
        int n5 = n % 8 * 32 / 2;
        int[] nArray = cubeFaces[n4 % 4];
        if (n4 >= 4) {
            return n5 + ((1 - nArray[2 * (2 * n3 + n2) + 1]) * 30 + 1) / 2;
        }
        return n5 + (nArray[2 * (2 * n3 + n2) + 1] * 30 + 1) / 2;
    }

    /**
     * The v of the tile corner: row n / 8 of 16-pixel cells. Example: cell 10 spans v 16 to 31.
     */
    private static final int tileCornerY(int n, int n2, int n3, int n4) {
        int n5 = n / 8 * 32 / 2;
        int[] nArray = cubeFaces[n4 % 4];
        return n5 + (nArray[2 * (2 * n3 + n2) + 0] * 30 + 1) / 2;
    }

    /**
     * Builds one quad per tile with corner heights from the map. Tiles past the edge wrap to the
     * other side.
     */
    private static final Chunk buildTileChunk(int n, int n2, int n3, int n4) {
        System.gc();
        Chunk chunk = new Chunk(null);
        int n5 = n3 * n4;
        chunk.vertices = new int[12 * n5];
        chunk.uvs = new int[8 * n5];
        chunk.offsets = new int[12 * n5];
        int n6 = 0;
        int n7 = 0;
        int n8 = 0;
        for (int i = n2; i < n2 + n4; ++i) {
            for (int j = n; j < n + n3; ++j) {
                int n9 = j << 16;
                int n10 = i << 16;
                int n11 = GameMidlet.wrapInt(j, 0, bestScore);
                int n12 = GameMidlet.wrapInt(i, 0, mapHeight);
                int n13 = GameMidlet.tileIndexAt(n11, n12);
                int n14 = GameMidlet.defaultValue();
                // Rotate the quad's vertex order so the split diagonal follows equal corner heights.
                int n15 = GameMidlet.mapShadeOffset(n11, n12) == GameMidlet.mapShadeOffset(n11 + 1, n12 + 1) ? 3 : 0;
                int n16 = GameMidlet.mapShadeOffset(n11, n12) == GameMidlet.mapShadeOffset(n11 + 1, n12 + 1) ? 2 : 0;
                // Corners go in the order (x, z), (x, z+1), (x+1, z+1), (x+1, z) as x, height, z
                // triples, shifted one corner when the diagonal rotates.
                chunk.vertices[n6 + (n15 + 0) % 12] = n9;
                chunk.vertices[n6 + (n15 + 1) % 12] = GameMidlet.mapShadeOffset(n11, n12);
                chunk.vertices[n6 + (n15 + 2) % 12] = n10;
                chunk.vertices[n6 + (n15 + 3) % 12] = n9;
                chunk.vertices[n6 + (n15 + 4) % 12] = GameMidlet.mapShadeOffset(n11, n12 + 1);
                chunk.vertices[n6 + (n15 + 5) % 12] = n10 + 65536;
                chunk.vertices[n6 + (n15 + 6) % 12] = n9 + 65536;
                chunk.vertices[n6 + (n15 + 7) % 12] = GameMidlet.mapShadeOffset(n11 + 1, n12 + 1);
                chunk.vertices[n6 + (n15 + 8) % 12] = n10 + 65536;
                chunk.vertices[n6 + (n15 + 9) % 12] = n9 + 65536;
                chunk.vertices[n6 + (n15 + 10) % 12] = GameMidlet.mapShadeOffset(n11 + 1, n12);
                chunk.vertices[n6 + (n15 + 11) % 12] = n10;
                n6 += 12;
                int n17 = GameMidlet.mapShadeAt(n11, n12);
                int n18 = GameMidlet.mapShadeAt(n11, n12 + 1);
                int n19 = GameMidlet.mapShadeAt(n11 + 1, n12 + 1);
                int n20 = GameMidlet.mapShadeAt(n11 + 1, n12);
                // Passed where renderPrimitives takes normals: each corner gets an upward vector
                // of length shade × 16, so brighter corners light more.
                chunk.offsets[n8 + (n15 + 0) % 12] = 0;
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
                // Texture corners follow the same rotation as the vertices.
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
        // Finds the lowest and highest corner for the chunk's bounds.
        int n21 = Integer.MAX_VALUE;
        int n22 = Integer.MIN_VALUE;
        for (int i = 1; i < chunk.vertices.length; i += 3) {
            n21 = GameMidlet.min(n21, chunk.vertices[i]);
            n22 = GameMidlet.maxInt(n22, chunk.vertices[i]);
        }
        // Bounding box: min x, min z, min height, max x, max z, max height.
        chunk.bounds = new int[]{n * 65536, n2 * 65536, n21, (n + n3) * 65536, (n2 + n4) * 65536, n22};
        // Keeps whole tiles and scales them by 256: 3.75 tiles becomes 768.
        for (int i = 0; i < chunk.vertices.length; ++i) {
            chunk.vertices[i] = chunk.vertices[i] >> 16;
            chunk.vertices[i] = chunk.vertices[i] * 256;
        }
        return chunk;
    }

    // A copy of source cut or padded with zeros to length.
    private static int[] resizeArray(int[] source, int length) {
        int[] result = new int[length];
        System.arraycopy(source, 0, result, 0, Math.min(source.length, length));
        return result;
    }

    private static final void selectGroundTexture() {
        cameraHeight = GameMidlet.ensureTexture(groundTexture);
    }

    /**
     * Tests the chunk's box, moved by the map offset, against the view.
     */
    private static boolean isChunkVisible(Chunk chunk, int n, int n2) {
        int[] nArray = chunk.bounds;
        int n3 = n * 65536;
        int n4 = n2 * 65536;
        return !GameMidlet.isOffscreen(nArray[0] + n3, nArray[1] + n4, nArray[2], nArray[3] + n3, nArray[4] + n4, nArray[5]);
    }

    /**
     * Moves the chunk by the map offset in the same 256-per-tile scale as the vertices and draws
     * its quads with the ground texture. Errors are skipped.
     */
    private static final void renderChunk(Chunk chunk, int n, int n2) {
        AffineTrans affineTrans = new AffineTrans();
        affineTrans.setIdentity();
        affineTrans.m03 = n * 4096 / 16;
        affineTrans.m23 = n2 * 4096 / 16;
        GameMidlet.applyCamera(figureLayout, affineTrans);
        if (chunk.vertices.length > 0) {
            try {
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
                int n = GameMidlet.wrapInt(i, 0, cameraDistance) * cameraAngle2 + GameMidlet.wrapInt(j, 0, cameraAngle2);
                int n2 = 0;
                int n3 = 0;
                // Chunks left of or above the map are drawn one map size back, those right or
                // below one forward.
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

    /**
     * Loads a texture the first time it is asked for; the slot is the resource number.
     */
    public static final int ensureTexture(int n) {
        int n2 = n;
        if (textures[n2] == null) {
            GameMidlet.loadTexture(n2, n);
        }
        return n2;
    }

    private static void releaseTexture(int n) {
        GameMidlet.unloadTexture(n);
    }

    /**
     * With an offscreen buffer, 3D drawing goes to a 128x160 image that endRender copies to the
     * screen.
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

    /**
     * Binds the renderer, clearing first when enabled, and for perspective derives the projection
     * size of the view from the field of view and near distance.
     */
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
            clipY2 = (int)((((long)lightZ * 512L / (long)lightIntensity * (long)camAxisB >> 4) * (long)Util3D.sin(n)) / (long)Util3D.cos(n));
            clipBits = (int)((((long)camAxisB * 512L >> 4) * (long)Util3D.sin(n)) / (long)Util3D.cos(n));
        }
    }

    /**
     * Copies the offscreen image when there is one and restores the clip saved by beginRender.
     */
    private static void endRender() {
        renderer3D.flush();
        renderer3D.release(activeGraphics);
        if (frameImage != null) {
            frameGraphics.drawImage(frameImage, cameraX, cameraY, 20);
        }
        frameGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        frameGraphics = null;
    }

    /**
     * Turns fixed-point degrees into 4096 steps per turn: 90 degrees gives 368640 / 360 = 1024.
     */
    private static int toRadians(int n) {
        return (int)((float)(n >> 4) / 360.0f);
    }

    /**
     * Applies the camera to the model transform and sets perspective or parallel projection,
     * centred on the viewport.
     */
    private static void applyCamera(FigureLayout figureLayout, AffineTrans affineTrans) {
        if (affineTrans == null) {
            figureLayout.setAffineTrans(cameraTransform);
        } else {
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

    /**
     * A fresh layout, transforms and renderer; true means drawing straight to the screen.
     */
    private static void initScene(boolean bl) {
        GameMidlet.createFigureLayout();
        GameMidlet.createTransforms();
        GameMidlet.createRenderer(!bl);
        GameMidlet.setDirtyFlags(false, 0);
    }

    /**
     * The 3D viewport: left, top, width and height.
     */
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

    /**
     * Loads a figure and gives it the texture faceColors names; errors leave the slot empty.
     */
    private static void loadFigure(int n, int n2) {
        try {
            Figure figure = new Figure(GameMidlet.readResourceBytes(figureFiles[n2]));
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

    /**
     * Places a figure at a 16.16 position, turned about the vertical axis by an angle in
     * fixed-point degrees.
     */
    public static void renderFigure(int n, int[] nArray, int n2) {
        AffineTrans affineTrans = new AffineTrans();
        affineTrans.m00 = 256;
        affineTrans.m11 = 256;
        affineTrans.m22 = 256;
        affineTrans.m03 = nArray[0] >> 8;
        affineTrans.m13 = nArray[1] >> 8;
        affineTrans.m23 = nArray[2] >> 8;
        AffineTrans affineTrans2 = new AffineTrans();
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

    /**
     * Draws and flushes the ground, adds the 2D lines and effects over it, then rebinds the
     * renderer and draws the visible cars and bodies.
     */
    private static void paintScene(Graphics graphics) {
        GameMidlet.renderTiles();
        GameMidlet.endFrame();
        GameMidlet.drawLineQueue(graphics);
        GameMidlet.drawBulletFx(graphics);
        GameMidlet.renderFrame(graphics);
        GameMidlet.collectSprites();
        int n = actorCount;
        while (--n >= 0) {
            actors[n].updateState();
        }
    }

    private static final boolean isSpriteVisible(Actor actor) {
        // isOutsideView returns true when the point lies beyond a culling line, so the negation
        // means visible.
        return !GameMidlet.isOutsideView(actor.posX, actor.posY, actor.radius);
    }

    /**
     * Reuses the draw list unless it is too small, then fills it with visible cars and then
     * visible bodies.
     */
    private static final void collectSprites() {
        int n = bodyCount + sprites.length;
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

    /**
     * Builds the view: pitch, then heading plus 180 degrees, then the camera's position.
     * modelTransform keeps this for projection; the render transform adds a half turn about x. The
     * focal length in pixels comes from half the viewport height.
     */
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
        modelTransform.set(cameraTransform);
        AffineTrans affineTrans4 = new AffineTrans();
        affineTrans4.rotationX(2048);
        cameraTransform.mul(affineTrans4, cameraTransform);
        int n = GameMidlet.toRadians(camAxisD / 2);
        lastRender = lightIntensity / 2 * Util3D.cos(n) / Util3D.sin(n);
    }

    /**
     * Applies the view transform to a 16.16 point in place.
     */
    private static void toViewSpace(int[] nArray) {
        Vector3D vector3D = new Vector3D(nArray[0] >> 8, nArray[1] >> 8, nArray[2] >> 8);
        Vector3D vector3D2 = modelTransform.transform(vector3D);
        nArray[0] = vector3D2.x << 8;
        nArray[1] = vector3D2.y << 8;
        nArray[2] = vector3D2.z << 8;
    }

    /**
     * Projects a 16.16 point to the screen in place. Perspective rejects points at or behind the
     * camera; parallel maps straight through.
     */
    private static boolean projectToScreen(int[] nArray) {
        Vector3D vector3D = new Vector3D(nArray[0] >> 8, nArray[1] >> 8, nArray[2] >> 8);
        Vector3D vector3D2 = modelTransform.transform(vector3D);
        if (camAxisA == 1) {
            int n = camAxisD >> 8;
            int n2 = n * lightZ / lightIntensity;
            nArray[0] = cameraX + lightZ / 2 + lightZ * vector3D2.x / n2;
            nArray[1] = cameraY + lightIntensity / 2 - lightIntensity * vector3D2.y / n;
        } else {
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
        // Half the field of view: 30 degrees, or 24.5 when paused.
        int n3 = (int)((paused ? 60.0 : 49.0) * 65536.0) / 2;
        // The camera's ground point lies height × tan(35 degrees) back from it; the side lines
        // start there.
        int n4 = GameMidlet.divFixed(GameMidlet.sinFixed(2293760), GameMidlet.cosFixed(2293760));
        int n5 = GameMidlet.mulFixed(cameraParams[1], n4);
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
        // The far line lies camAxisC ahead, its normal the heading; comboTimer holds its z part.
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
        // Offset from (n3, n4) projected onto the normal (n5, n6). Long products keep 16.16
        // coordinates from overflowing.
        return (long)(n - n3) * (long)n5 + (long)(n2 - n4) * (long)n6 > l;
    }

    /**
     * The top-down view tests a box around the camera; the others test the back, side and far
     * lines with the object's radius as margin.
     */
    private static boolean isOutsideView(int n, int n2, int n3) {
        if (camMode == 2) {
            int n4 = n3 + 2 * (camAxisD * 128 / 146) / 3;
            int n5 = n3 + 2 * camAxisD / 3;
            return GameMidlet.absDiff(n, cameraParams[0] - 65536) > n4 || GameMidlet.absDiff(n2, cameraParams[2] - 65536) > n5;
        }
        long l = (long)n3 * 65536L;
        return GameMidlet.isBeyondDistance(n, n2, cameraX0, cameraZ0, cameraDx0, cameraDz0, l) || GameMidlet.isBeyondDistance(n, n2, cursorX, cursorY, cursorSpeed, frustumNz1, l) || GameMidlet.isBeyondDistance(n, n2, frustumX2, frustumZ2, frustumNx2, frustumNz2, l) || GameMidlet.isBeyondDistance(n, n2, frustumX3, frustumZ3, frustumDx3, comboTimer, l);
    }

    // Bits 0x40-0x100: horizontal side of the view; bits 0x08-0x20: depth against near/far planes.
    private static final int computeOutcode(int n, int n2, int n3) {
        int[] nArray = new int[]{n, n3, n2};
        GameMidlet.toViewSpace(nArray);
        // The view's half width at this depth; depth is negative in front.
        int n5 = (int)(0.58f * lightZ * nArray[2] / lightIntensity);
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
        // Quick rejection when both x ends, or both z ends, lie beyond the far distance.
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
        if ((n7 & 0x38) == 16 || (n7 & 0x38) == 32) {
            return true;
        }
        return (n7 & 0x1C0) == 128 || (n7 & 0x1C0) == 256;
    }

    /**
     * Lock to hold while storing or taking the received message.
     */
    public static Object getPrimaryObject() {
        return primaryObject;
    }

    /**
     * Stores the latest received message, replacing any unread one.
     */
    public static byte[] setCachedBytes(byte[] byArray) {
        primaryList = byArray;
        return byArray;
    }

    /**
     * Lock receiveBytes waits on; notifying it after a message arrives ends the wait before its
     * timeout.
     */
    public static Object getSecondaryObject() {
        return loadLock;
    }

    /**
     * Throws the given throwable unchanged; the generic cast lets a checked exception leave a
     * method that declares none, and the return type lets callers write throw rethrow(ex).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
