package unnamed;

import javax.microedition.lcdui.Graphics;

final class Unit {

    /**
     * Reads 16-bit words from data: word0 at offset picks the command and word1 at offset + 2
     * indexes Game.units. Arguments follow from offset + 4 in 2-byte steps, and frame selects the
     * command group.
     */
    static void executeCommand(final byte[] data, final int frame, final int offset, final boolean reverse) {
        if (!isFrameTile(frame)) return;
        final short word0 = Game.readShort(data, offset);
        final short word1 = Game.readShort(data, offset + 2);
        final Unit unit = Game.units[word1];

        switch (frame) {
            case 0xA5:
            case 0xB5:
                // Units in state 9 or 10 ignore every command in this group.
                if (unit.stats[9] == 10
                        || unit.stats[9] == 9) return;
                switch (word0) {
                    case 0:
                        hideChildC(unit);
                        final short word2 = Game.readShort(data, offset + 4);
                        changeState(unit, word2);
                        return;

                    case 1:
                    case 2:
                        if (reverse) {
                            hideChildC(unit);
                            // On reverse, only x is taken from the first argument and the unit
                            // goes straight to state 2.
                            unit.sprite.setX(Game.convertCoord(Game.readShort(data, offset + 4), 0));
                            changeState(unit, 2);
                            return;
                        }
                        final short word3 = Game.readShort(data, offset + 12);
                        // A 1 in the seventh word starts the segment at once, even for units in
                        // states 4 to 7.
                        if (word3 == 1) {
                            hideChildC(unit);
                            startSegment(unit,
                                    Game.readShort(data, offset + 4),
                                    Game.readShort(data, offset + 6),
                                    Game.readShort(data, offset + 8),
                                    Game.readShort(data, offset + 10));
                            return;
                        }

                        // units in the states 4 to 7 ignore the move
                        if ((0xF0 & 1 << unit.stats[9]) == 0) {
                            hideChildC(unit);
                            final short word4 = Game.readShort(data, offset + 4);
                            boolean hasFlag = false;
                            // Only the x range is tested. The search stops at the first matching
                            // unit of kind 81 that has no segments.
                            for (int j = 0; j < Game.units.length && !hasFlag; j++) {
                                if (Game.units[j].kind == 81) {
                                    final int pieceX = Game.convertCoord(word4, 0);
                                    final int[] bounds = Game.units[j].sprite.getBounds();
                                    if (pieceX >= bounds[0] && pieceX <= bounds[2]
                                            && hasNoSegments(Game.units[j])) {
                                        hasFlag = true;
                                    }
                                }
                            }

                            if (hasFlag) {
                                final short word5 = Game.readShort(data, offset + 8);
                                unit.stats[13] = word5;
                                // The walk target is the cursor's pixel x, not the position given
                                // by the command.
                                walkTo(unit, Game.player.sprite.x >> 14, 500, 7);
                                return;
                            }
                            short word5 = Game.readShort(data, offset + 8);
                            // Command 2 differs from command 1 only in passing -1 as the third
                            // argument.
                            if (word0 == 2) {
                                word5 = -1;
                            }
                            startSegment(
                                    unit,
                                    Game.readShort(data, offset + 4),
                                    Game.readShort(data, offset + 6),
                                    word5,
                                    Game.readShort(data, offset + 10));
                        }
                        return;

                    case 3:
                        final short word5 = Game.readShort(data, offset + 4);
                        // Maps argument 0 to 3, 1 to 1, 2 to 2 and 3 to 0; any other value leaves
                        // stats[26] unchanged.
                        switch (word5) {
                            case 0:
                                unit.stats[26] = 3;
                                return;
                            case 1:
                                unit.stats[26] = 1;
                                return;
                            case 2:
                                unit.stats[26] = 2;
                                return;
                            case 3:
                                unit.stats[26] = 0;
                                return;
                        }
                        return;
                }

                return;
            case 0xA6:
                switch (word0) {
                    case 0:
                        final short word2 = Game.readShort(data, offset + 4);
                        switch (word2) {
                            case 0:
                                return;

                            case 1:
                                if (unit.stats[15] != 0) return;
                                final int dir = getHeading(unit);
                                final int x = Game.convertCoord(dir, 0);
                                final int y = Game.convertCoord(dir, 1);
                                Game.anchors[unit.stats[10]].sprite.setX(x);
                                Game.anchors[unit.stats[10]].sprite.setY(y);
                                if (unit.stats[8] == 0) {
                                    Game.anchors[unit.stats[9]].sprite.reset(0x10);
                                } else {
                                    Game.anchors[unit.stats[9]].sprite.reset(0x11);
                                }
                                setAction3(unit, 1);
                                return;

                            case 2:
                                final int LocationColumn = Game.findUnitIndex(0x51, unit.frame);
                                if (unit.stats[15] == 2) {
                                    final Unit c2 = Game.units[unit.stats[7]];
                                    if (c2.stats[9] == 10
                                            || c2.stats[27] == LocationColumn) return;
                                    setAction3(unit, 3);
                                }
                                return;
                        }
                        return;
                }
                return;
            case 0xA7:
                switch (word0) {
                    case 0:
                        unit.stats[72] = Game.readShort(data, offset + 4);
                        unit.stats[73] = Game.readShort(data, offset + 6);
                        return;
                    case 1:
                        // 19 matches the number of units spawnUnits links into stats[50..68].
                        for (int w = 0; w < 19; w++) {
                            final Unit c3 = Game.platforms[unit.stats[w + 50]];
                            final short[][] tileMap = getTileMap(c3);
                            for (int i = 0; i < tileMap.length; i++) {
                                for (int j = 0; j < tileMap[0].length; j++) {
                                    tileMap[i][j] = 1;
                                }
                            }

                            final int n2 = c3.stats[20];
                            for (int i = 0; i < cellGrid[n2].length; i++) {
                                if (cellGrid[n2][i] != null && cellGrid[n2][i].kind == 15) {
                                    cellGrid[n2][i].sprite.setPosition(0, 0);
                                    removeFromCell(cellGrid[n2][i].frame, n2);
                                }
                            }

                            c3.stats[22] = 99;
                        }

                        for (int w = 0; w < Game.actors.length; w++) {
                            if (isWalkingOrSpecial(Game.actors[w])) {
                                Game.setUnitState(Game.actors[w], 1);
                            }
                            // Every unit gets stats[14] = 7, whether or not it was moving.
                            Game.actors[w].stats[14] = 7;
                        }
                        return;
                    case 2:
                        final short assistFromId = Game.readShort(data, offset + 4);
                        int subUnitCounter = 0;
                        int subUnitFrame = -1;
                        // The counter also counts the slot being cleared. With {3, 5, -1, -1} and
                        // id 5, the counter is 2 and subUnitFrame is 3.
                        for (int slot = 46; slot <= 49; slot++) {
                            if (unit.stats[slot] >= 0) {
                                subUnitCounter++;
                                if (unit.stats[slot] == assistFromId) {
                                    unit.stats[slot] = -1;
                                } else {
                                    subUnitFrame = unit.stats[slot];
                                }
                            }
                        }

                        if (subUnitCounter == 2) {
                            Game.setUnitFlag(Game.anchors[subUnitFrame].frame, 3);
                        } else if (subUnitCounter == 1) {
                            Game.resetSelection();
                        }

                        // counter - 1 is the number of slots left when assistFromId was present;
                        // with no slot filled this is -1.
                        setHud(4, subUnitCounter - 1);
                        return;

                    case 3:
                        Game.allocateId();
                        Game.setInputMode(4);
                        Game.setRate(6);
                        final int player1 = unit.stats[46];
                        final int sameCell = Game.getCellIndex(Game.anchors[player1].stats[0], Game.anchors[player1].stats[1]);
                        Game.playRange(sameCell, 32, 39);
                        Game.refreshView();
                        return;
                }
                return;

            case 0xA8:
                switch (word0) {
                    case 0:
                        setChargeState(unit, 1);
                        return;
                }
                return;

            case 0xA9:
                switch (word0) {
                    case 0:
                        if (unit.stats[18] == 0) {
                            runState(unit, 1);
                        }
                        return;
                }
                return;
        }
    }

