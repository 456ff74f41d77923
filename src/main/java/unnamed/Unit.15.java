package unnamed;

import javax.microedition.lcdui.Graphics;

final class Unit
{
	static void applyAreaEffect(Unit unit, AnimatedSprite sprite, Unit[] units, int effect, int skillCat, int unitCount, boolean skipAnim) {
		int count = Game.hitboxCount(sprite);
		int[] bounds = null;
		for (int i = 0; i < count; i++)
		{
			bounds = Game.hitbox(sprite, i);
			// Sprite positions are fixed point with 14 fractional bits; for example, 81920 >> 14
			// gives pixel 5.
			int x = (sprite.x >> 14) + bounds[0];
			int y = (sprite.y >> 14) + bounds[1];
			int w = bounds[2];
			int h = bounds[3];
			// Clip the hit box to the clip rectangle
			if (unit.kind == 0 && (phase == 7 || Game.hasOverlay && Game.isSpecialStage() && stage == 1))
			{
				int x2 = x + w;
				int y2 = y + h;
				// clipW and clipH are the right and bottom edges of clipRect, not its size. If the
				// hit box lies outside clipRect, w or h ends up zero or negative.
				int clipW = clipRect[0] + clipRect[2];
				int clipH = clipRect[1] + clipRect[3];
				if (x < clipRect[0])
					x = clipRect[0];
				if (x2 > clipW)
					x2 = clipW;
				if (y < clipRect[1])
					y = clipRect[1];
				if (y2 > clipH)
					y2 = clipH;
				w = x2 - x;
				h = y2 - y;
			}
			for (int j = 0; j < unitCount; j++)
			{
				if (units[j] == null)
					continue;
				// Kind 5 units count only when canMoveOnFoot allows it, while kinds 0, 21, 62, 84
				// and 87 always count. applyToGroup does not apply this extra check to kind 5.
				if ((units[j].kind != 5 || !canMoveOnFoot(units[j]))
						&& units[j].kind != 0 && units[j].kind != 21
						&& units[j].kind != 62 && units[j].kind != 84
						&& units[j].kind != 87)
					continue;
				// getBounds returns the shared clipBuffer, so read b before the next getBounds
				// call overwrites it.
				int[] b = getBounds(units[j]);
				if (!Game.intersects(x, y, w, h, b[0], b[1], b[2], b[3]))
					continue;
				applyEffectAt(units[j], unit, effect, skillCat, x, y, w, h, skipAnim);
			}
		}
	}

