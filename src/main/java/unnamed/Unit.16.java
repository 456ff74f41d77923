package unnamed;

final class Unit
{
	/**
	 * Moves every unit once per call. The array must hold no null entries.
	 */
	static void updateAll(Unit[] units)
	{
		for (int i = 0; i < units.length; i++)
		{
			moveToTarget(units[i]);
		}
	}

	/**
	 * Snaps the sprite onto its current route node (stats[3]) before deciding where to head next.
	 */
	private static void moveToTarget(Unit unit)
	{
		int index, x, y;
		index = unit.stats[3];
		x = Game.getPathValue(index, 0);
		y = Game.getPathValue(index, 1);
		unit.sprite.setX(x);
		unit.sprite.setY(y);
		advanceRoute(unit, unit.stats[3]);
	}

	/**
	 * Route state lives in stats[10]: 1 means arrived, 2 means heading to the node's next link, 3
	 * means heading to its alternate link, and 4 means pausing. Node fields 2, 6 and 3 are the
	 * next link, the alternate link and the pause length.
	 */
	private static void advanceRoute(Unit unit, int index)
	{
		int j, k, l;
		boolean flag;
		j = Game.getPathValue(index, 2);
		k = Game.getPathValue(index, 6);
		l = Game.getPathValue(index, 3);
		flag = true;
		unit.stats[11] = index;
		// state 3 follows the route backwards: next and alternate node swap roles
		switch (unit.stats[10])
		{
		case 3:
			j = k;
			k = Game.getPathValue(index, 2);
			flag = false;
			break;
		}
		switch (unit.stats[10])
		{
		case 2:
		case 3:
			// A node that links to itself ends the route. The unit stops there as arrived.
			if (index == j)
			{
				unit.stats[10] = 1;
				unit.stats[12] = index;
				return;
			}

			// With no distinct next link (-1 or equal to the alternate), the unit turns round. The
			// state flips between 2 and 3 and it heads for the alternate node.
			if (j == k || j == -1)
			{
				unit.stats[10] = (flag ? 3 : 2);
				unit.stats[12] = k;
			}
			else
			{
				unit.stats[12] = j;
			}
			// Node coordinates are whole pixels. Shifting by 14 turns them into the 14-bit
			// fixed-point units that sprite positions use.
			Game.aimAt(unit, Game.getPathValue(unit.stats[12], 0) << 14,
					Game.getPathValue(unit.stats[12], 1) << 14, 14, 15, 0);

			// A positive pause length parks the unit in state 4 after the move is issued, with a
			// timer in stats[13].
			if (l > 0)
			{
				unit.stats[10] = 4;
				unit.stats[13] = Game.startTimer();
			}
			break;

		case 4:
			if (Game.hasElapsed(unit.stats[13], l))
			{
				Game.stopTimer(unit.stats[13]);
				unit.stats[13] = -1;
				// When the pause ends, the unit resumes in the direction that matches the node it
				// was sent to.
				if (unit.stats[12] == j)
				{
					unit.stats[10] = 2;
				} else
				{
					unit.stats[10] = 3;
				}
			}
			break;
		}
	}

	/**
	 * Only the first 10 values of ai are copied, so ai needs at least 10 entries or arraycopy
	 * throws.
	 */
	static Unit spawn(int i, int j, int ai[])
	{
		int ai1[] = new int[10];
		System.arraycopy(ai, 0, ai1, 0, ai1.length);
		return new Unit(-1, 10, i, j, ai1);
	}

	static boolean isFinished(Unit unit)
	{
		return Game.isAnimationDone(Game.objects[unit.stats[0]].sprite);
	}

	static boolean hasBounds(Unit unit)
	{
		return Game.isSpriteActive(Game.objects[unit.stats[0]].sprite);
	}

	static boolean isWaiting(Unit unit)
	{
		if (unit.stats[9] > 0)
			return true;
		return false;
	}

	private static boolean isIdle2(Unit unit)
	{
		if (unit.stats[9] > 0)
			return false;
		return true;
	}

