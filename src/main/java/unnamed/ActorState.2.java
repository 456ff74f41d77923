package unnamed;

/**
 * Per-actor sprite, frame and stats; the push/pull, turn, aim and attach state is static and
 * shared, so only one such interaction runs at a time.
 */
final class Unit {
    // Steps the push/pull sequence; input holds the pressed direction flags
    private static void handleInput(Unit actor, int input) {
        // facing is the step within the current action; the static initializer sets it to -1,
        // which matches no case, so nothing happens until an action sets it.
        switch (Unit.facing) {
            case 0:
                if (Unit.dirty) {
                    Unit.reset();
                    Unit.setAction(1, actor, true);
                }
                break;
            case 1:
                if (actor.sprite.checkFinished()) {
                    Unit.setAction(3, actor, true);
                }
                break;
            case 2:
                if (actor.sprite.checkFinished()) {
                    Unit.releaseActiveUnit(actor);
                }
                break;
            case 3:
                if ((Game.inputHeld & 0x102) != 0 && Game.mode == 2) {
                    startSlide(actor, 0, 64);
                    Game.playSound(15);
                    break;
                }
                // Releasing the hold: flags 0x820, or a pressed key that is neither the held
                // direction nor its opposite, plays action 2, and case 2 then calls finishUnit.
                if ((Game.inputHeld & 0x820) != 0 || input != 0 && (input & Unit.direction) == 0 && (input & Unit.oppositeKey(Unit.direction)) == 0) {
                    Unit.setAction(2, actor, true);
                    break;
                }
                if (input == 0) break;
                if (input == Unit.direction) {
                    int dir = Unit.direction;
                    int moveLimit = Unit.limit;
                    // A push starts only when stats[9] is 1 and isTileFree returns false.
                    if (Unit.activeUnit.stats[9] == 1 && !Unit.canStep(Unit.activeUnit, dir, moveLimit)) {
                        Unit.tryNudge(Unit.activeUnit, dir);
                        Unit.setAction(4, actor, true);
                    }
                } else if (input == Unit.oppositeKey(Unit.direction) && Unit.activeUnit.stats[10] == 1) {
                    int dir = input;
                    int moveLimit = Unit.limit;
                    boolean unitBlocked = Unit.canStep(Unit.activeUnit, dir, moveLimit);
                    // The pull goes ahead only if isTileFree returns false and neither
                    // tryMoveDirection nor isInBoundsWithRadius returns true.
                    boolean moveBlocked = Unit.tryMoveDirection(actor, dir, moveLimit, 1, false) || Unit.isInBoundsWithRadius(actor, 16);
                    if (!moveBlocked && Game.mode == 2) {
                        int px = actor.sprite.x >> 14;
                        int left = Unit.offsetX2;
                        int w = Unit.width;
                        int py = (actor.sprite.y >> 14) - Unit.offsetY + Unit.height;
                        // Mode 2 also probes the tile just beyond the actor's box: for 0x1010 at
                        // its right edge (px - offsetX2 + width), for 0x408 at 16 px left of its
                        // left edge.
                        if ((dir & 0x1010) != 0) {
                            if (!Game.hasTileFlag(px - left + w, py, moveLimit)) moveBlocked = true;
                        } else if ((dir & 0x408) != 0 && !Game.hasTileFlag(px - left - 16, py, moveLimit))
                            moveBlocked = true;
                    }
                    if (!unitBlocked && !moveBlocked) {
                        Unit.tryNudge(Unit.activeUnit, dir);
                        Unit.setInput(dir);
                        // The anchor is kept in whole pixels, not 18.14 fixed point.
                        Unit.anchorX = actor.sprite.x >> 14;
                        Unit.anchorY = actor.sprite.y >> 14;
                        Unit.setAction(6, actor, true);
                    }
                }
                break;
            case 4:
                if (actor.sprite.checkFinished()) {
                    Unit.setAction(5, actor, true);
                    // 1310720 is 80 << 14, i.e. 80 px in fixed point.
                    Unit.gauge = 1310720;
                    Game.playSound(16);
                }
                break;
            case 5:
                if (Unit.dirty) {
                    Unit.reset();
                    Unit.setAction(3, actor, true);
                    int delta = Unit.takeAttackCount();
                    // A zero delta stays in the hold (action 3); positive continues via
                    // processTurn, negative ends the unit.
                    if (delta > 0) {
                        Unit.processTurn(actor, null, delta, 0, -1, 0);
                    } else if (delta < 0) Unit.releaseActiveUnit(actor);
                }
                break;
            case 6:
                if (actor.sprite.checkFinished()) {
                    Unit.setAction(7, actor, true);
                    Unit.gauge = 1310720;
                    Game.playSound(16);
                }
                break;
            case 7:
                if (Unit.dirty) {
                    Unit.reset();
                    // Unlike case 5, a pull also advances the input with cycleInput before
                    // returning to the hold.
                    Unit.cycleInput();
                    Unit.setAction(3, actor, true);
                    int delta = Unit.takeAttackCount();
                    if (delta > 0)
                        Unit.processTurn(actor, null, delta, 0, -1, 0);
                    else if (delta < 0) Unit.releaseActiveUnit(actor);
                }
                break;
        }
    }

