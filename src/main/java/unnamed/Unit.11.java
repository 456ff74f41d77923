package unnamed;

import javax.microedition.lcdui.Graphics;

final class Unit {
	private static boolean tryMoveWithFallback(Unit unit1, Unit[] units, int count, boolean r) {
		int i = direction;
		int bestDir = 0;
		boolean blocked = checkDirectionBlocked(unit1, direction, units, count);
		boolean check = tryMove(unit1, units, count, r);

		//查找同层中正对着的类型21单位
		int k = unit1.stats[12];
		boolean nearPiece = false;
		for (int j = grid[unit1.stats[12]].length - 1; j >= 0; j--) {
			if (grid[k][j] != null && grid[k][j].kind == 21 &&
				isFacing(unit1, grid[k][j])) {
				nearPiece = true;
				break;
			}
		}

		if (!blocked && !nearPiece || !check) {
			//以反方向检测
			cycleInput();
			boolean reverseBlocked = checkDirectionBlocked(unit1, direction, units, count);
			cycleInput();
			boolean turned = false;
			if (reverseBlocked && (turned = tryMoveTo(unit1, units, count, 5))) {
				enterState(5);
				finishMove(unit1);
			}

			//移动方向无效下尝试查找有效朝向
			if (!(reverseBlocked && turned) &&
				Game.mode == 0) {
				// 0x1418 is 0x1010|0x408, the horizontal pair, so a horizontal move falls back to
				// the vertical codes, and the reverse.
				if ((direction & 0x1418) != 0) {
					if (checkDirectionBlocked(unit1, 0x102, units, count)) {
						bestDir = 0x102;
					}
					else if (checkDirectionBlocked(unit1, 0x4004, units, count)) {
						bestDir = 0x4004;
					}
				}
				else if ((direction & 0x4106) != 0) {
					if (checkDirectionBlocked(unit1, 0x1010, units, count)) {
						bestDir = 0x1010;
					}
					else if (checkDirectionBlocked(unit1, 0x408, units, count)) {
						bestDir = 0x408;
					}
				}
				if (bestDir != 0) {
					direction = bestDir;
					if (check = tryMove(unit1, units, count, r)) {
						setInput(bestDir);
						updateSpriteFrame(unit1.sprite, -1);
					}
					else {
						// Restores the direction saved on entry when the alternative also fails.
						direction = i;
					}
				}
			}
		}
		return check;
	}

	/**
	 * 以指定方向检测是否正对着类型5的单位
	 */
	private static boolean checkDirectionBlocked(Unit unit, int dir, Unit[] units, int count) {
		boolean bool = false;
		int i = direction;
		direction = dir;

		int j = 0;
		while (j < count) {
			bool = (units[j] != null) &&
				(units[j].kind == 5) &&
				(isFacing(unit, units[j]));
			if (bool) {
				break;
			}
			j++;
		}

		direction = i;
		return bool;
	}

	private static boolean isFacing(Unit unit1, Unit unit2) {
		if (canMoveOnFoot(unit2))
			if (direction == directionTowards(unit1, unit2))
				return true;
		return false;
	}

	/** 按两条对角线划分区域, 求unit2相对unit1所在的方向 */
	private static int directionTowards(Unit unit1, Unit unit2) {
		int i1 = Game.offsets[stage][0] << 14;
		int i2 = Game.offsets[stage][1] << 14;
		int i3 = unit1.sprite.x + i1;
		int i4 = unit1.sprite.y + i2;

		int n = unit2.sprite.x;
		int i5 = unit2.sprite.y;
		if (unit2.kind == 5) {
			int i6 = 0;
			if (Game.mode == 2) {
				i6 = 1;
			}
			int i7 = Game.unitBoxes[unit2.stats[3]][i6][0] + (Game.unitBoxes[unit2.stats[3]][i6][2] >> 1) << 14;
			int i8 = Game.unitBoxes[unit2.stats[3]][i6][1] + (Game.unitBoxes[unit2.stats[3]][i6][3] >> 1) << 14;

			n += i7;
			i5 += i8;
		}
		else if (unit2.kind == 21) {
			n += (unit2.stats[2] << 4 >> 1) << 14;
			i5 += (unit2.stats[3] << 4 >> 1) << 14;
		}

		int i7 = i4 - i3;
		int i8 = i4 + i3;
		if (i5 >= n + i7) {
			if (i5 >= -n + i8) {
				return 0x4004;
			}
			return 0x408;
		}
		if (i5 >= -n + i8) {
			return 0x1010;
		}
		return 0x102;
	}

