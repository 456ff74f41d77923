package unnamed;

import javax.microedition.lcdui.Graphics;

final class Unit {

	// ======================================================================
	// Placement helpers
	// ======================================================================

	private static void scatter(int[] area, int x, int y) {
		int index = area[20];
		int remaining = area[7];
		int end = index + area[5];
		boolean placed = false;

		for (; index < end; ++index) {
			if (isReady(Game.actors[index])) {
				Unit unit = Game.actors[index];
				int oldX = unit.sprite.x;
				int oldY = unit.sprite.y;
				// Both area[2] and area[3] must be nonzero, since they are used as modulus
				// divisors.
				int baseY = y << 14;
				int baseX = x << 14;
				unit.sprite.x = baseX + (Game.nextRandom() % area[2] << 14);
				unit.sprite.y = baseY + (Game.nextRandom() % area[3] << 14);
				tickUnit(unit);
				int tries = 1;
				boolean blocked;

				// retry a random position up to 8 times
				for (blocked = !canPlace(area, x, y, unit); tries < 8 && blocked; blocked = !canPlace(area, x, y, unit)) {
					++tries;
					unit.sprite.x = baseX + (Game.nextRandom() % area[2] << 14);
					unit.sprite.y = baseY + (Game.nextRandom() % area[3] << 14);
					tickUnit(unit);
				}

				boolean found;
				if (tries < 8 && !blocked) {
					found = true;
				} else {
					unit.sprite.x = oldX;
					unit.sprite.y = oldY;
					found = false;
				}

				if (found && handleInput(9, Game.actors[index])) {
					placed = true;
					Game.setUnitState(Game.actors[index], 0);
					++area[17];
					++area[18];
					// Stops once the quota runs out or either area counter reaches its limit.
					if (--remaining <= 0 || area[17] >= area[5] || area[18] >= area[4]) {
						break;
					}
				}
			}
		}

		// The sound plays once per call, not once per placed unit.
		if (placed && !Game.isActive(11)) {
			Game.playSound(19);
		}
	}

	/**
	 * A negative area[22] means no sound is held.
	 */
	private static void stopHold(int[] area) {
		if (area[22] >= 0) {
			Game.stopSound(area[22]);
		}

	}

	private static boolean canPlace(int[] area, int x, int y, Unit unit) {
		if (unit.stats[40] == Game.mode) {
			// Positions are fixed point with 14 fraction bits. The grid test samples a 3x3 set of
			// points at -16, 0 and +16 px around the unit.
			int left = (unit.sprite.x >> 14) - 16;
			int top = (unit.sprite.y >> 14) - 16;
			int right = (unit.sprite.x >> 14) + 16;
			int bottom = (unit.sprite.y >> 14) + 16;

			boolean blocked = false;
			scan:
			for (int px = left; px <= right; px += 16) {
				for (int py = top; py <= bottom; py += 16) {
					if (Game.hasTileFlag(px, py, 16)) {
						blocked = true;
						break scan;
					}
				}
			}

			if (!blocked && !collidesWith(unit, Game.player)) {
				if (Game.mode == 2) {
					if (Game.intersects((unit.sprite.x >> 14) - 8, (unit.sprite.y >> 14) - 8, 16, 16, x, y, area[2], area[3])) {
						if (!Game.hasTileFlag(unit.sprite.x >> 14, (unit.sprite.y >> 14) - 1, 1690) && !canMoveTo(unit, 0)) {
							return true;
						}
					}
					return false;
				}
				return !canMoveTo(unit, 0);
			}
			return false;
		}
		return false;
	}

	// ======================================================================
	// Effect pool helpers
	// ======================================================================

	static Unit[] createUnits2() {
		// stats[0] == 0 marks a free pool entry, and 1 marks a live one (see isAlive3).
		Unit[] units = new Unit[30];
		for (int i = 0; i < 30; ++i) {
			int[] stats = new int[9];
			stats[0] = 0;
			units[i] = new Unit(-1, 301, 0, 0, stats);
		}

		lastX = Game.startTimer();
		lastY = -1;
		Game.hudSprites[13].reset(2);
		return units;
	}

