package unnamed;

import javax.microedition.lcdui.Graphics;

final class Unit {

   private static boolean hasPartAt(Unit[] units, int count, int group, int slot, int part) {
      boolean found = false;

      for(int index = 0; index < count; ++index) {
         if (units[index].stats[0] == group && units[index].stats[2] == slot) {
            if (units[index].stats[3] == part || units[index].stats[8] == part) {
               return true;
            }

            if (units[index].stats[15] == 51 && (units[index].stats[32] == part || units[index].stats[33] == part)) {
               return true;
            }
         }
      }

      return found;
   }

   /**
    * Draws the frames of each unit matching group and slot, in array order. A part already drawn
    * by an earlier match is skipped. The third and fourth parts (stats[15] 51 only) are also
    * skipped when they repeat this unit's second part, and the fourth when it repeats the third.
    */
   static void renderGroupFrames(Unit[] units, int group, int slot, TileMapRenderer buffer, byte[] data) {
      boolean found = false;
      boolean hasHandle = buffer.handle != null;
      int start = 0;

      while(start < units.length) {
         int index;
         for(index = start; index < units.length; ++index) {
            if (units[index].stats[0] == group && units[index].stats[2] == slot) {
               found = true;
               break;
            }
         }

         if (found) {
            // parts already drawn for an earlier unit of the same group and slot are skipped
            if (!hasPartAt(units, start, group, slot, units[index].stats[3])) {
               int frameIndex = units[index].stats[16];
               Game.renderFrame(frames[frameIndex], buffer, hasHandle, data);
            }

            int secondPart = units[index].stats[8];
            if (!hasPartAt(units, start, group, slot, secondPart)) {
               int frameIndex = units[index].stats[17];
               Game.renderFrame(frames[frameIndex], buffer, hasHandle, data);
            }

            if (units[index].stats[15] == 51) {
               int thirdPart;
               if ((thirdPart = units[index].stats[32]) != secondPart && !hasPartAt(units, start, group, slot, thirdPart)) {
                  int frameIndex = units[index].stats[39];
                  Game.renderFrame(frames[frameIndex], buffer, hasHandle, data);
               }

               int fourthPart;
               if ((fourthPart = units[index].stats[33]) != secondPart && fourthPart != thirdPart && !hasPartAt(units, start, group, slot, fourthPart)) {
                  int frameIndex = units[index].stats[40];
                  Game.renderFrame(frames[frameIndex], buffer, hasHandle, data);
               }
            }

            ++index;
         }

         // When no match is left, index equals units.length and the loop ends.
         start = index;
         found = false;
      }

   }

   /**
    * Returns the index of the first unit at or after from, in the group, whose slot differs from
    * currentSlot and appears at no lower index in that group. Returns units.length when there is
    * none.
    */
   static int advancePastGroup(int currentSlot, Unit[] units, int from, int group) {
      int searchStart = from;
      boolean found = false;
      int slot = 0;

      while(from < units.length && !found) {
         for(from = searchStart; from < units.length; ++from) {
            if (units[from].stats[0] == group && units[from].stats[2] != currentSlot) {
               slot = units[from].stats[2];
               found = true;
               break;
            }
         }

         if (found) {
            for(int index = 0; index < searchStart; ++index) {
               if (units[index].stats[0] == group && units[index].stats[2] == slot) {
                  found = false;
                  ++from;
                  searchStart = from;
                  break;
               }
            }
         }
      }

      return from;
   }

