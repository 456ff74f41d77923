package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Test;

/**
 * Level 1 through gm2010: the checkpoint and the exit (kind 24), the door (kind 27), the pit's
 * death sequence, the saved progress on a new start, and the timers held while paused.
 */
public class LevelFlowTest {

    /**
     * Key codes as this test hands them to Game.instance.keyPressed and keyReleased.
     */
    private static final int UP = -1;
    private static final int DOWN = -2;
    private static final int RIGHT = -4;
    private static final int FIRE = -5;
    /**
     * 48 is the character '0', the value MIDP gives Canvas.KEY_NUM0.
     */
    private static final int KEY_0 = 48;

    private static int heroX() {
        return GameStartTest.at(Game.player, false);
    }

    private static int heroY() {
        return GameStartTest.at(Game.player, true);
    }

    /** Level 1 afresh, the hero at pixel x, y, with no checkpoint kept from an earlier test. */
    private static void start(int x, int y) throws Exception {
        GameStartTest.freshLevel(1);
        GameStartTest.placeHero(null, x, y);
        // Lets the game run for a while at the new spot before any key is pressed.
        Thread.sleep(100);
    }

    /** Holds key until done holds or ms pass. */
    private static boolean holdUntil(int key, java.util.function.BooleanSupplier done, int ms) throws Exception {
        Game.instance.keyPressed(key);
        // The key is released in finally, so a wait that throws never leaves it held for the next
        // test.
        try {
            return waitFor(done, ms);
        } finally {
            Game.instance.keyReleased(key);
        }
    }

    /** The hero may have taken a step on the key still held when the level started. */
    private static void assertNear(int expected, int actual) {
        // Under 12 pixels off stays within the 16-pixel cell the hero should be in.
        assertTrue("at " + actual, Math.abs(actual - expected) < 12);
    }

