package unnamed;

/**
 * Per-actor sprite, frame and stats; the push/pull, turn, aim and attach state is static and
 * shared, so only one such interaction runs at a time.
 */
final class ActorState {
    Sprite sprite;
    int frame;
    int kind;
    int frame2;
    int[] stats;
    private static int frameTick;
    private static int colCount;
    static int scrollX;
    private static int endX2;
    static final int[] sequence = { 0, 1, 2, 3, 4 };
    private static int[] flagMasks = { 0x102, 0x408, 0x4004, 0x1010 };
    static int phase;
    static int facing;
    static int direction;
    static int defaultFlags;
    private static int gauge;
    static int anchorX;
    static int anchorY;
    private static int dragStartX;
    private static int dragStartY;
    private static int boxWidth;
    private static int accumulator;
    private static int currentX;
    static int width;
    static int height;
    static int offsetX2;
    static int offsetY;
    static boolean dirty;
    static int pendingAction2;
    static int flags;
    static ActorState player;
    static int limit;
    static int elapsed;
    static int alive;
    private static int aimX2;
    private static int aimY2;
    private static int aimPower;
    private static int colorIndex;
    private static byte[][] buffers;
    static ActorState activeUnit;

    // Steps the push/pull sequence; input holds the pressed direction flags
    private static void handleInput(ActorState actor, int input) {
        // facing is the step within the current action; the static initializer sets it to -1,
        // which matches no case, so nothing happens until an action sets it.
        switch (ActorState.facing) {
            case 0:
                if (ActorState.dirty) {
                    ActorState.reset();
                    ActorState.setAction(1, actor, true);
                }
                break;
            case 1:
                if (actor.sprite.isAnimationDone()) {
                    ActorState.setAction(3, actor, true);
                }
                break;
            case 2:
                if (actor.sprite.isAnimationDone()) {
                    ActorState.finishUnit(actor);
                }
                break;
            case 3:
                if ((Game.flags & 0x102) != 0 && Game.mode == 2) {
                    startSlide(actor, 0, 64);
                    Game.playEffect(15);
                    break;
                }
                // Releasing the hold: flags 0x820, or a pressed key that is neither the held
                // direction nor its opposite, plays action 2, and case 2 then calls finishUnit.
                if ((Game.flags & 0x820) != 0 || input != 0 && (input & ActorState.direction) == 0 && (input & ActorState.oppositeKey(ActorState.direction)) == 0) {
                    ActorState.setAction(2, actor, true);
                    break;
                }
                if (input == 0) break;
                if (input == ActorState.direction) {
                    int dir = ActorState.direction;
                    int moveLimit = ActorState.limit;
                    // A push starts only when stats[9] is 1 and isTileFree returns false.
                    if (ActorState.activeUnit.stats[9] == 1 && !ActorState.isTileFree(ActorState.activeUnit, dir, moveLimit)) {
                        ActorState.setFrameTo(ActorState.activeUnit, dir);
                        ActorState.setAction(4, actor, true);
                    }
                } else if (input == ActorState.oppositeKey(ActorState.direction) && ActorState.activeUnit.stats[10] == 1) {
                    int dir = input;
                    int moveLimit = ActorState.limit;
                    boolean unitBlocked = ActorState.isTileFree(ActorState.activeUnit, dir, moveLimit);
                    // The pull goes ahead only if isTileFree returns false and neither
                    // tryMoveDirection nor isInBoundsWithRadius returns true.
                    boolean moveBlocked = ActorState.tryMoveDirection(actor, dir, moveLimit, 1, false) || ActorState.isInBoundsWithRadius(actor, 16);
                    if (!moveBlocked && Game.mode == 2) {
                        int px = actor.sprite.x >> 14;
                        int left = ActorState.offsetX2;
                        int w = ActorState.width;
                        int py = (actor.sprite.y >> 14) - ActorState.offsetY + ActorState.height;
                        // Mode 2 also probes the tile just beyond the actor's box: for 0x1010 at
                        // its right edge (px - offsetX2 + width), for 0x408 at 16 px left of its
                        // left edge.
                        if ((dir & 0x1010) != 0) {
                            if (!Game.canMoveTo(px - left + w, py, moveLimit)) moveBlocked = true;
                        } else if ((dir & 0x408) != 0 && !Game.canMoveTo(px - left - 16, py, moveLimit))
                            moveBlocked = true;
                    }
                    if (!unitBlocked && !moveBlocked) {
                        ActorState.setFrameTo(ActorState.activeUnit, dir);
                        ActorState.setInput(dir);
                        // The anchor is kept in whole pixels, not 18.14 fixed point.
                        ActorState.anchorX = actor.sprite.x >> 14;
                        ActorState.anchorY = actor.sprite.y >> 14;
                        ActorState.setAction(6, actor, true);
                    }
                }
                break;
            case 4:
                if (actor.sprite.isAnimationDone()) {
                    ActorState.setAction(5, actor, true);
                    // 1310720 is 80 << 14, i.e. 80 px in fixed point.
                    ActorState.gauge = 1310720;
                    Game.playEffect(16);
                }
                break;
            case 5:
                if (ActorState.dirty) {
                    ActorState.reset();
                    ActorState.setAction(3, actor, true);
                    int delta = ActorState.computeDelta();
                    // A zero delta stays in the hold (action 3); positive continues via
                    // processTurn, negative ends the unit.
                    if (delta > 0) {
                        ActorState.processTurn(actor, null, delta, 0, -1, 0);
                    } else if (delta < 0) ActorState.finishUnit(actor);
                }
                break;
            case 6:
                if (actor.sprite.isAnimationDone()) {
                    ActorState.setAction(7, actor, true);
                    ActorState.gauge = 1310720;
                    Game.playEffect(16);
                }
                break;
            case 7:
                if (ActorState.dirty) {
                    ActorState.reset();
                    // Unlike case 5, a pull also advances the input with cycleInput before
                    // returning to the hold.
                    ActorState.cycleInput();
                    ActorState.setAction(3, actor, true);
                    int delta = ActorState.computeDelta();
                    if (delta > 0)
                        ActorState.processTurn(actor, null, delta, 0, -1, 0);
                    else if (delta < 0) ActorState.finishUnit(actor);
                }
                break;
        }
    }

