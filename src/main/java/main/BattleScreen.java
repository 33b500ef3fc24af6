package main;

import unnamed.SoundManager;
import unnamed.Viewport;

public final class BattleScreen
{

	protected static int[] commandIds;
	protected static int[] hitTimes;
	public BattleScreen(GameView display, Viewport viewport)
	{
		this.buffer = new SoundManager();
		this.selectedIndex = -1;
		// Field initializers run before this body, so bandRanges already holds its four rows and
		// enemyStatus gets four entries.
		this.enemyStatus = new byte[this.bandRanges.length];
		this.cellMarks = new byte[29];
		this.cellTypes = new byte[17];
		this.enemyData = new byte[24];
		// Must stay after cellTypes is assigned, since its length (17) sizes cellHighlights.
		this.cellHighlights = new byte[this.cellTypes.length];
		// Sized from static arrays shared by all instances, so each of these three gets four
		// entries.
		this.aLevels = new byte[flagsA.length];
		this.bLevels = new byte[armorIds.length];
		this.cLevels = new byte[coinCounts.length];
		this.countdownMax = 20;
		this.cellFlags = new byte[6][3];
		this.deployGrid = new byte[4][2];
		this.leftCells = new byte[2];
		this.reserveCursor = new byte[2];
		this.moveSpeed = 3;
		this.gridA = new byte[3][3];
		this.drawPile = new byte[3][2];
		this.countsA = new byte[2];
		this.countsB = new byte[2];
		this.holdTimer2 = 0;
		this.dialogChoice = (byte)0;
		this.lastAction = -1;
		this.levelStartIndex = 16;
		this.lastCursorPos = new byte[2];
		this.activeBuffs = new byte[7];
		this.display = display;
		this.renderer = new StateMachine(this);
		this.canvas = viewport;
		this.canvas.initBounds(0, 0, 496, 320);
		this.canvas.width = 240;
		this.canvas.height = 320;
		this.canvas.setPosition(0, 0);
		this.canvas.resetOffset(0, 0);
		// Runs last because the state change uses buffer, display and enemyStatus, which must
		// already be assigned. State 0 selects no track.
		this.setState((byte)0);
		display.refresh();
		return;
	}

	private void setState(byte state)
	{
		this.state = state;
		// Every state change restarts the timer, including a change to the same state.
		this.timer = 0;
		BattleScreen screen = this;
		switch(this.state)
		{
		case 3:
			screen.buffer.clear();
			break;
		case 4:
		case 5:
		case 6:
			screen.playMusic((byte)0);
			break;
		case 10:
			// Track number follows the campaign stage, offset by two: stage 0 plays track 2 and
			// stage 1 plays track 3.
			screen.playMusic((byte)(campaignStage + 2));
			break;
		case 12:
			screen.playMusic((byte)1);
			break;
		}
		// Called for every state after any music starts and before a style is drawn for state 3.
		unnamed.Collision.reset();
		if(this.state == 3)
		{
			if(this.enemyStatus[0] == 2)
			{
				this.display.activeStyle = this.display.styles[unnamed.Collision.nextInt(this.display.styles.length)];
				return;
			}
			// The drawn index is used directly, so styles needs an entry for every value
			// nextInt(8) can return.
			this.display.activeStyle = this.display.styles[unnamed.Collision.nextInt(8)];
		}
	}

	// Starts the track when it changed or when no player is loaded.
	private void playMusic(byte music)
	{
		// currentMusic starts at 0, so the first request for track 0 plays only while no player is
		// loaded.
		if(music != this.currentMusic || music == this.currentMusic && this.buffer.player == null)
		{
			// Recorded even when volume is 0, so a later request for the same track starts it only
			// if the player is null.
			this.currentMusic = music;
			if(this.buffer.volume > 0)
			{
				// append(byte) writes the decimal value after a fixed "0": track 3 gives
				// "/sound/03.mid" and track 12 gives "/sound/012.mid".
				this.buffer.play(new StringBuffer().append("/sound/0").append(music).append(".mid").toString());
			}
		}
	}

	protected GameView display;
	protected Viewport canvas;
	protected SoundManager buffer;
	protected byte state;
	private byte previousSoundId;
	protected byte actionDelay;
	protected short timer;
	public static byte mode2;
	private byte pendingSoundId;
	protected BattleData activeSlot;
	private boolean active;
	private byte[] bitBuffer;
	protected byte[] extraBytes;
	protected byte selectedIndex;
	protected boolean canMove;
	protected boolean canJump;
	private boolean dirty;
	protected static boolean enabled;
	protected static byte lastKey;
	private byte bonusA;
	private byte bonusB;
	/**
	 * Four contiguous inclusive ranges covering 0 to 28, which matches the 29 entries of
	 * cellMarks.
	 */
	protected final byte[][] bandRanges = {
			{0, 7}, {8, 14}, {15, 22}, {23, 28}
	};
	protected byte[] enemyStatus;
	protected byte[] cellMarks;
	protected byte[] cellTypes;
	protected byte[] enemyData;
	protected static byte[] flagsA = new byte[4];
	protected static byte[] armorIds = new byte[4];
	protected static byte[] coinCounts = new byte[4];
	protected static byte flagA = -1;
	protected static byte armorCode = -1;
	protected static byte flagC = -1;
	protected byte[] cellHighlights;
	protected byte[] aLevels;
	protected byte[] bLevels;
	protected byte[] cLevels;
	protected int[][] cooldowns;
	protected int countdownMax;
	private byte animFrame;
	private byte currentMusic;
	private byte introPhase;
	protected int bonusTimer;
	protected byte hitPoints;
	private int cameraX;
	protected int cameraY;
	protected boolean animating;
	protected int cursorX;
	protected int cursorStep;
	protected byte colIndex;
	protected byte cellOffsetX;
	protected byte[][] gridLayout = {
			{0, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5}
	};
	protected byte cellOffsetY;
	protected byte focus;

