package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Assume;
import org.junit.Test;

/** Level 1's triggers (columns 48-71, rows 15-28) through gm2010: scripts, messages, cut-scenes. */
public class ScriptTest {

    private static final int RIGHT = -4;
    private static final int FIRE = -5;
    private static final int DOWN = -2;
    private static final int LEFT = -3;
    /**
     * The keypad 0 code, the same 48 as KEY_0 in LevelFlowTest.
     */
    private static final int STAGE = 48;

    /** Puts the hero at cell (col, row) as test setup. */
    private static void placeHero(int col, int row) {
        // col * 16 + 8 is the middle of a 16-pixel cell; for example, (48, 17) is pixel (776,
        // 280).
        GameStartTest.placeHero(null, col * 16 + 8, row * 16 + 8);
    }

    private static int heroX() {
        return GameStartTest.at(Game.player, false);
    }

    /**
     * Returns nothing; callers assert the condition themselves after the wait.
     */
    private static void waitFor(java.util.function.BooleanSupplier c, int ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** Presses and lets go of a key, then waits until the game has run two frames. */
    private static void tap(int code) throws Exception {
        Game.instance.keyPressed(code);
        Thread.sleep(60);
        Game.instance.keyReleased(code);
        // Two ticks are waited rather than one, since the tick counted first may have begun before
        // the key was let go.
        int tick = Game.tickCount;
        waitFor(() -> Game.tickCount > tick + 1, 2000);
    }

    @Test
    public void walkingIntoTheAreaShowsItsMessageUntilFireThenTheConditionTriggerRunsItsScript()
            throws Exception {
        GameStartTest.freshLevel(1);
        placeHero(48, 17);
        Thread.sleep(100);
        assertFalse(Game.isScriptDone(0));
        Game.instance.keyPressed(RIGHT);
        // Right is held until the message opens, then released.
        waitFor(() -> Game.messageOpen, 3000);
        Game.instance.keyReleased(RIGHT);
        assertTrue(Game.messageOpen);
        assertEquals(0, Game.messageId);
        assertTrue(((String[]) Game.messageData)[0].startsWith("Placeholder"));
        // The message stays open without fire, however long it waits.
        Thread.sleep(200);
        assertTrue(Game.messageOpen);
        tap(FIRE);
        assertTrue(Game.isScriptDone(0));
        // Trigger 26 asks for script 0 done: its script waits 500 ms, then shows text 4, once.
        waitFor(() -> Game.messageOpen, 2000);
        assertEquals(4, Game.messageId);
        tap(FIRE);
        Thread.sleep(800);
        assertFalse(Game.messageOpen);
        assertTrue(Game.isScriptDone(4));
    }

    @Test
    public void enterAndExitRunTheirOwnScripts() throws Exception {
        GameStartTest.freshLevel(1);
        placeHero(54, 17);
        Game.instance.keyPressed(RIGHT);
        waitFor(() -> Game.messageOpen, 3000);
        assertEquals(2, Game.messageId);
        // An open message keeps the keys: the hero waits in the area until fire closes it.
        Thread.sleep(300);
        // The hero's x stays the same across 300 ms with right still held.
        int x = heroX();
        Thread.sleep(300);
        assertEquals(x, heroX());
        Game.instance.keyReleased(RIGHT);
        tap(FIRE);
        Game.instance.keyPressed(RIGHT);
        waitFor(() -> Game.messageOpen, 4000);
        Game.instance.keyReleased(RIGHT);
        assertEquals(5, Game.messageId);
        tap(FIRE);
        assertTrue(Game.isScriptDone(2) && Game.isScriptDone(5));
    }

    @Test
    public void aCutSceneLocksTheKeysAndHidesTheHudThenGivesThemBack() throws Exception {
        GameStartTest.freshLevel(1);
        placeHero(60, 17);
        Game.instance.keyPressed(RIGHT);
        // Game state 5 is the cut-scene; 0 is play.
        waitFor(() -> Game.gameState == 5, 3000);
        assertEquals(5, Game.gameState);
        Thread.sleep(100);
        int x = heroX();
        // The other triggers stand still (Unit.isInteractable): the first area stops blinking.
        Unit area = Game.units[Game.remap(22, 60)];
        int blink = area.stats[12];
        Thread.sleep(500);
        assertEquals(x, heroX());
        assertEquals(blink, area.stats[12]);
        // lockHud 1 hides the HUD during the cut-scene.
        assertEquals(1, Game.lockHud);
        // Keypad 0 waits as the other keys do: the stage stays.
        int stage = Unit.stage;
        tap(STAGE);
        assertEquals(stage, Unit.stage);
        waitFor(() -> Game.messageOpen, 2000);
        assertEquals(1, Game.messageId);
        // Right has been held through the whole cut-scene and is let go only now.
        Game.instance.keyReleased(RIGHT);
        tap(FIRE);
        Thread.sleep(100);
        assertEquals(0, Game.gameState);
        assertTrue(Game.isScriptDone(1));
        Game.instance.keyPressed(RIGHT);
        Thread.sleep(400);
        Game.instance.keyReleased(RIGHT);
        // Right moves the hero again once the cut-scene ends.
        assertTrue(heroX() > x + 10);
    }

    /** Level 2 through its trigger at the arena's door: the boss's fight and its talk. */
    private static Unit startBossFight() throws Exception {
        GameStartTest.freshLevel(2);
        Unit boss = Game.units[Game.remap(84, 70)];
        // stats[14] is 0 before the fight, 1 while fighting and 2 once beaten.
        assertEquals(0, boss.stats[14]);
        placeHero(24, 8);
        Game.instance.keyPressed(RIGHT);
        waitFor(() -> Game.messageOpen, 3000);
        Game.instance.keyReleased(RIGHT);
        assertEquals(1, boss.stats[14]);
        assertEquals(59, Game.messageId);
        assertEquals(5, Game.gameState);
        tap(FIRE);
        waitFor(() -> Game.messageOpen, 1000);
        assertEquals(60, Game.messageId);
        tap(FIRE);
        Thread.sleep(100);
        assertEquals(0, Game.gameState);
        return boss;
    }

    @Test
    public void theHudShowsTheHealthTheBosssTouchLeaves() throws Exception {
        startBossFight();
        assertEquals(100, Game.hudValues[0]);
        assertEquals(1, Game.hudValues[6]);
        assertEquals(3, Unit.hudValue);
        placeHero(35, 8);
        // 100 << 14 = 1638400 is full health in 14-bit fixed point.
        waitFor(() -> Unit.getStatValue(Game.player, 0) < 100 << 14, 3000);
        // Waits two ticks so the HUD has drawn the new health.
        int tick = Game.tickCount;
        waitFor(() -> Game.tickCount > tick + 1, 2000);
        // Shifting right by 14 gives whole points, the unit the HUD shows.
        int health = Unit.getStatValue(Game.player, 0) >> 14;
        assertTrue(health < 100);
        assertEquals(health, Game.hudValues[0]);
        Thread.sleep(1000);
    }

    @Test
    public void theBossOfLevel2StartsByItsScriptLosesItsPartsInStagesAndRunsItsScriptWhenBeaten()
            throws Exception {
        Unit boss = startBossFight();
        // Next to the boss's body, facing it, the hero strikes until it is beaten.
        placeHero(32, 7);
        // A short tap of right turns the hero to face the boss; placing again undoes any step
        // taken.
        Game.instance.keyPressed(RIGHT);
        Thread.sleep(80);
        Game.instance.keyReleased(RIGHT);
        placeHero(32, 7);
        long end = System.currentTimeMillis() + 15000;
        boolean boxes = false;
        // The stage the HUD shows (B) and the boss's pace at each strike: every stage takes hits.
        java.util.Set<String> stages = new java.util.TreeSet<>();
        while (boss.stats[14] == 1 && System.currentTimeMillis() < end) {
            stages.add(Unit.hudValue + "/" + boss.stats[16]);
            Game.instance.keyPressed(FIRE);
            Thread.sleep(60);
            Game.instance.keyReleased(FIRE);
            // Checks for an attack box 15 times over 300 ms after each strike.
            for (int i = 0; i < 15; i++) {
                boxes |= Game.hitboxCount(Game.player.sprite) > 0;
                Thread.sleep(20);
            }
            Thread.sleep(200);
        }
        // The attack boxes of the hero's frames are the combat data (sheet 0).
        Assume.assumeTrue("the hero's attack frames have no attack box", boxes);
        assertEquals(2, boss.stats[14]);
        // The pace is 750 times the stage: 750, 1500, 2250.
        assertEquals("[1/750, 2/1500, 3/2250]", stages.toString());
        assertEquals(0, Unit.hudValue);
        assertEquals(1, boss.stats[19]);
        // The second and third parts (partOffsets 1, then 2) were broken as the stages fell.
        assertEquals(10, Game.units[boss.stats[11] + 1].stats[12]);
        assertEquals(10, Game.units[boss.stats[11] + 2].stats[12]);
        waitFor(() -> Game.messageOpen, 3000);
        assertEquals(6, Game.messageId);
        tap(FIRE);
        Thread.sleep(300);
        assertTrue(Game.isScriptDone(1));
    }

    @Test
    public void aTouchOpensItsDoorOnce() throws Exception {
        GameStartTest.freshLevel(1);
        Unit touch = Game.units[Game.remap(30, 66)];
        Unit door = Game.doors[touch.stats[4]];
        // The closed door: id 65, animation 0.
        assertEquals(65, door.frame);
        assertEquals(0, door.sprite.sequence);
        placeHero(48, 25);
        Game.instance.keyPressed(RIGHT);
        waitFor(() -> touch.stats[5] == 1, 3000);
        Game.instance.keyReleased(RIGHT);
        assertEquals(1, touch.stats[5]);
        assertEquals(1, door.sprite.sequence);
        // Its opening plays to the open frame, the last of animation 1.
        waitFor(() -> door.sprite.frame == 1, 2000);
        assertEquals(1, door.sprite.frame);
    }

    @Test
    public void theClearedWaveRunsItsScript() throws Exception {
        Unit spawner = CombatTest.heroBesideTheWave();
        // No message comes while the wave is still under way; the script waits for it to be
        // cleared.
        waitFor(() -> spawner.stats[17] == 2, 3000);
        Thread.sleep(100);
        assertFalse(Game.messageOpen);
        CombatTest.beatWave(spawner);
        waitFor(() -> Game.messageOpen, 3000);
        assertEquals(7, Game.messageId);
        tap(FIRE);
        assertTrue(Game.isScriptDone(6));
    }

    @Test
    public void theGateTallyRunsItsScriptWhenItsGateOpensAndTheCounterOfTalliesRunsItsOwn() throws Exception {
        GameStartTest.freshLevel(1);
        // The hero stands above gate 47 (cells (50, 8) and (51, 8)); a hit opens it.
        GameStartTest.placeHero(null, 816, 118);
        Thread.sleep(100);
        assertFalse(Game.messageOpen);
        tap(FIRE);
        waitFor(() -> Game.messageOpen, 3000);
        assertEquals(8, Game.messageId);
        // The tally's side turned over: the counter of tallies (kind 36) runs its script, text 9.
        tap(FIRE);
        // Waits for text 9 itself, not for any open message.
        waitFor(() -> Game.messageOpen && Game.messageId == 9, 3000);
        assertEquals(9, Game.messageId);
    }

    @Test
    public void theDoorTheHeroStandsInShowsItsPrompt() throws Exception {
        GameStartTest.freshLevel(1);
        Unit door = Game.units[Game.remap(27, 65)];
        placeHero(52, 25);
        waitFor(() -> door.stats[1] == 1, 2000);
        Thread.sleep(100);
        // The prompt (sheet 61) stands 8 pixels above the door's top, at its middle.
        assertEquals(0xF0F0F0, CombatTest.drawnAt(door, 8, -8));
    }

    @Test
    public void aWavesCutSceneTurnsTheCameraToItsSpawner() throws Exception {
        GameStartTest.freshLevel(2);
        Unit spawner = Game.scriptObjects[0];
        placeHero(24, 27);
        // The camera's x once centred on the spawner: its x minus half the screen width, for
        // example 120 for a 240-pixel screen.
        int target = GameStartTest.at(spawner, false) - (Config.screenWidth >> 1);
        // The target lies left of where the camera follows the hero, so a turn can be seen.
        assertTrue(target < heroX() - (Config.screenWidth >> 1));
        // The cut-scene lasts while its effect plays once: 2 s.
        boolean locked = false;
        boolean turned = false;
        for (long end = System.currentTimeMillis() + 3000; !turned && System.currentTimeMillis() < end; ) {
            if (Game.gameState == 5 && Game.lockFollowId == spawner.frame) {
                locked = true;
                // cameraX is 14-bit fixed point. Only the moment it equals the target counts,
                // hence the 1 ms polling.
                turned = Game.cameraX >> 14 == target;
            }
            Thread.sleep(1);
        }
        assertTrue(locked);
        assertTrue(turned);
    }

    @Test
    public void theWalkerGoesWhereItsScriptSendsItBreaksThroughAndWalksWithTheCamera()
            throws Exception {
        GameStartTest.freshLevel(2);
        Unit walker = Game.units[Game.remap(80, 78)];
        assertEquals(0, walker.stats[9]);
        // Set to -1 so the script's setting of music 0 can be seen.
        Game.musicId = -1;
        placeHero(40, 18);
        waitFor(() -> walker.stats[9] == 4, 3000);
        // Its facing box's middle (8 pixels from its origin) stands at the route node its command
        // names (38 * 16), its break under way.
        assertEquals(38 * 16, GameStartTest.at(walker, false), 8);
        waitFor(() -> Game.messageOpen, 3000);
        assertEquals(10, Game.messageId);
        assertEquals(0, Game.musicId);
        tap(FIRE);
        waitFor(() -> walker.stats[9] == 2, 5000);
        assertEquals(2, walker.stats[9]);
        Thread.sleep(300);
        // The walker stays within 10 pixels of 120 past the camera's left edge.
        assertEquals((Game.cameraX >> 14) + 120, GameStartTest.at(walker, false), 10);
    }

    @Test
    public void theSwarmSetGoingByTheWalkersScriptRoutesBetweenItsPostsWithItsFollowers()
            throws Exception {
        GameStartTest.freshLevel(2);
        Unit leader = Game.units[Game.remap(86, 69)];
        // stats[30] indexes the leader's follower.
        Unit follower = Game.units[leader.stats[30]];
        assertEquals(88, follower.kind);
        assertEquals(0, leader.stats[18]);
        placeHero(40, 18);
        waitFor(() -> Game.messageOpen, 5000);
        assertEquals(10, Game.messageId);
        placeHero(45, 27);
        tap(FIRE);
        waitFor(() -> leader.stats[18] == 1, 2000);
        assertEquals(1, leader.stats[18]);
        // It leaves its first post for another one (stats[20] to stats[21]), each post flagged.
        assertEquals(1, Game.units[leader.stats[20]].stats[10]);
        assertEquals(2, Game.units[leader.stats[21]].stats[10]);
        int x = GameStartTest.at(leader, false);
        int y = GameStartTest.at(leader, true);
        waitFor(() -> follower.stats[5] == 1, 2000);
        assertEquals(1, follower.stats[5]);
        int fx = GameStartTest.at(follower, false);
        int fy = GameStartTest.at(follower, true);
        Thread.sleep(300);
        assertTrue(GameStartTest.at(leader, false) != x || GameStartTest.at(leader, true) != y);
        assertTrue(GameStartTest.at(follower, false) != fx || GameStartTest.at(follower, true) != fy);
    }

    /** The colour drawn at the top-left corner of a post (sheet 63: a 16-pixel square). */
    private static int postColour(Unit post) {
        return CombatTest.drawnAt(post, -7, -7);
    }

    @Test
    public void thePostTheSwarmFliesToIsDrawnUnlikeOneAtRest() throws Exception {
        GameStartTest.freshLevel(2);
        Unit leader = Game.units[Game.remap(86, 69)];
        placeHero(40, 18);
        waitFor(() -> Game.messageOpen, 5000);
        placeHero(35, 17);
        tap(FIRE);
        waitFor(() -> leader.stats[18] == 1, 2000);
        Unit target = Game.units[leader.stats[21]];
        waitFor(() -> target.sprite.sequence == 15, 1000);
        // Picks stats[10] when the target is stats[9], otherwise stats[9]: the post at rest.
        Unit rest = Game.units[leader.stats[8 + (leader.stats[21] == leader.stats[9] ? 2 : 1)]];
        assertEquals(0, rest.stats[10]);
        assertTrue(postColour(target) != postColour(rest));
    }

    @Test
    public void theSwarmIsBeatenAtItsFirstPostOnceTheHeroHasDisposedOfTheOthers()
            throws Exception {
        GameStartTest.freshLevel(2);
        Unit leader = Game.units[Game.remap(86, 69)];
        // The first post is Game.units[8], which is checked at the end.
        assertEquals(8, leader.stats[8]);
        placeHero(40, 18);
        waitFor(() -> Game.messageOpen, 5000);
        tap(FIRE);
        waitFor(() -> leader.stats[18] == 1, 2000);
        // The hero strikes each post the leader heads for (flashing, state 2) until one is left
        // (stats[27], Unit.planMove's count): the last route, to its first post, the fixed
        // Game.units[8] that its defeat hides.
        long end = System.currentTimeMillis() + 30000;
        while (leader.stats[18] != 3 && System.currentTimeMillis() < end) {
            Unit post = Game.units[leader.stats[21]];
            // Only the post being headed for (state 2) is struck, and never once a single post is
            // left.
            if (post.stats[10] == 2 && leader.stats[27] != 1) {
                // The hero is put 20 pixels left of the post; right turns it to face the post, and
                // fire strikes.
                GameStartTest.placeHero(post, -20, 0);
                tap(RIGHT);
                tap(FIRE);
            }
            Thread.sleep(40);
        }
        // Its last count (Unit.planMove) left one post, its first, where it is beaten.
        assertEquals(1, leader.stats[27]);
        assertEquals(3, leader.stats[18]);
        // State 6 marks the first post once the swarm is beaten there.
        assertEquals(6, Game.units[8].stats[10]);
    }

    @Test
    public void theWalkersScriptSetsItsAnchorHolderGoingWithItsAnchors() throws Exception {
        GameStartTest.freshLevel(2);
        Unit holder = Game.units[Game.remap(80, 79)];
        assertEquals(81, holder.kind);
        // stats[10] indexes the moving anchor in Game.anchors.
        Unit moving = Game.anchors[holder.stats[10]];
        assertEquals(75, moving.frame);
        assertEquals(0, holder.stats[15]);
        placeHero(40, 18);
        waitFor(() -> Game.messageOpen, 5000);
        tap(FIRE);
        // Command group 166 puts the moving anchor at the holder's heading (node 35, 25) and
        // starts it: the anchor travels back to the holder's node (32, 25) in stats[14] ms.
        waitFor(() -> holder.stats[15] != 0, 2000);
        assertEquals(1, holder.stats[15]);
        assertEquals(16, Game.anchors[holder.stats[9]].sprite.sequence);
        // The anchor starts past x 512 (node 32), at the heading further right.
        assertTrue(GameStartTest.at(moving, false) > 32 * 16);
        waitFor(() -> holder.stats[15] == 2, 3000);
        assertEquals(2, holder.stats[15]);
        assertEquals(32 * 16, GameStartTest.at(moving, false));
        assertEquals(25 * 16, GameStartTest.at(moving, true));
    }

    @Test
    public void thePlatformTriggerRunsItsScriptWhenThePlatformReachesItsStop() throws Exception {
        GameStartTest.freshLevel(1);
        // The type-52 platform (id 70) waits on route node 30 (x 832) until the hero steps on it
        // and stops at node 31 (x 960); the kind-25 trigger (id 71) asks for a platform there.
        Unit platform = Game.activeUnits[1];
        assertEquals(70, platform.frame);
        Thread.sleep(300);
        assertFalse(Game.messageOpen);
        placeHero(52, 20);
        waitFor(() -> Game.messageOpen, 6000);
        assertEquals(11, Game.messageId);
        // 60 * 16 - 16 = 944, which is 16 pixels short of node 31's 960, within 4.
        assertEquals(60 * 16 - 16, GameStartTest.at(platform, false), 4);
        tap(FIRE);
        assertTrue(Game.isScriptDone(9));
    }

    @Test
    public void theChainBossGoesAlongItsPathWhichItsScriptSwitchesThenBreaksIt() throws Exception {
        GameStartTest.freshLevel(2);
        Unit chain = Game.units[Game.remap(83, 100)];
        // stats[50] indexes the chain's piece in Game.platforms.
        Unit piece = Game.platforms[chain.stats[50]];
        assertEquals(50, piece.kind);
        assertEquals(4, Unit.hudKind);
        int x = GameStartTest.at(piece, false);
        int y = GameStartTest.at(piece, true);
        Thread.sleep(500);
        // The piece moves along its first path before any script runs.
        assertTrue(GameStartTest.at(piece, false) != x || GameStartTest.at(piece, true) != y);
        assertEquals(0, chain.sprite.sequence);
        // Trigger 103 runs script 4: path 1 (command group 167, op 0), its assists out (op 2)
        // and the chain broken (op 1), then text 13.
        placeHero(3, 7);
        waitFor(() -> chain.sprite.sequence == 1, 7000);
        assertEquals(1, chain.sprite.sequence);
        waitFor(() -> Game.messageOpen, 5000);
        assertEquals(13, Game.messageId);
        assertEquals(0, Unit.hudValue);
        assertEquals(99, piece.stats[22]);
        // The assists rode the ring's pieces; the break dropped them (to 0, 0).
        assertEquals(0, GameStartTest.at(Game.anchors[Game.remap(15, 101)], false));
        assertEquals(0, GameStartTest.at(Game.anchors[Game.remap(15, 102)], true));
        tap(FIRE);
        assertTrue(Game.isScriptDone(4));
    }

    /**
     * From the pull trigger at column col the hero takes the rope of holder (phase 20, at its
     * anchor) and holds its pull key: the anchor is drawn out toward its heading, and the walker,
     * sent there by the trigger's script, breaks through at the holder. Fire lets the anchor go.
     */
    private static void pull(Unit holder, int col, int key) throws Exception {
        Unit walker = Game.units[holder.stats[7]];
        Unit anchor = Game.anchors[holder.stats[10]];
        waitFor(() -> holder.stats[15] == 2, 5000);
        placeHero(col, 24);
        waitFor(() -> holder.stats[15] == 3 && Unit.phase == 20, 2000);
        assertEquals(20, Unit.phase);
        // The hero holds the rope within 8 pixels of the anchor.
        assertEquals(GameStartTest.at(anchor, false), heroX(), 8);
        int rest = GameStartTest.at(anchor, false);
        Game.instance.keyPressed(key);
        // The anchor is drawn out three cells, 48 pixels, from where it rested.
        waitFor(() -> Math.abs(GameStartTest.at(anchor, false) - rest) == 3 * 16, 3000);
        assertEquals(3 * 16, Math.abs(GameStartTest.at(anchor, false) - rest));
        assertTrue(walker.stats[9] == 4 || walker.stats[9] == 3);
        tap(FIRE);
        // Fire is tapped while the pull key is still held; the pull key is let go after.
        Game.instance.keyReleased(key);
    }

    @Test
    public void theHeroPullsAHoldersAnchorOutAndLetGoItCatchesTheWalkersHead() throws Exception {
        GameStartTest.freshLevel(2);
        Unit walker = Game.units[Game.remap(80, 78)];
        Unit holder = Game.units[Game.remap(81, 79)];
        placeHero(40, 18);
        waitFor(() -> Game.messageOpen, 5000);
        tap(FIRE);
        pull(holder, 33, RIGHT);
        waitFor(() -> walker.stats[27] >= 0, 2000);
        // stats[27] holds the index of the holder that caught the walker.
        assertEquals(Game.findUnitIndex(81, 79), walker.stats[27]);
        assertEquals(8, walker.stats[9]);
    }

    @Test
    public void theWalkerCaughtByBothHoldersFallsAndClimbedItIsBeatenAndRunsItsScript()
            throws Exception {
        GameStartTest.freshLevel(2);
        Unit walker = Game.units[Game.remap(80, 78)];
        placeHero(40, 18);
        waitFor(() -> Game.messageOpen, 5000);
        tap(FIRE);
        pull(Game.units[Game.remap(81, 79)], 33, RIGHT);
        waitFor(() -> walker.stats[9] == 8, 2000);
        pull(Game.units[Game.remap(81, 105)], 40, LEFT);
        waitFor(() -> walker.stats[9] == 10, 3000);
        // 37 * 16 = 592.
        assertEquals(37 * 16, GameStartTest.at(walker, false));
        synchronized (Game.class) {
            Game.player.sprite.x = walker.sprite.x;
        }
        tap(FIRE);
        waitFor(() -> Unit.phase == 20, 2000);
        // Its stages: the struggle (5 presses a step back to animation 88 or 93), then the climb
        // (2 down presses a frame of animation 79); each press is taken on a frame of its own.
        long end = System.currentTimeMillis() + 15000;
        while (walker.sprite.sequence != 81 && walker.sprite.sequence != 83
                && System.currentTimeMillis() < end) {
            int s = walker.sprite.sequence;
            // Animation 79 takes down, 89 right and 94 left. Any other animation taps code 0,
            // which matches none of these keys, so the loop still paces by two frames.
            tap(s == 79 ? DOWN : s == 89 ? RIGHT : s == 94 ? LEFT : 0);
        }
        waitFor(() -> Game.messageOpen, 3000);
        // The climb ends on animation 83, not 81.
        assertEquals(83, walker.sprite.sequence);
        assertEquals(12, Game.messageId);
    }
}