	static boolean isAlive3(Unit unit) {
		return unit.stats[0] == 1;
	}

	static void tickWait() {
		if (lastY >= 0 && !Game.hudSprites[13].checkFinished()) {
			Game.hudSprites[13].advance();
			return;
		}

		lastY = -1;
	}

	static void paintEffect(Graphics graphics) {
		if (lastY >= 0) {
			Game.beginPose(Game.hudSprites[13], -1, true, null);
			Game.hudSprites[13].paint(graphics);
			Game.endPose(Game.hudSprites[13], -1, true, null);
		}

	}

	static void deactivate(Unit unit) {
		unit.stats[0] = 0;
	}

	private static void moveDown(AnimatedSprite target) {
		if (Game.mode == 0) {
			// 327680 is 20 << 14, so this shifts the sprite 20 pixels.
			target.y += 327680;
		}

	}

	private static void moveUp(AnimatedSprite target) {
		if (Game.mode == 0) {
			target.y -= 327680;
		}

	}

	private static void spawnUnit(int x, int y, int value) {
		int slot = -1;
		// Takes the first free pool entry (stats[0] == 0). When all 30 are in use, nothing spawns.
		for (int i = 0; i < 30; ++i) {
			if (Game.pool[i].stats[0] == 0) {
				slot = i;
				break;
			}
		}

		if (slot >= 0) {
			Game.pool[slot].stats[3] = Game.createEffect(x << 14, y << 14, 2, Game.pool[slot]);
			// The entry becomes live only if pickRandom returns a non-negative value.
			if (Game.pool[slot].stats[3] >= 0) {
				Game.pool[slot].stats[0] = 1;
				Game.pool[slot].stats[1] = 5;
				Game.pool[slot].stats[2] = 5;
				Game.pool[slot].stats[4] = value;
				Game.pool[slot].stats[5] = 0;
				int angle = Game.nextRandom() % 360;
				Game.pool[slot].stats[7] = angle;
				Game.pool[slot].stats[6] = 4096000;
				Game.pool[slot].stats[8] = slot;
				Game.pool[slot].sprite.setX(x);
				Game.pool[slot].sprite.setY(y);
			}
		}
	}

	// ======================================================================
	// Per-side score accumulators
	// ======================================================================

	static void updateSpawns() {
		// Sides 0 and 2 are cleared when the player's stat reaches its cap. Side 1 is never
		// cleared here.
		for (int side = 0; side < 3; ++side) {
			Unit player = Game.player;
			int current = -1;
			int max = -1;
			boolean full;
			switch (side) {
				case 0:
					current = 13;
					max = 17;
					full = player.stats[current] >= player.stats[max];
					break;
				case 1:
					full = false;
					break;
				case 2:
					current = 15;
					max = 18;
					full = player.stats[current] >= player.stats[max];
					break;
				default:
					full = player.stats[current] >= player.stats[max];
					break;
			}

			if (full) {
				buffer2[side] = 0;
				for (int i = 0; i < buffers[side].length; ++i) {
					buffers[side][i] = 0;
				}
			}
		}

		// Each time the timer is due, the current ring slot of every side is added into that
		// side's running total and then zeroed. The total is reported while positive, and the
		// cursor wraps after 45 steps.
		if (Game.hasElapsed(lastX, 500)) {
			for (int side = 0; side < 3; ++side) {
				buffer2[side] += buffers[side][cursor2];
				if (buffer2[side] > 0) {
					Game.addScore(side, buffer2[side]);
				}

				buffers[side][cursor2] = 0;
			}

			cursor2 = (cursor2 + 1) % 45;
		}

	}

	// ======================================================================
	// Static cache helpers
	// ======================================================================

	static short[][] getTileMap(Unit unit) {
		int index = unit.stats[19];
		return levelData[index];
	}

	static TileMapRenderer findIcon(int kind) {
		TileMapRenderer icon = null;

		for (int i = 0; i < rawData.length; ++i) {
			if (rawData[i] == kind) {
				icon = tiles[i];
				break;
			}
		}

		return icon;
	}

