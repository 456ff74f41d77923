package unnamed;

import javax.microedition.lcdui.Graphics;

final class Unit
{
    /* package */ static final int ENTITY_INVALID = -1;

    // Offset of the entity-specific entries in the stats array
    private static final int ENTE_STATS = 6;

    // Starts the trigger's timer when it is enabled, releases it otherwise
    static void updateTrigger(int[] e)
    {
        // e[7] holds the timer handle and e[9] a saved state index; -1 in either means none, which
        // lets the release branch run more than once.
        if(e[0] == 1)
        {
            e[7] = Game.startTimer();
            // Timer length in ms: e[1] seconds plus a random extra below e[2] when e[2] is
            // positive.
            e[8] = e[1] * 1000;
            if(e[2] > 0)
                e[8] += Game.nextRandom() % e[2];
            
            // Do we need to pause the game?
            if(e[5] == 1)
            {
                // The state is saved before the mode changes so the disable branch can restore it.
                e[9] = Game.allocateId();
                Game.setHudMode(0);
                Game.setInputMode(1);
                Game.setRate(0);
                Game.setDelay(e[8]);
                
                Game.refreshView();
            }
        } 
        else
        {
            if(e[9] > -1)
            {
                Game.releaseFlag( e[9] );
                e[9] = -1;
            }
            
            if( e[7] != -1 )
            {
                Game.stopTimer(e[7]);
                e[7] = -1;
            }
        }
    }
    
    static int applyChangeView(byte[] mapData, int offset, Unit t)
    {
        // Snap the position to the 16-grid
        int x = ((t.sprite.x >> 14) / 16) << 4;
        int y = ((t.sprite.y >> 14) / 16) << 4;
        
        t.sprite.setPosition(x, y);
        
        // Round the size up to multiples of 16
        int x2 =  (((x + t.stats[2]) / 16) << 4) + 16;
        int y2 = (((y + t.stats[3]) / 16) << 4)  + 16;
        t.stats[2] = x2 - x;
        t.stats[3] = y2 - y;

        // Append the GroundRect data to the stats
        if((mapData[offset] & 0xFF) == 28)
        {
            // Skips the type byte and the two bytes after it; den and numer follow as shorts.
            offset += 3;
            short den = Game.readShort(mapData, offset);
            offset += 2;
            short numer = Game.readShort(mapData, offset);
            offset += 2;
            int numItems = (mapData[offset++] & 0xFF);

            // Add to the current stats. Allocate new memory
            int[] stats = new int[t.stats.length + numItems + 2];

            // Copy previous stats
            System.arraycopy(t.stats, 0, stats, 0, t.stats.length);

            // Add info
            stats[t.stats.length] = den;
            stats[t.stats.length + 1] = numer;
            for(int i = 0; i < numItems; ++i)
            {
                stats[t.stats.length + 2 + i] = Game.readShort(mapData, offset);
                offset += 2;
            }

            // Overwrite current stats pointer
            t.stats = stats;


            // Store the new camera coordinates
            int hx1 = Game.toTileX(t.stats[ENTE_STATS + 5]);
            int hy1 = Game.toTileY(t.stats[ENTE_STATS + 6]);
            int hx2 = Game.toTileX(t.stats[ENTE_STATS + 5] + t.stats[ENTE_STATS + 7]);
            int hy2 = Game.toTileY(t.stats[ENTE_STATS + 6] + t.stats[ENTE_STATS + 8]);
            t.stats[ENTE_STATS + 5] = Game.fromTileX(hx1);
            t.stats[ENTE_STATS + 6] = Game.fromTileY(hy1);
            t.stats[ENTE_STATS + 7] = Game.fromTileX((hx2 - hx1) + 1);
            t.stats[ENTE_STATS + 8] = Game.fromTileY((hy2 - hy1) + 1);
        }
        else
            new StringBuffer().append("WARNING: Change View Trigger ").append(t.frame)
                    .append(" doesn't has a GroundRect object").toString();

        // Points past the GroundRect data, or is unchanged when the object at offset is not type
        // 28.
        return offset;
    }
    
