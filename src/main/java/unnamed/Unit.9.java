package unnamed;

/**
 * Per-frame control of whichever unit Game.currentUnit is. All movement state is static and
 * shared, so it describes that one unit and not any particular Unit instance. Positions are 14-bit
 * fixed point: x >> 14 is a pixel, and setX/setY take pixels.
 */
final class Unit {
    /**
     * Runs one frame for self. It places the unit, lets handleState run, then moves it: by speed
     * in most phases, or ballistically in phase 25 and in phase 7 with slot 8. Next come the
     * per-phase rules for gameState 0 or 2, then riders, the clip rectangle and the lock release.
     * Any other gameState skips the per-phase rules. Always returns false.
     */
    static boolean advance(Unit self) {
        Game.placeUnit(self, stage, phase);
        handleState(Game.currentUnit, Game.unitList, Game.unitCount);

        Unit actor = Game.currentUnit;

        Unit[] units = Game.unitList;

        Unit[] unitList = units;
        int unitTotal = Game.unitCount;
        AnimatedSprite spritePtr = actor.sprite;

        // Position before moving; riders are shifted by the difference afterwards.
        int difX = spritePtr.x;
        int difY = spritePtr.y;
        int gaugeVal = gauge;
        int dirFlags = direction;
        // These phases steer by defaultMask, phase 13 by altDirection, and the rest by direction.
        if (phase == 0 || phase == 1 || phase == 2 || phase == 19 || phase == 23 || phase == 3) {
            dirFlags = defaultMask;
        }

        if (phase == 13) {
            dirFlags = altDirection;
        }

        // In phase 20 a negative gauge means moving backwards: the magnitude is used and the
        // direction is flipped.
        if (phase == 20) {
            if (gaugeVal < 0) {
                gaugeVal = -gaugeVal;
                dirFlags = Game.normalizeValue(dirFlags);
            }
        }

        // Phase 25, and phase 7 while activeSlot2 is 8, take the ballistic branch below instead.
        if (phase != 25 && (activeSlot2 != 8 || phase != 7)) {
            int amount = gaugeVal;
            int dirs = dirFlags;
            AnimatedSprite unitSprite = spritePtr;

            int dt = (int) Game.deltaTime;
            // Bit 0x10 of limit is clear while the unit is within radius 16 and set otherwise, for
            // every collision check made this frame.
            if (isInBoundsWithRadius(Game.currentUnit, 16)) {
                limit &= ~0x10;
            } else if ((limit & 0x10) == 0) {
                limit |= 0x10;
            }

            dirty = false;

            if (amount != 0) {
                // Example: gauge 1310720 (80 px/s) over 50 ms gives 65536, i.e. 4 px. amount * dt
                // must stay within int range; at 1310720 that holds for dt up to 1638 ms.
                int remain = (amount * dt) / 1000;
                // Move in steps of at most 131072 so collisions are checked along the way.
                while (remain > 0) {
                    int m;
                    // 131072 is 8 << 14, i.e. 8 px per step.
                    if (remain > 131072) {
                        m = 131072;
                        remain -= m;
                    } else {
                        m = remain;
                        remain = 0;
                    }

                    int bits = 0;
                    if (phase == 9) {
                        Unit mover = Game.currentUnit;
                        int flagsNow = direction;
                        if ((flagsNow & 0x1418) != 0) {
                            // When the default direction is vertical, only currentX advances along
                            // the arc and the sprite's x is left in place.
                            int pinned = (defaultMask & 0x4004) != 0 ? 1 : 0;
                            int deviationX;
                            if ((flagsNow & 0x1010) != 0) {
                                // Travel is clamped so that currentX never passes boxWidth pixels
                                // beyond the start. The last step is shortened to land exactly on
                                // the end.
                                if (currentX + m > dragStartX + (boxWidth << 14)) {
                                    m = dragStartX + (boxWidth << 14) - currentX;
                                }
                                currentX += m;
                                if (pinned == 0) {
                                    mover.sprite.x += m;
                                }
                                // deviationX is measured from the middle of the span: -boxWidth/2
                                // at the start, 0 at the midpoint, +boxWidth/2 at the end.
                                deviationX = (currentX >> 14) - ((dragStartX >> 14) + (boxWidth >> 1));
                                bits = 0x1010;
                            } else {
                                if (currentX - m < dragStartX - (boxWidth << 14)) {
                                    m = currentX - (dragStartX - (boxWidth << 14));
                                }
                                currentX -= m;
                                if (pinned == 0) {
                                    mover.sprite.x -= m;
                                }
                                deviationX = (dragStartX >> 14) - (boxWidth >> 1) - (currentX >> 14);
                                bits = 0x408;
                            }

                            int distFromCenterX = Game.abs(currentX - dragStartX) >> 14;
                            // The reported direction is up for the first half of the span and down
                            // after it. A pinned unit always reports down.
                            if (pinned == 0 && distFromCenterX <= (boxWidth >> 1)) {
                                bits |= 0x102;
                            } else {
                                bits |= 0x4004;
                            }

                            // Parabolic arc over the travel distance.
                            if (distFromCenterX < boxWidth) {
                                // Dividing by boxWidth² before the second multiply keeps the
                                // product in int range. Example: boxWidth 64, accumulator3 32
                                // gives 0 at either end and -524288 (32 px up) at the midpoint.
                                // The peak height is accumulator3 pixels.
                                int adjust = ((deviationX * (accumulator << 2)) << 14) / (boxWidth * boxWidth) * deviationX - (accumulator << 14);
                                mover.sprite.y = dragStartY + adjust;
                                // The arc never dips below the starting height.
                                if (mover.sprite.y > dragStartY) {
                                    mover.sprite.y = dragStartY;
                                }
                            } else {
                                mover.sprite.y = dragStartY;
                            }
                        } else if ((flagsNow & 0x102) != 0) {
                            mover.sprite.y -= m;
                            currentX -= m;
                            bits = 0x102;
                        } else {
                            mover.sprite.y += m;
                            currentX += m;
                            bits = 0x4004;
                        }
                    } else if (phase == 22) {
                        Unit mover = Game.currentUnit;
                        bits = 0;
                        // Phase 22 only moves in substate 1.
                        if (facing == 1) {
                            if (Game.mode == 2) {
                                int extraX;
                                int baseBits;
                                // The same span as phase 9, mirrored vertically: the unit dips
                                // below dragStartY and is clamped so it never rises above it.
                                if ((dirs & 0x1010) != 0) {
                                    if (currentX + m > dragStartX + (boxWidth << 14)) {
                                        m = dragStartX + (boxWidth << 14) - currentX;
                                    }
                                    currentX += m;
                                    mover.sprite.x += m;
                                    extraX = (currentX >> 14) - ((dragStartX >> 14) + (boxWidth >> 1));
                                    baseBits = 0x1010;
                                } else {
                                    if (currentX - m < dragStartX - (boxWidth << 14)) {
                                        m = currentX - (dragStartX - (boxWidth << 14));
                                    }
                                    currentX -= m;
                                    mover.sprite.x -= m;
                                    extraX = (dragStartX >> 14) - (boxWidth >> 1) - (currentX >> 14);
                                    baseBits = 0x408;
                                }

                                int halfDistance = Game.abs(currentX - dragStartX) >> 14;
                                // Down for the first half of the span, up after it, the opposite
                                // of phase 9.
                                if (halfDistance <= (boxWidth >> 1)) {
                                    bits = baseBits | 0x4004;
                                } else {
                                    bits = baseBits | 0x102;
                                }

                                if (halfDistance < boxWidth) {
                                    int adjust = ((extraX * (accumulator << 2)) << 14) / (boxWidth * boxWidth) * extraX - (accumulator << 14);
                                    mover.sprite.y = dragStartY - adjust;
                                    if (mover.sprite.y < dragStartY) {
                                        mover.sprite.y = dragStartY;
                                    }
                                } else {
                                    mover.sprite.y = dragStartY;
                                }
                            } else {
                                // Outside gameState 2 the unit heads straight for a point 8 px
                                // beyond the aim point, set back by the unit's own size and offset
                                // on the side it faces.
                                int targetX = mover.sprite.x >> 14;
                                int targetY = mover.sprite.y >> 14;
                                int destX = aimX2;
                                int destY = aimY2;

                                if ((dirs & 0x1010) != 0) {
                                    destX = destX - 8 - width + offsetX2;
                                } else if ((dirs & 0x408) != 0) {
                                    destX = destX + 8 + offsetX2;
                                } else if ((dirs & 0x4004) != 0) {
                                    destY = destY - 8 - height + offsetY;
                                } else if ((dirs & 0x102) != 0) {
                                    destY = destY + 8 + offsetY;
                                }

                                int deltaX = destX - targetX;
                                int deltaY = destY - targetY;
                                int sum = Game.abs(deltaX) + Game.abs(deltaY);
                                if (sum > 0) {
                                    // The step is split in proportion to each axis's share of the
                                    // Manhattan distance. Example: m = 131072 with deltas 30 and
                                    // 10 gives 98304 on x and 32768 on y.
                                    int stepX = (m * deltaX) / sum;
                                    int stepY = (m * deltaY) / sum;

                                    mover.sprite.x += stepX;
                                    mover.sprite.y += stepY;

                                    int newDiffX = destX - (mover.sprite.x >> 14);
                                    int newDiffY = destY - (mover.sprite.y >> 14);
                                    // Snap onto the destination once it has been passed.
                                    if (deltaX * newDiffX <= 0 && deltaY * newDiffY <= 0) {
                                        mover.sprite.setX(destX);
                                        mover.sprite.setY(destY);
                                    }

                                    // The direction bits follow the actual step signs, so a step
                                    // that is zero on an axis reports nothing for that axis.
                                    if (stepX > 0) {
                                        bits = 0x1010;
                                    } else if (stepX < 0) {
                                        bits = 0x408;
                                    }

                                    if (stepY > 0) {
                                        bits |= 0x4004;
                                    } else if (stepY < 0) {
                                        bits |= 0x102;
                                    }
                                }
                            }
                        }
                    } else {
                        int step = m;
                        // Diagonal moves are scaled by about 1/sqrt(2).
                        if (dirs == 0x50A || dirs == 0x1112 || dirs == 0x440C || dirs == 0x5014) {
                            // Example: m = 131072 gives step 92672.
                            step = (m * 724) >> 10;
                        }

                        // Up wins over down and left over right when a mask holds both.
                        if ((dirs & 0x102) != 0) {
                            unitSprite.y -= step;
                            bits |= 0x102;
                        } else if ((dirs & 0x4004) != 0) {
                            unitSprite.y += step;
                            bits |= 0x4004;
                        }

                        if ((dirs & 0x408) != 0) {
                            unitSprite.x -= step;
                            bits |= 0x408;
                        } else if ((dirs & 0x1010) != 0) {
                            unitSprite.x += step;
                            bits |= 0x1010;
                        }
                    }

                    // Samples along the unit's width every 16 px, at 8 px below its bottom. At the
                    // first sample that is not a wall, it snaps x so the leading side lines up
                    // with the cell from Game.cellTop.
                    if (phase == 10 && facing == 7) {
                        Unit target = Game.currentUnit;
                        int baseX = (target.sprite.x >> 14) - offsetX2;
                        int yCheck = (target.sprite.y >> 14) - offsetY + height + 8;
                        for (int offset = 0; offset <= width; offset += 16) {
                            int sampleX = baseX + offset;
                            if (!Game.isWallAt(sampleX, yCheck, 512)) {
                                int col = Game.toTileX(sampleX);
                                int snapped = Game.fromTileX(col);
                                if ((direction & 0x1010) != 0) {
                                    target.sprite.setX(snapped - (width - offsetX2));
                                } else if ((direction & 0x408) != 0) {
                                    target.sprite.setX(snapped + 16 + offsetX2);
                                }
                                break;
                            }
                        }
                    } else if (phase == 21 && facing == 7) {
                        Unit mover = Game.currentUnit;
                        int curX = mover.sprite.x >> 14;
                        int curY = mover.sprite.y >> 14;
                        boolean movedGoal = false;
                        // Travel stops 16 px past the anchor along the direction held, and dirty
                        // marks that the stop happened.
                        if ((dirs & 0x1010) != 0) {
                            if (curX >= anchorX + 16) {
                                mover.sprite.setX(anchorX + 16);
                                movedGoal = true;
                            }
                        } else if ((dirs & 0x408) != 0) {
                            if (curX <= anchorX - 16) {
                                mover.sprite.setX(anchorX - 16);
                                movedGoal = true;
                            }
                        } else if ((dirs & 0x4004) != 0) {
                            if (curY >= anchorY + 16) {
                                mover.sprite.setY(anchorY + 16);
                                movedGoal = true;
                            }
                        } else if ((dirs & 0x102) != 0) {
                            if (curY <= anchorY - 16) {
                                mover.sprite.setY(anchorY - 16);
                                movedGoal = true;
                            }
                        }

                        if (movedGoal) {
                            dirty = true;
                        }

                    } else {
                        boolean dirtyCheck = isActorInBounds(Game.currentUnit);
                        // Phase 14 never resolves overlaps here. Its own rules below limit how far
                        // it can travel.
                        if (dirtyCheck && phase != 14) {
                            dirty = true;
                            resolveMovement(Game.currentUnit, bits, false);
                        } else {
                            Unit edgeUnit = Game.currentUnit;
                            // When not overlapping in gameState 2, these phases align x to the
                            // edge found by Game.scanEdge whenever the area under the unit is
                            // solid.
                            if (Game.mode == 2
                                    && (phase == 7 || phase == 3 || phase == 1 && keysToDirection(Game.inputPrev & 0xF79E) == 0 || phase == 18 && stage != 0)
                                    && Game.checkArea(edgeUnit, offsetX2, offsetY, width, height, limit)) {
                                Unit aligned = Game.currentUnit;
                                int left = (aligned.sprite.x >> 14) - offsetX2;
                                int top = (aligned.sprite.y >> 14) - offsetY;
                                if ((dirs & 0x1010) != 0) {
                                    int edge = Game.scanEdge(left + width - 16, top + height, true, false, false) + 16;
                                    aligned.sprite.setX(edge - width + offsetX2);
                                } else if ((dirs & 0x408) != 0) {
                                    int edge = Game.scanEdge(left + 16, top + height, true, true, false);
                                    aligned.sprite.setX(edge + offsetX2);
                                }
                            }
                        }
                    }

                }
            }

            int elapsed = (int) Game.deltaTime;
            switch (phase) {
                case 1:
                case 2:
                    // frameIndex2 only rises while below 3, and it rises at most once per frame.
                    if (frameIndex2 < 3) {
                        int frameVal = frameIndex2;
                        // Both sides are in fixed point: the distance / 16 is compared with the
                        // cell count << 14. Example: at frameIndex2 0, 32 px from the anchor is
                        // enough.
                        if (Game.abs(anchorX - actor.sprite.x) / 16 >= (sizes[frameVal] << 14)
                                || Game.abs(anchorY - actor.sprite.y) / 16 >= (sizes[frameVal] << 14)) {
                            frameIndex2++;
                            initPhase();
                            if (phase == 1 && frameIndex2 == 2) {
                                queueAction(2, actor);
                            }
                        }
                    }
                    break;
                case 3:
                    // Slows by 320 px/s each second (5242880 = 320 << 14), never below zero, and
                    // drops frameIndex2 one level per frame while the speed is under that level's
                    // threshold.
                    gauge -= (5242880 * elapsed) / 1000;
                    if (gauge < 0) {
                        gauge = 0;
                    }
                    if ((delays[frameIndex2] << 14) > gauge && frameIndex2 > 0) {
                        frameIndex2--;
                    }
                    break;
                case 7:
                    // gravity is subtracted per second, and the result never goes below zero.
                    gauge -= (gaugeRate * elapsed) / 1000;
                    if (gauge <= 0) {
                        gauge = 0;
                    }
                    break;
                case 13:
                    // Only for facing 0, 1 and 3 (bits of 0x00B). Slows by 256 px/s each second.
                    if ((0x00B & (1 << facing)) != 0) {
                        gauge -= (4194304 * elapsed) / 1000;
                        if (gauge < 0) {
                            gauge = 0;
                        }
                    }
                    break;
                case 20:
                    // In phase 20, gauge is zeroed on tick 0 unless colCount is 4 or 5.
                    switch (animationStep) {
                        case 0:
                            switch (sequenceState) {
                                case 4:
                                case 5:
                                    break;
                                default:
                                    gauge = 0;
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }


        } else {
            int speedX = highScore;
            int speedY = accumulator2;
            int accX = accelX;
            int accY = accelY;
            int elapsed = (int) Game.deltaTime;
            // scale is the frame time in seconds, shifted left by 14. Example: 50 ms gives 819.
            int scale = (elapsed << 14) / 1000;
            if (speedX != 0 || speedY != 0) {
                dirty = false;
                // Distance = v·t + a·t²/2 in fixed point. Example: speed 1638400 (100 px/s) over
                // 50 ms gives 100 * 819 = 81900, about 5 px.
                int moveX = ((speedX >> 14) * scale + (((accX >> 14) * scale) >> 1) * elapsed / 1000);
                int moveY = ((speedY >> 14) * scale + (((accY >> 14) * scale) >> 1) * elapsed / 1000);
                // Split into steps of at most 8 px per axis. Collisions are resolved after each
                // step with the bits for the directions still moving.
                while (moveX != 0 || moveY != 0) {
                    int bits = 0;
                    int maxStep = 131072;
                    int horizontal = 0;
                    if (moveX > 0) {
                        bits = 0x1010;
                        if (moveX >= maxStep) {
                            horizontal = maxStep;
                            moveX -= maxStep;
                        } else {
                            horizontal = moveX;
                            moveX = 0;
                        }
                    } else if (moveX < 0) {
                        bits = 0x408;
                        if (moveX <= -maxStep) {
                            horizontal = -maxStep;
                            moveX += maxStep;
                        } else {
                            horizontal = moveX;
                            moveX = 0;
                        }
                    }
                    int vertical = 0;
                    if (moveY > 0) {
                        bits |= 0x4004;
                        if (moveY >= maxStep) {
                            vertical = maxStep;
                            moveY -= maxStep;
                        } else {
                            vertical = moveY;
                            moveY = 0;
                        }
                    } else if (moveY < 0) {
                        bits |= 0x102;
                        if (moveY <= -maxStep) {
                            vertical = -maxStep;
                            moveY += maxStep;
                        } else {
                            vertical = moveY;
                            moveY = 0;
                        }
                    }
                    actor.sprite.x += horizontal;
                    actor.sprite.y += vertical;
                    if (isActorInBounds(actor)) {
                        dirty = true;
                        resolveMovement(actor, bits, false);
                    }
                }
            } else {
                // Even without motion, dirty reports whether the unit currently overlaps anything.
                dirty = isActorInBounds(actor);
            }
            elapsed = (int) Game.deltaTime;
            int oldSpeedX = highScore;
            int oldSpeedY = accumulator2;
            // Speeds are updated after the move, so this frame's acceleration only affects the
            // next frame's distance.
            highScore += (accelX / 1000) * elapsed;
            accumulator2 += (accelY / 1000) * elapsed;
            // Acceleration stops a speed at zero instead of reversing it.
            if (oldSpeedX > 0 && highScore < 0 || oldSpeedX < 0 && highScore > 0) {
                highScore = 0;
            }
            if (oldSpeedY > 0 && accumulator2 < 0 || oldSpeedY < 0 && accumulator2 > 0) {
                accumulator2 = 0;
            }
            switch (phase) {
                case 25:
                    // Only downward y speed is capped. Upward speed is not limited here.
                    if (accumulator2 > 3276800) {
                        accumulator2 = 3276800;
                    }
                    if (highScore > 3276800) {
                        highScore = 3276800;
                    } else if (highScore < -3276800) {
                        highScore = -3276800;
                    }
                    break;
                default:
                    break;
            }
        }
        int offX = offsetX2;
        int offY = offsetY;
        int mw = width;
        int mh = height;
        int facingCopy = facing;
        int dirLocal = direction;
        int hitW = mw;
        int hitH = mh;
        // A carried unit is kept against the actor's leading edge. Facing 7 uses the opposite
        // side, and stats[2] or stats[3] are counted in 16-px cells.
        if (activeUnit != null && (facingCopy == 5 || facingCopy == 7)) {
            if (facingCopy == 7) {
                dirLocal = oppositeKey(dirLocal);
            }
            if ((dirLocal & 0x1010) != 0) {
                activeUnit.sprite.setX(((actor.sprite.x >> 14) - offX) + hitW);
            } else if ((dirLocal & 0x408) != 0) {
                activeUnit.sprite.setX(((actor.sprite.x >> 14) - offX) - ((activeUnit.stats[2] << 4)));
            } else if ((dirLocal & 0x4004) != 0) {
                activeUnit.sprite.setY(((actor.sprite.y >> 14) - offY) + hitH);
            } else if ((dirLocal & 0x102) != 0) {
                activeUnit.sprite.setY(((actor.sprite.y >> 14) - offY) - ((activeUnit.stats[3] << 4)));
            }
        }
        if (Game.mode == 0) {
            int unitTotalB = unitTotal;
            Unit[] unitList1 = unitList;
            Unit actorW = actor;
            int keyDir = keysToDirection(Game.inputHeld & 0xF79E);
            int keyDirPressed = keysToDirection(Game.inputPressed & 0xF79E);
            // pendingAction keeps the first cell where placing became possible and is cleared as
            // soon as it no longer is.
            if (Game.hitsWall(actorW.sprite.x >> 14, actorW.sprite.y >> 14, direction, 0, 0, 0, 0)) {
                if (pendingAction < 0) {
                    pendingAction = Game.frameIndexOf(actorW.sprite);
                }
            } else {
                pendingAction = -1;
            }

            switch (phase) {
                case 0:
                    handleTurn(actorW, unitList1, unitTotalB, keyDir, keyDirPressed);
                    break;
                case 1: {
                    if (keyDir == 0) {
                        queueAction(0, actorW);
                    } else if (defaultMask != keyDir) {
                        setInput(keyDir);
                        updateSpriteFrame(actorW.sprite, -1);
                    }
                    // dirty here means the last step hit something. The anchor is moved to the
                    // blocked position so the walk distance in phases 1 and 2 counts from there.
                    if (dirty) {
                        anchorX = actorW.sprite.x;
                        anchorY = actorW.sprite.y;
                        int left = (actorW.sprite.x >> 14) - offsetX2;
                        int top = (actorW.sprite.y >> 14) - offsetY;
                        int right2 = left + width;
                        int lower = top + height;
                        // Slide around a corner when only one side of the unit is blocked.
                        switch (defaultMask) {
                            case 0x102: {
                                boolean insideL = Game.hasTileFlag(left, top - 1, limit);
                                boolean insideR = Game.hasTileFlag(right2 - 1, top - 1, limit);
                                if (insideL && !insideR) {
                                    defaultMask |= 0x1010;
                                } else if (insideR && !insideL) {
                                    defaultMask |= 0x408;
                                }
                                break;
                            }
                            case 0x408: {
                                boolean insideL = Game.hasTileFlag(left - 1, top, limit);
                                boolean insideR = Game.hasTileFlag(left - 1, lower - 1, limit);
                                if (insideL && !insideR) {
                                    defaultMask |= 0x4004;
                                } else if (insideR && !insideL) {
                                    defaultMask |= 0x102;
                                }
                                break;
                            }
                            case 0x1010: {
                                boolean insideL = Game.hasTileFlag(right2, top, limit);
                                boolean insideR = Game.hasTileFlag(right2, lower - 1, limit);
                                if (insideL && !insideR) {
                                    defaultMask |= 0x4004;
                                } else if (insideR && !insideL) {
                                    defaultMask |= 0x102;
                                }
                                break;
                            }
                            case 0x4004: {
                                boolean insideL = Game.hasTileFlag(left, lower, limit);
                                boolean insideR = Game.hasTileFlag(right2 - 1, lower, limit);
                                if (insideL && !insideR) {
                                    defaultMask |= 0x1010;
                                } else if (insideR && !insideL) {
                                    defaultMask |= 0x408;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    break;
                }
                case 2:
                    if (isPathBlocked(actorW)) {
                        beginMove(actorW, direction, 96, 64);
                    } else {
                        tryAction(actorW, keyDir);
                    }
                    break;
                case 7:
                    chooseAction(actorW, unitList1, unitTotalB);
                    break;
                case 9: {
                    int facingDir = facing;
                    // Horizontal arcs measure progress from dragStartX, vertical ones from
                    // dragStartY.
                    boolean moving = (direction & 0x1418) != 0;
                    int refX = moving ? dragStartX : dragStartY;
                    int deltaStage = Game.abs(currentX - refX) >> 14;
                    switch (facingDir) {
                        case 0:
                            if (actorW.sprite.checkFinished()) {
                                setAction(2, actorW, true);
                                setGauge(boxWidth);
                            }
                            break;
                        case 2:
                            if (deltaStage >= (boxWidth >> 1)) {
                                setAction(4, actorW, true);
                            }
                            break;
                        case 4:
                            if (actorW.sprite.checkFinished()) {
                                setAction(5, actorW, true);
                            }
                            break;
                        case 5:
                            if (deltaStage >= boxWidth) {
                                handleCollision(actorW, true);
                            }
                            break;
                        case 6:
                            if (actorW.sprite.checkFinished()) {
                                queueAction(0, actorW);
                            }
                            break;
                        default:
                            break;
                    }
                    if (phase == 9 && facing != 0 && facing != 6) {
                        handleCollision(actorW, false);
                    }
                    break;
                }
                case 13:
                    checkAnimationDone(actorW);
                    break;
                case 14: {
                    int originX = actorW.sprite.x >> 14;
                    int originY = actorW.sprite.y >> 14;
                    switch (direction) {
                        case 0x102:
                            // hitTimer is the most pixels the unit may travel from its anchor.
                            // Past that it is set back to exactly that distance, and control
                            // returns to action 0.
                            if ((anchorY >> 14) - originY > hitTimer) {
                                actorW.sprite.y = anchorY - (hitTimer << 14);
                                queueAction(0, actorW);
                            }
                            break;
                        case 0x408:
                            if ((anchorX >> 14) - originX > hitTimer) {
                                actorW.sprite.x = anchorX - (hitTimer << 14);
                                queueAction(0, actorW);
                            }
                            break;
                        case 0x1010:
                            if (originX - (anchorX >> 14) > hitTimer) {
                                actorW.sprite.x = anchorX + (hitTimer << 14);
                                queueAction(0, actorW);
                            }
                            break;
                        case 0x4004:
                            if (originY - (anchorY >> 14) > hitTimer) {
                                actorW.sprite.y = anchorY + (hitTimer << 14);
                                queueAction(0, actorW);
                            }
                            break;
                        default:
                            break;
                    }
                    if (phase == 14 && isOnPassableTile(actorW.sprite)) {
                        queueAction(6, actorW);
                    }
                    break;
                }
                case 17:
                    switch (facing) {
                        case 0:
                            // Holding input: 400 ms advances to substate 1, and releasing first
                            // cancels. The animation speed follows the held time.
                            if (Game.hasElapsed(heldSlot, 400)) {
                                setAction(1, actorW, true);
                            } else if (Game.inputHeld == 0) {
                                queueAction(0, actorW);
                                popSlot();
                            } else {
                                Game.setSpriteSpeed(actorW.sprite, Game.timerValue(heldSlot));
                            }
                            break;
                        case 1:
                            // Held for 1000 ms in substate 1 a slot is pushed. Releasing earlier
                            // starts a move instead.
                            if (Game.hasElapsed(heldSlot, 1000)) {
                                setAction(2, actorW, true);
                                pushSlot();
                                Game.setSpriteSpeed(actorW.sprite, 400);
                            } else if (Game.inputHeld == 0) {
                                beginMove(actorW, direction, 96, 64);
                            }
                            break;
                        case 2:
                            // Substate 2 slows back down over 400 ms and then pops the slot pushed
                            // above.
                            if (Game.hasElapsed(heldSlot, 400)) {
                                queueAction(0, actorW);
                                popSlot();
                            } else {
                                Game.setSpriteSpeed(actorW.sprite, 400 - Game.timerValue(heldSlot));
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 19:
                    handleTurn(actorW, unitList1, unitTotalB, keyDir, keyDirPressed);
                    checkFinishState19(actorW);
                    break;
                case 20:
                    updateSequence(actorW);
                    break;
                case 21:
                    handleInput(actorW, keyDir);
                    break;
                case 22: {
                    switch (facing) {
                        case 0:
                            advanceTimer(actorW);
                            break;
                        case 1: {
                            int posX = actorW.sprite.x >> 14;
                            int posY = actorW.sprite.y >> 14;
                            int destX = aimX2;
                            int destY = aimY2;
                            if ((direction & 0x1010) != 0) {
                                destX = destX - 8 - width + offsetX2;
                            } else if ((direction & 0x408) != 0) {
                                destX = destX + 8 + offsetX2;
                            } else if ((direction & 0x4004) != 0) {
                                destY = destY - 8 - height + offsetY;
                            } else if ((direction & 0x102) != 0) {
                                destY = destY + 8 + offsetY;
                            }
                            // Arrival is exact pixel equality with the same target that the phase
                            // 22 movement snaps to.
                            if (posX == destX && posY == destY) {
                                reset();
                                if (isOnPassableTile(actorW.sprite)) {
                                    queueAction(6, actorW);
                                } else {
                                    queueAction(0, actorW);
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 23:
                    handleTurn(actorW, unitList1, unitTotalB, keyDir, keyDirPressed);
                    checkFinishState23(actorW);
                    break;
                case 24:
                    updateTurn(actorW, keyDirPressed, unitList1, unitTotalB);
                    break;
                default:
                    handleState2(actorW, unitList1, unitTotalB);
                    break;
            }
        } else if (Game.mode == 2) {
            int unitTotalC = unitTotal;
            Unit[] unitList2 = unitList;
            Unit actorX = actor;
            int keyDir = keysToDirection(Game.inputHeld & 0xF79E);
            int keyDirPressed = keysToDirection(Game.inputPressed & 0xF79E);
            switch (phase) {
                case 0:
                    updateUnit(actorX, unitList2, unitTotalC, keyDir);
                    break;
                case 1: {
                    if (Game.checkArea(actorX, offsetX2, offsetY, width, height, limit)) {
                        startPhase(actorX, 2);
                    } else if (!tryIdleMove(actorX)) {
                        // Probe one pixel against the facing: +1 when facing left, -1 otherwise.
                        // The probe is only made on the frame a direction is first pressed.
                        int probeStep = -1;
                        if ((direction & 0x408) != 0) {
                            probeStep = 1;
                        }
                        int prevDir = keysToDirection(Game.inputPrev & 0xF79E);
                        boolean blocked = false;
                        if (keyDir != 0 && prevDir == 0) {
                            blocked = Game.checkArea(actorX, offsetX2 + probeStep, offsetY, width, height, limit);
                        }
                        if (keyDir == 0 || blocked) {
                            queueAction(0, actorX);
                        } else if (defaultMask != keyDir) {
                            setInput(keyDir);
                            updateSpriteFrame(actorX.sprite, -1);
                        } else if (dirty) {
                            anchorX = actorX.sprite.x;
                            anchorY = actorX.sprite.y;
                        }
                    }
                    break;
                }
                case 2:
                    if (!tryIdleMove(actorX)) {
                        if (canOccupy(actorX)) {
                            // Forces an up press into the input before beginMove, so the move
                            // starts upward.
                            Game.inputPressed = 0x102;
                            startSlide(actorX, 96, 64);
                            Game.playSound(15);
                        } else {
                            tryAction(actorX, keyDir);
                        }
                    }
                    break;
                case 7:
                    chooseAction(actorX, unitList2, unitTotalC);
                    break;
                case 9: {
                    int subState = facing;
                    int distStage = Game.abs(currentX - dragStartX) >> 14;
                    switch (subState) {
                        case 0:
                            if (actorX.sprite.checkFinished()) {
                                setAction(2, actorX, true);
                                setGauge(boxWidth);
                                selectUnit(null);
                            }
                            break;
                        case 2:
                            if (distStage >= (boxWidth >> 1)) {
                                setAction(4, actorX, true);
                            }
                            break;
                        case 4:
                            if (actorX.sprite.checkFinished()) {
                                setAction(5, actorX, true);
                            }
                            break;
                        case 5:
                            if (distStage >= boxWidth) {
                                if (isOnPassableTile(actorX.sprite)) {
                                    queueAction(6, actorX);
                                } else if (Game.checkArea(actorX, offsetX2, offsetY, width, height, limit)) {
                                    startPhase(actorX, 1);
                                } else {
                                    reset();
                                    setInput(direction);
                                    setAction(6, actorX, true);
                                }
                            }
                            break;
                        case 6:
                            if (actorX.sprite.checkFinished()) {
                                queueAction(0, actorX);
                            }
                            break;
                        default:
                            break;
                    }
                    // From substate 2 on, the arc ends early when Game.checkArea shows the unit
                    // hitting something.
                    if (facing != 0 && facing != 1 && facing != 6) {
                        seekTarget(actorX);
                        if (tryMoveStep(actorX)) {
                            reset();
                        } else if (facing == 5) {
                            if (!Game.checkArea(actorX, offsetX2, offsetY, width, height, limit)) {
                                reset();
                                setInput(direction);
                                setAction(6, actorX, true);
                            } else {
                                tryRetreat(actorX);
                            }
                        } else if (tryMoveDirection(actorX, 0x102, limit, 1, false)) {
                            startPhase(actorX, 0);
                        }
                        if ((Game.inputHeld & 0x820) != 0) {
                            locateCell(actorX, direction);
                        }
                    }
                    break;
                }
                case 10: {
                    int subState = facing;
                    int dirInput = keyDir;
                    switch (subState) {
                        case 0:
                        case 4:
                            if (actorX.sprite.checkFinished()) {
                                setAction(subState == 0 ? 1 : 5, actorX, true);
                            }
                            break;
                        case 2:
                            if (actorX.sprite.checkFinished()) {
                                setAction(1, actorX, true);
                            }
                            // falls through
                        case 1:
                            // Horizontal input leaves aiming and starts walking at 80 px/s
                            // (1310720 = 80 << 14).
                            if ((dirInput & 0x1418) != 0) {
                                setInput(dirInput);
                                setAction(7, actorX, true);
                                gauge = 1310720;
                                break;
                            }
                            if (selectedUnit != null && selectedUnit.stats[11] == 1) {
                                int aimTarget = 0;
                                if (selectedUnit.stats[21] == 2 || selectedUnit.stats[21] == 3) {
                                    aimTarget = selectedUnit.stats[26] * Game.getPathValue(selectedUnit.stats[23], 4);
                                }
                                if (aimTarget != 0) {
                                    int aimTarget2;
                                    // The aim target is mirrored around 819200 and clamped to
                                    // 0..1638400.
                                    if (aimTarget > 819200) {
                                        aimTarget2 = 0;
                                    } else if (aimTarget < -819200) {
                                        aimTarget2 = 1638400;
                                    } else {
                                        aimTarget2 = 819200 - aimTarget * 50 / 50;
                                    }
                                    int speed = Game.abs(aimTarget);
                                    // Turning gets faster with the size of the target offset, up
                                    // to 3276800 per second.
                                    int turnSpeed = 1638400 + speed * 100 / 50 * (speed >> 14) / 50;
                                    if (turnSpeed > 3276800) {
                                        turnSpeed = 3276800;
                                    }
                                    int elapsedTurn = (int) Game.deltaTime;
                                    // Starts true, so the sprite is neither reset nor moved when
                                    // aimPower already equals the target.
                                    boolean clamped = true;
                                    if (aimTarget2 > aimPower) {
                                        aimPower += (elapsedTurn * turnSpeed) / 1000;
                                        clamped = aimPower > 1638400;
                                        // Hitting either limit pins aimPower and shows the
                                        // end-of-range frame (59 or 58) instead of moving.
                                        if (clamped) {
                                            aimPower = 1638400;
                                            actorX.sprite.reset(59);
                                        }
                                    } else if (aimTarget2 < aimPower) {
                                        aimPower -= (elapsedTurn * turnSpeed) / 1000;
                                        clamped = aimPower < 0;
                                        if (clamped) {
                                            aimPower = 0;
                                            actorX.sprite.reset(58);
                                        }
                                    }
                                    if (!clamped) {
                                        int stepTurn = aimPower >> 14;
                                        actorX.sprite.reset(56);
                                        Game.moveSpriteTo(actorX.sprite, stepTurn);
                                        scrollX = false;
                                    }
                                }
                            }
                            // falls through
                        case 5: {
                            boolean moveRequested = true;
                            // A move is requested by pressing up, or by pressing 0x80 while facing
                            // left or 0x200 while facing right.
                            if ((Game.inputPressed & 0x102) != 0) {

                            } else if ((direction & 0x408) != 0 && (Game.inputPressed & 0x80) != 0) {

                            } else if ((direction & 0x1010) != 0 && (Game.inputPressed & 0x200) != 0) {

                            } else {
                                moveRequested = false;
                            }

                            if (moveRequested) {
                                int savedDirection = direction;
                                int oldLimit = limit;
                                // The bounds probe runs without bit 0x10, and limit is restored
                                // before any break below.
                                limit &= ~0x10;
                                boolean cancelled = !isActorInBounds(actorX);
                                if (cancelled && subState == 5) {
                                    int targetCell = (actorX.sprite.x >> 14) + getFacingOffset(savedDirection);
                                    int targetY = actorX.sprite.y >> 14;
                                    cancelled = !isPointInBounds(targetCell, targetY);
                                }
                                limit = oldLimit;
                                if (cancelled) {
                                    int nextAction;
                                    if (isActorInBounds(actorX)) {
                                        // The follow-up action depends on whether the unit
                                        // overlaps with the normal limit: substate 5 picks 9 or 6,
                                        // the others 8 or 3.
                                        nextAction = subState == 5 ? 9 : 8;
                                    } else {
                                        nextAction = subState == 5 ? 6 : 3;
                                    }
                                    setAction(nextAction, actorX, true);
                                    int offset = 0;
                                    if (subState == 5) {
                                        offset = getFacingOffset(direction);
                                    }
                                    Game.showEffect(actorX, 800, offset, 0);
                                    break;
                                }
                            }
                            if ((Game.inputPressed & 0x4004) != 0) {
                                startMove(actorX);
                                // Launch toward the side aimPower leans to. Example: aimPower
                                // 1638400 gives |diff| 819200 → 16384 → 8192 → 32768 → 256 for
                                // startMoveSpeed.
                                if (aimPower != 819200) {
                                    if (aimPower > 819200) {
                                        setInput(0x1010);
                                    } else {
                                        setInput(0x408);
                                    }
                                    int powerDiff = Game.abs(aimPower - 819200);
                                    int speed = powerDiff / 50;
                                    int speedPercent = speed * 50 / 100;
                                    speed = speedPercent << 2;
                                    speed >>= 7;
                                    startSlide(actorX, speed, 128);
                                }
                            }
                            break;
                        }
                        case 3:
                        case 6:
                            if (actorX.sprite.checkFinished()) {
                                if (subState == 6) {
                                    int newX = (actorX.sprite.x >> 14) + getFacingOffset(direction);
                                    actorX.sprite.setX(newX);
                                }
                                queueAction(0, actorX);
                                Game.finishUnit(actorX);
                            } else if (isActorInBounds(actorX)) {
                                startMove(actorX);
                            }
                            break;
                        case 7:
                            if (dirInput == 0) {
                                setAction(2, actorX, false);
                                reset();
                            } else if ((direction & dirInput) == 0) {
                                setInput(dirInput);
                                updateSpriteFrame(actorX.sprite, -1);
                            }
                            break;
                        case 8:
                        case 9: {
                            Unit[] fieldUnits = Game.unitList;
                            int fieldCount = Game.unitCount;
                            for (int idx = 0; idx < fieldCount; idx++) {
                                if (fieldUnits[idx].kind == 5 && fieldUnits[idx].stats[3] != 9) {
                                    Unit ghost = fieldUnits[idx];
                                    int ghostType = ghost.stats[3];
                                    int gw = Game.getUnitProp(ghostType, 33);
                                    int gh = Game.getUnitProp(ghostType, 34);
                                    int gx = (ghost.sprite.x >> 14) - (gw >> 1);
                                    int gy = (ghost.sprite.y >> 14) - gh;
                                    // Bounding box of the cells the ghost covers.
                                    int left = (gx / 16) << 4;
                                    int right = (((gx + gw) / 16) << 4) + 16;
                                    int top = (gy / 16) << 4;
                                    int bottom = (((gy + gh) / 16) << 4) + 16;
                                    if (Game.intersects(left, top, right - left, bottom - top,
                                            (actorX.sprite.x >> 14) - offsetX2, (actorX.sprite.y >> 14) - offsetY,
                                            width, height)) {
                                        moveToward(fieldUnits[idx], actorX);
                                    }
                                }
                            }
                            if (!isActorInBounds(actorX)) {
                                int nextAction = subState == 8 ? 3 : 6;
                                setAction(nextAction, actorX, true);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    if (phase == 10 && (facing & 0x230) != 0) {
                        int probeX = 0;
                        if ((direction & 0x1010) != 0) {
                            probeX = width;
                        }
                        if (!Game.checkArea(actorX, probeX, 0, width, height, limit)) {
                            startMove(actorX);
                        }
                    }
                    break;
                }
                case 13: {
                    boolean finished = checkAnimationDone(actorX);
                    if (finished && (0x00B & (1 << facing)) != 0 && Game.checkArea(actorX, offsetX2, offsetY, width, height, limit)) {
                        if (waitTicks == 6) {
                            queueAction(6, actorX);
                            updateSpriteFrame(actorX.sprite, -1);
                        } else {
                            startPhase(actorX, 0);
                        }
                    }
                    break;
                }
                case 16:
                    switch (facing) {
                        case 0:
                            if (actorX.sprite.checkFinished()) {
                                queueAction(10, actorX);
                                setAction(1, actorX, true);
                                aimPower = 819200;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 19:
                    updateUnit(actorX, unitList2, unitTotalC, keyDir);
                    checkFinishState19(actorX);
                    break;
                case 20:
                    updateSequence(actorX);
                    break;
                case 21:
                    handleInput(actorX, keyDir);
                    if (phase == 21 && facing == 3 && Game.checkArea(actorX, offsetX2, offsetY, width, height, limit)) {
                        releaseActiveUnit(actorX);
                        startPhase(actorX, 0);
                    }
                    break;
                case 22:
                    switch (facing) {
                        case 0:
                            advanceTimer(actorX);
                            break;
                        case 1:
                            // After a full span, a fresh 64 px arc 32 px high starts from the
                            // current position as phase 9.
                            if (Game.abs(currentX - dragStartX) >> 14 >= boxWidth) {
                                dragStartX = actorX.sprite.x;
                                currentX = actorX.sprite.x;
                                dragStartY = actorX.sprite.y;
                                boxWidth = 64;
                                accumulator = 32;
                                reset();
                                changeState(9, 0, actorX);
                                setAction(2, actorX, true);
                                setGauge(boxWidth);
                            } else if ((Game.inputPressed & 0x820) != 0) {
                                locateCell(actorX, direction);
                            } else if ((Game.inputPressed & 0x4004) != 0) {
                                startPhase(actorX, 1);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 23:
                    updateUnit(actorX, unitList2, unitTotalC, keyDir);
                    checkFinishState23(actorX);
                    break;
                case 24:
                    updateTurn(actorX, keyDirPressed, unitList2, unitTotalC);
                    break;
                case 25: {
                    boolean freezeInput = false;
                    int subState = facing;
                    int dirInput = keyDir;
                    // While a lock is held, directional input is ignored in phase 25.
                    if (lockIndex >= 0) {
                        dirInput = 0;
                    }

                    switch (subState) {
                        case 0:
                        case 5:
                            if (actorX.sprite.checkFinished()) {
                                setAction(subState + 1, actorX, true);
                                computeAcceleration();
                                dragStartY = -1;
                                selectUnit(null);
                                freezeInput = true;
                            }
                            break;
                        case 1:
                        case 6:
                            // The rise ends only when y speed is exactly zero; acceleration is
                            // stopped at zero instead of crossing it.
                            if (accumulator2 == 0) {
                                setAction(subState + 1, actorX, true);
                                computeBrake();
                            }
                            break;
                        case 2:
                        case 7:
                            if (actorX.sprite.checkFinished()) {
                                setAction(subState + 1, actorX, true);
                            }
                            break;
                        case 4:
                            if (actorX.sprite.checkFinished()) {
                                queueAction(0, actorX);
                                if (Game.stageKind == 4) {
                                    Game.queueEffect(actorX, 300);
                                }
                            }
                            break;
                        case 9: {
                            int probeX = (actorX.sprite.x >> 14) - offsetX2;
                            int probeY = (actorX.sprite.y >> 14) - offsetY + height + 1;
                            // Probe the foot on the side opposite the x speed, one pixel below the
                            // unit. Moving left probes the right side.
                            if (highScore < 0) {
                                probeX += width - 1;
                            }
                            if (!Game.hasTileFlag(probeX, probeY, limit)) {
                                int wallX;
                                if (highScore < 0) {
                                    probeX += 16;
                                    wallX = Game.findWall(probeX, probeY, true) - width + offsetX2;
                                } else {
                                    probeX -= 16;
                                    wallX = Game.findWall(probeX, probeY, false) + 16 + offsetX2;
                                }
                                actorX.sprite.setX(wallX);
                                int savedSpeed = highScore;
                                phase = -1;
                                startPhase(actorX, 0);
                                seekTarget(actorX);
                                // facing 8 marks that the speed before landing pointed against the
                                // new direction.
                                if (savedSpeed > 0 && (direction & 0x408) != 0 || savedSpeed < 0 && (direction & 0x1010) != 0) {
                                    facing = 8;
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    if (isOnPassableTile(actorX.sprite)) {
                        queueAction(6, actorX);
                    } else if (paused) {
                        int oldLimit = limit;
                        limit &= ~0x10;
                        paused = isActorInBounds(actorX);
                        limit = oldLimit;
                    } else {
                        int facingFlag = 1 << facing;
                        // Substates 1, 2, 3, 6, 7, 8 and 9 take input here. 6, 7 and 8 only turn
                        // around and map back to 1, 2 and 3, dropping all x speed.
                        if ((facingFlag & 0x3CE) != 0) {
                            if ((facingFlag & 0x1C0) != 0) {
                                int horizontalInput = dirInput & 0x1418;
                                if (horizontalInput != 0 && (horizontalInput & direction) == 0) {
                                    setInput(horizontalInput);
                                    updateSpriteFrame(actorX.sprite, -1);

                                    switch (facing) {
                                        case 6:
                                            facing = 1;
                                            break;
                                        case 7:
                                            facing = 2;
                                            break;
                                        case 8:
                                            facing = 3;
                                            break;
                                        default:
                                            break;
                                    }
                                    accelX = 0;
                                    highScore = 0;
                                }
                            } else if (facing != 9) {
                                if ((dirInput & 0x1010) != 0) {
                                    // Pressing a direction sets 100 px/s with 60 px/s²
                                    // acceleration in that direction. These are only reset when
                                    // the sign differs, so holding the key does not restart them.
                                    if (accelX <= 0) {
                                        setInput(0x1010);
                                        updateSpriteFrame(actorX.sprite, -1);
                                        accelX = 983040;
                                        highScore = 1638400;
                                    }
                                } else if ((dirInput & 0x408) != 0) {
                                    if (accelX >= 0) {
                                        setInput(0x408);
                                        updateSpriteFrame(actorX.sprite, -1);
                                        accelX = -983040;
                                        highScore = -1638400;
                                    }
                                } else {
                                    highScore = 0;
                                    accelX = 0;
                                }
                            }

                            if (waitTicks == 25 && actorX.sprite.checkFinished()) {
                                waitTicks = 0;
                                updateSpriteFrame(actorX.sprite, -1);
                            }
                            seekTarget(actorX);

                            boolean hit = Game.checkArea(actorX, offsetX2, offsetY, width, height, limit);
                            // freezeInput keeps the rise's first frame from being treated as a
                            // fall or a collision.
                            if (hit && tryMoveStep(actorX)) {
                                reset();
                            } else if (!freezeInput) {
                                if ((facingFlag & 0x42) != 0 && tryMoveDirection(actorX, 0x102, limit, 1, false)) {
                                    startPhase(actorX, 0);
                                } else if (!hit) {
                                    resetMotion();
                                    setInput(direction);
                                    setAction(4, actorX, true);
                                } else if (!tryRetreat(actorX)) {
                                    avoidCollisions(actorX);
                                }
                            }
                            if (lockIndex < 0 && (Game.inputHeld & 0x820) != 0) {
                                locateCell(actorX, direction);
                                // Holding 0x820 for 400 ms leaves phase 25 through state 7.
                                if (phase == 25 && Game.hasElapsed(heldSlot, 400)) {
                                    enterState(7);
                                    finishMove(actorX);
                                }
                            }
                        }
                    }
                    break;
                }
                default:
                    handleState2(actorX, unitList2, unitTotalC);
                    break;
            }
        }

        // Units riding on the mover follow its displacement.
        if (phase == 7 && activeSlot2 != 8) {
            int dx = spritePtr.x - difX;
            int dy = spritePtr.y - difY;
            Unit unitF = null;
            int row = actor.stats[12];
            int listLen = unitGrid[row].length;
            // Walks the row backwards. Riders with stats[14] 5 or 6 are not carried.
            for (int idx = listLen - 1; idx >= 0; idx--) {
                if (unitGrid[row][idx] != null && (unitGrid[row][idx].stats[14] != 5 && unitGrid[row][idx].stats[14] != 6)) {
                    unitF = unitGrid[row][idx];
                    int oldX = unitF.sprite.x;
                    int oldY = unitF.sprite.y;
                    // Each rider is locked while it is moved by the mover's displacement and then
                    // checked against the terrain, and unlocked afterwards.
                    Game.markUnit(unitF, 1);
                    unitF.sprite.x += dx;
                    unitF.sprite.y += dy;
                    if (unitF.stats[40] == 2) {
                        tryAdvance(unitF, oldX, oldY);
                    } else if (unitF.stats[40] == 0) {
                        tryStepTo(unitF, oldX, oldY);
                    }
                    Game.markUnit(unitF, 0);
                }
            }
        }

        if (alive >= 0) {
            Game.flushPending();
        }
        int facingCount = 0;
        Unit unit = self;
        // All four values are reset every frame. They stay zero unless the condition below holds.
        if (clipRect != null) {
            clipRect[0] = 0;
            clipRect[1] = 0;
            clipRect[2] = 0;
            clipRect[3] = 0;

            if (phase == 7 || (Game.hasOverlay && Game.isSpecialStage() && (stage == 1 || stage == 2))) {
                int unitX = unit.sprite.x >> 14;
                int unitY = unit.sprite.y >> 14;
                int cellLeftLow = snapUp(unitX, unitY - 1);
                int cellLeftHigh = snapDown(unitX, unitY - 1);
                int blockY = unitY;
                int blockX = unitX;
                boolean clipStop = false;
                int containerFlag = 0;
                if (Game.mode == 0) {
                    containerFlag = 64;
                }

                // Scan upward until more than four solid cells in a row are found.
                while (!clipStop) {
                    blockY -= 16;

                    if (!clipStop) {
                        if (Game.hasTileFlag(blockX, blockY, containerFlag)) {
                            facingCount++;
                            if (facingCount > 4) {
                                clipStop = true;
                            }
                        } else {
                            facingCount = 0;
                        }
                    }
                }
                // The top of the cell below that solid run. Example: blockY 80 gives 96.
                int clipX = (blockY / 16 + 1) << 4;
                int clipTop2 = unitY;
                int clipLeft2 = unitX;

                clipStop = false;
                // Searches down for the first cell solid under flag 2. It too runs until one is
                // found.
                while (!clipStop) {
                    clipTop2 += 16;
                    clipStop = Game.hasTileFlag(clipLeft2, clipTop2, 2);
                }
                int clipBottom2 = (clipTop2 / 16) << 4;
                clipTop2 = unitY - 48;
                int clipX2R = snapUp(unitX, clipTop2);
                int clipX2L = snapDown(unitX, clipTop2);
                // clipRect holds a left, top, width and height; the width and height are stored
                // relative to the left and top values.
                clipRect[0] = Game.clampMin(cellLeftLow, clipX2R);
                clipRect[2] = Game.clampMax(cellLeftHigh, clipX2L) - clipRect[0];
                clipRect[1] = clipX;
                clipRect[3] = clipBottom2 - clipRect[1];
            }
        }
        // The lock is kept only while phase 25 lasts, and released on the first frame outside it.
        if (lockIndex >= 0) {
            if (phase != 25) {
                tryKeyAction(lockIndex);
                lockIndex = -1;
            }
        }
        return false;
    }

}
