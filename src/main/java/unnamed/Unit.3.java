package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A drawable game object whose drawing is chosen by kind, with per-kind settings read from stats.
 * Positions are fixed point with 14 fractional bits, so x >> 14 gives pixels; for example 49152 >>
 * 14 = 3.
 */
final class Unit {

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
         Game.beginPose(sprite, this.kind, true, this.stats);
         // Kinds 0 and 1, and kind 5 while mobile, take their frame from stats[2] and their
         // sequence from getFrameFor. Other kinds only get a sequence from the draw offset.
         if (this.kind != 0 && this.kind != 1 && (this.kind != 5 || !isMobile(this))) {
            if (this.kind != 5 && sprite != null && sprite.sprite != null) {
               int offset = Game.getDrawOffset(this);
               sprite.sprite.setActivePalette(offset);
            }
         } else {
            // The clip is saved before applyClip so it can be put back after drawing, once
            // clipChanged is set.
            if (Game.showBounds && this.kind == 0) {
               savedClipX = graphics.getClipX();
               savedClipY = graphics.getClipY();
               savedClipWidth = graphics.getClipWidth();
               savedClipHeight = graphics.getClipHeight();
               Game.applyClip(graphics, true);
               clipChanged = true;
            }

            sprite.sprite.setCurrentPalette(this.stats[2]);
            // The mask 0x2000600 has bits 9, 10 and 25 set, so kind 0 shows no marker in phases 9,
            // 10 and 25, or in phase 7 while activeSlot is 7 or 8. For example, phase 10 gives 1
            // << 10 = 0x400, which is inside the mask. Java shifts an int by phase mod 32.
            if (this.kind == 0 && (0x2000600 & 1 << phase) == 0 && (phase != 7 || activeSlot2 != 7 && activeSlot2 != 8) || this.kind == 5 && isMovable(this)
                  || this.kind == 1 && this.stats[10] == 1) {
               int mode = Game.mode;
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
                     if ((flagIndex = Game.findIndex(this.stats[3], 28)) >= 0) {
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
                  Game.spriteTable[22].drawTileAt(graphics, marker, markerX, markerY);
                  int[] bounds = Game.getSpriteBounds(Game.spriteTable[22], marker);
                  // The frame bounds are offsets from the draw point. Adding the draw position and
                  // the camera offset in pixels places them where drawSegment expects them.
                  bounds[0] += markerX + (Game.cameraX >> 14);
                  bounds[1] += markerY + (Game.cameraY >> 14);
                  bounds[2] += markerX + (Game.cameraX >> 14);
                  bounds[3] += markerY + (Game.cameraY >> 14);
                  Game.drawSprite(graphics, bounds[0], bounds[1], bounds[2], bounds[3], markerY, markerX, true, mode);
               }
            }

            int frameIndex = Game.getFrameFor(this);
            sprite.sprite.setActivePalette(frameIndex);
         }