    // Scans the visible tiles ahead of the actor in the given direction for a marked cell
    private static void locateCell(ActorState actor, int dir) {
        // Runs only while flags bit 0x2000 is set; with no match, no state changes.
        if ((ActorState.flags & 0x2000) == 0) return;
        int range = 224;
        int backCells = 2;
        int spanCells = 4;
        int gap = 48;
        if (Game.mode == 2) {
            range = 112;
            backCells = 1;
            spanCells = 3;
            gap = 0;
        }
        // positions are 18.14 fixed point
        int px = actor.sprite.x >> 14;
        int py = actor.sprite.y >> 14;
        int originX = px;
        int originY = py;
        int stepX = 16;
        int stepY = 16;
        int startY;
        int endY;
        int startX;
        int endX;
        // 0x1418 is 0x1010 | 0x408: horizontal scans step 15 px in y and 16 px in x; vertical
        // scans the reverse. E.g. height 8, offsetY 0, default mode: y runs from py - 15 to py +
        // 16.
        if ((dir & 0x1418) != 0) {
            startY = py + (-ActorState.offsetY - backCells * ActorState.height + 1);
            endY = startY + spanCells * ActorState.height - 1;
            stepY--;
            if ((dir & 0x1010) != 0) {
                startX = px + (-ActorState.offsetX2 + ActorState.width + gap);
                endX = startX + range;
            } else {
                endX = originX + (-ActorState.offsetX2 - 1 - gap);
                startX = px - range;
            }
        } else {
            startX = px + (-ActorState.offsetX2 - backCells * ActorState.width + 1);
            endX = startX + spanCells * ActorState.width - 1;
            stepX--;
            if ((dir & 0x4004) != 0) {
                startY = py + (-ActorState.offsetY + ActorState.height + gap);
                endY = startY + range;
            } else {
                endY = originY + (-ActorState.offsetY - 1 - gap);
                startY = endY - range;
            }
        }
        int viewLeft = Game.cameraX >> 14;
        int viewTop = Game.cameraY >> 14;
        int viewRight = viewLeft + 240 - 1;
        int viewBottom = viewTop + 320 - 1;
        // The scan is clipped to a 240 x 320 px view; if clipping leaves start past end, the loops
        // do not run and nothing is found.
        if (startX < viewLeft) startX = viewLeft;
        if (startY < viewTop) startY = viewTop;
        if (endX > viewRight) endX = viewRight;
        if (endY > viewBottom) endY = viewBottom;
        int foundX = 0;
        int foundY = 0;
        boolean found = false;
        boolean altMode = Game.mode == 2;
        // The first hit in row order (smallest y, then smallest x) wins, so for a leftward or
        // upward scan it is the farthest cell, not the nearest.
        for (int cy = startY; cy <= endY; cy += stepY) {
            for (int cx = startX; cx <= endX; cx += stepX) {
                int tile = Game.tileFlags(cx, cy);
                found = (tile & 0x1000) != 0;
                if (found) {
                    // A cell matches when bit 0x1000 is set and bit 0x40 is set in mode 2, clear
                    // otherwise.
                    found = altMode ? (tile & 0x40) != 0 : (tile & 0x40) == 0;
                    if (found) {
                        foundX = cx;
                        foundY = cy;
                        break;
                    }
                }
            }
            if (found) break;
        }
        if (found) {
            ActorState.aimX2 = Game.cellX(foundX, foundY) + 8;
            ActorState.aimY2 = Game.cellY(foundX, foundY) + 8;
            ActorState.aimPower = 0;
            ActorState.reset();
            // Already in phase 22 restarts action 0 instead of re-entering the phase.
            if (ActorState.phase == 22)
                ActorState.setAction(0, actor, true);
            else ActorState.changeState(22, 0, actor);
        }
    }

