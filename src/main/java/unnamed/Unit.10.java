package unnamed;

import javax.microedition.lcdui.Graphics;

final class Unit {

    // ===== Init / Lifecycle =====

    static void init(Unit u) {
        lockIndex = -1;
        selectedIndex = -1;
        clipRect = new int[4];
        Game.beginLevel();
        timer = Game.startTimer();
        updateTimer = Game.startTimer();
        elapsed = Game.startTimer();
        // Game mode 2 slides the unit to a free cell and faces 0x1010. Other modes face 0x4004.
        applyView(u, Game.mode == 2);
        if (Game.mode == 2) {
            slideToFreeCell(u, offsetX2, offsetY, width, height, limit);
            setInput(4112); // 0x1010
        } else {
            setInput(16388); // 0x4004
        }
        pendingAction = -1;
        lastTarget = null;
        Game.hudTimer = Game.startTimer();
        Game.bonusTimer = Game.startTimer();
        Game.alertTimer = Game.startTimer();
        int costIndex = Unit.stage;
        if ((flags & 0x80) != 0) costIndex += 7;
        u.stats[2] = actionCosts[costIndex];
        if (phase == 0) phase = -1;
        queueAction(0, Game.player);
        Game.hudSprites[17] = new AnimatedSprite();
        // Stage is unchanged here, so selectedIndex comes from the backward scan. Passing true
        // skips the HUD refresh.
        setDirection(u, Unit.stage, pendingAction2, true);
        Game.finishSetup();
    }

    static void updateSlots() {
        int slot0 = 0 + flagTable[stage];
        int index0 = slot0 + 60;
        byte frameIndex0 = Game.frameIndices[index0];
        // A negative frame index means no buffer, and the previous frame is kept. Every flagTable
        // entry is 1, so both lookups read index 61.
        if (frameIndex0 >= 0) {
            TileMapRenderer frame0 = Game.spriteTable[frameIndex0];
            anchors[1] = frame0;
        }
        // Marks which frame slot each stage uses. Marks are never cleared here, so earlier ones
        // remain.
        chunk[stage] = 1;
        if (pendingAction2 >= 0) {
            int slot1 = 0 + flagTable[pendingAction2];
            int index1 = slot1 + 60;
            byte frameIndex1 = Game.frameIndices[index1];
            if (frameIndex1 >= 0) {
                TileMapRenderer frame1 = Game.spriteTable[frameIndex1];
                anchors[2] = frame1;
            }
            chunk[pendingAction2] = 2;
        }
        byte baseIndex = Game.frameIndices[60];
        if (baseIndex >= 0) {
            TileMapRenderer frame0 = Game.spriteTable[baseIndex];
            anchors[0] = frame0;
        }
    }

    static void setDirection(Unit u, int stage, int pendingAction2, boolean dirty) {
        int fmin;
        if (Unit.stage != stage && Unit.stage != -1) {
            selectedIndex = Unit.stage;
        } else {
            // previous stage: last enabled one before the new stage
            fmin = stage - 7;
            int best = -1;
            // Looks back up to six slots for an enabled one. Slots 5 and 6 are skipped even when
            // their flag bit is set.
            for (int i = stage - 1; i > fmin; i--) {
                if (best != -1) break;
                int slot = Game.abs(i) % 7;
                if ((flags & 1 << slot) != 0 && (32 & 1 << slot) == 0 && (64 & 1 << slot) == 0) {
                    best = slot;
                }
            }
            selectedIndex = best;
        }
        Unit.stage = stage;
        Unit.pendingAction2 = pendingAction2;

        // pick stage for pendingAction2: first flag-bit in +7 range
        fmin = stage + 7;
        int found = -1;
        for (int i = stage + 1; i < fmin; i++) {
            if (found != -1) break;
            if ((flags & 1 << i % 7) != 0 && (32 & 1 << i % 7) == 0 && (64 & 1 << i % 7) == 0) {
                found = i % 7;
            }
        }
        // The pendingAction2 argument stored above is always replaced by this scan. The scan never
        // returns the new stage itself, and never returns slot 5 or 6 (masks 32 and 64).
        Unit.pendingAction2 = found;

        if (u != null) {
            if (u.sprite != null) {
                // stage -1 returns before actionCosts is indexed; index -1 would throw.
                if (stage == -1) return;
                updateSpriteFrame(u.sprite, -1);
                // This is the dirty parameter, not the static field.
                if (!dirty) {
                    Game.refreshHud();
                }
                // In alt or bonus mode, stage 4 uses fixed costs (7 with 0x80, else 3) instead of
                // actionCosts.
                boolean isSpecial = stage == 4 && (Game.altMode || Game.bonusMode);
                if (isSpecial) {
                    if ((flags & 0x80) != 0) {
                        u.stats[2] = 7;
                    } else {
                        u.stats[2] = 3;
                    }
                } else {
                    int costIndex = stage;
                    if ((flags & 0x80) != 0) costIndex += 7;
                    u.stats[2] = actionCosts[costIndex];
                }
                updateSlots();
                return;
            }
        }
    }

