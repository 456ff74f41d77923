package unnamed;

// Unit state machine: per-frame updates, state transitions, movement dispatch and the
// action-table driven sequences.
final class Unit {
    private static void handleState2(Unit unit, Unit[] array, int index) {
        AnimatedSprite sprite = unit.sprite;
        int keyPressed = keysToDirection(Game.inputHeld & 0xf79e);
        // Each phase value selects a per-frame handler. Phase 12 runs a sequence stepped from the
        // action table, with facing used as its sub-state.
        switch (phase) {
            case 12:
            	int table = Game.findTable(Unit.player.stats[3], 12);
                // j wraps the step index into the table length, so frameIndex may run past it for
                // the lookups that use j.
                int j = frameIndex % Game.actionData[table].length;
                switch (facing) {
                    case 0:
                        if (unit.sprite.checkFinished() != false) {
                            Game.resetTimer(timer);
                            // Column 0 of the parameters picks the sequence style: 2 leads to
                            // facings 5 and 6, 1 to facings 3 and 4, and 0 to facings 1 and 2.
                            // Styles 1 and 2 give the whole sequence one window, the step delay
                            // times column 8.
                            switch (Game.actionParams[table][0]) {
                                case 2:
                                    facing = 5;
                                    Game.setDelay(Game.actionData[table][j][0] * Game.actionParams[table][8]);
                                    Game.setIdleFrame(Game.actionData[table][frameIndex][2]);
                                    break;
                                case 1:
                                    facing = 3;
                                    Game.setDelay(Game.actionData[table][j][0] * Game.actionParams[table][8]);
                                    Game.setIdleFrame(Game.actionData[table][frameIndex][2]);
                                    break;
                                case 0:
                                    facing = 1;
                                    Game.setDelay(Game.actionData[table][j][0]);
                                    Game.setIdleFrame(Game.actionData[table][frameIndex][2]);
                                    break;
                            }
                            Game.releaseHandle(handle);
                            updateSpriteFrame(sprite, -1);
                        }
                        break;
                    case 1: {
                        short val0 = Game.actionData[table][j][0];
                        // The timeout is checked before the key, so a press on the frame the
                        // window closes counts as a miss and leads to facing 7.
                        if (Game.hasElapsed(timer, val0) != false) {
                            Game.resetTimer(updateTimer);
                            Game.setCounter(Game.actionData[table][j][2]);
                            facing = 7;
                            updateSpriteFrame(unit.sprite, -1);
                            return;
                        }
                        // The expected key moves on to facing 2. Any other key is treated like a
                        // timeout.
                        if ((Game.inputPressed & Game.actionData[table][j][2]) != 0) {
                            if (Game.actionData[table][j][6] == 1) {
                                Game.pollInput();
                            }
                            facing = 2;
                            updateSpriteFrame(sprite, -1);
                            pursueTarget(unit, Unit.player, Game.actionData[table][j][4], Game.actionData[table][j][5]);
                            Game.resetTimer(timer);
                            Game.setCurrent(Game.actionData[table][j][2]);
                            return;
                        }
                        if (Game.inputPressed != 0) {
                            Game.resetTimer(updateTimer);
                            Game.setCounter(Game.actionData[table][j][2]);
                            facing = 7;
                            updateSpriteFrame(unit.sprite, -1);
                            return;
                        }
                        break;
                    }
                    case 2: {
                        int val3 = Game.actionData[table][j][3];
                        boolean bool0 = Game.hasElapsed(timer, val3);
                        int val0 = Game.getKeyEventCount();
                        // When the step's column-3 wait ends, the next step starts back in facing
                        // 1. After the last step the action is applied and facing 8 waits for the
                        // animation.
                        if (bool0) {
                            if (frameIndex < Game.actionData[table].length - 1) {
                                int next = (++ frameIndex) % Game.actionData[table].length;
                                Game.setDelay(Game.actionData[table][next][0]);
                                Game.setIdleFrame(Game.actionData[table][next][2]);
                                facing = 1;
                                updateSpriteFrame(sprite, -1);
                                pursueTarget(unit, Unit.player, Game.actionParams[table][1], -1);
                                Game.resetTimer(timer);
                                return;
                            }
                            short val1 = Game.actionParams[table][4];
                            short val2 = Game.actionParams[table][5];
                            short val4 = Game.actionParams[table][2];
                            applyAction(unit, Unit.player, val1, val2, val4);
                            facing = 8;
                            updateSpriteFrame(sprite, -1);
                            return;
                        }
                        // Input during the wait only clears the current prompt.
                        if (val0 != 0) {
                            Game.setCurrent(0);
                            return;
                        }
                        break;
                    }
                    case 3:
                    case 4: {
                        int val4 = Game.actionData[table][j][0] * Game.actionParams[table][8];
                        boolean bool0 = Game.hasElapsed(timer, val4);
                        int val5 = Game.actionData[table][j][3];
                        boolean bool1 = Game.hasElapsed(updateTimer, val5);
                        if (unit.sprite.checkFinished()) {
                            updateSpriteFrame(sprite, Game.actionParams[table][12]);
                            pursueTarget(unit, Unit.player, Game.actionParams[table][1], -1);
                        }
                        // In facings 3 and 4, running out of the shared window is a miss and leads
                        // to facing 7. In 5 and 6 below it ends the sequence with the action
                        // applied.
                        if (bool0) {
                            Game.resetTimer(updateTimer);
                            Game.setCounter(Game.actionData[table][j][2]);
                            facing = 7;
                            updateSpriteFrame(unit.sprite, -1);
                            return;
                        }
                        else {
                            if ((facing == 3) && (Game.inputPressed & Game.actionData[table][j][2]) != 0) {
                                if (Game.actionData[table][j][6] == 1) {
                                    Game.pollInput();
                                }
                                int next = (++ frameIndex) % Game.actionData[table].length;
                                // The sequence ends once column 8 steps are done. The amount
                                // scales with the steps reached: column 5 of 10 after 4 steps
                                // gives 40.
                                if (frameIndex >= Game.actionParams[table][8]) {
                                    short val1 = Game.actionParams[table][4];
                                    short val2 = Game.actionParams[table][5];
                                    short val3 = Game.actionParams[table][2];
                                    applyAction(unit, Unit.player, val1, val2 * frameIndex, val3);
                                    queueAction(0, unit);
                                }
                                else {
                                    facing = 4;
                                    Game.setCurrent(Game.actionData[table][next][2]);
                                    updateSpriteFrame(sprite, -1);
                                    pursueTarget(unit, Unit.player, Game.actionData[table][next][4], Game.actionData[table][next][5]);
                                    Game.resetTimer(updateTimer);
                                }
                            }
                            else if ((facing == 3) && Game.inputPressed != 0) {
                                Game.resetTimer(updateTimer);
                                Game.setCounter(Game.actionData[table][j][2]);
                                facing = 7;
                                updateSpriteFrame(sprite, -1);
                            }
                            else if ((facing == 4) && bool1 != false) {
                                facing = 3;
                                Game.releaseHandle(handle);
                                Game.setIdleFrame(Game.actionData[table][j][2]);
                            }
                        }
                        break;
                    }
                    case 5:
                    case 6: {
                        int val6 = Game.actionData[table][j][0] * Game.actionParams[table][8];
                        boolean bool0 = Game.hasElapsed(timer, val6);
                        int val7 = Game.actionData[table][j][3];
                        boolean bool2 = Game.hasElapsed(updateTimer, val7);
                        // Here the window running out is not a miss. The amount is scaled by the
                        // steps reached so far, which can be zero.
                        if (bool0) {
                            short val1 = Game.actionParams[table][4];
                            short val2 = Game.actionParams[table][5];
                            short val3 = Game.actionParams[table][2];
                            applyAction(unit, Unit.player, val1, val2 * frameIndex, val3);
                            queueAction(0, unit);
                        }
                        else if ((facing == 6) && unit.sprite.checkFinished()) {
                            facing = 5;
                            updateSpriteFrame(sprite, Game.actionParams[table][12]);
                            pursueTarget(unit, Unit.player, Game.actionParams[table][1], -1);
                        }
                        else if ((facing == 5) && (Game.inputPressed & Game.actionData[table][j][2]) != 0) {
                            if (Game.actionData[table][j][6] == 1) {
                                Game.pollInput();
                            }
                            int next = (++ frameIndex) % Game.actionData[table].length;
                            Game.setIdleFrame(Game.actionData[table][next][2]);
                            facing = 6;
                            updateSpriteFrame(sprite, -1);
                            pursueTarget(unit, Unit.player, Game.actionData[table][next][4], Game.actionData[table][next][5]);
                            Game.setCurrent(Game.actionData[table][next][2]);
                            Game.resetTimer(updateTimer);
                        }
                        else if ((facing == 5) && Game.inputPressed != 0) {
                            Game.resetTimer(updateTimer);
                            Game.setCounter(Game.actionData[table][j][2]);
                            facing = 7;
                            updateSpriteFrame(sprite, -1);
                        }
                        else if ((facing == 6) && bool2 != false) {
                            facing = 5;
                            Game.setIdleFrame(Game.actionData[table][j][2]);
                        }
                        break;
                    }
                    case 7: {
                        // Facing 7 waits 200 longer than the step's column-3 wait before it
                        // resolves.
                        int val8 = Game.actionData[table][j][3] + 200;
                        boolean bool0 = Game.hasElapsed(updateTimer, val8);
                        if (bool0) {
                            short val9 = Game.actionParams[table][6];
                            short val10 = Game.actionParams[table][7];
                            short val11 = Game.actionParams[table][3];
                            // Column 6 picks the turn variant. Values 1 and 0 differ only in the
                            // last argument, and any other value returns the unit to phase 0
                            // without a turn.
                            switch (val9) {
                                case 1:
                                    int time0 = Game.normalizeValue(direction);
                                    processTurn(unit, Unit.player, val10, time0, 1, 2);
                                    setStateAndFrame(Unit.player, val11);
                                    break;
                                case 0:
                                    int time1 = Game.normalizeValue(direction);
                                    processTurn(unit, Unit.player, val10, time1, 1, 1);
                                    setStateAndFrame(Unit.player, val11);
                                    break;
                                default:
                                    queueAction(0, unit);
                                    break;
                            }
                        }
                        break;
                    }
                    case 8:
                        if (unit.sprite.checkFinished()) {
                            queueAction(0, unit);
                            Game.setMode(3);
                        }
                        break;
                }
                break;
            case 0x1A:
                if (Game.hasElapsed(heldSlot, 0xBB8)) {
                    queueAction(0, unit);
                }
                break;
            case 0x12:
                Game.commandRoute(unit, stage, keyPressed);
                break;
            case 0xB:
                Game.applyStageAction(unit, stage, facing);
                break;
            case 0x13:
            case 0x17: break;
            case 0x6:
                if (unit.sprite.checkFinished()) {
                    Game.clearInput();
                    Game.showOverlay(8, true);
                }
                break;
            case 0x3:
                // The checks run in priority order: attaching a piece, then a pending dirty flag,
                // then a direction key, then the plain key, then idle movement. The state is kept
                // while the gauge is non-zero, even with no input.
                if ((Game.inputHeld & 0x820) != 0 && tryAttachPiece(unit, array, index)) {
                    queueAction(24, unit);
                    break;
                }
                if (dirty) {
                    queueAction(0, unit);
                    break;
                }
                if (keyPressed != 0) {
                    startMove(unit, keyPressed);
                    break;
                }
                if ((Game.inputHeld & 0x820) != 0) {
                    dispatchMove(unit, array, index, true, false, -1);
                    break;
                }
                if (tryIdleMove(unit) || (gauge != 0)) {
                    break;
                }
                queueAction(0, unit);
                break;
            case 0:
            case 0x7:
                break;
        }
    }


