package unnamed;

/**
 * Game object whose meaning comes from the type code; the stats array slots mean different things
 * per type, so each branch of update() reads its own layout. Many fields are static, so timers,
 * the menu panel, drop weights and sequence state are shared by all units.
 */
final class Unit {

    // Per-frame update, dispatched on the unit type. Positions are fixed point with 14 fractional bits.
    final void update() {
        switch (this.kind) {
            case 0:
                {
                    AnimatedSprite ownSprite = sprite;
                    // A false animateStatic skips one advance. It is set back to true straight
                    // away, so each reset covers only one update.
                    if (scrollX) {
                        ownSprite.advance();
                    }
                    scrollX = true;
                    return;
                }
            case 15:
                Game.preUpdate(this);
            // Type 15 runs preUpdate and then falls through to the type-1 update.
            case 1:
                Game.updateSimple(this.kind, this.stats);
                break;
            case 5:
                {
                    Unit[] targets = Game.targets;
                    int targetCount = Game.targetCount;
                    Unit[] units = Game.unitList;
                    int unitCount = Game.unitCount;
                    Unit[] allUnits = units;
                    int targetTotal = targetCount;
                    Unit[] targetList = targets;
                    Unit self = this;
                    // stats[39] is an attached effect slot. Once the effect reports zero in field
                    // 4 the link is dropped; until then the effect follows the sprite.
                    if (this.stats[39] >= 0) {
                        if (Game.effectSlots[self.stats[39]][4] == 0) {
                            self.stats[39] = -1;
                        } else {
                            Game.moveEffect(self.stats[39], self.sprite.x, self.sprite.y);
                        }
                    }
                    self.sprite.advance();
                    int kind = self.stats[3];
                    if (canSelect(self)) {
                        // Control mode 1 applies input to every unit of this type except those in
                        // state 2.
                        if (activeCount == 1 && self.stats[14] != 2) {
                            startIdle(self, false);
                        }
                        Game.markUnit(self, 1);
                        stateSwitch: switch (self.stats[14]) {
                            case 0:
                                {
                                    // findTarget can change stats[14], so the idle sub-states only
                                    // run if the unit is still in state 0 afterwards.
                                    boolean found = tryReserveSlot(self, targetList, targetTotal);
                                    if (self.stats[14] == 0) {
                                        switch (self.stats[15]) {
                                            case 0:
                                                if (found) {
                                                    boolean near = Game.isPlayerNear(0, self);
                                                    int unusedFlag = 0;
                                                    if (near) {
                                                        self.stats[15] = 1;
                                                        Unit alias = self;
                                                        updateFrame(self, -1);
                                                    }
                                                }
                                                break;
                                            case 1:
                                                {
                                                    boolean near = Game.isPlayerNear(0, self);
                                                    int unusedFlag = 0;
                                                    if (!near) {
                                                        self.stats[15] = 0;
                                                        Unit alias = self;
                                                        updateFrame(self, -1);
                                                    }
                                                    break;
                                                }
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                }
                            case 1:
                                {
                                    int unitTotal = unitCount;
                                    Unit[] unitList = allUnits;
                                    int targetLimit = targetTotal;
                                    Unit[] targetArray = targetList;
                                    Unit actor = self;
                                    int done = 0;
                                    int actorKind = actor.stats[3];
                                    // The behaviour row is chosen by kind (stats[3]) and the index
                                    // in stats[42]. Field 4 is the action, 6 the attack parameter,
                                    // 7 an interval and 17 a sound.
                                    short action = Game.attackTable[actorKind][actor.stats[42]][4];
                                    short attackParam = Game.attackTable[actorKind][actor.stats[42]][6];
                                    switch (action) {
                                        case 9:
                                        case 10:
                                            // Actions 9 and 10 end at once if the camera mode
                                            // differs from stats[40]. They attack only when the
                                            // animation finishes.
                                            if (Game.mode != actor.stats[40]) {
                                                done = 1;
                                                break;
                                            }
                                            if (actor.sprite.checkFinished()) {
                                                attack(actor, targetArray, 9, attackParam, targetLimit);
                                                done = 1;
                                            }
                                            break;
                                        case 11:
                                            {
                                                Unit mover = actor;
                                                int arrived = 0;
                                                if (mover.stats[15] == 0) {
                                                    if (mover.sprite.checkFinished()) {
                                                        mover.stats[15] = 1;
                                                        Unit moverAlias = mover;
                                                        updateFrame(mover, -1);
                                                    }
                                                } else if (mover.stats[15] == 1) {
                                                    int delta = (int) Game.deltaTime;
                                                    // The speed is 160 px per second scaled by the
                                                    // velocity component in stats[19]/stats[20].
                                                    // Example: component 16384 and delta 16 give 16384 *
                                                    // 160 * 16 / 1000 = 41943, about 2.56 px.
                                                    int stepX = mover.stats[19] * 160 * delta / 1000;
                                                    int stepY = mover.stats[20] * 160 * delta / 1000;
                                                    int oldX = mover.sprite.x;
                                                    int oldY = mover.sprite.y;
                                                    int distBeforeX = mover.stats[22] - (oldX >> 14);
                                                    int distBeforeY = mover.stats[23] - (oldY >> 14);
                                                    int nextX = mover.sprite.x + stepX >> 14;
                                                    int nextY = mover.sprite.y + stepY >> 14;
                                                    int distAfterX = mover.stats[22] - nextX;
                                                    int distAfterY = mover.stats[23] - nextY;
                                                    // Product at or below zero means this step would
                                                    // reach or cross the target on this axis. That axis
                                                    // then stops moving instead of stepping past.
                                                    // Arrival is reported once both components are zero.
                                                    if (distBeforeX * distAfterX <= 0) {
                                                        mover.stats[19] = 0;
                                                    } else {
                                                        mover.sprite.x += stepX;
                                                    }
                                                    if (distBeforeY * distAfterY <= 0) {
                                                        mover.stats[20] = 0;
                                                    } else {
                                                        mover.sprite.y += stepY;
                                                    }
                                                    Unit moverAlias = mover;
                                                    // A blocked move is undone on both axes and treated
                                                    // as arrival. The target pixel in
                                                    // stats[22]/stats[23] is reset to -1.
                                                    if (canMoveTo(mover, 0)) {
                                                        mover.sprite.x = oldX;
                                                        mover.sprite.y = oldY;
                                                        arrived = 1;
                                                        mover.stats[22] = -1;
                                                        mover.stats[23] = -1;
                                                    } else if (mover.stats[19] == 0 && mover.stats[20] == 0) {
                                                        arrived = 1;
                                                        mover.stats[22] = -1;
                                                        mover.stats[23] = -1;
                                                    }
                                                    // On level 13 the player is pushed only on the
                                                    // update where the mover arrives. On other levels
                                                    // the player is pushed on every moving update.
                                                    if (Unit.phase != 13 || arrived != 0) {
                                                        // The mover is unmarked while touches() and pushUnit
                                                        // run, then marked again. This keeps the
                                                        // mark-1-at-start, mark-0-at-end pairing of this
                                                        // update.
                                                        Game.markUnit(mover, 0);
                                                        if (collidesWith(mover, Game.player)) {
                                                            // Velocity sign picks the push direction: +X gives
                                                            // 4112, -X 1032, +Y 16388, -Y 258. X wins when both
                                                            // axes move. With no velocity the direction stays 0.
                                                            int pushDirection = 0;
                                                            if (mover.stats[19] > 0) {
                                                                pushDirection = 4112;
                                                            } else if (mover.stats[19] < 0) {
                                                                pushDirection = 1032;
                                                            } else if (mover.stats[20] > 0) {
                                                                pushDirection = 16388;
                                                            } else if (mover.stats[20] < 0) {
                                                                pushDirection = 258;
                                                            }
                                                            resolveMovement(Game.player, pushDirection, false);
                                                        }
                                                        Game.markUnit(mover, 1);
                                                    }
                                                }
                                                // The pusher hits both the targets and all units on
                                                // every moving update, not only on arrival.
                                                done = arrived;
                                                attack(actor, targetArray, 11, attackParam, targetLimit);
                                                attack(actor, unitList, 11, attackParam, unitTotal);
                                                break;
                                            }
                                        case 12:
                                            {
                                                boolean visible = overlaps(actor, Game.player);
                                                int unusedFlag = 0;
                                                if (visible) {
                                                    short interval = Game.attackTable[actorKind][actor.stats[42]][7];
                                                    boolean elapsed = Game.hasElapsed(actor.stats[47], interval);
                                                    int unusedCheck = 0;
                                                    if (elapsed) {
                                                        attack(actor, targetArray, 0, attackParam, targetLimit);
                                                    }
                                                } else {
                                                    Game.resetTimer(actor.stats[47]);
                                                }
                                                if (actor.sprite.checkFinished()) {
                                                    done = 1;
                                                }
                                                break;
                                            }
                                        default:
                                            attack(actor, targetArray, 0, attackParam, targetLimit);
                                            if (actor.sprite.checkFinished()) {
                                                done = 1;
                                            }
                                            break;
                                    }
                                    // Any finished action moves the unit to state 6.
                                    if (done != 0) {
                                        handleInput(6, self);
                                    }
                                    break;
                                }
                            case 3:
                            case 15:
                                {
                                    int oldX = self.sprite.x;
                                    int oldY = self.sprite.y;
                                    Game.moveUnit(self, self.stats[30]);
                                    int stopped = 0;
                                    // stats[40] picks the collision test: 2 checks the floor, 0
                                    // checks walls. Other values never stop, so only the finished
                                    // animation can end the move.
                                    if (self.stats[40] == 2) {
                                        stopped = !tryAdvance(self, oldX, oldY) ? 1 : 0;
                                    } else if (self.stats[40] == 0) {
                                        stopped = !tryStepTo(self, oldX, oldY) ? 1 : 0;
                                    }
                                    // The move ends only when it is blocked and the animation has
                                    // finished as well. State 3 goes to 7 and state 15 to 4, and
                                    // speed stats[30] is reloaded from type property 20.
                                    if (stopped != 0 && self.sprite.checkFinished()) {
                                        if (self.stats[14] == 3) {
                                            handleInput(7, self);
                                        } else {
                                            handleInput(4, self);
                                        }
                                        self.stats[22] = -1;
                                        self.stats[23] = -1;
                                        kind = self.stats[3];
                                        self.stats[30] = Game.getUnitProp(kind, 20);
                                    }
                                    break;
                                }
                            case 4:
                                {
                                    if (self.sprite.checkFinished()) {
                                        handleInput(7, self);
                                    }
                                    // Units whose type property 35 is non-zero stay passive in
                                    // state 4.
                                    int passive = Game.getUnitProp(kind, 35);
                                    int unusedFlag = 0;
                                    if (passive == 0) {
                                        tryReserveSlot(self, targetList, targetTotal);
                                    }
                                    break;
                                }
                            case 5:
                                {
                                    int attackKind = Game.getUnitProp(kind = self.stats[3], 27);
                                    boolean finished = self.sprite.checkFinished();
                                    // Attack kind 2 fires a projectile and then counts as finished
                                    // on the same update, whether or not a slot was free.
                                    if (attackKind == 2) {
                                        TileMapRenderer animation = self.sprite.sprite;
                                        int strength = getPower(self, 0);
                                        AnimatedSprite spriteX;
                                        int pixelX = (spriteX = self.sprite).x >> 14;
                                        AnimatedSprite spriteY;
                                        int pixelY = (spriteY = self.sprite).y >> 14;
                                        int direction = self.stats[16];
                                        int power = self.stats[9];
                                        int targetId = self.stats[44];
                                        int shotPower = power;
                                        int shotDirection = direction;
                                        int shotY = pixelY;
                                        int shotX = pixelX;
                                        int shotStrength = strength;
                                        int spareFlag = 0;
                                        int spareCount = 0;
                                        TileMapRenderer shotAnimation = animation;
                                        int slot = 0;
                                        int freeSlot;
                                        // find a free projectile slot
                                        while (true) {
                                            // Five projectile slots; stats[0] == 0 marks a free
                                            // one. With all five busy the shot is dropped without
                                            // notice.
                                            if (slot >= 5) {
                                                freeSlot = -1;
                                                break;
                                            }
                                            if (Game.projectiles[slot].stats[0] == 0) {
                                                freeSlot = slot;
                                                break;
                                            }
                                            slot++;
                                        }
                                        int projectile = freeSlot;
                                        if (freeSlot >= 0) {
                                            int dirIndex = directionIndex(shotDirection);
                                            Game.projectiles[projectile].stats[0] = 1;
                                            Game.projectiles[projectile].stats[3] = 0;
                                            Game.projectiles[projectile].stats[1] = 77;
                                            Game.projectiles[projectile].stats[2] = 76;
                                            Game.projectiles[projectile].stats[8] = shotPower;
                                            Game.projectiles[projectile].stats[11] = targetId;
                                            Game.projectiles[projectile].stats[12] = shotStrength;
                                            Game.projectiles[projectile].sprite.setSprite(shotAnimation);
                                            // Projectile animations start at 72 plus the direction
                                            // index.
                                            Game.projectiles[projectile].sprite.reset(dirIndex + 72);
                                            Game.projectiles[projectile].sprite.setX(shotX);
                                            Game.projectiles[projectile].sprite.setY(shotY);
                                            if (targetId >= 0) {
                                                addToCellSlot(Game.projectiles[projectile], targetId);
                                            }
                                        }
                                        finished = true;
                                    }
                                    if (finished) {
                                        // Sub-state 3 is passed to finishAttack as true.
                                        if (self.stats[15] == 3) {
                                            emitParticles(self, true);
                                        } else {
                                            emitParticles(self, false);
                                        }
                                        // Attack kind 1 spawns a unit of type property 3 with one
                                        // less power. It is attached to the first active prop
                                        // overlapping a 16 px box around it, where prop stats[22]
                                        // is not 99.
                                        if (attackKind == 1) {
                                            boolean removed = isReady(self);
                                            int unusedFlag = 0;
                                            if (!removed) {
                                                int spawnKind = Game.getUnitProp(kind, 3);
                                                AnimatedSprite source = self.sprite;
                                                int spawnPower = self.stats[9] - 1;
                                                int spareValue = 0;
                                                int spawnType = spawnKind;
                                                AnimatedSprite origin = source;
                                                int spawnedIndex = allocUnit(source.sprite, origin.sequence, origin.x, origin.y, 0, true, false, -1, 0, -1, spawnType, spawnPower);
                                                AnimatedSprite spawnedSprite;
                                                int hitX = ((spawnedSprite = Game.effectPool[spawnedIndex].sprite).x >> 14) - 8;
                                                AnimatedSprite spawnedSprite2;
                                                int hitY = ((spawnedSprite2 = Game.effectPool[spawnedIndex].sprite).y >> 14) - 8;
                                                Unit[] props = Game.activeUnits;
                                                int propCount = Game.activeCount;
                                                Unit[] propList = props;
                                                int areaY = hitY;
                                                int areaX = hitX;
                                                Object none = null;
                                                Unit holder = null;
                                                int spareCounter = 0;
                                                for (int propIndex = 0; propIndex < propCount; propIndex++) {
                                                    Unit prop;
                                                    AnimatedSprite propSpriteX;
                                                    AnimatedSprite propSpriteY;
                                                    if ((prop = propList[propIndex]).stats[21] != 0 && prop.stats[22] != 99
                                                            && Game.intersects((propSpriteX = prop.sprite).x >> 14, (propSpriteY = prop.sprite).y >> 14,
                                                            frameWidth(prop), frameHeight(prop), areaX, areaY, 16, 16)) {
                                                        holder = prop;
                                                        break;
                                                    }
                                                }
                                                Unit found = holder;
                                                if (holder != null) {
                                                    setTarget(Game.effectPool[spawnedIndex], found);
                                                }
                                            }
                                        }
                                        // stats[21] is an event id; -1 means none.
                                        if (self.stats[21] != -1) {
                                            Game.triggerEvent(0, self.stats[21], self);
                                        }
                                        // stats[36] links to a spawner. Its live count (stats[17])
                                        // goes down and its defeat count (stats[19]) goes up.
                                        // Reaching stats[4] runs its script, removes its effect
                                        // and, when stats[16] == 1, sets player state 19.
                                        if (self.stats[36] > -1) {
                                            Unit spawner;
                                            (spawner = Game.scriptObjects[self.stats[36]]).stats[17]--;
                                            spawner.stats[19]++;
                                            if (spawner.stats[19] >= spawner.stats[4]) {
                                                int[] spawnerStats;
                                                if ((spawnerStats = spawner.stats)[13] >= 0) {
                                                    // The player is reset to state 0 only if the script
                                                    // has not already completed.
                                                    if (!Game.isScriptDone(spawnerStats[13])) {
                                                        queueAction(0, Game.player);
                                                    }
                                                    Game.runScript(spawnerStats[13]);
                                                }
                                                if (spawnerStats[22] >= 0) {
                                                    Game.finishEffect(spawnerStats[22]);
                                                    spawnerStats[22] = -1;
                                                }
                                                if (spawnerStats[16] == 1) {
                                                    queueAction(19, Game.player);
                                                }
                                            }
                                            // Spawned units end in state 7 and sub-state -1.
                                            // Others end in sub-state 2.
                                            self.stats[14] = 7;
                                            self.stats[15] = -1;
                                        } else {
                                            self.stats[15] = 2;
                                        }
                                        // Refresh before removal, while the unit is still
                                        // registered.
                                        Game.refreshUnit(self);
                                        releaseHandles(self);
                                    }
                                    // Runs after removal has been attempted, so a removed unit is
                                    // skipped.
                                    if (attackKind == 1 && self.stats[40] == 2) {
                                        boolean removed = isReady(self);
                                        int unusedFlag = 0;
                                        if (!removed) {
                                            Unit edgeUnit = self;
                                            int[] bounds;
                                            int left = (bounds = self.sprite.getBounds())[0];
                                            int top = bounds[1];
                                            int right = bounds[2];
                                            AnimatedSprite centerX;
                                            int pixelX = (centerX = edgeUnit.sprite).x >> 14;
                                            AnimatedSprite centerY;
                                            int pixelY = (centerY = edgeUnit.sprite).y >> 14;
                                            int offsetX = pixelX - left;
                                            int offsetY = pixelY - top;
                                            // Once a unit with stats[40] == 2 has finished, it is
                                            // slid off a ledge edge. An edge overlapping flagged
                                            // tiles at the top is pushed out; an edge over an
                                            // unflagged column is pulled back in.
                                            if (Game.hasTileFlag(left, top, 1674)) {
                                                Game.snapUnit(edgeUnit, offsetX, offsetY, right - left, 16, 1032, 1674, false);
                                                break;
                                            }
                                            if (Game.hasTileFlag(right, top, 1674)) {
                                                Game.snapUnit(edgeUnit, offsetX, offsetY, right - left, 16, 4112, 1674, false);
                                                break;
                                            }
                                            if (!Game.hasTileFlag(left, pixelY, 1674)) {
                                                // -1675 is ~1674, every bit except those in 1674.
                                                // The snaps below search for the first pixel without
                                                // those flags.
                                                Game.snapUnit(edgeUnit, offsetX, 0, 1, 1, 1032, -1675, false);
                                                break;
                                            }
                                            if (!Game.hasTileFlag(right, pixelY, 1674)) {
                                                AnimatedSprite edgeSprite;
                                                Game.snapUnit(edgeUnit, ((edgeSprite = edgeUnit.sprite).x >> 14) - right, 0, 1, 1, 4112, -1675, false);
                                            }
                                        }
                                    }
                                    break;
                                }
                            case 6:
                                // Every path in this inner switch leaves through break
                                // stateSwitch, so state 6 never falls into state 8.
                                switch (self.stats[15]) {
                                    case 0:
                                        if (self.sprite.checkFinished()) {
                                            self.stats[15] = 1;
                                            Unit alias = self;
                                            updateFrame(self, -1);
                                        }
                                        break stateSwitch;
                                    case 1:
                                        if (self.sprite.checkFinished()) {
                                            handleInput(7, self);
                                        }
                                        break stateSwitch;
                                    default:
                                        break stateSwitch;
                                }
                            case 8:
                                if (self.sprite.checkFinished()) {
                                    handleInput(7, self);
                                }
                                break;
                            case 9:
                                if (self.sprite.checkFinished()) {
                                    handleInput(7, self);
                                }
                                break;
                            case 11:
                                if (self.stats[15] == 0) {
                                    Unit faller = self;
                                    int delta = (int) Game.deltaTime;
                                    int oldX = faller.sprite.x;
                                    int oldY = faller.sprite.y;
                                    // 2293760 is 140 << 14, a fall speed of 140 px per second. At
                                    // delta 16 that is 36700 (about 2.24 px). delta * 2293760
                                    // exceeds the int range once delta is above 936 ms.
                                    int fallDistance = delta * 2293760 / 1000;
                                    int landed;
                                    int step;
                                    // The fall is applied in slices of at most 131072 (8 px).
                                    // After each slice the unit is tested for ground, so a long
                                    // frame cannot carry it through a thin floor. On landing, the
                                    // slice that reached the ground stays applied.
                                    for (landed = 0; fallDistance > 0 && landed == 0; landed = !isBlocked(faller) ? 1 : 0, fallDistance -= step) {
                                        step = fallDistance > 131072 ? 131072 : fallDistance;
                                        faller.sprite.y += step;
                                    }
                                    if (landed != 0) {
                                        int fallerKind;
                                        int attackKind = Game.getUnitProp(fallerKind = faller.stats[3], 27);
                                        int unusedFlag = 0;
                                        if (attackKind == 1) {
                                            int width = Game.getUnitProp(fallerKind, 33);
                                            AnimatedSprite leftSprite;
                                            int leftEdge = ((leftSprite = faller.sprite).x >> 14) - (width >> 1);
                                            AnimatedSprite rightSprite;
                                            int rightEdge = ((rightSprite = faller.sprite).x >> 14) + (width >> 1);
                                            int shift = 0;
                                            // On landing, a falling attack-kind-1 unit is moved by
                                            // the overhang on whichever side has no flagged tile
                                            // at its old height before snapping down.
                                            if (!Game.hasTileFlag(leftEdge, oldY >> 14, 1674)) {
                                                AnimatedSprite shiftSprite;
                                                shift = ((shiftSprite = faller.sprite).x >> 14) - leftEdge;
                                            } else if (!Game.hasTileFlag(rightEdge, oldY >> 14, 1674)) {
                                                AnimatedSprite shiftSprite;
                                                shift = ((shiftSprite = faller.sprite).x >> 14) - rightEdge;
                                            }
                                            Game.snapUnit(faller, shift, 16, 1, 16, 16388, 1674, false);
                                        } else {
                                            // Other kinds go back to the position they had before
                                            // this update's fall, so the landing frame adds no
                                            // movement.
                                            faller.sprite.x = oldX;
                                            faller.sprite.y = oldY;
                                        }
                                        handleInput(4, faller);
                                    }
                                }
                                break;
                            case 12:
                                {
                                    int targetLimit = targetTotal;
                                    Unit[] targetArray = targetList;
                                    Unit chaser = self;
                                    Unit seeker = self;
                                    int targetKind = self.stats[45];
                                    int unusedFlag = 0;
                                    Unit chased;
                                    switch (targetKind) {
                                        case 0:
                                            chased = Game.player;
                                            break;
                                        default:
                                            chased = null;
                                            break;
                                    }
                                    Unit goal = chased;
                                    int approachSide = seeker.stats[41];
                                    AnimatedSprite goalSpriteX;
                                    int goalX = (goalSpriteX = goal.sprite).x >> 14;
                                    AnimatedSprite goalSpriteY;
                                    int goalY = (goalSpriteY = goal.sprite).y >> 14;
                                    int seekerKind = seeker.stats[3];
                                    short[] behaviour = Game.attackTable[seekerKind][seeker.stats[42]];
                                    short reach = 0;
                                    if (behaviour[4] == 9 || behaviour[4] == 10) {
                                        reach = behaviour[3];
                                    }
                                    int destX = goalX;
                                    int destY = goalY;
                                    // Approach masks: 0x102 or 0x4004 keep the seeker on its own
                                    // row. 0x408 or 0x1010 keep its column and aim at half the
                                    // behaviour's reach below the goal. Reach is only non-zero for
                                    // actions 9 and 10.
                                    if ((approachSide & 0x102) != 0) {
                                        AnimatedSprite seekerSprite;
                                        destY = (seekerSprite = seeker.sprite).y >> 14;
                                    } else if ((approachSide & 0x4004) != 0) {
                                        AnimatedSprite seekerSprite;
                                        destY = (seekerSprite = seeker.sprite).y >> 14;
                                    }
                                    if ((approachSide & 0x408) != 0) {
                                        AnimatedSprite seekerSprite;
                                        destX = (seekerSprite = seeker.sprite).x >> 14;
                                        destY = goalY + (reach >> 1);
                                    } else if ((approachSide & 0x1010) != 0) {
                                        AnimatedSprite seekerSprite;
                                        destX = (seekerSprite = seeker.sprite).x >> 14;
                                        destY = goalY + (reach >> 1);
                                    }
                                    seeker.stats[22] = destX;
                                    seeker.stats[23] = destY;
                                    Game.aimAt(seeker, destX << 14, destY << 14, 19, 20, 0);
                                    int delta = (int) Game.deltaTime;
                                    int speed = chaser.stats[30];
                                    int stepX = chaser.stats[19] * speed * delta / 1000;
                                    int stepY = chaser.stats[20] * speed * delta / 1000;
                                    int oldX = chaser.sprite.x;
                                    int oldY = chaser.sprite.y;
                                    int distBeforeX = chaser.stats[22] - (oldX >> 14);
                                    int distBeforeY = chaser.stats[23] - (oldY >> 14);
                                    int nextX = chaser.sprite.x + stepX >> 14;
                                    int nextY = chaser.sprite.y + stepY >> 14;
                                    int distAfterX = chaser.stats[22] - nextX;
                                    int distAfterY = chaser.stats[23] - nextY;
                                    int chaserKind = chaser.stats[3];
                                    if (distBeforeX * distAfterX <= 0) {
                                        chaser.stats[19] = 0;
                                    } else {
                                        chaser.sprite.x += stepX;
                                    }
                                    if (distBeforeY * distAfterY <= 0) {
                                        chaser.stats[20] = 0;
                                    } else {
                                        chaser.sprite.y += stepY;
                                    }
                                    int stuck = 0;
                                    Unit chaserAlias = chaser;
                                    boolean blocked;
                                    if (blocked = canMoveTo(chaser, 0)) {
                                        chaser.sprite.x = oldX;
                                        chaser.sprite.y = oldY;
                                        // A block counts as a dead end only when the seeker is at
                                        // least a hit box away on both axes. Then it stops and
                                        // goes to state 7. A block closer than that sets stuck, so
                                        // the facing update is skipped.
                                        if (Game.abs(distAfterX) >= Unit.width && Game.abs(distAfterY) >= Unit.height) {
                                            restoreDirection(chaser);
                                            handleInput(7, chaser);
                                        } else {
                                            stuck = 1;
                                        }
                                    }
                                    if (stuck == 0 && (blocked || chaser.stats[19] != 0 || chaser.stats[20] != 0)) {
                                        if (Game.abs(chaser.stats[19]) > Game.abs(chaser.stats[20])) {
                                            if (nextX < chaser.stats[22]) {
                                                chaser.stats[16] = 4112;
                                            } else {
                                                chaser.stats[16] = 1032;
                                            }
                                        } else if (nextY < chaser.stats[23]) {
                                            chaser.stats[16] = 16388;
                                        } else {
                                            chaser.stats[16] = 1032;
                                        }
                                        chooseAttack(chaser, targetArray, targetLimit);
                                        short nextAction = Game.attackTable[chaserKind][chaser.stats[42]][4];
                                        int currentAction = chaser.stats[15];
                                        // When the behaviour names a different next action, the
                                        // chase ends in state 5.
                                        if (nextAction != -1 && nextAction != currentAction) {
                                            restoreDirection(chaser);
                                            handleInput(5, chaser);
                                        }
                                    } else {
                                        restoreDirection(chaser);
                                        // On arrival the behaviour's next action is overwritten
                                        // with the current sub-state before attacking. This writes
                                        // into the shared Game.behaviours table, so every unit of
                                        // this kind sees the change.
                                        Game.attackTable[chaserKind][chaser.stats[42]][4] = (short) chaser.stats[15];
                                        handleInput(5, chaser);
                                    }
                                    Unit selfAlias = self;
                                    updateFrame(self, -1);
                                    break;
                                }
                            case 14:
                                {
                                    // A new random limit up to 10000 ms is drawn every update, so
                                    // leaving state 14 is random from update to update and has no
                                    // fixed timeout.
                                    int limit = Game.randomInt(10000);
                                    if (Game.timerValue(self.stats[47]) > limit) {
                                        handleInput(7, self);
                                        Game.stopTimer(self.stats[47]);
                                        self.stats[47] = -1;
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                        // Gravity applies only to non-flying units outside state 11 with stats[40]
                        // == 0. Flying or state-11 units drop the item in stats[44] instead.
                        if (self.stats[14] != 11 && !isWalkingOrSpecial(self)) {
                            if (self.stats[40] == 0) {
                                tickUnit(self);
                            }
                        } else if (self.stats[44] >= 0) {
                            removeFromCell(self.frame, self.stats[44]);
                            self.stats[44] = -1;
                        }
                        Game.markUnit(self, 0);
                        short sound = Game.attackTable[kind][self.stats[42]][17];
                        if (self.stats[14] == 1 && sound > -1) {
                            Game.requestRedraw();
                        }
                    }
                    return;
                }
            case 11:
                Game.updatePickup(this);
                return;
            case 16:
                Game.updateSwitch(this);
                return;
            case 18:
                {
                    Unit emitter = this;
                    if (this.stats[10] == 1) {
                        if (emitter.stats[5] == 1 && emitter.stats[7] >= 0) {
                            Unit parent = resolveTarget(emitter);
                            int effectX = emitter.stats[8];
                            int effectY = emitter.stats[9];
                            if (parent != null) {
                                int parentX = parent.sprite.x;
                                int parentY = parent.sprite.y;
                                // Effect offsets stats[8]/stats[9] are fixed point added to the
                                // parent position. With stats[3] == 0 they are relative to the
                                // parent's first sprite box, whose pixel offsets are shifted by
                                // 14.
                                if (emitter.stats[3] == 0) {
                                    int boxCount = Game.hitboxCount(parent.sprite);
                                    int unusedFlag = 0;
                                    if (boxCount > 0) {
                                        int[] box = Game.hitbox(parent.sprite, 0);
                                        parentX += box[0] << 14;
                                        parentY += box[1] << 14;
                                    }
                                }
                                effectX = parentX + effectX;
                                effectY = parentY + effectY;
                            }
                            Game.moveEffect(emitter.stats[7], effectX, effectY);
                            // With stats[3] == 0 the effect is destroyed and the emitter disabled
                            // once the parent has stats[4] == 0 or stats[10] == 1.
                            if (emitter.stats[3] == 0 && (parent.stats[4] == 0 || parent.stats[10] == 1)) {
                                emitter.stats[10] = 0;
                                Game.removeEffect(emitter.stats[7]);
                                emitter.stats[7] = -1;
                                emitter.stats[5] = 0;
                                return;
                            }
                        } else if (tryEngage(emitter) && emitter.stats[5] == 1 && emitter.stats[7] < 0) {
                            int layer = 0;
                            if (emitter.stats[6] == 1) {
                                layer = emitter.stats[1];
                            }
                            // An effect is created only while the emitter is visible and has none.
                            // When stats[6] == 1 it uses the layer in stats[1].
                            emitter.stats[7] = Game.createEffect(emitter.sprite.x, emitter.sprite.y, emitter.stats[0], emitter, layer);
                            Game.setEffectMode(emitter.stats[7], emitter.stats[11]);
                        }
                    }
                    return;
                }
            case 20:
                {
                    if (Game.gameState != 5) {
                        Unit mover = this;
                        int spareX = 0;
                        int spareY = 0;
                        int pathMode;
                        // Path modes 2 and 3 step toward the node in stats[12]; mode 4 advances
                        // the path at once. Nothing moves while gameState is 5.
                        if ((pathMode = mover.stats[10]) != 2 && pathMode != 3) {
                            if (pathMode == 4) {
                                advanceRoute(mover, mover.stats[11]);
                            }
                        } else {
                            int delta = (int) Game.deltaTime;
                            int speed = Game.getPathValue(mover.stats[11], 4);
                            int stepX = mover.stats[14] * speed * delta / 1000;
                            int stepY = mover.stats[15] * speed * delta / 1000;
                            int nextX = mover.sprite.x + stepX >> 14;
                            int nextY = mover.sprite.y + stepY >> 14;
                            int targetX = Game.getPathValue(mover.stats[12], 0);
                            int targetY = Game.getPathValue(mover.stats[12], 1);
                            AnimatedSprite spriteX;
                            int distBeforeX = targetX - ((spriteX = mover.sprite).x >> 14);
                            int distAfterX = targetX - nextX;
                            AnimatedSprite spriteY;
                            int distBeforeY = targetY - ((spriteY = mover.sprite).y >> 14);
                            int distAfterY = targetY - nextY;
                            // Arrival bits as for platforms: 1 for X and 2 for Y. They stay set
                            // until both are set, then the mover is snapped onto the node.
                            if (distBeforeX * distAfterX <= 0) {
                                mover.stats[16] |= 1;
                            }
                            if (distBeforeY * distAfterY <= 0) {
                                mover.stats[16] |= 2;
                            }
                            if (mover.stats[16] == 3) {
                                int snapX = (targetX << 14) - mover.sprite.x;
                                int snapY = (targetY << 14) - mover.sprite.y;
                                mover.sprite.x += snapX;
                                mover.sprite.y += snapY;
                                mover.stats[16] = 0;
                                advanceRoute(mover, mover.stats[12]);
                            } else {
                                mover.sprite.x += stepX;
                                mover.sprite.y += stepY;
                            }
                        }
                    }
                    int areaX;
                    int areaY;
                    int areaWidth;
                    int areaHeight;
                    // In camera mode 0 with stats[7] == 1 the static hit box around the player is
                    // used. Otherwise the player's own hit box is used.
                    if (Game.mode == 0 && this.stats[7] == 1) {
                        AnimatedSprite playerSpriteX;
                        areaX = ((playerSpriteX = Game.player.sprite).x >> 14) - Unit.offsetX2;
                        AnimatedSprite playerSpriteY;
                        areaY = ((playerSpriteY = Game.player.sprite).y >> 14) - Unit.offsetY;
                        areaWidth = Unit.width;
                        areaHeight = Unit.height;
                    } else {
                        int[] hitbox;
                        areaX = (hitbox = getBounds(Game.player))[0];
                        areaY = hitbox[1];
                        areaWidth = hitbox[2];
                        areaHeight = hitbox[3];
                    }
                    int boxCount = Game.hitboxCount(sprite);
                    // Damage is applied once per overlapping sprite box, so one update can hurt
                    // the player more than once.
                    for (int box = 0; box < boxCount; box++) {
                        int[] rect = Game.hitbox(sprite, box);
                        AnimatedSprite ownX;
                        AnimatedSprite ownY;
                        boolean touching = Game.intersects(areaX, areaY, areaWidth, areaHeight, ((ownX = sprite).x >> 14) + rect[0], ((ownY = sprite).y >> 14) + rect[1],
                                rect[2], rect[3]);
                        int unusedFlag = 0;
                        if (touching) {
                            processTurn(Game.player, this, getPower(this, 0), Unit.direction, 0, 0);
                        }
                    }
                    if (Game.gameState != 5) {
                        sprite.advance();
                    }
                    return;
                }
            case 21:
                updateCollision(this);
                return;
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 36:
                {
                    int triggerType = this.kind;
                    int[] triggerStats = this.stats;
                    AnimatedSprite ownX;
                    int pixelX = (ownX = sprite).x >> 14;
                    AnimatedSprite ownY;
                    int pixelY = (ownY = sprite).y >> 14;
                    int ownIndex = this.frame;
                    int posY = pixelY;
                    int posX = pixelX;
                    int[] data = triggerStats;
                    int triggerKind = triggerType;
                    // data[0] == 1 enables the trigger. Triggers clear it to disable themselves.
                    if (data[0] == 1) {
                        switch (triggerKind) {
                            case 22:
                                {
                                    int areaY = posY;
                                    int areaX = posX;
                                    int[] values = data;
                                    boolean inside = Game.intersects((Game.player.sprite.x >> 14) - 8, (Game.player.sprite.y >> 14) - 8, 16, 16, areaX, areaY,
                                            values[2], values[3]);
                                    // values[1] remembers whether the player was inside last
                                    // update, so the event runs only on entry.
                                    int wasOutside = values[1] == 0 ? 1 : 0;
                                    // No entry is handled while a script is pending. On level 25
                                    // in game mode 7, a script not yet done is queued in
                                    // pendingScript instead of run.
                                    if (lockIndex < 0 && wasOutside != 0 && inside) {
                                        if (Game.screen == 7 && !Game.isScriptDone(values[5]) && Unit.phase == 25) {
                                            startPhase(Game.player, 0);
                                            lockIndex = values[5];
                                        } else {
                                            tryKeyAction(values[5]);
                                        }
                                        // values[4] is a use count. Above zero it counts down and
                                        // disables the trigger at zero; a start value of 0 never
                                        // runs out.
                                        if (values[4] > 0) {
                                            values[4]--;
                                            if (values[4] == 0) {
                                                values[0] = 0;
                                            }
                                        }
                                    }
                                    values[1] = inside ? 1 : 0;
                                    // While enabled with values[7] == 1, values[12] flips every
                                    // 120 ms.
                                    if (values[0] == 1 && values[7] == 1) {
                                        boolean elapsed = Game.hasElapsed(values[11], 120);
                                        int unusedFlag = 0;
                                        if (elapsed) {
                                            Game.resetTimer(values[11]);
                                            values[12] = values[12] == 0 ? 1 : 0;
                                        }
                                    }
                                    return;
                                }
                            case 23:
                                {
                                    int[] values = data;
                                    // A timed trigger runs only while gameState is 0, after
                                    // values[8] ms on the timer in values[7]. It runs once:
                                    // values[0] is cleared first.
                                    if (Game.gameState == 0 && Game.hasElapsed(values[7], values[8])) {
                                        values[0] = 0;
                                        updateTrigger(values);
                                        if (values[3] >= 0) {
                                            tryKeyAction(values[3]);
                                        }
                                    }
                                    return;
                                }
                            case 24:
                                {
                                    int areaY = posY;
                                    int areaX = posX;
                                    int[] values = data;
                                    boolean inside = Game.intersects((Game.player.sprite.x >> 14) - 8, (Game.player.sprite.y >> 14) - 8, 16, 16,
                                            areaX + values[5], areaY + values[6], values[7], values[8]);
                                    // Runs only on entry. values[12] >= 0 saves and loads that
                                    // level, with mode 2 when values[14] >= 0. Otherwise the
                                    // section or level restarts.
                                    if ((values[1] == 0 ? 1 : 0) != 0 && inside) {
                                        Game.setSpawnPoint(values[4]);
                                        Game.setSpawnFacing(values[13]);
                                        if (values[12] >= 0) {
                                            Game.saveProgress();
                                            int mode = values[14] >= 0 ? 2 : 1;
                                            Game.loadLevel(values[12], mode);
                                        } else {
                                            queueAction(0, Game.player);
                                            if (values[14] >= 0) {
                                                Game.restartSection();
                                            } else {
                                                Game.restartLevel();
                                            }
                                        }
                                    }
                                    values[1] = inside ? 1 : 0;
                                    return;
                                }
                            case 25:
                                {
                                    int[] values = data;
                                    int met = 0;
                                    int platformIndex = values[3];
                                    int wantedState = values[4];
                                    // A positive values[5] means at least that many platforms must
                                    // be in the wanted state. Otherwise the single platform in
                                    // values[3] is checked, and an index below 0 never matches.
                                    if (values[5] > 0) {
                                        int matching = 0;
                                        for (int platform = 0; platform < Game.platforms.length; platform++) {
                                            // Counting continues after the threshold is met; met
                                            // simply stays 1.
                                            if (Game.platforms[platform].stats[23] == wantedState) {
                                                matching++;
                                            }
                                            if (matching >= values[5]) {
                                                met = 1;
                                            }
                                        }
                                    } else if (platformIndex >= 0 && Game.platforms[platformIndex].stats[23] == wantedState) {
                                        met = 1;
                                    }
                                    if (met != 0) {
                                        tryKeyAction(values[1]);
                                        values[0] = 0;
                                    }
                                    return;
                                }
                            case 26:
                                {
                                    int[] values = data;
                                    // No entry test: the event runs on every update while
                                    // gameState is 0, enabled and the condition holds. Nothing
                                    // here clears data[0].
                                    if (data[0] == 1 && Game.gameState == 0) {
                                        boolean allowed = true;
                                        if (values[3] == 1) {
                                            allowed = Game.checkCondition(0, -1, values[4], values[5], values[6], 0, values[1]);
                                        }
                                        if (allowed) {
                                            tryKeyAction(values[1]);
                                        }
                                    }
                                    return;
                                }
                            case 27:
                                {
                                    int areaY = posY;
                                    int areaX = posX;
                                    int[] values = data;
                                    int playerX = (Game.player.sprite.x >> 14) - Unit.offsetX2;
                                    int playerY = (Game.player.sprite.y >> 14) - Unit.offsetY;
                                    int wasOutside = values[1] == 0 ? 1 : 0;
                                    boolean inside;
                                    if (inside = Game.overlaps(playerX, playerY, Unit.width, Unit.height, areaX, areaY, values[2], values[3])) {
                                        values[1] = 1;
                                    } else {
                                        values[1] = 0;
                                    }
                                    // values[4] == 0 doors use the 0x102 key in camera mode 0 and
                                    // contact or a zone in mode 2. Other doors use 0x4004, or
                                    // 0x382 in mode 2 (not on level 10).
                                    if (values[4] == 0) {
                                        int fresh = wasOutside;
                                        int doorY = areaY;
                                        int doorX = areaX;
                                        int[] door = values;
                                        if (Game.mode == 0) {
                                            if (inside) {
                                                if (fresh != 0) {
                                                    Game.hudSprites[5].reset(24);
                                                }
                                                if (Game.canInteract()) {
                                                    // Input is read only from the second update inside,
                                                    // and only while the view is not scrolling.
                                                    if (Game.scrollX == 0 && Game.scrollY == 0 && fresh == 0) {
                                                        Game.hudSprites[5].advance();
                                                        // (1 << levelId) & 0x6001200 is non-zero for levels
                                                        // 9, 12, 25 and 26, so this door ignores input on
                                                        // those levels. Java uses only the low five bits of
                                                        // the shift count, so level ids of 32 and above wrap
                                                        // around.
                                                        if ((Game.inputPressed & 0x102) != 0 && (1 << Unit.phase & 0x6001200) == 0) {
                                                            detach(Game.player, Game.unitList, Game.unitCount);
                                                            queueAction(0, Game.player);
                                                            Game.startTransition(1, doorY, door);
                                                        }
                                                    }
                                                } else {
                                                    Game.showHint(3);
                                                }
                                            }
                                        } else if (Game.mode == 2) {
                                            int playerLeft = (Game.player.sprite.x >> 14) - 8;
                                            int playerTop = (Game.player.sprite.y >> 14) - 8;
                                            // In camera mode 2 the door box comes from values[11],
                                            // values[13] and values[3]. The zone that raises
                                            // values[10] is offset by values[6] and values[7] and
                                            // sized by values[8] and values[9].
                                            boolean touching = Game.intersects(playerLeft, playerTop, 16, 16, door[11], doorY, door[13], door[3]);
                                            int unusedFlag = 0;
                                            if (touching) {
                                                Game.startTransition(3, doorY, door);
                                            } else {
                                                int zoneX = doorX + door[6];
                                                int zoneY = doorY + door[7];
                                                if (Game.pointInRect(zoneX, zoneY, zoneX + door[8], zoneY + door[9], playerLeft, playerTop)) {
                                                    door[10] = 1;
                                                    if (Game.hudSprites[5].sequence != 25) {
                                                        Game.hudSprites[5].reset(25);
                                                    } else {
                                                        Game.hudSprites[5].advance();
                                                    }
                                                } else {
                                                    door[10] = 0;
                                                }
                                            }
                                        }
                                    } else {
                                        int fresh = wasOutside;
                                        int doorY = areaY;
                                        int[] door = values;
                                        if (Game.mode == 0) {
                                            if (inside) {
                                                if (fresh == 0 && Game.hudSprites[5].sequence == 25) {
                                                    Game.hudSprites[5].advance();
                                                } else {
                                                    Game.hudSprites[5].reset(25);
                                                }
                                                if ((Game.inputPressed & 0x4004) != 0 && (1 << Unit.phase & 0x6001200) == 0) {
                                                    detach(Game.player, Game.unitList, Game.unitCount);
                                                    queueAction(0, Game.player);
                                                    Game.startTransition(1, doorY, door);
                                                }
                                            }
                                        } else if (Game.mode == 2 && Game.gameState == 0 && inside) {
                                            if (fresh == 0 && Game.hudSprites[5].sequence == 27) {
                                                Game.hudSprites[5].advance();
                                            } else {
                                                Game.hudSprites[5].reset(27);
                                            }
                                            // Level 10 ignores this door's key.
                                            if ((Game.inputPressed & 0x382) != 0 && Unit.phase != 10) {
                                                detach(Game.player, Game.unitList, Game.unitCount);
                                                queueAction(0, Game.player);
                                                Game.startTransition(3, doorY, door);
                                            }
                                        }
                                    }
                                    // The region from values[4] and values[5] is marked only while
                                    // its rectangle is on screen.
                                    if (Game.mode == 2) {
                                        boolean onScreen = Game.isInBounds(values[11], values[12], values[13], values[14]);
                                        int unusedFlag = 0;
                                        if (onScreen) {
                                            Game.markRegion(values[4], values[5], values[11], values[12], values[13], values[14]);
                                        }
                                    }
                                    return;
                                }
                            case 29:
                                {
                                    int ownId = ownIndex;
                                    int areaY = posY;
                                    int areaX = posX;
                                    int[] values = data;
                                    boolean inside = Game.intersects((Game.player.sprite.x >> 14) - 8, (Game.player.sprite.y >> 14) - 8, 16, 16, areaX, areaY,
                                            values[2], values[3]);
                                    int wasOutside = values[1] == 0 ? 1 : 0;
                                    // The cutscene starts once something is alive (values[17] > 0)
                                    // and values[12] == 1, with nothing in values[22] and the
                                    // total in values[19] below values[4].
                                    if (values[17] > 0 && values[12] == 1 && values[22] < 0 && values[19] < values[4]) {
                                        Game.allocateId();
                                        Game.setInputMode(4);
                                        Game.setRate(4);
                                        Game.setActiveIndex(ownId);
                                        Game.refreshView();
                                    }
                                    // Waves spawn while the player stays inside (not on the entry
                                    // update), or always when values[23] == 1. They stop once live
                                    // units reach values[5] or spawned units reach values[4]. They
                                    // spawn only in control mode 0 and at intervals of values[6]
                                    // ms.
                                    if ((wasOutside == 0 && inside || values[23] == 1) && values[17] < values[5] && values[18] < values[4]
                                            && activeCount == 0) {
                                        int interval = values[6];
                                        if (Game.hasElapsed(values[21], interval)) {
                                            scatter(values, areaX, areaY);
                                        }
                                    }
                                    return;
                                }
                            case 30:
                                {
                                    int areaY = posY;
                                    int areaX = posX;
                                    int[] values = data;
                                    // One-shot: values[5] becomes 1 the first time the player
                                    // touches the area. The door in values[4] then plays animation
                                    // values[7].
                                    if (data[5] != 1) {
                                        Unit player = Game.player;
                                        int width = values[2];
                                        int height = values[3];
                                        int areaWidth = width;
                                        int checkY = areaY;
                                        int checkX = areaX;
                                        Unit visitor = player;
                                        if (player != null
                                                ? Game.intersects((visitor.sprite.x >> 14) - 8, (visitor.sprite.y >> 14) - 8, 16, 16, checkX, checkY, areaWidth,
                                                height) : false) {
                                            values[5] = 1;
                                            Unit door = Game.doors[values[4]];
                                            Object none = null;
                                            door.sprite.resetTo(values[7], 0);
                                            // Unpaused when a saved state exists, otherwise
                                            // paused, then applied.
                                            if (Game.hasSavedState()) {
                                                Game.setPaused(false, false);
                                            } else {
                                                Game.setPaused(true, false);
                                            }
                                            Game.applyState();
                                        }
                                    }
                                    return;
                                }
                            case 31:
                                {
                                    int areaY = posY;
                                    int areaX = posX;
                                    int[] values = data;
                                    boolean inside = Game.intersects((Game.player.sprite.x >> 14) - 8, (Game.player.sprite.y >> 14) - 8, 16, 16, areaX, areaY,
                                            values[2], values[3]);
                                    int wasOutside;
                                    // values[5] runs on entry and values[7] on exit. Both kinds of
                                    // crossing use up one count from values[4].
                                    if ((wasOutside = values[1] == 0 ? 1 : 0) != 0 && inside) {
                                        tryKeyAction(values[5]);
                                    } else if (wasOutside == 0 && !inside) {
                                        tryKeyAction(values[7]);
                                    }
                                    if ((wasOutside != 0 && inside || wasOutside == 0 && !inside) && values[4] > 0) {
                                        values[4]--;
                                        if (values[4] == 0) {
                                            values[0] = 0;
                                        }
                                    }
                                    values[1] = inside ? 1 : 0;
                                    return;
                                }
                            case 32:
                                {
                                    int[] values = data;
                                    // Runs values[1] once the group in data[3] is cleared, then
                                    // disables itself.
                                    if (Game.isGroupCleared(data[3], values[4])) {
                                        tryKeyAction(values[1]);
                                        values[0] = 0;
                                    }
                                    return;
                                }
                            case 33:
                                {
                                    int[] values = data;
                                    // On level 21 during phases 5 and 7 the tally is thrown away
                                    // without being evaluated.
                                    if (Unit.phase != 21 || facing != 7 && facing != 5) {
                                        // Hysteresis on the tally: values[1] runs once when the
                                        // count first reaches values[6], and values[8] runs once
                                        // when it drops below again. values[11] remembers which
                                        // side was last seen. values[7] == 1 also disables the
                                        // trigger after the first rise.
                                        if (values[11] == 0) {
                                            if (values[10] >= values[6]) {
                                                if (values[1] >= 0) {
                                                    tryKeyAction(values[1]);
                                                }
                                                if (values[7] == 1) {
                                                    values[0] = 0;
                                                }
                                                values[11] = 1;
                                            }
                                        } else if (values[10] < values[6]) {
                                            if (values[8] >= 0) {
                                                tryKeyAction(values[8]);
                                            }
                                            values[11] = 0;
                                        }
                                    }
                                    // Cleared on every update, including when the level check
                                    // above skips evaluation, so counts never carry over between
                                    // updates.
                                    values[10] = 0;
                                    return;
                                }
                            case 36:
                                {
                                    int[] values = data;
                                    int met = 0;
                                    int markerIndex = values[3];
                                    int wantedState = values[4];
                                    if (values[5] > 0) {
                                        int matching = 0;
                                        // Same counting as for platforms, using marker stats[11].
                                        for (int marker = 0; marker < Game.markers.length; marker++) {
                                            if (Game.markers[marker].stats[11] == wantedState) {
                                                matching++;
                                            }
                                            if (matching >= values[5]) {
                                                met = 1;
                                            }
                                        }
                                    } else if (markerIndex >= 0 && Game.markers[markerIndex].stats[11] == wantedState) {
                                        met = 1;
                                    }
                                    if (met != 0) {
                                        values[0] = 0;
                                        tryKeyAction(values[1]);
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                    }
                    return;
                }
            case 34:
                {
                    int[] zoneStats = this.stats;
                    AnimatedSprite ownX;
                    int pixelX = (ownX = sprite).x >> 14;
                    AnimatedSprite ownY;
                    int pixelY = (ownY = sprite).y >> 14;
                    int zoneX = pixelX;
                    int[] values = zoneStats;
                    // Zones act only when stats[3] == 1. Mode 2 sets the zone id while the player
                    // overlaps it; mode 3 breaks the area on every update.
                    if (zoneStats[3] == 1) {
                        if (values[7] == 2) {
                            AnimatedSprite playerSprite = Game.player.sprite;
                            Object none = null;
                            if (Game.intersects((playerSprite.x >> 14) - 8, (Game.player.sprite.y >> 14) - 8, 16, 16, zoneX, pixelY, values[4], values[5])) {
                                Game.zoneId = values[11];
                                return;
                            }
                        } else if (values[7] == 3) {
                            applyToAll(zoneX, pixelY, values[4], values[5], Game.scriptObjects[values[11]]);
                        }
                    }
                    return;
                }
            case 50:
                {
                    Unit platform = this;
                    // Platforms with stats[21] == 0 neither move nor animate.
                    if (this.stats[21] != 0) {
                        if (platformsMoving) {
                            Unit mover = platform;
                            int spareX = 0;
                            int spareY = 0;
                            int pathMode;
                            if ((pathMode = mover.stats[21]) != 2 && pathMode != 3) {
                                if (pathMode == 4) {
                                    updateTargetRoute(mover, mover.stats[23], true);
                                }
                            } else {
                                int delta = (int) Game.deltaTime;
                                int speed = Game.getPathValue(mover.stats[23], 4);
                                int product;
                                // Order of operations is chosen to keep ints in range. If the
                                // velocity component stays within ±16384, then delta * speed up to
                                // 131071 keeps component * product below 2^31. Above that, the
                                // division by 1000 happens before the multiply by speed, giving up
                                // some precision to avoid overflow.
                                if ((product = delta * speed) > 131071) {
                                    mover.stats[28] += mover.stats[26] * delta / 1000 * speed;
                                    mover.stats[29] += mover.stats[27] * delta / 1000 * speed;
                                } else {
                                    mover.stats[28] += mover.stats[26] * product / 1000;
                                    mover.stats[29] += mover.stats[27] * product / 1000;
                                }
                                // Only whole pixels are moved. The fractional remainder stays in
                                // stats[28]/stats[29] and builds up over later updates. Example:
                                // 40000 gives a step of 32768 (2 px) and keeps 7232. Arithmetic
                                // shift rounds negatives down, so -100 gives a step of -16384 and
                                // keeps 16284.
                                int stepX = mover.stats[28] >> 14 << 14;
                                mover.stats[28] -= stepX;
                                int stepY = mover.stats[29] >> 14 << 14;
                                mover.stats[29] -= stepY;
                                int layout = mover.stats[16];
                                // Layout size in pixels is tiles times 16. The target puts the
                                // layout's centre on the path node.
                                int width = frames[layout].length << 4;
                                int height = frames[layout][0].length << 4;
                                int nextX = mover.sprite.x + stepX >> 14;
                                int nextY = mover.sprite.y + stepY >> 14;
                                int targetX = Game.getPathValue(mover.stats[24], 0) - (width >> 1);
                                int targetY = Game.getPathValue(mover.stats[24], 1) - (height >> 1);
                                AnimatedSprite moverSprite = mover.sprite;
                                Object none = null;
                                int distBeforeX = targetX - (moverSprite.x >> 14);
                                int distAfterX = targetX - nextX;
                                int distBeforeY = targetY - (mover.sprite.y >> 14);
                                int distAfterY = targetY - nextY;
                                // A product of distances at or below zero means the target lies
                                // between the old and new position (or on it) on that axis. Bit 1
                                // marks X and bit 2 marks Y. The bits stay set until both are set
                                // and the platform is snapped.
                                if (distBeforeX * distAfterX <= 0) {
                                    mover.stats[30] |= 1;
                                }
                                if (distBeforeY * distAfterY <= 0) {
                                    mover.stats[30] |= 2;
                                }
                                // Both axes have reached the target. The platform is placed
                                // exactly on it and the sub-pixel remainders are cleared, so no
                                // leftover fraction carries into the next leg. reachWaypoint then
                                // chooses the next leg.
                                if (mover.stats[30] == 3) {
                                    stepX = targetX - (mover.sprite.x >> 14) << 14;
                                    stepY = targetY - (mover.sprite.y >> 14) << 14;
                                    mover.stats[28] = 0;
                                    mover.stats[29] = 0;
                                    mover.sprite.x += stepX;
                                    mover.sprite.y += stepY;
                                    mover.stats[30] = 0;
                                    updateTargetRoute(mover, mover.stats[24], true);
                                } else {
                                    mover.sprite.x += stepX;
                                    mover.sprite.y += stepY;
                                }
                                // The push direction comes from the sign of the whole-pixel step.
                                // Positive X pairs with 1032 and negative with 4112, positive Y
                                // with 0x102 and negative with 0x4004. A zero step on both axes
                                // leaves it 0, and then nothing is pushed.
                                int pushDirection = 0;
                                if (stepX > 0) {
                                    pushDirection = 1032;
                                } else if (stepX < 0) {
                                    pushDirection = 4112;
                                }
                                if (stepY > 0) {
                                    pushDirection |= 0x102;
                                } else if (stepY < 0) {
                                    pushDirection |= 0x4004;
                                }
                                // The step is limited only after the push direction has been
                                // taken. For stats[15] == 51 the direction still reflects the
                                // unlimited step, while moveGroup gets the limited one.
                                switch (mover.stats[15]) {
                                    case 51:
                                        stepX = scaleForState(mover, stepX);
                                        stepY = scaleForState(mover, stepY);
                                        break;
                                    default:
                                        break;
                                }
                                if (pushDirection != 0) {
                                    // The linked group in stats[20] moves by the same whole-pixel
                                    // step as the platform.
                                    moveCellUnits(stepX, stepY, mover.stats[20]);
                                    int direction = pushDirection;
                                    Unit carrier = mover;
                                    int carrierX = mover.sprite.x >> 14;
                                    int carrierY = carrier.sprite.y >> 14;
                                    int carrierWidth = frameWidth(carrier);
                                    int carrierHeight = frameHeight(carrier);
                                    // The unit stored in platformUnit never pushes the player
                                    // here.
                                    if (carrier != selectedUnit) {
                                        int sideLevel = Unit.phase == 10 ? 1 : 0;
                                        int offsetX = Unit.offsetX2;
                                        int offsetY = Unit.offsetY;
                                        int boxWidth = Unit.width;
                                        int boxHeight = Unit.height;
                                        // On level 10 the player box depends on levelPhase. Phases
                                        // 4, 5 and 9 drop the offsets, shifted by a box width when
                                        // facing 0x1010. Phases 0, 1, 2, 7 and 8 lift the box 16
                                        // px and cut its height by 16.
                                        if (sideLevel != 0) {
                                            if (facing != 5 && facing != 9 && facing != 4) {
                                                if (facing == 1 || facing == 8 || facing == 0 || facing == 7 || facing == 2) {
                                                    offsetY = -16;
                                                    boxHeight -= 16;
                                                }
                                            } else {
                                                offsetX = 0;
                                                offsetY = 0;
                                                if ((Unit.direction & 0x1010) != 0) {
                                                    offsetX = boxWidth;
                                                }
                                            }
                                        }
                                        int playerLeft = (Game.player.sprite.x >> 14) - offsetX;
                                        int playerTop = (Game.player.sprite.y >> 14) - offsetY;
                                        // Both sizes are passed one pixel short of the full
                                        // extents.
                                        if (Game.intersects(carrierX, carrierY, carrierWidth - 1, carrierHeight - 1, playerLeft, playerTop, boxWidth - 1, boxHeight - 1)) {
                                            boolean colliding = Game.fitsAt(carrier, playerLeft, playerTop, boxWidth, boxHeight, Unit.limit);
                                            int unusedFlag = 0;
                                            if (colliding) {
                                                int pushResult = resolveMovement(Game.player, direction, true);
                                                int sideView = Unit.phase == 10 ? 1 : 0;
                                                // Bit 0x200000 from pushUnit is handled as the
                                                // player being crushed. On level 10 the player is
                                                // killed. Elsewhere the player gets state 6 unless
                                                // invulnerable. On level 10 the player is also
                                                // killed when the push succeeds without that bit.
                                                if ((pushResult & 0x200000) != 0) {
                                                    reset();
                                                    if (sideView != 0) {
                                                        startMove(Game.player);
                                                    } else if (!paused) {
                                                        queueAction(6, Game.player);
                                                    }
                                                    if (Unit.phase == 9) {
                                                        AnimatedSprite playerSprite = Game.player.sprite;
                                                        Object none2 = null;
                                                        int shiftX = (playerSprite.x >> 14) - offsetX;
                                                        int shiftY = (Game.player.sprite.y >> 14) - offsetY;
                                                        if (shiftX != 0) {
                                                            // The camera offset moves only when the X shift is
                                                            // non-zero.
                                                            dragStartX += shiftX << 14;
                                                            dragStartY += shiftY << 14;
                                                        }
                                                    }
                                                } else if (sideView != 0) {
                                                    startMove(Game.player);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        Unit owner = platform;
                        platformSwitch: switch (platform.stats[15]) {
                            case 51:
                                {
                                    Unit current = owner;
                                    switch (owner.stats[22]) {
                                        case 10:
                                            {
                                                boolean elapsed = Game.hasElapsed(current.stats[41], current.stats[34]);
                                                int unusedFlag = 0;
                                                if (elapsed) {
                                                    completeLink(current);
                                                }
                                                break platformSwitch;
                                            }
                                        case 11:
                                            {
                                                // A platform stays until its animation finishes
                                                // (when stats[1] != 0) and stats[21] == 1. Until
                                                // then it links with the first type-0 unit in its
                                                // group, if one exists.
                                                if (current.stats[1] != 0 && !current.sprite.checkFinished() || current.stats[21] != 1) {
                                                    int group = current.stats[20];
                                                    int member = 0;
                                                    while (true) {
                                                        if (member >= cellGrid[group].length) {
                                                            break platformSwitch;
                                                        }
                                                        if (cellGrid[group][member] != null && cellGrid[group][member].kind == 0) {
                                                            onTargetReached(current, cellGrid[group][member]);
                                                            break platformSwitch;
                                                        }
                                                        member++;
                                                    }
                                                }
                                                Unit breaking = current;
                                                // Break area and particles only when the counts in
                                                // stats[36] and stats[37] are positive. The
                                                // particles go to the split points given by
                                                // stats[38].
                                                if (current.stats[36] > 0) {
                                                    AnimatedSprite breakingSprite = breaking.sprite;
                                                    Object none = null;
                                                    applyToAll(breakingSprite.x >> 14, breaking.sprite.y >> 14, frameWidth(breaking), frameHeight(breaking), breaking);
                                                    Game.playSound(21);
                                                }
                                                if (breaking.stats[37] > 0) {
                                                    AnimatedSprite breakingSprite = breaking.sprite;
                                                    Object none = null;
                                                    int[] points;
                                                    Game.spawnParticle((points = Game.getSplitPoints(breakingSprite.x >> 14, breaking.sprite.y >> 14, frameWidth(breaking), frameHeight(breaking),
                                                            breaking.stats[38]))[0] << 14, points[1] << 14, breaking.stats[37], 210);
                                                    Game.spawnParticle(points[2] << 14, points[3] << 14, breaking.stats[37], 300);
                                                }
                                                // The state is set before destroy, so
                                                // destroyPlatform sees state 0.
                                                setAction2(current, 0);
                                                processCellEvents(current);
                                                break platformSwitch;
                                            }
                                        default:
                                            break platformSwitch;
                                    }
                                }
                            default:
                                break;
                        }
                        // stats[1] == 1 enables animation.
                        if (platform.stats[1] == 1) {
                            platform.sprite.advance();
                        }
                    }
                    return;
                }
            case 61:
                {
                    Unit trigger = this;
                    switch (this.stats[14]) {
                        case 0:
                            // Leaves state 0 when stats[7] == 1. State 1 lasts stats[8] ms on the
                            // timer in stats[15].
                            if (trigger.stats[7] == 1) {
                                handleEvent(1, trigger);
                                return;
                            }
                            break;
                        case 1:
                            {
                                int duration = trigger.stats[8];
                                int elapsed = Game.timerValue(trigger.stats[15]);
                                int unusedFlag = 0;
                                if (elapsed >= duration) {
                                    handleEvent(2, trigger);
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                }
            case 62:
            case 63:
                {
                    Unit gate = this;
                    sprite.advance();
                    // Each inner switch of types 62 and 63 ends with break gateSwitch, so case 62
                    // never falls into case 63.
                    gateSwitch: switch (gate.kind) {
                        case 62:
                            {
                                Unit door = gate;
                                // stats[17] follows stats[6] one update late. A change is copied
                                // across only once stats[18] has reached 1. The counter test at
                                // the bottom can then tell a fresh match from a lasting one.
                                if (gate.stats[17] != door.stats[6]) {
                                    if (door.stats[18] >= 1) {
                                        door.stats[17] = door.stats[6];
                                    } else {
                                        door.stats[18]++;
                                    }
                                }
                                switch (door.stats[15]) {
                                    case 0:
                                        // A closed gate opens after stats[8] ms when stats[7] ==
                                        // 1. The timer is released and the open flag in stats[6]
                                        // cleared.
                                        if (door.stats[7] == 1) {
                                            boolean elapsed = Game.hasElapsed(door.stats[16], door.stats[8]);
                                            int unusedFlag = 0;
                                            if (elapsed) {
                                                Unit doorAlias = door;
                                                setAction(door, 1);
                                                doorAlias.stats[6] = 0;
                                                doorAlias.stats[18] = 0;
                                                Game.stopTimer(doorAlias.stats[16]);
                                                doorAlias.stats[16] = -1;
                                            }
                                        }
                                        break gateSwitch;
                                    case 1:
                                        if (door.sprite.checkFinished()) {
                                            setAction(door, 2);
                                        }
                                        break gateSwitch;
                                    case 3:
                                        if (door.sprite.checkFinished()) {
                                            setAction(door, 0);
                                            // Closing sets stats[6] back to 1 and restarts the
                                            // catch-up counter in stats[18].
                                            door.stats[6] = 1;
                                            door.stats[18] = 0;
                                            toggleHold(door);
                                        }
                                        break gateSwitch;
                                    default:
                                        break gateSwitch;
                                }
                            }
                        case 63:
                            {
                                Unit bridge = gate;
                                switch (gate.stats[13]) {
                                    case 0:
                                    case 2:
                                        {
                                            Unit bridgeAlias = bridge;
                                            // Only level 21 in phases 5 and 7 drives bridges in
                                            // states 0 and 2, and only while stats[6] or stats[7]
                                            // is 0.
                                            if (Unit.phase == 21 && (facing == 5 || facing == 7)
                                                    && (bridgeAlias.stats[6] == 0 || bridgeAlias.stats[7] == 0)) {
                                                AnimatedSprite spriteX;
                                                int left = (spriteX = bridgeAlias.sprite).x >> 14;
                                                AnimatedSprite spriteY;
                                                int top = (spriteY = bridgeAlias.sprite).y >> 14;
                                                int right = left + (bridgeAlias.stats[2] << 4);
                                                int bottom = top + (bridgeAlias.stats[3] << 4);
                                                boolean flagged = false;
                                                // stats[7] == 1 needs every 16-px tile of the
                                                // stats[2] by stats[3] tile area to carry flag 1024.
                                                // Otherwise one flagged tile is enough. The loops
                                                // stop early once the result is settled.
                                                if (bridgeAlias.stats[7] == 1) {
                                                    flagged = true;
                                                    for (int tileX = left; tileX < right && flagged; tileX += 16) {
                                                        int tileY = top;
                                                        for (; tileY < bottom && flagged; flagged = Game.hasTileFlag(tileX, tileY, 1024), tileY += 16) {}
                                                    }
                                                } else {
                                                    for (int tileX = left; tileX < right && !flagged; tileX += 16) {
                                                        int tileY = top;
                                                        for (; tileY < bottom && !flagged; flagged = Game.hasTileFlag(tileX, tileY, 1024), tileY += 16) {}
                                                    }
                                                }
                                                // An open bridge (stats[6] == 1) starts closing as
                                                // soon as the test fails. A closed one starts
                                                // opening when the test passes.
                                                if (bridgeAlias.stats[6] == 1) {
                                                    if (!flagged) {
                                                        Unit bridgeRef = bridgeAlias;
                                                        setSubAction(bridgeAlias, 1);
                                                        bridgeRef.stats[6] = 0;
                                                    }
                                                } else if (flagged) {
                                                    Object none = null;
                                                    setSubAction(bridgeAlias, 3);
                                                }
                                            }
                                            break gateSwitch;
                                        }
                                    case 1:
                                        if (bridge.sprite.checkFinished()) {
                                            setSubAction(bridge, 2);
                                        }
                                        break gateSwitch;
                                    case 3:
                                        if (bridge.sprite.checkFinished()) {
                                            setSubAction(bridge, 0);
                                            bridge.stats[6] = 1;
                                        }
                                        break gateSwitch;
                                    default:
                                        break gateSwitch;
                                }
                            }
                        default:
                            break;
                    }
                    int counterIndex;
                    // stats[5] indexes a script object. The tally below only counts when that
                    // object is a type-33 trigger that is still enabled.
                    if ((counterIndex = gate.stats[5]) >= 0) {
                        Unit counter = Game.scriptObjects[counterIndex];
                        Unit watched = gate;
                        Unit counterRef = counter;
                        if (counter.kind == 33 && counterRef.stats[0] == 1) {
                            int compareMode = counterRef.stats[4];
                            int watchedStat = counterRef.stats[3];
                            int expected = counterRef.stats[5];
                            int matched = 0;
                            switch (compareMode) {
                                case 0:
                                    matched = watched.stats[watchedStat] == expected ? 1 : 0;
                                    break;
                                case 1:
                                    // Mode 1 counts a match only while stats[17] still differs
                                    // from the expected value, that is on the updates right after
                                    // the watched stat first matched. Mode 0 counts on every
                                    // update the stat matches.
                                    matched = watched.stats[watchedStat] == expected && watched.stats[17] != expected ? 1 : 0;
                                    break;
                                default:
                                    break;
                            }
                            if (matched != 0) {
                                // This is the tally that type-33 triggers read from values[10].
                                // The trigger clears it after reading, so each read only covers
                                // gate updates since its own last update.
                                counterRef.stats[10]++;
                            }
                        }
                    }
                    return;
                }
            case 69:
                {
                    Unit chest = this;
                    chestSwitch: switch (this.stats[4]) {
                        case 0:
                            {
                                Unit closed = chest;
                                chest.sprite.advance();
                                // The chest opens on contact only in game mode 7 while gameState
                                // is 0, and not on level 9 or 25.
                                if (Unit.phase != 25 && Unit.phase != 9 && Game.screen == 7 && Game.gameState == 0) {
                                    int[] hitbox = getBounds(Game.player);
                                    int[] bounds;
                                    boolean touching = Game.intersects((bounds = closed.sprite.getBounds())[0], bounds[1], bounds[2] - bounds[0],
                                            bounds[3] - bounds[1], hitbox[0], hitbox[1], hitbox[2], hitbox[3]);
                                    int unusedFlag = 0;
                                    if (touching) {
                                        setState(closed, 1);
                                    }
                                }
                                return;
                            }
                        case 1:
                            {
                                // Once the player's current animation ends, the player holds the
                                // facing animation at offset 240.
                                if (Game.player.sprite.checkFinished()) {
                                    int offset = Game.getFrameFor(Unit.direction);
                                    placeSprite(Game.player, offset + 240, 0);
                                }
                                Game.updateHud();
                                chest.sprite.advance();
                                // menuTimer is a single static timer, so only one chest sequence
                                // can run at a time.
                                int elapsed = Game.timerValue(menuTimer);
                                switch (chest.stats[5]) {
                                    case 0:
                                        if (elapsed >= 400) {
                                            chest.stats[5] = 1;
                                            chest.sprite.reset(chest.stats[0] + 20);
                                            Game.resetTimer(menuTimer);
                                            return;
                                        }
                                        break chestSwitch;
                                    case 1:
                                        if (elapsed >= 400) {
                                            Game.resetTimer(menuTimer);
                                            chest.stats[5] = 2;
                                            elapsed = 400;
                                        }
                                        // The panel slides in over 400 ms. At 200 ms it is at half
                                        // of panelSlideMax. Clamping elapsed to 400 on the last
                                        // update makes it land exactly on the maximum.
                                        animTimer = panelSlideMax * elapsed / 400;
                                        return;
                                    case 2:
                                        if (elapsed >= 500) {
                                            Game.resetTimer(menuTimer);
                                            chest.stats[5] = 3;
                                            elapsed = 500;
                                            chest.sprite.resetTo(33, 0);
                                        }
                                        // The panel grows from 2x2 to 40x70 over 500 ms. At 250 ms
                                        // it is 21 x 36.
                                        animStart = elapsed * 38 / 500 + 2;
                                        animEnd = elapsed * 68 / 500 + 2;
                                        return;
                                    case 3:
                                        if (chest.sprite.checkFinished()) {
                                            // Item state 0 shows message 16 + messageOffset and
                                            // then grants. Item state 4 (first or second item
                                            // only) shows message 19 and then the stat reward. A
                                            // reward type of 4 goes straight to the stat reward.
                                            if (chest.stats[0] == 0 && Game.portalUses0 == 0 || chest.stats[0] == 1 && Game.portalUses1 == 0
                                                    || chest.stats[0] == 2 && Game.portalUses2 == 0) {
                                                Game.showMessage(Game.dialogData, 0, 6, 16 + bonusTicks, 4);
                                                chest.stats[5] = 4;
                                                return;
                                            }
                                            if (chest.stats[0] == 0 && Game.portalUses0 == 4 || chest.stats[0] == 1 && Game.portalUses1 == 4) {
                                                Game.showMessage(Game.dialogData, 0, 6, 19 + bonusTicks, 4);
                                                chest.stats[5] = 5;
                                                return;
                                            }
                                            if (cursorIndex2 == 4) {
                                                chest.sprite.resetTo(35, 0);
                                                chest.stats[5] = 6;
                                                Game.addItem(Game.inventory, chest.stats[3], chest.stats[0]);
                                                startAnim(chest);
                                                return;
                                            }
                                            Game.addItem(Game.inventory, chest.stats[3], chest.stats[0]);
                                            chest.sprite.resetTo(34, 0);
                                            chest.stats[5] = 7;
                                            return;
                                        }
                                        updateAnimFrame(elapsed);
                                        return;
                                    case 4:
                                        if (Game.isMessageDone(false)) {
                                            chest.sprite.resetTo(34, 0);
                                            chest.stats[5] = 7;
                                            Game.addItem(Game.inventory, chest.stats[3], chest.stats[0]);
                                            return;
                                        }
                                        updateAnimFrame(elapsed);
                                        return;
                                    case 5:
                                        if (Game.isMessageDone(false)) {
                                            chest.sprite.resetTo(35, 0);
                                            chest.stats[5] = 6;
                                            Game.addItem(Game.inventory, chest.stats[3], chest.stats[0]);
                                            startAnim(chest);
                                            return;
                                        }
                                        updateAnimFrame(elapsed);
                                        return;
                                    case 6:
                                        {
                                            if (chest.sprite.checkFinished()) {
                                                chest.sprite.resetTo(34, 0);
                                                chest.stats[5] = 7;
                                                // When the animation ends, the stat is set from
                                                // getStat(player, 0) instead of the counted value.
                                                int value = getStatMax(Game.player, 0);
                                                adjustStat(Game.player, Unit.activeSlot, value);
                                                return;
                                            }
                                            Unit player = Game.player;
                                            int rewardStat = Unit.activeSlot;
                                            // The stat counts up from statStart by statStep per
                                            // millisecond of the timer.
                                            int newValue = statStart + elapsed * statStep;
                                            int stat = rewardStat;
                                            Unit receiver = player;
                                            int valueSlot = -1;
                                            int maxSlot = 0;
                                            // Stat 0 writes slot 13 capped by 17, stat 1 slot 16
                                            // capped by 19, stat 2 slot 15 capped by 18. Other
                                            // values change nothing.
                                            switch (stat) {
                                                case 0:
                                                    valueSlot = 13;
                                                    maxSlot = 17;
                                                    break;
                                                case 1:
                                                    valueSlot = 16;
                                                    maxSlot = 19;
                                                    break;
                                                case 2:
                                                    valueSlot = 15;
                                                    maxSlot = 18;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            if (valueSlot >= 0) {
                                                receiver.stats[valueSlot] = newValue;
                                                if (receiver.stats[valueSlot] < 0) {
                                                    // Stat 1 borrows from stats[20] when it drops below
                                                    // zero. Example: value -5 with max 100 becomes 95,
                                                    // and stats[20] goes down by one. With nothing left
                                                    // to borrow it stops at 0.
                                                    if (stat == 1 && receiver.stats[20] > 0) {
                                                        receiver.stats[20]--;
                                                        receiver.stats[valueSlot] = receiver.stats[maxSlot] + receiver.stats[valueSlot];
                                                    } else {
                                                        receiver.stats[valueSlot] = 0;
                                                    }
                                                } else if (receiver.stats[valueSlot] > receiver.stats[maxSlot]) {
                                                    // Passing the maximum on stat 1 raises stats[20],
                                                    // resets the value to 0 and levels up. Other stats
                                                    // stop at their maximum.
                                                    if (stat == 1) {
                                                        receiver.stats[20]++;
                                                        receiver.stats[valueSlot] = 0;
                                                        Game.levelUp();
                                                    } else {
                                                        receiver.stats[valueSlot] = receiver.stats[maxSlot];
                                                    }
                                                }
                                            }
                                            Game.updateHud();
                                            updateAnimFrame(elapsed);
                                            return;
                                        }
                                    case 7:
                                        if (chest.sprite.checkFinished()) {
                                            Game.resetTimer(menuTimer);
                                            chest.stats[5] = 8;
                                            // The panel starts closing from its fully open size.
                                            animStart = 40;
                                            animEnd = 70;
                                            return;
                                        }
                                        updateAnimFrame(elapsed);
                                        return;
                                    case 8:
                                        if (elapsed >= 500) {
                                            Game.resetTimer(menuTimer);
                                            chest.stats[5] = 9;
                                            elapsed = 500;
                                        }
                                        // The panel shrinks from 40x70 back to 2x2 over 500 ms; at
                                        // 250 ms it is 21 x 36.
                                        animStart = 38 - elapsed * 38 / 500 + 2;
                                        animEnd = 68 - elapsed * 68 / 500 + 2;
                                        return;
                                    case 9:
                                        if (elapsed >= 400) {
                                            Game.stopTimer(menuTimer);
                                            // Only here is menuTimer released and set to -1.
                                            menuTimer = -1;
                                            queueAction(0, Game.player);
                                            setState(chest, 2);
                                            elapsed = 400;
                                            Game.setMusic(0);
                                            Game.showEffect(Game.player, 1000, 0, 0);
                                            if (chest.stats[2] > 0) {
                                                Game.runScript(chest.stats[2]);
                                            }
                                        }
                                        // Slides out over 400 ms, reversing the slide-in.
                                        animTimer = panelSlideMax - panelSlideMax * elapsed / 400;
                                        break chestSwitch;
                                    default:
                                        break chestSwitch;
                                }
                            }
                        default:
                            break;
                    }
                    return;
                }
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
                {
                    Unit boss = this;
                    bossSwitch: switch (this.kind) {
                        case 80:
                            {
                                Unit body = boss;
                                // The body skips its advance while in state 10 with sequence state
                                // 4, because the climb steps frames itself.
                                if (boss.stats[9] != 10 || sequenceState != 4) {
                                    body.sprite.advance();
                                }
                                Game.hudSprites[15].advance();
                                Unit core = boss;
                                switch (boss.stats[9]) {
                                    case 1:
                                    case 11:
                                        {
                                            Unit walker = core;
                                            int pixelX = core.sprite.x >> 14;
                                            int delta = (int) Game.deltaTime;
                                            int newX = walker.sprite.x;
                                            int distBefore = 0;
                                            int distAfter = 0;
                                            // In state 1 stats[11] is a fixed-point velocity per
                                            // millisecond. The Y position is the baseline in
                                            // stats[34] plus a bob from Game.wave when stats[36]
                                            // is non-zero.
                                            if (walker.stats[9] == 1) {
                                                distBefore = walker.stats[12] - pixelX;
                                                newX = walker.sprite.x + walker.stats[11] * delta;
                                                distAfter = walker.stats[12] - (newX >> 14);
                                                int distance = Game.abs(walker.stats[35] - (walker.sprite.x >> 14));
                                                int spare = 0;
                                                int bob = 0;
                                                if (walker.stats[36] != 0) {
                                                    bob = Game.wave(walker.stats[36], 30, Game.abs(distance));
                                                }
                                                walker.sprite.setY(walker.stats[34] + bob);
                                            } else {
                                                int newY;
                                                // 3276800 is 200 << 14. The boss rises 200 px per
                                                // second and switches to state 1 once its top
                                                // reaches stats[34].
                                                if ((newY = walker.sprite.y - delta * 3276800 / 1000) >> 14 <= walker.stats[34]) {
                                                    walker.sprite.setY(walker.stats[34]);
                                                    walker.stats[9] = 1;
                                                } else {
                                                    walker.sprite.y = newY;
                                                }
                                            }
                                            // Arrival means crossing stats[12] in either
                                            // direction, or sitting exactly on it. The boss is
                                            // then snapped to the target pixel and the baseline
                                            // row.
                                            if (walker.stats[9] == 1
                                                    && (distBefore > 0 && distAfter <= 0 || distBefore < 0 && distAfter >= 0 || distBefore == 0 && distAfter == 0)) {
                                                int arrivedX = walker.stats[12] << 14;
                                                walker.sprite.x = arrivedX;
                                                walker.sprite.setY(walker.stats[34]);
                                                int blocked = 0;
                                                // States 4 and 5 are replaced by state 7 when a
                                                // solid type-81 part spans the boss's X. Otherwise
                                                // the queued state in stats[22] is entered.
                                                if (walker.stats[22] == 4 || walker.stats[22] == 5) {
                                                    for (int part = 0; part < Game.units.length && blocked == 0; part++) {
                                                        if (Game.units[part].kind == 81) {
                                                            Unit anchor = Game.units[part];
                                                            int walkerX = walker.sprite.x;
                                                            Object none = null;
                                                            int[] bounds = anchor.sprite.getBounds();
                                                            if ((walkerX >= bounds[0] && walkerX <= bounds[2] ? 1 : 0) != 0
                                                                    && hasNoSegments(Game.units[part])) {
                                                                blocked = 1;
                                                            }
                                                        }
                                                    }
                                                }
                                                if (blocked != 0) {
                                                    changeState(walker, 7);
                                                    break;
                                                }
                                                changeState(walker, walker.stats[22]);
                                                break;
                                            }
                                            walker.sprite.x = newX;
                                            break;
                                        }
                                    case 2:
                                    case 8:
                                        {
                                            // 6553600 is 400 << 14, so the walk speed is 400 px
                                            // per second.
                                            int walkSpeed = 6553600;
                                            Unit walker = core;
                                            int delta = (int) Game.deltaTime;
                                            if (walker.stats[9] == 2) {
                                                // The target is 120 px (1966080) right of the
                                                // camera's left edge, clamped to the arena.
                                                int targetX = clampToRange(walker, Game.cameraX + 1966080);
                                                int currentX = walker.sprite.x;
                                                int idle = walker.sprite.sequence >= 14 && walker.sprite.sequence <= 15 ? 1 : 0;
                                                if (walker.stats[27] >= 0) {
                                                    idle = walker.sprite.sequence >= 44 && walker.sprite.sequence <= 15 ? 1 : 0;
                                                }
                                                // 163840 is 10 px. The boss stays still within ±10
                                                // px of the target. When it walks, it is clamped so
                                                // it does not overshoot that band.
                                                if (currentX < targetX - 163840) {
                                                    if ((currentX += walkSpeed * delta / 1000) > targetX - 163840) {
                                                        currentX = targetX - 163840;
                                                    }
                                                    updateStance(walker, 1);
                                                    if (idle == 0) {
                                                        walker.sprite.reset(mapStance(walker, 14) + walker.stats[10]);
                                                    }
                                                } else if (currentX > targetX + 163840) {
                                                    if ((currentX -= walkSpeed * delta / 1000) < targetX + 163840) {
                                                        currentX = targetX + 163840;
                                                    }
                                                    updateStance(walker, 0);
                                                    if (idle == 0) {
                                                        walker.sprite.reset(mapStance(walker, 14) + walker.stats[10]);
                                                    }
                                                } else if (idle != 0) {
                                                    walker.sprite.reset(mapStance(walker, 0) + walker.stats[10]);
                                                }
                                                walker.sprite.x = currentX;
                                            } else if (walker.stats[9] == 8) {
                                                int playerX = Game.player.sprite.x;
                                                int walkerX = walker.sprite.x;
                                                int leftLimit = walker.stats[28];
                                                int rightLimit;
                                                int span = (rightLimit = walker.stats[29]) - leftLimit;
                                                int spare = 0;
                                                int middle = (span >> 1) + leftLimit;
                                                // In state 8 the boss moves to the limit on the
                                                // player's side of the arena middle, and only when
                                                // it is still on the other half.
                                                if (playerX > middle && walkerX < middle) {
                                                    walkTo(walker, rightLimit >> 14, 500, 2);
                                                } else if (playerX < middle && walkerX > middle) {
                                                    walkTo(walker, leftLimit >> 14, 500, 2);
                                                }
                                            }
                                            Unit attacker = walker;
                                            int column = Game.toTileX(Game.player.sprite.x >> 14);
                                            int unusedFlag = 0;
                                            // A change of tile column restarts the timer in
                                            // stats[16], so the player's column is re-read on
                                            // every column change.
                                            if (Game.abs(column - attacker.stats[17]) >= 1) {
                                                attacker.stats[17] = Game.toTileX(Game.player.sprite.x >> 14);
                                                Game.resetTimer(attacker.stats[16]);
                                            }
                                            // Attack choice runs only after the timer in stats[14]
                                            // has passed 3000 ms.
                                            if (!Game.hasElapsed(attacker.stats[14], 3000) && !Game.hasElapsed(attacker.stats[14], 3000)) {
                                                break;
                                            }
                                            int totalWeight = 0;
                                            int options = 0;
                                            int spareValue = 0;
                                            for (int bit = 0; bit < 2; bit++) {
                                                int option;
                                                // Two attack options are tested. Bit 1 is allowed on
                                                // the levels in 0x689f when the player is within 5
                                                // px vertically of the boss row in stats[34]. Bit 2
                                                // is allowed when playerAction is not 7 or 8 and the
                                                // player faces 16388, or on level 10. stats[26]
                                                // masks which options this boss may use at all.
                                                if (((option = 1 << bit) & attacker.stats[26]) != 0 && ((1 & option) != 0
                                                        && (1 & attacker.stats[26]) != 0 && (0x689f & 1 << Unit.phase) != 0
                                                        && Game.player.sprite.y >> 14 >= attacker.stats[34] - 5
                                                        && attacker.stats[34] <= (attacker.sprite.y >> 14) + 5 || (2 & option) != 0
                                                        && (2 & attacker.stats[26]) != 0 && activeSlot2 != 7 && activeSlot2 != 8
                                                        && (isPathClear(Game.player, 16388, true) || Unit.phase == 10))) {
                                                    options |= option;
                                                    totalWeight += speedForMode(option);
                                                }
                                            }
                                            if (totalWeight > 0) {
                                                // The roll is in 0 to totalWeight-1. The loop below
                                                // picks the first allowed option whose running
                                                // weight reaches the roll, so a roll of 0 always
                                                // picks the first allowed option.
                                                int roll = Game.nextRandom() % totalWeight;
                                                int accumulated = 0;
                                                for (int bit = 0; bit < 2; bit++) {
                                                    int option;
                                                    // Options are tested in bit order, so the first
                                                    // qualifying option wins.
                                                    if (((option = 1 << bit) & options) != 0 && (accumulated += speedForMode(option)) >= roll) {
                                                        if ((1 & option) != 0) {
                                                            int playerPixelX = Game.player.sprite.x >> 14;
                                                            Object none = null;
                                                            approachTarget(attacker, playerPixelX, 500, 5, -1);
                                                            break;
                                                        }
                                                        if ((2 & option) != 0) {
                                                            changeState(attacker, 7);
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                    case 3:
                                        {
                                            Unit walker = core;
                                            if (core.sprite.checkFinished()) {
                                                walkTo(walker, (Game.cameraX >> 14) + 120, 500, 2);
                                                hideChildC(walker);
                                            }
                                            break;
                                        }
                                    case 4:
                                        {
                                            Unit walker = core;
                                            if (core.sprite.checkFinished()) {
                                                Unit head;
                                                // The break area and particles come from the head's
                                                // last frame, no matter which frame is showing now.
                                                int lastFrame = (head = getChildC(walker)).sprite.sprite.getFrameCount(head.sprite.sequence) - 1;
                                                int[] bounds;
                                                applyToAll((bounds = Game.getAttackBounds(head.sprite))[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1], walker);
                                                Game.playSound(21);
                                                Game.shakeScreen();
                                                int rectCount;
                                                if ((rectCount = head.sprite.sprite.getCellSpan(head.sprite.sequence, lastFrame)) > 0) {
                                                    int[] rect = Game.rectBuffer;
                                                    int leftmost = -1;
                                                    int leftmostX = -1;
                                                    // The first pass finds the rectangle with the
                                                    // smallest X. In the second pass that rectangle gets
                                                    // particle 210 and the rest get 300.
                                                    for (int r = 0; r < rectCount; r++) {
                                                        head.sprite.sprite.getCellRect(head.sprite.sequence, lastFrame, r, true, rect);
                                                        rect[0] += walker.sprite.x >> 14;
                                                        if (leftmost < 0) {
                                                            leftmost = r;
                                                            leftmostX = rect[0];
                                                        } else if (rect[0] < leftmostX) {
                                                            leftmost = r;
                                                            leftmostX = rect[0];
                                                        }
                                                    }
                                                    for (int r = 0; r < rectCount; r++) {
                                                        head.sprite.sprite.getCellRect(head.sprite.sequence, lastFrame, r, true, rect);
                                                        int particle;
                                                        if (r == leftmost) {
                                                            particle = 210;
                                                        } else {
                                                            particle = 300;
                                                        }
                                                        rect[0] += walker.sprite.x >> 14;
                                                        rect[1] += walker.sprite.y >> 14;
                                                        Game.spawnParticle(rect[0] << 14, rect[1] << 14, 5, particle);
                                                    }
                                                }
                                                if ((Game.mapData[Game.mapPosition] & 0xff) == 181) {
                                                    Game.setMusic(0);
                                                }
                                                if (walker.stats[13] >= 0) {
                                                    processKey(walker.stats[13]);
                                                    walker.stats[13] = -1;
                                                }
                                                startMove(walker, walker.stats[10], 20);
                                                moveChildC(walker, walker.stats[18], 22);
                                                changeState(walker, 3);
                                            }
                                            break;
                                        }
                                    case 5:
                                        {
                                            Unit walker = core;
                                            if (core.sprite.checkFinished()) {
                                                int pixelX = walker.sprite.x >> 14;
                                                int pixelY = walker.sprite.y >> 14;
                                                int[] box = Game.getAttackBox(walker.sprite, 0);
                                                boolean caught = Game.intersects((Game.player.sprite.x >> 14) - Unit.offsetX2,
                                                        (Game.player.sprite.y >> 14) - Unit.offsetY, Unit.width, Unit.height, pixelX + box[0], pixelY + box[1],
                                                        box[2], box[3]);
                                                int unusedFlag = 0;
                                                // 0x689f holds levels 0 to 4, 7, 11, 13 and 14. On
                                                // other levels a catch falls through to the miss
                                                // branch below.
                                                if (caught && (0x689f & 1 << Unit.phase) != 0) {
                                                    Game.clearInput();
                                                    // The input queue is cleared and polled before the
                                                    // counter starts, so earlier presses never count
                                                    // toward the fifteen.
                                                    Game.pollInput();
                                                    walker.stats[19] = 0;
                                                    walker.stats[20] = Game.startTimer();
                                                    // The input state saved here is kept in stats[21] so
                                                    // the grab can be undone later.
                                                    int savedInput = Game.allocateId();
                                                    Game.setHudMode(1);
                                                    walker.stats[21] = savedInput;
                                                    Game.setInputMode(1);
                                                    Game.setRate(1);
                                                    Game.setDelay(3000);
                                                    Game.setIdleFrame(258);
                                                    Game.refreshView();
                                                    // Grab setup runs in this order: input is saved and
                                                    // locked, the cutscene starts, and then the player
                                                    // is placed and put in state 15 with the grab
                                                    // animation.
                                                    beginUpdate();
                                                    startMove(walker, walker.stats[18], 28);
                                                    changeState(walker, 6);
                                                    moveChildC(walker, walker.stats[18], 30);
                                                    // 0x800 is level 11 alone.
                                                    if ((0x800 & 1 << Unit.phase) != 0) {
                                                        Game.hideUnit(Game.player);
                                                    }
                                                    queueAction(0, Game.player);
                                                    slideToFreeCell(Game.player, Unit.offsetX2, Unit.offsetY, Unit.width, Unit.height, Unit.limit);
                                                    // The grab animation is 102 when facing 4112 and 101
                                                    // otherwise.
                                                    int grabAnimation = Unit.direction == 4112 ? 102 : 101;
                                                    int spare = 0;
                                                    Unit player = Game.player;
                                                    int animation = grabAnimation;
                                                    queueAction(15, player);
                                                    placeSprite(player, animation, -1);
                                                    break;
                                                }
                                                startTurn(walker, walker.stats[18], mapStance(walker, 36));
                                                moveChildC(walker, walker.stats[18], 38);
                                                changeState(walker, 3);
                                                Game.playSound(21);
                                            }
                                            break;
                                        }
                                    case 6:
                                        {
                                            Unit walker = core;
                                            int pressed = 0;
                                            int wrongKey = 0;
                                            for (int event = 0; event < Game.getKeyEventCount(); event++) {
                                                int key;
                                                // Only 0x102 counts as a press. Any other key in
                                                // 0x5d3e only dims the key prompt.
                                                if (((key = Game.getKeyEvent(event)) & 0x102) != 0) {
                                                    walker.stats[19]++;
                                                    pressed = 1;
                                                } else if ((key & 0x5d3e) != 0) {
                                                    wrongKey = 1;
                                                }
                                            }
                                            // Polling after reading the events means each press is
                                            // counted once.
                                            Game.pollInput();
                                            if (pressed != 0) {
                                                Game.setCurrent(258);
                                            } else if (wrongKey != 0) {
                                                Game.setCounter(258);
                                            } else {
                                                Game.setIdleFrame(258);
                                            }
                                            int released = 0;
                                            // Fifteen presses of the 0x102 key free the player.
                                            // Otherwise, 3000 ms after the grab (timer in
                                            // stats[20]), the player takes 50 damage.
                                            if (walker.stats[19] >= 15) {
                                                queueAction(0, Game.player);
                                                startTurn(walker, walker.stats[18], mapStance(walker, 32));
                                                moveChildC(walker, walker.stats[18], 34);
                                                released = 1;
                                            } else if (Game.hasElapsed(walker.stats[20], 3000)) {
                                                // For the damage call the boss is moved onto the
                                                // player's position, then put back.
                                                int savedX = walker.sprite.x;
                                                int savedY = walker.sprite.y;
                                                walker.sprite.x = Game.player.sprite.x;
                                                walker.sprite.y = Game.player.sprite.y;
                                                queueAction(0, Game.player);
                                                processTurn(Game.player, walker, 50, Unit.direction, 0, 2);
                                                walker.sprite.x = savedX;
                                                walker.sprite.y = savedY;
                                                startTurn(walker, walker.stats[18], mapStance(walker, 36));
                                                moveChildC(walker, walker.stats[18], 38);
                                                released = 1;
                                                Game.playSound(21);
                                            }
                                            if (released != 0) {
                                                stopAndRelease(walker);
                                                changeState(walker, 3);
                                            }
                                            break;
                                        }
                                    case 7:
                                        {
                                            Unit walker = core;
                                            if (core.sprite.checkFinished()) {
                                                changeState(walker, 3);
                                                int offset;
                                                // 0x6c9f is the 0x689f level set plus level 10. The
                                                // knock-back applies only when the boss is 0 to 240
                                                // px (3932160) past the right edge of the camera.
                                                if ((offset = walker.sprite.x - (Game.cameraX + Game.cameraOffset)) >= 0 && offset <= 3932160
                                                        && (0x6c9f & 1 << Unit.phase) != 0) {
                                                    if (Unit.phase != 10 && isPathClear(Game.player, 16388, true)) {
                                                        setAction(0, Game.player, false);
                                                        queueAction(10, Game.player);
                                                    } else if (Unit.phase == 10) {
                                                        startMove(Game.player);
                                                    }
                                                }
                                                if (walker.stats[13] >= 0) {
                                                    int silent = 1;
                                                    for (int part = 0; part < Game.units.length; part++) {
                                                        if (Game.units[part].kind == 81 && Game.units[part].stats[15] == 3) {
                                                            silent = 0;
                                                        }
                                                    }
                                                    if (silent != 0) {
                                                        processKey(walker.stats[13]);
                                                        walker.stats[13] = -1;
                                                    }
                                                }
                                                Game.setCameraLock(0, 0);
                                            }
                                            break;
                                        }
                                    case 9:
                                        {
                                            Unit walker = core;
                                            if (core.sprite.checkFinished()) {
                                                changeState(walker, 10);
                                            }
                                            break;
                                        }
                                    case 10:
                                        {
                                            Unit walker = core;
                                            switch (sequenceState) {
                                                case 1:
                                                    // Outside level 20 every step of this sequence
                                                    // cancels it.
                                                    if (Unit.phase != 20) {
                                                        prepareJump(walker);
                                                    }
                                                    break;
                                                case 2:
                                                case 3:
                                                    {
                                                        if (Unit.phase != 20) {
                                                            prepareJump(walker);
                                                            break;
                                                        }
                                                        // While neither animation 88 nor 93 is playing, the
                                                        // player is struggling in the direction of the
                                                        // sequence state. Five struggle counts step the
                                                        // animation index back by one. After 7000 ms the
                                                        // sequence is cancelled.
                                                        if (walker.sprite.sequence != 88 && walker.sprite.sequence != 93) {
                                                            int direction;
                                                            if (sequenceState == 2) {
                                                                direction = 4112;
                                                            } else {
                                                                direction = 1032;
                                                            }
                                                            // The direction follows the sequence state: 2
                                                            // struggles toward 4112 and 3 toward 1032.
                                                            countMatches(walker, direction);
                                                            if (walker.stats[19] >= 5) {
                                                                walker.stats[19] = 0;
                                                                walker.sprite.reset(walker.sprite.sequence - 1);
                                                                break;
                                                            }
                                                            if (Game.hasElapsed(walker.stats[20], 7000)) {
                                                                prepareJump(walker);
                                                            }
                                                            break;
                                                        }
                                                        // Reached on animation 88 or 93; moves on to
                                                        // sequence state 4 and places the shadow.
                                                        Game.setIdleFrame(16388);
                                                        walker.sprite.reset(79);
                                                        setSequenceStep(4);
                                                        Game.resetTimer(walker.stats[20]);
                                                        walker.stats[19] = 0;
                                                        int offsetAnimation = Game.getAnimationIndex(walker.sprite.sprite, 80);
                                                        int walkerX = walker.sprite.x;
                                                        int walkerY = walker.sprite.y;
                                                        int shadowX = walkerX;
                                                        int shadowOffset = offsetAnimation;
                                                        Object none = null;
                                                        int shadowY = walkerY;
                                                        int placeX = shadowX;
                                                        int placeOffset = shadowOffset;
                                                        Object none2 = null;
                                                        Unit shadow;
                                                        (shadow = getChildA(walker)).sprite.x = placeX;
                                                        shadow.sprite.y = shadowY;
                                                        shadow.stats[8] = 4;
                                                        Game.setSpriteOffset(shadow.sprite, placeOffset);
                                                        break;
                                                    }
                                                case 4:
                                                    {
                                                        int lastFrame = walker.sprite.sprite.getFrameCount(walker.sprite.sequence) - 1;
                                                        if (Unit.phase != 20) {
                                                            prepareJump(walker);
                                                            break;
                                                        }
                                                        // The climb advances one frame for every two
                                                        // struggle counts. Reaching the last frame plays
                                                        // animation 81 and ends the climb.
                                                        if (walker.sprite.frame >= lastFrame) {
                                                            walker.sprite.resetTo(81, 0);
                                                            setSequenceStep(5);
                                                            clearTarget(walker);
                                                            break;
                                                        }
                                                        countMatches(walker, 16388);
                                                        if (walker.stats[19] >= 2) {
                                                            walker.stats[19] = 0;
                                                            walker.sprite.frame++;
                                                            break;
                                                        }
                                                        if (Game.hasElapsed(walker.stats[20], 7000)) {
                                                            prepareJump(walker);
                                                        }
                                                        break;
                                                    }
                                                case 6:
                                                    if (walker.sprite.checkFinished()) {
                                                        Game.setCameraLock(0, 0);
                                                        walker.sprite.reset(76);
                                                        sequenceState = 0;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            Unit source = walker;
                                            Unit shadow = getChildA(walker);
                                            // The shadow is parked at (-100, -100) outside
                                            // sequence states 4, 5 and 7.
                                            if (sequenceState != 4 && sequenceState != 5 && sequenceState != 7) {
                                                shadow.sprite.setX(-100);
                                                shadow.sprite.setY(-100);
                                                break;
                                            }
                                            shadow.sprite.x = source.sprite.x;
                                            shadow.sprite.y = source.sprite.y;
                                            // The shadow copies the frame offset of the next
                                            // animation index at the same frame.
                                            int frameOffset = Game.getFrameOffset(source.sprite.sprite, source.sprite.sequence + 1, source.sprite.frame);
                                            Game.setSpriteOffset(shadow.sprite, frameOffset);
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                Unit part = core;
                                int rate = 0;
                                // Skipped in states 9 and 10 and when no anchor is held (stats[27]
                                // < 0). Otherwise the rate is still written, as 0 when the guard
                                // below fails.
                                if (part.stats[27] >= 0 && part.stats[9] != 10 && part.stats[9] != 9) {
                                    int anchorSide = Game.units[part.stats[27]].stats[8];
                                    int frameIndex = Game.getFrameIndex(part.sprite, 74);
                                    int[] frameBounds;
                                    int frameWidth = (frameBounds = Game.getSpriteBounds(part.sprite.sprite, frameIndex))[2] - frameBounds[0];
                                    int travelled = 0;
                                    if (anchorSide == 0) {
                                        int leftLimit = part.stats[28];
                                        travelled = part.sprite.x - leftLimit >> 14;
                                    } else if (anchorSide == 1) {
                                        int rightLimit = part.stats[29];
                                        int spare = 0;
                                        travelled = rightLimit - part.sprite.x >> 14;
                                    }
                                    if (frameWidth > 0 && travelled > 0) {
                                        // 1638400 is 100 << 14, so the rate comes to about 100 *
                                        // travelled / frameWidth. Example: width 40 and travelled
                                        // 20 give 655360 / 20 = 32768, and 1638400 / 32768 = 50.
                                        rate = 1638400 / ((frameWidth << 14) / travelled);
                                    }
                                    part.stats[32] = Game.scaleFrame(part.sprite.sprite, 74, rate);
                                }
                                return;
                            }
                        case 81:
                            {
                                Unit anchor = boss;
                                // Anchors in states 1 and 3 are not animated here.
                                if (boss.stats[15] != 1 && anchor.stats[15] != 3) {
                                    anchor.sprite.advance();
                                }
                                Unit rope = boss;
                                ropeSwitch: switch (boss.stats[15]) {
                                    case 0:
                                        return;
                                    case 1:
                                        {
                                            Unit holder = rope;
                                            int spare = 0;
                                            Unit holderAlias = holder;
                                            int startNode = holder.stats[11];
                                            int spareValue = 0;
                                            int startX = Game.getPathValue(startNode, 0);
                                            int endNode = getHeading(holder);
                                            int spareCount = 0;
                                            int endX = Game.getPathValue(endNode, 0);
                                            int boxCount = Game.hitboxCount(holder.sprite);
                                            int spareFlag = 0;
                                            if (boxCount > 0) {
                                                Unit target = Game.units[holder.stats[7]];
                                                Object none = null;
                                                Unit head = getChildC(target);
                                                Object none2 = null;
                                                int[] headBounds = head.sprite.getBounds();
                                                Object none3 = null;
                                                int[] bounds = headBounds;
                                                int[] box = Game.hitbox(holder.sprite, 0);
                                                int boxX = (holder.sprite.x >> 14) + box[0];
                                                int boxY = (holder.sprite.y >> 14) + box[1];
                                                int boxWidth = box[2];
                                                int boxHeight = box[3];
                                                int headX = bounds[0];
                                                int headY = bounds[1];
                                                int headWidth = bounds[2] - bounds[0];
                                                // The holder catches the head only when their boxes
                                                // overlap, the head is below the box top, and the
                                                // head is inside the box on the holder's own side
                                                // (stats[8] 0 or 1).
                                                if (Game.intersects(boxX, boxY, boxWidth, boxHeight, headX, headY, headWidth, bounds[3] - bounds[1]) && headY > boxY
                                                        && (holder.stats[8] == 0 && headX + headWidth < boxX + boxWidth
                                                        || holder.stats[8] == 1 && headX > boxX)) {
                                                    Unit bossPart = Game.units[holder.stats[7]];
                                                    Unit source = holder;
                                                    Unit bossBody = bossPart;
                                                    int holderIndex = Game.findUnitIndex(81, source.frame);
                                                    // When the boss already holds a different anchor, it
                                                    // is reset to its path X and state 9. Otherwise it
                                                    // takes this anchor and recomputes its walk limits.
                                                    if (bossBody.stats[27] >= 0 && bossBody.stats[27] != holderIndex) {
                                                        int pathX = Game.getPathValue(bossBody.stats[7], 0);
                                                        bossBody.sprite.setX(pathX);
                                                        changeState(bossBody, 9);
                                                        moveChildB(bossBody, 0, 72, bossBody.stats[28], bossBody.sprite.y);
                                                        Unit bodyHead;
                                                        (bodyHead = getChildC(bossBody)).sprite.reset(73);
                                                        bodyHead.sprite.x = bossBody.stats[29];
                                                        bodyHead.sprite.y = bossBody.sprite.y;
                                                        if (source.stats[8] == 0) {
                                                            updateChildOffsets(getChildB(bossBody));
                                                        } else {
                                                            updateChildOffsets(bodyHead);
                                                        }
                                                    } else {
                                                        bossBody.stats[27] = holderIndex;
                                                        changeState(bossBody, 2);
                                                        // 573440 is 35 px. The limits in stats[28]/stats[29]
                                                        // are the inner edges of the side-0 and side-1
                                                        // anchors, and stats[30]/stats[31] lie 35 px beyond
                                                        // them.
                                                        int margin = 573440;
                                                        for (int part = 0; part < Game.units.length; part++) {
                                                            if (Game.units[part].kind == 81) {
                                                                int side;
                                                                if ((side = Game.units[part].stats[8]) == 0) {
                                                                    int[] partBounds = Game.units[part].sprite.getBounds();
                                                                    bossBody.stats[28] = partBounds[2] << 14;
                                                                    bossBody.stats[30] = bossBody.stats[28] - margin;
                                                                } else if (side == 1) {
                                                                    int[] partBounds = Game.units[part].sprite.getBounds();
                                                                    bossBody.stats[29] = partBounds[0] << 14;
                                                                    bossBody.stats[31] = bossBody.stats[29] + margin;
                                                                }
                                                            }
                                                        }
                                                        int side;
                                                        if ((side = Game.units[bossBody.stats[27]].stats[8]) == 0) {
                                                            moveChildB(bossBody, side, 72, bossBody.stats[28], bossBody.sprite.y);
                                                        } else if (side == 1) {
                                                            moveChildB(bossBody, side, 72, bossBody.stats[29], bossBody.sprite.y);
                                                        }
                                                        updateChildOffsets(getChildB(bossBody));
                                                        hideChildC(bossBody);
                                                    }
                                                    Game.anchors[holder.stats[10]].stats[8] = 0;
                                                }
                                            }
                                            boolean reached = stepToward(holder, false, holder.stats[14]);
                                            int startDistance;
                                            // Progress is how far the anchor has moved from the
                                            // start node, measured against the full start-to-end
                                            // distance.
                                            int progress = (startDistance = Game.abs(startX - endX))
                                                    - Game.abs(startX - (Game.anchors[holder.stats[10]].sprite.x >> 14));
                                            setSpeedScale(holder, startDistance, progress);
                                            if (reached) {
                                                // Reaching the end puts the rope in state 2, which
                                                // does nothing until something else changes it.
                                                setAction3(holder, 2);
                                            }
                                            return;
                                        }
                                    case 2:
                                        return;
                                    case 3:
                                        {
                                            Unit holder = rope;
                                            // The 0x820 keys change the sequence to 3 only from
                                            // states 2, 4, 5 and 6.
                                            if (sequenceState != 1 && (Game.inputPressed & 0x820) != 0 && sequenceState != 3 && sequenceState != 0) {
                                                setSequenceStep(3);
                                            }
                                            Unit holderAlias = holder;
                                            int startNode = holder.stats[11];
                                            int spare = 0;
                                            // The distance is measured once from the start node to
                                            // the end node, so rope progress is always a fraction
                                            // of the full path.
                                            int startX = Game.getPathValue(startNode, 0);
                                            int endNode = getHeading(holder);
                                            int spareValue = 0;
                                            int startDistance = Game.abs(startX - Game.getPathValue(endNode, 0));
                                            switch (sequenceState) {
                                                case 1:
                                                    return;
                                                case 2:
                                                    return;
                                                case 3:
                                                    return;
                                                case 4:
                                                    // Holding toward the anchor's side (0x408 for side
                                                    // 1, 0x1010 for side 0) slides using the time in
                                                    // stats[12]. Letting go moves to state 5 and snaps
                                                    // the player onto the anchor.
                                                    if ((Game.inputHeld & 0x408) != 0 && holder.stats[8] == 1
                                                            || (Game.inputHeld & 0x1010) != 0 && holder.stats[8] == 0) {
                                                        if (stepToward(holder, true, holder.stats[12])) {
                                                            Game.player.sprite.x = Game.anchors[holder.stats[10]].sprite.x;
                                                            gauge = 0;
                                                        } else {
                                                            // carrySpeed is stats[16] px over stats[12] ms, in
                                                            // fixed point per second. stats[12] must not be
                                                            // zero. Example: 100 px over 500 ms gives 1638400 /
                                                            // 500 = 3276, times 1000 = 3276000. The division
                                                            // before the multiply loses up to 999.
                                                            gauge = (holder.stats[16] << 14) / holder.stats[12] * 1000;
                                                        }
                                                        setSpeedScale(holder, startDistance, Game.abs(startX - (Game.anchors[holder.stats[10]].sprite.x >> 14)));
                                                        return;
                                                    }
                                                    setSequenceStep(5);
                                                    Game.player.sprite.x = Game.anchors[holder.stats[10]].sprite.x;
                                                    gauge = 0;
                                                    Game.playSound(16);
                                                    return;
                                                case 5:
                                                    if ((Game.inputHeld & 0x408) != 0 && holder.stats[8] == 1
                                                            || (Game.inputHeld & 0x1010) != 0 && holder.stats[8] == 0) {
                                                        setSequenceStep(4);
                                                        Game.player.sprite.x = Game.anchors[holder.stats[10]].sprite.x;
                                                        gauge = 0;
                                                        Game.playSound(16);
                                                        return;
                                                    }
                                                    if (stepToward(holder, false, holder.stats[13])) {
                                                        Game.player.sprite.x = Game.anchors[holder.stats[10]].sprite.x;
                                                        gauge = 0;
                                                    } else {
                                                        // Same as above using stats[13]; stats[13] must not
                                                        // be zero.
                                                        gauge = (holder.stats[16] << 14) / holder.stats[13] * 1000;
                                                    }
                                                    setSpeedScale(holder, startDistance, Game.abs(startX - (Game.anchors[holder.stats[10]].sprite.x >> 14)));
                                                    return;
                                                case 6:
                                                    // Sequence state 6 returns the rope to state 1 so it
                                                    // slides back on its own.
                                                    setAction3(holder, 1);
                                                    break ropeSwitch;
                                                default:
                                                    break ropeSwitch;
                                            }
                                        }
                                    default:
                                        break;
                                }
                                return;
                            }
                        case 82:
                            boss.sprite.advance();
                            return;
                        case 83:
                            {
                                Unit chain = boss;
                                Unit[] platforms = Game.platforms;
                                int settled = 0;
                                // Slots 50 to 68 are 19 platform indices. The chain counts as
                                // settled only when all 19 are at rest (stats[21] == 1) or on a
                                // path segment with zero speed.
                                for (int slot = 50; slot <= 68; slot++) {
                                    int platformIndex = chain.stats[slot];
                                    int speed = Game.getPathValue(platforms[platformIndex].stats[23], 4);
                                    if (platforms[platformIndex].stats[21] == 1 || speed == 0) {
                                        settled++;
                                    }
                                }
                                if (settled == 19) {
                                    advanceChain(chain, false);
                                    // The frame total is stored as a byte, so the mask reads it as
                                    // 0 to 255.
                                    int frameTotal = chain.sprite.sprite.frameCounts[chain.sprite.sequence] & 0xff;
                                    // The queued path in stats[72]/stats[73] starts only once the
                                    // current animation is at a point these stat checks accept.
                                    // After starting, stats[72] is cleared to -1 so it starts
                                    // once.
                                    if (chain.stats[72] >= 0 && (frameTotal == 1 || chain.stats[70] == 1
                                            || chain.stats[71] == 0 && chain.stats[70] == frameTotal - 1)) {
                                        layoutChain(chain, chain.stats[72], chain.stats[73]);
                                        chain.stats[72] = -1;
                                    }
                                }
                                return;
                            }
                        case 84:
                            {
                                boss.sprite.advance();
                                Unit attacker = boss;
                                switch (boss.stats[14]) {
                                    case 1:
                                        {
                                            Unit controller = attacker;
                                            checkCursorHit(attacker);
                                            boolean ready = false;
                                            // When a finished attack animation ends, states 1 to 4
                                            // go back to state 0 with attack animation 2, and the
                                            // cooldown timer restarts.
                                            if (controller.stats[15] != 0 && controller.sprite.checkFinished()) {
                                                switch (controller.stats[15]) {
                                                    case 1:
                                                    case 2:
                                                    case 3:
                                                    case 4:
                                                        controller.stats[15] = 0;
                                                        playAnimation(controller, 2);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                Game.resetTimer(controller.stats[17]);
                                            } else if (controller.stats[15] == 0) {
                                                // A new attack is considered only in state 0, once
                                                // stats[16] ms have passed on the timer in
                                                // stats[17].
                                                ready = Game.hasElapsed(controller.stats[17], controller.stats[16]);
                                            }
                                            if (ready) {
                                                // Rows are read as 3 - stats[19], and attackPatterns
                                                // has three rows, so stats[19] must be 1 to 3.
                                                // stats[18] is the position in the row.
                                                int pattern = 3 - controller.stats[19];
                                                int attack = Unit.attackPatterns[pattern][controller.stats[18]];
                                                // Wraps at the row length (9 for every row), so the
                                                // pattern repeats.
                                                controller.stats[18] = (controller.stats[18] + 1) % Unit.attackPatterns[3 - controller.stats[19]].length;
                                                int chosen = attack;
                                                Unit head = controller;
                                                boolean firstReady = isPoseReady(Game.units[head.stats[11]]);
                                                boolean secondReady = isPoseReady(Game.units[head.stats[12]]);
                                                boolean thirdReady = isPoseReady(Game.units[head.stats[13]]);
                                                boolean started = true;
                                                // Codes 0 to 5 need one named part to be ready.
                                                // Codes 6 and 7 start if any of the three parts is
                                                // ready and set all three. Code 8 and any other
                                                // value start nothing but still use up the step in
                                                // the pattern.
                                                switch (chosen) {
                                                    case 0:
                                                        started = firstReady;
                                                        if (firstReady) {
                                                            setPose(Game.units[head.stats[11]], 2);
                                                            setPose(Game.units[head.stats[12]], 3);
                                                            setPose(Game.units[head.stats[13]], 3);
                                                            head.stats[15] = 2;
                                                            playAnimation(head, 0);
                                                        }
                                                        break;
                                                    case 1:
                                                        started = secondReady;
                                                        if (secondReady) {
                                                            setPose(Game.units[head.stats[12]], 2);
                                                            head.stats[15] = 2;
                                                            playAnimation(head, 1);
                                                        }
                                                        break;
                                                    case 2:
                                                        started = thirdReady;
                                                        if (thirdReady) {
                                                            setPose(Game.units[head.stats[13]], 2);
                                                            setPose(Game.units[head.stats[12]], 3);
                                                            setPose(Game.units[head.stats[11]], 3);
                                                            head.stats[15] = 2;
                                                            playAnimation(head, 0);
                                                        }
                                                        break;
                                                    case 3:
                                                        started = firstReady;
                                                        if (firstReady) {
                                                            setPose(Game.units[head.stats[11]], 5);
                                                            head.stats[15] = 3;
                                                            playAnimation(head, 3);
                                                        }
                                                        break;
                                                    case 4:
                                                        started = secondReady;
                                                        if (secondReady) {
                                                            setPose(Game.units[head.stats[12]], 5);
                                                            head.stats[15] = 3;
                                                            playAnimation(head, 3);
                                                        }
                                                        break;
                                                    case 5:
                                                        started = thirdReady;
                                                        if (thirdReady) {
                                                            setPose(Game.units[head.stats[13]], 5);
                                                            head.stats[15] = 3;
                                                            playAnimation(head, 3);
                                                        }
                                                        break;
                                                    case 6:
                                                        // The assignment and the test happen together:
                                                        // started becomes true if any part is ready.
                                                        if (started = firstReady || secondReady || thirdReady) {
                                                            setPose(Game.units[head.stats[11]], 6);
                                                            setPose(Game.units[head.stats[12]], 6);
                                                            setPose(Game.units[head.stats[13]], 6);
                                                            head.stats[15] = 1;
                                                            playAnimation(head, 5);
                                                        }
                                                        break;
                                                    case 7:
                                                        if (started = firstReady || secondReady || thirdReady) {
                                                            setPose(Game.units[head.stats[11]], 7);
                                                            setPose(Game.units[head.stats[12]], 7);
                                                            setPose(Game.units[head.stats[13]], 7);
                                                            head.stats[15] = 4;
                                                            playAnimation(head, 4);
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                // A code that could not start is not retried; the
                                                // pattern index has already moved on.
                                                if (!started) {
                                                    new StringBuffer().append("WARNING attack ").append(attack)
                                                            .append(" not reproduced, other in use").toString();
                                                }
                                            }
                                            break;
                                        }
                                    case 2:
                                        {
                                            Unit controller = attacker;
                                            if (attacker.sprite.checkFinished()) {
                                                Game.runScript(controller.stats[6]);
                                            }
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                // When the count in stats[20] reaches zero or below, the wave
                                // ends.
                                if (attacker.stats[14] == 1 && attacker.stats[20] <= 0) {
                                    setHud(3, 0);
                                    setChargeState(attacker, 2);
                                }
                                return;
                            }
                        case 85:
                            {
                                boss.sprite.advance();
                                Unit phaseUnit = boss;
                                // For types 85, 87 and 88, break bossSwitch leaves update() just
                                // like return.
                                phaseSwitch: switch (boss.stats[12]) {
                                    case 2:
                                        {
                                            Unit current = phaseUnit;
                                            switch (phaseUnit.stats[13]) {
                                                case 0:
                                                    if (current.sprite.checkFinished()) {
                                                        current.stats[13] = 1;
                                                        playPoseAnimation(current, 16);
                                                        break bossSwitch;
                                                    }
                                                    break;
                                                case 1:
                                                    checkCursorHit(current);
                                                    if (current.sprite.checkFinished()) {
                                                        setPose(current, 1);
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            return;
                                        }
                                    case 3:
                                        {
                                            Unit current = phaseUnit;
                                            if (phaseUnit.sprite.checkFinished()) {
                                                setPose(current, 1);
                                            }
                                            return;
                                        }
                                    case 5:
                                        {
                                            Unit current = phaseUnit;
                                            if (phaseUnit.sprite.checkFinished()) {
                                                if (current.stats[13] == 0) {
                                                    attack(current, Game.targets, 9, 0, Game.targetCount);
                                                    current.stats[13] = 1;
                                                    playPoseAnimation(current, 18);
                                                    break bossSwitch;
                                                }
                                                setPose(current, 1);
                                            }
                                            return;
                                        }
                                    case 6:
                                        {
                                            Unit current = phaseUnit;
                                            checkCursorHit(phaseUnit);
                                            if (current.sprite.checkFinished()) {
                                                if (current.stats[13] == 0) {
                                                    current.stats[13] = 1;
                                                    playPoseAnimation(current, 21);
                                                    break bossSwitch;
                                                }
                                                setPose(current, 1);
                                            }
                                            return;
                                        }
                                    case 7:
                                        {
                                            Unit current = phaseUnit;
                                            if (phaseUnit.sprite.checkFinished()) {
                                                setPose(current, 1);
                                            }
                                            return;
                                        }
                                    case 8:
                                        {
                                            Unit current = phaseUnit;
                                            if (phaseUnit.sprite.checkFinished()) {
                                                setPose(current, 1);
                                            }
                                            return;
                                        }
                                    case 10:
                                        {
                                            Unit current = phaseUnit;
                                            switch (phaseUnit.stats[13]) {
                                                case 1:
                                                case 2:
                                                case 7:
                                                    if (current.sprite.checkFinished()) {
                                                        resetPose(current);
                                                    }
                                                    break phaseSwitch;
                                                default:
                                                    break phaseSwitch;
                                            }
                                        }
                                    default:
                                        break;
                                }
                                return;
                            }
                        case 86:
                            {
                                boss.sprite.advance();
                                Unit jumper = boss;
                                switch (boss.stats[18]) {
                                    case 1:
                                        {
                                            Unit current = jumper;
                                            // Landing is checked only while the linked part in
                                            // stats[21] has stats[10] == 5.
                                            if (Game.units[current.stats[21]].stats[10] == 5) {
                                                planMove(current);
                                            }
                                            int startX = baseX;
                                            // moveTable rows are picked by moveSet (0 to 9) and
                                            // columns by stats[19] (0 to 2). Values 1 to 8 choose
                                            // a launch; 0 and 5 do nothing for type 86.
                                            switch (actionTable[offsetX][current.stats[19]]) {
                                                case 1:
                                                    // The distances are fixed point: 5898240 is 360 <<
                                                    // 14 and 1474560 is 90 << 14. Further down, 8847360
                                                    // is 540, 4423680 is 270, 17694720 is 1080 and
                                                    // 14745600 is 900.
                                                    stepToward(current, 5898240, -1, startX + 1474560, 0, tickCounter, bonusCounter);
                                                    break;
                                                case 2:
                                                    stepToward(current, 8847360, -1, startX + 4423680, 0, tickCounter, bonusCounter);
                                                    break;
                                                case 3:
                                                    stepTowardScaled(current, 17694720, -1, startX + 4423680, 0, 140, tickCounter, bonusCounter);
                                                    break;
                                                case 4:
                                                    steer(current, jumpTargetX, jumpTargetY, jumpSpeedX, jumpSpeedY);
                                                    break;
                                                case 6:
                                                    stepToward(current, 5898240, 1, startX - 1474560, 70, rightSpeedX, rightSpeedY);
                                                    break;
                                                case 7:
                                                    stepToward(current, 8847360, 1, startX - 1474560, 70, rightSpeedX, rightSpeedY);
                                                    break;
                                                case 8:
                                                    stepTowardScaled(current, 14745600, 1, startX - 1474560, 140, 140, rightSpeedX, rightSpeedY);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            scanTargets(current);
                                            break;
                                        }
                                    case 2:
                                        {
                                            Unit current = jumper;
                                            // While stats[29] is positive the 2000 ms wait keeps
                                            // restarting.
                                            if (jumper.stats[29] > 0) {
                                                Game.resetTimer(current.stats[25]);
                                                break;
                                            }
                                            if (current.stats[27] == 1) {
                                                Game.stopTimer(current.stats[25]);
                                                current.stats[25] = -1;
                                                runState(current, 3);
                                                setPhase(Game.units[8], 6);
                                                break;
                                            }
                                            if (Game.hasElapsed(current.stats[25], 2000)) {
                                                Game.stopTimer(current.stats[25]);
                                                current.stats[25] = -1;
                                                runState(current, 1);
                                            }
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                updateWait(jumper);
                                return;
                            }
                        case 87:
                            {
                                boss.sprite.advance();
                                Unit poser = boss;
                                switch (boss.stats[10]) {
                                    case 0:
                                        return;
                                    case 1:
                                    case 2:
                                        {
                                            Unit current = poser;
                                            if (poser.sprite.sequence == 14 && current.sprite.checkFinished()) {
                                                if (current.stats[10] == 1) {
                                                    setSpriteFrame(current, 16);
                                                    break bossSwitch;
                                                }
                                                setSpriteFrame(current, 15);
                                            }
                                            return;
                                        }
                                    case 3:
                                    case 4:
                                        {
                                            Unit current = poser;
                                            if (poser.sprite.sequence == 17 && current.sprite.checkFinished()) {
                                                if (current.stats[10] == 4) {
                                                    setSpriteFrame(current, 13);
                                                    break bossSwitch;
                                                }
                                                setSpriteFrame(current, 12);
                                            }
                                            return;
                                        }
                                    case 5:
                                        {
                                            Unit current = poser;
                                            if (poser.sprite.sequence == 18 && current.sprite.checkFinished()) {
                                                setSpriteFrame(current, 19);
                                            }
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                return;
                            }
                        case 88:
                            {
                                boss.sprite.advance();
                                Unit jumper = boss;
                                switch (boss.stats[5]) {
                                    case 0:
                                        return;
                                    case 1:
                                        {
                                            Unit current = jumper;
                                            int startX = baseX;
                                            // Type 88 also handles value 5, which jumps to the
                                            // position held in stats[10]/stats[11].
                                            switch (actionTable[offsetX][current.stats[6]]) {
                                                case 1:
                                                    stepToward(current, 5898240, -1, startX + 1474560, 0, tickCounter, bonusCounter);
                                                    break;
                                                case 2:
                                                    stepToward(current, 8847360, -1, startX + 4423680, 0, tickCounter, bonusCounter);
                                                    break;
                                                case 3:
                                                    stepTowardScaled(current, 17694720, -1, startX + 4423680, 0, 140, tickCounter, bonusCounter);
                                                    break;
                                                case 4:
                                                    steer(current, jumpTargetX, jumpTargetY, jumpSpeedX, jumpSpeedY);
                                                    break;
                                                case 5:
                                                    steer(current, current.stats[10], current.stats[11], aimX, aimY);
                                                    break;
                                                case 6:
                                                    stepToward(current, 5898240, 1, startX - 1474560, 70, rightSpeedX, rightSpeedY);
                                                    break;
                                                case 7:
                                                    stepToward(current, 8847360, 1, startX - 1474560, 70, rightSpeedX, rightSpeedY);
                                                    break;
                                                case 8:
                                                    stepTowardScaled(current, 14745600, 1, startX - 1474560, 140, 140, rightSpeedX, rightSpeedY);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            scanTargets(current);
                                            break bossSwitch;
                                        }
                                    default:
                                        break bossSwitch;
                                }
                            }
                        default:
                            break;
                    }
                    return;
                }
            case 300:
                {
                    int stop = 0;
                    int spare = 0;
                    int pullX = 0;
                    int pullY = 0;
                    // stats[0] == 1 marks a live projectile. Leaving the allowed area explodes it
                    // right away.
                    if (this.stats[0] == 1) {
                        if (!isShotActive(this)) {
                            releaseShot(this);
                            return;
                        }
                        sprite.advance();
                        int tileMask = 2;
                        if (Game.mode == 0) {
                            boolean clear = true;
                            if (stage == 3 && activeSlot2 == -1) {
                                clear = false;
                            }
                            int row = 0;
                            AnimatedSprite spriteX;
                            AnimatedSprite spriteY;
                            // In camera mode 0, four tiles 16 px apart going down from the
                            // projectile are tested for flag 64. If all four have it the
                            // projectile stops. When playerMode is 3 and there is no player
                            // action, this test is off.
                            for (; row < 4 && clear; clear = Game.hasTileFlag((spriteX = sprite).x >> 14, ((spriteY = sprite).y >> 14) + (row << 4), 64), row++) {}
                            if (clear) {
                                stop = 1;
                            }
                        }
                        if (this.stats[13] >= 0 && Game.mode == 0) {
                            // With a link in stats[13], camera mode 0 also treats flag 64 tiles as
                            // solid (66 is 2 plus 64).
                            tileMask = 66;
                        }
                        // stats[14] bits: 1 checks tiles, 2 ignores tiles until the projectile
                        // first leaves one, 4 makes hits strong, 8 skips unit hits.
                        if ((this.stats[14] & 1) != 0) {
                            AnimatedSprite spriteX;
                            AnimatedSprite spriteY;
                            boolean onTile = Game.hasTileFlag((spriteX = sprite).x >> 14, (spriteY = sprite).y >> 14, tileMask);
                            if ((this.stats[14] & 2) != 0) {
                                if (!onTile) {
                                    this.stats[14] &= ~2;
                                }
                            } else if (onTile) {
                                if (Game.mode == 2) {
                                    AnimatedSprite tileSpriteX;
                                    int pixelX = (tileSpriteX = sprite).x >> 14;
                                    AnimatedSprite tileSpriteY;
                                    int pixelY = (tileSpriteY = sprite).y >> 14;
                                    // In camera mode 2 the pull moves the explosion back to the
                                    // face of the tile that was hit. The face is chosen by the
                                    // dominant axis of velocity stats[3]/stats[4].
                                    if (Math.abs(this.stats[4]) > Math.abs(this.stats[3])) {
                                        if (this.stats[4] < 0) {
                                            pullY = pixelY - Game.screenY(pixelX, pixelY);
                                        } else {
                                            pullY = pixelY - Game.screenY(pixelX, pixelY) + 16;
                                        }
                                    } else if (this.stats[3] < 0) {
                                        pullX = pixelX - (Game.screenX(pixelX, pixelY) + 16) - 8;
                                    } else {
                                        pullX = pixelX - Game.screenX(pixelX, pixelY) + 8;
                                    }
                                }
                                stop = 1;
                            }
                        }
                        int escaped = 0;
                        AnimatedSprite bottomSprite;
                        // stats[15] is a lowest row and stats[16] a highest row; -1 turns either
                        // off. Going below stops the projectile, going above only stops unit
                        // checks.
                        if (this.stats[15] != -1 && (bottomSprite = sprite).y >> 14 > this.stats[15]) {
                            stop = 1;
                        }
                        AnimatedSprite topSprite;
                        if (this.stats[16] != -1 && (topSprite = sprite).y >> 14 < this.stats[16]) {
                            escaped = 1;
                        }
                        // A projectile whose stats[6] is 0 can hit the player.
                        if (0 == this.stats[6]) {
                            int[] hitbox = getBounds(Game.player);
                            boolean touching = Game.hitsRect(sprite, hitbox[0], hitbox[1], hitbox[2], hitbox[3]);
                            int unusedFlag = 0;
                            if (touching) {
                                int strength = 0;
                                if (this.stats[13] >= 0 || (this.stats[14] & 4) != 0) {
                                    strength = 2;
                                }
                                applyEffect(Game.player, this, strength);
                                stop = 1;
                            }
                        }
                        for (int other = 0; other < Game.unitCount && stop == 0 && escaped == 0; other++) {
                            int otherType = Game.unitList[other] == null ? -1 : Game.unitList[other].kind;
                            if (Game.unitList[other] != null && Game.unitList[other].sprite != null) {
                                checkHit: {
                                    if (otherType == 5) {
                                        Unit candidate;
                                        boolean shielded = canMoveOnFoot(candidate = Game.unitList[other]);
                                        int unusedFlag = 0;
                                        if ((shielded && candidate.stats[14] != 6 ? 1 : 0) != 0) {
                                            break checkHit;
                                        }
                                    }
                                    Unit candidate;
                                    // A unit only reaches the hit test below if it is not skipped
                                    // here. That means a shielded type-5 unit not in state 6 (via
                                    // the break above), a type-21 unit that is not breakable, a
                                    // type-62 unit with stats[15] == 2 or stats[14] != 0, or a
                                    // type-84 unit unless this projectile's stats[7] is 85. Every
                                    // other type, including unshielded type 5, always takes the
                                    // continue.
                                    if ((otherType != 21 || isIdle2(Game.unitList[other])) && (otherType != 62
                                            || ((candidate = Game.unitList[other]).stats[15] != 2 && candidate.stats[14] == 0 ? 0 : 1) == 0)
                                            && (otherType != 84 || this.stats[7] == 85)) {
                                        continue;
                                    }
                                }
                                if ((this.stats[14] & 8) == 0) {
                                    int[] hitbox = getBounds(Game.unitList[other]);
                                    boolean touching = Game.hitsRect(sprite, hitbox[0], hitbox[1], hitbox[2], hitbox[3]);
                                    int unusedFlag = 0;
                                    if (touching) {
                                        // Damage goes only to units of type stats[6] or types 62,
                                        // 21 and 84. Any other touched unit still stops the
                                        // projectile unless it is of type stats[7].
                                        if (otherType == this.stats[6] || otherType == 62 || otherType == 21 || otherType == 84) {
                                            int strength = 0;
                                            if (this.stats[13] >= 0 || (this.stats[14] & 4) != 0) {
                                                strength = 2;
                                            }
                                            applyEffect(Game.unitList[other], this, strength);
                                        }
                                        // Stopping depends only on type: every touched unit not of
                                        // type stats[7] ends the projectile.
                                        if (otherType != this.stats[7]) {
                                            stop = 1;
                                        }
                                    }
                                }
                            }
                        }
                        // The pull is taken off before exploding, so the explosion sits at the
                        // tile face.
                        if (stop != 0) {
                            sprite.x -= pullX << 14;
                            sprite.y -= pullY << 14;
                            releaseShot(this);
                            return;
                        }
                        int delta = (int) Game.deltaTime;
                        // stats[3]/stats[4] are fixed-point velocities per millisecond.
                        sprite.x += this.stats[3] * delta;
                        sprite.y += this.stats[4] * delta;
                    }
                    return;
                }
            case 301:
                {
                    Unit orb = this;
                    if (this.stats[0] == 1) {
                        int delta = (int) Game.deltaTime;
                        // Phase 0 flies out at the angle in stats[7] while speed stats[6] falls by
                        // 350 px per second (5734400). Once the speed runs out the orb starts
                        // homing at 200 px per second (3276800).
                        if (orb.stats[5] == 0) {
                            // The speed's whole pixels times the trig value, shifted left 6 and
                            // divided by 1000, give a per-millisecond step.
                            int stepX = ((orb.stats[6] >> 14) * Game.cos(orb.stats[7]) << 6) / 1000;
                            int stepY = ((orb.stats[6] >> 14) * Game.sin(orb.stats[7]) << 6) / 1000;
                            orb.sprite.x += stepX * delta;
                            orb.sprite.y += stepY * delta;
                            orb.stats[6] -= delta * 5734400 / 1000;
                            if (orb.stats[6] <= 0) {
                                orb.stats[5] = 1;
                                orb.stats[6] = 3276800;
                                orb.stats[7] = 1146880;
                            }
                            Game.moveEffect(orb.stats[3], orb.sprite.x, orb.sprite.y);
                            return;
                        }
                        if (orb.stats[5] == 1) {
                            // home in on the player
                            Unit player;
                            AnimatedSprite playerSpriteX;
                            int playerX = (playerSpriteX = (player = Game.player).sprite).x >> 14;
                            AnimatedSprite playerSpriteY;
                            int playerY = (playerSpriteY = player.sprite).y >> 14;
                            AnimatedSprite orbSpriteX;
                            AnimatedSprite orbSpriteY;
                            int angle = Game.angleOf(playerX - ((orbSpriteX = orb.sprite).x >> 14), playerY - ((orbSpriteY = orb.sprite).y >> 14)) >> 14;
                            int spare = 0;
                            int heading = (Game.abs(angle % 360) << 14) - orb.stats[7];
                            // The turn value in stats[7] falls by 20 (327680) per second, never
                            // below 0. The speed grows by 50 (819200) per second while homing.
                            orb.stats[7] -= delta * 327680 / 1000;
                            if (orb.stats[7] < 0) {
                                orb.stats[7] = 0;
                            }
                            int stepX = ((orb.stats[6] >> 14) * Game.cos(heading >> 14) << 6) / 1000;
                            int stepY = ((orb.stats[6] >> 14) * Game.sin(heading >> 14) << 6) / 1000;
                            AnimatedSprite startSpriteX;
                            int startX = (startSpriteX = orb.sprite).x >> 14;
                            AnimatedSprite startSpriteY;
                            int startY = (startSpriteY = orb.sprite).y >> 14;
                            orb.sprite.x += stepX * delta;
                            orb.sprite.y += stepY * delta;
                            orb.stats[6] += delta * 819200 / 1000;
                            // The effect is placed in screen space, and the sprite is converted
                            // back afterwards.
                            moveDown(orb.sprite);
                            Game.moveEffect(orb.stats[3], orb.sprite.x, orb.sprite.y);
                            moveUp(orb.sprite);
                            AnimatedSprite endSpriteX;
                            AnimatedSprite endSpriteY;
                            // The hit test covers the whole path swept this update, so a fast orb
                            // cannot jump over the player.
                            if (Game.intersects(startX, startY, Game.abs(((endSpriteX = orb.sprite).x >> 14) - startX), Game.abs(((endSpriteY = orb.sprite).y >> 14) - startY),
                                    playerX - Unit.offsetX2, playerY - Unit.offsetY, Unit.width, Unit.height)) {
                                orb.stats[5] = 2;
                                Game.removeEffect(orb.stats[3]);
                                // Only one collect animation at a time, and only for orbs reaching
                                // the player from below or level with them.
                                if (lastY < 0 && startY >= playerY) {
                                    moveDown(orb.sprite);
                                    Game.hudSprites[13].x = orb.sprite.x;
                                    Game.hudSprites[13].y = orb.sprite.y;
                                    Game.hudSprites[13].reset(2);
                                    moveUp(orb.sprite);
                                    lastY = 0;
                                }
                                int orbKind = orb.stats[4];
                                int bonus = 0;
                                switch (orbKind) {
                                    case 0:
                                        bonus = 20;
                                        break;
                                    case 1:
                                        bonus = 5;
                                        break;
                                    case 2:
                                        bonus = 5;
                                        break;
                                    default:
                                        break;
                                }
                                int amount = bonus;
                                int kindIndex = orbKind;
                                int slot = -1;
                                // orbKind indexes dropWeights and dropBias, which both have 3
                                // rows, so only kinds 0 to 2 are valid here. Other kinds give a
                                // zero bonus but still index the arrays.
                                int total = amount + buffer2[kindIndex];
                                int limit = 0;
                                for (int step = 0; step < 45; step++) {
                                    switch (kindIndex) {
                                        case 0:
                                            limit = 40;
                                            break;
                                        case 1:
                                            limit = 20;
                                            break;
                                        case 2:
                                            limit = 20;
                                            break;
                                        default:
                                            break;
                                    }
                                    // Walks the 45-slot ring starting at dropCursor and adds each
                                    // weight to the running total, which starts at bonus plus
                                    // dropBias. It stops at the first slot where the total is
                                    // still within the kind's limit. Example: kind 0, bias 0,
                                    // weight 10 at the cursor gives 20 + 10 = 30 <= 40, so the
                                    // cursor slot is picked. If no slot qualifies, slot ends on
                                    // the one just before the cursor.
                                    slot = (step + cursor2) % 45;
                                    // The limit is 40 for kind 0 and 20 for kinds 1 and 2,
                                    // matching their bonus of 20 or 5.
                                    if ((total += Unit.buffers[kindIndex][slot]) <= limit) {
                                        break;
                                    }
                                }
                                if (slot < 0) {
                                    slot = cursor2;
                                }
                                int addSlot = slot;
                                // The bonus is added at the chosen slot and taken from the slot
                                // three places later, wrapping at 45 (slot 43 pairs with slot 1).
                                // Each row's sum therefore never changes. The entries are bytes,
                                // so repeated adds or subtracts wrap past 127 or -128.
                                int removeSlot = (slot + 3) % 45;
                                Unit.buffers[orbKind][addSlot] += bonus;
                                Unit.buffers[orbKind][removeSlot] -= bonus;
                                return;
                            }
                        } else if (Game.effectSlots[orb.stats[3]][4] == 0) {
                            orb.stats[0] = 0;
                        }
                    }
                    return;
                }
            case 302:
                {
                    Unit spark = this;
                    if (this.stats[0] == 1) {
                        // Off-screen sparks are disposed. Otherwise a start delay on the timer in
                        // stats[1] holds the animation until it has passed.
                        if (!Game.isVisible(spark.sprite)) {
                            clearUnit(spark);
                        } else if (spark.stats[1] >= 0) {
                            int delay = spark.stats[2];
                            boolean elapsed = Game.hasElapsed(spark.stats[1], delay);
                            int unusedFlag = 0;
                            if (elapsed) {
                                Game.stopTimer(spark.stats[1]);
                                spark.stats[1] = -1;
                            }
                        } else {
                            spark.sprite.advance();
                        }
                        // stats[5] is the lifetime timer and stats[4] its duration in ms.
                        if (spark.stats[5] >= 0) {
                            int lifetime = spark.stats[4];
                            boolean elapsed = Game.hasElapsed(spark.stats[5], lifetime);
                            int unusedFlag = 0;
                            if (elapsed) {
                                clearUnit(spark);
                            }
                        }
                    }
                    return;
                }
            case 305:
                updateState(this);
                return;
            case 306:
                {
                    Unit effect = this;
                    if (this.stats[0] == 1) {
                        // A one-shot effect frees itself when its animation finishes. It requests
                        // a redraw on every update while active.
                        if (effect.sprite.checkFinished()) {
                            effect.stats[0] = 0;
                        } else {
                            effect.sprite.advance();
                        }
                        Game.requestRedraw();
                    }
                    return;
                }
            default:
                break;
        }
        sprite.advance();
    }

    // Not found in any piece; written for the merge from its three callers (type-27 doors). The
    // player is about to leave the area, so whatever it still holds in its grid rows is released
    // the way leaving phase 7 does it (finishTurn with forceIdle, so no follow-up action runs).
    static void detach(Unit unit, Unit[] units, int count) {
        if (activeSlot2 != -1) {
            finishTurn(unit, units, count, true);
        }
    }
}
