package unnamed;

final class Unit
{

    /** Number of linked units that make up one chain. */
    private static final int MAX_COLS = 19;
    private static final int FRAME_BIAS = 260;


    /** Steps every linked unit (stats[50..68]) to the next frame of the chain. */
    private static void advanceChain(Unit unit, boolean force)
    {
        byte[] fc = unit.sprite.sprite.frameCounts;
        int j = fc[unit.sprite.sequence] & 0xff;
        int base = unit.stats[70];
        int next = base + 1;

        // Past the last frame of the current sequence, a chain whose stats[71] is 0 stops here and
        // keeps stats[70]. Any other value wraps to frame 0.
        if (next >= j) {
            if (unit.stats[71] == 0) { return; }
            next = 0;
        }


        Unit[] units = Game.platforms;
        int anchorBase = 0;

        // Indices 50..68 inclusive are 19 slots, one per linked unit (MAX_COLS).
        for (int i = 50; i <= 68; i++) {
            int idx = unit.stats[i];
            anchorBase = units[idx].stats[6];

            // The cells for both the old and the new frame are pointed at the new frame.
            Game.setCell(anchorBase + base, 2, anchorBase + next);
            Game.setCell(anchorBase + next, 2, anchorBase + next);

            // With force, each linked unit is laid out again, and whatever is attached to it moves
            // by the same displacement.
            if (force) {
                int x0 = units[idx].sprite.x;
                int y0 = units[idx].sprite.y;
                layoutUnit(units[idx]);
                int dx = units[idx].sprite.x - x0;
                int dy = units[idx].sprite.y - y0;
                moveCellUnits(dx, dy, idx);
            }
            dispatchAction2(units[idx], 2);
        }


        // This is written only after the loop, so every linked unit sees the same base and next.
        unit.stats[70] = next;
    }

    private static void layoutChain(Unit unit, int seq, int wrap)
    {
        Unit[] units = Game.platforms;
        TileMapRenderer spr = unit.sprite.sprite;
        int base = unit.stats[69];

        // Each earlier sequence takes frameCounts[s] * 19 cells. For example, with frameCounts {3,
        // 4} and seq 1, base moves 57 past stats[69].
        for (int s = 0; s < seq; s++) {
            base += (spr.frameCounts[s] & 0xff) * MAX_COLS;
        }

        int count = spr.frameCounts[seq] & 0xff;

        // Each linked unit gets its own run of count consecutive cells.
        for (int i = 0; i < MAX_COLS; i++) {
            int idx = unit.stats[i + 50];
            units[idx].stats[6] = base;
            units[idx].stats[9] = 0;
            base += count;
        }

        // Forcing wrap on and frame 0 makes advanceChain run even for a one-frame sequence. The
        // caller's wrap setting is restored afterwards.
        unit.stats[71] = 1;
        unit.stats[70] = 0;
        unit.sprite.reset(seq);
        advanceChain(unit, true);
        unit.stats[71] = wrap;
    }



    private static void updateStance(Unit unit, int mode)
    {
        // The move is restarted only when the mode changes, so repeated calls do not restart the
        // animation.
        if (unit.stats[10] != mode) {
            startMove(unit, mode, 14);
        }
    }

    private static void startMove(Unit unit, int speed, int base)
    {
        int mode = resolveSpeed(unit, speed);
        unit.stats[10] = mode;
        unit.sprite.reset(mapStance(unit, base) + mode);
    }

    private static void startTurn(Unit unit, int speed, int base)
    {
        int mode = resolveSpeed(unit, speed);
        unit.stats[10] = mode;
        unit.sprite.resetTo(mapStance(unit, base) + mode, 0);
    }

