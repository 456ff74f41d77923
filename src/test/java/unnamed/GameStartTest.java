package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.Headless;

public class GameStartTest {

    static void startHeadless() throws Exception {
        if (GloftSPAW.instance == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
                "unnamed.gm2010"});
        }
        long end = System.currentTimeMillis() + 20000;
        while (!(Game.isRunning() && Game.tickCount > 3) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    /**
     * Starts the game if needed, then level n afresh: the loop stops while the level starts, as
     * the MIDlet's pause does, and goes on after.
     */
    static void freshLevel(int n) throws Exception {
        startHeadless();
        GloftSPAW.instance.pauseApp();
        Game.startLevel(n);
        GloftSPAW.instance.startApp();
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
