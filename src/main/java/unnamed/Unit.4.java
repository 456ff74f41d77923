package unnamed;

final class Unit {

	/**
	 * Keeps the passed array itself, so these writes land in the caller's array.
	 */
	public Unit(int stats[])

	{
		sprite = new AnimatedSprite(null, 0, 0, null);
		kind = -1;

		this.stats = stats;
		this.stats[15] = -1;

		this.stats[16] = 1;
	}

	// Fills the runtime part of a unit's stats from its type data, growing the array first when asked to.
	static int[] initStats(int ai[], boolean isPlayerUnit) {
		int specialUnitId = ai[3];

		int ai1[];
		if (isPlayerUnit) {
			int extra = 0;
			if (specialUnitId == 8)
				extra = 4;

			ai1 = new int[ai.length + 36 + extra];
			System.arraycopy(ai, 0, ai1, 0, ai.length);
		} else {
			ai1 = ai;
		}

		ai1[0] = Game.getUnitProp(specialUnitId, 1);

		ai1[1] = Game.getUnitProp(specialUnitId, 2);

		ai1[2] = Game.getUnitProp(specialUnitId, 4);

		ai1[5] = Game.getUnitProp(specialUnitId, 5);

		// Percentage scaling with integer division, e.g. stats[6] = 200 and property 10 = 45 give
		// 90. Slots 32 and 33 are scaled from this value, so it must be set first.
		ai1[37] = ai1[6] * Game.getUnitProp(specialUnitId, 10) / 100;

		ai1[21] = -1;

		ai1[18] = 0;

		ai1[22] = -1;

		ai1[23] = -1;

		ai1[25] = 0;

		ai1[13] = Game.getUnitProp(specialUnitId, 25);
		// Never below 1.
		if (ai1[13] < 1)
			ai1[13] = 1;

		ai1[28] = Game.startTimer();

		ai1[29] = -1;

		ai1[35] = Game.startTimer();

		ai1[30] = Game.getUnitProp(specialUnitId, 20);

		// Bit 0 is always set after init; clearFlags2 resets to this same value.
		ai1[31] = 0;
		ai1[31] |= 1;

		ai1[32] = ai1[37] * Game.getUnitProp(specialUnitId, 11) / 100;

		ai1[33] = ai1[37] * Game.getUnitProp(specialUnitId, 14) / 100;

		ai1[34] = 0;

		// Starts facing 1032, one of the four direction values that chooseAttack and startWalk
		// switch on.
		ai1[16] = 1032;

		ai1[38] = 1;

		if (Game.getUnitProp(specialUnitId, 13) >= 0)
			ai1[38]++;

		ai1[39] = -1;

		ai1[41] = 0;

		ai1[42] = 0;

		ai1[43] = -1;

		ai1[14] = ai1[8];

		ai1[44] = -1;

		if (specialUnitId == 8) {
			// Only type 8 has the four extra slots 49 to 52.
			for (int i1 = 49; i1 < 53; i1++)
				ai1[i1] = -1;

		}

		ai1[47] = -1;

		ai1[48] = -1;

		if (isPlayerUnit) {
			ai1[36] = -1;
		}

		ai1[46] = 0;
		return ai1;
	}

	static void tickUnit(Unit unit) {
		// Positions are fixed-point values with 14 fractional bits.
		int k1 = unit.sprite.x >> 14;
		int l1 = unit.sprite.y >> 14;
		int m1 = unit.stats[3];

		// Flag 64 sets mode 2, which updateTarget reads below, so it must be set before that call.
		// Type 9 snaps to its cell centre instead of sliding.
		if (Game.hasTileFlag(k1, l1, 64)) {
			unit.stats[40] = 2;

			if (m1 != 9) {
				slideToFreeCell(unit, 8, 16, 16, 16, 1690);
			} else {
				int cellX = Game.toTileX(unit.sprite.x >> 14);
				int cellY = Game.toTileY(unit.sprite.y >> 14);
				unit.sprite.setX(Game.cellCenterX(cellX));
				unit.sprite.setY(Game.cellCenterY(cellY));
			}
			// 16384 equals 1 << 14.
			unit.stats[19] = 16384;
			unit.stats[20] = 0;
		} else {
			unit.stats[40] = 0;
		}
		if (!isReady(unit)) {
			updateTarget(unit);
			Game.setUnitState(unit, 0);
		}

		unit.stats[48] = -1;

		activeCount = 0;
	}

