package unnamed;

final class Unit
{

	/////////////////
	// CONSTANTS //
	///////////////

	static final int ACTION_HOLDING = 0;
	static final int ACTION_ADVANCING = 1;
	static final int ACTION_RELEASE_HELD = 2;
	static final int ACTION_FACE_TARGET = 3;
	static final int ACTION_MOVING_BACKWARD = 4;

	static final int TRUCK_STATE_ARRIVING = 0;
	static final int TRUCK_STATE_MOVING_UP_RAMP = 1;
	static final int TRUCK_STATE_FLASHING = 2;
	static final int TRUCK_STATE_PARKED = 3;
	static final int TRUCK_STATE_MOVING_DOWN_RAMP = 4;
	static final int TRUCK_STATE_DISPOSAL = 5;

	static final int UNIT_TYPE_ENEMY = 86;
	static final int UNIT_TYPE_WEAPON_SITE = 88;
	static final int UNIT_TYPE_DRONE = 18;

	static final int WEAPON_TYPE_HEAVY_MACHINE_GUN =

			1;

	static final int WEAPON_TYPE_FLAMETHROWER =

			3;

	private static void runState(Unit unit, int state)
	{
		unit.stats[18] = state;

		switch (state)
		{
		case ACTION_HOLDING:
			resetFrame(unit);
			unit.stats[21] = unit.stats[8];

			unit.stats[27] = 9;
			unit.stats[28] = -1;
			unit.stats[27] = 9;

			for (int slot = 37; slot <= 37; ++slot)
				unit.stats[slot] = -1;

			for (int slot = 38; slot <= 39; ++slot)
				unit.stats[slot] = -1;

			break;
		case ACTION_ADVANCING:
			// An already running timer is restarted rather than replaced, so only one timer is
			// ever held in stats[28].
			if (unit.stats[28] >= 0)
				Game.resetTimer(unit.stats[28]);
			else
				unit.stats[28] = Game.startTimer();

			unit.stats[29] = 0;
			unit.stats[26] = 0;
			unit.stats[24] = 0;
			unit.stats[19] = 0;
			// Turns the live-member count into an actionTable row: 9 live gives row 1 and 1 live
			// gives row 9. stats[27] must stay at least 1 to remain inside the ten rows.
			offsetX = (9 - unit.stats[27]) + 1;
			// The previous destination becomes the new origin. A count of 2 sends the route back
			// to that same member, and 1 sends it to member 0.
			unit.stats[20] = unit.stats[21];

			if (unit.stats[27] == 2)
			{
				unit.stats[21] = unit.stats[20];

			} else if (unit.stats[27] == 1)
				unit.stats[21] = unit.stats[8];

			else
				unit.stats[21] = unit.stats[8 + pickRandomSlot(unit)];

			tickCounter = Game.units[unit.stats[20]].sprite.x >> 14;
			bonusCounter = (Game.units[unit.stats[20]].sprite.y >> 14) + 1;

			rightSpeedX = Game.units[unit.stats[21]].sprite.x >> 14;
			rightSpeedY = (Game.units[unit.stats[21]].sprite.y >> 14) + 1;
			computeRoute(unit);
			advanceDirection(unit, 0);

			// ACTION_* values reuse the phase numbers of setPhase here: 2 is FLASHING, 1 is
			// MOVING_UP_RAMP, 3 is PARKED and 4 is MOVING_DOWN_RAMP.
			setPhase(Game.units[unit.stats[21]], ACTION_RELEASE_HELD);
			setPhase(Game.units[unit.stats[20]], ACTION_ADVANCING);

			// Effects are created only for empty (-1) slots, so re-entering this state does not
			// stack them.
			if (unit.stats[37] == -1)
				fillSlots(unit, 37, 37, 11);

			if (unit.stats[38] == -1)
			{

				fillSlots(unit, 38, 39, 12);

				Game.setEffectMode(unit.stats[38], 1);
				Game.setEffectMode(unit.stats[39], 1);
			}

			break;
		case ACTION_RELEASE_HELD:
			unit.stats[25] = Game.startTimer();

			setPhase(Game.units[unit.stats[21]], ACTION_ADVANCING);

			for (int slot = 37; slot <= 39; ++slot)
			{
				Game.removeEffect(unit.stats[slot]);
				unit.stats[slot] = -1;
			}

			break;

		case ACTION_FACE_TARGET:
			if (unit.stats[6] > 0)
				Game.playSound(unit.stats[6]);

			break;
		}

	}