    static void drawTrigger(Graphics g, Unit t)
    {
        int[] e = t.stats;
        if( (e[0] == 1 && e[1] == 1 &&
                ((Game.mode == 0 && Game.inTransition == 0 && Game.outTransition == 0) ||
                (Game.mode == 2 && e[4] == 1 && phase == 0))) ||
                (Game.mode == 2 && e[4] == 0 && e[10] == 1) )
        {
            Game.useSpriteSet( Game.markerSet.frame );
            // Half of e[2] in pixels, shifted into fixed point, e.g. 32 becomes 16 << 14.
            Game.hudSprites[5].x = t.sprite.x - Game.cameraX + (e[2] >> 1 << 14);
            Game.hudSprites[5].y = t.sprite.y - Game.cameraY;
            Game.hudSprites[5].paint(g);
        }
    }
    
    static Unit createTrigger(int x, int y, int[] t)
    {
        int[] stats = new int[9 + 1];
        stats[0] = t[4];
        stats[1] = t[5];
        stats[2] = 0;
        stats[3] = 0;
        stats[4] = -1;
        stats[5] = t[6];
        stats[6] = 0;
        // The unit is placed at the centre of the t[2] by t[3] box.
        return new Unit(Unit.ENTITY_INVALID, 10, x + (t[2] >> 1), y + (t[3] >> 1), stats);
    }

    static void resetState(Unit r_t)
    {
        // The stats must grow before entries 10 and 11 are written.
        r_t.growStats(2);
        r_t.stats[ENTE_STATS + 4] = 0;
        r_t.stats[ENTE_STATS + 5] = 0;
    }
    
    // Direction mask of the obstacle
    static int getMask(int dir)
    {
        int obsDir = Game.obstacles[dir].stats[6];
        if(obsDir == 0)
            obsDir = 258;
        else if(obsDir == 1)
            obsDir = 16388;
        else if(obsDir == 2)
            obsDir = 1032;
        else if(obsDir == 3)
            obsDir = 4112;
        return obsDir;
    }
    
    static int adjustHeight(int dir, int height)
    {
        int obsDir = Game.obstacles[dir].stats[6];
        if(obsDir == 2 || obsDir == 3)
            height = Game.obstacles[dir].stats[8] << 4 << 14;
        return height;
    }

    static int getOffset(int dir)
    {
        int obsDir = Game.obstacles[dir].stats[6];
        int offset = 0;
        if(obsDir == 0 || obsDir == 1)
            offset = Game.obstacles[dir].stats[8] << 4 << 14;
        return offset;
    }

    // Stores the index of the obstacle sharing this unit's frame
    static void linkUnit(Unit t)
    {
        int i;

        if(t.stats[ENTE_STATS + 1] == 2)
        {
            // Adds entry 11 for the obstacle index; if no obstacle shares the frame, it is left
            // unwritten.
            t.growStats(1);

            for(i = 0; i < Game.obstacles.length; ++i)
                if(Game.obstacles[i] != null && Game.obstacles[i].frame == t.frame)
                {
                    t.stats[ENTE_STATS + 5] = i;
                    break;
                }
        }
        else if(t.stats[ENTE_STATS + 1] == 3)
        {
            t.growStats(1);

            for(i = 0; i < Game.obstacles.length; ++i)
                if(Game.obstacles[i] != null && Game.obstacles[i].frame == t.frame)
                {
                    t.stats[ENTE_STATS + 5] = i;
                    break;
                }
        }
    }

    // Builds the pool of effect units
    static Unit[] createPool()
    {
        // The size 20 must match the bound in findFreeEffect.
        Unit[] variableUnitList = new Unit[20];
        for(int i = 0; i < variableUnitList.length; ++i)
        {
            // 19 entries cover indices 0..18, which spawnEffect writes.
            int[] stats = new int[ENTE_STATS + 13];

            stats[0] = 0; // alive / dead
            variableUnitList[i] = new Unit(Unit.ENTITY_INVALID, 300, 0, 0, stats);
        }
        return variableUnitList;
    }

    static boolean isShotActive(Unit e)
    {
        return e.stats[0] == 1 ? Game.isSpriteActive(e.sprite) : false; 
    }
    
    static void refreshViews()
    {
        boolean found = false;
        int i = 0;
        // Stops at the first live, visible effect whose entry 11 is nonzero.
        while(i < Game.effects.length && !found)
        {
            if(Game.effects[i].stats[0] == 1)
                if(Game.isVisible(Game.effects[i].sprite) && Game.effects[i].stats[11] != 0)
                    found = true;
            i++;
        }
        
        if(found)
            Game.requestRedraw();
    }
    