	static int indexOfKind(int kind) {
		// Returns -1 when the kind is not loaded. findIcon returns null in the same case.
		int index = -1;

		for (int i = 0; i < rawData.length; ++i) {
			if (rawData[i] == kind) {
				index = i;
				break;
			}
		}

		return index;
	}

	// Counts loaded kinds other than the two given ones
	static int countOthers(int first, int second) {
		int count = 0;

		for (int i = 0; i < rawData.length; ++i) {
			if (rawData[i] != first && rawData[i] != second) {
				++count;
			}
		}

		return count;
	}

	private static int frameWidth(Unit unit) {
		int index = unit.stats[16];
		// Each frame column is 16 px wide, so 3 columns give 48 px.
		return frames[index].length << 4;
	}

	private static int frameHeight(Unit unit) {
		int index = unit.stats[16];
		return frames[index][0].length << 4;
	}

	// ======================================================================
	// Selection
	// ======================================================================

	static void selectUnit(Unit unit) {
		// The previous selection's effects are undone before the new unit's are applied. Among
		// those, the swapped frame (marked by stats[22] == 10) and the slot held in stats[41] are
		// freed and reset.
		if (selectedUnit != null) {
			switch (selectedUnit.stats[15]) {
				case 51: {
					Unit previous = selectedUnit;
					if (previous.stats[21] != 0 && previous.stats[35] == 1 && previous.stats[22] == 10) {
						Game.stopTimer(previous.stats[41]);
						previous.stats[41] = -1;
						setFrame(previous, previous.stats[19]);
						previous.stats[22] = 0;
					}
					break;
				}
				case 52:
					checkRouteEnd(selectedUnit);
					break;
				default:
					break;
			}

			removeFromCell(Game.player.frame, selectedUnit.stats[20]);
		}

		if (unit != null) {
			addToCellSlot(Game.player, unit.stats[20]);
			switch (unit.stats[15]) {
				case 51:
					if (unit.stats[21] != 0 && unit.stats[22] == 0) {
						setFrame(unit, unit.stats[39]);
						unit.stats[41] = Game.startTimer();
						unit.stats[22] = 10;
					}
					break;
				case 52:
					advanceRouteState(unit);
					break;
				default:
					break;
			}
		}

		selectedUnit = unit;
	}

	static Unit findUnitAt(int x, int y, boolean requireSolid) {
		return findUnitIn(x, y, Game.activeUnits, 0, Game.activeCount, requireSolid, false);
	}

	static Unit findUnitIn(int x, int y, Unit[] units, int from, int to, boolean requireSolid, boolean firstOnly) {
		Unit found = null;
		// The cell starts at 1, which shares no bit with either mask layoutUnit assigns (1690 and
		// 9978 are both even). This means the first overlapping candidate is always examined.
		short cell = 1;

		// Without firstOnly, the last overlapping candidate wins. The search still returns at the
		// first tile whose bits match that unit's mask.
		for (int index = from; index < to && (found == null || !firstOnly); ++index) {
			Unit candidate = units[index];
			if (candidate.stats[21] != 0 && candidate.stats[22] != 99) {
				int left = candidate.sprite.x >> 14;
				int top = candidate.sprite.y >> 14;
				if (Game.pointInRect(left, top, left + frameWidth(candidate), top + frameHeight(candidate), x, y)) {
					int mask = candidate.stats[31];
					if ((cell & mask) == 0) {
						short[][] map = getTileMap(candidate);
						// Tile maps are indexed [column][row] in 16-pixel cells, relative to the
						// unit's top-left corner.
						int column = (x - left) / 16;
						int row = (y - top) / 16;
						cell = map[column][row];
						if (!requireSolid) {
							found = candidate;
						}

						if ((cell & mask) != 0) {
							if (requireSolid) {
								found = candidate;
							}

							return found;
						}
					}
				}
			}
		}

		return found;
	}