	private static void resetFrame(Unit unit)
	{
		unit.sprite.reset(0);

	}

	static void setValue(Unit unit, int value, int index)
	{
		// Index 0..6 fills the follower slots stats[30..36] that updateWait launches.
		unit.stats[30 + index] = value;
	}

	/**
	 * Every 150 ticks one more of the seven followers in stats[30..36] is launched. After the
	 * seventh, the timer is released and the origin is parked or flashed depending on how many
	 * members are left.
	 */
	private static void updateWait(Unit unit)
	{
		if (unit.stats[28] >= 0)
		{

			if (Game.hasElapsed(unit.stats[28], 150))
			{
				int target = unit.stats[30 + unit.stats[29]];

				setAction4(Game.units[target], ACTION_ADVANCING);

				++unit.stats[29];

				if (unit.stats[29] >= 7)
				{
					Game.stopTimer(unit.stats[28]);
					unit.stats[28] = -1;

					if (unit.stats[27] > 2)
						setPhase(Game.units[unit.stats[20]], ACTION_FACE_TARGET);

					else
						setPhase(Game.units[unit.stats[20]], ACTION_RELEASE_HELD);
				} else
					Game.resetTimer(unit.stats[28]);
			}
		} else if (unit.stats[29] > 0)
		{
			int busy = 0;

			for (int slot = 0; slot < 7 && busy == 0; ++slot)
				if (Game.units[unit.stats[30 + slot]].stats[5] == ACTION_ADVANCING)
					++busy;

			if (busy == 0)
			{
				unit.stats[29] = 0;

				setPhase(Game.units[unit.stats[21]], ACTION_MOVING_BACKWARD);
			}
		}
	}

	private static void flushRange(Unit unit, int from, int to)
	{
		Game.storeValue(11, 6, 0);
		Game.setFlags(2048);

		for (int index = from; index <= to; ++index)
			Game.storeValue(11, 0 + index - from, unit.stats[index]);
	}

	private static void fillSlots(Unit unit, int from, int to, int value)
	{
		for (; from <= to; ++from)
			unit.stats[from] = Game.createEffect(0, 0, value, unit);

	}

	private static void planMove(Unit unit)
	{
		int count = 0;

		// Members are stats[8..16], nine in all; stats[27] becomes the number not yet in disposal.
		for (int slot = 8; slot <= 16; ++slot)
		{
			int member = unit.stats[slot];

			if (Game.units[member].stats[10] == TRUCK_STATE_DISPOSAL)
				++count;
		}

		unit.stats[27] = 9 - count;

		if (unit.stats[27] == 2)
			unit.stats[21] = unit.stats[20];

		else if (unit.stats[27] == 1)

		{
			unit.stats[21] = unit.stats[8];

			if (unit.stats[17] > 0)
				Game.playSound(unit.stats[17]);
		} else
			unit.stats[21] = unit.stats[8 + pickRandomSlot(unit)];

		unit.stats[24] = 0;
		unit.stats[19] = 0;
		offsetX = 0;
		// Unlike runState, this route starts at the unit's own tile with no one-row offset.
		tickCounter = unit.sprite.x >> 14;
		bonusCounter = unit.sprite.y >> 14;

		rightSpeedX = Game.units[unit.stats[21]].sprite.x >> 14;
		rightSpeedY = (Game.units[unit.stats[21]].sprite.y >> 14) + 1;

		computeRoute(unit);
		advanceDirection(unit, 1);

		setPhase(Game.units[unit.stats[21]], ACTION_RELEASE_HELD);

		for (int slot = 0; slot < 7; ++slot)
		{
			int member = unit.stats[30 + slot];
			Unit unit2 = Game.units[member];

			unit2.stats[8] = 0;
			unit2.stats[6] = 0;

			Game.aimAt(unit2, aimX << 14, aimY << 14, 10, 11, 0);

			advanceDirection(unit2, 0);
		}
	}

