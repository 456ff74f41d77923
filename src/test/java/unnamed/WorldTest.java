package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The world's objects of level 1 (columns 48-71, rows 1-14) through gm2010. */
public class WorldTest {

    private static final int FIRE = -5;

    /** Level 1 afresh, no chest opened yet, with the hero at pixel x, y (facing down, as he starts). */
    private static void heroAt(int x, int y) throws Exception {
        // Cleared before the level starts, because a level started afresh keeps opened chests and
        // the chest test sets bit 2 and the portal counts.
        Game.progressFlags[0] = 0;
        Game.portalUses0 = 0;
        Game.portalUses2 = 0;
        GameStartTest.freshLevel(1);
        GameStartTest.placeHero(null, x, y);
        // Gives the game loop time to take the new position.
        Thread.sleep(150);
    }

    private static void tapFire() throws Exception {
        Game.instance.keyPressed(FIRE);
        Thread.sleep(80);
        Game.instance.keyReleased(FIRE);
    }

    private static Unit unit(int id) {
        for (int i = 0; i < Game.units.length; i++) {
            // Units are found by the id held in frame. With no match this returns null and the
            // caller's next use throws.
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
        // Checked once more after the deadline, so a condition met during the last sleep still
        // counts.
        return check.getAsBoolean();
    }

    @Test
    public void fireOnAFountainReleasesOrbsThatRaiseTheHerosExperienceAndLevel() throws Exception {
        // The experience fountain (id 40) is at cell (50, 2); the hero stands above it.
        heroAt(808, 24);
        assertTrue(waitFor(1000, () -> Game.pointedUnit == unit(40)));
        // 80 of the 100 points the hero's level 1 needs.
        Game.player.stats[16] = 80 << 14;
        tapFire();
        // Six orbs of 5 points, each flowing in over three 500 ms steps: 90 points, so the hero
        // reaches level 2 with 70.
        assertTrue(waitFor(8000, () -> Game.orbTotals[1] == 90));
        assertTrue(waitFor(500, () -> Game.player.stats[20] == 2));
        // 80 + 90 = 170 points, less the 100 spent on level 1, leaves 70.
        assertEquals(70 << 14, Game.player.stats[16]);
    }

    private static void walk(int key, int ms) throws Exception {
        Game.instance.keyPressed(key);
        Thread.sleep(ms);
        Game.instance.keyReleased(key);
    }

    @Test
    public void thePickupIsTakenWhenTheHeroWalksIntoIt() throws Exception {
        // The pickup (id 43, 10 experience) is at cell (57, 2).
        heroAt(896, 40);
        Unit pickup = unit(43);
        walk(-4, 300);
        assertTrue(waitFor(1000, () -> pickup.sprite == null));
        // 10 << 14 is just the pickup's 10 points, so the hero must start the level with no
        // experience.
        assertEquals(10 << 14, Game.player.stats[16]);
    }

    @Test
    public void aChestOpensOnTouchShowsItsMessageAndGivesItsItem() throws Exception {
        // The item chest (id 45, track 2, item 2) is at cell (53, 5); the hero walks down into it.
        heroAt(856, 60);
        Unit chest = unit(45);
        walk(-2, 300);
        assertTrue(waitFor(3000, () -> Game.messageOpen));
        // Message 16 plus the track.
        assertEquals(18, Game.messageId);
        // While the message shows, the hero's light panel dims the view (0x6F000000): the ground
        // 60 pixels left of the chest, 0x2F5D3A, is drawn at 144/255 of it.
        assertEquals(0x1B3521, CombatTest.drawnAt(chest, -60, 0));
        int items = Game.inventory[2];
        tapFire();
        assertTrue(waitFor(4000, () -> chest.stats[4] == 2));
        // With the message closed, the ground is drawn at full colour again.
        assertEquals(0x2F5D3A, CombatTest.drawnAt(chest, -60, 0));
        assertEquals(items + 1, Game.inventory[2]);
        assertEquals(1, Game.portalUses2);
        // Bit 2 records the opened chest; heroAt clears it for the other tests.
        assertTrue(Game.hasBit(Game.progressFlags, 2));
        // Started again, the level keeps the chest opened.
        GameStartTest.freshLevel(1);
        assertEquals(2, unit(45).stats[4]);
    }

    /**
     * The health shrine (id 44, track 0) at cell (50, 5), four pieces already held, opened by the
     * hero at 40 points of health or at full health: its message, then the refill up to his
     * maximum.
     */
    private static void takeTheFifthPieceOfTheHealthShrine(boolean full) throws Exception {
        heroAt(808, 60);
        Game.portalUses0 = 4;
        // stats[13] is the health and stats[17] the maximum; the full case starts them equal.
        Game.player.stats[13] = full ? Game.player.stats[17] : 40 << 14;
        walk(-2, 300);
        assertTrue(waitFor(3000, () -> Game.messageOpen));
        assertEquals(19, Game.messageId);
        tapFire();
        assertTrue(waitFor(5000, () -> unit(44).stats[4] == 2));
        // In both cases the health ends exactly at the maximum, never above it.
        assertEquals(Game.player.stats[17], Game.player.stats[13]);
        assertEquals(5, Game.portalUses0);
    }

    @Test
    public void theFifthPieceOfAHealthShrineRefillsTheHerosHealth() throws Exception {
        takeTheFifthPieceOfTheHealthShrine(false);
    }

    @Test
    public void theFifthPieceTakenAtFullHealthLeavesItFull() throws Exception {
        takeTheFifthPieceOfTheHealthShrine(true);
    }

    @Test
    public void aHitOpensTheGateAndItsTimerClosesIt() throws Exception {
        // The gate (id 47) fills cells (50, 8) and (51, 8), closed (state 2); the hero stands above.
        heroAt(816, 118);
        Unit gate = unit(47);
        assertEquals(2, gate.stats[15]);
        tapFire();
        // stats[15] is 0 when open and 2 when closed; stats[6] is 1 while the gate is open.
        assertTrue(waitFor(2000, () -> gate.stats[15] == 0));
        assertEquals(1, gate.stats[6]);
        // It closes again 2000 ms later.
        assertTrue(waitFor(3500, () -> gate.stats[15] == 2));
        assertEquals(0, gate.stats[6]);
    }

    @Test
    public void aBlockPushedOntoTheBridgeRaisesIt() throws Exception {
        // The block (id 56) at cell (53, 8) stands left of the bridge (id 48, cells (54, 8) to
        // (55, 9)); the hero grabs it from (52, 8) and pushes it right.
        heroAt(840, 136);
        Unit bridge = unit(48);
        Game.instance.keyPressed(-4);
        // Left is held until the block is pointed at, so fire then grabs it (phase 21).
        assertTrue(waitFor(1000, () -> Game.pointedUnit == unit(56)));
        Game.instance.keyReleased(-4);
        tapFire();
        assertTrue(waitFor(500, () -> Unit.phase == 21));
        Game.instance.keyPressed(-4);
        // The key is released before asserting, so a failure does not leave left held for the next
        // test.
        boolean raised = waitFor(3000, () -> bridge.stats[6] == 1);
        Game.instance.keyReleased(-4);
        assertTrue(raised);
        assertEquals(12, bridge.sprite.sequence);
        tapFire();
        // Lets go of the block; the result is not checked.
        waitFor(500, () -> Unit.phase == 0);
    }

    @Test
    public void aCrateBreaksOnAHitDropsOrbsAndFreesItsCell() throws Exception {
        // The crate (id 50, one hit point) fills cell (50, 11); the hero stands above.
        heroAt(808, 166);
        Unit crate = unit(50);
        // With 16-pixel cells, (808, 184) lies inside cell (50, 11), which spans x 800-815 and y
        // 176-191. Flag 512 marks the crate's cell.
        assertTrue(Game.hasTileFlag(808, 184, 512));
        tapFire();
        assertTrue(waitFor(2000, () -> crate.stats[9] <= 0));
        assertEquals(16, crate.sprite.sequence);
        assertTrue(!Game.hasTileFlag(808, 184, 512));
        int orbs = 0;
        for (int i = 0; i < Game.orbs.length; i++) {
            // Each orb slot counts its orbs in stats[0].
            orbs += Game.orbs[i].stats[0];
        }
        // One health, two experience and one energy orb.
        assertEquals(4, orbs);
        waitFor(1000, () -> Unit.phase == 0);
    }

    @Test
    public void fireFacingASwitchTurnsItOnAndRunsItsScript() throws Exception {
        // The switch (id 46, script 46) is at cell (56, 5); the hero stands above it.
        heroAt(904, 68);
        Unit sw = unit(46);
        assertTrue(waitFor(1000, () -> Game.pointedUnit == sw));
        tapFire();
        assertTrue(waitFor(1000, () -> sw.stats[0] == 1));
        assertEquals(5, sw.sprite.sequence);
        assertTrue(waitFor(1000, () -> Game.isScriptDone(46)));
    }

    @Test
    public void theHazardOnItsRouteHurtsTheHeroItTouches() throws Exception {
        // The hazard (id 49, 10 damage) goes between route nodes 40 (936, 136) and 41 (1032, 136).
        heroAt(1000, 136);
        Unit hazard = unit(49);
        int x = GameStartTest.at(hazard, false);
        assertTrue(waitFor(2000, () -> Game.player.stats[13] < Game.player.stats[17]));
        // The hazard must also have moved along its route.
        assertTrue(GameStartTest.at(hazard, false) != x);
        waitFor(2000, () -> Unit.phase == 0);
    }

    @Test
    public void fireFacingAnNpcRunsItsScript() throws Exception {
        // The NPC (id 51, script 51: its message) is at cell (54, 11); the hero stands above it.
        heroAt(872, 168);
        assertTrue(waitFor(1000, () -> Game.pointedUnit == unit(51)));
        tapFire();
        assertTrue(waitFor(1000, () -> Game.messageOpen && Game.messageId == 61));
        tapFire();
        assertTrue(waitFor(1000, () -> Game.isScriptDone(51)));
    }

    @Test
    public void aPlatformCarriesTheHeroAlongItsRoute() throws Exception {
        // The platform (id 52, 32x32) goes from route node 42 (928, 176) to 43 (1056, 176) at
        // 30 pixels a second; the hero stands on it.
        heroAt(928, 180);
        Unit platform = unit(52);
        int px = GameStartTest.at(platform, false);
        int hx = GameStartTest.at(Game.player, false);
        Thread.sleep(1500);
        int moved = GameStartTest.at(platform, false) - px;
        // At 30 pixels a second, 1.5 s should give 45 pixels; the bound of 20 leaves room for
        // timing.
        assertTrue("moved " + moved, moved > 20);
        // The positions are read while the game runs: a frame may fall between two reads.
        int carried = GameStartTest.at(Game.player, false) - hx;
        assertTrue("moved " + moved + ", carried " + carried, Math.abs(carried - moved) <= 3);
    }

    @Test
    public void aBarrelHitExplodesAndTheBlastHurtsTheHero() throws Exception {
        // The barrel (id 53, blast power 10) fills cell (50, 13); the hero stands above it.
        heroAt(808, 198);
        Unit barrel = unit(53);
        tapFire();
        assertTrue(waitFor(2000, () -> barrel.stats[9] <= 0));
        assertTrue(waitFor(2000, () -> Game.player.stats[13] < Game.player.stats[17]));
        // The blast lasts as long as its animation.
        assertTrue(waitFor(2000, () -> barrel.stats[16] == 0));
        waitFor(2000, () -> Unit.phase == 0);
    }

    @Test
    public void thePropOnThePlatformRidesWithIt() throws Exception {
        // The prop (id 57) stands at (952, 184) on the platform (id 52).
        heroAt(808, 24);
        Unit prop = unit(57);
        Unit platform = unit(52);
        int px = GameStartTest.at(platform, false);
        int x = GameStartTest.at(prop, false);
        Thread.sleep(1000);
        int moved = GameStartTest.at(platform, false) - px;
        // One second at 30 pixels a second should give about 30 pixels; 10 leaves room for timing.
        assertTrue("moved " + moved, moved > 10);
        assertTrue(Math.abs(GameStartTest.at(prop, false) - x - moved) <= 3);
    }

    @Test
    public void aHeroWithHisFeetPastAPlatformsBottomEdgeIsNotCarried() throws Exception {
        // The row under the hero's box is the platform's bottom edge (y 192), just off it: it
        // does not take him on (his box lies on its last row, so it pushes him along instead).
        heroAt(928, 184);
        Unit platform = unit(52);
        // The expected result is false, so this test always waits the full 1000 ms.
        assertFalse(waitFor(1000, () -> Unit.selectedUnit == platform));
    }

    @Test
    public void aTimedPlatformBreaksAfterTheHeroStepsOnIt() throws Exception {
        // The platform of type 51 (id 55) waits on route node 44 (1104, 208); it breaks 1000 ms
        // after the hero steps on it.
        heroAt(1104, 212);
        Unit platform = unit(55);
        assertEquals(51, platform.stats[15]);
        assertTrue(waitFor(500, () -> platform.stats[22] == 10));
        assertTrue(platform.stats[21] != 0);
        assertTrue(waitFor(2500, () -> platform.stats[21] == 0));
        // Once the platform has broken, no unit stands at its node.
        assertEquals(null, Unit.findUnitAt(1104, 212, true));
    }

    @Test
    public void anEmitterShowsItsEffectOnTheSwitchItFollows() throws Exception {
        // The emitter follows the switch (id 46) at cell (56, 5), 10 pixels above it.
        heroAt(904, 40);
        Unit emitter = Game.spawnedUnits[0];
        assertTrue(waitFor(1000, () -> emitter.stats[7] >= 0));
        int[] effect = Game.effectSlots[emitter.stats[7]];
        // Effect coordinates carry 14 fraction bits, like sprite positions.
        assertEquals(904, effect[0] >> 14);
        assertEquals(78, effect[1] >> 14);
        assertEquals(3, effect[2]);
    }

    @Test
    public void theZoneStrikesTheHeroStandingInIt() throws Exception {
        // The zone (id 58, mode 3, power 5) covers cells (62, 2) to (64, 3).
        heroAt(1010, 48);
        Unit zone = unit(58);
        // The zone is registered among the obstacles at its own index, stats[11].
        assertTrue(Game.obstacles[zone.stats[11]] == zone);
        assertTrue(waitFor(2000, () -> Game.player.stats[13] < Game.player.stats[17]));
    }

    @Test
    public void aPlatformPushingTheHeroAgainstTheWallCrushesHim() throws Exception {
        // The platform (id 59, 32x32) goes from route node 45 (1040, 80) to 46 (1120, 80), where
        // its right edge meets the wall; the hero stands before the wall.
        heroAt(1128, 80);
        assertTrue(waitFor(5000, () -> Unit.phase == 6));
        assertTrue(GameStartTest.at(Game.player, false) >= 1128);
    }
}