    static void resume(Unit u) {
        if (Game.altMode || Game.bonusMode) {
            Game.applySpecial(u);
        }
        if (pendingAction2 != -1) {
            if ((flags & 1 << pendingAction2) != 0) {
                int next = pendingAction2;
                int current = stage;
                // Swaps current and pending stage. The second argument is then replaced by
                // setDirection's scan.
                setDirection(u, next, current, false);
            }
        }
    }

    static void refreshAll() {
        for (int i = 0; i < 7; i++) {
            applyFlag(i);
        }
        // Stages 0 to 6 are enabled first, then 5 and 6 are released, so they never remain on
        // after a refresh.
        releaseFlag(5);
        releaseFlag(6);
    }

    static void applyFlag(int flagIdx) {
        // Indices 7 to 9 (mask 896) only set the held bits 0x400, 0x800 and 0x1000. clearFlags
        // later turns these into 0x80, 0x100 and 0x200.
        if ((896 & 1 << flagIdx) != 0) {
            if ((1 << flagIdx & 128) != 0) flags |= 0x400;
            if ((1 << flagIdx & 256) != 0) flags |= 0x800;
            if ((1 << flagIdx & 512) != 0) flags |= 0x1000;
        } else {
            if ((1023 & 1 << flagIdx) != 0) {
                flags |= 1 << flagIdx;
                syncFlags(flagIdx);
            }
        }
        if (flagIdx == 1) {
            flags |= 0x2000;
        }
    }

    static void clearFlags() {
        if ((flags & 0x400) != 0) {
            flags &= ~0x400;
            flags |= 0x80;
        }
        if ((flags & 0x800) != 0) {
            flags &= ~0x800;
            flags |= 0x100;
        }
        if ((flags & 0x1000) != 0) {
            flags &= ~0x1000;
            flags |= 0x200;
        }
    }

    static void releaseFlag(int flagIdx) {
        int mask = 1 << flagIdx;
        flags = flags & ~mask;

        // Bit 7 is the cost modifier rather than a stage, so releasing it never reselects a stage.
        if (flagIdx != 7) {
            int savedStage = stage;
            int savedPending = pendingAction2;
            // If the released stage was current, the pending stage takes over, or stage becomes -1
            // when none is pending.
            if (stage == flagIdx) {
                if (pendingAction2 != -1) {
                    int next = pendingAction2;
                    Unit u = Game.player;
                    setDirection(u, next, -1, false);
                } else {
                    Unit u2 = Game.player;
                    setDirection(u2, -1, savedPending, false);
                }
            } else if (pendingAction2 == flagIdx) {
                Unit u3 = Game.player;
                setDirection(u3, savedStage, -1, false);
            }
        }

        // nothing left enabled: fall back to stage 5
        if ((flags & 127) == 0) {
            applyFlag(5);
            Unit u4 = Game.player;
            int current = stage;
            setDirection(u4, 5, current, true);
            queueAction(0, Game.player);
        }
    }

    static int countFlags() {
        int counter = 0;
        int i = 0;
        while (i < sequence.length) {
            // Only bits 0 to 4 are counted, so the result is 0 to 5.
            int bit = 1 << sequence[i];
            if ((flags & bit) != 0) {
                counter++;
            }
            i++;
        }
        return counter;
    }