	/**
	 * Skips zero (skipped) steps from start on. Once all three columns are used, the route is over
	 * and the unit is released. Otherwise the step index goes into stats[19] for enemies and
	 * stats[6] for others.
	 */
	private static void advanceDirection(Unit unit, int start)
	{
		for (; start < 3 && actionTable[offsetX][start] == 0; ++start)
			;

		if (start >= 3)
		{
			if (unit.kind == UNIT_TYPE_ENEMY)
				runState(unit, ACTION_RELEASE_HELD);
			else
				setAction4(unit, ACTION_RELEASE_HELD);
		} else
		{
			if (unit.kind == UNIT_TYPE_ENEMY)
				unit.stats[19] = start;
			else
				unit.stats[6] = start;
		}
	}

	/**
	 * Starts at a random member 1..8 for a non-negative random value and walks at most nine
	 * members modulo 9. It skips member 0 and the current origin, and accepts phase 0, 3 or 4. If
	 * none qualifies, the last one tried is returned, which is start - 1.
	 */
	private static int pickRandomSlot(Unit unit)
	{
		int start = Game.nextRandom() % 8 + 1;
		int slot = start;
		int candidate = start;
		int found = 0;

		for (; candidate < start + 9 && found == 0; ++candidate)
		{
			slot = candidate % 9;

			found = slot != 0 && unit.stats[20] != unit.stats[8 + slot]
					&& (Game.units[unit.stats[8 + slot]].stats[10] == 3
							|| Game.units[unit.stats[8 + slot]].stats[10] == 4
							|| Game.units[unit.stats[8 + slot]].stats[10] == 0)
									? 1
									: 0;
		}

		return slot;
	}

	private static void scanTargets(Unit unit)
	{
		int baseX = (Game.player.sprite.x >> 14) - offsetX2;
		int baseY = (Game.player.sprite.y >> 14) - offsetY;
		int width = Unit.width;
		int height = Unit.height;
		int count = Game.hitboxCount(unit.sprite);

		for (int index = 0; index < count; ++index)
		{
			int[] offsets = Game.hitbox(unit.sprite, index);

			// Each overlapping hit box calls processTurn again, so several overlaps act several
			// times in one scan.
			if (Game.intersects(baseX, baseY, width, height, (unit.sprite.x >> 14) + offsets[0],
					(unit.sprite.y >> 14) + offsets[1], offsets[2], offsets[3]))
				processTurn(Game.player, unit, Unit.getPower(unit, 0), Unit.direction, 0, 0);
		}
	}