	byte[] navKeys = {
			(byte) 8, (byte) 9, (byte) 10, (byte) 11
	};
	protected byte animStep;
	protected byte bodyState;
	protected byte bulletCount;
	protected byte bulletSpeed;
	protected byte enemyCount;
	protected byte blinkTimer2;
	protected byte bottom;
	protected byte fireCooldown;
	protected byte gridRow;
	protected byte gridSubState;
	protected byte deathTimer;
	protected byte columnSpan;
	protected byte comboCount;
	protected byte armor;
	private byte[] menuOrder = {8, 9, 0, 1, 3, 6, 2};
	protected byte[][] cellFlags;
	protected byte[][] deployGrid;
	protected byte[] leftCells;
	protected byte[] reserveCursor;
	protected byte dragState;
	protected byte dropState;
	protected int dragX;
	protected int dragY;
	private int destX;
	private int destY;
	private int moveStepsX;
	private int moveStepsY;
	private byte moveDirX;
	private byte moveDirY;
	private int moveSpeed;
	protected byte[] dropTarget;
	protected byte[][] gridA;
	protected byte[][] drawPile;
	protected byte[] countsA;
	protected byte[] countsB;
	protected byte counterD;
	int holdTimer2;
	private boolean animating2;
	private boolean dialogFlag;
	private final byte[] jumpTable = {
			(byte) 21, (byte) 11
	};
	private byte dialogChoice;
	protected byte lastAction;
	protected byte anchorX;
	protected byte anchorY;
	protected byte blinkTimer;
	/**
	 * Three groups of four pairs each.
	 */
	protected static short[][][] gridSizes = {
			{{11, 1}, {11, 1}, {11, 1}, {11, 1}
			}, {{2, 2}, {3, 2}, {2, 3}, {3, 3}
			}, {{11, 1}, {11, 1}, {11, 2}, {11, 3}
			}
	};
	protected static byte mode;
	private static int globalCounter;
	private byte endFlag;
	protected boolean confirmed;
	protected byte fadeLevel;
	private byte holdTimer;
	protected boolean blocked;
	private int dialogIndex;
	protected String dialogText;
	int levelFlags;
	byte cursorFlagA;
	byte keyDelay;
	byte cursorFlagB;
	byte keyLatch;
	public static byte nextState;
	protected int commandStep;
	protected static byte phase;
	protected static int elapsed;
	protected static byte repeatCount;
	private int frameTick;
	protected byte pendingCount;
	private boolean finished;
	private static byte soundLevel;
	private static int retryTimer;
	protected byte[][] bonusGrid;
	protected int[][] frameLayouts;
	protected static short[][] blockGrid = new short[9][5];
	protected static byte[] stepCounts = new byte[2];
	protected static byte[] stepTimes = new byte[2];
	protected static byte[] stepFlags = new byte[2];
	protected byte selectedSlot;
	protected static int levelCounter;
	private byte layoutVariant;
	protected static boolean muted;
	private boolean pendingStart;
	private boolean musicPlaying;
	protected static byte lastIndex;
	private byte[][] groupedCodes;
	protected static byte campaignStage;
	protected static byte campaignSub;
	private byte[] channelVolumes;
	protected static byte campaignFlag;
	protected int eventIndex;
	protected int lastPlacedId;
	protected static byte[][] stageTable;
	protected int[][][] candidateMoves;
	private String[] scriptText;
	protected byte[] eventFlags;
	protected byte eventState;
	protected byte fallbackFlag;
	private int[] delays = {2000, 1200, 1500};
	/**
	 * Rows have different lengths, and entries hold two or three values, so readers must check the
	 * length before reading a third value.
	 */
	private int[][][] spawnTable = {
			{{500, 0}, {100, 0}, {200, 0, 1}, {2000, 13, 3}, {1000, 13, 6}, {2000, 0}, {1000, 0, 2}, {0, 2}},
			{{2300, 0, 10}, {150, 3}, {150, 3, 15}, {400, 5}, {150, 14, 4}, {150, 14}, {150, 4, 11}},
			{{2000, 9, 5}, {150, 9, 16}, {150, 9}, {150, 9, 12}, {150, 9}, {150, 9}, {150, 9, 13}, {150, 10}},
			{{150, 6, 7}, {0, 8}, {150, 7, 14}, {100, 15}, {100, 15}, {1000, 16}}
	};
	private byte[][] tileCodes;
	protected byte[][] activeBonus;
	/**
	 * Eighteen rows of four values each. levelStartIndex begins at 16, which points into this
	 * table.
	 */
	private int[][] levelConfig = {
			{75, 100, 1, 0}, {75, 175, 1, 20}, {75, 175, 1, 200}, {75, 125, 1, 60}, {100, 200, 1, 800},
			{250, 275, 1, 1600}, {75, 125, 1, 100}, {350, 300, 1, 4000}, {75, 50, 1, 0}, {300, 50, 1, 0},
			{300, 125, 1, 500}, {250, 150, 1, 1200}, {150, 150, 2, 2000}, {300, 200, 2, 3000}, {300, 300, 2, 5000},
			{75, 100, 1, 600}, {300, 200, 1, 1800}, {0, 50, 150, 0}
	};
	private byte levelStartIndex;
	protected byte levelSpeed;
	protected boolean bonusGiven;
	protected byte hitCount;
	private short cooldown;
	private byte[] lastCursorPos;
	protected byte idleTimer;
	private byte levelPhase;
	protected byte levelEnemies;
	protected byte levelCoins;
	private StateMachine renderer;
	private byte pendingMode;
	private byte currentMode;
	protected byte[] activeBuffs;
}