	/**
	 * Fills the shared clipBuffer with x, y, width and height in whole pixels and returns it. For
	 * a kind not listed below, the buffer keeps whatever the previous call left in it.
	 */
	public static int[] getBounds(Unit unit) {
		int i = 0;
		if (Game.mode == 2)
			i = 1;
		if (unit.kind == 0)
		{
			clipBuffer[0] = (unit.sprite.x >> 14) + Game.unitBoxes[unit.stats[4]][i][0];
			clipBuffer[1] = (unit.sprite.y >> 14) + Game.unitBoxes[unit.stats[4]][i][1];
			clipBuffer[2] = Game.unitBoxes[unit.stats[4]][i][2];
			clipBuffer[3] = Game.unitBoxes[unit.stats[4]][i][3];
			// 0xb7 has bits 0, 1, 2, 4, 5 and 7 set, so only those facings shift the box. For
			// facing 3, 1 << 3 is 8 and 0xb7 & 8 is 0. For facing -1, Java masks the shift to 31,
			// and that bit is clear too.
			if (phase == 10 && (0xb7 & 1 << facing) != 0)
			{
				clipBuffer[1] += clipBuffer[3];
				if (facing == 4 || facing == 5)
				{
					if (direction == 1032)
						clipBuffer[0] += clipBuffer[2] >> 1;
					else if (direction == 4112)
						clipBuffer[0] -= clipBuffer[2] >> 1;
				}
				if (Game.screen == 7 && Game.gameState == 4)
					clipBuffer[3] <<= 1;
			}
		}
		else if (unit.kind == 5)
		{
			clipBuffer[0] = (unit.sprite.x >> 14) + Game.unitBoxes[unit.stats[3]][i][0];
			clipBuffer[1] = (unit.sprite.y >> 14) + Game.unitBoxes[unit.stats[3]][i][1];
			clipBuffer[2] = Game.unitBoxes[unit.stats[3]][i][2];
			clipBuffer[3] = Game.unitBoxes[unit.stats[3]][i][3];
		}
		else if (unit.kind == 21)
		{
			clipBuffer[0] = Game.objects[unit.stats[0]].sprite.x >> 14;
			clipBuffer[1] = Game.objects[unit.stats[0]].sprite.y >> 14;
			// Sizes in stats[2] and stats[3] are in 16-pixel units, so 3 becomes 48 pixels.
			clipBuffer[2] = unit.stats[2] << 4;
			clipBuffer[3] = unit.stats[3] << 4;
		}
		else if (unit.kind == 62)
		{
			clipBuffer[0] = unit.sprite.x >> 14;
			clipBuffer[1] = unit.sprite.y >> 14;
			clipBuffer[2] = unit.stats[2] << 4;
			clipBuffer[3] = unit.stats[3] << 4;
		}
		else if (unit.kind == 84)
		{
			int[] box = unit.sprite.getBounds();
			clipBuffer[0] = box[0];
			clipBuffer[1] = box[1];
			// getBox gives corner coordinates, so the corner differences are converted into a
			// width and a height.
			clipBuffer[2] = box[2] - box[0];
			clipBuffer[3] = box[3] - box[1];
		}
		else if (unit.kind == 87)
		{
			int[] box = unit.sprite.getBounds();
			clipBuffer[0] = box[0];
			clipBuffer[1] = box[1];
			clipBuffer[2] = box[2] - box[0];
			clipBuffer[3] = box[3] - box[1];
		}
		return clipBuffer;
	}

	private static void applyEffect(Unit actor, Unit source, int skillCat) {
		// The zero-size box puts the centre passed to pickDirection at 0, 0.
		applyEffectAt(actor, source, 9, skillCat, 0, 0, 0, 0, false);
	}