	private static void updateCollision(Unit unit)
	{
		if (unit.stats[9] > 0)
			return;
		if (unit.stats[16] > 0)
		{
			Unit owner;
			owner = Game.objects[unit.stats[0]];
			int n = Game.hitboxCount(owner.sprite);
			for (int i = 0; i < n; i++)
			{
				int ai[];
				ai = Game.hitbox(owner.sprite, i);
				ai[0] += owner.sprite.x >> 14;
				ai[1] += owner.sprite.y >> 14;
				applyToAll(ai[0], ai[1], ai[2], ai[3], unit);
			}

			if (owner.sprite.checkFinished())
			{
				unit.stats[16] = 0;
			}
		}
	}

	private static void resetFlags(Unit unit)
	{
		unit.stats[1] = 0;
		unit.stats[1] |= 0x1;
	}

	static void resetAll(Unit units[])
	{
		for (int i = 0; i < units.length; i++)
		{
			Unit item;
			item = units[i];
			item.stats[13] = 1;
			item.stats[14] = 2;
			item.stats[15] = -1;
			item.sprite.resetTo(item.stats[10], -1);
		}
	}

	static boolean isActive(Unit unit)
	{
		boolean flag = false;
		if (unit.stats[14] != 0)
			flag = true;
		return flag;
	}

	/**
	 * stats[14] is 0 for idle, 1 for charging with a timer in stats[15], and 2 for fully charged.
	 * Event 1 starts charging, event 0 releases and event 2 marks the charge full. The method
	 * returns true for every event.
	 */
	private static boolean handleEvent(int i, Unit unit)
	{
		switch (unit.stats[14])
		{
		case 0:
			switch (i)
			{
			case 1:
				unit.stats[14] = 1;
				unit.stats[15] = Game.startTimer();
				break;
			}
			break;

		case 1:
		case 2:
			switch (i)
			{
			case 0:
				Unit source;
				source = unit;
				int j = unit.stats[9];
				int k = 0;

				k = getStatMax(Game.player, j) >> 14;
				int l = 0;

				switch (j)
				{
				default:
					break;

				case 0:
					l = 60;
					break;

				case 1:
					l = 15;
					break;

				case 2:
					l = 15;
					break;
				}
				// k1 is the full batch: the stat maximum in pixels divided by the per-type
				// divisor.
				int k1 = k / l;
				k = 0;

				// how many to release: scaled by elapsed time while charging, all at once otherwise
				switch (source.stats[14])
				{
				case 0:
					k = 0;
					break;

				// Scales the batch by elapsed time over stats[8], all in 14-bit fixed point. With
				// k1=4, stats[8]=100 and 50 elapsed, i2=(100<<14)/50=32768, so k=(4<<14)/32768=2.
				// The checks on l1 and i2 keep both divisions away from zero.
				case 1:
					int i1 = source.stats[8] << 14;
					int l1 = Game.timerValue(source.stats[15]);
					int i2 = 0;
					if (l1 > 0)
						i2 = i1 / l1;
					if (i2 > 0)
						k = (k1 << 14) / i2;
					break;

				case 2:
					k = k1;
					break;
				}
				if (k > 0)
				{
					for (int j1 = 0; j1 < k; j1++)
						spawnUnit(source.sprite.x >> 14, source.sprite.y >> 14, j);

				}
				unit.stats[14] = 0;
				if (unit.stats[15] >= 0)
				{
					Game.stopTimer(unit.stats[15]);
					unit.stats[15] = -1;
				}
				// After a release, stats[14] is 0 and the timer is freed, so a second release
				// spawns nothing.
				unit.sprite.resetTo(unit.stats[11], -1);
				break;

			case 2:
				unit.stats[14] = 2;
				if (unit.stats[15] >= 0)
				{
					Game.stopTimer(unit.stats[15]);
					unit.stats[15] = -1;
				}
				unit.sprite.resetTo(unit.stats[10], -1);
				break;
			}
			break;
		}
		return true;
	}

	static Unit[] createUnits()
	{
		// Each pool entry starts free (stats[0]=0), with stats[1] and stats[5] at -1 meaning no
		// timer is running.
		Unit[] units = new Unit[15];
		for (int i = 0; i < 15; i++)
		{
			int[] ai = new int[11];
			ai[0] = 0;
			ai[1] = -1;
			ai[5] = -1;
			ai[3] = 0;
			units[i] = new Unit(-1, 302, 0, 0, ai);
		}

		return units;
	}

