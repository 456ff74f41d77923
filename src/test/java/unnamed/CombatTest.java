package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Combat on level 1 through gm2010: the hero's attacks, finishers, enemies, damage, waves. */
public class CombatTest {

    /**
     * Codes go straight to Game.keyPressed: negatives for arrows and fire, keypad digits as their
     * characters ('2' is 50, '0' is 48).
     */
    private static final int LEFT = -3;
    private static final int RIGHT = -4;
    private static final int FIRE = -5;
    private static final int DOWN = -2;
    private static final int KEY_2 = 50;
    private static final int KEY_0 = 48;

    /** The first enemy of kind k in the level. */
    static Unit enemy(int k) {
        // Null when no kind-5 unit has stats[3] equal to k; a caller then fails on its first read
        // of the unit.
        for (int i = 0; i < Game.units.length; i++) {
            if (Game.units[i].kind == 5 && Game.units[i].stats[3] == k) {
                return Game.units[i];
            }
        }
        return null;
    }

    static void tap(int code) throws Exception {
        // The 60 ms holds give the loop, on its own thread, time to see the key down and then up.
        Game.instance.keyPressed(code);
        Thread.sleep(60);
        Game.instance.keyReleased(code);
        Thread.sleep(60);
    }

    /** Waits until the hero is idle again, so the next level start finds no attack running. */
    static void settle() throws Exception {
        // At most 40 × 50 ms, 2 s; it returns without failing if the hero is still busy.
        for (int i = 0; i < 40 && Unit.phase != 0; i++) {
            Thread.sleep(50);
        }
    }

    /**
     * Puts the hero dx pixels right of u (left when negative), level with it, between two frames:
     * drawing moves each sprite to the screen and back, which throws off a place set meanwhile.
     */
    static void beside(Unit u, int dx) {
        GameStartTest.placeHero(u, dx, 0);
    }

    /** Level 1 afresh with the hero 20 pixels left of enemy e, facing it. */
    static Unit faceEnemy(int kind) throws Exception {
        GameStartTest.freshLevel(1);
        Unit e = enemy(kind);
        beside(e, -20);
        // The right tap turns him toward e but may also step him, so he is put back 20 pixels off
        // before returning.
        tap(RIGHT);
        settle();
        beside(e, -20);
        return e;
    }

    /** Fire taps from beside e until its defeat starts (state 5); at most 40. */
    static void beatDown(Unit e) throws Exception {
        for (int i = 0; i < 40 && e.stats[14] != 5; i++) {
            // Re-placed before every tap, as each blow or step of his changes the gap to e.
            beside(e, -20);
            tap(FIRE);
        }
    }

    /**
     * Fire taps from beside e until the hero starts a finisher (phase 12) and shows its first key
     * prompt; false after 30 taps.
     */
    static boolean hitUntilFinisher(Unit e) throws Exception {
        for (int i = 0; i < 30 && Unit.phase != 12; i++) {
            beside(e, -20);
            tap(FIRE);
        }
        // Up to 2 s for the prompt, which shows once subPhase reaches 1.
        for (int i = 0; i < 40 && Unit.subPhase != 1; i++) {
            Thread.sleep(50);
        }
        return Unit.phase == 12 && Unit.subPhase == 1;
    }

    /**
     * The colour Game draws dx, dy pixels off u's place, the level on the screen as it stands; the
     * loop stops meanwhile, as drawing moves each sprite to the screen and back.
     */
    static int drawnAt(Unit u, int dx, int dy) {
        // The loop stops so no tick moves u between drawing and reading the pixel.
        GloftSPAW.instance.pauseApp();
        // 240 by 320, the size startHeadless gives the device.
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(240, 320);
        int[] pixel = new int[1];
        synchronized (Game.class) {
            Game.drawLevel(screen.getGraphics());
            // Places are in 1/16384 pixel (14 fraction bits): x 327680 with the camera at 0 gives
            // pixel 20.
            screen.getRGB(pixel, 0, 1, ((u.sprite.x - Game.cameraX) >> 14) + dx,
                    ((u.sprite.y - Game.cameraY) >> 14) + dy, 1, 1);
        }
        GloftSPAW.instance.startApp();
        // getRGB yields ARGB; the alpha byte is masked off so callers compare plain RGB.
        return pixel[0] & 0xFFFFFF;
    }