	private static void applyEffectAt(Unit unit, Unit source, int effect, int skillCat, int x, int y, int w, int h, boolean skipAnim) {
		// This takes the centre of the box with truncating halves, so x 10 and w 7 give 13.
		int cx = x + (w >> 1);
		int cy = y + (h >> 1);
		int dir = pickDirection(unit, source, effect, cx, cy);
		if (unit.kind == 0)
		{
			int power = getPower(source, effect);
			processTurn(unit, source, power, dir, effect, skillCat);
		}
		else if (unit.kind == 5)
		{
			if (source.kind != 5 && skipAnim)
			{
				boolean queued = registerHit(unit, source);
				if (queued)
					startIdle(unit, true);
			}
			if (source != null && source.kind != 5 && source.kind == 0)
			{
				Unit hitter = source;
				Unit target = unit;
				if (unit.kind == 5)
				{
					// Register the target in the hitter's slot group unless it is already there
					int group = hitter.stats[12];
					boolean found = false;
					// A target already in the group is recognised by a matching frame, not by
					// identity. The free-slot search counts down, so it takes the highest empty
					// index. If the group is full, the target is not recorded.
					for (int k = grid[group].length - 1; k >= 0; k--)
					{
						if (grid[group][k] != null && grid[group][k].frame == target.frame)
						{
							found = true;
							break;
						}
					}
					if (!found)
					{
						int freeSlot = -1;
						for (int k = grid[group].length - 1; k >= 0 && freeSlot < 0; k--)
						{
							if (grid[group][k] == null)
								freeSlot = k;
						}
						if (freeSlot >= 0)
							grid[group][freeSlot] = target;
					}
				}
			}
			int power = getPower(source, effect);
			performAction(unit, power, source, effect, skillCat, dir);
		}
		else if (unit.kind == 21)
		{
			int power = getPower(source, effect);
			int effectType = effect;
			Unit target = unit;
			if (target.stats[15] >= 0)
			{
				// A non-negative stats[15] lets only that one effect through. Effect 6
				// additionally needs stage 0.
				if (target.stats[15] != effectType || effectType == 6 && stage != 0)
					return;
			}
			if (target.stats[9] > 0)
			{
				// Each effect family owns one bit of stats[1]: 2 for effects 0, 1 and 5, 8 for
				// effects 9 and 10, and 4 for all others. A family deals damage only while its bit
				// is clear. Bit 1 is cleared on every hit.
				int eff = 4;
				switch (effectType)
				{
				case 0:
				case 1:
				case 5:
					eff = 2;
					break;
				case 9:
				case 10:
					eff = 8;
					break;
				default:
					eff = 4;
				}
				if ((target.stats[1] & eff) == 0)
				{
					target.stats[1] |= eff;
					target.stats[1] &= ~1;
					target.stats[9] -= power;
					// On defeat, stats[12], stats[13] and stats[14] give how many units of types
					// 0, 1 and 2 to spawn at the target's pixel position.
					if (target.stats[9] <= 0)
					{
						Game.objects[target.stats[0]].sprite.resetTo(target.stats[10], 0);
						int spawn1 = target.stats[12];
						int spawn2 = target.stats[13];
						int spawn3 = target.stats[14];
						for (int k = 0; k < spawn1; k++)
							spawnUnit(target.sprite.x >> 14, target.sprite.y >> 14, 0);
						for (int k = 0; k < spawn2; k++)
							spawnUnit(target.sprite.x >> 14, target.sprite.y >> 14, 1);
						for (int k = 0; k < spawn3; k++)
							spawnUnit(target.sprite.x >> 14, target.sprite.y >> 14, 2);
						if (target.stats[11] == 1)
						{
							Game.clearObject(Game.objects[target.stats[0]]);
							Game.objects[target.stats[0]].stats[2] = 0;
							Game.objects[target.stats[0]].stats[3] = 0;
						}
						if (target.stats[16] > 0 || target.stats[15] == 6)
							Game.playSound(21);
					}
				}
			}
		}
		else if (unit.kind == 62)
		{
			Unit target = unit;
			if (target.stats[15] == 2 || target.stats[15] == 1)
				setAction(target, 3);
			else if (target.stats[15] == 0)
				toggleHold(target);
		}
		else if (unit.kind == 84)
		{
			int power = getPower(source, effect);
			Unit target = unit;
			if (target.stats[14] == 1)
			{
				boolean down1 = isPoseAlert(Game.units[target.stats[11]]);
				boolean down2 = isPoseAlert(Game.units[target.stats[12]]);
				boolean down3 = isPoseAlert(Game.units[target.stats[13]]);
				if (down1 || down2 || down3)
				{
					setPose(Game.units[target.stats[11]], 8);
					setPose(Game.units[target.stats[12]], 8);
					setPose(Game.units[target.stats[13]], 8);
					target.stats[20] -= power;
					// Each stage is a third of stats[10], and the division is done before the
					// multiply. For example, stats[10] 300 and stats[19] 3 give 100 * 2 = 200, so
					// the stage drops once stats[20] is below 200.
					int threshold = target.stats[10] / 3 * (target.stats[19] - 1);
					if (target.stats[20] < threshold)
					{
						if (target.stats[19] > 1)
						{
							target.stats[19]--;
							int prevIdx = target.stats[19] - 1;
							// After the decrement stats[19] is at least 1, so the index is at
							// least 0. speedTable has two entries, so this stays in range only
							// while the new stage is 1 or 2.
							int speed = speedTable[prevIdx];
							setPose(Game.units[target.stats[11] + speed], 10);
							target.stats[16] = 750 * target.stats[19];
							target.stats[18] = 0;
							Game.resetTimer(target.stats[17]);
							setHud(3, target.stats[19]);
						}
						else
						{
							setHud(3, 0);
						}
					}
				}
			}
		}
		else if (unit.kind == 87)
		{
			int power = getPower(source, effect);
			int effectType = effect;
			Unit target = unit;
			// Damage applies only when stats[10] is 2 and stats[7] is at most 100.
			boolean active = target.stats[10] == 2 && target.stats[7] <= 100;
			if (active)
			{
				int eff = 4;
				switch (effectType)
				{
				case 0:
				case 1:
				case 5:
					eff = 2;
					break;
				case 9:
				case 10:
					eff = 8;
					break;
				default:
					eff = 4;
				}
				if ((target.stats[11] & eff) == 0)
				{
					target.stats[11] |= eff;
					target.stats[11] &= ~1;
					target.stats[7] -= power;
					if (target.stats[7] <= 0)
						setPhase(target, 5);
				}
			}
		}
	}

