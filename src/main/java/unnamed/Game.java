package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's screen and main loop: it is the Display's current Canvas, runs the loop on its own
 * thread, turns device keys into the key bits the units test, and holds the render flags that
 * TileMapRenderer reads.
 */
final class Game extends Canvas implements Runnable {

    static Game instance;
    static MIDlet midlet;
    static Display display;
    private static Thread loop;
    private static volatile boolean running;
    /** Frames run since the start; the loop's heartbeat. */
    static volatile int tickCount;
    static final int FRAME_MS = 40;

    /** Milliseconds of the current frame. */
    static long deltaTime;
    /** Key bits held, newly pressed, released this frame, and held the frame before. */
    static int inputHeld;
    static int inputPressed;
    static int keysReleased;
    static int inputPrev;
    private static int keysDown;
    private static int keysUp;
    private static int keysHeldNow;

    /** Render flags and their parameters; a flag's group is its bit number. */
    static int flags;
    static int[][] params = new int[14][8];
    static int[] scratchPixels;
    static TileMapRenderer[] spriteTable;
    static int[][] effectSlots;

    Game(MIDlet m, Display d) {
        midlet = m;
        display = d;
        instance = this;
        setFullScreenMode(true);
    }

    void init() {
        SoundManager.init(0);
    }

    /** Shows the game and starts the loop if it is not running; paused sound goes on. */
    void resume() {
        display.setCurrent(this);
        synchronized (Game.class) {
            if (running) {
                return;
            }
            running = true;
            loop = new Thread(this);
            loop.start();
        }
        for (int i = 0; i < Config.maxChannels; i++) {
            SoundManager.queueResume(i);
        }
    }

    static void pause() {
        stopLoop();
        for (int i = 0; i < Config.maxChannels; i++) {
            SoundManager.queueStop(i);
        }
        SoundManager.update();
    }

    static void destroy() {
        stopLoop();
        SoundManager.updateAll();
    }

