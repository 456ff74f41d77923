package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 1 through gm2010: the hero's moves, view switch, stages, block and hook. */
public class HeroTest {

    private static int x() {
        return GameStartTest.at(Game.player, false);
    }

    private static int y() {
        return GameStartTest.at(Game.player, true);
    }

    private static int lean() throws Exception {
        // Reflection, as aimPower is private to Unit.
        java.lang.reflect.Field f = Unit.class.getDeclaredField("aimPower");
        f.setAccessible(true);
        return f.getInt(null);
    }

    /** Level 1 afresh with the hero standing on cell (col, row). */
    private static void heroAt(int col, int row) throws Exception {
        GameStartTest.freshLevel(1);
        // Cell centre: col × 16 + 8, row × 16 + 8.
        GameStartTest.placeHero(null, col * 16 + 8, row * 16 + 8);
        Thread.sleep(100);
    }

    @Test
    public void keypadNineWalksDiagonallyAndARunHopsOverTheGap() throws Exception {
        heroAt(20, 4);
        // Keypad 9 goes right and down, so both x and y must grow.
        assertTrue(holdUntil(57, 1000, () -> x() > 20 * 16 + 8 && y() > 4 * 16 + 8));
        // Back on row 4 so the run goes along the row to the gap.
        GameStartTest.placeHero(null, x(), 4 * 16 + 8);
        // The gap fills columns 28 and 29 (pixels 448 to 479); the walk alone stops before it.
        boolean hopped = false;
        Game.instance.keyPressed(-4);
        // 496 is 31 × 16, past the gap's last pixel, 479.
        for (int i = 0; i < 40 && x() < 496; i++) {
            Thread.sleep(80);
            // A hop is phase 9 with his centre above row 4's top, pixel 64.
            hopped |= Unit.phase == 9 && y() < 4 * 16;
        }
        Game.instance.keyReleased(-4);
        assertTrue("x " + x(), hopped && x() >= 496);
    }

    /** Holds key until done holds or ms pass; true when it held. */
    private static boolean holdUntil(int key, int ms, java.util.function.BooleanSupplier done)
            throws Exception {
        Game.instance.keyPressed(key);
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Game.instance.keyReleased(key);
        return done.getAsBoolean();
    }

    @Test
    public void theChangeViewTriggerEntersTheSideViewWhereAJumpLandsUntilHeLeavesTheGroundRect() throws Exception {
        heroAt(32, 18);
        assertTrue(holdUntil(-4, 2000, () -> Game.mode == 2));
        holdUntil(-4, 1500, () -> x() >= 600);
        // Gravity puts him on the floor (row 20, y 320), the camera inside the room's GroundRect.
        for (int i = 0; i < 100 && !(Unit.phase == 0 && y() == 320); i++) {
            Thread.sleep(20);
        }
        assertEquals(320, y());
        // The camera stops at column 34, pixel 544, the GroundRect's left edge.
        assertEquals(34 * 16, Game.cameraX >> 14);
        awayFromTheBar();
        int top = y();
        Game.instance.keyPressed(50);
        // The jump lasts until he has risen to 280 or 1 s has passed.
        for (int i = 0; i < 50 && top > 280; i++) {
            Thread.sleep(20);
            top = Math.min(top, y());
        }
        Game.instance.keyReleased(50);
        for (int i = 0; i < 100 && !(Unit.phase == 0 && y() == 320); i++) {
            Thread.sleep(20);
        }
        assertTrue("top " + top + " y " + y() + " phase " + Unit.phase + " x " + x(), top < 300 && y() == 320 && Unit.phase == 0);
        // Back to the top-down view once he leaves the GroundRect, not before.
        assertTrue(holdUntil(-3, 2000, () -> Game.mode == 0));
        assertTrue("x " + x(), x() < 34 * 16);
    }

    /**
     * Waits until the side-view room's moving bar (the level's first platform) is at least 48 px
     * to either side of the hero: a jump under it is shoved along its motion (the push of a
     * moving platform that a hero overlaps).
     */
    static void awayFromTheBar() throws Exception {
        Unit bar = Game.activeUnits[0];
        // Up to 6 s; the bar's place plus 16 is what is measured against his x.
        for (int i = 0; i < 300 && Math.abs(GameStartTest.at(bar, false) + 16 - x()) < 48; i++) {
            Thread.sleep(20);
        }
    }

    private static void tap(int key) throws Exception {
        Game.instance.keyPressed(key);
        Thread.sleep(60);
        Game.instance.keyReleased(key);
        Thread.sleep(100);
    }

    /** The sequence of the attack a fire tap starts. */
    private static int attackSequence() throws Exception {
        Game.instance.keyPressed(53);
        Thread.sleep(60);
        Game.instance.keyReleased(53);
        for (int i = 0; i < 20 && Unit.phase != 7; i++) {
            Thread.sleep(20);
        }
        assertEquals(7, Unit.phase);
        // Read while phase 7 plays, before the attack ends.
        int seq = Game.player.sprite.sequence;
        for (int i = 0; i < 50 && Unit.phase != 0; i++) {
            Thread.sleep(20);
        }
        return seq;
    }