    @Test
    public void anAttackToTheLeftShowsTheHeroMirroredAsStandingLeftDoes() throws Exception {
        GameStartTest.freshLevel(1);
        tap(LEFT);
        settle();
        tap(FIRE);
        // Phase 7 is the attack; polled up to 0.5 s so the eye is read while it plays.
        for (int i = 0; i < 50 && Unit.phase != 7; i++) {
            Thread.sleep(10);
        }
        // His eye (white, 2x2) lies 3 and 4 pixels left of his middle facing left, right of it
        // facing right.
        assertEquals(0xFFFFFF, drawnAt(Game.player, -4, -12));
        settle();
    }

    @Test
    public void aTapWithTheEnemyPastTheSweepsReachLungesAtItWithTheStrongAttack() throws Exception {
        // 40 pixels off: his frame's attack box reaches 26, so only a lunge reaches the enemy.
        lungeHits(faceEnemy(3), -40, 0);
    }

    /** From dx, dy pixels off e, a tap of 5 takes the lunge (slot 1), which hurts e. */
    static void lungeHits(Unit e, int dx, int dy) throws Exception {
        GameStartTest.placeHero(e, dx, dy);
        // stats[37] is e's hit points throughout these tests.
        int hp = e.stats[37];
        tap(FIRE);
        for (int i = 0; i < 50 && Unit.phase != 7; i++) {
            Thread.sleep(10);
        }
        // Slot 1 is the lunge; any other slot means the tap took a sweep or nothing.
        assertEquals(1, Unit.currentMove);
        // Up to 2 s for the blow to land.
        for (int i = 0; i < 100 && e.stats[37] == hp; i++) {
            Thread.sleep(20);
        }
        assertTrue(e.stats[37] < hp);
        settle();
    }

    @Test
    public void facingDownATapWithTheEnemyPastTheSweepsReachLungesAndHitsIt() throws Exception {
        // 46 pixels below: past slot 0's box (32), in the lunge's (48).
        Unit e = faceEnemy(3);
        // First put 60 above e and turned down by the tap, which may step him; lungeHits then puts
        // him back at 46.
        GameStartTest.placeHero(e, 0, -60);
        tap(DOWN);
        settle();
        lungeHits(e, 0, -46);
    }

    /**
     * A lunge at the bomb enemy (given hit points to outlast every blow) 40 pixels off, then 5
     * pressed for ms once the hero pauses after it; the enemy's hit points after the lunge.
     */
    static int lungeThenPress(Unit e, int ms) throws Exception {
        e.stats[37] = 30;
        beside(e, -40);
        tap(FIRE);
        // Move 1 with subPhase 1 is the pause after the lunge, where the second press must start.
        for (int i = 0; i < 100 && !(Unit.currentMove == 1 && Unit.subPhase == 1); i++) {
            Thread.sleep(10);
        }
        // Read after the lunge, so a later drop comes from the follow-up blow alone.
        int hp = e.stats[37];
        Game.instance.keyPressed(FIRE);
        // 450 ms against 60 ms is what tells a held press from a tap.
        Thread.sleep(ms);
        Game.instance.keyReleased(FIRE);
        return hp;
    }

    /** Waits until e's hit points fall below hp and seen has held meanwhile; whether it held. */
    static boolean hitWhile(Unit e, int hp, java.util.function.BooleanSupplier seen)
            throws Exception {
        boolean held = false;
        // Up to 300 × 5 ms, 1.5 s; the short poll catches brief states such as the stun (state 6)
        // or move 3.
        for (int i = 0; i < 300 && !(held && e.stats[37] < hp); i++) {
            held |= seen.getAsBoolean();
            Thread.sleep(5);
        }
        return held;
    }

    @Test
    public void fireHeldInTheLungesPauseStepsAfterTheKnockedBackEnemyWithAChargedBlowThatStuns()
            throws Exception {
        Unit e = faceEnemy(3);
        int hp = lungeThenPress(e, 450);
        assertTrue(hitWhile(e, hp, () -> e.stats[14] == 6));
        assertTrue("hit points " + e.stats[37] + " of " + hp, e.stats[37] < hp);
        settle();
    }

