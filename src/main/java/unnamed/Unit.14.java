package unnamed;

final class Unit {
    static boolean isPathBlocked(Unit unit) {
        boolean blocked = false;
        if (selectedUnit != null) {
            int direction = Unit.direction;
            boolean leavesCarrier;
            if (selectedUnit != null) {
                AnimatedSprite playerSprite = Game.player.sprite;
                // Positions are fixed-point with 14 fractional bits, so shifting by 14 gives
                // pixels, e.g. 163840 >> 14 = 10.
                int playerX = playerSprite.x >> 14;
                int playerY = Game.player.sprite.y >> 14;
                int left = playerX - offsetX2;
                int width = Unit.width;
                int height = Unit.height;
                int top = playerY - offsetY;
                // The body rectangle is shifted one whole tile (16 pixels) in the move direction,
                // to test where it would end up.
                switch (direction) {
                    case 258:
                        top -= 16;
                        break;
                    case 1032:
                        left -= 16;
                        break;
                    case 4112:
                        left += 16;
                        break;
                    case 16388:
                        top += 16;
                        break;
                    default:
                        break;
                }
                Unit platform = selectedUnit;
                int mapIndex = platform.stats[16];
                int areaX = platform.sprite.x >> 14;
                int areaY = platform.sprite.y >> 14;
                // Map size in tiles times 16 gives pixels: a map 6 columns by 4 rows covers 96 by
                // 64 pixels from the carrier's position. The first index is the column, so the map
                // needs at least one column.
                int areaWidth = frames[mapIndex].length << 4;
                int areaHeight = frames[mapIndex][0].length << 4;
                // the moved body must stay inside the carrier's area on the leading edge
                switch (direction) {
                    case 258:
                        // Only the two corners on the leading edge are tested; a move up checks
                        // the top-left and top-right corners. A direction value outside the four
                        // flags requires all four corners.
                        leavesCarrier = !(Game.pointInRect(areaX, areaY, areaX + areaWidth, areaY + areaHeight, left, top)
                                && Game.pointInRect(areaX, areaY, areaX + areaWidth, areaY + areaHeight, left + width, top));
                        break;
                    case 1032:
                        leavesCarrier = !(Game.pointInRect(areaX, areaY, areaX + areaWidth, areaY + areaHeight, left, top)
                                && Game.pointInRect(areaX, areaY, areaX + areaWidth, areaY + areaHeight, left, top + height));
                        break;
                    case 4112:
                        leavesCarrier = !(Game.pointInRect(areaX, areaY, areaX + areaWidth, areaY + areaHeight, left + width, top)
                                && Game.pointInRect(areaX, areaY, areaX + areaWidth, areaY + areaHeight, left + width, top + height));
                        break;
                    case 16388:
                        leavesCarrier = !(Game.pointInRect(areaX, areaY, areaX + areaWidth, areaY + areaHeight, left, top + height)
                                && Game.pointInRect(areaX, areaY, areaX + areaWidth, areaY + areaHeight, left + width, top + height));
                        break;
                    default:
                        leavesCarrier = !(Game.pointInRect(areaX, areaY, areaX + areaWidth, areaY + areaHeight, left, top)
                                && Game.pointInRect(areaX, areaY, areaX + areaWidth, areaY + areaHeight, left + width, top)
                                && Game.pointInRect(areaX, areaY, areaX + areaWidth, areaY + areaHeight, left, top + height)
                                && Game.pointInRect(areaX, areaY, areaX + areaWidth, areaY + areaHeight, left + width, top + height));
                        break;
                }
            } else {
                leavesCarrier = false;
            }
            // Leaving the carrier's area blocks the move only when the probe point beyond the body
            // is solid under mask 8224.
            if (leavesCarrier) {
                int checkDirection = Unit.direction;
                boolean solid;
                if (selectedUnit != null) {
                    int playerX = Game.player.sprite.x >> 14;
                    int playerY = Game.player.sprite.y >> 14;
                    int probeX = playerX - offsetX2;
                    int width = Unit.width;
                    int height = Unit.height;
                    int probeY = playerY - offsetY;
                    switch (checkDirection) {
                        case 258:
                            probeY -= 16;
                            break;
                        case 1032:
                            probeX -= 16;
                            break;
                        case 4112:
                            // Right and down probes land on the last pixel of the shifted body,
                            // width + 16 - 1 past its left edge. Left and up probe its first
                            // pixel.
                            probeX += width + 16 - 1;
                            break;
                        case 16388:
                            probeY += height + 16 - 1;
                            break;
                        default:
                            break;
                    }
                    solid = Game.hasTileFlag(probeX, probeY, 8224);
                } else {
                    solid = false;
                }
                if (solid) {
                    blocked = true;
                }
            }
        } else if (Game.hitsWall(unit.sprite.x >> 14, unit.sprite.y >> 14, Unit.direction, Unit.width, offsetX2, Unit.height, offsetY)
                && Game.wallDistance(unit.sprite.x >> 14, unit.sprite.y >> 14, Unit.direction, Unit.width, offsetX2, Unit.height, offsetY) < 0) {
            blocked = true;
        }
        return blocked;
    }