    private static void changeState(Unit unit, int next)
    {
        int cur = unit.stats[9];

        // This first switch undoes whatever the state being left had set up.
        switch (cur) {
            case 1:
            case 2:
            case 8:
            case 11:
                unit.sprite.setY(unit.stats[34]);
                break;

            case 6:
                stopAndRelease(unit);
                break;

            case 7:
                Game.setCameraLock(0, 0);
                break;
        }


        // The new state is stored before it is entered, so the cases below can replace it (11, 8).
        unit.stats[9] = next;

        switch (next) {
            case 1: {
                // stats[34] and stats[35] hold whole units, because positions are fixed point with
                // 14 fraction bits.
                unit.stats[34] = unit.sprite.y >> 14;

                // An ungrounded unit drops by its frame height and snaps to its target x. It then
                // goes to state 11 instead of walking.
                if (!Game.isGrounded(unit.sprite)) {
                    int[] r = unit.sprite.getBounds();
                    int h = r[3] - r[1];
                    unit.sprite.y += h << 14;
                    unit.sprite.x = unit.stats[12] << 14;
                    unit.stats[9] = 11;
                    break;
                }
                unit.stats[35] = unit.sprite.x >> 14;
                unit.stats[36] = Game.abs(unit.stats[12] - unit.stats[35]);
                break;
            }

            case 2:
            case 8: {
                unit.stats[35] = unit.sprite.x >> 14;
                unit.stats[34] = unit.sprite.y >> 14;

                int limit = 120 + (Game.cameraX >> 14);
                limit = clampToRange(unit, limit);

                if (unit.sprite.x < limit) {
                    startMove(unit, 1, 0);
                } else {
                    startMove(unit, 0, 0);
                }


                unit.stats[15] = Game.cameraX >> 14;
                unit.stats[17] = Game.toTileX(Game.player.sprite.x >> 14);

                Game.resetTimer(unit.stats[14]);
                Game.resetTimer(unit.stats[16]);

                // A unit bound to a target always ends in state 8, even when state 2 was asked
                // for.
                if (unit.stats[27] >= 0) {
                    unit.stats[9] = 8;
                }
                break;
            }

            case 4:
                startTurn(unit, unit.stats[18], mapStance(unit, 16));
                moveChildC(unit, unit.stats[18], 18);
                break;

            case 5:
                startTurn(unit, unit.stats[18], mapStance(unit, 24));
                moveChildC(unit, unit.stats[18], 26);
                break;

            case 7:
                startTurn(unit, unit.stats[18], mapStance(unit, 2));
                Game.setCameraLock(0, 1);
                Game.playSound(23);
                break;

            case 9:
                if (isIdle4(Game.units[unit.stats[27]]) == 0) {
                    unit.sprite.reset(98);
                } else {
                    unit.sprite.reset(99);
                }
                break;

            case 10:
                sequenceState = 0;
                unit.sprite.reset(76);
                break;
        }
    }

    private static void prepareJump(Unit unit)
    {
        unit.sprite.reset(85);

        setSequenceStep(6);
        Game.setCameraLock(0, 1);

        queueAction(0, Game.player);
        Unit src = Game.player;

        int power = getPower(unit, 0);
        int spd = direction;

        processTurn(src, unit, power, spd, 0, 2);
        clearTarget(unit);
    }


    private static void clearTarget(Unit unit)
    {
        Game.stopTimer(unit.stats[20]);
        Game.clearAll();
        unit.stats[20] = -1;
        Game.releaseFlag(unit.stats[21]);
    }


    private static void countMatches(Unit unit, int flag)
    {
        boolean hasMatch  = false;
        boolean hasBlock = false;

        // Flags are read before flushFlags, which runs once after the loop. Every matching flag
        // adds one to stats[19].
        for (int i = 0; i < Game.getKeyEventCount(); i++) {
            int f = Game.getKeyEvent(i);

            if ((f & flag) != 0) {
                unit.stats[19]++;
                hasMatch = true;
            } else if ((f & 0x5D3E) != 0) { hasBlock = true; }
        }

        Game.pollInput();

        // A match takes priority over a blocking flag (0x5D3E), and a blocking flag takes priority
        // over neither.
        if (hasMatch) {
            Game.setCurrent(flag);
        } else if (hasBlock) {
            Game.setCounter(flag);
        } else {
            Game.setIdleFrame(flag);
        }
    }



    static Unit createChild(Unit parent, int idx)
    {
        int[] stats = new int[10];
        stats[0] = parent.stats[0];
        stats[1] = parent.stats[1];
        stats[4] = 0;
        stats[5] = -1;
        stats[6] = 0;
        stats[7] = 0;
        stats[8] = 6;

        // The child starts parked at (-100, -100). Its pool index is recorded in parent.stats[25]
        // for getChildA.
        Unit u = new Unit(parent.frame, 10, -100, -100, stats);
        parent.stats[25] = idx;
        return u;
    }

    private static Unit getChildA(Unit u)
    {
        return Game.childPool[u.stats[25]];
    }


