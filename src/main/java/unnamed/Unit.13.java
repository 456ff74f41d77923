package unnamed;

import javax.microedition.lcdui.Graphics;

final class Unit
{
	private static final int RETREAT_BACK = 0;
	private static final int RETREAT_TOP = 64;
	private static final int RETREAT_DOWN = 96;

	private static final int DIR_RIGHT = 16388;
	private static final int DIR_LEFT = 258;
	
	private static void initMoveTiming(Unit unit, int dir)
	{
		int duration = unit.sprite.totalDuration();
		// Integer math: duration 130 gives 130*1000/13 = 10000, then 737280/10000 = 73, times 1000
		// = 73000. The division runs before the final multiply, so the last three digits are
		// always zero. A duration of 0 makes the divisor zero and throws ArithmeticException.
		gauge = (45 << 14) / (duration * 1000 / 13) * 1000;
		altDirection = dir;
	}
	
	private static void applyAction(Unit unit, Unit passiveUnit, int effectId, int unitId, int unitDirection)
	{
		switch(effectId)
		{
			case 1:
				performAction(passiveUnit, unitId, unit, 1, 0, direction);
				break;
				
			case 3:
			{
				int index = unitDirection;
				Unit effectUnit = passiveUnit;
				if(passiveUnit.stats[36] > -1)
				{
					Unit targetUnit = Game.scriptObjects[effectUnit.stats[36]];
					int[] targetStats = targetUnit.stats;
					stopHold(targetStats);
				}
	    		effectUnit.stats[37] = -1;
	    		handleInput(4, effectUnit); 
	    		effectUnit.stats[15] = 3;
	    		updateFrame(effectUnit, index);
			}
			break;
			case 2:
				performAction(passiveUnit, unitId, unit, 1, 0, direction);
				break;
		}
	}

	static int getStatMax(Unit unit, int stat)
	{
		int result;
		
		// The index pairs must match adjustStat: stat 0 uses 13/17, stat 1 uses 16/19 and stat 2
		// uses 15/18.
		switch(stat)
		{
			case 0: result = unit.stats[17]; break;
			case 1: result = unit.stats[19]; break;
			case 2: result = unit.stats[18]; break;
			default:
				result = 0;
				break;
		}
		
		return result;
	}

	static int getStatValue(Unit unit, int stat)
	{
		int result = 0;
		
		switch(stat)
		{
			case 0: result = unit.stats[13]; break;
			case 1: result = unit.stats[16]; break;
			case 2: result = unit.stats[15]; break;
		}
		
		return result;
	}

	// returns true when the value got clamped to 0 or to its maximum
	static boolean adjustStat(Unit unit, int stat, int value)
	{
		boolean died = false;
		if(value != 0)
		{
			int maxIndex = -1;
			int valueIndex = -1;
			
			switch(stat)
			{
				// If status[2] is 2, the change becomes 0 but the HUD is still refreshed. A
				// negative health change resets timers before it is applied.
				case 0: valueIndex = 13; maxIndex = 17; if(Game.status[2] == 2) value = 0; if(value < 0) { Game.refreshHud(); Game.resetTimers(); } break;
				case 1: valueIndex = 16; maxIndex = 19; break;
				case 2: valueIndex = 15; maxIndex = 18; break;
			}
			
			if(valueIndex >= 0)
			{
				int[] stats = unit.stats;
				
				int accum = stats[valueIndex];
				accum += value;
	    		stats[valueIndex] = accum;

				if(stats[valueIndex] < 0)
	    		{
					// For stat 1, one unit of stats[20] is borrowed per call and refills the value
					// by one max.
					if(stat == 1 && stats[20] > 0)
					{
	    				stats[20]--;
	    				stats[valueIndex] += stats[maxIndex];
	    			}
					else
					{
						stats[valueIndex] = 0;
						died = true; 
					}
				}
				else if(stats[valueIndex] > stats[maxIndex])
				{
					if(stat == 1)
					{
						// overflow is carried into stats[20]
						while(stats[valueIndex] > stats[maxIndex])
						{
							stats[20]++;
    						stats[valueIndex] -= stats[maxIndex];
    					}
						
    					// At the cap of 99, the value is pinned to its max instead of wrapping
    					// further.
    					if(stats[20] > 99)
    					{
    						stats[20] = 99;
    						stats[valueIndex] = stats[maxIndex];
    					}
    					else
    					{
    						Game.updateHud();
    					}
    				}
					else
					{
						died = true;
						stats[valueIndex] = stats[maxIndex]; 
					}
				}
			}
			
			Game.refreshHud();
		}
		return died;
	}
	
