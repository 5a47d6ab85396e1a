/*
 * Drives the game from its own thread. Each pass measures the frame, runs GameMidlet.step,
 * repaints and then waits out the rest of 83 ms. step, paint, key handling and pausing all lock
 * GameMidlet.class, so none of them runs while another does. Keys arrive on the event thread and
 * set bits in keyDir and keyHits, which the game reads on its next tick. The canvas is made once
 * and reused across start and stop.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas and its loop: a tick every 83 ms (GameMidlet.step), then a paint
 * (GameMidlet.paint); keys go to GameMidlet.keyPressed. It also keeps the keypad state the game
 * reads (keyDir: keys held; takeHits: keys pressed since the last game tick) and the length of
 * the last frame.
 */
public class Clock extends Canvas implements Runnable {
    // Key bits: 1 up, 2 down, 4 left, 8 right, 16 fire
    public static int keyDir;
    private static int keyHits;
    private static long lastTick;
    /**
     * The value stays 83 until the second tick after start, since the first tick has no earlier
     * time to measure from.
     */
    private static int delta = 83;

    private static Clock canvas;
    private static Thread loop;
    private final Image buffer = Image.createImage(128, 160);

    // shows the canvas and (re)starts the loop
    public static void start(MIDlet midlet) {
        if (canvas == null) {
            canvas = new Clock();
            canvas.setFullScreenMode(true);
        }
        Display.getDisplay(midlet).setCurrent(canvas);
        if (loop == null) {
            lastTick = 0;
            loop = new Thread(canvas);
            loop.start();
        }
    }

    // the loop ends after its current tick
    public static void stop() {
        loop = null;
    }

    public void run() {
        Thread self = Thread.currentThread();
        // The loop runs only while it is the current thread, so stop, or a newer loop started
        // after it, ends this one at its next check.
        while (loop == self) {
            long begin = System.currentTimeMillis();
            tick();
            synchronized (GameMidlet.class) {
                GameMidlet.step();
            }
            repaint();
            serviceRepaints();
            // A frame that took 100 ms does not sleep at all; one that took 30 ms sleeps 53.
            long wait = 83 - (System.currentTimeMillis() - begin);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    // the game draws at 128x160: into a buffer of that size, shown in the middle of the screen
    protected void paint(Graphics g) {
        synchronized (GameMidlet.class) {
            GameMidlet.paint(buffer.getGraphics());
        }
        g.setColor(0);
        // On bigger screens, the area around the 128x160 picture is filled black.
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(buffer, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    // a call or another screen hiding the game pauses a race
    protected void hideNotify() {
        synchronized (GameMidlet.class) {
            GameMidlet.pauseGame();
        }
    }

    protected void keyPressed(int keyCode) {
        int key = translateKey(keyCode);
        keyDir |= key;
        // keyHits keeps the bit until takeHits reads it, even if the key is released within the
        // same tick.
        keyHits |= key;
        synchronized (GameMidlet.class) {
            GameMidlet.keyPressed(keyCode);
        }
    }

    protected void keyReleased(int keyCode) {
        // A release clears only keyDir.
        keyDir &= ~translateKey(keyCode);
    }

    // MIDP key code to key bit; 0 for keys the game does not use
    public static int translateKey(int keyCode) {
        // Digit keys go through GameMidlet.digitKeyBits, indexed from '0'.
        if (keyCode >= 48 && keyCode <= 57)
            return GameMidlet.digitKeyBits[keyCode - 48];
        // Arrow and select keys of the phone (and of the emulator) report these negative codes.
        switch (keyCode) {
            case -1: return 1;
            case -2: return 2;
            case -3: return 4;
            case -4: return 8;
            case -5: return 16;
            default: return 0;
        }
    }

    // keys pressed since the previous call, so a tap shorter than a tick still counts once
    public static int takeHits() {
        int hits = keyHits;
        keyHits = 0;
        return hits;
    }

    private static void tick() {
        long now = System.currentTimeMillis();
        // Ticks at 1000 and 1090 ms give delta 90.
        if (lastTick != 0)
            delta = (int) (now - lastTick);
        lastTick = now;
    }

    // milliseconds the last frame took
    public static int deltaMillis() {
        return delta;
    }

    public static int frameTime() {
        return deltaMillis();
    }
}