    @Test
    public void fireLetGoInTheLungesPauseStepsAfterTheKnockedBackEnemyWithTheQuickBlow()
            throws Exception {
        Unit e = faceEnemy(3);
        int hp = lungeThenPress(e, 60);
        assertTrue(hitWhile(e, hp, () -> Unit.currentMove == 3));
        assertTrue("hit points " + e.stats[37] + " of " + hp, e.stats[37] < hp);
        settle();
    }

    @Test
    public void theBombsBlastHurtsTheHeroAtItsEdgeAndIsGoneOnceItEnds() throws Exception {
        Unit e = faceEnemy(3);
        beatDown(e);
        // The bomb it leaves: the hero keeps off it while its fuse burns (a touch kicks it).
        Unit bomb = Game.projectiles[0];
        beside(bomb, -60);
        // Up to 8 s for the bomb's stats[3] to reach 1; only then is the hero moved 20 pixels off,
        // into the blast.
        for (int i = 0; i < 400 && bomb.stats[3] != 1; i++) {
            Thread.sleep(20);
        }
        beside(bomb, -20);
        // One bomb: the hero's attack ending (Unit.finishTurn's resetToIdle) lays no second one.
        int health = Game.player.stats[13];
        int least = health;
        boolean second = false;
        // A nonzero stats[0] marks a pool slot in use, here and for orbs and effects.
        for (int i = 0; i < 200 && bomb.stats[0] != 0; i++) {
            least = Math.min(least, Game.player.stats[13]);
            second |= Game.projectiles[1].stats[0] != 0;
            Thread.sleep(20);
        }
        assertTrue(least < health);
        assertFalse(second);
        // A colour other than the one checked, 8 pixels above its place, means the bomb is no
        // longer drawn.
        assertTrue(0xF08020 != drawnAt(bomb, 0, -8));
        settle();
    }

    @Test
    public void fireTapsHitTheEnemyInFrontThroughTheFramesAttackBox() throws Exception {
        Unit e = faceEnemy(1);
        int hp = e.stats[37];
        // Three taps, so at least one lands within the frame's attack box.
        for (int i = 0; i < 3; i++) {
            tap(FIRE);
        }
        settle();
        assertTrue("hit points " + e.stats[37] + " of " + hp, e.stats[37] < hp);
    }

    @Test
    public void aFinisherFailsOnAWrongKeyAndDefeatsTheEnemyOnTheRightOne() throws Exception {
        Unit e = faceEnemy(1);
        assertTrue(hitUntilFinisher(e));
        assertEquals(0xF0F0F0, drawnAt(Game.player, -8, -49));
        // The view dims (Game.fadeLevel to 128) and is not hidden: his blue body shows at half
        // brightness under the prompt.
        for (int i = 0; i < 20 && Game.fadeLevel < 128; i++) {
            Thread.sleep(20);
        }
        assertEquals(0x183874, drawnAt(Game.player, 0, -8));
        // KEY_2 is the wrong key here; promptState 2 marks the failed prompt.
        tap(KEY_2);
        assertEquals(2, Game.promptState);
        // 800 ms for the failed finisher to end and the hero to leave phase 12.
        Thread.sleep(800);
        assertTrue(Unit.phase != 12);
        assertTrue(e.stats[37] > 0);
        settle();

        // A fresh level again, so the failed finisher leaves nothing behind.
        e = faceEnemy(1);
        assertTrue(hitUntilFinisher(e));
        // Fire is the right key; it ends in state 5, the defeat.
        tap(FIRE);
        Thread.sleep(300);
        settle();
        assertEquals(5, e.stats[14]);
    }

    @Test
    public void aMeleeEnemyChargesTheHeroAndItsAttackBoxLowersHisHealth() throws Exception {
        GameStartTest.freshLevel(1);
        Unit e = enemy(2);
        // Its x before the hero comes near: the charge must carry it left, toward him.
        int x = GameStartTest.at(e, false);
        beside(e, -50);
        int health = Game.player.stats[13];
        for (int i = 0; i < 60 && Game.player.stats[13] == health; i++) {
            Thread.sleep(50);
        }
        assertTrue(Game.player.stats[13] < health);
        assertTrue(GameStartTest.at(e, false) < x);
        settle();
    }

