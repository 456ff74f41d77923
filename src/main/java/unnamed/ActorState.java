package unnamed;

final class Unit {

  // positions are fixed point; ">> 14" gives pixels
  static boolean canMoveTo(final Unit a, final int ignoreMask) {
    final int type = a.stats[3];
    final int baseY = a.sprite.y >> 14;
    int mask = 9978;
    int boxWidth;
    int boxHeight;
    int top;
    // A box of properties 31 and 32 is centred on y and shifted by signed property 30; otherwise
    // properties 33 and 34 give a box whose bottom edge is y. With boxHeight 20 and y 100, the top
    // is 80.
    if (a.stats[40] == 0) {
      boxWidth = Game.getUnitProp(type, 31);
      boxHeight = Game.getUnitProp(type, 32);
      top = baseY - (boxHeight >> 1) + Game.signedProperty(type, 30);
    } else {
      boxWidth = Game.getUnitProp(type, 33);
      boxHeight = Game.getUnitProp(type, 34);
      top = baseY - boxHeight;
      mask = 1690; // 0110 1001 1010
    }
    final int left = (a.sprite.x >> 14) - (boxWidth >> 1);
    // Bits set in ignoreMask are removed from the tested tile mask.
    return Game.checkArea(left, top, boxWidth, boxHeight, mask & ~ignoreMask);
  }

  static boolean collidesWith(final Unit a, final Unit other) {
    final int type = a.stats[3];
    final int baseY = a.sprite.y >> 14;
    final int boxWidth;
    final int boxHeight;
    final int top;
    if (a.stats[40] == 0) {
      boxWidth = Game.getUnitProp(type, 31);
      boxHeight = Game.getUnitProp(type, 32);
      top = baseY - (boxHeight >> 1) + Game.signedProperty(type, 30);
    } else {
      boxWidth = Game.getUnitProp(type, 33);
      boxHeight = Game.getUnitProp(type, 34);
      top = baseY - boxHeight;
    }
    final int left = (a.sprite.x >> 14) - (boxWidth >> 1);
    final int x1 = Game.screenX(left, top);
    final int y1 = Game.screenY(left, top);
    // The far corners get 16 added so that the rectangle covers the last tile in full.
    final int x2 = Game.screenX(left + boxWidth - 1, top) + 16;
    final int y2 = Game.screenY(left, top + boxHeight - 1) + 16;

    // The other rectangle uses the shared static offset and size, not values from the other actor.
    final int otherX = (other.sprite.x >> 14) - offsetX2;
    final int otherY = (other.sprite.y >> 14) - offsetY;
    return Game.rectsOverlap(x1, y1, x2, y2, otherX, otherY, otherX + width, otherY + height);
  }

