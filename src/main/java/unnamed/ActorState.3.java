package unnamed;

/**
 * An actor with its sprite and stats, together with the shared state that drives
 * actor animation, movement and hit handling.
 */
final class Unit {

    /**
     * The current facing is passed on unchanged along with the new value.
     */
    static void queueAction(int pendingAction2, Unit player) {
        changeState(pendingAction2, facing, player);
    }

    static void applyAction(int pendingAction2, Unit player) {
        setAction(pendingAction2, player, true);
    }

    /**
     * When the third parameter is true, the sprite picks its sequence again at once; when false,
     * only facing changes.
     */
    private static void setAction(int newFacing, Unit player, boolean inactive) {
        facing = newFacing;
        if (inactive) {
            updateSpriteFrame(player.sprite, -1);
        }
    }

    /**
     * Every call re-anchors at the hero's current position and restarts from frame 0.
     */
    static void setInput(int i) {
        frameIndex2 = 0;
        anchorX = Game.player.sprite.x;
        anchorY = Game.player.sprite.y;
        // The four values are pairs of direction keys: 1290 = 0x0408|0x0102, 4370 = 0x1010|0x0102,
        // 17420 = 0x4004|0x0408, 20500 = 0x4004|0x1010. For a pair, direction keeps a single key.
        // It flips to the opposite key only if it shares no bit with the pair; for example, 0x4004
        // against 1290 becomes 0x0102. The recursive call then ends, because a single key is never
        // one of these four values.
        if (i == 1290 || i == 4370 || i == 17420 || i == 20500) {
            if ((Unit.direction & i) == 0)
                cycleInput(); // reverse direction
        } else
            direction = i;
        // This is set after any reversal, so a pair keeps its combined value here even though the
        // reversal call first stored a single key.
        defaultMask = i;
    }

    /**
     * Only phases 0 and 2 use this; without a stage offset the result is just base + offset.
     */
    private static int offsetByStage(int offset, int mode, int base) {
        int x = base + offset;
        if (Game.isSpecialStage())
            x = Game.stageOffset(x, base, mode, stage);
        return x;
    }

    /**
     * Frames past anchors[0]'s count are re-based into anchors[1] and shifted by the stage's block
     * start, matching the fetch path in updateSpriteFrame. For example, with 100 frames in
     * anchors[0], frame 105 in stage 3 becomes 5 + 146 = 151.
     */
    static void placeSprite(Unit actor, int frame, int frame2) {
        int length1 = anchors[0].frameCounts.length;
        if (frame < length1)
            actor.sprite.sprite = anchors[0];
        else
        {
            actor.sprite.sprite = anchors[1];
            frame -= length1;
            // Stages other than 1, 3 and 4 use the re-based frame as it is.
            switch (stage)
            {
                case 1:
                    frame += 264;
                    break;
                case 3:
                    frame += 146;
                    break;
                case 4:
                    frame += 402;
                    break;
            }
        }
        actor.sprite.resetTo(frame, frame2);
    }

    static void updateSprite(AnimatedSprite position) {
        updateSpriteFrame(position, -1);
    }

