package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A drawable game object whose drawing is chosen by kind, with per-kind settings read from stats.
 * Positions are fixed point with 14 fractional bits, so x >> 14 gives pixels; for example 49152 >>
 * 14 = 3.
 */
final class Unit {
   AnimatedSprite sprite;
   int frame;
   int kind;
   int frame2;
   int[] stats;
   private static AnimatedSprite[] sprites;
   private static int colCount;
   static int scrollX = 0;
   static int scrollY = 0;
   private static int[][] directionTable = {{8, 0, 1, 2, 5, 3, 8, 6, 8}, {8, 0, 3, 8, 2, 5, 8, 6, 8}, {8, 7, 0, 7, 3, 7, 3, 6, 8}};
   private static int[] sizes = {2, 3, 5};
   private static int[] delays = {140, 140, 140, 140};
   static int phase = 0;
   static int facing = -1;
   static int direction = 16388;
   static int defaultFlags = 16388;
   static int anchorX = 0;
   static int width = 8;
   static boolean dirty;
   static int stage = 1;
   static int pendingAction = -1;
   static int activeSlot = -1;
   private static byte[] buffer = new byte[7];
   static int accumulator;
   static int limit = 9978;
   static int alive = -1;
   private static int aimX;
   private static int aimY;
   private static int aimPower;
   static int[] clipRect;
   private static int animStart;
   private static int animTimer;
   private static int animEnd;
   private static int animPos;
   private static int bonusTicks;
   private static short[][][] frames;
   private static short[][][] levelData;
   static Buffer[] tiles;