	private static void computeRoute(Unit unit)
	{
		int fromX = tickCounter;
		int fromY = bonusCounter;
		int toX = rightSpeedX;
		int toY = rightSpeedY;
		int dir;
		baseX = (dir = Game.angleOf(toX - fromX, toY - fromY) >> 14) << 14;
		unit.stats[26] = 0;

		// Column 0 decides the first waypoint. Entries 0 and 5 start at the route start, 3 offsets
		// it 140 to one side of the heading, and any other value offsets it 70.
		if (Unit.actionTable[offsetX][0] != 0
				&& Unit.actionTable[offsetX][0] != 5) {
			if (Unit.actionTable[offsetX][0] == 3) {
				aimX = Game.projectX(tickCounter, 140, 90 + dir);
				aimY = Game.projectY(bonusCounter, 140, 90 + dir);
			} else {
				aimX = Game.projectX(tickCounter, 70, 90 + dir);
				aimY = Game.projectY(bonusCounter, 70, 90 + dir);
			}
		} else {
			aimX = tickCounter;
			aimY = bonusCounter;
		}

		// Column 2 decides the last waypoint: 0 ends on the target tile, 8 offsets it 140 to the
		// other side, and any other value offsets it 70.
		if (Unit.actionTable[offsetX][2] == 0) {
			jumpSpeedX = rightSpeedX;
			jumpSpeedY = rightSpeedY;
		} else if (Unit.actionTable[offsetX][2] == 8) {
			jumpSpeedX = Game.projectX(toX, 140, dir - 90);
			jumpSpeedY = Game.projectY(toY, 140, dir - 90);
		} else {
			jumpSpeedX = Game.projectX(toX, 70, dir - 90);
			jumpSpeedY = Game.projectY(toY, 70, dir - 90);
		}

		// The sprite is placed on the first waypoint before aimAt so the measured heading into
		// stats[22] and stats[23] starts there. When a first step exists, it is then put back at
		// the route start.
		unit.sprite.setPosition(aimX, aimY);

		Game.aimAt(unit, jumpSpeedX << 14, jumpSpeedY << 14, 22, 23, 0);

		jumpTargetX = unit.stats[22];
		jumpTargetY = unit.stats[23];

		if (Unit.actionTable[offsetX][0] != 0)
			unit.sprite.setPosition(tickCounter, bonusCounter);
	}

	private static void stepToward(Unit unit, int limit, int scale, int origin, int base, int targetX, int targetY)
	{
		stepTowardScaled(unit, limit, scale, origin, base, 70, targetX, targetY);
	}

	private static void stepTowardScaled(Unit unit, int limit, int scale, int origin, int base, int factor, int targetX, int targetY)
	{
		int valueSlot = 0;
		int frameTime = (int) Game.deltaTime;
		int spare = 0;
		// One frame's step in 14-bit fixed point: frameTime 40 gives 16384*100*40/1000 = 65536,
		// i.e. 4.0. The product overflows int once frameTime passes about 1310.
		int unitStep = (1 << 14) * 100 * frameTime / 1000;

		int valueSlot2 = 26;
		int frameSlot = 19;

		if (unit.kind == UNIT_TYPE_WEAPON_SITE)
		{
			valueSlot2 = 9;
			frameSlot = 6;
		}

		unit.stats[valueSlot2] += unitStep * scale;

		if (unit.stats[valueSlot2] <= limit && unit.stats[valueSlot2] >= -limit)
		{

			// Radius shrinks linearly from base toward base - factor as the accumulator nears the
			// limit. At half the limit with factor 70 it is base - 35.
			int basePos = base - factor * (unit.stats[valueSlot2] * 100 / limit) / 100;
			// Shift binds looser than addition, so this is (origin + stats[valueSlot2]) >> 14,
			// turning the fixed-point sum back into a whole angle.
			int cellPos = origin + unit.stats[valueSlot2] >> 14;
			int nx = Game.projectX(targetX, basePos, cellPos);
			int ny = Game.projectY(targetY, basePos, cellPos);

			unit.sprite.setPosition(nx, ny);

		} else
		{
			if (unit.stats[frameSlot] == 0)
				unit.sprite.setPosition(aimX, aimY);

			else
				unit.sprite.setPosition(rightSpeedX, rightSpeedY);

			advanceDirection(unit, unit.stats[frameSlot] + 1);

			unit.stats[valueSlot2] = 0;
		}

	}