	static void anyFlagged()
	{
		boolean flag = false;
		// Stops at the first flagged entry, so handleFlagged runs at most once per call.
		for (int i = 0; i < Game.effectPool.length && !flag; i++)
		{
			if (Game.effectPool[i].stats[0] == 1 && Game.effectPool[i].stats[1] < 0
					&& (Game.effectPool[i].stats[6] & 0x10) != 0)
				flag = true;
		}

		if (flag)
			Game.handleFlagged();
	}

	static void removeUnit(int i)
	{
		clearUnit(Game.effectPool[i]);
	}

	/**
	 * Marks the slot free, drops its buffer, stops both slot timers and releases any reserved
	 * cell. That makes the slot reusable by allocUnit.
	 */
	private static void clearUnit(Unit unit)
	{
		unit.stats[0] = 0;
		unit.sprite.sprite = null;
		unit.stats[3] = 0;
		if (unit.stats[1] >= 0)
		{
			Game.stopTimer(unit.stats[1]);
			unit.stats[1] = -1;
		}
		if (unit.stats[5] >= 0)
		{
			Game.stopTimer(unit.stats[5]);
			unit.stats[5] = -1;
		}
		setTarget(unit, null);
	}

	/**
	 * stats[10] holds the reserved slot index, or -1 for none. The old reservation is always
	 * removed from cellGrid before a new one is taken, so a unit never holds two cells.
	 */
	private static void setTarget(Unit unit, Unit target)
	{
		if (unit.stats[10] >= 0)
		{
			Unit slot = Game.activeUnits[unit.stats[10]];
			Unit self = unit;
			int i = slot.stats[20];
			int j;
			// Scans the row from its end and clears only the entry that is this exact unit.
			for (j = cellGrid[i].length - 1; j >= 0; j--)
			{
				if (cellGrid[i][j] != null && cellGrid[i][j] == self)
					break;
			}

			if (j >= 0)
				cellGrid[i][j] = null;
			unit.stats[10] = -1;
		}
		if (target != null)
		{
			unit.stats[10] = target.stats[20];
			addToCellSlot(unit, target.stats[20]);
		}
	}

	static int addUnit(AnimatedSprite sprite, int i, int j, int k)
	{
		int l = allocUnit(sprite.sprite, i, sprite.x, sprite.y, -1, false, false,
				-1, 0, j, k, 1);
		Game.effectPool[l].sprite.reset(i);
		return l;
	}

	private static int allocUnit(TileMapRenderer buffer, int i, int j, int k, int i1,
			boolean flag, boolean flag1, int j1, int k1, int i2, int j2, int i3)
	{

		// take the first free slot; when the pool is full, recycle slots in turn
		int j3;
		// The scan covers the first 15 pool entries. If none has stats[0]==0, the cursor picks the
		// next entry in turn and overwrites it, wrapping at the pool length.
		int k3 = -1;
		for (j3 = 0; j3 < 15; j3++)
		{
			if (Game.effectPool[j3].stats[0] != 0)
				continue;
			k3 = j3;
			break;
		}

		j3 = k3;
		if (k3 < 0)
		{
			if (cursor >= Game.effectPool.length)
				cursor = 0;
			j3 = cursor;
			cursor++;
		}
		Game.effectPool[j3].stats[10] = -1;
		Game.effectPool[j3].stats[0] = 1;
		Game.effectPool[j3].setTexture(buffer);
		Game.effectPool[j3].sprite.resetTo(i, 0);
		if (!flag1)
		{
			Game.syncSprite(Game.effectPool[j3].sprite);
		}

		Game.effectPool[j3].sprite.x = j;
		Game.effectPool[j3].sprite.y = k;
		Game.effectPool[j3].stats[9] = i3;
		if (flag)
		{
			Game.effectPool[j3].stats[3] = 1;
		} else
		{
			Game.effectPool[j3].stats[3] = 0;
		}

		// A recycled slot may still own a timer. It is stopped before a new one is started so the
		// old handle is not lost.
		if (Game.effectPool[j3].stats[1] >= 0)
		{
			Game.stopTimer(Game.effectPool[j3].stats[1]);
			Game.effectPool[j3].stats[1] = -1;
		}
		if (i1 > 0)
		{
			Game.effectPool[j3].stats[1] = Game.startTimer();
			Game.effectPool[j3].stats[2] = i1;
		}
		if (j1 > 0)
		{
			Game.effectPool[j3].stats[5] = Game.startTimer();
			Game.effectPool[j3].stats[4] = j1;
		}
		Game.effectPool[j3].stats[6] = k1;
		Game.effectPool[j3].stats[7] = i2;
		Game.effectPool[j3].stats[8] = j2;
		return j3;
	}