	static boolean isUnitAt(int x, int y, Unit unit) {
		boolean hit = false;
		if (unit.stats[21] != 0 && unit.stats[22] != 99) {
			int left = unit.sprite.x >> 14;
			int top = unit.sprite.y >> 14;
			hit = Game.pointInRect(left, top, left + frameWidth(unit), top + frameHeight(unit), x, y);
		}

		return hit;
	}

	private static void setFrame(Unit unit, int index) {
		unit.stats[16] = index;
		if (unit.stats[1] == 1) {
			short tile = frames[index][0][0];
			unit.sprite.reset(tile);
		}

	}

	// ======================================================================
	// Action dispatch
	// ======================================================================

	private static void setAction2(Unit unit, int action) {
		// Actions 2 and 3 show the alternate frame (stats[17]). Actions 1 and 4 restore the base
		// frame (stats[19]).
		if (action != 3 && action != 2) {
			if ((action == 4 || action == 1) && unit.stats[17] != unit.stats[19]) {
				setFrame(unit, unit.stats[19]);
			}
		} else if (unit.stats[17] != unit.stats[16]) {
			setFrame(unit, unit.stats[17]);
		}

		unit.stats[21] = action;
	}

	static void dispatchAction2(Unit unit, int action) {
		switch (action) {
			case 2:
				advanceRouteState(unit);
				return;
			case 3:
				checkRouteEnd(unit);
				return;
			default:
				setAction2(unit, action);
		}
	}

	// ======================================================================
	// State loading
	// ======================================================================

	static int loadState(Unit unit, int cell, byte[] data, int offset) {
		// Only types 51 and 52 consume a header (type byte, then extra-count byte). Any other
		// value leaves the offset where it was and sets type 0.
		int extraCount = 0;
		int reserved = 0;
		int type = 0;
		if (data != null && offset < data.length) {
			type = data[offset] & 255;
			if (type >= 51 && type <= 52) {
				++offset;
				extraCount = data[offset++] & 255;
				if (type == 51) {
					reserved = 3;
				}
			} else {
				type = 0;
			}
		}

		// The new stats array grows by 17, plus the extras, plus 3 zeroed slots for type 51. For
		// example, 25 old stats, type 51 and 2 extras give 25+17+2+3 = 47 entries. Stats 42..43
		// are then read as shorts from 4 bytes, and 44..46 stay reserved.
		int[] stats = new int[unit.stats.length + 17 + extraCount + reserved];
		System.arraycopy(unit.stats, 0, stats, 0, unit.stats.length);
		stats[20] = cell;
		stats[22] = 0;
		stats[25] = -1;
		stats[30] = 0;
		stats[15] = type;
		if (type != 0 && type == 51) {
			stats[41] = -1;
		}

		// Each extra is a 2-byte short, so the offset advances by 2 per entry. The reserved tail
		// is never read from data.
		for (int i = unit.stats.length + 17; i < stats.length - reserved; ++i) {
			stats[i] = Game.readShort(data, offset);
			offset += 2;
		}

		unit.stats = stats;
		return offset;
	}

	/**
	 * Returns the next free slot number.
	 */
	private static int assignSlot(int id, Unit unit, int statIndex, int next, byte[] slots) {
		if (unit.stats[12] == 1) {
			unit.stats[statIndex] = next++;
		} else if (slots[id] < 0) {
			unit.stats[statIndex] = next;
			slots[id] = (byte) next++;
		} else {
			unit.stats[statIndex] = slots[id];
		}

		return next;
	}

	// ======================================================================
	// Cache load / release
	// ======================================================================

