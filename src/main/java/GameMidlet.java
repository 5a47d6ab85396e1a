import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
    
    public static GameMidlet instance;
    
    /**
     * Two entries per font. [0..1] is the state (-1 means a system Font, 0 means not loaded),
     * [2..3] the spacing added after each glyph, [4..5] the baseline, and [6..7] the image set
     * holding the glyphs.
     */
    private static int[] fontInfo = new int[8];
    
    /**
     * Per-glyph advance widths. When null, every glyph uses the fixed width.
     */
    private static final byte[][] dataChunks = new byte[2][];
    
    /**
     * Maps (char - 32) to a glyph frame. When null, glyphs follow character order starting at the
     * space.
     */
    private static final byte[][] fontBlobs = new byte[2][];
    
    private static final Font[] fonts = new Font[2];
    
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
    public static String[] textLines;
    public static int lineCount;
    public static int scrollOffset;
    public static int selection;
    public static int timer;
    public static boolean running;
    public static final String[] names;
    public static GameObject[] objects;
    public static GameObject[] spareObjects;
    public static int objectCount;
    public static boolean ready;
    public static int startX;
    public static int startY;
    public static boolean finished;
    public static final byte[] settings;
    public static final int[] values;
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
    
    // maps a character to its glyph frame, or -1 if the font has none
    private static final int glyphIndex(int font, char c)
    {
        // Characters below the space never have a glyph.
        int index = c - 32;
        
        if (fontBlobs[font] != null)
        {
            if ((index >= 0) && (index < fontBlobs[font].length))
                return fontBlobs[font][index];
            
            return -1;
        }
        
        if (index >= 0)
            return index;
        
        return -1;
    }
    
    private static void drawString(int font, Graphics g, String text, int x, int y, int anchor)
    {
        if (fontInfo[0 + font] == -1)
        {
            // Graphics.drawString rejects VCENTER for text. The string is moved up by half its
            // height and anchored at TOP instead.
            if ((anchor & Graphics.VCENTER) != 0)
            {
                y -= fontHeight(font) >> 1;
                
                anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
            }
            
            g.setFont(fonts[font]);
            
            g.drawString(text, x, y, anchor);
            
            return;
        }
        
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
            
            // Characters without a glyph are skipped and do not advance x.
            if ((glyph = glyphIndex(font, text.charAt(i))) != -1)
            {
                drawFrame(fontInfo[6 + font], g, glyph, x, y);
                
                // Advance is the spacing plus the glyph's own or fixed width.
                int next = x + fontInfo[2 + font];
                
                if (dataChunks[font] == null)
                    x = next + fixedCharWidth(font);
                else
                    x = next + dataChunks[font][glyph];
            }
        }
    }
    
    private static int ensureFont(int n)
    {
        // Font resource n lives in slot n - 13.
        int fontNum = n - 13;
        
        if (fontInfo[0 + fontNum] == 0)
            loadFontResource(fontNum, n);
        return fontNum;
    }
    
    private static void unloadFont2(int n)
    {
        unloadFont(n - 13);
    }
    
    // big-endian 32-bit value
    private static int readInt3(InputStream in) throws IOException
    {
        // read() returns -1 at end of stream, and masking turns it into 0xff. A short stream
        // therefore yields 255 bytes instead of an exception.
        return (in.read() & 0xff) << 24 | (in.read() & 0xff) << 16 | (in.read() & 0xff) << 8
                | in.read() & 0xff;
    }
    
    private static Image createImage(byte[] data, int offset, int length)
    {
        return Image.createImage(data, offset, length);
    }
    
    private static int alignX(int x, int w, int anchor)
    {
        if ((anchor & Graphics.RIGHT) != 0)
            x -= w;
        else if ((anchor & Graphics.HCENTER) != 0)
            x -= w / 2;
        
        return x;
    }
    
    private static int alignY(int y, int h, int anchor)
    {
        if ((anchor & Graphics.BOTTOM) != 0)
            y -= h;
        else if ((anchor & Graphics.VCENTER) != 0)
            y -= h / 2;
        
        return y;
    }
    
    private static void loadStrings(int path)
    {
        try {
            DataInputStream in = new DataInputStream(openPath(path));
            
            // The count is one unsigned byte, so there are at most 255 strings. The array is
            // created before reading, so a failure partway through leaves the later entries null.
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
    
    public static final String getString(int n) {
        return labels2[n];
    }
    
    // 16.16 fixed-point arithmetic
    public static final int mulFixed(int a, int b)
    {
        // The product is taken in long so two 16.16 values don't overflow before the shift. For
        // example, 1.5 * 2.0 is 98304 * 131072 >> 16 = 196608, which is 3.0.
        return (int)((((long)a) * ((long)b)) >> 16);
    }
    
    public static final int squareFixed(int a)
    {
        return mulFixed(a, a);
    }
    
    public static final int divFixed(int a, int b)
    {
        // The shift happens in long to keep the high bits. b == 0 throws ArithmeticException. For
        // example, 3.0 / 2.0 is (196608 << 16) / 131072 = 98304, which is 1.5.
        return (int)((((long)a) << 16) / (long)b);
    }
    
    private static int lerpFixed(int from, int to, int weight)
    {
        // A weight of 0 gives from and 65536 (1.0) gives to.
        return (from + mulFixed((to - from), weight));
    }
    
    public static final int sqrtFixed(int n)
    {
        // Newton's method seeded with n itself. n must be non-zero, because it is the first
        // divisor.
        int lastRoot, root = n;
        
        int iterationsLeft = 16;
        
        while (--iterationsLeft >= 0)
        {
            lastRoot = root;
            
            root = (int)((root + (((long)n) << 16) / root) >> 1);
            
            // Stops once a step moves less than 4096 (1/16 in 16.16). Otherwise it gives up after
            // 16 rounds. For example, n = 4.0 (262144) first steps to 163840 (2.5).
            if (((root - lastRoot) <= 4096) && ((root - lastRoot) >= (-4096)))
                return root;
        }
        
        return root;
    }
    
    public static final boolean isNear(int a, int b) {
        // Same 1/16 tolerance that sqrtFixed uses.
        if (((a - b) >= (-4096)) && ((a - b) <= 4096))
            return true;
        
        return false;
    }
    
    // angles are fixed-point degrees; 5898240 is a quarter turn
    public static final int sinFixed(int n)
    {
        // Maps the angle to one of 256 sectors per full turn, 64 per quarter turn; 2949120 (half a
        // quarter turn) gives sector 32. n * 64 must fit in an int, so |n| has to stay below
        // 33554432.
        int sector = wrapInt((((n * 64) / 5898240)), 0, 256);
        
        // Only the first quarter is in the table (entries 0..64). The other three quarters mirror
        // or negate it.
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
        // Adding a quarter turn turns sine into cosine.
        return sinFixed(n + 5898240);
    }
    
    private static int arcSinFixed(int n)
    {
        boolean neg = (n < 0);
        
        // Clamps to the range -1.0..1.0 in 16.16.
        int value = Math.abs(clampInt(n, -65536, 65536));
        
        int index;
        
        // Finds the first table entry at or above |n|. The table index counts sectors from zero,
        // so the result is measured back from the quarter turn.
        for (index = 0; sineTable[index] < value; index++) {}
        
        if (neg)
            return (64 + index) * 5898240 / 64;
        
        return (64 - index) * 5898240 / 64;
    }
    
    private static int signedArc(int cosSign, int z)
    {
        return (cosSign >= 0 ? arcSinFixed(z) : -arcSinFixed(z));
    }
    
    /**
     * Four sheets across six groups of four: header, columns, rows, cell width, cell height, image
     * id.
     */
    private static final int[] coords = new int[24];
    
    public static final int[] frameRows = {1, 2, 1, 1};
    
    public static final int[] frameColumns = {5, 2, 8, 12};
    
    private static final Object[] objectPool = new Object[5];
    
    private static final byte[] byteBuffer = new byte[5];
    
    private static int lastCommand = (-1);
    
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
        // Reads the first four bytes as a big-endian int.
        switch ((new DataInputStream(in)).readInt())
        {
            case 1297377380 : return 0x01;
            
            case 1380533830 : return 0x04;
            
            case 589381965 : return 0x06;
            
            default : return 0x00;
        }
    }
    
    private static void loadSound(int soundNum, int path)
    {
        try {
            // The sniffing stream is separate. createPlayer reopens the path so the player starts
            // from the first byte.
            byte type = detectAudioType(openPath(path));
            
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
            
            // 0 means unknown or not loaded, so ensureSound retries on the next call.
            byteBuffer[soundNum] = type;
        } catch (Exception e)
        {
        }
        return;
    }
    
    private static void releaseSound(int soundNum)
    {
        if (objectPool[soundNum] != null)
        {
            try
            {
                Player p = (Player)objectPool[soundNum];
                
                // stop, deallocate, close in that order releases the player's resources step by
                // step. Any failure is ignored.
                p.stop();p.deallocate();p.close();
            } catch (Exception ex) {}
        }
        
        // The slot is cleared even if closing failed, so ensureSound will load it again.
        objectPool[soundNum] = null;
        
        byteBuffer[soundNum] = 0x00;
    }
    
    private static final void playSound(int type, int repeat)
    {
        try {
            if ((lastCommand >= 0) && (objectPool[lastCommand] != null) && (type != lastCommand))
            {
                lastCommand = (-1);
            }
            
            // The player is stopped first because setLoopCount is refused while a player is
            // started.
            try {
                ((Player)objectPool[type]).stop();
            } catch (Exception e) {}
            
            try {
                ((Player)objectPool[type]).setLoopCount(repeat);
            } catch (Exception e) {}
            
            ((Player)objectPool[type]).start();
            
            // Only reached when start succeeded. Any failure, including an empty slot, is
            // swallowed.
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
        
        if (lastCommand == n)
            lastCommand = (-1);
    }
    
    public static final void stopAllSounds()
    {
        // One pass over each of the five sound slots.
        int i = 5;
        
        while (--i >= 0)
            stopSound(i);
    }
    
    private static final void readShortData(int index, InputStream in) throws IOException
    {
        DataInputStream stream = new DataInputStream(in);
        
        shortTables[index] = new short[(stream.readUnsignedShort() << 1)];
        
        byteTables[index] = new byte[stream.readUnsignedShort()];
        
        for (int i = 0; i < shortTables[index].length; i++)
            shortTables[index][i] = (short)stream.readUnsignedShort();
        
        stream.readFully(byteTables[index]);
    }
    
    private static final short[][] shortTables = new short[0][];
    
    private static final byte[][] byteTables = new byte[0][];
    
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
     * Two entries per set. [0..1] is the header read from the file, [2..3] the set width and
     * [4..5] the set height.
     */
    private static final int[] imageInfo2 = new int[8];
    
    /**
     * Four shorts per frame: width, height, anchor x, anchor y.
     */
    private static final short[][] shortPairs = new short[2][];
    
    private static final int[][] intTables = new int[2][];
    
    private static final Image[][] imageSets = new Image[2][];
    
    // appends one block of frames to an image set
    private static final void readImageFrames(int index, DataInputStream stream, int size)
    {
        try {
            // Blocks are appended. Existing frames are copied into arrays grown by size, and
            // intTables gains one int per block.
            int imageCount = (imageSets[index] != null ? imageSets[index].length : 0);
            
            int boundsCount = (shortPairs[index] != null ? shortPairs[index].length : 0);
            
            int frameCount = (intTables[index] != null ? intTables[index].length : 0);
            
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
                // Per frame the stream holds an anchor x byte, an anchor y byte, an int length,
                // then that many bytes of image data.
                shortPairs[index][boundsCount + (i << 2) + 2] = (short)(stream.readByte());
                shortPairs[index][boundsCount + (i << 2) + 3] = (short)(stream.readByte());
                
                byte[] imageData = new byte[stream.readInt()];
                
                stream.readFully(imageData);
                
                imageSets[index][imageCount + i] = createImage(imageData, 0, imageData.length);
                
                // Width and height come from the decoded image, not from the stream.
                shortPairs[index][boundsCount + (i << 2) + 0] = (short)(imageSets[index][imageCount + i].getWidth());
                shortPairs[index][boundsCount + (i << 2) + 1] = (short)(imageSets[index][imageCount + i].getHeight());
            }
        }
        catch (Throwable ex) { throw rethrow(ex); }
    }
    
    private static final void readImageSet(int index, InputStream in) throws IOException
    {
        DataInputStream stream = new DataInputStream(in);
        
        int imageCount = stream.readUnsignedShort();
        
        imageInfo2[2 + index] = stream.readUnsignedShort();
        
        imageInfo2[4 + index] = stream.readUnsignedShort();
        
        // frame block marker
        while (stream.readInt() == 1178878292)
            readImageFrames(index,stream,imageCount);
    }
    
    private static final void loadImageSet(int index, int path)
    {
        try {
            InputStream is = openPath(path);
            
            // The header is kept so drawFrame can tell a parsed set from one that failed or has
            // another format.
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
        int imageSetNum = n - 11;
        
        // Loads every time. Because readImageFrames appends, a second call without clearImageSet
        // adds the frames again.
        loadImageSet(imageSetNum,n);
        return imageSetNum;
    }
    
    private static void clearImageSet(int n)
    {
        imageInfo2[0 + n] = 0x0000;
        
        shortPairs[n] = null;
        
        imageSets[n] = null;
        
        intTables[n] = null;
    }
    
    private static void drawFrame(int set, Graphics g, int frame, int x, int y)
    {
        // Parsed sets are drawn directly with the frame's anchor subtracted. Any other set falls
        // through to the transformed path with transform 0.
        if (imageInfo2[0 + set] == 1397772851)
        {
            int drawX = x - shortPairs[set][(frame << 2) + 2];
            int drawY = y - shortPairs[set][(frame << 2) + 3];
            
            g.drawImage(imageSets[set][frame], drawX, drawY, Graphics.LEFT | Graphics.TOP);
            
            return;
        }
        
        drawFrameTransformed(set, g, frame, x, y, 0);
    }
    
    private static void drawFrameAligned(int set, Graphics g, int frame, int x, int y, int anchor)
    {
        drawFrame(set, g, frame, alignX(x, imageSetWidth(set), anchor), alignY(y, imageSetHeight(set), anchor));
    }
    
    private static void drawFrameTransformed(int set, Graphics g, int frame, int x, int y, int transform)
    {
        int drawX = x - frameOffsetX(set, frame, transform);
        int drawY = y - frameOffsetY(set, frame, transform);
        
        drawRegion(g, imageSets[set][frame], 0, 0, imageSets[set][frame].getWidth(), imageSets[set][frame].getHeight(), transform, drawX, drawY, Graphics.LEFT | Graphics.TOP);
    }
    
    // frame offset after the given transform
    private static int frameOffsetX(int set, int frame, int transform)
    {
        short anchorX = shortPairs[set][(frame << 2) + 2];
        short anchorY = shortPairs[set][(frame << 2) + 3];
        short frameWidth = shortPairs[set][(frame << 2) + 0];
        short frameHeight = shortPairs[set][(frame << 2) + 1];
        
        // For transforms 2 and 3 the offset is measured from the set's right edge. Transforms 4 to
        // 7 swap axes, so X comes from the vertical anchor or height.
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
        
        // Mirror of frameOffsetX. Transforms 1 and 3 measure from the set's bottom edge, and
        // transforms 4 to 7 take Y from the horizontal anchor or width.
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
    
    private static int ensureImageSetLoaded(int n)
    {
        int imageSetNum = n - 11;
        
        // Loads only while the header slot is still 0.
        if (imageInfo2[0 + imageSetNum] == 0)
            loadImageSet(imageSetNum,n);
        return imageSetNum;
    }
    
    private static void unloadImageSet(int n)
    {
        clearImageSet(n - 11);
    }
    
    private static int wrapIntUnused;
    
    private static final void setSheet(int index, int imageResID, int cols, int rows)
    {
        coords[20 + index] = imageResID;
        
        coords[4 + index] = cols;
        coords[8 + index] = rows;
        
        // Cell size is the image size divided by the grid. For example, a 64x32 image with 8
        // columns and 1 row gives 8x32 cells.
        coords[12 + index] = (int)(getImageWidth(imageResID) /cols);
        coords[16 + index] = (int)(getImageHeight(imageResID) /rows);
    }
    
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
    
    private static void clearSheet(int n)
    {
        coords[0 + n] = 0x0000;
        
        unloadImage(coords[20 + n]);
    }
    
    private static int sheetCellWidth(int n)
    {
        return coords[12 + n];
    }
    
    private static int sheetCellHeight(int n)
    {
        return coords[16 + n];
    }
    
    private static void drawSheetCell(int index, Graphics g, int cellID, int x, int y)
    {
        int offX, offY;
        
        // Cells run row by row. With 8 columns, cell 10 is column 2, row 1.
        offX = (int)(cellID % coords[4 + index]) * coords[12 + index];
        offY = (int)(cellID / coords[4 + index]) * coords[16 + index];
        
        drawImageRegion(coords[20 + index], g, offX, offY, coords[12 + index], coords[16 + index], x, y, Graphics.LEFT | Graphics.TOP);
    }
    
    private static void vibrate2(int duration)
    {
        Display.getDisplay(instance).vibrate(duration);
    }
    
    private static String[] splitString(String str, char gap)
    {
        int lines = 1;
        
        // Separators are counted first so the array has exactly count + 1 entries. A trailing
        // separator or an empty string leaves the last entry null. For example, "a,b," gives "a",
        // "b", null.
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
    
    private static String wrapLines(String text, int font, int width)
    {
        String subStr;
        
        StringBuffer subBuff = new StringBuffer(text.length());
        
        int start = 0;
        int end = 0;
        
        // Uses <= so text ending in a newline still yields a final empty segment. Each newline is
        // copied back between segments.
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
            // Leading whitespace is skipped, so a run of blanks collapses into one space between
            // words.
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
            
            // The gap before a word is a space plus spacing on both sides. It applies only when
            // the line already has text.
            int gapWidth = lineWidth > 0 ? fontCharWidth(font, ' ') + (2 * spacing) : 0;
            
            // Breaks the line when the next word would not fit. A word that was cut continues as
            // the next word.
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
            
            begin = end;
        }
        
        return sb.toString();
    }
    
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
    
    private static String replaceAll(String src, String find, String replace)
    {
        int idx = src.indexOf(find);
        
        if (idx < 0)
            return src;
        
        // find must not be empty, since indexOf("") is always 0 and the recursion would never end.
        return ((new StringBuffer()).append(src.substring(0, idx)).append(replace)).append(replaceAll(src.substring(idx + find.length()), find, replace)).toString();
    }
    
    private static String padLeft(String text, int length, char pad)
    {
        StringBuffer sb = new StringBuffer(length);
        
        // Text already at or beyond length is returned unchanged.
        for (int i = length - text.length() - 1; i >= 0; --i)
            sb.append(pad);
        
        return sb.append(text).toString();
    }
    
    private static String formatArgs(String s, String[] args)
    {
        String s1 = replaceAll(s, "%%", "%");
        
        // Replaces from the highest index down so that %1 does not consume the start of %10.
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
    
    private static int ensureSound(int n)
    {
        // Sound resource n lives in slot n - 66.
        int soundNum = n - 66;
        
        if (byteBuffer[soundNum] == 0x00)
            loadSound(soundNum, n );
        return soundNum;
    }
    
    private static int ensureSheet(int n)
    {
        // Sheet resource n lives in slot n - 7.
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
    
    private static int ensureShortData(int n)
    {
        int size = n - 13;
        
        if (shortTables[size] == null)
            loadShortData(size, n);
        
        return size;
    }
    
    public static int mode;
    
    private static int menuOffset = 0;
    
    private static void setMode(int newMode)
    {
        mode = newMode;
        
        // Mode 0 shows the menu and plays track 66. Any other mode plays the track selected by
        // menuOffset.
        if (newMode == 0)
        {
            setMenuVisible(true);
            
            playMusic(66);
            
            return;
        }
        
        setMenuVisible(false);
        
        playMusic(66 + menuOffset);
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
    
    private static boolean canPause()
    {
        // Pausing is allowed only in mode 1 and only once until clearPause.
        if ((mode == 1) && !paused)
            return true;
        
        return false;
    }
    
    public static final void pauseGame()
    {
        requestPause(true);
    }
    
    private static void requestPause(boolean immediate)
    {
        if (canPause())
        {
            paused = true;
            
            if (immediate)
            {
                openPauseMenu(0, 0);
                
                return;
            }
            
            showPauseDialog(29, 214, 3);
        }
    }
    
    private static void clearPause()
    {
        paused = false;
    }
    
    // replaces key placeholders with their localized names
    private static String expandKeyNames(String text)
    {
        // String ids 83 to 89 hold the names for %L, %R, %U, %D, %F, %A and %K.
        return replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(text, "%L", getString(83)), "%R", getString(84)), "%U", getString(85)), "%D", getString(86)), "%F", getString(87)), "%A", getString(88)),
                "%K", getString(89));
    }
    
    // phone keypad key code for an upper-case letter
    private static final int keyCodeForLetter(char c)
    {
        // Standard keypad letter groups: A to C give 50 ('2'), M to O give 54, P to S give 55, T
        // to V give 56, and W to Z give 57. c must be an upper-case letter.
        if (c >= 'W')
            return 57;
        
        if (c >= 'P')
            return 55 + (c - 80) / 4;
        
        return 50 + (c - 65) / 3;
    }
    
    private static final String[] cheatWords = { "KEYMASTER", "ROADRUNNER", "LOSE" };
    
    private static final int[] cheatProgress = new int[3];
    
    private static int cheatMatched = (-1);
    
    private static int cheatTimer = 0;
    
    private static void checkCheat(int keyCode)
    {
        int i = 3;
        
        while (--i >= 0)
        {
            // Each word tracks its own progress. A wrong key resets it to 0, even if that key
            // would start the word.
            if (keyCodeForLetter(cheatWords[i].charAt(cheatProgress[i])) == keyCode)
            {
                // A completed word restarts from 0. Only a true result from the handler records
                // the match and sets the 1000 timer.
                if (++cheatProgress[i] == cheatWords[i].length())
                {
                    cheatProgress[i] = 0;
                    
                    if (i < 0 ? revertCheat(i) : applyCheat(i))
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
        // Active while the timer set by a matched word is still positive.
        if (cheatTimer > 0)
            return true;
        
        return false;
    }
    
}