    // Scans the visible tiles ahead of the actor in the given direction for a marked cell
    private static void locateCell(Unit actor, int dir) {
        // Runs only while flags bit 0x2000 is set; with no match, no state changes.
        if ((Unit.flags & 0x2000) == 0) return;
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
            startY = py + (-Unit.offsetY - backCells * Unit.height + 1);
            endY = startY + spanCells * Unit.height - 1;
            stepY--;
            if ((dir & 0x1010) != 0) {
                startX = px + (-Unit.offsetX2 + Unit.width + gap);
                endX = startX + range;
            } else {
                endX = originX + (-Unit.offsetX2 - 1 - gap);
                startX = px - range;
            }
        } else {
            startX = px + (-Unit.offsetX2 - backCells * Unit.width + 1);
            endX = startX + spanCells * Unit.width - 1;
            stepX--;
            if ((dir & 0x4004) != 0) {
                startY = py + (-Unit.offsetY + Unit.height + gap);
                endY = startY + range;
            } else {
                endY = originY + (-Unit.offsetY - 1 - gap);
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
            Unit.aimX2 = Game.screenX(foundX, foundY) + 8;
            Unit.aimY2 = Game.screenY(foundX, foundY) + 8;
            Unit.aimPower = 0;
            Unit.reset();
            // Already in phase 22 restarts action 0 instead of re-entering the phase.
            if (Unit.phase == 22)
                Unit.setAction(0, actor, true);
            else Unit.changeState(22, 0, actor);
        }
    }

    private static void advanceTimer(Unit actor) {
        int step = (int) Game.deltaTime;
        int rate = 4915200;
        if (Game.mode == 2) rate = 9830400;
        // 4915200 is 300 << 14, so aimPower grows 300 units per 1000 time units (600 in mode 2).
        // step * rate stays in int range only while step is at most 436 (218 in mode 2).
        Unit.aimPower += step * rate / 1000;
        if (Unit.aimPower >> 14 >= 100) {
            // Clamped to exactly 100 << 14.
            Unit.aimPower = 1638400;
            if (Game.mode == 0)
                Unit.gauge = 3276800;
            else {
                Unit.dragStartX = actor.sprite.x;
                Unit.currentX = actor.sprite.x;
                Unit.dragStartY = actor.sprite.y;
                int dx = Unit.aimX2 - (actor.sprite.x >> 14);
                Unit.boxWidth = Game.abs(dx) + 64;
                Unit.accumulator = Unit.aimY2 - (actor.sprite.y >> 14) + 96;
                // The division happens first, so the remainder is lost: boxWidth 100 gives 1638400
                // / 500 = 3276, and gauge 3276000, just under 200 px.
                int perTick = (Unit.boxWidth << 14) / 500;
                Unit.gauge = perTick * 1000;
            }
            Unit.setAction(1, actor, true);
        }
    }