    @Test
    public void theShooterHitsTheHeroWhoStandsLevelWithItFortyPixelsOff() throws Exception {
        // Its attack timer (the level's first, timer 0) is its own: no level-start value frees it.
        GameStartTest.freshLevel(1);
        beside(enemy(1), -40);
        int health = Game.player.stats[13];
        for (int i = 0; i < 160 && Game.player.stats[13] == health; i++) {
            Thread.sleep(50);
        }
        assertTrue(Game.player.stats[13] < health);
        settle();
    }

    @Test
    public void aMeleeEnemyFacesUpAsItStepsUpToTheRowOfTheHeroAboveIt() throws Exception {
        GameStartTest.freshLevel(1);
        Unit e = enemy(2);
        int y = GameStartTest.at(e, true);
        // 50 pixels left and 12 above, so reaching him means stepping up a row.
        GameStartTest.placeHero(e, -50, -12);
        for (int i = 0; i < 60 && GameStartTest.at(e, true) == y; i++) {
            Thread.sleep(20);
        }
        assertTrue(GameStartTest.at(e, true) < y);
        assertEquals(0x102, e.stats[16]);
        settle();
    }

    @Test
    public void anEnemyBeatenToZeroHitPointsDiesDropsOrbsOnceAndLeavesPlay() throws Exception {
        Unit e = faceEnemy(2);
        beatDown(e);
        // Its orbs come on one update (pool slots taken that were free), and not again when the
        // hero's attack ends (Unit.finishTurn's resetToIdle on his hit group).
        boolean[] taken = new boolean[Game.orbs.length];
        int drops = 0;
        // Over 100 polls of 20 ms, 2 s; exactly one poll with a new slot means one drop.
        for (int t = 0; t < 100; t++) {
            boolean drop = false;
            // Under the lock, so no tick changes the pool in the middle of a scan.
            synchronized (Game.class) {
                for (int i = 0; i < Game.orbs.length; i++) {
                    drop |= !taken[i] && Game.orbs[i].stats[0] != 0;
                    taken[i] = Game.orbs[i].stats[0] != 0;
                }
            }
            drops += drop ? 1 : 0;
            Thread.sleep(20);
        }
        assertEquals(1, drops);
        assertFalse(Game.isSpriteActive(e.sprite));
        settle();
    }