   /**
    * Fills the highest free slot first. Returns false, with the cell unchanged, when every slot is
    * taken.
    */
   static boolean addToCellSlot(Unit unit, int cell) {
      int slot;
      for(slot = cellGrid[cell].length - 1; slot >= 0 && cellGrid[cell][slot] != null; --slot) {
      }

      if (slot >= 0) {
         cellGrid[cell][slot] = unit;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Matches by the frame field and clears only the highest matching slot. An absent id changes
    * nothing.
    */
   private static void removeFromCell(int id, int cell) {
      int slot;
      for(slot = cellGrid[cell].length - 1; slot >= 0 && (cellGrid[cell][slot] == null || cellGrid[cell][slot].frame != id); --slot) {
      }

      if (slot >= 0) {
         cellGrid[cell][slot] = null;
      }

   }

   private static void onTargetReached(Unit target, Unit occupant) {
      if (Game.mode == 2) {
         if (Game.getPathValue(target.stats[23], 4) > 200 && phase != 25) {
            startPhase(occupant, 0);
            // Taken before selectUnit(null) clears the selection.
            lastTarget = selectedUnit;
            dragStartY = occupant.sprite.y >> 14;
            selectUnit(null);
         }
      } else if (phase != 25) {
         queueAction(25, occupant);
      }

   }

   private static void processCellEvents(Unit unit) {
      int cell = unit.stats[20];

      int slot;
      for(slot = 0; slot < cellGrid[cell].length; ++slot) {
         if (cellGrid[cell][slot] != null) {
            switch(cellGrid[cell][slot].kind) {
            case 0:
               selectedUnit = null;
               if (Game.mode == 2) {
                  startPhase(cellGrid[cell][slot], 0);
               } else if (isOnPassableTile(cellGrid[cell][slot].sprite)) {
                  queueAction(6, cellGrid[cell][slot]);
               } else {
                  queueAction(0, Game.player);
               }
               break;
            case 5:
               Game.markUnit(cellGrid[cell][slot], 1);
               if (Game.mode == 2) {
                  handleInput(12, cellGrid[cell][slot]);
               } else {
                  handleInput(7, cellGrid[cell][slot]);
               }
            }

            // Every occupied slot is emptied, including kinds with no case above.
            cellGrid[cell][slot] = null;
         }
      }

   }

   /**
    * dx > 0 maps to 4112, dx < 0 to 1032, dy > 0 to 16388 and dy < 0 to 258. A diagonal ORs two
    * masks, so dx 3 with dy -2 gives 4370.
    */
   private static void moveCellUnits(int dx, int dy, int cell) {
      int moveMask = 0;
      if (dx > 0) {
         moveMask = 4112;
      } else if (dx < 0) {
         moveMask = 1032;
      }

      if (dy > 0) {
         moveMask |= 16388;
      } else if (dy < 0) {
         moveMask |= 258;
      }

      for(int slot = 0; slot < cellGrid[cell].length; ++slot) {
         if (cellGrid[cell][slot] != null) {
            if (cellGrid[cell][slot].kind == 0) {
               anchorX += dx;
               anchorY += dy;
               cellGrid[cell][slot].sprite.x += dx;
               cellGrid[cell][slot].sprite.y += dy;
               int result = resolveMovement(Game.player, moveMask, true);
               if ((result & 2097152) != 0) {
                  if (phase != 14) {
                     queueAction(6, Game.player);
                  }
               } else if (phase == 10) {
                  int boxX = offsetX2;
                  int boxY = offsetY;
                  int boxWidth = width;
                  int boxHeight = height;
                  // Facing 5 puts the box at the player position, shifted width pixels left when
                  // direction has the 4112 bit. Facing 1 starts the box 16 pixels below and makes
                  // it 16 pixels shorter.
                  if (facing == 5) {
                     boxX = 0;
                     boxY = 0;
                     if ((direction & 4112) != 0) {
                        boxX = boxWidth;
                     }
                  } else if (facing == 1) {
                     boxY = -16;
                     boxHeight -= 16;
                  }

                  int left = (Game.player.sprite.x >> 14) - boxX;
                  int top = (Game.player.sprite.y >> 14) - boxY;

                  // Only the first overlapping unit, other than the selected one and units in
                  // route state 2 or 3, starts the move.
                  for(int index = 0; index < Game.unitCount; ++index) {
                     Unit other;
                     if ((other = Game.unitList[index]) != selectedUnit && other.stats[21] != 2 && other.stats[21] != 3) {
                        int otherX = other.sprite.x >> 14;
                        int otherY = other.sprite.y >> 14;
                        if (Game.intersects(otherX, otherY, frameWidth(other) - 1, frameHeight(other) - 1, left, top, boxWidth - 1, boxHeight - 1) && Game.fitsAt(other, left, top, boxWidth, boxHeight, limit)) {
                           startMove(Game.player);
                           break;
                        }
                     }
                  }
               }
            } else if (cellGrid[cell][slot].kind == 5) {
               // The effect is applied with 1 before the position changes and with 0 after,
               // bracketing the move.
               Game.markUnit(cellGrid[cell][slot], 1);
               cellGrid[cell][slot].sprite.x += dx;
               cellGrid[cell][slot].sprite.y += dy;
               Game.markUnit(cellGrid[cell][slot], 0);
            } else {
               cellGrid[cell][slot].sprite.x += dx;
               cellGrid[cell][slot].sprite.y += dy;
            }
         }
      }

   }

   private static void updateTargetRoute(Unit unit, int route, boolean withWait) {
      int nextNode = Game.getPathValue(route, 2);
      int lastNode = Game.getPathValue(route, 6);
      int waitTime = 0;
      if (withWait) {
         waitTime = Game.getPathValue(route, 3);
      }

      boolean forward = true;
      unit.stats[23] = route;
      switch(unit.stats[21]) {
      case 2:
      case 3:
         // State 3 walks the route backwards, so the next and last nodes swap roles.
         if (unit.stats[21] == 3) {
            int swap = nextNode;
            nextNode = lastNode;
            lastNode = swap;
            forward = false;
         }

         // A route equal to its own next node leaves the unit in state 1 at that node, with no
         // move.
         if (route == nextNode) {
            setAction2(unit, 1);
            unit.stats[24] = route;
            return;
         }

         // A next node of -1, or one equal to the last node, means the end is reached and the
         // direction flips.
         if (nextNode != lastNode && nextNode != -1) {
            unit.stats[24] = nextNode;
         } else {
            setAction2(unit, forward ? 3 : 2);
            unit.stats[24] = lastNode;
            // Type 52 stops at the end in state 1 and drops the wait.
            if (withWait && unit.stats[15] == 52) {
               setAction2(unit, 1);
               waitTime = 0;
            }
         }

         int frameIndex = unit.stats[16];
         // Frame arrays are in 16-pixel tiles: length gives columns and [0].length gives rows.
         int pixelWidth = frames[frameIndex].length << 4;
         int pixelHeight = frames[frameIndex][0].length << 4;
         // Node coordinates are centres. Half the frame's pixel size is taken off and the result
         // is moved to 18.14 fixed point, so node x 200 with a frame 4 tiles wide gives (200 - 32)
         // << 14.
         Game.aimAt(unit, ((Game.getPathValue(unit.stats[24], 0) - (pixelWidth >> 1)) << 14) + 0, ((Game.getPathValue(unit.stats[24], 1) - (pixelHeight >> 1)) << 14) + 0, 26, 27, 0);
         if (waitTime > 0) {
            setAction2(unit, 4);
            // The wait slot id stays in stats[25] until case 4 releases it and stores -1.
            unit.stats[25] = Game.startTimer();
            return;
         }
         break;
      case 4:
         // nextNode is not swapped here, so reaching it continues in state 2.
         if (Game.hasElapsed(unit.stats[25], waitTime)) {
            Game.stopTimer(unit.stats[25]);
            unit.stats[25] = -1;
            if (unit.stats[24] == nextNode) {
               setAction2(unit, 2);
            } else {
               setAction2(unit, 3);
            }
         }
      }

   }

   static void activateOnScreen(Unit[] units) {
      for(int index = 0; index < units.length; ++index) {
         int frameIndex = units[index].stats[16];
         // The view is 240 by 320 pixels. Full sizes are passed here, while the other overlap
         // checks pass size minus one.
         if (Game.intersects(units[index].sprite.x >> 14, units[index].sprite.y >> 14, frames[frameIndex].length << 4, frames[frameIndex][0].length << 4, Game.cameraX >> 14, Game.cameraY >> 14, 240, 320)) {
            Game.activate(units[index]);
         }
      }

   }

   static void completeLink(Unit unit) {
      if (unit.stats[15] == 51) {
         Game.stopTimer(unit.stats[41]);
         unit.stats[41] = -1;
         setAction2(unit, 2);
         updateTargetRoute(unit, unit.stats[23], false);
         setFrame(unit, unit.stats[40]);
         // With stats[22] at 11, scaleForState halves values in mode 0.
         unit.stats[22] = 11;
         Unit target = unit;
         int cell = unit.stats[20];

         // Unlike processCellEvents, occupants stay in the cell.
         for(int slot = 0; slot < cellGrid[cell].length; ++slot) {
            if (cellGrid[cell][slot] != null) {
               switch(cellGrid[cell][slot].kind) {
               case 0:
                  if (selectedUnit == target) {
                     onTargetReached(target, cellGrid[cell][slot]);
                  }
                  break;
               case 5:
                  handleInput(13, cellGrid[cell][slot]);
               }
            }
         }
      }

   }

   private static int scaleForState(Unit unit, int value) {
      if (unit.stats[22] == 11 && Game.mode == 0) {
         // The arithmetic shift rounds toward negative infinity: 7 becomes 3 and -7 becomes -4.
         value >>= 1;
      }

      return value;
   }

   private static void advanceRouteState(Unit unit) {
      int route = unit.stats[23];
      int target = unit.stats[24];
      // Handles the reverse state, or a wait at a node other than the next one. It ends the wait
      // and continues from the current target without waiting. State 1 resumes in state 2.
      if (unit.stats[21] == 3 || unit.stats[21] == 4 && target != Game.getPathValue(route, 2)) {
         if (unit.stats[21] == 4) {
            Game.stopTimer(unit.stats[25]);
            unit.stats[25] = -1;
            setAction2(unit, 3);
         }

         updateTargetRoute(unit, target, false);
      } else if (unit.stats[21] == 1) {
         setAction2(unit, 2);
      }

   }

   private static void checkRouteEnd(Unit unit) {
      int route = unit.stats[23];
      int target = unit.stats[24];
      if (unit.stats[21] == 2 || unit.stats[21] == 4 && target == Game.getPathValue(route, 2)) {
         if (unit.stats[21] == 4) {
            Game.stopTimer(unit.stats[25]);
            unit.stats[25] = -1;
         }

         setAction2(unit, 3);
         updateTargetRoute(unit, target, false);
         // Forces state 3 again, whatever updateTargetRoute set.
         setAction2(unit, 3);
      } else if (unit.stats[21] == 1) {
         setAction2(unit, 3);
      }

   }

   static void pickTargetUnit(Unit[] units, int count) {
      Unit target = null;

      // Stops at the first pick. Only a unit with a nonzero route state can be picked, and only
      // while nothing is selected.
      for(int index = 0; index < count && target == null; ++index) {
         boolean pick = false;
         Unit candidate;
         if ((candidate = units[index]).stats[21] != 0) {
            int frameIndex = candidate.stats[16];
            int candidateX = candidate.sprite.x >> 14;
            int candidateY = candidate.sprite.y >> 14;
            int candidateWidth = (frames[frameIndex].length << 4) - 1;
            int candidateHeight = (frames[frameIndex][0].length << 4) - 1;
            int playerX = Game.player.sprite.x >> 14;
            int playerY = Game.player.sprite.y >> 14;
            int boxX = playerX - offsetX2;
            int boxY = playerY - offsetY;
            // Overlap tests take inclusive extents, hence size minus one.
            int boxWidth = width - 1;
            int boxHeight = height - 1;
            boolean notSelected = selectedUnit != candidate;

            if (Game.intersects(boxX, boxY, boxWidth, boxHeight, candidateX, candidateY, candidateWidth, candidateHeight)) {
               pick = notSelected && selectedUnit == null;
            } else if (!notSelected) {
               // This clears selectedUnit, so a later overlapping unit can still be picked in the
               // same pass.
               selectUnit(null);
            }
         }

         if (pick) {
            target = units[index];
         }
      }

      if (target != null) {
         selectUnit(target);
      }

   }

   static void checkAutoTarget(Unit unit) {
      // Java uses only the low five bits of a shift count, so a phase of 32 or more wraps onto
      // phases 0 to 31. 1024 is bit 10, so phase 10 never scans. 33554944 holds bits 9 and 25, so
      // those two phases scan only when the box does not overlap.
      int phaseBit = 1 << phase;
      if ((phaseBit & 1024) == 0) {
         boolean scan = true;
         if ((phaseBit & 33554944) != 0) {
            scan = !Game.checkArea(unit, offsetX2, offsetY, width, height, limit);
            if (phase == 25 && (facing == 9 || facing == 1 || facing == 6)) {
               scan = false;
            }
         }

         if (scan) {
            scanForTarget(unit);
         }
      }

   }

   private static void scanForTarget(Unit unit) {
      int x = unit.sprite.x >> 14;
      int end = (x - offsetX2 + width);
      x -= offsetX2;
      // Samples the row one pixel below the box, which covers top to top + height - 1.
      int y = (unit.sprite.y >> 14) - offsetY + height;
      Unit found = null;

      while(x < end && found == null) {
         found = findUnitAt(x, y, true);
         // The first step is 15 and later steps are 16, so for a width that is a multiple of 16
         // the last sample lands on the right edge pixel. With left 100 and width 32 the samples
         // are at 100, 115 and 131.
         if (x == end - width) {
            x += 15;
         } else {
            x += 16;
         }
      }

      // A null result clears the selection.
      selectUnit(found);
   }

   static boolean canTakeControl(Unit unit) {
      return activeUnit == null && (unit == null || unit.stats[11] != 0);
   }

   static boolean canReachWithMask(Unit area, Unit mover, int mask) {
      // Every direction mask shares a bit with 63390. A mask with no such bit gives false.
      if ((mask & 63390) != 0) {
         boolean canMove = tryMoveDirection(mover, mask, 1024, 16, false);
         if (canMove) {
            int left = area.sprite.x >> 14;
            int top = area.sprite.y >> 14;
            int areaWidth = area.stats[2] << 4;
            int areaHeight = area.stats[3] << 4;
            int moverX = mover.sprite.x >> 14;
            int moverY = mover.sprite.y >> 14;
            int centerY;
            // Probes a point 8 pixels outside the mover's box on the masked side, level with its
            // centre. Left wins over right, then up, then down. With x 100, offsetX2 4 and width
            // 8, the right probe is at 112.
            if ((mask & 1032) != 0) {
               centerY = moverY + ((height >> 1) - offsetY);
               return Game.pointInRect(left, top, left + areaWidth, top + areaHeight, moverX - offsetX2 - 8, centerY);
            }

            if ((mask & 4112) != 0) {
               centerY = moverY + ((height >> 1) - offsetY);
               return Game.pointInRect(left, top, left + areaWidth, top + areaHeight, moverX - offsetX2 + width + 8, centerY);
            }

            if ((mask & 258) != 0) {
               return Game.pointInRect(left, top, left + areaWidth, top + areaHeight, moverX + ((width >> 1) - offsetX2), moverY - offsetY - 8);
            }

            if ((mask & 16388) != 0) {
               return Game.pointInRect(left, top, left + areaWidth, top + areaHeight, moverX + ((width >> 1) - offsetX2), moverY - offsetY + height + 8);
            }
         }

         return false;
      } else {
         return false;
      }
   }

   static void clearAttackCount(int unused) {
      // After this the next takeAttackCount returns -1, and that call resets the count to 0.
      attackCount = -1;
   }

   private static int takeAttackCount() {
      int count = attackCount;
      attackCount = 0;
      return count;
   }

   static void releaseActiveUnit(Unit unit) {
      if (activeUnit != null) {
         // Cleared before reset and queueAction run.
         activeUnit = null;
         reset();
         queueAction(0, unit);
      }

   }

   private static void tryNudge(Unit unit, int mask) {
      // The shifted position exists only for updateUnit, and the raw fixed-point coordinates are
      // restored afterwards. Right wins over left, down and up. A mask with none of these updates
      // in place.
      int originalX = unit.sprite.x;
      int originalY = unit.sprite.y;
      Game.detach(unit);
      // shift by one 16-pixel step in 18.14 fixed point
      if ((mask & 4112) != 0) {
         unit.sprite.x += 262144;
      } else if ((mask & 1032) != 0) {
         unit.sprite.x -= 262144;
      } else if ((mask & 16388) != 0) {
         unit.sprite.y += 262144;
      } else if ((mask & 258) != 0) {
         unit.sprite.y -= 262144;
      }

      Game.updateUnit(unit, false);
      unit.sprite.x = originalX;
      unit.sprite.y = originalY;
   }

   /**
    * Sizes in stats[2] and stats[3] are 16-pixel tiles. In mode 2 a blocked horizontal step still
    * counts as free when the point below the leading edge is not free. A mask with no direction
    * bit returns true.
    */
   private static boolean canStep(Unit unit, int mask, int layer) {
      int left = unit.sprite.x >> 14;
      int top = unit.sprite.y >> 14;
      int areaWidth = unit.stats[2] << 4;
      int areaHeight = unit.stats[3] << 4;
      boolean free = true;
      if ((mask & 4112) != 0) {
         free = Game.isAreaFree(left + areaWidth, top, areaHeight, 0, mask, layer);
         if (!free && Game.mode == 2) {
            free = !Game.hasTileFlag(left + areaWidth, top + areaHeight, layer);
         }
      } else if ((mask & 1032) != 0) {
         free = Game.isAreaFree(left, top, areaHeight, -16, mask, layer);
         if (!free && Game.mode == 2) {
            free = !Game.hasTileFlag(left - 16, top + areaHeight, layer);
         }
      } else if ((mask & 16388) != 0) {
         free = Game.isAreaFree(left, top + areaHeight, areaWidth, 0, mask, layer);
      } else if ((mask & 258) != 0) {
         free = Game.isAreaFree(left, top, areaWidth, -16, mask, layer);
      }

      return free;
   }

   static Unit[] createUnitPool() {
      // Ten placeholder units, each with its own data array.
      Unit[] pool = new Unit[10];

      for(int index = 0; index < 10; ++index) {
         int[] data = new int[3];
         data[0] = 0;
         pool[index] = new Unit(-1, 306, 0, 0, data);
      }

      return pool;
   }

   static int getCellKey(Unit unit) {
      // Drops 14 fraction bits from each value and returns stats[2] times 256 plus stats[1]. Keys
      // are unique only while the stats[1] part stays within 0 to 255. Values of 5<<14 and 3<<14
      // give 773.
      return (unit.stats[2] >> 14 << 8) + (unit.stats[1] >> 14);
   }

   static boolean isInteractable(Unit unit) {
      // Everything is interactable except on screen 7, sub-screen 5, where only kind 22 with a
      // nonzero stats[14] is.
      return Game.screen != 7 || Game.gameState != 5 || unit.kind == 22 && unit.stats[14] != 0;
   }

   static void decayTimers(Unit[] units) {
      for(int index = 0; index < units.length; ++index) {
         // Only positive timers decay: kind 25 at rate 50 and kind 36 at rate 20.
         if (units[index].kind == 25 && units[index].stats[3] > 0) {
            units[index].stats[3] = Game.decay(50, units[index].stats[3]);
         }

         if (units[index].kind == 36 && units[index].stats[3] > 0) {
            units[index].stats[3] = Game.decay(20, units[index].stats[3]);
         }
      }

   }

   private static boolean tryKeyAction(int key) {
      if (!Game.isKeyHeld(key) && phase != 6) {
         if (Game.inputPending || Game.pausedFlag || Game.hasPending()) {
            Game.saveLevel(Game.player);
         }

         queueAction(0, Game.player);
      }

      // handleKey runs in every case. The queue changes only when the key is not held and the
      // phase is not 6.
      return Game.handleKey(key);
   }

   private static boolean processKey(int key) {
      boolean handled = false;
      // A fresh press in phase 25 on screen 7 only resets the phase and stores the key. handleKey
      // is not called and false is returned.
      if (Game.screen == 7 && !Game.isKeyHeld(key) && phase == 25) {
         startPhase(Game.player, 0);
         lockIndex = key;
      } else {
         handled = tryKeyAction(key);
      }

      return handled;
   }

   static void syncTimer(int[] data) {
      if (data[7] == 1) {
         // A negative slot means none has been allocated yet.
         if (data[11] < 0) {
            data[11] = Game.startTimer();
         }

         Game.resetTimer(data[11]);
         // paintOverlay draws only when data[12] is 1, so syncing hides the overlay until it is
         // set again.
         data[12] = 0;
      }

   }

   static void paintOverlay(Graphics graphics, int[] data, int x, int y) {
      if (data[0] == 1 && data[7] == 1 && data[12] == 1) {
         // data[8] to data[10] are the red, green and blue parts, and data[2] and data[3] give the
         // size.
         graphics.setColor(data[8], data[9], data[10]);
         graphics.fillRect(x, y, data[2], data[3]);
      }

   }

   static void releaseTimers(Unit[] units) {
      for(int index = 0; index < units.length; ++index) {
         if (units[index].kind == 23) {
            Game.stopChannel(units[index].stats[7]);
            // A negative stats[9] means there is no sound to handle.
            if (units[index].stats[9] >= 0) {
               Game.stopSound(units[index].stats[9]);
            }
         }
      }

   }

   static void resumeTimers(Unit[] units) {
      for(int index = 0; index < units.length; ++index) {
         if (units[index].kind == 23) {
            Game.resumeChannel(units[index].stats[7]);
            if (units[index].stats[9] >= 0) {
               Game.resumeSound(units[index].stats[9]);
            }
         }
      }

   }

}