    private static void startSequence(final int step, final int variant, final Unit unit) {
        frameTick = -1;
        // Keeps the first index whose frame matches. If none matches it stays -1, and later
        // Game.units[frameTick] lookups throw.
        for (int i = 0; i < Game.units.length && frameTick < 0; i++) {
            if (Game.units[i].frame == unit.frame) {
                frameTick = i;
            }
        }
        animationStep = step;
        sequenceState = 1;
        queueAction(20, Game.player);
    }

    private static void setSequenceStep(final int n) {
        sequenceState = n;
        switch (animationStep) {
            case 0:
                final Unit c = Game.units[frameTick];
                int n2 = 1032;
                int n3 = 4112;
                if (c.stats[8] == 1) {
                    n2 = 4112;
                    n3 = 1032;
                }

                // Step 4 uses the other mask. When stats[8] is 1 the two masks are swapped.
                if (n != 4) {
                    setInput(n2);
                } else {
                    setInput(n3);
                }
                break;
        }

        updateSpriteFrame(Game.player.sprite, -1);
    }

    private static void updateSequence(final Unit clipRect) {
        switch (animationStep) {
            case 0:
                switch (sequenceState) {
                    // Step 0 waits for dirty, then waits for the animation to finish. State 5
                    // holds until something else changes the step.
                    case 0:
                        if (dirty) {
                            reset();
                            setSequenceStep(1);
                            return;
                        }
                        break;
                    case 1:
                        if (clipRect.sprite.checkFinished()) {
                            setSequenceStep(5);
                            return;
                        }
                        break;
                    case 3:
                        setSequenceStep(6);
                        queueAction(0, Game.player);
                        return;
                    case 5:
                        return;
                }
                break;
            case 1:
                switch (Game.units[frameTick].kind) {
                    case 80:
                        switch (sequenceState) {
                            case 1:
                                if (clipRect.sprite.checkFinished()) {
                                    final Unit c = Game.units[frameTick];
                                    clipRect.sprite.x = c.sprite.x;
                                    final int reticleId = Game.allocateId();
                                    Game.setHudMode(1);
                                    c.stats[21] = reticleId;
                                    Game.setInputMode(1);
                                    Game.setRate(1);
                                    Game.setDelay(3000);
                                    Game.refreshView();
                                    final int dir = c.sprite.frame;
                                    final int frameCount = c.sprite.sprite.getFrameCount(c.sprite.sequence);
                                    final int half = frameCount >> 1;
                                    // Example: 10 frames give half = 5, and dir 7 gives n2 = 2 and
                                    // sequence 95. The sequence needs at least two frames; with
                                    // one, half is 0 and % throws ArithmeticException.
                                    final int n2 = dir % half;
                                    // the first half of the frames faces one way, the second half the other
                                    if (dir < half) {
                                        Game.setIdleFrame(4112);
                                        c.sprite.reset(n2 + 88);
                                        setSequenceStep(2);
                                    } else {
                                        Game.setIdleFrame(1032);
                                        c.sprite.reset(n2 + 93);
                                        setSequenceStep(3);
                                    }

                                    Game.clearInput();
                                    Game.pollInput();
                                    c.stats[19] = 0;
                                    c.stats[20] = Game.startTimer();
                                }
                                return;

                            case 2:
                                // The bases 88 and 93 must match the ones used when step 2 or 3
                                // was chosen, so this recovers dir % half as a frame index.
                                clipRect.sprite.frame = Game.units[frameTick].sprite.sequence - 88;
                                // Reset on every update in steps 2 to 4, so scrolling stays off
                                // while they last.
                                Unit.scrollX = false;
                                return;

                            case 3:
                                clipRect.sprite.frame = Game.units[frameTick].sprite.sequence - 93;
                                Unit.scrollX = false;
                                return;

                            case 4:
                                clipRect.sprite.frame = Game.units[frameTick].sprite.frame;
                                Unit.scrollX = false;
                                return;

                            case 5:
                                if (clipRect.sprite.checkFinished()) {
                                    Game.units[frameTick].sprite.reset(83);
                                    setSequenceStep(7);
                                    queueAction(0, clipRect);
                                    getChildA(Game.units[frameTick]).sprite.resetTo(86, 0);
                                    getChildB(Game.units[frameTick]).sprite.resetTo(87, 0);
                                    final Unit third = getChildC(Game.units[frameTick]);
                                    final int countOthers = Game.hitboxCount(third.sprite);

                                    int[] cellOffset;
                                    for (int j = 0; j < countOthers; ++j) {
                                        cellOffset = Game.hitbox(third.sprite, j);
                                        cellOffset[0] += third.sprite.x >> 14;
                                        cellOffset[1] += third.sprite.y >> 14;
                                        // Every offset but the last spawns an effect; only the
                                        // last one is added with addEffect.
                                        if (j < countOthers - 1) {
                                            Game.spawnParticle(cellOffset[0] << 14, cellOffset[1] << 14, 0, 260);
                                        } else {
                                            Game.createEffect(cellOffset[0] << 14, cellOffset[1] << 14, 8, (Unit) null);
                                        }
                                    }

                                    Game.playSound(23);
                                    playCue(Game.units[frameTick].stats[6]);
                                }
                                return;
                        }
                        return;
                }
                break;
        }
    }