	private static int pickDirection(Unit attacker, Unit target, int effect, int attackerX, int attackerY) {
		if (effect == 13)
		{
			int fromY = (attacker.sprite.y >> 14) - attackerY;
			int fromX = (attacker.sprite.x >> 14) - attackerX;
			// A tie between the offsets picks the vertical result. In view mode 2 the result is
			// always horizontal.
			if (Game.mode != 2 && Game.abs(fromX) <= Game.abs(fromY))
			{
				if (fromY > 0)
					return 16388;
				return 258;
			}
			if (fromX > 0)
				return 4112;
			return 1032;
		}
		if (target.kind == 0)
			return direction;
		if (target.kind == 5)
		{
			if (target.stats[3] == 9)
				return 16388;
			return target.stats[16];
		}
		if (target.kind == 300)
		{
			if (target.stats[0] == 1)
			{
				if ((target.stats[14] & 4) != 0)
				{
					if (Game.mode == 2)
					{
						if (attacker.stats[16] == 4112)
							return 1032;
						return 4112;
					}
					return 16388;
				}
				if (Game.abs(target.stats[3]) >= Game.abs(target.stats[4]))
				{
					if (target.stats[3] >= 0)
						return 4112;
					return 1032;
				}
				if (target.stats[4] >= 0)
					return 16388;
				return 258;
			}
			return 0;
		}
		if (target.kind == 85)
			return 1032;
		return 0;
	}

	private static int getPower(Unit unit, int effect) {
		if (unit.kind == 50)
			return unit.stats[36];
		if (unit.kind == 0)
		{
			short base = Game.hitboxes[stage][effect][5];
			int power;
			if (Game.hasOverlay && Game.isSpecialStage())
				power = Game.specialPower(base);
			else
				power = Game.scalePower(stage, base);
			if (effect == 0)
				power += combo * Game.hitboxes[stage][effect][9];
			// The bonus is a truncated percentage of positive power only; for example, power 40
			// with bonus 25 gives 50.
			if (power > 0 && Game.powerBonus > 0)
				power += power * Game.powerBonus / 100;
			return power;
		}
		if (unit.kind == 5)
		{
			int type = unit.stats[3];
			int power = Game.attackTable[type][unit.stats[42]][5];
			return power;
		}
		if (unit.kind == 300)
			return unit.stats[8];
		if (unit.kind == 20)
			return unit.stats[6];
		if (unit.kind == 80)
			return unit.stats[8];
		if (unit.kind == 85)
			return getFrameIndex(unit);
		if (unit.kind == 305)
			return unit.stats[12];
		if (unit.kind == 21)
			return unit.stats[16];
		if (unit.kind == 34)
			return unit.stats[8];
		if (unit.kind == 86)
			return unit.stats[7];
		if (unit.kind == 88)
			return unit.stats[7];
		return 0;
	}

	private static void beginUpdate() {
		for (int i = 0; i < Game.actors.length; i++)
			startIdle(Game.actors[i], false);
		// activeCount stays 1 between beginUpdate and endUpdate.
		activeCount = 1;
	}

	private static void endUpdate() {
		for (int i = 0; i < Game.actors.length; i++)
			resetToIdle(Game.actors[i]);
		for (int i = 0; i < Game.activeUnits.length; i++)
			resetFlags(Game.activeUnits[i]);
		activeCount = 0;
	}

	private static void applyToAll(int x, int y, int w, int h, Unit owner) {
		applyToGroup(Game.unitList, Game.unitCount, x, y, w, h, owner);
		applyToGroup(Game.targets, Game.targetCount, x, y, w, h, owner);
	}