    static void beginMove(Unit unit, int direction, int firstExtra, int secondExtra) {
        dragStartX = unit.sprite.x;
        dragStartY = unit.sprite.y;
        boxWidth = 96;
        accumulator = 64;
        // 0x1418 is nonzero only for left and right, so currentX tracks x on horizontal moves and
        // y on vertical ones.
        if ((direction & 0x1418) != 0) {
            currentX = unit.sprite.x;
        } else {
            currentX = unit.sprite.y;
        }
        int gap = 0;
        int x = unit.sprite.x >> 14;
        int y = unit.sprite.y >> 14;
        switch (direction) {
            case 258:
                {
                    int top;
                    gap = (top = y - offsetY) - Game.screenY(x, top);
                    break;
                }
            case 1032:
                {
                    int left = x - offsetX2;
                    gap = left - Game.screenX(left, y);
                    break;
                }
            case 4112:
                {
                    int right;
                    // Adding 16 - 1 takes the aligned position from a point up to one tile past
                    // the body's edge. Down does the same below.
                    gap = Game.screenX((right = x - offsetX2 + width) + 16 - 1, y) - right;
                    break;
                }
            case 16388:
                {
                    int bottom = y - offsetY + height;
                    gap = Game.screenY(x, bottom + 16 - 1) - bottom;
                    break;
                }
            default:
                break;
        }
        // boxWidth starts at 96 and grows by the gap, e.g. a gap of 5 gives 101.
        boxWidth += gap;
        reset();
        Game.playSound(15);
        changeState(9, 0, unit);
    }