    static Unit createChildB(Unit parent, int idx)
    {
        int[] stats = new int[10];
        stats[0] = parent.stats[0];
        stats[1] = parent.stats[1];
        stats[4] = -1;
        stats[5] = parent.stats[4];
        stats[6] = 0;
        stats[7] = 0;
        stats[8] = 6;

        Unit u = new Unit(parent.frame, 10, -100, -100, stats);
        parent.stats[24] = idx;
        return u;
    }

    private static Unit getChildB(Unit u)
    {
        return Game.childPool[u.stats[24]];
    }



    private static void moveChildB(Unit unit, int seq, int extra, int x, int y)
    {
        Unit child = getChildB(unit);
        child.sprite.x = x;
        child.sprite.y = y;
        child.stats[8] = 6;
        child.sprite.reset(seq + 72);
    }


    static Unit createChildC(Unit parent, int idx)
    {
        int[] stats = new int[10];
        stats[0] = parent.stats[0];
        stats[1] = parent.stats[1];
        stats[4] = -1;
        stats[5] = parent.stats[4];
        stats[6] = 0;
        stats[7] = 0;
        stats[8] = 6;

        // Unlike the other children, this one starts at the parent's position in whole units.
        Unit u = new Unit(parent.frame, 10,
                parent.sprite.x >> 14, parent.sprite.y >> 14, stats);
        parent.stats[23] = idx;
        return u;
    }

    private static Unit getChildC(Unit u)
    {
        return Game.childPool[u.stats[23]];
    }



    private static void moveChildC(Unit unit, int seq, int offset)
    {
        Unit child = getChildC(unit);
        child.sprite.x = unit.sprite.x;
        child.sprite.y = unit.sprite.y;
        child.stats[8] = 6;
        child.sprite.reset(offset + seq);
    }

    private static void hideChildC(Unit u)
    {
        Unit child = getChildC(u);
        // Moving the child back to (-100, -100) hides it, as at creation.
        child.sprite.setX(-100);
        child.sprite.setY(-100);
    }

    private static int clampToRange(Unit unit, int x)
    {
        // The clamp applies only to units bound to a target (stats[27] >= 0).
        if (unit.stats[27] >= 0) {
            if (x < unit.stats[28]) {
                x = unit.stats[28];
            } else if (x > unit.stats[29]) {
                x = unit.stats[29];
            }
        }
        return x;
    }



    private static void walkTo(Unit unit, int tx, int ty, int n)
    {
        tx = clampToRange(unit, tx << 14) >> 14;
        // From here on, ty is the unit's current x in whole units, not the caller's value.
        ty = unit.sprite.x >> 14;

        unit.sprite.reset(mapStance(unit, 0));

        int[] bounds = Game.hitbox(unit.sprite, 1);
        bounds[0] += unit.sprite.x >> 14;
        bounds[1] += unit.sprite.y >> 14;

        int lx = bounds[0];
        int ly = bounds[1];
        int rx = bounds[2];
        int ry = bounds[3];

        Unit   blocked = null;

        for (int i = 0; i < Game.activeCount; i++) {
            Unit    c = Game.activeUnits[i];
            // Units with stats[21] == 0 or stats[22] == 0x63 never block.
            if (c.stats[21] == 0 || c.stats[22] == 0x63) {
                continue;
            }

            if (Game.intersects(c.sprite.x >> 14, c.sprite.y >> 14,
                    frameWidth(c), frameHeight(c),
                    lx, ly, rx, ry)) { blocked = c; break; }
        }

        // Stop in the wider free gap beside a blocking unit on screen
        if (blocked != null) {
            // The screen is 240 wide. For example, with the camera at 0, left = 100 and w = 40,
            // both gaps are 100, so the right gap wins and tx = 240 - 50 = 190.
            int left    = blocked.sprite.x >> 14;
            int w       = frameWidth(blocked);
            int spaceL  = left -
                    ((Game.cameraX + Game.cameraOffset) >> 14);
            int spaceR  = 240 -
                    (left + w - ((Game.cameraX + Game.cameraOffset) >> 14));

            if (spaceL > spaceR) {
                setSpeedOverride(unit, 1, -1);
                tx = (spaceL >> 1) +
                        ((Game.cameraX + Game.cameraOffset) >> 14);
            } else {
                setSpeedOverride(unit, 0, -1);
                tx = ((Game.cameraX + Game.cameraOffset) >> 14) +
                        240 - (spaceR >> 1);
            }
        }

        // Because 1 << 14 already exceeds 500, this is zero only when tx == ty. In that case the
        // unit switches state at once without walking.
        if (((tx - ty) << 14) / 500 == 0) {
            changeState(unit, n);
            return;
        }

        unit.stats[12] = tx;
        // Velocity is the fixed-point distance over 500. For example, 100 units gives 1638400 /
        // 500 = 3276 per step.
        unit.stats[11] = ((unit.stats[12] - ty) << 14) / 500;
        unit.stats[22] = n;
        if (unit.stats[11] >= 0) {
            startMove(unit, 1, 14);
        } else {
            startMove(unit, 0, 14);
        }
        changeState(unit, 1);
    }