	static void drawUnit(Unit unit, Graphics g, boolean mirror)
	{
		if(phase == 6 || (Game.mode == 0 && phase == 9))
			return;
		
    	int drawClipX = 0;
    	int drawClipY = 0;
    	int drawClipW = 0;
    	int drawClipH = 0;
    	boolean drawClip = false;
    	
    	// paintClip changes the Graphics clip. The prior clip is saved here and restored at the
    	// end.
    	if(Game.showBounds)
    	{
    		drawClipX = g.getClipX();
    		drawClipY = g.getClipY();
    		drawClipW = g.getClipWidth();
    		drawClipH = g.getClipHeight();
    		Game.applyClip(g, true);
    		drawClip = true;
    	}
    	
		int[] bounds = unit.sprite.getBounds();
		
		int clipX = bounds[0];
		int clipY = bounds[1];
		int clipRight = bounds[2];
		int clipBottom = bounds[3];
		
    	// clipRect is x, y, width, height, so its right and bottom edges are computed by adding.
    	if(phase == 7)
    	{
    		clipX = Game.clampMin(clipRect[0], bounds[0]);
    		clipY = Game.clampMin(clipRect[1], bounds[1]);
    		clipRight = Game.clampMax(clipRect[0] + clipRect[2], bounds[2]);
    		clipBottom = Game.clampMax(clipRect[1] + clipRect[3], bounds[3]);
    	}
		// Positions are fixed point with 14 fractional bits, so >> 14 gives whole pixels.
		Game.drawSprite(g, clipX, clipY, clipRight, clipBottom, unit.sprite.y >> 14, unit.sprite.x >> 14, mirror, Game.mode);
		
		if(alive >= 0) 
		{
			Game.spriteTable[33].computeBounds(bounds, alive, unit.sprite.frame, unit.sprite.x >> 14, unit.sprite.y >> 14, 0);
			
			int left = bounds[0];
			int top = bounds[1];
			int right = bounds[2];
			int bottom = bounds[3];

			clipX = Game.clampMax(clipX, left);
    		clipY = Game.clampMax(clipY, top);
    		clipRight = Game.clampMin(clipRight, right);
    		clipBottom = Game.clampMin(clipBottom, bottom);
    		
    		if(phase == 7)
    		{
    			clipX = Game.clampMin(clipRect[0], clipX);
        		clipY = Game.clampMin(clipRect[1], clipY);
        		clipRight = Game.clampMax(clipRect[0] + clipRect[2], clipRight);
        		clipBottom = Game.clampMax(clipRect[1] + clipRect[3], clipBottom);
        	}
    		Game.drawSprite(g, clipX, clipY, clipRight, clipBottom, unit.sprite.y >> 14, unit.sprite.x >> 14, mirror, Game.mode);
		}

		if(phase == 2 && frameIndex2 == 3)
		{
			AnimatedSprite arrow = Game.hudSprites[10];
			arrow.x = unit.sprite.x;
			arrow.y = unit.sprite.y;

			bounds = arrow.getBounds();
			
    		clipX = bounds[0];
    		clipY = bounds[1];
    		clipRight = bounds[2];
    		clipBottom = bounds[3];
    	
    		if(phase == 7)
    	    {
    	    	clipX = Game.clampMin(clipRect[0], bounds[0]);
    	    	clipY = Game.clampMin(clipRect[1], bounds[1]);
    	    	clipRight = Game.clampMax(clipRect[0] + clipRect[2], bounds[2]);
    	    	clipBottom = Game.clampMax(clipRect[1] + clipRect[3], bounds[3]);
    	    }
    		Game.drawSprite(g, clipX, clipY, clipRight, clipBottom, unit.sprite.y >> 14, unit.sprite.x >> 14, mirror, Game.mode);
		}
    	
    	if(drawClip)
    		g.setClip(drawClipX, drawClipY, drawClipW, drawClipH);
	}
	