	private static void steer(Unit unit, int speedX, int speedY, int targetX, int targetY)
	{
		int flagSlot = 24;

		if (unit.kind == UNIT_TYPE_WEAPON_SITE)
			flagSlot = 8;
		int unusedA = 0;
		int unusedB = 0;
		int frameTime = (int) Game.deltaTime;
		int moveX = speedX * 100 * frameTime / 1000;
		int moveY = speedY * 100 * frameTime / 1000;
		int nextX = unit.sprite.x + moveX >> 14;
		int nextY = unit.sprite.y + moveY >> 14;
		int distX = targetX - (unit.sprite.x >> 14);
		int distNextX = targetX - nextX;
		int distY = targetY - (unit.sprite.y >> 14);
		int distNextY = targetY - nextY;

		// A product of at most 1 means this axis reaches or crosses the target within this frame.
		// For example, distX 2 and distNextX -1 give -2. Bit 1 marks x and bit 2 marks y, and a
		// bit stays set across frames until both are reached.
		if (distX * distNextX <= 1)
			unit.stats[flagSlot] |= 1;

		if (distY * distNextY <= 1)
			unit.stats[flagSlot] |= 2;

		// Only when both axes are done is the sprite placed exactly on the target, so rounding
		// never leaves it short.
		if (unit.stats[flagSlot] == 3)
		{
			int dx = (targetX << 14) - unit.sprite.x;
			int dy = (targetY << 14) - unit.sprite.y;

			unit.sprite.x += dx;
			unit.sprite.y += dy;
			unit.stats[flagSlot] = 0;

			if (unit.kind == UNIT_TYPE_ENEMY)
				advanceDirection(unit, unit.stats[19] + 1);

			else
				advanceDirection(unit, unit.stats[6] + 1);

		} else
		{
			unit.sprite.x += moveX;
			unit.sprite.y += moveY;
		}
	}

	private static void setPhase(Unit unit, int phase)
	{
		unit.stats[10] = phase;

		switch (phase)
		{
		case TRUCK_STATE_ARRIVING:
			setSpriteFrame(unit, 12);
			break;

		case TRUCK_STATE_MOVING_UP_RAMP:
		case TRUCK_STATE_FLASHING:
			if (unit.sprite.sequence == 15)

				setSpriteFrame(unit, 16);
			else
				setSpriteFrame(unit, 14);

			break;

		case TRUCK_STATE_PARKED:
		case TRUCK_STATE_MOVING_DOWN_RAMP:
			setSpriteFrame(unit, 17);
			break;
		case TRUCK_STATE_DISPOSAL:
			setSpriteFrame(unit, 18);

			Unit existingGrid = Game.currentUnit;
			// currentUnit is cleared for the tile lookup and restored to whatever it held
			// afterward.
			Game.setCurrentUnit((Unit) null);

			int cellX = Game.toTileX(unit.sprite.x >> 14);
			int cellY = Game.toTileY(unit.sprite.y >> 14);

			// clear bit 3 of every tile under the unit's footprint
			for (int dx = 0; dx < unit.stats[8]; ++dx)
				for (int dy = -unit.stats[9]; dy < 0; ++dy)
				{
					if (cellX + dx >= 0 && cellY + dy >= 0 && cellX + dx < Game.tileFlags.length && cellY + dy < Game.tileFlags[cellX + dx].length)
						Game.tileFlags[cellX + dx][cellY + dy] &= ~(1 << 3);
				}

			Game.setCurrentUnit(existingGrid);

			break;
		}
	}

	private static void setSpriteFrame(Unit unit, int spriteFrame)
	{
		unit.sprite.reset(spriteFrame);
	}

	private static void clearFlags(Unit unit)
	{
		unit.stats[11] = 0;
		unit.stats[11] |= 1 << 0;
	}

	private static void setAction4(Unit unit, int action)
	{
		unit.stats[5] = action;

		switch (action)
		{
		case ACTION_HOLDING:
			resetFrame(unit);

			for (int slot = 12; slot <= 12; ++slot)
				unit.stats[slot] = -1;

			break;

		case ACTION_ADVANCING:

			unit.stats[8] = 0;
			unit.stats[6] = 0;
			unit.stats[9] = 0;
			unit.sprite.setPosition(tickCounter, bonusCounter);

			advanceDirection(unit, 0);

			if (unit.stats[12] == -1)
				fillSlots(unit, 12, 12, 11);

			break;

		case ACTION_RELEASE_HELD:
			for (int slot = 12; slot <= 12; ++slot)
			{
				Game.removeEffect(unit.stats[12]);
				unit.stats[12] = -1;
			}

			break;
		}
	}

