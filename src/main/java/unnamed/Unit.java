package unnamed;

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

	private static int frameTick;

	static int hudKind = 0;

	static int hudValue = 0;

	private static int[][] attackPatterns = {{8, 0, 1, 2, 5, 3, 8, 6, 8}, {8, 0, 3, 8, 2, 5, 8, 6, 8}, {8, 7, 0, 7, 3, 7, 3, 6, 8}};

	private static int[] speedTable = {2, 1};

	private static int[][] actionTable = {{5, 4, 0}, {2, 4, 7}, {2, 4, 7}, {2, 4, 7}, {2, 4, 7}, {0, 4, 0}, {0, 4, 0},
			{0, 4, 0}, {3, 0, 8}, {0, 4, 6}};

	private static int tickCounter;

	private static int bonusCounter;

	private static int aimX;

	private static int aimY;

	private static int jumpSpeedX;

	private static int jumpSpeedY;

	private static int rightSpeedX;

	private static int rightSpeedY;

	private static int jumpTargetX;

	private static int jumpTargetY;

	private static int offsetX;

	private static int baseX;

	private static int[] sizes = {2, 3, 5};

	/**
	 * initPhase shifts the chosen entry left by 14, so 140 becomes 2293760; startFrame must stay
	 * in 0..3.
	 */
	private static int[] delays = {140, 140, 140, 140};

	static final int[] sequence = {0, 1, 2, 3, 4};

	static final int[] actionCosts = {1, 0, 2, 0, 0, 0, 0, 5, 4, 6, 4, 4, 4, 4};

	static final int[] specialTypes = {3, 7};

	static final int[] flagTable = {1, 1, 1, 1, 1, 1, 1};

	/** Direction keys: 0x0102, 0x0408, 0x4004, 0x1010. */
	private static int[] flagMasks = {258, 1032, 16388, 4112};

	/** Current state of the controlled actor; selects the animation family. */
	static int phase = 0;

	/** Sub-state within {@link #phase}. */
	static int facing = -1;

	/** Player input key. */
	static int direction = 16388;

	static int defaultMask = 16388;

	private static int gauge = 0;

	private static int gaugeRate = 0;

	private static int heldSlot = -1;

	private static boolean scrollX = true;

	static int anchorX = 0;

	static int anchorY = 0;

	static int frameIndex2 = 0;

	private static int dragStartX;

	private static int dragStartY;

	private static int boxWidth;

	private static int accumulator;

	private static int currentX;

	/**
	 * Collision box size in pixels, the same units as a sprite coordinate shifted right by 14.
	 */
	static int width = 8;

	static int height = 8;

	/**
	 * Subtracted from the actor's pixel position to get the box's top-left corner.
	 */
	static int offsetX2 = 0;

	static int offsetY = 0;

	static boolean dirty;

	static int selectedIndex = -1;

	static int stage = 1;

	static int pendingAction2 = -1;

	static int activeSlot2 = -1;

	private static int lastAction = -1;

	static int flags = 0;

	static TileMapRenderer[] anchors = new TileMapRenderer[3];

	/**
	 * One entry per stage, so stage must stay in 0..6. The entry picks the anchors sheet used on
	 * the fetch path.
	 */
	private static byte[] chunk = new byte[7];

	private static boolean dirty2 = false;

	private static int combo = 0;

	static int timer;

	static int updateTimer;

	static Unit player;

	private static int frameIndex;

	private static int handle;

	private static boolean paused = false;

	static int limit = 9978;

	private static int pendingAction = -1;

	private static int hitTimer = 0;

	private static Unit lastTarget = null;

	private static int waitTicks;

	static int elapsed;

	private static int altDirection = 16388;

	static int alive = -1;

	private static int aimX2;

	private static int aimY2;

	private static int aimPower;

	private static int highScore;

	private static int accumulator2;

	private static int accelX;

	private static int accelY;

	static int[] clipRect;

	private static int lockIndex;

	private static int menuSlot = -1;

	private static int playSlot = -1;

	private static int pathCost;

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

	private static int cursorIndex2;

	private static int bonusTicks;

	private static int statStart;

	private static int statStep;

	private static int activeSlot;

	private static int cursor = 0;

	private static byte[][] buffers = new byte[3][45];

	private static int cursor2 = 0;

	private static int[] buffer2 = new int[3];

	private static int lastX = -1;

	private static int lastY = -1;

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
					Game.applyAnimation(this.sprite, this.stats[4]);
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
			// prepareStats runs before stats[7] is read, so it sees the stats first. Types 22 to
			// 79 other than 23, and types above 87, get no setup.
			if (kind == 23)
			{
				updateTrigger(this.stats);
				Game.loadResource(this.stats[7]);
			}
		}
	}

	/**
	 * The flag decides whether the sprite is disposed or only detached. Either way the references
	 * are cleared, so a second call does nothing. After release, setTexture is a no-op and
	 * growStats throws.
	 */
	final void release(boolean flag)
	{
		if (this.sprite != null)
		{
			if (this.sprite.sprite != null)
			{
				if (flag)
				{
					this.sprite.sprite.releaseAll();
				}
				// Cleared even when not disposed, so this unit no longer holds the sprite.
				this.sprite.sprite = null;
			}
			this.sprite = null;
		}
		this.stats = null;
	}

	/**
	 * A null renderer is ignored and the current sprite is kept.
	 */
	final void setTexture(TileMapRenderer tilemaprenderer)
	{
		if (this.sprite != null)
		{
			if (tilemaprenderer != null)
			{
				this.sprite.setSprite(tilemaprenderer);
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
}