	static int getSpriteIndex(Unit unit)
	{
		int index = 0;
		
		if(phase == 12)
		{
			switch(direction)
			{
				case DIR_RIGHT:
					index = -1;
					break;
				case DIR_LEFT:
					index = 1;
					break;
			}
		}
		
		// Packs the row into bits 8 and up and the column into the low byte. Example: y 3, x 5,
		// index -1 gives (2<<8)+5 = 517. This is unambiguous only while x stays below 256.
		return ((unit.sprite.y >> 14) + index << 8) + (unit.sprite.x >> 14);
	}

	static int getOffsetX(int x)
	{
		return -(x + Game.offsets[stage][0]) << 14;
	}
	
	static int getOffsetY(int y)
	{
		return -(y + Game.offsets[stage][1]) << 14;
	}
	
	/**
	 * Walks left in steps of 16 until a blocked cell is found. The loop never ends if no blocked
	 * cell lies that way.
	 */
	private static int snapUp(int x, int y)
	{
		int dir = 2;
		if(Game.mode == 0)
			dir = 66;
		boolean blocked = false;
		while(!blocked)
		{
			x -= 16;
			blocked = Game.hasTileFlag(x, y, dir);
		}
		
		int cell = x / 16;
		// Precedence makes this (cell+1)*16, the cell after the blocked one. Example: blocked at x
		// 38 gives cell 2, which returns 48. Cell 0 or below returns the raw cell value.
		if(cell > 0)
			cell = cell + 1 << 4;
		
		return cell;
	}
	
	private static int snapDown(int x, int y)
	{
		int dir = 2;
		if(Game.mode == 0)
			dir = 66;
		boolean blocked = false;
		while(!blocked)
		{
			x += 16;
			blocked = Game.hasTileFlag(x, y, dir);
		}
		
		// Returns (x/16)*16, the left edge of the first blocked cell.
		return x / 16 << 4;
	}
	
	private static void updateUnit(Unit unit, Unit[] units, int unitCount, int targetType)
	{
		if(Game.checkArea(unit, offsetX2, offsetY, width, height, limit))
		{
			startPhase(unit, 0);
			return;
		}
		
		// If this key is held and the path to the right is not clear, nothing else happens this
		// update.
		if((Game.inputHeld & 0x4004) != 0)
		{
			if(isPathClear(unit, DIR_RIGHT, false))
			{
				queueAction(16, unit);
				return;
			}
		}
		else if(!tryIdleMove(unit))
		{
			if(handleInput(unit, units, unitCount, targetType) && targetType != 0)
			{
				int sign = ((direction & 0x408) != 0 ? 1 : -1);
				// Probes one pixel ahead in the facing direction: +1 for the 0x408 flags, -1
				// otherwise.
				if(Game.checkArea(unit, offsetX2 + sign, offsetY, width, height, limit))
				{
		    		if(keysToDirection(Game.inputHeld & 0xf79e) != 0 || keysToDirection(Game.inputPressed & 0xf79e) != 0)
		    		{
		    			startPhase(unit, 2);
		    			return;
		    		}
				}
				else
					queueAction(1, unit);
			}
		}
	}

