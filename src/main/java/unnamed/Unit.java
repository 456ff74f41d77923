package unnamed;

final class Unit
{
	AnimatedSprite animation;

	int id;

	int type;

	int cell;

	int[] stats;

	private static int poolCount = 0;

	private static AnimatedSprite[] spritePool;

	private static int scrollX;

	private static int scrollY;

	private static int scrollSpeed;

	static int selectedIndex = 0;

	static int selectedCount = 0;

	private static int[][] directionTable = {{8, 0, 1, 2, 5, 3, 8, 6, 8}, {8, 0, 3, 8, 2, 5, 8, 6, 8}, {8, 7, 0, 7, 3, 7, 3, 6, 8}};

	private static int[] stepSizes = {2, 1};

	private static int[][] typeTraits = {{5, 4, 0}, {2, 4, 7}, {2, 4, 7}, {2, 4, 7}, {2, 4, 7}, {0, 4, 0}, {0, 4, 0},
			{0, 4, 0}, {3, 0, 8}, {0, 4, 6}};

	private static int mapWidth;

	private static int mapHeight;

	private static int mapLeft;

	private static int mapTop;

	private static int mapRight;

	private static int mapBottom;

	private static int targetX;

	private static int targetY;

	private static int originX;

	private static int originY;

	private static int pathLength;

	private static int pathStep;

	private static int[] rangeSteps = {2, 3, 5};

	private static int[] barWidths = {140, 140, 140, 140};

	static final int[] slotOrder = {0, 1, 2, 3, 4};

	static final int[] actionGroups = {1, 0, 2, 0, 0, 0, 0, 5, 4, 6, 4, 4, 4, 4};

	static final int[] specialTypes = {3, 7};

	static final int[] unitWeights = {1, 1, 1, 1, 1, 1, 1};

	private static int[] directionKeys = {258, 1032, 16388, 4112};

	static int keyState = 0;

	static int lastKey = -1;

	static int currentKeyMask = 16388;

	static int previousKeyMask = 16388;

	private static int keyRepeat = 0;

	private static int keyDelay = 0;

	private static int heldKey = -1;

	private static boolean keysEnabled = true;

	static int menuIndex = 0;

	static int menuOffset = 0;

	static int menuSize = 0;

	private static int panelX;

	private static int panelY;

	private static int panelWidth;

	private static int panelHeight;

	private static int panelLines;

	static int gridWidth = 8;

	static int gridHeight = 8;

	static int gridOffsetX = 0;

	static int gridOffsetY = 0;

	static boolean gridVisible;

	static int selectedX = -1;

	static int turnNumber = 1;

	static int selectedY = -1;

	static int hoverIndex = -1;

	private static int lastSelected = -1;

	static int phase = 0;

	static TileMapRenderer[] iconSheets = new TileMapRenderer[3];

	private static byte[] flagBuffer = new byte[7];

	private static boolean animating = false;

	private static int animationTick = 0;

	static int cameraX;

	static int cameraY;

	static Unit activeUnit;

	private static int moveFromCell;

	private static int moveToCell;

	private static boolean moving = false;

	static int randomSeed = 9978;

	private static int attackTarget = -1;

	private static int attackTimer = 0;

	private static Unit targetUnit = null;

	private static int damageValue;

	static int effectFrame;

	private static int repeatKeyMask = 16388;

	static int messageId = -1;

	private static int dialogX;

	private static int dialogY;

	private static int dialogWidth;

	private static int dialogHeight;

	private static int dialogPage;

	private static int dialogPages;

	private static int dialogTimer;

	static int[] tileCosts;

	private static int pathCount;

	private static int pathStart = -1;

	private static int pathEnd = -1;

	private static int pathCost;

	private static int pathTarget = -1;

	private static Unit[][] unitGrid;

	private static int teamCount = 0;

	private static Unit[][] teamUnits;

	private static int[] teamSizes = new int[4];

	private static int currentTeam = -1;

	private static int infoX;

	private static int infoY;

	private static int infoWidth;

	private static int infoHeight;

	private static int statsX;

	private static int statsY;

	private static int statsWidth;

	private static int statsHeight;

	private static int statsRows;

	private static int shopIndex = 0;

	private static byte[][] teamFlags = new byte[3][45];

	private static int shopOffset = 0;

	private static int[] resources = new int[3];

	private static int tradeFrom = -1;

	private static int tradeTo = -1;

	private static short[][][] spawnTables;

	private static short[][][] dropTables;

	private static byte[] levelData;

	static TileMapRenderer[] unitSheets;

	static byte[] mapData;

	private static Unit[][] layerUnits;

	static Unit leaderUnit;

	private static boolean firstTurn = true;

	static Unit cursorUnit = null;

	private static int unitCount = 0;

	/**
	 * Builds a unit around an existing sprite, with id and type -1 and no stats, so growStats must
	 * not be called on it until stats is set.
	 */
	public Unit(AnimatedSprite sprite)
	{
		this.animation = sprite;
		this.id = -1;
		this.type = -1;
		this.stats = null;
		// cell index from the 14-bit fixed-point position: high byte x, low byte y
		this.cell = (sprite.x >> 14 << 8) + (sprite.y >> 14);
	}

	/**
	 * Sets up the sprite by type. Type 0 never reads stats; the other types that do set up a
	 * sprite read stats[4], stats[5] or stats[7], so stats must hold at least that many slots.
	 */
	public Unit(int id, int type, int x, int y, int[] stats)
	{
		this.id = id;
		this.type = type;
		this.stats = stats;
		this.animation = new AnimatedSprite(null, x, y, null);
		if (type < 10)
		{
			if (type == 0)
			{
				this.animation.reset(0);
				return;
			}
			if (type != 21)
			{
				this.animation.reset(this.stats[5]);
				return;
			}
		} else if (type < 22)
		{
			// For types 10 to 21 other than 18, a non-negative stats[4] selects the animation
			// through Game, otherwise stats[5] is used. Type 18 gets no animation setup.
			if (type != 64 && type != 65 && type != 18)
			{
				if (this.stats[4] >= 0)
				{
					Game.applyAnimation(this.animation, this.stats[4]);
					return;
				}
				this.animation.reset(this.stats[5]);
				return;
			}
		} else
		{
			if (type >= 80 && type <= 87)
			{
				this.animation.reset(this.stats[4]);
				return;
			}
			// prepareStats runs before stats[7] is read, so it sees the stats first. Types 22 to
			// 79 other than 23, and types above 87, get no setup.
			if (type == 23)
			{
				prepareStats(this.stats);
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
		if (this.animation != null)
		{
			if (this.animation.sprite != null)
			{
				if (flag)
				{
					this.animation.sprite.dispose();
				}
				// Cleared even when not disposed, so this unit no longer holds the sprite.
				this.animation.sprite = null;
			}
			this.animation = null;
		}
		this.stats = null;
	}

	/**
	 * A null renderer is ignored and the current sprite is kept.
	 */
	final void setTexture(TileMapRenderer tilemaprenderer)
	{
		if (this.animation != null)
		{
			if (tilemaprenderer != null)
			{
				this.animation.setSprite(tilemaprenderer);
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