    private static void releaseShot(Unit e)
    {
        e.stats[0] = 0;
        // Entry 12 is the follow-up effect frame; -1 means none.
        if(e.stats[12] > -1)
            allocUnit(e.sprite.sprite, e.stats[12], e.sprite.x, e.sprite.y, 0, false, true, e.sprite.totalDuration(), e.stats[11], -1, 0, 1);

        // Move the linked unit to this unit's position
        int child = e.stats[13];
        // Entry 13 is the index of a linked unit, or -1.
        if(child >= 0)
        {
            Unit tmp = Game.actors[child];
            tmp.sprite.x = e.sprite.x;
            tmp.sprite.y = e.sprite.y;
            handleInput(4, tmp);
        }
        e.sprite.sprite = null;
    }

    private static int spawnEffect(TileMapRenderer sprite, int frame, int srcPosX, int srcPosY, int posX, int posY, int height, int type, boolean anywhere, int dir, int unitID, int item, int damage, int duration, boolean fixed, int maxFrames, int initFrame)
    {
        int freeEnemy = -1;
        // Returns -1 when all pool slots are in use.
        if((freeEnemy = findFreeEffect()) < 0) return -1;

        int animType = 0, flipType = 0;
        // The horizontal masks are tested second, so they win when both kinds of bits are set.
        if((dir & 0x102) != 0)
            animType = 90;
        else if((dir & 0x4004) != 0)
            animType = 270;

        if((dir & 0x408) != 0)
            animType = 0;
        else if((dir & 0x1010) != 0)
            animType = 180;

        Game.effects[freeEnemy].stats[0] = 1;
        Game.effects[freeEnemy].stats[1] = (30 * Game.cos(animType)) >> 8;
        Game.effects[freeEnemy].stats[2] = (30 * Game.sin(animType)) >> 8;
        if(anywhere)
            animType = Game.normalizeAngle((Game.angleOf(srcPosX - posX, srcPosY - posY) >> 14) % 360);

        // Picks a frame offset from 0 to 3 out of the angle; it is added to the base frame and to
        // the follow-up frame.
        if(animType >= 45 && animType < 135);
        else if(animType >= 135 && animType < 225) flipType += 3;
        else if(animType > 225 && animType < 315) ++flipType;
        else flipType += 2;

        Game.effects[freeEnemy].stats[17] = maxFrames;
        Game.effects[freeEnemy].stats[18] = initFrame;
        Game.effects[freeEnemy].stats[3] = -(((damage * Game.cos(animType)) << 6) / 1000);
        Game.effects[freeEnemy].stats[4] = -(((damage * Game.sin(animType)) << 6) / 1000);
        Game.effects[freeEnemy].stats[5] = 500000;
        Game.effects[freeEnemy].stats[6] = type;
        Game.effects[freeEnemy].stats[7] = unitID;
        Game.effects[freeEnemy].stats[11] = item;
        Game.effects[freeEnemy].stats[8] = height;

        Game.effects[freeEnemy].stats[12] = duration;
        // The follow-up effect gets the same offset so it faces the same way.
        if(duration > -1)
            Game.effects[freeEnemy].stats[12] += flipType;
        Game.effects[freeEnemy].sprite.setSprite(sprite);
        Game.effects[freeEnemy].sprite.reset(frame + flipType);
        Game.effects[freeEnemy].sprite.setX(srcPosX);
        Game.effects[freeEnemy].sprite.setY(srcPosY);
        Game.effects[freeEnemy].stats[15] = -1;
        Game.effects[freeEnemy].stats[16] = -1;
        Game.effects[freeEnemy].stats[13] = -1;
        if(fixed)
            Game.effects[freeEnemy].stats[14] = 1;
        else
            Game.effects[freeEnemy].stats[14] = 0;
        return freeEnemy;
    }