	/**
	 * Four direct keys map to combined codes: 0x102|0x1010 = 0x1112, 0x102|0x408 = 0x50a,
	 * 0x4004|0x408 = 0x440c, 0x4004|0x1010 = 0x5014. Otherwise one vertical and one horizontal
	 * code are ORed. Input mode 2 yields only 0x408 or 0x1010, and other modes yield 0.
	 */
	static int keysToDirection(int k) {
		int i = 0;
		if (Game.mode == 0) {
			if ((k & 0x200) != 0) {
				i = 0x1112;
			}
			else if ((k & 0x80) != 0) {
				i = 0x50a;
			}
			else if ((k & 0x2000) != 0) {
				i = 0x440c;
			}
			else if ((k & 0x8000) != 0) {
				i = 0x5014;
			}
			else {
				if ((k & 0x102) != 0)
					i = 0x102;
				else if ((k & 0x4004) != 0)
					i = 0x4004;
				if ((k & 0x408) != 0)
					i |= 0x408;
				else if ((k & 0x1010) != 0)
					i |= 0x1010;
			}
		}
		else if (Game.mode == 2) {
			if ((k & 0x408) != 0)
				i = 0x408;
			else if ((k & 0x1010) != 0)
				i = 0x1010;
		}
		return i;
	}

	/**
	 * Returns false once the animation has finished and an action has been queued, and true while
	 * it still plays.
	 */
	private static boolean checkAnimationDone(Unit unit) {
		if (unit.sprite.checkFinished()) {
			if (facing == 0) {
				queueAction(waitTicks, unit);
			}
			else if (facing == 1) {
				queueAction(waitTicks, unit);
			}
			else if (facing == 2) {
				queueAction(waitTicks, unit);
			}
			else if (facing == 3) {
				queueAction(waitTicks, unit);
			}
			return false;
		}
		return true;
	}

	/**
	 * 检测按键
	 */
	private static boolean handleInput(Unit unit1, Unit[] units, int count, int forcedDir) {
		int k = keysToDirection(Game.inputHeld & 0xf79e);

		// The focus timer allocated in tryAction is released after 1000 ms.
		if (focusIndex >= 0 &&
			Game.hasElapsed(focusIndex, 1000)) {
			Game.stopTimer(focusIndex);
			focusIndex = -1;
		}

		Unit unit2;
		if ((Game.inputPressed & 0x820) != 0 &&
			(unit2 = findNearby(unit1)) != null) {
			startSequence(1, 1, unit2);
		}

		// A move key pressed along the current direction tries to attach a piece before any other
		// input is handled.
		if (k != 0 && (k & direction) != 0 && tryAttachPiece(unit1, units, count)) {
			queueAction(24, unit1);
			return false;
		}

		if (forcedDir != 0) {
			if (direction != forcedDir) {
				setInput(forcedDir);
				updateSpriteFrame(unit1.sprite, -1);
			}
		}
		else if (Game.checkKeyTimed(0x820, 300)) {
			if (focusIndex >= 0 && tryAttachPiece(unit1, units, count)) {
				queueAction(24, unit1);
			}
			else if (Game.pointedUnit == null) {
				tryMoveWithFallback(unit1, units, count, false);
				player = findRegisteredTarget(unit1);
				if (activeSlot2 == 0 && player != null) {
					queueAction(12, unit1);
				}
				else {
					finishMove(unit1);
				}
			}
			else if (Game.pointedUnit.kind == 16) {
				Game.onTapUnit(Game.pointedUnit);
			}
			else if (Game.pointedUnit.kind == 61) {
				handleEvent(0, Game.pointedUnit);
			}
			else if (Game.pointedUnit.kind == 13) {
				Unit unit3 = Game.pointedUnit;
				Unit unit1_temp = unit1;
				Unit unit3_temp = unit3;

				activeUnit = unit3;
				attackCount = 0;
				frameIndex2 = 0;
				initPhase();
				int dir = direction;
				int pos = 0;
				int ll1 = 0;
				int ll2 = 0;
				//将单位位置限制在目标的范围内
				if ((dir & 0x1418) != 0) {
					ll1 = unit3_temp.sprite.y >> 14;
					ll2 = unit3_temp.stats[3] << 4;
					pos = (unit1_temp.sprite.y >> 14) - offsetY;
					if (pos <= ll1) {
						unit1_temp.sprite.setY(ll1 + offsetY);
					}
					else if (pos + height >= ll1 + ll2) {
						unit1_temp.sprite.setY(ll1 + ll2 - height + offsetY);
					}
				}
				else if ((dir & 0x4106) != 0) {
					ll1 = unit3_temp.sprite.x >> 14;
					ll2 = unit3_temp.stats[2] << 4;
					pos = (unit1_temp.sprite.x >> 14) - offsetX2;
					if (pos <= ll1) {
						unit1_temp.sprite.setX(ll1 + offsetX2);
					}
					else if (pos + width >= ll1 + ll2) {
						unit1_temp.sprite.setX(ll1 + ll2 - width + offsetX2);
					}
				}
				changeState(21, 0, unit1_temp);
			}
			else {
				Game.runScript(Game.pointedUnit.stats[6]);
			}
		}
		else if ((Game.keysReleased & 0x820) != 0 &&
				Game.hasSelection()) {
			Game.focusUnit(unit1, stage);
		}
		else {
			return false;
		}
		return true;
	}

