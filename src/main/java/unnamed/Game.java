package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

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

    /** Starts the sound and loads the data and the level that Settings.currentLevel picks. */
    void init() {
        // Order matters. The tables hold names[0] and sheetIndices, which loadSheets and
        // startLevel read.
        SoundManager.init(0);
        loadSounds();
        loadTables();
        loadSheets();
        // loadProgress runs before startLevel: it sets Settings.currentLevel and the spawn and
        // progress values that the first level start takes.
        loadProgress();
        startLevel(Settings.currentLevel);
    }

    /** Shows the game and starts the loop if it is not running; paused sound goes on. */
    void resume() {
        display.setCurrent(this);
        synchronized (Game.class) {
            // A second resume while the loop runs returns here. So timers and sound are resumed
            // only by the resume that actually starts the loop.
            if (running) {
                return;
            }
            running = true;
            loop = new Thread(this);
            loop.start();
        }
        Unit.resumeTimers(units);
        for (int i = 0; i < Config.maxChannels; i++) {
            SoundManager.queueResume(i);
        }
    }

    static void pause() {
        stopLoop();
        Unit.releaseTimers(units);
        for (int i = 0; i < Config.maxChannels; i++) {
            SoundManager.queuePause(i);
        }
        // The loop that serves the sound queue each frame has just stopped, so the pauses queued
        // above are served here directly.
        SoundManager.update();
    }

    static void destroy() {
        stopLoop();
        SoundManager.stopAll();
    }

    private static void stopLoop() {
        Thread t;
        synchronized (Game.class) {
            // running is cleared under the same lock resume tests it under. The loop sees the flag
            // at its next check and ends after the frame it is on.
            running = false;
            t = loop;
            loop = null;
        }
        // A loop that stops itself from its own thread must not join that thread; the join would
        // only sit out the timeout.
        if (t != null && t != Thread.currentThread()) {
            try {
                // This bounds the wait for the running frame to 2 s.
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
            // deltaTime runs from one frame's start to the next, sleep included. The first frame's
            // is close to 0.
            deltaTime = start - last;
            last = start;
            latchKeys();
            SoundManager.update();
            updateLevel();
            tickCount++;
            repaint();
            // serviceRepaints returns once paint has run, so a frame is drawn before the next
            // update. drawLevel and updateLevel also share the Game.class lock.
            serviceRepaints();
            // The wait is measured from the frame's start, aiming at 40 ms a frame (25 a second).
            // A frame whose work took 39 ms or more still sleeps 1 ms. This keeps the loop from
            // spinning and never hands Thread.sleep a negative value, which it rejects.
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
        drawLevel(g);
    }

    /** Takes the key events since the last frame; a tap shorter than a frame still counts once. */
    static synchronized void latchKeys() {
        // inputPrev has to be taken before inputHeld is overwritten. Otherwise "held the frame
        // before" would already show this frame's keys.
        inputPrev = inputHeld;
        inputPressed = keysDown;
        keysReleased = keysUp;
        // OR-ing in keysDown keeps a key that went down and came up again between two frames in
        // inputHeld for this one frame. keysHeldNow alone would already have lost such a tap.
        inputHeld = keysHeldNow | keysDown;
        // The event bits are cleared only after they are copied. pressKey and releaseKey take the
        // same Game.class lock, so no event can slip in between the copy and the clear and be
        // lost.
        keysDown = 0;
        keysUp = 0;
        // trackKeys runs last, once inputPressed holds this frame's presses, so keyDownTime stamps
        // them with this frame's time.
        trackKeys();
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
     * take 0x2, 0x4, 0x8, 0x10 and 0x20.
     */
    static int keyBit(int code) {
        // The keypad range is tested first, so a Config key code that equals a digit's code gives
        // the digit's bit.
        if (code >= KEY_NUM0 && code <= KEY_NUM9) {
            // Keypad digits take bits 6 to 15. KEY_NUM5 gives 1 << 11 = 0x800, which is why 0x820
            // elsewhere means FIRE or 5. The direction masks used across the game join a
            // navigation bit with its digit: 0x102 is UP and 2 (1 << 8), 0x4004 DOWN and 8 (1 <<
            // 14), 0x408 LEFT and 4 (1 << 10), 0x1010 RIGHT and 6 (1 << 12).
            return 1 << (code - KEY_NUM0 + 6);
        }
        if (code == Config.keyUp) {
            return 0x2;
        }
        if (code == Config.keyDown) {
            return 0x4;
        }
        if (code == Config.keyLeft) {
            return 0x8;
        }
        if (code == Config.keyRight) {
            return 0x10;
        }
        if (code == Config.keyFire) {
            return 0x20;
        }
        // An unmapped key gives 0, so pressKey and releaseKey change nothing for it.
        return 0;
    }

    static void enableFlag(int f) {
        flags |= f;
    }

    static void disableFlag(int f) {
        flags &= ~f;
    }

    static void setParam(int group, int i, int v) {
        params[group][i] = v;
    }

    /** Draws the shadow set in group 3: sheet [2], animation [3], frame [4] at [0], [1], in palette [5]. */
    static void drawShadow(Graphics g) {
        int[] p = params[3];
        // A negative, out-of-range or empty sheet index draws no shadow.
        if (spriteTable == null || p[2] < 0 || p[2] >= spriteTable.length || spriteTable[p[2]] == null) {
            return;
        }
        spriteTable[p[2]].setCurrentPalette(p[5]);
        spriteTable[p[2]].paintCell(g, p[3], p[4], p[0], p[1]);
    }

    /** Scale in percent of group 0, 100 when unset. */
    static int getScalePercent() {
        return params[0][0] > 0 ? params[0][0] : 100;
    }

    /** Places the next effect of group 11 (handles [0] to [3], counter [6]) on a marker module. */
    static void drawMarker(int x, int y) {
        // The counter rises on every call, but only the first four calls place an effect, and a
        // handle below 0 is skipped. Calls past the fourth move nothing until [6] is set back to
        // 0.
        int n = params[11][6]++;
        if (n < 4 && params[11][n] >= 0) {
            // << 14 turns the pixel position into the 14-bit fixed point the effect slots hold.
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
        int percent = getScalePercent();
        int w2 = w * percent / 100;
        int h2 = h * percent / 100;
        int[] out = new int[w2 * h2];
        for (int j = 0; j < h2; j++) {
            for (int i = 0; i < w2; i++) {
                // Nearest neighbour: output pixel i reads source pixel i * 100 / percent. At 200
                // percent a 10-wide row becomes 20 wide with each source pixel twice; at 50
                // percent it becomes 5 wide with every second pixel. Since i < w * percent / 100,
                // the source index stays below w.
                out[j * w2 + i] = px[(j * 100 / percent) * w + i * 100 / percent];
            }
        }
        return out;
    }

    static int[] flipBuffer(int[] px, int w, int h) {
        int[] out = new int[w * h];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                // Mirrors left to right, row by row: in a 4-wide row, column 0 takes column 3.
                out[j * w + i] = px[j * w + w - 1 - i];
            }
        }
        return out;
    }

    /** Turns a square buffer a quarter clockwise when transform bit 4 is set. */
    static int[] rotateBuffer(int[] px, int w, int h, int transform) {
        if ((transform & 4) == 0 || w != h) {
            // px itself comes back, not a copy, when no turn is made.
            return px;
        }
        int[] out = new int[w * h];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                // Source column i, row j lands on row i, column h - 1 - j. In a 4x4 buffer the
                // top-left pixel goes to the top-right corner. Only square buffers are turned,
                // because the width and height would swap otherwise.
                out[i * h + h - 1 - j] = px[j * w + i];
            }
        }
        return out;
    }

    /**
     * Flag 32 draws the square buffer with an outline of group 5's colour; flag 16 shades it
     * (Dither) in the colour of its first opaque pixel.
     */
    static void drawPixels(Graphics g, int x, int y, int[] px, int w, int h, int transform) {
        // Flag 32 wins over flag 16: this path returns before any shading.
        if ((flags & 32) != 0 && w == h) {
            OutlineBuilder.outlineColor = params[5][0];
            OutlineBuilder.buildOutline(px, w, h);
            int s = OutlineBuilder.stride;
            // The mask is a square of side stride, drawn one pixel up and one pixel left of x, y.
            drawRGB(g, OutlineBuilder.mask, s, s, x - 1, y - 1);
            return;
        }
        // The shading works on a copy, so px keeps its values for later frames whatever Dither
        // does to its buffer.
        int[] copy = new int[w * h];
        System.arraycopy(px, 0, copy, 0, copy.length);
        Dither.dither(copy, w, h, firstOpaque(px), flags);
        drawRGB(g, copy, w, h, x, y);
    }

    /** Covers the opaque pixels with group 2's colour [0] at [1] percent. */
    static void drawOverlay(Graphics g, int x, int y, int[] px, int w, int h) {
        if (px == null) {
            return;
        }
        // << and & bind before |, so this is ([1] * 255 / 100) in the top byte over the low 24
        // bits of [0]. [1] = 50 gives alpha 127 (0x7F), 100 gives 255. Percents 0 to 100 keep the
        // alpha within its byte.
        int tint = (params[2][1] * 255 / 100) << 24 | params[2][0] & 0xFFFFFF;
        int[] copy = new int[w * h];
        for (int i = 0; i < copy.length; i++) {
            // Any nonzero alpha counts as opaque. Fully transparent pixels become 0 and are not
            // drawn over.
            copy[i] = (px[i] & 0xFF000000) != 0 ? tint : 0;
        }
        drawRGB(g, copy, w, h, x, y);
    }

    // ---- Units and unit lists (level objects; a level start fills them) ----

    /** The hero (kind 0). */
    static Unit player;
    /** The unit advance() drives this frame; placeUnit sets it, tile marking clears it for a while. */
    static Unit currentUnit;
    /** Interactable unit next to the hero (kinds 13, 16, 61), or null. */
    static Unit pointedUnit;
    /** Unit whose id (Unit.frame) selects the marker sprite set. */
    static Unit markerSet;

    /** All units of the level, by index. */
    static Unit[] units = new Unit[0];
    /** Kind-15 units linked from kind 81 stats[9]/stats[10] (hook and anchor ends). */
    static Unit[] anchors = new Unit[0];
    /**
     * The platforms by index, the list activeUnits is (Unit reads it under both names): the
     * kind-25 triggers' platforms and the chain members linked from kind 83 stats[50..68].
     */
    static Unit[] platforms = new Unit[0];
    /** The platforms (kind 50), tile-map blocks; activeCount entries are used. */
    static Unit[] activeUnits = new Unit[0];
    static int activeCount;
    /** Hittable and colliding units (kinds 5, 21, 62, 84); unitCount entries are used. */
    static Unit[] unitList = new Unit[0];
    static int unitCount;
    /** Units enemies and bosses search and attack; targetCount entries are used. */
    static Unit[] targets = new Unit[0];
    static int targetCount;
    /** All kind-5 enemies; spawner groups own ranges of it. */
    static Unit[] actors = new Unit[0];
    /** The spawners (kind 29, the index in kind-5 stats[36]), then the gate tallies and the zones. */
    static Unit[] scriptObjects = new Unit[0];
    /** Spark pool (kind 302), stats[0] = in use. */
    static Unit[] effectPool = new Unit[0];
    /** Visual owners of kind-21 and kind-10 units, indexed by unit.stats[0]. */
    static Unit[] objects = new Unit[0];
    /** Kind-10 children, indexed from parent stats[23..25]. */
    static Unit[] childPool = new Unit[0];
    /** Bomb pool (kind 305). */
    static Unit[] projectiles = new Unit[0];
    /** Ten-slot hit-effect pool (kind 306). */
    static Unit[] hitEffects = new Unit[0];
    /** Thirty-slot orb pool (kind 301). */
    static Unit[] orbs = new Unit[0];
    /** Twenty-slot projectile and debris pool (kind 300). */
    static Unit[] effects = new Unit[0];
    /**
     * The same list as scriptObjects (startZones makes them one list): Unit.linkUnit finds a
     * zone (kind 34) in it by its id; stats[6] side, stats[8] size.
     */
    static Unit[] obstacles = new Unit[0];
    /** Chests and portals: stats[0] track 0..2, stats[3] progress bit. */
    static Unit[] portals = new Unit[0];
    /** The gate tallies (kind 33), whose stats[11] the counters (kind 36) count. */
    static Unit[] tallies = new Unit[0];
    static Unit[] doors = new Unit[0];
    /** Units an effect emitter follows, by its stats[3] 0 to 3: kinds 16, 10, 5, 15; matched by id (Unit.frame). */
    static Unit[] switchUnits = new Unit[0];
    static Unit[] spriteUnits = new Unit[0];
    static Unit[] enemyUnits = new Unit[0];
    static Unit[] propUnits = new Unit[0];
    /** Kind-18 emitters made while loading, by slot. */
    static Unit[] spawnedUnits = new Unit[0];

    /** Shared UI and effect sprites; Unit uses indices 5 to 24. */
    static AnimatedSprite[] hudSprites = new AnimatedSprite[25];
    /** Sheet index (into spriteTable) per slot; slots 0..60 are read. */
    static byte[] sheetIndices;

    // ---- View and game state ----

    /** Camera left and top, 14-bit fixed point. */
    static int cameraX;
    static int cameraY;
    /** Fixed-point x added to cameraX for the screen's left edge. */
    static int cameraOffset;
    static int scrollX;
    static int scrollY;
    /** View mode: 0 top-down, 2 side view. */
    static int mode;
    /** State set by setPanelState: 2 while a chest's light panel is drawn over the hero (Unit.render). */
    static int panelState;
    /** Top-level screen (7 = in game). */
    static int screen;
    /** Sub-state of the in-game screen (0 play). */
    static int gameState;
    /** 4 adds a 300 ms wait on hits. */
    static int stageKind;
    /** Nonzero while a fade-in or fade-out runs. */
    static int inTransition;
    static int outTransition;
    /** Special stage flag. */
    static boolean hasOverlay;
    /** Save and restore the Graphics clip around unit drawing. */
    static boolean clipUnitsToScreen;
    static boolean altMode;
    static boolean bonusMode;
    static boolean inputPending;
    static boolean pausedFlag;
    static boolean saveRequested;
    static boolean loadRequested;
    static boolean resetFlag;
    /** The keys held this frame (updateCombat), and those held longer than a tap (updateHero). */
    static int keysHeld;
    static int keysHeldLong;
    /** Progress 0..4 of portal tracks 0, 1 and 2. */
    static int portalUses0;
    static int portalUses1;
    static int portalUses2;
    /** Percent (capped at 100) used when a kind-5 unit hits the hero. */
    static int power;
    /** Percent added to the hero's attack power. */
    static int powerBonus;
    /** Projectile power multiplier, 14-bit fixed point. */
    static int speedFactor = 1 << 14;
    /** Pursue distance and range for a queued pursuit. */
    static int trackX;
    static int trackY;
    /** Id of the zone the hero entered, -1 none. */
    static int zoneId = -1;
    /** Timer handles Unit takes at level start. */
    static int hudTimer = -1;
    static int bonusTimer = -1;
    static int alertTimer = -1;
    /** Position in commandScript of the boss command last run (updateScripts). */
    static int commandPos;
    /** Script of that command; the walker's break starts music 0 when it is of group 181. */
    static byte[] commandScript;
    /**
     * Collision flags per 16-pixel tile, [column][row]. Masks up to 0x26FA are tested, so the
     * cells are shorts; bit 8 marks tiles covered by units, bit 64 side-view ground.
     */
    static short[][] tileFlags = new short[0][];
    /** The grid whose size bounds the map for inBounds; a level may share it with tileFlags. */
    static short[][] tileLayers = new short[0][];
    /** Progress bits, tested with hasBit. */
    static int[] progressFlags = new int[8];
    /** Options; settings[6] == 2 opens every portal. */
    static int[] settings = new int[8];
    /** Hero status; status[2] == 2 blocks health changes. */
    static int[] status = new int[4];
    /** Count per item id (chests add to it). */
    static int[] inventory = new int[32];
    /** Saved render state: flags, then the 14 rows of 8 params. */
    static int[] renderState = new int[1 + 14 * 8];
    static int[] rectBuffer = new int[4];
    /** Scratch: the last anchor rectangle bytes and its result {x, y, w, h}. */
    static byte[] tileBytes;
    static int[] tileResult = new int[4];
    /** Resource names; [17] and [18] are the platform frame packs. */
    static String[] names;
    /** Message texts shown by showMessage. */
    static String[] dialogData;

    // ---- Data tables (loaded from resources by the level loader) ----

    /** Enemy attacks [type = stats[3]][row = stats[42]][>= 18]; column 4 is written at run time. */
    static short[][][] attackTable;
    /** Hero actions [stage][slot][>= 19]. */
    static short[][][] hitboxes;
    /** Body boxes [type][mode == 2 ? 1 : 0][x, y, w, h]. */
    static short[][][] unitBoxes;
    /** Timed key sequences [table][step][>= 7]. */
    static short[][][] actionData;
    /** Key sequence parameters [table][>= 15]. */
    static short[][] actionParams;
    static short[][] specTable;
    /** Enemy effect and trace shapes [type][0..5]. */
    static short[][] shapeData;
    /** Enemy centre offsets [type][x, y]. */
    static short[][] unitOrigins;
    /** Hero origin offsets per stage [stage][x, y]. */
    static short[][] offsets;
    /** Blocked rectangles [i][x, y, w, h], or null. */
    static short[][] blockedAreas;
    /** Type properties [type][prop]: 20 speed, 30 y offset, 31..34 box sizes, 12/28/29 table rows. */
    static short[][] unitProps;
    /** Route nodes [node][field]: 0 x, 1 y (pixels), 2 next, 3 wait, 4 speed, 6 alternate. */
    static int[][] pathNodes;

    // ---- Random and math ----

    private static java.util.Random rng = new java.util.Random();

    /** sin of 0..90 degrees, 256 = 1. */
    private static final short[] SIN = {
        0, 4, 9, 13, 18, 22, 27, 31, 36, 40, 44, 49, 53, 58, 62, 66, 71, 75, 79, 83, 88, 92, 96,
        100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 139, 143, 147, 150, 154, 158, 161, 165,
        168, 171, 175, 178, 181, 184, 187, 190, 193, 196, 199, 202, 204, 207, 210, 212, 215, 217,
        219, 222, 224, 226, 228, 230, 232, 234, 236, 237, 239, 241, 242, 243, 245, 246, 247, 248,
        249, 250, 251, 252, 253, 254, 254, 255, 255, 255, 256, 256, 256, 256
    };

    /** tan of 0..45 degrees, 1024 = 1. */
    private static final short[] TAN = {
        0, 18, 36, 54, 72, 90, 108, 126, 144, 162, 181, 199, 218, 236, 255, 274, 294, 313, 333, 353,
        373, 393, 414, 435, 456, 477, 499, 522, 544, 568, 591, 615, 640, 665, 691, 717, 744, 772,
        800, 829, 859, 890, 922, 955, 989, 1024
    };

    static int nextRandom() {
        return rng.nextInt() >>> 1;
    }

    static int randomInt(int bound) {
        return bound > 0 ? rng.nextInt(bound) : 0;
    }

    static int abs(int v) {
        return v < 0 ? -v : v;
    }

    /** Sine of whole degrees, 256 = 1. */
    static int sin(int deg) {
        deg = normalizeAngle(deg);
        if (deg <= 90) {
            // The table covers 0 to 90 degrees (91 entries), and the other quadrants fold onto it.
            // sin 150 = SIN[30] = 128, and sin 210 = -SIN[30] = -128.
            return SIN[deg];
        }
        if (deg <= 180) {
            return SIN[180 - deg];
        }
        if (deg <= 270) {
            return -SIN[deg - 180];
        }
        return -SIN[360 - deg];
    }

    /** Cosine of whole degrees, 256 = 1. */
    static int cos(int deg) {
        // cos 0 = sin 90 = 256; cos 60 = sin 150 = 128.
        return sin(deg + 90);
    }

    /** Angle of (dx, dy) with y pointing down, 0..359 degrees shifted left 14. */
    static int angleOf(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        int ax = abs(dx);
        int ay = abs(dy);
        int a;
        if (ax >= ay) {
            // Long math keeps ay << 10 from overflowing for large deltas. The smaller side is
            // divided by the larger, so the tangent stays between 0 and 1024 (0 to 45 degrees). dx
            // 10, dy 10 gives 1024, 45 degrees.
            a = atanDeg((int) (((long) ay << 10) / ax));
        } else {
            // For slopes steeper than 45 degrees, the angle is 90 minus the flat one. dx 0, dy 5
            // gives 90, straight down since y points down.
            a = 90 - atanDeg((int) (((long) ax << 10) / ay));
        }
        if (dx < 0) {
            // Folding into the quadrants: dx -10, dy 10 gives 180 - 45 = 135; dx -10, dy -10 gives
            // 225; dx 10, dy -10 gives 315.
            a = dy >= 0 ? 180 - a : 180 + a;
        } else if (dy < 0) {
            a = 360 - a;
        }
        // The angle can come out as 360: dx 1000, dy -1 rounds a to 0, which gives 360 - 0.
        // normalizeAngle turns that into 0 before the shift.
        return normalizeAngle(a) << 14;
    }

    /** Degrees 0..45 whose tangent (1024 = 1) is nearest to t. */
    private static int atanDeg(int t) {
        int d = 0;
        // The scan stops at the last entry at or below t. The test below then steps to the next
        // entry if that one is nearer. t = 1000 stops at 44 (989); 1024 - 1000 = 24 is not less
        // than 1000 - 989 = 11, so the answer stays 44.
        while (d < 45 && TAN[d + 1] <= t) {
            d++;
        }
        if (d < 45 && TAN[d + 1] - t < t - TAN[d]) {
            d++;
        }
        return d;
    }

    static int normalizeAngle(int deg) {
        // Java's % keeps the sign of the dividend: -30 % 360 is -30, which becomes 330 here. 725
        // becomes 5.
        deg %= 360;
        return deg < 0 ? deg + 360 : deg;
    }

    /** Integer square root; fixed gives it in 14-bit fixed point (the chain's speeds). */
    static int sqrt(int v, boolean fixed) {
        if (v <= 0) {
            return 0;
        }
        // v << 28 is v scaled by 2^28, whose root is the root of v scaled by 2^14. v = 4 gives 2
        // << 14 = 32768; v = 2 gives 23170, about 1.414.
        return (int) lsqrt(fixed ? (long) v << 28 : v);
    }

    private static long lsqrt(long v) {
        if (v <= 0) {
            return 0;
        }
        // This is a digit-by-digit square root taking two bits of v per step. It returns the floor
        // of the root: v = 10 gives 3.
        long r = 0;
        // The scan starts at the highest power of four a long holds and drops to the first one not
        // above v.
        long bit = 1L << 62;
        while (bit > v) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (v >= r + bit) {
                v -= r + bit;
                r = (r >> 1) + bit;
            } else {
                r >>= 1;
            }
            bit >>= 2;
        }
        return r;
    }

    /** Length of the pixel vector (dx, dy) in 14-bit fixed point. */
    static int distance(int dx, int dy) {
        // The << 28 gives the 14-bit result: (3, 4) gives 5 << 14 = 81920. This holds while dx *
        // dx + dy * dy stays below 2^35, i.e. for lengths up to about 185000 pixels.
        return (int) lsqrt(((long) dx * dx + (long) dy * dy) << 28);
    }

    /** Distance between two points, in the unit the points are given in. */
    static int distance(int x1, int y1, int x2, int y2) {
        long dx = x2 - x1;
        long dy = y2 - y1;
        // There is no scaling here, so the result is floored in the points' own unit. Fixed-point
        // points give a fixed-point distance.
        return (int) lsqrt(dx * dx + dy * dy);
    }

    /** i wrapped into the seven stage slots 0 to 6; the scan back from a low stage goes below 0. */
    static int wrapStage(int i) {
        // The inner % can be negative, and adding 7 brings it back: -1 gives 6, 9 gives 2.
        return (i % 7 + 7) % 7;
    }

    /** The larger of a and b. */
    static int max(int a, int b) {
        return a > b ? a : b;
    }

    /** The smaller of a and b. */
    static int min(int a, int b) {
        return a < b ? a : b;
    }

    /** Counts a positive value down by rate per second of the current frame, not below 0. */
    static int decay(int rate, int v) {
        // The count-down is tied to the frame's length: rate 500 over a 40 ms frame takes 20.
        // Integer division drops the remainder, so at 40 ms a frame, rates below 25 per second
        // take nothing.
        v -= rate * (int) deltaTime / 1000;
        return v > 0 ? v : 0;
    }

    /** Height in pixels of an arc over span r launched at deg degrees, t pixels along it. */
    static int arcOffset(int r, int deg, int t) {
        if (r <= 0 || t <= 0 || t >= r) {
            return 0;
        }
        int c = cos(deg);
        // At 90 or 270 degrees the cosine is 0, so the arc has no height rather than a division by
        // zero.
        if (c == 0) {
            return 0;
        }
        // This is a parabola, t(r - t) / r * tan(deg). With r 64, deg 45 and t 32 it gives 32 * 32
        // * 181 / (64 * 181) = 16 pixels at the top. Long math keeps the product in range.
        return (int) ((long) t * (r - t) * sin(deg) / ((long) r * c));
    }

    /** Bob of amplitude amp along a wave wavelength pixels long, dist pixels into it. */
    static int wave(int wavelength, int amp, int dist) {
        if (wavelength == 0) {
            return 0;
        }
        // A quarter wavelength in gives sin 90 = 256 and the full amp. (amp * sin) >> 8 drops the
        // 256 scale.
        return amp * sin(dist * 360 / wavelength) >> 8;
    }

    /** x of the point radius pixels from centre x cx at deg degrees. */
    static int projectX(int cx, int radius, int deg) {
        // * binds before >>: radius 100 at 60 degrees gives 100 * 128 >> 8 = 50.
        return cx + (radius * cos(deg) >> 8);
    }

    static int projectY(int cy, int radius, int deg) {
        return cy + (radius * sin(deg) >> 8);
    }

    /** x on the line y = runY / runX * x + c at the given y (runY != 0). */
    static int projectX(int runX, int runY, int c, int y) {
        // runY 0 is a horizontal line with no single x for a given y, so this gives 0.
        return runY == 0 ? 0 : (y - c) * runX / runY;
    }

    /** y on the line y = runY / runX * x + c at the given x (runX != 0). */
    static int projectY(int runX, int runY, int c, int x) {
        // runX 0 is a vertical line, so this gives c.
        return runX == 0 ? c : runY * x / runX + c;
    }

    /** Pixels between dots along one axis: the span per dot, at most the dot size, at least 1. */
    static int stepCount(int span, int size) {
        int n = span < size ? span : size;
        return n > 0 ? n : 1;
    }

    static boolean hasBit(int[] bits, int i) {
        // Word i >> 5, bit i & 31: i = 37 tests bit 5 of word 1. Null, negative or past-the-end
        // indexes read as clear.
        return bits != null && i >= 0 && (i >> 5) < bits.length && (bits[i >> 5] & 1 << (i & 31)) != 0;
    }

    // ---- Timers (int handles, -1 = none) ----

    static final int TIMER_COUNT = 64;
    private static long[] timerStart = new long[TIMER_COUNT];
    /** Milliseconds a paused timer holds, or -1 while it runs. */
    private static int[] timerHeld = new int[TIMER_COUNT];
    private static boolean[] timerUsed = new boolean[TIMER_COUNT];

    private static boolean isTimer(int h) {
        return h >= 0 && h < TIMER_COUNT && timerUsed[h];
    }

    /** A timer started now, or -1 when all are in use. */
    static int startTimer() {
        for (int h = 0; h < TIMER_COUNT; h++) {
            if (!timerUsed[h]) {
                timerUsed[h] = true;
                timerStart[h] = System.currentTimeMillis();
                // -1 in timerHeld marks a running timer. A value of 0 or more is the frozen
                // elapsed time of a paused one.
                timerHeld[h] = -1;
                return h;
            }
        }
        return -1;
    }

    static void resetTimer(int h) {
        if (isTimer(h)) {
            timerStart[h] = System.currentTimeMillis();
            if (timerHeld[h] >= 0) {
                // A paused timer that is reset stays paused, now at 0.
                timerHeld[h] = 0;
            }
        }
    }

    static void stopTimer(int h) {
        if (isTimer(h)) {
            // The handle is only freed. startTimer hands out the lowest free handle, so a handle
            // kept after this may later name another timer.
            timerUsed[h] = false;
        }
    }

    static int timerValue(int h) {
        if (!isTimer(h)) {
            // A freed or invalid handle reads as 0, so hasElapsed is false for it.
            return 0;
        }
        if (timerHeld[h] >= 0) {
            return timerHeld[h];
        }
        return (int) (System.currentTimeMillis() - timerStart[h]);
    }

    static boolean hasElapsed(int h, int ms) {
        return isTimer(h) && timerValue(h) >= ms;
    }

    /** Pauses timer h (trigger timers while the game is paused). */
    static void pauseTimer(int h) {
        if (isTimer(h) && timerHeld[h] < 0) {
            // Only a running timer is paused; a second pause keeps the first value.
            timerHeld[h] = timerValue(h);
        }
    }

    static void resumeTimer(int h) {
        if (isTimer(h) && timerHeld[h] >= 0) {
            // Moving the start back by the held time carries the count on. A timer paused at 700
            // ms reads 700 right after resuming and 740 one 40 ms frame later.
            timerStart[h] = System.currentTimeMillis() - timerHeld[h];
            timerHeld[h] = -1;
        }
    }

    // ---- Sound (channel 0 music, the other channels take sound effects in turn) ----

    /** Music playing on channel 0, -1 none. */
    static int musicId = -1;
    private static int[] channelSound;
    private static int nextChannel = 1;

    private static int[] channelSounds() {
        if (channelSound == null) {
            // Sized to Config.maxChannels on first use, with every channel at -1 (none).
            channelSound = new int[Config.maxChannels];
            for (int i = 0; i < channelSound.length; i++) {
                channelSound[i] = -1;
            }
        }
        return channelSound;
    }

    static void playSound(int id) {
        // Fewer than two channels leave no channel for effects, since 0 belongs to the music.
        if (!Config.soundEnabled || id < 0 || Config.maxChannels < 2) {
            return;
        }
        int ch = nextChannel;
        // Effects cycle through channels 1 to maxChannels - 1, never 0; with 4 channels the order
        // is 1, 2, 3, 1, .... A new effect takes its channel whatever is playing there.
        nextChannel = ch + 1 < Config.maxChannels ? ch + 1 : 1;
        // The channel keeps the id so stopSound and resumeSound can find it.
        channelSounds()[ch] = id;
        SoundManager.playSound(ch, id, 1, 1);
    }

    /** Pauses sound id where it plays. */
    static void stopSound(int id) {
        int[] s = channelSounds();
        for (int ch = 0; ch < s.length; ch++) {
            if (id >= 0 && s[ch] == id) {
                // The channel is paused, not stopped, and keeps its id, so resumeSound can carry
                // the sound on.
                SoundManager.queuePause(ch);
            }
        }
    }

    static void resumeSound(int id) {
        int[] s = channelSounds();
        for (int ch = 0; ch < s.length; ch++) {
            if (id >= 0 && s[ch] == id) {
                SoundManager.queueResume(ch);
            }
        }
    }

    /** Loops sound id as music on channel 0; a negative id stops the music. */
    static void setMusic(int id) {
        if (id < 0 || !Config.musicEnabled) {
            SoundManager.queueStop(0);
            musicId = -1;
            // Channel 0 is marked free so stopSound and resumeSound no longer match the old music
            // there.
            channelSounds()[0] = -1;
            return;
        }
        musicId = id;
        channelSounds()[0] = id;
        SoundManager.playSound(0, id, 0, 0);
    }

    /** Vibrates for (n + 1) * 100 ms when vibration is on. */
    static void vibrate(int n) {
        if (Config.vibrationEnabled && display != null && n >= 0) {
            // n = 0 vibrates for 100 ms, n = 2 for 300 ms.
            display.vibrate((n + 1) * 100);
        }
    }

    /** Game flags 0..127 that guard sounds. */
    static int[] activeFlags = new int[4];

    static boolean isActive(int n) {
        return hasBit(activeFlags, n);
    }

    // ---- Key events and key prompts ----

    private static int keyEventTick = -1;
    private static int keyEvents;
    private static int keyTimeTick = -1;
    /**
     * One stamp per key bit 0 to 15; 0x8000 (KEY_NUM9) is the highest bit keyBit gives.
     */
    private static long[] keyDownTime = new long[16];

    /** Records when each key of this frame's presses went down. */
    private static void trackKeys() {
        // Several readers call this each frame. The tick check stamps the presses only at the
        // first call, so a later call in the same frame cannot move a key's down time.
        if (keyTimeTick == tickCount) {
            return;
        }
        keyTimeTick = tickCount;
        long now = System.currentTimeMillis();
        for (int b = 0; b < keyDownTime.length; b++) {
            if ((inputPressed & 1 << b) != 0) {
                keyDownTime[b] = now;
            }
        }
    }

    /** This frame's new presses not yet taken by pollInput, one bit per key. */
    private static int pendingKeys() {
        trackKeys();
        // keyEvents is taken from inputPressed once per tick. After pollInput clears it, the rest
        // of the frame reads no events.
        if (keyEventTick != tickCount) {
            keyEventTick = tickCount;
            keyEvents = inputPressed;
        }
        return keyEvents;
    }

    static int getKeyEventCount() {
        int k = pendingKeys();
        int n = 0;
        while (k != 0) {
            // k &= k - 1 clears the lowest set bit, so the loop counts the bits; 0x822 gives 3
            // events.
            k &= k - 1;
            n++;
        }
        return n;
    }

    /** The key bit of event i. */
    static int getKeyEvent(int i) {
        int k = pendingKeys();
        for (int b = 0; b < 32; b++) {
            // i counts down through the set bits from the lowest. For 0x22, event 0 is 0x2 and
            // event 1 is 0x20; an i past the last event gives 0.
            if ((k & 1 << b) != 0 && i-- == 0) {
                return 1 << b;
            }
        }
        return 0;
    }

    /** Takes this frame's presses, so later readers this frame see none. */
    static void pollInput() {
        pendingKeys();
        keyEvents = 0;
        // Both are cleared, so readers of inputPressed see no press for the rest of the frame,
        // just like readers of the event list.
        inputPressed = 0;
    }

    static void clearInput() {
        pollInput();
        inputHeld = 0;
        keysReleased = 0;
        inputPrev = 0;
    }

    /** Key prompt on screen: the key bits shown, and 0 normal, 1 right press, 2 wrong press or miss. */
    static int promptKey;
    static int promptState;

    static void showPrompt(int key) {
        promptKey = key;
        promptState = 0;
    }

    static void showPromptRight(int key) {
        promptKey = key;
        promptState = 1;
    }

    static void showPromptWrong(int key) {
        promptKey = key;
        promptState = 2;
    }

    /** Hands script id to runScript; false, and nothing run, when id is negative. */
    static boolean tryRunScript(int id) {
        if (id < 0) {
            return false;
        }
        runScript(id);
        return true;
    }

    /** True when one of keys was released this frame after being held less than ms. */
    static boolean checkKeyTimed(int keys, int ms) {
        trackKeys();
        int up = keysReleased & keys;
        long now = System.currentTimeMillis();
        for (int b = 0; b < keyDownTime.length; b++) {
            // A key pressed and released between the same two frames was stamped this frame, so it
            // always counts as a tap.
            if ((up & 1 << b) != 0 && now - keyDownTime[b] < ms) {
                return true;
            }
        }
        return false;
    }

    // ---- Control lock for cut-scenes and grabs: save, setters, startLock, ... restore ----

    static int lockHud;
    static int lockInput;
    static int lockRate;
    /** Duration of the locked phase in ms, 0 = until cleared. */
    static int lockDelay;
    static boolean lockActive;
    static long lockStart;
    /** Unit id the locked phase follows, -1 none. */
    static int lockFollowId = -1;
    static int lockHandle = -1;
    private static int[][] lockSaved = new int[8][6];
    private static long[] lockSavedStart = new long[8];
    private static int lockDepth;

    /** Saves the control state; the handle restores it through restoreLock (-1 if the stack is full). */
    static int saveLock() {
        // The stack holds eight saves. A ninth gives -1, which restoreLock ignores.
        if (lockDepth >= lockSaved.length) {
            return -1;
        }
        int[] s = lockSaved[lockDepth];
        s[0] = lockHud;
        s[1] = lockInput;
        s[2] = lockRate;
        s[3] = lockDelay;
        s[4] = lockActive ? 1 : 0;
        s[5] = lockFollowId;
        lockSavedStart[lockDepth] = lockStart;
        return lockDepth++;
    }

    static void restoreLock(int h) {
        // restoreLock(lockDepth - 1) with nothing saved passes -1 and does nothing.
        if (h < 0 || h >= lockDepth) {
            return;
        }
        int[] s = lockSaved[h];
        lockHud = s[0];
        lockInput = s[1];
        lockRate = s[2];
        lockDelay = s[3];
        lockActive = s[4] != 0;
        lockFollowId = s[5];
        lockStart = lockSavedStart[h];
        // Restoring pops the stack to h, dropping every save made after it. With handles 0 and 1
        // saved, restoreLock(0) brings back the state from before both.
        lockDepth = h;
    }

    static void setHudMode(int m) {
        lockHud = m;
    }

    static void setInputMode(int m) {
        lockInput = m;
    }

    static void setRate(int m) {
        lockRate = m;
    }

    static void setDelay(int ms) {
        lockDelay = ms;
    }

    /** Starts the locked phase with the values set. */
    static void startLock() {
        lockActive = true;
        lockStart = System.currentTimeMillis();
    }

    static void setLockFollowId(int id) {
        lockFollowId = id;
    }

    static void setLockHandle(int h) {
        lockHandle = h;
    }

    /** Starts the next step of the locked phase held by handle h with the delay set. */
    static void restartLock(int h) {
        // Only the handle set by setLockHandle restarts the phase; any other handle does nothing.
        if (h >= 0 && h == lockHandle) {
            lockActive = true;
            lockStart = System.currentTimeMillis();
        }
    }

    static void clearLock() {
        lockActive = false;
        lockHud = 0;
        lockInput = 0;
        lockRate = 0;
        // The save stack is left as it is; startScripts sets lockDepth back to 0 itself.
        lockDelay = 0;
        lockFollowId = -1;
        lockHandle = -1;
        promptKey = 0;
        promptState = 0;
    }

    /** True while a locked phase runs (one with a delay ends by itself). */
    static boolean isLocked() {
        // lockActive stays true after a timed lock runs out, so the end of a timed lock shows only
        // through this test. lockDelay 2000 locks for 2 s after startLock.
        return lockActive && (lockDelay <= 0 || System.currentTimeMillis() - lockStart < lockDelay);
    }

    // ---- Effects: slots in effectSlots, drawn from effectSheet ----

    static final int EFFECT_COUNT = 32;
    /** Slot fields: 0 x, 1 y (fixed point), 2 animation, 3 layer, 4 state, 5 mode, 6 param, 7..13 trace. */
    static final int EFFECT_FIELDS = 14;
    /** State 4 values: 0 free or finished, 1 loops until removed, 2 plays to its end. */
    static final int EFFECT_LOOP = 1;
    static final int EFFECT_ONCE = 2;
    /** Sheet whose animations the effects play; null draws nothing. */
    static TileMapRenderer effectSheet;
    /** Entry of the sheet pack that loadSheets makes the effect sheet. */
    static final int EFFECT_SHEET = 36;
    static AnimatedSprite[] effectSprites = new AnimatedSprite[EFFECT_COUNT];
    static Unit[] effectOwners = new Unit[EFFECT_COUNT];

    private static void ensureEffects() {
        if (effectSlots == null || effectSlots.length < EFFECT_COUNT || effectSlots[0].length < EFFECT_FIELDS) {
            // A new table replaces an older, smaller one, so effects made before it lose their
            // slots.
            effectSlots = new int[EFFECT_COUNT][EFFECT_FIELDS];
        }
    }

    private static boolean isEffect(int id) {
        return effectSlots != null && id >= 0 && id < effectSlots.length && id < EFFECT_COUNT
                && effectSlots[id].length >= EFFECT_FIELDS && effectSlots[id][4] != 0;
    }

    static int createEffect(int x, int y, int type, Unit owner) {
        return createEffect(x, y, type, owner, 0);
    }

    /** A looping effect at fixed-point x, y; returns its id, -1 when all slots are busy. */
    static int createEffect(int x, int y, int type, Unit owner, int layer) {
        ensureEffects();
        for (int id = 0; id < EFFECT_COUNT; id++) {
            int[] s = effectSlots[id];
            // State 0 marks a free slot; the lowest free one is taken.
            if (s[4] != 0) {
                continue;
            }
            for (int k = 0; k < s.length; k++) {
                // Every field is cleared, so a reused slot keeps no trace or param from its last
                // effect.
                s[k] = 0;
            }
            s[0] = x;
            s[1] = y;
            s[2] = type;
            s[3] = layer;
            s[4] = EFFECT_LOOP;
            effectOwners[id] = owner;
            effectSprites[id] = null;
            // If the sheet lacks this animation the slot is still taken but draws nothing. A
            // looping slot like that holds on until removed; a one-shot one is freed at the next
            // updateEffects.
            if (effectSheet != null && effectSheet.frameCounts != null && type >= 0
                    && type < effectSheet.frameCounts.length) {
                AnimatedSprite a = new AnimatedSprite(effectSheet, 0, 0, null);
                a.reset(type);
                a.x = x;
                a.y = y;
                effectSprites[id] = a;
            }
            return id;
        }
        return -1;
    }

    static void removeEffect(int id) {
        if (isEffect(id)) {
            effectSlots[id][4] = 0;
            effectSprites[id] = null;
            effectOwners[id] = null;
        }
    }

    /** Lets effect id play to the end of its animation, then frees it. */
    static void finishEffect(int id) {
        if (isEffect(id)) {
            effectSlots[id][4] = EFFECT_ONCE;
            if (effectSprites[id] != null) {
                effectSprites[id].loops = 0;
            }
        }
    }

    static void setEffectMode(int id, int v) {
        if (isEffect(id)) {
            effectSlots[id][5] = v;
        }
    }

    /** A one-shot effect at fixed-point x, y; param is kept in field 6. */
    static void spawnParticle(int x, int y, int type, int param) {
        int id = createEffect(x, y, type, null, 0);
        if (id >= 0) {
            // param is stored before finishEffect turns the slot into a one-shot.
            effectSlots[id][6] = param;
            finishEffect(id);
        }
    }

    /**
     * A one-shot trace effect of type type from fixed-point x, y, owned by owner; distance is the
     * distance to the target, a, b, c, e the trace box sizes and lx, ly the fixed-point shape
     * offset. Returns its id or -1.
     */
    static int traceHit(int x, int y, int type, Unit owner, int distance, int a, int b, int c, int e, int lx, int ly) {
        int id = createEffect(x, y, type, owner, 0);
        if (id >= 0) {
            int[] s = effectSlots[id];
            s[7] = distance;
            s[8] = a;
            s[9] = b;
            s[10] = c;
            s[11] = e;
            s[12] = lx;
            s[13] = ly;
            finishEffect(id);
        }
        return id;
    }

    /** Advances the effects; a one-shot effect is freed once its animation ends. */
    static void updateEffects() {
        if (effectSlots == null) {
            return;
        }
        for (int id = 0; id < EFFECT_COUNT && id < effectSlots.length; id++) {
            int[] s = effectSlots[id];
            if (s.length < EFFECT_FIELDS || s[4] == 0) {
                continue;
            }
            AnimatedSprite a = effectSprites[id];
            if (a == null) {
                if (s[4] == EFFECT_ONCE) {
                    removeEffect(id);
                }
                continue;
            }
            // The slot's position is copied in first, so moveEffect also moves a live effect.
            a.x = s[0];
            a.y = s[1];
            a.advance();
            if (s[4] == EFFECT_ONCE && a.checkFinished()) {
                removeEffect(id);
            }
        }
    }

    /** Draws the effects relative to the camera. */
    static void drawEffects(Graphics g) {
        if (effectSlots == null) {
            return;
        }
        for (int id = 0; id < EFFECT_COUNT && id < effectSlots.length; id++) {
            AnimatedSprite a = effectSprites[id];
            if (a == null || effectSlots[id].length < EFFECT_FIELDS || effectSlots[id][4] == 0) {
                continue;
            }
            // The sprite is shifted to screen coordinates only for the paint and then put back, so
            // it holds map coordinates between frames.
            a.x = effectSlots[id][0] - cameraX;
            a.y = effectSlots[id][1] - cameraY;
            a.paint(g);
            a.x = effectSlots[id][0];
            a.y = effectSlots[id][1];
        }
    }

    /** Timed effect on a unit: the unit, when it ends, and its two parameters. */
    static Unit flashUnit;
    static long flashEnd;
    static int flashA;
    static int flashB;

    static void showEffect(Unit u, int ms, int a, int b) {
        flashUnit = u;
        flashEnd = System.currentTimeMillis() + ms;
        flashA = a;
        flashB = b;
    }

    /** Wait put on a unit after a hit (stage kind 4): the unit and when the wait ends. */
    static Unit waitUnit;
    static long waitEnd;

    static void setHitWait(Unit u, int ms) {
        waitUnit = u;
        waitEnd = System.currentTimeMillis() + ms;
    }

    /** Index in actors of the unit of kind type whose id (Unit.frame) is id, -1 if none. */
    static int findActorIndex(int type, int id) {
        return indexOf(actors, type, id);
    }

    /** Index in list of the unit of kind type (any when negative) whose id (Unit.frame) is id, -1 if none. */
    private static int indexOf(Unit[] list, int type, int id) {
        for (int i = 0; i < list.length; i++) {
            if (list[i] != null && (type < 0 || list[i].kind == type) && list[i].frame == id) {
                return i;
            }
        }
        return -1;
    }

    static final int SHAKE_MS = 300;
    /**
     * Starting SHAKE_MS in the past keeps shakeOffset at 0 until the first shakeScreen.
     */
    static long shakeStart = -SHAKE_MS;

    static void shakeScreen() {
        shakeStart = System.currentTimeMillis();
    }

    /** Vertical screen offset while a shake runs: 2 pixels up or down, changing every frame. */
    static int shakeOffset() {
        if (System.currentTimeMillis() - shakeStart >= SHAKE_MS) {
            return 0;
        }
        // Switching on tick parity moves the view 4 pixels each frame, for about seven frames at
        // 40 ms a frame.
        return (tickCount & 1) == 0 ? 2 : -2;
    }

    /** Hits the hero has taken. */
    static int hitsTaken;

    static void registerHit() {
        hitsTaken++;
    }

    // ---- Units ----

    /** Units flagged 1 by markUnit: moved by their own update, set back to 0 after the move. */
    static Unit[] markedUnits = new Unit[16];

    static void markUnit(Unit u, int on) {
        int free = -1;
        for (int i = 0; i < markedUnits.length; i++) {
            // A unit already listed is never added twice. With on 0, its slot is freed.
            if (markedUnits[i] == u) {
                if (on == 0) {
                    markedUnits[i] = null;
                }
                return;
            }
            if (markedUnits[i] == null && free < 0) {
                free = i;
            }
        }
        if (on != 0 && u != null) {
            if (free < 0) {
                // A full list doubles: 16 slots become 32, and the unit takes slot 16.
                Unit[] grown = new Unit[markedUnits.length * 2];
                System.arraycopy(markedUnits, 0, grown, 0, markedUnits.length);
                free = markedUnits.length;
                markedUnits = grown;
            }
            markedUnits[free] = u;
        }
    }

    static boolean isUnitMarked(Unit u) {
        for (int i = 0; i < markedUnits.length; i++) {
            if (markedUnits[i] == u && u != null) {
                return true;
            }
        }
        return false;
    }

    /** State 0/1 set per unit by setUnitState. */
    static java.util.Hashtable unitStates = new java.util.Hashtable();

    /** 0: the unit comes into play (one that takeOutOfPlay took out comes back). */
    static void setUnitState(Unit u, int s) {
        if (u != null) {
            // The Hashtable holds objects, so the state is boxed. A unit never set reads as 0.
            unitStates.put(u, new Integer(s));
            if (s == 0) {
                // Dropping the sprite from outOfPlay lets isSpriteActive accept it again.
                outOfPlay.remove(u.sprite);
            }
        }
    }

    static int unitState(Unit u) {
        Object s = u == null ? null : unitStates.get(u);
        return s == null ? 0 : ((Integer) s).intValue();
    }

    static void setCurrentUnit(Unit u) {
        currentUnit = u;
    }

    /** Unit handed to the pending save or load request. */
    static Unit pendingUnit;

    /**
     * Writes the asked save with u's progress: the level (the one being loaded, if a load is
     * asked), spawn point and facing, u's stats[13..20] and Unit.flags, progressFlags, inventory.
     */
    static void saveLevel(Unit u) {
        pendingUnit = u;
        if (saveRequested) {
            saveRequested = false;
            // With a load pending, the checkpoint names the level being loaded, not the one being
            // left.
            savedLevel = loadRequested ? requestedLevel : Settings.currentLevel;
            savedSpawnPoint = spawnPoint;
            savedSpawnFacing = spawnFacing;
            savedStats = heroProgress(u);
            savedState = true;
            writeProgress();
        }
    }

    /** Unit the renderer leaves out (the hero while a grab hides him). */
    static Unit hiddenUnit;

    static void hideUnit(Unit u) {
        hiddenUnit = u;
    }

    /** A platform entering the view; nothing to do. */
    static void activate(Unit u) {
    }

    /** Special or bonus mode step of the hero; nothing to do. */
    static void applySpecial(Unit u) {
    }

    /** After an enemy's turn in phases 11 and 18: a pointer to it is dropped. */
    static void clearActor(Unit u) {
        if (pointedUnit == u) {
            pointedUnit = null;
        }
    }

    /** A block (kind 13) lets go of its cells (stats[2] by stats[3] from its corner) to move. */
    static void freeBlockCells(Unit u) {
        markBlock(u, false);
    }

    /** End of the hero's wall jump; nothing to do. */
    static void finishUnit(Unit u) {
    }

    /** After the hero stepped; nothing to do. */
    static void onUnitMoved(Unit u) {
    }

    /** The kind-16 object the hero tapped with fire. */
    static Unit tappedUnit;

    /**
     * Fire next to switch u: it turns on or off (stats[0]), shows that state's animation
     * (stats[5] off, the next one on) and runs its script stats[6].
     */
    static void onTapUnit(Unit u) {
        tappedUnit = u;
        // stats[0] flips between 0 and 1, so the on animation is the one right after stats[5].
        u.stats[0] ^= 1;
        u.sprite.reset(u.stats[5] + u.stats[0]);
        // A switch with script 0 or below runs no script.
        if (u.stats[6] > 0) {
            runScript(u.stats[6]);
        }
    }

    /** Selection: the selected id and its flag, -1 none; focusUnit keeps the unit and stage. */
    static int selectedId = -1;
    static int selectionFlag;
    static Unit focusedUnit;
    static int focusStage;

    static void focusUnit(Unit u, int stage) {
        focusedUnit = u;
        focusStage = stage;
    }

    static void setUnitFlag(int id, int v) {
        selectedId = id;
        selectionFlag = v;
    }

    static void resetSelection() {
        selectedId = -1;
        selectionFlag = 0;
    }

    static boolean hasSelection() {
        return selectedId >= 0;
    }

    /**
     * Kind 15 step before its kind-1 update (which advances its animation): a prop not yet
     * riding gets on the platform under it (Unit.findUnitIn over activeUnits), whose cell group
     * (stats[20]) then carries it (Unit.moveCellUnits) and drops it when the platform breaks.
     */
    static void preUpdate(Unit u) {
        for (int i = 0; i < propUnits.length; i++) {
            if (propUnits[i] == u && propCarriers[i] == null) {
                // >> 14 gives pixels. A prop that already has a carrier is not looked up again.
                // propUnits and propCarriers share their indexes.
                Unit p = Unit.findUnitIn(u.sprite.x >> 14, u.sprite.y >> 14, activeUnits, 0, activeCount, true, false);
                if (p != null && Unit.addToCellSlot(u, p.stats[20])) {
                    propCarriers[i] = p;
                }
            }
        }
    }

    /**
     * A defeated enemy leaves play once its death animation ends: its sprite shows nothing and is
     * no longer active, so Unit.canSelect skips its update and nothing is drawn. It stays out of
     * play whatever animation a later Unit.handleInput starts (the hero's attack ending, a
     * finisher) until its spawner places it again (setUnitState 0).
     */
    static void takeOutOfPlay(Unit u) {
        // All three are set to -1 because isSpriteActive asks for a sequence >= 0 or a still frame
        // >= 0, and now neither holds.
        u.sprite.sequence = -1;
        u.sprite.frame = -1;
        u.sprite.frameTicks = -1;
        // The outOfPlay entry keeps the enemy out even once an animation is started on it again.
        outOfPlay.put(u.sprite, u);
    }

    /** The sprites of the enemies that takeOutOfPlay took out of play, to their units. */
    static java.util.Hashtable outOfPlay = new java.util.Hashtable();

    /**
     * Kind 11 update: its animation runs; the hero touching it takes it: his stat stats[0] rises
     * by stats[1] and the pickup is gone.
     */
    static void updatePickup(Unit u) {
        u.sprite.advance();
        int[] box = u.sprite.getBounds();
        int[] heroBox = Unit.getBounds(player);
        if (intersects(box[0], box[1], box[2] - box[0], box[3] - box[1], heroBox[0], heroBox[1], heroBox[2], heroBox[3])) {
            // The stat change is in 14-bit fixed point: stats[1] = 5 adds 5 << 14.
            Unit.adjustStat(player, u.stats[0], u.stats[1] << 14);
            u.release(false);
        }
    }

    /** Kind 16 update: its animation runs. */
    static void updateSwitch(Unit u) {
        if (u != null && u.sprite != null) {
            u.sprite.advance();
        }
    }

    /** Kind 1 (and 15) update: the unit that holds stats runs its animation. */
    static void updateSimple(int type, int[] stats) {
        for (int i = 0; i < units.length; i++) {
            // The unit is found by the identity of its stats array, not by equal values; no match
            // does nothing.
            if (units[i].stats == stats) {
                units[i].sprite.advance();
                return;
            }
        }
    }

    /** A block takes the cells at its (shifted) position: they become solid (BLOCK_TILE). */
    static void takeBlockCells(Unit u, boolean f) {
        markBlock(u, true);
    }

    /** After the hero's hit row is cleared; nothing to do. */
    static void updateTargets(boolean f) {
    }

    /**
     * Owner u of a broken object: the cells under it (stats[2] by stats[3] from its corner) are
     * no longer solid; the caller clears its size after this.
     */
    static void clearObject(Unit u) {
        // >> 18 is >> 14 (fixed point to pixels) then >> 4 (pixels to tile): a unit at 100 pixels
        // is in column 6.
        int c = u.sprite.x >> 18;
        int r = u.sprite.y >> 18;
        for (int i = c; i < c + u.stats[2]; i++) {
            for (int j = r; j < r + u.stats[3]; j++) {
                if (i >= 0 && j >= 0 && i < tileFlags.length && j < tileFlags[i].length) {
                    // 0x26FA covers every bit of SOLID_TILES (0x26EA) as well.
                    tileFlags[i][j] &= ~0x26FA;
                }
            }
        }
    }

    /** Sets currentUnit to u before advance() runs its state handling. */
    static void placeUnit(Unit u, int stage, int phase) {
        currentUnit = u;
    }

    /** Phase 0xB handler; nothing to do. */
    static void applyStageAction(Unit u, int stage, int facing) {
    }

    /** Phase 0x12 handler; nothing to do. */
    static void commandRoute(Unit u, int stage, int key) {
    }

    /** Runs the event (script) id a defeated unit carries in stats[21]. */
    static void triggerEvent(int a, int event, Unit u) {
        if (event >= 0) {
            runScript(event);
        }
    }

    /** Event flags raised on a unit after a free step; nothing reads them. */
    static void raiseEvent(Unit u, int flags) {
    }

    /**
     * Unit vector from u's sprite toward fixed-point x, y into stats[slotX], stats[slotY], 14-bit
     * fixed point (0, 0 at the target). m is 0 at every call.
     */
    static void aimAt(Unit u, int x, int y, int slotX, int slotY, int m) {
        int dx = (x - u.sprite.x) >> 14;
        int dy = (y - u.sprite.y) >> 14;
        // The vector is taken between whole pixels, so a target less than a pixel away gives len
        // 0.
        int len = (int) lsqrt((long) dx * dx + (long) dy * dy);
        if (len == 0) {
            u.stats[slotX] = 0;
            u.stats[slotY] = 0;
            return;
        }
        // << 14 / len makes a unit vector: dx 3, dy 4 gives (9830, 13107), i.e. 0.6 and 0.8.
        u.stats[slotX] = (dx << 14) / len;
        u.stats[slotY] = (dy << 14) / len;
    }

    /**
     * Moves u along its velocity stats[19], stats[20] at speed pixels per second; an axis that
     * would pass the goal stats[22], stats[23] stops on it.
     */
    static void moveUnit(Unit u, int speed) {
        int dt = (int) deltaTime;
        // Velocity (14-bit unit) times pixels per second times ms / 1000 gives the fixed-point
        // step. 16384 * 60 * 40 / 1000 = 39321, about 2.4 pixels for speed 60 in a 40 ms frame.
        // The product has to stay within int range.
        int stepX = u.stats[19] * speed * dt / 1000;
        int stepY = u.stats[20] * speed * dt / 1000;
        // A goal below 0 means the axis has none and is not tested.
        if (u.stats[22] >= 0 && stepX != 0) {
            int before = u.stats[22] - (u.sprite.x >> 14);
            int after = u.stats[22] - (u.sprite.x + stepX >> 14);
            // The distance to the goal changes sign or reaches 0 across this step, so the step
            // would reach or pass the goal.
            if (before * after <= 0) {
                u.sprite.setX(u.stats[22]);
                u.stats[19] = 0;
                stepX = 0;
            }
        }
        if (u.stats[23] >= 0 && stepY != 0) {
            int before = u.stats[23] - (u.sprite.y >> 14);
            int after = u.stats[23] - (u.sprite.y + stepY >> 14);
            if (before * after <= 0) {
                u.sprite.setY(u.stats[23]);
                u.stats[20] = 0;
                stepY = 0;
            }
        }
        u.sprite.x += stepX;
        u.sprite.y += stepY;
    }

    /**
     * Sets the goal stats[22], stats[23] (pixels) to fixed-point x, y, or with m == 1 (every
     * call: an enemy knocked back by its hitter at x, y) to the point as far on the other side.
     */
    static void setGoal(Unit u, int x, int y, int m) {
        if (m == 1) {
            // Mirrored through the unit: a hitter 10 pixels to the left gives a point 10 pixels to
            // the right.
            x = 2 * u.sprite.x - x;
            y = 2 * u.sprite.y - y;
        }
        // The goal is clamped to 0 because a goal below 0 would read as no goal in moveUnit.
        u.stats[22] = x < 0 ? 0 : x >> 14;
        u.stats[23] = y < 0 ? 0 : y >> 14;
    }

    /**
     * Aims u's velocity stats[19], stats[20] away from its hitter at fixed-point x, y (both
     * callers knock an enemy back) and keeps the distance in stats[27].
     */
    static void aimAway(Unit u, int x, int y, int distance) {
        // The same mirror as setGoal: aiming at the hitter's reflection aims away from the hitter.
        aimAt(u, 2 * u.sprite.x - x, 2 * u.sprite.y - y, 19, 20, 0);
        u.stats[27] = distance;
    }

    /** Whether the hero is within half a screen (plus margin pixels) of u. */
    static boolean isPlayerNear(int margin, Unit u) {
        if (player == null || player.sprite == null || u == null || u.sprite == null) {
            return false;
        }
        int dx = abs((player.sprite.x - u.sprite.x) >> 14);
        int dy = abs((player.sprite.y - u.sprite.y) >> 14);
        // This is a box, not a circle: each axis is tested on its own against half the screen plus
        // margin.
        return dx <= (Config.screenWidth >> 1) + margin && dy <= (Config.screenHeight >> 1) + margin;
    }

    /** Index in units of the unit of kind type whose id (Unit.frame) is id, -1 if none. */
    static int findUnitIndex(int type, int id) {
        return indexOf(units, type, id);
    }

    // ---- Data tables ----

    /** Field of route node node (0 x, 1 y, 2 next, 3 wait, 4 speed, 6 alternate); 0 when there is none. */
    static int getPathValue(int node, int field) {
        if (pathNodes == null || node < 0 || node >= pathNodes.length || pathNodes[node] == null
                || field < 0 || field >= pathNodes[node].length) {
            return 0;
        }
        return pathNodes[node][field];
    }

    static void setPathValue(int node, int field, int v) {
        if (pathNodes != null && node >= 0 && node < pathNodes.length && pathNodes[node] != null
                && field >= 0 && field < pathNodes[node].length) {
            pathNodes[node][field] = v;
        }
    }

    /** Property prop of unit type type; 0 when there is none. */
    static int getUnitProp(int type, int prop) {
        return typeValue(type, prop, 0);
    }

    /** Row of type's table id (column id of the property table), -1 none. */
    static int findTable(int type, int id) {
        return typeValue(type, id, -1);
    }

    private static int typeValue(int type, int column, int none) {
        if (unitProps == null || type < 0 || type >= unitProps.length || unitProps[type] == null
                || column < 0 || column >= unitProps[type].length) {
            return none;
        }
        return unitProps[type][column];
    }

    /** 16-bit value at off, high byte first like ByteReader.readInt. */
    static short readShort(byte[] b, int off) {
        // & 0xFF stops sign extension. Bytes 0x01, 0x90 give 0x0190 = 400, not a value spoiled by
        // a negative low byte.
        return (short) ((b[off] & 0xFF) << 8 | (b[off + 1] & 0xFF));
    }

    static void writeShort(byte[] b, int off, short v) {
        // The cast keeps the low 8 bits of each half.
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    /**
     * Level id of a unit to its index: in anchors for table 15, in scriptObjects for a gate
     * tally (33), else in units whatever its kind (Unit.remapOperands passes 80 for the commands
     * of every boss kind). Negative ids and ids with no match are kept.
     */
    static int remap(int table, int id) {
        if (id < 0) {
            return id;
        }
        int i = table == 15 ? indexOf(anchors, 15, id)
                : table == 33 ? indexOf(scriptObjects, 33, id) : indexOf(units, -1, id);
        // An id with no match comes back unchanged, so the result cannot tell such an id apart
        // from an index.
        return i >= 0 ? i : id;
    }

    /** Value paired with id in a table of {id, value} rows; id itself when there is none. */
    static int lookup(int[][] table, int id) {
        if (table != null) {
            for (int i = 0; i < table.length; i++) {
                if (table[i] != null && table[i].length > 1 && table[i][0] == id) {
                    return table[i][1];
                }
            }
        }
        return id;
    }

    /** Stats the HUD bars show, and the unit kind they belong to. */
    static int[] hudStats;
    static int hudKind;

    static void loadStats(int[] stats, int kind) {
        hudStats = stats;
        hudKind = kind;
    }

    /** Power of stage at level. */
    static int gaugeAt(int stage, int level) {
        return scalePower(stage, (short) level);
    }

    /** Highest level (hitboxes column 5) among stage's action slots. */
    static int getMaxLevel(int stage) {
        if (hitboxes == null || stage < 0 || stage >= hitboxes.length || hitboxes[stage] == null) {
            return 0;
        }
        int max = 0;
        for (int i = 0; i < hitboxes[stage].length; i++) {
            if (hitboxes[stage][i] != null && hitboxes[stage][i].length > 5 && hitboxes[stage][i][5] > max) {
                max = hitboxes[stage][i][5];
            }
        }
        return max;
    }

    /** Level (hitboxes column 5) of stage's action slot i. */
    static short getLevelValue(int stage, int i) {
        if (hitboxes == null || stage < 0 || stage >= hitboxes.length || hitboxes[stage] == null
                || i < 0 || i >= hitboxes[stage].length || hitboxes[stage][i] == null
                || hitboxes[stage][i].length <= 5) {
            return 0;
        }
        return hitboxes[stage][i][5];
    }

    /** Attack power in the special stage: the base as it is. */
    static int specialPower(short base) {
        return base;
    }

    /** Attack power of stage from its base: the base as it is. */
    static int scalePower(int stage, short base) {
        return base;
    }

    /** Animation index x for the stage: x as it is. */
    static int stageOffset(int x, int base, int mode, int stage) {
        return x;
    }

    /** Phase 11 animation index for stage and facing: i as it is. */
    static int resolveFrame(int i, int stage, int facing) {
        return i;
    }

    /** Phase 18 animation index for stage and facing: i as it is. */
    static int resolveAltFrame(int i, int stage, int facing) {
        return i;
    }

    /** Position key of u as the Unit constructor packs cell, in units of 1 << shift pixels. */
    static int positionKey(Unit u, int shift) {
        return ((u.sprite.x >> 14 >> shift) << 8) + (u.sprite.y >> 14 >> shift);
    }

    /** Module remap of u's sheet (TileMapRenderer.setActiveTileMap); always -1, none. */
    static int getFrameFor(Unit u) {
        return -1;
    }

    static int getDrawOffset(Unit u) {
        return -1;
    }

    // ---- Resources ----

    /** Restarts the timer a kind-23 trigger has just taken in stats[7]; that is what it is given. */
    static void restartTriggerTimer(int id) {
        resetTimer(id);
    }

    /** Path and bytes of the pack readResource reads (closed by flushCache). */
    static String packPath;
    static byte[] packData;

    static void openPack(String path) {
        if (path == null || !path.equals(packPath)) {
            packPath = path;
            packData = path == null ? null : readFile(path);
        }
    }

    static void closePack() {
        packPath = null;
        packData = null;
    }

    /**
     * Entry index of pack names[nameIndex] (or of the pack packName), from byte start on. b and f
     * are 1 and true at every call. A missing entry gives an empty block.
     */
    static ResourceBlock loadResource(Object packName, int index, int nameIndex, int start, int b, boolean f) {
        String name = null;
        if (packName instanceof String) {
            name = (String) packName;
        } else if (names != null && nameIndex >= 0 && nameIndex < names.length) {
            name = names[nameIndex];
        }
        byte[] entry = null;
        if (name != null) {
            // getResourceAsStream of a Class resolves a name without a leading slash against the
            // class's package, so every name is made absolute.
            String path = name.startsWith("/") ? name : "/" + name;
            // The open pack is read from memory; any other file is read in full just for this one
            // entry.
            entry = packEntry(path.equals(packPath) ? packData : readFile(path), index);
        }
        if (entry == null) {
            entry = new byte[0];
        } else if (start > 0) {
            // start trims the first start bytes: 10 bytes with start 4 keep the last 6. A start at
            // or past the end leaves an empty block.
            int len = start < entry.length ? entry.length - start : 0;
            byte[] rest = new byte[len];
            System.arraycopy(entry, entry.length - len, rest, 0, len);
            entry = rest;
        }
        return new ResourceBlock(entry);
    }

    /** Entry i of the open pack, or null. */
    static byte[] readResource(int i) {
        return packEntry(packData, i);
    }

    /**
     * Entry i of a pack: a 2-byte entry count (readShort), then per entry its 4-byte length
     * (ByteReader.readInt) and its bytes.
     */
    private static byte[] packEntry(byte[] pack, int i) {
        // The count is read as a signed short, so a pack of more than 32767 entries reads as
        // having none.
        if (pack == null || pack.length < 2 || i < 0 || i >= readShort(pack, 0)) {
            return null;
        }
        ByteReader r = new ByteReader(pack);
        r.pos = 2;
        // An entry is found by walking the lengths before it, so entry i costs i length reads.
        for (int k = 0; k < i; k++) {
            int skip = r.readInt();
            r.pos += skip;
        }
        byte[] out = new byte[r.readInt()];
        System.arraycopy(pack, r.pos, out, 0, out.length);
        return out;
    }

    /** Whole resource file at path, or null. */
    static byte[] readFile(String path) {
        java.io.InputStream in = Game.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // read gives -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (java.io.IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (java.io.IOException e) {
            }
        }
    }

    /** Tile flags that stop a body; a tile with none of them is free (Unit.walkAround). */
    static final int SOLID_TILES = 0x26EA;
    /** Tile flag of a hole: the hero falls when standing on it. */
    static final int PIT_TILE = 1;
    /** Returned by snapUnit when the box could not be freed within three tiles (crushed). */
    static final int SNAP_FAILED = 0x200000;

    /** Fill colour (ARGB) for fillRect. */
    static int fillColor;

    /** Dialog message shown by showMessage and drawn by drawMessage until a fire key closes it. */
    static Object messageData;
    static int messageId = -1;
    static int messageX;
    static int messageLines;
    static int messageStyle;
    static boolean messageOpen;
    /** Hint shown by showHint, and the notice value and flag of setNotice/showNotice(). */
    static int hintId = -1;
    static int noticeValue;
    static boolean noticeShown;

    /** Requests of the game flow, read by the screen and level code. */
    static int requestedMode = -1;
    static int overlayId = -1;
    static boolean overlayOn;
    static int cameraLockA;
    static int cameraLockB;
    static boolean specialStage;
    static boolean hudDirty;
    static boolean hudChanged;
    static int queuedActionType = -1;
    static int queuedActionValue;
    static int signalA = -1;
    static int signalB;
    static int tileSetA = -1;
    static int tileSetB;
    static int regionA = -1;
    static int regionB;
    static int[] regionRect = new int[4];
    /** Map cell and the range of texts (dialogData) that playRange shows. */
    static int rangeCell = -1;
    static int rangeFrom;
    static int rangeTo;
    static int transitionType = -1;
    static int transitionY;
    static int[] transitionDoor;
    /** Darkness (of 255) a fade-out goes to: 255 for a door, 128 dims the view in phase 12. */
    static int fadeTarget;
    /** Orb totals per stat (0 health, 1 experience, 2 energy) reported by addOrbs. */
    static int[] orbTotals = new int[3];
    static int runningScript = -1;

    /** Level requested by loadLevel/restartLevel/restartSection: level, mode (1 load, 2 section). */
    static int requestedLevel = -1;
    static int requestedLevelMode;
    static int spawnPoint = -1;
    static int spawnFacing;
    static boolean savedState;
    static int savedLevel = -1;
    static int savedSpawnPoint = -1;
    static int savedSpawnFacing;

    // ---- resource packs and platform layouts ----

    /** Closes the pack opened by openPack. */
    static void flushCache() {
        closePack();
        freeMemory();
    }

    /**
     * Decodes the two layers of a platform layout, each stored as u8 columns, u8 rows, then
     * columns x rows shorts (readShort's byte order), column by column; [0] is the tile layout
     * [column][row].
     */
    static short[][][] decodeFrames(byte[] a, byte[] b) {
        return new short[][][] {decodeLayer(a), decodeLayer(b)};
    }

    private static short[][] decodeLayer(byte[] data) {
        if (data == null || data.length < 2) {
            return null;
        }
        int cols = data[0] & 0xFF;
        int rows = data[1] & 0xFF;
        short[][] layer = new short[cols][rows];
        int off = 2;
        for (int c = 0; c < cols; c++) {
            // When the data runs short, the remaining cells stay 0.
            for (int r = 0; r < rows && off + 1 < data.length; r++) {
                layer[c][r] = readShort(data, off);
                off += 2;
            }
        }
        return layer;
    }

    /**
     * Builds the collision grid of a platform: each cell gets the flags of its tile, read from the
     * tileset's flag table (one readShort short per tile id). Tiles below 0 or past the table get 0.
     */
    static short[][] buildCollisionGrid(short[][] tiles, byte[] flagTable) {
        if (tiles == null) {
            return null;
        }
        short[][] grid = new short[tiles.length][];
        for (int c = 0; c < tiles.length; c++) {
            grid[c] = new short[tiles[c].length];
            for (int r = 0; r < tiles[c].length; r++) {
                int tile = tiles[c][r];
                // Each tile id needs two bytes in the table, so 2 * tile + 1 must lie inside it.
                // Tiles past the table get flags 0.
                if (flagTable != null && tile >= 0 && 2 * tile + 1 < flagTable.length) {
                    grid[c][r] = readShort(flagTable, 2 * tile);
                }
            }
        }
        return grid;
    }

    /** Clears the flag bits mask from every cell of a platform's collision grid. */
    static void clearGridFlags(short[][] grid, int mask) {
        if (grid == null) {
            return;
        }
        for (int c = 0; c < grid.length; c++) {
            for (int r = 0; r < grid[c].length; r++) {
                grid[c][r] &= ~mask;
            }
        }
    }

    // ---- directions (258 up, 16388 down, 1032 left, 4112 right) ----

    /** Facing index 0 up, 1 down, 2 left, 3 right, added to a unit's first facing animation. */
    static int facingIndex(int dir) {
        // The order decides combined directions: right is tested first, then left, then down, so
        // 0x1010 | 0x102 gives 3.
        if ((dir & 0x1010) != 0) {
            return 3;
        }
        if ((dir & 0x408) != 0) {
            return 2;
        }
        if ((dir & 0x4004) != 0) {
            return 1;
        }
        return 0;
    }

    /** The opposite direction flags. */
    static int oppositeDirection(int dir) {
        int r = 0;
        // Each mask joins a navigation bit with its keypad bit, and both are turned together:
        // 0x102 gives 0x4004.
        if ((dir & 0x102) != 0) {
            r |= 0x4004;
        }
        if ((dir & 0x4004) != 0) {
            r |= 0x102;
        }
        if ((dir & 0x408) != 0) {
            r |= 0x1010;
        }
        if ((dir & 0x1010) != 0) {
            r |= 0x408;
        }
        return r;
    }

    // ---- tiles: 16-pixel cells, Game.tileFlags[column][row] ----

    static int toTileX(int px) {
        return px >> 4;
    }

    static int toTileY(int py) {
        return py >> 4;
    }

    static int fromTileX(int t) {
        return t << 4;
    }

    static int fromTileY(int t) {
        return t << 4;
    }

    static int cellCenterX(int c) {
        return (c << 4) + 8;
    }

    static int cellCenterY(int c) {
        return (c << 4) + 8;
    }

    /** Left edge of the tile holding pixel x, y. */
    static int tileLeft(int x, int y) {
        return x >> 4 << 4;
    }

    /** Top edge of the tile holding pixel x, y. */
    static int tileTop(int x, int y) {
        return y >> 4 << 4;
    }

    /** Map cell index (row * columns + column) of pixel x, y. */
    static int getCellIndex(int x, int y) {
        int cols = tileFlags == null ? 0 : tileFlags.length;
        // The column count is tileFlags.length, since the grid is [column][row].
        return toTileY(y) * cols + toTileX(x);
    }

    /**
     * Outside the map every cell is solid, so bodies stay in and the scans for a blocked cell
     * (Unit.snapLeft, snapRight, the clip search of advance) end at the map's edge.
     */
    private static int cellFlagsAt(int c, int r) {
        if (tileFlags == null || c < 0 || r < 0 || c >= tileFlags.length || r >= tileFlags[c].length) {
            // >> 4 floors, so pixel -1 lies in column -1, which is outside the map and therefore
            // solid.
            return SOLID_TILES;
        }
        return tileFlags[c][r];
    }

    /** Flags of the tile under pixel x, y; SOLID_TILES outside the map. */
    static int tileFlags(int x, int y) {
        return cellFlagsAt(x >> 4, y >> 4);
    }

    static boolean hasTileFlag(int x, int y, int mask) {
        return (tileFlags(x, y) & mask) != 0;
    }

    /** As hasTileFlag, but outside the map counts as wall. */
    static boolean isWallAt(int x, int y, int mask) {
        if (!inBounds(tileFlags, x, y)) {
            return true;
        }
        return hasTileFlag(x, y, mask);
    }

    /** True over a hole, where the hero falls (phase 6). */
    static boolean isPit(int x, int y) {
        return hasTileFlag(x, y, PIT_TILE);
    }

    /** Pixel x, y lies on a cell of grid ([column][row] of 16-pixel cells). */
    static boolean inBounds(short[][] grid, int x, int y) {
        if (grid == null || x < 0 || y < 0) {
            return false;
        }
        int c = x >> 4;
        return c < grid.length && grid[c] != null && (y >> 4) < grid[c].length;
    }

    /** Records the tile change (a, b) for the map code. */
    static void setTile(int a, int b) {
        tileSetA = a;
        tileSetB = b;
    }

    /**
     * Fills route node node: x, y, then fields 2.. from fields (next, wait, speed); a node past the
     * last is appended (the chain's points, Unit.spawnUnits).
     */
    static void setPathNode(int node, int x, int y, int[] fields) {
        if (node >= pathNodes.length) {
            // Only the new node's row is made. Nodes skipped between the old end and node stay
            // null and read as 0 through getPathValue.
            int[][] grown = new int[node + 1][];
            System.arraycopy(pathNodes, 0, grown, 0, pathNodes.length);
            grown[node] = new int[2 + (fields == null ? 0 : fields.length)];
            pathNodes = grown;
        }
        // An existing row keeps its length, so fields past it are dropped by setPathValue.
        setPathValue(node, 0, x);
        setPathValue(node, 1, y);
        if (fields != null) {
            for (int i = 0; i < fields.length; i++) {
                setPathValue(node, 2 + i, fields[i]);
            }
        }
    }

    /**
     * The talk of a boss's cut-scene at map cell: texts from..to of dialogData one after another,
     * each until fire; then the control state the caller saved comes back (updateScripts).
     */
    static void playRange(int cell, int from, int to) {
        rangeCell = cell;
        rangeFrom = from;
        rangeTo = to;
    }

    /** Left edge of the tile column holding x: where a hop landing snaps the body to the ledge. */
    static int findWall(int x, int y, boolean dir) {
        return x >> 4 << 4;
    }

    /** Left edge of the tile column holding x: where a body that ran into tiles is pushed back to. */
    static int scanEdge(int x, int y, boolean a, boolean b, boolean c) {
        return x >> 4 << 4;
    }

    /**
     * Nothing holds the unit's box (sprite position minus offX, offY; w by h) up: the pixel row
     * just under it has no tile with a mask bit. The side view's fall and landing tests, the
     * enemies' fall (Unit.isBlocked) and Unit.slideToFreeCell read it so. In the side view a
     * platform's floor holds it up too (onPlatform).
     */
    static boolean hasNoFloor(Unit u, int offX, int offY, int w, int h, int mask) {
        int x = (u.sprite.x >> 14) - offX;
        // The box covers rows top to top + h - 1, so top + h is the pixel row just under it.
        int y = (u.sprite.y >> 14) - offY + h;
        return !checkArea(x, y, w, 1, mask) && !onPlatform(x, y, w);
    }

    /** The pixel box x, y, w, h touches a tile with a mask bit. */
    static boolean checkArea(int x, int y, int w, int h, int mask) {
        if (w <= 0 || h <= 0) {
            return false;
        }
        // The last covered pixel is x + w - 1: x 10 with w 12 covers columns 0 and 1 (pixels 10 to
        // 21). Negative pixels floor into negative columns, which read as solid.
        int c2 = (x + w - 1) >> 4;
        int r2 = (y + h - 1) >> 4;
        for (int c = x >> 4; c <= c2; c++) {
            for (int r = y >> 4; r <= r2; r++) {
                if ((cellFlagsAt(c, r) & mask) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The box x, y, w, h covers a cell of platform u's collision grid with a mask bit. */
    static boolean hitsPlatformCells(Unit u, int x, int y, int w, int h, int mask) {
        short[][] map = Unit.getTileMap(u);
        if (map == null || w <= 0 || h <= 0) {
            return false;
        }
        int left = u.sprite.x >> 14;
        int top = u.sprite.y >> 14;
        // The box is taken relative to the platform's top-left pixel. Cells before the platform's
        // start are clamped to 0.
        int c1 = (x - left) >> 4;
        int c2 = (x + w - 1 - left) >> 4;
        int r1 = (y - top) >> 4;
        int r2 = (y + h - 1 - top) >> 4;
        for (int c = c1 < 0 ? 0 : c1; c <= c2 && c < map.length; c++) {
            for (int r = r1 < 0 ? 0 : r1; r <= r2 && r < map[c].length; r++) {
                if ((map[c][r] & mask) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A tile with a mask bit lies on the line from x1, y1 to x2, y2 (sampled every 8 pixels).
     * Unit.isBlocked, the enemies' line-of-sight test for an attack, returns !lineBlocked and
     * attacks when it is true.
     */
    static boolean lineBlocked(int x1, int y1, int x2, int y2, int mask) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int n = abs(dx) > abs(dy) ? abs(dx) : abs(dy);
        // There is one sample per 8 pixels along the longer axis, and both ends are included. A
        // 40-pixel line gives n = 6, i.e. seven samples about 6.7 pixels apart.
        n = n / 8 + 1;
        for (int i = 0; i <= n; i++) {
            if (hasTileFlag(x1 + dx * i / n, y1 + dy * i / n, mask)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The one-tile strip ahead of a box holds mask bits: for a horizontal move (dir has 4112 or
     * 1032) the column x + off, rows y..y+len; otherwise the row y + off, columns x..x+len.
     * Unit.handleInput pushes a block only when
     * Unit.canStep, which returns this, is false, and Unit.canStep's side-view test blocks a
     * block from being pushed off its ground.
     */
    static boolean isStripBlocked(int x, int y, int len, int off, int dir, int mask) {
        // 0x1418 is 0x1010 | 0x408, the horizontal directions. The strip is one 16-pixel tile
        // deep.
        if ((dir & 0x1418) != 0) {
            return checkArea(x + off, y, 16, len, mask);
        }
        return checkArea(x, y + off, len, 16, mask);
    }

    /**
     * Pushes the unit's box out of mask tiles, against the move direction dir, one pixel at a
     * time up to three tiles; returns the pixels moved, or SNAP_FAILED when it stays stuck (the
     * hero is crushed). byPlatform: a platform moves the unit (isCrowded).
     */
    static int snapUnit(Unit u, int offX, int offY, int w, int h, int dir, int mask, boolean byPlatform) {
        int left = (u.sprite.x >> 14) - offX;
        int top = (u.sprite.y >> 14) - offY;
        if (!isCrowded(left, top, w, h, mask, byPlatform)) {
            return 0;
        }
        // The push goes against the move: a body moving left (0x408) is tried to the right.
        int sx = (dir & 0x408) != 0 ? 1 : (dir & 0x1010) != 0 ? -1 : 0;
        int sy = (dir & 0x102) != 0 ? 1 : (dir & 0x4004) != 0 ? -1 : 0;
        // 48 pixels is three 16-pixel tiles. Each step tries x alone, then y alone, then both, so
        // the smallest push wins, x before y.
        for (int step = 1; step <= 48; step++) {
            if (sx != 0 && !isCrowded(left + sx * step, top, w, h, mask, byPlatform)) {
                u.sprite.x += sx * step << 14;
                return step;
            }
            if (sy != 0 && !isCrowded(left, top + sy * step, w, h, mask, byPlatform)) {
                u.sprite.y += sy * step << 14;
                return step;
            }
            if (sx != 0 && sy != 0 && !isCrowded(left + sx * step, top + sy * step, w, h, mask, byPlatform)) {
                u.sprite.x += sx * step << 14;
                u.sprite.y += sy * step << 14;
                return step;
            }
        }
        return SNAP_FAILED;
    }

    /**
     * The line speed pixels beyond a box edge hits a mask tile: for dir 1032/4112 the column
     * x + speed over rows y..y+len-1, for 258/16388 the row y + speed over columns x..x+len-1.
     */
    static boolean checkEdge(int x, int y, int len, int speed, int dir, int mask, boolean f) {
        if ((dir & 0x1418) != 0) {
            return checkArea(x + speed, y, 1, len, mask);
        }
        return checkArea(x, y + speed, len, 1, mask);
    }

    /** A solid tile touches the body box (x - offX, y - offY, w, h) on its dir side. */
    static boolean hitsWall(int x, int y, int dir, int w, int offX, int h, int offY) {
        int left = x - offX;
        int top = y - offY;
        int bw = w > 0 ? w : 1;
        int bh = h > 0 ? h : 1;
        if ((dir & 0x1010) != 0) {
            return checkArea(left + bw, top, 1, bh, SOLID_TILES);
        }
        if ((dir & 0x408) != 0) {
            return checkArea(left - 1, top, 1, bh, SOLID_TILES);
        }
        if ((dir & 0x4004) != 0) {
            return checkArea(left, top + bh, bw, 1, SOLID_TILES);
        }
        if ((dir & 0x102) != 0) {
            return checkArea(left, top - 1, bw, 1, SOLID_TILES);
        }
        return false;
    }

    /**
     * Pixels between the body's dir edge and the first wall tile in the cell ahead: a solid tile
     * that is not one of the gaps (HOP_TILES) a hop flies over; -1 when there is none, so a body
     * that hitsWall there stands before a gap (Unit.isPathBlocked starts the hop).
     */
    static int wallDistance(int x, int y, int dir, int w, int offX, int h, int offY) {
        int left = x - offX;
        int top = y - offY;
        int bw = w > 0 ? w : 1;
        int bh = h > 0 ? h : 1;
        boolean horizontal = (dir & 0x1418) != 0;
        // 0x5014 is 0x1010 | 0x4004: right and down count upward, left and up count downward.
        int sign = (dir & 0x5014) != 0 ? 1 : -1;
        int edge;
        if (horizontal) {
            edge = sign > 0 ? left + bw - 1 : left;
        } else {
            edge = sign > 0 ? top + bh - 1 : top;
        }
        // The scan looks at most one tile ahead, and 0 means a wall on the very next pixel. With
        // the edge at pixel 31 and the first wall pixel at 34, d is 3 and 2 free pixels come back.
        for (int d = 1; d <= 16; d++) {
            if (edgeBlocked(horizontal, edge + sign * d, left, top, bw, bh)) {
                return d - 1;
            }
        }
        return -1;
    }

    private static boolean edgeBlocked(boolean horizontal, int at, int left, int top, int w, int h) {
        if (horizontal) {
            // SOLID_TILES & ~HOP_TILES is 0x060A, so gap bits do not stop the scan.
            return checkArea(at, top, 1, h, SOLID_TILES & ~HOP_TILES);
        }
        return checkArea(left, at, w, 1, SOLID_TILES & ~HOP_TILES);
    }

    /**
     * The condition of a kind-26 trigger (values[4..6] as test, subject, value) that runs script:
     * test 0 asks that stat subject (0 health, 1 experience, 2 energy) of units[unitIndex] (-1 the
     * hero) be at least value, test 1 that script subject be done (value 1) or not (value 0). It no
     * longer holds once script has been played.
     * a and f are 0 at the one call.
     */
    static boolean checkCondition(int a, int unitIndex, int test, int subject, int value, int f, int script) {
        // A played script makes the condition false before anything else is tested, so the trigger
        // fires at most once.
        if (isScriptDone(script)) {
            return false;
        }
        if (test == 1) {
            return isScriptDone(subject) == (value == 1);
        }
        Unit u = unitIndex < 0 ? player : units[unitIndex];
        // Stats are held in 14-bit fixed point; >> 14 compares whole points with value.
        return Unit.getStatValue(u, subject) >> 14 >= value;
    }

    /** Records the map region (a, b) with rectangle x, y, w, h for the map code to mark. */
    static void markRegion(int a, int b, int x, int y, int w, int h) {
        regionA = a;
        regionB = b;
        regionRect[0] = x;
        regionRect[1] = y;
        regionRect[2] = w;
        regionRect[3] = h;
    }

    // ---- rectangles ----

    /** Rectangles x, y, w, h overlap, touching edges included (callers pass size - 1 for exact overlap). */
    static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Touching counts here: boxes (0, 0, 10, 10) and (10, 0, 10, 10) intersect, while overlaps
        // says no.
        return x1 <= x2 + w2 && x2 <= x1 + w1 && y1 <= y2 + h2 && y2 <= y1 + h1;
    }

    /** Rectangles x, y, w, h share at least one pixel. */
    static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // The same two boxes share no pixel, so this is false for them.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** Rectangles given by left, top, right, bottom (right and bottom exclusive) overlap. */
    static boolean rectsOverlap(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2) {
        return l1 < r2 && l2 < r1 && t1 < b2 && t2 < b1;
    }

    /** Point x, y lies in the rectangle left, top, right, bottom, edges included. */
    static boolean pointInRect(int l, int t, int r, int b, int x, int y) {
        return x >= l && x <= r && y >= t && y <= b;
    }

    /** A hit box of the sprite's frame (its bounds if the frame has none) overlaps x, y, w, h. */
    static boolean hitsRect(AnimatedSprite s, int x, int y, int w, int h) {
        int sx = s.x >> 14;
        int sy = s.y >> 14;
        int n = hitboxCount(s);
        if (n == 0) {
            if (s.sheet == null) {
                return false;
            }
            int[] b = s.getBounds();
            return intersects(b[0], b[1], b[2] - b[0], b[3] - b[1], x, y, w, h);
        }
        for (int i = 0; i < n; i++) {
            int[] box = hitbox(s, i);
            if (intersects(sx + box[0], sy + box[1], box[2], box[3], x, y, w, h)) {
                return true;
            }
        }
        return false;
    }

    /** The rectangle x, y with inclusive spans w, h lies inside the map. */
    static boolean isInBounds(int x, int y, int w, int h) {
        if (tileFlags == null || tileFlags.length == 0 || x < 0 || y < 0) {
            return false;
        }
        // Only column 0's height is read, so the map is taken to be rectangular.
        return x + w < tileFlags.length << 4 && y + h < tileFlags[0].length << 4;
    }

    // ---- sprite frame data ----

    /** The sprite plays an animation of a sheet (not a static frame). */
    private static boolean hasAnimFrame(AnimatedSprite s) {
        return s != null && s.sheet != null && s.frameTicks >= 0 && s.sequence >= 0
                && s.sheet.frameCounts != null && s.sequence < s.sheet.frameCounts.length;
    }

    /** Sheet frame id shown by animation anim at animation frame aframe. */
    private static int animFrameId(TileMapRenderer t, int anim, int aframe) {
        int i = t.animFirstCell[anim] + aframe;
        // The frame id takes its low byte from cellFrameIdLow and bits 8 and 9 from the top two
        // bits of cellFlags. 0x05 with flags 0x40 gives 0x105 = 261; ids reach at most 1023.
        return (t.cellFrameIdLow[i] & 0xFF) | ((t.cellFlags[i] & 0xC0) << 2);
    }

    /** Number of boxes (attachment points) of animation anim at animation frame aframe. */
    static int getAttachmentCount(TileMapRenderer t, int anim, int aframe) {
        if (t == null) {
            return 0;
        }
        try {
            // Any runtime exception from the sheet counts as no boxes.
            return t.getCellSpan(anim, aframe);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static int[] boxRect(TileMapRenderer t, int anim, int aframe, int i, boolean rect) {
        int[] r = new int[4];
        // An index past the count leaves the rectangle all 0.
        if (t != null && i >= 0 && i < getAttachmentCount(t, anim, aframe)) {
            t.getCellRect(anim, aframe, i, rect, r);
        }
        return r;
    }

    /** Number of hit boxes of the sprite's current animation frame. */
    static int hitboxCount(AnimatedSprite s) {
        if (!hasAnimFrame(s)) {
            return 0;
        }
        return getAttachmentCount(s.sheet, s.sequence, s.frame);
    }

    /** Hit box i {x, y, w, h} of the current frame, relative to the sprite (a new array). */
    static int[] hitbox(AnimatedSprite s, int i) {
        if (!hasAnimFrame(s)) {
            return new int[4];
        }
        return boxRect(s.sheet, s.sequence, s.frame, i, true);
    }

    /** Box i of the current frame read as a point/offset rectangle {x, y, w, h} (a new array). */
    static int[] getAttackBox(AnimatedSprite s, int i) {
        if (!hasAnimFrame(s)) {
            return new int[4];
        }
        return boxRect(s.sheet, s.sequence, s.frame, i, false);
    }

    /** Bounds {x1, y1, x2, y2} of the sprite in map pixels (a copy). */
    static int[] getAttackBounds(AnimatedSprite s) {
        int[] b = s.getBounds();
        return new int[] {b[0], b[1], b[2], b[3]};
    }

    /**
     * Two points {x1, y1, x2, y2} where a breaking object of box x, y, w, h splits: the centres of
     * its left and right halves, or with n != 0 of its top and bottom halves.
     */
    static int[] getSplitPoints(int x, int y, int w, int h, int n) {
        if (n == 0) {
            return new int[] {x + w / 4, y + h / 2, x + w * 3 / 4, y + h / 2};
        }
        return new int[] {x + w / 2, y + h / 4, x + w / 2, y + h * 3 / 4};
    }

    /** Bounds {x1, y1, x2, y2} of sheet frame frame, relative to its draw point (a copy). */
    static int[] getSpriteBounds(TileMapRenderer t, int frame) {
        int[] r = new int[4];
        if (t == null) {
            return r;
        }
        if (t.frameRects != null && frame >= 0 && frame < t.frameRects.length) {
            System.arraycopy(t.frameRects[frame], 0, r, 0, 4);
        } else {
            t.getBounds(r, frame, 0, 0, 0);
        }
        return r;
    }

    /** Sheet frame id of the first frame of animation anim. */
    static int getAnimationIndex(TileMapRenderer t, int anim) {
        return getFrameOffset(t, anim, 0);
    }

    /** Sheet frame id shown by animation anim at animation frame frame (clamped to the animation). */
    static int getFrameOffset(TileMapRenderer t, int anim, int frame) {
        int n = t.getFrameCount(anim);
        if (n <= 0) {
            return 0;
        }
        if (frame >= n) {
            frame = n - 1;
        }
        if (frame < 0) {
            frame = 0;
        }
        return animFrameId(t, anim, frame);
    }

    /** Animation frame of anim at the given percent of its length (100 = last frame). */
    static int scaleFrame(TileMapRenderer t, int anim, int percent) {
        int n = t.getFrameCount(anim);
        if (n <= 1 || percent <= 0) {
            return 0;
        }
        // percent * (n - 1) / 100: with 5 frames, 50 gives frame 2 and 100 gives frame 4; anything
        // above 100 is clamped to the last frame.
        int f = percent * (n - 1) / 100;
        return f > n - 1 ? n - 1 : f;
    }

    /** Sheet frame id of the last (fully drawn) frame of animation anim in the sprite's sheet. */
    static int getFrameIndex(AnimatedSprite s, int anim) {
        return getFrameOffset(s.sheet, anim, s.sheet.getFrameCount(anim) - 1);
    }

    /** Sheet frame id the sprite shows now. */
    static int frameIndexOf(AnimatedSprite s) {
        if (!hasAnimFrame(s)) {
            // For a still frame, frame already holds the sheet frame id.
            return s.frame;
        }
        return animFrameId(s.sheet, s.sequence, s.frame);
    }

    /** Attachment point i {x, y, w, h} of animation anim, frame frame (a new array). */
    static int[] getAttachment(TileMapRenderer t, int anim, int frame, int i) {
        return boxRect(t, anim, frame, i, true);
    }

    /** Sheet frame id of point n of path segment seg (animation seg of the path sheet). */
    static int pointIndex(TileMapRenderer t, int seg, int n) {
        return animFrameId(t, seg, n);
    }

    /** X of piece part at path point i: the x of rectangle part of sheet frame i. */
    static int pointX(TileMapRenderer t, int i, int part) {
        return t.getAnchorData(i, part)[0];
    }

    static int pointY(TileMapRenderer t, int i, int part) {
        return t.getAnchorData(i, part)[1];
    }

    /** Some of the sprite's bounds lie inside the camera view. */
    static boolean isVisible(AnimatedSprite s) {
        int vx = cameraX >> 14;
        int vy = cameraY >> 14;
        if (s.sheet == null) {
            int px = s.x >> 14;
            int py = s.y >> 14;
            return px >= vx && px < vx + Config.screenWidth && py >= vy && py < vy + Config.screenHeight;
        }
        int[] b = s.getBounds();
        // The bounds are x1, y1, x2, y2. A sprite whose right edge touches the view's left edge
        // still counts as visible.
        return b[2] >= vx && b[0] < vx + Config.screenWidth && b[3] >= vy && b[1] < vy + Config.screenHeight;
    }

    /**
     * The sprite has a sheet and shows something: an animation or a still frame (a freed pool
     * sprite has sequence -1), and is no sprite of an enemy out of play (refreshUnit).
     */
    static boolean isSpriteActive(AnimatedSprite s) {
        // && binds before ||: a sequence >= 0, or a still frame (frameTicks < 0) with frame >= 0.
        return s != null && s.sheet != null && (s.sequence >= 0 || s.frameTicks < 0 && s.frame >= 0)
                && !outOfPlay.containsKey(s);
    }

    static boolean isAnimationDone(AnimatedSprite s) {
        return s.checkFinished();
    }

    /** Ground (tile bits 1674) lies under the middle of the sprite's bottom edge. */
    static boolean isGrounded(AnimatedSprite s) {
        if (s.sheet == null) {
            return hasTileFlag(s.x >> 14, s.y >> 14, 1674);
        }
        int[] b = s.getBounds();
        return hasTileFlag((b[0] + b[2]) >> 1, b[3], 1674);
    }

    /** Shows the frame the sprite's animation reaches after ms milliseconds (13 ticks a second). */
    static void showFrameAfter(AnimatedSprite s, int ms) {
        if (!hasAnimFrame(s)) {
            return;
        }
        // At 13 ticks a second, 500 ms gives 6 ticks.
        int ticks = ms * 13 / 1000;
        int n = s.sheet.getFrameCount(s.sequence);
        int f = 0;
        while (f < n - 1) {
            int d = s.sheet.getCellDuration(s.sequence, f);
            // The walk stops at a frame with no duration and never passes the last frame.
            if (d <= 0 || ticks < d) {
                break;
            }
            ticks -= d;
            f++;
        }
        s.frame = f;
        s.frameTicks = 0;
    }

    /** Shows the frame at the given percent of the sprite's animation (the swing or rope position). */
    static void showFrameAtPercent(AnimatedSprite s, int percent) {
        if (!hasAnimFrame(s)) {
            return;
        }
        s.frame = scaleFrame(s.sheet, s.sequence, percent);
        s.frameTicks = 0;
    }

    /** Makes the sprite show sheet frame frameId as a still image (until the next reset). */
    static void showStillFrame(AnimatedSprite s, int frameId) {
        s.sequence = -1;
        s.frame = frameId;
        s.frameTicks = -1;
    }

    /** Gives a type-10 unit's sprite the still sheet frame id (stats[4]) instead of an animation. */
    static void applyStillFrame(AnimatedSprite s, int id) {
        showStillFrame(s, id);
    }

    /** Pooled effect sprite taken by allocUnit; nothing to do. */
    static void syncSprite(AnimatedSprite s) {
    }

    /** Gives the shared marker sprite (hudSprites[5]) the sheet id. */
    static void useSpriteSet(int id) {
        if (hudSprites == null || hudSprites[5] == null || spriteTable == null || id < 0 || id >= spriteTable.length
                || spriteTable[id] == null) {
            return;
        }
        hudSprites[5].setSheet(spriteTable[id]);
    }

    /** Moves the sprite from map to screen coordinates for drawing; endPose moves it back. */
    static void beginPose(AnimatedSprite s, int kind, boolean f, int[] stats) {
        s.x -= cameraX;
        s.y -= cameraY;
    }

    static void endPose(AnimatedSprite s, int kind, boolean f, int[] stats) {
        s.x += cameraX;
        s.y += cameraY;
    }

    // ---- drawing ----

    /** Colour, alpha in the top byte, for fillRect. */
    static void setColor(int argb) {
        fillColor = argb;
    }

    /** Fills x, y, w, h with the setColor colour, blended by its alpha. */
    static void fillRect(Graphics g, int x, int y, int w, int h) {
        int alpha = fillColor >>> 24;
        if (alpha == 0 || w <= 0 || h <= 0) {
            return;
        }
        // An opaque colour takes Graphics.fillRect directly, which has no alpha.
        if (alpha == 0xFF) {
            g.setColor(fillColor & 0xFFFFFF);
            g.fillRect(x, y, w, h);
            return;
        }
        // The area is cut to the clip first, so the band image is only as wide as what shows.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int x2 = Math.min(x + w, cx + g.getClipWidth());
        int y2 = Math.min(y + h, cy + g.getClipHeight());
        x = Math.max(x, cx);
        y = Math.max(y, cy);
        w = x2 - x;
        h = y2 - y;
        if (w <= 0 || h <= 0) {
            return;
        }
        // Bands are at most 16 rows. A 240-pixel-wide fade builds one 240 x 16 image and draws it
        // once per 16 rows, not an image of the whole area.
        int rows = h < 16 ? h : 16;
        int[] band = new int[w * rows];
        for (int i = 0; i < band.length; i++) {
            band[i] = fillColor;
        }
        // An Image blends over what is drawn; MicroEmulator's drawRGB copies the alpha as it is.
        javax.microedition.lcdui.Image image =
                javax.microedition.lcdui.Image.createRGBImage(band, w, rows, true);
        for (int j = 0; j < h; j += rows) {
            // The last band may be shorter than the image.
            int n = h - j < rows ? h - j : rows;
            g.drawRegion(image, 0, 0, w, n, 0, x, y + j, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Limits drawing to the screen (on) or lifts the limit. */
    static void applyClip(Graphics g, boolean on) {
        if (on) {
            // clipRect narrows the current clip; setClip below replaces it with the whole screen.
            g.clipRect(0, 0, Config.screenWidth, Config.screenHeight);
        } else {
            g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        }
    }

    /**
     * What covers a unit inside the map rectangle l, t, r, b (unit at px, py); nothing is
     * redrawn.
     */
    static void drawSprite(Graphics g, int l, int t, int r, int b, int py, int px, boolean mirror, int mode) {
    }

    /**
     * Draws a tile layout ([column][row] module ids, -1 empty) of sheet, scrolled by x, y
     * pixels, into the screen rectangle left, top, w, h.
     */
    static void drawFrames(Graphics g, short[][] layout, TileMapRenderer sheet, int x, int y, int left, int top, int w, int h) {
        if (layout == null || sheet == null || w <= 0 || h <= 0) {
            return;
        }
        // The caller's clip is saved and put back at the end, since clipRect can only narrow it.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(left, top, w, h);
        TileMapRenderer.setGraphics(g);
        // Only the visible cells are drawn, columns x >> 4 to (x + w - 1) >> 4.
        int c1 = x >> 4;
        int c2 = (x + w - 1) >> 4;
        int r1 = y >> 4;
        int r2 = (y + h - 1) >> 4;
        for (int c = c1 < 0 ? 0 : c1; c <= c2 && c < layout.length; c++) {
            for (int r = r1 < 0 ? 0 : r1; r <= r2 && r < layout[c].length; r++) {
                int tile = layout[c][r];
                if (tile >= 0 && tile < sheet.tileCount) {
                    // Cell c starts c * 16 pixels into the layout, shifted by the scroll x into
                    // the screen rectangle.
                    sheet.drawTile(tile, left + (c << 4) - x, top + (r << 4) - y, 0);
                }
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** As drawFrames, for a sheet whose tiles are decoded from pixel data. */
    static void drawFramesWith(Graphics g, short[][] layout, TileMapRenderer sheet, AnimatedSprite s, int x, int y, int left, int top,
            int w, int h) {
        drawFrames(g, layout, sheet, x, y, left, top, w, h);
    }

    /**
     * Turns the tiles a layout uses into cached images of the sheet's current palette, when the
     * sheet still has its pixel data (hasPixels); data is the caller's data block, unused here.
     */
    static void cacheTileImages(short[][] layout, TileMapRenderer sheet, boolean hasPixels, byte[] data) {
        if (layout == null || sheet == null || !hasPixels || sheet.tileCount == 0 || sheet.paletteCount == 0) {
            return;
        }
        int pal = sheet.getCurrentPalette();
        if (sheet.tileImages == null) {
            sheet.tileImages = new javax.microedition.lcdui.Image[sheet.paletteCount][];
        }
        if (sheet.tileImages[pal] == null) {
            sheet.tileImages[pal] = new javax.microedition.lcdui.Image[sheet.tileCount];
        }
        if (sheet.paletteFlags != null) {
            sheet.paletteFlags[pal] |= 2;
        }
        for (int c = 0; c < layout.length; c++) {
            for (int r = 0; r < layout[c].length; r++) {
                int tile = layout[c][r];
                if (tile >= 0 && tile < sheet.tileCount && sheet.tileImages[pal][tile] == null) {
                    sheet.prepareTile(tile, pal, 2);
                }
            }
        }
    }

    /** Draws the open dialog message (chest messages) in a box at the bottom of the screen. */
    static void drawMessage(Graphics g) {
        if (!messageOpen) {
            return;
        }
        String text = null;
        if (messageData instanceof String[]) {
            String[] texts = (String[]) messageData;
            if (messageId >= 0 && messageId < texts.length) {
                text = texts[messageId];
            }
        } else if (messageData instanceof String) {
            text = (String) messageData;
        }
        if (text == null) {
            return;
        }
        javax.microedition.lcdui.Font font = javax.microedition.lcdui.Font.getDefaultFont();
        int lineHeight = font.getHeight();
        int maxWidth = Config.screenWidth - 16;
        // Every line takes at least one character, so text.length() + 1 lines are enough.
        String[] lines = new String[text.length() + 1];
        int count = 0;
        int start = 0;
        while (start < text.length()) {
            int end = start;
            int cut = -1;
            // end grows while the next character fits and is not a newline, remembering the last
            // space passed.
            while (end < text.length() && text.charAt(end) != '\n'
                    && font.substringWidth(text, start, end + 1 - start) <= maxWidth) {
                if (text.charAt(end) == ' ') {
                    cut = end;
                }
                end++;
            }
            // The text is cut at the last space only when it goes on past the width, not when the
            // line ended at a newline or the end of the text.
            if (end < text.length() && text.charAt(end) != '\n' && cut > start) {
                end = cut;
            }
            if (end == start) {
                // A single character wider than the box still makes a line of its own, so the loop
                // always moves on.
                end++;
            }
            lines[count++] = text.substring(start, end).trim();
            // The space or newline at the break is stepped over.
            start = end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
        }
        int boxHeight = count * lineHeight + 8;
        int top = Config.screenHeight - boxHeight - 4;
        setColor(0xC0000000);
        fillRect(g, 4, top, Config.screenWidth - 8, boxHeight);
        g.setFont(font);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < count; i++) {
            g.drawString(lines[i], 8, top + 4 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws a type-16 interactive object: its sprite. */
    static void drawSwitch(Graphics g, Unit u) {
        if (u.sprite != null) {
            u.sprite.paint(g);
        }
    }

    /** Panel of a type-303 unit; draws nothing. */
    static void drawPanel(Graphics g, int[] stats) {
    }

    /** Before (f true) and after the hero's sprite in a special stage with stage 1; draws nothing. */
    static void drawHighlight(Graphics g, Unit u, boolean f) {
    }

    /** The hero in phase 18, besides his sprite; draws nothing. */
    static void drawActor(Graphics g, Unit u, int stage) {
    }

    /** Passes an orb's particle (stats[3]) and kind (stats[4]) on to the queued action. */
    static void updateQueuedAction(int type, int v) {
        queuedActionType = type;
        queuedActionValue = v;
    }

    /** Saves the render flags and parameters into state (at least 1 + 14 * 8 ints). */
    static void saveRender(int[] state) {
        int n = params[0].length;
        if (state == null || state.length < 1 + params.length * n) {
            return;
        }
        state[0] = flags;
        for (int i = 0; i < params.length; i++) {
            // Row i of params goes to state[1 + i * 8]: group 3 fills state[25] to state[32].
            System.arraycopy(params[i], 0, state, 1 + i * n, n);
        }
    }

    static void restoreRender(int[] state) {
        int n = params[0].length;
        if (state == null || state.length < 1 + params.length * n) {
            return;
        }
        flags = state[0];
        for (int i = 0; i < params.length; i++) {
            System.arraycopy(state, 1 + i * n, params[i], 0, n);
        }
    }

    /** Fades the view back from the darkness reached; inTransition while it runs. */
    static void fadeIn(int level) {
        inTransition = 1;
        outTransition = 0;
    }

    /** Fades the view to darkness level (of 255) and holds it; outTransition while it runs. */
    static void fadeOut(int level) {
        outTransition = 1;
        inTransition = 0;
        fadeTarget = level;
    }

    /** Height in pixels of a menu of lineCount lines with margin pixels margin. */
    static int getMenuHeight(int lineCount, int margin) {
        return lineCount * Config.fontSize + margin;
    }

    /** Shows (on) or hides screen overlay id (8: the death/game-over overlay). */
    static void showOverlay(int id, boolean on) {
        overlayId = on ? id : -1;
        overlayOn = on;
    }

    /** Camera lock request (0, 0 releases it). */
    static void setCameraLock(int a, int b) {
        cameraLockA = a;
        cameraLockB = b;
    }

    /** The level is a special stage (set by the level code), where attacks are clipped. */
    static boolean isSpecialStage() {
        return specialStage;
    }

    static void refreshHud() {
        hudDirty = true;
    }

    static void updateHud() {
        hudChanged = true;
    }

    static void requestRedraw() {
        if (instance != null) {
            instance.repaint();
        }
    }

    // ---- game flow ----

    /** Requests game mode m (3, 4, and 6/8/10 for the three portal tracks) from the screen code. */
    static void setMode(int m) {
        requestedMode = m;
    }

    static void setPanelState(int s) {
        panelState = s;
    }

    static void switchScreen(int s) {
        screen = s;
    }

    static void setPaused(boolean p) {
        pausedFlag = p;
    }

    static void setPaused(boolean p, boolean b) {
        pausedFlag = p;
    }

    static boolean hasSavedState() {
        return savedState;
    }

    /** Applies the pause set by setPaused to the level's timers: held while paused. */
    static void applyPause() {
        if (pausedFlag) {
            Unit.releaseTimers(units);
        } else {
            Unit.resumeTimers(units);
        }
    }

    /** Clears the flow requests left from the previous level. */
    static void beginLevel() {
        messageOpen = false;
        hintId = -1;
        noticeShown = false;
        overlayId = -1;
        overlayOn = false;
        requestedMode = -1;
        panelState = 0;
        requestedLevel = -1;
        transitionType = -1;
        runningScript = -1;
        for (int i = 0; i < orbTotals.length; i++) {
            orbTotals[i] = 0;
        }
    }

    static void finishSetup() {
        hudDirty = true;
    }

    /** Asks for level at the spawn point set; the next frame ends this level and starts it. */
    static void loadLevel(int level, int mode) {
        requestedLevel = level;
        requestedLevelMode = mode;
        loadRequested = true;
    }

    static void restartLevel() {
        loadLevel(Settings.currentLevel, 0);
    }

    static void restartSection() {
        loadLevel(Settings.currentLevel, 2);
    }

    /** Asks for the checkpoint to be saved: saveLevel writes it, after the level a load asks for. */
    static void saveProgress() {
        saveRequested = true;
    }

    static void setSpawnPoint(int p) {
        spawnPoint = p;
    }

    static void setSpawnFacing(int f) {
        spawnFacing = f;
    }

    /** The caller has raised the hero's level (stats[20]); the HUD shows it. */
    static void levelUp() {
        refreshHud();
    }

    /**
     * Adds one of item to inv; item is also the chest's progress bit (its stats[3], which
     * refreshPortals reads), now set; a use of track type (0..2) is counted in portalUses.
     */
    static void addItem(int[] inv, int item, int type) {
        if (inv != null && item >= 0 && item < inv.length) {
            inv[item]++;
        }
        if (item >= 0 && (item >> 5) < progressFlags.length) {
            progressFlags[item >> 5] |= 1 << (item & 31);
        }
        if (type == 0) {
            portalUses0++;
        } else if (type == 1) {
            portalUses1++;
        } else if (type == 2) {
            portalUses2++;
        }
    }

    /**
     * Orbs of stat (0 health, 1 experience, 2 energy) flowing in this 500 ms step: the
     * hero's stat rises by v (whole points) and the total gathered reaches the HUD.
     */
    static void addOrbs(int stat, int v) {
        if (stat >= 0 && stat < orbTotals.length) {
            orbTotals[stat] += v;
            Unit.adjustStat(player, stat, v << 14);
        }
    }

    /**
     * Starts script id of the level's scripts (an id the level has no script for does nothing);
     * while another runs, id waits its turn. A script runs once a level: one running, waiting or played is not started again (a boss asks for its
     * script every frame once beaten, trigger 26 every frame).
     */
    static void runScript(int id) {
        if (id < 0 || id >= scripts.length || id == runningScript || isScriptDone(id)) {
            return;
        }
        for (int i = 0; i < scriptsQueued; i++) {
            if (scriptQueue[i] == id) {
                return;
            }
        }
        if (runningScript >= 0) {
            if (scriptsQueued < scriptQueue.length) {
                scriptQueue[scriptsQueued++] = id;
            }
            return;
        }
        runningScript = id;
        scriptPos = 0;
        commandStarted = false;
    }

    /** Script id has been played to its end this level and is not running again. */
    static boolean isScriptDone(int id) {
        return id >= 0 && id < 64 && (scriptsDone & 1L << id) != 0 && runningScript != id;
    }

    /** Spawner g (scriptObjects) has no live enemy left and at least n defeated. */
    static boolean isGroupCleared(int g, int n) {
        if (scriptObjects == null || g < 0 || g >= scriptObjects.length || scriptObjects[g] == null) {
            return false;
        }
        int[] st = scriptObjects[g].stats;
        return st[17] == 0 && st[19] >= n;
    }

    /** Starts door transition type (1 key, 3 contact) through door at y: a fade-out, then the move. */
    static void startTransition(int type, int y, int[] door) {
        transitionType = type;
        transitionY = y;
        transitionDoor = door;
        fadeOut(255);
    }

    /** Opens message id of data (x, lines, style) until a fire key closes it. */
    static void showMessage(Object data, int x, int lines, int id, int style) {
        messageData = data;
        messageX = x;
        messageLines = lines;
        messageId = id;
        messageStyle = style;
        messageOpen = true;
        noticeShown = false;
    }

    /** The message is closed; FIRE or 5 pressed this frame closes it. */
    static boolean isMessageDone(boolean f) {
        if (messageOpen && (inputPressed & 0x820) != 0) {
            messageOpen = false;
        }
        return !messageOpen;
    }

    static void showHint(int id) {
        hintId = id;
        hintEnd = System.currentTimeMillis() + HINT_MS;
    }

    /** Shows the damage notice set by setNotice. */
    static void showNotice() {
        noticeShown = true;
    }

    /**
     * The hero was hurt in the side view: restarts his hurt timer (Unit.elapsed), as the
     * top-down branch of Unit.damageHero does with resetTimer, so the next hit waits 1000 ms.
     */
    static void setNotice(int timer) {
        noticeValue = timer;
        resetTimer(timer);
    }

    /** Restarts the HUD, bonus and alert timers after the hero is hurt. */
    static void resetTimers() {
        if (hudTimer >= 0) {
            resetTimer(hudTimer);
        }
        if (bonusTimer >= 0) {
            resetTimer(bonusTimer);
        }
        if (alertTimer >= 0) {
            resetTimer(alertTimer);
        }
    }

    static void signal(int a, int b) {
        signalA = a;
        signalB = b;
    }

    /** The hero may use a door or object: no message, pause or fade is running. */
    static boolean canInteract() {
        return !messageOpen && !pausedFlag && inTransition == 0 && outTransition == 0;
    }

    /** End of a hero state update; nothing to do. */
    static void commit() {
    }

    static void finishFrame() {
    }

    static void flushPending() {
    }

    static void handleFlagged() {
    }

    static void sync() {
    }

    // ---- Level: data files, level start, one frame and its drawing ----

    /** Map tiles [column][row], modules of mapSheet; tileFlags holds their flags. */
    static short[][] mapTiles;
    static TileMapRenderer mapSheet;
    /** Animation ticks (13 a second) owed to the sprites, in thousandths. */
    private static int tickRest;
    private static Unit[] drawList = new Unit[0];
    private static int[] drawKeys = new int[0];

    /** Next 16-bit value of r, in readShort's byte order. */
    private static short nextShort(ByteReader r) {
        short v = readShort(r.data, r.pos);
        r.pos += 2;
        return v;
    }

    /** A table of rows: a 1-byte row count, then per row a 1-byte length and that many shorts. */
    private static short[][] readRows(ByteReader r) {
        short[][] t = new short[r.readUnsignedByte()][];
        for (int i = 0; i < t.length; i++) {
            t[i] = new short[r.readUnsignedByte()];
            for (int j = 0; j < t[i].length; j++) {
                t[i][j] = nextShort(r);
            }
        }
        return t;
    }

    /** A 1-byte count, then that many readRows tables. */
    private static short[][][] readTables(ByteReader r) {
        short[][][] t = new short[r.readUnsignedByte()][][];
        for (int i = 0; i < t.length; i++) {
            t[i] = readRows(r);
        }
        return t;
    }

    /**
     * Reads /tables: names (a 1-byte count, then per name a 1-byte length and its characters; [0]
     * is the sheet pack, [1] the level pack), unitProps, attackTable, hitboxes, unitBoxes, offsets,
     * actionData, actionParams, specTable, shapeData, unitOrigins (readRows and readTables), then
     * sheetIndices: a 1-byte count and one signed byte each, the sheet of enemy kind k at [k] and
     * the hero's sheets at [60] and [61].
     */
    static void loadTables() {
        ByteReader r = new ByteReader(readFile("/tables"));
        names = new String[r.readUnsignedByte()];
        for (int i = 0; i < names.length; i++) {
            int n = r.readUnsignedByte();
            names[i] = new String(r.data, r.pos, n);
            r.pos += n;
        }
        unitProps = readRows(r);
        attackTable = readTables(r);
        hitboxes = readTables(r);
        unitBoxes = readTables(r);
        offsets = readRows(r);
        actionData = readTables(r);
        actionParams = readRows(r);
        specTable = readRows(r);
        shapeData = readRows(r);
        unitOrigins = readRows(r);
        sheetIndices = new byte[r.readUnsignedByte()];
        System.arraycopy(r.data, r.pos, sheetIndices, 0, sheetIndices.length);
    }

    /** Entry i of the sheet pack names[0] becomes spriteTable[i]; an empty entry leaves no sheet. */
    static void loadSheets() {
        openPack("/" + names[0]);
        spriteTable = new TileMapRenderer[readShort(packData, 0)];
        for (int i = 0; i < spriteTable.length; i++) {
            byte[] b = readResource(i);
            if (b.length > 0) {
                spriteTable[i] = new TileMapRenderer();
                spriteTable[i].load(b, 0);
            }
        }
        effectSheet = spriteTable[EFFECT_SHEET];
        prepareSheets();
        flushCache();
    }

    /**
     * Starts level (entry level - 1 of the level pack names[1]). Its bytes: the map's columns,
     * rows and sheet id (one byte each), one tile id byte per cell, column by column, then a
     * 1-byte count of tile ids and the flags of each (readShort); the route nodes (readRows:
     * x, y, next, wait, speed, -, alternate); a 1-byte unit count, then per unit its id, type,
     * x and y in pixels (ByteReader.readInt), a 1-byte stat count and the stats (readInt). A
     * type-5 unit's stats are the 13-value template Unit.initStats grows.
     */
    static void startLevel(int level) {
        // endLevel runs first, while the old units and hero still exist.
        endLevel();
        ByteReader r = new ByteReader(loadResource(null, level - 1, 1, 0, 1, true).bytes);
        int cols = r.readUnsignedByte();
        int rows = r.readUnsignedByte();
        mapSheet = spriteTable[r.readUnsignedByte()];
        mapTiles = new short[cols][rows];
        for (int c = 0; c < cols; c++) {
            for (int row = 0; row < rows; row++) {
                // Each tile is one unsigned byte, so tile ids run 0 to 255.
                mapTiles[c][row] = (short) r.readUnsignedByte();
            }
        }
        // Each tile id has one two-byte flags value (readShort order), hence count * 2 bytes.
        byte[] tileTable = new byte[r.readUnsignedByte() * 2];
        System.arraycopy(r.data, r.pos, tileTable, 0, tileTable.length);
        r.pos += tileTable.length;
        tileFlags = buildCollisionGrid(mapTiles, tileTable);
        // tileLayers is the very same array, so inBounds and the flag tests see one grid.
        tileLayers = tileFlags;
        short[][] nodes = readRows(r);
        pathNodes = new int[nodes.length][];
        for (int i = 0; i < nodes.length; i++) {
            pathNodes[i] = new int[nodes[i].length];
            for (int j = 0; j < nodes[i].length; j++) {
                pathNodes[i][j] = nodes[i][j];
            }
        }

        // The HUD sprites are made once and kept across levels.
        for (int i = 0; i < hudSprites.length; i++) {
            if (hudSprites[i] == null) {
                hudSprites[i] = new AnimatedSprite();
            }
        }
        Unit.resetGrids();
        units = new Unit[r.readUnsignedByte()];
        int enemies = 0;
        for (int i = 0; i < units.length; i++) {
            int id = r.readInt();
            int type = r.readInt();
            int x = r.readInt();
            int y = r.readInt();
            int[] stats = new int[r.readUnsignedByte()];
            for (int k = 0; k < stats.length; k++) {
                stats[k] = r.readInt();
            }
            if (type == 5) {
                stats = Unit.initStats(stats, true);
            }
            if (type == 29) {
                stats = Unit.extendState(stats);
            }
            Unit u = type == 62 || type == 63 ? Unit.createSprite(id, type, x, y, stats)
                    : Unit.spawn(id, type, x, y, stats);
            if (type == 28) {
                // A type-28 record carries further bytes. applyChangeView reads them and returns
                // the position after them.
                r.pos = Unit.applyChangeView(r.data, r.pos, u);
            }
            if (type == 0) {
                player = u;
            }
            if (type == 5) {
                // sheetIndices is indexed by the enemy's type, stats[3]; a negative entry leaves
                // it without a sheet.
                int sheet = sheetIndices[stats[3]];
                u.setTexture(sheet >= 0 ? spriteTable[sheet] : null);
                enemies++;
            }
            if (type == 0 || type == 5) {
                u.stats[12] = Unit.nextGridIndex();
            }
            units[i] = u;
        }
        actors = new Unit[enemies];
        // actors keeps the enemies in level order.
        for (int i = 0, n = 0; i < units.length; i++) {
            if (units[i].kind == 5) {
                actors[n++] = units[i];
            }
        }
        unitList = actors;
        unitCount = enemies;
        startSpawners();
        targets = new Unit[] {player};
        targetCount = 1;
        activeUnits = new Unit[0];
        activeCount = 0;
        effects = Unit.createPool();
        orbs = Unit.createOrbs();
        effectPool = Unit.createSparks();
        projectiles = Unit.createProjectiles(-1);
        hitEffects = Unit.createUnitPool();

        mode = 0;
        screen = 7;
        gameState = 0;
        currentUnit = player;
        Unit.init(player);
        Unit.updateSprite(player.sprite);
        // startWorld runs before startChains so the chain pieces come after the level's own
        // platforms in activeUnits.
        startWorld(level);
        startChains();
        Unit.refreshPortals();
        Unit.initSprites(units);
        Unit.assignIndices(activeUnits);
        if (activeCount > 0) {
            Unit.loadFrames(activeUnits, 0, 0);
        }
        loadTilesets();
        Unit.layoutAll(activeUnits);
        startBosses();
        Unit.applyLimits(units);
        Unit.initPool();
        for (int i = 0; i < units.length; i++) {
            Unit.updateByType(units[i]);
        }
        Unit.allocateGrids();
        // enterLevel runs before startHero because it restores Unit.flags, which startHero tests
        // to tell a new game from one that continues.
        enterLevel(level);
        startHero();
        // startScripts ends in startTriggers, so the gate tallies join scriptObjects after the
        // spawners; startZones then adds the zones last. The spawners keep indexes 0 and up, the
        // ones their enemies hold in stats[36].
        startScripts(level);
        startZones();
        followCamera();
        startSoundAndEffects();
    }

    /**
     * One frame of the level after run() has latched the keys and served the sound queue: the
     * hero's control, every unit's update, the per-frame helpers, the death sequence, the camera.
     * It never runs while drawLevel draws: beginPose moves the sprites to screen coordinates.
     */
    static synchronized void updateLevel() {
        if (player == null) {
            return;
        }
        updateFlow();
        // Ticks are counted in thousandths. A 40 ms frame adds 520, which is no step yet; the next
        // brings 1040, i.e. one step with 40 carried over. That keeps about 13 steps a second at
        // any frame rate.
        tickRest += (int) deltaTime * 13;
        AnimatedSprite.maxSteps = tickRest / 1000;
        tickRest %= 1000;
        // The scripts take the keys a cut-scene or an open message holds before the hero reads any.
        updateScripts();
        updateHero();
        updateCombat();
        if (currentUnit != null) {
            Unit.advance(currentUnit);
        }
        // In phase 6 runDeath below updates the hero itself.
        for (int i = 0; i < units.length; i++) {
            // The hero in phase 6 is skipped here only because runDeath updates him further down.
            if (units[i].sprite != null && (units[i] != player || Unit.phase != 6) && Unit.isInteractable(units[i])) {
                units[i].update();
            }
        }
        // A crate's or barrel's animation (its break, its blast) runs while its sprite shows one;
        // a door's (the opening a kind-30 touch starts) runs as the other units' do.
        for (int i = 0; i < objects.length; i++) {
            if (Unit.hasBounds(objects[i])) {
                objects[i].sprite.advance();
            }
        }
        for (int i = 0; i < doors.length; i++) {
            doors[i].sprite.advance();
        }
        updateAll(effects);
        updateAll(orbs);
        updateAll(effectPool);
        updateAll(projectiles);
        updateAll(hitEffects);
        Unit.decayTimers(units);
        Unit.activateOnScreen(activeUnits);
        // In the side view he stands on a platform, never in it: only the one under his feet
        // (checkAutoTarget, which keeps the one he hangs from in phase 10) carries him.
        if (mode != 2) {
            Unit.pickTargetUnit(activeUnits, activeCount);
        }
        Unit.checkAutoTarget(player);
        Unit.updateSpawns();
        Unit.tickWait();
        Unit.anyFlagged();
        Unit.refreshViews();
        updateEffects();
        if (Unit.phase == 6) {
            Unit.runDeath(player);
        }
        followCamera();
    }

    private static void updateAll(Unit[] list) {
        for (int i = 0; i < list.length; i++) {
            list[i].update();
        }
    }

    /** Centres the camera on the hero (or the unit a cut-scene follows), inside the map. */
    static void followCamera() {
        // A map narrower than the screen gives a negative limit; clampView then gives 0.
        int w = (mapTiles.length << 4) - Config.screenWidth;
        int h = (mapTiles.length > 0 ? mapTiles[0].length << 4 : 0) - Config.screenHeight;
        AnimatedSprite at = cameraUnit().sprite;
        // The view is centred by taking half the screen off the followed unit's pixel position,
        // clamping, and turning the result back into fixed point.
        cameraX = clampView((at.x >> 14) - (Config.screenWidth >> 1), w) << 14;
        cameraY = clampView((at.y >> 14) - (Config.screenHeight >> 1), h) << 14;
        clampToView();
    }

    private static int clampView(int v, int max) {
        // The limit is applied first, so a negative limit still ends at 0.
        if (v > max) {
            v = max;
        }
        return v < 0 ? 0 : v;
    }

    /**
     * Depth key of u: the row in the high bits, the column in the low byte, as Unit makes it; a
     * chest or portal in use (kind 69, stats[4] 1) after all the others.
     */
    private static int depthKey(Unit u) {
        if (u.kind == 0) {
            return Unit.getSpriteIndex(u);
        }
        if (u.kind == 306) {
            return Unit.getCellKey(u);
        }
        if (u.kind == 69) {
            return Unit.getScreenIndex(u);
        }
        return Unit.cellIndex(u);
    }

    /**
     * Puts the units and pools into drawList, sorted by depth key; returns how many. A bomb (kind
     * 305) is drawn while in use (Unit.isProjectileLive), an enemy not while out of play (Unit.isReady: a
     * wave's enemy before its spawner places it, or one beaten), whatever its sprite shows.
     */
    private static int sortUnits() {
        int n = units.length + effects.length + orbs.length + effectPool.length + projectiles.length
                + hitEffects.length;
        if (drawList.length < n) {
            // drawList only grows; it is reused each frame.
            drawList = new Unit[n];
            drawKeys = new int[n];
        }
        n = addDrawn(units, 0);
        n = addDrawn(effects, n);
        n = addDrawn(orbs, n);
        n = addDrawn(effectPool, n);
        n = addDrawn(projectiles, n);
        n = addDrawn(hitEffects, n);
        return n;
    }

    private static int addDrawn(Unit[] list, int n) {
        for (int i = 0; i < list.length; i++) {
            Unit u = list[i];
            if (u.sprite == null || u.kind == 305 && !Unit.isProjectileLive(u)
                    || u.kind == 5 && Unit.isReady(u)) {
                continue;
            }
            int key = depthKey(u);
            int j = n++;
            // This is an insertion sort by key, and > keeps equal keys in the order added. At the
            // same depth, units are drawn before the pools, and the pools in the order they are
            // added.
            while (j > 0 && drawKeys[j - 1] > key) {
                drawList[j] = drawList[j - 1];
                drawKeys[j] = drawKeys[j - 1];
                j--;
            }
            drawList[j] = u;
            drawKeys[j] = key;
        }
        return n;
    }

    /**
     * The map, the units by depth, the overlays and the HUD; paint calls it on the display's
     * thread, never while updateLevel runs.
     */
    static synchronized void drawLevel(Graphics g) {
        if (player == null) {
            return;
        }
        drawFrames(g, mapTiles, mapSheet, cameraX >> 14, cameraY >> 14, 0, 0, Config.screenWidth,
                Config.screenHeight);
        int n = sortUnits();
        for (int i = 0; i < n; i++) {
            drawList[i].render(g, true);
        }
        Unit.drawAll(g);
        Unit.paintEffect(g);
        drawEffects(g);
        if (Unit.phase == 6) {
            Unit.renderDeath(g);
        }
        drawTriggers(g);
        drawMessage(g);
        drawStatus(g);
        drawFlow(g);
        drawPrompt(g);
    }

    /**
     * The HUD as refreshHud/updateHud last took it (hudValues): health, energy and experience
     * bars, the level and stage, the orb totals. A locked phase in HUD mode 1 hides it.
     */
    static void drawStatus(Graphics g) {
        if (lockHud == 1 && isLocked()) {
            return;
        }
        int[] v = hudValues;
        drawBar(g, 4, 4, v[0], v[1], 0xD03030);
        drawBar(g, 4, 11, v[2], v[3], 0x3070E8);
        drawBar(g, 4, 18, v[4], v[5], 0x40C040);
        g.setColor(0xFFFFFF);
        g.drawString("L" + v[6] + " S" + v[7] + "  " + v[8] + "/" + v[9] + "/" + v[10]
                + (Unit.hudKind >= 3 ? "  B" + Unit.hudValue : ""), 70, 2, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawBar(Graphics g, int x, int y, int v, int max, int color) {
        g.setColor(0x202020);
        g.fillRect(x, y, 62, 5);
        if (max > 0 && v > 0) {
            g.setColor(color);
            // Long math keeps 60 * v from overflowing: v 30 of max 120 gives a 15-pixel bar.
            g.fillRect(x + 1, y + 1, (int) (60L * v / max), 3);
        }
    }

    // ---- level flow ----

    /** Darkness steps (of 255) a frame of a fade-out or fade-in. */
    static final int FADE_STEP = 32;
    /** Darkness over the screen: 0 clear to 255 black; the fades change it a frame at a time. */
    static int fadeLevel;
    /**
     * Sheet whose animation n is hint n, and how long a hint shows after the last showHint: the
     * door asks for hint 3 each frame the hero stands in it unable to pass (its own fade too).
     */
    static final int HINT_SHEET = 40;
    static final int HINT_MS = 150;
    static long hintEnd;
    /** Record store of the saved progress. */
    static final String STORE = "progress";
    /** The checkpoint's hero progress: stats[13..20], then Unit.flags. */
    static int[] savedStats;
    /** Spawn point, facing and hero progress the next level start takes; -1, 0, null for none. */
    private static int enterSpawn = -1;
    private static int enterFacing;
    private static int[] enterStats;

    /**
     * The flow at the start of a frame: fire on the death overlay picks continue (sub-phase 6);
     * screen 4 (set when the death sequence ends) starts again from the checkpoint, or from the
     * level start when none is saved; an asked level change or save is done; the fades run and a
     * door's fade-out ends by moving the hero through it.
     */
    static void updateFlow() {
        // 0x820 is FIRE or keypad 5.
        if (overlayId == 8 && Unit.phase == 6 && Unit.subPhase == 5 && (inputPressed & 0x820) != 0) {
            showOverlay(8, false);
            Unit.setSubPhase(6, player);
        }
        // startLevel sets screen back to 7, so this restart happens only once.
        if (screen == 4) {
            if (savedState) {
                changeLevel(savedLevel, savedSpawnPoint, savedSpawnFacing, savedStats);
            } else {
                changeLevel(Settings.currentLevel, -1, 0, null);
            }
        } else if (loadRequested) {
            changeLevel(requestedLevel, spawnPoint, spawnFacing, heroProgress(player));
        }
        if (saveRequested) {
            saveLevel(player);
        }
        if (outTransition != 0) {
            // At 32 a frame, a fade-out reaches 255 in eight frames, about 320 ms at 40 ms a
            // frame.
            fadeLevel += FADE_STEP;
            if (fadeLevel >= fadeTarget) {
                fadeLevel = fadeTarget;
                outTransition = 0;
                // The hero is moved only once the fade is complete, behind the darkened screen.
                if (transitionDoor != null) {
                    passDoor(transitionDoor);
                }
            }
        } else if (inTransition != 0) {
            fadeLevel -= FADE_STEP;
            if (fadeLevel <= 0) {
                fadeLevel = 0;
                inTransition = 0;
            }
        }
    }

    /**
     * Moves the hero where door leads, as its stats 15 to 17 say: the level (-1 this one), the
     * spawn point and the facing; then the view fades in.
     */
    private static void passDoor(int[] door) {
        transitionDoor = null;
        transitionType = -1;
        // door[15] at 0 or below, or naming the current level, keeps the level and only moves the
        // hero.
        if (door[15] > 0 && door[15] != Settings.currentLevel) {
            changeLevel(door[15], door[16], door[17], heroProgress(player));
        } else {
            placeHero(door[16], door[17]);
        }
        // The fade-in starts from full darkness.
        fadeLevel = 255;
        fadeIn(255);
    }

    /**
     * Ends this level and starts level with the hero at spawn point spawn, facing facing, with the
     * progress stats (null: the level's own).
     */
    private static void changeLevel(int level, int spawn, int facing, int[] stats) {
        loadRequested = false;
        enterSpawn = spawn;
        enterFacing = facing;
        enterStats = stats;
        // startLevel ends the old level first. The enter values wait until enterLevel takes them.
        startLevel(level);
    }

    /** The hero's progress kept across levels and saves: stats[13..20], then Unit.flags. */
    static int[] heroProgress(Unit u) {
        int[] p = new int[9];
        // This takes 8 stats, then the flags at [8], 9 ints in all. writeProgress and loadProgress
        // rely on this size.
        System.arraycopy(u.stats, 13, p, 0, 8);
        p[8] = Unit.flags;
        return p;
    }

    /** The hero at route node spawn (none when spawn < 0), facing direction facing (0 keeps it). */
    private static void placeHero(int spawn, int facing) {
        // A spawn index outside the route nodes leaves the hero where the level placed him.
        if (spawn >= 0 && spawn < pathNodes.length) {
            player.sprite.setPosition(pathNodes[spawn][0], pathNodes[spawn][1]);
        }
        if (facing != 0) {
            Unit.setInput(facing);
        }
    }

    /**
     * Ends the running level, if one runs: its units, caches (kept on screen 4) and pool, all
     * the timers (the next start takes its own anew) and its effects.
     */
    static void endLevel() {
        if (player == null) {
            return;
        }
        // The hero leaves his phase while this level's grids still stand (an attack clears its row).
        Unit.queueAction(0, player);
        player = null;
        Unit.releaseUnits(units, false);
        Unit.releaseAll(screen != 4);
        Unit.releasePool();
        // The hero's sub-state starts again as on the first start (the death sequence leaves 6).
        Unit.subPhase = -1;
        freeTimers();
        // Its effects end with it: a looping effect keeps its slot until removed.
        for (int id = 0; id < EFFECT_COUNT; id++) {
            removeEffect(id);
        }
    }

    /**
     * After a level start: the doors (kind 27, in level order), no fade or pause, and the hero at
     * the spawn point and with the progress that the flow asked.
     */
    static void enterLevel(int level) {
        Settings.currentLevel = level;
        doors = unitsOf(27, new Unit[0]);
        fadeLevel = 0;
        inTransition = 0;
        outTransition = 0;
        transitionDoor = null;
        pausedFlag = false;
        loadRequested = false;
        placeHero(enterSpawn, enterFacing);
        if (enterStats != null) {
            System.arraycopy(enterStats, 0, player.stats, 13, 8);
            // The flags are restored here, before startHero reads them, so a restored hero keeps
            // his stages.
            Unit.flags = enterStats[8];
        }
        enterSpawn = -1;
        enterFacing = 0;
        enterStats = null;
    }

    /** Writes the saved progress into the record store's one record. */
    static void writeProgress() {
        try {
            java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(b);
            // Record layout: level, spawn point, facing, then 9 progress ints, 8 progress flag
            // words and 32 inventory counts. That is 52 ints, 208 bytes, read back in the same
            // order and sizes.
            out.writeInt(savedLevel);
            out.writeInt(savedSpawnPoint);
            out.writeInt(savedSpawnFacing);
            int[][] parts = {savedStats, progressFlags, inventory};
            for (int k = 0; k < parts.length; k++) {
                for (int i = 0; i < parts[k].length; i++) {
                    out.writeInt(parts[k][i]);
                }
            }
            byte[] data = b.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            // The store keeps one record: it is added the first time and overwritten after that.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** On a new start: reads the saved progress, if any, and has the start continue from it. */
    static void loadProgress() {
        try {
            // false: a missing store throws, which leaves savedState false and makes this a new
            // game.
            RecordStore rs = RecordStore.openRecordStore(STORE, false);
            byte[] data = rs.enumerateRecords(null, null, false).nextRecord();
            rs.closeRecordStore();
            java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
            savedLevel = in.readInt();
            savedSpawnPoint = in.readInt();
            savedSpawnFacing = in.readInt();
            savedStats = new int[9];
            int[][] parts = {savedStats, progressFlags, inventory};
            for (int k = 0; k < parts.length; k++) {
                for (int i = 0; i < parts[k].length; i++) {
                    parts[k][i] = in.readInt();
                }
            }
            // savedState is set only after everything has been read. A short record leaves it
            // false, though the fields read before the end keep their new values.
            savedState = true;
            Settings.currentLevel = savedLevel;
            enterSpawn = savedSpawnPoint;
            enterFacing = savedSpawnFacing;
            enterStats = savedStats;
        } catch (Exception e) {
        }
    }

    /** The death overlay (8), the hint shown, and the fade over the screen. */
    static void drawFlow(Graphics g) {
        if (overlayId == 8) {
            int top = getMenuHeight(8, 5);
            setColor(0xC0000000);
            fillRect(g, 20, top, Config.screenWidth - 40, Config.fontSize + 8);
            g.setColor(0xFFFFFF);
            g.drawRect(24, top + 4, Config.screenWidth - 49, Config.fontSize);
        }
        // The hint shows until HINT_MS after the last showHint, so asking for it every frame keeps
        // it on screen.
        if (hintId >= 0 && System.currentTimeMillis() < hintEnd && spriteTable[HINT_SHEET] != null) {
            spriteTable[HINT_SHEET].paintCell(g, hintId, 0, Config.screenWidth >> 1, 40);
        }
        if (fadeLevel > 0) {
            // fadeLevel is the alpha of black: 128 gives a half-dark screen.
            setColor(fadeLevel << 24);
            fillRect(g, 0, 0, Config.screenWidth, Config.screenHeight);
        }
    }

    // ---- the hero (hop, side view, stages, blocks, hook) ----

    /** Tile bits of the gaps a hop flies over: Unit.handleCollision lands on collisionMask less these. */
    static final int HOP_TILES = 0x20F0;

    /** The Change-View trigger (kind 28) whose GroundRect holds the side view's camera. */
    static Unit viewTrigger;

    /** Longest press that is a tap (Unit.handleInput's Game.checkKeyTimed(0x820, 300)). */
    static final int TAP_MS = 300;

    /** The keys held for at least ms. */
    private static int heldKeys(int ms) {
        trackKeys();
        long now = System.currentTimeMillis();
        int held = 0;
        for (int b = 0; b < keyDownTime.length; b++) {
            // A key that went down this frame has been held 0 ms by its stamp, so it is never
            // long-held here.
            if ((inputHeld & 1 << b) != 0 && now - keyDownTime[b] >= ms) {
                held |= 1 << b;
            }
        }
        return held;
    }

    /** Key bit of keypad 0, which the key map leaves free: the swap to the pending stage. */
    static final int STAGE_KEY = 0x40;

    /**
     * Tile bit of a block's cells: solid to the hero in both views (Unit.collisionMask), what
     * Unit.canReachWithMask looks for before the hero and what a kind-63 plate waits for.
     */
    static final int BLOCK_TILE = 1024;
    /** Sheet of the blocks (kind 13). */
    static final int BLOCK_SHEET = 46;

    /** Sets or clears BLOCK_TILE on the cells block u covers. */
    private static void markBlock(Unit u, boolean on) {
        int c0 = toTileX(u.sprite.x >> 14);
        int r0 = toTileY(u.sprite.y >> 14);
        for (int c = c0; c < c0 + u.stats[2]; c++) {
            for (int r = r0; r < r0 + u.stats[3]; r++) {
                if (inBounds(tileFlags, c << 4, r << 4)) {
                    int f = on ? tileFlags[c][r] | BLOCK_TILE : tileFlags[c][r] & ~BLOCK_TILE;
                    // The cast is needed because | and & widen the cell to int.
                    tileFlags[c][r] = (short) f;
                }
            }
        }
    }

    /** Kinds the hero faces and taps with fire (Unit.handleInput): NPCs 1 and 15, 13, 16, 61. */
    private static boolean isPointable(Unit u) {
        return u.kind == 1 || u.kind == 13 || u.kind == 15 || u.kind == 16 || u.kind == 61;
    }

    /**
     * The unit the hero faces: with no block held, the first pointable unit that takes control
     * (stats[11] != 0) whose area (stats[2] by stats[3] cells) holds the point 8 px before the
     * hero's box, where his next step is blocked (Unit.canReachWithMask).
     */
    private static Unit findPointed() {
        for (int i = 0; i < units.length; i++) {
            Unit u = units[i];
            if (u.sprite != null && isPointable(u) && Unit.canTakeControl(u)
                    && Unit.canReachWithMask(u, player, Unit.direction)) {
                return u;
            }
        }
        return null;
    }

    /**
     * Level start: the top-down view. A hero who owns no stage yet (a new game) gets stages 0 to
     * 4 and the hook from Unit.refreshAll; every hero his current and pending stage again from the
     * stages he owns, the saved ones too, as Unit.init sets them.
     */
    static void startHero() {
        viewTrigger = null;
        pointedUnit = null;
        for (int i = 0; i < units.length; i++) {
            if (units[i].kind == 13) {
                units[i].setTexture(spriteTable[BLOCK_SHEET]);
                takeBlockCells(units[i], false);
            }
        }
        if ((Unit.flags & 0x7F) == 0) {
            Unit.refreshAll();
        }
        Unit.selectStage(player, Unit.stage, Unit.nextStage, true);
    }

    /**
     * Each frame before the hero's control: keypad 0 swaps to the pending stage
     * (Unit.swapStage(Unit)); the Change-View triggers; the unit the hero faces (pointedUnit);
     * keysHeldLong, the keys held longer than a tap (fire held so starts the hook, Unit.locateCell).
     */
    static void updateHero() {
        keysHeldLong = heldKeys(TAP_MS);
        if ((inputPressed & STAGE_KEY) != 0) {
            Unit.swapStage(player);
        }
        for (int i = 0; i < units.length; i++) {
            if (units[i].kind == 28) {
                changeView(units[i]);
            }
        }
        if (mode == 2 && viewTrigger != null && Unit.phase != 6) {
            int[] r = viewTrigger.stats;
            if (!pointInRect(r[11], r[12], r[11] + r[13], r[12] + r[14], player.sprite.x >> 14,
                    player.sprite.y >> 14)) {
                viewTrigger = null;
                setView(0);
            }
        }
        pointedUnit = findPointed();
    }

    /**
     * Entering a Change-View trigger (stats[1] remembers the hero inside, as the other area
     * triggers do) sets the side view; leaving its GroundRect (stats[11..14]) sets the top-down
     * view back, but not in the death sequence (phase 6), which shows him at the screen's centre.
     */
    private static void changeView(Unit t) {
        boolean inside = intersects((player.sprite.x >> 14) - 8, (player.sprite.y >> 14) - 8, 16, 16,
                t.sprite.x >> 14, t.sprite.y >> 14, t.stats[2], t.stats[3]);
        if (inside && t.stats[1] == 0 && mode == 0 && Unit.phase != 6) {
            viewTrigger = t;
            setView(2);
        }
        // stats[1] keeps last frame's inside state, so the side view is set only on entering, not
        // on every frame inside.
        t.stats[1] = inside ? 1 : 0;
    }

    /**
     * Sets view m: the hero's body, collision mask and facing follow, as Unit.init sets them for
     * a level that starts in either view, and he stands. His body keeps its top edge (the side
     * view hangs it above his feet, the top-down view round his centre), so it enters no wall.
     */
    private static void setView(int m) {
        mode = m;
        // The top edge is taken before applyView changes Unit.offsetY; the hero is then put at the
        // new offset below that edge. Doing it the other way round would lose the old top.
        int top = (player.sprite.y >> 14) - Unit.offsetY;
        Unit.applyView(player, m == 2);
        player.sprite.setY(top + Unit.offsetY);
        Unit.setInput(m == 2 ? 0x1010 : 0x4004);
        Unit.queueAction(0, player);
    }

    /**
     * In the side view, a platform (kind 50) has a floor cell in the pixel row y from x to
     * x + w - 1, sampled as Unit.scanForTarget samples the row under the hero (Unit.findUnitAt):
     * the hero stands on it, it carries him, and down there lets him hang from it (phase 16).
     */
    private static boolean onPlatform(int x, int y, int w) {
        if (mode != 2) {
            return false;
        }
        // Samples fall at x, then x + 15, then every 16 pixels: x 5 with w 40 samples 5, 20 and
        // 36.
        for (int i = x; i < x + w; i += i == x ? 15 : 16) {
            if (Unit.findUnitAt(i, y, true) != null) {
                return true;
            }
        }
        return false;
    }

    /** In the side view the camera stays inside the trigger's GroundRect (stats[11..14]). */
    private static void clampToView() {
        if (mode != 2 || viewTrigger == null) {
            return;
        }
        int[] r = viewTrigger.stats;
        // + binds before <<, so the GroundRect's left plus the clamped offset is shifted as a
        // whole.
        cameraX = r[11] + clampView((player.sprite.x >> 14) - r[11] - (Config.screenWidth >> 1),
                r[13] - Config.screenWidth) << 14;
        cameraY = r[12] + clampView((player.sprite.y >> 14) - r[12] - (Config.screenHeight >> 1),
                r[14] - Config.screenHeight) << 14;
    }

    // ---- sounds, palettes and render effects ----

    /** Pack of SoundManager's sounds: entry i is sound i, a type byte (getContentType), then its bytes. */
    static final String SOUND_PACK = "/sounds";

    /** Stores every sound of the sound pack in SoundManager. */
    static void loadSounds() {
        byte[] pack = readFile(SOUND_PACK);
        int n = pack == null ? 0 : readShort(pack, 0);
        for (int i = 0; i < n; i++) {
            byte[] entry = packEntry(pack, i);
            // The first byte of an entry is its type; the rest is the sound.
            byte[] sound = new byte[entry.length - 1];
            System.arraycopy(entry, 1, sound, 0, sound.length);
            SoundManager.storeSound(sound, entry[0], i);
        }
    }

    /**
     * Caches every palette of the sheets that have pixels: as int arrays (preparePalette option 4),
     * which the render effects work on, for sheets 33 and 34 that Unit.render hands to drawShadow
     * (group 3's sheet); as Images (option 2), which drawRegion mirrors, for the others.
     */
    static void prepareSheets() {
        for (int i = 0; i < spriteTable.length; i++) {
            TileMapRenderer t = spriteTable[i];
            int option = i == 33 || i == 34 ? 4 : 2;
            for (int p = 0; t != null && t.pixelData != null && p < t.paletteCount; p++) {
                t.preparePalette(p, 0, -1, 0, -1, option);
            }
        }
    }

    /**
     * drawRGB of the w x h buffer px at x, y, cut to the clip: MicroEmulator's drawRGB ignores
     * the clip and throws for pixels off the screen.
     */
    static void drawRGB(Graphics g, int[] px, int w, int h, int x, int y) {
        int l = Math.max(x, g.getClipX());
        int t = Math.max(y, g.getClipY());
        int r = Math.min(x + w, g.getClipX() + g.getClipWidth());
        int b = Math.min(y + h, g.getClipY() + g.getClipHeight());
        if (r > l && b > t) {
            // The offset of the first visible pixel in px, with row length w: a buffer at x = -3,
            // y = 0 with the clip at 0 starts at offset 3.
            g.drawRGB(px, (t - y) * w + l - x, w, l, t, r - l, b - t, true);
        }
    }

    /**
     * At a level's start: music 0 on channel 0, and the hit-effect pool (kind 306, which plays
     * animation 432 shaded by Dither) drawn from sheet 33, whose pixels the effects work on.
     */
    static void startSoundAndEffects() {
        setMusic(0);
        for (int i = 0; i < hitEffects.length; i++) {
            hitEffects[i].setTexture(spriteTable[33]);
        }
    }

    /** The first opaque pixel of px, 0 when there is none. */
    static int firstOpaque(int[] px) {
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xFF000000) != 0) {
                return px[i];
            }
        }
        return 0;
    }

    // ---- scripts, cut-scene lock, trigger overlays, HUD ----

    /** Bytes of one script command: its type, then op, unit id and five arguments (shorts). */
    static final int COMMAND_SIZE = 15;
    /** Script commands of their own; types 165 to 169 and 181 are the boss groups of Unit. */
    static final int CMD_MESSAGE = 1, CMD_WAIT = 2, CMD_LOCK = 3, CMD_UNLOCK = 4;
    /** The level's scripts by id, each its commands one after another. */
    static byte[][] scripts = new byte[0][];
    static int scriptPos;
    static boolean commandStarted;
    static long commandStart;
    /** Bit id set once script id has been played to its end. */
    static long scriptsDone;
    static int[] scriptQueue = new int[8];
    static int scriptsQueued;
    /** Keys pressed while the hero was locked, kept from him until they are let go. */
    private static int keysKept;
    /** What the HUD shows, taken when refreshHud/updateHud ask: health, its max, energy, its max,
     * experience, its max, level, stage, then the three orb totals. */
    static int[] hudValues = new int[11];

    /**
     * Reads level's scripts (entry level - 1 of /scripts: a 1-byte script count, then per script
     * a 1-byte command count and its commands), remaps the boss commands' unit ids to indices
     * (Unit.remapOperands; route nodes are already indices), loads the texts once (/texts: a
     * 1-byte count, then per text a 1-byte length and its characters), starts the blink timers of
     * the kind-22 triggers and takes the HUD's values.
     */
    static void startScripts(int level) {
        ByteReader r = new ByteReader(loadResource("/scripts", level - 1, 0, 0, 1, true).bytes);
        // A level with no scripts entry gets an empty block and no scripts.
        scripts = new byte[r.data.length > 0 ? r.readUnsignedByte() : 0][];
        for (int i = 0; i < scripts.length; i++) {
            // COMMAND_SIZE is 15: a type byte and seven shorts (op, unit id, five arguments).
            scripts[i] = new byte[r.readUnsignedByte() * COMMAND_SIZE];
            System.arraycopy(r.data, r.pos, scripts[i], 0, scripts[i].length);
            r.pos += scripts[i].length;
            for (int at = 0; at < scripts[i].length; at += COMMAND_SIZE) {
                int type = scripts[i][at] & 0xFF;
                if (Unit.isFrameTile(type)) {
                    Unit.remapOperands(scripts[i], type, at + 1, null, null);
                }
            }
        }
        // The texts are read once and kept across levels.
        if (dialogData == null) {
            r = new ByteReader(readFile("/texts"));
            dialogData = new String[r.readUnsignedByte()];
            for (int i = 0; i < dialogData.length; i++) {
                int n = r.readUnsignedByte();
                dialogData[i] = new String(r.data, r.pos, n);
                r.pos += n;
            }
        }
        runningScript = -1;
        scriptsQueued = 0;
        scriptsDone = 0;
        rangeCell = -1;
        // The save stack is emptied here because clearLock does not touch it.
        lockDepth = 0;
        clearLock();
        for (int i = 0; i < units.length; i++) {
            if (units[i].kind == 22) {
                Unit.syncTimer(units[i].stats);
            }
        }
        startTriggers();
        refreshHud();
    }

    /**
     * One frame of the running script: its commands run in turn, a message until fire closes it,
     * a wait for its op in ms. While a cut-scene (input mode 4) runs, the game is in state 5 and
     * the keys do not reach the hero; nor do they while a message is open: its fire closes it
     * here, whoever opened it.
     */
    static void updateScripts() {
        // modal is taken before isMessageDone, so in the frame where fire closes the message, fire
        // is still kept from the hero.
        boolean modal = messageOpen;
        if (modal) {
            isMessageDone(false);
        }
        while (runningScript >= 0) {
            byte[] s = scripts[runningScript];
            if (scriptPos >= s.length) {
                // One bit per script id.
                scriptsDone |= 1L << runningScript;
                runningScript = -1;
                if (scriptsQueued > 0) {
                    int id = scriptQueue[0];
                    // The queue is first in, first out: the rest moves up one place.
                    System.arraycopy(scriptQueue, 1, scriptQueue, 0, --scriptsQueued);
                    runScript(id);
                }
                // The next queued script starts in this same frame.
                continue;
            }
            int type = s[scriptPos] & 0xFF;
            int at = scriptPos + 1;
            int op = readShort(s, at);
            if (!commandStarted) {
                commandStarted = true;
                commandStart = System.currentTimeMillis();
                switch (type) {
                    case CMD_MESSAGE:
                        showMessage(dialogData, 0, 6, op, 4);
                        break;
                    case CMD_LOCK:
                        // CMD_LOCK saves and CMD_UNLOCK restores, so the two pair up through the
                        // stack.
                        saveLock();
                        setHudMode(op);
                        setInputMode(4);
                        // at + 4 is the first argument, after op (at) and the unit id (at + 2).
                        setRate(readShort(s, at + 4));
                        startLock();
                        break;
                    case CMD_UNLOCK:
                        restoreLock(lockDepth - 1);
                        break;
                    case CMD_WAIT:
                        break;
                    default:
                        // The boss command last sent: the walker's break starts music 0 when it
                        // is of group 181 (Unit, state 4).
                        commandScript = s;
                        commandPos = scriptPos;
                        Unit.executeCommand(s, type, at, false);
                        break;
                }
            }
            // Only a message or an unfinished wait ends this frame's run. Every other command
            // falls through, so several of them run in one frame.
            if (type == CMD_MESSAGE && messageOpen
                    || type == CMD_WAIT && System.currentTimeMillis() - commandStart < op) {
                break;
            }
            scriptPos += COMMAND_SIZE;
            commandStarted = false;
        }
        if (rangeCell >= 0 && !messageOpen) {
            if (rangeFrom > rangeTo) {
                rangeCell = -1;
                // After the last text, the lock the caller saved comes back.
                restoreLock(lockDepth - 1);
            } else {
                showMessage(dialogData, 0, 6, rangeFrom++, 4);
            }
        }
        boolean cutscene = lockInput == 4 && isLocked();
        if (cutscene || modal) {
            keysKept |= inputHeld | inputPressed;
        }
        // A key held while the hero was locked reaches him again once let go.
        int held = inputHeld;
        // held is taken before masking because keysKept is trimmed against it below.
        inputHeld &= ~keysKept;
        inputPressed &= ~keysKept;
        keysReleased &= ~keysKept;
        // keysKept keeps only keys still held. Once a key is let go, its next press reaches the
        // hero.
        keysKept &= held;
        if (gameState == 0 || gameState == 5) {
            // Only sub-states 0 and 5 are switched; any other is left as it is.
            gameState = cutscene ? 5 : 0;
        }
        if (hudDirty || hudChanged) {
            hudDirty = false;
            hudChanged = false;
            for (int i = 0; i < 3; i++) {
                hudValues[i * 2] = Unit.getStatValue(player, STAT_ORDER[i]) >> 14;
                hudValues[i * 2 + 1] = Unit.getStatMax(player, STAT_ORDER[i]) >> 14;
                hudValues[8 + i] = orbTotals[i];
            }
            hudValues[6] = player.stats[20];
            hudValues[7] = Unit.stage;
        }
    }

    /** Stats in the HUD's order: health, energy, experience. */
    private static final int[] STAT_ORDER = {0, 2, 1};

    /** Every timer goes back (at a level's end, before the next level takes its own). */
    static void freeTimers() {
        for (int h = 0; h < TIMER_COUNT; h++) {
            stopTimer(h);
        }
    }

    /**
     * Sheets of the bosses and their parts (kinds 80-88), the walker (80), the swarm (86-88) and
     * the walker's anchor holders (81).
     */
    static final int BOSS_SHEET = 60, WALKER_SHEET = 62, SWARM_SHEET = 63, HOLDER_SHEET = 70;

    /**
     * Before the bosses are set going: each kind-84 boss links its three parts (stats[11..13],
     * level ids of kind-85 units that follow it in units) and, with its parts, takes the boss
     * sheet; the boss, and each post of the swarm (kind 87), joins unitList, where the hero's
     * attacks find it. Each walker (kind 80)
     * takes its sheet and makes its three children (its shadow, stats[25], and two more,
     * stats[24] and stats[23]) in childPool; they join units, where they are drawn. Each swarm
     * leader (kind 86) takes the seven followers (kind 88) that come after it in units. The
     * kind-15 units are the anchors, in their order in units (Unit.applyLimits turns a kind-81
     * holder's anchor ids, stats[9] and stats[10], into indices of them); one with no sheet takes
     * the walker's.
     */
    static void startBosses() {
        Unit.hudKind = 0;
        childPool = new Unit[0];
        anchors = new Unit[0];
        // count is taken before the loop, so the walker children appended to units are not
        // visited.
        for (int i = 0, count = units.length; i < count; i++) {
            Unit u = units[i];
            if (u.kind == 15) {
                anchors = append(anchors, u);
                if (u.sprite.sheet == null) {
                    u.setTexture(spriteTable[WALKER_SHEET]);
                }
            }
            if (u.kind >= 80 && u.kind <= 88) {
                int sheet = u.kind == 80 ? WALKER_SHEET : u.kind == 81 ? HOLDER_SHEET
                        : u.kind >= 86 ? SWARM_SHEET : u.kind == 83 ? CHAIN_SHEET : BOSS_SHEET;
                u.setTexture(spriteTable[sheet]);
            }
            // A leader takes up to seven kind-88 units that come after it in units, skipping other
            // kinds.
            for (int k = i + 1, slot = 0; u.kind == 86 && k < count && slot < 7; k++) {
                if (units[k].kind == 88) {
                    Unit.setFollower(u, k, slot++);
                }
            }
            if (u.kind == 80) {
                int c = childPool.length;
                childPool = append(append(append(childPool, Unit.createShadow(u, c)),
                        Unit.createChildB(u, c + 1)), Unit.createHead(u, c + 2));
                for (int k = c; k < childPool.length; k++) {
                    childPool[k].setTexture(spriteTable[WALKER_SHEET]);
                    units = append(units, childPool[k]);
                }
            }
            if (u.kind == 84) {
                for (int n = 0; n < 3; n++) {
                    Unit.linkUnits(u, n, remap(85, u.stats[11 + n]));
                }
            }
            if (u.kind == 84 || u.kind == 87) {
                Unit[] list = new Unit[unitCount + 1];
                System.arraycopy(unitList, 0, list, 0, unitCount);
                list[unitCount++] = u;
                unitList = list;
            }
        }
    }

    /** Sheet of the chain boss (kind 83): animation n is its path n, each frame a point of it. */
    static final int CHAIN_SHEET = 64;

    /**
     * Level start of the chain bosses (kind 83), before the platforms are laid out: each takes
     * its sheet and makes its 19 pieces (Unit.spawnUnits: kind-50 platforms after the level's
     * own in activeUnits, which Unit reads as platforms; they join units, where they are updated
     * and drawn) with route nodes after the level's, one a point of each path for each piece,
     * which Unit.updateByType fills from the sheet. platforms is then that list.
     */
    static void startChains() {
        for (int i = 0, count = units.length; i < count; i++) {
            Unit u = units[i];
            if (u.kind == 83) {
                u.setTexture(spriteTable[CHAIN_SHEET]);
                byte[] paths = u.sprite.sheet.frameCounts;
                int[] points = new int[paths.length];
                for (int k = 0; k < paths.length; k++) {
                    points[k] = paths[k] & 0xFF;
                }
                // Each chain boss adds 19 entries after the current platforms, with route nodes
                // from pathNodes.length on, after the level's own.
                int n = activeUnits.length;
                Unit[] list = new Unit[n + 19];
                System.arraycopy(activeUnits, 0, list, 0, n);
                Unit.spawnUnits(u, points, list, n, pathNodes.length);
                activeUnits = list;
                for (int k = n; k < list.length; k++) {
                    units = append(units, list[k]);
                }
            }
        }
        // platforms and activeUnits are now the same array.
        platforms = activeUnits;
        activeCount = activeUnits.length;
    }

    /** The blinking areas of kind-22 triggers and the prompts of the doors (kind 27). */
    static void drawTriggers(Graphics g) {
        for (int i = 0; i < units.length; i++) {
            Unit u = units[i];
            if (u.kind == 22) {
                Unit.paintOverlay(g, u.stats, (u.sprite.x - cameraX) >> 14, (u.sprite.y - cameraY) >> 14);
            } else if (u.kind == 27) {
                Unit.drawTrigger(g, u);
            }
        }
    }

    /**
     * Sheet of the door prompt (hudSprites[5], which a kind-27 door sets to animation 24, 25 or
     * 27) and of the doors that kind-30 triggers open (their stats[7] the opening animation).
     */
    static final int PROMPT_SHEET = 61;

    /**
     * Level start of the triggers: markerSet is the unit whose id (Unit.frame) is the prompt's
     * sheet; each door a kind-30 trigger names (stats[4], an index of doors) takes that sheet;
     * each gate tally (kind 33) grows its tally and side slots (Unit.resetState) and joins
     * scriptObjects after the spawners, and tallies, whose stats[11] (the tally's side) the
     * counters (kind 36) count; then each gate and bridge turns the tally id in its stats[5] into
     * that index (Unit.clampSpeeds), where its update finds the tally.
     */
    static void startTriggers() {
        markerSet = new Unit(PROMPT_SHEET, 10, 0, 0, new int[] {0, 0, 0, 0, -1, 0});
        tallies = new Unit[0];
        for (int i = 0; i < units.length; i++) {
            Unit u = units[i];
            if (u.kind == 30) {
                // doors has been filled by enterLevel, which startLevel runs before startScripts
                // calls this.
                doors[u.stats[4]].setTexture(spriteTable[PROMPT_SHEET]);
            } else if (u.kind == 33) {
                Unit.resetState(u);
                tallies = append(tallies, u);
                scriptObjects = append(scriptObjects, u);
            }
        }
        Unit.clampSpeeds(unitsOf(62, unitsOf(63, new Unit[0])));
    }

    private static Unit[] append(Unit[] list, Unit u) {
        Unit[] out = new Unit[list.length + 1];
        System.arraycopy(list, 0, out, 0, list.length);
        out[list.length] = u;
        return out;
    }

    /** The unit the camera follows: the one a locked phase names (setLockFollowId), else the hero. */
    static Unit cameraUnit() {
        // A named unit is followed only while the lock holds; otherwise the camera follows the
        // hero.
        for (int i = 0; lockFollowId >= 0 && isLocked() && i < units.length; i++) {
            if (units[i].frame == lockFollowId) {
                return units[i];
            }
        }
        return player;
    }

    // ---- combat ----

    /**
     * One frame of combat bookkeeping before the hero's control: keysHeld is the fire and
     * direction keys held this frame, which chooseAction reads to chain a combo or hold a charge;
     * the wave cut-scenes (updateWaves).
     */
    static void updateCombat() {
        keysHeld = inputHeld;
        updateWaves();
    }

    /** Keypad digit shown for each key mask of a finisher step (fire, up, down, left, right). */
    private static final int[] PROMPT_MASKS = {0x820, 0x102, 0x4004, 0x408, 0x1010};
    private static final String[] PROMPT_KEYS = {"5", "2", "8", "4", "6"};

    /**
     * The key prompt above the hero in the finisher (phase 12) and while the lock of the walker's
     * grab or climb (HUD mode 1, input mode 1) holds: the key to press in a box, white while it
     * waits, green after the right key, red after a wrong key or a miss.
     */
    static void drawPrompt(Graphics g) {
        if (promptKey == 0 || Unit.phase != 12 && (lockHud != 1 || lockInput != 1)) {
            return;
        }
        String key = "?";
        for (int i = 0; i < PROMPT_MASKS.length; i++) {
            // Both bits of a mask must be set, and a later matching mask wins.
            if ((promptKey & PROMPT_MASKS[i]) == PROMPT_MASKS[i]) {
                key = PROMPT_KEYS[i];
            }
        }
        // The 18-pixel box is centred on the hero and sits 50 pixels above his position.
        int x = ((player.sprite.x - cameraX) >> 14) - 9;
        int y = ((player.sprite.y - cameraY) >> 14) - 50;
        g.setColor(promptState == 1 ? 0x30C040 : promptState == 2 ? 0xD03030 : 0xF0F0F0);
        g.fillRect(x, y, 18, 18);
        g.setColor(0);
        g.drawString(key, x + 9, y + 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Level start for the wave spawners (kind 29): each becomes scriptObjects[i], the index its
     * enemies keep in stats[36], and gets its group (Unit.spawnGroup: stats[5] enemies of kind
     * stats[8] at the end of actors, ids from its own id + 1). The group joins the updated,
     * drawn and hittable lists, out of play (state 7, hidden) until the spawner places it.
     */
    static void startSpawners() {
        scriptObjects = new Unit[0];
        waveLock = -1;
        for (int i = 0; i < units.length; i++) {
            Unit s = units[i];
            if (s.kind != 29) {
                continue;
            }
            Unit[] list = new Unit[scriptObjects.length + 1];
            System.arraycopy(scriptObjects, 0, list, 0, scriptObjects.length);
            list[scriptObjects.length] = s;
            scriptObjects = list;
            // first is where this spawner's enemies begin in actors.
            int first = actors.length;
            actors = Unit.spawnGroup(list.length - 1, actors, s.sprite.x >> 14, s.sprite.y >> 14,
                    s.stats, s.frame);
            list = new Unit[units.length + actors.length - first];
            System.arraycopy(units, 0, list, 0, units.length);
            for (int k = first; k < actors.length; k++) {
                Unit u = actors[k];
                int sheet = sheetIndices[u.stats[3]];
                u.setTexture(sheet >= 0 ? spriteTable[sheet] : null);
                u.stats[12] = Unit.nextGridIndex();
                // Each wave enemy stays out of play until its spawner places it.
                takeOutOfPlay(u);
                list[units.length + k - first] = u;
            }
            units = list;
        }
        unitList = actors;
        unitCount = actors.length;
    }

    /** Effect type (effectSheet animation) shown over a spawner's area while its wave runs. */
    static final int WAVE_EFFECT = 10;
    /** Lock handle and effect of the running wave cut-scene; -1 none. */
    static int waveLock = -1;
    static int waveEffect = -1;

    /**
     * The cut-scene a spawner (kind 29) starts when its wave appears: Unit locks the keys (input
     * mode 4) following the spawner's id, and only an unlinked spawner (stats[22] below 0) starts
     * one. Here the spawner it follows is linked (Unit.setLink) to an effect over its area that
     * lasts until the wave is complete (Unit finishes it at the last defeat), and the cut-scene
     * gives the keys back (restoreLock) once that effect has played through once.
     */
    static void updateWaves() {
        for (int i = 0; i < scriptObjects.length; i++) {
            Unit s = scriptObjects[i];
            if (s.kind == 29 && s.stats[22] < 0 && lockActive && lockInput == 4 && lockFollowId == s.frame) {
                // << 13 is half a size in 14-bit fixed point: stats[2] = 32 puts the effect 16
                // pixels right of the spawner's corner.
                waveEffect = createEffect(s.sprite.x + (s.stats[2] << 13),
                        s.sprite.y + (s.stats[3] << 13), WAVE_EFFECT, s);
                Unit.setLink(s.stats, waveEffect);
                waveLock = lockDepth - 1;
            }
        }
        if (waveLock >= 0 && (waveEffect < 0 || effectSprites[waveEffect] == null
                || effectSprites[waveEffect].checkFinished())) {
            restoreLock(waveLock);
            waveLock = -1;
        }
    }

    // ---- the world ----

    /** Sheet of the world objects' placeholder art. */
    static final int WORLD_SHEET = 55;
    /**
     * Entry of names that names the pack of platform records: entry level - 1 holds the record of
     * each platform of that level in order, a type byte (0, 51 or 52) and, for 51 and 52, what
     * Unit.loadState reads after it.
     */
    static final int PLATFORM_RECORDS = 19;
    /** Sheet of the tiles of platform kind 0; kind k has the sheet k after it. */
    static final int PLATFORM_TILES = 56;

    /**
     * Level start of the world's kinds: their sheet; the platforms (kind 50) into activeUnits,
     * each given its record and slots (Unit.loadState, cell = its index; startLevel then loads and
     * lays out their layouts); the chests and shrines (kind 69) into portals; the breakable
     * objects (kind 21, each stats[0] its index) into objects and, with the gates, into unitList
     * after the enemies, where hits reach them; the fountains full; the route walkers (kind 20) on
     * their first node; the strips (kind 12) their frame's width; the effect emitters (kind 18:
     * stats[0] the kind of the unit they follow, 16, 10, 5 or 15, which has their id; [1] the
     * effect; [2] its layer) made by Unit.spawnUnit into spawnedUnits and linked to that unit in
     * the target list of its kind.
     */
    static void startWorld(int level) {
        for (int i = 0; i < units.length; i++) {
            int k = units[i].kind;
            if (k == 1 || k == 11 || k == 12 || k == 15 || k == 16 || k == 20 || k == 21
                    || k >= 61 && k <= 63) {
                units[i].setTexture(spriteTable[WORLD_SHEET]);
            }
        }
        activeUnits = unitsOf(50, new Unit[0]);
        activeCount = activeUnits.length;
        byte[] records = loadResource(null, level - 1, PLATFORM_RECORDS, 0, 1, true).bytes;
        for (int i = 0, off = 0; i < activeCount; i++) {
            off = Unit.loadState(activeUnits[i], i, records, off);
            if (activeUnits[i].stats[15] == 0) {
                off++;
            }
        }
        portals = unitsOf(69, new Unit[0]);
        objects = unitsOf(21, new Unit[0]);
        unitList = unitsOf(62, unitsOf(21, actors));
        unitCount = unitList.length;
        Unit.resetAll(unitsOf(61, new Unit[0]));
        Unit.updateAll(unitsOf(20, new Unit[0]));
        Unit[] strips = unitsOf(12, new Unit[0]);
        for (int i = 0; i < strips.length; i++) {
            Unit.initHeading(strips[i]);
        }
        switchUnits = unitsOf(16, new Unit[0]);
        spriteUnits = unitsOf(10, new Unit[0]);
        enemyUnits = actors;
        propUnits = unitsOf(15, new Unit[0]);
        propCarriers = new Unit[propUnits.length];
        spawnedUnits = new Unit[unitsOf(18, new Unit[0]).length];
        for (int i = 0, n = 0; i < units.length; i++) {
            Unit e = units[i];
            if (e.kind == 18) {
                Unit.spawnUnit(e.frame, e.stats[0], e.stats[1], e.sprite.x >> 14, e.sprite.y >> 14, n, e.stats[2]);
                // The emitter is replaced in units, at its own index, by the unit spawned for it.
                units[i] = spawnedUnits[n++];
            }
        }
        Unit.linkTargets(spawnedUnits);
    }

    /**
     * The tileset of each platform kind that assignIndices listed (Unit.rawData; Unit.tiles, in
     * the same order): sheet PLATFORM_TILES + kind, whose modules are the tiles of the layouts.
     */
    static void loadTilesets() {
        for (int i = 0; Unit.rawData != null && i < Unit.rawData.length; i++) {
            Unit.tiles[i] = spriteTable[PLATFORM_TILES + Unit.rawData[i]];
        }
    }

    /** The platform each kind-15 prop (propUnits, in order) rides, once it got on. */
    static Unit[] propCarriers = new Unit[0];

    /** first, then the level's units of kind k in their order. */
    private static Unit[] unitsOf(int k, Unit[] first) {
        // Two passes: the first counts the matches, the second fills an array of exactly that
        // size.
        int n = first.length;
        for (int i = 0; i < units.length; i++) {
            if (units[i].kind == k) {
                n++;
            }
        }
        Unit[] list = new Unit[n];
        System.arraycopy(first, 0, list, 0, first.length);
        n = first.length;
        for (int i = 0; i < units.length; i++) {
            if (units[i].kind == k) {
                list[n++] = units[i];
            }
        }
        return list;
    }

    /**
     * Level start of the zones (kind 34): they join scriptObjects after the spawners and the gate
     * tallies, the list Unit.linkUnit searches under the name obstacles for the zone's own id, so
     * a zone's stats[11] is its index there. Unit's update then hands a mode-3 zone itself as the
     * hitter (Unit.getPower: its stats[8]) to what stands in its box, and a mode-2 zone names
     * itself in zoneId while the hero is inside.
     */
    static void startZones() {
        // scriptObjects and obstacles become one array, ordered spawners, gate tallies, then
        // zones.
        scriptObjects = obstacles = unitsOf(34, scriptObjects);
        for (int i = 0; i < units.length; i++) {
            if (units[i].kind == 34) {
                Unit.linkUnit(units[i]);
            }
        }
    }

    /**
     * The box touches a map tile with a mask bit or, when a platform moves the unit (byPlatform: its push
     * or its ride, Unit.resolveMovement), a tile with a mask bit of another live platform than
     * the one the hero rides (Unit.selectedUnit), so that a platform pushing the hero against a
     * wall crushes him.
     */
    static boolean isCrowded(int x, int y, int w, int h, int mask, boolean byPlatform) {
        for (int i = 0; byPlatform && i < activeCount; i++) {
            Unit p = activeUnits[i];
            if (p != Unit.selectedUnit && p.stats[21] != 0 && p.stats[22] != 99 && hitsPlatformCells(p, x, y, w, h, mask)) {
                return true;
            }
        }
        return checkArea(x, y, w, h, mask);
    }
}