  // Probes up, down, right and left in 16 pixel steps until a free tile is found
  // that the actor can be moved to.
  private static void walkAround(final Unit a, final int anchorX, final int anchorY,
        final int boxWidth, final int boxHeight, final int passMask) {
    if (canMoveTo(a, 0)) {
      final int oldX = a.sprite.x;
      final int oldY = a.sprite.y;
      final int relX = (a.sprite.x >> 14) - anchorX + (boxWidth >> 1);
      final int relY = (a.sprite.y >> 14) - anchorY + (boxHeight >> 1);

      int left = relX - 16;
      int right = relX + 16;
      int up = relY - 16;
      int down = relY + 16;
      int newPos = 0;
      int dirs = 0;
      // The four direction flags together make 0x551E (0x102 | 0x4004 | 0x1010 | 0x408), so the
      // search ends once every direction has hit a wall, the map edge or a hit, or as soon as a
      // free tile is chosen.
      while (newPos == 0 && dirs != 0x551E) {
        if ((dirs & 0x102) == 0) {
          if (Game.inBounds(Game.tileLayers, relX, up)) {
            final int flags = Game.tileFlags(relX, up);
            // A tile with none of the 0x26EA bits is free; a tile sharing a bit with passMask lets
            // the probe step another 16 pixels; anything else closes that direction for good.
            if ((flags & 0x26EA) == 0) {
              // Each hit stores a direction flag for nudge, not the probe position; a hit above
              // stores 0x4004, one below stores 0x102.
              newPos = 0x4004;
            } else if ((flags & passMask) != 0) {
              up -= 16;
            } else {
              dirs |= 0x102;
            }
          } else {
            dirs |= 0x102;
          }
        }
        if (newPos == 0 && (dirs & 0x4004) == 0) {
          if (Game.inBounds(Game.tileLayers, relX, down)) {
            final int flags = Game.tileFlags(relX, down);
            if ((flags & 0x26EA) == 0) {
              newPos = 0x102;
            } else if ((flags & passMask) != 0) {
              down += 16;
            } else {
              dirs |= 0x4004;
            }
          } else {
            dirs |= 0x4004;
          }
        }
        if (newPos == 0 && (dirs & 0x1010) == 0) {
          if (Game.inBounds(Game.tileLayers, right, relY)) {
            final int flags = Game.tileFlags(right, relY);
            if ((flags & 0x26EA) == 0) {
              newPos = 0x408;
            } else if ((flags & passMask) != 0) {
              right += 16;
            } else {
              dirs |= 0x1010;
            }
          } else {
            dirs |= 0x1010;
          }
        }
        if (newPos == 0 && (dirs & 0x408) == 0) {
          if (Game.inBounds(Game.tileLayers, left, relY)) {
            final int flags = Game.tileFlags(left, relY);
            if ((flags & 0x26EA) == 0) {
              newPos = 0x1010;
            } else if ((flags & passMask) != 0) {
              left -= 16;
            } else {
              dirs |= 0x408;
            }
          } else {
            dirs |= 0x408;
          }
        }
        if (newPos != 0) {
          Game.markUnit(a, 1);
          Game.snapUnit(a, anchorX, anchorY, boxWidth, boxHeight, newPos, 9978, false);
          // If the nudged box still reports a hit with bit 16 ignored, the position is restored,
          // oppositeKey(newPos) is added to the closed directions and the search goes on.
          if (canMoveTo(a, 16)) {
            dirs |= oppositeKey(newPos);
            newPos = 0;
            a.sprite.x = oldX;
            a.sprite.y = oldY;
          }
          Game.markUnit(a, 0);
        }
      }
    }
  }

  static void pushAside(final Unit[] states, final Unit a) {
    final int x = a.sprite.x >> 14;
    final int y = a.sprite.y >> 14;
    // The pushing area is stats[2] by stats[3] tiles, 16 pixels each.
    final int x2 = x + (a.stats[2] << 4);
    final int y2 = y + (a.stats[3] << 4);
    for (int i = 0; i < states.length; i++) {
      final Unit other = states[i];
      // Only mobile kind-5 actors with a centred box are pushed.
      if (other.kind == 5 && isMobile(other) && other.stats[40] == 0) {
        final int type = other.stats[3];
        final int w = Game.getUnitProp(type, 31);
        final int h = Game.getUnitProp(type, 32);
        final int top = (other.sprite.y >> 14) - (h >> 1) + Game.signedProperty(type, 30);
        final int left = (other.sprite.x >> 14) - (w >> 1);
        if (Game.rectsOverlap(
            x,
            y,
            x2,
            y2,
            Game.screenX(left, top),
            Game.screenY(left, top),
            Game.screenX(left + w - 1, top) + 16,
            Game.screenY(left, top + h - 1) + 16)
        ) {
          walkAround(other, w >> 1, (h >> 1) - Game.signedProperty(type, 30), w, h, 8);
        }
      }
    }
  }

  static boolean isBlocked(final Unit a) {
    final int type = a.stats[3];
    final int w = Game.getUnitProp(type, 33);
    final int h = Game.getUnitProp(type, 34);
    return Game.checkArea(a, w >> 1, h, w, h, 9914);
  }

  private static void moveToward(final Unit a, final Unit target) {
    Game.markUnit(a, 1);
    // The cast binds before the multiply, so this is frameDelta times 4096 fixed-point units, a
    // quarter pixel. A frameDelta of 525 or more overflows int.
    final int step = (int) Game.deltaTime * 4096000 / 1000;
    boolean moved;
    // The side nearer the target is tried first and the other side only when it fails. Cursor 4
    // means neither side worked; cursor 12 means a step was taken but the box is then blocked.
    if (a.sprite.x >> 14 >= target.sprite.x >> 14) {
      moved = tryStep(a, 0x1010, step, target);
      if (!moved) moved = tryStep(a, 0x408, step, target);
    } else {
      moved = tryStep(a, 0x408, step, target);
      if (!moved) moved = tryStep(a, 0x1010, step, target);
    }

    if (!moved) handleInput(4, a);
    else if (isBlocked(a)) handleInput(12, a);
    else Game.raiseEvent(a, 65536);
    Game.markUnit(a, 0);
  }