	static Unit[] createBuildings(int i)
	{
		Unit[] units = new Unit[5];
		for (int j = 0; j < 5; j++)
		{
			int[] ai = new int[13];
			ai[0] = 0;
			units[j] = new Unit(i, 305, 0, 0, ai);
		}

		return units;
	}

	static boolean isAlive2(Unit unit)
	{
		if (unit.stats[0] == 1)
			return true;
		return false;
	}

	/**
	 * stats[3] drives the projectile: 0 is waiting or armed, 1 is the finishing animation, 2 is
	 * launching and 3 is flying.
	 */
	private static void updateState(Unit unit)
	{
		boolean flag3;
		if (unit.stats[0] != 1)
			return;
		unit.sprite.advance();
		switch (unit.stats[3])
		{
		case 0:
			if (unit.sprite.checkFinished())
			{
				unit.stats[3] = 1;
				unit.sprite.reset(unit.stats[2]);
				Game.playSound(21);

				return;
			}
			flag3 = false;
			Unit self;
			self = unit;
			if ((phase == 0 || phase == 1 || phase == 2)
					&& Game.screen == 7
					&& Game.gameState == 0)
			{
				int ai4[] = getBounds(Game.player);
				int ai6[] = self.sprite.getBounds();
				flag3 = Game.intersects(ai6[0], ai6[1], ai6[2] - ai6[0], ai6[3]
						- ai6[1], ai4[0], ai4[1], ai4[2], ai4[3]);
			}
			
			if (flag3)
			{
				Unit player = Game.player;
				Unit current = unit;
				if (unit.stats[3] == 0)
				{
					queueAction(15, player);
					updateSpriteFrame(player.sprite, 179);
					int l5 = directionIndex(direction);
					current.stats[3] = 2;
					current.sprite.reset(current.stats[1] + l5);
				}
				
				return;
			}
			break;

		case 1:

			if (unit.sprite.checkFinished())
			{
				unit.stats[0] = 0;
				if (unit.stats[11] >= 0)
				{
					removeFromCell(unit.frame, unit.stats[11]);
					return;
				}
			} else
			{
				int i3 = Game.hitboxCount(unit.sprite);
				if (i3 > 0)
				{
					int ai3[] = Game.hitbox(unit.sprite, 0);
					ai3[0] += unit.sprite.x >> 14;
					ai3[1] += unit.sprite.y >> 14;
					applyToAll(ai3[0], ai3[1], ai3[2], ai3[3], unit);
				}
			}
			break;

		case 2:

			if (phase == 15 && !Game.player.sprite.checkFinished())
				break;
			if (phase == 15)
			{
				updateSpriteFrame(Game.player.sprite, 183);
			}
			if (unit.stats[11] >= 0)
			{
				removeFromCell(unit.frame, unit.stats[11]);
			}
			unit.stats[4] = unit.sprite.x >> 14;
			unit.stats[5] = unit.sprite.y >> 14;
			unit.stats[6] = 0;
			unit.stats[3] = 3;
			// The launch speed 3112 is stored in 14-bit fixed point. The flight is cut short once
			// the speed drops below 327.
			unit.stats[9] = 3112;
			unit.stats[7] = direction;
			unit.stats[10] = 0;
			int j3 = directionIndex(unit.stats[7]);
			unit.sprite.reset(unit.stats[1] + j3);
			return;

		case 3:
			if (phase == 15 && Game.player.sprite.checkFinished())
			{
				queueAction(0, Game.player);
			}
			
			// fly from the start point in the stored direction, slowing down each tick
			int k3 = (int) Game.deltaTime;
			// stats[6] holds the distance travelled in fixed point. On level type 0 the speed
			// drops by 3 per frame-delta unit, so from 3112 it takes about 929 unit ticks to fall
			// under 327.
			unit.stats[6] += k3 * unit.stats[9];
			if (Game.mode == 0)
				unit.stats[9] -= k3 * 3;
			int i4 = unit.stats[5];
			int j4 = unit.stats[4];
			// Direction codes: 4112 moves +x, 1032 moves -x, 258 moves -y and 16388 moves +y. On
			// level type 2 the horizontal flights also rise along an arc.
			if (unit.stats[7] == 4112)
			{
				if (Game.mode == 2)
				{
					i4 -= Game.arcOffset(120, 45, unit.stats[6] >> 14);
				}
				j4 += unit.stats[6] >> 14;
			} else if (unit.stats[7] == 1032)
			{
				if (Game.mode == 2)
				{
					i4 -= Game.arcOffset(120, 45, unit.stats[6] >> 14);
				}
				j4 -= unit.stats[6] >> 14;
			} else if (unit.stats[7] == 258)
			{
				i4 -= unit.stats[6] >> 14;
			} else if (unit.stats[7] == 16388)
			{
				i4 += unit.stats[6] >> 14;
			}
			unit.sprite.setPosition(j4, i4);
			Unit mover = unit;
			int j1 = 1738;
			if (Game.mode == 2)
				j1 = 1674;
			boolean flag = Game.hasTileFlag(mover.sprite.x >> 14,
					mover.sprite.y >> 14, j1);
			for (int i5 = 0; i5 < Game.unitCount && !flag; i5++)
			{
				int j5 = Game.unitList[i5].kind;
				if (Game.unitList[i5] == null || Game.unitList[i5].sprite == null || j5 != 5)
					continue;
				if (!canSelect(Game.unitList[i5]))
					continue;
				int ai5[] = getBounds(Game.unitList[i5]);
				flag = Game.hitsRect(mover.sprite, ai5[0], ai5[1], ai5[2], ai5[3]);
			}

			// Blocked terrain, an overlap with a visible kind-5 object, or running out of speed
			// all switch the unit into its finishing animation.
			if (flag || unit.stats[9] < 327)
			{
				unit.stats[3] = 1;
				unit.sprite.reset(unit.stats[2]);
				if (phase == 15)
					queueAction(0, Game.player);
				Game.playSound(21);

				return;
			}
			break;
		}
	}