	private static void startMove(Unit unit, int dir) {
		// setInput may change frameIndex2, so it is saved and put back. frameIndex2 must stay in
		// 0..3 to index delays and sizes.
		int k = frameIndex2;
		setInput(dir);
		frameIndex2 = k;
		gauge = delays[frameIndex2] << 14;
		int i = 0;
		if (frameIndex2 > 0) {
			// Anchor offset in pixels: frameIndex2 = 2 gives sizes[1] = 3, so 3*16 = 48 pixels,
			// shifted into fixed point.
			i = (sizes[frameIndex2 - 1] << 14) << 4;
		}
		switch (direction) {
			case 0x4004:
				anchorY = Game.player.sprite.y - i;
				anchorX = Game.player.sprite.x;
				break;
			case 0x1010:
				anchorY = Game.player.sprite.y;
				anchorX = Game.player.sprite.x - i;
				break;
			case 0x408:
				anchorY = Game.player.sprite.y;
				anchorX = Game.player.sprite.x + i;
				break;
			case 0x102:
				anchorY = Game.player.sprite.y + i;
				anchorX = Game.player.sprite.x;
		}
		if (frameIndex2 >= 2) {
			if (phase != 2) {
				queueAction(2, unit);
			}
			else {
				updateSpriteFrame(unit.sprite, -1);
			}
		}
		else {
			queueAction(1, unit);
		}
	}

	private static void chooseAction(Unit unit, Unit[] units, int count) {
		if (activeSlot2 == -1) {
			if (lastAction == 7) {
				startPhase(unit, 0);
			}
			else {
				queueAction(0, unit);
			}
			lastAction = -1;
		}
		else if (activeSlot2 == 1 &&
			(dirty2 ||
			(Game.keysReleased & 0x820) != 0 ||
			(Game.keysHeld & 0x820) != 0) &&
			(facing == 1 ||
			facing == 2)) {
			if (Game.hitboxes[stage][activeSlot2][11 + facing] == 2 &&
				(Game.keysReleased & 0x820) != 0) {
				Unit[] units2 = units;
				Unit unit2 = unit;
				int count2 = count;
				Game.stopTimer(menuSlot);
				menuSlot = -1;
				dispatchMove(unit2, units2, count2, false, true, 3);
			}
			else if (Game.hitboxes[stage][activeSlot2][11 + facing] == 2 &&
				dirty2 &&
				Game.timerValue(menuSlot) > 300) {
				retryMove(unit, units, count);
			}
			else if (!dirty2 && (Game.keysHeld & 0x820) != 0) {
				// The menu timer is allocated on the first hold and reset on later holds, so only
				// one slot is ever kept.
				dirty2 = true;
				if (menuSlot < 0)
					menuSlot = Game.startTimer();
				else {
					Game.resetTimer(menuSlot);
				}
			}
		}
		else if (activeSlot2 == 0 &&
			!dirty2 &&
			combo < 2) {
				if ((Game.keysHeld & 0x820) != 0)
					dirty2 = true;
		}
		else if (activeSlot2 == 7) {
			if (!dirty2 && (Game.keysReleased & 0x820) != 0)
				dirty2 = true;
		}
		else if (activeSlot2 == 8) {
			Game.clearAll();
		}
		else if (!dirty2 &&
			(facing == 2 || activeSlot2 == 5)) {
			if ((Game.keysHeld & 0x820) != 0) {
				dirty2 = true;
			}
			else if ((Game.inputPressed & 0x1418) != 0) {
				setInput(keysToDirection(Game.inputPressed & 0x1418));
				updateSpriteFrame(unit.sprite, -1);
				queueAction(1, unit);
			}
		}
	}

	private static void beginTurn() {
		dirty2 = false;
		facing = findNextDirection(-1);

		// The play timer is reused if one is already held.
		if (Game.hitboxes[stage][activeSlot2][11 + facing] == 2) {
			if (playSlot > -1) {
				Game.resetTimer(playSlot);
			}
			else {
				playSlot = Game.startTimer();
			}
		}
	}