  private static boolean tryStep(final Unit a, final int direction, final int speed,
        final Unit target) {
    final int oldX = a.sprite.x;
    final int targetX = target.sprite.x >> 14;
    final int type = a.stats[3];
    int snapX = 0;
    final int w = Game.getUnitProp(type, 33);
    if ((direction & 0x1010) != 0) {
      // Snaps to the first tile column past the target's right edge. With targetX 100, offsetX 0
      // and width 8: 107 / 16 = 6, times 16 is 96, plus 16 gives 112, and the box's left edge
      // lands at 112. Integer division rounds toward zero, so negative values do not floor.
      snapX = ((targetX - offsetX2 + width - 1) / 16 << 4) + 16;
      a.sprite.setX(snapX + (w >> 1));
    } else {
      snapX = (targetX - offsetX2) / 16 << 4;
      // The box's right edge is put on the tile column at or left of the target; with targetX 100
      // that is 96.
      a.sprite.setX(snapX - w + (w >> 1));
    }
    final int distance = Game.abs(a.sprite.x - oldX);
    int step = speed;
    // The step is capped at the distance to the snap point, so one frame never goes past it.
    if (step > distance) step = distance;
    final boolean blocked = canMoveTo(a, 16);
    // Only the collision test uses the snapped position; x is restored before the real step, and y
    // is never changed.
    a.sprite.x = oldX;
    if (!blocked) {
      if ((direction & 0x1010) != 0) {
        a.sprite.x += step;
        // The sign of stats[19] follows the step: positive when moving right, negative when moving
        // left.
        if (a.stats[19] < 0) a.stats[19] = -a.stats[19];
      } else {
        a.sprite.x -= step;
        if (a.stats[19] > 0) a.stats[19] = -a.stats[19];
      }
    }
    if (!blocked) return true;
    return false;
  }

  private static boolean tryStepTo(final Unit a, final int newX,
        final int newY) {
    boolean blocked = false;

    // The assignment keeps the tile test as the result. The position changes only when that test
    // fails and canMoveTo reports a hit.
    if (blocked = Game.hasTileFlag(a.sprite.x >> 14, a.sprite.y >> 14, 8224)) {
      handleInput(4, a);
    } else if (canMoveTo(a, 0)) {
      a.sprite.x = newX;
      a.sprite.y = newY;
    }
    return blocked;
  }

  private static boolean tryAdvance(final Unit a, final int newX,
        final int newY) {
    if (isBlocked(a)) {
      if (a.stats[14] == 15) handleInput(4, a);
      else handleInput(12, a);

      return true;
    } else return tryStepTo(a, newX, newY);
  }

  static void initPool() {
    Unit.sprites = new AnimatedSprite[10];

    for (int i = 0; i < Unit.sprites.length; ++i) {
      Unit.sprites[i] = new AnimatedSprite(Game.spriteTable[35], 0, 0, null);
      Unit.sprites[i].sequence = -1;
    }
  }

  static void releasePool() {
    Unit.sprites = null;
  }

  private static int getSpriteIndex(final int flags) {
    int freeIndex = -1;

    for (int i = 0; i < Unit.sprites.length; ++i)
    if (Unit.sprites[i].sequence < 0) {
      freeIndex = i;
      break;
    }

    if (freeIndex > -1) {
      // This picks a random group of four frames (0, 4, 8 or 12). The first matching direction
      // flag picks the frame within it; with no flag the offset is 0.
      final int index = Game.nextRandom() % 4 << 2;
      int dir = index;

      if ((flags & 0x102) != 0) dir = index + 1;
      else if ((flags & 0x4004) != 0) dir = index + 0;
      else if ((flags & 0x408) != 0) dir = index + 3;
      else if ((flags & 0x1010) != 0) dir = index + 2;

      Unit.sprites[freeIndex].resetTo(dir, 0);
    }

    // This is -1 when all ten pool sprites are in use; a state below 0 marks a free sprite.
    return freeIndex;
  }

  private static void setIdle(final Unit a) {
    if (a.stats[14] != 14) {
      a.stats[14] = 14;
      // A handle is made only once and then reset on later returns to state 14.
      if (a.stats[47] < 0) a.stats[47] = Game.startTimer();
      else Game.resetTimer(a.stats[47]);
    }
  }