    static void drawMarkers(final Graphics graphics) {
        for (int i = 0; i < Game.units.length; i++) {
            if (Game.units[i].kind == 84) {
                final int[] bounds = Game.units[i].sprite.getBounds();
                final int n = bounds[2] - bounds[0];
                final int n2 = bounds[3] - bounds[1];
                // bounds hold left, top, right and bottom in pixels. MIDP drawRect covers width +
                // 1 by height + 1, so the right and bottom edges are drawn.
                graphics.drawRect(bounds[0] - (Game.cameraX >> 14), bounds[1] - (Game.cameraY >> 14), n, n2);
            }
        }
    }

    private static void setHud(final int kind, final int value) {
        Unit.hudKind = kind;
        Unit.hudValue = value;
    }

    static void linkUnits(final Unit unit, final int n, final int n2) {
        // The link goes both ways. unit keeps n2 in slot n + 11, and unit n2 keeps n in its
        // stats[11].
        unit.stats[n + 11] = n2;
        Game.units[n2].stats[11] = n;
    }

    private static void setChargeState(final Unit unit, final int state) {
        unit.stats[14] = state;
        switch (state) {
            case 0:
                playAnimation(unit, 2);
                break;

            case 1:
                // stats[20] keeps a copy of stats[10] taken when the charge starts.
                unit.stats[20] = unit.stats[10];
                playAnimation(unit, 2);
                // stats[11] to stats[13] are used as indexes into Game.units here and must be
                // valid.
                setPose(Game.units[unit.stats[11]], 1);
                setPose(Game.units[unit.stats[12]], 1);
                setPose(Game.units[unit.stats[13]], 1);
                unit.stats[17] = Game.startTimer();
                unit.stats[19] = 3;
                // With stats[19] = 3 this is 2250. The same count is shown on the HUD.
                unit.stats[16] = 750 * unit.stats[19];
                unit.stats[18] = 0;
                unit.stats[15] = 0;
                setHud(3, unit.stats[19]);
                Game.allocateId();
                Game.setInputMode(4);
                Game.setRate(6);
                final int cell = Game.getCellIndex(unit.stats[0], unit.stats[1]);
                Game.playRange(cell, 59, 60);
                Game.refreshView();
                break;

            case 2:
                unit.sprite.resetTo(58, 0);
                Game.units[unit.stats[11]].sprite.setPosition(-1000, -1000);
                Game.units[unit.stats[12]].sprite.setPosition(-1000, -1000);
                Game.units[unit.stats[13]].sprite.setPosition(-1000, -1000);
                break;
        }
    }