         if (this.kind == 15 && this.stats[11] == 0) {
            Game.enableFlag(4);
            Game.setParam(2, 0, this.stats[24]);
            Game.setParam(2, 1, 20);
            sprite.paint(graphics);
            Game.disableFlag(4);
         } else {
            switch (this.kind) {
               case 0: {
                  if (Game.viewMode == 2) {
                     // The beam is centred on the cursor. A width of 20 with the cursor at x 100
                     // starts at 90.
                     int beamX = (Game.player.sprite.x >> 14) - (animStart >> 1);
                     int cursorY = Game.player.sprite.y >> 14;
                     Game.setColor(1862270976);
                     // Dims the whole 240 by 320 screen before the beams are drawn.
                     Game.fillRect(graphics, 0, 0, 240, 320);
                     int color;
                     if (bonusTicks == 0) {
                        color = 1873275036;
                     } else if (bonusTicks == 1) {
                        color = 1872549352;
                     } else {
                        color = 1879048191;
                     }

                     Game.setColor(color);
                     Game.fillRect(graphics, beamX, 0, animStart, animTimer + cursorY - panelSlideMax);
                     Game.fillRect(graphics, (Game.player.sprite.x >> 14) - (animEnd >> 1), 0, animEnd, animTimer + cursorY - panelSlideMax);
                  }

                  // clipRect below only narrows the current clip, so the clip is saved here and
                  // restored with setClip before the case ends.
                  int clipX = graphics.getClipX();
                  int clipY = graphics.getClipY();
                  int clipWidth = graphics.getClipWidth();
                  int clipHeight = graphics.getClipHeight();
                  if (phase == 7 || Game.hasOverlay && Game.isSpecialStage() && (stage == 1 || stage == 2)) {
                     // clipRect holds camera-relative positions, so subtracting the camera in
                     // pixels turns them into screen positions.
                     graphics.clipRect(clipRect[0] - (Game.cameraX >> 14), clipRect[1] - (Game.cameraY >> 14), clipRect[2], clipRect[3]);
                  }

                  if (phase == 3) {
                     Game.hudSprites[10].x = sprite.x;
                     Game.hudSprites[10].y = sprite.y;
                     Game.hudSprites[10].paint(graphics);
                  } else if (phase == 18) {
                     Game.drawActor(graphics, this, stage);
                  } else if (phase == 22) {
                     if (aimPower > 0) {
                        // aiming line drawn as a trail of dots ending in an arrow
                        int startX = (sprite.x >> 14) + Game.offsets[stage][0];
                        int startY = (sprite.y >> 14) + Game.offsets[stage][1];
                        int endX = aimX2 - (Game.cameraX >> 14);
                        int endY = aimY2 - (Game.cameraY >> 14);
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
                        int dotWidth = (dotBounds = Game.getSpriteBounds(Game.spriteTable[9], 0))[2] - dotBounds[0];
                        int dotHeight = dotBounds[3] - dotBounds[1];
                        int spanY = runY;
                        int spanX = runX;
                        // spanX and spanY give how far the line moves on one axis across one dot
                        // on the other axis. These spans decide which axis the dots are stepped
                        // along.
                        if (runY != 0) {
                           spanX = Game.projectX(runX, runY, intercept, dotHeight) - Game.projectX(runX, runY, intercept, 0);
                        }

                        if (runX != 0) {
                           spanY = Game.projectY(runX, runY, intercept, dotWidth) - Game.projectY(runX, runY, intercept, 0);
                        }

                        int stepsY = Game.stepCount(Game.abs(spanY), dotHeight);
                        int stepsX;
                        // Dots are stepped along the axis that needs at least as many steps, so
                        // consecutive dots stay close on the steeper axis.
                        if ((stepsX = Game.stepCount(Game.abs(spanX), dotWidth)) >= stepsY) {
                           // The ends are ordered so the loop runs from the smaller to the larger
                           // coordinate. Otherwise pos < toX would fail at once and no dots would
                           // be drawn.
                           if (toX < fromX) {
                              int swap = toX;
                              toX = fromX;
                              fromX = swap;
                           }

                           int step = Game.abs(stepsX << 14);
                           for (int pos = fromX; pos < toX; pos += step) {
                              int dotY;
                              // When either run is zero the line is axis-aligned, so the fixed
                              // coordinate of the to end is used instead of projecting.
                              if (runX != 0 && runY != 0) {
                                 dotY = Game.projectY(runX, runY, intercept, pos >> 14);
                              } else {
                                 dotY = toY >> 14;
                              }

                              Game.spriteTable[9].drawTileAt(graphics, 0, pos >> 14, dotY);
                           }
                        } else {
                           if (toY < fromY) {
                              int swap = toY;
                              toY = fromY;
                              fromY = swap;
                           }

                           int step = Game.abs(stepsY << 14);
                           for (int pos = fromY; pos < toY; pos += step) {
                              int dotX;
                              if (runX != 0 && runY != 0) {
                                 dotX = Game.projectX(runX, runY, intercept, pos >> 14);
                              } else {
                                 dotX = toX >> 14;
                              }

                              Game.spriteTable[9].drawTileAt(graphics, 0, dotX, pos >> 14);
                           }
                        }

                        if (aimPower >> 14 < 100) {
                           // Turns a fixed-point angle into one of eight 45 degree arrow frames, 1
                           // to 8. Adding 22 rounds to the nearest sector: 30 degrees gives 52 /
                           // 45 = 1, and 350 gives 372 / 45 % 8 = 0. Frame 0 is the dot.
                           int arrow = ((Game.angleOf(dx, dy) >> 14) + 22) / 45 % 8;
                           Game.spriteTable[9].drawTileAt(graphics, arrow + 1, endX, endY);
                        } else {
                           Game.spriteTable[9].drawTileAt(graphics, 3, endX, endY);
                        }
                     }
                  }

                  if (Game.hasOverlay && stage == 1) {
                     Game.drawHighlight(graphics, this, true);
                  }

                  int animId = sprite.sequence;
                  if (alive >= 0) {
                     Game.enableFlag(64);
                     Game.enableFlag(256);
                     int maxValue = Game.getMaxValue(stage);
                     short levelValue = Game.getLevelValue(stage, 0);
                     int range;
                     // range is kept at 1 or more because it divides tickCount below.
                     if ((range = levelValue + 1 - maxValue) <= 0) {
                        range = 1;
                     }

                     Game.setParam(8, 0, 10 * Game.tickCount / range);
                     Game.setParam(3, 0, sprite.x >> 14);
                     Game.setParam(3, 1, sprite.y >> 14);
                     // In stage 3, animation ids 224 to 235 map to entries 0 to 11 of table 34,
                     // and ids 212 to 217 map to 20 to 25. For example, id 214 gives 22.
                     if (stage == 3 && animId >= 224 && animId <= 235) {
                        Game.setParam(3, 2, 34);
                        Game.setParam(3, 3, animId - 224);
                     } else if (stage == 3 && animId >= 212 && animId <= 217) {
                        Game.setParam(3, 2, 34);
                        Game.setParam(3, 3, animId - 212 + 20);
                     } else {
                        Game.setParam(3, 2, 33);
                        Game.setParam(3, 3, alive);
                     }

                     Game.setParam(3, 4, sprite.frame);
                     Game.setParam(3, 5, sprite.sprite.getCurrentPalette());
                  }

                  // Flag 8192 is enabled only in phase 0. It is disabled after painting under the
                  // same stage and phase test, which phase 0 always passes because it is not 11.
                  if (Game.hasOverlay && stage == 2 && phase == 0) {
                     Game.enableFlag(8192);
                     Game.setParam(13, 0, 33292270);
                     Game.setParam(13, 1, -16365546);
                     Game.setParam(13, 2, direction);
                  }

                  if (phase == 26) {
                     Game.enableFlag(4096);
                  }

                  sprite.paint(graphics);
                  if (phase == 26) {
                     Game.disableFlag(4096);
                  }

                  // This repeats the test used before painting, so flags 64 and 256 stay balanced
                  // only if alive keeps its sign across the paint.
                  if (alive >= 0) {
                     Game.disableFlag(64);
                     Game.disableFlag(256);
                  }

                  if (phase != 11) {
                     if (Game.hasOverlay && stage == 1) {
                        Game.drawHighlight(graphics, this, false);
                     } else if (Game.hasOverlay && stage == 2 && phase == 0) {
                        Game.disableFlag(8192);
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
                  short effect = Game.attackTable[type][this.stats[42]][4];
                  short tintBase = Game.attackTable[type][this.stats[42]][17];
                  if (type == 8 && this.stats[49] >= 0) {
                     Game.setParam(11, 6, 0);
                     Game.enableFlag(2048);
                     // Copies stats[49] to stats[52] into parameters 0 to 3 of group 11.
                     for (int slot = 49; slot < 53; slot++) {
                        Game.setParam(11, 0 + (slot - 49), this.stats[slot]);
                     }
                  }

                  if (type == 4 && this.stats[14] == 1 && effect == 12) {
                     Game.enableFlag(8192);
                     Game.setParam(13, 0, 33292270);
                     Game.setParam(13, 1, -16365546);
                     Game.setParam(13, 2, this.stats[16]);
                  }

                  boolean tinted = false;
                  if (this.stats[14] == 1 && tintBase > -1) {
                     // The tint frame is the tint base plus how far the current animation id is
                     // past the first frame of slot 0.
                     int firstFrame = 58 + getExtraSize(this, this.stats[42], 0);
                     int frameOffset = sprite.sequence - firstFrame;
                     Game.setParam(3, 0, sprite.x >> 14);
                     Game.setParam(3, 1, sprite.y >> 14);
                     Game.setParam(3, 2, 33);
                     Game.setParam(3, 3, tintBase + frameOffset);
                     Game.setParam(3, 4, sprite.frame);
                     Game.enableFlag(64);
                  } else if (this.stats[14] == 10) {
                     int animId = sprite.sequence;
                     short[][] templates = Game.attackTable[type];
                     // The search stops at the first template whose slot range, four animation ids
                     // from its start, contains the current id.
                     for (int templateIndex = 0; templateIndex < Game.attackTable[type].length && !tinted; templateIndex++) {
                        short base;
                        if ((base = Game.attackTable[type][templateIndex][17]) >= 0) {
                           for (int slot = 0; slot <= 2; slot++) {
                              int start;
                              if (templates[templateIndex][slot + 11] >= 0) {
                                 start = 58 + getExtraSize(this, templateIndex, slot);
                              } else {
                                 start = -1;
                              }

                              if (animId >= start && animId < start + 4) {
                                 tinted = true;
                                 int firstFrame = 58 + getExtraSize(this, templateIndex, 0);
                                 int frameOffset = sprite.sequence - firstFrame;
                                 Game.setParam(3, 0, sprite.x >> 14);
                                 Game.setParam(3, 1, sprite.y >> 14);
                                 Game.setParam(3, 2, 33);
                                 Game.setParam(3, 3, base + frameOffset);
                                 Game.setParam(3, 4, sprite.frame);
                                 Game.enableFlag(64);
                              }
                           }
                        }
                     }
                  }

                  if (this.stats[14] == 14) {
                     Game.enableFlag(4096);
                  }

                  sprite.paint(graphics);
                  if (tinted || this.stats[14] == 1 && tintBase > -1) {
                     Game.disableFlag(64);
                     Game.disableFlag(256);
                  }

                  if (this.stats[14] == 14) {
                     Game.disableFlag(4096);
                  }

                  if (type == 8) {
                     if (this.stats[49] >= 0) {
                        Game.disableFlag(2048);
                     }
                  }

                  if (this.stats[43] > -1) {
                     // attached effect animation; the slot is released once it finishes
                     int effectIndex = this.stats[43];
                     int baseX = sprite.x;
                     int baseY = sprite.y;
                     int nextIndex;
                     if (effectIndex > -1) {
                        short anchorOffsetX = Game.shapeData[this.stats[3]][0];
                        short anchorOffsetY = Game.shapeData[this.stats[3]][1];
                        short anchorWidth = Game.shapeData[this.stats[3]][2];
                        short anchorHeight = Game.shapeData[this.stats[3]][3];
                        // The addition runs before the shift, so the pixel anchor (offset plus
                        // half the width) is converted to fixed point as a whole.
                        sprites[effectIndex].x = baseX + (anchorOffsetX + Game.abs(anchorWidth >> 1) << 14);
                        sprites[effectIndex].y = baseY + (anchorOffsetY - Game.abs(anchorHeight >> 1) << 14);
                        sprites[effectIndex].paint(graphics);
                        // A finished effect gets animId -1 and the unit's slot is set to -1.
                        // Otherwise the effect advances one step per render.
                        if (sprites[effectIndex].checkFinished()) {
                           sprites[effectIndex].sequence = -1;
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

                  if (canSelect(this) && this.stats[14] != 2) {
                     int[] bounds = Game.getSpriteBounds(sprite.sprite, 1);
                     Game.hudSprites[12].x = sprite.x;
                     // The selection overlay sits at the top edge of frame 1's bounds.
                     Game.hudSprites[12].y = sprite.y + (bounds[1] << 14);
                     Game.hudSprites[12].paint(graphics);
                  }

                  if (type == 4 && this.stats[14] == 1 && effect == 12) {
                     Game.disableFlag(8192);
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
                  Game.drawHud(graphics, this);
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

                  tiles[tileIndex].setCurrentPalette(this.stats[2]);
                  // This break leaves only the switch, so the clip restore and endPose below still
                  // run.
                  if (tiles[tileIndex].pixelData == null) {
                     Game.drawFrames(graphics, frames[frameSet], tiles[tileIndex], offsetX >> 14, offsetY >> 14, left, top, clipWidth, clipHeight);
                     break;
                  }

                  Game.drawFramesWith(graphics, frames[frameSet], tiles[tileIndex], sprite, offsetX >> 14, offsetY >> 14, left, top, clipWidth, clipHeight);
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
                        int lastFrame = sprite.sprite.getFrameCount(this.stats[5]) - 1;
                        int elapsed = this.stats[8] << 14;
                        int divisor = Game.getDivisor(this.stats[15]);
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

                        sprite.sprite.drawTile(graphics, this.stats[5], frameIndex, sprite.x >> 14, sprite.y >> 14);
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
                              Game.drawOverlay(graphics);
                              break;
                           case 5:
                              drawUnit(graphics, this, 37);
                              Game.drawOverlay(graphics);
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
                           int effectType = Game.units[this.stats[27]].stats[8];
                           int count = Game.hitboxCount(sprite);
                           int[] slotPos = Game.hitbox(sprite, count - 1);
                           slotPos[0] += sprite.x >> 14;
                           slotPos[1] += sprite.y >> 14;
                           // Shifting left then right by 14 keeps the low 18 bits as a signed
                           // value. Pixel values within plus or minus 131071 are unchanged.
                           int slotX = slotPos[0] << 14 >> 14;
                           int slotY = slotPos[1] << 14 >> 14;
                           if (effectType == 0) {
                              sprite.sprite.drawCellAt(74, this.stats[32], slotX, slotY, 0);
                           } else if (effectType == 1) {
                              sprite.sprite.drawCellAt(75, this.stats[32], slotX, slotY, 0);
                           }
                        }

                        if (this.stats[9] == 10 && sequenceState == 0) {
                           int[] offsets = Game.getAttackBox(sprite, sprite.sequence);
                           Game.hudSprites[15].x = sprite.x;
                           Game.hudSprites[15].y = sprite.y + (offsets[1] << 14);
                           Game.hudSprites[15].paint(graphics);
                        }
                        break;
                     }
                     case 81: {
                        sprite.paint(graphics);
                        Unit linked = Game.anchors[this.stats[9]];
                        if (this.stats[15] == 0) {
                           int heading = getHeading(this);
                           int clamped = Game.getPathValue(heading, 2);
                           // A negative clampStep result falls back to the raw heading.
                           int step = clamped < 0 ? heading : clamped;
                           int targetX = Game.getPathValue(step, 0);
                           int targetY = Game.getPathValue(step, 1);
                           linked.sprite.setX(targetX);
                           linked.sprite.setY(targetY);
                        } else {
                           Unit anchor = Game.anchors[this.stats[10]];
                           linked.sprite.x = anchor.sprite.x;
                           linked.sprite.y = anchor.sprite.y;
                        }

                        // The linked unit is drawn inside its own pose bracket, nested within this
                        // unit's.
                        Game.beginPose(linked.sprite, linked.kind, true, linked.stats);
                        linked.sprite.paint(graphics);
                        Game.endPose(linked.sprite, linked.kind, true, linked.stats);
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
                              Game.disableFlag(2048);
                              flushRange(this, 38, 39);
                              sprite.sprite.drawTileAt(graphics, 0, sprite.x >> 14, sprite.y >> 14);
                              Game.disableFlag(2048);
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
                              Game.disableFlag(2048);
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
                        Game.enableFlag(16);
                     }

                     sprite.sprite.setCurrentPalette(this.stats[17]);
                     sprite.sprite.setActivePalette(this.stats[18]);
                     sprite.paint(graphics);
                     if (this.stats[11] != 0) {
                        Game.disableFlag(16);
                     }
                  }
                  break;
               case 301:
                  // Kind 301 draws nothing. It only passes stats[3] and stats[4] on to the queued
                  // action.
                  if (this.stats[0] == 1) {
                     int value = this.stats[4];
                     Game.updateQueuedAction(this.stats[3], value);
                  }
                  break;
               case 302:
                  if (this.stats[0] == 1 && this.stats[1] < 0) {
                     if ((this.stats[6] & 0x10) != 0) {
                        Game.enableFlag(16);
                     }

                     if (this.stats[8] > -1) {
                        sprite.sprite.setActivePalette(this.stats[8]);
                     }

                     if (this.stats[7] > -1) {
                        sprite.sprite.setCurrentPalette(this.stats[7]);
                     }

                     sprite.paint(graphics);
                     if ((this.stats[6] & 0x10) != 0) {
                        Game.disableFlag(16);
                     }
                  }
                  break;
               case 303:
                  Game.drawPanel(graphics, this.stats);
                  break;
               case 306:
                  if (this.stats[0] == 1) {
                     Game.enableFlag(16);
                     Game.enableFlag(256);
                     Game.setParam(8, 0, Game.tickCount << 1);
                     sprite.paint(graphics);
                     Game.disableFlag(16);
                     Game.disableFlag(256);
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
         Game.endPose(sprite, this.kind, true, this.stats);
      }
   }
}