	private static void applyOrder(Unit unit, Unit unitParam, int range, int direction, int hitType, int reaction, boolean checkAttack)
	{
		switch(phase)
		{
		case 9:
		case 25:
			{
				// Unary minus binds before the shift, so this is (-range) in 14-bit fixed point,
				// e.g. range 2 gives -32768.
				adjustStat(unit, 0, -range << 14);
				if(getStatValue(unit, 0) <= 0)
	    			queueAction(6, unit);
	    		else
	    		{
	    			startPhase(unit, 0);
	    			updateSpriteFrame(unit.sprite, 97);
	    			rightSpeedX = 25;
	    		}

	    		Game.setNotice(elapsed);
	    		if(!Game.isActive(11))
	    			Game.playSound(17);
			}
			break;
			
		case 10:
			startMove(unit);
			{
				if(Game.mode != 3 && Game.screen == 4)
					Game.showMessage();
			}
			adjustStat(unit, 0, -range << 14);
			Game.setNotice(elapsed);
			if(getStatValue(unit, 0) <= 0)
    			queueAction(6, unit);

			rightSpeedX = 0;
			if(!Game.isActive(11))
    			Game.playSound(17);
			break;
			
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 7:
		case 11:
		case 12:
		case 19:
		case 20:
		case 23:
		case 24:
		case 26:
			{
				switch(hitType)
				{
					// The given direction is kept only if it is 1032 or 4112. Otherwise it is
					// taken from the normalized inputFlags.
					case 13: Unit.direction = Game.normalizeValue(direction = (direction != 1032 && direction != 4112 ? Game.normalizeValue(Unit.direction) : direction)); break;
				}
				
				adjustStat(unit, 0, -range << 14);
				// In phase 26, any positive range queues action 6 whatever health remains.
				if(phase == 26 && range > 0)
					queueAction(6, unit);
				else if(getStatValue(unit, 0) <= 0)
	    			queueAction(6, unit);
				else if(reaction == 1)
				{
					if(checkAttack)
						facing = 3;
					else
						facing = 0;
					rightSpeedX = 0;
				}
				else if(reaction == 2)
				{
					facing = 1;
					rightSpeedX = 0;
				}
				else if(reaction == 3)
				{
					queueAction(26, unit);
					Game.setNotice(elapsed);
				}
				else
				{
					facing = 2;
					rightSpeedX = 0;
				}
				
				if(phase != 6 && phase != 26)
				{
					Game.setNotice(elapsed);
					
					planAssist(unit, unitParam, Game.unitList, Game.unitCount);
		    		queueAction(13, unit);
		    		// 0xb is binary 1011, so timing is set only for inputDir 0, 1 or 3, not 2.
		    		if((0xb & (0x1 << facing)) != 0)
		    			initMoveTiming(unit, direction);
				}
			}
			
			if(range > 0 && !Game.isActive(11))
				Game.playSound(17);
			break;
		}
	}

	private static int getFacingOffset(int direction)
	{
		int offset = 0;
		if((direction & 0x1010) != 0)
			offset = offsetX2;
		else
			offset = offsetX2 - width;
			
		return offset;
	}
	
	private static boolean tryMoveStep(Unit unit)
	{
		int clearMask = limit;
		boolean enterCaverns = false;
		// Bit 0x10 is dropped from limit only while probing. It is restored before the single
		// return below, so any new early return must restore it too.
		limit &= ~0x10;
		
		boolean path = false;
		if(enterCaverns = tryMoveDirection(unit, DIR_LEFT, 512, 1, true))
		{
			enterCaverns = moveTo(unit, false);
		}
    	else
    	{
    		int x = (unit.sprite.x >> 14) - offsetX2;
    		int y = (unit.sprite.y >> 14) - offsetY;
    		
    		if((direction & 0x1010) != 0)
    		{
    			x += width;
    		}
    		else if((direction & 0x408) != 0)
    		{
    			x--;
    		}

    		if(Game.hasTileFlag(x, y, limit)
        		&& !Game.hasTileFlag(x, y - 16, limit | 0x2020))
    		{
    			path = moveTo(unit, true);
    		}
    		else
    		{
    			y--;
				int x2 = x;
				
    			if((direction & 0x1010) != 0)
    			{
    				x--;
    				x2 -= width;
    			}
    			else if((direction & 0x408) != 0)
    			{
    				x++;
    				x2 += width;
    			}
    			
    			boolean blocked;
    			if((blocked = Game.hasTileFlag(x, y, limit))
        			&& !Game.hasTileFlag(x2, y, limit | 0x2020)
        			&& !Game.hasTileFlag(x, y, limit | 0x2020))
				{
    				int newX = Game.screenX(x, y);
    				if((direction & 0x1010) != 0)
    					newX -= offsetX2;
    				else if((direction & 0x408) != 0)
    					newX += 16 + offsetX2;
    				unit.sprite.setPosition(newX, (unit.sprite.y >> 14) - 1);
    				path = moveTo(unit, true);
    			}
    			else if(Game.hasTileFlag(x2, y, 512) && !blocked)
    			{
    				int newX = Game.screenX(x2, y);
    				if((direction & 0x1010) == 0 && (direction & 0x408) != 0)
    					newX += 16;
    				unit.sprite.setPosition(newX, (unit.sprite.y >> 14) - 1);
    					
    				enterCaverns = moveTo(unit, false);
    			}
    		}
    	}

		limit = clearMask;
		if(enterCaverns || path)
			return true;

		return false;
	}
	
