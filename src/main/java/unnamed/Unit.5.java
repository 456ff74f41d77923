package unnamed;

import javax.microedition.lcdui.Graphics;

      final class Unit  {

        /**
         * Positions are fixed point with 14 fractional bits, so >> 14 gives pixels. Draws the
         * frame box turned by facing and a 32 by 32 box centred on the offset position, both
         * relative to originX and originY.
         */
        static void drawSelection(Graphics g, int originX, int originY, Unit unit, int color) {
Unit u=unit;
short offx = Game.unitOrigins[u.stats[3]][0];
final int u_x = (unit.sprite.x >> 14) + offx;

final int u_y = (unit.sprite.y >> 14) + Game.unitOrigins[u.stats[3]][1];
final short tex[] = Game.attackTable[u.stats[3]][0], u_tw = tex[2], u_th = tex[3], tex_x0 = tex[0], tex_y0 = tex[1];

int tex_x, tex_y;
short tex_w = 0, tex_h = 0;
// the box is turned with the unit's facing in stats[16]
switch (u.stats[16]) {
// Facings 258 and 16388 swap the frame's width and height.
case 258: tex_x = u_x - (u_th >> 1); tex_y = u_y + offx - tex_x0 - u_tw; tex_w = u_th; tex_h = u_tw; break;
case 1032:tex_x = u_x + offx - tex_x0 - u_tw; tex_y = (unit.sprite.y >> 14) + tex_y0; tex_w = u_tw; tex_h = u_th; break;
case 4112: tex_x = (unit.sprite.x >> 14) + tex_x0; tex_y = (unit.sprite.y >> 14) + tex_y0; tex_w = u_tw; tex_h = u_th; break;
case 16388:tex_x = u_x - (u_th >> 1); tex_y = u_y - offx + tex_x0; tex_w = u_th; tex_h = u_tw; break;
default: tex_x = 0; tex_y = 0;
}

g.setColor(color);

g.drawRect(tex_x - originX, tex_y - originY, tex_w, tex_h);

g.setColor(color);
g.drawRect(u_x - originX - 16, u_y - originY - 16, 32, 32);

}

        /**
         * Same facing offsets as updateFrame, added to a caller-given sequence.
         */
        private static void applyAnimFrame(Unit unit, int sequence) {
            switch (unit.stats[16]) {
                case 0x4004:
                    sequence++;
                    break;
                case 0x1010:
                    sequence += 3;
                    break;
                case 0x408:
                    sequence += 2;
                    break;
            }
            if (sequence != unit.sprite.sequence) {
                if (unit.sprite.sprite == null || sequence < unit.sprite.sprite.spriteFirstCell.length) {
                    unit.sprite.reset(sequence);
                }
            }
        }

         static void resetFrame2(Unit unit) {
            updateFrame(unit, -1);
        }
        /**
         * The sequence is a facing offset (0x102 0, 0x4004 1, 0x408 2, 0x1010 3) plus a base taken
         * from state stats[14] and substate stats[15]. A non-negative frameIndex replaces that
         * base. Facing 0x1010 in state 6, substate 1 gives 3 + 24 = 27.
         */
        private static void updateFrame(Unit unit, int frameIndex) {
            int frameType = 0;
            switch (unit.stats[16]) {
                case 0x102:
                    frameType = 0;
                    break;
                case 0x4004:
                    frameType = 1;
                    break;
                case 0x1010:
                    frameType = 3;
                    break;
                case 0x408:
                    frameType = 2;
                    break;
            }
            if (frameIndex >= 0) {
                frameType += frameIndex;
            } else {
                switch (unit.stats[14]) {
                    case 0:
                        switch (unit.stats[15]) {
                            case 1:
                                frameType += 12;
                                break;
                        }
                        break;
                    case 14:
                        frameType += 4;
                        break;
                    case 4:
                    case 3:
                        frameType += 16;
                        break;
                    case 1:
                        frameType += 58 + getExtraSize(unit, unit.stats[42], unit.stats[15]);
                        break;
                    case 6:
                        switch (unit.stats[15]) {
                            case 0:
                                frameType += 20;
                                break;
                            case 1:
                                frameType += 24;
                                break;
                        }
                        break;
                    case 5:
                        // Substate 3 keeps the running sequence, so no reset follows.
                        if (unit.stats[15] == 3)
                            frameType = unit.sprite.sequence;
                        else if (unit.stats[15] == 1)
                            frameType += 8;
                        else
                            frameType += 30;
                        break;
                    case 15:
                        frameType += 34;
                        break;
                    case 8:
                        // Assigned, not added: the facing is ignored in state 8.
                        frameType = 28;
                        break;
                    case 11:
                        frameType += 38;
                        break;
                    case 12:
                        frameType += 12;
                        break;
                }
            }
            // The sprite restarts only when the sequence changes and exists in its table. A sprite
            // with no table is always reset.
            if (frameType != unit.sprite.sequence) {
                if (unit.sprite.sprite == null || frameType < unit.sprite.sprite.spriteFirstCell.length) {
                    unit.sprite.reset(frameType);
                }
            }
        }
        /**
         * Adds 4 for every entry of type 9 or 10 in the unit's frame table. It adds 4 more for
         * each non-negative column 11..13 of entries before param. Columns 11 and 12 of entry
         * param count once state reaches 1 and 2. param must index a row of the table. Example:
         * two earlier entries with columns 11 and 12 set, none of type 9 or 10, and state 1 with
         * column 11 of param set give 16 + 4 = 20.
         */
        static int getExtraSize(Unit unit, int param, int state) {
            int uid = unit.stats[3];
            short src[][] = Game.attackTable[uid];
            int size = 0;
            for (int i = 0; i < src.length; i++) {
                if (src[i][4] == 9 || src[i][4] == 10)
                    size += 4;
                if (i < param) {
                    if (src[i][11] >= 0)
                        size += 4;
                    if (src[i][12] >= 0)
                        size += 4;
                    if (src[i][13] >= 0)
                        size += 4;
                }
            }
            if (src[param][11] >= 0 && state >= 1)
                size += 4;
            if (src[param][12] >= 0 && state >= 2)
                size += 4;
            return size;
        }

      /**
       * Returns true when the unit must wait, and always when its sprite is hidden. stats[28]
       * holds the slot the unit occupies and stats[29] the one it waits for. A successful
       * chooseMove moves the number from one to the other.
       */
      private static boolean tryReserveSlot(Unit unit, Unit units[], int cnt) {
            boolean waiting = false;
            if (!Game.isVisible(unit.sprite))
                return true;
            int pre = -1;
            if ((pre = unit.stats[28]) >= 0) {
                if (Game.hasElapsed(pre, Game.getUnitProp(unit.stats[3], 22))) {
                    if (chooseAttack(unit, units, cnt)) {
                        Game.resetTimer(pre);
                        unit.stats[28] = -1;
                        unit.stats[29] = pre;
                    } else {
                        waiting = true;
                    }
                }
            } else {
                int slot = unit.stats[29];
                if (Game.hasElapsed(slot, Game.getUnitProp(unit.stats[3], 21))) {
                    if (chooseAttack(unit, units, cnt)) {
                        int uid = unit.stats[3];
                        int type = Game.attackTable[uid][unit.stats[42]][4];
                        if (type == 10 || type == 11)
                            handleInput(14, unit);
                        else
                            handleInput(5, unit);
                        unit.stats[28] = slot;
                        unit.stats[29] = -1;
                    } else {
                        waiting = true;
                    }
                    // Runs whether or not chooseMove succeeded.
                    Game.resetTimer(slot);
                }
            }
            return waiting;
        }

        /**
         * True when the line between the two units is not clear. A unit with stats[40] == 2
         * measures from the centres of both bounds, with another flag set.
         */
        static boolean isBlocked(Unit unit, Unit units_i) {
            int x1, y1, x2, y2, flags = 1738;
            if (unit.stats[40] == 2) {
                int[] info2 = getBounds(unit);
                x1 = (info2[0]) + (info2[2] >> 1);
                y1 = (info2[1]) + (info2[3] >> 1);
                int pos[] = getBounds(units_i);
                x2 = (pos[0]) + (pos[2] >> 1);
                y2 = (pos[1]) + (pos[3] >> 1);
                flags = 1674;
            } else {
                x1 = unit.sprite.x >> 14;
                y1 = unit.sprite.y >> 14;
                x2 = units_i.sprite.x >> 14;
                y2 = units_i.sprite.y >> 14;
            }
            
            if (!Game.lineClear(x1, y1, x2, y2, flags)) {
                return true;
            }
            return false;
        }

    /**
     * Type 11 moves the unit one offset ahead and keeps that point in stats[22] and stats[23].
     * Type 12 allocates a slot into stats[47] if it holds none, otherwise releases it.
     * hasTrigger(11) suppresses the queued event.
     */
    private static void handleWorkState(Unit unit) {
            unit.stats[14] = 1;
            unit.stats[15] = 1;
            int uid = unit.stats[3];
            int type = Game.attackTable[uid][unit.stats[42]][4];
            if (type == 11) {
                Unit u = unit;
                u.stats[15] = 0;
                int px = u.sprite.x >> 14;
                int py = u.sprite.y >> 14;
                int off = Game.attackTable[u.stats[3]][u.stats[42]][14];

int flags = u.stats[16];
// step one offset ahead in the facing direction
if ((flags & 0x102) != 0) {
py -= off;
} else if ((flags & 0x4004) != 0) {
py += off;
}
if ((flags & 0x408) != 0) {
px -= off;
} else if ((flags & 0x1010) != 0) {
px += off;
}

                u.stats[22] = px;
                u.stats[23] = py;
                Game.aimAt(u, (px << 14), (py << 14), 19, 20, 0);
                if(Game.isActive(11))
                    return;
        
                Game.playSound(33);
         
            } else if (type == 12) {
                if (unit.stats[47] < 0)
                    unit.stats[47] = Game.startTimer();
                else
                    Game.resetTimer(unit.stats[47]);
                if(Game.isActive(11))
                    return;
                Game.playSound(32);
            }
        }

        /**
         * Without requireState it always idles; with it, only when parameter 35 of the type is 1.
         */
        private static void startIdle(Unit unit, boolean requireState) {
            if (Game.getUnitProp(unit.stats[3], 35) == 1 || !requireState) {
                unit.stats[17] = 1;
                handleInput(0, unit);
            }
        }

        /**
         * -3 and -5 are ~2 and ~4: hit bits 2 and 4 are cleared and bit 1 set.
         */
        private static void resetToIdle(Unit unit) {
            unit.stats[31] &= -3;
            unit.stats[31] &= -5;
            unit.stats[31] |= 1;
            unit.stats[17] = 0;
            handleInput(1, unit);
        }

       /**
        * Bit 1 of stats[31] is set by resetToIdle and cleared by a hit. Bits 2, 4, 8 and 16 mark
        * the kind of hit taken. A second hit of the same kind does nothing until its bit is
        * cleared, and resetToIdle clears only 2 and 4.
        */
       private static void performAction(Unit attacker, int attacker_attack, Unit target, int mode, int vibra, int shake) {
            // Two units with the same frame never hit each other.
            if (attacker.frame == target.frame) return;

            // Only states 0, 1, 2 and 14 take hits.
            switch(attacker.stats[14]) {
                case 0:
                case 1:
                case 2:
                case 14: break;
                default: return;
            }

            int status;
// each kind of hit leaves its own mark in stats[31]
switch (mode) {
case 0:
case 1:
case 5:
status = 2;
break;
case 6:
case 11:
case 13:
status = 16;
break;
case 9:
case 10:
status = 8;
break;
default:
status = 4;
}

            if ((attacker.stats[31] & status) == 0) {
                attacker.stats[31] |= status;
                attacker.stats[31] &= -2;
                attacker.stats[37] -= attacker_attack;

              if (target!=null && target.kind == 0) {
                    // Division binds before the shift, so an attack of 25 credits 2 << 14.
                    adjustStat(Game.player, 2, attacker_attack / 10 << 14);
                }
                // In state 14 any hit that leaves stats[37] positive drops it to 0, so the branch
                // at stats[31] & 0x400 runs.
                if (attacker.stats[14] == 14 && attacker.stats[37] > 0) {
                    attacker.stats[37] = 0;
                }
              if (target!=null && target.kind == 0) {
                    Game.registerHit();
                }

                int uid = attacker.stats[3];
// Type 8 never traces a hit, here or in pursueTarget.
if (uid != 8 && target != null &&
target.sprite != null) {
final int dx = ((attacker.sprite.x - target.sprite.x) >> 14);
final int dy = ((attacker.sprite.y - target.sprite.y) >> 14);
final int dist = Game.distance(dx, dy) >> 14;

int lx = (Game.shapeData[attacker.stats[3]][0]) << 14;
int ly = (Game.shapeData[attacker.stats[3]][1]) << 14;
short sw1 = Game.shapeData[attacker.stats[3]][2];
short sw2  = Game.shapeData[attacker.stats[3]][3];
short sh1 = Game.shapeData[attacker.stats[3]][4];
short sh2 = Game.shapeData[attacker.stats[3]][5];
attacker.stats[39] = Game.traceHit(attacker.sprite.x, attacker.sprite.y, 0, attacker, dist,
sw1, sw2, sh1, sh2, lx, ly);
}

                if (attacker.stats[36] > -1) {
                    stopHold(Game.scriptObjects[attacker.stats[36]].stats);
                }

                if (attacker.stats[37] > 0) {
                    attacker.stats[34] += attacker_attack;
                    int h = Game.getUnitProp(attacker.stats[3], 15);
                    boolean attack = Game.hasElapsed(attacker.stats[35], h);
                    // stats[34] sums hits against threshold stats[33]. Passing it triggers input 8
                    // and restarts the sum. When bit stats[35] is set, the sum restarts from this
                    // hit instead.
                    if (attacker.stats[33] > 0 && !attack && attacker.stats[34] > attacker.stats[33]) {
                        handleInput(8, attacker);
                        attacker.stats[34] = 0;
                        Game.resetTimer(attacker.stats[35]);
                    } else {
                        if (attack) {
                            attacker.stats[34] = attacker_attack;
                        }

                        if (vibra == 1) {

                          updateApproachSpeed(attacker, target);
                        } else if (vibra == 2 && attacker.stats[33] > 0) {

                            attacker.stats[16] = Game.normalizeValue(shake);

                            handleInput(8, attacker);
                            attacker.stats[34] = 0;
                            Game.resetTimer(attacker.stats[35]);
                        } else { 
                            handleInput(2, attacker);
                            if (attacker.stats[43] < 0)
                                attacker.stats[43] = getSpriteIndex(attacker.stats[16]);
                        }
                    }

                    if (uid != 5) {
                        int mx = attacker.sprite.x;
                        int my = attacker.sprite.y;
                        // first free effect slot among the first ten
                        int type = -1;
                        for (int k_j = 0; k_j < 10; k_j++) {
                            if (Game.hitEffects[k_j].stats[0] == 0) {
                                type = k_j;
                                break;
                            }
                        }
                        if (type > -1) {
                            short lx = 0, ly = 0, w = 0, h1 = 0;
                            if (attacker.kind == 5) {
                                lx = Game.shapeData[attacker.stats[3]][0];
                                ly = Game.shapeData[attacker.stats[3]][1];
                                w = Game.shapeData[attacker.stats[3]][2];
                                h1 = Game.shapeData[attacker.stats[3]][3];
                            }
                            // + binds tighter than <<, so the pixel offsets are converted as one
                            // sum. Only kind 5 attackers shift the effect from their own position.
                            Game.hitEffects[type].sprite.x = mx + (lx + Game.abs(w >> 1) << 14);
                            Game.hitEffects[type].sprite.y = my + (ly - Game.abs(h1 >> 1) << 14);
                            Game.hitEffects[type].stats[0] = 1;
                            Game.hitEffects[type].stats[1] = mx;
                            // One pixel below the attacker.
                            Game.hitEffects[type].stats[2] = my + (1 << 14);
                            Game.hitEffects[type].sprite.resetTo(432, 0);
                        }
                    }

                    return;
                }

                // Reached only when stats[37] is 0 or below.
                if ((attacker.stats[31] & 0x400) != 0) {
                    if (target != null) {
                        handleInput(17, attacker);
                        Game.markPath(attacker, target.sprite.x, target.sprite.y, 1);
                        Game.setRoute(attacker, target.sprite.x, target.sprite.y, Game.distance(target.sprite.x >> 14, target.sprite.y >> 14, attacker.sprite.x >> 14, attacker.sprite.y >> 14));

                        // totalDuration() must be at least 1, or k is 0 and the next division
                        // throws. With a duration of 26, k = 2000, (50 << 14) / 2000 = 409, times
                        // 1000 is 409000, and >> 14 stores 24.
                        int k = (attacker.sprite.totalDuration() * 1000) / 13;
                        int k_i = (((50 << 14) / k) * 1000) >> 14;
                        attacker.stats[30] = k_i;
                    }
                } else {
                    handleInput(4, attacker);
                }
                if (attacker.stats[43] < 0) attacker.stats[43] = getSpriteIndex(attacker.stats[16]);
            }
        }

        private static void updateApproachSpeed(Unit unit1, Unit unit2) {
            // With no target, or in state 2 with a nonzero substate, stats[30] is left unchanged.
            if (unit2 == null || (unit1.stats[14] == 2 && unit1.stats[15] != 0)) return;

            handleInput(3, unit1);
            Game.markPath(unit1, unit2.sprite.x, unit2.sprite.y, 1);  // Set path to target
            Game.setRoute(unit1, unit2.sprite.x, unit2.sprite.y,
                    Game.distance(unit2.sprite.x >> 14, unit2.sprite.y >> 14, unit1.sprite.x >> 14, unit1.sprite.y >> 14));

            int k_i = unit1.stats[27];
            int duration = unit1.sprite.totalDuration();

            int steps = (duration * 1000) / 13;
            int p = 40;
         
                if (unit1.kind == 5 && unit2.kind == 0) {
                    int w = Game.power;
                    if (w > 100) w = 100;
                    int h = 0;
                    if (activeSlot2 >= 0) {
                        h = Game.hitboxes[stage][activeSlot2][18];
                    }
                    if (h > 100) h = 100;
                    // Both factors are capped at 100, so the product stays below 1,600,000.
                    // stats[13] must not be 0 here. With power 100, h 0 and stats[13] = 2: 40 *
                    // 200 * 100 / 20000 = 40.
                    p = (p * (w + 100) * (h + 100)) / (unit1.stats[13] * 10000);
                }

                // A smaller stats[27] gives a larger base. With p = 40 and stats[27] = 25, base =
                // 10 + 40 - 1000 / 50 = 30. At 50 or more the base stays 10.
                int k_j2 = p + 10, base = 10;
                if (k_i < k_j2) {
                    base += (p - (k_i * p) / k_j2);
                }

                // Shifting before dividing keeps 14 fractional bits. With base 30 and steps 2000:
                // 491520 / 2000 = 245, times 1000 = 245000, and >> 14 stores 14 in stats[30].
                k_i = ((base << 14) / steps) * 1000;  // Calculate speed

            unit1.stats[30] = k_i >> 14;  // Store speed in unit state
        }

        /**
         * dist is passed to updateFrame as the frame index. A trace starts only when range is
         * non-negative, stats[39] is still negative and countInCell reports at least one.
         */
        private static void pursueTarget(Unit unit1, Unit unit2, int dist, int range) {
            updateFrame(unit2, dist);
            if (range < 0 || unit2.stats[39] >= 0 || Game.hitboxCount(unit1.sprite) <= 0) return;
            int tdx = (unit2.sprite.x - unit1.sprite.x) >> 14;
            int tdy = (unit2.sprite.y - unit1.sprite.y) >> 14;
            int distance = Game.distance(tdx, tdy) >> 14;
        
            int lx = 0, ly = 0, sw1 = 0, sw2 = 0, sh1 = 0, sh2 = 0;

            int[] data = Game.hitbox(unit1.sprite, 0);
            lx = data[0] << 14;
            ly = data[1] << 14;
            sw1 = -data[2];
            sw2 = -data[3];
            sh1 = 0 - 0 / sw1;
            sh2 = data[2];
            if (unit2.stats[3] != 8) {
                unit2.stats[39] = Game.traceHit(unit2.sprite.x, unit2.sprite.y, range,
                unit2, distance, sw1, sw2, sh1, sh2, lx, ly);
            
            }
        }

        /**
         * Looks for room for unit2 beside unit1: a box of unit2's size plus 16 on each axis, left
         * of unit1 or width pixels to its right. rectHit true means blocked. With direction false,
         * unit2 moves to a free side, left first, and both face each other; it then always returns
         * true. With direction true nothing moves, and false means both sides are blocked.
         */
        private static boolean tryRepositionTo(Unit unit1, Unit unit2, boolean direction) {
            boolean collision = false;
            int typeId = unit2.stats[3];
            int sx = (unit1.sprite.x >> 14) - Unit.offsetX2, sy = unit1.sprite.y >> 14, rx, lx;
            int sw = 0, sh = 0;
            if (unit2.stats[40] == 0) {
                sw = Game.getUnitProp(typeId, 31) + 16;
                sh = Game.getUnitProp(typeId, 32) + 16;
                // The box is centred on the unit's y, shifted by frame parameter 30.
                sy = sy - (sh >> 1) + Game.signedProperty(typeId, 30);
            } else {
                sw = Game.getUnitProp(typeId, 33) + 16;
                sh = Game.getUnitProp(typeId, 34) + 16;
                // The box sits above the unit's y.
                sy -= sh;
            }
            lx = sx - sw; rx = sx + width;
            // test the free room on the left and on the right of unit1
            boolean ok = Game.checkArea(lx, sy, sw, sh, 78);
            boolean ok2 = Game.checkArea(rx, sy, sw, sh, 78);

            // When the shared facing is 4112 and the right side is free, the right side wins.
            if (Unit.direction == 4112 && !ok2) {
                ok = true;
            }

            if (!direction) {
                
              Game.setUnitState(unit2, 1);

                if (!ok) {

                    Unit.setInput(1032);
                    unit2.stats[16] = 4112;

                    unit2.sprite.setPosition(lx + (sw >> 1), unit1.sprite.y >> 14);
                 
                } else if (!ok2) {
                    Unit.setInput(4112);

                    unit2.stats[16] = 1032;
                    unit2.sprite.setPosition(rx + (sw >> 1), unit1.sprite.y >> 14);

                }
            } else if (ok && ok2) {
                collision = true;
            }
            return !collision;
        }

        private static void setStateAndFrame(Unit unit, int param) {
            handleInput(10, unit); 
            updateFrame(unit, param);    
        }

        static boolean isWorking(Unit unit) {
            return unit.stats[14] == 5 && unit.stats[15] == 0 ||  unit.stats[14] == 11;
        }

        /**
         * Type 8 holds four refs in stats[49..52], and stats[49] < 0 means none are held. They are
         * released when the sprite is hidden or the unit can't move, and spawned when it is
         * visible and movable.
         */
        static boolean canSelect(Unit unit) {
            boolean frameFlag = unit.stats[14] == 5 && unit.stats[15] == 0;
            boolean spriteFlag = !frameFlag && Game.isSpriteActive(unit.sprite);
            int type = unit.stats[3];
            if (type == 8) {

                Unit tr = unit;
                boolean v = Game.isVisible(unit.sprite);
                if (tr.stats[49] >= 0 && (!v || !isMovable(tr))) {
                    for (int i = 49; i < 53; i++) {
                        Game.removeEffect(tr.stats[i]);
                        tr.stats[i] = -1;
                    }
                } else if (v && tr.stats[49] < 0 && isMovable(tr)) {
                    for (int i = 49; i < 53; i++) {
                        tr.stats[i] = Game.createEffect(0, 0, 9, tr);
                    }
                }
            }
            
            return (frameFlag) || (spriteFlag);
        }

        static boolean isMobile(Unit unit) {
            return (unit.stats[14] != 5 || unit.stats[15] != 2) && unit.stats[14] != 7 && unit.stats[14] != 13;
        }
         static boolean isSelectable(Unit unit) {
             return (unit.stats[3] != 9) && (unit.stats[14] != 5) && (unit.stats[14] != 6) && player != unit && isMobile(unit);
         }

        private static boolean isMovable(Unit unit) {
        return (unit.stats[14] != 5) && isMobile(unit);
        }

        private static boolean canMoveOnFoot(Unit unit) {
            return (unit.stats[3] != 9) &&
           (isMobile(unit)) && (unit.stats[14] != 5);
        }

        /**
         * Needs stats[37] positive and a state outside 5, 6, 11 and 14. stats[37] must also be
         * below half of stats[32] when stats[38] is 1 and parameter 13 is non-negative, or below
         * stats[32] when stats[38] is positive. With stats[32] = 100 and stats[38] = 1 the limit
         * is 50. When reqData column 11 is 2, room beside mainUnit is also required, checked
         * without moving anything.
         */
        private static boolean shouldEngage(Unit unit) {
        int unitType = unit.stats[3];

boolean isAlive = (unit.stats[37] > 0) &&
    (unit.stats[14] != 6) &&
    (unit.stats[14] != 5) &&
    (unit.stats[14] != 11) &&
    (unit.stats[14] != 14);

int result = 0;

if (isAlive) {
    int k = Game.getUnitProp(unitType, 13);
    if (k >= 0 && unit.stats[38] == 1) {
        result = (k > -1) && (unit.stats[37] < (unit.stats[32] >> 1)) ? 1 : 0;
    } else if (unit.stats[38] > 0) {
        result = (unit.stats[37] < unit.stats[32]) ? 1 : 0;
    }
}

int valueFromParam = Game.signedProperty(unitType, 12);
int k_i = -1;
if (valueFromParam >= 0) {
    k_i = Game.actionParams[valueFromParam][11];
}

if ((result != 0) && k_i == 2) {
    result = tryRepositionTo(Game.player, unit, true) ? 1 : 0;
}

int returnValue = 0;
if (result != 0) {
    returnValue = 1;
}

return returnValue != 0;
        
        }

        private static int getCommandStat(Unit unit) {
            return Game.signedProperty(unit.stats[3], 36);
}

        static boolean isIdle3(Unit unit) {

            return canMoveTo(unit, 0);
        }

}