    /**
     * Only a negative flagIdx has an effect here: the current flags are rechecked and the player's
     * stats are updated.
     */
    static void syncFlags(int flagIdx) {
        int mask;
        if (flagIdx >= 0) {
            mask = 1 << flagIdx;
        } else {
            mask = flags;
        }

        if (flagIdx < 0) {
            if ((mask & 128) != 0 && Game.player != null) {
                // With bit 0x80 set, costs come from the second half of actionCosts, so stage must
                // be 0 to 6.
                int costIndex = stage + 7;
                Game.player.stats[2] = actionCosts[costIndex];
            }
            if ((mask & 512) != 0 && Game.player != null) {
                Game.player.stats[3] = 2;
            }
        }
    }

    private static void handleState(Unit unit, Unit[] unitArray, int unitIdx) {
        switch (phase) {
            case 7:
                // run the current action, except while stage 3 winds up actions 1 and 7
                if (stage != 3 || activeSlot2 != 1 && activeSlot2 != 7
                        || unit.sprite.checkFinished() && facing == 1) {
                    dispatchAction(unit, unitArray, unitIdx, activeSlot2);
                }

                boolean stateChanged = false;
                // Columns 11 to 13 hold one entry per facing 0 to 2: -1 skips that facing, and 2
                // makes it a timed step of 400 ms on playSlot.
                int navType = Game.hitboxes[stage][activeSlot2][11 + facing];
                if (navType == 2) {
                    // timed step
                    if (Game.timerValue(playSlot) > 400) {
                        resetMotion();
                        setInput(direction);
                        stateChanged = true;
                    }
                } else {
                    if (activeSlot2 == 8) {
                        if (isOnPassableTile(unit.sprite)) {
                            queueAction(6, unit);
                            return;
                        }
                        boolean checkCollide = Game.checkArea(unit, offsetX2, offsetY, width, height, limit);
                        if (!checkCollide) {
                            stateChanged = true;
                            if (Game.stageKind == 4) {
                                Game.queueEffect(unit, 300);
                            }
                            avoidCollisions(unit);
                        } else {
                            int tileX = (unit.sprite.x >> 14) - offsetX2;
                            int top = (unit.sprite.y >> 14) - offsetY;
                            int tileY = top + height;
                            boolean tileFree;
                            // The test is assigned, so tileFree holds the last check. It looks at
                            // the cell below the left edge, then below the right edge, ignoring
                            // mask bit 16.
                            if (tileFree = Game.hasTileFlag(tileX, tileY, limit & ~16)) {
                                setInput(1032); // 0x0408
                            } else if (tileFree = Game.hasTileFlag(tileX + width - 1, tileY, limit & ~16)) {
                                setInput(4112); // 0x1010
                            }
                            if (tileFree) {
                                stateChanged = true;
                            } else {
                                avoidCollisions(unit);
                            }
                            if (facing == 0) {
                                if (unit.sprite.checkFinished()) stateChanged = true;
                            }
                        }
                    } else {
                        if (unit.sprite.checkFinished()) {
                            stateChanged = true;
                        }
                    }
                }
                if (stateChanged) {
                    int nextState = findNextDirection(facing);
                    facing = nextState;
                    // A timed facing reuses playSlot when it exists, otherwise creates it.
                    if (Game.hitboxes[stage][activeSlot2][11 + nextState] == 2) {
                        if (playSlot > -1) {
                            Game.resetTimer(playSlot);
                        } else {
                            playSlot = Game.startTimer();
                        }
                    }
                    if (facing < 0 || (dirty2 && facing == 2)) {
                        // Ends the turn once no facing is left, or early at facing 2 while the
                        // follow-up flag is set.
                        finishTurn(unit, unitArray, unitIdx, false);
                    } else {
                        updateSpriteFrame(unit.sprite, -1);
                        update(unit);
                    }
                }
                break;
            default:
                break;
        }
    }