	/**
	 * Each slot is set to -1 once freed, so later code sees it as empty.
	 */
	static void releaseHandles(Unit unit) {
		Game.stopTimer(unit.stats[28]);
		unit.stats[28] = -1;
		Game.stopTimer(unit.stats[29]);
		unit.stats[29] = -1;
		Game.stopTimer(unit.stats[35]);
		unit.stats[35] = -1;
		Game.stopTimer(unit.stats[47]);
		unit.stats[47] = -1;
		Game.freeAnimation(unit.stats[48]);
		unit.stats[48] = -1;
	}

	static void detach(Unit unit) {
		if (unit.stats[48] >= 0) {
			Game.freeAnimation(unit.stats[48]);
			unit.stats[48] = -1;
		}
		if (unit.stats[21] != -1) {
			Game.triggerEvent(0, unit.stats[21], unit);
		}
	}

	static boolean isReady(Unit unit) {
		// Ready means state 7, or state 5 with sub-state 2.
		if (unit.stats[14] != 7 && (unit.stats[14] != 5 || unit.stats[15] != 2)) {
			return false;
		}
		return true;
	}

	static boolean isWalkingOrSpecial(Unit unit) {
		if (unit.stats[14] != 11 && unit.stats[14] != 5) {
			return false;
		}
		return true;
	}

	static void handleSignal(Unit unit, int signal) {
		switch (signal) {
		case 0:
			handleInput(7, unit);
			return;

		case 10:
			handleInput(11, unit);
			break;

		default:
			break;
		}
	}

	/**
	 * False when there are no blocked areas; stops at the first one the sprite intersects.
	 */
	private static boolean applyRules(Unit unit) {
		boolean flag = false;
		if (Game.blockedAreas != null) {
			int i1 = 0;
			do {
				if (i1 >= Game.blockedAreas.length)
					break;
				if (flag)
					break;
				flag = Game.hitsRect(unit.sprite, Game.blockedAreas[i1][0], Game.blockedAreas[i1][1], Game.blockedAreas[i1][2],
					Game.blockedAreas[i1][3]);
				i1++;
			} while (true);
		}
		return flag;
	}

	private static void updateTarget(Unit unit) {
		if (unit.stats[40] == 2) {
			// In mode 2 the target is the unit under this one's position, kept only if the lock
			// succeeds.
			Unit found = findUnitIn(unit.sprite.x >> 14, unit.sprite.y >> 14, Game.activeUnits, 0, Game.activeUnits.length, true, false);
			if (found != null && addToCellSlot(unit, found.stats[20])) {
				unit.stats[44] = found.stats[20];
				return;
			}
		} else {
			int specialUnitId = unit.stats[3];
			int attackAreaWidth = Game.getUnitProp(specialUnitId, 31);
			int attackAreaHeight = Game.getUnitProp(specialUnitId, 32);

			// The attack area is centred on the unit horizontally and shifted vertically by offset
			// 30, e.g. width 32 at x = 100 gives areaX = 84.
			int areaY = (unit.sprite.y >> 14) - (attackAreaHeight >> 1) + Game.signedProperty(specialUnitId, 30);
			int areaX = (unit.sprite.x >> 14) - (attackAreaWidth >> 1);
			Unit unit1;
			// A held target that no longer overlaps the area is unlocked and cleared before a new
			// one is searched for.
			if (unit.stats[44] >= 0
				&& !Game.intersects(areaX, areaY, attackAreaWidth, attackAreaHeight, (unit1 = Game.activeUnits[unit.stats[44]]).sprite.x >> 14,
					unit1.sprite.y >> 14, frameWidth(unit1), frameHeight(unit1))) {
				removeFromCell(unit.frame, unit.stats[44]);
				unit.stats[44] = -1;
			}
			if (unit.stats[44] < 0) {
				Unit closeUnit = null;
				// Takes the first overlapping unit in array order, not the nearest; units with
				// slot 21 at 0 or slot 22 at 99 are skipped.
				for (Unit unit2 : Game.activeUnits) {
					if (unit2.stats[21] != 0 && unit2.stats[22] != 99)
						if (Game.intersects(areaX, areaY, attackAreaWidth, attackAreaHeight, unit2.sprite.x >> 14, unit2.sprite.y >> 14,
							frameWidth(unit2), frameHeight(unit2))) {
							closeUnit = unit2;
							break;
						}
				}
				if (closeUnit != null) {
					if (addToCellSlot(unit, closeUnit.stats[20]))
						unit.stats[44] = closeUnit.stats[20];
				} else if (canMoveTo(unit, -8289))
					walkAround(unit, attackAreaWidth >> 1, (attackAreaHeight >> 1) - Game.signedProperty(specialUnitId, 30), attackAreaWidth,
						attackAreaHeight, 8288);
			}
		}
	}