    private static void updateTurn(Unit actor, int input, Unit[] actors, int count) {
        // While flags 0x820 are set, input is forced to the held direction, so no turn can start.
        if ((Game.inputHeld & 0x820) != 0) input = Unit.direction;
        Unit.dispatchAction(actor, actors, count, 0);
        switch (Unit.facing) {
            case 0:
                if (actor.sprite.checkFinished()) {
                    Unit.setAction(1, actor, true);
                    Unit.highScore = Unit.direction;
                    // No spec < 0 check here; the player's stats[3] must be a type findIndex
                    // resolves.
                    int spec = Game.findIndex(Unit.player.stats[3], 29);
                    short frameId = Game.specTable[spec][1];
                    Unit.applyAnimFrame(Unit.player, frameId);
                }
                break;
            case 1:
                if (actor.sprite.checkFinished()) {
                    Unit.setAction(4, actor, true);
                    int spec = Game.findIndex(Unit.player.stats[3], 29);
                    short frameId = Game.specTable[spec][3];
                    Unit.handleInput(15, Unit.player);
                    Unit.spawnHit(Unit.player, frameId, 30, Unit.direction);
                    Unit.endUpdate();
                    Unit.player = null;
                } else if ((input & 0x551e) != 0 && (input & Unit.direction) == 0) {
                    Unit.highScore = input;
                    Unit.facing = 2;
                }
                break;
            case 2:
                if (actor.sprite.checkFinished()) {
                    int targetIndex = 0;
                    int currentIndex = 0;
                    for (int k = 0; k < Unit.flagMasks.length; k++) {
                        // If colorIndex has bits from several masks, the last matching index wins.
                        if ((Unit.flagMasks[k] & Unit.highScore) != 0) targetIndex = k;
                        if ((Unit.flagMasks[k] & Unit.direction) != 0) currentIndex = k;
                    }
                    Unit.setInput(Unit.highScore);
                    Unit.setAction(3, actor, true);
                    Unit.player.stats[16] = Unit.direction;
                    actor.sprite.frame = currentIndex;
                    int spec = Game.findIndex(Unit.player.stats[3], 29);
                    int frameId = Game.specTable[spec][1] + 4;
                    Unit.applyAnimFrame(Unit.player, frameId);
                    Unit.player.sprite.frame = currentIndex;
                    // turning wraps past the last direction, so aim one full cycle further
                    if (targetIndex <= currentIndex)
                        Unit.highScore = targetIndex + 8;
                    else Unit.highScore = targetIndex;
                }
                break;
            case 3:
                // Cases 1 and 3 both clear player after endUpdate; the earlier cases rely on it
                // being non-null.
                if (actor.sprite.frame >= Unit.highScore) {
                    Unit.setAction(4, actor, true);
                    int spec = Game.findIndex(Unit.player.stats[3], 29);
                    short frameId = Game.specTable[spec][3];
                    Unit.handleInput(15, Unit.player);
                    Unit.spawnHit(Unit.player, frameId, 30, Unit.direction);
                    Unit.endUpdate();
                    Unit.player = null;
                }
                break;
            case 4:
                if (actor.sprite.checkFinished()) Unit.queueAction(0, actor);
                break;
        }
    }

    private static boolean tryAttachPiece(Unit actor, Unit[] actors, int count) {
        if ((Unit.flags & 0x100) == 0) return false;
        int spec = -1;
        Unit target = null;
        short frameId = 0;
        int boxX = (actor.sprite.x >> 14) - Unit.offsetX2 - 16;
        int boxY = (actor.sprite.y >> 14) - Unit.offsetY - 16;
        int boxW = Unit.width + 32;
        int boxH = Unit.height + 32;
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
            if (!Unit.isFacing(actor, actors[idx])) continue;
            // The actor's box is grown by 16 px on every side and tested against the piece's
            // offset box for the mode, centred vertically by half its height. The first match in
            // array order wins.
            if (Game.intersects(boxX, boxY, boxW, boxH, (actors[idx].sprite.x >> 14) + Game.unitBoxes[type][(altMode ? 1 : 0)][0], (actors[idx].sprite.y >> 14) + Game.unitBoxes[type][(altMode ? 1 : 0)][1] + (Game.unitBoxes[type][(altMode ? 1 : 0)][3] >> 1), Game.unitBoxes[type][(altMode ? 1 : 0)][2], Game.unitBoxes[type][(altMode ? 1 : 0)][3])) {
                target = actors[idx];
                break;
            }
        }
        // spec still belongs to target only because the loop breaks at once after the match.
        if (target != null) {
            Unit.beginUpdate();
            target.stats[14] = 2;
            target.stats[15] = 0;
            Unit.player = target;
            Game.setUnitState(target, 1);
            // setX is given pixels while y is copied in raw fixed point.
            target.sprite.setX((actor.sprite.x >> 14) + 1);
            target.sprite.y = actor.sprite.y;
            target.stats[16] = Unit.direction;
            frameId = Game.specTable[spec][9];
            Unit.applyAnimFrame(target, frameId);
            Unit.reset();
            return true;
        }
        return false;
    }
}