    private static void approachTarget(Unit unit, int targetX, int st, int next, int speed)
    {
        // The target is clamped in fixed point, so stats[30] and stats[31] are fixed-point bounds.
        targetX <<= 14;

        if (unit.stats[27] >= 0) {
            if (targetX < unit.stats[30]) {
                targetX = unit.stats[30];
            } else if (targetX > unit.stats[31]) {
                targetX = unit.stats[31];
            }
        }

        targetX >>= 14;
        int startX  = unit.sprite.x >> 14;
        int heroX   = Game.player.sprite.x >> 14;
        int diff    = targetX - ((Game.cameraX + Game.cameraOffset) >> 14);
        // diff is measured from the screen centre (120). At exactly the centre, the unit faces
        // right only if it is not right of the player.
        diff        -= 120;

        int dir;
        int mode;

        if (diff > 0) {
            dir  = chooseSpeed(unit, 1, speed);
            mode = 1;
        } else if (diff >= 0
                && startX <= heroX) {
            dir  = chooseSpeed(unit, 1, speed);
            mode = 1;
        } else {
            dir  = chooseSpeed(unit, 0, speed);
            mode = 0;
        }
        setSpeedOverride(unit, mode, speed);

        unit.sprite.reset(mapStance(unit, 16));
        int frame = Game.frameIndexOf(unit.sprite);
        byte[]  box   = unit.sprite.sprite.getAnchorData(frame, dir);
        int endX  = startX + (box[0] + (box[2] >> 1));
        // The goal is shifted so that the frame's anchor point (box x + half width) lands on
        // targetX, not the sprite origin.
        unit.stats[12] = targetX - (endX - startX);
        // The velocity spreads the distance over st steps.
        unit.stats[11] = ((unit.stats[12] - startX) << 14) / st;

        unit.stats[22] = next;
        if (unit.stats[11] >= 0) {
            startMove(unit, 1, 14);
        } else {
            startMove(unit, 0, 14);
        }
        changeState(unit, 1);
    }

    private static void setSpeedOverride(Unit unit, int speed, int duration)
    {
        // A duration above -1 always wins. Otherwise an unbound unit keeps the given speed, and a
        // bound one follows its target.
        if (duration > -1) {
            unit.stats[18] = duration;
        } else if (unit.stats[27] < 0) {
            unit.stats[18] = speed;
        } else {
            unit.stats[18] = isIdle4(Game.units[unit.stats[27]]);
        }
    }

    private static int chooseSpeed(Unit unit, int dir, int speed)
    {
        // An explicit speed wins. Otherwise a bound unit's direction comes from its target, and is
        // 1 only when the target's stats[8] is 0.
        if (speed > -1) { return speed; }
        if (unit.stats[27] < 0) { return dir; }
        if (isIdle4(Game.units[unit.stats[27]]) == 0) { return 0; }
        return 1;
    }

    private static int resolveSpeed(Unit unit, int speed)
    {
        // Unbound units keep the requested speed. Bound units follow their target's stats[8] as in
        // chooseSpeed.
        if (unit.stats[27] < 0) { return speed; }
        if (isIdle4(Game.units[unit.stats[27]]) == 0) { return 0; }
        return 1;
    }

    private static int speedForMode(int mode)
    {
        switch (mode) {
            case 1:   return 90;
            case 2:   return 10;
        }
        return 0;
    }

    private static void stopAndRelease(Unit unit)
    {
        // Update is ended before the slot and flag are released.
        endUpdate();
        Game.clearAll();
        Game.stopTimer(unit.stats[20]);
        unit.stats[20] = -1;
        Game.releaseFlag(unit.stats[21]);

        // Only in phase 15 does the player get a new action queued.
        if (phase == 15) {
            queueAction(0, Game.player);
        }
    }