	private static void emitParticles(Unit unit, boolean isAttack) {
		int specialUnitId = unit.stats[3];

		int numBalas = Game.getUnitProp(specialUnitId, 24);
		int numMissiles = Game.getUnitProp(specialUnitId, 25);
		int numLightnings = Game.getUnitProp(specialUnitId, 26);
		// An attack doubles the missile count.
		if (isAttack)
			numMissiles += numMissiles;

		for (int i1 = 0; i1 < numBalas; i1++)
			spawnUnit(unit.sprite.x >> 14, unit.sprite.y >> 14, 0);

		for (int i1 = 0; i1 < numMissiles; i1++)
			spawnUnit(unit.sprite.x >> 14, unit.sprite.y >> 14, 1);

		for (int i1 = 0; i1 < numLightnings; i1++)
			spawnUnit(unit.sprite.x >> 14, unit.sprite.y >> 14, 2);

	}

	/**
	 * State machine on stats[14]; index is the input. Returns true only when the unit was
	 * re-initialised into state 8. The frame is refreshed on every call, even when nothing
	 * changed.
	 */
	static boolean handleInput(int index, Unit unit) {
		boolean flag = false;
		stateSwitch: {
			switch (unit.stats[14]) {
			case 0:
				switch (index) {
				case 0:
					unit.stats[14] = 2;
					unit.stats[15] = 0;
					break;

				case 2:
					unit.stats[14] = 4;
					break;

				case 3:
					unit.stats[14] = 3;
					break;

				case 4:
					startWalk(unit);
					break;

				case 5:
					handleWorkState(unit);
					break;

				case 8:
					unit.stats[14] = 6;
					unit.stats[15] = 0;
					break;

				case 10:
					unit.stats[14] = 9;
					break;

				case 11:
					unit.stats[14] = 10;
					break;

				case 12:
				case 13:
					unit.stats[14] = 11;
					if (index == 12)
						unit.stats[15] = 0;
					else
						unit.stats[15] = 1;
					unit.stats[30] = Game.getUnitProp(unit.stats[3], 20);
					break;

				case 14: {
					int id = unit.stats[3];
					unit.stats[15] = Game.attackTable[id][unit.stats[42]][4];

					unit.stats[14] = 12;
					unit.stats[30] = Game.getUnitProp(id, 20);

					// Saves the current direction so restoreDirection can put it back.
					unit.stats[41] = unit.stats[16];
					break;
				}

				case 16:
					setIdle(unit);
					break;

				case 17:
					unit.stats[14] = 15;
					break;

				default:
					break;
				}
				break stateSwitch;

			case 1: {
				boolean handled = false;
				switch (index) {
				case 0:
					unit.stats[14] = 2;
					unit.stats[15] = 0;
					handled = true;
					break;

				case 2:
					if (Game.getUnitProp(unit.stats[3], 35) == 1)
						unit.stats[14] = 4;
					else
						clearFlags2(unit);
					handled = true;
					break;

				case 3:
					if (Game.getUnitProp(unit.stats[3], 35) == 1)
						unit.stats[14] = 3;
					else
						clearFlags2(unit);
					handled = true;
					break;

				case 4:
					startWalk(unit);
					handled = true;
					break;

				case 6:
					unit.stats[14] = 0;
					unit.stats[15] = 0;
					handled = true;
					break;

				case 8:
					unit.stats[14] = 6;
					unit.stats[15] = 0;
					handled = true;
					break;

				case 10:
					unit.stats[14] = 9;
					handled = true;
					break;

				case 11:
					unit.stats[14] = 10;
					handled = true;
					break;

				case 12:
				case 13:
					unit.stats[14] = 11;
					if (index == 12)
						unit.stats[15] = 0;
					else
						unit.stats[15] = 1;
					unit.stats[30] = Game.getUnitProp(unit.stats[3], 20);
					handled = true;
					break;

				case 16:
					handled = true;
					break;

				case 17:
					unit.stats[14] = 15;
					handled = true;
					break;

				default:
					break;
				}
				// After any handled input, a handle in slot 47 is freed when the current attack's
				// column 4 is 12; index 16 changes no state here and only goes idle after that.
				if (handled) {
					int id = unit.stats[3];
					if (Game.attackTable[id][unit.stats[42]][4] == 12) {
						Game.stopTimer(unit.stats[47]);
						unit.stats[47] = -1;
					}
					if (index == 16) {
						setIdle(unit);
					}
				}
				break stateSwitch;
			}

			case 2:
				switch (index) {
				case 1:
					unit.stats[14] = 0;
					unit.stats[15] = 0;
					break;

				case 2:
					unit.stats[14] = 4;
					break;

				case 3:
					unit.stats[14] = 3;
					break;

				case 4:
					startWalk(unit);
					break;

				case 8:
					unit.stats[14] = 6;
					unit.stats[15] = 0;
					break;

				case 10:
					unit.stats[14] = 9;
					break;

				case 11:
					unit.stats[14] = 10;
					break;

				case 12:
				case 13:
					unit.stats[14] = 11;
					if (index == 12)
						unit.stats[15] = 0;
					else
						unit.stats[15] = 1;
					unit.stats[30] = Game.getUnitProp(unit.stats[3], 20);
					break;

				case 15:
					Game.setUnitState(unit, 1);

					unit.stats[14] = 13;
					break;

				case 16:
					setIdle(unit);
					break;

				case 17:
					unit.stats[14] = 15;
					break;

				default:
					break;
				}
				break stateSwitch;

			case 3: {
				int id = unit.stats[3];
				switch (index) {
				case 0:
					unit.stats[14] = 2;
					unit.stats[15] = 0;
					clearFlags2(unit);
					unit.stats[30] = Game.getUnitProp(id, 20);
					break;

				case 4:
					startWalk(unit);
					clearFlags2(unit);
					unit.stats[30] = Game.getUnitProp(id, 20);
					break;

				case 12:
				case 13:
					unit.stats[14] = 11;
					if (index == 12)
						unit.stats[15] = 0;
					else
						unit.stats[15] = 1;
					unit.stats[30] = Game.getUnitProp(unit.stats[3], 20);
					clearFlags2(unit);
					break;

				case 16:
					unit.stats[30] = Game.getUnitProp(id, 20);
					setIdle(unit);
					clearFlags2(unit);
					break;

				default:
					break;
				}
				break;
			}

			case 4:
				break;

			case 5:
				if (index == 9) {
					if (unit.stats[15] == 2) {
						// Re-initialises in place from the unit's type, so the array keeps its
						// length.
						unit.stats = initStats(unit.stats, false);
						unit.stats[14] = 8;
						flag = true;
					}
				}
				break stateSwitch;

			case 6:
				if (index == 7) {
					if (unit.stats[17] == 0) {
						unit.stats[14] = 0;
						unit.stats[15] = 0;
					} else {
						unit.stats[14] = 2;
					}
					clearFlags2(unit);
				}
				break stateSwitch;

			case 7:
				if (index == 9) {
					unit.stats = initStats(unit.stats, false);
					unit.stats[14] = 8;
					flag = true;
				}
				break stateSwitch;

			case 8:
			case 9:
			case 10:
				if (index == 7) {
					unit.stats[14] = 0;
					unit.stats[15] = 0;
				}
				break stateSwitch;

			case 11:
				switch (index) {
				case 4:
					startWalk(unit);
					break;

				case 7:
					unit.stats[14] = 0;
					unit.stats[15] = 0;
					break;

				case 12:
					unit.stats[15] = 0;
					break;

				default:
					break;
				}
				break stateSwitch;

			case 12:
				switch (index) {
				case 5:
					handleWorkState(unit);
					break;

				case 7:
					unit.stats[14] = 0;
					unit.stats[15] = 0;
					break;

				default:
					break;
				}
				break stateSwitch;

			case 13:
				if (index == 4) {
					startWalk(unit);
				}
				break stateSwitch;

			case 14:
				switch (index) {
				case 4:
					startWalk(unit);
					break;

				case 7:
					if (unit.stats[17] == 0) {
						unit.stats[14] = 0;
						unit.stats[15] = 0;
						break;
					}
					unit.stats[14] = 2;
					break;

				default:
					break;
				}
				break stateSwitch;

			case 15:
				if (index == 4) {
					startWalk(unit);
					clearFlags2(unit);
					unit.stats[30] = Game.getUnitProp(unit.stats[3], 20);
				}
				break stateSwitch;

			default:
				break stateSwitch;
			}
			// States 3 and 4 also go through these common transitions.
			switch (index) {
			case 0:
				unit.stats[14] = 2;
				unit.stats[15] = 0;
				clearFlags2(unit);
				break;

			case 7:
				if (unit.stats[17] == 0) {
					unit.stats[14] = 0;
					unit.stats[15] = 0;
				} else {
					unit.stats[14] = 2;
				}
				clearFlags2(unit);
				break;

			case 8:
				unit.stats[14] = 6;
				unit.stats[15] = 0;
				clearFlags2(unit);
				break;

			case 12:
			case 13:
				unit.stats[14] = 11;
				if (index == 12)
					unit.stats[15] = 0;
				else
					unit.stats[15] = 1;
				unit.stats[30] = Game.getUnitProp(unit.stats[3], 20);
				clearFlags2(unit);
				break;

			case 16:
				clearFlags2(unit);
				setIdle(unit);
				break;

			default:
				break;
			}
		}
		updateFrame(unit, -1);
		return flag;
	}