	private static void tryAction(Unit unit, int i) {
		if (!dirty) {
			if ((i & direction) != 0) {
				return;
			}
			if (Game.hasElapsed(heldSlot, 0)) {
				queueAction(3, unit);
				return;
			}
			if (i != 0) {
				startMove(unit, i);
				return;
			}
		}
		focusIndex = Game.startTimer();
		queueAction(0, unit);
	}

	static void refresh() {
		pushSlot();
		showFacingIcon();
	}

	private static void showFacingIcon() {
		switch (direction) {
		case 0x102:
			Game.hudSprites[10].reset(8);
			break;
		case 0x408:
			Game.hudSprites[10].reset(10);
			break;
		case 0x1010:
			Game.hudSprites[10].reset(11);
			break;
		case 0x4004:
			Game.hudSprites[10].reset(9);
		}
	}

	/**
	 * Input is capped at 96. Dividing by 700 before multiplying by 1000 keeps the product small:
	 * 96<<14 = 1572864, /700 = 2246, *1000 = 2246000.
	 */
	private static void setGauge(int i) {
		if (i > 96)
			i = 96;
		gauge = ((i << 14) / 700) * 1000;
	}

	static void startSlide(Unit unit, int dx, int dy) {
		highScore = 0;
		accumulator2 = 0;
		accelX = 0;
		accelY = 0;

		boxWidth = dx;
		accumulator = dy;
		if (boxWidth > 0) {
			changeState(25, 5, unit);
		}
		else {
			changeState(25, 0, unit);
		}
	}

	private static void resetMotion() {
		accelX = 0;
		accelY = 0;
		highScore = 0;
		accumulator2 = 0;
		dragStartY = -1;
		lastTarget = null;
	}

	private static void computeAcceleration() {
		int i = 0 - accumulator;
		// Start speed that covers the distance in 300 ms, and the deceleration that brings it to
		// zero over the same 300 ms.
		accumulator2 = (1000 * i << 1) / 300 << 14;
		accelY = (0 - accumulator2) / 300 * 1000;
		if (boxWidth > 0) {
			// 1638400 is 100 in fixed point. accelX = 2*dx/t^2 - 2*v0/t with t = 900 ms, so the
			// horizontal travel ends at dx.
			highScore = 1638400;
			accelX = (boxWidth << 1) * 1000000 / 900 / 900 - ((highScore >> 14 << 1) * 1000) / 900;
			accelX <<= 14;
			// The 0x408 bit mirrors both the horizontal start speed and its acceleration.
			if ((direction & 0x408) != 0) {
				highScore = 0 - highScore;
				accelX = 0 - accelX;
			}
		}
	}

	private static void computeBrake() {
		// Game.frameDelay must stay below 600, or the divisor becomes zero. Acceleration is
		// 2*d/t^2, where t is in milliseconds. With accumulator 30 and no delay, 60000000/600/600
		// = 166 before the shift.
		int i = 600 - (int) Game.deltaTime;
		accumulator2 = 0;
		int value = accumulator << 1;
		value *= 1000000;
		accelY = value / i / i;
		accelY <<= 14;
	}

	static void runState(Unit unit) {
		if (facing == 90) {
			int i = 0;
			if (isInBoundsWithRadius(unit, 8192)) {
				facing = 0;
				Game.hudSprites[24].reset(1);
				Game.hudSprites[24].setPosition(unit.sprite.x >> 14, unit.sprite.y >> 14);
				Game.beginPose(Game.hudSprites[24], 0, true, null);
				i = Game.getFrameFor(direction) + 187;
			}
			else if (isOnPassableTile(unit.sprite)) {
				facing = 1;
				i = Game.getFrameFor(direction) + 208;
			}
			else if (getStatValue(unit, 0) > 0) {
				facing = 1;
				i = Game.getFrameFor(direction) + 212;
			}
			else {
				facing = 1;
				i = Game.getFrameFor(direction) + 187;
			}
			placeSprite(unit, i, 0);
		}

		// Facing 0 and 1 play the intro animation, then move to 3 and 2. Those wait for 1000 on
		// the slot before setting action 4.
		switch (facing) {
		// Falls through into case 1 after advancing sprite 24.
		case 0:
			Game.hudSprites[24].advance();
		case 1:
			unit.update();
			if (unit.sprite.checkFinished()) {
				pushSlot();
				if (facing == 0) {
					facing = 3;
				}
				else {
					facing = 2;
				}
			}
			break;
		case 2:
		case 3:
			if ((peekSlot() << 14) >= 1000 << 14) {
				unit.sprite.setPosition(120, 160);
				pushSlot();
				setAction(4, unit, true);
				Game.playSound(0);
			}
			else {
				unit.update();
			}
			break;
		case 4:
			unit.update();
			if (unit.sprite.checkFinished()) {
				setAction(5, unit, true);
				Game.showOverlay(8, true);
				pushSlot();
				AnimatedSprite sprite = Game.hudSprites[17];
				sprite.setSprite(unit.sprite.sprite);
				sprite.x = unit.sprite.x;
				sprite.y = unit.sprite.y;
				sprite.reset(195);
			}
			break;
		case 5:
			Game.hudSprites[17].advance();
			unit.update();
			break;
		case 6:
			Game.hudSprites[17].advance();
			unit.update();
			if (unit.sprite.checkFinished()) {
				queueAction(0, Game.player);
				Game.setPaused(false);
				Game.switchScreen(4);
			}
			break;
		case 7:
			Game.hudSprites[17].advance();
			unit.update();
			if (unit.sprite.checkFinished()) {
				Game.setPaused(true);
			}
			break;
		}
	}