	static void assignIndices(Unit[] units) {
		// In screen mode 4 only the per-unit indices are assigned, and the caches are left as they
		// were.
		boolean allocate = Game.screen != 4;
		byte[] frameSlots = new byte[110];
		for (int i = 0; i < 110; ++i) {
			frameSlots[i] = -1;
		}

		byte[] kindSlots = new byte[20];
		for (int i = 0; i < 20; ++i) {
			kindSlots[i] = -1;
		}

		int frameCount = 0;
		int kindCount = 0;
		for (int i = 0; i < units.length; ++i) {
			int frameId = units[i].stats[3];
			frameCount = assignSlot(frameId, units[i], 16, frameCount, frameSlots);
			// stats[19] keeps the base frame slot, so later frame swaps can be undone.
			units[i].stats[19] = units[i].stats[16];
			int altId = units[i].stats[8];
			if (altId >= 0) {
				frameCount = assignSlot(altId, units[i], 17, frameCount, frameSlots);
			} else {
				units[i].stats[17] = units[i].stats[16];
			}

			if (units[i].stats[15] == 51) {
				int afterFirst = assignSlot(units[i].stats[32], units[i], 39, frameCount, frameSlots);
				frameCount = assignSlot(units[i].stats[33], units[i], 40, afterFirst, frameSlots);
			}

			int kindId = units[i].stats[0];
			// Kind ids must be in 0..19, and frame ids in 0..109.
			if (kindSlots[kindId] < 0) {
				units[i].stats[18] = kindCount;
				kindSlots[kindId] = (byte) kindCount;
				++kindCount;
			} else {
				units[i].stats[18] = kindSlots[kindId];
			}
		}

		if (allocate) {
			frames = new short[frameCount][][];
			levelData = new short[frameCount][][];
			byteRow = new byte[frameCount];
			rawData = new byte[kindCount];
			cellGrid = new Unit[units.length][];
			selectedUnit = null;
			tiles = new TileMapRenderer[kindCount];
			for (int i = 0; i < frameCount; ++i) {
				byteRow[i] = -1;
			}

			// reverse maps: slot -> frame id, slot -> kind id
			for (int i = 0; i < 110; ++i) {
				if (frameSlots[i] >= 0) {
					byteRow[frameSlots[i]] = (byte) i;
				}
			}

			for (int i = 0; i < 20; ++i) {
				if (kindSlots[i] >= 0) {
					rawData[kindSlots[i]] = (byte) i;
				}
			}

			for (int i = 0; i < units.length; ++i) {
				cellGrid[i] = new Unit[25];
			}
		}
	}

	static void releaseAll(boolean full) {
		if (full) {
			for (int i = 0; i < byteRow.length; ++i) {
				frames[i] = null;
				levelData[i] = null;
			}

			for (int i = 0; i < cellGrid.length; ++i) {
				cellGrid[i] = null;
			}

			frames = null;
			levelData = null;
			byteRow = null;
			tiles = null;
			rawData = null;
			cellGrid = null;
		} else {
			for (int i = 0; i < levelData.length; ++i) {
				if (levelData[i] != null) {
					Game.releaseFrames(levelData[i], 1048);
				}
			}

			for (int i = 0; i < cellGrid.length; ++i) {
				for (int j = 0; j < cellGrid[i].length; ++j) {
					cellGrid[i][j] = null;
				}
			}
		}

		selectedUnit = null;
	}

	// ======================================================================
	// Tilemap-driven movement
	// ======================================================================

	static void moveTo(Unit unit, int cell, int flag) {
		processCellEvents(unit);
		// Action 4 holds a slot in stats[25], which must be freed before the action changes.
		if (unit.stats[21] == 4) {
			Game.stopTimer(unit.stats[25]);
			unit.stats[25] = -1;
		}

		setAction2(unit, 1);
		unit.stats[30] = 0;
		unit.stats[6] = cell;
		unit.stats[9] = flag;
		layoutUnit(unit);
	}