   /**
    * Draws this unit for one frame. Engine.beginPose and Engine.endPose bracket all drawing, and
    * no branch returns early, so every path reaches the matching endPose at the bottom.
    */
   final void render(Graphics graphics, boolean flag) {
      // Kinds 50, 300, 301 and 303 are admitted even when sprite.sprite is null. Every other kind
      // needs an inner sprite to draw at all.
      if (sprite != null && (sprite.sprite != null || this.kind == 50 || this.kind == 300 || this.kind == 301 || this.kind == 303)) {
         int savedClipX = 0;
         int savedClipY = 0;
         int savedClipWidth = 0;
         int savedClipHeight = 0;
         boolean clipChanged = false;
         Engine.beginPose(sprite, this.kind, true, this.stats);
         // Kinds 0 and 1, and kind 5 while mobile, take their frame from stats[2] and their
         // sequence from getFrameFor. Other kinds only get a sequence from the draw offset.
         if (this.kind != 0 && this.kind != 1 && (this.kind != 5 || !isMobile(this))) {
            if (this.kind != 5 && sprite != null && sprite.sprite != null) {
               int offset = Engine.getDrawOffset(this);
               sprite.sprite.setSequence(offset);
            }
         } else {
            // The clip is saved before applyClip so it can be put back after drawing, once
            // clipChanged is set.
            if (Engine.showBounds && this.kind == 0) {
               savedClipX = graphics.getClipX();
               savedClipY = graphics.getClipY();
               savedClipWidth = graphics.getClipWidth();
               savedClipHeight = graphics.getClipHeight();
               Engine.applyClip(graphics, true);
               clipChanged = true;
            }

            sprite.sprite.setFrame(this.stats[2]);
            // The mask 0x2000600 has bits 9, 10 and 25 set, so kind 0 shows no marker in phases 9,
            // 10 and 25, or in phase 7 while activeSlot is 7 or 8. For example, phase 10 gives 1
            // << 10 = 0x400, which is inside the mask. Java shifts an int by phase mod 32.
            if (this.kind == 0 && (0x2000600 & 1 << phase) == 0 && (phase != 7 || activeSlot != 7 && activeSlot != 8) || this.kind == 5 && isMovable(this)
                  || this.kind == 1 && this.stats[10] == 1) {
               int mode = Engine.stepMode;
               if (this.kind == 5) {
                  // Kind 5 uses its own step mode from stats[40] instead of the global one.
                  mode = this.stats[40];
               }

               if (mode == 0) {
                  // pick the marker frame shown under the unit
                  int marker = 0;
                  if (this.kind == 0) {
                     marker = 1;
                  } else if (this.kind == 5) {
                     int flagIndex;
                     if ((flagIndex = Engine.indexOfFlag(this.stats[3], 28)) >= 0) {
                        // Each flag index owns a group of four marker frames starting at 2. For
                        // example, index 1 with flag bits 0x4 and 0x8 gives 6 + 1 + 2 = 9.
                        marker = 2 + (flagIndex << 2);
                        int flags;
                        if (((flags = this.stats[16]) & 0x4004) != 0) {
                           marker++;
                        }

                        if ((flags & 0x408) != 0) {
                           marker += 2;
                        } else if ((flags & 0x1010) != 0) {
                           marker += 3;
                        }
                     }
                  }

                  int markerX = sprite.x >> 14;
                  int markerY = sprite.y >> 14;
                  Engine.spriteTable[22].drawFrame(graphics, marker, markerX, markerY);
                  int[] bounds = Engine.getSpriteBounds(Engine.spriteTable[22], marker);
                  // The frame bounds are offsets from the draw point. Adding the draw position and
                  // the camera offset in pixels places them where drawSegment expects them.
                  bounds[0] += markerX + (Engine.cameraX >> 14);
                  bounds[1] += markerY + (Engine.cameraY >> 14);
                  bounds[2] += markerX + (Engine.cameraX >> 14);
                  bounds[3] += markerY + (Engine.cameraY >> 14);
                  Engine.drawSegment(graphics, bounds[0], bounds[1], bounds[2], bounds[3], markerY, markerX, true, mode);
               }
            }

            int frameIndex = Engine.getFrameFor(this);
            sprite.sprite.setSequence(frameIndex);
         }

         if (this.kind == 15 && this.stats[11] == 0) {
            Engine.enableFlag(4);
            Engine.setParam(2, 0, this.stats[24]);
            Engine.setParam(2, 1, 20);
            sprite.paint(graphics);
            Engine.disableFlag(4);
         } else {
            switch (this.kind) {
               case 0: {
                  if (Engine.viewMode == 2) {
                     // The beam is centred on the cursor. A width of 20 with the cursor at x 100
                     // starts at 90.
                     int beamX = (Engine.cursor.sprite.x >> 14) - (animStart >> 1);
                     int cursorY = Engine.cursor.sprite.y >> 14;
                     Engine.setColor(1862270976);
                     // Dims the whole 240 by 320 screen before the beams are drawn.
                     Engine.fillRect(graphics, 0, 0, 240, 320);
                     int color;
                     if (bonusTicks == 0) {
                        color = 1873275036;
                     } else if (bonusTicks == 1) {
                        color = 1872549352;
                     } else {
                        color = 1879048191;
                     }

                     Engine.setColor(color);
                     Engine.fillRect(graphics, beamX, 0, animStart, animTimer + cursorY - animPos);
                     Engine.fillRect(graphics, (Engine.cursor.sprite.x >> 14) - (animEnd >> 1), 0, animEnd, animTimer + cursorY - animPos);
                  }

                  // clipRect below only narrows the current clip, so the clip is saved here and
                  // restored with setClip before the case ends.
                  int clipX = graphics.getClipX();
                  int clipY = graphics.getClipY();
                  int clipWidth = graphics.getClipWidth();
                  int clipHeight = graphics.getClipHeight();
                  if (phase == 7 || Engine.hasOverlay && Engine.isActive() && (stage == 1 || stage == 2)) {
                     // clipRect holds camera-relative positions, so subtracting the camera in
                     // pixels turns them into screen positions.
                     graphics.clipRect(clipRect[0] - (Engine.cameraX >> 14), clipRect[1] - (Engine.cameraY >> 14), clipRect[2], clipRect[3]);
                  }

                  if (phase == 3) {
                     Engine.overlays[10].x = sprite.x;
                     Engine.overlays[10].y = sprite.y;
                     Engine.overlays[10].paint(graphics);
                  } else if (phase == 18) {
                     Engine.drawActor(graphics, this, stage);
                  } else if (phase == 22) {
                     if (aimPower > 0) {
                        // aiming line drawn as a trail of dots ending in an arrow
                        int startX = (sprite.x >> 14) + Engine.offsetTable[stage][0];
                        int startY = (sprite.y >> 14) + Engine.offsetTable[stage][1];
                        int endX = aimX - (Engine.cameraX >> 14);
                        int endY = aimY - (Engine.cameraY >> 14);
                        int dx = endX - startX;
                        int dy = endY - startY;
                        // aimPower is a fixed-point percentage. Below 100 the end point is pulled
                        // toward the start: at 50 << 14 a dx of 40 becomes 40 * 819200 / 100 >> 14
                        // = 20 pixels.
                        if (aimPower >> 14 < 100) {
                           endX = startX + (dx * aimPower / 100 >> 14);
                           endY = startY + (dy * aimPower / 100 >> 14);
                        }

                        int fromX;
                        int fromY;
                        int toX;
                        int toY;
                        // The start point stays as the from end only for a mostly rightward and
                        // downward aim. In every other case the two ends are swapped before the
                        // slope is taken.
                        if (dx > 0 && dy > 0 && dx > dy) {
                           fromX = startX << 14;
                           fromY = startY << 14;
                           toX = endX << 14;
                           toY = endY << 14;
                        } else {
                           fromX = endX << 14;
                           fromY = endY << 14;
                           toX = startX << 14;
                           toY = startY << 14;
                        }

                        int runX = fromX - toX >> 14;
                        int runY = fromY - toY >> 14;
                        int intercept = 0;
                        if (runX != 0) {
                           // This is the line's y intercept in pixels, using truncating integer
                           // division. It is left at 0 for a vertical line, where runX is 0.
                           intercept = (fromY >> 14) - runY * (fromX >> 14) / runX;
                        }

                        int[] dotBounds;
                        int dotWidth = (dotBounds = Engine.getSpriteBounds(Engine.spriteTable[9], 0))[2] - dotBounds[0];
                        int dotHeight = dotBounds[3] - dotBounds[1];
                        int spanY = runY;
                        int spanX = runX;
                        // spanX and spanY give how far the line moves on one axis across one dot
                        // on the other axis. These spans decide which axis the dots are stepped
                        // along.
                        if (runY != 0) {
                           spanX = Engine.projectX(runX, runY, intercept, dotHeight) - Engine.projectX(runX, runY, intercept, 0);
                        }

                        if (runX != 0) {
                           spanY = Engine.projectY(runX, runY, intercept, dotWidth) - Engine.projectY(runX, runY, intercept, 0);
                        }

                        int stepsY = Engine.stepCount(Engine.toPixels(spanY), dotHeight);
                        int stepsX;
                        // Dots are stepped along the axis that needs at least as many steps, so
                        // consecutive dots stay close on the steeper axis.
                        if ((stepsX = Engine.stepCount(Engine.toPixels(spanX), dotWidth)) >= stepsY) {
                           // The ends are ordered so the loop runs from the smaller to the larger
                           // coordinate. Otherwise pos < toX would fail at once and no dots would
                           // be drawn.
                           if (toX < fromX) {
                              int swap = toX;
                              toX = fromX;
                              fromX = swap;
                           }

                           int step = Engine.toPixels(stepsX << 14);
                           for (int pos = fromX; pos < toX; pos += step) {
                              int dotY;
                              // When either run is zero the line is axis-aligned, so the fixed
                              // coordinate of the to end is used instead of projecting.
                              if (runX != 0 && runY != 0) {
                                 dotY = Engine.projectY(runX, runY, intercept, pos >> 14);
                              } else {
                                 dotY = toY >> 14;
                              }

                              Engine.spriteTable[9].drawFrame(graphics, 0, pos >> 14, dotY);
                           }
                        } else {
                           if (toY < fromY) {
                              int swap = toY;
                              toY = fromY;
                              fromY = swap;
                           }

                           int step = Engine.toPixels(stepsY << 14);
                           for (int pos = fromY; pos < toY; pos += step) {
                              int dotX;
                              if (runX != 0 && runY != 0) {
                                 dotX = Engine.projectX(runX, runY, intercept, pos >> 14);
                              } else {
                                 dotX = toX >> 14;
                              }

                              Engine.spriteTable[9].drawFrame(graphics, 0, dotX, pos >> 14);
                           }
                        }

                        if (aimPower >> 14 < 100) {
                           // Turns a fixed-point angle into one of eight 45 degree arrow frames, 1
                           // to 8. Adding 22 rounds to the nearest sector: 30 degrees gives 52 /
                           // 45 = 1, and 350 gives 372 / 45 % 8 = 0. Frame 0 is the dot.
                           int arrow = ((Engine.angleOf(dx, dy) >> 14) + 22) / 45 % 8;
                           Engine.spriteTable[9].drawFrame(graphics, arrow + 1, endX, endY);
                        } else {
                           Engine.spriteTable[9].drawFrame(graphics, 3, endX, endY);
                        }
                     }
                  }

                  if (Engine.hasOverlay && stage == 1) {
                     Engine.drawHighlight(graphics, this, true);
                  }

                  int animId = sprite.animId;
                  if (alive >= 0) {
                     Engine.enableFlag(64);
                     Engine.enableFlag(256);
                     int maxValue = Engine.getMaxValue(stage);
                     short levelValue = Engine.getLevelValue(stage, 0);
                     int range;
                     // range is kept at 1 or more because it divides tickCount below.
                     if ((range = levelValue + 1 - maxValue) <= 0) {
                        range = 1;
                     }

                     Engine.setParam(8, 0, 10 * Engine.tickCount / range);
                     Engine.setParam(3, 0, sprite.x >> 14);
                     Engine.setParam(3, 1, sprite.y >> 14);
                     // In stage 3, animation ids 224 to 235 map to entries 0 to 11 of table 34,
                     // and ids 212 to 217 map to 20 to 25. For example, id 214 gives 22.
                     if (stage == 3 && animId >= 224 && animId <= 235) {
                        Engine.setParam(3, 2, 34);
                        Engine.setParam(3, 3, animId - 224);
                     } else if (stage == 3 && animId >= 212 && animId <= 217) {
                        Engine.setParam(3, 2, 34);
                        Engine.setParam(3, 3, animId - 212 + 20);
                     } else {
                        Engine.setParam(3, 2, 33);
                        Engine.setParam(3, 3, alive);
                     }

                     Engine.setParam(3, 4, sprite.depth);
                     Engine.setParam(3, 5, sprite.sprite.getLength());
                  }

                  // Flag 8192 is enabled only in phase 0. It is disabled after painting under the
                  // same stage and phase test, which phase 0 always passes because it is not 11.
                  if (Engine.hasOverlay && stage == 2 && phase == 0) {
                     Engine.enableFlag(8192);
                     Engine.setParam(13, 0, 33292270);
                     Engine.setParam(13, 1, -16365546);
                     Engine.setParam(13, 2, direction);
                  }

                  if (phase == 26) {
                     Engine.enableFlag(4096);
                  }

                  sprite.paint(graphics);
                  if (phase == 26) {
                     Engine.disableFlag(4096);
                  }

                  // This repeats the test used before painting, so flags 64 and 256 stay balanced
                  // only if alive keeps its sign across the paint.
                  if (alive >= 0) {
                     Engine.disableFlag(64);
                     Engine.disableFlag(256);
                  }

                  if (phase != 11) {
                     if (Engine.hasOverlay && stage == 1) {
                        Engine.drawHighlight(graphics, this, false);
                     } else if (Engine.hasOverlay && stage == 2 && phase == 0) {
                        Engine.disableFlag(8192);
                     }
                  }

                  // Undoes the clipRect narrowing applied above for this kind.
                  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                  break;
               }
               case 5: {
                  int type = this.stats[3];
                  // stats[42] picks the template row. Column 4 holds the effect and column 17 the
                  // tint base, where -1 means no tint.
                  short effect = Engine.unitTemplates[type][this.stats[42]][4];
                  short tintBase = Engine.unitTemplates[type][this.stats[42]][17];
                  if (type == 8 && this.stats[49] >= 0) {
                     Engine.setParam(11, 6, 0);
                     Engine.enableFlag(2048);
                     // Copies stats[49] to stats[52] into parameters 0 to 3 of group 11.
                     for (int slot = 49; slot < 53; slot++) {
                        Engine.setParam(11, 0 + (slot - 49), this.stats[slot]);
                     }
                  }

                  if (type == 4 && this.stats[14] == 1 && effect == 12) {
                     Engine.enableFlag(8192);
                     Engine.setParam(13, 0, 33292270);
                     Engine.setParam(13, 1, -16365546);
                     Engine.setParam(13, 2, this.stats[16]);
                  }

                  boolean tinted = false;
                  if (this.stats[14] == 1 && tintBase > -1) {
                     // The tint frame is the tint base plus how far the current animation id is
                     // past the first frame of slot 0.
                     int firstFrame = 58 + slotOffset(this, this.stats[42], 0);
                     int frameOffset = sprite.animId - firstFrame;
                     Engine.setParam(3, 0, sprite.x >> 14);
                     Engine.setParam(3, 1, sprite.y >> 14);
                     Engine.setParam(3, 2, 33);
                     Engine.setParam(3, 3, tintBase + frameOffset);
                     Engine.setParam(3, 4, sprite.depth);
                     Engine.enableFlag(64);
                  } else if (this.stats[14] == 10) {
                     int animId = sprite.animId;
                     short[][] templates = Engine.unitTemplates[type];
                     // The search stops at the first template whose slot range, four animation ids
                     // from its start, contains the current id.
                     for (int templateIndex = 0; templateIndex < Engine.unitTemplates[type].length && !tinted; templateIndex++) {
                        short base;
                        if ((base = Engine.unitTemplates[type][templateIndex][17]) >= 0) {
                           for (int slot = 0; slot <= 2; slot++) {
                              int start;
                              if (templates[templateIndex][slot + 11] >= 0) {
                                 start = 58 + slotOffset(this, templateIndex, slot);
                              } else {
                                 start = -1;
                              }

                              if (animId >= start && animId < start + 4) {
                                 tinted = true;
                                 int firstFrame = 58 + slotOffset(this, templateIndex, 0);
                                 int frameOffset = sprite.animId - firstFrame;
                                 Engine.setParam(3, 0, sprite.x >> 14);
                                 Engine.setParam(3, 1, sprite.y >> 14);
                                 Engine.setParam(3, 2, 33);
                                 Engine.setParam(3, 3, base + frameOffset);
                                 Engine.setParam(3, 4, sprite.depth);
                                 Engine.enableFlag(64);
                              }
                           }
                        }
                     }
                  }

                  if (this.stats[14] == 14) {
                     Engine.enableFlag(4096);
                  }

                  sprite.paint(graphics);
                  if (tinted || this.stats[14] == 1 && tintBase > -1) {
                     Engine.disableFlag(64);
                     Engine.disableFlag(256);
                  }

                  if (this.stats[14] == 14) {
                     Engine.disableFlag(4096);
                  }

                  if (type == 8) {
                     if (this.stats[49] >= 0) {
                        Engine.disableFlag(2048);
                     }
                  }

                  if (this.stats[43] > -1) {
                     // attached effect animation; the slot is released once it finishes
                     int effectIndex = this.stats[43];
                     int baseX = sprite.x;
                     int baseY = sprite.y;
                     int nextIndex;
                     if (effectIndex > -1) {
                        short anchorOffsetX = Engine.anchorTable[this.stats[3]][0];
                        short anchorOffsetY = Engine.anchorTable[this.stats[3]][1];
                        short anchorWidth = Engine.anchorTable[this.stats[3]][2];
                        short anchorHeight = Engine.anchorTable[this.stats[3]][3];
                        // The addition runs before the shift, so the pixel anchor (offset plus
                        // half the width) is converted to fixed point as a whole.
                        sprites[effectIndex].x = baseX + (anchorOffsetX + Engine.toPixels(anchorWidth >> 1) << 14);
                        sprites[effectIndex].y = baseY + (anchorOffsetY - Engine.toPixels(anchorHeight >> 1) << 14);
                        sprites[effectIndex].paint(graphics);
                        // A finished effect gets animId -1 and the unit's slot is set to -1.
                        // Otherwise the effect advances one step per render.
                        if (sprites[effectIndex].isFinished()) {
                           sprites[effectIndex].animId = -1;
                           nextIndex = -1;
                        } else {
                           sprites[effectIndex].advance();
                           nextIndex = effectIndex;
                        }
                     } else {
                        nextIndex = effectIndex;
                     }

                     this.stats[43] = nextIndex;
                  }

                  if (isSelected(this) && this.stats[14] != 2) {
                     int[] bounds = Engine.getSpriteBounds(sprite.sprite, 1);
                     Engine.overlays[12].x = sprite.x;
                     // The selection overlay sits at the top edge of frame 1's bounds.
                     Engine.overlays[12].y = sprite.y + (bounds[1] << 14);
                     Engine.overlays[12].paint(graphics);
                  }

                  if (type == 4 && this.stats[14] == 1 && effect == 12) {
                     Engine.disableFlag(8192);
                  }
                  break;
               }
               case 12: {
                  // repeat the sprite horizontally up to the right screen edge
                  sprite.paint(graphics);
                  int left = sprite.x >> 14;
                  int tileWidth = this.stats[11] >> 14;
                  int savedX = sprite.x;
                  // Each copy starts tileWidth - 1 pixels to the right of the previous one,
                  // overlapping by a pixel, until x passes 240. The loop advances only when
                  // tileWidth is 2 or more.
                  for (int tileX = left + tileWidth - 1; tileX <= 240; tileX = (sprite.x >> 14) + tileWidth - 1) {
                     sprite.setX(tileX);
                     sprite.paint(graphics);
                  }

                  // setX moved the shared sprite, so its original position is put back.
                  sprite.x = savedX;
                  break;
               }
               case 16:
                  Engine.drawHud(graphics, this);
                  break;
               case 50: {
                  int frameSet = this.stats[16];
                  int tileIndex = this.stats[18];
                  int offsetX = sprite.x;
                  int offsetY = sprite.y;
                  int left = 0;
                  int top = 0;
                  int clipWidth = 240;
                  int clipHeight = 320;
                  // A negative position becomes a positive scroll into the frames. A positive one
                  // shifts the destination and shrinks the clip: x = 10 << 14 gives left 10 and
                  // width 230.
                  if (offsetX < 0) {
                     offsetX = 0 - offsetX;
                  } else if (offsetX > 0) {
                     left = 0 + (offsetX >> 14);
                     clipWidth = 240 - (offsetX >> 14);
                     offsetX = 0;
                  }

                  if (offsetY < 0) {
                     offsetY = 0 - offsetY;
                  } else if (offsetY > 0) {
                     top = 0 + (offsetY >> 14);
                     clipHeight = 320 - (offsetY >> 14);
                     offsetY = 0;
                  }

                  tiles[tileIndex].selectFrame(this.stats[2]);
                  // This break leaves only the switch, so the clip restore and endPose below still
                  // run.
                  if (tiles[tileIndex].pixels == null) {
                     Engine.drawFrames(graphics, frames[frameSet], tiles[tileIndex], offsetX >> 14, offsetY >> 14, left, top, clipWidth, clipHeight);
                     break;
                  }

                  Engine.drawFramesWith(graphics, frames[frameSet], tiles[tileIndex], sprite, offsetX >> 14, offsetY >> 14, left, top, clipWidth, clipHeight);
                  break;
               }
               case 61:
                  switch (this.stats[14]) {
                     case 0:
                     case 2:
                        sprite.paint(graphics);
                        break;
                     case 1: {
                        // The frame grows with lastFrame divided by stats[8] over the divisor and
                        // is capped at lastFrame. With lastFrame 9, stats[8] 4 and a divisor of 2,
                        // frameTime is 32768 and the frame is 4. A zero divisor or zero frameTime
                        // shows frame 0.
                        int lastFrame = sprite.sprite.getFrameSize(this.stats[5]) - 1;
                        int elapsed = this.stats[8] << 14;
                        int divisor = Engine.getDivisor(this.stats[15]);
                        int frameTime = 0;
                        if (divisor > 0) {
                           frameTime = elapsed / divisor;
                        }

                        int frameIndex = 0;
                        if (frameTime > 0) {
                           frameIndex = (lastFrame << 14) / frameTime;
                        }

                        if (frameIndex > lastFrame) {
                           frameIndex = lastFrame;
                        }

                        sprite.sprite.paintFrame(graphics, this.stats[5], frameIndex, sprite.x >> 14, sprite.y >> 14);
                        break;
                     }
                     default:
                        break;
                  }
                  break;
               case 69:
                  switch (this.stats[4]) {
                     case 0:
                        sprite.paint(graphics);
                        break;
                     case 1:
                        switch (this.stats[5]) {
                           case 1:
                           case 2:
                              sprite.paint(graphics);
                              break;
                           case 3:
                              drawUnit(graphics, this, 37);
                              break;
                           case 4:
                              drawUnit(graphics, this, 37);
                              Engine.drawOverlay(graphics);
                              break;
                           case 5:
                              drawUnit(graphics, this, 37);
                              Engine.drawOverlay(graphics);
                              break;
                           case 6:
                              drawUnit(graphics, this, 36);
                              break;
                           case 7:
                              drawUnit(graphics, this, 38);
                              break;
                           default:
                              break;
                        }
                        break;
                     default:
                        break;
                  }
                  break;
               case 80:
               case 81:
               case 83:
               case 84:
               case 85:
               case 86:
               case 87:
               case 88:
                  switch (this.kind) {
                     case 80: {
                        sprite.paint(graphics);
                        if (this.stats[27] >= 0 && this.stats[9] != 10 && this.stats[9] != 9) {
                           int effectType = Engine.targets[this.stats[27]].stats[8];
                           int count = Engine.getOffsetCount(sprite);
                           int[] slotPos = Engine.getSlotPos(sprite, count - 1);
                           slotPos[0] += sprite.x >> 14;
                           slotPos[1] += sprite.y >> 14;
                           // Shifting left then right by 14 keeps the low 18 bits as a signed
                           // value. Pixel values within plus or minus 131071 are unchanged.
                           int slotX = slotPos[0] << 14 >> 14;
                           int slotY = slotPos[1] << 14 >> 14;
                           if (effectType == 0) {
                              sprite.sprite.drawEffect(74, this.stats[32], slotX, slotY, 0);
                           } else if (effectType == 1) {
                              sprite.sprite.drawEffect(75, this.stats[32], slotX, slotY, 0);
                           }
                        }

                        if (this.stats[9] == 10 && colCount == 0) {
                           int[] offsets = Engine.getOffsets(sprite, sprite.animId);
                           Engine.overlays[15].x = sprite.x;
                           Engine.overlays[15].y = sprite.y + (offsets[1] << 14);
                           Engine.overlays[15].paint(graphics);
                        }
                        break;
                     }
                     case 81: {
                        sprite.paint(graphics);
                        Unit linked = Engine.units[this.stats[9]];
                        if (this.stats[15] == 0) {
                           int heading = getHeading(this);
                           int clamped = Engine.clampStep(heading, 2);
                           // A negative clampStep result falls back to the raw heading.
                           int step = clamped < 0 ? heading : clamped;
                           int targetX = Engine.clampStep(step, 0);
                           int targetY = Engine.clampStep(step, 1);
                           linked.sprite.setX(targetX);
                           linked.sprite.setY(targetY);
                        } else {
                           Unit anchor = Engine.units[this.stats[10]];
                           linked.sprite.x = anchor.sprite.x;
                           linked.sprite.y = anchor.sprite.y;
                        }

                        // The linked unit is drawn inside its own pose bracket, nested within this
                        // unit's.
                        Engine.beginPose(linked.sprite, linked.kind, true, linked.stats);
                        linked.sprite.paint(graphics);
                        Engine.endPose(linked.sprite, linked.kind, true, linked.stats);
                        break;
                     }
                     case 84:
                        sprite.paint(graphics);
                        break;
                     case 85:
                        sprite.paint(graphics);
                        break;
                     case 86:
                        switch (this.stats[18]) {
                           case 1:
                           case 2:
                              // Flag 2048 is turned off after each of the two passes, so each
                              // flushRange is followed by exactly one draw.
                              flushRange(this, 37, 37);
                              sprite.paint(graphics);
                              Engine.disableFlag(2048);
                              flushRange(this, 38, 39);
                              sprite.sprite.drawFrame(graphics, 0, sprite.x >> 14, sprite.y >> 14);
                              Engine.disableFlag(2048);
                              break;
                           default:
                              break;
                        }
                        break;
                     case 87:
                        switch (this.stats[10]) {
                           case 6:
                              break;
                           default:
                              sprite.paint(graphics);
                              break;
                        }
                        break;
                     case 88:
                        switch (this.stats[5]) {
                           case 1:
                              flushRange(this, 12, 12);
                              sprite.paint(graphics);
                              Engine.disableFlag(2048);
                              break;
                           default:
                              break;
                        }
                        break;
                     default:
                        break;
                  }
                  break;
               case 300:
                  // stats[0] == 1 marks the unit as shown. Flag 16 is set and cleared under the
                  // same stats[11] test.
                  if (this.stats[0] == 1) {
                     if (this.stats[11] != 0) {
                        Engine.enableFlag(16);
                     }

                     sprite.sprite.setFrame(this.stats[17]);
                     sprite.sprite.setSequence(this.stats[18]);
                     sprite.paint(graphics);
                     if (this.stats[11] != 0) {
                        Engine.disableFlag(16);
                     }
                  }
                  break;
               case 301:
                  // Kind 301 draws nothing. It only passes stats[3] and stats[4] on to the queued
                  // action.
                  if (this.stats[0] == 1) {
                     int value = this.stats[4];
                     Engine.updateQueuedAction(this.stats[3], value);
                  }
                  break;
               case 302:
                  if (this.stats[0] == 1 && this.stats[1] < 0) {
                     if ((this.stats[6] & 0x10) != 0) {
                        Engine.enableFlag(16);
                     }

                     if (this.stats[8] > -1) {
                        sprite.sprite.setSequence(this.stats[8]);
                     }

                     if (this.stats[7] > -1) {
                        sprite.sprite.setFrame(this.stats[7]);
                     }

                     sprite.paint(graphics);
                     if ((this.stats[6] & 0x10) != 0) {
                        Engine.disableFlag(16);
                     }
                  }
                  break;
               case 303:
                  Engine.drawPanel(graphics, this.stats);
                  break;
               case 306:
                  if (this.stats[0] == 1) {
                     Engine.enableFlag(16);
                     Engine.enableFlag(256);
                     Engine.setParam(8, 0, Engine.tickCount << 1);
                     sprite.paint(graphics);
                     Engine.disableFlag(16);
                     Engine.disableFlag(256);
                  }
                  break;
               default:
                  sprite.paint(graphics);
                  break;
            }
         }

         // Puts back the clip saved before applyClip for kind 0 with bounds shown.
         if (clipChanged) {
            graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
         }

         // Closes the beginPose at the top. It runs for every kind that passed the guard.
         Engine.endPose(sprite, this.kind, true, this.stats);
      }
   }
}
