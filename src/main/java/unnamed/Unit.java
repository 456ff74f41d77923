package unnamed;

import javax.microedition.lcdui.Graphics;

final class Unit
{
	AnimatedSprite sprite;

	int frame;

	int kind;

	int cell;

	/** Stat values of the actor. */
	int[] stats;

	private static int activeCount = 0;

	private static AnimatedSprite[] sprites;

	private static int animationStep;

	private static int sequenceState;

	private static int sequenceUnitIndex;

	static int hudKind = 0;

	static int hudValue = 0;

	private static int[][] attackPatterns = {{8, 0, 1, 2, 5, 3, 8, 6, 8}, {8, 0, 3, 8, 2, 5, 8, 6, 8}, {8, 7, 0, 7, 3, 7, 3, 6, 8}};

	private static int[] partOffsets = {2, 1};

	private static int[][] actionTable = {{5, 4, 0}, {2, 4, 7}, {2, 4, 7}, {2, 4, 7}, {2, 4, 7}, {0, 4, 0}, {0, 4, 0},
			{0, 4, 0}, {3, 0, 8}, {0, 4, 6}};

	private static int routeStartX;

	private static int routeStartY;

	private static int firstWaypointX;

	private static int firstWaypointY;

	private static int lastWaypointX;

	private static int lastWaypointY;

	private static int routeEndX;

	private static int routeEndY;

	private static int lastLegSpeedX;

	private static int lastLegSpeedY;

	private static int moveSet;

	private static int routeAngle;

	private static int[] levelCells = {2, 3, 5};

	/**
	 * initPhase shifts the chosen entry left by 14, so 140 becomes 2293760; walkLevel must stay
	 * in 0..3.
	 */
	private static int[] levelSpeeds = {140, 140, 140, 140};

	static final int[] sequence = {0, 1, 2, 3, 4};

	static final int[] actionCosts = {1, 0, 2, 0, 0, 0, 0, 5, 4, 6, 4, 4, 4, 4};

	static final int[] specialTypes = {3, 7};

	static final int[] stageSheetOffsets = {1, 1, 1, 1, 1, 1, 1};

	/** Direction keys: 0x0102, 0x0408, 0x4004, 0x1010. */
	private static int[] flagMasks = {258, 1032, 16388, 4112};

	/** Current state of the controlled actor; selects the animation family. */
	static int phase = 0;

	/** Sub-state within {@link #phase}. */
	static int subPhase = -1;

	/** Player input key. */
	static int direction = 16388;

	static int moveDirection = 16388;

	private static int heroSpeed = 0;

	private static int speedDecay = 0;

	private static int heldSlot = -1;

	private static boolean advancePlayer = true;

	static int anchorX = 0;

	static int anchorY = 0;

	static int walkLevel = 0;

	private static int dragStartX;

	private static int dragStartY;

	private static int arcWidth;

	private static int arcHeight;

	private static int currentX;

	/**
	 * Collision box size in pixels, the same units as a sprite coordinate shifted right by 14.
	 */
	static int width = 8;

	static int height = 8;

	/**
	 * Subtracted from the actor's pixel position to get the box's top-left corner.
	 */
	static int offsetX = 0;

	static int offsetY = 0;

	static boolean dirty;

	static int previousStage = -1;

	static int stage = 1;

	static int nextStage = -1;

	static int currentMove = -1;

	private static int lastMove = -1;

	static int flags = 0;

	static TileMapRenderer[] heroSheets = new TileMapRenderer[3];

	/**
	 * One entry per stage, so stage must stay in 0..6. The entry picks the heroSheets slot used on
	 * the fetch path.
	 */
	private static byte[] stageSheetSlots = new byte[7];

	private static boolean followUp = false;

	private static int combo = 0;

	static int timer;

	static int updateTimer;

	static Unit engagedUnit;

	private static int frameIndex;

	private static int handle;

	private static boolean paused = false;

	static int collisionMask = 9978;

	private static int wallContactFrame = -1;

	private static int dashDistance = 0;

	private static Unit lastTarget = null;

	private static int resumePhase;

	static int elapsed;

	private static int altDirection = 16388;

	static int overlayFrame = -1;

	private static int hookX;

	private static int hookY;

	private static int aimPower;

	private static int velocityX;

	private static int velocityY;

	private static int accelX;

	private static int accelY;

	static int[] clipRect;

	private static int lockIndex;

	private static int menuSlot = -1;

	private static int playSlot = -1;

	private static int focusIndex = -1;

	private static Unit[][] grid;

	private static int gridVersion = 0;

	private static Unit[][] unitGrid;

	private static int[] clipBuffer = new int[4];

	private static int menuTimer = -1;

	private static int animStart;

	private static int animTimer;

	private static int animEnd;

	private static int panelSlideMax;

	private static int pieceCount;

	private static int portalItem;

	private static int statStart;

	private static int statStep;

	private static int refillStat;

	private static int cursor = 0;

	private static byte[][] flowChanges = new byte[3][45];

	private static int flowCursor = 0;

	private static int[] orbFlow = new int[3];

	private static int scoreTimer = -1;

	private static int collectAnim = -1;

	private static short[][][] frames;

	private static short[][][] levelData;

	private static byte[] byteRow;

	static TileMapRenderer[] tiles;

	static byte[] rawData;

	private static Unit[][] cellGrid;

	static Unit selectedUnit;

	private static boolean platformsMoving = true;

	static Unit activeUnit = null;

	private static int attackCount = 0;

	/**
	 * Builds a unit around an existing sprite, with id and type -1 and no stats, so growStats must
	 * not be called on it until stats is set.
	 */
	public Unit(AnimatedSprite sprite)
	{
		this.sprite = sprite;
		this.frame = -1;
		this.kind = -1;
		this.stats = null;
		// cell index from the 14-bit fixed-point position: high byte x, low byte y
		this.cell = (sprite.x >> 14 << 8) + (sprite.y >> 14);
	}

	/**
	 * Sets up the sprite by type. Type 0 never reads stats; the other types that do set up a
	 * sprite read stats[4], stats[5] or stats[7], so stats must hold at least that many slots.
	 */
	public Unit(int frame, int kind, int x, int y, int[] stats)
	{
		this.frame = frame;
		this.kind = kind;
		this.stats = stats;
		this.sprite = new AnimatedSprite(null, x, y, null);
		if (kind < 10)
		{
			if (kind == 0)
			{
				this.sprite.reset(0);
				return;
			}
			if (kind != 21)
			{
				this.sprite.reset(this.stats[5]);
				return;
			}
		} else if (kind < 22)
		{
			// For types 10 to 21 other than 18, a non-negative stats[4] selects the animation
			// through Game, otherwise stats[5] is used. Type 18 gets no animation setup.
			if (kind != 64 && kind != 65 && kind != 18)
			{
				if (this.stats[4] >= 0)
				{
					Game.applyStillFrame(this.sprite, this.stats[4]);
					return;
				}
				this.sprite.reset(this.stats[5]);
				return;
			}
		} else
		{
			if (kind >= 80 && kind <= 87)
			{
				this.sprite.reset(this.stats[4]);
				return;
			}
			// updateTrigger runs before stats[7] is read, so it sees the stats first. Types 22 to
			// 79 other than 23, and types above 87, get no setup.
			if (kind == 23)
			{
				updateTrigger(this.stats);
				Game.restartTriggerTimer(this.stats[7]);
			}
		}
	}

	/**
	 * dispose decides whether the sprite is disposed or only detached. Either way the references
	 * are cleared, so a second call does nothing. After release, setTexture is a no-op and
	 * growStats throws.
	 */
	final void release(boolean dispose)
	{
		if (this.sprite != null)
		{
			if (this.sprite.sheet != null)
			{
				if (dispose)
				{
					this.sprite.sheet.releaseAll();
				}
				// Cleared even when not disposed, so this unit no longer holds the sprite.
				this.sprite.sheet = null;
			}
			this.sprite = null;
		}
		this.stats = null;
	}

	/**
	 * A null renderer is ignored and the current sprite is kept.
	 */
	final void setTexture(TileMapRenderer sheet)
	{
		if (this.sprite != null)
		{
			if (sheet != null)
			{
				this.sprite.setSheet(sheet);
			}
		}
	}

	// Extends the stats array by the given number of slots, keeping the existing values.
	final void growStats(int extra)
	{
		// The new slots start at zero, e.g. length 8 with extra 3 gives 11 slots and indices 8 to
		// 10 are 0. extra must not be negative or the copy overruns the smaller array.
		int[] grown = new int[this.stats.length + extra];
		System.arraycopy(this.stats, 0, grown, 0, this.stats.length);
		this.stats = grown;
	}

    /*
     * Game object whose meaning comes from the type code; the stats array slots mean different things
     * per type, so each branch of update() reads its own layout. Many fields are static, so timers,
     * the menu panel, drop weights and sequence state are shared by all units.
     */
    // Per-frame update, dispatched on the unit type. Positions are fixed point with 14 fractional bits.
    final void update() {
        switch (this.kind) {
            case 0:
                {
                    // A false advancePlayer skips one advance. It is set back to true straight
                    // away, so each reset covers only one update.
                    if (advancePlayer) {
                        sprite.advance();
                    }
                    advancePlayer = true;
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
                    Unit self = this;
                    // stats[39] is an attached effect slot. Once the effect reports zero in field
                    // 4 the link is dropped; until then the effect follows the sprite.
                    if (self.stats[39] >= 0) {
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
                                    // waitsToAttack can change stats[14], so the idle sub-states only
                                    // run if the unit is still in state 0 afterwards.
                                    boolean found = waitsToAttack(self, targets, targetCount);
                                    if (self.stats[14] == 0) {
                                        switch (self.stats[15]) {
                                            case 0:
                                                if (found) {
                                                    boolean near = Game.isPlayerNear(0, self);
                                                    if (near) {
                                                        self.stats[15] = 1;
                                                        updateFrame(self, -1);
                                                    }
                                                }
                                                break;
                                            case 1:
                                                {
                                                    boolean near = Game.isPlayerNear(0, self);
                                                    if (!near) {
                                                        self.stats[15] = 0;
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
                                    int done = 0;
                                    int actorKind = self.stats[3];
                                    // The behaviour row is chosen by kind (stats[3]) and the index
                                    // in stats[42]. Field 4 is the action, 6 the attack parameter,
                                    // 7 an interval and 17 a tint base.
                                    short action = Game.attackTable[actorKind][self.stats[42]][4];
                                    short attackParam = Game.attackTable[actorKind][self.stats[42]][6];
                                    switch (action) {
                                        case 9:
                                        case 10:
                                            // Actions 9 and 10 end at once if the camera mode
                                            // differs from stats[40]. They attack only when the
                                            // animation finishes.
                                            if (Game.mode != self.stats[40]) {
                                                done = 1;
                                                break;
                                            }
                                            if (self.sprite.checkFinished()) {
                                                attack(self, targets, 9, attackParam, targetCount);
                                                done = 1;
                                            }
                                            break;
                                        case 11:
                                            {
                                                Unit mover = self;
                                                int arrived = 0;
                                                if (mover.stats[15] == 0) {
                                                    if (mover.sprite.checkFinished()) {
                                                        mover.stats[15] = 1;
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
                                                    // In phase 13 the player is pushed only on the
                                                    // update where the mover arrives. In other phases
                                                    // the player is pushed on every moving update.
                                                    if (Unit.phase != 13 || arrived != 0) {
                                                        // The mover is unmarked while collidesWith and resolveMovement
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
                                                attack(mover, targets, 11, attackParam, targetCount);
                                                attack(mover, units, 11, attackParam, unitCount);
                                                break;
                                            }
                                        case 12:
                                            {
                                                boolean visible = overlaps(self, Game.player);
                                                if (visible) {
                                                    short interval = Game.attackTable[actorKind][self.stats[42]][7];
                                                    boolean elapsed = Game.hasElapsed(self.stats[47], interval);
                                                    if (elapsed) {
                                                        attack(self, targets, 0, attackParam, targetCount);
                                                    }
                                                } else {
                                                    Game.resetTimer(self.stats[47]);
                                                }
                                                if (self.sprite.checkFinished()) {
                                                    done = 1;
                                                }
                                                break;
                                            }
                                        default:
                                            attack(self, targets, 0, attackParam, targetCount);
                                            if (self.sprite.checkFinished()) {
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
                                    if (passive == 0) {
                                        waitsToAttack(self, targets, targetCount);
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
                                        TileMapRenderer animation = self.sprite.sheet;
                                        int strength = getPower(self, 0);
                                        int pixelX = self.sprite.x >> 14;
                                        int pixelY = self.sprite.y >> 14;
                                        int direction = self.stats[16];
                                        int power = self.stats[9];
                                        int targetId = self.stats[44];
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
                                        if (freeSlot >= 0) {
                                            int dirIndex = directionIndex(direction);
                                            Game.projectiles[freeSlot].stats[0] = 1;
                                            Game.projectiles[freeSlot].stats[3] = 0;
                                            Game.projectiles[freeSlot].stats[1] = 77;
                                            Game.projectiles[freeSlot].stats[2] = 76;
                                            Game.projectiles[freeSlot].stats[8] = power;
                                            Game.projectiles[freeSlot].stats[11] = targetId;
                                            Game.projectiles[freeSlot].stats[12] = strength;
                                            Game.projectiles[freeSlot].sprite.setSheet(animation);
                                            // Projectile animations start at 72 plus the direction
                                            // index.
                                            Game.projectiles[freeSlot].sprite.reset(dirIndex + 72);
                                            Game.projectiles[freeSlot].sprite.setX(pixelX);
                                            Game.projectiles[freeSlot].sprite.setY(pixelY);
                                            if (targetId >= 0) {
                                                addToCellSlot(Game.projectiles[freeSlot], targetId);
                                            }
                                        }
                                        finished = true;
                                    }
                                    if (finished) {
                                        // Sub-state 3 is passed to emitParticles as true.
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
                                            if (!removed) {
                                                int spawnKind = Game.getUnitProp(kind, 3);
                                                AnimatedSprite source = self.sprite;
                                                int spawnPower = self.stats[9] - 1;
                                                int spawnedIndex = allocUnit(source.sheet, source.sequence, source.x, source.y, 0, true, false, -1, 0, -1, spawnKind, spawnPower);
                                                int hitX = (Game.effectPool[spawnedIndex].sprite.x >> 14) - 8;
                                                int hitY = (Game.effectPool[spawnedIndex].sprite.y >> 14) - 8;
                                                Unit[] props = Game.activeUnits;
                                                int propCount = Game.activeCount;
                                                Unit holder = null;
                                                for (int propIndex = 0; propIndex < propCount; propIndex++) {
                                                    Unit prop;
                                                    if ((prop = props[propIndex]).stats[21] != 0 && prop.stats[22] != 99
                                                            && Game.intersects(prop.sprite.x >> 14, prop.sprite.y >> 14,
                                                            frameWidth(prop), frameHeight(prop), hitX, hitY, 16, 16)) {
                                                        holder = prop;
                                                        break;
                                                    }
                                                }
                                                if (holder != null) {
                                                    setTarget(Game.effectPool[spawnedIndex], holder);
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
                                        Game.takeOutOfPlay(self);
                                        releaseHandles(self);
                                    }
                                    // Runs after removal has been attempted, so a removed unit is
                                    // skipped.
                                    if (attackKind == 1 && self.stats[40] == 2) {
                                        boolean removed = isReady(self);
                                        if (!removed) {
                                            int[] bounds;
                                            int left = (bounds = self.sprite.getBounds())[0];
                                            int top = bounds[1];
                                            int right = bounds[2];
                                            int pixelX = self.sprite.x >> 14;
                                            int pixelY = self.sprite.y >> 14;
                                            int offsetX = pixelX - left;
                                            int offsetY = pixelY - top;
                                            // Once a unit with stats[40] == 2 has finished, it is
                                            // slid off a ledge edge. An edge overlapping flagged
                                            // tiles at the top is pushed out; an edge over an
                                            // unflagged column is pulled back in.
                                            if (Game.hasTileFlag(left, top, 1674)) {
                                                Game.snapUnit(self, offsetX, offsetY, right - left, 16, 1032, 1674, false);
                                                break;
                                            }
                                            if (Game.hasTileFlag(right, top, 1674)) {
                                                Game.snapUnit(self, offsetX, offsetY, right - left, 16, 4112, 1674, false);
                                                break;
                                            }
                                            if (!Game.hasTileFlag(left, pixelY, 1674)) {
                                                // -1675 is ~1674, every bit except those in 1674.
                                                // The snaps below search for the first pixel without
                                                // those flags.
                                                Game.snapUnit(self, offsetX, 0, 1, 1, 1032, -1675, false);
                                                break;
                                            }
                                            if (!Game.hasTileFlag(right, pixelY, 1674)) {
                                                Game.snapUnit(self, (self.sprite.x >> 14) - right, 0, 1, 1, 4112, -1675, false);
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
                                        if (attackKind == 1) {
                                            int width = Game.getUnitProp(fallerKind, 33);
                                            int leftEdge = (faller.sprite.x >> 14) - (width >> 1);
                                            int rightEdge = (faller.sprite.x >> 14) + (width >> 1);
                                            int shift = 0;
                                            // On landing, a falling attack-kind-1 unit is moved by
                                            // the overhang on whichever side has no flagged tile
                                            // at its old height before snapping down.
                                            if (!Game.hasTileFlag(leftEdge, oldY >> 14, 1674)) {
                                                shift = (faller.sprite.x >> 14) - leftEdge;
                                            } else if (!Game.hasTileFlag(rightEdge, oldY >> 14, 1674)) {
                                                shift = (faller.sprite.x >> 14) - rightEdge;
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
                                    Unit chaser = self;
                                    int targetKind = chaser.stats[45];
                                    Unit chased;
                                    switch (targetKind) {
                                        case 0:
                                            chased = Game.player;
                                            break;
                                        default:
                                            chased = null;
                                            break;
                                    }
                                    int approachSide = chaser.stats[41];
                                    int goalX = chased.sprite.x >> 14;
                                    int goalY = chased.sprite.y >> 14;
                                    int seekerKind = chaser.stats[3];
                                    short[] behaviour = Game.attackTable[seekerKind][chaser.stats[42]];
                                    short reach = 0;
                                    if (behaviour[4] == 9 || behaviour[4] == 10) {
                                        reach = behaviour[3];
                                    }
                                    int destX = goalX;
                                    int destY = goalY;
                                    // Approach masks: 0x102 or 0x4004 keep the chaser on its own
                                    // row. 0x408 or 0x1010 keep its column and aim at half the
                                    // behaviour's reach below the goal. Reach is only non-zero for
                                    // actions 9 and 10.
                                    if ((approachSide & 0x102) != 0) {
                                        destY = chaser.sprite.y >> 14;
                                    } else if ((approachSide & 0x4004) != 0) {
                                        destY = chaser.sprite.y >> 14;
                                    }
                                    if ((approachSide & 0x408) != 0) {
                                        destX = chaser.sprite.x >> 14;
                                        destY = goalY + (reach >> 1);
                                    } else if ((approachSide & 0x1010) != 0) {
                                        destX = chaser.sprite.x >> 14;
                                        destY = goalY + (reach >> 1);
                                    }
                                    chaser.stats[22] = destX;
                                    chaser.stats[23] = destY;
                                    Game.aimAt(chaser, destX << 14, destY << 14, 19, 20, 0);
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
                                    boolean blocked;
                                    if (blocked = canMoveTo(chaser, 0)) {
                                        chaser.sprite.x = oldX;
                                        chaser.sprite.y = oldY;
                                        // A block counts as a dead end only when the chaser is at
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
                                            chaser.stats[16] = 258;
                                        }
                                        chooseAttack(chaser, targets, targetCount);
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
                                        // into the shared Game.attackTable, so every unit of
                                        // this kind sees the change.
                                        Game.attackTable[chaserKind][chaser.stats[42]][4] = (short) chaser.stats[15];
                                        handleInput(5, chaser);
                                    }
                                    updateFrame(chaser, -1);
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
                        short tintBase = Game.attackTable[kind][self.stats[42]][17];
                        if (self.stats[14] == 1 && tintBase > -1) {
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
                    if (emitter.stats[10] == 1) {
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
                            if (emitter.stats[3] == 0 && parent != null && (parent.stats[4] == 0 || parent.stats[10] == 1)) {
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
                            int distBeforeX = targetX - (mover.sprite.x >> 14);
                            int distAfterX = targetX - nextX;
                            int distBeforeY = targetY - (mover.sprite.y >> 14);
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
                        areaX = (Game.player.sprite.x >> 14) - Unit.offsetX;
                        areaY = (Game.player.sprite.y >> 14) - Unit.offsetY;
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
                        boolean touching = Game.intersects(areaX, areaY, areaWidth, areaHeight, (sprite.x >> 14) + rect[0], (sprite.y >> 14) + rect[1],
                                rect[2], rect[3]);
                        if (touching) {
                            damageHero(Game.player, this, getPower(this, 0), Unit.direction, 0, 0);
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
                    int[] values = this.stats;
                    int areaX = sprite.x >> 14;
                    int areaY = sprite.y >> 14;
                    int ownIndex = this.frame;
                    // values[0] == 1 enables the trigger. Triggers clear it to disable themselves.
                    if (values[0] == 1) {
                        switch (triggerType) {
                            case 22:
                                {
                                    boolean inside = Game.intersects((Game.player.sprite.x >> 14) - 8, (Game.player.sprite.y >> 14) - 8, 16, 16, areaX, areaY,
                                            values[2], values[3]);
                                    // values[1] remembers whether the player was inside last
                                    // update, so the event runs only on entry.
                                    int wasOutside = values[1] == 0 ? 1 : 0;
                                    // No entry is handled while a script is pending. In phase 25
                                    // in game mode 7, a script not yet done is queued in
                                    // lockIndex instead of run.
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
                                        if (elapsed) {
                                            Game.resetTimer(values[11]);
                                            values[12] = values[12] == 0 ? 1 : 0;
                                        }
                                    }
                                    return;
                                }
                            case 23:
                                {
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
                                    // No entry test: the event runs on every update while
                                    // gameState is 0, enabled and the condition holds. Nothing
                                    // here clears values[0].
                                    if (values[0] == 1 && Game.gameState == 0) {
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
                                    int playerX = (Game.player.sprite.x >> 14) - Unit.offsetX;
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
                                    // 0x382 in mode 2 (not in phase 10).
                                    if (values[4] == 0) {
                                        if (Game.mode == 0) {
                                            if (inside) {
                                                if (wasOutside != 0) {
                                                    Game.hudSprites[5].reset(24);
                                                }
                                                if (Game.canInteract()) {
                                                    // Input is read only from the second update inside,
                                                    // and only while the view is not scrolling.
                                                    if (Game.scrollX == 0 && Game.scrollY == 0 && wasOutside == 0) {
                                                        Game.hudSprites[5].advance();
                                                        // (1 << phase) & 0x6001200 is non-zero for phases
                                                        // 9, 12, 25 and 26, so this door ignores input on
                                                        // those phases. Java uses only the low five bits of
                                                        // the shift count, so phases of 32 and above wrap
                                                        // around.
                                                        if ((Game.inputPressed & 0x102) != 0 && (1 << Unit.phase & 0x6001200) == 0) {
                                                            detach(Game.player, Game.unitList, Game.unitCount);
                                                            queueAction(0, Game.player);
                                                            Game.startTransition(1, areaY, values);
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
                                            boolean touching = Game.intersects(playerLeft, playerTop, 16, 16, values[11], areaY, values[13], values[3]);
                                            if (touching) {
                                                Game.startTransition(3, areaY, values);
                                            } else {
                                                int zoneX = areaX + values[6];
                                                int zoneY = areaY + values[7];
                                                if (Game.pointInRect(zoneX, zoneY, zoneX + values[8], zoneY + values[9], playerLeft, playerTop)) {
                                                    values[10] = 1;
                                                    if (Game.hudSprites[5].sequence != 25) {
                                                        Game.hudSprites[5].reset(25);
                                                    } else {
                                                        Game.hudSprites[5].advance();
                                                    }
                                                } else {
                                                    values[10] = 0;
                                                }
                                            }
                                        }
                                    } else {
                                        if (Game.mode == 0) {
                                            if (inside) {
                                                if (wasOutside == 0 && Game.hudSprites[5].sequence == 25) {
                                                    Game.hudSprites[5].advance();
                                                } else {
                                                    Game.hudSprites[5].reset(25);
                                                }
                                                if ((Game.inputPressed & 0x4004) != 0 && (1 << Unit.phase & 0x6001200) == 0) {
                                                    detach(Game.player, Game.unitList, Game.unitCount);
                                                    queueAction(0, Game.player);
                                                    Game.startTransition(1, areaY, values);
                                                }
                                            }
                                        } else if (Game.mode == 2 && Game.gameState == 0 && inside) {
                                            if (wasOutside == 0 && Game.hudSprites[5].sequence == 27) {
                                                Game.hudSprites[5].advance();
                                            } else {
                                                Game.hudSprites[5].reset(27);
                                            }
                                            // Phase 10 ignores this door's key.
                                            if ((Game.inputPressed & 0x382) != 0 && Unit.phase != 10) {
                                                detach(Game.player, Game.unitList, Game.unitCount);
                                                queueAction(0, Game.player);
                                                Game.startTransition(3, areaY, values);
                                            }
                                        }
                                    }
                                    // The region from values[4] and values[5] is marked only while
                                    // its rectangle is on screen.
                                    if (Game.mode == 2) {
                                        boolean onScreen = Game.isInBounds(values[11], values[12], values[13], values[14]);
                                        if (onScreen) {
                                            Game.markRegion(values[4], values[5], values[11], values[12], values[13], values[14]);
                                        }
                                    }
                                    return;
                                }
                            case 29:
                                {
                                    boolean inside = Game.intersects((Game.player.sprite.x >> 14) - 8, (Game.player.sprite.y >> 14) - 8, 16, 16, areaX, areaY,
                                            values[2], values[3]);
                                    int wasOutside = values[1] == 0 ? 1 : 0;
                                    // The cutscene starts once something is alive (values[17] > 0)
                                    // and values[12] == 1, with nothing in values[22] and the
                                    // total in values[19] below values[4].
                                    if (values[17] > 0 && values[12] == 1 && values[22] < 0 && values[19] < values[4]) {
                                        Game.saveLock();
                                        Game.setInputMode(4);
                                        Game.setRate(4);
                                        Game.setLockFollowId(ownIndex);
                                        Game.startLock();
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
                                    // One-shot: values[5] becomes 1 the first time the player
                                    // touches the area. The door in values[4] then plays animation
                                    // values[7].
                                    if (values[5] != 1) {
                                        Unit player = Game.player;
                                        int width = values[2];
                                        int height = values[3];
                                        if (player != null
                                                ? Game.intersects((player.sprite.x >> 14) - 8, (player.sprite.y >> 14) - 8, 16, 16, areaX, areaY, width,
                                                height) : false) {
                                            values[5] = 1;
                                            Unit door = Game.doors[values[4]];
                                            door.sprite.resetTo(values[7], 0);
                                            // Unpaused when a saved state exists, otherwise
                                            // paused, then applied.
                                            if (Game.hasSavedState()) {
                                                Game.setPaused(false, false);
                                            } else {
                                                Game.setPaused(true, false);
                                            }
                                            Game.applyPause();
                                        }
                                    }
                                    return;
                                }
                            case 31:
                                {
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
                                    // Runs values[1] once the group in values[3] is cleared, then
                                    // disables itself.
                                    if (Game.isGroupCleared(values[3], values[4])) {
                                        tryKeyAction(values[1]);
                                        values[0] = 0;
                                    }
                                    return;
                                }
                            case 33:
                                {
                                    // In phase 21 with subPhase 5 or 7 the tally is thrown away
                                    // without being evaluated.
                                    if (Unit.phase != 21 || subPhase != 7 && subPhase != 5) {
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
                                    // Cleared on every update, including when the phase check
                                    // above skips evaluation, so counts never carry over between
                                    // updates.
                                    values[10] = 0;
                                    return;
                                }
                            case 36:
                                {
                                    int met = 0;
                                    int markerIndex = values[3];
                                    int wantedState = values[4];
                                    if (values[5] > 0) {
                                        int matching = 0;
                                        // Same counting as for platforms, using marker stats[11].
                                        for (int marker = 0; marker < Game.tallies.length; marker++) {
                                            if (Game.tallies[marker].stats[11] == wantedState) {
                                                matching++;
                                            }
                                            if (matching >= values[5]) {
                                                met = 1;
                                            }
                                        }
                                    } else if (markerIndex >= 0 && Game.tallies[markerIndex].stats[11] == wantedState) {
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
                    int[] values = this.stats;
                    int pixelX = sprite.x >> 14;
                    int pixelY = sprite.y >> 14;
                    // Zones act only when stats[3] == 1. Mode 2 sets the zone id while the player
                    // overlaps it; mode 3 breaks the area on every update.
                    if (values[3] == 1) {
                        if (values[7] == 2) {
                            if (Game.intersects((Game.player.sprite.x >> 14) - 8, (Game.player.sprite.y >> 14) - 8, 16, 16, pixelX, pixelY, values[4], values[5])) {
                                Game.zoneId = values[11];
                                return;
                            }
                        } else if (values[7] == 3) {
                            applyToAll(pixelX, pixelY, values[4], values[5], Game.scriptObjects[values[11]]);
                        }
                    }
                    return;
                }
            case 50:
                {
                    Unit platform = this;
                    // Platforms with stats[21] == 0 neither move nor animate.
                    if (platform.stats[21] != 0) {
                        if (platformsMoving) {
                            int pathMode;
                            if ((pathMode = platform.stats[21]) != 2 && pathMode != 3) {
                                if (pathMode == 4) {
                                    updateTargetRoute(platform, platform.stats[23], true);
                                }
                            } else {
                                int delta = (int) Game.deltaTime;
                                int speed = Game.getPathValue(platform.stats[23], 4);
                                int product;
                                // Order of operations is chosen to keep ints in range. If the
                                // velocity component stays within ±16384, then delta * speed up to
                                // 131071 keeps component * product below 2^31. Above that, the
                                // division by 1000 happens before the multiply by speed, giving up
                                // some precision to avoid overflow.
                                if ((product = delta * speed) > 131071) {
                                    platform.stats[28] += platform.stats[26] * delta / 1000 * speed;
                                    platform.stats[29] += platform.stats[27] * delta / 1000 * speed;
                                } else {
                                    platform.stats[28] += platform.stats[26] * product / 1000;
                                    platform.stats[29] += platform.stats[27] * product / 1000;
                                }
                                // Only whole pixels are moved. The fractional remainder stays in
                                // stats[28]/stats[29] and builds up over later updates. Example:
                                // 40000 gives a step of 32768 (2 px) and keeps 7232. Arithmetic
                                // shift rounds negatives down, so -100 gives a step of -16384 and
                                // keeps 16284.
                                int stepX = platform.stats[28] >> 14 << 14;
                                platform.stats[28] -= stepX;
                                int stepY = platform.stats[29] >> 14 << 14;
                                platform.stats[29] -= stepY;
                                int layout = platform.stats[16];
                                // Layout size in pixels is tiles times 16. The target puts the
                                // layout's centre on the path node.
                                int width = frames[layout].length << 4;
                                int height = frames[layout][0].length << 4;
                                int nextX = platform.sprite.x + stepX >> 14;
                                int nextY = platform.sprite.y + stepY >> 14;
                                int targetX = Game.getPathValue(platform.stats[24], 0) - (width >> 1);
                                int targetY = Game.getPathValue(platform.stats[24], 1) - (height >> 1);
                                int distBeforeX = targetX - (platform.sprite.x >> 14);
                                int distAfterX = targetX - nextX;
                                int distBeforeY = targetY - (platform.sprite.y >> 14);
                                int distAfterY = targetY - nextY;
                                // A product of distances at or below zero means the target lies
                                // between the old and new position (or on it) on that axis. Bit 1
                                // marks X and bit 2 marks Y. The bits stay set until both are set
                                // and the platform is snapped.
                                if (distBeforeX * distAfterX <= 0) {
                                    platform.stats[30] |= 1;
                                }
                                if (distBeforeY * distAfterY <= 0) {
                                    platform.stats[30] |= 2;
                                }
                                // Both axes have reached the target. The platform is placed
                                // exactly on it and the sub-pixel remainders are cleared, so no
                                // leftover fraction carries into the next leg. updateTargetRoute then
                                // chooses the next leg.
                                if (platform.stats[30] == 3) {
                                    stepX = targetX - (platform.sprite.x >> 14) << 14;
                                    stepY = targetY - (platform.sprite.y >> 14) << 14;
                                    platform.stats[28] = 0;
                                    platform.stats[29] = 0;
                                    platform.sprite.x += stepX;
                                    platform.sprite.y += stepY;
                                    platform.stats[30] = 0;
                                    updateTargetRoute(platform, platform.stats[24], true);
                                } else {
                                    platform.sprite.x += stepX;
                                    platform.sprite.y += stepY;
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
                                // unlimited step, while moveCellUnits gets the limited one.
                                switch (platform.stats[15]) {
                                    case 51:
                                        stepX = scaleForState(platform, stepX);
                                        stepY = scaleForState(platform, stepY);
                                        break;
                                    default:
                                        break;
                                }
                                if (pushDirection != 0) {
                                    // The linked group in stats[20] moves by the same whole-pixel
                                    // step as the platform.
                                    moveCellUnits(stepX, stepY, platform.stats[20]);
                                    int carrierX = platform.sprite.x >> 14;
                                    int carrierY = platform.sprite.y >> 14;
                                    int carrierWidth = frameWidth(platform);
                                    int carrierHeight = frameHeight(platform);
                                    // The unit stored in selectedUnit never pushes the player
                                    // here.
                                    if (platform != selectedUnit) {
                                        int sideLevel = Unit.phase == 10 ? 1 : 0;
                                        int offsetX = Unit.offsetX;
                                        int offsetY = Unit.offsetY;
                                        int boxWidth = Unit.width;
                                        int boxHeight = Unit.height;
                                        // In phase 10 the player box depends on the sub-state in
                                        // subPhase. Sub-states 4, 5 and 9 drop the offsets, shifted by
                                        // a box width when direction has 0x1010. Sub-states 0, 1, 2,
                                        // 7 and 8 lift the box 16 px and cut its height by 16.
                                        if (sideLevel != 0) {
                                            if (subPhase != 5 && subPhase != 9 && subPhase != 4) {
                                                if (subPhase == 1 || subPhase == 8 || subPhase == 0 || subPhase == 7 || subPhase == 2) {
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
                                            boolean colliding = Game.hitsPlatformCells(platform, playerLeft, playerTop, boxWidth, boxHeight, Unit.collisionMask);
                                            if (colliding) {
                                                int pushResult = resolveMovement(Game.player, pushDirection, true);
                                                int sideView = Unit.phase == 10 ? 1 : 0;
                                                // Bit 0x200000 from resolveMovement is handled as the
                                                // player being crushed. In phase 10 the player is
                                                // killed. Elsewhere the player gets state 6 unless
                                                // invulnerable. In phase 10 the player is also
                                                // killed when the push succeeds without that bit.
                                                if ((pushResult & 0x200000) != 0) {
                                                    reset();
                                                    if (sideView != 0) {
                                                        startMove(Game.player);
                                                    } else if (!paused) {
                                                        queueAction(6, Game.player);
                                                    }
                                                    if (Unit.phase == 9) {
                                                        int shiftX = (Game.player.sprite.x >> 14) - offsetX;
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
                        platformSwitch: switch (platform.stats[15]) {
                            case 51:
                                {
                                    switch (platform.stats[22]) {
                                        case 10:
                                            {
                                                boolean elapsed = Game.hasElapsed(platform.stats[41], platform.stats[34]);
                                                if (elapsed) {
                                                    completeLink(platform);
                                                }
                                                break platformSwitch;
                                            }
                                        case 11:
                                            {
                                                // A platform stays until its animation finishes
                                                // (when stats[1] != 0) and stats[21] == 1. Until
                                                // then it links with the first type-0 unit in its
                                                // group, if one exists.
                                                if (platform.stats[1] != 0 && !platform.sprite.checkFinished() || platform.stats[21] != 1) {
                                                    int group = platform.stats[20];
                                                    int member = 0;
                                                    while (true) {
                                                        if (member >= cellGrid[group].length) {
                                                            break platformSwitch;
                                                        }
                                                        if (cellGrid[group][member] != null && cellGrid[group][member].kind == 0) {
                                                            onTargetReached(platform, cellGrid[group][member]);
                                                            break platformSwitch;
                                                        }
                                                        member++;
                                                    }
                                                }
                                                // Break area and particles only when the counts in
                                                // stats[36] and stats[37] are positive. The
                                                // particles go to the split points given by
                                                // stats[38].
                                                if (platform.stats[36] > 0) {
                                                    applyToAll(platform.sprite.x >> 14, platform.sprite.y >> 14, frameWidth(platform), frameHeight(platform), platform);
                                                    Game.playSound(21);
                                                }
                                                if (platform.stats[37] > 0) {
                                                    int[] points;
                                                    Game.spawnParticle((points = Game.getSplitPoints(platform.sprite.x >> 14, platform.sprite.y >> 14, frameWidth(platform), frameHeight(platform),
                                                            platform.stats[38]))[0] << 14, points[1] << 14, platform.stats[37], 210);
                                                    Game.spawnParticle(points[2] << 14, points[3] << 14, platform.stats[37], 300);
                                                }
                                                // The state is set before destroy, so
                                                // processCellEvents sees state 0.
                                                setRouteState(platform, 0);
                                                processCellEvents(platform);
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
                    switch (trigger.stats[14]) {
                        case 0:
                            // Leaves state 0 when stats[7] == 1. State 1 lasts stats[8] ms on the
                            // timer in stats[15].
                            if (trigger.stats[7] == 1) {
                                handleChargeEvent(1, trigger);
                                return;
                            }
                            break;
                        case 1:
                            {
                                int duration = trigger.stats[8];
                                int elapsed = Game.timerValue(trigger.stats[15]);
                                if (elapsed >= duration) {
                                    handleChargeEvent(2, trigger);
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
                    gate.sprite.advance();
                    // Each inner switch of types 62 and 63 ends with break gateSwitch, so case 62
                    // never falls into case 63.
                    gateSwitch: switch (gate.kind) {
                        case 62:
                            {
                                Unit door = gate;
                                // stats[17] follows stats[6] one update late. A change is copied
                                // across only once stats[18] has reached 1. The counter test at
                                // the bottom can then tell a fresh match from a lasting one.
                                if (door.stats[17] != door.stats[6]) {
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
                                            if (elapsed) {
                                                setAction(door, 1);
                                                door.stats[6] = 0;
                                                door.stats[18] = 0;
                                                Game.stopTimer(door.stats[16]);
                                                door.stats[16] = -1;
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
                                switch (bridge.stats[13]) {
                                    case 0:
                                    case 2:
                                        {
                                            // Only phase 21 with subPhase 5 or 7 drives bridges in
                                            // states 0 and 2, and only while stats[6] or stats[7]
                                            // is 0.
                                            if (Unit.phase == 21 && (subPhase == 5 || subPhase == 7)
                                                    && (bridge.stats[6] == 0 || bridge.stats[7] == 0)) {
                                                int left = bridge.sprite.x >> 14;
                                                int top = bridge.sprite.y >> 14;
                                                int right = left + (bridge.stats[2] << 4);
                                                int bottom = top + (bridge.stats[3] << 4);
                                                boolean flagged = false;
                                                // stats[7] == 1 needs every 16-px tile of the
                                                // stats[2] by stats[3] tile area to carry flag 1024.
                                                // Otherwise one flagged tile is enough. The loops
                                                // stop early once the result is settled.
                                                if (bridge.stats[7] == 1) {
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
                                                if (bridge.stats[6] == 1) {
                                                    if (!flagged) {
                                                        setSubAction(bridge, 1);
                                                        bridge.stats[6] = 0;
                                                    }
                                                } else if (flagged) {
                                                    setSubAction(bridge, 3);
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
                        if (counter.kind == 33 && counter.stats[0] == 1) {
                            int compareMode = counter.stats[4];
                            int watchedStat = counter.stats[3];
                            int expected = counter.stats[5];
                            int matched = 0;
                            switch (compareMode) {
                                case 0:
                                    matched = gate.stats[watchedStat] == expected ? 1 : 0;
                                    break;
                                case 1:
                                    // Mode 1 counts a match only while stats[17] still differs
                                    // from the expected value, that is on the updates right after
                                    // the watched stat first matched. Mode 0 counts on every
                                    // update the stat matches.
                                    matched = gate.stats[watchedStat] == expected && gate.stats[17] != expected ? 1 : 0;
                                    break;
                                default:
                                    break;
                            }
                            if (matched != 0) {
                                // This is the tally that type-33 triggers read from values[10].
                                // The trigger clears it after reading, so each read only covers
                                // gate updates since its own last update.
                                counter.stats[10]++;
                            }
                        }
                    }
                    return;
                }
            case 69:
                {
                    Unit chest = this;
                    chestSwitch: switch (chest.stats[4]) {
                        case 0:
                            {
                                chest.sprite.advance();
                                // The chest opens on contact only in game mode 7 while gameState
                                // is 0, and not in phase 9 or 25.
                                if (Unit.phase != 25 && Unit.phase != 9 && Game.screen == 7 && Game.gameState == 0) {
                                    int[] hitbox = getBounds(Game.player);
                                    int[] bounds;
                                    boolean touching = Game.intersects((bounds = chest.sprite.getBounds())[0], bounds[1], bounds[2] - bounds[0],
                                            bounds[3] - bounds[1], hitbox[0], hitbox[1], hitbox[2], hitbox[3]);
                                    if (touching) {
                                        setState(chest, 1);
                                    }
                                }
                                return;
                            }
                        case 1:
                            {
                                // Once the player's current animation ends, the player holds the
                                // facing animation at offset 240.
                                if (Game.player.sprite.checkFinished()) {
                                    int offset = Game.facingIndex(Unit.direction);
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
                                            // Item state 0 shows message 16 + portalItem and
                                            // then grants. Item state 4 (first or second item
                                            // only) shows message 19 and then the stat reward. A
                                            // reward type of 4 goes straight to the stat reward.
                                            if (chest.stats[0] == 0 && Game.portalUses0 == 0 || chest.stats[0] == 1 && Game.portalUses1 == 0
                                                    || chest.stats[0] == 2 && Game.portalUses2 == 0) {
                                                Game.showMessage(Game.dialogData, 0, 6, 16 + portalItem, 4);
                                                chest.stats[5] = 4;
                                                return;
                                            }
                                            if (chest.stats[0] == 0 && Game.portalUses0 == 4 || chest.stats[0] == 1 && Game.portalUses1 == 4) {
                                                Game.showMessage(Game.dialogData, 0, 6, 19 + portalItem, 4);
                                                chest.stats[5] = 5;
                                                return;
                                            }
                                            if (pieceCount == 4) {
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
                                                // getStatMax(Game.player, 0) instead of the counted value.
                                                int value = getStatMax(Game.player, 0);
                                                adjustStat(Game.player, Unit.refillStat, value);
                                                return;
                                            }
                                            Unit player = Game.player;
                                            int rewardStat = Unit.refillStat;
                                            // The stat counts up from statStart by statStep per
                                            // millisecond of the timer.
                                            int newValue = statStart + elapsed * statStep;
                                            int valueSlot = -1;
                                            int maxSlot = 0;
                                            // Stat 0 writes slot 13 capped by 17, stat 1 slot 16
                                            // capped by 19, stat 2 slot 15 capped by 18. Other
                                            // values change nothing.
                                            switch (rewardStat) {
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
                                                player.stats[valueSlot] = newValue;
                                                if (player.stats[valueSlot] < 0) {
                                                    // Stat 1 borrows from stats[20] when it drops below
                                                    // zero. Example: value -5 with max 100 becomes 95,
                                                    // and stats[20] goes down by one. With nothing left
                                                    // to borrow it stops at 0.
                                                    if (rewardStat == 1 && player.stats[20] > 0) {
                                                        player.stats[20]--;
                                                        player.stats[valueSlot] = player.stats[maxSlot] + player.stats[valueSlot];
                                                    } else {
                                                        player.stats[valueSlot] = 0;
                                                    }
                                                } else if (player.stats[valueSlot] > player.stats[maxSlot]) {
                                                    // Passing the maximum on stat 1 raises stats[20],
                                                    // resets the value to 0 and levels up. Other stats
                                                    // stop at their maximum.
                                                    if (rewardStat == 1) {
                                                        player.stats[20]++;
                                                        player.stats[valueSlot] = 0;
                                                        Game.levelUp();
                                                    } else {
                                                        player.stats[valueSlot] = player.stats[maxSlot];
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
                                            Game.setPanelState(0);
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
                    bossSwitch: switch (boss.kind) {
                        case 80:
                            {
                                // The body skips its advance while in state 10 with sequence state
                                // 4, because the climb steps frames itself.
                                if (boss.stats[9] != 10 || sequenceState != 4) {
                                    boss.sprite.advance();
                                }
                                Game.hudSprites[15].advance();
                                switch (boss.stats[9]) {
                                    case 1:
                                    case 11:
                                        {
                                            int pixelX = boss.sprite.x >> 14;
                                            int delta = (int) Game.deltaTime;
                                            int newX = boss.sprite.x;
                                            int distBefore = 0;
                                            int distAfter = 0;
                                            // In state 1 stats[11] is a fixed-point velocity per
                                            // millisecond. The Y position is the baseline in
                                            // stats[34] plus a bob from Game.wave when stats[36]
                                            // is non-zero.
                                            if (boss.stats[9] == 1) {
                                                distBefore = boss.stats[12] - pixelX;
                                                newX = boss.sprite.x + boss.stats[11] * delta;
                                                distAfter = boss.stats[12] - (newX >> 14);
                                                int distance = Game.abs(boss.stats[35] - (boss.sprite.x >> 14));
                                                int bob = 0;
                                                if (boss.stats[36] != 0) {
                                                    bob = Game.wave(boss.stats[36], 30, Game.abs(distance));
                                                }
                                                boss.sprite.setY(boss.stats[34] + bob);
                                            } else {
                                                int newY;
                                                // 3276800 is 200 << 14. The boss rises 200 px per
                                                // second and switches to state 1 once its top
                                                // reaches stats[34].
                                                if ((newY = boss.sprite.y - delta * 3276800 / 1000) >> 14 <= boss.stats[34]) {
                                                    boss.sprite.setY(boss.stats[34]);
                                                    boss.stats[9] = 1;
                                                } else {
                                                    boss.sprite.y = newY;
                                                }
                                            }
                                            // Arrival means crossing stats[12] in either
                                            // direction, or sitting exactly on it. The boss is
                                            // then snapped to the target pixel and the baseline
                                            // row.
                                            if (boss.stats[9] == 1
                                                    && (distBefore > 0 && distAfter <= 0 || distBefore < 0 && distAfter >= 0 || distBefore == 0 && distAfter == 0)) {
                                                int arrivedX = boss.stats[12] << 14;
                                                boss.sprite.x = arrivedX;
                                                boss.sprite.setY(boss.stats[34]);
                                                int blocked = 0;
                                                // States 4 and 5 are replaced by state 7 when a
                                                // solid type-81 part spans the boss's X. Otherwise
                                                // the queued state in stats[22] is entered.
                                                if (boss.stats[22] == 4 || boss.stats[22] == 5) {
                                                    for (int part = 0; part < Game.units.length && blocked == 0; part++) {
                                                        if (Game.units[part].kind == 81) {
                                                            Unit anchor = Game.units[part];
                                                            int bossX = boss.sprite.x;
                                                            int[] bounds = anchor.sprite.getBounds();
                                                            if ((bossX >= bounds[0] && bossX <= bounds[2] ? 1 : 0) != 0
                                                                    && hasNoSegments(Game.units[part])) {
                                                                blocked = 1;
                                                            }
                                                        }
                                                    }
                                                }
                                                if (blocked != 0) {
                                                    changeState(boss, 7);
                                                    break;
                                                }
                                                changeState(boss, boss.stats[22]);
                                                break;
                                            }
                                            boss.sprite.x = newX;
                                            break;
                                        }
                                    case 2:
                                    case 8:
                                        {
                                            // 6553600 is 400 << 14, so the walk speed is 400 px
                                            // per second.
                                            int walkSpeed = 6553600;
                                            int delta = (int) Game.deltaTime;
                                            if (boss.stats[9] == 2) {
                                                // The target is 120 px (1966080) right of the
                                                // camera's left edge, clamped to the arena.
                                                int targetX = clampToRange(boss, Game.cameraX + 1966080);
                                                int currentX = boss.sprite.x;
                                                int idle = boss.sprite.sequence >= 14 && boss.sprite.sequence <= 15 ? 1 : 0;
                                                if (boss.stats[27] >= 0) {
                                                    idle = boss.sprite.sequence >= 44 && boss.sprite.sequence <= 45 ? 1 : 0;
                                                }
                                                // 163840 is 10 px. The boss stays still within ±10
                                                // px of the target. When it walks, it is clamped so
                                                // it does not overshoot that band.
                                                if (currentX < targetX - 163840) {
                                                    if ((currentX += walkSpeed * delta / 1000) > targetX - 163840) {
                                                        currentX = targetX - 163840;
                                                    }
                                                    updateStance(boss, 1);
                                                    if (idle == 0) {
                                                        boss.sprite.reset(mapStance(boss, 14) + boss.stats[10]);
                                                    }
                                                } else if (currentX > targetX + 163840) {
                                                    if ((currentX -= walkSpeed * delta / 1000) < targetX + 163840) {
                                                        currentX = targetX + 163840;
                                                    }
                                                    updateStance(boss, 0);
                                                    if (idle == 0) {
                                                        boss.sprite.reset(mapStance(boss, 14) + boss.stats[10]);
                                                    }
                                                } else if (idle != 0) {
                                                    boss.sprite.reset(mapStance(boss, 0) + boss.stats[10]);
                                                }
                                                boss.sprite.x = currentX;
                                            } else if (boss.stats[9] == 8) {
                                                int playerX = Game.player.sprite.x;
                                                int bossX = boss.sprite.x;
                                                int leftLimit = boss.stats[28];
                                                int rightLimit;
                                                int span = (rightLimit = boss.stats[29]) - leftLimit;
                                                int middle = (span >> 1) + leftLimit;
                                                // In state 8 the boss moves to the limit on the
                                                // player's side of the arena middle, and only when
                                                // it is still on the other half.
                                                if (playerX > middle && bossX < middle) {
                                                    walkTo(boss, rightLimit >> 14, 500, 2);
                                                } else if (playerX < middle && bossX > middle) {
                                                    walkTo(boss, leftLimit >> 14, 500, 2);
                                                }
                                            }
                                            int column = Game.toTileX(Game.player.sprite.x >> 14);
                                            // A change of tile column restarts the timer in
                                            // stats[16], so the player's column is re-read on
                                            // every column change.
                                            if (Game.abs(column - boss.stats[17]) >= 1) {
                                                boss.stats[17] = Game.toTileX(Game.player.sprite.x >> 14);
                                                Game.resetTimer(boss.stats[16]);
                                            }
                                            // Attack choice runs only after the timer in stats[14]
                                            // has passed 3000 ms.
                                            if (!Game.hasElapsed(boss.stats[14], 3000) && !Game.hasElapsed(boss.stats[14], 3000)) {
                                                break;
                                            }
                                            int totalWeight = 0;
                                            int options = 0;
                                            for (int bit = 0; bit < 2; bit++) {
                                                int option;
                                                // Two attack options are tested. Bit 1 is allowed on
                                                // the phases in 0x689f when the player is within 5
                                                // px vertically of the boss row in stats[34]. Bit 2
                                                // is allowed when currentMove is not 7 or 8 and the
                                                // row below the player is clear, or in phase 10. stats[26]
                                                // masks which options this boss may use at all.
                                                if (((option = 1 << bit) & boss.stats[26]) != 0 && ((1 & option) != 0
                                                        && (1 & boss.stats[26]) != 0 && (0x689f & 1 << Unit.phase) != 0
                                                        && Game.player.sprite.y >> 14 >= boss.stats[34] - 5
                                                        && boss.stats[34] <= (boss.sprite.y >> 14) + 5 || (2 & option) != 0
                                                        && (2 & boss.stats[26]) != 0 && currentMove != 7 && currentMove != 8
                                                        && (isPathClear(Game.player, 16388, true) || Unit.phase == 10))) {
                                                    options |= option;
                                                    totalWeight += optionWeight(option);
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
                                                    if (((option = 1 << bit) & options) != 0 && (accumulated += optionWeight(option)) >= roll) {
                                                        if ((1 & option) != 0) {
                                                            int playerPixelX = Game.player.sprite.x >> 14;
                                                            approachTarget(boss, playerPixelX, 500, 5, -1);
                                                            break;
                                                        }
                                                        if ((2 & option) != 0) {
                                                            changeState(boss, 7);
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                    case 3:
                                        {
                                            if (boss.sprite.checkFinished()) {
                                                walkTo(boss, (Game.cameraX >> 14) + 120, 500, 2);
                                                hideChildC(boss);
                                            }
                                            break;
                                        }
                                    case 4:
                                        {
                                            if (boss.sprite.checkFinished()) {
                                                Unit head;
                                                // The break area and particles come from the head's
                                                // last frame, no matter which frame is showing now.
                                                int lastFrame = (head = headOf(boss)).sprite.sheet.getFrameCount(head.sprite.sequence) - 1;
                                                int[] bounds;
                                                applyToAll((bounds = Game.getAttackBounds(head.sprite))[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1], boss);
                                                Game.playSound(21);
                                                Game.shakeScreen();
                                                int rectCount;
                                                if ((rectCount = head.sprite.sheet.getCellSpan(head.sprite.sequence, lastFrame)) > 0) {
                                                    int[] rect = Game.rectBuffer;
                                                    int leftmost = -1;
                                                    int leftmostX = -1;
                                                    // The first pass finds the rectangle with the
                                                    // smallest X. In the second pass that rectangle gets
                                                    // particle 210 and the rest get 300.
                                                    for (int r = 0; r < rectCount; r++) {
                                                        head.sprite.sheet.getCellRect(head.sprite.sequence, lastFrame, r, true, rect);
                                                        rect[0] += boss.sprite.x >> 14;
                                                        if (leftmost < 0) {
                                                            leftmost = r;
                                                            leftmostX = rect[0];
                                                        } else if (rect[0] < leftmostX) {
                                                            leftmost = r;
                                                            leftmostX = rect[0];
                                                        }
                                                    }
                                                    for (int r = 0; r < rectCount; r++) {
                                                        head.sprite.sheet.getCellRect(head.sprite.sequence, lastFrame, r, true, rect);
                                                        int particle;
                                                        if (r == leftmost) {
                                                            particle = 210;
                                                        } else {
                                                            particle = 300;
                                                        }
                                                        rect[0] += boss.sprite.x >> 14;
                                                        rect[1] += boss.sprite.y >> 14;
                                                        Game.spawnParticle(rect[0] << 14, rect[1] << 14, 5, particle);
                                                    }
                                                }
                                                if ((Game.commandScript[Game.commandPos] & 0xff) == 181) {
                                                    Game.setMusic(0);
                                                }
                                                if (boss.stats[13] >= 0) {
                                                    processKey(boss.stats[13]);
                                                    boss.stats[13] = -1;
                                                }
                                                startMove(boss, boss.stats[10], 20);
                                                moveChildC(boss, boss.stats[18], 22);
                                                changeState(boss, 3);
                                            }
                                            break;
                                        }
                                    case 5:
                                        {
                                            if (boss.sprite.checkFinished()) {
                                                int pixelX = boss.sprite.x >> 14;
                                                int pixelY = boss.sprite.y >> 14;
                                                int[] box = Game.getAttackBox(boss.sprite, 0);
                                                boolean caught = Game.intersects((Game.player.sprite.x >> 14) - Unit.offsetX,
                                                        (Game.player.sprite.y >> 14) - Unit.offsetY, Unit.width, Unit.height, pixelX + box[0], pixelY + box[1],
                                                        box[2], box[3]);
                                                // 0x689f holds phases 0 to 4, 7, 11, 13 and 14. In
                                                // other phases a catch falls through to the miss
                                                // branch below.
                                                if (caught && (0x689f & 1 << Unit.phase) != 0) {
                                                    Game.clearInput();
                                                    // The input queue is cleared and polled before the
                                                    // counter starts, so earlier presses never count
                                                    // toward the fifteen.
                                                    Game.pollInput();
                                                    boss.stats[19] = 0;
                                                    boss.stats[20] = Game.startTimer();
                                                    // The input state saved here is kept in stats[21] so
                                                    // the grab can be undone later.
                                                    int savedInput = Game.saveLock();
                                                    Game.setHudMode(1);
                                                    boss.stats[21] = savedInput;
                                                    Game.setInputMode(1);
                                                    Game.setRate(1);
                                                    Game.setDelay(3000);
                                                    Game.showPrompt(258);
                                                    Game.startLock();
                                                    // Grab setup runs in this order: input is saved and
                                                    // locked, the cutscene starts, and then the player
                                                    // is placed and put in state 15 with the grab
                                                    // animation.
                                                    beginUpdate();
                                                    startMove(boss, boss.stats[18], 28);
                                                    changeState(boss, 6);
                                                    moveChildC(boss, boss.stats[18], 30);
                                                    // 0x800 is phase 11 alone.
                                                    if ((0x800 & 1 << Unit.phase) != 0) {
                                                        Game.hideUnit(Game.player);
                                                    }
                                                    queueAction(0, Game.player);
                                                    slideToFreeCell(Game.player, Unit.offsetX, Unit.offsetY, Unit.width, Unit.height, Unit.collisionMask);
                                                    // The grab animation is 102 when facing 4112 and 101
                                                    // otherwise.
                                                    int grabAnimation = Unit.direction == 4112 ? 102 : 101;
                                                    Unit player = Game.player;
                                                    queueAction(15, player);
                                                    placeSprite(player, grabAnimation, -1);
                                                    break;
                                                }
                                                startTurn(boss, boss.stats[18], mapStance(boss, 36));
                                                moveChildC(boss, boss.stats[18], 38);
                                                changeState(boss, 3);
                                                Game.playSound(21);
                                            }
                                            break;
                                        }
                                    case 6:
                                        {
                                            int pressed = 0;
                                            int wrongKey = 0;
                                            for (int event = 0; event < Game.getKeyEventCount(); event++) {
                                                int key;
                                                // Only 0x102 counts as a press. Any other key in
                                                // 0x5d3e only dims the key prompt.
                                                if (((key = Game.getKeyEvent(event)) & 0x102) != 0) {
                                                    boss.stats[19]++;
                                                    pressed = 1;
                                                } else if ((key & 0x5d3e) != 0) {
                                                    wrongKey = 1;
                                                }
                                            }
                                            // Polling after reading the events means each press is
                                            // counted once.
                                            Game.pollInput();
                                            if (pressed != 0) {
                                                Game.showPromptRight(258);
                                            } else if (wrongKey != 0) {
                                                Game.showPromptWrong(258);
                                            } else {
                                                Game.showPrompt(258);
                                            }
                                            int released = 0;
                                            // Fifteen presses of the 0x102 key free the player.
                                            // Otherwise, 3000 ms after the grab (timer in
                                            // stats[20]), the player takes 50 damage.
                                            if (boss.stats[19] >= 15) {
                                                queueAction(0, Game.player);
                                                startTurn(boss, boss.stats[18], mapStance(boss, 32));
                                                moveChildC(boss, boss.stats[18], 34);
                                                released = 1;
                                            } else if (Game.hasElapsed(boss.stats[20], 3000)) {
                                                // For the damage call the boss is moved onto the
                                                // player's position, then put back.
                                                int savedX = boss.sprite.x;
                                                int savedY = boss.sprite.y;
                                                boss.sprite.x = Game.player.sprite.x;
                                                boss.sprite.y = Game.player.sprite.y;
                                                queueAction(0, Game.player);
                                                damageHero(Game.player, boss, 50, Unit.direction, 0, 2);
                                                boss.sprite.x = savedX;
                                                boss.sprite.y = savedY;
                                                startTurn(boss, boss.stats[18], mapStance(boss, 36));
                                                moveChildC(boss, boss.stats[18], 38);
                                                released = 1;
                                                Game.playSound(21);
                                            }
                                            if (released != 0) {
                                                stopAndRelease(boss);
                                                changeState(boss, 3);
                                            }
                                            break;
                                        }
                                    case 7:
                                        {
                                            if (boss.sprite.checkFinished()) {
                                                changeState(boss, 3);
                                                int offset;
                                                // 0x6c9f is the 0x689f phase set plus phase 10. The
                                                // knock-back applies only when the boss is 0 to 240
                                                // px (3932160) past the right edge of the camera.
                                                if ((offset = boss.sprite.x - (Game.cameraX + Game.cameraOffset)) >= 0 && offset <= 3932160
                                                        && (0x6c9f & 1 << Unit.phase) != 0) {
                                                    if (Unit.phase != 10 && isPathClear(Game.player, 16388, true)) {
                                                        setSubPhase(0, Game.player, false);
                                                        queueAction(10, Game.player);
                                                    } else if (Unit.phase == 10) {
                                                        startMove(Game.player);
                                                    }
                                                }
                                                if (boss.stats[13] >= 0) {
                                                    int noAnchorHeld = 1;
                                                    for (int part = 0; part < Game.units.length; part++) {
                                                        if (Game.units[part].kind == 81 && Game.units[part].stats[15] == 3) {
                                                            noAnchorHeld = 0;
                                                        }
                                                    }
                                                    if (noAnchorHeld != 0) {
                                                        processKey(boss.stats[13]);
                                                        boss.stats[13] = -1;
                                                    }
                                                }
                                                Game.setCameraLock(0, 0);
                                            }
                                            break;
                                        }
                                    case 9:
                                        {
                                            if (boss.sprite.checkFinished()) {
                                                changeState(boss, 10);
                                            }
                                            break;
                                        }
                                    case 10:
                                        {
                                            switch (sequenceState) {
                                                case 1:
                                                    // Outside phase 20 every step of this sequence
                                                    // cancels it.
                                                    if (Unit.phase != 20) {
                                                        prepareJump(boss);
                                                    }
                                                    break;
                                                case 2:
                                                case 3:
                                                    {
                                                        if (Unit.phase != 20) {
                                                            prepareJump(boss);
                                                            break;
                                                        }
                                                        // While neither animation 88 nor 93 is playing, the
                                                        // player is struggling in the direction of the
                                                        // sequence state. Five struggle counts step the
                                                        // animation index back by one. After 7000 ms the
                                                        // sequence is cancelled.
                                                        if (boss.sprite.sequence != 88 && boss.sprite.sequence != 93) {
                                                            int direction;
                                                            if (sequenceState == 2) {
                                                                direction = 4112;
                                                            } else {
                                                                direction = 1032;
                                                            }
                                                            // The direction follows the sequence state: 2
                                                            // struggles toward 4112 and 3 toward 1032.
                                                            countMatches(boss, direction);
                                                            if (boss.stats[19] >= 5) {
                                                                boss.stats[19] = 0;
                                                                boss.sprite.reset(boss.sprite.sequence - 1);
                                                                break;
                                                            }
                                                            if (Game.hasElapsed(boss.stats[20], 7000)) {
                                                                prepareJump(boss);
                                                            }
                                                            break;
                                                        }
                                                        // Reached on animation 88 or 93; moves on to
                                                        // sequence state 4 and places the shadow.
                                                        Game.showPrompt(16388);
                                                        boss.sprite.reset(79);
                                                        setSequenceStep(4);
                                                        Game.resetTimer(boss.stats[20]);
                                                        boss.stats[19] = 0;
                                                        int offsetAnimation = Game.getAnimationIndex(boss.sprite.sheet, 80);
                                                        int bossX = boss.sprite.x;
                                                        int bossY = boss.sprite.y;
                                                        Unit shadow;
                                                        (shadow = shadowOf(boss)).sprite.x = bossX;
                                                        shadow.sprite.y = bossY;
                                                        shadow.stats[8] = 4;
                                                        Game.showStillFrame(shadow.sprite, offsetAnimation);
                                                        break;
                                                    }
                                                case 4:
                                                    {
                                                        int lastFrame = boss.sprite.sheet.getFrameCount(boss.sprite.sequence) - 1;
                                                        if (Unit.phase != 20) {
                                                            prepareJump(boss);
                                                            break;
                                                        }
                                                        // The climb advances one frame for every two
                                                        // struggle counts. Reaching the last frame plays
                                                        // animation 81 and ends the climb.
                                                        if (boss.sprite.frame >= lastFrame) {
                                                            boss.sprite.resetTo(81, 0);
                                                            setSequenceStep(5);
                                                            clearTarget(boss);
                                                            break;
                                                        }
                                                        countMatches(boss, 16388);
                                                        if (boss.stats[19] >= 2) {
                                                            boss.stats[19] = 0;
                                                            boss.sprite.frame++;
                                                            break;
                                                        }
                                                        if (Game.hasElapsed(boss.stats[20], 7000)) {
                                                            prepareJump(boss);
                                                        }
                                                        break;
                                                    }
                                                case 6:
                                                    if (boss.sprite.checkFinished()) {
                                                        Game.setCameraLock(0, 0);
                                                        boss.sprite.reset(76);
                                                        sequenceState = 0;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            Unit shadow = shadowOf(boss);
                                            // The shadow is parked at (-100, -100) outside
                                            // sequence states 4, 5 and 7.
                                            if (sequenceState != 4 && sequenceState != 5 && sequenceState != 7) {
                                                shadow.sprite.setX(-100);
                                                shadow.sprite.setY(-100);
                                                break;
                                            }
                                            shadow.sprite.x = boss.sprite.x;
                                            shadow.sprite.y = boss.sprite.y;
                                            // The shadow copies the frame offset of the next
                                            // animation index at the same frame.
                                            int frameOffset = Game.getFrameOffset(boss.sprite.sheet, boss.sprite.sequence + 1, boss.sprite.frame);
                                            Game.showStillFrame(shadow.sprite, frameOffset);
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                int rate = 0;
                                // Skipped in states 9 and 10 and when no anchor is held (stats[27]
                                // < 0). Otherwise the rate is still written, as 0 when the guard
                                // below fails.
                                if (boss.stats[27] >= 0 && boss.stats[9] != 10 && boss.stats[9] != 9) {
                                    int anchorSide = Game.units[boss.stats[27]].stats[8];
                                    int frameIndex = Game.getFrameIndex(boss.sprite, 74);
                                    int[] frameBounds;
                                    int frameWidth = (frameBounds = Game.getSpriteBounds(boss.sprite.sheet, frameIndex))[2] - frameBounds[0];
                                    int travelled = 0;
                                    if (anchorSide == 0) {
                                        int leftLimit = boss.stats[28];
                                        travelled = boss.sprite.x - leftLimit >> 14;
                                    } else if (anchorSide == 1) {
                                        int rightLimit = boss.stats[29];
                                        travelled = rightLimit - boss.sprite.x >> 14;
                                    }
                                    if (frameWidth > 0 && travelled > 0) {
                                        // 1638400 is 100 << 14, so the rate comes to about 100 *
                                        // travelled / frameWidth. Example: width 40 and travelled
                                        // 20 give 655360 / 20 = 32768, and 1638400 / 32768 = 50.
                                        rate = 1638400 / ((frameWidth << 14) / travelled);
                                    }
                                    boss.stats[32] = Game.scaleFrame(boss.sprite.sheet, 74, rate);
                                }
                                return;
                            }
                        case 81:
                            {
                                Unit anchor = boss;
                                // Anchors in states 1 and 3 are not animated here.
                                if (anchor.stats[15] != 1 && anchor.stats[15] != 3) {
                                    anchor.sprite.advance();
                                }
                                ropeSwitch: switch (anchor.stats[15]) {
                                    case 0:
                                        return;
                                    case 1:
                                        {
                                            int startNode = anchor.stats[11];
                                            int startX = Game.getPathValue(startNode, 0);
                                            int endNode = endNodeOf(anchor);
                                            int endX = Game.getPathValue(endNode, 0);
                                            int boxCount = Game.hitboxCount(anchor.sprite);
                                            if (boxCount > 0) {
                                                Unit target = Game.units[anchor.stats[7]];
                                                Unit head = headOf(target);
                                                int[] headBounds = head.sprite.getBounds();
                                                int[] box = Game.hitbox(anchor.sprite, 0);
                                                int boxX = (anchor.sprite.x >> 14) + box[0];
                                                int boxY = (anchor.sprite.y >> 14) + box[1];
                                                int boxWidth = box[2];
                                                int boxHeight = box[3];
                                                int headX = headBounds[0];
                                                int headY = headBounds[1];
                                                int headWidth = headBounds[2] - headBounds[0];
                                                // The anchor catches the head only when their boxes
                                                // overlap, the head is below the box top, and the
                                                // head is inside the box on the anchor's own side
                                                // (stats[8] 0 or 1).
                                                if (Game.intersects(boxX, boxY, boxWidth, boxHeight, headX, headY, headWidth, headBounds[3] - headBounds[1]) && headY > boxY
                                                        && (anchor.stats[8] == 0 && headX + headWidth < boxX + boxWidth
                                                        || anchor.stats[8] == 1 && headX > boxX)) {
                                                    Unit bossBody = Game.units[anchor.stats[7]];
                                                    int anchorIndex = Game.findUnitIndex(81, anchor.frame);
                                                    // When the boss already holds a different anchor, it
                                                    // is reset to its path X and state 9. Otherwise it
                                                    // takes this anchor and recomputes its walk limits.
                                                    if (bossBody.stats[27] >= 0 && bossBody.stats[27] != anchorIndex) {
                                                        int pathX = Game.getPathValue(bossBody.stats[7], 0);
                                                        bossBody.sprite.setX(pathX);
                                                        changeState(bossBody, 9);
                                                        moveChildB(bossBody, 0, 72, bossBody.stats[28], bossBody.sprite.y);
                                                        Unit bodyHead;
                                                        (bodyHead = headOf(bossBody)).sprite.reset(73);
                                                        bodyHead.sprite.x = bossBody.stats[29];
                                                        bodyHead.sprite.y = bossBody.sprite.y;
                                                        if (anchor.stats[8] == 0) {
                                                            spawnHitboxParticles(getChildB(bossBody));
                                                        } else {
                                                            spawnHitboxParticles(bodyHead);
                                                        }
                                                    } else {
                                                        bossBody.stats[27] = anchorIndex;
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
                                                        spawnHitboxParticles(getChildB(bossBody));
                                                        hideChildC(bossBody);
                                                    }
                                                    Game.anchors[anchor.stats[10]].stats[8] = 0;
                                                }
                                            }
                                            boolean reached = stepToward(anchor, false, anchor.stats[14]);
                                            int startDistance;
                                            // Progress is how far the anchor has moved from the
                                            // start node, measured against the full start-to-end
                                            // distance.
                                            int progress = (startDistance = Game.abs(startX - endX))
                                                    - Game.abs(startX - (Game.anchors[anchor.stats[10]].sprite.x >> 14));
                                            setSpeedScale(anchor, startDistance, progress);
                                            if (reached) {
                                                // Reaching the end puts the rope in state 2, which
                                                // does nothing until something else changes it.
                                                setHolderState(anchor, 2);
                                            }
                                            return;
                                        }
                                    case 2:
                                        return;
                                    case 3:
                                        {
                                            // The 0x820 keys change the sequence to 3 only from
                                            // states 2, 4, 5 and 6.
                                            if (sequenceState != 1 && (Game.inputPressed & 0x820) != 0 && sequenceState != 3 && sequenceState != 0) {
                                                setSequenceStep(3);
                                            }
                                            int startNode = anchor.stats[11];
                                            // The distance is measured once from the start node to
                                            // the end node, so rope progress is always a fraction
                                            // of the full path.
                                            int startX = Game.getPathValue(startNode, 0);
                                            int endNode = endNodeOf(anchor);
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
                                                    if ((Game.inputHeld & 0x408) != 0 && anchor.stats[8] == 1
                                                            || (Game.inputHeld & 0x1010) != 0 && anchor.stats[8] == 0) {
                                                        if (stepToward(anchor, true, anchor.stats[12])) {
                                                            Game.player.sprite.x = Game.anchors[anchor.stats[10]].sprite.x;
                                                            heroSpeed = 0;
                                                        } else {
                                                            // heroSpeed is stats[16] px over stats[12] ms, in
                                                            // fixed point per second. stats[12] must not be
                                                            // zero. Example: 100 px over 500 ms gives 1638400 /
                                                            // 500 = 3276, times 1000 = 3276000. The division
                                                            // before the multiply loses up to 999.
                                                            heroSpeed = (anchor.stats[16] << 14) / anchor.stats[12] * 1000;
                                                        }
                                                        setSpeedScale(anchor, startDistance, Game.abs(startX - (Game.anchors[anchor.stats[10]].sprite.x >> 14)));
                                                        return;
                                                    }
                                                    setSequenceStep(5);
                                                    Game.player.sprite.x = Game.anchors[anchor.stats[10]].sprite.x;
                                                    heroSpeed = 0;
                                                    Game.playSound(16);
                                                    return;
                                                case 5:
                                                    if ((Game.inputHeld & 0x408) != 0 && anchor.stats[8] == 1
                                                            || (Game.inputHeld & 0x1010) != 0 && anchor.stats[8] == 0) {
                                                        setSequenceStep(4);
                                                        Game.player.sprite.x = Game.anchors[anchor.stats[10]].sprite.x;
                                                        heroSpeed = 0;
                                                        Game.playSound(16);
                                                        return;
                                                    }
                                                    if (stepToward(anchor, false, anchor.stats[13])) {
                                                        Game.player.sprite.x = Game.anchors[anchor.stats[10]].sprite.x;
                                                        heroSpeed = 0;
                                                    } else {
                                                        // Same as above using stats[13]; stats[13] must not
                                                        // be zero.
                                                        heroSpeed = (anchor.stats[16] << 14) / anchor.stats[13] * 1000;
                                                    }
                                                    setSpeedScale(anchor, startDistance, Game.abs(startX - (Game.anchors[anchor.stats[10]].sprite.x >> 14)));
                                                    return;
                                                case 6:
                                                    // Sequence state 6 returns the rope to state 1 so it
                                                    // slides back on its own.
                                                    setHolderState(anchor, 1);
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
                                    int frameTotal = chain.sprite.sheet.frameCounts[chain.sprite.sequence] & 0xff;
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
                                switch (boss.stats[14]) {
                                    case 1:
                                        {
                                            checkHeroHit(boss);
                                            boolean ready = false;
                                            // When a finished attack animation ends, states 1 to 4
                                            // go back to state 0 with attack animation 2, and the
                                            // cooldown timer restarts.
                                            if (boss.stats[15] != 0 && boss.sprite.checkFinished()) {
                                                switch (boss.stats[15]) {
                                                    case 1:
                                                    case 2:
                                                    case 3:
                                                    case 4:
                                                        boss.stats[15] = 0;
                                                        playAnimation(boss, 2);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                Game.resetTimer(boss.stats[17]);
                                            } else if (boss.stats[15] == 0) {
                                                // A new attack is considered only in state 0, once
                                                // stats[16] ms have passed on the timer in
                                                // stats[17].
                                                ready = Game.hasElapsed(boss.stats[17], boss.stats[16]);
                                            }
                                            if (ready) {
                                                // Rows are read as 3 - stats[19], and attackPatterns
                                                // has three rows, so stats[19] must be 1 to 3.
                                                // stats[18] is the position in the row.
                                                int pattern = 3 - boss.stats[19];
                                                int attack = Unit.attackPatterns[pattern][boss.stats[18]];
                                                // Wraps at the row length (9 for every row), so the
                                                // pattern repeats.
                                                boss.stats[18] = (boss.stats[18] + 1) % Unit.attackPatterns[3 - boss.stats[19]].length;
                                                boolean firstReady = isPoseReady(Game.units[boss.stats[11]]);
                                                boolean secondReady = isPoseReady(Game.units[boss.stats[12]]);
                                                boolean thirdReady = isPoseReady(Game.units[boss.stats[13]]);
                                                boolean started = true;
                                                // Codes 0 to 5 need one named part to be ready.
                                                // Codes 6 and 7 start if any of the three parts is
                                                // ready and set all three. Code 8 and any other
                                                // value start nothing but still use up the step in
                                                // the pattern.
                                                switch (attack) {
                                                    case 0:
                                                        started = firstReady;
                                                        if (firstReady) {
                                                            setPose(Game.units[boss.stats[11]], 2);
                                                            setPose(Game.units[boss.stats[12]], 3);
                                                            setPose(Game.units[boss.stats[13]], 3);
                                                            boss.stats[15] = 2;
                                                            playAnimation(boss, 0);
                                                        }
                                                        break;
                                                    case 1:
                                                        started = secondReady;
                                                        if (secondReady) {
                                                            setPose(Game.units[boss.stats[12]], 2);
                                                            boss.stats[15] = 2;
                                                            playAnimation(boss, 1);
                                                        }
                                                        break;
                                                    case 2:
                                                        started = thirdReady;
                                                        if (thirdReady) {
                                                            setPose(Game.units[boss.stats[13]], 2);
                                                            setPose(Game.units[boss.stats[12]], 3);
                                                            setPose(Game.units[boss.stats[11]], 3);
                                                            boss.stats[15] = 2;
                                                            playAnimation(boss, 0);
                                                        }
                                                        break;
                                                    case 3:
                                                        started = firstReady;
                                                        if (firstReady) {
                                                            setPose(Game.units[boss.stats[11]], 5);
                                                            boss.stats[15] = 3;
                                                            playAnimation(boss, 3);
                                                        }
                                                        break;
                                                    case 4:
                                                        started = secondReady;
                                                        if (secondReady) {
                                                            setPose(Game.units[boss.stats[12]], 5);
                                                            boss.stats[15] = 3;
                                                            playAnimation(boss, 3);
                                                        }
                                                        break;
                                                    case 5:
                                                        started = thirdReady;
                                                        if (thirdReady) {
                                                            setPose(Game.units[boss.stats[13]], 5);
                                                            boss.stats[15] = 3;
                                                            playAnimation(boss, 3);
                                                        }
                                                        break;
                                                    case 6:
                                                        // The assignment and the test happen together:
                                                        // started becomes true if any part is ready.
                                                        if (started = firstReady || secondReady || thirdReady) {
                                                            setPose(Game.units[boss.stats[11]], 6);
                                                            setPose(Game.units[boss.stats[12]], 6);
                                                            setPose(Game.units[boss.stats[13]], 6);
                                                            boss.stats[15] = 1;
                                                            playAnimation(boss, 5);
                                                        }
                                                        break;
                                                    case 7:
                                                        if (started = firstReady || secondReady || thirdReady) {
                                                            setPose(Game.units[boss.stats[11]], 7);
                                                            setPose(Game.units[boss.stats[12]], 7);
                                                            setPose(Game.units[boss.stats[13]], 7);
                                                            boss.stats[15] = 4;
                                                            playAnimation(boss, 4);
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
                                            if (boss.sprite.checkFinished()) {
                                                Game.runScript(boss.stats[6]);
                                            }
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                // When the count in stats[20] reaches zero or below, the wave
                                // ends.
                                if (boss.stats[14] == 1 && boss.stats[20] <= 0) {
                                    setHud(3, 0);
                                    setChargeState(boss, 2);
                                }
                                return;
                            }
                        case 85:
                            {
                                boss.sprite.advance();
                                // For types 85, 87 and 88, break bossSwitch leaves update() just
                                // like return.
                                phaseSwitch: switch (boss.stats[12]) {
                                    case 2:
                                        {
                                            switch (boss.stats[13]) {
                                                case 0:
                                                    if (boss.sprite.checkFinished()) {
                                                        boss.stats[13] = 1;
                                                        playPoseAnimation(boss, 16);
                                                        break bossSwitch;
                                                    }
                                                    break;
                                                case 1:
                                                    checkHeroHit(boss);
                                                    if (boss.sprite.checkFinished()) {
                                                        setPose(boss, 1);
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            return;
                                        }
                                    case 3:
                                        {
                                            if (boss.sprite.checkFinished()) {
                                                setPose(boss, 1);
                                            }
                                            return;
                                        }
                                    case 5:
                                        {
                                            if (boss.sprite.checkFinished()) {
                                                if (boss.stats[13] == 0) {
                                                    attack(boss, Game.targets, 9, 0, Game.targetCount);
                                                    boss.stats[13] = 1;
                                                    playPoseAnimation(boss, 18);
                                                    break bossSwitch;
                                                }
                                                setPose(boss, 1);
                                            }
                                            return;
                                        }
                                    case 6:
                                        {
                                            checkHeroHit(boss);
                                            if (boss.sprite.checkFinished()) {
                                                if (boss.stats[13] == 0) {
                                                    boss.stats[13] = 1;
                                                    playPoseAnimation(boss, 21);
                                                    break bossSwitch;
                                                }
                                                setPose(boss, 1);
                                            }
                                            return;
                                        }
                                    case 7:
                                        {
                                            if (boss.sprite.checkFinished()) {
                                                setPose(boss, 1);
                                            }
                                            return;
                                        }
                                    case 8:
                                        {
                                            if (boss.sprite.checkFinished()) {
                                                setPose(boss, 1);
                                            }
                                            return;
                                        }
                                    case 10:
                                        {
                                            switch (boss.stats[13]) {
                                                case 1:
                                                case 2:
                                                case 7:
                                                    if (boss.sprite.checkFinished()) {
                                                        resetPose(boss);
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
                                switch (boss.stats[18]) {
                                    case 1:
                                        {
                                            // When the post it heads for (stats[21]) is destroyed,
                                            // planMove routes it anew.
                                            if (Game.units[boss.stats[21]].stats[10] == POST_DESTROYED) {
                                                planMove(boss);
                                            }
                                            int heading = routeAngle;
                                            // actionTable rows are picked by moveSet (0 to 9) and
                                            // columns by stats[19] (0 to 2). Values 1 to 8 choose
                                            // a launch; 0 and 5 do nothing for type 86.
                                            switch (actionTable[moveSet][boss.stats[19]]) {
                                                case 1:
                                                    // The angles are fixed point: 5898240 is 360 <<
                                                    // 14 and 1474560 is 90 << 14. Further down, 8847360
                                                    // is 540, 4423680 is 270, 17694720 is 1080 and
                                                    // 14745600 is 900.
                                                    stepToward(boss, 5898240, -1, heading + 1474560, 0, routeStartX, routeStartY);
                                                    break;
                                                case 2:
                                                    stepToward(boss, 8847360, -1, heading + 4423680, 0, routeStartX, routeStartY);
                                                    break;
                                                case 3:
                                                    stepTowardScaled(boss, 17694720, -1, heading + 4423680, 0, 140, routeStartX, routeStartY);
                                                    break;
                                                case 4:
                                                    steer(boss, lastLegSpeedX, lastLegSpeedY, lastWaypointX, lastWaypointY);
                                                    break;
                                                case 6:
                                                    stepToward(boss, 5898240, 1, heading - 1474560, 70, routeEndX, routeEndY);
                                                    break;
                                                case 7:
                                                    stepToward(boss, 8847360, 1, heading - 1474560, 70, routeEndX, routeEndY);
                                                    break;
                                                case 8:
                                                    stepTowardScaled(boss, 14745600, 1, heading - 1474560, 140, 140, routeEndX, routeEndY);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            scanTargets(boss);
                                            break;
                                        }
                                    case 2:
                                        {
                                            // While stats[29] is positive the 2000 ms wait keeps
                                            // restarting.
                                            if (boss.stats[29] > 0) {
                                                Game.resetTimer(boss.stats[25]);
                                                break;
                                            }
                                            if (boss.stats[27] == 1) {
                                                Game.stopTimer(boss.stats[25]);
                                                boss.stats[25] = -1;
                                                setLeaderState(boss, SWARM_BEATEN);
                                                setPostState(Game.units[8], 6);
                                                break;
                                            }
                                            if (Game.hasElapsed(boss.stats[25], 2000)) {
                                                Game.stopTimer(boss.stats[25]);
                                                boss.stats[25] = -1;
                                                setLeaderState(boss, SWARM_MOVING);
                                            }
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                updateFollowers(boss);
                                return;
                            }
                        case 87:
                            {
                                boss.sprite.advance();
                                switch (boss.stats[10]) {
                                    case 0:
                                        return;
                                    case 1:
                                    case 2:
                                        {
                                            if (boss.sprite.sequence == 14 && boss.sprite.checkFinished()) {
                                                if (boss.stats[10] == 1) {
                                                    setSpriteFrame(boss, 16);
                                                    break bossSwitch;
                                                }
                                                setSpriteFrame(boss, 15);
                                            }
                                            return;
                                        }
                                    case 3:
                                    case 4:
                                        {
                                            if (boss.sprite.sequence == 17 && boss.sprite.checkFinished()) {
                                                if (boss.stats[10] == 4) {
                                                    setSpriteFrame(boss, 13);
                                                    break bossSwitch;
                                                }
                                                setSpriteFrame(boss, 12);
                                            }
                                            return;
                                        }
                                    case 5:
                                        {
                                            if (boss.sprite.sequence == 18 && boss.sprite.checkFinished()) {
                                                setSpriteFrame(boss, 19);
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
                                switch (boss.stats[5]) {
                                    case 0:
                                        return;
                                    case 1:
                                        {
                                            int heading = routeAngle;
                                            // Type 88 also handles value 5, which jumps to the
                                            // position held in stats[10]/stats[11].
                                            switch (actionTable[moveSet][boss.stats[6]]) {
                                                case 1:
                                                    stepToward(boss, 5898240, -1, heading + 1474560, 0, routeStartX, routeStartY);
                                                    break;
                                                case 2:
                                                    stepToward(boss, 8847360, -1, heading + 4423680, 0, routeStartX, routeStartY);
                                                    break;
                                                case 3:
                                                    stepTowardScaled(boss, 17694720, -1, heading + 4423680, 0, 140, routeStartX, routeStartY);
                                                    break;
                                                case 4:
                                                    steer(boss, lastLegSpeedX, lastLegSpeedY, lastWaypointX, lastWaypointY);
                                                    break;
                                                case 5:
                                                    steer(boss, boss.stats[10], boss.stats[11], firstWaypointX, firstWaypointY);
                                                    break;
                                                case 6:
                                                    stepToward(boss, 5898240, 1, heading - 1474560, 70, routeEndX, routeEndY);
                                                    break;
                                                case 7:
                                                    stepToward(boss, 8847360, 1, heading - 1474560, 70, routeEndX, routeEndY);
                                                    break;
                                                case 8:
                                                    stepTowardScaled(boss, 14745600, 1, heading - 1474560, 140, 140, routeEndX, routeEndY);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            scanTargets(boss);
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
                            if (stage == 3 && currentMove == -1) {
                                clear = false;
                            }
                            int row = 0;
                            // In camera mode 0, four tiles 16 px apart going down from the
                            // projectile are tested for flag 64. If all four have it the
                            // projectile stops. When stage is 3 and there is no player
                            // action, this test is off.
                            for (; row < 4 && clear; clear = Game.hasTileFlag(sprite.x >> 14, (sprite.y >> 14) + (row << 4), 64), row++) {}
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
                            boolean onTile = Game.hasTileFlag(sprite.x >> 14, sprite.y >> 14, tileMask);
                            if ((this.stats[14] & 2) != 0) {
                                if (!onTile) {
                                    this.stats[14] &= ~2;
                                }
                            } else if (onTile) {
                                if (Game.mode == 2) {
                                    int pixelX = sprite.x >> 14;
                                    int pixelY = sprite.y >> 14;
                                    // In camera mode 2 the pull moves the explosion back to the
                                    // face of the tile that was hit. The face is chosen by the
                                    // dominant axis of velocity stats[3]/stats[4].
                                    if (Math.abs(this.stats[4]) > Math.abs(this.stats[3])) {
                                        if (this.stats[4] < 0) {
                                            pullY = pixelY - Game.tileTop(pixelX, pixelY);
                                        } else {
                                            pullY = pixelY - Game.tileTop(pixelX, pixelY) + 16;
                                        }
                                    } else if (this.stats[3] < 0) {
                                        pullX = pixelX - (Game.tileLeft(pixelX, pixelY) + 16) - 8;
                                    } else {
                                        pullX = pixelX - Game.tileLeft(pixelX, pixelY) + 8;
                                    }
                                }
                                stop = 1;
                            }
                        }
                        int escaped = 0;
                        // stats[15] is a lowest row and stats[16] a highest row; -1 turns either
                        // off. Going below stops the projectile, going above only stops unit
                        // checks.
                        if (this.stats[15] != -1 && sprite.y >> 14 > this.stats[15]) {
                            stop = 1;
                        }
                        if (this.stats[16] != -1 && sprite.y >> 14 < this.stats[16]) {
                            escaped = 1;
                        }
                        // A projectile whose stats[6] is 0 can hit the player.
                        if (0 == this.stats[6]) {
                            int[] hitbox = getBounds(Game.player);
                            boolean touching = Game.hitsRect(sprite, hitbox[0], hitbox[1], hitbox[2], hitbox[3]);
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
                                        if ((shielded && candidate.stats[14] != 6 ? 1 : 0) != 0) {
                                            break checkHit;
                                        }
                                    }
                                    Unit candidate;
                                    // A unit only reaches the hit test below if it is not skipped
                                    // here. That means a shielded type-5 unit not in state 6 (via
                                    // the break above), a type-21 unit that is not yet broken, a
                                    // type-62 unit with stats[15] == 2 or stats[14] != 0, or a
                                    // type-84 unit unless this projectile's stats[7] is 85. Every
                                    // other type, including unshielded type 5, always takes the
                                    // continue.
                                    if ((otherType != 21 || isBroken(Game.unitList[other])) && (otherType != 62
                                            || ((candidate = Game.unitList[other]).stats[15] != 2 && candidate.stats[14] == 0 ? 0 : 1) == 0)
                                            && (otherType != 84 || this.stats[7] == 85)) {
                                        continue;
                                    }
                                }
                                if ((this.stats[14] & 8) == 0) {
                                    int[] hitbox = getBounds(Game.unitList[other]);
                                    boolean touching = Game.hitsRect(sprite, hitbox[0], hitbox[1], hitbox[2], hitbox[3]);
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
                    if (orb.stats[0] == 1) {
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
                            int playerX = (player = Game.player).sprite.x >> 14;
                            int playerY = player.sprite.y >> 14;
                            int angle = Game.angleOf(playerX - (orb.sprite.x >> 14), playerY - (orb.sprite.y >> 14)) >> 14;
                            int heading = (Game.abs(angle % 360) << 14) - orb.stats[7];
                            // The turn value in stats[7] falls by 20 (327680) per second, never
                            // below 0. The speed grows by 50 (819200) per second while homing.
                            orb.stats[7] -= delta * 327680 / 1000;
                            if (orb.stats[7] < 0) {
                                orb.stats[7] = 0;
                            }
                            int stepX = ((orb.stats[6] >> 14) * Game.cos(heading >> 14) << 6) / 1000;
                            int stepY = ((orb.stats[6] >> 14) * Game.sin(heading >> 14) << 6) / 1000;
                            int startX = orb.sprite.x >> 14;
                            int startY = orb.sprite.y >> 14;
                            orb.sprite.x += stepX * delta;
                            orb.sprite.y += stepY * delta;
                            orb.stats[6] += delta * 819200 / 1000;
                            // The effect is placed in screen space, and the sprite is converted
                            // back afterwards.
                            moveDown(orb.sprite);
                            Game.moveEffect(orb.stats[3], orb.sprite.x, orb.sprite.y);
                            moveUp(orb.sprite);
                            // The hit test covers the whole path swept this update, so a fast orb
                            // cannot jump over the player.
                            if (Game.intersects(startX, startY, Game.abs((orb.sprite.x >> 14) - startX), Game.abs((orb.sprite.y >> 14) - startY),
                                    playerX - Unit.offsetX, playerY - Unit.offsetY, Unit.width, Unit.height)) {
                                orb.stats[5] = 2;
                                Game.removeEffect(orb.stats[3]);
                                // Only one collect animation at a time, and only for orbs reaching
                                // the player from below or level with them.
                                if (collectAnim < 0 && startY >= playerY) {
                                    moveDown(orb.sprite);
                                    Game.hudSprites[13].x = orb.sprite.x;
                                    Game.hudSprites[13].y = orb.sprite.y;
                                    Game.hudSprites[13].reset(2);
                                    moveUp(orb.sprite);
                                    collectAnim = 0;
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
                                int slot = -1;
                                // orbKind indexes flowChanges and orbFlow, which both have 3
                                // rows, so only kinds 0 to 2 are valid here. Other kinds give a
                                // zero bonus but still index the arrays.
                                int total = bonus + orbFlow[orbKind];
                                int limit = 0;
                                for (int step = 0; step < 45; step++) {
                                    switch (orbKind) {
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
                                    // Walks the 45-slot ring starting at flowCursor and adds each
                                    // weight to the running total, which starts at bonus plus
                                    // orbFlow. It stops at the first slot where the total is
                                    // still within the kind's limit. Example: kind 0, bias 0,
                                    // weight 10 at the cursor gives 20 + 10 = 30 <= 40, so the
                                    // cursor slot is picked. If no slot qualifies, slot ends on
                                    // the one just before the cursor.
                                    slot = (step + flowCursor) % 45;
                                    // The limit is 40 for kind 0 and 20 for kinds 1 and 2,
                                    // matching their bonus of 20 or 5.
                                    if ((total += Unit.flowChanges[orbKind][slot]) <= limit) {
                                        break;
                                    }
                                }
                                if (slot < 0) {
                                    slot = flowCursor;
                                }
                                // The bonus is added at the chosen slot and taken from the slot
                                // three places later, wrapping at 45 (slot 43 pairs with slot 1).
                                // Each row's sum therefore never changes. The entries are bytes,
                                // so repeated adds or subtracts wrap past 127 or -128.
                                int removeSlot = (slot + 3) % 45;
                                Unit.flowChanges[orbKind][slot] += bonus;
                                Unit.flowChanges[orbKind][removeSlot] -= bonus;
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
                    if (spark.stats[0] == 1) {
                        // Off-screen sparks are disposed. Otherwise a start delay on the timer in
                        // stats[1] holds the animation until it has passed.
                        if (!Game.isVisible(spark.sprite)) {
                            clearUnit(spark);
                        } else if (spark.stats[1] >= 0) {
                            int delay = spark.stats[2];
                            boolean elapsed = Game.hasElapsed(spark.stats[1], delay);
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
                    if (effect.stats[0] == 1) {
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

    // Called by the type-27 doors. The player is about to leave the area, so whatever it still
    // holds in its grid rows is released the way leaving phase 7 does it (finishTurn with
    // forceIdle, so no follow-up action runs).
    static void detach(Unit unit, Unit[] units, int count) {
        if (currentMove != -1) {
            finishTurn(unit, units, count, true);
        }
    }

    /*
     * A drawable game object whose drawing is chosen by kind, with per-kind settings read from stats.
     * Positions are fixed point with 14 fractional bits, so x >> 14 gives pixels; for example 49152 >>
     * 14 = 3.
     */
   /**
    * Draws this unit for one frame. Game.beginPose and Game.endPose bracket all drawing, and
    * no branch returns early, so every path reaches the matching endPose at the bottom.
    */
   final void render(Graphics graphics, boolean flag) {
      // Kinds 50, 300, 301 and 303 are admitted even when sprite.sheet is null. Every other kind
      // needs an inner sprite to draw at all.
      if (sprite != null && (sprite.sheet != null || this.kind == 50 || this.kind == 300 || this.kind == 301 || this.kind == 303)) {
         int savedClipX = 0;
         int savedClipY = 0;
         int savedClipWidth = 0;
         int savedClipHeight = 0;
         boolean clipChanged = false;
         Game.beginPose(sprite, this.kind, true, this.stats);
         // Kinds 0 and 1, and kind 5 while mobile, take their frame from stats[2] and their
         // sequence from getFrameFor. Other kinds only get a sequence from the draw offset.
         if (this.kind != 0 && this.kind != 1 && (this.kind != 5 || !isMobile(this))) {
            if (this.kind != 5 && sprite != null && sprite.sheet != null) {
               int offset = Game.getDrawOffset(this);
               sprite.sheet.setActiveTileMap(offset);
            }
         } else {
            // The clip is saved before applyClip so it can be put back after drawing, once
            // clipChanged is set.
            if (Game.clipUnitsToScreen && this.kind == 0) {
               savedClipX = graphics.getClipX();
               savedClipY = graphics.getClipY();
               savedClipWidth = graphics.getClipWidth();
               savedClipHeight = graphics.getClipHeight();
               Game.applyClip(graphics, true);
               clipChanged = true;
            }

            sprite.sheet.setCurrentPalette(this.stats[2]);
            // The mask 0x2000600 has bits 9, 10 and 25 set, so kind 0 shows no marker in phases 9,
            // 10 and 25, or in phase 7 while currentMove is 7 or 8. For example, phase 10 gives 1
            // << 10 = 0x400, which is inside the mask. Java shifts an int by phase mod 32.
            if (this.kind == 0 && (0x2000600 & 1 << phase) == 0 && (phase != 7 || currentMove != 7 && currentMove != 8) || this.kind == 5 && isMovable(this)
                  || this.kind == 1 && this.stats[10] == 1) {
               int mode = Game.mode;
               if (this.kind == 5) {
                  // Kind 5 uses its own step mode from stats[40] instead of the global one.
                  mode = this.stats[40];
               }

               if (mode == 0) {
                  // pick the marker frame shown under the unit
                  int marker = 0;
                  if (this.kind == 0) {
                     marker = 1;
                  } else if (this.kind == 5) {
                     int flagIndex;
                     if ((flagIndex = Game.findTable(this.stats[3], 28)) >= 0) {
                        // Each flag index owns a group of four marker frames starting at 2. For
                        // example, index 1 with flag bits 0x4 and 0x8 gives 6 + 1 + 2 = 9.
                        marker = 2 + (flagIndex << 2);
                        int flags;
                        if (((flags = this.stats[16]) & 0x4004) != 0) {
                           marker++;
                        }

                        if ((flags & 0x408) != 0) {
                           marker += 2;
                        } else if ((flags & 0x1010) != 0) {
                           marker += 3;
                        }
                     }
                  }

                  int markerX = sprite.x >> 14;
                  int markerY = sprite.y >> 14;
                  Game.spriteTable[22].paintFrame(graphics, marker, markerX, markerY);
                  int[] bounds = Game.getSpriteBounds(Game.spriteTable[22], marker);
                  // The frame bounds are offsets from the draw point. Adding the draw position and
                  // the camera offset in pixels places them where drawSprite expects them.
                  bounds[0] += markerX + (Game.cameraX >> 14);
                  bounds[1] += markerY + (Game.cameraY >> 14);
                  bounds[2] += markerX + (Game.cameraX >> 14);
                  bounds[3] += markerY + (Game.cameraY >> 14);
                  Game.drawSprite(graphics, bounds[0], bounds[1], bounds[2], bounds[3], markerY, markerX, true, mode);
               }
            }

            int frameIndex = Game.getFrameFor(this);
            sprite.sheet.setActiveTileMap(frameIndex);
         }

         if (this.kind == 15 && this.stats[11] == 0) {
            Game.enableFlag(4);
            Game.setParam(2, 0, this.stats[24]);
            Game.setParam(2, 1, 20);
            sprite.paint(graphics);
            Game.disableFlag(4);
         } else {
            switch (this.kind) {
               case 0: {
                  if (Game.panelState == 2) {
                     // The beam is centred on the cursor. A width of 20 with the cursor at x 100
                     // starts at 90.
                     int beamX = (Game.player.sprite.x >> 14) - (animStart >> 1);
                     int cursorY = Game.player.sprite.y >> 14;
                     Game.setColor(1862270976);
                     // Dims the whole 240 by 320 screen before the beams are drawn.
                     Game.fillRect(graphics, 0, 0, Config.screenWidth, Config.screenHeight);
                     int color;
                     if (portalItem == 0) {
                        color = 1873275036;
                     } else if (portalItem == 1) {
                        color = 1872549352;
                     } else {
                        color = 1879048191;
                     }

                     Game.setColor(color);
                     Game.fillRect(graphics, beamX, 0, animStart, animTimer + cursorY - panelSlideMax);
                     Game.fillRect(graphics, (Game.player.sprite.x >> 14) - (animEnd >> 1), 0, animEnd, animTimer + cursorY - panelSlideMax);
                  }

                  // clipRect below only narrows the current clip, so the clip is saved here and
                  // restored with setClip before the case ends.
                  int clipX = graphics.getClipX();
                  int clipY = graphics.getClipY();
                  int clipWidth = graphics.getClipWidth();
                  int clipHeight = graphics.getClipHeight();
                  if (phase == 7 || Game.hasOverlay && Game.isSpecialStage() && (stage == 1 || stage == 2)) {
                     // clipRect holds camera-relative positions, so subtracting the camera in
                     // pixels turns them into screen positions.
                     graphics.clipRect(clipRect[0] - (Game.cameraX >> 14), clipRect[1] - (Game.cameraY >> 14), clipRect[2], clipRect[3]);
                  }

                  if (phase == 3) {
                     Game.hudSprites[10].x = sprite.x;
                     Game.hudSprites[10].y = sprite.y;
                     Game.hudSprites[10].paint(graphics);
                  } else if (phase == 18) {
                     Game.drawActor(graphics, this, stage);
                  } else if (phase == 22) {
                     if (aimPower > 0) {
                        // aiming line drawn as a trail of dots ending in an arrow
                        int startX = (sprite.x >> 14) + Game.offsets[stage][0];
                        int startY = (sprite.y >> 14) + Game.offsets[stage][1];
                        int endX = hookX - (Game.cameraX >> 14);
                        int endY = hookY - (Game.cameraY >> 14);
                        int dx = endX - startX;
                        int dy = endY - startY;
                        // aimPower is a fixed-point percentage. Below 100 the end point is pulled
                        // toward the start: at 50 << 14 a dx of 40 becomes 40 * 819200 / 100 >> 14
                        // = 20 pixels.
                        if (aimPower >> 14 < 100) {
                           endX = startX + (dx * aimPower / 100 >> 14);
                           endY = startY + (dy * aimPower / 100 >> 14);
                        }

                        int fromX;
                        int fromY;
                        int toX;
                        int toY;
                        // The start point stays as the from end only for a mostly rightward and
                        // downward aim. In every other case the two ends are swapped before the
                        // slope is taken.
                        if (dx > 0 && dy > 0 && dx > dy) {
                           fromX = startX << 14;
                           fromY = startY << 14;
                           toX = endX << 14;
                           toY = endY << 14;
                        } else {
                           fromX = endX << 14;
                           fromY = endY << 14;
                           toX = startX << 14;
                           toY = startY << 14;
                        }

                        int runX = fromX - toX >> 14;
                        int runY = fromY - toY >> 14;
                        int intercept = 0;
                        if (runX != 0) {
                           // This is the line's y intercept in pixels, using truncating integer
                           // division. It is left at 0 for a vertical line, where runX is 0.
                           intercept = (fromY >> 14) - runY * (fromX >> 14) / runX;
                        }

                        int[] dotBounds;
                        int dotWidth = (dotBounds = Game.getSpriteBounds(Game.spriteTable[9], 0))[2] - dotBounds[0];
                        int dotHeight = dotBounds[3] - dotBounds[1];
                        int spanY = runY;
                        int spanX = runX;
                        // spanX and spanY give how far the line moves on one axis across one dot
                        // on the other axis. These spans decide which axis the dots are stepped
                        // along.
                        if (runY != 0) {
                           spanX = Game.projectX(runX, runY, intercept, dotHeight) - Game.projectX(runX, runY, intercept, 0);
                        }

                        if (runX != 0) {
                           spanY = Game.projectY(runX, runY, intercept, dotWidth) - Game.projectY(runX, runY, intercept, 0);
                        }

                        int stepsY = Game.stepCount(Game.abs(spanY), dotHeight);
                        int stepsX;
                        // Dots are stepped along the axis that needs at least as many steps, so
                        // consecutive dots stay close on the steeper axis.
                        if ((stepsX = Game.stepCount(Game.abs(spanX), dotWidth)) >= stepsY) {
                           // The ends are ordered so the loop runs from the smaller to the larger
                           // coordinate. Otherwise pos < toX would fail at once and no dots would
                           // be drawn.
                           if (toX < fromX) {
                              int swap = toX;
                              toX = fromX;
                              fromX = swap;
                           }

                           int step = Game.abs(stepsX << 14);
                           for (int pos = fromX; pos < toX; pos += step) {
                              int dotY;
                              // When either run is zero the line is axis-aligned, so the fixed
                              // coordinate of the to end is used instead of projecting.
                              if (runX != 0 && runY != 0) {
                                 dotY = Game.projectY(runX, runY, intercept, pos >> 14);
                              } else {
                                 dotY = toY >> 14;
                              }

                              Game.spriteTable[9].paintFrame(graphics, 0, pos >> 14, dotY);
                           }
                        } else {
                           if (toY < fromY) {
                              int swap = toY;
                              toY = fromY;
                              fromY = swap;
                           }

                           int step = Game.abs(stepsY << 14);
                           for (int pos = fromY; pos < toY; pos += step) {
                              int dotX;
                              if (runX != 0 && runY != 0) {
                                 dotX = Game.projectX(runX, runY, intercept, pos >> 14);
                              } else {
                                 dotX = toX >> 14;
                              }

                              Game.spriteTable[9].paintFrame(graphics, 0, dotX, pos >> 14);
                           }
                        }

                        if (aimPower >> 14 < 100) {
                           // Turns a fixed-point angle into one of eight 45 degree arrow frames, 1
                           // to 8. Adding 22 rounds to the nearest sector: 30 degrees gives 52 /
                           // 45 = 1, and 350 gives 372 / 45 % 8 = 0. Frame 0 is the dot.
                           int arrow = ((Game.angleOf(dx, dy) >> 14) + 22) / 45 % 8;
                           Game.spriteTable[9].paintFrame(graphics, arrow + 1, endX, endY);
                        } else {
                           Game.spriteTable[9].paintFrame(graphics, 3, endX, endY);
                        }
                     }
                  }

                  if (Game.hasOverlay && stage == 1) {
                     Game.drawHighlight(graphics, this, true);
                  }

                  int animId = sprite.sequence;
                  if (overlayFrame >= 0) {
                     Game.enableFlag(64);
                     Game.enableFlag(256);
                     int maxValue = Game.getMaxLevel(stage);
                     short levelValue = Game.getLevelValue(stage, 0);
                     int range;
                     // range is kept at 1 or more because it divides tickCount below.
                     if ((range = levelValue + 1 - maxValue) <= 0) {
                        range = 1;
                     }

                     Game.setParam(8, 0, 10 * Game.tickCount / range);
                     Game.setParam(3, 0, sprite.x >> 14);
                     Game.setParam(3, 1, sprite.y >> 14);
                     // In stage 3, animation ids 224 to 235 map to entries 0 to 11 of table 34,
                     // and ids 212 to 217 map to 20 to 25. For example, id 214 gives 22.
                     if (stage == 3 && animId >= 224 && animId <= 235) {
                        Game.setParam(3, 2, 34);
                        Game.setParam(3, 3, animId - 224);
                     } else if (stage == 3 && animId >= 212 && animId <= 217) {
                        Game.setParam(3, 2, 34);
                        Game.setParam(3, 3, animId - 212 + 20);
                     } else {
                        Game.setParam(3, 2, 33);
                        Game.setParam(3, 3, overlayFrame);
                     }

                     Game.setParam(3, 4, sprite.frame);
                     Game.setParam(3, 5, sprite.sheet.getCurrentPalette());
                  }

                  // Flag 8192 is enabled only in phase 0. It is disabled after painting under the
                  // same stage and phase test, which phase 0 always passes because it is not 11.
                  if (Game.hasOverlay && stage == 2 && phase == 0) {
                     Game.enableFlag(8192);
                     Game.setParam(13, 0, 33292270);
                     Game.setParam(13, 1, -16365546);
                     Game.setParam(13, 2, direction);
                  }

                  if (phase == 26) {
                     Game.enableFlag(4096);
                  }

                  sprite.paint(graphics);
                  if (phase == 26) {
                     Game.disableFlag(4096);
                  }

                  // This repeats the test used before painting, so flags 64 and 256 stay balanced
                  // only if overlayFrame keeps its sign across the paint.
                  if (overlayFrame >= 0) {
                     Game.disableFlag(64);
                     Game.disableFlag(256);
                  }

                  if (phase != 11) {
                     if (Game.hasOverlay && stage == 1) {
                        Game.drawHighlight(graphics, this, false);
                     } else if (Game.hasOverlay && stage == 2 && phase == 0) {
                        Game.disableFlag(8192);
                     }
                  }

                  // Undoes the clipRect narrowing applied above for this kind.
                  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                  break;
               }
               case 5: {
                  int type = this.stats[3];
                  // stats[42] picks the template row. Column 4 holds the action and column 17 the
                  // tint base, where -1 means no tint.
                  short action = Game.attackTable[type][this.stats[42]][4];
                  short tintBase = Game.attackTable[type][this.stats[42]][17];
                  if (type == 8 && this.stats[49] >= 0) {
                     Game.setParam(11, 6, 0);
                     Game.enableFlag(2048);
                     // Copies stats[49] to stats[52] into parameters 0 to 3 of group 11.
                     for (int slot = 49; slot < 53; slot++) {
                        Game.setParam(11, 0 + (slot - 49), this.stats[slot]);
                     }
                  }

                  if (type == 4 && this.stats[14] == 1 && action == 12) {
                     Game.enableFlag(8192);
                     Game.setParam(13, 0, 33292270);
                     Game.setParam(13, 1, -16365546);
                     Game.setParam(13, 2, this.stats[16]);
                  }

                  boolean tinted = false;
                  if (this.stats[14] == 1 && tintBase > -1) {
                     // The tint frame is the tint base plus how far the current animation id is
                     // past the first frame of slot 0.
                     int firstFrame = 58 + getExtraSize(this, this.stats[42], 0);
                     int frameOffset = sprite.sequence - firstFrame;
                     Game.setParam(3, 0, sprite.x >> 14);
                     Game.setParam(3, 1, sprite.y >> 14);
                     Game.setParam(3, 2, 33);
                     Game.setParam(3, 3, tintBase + frameOffset);
                     Game.setParam(3, 4, sprite.frame);
                     Game.enableFlag(64);
                  } else if (this.stats[14] == 10) {
                     int animId = sprite.sequence;
                     short[][] templates = Game.attackTable[type];
                     // The search stops at the first template whose slot range, four animation ids
                     // from its start, contains the current id.
                     for (int templateIndex = 0; templateIndex < Game.attackTable[type].length && !tinted; templateIndex++) {
                        short base;
                        if ((base = Game.attackTable[type][templateIndex][17]) >= 0) {
                           for (int slot = 0; slot <= 2; slot++) {
                              int start;
                              if (templates[templateIndex][slot + 11] >= 0) {
                                 start = 58 + getExtraSize(this, templateIndex, slot);
                              } else {
                                 start = -1;
                              }

                              if (animId >= start && animId < start + 4) {
                                 tinted = true;
                                 int firstFrame = 58 + getExtraSize(this, templateIndex, 0);
                                 int frameOffset = sprite.sequence - firstFrame;
                                 Game.setParam(3, 0, sprite.x >> 14);
                                 Game.setParam(3, 1, sprite.y >> 14);
                                 Game.setParam(3, 2, 33);
                                 Game.setParam(3, 3, base + frameOffset);
                                 Game.setParam(3, 4, sprite.frame);
                                 Game.enableFlag(64);
                              }
                           }
                        }
                     }
                  }

                  if (this.stats[14] == 14) {
                     Game.enableFlag(4096);
                  }

                  sprite.paint(graphics);
                  if (tinted || this.stats[14] == 1 && tintBase > -1) {
                     Game.disableFlag(64);
                     Game.disableFlag(256);
                  }

                  if (this.stats[14] == 14) {
                     Game.disableFlag(4096);
                  }

                  if (type == 8) {
                     if (this.stats[49] >= 0) {
                        Game.disableFlag(2048);
                     }
                  }

                  if (this.stats[43] > -1) {
                     // attached effect animation; the slot is released once it finishes
                     int effectIndex = this.stats[43];
                     int baseX = sprite.x;
                     int baseY = sprite.y;
                     int nextIndex;
                     if (effectIndex > -1) {
                        short anchorOffsetX = Game.shapeData[this.stats[3]][0];
                        short anchorOffsetY = Game.shapeData[this.stats[3]][1];
                        short anchorWidth = Game.shapeData[this.stats[3]][2];
                        short anchorHeight = Game.shapeData[this.stats[3]][3];
                        // The addition runs before the shift, so the pixel anchor (offset plus
                        // half the width) is converted to fixed point as a whole.
                        sprites[effectIndex].x = baseX + (anchorOffsetX + Game.abs(anchorWidth >> 1) << 14);
                        sprites[effectIndex].y = baseY + (anchorOffsetY - Game.abs(anchorHeight >> 1) << 14);
                        sprites[effectIndex].paint(graphics);
                        // A finished effect gets animId -1 and the unit's slot is set to -1.
                        // Otherwise the effect advances one step per render.
                        if (sprites[effectIndex].checkFinished()) {
                           sprites[effectIndex].sequence = -1;
                           nextIndex = -1;
                        } else {
                           sprites[effectIndex].advance();
                           nextIndex = effectIndex;
                        }
                     } else {
                        nextIndex = effectIndex;
                     }

                     this.stats[43] = nextIndex;
                  }

                  if (canSelect(this) && this.stats[14] != 2) {
                     int[] bounds = Game.getSpriteBounds(sprite.sheet, 1);
                     Game.hudSprites[12].x = sprite.x;
                     // The selection overlay sits at the top edge of frame 1's bounds.
                     Game.hudSprites[12].y = sprite.y + (bounds[1] << 14);
                     Game.hudSprites[12].paint(graphics);
                  }

                  if (type == 4 && this.stats[14] == 1 && action == 12) {
                     Game.disableFlag(8192);
                  }
                  break;
               }
               case 12: {
                  // repeat the sprite horizontally up to the right screen edge
                  sprite.paint(graphics);
                  int left = sprite.x >> 14;
                  int tileWidth = this.stats[11] >> 14;
                  int savedX = sprite.x;
                  // Each copy starts tileWidth - 1 pixels to the right of the previous one,
                  // overlapping by a pixel, until x passes 240. The loop advances only when
                  // tileWidth is 2 or more.
                  for (int tileX = left + tileWidth - 1; tileX <= Config.screenWidth; tileX = (sprite.x >> 14) + tileWidth - 1) {
                     sprite.setX(tileX);
                     sprite.paint(graphics);
                  }

                  // setX moved the shared sprite, so its original position is put back.
                  sprite.x = savedX;
                  break;
               }
               case 16:
                  Game.drawSwitch(graphics, this);
                  break;
               case 50: {
                  int frameSet = this.stats[16];
                  int tileIndex = this.stats[18];
                  int offsetX = sprite.x;
                  int offsetY = sprite.y;
                  int left = 0;
                  int top = 0;
                  int clipWidth = Config.screenWidth;
                  int clipHeight = Config.screenHeight;
                  // A negative position becomes a positive scroll into the frames. A positive one
                  // shifts the destination and shrinks the clip: x = 10 << 14 gives left 10 and
                  // width 230.
                  if (offsetX < 0) {
                     offsetX = 0 - offsetX;
                  } else if (offsetX > 0) {
                     left = 0 + (offsetX >> 14);
                     clipWidth = Config.screenWidth - (offsetX >> 14);
                     offsetX = 0;
                  }

                  if (offsetY < 0) {
                     offsetY = 0 - offsetY;
                  } else if (offsetY > 0) {
                     top = 0 + (offsetY >> 14);
                     clipHeight = Config.screenHeight - (offsetY >> 14);
                     offsetY = 0;
                  }

                  tiles[tileIndex].setCurrentPalette(this.stats[2]);
                  // This break leaves only the switch, so the clip restore and endPose below still
                  // run.
                  if (tiles[tileIndex].pixelData == null) {
                     Game.drawFrames(graphics, frames[frameSet], tiles[tileIndex], offsetX >> 14, offsetY >> 14, left, top, clipWidth, clipHeight);
                     break;
                  }

                  Game.drawFramesWith(graphics, frames[frameSet], tiles[tileIndex], sprite, offsetX >> 14, offsetY >> 14, left, top, clipWidth, clipHeight);
                  break;
               }
               case 61:
                  switch (this.stats[14]) {
                     case 0:
                     case 2:
                        sprite.paint(graphics);
                        break;
                     case 1: {
                        // The frame grows with lastFrame divided by stats[8] over the divisor and
                        // is capped at lastFrame. With lastFrame 9, stats[8] 4 and a divisor of 2,
                        // frameTime is 32768 and the frame is 4. A zero divisor or zero frameTime
                        // shows frame 0.
                        int lastFrame = sprite.sheet.getFrameCount(this.stats[5]) - 1;
                        int elapsed = this.stats[8] << 14;
                        int divisor = Game.timerValue(this.stats[15]);
                        int frameTime = 0;
                        if (divisor > 0) {
                           frameTime = elapsed / divisor;
                        }

                        int frameIndex = 0;
                        if (frameTime > 0) {
                           frameIndex = (lastFrame << 14) / frameTime;
                        }

                        if (frameIndex > lastFrame) {
                           frameIndex = lastFrame;
                        }

                        sprite.sheet.paintCell(graphics, this.stats[5], frameIndex, sprite.x >> 14, sprite.y >> 14);
                        break;
                     }
                     default:
                        break;
                  }
                  break;
               case 69:
                  switch (this.stats[4]) {
                     case 0:
                        sprite.paint(graphics);
                        break;
                     case 1:
                        switch (this.stats[5]) {
                           case 1:
                           case 2:
                              sprite.paint(graphics);
                              break;
                           case 3:
                              drawUnit(graphics, this, 37);
                              break;
                           case 4:
                              drawUnit(graphics, this, 37);
                              Game.drawMessage(graphics);
                              break;
                           case 5:
                              drawUnit(graphics, this, 37);
                              Game.drawMessage(graphics);
                              break;
                           case 6:
                              drawUnit(graphics, this, 36);
                              break;
                           case 7:
                              drawUnit(graphics, this, 38);
                              break;
                           default:
                              break;
                        }
                        break;
                     default:
                        break;
                  }
                  break;
               case 80:
               case 81:
               case 83:
               case 84:
               case 85:
               case 86:
               case 87:
               case 88:
                  switch (this.kind) {
                     case 80: {
                        sprite.paint(graphics);
                        if (this.stats[27] >= 0 && this.stats[9] != 10 && this.stats[9] != 9) {
                           int anchorSide = Game.units[this.stats[27]].stats[8];
                           int count = Game.hitboxCount(sprite);
                           int[] slotPos = Game.hitbox(sprite, count - 1);
                           slotPos[0] += sprite.x >> 14;
                           slotPos[1] += sprite.y >> 14;
                           // Shifting left then right by 14 keeps the low 18 bits as a signed
                           // value. Pixel values within plus or minus 131071 are unchanged.
                           int slotX = slotPos[0] << 14 >> 14;
                           int slotY = slotPos[1] << 14 >> 14;
                           if (anchorSide == 0) {
                              sprite.sheet.drawCellAt(74, this.stats[32], slotX, slotY, 0);
                           } else if (anchorSide == 1) {
                              sprite.sheet.drawCellAt(75, this.stats[32], slotX, slotY, 0);
                           }
                        }

                        if (this.stats[9] == 10 && sequenceState == 0) {
                           int[] offsets = Game.getAttackBox(sprite, sprite.sequence);
                           Game.hudSprites[15].x = sprite.x;
                           Game.hudSprites[15].y = sprite.y + (offsets[1] << 14);
                           Game.hudSprites[15].paint(graphics);
                        }
                        break;
                     }
                     case 81: {
                        sprite.paint(graphics);
                        Unit linked = Game.anchors[this.stats[9]];
                        if (this.stats[15] == 0) {
                           int heading = endNodeOf(this);
                           int clamped = Game.getPathValue(heading, 2);
                           // A negative path value 2 falls back to the raw heading.
                           int step = clamped < 0 ? heading : clamped;
                           int targetX = Game.getPathValue(step, 0);
                           int targetY = Game.getPathValue(step, 1);
                           linked.sprite.setX(targetX);
                           linked.sprite.setY(targetY);
                        } else {
                           Unit anchor = Game.anchors[this.stats[10]];
                           linked.sprite.x = anchor.sprite.x;
                           linked.sprite.y = anchor.sprite.y;
                        }

                        // The linked unit is drawn inside its own pose bracket, nested within this
                        // unit's.
                        Game.beginPose(linked.sprite, linked.kind, true, linked.stats);
                        linked.sprite.paint(graphics);
                        Game.endPose(linked.sprite, linked.kind, true, linked.stats);
                        break;
                     }
                     case 84:
                        sprite.paint(graphics);
                        break;
                     case 85:
                        sprite.paint(graphics);
                        break;
                     case 86:
                        switch (this.stats[18]) {
                           case 1:
                           case 2:
                              // Flag 2048 is turned off after each of the two passes, so each
                              // flushRange is followed by exactly one draw.
                              flushRange(this, 37, 37);
                              sprite.paint(graphics);
                              Game.disableFlag(2048);
                              flushRange(this, 38, 39);
                              sprite.sheet.paintFrame(graphics, 0, sprite.x >> 14, sprite.y >> 14);
                              Game.disableFlag(2048);
                              break;
                           default:
                              break;
                        }
                        break;
                     case 87:
                        switch (this.stats[10]) {
                           case 6:
                              break;
                           default:
                              sprite.paint(graphics);
                              break;
                        }
                        break;
                     case 88:
                        switch (this.stats[5]) {
                           case 1:
                              flushRange(this, 12, 12);
                              sprite.paint(graphics);
                              Game.disableFlag(2048);
                              break;
                           default:
                              break;
                        }
                        break;
                     default:
                        break;
                  }
                  break;
               case 300:
                  // stats[0] == 1 marks the unit as shown. Flag 16 is set and cleared under the
                  // same stats[11] test.
                  if (this.stats[0] == 1) {
                     if (this.stats[11] != 0) {
                        Game.enableFlag(16);
                     }

                     sprite.sheet.setCurrentPalette(this.stats[17]);
                     sprite.sheet.setActiveTileMap(this.stats[18]);
                     sprite.paint(graphics);
                     if (this.stats[11] != 0) {
                        Game.disableFlag(16);
                     }
                  }
                  break;
               case 301:
                  // Kind 301 draws nothing. It only passes stats[3] and stats[4] on to the queued
                  // action.
                  if (this.stats[0] == 1) {
                     Game.updateQueuedAction(this.stats[3], this.stats[4]);
                  }
                  break;
               case 302:
                  if (this.stats[0] == 1 && this.stats[1] < 0) {
                     if ((this.stats[6] & 0x10) != 0) {
                        Game.enableFlag(16);
                     }

                     if (this.stats[8] > -1) {
                        sprite.sheet.setActiveTileMap(this.stats[8]);
                     }

                     if (this.stats[7] > -1) {
                        sprite.sheet.setCurrentPalette(this.stats[7]);
                     }

                     sprite.paint(graphics);
                     if ((this.stats[6] & 0x10) != 0) {
                        Game.disableFlag(16);
                     }
                  }
                  break;
               case 303:
                  Game.drawPanel(graphics, this.stats);
                  break;
               case 306:
                  if (this.stats[0] == 1) {
                     Game.enableFlag(16);
                     Game.enableFlag(256);
                     Game.setParam(8, 0, Game.tickCount << 1);
                     sprite.paint(graphics);
                     Game.disableFlag(16);
                     Game.disableFlag(256);
                  }
                  break;
               default:
                  sprite.paint(graphics);
                  break;
            }
         }

         // Puts back the clip saved before applyClip for kind 0 with bounds shown.
         if (clipChanged) {
            graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
         }

         // Closes the beginPose at the top. It runs for every kind that passed the guard.
         Game.endPose(sprite, this.kind, true, this.stats);
      }
   }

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
	static int[] initStats(int source[], boolean grow) {
		int type = source[3];

		int stats[];
		if (grow) {
			int extra = 0;
			if (type == 8)
				extra = 4;

			stats = new int[source.length + 36 + extra];
			System.arraycopy(source, 0, stats, 0, source.length);
		} else {
			stats = source;
		}

		stats[0] = Game.getUnitProp(type, 1);

		stats[1] = Game.getUnitProp(type, 2);

		stats[2] = Game.getUnitProp(type, 4);

		stats[5] = Game.getUnitProp(type, 5);

		// Percentage scaling with integer division, e.g. stats[6] = 200 and property 10 = 45 give
		// 90. Slots 32 and 33 are scaled from this value, so it must be set first.
		stats[37] = stats[6] * Game.getUnitProp(type, 10) / 100;

		stats[21] = -1;

		stats[18] = 0;

		stats[22] = -1;

		stats[23] = -1;

		stats[25] = 0;

		stats[13] = Game.getUnitProp(type, 25);
		// Never below 1.
		if (stats[13] < 1)
			stats[13] = 1;

		stats[28] = Game.startTimer();

		stats[29] = -1;

		stats[35] = Game.startTimer();

		stats[30] = Game.getUnitProp(type, 20);

		// Bit 0 is always set after init; clearHitMarks resets to this same value.
		stats[31] = 0;
		stats[31] |= 1;

		stats[32] = stats[37] * Game.getUnitProp(type, 11) / 100;

		stats[33] = stats[37] * Game.getUnitProp(type, 14) / 100;

		stats[34] = 0;

		// Starts facing 1032, one of the four direction values that chooseAttack and startWalk
		// switch on.
		stats[16] = 1032;

		stats[38] = 1;

		if (Game.getUnitProp(type, 13) >= 0)
			stats[38]++;

		stats[39] = -1;

		stats[41] = 0;

		stats[42] = 0;

		stats[43] = -1;

		stats[14] = stats[8];

		stats[44] = -1;

		if (type == 8) {
			// Only type 8 has the four extra slots 49 to 52.
			for (int i = 49; i < 53; i++)
				stats[i] = -1;

		}

		stats[47] = -1;

		stats[48] = -1;

		if (grow) {
			stats[36] = -1;
		}

		stats[46] = 0;
		return stats;
	}

	static void tickUnit(Unit unit) {
		// Positions are fixed-point values with 14 fractional bits.
		int px = unit.sprite.x >> 14;
		int py = unit.sprite.y >> 14;
		int type = unit.stats[3];

		// Flag 64 sets mode 2, which updateTarget reads below, so it must be set before that call.
		// Type 9 snaps to its cell centre instead of sliding.
		if (Game.hasTileFlag(px, py, 64)) {
			unit.stats[40] = 2;

			if (type != 9) {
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
		Game.removeEffect(unit.stats[48]);
		unit.stats[48] = -1;
	}

	static void detach(Unit unit) {
		if (unit.stats[48] >= 0) {
			Game.removeEffect(unit.stats[48]);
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
	private static boolean hitsBlockedArea(Unit unit) {
		boolean hit = false;
		if (Game.blockedAreas != null) {
			int i = 0;
			do {
				if (i >= Game.blockedAreas.length)
					break;
				if (hit)
					break;
				hit = Game.hitsRect(unit.sprite, Game.blockedAreas[i][0], Game.blockedAreas[i][1], Game.blockedAreas[i][2],
					Game.blockedAreas[i][3]);
				i++;
			} while (true);
		}
		return hit;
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
			int type = unit.stats[3];
			int attackAreaWidth = Game.getUnitProp(type, 31);
			int attackAreaHeight = Game.getUnitProp(type, 32);

			// The attack area is centred on the unit horizontally and shifted vertically by offset
			// 30, e.g. width 32 at x = 100 gives areaX = 84.
			int areaY = (unit.sprite.y >> 14) - (attackAreaHeight >> 1) + Game.getUnitProp(type, 30);
			int areaX = (unit.sprite.x >> 14) - (attackAreaWidth >> 1);
			Unit held;
			// A held target that no longer overlaps the area is unlocked and cleared before a new
			// one is searched for.
			if (unit.stats[44] >= 0
				&& !Game.intersects(areaX, areaY, attackAreaWidth, attackAreaHeight, (held = Game.activeUnits[unit.stats[44]]).sprite.x >> 14,
					held.sprite.y >> 14, frameWidth(held), frameHeight(held))) {
				removeFromCell(unit.frame, unit.stats[44]);
				unit.stats[44] = -1;
			}
			if (unit.stats[44] < 0) {
				Unit overlapping = null;
				// Takes the first overlapping unit in array order, not the nearest; units with
				// slot 21 at 0 or slot 22 at 99 are skipped.
				for (Unit other : Game.activeUnits) {
					if (other.stats[21] != 0 && other.stats[22] != 99)
						if (Game.intersects(areaX, areaY, attackAreaWidth, attackAreaHeight, other.sprite.x >> 14, other.sprite.y >> 14,
							frameWidth(other), frameHeight(other))) {
							overlapping = other;
							break;
						}
				}
				if (overlapping != null) {
					if (addToCellSlot(unit, overlapping.stats[20]))
						unit.stats[44] = overlapping.stats[20];
				} else if (canMoveTo(unit, -8289))
					walkAround(unit, attackAreaWidth >> 1, (attackAreaHeight >> 1) - Game.getUnitProp(type, 30), attackAreaWidth,
						attackAreaHeight, 8288);
			}
		}
	}

	private static void emitParticles(Unit unit, boolean isAttack) {
		int type = unit.stats[3];

		int numBullets = Game.getUnitProp(type, 24);
		int numMissiles = Game.getUnitProp(type, 25);
		int numLightnings = Game.getUnitProp(type, 26);
		// An attack doubles the missile count.
		if (isAttack)
			numMissiles += numMissiles;

		for (int i = 0; i < numBullets; i++)
			spawnOrb(unit.sprite.x >> 14, unit.sprite.y >> 14, 0);

		for (int i = 0; i < numMissiles; i++)
			spawnOrb(unit.sprite.x >> 14, unit.sprite.y >> 14, 1);

		for (int i = 0; i < numLightnings; i++)
			spawnOrb(unit.sprite.x >> 14, unit.sprite.y >> 14, 2);

	}

	/**
	 * State machine on stats[14], stepped by input. Returns true only when the unit was
	 * re-initialised into state 8. The frame is refreshed on every call, even when nothing
	 * changed.
	 */
	static boolean handleInput(int input, Unit unit) {
		boolean reinitialised = false;
		stateSwitch: {
			switch (unit.stats[14]) {
			case 0:
				switch (input) {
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
					startAttack(unit);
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
					if (input == 12)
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
				switch (input) {
				case 0:
					unit.stats[14] = 2;
					unit.stats[15] = 0;
					handled = true;
					break;

				case 2:
					if (Game.getUnitProp(unit.stats[3], 35) == 1)
						unit.stats[14] = 4;
					else
						clearHitMarks(unit);
					handled = true;
					break;

				case 3:
					if (Game.getUnitProp(unit.stats[3], 35) == 1)
						unit.stats[14] = 3;
					else
						clearHitMarks(unit);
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
					if (input == 12)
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
				// column 4 is 12; input 16 changes no state here and only goes idle after that.
				if (handled) {
					int id = unit.stats[3];
					if (Game.attackTable[id][unit.stats[42]][4] == 12) {
						Game.stopTimer(unit.stats[47]);
						unit.stats[47] = -1;
					}
					if (input == 16) {
						setIdle(unit);
					}
				}
				break stateSwitch;
			}

			case 2:
				switch (input) {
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
					if (input == 12)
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
				switch (input) {
				case 0:
					unit.stats[14] = 2;
					unit.stats[15] = 0;
					clearHitMarks(unit);
					unit.stats[30] = Game.getUnitProp(id, 20);
					break;

				case 4:
					startWalk(unit);
					clearHitMarks(unit);
					unit.stats[30] = Game.getUnitProp(id, 20);
					break;

				case 12:
				case 13:
					unit.stats[14] = 11;
					if (input == 12)
						unit.stats[15] = 0;
					else
						unit.stats[15] = 1;
					unit.stats[30] = Game.getUnitProp(unit.stats[3], 20);
					clearHitMarks(unit);
					break;

				case 16:
					unit.stats[30] = Game.getUnitProp(id, 20);
					setIdle(unit);
					clearHitMarks(unit);
					break;

				default:
					break;
				}
				break;
			}

			case 4:
				break;

			case 5:
				if (input == 9) {
					if (unit.stats[15] == 2) {
						// Re-initialises in place from the unit's type, so the array keeps its
						// length.
						unit.stats = initStats(unit.stats, false);
						unit.stats[14] = 8;
						reinitialised = true;
					}
				}
				break stateSwitch;

			case 6:
				if (input == 7) {
					if (unit.stats[17] == 0) {
						unit.stats[14] = 0;
						unit.stats[15] = 0;
					} else {
						unit.stats[14] = 2;
					}
					clearHitMarks(unit);
				}
				break stateSwitch;

			case 7:
				if (input == 9) {
					unit.stats = initStats(unit.stats, false);
					unit.stats[14] = 8;
					reinitialised = true;
				}
				break stateSwitch;

			case 8:
			case 9:
			case 10:
				if (input == 7) {
					unit.stats[14] = 0;
					unit.stats[15] = 0;
				}
				break stateSwitch;

			case 11:
				switch (input) {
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
				switch (input) {
				case 5:
					startAttack(unit);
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
				if (input == 4) {
					startWalk(unit);
				}
				break stateSwitch;

			case 14:
				switch (input) {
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
				if (input == 4) {
					startWalk(unit);
					clearHitMarks(unit);
					unit.stats[30] = Game.getUnitProp(unit.stats[3], 20);
				}
				break stateSwitch;

			default:
				break stateSwitch;
			}
			// States 3 and 4 also go through these common transitions.
			switch (input) {
			case 0:
				unit.stats[14] = 2;
				unit.stats[15] = 0;
				clearHitMarks(unit);
				break;

			case 7:
				if (unit.stats[17] == 0) {
					unit.stats[14] = 0;
					unit.stats[15] = 0;
				} else {
					unit.stats[14] = 2;
				}
				clearHitMarks(unit);
				break;

			case 8:
				unit.stats[14] = 6;
				unit.stats[15] = 0;
				clearHitMarks(unit);
				break;

			case 12:
			case 13:
				unit.stats[14] = 11;
				if (input == 12)
					unit.stats[15] = 0;
				else
					unit.stats[15] = 1;
				unit.stats[30] = Game.getUnitProp(unit.stats[3], 20);
				clearHitMarks(unit);
				break;

			case 16:
				clearHitMarks(unit);
				setIdle(unit);
				break;

			default:
				break;
			}
		}
		updateFrame(unit, -1);
		return reinitialised;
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

	private static void clearHitMarks(Unit unit) {
		// Resets to bit 0 only when bit 8 or 0x10 is set; otherwise the flags are left as they
		// are.
		if ((unit.stats[31] & 8) != 0 || (unit.stats[31] & 0x10) != 0 || (unit.stats[31] & 8) != 0) {
			unit.stats[31] = 0;

			unit.stats[31] |= 1;
		}
	}

	// Picks one of the unit's attacks that fits at its position, weighted by the attack's weight.
	private static boolean chooseAttack(Unit unit, Unit[] others, int count) {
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
			if (hitUnitsInRect(unit, others, count, left, top, width, height, false)) {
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

        /**
         * Positions are fixed point with 14 fractional bits, so >> 14 gives pixels. Draws the
         * frame box turned by facing and a 32 by 32 box centred on the offset position, both
         * relative to originX and originY.
         */
        static void drawSelection(Graphics g, int originX, int originY, Unit unit, int color) {
short unitOriginX = Game.unitOrigins[unit.stats[3]][0];
final int centerX = (unit.sprite.x >> 14) + unitOriginX;

final int centerY = (unit.sprite.y >> 14) + Game.unitOrigins[unit.stats[3]][1];
final short row[] = Game.attackTable[unit.stats[3]][0], attackLength = row[2], attackWidth = row[3], offsetX = row[0], offsetY = row[1];

int left, top;
short width = 0, height = 0;
// the box is turned with the unit's facing in stats[16]
switch (unit.stats[16]) {
// Facings 258 and 16388 swap the frame's width and height.
case 258: left = centerX - (attackWidth >> 1); top = centerY + unitOriginX - offsetX - attackLength; width = attackWidth; height = attackLength; break;
case 1032:left = centerX + unitOriginX - offsetX - attackLength; top = (unit.sprite.y >> 14) + offsetY; width = attackLength; height = attackWidth; break;
case 4112: left = (unit.sprite.x >> 14) + offsetX; top = (unit.sprite.y >> 14) + offsetY; width = attackLength; height = attackWidth; break;
case 16388:left = centerX - (attackWidth >> 1); top = centerY - unitOriginX + offsetX; width = attackWidth; height = attackLength; break;
default: left = 0; top = 0;
}

g.setColor(color);

g.drawRect(left - originX, top - originY, width, height);

g.setColor(color);
g.drawRect(centerX - originX - 16, centerY - originY - 16, 32, 32);

}

        /**
         * Same facing offsets as updateFrame, added to a caller-given sequence.
         */
        private static void applyAnimFrame(Unit unit, int sequence) {
            switch (unit.stats[16]) {
                case 0x4004:
                    sequence++;
                    break;
                case 0x1010:
                    sequence += 3;
                    break;
                case 0x408:
                    sequence += 2;
                    break;
            }
            if (sequence != unit.sprite.sequence) {
                if (unit.sprite.sheet == null || sequence < unit.sprite.sheet.animFirstCell.length) {
                    unit.sprite.reset(sequence);
                }
            }
        }

         static void refreshFrame(Unit unit) {
            updateFrame(unit, -1);
        }
        /**
         * The sequence is a facing offset (0x102 0, 0x4004 1, 0x408 2, 0x1010 3) plus a base taken
         * from state stats[14] and substate stats[15]. A non-negative frameIndex replaces that
         * base. Facing 0x1010 in state 6, substate 1 gives 3 + 24 = 27.
         */
        private static void updateFrame(Unit unit, int frameIndex) {
            int sequence = 0;
            switch (unit.stats[16]) {
                case 0x102:
                    sequence = 0;
                    break;
                case 0x4004:
                    sequence = 1;
                    break;
                case 0x1010:
                    sequence = 3;
                    break;
                case 0x408:
                    sequence = 2;
                    break;
            }
            if (frameIndex >= 0) {
                sequence += frameIndex;
            } else {
                switch (unit.stats[14]) {
                    case 0:
                        switch (unit.stats[15]) {
                            case 1:
                                sequence += 12;
                                break;
                        }
                        break;
                    case 14:
                        sequence += 4;
                        break;
                    case 4:
                    case 3:
                        sequence += 16;
                        break;
                    case 1:
                        sequence += 58 + getExtraSize(unit, unit.stats[42], unit.stats[15]);
                        break;
                    case 6:
                        switch (unit.stats[15]) {
                            case 0:
                                sequence += 20;
                                break;
                            case 1:
                                sequence += 24;
                                break;
                        }
                        break;
                    case 5:
                        // Substate 3 keeps the running sequence, so no reset follows.
                        if (unit.stats[15] == 3)
                            sequence = unit.sprite.sequence;
                        else if (unit.stats[15] == 1)
                            sequence += 8;
                        else
                            sequence += 30;
                        break;
                    case 15:
                        sequence += 34;
                        break;
                    case 8:
                        // Assigned, not added: the facing is ignored in state 8.
                        sequence = 28;
                        break;
                    case 11:
                        sequence += 38;
                        break;
                    case 12:
                        sequence += 12;
                        break;
                }
            }
            // The sprite restarts only when the sequence changes and exists in its table. A sprite
            // with no table is always reset.
            if (sequence != unit.sprite.sequence) {
                if (unit.sprite.sheet == null || sequence < unit.sprite.sheet.animFirstCell.length) {
                    unit.sprite.reset(sequence);
                }
            }
        }
        /**
         * Adds 4 for every entry of type 9 or 10 in the unit's frame table. It adds 4 more for
         * each non-negative column 11..13 of entries before row. Columns 11 and 12 of entry
         * row count once state reaches 1 and 2. row must index a row of the table. Example:
         * two earlier entries with columns 11 and 12 set, none of type 9 or 10, and state 1 with
         * column 11 of row set give 16 + 4 = 20.
         */
        static int getExtraSize(Unit unit, int row, int state) {
            int type = unit.stats[3];
            short attacks[][] = Game.attackTable[type];
            int size = 0;
            for (int i = 0; i < attacks.length; i++) {
                if (attacks[i][4] == 9 || attacks[i][4] == 10)
                    size += 4;
                if (i < row) {
                    if (attacks[i][11] >= 0)
                        size += 4;
                    if (attacks[i][12] >= 0)
                        size += 4;
                    if (attacks[i][13] >= 0)
                        size += 4;
                }
            }
            if (attacks[row][11] >= 0 && state >= 1)
                size += 4;
            if (attacks[row][12] >= 0 && state >= 2)
                size += 4;
            return size;
        }

      /**
       * Returns true when the unit must wait, and always when its sprite is hidden. stats[28]
       * holds the slot the unit occupies and stats[29] the one it waits for. A successful
       * chooseAttack moves the number from one to the other.
       */
      private static boolean waitsToAttack(Unit unit, Unit units[], int count) {
            boolean waiting = false;
            if (!Game.isVisible(unit.sprite))
                return true;
            int ownSlot = -1;
            if ((ownSlot = unit.stats[28]) >= 0) {
                if (Game.hasElapsed(ownSlot, Game.getUnitProp(unit.stats[3], 22))) {
                    if (chooseAttack(unit, units, count)) {
                        Game.resetTimer(ownSlot);
                        unit.stats[28] = -1;
                        unit.stats[29] = ownSlot;
                    } else {
                        waiting = true;
                    }
                }
            } else {
                int slot = unit.stats[29];
                if (Game.hasElapsed(slot, Game.getUnitProp(unit.stats[3], 21))) {
                    if (chooseAttack(unit, units, count)) {
                        int type = unit.stats[3];
                        int action = Game.attackTable[type][unit.stats[42]][4];
                        if (action == 10 || action == 11)
                            handleInput(14, unit);
                        else
                            handleInput(5, unit);
                        unit.stats[28] = slot;
                        unit.stats[29] = -1;
                    } else {
                        waiting = true;
                    }
                    // Runs whether or not chooseAttack succeeded.
                    Game.resetTimer(slot);
                }
            }
            return waiting;
        }

        /**
         * True when the line between the two units is not clear. A unit with stats[40] == 2
         * measures from the centres of both bounds, with another flag set.
         */
        static boolean isBlocked(Unit unit, Unit other) {
            int x1, y1, x2, y2, flags = 1738;
            if (unit.stats[40] == 2) {
                int[] bounds = getBounds(unit);
                x1 = (bounds[0]) + (bounds[2] >> 1);
                y1 = (bounds[1]) + (bounds[3] >> 1);
                int otherBounds[] = getBounds(other);
                x2 = (otherBounds[0]) + (otherBounds[2] >> 1);
                y2 = (otherBounds[1]) + (otherBounds[3] >> 1);
                flags = 1674;
            } else {
                x1 = unit.sprite.x >> 14;
                y1 = unit.sprite.y >> 14;
                x2 = other.sprite.x >> 14;
                y2 = other.sprite.y >> 14;
            }
            
            if (!Game.lineBlocked(x1, y1, x2, y2, flags)) {
                return true;
            }
            return false;
        }

    /**
     * Action 11 moves the unit one offset ahead and keeps that point in stats[22] and stats[23].
     * Action 12 allocates a slot into stats[47] if it holds none, otherwise restarts it.
     * Game.isActive(11) suppresses the sound.
     */
    private static void startAttack(Unit unit) {
            unit.stats[14] = 1;
            unit.stats[15] = 1;
            int type = unit.stats[3];
            int action = Game.attackTable[type][unit.stats[42]][4];
            if (action == 11) {
                unit.stats[15] = 0;
                int px = unit.sprite.x >> 14;
                int py = unit.sprite.y >> 14;
                int off = Game.attackTable[unit.stats[3]][unit.stats[42]][14];

int facing = unit.stats[16];
// step one offset ahead in the facing direction
if ((facing & 0x102) != 0) {
py -= off;
} else if ((facing & 0x4004) != 0) {
py += off;
}
if ((facing & 0x408) != 0) {
px -= off;
} else if ((facing & 0x1010) != 0) {
px += off;
}

                unit.stats[22] = px;
                unit.stats[23] = py;
                Game.aimAt(unit, (px << 14), (py << 14), 19, 20, 0);
                if(Game.isActive(11))
                    return;
        
                Game.playSound(33);
         
            } else if (action == 12) {
                if (unit.stats[47] < 0)
                    unit.stats[47] = Game.startTimer();
                else
                    Game.resetTimer(unit.stats[47]);
                if(Game.isActive(11))
                    return;
                Game.playSound(32);
            }
        }

        /**
         * Without requireState it always idles; with it, only when parameter 35 of the type is 1.
         */
        private static void startIdle(Unit unit, boolean requireState) {
            if (Game.getUnitProp(unit.stats[3], 35) == 1 || !requireState) {
                unit.stats[17] = 1;
                handleInput(0, unit);
            }
        }

        /**
         * -3 and -5 are ~2 and ~4: hit bits 2 and 4 are cleared and bit 1 set.
         */
        private static void resetToIdle(Unit unit) {
            unit.stats[31] &= -3;
            unit.stats[31] &= -5;
            unit.stats[31] |= 1;
            unit.stats[17] = 0;
            handleInput(1, unit);
        }

       /**
        * Bit 1 of stats[31] is set by resetToIdle and cleared by a hit. Bits 2, 4, 8 and 16 mark
        * the kind of hit taken. A second hit of the same kind does nothing until its bit is
        * cleared, and resetToIdle clears only 2 and 4.
        */
       private static void takeHit(Unit victim, int power, Unit source, int mode, int reaction, int dir) {
            // Two units with the same frame never hit each other.
            if (source != null && victim.frame == source.frame) return;

            // Only states 0, 1, 2 and 14 take hits.
            switch(victim.stats[14]) {
                case 0:
                case 1:
                case 2:
                case 14: break;
                default: return;
            }

            int hitBit;
// each kind of hit leaves its own mark in stats[31]
switch (mode) {
case 0:
case 1:
case 5:
hitBit = 2;
break;
case 6:
case 11:
case 13:
hitBit = 16;
break;
case 9:
case 10:
hitBit = 8;
break;
default:
hitBit = 4;
}

            if ((victim.stats[31] & hitBit) == 0) {
                victim.stats[31] |= hitBit;
                victim.stats[31] &= -2;
                victim.stats[37] -= power;

              if (source!=null && source.kind == 0) {
                    // Division binds before the shift, so an attack of 25 credits 2 << 14.
                    adjustStat(Game.player, 2, power / 10 << 14);
                }
                // In state 14 any hit that leaves stats[37] positive drops it to 0, so the branch
                // at stats[31] & 0x400 runs.
                if (victim.stats[14] == 14 && victim.stats[37] > 0) {
                    victim.stats[37] = 0;
                }
              if (source!=null && source.kind == 0) {
                    Game.registerHit();
                }

                int type = victim.stats[3];
// Type 8 never traces a hit, here or in pursueTarget.
if (type != 8 && source != null &&
source.sprite != null) {
final int dx = ((victim.sprite.x - source.sprite.x) >> 14);
final int dy = ((victim.sprite.y - source.sprite.y) >> 14);
final int dist = Game.distance(dx, dy) >> 14;

int lx = (Game.shapeData[victim.stats[3]][0]) << 14;
int ly = (Game.shapeData[victim.stats[3]][1]) << 14;
short sw1 = Game.shapeData[victim.stats[3]][2];
short sw2  = Game.shapeData[victim.stats[3]][3];
short sh1 = Game.shapeData[victim.stats[3]][4];
short sh2 = Game.shapeData[victim.stats[3]][5];
victim.stats[39] = Game.traceHit(victim.sprite.x, victim.sprite.y, 0, victim, dist,
sw1, sw2, sh1, sh2, lx, ly);
}

                if (victim.stats[36] > -1) {
                    stopHold(Game.scriptObjects[victim.stats[36]].stats);
                }

                if (victim.stats[37] > 0) {
                    victim.stats[34] += power;
                    int interval = Game.getUnitProp(victim.stats[3], 15);
                    boolean expired = Game.hasElapsed(victim.stats[35], interval);
                    // stats[34] sums hits against threshold stats[33]. Passing it triggers input 8
                    // and restarts the sum. When bit stats[35] is set, the sum restarts from this
                    // hit instead.
                    if (victim.stats[33] > 0 && !expired && victim.stats[34] > victim.stats[33]) {
                        handleInput(8, victim);
                        victim.stats[34] = 0;
                        Game.resetTimer(victim.stats[35]);
                    } else {
                        if (expired) {
                            victim.stats[34] = power;
                        }

                        if (reaction == 1) {

                          updateApproachSpeed(victim, source);
                        } else if (reaction == 2 && victim.stats[33] > 0) {

                            victim.stats[16] = Game.oppositeDirection(dir);

                            handleInput(8, victim);
                            victim.stats[34] = 0;
                            Game.resetTimer(victim.stats[35]);
                        } else { 
                            handleInput(2, victim);
                            if (victim.stats[43] < 0)
                                victim.stats[43] = getSpriteIndex(victim.stats[16]);
                        }
                    }

                    if (type != 5) {
                        int mx = victim.sprite.x;
                        int my = victim.sprite.y;
                        // first free effect slot among the first ten
                        int effectSlot = -1;
                        for (int i = 0; i < 10; i++) {
                            if (Game.hitEffects[i].stats[0] == 0) {
                                effectSlot = i;
                                break;
                            }
                        }
                        if (effectSlot > -1) {
                            short lx = 0, ly = 0, shapeW = 0, shapeH = 0;
                            if (victim.kind == 5) {
                                lx = Game.shapeData[victim.stats[3]][0];
                                ly = Game.shapeData[victim.stats[3]][1];
                                shapeW = Game.shapeData[victim.stats[3]][2];
                                shapeH = Game.shapeData[victim.stats[3]][3];
                            }
                            // + binds tighter than <<, so the pixel offsets are converted as one
                            // sum. Only kind 5 victims shift the effect from their own position.
                            Game.hitEffects[effectSlot].sprite.x = mx + (lx + Game.abs(shapeW >> 1) << 14);
                            Game.hitEffects[effectSlot].sprite.y = my + (ly - Game.abs(shapeH >> 1) << 14);
                            Game.hitEffects[effectSlot].stats[0] = 1;
                            Game.hitEffects[effectSlot].stats[1] = mx;
                            // One pixel below the victim.
                            Game.hitEffects[effectSlot].stats[2] = my + (1 << 14);
                            Game.hitEffects[effectSlot].sprite.resetTo(432, 0);
                        }
                    }

                    return;
                }

                // Reached only when stats[37] is 0 or below.
                if ((victim.stats[31] & 0x400) != 0) {
                    if (source != null) {
                        handleInput(17, victim);
                        Game.setGoal(victim, source.sprite.x, source.sprite.y, 1);
                        Game.aimAway(victim, source.sprite.x, source.sprite.y, Game.distance(source.sprite.x >> 14, source.sprite.y >> 14, victim.sprite.x >> 14, victim.sprite.y >> 14));

                        // totalDuration() must be at least 1, or steps is 0 and the next division
                        // throws. With a duration of 26, steps = 2000, (50 << 14) / 2000 = 409,
                        // times 1000 is 409000, and >> 14 stores 24.
                        int steps = (victim.sprite.totalDuration() * 1000) / 13;
                        int speed = (((50 << 14) / steps) * 1000) >> 14;
                        victim.stats[30] = speed;
                    }
                } else {
                    handleInput(4, victim);
                }
                if (victim.stats[43] < 0) victim.stats[43] = getSpriteIndex(victim.stats[16]);
            }
        }

        private static void updateApproachSpeed(Unit unit, Unit target) {
            // With no target, or in state 2 with a nonzero substate, stats[30] is left unchanged.
            if (target == null || (unit.stats[14] == 2 && unit.stats[15] != 0)) return;

            handleInput(3, unit);
            Game.setGoal(unit, target.sprite.x, target.sprite.y, 1);  // Set path to target
            Game.aimAway(unit, target.sprite.x, target.sprite.y,
                    Game.distance(target.sprite.x >> 14, target.sprite.y >> 14, unit.sprite.x >> 14, unit.sprite.y >> 14));

            int value = unit.stats[27];
            int duration = unit.sprite.totalDuration();

            int steps = (duration * 1000) / 13;
            int p = 40;
         
                if (unit.kind == 5 && target.kind == 0) {
                    int power = Game.power;
                    if (power > 100) power = 100;
                    int h = 0;
                    if (currentMove >= 0) {
                        h = Game.hitboxes[stage][currentMove][18];
                    }
                    if (h > 100) h = 100;
                    // Both factors are capped at 100, so the product stays below 1,600,000.
                    // stats[13] must not be 0 here. With power 100, h 0 and stats[13] = 2: 40 *
                    // 200 * 100 / 20000 = 40.
                    p = (p * (power + 100) * (h + 100)) / (unit.stats[13] * 10000);
                }

                // A smaller stats[27] gives a larger base. With p = 40 and stats[27] = 25, base =
                // 10 + 40 - 1000 / 50 = 30. At 50 or more the base stays 10.
                int cutoff = p + 10, base = 10;
                if (value < cutoff) {
                    base += (p - (value * p) / cutoff);
                }

                // Shifting before dividing keeps 14 fractional bits. With base 30 and steps 2000:
                // 491520 / 2000 = 245, times 1000 = 245000, and >> 14 stores 14 in stats[30].
                value = ((base << 14) / steps) * 1000;  // Calculate speed

            unit.stats[30] = value >> 14;  // Store speed in unit state
        }

        /**
         * frameIndex is passed to updateFrame. A trace starts only when range is
         * non-negative, stats[39] is still negative and Game.hitboxCount reports at least one.
         */
        private static void pursueTarget(Unit unit, Unit target, int frameIndex, int range) {
            updateFrame(target, frameIndex);
            if (range < 0 || target.stats[39] >= 0 || Game.hitboxCount(unit.sprite) <= 0) return;
            int tdx = (target.sprite.x - unit.sprite.x) >> 14;
            int tdy = (target.sprite.y - unit.sprite.y) >> 14;
            int distance = Game.distance(tdx, tdy) >> 14;
        
            int lx = 0, ly = 0, sw1 = 0, sw2 = 0, sh1 = 0, sh2 = 0;

            int[] data = Game.hitbox(unit.sprite, 0);
            lx = data[0] << 14;
            ly = data[1] << 14;
            sw1 = -data[2];
            sw2 = -data[3];
            sh1 = 0 - 0 / sw1;
            sh2 = data[2];
            if (target.stats[3] != 8) {
                target.stats[39] = Game.traceHit(target.sprite.x, target.sprite.y, range,
                target, distance, sw1, sw2, sh1, sh2, lx, ly);
            
            }
        }

        /**
         * Looks for room for mover beside anchor: a box of mover's size plus 16 on each axis, left
         * of anchor or width pixels to its right. Game.checkArea true means blocked. With checkOnly
         * false, mover moves to a free side, left first, and both face each other; it then always
         * returns true. With checkOnly true nothing moves, and false means both sides are blocked.
         */
        private static boolean tryRepositionTo(Unit anchor, Unit mover, boolean checkOnly) {
            boolean bothBlocked = false;
            int typeId = mover.stats[3];
            int sx = (anchor.sprite.x >> 14) - Unit.offsetX, sy = anchor.sprite.y >> 14, rx, lx;
            int sw = 0, sh = 0;
            if (mover.stats[40] == 0) {
                sw = Game.getUnitProp(typeId, 31) + 16;
                sh = Game.getUnitProp(typeId, 32) + 16;
                // The box is centred on the unit's y, shifted by frame parameter 30.
                sy = sy - (sh >> 1) + Game.getUnitProp(typeId, 30);
            } else {
                sw = Game.getUnitProp(typeId, 33) + 16;
                sh = Game.getUnitProp(typeId, 34) + 16;
                // The box sits above the unit's y.
                sy -= sh;
            }
            lx = sx - sw; rx = sx + width;
            // test the free room on the left and on the right of anchor
            boolean leftBlocked = Game.checkArea(lx, sy, sw, sh, 78);
            boolean rightBlocked = Game.checkArea(rx, sy, sw, sh, 78);

            // When the shared facing is 4112 and the right side is free, the right side wins.
            if (Unit.direction == 4112 && !rightBlocked) {
                leftBlocked = true;
            }

            if (!checkOnly) {
                
              Game.setUnitState(mover, 1);

                if (!leftBlocked) {

                    Unit.setInput(1032);
                    mover.stats[16] = 4112;

                    mover.sprite.setPosition(lx + (sw >> 1), anchor.sprite.y >> 14);
                 
                } else if (!rightBlocked) {
                    Unit.setInput(4112);

                    mover.stats[16] = 1032;
                    mover.sprite.setPosition(rx + (sw >> 1), anchor.sprite.y >> 14);

                }
            } else if (leftBlocked && rightBlocked) {
                bothBlocked = true;
            }
            return !bothBlocked;
        }

        private static void setStateAndFrame(Unit unit, int frameIndex) {
            handleInput(10, unit); 
            updateFrame(unit, frameIndex);    
        }

        static boolean isWorking(Unit unit) {
            return unit.stats[14] == 5 && unit.stats[15] == 0 ||  unit.stats[14] == 11;
        }

        /**
         * Type 8 holds four refs in stats[49..52], and stats[49] < 0 means none are held. They are
         * released when the sprite is hidden or the unit can't move, and spawned when it is
         * visible and movable.
         */
        static boolean canSelect(Unit unit) {
            boolean walking = unit.stats[14] == 5 && unit.stats[15] == 0;
            boolean spriteFlag = !walking && Game.isSpriteActive(unit.sprite);
            int type = unit.stats[3];
            if (type == 8) {

                boolean visible = Game.isVisible(unit.sprite);
                if (unit.stats[49] >= 0 && (!visible || !isMovable(unit))) {
                    for (int i = 49; i < 53; i++) {
                        Game.removeEffect(unit.stats[i]);
                        unit.stats[i] = -1;
                    }
                } else if (visible && unit.stats[49] < 0 && isMovable(unit)) {
                    for (int i = 49; i < 53; i++) {
                        unit.stats[i] = Game.createEffect(0, 0, 9, unit);
                    }
                }
            }
            
            return (walking) || (spriteFlag);
        }

        static boolean isMobile(Unit unit) {
            return (unit.stats[14] != 5 || unit.stats[15] != 2) && unit.stats[14] != 7 && unit.stats[14] != 13;
        }
         static boolean isSelectable(Unit unit) {
             return (unit.stats[3] != 9) && (unit.stats[14] != 5) && (unit.stats[14] != 6) && engagedUnit != unit && isMobile(unit);
         }

        private static boolean isMovable(Unit unit) {
        return (unit.stats[14] != 5) && isMobile(unit);
        }

        private static boolean canMoveOnFoot(Unit unit) {
            return (unit.stats[3] != 9) &&
           (isMobile(unit)) && (unit.stats[14] != 5);
        }

        /**
         * Needs stats[37] positive and a state outside 5, 6, 11 and 14. stats[37] must also be
         * below half of stats[32] when stats[38] is 1 and parameter 13 is non-negative, or below
         * stats[32] when stats[38] is positive. With stats[32] = 100 and stats[38] = 1 the limit
         * is 50. When actionParams column 11 is 2, room beside the player is also required, checked
         * without moving anything.
         */
        private static boolean shouldEngage(Unit unit) {
        int unitType = unit.stats[3];

boolean isAlive = (unit.stats[37] > 0) &&
    (unit.stats[14] != 6) &&
    (unit.stats[14] != 5) &&
    (unit.stats[14] != 11) &&
    (unit.stats[14] != 14);

int result = 0;

if (isAlive) {
    int k = Game.getUnitProp(unitType, 13);
    if (k >= 0 && unit.stats[38] == 1) {
        result = (k > -1) && (unit.stats[37] < (unit.stats[32] >> 1)) ? 1 : 0;
    } else if (unit.stats[38] > 0) {
        result = (unit.stats[37] < unit.stats[32]) ? 1 : 0;
    }
}

int actionRow = Game.getUnitProp(unitType, 12);
int mode = -1;
if (actionRow >= 0) {
    mode = Game.actionParams[actionRow][11];
}

if ((result != 0) && mode == 2) {
    result = tryRepositionTo(Game.player, unit, true) ? 1 : 0;
}

return result != 0;
        
        }

        private static int getCommandStat(Unit unit) {
            return Game.getUnitProp(unit.stats[3], 36);
}

        static boolean touchesBlockedTile(Unit unit) {

            return canMoveTo(unit, 0);
        }

    /**
     * Reads 16-bit words from data: command at offset picks the command and unitIndex at offset + 2
     * indexes Game.units. Arguments follow from offset + 4 in 2-byte steps, and group selects the
     * command group.
     */
    static void executeCommand(final byte[] data, final int group, final int offset, final boolean reverse) {
        if (!isFrameTile(group)) return;
        final short command = Game.readShort(data, offset);
        final short unitIndex = Game.readShort(data, offset + 2);
        final Unit unit = Game.units[unitIndex];

        switch (group) {
            case 0xA5:
            case 0xB5:
                // Units in state 9 or 10 ignore every command in this group.
                if (unit.stats[9] == 10
                        || unit.stats[9] == 9) return;
                switch (command) {
                    case 0:
                        hideChildC(unit);
                        final short state = Game.readShort(data, offset + 4);
                        changeState(unit, state);
                        return;

                    case 1:
                    case 2:
                        if (reverse) {
                            hideChildC(unit);
                            // On reverse, only x is taken from the first argument and the unit
                            // goes straight to state 2.
                            unit.sprite.setX(Game.getPathValue(Game.readShort(data, offset + 4), 0));
                            changeState(unit, 2);
                            return;
                        }
                        final short immediate = Game.readShort(data, offset + 12);
                        // A 1 in the seventh word starts the segment at once, even for units in
                        // states 4 to 7.
                        if (immediate == 1) {
                            hideChildC(unit);
                            startSegment(unit,
                                    Game.readShort(data, offset + 4),
                                    Game.readShort(data, offset + 6),
                                    Game.readShort(data, offset + 8),
                                    Game.readShort(data, offset + 10));
                            return;
                        }

                        // units in the states 4 to 7 ignore the move
                        if ((0xF0 & 1 << unit.stats[9]) == 0) {
                            hideChildC(unit);
                            final short node = Game.readShort(data, offset + 4);
                            boolean found = false;
                            // Only the x range is tested. The search stops at the first matching
                            // unit of kind 81 that has no segments.
                            for (int j = 0; j < Game.units.length && !found; j++) {
                                if (Game.units[j].kind == 81) {
                                    final int nodeX = Game.getPathValue(node, 0);
                                    final int[] bounds = Game.units[j].sprite.getBounds();
                                    if (nodeX >= bounds[0] && nodeX <= bounds[2]
                                            && hasNoSegments(Game.units[j])) {
                                        found = true;
                                    }
                                }
                            }

                            if (found) {
                                final short next = Game.readShort(data, offset + 8);
                                unit.stats[13] = next;
                                // The walk target is the hero's pixel x, not the position given
                                // by the command.
                                walkTo(unit, Game.player.sprite.x >> 14, 500, 7);
                                return;
                            }
                            short next = Game.readShort(data, offset + 8);
                            // Command 2 differs from command 1 only in passing -1 as the third
                            // argument.
                            if (command == 2) {
                                next = -1;
                            }
                            startSegment(
                                    unit,
                                    Game.readShort(data, offset + 4),
                                    Game.readShort(data, offset + 6),
                                    next,
                                    Game.readShort(data, offset + 10));
                        }
                        return;

                    case 3:
                        final short arg = Game.readShort(data, offset + 4);
                        // Maps argument 0 to 3, 1 to 1, 2 to 2 and 3 to 0; any other value leaves
                        // stats[26] unchanged.
                        switch (arg) {
                            case 0:
                                unit.stats[26] = 3;
                                return;
                            case 1:
                                unit.stats[26] = 1;
                                return;
                            case 2:
                                unit.stats[26] = 2;
                                return;
                            case 3:
                                unit.stats[26] = 0;
                                return;
                        }
                        return;
                }

                return;
            case 0xA6:
                switch (command) {
                    case 0:
                        final short action = Game.readShort(data, offset + 4);
                        switch (action) {
                            case 0:
                                return;

                            case 1:
                                if (unit.stats[15] != 0) return;
                                final int endNode = endNodeOf(unit);
                                final int x = Game.getPathValue(endNode, 0);
                                final int y = Game.getPathValue(endNode, 1);
                                Game.anchors[unit.stats[10]].sprite.setX(x);
                                Game.anchors[unit.stats[10]].sprite.setY(y);
                                if (unit.stats[8] == 0) {
                                    Game.anchors[unit.stats[9]].sprite.reset(0x10);
                                } else {
                                    Game.anchors[unit.stats[9]].sprite.reset(0x11);
                                }
                                setHolderState(unit, 1);
                                return;

                            case 2:
                                final int holderIndex = Game.findUnitIndex(0x51, unit.frame);
                                if (unit.stats[15] == 2) {
                                    final Unit body = Game.units[unit.stats[7]];
                                    if (body.stats[9] == 10
                                            || body.stats[27] == holderIndex) return;
                                    setHolderState(unit, 3);
                                }
                                return;
                        }
                        return;
                }
                return;
            case 0xA7:
                switch (command) {
                    case 0:
                        unit.stats[72] = Game.readShort(data, offset + 4);
                        unit.stats[73] = Game.readShort(data, offset + 6);
                        return;
                    case 1:
                        // 19 matches the number of units spawnUnits links into stats[50..68].
                        for (int link = 0; link < MAX_COLS; link++) {
                            final Unit platform = Game.platforms[unit.stats[link + 50]];
                            final short[][] tileMap = getTileMap(platform);
                            for (int i = 0; i < tileMap.length; i++) {
                                for (int j = 0; j < tileMap[0].length; j++) {
                                    tileMap[i][j] = 1;
                                }
                            }

                            final int cell = platform.stats[20];
                            for (int i = 0; i < cellGrid[cell].length; i++) {
                                if (cellGrid[cell][i] != null && cellGrid[cell][i].kind == 15) {
                                    cellGrid[cell][i].sprite.setPosition(0, 0);
                                    removeFromCell(cellGrid[cell][i].frame, cell);
                                }
                            }

                            platform.stats[22] = 99;
                        }

                        for (int i = 0; i < Game.actors.length; i++) {
                            if (isWalkingOrSpecial(Game.actors[i])) {
                                Game.setUnitState(Game.actors[i], 1);
                            }
                            // Every unit gets stats[14] = 7, whether or not it was moving.
                            Game.actors[i].stats[14] = 7;
                        }
                        return;
                    case 2:
                        final short assistFromId = Game.readShort(data, offset + 4);
                        int subUnitCounter = 0;
                        int subUnitFrame = -1;
                        // The counter also counts the slot being cleared. With {3, 5, -1, -1} and
                        // id 5, the counter is 2 and subUnitFrame is 3.
                        for (int slot = 46; slot <= 49; slot++) {
                            if (unit.stats[slot] >= 0) {
                                subUnitCounter++;
                                if (unit.stats[slot] == assistFromId) {
                                    unit.stats[slot] = -1;
                                } else {
                                    subUnitFrame = unit.stats[slot];
                                }
                            }
                        }

                        if (subUnitCounter == 2) {
                            Game.setUnitFlag(Game.anchors[subUnitFrame].frame, 3);
                        } else if (subUnitCounter == 1) {
                            Game.resetSelection();
                        }

                        // counter - 1 is the number of slots left when assistFromId was present;
                        // with no slot filled this is -1.
                        setHud(4, subUnitCounter - 1);
                        return;

                    case 3:
                        Game.saveLock();
                        Game.setInputMode(4);
                        Game.setRate(6);
                        final int anchor = unit.stats[46];
                        final int cell = Game.getCellIndex(Game.anchors[anchor].stats[0], Game.anchors[anchor].stats[1]);
                        Game.playRange(cell, 32, 39);
                        Game.startLock();
                        return;
                }
                return;

            case 0xA8:
                switch (command) {
                    case 0:
                        setChargeState(unit, 1);
                        return;
                }
                return;

            case 0xA9:
                switch (command) {
                    case 0:
                        if (unit.stats[18] == 0) {
                            setLeaderState(unit, SWARM_MOVING);
                        }
                        return;
                }
                return;
        }
    }

    private static void startSequence(final int step, final int variant, final Unit unit) {
        sequenceUnitIndex = -1;
        // Keeps the first index whose frame matches. If none matches it stays -1, and later
        // Game.units[sequenceUnitIndex] lookups throw.
        for (int i = 0; i < Game.units.length && sequenceUnitIndex < 0; i++) {
            if (Game.units[i].frame == unit.frame) {
                sequenceUnitIndex = i;
            }
        }
        animationStep = step;
        sequenceState = 1;
        queueAction(20, Game.player);
    }

    private static void setSequenceStep(final int state) {
        sequenceState = state;
        switch (animationStep) {
            case 0:
                final Unit linked = Game.units[sequenceUnitIndex];
                int mask = 1032;
                int otherMask = 4112;
                if (linked.stats[8] == 1) {
                    mask = 4112;
                    otherMask = 1032;
                }

                // Step 4 uses the other mask. When stats[8] is 1 the two masks are swapped.
                if (state != 4) {
                    setInput(mask);
                } else {
                    setInput(otherMask);
                }
                break;
        }

        updateSpriteFrame(Game.player.sprite, -1);
    }

    private static void updateSequence(final Unit unit) {
        switch (animationStep) {
            case 0:
                switch (sequenceState) {
                    // Step 0 waits for dirty, then waits for the animation to finish. State 5
                    // holds until something else changes the step.
                    case 0:
                        if (dirty) {
                            reset();
                            setSequenceStep(1);
                            return;
                        }
                        break;
                    case 1:
                        if (unit.sprite.checkFinished()) {
                            setSequenceStep(5);
                            return;
                        }
                        break;
                    case 3:
                        setSequenceStep(6);
                        queueAction(0, Game.player);
                        return;
                    case 5:
                        return;
                }
                break;
            case 1:
                switch (Game.units[sequenceUnitIndex].kind) {
                    case 80:
                        switch (sequenceState) {
                            case 1:
                                if (unit.sprite.checkFinished()) {
                                    final Unit body = Game.units[sequenceUnitIndex];
                                    unit.sprite.x = body.sprite.x;
                                    final int reticleId = Game.saveLock();
                                    Game.setHudMode(1);
                                    body.stats[21] = reticleId;
                                    Game.setInputMode(1);
                                    Game.setRate(1);
                                    Game.setDelay(3000);
                                    Game.startLock();
                                    final int frame = body.sprite.frame;
                                    final int frameCount = body.sprite.sheet.getFrameCount(body.sprite.sequence);
                                    final int half = frameCount >> 1;
                                    // Example: 10 frames give half = 5, and frame 7 gives offset 2
                                    // and sequence 95. The sequence needs at least two frames; with
                                    // one, half is 0 and % throws ArithmeticException.
                                    final int offset = frame % half;
                                    // the first half of the frames faces one way, the second half the other
                                    if (frame < half) {
                                        Game.showPrompt(4112);
                                        body.sprite.reset(offset + 88);
                                        setSequenceStep(2);
                                    } else {
                                        Game.showPrompt(1032);
                                        body.sprite.reset(offset + 93);
                                        setSequenceStep(3);
                                    }

                                    Game.clearInput();
                                    Game.pollInput();
                                    body.stats[19] = 0;
                                    body.stats[20] = Game.startTimer();
                                }
                                return;

                            case 2:
                                // The bases 88 and 93 must match the ones used when step 2 or 3
                                // was chosen, so this recovers frame % half as a frame index.
                                unit.sprite.frame = Game.units[sequenceUnitIndex].sprite.sequence - 88;
                                // Reset on every update in steps 2 to 4, so scrolling stays off
                                // while they last.
                                Unit.advancePlayer = false;
                                return;

                            case 3:
                                unit.sprite.frame = Game.units[sequenceUnitIndex].sprite.sequence - 93;
                                Unit.advancePlayer = false;
                                return;

                            case 4:
                                unit.sprite.frame = Game.units[sequenceUnitIndex].sprite.frame;
                                Unit.advancePlayer = false;
                                return;

                            case 5:
                                if (unit.sprite.checkFinished()) {
                                    Game.units[sequenceUnitIndex].sprite.reset(83);
                                    setSequenceStep(7);
                                    queueAction(0, unit);
                                    shadowOf(Game.units[sequenceUnitIndex]).sprite.resetTo(86, 0);
                                    getChildB(Game.units[sequenceUnitIndex]).sprite.resetTo(87, 0);
                                    final Unit third = headOf(Game.units[sequenceUnitIndex]);
                                    final int count = Game.hitboxCount(third.sprite);

                                    int[] box;
                                    for (int j = 0; j < count; ++j) {
                                        box = Game.hitbox(third.sprite, j);
                                        box[0] += third.sprite.x >> 14;
                                        box[1] += third.sprite.y >> 14;
                                        // Every offset but the last spawns an effect; only the
                                        // last one is added with createEffect.
                                        if (j < count - 1) {
                                            Game.spawnParticle(box[0] << 14, box[1] << 14, 0, FRAME_BIAS);
                                        } else {
                                            Game.createEffect(box[0] << 14, box[1] << 14, 8, null);
                                        }
                                    }

                                    Game.playSound(23);
                                    playCue(Game.units[sequenceUnitIndex].stats[6]);
                                }
                                return;
                        }
                        return;
                }
                break;
        }
    }

    static void drawMarkers(final Graphics graphics) {
        for (int i = 0; i < Game.units.length; i++) {
            if (Game.units[i].kind == 84) {
                final int[] bounds = Game.units[i].sprite.getBounds();
                final int w = bounds[2] - bounds[0];
                final int h = bounds[3] - bounds[1];
                // bounds hold left, top, right and bottom in pixels. MIDP drawRect covers width +
                // 1 by height + 1, so the right and bottom edges are drawn.
                graphics.drawRect(bounds[0] - (Game.cameraX >> 14), bounds[1] - (Game.cameraY >> 14), w, h);
            }
        }
    }

    private static void setHud(final int kind, final int value) {
        Unit.hudKind = kind;
        Unit.hudValue = value;
    }

    static void linkUnits(final Unit unit, final int link, final int other) {
        // The link goes both ways. unit keeps other in slot link + 11, and unit other keeps link
        // in its stats[11].
        unit.stats[link + 11] = other;
        Game.units[other].stats[11] = link;
    }

    private static void setChargeState(final Unit unit, final int state) {
        unit.stats[14] = state;
        switch (state) {
            case 0:
                playAnimation(unit, 2);
                break;

            case 1:
                // stats[20] keeps a copy of stats[10] taken when the charge starts.
                unit.stats[20] = unit.stats[10];
                playAnimation(unit, 2);
                // stats[11] to stats[13] are used as indexes into Game.units here and must be
                // valid.
                setPose(Game.units[unit.stats[11]], 1);
                setPose(Game.units[unit.stats[12]], 1);
                setPose(Game.units[unit.stats[13]], 1);
                unit.stats[17] = Game.startTimer();
                unit.stats[19] = 3;
                // With stats[19] = 3 this is 2250. The same count is shown on the HUD.
                unit.stats[16] = 750 * unit.stats[19];
                unit.stats[18] = 0;
                unit.stats[15] = 0;
                setHud(3, unit.stats[19]);
                Game.saveLock();
                Game.setInputMode(4);
                Game.setRate(6);
                final int cell = Game.getCellIndex(unit.stats[0], unit.stats[1]);
                Game.playRange(cell, 59, 60);
                Game.startLock();
                break;

            case 2:
                unit.sprite.resetTo(58, 0);
                Game.units[unit.stats[11]].sprite.setPosition(-1000, -1000);
                Game.units[unit.stats[12]].sprite.setPosition(-1000, -1000);
                Game.units[unit.stats[13]].sprite.setPosition(-1000, -1000);
                break;
        }
    }

    private static void playAnimation(final Unit unit, final int sequence) {
        unit.sprite.reset(sequence);
    }

    private static void setPose(final Unit unit, final int pose) {
        final int current = unit.stats[12];
        // While in pose 10 the pose never changes here; only requests 3, 6 and 7 set stats[13] and
        // play an animation, and the others are ignored.
        if (current == 10) {
            switch (pose) {
                case 3:
                    unit.stats[13] = 1;
                    playPoseAnimation(unit, 10);
                    break;

                case 6:
                    unit.stats[13] = 2;
                    playPoseAnimation(unit, 14);
                    break;

                case 7:
                    unit.stats[13] = 3;
                    playPoseAnimation(unit, 13);
                    break;
            }

            return;
        }

        unit.stats[12] = pose;
        switch (pose) {
            case 2:
                unit.stats[13] = 0;
                playPoseAnimation(unit, 7);
                break;

            case 5:
                unit.stats[13] = 0;
                playPoseAnimation(unit, 17);
                break;

            case 6:
                unit.stats[13] = 0;
                playPoseAnimation(unit, 20);
                break;

            case 0:
            case 1:
                playPoseAnimation(unit, 6);
                break;

            case 3:
                playPoseAnimation(unit, 9);
                break;

            case 7:
                playPoseAnimation(unit, 19);
                break;

            case 8:
                // From pose 1 the pose becomes 8 and animation 15 plays. From pose 3 it becomes 8
                // without an animation.
                if (current == 1) {
                    playPoseAnimation(unit, 15);
                    break;
                }
                // only a change from pose 3 keeps pose 8
                if (current != 3) {
                    unit.stats[12] = current;
                }
                break;

            case 10:
                resetPose(unit);
                break;
        }
    }

    private static void playPoseAnimation(final Unit unit, final int base) {
        // Each value of stats[11] selects a block of 16 sequences, e.g. stats[11] = 2 and base = 6
        // play sequence 38.
        unit.sprite.reset(base + (unit.stats[11] << 4));
    }

    private static boolean isPoseReady(final Unit unit) {
        final int pose = unit.stats[12];
        return pose == 1 || pose == 8;
    }

    private static boolean isPoseAlert(final Unit unit) {
        final int pose = unit.stats[12];
        return pose == 1 || pose == 3;
    }

    private static void resetPose(final Unit unit) {
        unit.stats[13] = 0;
        playPoseAnimation(unit, 12);
    }

    private static void checkHeroHit(final Unit unit) {
        final int[] bounds = getBounds(Game.player);
        final int x = bounds[0];
        final int y = bounds[1];
        final int w = bounds[2];
        final int h = bounds[3];
        for (int count = Game.hitboxCount(unit.sprite), i = 0; i < count; ++i) {
            final int[] spriteBounds = getSpriteBounds(unit, i);
            // Sprite positions keep 14 fraction bits, so >> 14 gives whole pixels, e.g. 81920 >>
            // 14 = 5; part bounds are relative to that point.
            if (Game.intersects(x, y, w, h, (unit.sprite.x >> 14) + spriteBounds[0],
                    (unit.sprite.y >> 14) + spriteBounds[1], spriteBounds[2], spriteBounds[3])) {
                // Runs once for each overlapping part, so a hero covering two parts triggers two
                // turns.
                damageHero(Game.player, unit, getFrameIndex(unit), 1032, 0, 2);
            }
        }
    }

    private static int[] getSpriteBounds(final Unit unit, final int part) {
        final int cell = unit.sprite.sheet.animFirstCell[unit.sprite.sequence] + unit.sprite.frame;
        final int low = unit.sprite.sheet.cellFrameIdLow[cell] & 0xFF;
        // the anchor id takes two more high bits from the cell flags
        final int anchorId = low | (unit.sprite.sheet.cellFlags[cell] & 0xC0) << 2;
        // Example: low byte 0x12 with flag bits 0xC0 gives anchor id 0x12 | 0x300 = 0x312.
        Game.tileBytes = unit.sprite.sheet.getAnchorData(anchorId, part);
        // Gives 0 for a zero byte and u - 256 for any other unsigned byte value u, so 0xF6 yields
        // -10 and 0x0A yields -246; the cell offset is then added on top.
        Game.tileResult[0] = -(-Game.tileBytes[0] & 0xFF) + unit.sprite.sheet.cellOffsetX[cell];
        Game.tileResult[1] = -(-Game.tileBytes[1] & 0xFF) + unit.sprite.sheet.cellOffsetY[cell];
        Game.tileResult[2] = Game.tileBytes[2] & 0xFF;
        Game.tileResult[3] = Game.tileBytes[3] & 0xFF;
        // The result is the shared Game.tileResult array, so every call overwrites the previous
        // result; callers must use it before calling again.
        return Game.tileResult;
    }

    /**
     * Returns 0 for kinds other than 0x55 and 0x54, and for kind 0x55 in poses other than 2, 5 and
     * 6.
     */
    private static int getFrameIndex(final Unit unit) {
        int frame = 0;
        if (unit.kind == 0x55) {
            switch (unit.stats[12]) {
                case 2:
                    frame = unit.stats[7];
                    break;

                case 5:
                    frame = unit.stats[8];
                    break;

                case 6:
                    frame = unit.stats[9];
                    break;
            }
        } else if (unit.kind == 0x54) {
            frame = unit.stats[9];
        }
        return frame;
    }

    static void spawnUnits(final Unit unit, final int[] pointCounts, final Unit[] list, int index, int node) {
        final int frame = unit.stats[7];
        // Ids rise by one per added tile and per unit. Example: pointCounts {2, 1} gives the first
        // unit id 16387, its tiles 16384 to 16386, and the next unit 16391.
        int id = 16384;
        final int length = pointCounts.length;
        unit.stats[69] = node;
        // Exactly 19 units are made. Their stats come in pairs from unit.stats[8..45], and their
        // indexes are written to unit.stats[50..68].
        for (int i = 0; i < MAX_COLS; i++) {
            for (int j = 0; j < length; j++) {
                for (int k = 0; k < pointCounts[j]; k++) {
                    Game.setPathNode(node, 0, 0, new int[3]);
                    ++id;
                    ++node;
                }
            }

            int[] stats = {frame, 1, 0, 0, 0, 0, 0, -1, -1, 1, 0, 1, 0, 0, 0};
            stats[3] = unit.stats[8 + (i << 1)];
            stats[10] = unit.stats[9 + (i << 1)];
            list[index] = new Unit(id, 0x32, 0, 0, stats);
            loadState(list[index], index, null, 0);
            // Command 0xA7/1 reads these 19 slots back. list must have room from index to index +
            // 18. The caller's index and node do not advance.
            unit.stats[i + 50] = index;
            ++index;
            ++id;
        }
    }

    static int[] readResourceBytes(int entry, int pack) {
        final ResourceBlock resource = Game.loadResource(null, entry, pack, 0, 1, true);
        final int length = resource.bytes.length;
        final int[] result = new int[length];
        for (int i = 0; i < length; i++) {
            // & 0xFF turns signed bytes into 0 to 255, e.g. -1 becomes 255.
            result[i] = resource.bytes[i] & 0xFF;
        }
        // Released only after every byte is copied, so result does not depend on the resource
        // buffer.
        resource.release();
        return result;
    }

    /**
     * Runs the script whose id a kind-80 boss body keeps in stats[6], once its defeat animation
     * has started (the kind-84 boss does the same with Game.runScript(stats[6])).
     */
    private static void playCue(final int id) {
        Game.runScript(id);
    }

    /** Number of linked units that make up one chain. */
    private static final int MAX_COLS = 19;
    private static final int FRAME_BIAS = 260;


    /** Steps every linked unit (stats[50..68]) to the next frame of the chain. */
    private static void advanceChain(Unit unit, boolean force)
    {
        byte[] frameCounts = unit.sprite.sheet.frameCounts;
        int frameCount = frameCounts[unit.sprite.sequence] & 0xff;
        int base = unit.stats[70];
        int next = base + 1;

        // Past the last frame of the current sequence, a chain whose stats[71] is 0 stops here and
        // keeps stats[70]. Any other value wraps to frame 0.
        if (next >= frameCount) {
            if (unit.stats[71] == 0) { return; }
            next = 0;
        }


        Unit[] units = Game.platforms;
        int anchorBase = 0;

        // Indices 50..68 inclusive are 19 slots, one per linked unit (MAX_COLS).
        for (int i = 50; i <= 68; i++) {
            int idx = unit.stats[i];
            anchorBase = units[idx].stats[6];

            // The cells for both the old and the new frame are pointed at the new frame.
            Game.setPathValue(anchorBase + base, 2, anchorBase + next);
            Game.setPathValue(anchorBase + next, 2, anchorBase + next);

            // With force, each linked unit is laid out again, and whatever is attached to it moves
            // by the same displacement.
            if (force) {
                int x0 = units[idx].sprite.x;
                int y0 = units[idx].sprite.y;
                layoutUnit(units[idx]);
                int dx = units[idx].sprite.x - x0;
                int dy = units[idx].sprite.y - y0;
                moveCellUnits(dx, dy, idx);
            }
            dispatchRouteState(units[idx], 2);
        }


        // This is written only after the loop, so every linked unit sees the same base and next.
        unit.stats[70] = next;
    }

    private static void layoutChain(Unit unit, int seq, int wrap)
    {
        Unit[] units = Game.platforms;
        TileMapRenderer spr = unit.sprite.sheet;
        int base = unit.stats[69];

        // Each earlier sequence takes frameCounts[s] * 19 cells. For example, with frameCounts {3,
        // 4} and seq 1, base moves 57 past stats[69].
        for (int s = 0; s < seq; s++) {
            base += (spr.frameCounts[s] & 0xff) * MAX_COLS;
        }

        int count = spr.frameCounts[seq] & 0xff;

        // Each linked unit gets its own run of count consecutive cells.
        for (int i = 0; i < MAX_COLS; i++) {
            int idx = unit.stats[i + 50];
            units[idx].stats[6] = base;
            units[idx].stats[9] = 0;
            base += count;
        }

        // Forcing wrap on and frame 0 makes advanceChain run even for a one-frame sequence. The
        // caller's wrap setting is restored afterwards.
        unit.stats[71] = 1;
        unit.stats[70] = 0;
        unit.sprite.reset(seq);
        advanceChain(unit, true);
        unit.stats[71] = wrap;
    }



    private static void updateStance(Unit unit, int mode)
    {
        // The move is restarted only when the mode changes, so repeated calls do not restart the
        // animation.
        if (unit.stats[10] != mode) {
            startMove(unit, mode, 14);
        }
    }

    private static void startMove(Unit unit, int side, int base)
    {
        int mode = resolveSide(unit, side);
        unit.stats[10] = mode;
        unit.sprite.reset(mapStance(unit, base) + mode);
    }

    private static void startTurn(Unit unit, int side, int base)
    {
        int mode = resolveSide(unit, side);
        unit.stats[10] = mode;
        unit.sprite.resetTo(mapStance(unit, base) + mode, 0);
    }

    private static void changeState(Unit unit, int next)
    {
        int cur = unit.stats[9];

        // This first switch undoes whatever the state being left had set up.
        switch (cur) {
            case 1:
            case 2:
            case 8:
            case 11:
                unit.sprite.setY(unit.stats[34]);
                break;

            case 6:
                stopAndRelease(unit);
                break;

            case 7:
                Game.setCameraLock(0, 0);
                break;
        }


        // The new state is stored before it is entered, so the cases below can replace it (11, 8).
        unit.stats[9] = next;

        switch (next) {
            case 1: {
                // stats[34] and stats[35] hold whole units, because positions are fixed point with
                // 14 fraction bits.
                unit.stats[34] = unit.sprite.y >> 14;

                // An ungrounded unit drops by its frame height and snaps to its target x. It then
                // goes to state 11 instead of walking.
                if (!Game.isGrounded(unit.sprite)) {
                    int[] r = unit.sprite.getBounds();
                    int h = r[3] - r[1];
                    unit.sprite.y += h << 14;
                    unit.sprite.x = unit.stats[12] << 14;
                    unit.stats[9] = 11;
                    break;
                }
                unit.stats[35] = unit.sprite.x >> 14;
                unit.stats[36] = Game.abs(unit.stats[12] - unit.stats[35]);
                break;
            }

            case 2:
            case 8: {
                unit.stats[35] = unit.sprite.x >> 14;
                unit.stats[34] = unit.sprite.y >> 14;

                int limit = Game.cameraX + 1966080;
                limit = clampToRange(unit, limit);

                if (unit.sprite.x < limit) {
                    startMove(unit, 1, 0);
                } else {
                    startMove(unit, 0, 0);
                }


                unit.stats[15] = Game.cameraX >> 14;
                unit.stats[17] = Game.toTileX(Game.player.sprite.x >> 14);

                Game.resetTimer(unit.stats[14]);
                Game.resetTimer(unit.stats[16]);

                // A unit bound to a target always ends in state 8, even when state 2 was asked
                // for.
                if (unit.stats[27] >= 0) {
                    unit.stats[9] = 8;
                }
                break;
            }

            case 4:
                startTurn(unit, unit.stats[18], mapStance(unit, 16));
                moveChildC(unit, unit.stats[18], 18);
                break;

            case 5:
                startTurn(unit, unit.stats[18], mapStance(unit, 24));
                moveChildC(unit, unit.stats[18], 26);
                break;

            case 7:
                startTurn(unit, unit.stats[18], mapStance(unit, 2));
                Game.setCameraLock(0, 1);
                Game.playSound(23);
                break;

            case 9:
                if (oppositeSide(Game.units[unit.stats[27]]) == 0) {
                    unit.sprite.reset(98);
                } else {
                    unit.sprite.reset(99);
                }
                break;

            case 10:
                sequenceState = 0;
                unit.sprite.reset(76);
                break;
        }
    }

    private static void prepareJump(Unit unit)
    {
        unit.sprite.reset(85);

        setSequenceStep(6);
        Game.setCameraLock(0, 1);

        queueAction(0, Game.player);

        int power = getPower(unit, 0);

        damageHero(Game.player, unit, power, direction, 0, 2);
        clearTarget(unit);
    }


    private static void clearTarget(Unit unit)
    {
        Game.stopTimer(unit.stats[20]);
        Game.clearLock();
        unit.stats[20] = -1;
        Game.restoreLock(unit.stats[21]);
    }


    private static void countMatches(Unit unit, int mask)
    {
        boolean hasMatch  = false;
        boolean hasBlock = false;

        // Flags are read before Game.pollInput, which runs once after the loop. Every matching flag
        // adds one to stats[19].
        for (int i = 0; i < Game.getKeyEventCount(); i++) {
            int key = Game.getKeyEvent(i);

            if ((key & mask) != 0) {
                unit.stats[19]++;
                hasMatch = true;
            } else if ((key & 0x5D3E) != 0) { hasBlock = true; }
        }

        Game.pollInput();

        // A match takes priority over a blocking flag (0x5D3E), and a blocking flag takes priority
        // over neither.
        if (hasMatch) {
            Game.showPromptRight(mask);
        } else if (hasBlock) {
            Game.showPromptWrong(mask);
        } else {
            Game.showPrompt(mask);
        }
    }



    static Unit createShadow(Unit parent, int idx)
    {
        int[] stats = new int[10];
        stats[0] = parent.stats[0];
        stats[1] = parent.stats[1];
        stats[4] = 0;
        stats[5] = -1;
        stats[6] = 0;
        stats[7] = 0;
        stats[8] = 6;

        // The child starts parked at (-100, -100). Its pool index is recorded in parent.stats[25]
        // for shadowOf.
        Unit u = new Unit(parent.frame, 10, -100, -100, stats);
        parent.stats[25] = idx;
        return u;
    }

    private static Unit shadowOf(Unit u)
    {
        return Game.childPool[u.stats[25]];
    }


    static Unit createChildB(Unit parent, int idx)
    {
        int[] stats = new int[10];
        stats[0] = parent.stats[0];
        stats[1] = parent.stats[1];
        stats[4] = -1;
        stats[5] = parent.stats[4];
        stats[6] = 0;
        stats[7] = 0;
        stats[8] = 6;

        Unit u = new Unit(parent.frame, 10, -100, -100, stats);
        parent.stats[24] = idx;
        return u;
    }

    private static Unit getChildB(Unit u)
    {
        return Game.childPool[u.stats[24]];
    }



    private static void moveChildB(Unit unit, int seq, int extra, int x, int y)
    {
        Unit child = getChildB(unit);
        child.sprite.x = x;
        child.sprite.y = y;
        child.stats[8] = 6;
        child.sprite.reset(seq + 72);
    }


    static Unit createHead(Unit parent, int idx)
    {
        int[] stats = new int[10];
        stats[0] = parent.stats[0];
        stats[1] = parent.stats[1];
        stats[4] = -1;
        stats[5] = parent.stats[4];
        stats[6] = 0;
        stats[7] = 0;
        stats[8] = 6;

        // Unlike the other children, this one starts at the parent's position in whole units.
        Unit u = new Unit(parent.frame, 10,
                parent.sprite.x >> 14, parent.sprite.y >> 14, stats);
        parent.stats[23] = idx;
        return u;
    }

    private static Unit headOf(Unit u)
    {
        return Game.childPool[u.stats[23]];
    }



    private static void moveChildC(Unit unit, int seq, int offset)
    {
        Unit child = headOf(unit);
        child.sprite.x = unit.sprite.x;
        child.sprite.y = unit.sprite.y;
        child.stats[8] = 6;
        child.sprite.reset(offset + seq);
    }

    private static void hideChildC(Unit u)
    {
        Unit child = headOf(u);
        // Moving the child back to (-100, -100) hides it, as at creation.
        child.sprite.setX(-100);
        child.sprite.setY(-100);
    }

    private static int clampToRange(Unit unit, int x)
    {
        // The clamp applies only to units bound to a target (stats[27] >= 0).
        if (unit.stats[27] >= 0) {
            if (x < unit.stats[28]) {
                x = unit.stats[28];
            } else if (x > unit.stats[29]) {
                x = unit.stats[29];
            }
        }
        return x;
    }



    private static void walkTo(Unit unit, int tx, int startX, int nextState)
    {
        tx = clampToRange(unit, tx << 14) >> 14;
        // From here on, startX is the unit's current x in whole units, not the caller's value.
        startX = unit.sprite.x >> 14;

        unit.sprite.reset(mapStance(unit, 0));

        int[] bounds = Game.hitbox(unit.sprite, 1);
        bounds[0] += unit.sprite.x >> 14;
        bounds[1] += unit.sprite.y >> 14;

        int lx = bounds[0];
        int ly = bounds[1];
        int rx = bounds[2];
        int ry = bounds[3];

        Unit   blocked = null;

        for (int i = 0; i < Game.activeCount; i++) {
            Unit    c = Game.activeUnits[i];
            // Units with stats[21] == 0 or stats[22] == 0x63 never block.
            if (c.stats[21] == 0 || c.stats[22] == 0x63) {
                continue;
            }

            if (Game.intersects(c.sprite.x >> 14, c.sprite.y >> 14,
                    frameWidth(c), frameHeight(c),
                    lx, ly, rx, ry)) { blocked = c; break; }
        }

        // Stop in the wider free gap beside a blocking unit on screen
        if (blocked != null) {
            // The screen is 240 wide. For example, with the camera at 0, left = 100 and w = 40,
            // both gaps are 100, so the right gap wins and tx = 240 - 50 = 190.
            int left    = blocked.sprite.x >> 14;
            int w       = frameWidth(blocked);
            int spaceL  = left -
                    ((Game.cameraX + Game.cameraOffset) >> 14);
            int spaceR  = Config.screenWidth -
                    (left + w - ((Game.cameraX + Game.cameraOffset) >> 14));

            if (spaceL > spaceR) {
                setSide(unit, 1, -1);
                tx = (spaceL >> 1) +
                        ((Game.cameraX + Game.cameraOffset) >> 14);
            } else {
                setSide(unit, 0, -1);
                tx = ((Game.cameraX + Game.cameraOffset) >> 14) +
                        Config.screenWidth - (spaceR >> 1);
            }
        }

        // Because 1 << 14 already exceeds 500, this is zero only when tx == startX. In that case
        // the unit switches state at once without walking.
        if (((tx - startX) << 14) / 500 == 0) {
            changeState(unit, nextState);
            return;
        }

        unit.stats[12] = tx;
        // Velocity is the fixed-point distance over 500. For example, 100 units gives 1638400 /
        // 500 = 3276 per step.
        unit.stats[11] = ((unit.stats[12] - startX) << 14) / 500;
        unit.stats[22] = nextState;
        if (unit.stats[11] >= 0) {
            startMove(unit, 1, 14);
        } else {
            startMove(unit, 0, 14);
        }
        changeState(unit, 1);
    }


    private static void approachTarget(Unit unit, int targetX, int steps, int next, int override)
    {
        // The target is clamped in fixed point, so stats[30] and stats[31] are fixed-point bounds.
        targetX <<= 14;

        if (unit.stats[27] >= 0) {
            if (targetX < unit.stats[30]) {
                targetX = unit.stats[30];
            } else if (targetX > unit.stats[31]) {
                targetX = unit.stats[31];
            }
        }

        targetX >>= 14;
        int startX  = unit.sprite.x >> 14;
        int heroX   = Game.player.sprite.x >> 14;
        int diff    = targetX - ((Game.cameraX + Game.cameraOffset) >> 14);
        // diff is measured from the screen centre (120). At exactly the centre, the unit faces
        // right only if it is not right of the player.
        diff        -= 120;

        int side;
        int mode;

        if (diff > 0) {
            side  = chooseSide(unit, 1, override);
            mode = 1;
        } else if (diff >= 0
                && startX <= heroX) {
            side  = chooseSide(unit, 1, override);
            mode = 1;
        } else {
            side  = chooseSide(unit, 0, override);
            mode = 0;
        }
        setSide(unit, mode, override);

        unit.sprite.reset(mapStance(unit, 16));
        int frame = Game.frameIndexOf(unit.sprite);
        byte[]  box   = unit.sprite.sheet.getAnchorData(frame, side);
        int endX  = startX + (box[0] + (box[2] >> 1));
        // The goal is shifted so that the frame's anchor point (box x + half width) lands on
        // targetX, not the sprite origin.
        unit.stats[12] = targetX - (endX - startX);
        // The velocity spreads the distance over the given number of steps.
        unit.stats[11] = ((unit.stats[12] - startX) << 14) / steps;

        unit.stats[22] = next;
        if (unit.stats[11] >= 0) {
            startMove(unit, 1, 14);
        } else {
            startMove(unit, 0, 14);
        }
        changeState(unit, 1);
    }

    private static void setSide(Unit unit, int side, int override)
    {
        // An override above -1 always wins. Otherwise an unbound unit keeps the given side, and a
        // bound one follows its target.
        if (override > -1) {
            unit.stats[18] = override;
        } else if (unit.stats[27] < 0) {
            unit.stats[18] = side;
        } else {
            unit.stats[18] = oppositeSide(Game.units[unit.stats[27]]);
        }
    }

    private static int chooseSide(Unit unit, int side, int override)
    {
        // An explicit override wins. Otherwise a bound unit's side comes from its target, and is
        // 1 only when the target's stats[8] is 0.
        if (override > -1) { return override; }
        if (unit.stats[27] < 0) { return side; }
        if (oppositeSide(Game.units[unit.stats[27]]) == 0) { return 0; }
        return 1;
    }

    private static int resolveSide(Unit unit, int side)
    {
        // Unbound units keep the requested side. Bound units follow their target's stats[8] as in
        // chooseSide.
        if (unit.stats[27] < 0) { return side; }
        if (oppositeSide(Game.units[unit.stats[27]]) == 0) { return 0; }
        return 1;
    }

    private static int optionWeight(int mode)
    {
        switch (mode) {
            case 1:   return 90;
            case 2:   return 10;
        }
        return 0;
    }

    private static void stopAndRelease(Unit unit)
    {
        // Update is ended before the slot and flag are released.
        endUpdate();
        Game.clearLock();
        Game.stopTimer(unit.stats[20]);
        unit.stats[20] = -1;
        Game.restoreLock(unit.stats[21]);

        // Only in phase 15 does the player get a new action queued.
        if (phase == 15) {
            queueAction(0, Game.player);
        }
    }

    private static void startSegment(Unit unit, int node, int steps, int next, int override)
    {
        unit.stats[13] = next;
        int tx = Game.getPathValue(node, 0);
        approachTarget(unit, tx, steps, 4, override);
    }


    private static void spawnHitboxParticles(Unit unit)
    {
        int count = Game.hitboxCount(unit.sprite);

        for (int i = 0; i < count; i++) {
            int[]   box  = Game.hitbox(unit.sprite, i);
            box[0] += unit.sprite.x >> 14;
            box[1] += unit.sprite.y >> 14;

            Game.spawnParticle(box[0] << 14, box[1] << 14, 0, FRAME_BIAS);
        }
    }


    /** Units bound to a target (stats[27] >= 0) use their own animation set. */
    private static int mapStance(Unit unit, int base)
    {
        // Both 0 and 14 map to 44. Bases not listed pass through unchanged.
        if (unit.stats[27] < 0) { return base; }

        switch (base) {
            case 0:   return 44;
            case 2:   return 46;
            case 14:  return 44;
            case 16:  return 48;
            case 20:  return 52;
            case 24:  return 56;
            case 28:  return 60;
            case 32:  return 64;
            case 36:  return 68;
        }
        return base;
    }

    private static void setHolderState(Unit unit, int state)
    {
        unit.stats[15] = state;

        switch (state) {
            case 0:
                applyFrame(unit, 0);
                break;

            case 1:
                applyFrame(unit, 3);
                unit.stats[16] = pathDistance(unit);
                Game.playSound(16);
                break;

            case 2:
                applyFrame(unit, 1);
                break;

            case 3:
                applyFrame(unit, 2);
                unit.stats[16] = pathDistance(unit);
                // walkLevel and the phase are reset before the player is snapped onto the
                // selected entity.
                walkLevel = 0;
                initPhase();
                Game.player.sprite.x =
                        Game.anchors[unit.stats[10]].sprite.x;
                startSequence(0, 1, unit);
                break;
        }
    }


    private static int oppositeSide(Unit unit)
    {
        return unit.stats[8] == 0 ? 1 : 0;
    }

    private static int endNodeOf(Unit unit)
    {
        return Game.getPathValue(unit.stats[11], 2);
    }

    private static void applyFrame(Unit unit, int base)
    {
        int off = 0;
        // When stats[8] is 1, the variant four frames later is used.
        if (unit.stats[8] == 1) { off = 4; }
        unit.sprite.reset(base + off);
    }

    private static int pathDistance(Unit unit)
    {
        return Game.abs(Game.getPathValue(unit.stats[11], 0)
                - Game.getPathValue(endNodeOf(unit), 0));
    }

    /** Moves the selected entity one step; returns true once it reaches the goal. */
    private static boolean stepToward(Unit unit, boolean invert, int approach)
    {
        boolean done = false;
        int from  = invert ? unit.stats[11] : endNodeOf(unit);
        int to = invert ? endNodeOf(unit) : unit.stats[11];

        from  = Game.getPathValue(from,  0);
        to = Game.getPathValue(to, 0);

        int dt  = (int) Game.deltaTime;
        AnimatedSprite s = Game.anchors[unit.stats[10]].sprite;

        // The step is stats[16] * Game.deltaTime in fixed point, divided by approach.
        int step = (unit.stats[16] * dt << 14) / approach;

        if (from > to) { step = -step; }

        // A product of 0 or less means this step reaches or crosses the goal x in to, so x snaps
        // to it instead of overshooting. For example, with to = 50, x = 48 and a 3-unit step,
        // (2) * (-1) < 0.
        if ((to - (s.x >> 14)) * (to - ((s.x + step) >> 14)) <= 0) {
            s.setX(to);
            done = true;
        } else {
            s.x += step;
        }

        return done;
    }


    private static void setSpeedScale(Unit unit, int num, int den)
    {
        int scale = 0;
        if (num > 0 && den > 0) {
            // 1638400 is 100 << 14, so scale is about 100 * den / num. For example, num 2 and den
            // 1 give 50. Non-positive inputs give 0.
            scale = 1638400 / ((num << 14) / den);
        }
        Game.showFrameAfter(unit.sprite, scale);
    }

    private static boolean hasNoSegments(Unit unit)
    {
        return Game.hitboxCount(unit.sprite) <= 0;
    }

	/////////////////
	// CONSTANTS //
	///////////////

	static final int SWARM_IDLE = 0;
	static final int SWARM_MOVING = 1;
	static final int SWARM_ARRIVED = 2;
	static final int SWARM_BEATEN = 3;

	static final int POST_IDLE = 0;
	static final int POST_ORIGIN = 1;
	static final int POST_TARGET = 2;
	static final int POST_VACATED = 3;
	static final int POST_SETTLED = 4;
	static final int POST_DESTROYED = 5;

	static final int KIND_SWARM_LEADER = 86;
	static final int KIND_SWARM_FOLLOWER = 88;
	static final int KIND_EMITTER = 18;

	static final int TARGET_SPRITE_UNITS =

			1;

	static final int TARGET_PROP_UNITS =

			3;

	private static void setLeaderState(Unit unit, int state)
	{
		unit.stats[18] = state;

		switch (state)
		{
		case SWARM_IDLE:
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
		case SWARM_MOVING:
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
			moveSet = (9 - unit.stats[27]) + 1;
			// The previous destination becomes the new origin. A count of 2 sends the route back
			// to that same member, and 1 sends it to member 0.
			unit.stats[20] = unit.stats[21];

			if (unit.stats[27] == 2)
			{
				unit.stats[21] = unit.stats[20];

			} else if (unit.stats[27] == 1)
				unit.stats[21] = unit.stats[8];

			else
				unit.stats[21] = unit.stats[8 + pickRandomMember(unit)];

			routeStartX = Game.units[unit.stats[20]].sprite.x >> 14;
			routeStartY = (Game.units[unit.stats[20]].sprite.y >> 14) + 1;

			routeEndX = Game.units[unit.stats[21]].sprite.x >> 14;
			routeEndY = (Game.units[unit.stats[21]].sprite.y >> 14) + 1;
			computeRoute(unit);
			advanceRouteStep(unit, 0);

			setPostState(Game.units[unit.stats[21]], POST_TARGET);
			setPostState(Game.units[unit.stats[20]], POST_ORIGIN);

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
		case SWARM_ARRIVED:
			unit.stats[25] = Game.startTimer();

			setPostState(Game.units[unit.stats[21]], POST_ORIGIN);

			for (int slot = 37; slot <= 39; ++slot)
			{
				Game.removeEffect(unit.stats[slot]);
				unit.stats[slot] = -1;
			}

			break;

		case SWARM_BEATEN:
			if (unit.stats[6] > 0)
				Game.playSound(unit.stats[6]);

			break;
		}

	}

	private static void resetFrame(Unit unit)
	{
		unit.sprite.reset(0);

	}

	static void setFollower(Unit leader, int follower, int slot)
	{
		// Slot 0..6 fills the follower slots stats[30..36] that updateFollowers launches.
		leader.stats[30 + slot] = follower;
	}

	/**
	 * Every 150 ticks one more of the seven followers in stats[30..36] is launched. After the
	 * seventh, the timer is released and the origin post becomes vacated or a target depending
	 * on how many members are left.
	 */
	private static void updateFollowers(Unit unit)
	{
		if (unit.stats[28] >= 0)
		{

			if (Game.hasElapsed(unit.stats[28], 150))
			{
				int follower = unit.stats[30 + unit.stats[29]];

				setFollowerState(Game.units[follower], SWARM_MOVING);

				++unit.stats[29];

				if (unit.stats[29] >= 7)
				{
					Game.stopTimer(unit.stats[28]);
					unit.stats[28] = -1;

					if (unit.stats[27] > 2)
						setPostState(Game.units[unit.stats[20]], POST_VACATED);

					else
						setPostState(Game.units[unit.stats[20]], POST_TARGET);
				} else
					Game.resetTimer(unit.stats[28]);
			}
		} else if (unit.stats[29] > 0)
		{
			int busy = 0;

			for (int slot = 0; slot < 7 && busy == 0; ++slot)
				if (Game.units[unit.stats[30 + slot]].stats[5] == SWARM_MOVING)
					++busy;

			if (busy == 0)
			{
				unit.stats[29] = 0;

				setPostState(Game.units[unit.stats[21]], POST_SETTLED);
			}
		}
	}

	private static void flushRange(Unit unit, int from, int to)
	{
		Game.setParam(11, 6, 0);
		Game.enableFlag(2048);

		for (int index = from; index <= to; ++index)
			Game.setParam(11, index - from, unit.stats[index]);
	}

	private static void fillSlots(Unit unit, int from, int to, int value)
	{
		for (; from <= to; ++from)
			unit.stats[from] = Game.createEffect(0, 0, value, unit);

	}

	private static void planMove(Unit unit)
	{
		int count = 0;

		// Members are stats[8..16], nine in all; stats[27] becomes the number not yet destroyed.
		for (int slot = 8; slot <= 16; ++slot)
		{
			int member = unit.stats[slot];

			if (Game.units[member].stats[10] == POST_DESTROYED)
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
			unit.stats[21] = unit.stats[8 + pickRandomMember(unit)];

		unit.stats[24] = 0;
		unit.stats[19] = 0;
		moveSet = 0;
		// Unlike setLeaderState, this route starts at the unit's own tile with no one-row offset.
		routeStartX = unit.sprite.x >> 14;
		routeStartY = unit.sprite.y >> 14;

		routeEndX = Game.units[unit.stats[21]].sprite.x >> 14;
		routeEndY = (Game.units[unit.stats[21]].sprite.y >> 14) + 1;

		computeRoute(unit);
		advanceRouteStep(unit, 1);

		setPostState(Game.units[unit.stats[21]], POST_TARGET);

		for (int slot = 0; slot < 7; ++slot)
		{
			int member = unit.stats[30 + slot];
			Unit follower = Game.units[member];

			follower.stats[8] = 0;
			follower.stats[6] = 0;

			Game.aimAt(follower, firstWaypointX << 14, firstWaypointY << 14, 10, 11, 0);

			advanceRouteStep(follower, 0);
		}
	}

	/**
	 * Skips zero (skipped) steps from start on. Once all three columns are used, the route is over
	 * and the unit is released. Otherwise the step index goes into stats[19] for enemies and
	 * stats[6] for others.
	 */
	private static void advanceRouteStep(Unit unit, int start)
	{
		for (; start < 3 && actionTable[moveSet][start] == 0; ++start)
			;

		if (start >= 3)
		{
			if (unit.kind == KIND_SWARM_LEADER)
				setLeaderState(unit, SWARM_ARRIVED);
			else
				setFollowerState(unit, SWARM_ARRIVED);
		} else
		{
			if (unit.kind == KIND_SWARM_LEADER)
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
	private static int pickRandomMember(Unit unit)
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
		int baseX = (Game.player.sprite.x >> 14) - offsetX;
		int baseY = (Game.player.sprite.y >> 14) - offsetY;
		int width = Unit.width;
		int height = Unit.height;
		int count = Game.hitboxCount(unit.sprite);

		for (int index = 0; index < count; ++index)
		{
			int[] offsets = Game.hitbox(unit.sprite, index);

			// Each overlapping hit box calls damageHero again, so several overlaps act several
			// times in one scan.
			if (Game.intersects(baseX, baseY, width, height, (unit.sprite.x >> 14) + offsets[0],
					(unit.sprite.y >> 14) + offsets[1], offsets[2], offsets[3]))
				damageHero(Game.player, unit, Unit.getPower(unit, 0), Unit.direction, 0, 0);
		}
	}

	private static void computeRoute(Unit unit)
	{
		int fromX = routeStartX;
		int fromY = routeStartY;
		int toX = routeEndX;
		int toY = routeEndY;
		int dir;
		routeAngle = (dir = Game.angleOf(toX - fromX, toY - fromY) >> 14) << 14;
		unit.stats[26] = 0;

		// Column 0 decides the first waypoint. Entries 0 and 5 start at the route start, 3 offsets
		// it 140 to one side of the heading, and any other value offsets it 70.
		if (Unit.actionTable[moveSet][0] != 0
				&& Unit.actionTable[moveSet][0] != 5) {
			if (Unit.actionTable[moveSet][0] == 3) {
				firstWaypointX = Game.projectX(routeStartX, 140, 90 + dir);
				firstWaypointY = Game.projectY(routeStartY, 140, 90 + dir);
			} else {
				firstWaypointX = Game.projectX(routeStartX, 70, 90 + dir);
				firstWaypointY = Game.projectY(routeStartY, 70, 90 + dir);
			}
		} else {
			firstWaypointX = routeStartX;
			firstWaypointY = routeStartY;
		}

		// Column 2 decides the last waypoint: 0 ends on the target tile, 8 offsets it 140 to the
		// other side, and any other value offsets it 70.
		if (Unit.actionTable[moveSet][2] == 0) {
			lastWaypointX = routeEndX;
			lastWaypointY = routeEndY;
		} else if (Unit.actionTable[moveSet][2] == 8) {
			lastWaypointX = Game.projectX(toX, 140, dir - 90);
			lastWaypointY = Game.projectY(toY, 140, dir - 90);
		} else {
			lastWaypointX = Game.projectX(toX, 70, dir - 90);
			lastWaypointY = Game.projectY(toY, 70, dir - 90);
		}

		// The sprite is placed on the first waypoint before aimAt so the measured heading into
		// stats[22] and stats[23] starts there. When a first step exists, it is then put back at
		// the route start.
		unit.sprite.setPosition(firstWaypointX, firstWaypointY);

		Game.aimAt(unit, lastWaypointX << 14, lastWaypointY << 14, 22, 23, 0);

		lastLegSpeedX = unit.stats[22];
		lastLegSpeedY = unit.stats[23];

		if (Unit.actionTable[moveSet][0] != 0)
			unit.sprite.setPosition(routeStartX, routeStartY);
	}

	private static void stepToward(Unit unit, int limit, int scale, int origin, int base, int targetX, int targetY)
	{
		stepTowardScaled(unit, limit, scale, origin, base, 70, targetX, targetY);
	}

	private static void stepTowardScaled(Unit unit, int limit, int scale, int origin, int base, int factor, int targetX, int targetY)
	{
		int frameTime = (int) Game.deltaTime;
		// One frame's step in 14-bit fixed point: frameTime 40 gives 16384*100*40/1000 = 65536,
		// i.e. 4.0. The product overflows int once frameTime passes about 1310.
		int unitStep = (1 << 14) * 100 * frameTime / 1000;

		int valueSlot = 26;
		int frameSlot = 19;

		if (unit.kind == KIND_SWARM_FOLLOWER)
		{
			valueSlot = 9;
			frameSlot = 6;
		}

		unit.stats[valueSlot] += unitStep * scale;

		if (unit.stats[valueSlot] <= limit && unit.stats[valueSlot] >= -limit)
		{

			// Radius shrinks linearly from base toward base - factor as the accumulator nears the
			// limit. At half the limit with factor 70 it is base - 35.
			int radius = base - factor * (unit.stats[valueSlot] * 100 / limit) / 100;
			// Shift binds looser than addition, so this is (origin + stats[valueSlot]) >> 14,
			// turning the fixed-point sum back into a whole angle.
			int angle = origin + unit.stats[valueSlot] >> 14;
			int nx = Game.projectX(targetX, radius, angle);
			int ny = Game.projectY(targetY, radius, angle);

			unit.sprite.setPosition(nx, ny);

		} else
		{
			if (unit.stats[frameSlot] == 0)
				unit.sprite.setPosition(firstWaypointX, firstWaypointY);

			else
				unit.sprite.setPosition(routeEndX, routeEndY);

			advanceRouteStep(unit, unit.stats[frameSlot] + 1);

			unit.stats[valueSlot] = 0;
		}

	}

	private static void steer(Unit unit, int speedX, int speedY, int targetX, int targetY)
	{
		int flagSlot = 24;

		if (unit.kind == KIND_SWARM_FOLLOWER)
			flagSlot = 8;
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

			if (unit.kind == KIND_SWARM_LEADER)
				advanceRouteStep(unit, unit.stats[19] + 1);

			else
				advanceRouteStep(unit, unit.stats[6] + 1);

		} else
		{
			unit.sprite.x += moveX;
			unit.sprite.y += moveY;
		}
	}

	private static void setPostState(Unit unit, int state)
	{
		unit.stats[10] = state;

		switch (state)
		{
		case POST_IDLE:
			setSpriteFrame(unit, 12);
			break;

		case POST_ORIGIN:
		case POST_TARGET:
			if (unit.sprite.sequence == 15)

				setSpriteFrame(unit, 16);
			else
				setSpriteFrame(unit, 14);

			break;

		case POST_VACATED:
		case POST_SETTLED:
			setSpriteFrame(unit, 17);
			break;
		case POST_DESTROYED:
			setSpriteFrame(unit, 18);

			Unit savedUnit = Game.currentUnit;
			// currentUnit is cleared for the tile lookup and restored to whatever it held
			// afterward.
			Game.setCurrentUnit(null);

			int cellX = Game.toTileX(unit.sprite.x >> 14);
			int cellY = Game.toTileY(unit.sprite.y >> 14);

			// clear bit 3 of every tile under the unit's footprint
			for (int dx = 0; dx < unit.stats[8]; ++dx)
				for (int dy = -unit.stats[9]; dy < 0; ++dy)
				{
					if (cellX + dx >= 0 && cellY + dy >= 0 && cellX + dx < Game.tileFlags.length && cellY + dy < Game.tileFlags[cellX + dx].length)
						Game.tileFlags[cellX + dx][cellY + dy] &= ~(1 << 3);
				}

			Game.setCurrentUnit(savedUnit);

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

	private static void setFollowerState(Unit unit, int state)
	{
		unit.stats[5] = state;

		switch (state)
		{
		case SWARM_IDLE:
			resetFrame(unit);

			for (int slot = 12; slot <= 12; ++slot)
				unit.stats[slot] = -1;

			break;

		case SWARM_MOVING:

			unit.stats[8] = 0;
			unit.stats[6] = 0;
			unit.stats[9] = 0;
			unit.sprite.setPosition(routeStartX, routeStartY);

			advanceRouteStep(unit, 0);

			if (unit.stats[12] == -1)
				fillSlots(unit, 12, 12, 11);

			break;

		case SWARM_ARRIVED:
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
		int span = (bounds = Game.getSpriteBounds(unit.sprite.sheet, unit.stats[4]))[2] - bounds[0] << 14;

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
		// Only active emitters (stats[10] == 1) count. Their box is centred on the sprite with half-sizes
		// stats[1] and stats[2] and is tested against a 240 by 320 view at the camera.
		if (unit.kind == KIND_EMITTER && unit.stats[10] == 1)
			return Game.intersects((unit.sprite.x >> 14) - unit.stats[1],
							 (unit.sprite.y >> 14) - unit.stats[2],
							 unit.stats[1] << 1,
							 unit.stats[2] << 1,
							 Game.cameraX >> 14,
							 Game.cameraY >> 14,
							 Config.screenWidth, Config.screenHeight);

		return false;
	}

	static void spawnUnit(int id, int targetKind, int effect, int x, int y, int slot, int flag)
	{
		int[] values = new int[7];

		values[0] = effect;
		values[5] = 1;
		values[1] = 1;
		values[2] = 1;

		// Any other kind keeps target list 0, the same as 16.
		switch (targetKind)
		{
		case 10:
			values[3] = TARGET_SPRITE_UNITS;
			break;
		case 5:
			values[3] = 2;
			break;
		case 15:
			values[3] = TARGET_PROP_UNITS;
			break;
		case 16:
			values[3] = 0;
			break;
		}

		values[4] = id;

		createUnit(id, KIND_EMITTER, x, y, values, slot, flag);
	}

	static void createUnit(int frame, int kind, int x, int y, int[] values, int slot, int flag)
	{
		// Five spare slots follow the given values. Values need at least seven entries so that
		// slot 11 exists.
		int[] stats = new int[values.length + 5];

		System.arraycopy(values, 0, stats, 0, values.length);

		stats[7] = -1;
		stats[11] = flag;

		Game.spawnedUnits[slot] = new Unit(frame, kind, x, y, stats);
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

			// stats[4] arrives as a target frame id and becomes an index into the target list
			// in stats[3]. If no frame matches, the id is kept.
			if ((targetId = unit.stats[4]) >= 0)
			{
				switch (unit.stats[3])
				{
				case TARGET_SPRITE_UNITS:
					for (int index = 0; index < Game.spriteUnits.length; ++index)
						if (Game.spriteUnits[index].frame == targetId)
						{
							unit.stats[4] = index;

							break;
						}

					break;
				case 2:
					for (int index = 0; index < Game.enemyUnits.length; ++index)
						if (Game.enemyUnits[index].frame == targetId)
						{
							unit.stats[4] = index;

							break;
						}

					break;
				case TARGET_PROP_UNITS:
					for (int index = 0; index < Game.propUnits.length; ++index)
						if (Game.propUnits[index].frame == targetId)
						{
							unit.stats[4] = index;

							break;
						}

					break;
				case 0:
					for (int index = 0; index < Game.switchUnits.length; ++index)
						if (Game.switchUnits[index].frame == targetId)
						{
							unit.stats[4] = index;

							break;
						}

					break;
				}

				Unit target;

				// stats[3] must be 0 to 3 here, since resolveTarget gives null for any other list.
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
			case TARGET_SPRITE_UNITS:
				return Game.spriteUnits[unit.stats[4]];
			case 2:
				return Game.enemyUnits[unit.stats[4]];
			case TARGET_PROP_UNITS:
				return Game.propUnits[unit.stats[4]];
			case 0:
				return Game.switchUnits[unit.stats[4]];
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
		case 1:
			if (unit.stats[7] >= 0)
				Game.finishEffect(unit.stats[7]);

			unit.stats[7] = -1;
			unit.stats[5] = 0;

			break;
		}
	}

	static void applyView(Unit unit, boolean sideView)
	{
		if (sideView)
		{
			Unit.collisionMask = 169 * 10;
			Unit.width = unit.stats[10] << 4;
			Unit.height = unit.stats[9] << 4;
			// Width is in cells of 16, so a value of 3 gives 48 and an x anchor of 24. This branch
			// anchors at the bottom, while the other centres vertically.
			Unit.offsetX = Unit.width >> 1;
			Unit.offsetY = Unit.height;
		} else
		{
			Unit.collisionMask = 9978;
			Unit.width = unit.stats[8] << 4;
			Unit.height = unit.stats[7] << 4;
			Unit.offsetX = Unit.width >> 1;
			Unit.offsetY = Unit.height >> 1;
		}
	}

	static void setHandle(int handle)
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
		int elapsed = -1;

		if (heldSlot >= 0)
			elapsed = Game.timerValue(heldSlot);

		return elapsed;
	}

    /*
     * Per-frame control of whichever unit Game.currentUnit is. All movement state is static and
     * shared, so it describes that one unit and not any particular Unit instance. Positions are 14-bit
     * fixed point: x >> 14 is a pixel, and setX/setY take pixels.
     */
    /**
     * Runs one frame for self. It places the unit, lets handleState run, then moves it: by speed
     * in most phases, or ballistically in phase 25 and in phase 7 with slot 8. Next come the
     * per-phase rules for Game.mode 0 or 2, then riders, the clip rectangle and the lock release.
     * Any other mode skips the per-phase rules. Always returns false.
     */
    static boolean advance(Unit self) {
        Game.placeUnit(self, stage, phase);
        handleState(Game.currentUnit, Game.unitList, Game.unitCount);

        Unit actor = Game.currentUnit;

        Unit[] unitList = Game.unitList;

        int unitTotal = Game.unitCount;
        AnimatedSprite unitSprite = actor.sprite;

        // Position before moving; riders are shifted by the difference afterwards.
        int prevX = unitSprite.x;
        int prevY = unitSprite.y;
        int moveSpeed = heroSpeed;
        int dirFlags = direction;
        // These phases steer by moveDirection, phase 13 by altDirection, and the rest by direction.
        if (phase == 0 || phase == 1 || phase == 2 || phase == 19 || phase == 23 || phase == 3) {
            dirFlags = moveDirection;
        }

        if (phase == 13) {
            dirFlags = altDirection;
        }

        // In phase 20 a negative heroSpeed means moving backwards: the magnitude is used and the
        // direction is flipped.
        if (phase == 20) {
            if (moveSpeed < 0) {
                moveSpeed = -moveSpeed;
                dirFlags = Game.oppositeDirection(dirFlags);
            }
        }

        // Phase 25, and phase 7 while currentMove is 8, take the ballistic branch below instead.
        if (phase != 25 && (currentMove != 8 || phase != 7)) {

            int dt = (int) Game.deltaTime;
            // Bit 0x10 of collisionMask is clear while the unit's box touches a tile with flag 16 and
            // set otherwise, for every collision check made this frame.
            if (overlapsTilesIn(Game.currentUnit, 16)) {
                collisionMask &= ~0x10;
            } else if ((collisionMask & 0x10) == 0) {
                collisionMask |= 0x10;
            }

            dirty = false;

            if (moveSpeed != 0) {
                // Example: heroSpeed 1310720 (80 px/s) over 50 ms gives 65536, i.e. 4 px. amount * dt
                // must stay within int range; at 1310720 that holds for dt up to 1638 ms.
                int remain = (moveSpeed * dt) / 1000;
                // Move in steps of at most 131072 so collisions are checked along the way.
                while (remain > 0) {
                    int m;
                    // 131072 is 8 << 14, i.e. 8 px per step.
                    if (remain > 131072) {
                        m = 131072;
                        remain -= m;
                    } else {
                        m = remain;
                        remain = 0;
                    }

                    int bits = 0;
                    if (phase == 9) {
                        Unit mover = Game.currentUnit;
                        int flagsNow = direction;
                        if ((flagsNow & 0x1418) != 0) {
                            // When the default direction is vertical, only currentX advances along
                            // the arc and the sprite's x is left in place.
                            int pinned = (moveDirection & 0x4004) != 0 ? 1 : 0;
                            int deviationX;
                            if ((flagsNow & 0x1010) != 0) {
                                // Travel is clamped so that currentX never passes arcWidth pixels
                                // beyond the start. The last step is shortened to land exactly on
                                // the end.
                                if (currentX + m > dragStartX + (arcWidth << 14)) {
                                    m = dragStartX + (arcWidth << 14) - currentX;
                                }
                                currentX += m;
                                if (pinned == 0) {
                                    mover.sprite.x += m;
                                }
                                // deviationX is measured from the middle of the span: -arcWidth/2
                                // at the start, 0 at the midpoint, +arcWidth/2 at the end.
                                deviationX = (currentX >> 14) - ((dragStartX >> 14) + (arcWidth >> 1));
                                bits = 0x1010;
                            } else {
                                if (currentX - m < dragStartX - (arcWidth << 14)) {
                                    m = currentX - (dragStartX - (arcWidth << 14));
                                }
                                currentX -= m;
                                if (pinned == 0) {
                                    mover.sprite.x -= m;
                                }
                                deviationX = (dragStartX >> 14) - (arcWidth >> 1) - (currentX >> 14);
                                bits = 0x408;
                            }

                            int travelled = Game.abs(currentX - dragStartX) >> 14;
                            // The reported direction is up for the first half of the span and down
                            // after it. A pinned unit always reports down.
                            if (pinned == 0 && travelled <= (arcWidth >> 1)) {
                                bits |= 0x102;
                            } else {
                                bits |= 0x4004;
                            }

                            // Parabolic arc over the travel distance.
                            if (travelled < arcWidth) {
                                // Dividing by arcWidth² before the second multiply keeps the
                                // product in int range. Example: arcWidth 64, arcHeight 32
                                // gives 0 at either end and -524288 (32 px up) at the midpoint.
                                // The peak height is arcHeight pixels.
                                int adjust = ((deviationX * (arcHeight << 2)) << 14) / (arcWidth * arcWidth) * deviationX - (arcHeight << 14);
                                mover.sprite.y = dragStartY + adjust;
                                // The arc never dips below the starting height.
                                if (mover.sprite.y > dragStartY) {
                                    mover.sprite.y = dragStartY;
                                }
                            } else {
                                mover.sprite.y = dragStartY;
                            }
                        } else if ((flagsNow & 0x102) != 0) {
                            mover.sprite.y -= m;
                            currentX -= m;
                            bits = 0x102;
                        } else {
                            mover.sprite.y += m;
                            currentX += m;
                            bits = 0x4004;
                        }
                    } else if (phase == 22) {
                        Unit mover = Game.currentUnit;
                        bits = 0;
                        // Phase 22 only moves in substate 1.
                        if (subPhase == 1) {
                            if (Game.mode == 2) {
                                int deviationX;
                                int baseBits;
                                // The same span as phase 9, mirrored vertically: the unit dips
                                // below dragStartY and is clamped so it never rises above it.
                                if ((dirFlags & 0x1010) != 0) {
                                    if (currentX + m > dragStartX + (arcWidth << 14)) {
                                        m = dragStartX + (arcWidth << 14) - currentX;
                                    }
                                    currentX += m;
                                    mover.sprite.x += m;
                                    deviationX = (currentX >> 14) - ((dragStartX >> 14) + (arcWidth >> 1));
                                    baseBits = 0x1010;
                                } else {
                                    if (currentX - m < dragStartX - (arcWidth << 14)) {
                                        m = currentX - (dragStartX - (arcWidth << 14));
                                    }
                                    currentX -= m;
                                    mover.sprite.x -= m;
                                    deviationX = (dragStartX >> 14) - (arcWidth >> 1) - (currentX >> 14);
                                    baseBits = 0x408;
                                }

                                int travelled = Game.abs(currentX - dragStartX) >> 14;
                                // Down for the first half of the span, up after it, the opposite
                                // of phase 9.
                                if (travelled <= (arcWidth >> 1)) {
                                    bits = baseBits | 0x4004;
                                } else {
                                    bits = baseBits | 0x102;
                                }

                                if (travelled < arcWidth) {
                                    int adjust = ((deviationX * (arcHeight << 2)) << 14) / (arcWidth * arcWidth) * deviationX - (arcHeight << 14);
                                    mover.sprite.y = dragStartY - adjust;
                                    if (mover.sprite.y < dragStartY) {
                                        mover.sprite.y = dragStartY;
                                    }
                                } else {
                                    mover.sprite.y = dragStartY;
                                }
                            } else {
                                // Outside mode 2 the unit heads straight for a point 8 px
                                // beyond the aim point, set back by the unit's own size and offset
                                // on the side it faces.
                                int posX = mover.sprite.x >> 14;
                                int posY = mover.sprite.y >> 14;
                                int destX = hookX;
                                int destY = hookY;

                                if ((dirFlags & 0x1010) != 0) {
                                    destX = destX - 8 - width + offsetX;
                                } else if ((dirFlags & 0x408) != 0) {
                                    destX = destX + 8 + offsetX;
                                } else if ((dirFlags & 0x4004) != 0) {
                                    destY = destY - 8 - height + offsetY;
                                } else if ((dirFlags & 0x102) != 0) {
                                    destY = destY + 8 + offsetY;
                                }

                                int deltaX = destX - posX;
                                int deltaY = destY - posY;
                                int sum = Game.abs(deltaX) + Game.abs(deltaY);
                                if (sum > 0) {
                                    // The step is split in proportion to each axis's share of the
                                    // Manhattan distance. Example: m = 131072 with deltas 30 and
                                    // 10 gives 98304 on x and 32768 on y.
                                    int stepX = (m * deltaX) / sum;
                                    int stepY = (m * deltaY) / sum;

                                    mover.sprite.x += stepX;
                                    mover.sprite.y += stepY;

                                    int newDiffX = destX - (mover.sprite.x >> 14);
                                    int newDiffY = destY - (mover.sprite.y >> 14);
                                    // Snap onto the destination once it has been passed.
                                    if (deltaX * newDiffX <= 0 && deltaY * newDiffY <= 0) {
                                        mover.sprite.setX(destX);
                                        mover.sprite.setY(destY);
                                    }

                                    // The direction bits follow the actual step signs, so a step
                                    // that is zero on an axis reports nothing for that axis.
                                    if (stepX > 0) {
                                        bits = 0x1010;
                                    } else if (stepX < 0) {
                                        bits = 0x408;
                                    }

                                    if (stepY > 0) {
                                        bits |= 0x4004;
                                    } else if (stepY < 0) {
                                        bits |= 0x102;
                                    }
                                }
                            }
                        }
                    } else {
                        int step = m;
                        // Diagonal moves are scaled by about 1/sqrt(2).
                        if (dirFlags == 0x50A || dirFlags == 0x1112 || dirFlags == 0x440C || dirFlags == 0x5014) {
                            // Example: m = 131072 gives step 92672.
                            step = (m * 724) >> 10;
                        }

                        // Up wins over down and left over right when a mask holds both.
                        if ((dirFlags & 0x102) != 0) {
                            unitSprite.y -= step;
                            bits |= 0x102;
                        } else if ((dirFlags & 0x4004) != 0) {
                            unitSprite.y += step;
                            bits |= 0x4004;
                        }

                        if ((dirFlags & 0x408) != 0) {
                            unitSprite.x -= step;
                            bits |= 0x408;
                        } else if ((dirFlags & 0x1010) != 0) {
                            unitSprite.x += step;
                            bits |= 0x1010;
                        }
                    }

                    // Samples along the unit's width every 16 px, at 8 px below its bottom. At the
                    // first sample that is not a wall, it snaps x so the leading side lines up
                    // with the cell from Game.cellTop.
                    if (phase == 10 && subPhase == 7) {
                        Unit mover = Game.currentUnit;
                        int baseX = (mover.sprite.x >> 14) - offsetX;
                        int yCheck = (mover.sprite.y >> 14) - offsetY + height + 8;
                        for (int offset = 0; offset <= width; offset += 16) {
                            int sampleX = baseX + offset;
                            if (!Game.isWallAt(sampleX, yCheck, 512)) {
                                int col = Game.toTileX(sampleX);
                                int snapped = Game.fromTileX(col);
                                if ((direction & 0x1010) != 0) {
                                    mover.sprite.setX(snapped - (width - offsetX));
                                } else if ((direction & 0x408) != 0) {
                                    mover.sprite.setX(snapped + 16 + offsetX);
                                }
                                break;
                            }
                        }
                    } else if (phase == 21 && subPhase == 7) {
                        Unit mover = Game.currentUnit;
                        int curX = mover.sprite.x >> 14;
                        int curY = mover.sprite.y >> 14;
                        boolean movedGoal = false;
                        // Travel stops 16 px past the anchor along the direction held, and dirty
                        // marks that the stop happened.
                        if ((dirFlags & 0x1010) != 0) {
                            if (curX >= anchorX + 16) {
                                mover.sprite.setX(anchorX + 16);
                                movedGoal = true;
                            }
                        } else if ((dirFlags & 0x408) != 0) {
                            if (curX <= anchorX - 16) {
                                mover.sprite.setX(anchorX - 16);
                                movedGoal = true;
                            }
                        } else if ((dirFlags & 0x4004) != 0) {
                            if (curY >= anchorY + 16) {
                                mover.sprite.setY(anchorY + 16);
                                movedGoal = true;
                            }
                        } else if ((dirFlags & 0x102) != 0) {
                            if (curY <= anchorY - 16) {
                                mover.sprite.setY(anchorY - 16);
                                movedGoal = true;
                            }
                        }

                        if (movedGoal) {
                            dirty = true;
                        }

                    } else {
                        boolean overlapping = overlapsTiles(Game.currentUnit);
                        // Phase 14 never resolves overlaps here. Its own rules below limit how far
                        // it can travel.
                        if (overlapping && phase != 14) {
                            dirty = true;
                            resolveMovement(Game.currentUnit, bits, false);
                        } else {
                            Unit edgeUnit = Game.currentUnit;
                            // When not overlapping in mode 2, these phases align x to the
                            // edge found by Game.scanEdge whenever nothing is under the
                            // unit.
                            if (Game.mode == 2
                                    && (phase == 7 || phase == 3 || phase == 1 && keysToDirection(Game.inputPrev & 0xF79E) == 0 || phase == 18 && stage != 0)
                                    && Game.hasNoFloor(edgeUnit, offsetX, offsetY, width, height, collisionMask)) {
                                Unit aligned = Game.currentUnit;
                                int left = (aligned.sprite.x >> 14) - offsetX;
                                int top = (aligned.sprite.y >> 14) - offsetY;
                                if ((dirFlags & 0x1010) != 0) {
                                    int edge = Game.scanEdge(left + width - 16, top + height, true, false, false) + 16;
                                    aligned.sprite.setX(edge - width + offsetX);
                                } else if ((dirFlags & 0x408) != 0) {
                                    int edge = Game.scanEdge(left + 16, top + height, true, true, false);
                                    aligned.sprite.setX(edge + offsetX);
                                }
                            }
                        }
                    }

                }
            }

            int elapsed = (int) Game.deltaTime;
            switch (phase) {
                case 1:
                case 2:
                    // walkLevel only rises while below 3, and it rises at most once per frame.
                    if (walkLevel < 3) {
                        // Both sides are in fixed point: the distance / 16 is compared with the
                        // cell count << 14. Example: at walkLevel 0, 32 px from the anchor is
                        // enough.
                        if (Game.abs(anchorX - actor.sprite.x) / 16 >= (levelCells[walkLevel] << 14)
                                || Game.abs(anchorY - actor.sprite.y) / 16 >= (levelCells[walkLevel] << 14)) {
                            walkLevel++;
                            initPhase();
                            if (phase == 1 && walkLevel == 2) {
                                queueAction(2, actor);
                            }
                        }
                    }
                    break;
                case 3:
                    // Slows by 320 px/s each second (5242880 = 320 << 14), never below zero, and
                    // drops walkLevel one level per frame while the speed is under that level's
                    // threshold.
                    heroSpeed -= (5242880 * elapsed) / 1000;
                    if (heroSpeed < 0) {
                        heroSpeed = 0;
                    }
                    if ((levelSpeeds[walkLevel] << 14) > heroSpeed && walkLevel > 0) {
                        walkLevel--;
                    }
                    break;
                case 7:
                    // speedDecay is subtracted per second, and the result never goes below zero.
                    heroSpeed -= (speedDecay * elapsed) / 1000;
                    if (heroSpeed <= 0) {
                        heroSpeed = 0;
                    }
                    break;
                case 13:
                    // Only for subPhase 0, 1 and 3 (bits of 0x00B). Slows by 256 px/s each second.
                    if ((0x00B & (1 << subPhase)) != 0) {
                        heroSpeed -= (4194304 * elapsed) / 1000;
                        if (heroSpeed < 0) {
                            heroSpeed = 0;
                        }
                    }
                    break;
                case 20:
                    // In phase 20, heroSpeed is zeroed on animationStep 0 unless sequenceState is 4 or 5.
                    switch (animationStep) {
                        case 0:
                            switch (sequenceState) {
                                case 4:
                                case 5:
                                    break;
                                default:
                                    heroSpeed = 0;
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }


        } else {
            int speedX = velocityX;
            int speedY = velocityY;
            int accX = accelX;
            int accY = accelY;
            int elapsed = (int) Game.deltaTime;
            // scale is the frame time in seconds, shifted left by 14. Example: 50 ms gives 819.
            int scale = (elapsed << 14) / 1000;
            if (speedX != 0 || speedY != 0) {
                dirty = false;
                // Distance = v·t + a·t²/2 in fixed point. Example: speed 1638400 (100 px/s) over
                // 50 ms gives 100 * 819 = 81900, about 5 px.
                int moveX = ((speedX >> 14) * scale + (((accX >> 14) * scale) >> 1) * elapsed / 1000);
                int moveY = ((speedY >> 14) * scale + (((accY >> 14) * scale) >> 1) * elapsed / 1000);
                // Split into steps of at most 8 px per axis. Collisions are resolved after each
                // step with the bits for the directions still moving.
                while (moveX != 0 || moveY != 0) {
                    int bits = 0;
                    int maxStep = 131072;
                    int horizontal = 0;
                    if (moveX > 0) {
                        bits = 0x1010;
                        if (moveX >= maxStep) {
                            horizontal = maxStep;
                            moveX -= maxStep;
                        } else {
                            horizontal = moveX;
                            moveX = 0;
                        }
                    } else if (moveX < 0) {
                        bits = 0x408;
                        if (moveX <= -maxStep) {
                            horizontal = -maxStep;
                            moveX += maxStep;
                        } else {
                            horizontal = moveX;
                            moveX = 0;
                        }
                    }
                    int vertical = 0;
                    if (moveY > 0) {
                        bits |= 0x4004;
                        if (moveY >= maxStep) {
                            vertical = maxStep;
                            moveY -= maxStep;
                        } else {
                            vertical = moveY;
                            moveY = 0;
                        }
                    } else if (moveY < 0) {
                        bits |= 0x102;
                        if (moveY <= -maxStep) {
                            vertical = -maxStep;
                            moveY += maxStep;
                        } else {
                            vertical = moveY;
                            moveY = 0;
                        }
                    }
                    actor.sprite.x += horizontal;
                    actor.sprite.y += vertical;
                    if (overlapsTiles(actor)) {
                        dirty = true;
                        resolveMovement(actor, bits, false);
                    }
                }
            } else {
                // Even without motion, dirty reports whether the unit currently overlaps anything.
                dirty = overlapsTiles(actor);
            }
            elapsed = (int) Game.deltaTime;
            int oldSpeedX = velocityX;
            int oldSpeedY = velocityY;
            // Speeds are updated after the move, so this frame's acceleration only affects the
            // next frame's distance.
            velocityX += (accelX / 1000) * elapsed;
            velocityY += (accelY / 1000) * elapsed;
            // Acceleration stops a speed at zero instead of reversing it.
            if (oldSpeedX > 0 && velocityX < 0 || oldSpeedX < 0 && velocityX > 0) {
                velocityX = 0;
            }
            if (oldSpeedY > 0 && velocityY < 0 || oldSpeedY < 0 && velocityY > 0) {
                velocityY = 0;
            }
            switch (phase) {
                case 25:
                    // Only downward y speed is capped. Upward speed is not limited here.
                    if (velocityY > 3276800) {
                        velocityY = 3276800;
                    }
                    if (velocityX > 3276800) {
                        velocityX = 3276800;
                    } else if (velocityX < -3276800) {
                        velocityX = -3276800;
                    }
                    break;
                default:
                    break;
            }
        }
        int offX = offsetX;
        int offY = offsetY;
        int hitW = width;
        int hitH = height;
        int side = direction;
        // A carried unit is kept against the actor's leading edge. subPhase 7 uses the opposite
        // side, and stats[2] or stats[3] are counted in 16-px cells.
        if (activeUnit != null && (subPhase == 5 || subPhase == 7)) {
            if (subPhase == 7) {
                side = oppositeKey(side);
            }
            if ((side & 0x1010) != 0) {
                activeUnit.sprite.setX(((actor.sprite.x >> 14) - offX) + hitW);
            } else if ((side & 0x408) != 0) {
                activeUnit.sprite.setX(((actor.sprite.x >> 14) - offX) - ((activeUnit.stats[2] << 4)));
            } else if ((side & 0x4004) != 0) {
                activeUnit.sprite.setY(((actor.sprite.y >> 14) - offY) + hitH);
            } else if ((side & 0x102) != 0) {
                activeUnit.sprite.setY(((actor.sprite.y >> 14) - offY) - ((activeUnit.stats[3] << 4)));
            }
        }
        if (Game.mode == 0) {
            int keyDir = keysToDirection(Game.inputHeld & 0xF79E);
            int keyDirPressed = keysToDirection(Game.inputPressed & 0xF79E);
            // wallContactFrame keeps the sprite's frame from when hitsWall first held and is cleared
            // as soon as it no longer does.
            if (Game.hitsWall(actor.sprite.x >> 14, actor.sprite.y >> 14, direction, 0, 0, 0, 0)) {
                if (wallContactFrame < 0) {
                    wallContactFrame = Game.frameIndexOf(actor.sprite);
                }
            } else {
                wallContactFrame = -1;
            }

            switch (phase) {
                case 0:
                    handleTurn(actor, unitList, unitTotal, keyDir, keyDirPressed);
                    break;
                case 1: {
                    if (keyDir == 0) {
                        queueAction(0, actor);
                    } else if (moveDirection != keyDir) {
                        setInput(keyDir);
                        updateSpriteFrame(actor.sprite, -1);
                    }
                    // dirty here means the last step hit something. The anchor is moved to the
                    // blocked position so the walk distance in phases 1 and 2 counts from there.
                    if (dirty) {
                        anchorX = actor.sprite.x;
                        anchorY = actor.sprite.y;
                        int left = (actor.sprite.x >> 14) - offsetX;
                        int top = (actor.sprite.y >> 14) - offsetY;
                        int right = left + width;
                        int bottom = top + height;
                        // Slide around a corner when only one side of the unit is blocked.
                        switch (moveDirection) {
                            case 0x102: {
                                boolean solidLeft = Game.hasTileFlag(left, top - 1, collisionMask);
                                boolean solidRight = Game.hasTileFlag(right - 1, top - 1, collisionMask);
                                if (solidLeft && !solidRight) {
                                    moveDirection |= 0x1010;
                                } else if (solidRight && !solidLeft) {
                                    moveDirection |= 0x408;
                                }
                                break;
                            }
                            case 0x408: {
                                boolean solidTop = Game.hasTileFlag(left - 1, top, collisionMask);
                                boolean solidBottom = Game.hasTileFlag(left - 1, bottom - 1, collisionMask);
                                if (solidTop && !solidBottom) {
                                    moveDirection |= 0x4004;
                                } else if (solidBottom && !solidTop) {
                                    moveDirection |= 0x102;
                                }
                                break;
                            }
                            case 0x1010: {
                                boolean solidTop = Game.hasTileFlag(right, top, collisionMask);
                                boolean solidBottom = Game.hasTileFlag(right, bottom - 1, collisionMask);
                                if (solidTop && !solidBottom) {
                                    moveDirection |= 0x4004;
                                } else if (solidBottom && !solidTop) {
                                    moveDirection |= 0x102;
                                }
                                break;
                            }
                            case 0x4004: {
                                boolean solidLeft = Game.hasTileFlag(left, bottom, collisionMask);
                                boolean solidRight = Game.hasTileFlag(right - 1, bottom, collisionMask);
                                if (solidLeft && !solidRight) {
                                    moveDirection |= 0x1010;
                                } else if (solidRight && !solidLeft) {
                                    moveDirection |= 0x408;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    break;
                }
                case 2:
                    if (isPathBlocked(actor)) {
                        beginMove(actor, direction, 96, 64);
                    } else {
                        tryAction(actor, keyDir);
                    }
                    break;
                case 7:
                    chooseAction(actor, unitList, unitTotal);
                    break;
                case 9: {
                    int subState = subPhase;
                    // Horizontal arcs measure progress from dragStartX, vertical ones from
                    // dragStartY.
                    boolean horizontal = (direction & 0x1418) != 0;
                    int refX = horizontal ? dragStartX : dragStartY;
                    int travelled = Game.abs(currentX - refX) >> 14;
                    switch (subState) {
                        case 0:
                            if (actor.sprite.checkFinished()) {
                                setSubPhase(2, actor, true);
                                setGauge(arcWidth);
                            }
                            break;
                        case 2:
                            if (travelled >= (arcWidth >> 1)) {
                                setSubPhase(4, actor, true);
                            }
                            break;
                        case 4:
                            if (actor.sprite.checkFinished()) {
                                setSubPhase(5, actor, true);
                            }
                            break;
                        case 5:
                            if (travelled >= arcWidth) {
                                handleCollision(actor, true);
                            }
                            break;
                        case 6:
                            if (actor.sprite.checkFinished()) {
                                queueAction(0, actor);
                            }
                            break;
                        default:
                            break;
                    }
                    if (phase == 9 && subPhase != 0 && subPhase != 6) {
                        handleCollision(actor, false);
                    }
                    break;
                }
                case 13:
                    checkAnimationPlaying(actor);
                    break;
                case 14: {
                    int posX = actor.sprite.x >> 14;
                    int posY = actor.sprite.y >> 14;
                    switch (direction) {
                        case 0x102:
                            // dashDistance is the most pixels the unit may travel from its anchor.
                            // Past that it is set back to exactly that distance, and control
                            // returns to phase 0.
                            if ((anchorY >> 14) - posY > dashDistance) {
                                actor.sprite.y = anchorY - (dashDistance << 14);
                                queueAction(0, actor);
                            }
                            break;
                        case 0x408:
                            if ((anchorX >> 14) - posX > dashDistance) {
                                actor.sprite.x = anchorX - (dashDistance << 14);
                                queueAction(0, actor);
                            }
                            break;
                        case 0x1010:
                            if (posX - (anchorX >> 14) > dashDistance) {
                                actor.sprite.x = anchorX + (dashDistance << 14);
                                queueAction(0, actor);
                            }
                            break;
                        case 0x4004:
                            if (posY - (anchorY >> 14) > dashDistance) {
                                actor.sprite.y = anchorY + (dashDistance << 14);
                                queueAction(0, actor);
                            }
                            break;
                        default:
                            break;
                    }
                    if (phase == 14 && isOnPassableTile(actor.sprite)) {
                        queueAction(6, actor);
                    }
                    break;
                }
                case 17:
                    switch (subPhase) {
                        case 0:
                            // Holding input: 400 ms advances to substate 1, and releasing first
                            // cancels. The animation speed follows the held time.
                            if (Game.hasElapsed(heldSlot, 400)) {
                                setSubPhase(1, actor, true);
                            } else if (Game.inputHeld == 0) {
                                queueAction(0, actor);
                                popSlot();
                            } else {
                                Game.showFrameAfter(actor.sprite, Game.timerValue(heldSlot));
                            }
                            break;
                        case 1:
                            // Held for 1000 ms in substate 1 a slot is pushed. Releasing earlier
                            // starts a move instead.
                            if (Game.hasElapsed(heldSlot, 1000)) {
                                setSubPhase(2, actor, true);
                                pushSlot();
                                Game.showFrameAfter(actor.sprite, 400);
                            } else if (Game.inputHeld == 0) {
                                beginMove(actor, direction, 96, 64);
                            }
                            break;
                        case 2:
                            // Substate 2 slows back down over 400 ms and then pops the slot pushed
                            // above.
                            if (Game.hasElapsed(heldSlot, 400)) {
                                queueAction(0, actor);
                                popSlot();
                            } else {
                                Game.showFrameAfter(actor.sprite, 400 - Game.timerValue(heldSlot));
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 19:
                    handleTurn(actor, unitList, unitTotal, keyDir, keyDirPressed);
                    checkFinishState19(actor);
                    break;
                case 20:
                    updateSequence(actor);
                    break;
                case 21:
                    handleInput(actor, keyDir);
                    break;
                case 22: {
                    switch (subPhase) {
                        case 0:
                            advanceTimer(actor);
                            break;
                        case 1: {
                            int posX = actor.sprite.x >> 14;
                            int posY = actor.sprite.y >> 14;
                            int destX = hookX;
                            int destY = hookY;
                            if ((direction & 0x1010) != 0) {
                                destX = destX - 8 - width + offsetX;
                            } else if ((direction & 0x408) != 0) {
                                destX = destX + 8 + offsetX;
                            } else if ((direction & 0x4004) != 0) {
                                destY = destY - 8 - height + offsetY;
                            } else if ((direction & 0x102) != 0) {
                                destY = destY + 8 + offsetY;
                            }
                            // Arrival is exact pixel equality with the same target that the phase
                            // 22 movement snaps to.
                            if (posX == destX && posY == destY) {
                                reset();
                                if (isOnPassableTile(actor.sprite)) {
                                    queueAction(6, actor);
                                } else {
                                    queueAction(0, actor);
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 23:
                    handleTurn(actor, unitList, unitTotal, keyDir, keyDirPressed);
                    checkFinishState23(actor);
                    break;
                case 24:
                    updateTurn(actor, keyDirPressed, unitList, unitTotal);
                    break;
                default:
                    handleOtherPhases(actor, unitList, unitTotal);
                    break;
            }
        } else if (Game.mode == 2) {
            int keyDir = keysToDirection(Game.inputHeld & 0xF79E);
            int keyDirPressed = keysToDirection(Game.inputPressed & 0xF79E);
            switch (phase) {
                case 0:
                    updateUnit(actor, unitList, unitTotal, keyDir);
                    break;
                case 1: {
                    if (Game.hasNoFloor(actor, offsetX, offsetY, width, height, collisionMask)) {
                        startPhase(actor, 2);
                    } else if (!tryIdleMove(actor)) {
                        // Probe one pixel toward the facing: +1 when facing left, -1 otherwise.
                        // The probe is only made on the frame a direction is first pressed.
                        int probeStep = -1;
                        if ((direction & 0x408) != 0) {
                            probeStep = 1;
                        }
                        int prevDir = keysToDirection(Game.inputPrev & 0xF79E);
                        boolean ledgeAhead = false;
                        if (keyDir != 0 && prevDir == 0) {
                            ledgeAhead = Game.hasNoFloor(actor, offsetX + probeStep, offsetY, width, height, collisionMask);
                        }
                        if (keyDir == 0 || ledgeAhead) {
                            queueAction(0, actor);
                        } else if (moveDirection != keyDir) {
                            setInput(keyDir);
                            updateSpriteFrame(actor.sprite, -1);
                        } else if (dirty) {
                            anchorX = actor.sprite.x;
                            anchorY = actor.sprite.y;
                        }
                    }
                    break;
                }
                case 2:
                    if (!tryIdleMove(actor)) {
                        if (canOccupy(actor)) {
                            // Forces an up press into the input before beginMove, so the move
                            // starts upward.
                            Game.inputPressed = 0x102;
                            startSlide(actor, 96, 64);
                            Game.playSound(15);
                        } else {
                            tryAction(actor, keyDir);
                        }
                    }
                    break;
                case 7:
                    chooseAction(actor, unitList, unitTotal);
                    break;
                case 9: {
                    int subState = subPhase;
                    int travelled = Game.abs(currentX - dragStartX) >> 14;
                    switch (subState) {
                        case 0:
                            if (actor.sprite.checkFinished()) {
                                setSubPhase(2, actor, true);
                                setGauge(arcWidth);
                                selectUnit(null);
                            }
                            break;
                        case 2:
                            if (travelled >= (arcWidth >> 1)) {
                                setSubPhase(4, actor, true);
                            }
                            break;
                        case 4:
                            if (actor.sprite.checkFinished()) {
                                setSubPhase(5, actor, true);
                            }
                            break;
                        case 5:
                            if (travelled >= arcWidth) {
                                if (isOnPassableTile(actor.sprite)) {
                                    queueAction(6, actor);
                                } else if (Game.hasNoFloor(actor, offsetX, offsetY, width, height, collisionMask)) {
                                    startPhase(actor, 1);
                                } else {
                                    reset();
                                    setInput(direction);
                                    setSubPhase(6, actor, true);
                                }
                            }
                            break;
                        case 6:
                            if (actor.sprite.checkFinished()) {
                                queueAction(0, actor);
                            }
                            break;
                        default:
                            break;
                    }
                    // From substate 2 on, the arc ends early when Game.hasNoFloor finds a floor
                    // under the unit.
                    if (subPhase != 0 && subPhase != 1 && subPhase != 6) {
                        seekTarget(actor);
                        if (tryMoveStep(actor)) {
                            reset();
                        } else if (subPhase == 5) {
                            if (!Game.hasNoFloor(actor, offsetX, offsetY, width, height, collisionMask)) {
                                reset();
                                setInput(direction);
                                setSubPhase(6, actor, true);
                            } else {
                                tryRetreat(actor);
                            }
                        } else if (tryMoveDirection(actor, 0x102, collisionMask, 1, false)) {
                            startPhase(actor, 0);
                        }
                        if ((Game.inputHeld & 0x820) != 0) {
                            locateCell(actor, direction);
                        }
                    }
                    break;
                }
                case 10: {
                    int subState = subPhase;
                    switch (subState) {
                        case 0:
                        case 4:
                            if (actor.sprite.checkFinished()) {
                                setSubPhase(subState == 0 ? 1 : 5, actor, true);
                            }
                            break;
                        case 2:
                            if (actor.sprite.checkFinished()) {
                                setSubPhase(1, actor, true);
                            }
                            // falls through
                        case 1:
                            // Horizontal input leaves aiming and starts walking at 80 px/s
                            // (1310720 = 80 << 14).
                            if ((keyDir & 0x1418) != 0) {
                                setInput(keyDir);
                                setSubPhase(7, actor, true);
                                heroSpeed = 1310720;
                                break;
                            }
                            if (selectedUnit != null && selectedUnit.stats[11] == 1) {
                                int aimOffset = 0;
                                if (selectedUnit.stats[21] == 2 || selectedUnit.stats[21] == 3) {
                                    aimOffset = selectedUnit.stats[26] * Game.getPathValue(selectedUnit.stats[23], 4);
                                }
                                if (aimOffset != 0) {
                                    int aimTarget;
                                    // The aim target is mirrored around 819200 and clamped to
                                    // 0..1638400.
                                    if (aimOffset > 819200) {
                                        aimTarget = 0;
                                    } else if (aimOffset < -819200) {
                                        aimTarget = 1638400;
                                    } else {
                                        aimTarget = 819200 - aimOffset * 50 / 50;
                                    }
                                    int speed = Game.abs(aimOffset);
                                    // Turning gets faster with the size of the target offset, up
                                    // to 3276800 per second.
                                    int turnSpeed = 1638400 + speed * 100 / 50 * (speed >> 14) / 50;
                                    if (turnSpeed > 3276800) {
                                        turnSpeed = 3276800;
                                    }
                                    int elapsedTurn = (int) Game.deltaTime;
                                    // Starts true, so the sprite is neither reset nor moved when
                                    // aimPower already equals the target.
                                    boolean clamped = true;
                                    if (aimTarget > aimPower) {
                                        aimPower += (elapsedTurn * turnSpeed) / 1000;
                                        clamped = aimPower > 1638400;
                                        // Hitting either limit pins aimPower and shows the
                                        // end-of-range frame (59 or 58) instead of moving.
                                        if (clamped) {
                                            aimPower = 1638400;
                                            actor.sprite.reset(59);
                                        } else if (aimPower > aimTarget) {
                                            aimPower = aimTarget;
                                        }
                                    } else if (aimTarget < aimPower) {
                                        aimPower -= (elapsedTurn * turnSpeed) / 1000;
                                        clamped = aimPower < 0;
                                        if (clamped) {
                                            aimPower = 0;
                                            actor.sprite.reset(58);
                                        } else if (aimPower < aimTarget) {
                                            aimPower = aimTarget;
                                        }
                                    }
                                    if (!clamped) {
                                        int stepTurn = aimPower >> 14;
                                        actor.sprite.reset(56);
                                        Game.showFrameAtPercent(actor.sprite, stepTurn);
                                        advancePlayer = false;
                                    }
                                }
                            }
                            // falls through
                        case 5: {
                            boolean moveRequested = true;
                            // A move is requested by pressing up, or by pressing 0x80 while facing
                            // left or 0x200 while facing right.
                            if ((Game.inputPressed & 0x102) != 0) {

                            } else if ((direction & 0x408) != 0 && (Game.inputPressed & 0x80) != 0) {

                            } else if ((direction & 0x1010) != 0 && (Game.inputPressed & 0x200) != 0) {

                            } else {
                                moveRequested = false;
                            }

                            if (moveRequested) {
                                int savedDirection = direction;
                                int savedMask = collisionMask;
                                // The bounds probe runs without bit 0x10, and collisionMask is restored
                                // before any break below.
                                collisionMask &= ~0x10;
                                boolean cancelled = !overlapsTiles(actor);
                                if (cancelled && subState == 5) {
                                    int targetX = (actor.sprite.x >> 14) + getFacingOffset(savedDirection);
                                    int targetY = actor.sprite.y >> 14;
                                    cancelled = !isPointInBounds(targetX, targetY);
                                }
                                collisionMask = savedMask;
                                if (cancelled) {
                                    int nextSubPhase;
                                    if (overlapsTiles(actor)) {
                                        // The follow-up sub-phase depends on whether the unit
                                        // overlaps with the normal collisionMask: substate 5 picks 9 or 6,
                                        // the others 8 or 3.
                                        nextSubPhase = subState == 5 ? 9 : 8;
                                    } else {
                                        nextSubPhase = subState == 5 ? 6 : 3;
                                    }
                                    setSubPhase(nextSubPhase, actor, true);
                                    int offset = 0;
                                    if (subState == 5) {
                                        offset = getFacingOffset(direction);
                                    }
                                    Game.showEffect(actor, 800, offset, 0);
                                    break;
                                }
                            }
                            if ((Game.inputPressed & 0x4004) != 0) {
                                startMove(actor);
                                // Launch toward the side aimPower leans to. Example: aimPower
                                // 1638400 gives |diff| 819200 → 16384 → 8192 → 32768 → 256 for
                                // startMoveSpeed.
                                if (aimPower != 819200) {
                                    if (aimPower > 819200) {
                                        setInput(0x1010);
                                    } else {
                                        setInput(0x408);
                                    }
                                    int powerDiff = Game.abs(aimPower - 819200);
                                    int speed = powerDiff / 50;
                                    int speedPercent = speed * 50 / 100;
                                    speed = speedPercent << 2;
                                    speed >>= 7;
                                    runPhase(actor, speed, 128);
                                }
                            }
                            break;
                        }
                        case 3:
                        case 6:
                            if (actor.sprite.checkFinished()) {
                                if (subState == 6) {
                                    int newX = (actor.sprite.x >> 14) + getFacingOffset(direction);
                                    actor.sprite.setX(newX);
                                }
                                queueAction(0, actor);
                                Game.finishUnit(actor);
                            } else if (overlapsTiles(actor)) {
                                startMove(actor);
                            }
                            break;
                        case 7:
                            if (keyDir == 0) {
                                setSubPhase(2, actor, false);
                                reset();
                            } else if ((direction & keyDir) == 0) {
                                setInput(keyDir);
                                updateSpriteFrame(actor.sprite, -1);
                            }
                            break;
                        case 8:
                        case 9: {
                            Unit[] fieldUnits = Game.unitList;
                            int fieldCount = Game.unitCount;
                            for (int idx = 0; idx < fieldCount; idx++) {
                                if (fieldUnits[idx].kind == 5 && fieldUnits[idx].stats[3] != 9) {
                                    Unit enemy = fieldUnits[idx];
                                    int enemyKind = enemy.stats[3];
                                    int ew = Game.getUnitProp(enemyKind, 33);
                                    int eh = Game.getUnitProp(enemyKind, 34);
                                    int ex = (enemy.sprite.x >> 14) - (ew >> 1);
                                    int ey = (enemy.sprite.y >> 14) - eh;
                                    // Bounding box of the cells the enemy covers.
                                    int left = (ex / 16) << 4;
                                    int right = (((ex + ew) / 16) << 4) + 16;
                                    int top = (ey / 16) << 4;
                                    int bottom = (((ey + eh) / 16) << 4) + 16;
                                    if (Game.intersects(left, top, right - left, bottom - top,
                                            (actor.sprite.x >> 14) - offsetX, (actor.sprite.y >> 14) - offsetY,
                                            width, height)) {
                                        moveToward(fieldUnits[idx], actor);
                                    }
                                }
                            }
                            if (!overlapsTiles(actor)) {
                                int nextSubPhase = subState == 8 ? 3 : 6;
                                setSubPhase(nextSubPhase, actor, true);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    if (phase == 10 && (0x230 & (1 << subPhase)) != 0) {
                        int probeX = 0;
                        if ((direction & 0x1010) != 0) {
                            probeX = width;
                        }
                        if (!Game.hasNoFloor(actor, probeX, 0, width, height, collisionMask)) {
                            startMove(actor);
                        }
                    }
                    break;
                }
                case 13: {
                    boolean stillPlaying = checkAnimationPlaying(actor);
                    if (stillPlaying && (0x00B & (1 << subPhase)) != 0 && Game.hasNoFloor(actor, offsetX, offsetY, width, height, collisionMask)) {
                        if (resumePhase == 6) {
                            queueAction(6, actor);
                            updateSpriteFrame(actor.sprite, -1);
                        } else {
                            startPhase(actor, 0);
                        }
                    }
                    break;
                }
                case 16:
                    switch (subPhase) {
                        case 0:
                            if (actor.sprite.checkFinished()) {
                                queueAction(10, actor);
                                setSubPhase(1, actor, true);
                                aimPower = 819200;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 19:
                    updateUnit(actor, unitList, unitTotal, keyDir);
                    checkFinishState19(actor);
                    break;
                case 20:
                    updateSequence(actor);
                    break;
                case 21:
                    handleInput(actor, keyDir);
                    if (phase == 21 && subPhase == 3 && Game.hasNoFloor(actor, offsetX, offsetY, width, height, collisionMask)) {
                        releaseActiveUnit(actor);
                        startPhase(actor, 0);
                    }
                    break;
                case 22:
                    switch (subPhase) {
                        case 0:
                            advanceTimer(actor);
                            break;
                        case 1:
                            // After a full span, a fresh 64 px arc 32 px high starts from the
                            // current position as phase 9.
                            if (Game.abs(currentX - dragStartX) >> 14 >= arcWidth) {
                                dragStartX = actor.sprite.x;
                                currentX = actor.sprite.x;
                                dragStartY = actor.sprite.y;
                                arcWidth = 64;
                                arcHeight = 32;
                                reset();
                                changeState(9, 0, actor);
                                setSubPhase(2, actor, true);
                                setGauge(arcWidth);
                            } else if ((Game.inputPressed & 0x820) != 0) {
                                locateCell(actor, direction);
                            } else if ((Game.inputPressed & 0x4004) != 0) {
                                startPhase(actor, 1);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 23:
                    updateUnit(actor, unitList, unitTotal, keyDir);
                    checkFinishState23(actor);
                    break;
                case 24:
                    updateTurn(actor, keyDirPressed, unitList, unitTotal);
                    break;
                case 25: {
                    boolean freezeInput = false;
                    int subState = subPhase;
                    int dirInput = keyDir;
                    // While a lock is held, directional input is ignored in phase 25.
                    if (lockIndex >= 0) {
                        dirInput = 0;
                    }

                    switch (subState) {
                        case 0:
                        case 5:
                            if (actor.sprite.checkFinished()) {
                                setSubPhase(subState + 1, actor, true);
                                computeAcceleration();
                                dragStartY = -1;
                                selectUnit(null);
                                freezeInput = true;
                            }
                            break;
                        case 1:
                        case 6:
                            // The rise ends only when y speed is exactly zero; acceleration is
                            // stopped at zero instead of crossing it.
                            if (velocityY == 0) {
                                setSubPhase(subState + 1, actor, true);
                                computeBrake();
                            }
                            break;
                        case 2:
                        case 7:
                            if (actor.sprite.checkFinished()) {
                                setSubPhase(subState + 1, actor, true);
                            }
                            break;
                        case 4:
                            if (actor.sprite.checkFinished()) {
                                queueAction(0, actor);
                                if (Game.stageKind == 4) {
                                    Game.setHitWait(actor, 300);
                                }
                            }
                            break;
                        case 9: {
                            int probeX = (actor.sprite.x >> 14) - offsetX;
                            int probeY = (actor.sprite.y >> 14) - offsetY + height + 1;
                            // Probe the foot on the side opposite the x speed, one pixel below the
                            // unit. Moving left probes the right side.
                            if (velocityX < 0) {
                                probeX += width - 1;
                            }
                            if (!Game.hasTileFlag(probeX, probeY, collisionMask)) {
                                int wallX;
                                if (velocityX < 0) {
                                    probeX += 16;
                                    wallX = Game.findWall(probeX, probeY, true) - width + offsetX;
                                } else {
                                    probeX -= 16;
                                    wallX = Game.findWall(probeX, probeY, false) + 16 + offsetX;
                                }
                                actor.sprite.setX(wallX);
                                int savedSpeed = velocityX;
                                phase = -1;
                                startPhase(actor, 0);
                                seekTarget(actor);
                                // subPhase 8 marks that the speed before landing pointed against the
                                // new direction.
                                if (savedSpeed > 0 && (direction & 0x408) != 0 || savedSpeed < 0 && (direction & 0x1010) != 0) {
                                    subPhase = 8;
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    if (isOnPassableTile(actor.sprite)) {
                        queueAction(6, actor);
                    } else if (paused) {
                        int savedMask = collisionMask;
                        collisionMask &= ~0x10;
                        paused = overlapsTiles(actor);
                        collisionMask = savedMask;
                    } else {
                        int subPhaseBit = 1 << subPhase;
                        // Substates 1, 2, 3, 6, 7, 8 and 9 take input here. 6, 7 and 8 only turn
                        // around and map back to 1, 2 and 3, dropping all x speed.
                        if ((subPhaseBit & 0x3CE) != 0) {
                            if ((subPhaseBit & 0x1C0) != 0) {
                                int horizontalInput = dirInput & 0x1418;
                                if (horizontalInput != 0 && (horizontalInput & direction) == 0) {
                                    setInput(horizontalInput);
                                    updateSpriteFrame(actor.sprite, -1);

                                    switch (subPhase) {
                                        case 6:
                                            subPhase = 1;
                                            break;
                                        case 7:
                                            subPhase = 2;
                                            break;
                                        case 8:
                                            subPhase = 3;
                                            break;
                                        default:
                                            break;
                                    }
                                    accelX = 0;
                                    velocityX = 0;
                                }
                            } else if (subPhase != 9) {
                                if ((dirInput & 0x1010) != 0) {
                                    // Pressing a direction sets 100 px/s with 60 px/s²
                                    // acceleration in that direction. These are only reset when
                                    // the sign differs, so holding the key does not restart them.
                                    if (accelX <= 0) {
                                        setInput(0x1010);
                                        updateSpriteFrame(actor.sprite, -1);
                                        accelX = 983040;
                                        velocityX = 1638400;
                                    }
                                } else if ((dirInput & 0x408) != 0) {
                                    if (accelX >= 0) {
                                        setInput(0x408);
                                        updateSpriteFrame(actor.sprite, -1);
                                        accelX = -983040;
                                        velocityX = -1638400;
                                    }
                                } else {
                                    velocityX = 0;
                                    accelX = 0;
                                }
                            }

                            if (resumePhase == 25 && actor.sprite.checkFinished()) {
                                resumePhase = 0;
                                updateSpriteFrame(actor.sprite, -1);
                            }
                            seekTarget(actor);

                            boolean airborne = Game.hasNoFloor(actor, offsetX, offsetY, width, height, collisionMask);
                            // freezeInput keeps the rise's first frame from being treated as a
                            // fall or a collision.
                            if (airborne && tryMoveStep(actor)) {
                                reset();
                            } else if (!freezeInput) {
                                if ((subPhaseBit & 0x42) != 0 && tryMoveDirection(actor, 0x102, collisionMask, 1, false)) {
                                    startPhase(actor, 0);
                                } else if (!airborne) {
                                    resetMotion();
                                    setInput(direction);
                                    setSubPhase(4, actor, true);
                                } else if (!tryRetreat(actor)) {
                                    avoidCollisions(actor);
                                }
                            }
                            if (lockIndex < 0 && (Game.inputHeld & 0x820) != 0) {
                                locateCell(actor, direction);
                                // Holding 0x820 for 400 ms leaves phase 25 through state 7.
                                if (phase == 25 && Game.hasElapsed(heldSlot, 400)) {
                                    enterState(7);
                                    finishMove(actor);
                                }
                            }
                        }
                    }
                    break;
                }
                default:
                    handleOtherPhases(actor, unitList, unitTotal);
                    break;
            }
        }

        // Units riding on the mover follow its displacement.
        if (phase == 7 && currentMove != 8) {
            int dx = unitSprite.x - prevX;
            int dy = unitSprite.y - prevY;
            Unit rider = null;
            int row = actor.stats[12];
            int listLen = unitGrid[row].length;
            // Walks the row backwards. Riders with stats[14] 5 or 6 are not carried.
            for (int idx = listLen - 1; idx >= 0; idx--) {
                if (unitGrid[row][idx] != null && (unitGrid[row][idx].stats[14] != 5 && unitGrid[row][idx].stats[14] != 6)) {
                    rider = unitGrid[row][idx];
                    int oldX = rider.sprite.x;
                    int oldY = rider.sprite.y;
                    // Each rider is locked while it is moved by the mover's displacement and then
                    // checked against the terrain, and unlocked afterwards.
                    Game.markUnit(rider, 1);
                    rider.sprite.x += dx;
                    rider.sprite.y += dy;
                    if (rider.stats[40] == 2) {
                        tryAdvance(rider, oldX, oldY);
                    } else if (rider.stats[40] == 0) {
                        tryStepTo(rider, oldX, oldY);
                    }
                    Game.markUnit(rider, 0);
                }
            }
        }

        if (overlayFrame >= 0) {
            Game.flushPending();
        }
        int solidRun = 0;
        // All four values are reset every frame. They stay zero unless the condition below holds.
        if (clipRect != null) {
            clipRect[0] = 0;
            clipRect[1] = 0;
            clipRect[2] = 0;
            clipRect[3] = 0;

            if (phase == 7 || (Game.hasOverlay && Game.isSpecialStage() && (stage == 1 || stage == 2))) {
                int unitX = self.sprite.x >> 14;
                int unitY = self.sprite.y >> 14;
                int leftWall = snapLeft(unitX, unitY - 1);
                int rightWall = snapRight(unitX, unitY - 1);
                int scanY = unitY;
                boolean clipStop = false;
                int containerFlag = 2;
                if (Game.mode == 0) {
                    containerFlag = 64;
                }

                // Scan upward until more than four solid cells in a row are found.
                while (!clipStop) {
                    scanY -= 16;

                    if (!clipStop) {
                        if (Game.hasTileFlag(unitX, scanY, containerFlag)) {
                            solidRun++;
                            if (solidRun > 4) {
                                clipStop = true;
                            }
                        } else {
                            solidRun = 0;
                        }
                    }
                }
                // The top of the cell below that solid run. Example: scanY 80 gives 96.
                int clipTop = (scanY / 16 + 1) << 4;
                int probeY = unitY;

                clipStop = false;
                // Searches down for the first cell solid under flag 2. It too runs until one is
                // found.
                while (!clipStop) {
                    probeY += 16;
                    clipStop = Game.hasTileFlag(unitX, probeY, 2);
                }
                int clipBottom = (probeY / 16) << 4;
                probeY = unitY - 48;
                int leftWallAbove = snapLeft(unitX, probeY);
                int rightWallAbove = snapRight(unitX, probeY);
                // clipRect holds a left, top, width and height; the width and height are stored
                // relative to the left and top values.
                clipRect[0] = Game.max(leftWall, leftWallAbove);
                clipRect[2] = Game.min(rightWall, rightWallAbove) - clipRect[0];
                clipRect[1] = clipTop;
                clipRect[3] = clipBottom - clipRect[1];
            }
        }
        // The lock is kept only while phase 25 lasts, and released on the first frame outside it.
        if (lockIndex >= 0) {
            if (phase != 25) {
                tryKeyAction(lockIndex);
                lockIndex = -1;
            }
        }
        return false;
    }

    // ===== Init / Lifecycle =====

    static void init(Unit u) {
        lockIndex = -1;
        previousStage = -1;
        clipRect = new int[4];
        Game.beginLevel();
        timer = Game.startTimer();
        updateTimer = Game.startTimer();
        elapsed = Game.startTimer();
        // Game mode 2 slides the unit to a free cell and faces 0x1010. Other modes face 0x4004.
        applyView(u, Game.mode == 2);
        if (Game.mode == 2) {
            slideToFreeCell(u, offsetX, offsetY, width, height, collisionMask);
            setInput(4112); // 0x1010
        } else {
            setInput(16388); // 0x4004
        }
        wallContactFrame = -1;
        lastTarget = null;
        Game.hudTimer = Game.startTimer();
        Game.bonusTimer = Game.startTimer();
        Game.alertTimer = Game.startTimer();
        int costIndex = Unit.stage;
        if ((flags & 0x80) != 0) costIndex += 7;
        u.stats[2] = actionCosts[costIndex];
        if (phase == 0) phase = -1;
        queueAction(0, Game.player);
        Game.hudSprites[17] = new AnimatedSprite();
        // Stage is unchanged here, so previousStage comes from the backward scan. Passing true
        // skips the HUD refresh.
        selectStage(u, Unit.stage, nextStage, true);
        Game.finishSetup();
    }

    static void updateSlots() {
        int offset = stageSheetOffsets[stage];
        int index = offset + 60;
        byte sheetIndex = Game.sheetIndices[index];
        // A negative sheet index means no sheet, and the previous one is kept. Every
        // stageSheetOffsets entry is 1, so both lookups read index 61.
        if (sheetIndex >= 0) {
            TileMapRenderer sheet = Game.spriteTable[sheetIndex];
            heroSheets[1] = sheet;
        }
        // Marks which heroSheets slot each stage uses. Marks are never cleared here, so
        // earlier ones remain.
        stageSheetSlots[stage] = 1;
        if (nextStage >= 0) {
            int nextOffset = stageSheetOffsets[nextStage];
            int nextIndex = nextOffset + 60;
            byte nextSheetIndex = Game.sheetIndices[nextIndex];
            if (nextSheetIndex >= 0) {
                TileMapRenderer nextSheet = Game.spriteTable[nextSheetIndex];
                heroSheets[2] = nextSheet;
            }
            stageSheetSlots[nextStage] = 2;
        }
        byte baseIndex = Game.sheetIndices[60];
        if (baseIndex >= 0) {
            TileMapRenderer baseSheet = Game.spriteTable[baseIndex];
            heroSheets[0] = baseSheet;
        }
    }

    static void selectStage(Unit u, int stage, int nextStage, boolean skipHudRefresh) {
        int bound;
        if (Unit.stage != stage && Unit.stage != -1) {
            previousStage = Unit.stage;
        } else {
            // previous stage: last enabled one before the new stage
            bound = stage - 7;
            int best = -1;
            // Looks back up to six slots for an enabled one. Slots 5 and 6 are skipped even when
            // their flag bit is set.
            for (int i = stage - 1; i > bound; i--) {
                if (best != -1) break;
                int slot = Game.wrapStage(i) % 7;
                if ((flags & 1 << slot) != 0 && (32 & 1 << slot) == 0 && (64 & 1 << slot) == 0) {
                    best = slot;
                }
            }
            previousStage = best;
        }
        Unit.stage = stage;
        Unit.nextStage = nextStage;

        // pick stage for nextStage: first flag-bit in +7 range
        bound = stage + 7;
        int found = -1;
        for (int i = stage + 1; i < bound; i++) {
            if (found != -1) break;
            if ((flags & 1 << i % 7) != 0 && (32 & 1 << i % 7) == 0 && (64 & 1 << i % 7) == 0) {
                found = i % 7;
            }
        }
        // The nextStage argument stored above is always replaced by this scan. The scan never
        // returns the new stage itself, and never returns slot 5 or 6 (masks 32 and 64).
        Unit.nextStage = found;

        if (u != null) {
            if (u.sprite != null) {
                // stage -1 returns before actionCosts is indexed; index -1 would throw.
                if (stage == -1) return;
                updateSpriteFrame(u.sprite, -1);
                if (!skipHudRefresh) {
                    Game.refreshHud();
                }
                // In alt or bonus mode, stage 4 uses fixed costs (7 with 0x80, else 3) instead of
                // actionCosts.
                boolean isSpecial = stage == 4 && (Game.altMode || Game.bonusMode);
                if (isSpecial) {
                    if ((flags & 0x80) != 0) {
                        u.stats[2] = 7;
                    } else {
                        u.stats[2] = 3;
                    }
                } else {
                    int costIndex = stage;
                    if ((flags & 0x80) != 0) costIndex += 7;
                    u.stats[2] = actionCosts[costIndex];
                }
                updateSlots();
                return;
            }
        }
    }

    static void swapStage(Unit u) {
        if (Game.altMode || Game.bonusMode) {
            Game.applySpecial(u);
        }
        if (nextStage != -1) {
            if ((flags & 1 << nextStage) != 0) {
                int next = nextStage;
                int current = stage;
                // Swaps current and pending stage. The second argument is then replaced by
                // selectStage's scan.
                selectStage(u, next, current, false);
            }
        }
    }

    static void refreshAll() {
        for (int i = 0; i < 7; i++) {
            applyFlag(i);
        }
        // Stages 0 to 6 are enabled first, then 5 and 6 are released, so they never remain on
        // after a refresh.
        releaseFlag(5);
        releaseFlag(6);
    }

    static void applyFlag(int flagIdx) {
        // Indices 7 to 9 (mask 896) only set the held bits 0x400, 0x800 and 0x1000. clearFlags
        // later turns these into 0x80, 0x100 and 0x200.
        if ((896 & 1 << flagIdx) != 0) {
            if ((1 << flagIdx & 128) != 0) flags |= 0x400;
            if ((1 << flagIdx & 256) != 0) flags |= 0x800;
            if ((1 << flagIdx & 512) != 0) flags |= 0x1000;
        } else {
            if ((1023 & 1 << flagIdx) != 0) {
                flags |= 1 << flagIdx;
                syncFlags(flagIdx);
            }
        }
        if (flagIdx == 1) {
            flags |= 0x2000;
        }
    }

    static void clearFlags() {
        if ((flags & 0x400) != 0) {
            flags &= ~0x400;
            flags |= 0x80;
        }
        if ((flags & 0x800) != 0) {
            flags &= ~0x800;
            flags |= 0x100;
        }
        if ((flags & 0x1000) != 0) {
            flags &= ~0x1000;
            flags |= 0x200;
        }
    }

    static void releaseFlag(int flagIdx) {
        int mask = 1 << flagIdx;
        flags = flags & ~mask;

        // Bit 7 is the cost modifier rather than a stage, so releasing it never reselects a stage.
        if (flagIdx != 7) {
            int savedStage = stage;
            int savedNextStage = nextStage;
            // If the released stage was current, the pending stage takes over, or stage becomes -1
            // when none is pending.
            if (stage == flagIdx) {
                if (nextStage != -1) {
                    int next = nextStage;
                    selectStage(Game.player, next, -1, false);
                } else {
                    selectStage(Game.player, -1, savedNextStage, false);
                }
            } else if (nextStage == flagIdx) {
                selectStage(Game.player, savedStage, -1, false);
            }
        }

        // nothing left enabled: fall back to stage 5
        if ((flags & 127) == 0) {
            applyFlag(5);
            int current = stage;
            selectStage(Game.player, 5, current, true);
            queueAction(0, Game.player);
        }
    }

    static int countFlags() {
        int counter = 0;
        int i = 0;
        while (i < sequence.length) {
            // Only bits 0 to 4 are counted, so the result is 0 to 5.
            int bit = 1 << sequence[i];
            if ((flags & bit) != 0) {
                counter++;
            }
            i++;
        }
        return counter;
    }

    /**
     * Only a negative flagIdx has an effect here: the current flags are rechecked and the player's
     * stats are updated.
     */
    static void syncFlags(int flagIdx) {
        int mask;
        if (flagIdx >= 0) {
            mask = 1 << flagIdx;
        } else {
            mask = flags;
        }

        if (flagIdx < 0) {
            if ((mask & 128) != 0 && Game.player != null) {
                // With bit 0x80 set, costs come from the second half of actionCosts, so stage must
                // be 0 to 6.
                int costIndex = stage + 7;
                Game.player.stats[2] = actionCosts[costIndex];
            }
            if ((mask & 512) != 0 && Game.player != null) {
                Game.player.stats[3] = 2;
            }
        }
    }

    private static void handleState(Unit unit, Unit[] unitArray, int unitCount) {
        switch (phase) {
            case 7:
                // run the current action, except while stage 3 winds up actions 1 and 7
                if (stage != 3 || currentMove != 1 && currentMove != 7
                        || unit.sprite.checkFinished() && subPhase == 1) {
                    dispatchAction(unit, unitArray, unitCount, currentMove);
                }

                boolean stateChanged = false;
                // Columns 11 to 13 hold one entry per subPhase 0 to 2: -1 skips that sub-phase, and 2
                // makes it a timed step of 400 ms on playSlot.
                int navType = Game.hitboxes[stage][currentMove][11 + subPhase];
                if (navType == 2) {
                    // timed step
                    if (Game.timerValue(playSlot) > 400) {
                        resetMotion();
                        setInput(direction);
                        stateChanged = true;
                    }
                } else {
                    if (currentMove == 8) {
                        if (isOnPassableTile(unit.sprite)) {
                            queueAction(6, unit);
                            return;
                        }
                        boolean airborne = Game.hasNoFloor(unit, offsetX, offsetY, width, height, collisionMask);
                        if (!airborne) {
                            stateChanged = true;
                            if (Game.stageKind == 4) {
                                Game.setHitWait(unit, 300);
                            }
                            avoidCollisions(unit);
                        } else {
                            int left = (unit.sprite.x >> 14) - offsetX;
                            int top = (unit.sprite.y >> 14) - offsetY;
                            int bottom = top + height;
                            boolean solid;
                            // The test is assigned, so solid holds the last check. It looks at
                            // the cell below the left edge, then below the right edge, ignoring
                            // mask bit 16.
                            if (solid = Game.hasTileFlag(left, bottom, collisionMask & ~16)) {
                                setInput(1032); // 0x0408
                            } else if (solid = Game.hasTileFlag(left + width - 1, bottom, collisionMask & ~16)) {
                                setInput(4112); // 0x1010
                            }
                            if (solid) {
                                stateChanged = true;
                            } else {
                                avoidCollisions(unit);
                            }
                            if (subPhase == 0) {
                                if (unit.sprite.checkFinished()) stateChanged = true;
                            }
                        }
                    } else {
                        if (unit.sprite.checkFinished()) {
                            stateChanged = true;
                        }
                    }
                }
                if (stateChanged) {
                    int nextSubPhase = findNextSubPhase(subPhase);
                    subPhase = nextSubPhase;
                    // A timed sub-phase reuses playSlot when it exists, otherwise creates it.
                    if (Game.hitboxes[stage][currentMove][11 + nextSubPhase] == 2) {
                        if (playSlot > -1) {
                            Game.resetTimer(playSlot);
                        } else {
                            playSlot = Game.startTimer();
                        }
                    }
                    if (subPhase < 0 || (followUp && subPhase == 2)) {
                        // Ends the turn once no sub-phase is left, or early at subPhase 2 while the
                        // follow-up flag is set.
                        finishTurn(unit, unitArray, unitCount, false);
                    } else {
                        updateSpriteFrame(unit.sprite, -1);
                        update(unit);
                    }
                }
                break;
            default:
                break;
        }
    }

    private static int findNextSubPhase(int current) {
        int i = current + 1;
        int result = -1;
        while (i <= 2) {
            if (result != -1) break;
            if (Game.hitboxes[stage][currentMove][11 + i] > -1) {
                result = i;
            }
            i++;
        }
        return result;
    }

    private static boolean tryMove(Unit unit, Unit[] unitArray, int unitCount, boolean moveFlag) {
        int stat = getStatValue(unit, 2);

        // 0 when stage 3 is short of the stat, else 1
        int allowSecond = (stage == 3 && stat < 196608) ? 0 : 1;

        if (!moveFlag && tryMoveTo(unit, unitArray, unitCount, 0)) {
            enterState(0);
            return true;
        } else if (allowSecond != 0 && !moveFlag && tryMoveTo(unit, unitArray, unitCount, 1)) {
            enterState(1);
            return true;
        } else if (moveFlag && tryMoveTo(unit, unitArray, unitCount, 2)) {
            enterState(1);
            return true;
        } else if (moveFlag) {
            enterState(1);
        } else if (stage == 3 && stat >= 196608) {
            enterState(1);
        } else {
            enterState(0);
        }
        return false;
    }

    private static void enterState(int stateId) {
        if (stateId == 0) {
            // A pause of 500 ms since the last action 0 restarts the combo.
            if (Game.hasElapsed(timer, 500)) {
                combo = 0;
            }
        } else if (stateId == 1) {
            if (currentMove != 1) {
                Game.vibrate(0);
            }
            if (stage == 3) {
                adjustStat(Game.player, 2, -196608);
            }
        } else if (stateId == 8) {
            int timeLeft = 300 - (int) Game.deltaTime;
            velocityY = 0;
            // This has the form 2d/t² with d = arcHeight and t = timeLeft in ms; the 1e6 turns
            // ms² into s², and the shift by 14 moves the result into sprite fixed point. Example:
            // arcHeight 3 and elapsed 100 give t 200, so 6000000/200/200 = 150, shifted to
            // 2457600. Game.deltaTime must stay under 300, since at 300 the division throws
            // ArithmeticException. arcHeight above about 1073 overflows the int product.
            accelY = ((arcHeight << 1) * 1000000 / timeLeft / timeLeft) << 14;
        }
        if (stateId != -1) {
            lastMove = stateId;
        }
        // Every state entry clears the follow-up flag. -1 means idle and returns once stored.
        followUp = false;
        currentMove = stateId;
        if (stateId == -1) return;
        if (Game.isActive(11)) return;

        // Select primary/secondary sound IDs based on stage
        int primarySound = 11;
        int secondarySound = 12;
        if (stage == 4) {
            primarySound = 27;
            secondarySound = 26;
        } else if (stage == 1) {
            primarySound = 29;
            secondarySound = 28;
        }

        if (Game.isActive(98)) return;

        // Count live entries in the player's row
        Unit playerUnit = Game.player;
        int rowIdx = playerUnit.stats[12];
        int countActive = 0;
        int i = grid[rowIdx].length - 1;
        do {
            if (i < 0) break;
            Unit candidate = grid[rowIdx][i];
            if (candidate != null) {
                // Kind 21 entries count only when stats[18] is 1. No live entries plays the miss
                // sounds.
                if (candidate.kind != 21 || candidate.stats[18] == 1) {
                    countActive++;
                }
            }
            i--;
        } while (true);

        if (countActive > 0) {
            // Play sound based on stateId / combo
            if (Game.isActive(0)) return;
            switch (stateId) {
                case 0: {
                    switch (combo) {
                        case 0:
                        case 1:
                            Game.playSound(10);
                            return;
                        case 2:
                            Game.playSound(secondarySound);
                            return;
                        default:
                            return;
                    }
                }
                case 1:
                    if (stage == 3) {
                        int pick = Game.nextRandom() % 2;
                        Game.playSound(pick + 30);
                        return;
                    }
                    Game.playSound(primarySound);
                    return;
                case 2:
                    Game.playSound(primarySound);
                    return;
                case 3:
                    Game.playSound(secondarySound);
                    return;
                case 5:
                    Game.playSound(10);
                    return;
                case 7:
                    if (stage == 3) {
                        int pick = Game.nextRandom() % 2;
                        Game.playSound(pick + 30);
                        return;
                    }
                    Game.playSound(10);
                    return;
                case 8:
                    Game.playSound(secondarySound);
                    return;
            }
        } else {
            int pick = Game.nextRandom() % 2;
            if (stage == 3) {
                switch (stateId) {
                    case 1:
                    case 7:
                        Game.playSound(pick + 30);
                        return;
                    default:
                        break;
                }
            }
            if (pick == 0) {
                Game.playSound(13);
            } else {
                Game.playSound(14);
            }
        }
    }

    private static void retryMove(Unit unit, Unit[] unitArray, int unitCount) {
        Game.stopTimer(menuSlot);
        menuSlot = -1;
        dispatchMove(unit, unitArray, unitCount, false, true, 2);
    }

    private static boolean tryMoveTo(Unit unit, Unit[] unitArray, int unitCount, int type) {
        short boxW = 0;
        short boxH = 0;
        int boxX = 0;
        int boxY = 0;

        short offX = Game.offsets[stage][0];
        // unit centre in pixels
        int sprX = (unit.sprite.x >> 14) + offX;
        int sprY = (unit.sprite.y >> 14) + Game.offsets[stage][1];
        // hitbox size and offset for this action
        short w1 = Game.hitboxes[stage][type][2];
        short h1 = Game.hitboxes[stage][type][3];
        short ox1 = Game.hitboxes[stage][type][0];
        short oy1 = Game.hitboxes[stage][type][1];

        switch (direction) {
            // The vertical directions swap width and height and centre the box on the sprite's x.
            // offsets[stage][0] doubles as the distance from centre along the facing axis.
            // drawBounds and canHit build the same boxes, so keep all three in step.
            case 0x0102: {
                int cx = sprX - (h1 >> 1);
                int bottom = sprY + offX;
                boxX = cx;
                boxY = bottom - ox1 - w1;
                boxW = h1;
                boxH = w1;
                break;
            }
            // Mirrored side: the box grows leftward from centre + offX. Example: offX 8, ox1 2, w1
            // 12 put boxX at sprX - 6.
            case 0x0408: {
                int right = sprX + offX;
                boxX = right - ox1 - w1;
                int top = (unit.sprite.y >> 14) + oy1;
                boxY = top;
                boxW = w1;
                boxH = h1;
                break;
            }
            // This side uses the raw sprite position without the stage offsets. A direction
            // outside these four leaves a zero-size box at 0,0.
            case 0x1010: {
                int left = (unit.sprite.x >> 14) + ox1;
                boxX = left;
                boxY = (unit.sprite.y >> 14) + oy1;
                boxW = w1;
                boxH = h1;
                break;
            }
            case 0x4004: {
                int cx = sprX - (h1 >> 1);
                int top = sprY - offX;
                boxX = cx;
                boxY = top + ox1;
                boxW = h1;
                boxH = w1;
                break;
            }
            default:
                break;
        }

        return hitUnitsInRect(unit, unitArray, unitCount, boxX, boxY, boxW, boxH, true);
    }

    private static boolean canHit(Unit attacker, Unit defender, int atkType, int dir) {
        int boxW = 0;
        int boxX = 0;
        int boxY = 0;
        int boxH = 0;

        // Unlike tryMoveTo, the direction is a parameter, so a facing can be tested before turning
        // to it.
        if (!canMoveOnFoot(defender)) return false;

        int offX = Game.offsets[stage][0];
        // attacker centre in pixels
        int ax = (attacker.sprite.x >> 14) + offX;
        int ay = (attacker.sprite.y >> 14) + Game.offsets[stage][1];
        // hitbox size and offset for this action
        int w1 = Game.hitboxes[stage][atkType][2];
        int h1 = Game.hitboxes[stage][atkType][3];
        int ox1 = Game.hitboxes[stage][atkType][0];
        int oy1 = Game.hitboxes[stage][atkType][1];

        switch (dir) {
            case 0x0102: {
                int cx = ax - (h1 >> 1);
                int bottom = ay + offX;
                boxX = cx;
                boxY = bottom - ox1 - w1;
                boxW = h1;
                boxH = w1;
                break;
            }
            case 0x0408: {
                int right = ax + offX;
                boxX = right - ox1 - w1;
                int top = (attacker.sprite.y >> 14) + oy1;
                boxY = top;
                boxW = w1;
                boxH = h1;
                break;
            }
            case 0x1010: {
                int left = (attacker.sprite.x >> 14) + ox1;
                boxX = left;
                boxY = (attacker.sprite.y >> 14) + oy1;
                boxW = w1;
                boxH = h1;
                break;
            }
            case 0x4004: {
                int cx = ax - (h1 >> 1);
                int top = ay - offX;
                boxX = cx;
                boxY = top + ox1;
                boxW = h1;
                boxH = w1;
                break;
            }
            default:
                break;
        }

        int[] bounds = getBounds(defender);
        boolean overlap = Game.intersects(boxX, boxY, boxW, boxH,
                bounds[0], bounds[1], bounds[2], bounds[3]);
        return overlap;
    }

    public static void drawBounds(Graphics g, int camX, int camY, Unit unit, int hitboxType, int strokeColor, boolean fillHighlight) {
        int rectX = 0;
        int rectY = 0;
        int rectW = 0;
        int rectH = 0;

        int offX = Game.offsets[stage][0];
        // unit centre in pixels
        int sx = (unit.sprite.x >> 14) + offX;
        int sy = (unit.sprite.y >> 14) + Game.offsets[stage][1];

        if (hitboxType >= 0) {
            // hitbox size and offset for this action
            int w1 = Game.hitboxes[stage][hitboxType][2];
            int h1 = Game.hitboxes[stage][hitboxType][3];
            int ox = Game.hitboxes[stage][hitboxType][0];
            int oy = Game.hitboxes[stage][hitboxType][1];

            switch (direction) {
                case 0x0102: {
                    int posX = sx - (h1 >> 1);
                    int posY = sy + offX - ox;
                    rectX = posX;
                    rectY = posY - w1;
                    rectW = h1;
                    rectH = w1;
                    break;
                }
                case 0x0408: {
                    int right = sx + offX;
                    int posX = right - ox - w1;
                    int posY = (unit.sprite.y >> 14) + oy;
                    rectX = posX;
                    rectY = posY;
                    rectW = w1;
                    rectH = h1;
                    break;
                }
                case 0x1010:
                    rectX = (unit.sprite.x >> 14) + ox;
                    rectY = (unit.sprite.y >> 14) + oy;
                    rectW = w1;
                    rectH = h1;
                    break;
                case 0x4004: {
                    int posX = sx - (h1 >> 1);
                    int posY = sy - offX + ox;
                    rectX = posX;
                    rectY = posY;
                    rectW = h1;
                    rectH = w1;
                    break;
                }
                default:
                    break;
            }

            g.setColor(strokeColor);
            g.drawRect(rectX - camX, rectY - camY, rectW, rectH);
        }

        // Outlines a 32 by 32 red square centred on the unit.
        if (fillHighlight) {
            g.setColor(16711680);
            int drawX = sx - camX - 16;
            int drawY = sy - camY - 16;
            g.drawRect(drawX, drawY, 32, 32);
        }
    }

    static void dispatchAction(Unit unit, Unit[] unitArray, int unitCount, int type) {
        short dmg;
        if (type == 0) {
            if (phase == 24) {
                dmg = 2;
            } else {
                // Action 0 deals a fixed 2 in phase 24. Otherwise damage is hitbox column 6.
                dmg = Game.hitboxes[stage][0][6];
            }
        } else {
            dmg = Game.hitboxes[stage][type][6];
        }

        switch (stage) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
                attack(unit, unitArray, type, dmg, unitCount);
                return;
            case 3:
                switch (type) {
                    case 6:
                        attack(unit, unitArray, type, dmg, unitCount);
                        return;
                    default:
                        // other actions work on the unit's whole row
                        attack(unit, grid[unit.stats[12]], type, dmg, grid[unit.stats[12]].length);
                        return;
                }
            default:
                break;
        }
    }

    private static void finishTurn(Unit unit, Unit[] unitArray, int unitCount, boolean forceIdle) {
        // Clears the row before any follow-up, so the next action starts from an empty row.
        for (int i = grid[unit.stats[12]].length - 1; i >= 0; i--) {
            if (grid[unit.stats[12]][i] != null) {
                if (grid[unit.stats[12]][i].kind == 5) {
                    resetToIdle(grid[unit.stats[12]][i]);
                } else if (grid[unit.stats[12]][i].kind == 21) {
                    resetFlags(grid[unit.stats[12]][i]);
                } else if (grid[unit.stats[12]][i].kind == 87) {
                    clearFlags(grid[unit.stats[12]][i]);
                }
                grid[unit.stats[12]][i] = null;
            }
        }
        for (int i = unitGrid[unit.stats[12]].length - 1; i >= 0; i--) {
            unitGrid[unit.stats[12]][i] = null;
        }
        Game.updateTargets(true);
        Game.stopTimer(playSlot);
        playSlot = -1;

        switch (stage) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                if (currentMove == 0) {
                    Game.resetTimer(timer);
                    // Combo cycles 0, 1, 2, and the countdown restart starts a new 500 ms window.
                    combo = (combo + 1) % 3;
                }
                break;
        }

        // Follow-ups run only while the flag set during the action is still on, and forceIdle
        // suppresses all of them.
        if (!forceIdle && currentMove == 7 && followUp) {
            followUp = false;
            enterState(8);
            finishMove(unit);
            return;
        }
        if (!forceIdle && currentMove == 0 && followUp) {
            dispatchMove(unit, unitArray, unitCount, false, false, -1);
            return;
        }
        if (!forceIdle && currentMove == 5 && followUp) {
            cycleInput();
            advanceUnitAll(unit, unitArray, unitCount);
            return;
        }
        // Action 1 is retried when its subPhase-1 column is timed.
        if (Game.hitboxes[stage][1][12] == 2 && !forceIdle && currentMove == 1 && followUp) {
            retryMove(unit, unitArray, unitCount);
        } else if (!forceIdle && followUp) {
            advanceUnitAll(unit, unitArray, unitCount);
        } else {
            enterState(-1);
        }
    }

    private static void planAssist(Unit unit, Unit target, Unit[] unitArray, int unitCount) {
        if (target == null) return;
        if (target.kind != 5) return;

        int dir = direction;
        int expectedDir = directionTowards(unit, target);
        int newDir = 0;

        // turn only from one axis group (0x1418 / 0x4106) to the other
        if (dir != expectedDir) {
            if (Game.mode == 0) {
                int flags1418 = 0x1418;
                int flags4106 = 0x4106;
                if ((dir & flags1418) == 0) {
                    if ((dir & flags4106) != 0) {
                        if ((expectedDir & flags1418) != 0) {
                            newDir = expectedDir;
                        }
                    }
                } else {
                    if ((expectedDir & flags4106) != 0) {
                        newDir = expectedDir;
                    }
                }
            }
        }
        if (newDir == 0) return;

        boolean shouldSet = false;
        if (!canHit(unit, target, 0, newDir)) {
            if (canHit(unit, target, 1, newDir)) {
                shouldSet = true;
            }
        } else {
            shouldSet = true;
        }

        // If shouldSet: scan the other units (kind 5) to see if any is already in reach
        if (shouldSet) {
            boolean blocked = false;
            // Only the first turnIdx entries are read, so they must be non-null. Any earlier
            // kind-5 unit already in front and hittable keeps the current direction.
            for (int ui = 0; ui < unitCount; ui++) {
                Unit candidate = unitArray[ui];

                if (candidate.kind == 5 && canMoveOnFoot(candidate)) {
                    blocked = isFacing(unit, candidate)
                            && (canHit(unit, candidate, 0, direction) || canHit(unit, candidate, 1, direction));
                    if (blocked) break;
                }
            }
            if (!blocked) {
                setInput(newDir);
                updateSpriteFrame(unit.sprite, -1);
            }
        }
    }

	private static boolean tryMoveWithFallback(Unit unit, Unit[] units, int count, boolean moveFlag) {
		int savedDir = direction;
		int bestDir = 0;
		boolean enemyAhead = facesEnemy(unit, direction, units, count);
		boolean hit = tryMove(unit, units, count, moveFlag);

		// Look for a kind-21 unit in the same row that the unit faces.
		int row = unit.stats[12];
		boolean facingCrate = false;
		for (int j = grid[unit.stats[12]].length - 1; j >= 0; j--) {
			if (grid[row][j] != null && grid[row][j].kind == 21 &&
				isFacing(unit, grid[row][j])) {
				facingCrate = true;
				break;
			}
		}

		if (!enemyAhead && !facingCrate || !hit) {
			// Check the opposite direction.
			cycleInput();
			boolean enemyBehind = facesEnemy(unit, direction, units, count);
			cycleInput();
			boolean turned = false;
			if (enemyBehind && (turned = tryMoveTo(unit, units, count, 5))) {
				enterState(5);
				finishMove(unit);
			}

			// When the move direction finds nothing, try to find a facing that does.
			if (!(enemyBehind && turned) &&
				Game.mode == 0) {
				// 0x1418 is 0x1010|0x408, the horizontal pair, so a horizontal move falls back to
				// the vertical codes, and the reverse.
				if ((direction & 0x1418) != 0) {
					if (facesEnemy(unit, 0x102, units, count)) {
						bestDir = 0x102;
					}
					else if (facesEnemy(unit, 0x4004, units, count)) {
						bestDir = 0x4004;
					}
				}
				else if ((direction & 0x4106) != 0) {
					if (facesEnemy(unit, 0x1010, units, count)) {
						bestDir = 0x1010;
					}
					else if (facesEnemy(unit, 0x408, units, count)) {
						bestDir = 0x408;
					}
				}
				if (bestDir != 0) {
					direction = bestDir;
					if (hit = tryMove(unit, units, count, moveFlag)) {
						setInput(bestDir);
						updateSpriteFrame(unit.sprite, -1);
					}
					else {
						// Restores the direction saved on entry when the alternative also fails.
						direction = savedDir;
					}
				}
			}
		}
		return hit;
	}

	/**
	 * Checks, with the direction set to dir, whether the unit faces a kind-5 unit.
	 */
	private static boolean facesEnemy(Unit unit, int dir, Unit[] units, int count) {
		boolean found = false;
		int savedDir = direction;
		direction = dir;

		int j = 0;
		while (j < count) {
			found = (units[j] != null) &&
				(units[j].kind == 5) &&
				(isFacing(unit, units[j]));
			if (found) {
				break;
			}
			j++;
		}

		direction = savedDir;
		return found;
	}

	private static boolean isFacing(Unit actor, Unit target) {
		if (canMoveOnFoot(target))
			if (direction == directionTowards(actor, target))
				return true;
		return false;
	}

	/** Splits the area along the two diagonals and returns the direction in which unit2 lies from unit1. */
	private static int directionTowards(Unit actor, Unit target) {
		int offX = Game.offsets[stage][0] << 14;
		int offY = Game.offsets[stage][1] << 14;
		int fromX = actor.sprite.x + offX;
		int fromY = actor.sprite.y + offY;

		int toX = target.sprite.x;
		int toY = target.sprite.y;
		if (target.kind == 5) {
			int viewIdx = 0;
			if (Game.mode == 2) {
				viewIdx = 1;
			}
			int centreX = Game.unitBoxes[target.stats[3]][viewIdx][0] + (Game.unitBoxes[target.stats[3]][viewIdx][2] >> 1) << 14;
			int centreY = Game.unitBoxes[target.stats[3]][viewIdx][1] + (Game.unitBoxes[target.stats[3]][viewIdx][3] >> 1) << 14;

			toX += centreX;
			toY += centreY;
		}
		else if (target.kind == 21) {
			toX += (target.stats[2] << 4 >> 1) << 14;
			toY += (target.stats[3] << 4 >> 1) << 14;
		}

		int diffYX = fromY - fromX;
		int sumYX = fromY + fromX;
		if (toY >= toX + diffYX) {
			if (toY >= -toX + sumYX) {
				return 0x4004;
			}
			return 0x408;
		}
		if (toY >= -toX + sumYX) {
			return 0x1010;
		}
		return 0x102;
	}

	/**
	 * Four direct keys map to combined codes: 0x102|0x1010 = 0x1112, 0x102|0x408 = 0x50a,
	 * 0x4004|0x408 = 0x440c, 0x4004|0x1010 = 0x5014. Otherwise one vertical and one horizontal
	 * code are ORed. Input mode 2 yields only 0x408 or 0x1010, and other modes yield 0.
	 */
	static int keysToDirection(int keys) {
		int dir = 0;
		if (Game.mode == 0) {
			if ((keys & 0x200) != 0) {
				dir = 0x1112;
			}
			else if ((keys & 0x80) != 0) {
				dir = 0x50a;
			}
			else if ((keys & 0x2000) != 0) {
				dir = 0x440c;
			}
			else if ((keys & 0x8000) != 0) {
				dir = 0x5014;
			}
			else {
				if ((keys & 0x102) != 0)
					dir = 0x102;
				else if ((keys & 0x4004) != 0)
					dir = 0x4004;
				if ((keys & 0x408) != 0)
					dir |= 0x408;
				else if ((keys & 0x1010) != 0)
					dir |= 0x1010;
			}
		}
		else if (Game.mode == 2) {
			if ((keys & 0x408) != 0)
				dir = 0x408;
			else if ((keys & 0x1010) != 0)
				dir = 0x1010;
		}
		return dir;
	}

	/**
	 * Returns false once the animation has finished and an action has been queued, and true while
	 * it still plays.
	 */
	private static boolean checkAnimationPlaying(Unit unit) {
		if (unit.sprite.checkFinished()) {
			if (subPhase == 0) {
				queueAction(resumePhase, unit);
			}
			else if (subPhase == 1) {
				queueAction(resumePhase, unit);
			}
			else if (subPhase == 2) {
				queueAction(resumePhase, unit);
			}
			else if (subPhase == 3) {
				queueAction(resumePhase, unit);
			}
			return false;
		}
		return true;
	}

	/**
	 * Checks the keys.
	 */
	private static boolean handleInput(Unit unit, Unit[] units, int count, int forcedDir) {
		int keyDir = keysToDirection(Game.inputHeld & 0xf79e);

		// The focus timer allocated in tryAction is released after 1000 ms.
		if (focusIndex >= 0 &&
			Game.hasElapsed(focusIndex, 1000)) {
			Game.stopTimer(focusIndex);
			focusIndex = -1;
		}

		Unit nearby;
		if ((Game.inputPressed & 0x820) != 0 &&
			(nearby = findNearby(unit)) != null) {
			startSequence(1, 1, nearby);
		}

		// A move key pressed along the current direction tries to attach a piece before any other
		// input is handled.
		if (keyDir != 0 && (keyDir & direction) != 0 && tryAttachPiece(unit, units, count)) {
			queueAction(24, unit);
			return false;
		}

		if (forcedDir != 0) {
			if (direction != forcedDir) {
				setInput(forcedDir);
				updateSpriteFrame(unit.sprite, -1);
			}
		}
		else if (Game.checkKeyTimed(0x820, 300)) {
			if (focusIndex >= 0 && tryAttachPiece(unit, units, count)) {
				queueAction(24, unit);
			}
			else if (Game.pointedUnit == null) {
				tryMoveWithFallback(unit, units, count, false);
				engagedUnit = findRegisteredTarget(unit);
				if (currentMove == 0 && engagedUnit != null) {
					queueAction(12, unit);
				}
				else {
					finishMove(unit);
				}
			}
			else if (Game.pointedUnit.kind == 16) {
				Game.onTapUnit(Game.pointedUnit);
			}
			else if (Game.pointedUnit.kind == 61) {
				handleChargeEvent(0, Game.pointedUnit);
			}
			else if (Game.pointedUnit.kind == 13) {
				Unit block = Game.pointedUnit;

				activeUnit = block;
				attackCount = 0;
				walkLevel = 0;
				initPhase();
				int dir = direction;
				int pos = 0;
				int blockStart = 0;
				int blockSize = 0;
				// Keep the unit's position within the target's extent.
				if ((dir & 0x1418) != 0) {
					blockStart = block.sprite.y >> 14;
					blockSize = block.stats[3] << 4;
					pos = (unit.sprite.y >> 14) - offsetY;
					if (pos <= blockStart) {
						unit.sprite.setY(blockStart + offsetY);
					}
					else if (pos + height >= blockStart + blockSize) {
						unit.sprite.setY(blockStart + blockSize - height + offsetY);
					}
				}
				else if ((dir & 0x4106) != 0) {
					blockStart = block.sprite.x >> 14;
					blockSize = block.stats[2] << 4;
					pos = (unit.sprite.x >> 14) - offsetX;
					if (pos <= blockStart) {
						unit.sprite.setX(blockStart + offsetX);
					}
					else if (pos + width >= blockStart + blockSize) {
						unit.sprite.setX(blockStart + blockSize - width + offsetX);
					}
				}
				changeState(21, 0, unit);
			}
			else {
				Game.runScript(Game.pointedUnit.stats[6]);
			}
		}
		else if ((Game.keysReleased & 0x820) != 0 &&
				Game.hasSelection()) {
			Game.focusUnit(unit, stage);
		}
		else {
			return false;
		}
		return true;
	}

	private static void startMove(Unit unit, int dir) {
		// setInput may change walkLevel, so it is saved and put back. walkLevel must stay in
		// 0..3 to index levelSpeeds and levelCells.
		int savedLevel = walkLevel;
		setInput(dir);
		walkLevel = savedLevel;
		heroSpeed = levelSpeeds[walkLevel] << 14;
		int offset = 0;
		if (walkLevel > 0) {
			// Anchor offset in pixels: walkLevel = 2 gives levelCells[1] = 3, so 3*16 = 48 pixels,
			// shifted into fixed point.
			offset = (levelCells[walkLevel - 1] << 14) << 4;
		}
		switch (direction) {
			case 0x4004:
				anchorY = Game.player.sprite.y - offset;
				anchorX = Game.player.sprite.x;
				break;
			case 0x1010:
				anchorY = Game.player.sprite.y;
				anchorX = Game.player.sprite.x - offset;
				break;
			case 0x408:
				anchorY = Game.player.sprite.y;
				anchorX = Game.player.sprite.x + offset;
				break;
			case 0x102:
				anchorY = Game.player.sprite.y + offset;
				anchorX = Game.player.sprite.x;
		}
		if (walkLevel >= 2) {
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
		if (currentMove == -1) {
			if (lastMove == 7) {
				startPhase(unit, 0);
			}
			else {
				queueAction(0, unit);
			}
			lastMove = -1;
		}
		else if (currentMove == 1 &&
			(followUp ||
			(Game.keysReleased & 0x820) != 0 ||
			(Game.keysHeld & 0x820) != 0) &&
			(subPhase == 1 ||
			subPhase == 2)) {
			if (Game.hitboxes[stage][currentMove][11 + subPhase] == 2 &&
				(Game.keysReleased & 0x820) != 0) {
				Game.stopTimer(menuSlot);
				menuSlot = -1;
				dispatchMove(unit, units, count, false, true, 3);
			}
			else if (Game.hitboxes[stage][currentMove][11 + subPhase] == 2 &&
				followUp &&
				Game.timerValue(menuSlot) > 300) {
				retryMove(unit, units, count);
			}
			else if (!followUp && (Game.keysHeld & 0x820) != 0) {
				// The menu timer is allocated on the first hold and reset on later holds, so only
				// one slot is ever kept.
				followUp = true;
				if (menuSlot < 0)
					menuSlot = Game.startTimer();
				else {
					Game.resetTimer(menuSlot);
				}
			}
		}
		else if (currentMove == 0 &&
			!followUp &&
			combo < 2) {
				if ((Game.keysHeld & 0x820) != 0)
					followUp = true;
		}
		else if (currentMove == 7) {
			if (!followUp && (Game.keysReleased & 0x820) != 0)
				followUp = true;
		}
		else if (currentMove == 8) {
			Game.clearLock();
		}
		else if (!followUp &&
			(subPhase == 2 || currentMove == 5)) {
			if ((Game.keysHeld & 0x820) != 0) {
				followUp = true;
			}
			else if ((Game.inputPressed & 0x1418) != 0) {
				setInput(keysToDirection(Game.inputPressed & 0x1418));
				updateSpriteFrame(unit.sprite, -1);
				queueAction(1, unit);
			}
		}
	}

	private static void beginTurn() {
		followUp = false;
		subPhase = findNextSubPhase(-1);

		// The play timer is reused if one is already held.
		if (Game.hitboxes[stage][currentMove][11 + subPhase] == 2) {
			if (playSlot > -1) {
				Game.resetTimer(playSlot);
			}
			else {
				playSlot = Game.startTimer();
			}
		}
	}

	private static void tryAction(Unit unit, int keyDir) {
		if (!dirty) {
			if ((keyDir & direction) != 0) {
				return;
			}
			if (Game.hasElapsed(heldSlot, 0)) {
				queueAction(3, unit);
				return;
			}
			if (keyDir != 0) {
				startMove(unit, keyDir);
				return;
			}
		}
		Game.stopTimer(focusIndex);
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
	private static void setGauge(int distance) {
		if (distance > 96)
			distance = 96;
		heroSpeed = ((distance << 14) / 700) * 1000;
	}

	static void startSlide(Unit unit, int dx, int dy) {
		velocityX = 0;
		velocityY = 0;
		accelX = 0;
		accelY = 0;

		arcWidth = dx;
		arcHeight = dy;
		if (arcWidth > 0) {
			changeState(25, 5, unit);
		}
		else {
			changeState(25, 0, unit);
		}
	}

	private static void resetMotion() {
		accelX = 0;
		accelY = 0;
		velocityX = 0;
		velocityY = 0;
		dragStartY = -1;
		lastTarget = null;
	}

	private static void computeAcceleration() {
		int dy = 0 - arcHeight;
		// Start speed that covers the distance in 300 ms, and the deceleration that brings it to
		// zero over the same 300 ms.
		velocityY = (1000 * dy << 1) / 300 << 14;
		accelY = (0 - velocityY) / 300 * 1000;
		if (arcWidth > 0) {
			// 1638400 is 100 in fixed point. accelX = 2*dx/t^2 - 2*v0/t with t = 900 ms, so the
			// horizontal travel ends at dx.
			velocityX = 1638400;
			accelX = (arcWidth << 1) * 1000000 / 900 / 900 - ((velocityX >> 14 << 1) * 1000) / 900;
			accelX <<= 14;
			// The 0x408 bit mirrors both the horizontal start speed and its acceleration.
			if ((direction & 0x408) != 0) {
				velocityX = 0 - velocityX;
				accelX = 0 - accelX;
			}
		}
	}

	private static void computeBrake() {
		// Game.deltaTime must stay below 600, or the divisor becomes zero. Acceleration is
		// 2*d/t^2, where t is in milliseconds. With arcHeight 30 and no delay, 60000000/600/600
		// = 166 before the shift.
		int timeLeft = 600 - (int) Game.deltaTime;
		velocityY = 0;
		int value = arcHeight << 1;
		value *= 1000000;
		accelY = value / timeLeft / timeLeft;
		accelY <<= 14;
	}

	static void runDeath(Unit unit) {
		if (subPhase == 90) {
			int frame = 0;
			if (overlapsTilesIn(unit, 8192)) {
				subPhase = 0;
				Game.hudSprites[24].reset(1);
				Game.hudSprites[24].setPosition(unit.sprite.x >> 14, unit.sprite.y >> 14);
				Game.beginPose(Game.hudSprites[24], 0, true, null);
				frame = Game.facingIndex(direction) + 187;
			}
			else if (isOnPassableTile(unit.sprite)) {
				subPhase = 1;
				frame = Game.facingIndex(direction) + 208;
			}
			else if (getStatValue(unit, 0) > 0) {
				subPhase = 1;
				frame = Game.facingIndex(direction) + 212;
			}
			else {
				subPhase = 1;
				frame = Game.facingIndex(direction) + 187;
			}
			placeSprite(unit, frame, 0);
		}

		// subPhase 0 and 1 play the intro animation, then move to 3 and 2. Those wait for 1000 on
		// the slot before setting sub-phase 4.
		switch (subPhase) {
		// Falls through into case 1 after advancing sprite 24.
		case 0:
			Game.hudSprites[24].advance();
		case 1:
			unit.update();
			if (unit.sprite.checkFinished()) {
				pushSlot();
				if (subPhase == 0) {
					subPhase = 3;
				}
				else {
					subPhase = 2;
				}
			}
			break;
		case 2:
		case 3:
			if ((peekSlot() << 14) >= 1000 << 14) {
				unit.sprite.setPosition(120, 160);
				pushSlot();
				setSubPhase(4, unit, true);
				Game.playSound(0);
			}
			else {
				unit.update();
			}
			break;
		case 4:
			unit.update();
			if (unit.sprite.checkFinished()) {
				setSubPhase(5, unit, true);
				Game.showOverlay(8, true);
				pushSlot();
				AnimatedSprite sprite = Game.hudSprites[17];
				sprite.setSheet(unit.sprite.sheet);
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

	static void renderDeath(Graphics g) {
		int time = peekSlot() << 14;
		int shade;

		switch (subPhase) {
		case 0:
		case 1:
			// A mask that fades in over time.
			int duration = Game.player.sprite.totalDuration() * 1000 / 13;
			if (time > duration << 14) {
				time = duration << 14;
			}
			// Elapsed time over duration scaled to 0..127 and placed in the top byte of the
			// colour. At half the duration, time/duration = 8192, which gives 63.
			shade = (time / duration * 100) * 127 / 100 >> 14 & 0xff;
			Game.setColor(shade << 24);
			Game.fillRect(g, 0, 0, Config.screenWidth, Config.screenHeight);
			if (subPhase == 0) {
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
			g.clipRect(0, 0, Config.screenWidth, Game.getMenuHeight(8, 5));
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
		if (time > 1000 << 14) {
			time = 1000 << 14;
		}
		// Same scale plus 128, so this shade runs from 128 to 255.
		shade = ((time / 1000 * 100) * 127 / 100 >> 14) + 128 & 0xff;
		Game.setColor(shade << 24);
		Game.fillRect(g, 0, 0, Config.screenWidth, Config.screenHeight);
	}

	/** Tests whether the tiles of the row below the unit's feet can be passed. */
	private static boolean isPathClear(Unit unit, int dir, boolean edgeOnly) {
		int left = unit.sprite.x >> 14;
		left -= offsetX;
		int row = unit.sprite.y >> 14;
		row -= offsetY;

		// Samples the row 8 pixels below the unit's bottom edge. Steps of 15 then 16 test x = left,
		// left+15, left+31 and so on, below left + width.
		row += height + 8;
		boolean clear = true;
		for (int x = left; x < left + width; x += x == left ? 15 : 16) {
			clear = Game.hasTileFlag(x, row, 512);
			// Unless edgeOnly is set, a tile without flag 512 still passes when it has none of the
			// collisionMask bits.
			if (!edgeOnly &&
				!clear) {
				clear = !Game.hasTileFlag(x, row, collisionMask);
			}
			if (!clear) {
				break;
			}
		}

		return clear;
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

    // Unit state machine: per-frame updates, state transitions, movement dispatch and the
    // action-table driven sequences.
    private static void handleOtherPhases(Unit unit, Unit[] units, int count) {
        AnimatedSprite sprite = unit.sprite;
        int heldDirection = keysToDirection(Game.inputHeld & 0xf79e);
        // Each phase value selects a per-frame handler. Phase 12 runs a sequence stepped from the
        // action table, with subPhase used as its sub-state.
        switch (phase) {
            case 12:
            	int table = Game.findTable(Unit.engagedUnit.stats[3], 12);
                // step is frameIndex wrapped into the table length; the lookups that use frameIndex
                // itself may run past it.
                int step = frameIndex % Game.actionData[table].length;
                switch (subPhase) {
                    case 0:
                        if (unit.sprite.checkFinished() != false) {
                            Game.resetTimer(timer);
                            // Column 0 of the parameters picks the sequence style: 2 leads to
                            // sub-phases 5 and 6, 1 to sub-phases 3 and 4, and 0 to sub-phases 1 and 2.
                            // Styles 1 and 2 give the whole sequence one window, the step delay
                            // times column 8.
                            switch (Game.actionParams[table][0]) {
                                case 2:
                                    subPhase = 5;
                                    Game.setDelay(Game.actionData[table][step][0] * Game.actionParams[table][8]);
                                    Game.showPrompt(Game.actionData[table][frameIndex][2]);
                                    break;
                                case 1:
                                    subPhase = 3;
                                    Game.setDelay(Game.actionData[table][step][0] * Game.actionParams[table][8]);
                                    Game.showPrompt(Game.actionData[table][frameIndex][2]);
                                    break;
                                case 0:
                                    subPhase = 1;
                                    Game.setDelay(Game.actionData[table][step][0]);
                                    Game.showPrompt(Game.actionData[table][frameIndex][2]);
                                    break;
                            }
                            Game.restartLock(handle);
                            updateSpriteFrame(sprite, -1);
                        }
                        break;
                    case 1: {
                        short window = Game.actionData[table][step][0];
                        // The timeout is checked before the key, so a press on the frame the
                        // window closes counts as a miss and leads to subPhase 7.
                        if (Game.hasElapsed(timer, window) != false) {
                            Game.resetTimer(updateTimer);
                            Game.showPromptWrong(Game.actionData[table][step][2]);
                            subPhase = 7;
                            updateSpriteFrame(unit.sprite, -1);
                            return;
                        }
                        // The expected key moves on to subPhase 2. Any other key is treated like a
                        // timeout.
                        if ((Game.inputPressed & Game.actionData[table][step][2]) != 0) {
                            if (Game.actionData[table][step][6] == 1) {
                                Game.pollInput();
                            }
                            subPhase = 2;
                            updateSpriteFrame(sprite, -1);
                            pursueTarget(unit, Unit.engagedUnit, Game.actionData[table][step][4], Game.actionData[table][step][5]);
                            Game.resetTimer(timer);
                            Game.showPromptRight(Game.actionData[table][step][2]);
                            return;
                        }
                        if (Game.inputPressed != 0) {
                            Game.resetTimer(updateTimer);
                            Game.showPromptWrong(Game.actionData[table][step][2]);
                            subPhase = 7;
                            updateSpriteFrame(unit.sprite, -1);
                            return;
                        }
                        break;
                    }
                    case 2: {
                        int wait = Game.actionData[table][step][3];
                        boolean waitOver = Game.hasElapsed(timer, wait);
                        int keyEvents = Game.getKeyEventCount();
                        // When the step's column-3 wait ends, the next step starts back in subPhase
                        // 1. After the last step the action is applied and subPhase 8 waits for the
                        // animation.
                        if (waitOver) {
                            if (frameIndex < Game.actionData[table].length - 1) {
                                int next = (++ frameIndex) % Game.actionData[table].length;
                                Game.setDelay(Game.actionData[table][next][0]);
                                Game.showPrompt(Game.actionData[table][next][2]);
                                subPhase = 1;
                                updateSpriteFrame(sprite, -1);
                                pursueTarget(unit, Unit.engagedUnit, Game.actionParams[table][1], -1);
                                Game.resetTimer(timer);
                                return;
                            }
                            short kind = Game.actionParams[table][4];
                            short power = Game.actionParams[table][5];
                            short frame = Game.actionParams[table][2];
                            applyAction(unit, Unit.engagedUnit, kind, power, frame);
                            subPhase = 8;
                            updateSpriteFrame(sprite, -1);
                            return;
                        }
                        // Input during the wait only clears the current prompt.
                        if (keyEvents != 0) {
                            Game.showPromptRight(0);
                            return;
                        }
                        break;
                    }
                    case 3:
                    case 4: {
                        int window = Game.actionData[table][step][0] * Game.actionParams[table][8];
                        boolean windowOver = Game.hasElapsed(timer, window);
                        int wait = Game.actionData[table][step][3];
                        boolean waitOver = Game.hasElapsed(updateTimer, wait);
                        if (unit.sprite.checkFinished()) {
                            updateSpriteFrame(sprite, Game.actionParams[table][12]);
                            pursueTarget(unit, Unit.engagedUnit, Game.actionParams[table][1], -1);
                        }
                        // In sub-phases 3 and 4, running out of the shared window is a miss and leads
                        // to subPhase 7. In 5 and 6 below it ends the sequence with the action
                        // applied.
                        if (windowOver) {
                            Game.resetTimer(updateTimer);
                            Game.showPromptWrong(Game.actionData[table][step][2]);
                            subPhase = 7;
                            updateSpriteFrame(unit.sprite, -1);
                            return;
                        }
                        else {
                            if ((subPhase == 3) && (Game.inputPressed & Game.actionData[table][step][2]) != 0) {
                                if (Game.actionData[table][step][6] == 1) {
                                    Game.pollInput();
                                }
                                int next = (++ frameIndex) % Game.actionData[table].length;
                                // The sequence ends once column 8 steps are done. The amount
                                // scales with the steps reached: column 5 of 10 after 4 steps
                                // gives 40.
                                if (frameIndex >= Game.actionParams[table][8]) {
                                    short kind = Game.actionParams[table][4];
                                    short power = Game.actionParams[table][5];
                                    short frame = Game.actionParams[table][2];
                                    applyAction(unit, Unit.engagedUnit, kind, power * frameIndex, frame);
                                    queueAction(0, unit);
                                }
                                else {
                                    subPhase = 4;
                                    Game.showPromptRight(Game.actionData[table][next][2]);
                                    updateSpriteFrame(sprite, -1);
                                    pursueTarget(unit, Unit.engagedUnit, Game.actionData[table][next][4], Game.actionData[table][next][5]);
                                    Game.resetTimer(updateTimer);
                                }
                            }
                            else if ((subPhase == 3) && Game.inputPressed != 0) {
                                Game.resetTimer(updateTimer);
                                Game.showPromptWrong(Game.actionData[table][step][2]);
                                subPhase = 7;
                                updateSpriteFrame(sprite, -1);
                            }
                            else if ((subPhase == 4) && waitOver != false) {
                                subPhase = 3;
                                Game.restartLock(handle);
                                Game.showPrompt(Game.actionData[table][step][2]);
                            }
                        }
                        break;
                    }
                    case 5:
                    case 6: {
                        int window = Game.actionData[table][step][0] * Game.actionParams[table][8];
                        boolean windowOver = Game.hasElapsed(timer, window);
                        int wait = Game.actionData[table][step][3];
                        boolean waitOver = Game.hasElapsed(updateTimer, wait);
                        // Here the window running out is not a miss. The amount is scaled by the
                        // steps reached so far, which can be zero.
                        if (windowOver) {
                            short kind = Game.actionParams[table][4];
                            short power = Game.actionParams[table][5];
                            short frame = Game.actionParams[table][2];
                            applyAction(unit, Unit.engagedUnit, kind, power * frameIndex, frame);
                            queueAction(0, unit);
                        }
                        else if ((subPhase == 6) && unit.sprite.checkFinished()) {
                            subPhase = 5;
                            updateSpriteFrame(sprite, Game.actionParams[table][12]);
                            pursueTarget(unit, Unit.engagedUnit, Game.actionParams[table][1], -1);
                        }
                        else if ((subPhase == 5) && (Game.inputPressed & Game.actionData[table][step][2]) != 0) {
                            if (Game.actionData[table][step][6] == 1) {
                                Game.pollInput();
                            }
                            int next = (++ frameIndex) % Game.actionData[table].length;
                            Game.showPrompt(Game.actionData[table][next][2]);
                            subPhase = 6;
                            updateSpriteFrame(sprite, -1);
                            pursueTarget(unit, Unit.engagedUnit, Game.actionData[table][next][4], Game.actionData[table][next][5]);
                            Game.showPromptRight(Game.actionData[table][next][2]);
                            Game.resetTimer(updateTimer);
                        }
                        else if ((subPhase == 5) && Game.inputPressed != 0) {
                            Game.resetTimer(updateTimer);
                            Game.showPromptWrong(Game.actionData[table][step][2]);
                            subPhase = 7;
                            updateSpriteFrame(sprite, -1);
                        }
                        else if ((subPhase == 6) && waitOver != false) {
                            subPhase = 5;
                            Game.showPrompt(Game.actionData[table][step][2]);
                        }
                        break;
                    }
                    case 7: {
                        // subPhase 7 waits 200 longer than the step's column-3 wait before it
                        // resolves.
                        int wait = Game.actionData[table][step][3] + 200;
                        boolean waitOver = Game.hasElapsed(updateTimer, wait);
                        if (waitOver) {
                            short variant = Game.actionParams[table][6];
                            short damage = Game.actionParams[table][7];
                            short frame = Game.actionParams[table][3];
                            // Column 6 picks the turn variant. Values 1 and 0 differ only in the
                            // last argument, and any other value returns the unit to phase 0
                            // without a turn.
                            switch (variant) {
                                case 1:
                                    damageHero(unit, Unit.engagedUnit, damage, Game.oppositeDirection(direction), 1, 2);
                                    setStateAndFrame(Unit.engagedUnit, frame);
                                    break;
                                case 0:
                                    damageHero(unit, Unit.engagedUnit, damage, Game.oppositeDirection(direction), 1, 1);
                                    setStateAndFrame(Unit.engagedUnit, frame);
                                    break;
                                default:
                                    queueAction(0, unit);
                                    break;
                            }
                        }
                        break;
                    }
                    case 8:
                        if (unit.sprite.checkFinished()) {
                            queueAction(0, unit);
                            Game.setMode(3);
                        }
                        break;
                }
                break;
            case 0x1A:
                if (Game.hasElapsed(heldSlot, 0xBB8)) {
                    queueAction(0, unit);
                }
                break;
            case 0x12:
                Game.commandRoute(unit, stage, heldDirection);
                break;
            case 0xB:
                Game.applyStageAction(unit, stage, subPhase);
                break;
            case 0x13:
            case 0x17: break;
            case 0x6:
                if (unit.sprite.checkFinished()) {
                    Game.clearInput();
                    Game.showOverlay(8, true);
                }
                break;
            case 0x3:
                // The checks run in priority order: attaching a piece, then a pending dirty flag,
                // then a direction key, then the plain key, then idle movement. The state is kept
                // while heroSpeed is non-zero, even with no input.
                if ((Game.inputHeld & 0x820) != 0 && tryAttachPiece(unit, units, count)) {
                    queueAction(24, unit);
                    break;
                }
                if (dirty) {
                    queueAction(0, unit);
                    break;
                }
                if (heldDirection != 0) {
                    startMove(unit, heldDirection);
                    break;
                }
                if ((Game.inputHeld & 0x820) != 0) {
                    dispatchMove(unit, units, count, true, false, -1);
                    break;
                }
                if (tryIdleMove(unit) || (heroSpeed != 0)) {
                    break;
                }
                queueAction(0, unit);
                break;
            case 0:
            case 0x7:
                break;
        }
    }


    /**
     * Values 0 and 1 go through runPhase, which also clears the selection. Any other value slides
     * from offset 96 and uses sub-phase 9 with the selection kept.
     */
    static void startPhase(Unit unit, int variant) {
        if (variant == 0) {
            runPhase(unit, JUMP_STRAIGHT, JUMP_HEIGHT);
        }
        else if (variant == 1) {
            runPhase(unit, JUMP_WIDTH, JUMP_HEIGHT);
        }
        else {
            startSlide(unit, JUMP_WIDTH, JUMP_HEIGHT);
            computeAcceleration();
            computeBrake();
            setSubPhase(9, unit, true);
        }
    }


    /**
     * A positive first offset selects sub-phase 8, and zero or negative selects sub-phase 3.
     */
    private static void runPhase(Unit unit, int dx, int dy) {
        selectUnit(null);
        startSlide(unit, dx, dy);
        computeAcceleration();
        computeBrake();
        if (dx > 0) {
            setSubPhase(8, unit, true);
        }
        else {
            setSubPhase(3, unit, true);
        }
    }

    
    private static void advanceUnitAll(Unit unit, Unit[] units, int count) {
        dispatchMove(unit, units, count, false, false, -1);
    }


    private static void dispatchMove(Unit unit, Unit[] units, int count, boolean braking, boolean strongOnly, int state) {
        tryMoveWithFallback(unit, units, count, strongOnly);
        Unit found;
        // Outcomes run in priority order: a nearby unit starts a selection, then an explicit
        // state, then state 4, and only after those a free target.
        if ((found = findNearby(unit)) != null) {
            startSequence(1, 1, found);
        }
        else if (state >= 0) {
            enterState(state);
            finishMove(unit);
        }
        else if (braking) {
            enterState(4);
            finishMove(unit);
        }
        else {
            // engagedUnit is overwritten here even when no target is found. Phase 12 is queued only
            // when there is a target and currentMove is 0.
            found = (engagedUnit = findRegisteredTarget(unit));
            if ((currentMove != 0) || (found == null)) {
                finishMove(unit);
            }
            else queueAction(12, unit);
        }
        // Commit runs on every path, after finishMove's own commit where that was called.
        Game.commit();
    }
    
    
    private static void finishMove(Unit unit) {
        Unit found = null;
        int command;
        // Pick the last kind-5 unit in this unit's row whose requirement the current gauge meets
        if (countRegistered(unit) == 1) {
            int row = unit.stats[12];
            for (int slot = (grid[row]).length - 1; slot >= 0; slot --) {
                Unit candidate;
                if ((grid[row][slot] != null) && (candidate = grid[row][slot]).kind == 5) {
                    boolean qualifies;
                    // Units with no requirement, or with stats[14] of 5, 6 or 11, never qualify.
                    if (candidate.stats[37] <= 0 || candidate.stats[14] == 6 || candidate.stats[14] == 5 || candidate.stats[14] == 11) {
                        qualifies = false;
                    }
                    else {
                        if ((command = getCommandStat(candidate)) < 0) {
                            qualifies = false;
                        }
                        else {
                            // The threshold level is the higher column-5 value of the active slot
                            // and the candidate's command.
                            int level = Game.hitboxes[stage][currentMove][5];
                            int candidateLevel;
                            if ((candidateLevel = Game.hitboxes[stage][command][5]) > level) {
                                level = candidateLevel;
                            }
                            qualifies = Game.gaugeAt(stage, level) >= candidate.stats[37];
                        }
                    }
                    if (qualifies) {
                        found = grid[row][slot];
                        break;
                    }
                }
            }
        }
        if ((found != null) && (command = getCommandStat(found)) >= 0) {
            // The found unit gets bit 1024 set and bit 1 cleared, so a value of 5 becomes 1028.
            found.stats[31] = (found.stats[31] | 1024);
            found.stats[31] = (found.stats[31] & 0xFFFFFFFE);
            enterState(command);
        }
        // When already in phase 7, the motion is reset directly instead of queueing a transition,
        // because changeState ignores a call with the same phase.
        if (phase != 7) {
            queueAction(7, unit);
        }
        else {
            beginTurn();
            updateSpriteFrame(unit.sprite, -1);
        }
        if ((Game.saveRequested || Game.loadRequested) == true) {
            Game.saveLevel(unit);
        }
        update(unit);
        Game.commit();
    }


    private static void update(Unit unit) {
        // Only sub-phases whose level-table flag equals 1 set heroSpeed. The active slot indexes
        // the table, so currentMove must be a valid row here.
        if (Game.hitboxes[stage][currentMove][11 + subPhase] == 1) {
            int comboColumn = 0;
            if (Game.hitboxes[stage][currentMove][10] > 0) {
                // When column 10 is positive, the combo count picks a later column. Columns 14
                // onward therefore need an entry for every combo value that can occur.
                comboColumn = combo;
            }
            int charge = Game.hitboxes[stage][currentMove][14 + comboColumn];
            int duration = unit.sprite.totalDuration();
            // Integer division runs before the final multiply, so heroSpeed is always a multiple of
            // 1000. Example: value 2 and a 13-frame sprite give 13000 / 13 = 1000, then 32768 /
            // 1000 = 32, so heroSpeed is 32000. A sprite with zero frames divides by zero.
            heroSpeed = (charge << 14) / (duration * 1000 / 13) * 1000;
            // The divisor is the square of the same per-frame term, so it fits in an int only
            // while the frame count is at most 602. With value 2 and 13 frames the quotient is 0,
            // so the rate is 0.
            speedDecay = (charge << 14) / (duration * 1000 / 13 * (duration * 1000 / 13)) * 1000;
        }
        else {
            heroSpeed = 0;
            speedDecay = 0;
        }
    }


    static void changeState(int phase, int subPhase, Unit unit) {
        // Calling with the current phase does nothing: the subPhase passed in is dropped and the
        // sprite frame is not refreshed.
        if (Unit.phase != phase) {
            // Exit work for the phase being left runs before the new phase and subPhase are stored,
            // so it still sees the old subPhase.
            switch(Unit.phase) {
                case 0:
                    if (focusIndex >= 0) { 
                        Game.stopTimer(focusIndex); 
                        focusIndex = -1; 
                    }
                    break;
                case 1:
                    // Moving from 1 to 2, and from 2 to 3 below, skips the reset so the motion
                    // state carries into the next phase.
                    if (phase != 2) {
                        reset();
                        popSlot();
                    }
                    break;
                case 2:
                    if (phase != 3) {
                        reset();
                    }
                    break;
                case 3:
                    reset();
                    break;
                case 7:
                    if (currentMove != -1) {
                        finishTurn(unit, Game.unitList, Game.unitCount, true);
                    }
                    reset();
                    break;
                case 12:
                    // engagedUnit is read here and by loadStats below before it is cleared, so leaving
                    // phase 12 needs a non-null engagedUnit.
                    Unit.engagedUnit.stats[38] --;
                    Game.restoreLock(handle);
                    handle = -1;
                    endUpdate();
                    Game.fadeIn(128);
                    Game.loadStats(engagedUnit.stats, engagedUnit.kind);
                    engagedUnit = null;
                    Game.saveRender(Game.renderState);
                    break;
                case 13:
                    altDirection = Unit.direction;
                    reset();
                    break;
                case 17:
                    popSlot();
                    break;
                case 18:
                    reset();
                    break;
                case 20:
                    reset();
                    switch(animationStep) {
                        case 0:
                            Unit sequenceUnit = Game.units[sequenceUnitIndex];
                            switch(sequenceUnit.stats[15]) {
                                case 3:
                                    setHolderState(sequenceUnit, 1);
                                    break;
                            }
                            break;
                    }
                    break;
                case 21:
                    // For these sub-phases the whole transition is refused, and phase and subPhase stay
                    // as they were.
                    if (Unit.subPhase == 5 || Unit.subPhase == 7 || Unit.subPhase == 4 || Unit.subPhase == 6) {
                        return;
                    }
                    else {
                        releaseActiveUnit(unit);
                    }
                    break;
                case 24:
                    // Cleanup is skipped only when the unit leaves subPhase 4 with its animation
                    // finished.
                    if (Unit.subPhase != 4 || !unit.sprite.checkFinished()) {
                        if (Unit.engagedUnit != null) {
                            setStateAndFrame(Unit.engagedUnit, 0);
                        }
                        endUpdate();
                        Unit.engagedUnit = null;
                    }
                    break;
                case 25:
                    popSlot();
                    resetMotion();
                    break;
                case 26:
                    popSlot();
                    break;
            }
            int oldPhase = Unit.phase;
            Unit.phase = phase;
            Unit.subPhase = subPhase;
            switch(Unit.phase) {
                case 0:
                case 23:
                    reset();
                    break;
                case 1:
                    // Coming back from phase 3 keeps the anchor recorded earlier. Any other entry
                    // records the current sprite position.
                    if (oldPhase == 3) {
                        initPhase();
                    }
                    else {
                        initPhase();
                        Unit.anchorX = unit.sprite.x;
                        Unit.anchorY = unit.sprite.y;
                    }
                    break;
                case 2:
                    pushSlot();
                    showFacingIcon();
                    break;
                case 3:
                    showFacingIcon();
                    break;
                case 6:
                    if (Game.saveRequested || Game.loadRequested) {
                        Game.saveLevel(unit);
                    }
                    // The subPhase argument is overwritten for this phase.
                    Unit.subPhase = 90;
                    Game.loadStats(Game.player.stats, 0);
                    Game.setTile(12, 0);
                    Game.resetFlag = true;
                    Game.finishFrame();
                    pushSlot();
                    Game.signal(6, 1);
                    break;
                case 7:
                    beginTurn();
                    break;
                case 10:
                    if (Game.saveRequested || 
                        Game.loadRequested || Game.isLocked()) {
                        Game.saveLevel(Game.player);
                    }
                    break;
                case 12:
                    if (Game.saveRequested || Game.loadRequested) {
                        Game.saveLevel(unit);
                    }
                    Game.setMode(4);
                    for (int i = grid[unit.stats[12]].length - 1; i >= 0; i --) {
                        grid[unit.stats[12]][i] = null;
                    }
                    for (int i = unitGrid[unit.stats[12]].length - 1; i >= 0; i --) {
                        unitGrid[unit.stats[12]][i] = null;
                    }
                    beginUpdate();
                    // A step index of 0, together with subPhase 0 below, is the start that the
                    // phase-12 handler in handleOtherPhases expects. engagedUnit must already be set, since
                    // it is read throughout this branch.
                    frameIndex = 0;
                    Game.resetTimer(timer);
                    int table = Game.findTable(Unit.engagedUnit.stats[3], 12);
                    handle = Game.saveLock();
                    Game.setHudMode(1);
                    Game.setInputMode(1);
                    Game.setRate(1);
                    Game.startLock();
                    Game.setLockHandle(handle);
                    Unit.subPhase = 0;
                    short placement = Game.actionParams[table][11];
                    short frame = Game.actionParams[table][9];
                    switch (placement) {
                        case 2:
                            tryRepositionTo(unit, Unit.engagedUnit, false);
                            break;
                        case 1:
                            // The target faces back towards the unit and is placed one tile in front of it
                            int newDirection = 16388;
                            switch (direction) {
                                case 4112:
                                    newDirection = 1032;
                                    break;
                                case 258:
                                    newDirection = 16388;
                                    break;
                                case 1032:
                                    newDirection = 4112;
                                    break;
                                case 16388:
                                    newDirection = 258;
                                    break;
                            }
                            Unit.engagedUnit.stats[16] = newDirection;
                            Game.setUnitState(Unit.engagedUnit, 1);

                            Unit.engagedUnit.sprite.x = unit.sprite.x;
                            Unit.engagedUnit.sprite.y = unit.sprite.y;
                            if (Unit.engagedUnit.stats[16] == 16388) {
                                Unit.engagedUnit.sprite.y -= 16384;
                            }
                            else if (Unit.engagedUnit.stats[16] == 258) {
                                Unit.engagedUnit.sprite.y += 16384;
                            }
                            else if (Unit.engagedUnit.stats[16] == 1032) {
                                Unit.engagedUnit.sprite.x += 16384;
                            }
                            else if (Unit.engagedUnit.stats[16] == 4112) {
                                Unit.engagedUnit.sprite.x -= 16384;
                            }
                            break;
                    }
                    startIdle(Unit.engagedUnit, false);
                    Unit.engagedUnit.stats[15] = 1;
                    updateFrame(Unit.engagedUnit, frame);
                    for (int c = 0; c < Game.actors.length; c ++) {
                        updateApproachSpeed(Game.actors[c], unit);
                    }
                    reset();
                    Game.clearLock();
                    Game.fadeOut(128);
                    Game.loadStats(Unit.engagedUnit.stats, Unit.engagedUnit.kind);
                    Game.restoreRender(Game.renderState);
                    break;
                case 14:
                    walkLevel = 0;
                    initPhase();
                    break;
                case 16:
                    Unit.subPhase = 0;
                    break;
                case 17:
                    // Falls through, so phase 17 also pushes a slot as 26 does. The exits for 17,
                    // 25 and 26 pop it again.
                    Unit.subPhase = 0;
                case 26:
                    pushSlot();
                    break;
                case 19:
                    if ((Game.saveRequested || Game.loadRequested || 
                        Game.isLocked()) == true) {
                        Game.saveLevel(Game.player);
                    }
                    reset();
                    break;
                case 24:
                    if (Game.saveRequested || Game.loadRequested) {
                        Game.saveLevel(unit);
                    }
                    Unit.subPhase = 0;
                    break;
                case 25:
                    pushSlot();
                    break;
            }
            updateSpriteFrame(unit.sprite, -1);
        }
    }

	private static final int JUMP_STRAIGHT = 0;
	private static final int JUMP_HEIGHT = 64;
	private static final int JUMP_WIDTH = 96;

	private static final int DIR_DOWN = 16388;
	private static final int DIR_UP = 258;
	
	private static void initMoveTiming(Unit unit, int dir)
	{
		int duration = unit.sprite.totalDuration();
		// Integer math: duration 130 gives 130*1000/13 = 10000, then 737280/10000 = 73, times 1000
		// = 73000. The division runs before the final multiply, so the last three digits are
		// always zero. A duration of 0 makes the divisor zero and throws ArithmeticException.
		heroSpeed = (45 << 14) / (duration * 1000 / 13) * 1000;
		altDirection = dir;
	}
	
	private static void applyAction(Unit unit, Unit target, int kind, int power, int frame)
	{
		switch(kind)
		{
			case 1:
				takeHit(target, power, unit, 1, 0, direction);
				break;
				
			case 3:
			{
				if(target.stats[36] > -1)
				{
					stopHold(Game.scriptObjects[target.stats[36]].stats);
				}
	    		target.stats[37] = -1;
	    		handleInput(4, target); 
	    		target.stats[15] = 3;
	    		updateFrame(target, frame);
			}
			break;
			case 2:
				takeHit(target, power, unit, 1, 0, direction);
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
		boolean clamped = false;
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
				
				stats[valueIndex] += value;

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
						clamped = true; 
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
						clamped = true;
						stats[valueIndex] = stats[maxIndex]; 
					}
				}
			}
			
			Game.refreshHud();
		}
		return clamped;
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
    	
    	// applyClip changes the Graphics clip. The prior clip is saved here and restored at the
    	// end.
    	if(Game.clipUnitsToScreen)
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
    		clipX = Game.max(clipRect[0], bounds[0]);
    		clipY = Game.max(clipRect[1], bounds[1]);
    		clipRight = Game.min(clipRect[0] + clipRect[2], bounds[2]);
    		clipBottom = Game.min(clipRect[1] + clipRect[3], bounds[3]);
    	}
		// Positions are fixed point with 14 fractional bits, so >> 14 gives whole pixels.
		Game.drawSprite(g, clipX, clipY, clipRight, clipBottom, unit.sprite.y >> 14, unit.sprite.x >> 14, mirror, Game.mode);
		
		if(overlayFrame >= 0) 
		{
			Game.spriteTable[33].computeBounds(bounds, overlayFrame, unit.sprite.frame, unit.sprite.x >> 14, unit.sprite.y >> 14, 0);
			
			int left = bounds[0];
			int top = bounds[1];
			int right = bounds[2];
			int bottom = bounds[3];

			clipX = Game.min(clipX, left);
    		clipY = Game.min(clipY, top);
    		clipRight = Game.max(clipRight, right);
    		clipBottom = Game.max(clipBottom, bottom);
    		
    		if(phase == 7)
    		{
    			clipX = Game.max(clipRect[0], clipX);
        		clipY = Game.max(clipRect[1], clipY);
        		clipRight = Game.min(clipRect[0] + clipRect[2], clipRight);
        		clipBottom = Game.min(clipRect[1] + clipRect[3], clipBottom);
        	}
    		Game.drawSprite(g, clipX, clipY, clipRight, clipBottom, unit.sprite.y >> 14, unit.sprite.x >> 14, mirror, Game.mode);
		}

		if(phase == 2 && walkLevel == 3)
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
    	    	clipX = Game.max(clipRect[0], bounds[0]);
    	    	clipY = Game.max(clipRect[1], bounds[1]);
    	    	clipRight = Game.min(clipRect[0] + clipRect[2], bounds[2]);
    	    	clipBottom = Game.min(clipRect[1] + clipRect[3], bounds[3]);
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
				case DIR_DOWN:
					index = -1;
					break;
				case DIR_UP:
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
	private static int snapLeft(int x, int y)
	{
		int mask = 2;
		if(Game.mode == 0)
			mask = 66;
		boolean blocked = false;
		while(!blocked)
		{
			x -= 16;
			blocked = Game.hasTileFlag(x, y, mask);
		}
		
		int cell = x / 16;
		// Precedence makes this (cell+1)*16, the cell after the blocked one. Example: blocked at x
		// 38 gives cell 2, which returns 48. Cell 0 or below returns the raw cell value.
		if(cell > 0)
			cell = cell + 1 << 4;
		
		return cell;
	}
	
	private static int snapRight(int x, int y)
	{
		int mask = 2;
		if(Game.mode == 0)
			mask = 66;
		boolean blocked = false;
		while(!blocked)
		{
			x += 16;
			blocked = Game.hasTileFlag(x, y, mask);
		}
		
		// Returns (x/16)*16, the left edge of the first blocked cell.
		return x / 16 << 4;
	}
	
	private static void updateUnit(Unit unit, Unit[] units, int unitCount, int targetType)
	{
		if(Game.hasNoFloor(unit, offsetX, offsetY, width, height, collisionMask))
		{
			startPhase(unit, 0);
			return;
		}
		
		// If down is held and the row below is not clear, nothing else happens this
		// update.
		if((Game.inputHeld & 0x4004) != 0)
		{
			if(isPathClear(unit, DIR_DOWN, false))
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
				if(Game.hasNoFloor(unit, offsetX + sign, offsetY, width, height, collisionMask))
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

	private static void applyOrder(Unit unit, Unit source, int damage, int direction, int hitType, int reaction, boolean checkAttack)
	{
		switch(phase)
		{
		case 9:
		case 25:
			{
				// Unary minus binds before the shift, so this is (-damage) in 14-bit fixed point,
				// e.g. damage 2 gives -32768.
				adjustStat(unit, 0, -damage << 14);
				if(getStatValue(unit, 0) <= 0)
	    			queueAction(6, unit);
	    		else
	    		{
	    			startPhase(unit, 0);
	    			updateSpriteFrame(unit.sprite, 97);
	    			resumePhase = 25;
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
					Game.showNotice();
			}
			adjustStat(unit, 0, -damage << 14);
			Game.setNotice(elapsed);
			if(getStatValue(unit, 0) <= 0)
    			queueAction(6, unit);

			resumePhase = 0;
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
					// taken from the normalized Unit.direction.
					case 13: Unit.direction = Game.oppositeDirection(direction = (direction != 1032 && direction != 4112 ? Game.oppositeDirection(Unit.direction) : direction)); break;
				}
				
				adjustStat(unit, 0, -damage << 14);
				// In phase 26, any positive damage queues action 6 whatever health remains.
				if(phase == 26 && damage > 0)
					queueAction(6, unit);
				else if(getStatValue(unit, 0) <= 0)
	    			queueAction(6, unit);
				else if(reaction == 1)
				{
					if(checkAttack)
						subPhase = 3;
					else
						subPhase = 0;
					resumePhase = 0;
				}
				else if(reaction == 2)
				{
					subPhase = 1;
					resumePhase = 0;
				}
				else if(reaction == 3)
				{
					queueAction(26, unit);
					Game.setNotice(elapsed);
				}
				else
				{
					subPhase = 2;
					resumePhase = 0;
				}
				
				if(phase != 6 && phase != 26)
				{
					Game.setNotice(elapsed);
					
					planAssist(unit, source, Game.unitList, Game.unitCount);
		    		queueAction(13, unit);
		    		// 0xb is binary 1011, so timing is set only for subPhase 0, 1 or 3, not 2.
		    		if((0xb & (0x1 << subPhase)) != 0)
		    			initMoveTiming(unit, direction);
				}
			}
			
			if(damage > 0 && !Game.isActive(11))
				Game.playSound(17);
			break;
		}
	}

	private static int getFacingOffset(int direction)
	{
		int offset = 0;
		if((direction & 0x1010) != 0)
			offset = offsetX;
		else
			offset = offsetX - width;
			
		return offset;
	}
	
	private static boolean tryMoveStep(Unit unit)
	{
		int savedMask = collisionMask;
		boolean hung = false;
		// Bit 0x10 is dropped from collisionMask only while probing. It is restored before the single
		// return below, so any new early return must restore it too.
		collisionMask &= ~0x10;
		
		boolean hungFront = false;
		if(hung = tryMoveDirection(unit, DIR_UP, 512, 1, true))
		{
			hung = moveTo(unit, false);
		}
    	else
    	{
    		int x = (unit.sprite.x >> 14) - offsetX;
    		int y = (unit.sprite.y >> 14) - offsetY;
    		
    		if((direction & 0x1010) != 0)
    		{
    			x += width;
    		}
    		else if((direction & 0x408) != 0)
    		{
    			x--;
    		}

    		if(Game.hasTileFlag(x, y, collisionMask)
        		&& !Game.hasTileFlag(x, y - 16, collisionMask | 0x2020))
    		{
    			hungFront = moveTo(unit, true);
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
    			if((blocked = Game.hasTileFlag(x, y, collisionMask))
        			&& !Game.hasTileFlag(x2, y, collisionMask | 0x2020)
        			&& !Game.hasTileFlag(x, y, collisionMask | 0x2020))
				{
    				int newX = Game.tileLeft(x, y);
    				if((direction & 0x1010) != 0)
    					newX -= offsetX;
    				else if((direction & 0x408) != 0)
    					newX += 16 + offsetX;
    				unit.sprite.setPosition(newX, (unit.sprite.y >> 14) - 1);
    				hungFront = moveTo(unit, true);
    			}
    			else if(Game.hasTileFlag(x2, y, 512) && !blocked)
    			{
    				int newX = Game.tileLeft(x2, y);
    				if((direction & 0x1010) == 0 && (direction & 0x408) != 0)
    					newX += 16;
    				unit.sprite.setPosition(newX, (unit.sprite.y >> 14) - 1);
    					
    				hung = moveTo(unit, false);
    			}
    		}
    	}

		collisionMask = savedMask;
		if(hung || hungFront)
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
			
		int newY = Game.tileTop(x, targetY);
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
		if(subPhase != 5 && subPhase != 6 && subPhase != 4)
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

		// lastTarget and dragStartY are the reference values moveTo compares against to decide
		// whether a step counts.
		lastTarget = selectedUnit;
		dragStartY = unit.sprite.y >> 14;
		startPhase(unit, 0);
		Game.setHitWait(unit, 300);
	}

	static boolean canOccupy(Unit unit)
	{
		return Game.hasNoFloor(unit, offsetX, offsetY, width, height, collisionMask);
	}

	private static boolean tryIdleMove(Unit unit)
	{
		boolean moving = true;
		// The exact inputHeld values 18 and 10 also count as the side keys, besides the bit tests.
		if((Game.inputHeld & 0x200) != 0 || Game.inputHeld == 18)
		{
			if((direction & 0x408) != 0)
	    		cycleInput();
			startSlide(unit, JUMP_WIDTH, JUMP_HEIGHT);
		}
    	else if((Game.inputHeld & 0x80) != 0 || Game.inputHeld == 10)
		{
    		if((direction & 0x1010) != 0)
    			cycleInput();
    		startSlide(unit, JUMP_WIDTH, JUMP_HEIGHT);
		}
    	else if((Game.inputHeld & 0x102) != 0)
		{
    		startSlide(unit, JUMP_STRAIGHT, JUMP_HEIGHT);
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
		// Retreat applies only in phase 25, and never while subPhase is 9.
		if(phase != 25 || subPhase == 9)
			return false;
		
		boolean leaving = false;
		boolean blockLeft = false;
		boolean blockRight = false;
		
		int x = (unit.sprite.x >> 14) - offsetX;
		int y0 = (unit.sprite.y >> 14) - offsetY + height;
		blockLeft = Game.hasTileFlag(x, y0, collisionMask);
		blockRight = Game.hasTileFlag(x + width - 1, y0, collisionMask);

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
    		startSlide(unit, JUMP_WIDTH, JUMP_HEIGHT);
    		computeAcceleration();
    		computeBrake();
    		cycleInput();
    		setSubPhase(9, unit, true);
		}
			
		return leaving;
	}
	
	private static void seekTarget(Unit unit)
	{
		if(selectedUnit == null)
		{
			int y0 = (unit.sprite.y >> 14) - offsetY;
			int x = (unit.sprite.x >> 14) - offsetX - 1;
    		if((direction & 0x1010) != 0)
    			x += width + 1;
    		if(!Game.hasTileFlag(x, y0, collisionMask))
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
		int x0 = (unit.sprite.x >> 14) - offsetX;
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
   				int probeX = x0;
   				while(probeX < x1 && !overlap)
   				{
   					overlap = Game.pointInRect(left, top, right, bottom, probeX, probeY);
   					// Probes x0, then x0+15, then every 16, and last x1-1. Example: width 40
   					// probes 0, 15, 31 and 39, so each cell the unit covers is checked.
   					if(probeX == x0)
   					{
   						probeX += 15;
   						continue;
   					}
   					probeX += 16;
   				}
   				if(!overlap)
   					overlap = Game.pointInRect(left, top, right, bottom, x1 - 1, probeY);
    			
    			if(overlap)
    			{
    				moveToward(units[j], unit);
    				shifted = true;
    			}
			}
		}

		// A shift stops the x motion, unless in the hop (subPhase 9), whose landing reads its x speed.
		if(shifted && subPhase != 9)
		{
			velocityX = 0;
			accelX = 0;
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
			if((Game.keysHeldLong & 0x820) != 0)
				locateCell(unit, direction);
		}
	}

    static boolean isPathBlocked(Unit unit) {
        boolean blocked = false;
        if (selectedUnit != null) {
            boolean leavesCarrier;
            if (selectedUnit != null) {
                // Positions are fixed-point with 14 fractional bits, so shifting by 14 gives
                // pixels, e.g. 163840 >> 14 = 10.
                int playerX = Game.player.sprite.x >> 14;
                int playerY = Game.player.sprite.y >> 14;
                int left = playerX - offsetX;
                int top = playerY - offsetY;
                // The body rectangle is shifted one whole tile (16 pixels) in the move direction,
                // to test where it would end up.
                switch (direction) {
                    case 258:
                        top -= 16;
                        break;
                    case 1032:
                        left -= 16;
                        break;
                    case 4112:
                        left += 16;
                        break;
                    case 16388:
                        top += 16;
                        break;
                    default:
                        break;
                }
                Unit platform = selectedUnit;
                int mapIndex = platform.stats[16];
                int areaX = platform.sprite.x >> 14;
                int areaY = platform.sprite.y >> 14;
                // Map size in tiles times 16 gives pixels: a map 6 columns by 4 rows covers 96 by
                // 64 pixels from the carrier's position. The first index is the column, so the map
                // needs at least one column.
                int areaWidth = frames[mapIndex].length << 4;
                int areaHeight = frames[mapIndex][0].length << 4;
                // the moved body must stay inside the carrier's area on the leading edge
                switch (direction) {
                    case 258:
                        // Only the two corners on the leading edge are tested; a move up checks
                        // the top-left and top-right corners. A direction value outside the four
                        // flags requires all four corners.
                        leavesCarrier = !(Game.pointInRect(areaX, areaY, areaX + areaWidth, areaY + areaHeight, left, top)
                                && Game.pointInRect(areaX, areaY, areaX + areaWidth, areaY + areaHeight, left + width, top));
                        break;
                    case 1032:
                        leavesCarrier = !(Game.pointInRect(areaX, areaY, areaX + areaWidth, areaY + areaHeight, left, top)
                                && Game.pointInRect(areaX, areaY, areaX + areaWidth, areaY + areaHeight, left, top + height));
                        break;
                    case 4112:
                        leavesCarrier = !(Game.pointInRect(areaX, areaY, areaX + areaWidth, areaY + areaHeight, left + width, top)
                                && Game.pointInRect(areaX, areaY, areaX + areaWidth, areaY + areaHeight, left + width, top + height));
                        break;
                    case 16388:
                        leavesCarrier = !(Game.pointInRect(areaX, areaY, areaX + areaWidth, areaY + areaHeight, left, top + height)
                                && Game.pointInRect(areaX, areaY, areaX + areaWidth, areaY + areaHeight, left + width, top + height));
                        break;
                    default:
                        leavesCarrier = !(Game.pointInRect(areaX, areaY, areaX + areaWidth, areaY + areaHeight, left, top)
                                && Game.pointInRect(areaX, areaY, areaX + areaWidth, areaY + areaHeight, left + width, top)
                                && Game.pointInRect(areaX, areaY, areaX + areaWidth, areaY + areaHeight, left, top + height)
                                && Game.pointInRect(areaX, areaY, areaX + areaWidth, areaY + areaHeight, left + width, top + height));
                        break;
                }
            } else {
                leavesCarrier = false;
            }
            // Leaving the carrier's area blocks the move only when the probe point beyond the body
            // is solid under mask 8224.
            if (leavesCarrier) {
                boolean solid;
                if (selectedUnit != null) {
                    int playerX = Game.player.sprite.x >> 14;
                    int playerY = Game.player.sprite.y >> 14;
                    int probeX = playerX - offsetX;
                    int probeY = playerY - offsetY;
                    switch (direction) {
                        case 258:
                            probeY -= 16;
                            break;
                        case 1032:
                            probeX -= 16;
                            break;
                        case 4112:
                            // Right and down probes land on the last pixel of the shifted body,
                            // width + 16 - 1 past its left edge. Left and up probe its first
                            // pixel.
                            probeX += width + 16 - 1;
                            break;
                        case 16388:
                            probeY += height + 16 - 1;
                            break;
                        default:
                            break;
                    }
                    solid = Game.hasTileFlag(probeX, probeY, 8224);
                } else {
                    solid = false;
                }
                if (solid) {
                    blocked = true;
                }
            }
        } else if (Game.hitsWall(unit.sprite.x >> 14, unit.sprite.y >> 14, Unit.direction, Unit.width, offsetX, Unit.height, offsetY)
                && Game.wallDistance(unit.sprite.x >> 14, unit.sprite.y >> 14, Unit.direction, Unit.width, offsetX, Unit.height, offsetY) < 0) {
            blocked = true;
        }
        return blocked;
    }

    static void beginMove(Unit unit, int direction, int dx, int dy) {
        dragStartX = unit.sprite.x;
        dragStartY = unit.sprite.y;
        arcWidth = 96;
        arcHeight = 64;
        // 0x1418 is nonzero only for left and right, so currentX tracks x on horizontal moves and
        // y on vertical ones.
        if ((direction & 0x1418) != 0) {
            currentX = unit.sprite.x;
        } else {
            currentX = unit.sprite.y;
        }
        int gap = 0;
        int x = unit.sprite.x >> 14;
        int y = unit.sprite.y >> 14;
        switch (direction) {
            case 258:
                {
                    int top;
                    gap = (top = y - offsetY) - Game.tileTop(x, top);
                    break;
                }
            case 1032:
                {
                    int left = x - offsetX;
                    gap = left - Game.tileLeft(left, y);
                    break;
                }
            case 4112:
                {
                    int right;
                    // Adding 16 - 1 takes the aligned position from a point up to one tile past
                    // the body's edge. Down does the same below.
                    gap = Game.tileLeft((right = x - offsetX + width) + 16 - 1, y) - right;
                    break;
                }
            case 16388:
                {
                    int bottom = y - offsetY + height;
                    gap = Game.tileTop(x, bottom + 16 - 1) - bottom;
                    break;
                }
            default:
                break;
        }
        // arcWidth starts at 96 and grows by the gap, e.g. a gap of 5 gives 101.
        arcWidth += gap;
        reset();
        Game.playSound(15);
        changeState(9, 0, unit);
    }

    private static void escapeOverlap(Unit unit) {
        reset();
        // A stuck sprite goes straight to state 6 without searching.
        if (isOnPassableTile(unit.sprite)) {
            queueAction(6, unit);
            return;
        }
        int left = (unit.sprite.x >> 14) - offsetX;
        int top = (unit.sprite.y >> 14) - offsetY;
        int spanX = width - 1;
        int spanY = height - 1;
        boolean escaped;
        search: {
            if (overlapsTiles(unit)) {
                Game.wallDistance(unit.sprite.x >> 14, unit.sprite.y >> 14, Unit.direction, width, offsetX, height, offsetY);
                int step = 1;
                int offset = 0;
                int direction = Unit.direction;
                boolean found = false;
                boolean upOpen = true;
                boolean downOpen = true;
                boolean leftOpen = true;
                boolean rightOpen = true;
                // widen the search one tile at a time until a free spot is found in some direction
                do {
                    if (found) {
                        // dashDistance gets the escape distance in pixels, e.g. 32 when the free spot
                        // is two tiles away.
                        dashDistance = offset;
                        setInput(direction);
                        queueAction(14, unit);
                        escaped = true;
                        break search;
                    }
                    // Candidates move out in whole 16-pixel tiles: step 1 tests 16 pixels away and
                    // step 2 tests 32. At the same distance, up wins over down, then left, then
                    // right.
                    offset = step << 4;
                    if (upOpen && !found) {
                        // A direction stops being searched once the body shifted that far leaves
                        // the bounds. spanX and spanY are inclusive extents, width - 1 and height
                        // - 1.
                        if (!Game.isInBounds(left, top - offset, spanX, spanY)) {
                            upOpen = false;
                        } else if (!isPointInBounds(unit.sprite.x >> 14, (unit.sprite.y >> 14) - offset)) {
                            found = true;
                            direction = 258;
                        }
                    }
                    if (downOpen && !found) {
                        if (!Game.isInBounds(left, top + offset, spanX, spanY)) {
                            downOpen = false;
                        } else if (!isPointInBounds(unit.sprite.x >> 14, (unit.sprite.y >> 14) + offset)) {
                            found = true;
                            direction = 16388;
                        }
                    }
                    if (leftOpen && !found) {
                        if (!Game.isInBounds(left - offset, top, spanX, spanY)) {
                            leftOpen = false;
                        } else if (!isPointInBounds((unit.sprite.x >> 14) - offset, unit.sprite.y >> 14)) {
                            found = true;
                            direction = 1032;
                        }
                    }
                    if (rightOpen && !found) {
                        if (!Game.isInBounds(left + offset, top, spanX, spanY)) {
                            rightOpen = false;
                        } else if (!isPointInBounds((unit.sprite.x >> 14) + offset, unit.sprite.y >> 14)) {
                            found = true;
                            direction = 4112;
                        }
                    }
                    if (!found) {
                        step++;
                    }
                } while (upOpen || downOpen || leftOpen || rightOpen);
                escaped = false;
            } else {
                escaped = false;
            }
        }
        // State 6 is set when the unit was not embedded or no direction had a free spot.
        if (!escaped) {
            setSubPhase(6, unit, true);
        }
    }

    private static void handleCollision(Unit unit, boolean force) {
        int x = unit.sprite.x >> 14;
        int y = unit.sprite.y >> 14;
        boolean horizontal;
        // Mask 0x1418 matches only the left (1032) and right (4112) flags. Horizontal moves test
        // collision at the row the move started on, so vertical drift during the move does not
        // count.
        if (horizontal = (direction & 0x1418) != 0) {
            y = dragStartY >> 14;
        }
        int mask = collisionMask & ~0x20f0;
        boolean handled = false;
        if (Game.checkArea(x - offsetX, y - offsetY, width, height, mask)) {
            if (horizontal) {
                // On a horizontal move the hit is not resolved here. The down bits (0x4004) are
                // recorded in moveDirection and resolved later, only when force is set.
                moveDirection |= 0x4004;
            } else {
                Game.snapUnit(unit, offsetX, offsetY, width, height, direction, collisionMask & ~0x2030, false);
                escapeOverlap(unit);
                handled = true;
            }
        }
        if (!handled && force) {
            if ((direction & 0x1418) != 0 && (moveDirection & 0x4004) != 0) {
                // The down bits are cleared before resolving, so the deferred correction runs once
                // and uses the remaining moveDirection bits.
                moveDirection &= ~0x4004;
                Game.snapUnit(unit, offsetX, offsetY, width, height, moveDirection, collisionMask & ~0x2030, false);
            }
            escapeOverlap(unit);
        }
    }

    public static void resetGrids() {
        gridVersion = 0;
        grid = null;
        unitGrid = null;
    }

    /**
     * Every row index a unit uses in stats[12] must come from here before allocateGrids.
     * Allocation sizes both grids to the count issued so far, so an index taken afterwards falls
     * outside grid.
     */
    public static int nextGridIndex() {
        return gridVersion++;
    }

    static void allocateGrids() {
        // Each row holds 30 slots. With no indices issued, both grids have zero rows.
        grid = new Unit[gridVersion][30];
        unitGrid = new Unit[gridVersion][30];
    }

    private static boolean hitUnitsInRect(Unit attacker, Unit[] units, int count, int x, int y, int width, int height, boolean register) {
        boolean hit = false;
        for (int idx = 0; idx < count; idx++) {
            if (units[idx] != null && (units[idx].kind == 5 && isMobile(units[idx]) || units[idx].kind == 0 || units[idx].kind == 21 && !isBroken(units[idx])
                    || units[idx].kind == 62 || units[idx].kind == 84 || units[idx].kind == 87)) {
                int[] bounds = getBounds(units[idx]);
                if (Game.intersects(x, y, width, height, bounds[0], bounds[1], bounds[2], bounds[3])) {
                    // Without register, the first unit that isBlocked accepts ends the scan. With
                    // register, every overlapping eligible unit is recorded and the scan
                    // continues.
                    if (!register) {
                        if (isBlocked(attacker, units[idx])) {
                            return true;
                        }
                    } else if (registerHit(units[idx], attacker)) {
                        hit = true;
                        if (units[idx].kind == 5) {
                            startIdle(units[idx], true);
                        }
                    }
                }
            }
        }
        return hit;
    }

    static Unit findNearestTarget(Unit attacker, Unit[] units, int count) {
        Unit nearest = null;
        int bestDistance = -1;
        int boxCount = Game.hitboxCount(attacker.sprite);
        for (int box = 0; box < boxCount; box++) {
            int[] hitbox = Game.hitbox(attacker.sprite, box);
            int boxX = (attacker.sprite.x >> 14) + hitbox[0];
            int boxY = (attacker.sprite.y >> 14) + hitbox[1];
            int boxW = hitbox[2];
            int boxH = hitbox[3];
            for (int idx = 0; idx < count; idx++) {
                if (units[idx] != null && units[idx].kind == 5) {
                    Unit candidate;
                    int enemyKind = (candidate = units[idx]).stats[3];
                    boolean eligible;
                    // Type 5 units with stats[14] == 14 or stats[3] == 8 are skipped before
                    // isMobile is consulted.
                    if (eligible = candidate.stats[14] != 14 && enemyKind != 8) {
                        eligible = isMobile(candidate);
                    }
                    if (eligible) {
                        int[] bounds = getBounds(units[idx]);
                        if (Game.intersects(boxX, boxY, boxW, boxH, bounds[0], bounds[1], bounds[2], bounds[3])) {
                            int distance = Game.distance(boxX, boxY, bounds[0], bounds[1]);
                            // A bestDistance of -1 means nothing found yet, and ties keep the
                            // earlier hitbox or unit. Distance runs from the hitbox's top-left
                            // corner to the top-left corner of the bounds.
                            if (bestDistance < 0 || distance < bestDistance) {
                                bestDistance = distance;
                                nearest = units[idx];
                            }
                        }
                    }
                }
            }
        }
        return nearest;
    }

    static boolean overlaps(Unit attacker, Unit target) {
        if (target.kind == 5 && target.stats[14] == 14 || target.kind == 0 && phase == 26) {
            return false;
        }
        int boxCount = Game.hitboxCount(attacker.sprite);
        boolean overlapping = false;
        // Every hitbox is checked; one intersection is enough to report an overlap.
        for (int box = 0; box < boxCount; box++) {
            int[] hitbox = Game.hitbox(attacker.sprite, box);
            int left = (attacker.sprite.x >> 14) + hitbox[0];
            int top = (attacker.sprite.y >> 14) + hitbox[1];
            int width = hitbox[2];
            int height = hitbox[3];
            // clip the hitbox to the clipping rectangle
            if (attacker.kind == 0 && Game.hasOverlay && Game.isSpecialStage() && stage == 2) {
                int right = left + width;
                int bottom = top + height;
                int clipRight = clipRect[0] + clipRect[2];
                int clipBottom = clipRect[1] + clipRect[3];
                if (left < clipRect[0]) {
                    left = clipRect[0];
                }
                if (right > clipRight) {
                    right = clipRight;
                }
                if (top < clipRect[1]) {
                    top = clipRect[1];
                }
                if (bottom > clipBottom) {
                    bottom = clipBottom;
                }
                width = right - left;
                height = bottom - top;
            }
            int[] bounds = getBounds(target);
            if (Game.intersects(left, top, width, height, bounds[0], bounds[1], bounds[2], bounds[3])) {
                overlapping = true;
            }
        }
        return overlapping;
    }

    private static boolean registerHit(Unit unit, Unit owner) {
        // A type 5 unit with stats[17] == 1 is never registered and counts as not hit.
        if (unit.kind == 5 && unit.stats[17] == 1) {
            return false;
        }
        int row = owner.stats[12];
        int freeSlot = -1;
        // Slots are filled from the end. When the row is full the unit is not stored, but the call
        // still returns true.
        for (int slot = grid[row].length - 1; slot >= 0; slot--) {
            if (grid[row][slot] == null) {
                freeSlot = slot;
                break;
            }
        }
        if (freeSlot >= 0) {
            grid[owner.stats[12]][freeSlot] = unit;
        }
        return true;
    }

    private static int countRegistered(Unit unit) {
        int total = 0;
        int row = unit.stats[12];
        for (int slot = grid[unit.stats[12]].length - 1; slot >= 0; slot--) {
            if (grid[row][slot] != null) {
                total++;
            }
        }
        return total;
    }

    private static Unit findRegisteredTarget(Unit unit) {
        int registered = countRegistered(unit);
        int row = unit.stats[12];
        for (int slot = grid[unit.stats[12]].length - 1; slot >= 0; slot--) {
            // With more than one registered unit, only those with stats[11] == 1 qualify. With one
            // or none, any available type 5 unit does. Later slots are checked first.
            if (grid[row][slot] != null && grid[row][slot].kind == 5 && shouldEngage(grid[row][slot])
                    && (registered <= 1 || grid[row][slot].stats[11] == 1)) {
                return grid[row][slot];
            }
        }
        return null;
    }

    private static void attack(Unit unit, Unit[] units, int action, int option, int count) {
        int effectiveAction = action;
        // In stage 3, a type 0 unit's actions 1 and 7 become the ranged action 9. action
        // keeps the original value for getPower and pickDirection.
        if (unit.kind == 0 && (action == 1 || action == 7) && stage == 3) {
            effectiveAction = 9;
        }
        switch (effectiveAction) {
            case 6:
                switch (stage) {
                    case 0:
                        attackDefault(unit, units, action, option, count, false);
                        return;
                    case 3:
                        {
                            // The shot starts on the camera's top edge, offset Game.nextRandom() %
                            // 240 pixels from its left, and aims 320 pixels straight down.
                            int offset = Game.nextRandom() % 240;
                            int cameraLeft = Game.cameraX >> 14;
                            int cameraTop = Game.cameraY >> 14;
                            // Power is scaled by speedFactor as a 14-bit fixed-point factor, e.g.
                            // power 10 with speedFactor 8192 gives 5.
                            spawnEffect(Game.spriteTable[34], 12, cameraLeft + offset, cameraTop, cameraLeft + offset, cameraTop + 320,
                                    getPower(unit, action) * Game.speedFactor >> 14, 5, true, 0, unit.kind,
                                    Game.nextRandom() % 2 == 1, false);
                            break;
                        }
                    default:
                        break;
                }
                return;
            case 9:
            case 10:
                {
                    if (Game.hitboxCount(unit.sprite) > 0) {
                        int targetIndex = -1;
                        int bestDistance = 9175040;
                        for (int idx = 0; idx < count; idx++) {
                            if (units[idx] != null && (units[idx].kind == 5 && canSelect(units[idx]) && isMobile(units[idx]) || units[idx].kind == 0)) {
                                int distance = Game.distance(unit.sprite.x, unit.sprite.y, units[idx].sprite.x, units[idx].sprite.y);
                                // The starting bestDistance is never compared, since the first
                                // candidate always replaces it. Distances use raw fixed-point
                                // positions.
                                if (targetIndex < 0 || distance < bestDistance) {
                                    bestDistance = distance;
                                    targetIndex = idx;
                                }
                            }
                        }
                        int margin = 0;
                        boolean tracking = true;
                        TileMapRenderer sprites;
                        int frameId;
                        int duration;
                        int radius;
                        // Type 0 shots use sprite set 34 with margin and radius 16 and duration
                        // 400. Other units use their own sprites with radius -1 and duration 150,
                        // and type 85 shots do not track.
                        if (unit.kind == 0) {
                            sprites = Game.spriteTable[34];
                            frameId = 12;
                            margin = 16;
                            duration = 400;
                            radius = 16;
                        } else if (unit.kind == 85) {
                            sprites = unit.sprite.sheet;
                            frameId = 54;
                            duration = 150;
                            radius = -1;
                            tracking = false;
                        } else {
                            sprites = unit.sprite.sheet;
                            frameId = 58;
                            duration = 150;
                            radius = -1;
                        }
                        int shotType = pickDirection(null, unit, action, 0, 0);
                        if (unit.kind == 0 && targetIndex >= 0) {
                            int[] hitbox = Game.hitbox(unit.sprite, 0);
                            int[] bounds = getBounds(units[targetIndex]);
                            // Aim at the centre of the target bounds, e.g. bounds 100, 40, 20, 10
                            // give 110, 45.
                            bounds[0] += bounds[2] >> 1;
                            bounds[1] += bounds[3] >> 1;
                            spawnEffect(sprites, frameId, (unit.sprite.x >> 14) + hitbox[0], (unit.sprite.y >> 14) + hitbox[1], bounds[0], bounds[1],
                                    getPower(unit, action), units[targetIndex].kind, true, shotType, unit.kind, margin, duration, radius, tracking, 0, 0);
                            return;
                        }
                        if (unit.kind == 85 && targetIndex >= 0) {
                            int[] muzzle = getSpriteBounds(unit, 0);
                            spawnEffect(sprites, frameId, (unit.sprite.x >> 14) + muzzle[0], (unit.sprite.y >> 14) + muzzle[1], 0, 0,
                                    getPower(unit, action), 0, false, shotType, unit.kind, margin, duration, radius, tracking, 0, 0);
                            return;
                        }
                        if (action != 6) {
                            int[] hitbox = Game.hitbox(unit.sprite, 0);
                            int targetType = 5;
                            // Untargeted shots from type 5 or 85 units are aimed at type 0; all
                            // others are aimed at type 5.
                            if (unit.kind == 5 || unit.kind == 85) {
                                targetType = 0;
                            }
                            spawnEffect(sprites, frameId, (unit.sprite.x >> 14) + hitbox[0], (unit.sprite.y >> 14) + hitbox[1], 0, 0,
                                    getPower(unit, action), targetType, false, shotType, unit.kind, margin, duration, radius, tracking, 0, 0);
                        }
                    }
                    return;
                }
            default:
                attackDefault(unit, units, action, option, count, true);
                return;
        }
    }

    static void fireRandomShot(Unit unit, int variant) {
        // % binds before <<, so spread is twice a value below 30, minus 30, e.g. 20 gives 10. A
        // non-negative random gives even offsets from -30 to 28 around the unit's x.
        int spread = Game.nextRandom() % 30 << 1;
        spread -= 30;
        int targetX = spread + (unit.sprite.x >> 14);
        // The shot aims at the camera's top edge, with target type -1.
        int targetY = Game.cameraY >> 14;
        int[] hitbox = Game.hitbox(unit.sprite, 0);
        spawnEffect(Game.spriteTable[34], 12, (unit.sprite.x >> 14) + hitbox[0], (unit.sprite.y >> 14) + hitbox[1], targetX, targetY,
                getPower(unit, 6), -1, true, 0, unit.kind, false, true);
    }

    private static void attackDefault(Unit unit, Unit[] units, int action, int option, int count, boolean register) {
        applyAreaEffect(unit, unit.sprite, units, action, option, count, register);
    }

	static void applyAreaEffect(Unit unit, AnimatedSprite sprite, Unit[] units, int effect, int skillCat, int unitCount, boolean register) {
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
				applyEffectAt(units[j], unit, effect, skillCat, x, y, w, h, register);
			}
		}
	}

	/**
	 * Fills the shared clipBuffer with x, y, width and height in whole pixels and returns it. For
	 * a kind not listed below, the buffer keeps whatever the previous call left in it.
	 */
	public static int[] getBounds(Unit unit) {
		int view = 0;
		if (Game.mode == 2)
			view = 1;
		if (unit.kind == 0)
		{
			clipBuffer[0] = (unit.sprite.x >> 14) + Game.unitBoxes[unit.stats[4]][view][0];
			clipBuffer[1] = (unit.sprite.y >> 14) + Game.unitBoxes[unit.stats[4]][view][1];
			clipBuffer[2] = Game.unitBoxes[unit.stats[4]][view][2];
			clipBuffer[3] = Game.unitBoxes[unit.stats[4]][view][3];
			// 0xb7 has bits 0, 1, 2, 4, 5 and 7 set, so only those sub-phases shift the box. For
			// subPhase 3, 1 << 3 is 8 and 0xb7 & 8 is 0. For subPhase -1, Java masks the shift to 31,
			// and that bit is clear too.
			if (phase == 10 && (0xb7 & 1 << subPhase) != 0)
			{
				clipBuffer[1] += clipBuffer[3];
				if (subPhase == 4 || subPhase == 5)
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
			clipBuffer[0] = (unit.sprite.x >> 14) + Game.unitBoxes[unit.stats[3]][view][0];
			clipBuffer[1] = (unit.sprite.y >> 14) + Game.unitBoxes[unit.stats[3]][view][1];
			clipBuffer[2] = Game.unitBoxes[unit.stats[3]][view][2];
			clipBuffer[3] = Game.unitBoxes[unit.stats[3]][view][3];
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
			// The sprite's getBounds gives corner coordinates, so the corner differences are
			// converted into a width and a height.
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

	private static void applyEffectAt(Unit target, Unit source, int effect, int skillCat, int x, int y, int w, int h, boolean register) {
		// This takes the centre of the box with truncating halves, so x 10 and w 7 give 13.
		int cx = x + (w >> 1);
		int cy = y + (h >> 1);
		int dir = pickDirection(target, source, effect, cx, cy);
		if (target.kind == 0)
		{
			int power = getPower(source, effect);
			damageHero(target, source, power, dir, effect, skillCat);
		}
		else if (target.kind == 5)
		{
			if (source.kind != 5 && register)
			{
				boolean queued = registerHit(target, source);
				if (queued)
					startIdle(target, true);
			}
			if (source != null && source.kind != 5 && source.kind == 0)
			{
				if (target.kind == 5)
				{
					// Register the target in the hitter's slot group unless it is already there
					int group = source.stats[12];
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
			takeHit(target, power, source, effect, skillCat, dir);
		}
		else if (target.kind == 21)
		{
			int power = getPower(source, effect);
			if (target.stats[15] >= 0)
			{
				// A non-negative stats[15] lets only that one effect through. Effect 6
				// additionally needs stage 0.
				if (target.stats[15] != effect || effect == 6 && stage != 0)
					return;
			}
			if (target.stats[9] > 0)
			{
				// Each effect family owns one bit of stats[1]: 2 for effects 0, 1 and 5, 8 for
				// effects 9 and 10, and 4 for all others. A family deals damage only while its bit
				// is clear. Bit 1 is cleared on every hit.
				int familyBit = 4;
				switch (effect)
				{
				case 0:
				case 1:
				case 5:
					familyBit = 2;
					break;
				case 9:
				case 10:
					familyBit = 8;
					break;
				default:
					familyBit = 4;
				}
				if ((target.stats[1] & familyBit) == 0)
				{
					target.stats[1] |= familyBit;
					target.stats[1] &= ~1;
					target.stats[9] -= power;
					// On defeat, stats[12], stats[13] and stats[14] give how many orbs of kinds
					// 0, 1 and 2 to spawn at the target's pixel position.
					if (target.stats[9] <= 0)
					{
						Game.objects[target.stats[0]].sprite.resetTo(target.stats[10], 0);
						int healthOrbs = target.stats[12];
						int expOrbs = target.stats[13];
						int energyOrbs = target.stats[14];
						for (int k = 0; k < healthOrbs; k++)
							spawnOrb(target.sprite.x >> 14, target.sprite.y >> 14, 0);
						for (int k = 0; k < expOrbs; k++)
							spawnOrb(target.sprite.x >> 14, target.sprite.y >> 14, 1);
						for (int k = 0; k < energyOrbs; k++)
							spawnOrb(target.sprite.x >> 14, target.sprite.y >> 14, 2);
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
		else if (target.kind == 62)
		{
			if (target.stats[15] == 2 || target.stats[15] == 1)
				setAction(target, 3);
			else if (target.stats[15] == 0)
				toggleHold(target);
		}
		else if (target.kind == 84)
		{
			int power = getPower(source, effect);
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
							// least 0. partOffsets has two entries, so this stays in range only
							// while the new stage is 1 or 2.
							int partOffset = partOffsets[prevIdx];
							setPose(Game.units[target.stats[11] + partOffset], 10);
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
		else if (target.kind == 87)
		{
			int power = getPower(source, effect);
			// Damage applies only when stats[10] is 2 and stats[7] is at most 100.
			boolean active = target.stats[10] == 2 && target.stats[7] <= 100;
			if (active)
			{
				int familyBit = 4;
				switch (effect)
				{
				case 0:
				case 1:
				case 5:
					familyBit = 2;
					break;
				case 9:
				case 10:
					familyBit = 8;
					break;
				default:
					familyBit = 4;
				}
				if ((target.stats[11] & familyBit) == 0)
				{
					target.stats[11] |= familyBit;
					target.stats[11] &= ~1;
					target.stats[7] -= power;
					if (target.stats[7] <= 0)
						setPostState(target, POST_DESTROYED);
				}
			}
		}
	}

	private static int pickDirection(Unit target, Unit source, int effect, int centerX, int centerY) {
		if (effect == 13)
		{
			int fromY = (target.sprite.y >> 14) - centerY;
			int fromX = (target.sprite.x >> 14) - centerX;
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
		if (source.kind == 0)
			return direction;
		if (source.kind == 5)
		{
			if (source.stats[3] == 9)
				return 16388;
			return source.stats[16];
		}
		if (source.kind == 300)
		{
			if (source.stats[0] == 1)
			{
				if ((source.stats[14] & 4) != 0)
				{
					if (Game.mode == 2)
					{
						if (target.stats[16] == 4112)
							return 1032;
						return 4112;
					}
					return 16388;
				}
				if (Game.abs(source.stats[3]) >= Game.abs(source.stats[4]))
				{
					if (source.stats[3] >= 0)
						return 4112;
					return 1032;
				}
				if (source.stats[4] >= 0)
					return 16388;
				return 258;
			}
			return 0;
		}
		if (source.kind == 85)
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
		for (int i = 0; i < Game.objects.length; i++)
			resetFlags(Game.objects[i]);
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
			if (Game.intersects(x, y, w, h, bounds[0], bounds[1], bounds[2], bounds[3]))
			{
				applyEffectAt(group[i], owner, 13, 2, x, y, w, h, false);
			}
		}
	}

	static void refreshPortals() {
		menuTimer = -1;
		for (int i = 0; i < Game.portals.length; i++)
		{
			Unit u = Game.portals[i];
			boolean used = Game.hasBit(Game.progressFlags, u.stats[3]);
			// When settings[6] is 2, every portal except those with stats[0] 2 is set to state 2
			// regardless of progress.
			if (Game.settings[6] == 2 && u.stats[0] != 2)
				used = true;
			if (used)
				setState(u, 2);
			else
				setState(u, 0);
		}
	}

	static boolean isIdlePortal(Unit unit) {
		// setState with type 1 stores 1 here, so that portal is no longer idle and drawAll
		// renders it.
		if (unit.stats[4] == 1)
			return false;
		return true;
	}

	private static void setState(Unit portal, int stateType) {
		portal.stats[4] = stateType;
		switch (stateType)
		{
		case 0:
			portal.setTexture(Game.spriteTable[3]);
			portal.sprite.reset(portal.stats[0] + 17);
			break;
		case 1:
			if (portal.stats[0] == 0)
			{
				// The remainder keeps pieceCount between 0 and 4; for example, 7 uses give 2.
				// drawUnit draws that many attachment copies.
				pieceCount = Game.portalUses0 % 5;
				Game.setMode(6);
			}
			else if (portal.stats[0] == 1)
			{
				pieceCount = Game.portalUses1 % 5;
				Game.setMode(8);
			}
			else if (portal.stats[0] == 2)
			{
				pieceCount = Game.portalUses2 % 5;
				Game.setMode(10);
			}
			portalItem = portal.stats[0];
			// Place the portal one pixel below the player
			portal.sprite.setPosition(Game.player.sprite.x >> 14, (Game.player.sprite.y >> 14) + 1);
			if (direction != 4112)
			{
				setInput(1032);
			}
			queueAction(15, Game.player);
			int offset = Game.facingIndex(direction);
			placeSprite(Game.player, offset + 220, 0);
			Game.setPanelState(2);
			// The timer is created once and restarted afterwards. refreshPortals sets menuTimer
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
			if (!isIdlePortal(Game.portals[i]))
				Game.portals[i].render(g, true);
		}
	}

	private static void drawUnit(Graphics g, Unit unit, int mirror) {
		unit.sprite.paint(g);
		if (Game.getAttachmentCount(unit.sprite.sheet, mirror, unit.sprite.frame) > 0)
		{
			// The attachment count only gates this loop; the number of copies drawn comes from
			// pieceCount.
			for (int i = 0; i < pieceCount; i++)
			{
				int[] seg = Game.getAttachment(unit.sprite.sheet, mirror, unit.sprite.frame, i);
				int sx = (unit.sprite.x >> 14) + seg[0];
				int sy = (unit.sprite.y >> 14) + seg[1];
				unit.sprite.sheet.paintFrame(g, 146 + unit.stats[0], sx, sy);
			}
		}
		if (Game.hitboxCount(unit.sprite) > 0)
		{
			int[] seg = Game.getAttackBox(unit.sprite, pieceCount);
			int sx = (unit.sprite.x >> 14) + seg[0];
			int sy = (unit.sprite.y >> 14) + seg[1];
			unit.sprite.sheet.paintFrame(g, 146 + unit.stats[0], sx, sy);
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
			refillStat = 0;
		}
		else if (unit.stats[0] == 1)
		{
			refillStat = 2;
		}
		else
			return;
		int maxStat = getStatMax(Game.player, refillStat);
		int curStat = getStatValue(Game.player, refillStat);
		int diff = maxStat - curStat;
		int ticks = unit.sprite.totalDuration();
		int tickDuration = 1000;
		int duration = ticks * tickDuration;
		// The duration is 1000 per frame, split into 13 steps.
		int step = duration / 13;
		statStart = curStat;
		statStep = diff >> 14 > 0 ? (step << 14) / (diff >> 14) : 0;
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
		int nextNode, lastNode, waitTime;
		boolean forward;
		nextNode = Game.getPathValue(index, 2);
		lastNode = Game.getPathValue(index, 6);
		waitTime = Game.getPathValue(index, 3);
		forward = true;
		unit.stats[11] = index;
		// state 3 follows the route backwards: next and alternate node swap roles
		switch (unit.stats[10])
		{
		case 3:
			nextNode = lastNode;
			lastNode = Game.getPathValue(index, 2);
			forward = false;
			break;
		}
		switch (unit.stats[10])
		{
		case 2:
		case 3:
			// A node that links to itself ends the route. The unit stops there as arrived.
			if (index == nextNode)
			{
				unit.stats[10] = 1;
				unit.stats[12] = index;
				return;
			}

			// With no distinct next link (-1 or equal to the alternate), the unit turns round. The
			// state flips between 2 and 3 and it heads for the alternate node.
			if (nextNode == lastNode || nextNode == -1)
			{
				unit.stats[10] = (forward ? 3 : 2);
				unit.stats[12] = lastNode;
			}
			else
			{
				unit.stats[12] = nextNode;
			}
			// Node coordinates are whole pixels. Shifting by 14 turns them into the 14-bit
			// fixed-point units that sprite positions use.
			Game.aimAt(unit, Game.getPathValue(unit.stats[12], 0) << 14,
					Game.getPathValue(unit.stats[12], 1) << 14, 14, 15, 0);

			// A positive pause length parks the unit in state 4 after the move is issued, with a
			// timer in stats[13].
			if (waitTime > 0)
			{
				unit.stats[10] = 4;
				unit.stats[13] = Game.startTimer();
			}
			break;

		case 4:
			if (Game.hasElapsed(unit.stats[13], waitTime))
			{
				Game.stopTimer(unit.stats[13]);
				unit.stats[13] = -1;
				// When the pause ends, the unit resumes in the direction that matches the node it
				// was sent to.
				if (unit.stats[12] == nextNode)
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
	 * Only the first 10 values are copied, so values needs at least 10 entries or arraycopy
	 * throws.
	 */
	static Unit spawn(int x, int y, int values[])
	{
		int stats[] = new int[10];
		System.arraycopy(values, 0, stats, 0, stats.length);
		return new Unit(ENTITY_INVALID, 10, x, y, stats);
	}

	static boolean isFinished(Unit unit)
	{
		return Game.isAnimationDone(Game.objects[unit.stats[0]].sprite);
	}

	static boolean hasBounds(Unit unit)
	{
		return Game.isSpriteActive(Game.objects[unit.stats[0]].sprite);
	}

	static boolean isIntact(Unit unit)
	{
		if (unit.stats[9] > 0)
			return true;
		return false;
	}

	private static boolean isBroken(Unit unit)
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
				int box[];
				box = Game.hitbox(owner.sprite, i);
				box[0] += owner.sprite.x >> 14;
				box[1] += owner.sprite.y >> 14;
				applyToAll(box[0], box[1], box[2], box[3], unit);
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
			Game.stopTimer(item.stats[15]);
			item.stats[15] = -1;
			item.sprite.resetTo(item.stats[10], -1);
		}
	}

	static boolean isActive(Unit unit)
	{
		boolean active = false;
		if (unit.stats[14] != 0)
			active = true;
		return active;
	}

	/**
	 * stats[14] is 0 for idle, 1 for charging with a timer in stats[15], and 2 for fully charged.
	 * Event 1 starts charging, event 0 releases and event 2 marks the charge full. The method
	 * returns true for every event.
	 */
	private static boolean handleChargeEvent(int event, Unit unit)
	{
		switch (unit.stats[14])
		{
		case 0:
			switch (event)
			{
			case 1:
				unit.stats[14] = 1;
				unit.stats[15] = Game.startTimer();
				break;
			}
			break;

		case 1:
		case 2:
			switch (event)
			{
			case 0:
				int orbKind = unit.stats[9];
				int amount = 0;

				amount = getStatMax(Game.player, orbKind) >> 14;
				int divisor = 0;

				switch (orbKind)
				{
				default:
					break;

				case 0:
					divisor = 60;
					break;

				case 1:
					divisor = 15;
					break;

				case 2:
					divisor = 15;
					break;
				}
				// batch is the full batch: the stat maximum in pixels divided by the per-type
				// divisor.
				int batch = amount / divisor;
				amount = 0;

				// how many to release: scaled by elapsed time while charging, all at once otherwise
				switch (unit.stats[14])
				{
				case 0:
					amount = 0;
					break;

				// Scales the batch by elapsed time over stats[8], all in 14-bit fixed point. With
				// batch=4, stats[8]=100 and 50 elapsed, ratio=(100<<14)/50=32768, so
				// amount=(4<<14)/32768=2. The checks on heldTime and ratio keep both divisions away
				// from zero.
				case 1:
					int chargeTime = unit.stats[8] << 14;
					int heldTime = Game.timerValue(unit.stats[15]);
					int ratio = 0;
					if (heldTime > 0)
						ratio = chargeTime / heldTime;
					if (ratio > 0)
						amount = (batch << 14) / ratio;
					break;

				case 2:
					amount = batch;
					break;
				}
				if (amount > 0)
				{
					for (int n = 0; n < amount; n++)
						spawnOrb(unit.sprite.x >> 14, unit.sprite.y >> 14, orbKind);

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

	static Unit[] createSparks()
	{
		// Each pool entry starts free (stats[0]=0), with stats[1] and stats[5] at -1 meaning no
		// timer is running.
		Unit[] units = new Unit[15];
		for (int i = 0; i < 15; i++)
		{
			int[] stats = new int[11];
			stats[0] = 0;
			stats[1] = -1;
			stats[5] = -1;
			stats[3] = 0;
			units[i] = new Unit(ENTITY_INVALID, 302, 0, 0, stats);
		}

		return units;
	}

	static void anyFlagged()
	{
		boolean found = false;
		// Stops at the first flagged entry, so handleFlagged runs at most once per call.
		for (int i = 0; i < Game.effectPool.length && !found; i++)
		{
			if (Game.effectPool[i].stats[0] == 1 && Game.effectPool[i].stats[1] < 0
					&& (Game.effectPool[i].stats[6] & 0x10) != 0)
				found = true;
		}

		if (found)
			Game.handleFlagged();
	}

	static void removeUnit(int index)
	{
		clearUnit(Game.effectPool[index]);
	}

	/**
	 * Marks the slot free, drops its buffer, stops both slot timers and releases any reserved
	 * cell. That makes the slot reusable by allocUnit.
	 */
	private static void clearUnit(Unit unit)
	{
		unit.stats[0] = 0;
		unit.sprite.sheet = null;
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
			Unit cellOwner = Game.activeUnits[unit.stats[10]];
			int cell = cellOwner.stats[20];
			int index;
			// Scans the row from its end and clears only the entry that is this exact unit.
			for (index = cellGrid[cell].length - 1; index >= 0; index--)
			{
				if (cellGrid[cell][index] != null && cellGrid[cell][index] == unit)
					break;
			}

			if (index >= 0)
				cellGrid[cell][index] = null;
			unit.stats[10] = -1;
		}
		if (target != null)
		{
			unit.stats[10] = target.stats[20];
			addToCellSlot(unit, target.stats[20]);
		}
	}

	static int addUnit(AnimatedSprite sprite, int sequence, int currentPalette, int activePalette)
	{
		int slot = allocUnit(sprite.sheet, sequence, sprite.x, sprite.y, -1, false, false,
				-1, 0, currentPalette, activePalette, 1);
		Game.effectPool[slot].sprite.reset(sequence);
		return slot;
	}

	private static int allocUnit(TileMapRenderer buffer, int sequence, int x, int y, int delay,
			boolean flag, boolean skipSync, int lifetime, int drawFlags, int currentPalette, int activePalette, int power)
	{

		// take the first free slot; when the pool is full, recycle slots in turn
		int slot;
		// The scan covers the first 15 pool entries. If none has stats[0]==0, the cursor picks the
		// next entry in turn and overwrites it, wrapping at the pool length.
		int free = -1;
		for (slot = 0; slot < 15; slot++)
		{
			if (Game.effectPool[slot].stats[0] != 0)
				continue;
			free = slot;
			break;
		}

		slot = free;
		if (free < 0)
		{
			if (cursor >= Game.effectPool.length)
				cursor = 0;
			slot = cursor;
			cursor++;
		}
		Game.effectPool[slot].stats[10] = -1;
		Game.effectPool[slot].stats[0] = 1;
		Game.effectPool[slot].setTexture(buffer);
		Game.effectPool[slot].sprite.resetTo(sequence, 0);
		if (!skipSync)
		{
			Game.syncSprite(Game.effectPool[slot].sprite);
		}

		Game.effectPool[slot].sprite.x = x;
		Game.effectPool[slot].sprite.y = y;
		Game.effectPool[slot].stats[9] = power;
		if (flag)
		{
			Game.effectPool[slot].stats[3] = 1;
		} else
		{
			Game.effectPool[slot].stats[3] = 0;
		}

		// A recycled slot may still own a timer. It is stopped before a new one is started so the
		// old handle is not lost.
		if (Game.effectPool[slot].stats[1] >= 0)
		{
			Game.stopTimer(Game.effectPool[slot].stats[1]);
			Game.effectPool[slot].stats[1] = -1;
		}
		if (delay > 0)
		{
			Game.effectPool[slot].stats[1] = Game.startTimer();
			Game.effectPool[slot].stats[2] = delay;
		}
		if (lifetime > 0)
		{
			Game.effectPool[slot].stats[5] = Game.startTimer();
			Game.effectPool[slot].stats[4] = lifetime;
		}
		Game.effectPool[slot].stats[6] = drawFlags;
		Game.effectPool[slot].stats[7] = currentPalette;
		Game.effectPool[slot].stats[8] = activePalette;
		return slot;
	}

	static Unit[] createProjectiles(int id)
	{
		Unit[] units = new Unit[5];
		for (int j = 0; j < 5; j++)
		{
			int[] stats = new int[13];
			stats[0] = 0;
			units[j] = new Unit(id, 305, 0, 0, stats);
		}

		return units;
	}

	static boolean isProjectileLive(Unit unit)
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
		boolean touching;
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
			touching = false;
			if ((phase == 0 || phase == 1 || phase == 2)
					&& Game.screen == 7
					&& Game.gameState == 0)
			{
				int playerBox[] = getBounds(Game.player);
				int bounds[] = unit.sprite.getBounds();
				touching = Game.intersects(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3]
						- bounds[1], playerBox[0], playerBox[1], playerBox[2], playerBox[3]);
			}
			
			if (touching)
			{
				Unit player = Game.player;
				if (unit.stats[3] == 0)
				{
					queueAction(15, player);
					updateSpriteFrame(player.sprite, 179);
					int frameOffset = directionIndex(direction);
					unit.stats[3] = 2;
					unit.sprite.reset(unit.stats[1] + frameOffset);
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
				int boxCount = Game.hitboxCount(unit.sprite);
				if (boxCount > 0)
				{
					int box[] = Game.hitbox(unit.sprite, 0);
					box[0] += unit.sprite.x >> 14;
					box[1] += unit.sprite.y >> 14;
					applyToAll(box[0], box[1], box[2], box[3], unit);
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
			int frameOffset = directionIndex(unit.stats[7]);
			unit.sprite.reset(unit.stats[1] + frameOffset);
			return;

		case 3:
			if (phase == 15 && Game.player.sprite.checkFinished())
			{
				queueAction(0, Game.player);
			}
			
			// fly from the start point in the stored direction, slowing down each tick
			int delta = (int) Game.deltaTime;
			// stats[6] holds the distance travelled in fixed point. On level type 0 the speed
			// drops by 3 per frame-delta unit, so from 3112 it takes about 929 unit ticks to fall
			// under 327.
			unit.stats[6] += delta * unit.stats[9];
			if (Game.mode == 0)
				unit.stats[9] -= delta * 3;
			int y = unit.stats[5];
			int x = unit.stats[4];
			// Direction codes: 4112 moves +x, 1032 moves -x, 258 moves -y and 16388 moves +y. On
			// level type 2 the horizontal flights also rise along an arc.
			if (unit.stats[7] == 4112)
			{
				if (Game.mode == 2)
				{
					y -= Game.arcOffset(120, 45, unit.stats[6] >> 14);
				}
				x += unit.stats[6] >> 14;
			} else if (unit.stats[7] == 1032)
			{
				if (Game.mode == 2)
				{
					y -= Game.arcOffset(120, 45, unit.stats[6] >> 14);
				}
				x -= unit.stats[6] >> 14;
			} else if (unit.stats[7] == 258)
			{
				y -= unit.stats[6] >> 14;
			} else if (unit.stats[7] == 16388)
			{
				y += unit.stats[6] >> 14;
			}
			unit.sprite.setPosition(x, y);
			int tileMask = 1738;
			if (Game.mode == 2)
				tileMask = 1674;
			boolean blocked = Game.hasTileFlag(unit.sprite.x >> 14,
					unit.sprite.y >> 14, tileMask);
			for (int i = 0; i < Game.unitCount && !blocked; i++)
			{
				int kind = Game.unitList[i] == null ? -1 : Game.unitList[i].kind;
				if (Game.unitList[i] == null || Game.unitList[i].sprite == null || kind != 5)
					continue;
				if (!canSelect(Game.unitList[i]))
					continue;
				int bounds[] = getBounds(Game.unitList[i]);
				blocked = Game.hitsRect(unit.sprite, bounds[0], bounds[1], bounds[2], bounds[3]);
			}

			// Blocked terrain, an overlap with a visible kind-5 object, or running out of speed
			// all switch the unit into its finishing animation.
			if (blocked || unit.stats[9] < 327)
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
	private static int directionIndex(int dir)
	{
		int index = 0;
		switch (dir)
		{
		case 4112:
			index = 3;
			break;

		case 1032:
			index = 2;
			break;

		case 16388:
			index = 1;
			break;
		}
		return index;
	}

	static Unit createSprite(int id, int kind, int x, int y, int stats[])
	{
		switch (kind)
		{
		default:
			return null;

		case 62:
		{
			Unit created;
			created = new Unit(id, kind, x, y, stats);
			created.growStats(4);
			return created;
		}

		case 63:
		{
			Unit created;
			created = new Unit(id, kind, x, y, stats);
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

	static void releaseUnits(Unit units[], boolean dispose)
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
			units[i].release(dispose);
		}
	}

	static void clampSpeeds(Unit units[])
	{
		for (int i = 0; i < units.length; i++)
			units[i].stats[5] = Game.remap(33, units[i].stats[5]);
	}

	static void setSpeed(Unit unit, int speed)
	{
		unit.stats[5] = speed;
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

	private static void setAction(Unit unit, int action)
	{
		unit.stats[15] = action;
		switch (action)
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

	private static void setSubAction(Unit unit, int subAction)
	{
		unit.stats[13] = subAction;
		switch (subAction)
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
	 * Appends area[5] new members after the existing units. area[20] records the first new index,
	 * and applyToGroup reads that range back later. Member ids start at lastId+1.
	 */
	static Unit[] spawnGroup(int spawner, Unit units[], int x, int y,
			int area[], int lastId)
	{
		int count = units.length;
		int template[] = new int[13];
		Unit grown[] = new Unit[count + area[5]];
		System.arraycopy(units, 0, grown, 0, count);

		area[20] = count;
		template[3] = area[8];
		template[4] = area[9];
		template[6] = area[10];
		template[7] = area[11];
		template[9] = area[15];
		template[11] = 0;
		// Indices 14 and 36 are written only after initStats returns, so the template must
		// come back at least 37 long.
		template = initStats(template, true);
		template[14] = 7;
		template[8] = template[14];
		template[36] = spawner;
		// every group member gets its own copy of the state template
		for (int index = count; index < count + area[5]; index++)
		{
			int[] stats = new int[template.length];
			System.arraycopy(template, 0, stats, 0, template.length);
			grown[index] = new Unit(++lastId, 5, x, y, stats);
		}
		return grown;
	}

	/**
	 * Caps the group size at 2 and appends 7 state slots. stats[21] starts a timer here and
	 * stats[22] starts unlinked at -1.
	 */
	static int[] extendState(int area[])
	{
		if (area[5] > 2)
			area[5] = 2;
		int extended[] = new int[area.length + 7];
		System.arraycopy(area, 0, extended, 0, area.length);
		extended[17] = 0;
		extended[18] = 0;
		extended[19] = 0;
		extended[21] = Game.startTimer();
		extended[22] = -1;
		extended[23] = 0;
		return extended;
	}

	static void setLink(int area[], int effect)
	{
		area[22] = effect;
	}

	static boolean isComplete(Unit unit)
	{
		if (unit.stats[19] >= unit.stats[4])
			return true;
		return false;
	}

	static void applyToGroup(Unit unit, int signal)
	{
		int index = unit.stats[20];
		for (int end = index + unit.stats[5]; index < end; index++)
		{

			handleSignal(Game.actors[index], signal);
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
				if (!blocked) {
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

	static Unit[] createOrbs() {
		// stats[0] == 0 marks a free pool entry, and 1 marks a live one (see isOrbLive).
		Unit[] units = new Unit[30];
		for (int i = 0; i < 30; ++i) {
			int[] stats = new int[9];
			stats[0] = 0;
			units[i] = new Unit(ENTITY_INVALID, 301, 0, 0, stats);
		}

		scoreTimer = Game.startTimer();
		collectAnim = -1;
		Game.hudSprites[13].reset(2);
		return units;
	}

	static boolean isOrbLive(Unit unit) {
		return unit.stats[0] == 1;
	}

	static void tickWait() {
		if (collectAnim >= 0 && !Game.hudSprites[13].checkFinished()) {
			Game.hudSprites[13].advance();
			return;
		}

		collectAnim = -1;
	}

	static void paintEffect(Graphics graphics) {
		if (collectAnim >= 0) {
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

	private static void spawnOrb(int x, int y, int orbKind) {
		int slot = -1;
		// Takes the first free pool entry (stats[0] == 0). When all 30 are in use, nothing spawns.
		for (int i = 0; i < 30; ++i) {
			if (Game.orbs[i].stats[0] == 0) {
				slot = i;
				break;
			}
		}

		if (slot >= 0) {
			Game.orbs[slot].stats[3] = Game.createEffect(x << 14, y << 14, 2, Game.orbs[slot]);
			// The entry becomes live only if createEffect returns a non-negative value.
			if (Game.orbs[slot].stats[3] >= 0) {
				Game.orbs[slot].stats[0] = 1;
				Game.orbs[slot].stats[1] = 5;
				Game.orbs[slot].stats[2] = 5;
				Game.orbs[slot].stats[4] = orbKind;
				Game.orbs[slot].stats[5] = 0;
				int angle = Game.nextRandom() % 360;
				Game.orbs[slot].stats[7] = angle;
				Game.orbs[slot].stats[6] = 4096000;
				Game.orbs[slot].stats[8] = slot;
				Game.orbs[slot].sprite.setX(x);
				Game.orbs[slot].sprite.setY(y);
			}
		}
	}

	// ======================================================================
	// Per-side orb flows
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
				orbFlow[side] = 0;
				for (int i = 0; i < flowChanges[side].length; ++i) {
					flowChanges[side][i] = 0;
				}
			}
		}

		// Each time the timer is due, the current ring slot of every side is added into that
		// side's running total and then zeroed. The total is reported while positive, and the
		// cursor wraps after 45 steps.
		if (Game.hasElapsed(scoreTimer, 500)) {
			for (int side = 0; side < 3; ++side) {
				orbFlow[side] += flowChanges[side][flowCursor];
				if (orbFlow[side] > 0) {
					Game.addOrbs(side, orbFlow[side]);
				}

				flowChanges[side][flowCursor] = 0;
			}

			flowCursor = (flowCursor + 1) % 45;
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
				if (Game.pointInRect(left, top, left + frameWidth(candidate) - 1, top + frameHeight(candidate) - 1, x, y)) {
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

	private static void setRouteState(Unit unit, int action) {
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

	static void dispatchRouteState(Unit unit, int action) {
		switch (action) {
			case 2:
				advanceRouteState(unit);
				return;
			case 3:
				checkRouteEnd(unit);
				return;
			default:
				setRouteState(unit, action);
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
					Game.clearGridFlags(levelData[i], 1048);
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

	static void moveTo(Unit unit, int cell, int keepMoving) {
		processCellEvents(unit);
		// Action 4 holds a slot in stats[25], which must be freed before the action changes.
		if (unit.stats[21] == 4) {
			Game.stopTimer(unit.stats[25]);
			unit.stats[25] = -1;
		}

		setRouteState(unit, 1);
		unit.stats[30] = 0;
		unit.stats[6] = cell;
		unit.stats[9] = keepMoving;
		layoutUnit(unit);
	}

	private static void layoutUnit(Unit unit) {
		int frameIndex = unit.stats[16];
		int width = frames[frameIndex].length << 4;
		int height = frames[frameIndex][0].length << 4;
		int cell = unit.stats[6];
		int centerX = Game.getPathValue(cell, 0);
		int centerY = Game.getPathValue(cell, 1);
		// This centers the frame on the cell's pixel position. For example, a 48 px wide frame
		// starts 24 px left of the cell's pixel position.
		unit.sprite.setX(centerX - (width >> 1));
		unit.sprite.setY(centerY - (height >> 1));
		unit.stats[28] = 0;
		unit.stats[29] = 0;
		// Action 2 is set only while the target position is computed. Action 1 is restored
		// afterwards unless stats[9] is nonzero.
		setRouteState(unit, 2);
		updateTargetRoute(unit, unit.stats[6], false);
		if (unit.stats[9] == 0) {
			setRouteState(unit, 1);
		}

		int kindIndex = unit.stats[18];
		unit.sprite.setSheet(tiles[kindIndex]);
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
				setRouteState(unit, 1);
				break;
			case 52:
				setRouteState(unit, 1);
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

		Game.openPack("/" + Game.names[17]);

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

		Game.openPack("/" + Game.names[18]);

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

				levelData[target] = Game.buildCollisionGrid(frames[target], palette);
			}
		}

		Game.flushCache();
	}

   private static boolean hasPartAt(Unit[] units, int count, int group, int slot, int part) {
      boolean found = false;

      for(int index = 0; index < count; ++index) {
         if (units[index].stats[0] == group && units[index].stats[2] == slot) {
            if (units[index].stats[3] == part || units[index].stats[8] == part) {
               return true;
            }

            if (units[index].stats[15] == 51 && (units[index].stats[32] == part || units[index].stats[33] == part)) {
               return true;
            }
         }
      }

      return found;
   }

   /**
    * Draws the frames of each unit matching group and slot, in array order. A part already drawn
    * by an earlier match is skipped. The third and fourth parts (stats[15] 51 only) are also
    * skipped when they repeat this unit's second part, and the fourth when it repeats the third.
    */
   static void renderGroupFrames(Unit[] units, int group, int slot, TileMapRenderer buffer, byte[] data) {
      boolean found = false;
      boolean hasHandle = buffer.pixelData != null;
      int start = 0;

      while(start < units.length) {
         int index;
         for(index = start; index < units.length; ++index) {
            if (units[index].stats[0] == group && units[index].stats[2] == slot) {
               found = true;
               break;
            }
         }

         if (found) {
            // parts already drawn for an earlier unit of the same group and slot are skipped
            if (!hasPartAt(units, start, group, slot, units[index].stats[3])) {
               int frameIndex = units[index].stats[16];
               Game.cacheTileImages(frames[frameIndex], buffer, hasHandle, data);
            }

            int secondPart = units[index].stats[8];
            if (!hasPartAt(units, start, group, slot, secondPart)) {
               int frameIndex = units[index].stats[17];
               Game.cacheTileImages(frames[frameIndex], buffer, hasHandle, data);
            }

            if (units[index].stats[15] == 51) {
               int thirdPart;
               if ((thirdPart = units[index].stats[32]) != secondPart && !hasPartAt(units, start, group, slot, thirdPart)) {
                  int frameIndex = units[index].stats[39];
                  Game.cacheTileImages(frames[frameIndex], buffer, hasHandle, data);
               }

               int fourthPart;
               if ((fourthPart = units[index].stats[33]) != secondPart && fourthPart != thirdPart && !hasPartAt(units, start, group, slot, fourthPart)) {
                  int frameIndex = units[index].stats[40];
                  Game.cacheTileImages(frames[frameIndex], buffer, hasHandle, data);
               }
            }

            ++index;
         }

         // When no match is left, index equals units.length and the loop ends.
         start = index;
         found = false;
      }

   }

   /**
    * Returns the index of the first unit at or after from, in the group, whose slot differs from
    * currentSlot and appears at no lower index in that group. Returns units.length when there is
    * none.
    */
   static int advancePastGroup(int currentSlot, Unit[] units, int from, int group) {
      int searchStart = from;
      boolean found = false;
      int slot = 0;

      while(from < units.length && !found) {
         for(from = searchStart; from < units.length; ++from) {
            if (units[from].stats[0] == group && units[from].stats[2] != currentSlot) {
               slot = units[from].stats[2];
               found = true;
               break;
            }
         }

         if (found) {
            for(int index = 0; index < searchStart; ++index) {
               if (units[index].stats[0] == group && units[index].stats[2] == slot) {
                  found = false;
                  ++from;
                  searchStart = from;
                  break;
               }
            }
         }
      }

      return from;
   }

   /**
    * Fills the highest free slot first. Returns false, with the cell unchanged, when every slot is
    * taken.
    */
   static boolean addToCellSlot(Unit unit, int cell) {
      int slot;
      for(slot = cellGrid[cell].length - 1; slot >= 0 && cellGrid[cell][slot] != null; --slot) {
      }

      if (slot >= 0) {
         cellGrid[cell][slot] = unit;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Matches by the frame field and clears only the highest matching slot. An absent id changes
    * nothing.
    */
   private static void removeFromCell(int id, int cell) {
      int slot;
      for(slot = cellGrid[cell].length - 1; slot >= 0 && (cellGrid[cell][slot] == null || cellGrid[cell][slot].frame != id); --slot) {
      }

      if (slot >= 0) {
         cellGrid[cell][slot] = null;
      }

   }

   private static void onTargetReached(Unit target, Unit occupant) {
      if (Game.mode == 2) {
         if (Game.getPathValue(target.stats[23], 4) > 200 && phase != 25) {
            startPhase(occupant, 0);
            // Taken before selectUnit(null) clears the selection.
            lastTarget = selectedUnit;
            dragStartY = occupant.sprite.y >> 14;
            selectUnit(null);
         }
      } else if (phase != 25) {
         queueAction(25, occupant);
      }

   }

   private static void processCellEvents(Unit unit) {
      int cell = unit.stats[20];

      int slot;
      for(slot = 0; slot < cellGrid[cell].length; ++slot) {
         if (cellGrid[cell][slot] != null) {
            switch(cellGrid[cell][slot].kind) {
            case 0:
               selectedUnit = null;
               if (Game.mode == 2) {
                  startPhase(cellGrid[cell][slot], 0);
               } else if (isOnPassableTile(cellGrid[cell][slot].sprite)) {
                  queueAction(6, cellGrid[cell][slot]);
               } else {
                  queueAction(0, Game.player);
               }
               break;
            case 5:
               Game.markUnit(cellGrid[cell][slot], 1);
               if (Game.mode == 2) {
                  handleInput(12, cellGrid[cell][slot]);
               } else {
                  handleInput(7, cellGrid[cell][slot]);
               }
            }

            // Every occupied slot is emptied, including kinds with no case above.
            cellGrid[cell][slot] = null;
         }
      }

   }

   /**
    * dx > 0 maps to 4112, dx < 0 to 1032, dy > 0 to 16388 and dy < 0 to 258. A diagonal ORs two
    * masks, so dx 3 with dy -2 gives 4370.
    */
   private static void moveCellUnits(int dx, int dy, int cell) {
      int moveMask = 0;
      if (dx > 0) {
         moveMask = 4112;
      } else if (dx < 0) {
         moveMask = 1032;
      }

      if (dy > 0) {
         moveMask |= 16388;
      } else if (dy < 0) {
         moveMask |= 258;
      }

      for(int slot = 0; slot < cellGrid[cell].length; ++slot) {
         if (cellGrid[cell][slot] != null) {
            if (cellGrid[cell][slot].kind == 0) {
               anchorX += dx;
               anchorY += dy;
               cellGrid[cell][slot].sprite.x += dx;
               cellGrid[cell][slot].sprite.y += dy;
               int result = resolveMovement(Game.player, moveMask, true);
               if ((result & 2097152) != 0) {
                  if (phase != 14) {
                     queueAction(6, Game.player);
                  }
               } else if (phase == 10) {
                  int boxX = offsetX;
                  int boxY = offsetY;
                  int boxWidth = width;
                  int boxHeight = height;
                  // subPhase 5 puts the box at the player position, shifted width pixels left when
                  // direction has the 4112 bit. subPhase 1 starts the box 16 pixels below and makes
                  // it 16 pixels shorter.
                  if (subPhase == 5) {
                     boxX = 0;
                     boxY = 0;
                     if ((direction & 4112) != 0) {
                        boxX = boxWidth;
                     }
                  } else if (subPhase == 1) {
                     boxY = -16;
                     boxHeight -= 16;
                  }

                  int left = (Game.player.sprite.x >> 14) - boxX;
                  int top = (Game.player.sprite.y >> 14) - boxY;

                  // Only the first overlapping unit, other than the selected one and units in
                  // route state 2 or 3, starts the move.
                  for(int index = 0; index < Game.activeCount; ++index) {
                     Unit other;
                     if ((other = Game.activeUnits[index]) != selectedUnit && other.stats[21] != 2 && other.stats[21] != 3) {
                        int otherX = other.sprite.x >> 14;
                        int otherY = other.sprite.y >> 14;
                        if (Game.intersects(otherX, otherY, frameWidth(other) - 1, frameHeight(other) - 1, left, top, boxWidth - 1, boxHeight - 1) && Game.hitsPlatformCells(other, left, top, boxWidth, boxHeight, collisionMask)) {
                           startMove(Game.player);
                           break;
                        }
                     }
                  }
               }
            } else if (cellGrid[cell][slot].kind == 5) {
               // The effect is applied with 1 before the position changes and with 0 after,
               // bracketing the move.
               Game.markUnit(cellGrid[cell][slot], 1);
               cellGrid[cell][slot].sprite.x += dx;
               cellGrid[cell][slot].sprite.y += dy;
               Game.markUnit(cellGrid[cell][slot], 0);
            } else {
               cellGrid[cell][slot].sprite.x += dx;
               cellGrid[cell][slot].sprite.y += dy;
            }
         }
      }

   }

   private static void updateTargetRoute(Unit unit, int route, boolean withWait) {
      int nextNode = Game.getPathValue(route, 2);
      int lastNode = Game.getPathValue(route, 6);
      int waitTime = 0;
      if (withWait) {
         waitTime = Game.getPathValue(route, 3);
      }

      boolean forward = true;
      unit.stats[23] = route;
      switch(unit.stats[21]) {
      case 2:
      case 3:
         // State 3 walks the route backwards, so the next and last nodes swap roles.
         if (unit.stats[21] == 3) {
            int swap = nextNode;
            nextNode = lastNode;
            lastNode = swap;
            forward = false;
         }

         // A route equal to its own next node leaves the unit in state 1 at that node, with no
         // move.
         if (route == nextNode) {
            setRouteState(unit, 1);
            unit.stats[24] = route;
            return;
         }

         // A next node of -1, or one equal to the last node, means the end is reached and the
         // direction flips.
         if (nextNode != lastNode && nextNode != -1) {
            unit.stats[24] = nextNode;
         } else {
            setRouteState(unit, forward ? 3 : 2);
            unit.stats[24] = lastNode;
            // Type 52 stops at the end in state 1 and drops the wait.
            if (withWait && unit.stats[15] == 52) {
               setRouteState(unit, 1);
               waitTime = 0;
            }
         }

         int frameIndex = unit.stats[16];
         // Frame arrays are in 16-pixel tiles: length gives columns and [0].length gives rows.
         int pixelWidth = frames[frameIndex].length << 4;
         int pixelHeight = frames[frameIndex][0].length << 4;
         // Node coordinates are centres. Half the frame's pixel size is taken off and the result
         // is moved to 18.14 fixed point, so node x 200 with a frame 4 tiles wide gives (200 - 32)
         // << 14.
         Game.aimAt(unit, ((Game.getPathValue(unit.stats[24], 0) - (pixelWidth >> 1)) << 14) + 0, ((Game.getPathValue(unit.stats[24], 1) - (pixelHeight >> 1)) << 14) + 0, 26, 27, 0);
         if (waitTime > 0) {
            setRouteState(unit, 4);
            // The wait slot id stays in stats[25] until case 4 releases it and stores -1.
            unit.stats[25] = Game.startTimer();
            return;
         }
         break;
      case 4:
         // nextNode is not swapped here, so reaching it continues in state 2.
         if (Game.hasElapsed(unit.stats[25], waitTime)) {
            Game.stopTimer(unit.stats[25]);
            unit.stats[25] = -1;
            if (unit.stats[24] == nextNode) {
               setRouteState(unit, 2);
            } else {
               setRouteState(unit, 3);
            }
         }
      }

   }

   static void activateOnScreen(Unit[] units) {
      for(int index = 0; index < units.length; ++index) {
         int frameIndex = units[index].stats[16];
         // The view is 240 by 320 pixels. Full sizes are passed here, while the other overlap
         // checks pass size minus one.
         if (Game.intersects(units[index].sprite.x >> 14, units[index].sprite.y >> 14, frames[frameIndex].length << 4, frames[frameIndex][0].length << 4, Game.cameraX >> 14, Game.cameraY >> 14, Config.screenWidth, Config.screenHeight)) {
            Game.activate(units[index]);
         }
      }

   }

   static void completeLink(Unit unit) {
      if (unit.stats[15] == 51) {
         Game.stopTimer(unit.stats[41]);
         unit.stats[41] = -1;
         setRouteState(unit, 2);
         updateTargetRoute(unit, unit.stats[23], false);
         setFrame(unit, unit.stats[40]);
         // With stats[22] at 11, scaleForState halves values in mode 0.
         unit.stats[22] = 11;
         int cell = unit.stats[20];

         // Unlike processCellEvents, occupants stay in the cell.
         for(int slot = 0; slot < cellGrid[cell].length; ++slot) {
            if (cellGrid[cell][slot] != null) {
               switch(cellGrid[cell][slot].kind) {
               case 0:
                  if (selectedUnit == unit) {
                     onTargetReached(unit, cellGrid[cell][slot]);
                  }
                  break;
               case 5:
                  handleInput(13, cellGrid[cell][slot]);
               }
            }
         }
      }

   }

   private static int scaleForState(Unit unit, int value) {
      if (unit.stats[22] == 11 && Game.mode == 0) {
         // The arithmetic shift rounds toward negative infinity: 7 becomes 3 and -7 becomes -4.
         value >>= 1;
      }

      return value;
   }

   private static void advanceRouteState(Unit unit) {
      int route = unit.stats[23];
      int target = unit.stats[24];
      // Handles the reverse state, or a wait at a node other than the next one. It ends the wait
      // and continues from the current target without waiting. State 1 resumes in state 2.
      if (unit.stats[21] == 3 || unit.stats[21] == 4 && target != Game.getPathValue(route, 2)) {
         if (unit.stats[21] == 4) {
            Game.stopTimer(unit.stats[25]);
            unit.stats[25] = -1;
            setRouteState(unit, 3);
         }

         updateTargetRoute(unit, target, false);
      } else if (unit.stats[21] == 1) {
         setRouteState(unit, 2);
      }

   }

   private static void checkRouteEnd(Unit unit) {
      int route = unit.stats[23];
      int target = unit.stats[24];
      if (unit.stats[21] == 2 || unit.stats[21] == 4 && target == Game.getPathValue(route, 2)) {
         if (unit.stats[21] == 4) {
            Game.stopTimer(unit.stats[25]);
            unit.stats[25] = -1;
         }

         setRouteState(unit, 3);
         updateTargetRoute(unit, target, false);
         // Forces state 3 again, whatever updateTargetRoute set.
         setRouteState(unit, 3);
      } else if (unit.stats[21] == 1) {
         setRouteState(unit, 3);
      }

   }

   static void pickTargetUnit(Unit[] units, int count) {
      Unit target = null;

      // Stops at the first pick. Only a unit with a nonzero route state can be picked, and only
      // while nothing is selected.
      for(int index = 0; index < count && target == null; ++index) {
         boolean pick = false;
         Unit candidate;
         if ((candidate = units[index]).stats[21] != 0) {
            int frameIndex = candidate.stats[16];
            int candidateX = candidate.sprite.x >> 14;
            int candidateY = candidate.sprite.y >> 14;
            int candidateWidth = (frames[frameIndex].length << 4) - 1;
            int candidateHeight = (frames[frameIndex][0].length << 4) - 1;
            int playerX = Game.player.sprite.x >> 14;
            int playerY = Game.player.sprite.y >> 14;
            int boxX = playerX - offsetX;
            int boxY = playerY - offsetY;
            // Overlap tests take inclusive extents, hence size minus one.
            int boxWidth = width - 1;
            int boxHeight = height - 1;
            boolean notSelected = selectedUnit != candidate;

            if (Game.intersects(boxX, boxY, boxWidth, boxHeight, candidateX, candidateY, candidateWidth, candidateHeight)) {
               pick = notSelected && selectedUnit == null;
            } else if (!notSelected) {
               // This clears selectedUnit, so a later overlapping unit can still be picked in the
               // same pass.
               selectUnit(null);
            }
         }

         if (pick) {
            target = units[index];
         }
      }

      if (target != null) {
         selectUnit(target);
      }

   }

   static void checkAutoTarget(Unit unit) {
      // Java uses only the low five bits of a shift count, so a phase of 32 or more wraps onto
      // phases 0 to 31. 1024 is bit 10, so phase 10 never scans. 33554944 holds bits 9 and 25, so
      // those two phases scan only when the box does not overlap.
      int phaseBit = 1 << phase;
      if ((phaseBit & 1024) == 0) {
         boolean scan = true;
         if ((phaseBit & 33554944) != 0) {
            scan = !Game.hasNoFloor(unit, offsetX, offsetY, width, height, collisionMask);
            if (phase == 25 && (subPhase == 9 || subPhase == 1 || subPhase == 6)) {
               scan = false;
            }
         }

         if (scan) {
            scanForTarget(unit);
         }
      }

   }

   private static void scanForTarget(Unit unit) {
      int x = unit.sprite.x >> 14;
      int end = (x - offsetX + width);
      x -= offsetX;
      // Samples the row one pixel below the box, which covers top to top + height - 1.
      int y = (unit.sprite.y >> 14) - offsetY + height;
      Unit found = null;

      while(x < end && found == null) {
         found = findUnitAt(x, y, true);
         // The first step is 15 and later steps are 16, so for a width that is a multiple of 16
         // the last sample lands on the right edge pixel. With left 100 and width 32 the samples
         // are at 100, 115 and 131.
         if (x == end - width) {
            x += 15;
         } else {
            x += 16;
         }
      }

      // A null result clears the selection.
      selectUnit(found);
   }

   static boolean canTakeControl(Unit unit) {
      return activeUnit == null && (unit == null || unit.stats[11] != 0);
   }

   static boolean canReachWithMask(Unit area, Unit mover, int mask) {
      // Every direction mask shares a bit with 63390. A mask with no such bit gives false.
      if ((mask & 63390) != 0) {
         boolean canMove = tryMoveDirection(mover, mask, 1024, 16, false);
         if (canMove) {
            int left = area.sprite.x >> 14;
            int top = area.sprite.y >> 14;
            int areaWidth = area.stats[2] << 4;
            int areaHeight = area.stats[3] << 4;
            int moverX = mover.sprite.x >> 14;
            int moverY = mover.sprite.y >> 14;
            int centerY;
            // Probes a point 8 pixels outside the mover's box on the masked side, level with its
            // centre. Left wins over right, then up, then down. With x 100, offsetX 4 and width
            // 8, the right probe is at 112.
            if ((mask & 1032) != 0) {
               centerY = moverY + ((height >> 1) - offsetY);
               return Game.pointInRect(left, top, left + areaWidth, top + areaHeight, moverX - offsetX - 8, centerY);
            }

            if ((mask & 4112) != 0) {
               centerY = moverY + ((height >> 1) - offsetY);
               return Game.pointInRect(left, top, left + areaWidth, top + areaHeight, moverX - offsetX + width + 8, centerY);
            }

            if ((mask & 258) != 0) {
               return Game.pointInRect(left, top, left + areaWidth, top + areaHeight, moverX + ((width >> 1) - offsetX), moverY - offsetY - 8);
            }

            if ((mask & 16388) != 0) {
               return Game.pointInRect(left, top, left + areaWidth, top + areaHeight, moverX + ((width >> 1) - offsetX), moverY - offsetY + height + 8);
            }
         }

         return false;
      } else {
         return false;
      }
   }

   static void clearAttackCount(int unused) {
      // After this the next takeAttackCount returns -1, and that call resets the count to 0.
      attackCount = -1;
   }

   private static int takeAttackCount() {
      int count = attackCount;
      attackCount = 0;
      return count;
   }

   static void releaseActiveUnit(Unit unit) {
      if (activeUnit != null) {
         // Cleared before reset and queueAction run.
         activeUnit = null;
         reset();
         queueAction(0, unit);
      }

   }

   private static void tryNudge(Unit unit, int mask) {
      // The shifted position exists only for takeBlockCells, and the raw fixed-point coordinates are
      // restored afterwards. Right wins over left, down and up. A mask with none of these updates
      // in place.
      int originalX = unit.sprite.x;
      int originalY = unit.sprite.y;
      Game.freeBlockCells(unit);
      // shift by one 16-pixel step in 18.14 fixed point
      if ((mask & 4112) != 0) {
         unit.sprite.x += 262144;
      } else if ((mask & 1032) != 0) {
         unit.sprite.x -= 262144;
      } else if ((mask & 16388) != 0) {
         unit.sprite.y += 262144;
      } else if ((mask & 258) != 0) {
         unit.sprite.y -= 262144;
      }

      Game.takeBlockCells(unit, false);
      unit.sprite.x = originalX;
      unit.sprite.y = originalY;
   }

   /**
    * True when the block's next cell is taken (Game.isStripBlocked). Sizes in stats[2] and stats[3]
    * are 16-pixel tiles. In mode 2 a free horizontal step still counts as taken when no ground
    * lies under the cell ahead. A mask with no direction bit returns true.
    */
   private static boolean canStep(Unit unit, int mask, int layer) {
      int left = unit.sprite.x >> 14;
      int top = unit.sprite.y >> 14;
      int areaWidth = unit.stats[2] << 4;
      int areaHeight = unit.stats[3] << 4;
      boolean free = true;
      if ((mask & 4112) != 0) {
         free = Game.isStripBlocked(left + areaWidth, top, areaHeight, 0, mask, layer);
         if (!free && Game.mode == 2) {
            free = !Game.hasTileFlag(left + areaWidth, top + areaHeight, layer);
         }
      } else if ((mask & 1032) != 0) {
         free = Game.isStripBlocked(left, top, areaHeight, -16, mask, layer);
         if (!free && Game.mode == 2) {
            free = !Game.hasTileFlag(left - 16, top + areaHeight, layer);
         }
      } else if ((mask & 16388) != 0) {
         free = Game.isStripBlocked(left, top + areaHeight, areaWidth, 0, mask, layer);
      } else if ((mask & 258) != 0) {
         free = Game.isStripBlocked(left, top, areaWidth, -16, mask, layer);
      }

      return free;
   }

   static Unit[] createUnitPool() {
      // Ten placeholder units, each with its own data array.
      Unit[] pool = new Unit[10];

      for(int index = 0; index < 10; ++index) {
         int[] data = new int[3];
         data[0] = 0;
         pool[index] = new Unit(ENTITY_INVALID, 306, 0, 0, data);
      }

      return pool;
   }

   static int getCellKey(Unit unit) {
      // Drops 14 fraction bits from each value and returns stats[2] times 256 plus stats[1]. Keys
      // are unique only while the stats[1] part stays within 0 to 255. Values of 5<<14 and 3<<14
      // give 773.
      return (unit.stats[2] >> 14 << 8) + (unit.stats[1] >> 14);
   }

   static boolean isInteractable(Unit unit) {
      // Everything is interactable except on screen 7, sub-screen 5, where only kind 22 with a
      // nonzero stats[14] is.
      return Game.screen != 7 || Game.gameState != 5 || unit.kind == 22 && unit.stats[14] != 0;
   }

   static void decayTimers(Unit[] units) {
      for(int index = 0; index < units.length; ++index) {
         // Only positive timers decay: kind 25 at rate 50 and kind 36 at rate 20.
         if (units[index].kind == 25 && units[index].stats[3] > 0) {
            units[index].stats[3] = Game.decay(50, units[index].stats[3]);
         }

         if (units[index].kind == 36 && units[index].stats[3] > 0) {
            units[index].stats[3] = Game.decay(20, units[index].stats[3]);
         }
      }

   }

   private static boolean tryKeyAction(int key) {
      if (!Game.isScriptDone(key) && phase != 6) {
         if (Game.inputPending || Game.pausedFlag || Game.isLocked()) {
            Game.saveLevel(Game.player);
         }

         queueAction(0, Game.player);
      }

      // tryRunScript runs in every case. The queue changes only when the script is not done and
      // the phase is not 6.
      return Game.tryRunScript(key);
   }

   private static boolean processKey(int key) {
      boolean handled = false;
      // A script not yet done in phase 25 on screen 7 only resets the phase and stores the key.
      // tryRunScript is not called and false is returned.
      if (Game.screen == 7 && !Game.isScriptDone(key) && phase == 25) {
         startPhase(Game.player, 0);
         lockIndex = key;
      } else {
         handled = tryKeyAction(key);
      }

      return handled;
   }

   static void syncTimer(int[] data) {
      if (data[7] == 1) {
         // A negative slot means none has been allocated yet.
         if (data[11] < 0) {
            data[11] = Game.startTimer();
         }

         Game.resetTimer(data[11]);
         // paintOverlay draws only when data[12] is 1, so syncing hides the overlay until it is
         // set again.
         data[12] = 0;
      }

   }

   static void paintOverlay(Graphics graphics, int[] data, int x, int y) {
      if (data[0] == 1 && data[7] == 1 && data[12] == 1) {
         // data[8] to data[10] are the red, green and blue parts, and data[2] and data[3] give the
         // size.
         graphics.setColor(data[8], data[9], data[10]);
         graphics.fillRect(x, y, data[2], data[3]);
      }

   }

   static void releaseTimers(Unit[] units) {
      for(int index = 0; index < units.length; ++index) {
         if (units[index].kind == 23) {
            Game.pauseTimer(units[index].stats[7]);
            // A negative stats[9] means there is no sound to handle.
            if (units[index].stats[9] >= 0) {
               Game.stopSound(units[index].stats[9]);
            }
         }
      }

   }

   static void resumeTimers(Unit[] units) {
      for(int index = 0; index < units.length; ++index) {
         if (units[index].kind == 23) {
            Game.resumeTimer(units[index].stats[7]);
            if (units[index].stats[9] >= 0) {
               Game.resumeSound(units[index].stats[9]);
            }
         }
      }

   }

    /* package */ static final int ENTITY_INVALID = -1;

    // Offset of the entity-specific entries in the stats array
    private static final int ENTITY_STATS = 6;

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
                e[9] = Game.saveLock();
                Game.setHudMode(0);
                Game.setInputMode(1);
                Game.setRate(0);
                Game.setDelay(e[8]);
                
                Game.startLock();
            }
        } 
        else
        {
            if(e[9] > -1)
            {
                Game.restoreLock( e[9] );
                e[9] = -1;
            }
            
            if( e[7] != -1 )
            {
                Game.stopTimer(e[7]);
                e[7] = -1;
            }
        }
    }
    
    static int applyChangeView(byte[] mapData, int offset, Unit trigger)
    {
        // Snap the position to the 16-grid
        int x = ((trigger.sprite.x >> 14) / 16) << 4;
        int y = ((trigger.sprite.y >> 14) / 16) << 4;
        
        trigger.sprite.setPosition(x, y);
        
        // Round the size up to multiples of 16
        int x2 =  (((x + trigger.stats[2]) / 16) << 4) + 16;
        int y2 = (((y + trigger.stats[3]) / 16) << 4)  + 16;
        trigger.stats[2] = x2 - x;
        trigger.stats[3] = y2 - y;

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
            int[] stats = new int[trigger.stats.length + numItems + 2];

            // Copy previous stats
            System.arraycopy(trigger.stats, 0, stats, 0, trigger.stats.length);

            // Add info
            stats[trigger.stats.length] = den;
            stats[trigger.stats.length + 1] = numer;
            for(int i = 0; i < numItems; ++i)
            {
                stats[trigger.stats.length + 2 + i] = Game.readShort(mapData, offset);
                offset += 2;
            }

            // Overwrite current stats pointer
            trigger.stats = stats;


            // Store the new camera coordinates
            int hx1 = Game.toTileX(trigger.stats[ENTITY_STATS + 5]);
            int hy1 = Game.toTileY(trigger.stats[ENTITY_STATS + 6]);
            int hx2 = Game.toTileX(trigger.stats[ENTITY_STATS + 5] + trigger.stats[ENTITY_STATS + 7]);
            int hy2 = Game.toTileY(trigger.stats[ENTITY_STATS + 6] + trigger.stats[ENTITY_STATS + 8]);
            trigger.stats[ENTITY_STATS + 5] = Game.fromTileX(hx1);
            trigger.stats[ENTITY_STATS + 6] = Game.fromTileY(hy1);
            trigger.stats[ENTITY_STATS + 7] = Game.fromTileX((hx2 - hx1) + 1);
            trigger.stats[ENTITY_STATS + 8] = Game.fromTileY((hy2 - hy1) + 1);
        }
        else
            new StringBuffer().append("WARNING: Change View Trigger ").append(trigger.frame)
                    .append(" doesn't has a GroundRect object").toString();

        // Points past the GroundRect data, or is unchanged when the object at offset is not type
        // 28.
        return offset;
    }
    
    static void drawTrigger(Graphics g, Unit trigger)
    {
        int[] e = trigger.stats;
        if( (e[0] == 1 && e[1] == 1 &&
                ((Game.mode == 0 && Game.inTransition == 0 && Game.outTransition == 0) ||
                (Game.mode == 2 && e[4] == 1 && phase == 0))) ||
                (Game.mode == 2 && e[4] == 0 && e[10] == 1) )
        {
            Game.useSpriteSet( Game.markerSet.frame );
            // Half of e[2] in pixels, shifted into fixed point, e.g. 32 becomes 16 << 14.
            Game.hudSprites[5].x = trigger.sprite.x - Game.cameraX + (e[2] >> 1 << 14);
            Game.hudSprites[5].y = trigger.sprite.y - Game.cameraY;
            Game.hudSprites[5].paint(g);
        }
    }
    
    static Unit createTrigger(int x, int y, int[] data)
    {
        int[] stats = new int[9 + 1];
        stats[0] = data[4];
        stats[1] = data[5];
        stats[2] = 0;
        stats[3] = 0;
        stats[4] = -1;
        stats[5] = data[6];
        stats[6] = 0;
        // The unit is placed at the centre of the t[2] by t[3] box.
        return new Unit(Unit.ENTITY_INVALID, 10, x + (data[2] >> 1), y + (data[3] >> 1), stats);
    }

    static void resetState(Unit marker)
    {
        // The stats must grow before entries 10 and 11 are written.
        marker.growStats(2);
        marker.stats[ENTITY_STATS + 4] = 0;
        marker.stats[ENTITY_STATS + 5] = 0;
    }
    
    // Direction mask of the obstacle
    static int getMask(int obstacle)
    {
        int obsDir = Game.obstacles[obstacle].stats[6];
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
    
    static int adjustHeight(int obstacle, int height)
    {
        int obsDir = Game.obstacles[obstacle].stats[6];
        if(obsDir == 2 || obsDir == 3)
            height = Game.obstacles[obstacle].stats[8] << 4 << 14;
        return height;
    }

    static int getOffset(int obstacle)
    {
        int obsDir = Game.obstacles[obstacle].stats[6];
        int offset = 0;
        if(obsDir == 0 || obsDir == 1)
            offset = Game.obstacles[obstacle].stats[8] << 4 << 14;
        return offset;
    }

    // Stores the index of the obstacle sharing this unit's frame
    static void linkUnit(Unit zone)
    {
        int i;

        if(zone.stats[ENTITY_STATS + 1] == 2)
        {
            // Adds entry 11 for the obstacle index; if no obstacle shares the frame, it is left
            // unwritten.
            zone.growStats(1);

            for(i = 0; i < Game.obstacles.length; ++i)
                if(Game.obstacles[i] != null && Game.obstacles[i].frame == zone.frame)
                {
                    zone.stats[ENTITY_STATS + 5] = i;
                    break;
                }
        }
        else if(zone.stats[ENTITY_STATS + 1] == 3)
        {
            zone.growStats(1);

            for(i = 0; i < Game.obstacles.length; ++i)
                if(Game.obstacles[i] != null && Game.obstacles[i].frame == zone.frame)
                {
                    zone.stats[ENTITY_STATS + 5] = i;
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
            int[] stats = new int[ENTITY_STATS + 13];

            stats[0] = 0; // alive / dead
            variableUnitList[i] = new Unit(Unit.ENTITY_INVALID, 300, 0, 0, stats);
        }
        return variableUnitList;
    }

    static boolean isShotActive(Unit effect)
    {
        return effect.stats[0] == 1 ? Game.isSpriteActive(effect.sprite) : false; 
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
    
    private static void releaseShot(Unit effect)
    {
        effect.stats[0] = 0;
        // Entry 12 is the follow-up effect frame; -1 means none.
        if(effect.stats[12] > -1)
            allocUnit(effect.sprite.sheet, effect.stats[12], effect.sprite.x, effect.sprite.y, 0, false, true, effect.sprite.totalDuration(), effect.stats[11], -1, 0, 1);

        // Move the linked unit to this unit's position
        int child = effect.stats[13];
        // Entry 13 is the index of a linked unit, or -1.
        if(child >= 0)
        {
            Unit linked = Game.actors[child];
            linked.sprite.x = effect.sprite.x;
            linked.sprite.y = effect.sprite.y;
            handleInput(4, linked);
        }
        effect.sprite.sheet = null;
    }

    private static int spawnEffect(TileMapRenderer sprite, int frame, int srcPosX, int srcPosY, int posX, int posY, int power, int targetKind, boolean aimed, int dir, int sourceKind, int drawFlags, int speed, int followFrame, boolean fixed, int maxFrames, int initFrame)
    {
        int slot = -1;
        // Returns -1 when all pool slots are in use.
        if((slot = findFreeEffect()) < 0) return -1;

        int angle = 0, frameOffset = 0;
        // The horizontal masks are tested second, so they win when both kinds of bits are set.
        if((dir & 0x102) != 0)
            angle = 90;
        else if((dir & 0x4004) != 0)
            angle = 270;

        if((dir & 0x408) != 0)
            angle = 0;
        else if((dir & 0x1010) != 0)
            angle = 180;

        Game.effects[slot].stats[0] = 1;
        Game.effects[slot].stats[1] = (30 * Game.cos(angle)) >> 8;
        Game.effects[slot].stats[2] = (30 * Game.sin(angle)) >> 8;
        if(aimed)
            angle = Game.normalizeAngle((Game.angleOf(srcPosX - posX, srcPosY - posY) >> 14) % 360);

        // Picks a frame offset from 0 to 3 out of the angle; it is added to the base frame and to
        // the follow-up frame.
        if(angle >= 45 && angle < 135) {}
        else if(angle >= 135 && angle < 225) frameOffset += 3;
        else if(angle >= 225 && angle < 315) ++frameOffset;
        else frameOffset += 2;

        Game.effects[slot].stats[17] = maxFrames;
        Game.effects[slot].stats[18] = initFrame;
        Game.effects[slot].stats[3] = -(((speed * Game.cos(angle)) << 6) / 1000);
        Game.effects[slot].stats[4] = -(((speed * Game.sin(angle)) << 6) / 1000);
        Game.effects[slot].stats[5] = 500000;
        Game.effects[slot].stats[6] = targetKind;
        Game.effects[slot].stats[7] = sourceKind;
        Game.effects[slot].stats[11] = drawFlags;
        Game.effects[slot].stats[8] = power;

        Game.effects[slot].stats[12] = followFrame;
        // The follow-up effect gets the same offset so it faces the same way.
        if(followFrame > -1)
            Game.effects[slot].stats[12] += frameOffset;
        Game.effects[slot].sprite.setSheet(sprite);
        Game.effects[slot].sprite.reset(frame + frameOffset);
        Game.effects[slot].sprite.setX(srcPosX);
        Game.effects[slot].sprite.setY(srcPosY);
        Game.effects[slot].stats[15] = -1;
        Game.effects[slot].stats[16] = -1;
        Game.effects[slot].stats[13] = -1;
        if(fixed)
            Game.effects[slot].stats[14] = 1;
        else
            Game.effects[slot].stats[14] = 0;
        return slot;
    }

    private static int spawnEffect( TileMapRenderer sprite, int frame, int srcPosX, int srcPosY, int posX, int posY, int power, int targetKind, boolean aimed, int dir, int sourceKind, boolean bounce, boolean already)
    {
        int slot = -1;
        if((slot = findFreeEffect()) < 0) return -1;
        int frameOffset = 0;
        int item = 16;
        int maxFall, minFall;

        Game.effects[slot].stats[0] = 1;
        Game.effects[slot].stats[1] = (30 * Game.cos(0)) >> 8;
        Game.effects[slot].stats[2] = (30 * Game.sin(0)) >> 8;

        // The dir argument is ignored and recomputed from the source-to-target vector.
        dir = Game.normalizeAngle((Game.angleOf(srcPosX - posX, srcPosY - posY) >> 14) % 360);
        if(dir >= 45 && dir < 135) {}
        else if(dir >= 135 && dir < 225) frameOffset += 3;
        else if(dir >= 225 && dir < 315) ++frameOffset;
        else frameOffset += 2;


        Game.effects[slot].stats[3] = -(((400 * Game.cos(dir)) << 6) / 1000);
        Game.effects[slot].stats[4] = -(((400 * Game.sin(dir)) << 6) / 1000);
        Game.effects[slot].stats[5] = 500000;
        Game.effects[slot].stats[6] = targetKind;
        Game.effects[slot].stats[7] = sourceKind;
        Game.effects[slot].stats[11] = item;
        Game.effects[slot].stats[17] = 0;
        Game.effects[slot].stats[18] = 0;
        Game.effects[slot].stats[8] = power;

        Game.effects[slot].stats[12] = item;
        Game.effects[slot].stats[12] += frameOffset;
        Game.effects[slot].sprite.setSheet(sprite);
        Game.effects[slot].sprite.reset(frameOffset + 12);
        Game.effects[slot].sprite.setX(srcPosX);
        Game.effects[slot].sprite.setY(srcPosY);
        Game.effects[slot].stats[14] = 0;
        if( Game.mode == 0 )
            if( !already )
            {
                // The drop must be at least 2 and maxFall positive for these modulus operations;
                // with a drop of 90, maxFall is 30 plus a remainder of 60.
                maxFall = Game.nextRandom() % (((posY - srcPosY) << 1) / 3) + (posY - srcPosY) / 3;
                minFall = Game.nextRandom() % maxFall;
                Game.effects[slot].stats[15] = srcPosY + maxFall;
                Game.effects[slot].stats[16] = srcPosY + minFall;
            }
            else
            {
                Game.effects[slot].stats[15] = -1;
                Game.effects[slot].stats[16] = -1;
            }
        else
        {
            if( bounce )
                Game.effects[slot].stats[14] = 1;

            Game.effects[slot].stats[15] = -1;
            Game.effects[slot].stats[16] = -1;
        }
        Game.effects[slot].stats[13] = -1;

        // Entry 14 holds flags: bit 0 is bounce or fixed, 0x8 is already, and 0x6 is always set.
        if( already )
            Game.effects[slot].stats[14] |= 0x8;

        Game.effects[slot].stats[14] |= 0x6;

        return slot;
    }

    private static void spawnHit(Unit unit, int frame, int maxFrames, int dir)
    {
        // The box table has one row per layer, and state 2 uses the second one.
        int layer = Game.mode == 2 ? 1 : 0;
        int skin = unit.stats[3];
        short boxW = Game.unitBoxes[skin][layer][2], boxH = Game.unitBoxes[skin][layer][3];
        int dx = 0, dy = -1;

        // Offset the hit to the side of the box the unit is facing
        switch( dir )
        {
            case 258: dy -= (boxH >> 1); break;
            case 1032: dx -= (boxW >> 1); break;
            case 4112: dx += (boxW >> 1); break;
            case 16388: dy += (boxH >> 1); break;
        }

        int dur = Game.getUnitProp(unit.stats[3], 3);
        int fr = Game.getUnitProp(unit.stats[3], 4);
        int effect = spawnEffect( unit.sprite.sheet, frame, (unit.sprite.x >> 14) + dx, (unit.sprite.y >> 14) + dy, 0, 0, 30, 5, false, dir, 0, 0, 150, -1, true, fr, dur);
        if( effect >= 0 )
            Game.effects[ effect ].stats[ 13 ] = Game.findActorIndex(5, unit.frame);
    }
    
    private static int findFreeEffect()
    {
        // Returns the first slot whose entry 0 is 0, or -1 when all 20 are alive.
        for(int i = 0; i < 20; ++i)
            if(Game.effects[i].stats[0] == 0)
                return i;
        return Unit.ENTITY_INVALID;
    }

  // positions are fixed point; ">> 14" gives pixels
  static boolean canMoveTo(final Unit unit, final int ignoreMask) {
    final int type = unit.stats[3];
    final int baseY = unit.sprite.y >> 14;
    int mask = 9978;
    int boxWidth;
    int boxHeight;
    int top;
    // A box of properties 31 and 32 is centred on y and shifted by signed property 30; otherwise
    // properties 33 and 34 give a box whose bottom edge is y. With boxHeight 20 and y 100, the top
    // is 80.
    if (unit.stats[40] == 0) {
      boxWidth = Game.getUnitProp(type, 31);
      boxHeight = Game.getUnitProp(type, 32);
      top = baseY - (boxHeight >> 1) + Game.getUnitProp(type, 30);
    } else {
      boxWidth = Game.getUnitProp(type, 33);
      boxHeight = Game.getUnitProp(type, 34);
      top = baseY - boxHeight;
      mask = 1690; // 0110 1001 1010
    }
    final int left = (unit.sprite.x >> 14) - (boxWidth >> 1);
    // Bits set in ignoreMask are removed from the tested tile mask.
    return Game.checkArea(left, top, boxWidth, boxHeight, mask & ~ignoreMask);
  }

  static boolean collidesWith(final Unit unit, final Unit other) {
    final int type = unit.stats[3];
    final int baseY = unit.sprite.y >> 14;
    final int boxWidth;
    final int boxHeight;
    final int top;
    if (unit.stats[40] == 0) {
      boxWidth = Game.getUnitProp(type, 31);
      boxHeight = Game.getUnitProp(type, 32);
      top = baseY - (boxHeight >> 1) + Game.getUnitProp(type, 30);
    } else {
      boxWidth = Game.getUnitProp(type, 33);
      boxHeight = Game.getUnitProp(type, 34);
      top = baseY - boxHeight;
    }
    final int left = (unit.sprite.x >> 14) - (boxWidth >> 1);
    final int x1 = Game.tileLeft(left, top);
    final int y1 = Game.tileTop(left, top);
    // The far corners get 16 added so that the rectangle covers the last tile in full.
    final int x2 = Game.tileLeft(left + boxWidth - 1, top) + 16;
    final int y2 = Game.tileTop(left, top + boxHeight - 1) + 16;

    // The other rectangle uses the shared static offset and size, not values from the other actor.
    final int otherX = (other.sprite.x >> 14) - offsetX;
    final int otherY = (other.sprite.y >> 14) - offsetY;
    return Game.rectsOverlap(x1, y1, x2, y2, otherX, otherY, otherX + width, otherY + height);
  }

  // Probes up, down, right and left in 16 pixel steps until a free tile is found
  // that the actor can be moved to.
  private static void walkAround(final Unit unit, final int anchorX, final int anchorY,
        final int boxWidth, final int boxHeight, final int passMask) {
    if (canMoveTo(unit, 0)) {
      final int oldX = unit.sprite.x;
      final int oldY = unit.sprite.y;
      final int relX = (unit.sprite.x >> 14) - anchorX + (boxWidth >> 1);
      final int relY = (unit.sprite.y >> 14) - anchorY + (boxHeight >> 1);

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
          if (Game.inBounds(Game.tileLayers, relX, up)) {
            final int flags = Game.tileFlags(relX, up);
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
          if (Game.inBounds(Game.tileLayers, relX, down)) {
            final int flags = Game.tileFlags(relX, down);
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
          if (Game.inBounds(Game.tileLayers, right, relY)) {
            final int flags = Game.tileFlags(right, relY);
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
          if (Game.inBounds(Game.tileLayers, left, relY)) {
            final int flags = Game.tileFlags(left, relY);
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
          Game.markUnit(unit, 1);
          Game.snapUnit(unit, anchorX, anchorY, boxWidth, boxHeight, newPos, 9978, false);
          // If the nudged box still reports a hit with bit 16 ignored, the position is restored,
          // oppositeKey(newPos) is added to the closed directions and the search goes on.
          if (canMoveTo(unit, 16)) {
            dirs |= oppositeKey(newPos);
            newPos = 0;
            unit.sprite.x = oldX;
            unit.sprite.y = oldY;
          }
          Game.markUnit(unit, 0);
        }
      }
    }
  }

  static void pushAside(final Unit[] units, final Unit unit) {
    final int x = unit.sprite.x >> 14;
    final int y = unit.sprite.y >> 14;
    // The pushing area is stats[2] by stats[3] tiles, 16 pixels each.
    final int x2 = x + (unit.stats[2] << 4);
    final int y2 = y + (unit.stats[3] << 4);
    for (int i = 0; i < units.length; i++) {
      final Unit other = units[i];
      // Only mobile kind-5 actors with a centred box are pushed.
      if (other.kind == 5 && isMobile(other) && other.stats[40] == 0) {
        final int type = other.stats[3];
        final int w = Game.getUnitProp(type, 31);
        final int h = Game.getUnitProp(type, 32);
        final int top = (other.sprite.y >> 14) - (h >> 1) + Game.getUnitProp(type, 30);
        final int left = (other.sprite.x >> 14) - (w >> 1);
        if (Game.rectsOverlap(
            x,
            y,
            x2,
            y2,
            Game.tileLeft(left, top),
            Game.tileTop(left, top),
            Game.tileLeft(left + w - 1, top) + 16,
            Game.tileTop(left, top + h - 1) + 16)
        ) {
          walkAround(other, w >> 1, (h >> 1) - Game.getUnitProp(type, 30), w, h, 8);
        }
      }
    }
  }

  static boolean isBlocked(final Unit unit) {
    final int type = unit.stats[3];
    final int w = Game.getUnitProp(type, 33);
    final int h = Game.getUnitProp(type, 34);
    return Game.hasNoFloor(unit, w >> 1, h, w, h, 9914);
  }

  private static void moveToward(final Unit unit, final Unit target) {
    Game.markUnit(unit, 1);
    // The cast binds before the multiply, so this is deltaTime times 4096 fixed-point units, a
    // quarter pixel. A deltaTime of 525 or more overflows int.
    final int step = (int) Game.deltaTime * 4096000 / 1000;
    boolean moved;
    // The side nearer the target is tried first and the other side only when it fails. Input 4
    // means neither side worked; input 12 means a step was taken but the box is then blocked.
    if (unit.sprite.x >> 14 >= target.sprite.x >> 14) {
      moved = tryStep(unit, 0x1010, step, target);
      if (!moved) moved = tryStep(unit, 0x408, step, target);
    } else {
      moved = tryStep(unit, 0x408, step, target);
      if (!moved) moved = tryStep(unit, 0x1010, step, target);
    }

    if (!moved) handleInput(4, unit);
    else if (isBlocked(unit)) handleInput(12, unit);
    else Game.raiseEvent(unit, 65536);
    Game.markUnit(unit, 0);
  }

  private static boolean tryStep(final Unit unit, final int direction, final int speed,
        final Unit target) {
    final int oldX = unit.sprite.x;
    final int targetX = target.sprite.x >> 14;
    final int type = unit.stats[3];
    int snapX = 0;
    final int w = Game.getUnitProp(type, 33);
    if ((direction & 0x1010) != 0) {
      // Snaps to the first tile column past the target's right edge. With targetX 100, offsetX 0
      // and width 8: 107 / 16 = 6, times 16 is 96, plus 16 gives 112, and the box's left edge
      // lands at 112. Integer division rounds toward zero, so negative values do not floor.
      snapX = ((targetX - offsetX + width - 1) / 16 << 4) + 16;
      unit.sprite.setX(snapX + (w >> 1));
    } else {
      snapX = (targetX - offsetX) / 16 << 4;
      // The box's right edge is put on the tile column at or left of the target; with targetX 100
      // that is 96.
      unit.sprite.setX(snapX - w + (w >> 1));
    }
    final int distance = Game.abs(unit.sprite.x - oldX);
    int step = speed;
    // The step is capped at the distance to the snap point, so one frame never goes past it.
    if (step > distance) step = distance;
    final boolean blocked = canMoveTo(unit, 16);
    // Only the collision test uses the snapped position; x is restored before the real step, and y
    // is never changed.
    unit.sprite.x = oldX;
    if (!blocked) {
      if ((direction & 0x1010) != 0) {
        unit.sprite.x += step;
        // The sign of stats[19] follows the step: positive when moving right, negative when moving
        // left.
        if (unit.stats[19] < 0) unit.stats[19] = -unit.stats[19];
      } else {
        unit.sprite.x -= step;
        if (unit.stats[19] > 0) unit.stats[19] = -unit.stats[19];
      }
    }
    if (!blocked) return true;
    return false;
  }

  private static boolean tryStepTo(final Unit unit, final int newX,
        final int newY) {
    boolean blocked = false;

    // The assignment keeps the tile test as the result. The position changes only when that test
    // fails and canMoveTo reports a hit.
    if (blocked = Game.hasTileFlag(unit.sprite.x >> 14, unit.sprite.y >> 14, 8224)) {
      handleInput(4, unit);
    } else if (canMoveTo(unit, 0)) {
      unit.sprite.x = newX;
      unit.sprite.y = newY;
    }
    return blocked;
  }

  private static boolean tryAdvance(final Unit unit, final int newX,
        final int newY) {
    if (isBlocked(unit)) {
      if (unit.stats[14] == 15) handleInput(4, unit);
      else handleInput(12, unit);

      return true;
    } else return tryStepTo(unit, newX, newY);
  }

  static void initPool() {
    Unit.sprites = new AnimatedSprite[10];

    for (int i = 0; i < Unit.sprites.length; ++i) {
      Unit.sprites[i] = new AnimatedSprite(Game.spriteTable[35], 0, 0, null);
      Unit.sprites[i].sequence = -1;
    }
  }

  static void releasePool() {
    Unit.sprites = null;
  }

  private static int getSpriteIndex(final int flags) {
    int freeIndex = -1;

    for (int i = 0; i < Unit.sprites.length; ++i)
    if (Unit.sprites[i].sequence < 0) {
      freeIndex = i;
      break;
    }

    if (freeIndex > -1) {
      // This picks a random group of four frames (0, 4, 8 or 12). The first matching direction
      // flag picks the frame within it; with no flag the offset is 0.
      final int group = Game.nextRandom() % 4 << 2;
      int frame = group;

      if ((flags & 0x102) != 0) frame = group + 1;
      else if ((flags & 0x4004) != 0) frame = group + 0;
      else if ((flags & 0x408) != 0) frame = group + 3;
      else if ((flags & 0x1010) != 0) frame = group + 2;

      Unit.sprites[freeIndex].resetTo(frame, 0);
    }

    // This is -1 when all ten pool sprites are in use; a sequence below 0 marks a free sprite.
    return freeIndex;
  }

  private static void setIdle(final Unit unit) {
    if (unit.stats[14] != 14) {
      unit.stats[14] = 14;
      // A handle is made only once and then reset on later returns to state 14.
      if (unit.stats[47] < 0) unit.stats[47] = Game.startTimer();
      else Game.resetTimer(unit.stats[47]);
    }
  }

  static Unit spawn(final int id, final int kind, final int x,
        final int y, final int[] stats) {
    final Unit unit = new Unit(id, kind, x, y, stats);

    switch (unit.kind) {
      case 80:
        unit.growStats(28);
        break;
      case 83:
        unit.growStats(24);
        break;
      case 88:
        unit.growStats(5);
        break;
      case 87:
        unit.growStats(2);
        break;
      case 81:
        unit.growStats(2);
        break;
      case 85:
        unit.growStats(3);
        break;
      case 84:
        unit.growStats(10);
        break;
      case 86:
        unit.growStats(22);
        break;
    }

    return unit;
  }

  static void updateByType(final Unit unit) {
    switch (unit.kind) {
      case 80: {
        changeState(unit, 0);
        unit.stats[13] = -1;
        unit.stats[14] = Game.startTimer();
        unit.stats[16] = Game.startTimer();
        unit.stats[26] = 3;
        unit.stats[27] = -1;
        Game.hudSprites[15].reset(1);
        unit.stats[33] = 0;
        final Unit linked = headOf(unit);
        // The linked actor is moved off screen to -100, -100.
        linked.sprite.setX(-100);
        linked.sprite.setY(-100);
        clearTarget(unit);
        return;
      }
      case 81:
        unit.stats[7] = Game.remap(80, unit.stats[7]);
        setHolderState(unit, 0);
        return;
      case 83: {
        final int baseX = unit.sprite.x >> 14;
        final int baseY = unit.sprite.y >> 14;
        final TileMapRenderer path = unit.sprite.sheet;
        final Unit[] actors = Game.platforms;
        int point = unit.stats[69];
        final int length = path.frameCounts.length;
        // place the points of every segment for each of the 19 pieces,
        // then store the scaled distance to the next point of the loop
        for (int seg = 0; seg < length; seg++) {
          final int count = path.frameCounts[seg] & 0xff;
          for (int part = 0; part < 19; part++) {
            // stats[50] to stats[68] hold the actor indices of the 19 pieces.
            final Unit piece = actors[unit.stats[part + 50]];
            final int pieceWidth = frameWidth(piece);
            final int pieceHeight = frameHeight(piece);
            final int first = point;
            for (int n = 0; n < count; n++) {
              final int index = Game.pointIndex(path, seg, n);
              final int dx = Game.pointX(path, index, part);
              final int dy = Game.pointY(path, index, part);
              Game.setPathValue(point, 0, baseX + dx + (pieceWidth >> 1));
              Game.setPathValue(point, 1, baseY + dy + (pieceHeight >> 1));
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
              final int dx = Game.getPathValue(next, 0) - Game.getPathValue(point, 0);
              final int dy = Game.getPathValue(next, 1) - Game.getPathValue(point, 1);
              int distSq = dx * dx + dy * dy;
              int shift = 0;
              // For mid-range squares the input is divided by 1024 and the root multiplied by 32,
              // which gives about the same root: 1,000,000 becomes 976, root 31, times 32 is 992.
              if (distSq > 32000 && distSq < 32768000) {
                distSq >>= 10;
                shift = 5;
              }
              Game.setPathValue(point, 4,
                  (Game.sqrt(distSq, true) << shift) * 13 / path.getCellDuration(seg, n) >> 14);
              point++;
              next++;
            }
          }
        }
        layoutChain(unit, unit.sprite.sequence, 1);
        unit.stats[72] = -1;
        setHud(4, 4);
        return;
      }
      case 84:
        setChargeState(unit, 0);
        return;
      case 85:
        unit.stats[5] = 2 + unit.stats[11];
        setPose(unit, 0);
        return;
      case 86:
        setLeaderState(unit, SWARM_IDLE);
        return;
      case 87: {
        setPostState(unit, POST_IDLE);
        clearFlags(unit);
        final Unit focus = Game.currentUnit;
        // The focus is cleared while tiles are marked and then put back.
        Game.setCurrentUnit(null);
        final int column = Game.toTileX(unit.sprite.x >> 14);
        final int row = Game.toTileY(unit.sprite.y >> 14);
        for (int dx = 0; dx < unit.stats[8]; dx++) {
          // Bit 8 is set on a block stats[8] columns wide and the stats[9] rows just above the
          // actor's row. Cells outside tileFlags are skipped.
          for (int dy = -unit.stats[9]; dy < 0; dy++) {
            if (column + dx >= 0 && row + dy >= 0 && column + dx < Game.tileFlags.length
                && row + dy < Game.tileFlags[column + dx].length) {
              Game.tileFlags[column + dx][row + dy] |= 8;
            }
          }
        }
        Game.setCurrentUnit(focus);
        return;
      }
      case 88:
        setFollowerState(unit, SWARM_IDLE);
        break;
      default:
        break;
    }
  }

  static void applyLimits(final Unit[] units) {
    for (int i = 0; i < units.length; ++i) {
      if (units[i].kind == 81) {
        units[i].stats[9] = Game.remap(15, units[i].stats[9]);
        units[i].stats[10] = Game.remap(15, units[i].stats[10]);
      }

      if (units[i].kind == 83) {
        for (int j = 46; j <= 49; ++j) {
          // -1 marks an empty slot and is never remapped.
          if (units[i].stats[j] > -1)
            units[i].stats[j] = Game.remap(15, units[i].stats[j]);
        }
      }

      if (units[i].kind == 86) {
        for (int j = 8; j <= 16; ++j) {
          if (units[i].stats[j] > -1)
            units[i].stats[j] = Game.remap(87, units[i].stats[j]);
        }
      }
    }
  }

  private static Unit findNearby(final Unit unit) {
    for (int i = 0; i < Game.units.length; i++)
      if (Game.units[i].kind == 80) {
        final Unit other = Game.units[i];
        final int pX = unit.sprite.x >> 14;
        // Nothing matches while sequenceState is non-zero. Otherwise the actor must be less than 20
        // pixels from the other on either side.
        if (other.stats[9] == 10 && Unit.sequenceState == 0
            && pX > (other.sprite.x >> 14) - 20 && pX < (other.sprite.x >> 14) + 20)
          return Game.units[i];
      }

    return null;
  }

  static boolean anyActive() {
    boolean active = false;
    for (int i = 0; i < Game.units.length; i++)
      if (Game.isVisible(Game.units[i].sprite)) active = true;
    return active;
  }

  static void refreshWaiting(final Unit unit) {
    switch (unit.kind) {
      case 83:
        if (Game.mode == 0) for (int i = 0; i < 19; ++i) {
          final Unit chair = Game.platforms[unit.stats[i + 50]];

          chair.cell = Game.positionKey(chair, 2);
        }

        return;
    }
  }

  static int cellIndex(final Unit unit) {
    int index;

    switch (unit.kind) {
      case 87:
        index = 0;
        // Packing y into the high bits keeps indices distinct only while x is below 256. A kind-87
        // actor with stats[10] equal to 5 always gets 0.
        if (unit.stats[10] != 5) index = (unit.sprite.y >> 14 << 8) + (unit.sprite.x >> 14);
        break;
      default:
        index = (unit.sprite.y >> 14 << 8) + (unit.sprite.x >> 14);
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
    final short op = Game.readShort(array, offset);
    // The layout is op at offset, id at offset + 2 and operands at offset + 4 and offset + 8. The
    // id is always remapped, and offset + 6 is never touched.
    Game.writeShort(array, offset + 2, (short) Game.remap(80, Game.readShort(array, offset + 2)));
    switch (type) {
      case 165:
      case 166:
      case 181:
        switch (op) {
          case 1:
          case 2:
            Game.writeShort(array, offset + 4,
                (short) Game.lookup(sourceTable, Game.readShort(array, offset + 4)));
            Game.writeShort(array, offset + 8,
                (short) Game.lookup(targetTable, Game.readShort(array, offset + 8)));
            break;
          default:
            break;
        }
        return;
      case 167:
        switch (op) {
          case 2:
            Game.writeShort(array, offset + 4, (short) Game.remap(15, Game.readShort(array, offset + 4)));
            return;
          default:
            return;
        }
      default:
        break;
    }
  }

    /*
     * Per-actor sprite, frame and stats; the push/pull, turn, aim and attach state is static and
     * shared, so only one such interaction runs at a time.
     */
    // Steps the push/pull sequence; input holds the pressed direction flags
    private static void handleInput(Unit actor, int input) {
        // subPhase is the step within the current phase; the static initializer sets it to -1,
        // which matches no case, so nothing happens until a sub-phase is set.
        switch (Unit.subPhase) {
            case 0:
                if (Unit.dirty) {
                    Unit.reset();
                    Unit.setSubPhase(1, actor, true);
                }
                break;
            case 1:
                if (actor.sprite.checkFinished()) {
                    Unit.setSubPhase(3, actor, true);
                }
                break;
            case 2:
                if (actor.sprite.checkFinished()) {
                    Unit.releaseActiveUnit(actor);
                }
                break;
            case 3:
                if ((Game.inputHeld & 0x102) != 0 && Game.mode == 2) {
                    startSlide(actor, 0, 64);
                    Game.playSound(15);
                    break;
                }
                // Releasing the hold: flags 0x820, or a pressed key that is neither the held
                // direction nor its opposite, sets sub-phase 2, and case 2 then calls
                // releaseActiveUnit.
                if ((Game.inputHeld & 0x820) != 0 || input != 0 && (input & Unit.direction) == 0 && (input & Unit.oppositeKey(Unit.direction)) == 0) {
                    Unit.setSubPhase(2, actor, true);
                    break;
                }
                if (input == 0) break;
                if (input == Unit.direction) {
                    int dir = Unit.direction;
                    int mask = Unit.collisionMask;
                    // A push starts only when stats[9] is 1 and canStep returns false.
                    if (Unit.activeUnit.stats[9] == 1 && !Unit.canStep(Unit.activeUnit, dir, mask)) {
                        Unit.tryNudge(Unit.activeUnit, dir);
                        Unit.setSubPhase(4, actor, true);
                    }
                } else if (input == Unit.oppositeKey(Unit.direction) && Unit.activeUnit.stats[10] == 1) {
                    int mask = Unit.collisionMask;
                    boolean unitBlocked = Unit.canStep(Unit.activeUnit, input, mask);
                    // The pull goes ahead only if canStep returns false and neither
                    // tryMoveDirection nor overlapsTilesIn returns true.
                    boolean moveBlocked = Unit.tryMoveDirection(actor, input, mask, 1, false) || Unit.overlapsTilesIn(actor, 16);
                    if (!moveBlocked && Game.mode == 2) {
                        int px = actor.sprite.x >> 14;
                        int left = Unit.offsetX;
                        int w = Unit.width;
                        int py = (actor.sprite.y >> 14) - Unit.offsetY + Unit.height;
                        // Mode 2 also probes the tile just beyond the actor's box: for 0x1010 at
                        // its right edge (px - offsetX + width), for 0x408 at 16 px left of its
                        // left edge.
                        if ((input & 0x1010) != 0) {
                            if (!Game.hasTileFlag(px - left + w, py, mask)) moveBlocked = true;
                        } else if ((input & 0x408) != 0 && !Game.hasTileFlag(px - left - 16, py, mask))
                            moveBlocked = true;
                    }
                    if (!unitBlocked && !moveBlocked) {
                        Unit.tryNudge(Unit.activeUnit, input);
                        Unit.setInput(input);
                        // The anchor is kept in whole pixels, not 18.14 fixed point.
                        Unit.anchorX = actor.sprite.x >> 14;
                        Unit.anchorY = actor.sprite.y >> 14;
                        Unit.setSubPhase(6, actor, true);
                    }
                }
                break;
            case 4:
                if (actor.sprite.checkFinished()) {
                    Unit.setSubPhase(5, actor, true);
                    // 1310720 is 80 << 14, i.e. 80 px in fixed point.
                    Unit.heroSpeed = 1310720;
                    Game.playSound(16);
                }
                break;
            case 5:
                if (Unit.dirty) {
                    Unit.reset();
                    Unit.setSubPhase(3, actor, true);
                    int delta = Unit.takeAttackCount();
                    // A zero delta stays in the hold (sub-phase 3); positive continues via
                    // damageHero, negative ends the unit.
                    if (delta > 0) {
                        Unit.damageHero(actor, null, delta, 0, -1, 0);
                    } else if (delta < 0) Unit.releaseActiveUnit(actor);
                }
                break;
            case 6:
                if (actor.sprite.checkFinished()) {
                    Unit.setSubPhase(7, actor, true);
                    Unit.heroSpeed = 1310720;
                    Game.playSound(16);
                }
                break;
            case 7:
                if (Unit.dirty) {
                    Unit.reset();
                    // Unlike case 5, a pull also advances the input with cycleInput before
                    // returning to the hold.
                    Unit.cycleInput();
                    Unit.setSubPhase(3, actor, true);
                    int delta = Unit.takeAttackCount();
                    if (delta > 0)
                        Unit.damageHero(actor, null, delta, 0, -1, 0);
                    else if (delta < 0) Unit.releaseActiveUnit(actor);
                }
                break;
        }
    }

    // Scans the visible tiles ahead of the actor in the given direction for a marked cell
    private static void locateCell(Unit actor, int dir) {
        // Runs only while flags bit 0x2000 is set; with no match, no state changes.
        if ((Unit.flags & 0x2000) == 0) return;
        int range = 224;
        int backCells = 2;
        int spanCells = 4;
        int gap = 48;
        if (Game.mode == 2) {
            range = 112;
            backCells = 1;
            spanCells = 3;
            gap = 0;
        }
        // positions are 18.14 fixed point
        int px = actor.sprite.x >> 14;
        int py = actor.sprite.y >> 14;
        int stepX = 16;
        int stepY = 16;
        int startY;
        int endY;
        int startX;
        int endX;
        // 0x1418 is 0x1010 | 0x408: horizontal scans step 15 px in y and 16 px in x; vertical
        // scans the reverse. E.g. height 8, offsetY 0, default mode: y runs from py - 15 to py +
        // 16.
        if ((dir & 0x1418) != 0) {
            startY = py + (-Unit.offsetY - backCells * Unit.height + 1);
            endY = startY + spanCells * Unit.height - 1;
            stepY--;
            if ((dir & 0x1010) != 0) {
                startX = px + (-Unit.offsetX + Unit.width + gap);
                endX = startX + range;
            } else {
                endX = px + (-Unit.offsetX - 1 - gap);
                startX = px - range;
            }
        } else {
            startX = px + (-Unit.offsetX - backCells * Unit.width + 1);
            endX = startX + spanCells * Unit.width - 1;
            stepX--;
            if ((dir & 0x4004) != 0) {
                startY = py + (-Unit.offsetY + Unit.height + gap);
                endY = startY + range;
            } else {
                endY = py + (-Unit.offsetY - 1 - gap);
                startY = endY - range;
            }
        }
        int viewLeft = Game.cameraX >> 14;
        int viewTop = Game.cameraY >> 14;
        int viewRight = viewLeft + Config.screenWidth - 1;
        int viewBottom = viewTop + Config.screenHeight - 1;
        // The scan is clipped to a 240 x 320 px view; if clipping leaves start past end, the loops
        // do not run and nothing is found.
        if (startX < viewLeft) startX = viewLeft;
        if (startY < viewTop) startY = viewTop;
        if (endX > viewRight) endX = viewRight;
        if (endY > viewBottom) endY = viewBottom;
        int foundX = 0;
        int foundY = 0;
        boolean found = false;
        boolean altMode = Game.mode == 2;
        // The first hit in row order (smallest y, then smallest x) wins, so for a leftward or
        // upward scan it is the farthest cell, not the nearest.
        for (int cy = startY; cy <= endY; cy += stepY) {
            for (int cx = startX; cx <= endX; cx += stepX) {
                int tile = Game.tileFlags(cx, cy);
                found = (tile & 0x1000) != 0;
                if (found) {
                    // A cell matches when bit 0x1000 is set and bit 0x40 is set in mode 2, clear
                    // otherwise.
                    found = altMode ? (tile & 0x40) != 0 : (tile & 0x40) == 0;
                    if (found) {
                        foundX = cx;
                        foundY = cy;
                        break;
                    }
                }
            }
            if (found) break;
        }
        if (found) {
            Unit.hookX = Game.tileLeft(foundX, foundY) + 8;
            Unit.hookY = Game.tileTop(foundX, foundY) + 8;
            Unit.aimPower = 0;
            Unit.reset();
            // Already in phase 22 restarts sub-phase 0 instead of re-entering the phase.
            if (Unit.phase == 22)
                Unit.setSubPhase(0, actor, true);
            else Unit.changeState(22, 0, actor);
        }
    }

    private static void advanceTimer(Unit actor) {
        int step = (int) Game.deltaTime;
        int rate = 4915200;
        if (Game.mode == 2) rate = 9830400;
        // 4915200 is 300 << 14, so aimPower grows 300 units per 1000 time units (600 in mode 2).
        // step * rate stays in int range only while step is at most 436 (218 in mode 2).
        Unit.aimPower += step * rate / 1000;
        if (Unit.aimPower >> 14 >= 100) {
            // Clamped to exactly 100 << 14.
            Unit.aimPower = 1638400;
            if (Game.mode == 0)
                Unit.heroSpeed = 3276800;
            else {
                Unit.dragStartX = actor.sprite.x;
                Unit.currentX = actor.sprite.x;
                Unit.dragStartY = actor.sprite.y;
                int dx = Unit.hookX - (actor.sprite.x >> 14);
                Unit.arcWidth = Game.abs(dx) + 64;
                Unit.arcHeight = Unit.hookY - (actor.sprite.y >> 14) + 96;
                // The division happens first, so the remainder is lost: arcWidth 100 gives 1638400
                // / 500 = 3276, and heroSpeed 3276000, just under 200 px.
                int perTick = (Unit.arcWidth << 14) / 500;
                Unit.heroSpeed = perTick * 1000;
            }
            Unit.setSubPhase(1, actor, true);
        }
    }

    private static void updateTurn(Unit actor, int input, Unit[] actors, int count) {
        // While flags 0x820 are set, input is forced to the held direction, so no turn can start.
        if ((Game.inputHeld & 0x820) != 0) input = Unit.direction;
        Unit.dispatchAction(actor, actors, count, 0);
        switch (Unit.subPhase) {
            case 0:
                if (actor.sprite.checkFinished()) {
                    Unit.setSubPhase(1, actor, true);
                    Unit.velocityX = Unit.direction;
                    // No spec < 0 check here; engagedUnit's stats[3] must be a type findTable
                    // resolves.
                    int spec = Game.findTable(Unit.engagedUnit.stats[3], 29);
                    short frameId = Game.specTable[spec][1];
                    Unit.applyAnimFrame(Unit.engagedUnit, frameId);
                }
                break;
            case 1:
                if (actor.sprite.checkFinished()) {
                    Unit.setSubPhase(4, actor, true);
                    int spec = Game.findTable(Unit.engagedUnit.stats[3], 29);
                    short frameId = Game.specTable[spec][3];
                    Unit.handleInput(15, Unit.engagedUnit);
                    Unit.spawnHit(Unit.engagedUnit, frameId, 30, Unit.direction);
                    Unit.endUpdate();
                    Unit.engagedUnit = null;
                } else if ((input & 0x551e) != 0 && (input & Unit.direction) == 0) {
                    Unit.velocityX = input;
                    Unit.subPhase = 2;
                }
                break;
            case 2:
                if (actor.sprite.checkFinished()) {
                    int targetIndex = 0;
                    int currentIndex = 0;
                    for (int k = 0; k < Unit.flagMasks.length; k++) {
                        // If velocityX has bits from several masks, the last matching index wins.
                        if ((Unit.flagMasks[k] & Unit.velocityX) != 0) targetIndex = k;
                        if ((Unit.flagMasks[k] & Unit.direction) != 0) currentIndex = k;
                    }
                    Unit.setInput(Unit.velocityX);
                    Unit.setSubPhase(3, actor, true);
                    Unit.engagedUnit.stats[16] = Unit.direction;
                    actor.sprite.frame = currentIndex;
                    int spec = Game.findTable(Unit.engagedUnit.stats[3], 29);
                    int frameId = Game.specTable[spec][1] + 4;
                    Unit.applyAnimFrame(Unit.engagedUnit, frameId);
                    Unit.engagedUnit.sprite.frame = currentIndex;
                    // turning wraps past the last direction, so aim one full cycle further
                    if (targetIndex <= currentIndex)
                        Unit.velocityX = targetIndex + 8;
                    else Unit.velocityX = targetIndex;
                }
                break;
            case 3:
                // Cases 1 and 3 both clear engagedUnit after endUpdate; the earlier cases rely on it
                // being non-null.
                if (actor.sprite.frame >= Unit.velocityX) {
                    Unit.setSubPhase(4, actor, true);
                    int spec = Game.findTable(Unit.engagedUnit.stats[3], 29);
                    short frameId = Game.specTable[spec][3];
                    Unit.handleInput(15, Unit.engagedUnit);
                    Unit.spawnHit(Unit.engagedUnit, frameId, 30, Unit.direction);
                    Unit.endUpdate();
                    Unit.engagedUnit = null;
                }
                break;
            case 4:
                if (actor.sprite.checkFinished()) Unit.queueAction(0, actor);
                break;
        }
    }

    private static boolean tryAttachPiece(Unit actor, Unit[] actors, int count) {
        if ((Unit.flags & 0x100) == 0) return false;
        int spec = -1;
        Unit target = null;
        short frameId = 0;
        int boxX = (actor.sprite.x >> 14) - Unit.offsetX - 16;
        int boxY = (actor.sprite.y >> 14) - Unit.offsetY - 16;
        int boxW = Unit.width + 32;
        int boxH = Unit.height + 32;
        boolean altMode = Game.mode == 2;
        for (int idx = 0; idx < count; idx++) {
            // Only kind 5 actors qualify; stats[14] values 6, 7, 8, 11, 13, 14, and 5 with
            // stats[15] equal to 2, are skipped.
            if (actors[idx].kind != 5) continue;
            boolean eligible = true;
            if (actors[idx].stats[14] == 5 && actors[idx].stats[15] == 2)
                eligible = false;
            else if (actors[idx].stats[14] == 7 || actors[idx].stats[14] == 13 || actors[idx].stats[14] == 8 || actors[idx].stats[14] == 6 || actors[idx].stats[14] == 11 || actors[idx].stats[14] == 14) eligible = false;
            if (!eligible) continue;
            int type = actors[idx].stats[3];
            spec = Game.findTable(type, 29);
            if (spec < 0) continue;
            if (!Unit.isFacing(actor, actors[idx])) continue;
            // The actor's box is grown by 16 px on every side and tested against the piece's
            // offset box for the mode, centred vertically by half its height. The first match in
            // array order wins.
            if (Game.intersects(boxX, boxY, boxW, boxH, (actors[idx].sprite.x >> 14) + Game.unitBoxes[type][(altMode ? 1 : 0)][0], (actors[idx].sprite.y >> 14) + Game.unitBoxes[type][(altMode ? 1 : 0)][1] + (Game.unitBoxes[type][(altMode ? 1 : 0)][3] >> 1), Game.unitBoxes[type][(altMode ? 1 : 0)][2], Game.unitBoxes[type][(altMode ? 1 : 0)][3])) {
                target = actors[idx];
                break;
            }
        }
        // spec still belongs to target only because the loop breaks at once after the match.
        if (target != null) {
            Unit.beginUpdate();
            target.stats[14] = 2;
            target.stats[15] = 0;
            Unit.engagedUnit = target;
            Game.setUnitState(target, 1);
            // setX is given pixels while y is copied in raw fixed point.
            target.sprite.setX((actor.sprite.x >> 14) + 1);
            target.sprite.y = actor.sprite.y;
            target.stats[16] = Unit.direction;
            frameId = Game.specTable[spec][9];
            Unit.applyAnimFrame(target, frameId);
            Unit.reset();
            return true;
        }
        return false;
    }

    /*
     * An actor with its sprite and stats, together with the shared state that drives
     * actor animation, movement and hit handling.
     */
    /**
     * The current subPhase is passed on unchanged along with the new value.
     */
    static void queueAction(int newPhase, Unit unit) {
        changeState(newPhase, subPhase, unit);
    }

    static void setSubPhase(int newSubPhase, Unit unit) {
        setSubPhase(newSubPhase, unit, true);
    }

    /**
     * When the third parameter is true, the sprite picks its sequence again at once; when false,
     * only subPhase changes.
     */
    private static void setSubPhase(int newSubPhase, Unit unit, boolean refresh) {
        subPhase = newSubPhase;
        if (refresh) {
            updateSpriteFrame(unit.sprite, -1);
        }
    }

    /**
     * Every call re-anchors at the hero's current position and restarts from frame 0.
     */
    static void setInput(int keys) {
        walkLevel = 0;
        anchorX = Game.player.sprite.x;
        anchorY = Game.player.sprite.y;
        // The four values are pairs of direction keys: 1290 = 0x0408|0x0102, 4370 = 0x1010|0x0102,
        // 17420 = 0x4004|0x0408, 20500 = 0x4004|0x1010. For a pair, direction keeps a single key.
        // It flips to the opposite key only if it shares no bit with the pair; for example, 0x4004
        // against 1290 becomes 0x0102. The recursive call then ends, because a single key is never
        // one of these four values.
        if (keys == 1290 || keys == 4370 || keys == 17420 || keys == 20500) {
            if ((Unit.direction & keys) == 0)
                cycleInput(); // reverse direction
        } else
            direction = keys;
        // This is set after any reversal, so a pair keeps its combined value here even though the
        // reversal call first stored a single key.
        moveDirection = keys;
    }

    /**
     * Only phases 0 and 2 use this; without a stage offset the result is just base + offset.
     */
    private static int offsetByStage(int offset, int mode, int base) {
        int index = base + offset;
        if (Game.isSpecialStage())
            index = Game.stageOffset(index, base, mode, stage);
        return index;
    }

    /**
     * Frames past heroSheets[0]'s count are re-based into heroSheets[1] and shifted by the stage's block
     * start, matching the fetch path in updateSpriteFrame. For example, with 100 frames in
     * heroSheets[0], frame 105 in stage 3 becomes 5 + 146 = 151.
     */
    static void placeSprite(Unit actor, int frame, int loops) {
        int firstCount = heroSheets[0].frameCounts.length;
        if (frame < firstCount)
            actor.sprite.sheet = heroSheets[0];
        else
        {
            actor.sprite.sheet = heroSheets[1];
            frame -= firstCount;
            // Stages other than 1, 3 and 4 use the re-based frame as it is.
            switch (stage)
            {
                case 1:
                    frame += 264;
                    break;
                case 3:
                    frame += 146;
                    break;
                case 4:
                    frame += 402;
                    break;
            }
        }
        actor.sprite.resetTo(frame, loops);
    }

    static void updateSprite(AnimatedSprite sprite) {
        updateSpriteFrame(sprite, -1);
    }

    /**
     * Chooses the animation sequence for the current direction, phase and subPhase and
     * applies it to the sprite; a non-negative offset is added to the direction index
     * instead of the phase-specific offset.
     */
    private static void updateSpriteFrame(AnimatedSprite sprite, int offset) {
        // Direction index: 0x0102 gives 0, 0x4004 gives 1, 0x0408 gives 2 and 0x1010 gives 3. Any
        // other value leaves 0.
        int index = 0;
        switch (direction)
        {
            case 0x0102:
                index = 0;
                break;
            case 0x0408:
                index = 2;
                break;
            case 0x4004:
                index = 1;
                break;
            case 0x1010:
                index = 3;
                break;
        }
        switch (phase)
        {
            // Phases 10 and 16 shift the index down by two, so it can be -2 or -1 before the phase
            // offset is added.
            case 10:
            case 16:
                index -= 2;
                break;
        }
        TileMapRenderer oldSprite = sprite.sheet;
        // With fetch = 1, the sheet is taken from heroSheets and the stage block offset is added after
        // the switch. With fetch = 0, heroSheets[0] is used and the index stays as it is.
        int fetch = 1;
        int loops = -1;
        // A non-negative offset skips all phase handling and always goes through heroSheets[0].
        if (offset >= 0) {
            fetch = 0;
            index += offset;
        } else {
            switch (phase)
            {
                case 0:
                    index = offsetByStage(0, phase, index);
                    break;
                case 1:
                    index += 4;
                    break;
                case 2:
                    index = offsetByStage(8, phase, index);
                    break;
                case 3:
                    index += 12;
                    break;
                case 6:
                    fetch = 0;
                    switch (subPhase) {
                        case 0:
                            break;
                        case 1:
                            index += 187;
                            break;
                        case 2:
                        case 3:
                            index += 196;
                            break;
                        case 4:
                            index += 191;
                            break;
                        case 5:
                            index += 196;
                            break;
                        case 6:
                            index += 200;
                            break;
                        case 7:
                            index += 204;
                            break;
                    }
                    break;
                case 7: {
                    // counts the filled slots before the current subPhase
                    int column = 11;
                    int filledCount = 0;
                    int step = 0;
                    while (step < subPhase) {
                        // This needs currentMove >= 0 and row entries up to column 10 + subPhase. For
                        // example, subPhase 3 checks columns 11, 12 and 13; if two of them hold
                        // values >= 0, filledCount is 2.
                        if (Game.hitboxes[stage][currentMove][column] > -1)
                            ++filledCount;
                        ++column;
                        ++step;
                    }
                    // Stages outside 0..6 leave the index unchanged.
                    switch (stage)
                    {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            // Each filled slot before the subPhase adds a block of four sequences,
                            // one per direction index. For example, currentMove 0 with combo 0 and
                            // filledCount 2 gives index + 26 + 8.
                            if (currentMove == 0) {
                                switch (combo)
                                {
                                    case 0:
                                        index += 26 + (filledCount << 2);
                                        break;
                                    case 1:
                                        index += 38 + (filledCount << 2);
                                        break;
                                    case 2:
                                        index += 50 + (filledCount << 2);
                                        break;
                                    // A combo other than 1 or 2 uses the combo 0 block.
                                    default:
                                        index += 26 + (filledCount << 2);
                                        break;
                                }
                            } else if (currentMove == 4)
                                index += 62 + (filledCount << 2);
                            else if (currentMove == 1)
                                index += 78 + (filledCount << 2);
                            else if (currentMove == 2)
                                index += 90 + (filledCount << 2);
                            else if (currentMove == 3)
                                index += 102 + (filledCount << 2);
                            else if (currentMove == 5)
                                index += 94 + (filledCount << 2);
                            else if (currentMove == 7) {
                                // Slots 7 and 8 use two-sequence blocks (filledCount << 1).
                                // Subtracting two maps direction indices 2 and 3 onto 0 and 1.
                                index -= 2;
                                index += 66 + (filledCount << 1);
                            } else if (currentMove == 8) {
                                index -= 2;
                                index += 72 + (filledCount << 1);
                            } else
                                index += 0 + (filledCount << 2);
                            break;
                    }
                    break;
                }
                case 9: {
                    fetch = 0;
                    switch (subPhase)
                    {
                        case 1:
                        case 3:
                        case 8:
                        case 9:
                        case 7:
                        default:
                            break;
                        case 2:
                            index += 4;
                            break;
                        case 4:
                            index += 8;
                            break;
                        case 5:
                            index += 12;
                            break;
                        case 6:
                            index += 16;
                            break;
                    }
                    break;
                }
                case 10:
                    fetch = 0;
                    switch (subPhase) {
                        case 0:
                            index += 50;
                            break;
                        case 1:
                            index += 52;
                            break;
                        case 2:
                            index += 52;
                            break;
                        case 3:
                            index += 54;
                            break;
                        case 4:
                            index += 36;
                            break;
                        case 5:
                            index += 38;
                            break;
                        case 6:
                            index += 40;
                            break;
                        case 7:
                            index += 128;
                            break;
                        case 8:
                            index += 52;
                            break;
                        case 9:
                            index += 38;
                            break;
                    }
                    break;
                case 11:
                    index = Game.resolveFrame(index, stage, subPhase);
                    break;
                case 12: {
                    // The row comes from stat 3. In the entries below, a negative table value
                    // keeps the current sequence, so with an unchanged sheet the reset at the end
                    // is skipped.
                    int row = Game.findTable(engagedUnit.stats[3], 12);
                    fetch = 0;
                    switch (subPhase) {
                        case 0:
                            index += Game.actionParams[row][10];
                            break;
                        case 1:
                        case 3:
                        case 5:
                            if (Game.actionParams[row][12] < 0)
                                index = sprite.sequence;
                            else
                                index += Game.actionParams[row][12];
                            break;
                        case 2:
                            // frameIndex selects the combo step within the row.
                            if (Game.actionData[row][frameIndex][1] < 0)
                                index = sprite.sequence;
                            else
                                index += Game.actionData[row][frameIndex][1];
                            break;
                        case 4:
                        case 6:
                            if (Game.actionData[row][0][1] < 0)
                                index = sprite.sequence;
                            else
                                index += Game.actionData[row][0][1];
                            break;
                        case 7:
                            short[] offsets;
                            if ((offsets = Game.actionParams[row])[14] < 0)
                                index = sprite.sequence;
                            else
                                index += offsets[14];
                            break;
                        case 8:
                            index += Game.actionParams[row][13];
                            break;
                        // Sub-phases outside 0..8 fall back to the fetch path with the plain
                        // direction index.
                        default:
                            fetch = 1;
                            break;
                    }
                    break;
                }
                case 13:
                    fetch = 0;
                    switch (subPhase) {
                        case 0:
                            index += 97;
                            break;
                        case 1:
                            index += 20;
                            break;
                        case 2:
                            index += 97;
                            break;
                        // Only subPhase 3 goes back to the fetch path, so it also gets the stage
                        // block offset.
                        case 3:
                            index += 130;
                            fetch = 1;
                            break;
                    }
                    break;
                case 14:
                    fetch = 0;
                    index += 97;
                    break;
                case 16:
                    fetch = 0;
                    switch (subPhase) {
                        case 0:
                            index += 226;
                            break;
                    }
                    break;
                case 17:
                    fetch = 0;
                    switch (subPhase) {
                        case 0:
                            index += 120;
                            break;
                        case 1:
                            index += 124;
                            break;
                        case 2:
                            index += 120;
                            break;
                    }
                    break;
                case 18:
                    index = Game.resolveAltFrame(index, stage, subPhase);
                    break;
                case 19:
                    index += 106;
                    break;
                case 20:
                    fetch = 0;
                    switch (animationStep) {
                        case 0:
                            switch (sequenceState) {
                                case 0:
                                    index += 4;
                                    break;
                                case 1:
                                    index += 89;
                                    break;
                                case 2:
                                case 5:
                                    index += 141;
                                    break;
                                case 3:
                                    index += 93;
                                    break;
                                case 4:
                                    index += 157;
                                    break;
                            }
                            break;
                        case 1:
                            // With effect type 80, sequenceState sets the index outright to 161..165,
                            // dropping the direction. Other sequenceState values keep it.
                            switch (Game.units[sequenceUnitIndex].kind) {
                                case 80:
                                    switch (sequenceState) {
                                        case 1:
                                            index = 161;
                                            break;
                                        case 2:
                                            index = 162;
                                            break;
                                        case 3:
                                            index = 163;
                                            break;
                                        case 4:
                                            index = 164;
                                            break;
                                        case 5:
                                            index = 165;
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                    }
                    break;
                case 21: {
                    fetch = 0;
                    switch (subPhase)
                    {
                        case 0:
                            index += 4;
                            break;
                        case 1:
                            index += 89;
                            break;
                        case 2:
                            index += 93;
                            break;
                        case 3:
                            index += 141;
                            break;
                        case 4:
                            index += 145;
                            break;
                        case 5:
                            index += 149;
                            break;
                        case 6:
                            index += 153;
                            break;
                        case 7:
                            index += 157;
                            break;
                    }
                    break;
                }
                case 22: {
                    fetch = 0;
                    if (Game.mode == 2)
                    {
                        switch (subPhase)
                        {
                            case 0:
                                index += 4;
                                break;
                            case 1:
                                index += 4;
                                break;
                        }
                    } else {
                        switch (subPhase)
                        {
                            case 1:
                                index += 4;
                                break;
                        }
                    }
                    // loops is 0 only on track 0 with subPhase 0; every other case passes -1
                    // to resetTo.
                    if (Game.mode == 0)
                    {
                        switch (subPhase)
                        {
                            case 0:
                                loops = 0;
                                break;
                        }
                    } else
                        loops = -1;
                    break;
                }
                case 23:
                    index += 130;
                    break;
                case 24: {
                    fetch = 0;
                    int row = Game.findTable(engagedUnit.stats[3], 29);
                    switch (subPhase) {
                        case 0:
                            index += Game.actionParams[row][10];
                            break;
                        case 1:
                            index += Game.actionParams[row][12];
                            break;
                        case 3:
                            // subPhase 3 sets the index outright, so the direction is dropped here.
                            index = 4 + Game.actionParams[row][12];
                            break;
                        case 4:
                            index += Game.actionParams[row][13];
                            break;
                    }
                    break;
                }
                case 25: {
                    fetch = 0;
                    switch (subPhase)
                    {
                        case 0:
                        case 5:
                        default:
                            break;
                        case 1:
                        case 6:
                            index += 4;
                            break;
                        case 2:
                        case 7:
                            index += 8;
                            break;
                        case 3:
                        case 8:
                        case 9:
                            index += 12;
                            break;
                        case 4:
                            index += 16;
                            break;
                    }
                    break;
                }
                case 26:
                    fetch = 0;
                    index += 216;
                    break;
            }
        }
        // This is cleared on every call; only the fetch path below can set it again.
        overlayFrame = -1;
        if (fetch != 0) {
            // Called with the index before the stage block offset is added.
            updateQueuedAction(index);
            sprite.sheet = heroSheets[stageSheetSlots[stage]];
            // These are the same stage block offsets as in placeSprite.
            switch (stage)
            {
                case 1:
                    index += 264;
                    break;
                case 3:
                    index += 146;
                    break;
                case 4:
                    index += 402;
                    break;
            }
        } else
            sprite.sheet = heroSheets[0];
        // The sprite is reset only when the sequence or the sheet changes, so calling this every
        // tick does not restart the animation.
        if (index != sprite.sequence || oldSprite != sprite.sheet) {
            // An index past the sheet's sequence table leaves the sprite as it is.
            if (sprite.sheet == null || index < sprite.sheet.animFirstCell.length)
                sprite.resetTo(index, loops);
        }
    }

    static void updateQueuedAction(int index) {
        // Indices below 26 leave overlayFrame at -1. For example, index 30 in stage 1 gives 30 - 26 + 200
        // = 204.
        if (index >= 26) {
            overlayFrame = index - 26;
            switch (stage)
            {
                case 1:
                    overlayFrame += 200;
                    break;
                case 3:
                    overlayFrame += 116;
                    break;
                case 4:
                    overlayFrame += 296;
                    break;
            }
        }
    }

    static void reset() {
        walkLevel = 0;
        heroSpeed = 0;
        speedDecay = 0;
    }

    private static void initPhase() {
        // This uses the same 14-bit fixed point as sprite coordinates.
        heroSpeed = levelSpeeds[walkLevel] << 14;
    }

    static void setPhase(int value) {
        heroSpeed = value;
    }

    private static boolean overlapsTiles(Unit actor) {
        // Sprite coordinates carry 14 fractional bits; shifting by 14 gives the pixel position
        // used by checkArea.
        return Game.checkArea((actor.sprite.x >> 14) - offsetX, (actor.sprite.y >> 14) - offsetY, width, height, collisionMask);
    }

    private static boolean isPointInBounds(int x, int y) {
        // Unlike the other checks, x and y here are already pixels and are not shifted.
        return Game.checkArea(x - offsetX, y - offsetY, width, height, collisionMask);
    }

    private static boolean overlapsTilesIn(Unit actor, int mask) {
        return Game.checkArea((actor.sprite.x >> 14) - offsetX, (actor.sprite.y >> 14) - offsetY, width, height, mask);
    }

    /** Checks the edge of the actor's box that faces the given direction keys. */
    private static boolean tryMoveDirection(Unit actor, int direction, int mask, int moveSpeed, boolean checkEnd) {
        int x = (actor.sprite.x >> 14) - offsetX;
        int y = (actor.sprite.y >> 14) - offsetY;
        // The keys are checked in this order, so for a pair the 0x0408 or 0x1010 edge wins; for
        // example, 1290 tests only the 0x0408 edge. 0x0408 and 0x0102 test the near edge with a
        // negative speed, while 0x1010 and 0x4004 test the far edge (x + width - 1 or y + height -
        // 1) with a positive speed.
        if ((direction & 0x0408) != 0) {
            return Game.checkEdge(x, y, height, -moveSpeed, 0x0408, mask, checkEnd);
        } else if ((direction & 0x1010) != 0) {
            return Game.checkEdge(x + width - 1, y, height, moveSpeed, 0x1010, mask, checkEnd);
        } else if ((direction & 0x0102) != 0) {
            return Game.checkEdge(x, y, width, -moveSpeed, 0x0102, mask, checkEnd);
        } else if ((direction & 0x4004) != 0) {
            return Game.checkEdge(x, y + height - 1, width, moveSpeed, 0x4004, mask, checkEnd);
        }
        // A value with none of these bits reports false.
        return false;
    }

    private static int resolveMovement(Unit actor, int moveMask, boolean checkStart) {
        boolean movable = true;
        // Phases 6, 10 and 22 never move. Phase 9 stays still on track 0, phase 21 with subPhase 7,
        // and phase 25 while paused.
        switch (phase) {
            case 6:
            case 10:
            case 22:
                movable = false;
                break;
            case 9:
                if (Game.mode == 0)
                    movable = false;
                break;
            case 21:
                if (subPhase == 7)
                    movable = false;
                break;
            case 25:
                movable = !paused;
                break;
        }
        int moveResult = 0;
        if (movable) {
            moveResult = Game.snapUnit(actor, offsetX, offsetY, width, height, moveMask, collisionMask, checkStart);
        } else if (checkStart && phase == 10) {
            int currentX = actor.sprite.x;
            int currentY = actor.sprite.y;
            int offX = offsetX;
            int offY = offsetY;
            int h = height;
            if (subPhase == 5 || subPhase == 9 || subPhase == 4) {
                offX = 0;
                offY = 0;
                // With 0x1010, the box's left edge lies one width left of the sprite x.
                if ((direction & 0x1010) != 0)
                    offX = width;
            } else if (subPhase == 1 || subPhase == 8 || subPhase == 0 || subPhase == 7 || subPhase == 2) {
                // The box starts 16 pixels below the sprite y and is 16 pixels shorter.
                offY = -16;
                h -= 16;
            }
            Game.checkArea((actor.sprite.x >> 14) - offX, (actor.sprite.y >> 14) - offY, width, h, collisionMask);
            moveResult = Game.snapUnit(actor, offX, offY, width, h, moveMask, collisionMask, checkStart);
            Game.checkArea((actor.sprite.x >> 14) - offX, (actor.sprite.y >> 14) - offY, width, h, collisionMask);
            // Only a real change of position restarts the move. subPhase is saved first so it can be
            // put back when tryMoveStep succeeds.
            if (actor.sprite.x != currentX || actor.sprite.y != currentY) {
                int savedSubPhase = Unit.subPhase;
                startMove(actor);
                if (tryMoveStep(actor)) {
                    setSubPhase(savedSubPhase, actor, true);
                }
            }
        }
        return moveResult;
    }

    private static void cycleInput() {
        setInput(oppositeKey(direction));
    }

    /**
     * Values other than the four single keys are returned unchanged, so a pair has no opposite
     * here.
     */
    private static int oppositeKey(int key) {
        switch (key)
        {
            case 0x0102:
                key = 0x4004;
                break;
            case 0x0408:
                key = 0x1010;
                break;
            case 0x1010:
                key = 0x0408;
                break;
            case 0x4004:
                key = 0x0102;
                break;
        }
        return key;
    }

    /** Moves the actor down one tile at a time while the check holds, then sets it to the ground height. */
    private static void slideToFreeCell(Unit actor, int offX, int offY, int w, int h, int mask) {
        // This loop has no upper bound and ends only once hasNoFloor reports false. Each pass adds 4
        // << 16 to y, which is 16 pixels after the 14-bit shift.
        int free = !Game.hasNoFloor(actor, offX, offY, w, h, mask) ? 1 : 0;
        while (free == 0) {
            if ((free = !Game.hasNoFloor(actor, offX, offY, w, h, mask) ? 1 : 0) == 0)
                actor.sprite.y += 4 << 16;
        }
        // groundY takes pixel coordinates, shifted down from the fixed-point values.
        int groundY = Game.tileTop(actor.sprite.x >> 14, actor.sprite.y >> 14);
        actor.sprite.setY(groundY);
    }

    private static boolean isOnPassableTile(AnimatedSprite sprite) {
        return Game.isPit(sprite.x >> 14, sprite.y >> 14);
    }

    private static void damageHero(Unit hero, Unit attacker, int damage, int hitDirection, int hitType, int reaction) {
        // Nothing below runs unless the timer value for elapsed exceeds 1000; stage 1 with
        // hasOverlay never gets past this.
        boolean vulnerable = Game.timerValue(elapsed) > 1000;
        if (Game.hasOverlay && stage == 1)
            vulnerable = false;
        // Flag 0x0200 cuts damage by 20% using integer division; for example, 37 becomes 37 - 740
        // / 100 = 30.
        if ((flags & 0x0200) != 0) {
            damage -= (damage * 20) / 100;
        }
        if (vulnerable) {
            boolean retaliation = false;
            boolean continueHit = false;
            if (stage == 0 || stage == 2 || stage == 6) {
                // 0x8c6009 has bits 0, 3, 13, 14, 18, 19 and 23 set, so only those phases can
                // retaliate.
                if (hitDirection == Game.oppositeDirection(direction) && (0x8c6009 & (1 << phase)) != 0) {
                    if (hitType != 13) {
                        retaliation = true;
                        // This runs before the phase checks below, which read phase again.
                        if (phase == 0 || phase == 3)
                            queueAction(23, Game.player);
                        // Reaction 1 zeroes the damage but lets the hit continue below.
                        if (reaction == 1) {
                            continueHit = true;
                            damage = 0;
                        }
                        Game.playSound(18);
                    }
                }
            }
            // A retaliation stops here unless the reaction was 1.
            if (!retaliation || continueHit) {
                // In these sub-phases of phase 21, the damage is only recorded in attackCount and the
                // method returns.
                if (phase == 21 && (subPhase == 5 || subPhase == 7 || subPhase == 4 || subPhase == 6)) {
                    attackCount = damage;
                    return;
                }
                if (phase == 11 || phase == 18)
                    Game.clearActor(hero);
                else if (phase == 21)
                    releaseActiveUnit(hero);
                // Hit type 6 always takes the reaction 2 outcome.
                if (hitType == 6)
                    reaction = 2;
                altDirection = direction;
                if (Game.mode == 0) {
                    resumePhase = 0;
                    // On track 0, phases not listed here take no damage.
                    switch (phase) {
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
                            switch (hitType) {
                                case 6:
                                case 11:
                                case 13:
                                    // These hit types turn the hero to face the hit before the
                                    // damage is applied.
                                    direction = Game.oppositeDirection(hitDirection);
                                    break;
                            }
                            // Damage is shifted into the same 14-bit fixed point as the stat.
                            adjustStat(hero, 0, -damage << 14);
                            if (phase == 26 && damage > 0)
                                queueAction(6, hero);
                            else if (getStatValue(hero, 0) <= 0) {
                                queueAction(6, hero);
                            } else if (reaction == 1) {
                                if (retaliation)
                                    subPhase = 3;
                                else
                                    subPhase = 0;
                            } else if (reaction == 2) {
                                subPhase = 1;
                                resumePhase = 0;
                            } else if (reaction == 3) {
                                queueAction(26, hero);
                                Game.resetTimer(Unit.elapsed);
                            } else
                                subPhase = 2;
                            // phase is read again here, after the queueAction calls above.
                            if (phase != 6 && phase != 26) {
                                planAssist(hero, attacker, Game.unitList, Game.unitCount);
                                queueAction(13, hero);
                                // 0xb has bits 0, 1 and 3 set, so only sub-phases 0, 1 and 3 set the
                                // move timing.
                                if ((0xb & (1 << subPhase)) != 0)
                                {
                                    initMoveTiming(hero, hitDirection);
                                }
                                Game.resetTimer(Unit.elapsed);
                            }
                            // Signal 17 needs positive damage and no active effect 11.
                            if (damage > 0 && !Game.isActive(11))
                                Game.playSound(17);
                            break;
                    }
                } else if (Game.mode == 2)
                    applyOrder(hero, attacker, damage, hitDirection, hitType, reaction, retaliation);
                else if (Game.mode == 3) {
                    Game.sync();
                    applyOrder(hero, attacker, damage, hitDirection, hitType, reaction, retaliation);
                }
            }
        }
    }
}