    @Test
    public void aWaveAppearsInACutSceneIsClearedCountedAndSeenByItsTrigger() throws Exception {
        Unit spawner = heroBesideTheWave();
        boolean cutscene = false;
        for (int i = 0; i < 100 && !cutscene; i++) {
            // gameState 5 with lockInput 4 is the cut scene; polled every 10 ms so it is not
            // missed.
            cutscene = Game.gameState == 5 && Game.lockInput == 4;
            Thread.sleep(10);
        }
        assertTrue(cutscene);
        for (int i = 0; i < 100 && Game.gameState == 5; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, Game.gameState);
        // stats[17] counts the wave's enemies on screen, stats[19] those beaten, stats[20] the
        // first of them in Game.actors.
        assertTrue(spawner.stats[22] >= 0);
        for (int i = 0; i < 40 && spawner.stats[17] < 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(2, spawner.stats[17]);
        // Group 0 of size 2 must not count as cleared while its enemies stand.
        assertFalse(Game.isGroupCleared(0, 2));
        beatWave(spawner);
        for (int i = 0; i < 40 && spawner.stats[19] < 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(2, spawner.stats[19]);
        assertEquals(0, spawner.stats[17]);
        assertTrue(Game.isGroupCleared(0, 2));
        // What its kind-32 trigger then runs: ScriptTest.theClearedWaveRunsItsScript.
        settle();
    }

    @Test
    public void aBeatenWaveLeavesTheScreen() throws Exception {
        Unit spawner = heroBesideTheWave();
        // Both enemies out and the cut scene over before the hero starts hitting.
        for (int i = 0; i < 100 && (spawner.stats[17] < 2 || Game.gameState == 5); i++) {
            Thread.sleep(50);
        }
        beatWave(spawner);
        for (int i = 0; i < 40 && spawner.stats[19] < 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(2, spawner.stats[19]);
        settle();
        for (int i = spawner.stats[20]; i < spawner.stats[20] + 2; i++) {
            assertTrue(0xB04020 != drawnAt(Game.actors[i], 0, -8));
        }
    }

    /** Level 1 afresh with the hero beside its wave spawner (scriptObjects[0]), which it returns. */
    static Unit heroBesideTheWave() throws Exception {
        GameStartTest.freshLevel(1);
        Unit spawner = Game.scriptObjects[0];
        GameStartTest.placeHero(spawner, 32, 24);
        return spawner;
    }

    /** The hero beats the spawner's wave of two, standing left of each enemy in turn. */
    static void beatWave(Unit spawner) throws Exception {
        for (int i = spawner.stats[20]; i < spawner.stats[20] + 2; i++) {
            Unit e = Game.actors[i];
            // States 5 and 7 each end the taps on that enemy; at most 20 rounds each.
            for (int k = 0; k < 20 && e.stats[14] != 5 && e.stats[14] != 7; k++) {
                beside(e, -20);
                tap(RIGHT);
                tap(FIRE);
            }
        }
    }

    /** Holds key until done holds or ms pass. */
    static void holdUntil(int key, int ms, java.util.function.BooleanSupplier done) throws Exception {
        Game.instance.keyPressed(key);
        // The key is released whether done held or the time ran out.
        for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean()
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        Game.instance.keyReleased(key);
    }

    /** Level 1 afresh, the hero walked into the side-view room and standing; its enemy. */
    private static Unit intoTheSideViewRoom() throws Exception {
        GameStartTest.freshLevel(1);
        // Cell (32, 18) centred: 32 × 16 + 8 = 520, 18 × 16 + 8 = 296.
        GameStartTest.placeHero(null, 32 * 16 + 8, 18 * 16 + 8);
        Thread.sleep(100);
        // Mode 2 is the side view; he walks on to x 600, inside the room.
        holdUntil(RIGHT, 2000, () -> Game.mode == 2);
        holdUntil(RIGHT, 1500, () -> GameStartTest.at(Game.player, false) >= 600);
        settle();
        return enemy(4);
    }

    @Test
    public void inTheSideViewAJumpAttackHitsTheSideViewEnemyAndItStrikesBack() throws Exception {
        Unit e = intoTheSideViewRoom();
        assertEquals(2, e.stats[40]);
        beside(e, -20);
        Thread.sleep(100);
        // Waiting for the bar may let the scene move, so he is put back 20 pixels off after.
        HeroTest.awayFromTheBar();
        beside(e, -20);
        int hp = e.stats[37];
        int health = Game.player.stats[13];
        // Fire held in the jump winds up (attack slot 7); let go, the hero plunges (slot 8).
        Game.instance.keyPressed(KEY_2);
        // Phase 25 is the jump; fire is held only once he is in the air.
        for (int i = 0; i < 50 && Unit.phase != 25; i++) {
            Thread.sleep(10);
        }
        holdUntil(FIRE, 2000, () -> Unit.currentMove == 7);
        Game.instance.keyReleased(KEY_2);
        for (int i = 0; i < 100 && e.stats[37] == hp; i++) {
            Thread.sleep(20);
        }
        assertTrue(e.stats[37] < hp);
        for (int i = 0; i < 100 && Game.player.stats[13] == health; i++) {
            Thread.sleep(20);
        }
        assertTrue(Game.player.stats[13] < health);
        settle();
    }

    @Test
    public void inTheSideViewAJumpBesideTheEnemyPushesItFromUnderHimAndHeLands() throws Exception {
        Unit e = intoTheSideViewRoom();
        int ground = GameStartTest.at(e, true);
        // 12 pixels left of it, his feet are over it as he rises and falls.
        beside(e, -12);
        Game.instance.keyPressed(KEY_2);
        for (int i = 0; i < 50 && Unit.phase != 25; i++) {
            Thread.sleep(10);
        }
        Game.instance.keyReleased(KEY_2);
        // Landed when he leaves phase 25; up to 2 s.
        for (int i = 0; i < 100 && Unit.phase == 25; i++) {
            Thread.sleep(20);
        }
        assertEquals(ground, GameStartTest.at(Game.player, true));
        // At least 16 pixels left of him: pushed out from under his feet.
        assertTrue(GameStartTest.at(e, false) < GameStartTest.at(Game.player, false) - 16);
        settle();
    }

    @Test
    public void inStageThreeTheStrongAttackCostsEnergyAndItsShotHitsTheEnemy() throws Exception {
        GameStartTest.freshLevel(1);
        int first = Unit.stage;
        // Keypad 0 steps to the next stage; 8 taps at most.
        for (int i = 0; i < 8 && Unit.stage != 3; i++) {
            tap(KEY_0);
        }
        assertEquals(3, Unit.stage);
        Unit e = enemy(1);
        beside(e, -60);
        tap(RIGHT);
        settle();
        beside(e, -60);
        // Stat 2 is the energy the strong attack costs.
        int energy = Unit.getStatValue(Game.player, 2);
        int hp = e.stats[37];
        tap(FIRE);
        assertEquals(1, Unit.currentMove);
        assertTrue(Unit.getStatValue(Game.player, 2) < energy);
        boolean shot = false;
        for (int i = 0; i < 100 && e.stats[37] == hp; i++) {
            // A slot in use in the effects pool stands for the shot.
            for (int k = 0; k < Game.effects.length; k++) {
                shot |= Game.effects[k].stats[0] != 0;
            }
            Thread.sleep(20);
        }
        assertTrue(shot);
        assertTrue(e.stats[37] < hp);
        settle();
        // Unit.stage is static and shared, so it is stepped back to where it was.
        for (int i = 0; i < 8 && Unit.stage != first; i++) {
            tap(KEY_0);
        }
    }

    /**
     * Fire taps beside the closed room's east wall (column 17) while the screen repaints as often
     * as it can: a paint moves the sprites to screen coordinates and back, and the hero stays east
     * of the wall.
     */
    @Test
    public void aFightBesideAWallWhileTheScreenRepaintsKeepsTheHeroOnHisSide() throws Exception {
        GameStartTest.freshLevel(1);
        // Column 17 ends at pixel 287; with his 16-pixel box centred, x 297 leaves his left edge
        // at 289.
        GameStartTest.placeHero(null, 297, 120);
        // About 3 s: fire pressed every 100 rounds and let go 5 later, a repaint every round.
        for (int i = 0; i < 3000; i++) {
            if (i % 100 == 0) {
                Game.instance.keyPressed(FIRE);
            } else if (i % 100 == 5) {
                Game.instance.keyReleased(FIRE);
            }
            Game.instance.repaint();
            Thread.sleep(1);
        }
        // Read with the loop stopped and 100 ms for a paint under way to end.
        GloftSPAW.instance.pauseApp();
        Thread.sleep(100);
        int x = GameStartTest.at(Game.player, false);
        GloftSPAW.instance.startApp();
        assertTrue("x " + x, x > 288);
        settle();
    }

    @Test
    public void anEnemysHitThatTakesTheLastHealthStartsTheDeathPhase() throws Exception {
        GameStartTest.freshLevel(1);
        Unit e = enemy(2);
        beside(e, -30);
        // 1 << 14 is one unit in the 14-bit fixed-point scale, so any hit takes the last health.
        Game.player.stats[13] = 1 << 14;
        for (int i = 0; i < 60 && Unit.phase != 6; i++) {
            Thread.sleep(50);
        }
        assertEquals(6, Unit.phase);
        assertTrue(Game.player.stats[13] <= 0);
        // The death sequence (level flow) ends in its overlay; fire starts the level again.
        Unit dead = Game.player;
        // Overlay 8 with subPhase 5 is the end of the sequence; up to 6 s.
        for (int i = 0; i < 120 && !(Game.overlayId == 8 && Unit.subPhase == 5); i++) {
            Thread.sleep(50);
        }
        tap(FIRE);
        // A new player object marks the restarted level.
        for (int i = 0; i < 80 && (Game.player == dead || Unit.phase == 6); i++) {
            Thread.sleep(50);
        }
        assertTrue(Game.player != dead);
    }
}