    private static void escapeOverlap(Unit unit) {
        reset();
        // A stuck sprite goes straight to state 6 without searching.
        if (isOnPassableTile(unit.sprite)) {
            queueAction(6, unit);
            return;
        }
        int left = (unit.sprite.x >> 14) - offsetX2;
        int top = (unit.sprite.y >> 14) - offsetY;
        int spanX = width - 1;
        int spanY = height - 1;
        boolean escaped;
        search: {
            if (isActorInBounds(unit)) {
                Game.wallDistance(unit.sprite.x >> 14, unit.sprite.y >> 14, Unit.direction, width, offsetX2, height, offsetY);
                int step = 1;
                int offset = 0;
                int direction = Unit.direction;
                boolean found = false;
                boolean upOpen = true;
                boolean downOpen = true;
                boolean leftOpen = true;
                boolean rightOpen = true;
                // widen the search one tile at a time until a free spot is found in some direction
                do {
                    if (found) {
                        // hitTimer gets the escape distance in pixels, e.g. 32 when the free spot
                        // is two tiles away.
                        hitTimer = offset;
                        setInput(direction);
                        queueAction(14, unit);
                        escaped = true;
                        break search;
                    }
                    // Candidates move out in whole 16-pixel tiles: step 1 tests 16 pixels away and
                    // step 2 tests 32. At the same distance, up wins over down, then left, then
                    // right.
                    offset = step << 4;
                    if (upOpen && !found) {
                        // A direction stops being searched once the body shifted that far leaves
                        // the bounds. spanX and spanY are inclusive extents, width - 1 and height
                        // - 1.
                        if (!Game.isInBounds(left, top - offset, spanX, spanY)) {
                            upOpen = false;
                        } else if (!isPointInBounds(unit.sprite.x >> 14, (unit.sprite.y >> 14) - offset)) {
                            found = true;
                            direction = 258;
                        }
                    }
                    if (downOpen && !found) {
                        if (!Game.isInBounds(left, top + offset, spanX, spanY)) {
                            downOpen = false;
                        } else if (!isPointInBounds(unit.sprite.x >> 14, (unit.sprite.y >> 14) + offset)) {
                            found = true;
                            direction = 16388;
                        }
                    }
                    if (leftOpen && !found) {
                        if (!Game.isInBounds(left - offset, top, spanX, spanY)) {
                            leftOpen = false;
                        } else if (!isPointInBounds((unit.sprite.x >> 14) - offset, unit.sprite.y >> 14)) {
                            found = true;
                            direction = 1032;
                        }
                    }
                    if (rightOpen && !found) {
                        if (!Game.isInBounds(left + offset, top, spanX, spanY)) {
                            rightOpen = false;
                        } else if (!isPointInBounds((unit.sprite.x >> 14) + offset, unit.sprite.y >> 14)) {
                            found = true;
                            direction = 4112;
                        }
                    }
                    if (!found) {
                        step++;
                    }
                } while (upOpen || downOpen || leftOpen || rightOpen);
                escaped = false;
            } else {
                escaped = false;
            }
        }
        // State 6 is set when the unit was not embedded or no direction had a free spot.
        if (!escaped) {
            setAction(6, unit, true);
        }
    }

    private static void handleCollision(Unit unit, boolean force) {
        int x = unit.sprite.x >> 14;
        int y = unit.sprite.y >> 14;
        boolean horizontal;
        // Mask 0x1418 matches only the left (1032) and right (4112) flags. Horizontal moves test
        // collision at the row the move started on, so vertical drift during the move does not
        // count.
        if (horizontal = (direction & 0x1418) != 0) {
            y = dragStartY >> 14;
        }
        int mask = limit & ~0x20f0;
        boolean handled = false;
        if (Game.checkArea(x - offsetX2, y - offsetY, width, height, mask)) {
            if (horizontal) {
                // On a horizontal move the hit is not resolved here. The down bits (0x4004) are
                // recorded in slideDirection and resolved later, only when force is set.
                defaultMask |= 0x4004;
            } else {
                Game.snapUnit(unit, offsetX2, offsetY, width, height, direction, limit & ~0x2030, false);
                escapeOverlap(unit);
                handled = true;
            }
        }
        if (!handled && force) {
            if ((direction & 0x1418) != 0 && (defaultMask & 0x4004) != 0) {
                // The down bits are cleared before resolving, so the deferred correction runs once
                // and uses the remaining slideDirection bits.
                defaultMask &= ~0x4004;
                Game.snapUnit(unit, offsetX2, offsetY, width, height, defaultMask, limit & ~0x2030, false);
            }
            escapeOverlap(unit);
        }
    }

    public static void resetGrids() {
        gridVersion = 0;
        grid = null;
        unitGrid = null;
    }

    /**
     * Every row index a unit uses in stats[12] must come from here before allocateGrids.
     * Allocation sizes both grids to the count issued so far, so an index taken afterwards falls
     * outside grid.
     */
    public static int nextGridIndex() {
        return gridVersion++;
    }

    static void allocateGrids() {
        // Each row holds 30 slots. With no indices issued, both grids have zero rows.
        grid = new Unit[gridVersion][30];
        unitGrid = new Unit[gridVersion][30];
    }

