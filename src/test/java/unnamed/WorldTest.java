package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The world's objects of level 1 (columns 48-71, rows 1-14) through gm2010. */
public class WorldTest {

    private static final int FIRE = -5;

    /** Level 1 afresh with the hero at pixel x, y (facing down, as he starts). */
    private static void heroAt(int x, int y) throws Exception {
        GameStartTest.freshLevel(1);
        Game.player.sprite.setPosition(x, y);
        Thread.sleep(150);
    }

    private static void tapFire() throws Exception {
        Game.instance.keyPressed(FIRE);
        Thread.sleep(80);
        Game.instance.keyReleased(FIRE);
    }

    private static Unit unit(int id) {
        for (int i = 0; i < Game.units.length; i++) {
            if (Game.units[i].frame == id) {
                return Game.units[i];
            }
        }
        return null;
    }

    /** Waits up to ms for the condition of the given check to hold. */
    private static boolean waitFor(int ms, java.util.function.BooleanSupplier check) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!check.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return check.getAsBoolean();
    }

    @Test
    public void fireOnAFountainReleasesOrbsThatRaiseTheHerosExperienceAndTheTotal() throws Exception {
        // The experience fountain (id 40) is at cell (50, 2); the hero stands above it.
        heroAt(808, 26);
        assertEquals(40, Game.pointedUnit.frame);
        tapFire();
        assertTrue(waitFor(4000, () -> Game.player.stats[16] > 0));
        assertTrue(Game.orbTotals[1] > 0);
        assertEquals(Game.orbTotals[1] << 14, Game.player.stats[16]);
    }
}