	/**
	 * Maps a direction code to a sprite frame offset. 4112 maps to 3, 1032 to 2 and 16388 to 1.
	 * Any other code, 258 included, maps to 0.
	 */
	private static int directionIndex(int i)
	{
		int j = 0;
		switch (i)
		{
		case 4112:
			j = 3;
			break;

		case 1032:
			j = 2;
			break;

		case 16388:
			j = 1;
			break;
		}
		return j;
	}

	static Unit createSprite(int i, int j, int k, int l, int ai[])
	{
		switch (j)
		{
		default:
			return null;

		case 62:
		{
			Unit created;
			created = new Unit(i, j, k, l, ai);
			created.growStats(4);
			return created;
		}

		case 63:
		{
			Unit created;
			created = new Unit(i, j, k, l, ai);
			created.growStats(1);
			return created;
		}
		}
	}

	static void initSprites(Unit units[])
	{
		for (int i = 0; i < units.length; i++)
			switch (units[i].kind)
			{
			case 63:
				Unit item63;
				item63 = units[i];
				item63.stats[6] = 0;
				item63.stats[13] = 2;
				item63.sprite.reset(item63.stats[8]);
				break;

			case 62:
				Unit item62;
				item62 = units[i];
				item62.stats[6] = 0;
				item62.stats[17] = 0;
				item62.stats[15] = 2;
				item62.sprite.reset(item62.stats[9]);
				item62.stats[16] = -1;
				break;
			}
	}

	static void applyMode(Unit units[], boolean flag)
	{
		for (int i = 0; i < units.length; i++)
		{
			switch (units[i].kind)
			{
			case 62:
				Unit item;
				item = units[i];
				if (item.stats[16] >= 0)
				{
					Game.stopTimer(item.stats[16]);
					item.stats[16] = -1;
				}
				break;
			}
			units[i].release(flag);
		}
	}

	static void clampSpeeds(Unit units[])
	{
		for (int i = 0; i < units.length; i++)
			units[i].stats[5] = Game.clampMax(33, units[i].stats[5]);
	}