    /**
     * Values 0 and 1 go through runPhase, which also clears the selection. Any other value slides
     * from offset 96 and uses action 9 with the selection kept.
     */
    static void startPhase(Unit unit, int val0) {
        if (val0 == 0) {
            runPhase(unit, 0, 64);
        }
        else if (val0 == 1) {
            runPhase(unit, 96, 64);
        }
        else {
            startSlide(unit, 96, 64);
            computeAcceleration();
            computeBrake();
            setAction(9, unit, true);
        }
    }


    /**
     * A positive first offset selects action 8, and zero or negative selects action 3.
     */
    private static void runPhase(Unit unit, int i, int j) {
        selectUnit(null);
        startSlide(unit, i, j);
        computeAcceleration();
        computeBrake();
        if (i > 0) {
            setAction(8, unit, true);
        }
        else {
            setAction(3, unit, true);
        }
    }

    
    private static void advanceUnitAll(Unit unit, Unit[] array, int i2) {
        dispatchMove(unit, array, i2, false, false, -1);
    }


    private static void dispatchMove(Unit unit, Unit[] array, int i, boolean flag, boolean flag2, int i5) {
        tryMoveWithFallback(unit, array, i, flag2);
        Unit unit2;
        // Outcomes run in priority order: a nearby unit starts a selection, then an explicit
        // state, then state 4, and only after those a free target.
        if ((unit2 = findNearby(unit)) != null) {
            startSequence(1, 1, unit2);
        }
        else if (i5 >= 0) {
            enterState(i5);
            finishMove(unit);
        }
        else if (flag) {
            enterState(4);
            finishMove(unit);
        }
        else {
            // Player is overwritten here even when no target is found. Phase 12 is queued only
            // when there is a target and activeSlot2 is 0.
            unit2 = (player = findRegisteredTarget(unit));
            if ((activeSlot2 != 0) || (unit2 == null)) {
                finishMove(unit);
            }
            else queueAction(12, unit);
        }
        // Commit runs on every path, after finishMove's own commit where that was called.
        Game.commit();
    }
    
    
    private static void finishMove(Unit unit) {
        Unit found = null;
        int val0;
        // Pick the last kind-5 unit in this unit's row whose requirement the current gauge meets
        if (countRegistered(unit) == 1) {
            int a0 = unit.stats[12];
            for (int i0 = (grid[a0]).length - 1; i0 >= 0; i0 --) {
                Unit unit2;
                if ((grid[a0][i0] != null) && (unit2 = grid[a0][i0]).kind == 5) {
                    boolean flag1;
                    // Units with no requirement, or with stats[14] of 5, 6 or 11, never qualify.
                    if (unit2.stats[37] <= 0 || unit2.stats[14] == 6 || unit2.stats[14] == 5 || unit2.stats[14] == 11) {
                        flag1 = false;
                    }
                    else {
                        if ((val0 = getCommandStat(unit2)) < 0) {
                            flag1 = false;
                        }
                        else {
                            // The threshold level is the higher column-5 value of the active slot
                            // and the candidate's command.
                            int val1 = Game.hitboxes[stage][activeSlot2][5];
                            int val2;
                            if ((val2 = Game.hitboxes[stage][val0][5]) > val1) {
                                val1 = val2;
                            }
                            int val3 = Game.gaugeAt(stage, val1) >= unit2.stats[37] ? 1 : 0;
                            flag1 = val3 != 0;
                        }
                    }
                    if (flag1) {
                        found = grid[a0][i0];
                        break;
                    }
                }
            }
        }
        if ((found != null) && (val0 = getCommandStat(found)) >= 0) {
            // The found unit gets bit 1024 set and bit 1 cleared, so a value of 5 becomes 1028.
            found.stats[31] = (found.stats[31] | 1024);
            found.stats[31] = (found.stats[31] & 0xFFFFFFFE);
            enterState(val0);
        }
        // When already in phase 7, the motion is reset directly instead of queueing a transition,
        // because changeState ignores a call with the same phase.
        if (phase != 7) {
            queueAction(7, unit);
        }
        else {
            beginTurn();
            updateSpriteFrame(unit.sprite, -1);
        }
        if ((Game.saveRequested || Game.loadRequested) == true) {
            Game.saveLevel(unit);
        }
        update(unit);
        Game.commit();
    }


