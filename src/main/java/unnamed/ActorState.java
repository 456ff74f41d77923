package unnamed;

final class ActorState {

  Sprite sprite;

  int frame;

  int kind;

  int frame2;

  int[] stats;

  private static Sprite[] sprites;

  private static int stateCounter;

  private static int colCount;

  static int cameraX = 0;

  static int cameraY = 0;

  private static int[][] turnTable = {
    { 8, 0, 1, 2, 5, 3, 8, 6, 8 },
    { 8, 0, 3, 8, 2, 5, 8, 6, 8 },
    { 8, 7, 0, 7, 3, 7, 3, 6, 8 },
  };

  private static int[] frameSteps = { 2, 1 };

  private static int tickCount;

  private static int holdCount;

  private static int phaseCount;

  private static int[] thresholds = { 2, 3, 5 };

  private static int[] delays = { 140, 140, 140, 140 };

  static final int[] sfxTrigger = { 0, 1, 2, 3, 4 };

  private static int[] directionFlags = { 0x102, 0x408, 0x4004, 0x1010 };

  static int targetIndex = -1;

  static int facing = 16388;

  static int moveCounter = 0;

  static int waitCounter = 0;

  static int width = 8;

  static int height = 8;

  static int offsetX = 0;

  static int offsetY2 = 0;

  static boolean stateFlag;

  static int selectedIndex = -1;

  static int hoverIndex = -1;

  static int selectionCount = 0;

  static Buffer[] anchors = new Buffer[3];

  private static boolean enabled4 = false;

  static int frameCounter;

  static ActorState current;

  static int activeIndex;

  static int[] workBuffer;

  private static byte[][] trackData = new byte[3][45];

  private static short[][][] pathData;

  static Buffer[] buffers;

  static byte[] rawData;

  private static boolean firstRun = true;