    private static boolean hitUnitsInRect(Unit attacker, Unit[] units, int count, int x, int y, int width, int height, boolean register) {
        boolean hit = false;
        for (int idx = 0; idx < count; idx++) {
            if (units[idx] != null && (units[idx].kind == 5 && isMobile(units[idx]) || units[idx].kind == 0 || units[idx].kind == 21 && !isIdle2(units[idx])
                    || units[idx].kind == 62 || units[idx].kind == 84 || units[idx].kind == 87)) {
                int[] bounds = getBounds(units[idx]);
                if (Game.intersects(x, y, width, height, bounds[0], bounds[1], bounds[2], bounds[3])) {
                    // Without register, the first unit that tryHit accepts ends the scan. With
                    // register, every overlapping eligible unit is recorded and the scan
                    // continues.
                    if (!register) {
                        if (isBlocked(attacker, units[idx])) {
                            return true;
                        }
                    } else if (registerHit(units[idx], attacker)) {
                        hit = true;
                        if (units[idx].kind == 5) {
                            startIdle(units[idx], true);
                        }
                    }
                }
            }
        }
        return hit;
    }

    static Unit findNearestTarget(Unit attacker, Unit[] units, int count) {
        Unit nearest = null;
        int bestDistance = -1;
        int boxCount = Game.hitboxCount(attacker.sprite);
        for (int box = 0; box < boxCount; box++) {
            int[] hitbox = Game.hitbox(attacker.sprite, box);
            int boxX = (attacker.sprite.x >> 14) + hitbox[0];
            int boxY = (attacker.sprite.y >> 14) + hitbox[1];
            int boxW = hitbox[2];
            int boxH = hitbox[3];
            for (int idx = 0; idx < count; idx++) {
                if (units[idx] != null && units[idx].kind == 5) {
                    Unit candidate;
                    int unitState = (candidate = units[idx]).stats[3];
                    boolean eligible;
                    // Type 5 units with stats[14] == 14 or stats[3] == 8 are skipped before
                    // isActive is consulted.
                    if (eligible = candidate.stats[14] != 14 && unitState != 8) {
                        eligible = isMobile(candidate);
                    }
                    if (eligible) {
                        int[] bounds = getBounds(units[idx]);
                        if (Game.intersects(boxX, boxY, boxW, boxH, bounds[0], bounds[1], bounds[2], bounds[3])) {
                            int distance = Game.distance(boxX, boxY, bounds[0], bounds[1]);
                            // A bestDistance of -1 means nothing found yet, and ties keep the
                            // earlier hitbox or unit. Distance runs from the hitbox's top-left
                            // corner to the top-left corner of the bounds.
                            if (bestDistance < 0 || distance < bestDistance) {
                                bestDistance = distance;
                                nearest = units[idx];
                            }
                        }
                    }
                }
            }
        }
        return nearest;
    }

    static boolean overlaps(Unit attacker, Unit target) {
        if (target.kind == 5 && target.stats[14] == 14 || target.kind == 0 && phase == 26) {
            return false;
        }
        int boxCount = Game.hitboxCount(attacker.sprite);
        boolean overlapping = false;
        // Every hitbox is checked; one intersection is enough to report an overlap.
        for (int box = 0; box < boxCount; box++) {
            int[] hitbox = Game.hitbox(attacker.sprite, box);
            int left = (attacker.sprite.x >> 14) + hitbox[0];
            int top = (attacker.sprite.y >> 14) + hitbox[1];
            int width = hitbox[2];
            int height = hitbox[3];
            // clip the hitbox to the clipping rectangle
            if (attacker.kind == 0 && Game.hasOverlay && Game.isSpecialStage() && stage == 2) {
                int right = left + width;
                int bottom = top + height;
                int clipRight = clipRect[0] + clipRect[2];
                int clipBottom = clipRect[1] + clipRect[3];
                if (left < clipRect[0]) {
                    left = clipRect[0];
                }
                if (right > clipRight) {
                    right = clipRight;
                }
                if (top < clipRect[1]) {
                    top = clipRect[1];
                }
                if (bottom > clipBottom) {
                    bottom = clipBottom;
                }
                width = right - left;
                height = bottom - top;
            }
            int[] bounds = getBounds(target);
            if (Game.intersects(left, top, width, height, bounds[0], bounds[1], bounds[2], bounds[3])) {
                overlapping = true;
            }
        }
        return overlapping;
    }