	static void renderState(Graphics g) {
		int j = peekSlot() << 14;
		int i;

		switch (facing) {
		case 0:
		case 1:
			//按时间渐变的遮罩
			int duration = Game.player.sprite.totalDuration() * 1000 / 13;
			if (j > duration << 14) {
				j = duration << 14;
			}
			// Elapsed time over duration scaled to 0..127 and placed in the top byte of the
			// colour. At half the duration, j/duration = 8192, which gives 63.
			i = (j / duration * 100) * 127 / 100 >> 14 & 0xff;
			Game.setColor(i << 24);
			Game.fillRect(g, 0, 0, 240, 320);
			if (facing == 0) {
				Game.hudSprites[24].paint(g);
				return;
			}
			Game.player.render(g, true);
			return;
		case 2:
			Game.player.render(g, true);
			break;
		case 3:
			break;
		case 5:
			Game.hasElapsed(heldSlot, 76);
			// Clip is saved and restored so that only this frame is limited to the menu height.
			final int clipX = g.getClipX();
			final int clipY = g.getClipY();
			final int clipWidth = g.getClipWidth();
			final int clipHeight = g.getClipHeight();
			g.clipRect(0, 0, 240, Game.getMenuHeight(8, 5));
			Game.hudSprites[17].paint(g);
			Game.player.sprite.paint(g);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			return;
		case 6:
		// Falls through on purpose: states 6 and 7 paint sprite 17, then the scene sprite, as
		// state 4 does.
		case 7:
			Game.hudSprites[17].paint(g);
		case 4:
			Game.player.sprite.paint(g);
		default:
			return;
		}
		if (j > 1000 << 14) {
			j = 1000 << 14;
		}
		// Same scale plus 128, so this shade runs from 128 to 255.
		i = ((j / 1000 * 100) * 127 / 100 >> 14) + 128 & 0xff;
		Game.setColor(i << 24);
		Game.fillRect(g, 0, 0, 240, 320);
	}

	/** 检测单位脚下一行的图块是否可通行 */
	private static boolean isPathClear(Unit unit, int mode, boolean r) {
		int k = unit.sprite.x >> 14;
		k -= offsetX2;
		int row = unit.sprite.y >> 14;
		row -= offsetY;

		// Samples the row 8 pixels below the unit's bottom edge. Steps of 15 then 16 test x = k,
		// k+15, k+31 and so on, below k + width.
		row += height + 8;
		boolean flag = true;
		for (int i1 = k; i1 < k + width; i1 += i1 == k ? 15 : 16) {
			flag = Game.hasTileFlag(i1, row, 512);
			// Unless r is set, a tile blocked under mask 512 still passes when it is not free
			// under limit.
			if (!r &&
				!flag) {
				flag = !Game.hasTileFlag(i1, row, limit);
			}
			if (!flag) {
				break;
			}
		}

		return flag;
	}

	/**
	 * Returns true whatever the phase. The action is queued only in phase 19 after the animation
	 * ends.
	 */
	private static boolean checkFinishState19(Unit unit) {
		if (phase == 19) {
			if (unit.sprite.checkFinished()) {
				queueAction(0, unit);
			}
			return true;
		}
		return true;
	}

	private static boolean checkFinishState23(Unit u) {
		if (phase == 23) {
			if (u.sprite.checkFinished()) {
				queueAction(0, u);
			}
			return true;
		}
		return true;
	}

}