    private static int findNextDirection(int facing) {
        int i = facing + 1;
        int result = -1;
        while (i <= 2) {
            if (result != -1) break;
            if (Game.hitboxes[stage][activeSlot2][11 + i] > -1) {
                result = i;
            }
            i++;
        }
        return result;
    }

    private static boolean tryMove(Unit unit, Unit[] unitArray, int unitIdx, boolean moveFlag) {
        int stat = getStatValue(unit, 2);

        // 0 when stage 3 is short of the stat, else 1
        int allowSecond = (stage == 3 && stat < 196608) ? 0 : 1;

        if (!moveFlag && tryMoveTo(unit, unitArray, unitIdx, 0)) {
            enterState(0);
            return true;
        } else if (allowSecond != 0 && !moveFlag && tryMoveTo(unit, unitArray, unitIdx, 1)) {
            enterState(1);
            return true;
        } else if (moveFlag && tryMoveTo(unit, unitArray, unitIdx, 2)) {
            enterState(1);
            return true;
        } else if (moveFlag) {
            enterState(1);
        } else if (stage == 3 && stat >= 196608) {
            enterState(1);
        } else {
            enterState(0);
        }
        return false;
    }

    private static void enterState(int stateId) {
        if (stateId == 0) {
            // A pause of 500 ms since the last action 0 restarts the combo.
            if (Game.hasElapsed(timer, 500)) {
                combo = 0;
            }
        } else if (stateId == 1) {
            if (activeSlot2 != 1) {
                Game.playEffect(0);
            }
            if (stage == 3) {
                adjustStat(Game.player, 2, -196608);
            }
        } else if (stateId == 8) {
            int timeLeft = 300 - (int) Game.deltaTime;
            accumulator2 = 0;
            // This has the form 2d/t² with d = accumulator and t = timeLeft in ms; the 1e6 turns
            // ms² into s², and the shift by 14 moves the result into sprite fixed point. Example:
            // accumulator 3 and elapsed 100 give t 200, so 6000000/200/200 = 150, shifted to
            // 2457600. elapsedTime must stay under 300, since at 300 the division throws
            // ArithmeticException. accumulator above about 1073 overflows the int product.
            accelY = ((accumulator << 1) * 1000000 / timeLeft / timeLeft) << 14;
        }
        if (stateId != -1) {
            lastAction = stateId;
        }
        // Every state entry clears the follow-up flag. -1 means idle and returns once stored.
        dirty2 = false;
        activeSlot2 = stateId;
        if (stateId == -1) return;
        if (Game.isActive(11)) return;

        // Select primary/secondary sound IDs based on stage
        int primaryMove = 11;
        int secondaryMove = 12;
        if (stage == 4) {
            primaryMove = 27;
            secondaryMove = 26;
        } else if (stage == 1) {
            primaryMove = 29;
            secondaryMove = 28;
        }

        if (Game.isActive(98)) return;

        // Count live entries in the player's row
        Unit playerUnit = Game.player;
        int rowIdx = playerUnit.stats[12];
        int countActive = 0;
        int i = grid[rowIdx].length - 1;
        do {
            if (i < 0) break;
            Unit candidate = grid[rowIdx][i];
            if (candidate != null) {
                // Kind 21 entries count only when stats[18] is 1. No live entries plays the miss
                // sounds.
                if (candidate.kind != 21 || candidate.stats[18] == 1) {
                    countActive++;
                }
            }
            i--;
        } while (true);

        if (countActive > 0) {
            // Play sound based on stateId / combo
            if (Game.isActive(0)) return;
            switch (stateId) {
                case 0: {
                    int step = combo;
                    switch (step) {
                        case 0:
                        case 1:
                            Game.playSound(10);
                            return;
                        case 2:
                            Game.playSound(secondaryMove);
                            return;
                        default:
                            return;
                    }
                }
                case 1:
                    if (stage == 3) {
                        int pick = Game.nextRandom() % 2;
                        Game.playSound(pick + 30);
                        return;
                    }
                    Game.playSound(primaryMove);
                    return;
                case 2:
                    Game.playSound(primaryMove);
                    return;
                case 3:
                    Game.playSound(secondaryMove);
                    return;
                case 5:
                    Game.playSound(10);
                    return;
                case 7:
                    if (stage == 3) {
                        int pick = Game.nextRandom() % 2;
                        Game.playSound(pick + 30);
                        return;
                    }
                    Game.playSound(10);
                    return;
                case 8:
                    Game.playSound(secondaryMove);
                    return;
            }
        } else {
            int r = Game.nextRandom() % 2;
            if (stage == 3) {
                switch (stateId) {
                    case 1:
                    case 7:
                        Game.playSound(r + 30);
                        return;
                    default:
                        break;
                }
            }
            if (r == 0) {
                Game.playSound(13);
            } else {
                Game.playSound(14);
            }
        }
    }