	static boolean moveTo(Unit unit, boolean front)
	{
		boolean stepDone = true;
		
		int oldX = unit.sprite.x;
		int oldY = unit.sprite.y;
		int y = unit.sprite.y >> 14;
		int x = unit.sprite.x >> 14;
		int targetY = y - offsetY - 1;
		
		if(front)
		{
			targetY++;
			x += getFacingOffset(direction);
			unit.sprite.setX(x);

			if((direction & 0x408) != 0)
				x--;
		}
			
		int newY = Game.screenY(x, targetY);
		unit.sprite.setY(newY);
		if(front)
		{
			x = (unit.sprite.x >> 14);
			if((direction & 0x408) != 0)
				x--;
			
			// Probes the cell just below the unit's feet, one pixel left when facing 0x408.
			selectUnit(findUnitAt(x, (unit.sprite.y >> 14) - offsetY + height, true));
		}
		else
			scanForTarget(unit);
		
		// the step is undone unless a new unit got selected or the height changed enough
		if((selectedUnit == null || lastTarget == selectedUnit) 
			&& Game.abs(dragStartY - (oldY >> 14)) < 48)
		{
			unit.sprite.x = oldX;
			unit.sprite.y = oldY;
			selectUnit(null);
			stepDone = false;
		}
		else
		{
			if(front)
				changeState(10, 4, unit);
			else
				changeState(10, 0, unit);
			
			Game.onUnitMoved(unit);
		}
		
		// 819200 is 50 << 14, that is 50 pixels in fixed point.
		aimPower = 819200;

		return stepDone;
	}
	
	static void startMove(Unit unit)
	{
		if(facing != 5 && facing != 6 && facing != 4)
		{
			paused = true;
			dirty = true;
		}
		else
		{
			int x = unit.sprite.x >> 14;
			x -= getFacingOffset(direction);
			unit.sprite.setX(x);
		}
		
		unit.sprite.setY((unit.sprite.y >> 14) + height);

		// previous and anchorY are the reference values moveTo compares against to decide whether
		// a step counts.
		lastTarget = selectedUnit;
		dragStartY = unit.sprite.y >> 14;
		startPhase(unit, 0);
		Game.queueEffect(unit, 300);
	}

	static boolean canOccupy(Unit unit)
	{
		return Game.checkArea(unit, offsetX2, offsetY, width, height, limit);
	}

	private static boolean tryIdleMove(Unit unit)
	{
		boolean moving = true;
		// The exact keysDown values 18 and 10 also count as the side keys, besides the bit tests.
		if((Game.inputHeld & 0x200) != 0 || Game.inputHeld == 18)
		{
			if((direction & 0x408) != 0)
	    		cycleInput();
			startSlide(unit, RETREAT_DOWN, RETREAT_TOP);
		}
    	else if((Game.inputHeld & 0x80) != 0 || Game.inputHeld == 10)
		{
    		if((direction & 0x1010) != 0)
    			cycleInput();
    		startSlide(unit, RETREAT_DOWN, RETREAT_TOP);
		}
    	else if((Game.inputHeld & 0x102) != 0)
		{
    		startSlide(unit, RETREAT_BACK, RETREAT_TOP);
		}
    	else
    	{
    		moving = false;
    	}
    	
    	// The sound plays only when one of the slide branches ran.
    	if(moving)
		{
			Game.playSound(15);
		}

		return moving;
	}

