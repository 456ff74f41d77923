package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 1 through gm2010: the hero's moves, view switch, stages, block and hook (issue 8). */
public class HeroTest {

    private static int x() {
        return Game.player.sprite.x >> 14;
    }

    private static int y() {
        return Game.player.sprite.y >> 14;
    }

    /** Level 1 afresh with the hero standing on cell (col, row). */
    private static void heroAt(int col, int row) throws Exception {
        GameStartTest.freshLevel(1);
        Game.player.sprite.setX(col * 16 + 8);
        Game.player.sprite.setY(row * 16 + 8);
        Thread.sleep(100);
    }

    @Test
    public void keypadNineWalksDiagonallyAndARunHopsOverTheGap() throws Exception {
        heroAt(20, 4);
        Game.instance.keyPressed(57);
        Thread.sleep(300);
        Game.instance.keyReleased(57);
        assertTrue(x() > 20 * 16 + 8 && y() > 4 * 16 + 8);
        Game.player.sprite.setY(4 * 16 + 8);
        // The gap fills columns 28 and 29 (pixels 448 to 479); the walk alone stops before it.
        boolean hopped = false;
        Game.instance.keyPressed(-4);
        for (int i = 0; i < 40 && x() < 496; i++) {
            Thread.sleep(80);
            hopped |= Unit.phase == 9 && y() < 4 * 16;
        }
        Game.instance.keyReleased(-4);
        assertTrue("x " + x(), hopped && x() >= 496);
    }
}