  static Unit spawn(final int element, final int x, final int y,
        final int velX, final int[] stats) {
    final Unit a = new Unit(element, x, y, velX, stats);

    switch (a.kind) {
      case 80:
        a.growStats(28);
        break;
      case 83:
        a.growStats(24);
        break;
      case 88:
        a.growStats(5);
        break;
      case 87:
        a.growStats(2);
        break;
      case 81:
        a.growStats(2);
        break;
      case 85:
        a.growStats(3);
        break;
      case 84:
        a.growStats(10);
        break;
      case 86:
        a.growStats(22);
        break;
    }

    return a;
  }

  static void updateByType(final Unit a) {
    switch (a.kind) {
      case 80: {
        changeState(a, 0);
        a.stats[13] = -1;
        a.stats[14] = Game.startTimer();
        a.stats[16] = Game.startTimer();
        a.stats[26] = 3;
        a.stats[27] = -1;
        Game.hudSprites[15].reset(1);
        a.stats[33] = 0;
        final Unit linked = getChildC(a);
        // The linked actor is moved off screen to -100, -100.
        linked.sprite.setX(-100);
        linked.sprite.setY(-100);
        clearTarget(a);
        return;
      }
      case 81:
        a.stats[7] = Game.remap(80, a.stats[7]);
        setAction3(a, 0);
        return;
      case 83: {
        final int baseX = a.sprite.x >> 14;
        final int baseY = a.sprite.y >> 14;
        final TileMapRenderer path = a.sprite.sprite;
        final Unit[] actors = Game.platforms;
        int point = a.stats[69];
        final int length = path.frameCounts.length;
        // place the points of every segment for each of the 19 pieces,
        // then store the scaled distance to the next point of the loop
        for (int seg = 0; seg < length; seg++) {
          final int count = path.frameCounts[seg] & 0xff;
          for (int part = 0; part < 19; part++) {
            // stats[50] to stats[68] hold the actor indices of the 19 pieces.
            final Unit piece = actors[a.stats[part + 50]];
            final int pieceWidth = frameWidth(piece);
            final int pieceHeight = frameHeight(piece);
            final int first = point;
            for (int n = 0; n < count; n++) {
              final int index = Game.pointIndex(path, seg, n);
              final int dx = Game.pointX(path, index, part);
              final int dy = Game.pointY(path, index, part);
              Game.setPointValue(point, 0, baseX + dx + (pieceWidth >> 1));
              Game.setPointValue(point, 1, baseY + dy + (pieceHeight >> 1));
              point++;
            }
            // Each piece takes count consecutive slots from stats[69] on. After the second pass
            // point sits past them, where the next piece starts.
            point = first;
            int next = first + 1;
            for (int n = 0; n < count; n++) {
              // The last point measures back to the first, so each piece's path is a closed loop.
              if (n == count - 1) {
                next = first;
              }
              final int dx = Game.getPathValue(next, 0) - Game.getPathValue(point, 0);
              final int dy = Game.getPathValue(next, 1) - Game.getPathValue(point, 1);
              int distSq = dx * dx + dy * dy;
              int shift = 0;
              // For mid-range squares the input is divided by 1024 and the root multiplied by 32,
              // which gives about the same root: 1,000,000 becomes 976, root 31, times 32 is 992.
              if (distSq > 32000 && distSq < 32768000) {
                distSq >>= 10;
                shift = 5;
              }
              Game.setPointValue(point, 4,
                  (Game.sqrt(distSq, true) << shift) * 13 / path.getCellIndex(seg, n) >> 14);
              point++;
              next++;
            }
          }
        }
        layoutChain(a, a.sprite.sequence, 1);
        a.stats[72] = -1;
        setHud(4, 4);
        return;
      }
      case 84:
        setChargeState(a, 0);
        return;
      case 85:
        a.stats[5] = 2 + a.stats[11];
        setPose(a, 0);
        return;
      case 86:
        runState(a, 0);
        return;
      case 87: {
        setPhase(a, 0);
        clearFlags(a);
        final Unit focus = Game.currentUnit;
        // The focus is cleared while tiles are marked and then put back.
        Game.setCurrentUnit((Unit) null);
        final int column = Game.toTileX(a.sprite.x >> 14);
        final int row = Game.toTileY(a.sprite.y >> 14);
        for (int dx = 0; dx < a.stats[8]; dx++) {
          // Bit 8 is set on a block stats[8] columns wide and the stats[9] rows just above the
          // actor's row. Cells outside tileMarks are skipped.
          for (int dy = -a.stats[9]; dy < 0; dy++) {
            if (column + dx >= 0 && row + dy >= 0 && column + dx < Game.tileFlags.length
                && row + dy < Game.tileFlags[column + dx].length) {
              Game.tileFlags[column + dx][row + dy] |= 8;
            }
          }
        }
        Game.setCurrentUnit(focus);
        return;
      }
      case 88:
        setAction4(a, 0);
        break;
      default:
        break;
    }
  }