    private static void startSegment(Unit unit, int dir, int dist, int next, int speed)
    {
        unit.stats[13] = next;
        int tx = Game.getPathValue(dir, 0);
        approachTarget(unit, tx, dist, 4, speed);
    }


    private static void updateChildOffsets(Unit unit)
    {
        int n = Game.hitboxCount(unit.sprite);

        for (int i = 0; i < n; i++) {
            int[]   b  = Game.hitbox(unit.sprite, i);
            b[0] += unit.sprite.x >> 14;
            b[1] += unit.sprite.y >> 14;

            Game.spawnParticle(b[0] << 14, b[1] << 14, 0, FRAME_BIAS);
        }
    }


    /** Units bound to a target (stats[27] >= 0) use their own animation set. */
    private static int mapStance(Unit unit, int base)
    {
        // Both 0 and 14 map to 44. Bases not listed pass through unchanged.
        if (unit.stats[27] < 0) { return base; }

        switch (base) {
            case 0:   return 44;
            case 2:   return 46;
            case 14:  return 44;
            case 16:  return 48;
            case 20:  return 52;
            case 24:  return 56;
            case 28:  return 60;
            case 32:  return 64;
            case 36:  return 68;
        }
        return base;
    }

    private static void setAction3(Unit unit, int a)
    {
        unit.stats[15] = a;

        switch (a) {
            case 0:
                applyFrame(unit, 0);
                break;

            case 1:
                applyFrame(unit, 3);
                unit.stats[16] = computeAngle(unit);
                Game.playSound(16);
                break;

            case 2:
                applyFrame(unit, 1);
                break;

            case 3:
                applyFrame(unit, 2);
                unit.stats[16] = computeAngle(unit);
                // frameIndex2 and the phase are reset before the player is snapped onto the
                // selected entity.
                frameIndex2 = 0;
                initPhase();
                Game.player.sprite.x =
                        Game.anchors[unit.stats[10]].sprite.x;
                startSequence(0, 1, unit);
                break;
        }
    }


    private static int isIdle4(Unit unit)
    {
        return unit.stats[8] == 0 ? 1 : 0;
    }

    private static int getHeading(Unit unit)
    {
        return Game.getPathValue(unit.stats[11], 2);
    }

    private static void applyFrame(Unit unit, int base)
    {
        int off = 0;
        // When stats[8] is 1, the variant four frames later is used.
        if (unit.stats[8] == 1) { off = 4; }
        unit.sprite.reset(base + off);
    }

    private static int computeAngle(Unit unit)
    {
        return Game.abs(Game.getPathValue(unit.stats[11], 0)
                - Game.getPathValue(getHeading(unit), 0));
    }

    /** Moves the selected entity one step; returns true once it reaches the goal. */
    private static boolean stepToward(Unit unit, boolean invert, int approach)
    {
        boolean done = false;
        int t  = invert ? unit.stats[11] : getHeading(unit);
        int t2 = invert ? getHeading(unit) : unit.stats[11];

        t  = Game.getPathValue(t,  0);
        t2 = Game.getPathValue(t2, 0);

        int dt  = (int) Game.deltaTime;
        Unit u = Game.anchors[unit.stats[10]];
        AnimatedSprite s = u.sprite;

        // The step is stats[16] * tickRate in fixed point, divided by approach.
        int step = (unit.stats[16] * dt << 14) / approach;

        if (t > t2) { step = -step; }

        // A product of 0 or less means this step reaches or crosses t2, so x snaps to it instead
        // of overshooting. For example, with t2 = 50, x = 48 and a 3-unit step, (2) * (-1) < 0.
        if ((t2 - (s.x >> 14)) * (t2 - ((s.x + step) >> 14)) <= 0) {
            s.setX(t2);
            done = true;
        } else {
            s.x += step;
        }

        return done;
    }


    private static void setSpeedScale(Unit unit, int num, int den)
    {
        int scale = 0;
        if (num > 0 && den > 0) {
            // 1638400 is 100 << 14, so scale is about 100 * den / num. For example, num 2 and den
            // 1 give 50. Non-positive inputs give 0.
            scale = 1638400 / ((num << 14) / den);
        }
        Game.setSpriteSpeed(unit.sprite, scale);
    }

    private static boolean hasNoSegments(Unit unit)
    {
        return Game.hitboxCount(unit.sprite) <= 0;
    }
}