    private static boolean registerHit(Unit unit, Unit owner) {
        // A type 5 unit with stats[17] == 1 is never registered and counts as not hit.
        if (unit.kind == 5 && unit.stats[17] == 1) {
            return false;
        }
        int row = owner.stats[12];
        int freeSlot = -1;
        // Slots are filled from the end. When the row is full the unit is not stored, but the call
        // still returns true.
        for (int slot = grid[row].length - 1; slot >= 0; slot--) {
            if (grid[row][slot] == null) {
                freeSlot = slot;
                break;
            }
        }
        if (freeSlot >= 0) {
            grid[owner.stats[12]][freeSlot] = unit;
        }
        return true;
    }

    private static int countRegistered(Unit unit) {
        int total = 0;
        int row = unit.stats[12];
        for (int slot = grid[unit.stats[12]].length - 1; slot >= 0; slot--) {
            if (grid[row][slot] != null) {
                total++;
            }
        }
        return total;
    }

    private static Unit findRegisteredTarget(Unit unit) {
        int registered = countRegistered(unit);
        int row = unit.stats[12];
        for (int slot = grid[unit.stats[12]].length - 1; slot >= 0; slot--) {
            // With more than one registered unit, only those with stats[11] == 1 qualify. With one
            // or none, any available type 5 unit does. Later slots are checked first.
            if (grid[row][slot] != null && grid[row][slot].kind == 5 && isSelectable(grid[row][slot])
                    && (registered <= 1 || grid[row][slot].stats[11] == 1)) {
                return grid[row][slot];
            }
        }
        return null;
    }