	static void setSpeed(Unit unit, int i)
	{
		unit.stats[5] = i;
	}

	/**
	 * Reuses the running timer when there is one rather than starting a second handle.
	 */
	private static void toggleHold(Unit unit)
	{
		if (unit.stats[16] >= 0)
		{
			Game.resetTimer(unit.stats[16]);
			return;
		} else
		{
			unit.stats[16] = Game.startTimer();
			return;
		}
	}

	private static void setAction(Unit unit, int i)
	{
		unit.stats[15] = i;
		switch (i)
		{
		case 2:
			unit.sprite.reset(unit.stats[9]);
			break;

		case 0:
			unit.sprite.reset(unit.stats[11]);
			break;

		case 1:
			unit.sprite.resetTo(unit.stats[12], 0);
			break;

		case 3:
			unit.sprite.resetTo(unit.stats[10], 0);
			break;
		}
	}

	private static void setSubAction(Unit unit, int i)
	{
		unit.stats[13] = i;
		switch (i)
		{
		case 1:
			unit.sprite.resetTo(unit.stats[11], 0);
			break;

		case 3:
			unit.sprite.resetTo(unit.stats[9], 0);
			break;

		case 0:
			unit.sprite.reset(unit.stats[10]);
			break;

		case 2:
			unit.sprite.reset(unit.stats[8]);
			break;
		}
	}

	/**
	 * Appends ai[5] new members after the existing units. ai[20] records the first new index, and
	 * applyToGroup reads that range back later. Member ids start at l+1.
	 */
	static Unit[] spawnGroup(int i, Unit units[], int j, int k,
			int ai[], int l)
	{
		int i1 = units.length;
		int ai1[] = new int[13];
		Unit ai2[] = new Unit[i1 + ai[5]];
		System.arraycopy(units, 0, ai2, 0, i1);

		ai[20] = i1;
		ai1[3] = (ai[8]);
		ai1[4] = (ai[9]);
		ai1[6] = (ai[10]);
		ai1[7] = (ai[11]);
		ai1[9] = (ai[15]);
		ai1[11] = 0;
		// Indices 14 and 36 are written only after initStateArray returns, so the template must
		// come back at least 37 long.
		ai1 = initStats(ai1, true);
		ai1[14] = (7);
		ai1[8] = (ai1[14]);
		ai1[36] = i;
		// every group member gets its own copy of the state template
		for (int j1 = i1; j1 < i1 + ai[5]; j1++)
		{
			int[] gi = new int[ai1.length];
			System.arraycopy(ai1, 0, gi, 0, ai1.length);
			ai2[j1] = new Unit(++l, 5, j, k, gi);
		}
		return ai2;
	}

	/**
	 * Caps the group size at 2 and appends 7 state slots. stats[21] starts a timer here and
	 * stats[22] starts unlinked at -1.
	 */
	static int[] extendState(int ai[])
	{
		if (ai[5] > 2)
			ai[5] = 2;
		int ai1[] = new int[ai.length + 7];
		System.arraycopy(ai, 0, ai1, 0, ai.length);
		ai1[17] = 0;
		ai1[18] = 0;
		ai1[19] = 0;
		ai1[21] = Game.startTimer();
		ai1[22] = -1;
		ai1[23] = 0;
		return ai1;
	}

	static void setLink(int ai[], int i)
	{
		ai[22] = i;
	}

	static boolean isComplete(Unit unit)
	{
		if (unit.stats[19] >= unit.stats[4])
			return true;
		return false;
	}

	static void applyToGroup(Unit unit, int i)
	{
		int k = unit.stats[20];
		for (int j = k + unit.stats[5]; k < j; k++)
		{
			int l = k;

			handleSignal(Game.actors[l], i);
		}
	}

	/**
	 * Starts only while stats[17] is below stats[5] and stats[18] is below stats[4].
	 */
	static void tryStart(Unit unit)
	{
		if (unit.stats[17] >= unit.stats[5])
		{
			return;
		}
		if (unit.stats[18] >= unit.stats[4])
		{
			return;
		} else
		{
			unit.stats[0] = 1;
			scatter(unit.stats, unit.sprite.x >> 14, unit.sprite.y >> 14);
			return;
		}
	}

	static void markReady(Unit unit) { unit.stats[23] = 1; }

}