	private static void applyToGroup(Unit[] group, int count, int x, int y, int w, int h, Unit owner) {
		for (int i = 0; i < count; i++)
		{
			if (group[i] == null)
				continue;
			if (group[i].kind != 5 && group[i].kind != 0 && group[i].kind != 21
					&& group[i].kind != 62 && group[i].kind != 84
					&& group[i].kind != 87)
				continue;
			int[] bounds = getBounds(group[i]);
			// bounds is ordered x, y, width, height, so triggerW and triggerH hold the position,
			// and triggerX and triggerY hold the size.
			int triggerW = bounds[0];
			int triggerH = bounds[1];
			int triggerX = bounds[2];
			int triggerY = bounds[3];
			if (Game.intersects(x, y, w, h, triggerW, triggerH, triggerX, triggerY))
			{
				applyEffectAt(group[i], owner, 13, 2, x, y, w, h, false);
			}
		}
	}

	static void refreshAll2() {
		menuTimer = -1;
		for (int i = 0; i < Game.portals.length; i++)
		{
			Unit u = Game.portals[i];
			boolean down = Game.hasBit(Game.progressFlags, u.stats[3]);
			// When settings[6] is 2, every portal except those with stats[0] 2 is set to state 2
			// regardless of progress.
			if (Game.settings[6] == 2 && u.stats[0] != 2)
				down = true;
			if (down)
				setState(u, 2);
			else
				setState(u, 0);
		}
	}

	static boolean isAlive(Unit unit) {
		// setState with type 1 stores 1 here, so that portal is no longer alive and drawAll
		// renders it.
		if (unit.stats[4] == 1)
			return false;
		return true;
	}

	private static void setState(Unit unit, int stateType) {
		unit.stats[4] = stateType;
		switch (stateType)
		{
		case 0:
			Unit idle = unit;
			idle.setTexture(Game.spriteTable[3]);
			idle.sprite.reset(idle.stats[0] + 17);
			break;
		case 1:
			Unit portal = unit;
			if (unit.stats[0] == 0)
			{
				// The remainder keeps cursorIndex2 between 0 and 4; for example, 7 uses give 2.
				// drawUnit draws that many attachment copies.
				cursorIndex2 = Game.portalUses0 % 5;
				Game.setMode(6);
			}
			else if (portal.stats[0] == 1)
			{
				cursorIndex2 = Game.portalUses1 % 5;
				Game.setMode(8);
			}
			else if (portal.stats[0] == 2)
			{
				cursorIndex2 = Game.portalUses2 % 5;
				Game.setMode(10);
			}
			bonusTicks = portal.stats[0];
			AnimatedSprite portalSprite = portal.sprite;
			AnimatedSprite playerSprite = Game.player.sprite;
			// Place the portal one pixel below the player
			portalSprite.setPosition(playerSprite.x >> 14, (Game.player.sprite.y >> 14) + 1);
			if (direction != 4112)
			{
				setInput(1032);
			}
			queueAction(15, Game.player);
			int offset = Game.getFrameFor(direction);
			placeSprite(Game.player, offset + 220, 0);
			Game.changeState(2);
			// The timer is created once and restarted afterwards. refreshAll2 sets cursorIndex
			// back to -1, so the next state 1 starts a fresh timer.
			if (menuTimer < 0)
				menuTimer = Game.startTimer();
			else
				Game.resetTimer(menuTimer);
			portal.stats[5] = 0;
			animEnd = 2;
			animStart = 2;
			animTimer = 0;
			Game.beginPose(Game.player.sprite, Game.player.kind, true, null);
			panelSlideMax = Game.player.sprite.y >> 14;
			Game.endPose(Game.player.sprite, Game.player.kind, true, null);
			if (Game.isActive(0) == false)
			{
				Game.signal(8, 1);
			}
			// Portals 0 and 1 show effect 55 when their use count is 0 or 4, and portal 2 only
			// when its count is 0.
			if ((portal.stats[0] == 0 && Game.portalUses0 == 0)
					|| (portal.stats[0] == 1 && Game.portalUses1 == 0)
					|| (portal.stats[0] == 0 && Game.portalUses0 == 4)
					|| (portal.stats[0] == 1 && Game.portalUses1 == 4)
					|| (portal.stats[0] == 2 && Game.portalUses2 == 0))
			{
				Game.showEffect(Game.player, 1000, 0, 55);
			}
			else
				Game.showEffect(Game.player, 1000, 0, 0);
			break;
		}
	}