	private static void startWalk(Unit unit) {
		unit.stats[14] = 5;
		unit.stats[15] = 0;

		// Facing 16388 is replaced by 1032 on an even roll and by 4112 otherwise; other directions
		// are kept.
		if (unit.stats[16] == 16388) {
			if (Game.nextRandom() % 2 == 0) {
				unit.stats[16] = 1032;
				return;
			}
			unit.stats[16] = 4112;
		}
	}

	private static void restoreDirection(Unit unit) {
		// Puts back the direction saved when state 12 was entered and clears slots 22, 23 and 41.
		unit.stats[16] = unit.stats[41];

		unit.stats[22] = -1;
		unit.stats[23] = -1;
		unit.stats[41] = 0;
	}

	private static void clearFlags2(Unit unit) {
		// Resets to bit 0 only when bit 8 or 0x10 is set; otherwise the flags are left as they
		// are.
		if ((unit.stats[31] & 8) != 0 || (unit.stats[31] & 0x10) != 0 || (unit.stats[31] & 8) != 0) {
			unit.stats[31] = 0;

			unit.stats[31] |= 1;
		}
	}

	// Picks one of the unit's attacks that fits at its position, weighted by the attack's weight.
	private static boolean chooseAttack(Unit unit, Unit[] others, int param) {
		int validMask = 0;
		int totalWeight = 0;
		int type = unit.stats[3];
		for (int attack = 0; attack < Game.attackTable[type].length; attack++) {
			int left = 0;
			int top = 0;
			short width = 0;
			short height = 0;
			short originX = Game.unitOrigins[type][0];
			int centerX = (unit.sprite.x >> 14) + originX;
			int centerY = (unit.sprite.y >> 14) + Game.unitOrigins[type][1];
			short attackLength = Game.attackTable[type][attack][2];
			short attackWidth = Game.attackTable[type][attack][3];
			short offsetX = Game.attackTable[type][attack][0];
			short offsetY = Game.attackTable[type][attack][1];
			// Lays the attack rectangle along the facing: for 258 and 16388 its length runs
			// vertically, for 1032 and 4112 horizontally. Any other value leaves a zero-size
			// rectangle at 0,0.
			switch (unit.stats[16]) {
			case 258:
				left = centerX - (attackWidth >> 1);
				top = centerY + originX - offsetX - attackLength;
				width = attackWidth;
				height = attackLength;
				break;

			case 1032:
				left = centerX + originX - offsetX - attackLength;
				top = (unit.sprite.y >> 14) + offsetY;
				width = attackLength;
				height = attackWidth;
				break;

			case 4112:
				left = (unit.sprite.x >> 14) + offsetX;
				top = (unit.sprite.y >> 14) + offsetY;
				width = attackLength;
				height = attackWidth;
				break;

			case 16388:
				left = centerX - (attackWidth >> 1);
				top = centerY - originX + offsetX;
				width = attackWidth;
				height = attackLength;
				break;

			default:
				break;
			}
			if (hitUnitsInRect(unit, others, param, left, top, width, height, false)) {
				// One bit per attack index, so the mask holds at most 32 attacks.
				validMask |= 1 << attack;
				totalWeight += Game.attackTable[type][attack][8];
			}
		}
		if (totalWeight != 0) {
			// The roll runs from 0 to totalWeight inclusive. The first valid attack whose running
			// total reaches the roll wins, e.g. weights 3 and 5 give total 8: rolls 0 to 3 pick
			// the first, 4 to 8 the second.
			int roll = Game.nextRandom() % (totalWeight + 1);
			int accumulated = 0;
			for (int attack = 0; attack < 32; attack++) {
				if ((validMask & 1 << attack) != 0) {
					if (Game.attackTable[type][attack][8] + accumulated >= roll) {
						unit.stats[42] = attack;
						return true;
					}
					accumulated += Game.attackTable[type][attack][8];
				}
			}
		}
		return false;
	}

}