    private static void retryMove(Unit unit, Unit[] unitArray, int unitIdx) {
        Game.stopTimer(menuSlot);
        menuSlot = -1;
        dispatchMove(unit, unitArray, unitIdx, false, true, 2);
    }

    private static boolean tryMoveTo(Unit unit, Unit[] unitArray, int unitIdx, int type) {
        short boxW = 0;
        short boxH = 0;
        int boxX = 0;
        int boxY = 0;

        short offX = Game.offsets[stage][0];
        // unit centre in pixels
        int sprX = (unit.sprite.x >> 14) + offX;
        int sprY = (unit.sprite.y >> 14) + Game.offsets[stage][1];
        // hitbox size and offset for this action
        short w1 = Game.hitboxes[stage][type][2];
        short h1 = Game.hitboxes[stage][type][3];
        short ox1 = Game.hitboxes[stage][type][0];
        short oy1 = Game.hitboxes[stage][type][1];

        switch (direction) {
            // The vertical directions swap width and height and centre the box on the sprite's x.
            // offsets[stage][0] doubles as the distance from centre along the facing axis.
            // drawBounds and canHit build the same boxes, so keep all three in step.
            case 0x0102: {
                int cx = sprX - (h1 >> 1);
                int bottom = sprY + offX;
                boxX = cx;
                boxY = bottom - ox1 - w1;
                boxW = h1;
                boxH = w1;
                break;
            }
            // Mirrored side: the box grows leftward from centre + offX. Example: offX 8, ox1 2, w1
            // 12 put boxX at sprX - 6.
            case 0x0408: {
                int right = sprX + offX;
                boxX = right - ox1 - w1;
                int top = (unit.sprite.y >> 14) + oy1;
                boxY = top;
                boxW = w1;
                boxH = h1;
                break;
            }
            // This side uses the raw sprite position without the stage offsets. A direction
            // outside these four leaves a zero-size box at 0,0.
            case 0x1010: {
                int left = (unit.sprite.x >> 14) + ox1;
                boxX = left;
                boxY = (unit.sprite.y >> 14) + oy1;
                boxW = w1;
                boxH = h1;
                break;
            }
            case 0x4004: {
                int cx = sprX - (h1 >> 1);
                int top = sprY - offX;
                boxX = cx;
                boxY = top + ox1;
                boxW = h1;
                boxH = w1;
                break;
            }
            default:
                break;
        }

        return hitUnitsInRect(unit, unitArray, unitIdx, boxX, boxY, boxW, boxH, true);
    }