    private static void stopLoop() {
        Thread t;
        synchronized (Game.class) {
            running = false;
            t = loop;
            loop = null;
        }
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
            }
        }
    }

    static boolean isRunning() {
        return running;
    }

    static void freeMemory() {
        System.gc();
    }

    /** Sound type 0 is MIDI music; every other type is a WAV sample. */
    static String getContentType(int type) {
        return type == 0 ? "audio/midi" : "audio/x-wav";
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long start = System.currentTimeMillis();
            deltaTime = start - last;
            last = start;
            latchKeys();
            SoundManager.update();
            tickCount++;
            repaint();
            serviceRepaints();
            long wait = FRAME_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    /** Takes the key events since the last frame; a tap shorter than a frame still counts once. */
    static synchronized void latchKeys() {
        inputPrev = inputHeld;
        inputPressed = keysDown;
        keysReleased = keysUp;
        inputHeld = keysHeldNow | keysDown;
        keysDown = 0;
        keysUp = 0;
    }

    protected void keyPressed(int code) {
        pressKey(keyBit(code));
    }

    protected void keyReleased(int code) {
        releaseKey(keyBit(code));
    }

    static synchronized void pressKey(int bit) {
        keysDown |= bit;
        keysHeldNow |= bit;
    }

    static synchronized void releaseKey(int bit) {
        keysUp |= bit;
        keysHeldNow &= ~bit;
    }

    /**
     * Keypad 0 to 9 take bits 0x40 to 0x8000; the navigation keys UP, DOWN, LEFT, RIGHT and FIRE
     * take 0x2, 0x4, 0x8, 0x10 and 0x20. Config names the device codes out of order.
     */
    static int keyBit(int code) {
        if (code >= KEY_NUM0 && code <= KEY_NUM9) {
            return 1 << (code - KEY_NUM0 + 6);
        }
        if (code == Config.keyFire) {
            return 0x2;
        }
        if (code == Config.keyDown) {
            return 0x4;
        }
        if (code == Config.keySoft1) {
            return 0x8;
        }
        if (code == Config.keySoft2) {
            return 0x10;
        }
        if (code == Config.keyRight) {
            return 0x20;
        }
        return 0;
    }

    static void enableFlag(int f) {
        flags |= f;
    }

    static void disableFlag(int f) {
        flags &= ~f;
    }

    static void setFlags(int f) {
        flags |= f;
    }

    static void setParam(int group, int i, int v) {
        params[group][i] = v;
    }

    static void beginEffect(int f) {
        enableFlag(f);
    }

    static void endEffect(int f) {
        disableFlag(f);
    }

    /** Draws the shadow set in group 3: sheet [2], animation [3], frame [4] at [0], [1]. */
    static void drawShadow(Graphics g) {
        int[] p = params[3];
        if (spriteTable == null || p[2] < 0 || p[2] >= spriteTable.length || spriteTable[p[2]] == null) {
            return;
        }
        spriteTable[p[2]].drawTile(g, p[3], p[4], p[0], p[1]);
    }

    /** Scale in percent of group 0, 100 when unset. */
    static int getScalePercent() {
        return params[0][0] > 0 ? params[0][0] : 100;
    }

    /** Places the next effect of group 11 (handles [0] to [3], counter [6]) on a marker module. */
    static void drawMarker(int x, int y) {
        int n = params[11][6]++;
        if (n < 4 && params[11][n] >= 0) {
            moveEffect(params[11][n], x << 14, y << 14);
        }
    }

    static void moveEffect(int id, int x, int y) {
        if (effectSlots != null && id >= 0 && id < effectSlots.length) {
            effectSlots[id][0] = x;
            effectSlots[id][1] = y;
        }
    }

    static void drawHighlight(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, w, h);
    }

    static int[] scaleBuffer(int[] px, int w, int h) {
        int r = getScalePercent();
        int w2 = w * r / 100;
        int h2 = h * r / 100;
        int[] out = new int[w2 * h2];
        for (int j = 0; j < h2; j++) {
            for (int i = 0; i < w2; i++) {
                out[j * w2 + i] = px[(j * 100 / r) * w + i * 100 / r];
            }
        }
        return out;
    }

    static int[] flipBuffer(int[] px, int w, int h) {
        int[] out = new int[w * h];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                out[j * w + i] = px[j * w + w - 1 - i];
            }
        }
        return out;
    }

    /** Turns a square buffer a quarter clockwise when transform bit 4 is set. */
    static int[] rotateBuffer(int[] px, int w, int h, int transform) {
        if ((transform & 4) == 0 || w != h) {
            return px;
        }
        int[] out = new int[w * h];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                out[i * h + h - 1 - j] = px[j * w + i];
            }
        }
        return out;
    }

    /** Flag 32 draws the square buffer with an outline of group 5's colour; flag 16 tints it with group 4's. */
    static void drawPixels(Graphics g, int x, int y, int[] px, int w, int h, int transform) {
        if ((flags & 32) != 0 && w == h) {
            OutlineBuilder.outlineColor = params[5][0];
            OutlineBuilder.buildOutline(px, w, h);
            int s = OutlineBuilder.stride;
            g.drawRGB(OutlineBuilder.mask, 0, s, x - 1, y - 1, s, s, true);
            return;
        }
        int[] copy = new int[w * h];
        System.arraycopy(px, 0, copy, 0, copy.length);
        Dither.dither(copy, w, h, params[4][0], flags);
        g.drawRGB(copy, 0, w, x, y, w, h, true);
    }

    /** Covers the opaque pixels with group 2's colour [0] at [1] percent. */
    static void drawOverlay(Graphics g, int x, int y, int[] px, int w, int h) {
        if (px == null) {
            return;
        }
        int tint = (params[2][1] * 255 / 100) << 24 | params[2][0] & 0xFFFFFF;
        int[] copy = new int[w * h];
        for (int i = 0; i < copy.length; i++) {
            copy[i] = (px[i] & 0xFF000000) != 0 ? tint : 0;
        }
        g.drawRGB(copy, 0, w, x, y, w, h, true);
    }
}
