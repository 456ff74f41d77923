package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 1 through gm2010: the hero walks while an arrow key is held and stops at a wall. */
public class HeroMoveTest {

    private static final int LEFT = -3;
    private static final int RIGHT = -4;

    private static int heroX() {
        return GameStartTest.at(Game.player, false);
    }

    private static void start() throws Exception {
        GameStartTest.freshLevel(1);
    }

    @Test
    public void heroMovesRightWhileTheKeyIsHeld() throws Exception {
        start();
        int x = heroX();
        Game.instance.keyPressed(RIGHT);
        Thread.sleep(500);
        int moved = heroX() - x;
        Game.instance.keyReleased(RIGHT);
        // 500 ms of holding must carry him more than 20 pixels.
        assertTrue("moved " + moved, moved > 20);
    }

    @Test
    public void theBorderWallStopsTheHero() throws Exception {
        start();
        Game.instance.keyPressed(LEFT);
        int x = heroX();
        long end = System.currentTimeMillis() + 6000;
        // Stops once x holds for 300 ms, or after 6 s.
        do {
            x = heroX();
            Thread.sleep(300);
        } while (heroX() != x && System.currentTimeMillis() < end);
        Thread.sleep(300);
        int held = heroX();
        Game.instance.keyReleased(LEFT);
        // The wall fills column 0 (pixels 0 to 15) and the hero's 16-pixel box is centred on x.
        assertEquals(x, held);
        // Column 0 ends at pixel 15 and half the box is 8, so his centre stops at 16 + 8 = 24.
        assertEquals(24, held);
    }
}
