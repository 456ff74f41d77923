package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.Headless;

public class GameStartTest {

    static void startHeadless() throws Exception {
        // Only the first call starts the emulator; later calls reuse the running MIDlet.
        if (GloftSPAW.instance == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
                "unnamed.gm2010"});
        }
        long end = System.currentTimeMillis() + 20000;
        // Up to 20 s for the loop to run and pass tick 3.
        while (!(Game.isRunning() && Game.tickCount > 3) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    /**
     * Puts the hero x, y pixels from unit u (or from (0, 0) for null) under Game's lock: a paint,
     * on its own thread, moves each sprite to screen coordinates and back while it draws.
     */
    static void placeHero(Unit u, int x, int y) {
        synchronized (Game.class) {
            // Pixels to fixed point: 20 << 14 is 327680.
            Game.player.sprite.x = (u == null ? 0 : u.sprite.x) + (x << 14);
            Game.player.sprite.y = (u == null ? 0 : u.sprite.y) + (y << 14);
        }
    }

    /** Unit u's x or y in pixels, read under Game's lock, as placeHero writes them. */
    static int at(Unit u, boolean y) {
        synchronized (Game.class) {
            return (y ? u.sprite.y : u.sprite.x) >> 14;
        }
    }

    /**
     * Starts the game if needed, then level n afresh: the loop stops while the level starts, as
     * the MIDlet's pause does, and goes on after.
     */
    static void freshLevel(int n) throws Exception {
        startHeadless();
        // The loop stops so no tick runs while startLevel rebuilds the level.
        GloftSPAW.instance.pauseApp();
        Game.startLevel(n);
        GloftSPAW.instance.startApp();
        // 200 ms for the loop to run its first ticks on the new level.
        Thread.sleep(200);
    }

    @Test
    public void gm2010GoesThroughTheLoaderToGameWhoseLoopRunsPausesAndResumes() throws Exception {
        startHeadless();
        assertTrue(Game.isRunning());
        assertTrue(GloftSPAW.instance instanceof gm2010);
        assertTrue(Game.display.getCurrent() == Game.instance);

        GloftSPAW.instance.pauseApp();
        assertFalse(Game.isRunning());
        int ticks = Game.tickCount;
        Thread.sleep(200);
        assertEquals(ticks, Game.tickCount);

        GloftSPAW.instance.startApp();
        Thread.sleep(300);
        assertTrue(Game.tickCount > ticks);
    }
}