    private static void playAnimation(final Unit unit, final int n) {
        unit.sprite.reset(n);
    }

    private static void setPose(final Unit unit, final int n) {
        final int n2 = unit.stats[12];
        // While in pose 10 the pose never changes here; only requests 3, 6 and 7 set stats[13] and
        // play an animation, and the others are ignored.
        if (n2 == 10) {
            switch (n) {
                case 3:
                    unit.stats[13] = 1;
                    playPoseAnimation(unit, 10);
                    break;

                case 6:
                    unit.stats[13] = 2;
                    playPoseAnimation(unit, 14);
                    break;

                case 7:
                    unit.stats[13] = 3;
                    playPoseAnimation(unit, 13);
                    break;
            }

            return;
        }

        unit.stats[12] = n;
        switch (n) {
            case 2:
                unit.stats[13] = 0;
                playPoseAnimation(unit, 7);
                break;

            case 5:
                unit.stats[13] = 0;
                playPoseAnimation(unit, 17);
                break;

            case 6:
                unit.stats[13] = 0;
                playPoseAnimation(unit, 20);
                break;

            case 0:
            case 1:
                playPoseAnimation(unit, 6);
                break;

            case 3:
                playPoseAnimation(unit, 9);
                break;

            case 7:
                playPoseAnimation(unit, 19);
                break;

            case 8:
                // From pose 1 the pose becomes 8 and animation 15 plays. From pose 3 it becomes 8
                // without an animation.
                if (n2 == 1) {
                    playPoseAnimation(unit, 15);
                    break;
                }
                // only a change from pose 3 keeps pose 8
                if (n2 != 3) {
                    unit.stats[12] = n2;
                }
                break;

            case 10:
                resetPose(unit);
                break;
        }
    }