    private static int spawnEffect( TileMapRenderer sprite, int frame, int srcPosX, int srcPosY, int posX, int posY, int height, int type, boolean anywhere, int dir, int unitID, boolean bounce, boolean already)
    {
        int freeEnemy = -1;
        if((freeEnemy = findFreeEffect()) < 0) return -1;
        int flipType = 0;
        int item = 16;
        int maxFall, minFall;

        Game.effects[freeEnemy].stats[0] = 1;
        Game.effects[freeEnemy].stats[1] = (30 * Game.cos(0)) >> 8;
        Game.effects[freeEnemy].stats[2] = (30 * Game.sin(0)) >> 8;

        // The dir argument is ignored and recomputed from the source-to-target vector.
        dir = Game.normalizeAngle((Game.angleOf(srcPosX - posX, srcPosY - posY) >> 14) % 360);
        if(dir >= 45 && dir < 135);
        else if(dir >= 135 && dir < 225) flipType += 3;
        else if(dir > 225 && dir < 315) ++flipType;
        else flipType += 2;


        Game.effects[freeEnemy].stats[3] = -(((400 * Game.cos(dir)) << 6) / 1000);
        Game.effects[freeEnemy].stats[4] = -(((400 * Game.sin(dir)) << 6) / 1000);
        Game.effects[freeEnemy].stats[5] = 500000;
        Game.effects[freeEnemy].stats[6] = type;
        Game.effects[freeEnemy].stats[7] = unitID;
        Game.effects[freeEnemy].stats[11] = item;
        Game.effects[freeEnemy].stats[17] = 0;
        Game.effects[freeEnemy].stats[18] = 0;
        Game.effects[freeEnemy].stats[8] = height;

        Game.effects[freeEnemy].stats[12] = item;
        Game.effects[freeEnemy].stats[12] += flipType;
        Game.effects[freeEnemy].sprite.setSprite(sprite);
        Game.effects[freeEnemy].sprite.reset(flipType + 12);
        Game.effects[freeEnemy].sprite.setX(srcPosX);
        Game.effects[freeEnemy].sprite.setY(srcPosY);
        Game.effects[freeEnemy].stats[14] = 0;
        if( Game.mode == 0 )
            if( !already )
            {
                // The drop must be at least 2 and maxFall positive for these modulus operations;
                // with a drop of 90, maxFall is 30 plus a remainder of 60.
                maxFall = Game.nextRandom() % (((posY - srcPosY) << 1) / 3) + (posY - srcPosY) / 3;
                minFall = Game.nextRandom() % maxFall;
                Game.effects[freeEnemy].stats[15] = srcPosY + maxFall;
                Game.effects[freeEnemy].stats[16] = srcPosY + minFall;
            }
            else
            {
                Game.effects[freeEnemy].stats[15] = -1;
                Game.effects[freeEnemy].stats[16] = -1;
            }
        else
        {
            if( bounce )
                Game.effects[freeEnemy].stats[14] = 1;

            Game.effects[freeEnemy].stats[15] = -1;
            Game.effects[freeEnemy].stats[16] = -1;
        }
        Game.effects[freeEnemy].stats[13] = -1;

        // Entry 14 holds flags: bit 0 is bounce or fixed, 0x8 is already, and 0x6 is always set.
        if( already )
            Game.effects[freeEnemy].stats[14] |= 0x8;

        Game.effects[freeEnemy].stats[14] |= 0x6;

        return freeEnemy;
    }

    private static void spawnHit(Unit t, int type, int maxFrames, int dir)
    {
        // The box table has one row per layer, and state 2 uses the second one.
        int layer = Game.mode == 2 ? 1 : 0;
        int skin = t.stats[3];
        short boxW = Game.unitBoxes[skin][layer][2], boxH = Game.unitBoxes[skin][layer][3];
        int _x = 0, _y = -1;

        // Offset the hit to the side of the box the unit is facing
        switch( dir )
        {
            case 258: _y -= (boxH >> 1); break;
            case 1032: _x -= (boxW >> 1); break;
            case 4112: _x += (boxW >> 1); break;
            case 16388: _y += (boxH >> 1); break;
        }

        int dur = Game.getUnitProp(t.stats[3], 3);
        int fr = Game.getUnitProp(t.stats[3], 4);
        int nid = spawnEffect( t.sprite.sprite, type, (t.sprite.x >> 14) + _x, (t.sprite.y >> 14) + _y, 0, 0, 30, 5, false, dir, 0, 0, 150, -1, true, fr, dur);
        if( nid >= 0 )
            Game.effects[ nid ].stats[ 13 ] = Game.spawnLinkedUnit(5, t.frame);
    }
    
    private static int findFreeEffect()
    {
        // Returns the first slot whose entry 0 is 0, or -1 when all 20 are alive.
        for(int i = 0; i < 20; ++i)
            if(Game.effects[i].stats[0] == 0)
                return i;
        return Unit.ENTITY_INVALID;
    }
}