    private static void update(Unit unit) {
        // Only facings whose level-table flag equals 1 charge the gauge. The active slot indexes
        // the table, so activeSlot2 must be a valid row here.
        if (Game.hitboxes[stage][activeSlot2][11 + facing] == 1) {
            int i0 = 0;
            if (Game.hitboxes[stage][activeSlot2][10] > 0) {
                // When column 10 is positive, the combo count picks a later column. Columns 14
                // onward therefore need an entry for every combo value that can occur.
                i0 = combo;
            }
            int val0 = Game.hitboxes[stage][activeSlot2][14 + i0];
            int val1 = unit.sprite.totalDuration();
            // Integer division runs before the final multiply, so gauge is always a multiple of
            // 1000. Example: value 2 and a 13-frame sprite give 13000 / 13 = 1000, then 32768 /
            // 1000 = 32, so gauge is 32000. A sprite with zero frames divides by zero.
            gauge = (val0 << 14) / (val1 * 1000 / 13) * 1000;
            // The divisor is the square of the same per-frame term, so it fits in an int only
            // while the frame count is at most 602. With value 2 and 13 frames the quotient is 0,
            // so the rate is 0.
            gaugeRate = (val0 << 14) / (val1 * 1000 / 13 * (val1 * 1000 / 13)) * 1000;
        }
        else {
            gauge = 0;
            gaugeRate = 0;
        }
    }