    private static boolean canHit(Unit attacker, Unit defender, int atkType, int dir) {
        int boxW = 0;
        int boxX = 0;
        int boxY = 0;
        int boxH = 0;

        // Unlike tryMoveTo, the direction is a parameter, so a facing can be tested before turning
        // to it.
        if (!canMoveOnFoot(defender)) return false;

        int offX = Game.offsets[stage][0];
        // attacker centre in pixels
        int ax = (attacker.sprite.x >> 14) + offX;
        int ay = (attacker.sprite.y >> 14) + Game.offsets[stage][1];
        // hitbox size and offset for this action
        int w1 = Game.hitboxes[stage][atkType][2];
        int h1 = Game.hitboxes[stage][atkType][3];
        int ox1 = Game.hitboxes[stage][atkType][0];
        int oy1 = Game.hitboxes[stage][atkType][1];

        switch (dir) {
            case 0x0102: {
                int cx = ax - (h1 >> 1);
                int bottom = ay + offX;
                boxX = cx;
                boxY = bottom - ox1 - w1;
                boxW = h1;
                boxH = w1;
                break;
            }
            case 0x0408: {
                int right = ax + offX;
                boxX = right - ox1 - w1;
                int top = (attacker.sprite.y >> 14) + oy1;
                boxY = top;
                boxW = w1;
                boxH = h1;
                break;
            }
            case 0x1010: {
                int left = (attacker.sprite.x >> 14) + ox1;
                boxX = left;
                boxY = (attacker.sprite.y >> 14) + oy1;
                boxW = w1;
                boxH = h1;
                break;
            }
            case 0x4004: {
                int cx = ax - (h1 >> 1);
                int top = ay - offX;
                boxX = cx;
                boxY = top + ox1;
                boxW = h1;
                boxH = w1;
                break;
            }
            default:
                break;
        }

        int[] bounds = getBounds(defender);
        boolean overlap = Game.intersects(boxX, boxY, boxW, boxH,
                bounds[0], bounds[1], bounds[2], bounds[3]);
        return overlap;
    }

    public static void drawBounds(Graphics g, int camX, int camY, Unit unit, int hitboxType, int strokeColor, boolean fillHighlight) {
        int rectX = 0;
        int rectY = 0;
        int rectW = 0;
        int rectH = 0;

        int offX = Game.offsets[stage][0];
        // unit centre in pixels
        int sx = (unit.sprite.x >> 14) + offX;
        int sy = (unit.sprite.y >> 14) + Game.offsets[stage][1];

        if (hitboxType >= 0) {
            // hitbox size and offset for this action
            int w1 = Game.hitboxes[stage][hitboxType][2];
            int h1 = Game.hitboxes[stage][hitboxType][3];
            int ox = Game.hitboxes[stage][hitboxType][0];
            int oy = Game.hitboxes[stage][hitboxType][1];

            switch (direction) {
                case 0x0102: {
                    int posX = sx - (h1 >> 1);
                    int posY = sy + offX - ox;
                    rectX = posX;
                    rectY = posY - w1;
                    rectW = h1;
                    rectH = w1;
                    break;
                }
                case 0x0408: {
                    int right = sx + offX;
                    int posX = right - ox - w1;
                    int posY = (unit.sprite.y >> 14) + oy;
                    rectX = posX;
                    rectY = posY;
                    rectW = w1;
                    rectH = h1;
                    break;
                }
                case 0x1010:
                    rectX = (unit.sprite.x >> 14) + ox;
                    rectY = (unit.sprite.y >> 14) + oy;
                    rectW = w1;
                    rectH = h1;
                    break;
                case 0x4004: {
                    int posX = sx - (h1 >> 1);
                    int posY = sy - offX + ox;
                    rectX = posX;
                    rectY = posY;
                    rectW = h1;
                    rectH = w1;
                    break;
                }
                default:
                    break;
            }

            g.setColor(strokeColor);
            g.drawRect(rectX - camX, rectY - camY, rectW, rectH);
        }

        // Outlines a 32 by 32 red square centred on the unit.
        if (fillHighlight) {
            g.setColor(16711680);
            int drawX = sx - camX - 16;
            int drawY = sy - camY - 16;
            g.drawRect(drawX, drawY, 32, 32);
        }
    }