    private static void advanceTimer(ActorState actor) {
        int step = (int) Game.timeStep;
        int rate = 4915200;
        if (Game.mode == 2) rate = 9830400;
        // 4915200 is 300 << 14, so aimPower grows 300 units per 1000 time units (600 in mode 2).
        // step * rate stays in int range only while step is at most 436 (218 in mode 2).
        ActorState.aimPower += step * rate / 1000;
        if (ActorState.aimPower >> 14 >= 100) {
            // Clamped to exactly 100 << 14.
            ActorState.aimPower = 1638400;
            if (Game.mode == 0)
                ActorState.gauge = 3276800;
            else {
                ActorState.dragStartX = actor.sprite.x;
                ActorState.currentX = actor.sprite.x;
                ActorState.dragStartY = actor.sprite.y;
                int dx = ActorState.aimX2 - (actor.sprite.x >> 14);
                ActorState.boxWidth = Game.scaleX(dx) + 64;
                ActorState.accumulator = ActorState.aimY2 - (actor.sprite.y >> 14) + 96;
                // The division happens first, so the remainder is lost: boxWidth 100 gives 1638400
                // / 500 = 3276, and gauge 3276000, just under 200 px.
                int perTick = (ActorState.boxWidth << 14) / 500;
                ActorState.gauge = perTick * 1000;
            }
            ActorState.setAction(1, actor, true);
        }
    }

    private static void updateTurn(ActorState actor, int input, ActorState[] actors, int count) {
        // While flags 0x820 are set, input is forced to the held direction, so no turn can start.
        if ((Game.flags & 0x820) != 0) input = ActorState.direction;
        ActorState.dispatchAction(actor, actors, count, 0);
        switch (ActorState.facing) {
            case 0:
                if (actor.sprite.isAnimationDone()) {
                    ActorState.setAction(1, actor, true);
                    ActorState.colorIndex = ActorState.direction;
                    // No spec < 0 check here; the player's stats[3] must be a type findIndex
                    // resolves.
                    int spec = Game.findIndex(ActorState.player.stats[3], 29);
                    short frameId = Game.specTable[spec][1];
                    ActorState.applyAnimFrame(ActorState.player, frameId);
                }
                break;
            case 1:
                if (actor.sprite.isAnimationDone()) {
                    ActorState.setAction(4, actor, true);
                    int spec = Game.findIndex(ActorState.player.stats[3], 29);
                    short frameId = Game.specTable[spec][3];
                    ActorState.setUnitState(15, ActorState.player);
                    ActorState.steerPath(ActorState.player, frameId, 30, ActorState.direction);
                    ActorState.endUpdate();
                    ActorState.player = null;
                } else if ((input & 0x551e) != 0 && (input & ActorState.direction) == 0) {
                    ActorState.colorIndex = input;
                    ActorState.facing = 2;
                }
                break;
            case 2:
                if (actor.sprite.isAnimationDone()) {
                    int targetIndex = 0;
                    int currentIndex = 0;
                    for (int k = 0; k < ActorState.flagMasks.length; k++) {
                        // If colorIndex has bits from several masks, the last matching index wins.
                        if ((ActorState.flagMasks[k] & ActorState.colorIndex) != 0) targetIndex = k;
                        if ((ActorState.flagMasks[k] & ActorState.direction) != 0) currentIndex = k;
                    }
                    ActorState.setInput(ActorState.colorIndex);
                    ActorState.setAction(3, actor, true);
                    ActorState.player.stats[16] = ActorState.direction;
                    actor.sprite.frameIndex = currentIndex;
                    int spec = Game.findIndex(ActorState.player.stats[3], 29);
                    int frameId = Game.specTable[spec][1] + 4;
                    ActorState.applyAnimFrame(ActorState.player, frameId);
                    ActorState.player.sprite.frameIndex = currentIndex;
                    // turning wraps past the last direction, so aim one full cycle further
                    if (targetIndex <= currentIndex)
                        ActorState.colorIndex = targetIndex + 8;
                    else ActorState.colorIndex = targetIndex;
                }
                break;
            case 3:
                // Cases 1 and 3 both clear player after endUpdate; the earlier cases rely on it
                // being non-null.
                if (actor.sprite.frameIndex >= ActorState.colorIndex) {
                    ActorState.setAction(4, actor, true);
                    int spec = Game.findIndex(ActorState.player.stats[3], 29);
                    short frameId = Game.specTable[spec][3];
                    ActorState.setUnitState(15, ActorState.player);
                    ActorState.steerPath(ActorState.player, frameId, 30, ActorState.direction);
                    ActorState.endUpdate();
                    ActorState.player = null;
                }
                break;
            case 4:
                if (actor.sprite.isAnimationDone()) ActorState.queueAction(0, actor);
                break;
        }
    }