    static void changeState(int phase, int facing, Unit unit) {
        // Calling with the current phase does nothing: the facing passed in is dropped and the
        // sprite frame is not refreshed.
        if (Unit.phase != phase) {
            // Exit work for the phase being left runs before the new phase and facing are stored,
            // so it still sees the old facing.
            switch(Unit.phase) {
                case 0:
                    if (focusIndex >= 0) { 
                        Game.stopTimer(focusIndex); 
                        focusIndex = -1; 
                    }
                    break;
                case 1:
                    // Moving from 1 to 2, and from 2 to 3 below, skips the reset so the motion
                    // state carries into the next phase.
                    if (phase != 2) {
                        reset();
                        popSlot();
                    }
                    break;
                case 2:
                    if (phase != 3) {
                        reset();
                    }
                    break;
                case 3:
                    reset();
                    break;
                case 7:
                    if (activeSlot2 != -1) {
                        finishTurn(unit, Game.unitList, Game.unitCount, true);
                    }
                    reset();
                    break;
                case 12:
                    // Player is read here and by loadStats below before it is cleared, so leaving
                    // phase 12 needs a non-null player.
                    Unit.player.stats[38] --;
                    Game.releaseFlag(handle);
                    handle = -1;
                    endUpdate();
                    Game.fadeIn(128);
                    Game.loadStats(player.stats, player.kind);
                    player = null;
                    Game.saveRender(Game.renderState);
                    break;
                case 13:
                    altDirection = Unit.direction;
                    reset();
                    break;
                case 17:
                    popSlot();
                    break;
                case 18:
                    reset();
                    break;
                case 20:
                    reset();
                    switch(animationStep) {
                        case 0:
                            Unit unit1 = Game.units[frameTick];
                            switch(unit1.stats[15]) {
                                case 3:
                                    setAction3(unit1, 1);
                                    break;
                            }
                            break;
                    }
                    break;
                case 21:
                    // For these facings the whole transition is refused, and phase and facing stay
                    // as they were.
                    if (Unit.facing == 5 || Unit.facing == 7 || Unit.facing == 4 || Unit.facing == 6) {
                        return;
                    }
                    else {
                        releaseActiveUnit(unit);
                    }
                    break;
                case 24:
                    // Cleanup is skipped only when the unit leaves facing 4 with its animation
                    // finished.
                    if (Unit.facing != 4 || !unit.sprite.checkFinished()) {
                        if (Unit.player != null) {
                            setStateAndFrame(Unit.player, 0);
                        }
                        endUpdate();
                        Unit.player = null;
                    }
                    break;
                case 25:
                    popSlot();
                    resetMotion();
                    break;
                case 26:
                    popSlot();
                    break;
            }
            int oldPhase = Unit.phase;
            Unit.phase = phase;
            Unit.facing = facing;
            switch(Unit.phase) {
                case 0:
                case 23:
                    reset();
                    break;
                case 1:
                    // Coming back from phase 3 keeps the anchor recorded earlier. Any other entry
                    // records the current sprite position.
                    if (oldPhase == 3) {
                        initPhase();
                    }
                    else {
                        initPhase();
                        Unit.anchorX = unit.sprite.x;
                        Unit.anchorY = unit.sprite.y;
                    }
                    break;
                case 2:
                    pushSlot();
                    showFacingIcon();
                    break;
                case 3:
                    showFacingIcon();
                    break;
                case 6:
                    if (Game.saveRequested || Game.loadRequested) {
                        Game.saveLevel(unit);
                    }
                    // The facing argument is overwritten for this phase.
                    Unit.facing = 90;
                    Game.loadStats(Game.player.stats, 0);
                    Game.setTile(12, 0);
                    Game.resetFlag = true;
                    Game.finishFrame();
                    pushSlot();
                    Game.signal(6, 1);
                    break;
                case 7:
                    beginTurn();
                    break;
                case 10:
                    if (Game.saveRequested || 
                        Game.loadRequested || Game.hasPending()) {
                        Game.saveLevel(Game.player);
                    }
                    break;
                case 12:
                    if (Game.saveRequested || Game.loadRequested) {
                        Game.saveLevel(unit);
                    }
                    Game.setMode(4);
                    for (int i = grid[unit.stats[12]].length - 1; i >= 0; i --) {
                        grid[unit.stats[12]][i] = null;
                    }
                    for (int i = unitGrid[unit.stats[12]].length - 1; i >= 0; i --) {
                        unitGrid[unit.stats[12]][i] = null;
                    }
                    beginUpdate();
                    // A step index of 0, together with facing 0 below, is the start that the
                    // phase-12 handler in handleState2 expects. Player must already be set, since
                    // it is read throughout this branch.
                    frameIndex = 0;
                    Game.resetTimer(timer);
                    int r = Game.findTable(Unit.player.stats[3], 12);
                    handle = Game.allocateId();
                    Game.setHudMode(1);
                    Game.setInputMode(1);
                    Game.setRate(1);
                    Game.refreshView();
                    Game.pin(handle);
                    Unit.facing = 0;
                    short val7 = Game.actionParams[r][11];
                    short val8 = Game.actionParams[r][9];
                    switch (val7) {
                        case 2:
                            tryRepositionTo(unit, Unit.player, false);
                            break;
                        case 1:
                            // The target faces back towards the unit and is placed one tile in front of it
                            int newDirection = 16388;
                            switch (direction) {
                                case 4112:
                                    newDirection = 1032;
                                    break;
                                case 258:
                                    newDirection = 16388;
                                    break;
                                case 1032:
                                    newDirection = 4112;
                                    break;
                                case 16388:
                                    newDirection = 258;
                                    break;
                            }
                            Unit.player.stats[16] = newDirection;
                            Game.setUnitState(Unit.player, 1);

                            Unit.player.sprite.x = unit.sprite.x;
                            Unit.player.sprite.y = unit.sprite.y;
                            if (Unit.player.stats[16] == 16388) {
                                Unit.player.sprite.y -= 16384;
                            }
                            else if (Unit.player.stats[16] == 258) {
                                Unit.player.sprite.y += 16384;
                            }
                            else if (Unit.player.stats[16] == 1032) {
                                Unit.player.sprite.x += 16384;
                            }
                            else if (Unit.player.stats[16] == 4112) {
                                Unit.player.sprite.x -= 16384;
                            }
                            break;
                    }
                    startIdle(Unit.player, false);
                    Unit.player.stats[15] = 1;
                    updateFrame(Unit.player, val8);
                    for (int c = 0; c < Game.actors.length; c ++) {
                        updateApproachSpeed(Game.actors[c], unit);
                    }
                    reset();
                    Game.clearAll();
                    Game.fadeOut(128);
                    Game.loadStats(Unit.player.stats, Unit.player.kind);
                    Game.restoreRender(Game.renderState);
                    break;
                case 14:
                    frameIndex2 = 0;
                    initPhase();
                    break;
                case 16:
                    Unit.facing = 0;
                    break;
                case 17:
                    // Falls through, so phase 17 also pushes a slot as 26 does. The exits for 17,
                    // 25 and 26 pop it again.
                    Unit.facing = 0;
                case 26:
                    pushSlot();
                    break;
                case 19:
                    if ((Game.saveRequested || Game.loadRequested || 
                        Game.hasPending()) == true) {
                        Game.saveLevel(Game.player);
                    }
                    reset();
                    break;
                case 24:
                    if (Game.saveRequested || Game.loadRequested) {
                        Game.saveLevel(unit);
                    }
                    Unit.facing = 0;
                    break;
                case 25:
                    pushSlot();
                    break;
            }
            updateSpriteFrame(unit.sprite, -1);
        }
    }


}