    static void dispatchAction(Unit unit, Unit[] unitArray, int unitIdx, int type) {
        short dmg;
        if (type == 0) {
            if (phase == 24) {
                dmg = 2;
            } else {
                // Action 0 deals a fixed 2 in phase 24. Otherwise damage is hitbox column 6.
                dmg = Game.hitboxes[stage][0][6];
            }
        } else {
            dmg = Game.hitboxes[stage][type][6];
        }

        switch (stage) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
                attack(unit, unitArray, type, dmg, unitIdx);
                return;
            case 3:
                switch (type) {
                    case 6:
                        attack(unit, unitArray, type, dmg, unitIdx);
                        return;
                    default:
                        // other actions work on the unit's whole row
                        attack(unit, grid[unit.stats[12]], type, dmg, grid[unit.stats[12]].length);
                        return;
                }
            default:
                break;
        }
    }

    private static void finishTurn(Unit unit, Unit[] unitArray, int unitIdx, boolean forceIdle) {
        // Clears the row before any follow-up, so the next action starts from an empty row.
        for (int i = grid[unit.stats[12]].length - 1; i >= 0; i--) {
            if (grid[unit.stats[12]][i] != null) {
                if (grid[unit.stats[12]][i].kind == 5) {
                    resetToIdle(grid[unit.stats[12]][i]);
                } else if (grid[unit.stats[12]][i].kind == 21) {
                    resetFlags(grid[unit.stats[12]][i]);
                } else if (grid[unit.stats[12]][i].kind == 87) {
                    clearFlags(grid[unit.stats[12]][i]);
                }
                grid[unit.stats[12]][i] = null;
            }
        }
        for (int i = unitGrid[unit.stats[12]].length - 1; i >= 0; i--) {
            unitGrid[unit.stats[12]][i] = null;
        }
        Game.updateTargets(true);
        Game.stopTimer(playSlot);
        playSlot = -1;

        switch (stage) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                if (activeSlot2 == 0) {
                    Game.resetTimer(timer);
                    // Combo cycles 0, 1, 2, and the countdown restart starts a new 500 ms window.
                    combo = (combo + 1) % 3;
                }
                break;
        }

        // Follow-ups run only while the flag set during the action is still on, and forceIdle
        // suppresses all of them.
        if (!forceIdle && activeSlot2 == 7 && dirty2) {
            dirty2 = false;
            enterState(8);
            finishMove(unit);
            return;
        }
        if (!forceIdle && activeSlot2 == 0 && dirty2) {
            dispatchMove(unit, unitArray, unitIdx, false, false, -1);
            return;
        }
        if (!forceIdle && activeSlot2 == 5 && dirty2) {
            cycleInput();
            advanceUnitAll(unit, unitArray, unitIdx);
            return;
        }
        // Action 1 is retried when its facing-1 column is timed.
        if (Game.hitboxes[stage][1][12] == 2 && !forceIdle && activeSlot2 == 1 && dirty2) {
            retryMove(unit, unitArray, unitIdx);
        } else if (!forceIdle && dirty2) {
            advanceUnitAll(unit, unitArray, unitIdx);
        } else {
            enterState(-1);
        }
    }

    private static void planAssist(Unit unit, Unit target, Unit[] unitArray, int turnIdx) {
        if (target == null) return;
        if (target.kind != 5) return;

        int dir = direction;
        int expectedDir = directionTowards(unit, target);
        int newDir = 0;

        // turn only from one axis group (0x1418 / 0x4106) to the other
        if (dir != expectedDir) {
            if (Game.mode == 0) {
                int flags1418 = 0x1418;
                int flags4106 = 0x4106;
                if ((dir & flags1418) == 0) {
                    if ((dir & flags4106) != 0) {
                        if ((expectedDir & flags1418) != 0) {
                            newDir = expectedDir;
                        }
                    }
                } else {
                    if ((expectedDir & flags4106) != 0) {
                        newDir = expectedDir;
                    }
                }
            }
        }
        if (newDir == 0) return;

        boolean shouldSet = false;
        if (!canHit(unit, target, 0, newDir)) {
            if (canHit(unit, target, 1, newDir)) {
                shouldSet = true;
            }
        } else {
            shouldSet = true;
        }

        // If shouldSet: scan the other units (kind 5) to see if any is already in reach
        if (shouldSet) {
            boolean blocked = false;
            // Only the first turnIdx entries are read, so they must be non-null. Any earlier
            // kind-5 unit already in front and hittable keeps the current direction.
            for (int ui = 0; ui < turnIdx; ui++) {
                Unit candidate = unitArray[ui];

                if (candidate.kind == 5 && canMoveOnFoot(candidate)) {
                    blocked = isFacing(unit, candidate)
                            && (canHit(unit, candidate, 0, direction) || canHit(unit, candidate, 1, direction));
                    if (blocked) break;
                }
            }
            if (!blocked) {
                setInput(newDir);
                updateSpriteFrame(unit.sprite, -1);
            }
        }
    }
}