	static void drawAll(Graphics g) {
		for (int i = 0; i < Game.portals.length; i++)
		{
			if (!isAlive(Game.portals[i]))
				Game.portals[i].render(g, true);
		}
	}

	private static void drawUnit(Graphics g, Unit unit, int mirror) {
		unit.sprite.paint(g);
		if (Game.getAttachmentCount(unit.sprite.sprite, mirror, unit.sprite.frame) > 0)
		{
			// The attachment count only gates this loop; the number of copies drawn comes from
			// cursorIndex2.
			for (int i = 0; i < cursorIndex2; i++)
			{
				int[] seg = Game.getAttachment(unit.sprite.sprite, mirror, unit.sprite.frame, i);
				int sx = (unit.sprite.x >> 14) + seg[0];
				int sy = (unit.sprite.y >> 14) + seg[1];
				unit.sprite.sprite.drawTileAt(g, 146 + unit.stats[0], sx, sy);
			}
		}
		if (Game.hitboxCount(unit.sprite) > 0)
		{
			int[] seg = Game.getAttackBox(unit.sprite, cursorIndex2);
			int sx = (unit.sprite.x >> 14) + seg[0];
			int sy = (unit.sprite.y >> 14) + seg[1];
			unit.sprite.sprite.drawTileAt(g, 146 + unit.stats[0], sx, sy);
		}
	}

	static int getScreenIndex(Unit unit) {
		// Packs the tile row into the high byte and the tile column into the low byte
		int screenIndex = (unit.sprite.y >> 14 << 8) + (unit.sprite.x >> 14);
		if (unit.stats[4] == 1)
		{
			// For example, y 3 and x 5 give (323 << 8) + 245 = 82933.
			screenIndex = (((unit.sprite.y >> 14) + 320) << 8) + (unit.sprite.x >> 14) + 240;
		}
		return screenIndex;
	}

	private static void startAnim(Unit unit) {
		if (unit.stats[0] == 0)
		{
			activeSlot = 0;
		}
		else if (unit.stats[0] == 1)
		{
			activeSlot = 2;
		}
		else
			return;
		int maxStat = getStatMax(Game.player, activeSlot);
		int curStat = getStatValue(Game.player, activeSlot);
		int diff = maxStat - curStat;
		int ticks = unit.sprite.totalDuration();
		int tickDuration = 1000;
		int duration = ticks * tickDuration;
		// The duration is 1000 per frame, split into 13 steps.
		int step = duration / 13;
		statStart = curStat;
		statStep = (step << 14) / (diff >> 14);
		Game.resetTimer(menuTimer);
	}

	private static void updateAnimFrame(int progress) {
		// The cycle repeats every 500. In the first half animStart falls from 40 to 26, and in the
		// second half it climbs from 25 to 39. animEnd always stays 30 above animStart. For
		// example, progress 700 gives t 200 and frame 12, so the result is 28 and 58. Progress 900
		// gives f2 9, so the result is 34 and 64.
		int t = progress % 500;
		int frame = (30 * t) / 500;
		if (t < 250)
		{
			animStart = 40 - frame;
			animEnd = 70 - frame;
		}
		else if (t >= 250)
		{
			t -= 250;
			int f2 = (30 * t) / 500;
			animStart = 40 + (f2 - 15);
			animEnd = 70 + (f2 - 15);
		}
	}

	static void growStats(Unit unit) {
		// Seven slots are added, and slots 10, 13 and 16 get the same defaults that initUnit
		// writes.
		int[] newStats = new int[unit.stats.length + 7];
		System.arraycopy(unit.stats, 0, newStats, 0, unit.stats.length);
		newStats[10] = 2;
		newStats[13] = -1;
		newStats[16] = 0;
		unit.stats = newStats;
	}

	static void initUnit(Unit unit, int unitType) {
		// stats must already be long enough to hold index 16.
		unit.stats[3] = unitType;
		unit.stats[10] = 2;
		unit.stats[13] = -1;
		unit.stats[16] = 0;
		moveToTarget(unit);
	}

}