    /**
     * Polls every 20 ms, so it may run up to about 20 ms past the deadline. The last check comes
     * after the deadline, so a condition that turns true during the final sleep still counts.
     */
    private static boolean waitFor(java.util.function.BooleanSupplier done, int ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    @After
    public void forgetProgress() throws Exception {
        // Clears the checkpoint flag and its record so no test starts from another's progress.
        // deleteRecordStore throws when no store exists, which is the usual case, so that throw is
        // ignored.
        Game.savedState = false;
        try {
            RecordStore.deleteRecordStore(Game.STORE);
        } catch (Exception e) {
        }
    }

    @Test
    public void theExitLeadsToLevel2AtItsStart() throws Exception {
        start(260, 72);
        // On failure the message gives the phase and position the hero stopped at.
        assertTrue("phase " + Unit.phase + " at " + heroX() + "," + heroY(), holdUntil(DOWN, () -> Settings.currentLevel == 2, 3000));
        // x is exact at level 2's start; y is only near, because DOWN is still held on arrival.
        assertEquals(72, heroX());
        assertNear(56, heroY());
    }

    @Test
    public void theDoorFadesAndTheHeroComesOutInTheRoom() throws Exception {
        start(216, 56);
        Thread.sleep(200);
        Game.instance.keyPressed(UP);
        Game.instance.keyReleased(UP);
        // The fade out must start before the fade in. The hero is moved in between, so the
        // position checks come after the fade in begins.
        assertTrue(waitFor(() -> Game.outTransition != 0, 1000));
        assertTrue(waitFor(() -> Game.inTransition != 0, 2000));
        assertEquals(248, heroX());
        assertEquals(56, heroY());
        // The room is only reached once both the fade in and the fade level are back to 0.
        assertTrue(waitFor(() -> Game.inTransition == 0 && Game.fadeLevel == 0, 2000));
    }

    @Test
    public void levels2DoorLeadsIntoLevel1sRoom() throws Exception {
        GameStartTest.freshLevel(2);
        GameStartTest.placeHero(null, 136, 56);
        Thread.sleep(200);
        Game.instance.keyPressed(UP);
        Game.instance.keyReleased(UP);
        assertTrue(waitFor(() -> Settings.currentLevel == 1, 2000));
        // This is the same room spot (248, 56) that level 1's own door leads to.
        assertEquals(248, heroX());
        assertEquals(56, heroY());
        assertTrue(waitFor(() -> Game.inTransition == 0 && Game.fadeLevel == 0, 2000));
    }

    /**
     * Runs the hero along row 7 into the pit at (12, 7): the walk turns into a run, the run hops
     * at the pit's edge, the hop stops at the wall behind and lands in it. Fire on the death
     * overlay continues.
     */
    private static void dieAndContinue() throws Exception {
        // Pixel (88, 120) is cell (5, 7), seven cells left of the pit at (12, 7) on the same row.
        GameStartTest.placeHero(null, 88, 120);
        // Phase 6 is the dying phase that continueAfterDeath waits on.
        assertTrue("at " + heroX(), holdUntil(RIGHT, () -> Unit.phase == 6, 3000));
        assertTrue(Game.isPit(heroX(), heroY()));
        continueAfterDeath();
    }

    /** The death overlay comes up; fire on it starts the level again with a new hero, full health. */
    private static void continueAfterDeath() throws Exception {
        // The 6 s covers the whole death sequence up to overlay 8.
        assertTrue(waitFor(() -> Game.overlayId == 8 && Unit.phase == 6 && Unit.subPhase == 5, 6000));
        // The dead hero is kept so its replacement can be told apart by identity.
        Unit dead = Game.player;
        Game.instance.keyPressed(FIRE);
        Game.instance.keyReleased(FIRE);
        // The level starts again with a new hero.
        assertTrue(waitFor(() -> Game.player != dead && Game.player != null && Unit.phase != 6, 4000));
        Thread.sleep(100);
        // Stat 0 is health; a new hero starts with it at its maximum.
        assertEquals(Unit.getStatMax(Game.player, 0), Unit.getStatValue(Game.player, 0));
    }

    @Test
    public void afterDeathTheHeroGoesOnFromTheCheckpoint() throws Exception {
        start(136, 72);
        // Holding up from (136, 72) walks onto the checkpoint, which sets Game.savedState.
        assertTrue(holdUntil(UP, () -> Game.savedState, 2000));
        assertEquals(136, heroX());
        assertNear(72, heroY());
        dieAndContinue();
        // These are exact, since the respawn sets the position and no key is held.
        assertEquals(136, heroX());
        assertEquals(72, heroY());
        // A fresh start of the level is not moved by the checkpoint.
        GameStartTest.freshLevel(1);
        assertEquals(72, heroX());
    }

    @Test
    public void withNoCheckpointDeathStartsTheLevelAgain() throws Exception {
        start(72, 56);
        dieAndContinue();
        assertEquals(1, Settings.currentLevel);
        assertEquals(72, heroX());
        assertEquals(56, heroY());
    }

    /**
     * The side-view enemy takes the hero's last health in the side view; fire on the death
     * overlay starts the level again, in the top-down view.
     */
    @Test
    public void aDeathInTheSideViewContinuesWithFire() throws Exception {
        // Pixel (520, 296) is the middle of cell (32, 18).
        start(32 * 16 + 8, 18 * 16 + 8);
        assertTrue(holdUntil(RIGHT, () -> Game.mode == 2, 2000));
        // The enemy is placed only once the hero has settled at y 320 in phase 0.
        assertTrue(waitFor(() -> Unit.phase == 0 && heroY() == 320, 2000));
        Unit e = CombatTest.enemy(4);
        // 1 << 14 is one point of health in these 14-bit fixed-point stats, so a single touch
        // kills.
        Game.player.stats[13] = 1 << 14;
        CombatTest.beside(e, -15);
        continueAfterDeath();
        // Mode 0 is the top-down view, and x 72 is the level's start.
        assertEquals(0, Game.mode);
        assertEquals(72, heroX());
    }

    /** A new start continues from the saved checkpoint, where keypad 0 swaps the stage. */
    @Test
    public void afterAContinueKeypadZeroSwapsTheStage() throws Exception {
        start(136, 72);
        assertTrue(holdUntil(UP, () -> Game.savedState, 2000));
        // The stage is recorded so the swap can be seen and undone.
        int stage = Unit.stage;
        // A new start owns no stage (Unit.flags 0) until the saved record gives them.
        GloftSPAW.instance.pauseApp();
        Unit.flags = 0;
        Game.instance.init();
        GloftSPAW.instance.startApp();
        Thread.sleep(200);
        assertEquals(136, heroX());
        Game.instance.keyPressed(KEY_0);
        Game.instance.keyReleased(KEY_0);
        assertTrue(waitFor(() -> Unit.stage != stage, 500));
        // Back to the first stage for the tests after.
        for (int i = 0; i < 7 && Unit.stage != stage; i++) {
            Game.instance.keyPressed(KEY_0);
            Game.instance.keyReleased(KEY_0);
            Thread.sleep(150);
        }
    }

    @Test
    public void aNewStartContinuesFromTheSavedExit() throws Exception {
        start(260, 72);
        // 7 << 14 = 114688 takes seven whole points off health.
        int health = Game.player.stats[13] - (7 << 14);
        Game.player.stats[13] = health;
        Game.inventory[5] = 3;
        assertTrue(holdUntil(DOWN, () -> Settings.currentLevel == 2, 3000));
        // What the game held is gone on a new start, but for the saved record.
        GameStartTest.freshLevel(1);
        // The slot is cleared so that only the saved record can bring back its 3.
        Game.inventory[5] = 0;
        GloftSPAW.instance.pauseApp();
        Game.instance.init();
        GloftSPAW.instance.startApp();
        Thread.sleep(200);
        assertEquals(2, Settings.currentLevel);
        assertEquals(72, heroX());
        assertEquals(health, Game.player.stats[13]);
        assertEquals(3, Game.inventory[5]);
        // Emptied again so later tests start without these items.
        Game.inventory[5] = 0;
    }

    /** Walks the hero up onto the touch trigger (kind 30) at (10, 2). */
    private static void touchTrigger() throws Exception {
        // Pixel (168, 72) is cell (10, 4), two cells below the trigger.
        GameStartTest.placeHero(null, 168, 72);
        Unit touch = Game.units[Game.findUnitIndex(30, 14)];
        // stats[5] turns 1 once the trigger is touched.
        assertTrue(holdUntil(UP, () -> touch.stats[5] == 1, 1500));
    }

    @Test
    public void theTouchTriggerShutsTheDoorsAndHoldsTheTimersUnlessACheckpointIsSaved() throws Exception {
        start(136, 72);
        assertTrue(holdUntil(UP, () -> Game.savedState, 2000));
        touchTrigger();
        // With a checkpoint saved, the timers keep running.
        assertTrue(!Game.pausedFlag);
        // Drops the checkpoint in the middle of the test so the second touch runs without one.
        forgetProgress();
        start(136, 72);
        touchTrigger();
        assertTrue(Game.pausedFlag);
        Unit timed = Game.units[Game.findUnitIndex(23, 13)];
        int held = Game.timerValue(timed.stats[7]);
        // The door answers up with hint 3 and no fade.
        GameStartTest.placeHero(null, 216, 56);
        Thread.sleep(200);
        Game.instance.keyPressed(UP);
        Game.instance.keyReleased(UP);
        Thread.sleep(300);
        assertEquals(0, Game.outTransition);
        assertEquals(3, Game.hintId);
        // The timer still holds the value it had before the door was tried.
        assertEquals(held, Game.timerValue(timed.stats[7]));
    }

    @Test
    public void pauseHoldsTheTimedTrigger() throws Exception {
        start(72, 56);
        Unit timed = Game.units[Game.findUnitIndex(23, 13)];
        GloftSPAW.instance.pauseApp();
        int held = Game.timerValue(timed.stats[7]);
        Thread.sleep(400);
        assertEquals(held, Game.timerValue(timed.stats[7]));
        GloftSPAW.instance.startApp();
        Thread.sleep(300);
        // At least 200 of the 300 ms slept must count once play resumes.
        assertTrue(Game.timerValue(timed.stats[7]) > held + 200);
    }
}