    @Test
    public void keypadZeroSwapsToThePendingStageWhoseAttackPlaysFromItsOwnRows() throws Exception {
        heroAt(18, 13);
        int first = Unit.stage;
        int next = Unit.nextStage;
        // The pending stage's bit in Unit.flags must be set for keypad 0 to swap to it.
        assertTrue((Unit.flags & 1 << next) != 0);
        int before = attackSequence();
        tap(48);
        assertEquals(next, Unit.stage);
        int after = attackSequence();
        assertTrue(before + " " + after, before != after);
        assertTrue(Game.player.sprite.sheet == Game.spriteTable[Game.sheetIndices[61]]);
        // Unit.stage is static, so it is stepped back for the tests that follow; at most 7 taps.
        for (int i = 0; i < 7 && Unit.stage != first; i++) {
            tap(48);
        }
        assertEquals(first, Unit.stage);
    }

    /** Level 1 afresh, the hero walks right onto the block at (30, 12) and fire grabs it. */
    private static Unit grabBlock() throws Exception {
        heroAt(28, 12);
        Unit block = null;
        for (int i = 0; i < Game.units.length; i++) {
            // The last kind-13 unit with frame 21 is taken as the block.
            if (Game.units[i].kind == 13 && Game.units[i].frame == 21) {
                block = Game.units[i];
            }
        }
        // pointedUnit is set once he walks up facing something.
        assertTrue(holdUntil(-4, 1000, () -> Game.pointedUnit != null));
        assertTrue(Game.pointedUnit == block);
        tap(53);
        assertEquals(21, Unit.phase);
        return block;
    }

    @Test
    public void fireGrabsTheBlockHeFacesAndAPushMovesItAndItsCellsOneCell() throws Exception {
        Unit b = grabBlock();
        // 31 × 16 = 496: the block one cell right of column 30.
        assertTrue(holdUntil(-4, 2000, () -> GameStartTest.at(b, false) == 31 * 16));
        Thread.sleep(200);
        assertEquals(31 * 16, GameStartTest.at(b, false));
        // The block flag must have left cell (30, 12) and moved to (31, 12).
        assertEquals(0, Game.tileFlags[30][12] & Game.BLOCK_TILE);
        assertEquals(Game.BLOCK_TILE, Game.tileFlags[31][12] & Game.BLOCK_TILE);
        // Fire lets go of the block.
        tap(53);
        Thread.sleep(300);
        assertTrue(Unit.activeUnit == null);
    }

    @Test
    public void holdingFireHooksToTheMarkedCellAcrossTheGap() throws Exception {
        heroAt(32, 4);
        tap(-4);
        // The post (tile 7, flag 0x1000) stands at column 38; the gap fills columns 34 to 36.
        assertTrue(holdUntil(53, 1500, () -> Unit.phase == 22));
        // holdUntil let go of fire, so it is pressed again to ride the hook.
        Game.instance.keyPressed(53);
        // 38 × 16 − 8 = 600, the centre of the cell west of the post.
        for (int i = 0; i < 100 && !(Unit.phase == 0 && x() == 38 * 16 - 8); i++) {
            Thread.sleep(20);
        }
        Game.instance.keyReleased(53);
        assertEquals(38 * 16 - 8, x());
        assertEquals(0, Unit.phase);
    }

    @Test
    public void aWallStopsThePushedBlock() throws Exception {
        Unit b = grabBlock();
        // The side-view room's wall fills column 34 from row 9 down.
        holdUntil(-4, 4000, () -> false);
        // Column 33, the last cell before the wall in column 34.
        assertEquals(33 * 16, GameStartTest.at(b, false));
        assertEquals(Game.BLOCK_TILE, Game.tileFlags[33][12] & Game.BLOCK_TILE);
        tap(53);
        Thread.sleep(300);
    }

    /**
     * In the side-view room, the hero stands on the bar (kind 50, the level's first platform,
     * along row 15) and down hangs him from it; the bar.
     */
    private static Unit hangFromTheBar() throws Exception {
        heroAt(32, 18);
        assertTrue(holdUntil(-4, 2000, () -> Game.mode == 2));
        Unit bar = Game.activeUnits[0];
        // On the bar, 16 pixels right of its place.
        GameStartTest.placeHero(bar, 16, 0);
        // Down on the bar starts phase 10, hanging.
        assertTrue(holdUntil(-2, 1500, () -> Unit.phase == 10));
        return bar;
    }