    private static void playPoseAnimation(final Unit unit, final int n) {
        // Each value of stats[11] selects a block of 16 sequences, e.g. stats[11] = 2 and n = 6
        // play sequence 38.
        unit.sprite.reset(n + (unit.stats[11] << 4));
    }

    private static boolean isPoseReady(final Unit unit) {
        final int n = unit.stats[12];
        return n == 1 || n == 8;
    }

    private static boolean isPoseAlert(final Unit unit) {
        final int n = unit.stats[12];
        return n == 1 || n == 3;
    }

    private static void resetPose(final Unit unit) {
        unit.stats[13] = 0;
        playPoseAnimation(unit, 12);
    }

    private static void checkCursorHit(final Unit unit) {
        final int[] bounds = getBounds(Game.player);
        final int n = bounds[0];
        final int n2 = bounds[1];
        final int n3 = bounds[2];
        final int n4 = bounds[3];
        for (int countOthers = Game.hitboxCount(unit.sprite), i = 0; i < countOthers; ++i) {
            final int[] spriteBounds = getSpriteBounds(unit, i);
            // Sprite positions keep 14 fraction bits, so >> 14 gives whole pixels, e.g. 81920 >>
            // 14 = 5; part bounds are relative to that point.
            if (Game.intersects(n, n2, n3, n4, (unit.sprite.x >> 14) + spriteBounds[0],
                    (unit.sprite.y >> 14) + spriteBounds[1], spriteBounds[2], spriteBounds[3])) {
                // Runs once for each overlapping part, so a cursor covering two parts triggers two
                // turns.
                processTurn(Game.player, unit, getFrameIndex(unit), 1032, 0, 2);
            }
        }
    }