	private static boolean tryRetreat(Unit unit)
	{
		// Retreat applies only in phase 25, and never while inputDir is 9.
		if(phase != 25 || facing == 9)
			return false;
		
		boolean leaving = false;
		boolean blockLeft = false;
		boolean blockRight = false;
		
		int x = (unit.sprite.x >> 14) - offsetX2;
		int y0 = (unit.sprite.y >> 14) - offsetY + height;
		blockLeft = Game.hasTileFlag(x, y0, limit);
		blockRight = Game.hasTileFlag(x + width - 1, y0, limit);

		// A retreat starts only when exactly one of the two edge cells under the unit is blocked.
		// The side that is blocked picks the input direction.
		if((blockLeft && !blockRight) || (blockRight && !blockLeft))
		{
			leaving = true;
			if(blockLeft)
			{
				setInput(1032);
			}
			else
			{
				setInput(4112);
			}
    		cycleInput();
    		startSlide(unit, RETREAT_DOWN, RETREAT_TOP);
    		computeAcceleration();
    		computeBrake();
    		cycleInput();
    		setAction(9, unit, true);
		}
			
		return leaving;
	}
	
	private static void seekTarget(Unit unit)
	{
		if(selectedUnit == null)
		{
			int y0 = (unit.sprite.y >> 14) - offsetY;
			int x = (unit.sprite.x >> 14) - offsetX2 - 1;
    		if((direction & 0x1010) != 0)
    			x += width + 1;
    		if(!Game.hasTileFlag(x, y0, limit))
    		{
    			Unit nextTarget = null;
	    		// Scans the column beside the unit from its top row down in 16-pixel rows. It
	    		// stops at the first unit found.
	    		for(int i = y0 + 16 - 1, y = y0 + height; i < y && nextTarget == null; i += 16)
				{
	    			nextTarget = findUnitAt(x, i, true);
				}

	    		if(nextTarget != null)
	    			selectUnit(nextTarget);
    		}
		}
	}
	
	private static void avoidCollisions(Unit unit)
	{
		boolean shifted = false;
		int x0 = (unit.sprite.x >> 14) - offsetX2;
		int x1 = x0 + width;
		int y = (unit.sprite.y >> 14) - offsetY + height;
		Unit[] units = Game.unitList;
		int unitCount = Game.unitCount;
		for(int j = 0; j < unitCount; j++) 
		{
			// Only units of kind 5 whose stats[3] is not 9 push this unit.
			if(units[j].kind == 5 && units[j].stats[3] != 9)
			{
				Unit other = units[j];
				int probeY = y + 16 - 1;
				int rx0 = x0;
				int rx1 = x1;
    			int type = other.stats[3];
    			int frameW = Game.getUnitProp(type, 33);
    			int frameH = Game.getUnitProp(type, 34);
				int cx = (other.sprite.x >> 14) - (frameW >> 1);
	   			int cy = (other.sprite.y >> 14) - frameH;
	   			// cell-aligned bounds of the other unit
	   			int left = cx / 16 << 4;
	   			int right = ((cx + frameW) / 16 << 4) + 16;
	   			int top = cy / 16 << 4;
	   			int bottom = ((cy + frameH) / 16 << 4) + 16;
    			
   				boolean overlap = false;
   				int hX = rx0;
   				while(hX < rx1 && !overlap)
   				{
   					overlap = Game.pointInRect(left, top, right, bottom, hX, probeY);
   					// Probes x0, then x0+15, then every 16. Example: width 40 probes 0, 15 and 31,
   					// so each cell the unit covers is checked once.
   					if(hX == rx0)
   					{
   						hX += 15;
   						continue;
   					}
   					hX += 16;
   				}
    			
    			if(overlap)
    			{
    				moveToward(units[j], unit);
    				shifted = true;
    			}
			}
		}

		// A shift resets the fall tracking unless inputDir is 9.
		if(shifted && facing != 9)
		{
			accumulator2 = 0;
			accelY = 0;
		}
	}
	
	private static void handleTurn(Unit unit, Unit[] units, int unitCount, int targetType, int outcome)
	{
		if(handleInput(unit, units, unitCount, targetType))
		{
			if(targetType != 0)
			{
				if(outcome != 0 && isPathBlocked(unit))
				{
					queueAction(17, unit);
					return;
				}
				queueAction(1, unit);
			}
		}
		else
		{
			if((Game.keysHeld2 & 0x820) != 0)
				locateCell(unit, direction);
		}
	}
}