    @Test
    public void downOnTheMovingBarHangsFromItWhereHeSwingsAndDownLaunchesHimTowardTheLean() throws Exception {
        Unit bar = hangFromTheBar();
        assertTrue(Unit.selectedUnit == bar);
        // Hanging, he leans against the bar's motion (animation 56) and it carries him.
        int barX = GameStartTest.at(bar, false);
        int dx = x() - barX;
        for (int i = 0; i < 50 && Game.player.sprite.sequence != 56; i++) {
            Thread.sleep(20);
        }
        assertEquals(56, Game.player.sprite.sequence);
        Thread.sleep(300);
        // His lean (Unit.aimPower) has settled where the bar's pull sets it, and holds there.
        int lean = lean();
        for (int i = 0; i < 5; i++) {
            Thread.sleep(25);
            assertEquals(lean, lean());
        }
        assertTrue(barX != GameStartTest.at(bar, false));
        assertEquals(dx, x() - GameStartTest.at(bar, false));
        assertTrue(holdUntil(-2, 500, () -> Unit.phase == 25));
        // The 0x408 bits are set when he faces left (the ring test sees them after a left press).
        int sign = (Unit.direction & 0x408) != 0 ? -1 : 1;
        // The launch leaves him in the bar's box, which pushes him out along its motion; once he
        // has dropped below it he flies toward the lean.
        for (int i = 0; i < 50 && y() - 16 < GameStartTest.at(bar, true) + 16; i++) {
            Thread.sleep(10);
        }
        int from = x();
        Thread.sleep(200);
        // At least 10 pixels toward the lean in 200 ms.
        assertTrue(from + " " + x() + " " + y() + " " + Unit.phase, (x() - from) * sign >= 10);
    }

    @Test
    public void aLaunchAsTheBarNearsTheRoomsLeftWallLeavesHimAliveInTheRoom() throws Exception {
        Unit bar = hangFromTheBar();
        // The bar turns at route node 20; down launches him 10 px before it gets there, going
        // left, and its push shoves him along its motion toward the wall (column 34).
        int end = Game.getPathValue(20, 0) - 16;
        int prev = GameStartTest.at(bar, false);
        // Until the bar moves left within 10 pixels of its turn; up to 10 s.
        for (int i = 0; i < 2000 && !(GameStartTest.at(bar, false) < prev && GameStartTest.at(bar, false) <= end + 10); i++) {
            prev = GameStartTest.at(bar, false);
            Thread.sleep(5);
        }
        holdUntil(-2, 100, () -> false);
        boolean died = false;
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            died |= Unit.phase == 6;
        }
        // 35 × 16 = 560, the first pixel east of the wall in column 34.
        assertTrue(x() + " " + y() + " " + Unit.phase, !died && x() >= 35 * 16);
    }

    @Test
    public void inTheSideViewAJumpWithFireHeldHooksTheRingAndHeSwingsUnderItToItsFarSide() throws Exception {
        heroAt(32, 18);
        assertTrue(holdUntil(-4, 2000, () -> Game.mode == 2));
        // On the ledge, facing left; the ring (tile 8, flags 0x1040) hangs at (40, 12).
        GameStartTest.placeHero(null, 43 * 16, 272);
        assertTrue(holdUntil(-3, 500, () -> Unit.direction == 0x408));
        for (int i = 0; i < 50 && Unit.phase != 0; i++) {
            Thread.sleep(20);
        }
        assertTrue(holdUntil(50, 500, () -> y() < 272));
        Game.instance.keyPressed(53);
        boolean hooked = false;
        int low = 0;
        int top = y();
        // Until he has hooked and left phase 22 again; up to 2 s.
        for (int i = 0; i < 100 && (!hooked || Unit.phase == 22); i++) {
            Thread.sleep(20);
            hooked |= Unit.phase == 22;
            top = Math.min(top, y());
            low = Unit.phase == 22 ? Math.max(low, y()) : low;
        }
        Game.instance.keyReleased(53);
        assertTrue("top " + top + " x " + x(), hooked);
        // He dipped under his start and came out beyond the ring, about as high as he left.
        assertTrue("low " + low, low > 272);
        // West of the ring's column, pixel 640, and above pixel 256.
        assertTrue("x " + x() + " y " + y(), x() < 40 * 16 && y() < 256);
    }

    @Test
    public void downOnTheLedgeHangsFromItAndDropsThroughButTheFloorIsNoEdge() throws Exception {
        heroAt(32, 18);
        assertTrue(holdUntil(-4, 2000, () -> Game.mode == 2));
        // On the floor, down must not start phase 16 within 600 ms.
        assertTrue(!holdUntil(-2, 600, () -> Unit.phase == 16));
        GameStartTest.placeHero(null, 43 * 16, 272);
        assertTrue(holdUntil(-2, 1000, () -> Unit.phase == 10));
        assertTrue(holdUntil(-2, 500, () -> Unit.phase == 25));
        for (int i = 0; i < 100 && !(Unit.phase == 0 && y() == 320); i++) {
            Thread.sleep(20);
        }
        assertEquals(320, y());
    }
}