	static void initHeading(Unit unit)
	{
		int[] bounds;
		// (bounds[2] - bounds[0]) << 14, so a width of 10 gives a span of 163840.
		int span = (bounds = Game.getSpriteBounds(unit.sprite.sprite, unit.stats[4]))[2] - bounds[0] << 14;

		unit.stats[11] = span;

		unit.sprite.x = 0;
	}

	static boolean tryEngage(Unit unit)
	{
		boolean engaged;

		if (!(engaged = isInRange(unit)) && unit.stats[7] >= 0)
		{
			Game.removeEffect(unit.stats[7]);

			unit.stats[7] = -1;
		}

		return engaged;
	}

	private static boolean isInRange(Unit unit)
	{
		// Only drones in phase 1 count. Their box is centred on the sprite with half-sizes
		// stats[1] and stats[2] and is tested against a 240 by 320 view at the camera.
		if (unit.kind == UNIT_TYPE_DRONE && unit.stats[10] == 1)
			return Game.intersects((unit.sprite.x >> 14) - unit.stats[1],
							 (unit.sprite.y >> 14) - unit.stats[2],
							 unit.stats[1] << 1,
							 unit.stats[2] << 1,
							 Game.cameraX >> 14,
							 Game.cameraY >> 14,
							 240, 320);

		return false;
	}

	static void spawnUnit(int id, int variant, int value0, int extraA, int extraB, int slot, int flag)
	{
		int[] values = new int[7];

		values[0] = value0;
		values[5] = 1;
		values[1] = 1;
		values[2] = 1;

		// Any other variant keeps weapon type 0, the same as 16.
		switch (variant)
		{
		case 10:
			values[3] = WEAPON_TYPE_HEAVY_MACHINE_GUN;
			break;
		case 5:
			values[3] = 2;
			break;
		case 15:
			values[3] = 3;
			break;
		case 16:
			values[3] = 0;
			break;
		}

		values[4] = id;

		createUnit(id, UNIT_TYPE_DRONE, extraA, extraB, values, slot, flag);
	}

	static void createUnit(int frame, int kind, int extraA, int extraB, int[] values, int slot, int flag)
	{
		// Five spare slots follow the given values. Values need at least seven entries so that
		// slot 11 exists.
		int[] stats0 = new int[values.length + 5];

		System.arraycopy(values, 0, stats0, 0, values.length);

		int[] stats = stats0;

		stats[7] = -1;
		stats[11] = flag;

		Game.spawnedUnits[slot] = new Unit(frame, kind, extraA, extraB, stats);
	}

	static void clearSlotIfMatch(Unit unit, int slot)
	{
		if (unit.stats[7] > -1 && unit.stats[7] == slot)
		{
			unit.stats[7] = -1;
			unit.stats[5] = 0;
		}
	}