	private static void layoutUnit(Unit unit) {
		int frameIndex = unit.stats[16];
		int width = frames[frameIndex].length << 4;
		int height = frames[frameIndex][0].length << 4;
		int cell = unit.stats[6];
		int centerX = Game.cellToPixel(cell, 0);
		int centerY = Game.cellToPixel(cell, 1);
		// This centers the frame on the cell's pixel position. For example, a 48 px wide frame
		// starts 24 px left of the cell's pixel position.
		unit.sprite.setX(centerX - (width >> 1));
		unit.sprite.setY(centerY - (height >> 1));
		unit.stats[28] = 0;
		unit.stats[29] = 0;
		// Action 2 is set only while the target position is computed. Action 1 is restored
		// afterwards unless stats[9] is nonzero.
		setAction2(unit, 2);
		updateTargetRoute(unit, unit.stats[6], false);
		if (unit.stats[9] == 0) {
			setAction2(unit, 1);
		}

		int kindIndex = unit.stats[18];
		unit.sprite.setSprite(tiles[kindIndex]);
		short firstTile = frames[frameIndex][0][0];
		if (unit.stats[1] == 1) {
			unit.sprite.reset(firstTile);
		}

		int column = (unit.sprite.x >> 14) / 16;
		int row = (unit.sprite.y >> 14) / 16;
		boolean flagged = false;
		// Positions outside the tile-flag grid count as unflagged.
		if (column < Game.tileFlags.length && column >= 0 && row < Game.tileFlags[column].length && row >= 0) {
			flagged = (Game.tileFlags[column][row] & 64) != 0;
		}

		unit.stats[31] = flagged ? 1690 : 9978;
		switch (unit.stats[15]) {
			case 51:
				setAction2(unit, 1);
				break;
			case 52:
				setAction2(unit, 1);
				return;
			default:
				break;
		}
	}

	static void layoutAll(Unit[] units) {
		for (int i = 0; i < units.length; ++i) {
			Unit unit = units[i];
			if (unit.stats[6] >= 0) {
				layoutUnit(unit);
			}
		}

	}

	// ======================================================================
	// Asset loading
	// ======================================================================

	static void loadFrames(Unit[] units, int unusedA, int unusedB) {
		if (Game.screen == 4) {
			return;
		}

		Game.log("/" + Game.names[17]);

		byte[] palette = null;
		int remaining = byteRow.length;
		byte previous = -1;
		int slot = -1;

		// load frames in ascending frame-id order
		for (; remaining > 0; --remaining) {
			// This is a selection by ascending frame id. Because previous starts at -1 and the
			// test is strict, unmapped slots (-1) are never picked.
			byte next = 110;
			for (int i = 0; i < byteRow.length; ++i) {
				if (byteRow[i] < next && byteRow[i] > previous) {
					next = byteRow[i];
					slot = i;
				}
			}

			previous = next;
			if (next < 110 && slot >= 0) {
				// Frame id n uses resources 2n and 2n+1.
				short[][][] decoded = Game.decodeFrames(Game.readResource(next << 1), Game.readResource((next << 1) + 1));
				frames[slot] = decoded[0];
			}
		}

		// units with private slots share the frames of their frame id
		for (int i = 0; i < units.length; ++i) {
			if (units[i].stats[12] == 1) {
				int frameIndex = units[i].stats[16];
				int frameId = units[i].stats[3];
				if (frames[frameIndex] == null) {
					int source = -1;
					for (int j = 0; j < byteRow.length; ++j) {
						if (byteRow[j] == frameId) {
							source = j;
							break;
						}
					}

					if (source >= 0) {
						frames[frameIndex] = frames[source];
					}
				}
			}
		}

		Game.log("/" + Game.names[18]);

		int target = -1;
		int loadedKind = -1;
		int remainingLevels = byteRow.length;

		// build level frames, reusing the palette while the kind stays the same
		for (; remainingLevels > 0; --remainingLevels) {
			int kind = 20;
			for (int i = 0; i < units.length; ++i) {
				int unitKind = units[i].stats[0];
				int frameIndex = units[i].stats[16];
				if (unitKind <= kind && levelData[frameIndex] == null) {
					kind = unitKind;
					target = frameIndex;
				}
			}

			// When every slot already has level data, kind stays 20 and the pass does nothing.
			if (kind < 20 && target >= 0) {
				if (kind != loadedKind) {
					palette = Game.readResource((kind << 1) + 1);
					loadedKind = kind;
				}

				levelData[target] = Game.buildLevelFrame(frames[target], palette);
			}
		}

		Game.flushCache();
	}

}