    private static void attack(Unit unit, Unit[] units, int action, int option, int count) {
        int effectiveAction = action;
        // In attackMode 3, a type 0 unit's actions 1 and 7 become the ranged action 9. action
        // keeps the original value for attackPower and computeShotType.
        if (unit.kind == 0 && (action == 1 || action == 7) && stage == 3) {
            effectiveAction = 9;
        }
        switch (effectiveAction) {
            case 6:
                switch (stage) {
                    case 0:
                        attackDefault(unit, units, action, option, count, false);
                        return;
                    case 3:
                        {
                            // The shot starts on the camera's top edge, offset Game.random() % 240
                            // pixels from its left, and aims 320 pixels straight down.
                            int offset = Game.nextRandom() % 240;
                            int cameraLeft = Game.cameraX >> 14;
                            int cameraTop = Game.cameraY >> 14;
                            // Power is scaled by speedFactor as a 14-bit fixed-point factor, e.g.
                            // power 10 with speedFactor 8192 gives 5.
                            spawnEffect(Game.spriteTable[34], 12, cameraLeft + offset, cameraTop, cameraLeft + offset, cameraTop + 320,
                                    getPower(unit, action) * Game.speedFactor >> 14, 5, true, 0, unit.kind,
                                    Game.nextRandom() % 2 == 1, false);
                            break;
                        }
                    default:
                        break;
                }
                return;
            case 9:
            case 10:
                {
                    if (Game.hitboxCount(unit.sprite) > 0) {
                        int targetIndex = -1;
                        int bestDistance = 9175040;
                        for (int idx = 0; idx < count; idx++) {
                            if (units[idx] != null && (units[idx].kind == 5 && canSelect(units[idx]) && isMobile(units[idx]) || units[idx].kind == 0)) {
                                int distance = Game.distance(unit.sprite.x, unit.sprite.y, units[idx].sprite.x, units[idx].sprite.y);
                                // The starting bestDistance is never compared, since the first
                                // candidate always replaces it. Distances use raw fixed-point
                                // positions.
                                if (targetIndex < 0 || distance < bestDistance) {
                                    bestDistance = distance;
                                    targetIndex = idx;
                                }
                            }
                        }
                        int margin = 0;
                        boolean tracking = true;
                        TileMapRenderer sprites;
                        int frameId;
                        int duration;
                        int radius;
                        // Type 0 shots use sprite set 34 with margin and radius 16 and duration
                        // 400. Other units use their own sprites with radius -1 and duration 150,
                        // and type 85 shots do not track.
                        if (unit.kind == 0) {
                            sprites = Game.spriteTable[34];
                            frameId = 12;
                            margin = 16;
                            duration = 400;
                            radius = 16;
                        } else if (unit.kind == 85) {
                            sprites = unit.sprite.sprite;
                            frameId = 54;
                            duration = 150;
                            radius = -1;
                            tracking = false;
                        } else {
                            sprites = unit.sprite.sprite;
                            frameId = 58;
                            duration = 150;
                            radius = -1;
                        }
                        int shotType = pickDirection(null, unit, action, 0, 0);
                        if (unit.kind == 0 && targetIndex >= 0) {
                            int[] hitbox = Game.hitbox(unit.sprite, 0);
                            int[] bounds = getBounds(units[targetIndex]);
                            // Aim at the centre of the target bounds, e.g. bounds 100, 40, 20, 10
                            // give 110, 45.
                            bounds[0] += bounds[2] >> 1;
                            bounds[1] += bounds[3] >> 1;
                            spawnEffect(sprites, frameId, (unit.sprite.x >> 14) + hitbox[0], (unit.sprite.y >> 14) + hitbox[1], bounds[0], bounds[1],
                                    getPower(unit, action), units[targetIndex].kind, true, shotType, unit.kind, margin, duration, radius, tracking, 0, 0);
                            return;
                        }
                        if (unit.kind == 85 && targetIndex >= 0) {
                            int[] muzzle = getSpriteBounds(unit, 0);
                            spawnEffect(sprites, frameId, (unit.sprite.x >> 14) + muzzle[0], (unit.sprite.y >> 14) + muzzle[1], 0, 0,
                                    getPower(unit, action), 0, false, shotType, unit.kind, margin, duration, radius, tracking, 0, 0);
                            return;
                        }
                        if (action != 6) {
                            int[] hitbox = Game.hitbox(unit.sprite, 0);
                            int targetType = 5;
                            // Untargeted shots from type 5 or 85 units are aimed at type 0; all
                            // others are aimed at type 5.
                            if (unit.kind == 5 || unit.kind == 85) {
                                targetType = 0;
                            }
                            spawnEffect(sprites, frameId, (unit.sprite.x >> 14) + hitbox[0], (unit.sprite.y >> 14) + hitbox[1], 0, 0,
                                    getPower(unit, action), targetType, false, shotType, unit.kind, margin, duration, radius, tracking, 0, 0);
                        }
                    }
                    return;
                }
            default:
                attackDefault(unit, units, action, option, count, true);
                return;
        }
    }

    static void fireRandomShot(Unit unit, int variant) {
        // % binds before <<, so spread is twice a value below 30, minus 30, e.g. 20 gives 10. A
        // non-negative random gives even offsets from -30 to 28 around the unit's x.
        int spread = Game.nextRandom() % 30 << 1;
        spread -= 30;
        int targetX = spread + (unit.sprite.x >> 14);
        // The shot aims at the camera's top edge, with target type -1.
        int targetY = Game.cameraY >> 14;
        int[] hitbox = Game.hitbox(unit.sprite, 0);
        spawnEffect(Game.spriteTable[34], 12, (unit.sprite.x >> 14) + hitbox[0], (unit.sprite.y >> 14) + hitbox[1], targetX, targetY,
                getPower(unit, 6), -1, true, 0, unit.kind, false, true);
    }

    private static void attackDefault(Unit unit, Unit[] units, int action, int option, int count, boolean flag) {
        applyAreaEffect(unit, unit.sprite, units, action, option, count, flag);
    }
}