  static void applyLimits(final Unit[] states) {
    for (int i = 0; i < states.length; ++i) {
      if (states[i].kind == 81) {
        states[i].stats[9] = Game.remap(15, states[i].stats[9]);
        states[i].stats[10] = Game.remap(15, states[i].stats[10]);
      }

      if (states[i].kind == 83) {
        for (int j = 46; j <= 49; ++j) {
          // -1 marks an empty slot and is never remapped.
          if (states[i].stats[j] > -1)
            states[i].stats[j] = Game.remap(15, states[i].stats[j]);
        }
      }

      if (states[i].kind == 86) {
        for (int j = 8; j <= 16; ++j) {
          if (states[i].stats[j] > -1)
            states[i].stats[j] = Game.remap(87, states[i].stats[j]);
        }
      }
    }
  }

  private static Unit findNearby(final Unit a) {
    for (int i = 0; i < Game.units.length; i++)
      if (Game.units[i].kind == 80) {
        final Unit other = Game.units[i];
        final int pX = a.sprite.x >> 14;
        // Nothing matches while colCount is non-zero. Otherwise the actor must be less than 20
        // pixels from the other on either side.
        if (other.stats[9] == 10 && Unit.sequenceState == 0
            && pX > (other.sprite.x >> 14) - 20 && pX < (other.sprite.x >> 14) + 20)
          return Game.units[i];
      }

    return null;
  }

  static boolean anyActive() {
    boolean o = false;
    for (int i = 0; i < Game.units.length; i++)
      if (Game.isVisible(Game.units[i].sprite)) o = true;
    return o;
  }

  static void refreshWaiting(final Unit a) {
    switch (a.kind) {
      case 83:
        if (Game.mode == 0) for (int i = 0; i < 19; ++i) {
          final Unit chair = Game.platforms[a.stats[i + 50]];

          chair.cell = Game.frameFor(chair, 2);
        }

        return;
    }
  }

  static int cellIndex(final Unit a) {
    int index;

    switch (a.kind) {
      case 87:
        index = 0;
        // Packing y into the high bits keeps indices distinct only while x is below 256. A kind-87
        // actor with stats[10] equal to 5 always gets 0.
        if (a.stats[10] != 5) index = (a.sprite.y >> 14 << 8) + (a.sprite.x >> 14);
        break;
      default:
        index = (a.sprite.y >> 14 << 8) + (a.sprite.x >> 14);
        break;
    }

    return index;
  }

  static boolean isFrameTile(final int type) {
    if ((type >= 165 && type <= 169) || (type >= 181 && type <= 181)) return true;

    return false;
  }

  /**
   * Remaps the id and operand fields of an encoded command in place.
   */
  static void remapOperands(final byte[] array, final int type,
        final int offset, final int[][] targetTable, final int[][] sourceTable) {
    final short op = Game.readShort(array, offset);
    // The layout is op at offset, id at offset + 2 and operands at offset + 4 and offset + 8. The
    // id is always remapped, and offset + 6 is never touched.
    Game.writeShort(array, offset + 2, (short) Game.remap(80, Game.readShort(array, offset + 2)));
    switch (type) {
      case 165:
      case 166:
      case 181:
        switch (op) {
          case 1:
          case 2:
            Game.writeShort(array, offset + 4,
                (short) Game.lookup(sourceTable, Game.readShort(array, offset + 4)));
            Game.writeShort(array, offset + 8,
                (short) Game.lookup(targetTable, Game.readShort(array, offset + 8)));
            break;
          default:
            break;
        }
        return;
      case 167:
        switch (op) {
          case 2:
            Game.writeShort(array, offset + 4, (short) Game.remap(15, Game.readShort(array, offset + 4)));
            return;
          default:
            return;
        }
      default:
        break;
    }
  }
}