  // positions are fixed point; ">> 14" gives pixels
  static boolean canMoveTo(final ActorState a, final int ignoreMask) {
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
      boxWidth = World.property(type, 31);
      boxHeight = World.property(type, 32);
      top = baseY - (boxHeight >> 1) + World.signedProperty(type, 30);
    } else {
      boxWidth = World.property(type, 33);
      boxHeight = World.property(type, 34);
      top = baseY - boxHeight;
      mask = 1690; // 0110 1001 1010
    }
    final int left = (a.sprite.x >> 14) - (boxWidth >> 1);
    // Bits set in ignoreMask are removed from the tested tile mask.
    return World.testArea(left, top, boxWidth, boxHeight, mask & ~ignoreMask);
  }

  static boolean collidesWith(final ActorState a, final ActorState other) {
    final int type = a.stats[3];
    final int baseY = a.sprite.y >> 14;
    final int boxWidth;
    final int boxHeight;
    final int top;
    if (a.stats[40] == 0) {
      boxWidth = World.property(type, 31);
      boxHeight = World.property(type, 32);
      top = baseY - (boxHeight >> 1) + World.signedProperty(type, 30);
    } else {
      boxWidth = World.property(type, 33);
      boxHeight = World.property(type, 34);
      top = baseY - boxHeight;
    }
    final int left = (a.sprite.x >> 14) - (boxWidth >> 1);
    final int x1 = World.screenX(left, top);
    final int y1 = World.screenY(left, top);
    // The far corners get 16 added so that the rectangle covers the last tile in full.
    final int x2 = World.screenX(left + boxWidth - 1, top) + 16;
    final int y2 = World.screenY(left, top + boxHeight - 1) + 16;

    // The other rectangle uses the shared static offset and size, not values from the other actor.
    final int otherX = (other.sprite.x >> 14) - offsetX;
    final int otherY = (other.sprite.y >> 14) - offsetY2;
    return World.rectsOverlap(x1, y1, x2, y2, otherX, otherY, otherX + width, otherY + height);
  }

  // Probes up, down, right and left in 16 pixel steps until a free tile is found
  // that the actor can be moved to.
  private static void walkAround(final ActorState a, final int anchorX, final int anchorY,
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
          if (World.inBounds(World.tileLayers, relX, up)) {
            final int flags = World.tileFlags(relX, up);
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
          if (World.inBounds(World.tileLayers, relX, down)) {
            final int flags = World.tileFlags(relX, down);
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
          if (World.inBounds(World.tileLayers, right, relY)) {
            final int flags = World.tileFlags(right, relY);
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
          if (World.inBounds(World.tileLayers, left, relY)) {
            final int flags = World.tileFlags(left, relY);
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
          World.setMoveMode(a, 1);
          World.nudge(a, anchorX, anchorY, boxWidth, boxHeight, newPos, 9978, false);
          // If the nudged box still reports a hit with bit 16 ignored, the position is restored,
          // oppositeKey(newPos) is added to the closed directions and the search goes on.
          if (canMoveTo(a, 16)) {
            dirs |= oppositeKey(newPos);
            newPos = 0;
            a.sprite.x = oldX;
            a.sprite.y = oldY;
          }
          World.setMoveMode(a, 0);
        }
      }
    }
  }

  static void pushAside(final ActorState[] states, final ActorState a) {
    final int x = a.sprite.x >> 14;
    final int y = a.sprite.y >> 14;
    // The pushing area is stats[2] by stats[3] tiles, 16 pixels each.
    final int x2 = x + (a.stats[2] << 4);
    final int y2 = y + (a.stats[3] << 4);
    for (int i = 0; i < states.length; i++) {
      final ActorState other = states[i];
      // Only mobile kind-5 actors with a centred box are pushed.
      if (other.kind == 5 && isMobile(other) && other.stats[40] == 0) {
        final int type = other.stats[3];
        final int w = World.property(type, 31);
        final int h = World.property(type, 32);
        final int top = (other.sprite.y >> 14) - (h >> 1) + World.signedProperty(type, 30);
        final int left = (other.sprite.x >> 14) - (w >> 1);
        if (World.rectsOverlap(
            x,
            y,
            x2,
            y2,
            World.screenX(left, top),
            World.screenY(left, top),
            World.screenX(left + w - 1, top) + 16,
            World.screenY(left, top + h - 1) + 16)
        ) {
          walkAround(other, w >> 1, (h >> 1) - World.signedProperty(type, 30), w, h, 8);
        }
      }
    }
  }

  static boolean isBlocked(final ActorState a) {
    final int type = a.stats[3];
    final int w = World.property(type, 33);
    final int h = World.property(type, 34);
    return World.hitsSolid(a, w >> 1, h, w, h, 9914);
  }

  private static void moveToward(final ActorState a, final ActorState target) {
    World.setMoveMode(a, 1);
    // The cast binds before the multiply, so this is frameDelta times 4096 fixed-point units, a
    // quarter pixel. A frameDelta of 525 or more overflows int.
    final int step = (int) World.frameDelta * 4096000 / 1000;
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

    if (!moved) setCursor(4, a);
    else if (isBlocked(a)) setCursor(12, a);
    else World.raiseEvent(a, 65536);
    World.setMoveMode(a, 0);
  }

  private static boolean tryStep(final ActorState a, final int direction, final int speed,
        final ActorState target) {
    final int oldX = a.sprite.x;
    final int targetX = target.sprite.x >> 14;
    final int type = a.stats[3];
    int snapX = 0;
    final int w = World.property(type, 33);
    if ((direction & 0x1010) != 0) {
      // Snaps to the first tile column past the target's right edge. With targetX 100, offsetX 0
      // and width 8: 107 / 16 = 6, times 16 is 96, plus 16 gives 112, and the box's left edge
      // lands at 112. Integer division rounds toward zero, so negative values do not floor.
      snapX = ((targetX - offsetX + width - 1) / 16 << 4) + 16;
      a.sprite.setPixelX(snapX + (w >> 1));
    } else {
      snapX = (targetX - offsetX) / 16 << 4;
      // The box's right edge is put on the tile column at or left of the target; with targetX 100
      // that is 96.
      a.sprite.setPixelX(snapX - w + (w >> 1));
    }
    final int distance = World.magnitude(a.sprite.x - oldX);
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

  private static boolean tryStepTo(final ActorState a, final int newX,
        final int newY) {
    boolean blocked = false;

    // The assignment keeps the tile test as the result. The position changes only when that test
    // fails and canMoveTo reports a hit.
    if (blocked = World.tileMatches(a.sprite.x >> 14, a.sprite.y >> 14, 8224)) {
      setCursor(4, a);
    } else if (canMoveTo(a, 0)) {
      a.sprite.x = newX;
      a.sprite.y = newY;
    }
    return blocked;
  }

  private static boolean tryAdvance(final ActorState a, final int newX,
        final int newY) {
    if (isBlocked(a)) {
      if (a.stats[14] == 15) setCursor(4, a);
      else setCursor(12, a);

      return true;
    } else return tryStepTo(a, newX, newY);
  }

  static void initPool() {
    ActorState.sprites = new Sprite[10];

    for (int i = 0; i < ActorState.sprites.length; ++i) {
      ActorState.sprites[i] = new Sprite(World.images[35], 0, 0, null);
      ActorState.sprites[i].state = -1;
    }
  }

  static void releasePool() {
    ActorState.sprites = null;
  }

  private static int getSpriteIndex(final int flags) {
    int freeIndex = -1;

    for (int i = 0; i < ActorState.sprites.length; ++i)
    if (ActorState.sprites[i].state < 0) {
      freeIndex = i;
      break;
    }

    if (freeIndex > -1) {
      // This picks a random group of four frames (0, 4, 8 or 12). The first matching direction
      // flag picks the frame within it; with no flag the offset is 0.
      final int index = World.nextRandom() % 4 << 2;
      int dir = index;

      if ((flags & 0x102) != 0) dir = index + 1;
      else if ((flags & 0x4004) != 0) dir = index + 0;
      else if ((flags & 0x408) != 0) dir = index + 3;
      else if ((flags & 0x1010) != 0) dir = index + 2;

      ActorState.sprites[freeIndex].start(dir, 0);
    }

    // This is -1 when all ten pool sprites are in use; a state below 0 marks a free sprite.
    return freeIndex;
  }

  private static void setIdle(final ActorState a) {
    if (a.stats[14] != 14) {
      a.stats[14] = 14;
      // A handle is made only once and then reset on later returns to state 14.
      if (a.stats[47] < 0) a.stats[47] = World.newHandle();
      else World.resetHandle(a.stats[47]);
    }
  }

  static ActorState spawn(final int element, final int x, final int y,
        final int velX, final int[] stats) {
    final ActorState a = new ActorState(element, x, y, velX, stats);

    switch (a.kind) {
      case 80:
        a.setVariant(28);
        break;
      case 83:
        a.setVariant(24);
        break;
      case 88:
        a.setVariant(5);
        break;
      case 87:
        a.setVariant(2);
        break;
      case 81:
        a.setVariant(2);
        break;
      case 85:
        a.setVariant(3);
        break;
      case 84:
        a.setVariant(10);
        break;
      case 86:
        a.setVariant(22);
        break;
    }

    return a;
  }

  static void updateByType(final ActorState a) {
    switch (a.kind) {
      case 80: {
        resetState(a, 0);
        a.stats[13] = -1;
        a.stats[14] = World.newHandle();
        a.stats[16] = World.newHandle();
        a.stats[26] = 3;
        a.stats[27] = -1;
        World.channels[15].play(1);
        a.stats[33] = 0;
        final ActorState linked = getLinked(a);
        // The linked actor is moved off screen to -100, -100.
        linked.sprite.setPixelX(-100);
        linked.sprite.setPixelY(-100);
        finishSetup(a);
        return;
      }
      case 81:
        a.stats[7] = World.remap(80, a.stats[7]);
        setAction3(a, 0);
        return;
      case 83: {
        final int baseX = a.sprite.x >> 14;
        final int baseY = a.sprite.y >> 14;
        final Buffer path = a.sprite.shape;
        final ActorState[] actors = World.actors;
        int point = a.stats[69];
        final int length = path.counts.length;
        // place the points of every segment for each of the 19 pieces,
        // then store the scaled distance to the next point of the loop
        for (int seg = 0; seg < length; seg++) {
          final int count = path.counts[seg] & 0xff;
          for (int part = 0; part < 19; part++) {
            // stats[50] to stats[68] hold the actor indices of the 19 pieces.
            final ActorState piece = actors[a.stats[part + 50]];
            final int pieceWidth = widthOf(piece);
            final int pieceHeight = heightOf(piece);
            final int first = point;
            for (int n = 0; n < count; n++) {
              final int index = World.pointIndex(path, seg, n);
              final int dx = World.pointX(path, index, part);
              final int dy = World.pointY(path, index, part);
              World.setPointValue(point, 0, baseX + dx + (pieceWidth >> 1));
              World.setPointValue(point, 1, baseY + dy + (pieceHeight >> 1));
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
              final int dx = World.pointValue(next, 0) - World.pointValue(point, 0);
              final int dy = World.pointValue(next, 1) - World.pointValue(point, 1);
              int distSq = dx * dx + dy * dy;
              int shift = 0;
              // For mid-range squares the input is divided by 1024 and the root multiplied by 32,
              // which gives about the same root: 1,000,000 becomes 976, root 31, times 32 is 992.
              if (distSq > 32000 && distSq < 32768000) {
                distSq >>= 10;
                shift = 5;
              }
              World.setPointValue(point, 4,
                  (World.sqrt(distSq, true) << shift) * 13 / path.speedAt(seg, n) >> 14);
              point++;
              next++;
            }
          }
        }
        setAnimation(a, a.sprite.state, 1);
        a.stats[72] = -1;
        applyState(4, 4);
        return;
      }
      case 84:
        resetAction(a, 0);
        return;
      case 85:
        a.stats[5] = 2 + a.stats[11];
        setDirection(a, 0);
        return;
      case 86:
        runState(a, 0);
        return;
      case 87: {
        setPhase(a, 0);
        attachToMap(a);
        final ActorState focus = World.focus;
        // The focus is cleared while tiles are marked and then put back.
        World.setFocus((ActorState) null);
        final int column = World.tileColumn(a.sprite.x >> 14);
        final int row = World.tileRow(a.sprite.y >> 14);
        for (int dx = 0; dx < a.stats[8]; dx++) {
          // Bit 8 is set on a block stats[8] columns wide and the stats[9] rows just above the
          // actor's row. Cells outside tileMarks are skipped.
          for (int dy = -a.stats[9]; dy < 0; dy++) {
            if (column + dx >= 0 && row + dy >= 0 && column + dx < World.tileMarks.length
                && row + dy < World.tileMarks[column + dx].length) {
              World.tileMarks[column + dx][row + dy] |= 8;
            }
          }
        }
        World.setFocus(focus);
        return;
      }
      case 88:
        setAction4(a, 0);
        break;
      default:
        break;
    }
  }

  static void applyLimits(final ActorState[] states) {
    for (int i = 0; i < states.length; ++i) {
      if (states[i].kind == 81) {
        states[i].stats[9] = World.remap(15, states[i].stats[9]);
        states[i].stats[10] = World.remap(15, states[i].stats[10]);
      }

      if (states[i].kind == 83) {
        for (int j = 46; j <= 49; ++j) {
          // -1 marks an empty slot and is never remapped.
          if (states[i].stats[j] > -1)
            states[i].stats[j] = World.remap(15, states[i].stats[j]);
        }
      }

      if (states[i].kind == 86) {
        for (int j = 8; j <= 16; ++j) {
          if (states[i].stats[j] > -1)
            states[i].stats[j] = World.remap(87, states[i].stats[j]);
        }
      }
    }
  }

  private static ActorState findNearby(final ActorState a) {
    for (int i = 0; i < World.objects.length; i++)
      if (World.objects[i].kind == 80) {
        final ActorState other = World.objects[i];
        final int pX = a.sprite.x >> 14;
        // Nothing matches while colCount is non-zero. Otherwise the actor must be less than 20
        // pixels from the other on either side.
        if (other.stats[9] == 10 && ActorState.colCount == 0
            && pX > (other.sprite.x >> 14) - 20 && pX < (other.sprite.x >> 14) + 20)
          return World.objects[i];
      }

    return null;
  }

  static boolean anyActive() {
    boolean o = false;
    for (int i = 0; i < World.objects.length; i++)
      if (World.isVisible(World.objects[i].sprite)) o = true;
    return o;
  }

  static void refreshWaiting(final ActorState a) {
    switch (a.kind) {
      case 83:
        if (World.mode == 0) for (int i = 0; i < 19; ++i) {
          final ActorState chair = World.actors[a.stats[i + 50]];

          chair.frame2 = World.frameFor(chair, 2);
        }

        return;
    }
  }

  static int cellIndex(final ActorState a) {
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
    final short op = World.readShort(array, offset);
    // The layout is op at offset, id at offset + 2 and operands at offset + 4 and offset + 8. The
    // id is always remapped, and offset + 6 is never touched.
    World.writeShort(array, offset + 2, (short) World.remap(80, World.readShort(array, offset + 2)));
    switch (type) {
      case 165:
      case 166:
      case 181:
        switch (op) {
          case 1:
          case 2:
            World.writeShort(array, offset + 4,
                (short) World.lookup(sourceTable, World.readShort(array, offset + 4)));
            World.writeShort(array, offset + 8,
                (short) World.lookup(targetTable, World.readShort(array, offset + 8)));
            break;
          default:
            break;
        }
        return;
      case 167:
        switch (op) {
          case 2:
            World.writeShort(array, offset + 4, (short) World.remap(15, World.readShort(array, offset + 4)));
            return;
          default:
            return;
        }
      default:
        break;
    }
  }
}