    private static int[] getSpriteBounds(final Unit unit, final int n) {
        final int n2 = unit.sprite.sprite.spriteFirstCell[unit.sprite.sequence] + unit.sprite.frame;
        final int low = unit.sprite.sprite.cellTileIdLow[n2] & 0xFF;
        // the anchor id takes two more high bits from the cell flags
        final int n3 = low | (unit.sprite.sprite.cellFlags[n2] & 0xC0) << 2;
        // Example: low byte 0x12 with flag bits 0xC0 gives anchor id 0x12 | 0x300 = 0x312.
        Game.tileBytes = unit.sprite.sprite.getAnchorData(n3, n);
        // Gives 0 for a zero byte and u - 256 for any other unsigned byte value u, so 0xF6 yields
        // -10 and 0x0A yields -246; the cell offset is then added on top.
        Game.tileResult[0] = -(-Game.tileBytes[0] & 0xFF) + unit.sprite.sprite.cellOffsetX[n2];
        Game.tileResult[1] = -(-Game.tileBytes[1] & 0xFF) + unit.sprite.sprite.cellOffsetY[n2];
        Game.tileResult[2] = Game.tileBytes[2] & 0xFF;
        Game.tileResult[3] = Game.tileBytes[3] & 0xFF;
        // The result is the shared Game.tileResult array, so every call overwrites the previous
        // result; callers must use it before calling again.
        return Game.tileResult;
    }

    /**
     * Returns 0 for kinds other than 0x55 and 0x54, and for kind 0x55 in poses other than 2, 5 and
     * 6.
     */
    private static int getFrameIndex(final Unit unit) {
        int frame = 0;
        if (unit.kind == 0x55) {
            switch (unit.stats[12]) {
                case 2:
                    frame = unit.stats[7];
                    break;

                case 5:
                    frame = unit.stats[8];
                    break;

                case 6:
                    frame = unit.stats[9];
                    break;
            }
        } else if (unit.kind == 0x54) {
            frame = unit.stats[9];
        }
        return frame;
    }

    static void spawnUnits(final Unit unit, final int[] array, final Unit[] array2, int n, int n2) {
        final int frame = unit.stats[7];
        // Ids rise by one per added tile and per unit. Example: array {2, 1} gives the first unit
        // id 16387, its tiles 16384 to 16386, and the next unit 16391.
        int n3 = 16384;
        final int length = array.length;
        unit.stats[69] = n2;
        // Exactly 19 units are made. Their stats come in pairs from unit.stats[8..45], and their
        // indexes are written to unit.stats[50..68].
        for (int i = 0; i < 19; i++) {
            for (int j = 0; j < length; j++) {
                for (int k = 0; k < array[j]; k++) {
                    Game.addTile(n2, 0, 0, new int[3]);
                    ++n3;
                    ++n2;
                }
            }

            int[] stats = {frame, 1, 0, 0, 0, 0, 0, -1, -1, 1, 0, 1, 0, 0, 0};
            stats[3] = unit.stats[8 + (i << 1)];
            stats[10] = unit.stats[9 + (i << 1)];
            array2[n] = new Unit(n3, 0x32, 0, 0, stats);
            loadState(array2[n], n, (byte[]) null, 0);
            // Command 0xA7/1 reads these 19 slots back. array2 must have room from n to n + 18.
            // The caller's n and n2 do not advance.
            unit.stats[i + 50] = n;
            ++n;
            ++n3;
        }
    }

    static int[] readResourceBytes(int n, int param_2) {
        final ResourceBlock resource = Game.loadResource(null, n, param_2, 0, 1, true);
        final int length = resource.bytes.length;
        final int[] result = new int[length];
        for (int i = 0; i < length; i++) {
            // & 0xFF turns signed bytes into 0 to 255, e.g. -1 becomes 255.
            result[i] = resource.bytes[i] & 0xFF;
        }
        // Released only after every byte is copied, so result does not depend on the resource
        // buffer.
        resource.release();
        return result;
    }

    /**
     * Runs the script whose id a kind-80 boss body keeps in stats[6], once its defeat animation
     * has started (the kind-84 boss does the same with Game.runScript(stats[6]) in Unit.2).
     */
    private static void playCue(final int id) {
        Game.runScript(id);
    }
}