    private static boolean tryAttachPiece(ActorState actor, ActorState[] actors, int count) {
        if ((ActorState.flags & 0x100) == 0) return false;
        int spec = -1;
        ActorState target = null;
        short frameId = 0;
        int boxX = (actor.sprite.x >> 14) - ActorState.offsetX2 - 16;
        int boxY = (actor.sprite.y >> 14) - ActorState.offsetY - 16;
        int boxW = ActorState.width + 32;
        int boxH = ActorState.height + 32;
        boolean altMode = Game.mode == 2;
        for (int idx = 0; idx < count; idx++) {
            // Only kind 5 actors qualify; stats[14] values 6, 7, 8, 11, 13, 14, and 5 with
            // stats[15] equal to 2, are skipped.
            if (actors[idx].kind != 5) continue;
            boolean eligible = true;
            if (actors[idx].stats[14] == 5 && actors[idx].stats[15] == 2)
                eligible = false;
            else if (actors[idx].stats[14] == 7 || actors[idx].stats[14] == 13 || actors[idx].stats[14] == 8 || actors[idx].stats[14] == 6 || actors[idx].stats[14] == 11 || actors[idx].stats[14] == 14) eligible = false;
            if (!eligible) continue;
            int type = actors[idx].stats[3];
            spec = Game.findIndex(type, 29);
            if (spec < 0) continue;
            if (!ActorState.isFacing(actor, actors[idx])) continue;
            // The actor's box is grown by 16 px on every side and tested against the piece's
            // offset box for the mode, centred vertically by half its height. The first match in
            // array order wins.
            if (Game.isClear(boxX, boxY, boxW, boxH, (actors[idx].sprite.x >> 14) + Game.offsets[type][(altMode ? 1 : 0)][0], (actors[idx].sprite.y >> 14) + Game.offsets[type][(altMode ? 1 : 0)][1] + (Game.offsets[type][(altMode ? 1 : 0)][3] >> 1), Game.offsets[type][(altMode ? 1 : 0)][2], Game.offsets[type][(altMode ? 1 : 0)][3])) {
                target = actors[idx];
                break;
            }
        }
        // spec still belongs to target only because the loop breaks at once after the match.
        if (target != null) {
            ActorState.beginUpdate();
            target.stats[14] = 2;
            target.stats[15] = 0;
            ActorState.player = target;
            Game.attachPiece(target, 1);
            // setX is given pixels while y is copied in raw fixed point.
            target.sprite.setX((actor.sprite.x >> 14) + 1);
            target.sprite.y = actor.sprite.y;
            target.stats[16] = ActorState.direction;
            frameId = Game.specTable[spec][9];
            ActorState.applyAnimFrame(target, frameId);
            ActorState.reset();
            return true;
        }
        return false;
    }

    static {
        ActorState.frameTick = 0;
        ActorState.colCount = 0;
        ActorState.scrollX = 0;
        ActorState.endX2 = 0;
        ActorState.phase = 0;
        ActorState.facing = -1;
        // 16388 is 0x4004, which is flagMasks[2].
        ActorState.direction = 16388;
        ActorState.defaultFlags = 16388;
        ActorState.gauge = 0;
        ActorState.anchorX = 0;
        ActorState.anchorY = 0;
        ActorState.width = 8;
        ActorState.height = 8;
        ActorState.offsetX2 = 0;
        ActorState.offsetY = 0;
        ActorState.dirty = false;
        ActorState.pendingAction2 = -1;
        ActorState.flags = 0;
        ActorState.limit = 9978;
        ActorState.elapsed = 0;
        ActorState.alive = -1;
        ActorState.buffers = new byte[3][45];
        ActorState.activeUnit = null;
    }
}