	static void linkTargets(Unit[] units)
	{
		for (int i = 0; i < units.length; ++i)
		{
			Unit unit;
			int targetId;

			(unit = units[i]).stats[10] = 1;

			// stats[4] arrives as a target frame id and becomes an index into the list for the
			// weapon type. If no frame matches, the id is kept.
			if ((targetId = unit.stats[4]) >= 0)
			{
				switch (unit.stats[3])
				{
				case WEAPON_TYPE_HEAVY_MACHINE_GUN:
					for (int index = 0; index < Game.secondaryTargets.length; ++index)
						if (Game.secondaryTargets[index].frame == targetId)
						{
							unit.stats[4] = index;

							break;
						}

					break;
				case 2:
					for (int index = 0; index < Game.tertiaryTargets.length; ++index)
						if (Game.tertiaryTargets[index].frame == targetId)
						{
							unit.stats[4] = index;

							break;
						}

					break;
				case WEAPON_TYPE_FLAMETHROWER:
					for (int index = 0; index < Game.quaternaryTargets.length; ++index)
						if (Game.quaternaryTargets[index].frame == targetId)
						{
							unit.stats[4] = index;

							break;
						}

					break;
				case 0:
					for (int index = 0; index < Game.primaryTargets.length; ++index)
						if (Game.primaryTargets[index].frame == targetId)
						{
							unit.stats[4] = index;

							break;
						}

					break;
				}

				Unit target;

				// stats[3] must be 0 to 3 here, since resolveTarget gives null for any other type.
				int targetX = (target = resolveTarget(unit)).sprite.x;
				int targetY = target.sprite.y;

				if (unit.stats[3] == 0 && Game.hitboxCount(target.sprite) > 0)
				{
					int[] offsets = Game.hitbox(target.sprite, 0);

					targetX += offsets[0] << 14;
					targetY += offsets[1] << 14;
				}

				// With a target, stats[8] and stats[9] hold the fixed-point offset from it,
				// measured to its first hit box for type 0. Without one, they hold the absolute
				// position.
				unit.stats[8] = unit.sprite.x - targetX;
				unit.stats[9] = unit.sprite.y - targetY;

			} else
			{
				unit.stats[8] = unit.sprite.x;
				unit.stats[9] = unit.sprite.y;
			}
		}
	}

	private static Unit resolveTarget(Unit unit)
	{
		if (unit.stats[4] >= 0)
		{
			switch (unit.stats[3])
			{
			case WEAPON_TYPE_HEAVY_MACHINE_GUN:
				return Game.secondaryTargets[unit.stats[4]];
			case 2:
				return Game.tertiaryTargets[unit.stats[4]];
			case WEAPON_TYPE_FLAMETHROWER:
				return Game.quaternaryTargets[unit.stats[4]];
			case 0:
				return Game.primaryTargets[unit.stats[4]];
			}
		}

		return null;
	}

	static void setMode(Unit unit, int mode, int value)
	{
		switch (mode)
		{
		case 0:
			if (unit.stats[7] >= 0)
				Game.removeEffect(unit.stats[7]);

			unit.stats[7] = -1;
			unit.stats[5] = value;

			break;
		case ACTION_ADVANCING:
			if (unit.stats[7] >= 0)
				Game.finishEffect(unit.stats[7]);

			unit.stats[7] = -1;
			unit.stats[5] = ACTION_HOLDING;

			break;
		}
	}

	static void applyView(Unit unit, boolean flag)
	{
		if (flag)
		{
			Unit.limit = 169 * 10;
			Unit.width = unit.stats[10] << 4;
			Unit.height = unit.stats[9] << 4;
			// Width is in cells of 16, so a value of 3 gives 48 and an x anchor of 24. This branch
			// anchors at the bottom, while the other centres vertically.
			Unit.offsetX2 = Unit.width >> 1;
			Unit.offsetY = Unit.height;
		} else
		{
			Unit.limit = 9978;
			Unit.width = unit.stats[8] << 4;
			Unit.height = unit.stats[7] << 4;
			Unit.offsetX2 = Unit.width >> 1;
			Unit.offsetY = Unit.height >> 1;
		}
	}

	static void setSpeed(int handle)
	{
		Unit.handle = handle;
	}

	static void pushSlot()
	{
		// heldSlot is -1 when no timer is held, and peekSlot then returns -1.
		if (heldSlot >= 0)
			Game.resetTimer(heldSlot);
		else
			heldSlot = Game.startTimer();
	}

	static void popSlot()
	{
		if (heldSlot >= 0)
		{
			Game.stopTimer(heldSlot);

			heldSlot = -1;
		}
	}

	static int peekSlot()
	{
		int slot = -1;

		if (heldSlot >= 0)
			slot = Game.timerValue(heldSlot);

		return slot;
	}
}