    /**
     * Chooses the animation sequence for the current direction, phase and facing and
     * applies it to the sprite; a non-negative offset is added to the direction index
     * instead of the phase-specific offset.
     */
    private static void updateSpriteFrame(AnimatedSprite position, int offset) {
        // Direction index: 0x0102 gives 0, 0x4004 gives 1, 0x0408 gives 2 and 0x1010 gives 3. Any
        // other value leaves 0.
        int index = 0;
        switch (direction)
        {
            case 0x0102:
                index = 0;
                break;
            case 0x0408:
                index = 2;
                break;
            case 0x4004:
                index = 1;
                break;
            case 0x1010:
                index = 3;
                break;
        }
        switch (phase)
        {
            // Phases 10 and 16 shift the index down by two, so it can be -2 or -1 before the phase
            // offset is added.
            case 10:
            case 16:
                index -= 2;
                break;
        }
        TileMapRenderer oldSprite = position.sprite;
        // With fetch = 1, the sheet is taken from buffer and the stage block offset is added after
        // the switch. With fetch = 0, anchors[0] is used and the index stays as it is.
        int fetch = 1;
        int sequenceArg = -1;
        // A non-negative offset skips all phase handling and always goes through anchors[0].
        if (offset >= 0) {
            fetch = 0;
            index += offset;
        } else {
            switch (phase)
            {
                case 0:
                    index = offsetByStage(0, phase, index);
                    break;
                case 1:
                    index += 4;
                    break;
                case 2:
                    index = offsetByStage(8, phase, index);
                    break;
                case 3:
                    index += 12;
                    break;
                case 6:
                    fetch = 0;
                    switch (facing) {
                        case 0:
                            break;
                        case 1:
                            index += 187;
                            break;
                        case 2:
                        case 3:
                            index += 196;
                            break;
                        case 4:
                            index += 191;
                            break;
                        case 5:
                            index += 196;
                            break;
                        case 6:
                            index += 200;
                            break;
                        case 7:
                            index += 204;
                            break;
                    }
                    break;
                case 7: {
                    // counts the filled slots before the current facing
                    int steps = facing;
                    int column = 11;
                    int filled = 0;
                    int step = 0;
                    while (step < steps) {
                        // This needs weaponSlot >= 0 and row entries up to column 10 + facing. For
                        // example, facing 3 checks columns 11, 12 and 13; if two of them hold
                        // values >= 0, filledCount is 2.
                        if (Game.hitboxes[stage][activeSlot2][column] > -1)
                            ++filled;
                        ++column;
                        ++step;
                    }
                    int filledCount = filled;
                    // Stages outside 0..6 leave the index unchanged.
                    switch (stage)
                    {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            // Each filled slot before the facing adds a block of four sequences,
                            // one per direction index. For example, weaponSlot 0 with combo 0 and
                            // filledCount 2 gives index + 26 + 8.
                            if (activeSlot2 == 0) {
                                switch (combo)
                                {
                                    case 0:
                                        index += 26 + (filledCount << 2);
                                        break;
                                    case 1:
                                        index += 38 + (filledCount << 2);
                                        break;
                                    case 2:
                                        index += 50 + (filledCount << 2);
                                        break;
                                    // A combo other than 1 or 2 uses the combo 0 block.
                                    default:
                                        index += 26 + (filledCount << 2);
                                        break;
                                }
                            } else if (activeSlot2 == 4)
                                index += 62 + (filledCount << 2);
                            else if (activeSlot2 == 1)
                                index += 78 + (filledCount << 2);
                            else if (activeSlot2 == 2)
                                index += 90 + (filledCount << 2);
                            else if (activeSlot2 == 3)
                                index += 102 + (filledCount << 2);
                            else if (activeSlot2 == 5)
                                index += 94 + (filledCount << 2);
                            else if (activeSlot2 == 7) {
                                // Slots 7 and 8 use two-sequence blocks (filledCount << 1).
                                // Subtracting two maps direction indices 2 and 3 onto 0 and 1.
                                index -= 2;
                                index += 66 + (filledCount << 1);
                            } else if (activeSlot2 == 8) {
                                index -= 2;
                                index += 72 + (filledCount << 1);
                            } else
                                index += 0 + (filledCount << 2);
                            break;
                    }
                    break;
                }
                case 9: {
                    fetch = 0;
                    int pose = facing;
                    switch (pose)
                    {
                        case 1:
                        case 3:
                        case 8:
                        case 9:
                        case 7:
                        default:
                            break;
                        case 2:
                            index += 4;
                            break;
                        case 4:
                            index += 8;
                            break;
                        case 5:
                            index += 12;
                            break;
                        case 6:
                            index += 16;
                            break;
                    }
                    break;
                }
                case 10:
                    fetch = 0;
                    switch (facing) {
                        case 0:
                            index += 50;
                            break;
                        case 1:
                            index += 52;
                            break;
                        case 2:
                            index += 52;
                            break;
                        case 3:
                            index += 54;
                            break;
                        case 4:
                            index += 36;
                            break;
                        case 5:
                            index += 38;
                            break;
                        case 6:
                            index += 40;
                            break;
                        case 7:
                            index += 128;
                            break;
                        case 8:
                            index += 52;
                            break;
                        case 9:
                            index += 38;
                            break;
                    }
                    break;
                case 11:
                    index = Game.resolveFrame(index, stage, facing);
                    break;
                case 12: {
                    // The row comes from stat 3. In the entries below, a negative table value
                    // keeps the current sequence, so with an unchanged sheet the reset at the end
                    // is skipped.
                    int row = Game.findTable(player.stats[3], 12);
                    int extra = 0;
                    fetch = 0;
                    switch (facing) {
                        case 0:
                            index += Game.actionParams[row][10];
                            break;
                        case 1:
                        case 3:
                        case 5:
                            if (Game.actionParams[row][12] < 0)
                                index = position.sequence;
                            else
                                index += Game.actionParams[row][12];
                            break;
                        case 2:
                            // frameIndex selects the combo step within the row.
                            if (Game.actionData[row][frameIndex][1] < 0)
                                index = position.sequence;
                            else
                                index += Game.actionData[row][frameIndex][1];
                            break;
                        case 4:
                        case 6:
                            if (Game.actionData[row][0][1] < 0)
                                index = position.sequence;
                            else
                                index += Game.actionData[row][0][1];
                            break;
                        case 7:
                            short[] offsets;
                            if ((offsets = Game.actionParams[row])[14] < 0)
                                index = position.sequence;
                            else
                                index += offsets[14];
                            break;
                        case 8:
                            index += Game.actionParams[row][13];
                            break;
                        // Facings outside 0..8 fall back to the fetch path with the plain
                        // direction index.
                        default:
                            fetch = 1;
                            break;
                    }
                    break;
                }
                case 13:
                    fetch = 0;
                    switch (facing) {
                        case 0:
                            index += 97;
                            break;
                        case 1:
                            index += 20;
                            break;
                        case 2:
                            index += 97;
                            break;
                        // Only facing 3 goes back to the fetch path, so it also gets the stage
                        // block offset.
                        case 3:
                            index += 130;
                            fetch = 1;
                            break;
                    }
                    break;
                case 14:
                    fetch = 0;
                    index += 97;
                    break;
                case 16:
                    fetch = 0;
                    switch (facing) {
                        case 0:
                            index += 226;
                            break;
                    }
                    break;
                case 17:
                    fetch = 0;
                    switch (facing) {
                        case 0:
                            index += 120;
                            break;
                        case 1:
                            index += 124;
                            break;
                        case 2:
                            index += 120;
                            break;
                    }
                    break;
                case 18:
                    index = Game.resolveAltFrame(index, stage, facing);
                    break;
                case 19:
                    index += 106;
                    break;
                case 20:
                    fetch = 0;
                    switch (animationStep) {
                        case 0:
                            switch (sequenceState) {
                                case 0:
                                    index += 4;
                                    break;
                                case 1:
                                    index += 89;
                                    break;
                                case 2:
                                case 5:
                                    index += 141;
                                    break;
                                case 3:
                                    index += 93;
                                    break;
                                case 4:
                                    index += 157;
                                    break;
                            }
                            break;
                        case 1:
                            // With effect type 80, colCount sets the index outright to 161..165,
                            // dropping the direction. Other colCount values keep it.
                            switch (Game.units[frameTick].kind) {
                                case 80:
                                    switch (sequenceState) {
                                        case 1:
                                            index = 161;
                                            break;
                                        case 2:
                                            index = 162;
                                            break;
                                        case 3:
                                            index = 163;
                                            break;
                                        case 4:
                                            index = 164;
                                            break;
                                        case 5:
                                            index = 165;
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                    }
                    break;
                case 21: {
                    fetch = 0;
                    int pose = facing;
                    switch (pose)
                    {
                        case 0:
                            index += 4;
                            break;
                        case 1:
                            index += 89;
                            break;
                        case 2:
                            index += 93;
                            break;
                        case 3:
                            index += 141;
                            break;
                        case 4:
                            index += 145;
                            break;
                        case 5:
                            index += 149;
                            break;
                        case 6:
                            index += 153;
                            break;
                        case 7:
                            index += 157;
                            break;
                    }
                    break;
                }
                case 22: {
                    fetch = 0;
                    int pose = facing;
                    if (Game.mode == 2)
                    {
                        switch (pose)
                        {
                            case 0:
                                index += 4;
                                break;
                            case 1:
                                index += 4;
                                break;
                        }
                    } else {
                        switch (pose)
                        {
                            case 1:
                                index += 4;
                                break;
                        }
                    }
                    // sequenceArg is 0 only on track 0 with facing 0; every other case passes -1
                    // to resetTo.
                    int lastFacing = facing;
                    if (Game.mode == 0)
                    {
                        switch (lastFacing)
                        {
                            case 0:
                                sequenceArg = 0;
                                break;
                        }
                    } else
                        sequenceArg = -1;
                    break;
                }
                case 23:
                    index += 130;
                    break;
                case 24: {
                    fetch = 0;
                    int row = Game.findIndex(player.stats[3], 29);
                    switch (facing) {
                        case 0:
                            index += Game.actionParams[row][10];
                            break;
                        case 1:
                            index += Game.actionParams[row][12];
                            break;
                        case 3:
                            // Facing 3 sets the index outright, so the direction is dropped here.
                            index = 4 + Game.actionParams[row][12];
                            break;
                        case 4:
                            index += Game.actionParams[row][13];
                            break;
                    }
                    break;
                }
                case 25: {
                    fetch = 0;
                    int pose = facing;
                    switch (pose)
                    {
                        case 0:
                        case 5:
                        default:
                            break;
                        case 1:
                        case 6:
                            index += 4;
                            break;
                        case 2:
                        case 7:
                            index += 8;
                            break;
                        case 3:
                        case 8:
                        case 9:
                            index += 12;
                            break;
                        case 4:
                            index += 16;
                            break;
                    }
                    break;
                }
                case 26:
                    fetch = 0;
                    index += 216;
                    break;
            }
        }
        // This is cleared on every call; only the fetch path below can set it again.
        alive = -1;
        if (fetch != 0) {
            // Called with the index before the stage block offset is added.
            updateQueuedAction(index);
            position.sprite = anchors[chunk[stage]];
            // These are the same stage block offsets as in placeSprite.
            switch (stage)
            {
                case 1:
                    index += 264;
                    break;
                case 3:
                    index += 146;
                    break;
                case 4:
                    index += 402;
                    break;
            }
        } else
            position.sprite = anchors[0];
        // The sprite is reset only when the sequence or the sheet changes, so calling this every
        // tick does not restart the animation.
        if (index != position.sequence || oldSprite != position.sprite) {
            // An index past the sheet's sequence table leaves the sprite as it is.
            if (position.sprite == null || index < position.sprite.spriteFirstCell.length)
                position.resetTo(index, sequenceArg);
        }
    }

    static void updateQueuedAction(int i) {
        // Indices below 26 leave alive at -1. For example, index 30 in stage 1 gives 30 - 26 + 200
        // = 204.
        if (i >= 26) {
            alive = i - 26;
            switch (stage)
            {
                case 1:
                    alive += 200;
                    break;
                case 3:
                    alive += 116;
                    break;
                case 4:
                    alive += 296;
                    break;
            }
        }
    }

    static void reset() {
        frameIndex2 = 0;
        gauge = 0;
        gaugeRate = 0;
    }

    private static void initPhase() {
        // This uses the same 14-bit fixed point as sprite coordinates.
        gauge = delays[frameIndex2] << 14;
    }

    static void setPhase(int i) {
        gauge = i;
    }

    private static boolean isActorInBounds(Unit flagUnit) {
        // Sprite coordinates carry 14 fractional bits; shifting by 14 gives the pixel position
        // used by checkArea.
        return Game.checkArea((flagUnit.sprite.x >> 14) - offsetX2, (flagUnit.sprite.y >> 14) - offsetY, width, height, limit);
    }

    private static boolean isPointInBounds(int x, int y) {
        // Unlike the other checks, x and y here are already pixels and are not shifted.
        return Game.checkArea(x - offsetX2, y - offsetY, width, height, limit);
    }

    private static boolean isInBoundsWithRadius(Unit flagUnit, int i) {
        return Game.checkArea((flagUnit.sprite.x >> 14) - offsetX2, (flagUnit.sprite.y >> 14) - offsetY, width, height, i);
    }

    /** Checks the edge of the actor's box that faces the given direction keys. */
    private static boolean tryMoveDirection(Unit flagUnit, int direction, int maxRange, int moveSpeed, boolean checkEnd) {
        int x = (flagUnit.sprite.x >> 14) - offsetX2;
        int y = (flagUnit.sprite.y >> 14) - offsetY;
        // The keys are checked in this order, so for a pair the 0x0408 or 0x1010 edge wins; for
        // example, 1290 tests only the 0x0408 edge. 0x0408 and 0x0102 test the near edge with a
        // negative speed, while 0x1010 and 0x4004 test the far edge (x + width - 1 or y + height -
        // 1) with a positive speed.
        if ((direction & 0x0408) != 0) {
            return Game.checkEdge(x, y, height, -moveSpeed, 0x0408, maxRange, checkEnd);
        } else if ((direction & 0x1010) != 0) {
            return Game.checkEdge(x + width - 1, y, height, moveSpeed, 0x1010, maxRange, checkEnd);
        } else if ((direction & 0x0102) != 0) {
            return Game.checkEdge(x, y, width, -moveSpeed, 0x0102, maxRange, checkEnd);
        } else if ((direction & 0x4004) != 0) {
            return Game.checkEdge(x, y + height - 1, width, moveSpeed, 0x4004, maxRange, checkEnd);
        }
        // A value with none of these bits reports false.
        return false;
    }

    private static int resolveMovement(Unit flagUnit, int moveSpeed, boolean checkStart) {
        int currentPhase = phase;
        int currentFacing = facing;
        boolean movable = true;
        // Phases 6, 10 and 22 never move. Phase 9 stays still on track 0, phase 21 with facing 7,
        // and phase 25 while paused.
        switch (currentPhase) {
            case 6:
            case 10:
            case 22:
                movable = false;
                break;
            case 9:
                if (Game.mode == 0)
                    movable = false;
                break;
            case 21:
                if (currentFacing == 7)
                    movable = false;
                break;
            case 25:
                movable = !paused;
                break;
        }
        int moveResult = 0;
        if (movable) {
            moveResult = Game.snapUnit(flagUnit, offsetX2, offsetY, width, height, moveSpeed, limit, checkStart);
        } else if (checkStart && phase == 10) {
            int currentX = flagUnit.sprite.x;
            int currentY = flagUnit.sprite.y;
            int offX = offsetX2;
            int offY = offsetY;
            int h = height;
            if (facing == 5 || facing == 9 || facing == 4) {
                offX = 0;
                offY = 0;
                // With 0x1010, the box's left edge lies one width left of the sprite x.
                if ((direction & 0x1010) != 0)
                    offX = width;
            } else if (facing == 1 || facing == 8 || facing == 0 || facing == 7 || facing == 2) {
                // The box starts 16 pixels below the sprite y and is 16 pixels shorter.
                offY = -16;
                h -= 16;
            }
            Game.checkArea((flagUnit.sprite.x >> 14) - offX, (flagUnit.sprite.y >> 14) - offY, width, h, limit);
            moveResult = Game.snapUnit(flagUnit, offX, offY, width, h, moveSpeed, limit, checkStart);
            Game.checkArea((flagUnit.sprite.x >> 14) - offX, (flagUnit.sprite.y >> 14) - offY, width, h, limit);
            // Only a real change of position restarts the move. Facing is saved first so it can be
            // put back when tryMoveStep succeeds.
            if (flagUnit.sprite.x != currentX || flagUnit.sprite.y != currentY) {
                // This local shadows the field, so the field is read through ActorState.facing.
                int facing = Unit.facing;
                startMove(flagUnit);
                if (tryMoveStep(flagUnit)) {
                    setAction(facing, flagUnit, true);
                }
            }
        }
        return moveResult;
    }

    private static void cycleInput() {
        setInput(oppositeKey(direction));
    }

    /**
     * Values other than the four single keys are returned unchanged, so a pair has no opposite
     * here.
     */
    private static int oppositeKey(int i) {
        switch (i)
        {
            case 0x0102:
                i = 0x4004;
                break;
            case 0x0408:
                i = 0x1010;
                break;
            case 0x1010:
                i = 0x0408;
                break;
            case 0x4004:
                i = 0x0102;
                break;
        }
        return i;
    }

    /** Moves the actor down one tile at a time while the check holds, then sets it to the ground height. */
    private static void slideToFreeCell(Unit flagUnit, int moveSpeed, int moveRoute, int boundsWidth, int boundsHeight, int range) {
        // This loop has no upper bound and ends only once collides reports false. Each pass adds 4
        // << 16 to y, which is 16 pixels after the 14-bit shift.
        int free = !Game.checkArea(flagUnit, moveSpeed, moveRoute, boundsWidth, boundsHeight, range) ? 1 : 0;
        while (free == 0) {
            if ((free = !Game.checkArea(flagUnit, moveSpeed, moveRoute, boundsWidth, boundsHeight, range) ? 1 : 0) == 0)
                flagUnit.sprite.y += 4 << 16;
        }
        final AnimatedSprite sprite = flagUnit.sprite;
        Object none = null;
        // groundY takes pixel coordinates, shifted down from the fixed-point values.
        int groundY = Game.screenY(sprite.x >> 14, flagUnit.sprite.y >> 14);
        flagUnit.sprite.setY(groundY);
    }

    private static boolean isOnPassableTile(AnimatedSprite position) {
        return Game.isPassable(position.x >> 14, position.y >> 14);
    }

    private static void processTurn(Unit enemyUnit, Unit flagUnit, int damage, int unitIndex, int command, int reaction) {
        // Nothing below runs unless the timer value for elapsed exceeds 1000; stage 1 with
        // stageFlag never gets past this.
        boolean crit = Game.timerValue(elapsed) > 1000;
        if (Game.hasOverlay && stage == 1)
            crit = false;
        // Flag 0x0200 cuts damage by 20% using integer division; for example, 37 becomes 37 - 740
        // / 100 = 30.
        if ((flags & 0x0200) != 0) {
            damage -= (damage * 20) / 100;
        }
        if (crit) {
            boolean retaliation = false;
            boolean isKillShot = false;
            if (stage == 0 || stage == 2 || stage == 6) {
                // 0x8c6009 has bits 0, 3, 13, 14, 18, 19 and 23 set, so only those phases can
                // retaliate.
                if (unitIndex == Game.directionCode(direction) && (0x8c6009 & (1 << phase)) != 0) {
                    if (command != 13) {
                        retaliation = true;
                        // This runs before the phase checks below, which read phase again.
                        if (phase == 0 || phase == 3)
                            queueAction(23, Game.player);
                        // Reaction 1 zeroes the damage but lets the hit continue below.
                        if (reaction == 1) {
                            isKillShot = true;
                            damage = 0;
                        }
                        Game.playSound(18);
                    }
                }
            }
            // A retaliation stops here unless the reaction was 1.
            if (!retaliation || isKillShot) {
                // In these facings of phase 21, the damage is only recorded in attackCount and the
                // method returns.
                if (phase == 21 && (facing == 5 || facing == 7 || facing == 4 || facing == 6)) {
                    int skipped = 0;
                    attackCount = damage;
                    return;
                }
                if (phase == 11 || phase == 18)
                    Game.clearActor(enemyUnit);
                else if (phase == 21)
                    releaseActiveUnit(enemyUnit);
                // Command 6 always takes the reaction 2 outcome.
                if (command == 6)
                    reaction = 2;
                altDirection = direction;
                if (Game.mode == 0) {
                    final Unit parent = enemyUnit;
                    final Unit state = flagUnit;
                    final int targetCell = unitIndex;
                    final int cmd = command;
                    final int nextPhase = reaction;
                    waitTicks = 0;
                    // On track 0, phases not listed here take no damage.
                    switch (phase) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 7:
                        case 11:
                        case 12:
                        case 19:
                        case 20:
                        case 23:
                        case 24:
                        case 26:
                            switch (cmd) {
                                case 6:
                                case 11:
                                case 13:
                                    // These commands turn the actor toward the target cell before
                                    // the damage is applied.
                                    direction = Game.directionCode(targetCell);
                                    break;
                            }
                            // Damage is shifted into the same 14-bit fixed point as the stat.
                            adjustStat(parent, 0, -damage << 14);
                            if (phase == 26 && damage > 0)
                                queueAction(6, parent);
                            else if (getStatValue(parent, 0) <= 0) {
                                queueAction(6, parent);
                            } else if (nextPhase == 1) {
                                if (retaliation)
                                    facing = 3;
                                else
                                    facing = 0;
                            } else if (nextPhase == 2) {
                                facing = 1;
                                waitTicks = 0;
                            } else if (nextPhase == 3) {
                                queueAction(26, parent);
                                Game.resetTimer(Unit.elapsed);
                            } else
                                facing = 2;
                            // phase is read again here, after the queueAction calls above.
                            if (phase != 6 && phase != 26) {
                                planAssist(parent, state, Game.unitList, Game.unitCount);
                                queueAction(13, parent);
                                // 0xb has bits 0, 1 and 3 set, so only facings 0, 1 and 3 set the
                                // move timing.
                                if ((0xb & (1 << facing)) != 0)
                                {
                                    initMoveTiming(parent, targetCell);
                                }
                                Game.resetTimer(Unit.elapsed);
                            }
                            // Signal 17 needs positive damage and no active effect 11.
                            if (damage > 0 && !Game.isActive(11))
                                Game.playSound(17);
                            break;
                    }
                } else if (Game.mode == 2)
                    applyOrder(enemyUnit, flagUnit, damage, unitIndex, command, reaction, retaliation);
                else if (Game.mode == 3) {
                    Game.sync();
                    applyOrder(enemyUnit, flagUnit, damage, unitIndex, command, reaction, retaliation);
                }
            }
        }
    }
}
