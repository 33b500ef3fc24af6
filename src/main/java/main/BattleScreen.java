/*
 * Runs the game's screens as a state machine. update() turns Input presses into moves between the
 * title, start menu, option and help pages, the camp, equipment, recruiting, stage and level
 * lists, deployment and battle. tick() advances timers, runs the staged load and release scripts
 * of state 3, and drives the battle through updateBattle. setState is the only place the top-level
 * state changes; it clears timer, picks a music track and releases collision images. Campaign
 * progress lives in bandStatus, levelStatus, unitStatus, the equipment arrays, funds and
 * activeBuffs, which are read from and written to World records 1 to 15. Much battle data sits in
 * static fields, so battleState, mode, foodStock, cursor and blockGrid are one shared copy for
 * every instance and for any other class that reaches them.
 */
package main;

import unnamed.Collision;
import unnamed.Input;
import unnamed.SoundManager;
import unnamed.Viewport;
import unnamed.World;

/**
 * 战斗界面。
 */
public final class BattleScreen
{

	/**
	 * Per-skill countdowns indexed by mode, rebuilt by resetBattle as four zeros.
	 * startSkillCooldown fills an entry, the battleState 1 tail of updateBattle counts it down by
	 * one per tick while the hero is alive, and onAction code 4 zeroes all of them.
	 * handleBattleInput refuses skills 0, 1 and 2 while their entry is above 0, and updateTutorial
	 * reads entries 0 to 2 as readiness checks.
	 */
	protected static int[] skillCooldowns;
	/**
	 * Readiness animation per skill, with the same indices as skillCooldowns. -2 means locked.
	 * Once the countdown is 0 and foodStock covers getMagicCost for that index, the entry becomes
	 * -1. From then on updateBattle steps it 0, 1, 2 and so on up to display.levelIndices.length -
	 * 1, and then wraps it to 0, every play tick.
	 */
	protected static int[] skillReadyFrames;
	/**
	 * Builds the screen around the given view and viewport. The body assigns most fields again,
	 * then sizes the camera, creates the SaveManager that setNextState later opens slots on,
	 * enters state 0 and loads the logo images that the end of state 1 in tick unloads. display is
	 * dereferenced before the constructor ends, so it must not be null.
	 */
	public BattleScreen(GameView display, Viewport viewport)
	{
		this.soundManager = new SoundManager();
		this.selectedIndex = -1;
		// Field initializers run before this body, so bandRanges already holds its four rows and
		// bandStatus gets four entries.
		this.bandStatus = new byte[this.bandRanges.length];
		this.levelStatus = new byte[29];
		this.unitStatus = new byte[17];
		this.enemiesSeen = new byte[24];
		// Must stay after unitStatus is assigned, since its length (17) sizes cellHighlights.
		this.cellHighlights = new byte[this.unitStatus.length];
		this.newGunMarks = new byte[ownedGuns.length];
		this.newSwordMarks = new byte[ownedSwords.length];
		this.newArmorMarks = new byte[ownedArmors.length];
		// Starting funds. reset gives a new game the same 20, and record 12 replaces it when load
		// script 0 finds saved progress.
		this.funds = 20;
		this.cellFlags = new byte[6][3];
		this.deployGrid = new byte[4][2];
		this.ownedCursor = new byte[2];
		this.reserveCursor = new byte[2];
		this.dragSpeed = 3;
		this.enemySoldiers = new byte[3][3];
		this.enemyGenerals = new byte[3][2];
		this.soldierCursor = new byte[2];
		this.generalCursor = new byte[2];
		this.enemyInfoScroll = 0;
		this.panStep = 0;
		this.requiredUnit = -1;
		// Passed together with the record name to World.readInt in saveState; nothing else in this
		// class reads it.
		this.levelStartIndex = 16;
		this.oldCursor = new byte[2];
		this.activeBuffs = new byte[7];
		this.display = display;
		// Created with this screen as argument. setNextState calls its openSlot with currentMode
		// after entering state 27.
		this.renderer = new SaveManager(this);
		this.cameraView = viewport;
		// The camera may move over a 496 by 320 area while showing a 240 by 320 window. The
		// right-edge tests used throughout, boundsX + boundsWidth - width, are computed from these
		// values.
		this.cameraView.initBounds(0, 0, 496, 320);
		this.cameraView.width = 240;
		this.cameraView.height = 320;
		this.cameraView.setPosition(0, 0);
		this.cameraView.resetOffset(0, 0);
		// Runs last because the state change uses soundManager, display and bandStatus, which must
		// already be assigned. State 0 selects no track.
		this.setState((byte)0);
		// The logo images stay loaded through states 0 and 1; tick calls display.unloadLogoImages
		// at the end of state 1.
		display.loadLogoImages();
	}

	/**
	 * Every top-level change goes through here. It stores the state, restarts timer at 0 so the
	 * timed states and load scripts count from their first step, chooses music, and drops
	 * collision images. States 4 to 6 play track 0, state 10 plays campaignStage + 2 (2 to 5 for
	 * the four bands), state 12 plays track 1, and state 3 clears the sound manager; any other
	 * state keeps whatever was playing.
	 */
	private void setState(byte state)
	{
		this.state = state;
		this.timer = 0;
		switch(this.state)
		{
		case 3:
			this.soundManager.clear();
			break;
		case 4:
		case 5:
		case 6:
			this.playMusic((byte)0);
			break;
		case 10:
			this.playMusic((byte)(campaignStage + 2));
			break;
		case 12:
			this.playMusic((byte)1);
			break;
		}
		// Runs on every change, including a change to the state already active.
		unnamed.Collision.releaseImages();
		if(this.state == 3)
		{
			// Until the first band is fully cleared (status 2), tips are drawn only from the first
			// eight, so display.tips must hold at least eight entries. Afterwards every tip can be
			// drawn.
			if(this.bandStatus[0] == 2)
			{
				this.display.loadingTip = this.display.tips[unnamed.Collision.random(this.display.tips.length)];
				return;
			}
			this.display.loadingTip = this.display.tips[unnamed.Collision.random(8)];
		}
	}

	// Starts the track when it changed or when no player is loaded.
	private void playMusic(byte music)
	{
		// The second half only matters when music equals currentMusic, so the test amounts to: a
		// different track, or the same track with no player.
		if(music != this.currentMusic || music == this.currentMusic && this.soundManager.player == null)
		{
			// Recorded even when musicLevel is 0, so a later request for the same track starts it only
			// if the player is null.
			this.currentMusic = music;
			if(this.soundManager.musicLevel > 0)
			{
				// The resource name is built from the track number: track 3 gives /sound/03.mid.
				// The fixed 0 stays in front of every number, so a two-digit track would give a
				// three-digit name.
				this.soundManager.play(new StringBuffer().append("/sound/0").append(music).append(".mid").toString());
			}
		}
	}

	/**
	 * The view that draws everything and holds most UI counters. Many update branches set one of
	 * its scroll fields, such as characterScroll, count or panelScrollY, back to lineHeight
	 * whenever the selection changes.
	 */
	protected GameView display;
	/**
	 * Battle and menu camera. Its x is compared against 64 on the left and against boundsX +
	 * boundsWidth - width on the right in every pan.
	 */
	protected Viewport cameraView;
	protected SoundManager soundManager;
	/**
	 * Top-level screen number; only setState writes it, and update and tick both switch on it.
	 */
	protected byte state;
	/**
	 * Where the help page (7), the options page (9), the character page (19) and the state 26 menu
	 * return; set to 6, 11, 13 or 14 by whoever opens them.
	 */
	private byte pageReturnState;
	/**
	 * Where the system menu (11) returns on code 0 or cancel. State 26 also reads it and allows
	 * codes 1 and 2 only while it is 10, which is the value handleBattleInput and the defeat
	 * prompt set.
	 */
	protected byte menuReturnState;
	/**
	 * Ticks since the last setState. The logo states and the load scripts of state 3 run off it.
	 */
	protected short timer;
	/**
	 * Shared tick counter kept in 0..59 by advanceTickCounter.
	 */
	public static byte frameCount;
	/**
	 * Frames the current bar notice has been shown; handleGridCursor uses it for the minimum of 5
	 * and the maximum of 20.
	 */
	private byte barNoticeTicks;
	/**
	 * Created at step 2 of load script 0 and kept for the whole run. Later scripts, resetBattle
	 * and tick state 10 use it without a null check.
	 */
	protected BattleData battleData;
	/**
	 * Set by updateInvasionWarning when any band is not fully cleared, and cleared by
	 * showNextCampNotice once the warning dialog has opened.
	 */
	private boolean invasionHintPending;
	/**
	 * Unit slots unlocked by the last victory, each appended once. They are kept until
	 * showNextCampNotice reports them in camp and sets the array back to null.
	 */
	private byte[] unlockedUnits;
	/**
	 * A two-byte pair copied from display.newEquipKind and display.newEquipTier when battleState 7
	 * is confirmed. showNextCampNotice may equip it, shows a message and then sets it to null.
	 */
	protected byte[] newEquipment;
	/**
	 * -1 means nothing is chosen. The return path in loadScript 4 tests for values above 0.
	 */
	protected byte selectedIndex = -1;
	/**
	 * Set when a victory unlocks a unit and cleared on entering the recruit screen. While it is
	 * set, the invasion warning in camp stays hidden.
	 */
	protected boolean recruitBadge;
	/**
	 * Set together with newEquipment and cleared on entering the equipment screen; it also hides
	 * the invasion warning while set.
	 */
	protected boolean alertAtCity0;
	/**
	 * Set when the last level cell is cleared while the final band is still at status 1.
	 * showNextCampNotice then puts the camp into cityMode 2 until any key is pressed.
	 */
	private boolean completionNotice;
	/**
	 * Cleared by resetBattle. When a dialog ends in stage 0 level 2 with this set and retreatStep
	 * at 0, retreatStep moves to 1 and this is cleared.
	 */
	protected static boolean retreatCue;
	/**
	 * 0 after resetBattle and 1 after that dialog. The first stage 0 level 2 hint in
	 * updateTutorial opens only when it is 2.
	 */
	protected static byte retreatStep;
	/**
	 * Saved as record 13 and cleared by reset. Set once the deployment hint about a newly bought
	 * unit has been shown.
	 */
	private byte newUnitHintShown;
	/**
	 * Saved as record 14 and cleared by reset. Set once the hint about choosing units freely has
	 * been shown.
	 */
	private byte freeDeployHintShown;
	/**
	 * Four contiguous inclusive ranges covering 0 to 28, which matches the 29 entries of
	 * levelStatus.
	 */
	/**
	 * Inclusive first and last levelStatus index for each stage. The four bands cover cells 0 to 28,
	 * which is why levelStatus holds 29 entries.
	 */
	/**
	 * The four bands cover cells 0 to 28 with no gap or overlap, matching the 29 entries of
	 * levelStatus. bandStatus holds one entry per band.
	 */
	/**
	 * Inclusive start and end cell indices per band. The last end of 28 matches the 29 levelStatus
	 * entries.
	 */
	/**
	 * Inclusive cell ranges covering 0 to 28 without gaps, matching the 29 entries of levelStatus.
	 */
	protected final byte[][] bandRanges = {
		{0, 7}, {8, 14}, {15, 22}, {23, 28}
		};
	/**
	 * bandStatus has one entry per bandRanges entry. newGunMarks, newSwordMarks and newArmorMarks take the
	 * lengths of the four-element static arrays when an instance is built.
	 */
	protected byte[] bandStatus = new byte[bandRanges.length];
	/**
	 * One entry per level cell across all bands: 0 locked, 1 open, 2 cleared. reset opens cell 0;
	 * a victory marks its own cell 2 and opens the next cell.
	 */
	protected byte[] levelStatus = new byte[29];
	/**
	 * One entry per unit slot: 0 locked, 1 unlocked but not bought, 2 owned. reset makes slots 0,
	 * 8 and 9 owned, victories raise locked slots to 1, and buying raises them to 2.
	 */
	protected byte[] unitStatus = new byte[17];
	/**
	 * Only its length (24) is used here, to wrap enemyBookIndex; it is saved as record 5.
	 */
	protected byte[] enemiesSeen = new byte[24];
	/**
	 * Static, so one copy is shared by every instance. 1 marks an owned entry. reset and reading a
	 * save replace the array object itself, not its contents.
	 */
	protected static byte[] ownedGuns = new byte[4];
	protected static byte[] ownedSwords = new byte[4];
	protected static byte[] ownedArmors = new byte[4];
	/**
	 * -1 means nothing equipped. In the equipment lists, choosing an index below the equipped one
	 * asks for confirmation first.
	 */
	protected static byte equippedGun = -1;
	protected static byte equippedSword = -1;
	protected static byte equippedArmor = -1;
	/**
	 * One highlight per cell type; reset resizes it from unitStatus.
	 */
	protected byte[] cellHighlights = new byte[unitStatus.length];
	/**
	 * Set to 1 where onAction grants entry 3, and cleared when the list cursor rests on the entry.
	 * It is rebuilt with the list length by reset.
	 */
	protected byte[] newGunMarks = new byte[ownedGuns.length];
	/**
	 * Sized from ownedSwords and ownedArmors when the instance is built. Arrays restored later from
	 * storage may have other lengths.
	 */
	protected byte[] newSwordMarks = new byte[ownedSwords.length];
	protected byte[] newArmorMarks = new byte[ownedArmors.length];
	/**
	 * Per-cell countdown of the unit bar, with the same 4 by 2 shape as unitBar and
	 * barReadyFrames. handlePlacement loads it from getUnitCooldown and the battleState 1 tail
	 * counts it down once per tick.
	 */
	protected int[][] cooldowns;
	/**
	 * Currency spent on the recruit screen. Saved as record 12, raised by onAction, and lowered
	 * only by buying units. levelFlags rolls toward it for display.
	 */
	protected int funds = 20;
	/**
	 * World record 1 as read at start-up. Nonzero means saved progress exists, which moves the
	 * start menu cursor to row 1, index 1.
	 */
	private byte savedFlag;
	/**
	 * Track last requested through playMusic; the options page replays it when music is turned
	 * back on.
	 */
	private byte currentMusic;
	/**
	 * Phase of state 25: 0 reveals the text, 1 waits for a press, 2 plays the exit transition.
	 */
	private byte introPhase;
	/**
	 * Grows by 2 per tick in introPhase 0; once it passes display.storyTextHeight the phase
	 * becomes 1.
	 */
	protected int introReveal;
	/**
	 * Phase of the chapter page in state 24, advanced by tick and by handleChapterStoryInput.
	 */
	protected byte storyState;
	/**
	 * Counts 0 to 50 during storyState 1 before the chapter page moves on to phase 2.
	 */
	private int pauseCounter;
	/**
	 * Revealed height of the chapter text, growing by 2 per tick in phase 0.
	 */
	protected int textClipHeight;
	/**
	 * True once the opening text of state 23 has come to rest; it decides which key starts the
	 * exit transition.
	 */
	protected boolean storyScrolled;
	/**
	 * Vertical position of the opening text. It starts at 290 and falls by 2 per tick until the
	 * stop rule in tick state 23 holds.
	 */
	protected int storyY;
	/**
	 * Number of lines of the opening text; tick state 23 multiplies it by lineHeight + 2 to find
	 * where scrolling stops.
	 */
	protected int storyLines;
	/**
	 * Cursor into startMenuCodes[startMenuRow], wrapped at the end of each update in state 6.
	 */
	protected byte startMenuIndex;
	/**
	 * 0 without saved progress and 1 with it; set to 1 at step 19 of load scripts 0 and 3 when
	 * savedFlag is nonzero.
	 */
	protected byte startMenuRow;
	/**
	 * Action codes for state 6, with the row chosen by startMenuRow. Row 0 has no code 1. Code 0
	 * behaves differently in each row.
	 */
	/**
	 * The rows have different lengths: row 0 has 5 entries and row 1 has 6. The array is indexed
	 * as [startMenuRow][startMenuIndex].
	 */
	protected byte[][] startMenuCodes = {
		{0, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5}
		};
	/**
	 * Index into cityTypes and display.campSpotHints together. Every way into the camp sets it to
	 * 3, the last entry.
	 */
	protected byte cityIndex;
	/**
	 * Camp sub-mode: 0 free movement, 1 a dialog is being read, 2 the completion notice waits for
	 * any key.
	 */
	protected byte cityMode;

	/**
	 * Its last index, 3, is the camp spot the cursor starts on.
	 */
	byte[] cityTypes = {
	8, 9, 10, 11
		};
	/**
	 * Cursor in the camp menu (13), wrapped over display.campMenuIds after each key.
	 */
	protected byte campMenuIndex;
	/**
	 * Cursor in the battle menu (14), wrapped over display.battleMenuIds; reset to 0 when the menu
	 * is left.
	 */
	protected byte battleMenuIndex;
	/**
	 * Cursor in the system menu (11), reset to 0 whenever the menu closes.
	 */
	protected byte systemMenuIndex;
	/**
	 * Equipment sub-state to return to after notices 4 and 5 or after the confirm step 6 is
	 * cancelled.
	 */
	protected byte savedSubState;
	protected byte equipScreenState;
	/**
	 * Serves as the cursor of state 20: the category 0 to 2 on the category row, or the entry
	 * index inside a list. Leaving a list sets it back to that list's category number.
	 */
	protected byte blinkTimer2;
	/**
	 * 0 is the category row. 1 and 2 are further rows reached only from category 0, and stepping
	 * from them back to 0 returns to the category row.
	 */
	protected byte equipRow;
	/**
	 * Column of the recruit cursor, 0 to 5, wrapped over cellFlags.length.
	 */
	protected byte recruitColumn;
	/**
	 * Row of the recruit cursor, 0 to 2, wrapped over the column's length.
	 */
	protected byte gridRow;
	/**
	 * Recruit sub-state: 0 browse, 1 buy prompt, 2 not enough funds, 3 already owned, 4
	 * unavailable, 5 bought.
	 */
	protected byte gridSubState;
	/**
	 * Entry shown in the enemy book (22), wrapped over the 24 enemiesSeen entries.
	 */
	protected byte enemyBookIndex;
	/**
	 * Stage list sub-state: 0 browse, 1 locked-band notice.
	 */
	protected byte bandSubState;
	/**
	 * Level list sub-state: 0 browse, 1 locked-level notice.
	 */
	protected byte slotSubState;
	/**
	 * Visible row of the level cursor. It follows campaignSub but is held to 0..4, so longer bands
	 * scroll under a fixed row.
	 */
	protected byte levelListRow;
	/**
	 * Slots tried, in this order, when deployGrid is filled automatically. They are exactly the
	 * slots isFreeUnit accepts: 0, 8 and 9 plus the slots 1, 3, 6 and 2 unlocked by stage 0 rows
	 * of levelSetup.
	 */
	private byte[] autoDeployOrder = {8, 9, 0, 1, 3, 6, 2};
	/**
	 * Six columns by three rows mirroring unit slots as y * 6 + x. The deployment setup rebuilds
	 * it as 0 not available, 1 owned and free, 2 already placed in deployGrid.
	 */
	protected byte[][] cellFlags = new byte[6][3];
	/**
	 * Four rows of two cells: -1 for empty, otherwise a unit slot. resetBattle packs its entries
	 * into unitBar and BattleData.playerKinds.
	 */
	protected byte[][] deployGrid = new byte[4][2];
	/**
	 * [column, row] on cellFlags while dragState is 0.
	 */
	protected byte[] ownedCursor = new byte[2];
	/**
	 * [first index, second index] into deployGrid while dragState is 1.
	 */
	protected byte[] reserveCursor = new byte[2];
	/**
	 * Deployment sub-state: 0 owned list, 1 deploy grid, 2 confirm sortie, 3 a unit moving between
	 * the two, 4 a hint dialog.
	 */
	protected byte dragState;
	/**
	 * Sub-state to resume after the move animation or a cancelled confirm. After a move it also
	 * tells which way the unit went: 0 from the list into the grid, 1 back to the list.
	 */
	protected byte dropState;
	/**
	 * Screen position of the moving unit, stepped toward destX and destY by tick in state 17.
	 */
	protected int dragX;
	protected int dragY;
	private int destX;
	private int destY;
	/**
	 * Pixels moved per tick on each axis, computed as distance / dragSpeed + 1 so it is never 0.
	 */
	private int moveStepsX;
	private int moveStepsY;
	/**
	 * 1 to move toward larger coordinates, 0 toward smaller ones, set by computeMoveDirection.
	 */
	private byte moveDirX;
	private byte moveDirY;
	/**
	 * Divides the drag distance; a larger value gives smaller per-tick steps and so a longer move.
	 */
	private int dragSpeed = 3;
	/**
	 * {deployGrid first index, second index, slot} for a move into the grid, or {cellFlags column,
	 * row, slot} for a move back to the list.
	 */
	protected byte[] dropTarget;
	/**
	 * Enemy codes below 29 for the current level, filled by buildTables; -1 marks an empty cell.
	 */
	protected byte[][] enemySoldiers = new byte[3][3];
	/**
	 * Enemy codes of 29 and above, filled the same way; -1 marks an empty cell.
	 */
	protected byte[][] enemyGenerals = new byte[3][2];
	/**
	 * [first index, second index] into enemySoldiers on the enemy info screen (18).
	 */
	protected byte[] soldierCursor = new byte[2];
	/**
	 * [first index, second index] into enemyGenerals on the enemy info screen (18).
	 */
	protected byte[] generalCursor = new byte[2];
	protected byte enemyInfoPanel;
	/**
	 * Set to lineHeight whenever the enemy info cursor moves or the screen opens.
	 */
	int enemyInfoScroll = 0;
	/**
	 * True while a one-column camera scroll started by startColumnScroll runs; update ignores
	 * battle input meanwhile.
	 */
	private boolean cameraPanning;
	private boolean panRight;
	/**
	 * Pixels moved on the two ticks of a column scroll. 21 + 11 = 32, the width of one battle
	 * column.
	 */
	private final byte[] panSteps = {
	21, 11
		};
	/**
	 * Index into panSteps for the scroll that is running.
	 */
	private byte panStep = 0;
	/**
	 * Unit slot that handleGridCursor insists on, taken from tutorialMarks each battle tick; -1
	 * allows any slot.
	 */
	protected byte requiredUnit = -1;
	/**
	 * Cursor into unitBar: barColumn is the first index and barRow the second.
	 */
	protected byte barColumn;
	protected byte barRow;
	/**
	 * 0 browsing, 1 the unit is still cooling down, 2 not enough foodStock, 3 not the unit the
	 * tutorial asks for.
	 */
	protected byte barNotice;
	/** 各模式下每一级技能覆盖的格子宽高 */
	protected static short[][][] gridSizes = {
		{{11, 1}, {11, 1}, {11, 1}, {11, 1}},
		{{2, 2}, {3, 2}, {2, 3}, {3, 3}},
		{{11, 1}, {11, 1}, {11, 2}, {11, 3}}
	};
	/**
	 * Hero action chosen for battleState 5 and 6. 0, 1 and 2 come from keys in handleBattleInput;
	 * 3 is the scripted attack started in scrollMode 3.
	 */
	protected static byte mode;
	/**
	 * Camera x stored by startHeroSkill, or GameView.homeX for mode 3; phases 3 and 4 pan back to
	 * it.
	 */
	private static int targetOffsetX;
	/**
	 * Script state 3 runs: 0 start-up, 1 into camp, 2 into battle, 3 battle to start menu, 4
	 * battle to camp, 5 restart the battle.
	 */
	private byte loadScript;
	protected boolean heroBlinking;
	protected byte heroBlinkFrame;
	private byte heroBlinkWait;
	/**
	 * Raised when a wave message opens. While set, the per-tick battle update and the clock in
	 * tick stop, and battleState 1 input is skipped.
	 */
	protected boolean blocked;
	/**
	 * Ticks of the current block, 0 to 20, also read by the wave dialog steps in updateBattle.
	 */
	private int dialogIndex;
	/**
	 * Text of the wave message that is open.
	 */
	protected String dialogText;
	/**
	 * Value shown by the funds counter; updateCounter moves it toward funds one digit step per
	 * tick.
	 */
	int levelFlags;
	/**
	 * Nonzero while the flash strip plays; updateCounter sets it back to 0 when the strip ends.
	 */
	byte counterFlash;
	/**
	 * 1 right after flashCounter and cleared on the next updateCounter call.
	 */
	byte counterLift;
	/**
	 * Frame index into whichever counter strip is active.
	 */
	byte counterFrame;
	/**
	 * Index of the digit that changed on this tick, counted from the left of the shown value, or
	 * -1.
	 */
	byte changedDigit;
	/**
	 * Battle sub-state shared by everything: 0 intro pan, 1 play, 2 unit bar, 3 placement, 4
	 * removal confirm, 5 skill aiming, 6 skill, 7 new equipment prompt, 8 victory, 9 defeat
	 * prompt, 10 dialog, 11 challenge banner, 12 wait after the mode 3 attack.
	 */
	public static byte battleState;
	/**
	 * Tick counter inside the current battle sub-state; most changes of battleState clear it.
	 */
	protected int stateTimer;
	/**
	 * Step of the skill in battleState 6: 0 pan left, 1 animation, 2 hold, 3 resolve, 4 pan back.
	 */
	protected static byte phase;
	protected static int animStep;
	protected static byte skillStep;
	/**
	 * Counts idle ticks before victory, 5 needed; cleared after the last wave and at battle start.
	 */
	private int frameTick;
	/**
	 * Ticks of the looping mode 3 animation in phase 1.
	 */
	protected byte waitTicks;
	/**
	 * Set true at victory. In battleState 8 it flips whenever the camera reaches an edge and so
	 * chooses the sway direction.
	 */
	private boolean finished;
	private static byte wavePhase;
	/**
	 * Ticks of the pre-wave delay, compared against waveRules[wave][0][3].
	 */
	private static int waveDelayTimer;
	/**
	 * 4 by 2 deployed unit slots packed by resetBattle, -1 for empty; handleGridCursor browses it.
	 */
	protected byte[][] unitBar;
	/** 帧数据 */
	protected int[][] barReadyFrames;
	/**
	 * Nine columns by five rows of battlefield cells. Each cell holds the BattleData.foes index
	 * that handleRemoveConfirm acts on, or -1. Units placed on a cell are positioned at x 144 +
	 * column * 32 + width * 16 and y 57 + (row + 1) * 32.
	 */
	protected static short[][] blockGrid = new short[9][5];
	/**
	 * [column, row] on blockGrid; resetBattle starts it at column 0, row 2.
	 */
	protected static byte[] cursor = new byte[2];
	/**
	 * Start cell of the skill area, which may sit above cursor so that the whole area fits;
	 * fitCursorToBounds computes it.
	 */
	protected static byte[] cursorCell = new byte[2];
	// cursorLimits[0] - lowest line at which the cursor can appear, cursorLimits[1] -
	// highest line at which the cursor can appear
	protected static byte[] cursorLimits = new byte[2];
	/**
	 * Unit slot chosen in the bar and placed by handlePlacement, -1 when none.
	 */
	protected byte selectedSlot;
	/**
	 * Battle resource, set from levelSetup at each battle start, spent on unit placement and
	 * skills, and raised by onAction and the scripted attack.
	 */
	protected static int foodStock;
	/**
	 * Layout number from levelSetup, passed to display.setLayout when a battle loads.
	 */
	private byte layoutVariant;
	/**
	 * Armed at the start of three levels. The first live unit to come within x 208 during play
	 * clears it and, if BattleData is idle, queues the scripted attack dialog.
	 */
	protected static boolean fireAttackArmed;
	/**
	 * Set when that dialog opens; scrollMode 3 then adds food and starts mode 3.
	 */
	private boolean fireAttackQueued;
	/**
	 * Makes the end of the victory dialog go to battleState 8 instead of the saved state.
	 */
	private boolean victoryPending;
	/**
	 * Picks the dialog lines and the fireAttackFood entry of the scripted attack.
	 */
	protected static byte fireAttackIndex;
	/**
	 * Enemy codes split by buildTables: [0] below 29, [1] 29 and above.
	 */
	private byte[][] groupedCodes;
	/**
	 * Chosen band, 0 to 3, wrapped over bandStatus on the stage list.
	 */
	protected static byte campaignStage;
	/**
	 * Level inside the band; bandRanges[campaignStage][0] + campaignSub is its levelStatus cell.
	 */
	protected static byte campaignSub;
	/**
	 * Unit slots that a victory in this level unlocks, taken from levelSetup; null when the row
	 * lists none.
	 */
	private byte[] levelUnlocks;
	/**
	 * Wave being played, counted from 0. Once it reaches waveRules.length the victory branch of
	 * updateBattle runs.
	 */
	protected static byte waveIndex;
	protected int waveSpawned;
	protected int spawnTimer;
	/**
	 * Per wave, the distinct unit types it needs. Its length per wave also sets how many dialog
	 * steps mark enemies as seen.
	 */
	protected static byte[][] waveEnemyKinds;
	/**
	 * Per wave, row 0 is {total, batch, interval, delay}; each later row holds pairs whose second
	 * value is an enemy code.
	 */
	protected int[][][] waveRules;
	/**
	 * One message per wave, taken from the table built at load step 5.
	 */
	private String[] waveTexts;
	/**
	 * Per lane, rebuilt on every play tick: -1 no unit, 0 a unit inside the view, 1 units only
	 * beyond the view's right edge.
	 */
	protected byte[] laneAlerts;
	/**
	 * Blink frame, cycling over display.blinkFrames.
	 */
	protected byte laneAlertFrame;
	/**
	 * 1 when deployGrid holds neither slot 8 nor slot 11; computed when deployment reaches the
	 * start prompt.
	 */
	protected byte noGranary;
	/**
	 * Food amounts added to foodStock, indexed by fireAttackIndex.
	 */
	private int[] fireAttackFood = {2000, 1200, 1500};
	/**
	 * Per band and level: {foodStock, layoutVariant, unlocked slots...}. For example
	 * levelSetup[0][2] = {200, 0, 1} starts the battle with 200 food and layout 0, and unlocks
	 * slot 1 on victory.
	 */
	private int[][][] levelSetup = {
		{{500, 0}, {100, 0}, {200, 0, 1}, {2000, 13, 3}, {1000, 13, 6}, {2000, 0}, {1000, 0, 2}, {0, 2}},
		{{2300, 0, 10}, {150, 3}, {150, 3, 15}, {400, 5}, {150, 14, 4}, {150, 14}, {150, 4, 11}},
		{{2000, 9, 5}, {150, 9, 16}, {150, 9}, {150, 9, 12}, {150, 9}, {150, 9}, {150, 9, 13}, {150, 10}},
		{{150, 6, 7}, {0, 8}, {150, 7, 14}, {100, 15}, {100, 15}, {1000, 16}}
		};
	/**
	 * Entries {type, column, row} spawned at battle start; some levels use an empty array.
	 */
	private byte[][] activeLayout;
	/**
	 * Tutorial spots {kind, column, row, flag} for stage 0 levels 0 to 2, otherwise null. A
	 * negative kind counts as used in every check here.
	 */
	protected byte[][] tutorialMarks;
	/**
	 * Per unit slot {cooldown, food cost, width, price}. Row 17 is read by getSkillCooldown by
	 * skill index instead, giving 50 for skill 1 and 150 for skill 2.
	 */
	private int[][] unitSpecs = {
		{75, 100, 1, 0}, {75, 175, 1, 20}, {75, 175, 1, 200}, {75, 125, 1, 60}, {100, 200, 1, 800},
		{250, 275, 1, 1600}, {75, 125, 1, 100}, {350, 300, 1, 4000}, {75, 50, 1, 0}, {300, 50, 1, 0},
		{300, 125, 1, 500}, {250, 150, 1, 1200}, {150, 150, 2, 2000}, {300, 200, 2, 3000}, {300, 300, 2, 5000},
		{75, 100, 1, 600}, {300, 200, 1, 1800}, {0, 50, 150, 0}
		};
	private byte levelStartIndex;
	/**
	 * Row of a tutorial spot filled with its matching unit in the first wave of stage 0 level 0.
	 */
	protected byte tutorialLane;
	/**
	 * True while a tutorial or hint dialog is pending. The start of scrollMode 3 clears it and
	 * raises tutorialStep.
	 */
	protected boolean dialogActive;
	/**
	 * Progress through the hints of the current level, cleared when a battle finishes loading.
	 */
	protected byte tutorialStep;
	/**
	 * Ticks before the stage 0 level 2 hint may reopen; set to 20 there, counted down by
	 * updateTutorial.
	 */
	private short cooldown;
	/**
	 * Cursor position when a spot hint opened; moving away without a new hint sends the tutorial
	 * back one step.
	 */
	private byte[] oldCursor = new byte[2];
	/**
	 * Sub-state of battleState 9: 0 wait to leave, 1 offer, 2 offer accepted.
	 */
	protected byte idleTimer;
	/**
	 * battleState that was active when the defeat check fired; showNextScreen restores it.
	 */
	private byte stateBeforeDefeat;
	/**
	 * Cursor in the state 26 menu, wrapped over display.menuItems.
	 */
	protected byte levelEnemies;
	/**
	 * Notice in state 26: 0 none, 1 already granted, 2 only allowed from battle.
	 */
	protected byte levelCoins;
	private SaveManager renderer;
	/**
	 * State that state 27 leads to, chosen by setNextState.
	 */
	private byte pendingMode;
	/**
	 * Code passed to setNextState; onAction grants activeBuffs[currentMode] for it.
	 */
	private byte currentMode;
	/**
	 * Granted codes, indexed like currentMode: [0] unlocks cells from 4 on and keeps the unit bar
	 * open after a notice, [4] zeroes cooldowns, [5] halves food and skill costs, [6] gives full
	 * equipment on a new game. Saved as record 15.
	 */
	protected byte[] activeBuffs = new byte[7];


    /**
     * Handles one frame of input. It polls Input, lets a pause swallow everything except the
     * resume key, then dispatches on state. Most branches return right after acting, so at most
     * one transition happens per call, and cursor wraps are applied in the same call.
     */
    public final void update() {
        // A pending reset takes the place of the normal poll on this frame.
        if (Input.resetPending) {
            Input.reset();
        } else {
            Input.poll();
        }

        // Only the 131072 key ends the pause; nothing else runs while paused.
        if (display.paused) {
            if (Input.isPressed(131072)) {
                display.paused = false;
            }
            return;
        }

        switch (state) {
            // Sound prompt after the logos: either answer starts load script 0, one with
            // musicLevel 4 and the other muted.
            case 2:
                if (Input.isPressed(65536)) {
                    loadScript = 0;
                    soundManager.musicLevel = 4;
                    soundManager.applyVolume();
                    setState((byte) 3);
                } else if (Input.isPressed(131072)) {
                    loadScript = 0;
                    soundManager.musicLevel = 0;
                    soundManager.applyVolume();
                    setState((byte) 3);
                }
                return;
            case 5:
            case 6:
                // State 5 only waits for a key before the menu becomes usable.
                if (state == 5) {
                    if (Input.isPressed(262176)) {
                        setState((byte) 6);
                    }
                    return;
                }
                // The start menu shows while newGamePrompt is 0, the start-over confirmation while it is 1.
                if (display.newGamePrompt == 0) {
                    if (Input.isPressed(16400)) {
                        startMenuIndex--;
                    } else if (Input.isPressed(32832)) {
                        startMenuIndex++;
                    } else if (Input.isPressed(327712)) {
                        // startMenuIndex is in range here because it was wrapped at the end of the
                        // previous tick against the same row, as long as startMenuRow has not
                        // changed since.
                        switch (startMenuCodes[startMenuRow][startMenuIndex]) {
                            case 0:
                                // Code 0 in row 1 asks for confirmation first (newGamePrompt 1),
                                // because that path clears progress. In row 0 it starts directly.
                                if (startMenuRow == 1) {
                                    display.newGamePrompt = 1;
                                } else {
                                    loadScript = 1;
                                    setState((byte) 3);
                                }
                                break;
                            case 1:
                                loadScript = 1;
                                setState((byte) 3);
                                break;
                            case 2:
                                // menuReturnState records 6 as the return state for the menus.
                                // pageReturnState makes pages 9 and 7 come back here. State 8
                                // returns to 6 by itself, so only menuReturnState is set.
                                this.menuReturnState = 6;
                                pageReturnState = 6;
                                setState((byte) 9);
                                break;
                            case 3:
                                this.menuReturnState = 6;
                                pageReturnState = 6;
                                setState((byte) 7);
                                break;
                            case 4:
                                this.menuReturnState = 6;
                                setState((byte) 8);
                                break;
                            case 5:
                                display.stop();
                                break;
                            default:
                                break;
                        }
                    }

                    // Wrapping uses the current row's length, so moving up from index 0 in row 1
                    // gives (-1 + 6) % 6 = 5.
                    startMenuIndex = (byte) ((startMenuIndex + startMenuCodes[startMenuRow].length) % startMenuCodes[startMenuRow].length);
                } else if (display.newGamePrompt == 1) {
                    // confirm starting over
                    if (Input.isPressed(65536)) {
                        // reset replaces all progress arrays before load script 1, whose end
                        // autosaves them over the old save.
                        reset();
                        loadScript = 1;
                        display.newGamePrompt = 0;
                        setState((byte) 3);
                    } else if (Input.isPressed(131072)) {
                        display.newGamePrompt = 0;
                    }
                }
                return;
            case 7:
                if (Input.isPressed(16400)) {
                    display.helpPage--;
                } else if (Input.isPressed(32832)) {
                    display.helpPage++;
                } else if (Input.isPressed(196608)) {
                    // return to previous state
                    display.helpPage = 0;
                    setState(pageReturnState);
                }
                // wrap cursor
                display.helpPage = (byte) ((display.helpPage + display.helpTexts.length) % display.helpTexts.length);
                return;
            case 8:
                // The about page only returns to the start menu.
                if (Input.isPressed(196608)) {
                    setState((byte) 6);
                }
                return;
            case 9:
                // toggle between two pages
                if (Input.isPressed(327712)) {
                    // A musicLevel of 0 or less means the first page is showing. Going to the other
                    // page also replays currentMusic.
                    if (soundManager.musicLevel <= 0) {
                        soundManager.musicLevel = 4;
                        soundManager.applyVolume();
                        playMusic(currentMusic);
                    } else {
                        soundManager.musicLevel = 0;
                        soundManager.applyVolume();
                    }
                } else if (Input.isPressed(131072)) {
                    // return to previous state
                    setState(pageReturnState);
                }
                return;
            case 10:
                // Input is ignored while a scroll runs; each tick of it uses the next entry of
                // panSteps.
                if (!cameraPanning) {
                    switch (battleState) {
                        case 0:
                            // waiting for fire to proceed
                            if (stateTimer >= display.transitionTiles[0].length + 2 + 10) {
                                if (Input.isPressed(327712)) {
                                    stateTimer = 0;
                                    battleState = 1;
                                    wavePhase = 0;
                                    waveDelayTimer = 0;
                                    // A later event starts wavePhase at 1 instead of 0.
                                    if (waveSpawned > 0) {
                                        wavePhase = 1;
                                        return;
                                    }
                                } else if (Input.isPressed(131072)) {
                                    loadScript = 4;
                                    setState((byte) 3);
                                    return;
                                }
                            }
                            break;
                        case 1:
                            // Nothing runs while blocked. reset follows updateState only when
                            // dialogActive is still false after that call.
                            if (!blocked) {
                                handleBattleInput();
                                if (!dialogActive) {
                                    updateTutorial();
                                }
                            }
                            break;
                        case 2:
                            // Sub-states 2 to 5 each have their own handler and return at once.
                            handleGridCursor();
                            return;
                        case 3:
                            handlePlacement();
                            return;
                        case 4:
                            handleRemoveConfirm();
                            return;
                        case 5:
                            handleCursorInput();
                            return;
                        case 7:
                            // The spawn pair is copied into a new two-byte array before alertAtCity0 is
                            // set and play resumes at sub-state 1.
                            if (Input.isPressed(458784)) {
                                newEquipment = new byte[2];
                                newEquipment[0] = display.newEquipKind;
                                newEquipment[1] = display.newEquipTier;
                                alertAtCity0 = true;
                                battleState = 1;
                                return;
                            }
                            break;
                        case 8:
                            // After the victory sway, a key leaves through load script 4, which
                            // may open a chapter page first.
                            if (Input.isPressed(262176)) {
                                loadScript = 4;
                                setState((byte) 3);
                            }
                            return;
                        case 9:
                            // idleTimer 0 waits to end the level, 1 is a confirm prompt, and 2
                            // ignores input here. Confirming sets menuReturnState to 10, which state
                            // 26 checks later.
                            if (idleTimer == 0) {
                                if (Input.isPressed(262176)) {
                                    loadScript = 4;
                                    setState((byte) 3);
                                }
                                return;
                            }
                            if (idleTimer == 1) {
                                if (Input.isPressed(327712)) {
                                    // Accepting hands over to setNextState with code 1. onAction
                                    // then either revives the hero or runs resetIfDone, which sets
                                    // idleTimer back to 0.
                                    idleTimer = 2;
                                    menuReturnState = 10;
                                    setNextState((byte) 1, (byte) 10);
                                } else if (Input.isPressed(131072)) {
                                    idleTimer = 0;
                                }
                            }
                            return;
                        case 10:
                            // Only while no text is scrolling. Reaching the last line with no text
                            // active switches to scrollMode 3, which returns the camera and
                            // restores the saved battle state.
                            if (GameView.scrollMode == 0 && Input.isPressed(262176)) {
                                GameView.advanceMessage();
                                if (!GameView.active && GameView.dialogIndex == GameView.dialogLines.length - 1) {
                                    GameView.scrollMode = 3;
                                }
                            }
                            return;
                        case 12:
                            // Waits for a key after the mode 3 attack before play resumes.
                            if (Input.isPressed(262176)) {
                                battleState = 1;
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // scroll animation active
                    if (panRight) {
                        cameraView.clampToBounds(panSteps[panStep], 0);
                        if (cameraView.x >= cameraView.boundsX + cameraView.boundsWidth - cameraView.width) {
                            cameraPanning = false;
                        }
                    } else {
                        cameraView.clampToBounds(-panSteps[panStep], 0);
                        // The battlefield view never stays left of x 64.
                        if (cameraView.x < 64) {
                            cameraView.x = 64;
                            cameraPanning = false;
                        }
                    }
                    // panStep advances even on a tick where a bound stopped the scroll. If a
                    // bound stops it after the first step, panStep stays at 1 and the next
                    // scroll starts with the second step.
                    panStep++;
                    if (panStep >= panSteps.length) {
                        cameraPanning = false;
                        panStep = 0;
                    }
                }
                return;
            case 11:
                // The vertical keys move the cursor, a confirm key acts on the code in
                // display.systemMenuIds, and 131072 leaves.
                if (Input.isPressed(4100)) {
                    systemMenuIndex--;
                } else if (Input.isPressed(8448)) {
                    systemMenuIndex++;
                } else if (Input.isPressed(327712)) {
                    // Shop code 0 leaves to menuReturnState, codes 2 and 3 open pages that return to
                    // state 11, and code 4 ends with loadScript 3.
                    switch (display.systemMenuIds[systemMenuIndex]) {
                        case 0:
                            systemMenuIndex = 0;
                            setState(menuReturnState);
                            break;
                        case 2:
                            pageReturnState = 11;
                            setState((byte) 9);
                            break;
                        case 3:
                            pageReturnState = 11;
                            setState((byte) 7);
                            break;
                        case 4:
                            loadScript = 3;
                            setState((byte) 3);
                            break;
                        default:
                            break;
                    }
                } else if (Input.isPressed(131072)) {
                    systemMenuIndex = 0;
                    setState(menuReturnState);
                }
                // Wraps after every key, so a move past either end lands on the other end.
                systemMenuIndex = (byte) ((systemMenuIndex + display.systemMenuIds.length) % display.systemMenuIds.length);
                return;
            case 12:
                // showNextCampNotice can change cityMode, so cityMode is tested again right after it.
                if (!display.transitioning) {
                    if (cityMode == 0) {
                        showNextCampNotice();
                    }
                    if (cityMode == 0) {
                        // 4100 raises cityIndex and 8448 lowers it; both stop at the ends.
                        if (Input.isPressed(4100)) {
                            // Vertical moves stop at the list ends instead of wrapping. The same
                            // cityIndex indexes both cityTypes and display.campSpotHints.
                            if (cityIndex < cityTypes.length - 1) {
                                cityIndex++;
                                display.startMarquee(display.campSpotHints[cityIndex]);
                            }
                            return;
                        }
                        if (Input.isPressed(8448)) {
                            if (cityIndex > 0) {
                                cityIndex--;
                                display.startMarquee(display.campSpotHints[cityIndex]);
                            }
                            return;
                        }
                        if (Input.isPressed(16400)) {
                            // Horizontal moves follow the camp map instead of the list: from type
                            // 8 the cursor goes to the next spot, from 10 or 11 to the previous
                            // one, and from 9 it stays.
                            switch (cityTypes[cityIndex]) {
                                case 8:
                                    if (cityIndex < cityTypes.length - 1) {
                                        cityIndex++;
                                        display.startMarquee(display.campSpotHints[cityIndex]);
                                    }
                                    break;
                                case 9:
                                    return;
                                case 10:
                                    if (cityIndex > 0) {
                                        cityIndex--;
                                        display.startMarquee(display.campSpotHints[cityIndex]);
                                    }
                                    break;
                                case 11:
                                    if (cityIndex > 0) {
                                        cityIndex--;
                                        display.startMarquee(display.campSpotHints[cityIndex]);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        if (Input.isPressed(32832)) {
                            // From type 9 the cursor goes back, from 10 forward, from 11 it jumps
                            // to index 0, and from 8 it stays. At index 3 (type 11) the jump lands
                            // on index 0.
                            switch (cityTypes[cityIndex]) {
                                case 8:
                                    return;
                                case 9:
                                    if (cityIndex > 0) {
                                        cityIndex--;
                                        display.startMarquee(display.campSpotHints[cityIndex]);
                                    }
                                    break;
                                case 10:
                                    if (cityIndex < cityTypes.length - 1) {
                                        cityIndex++;
                                        display.startMarquee(display.campSpotHints[cityIndex]);
                                    }
                                    break;
                                case 11:
                                    cityIndex = 0;
                                    display.startMarquee(display.campSpotHints[cityIndex]);
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        if (Input.isPressed(262176)) {
                            // Each camp spot opens its own screen and sets menuReturnState to 12
                            // first.
                            switch (cityTypes[cityIndex]) {
                                case 8:
                                    blinkTimer2 = 0;
                                    // Opens the equipment screen on the category row with the
                                    // first category; alertAtCity0 is dropped once that screen is
                                    // entered.
                                    equipRow = 0;
                                    equipScreenState = 0;
                                    display.actorStep = 0;
                                    menuReturnState = 12;
                                    alertAtCity0 = false;
                                    setState((byte) 20);
                                    return;
                                case 9:
                                    menuReturnState = 12;
                                    // Opens recruiting at the top-left slot and clears the badge
                                    // for newly unlocked units.
                                    recruitColumn = 0;
                                    gridRow = 0;
                                    gridSubState = 0;
                                    display.count = display.lineHeight;
                                    recruitBadge = false;
                                    setState((byte) 21);
                                    return;
                                case 10:
                                    menuReturnState = 12;
                                    enemyBookIndex = 0;
                                    display.panelScrollY = display.lineHeight;
                                    setState((byte) 22);
                                    return;
                                case 11:
                                    // Opens the stage list on the earliest band with status 1, or
                                    // on band 0 when none has it.
                                    menuReturnState = 12;
                                    bandSubState = 0;
                                    // first stage that is open
                                    byte earliestStageIndex = 0;
                                    for (int stageIndex = 0; stageIndex < bandStatus.length; stageIndex++) {
                                        if (bandStatus[stageIndex] == 1) {
                                            earliestStageIndex = (byte) stageIndex;
                                            break;
                                        }
                                    }
                                    campaignStage = earliestStageIndex;
                                    display.chapterScroll = display.lineHeight;
                                    setState((byte) 15);
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        if (Input.isPressed(65536)) {
                            // The system menu is opened with 12 as its return state.
                            systemMenuIndex = 0;
                            menuReturnState = 12;
                            setState((byte) 11);
                            return;
                        }
                        if (Input.isPressed(131072)) {
                            // Opens the camp menu, which goes back to state 12 itself on cancel.
                            campMenuIndex = 0;
                            menuReturnState = 12;
                            setState((byte) 13);
                        }
                        return;
                    }
                    if (cityMode == 1) {
                        // Advancing past the last dialog line returns the camp to free movement,
                        // where showNextCampNotice runs again.
                        if (Input.isPressed(262176)) {
                            GameView.advanceMessage();
                            if (!GameView.active && GameView.dialogIndex == GameView.dialogLines.length - 1) {
                                cityMode = 0;
                            }
                        }
                        return;
                    }
                    // The -1 mask has every bit set, so any pressed key dismisses cityMode 2.
                    if (cityMode == 2 && Input.isPressed(-1)) {
                        completionNotice = false;
                        cityMode = 0;
                    }
                }
                return;
            case 13:
                // The vertical keys move the cursor; a confirm key acts on display.campMenuIds and
                // 131072 returns to camp.
                if (Input.isPressed(4100)) {
                    campMenuIndex--;
                } else if (Input.isPressed(8448)) {
                    campMenuIndex++;
                }

                if (Input.isPressed(327712)) {
                    // Both codes open a sub-screen that returns to state 13 through
                    // pageReturnState.
                    switch (display.campMenuIds[campMenuIndex]) {
                        case 5:
                            pageReturnState = 13;
                            display.characterScroll = display.lineHeight;
                            setState((byte) 19);
                            break;
                        case 7:
                            levelCoins = 0;
                            levelEnemies = 0;
                            pageReturnState = 13;
                            setState((byte) 26);
                            break;
                        default:
                            break;
                    }
                } else if (Input.isPressed(131072)) {
                    campMenuIndex = 0;
                    setState((byte) 12);
                }

                // wrap cursor
                campMenuIndex = (byte) ((campMenuIndex + display.campMenuIds.length) % display.campMenuIds.length);
                return;
            case 14:
                // Battle menu opened from handleBattleInput; cancel resumes state 10.
                if (Input.isPressed(4100)) {
                    battleMenuIndex--;
                } else if (Input.isPressed(8448)) {
                    battleMenuIndex++;
                }

                if (Input.isPressed(327712)) {
                    // Codes 1 and 6 end the level with different loadScript values. Codes 5 and 7
                    // open sub-screens that return to 14.
                    switch (display.battleMenuIds[battleMenuIndex]) {
                        case 1:
                            loadScript = 4;
                            setState((byte) 3);
                            break;
                        case 5:
                            display.actorStep = 0;
                            pageReturnState = 14;
                            display.characterScroll = display.lineHeight;
                            setState((byte) 19);
                            break;
                        case 6:
                            loadScript = 5;
                            setState((byte) 3);
                            break;
                        case 7:
                            levelCoins = 0;
                            levelEnemies = 0;
                            pageReturnState = 14;
                            setState((byte) 26);
                            break;
                        default:
                            break;
                    }
                } else if (Input.isPressed(131072)) {
                    battleMenuIndex = 0;
                    setState((byte) 10);
                }

                battleMenuIndex = (byte) ((battleMenuIndex + display.battleMenuIds.length) % display.battleMenuIds.length);
                return;
            case 15:
                switch (bandSubState) {
                    // Browsing bands: 4100 and 8448 step campaignStage, which wraps over the four
                    // bands below.
                    case 0:
                        if (Input.isPressed(4100)) {
                            campaignStage--;
                            display.chapterScroll = display.lineHeight;
                        } else if (Input.isPressed(8448)) {
                            campaignStage++;
                            display.chapterScroll = display.lineHeight;
                        } else if (Input.isPressed(327712)) {
                            // A band with status 0 cannot be opened; bandSubState 1 shows a notice
                            // until the 458784 key dismisses it.
                            if (bandStatus[campaignStage] != 0) {
                                // first marked cell of the stage
                                byte minCell = bandRanges[campaignStage][0];
                                byte maxCell = (byte) (bandRanges[campaignStage][1] + 1);
                                // With no open cell in the band, the list starts at its first
                                // level. Band 1 spans cells 8 to 14; if cell 10 is the first with
                                // status 1, campaignSub becomes 2.
                                byte initialSlot = 0;
                                for (int cellIndex = minCell; cellIndex < maxCell; cellIndex++) {
                                    if (levelStatus[cellIndex] == 1) {
                                        initialSlot = (byte) (cellIndex - bandRanges[campaignStage][0]);
                                        break;
                                    }
                                }
                                campaignSub = initialSlot;
                                levelListRow = campaignSub;
                                // levelListRow follows campaignSub but is held to 0..4. State
                                // 16 moves it together with campaignSub and keeps it inside that
                                // range.
                                if (levelListRow > 4) {
                                    levelListRow = 4;
                                }
                                slotSubState = 0;
                                display.levelListScroll = display.lineHeight;
                                setState((byte) 16);
                            } else {
                                bandSubState = 1;
                            }
                        } else if (Input.isPressed(131072)) {
                            setState((byte) 12);
                        }

                        campaignStage = (byte) ((campaignStage + bandStatus.length) % bandStatus.length);
                        return;
                    case 1:
                        if (Input.isPressed(458784)) {
                            bandSubState = 0;
                        }
                        return;
                    default:
                        return;
                }
            case 16:
                switch (slotSubState) {
                    // campaignSub stops at 0 and at the band's last level, so band 0, cells 0 to
                    // 7, allows 0 to 7.
                    case 0:
                        if (Input.isPressed(4100)) {
                            if (campaignSub > 0) {
                                campaignSub--;
                                if (levelListRow > 0) levelListRow--;
                                display.levelListScroll = display.lineHeight;
                            }
                            return;
                        }
                        if (Input.isPressed(8448)) {
                            if (campaignSub < bandRanges[campaignStage][1] - bandRanges[campaignStage][0]) {
                                campaignSub++;
                                if (levelListRow < 4) levelListRow++;
                                display.levelListScroll = display.lineHeight;
                            }
                            return;
                        }
                        if (Input.isPressed(327712)) {
                            // A locked level (status 0) only shows the notice.
                            if (levelStatus[campaignSub + bandRanges[campaignStage][0]] == 0) {
                                slotSubState = 1;
                                return;
                            }

                            // The global cell: band start plus campaignSub, so band 2 level 3
                            // gives 15 + 3 = 18.
                            int selectedColumn = campaignSub + bandRanges[campaignStage][0];

                            // Cells from 4 on require activeBuffs[0]. Without it the offer for
                            // code 0 opens through setNextState, and this list comes back
                            // afterwards.
                            if (selectedColumn >= 4 && activeBuffs[0] == 0) {
                                setNextState((byte) 0, (byte) 16);
                                return;
                            }

                            // waveRules is dropped before loadRule so the new level does not
                            // reuse the previous level's moves.
                            waveRules = null;

                            // Loading the rule also rebuilds the enemy tables used by state 18.
                            loadRule(campaignStage, campaignSub);

                            // The first three stage-0 levels and the first level of stages 1 and 2
                            // use a fixed lineup. They skip the deployment screen and go straight
                            // to state 3 with loadScript 2. Every other level falls through to the
                            // deployment setup below.
                            if (campaignStage == 0 && campaignSub == 0) {
                                for (byte i = 0; i < deployGrid.length; i++) {
                                    for (byte j = 0; j < deployGrid[i].length; j++) {
                                        deployGrid[i][j] = -1; // Empty
                                    }
                                }
                                deployGrid[0][0] = 0;

                                loadScript = 2;
                                setState((byte) 3);
                                return;
                            } else if (campaignStage == 0 && campaignSub == 1) {
                                for (byte i = 0; i < deployGrid.length; i++) {
                                    for (byte j = 0; j < deployGrid[i].length; j++) {
                                        deployGrid[i][j] = -1; // Empty
                                    }
                                }
                                deployGrid[0][0] = 0;
                                deployGrid[1][0] = 8;

                                loadScript = 2;
                                setState((byte) 3);
                                return;
                            } else if (campaignStage == 0 && campaignSub == 2) {
                                for (byte i = 0; i < deployGrid.length; i++) {
                                    for (byte j = 0; j < deployGrid[i].length; j++) {
                                        deployGrid[i][j] = -1; // Empty
                                    }
                                }
                                deployGrid[0][0] = 0;
                                deployGrid[1][0] = 8;
                                deployGrid[2][0] = 9;

                                loadScript = 2;
                                setState((byte) 3);
                                return;
                            } else if ((campaignStage == 1 && campaignSub == 0) || (campaignStage == 2 && campaignSub == 0)) {
                                for (byte i = 0; i < deployGrid.length; i++) {
                                    for (byte j = 0; j < deployGrid[i].length; j++) {
                                        deployGrid[i][j] = -1; // Empty
                                    }
                                }
                                deployGrid[0][0] = 9;
                                deployGrid[1][0] = 10;

                                loadScript = 2;
                                setState((byte) 3);
                                return;
                            }
                            byte ownedUnitCount = 0;

                            // Both cursors start at the top-left of the owned list and the grid.
                            reserveCursor[0] = 0;
                            reserveCursor[1] = 0;
                            ownedCursor[0] = 0;
                            ownedCursor[1] = 0;
                            dragState = 0;

                            // mark owned unit types
                            for (byte x = 0; x < cellFlags.length; x++) {
                                for (byte y = 0; y < cellFlags[x].length; y++) {
                                    if (y * cellFlags.length + x >= unitStatus.length) {
                                        cellFlags[x][y] = 0;
                                        continue;
                                    }

                                    cellFlags[x][y] = unitStatus[y * cellFlags.length + x];
                                    if (cellFlags[x][y] == 2) {
                                        cellFlags[x][y] = 1;
                                        ownedUnitCount++;
                                    } else {
                                        cellFlags[x][y] = 0;
                                    }
                                }
                            }

                            // The grid is emptied on every visit, so a lineup from an earlier
                            // level is not kept.
                            for (byte i = 0; i < deployGrid.length; i++) {
                                for (byte j = 0; j < deployGrid[i].length; j++) {
                                    deployGrid[i][j] = -1; // Empty
                                }
                            }

                            // With more owned units than the eight deploy cells, the grid stays
                            // empty for free selection on the next screen. The hint and dragState
                            // 4 happen only the first time, guarded by freeDeployHintShown.
                            if (ownedUnitCount > deployGrid.length * deployGrid[0].length) {
                                if (freeDeployHintShown == 0) {
                                    GameView.showDialog(new String[][]{
                                        {"17",
                                         "你已经拥有超过&" + (deployGrid.length * deployGrid[0].length) + "个#兵种，可以自由调配出战兵种了，按&*#键可查看本关敌人兵种。"}
                                    }, false);
                                    freeDeployHintShown = 1;
                                    dragState = 4;
                                }
                            } else if (ownedUnitCount <= deployGrid.length * deployGrid[0].length) {
                                byte currentRow = 0;
                                byte currentCol = 0;

                                // deploy owned units in menu order
                                for (byte m = 0; m < autoDeployOrder.length; m++) {
                                    byte val = autoDeployOrder[m];

                                    // Decodes a slot number into cellFlags indexes, the reverse of
                                    // y * 6 + x above. For example, val 8 gives x = 1 and y = 2,
                                    // so cellFlags[2][1] is the same slot as unitStatus[8].
                                    byte x = (byte) (val / cellFlags.length);
                                    byte y = (byte) (val - x * cellFlags.length);
                                    if (cellFlags[y][x] == 1) {
                                        cellFlags[y][x] = 2;

                                        // Cells fill down the first index 0 to 3 before the second
                                        // index moves on, the same order resetBattle reads them
                                        // in.
                                        deployGrid[currentRow][currentCol] = val;

                                        currentRow++;
                                        if (currentRow >= deployGrid.length) {
                                            currentRow = 0;
                                            currentCol++;
                                        }
                                    }
                                }

                                // With exactly eight owned units, autoDeployOrder can place at most
                                // seven, so at least one unit is still flagged 1 here. The hint
                                // names the first of those, scanning column by column, and is
                                // shown only once per newUnitHintShown.
                                if (ownedUnitCount == deployGrid.length * deployGrid[0].length) {
                                    if (newUnitHintShown == 0) {
                                        for (byte m = 0; m < cellFlags.length; m++) {
                                            for (byte scanRow = 0; scanRow < cellFlags[m].length; scanRow++) {

                                                if (scanRow * cellFlags.length + m >= unitStatus.length) {
                                                    continue;
                                                }

                                                if (cellFlags[m][scanRow] != 1) {
                                                    continue;
                                                }

                                                if (newUnitHintShown == 0) {
                                                    byte undeployedSlot = (byte) (scanRow * cellFlags.length + m);
                                                    GameView.showDialog(new String[][]{
                                                        {"17", "你已经购买了新兵种&" + GameView.unitData[undeployedSlot][0] + "#，请将光标移动到&" + GameView.unitData[undeployedSlot][0] + "#位置，按&5#键将它列为出战兵种，再按&左软键#出击。"}
                                                    }, false);
                                                    newUnitHintShown = 1;
                                                    dragState = 4;
                                                }
                                                // This break only leaves the inner loop. The outer
                                                // loop keeps scanning, but newUnitHintShown is already 1, so
                                                // no second dialog opens.
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    // Stage 0 level 3 also opens a dialog and holds deployment in
                                    // dragState 4 until it is read.
                                    if (campaignStage == 0 && campaignSub == 3) {
                                        GameView.showDialog(new String[][]{
                                                    {"17",
                                                     "已经自动选好出战兵种，请按&左软键#出战。"}
                                                }, false);
                                        dragState = 4;
                                    }
                                }
                            }

                            // Enters deployment with the text scroll restarted.
                            display.count = display.lineHeight;
                            setState((byte) 17);
                            return;
                        }
                        if (Input.isPressed(131072)) {
                            setState((byte) 15);
                        }
                        return;

                    case 1:
                        if (Input.isPressed(458784)) {
                            slotSubState = 0;
                        }
                        return;
                    default:
                        return;
                }

            case 17:
                handleDeploymentInput();
                return;

            case 18:
                // enemyInfoPanel picks which grid the cursor is in: 0 for enemySoldiers with soldierCursor, 1 for
                // enemyGenerals with generalCursor. Index [0] is the column and [1] is the row.
                if (Input.isPressed(4100)) {
                    if (enemyInfoPanel == 0) {
                        if (soldierCursor[1] > 0) {
                            soldierCursor[1]--;
                            enemyInfoScroll = display.lineHeight;
                        }
                        return;
                    }
                    if (generalCursor[1] > 0) {
                        generalCursor[1]--;
                        enemyInfoScroll = display.lineHeight;
                        return;
                    }
                    // move back into the first grid
                    enemyInfoPanel = 0;
                    soldierCursor[0] = generalCursor[0];
                    soldierCursor[1] = (byte) (enemySoldiers[soldierCursor[0]].length - 1);
                    enemyInfoScroll = display.lineHeight;
                    return;
                }
                if (Input.isPressed(8448)) {
                    if (enemyInfoPanel == 0) {
                        if (soldierCursor[1] < enemySoldiers[soldierCursor[0]].length - 1) {
                            soldierCursor[1]++;
                            enemyInfoScroll = display.lineHeight;
                        } else {
                            // move on into the second grid
                            enemyInfoPanel = 1;
                            generalCursor[0] = soldierCursor[0];
                            generalCursor[1] = 0;
                            enemyInfoScroll = display.lineHeight;
                        }
                        return;
                    }
                    if (generalCursor[1] < enemyGenerals[generalCursor[0]].length - 1) {
                        generalCursor[1]++;
                        enemyInfoScroll = display.lineHeight;
                    }
                    return;
                }
                if (Input.isPressed(16400)) {
                    if (enemyInfoPanel == 0) {
                        if (soldierCursor[0] > 0) {
                            soldierCursor[0]--;
                            enemyInfoScroll = display.lineHeight;
                        }
                        return;
                    }
                    if (generalCursor[0] > 0) {
                        generalCursor[0]--;
                        enemyInfoScroll = display.lineHeight;
                    }
                    return;
                }
                if (Input.isPressed(32832)) {
                    if (enemyInfoPanel == 0) {
                        if (soldierCursor[0] < enemySoldiers.length - 1) {
                            soldierCursor[0]++;
                            enemyInfoScroll = display.lineHeight;
                        }
                        return;
                    }
                    if (generalCursor[0] < enemyGenerals.length - 1) {
                        generalCursor[0]++;
                        enemyInfoScroll = display.lineHeight;
                    }
                    return;
                }
                // This key mask resets both cursors and returns to deployment.
                if (Input.isPressed(198656)) {
                    enemyInfoPanel = 0;
                    soldierCursor[0] = 0;
                    soldierCursor[1] = 0;
                    generalCursor[0] = 0;
                    generalCursor[1] = 0;
                    setState((byte) 17);
                }
                return;

            case 19:
                // The character page returns to whatever pageReturnState holds, 13 or 14.
                if (Input.isPressed(196608)) {
                    setState(pageReturnState);
                }
                return;

            case 20:
                // equipScreenState is the sub-state. 0 is the category row, 1 to 3 are the three lists,
                // 4 and 5 are notices, and 6 confirms a switch to a lower entry. savedSubState is
                // where notices and the confirm go back to.
                switch (equipScreenState) {
                    case 0:
                        // equipRow 0 is the category row, and blinkTimer2 is the category (0..2).
                        // The 4100 and 8448 keys switch to equipRow 2 or 1, but only from category
                        // 0. Any other equipRow value is a three-entry cursor that wraps.
                        if (equipRow == 0) {
                            if (Input.isPressed(4100)) {
                                if (blinkTimer2 == 0) {
                                    equipRow = 2;
                                    display.characterScroll = display.lineHeight;
                                }
                                return;
                            }
                            if (Input.isPressed(8448)) {
                                if (blinkTimer2 == 0) {
                                    equipRow = 1;
                                    display.characterScroll = display.lineHeight;
                                }
                                return;
                            }
                            if (Input.isPressed(16400)) {
                                blinkTimer2--;
                                blinkTimer2 = (byte) ((blinkTimer2 + 3) % 3);
                                display.characterScroll = display.lineHeight;
                                return;
                            }
                            if (Input.isPressed(32832)) {
                                blinkTimer2++;
                                blinkTimer2 = (byte) ((blinkTimer2 + 3) % 3);
                                display.characterScroll = display.lineHeight;
                                return;
                            }
                            if (Input.isPressed(327712)) {
                                switch (blinkTimer2) {
                                    case 0:
                                        equipScreenState = 1;
                                        // Each list opens on its equipped entry, or on entry 0
                                        // when nothing is equipped.
                                        if (equippedGun >= 0) {
                                            blinkTimer2 = equippedGun;
                                        } else {
                                            blinkTimer2 = 0;
                                        }
                                        display.characterScroll = display.lineHeight;
                                        return;
                                    case 1:
                                        equipScreenState = 2;
                                        if (equippedSword >= 0) {
                                            blinkTimer2 = equippedSword;
                                        } else {
                                            blinkTimer2 = 0;
                                        }
                                        display.characterScroll = display.lineHeight;
                                        return;
                                    case 2:
                                        equipScreenState = 3;
                                        if (equippedArmor >= 0) {
                                            blinkTimer2 = equippedArmor;
                                        } else {
                                            blinkTimer2 = 0;
                                        }
                                        display.characterScroll = display.lineHeight;
                                        break;
                                    default:
                                        break;
                                }
                                return;
                            }
                            if (Input.isPressed(131072)) {
                                // Leaving resets the cursor so the screen reopens on the first
                                // category.
                                equipRow = 0;
                                blinkTimer2 = 0;
                                display.characterScroll = display.lineHeight;
                                setState((byte) 12);
                            }
                            return;
                        }
                        // With equipRow 1 or 2 the vertical keys step it over 0..2, and reaching 0
                        // returns to the category row.
                        if (Input.isPressed(4100)) {
                            equipRow--;
                            display.characterScroll = display.lineHeight;
                        } else if (Input.isPressed(8448)) {
                            equipRow++;
                            display.characterScroll = display.lineHeight;
                        } else if (Input.isPressed(131072)) {
                            equipRow = 0;
                            blinkTimer2 = 0;
                            display.characterScroll = display.lineHeight;
                            setState((byte) 12);
                        }
                        equipRow = (byte) ((equipRow + 3) % 3);
                        return;
                    case 1:
                        if (Input.isPressed(16400)) {
                            blinkTimer2--;
                            blinkTimer2 = (byte) ((blinkTimer2 + ownedGuns.length) % ownedGuns.length);
                            display.characterScroll = display.lineHeight;
                        } else if (Input.isPressed(32832)) {
                            blinkTimer2++;
                            blinkTimer2 = (byte) ((blinkTimer2 + ownedGuns.length) % ownedGuns.length);
                            display.characterScroll = display.lineHeight;
                        } else if (Input.isPressed(327712)) {
                            // The equipped entry shows notice 4, an entry not owned shows notice
                            // 5, an owned entry below the equipped index asks for confirmation
                            // (6), and any other owned entry is equipped at once. With nothing
                            // equipped (-1) every owned entry is equipped at once.
                            if (blinkTimer2 != equippedGun) {
                                if (ownedGuns[blinkTimer2] == 1) {
                                    if (blinkTimer2 < equippedGun) {
                                        savedSubState = equipScreenState;
                                        equipScreenState = 6;
                                    } else {
                                        // After applying, blinkTimer2 is set back to this list's
                                        // category index (0, 1 or 2) so the category row reopens
                                        // on it. Only this list's choice is passed to
                                        // display.setSpearImage.
                                        equippedGun = blinkTimer2;
                                        display.setSpearImage(equippedGun);
                                        blinkTimer2 = 0;
                                        equipScreenState = 0;
                                    }
                                } else {
                                    savedSubState = equipScreenState;
                                    equipScreenState = 5;
                                }
                            } else {
                                savedSubState = equipScreenState;
                                equipScreenState = 4;
                            }
                        } else if (Input.isPressed(131072)) {
                            // Cancel returns to the category row on this list's category, 0 for
                            // guns.
                            equipScreenState = 0;
                            blinkTimer2 = 0;
                        }
                        // Resting the cursor on an entry clears its new mark.
                        if (blinkTimer2 >= 0 && blinkTimer2 < newGunMarks.length) {
                            newGunMarks[blinkTimer2] = 0;
                        }
                        return;
                    case 2:
                        if (Input.isPressed(16400)) {
                            blinkTimer2--;
                            blinkTimer2 = (byte) ((blinkTimer2 + ownedSwords.length) % ownedSwords.length);
                            display.characterScroll = display.lineHeight;
                        } else if (Input.isPressed(32832)) {
                            blinkTimer2++;
                            blinkTimer2 = (byte) ((blinkTimer2 + ownedSwords.length) % ownedSwords.length);
                            display.characterScroll = display.lineHeight;
                        } else if (Input.isPressed(327712)) {
                            if (blinkTimer2 != equippedSword) {
                                if (ownedSwords[blinkTimer2] == 1) {
                                    if (blinkTimer2 < equippedSword) {
                                        savedSubState = equipScreenState;
                                        equipScreenState = 6;
                                    } else {
                                        // Only the gun choice updates the hero image; swords and
                                        // armour just change the equipped index.
                                        equippedSword = blinkTimer2;
                                        blinkTimer2 = 1;
                                        equipScreenState = 0;
                                    }
                                } else {
                                    savedSubState = equipScreenState;
                                    equipScreenState = 5;
                                }
                            } else {
                                savedSubState = equipScreenState;
                                equipScreenState = 4;
                            }
                        } else if (Input.isPressed(131072)) {
                            equipScreenState = 0;
                            blinkTimer2 = 1;
                        }
                        if (blinkTimer2 >= 0 && blinkTimer2 < newSwordMarks.length) {
                            newSwordMarks[blinkTimer2] = 0;
                        }
                        return;
                    case 3:
                        if (Input.isPressed(16400)) {
                            blinkTimer2--;
                            blinkTimer2 = (byte) ((blinkTimer2 + ownedArmors.length) % ownedArmors.length);
                            display.characterScroll = display.lineHeight;
                        } else if (Input.isPressed(32832)) {
                            blinkTimer2++;
                            blinkTimer2 = (byte) ((blinkTimer2 + ownedArmors.length) % ownedArmors.length);
                            display.characterScroll = display.lineHeight;
                        } else if (Input.isPressed(327712)) {
                            if (blinkTimer2 != equippedArmor) {
                                if (ownedArmors[blinkTimer2] == 1) {
                                    if (blinkTimer2 < equippedArmor) {
                                        savedSubState = equipScreenState;
                                        equipScreenState = 6;
                                    } else {
                                        equippedArmor = blinkTimer2;
                                        blinkTimer2 = 2;
                                        equipScreenState = 0;
                                    }
                                } else {
                                    savedSubState = equipScreenState;
                                    equipScreenState = 5;
                                }
                            } else {
                                savedSubState = equipScreenState;
                                equipScreenState = 4;
                            }
                        } else if (Input.isPressed(131072)) {
                            equipScreenState = 0;
                            blinkTimer2 = 2;
                        }
                        if (blinkTimer2 >= 0 && blinkTimer2 < newArmorMarks.length) {
                            newArmorMarks[blinkTimer2] = 0;
                        }
                        return;
                    case 4:
                    case 5:
                        // Notices close on the 458784 key and return to the list they came from.
                        if (Input.isPressed(458784)) {
                            equipScreenState = savedSubState;
                        }
                        return;
                    case 6:
                        // Confirming applies the lower entry for the list saved in savedSubState
                        // and returns to the category row; cancelling goes back to that list.
                        if (Input.isPressed(327712)) {
                            switch (savedSubState) {
                                case 1:
                                    equippedGun = blinkTimer2;
                                    display.setSpearImage(equippedGun);
                                    blinkTimer2 = 0;
                                    break;
                                case 2:
                                    equippedSword = blinkTimer2;
                                    blinkTimer2 = 1;
                                    break;
                                case 3:
                                    equippedArmor = blinkTimer2;
                                    blinkTimer2 = 2;
                                    break;
                                default:
                                    break;
                            }
                            equipScreenState = 0;
                        } else if (Input.isPressed(131072)) {
                            equipScreenState = savedSubState;
                        }
                        return;
                    default:
                        return;
                }
            case 21:
                // The cursor wraps over 6 columns (recruitColumn) and 3 rows (gridRow), and the
                // slot is gridRow * 6 + recruitColumn. Row 2, column 4 gives 16, the last unitStatus
                // entry. Row 2, column 5 gives 17, which is past the end and is treated as
                // unavailable.
                switch (gridSubState) {
                    case 0:
                        // The vertical keys wrap over the three rows and the horizontal keys over
                        // the six columns.
                        if (Input.isPressed(4100)) {
                            gridRow--;
                            gridRow = (byte) ((gridRow + cellFlags[recruitColumn].length) % cellFlags[recruitColumn].length);
                            display.count = display.lineHeight;
                        } else if (Input.isPressed(8448)) {
                            gridRow++;
                            gridRow = (byte) ((gridRow + cellFlags[recruitColumn].length) % cellFlags[recruitColumn].length);
                            display.count = display.lineHeight;
                        } else if (Input.isPressed(16400)) {
                            recruitColumn--;
                            recruitColumn = (byte) ((recruitColumn + cellFlags.length) % cellFlags.length);
                            display.count = display.lineHeight;
                        } else if (Input.isPressed(32832)) {
                            recruitColumn++;
                            recruitColumn = (byte) ((recruitColumn + cellFlags.length) % cellFlags.length);
                            display.count = display.lineHeight;
                        } else if (Input.isPressed(327712)) {
                            // Status 1 opens the buy prompt, status 2 the already-owned notice,
                            // and status 0 or the missing slot 17 the unavailable notice.
                            if (gridRow * cellFlags.length + recruitColumn < unitStatus.length
                                && unitStatus[gridRow * cellFlags.length + recruitColumn] != 0) {
                                if (unitStatus[gridRow * cellFlags.length + recruitColumn] == 1) {
                                    gridSubState = 1;
                                } else if (unitStatus[gridRow * cellFlags.length + recruitColumn] == 2) {
                                    gridSubState = 3;
                                }
                            } else {
                                gridSubState = 4;
                            }
                        } else if (Input.isPressed(131072)) {
                            recruitColumn = 0;
                            gridRow = 0;
                            setState((byte) 12);
                        }
                        // Resting on a slot clears its unlock highlight.
                        if (gridRow * cellFlags.length + recruitColumn >= 0 && gridRow * cellFlags.length + recruitColumn < cellHighlights.length) {
                            cellHighlights[gridRow * cellFlags.length + recruitColumn] = 0;
                        }
                        return;
                    case 1:
                        // buy the selected unit if affordable
                        if (Input.isPressed(327712)) {
                            // The cost is taken from funds only when enough is left, so the
                            // total never goes negative here. For example, 20 with a cost of 15
                            // leaves 5. A successful buy marks the slot owned (2).
                            if (funds >= getUnitPrice((byte) (gridRow * cellFlags.length + recruitColumn))) {
                                funds -= getUnitPrice((byte) (gridRow * cellFlags.length + recruitColumn));
                                gridSubState = 5;
                                unitStatus[gridRow * cellFlags.length + recruitColumn] = 2;
                                display.count = display.lineHeight;
                            } else {
                                gridSubState = 2;
                            }
                        } else if (Input.isPressed(131072)) {
                            gridSubState = 0;
                        }
                        return;
                    case 2:
                        // Either key closes the not-enough-funds notice.
                        if (Input.isPressed(327712)) {
                            gridSubState = 0;
                        } else if (Input.isPressed(131072)) {
                            gridSubState = 0;
                        }
                        return;
                    case 3:
                    case 4:
                    case 5:
                        if (Input.isPressed(458784)) {
                            gridSubState = 0;
                        }
                        return;
                    default:
                        return;
                }
            case 22:
                // The horizontal keys page through the enemy book.
                if (Input.isPressed(16400)) {
                    enemyBookIndex--;
                    display.panelScrollY = display.lineHeight;
                } else if (Input.isPressed(32832)) {
                    enemyBookIndex++;
                    display.panelScrollY = display.lineHeight;
                } else if (Input.isPressed(196608)) {
                    setState((byte) 12);
                }
                // enemyBookIndex wraps over the 24 enemiesSeen entries.
                enemyBookIndex = (byte) ((enemyBookIndex + enemiesSeen.length) % enemiesSeen.length);
                return;
            case 23:
                // Once skipFlag is set, input is ignored. While storyScrolled, only 262176 skips;
                // otherwise only 131072 does.
                if (!display.transitioning) {
                    if (storyScrolled) {
                        if (Input.isPressed(262176)) {
                            display.transitioning = true;
                            display.transitionFrame = 0;
                        }
                        return;
                    } else if (Input.isPressed(131072)) {
                        display.transitioning = true;
                        display.transitionFrame = 0;
                    }
                }
                return;
            case 24:
                handleChapterStoryInput();
                return;
            case 25:
                if (introPhase == 0) {
                    if (Input.isPressed(262176)) {
                        introPhase = 1;
                        // The first press records display.storyTextHeight in introReveal, and the second
                        // press starts the skip.
                        introReveal = display.storyTextHeight;
                    }
                    return;
                }
                // The second press starts the exit transition; tick goes into battle when it ends.
                if (introPhase == 1 && Input.isPressed(262176)) {
                    introPhase = 2;
                    display.transitionFrame = 0;
                    display.transitioning = true;
                }
                return;
            case 26:
                // While no notice shows, the menu is browsed; otherwise only the 458784 key clears
                // the notice.
                if (levelCoins == 0) {
                    if (Input.isPressed(4100)) {
                        levelEnemies--;
                    } else if (Input.isPressed(8448)) {
                        levelEnemies++;
                    } else if (Input.isPressed(327712)) {
                        // This local shadows the field of the same name; it holds the code from
                        // display.menuItems at the cursor.
                        byte selectedIndex = display.menuItems[levelEnemies];

                        // Slot types 4, 5 and 6 are refused with notice 1 while their activeBuffs
                        // entry is already above 0. Types 1 and 2 are refused with notice 2 unless
                        // menuReturnState is 10. All other types go straight to setNextState.
                        if (selectedIndex != 4
                            && selectedIndex != 5
                            && selectedIndex != 6) {

                            if (selectedIndex != 1
                                && selectedIndex != 2) {
                                setNextState(selectedIndex, (byte) 26);
                            } else if (menuReturnState != 10) {
                                levelCoins = 2;
                            } else {
                                setNextState(selectedIndex, (byte) 26);
                            }
                        } else {
                            // activeBuffs is indexed by the code itself here, so codes 4 to 6 are
                            // refused once granted.
                            if (activeBuffs[selectedIndex] > 0) {
                                levelCoins = 1;
                            } else {
                                setNextState(selectedIndex, (byte) 26);
                            }
                        }
                    } else if (Input.isPressed(131072)) {
                        levelEnemies = 0;
                        setState(pageReturnState);
                    }
                    // Wraps after each key like the other menus.
                    levelEnemies = (byte) ((levelEnemies + display.menuItems.length) % display.menuItems.length);
                    return;
                }
                if (Input.isPressed(458784)) {
                    levelCoins = 0;
                }
                return;
            case 27:
                // State 27 waits with no input; in this class only onAction leaves it.
                return;
            default:
                break;
        }
    }


    
    /**
     * Derives cursorCell from cursor for the current mode so the whole skill area stays above
     * cursorLimits[1]. Mode 0 takes the cursor row as is. Mode 1 uses the area height
     * gridSizes[1][areaLevel][1]; at level 3 the area is 3 high, so a cursor on row 4 with limit 4
     * starts it at row 2. Mode 2 uses 2 * height - 1 rows; level 2 gives 3 rows and level 3 gives
     * 5, and with 5 rows a cursor on row 3 starts at row 0.
     */
    private static void fitCursorToBounds()
    {
        cursorCell[0] = cursor[0];

        switch (mode)
        {

            case 0:
            {
                cursorCell[1] = cursor[1];

                break;

            }

            case 1:
            {

                // A negative level means the skill is not learned; it is read as level 0 for
                // sizing.
                byte level = BattleData.hero.areaLevel;

                if (level < 0)
                {

                    level = 0;

                }

                cursorCell[1] = cursor[1];

                if (cursor[1] + gridSizes[mode][level][1] - 1 > cursorLimits[1])
                {

                    cursorCell[1] = (byte) (cursorLimits[1] + 1 - gridSizes[mode][level][1]);

                }

                break;

            }

            case 2:
            {

                byte level = BattleData.hero.lineLevel;

                if (level < 0)
                {

                    level = 0;

                }

                byte lineSpan = (byte) ((gridSizes[mode][level][1] * 2) - 1);

                // A height of 0 would give -1 rows, so the span is raised to 1.
                if (lineSpan <= 0)
                {

                    lineSpan = 1;

                }

                cursorCell[1] = cursor[1];

                // A one-row line never needs shifting.
                if ((lineSpan != 1) && (cursor[1] + lineSpan - 1 > cursorLimits[1]))
                {

                    cursorCell[1] = (byte) (cursorLimits[1] + 1 - lineSpan);

                }

                break;

            }

        }

    }

    
    /**
     * Aiming input for battleState 5. The confirm key fires the skill in the current mode, cancel
     * returns to play, and held direction keys repeat every tick. cursor stays inside
     * cursorLimits, while cursorCell is the area start, which in modes 1 and 2 may differ from
     * cursor.
     */
    private void handleCursorInput()
    {
        if (unnamed.Input.isPressed(262176))
        {
            startHeroSkill(mode);
        }
        else if (unnamed.Input.isPressed(131072))
        {
            battleState = 1;
        }
        else if (unnamed.Input.isPressed(4100) || unnamed.Input.isHeld(4100))
        {
            switch (mode)
            {

                case 0:
                {

                    // Mode 0 aims at a single row: cursorCell moves within the limits and cursor
                    // follows it.
                    if (cursorCell[1] > 0)
                    {
                        if (cursorCell[1] - 1 >= cursorLimits[0])
                        {
                                            cursorCell[1]--;
                        }
                    }

                    if ((cursorCell[1] >= cursorLimits[0])
                        && (cursorCell[1] <= cursorLimits[1]))
                    {
                                        cursor[1] = cursorCell[1];
                    }

                    break;

                }

                case 1:
                {

                    if (cursorCell[1] > 0)
                    {
                        if (cursorCell[1] - 1 >= cursorLimits[0])
                        {
                                            cursorCell[1]--;
                        }
                    }

                    if ((cursorCell[1] >= cursorLimits[0])
                        && (cursorCell[1] <= cursorLimits[1]))
                    {
                                        cursor[1] = cursorCell[1];
                    }

                    break;

                }

                case 2:
                {

                    byte level = BattleData.hero.lineLevel;

                    if (level < 0)
                    {

                        level = 0;

                    }

                    byte lineSpan = (byte) ((gridSizes[mode][level][1] * 2) - 1);

                    if (lineSpan <= 0)
                    {
                        lineSpan = 1;
                    }

                    if (lineSpan == 1)
                    {

                        if (cursorCell[1] > 0)
                        {
                            if (cursorCell[1] - 1 >= cursorLimits[0])
                            {
                                            cursorCell[1]--;
                            }
                        }

                        if ((cursorCell[1] >= cursorLimits[0])
                            && (cursorCell[1] <= cursorLimits[1]))
                        {
                                            cursor[1] = cursorCell[1];
                        }

                    }
                    else
                    {

                        // For a multi-row line the start may go one row above cursorLimits[0], for
                        // example to -1 when the limit is 0; cursor only follows while the start
                        // is inside the limits.
                        if (cursorCell[1] >= 0)
                        {
                            if (cursorCell[1] - 1 >= cursorLimits[0] - 1)
                            {
                                            cursorCell[1]--;
                            }
                        }

                        if ((cursorCell[1] >= cursorLimits[0])
                            && (cursorCell[1] <= cursorLimits[1]))
                        {
                                            cursor[1] = cursorCell[1];
                        }

                    }

                    break;

                }

            }

        }
        else if (unnamed.Input.isPressed(8448) || unnamed.Input.isHeld(8448))
        {

            switch (mode)
            {

                case 0:
                {
                    if (cursorCell[1] < (blockGrid[cursorCell[0]].length - 1))
                    {
                        if (cursorCell[1] + 1 <= cursorLimits[1])
                        {
                                            cursorCell[1]++;
                        }
                    }

                    if ((cursorCell[1] >= cursorLimits[0])
                        && (cursorCell[1] <= cursorLimits[1]))
                    {
                                        cursor[1] = cursorCell[1];
                    }

                    break;

                }

                case 1:
                {

                    byte level = BattleData.hero.areaLevel;

                    if (level < 0)
                    {
                        level = 0;
                    }

                    // The area moves down only while its bottom, cursorCell + height, stays inside
                    // both the grid and the limit. With height 2 and limit 4 the start stops at 3,
                    // covering rows 3 and 4, and cursor moves along by one.
                    if (cursorCell[1] + gridSizes[mode][level][1] < blockGrid[cursorCell[0]].length)
                    {
                        if (cursorCell[1] + gridSizes[mode][level][1] <= cursorLimits[1])
                        {
                                            cursorCell[1]++;

                            if (cursor[1] < (blockGrid[cursor[0]].length - 1))
                            {
                                if (cursor[1] + 1 <= cursorLimits[1])
                                {
                                                    cursor[1]++;
                                }
                            }

                        }
                    }

                    break;

                }

                case 2:
                {

                    byte level = BattleData.hero.lineLevel;

                    if (level < 0)
                    {

                        level = 0;

                    }

                    byte lineSpan = (byte) ((gridSizes[mode][level][1] * 2) - 1);

                    if (lineSpan <= 0)
                    {

                        lineSpan = 1;

                    }

                    if (lineSpan == 1)
                    {

                        if (cursorCell[1] < blockGrid[cursorCell[0]].length - 1)
                        {
                            if (cursorCell[1] + 1 <= cursorLimits[1])
                            {
                                            cursorCell[1]++;
                            }
                        }

                        if ((cursorCell[1] >= cursorLimits[0])
                            && (cursorCell[1] <= cursorLimits[1]))
                        {
                                            cursor[1] = cursorCell[1];
                        }

                    }
                    else
                    {
                        // The span covers rows cursorCell[1] to cursorCell[1]+lineSpan-1. As with the up
                        // key, its last row may pass the grid and cursorLimits[1] by one, where it
                        // is drawn grey and not hit. Example: lineSpan 3, limit 4 allows a start of 3.
                        if (cursorCell[1] + lineSpan < blockGrid[cursorCell[0]].length + 1)
                        {
                            if (cursorCell[1] + lineSpan <= cursorLimits[1] + 1)
                            {
                                            cursorCell[1]++;

                                if (cursor[1] < (blockGrid[cursor[0]].length - 1))
                                {
                                    if (cursor[1] + 1 <= cursorLimits[1])
                                    {
                                                        cursor[1]++;
                                    }
                                }
                            }
                        }
                    }

                    break;

                }

            }

        }
        else if (unnamed.Input.isPressed(16400) || unnamed.Input.isHeld(16400))
        {

            // Moving left starts a camera scroll only when the new column is below 7, so leaving
            // the last column does not scroll.
            if (cursorCell[0] > 0)
            {
                            cursorCell[0]--;
                if (cursorCell[0] < blockGrid.length - 2)
                {
                    startColumnScroll(false);
                }
            }
            cursor[0] = cursorCell[0];

        }
        else if (unnamed.Input.isPressed(32832) || unnamed.Input.isHeld(32832))
        {
            // Moving right always starts a scroll; the scroll itself stops at the camera's right
            // limit.
            if (cursorCell[0] < blockGrid.length - 1)
            {
                            cursorCell[0]++;
                startColumnScroll(true);
            }
            cursor[0] = cursorCell[0];
        }
    }

    
    /**
     * Starts the skill sequence of battleState 6. The hero is placed at (112, 153), written 0x99,
     * the same post returnHeroToPost uses. The current x is kept for the return, cost and cooldown
     * apply in modes 1 and 2, and every other unit and foe is frozen with its shots ended. For
     * example mode 2 costs 300 foodStock, or 150 with activeBuffs[5].
     */
    protected final void startHeroSkill(byte currentMode)
    {
        BattleData.hero.ai.phase = 0;
        BattleData.hero.posX = 112;
        BattleData.hero.posY = 0x99;
        
        battleState = 6;

        // updateBattle pans back to this x in phases 3 and 4.
        targetOffsetX = GameView.sharedViewport.x;
        phase = 0;
        animStep = 0;
        // Only modes 1 and 2 adjust foodStock and store a result, each with its own level; modes 0,
        // 3 and any other value skip scoring.
        if (currentMode != 3)
        {
            if (currentMode == 1)
            {

                foodStock -= getMagicCost(currentMode);

                startSkillCooldown(currentMode, BattleData.hero.areaLevel);

            }
            else if (currentMode == 2)
            {

                foodStock -= getMagicCost(currentMode);

                startSkillCooldown(currentMode, BattleData.hero.lineLevel);
            }

        }

        // freeze every entity and its shots
        for (byte i = 0; i < BattleData.units.length; i++)
        {
            if (BattleData.units[i] != null)
            {

                BattleData.units[i].frozen = true;
                BattleData.units[i].canMove = false;

                // Units without a shots array are only frozen.
                if (BattleData.units[i].shots != null)
                {
                    for (byte j = 0; j < BattleData.units[i].shots.length; j++)
                    {
                        BattleData.units[i].shots[j].finished = true;
                    }
                }
            }
        }

        for (byte i = 0; i < BattleData.foes.length; i++)
        {
            // the player is left as is

            if ((BattleData.foes[i] != null) && !BattleData.foes[i].equals(BattleData.hero))
            {
                BattleData.foes[i].frozen = true;
                BattleData.foes[i].canMove = false;

                if (BattleData.foes[i].shots != null)
                {
                    for (byte j = 0; j < BattleData.foes[i].shots.length; j++)
                    {
                        BattleData.foes[i].shots[j].finished = true;
                    }
                }
            }
        }
    }

    
    /**
     * Confirmation for battleState 4. Confirming clears every cell of the cursor row that holds
     * the same foe index, so a unit two columns wide frees both cells, then deactivates that foe
     * and gives it state 9. Either key returns to play.
     */
    private static void handleRemoveConfirm()
    {
        if (unnamed.Input.isPressed(327712))
        {
            // clear every cell of the cursor's line that holds the selected block
            short block = blockGrid[cursor[0]][cursor[1]];
            // a unit that fell while the question was open has already freed its cells
            if (block < 0)
            {
                battleState = 1;
                return;
            }

            // Only the cursor row is scanned, across all nine columns.
            for (short i = 0; i < blockGrid.length; i++)
            {
                if (blockGrid[i][cursor[1]] == block)
                {
                    blockGrid[i][cursor[1]] = -1;
                }
            }

            BattleData.foes[block].active = false;
            BattleData.foes[block].state = 0x9;

            battleState = 1;

        }
        else if (unnamed.Input.isPressed(131072))
        {
            battleState = 1;
        }

    }

    
    /**
     * Plain cursor movement for play and placement. The directions are tested in turn and only the
     * first pressed or held one acts. Rows stay within cursorLimits and columns within the nine
     * grid columns; column moves start a camera scroll under the same rule as handleCursorInput.
     */
    private void moveCursor()
    {

        if (unnamed.Input.isPressed(4100) || unnamed.Input.isHeld(4100))
        {

            if (cursor[1] > 0)
            {
                if (cursor[1] - 1 >= cursorLimits[0])
                {
                                cursor[1]--;
                }
            }

        }
        else if (unnamed.Input.isPressed(8448) || unnamed.Input.isHeld(8448))
        {

            if (cursor[1] < (blockGrid[cursor[0]].length - 1))
            {
                if (cursor[1] + 1 <= cursorLimits[1])
                {
                                cursor[1]++;
                }
            }
        }
        else if (unnamed.Input.isPressed(16400) || unnamed.Input.isHeld(16400))
        {
            if (cursor[0] > 0)
            {

                            cursor[0]--;
                if (cursor[0] < blockGrid.length - 2)
                {
                    startColumnScroll(false);
                }
            }
        }
        else if (unnamed.Input.isPressed(32832) || unnamed.Input.isHeld(32832))
        {

            if (cursor[0] < blockGrid.length - 1)
            {

                            cursor[0]++;
                startColumnScroll(true);

            }
        }
    }

    //========================================================================
    protected static void advanceTickCounter()
    {
        // count up, wrapping back to 0 after 59
        if (++frameCount > 59)
        {
            // frameCount is a byte, so it is wrapped here long before it could overflow.
            frameCount = 0;
        }
    }


    /**
     * Advances one frame of timed work: music pause and resume, the logo timers, the staged load
     * scripts, the battle simulation, the camp transition, the deployment move and the story
     * pages. State changes happen only through setState, and each load script spreads its work
     * over ticks 1 to 20 and chooses the next state on tick 21.
     */
    public final void tick() {
        // While paused, the soundManager is frozen; otherwise it is refreshed. The
        // state switch runs in both cases.
        if (display.isPaused()) {
            soundManager.pause();
        } else {
            soundManager.resumeMusic();
        }
        switch (state) {
            case 0: {
                // Each logo stays for 21 ticks: timer counts 0 to 20 and the following tick
                // changes state.
                if (timer < 20) {
                    timer++;
                } else {
                    timer = 0;
                    setState((byte) 1);
                }
            }
            break;

            case 1: {
                if (timer < 20) {
                    timer++;
                } else {
                    timer = 0;
                    // The logo images are dropped before the sound prompt of state 2.
                    display.unloadLogoImages();
                    setState((byte) 2);
                }
            }
            break;

            case 3: {
                // setState cleared timer, so the first step seen is 1; numbers that no case lists
                // are idle ticks.
                timer++;
                switch (loadScript) {
                    // Script 0, start-up: creates battleData, loads shared images and menu
                    // graphics, fills defaults, reads saved progress, and then goes to state 4.
                    case 0: {
                        if (timer <= 20) {
                            switch (timer) {
                                case 2: {
                                    // battleData is created on step 2 because step 14, and the
                                    // later loadScript scripts, call into it.
                                    battleData = new BattleData(this);
                                }
                                break;
                                case 4: {
                                    GameView.loadArgbImages();
                                }
                                break;
                                case 6: {
                                    display.loadNumberImages();
                                }
                                break;
                                case 8: {
                                    display.loadPointImages();
                                }
                                break;
                                case 10: {
                                    display.loadInterfaceBack();
                                }
                                break;
                                case 12: {
                                    display.loadMenuImages();
                                }
                                break;
                                case 14: {
                                    battleData.loadData();
                                }
                                break;
                                case 16: {
                                    display.loadInterfaceWord();
                                }
                                break;
                                case 18:
                                    break;
                                case 19: {
                                    // reset fills defaults before any record is read, so without
                                    // saved progress the game starts fresh.
                                    reset();
                                    saveState();
                                    // Record 1 is read first. Only when it is nonzero are records
                                    // 2 to 15 read. They replace instance arrays and also the
                                    // static arrays shared by every instance. The store is closed on
                                    // both paths.
                                    savedFlag = World.readByte(1);
                                    if (savedFlag != 0) {
                                        bandStatus = World.readBytes(2);
                                        levelStatus = World.readBytes(3);
                                        unitStatus = World.readBytes(4);
                                        enemiesSeen = World.readBytes(5);
                                        ownedGuns = World.readBytes(6);
                                        ownedSwords = World.readBytes(7);
                                        ownedArmors = World.readBytes(8);
                                        equippedGun = World.readByte(9);
                                        equippedSword = World.readByte(10);
                                        equippedArmor = World.readByte(11);
                                        funds = World.readInt(12);
                                        newUnitHintShown = World.readByte(13);
                                        freeDeployHintShown = World.readByte(14);
                                        activeBuffs = World.readBytes(15);
                                    }
                                    World.commit();
                                    // With saved progress, both indices become 1, so
                                    // startMenuCodes[1][1] gives 1 and loadScript 1 goes to the menu.
                                    // With both still 0, startMenuCodes[0][0] gives 0, so loadScript 1
                                    // loads the story images at step 16 and starts the story
                                    // scroll.
                                    if (savedFlag != 0) {
                                        startMenuIndex = 1;
                                        startMenuRow = 1;
                                    }
                                    break;
                                }
                            }
                        } else {
                            // State 4 lasts a single tick and passes to state 5; both play track
                            // 0.
                            campaignStage = 0;
                            setState((byte) 4);
                        }
                    }
                    break;
                    // Script 1, into camp: frees menu images, loads camp, unit, fight, equipment
                    // and hero graphics, resets the funds counter, and for a new game loads the
                    // story images.
                    case 1: {
                        if (timer <= 20) {
                            switch (timer) {
                                case 2: {
                                    display.releaseMenuImages();
                                }
                                break;
                                case 4: {
                                    display.loadCampImages();
                                }
                                break;
                                case 6: {
                                    display.loadUnitHeads();
                                }
                                break;
                                case 8: {
                                    display.loadFightImages();
                                }
                                break;
                                case 10: {
                                    display.loadEquipImages();
                                }
                                break;
                                case 12: {
                                    display.loadHeroActor();
                                }
                                break;
                                case 14: {
                                    display.loadEnemyHeads();
                                }
                                break;
                                case 15: {
                                    // battleData exists since script 0, so the counter view can be
                                    // reset here before the camp shows funds.
                                    battleData.counterView.reset();
                                    resetCounter();
                                }
                                break;
                                case 16: {
                                    if (startMenuCodes[startMenuRow][startMenuIndex] == 0) {
                                        display.loadStoryImages();
                                    }

                                }
                                break;
                                case 18: {
                                    finishLoading();
                                }
                                break;
                            }
                        } else {
                            // Progress is saved before the story or the camp shows.
                            autoSave();
                            if (startMenuCodes[startMenuRow][startMenuIndex] == 0) {
                                storyScrolled = false;
                                // The opening text starts at 290 and scrolls as tick state 23
                                // describes.
                                storyY = 290;
                                setState((byte) 23);
                            } else {
                                updateInvasionWarning();
                                // cityTypes has 4 entries, so cityIndex becomes 3 and the menu
                                // background is backgrounds[3]. This same block appears at every
                                // return to the menu, and all copies must stay in step.
                                cityIndex = (byte) (cityTypes.length - 1);
                                display.startMarquee(display.campSpotHints[cityIndex]);
                                setState((byte) 12);
                                display.transitioning = true;
                                display.transitionFrame = 0;
                            }
                        }

                    }
                    break;

                    // Script 2, into battle: frees camp graphics, builds the battle tables and
                    // waves, loads map, towers, unit and effect images, spawns the layout, and
                    // ends in state 10 or, for stage 0 level 3, the story of state 25.
                    case 2: {
                        if (timer <= 20) {
                            switch (timer) {
                                case 1: {
                                    display.releaseMenuImages();
                                    display.releaseCampImages();
                                }
                                break;
                                case 2: {
                                    display.releaseUnitHeads();
                                }
                                break;
                                case 3: {
                                    display.releaseEnemyHeads();
                                }
                                break;
                                case 4: {
                                    // The first three battles of stage 0 use overlay 0 and
                                    // background 0. Every other battle uses the background held in
                                    // equippedGun, which may come from saved data.
                                    if ((campaignStage == 0) && (campaignSub < 3)) {
                                        display.setSpearImage((byte) 0);
                                        display.keepOnlySpearImage((byte) 0);
                                    } else {
                                        display.keepOnlySpearImage(equippedGun);
                                    }

                                }
                                break;
                                case 5: {
                                    // Fresh tables of 46 units and 50 bullets are made before
                                    // resetBattle, so nothing from an earlier battle stays in
                                    // them. loadScript 5 repeats this at its step 4.
                                    BattleData.units = new GameCharacter[46];
                                    BattleData.foes = new GameCharacter[50];
                                    // resetBattle packs deployGrid into unitBar and sets
                                    // foodStock, the layout and the unlocks before the waves below
                                    // are built.
                                    resetBattle();
                                    // Wave announcements per campaign stage and level
                                    final String[][][] texts = {{{"\u654c\u4eba\u7684\u4fa6\u67e5\u90e8\u961f\u5c31\u8981\u6765\u4e86\uff01",
                                            "\u654c\u4eba\u6700\u540e\u51b2\u950b\uff01"},
                                            {"\u654c\u4eba\u7684\u4fa6\u67e5\u90e8\u961f\u5c31\u8981\u6765\u4e86\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u6700\u540e\u51b2\u950b\uff01"},
                                            {"\u654c\u4eba\u7684\u4fa6\u67e5\u90e8\u961f\u5c31\u8981\u6765\u4e86\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u6700\u540e\u51b2\u950b\uff01"},
                                            {"\u654c\u4eba\u7684\u4fa6\u67e5\u5175\u5c31\u8981\u6765\u4e86\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u6700\u540e\u51b2\u950b\uff01"},
                                            {"\u654c\u4eba\u7684\u4fa6\u67e5\u5175\u5c31\u8981\u6765\u4e86\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u4e3b\u5c06\u6587\u8058\u7387\u6700\u540e\u4e3b\u529b\u6740\u6765\uff01"},
                                            {"\u654c\u4eba\u7684\u4fa6\u67e5\u5175\u5c31\u8981\u6765\u4e86\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u6700\u540e\u51b2\u950b\uff01"},
                                            {"\u654c\u4eba\u7684\u4fa6\u67e5\u5175\u5c31\u8981\u6765\u4e86\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u4e3b\u5c06\u5415\u65f7\u7387\u6700\u540e\u4e3b\u529b\u6740\u6765\uff01"},
                                            {"\u654c\u4eba\u7684\u4fa6\u67e5\u5175\u5c31\u8981\u6765\u4e86\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u6700\u540e\u51b2\u950b\uff01\u4e3b\u5c06\u590f\u4faf\u60c7\u6709\u5229\u5bb3\u5fc5\u6740\uff0c\u7528\u6b66\u5c06\u6280\u6253\u65ad\u4ed6\u53d1\u62db\uff01"}},
                                            {{"\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u6700\u540e\u51b2\u950b\uff01"},
                                            {"\u654c\u4eba\u7684\u4fa6\u67e5\u5175\u5c31\u8981\u6765\u4e86\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u6700\u540e\u51b2\u950b\uff01\uff0c\u654c\u5c06\u674e\u5178\uff0c\u8bf1\u654c\uff0c\u505a\u5f97\u903c\u771f\u4e9b\u518d\u64a4\u3002"},
                                            {"\u654c\u4eba\u7684\u51b2\u649e\u8f66\u5c31\u8981\u6765\u4e86\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u6700\u540e\u51b2\u950b\uff01"},
                                            {"\u654c\u4eba\u7684\u4fa6\u67e5\u5175\u5c31\u8981\u6765\u4e86\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u6700\u540e\u51b2\u950b\uff01\u8bb8\u891a\u7387\u4e3b\u529b\u4eba\u9a6c\u7a81\u56f4\uff0c\u62e6\u4f4f\u4ed6\u4eec\uff01"},
                                            {"\u654c\u4eba\u7684\u4fa6\u67e5\u5175\u5c31\u8981\u6765\u4e86\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u6700\u540e\u51b2\u950b\uff01"},
                                            {"\u654c\u4eba\u7684\u4fa6\u67e5\u5175\u5c31\u8981\u6765\u4e86\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u6700\u540e\u51b2\u950b\uff01"},
                                            {"\u654c\u4eba\u7684\u4fa6\u67e5\u5175\u5c31\u8981\u6765\u4e86\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u6700\u540e\u51b2\u950b\uff01\u654c\u4eba\u4e3b\u5c06\u66f9\u4ec1\u4f1a\u53ec\u5524\u7206\u7834\u5175\uff0c\u4e0d\u80fd\u8ba9\u4ed6\u593a\u56de\u65b0\u91ce\uff01"}},
                                            {{"\u654c\u4eba\u7684\u4fa6\u67e5\u5175\u5c31\u8981\u6765\u4e86\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u6700\u540e\u51b2\u950b\uff01"},
                                            {"\u654c\u4eba\u7684\u4fa6\u67e5\u5175\u5c31\u8981\u6765\u4e86\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u6700\u540e\u51b2\u950b\uff01\u5168\u662f\u9739\u96f3\u8f66\uff0c\u5feb\u7528\u7af9\u523a\u3001\u94a2\u523a\u9632\u5fa1\u3002"},
                                            {"\u654c\u4eba\u7684\u4fa6\u67e5\u5175\u5c31\u8981\u6765\u4e86\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u664f\u660e\u5e05\u4e3b\u529b\u4eba\u9a6c\u6700\u540e\u51b2\u950b\uff01"},
                                            {"\u654c\u4eba\u7684\u4fa6\u67e5\u5175\u5c31\u8981\u6765\u4e86\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u6700\u540e\u51b2\u950b\uff01\u4e3b\u529b\u662f\u85e4\u7532\u5175\uff0c\u7528\u706b\u7bad\u5c04\uff01"},
                                            {"\u654c\u4eba\u7684\u4fa6\u67e5\u5175\u5c31\u8981\u6765\u4e86\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u6700\u540e\u51b2\u950b\uff01\u654c\u4eba\u4e3b\u5c06\u590f\u4faf\u6069\uff01"},
                                            {"\u654c\u4eba\u7684\u4fa6\u67e5\u5175\u5c31\u8981\u6765\u4e86\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u6700\u540e\u51b2\u950b\uff01\u591a\u7528\u7af9\u523a\u3001\u94a2\u523a\u9632\u5fa1\uff01"},
                                            {"\u654c\u4eba\u7684\u4fa6\u67e5\u5175\u5c31\u8981\u6765\u4e86\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u6700\u540e\u51b2\u950b\uff01\u4e3b\u5c06\u66f9\u6d2a\uff01"},
                                            {"\u654c\u4eba\u7684\u4fa6\u67e5\u5175\u5c31\u8981\u6765\u4e86\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u6700\u540e\u51b2\u950b\uff01\u5f20\u8fbd\u5fc5\u6740\u6700\u51f6\u731b\uff0c\u4e00\u5b9a\u4e0d\u80fd\u8ba9\u4ed6\u53d1\u51fa\u62db\uff0c\u7528\u706b\u9f99\u51fb\u3001\u7384\u51b0\u65a9\u6253\u65ad\uff0c\u5b88\u4f4f\u5f53\u9633\u6865\uff01"}},
                                            {{"\u654c\u4eba\u7684\u4fa6\u67e5\u5175\u5c31\u8981\u6765\u4e86\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u6700\u540e\u51b2\u950b\uff01\u4e3b\u5c06\u662f\u590f\u4faf\u60c7\uff01"},
                                            {"\u654c\u4eba\u7684\u4fa6\u67e5\u5175\u5c31\u8981\u6765\u4e86\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u6700\u540e\u51b2\u950b\uff01\u4e3b\u5c06\u662f\u8bb8\u891a\uff01"},
                                            {"\u654c\u4eba\u7684\u4fa6\u67e5\u5175\u5c31\u8981\u6765\u4e86\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u6700\u540e\u51b2\u950b\uff01\u4e3b\u5c06\u8fd8\u662f\u8bb8\u891a\uff01"},
                                            {"\u654c\u4eba\u7684\u4fa6\u67e5\u5175\u5c31\u8981\u6765\u4e86\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u6700\u540e\u51b2\u950b\uff01 \u4e3b\u5c06\u662f\u66f9\u4ec1\uff01"},
                                            {"\u654c\u4eba\u7684\u4fa6\u67e5\u5175\u5c31\u8981\u6765\u4e86\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u654c\u4eba\u6700\u540e\u51b2\u950b\uff01 \u5f20\u8fbd\u7387\u4e3b\u529b\u4eba\u9a6c\u6740\u6765\uff01"},
                                            {"\u590f\u4faf\u60c7\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u8bb8\u891a\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u66f9\u4ec1\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u5f20\u8fbd\u51b2\u950b\u90e8\u961f\u6740\u6765\uff01",
                                            "\u6700\u540e\u51b3\u6218\uff01\u66f9\u64cd\u7387\u4e3b\u529b\u4eba\u9a6c\u6740\u6765\uff01\u66f9\u64cd\u6b66\u5c06\u6280\u975e\u5e38\u751f\u731b\uff0c\u5982\u679c\u4ed6\u5728\u84c4\u529b\uff0c\u4e00\u5b9a\u7528\u6b66\u5c06\u6280\u6253\u65ad\u4ed6\uff01"}}};
                                    // waveRules is kept between loads. loadRule only fills
                                    // it while it is still null, so a reload through this step
                                    // reuses the waves already loaded.
                                    if (waveRules == null) {
                                        loadRule(campaignStage, campaignSub);
                                    }
                                    // Collect the distinct unit types each wave needs, plus the types they summon
                                    waveEnemyKinds = null;
                                    // For each wave, codes from every group after the header are
                                    // collected without duplicates. Codes 34 and up are first
                                    // mapped through BattleData.aliasTypes, so code 34 reads
                                    // aliasTypes[0], and types 29 to 33 each bring in one extra
                                    // type; 30, for example, adds 19.
                                    waveEnemyKinds = new byte[waveRules.length][];
                                    for (byte wave = 0; wave < waveEnemyKinds.length; wave++) {
                                        byte[] types = new byte[0];
                                        for (byte group = 1; group < waveRules[wave].length; group++) {
                                            for (byte k = 0; k < waveRules[wave][group].length; k += 2) {
                                                byte type;
                                                if ((type = (byte) waveRules[wave][group][k + 1]) >= 34) {
                                                    type = BattleData.aliasTypes[type - 34];
                                                }
                                                if (!containsByte(types, type)) {
                                                    types = Collision.append(type, types);
                                                }
                                                byte[] extra = null;
                                                switch (type) {
                                                    case 29:
                                                        extra = new byte[]{24};
                                                        break;
                                                    case 30:
                                                        extra = new byte[]{19};
                                                        break;
                                                    case 31:
                                                        extra = new byte[]{25};
                                                        break;
                                                    case 32:
                                                        extra = new byte[]{21};
                                                        break;
                                                    case 33:
                                                        extra = new byte[]{24};
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                if (extra != null) {
                                                    for (byte e = 0; e < extra.length; e++) {
                                                        if (!containsByte(types, extra[e])) {
                                                            types = Collision.append(extra[e], types);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        waveEnemyKinds[wave] = types;
                                    }
                                    // texts must hold one message per wave of this level, since
                                    // updateBattle reads waveTexts[waveIndex] for every wave.
                                    waveTexts = texts[campaignStage][campaignSub];
                                    waveIndex = 0;
                                    newEquipment = null;
                                    waveIndex = 0;
                                    waveSpawned = 0;
                                    // Five lane entries, matching the five rows of blockGrid.
                                    laneAlerts = new byte[5];
                                    laneAlertFrame = 0;
                                    blocked = false;
                                    display.setLayout(layoutVariant);
                                    // resetBattle has put cursor on column 0, so the camera starts
                                    // at x 64.
                                    resetViewport();
                                }
                                break;
                                case 6: {
                                    battleData.loadMap();
                                }
                                break;
                                case 7: {
                                    display.loadCursor();
                                }
                                break;
                                case 8: {
                                    battleData.counterView.load();
                                }
                                break;
                                case 9: {
                                    battleData.loadTowers();
                                }
                                break;
                                case 10: {
                                    BattleData.loadHeroImages();
                                }
                                break;
                                case 11: {
                                    BattleData.loadEnemyImages();
                                }
                                break;
                                case 12: {
                                    BattleData.loadOverlayImages();
                                }
                                break;
                                case 13: {
                                    BattleData.loadEffectImages();
                                }
                                break;
                                case 14: {
                                    GameView.loadEffectImages();
                                }
                                break;
                                case 15: {
                                    display.loadBossImages();
                                }
                                break;
                                case 16: {
                                    battleData.prepareBattle();
                                }
                                break;
                                case 17: {
                                    display.loadWinImages();
                                    // The hero and the layout units are spawned only after the
                                    // unit and effect images of steps 10 to 15 are loaded.
                                    spawnLayoutUnits();
                                }
                                break;
                                case 18: {
                                    resetCounter();
                                    heroBlinking = false;
                                    heroBlinkFrame = 0;
                                    heroBlinkWait = 0;
                                    // Stage 0, sub 3 with levelStatus[3] set is the one battle that
                                    // opens with story images. The same three tests choose state
                                    // 25 after loading, so both places must change together.
                                    if (campaignStage == 0
                                            && campaignSub == 3
                                            && levelStatus[3] == 1) {
                                        display.loadStoryImages();
                                    }

                                }
                                break;
                                case 19: {
                                    // Hints are not loaded for stage 0 subs 0, 1, 2, 3 and 5; the
                                    // empty branch is that exclusion. loadScript 5 repeats the same
                                    // list at its step 17.
                                    if ((campaignStage == 0) && (campaignSub == 0
                                            || campaignSub == 1 || campaignSub == 2 || campaignSub == 3
                                            || campaignSub == 5)) {
                                    } else {
                                        display.loadChallengeImages();
                                    }

                                }
                                break;
                                case 20: {
                                    finishLoading();
                                }
                                break;
                            }
                        } else {
                            // End of script 2: tutorial progress is cleared; the story level opens
                            // state 25 and every other level starts the intro of state 10 at
                            // battleState 0.
                            tutorialStep = 0;
                            dialogActive = false;
                            if (campaignStage == 0 && campaignSub == 3
                                && levelStatus[3] == 1) {
                                introPhase = 0;
                                introReveal = 0;
                                setState((byte) 25);
                            } else {
                                battleState = 0;
                                stateTimer = 0;
                                setState((byte) 10);
                            }
                        }

                    }
                    break;

                    // Script 3, battle to start menu: releases all battle graphics and tables,
                    // reloads menu images, and ends in state 6.
                    case 3: {
                        if (timer <= 20) {
                            switch (timer) {
                                case 1: {
                                    battleData.releaseMap();
                                }
                                break;
                                case 2: {
                                    battleData.clearUnits();
                                }
                                break;
                                case 3: {
                                    display.releaseMapImages();
                                }
                                break;
                                case 4: {
                                    display.releaseHeroActor();
                                }
                                break;
                                case 5: {
                                    display.releaseCursor();
                                    battleData.releaseTowers();
                                }
                                break;
                                case 6: {
                                    BattleData.releaseHeroImages();
                                    BattleData.releaseEnemyImages();
                                    BattleData.releaseOverlayImages();
                                    BattleData.releaseEffectImages();
                                }
                                break;
                                case 7: {
                                    display.releaseCampImages();
                                }
                                break;
                                case 8: {
                                    display.releaseUnitHeads();
                                    display.releaseEnemyHeads();
                                }
                                break;
                                case 9: {
                                    display.unloadFightImages();
                                }
                                break;
                                case 10: {
                                    display.releaseEquipFrames();
                                }
                                break;
                                case 12: {
                                    GameView.unloadEffectImages();
                                }

                                break;
                                case 14: {
                                    display.releaseBossImages();
                                }
                                break;
                                case 15: {
                                    battleData.counterView.release();
                                }
                                break;
                                case 16: {
                                    display.releaseWinImages();
                                    display.releaseChallengeImages();
                                }
                                break;
                                case 18: {
                                    display.loadMenuImages();
                                }
                                break;
                                case 19: {
                                    finishLoading();
                                    // savedFlag still holds record 1 as read at startup, so a run
                                    // with saved progress keeps both indices at 1 after leaving
                                    // the battle.
                                    if (savedFlag != 0) {
                                        startMenuIndex = 1;
                                        startMenuRow = 1;
                                    }
                                }
                                break;
                            }
                        } else {
                            setState((byte) 6);
                        }
                    }
                    break;
                    // Script 4, battle to camp: frees battle graphics, reloads camp graphics,
                    // autosaves, then opens the chapter page when a victory set selectedIndex
                    // above 0, and the camp otherwise.
                    case 4: {
                        if (timer <= 20) {
                            switch (timer) {
                                case 1: {
                                    display.releaseMenuImages();
                                    display.releaseMapImages();
                                }
                                break;
                                case 2: {
                                    battleData.clearUnits();
                                    display.releaseBossImages();
                                }
                                break;
                                case 3: {
                                    display.releaseMapImages();
                                }
                                break;
                                case 4: {
                                    display.releaseHeroActor();
                                }
                                break;
                                case 5: {
                                    display.releaseCursor();
                                    battleData.releaseTowers();
                                    GameView.unloadEffectImages();
                                }
                                break;
                                case 6: {
                                    BattleData.releaseHeroImages();
                                    BattleData.releaseEnemyImages();
                                    BattleData.releaseOverlayImages();
                                    BattleData.releaseEffectImages();
                                }
                                break;
                                case 7: {
                                    battleData.counterView.release();
                                    display.releaseWinImages();
                                    display.releaseChallengeImages();
                                }
                                break;
                                case 8: {
                                    display.loadCampImages();
                                }
                                break;
                                case 9: {
                                    display.loadHeroActor();
                                }
                                break;
                                case 11: {
                                    display.loadUnitHeads();
                                }
                                break;
                                case 13: {
                                    display.loadFightImages();
                                }
                                break;
                                case 15: {
                                    display.loadEquipImages();
                                }
                                break;
                                case 17: {
                                    display.loadEnemyHeads();
                                }
                                break;
                                case 18: {
                                    // selectedIndex holds the band opened by the last victory, or
                                    // 4 when the last band was completed; band 0 never passes this
                                    // test.
                                    if (selectedIndex > 0) {
                                        display.loadInfoBackground1();
                                    }

                                    battleData.counterView.reset();
                                    resetCounter();
                                }
                                break;
                                case 19: {
                                    finishLoading();
                                }
                                break;
                            }
                        } else {
                            autoSave();
                            if (selectedIndex > 0) {
                                storyState = 0;
                                textClipHeight = 0;
                                setState((byte) 24);
                            } else {
                                updateInvasionWarning();
                                cityIndex = (byte) (cityTypes.length - 1);
                                display.startMarquee(display.campSpotHints[cityIndex]);
                                setState((byte) 12);
                                display.transitioning = true;
                                display.transitionFrame = 0;
                            }
                        }

                    }
                    break;
                    // Script 5, restart: battle graphics stay loaded, while units, waves, layout,
                    // foodStock and counters are rebuilt and play restarts at the intro. waveRules
                    // is kept, including any change made to it during the previous attempt.
                    case 5: {
                        if (timer <= 20) {
                            switch (timer) {
                                case 2: {
                                    display.releaseMenuImages();
                                    battleData.clearUnits();
                                }
                                break;
                                case 4: {
                                    // loadScript 5 restarts the battle in place. Unit tables and
                                    // counters are reset, but the battle images stay loaded, so it
                                    // needs fewer steps than loadScript 2.
                                    BattleData.units = new GameCharacter[46];
                                    BattleData.foes = new GameCharacter[50];
                                }
                                break;
                                case 6: {
                                    // waveIndex and waveSpawned are cleared after resetBattle,
                                    // which does not touch them.
                                    resetBattle();
                                    waveIndex = 0;
                                    waveSpawned = 0;
                                }
                                break;
                                case 8: {
                                    // Layer 0 undoes the layer 1 that the mode 3 attack switches
                                    // to.
                                    display.battle.setCurrentLayer((byte) 0);
                                    resetViewport();
                                }
                                break;
                                case 10: {
                                    laneAlerts = new byte[5];
                                    laneAlertFrame = 0;
                                    blocked = false;
                                }
                                break;
                                case 12: {
                                    battleData.counterView.load();
                                }
                                break;
                                case 14: {
                                    spawnLayoutUnits();
                                }
                                break;
                                case 16: {
                                    battleData.prepareBattle();
                                    heroBlinking = false;
                                    heroBlinkFrame = 0;
                                    heroBlinkWait = 0;
                                    resetCounter();
                                }
                                break;
                                case 17: {
                                    if ((campaignStage == 0
                                            && (campaignSub == 0
                                            || campaignSub == 1 || campaignSub == 2 || campaignSub == 3
                                            || campaignSub == 5))) {
                                    } else {
                                        display.loadChallengeImages();
                                    }

                                }
                                break;
                                case 18: {
                                    finishLoading();
                                }
                                break;
                            }
                        } else {
                            tutorialStep = 0;
                            dialogActive = false;
                            battleState = 0;
                            stateTimer = 0;
                            setState((byte) 10);
                        }
                    }
                    break;

                }
            }
            break;

            case 4: {
                // setState cleared timer, so this runs on the first tick of state 4.
                if (timer == 0) {
                    setState((byte) 5);
                }

            }
            break;
            case 10: {
                // BattleData gets its input step on every tick of state 10, including while
                // blocked or in a dialog.
                battleData.handleInput();
                // requiredUnit is the first element of the first tutorialMarks row that is non-empty
                // and starts with 0 or more. It is -1 when there is no such row.
                requiredUnit = -1;
                if (tutorialMarks != null) {
                    for (byte i = 0; i < tutorialMarks.length; i++) {
                        if ((tutorialMarks[i].length > 0) && (tutorialMarks[i][0] >= 0)) {
                            requiredUnit = tutorialMarks[i][0];
                            break;
                        }
                    }
                }

                boolean done = true;
                // battleState 1 slides the panel down 30 pixels per tick until it rests at 233.
                // battleState 2 slides it up to rest at 201. panelState 3 or 2 marks the slide, and
                // 0 or 1 the resting place. From 201, the slide down takes two ticks: 231, then
                // 261 clamped to 233. While done is false, the battle does not advance.
                if (battleState == 1) {
                    if (display.panelState != 0) {
                        done = false;
                        display.panelState = 3;
                        display.panelY += 30;
                        if (display.panelY >= 233) {
                            display.panelY = 233;
                            display.panelState = 0;
                            done = true;
                        }
                    }
                } else if (battleState == 2) {
                    if (display.panelState != 1) {
                        done = false;
                        display.panelState = 2;
                        display.panelY -= 30;
                        if (display.panelY <= 201) {
                            display.panelY = 201;
                            display.panelState = 1;
                            done = true;
                        }
                    }
                }
                if (done) {
                    // The battle itself advances only in battleState 1 or 6 and only while no dialog
                    // blocks it.
                    if (((battleState == 1) || (battleState == 6))
                            && (!blocked)) {
                        updateCounter();
                        battleData.update();
                        battleData.counterView.update();
                        BattleData.updateUnits();

                        // While the hero exists and its status is not 9, heroBlinking stays false
                        // for 20 ticks and true for 2, giving a 22-tick blink. Losing the hero
                        // clears the blink at once.
                        if (BattleData.hero != null
                                && BattleData.hero.state != 9) {
                            if (heroBlinking) {
                                heroBlinkFrame++;
                                if (heroBlinkFrame >= 2) {
                                    heroBlinking = false;
                                    heroBlinkFrame = 0;
                                    heroBlinkWait = 0;
                                }
                            } else {
                                heroBlinkWait++;
                                if (heroBlinkWait >= 20) {
                                    heroBlinkWait = 0;
                                    heroBlinkFrame = 0;
                                    heroBlinking = true;
                                }
                            }
                        } else {
                            heroBlinking = false;
                            heroBlinkWait = 0;
                            heroBlinkFrame = 0;
                        }

                        // The shared frame index cycles over frameCycle while the battle advances.
                        battleData.frameIndex++;
                        if (battleData.frameIndex >= battleData.frameCycle.length) {
                            battleData.frameIndex = 0;
                        }
                    }

                    // A block lasts 21 ticks of battleState 1: dialogIndex counts from 0 to 20, then
                    // the block lifts. In other battleState values, blocked stays set.
                    if ((blocked) && (battleState == 1)) {
                        if (dialogIndex < 20) {
                            dialogIndex++;
                        } else {
                            dialogIndex = 0;
                            blocked = false;
                        }
                    }
                    // The clock also runs in battleState 10, but not while blocked. seconds wraps
                    // from 59 back to 0.
                    if (((battleState == 1) || (battleState == 6)
                            || (battleState == 10))
                            && (!blocked)) {
                        display.battleTicks++;
                        if (display.battleTicks > 59) {
                            display.battleTicks = 0;
                        }

                    }
                    updateBattle();
                }

            }
            break;
            case 12: {
                // In camp the entry transition plays first; after it the marquee runs during free
                // movement and the funds counter keeps rolling.
                if (display.transitioning) {
                    display.transitionFrame++;
                    // Menu input starts only after transitionFrames[0] has played once. From then
                    // on, openMainMenu is called on every tick while cityMode is 0.
                    if (display.transitionFrame >= display.transitionTiles[0].length) {
                        display.transitionFrame = 0;
                        display.transitioning = false;
                    }
                } else {
                    if (cityMode == 0) {
                        display.advanceMarquee();
                    }
                    updateCounter();
                }
            }
            break;
            case 17: {
                // Only dragState 3 animates. Each tick moves moveStepsX and moveStepsY pixels and
                // clamps at the target, so a 70-pixel move at dragSpeed 3 goes 24, 48, then 70:
                // three ticks.
                if (dragState == 3) {
                    if (moveDirX == 0) {
                        dragX -= moveStepsX;
                        if (dragX < destX) {
                            dragX = destX;
                        }

                    } else if (moveDirX == 1) {
                        dragX += moveStepsX;
                        if (dragX > destX) {
                            dragX = destX;
                        }

                    }

                    if (moveDirY == 0) {
                        dragY -= moveStepsY;
                        if (dragY < destY) {
                            dragY = destY;
                        }

                    } else if (moveDirY == 1) {
                        dragY += moveStepsY;
                        if (dragY > destY) {
                            dragY = destY;
                        }

                    }

                    if ((dragX == destX) && (dragY == destY)) {
                        // On arrival, a unit moved from the list (dropState 0) is written into
                        // deployGrid, and one moved back (dropState 1) becomes available again in
                        // cellFlags.
                        if (dropState == 0) {
                            deployGrid[dropTarget[0]][dropTarget[1]] = dropTarget[2];
                        } else if (dropState == 1) {
                            cellFlags[dropTarget[0]][dropTarget[1]] = 1;
                        }

                        dragState = dropState;
                    }

                }

            }
            break;

            case 19:
            case 20: {
                // States 19 and 20 loop the hero actor animation.
                if (display.actorStep < (display.actorActions[0].length - 1)) {
                    display.actorStep++;
                } else {
                    display.actorStep = 0;
                }

            }
            break;
            case 21: {
                // Keeps the funds counter rolling after a purchase.
                updateCounter();
            }
            break;

            case 23: {
                // The list scrolls left 2 pixels per tick from 290. It stops once storyY is at or
                // below 146 and the block of storyLines lines, each fontHeight + 2 high, ends at
                // or before 290. Example: fontHeight 14 and storyLines 10 make the block 160 high,
                // so scrolling stops at 130 after 80 ticks. storyScrolled is true only once scrolling
                // has stopped.
                if (storyY <= 146) {
                    if (storyY + (display.lineHeight + 2) * storyLines <= 290) {
                        storyScrolled = true;
                    } else {
                        storyY -= 2;
                        storyScrolled = false;
                    }
                } else {
                    storyY -= 2;
                    storyScrolled = false;
                }
                if (display.transitioning) {
                    // When the exit transition ends, the story backgrounds are freed and the camp
                    // opens with its own entry transition.
                    display.transitionFrame++;
                    if (display.transitionFrame >= display.transitionTiles[1].length) {
                        display.transitionFrame = 0;
                        display.transitioning = false;
                        updateInvasionWarning();
                        cityIndex = (byte) (cityTypes.length - 1);
                        display.startMarquee(display.campSpotHints[cityIndex]);
                        setState((byte) 12);
                        display.transitioning = true;
                        display.transitionFrame = 0;
                        display.releaseStoryBackgrounds();
                    }
                }
            }
            break;

            case 24: {
                // Here storyState is the phase. Phase 0 scrolls the title 2 pixels per tick, phase
                // 1 holds while pauseCounter counts to 50, and phase 2 waits. A chapterTextHeight of 0
                // or less keeps the title in phase 0.
                if (storyState == 0) {
                    textClipHeight += 2;
                    if (textClipHeight > display.chapterTextHeight && display.chapterTextHeight > 0) {
                        storyState = 1;
                        pauseCounter = 0;
                    }
                } else if (storyState == 1) {
                    if (pauseCounter < 50) {
                        pauseCounter++;
                    } else {
                        storyState = 2;
                    }
                }
                // Same exit as state 23; storyState, pauseCounter and selectedIndex go back to
                // their starting values first.
                if (display.transitioning) {
                    display.transitionFrame++;
                    if (display.transitionFrame >= display.transitionTiles[1].length) {
                        display.transitionFrame = 0;
                        display.transitioning = false;
                        storyState = 0;
                        pauseCounter = 0;
                        selectedIndex = -1;
                        updateInvasionWarning();
                        cityIndex = (byte) (cityTypes.length - 1);
                        display.startMarquee(display.campSpotHints[cityIndex]);
                        setState((byte) 12);
                        display.transitioning = true;
                        display.transitionFrame = 0;
                        display.releaseStoryBackgrounds();
                    }
                }
            }
            break;

            case 25: {
                // Reveals the text 2 pixels per tick until it passes storyTextHeight.
                if (introPhase == 0) {
                    introReveal += 2;
                    if (introReveal > display.storyTextHeight && display.storyTextHeight > 0) {
                        introPhase = 1;
                    }
                }
                if (display.transitioning) {
                    display.transitionFrame++;
                    // Leaving the story goes straight into battle state 10 with battleState and
                    // stateTimer cleared, the same as the path without story after loading.
                    if (display.transitionFrame >= display.transitionTiles[1].length) {
                        display.transitionFrame = 0;
                        display.transitioning = false;
                        introPhase = 0;
                        battleState = 0;
                        stateTimer = 0;
                        display.releaseStoryBackgrounds();
                        setState((byte) 10);
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Spawns the hero (type 17) at its post (112, 153) with no grid cell, then every non-empty
     * activeLayout entry on its own cell.
     */
    private void spawnLayoutUnits() {
        short startX = 112;
        short startY = 153;

        battleData.spawn((byte) 17, startX, startY, (byte) -1, (byte) -1);

        if ((activeLayout != null) && (activeLayout.length > 0)) {
            // Counts the spawned units of kind 8 or 11 to stagger their cycles.
            byte left = 0;
            for (byte i = 0; i < activeLayout.length; i++) {
                if (activeLayout[i].length <= 0) {
                    continue;
                }

                // Layout rows are {type, column, row}. The unit's x is 144, plus 32 per column,
                // plus 16 times getUnitWidth(type). Its y is 57 plus 32 times (row + 1), because
                // the shift binds after the addition. Example: column 2, row 1 and a unit type of
                // 1 give x = 144 + 64 + 16 = 224 and y = 57 + 64 = 121.
                byte id = battleData
                    .spawn(activeLayout[i][0],
                          144
                                   + (activeLayout[i][1]
                                   << 5)
                                   + 16
                                   * getUnitWidth(activeLayout[i][0]),
                          57
                                   + (activeLayout[i][2] + 1
                                   << 5),
                          activeLayout[i][1], activeLayout[i][2]);

                // Kinds 8 and 11 get staggered cycles: with a cycleLength of 500 the first starts
                // at 499, the second at 399, the third at 299. Only a non-negative id is used.
                if (id >= 0
                    && ((BattleData.foes[id].kind == 8)
                        || (BattleData.foes[id].kind == 11))) {
                    BattleData.foes[id].cycleTick =
                        BattleData.foes[id].cycleLength - left * 100 - 1;
                    left++;
                }
            }

        }
    }

    /**
     * Puts the camera over the cursor column: x = 64 + cursor[0] * 32, so column 0 gives 64 and
     * column 3 gives 160.
     */
    private void resetViewport() {
        cameraView.initBounds(0, 0, 496, 320);
        cameraView.setPosition(64 + (cursor[0] << 5), 0);
        cameraView.resetOffset(0, 0);
    }

    private void resetCounter() {
        // Starting at funds leaves updateCounter nothing to roll until levelFlags is
        // lowered elsewhere.
        levelFlags = funds;
        counterFlash = 0;
        counterLift = 0;
        counterFrame = 0;
        changedDigit = -1;
    }

    // The last step of every load script frees what the script released.
    private void finishLoading() {
        // Only a request; the runtime may ignore it.
        System.gc();
    }

    /**
     * Starts the flash strip and sets counterLift, which the next updateCounter call clears; the
     * flash then plays counterView.actions[0] once before rolling resumes.
     */
    protected final void flashCounter() {
        counterLift = 1;
        counterFrame = 0;
        counterFlash = 1;
        changedDigit = -1;
    }

    // Rolls the shown counter one digit towards funds and steps its animation
    private void updateCounter() {
        // counterLift and changedDigit are cleared on every call. changedDigit stays -1 unless a digit
        // changed on this tick.
        counterLift = 0;
        changedDigit = -1;
        // When counterFlash is 0, the counter is in rolling mode and animates with frames[1]. Any
        // other value plays frames[0] once, as set by flashCounter, and then falls back to 0.
        // counterFrame is the frame index for whichever strip is active.
        if (counterFlash == 0) {
            if (levelFlags < funds) {
                String maxText = String.valueOf(funds);
                String curText = String.valueOf(levelFlags);
                byte pos = 0;
                // Digits are compared from the right. At the first place where the shown value
                // differs from funds, one unit of that place value is added, so the count
                // climbs one digit column at a time. changedDigit records that digit's index counted
                // from the left of the shown text. Example: with max 35 and shown 12, the value
                // goes 13, 14, 15; then the units match and the tens step gives 25 and 35.
                while (pos < curText.length()) {
                    if (curText.charAt(curText.length() - 1 - pos)
                        == maxText.charAt(maxText.length() - 1 - pos)) {
                        pos++;
                        continue;
                    }
                    int scale = 1;
                    for (byte j = 0; j < pos; j++) {
                        scale *= 10;
                    }
                    levelFlags += scale;
                    changedDigit = (byte) (curText.length() - 1 - pos);
                    break;
                }
                // Reached when every digit of the shorter shown value already matches the tail of
                // funds, so the next higher place is added. Example: with max 120 and shown
                // 20, both digits match, 100 is added, and the value becomes 120 in one step.
                // changedDigit is 0 to mark the new leading digit.
                if (changedDigit < 0) {
                    int scale = 1;
                    for (byte j = 0; j < curText.length(); j++) {
                        scale *= 10;
                    }
                    levelFlags += scale;
                    changedDigit = 0;
                }
            } else {
                // A value at or above the maximum is clamped, so the shown count never stays past
                // funds.
                levelFlags = funds;
            }

            // The rolling strip loops over counterView.actions[1].
            counterFrame++;
            if (counterFrame >= battleData.counterView.actions[1].length) {
                counterFrame = 0;
            }
        } else {
            counterFrame++;
            if (counterFrame >= battleData.counterView.actions[0].length) {
                counterFrame = 0;
                counterFlash = 0;
            }
        }
    }


    /** 每帧更新战斗流程 */
    private void updateBattle() {
        
        // One battle step for the current battleState: intro pan (0), waves and victory (1), skill
        // target preview (5), the skill itself (6), the victory sway (8), dialog camera moves (10)
        // and the challenge banner (11). After the switch, battleState 1 also runs a shared tail:
        // the scripted attack trigger, bar and skill cooldowns, ready animations and lane alerts.
        switch (battleState) {
            case 0:
                // Counts the intro frames before the camera moves.
                if (stateTimer < display.transitionTiles[0].length) {
                    stateTimer++;
                } else if (stateTimer == display.transitionTiles[0].length) {
                    // Shifts GameView.sharedViewport by 20 through clampToBounds each tick and
                    // stops once cameraView.x reaches the right limit.
                    GameView.sharedViewport.clampToBounds(20, 0);
                    if (cameraView.x >= cameraView.boundsX + cameraView.boundsWidth - cameraView.width) {
                        // stateTimer phases, with L as the intro frame count: 0 to L-1 count the
                        // intro; L pans right; L+1 to L+10 pause; L+11 pans left; L+12 matches no
                        // branch, so state 0 idles there.
                        stateTimer = display.transitionTiles[0].length + 1;
                        cameraView.x = cameraView.boundsX + cameraView.boundsWidth - cameraView.width;
                    }
                } else if (stateTimer < display.transitionTiles[0].length + 1 + 10) {
                    stateTimer++;
                    if (stateTimer >= display.transitionTiles[0].length + 1 + 10) {
                        stateTimer = display.transitionTiles[0].length + 1 + 10;
                    }
                } else if (stateTimer == display.transitionTiles[0].length + 1 + 10) {
                    // Shifts it by -20 each tick and stops once cameraView.x is at 64 or less.
                    GameView.sharedViewport.clampToBounds(-20, 0);
                    if (cameraView.x <= 64) {
                        cameraView.x = 64;
                        stateTimer = display.transitionTiles[0].length + 2 + 10;
                    }
                }
                break;
            case 1:
                {
                    
                    // wavePhase 0 runs the pre-wave delay and its dialog. Step 1 spawns at
                    // intervals, waits for the field to clear, then moves to the next wave or to
                    // victory.
                    switch (wavePhase) {
                        case 0:
                            // waveRules[wave][0] holds the wave total, the batch size, the
                            // spawn interval in frames and the pre-wave delay in frames, in that
                            // order.
                            if (waveIndex >= waveRules.length) {
                                wavePhase = 1;
                                waveDelayTimer = 0;
                                break;
                            }
                            
                            int ready = 1;
                            // In this wave the pre-wave delay is forced to 1, so its dialog opens
                            // at waveDelayTimer 0. The wave itself is held until tutorialStep exceeds 4.
                            if (campaignStage == 0 && campaignSub == 1 && waveIndex == 0) {
                                ready = 0;
                                // This write changes the loaded rule, so it stays until loadRule
                                // builds the rules again.
                                waveRules[waveIndex][0][3] = 1;
                                if (tutorialStep > 4) {
                                    ready = 1;
                                }
                            }
                            if (ready != 0) {
                                // Only a wave with enemies still to spawn runs its delay; a
                                // finished wave goes straight to step 1.
                                if (waveSpawned < waveRules[waveIndex][0][0]) {
                                    if (waveDelayTimer < waveRules[waveIndex][0][3]) {
                                        if (waveRules[waveIndex][0][3] >= 40) {
                                            // A pre-wave delay of 40 frames or more opens the wave
                                            // dialog 40 frames before the delay runs out. Example:
                                            // delay 100 opens it at waveDelayTimer 60. Shorter ones
                                            // open it on the first frame. Empty script text opens
                                            // nothing.
                                            if (waveDelayTimer == waveRules[waveIndex][0][3] - 40 && waveTexts[waveIndex].length() > 0) {
                                                blocked = true;
                                                dialogIndex = 0;
                                                dialogText = waveTexts[waveIndex];
                                            }
                                        } else {
                                            if (waveDelayTimer == 0 && waveTexts[waveIndex].length() > 0) {
                                                blocked = true;
                                                dialogIndex = 0;
                                                dialogText = waveTexts[waveIndex];
                                            }
                                        }
                                        waveDelayTimer++;
                                    } else {
                                        if (!blocked) {
                                            // The delay is over and no message blocks, so
                                            // waveSpawned is cleared, a spawn is requested and
                                            // step 1 takes over.
                                            waveSpawned = 0;
                                            battleData.spawn(2 << 8);
                                            spawnTimer = 0;
                                            wavePhase = 1;
                                            waveDelayTimer = 0;
                                        }
                                    }
                                    // Dialog steps 1 to n play the wave's waveEnemyKinds entries.
                                    // Step n + 1 ends the script. The break only skips the end
                                    // check and still reaches the pause check.
                                    if (blocked && dialogIndex > 0) {
                                        if (dialogIndex - 1 < waveEnemyKinds[waveIndex].length) {
                                            battleData.markEnemySeen((byte) (dialogIndex - 1));
                                            break;
                                        }
                                        if (dialogIndex - 1 == waveEnemyKinds[waveIndex].length) {
                                            //结束
                                            BattleData.finishScript();
                                        }
                                    }
                                } else {
                                    wavePhase = 1;
                                    waveDelayTimer = 0;
                                }
                            } 
                            break;
                        case 1:
                            if (waveIndex < waveRules.length) {
                                // 按间隔继续召唤
                                if (waveSpawned < waveRules[waveIndex][0][0]) {
                                    // spawnTimer counts up to the interval. Stage 0 level 0 wave 0
                                    // makes no timed spawns here.
                                    if (spawnTimer < waveRules[waveIndex][0][2]) {
                                        spawnTimer++;
                                    } else {
                                        if (campaignStage != 0 || !(campaignSub == 0 && waveIndex == 0)) {
                                            // The batch size is cut down to what is left of the
                                            // wave's total. Example: total 10, waveSpawned 8, step
                                            // 4 gives 2. The batch size is used only for the
                                            // capacity check below.
                                            byte step = (byte) waveRules[waveIndex][0][1];
                                            if (waveSpawned + step > waveRules[waveIndex][0][0]) {
                                                step = (byte) (waveRules[waveIndex][0][0] - waveSpawned);
                                            }
                                            // Spawning needs 5 free slots beyond the batch. If
                                            // there is no room, spawnTimer stays at the
                                            // interval, so the spawn is retried every frame.
                                            if (step + 5 <= BattleData.remainingCapacity()) {
                                                battleData.spawn(2 << 8);
                                                spawnTimer = 0;
                                            }
                                        } 
                                    }
                                }
                                if (waveSpawned >= waveRules[waveIndex][0][0]) {
                                    // 完成召唤
                                    int allClear = 1;
                                    // The wave ends only when no unit is left in BattleData.units.
                                    for (byte unit = 0; unit < BattleData.units.length; unit++) {
                                        if (BattleData.units[unit] != null) {
                                            allClear = 0;
                                        }
                                    }
                                    if (allClear == 1) {
                                        waveIndex++;
                                        wavePhase = 0;
                                        waveDelayTimer = 0;
                                        // After the last wave battleState stays 1. Later frames then
                                        // reach the victory branch, because waveIndex is past
                                        // the end of waveRules.
                                        if (waveIndex >= waveRules.length) {
                                            battleState = 1;
                                            frameTick = 0;
                                        } else {
                                            waveSpawned = 0;
                                        }
                                    }
                                } 
                            } else {
                                // After the last wave, victory waits for all effect slots to be
                                // free and then 5 more ticks.
                                if (EffectManager.allSlotsFree()) {
                                    frameTick++;
                                    if (frameTick >= 5) {
                                        frameTick = 0;
                                        
                                        //设置过渡状态
                                        stateTimer = 0;
                                        finished = true;
                                        // The state to return to is saved before switching to 10.
                                        // victoryPending makes the return in scrollMode 3 go to
                                        // state 8 instead.
                                        GameView.savedMode = battleState;
                                        battleState = 10;
                                        //记录当前战斗位置
                                        GameView.panTargetX = cameraView.x;
                                        GameView.showDialog(display.victoryLines, false);
                                        victoryPending = true;
                                        
                                        //标记本关已通过
                                        byte cell = (byte) (bandRanges[campaignStage][0] + campaignSub);
                                        // The level's cell, band start plus level: stage 1 level 2
                                        // gives 8 + 2 = 10.
                                        levelStatus[cell] = 2;
                                        //下一关卡
                                        byte next;
                                        // levelStatus has 29 entries, one past the last band end of
                                        // 28. Clearing cell 28 takes the else branch, which
                                        // selects index 4, one past the last band.
                                        if ((next = (byte) (cell + 1)) < levelStatus.length) {
                                            // The next cell opens; if it starts a band still at
                                            // status 0, that band opens too and selectedIndex
                                            // remembers it. Clearing cell 7 opens cell 8 and band
                                            // 1.
                                            if (levelStatus[next] == 0) {
                                                levelStatus[next] = 1;
                                            }
                                            for (byte band = 0; band < bandRanges.length; band++) {
                                                if (next >= bandRanges[band][0] && next <= bandRanges[band][1]) {
                                                    if (bandStatus[band] == 0) {
                                                        bandStatus[band] = 1;
                                                        selectedIndex = band;
                                                    }
                                                    break;
                                                }
                                            }
                                        } else {
                                            // This test sees the last band before the completion
                                            // loop below can raise it to 2.
                                            if (bandStatus[bandStatus.length - 1] == 1) {
                                                completionNotice = true;
                                                selectedIndex = (byte) bandStatus.length;
                                            }
                                        }
                                                
                                        //整段关卡全部通过
                                        for (byte band = 0; band < bandRanges.length; band++) {
                                            // A band whose cells are all 2 becomes 2; for band 0
                                            // that also lets setState draw from every loading tip.
                                            int allSet = 1;
                                            for (byte cellIndex = bandRanges[band][0]; cellIndex < bandRanges[band][1] + 1; cellIndex++) {
                                                if (levelStatus[cellIndex] != 2) {
                                                    allSet = 0;
                                                    break;
                                                }
                                            }
                                            if (allSet == 1) {
                                                bandStatus[band] = 2;
                                            }
                                        }
                                        if (levelUnlocks != null) {
                                            for (byte k = 0; k < levelUnlocks.length; k++) {
                                                // Each entry must be a valid unitStatus index, below
                                                // 17. Only entries still at 0 are unlocked,
                                                // highlighted and appended, so none is recorded
                                                // twice.
                                                if (unitStatus[levelUnlocks[k]] == 0) {
                                                    unitStatus[levelUnlocks[k]] = 1;
                                                    cellHighlights[levelUnlocks[k]] = 1;
                                                    if (unlockedUnits == null) {
                                                        unlockedUnits = new byte[0];
                                                    }
                                                    recruitBadge = true;
                                                    unlockedUnits = Collision.append(levelUnlocks[k], unlockedUnits);
                                                }
                                            }
                                        }
                                        // Returning here skips the pause check and the per-frame
                                        // tail below for this frame. battleState is already 10 at
                                        // this point.
                                        return;
                                    }
                                }
                            }
                        default: break;
                    }
                    //切到暂停状态
                    byte unit = 0;
                    for (; unit < BattleData.units.length; unit++) {
                        if (BattleData.units[unit] != null) {
                            // Any live active unit that reaches x 64 or less switches to state 9.
                            // The state it came from is kept in stateBeforeDefeat.
                            if (BattleData.units[unit].active && BattleData.units[unit].state != 9 && BattleData.units[unit].right <= 64) {
                                idleTimer = 1; 
                                stateBeforeDefeat = battleState;
                                battleState = 9;
                                stateTimer = 0;
                                break;
                            }
                            
                        }
                    }
                }
                break;
            case 5:
                // Target preview while aiming: every active unit gets targeted set to whether the
                // current area or line would hit it. A unit of team 1 and category 6 on a layer
                // above 0 also counts for layer - 1.
                for (byte unit = 0; unit < BattleData.units.length; unit++) {
                    if (BattleData.units[unit] != null && BattleData.units[unit].active) {
                        BattleData.units[unit].targeted = false;
                        byte[] targets = {BattleData.units[unit].layer};
                        if (isCavalryUnit(BattleData.units[unit]) && BattleData.units[unit].layer > 0) {
                            targets = Collision.append((byte) (BattleData.units[unit].layer - 1), targets);
                        }
                        switch(mode) {
                            case 0: {
                                for (byte i = 0; i < targets.length; i++) {
                                    if (targets[i] == cursorCell[1]) {
                                        BattleData.units[unit].targeted = true;
                                        break;
                                    }
                                }
                                break;
                            }
                            case 1: {
                                byte areaSkillLevel;
                                if ((areaSkillLevel = BattleData.hero.areaLevel) < 0) {
                                    areaSkillLevel = 0;
                                }
                                // The area rectangle spans x 144 + col * 32 to 144 + (col + w) *
                                // 32 and y 57 + row * 32 to 57 + (row + h) * 32. With column 2,
                                // row 1 and a 2 by 2 area that is x 208 to 272, y 89 to 153. The
                                // unit's box is raised by posZ before the test.
                                if (Collision.overlaps(BattleData.units[unit].left,
                                        BattleData.units[unit].top - BattleData.units[unit].posZ,
                                        BattleData.units[unit].right, 
                                        BattleData.units[unit].bottom - BattleData.units[unit].posZ, 
                                        144 + (cursorCell[0] << 5), 
                                        57 + (cursorCell[1] << 5), 
                                        144 + (cursorCell[0] + gridSizes[mode][areaSkillLevel][0] << 5), 
                                        57 + (cursorCell[1] + gridSizes[mode][areaSkillLevel][1] << 5))) {
                                    for (byte dy = 0; dy < gridSizes[mode][areaSkillLevel][1]; dy++) {
                                        for (byte k = 0; k < targets.length; k++) {
                                            if (cursorCell[1] + dy == targets[k]) {
                                                BattleData.units[unit].targeted = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                                break;
                            
                            }
                            case 2: {
                                byte lineSkillLevel;
                                if ((lineSkillLevel = BattleData.hero.lineLevel) < 0) {
                                    lineSkillLevel = 0;
                                }
                                byte span;
                                if ((span = (byte) (2 * gridSizes[mode][lineSkillLevel][1] - 1)) <= 0) {
                                    span = 1;
                                }
                                // Only even offsets hit, so a 5-row line starting at row 0 marks
                                // rows 0, 2 and 4.
                                for (byte k = 0; k < span; k++) {
                                    if (k % 2 == 0) {
                                        for (byte m = 0; m < targets.length; m++) {
                                            if (cursorCell[1] + k == targets[m]) {
                                                BattleData.units[unit].targeted = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
                break;
            case 6:
                switch (phase) {
                    case 0:
                        // Phase 0 shifts the camera by -60 through clampToBounds each tick until x
                        // is 0 or less, then starts the hero's skill animation.
                        if (cameraView.x <= 0) {
                            phase = 1;
                            animStep = 0;
                            waitTicks = 0;
                            if (BattleData.hero != null) {
                                BattleData.hero.active = true;
                                BattleData.hero.startSkill(mode);
                            }
                        } else {
                            cameraView.clampToBounds(-60, 0);
                        }
                        break;
                    case 1:
                        // Mode 3 loops skillFrames[1] for 31 ticks, waitTicks 0 to 30, and then
                        // moves to phase 2.
                        if (mode == 3) {
                            if (++animStep >= BattleData.skillFrames[1].length) {
                                animStep = 0; //循环播放
                            }
                            if (waitTicks < 30) {
                                waitTicks++;
                            } else {
                                animStep = 0;
                                waitTicks = 0;
                                phase = 2;
                            }
                        } else {
                            // Other modes play the animation once. animStep reaches its length and
                            // is reset on the following frame.
                            if (animStep < BattleData.skillFrames[0].length) {
                                animStep++;
                            } else {
                                animStep = 0;
                                // After the mode 0 animation the hero moves to the bottom of the
                                // aimed row and every unit's hasStarted is cleared.
                                if (mode == 0) {
                                    if (BattleData.hero != null) {
                                        BattleData.hero.posY = 57 + (cursorCell[1] + 1 << 5);
                                        for (byte unit = 0; unit < BattleData.units.length; unit++) {
                                            if (BattleData.units[unit] != null) {
                                                BattleData.units[unit].hasStarted = false;
                                            }
                                        }
                                    }
                                }
                                phase = 2;
                            }
                        }
                        break;
                    case 2:
                        // Phase 2 only raises animStep to 4 and holds there.
                        if (animStep < 4) {
                            animStep++;
                        }
                        break;
                    case 3:
                        if (mode == 0) {
                            if (attackFinished()) {
                                // Mode 0 costs the hero 500 life once the attack is over; in stage
                                // 0 level 2 at tutorialStep 1 it costs nothing unless the cursor
                                // is on row 2.
                                int damage = 500;
                                if (!dialogActive && campaignStage == 0 && campaignSub == 2 && tutorialStep == 1 && cursor[1] != 2) {
                                    damage = 0;
                                }
                                BattleData.hero.life -= damage;
                                // Depth is clamped at 0. The hero is marked state 9 before
                                // returnHeroToPost, and that state is checked after it.
                                if (BattleData.hero.life <= 0) {
                                    BattleData.hero.life = 0;
                                    BattleData.hero.power = 0;
                                    BattleData.hero.state = 9;
                                    BattleData.hero.active = false;

                                }
                                returnHeroToPost();
                                phase = 4;
                                animStep = 0;
                                if (BattleData.hero.state == 9) {
                                    //体力为零
                                    GameView.savedMode = 6;
                                    battleState = 10;
                                    GameView.panTargetX = cameraView.x;
                                    GameView.showDialog(new String[][]{{String.valueOf(17),
                                            "\u6211\u4f53\u529b\u4e3a\u96f6\uff0c\u6682\u65f6\u64a4\u56de\u5927\u8425\uff0c\u672c\u5173\u4e2d\u4e0d\u80fd\u4f7f\u7528&*#\u952e\u7a81\u51fb\u3001&9#\u952e&\u706b\u9f99\u51fb#\u548c&7#\u952e&\u7384\u51b0\u65a9#\u4e86\u3002"}},
                                            false);
                                }
                            }
                        } else if (mode == 1) {
                            // Mode 1 first pans back to the stored x, then fires once into every
                            // cell of the area that lies within cursorLimits. A cell at column 2,
                            // row 1 is fired at (224, 121).
                            if (cameraView.x != targetOffsetX) {
                                panCameraToTarget();
                            } else {
                                switch (skillStep) {
                                    case 0:
                                        if (BattleData.hero != null) {
                                            byte areaSkillLevel;
                                            if ((areaSkillLevel = BattleData.hero.areaLevel) < 0) {
                                                areaSkillLevel = 0;
                                            }
                                            for (byte dy = 0; dy < gridSizes[mode][areaSkillLevel][1]; dy++) {
                                                for (byte dx = 0; dx < gridSizes[mode][areaSkillLevel][0]; dx++) {
                                                    if (cursorCell[1] + dy >= cursorLimits[0] && cursorCell[1] + dy <= cursorLimits[1]) {
                                                        BattleData.hero.fireShot(144 + 32 * (cursorCell[0] + dx) + 16, 57 + 32 * (cursorCell[1] + 1 + dy), 0, dy % 2 == 0, (byte) Collision.random(3));
                                                    }
                                                }
                                            }
                                            BattleData.releaseShots();
                                            skillStep = 1;
                                        }
                                        break;

                                    case 1:
                                        if (attackFinished()) {
                                            returnHeroToPost();
                                            skillStep = 0;
                                            phase = 4;
                                            animStep = 0;
                                        } 
                                        break;
                                    default:
                                        
                                }
                            }
                        } else if (mode == 2) {
                            // Modes 2 and 3 only wait for the shots to end before the hero
                            // returns.
                            if (attackFinished()) {
                                returnHeroToPost();
                                skillStep = 0;
                                phase = 4;
                                animStep = 0;
                            }
                        } else if (mode == 3) {
                            if (attackFinished()) {
                                returnHeroToPost();
                                skillStep = 0;
                                phase = 4;
                                animStep = 0;
                            }
                        }
                        break;
                    case 4:
                        if (mode == 3) {
                            // Mode 3 switches the battle layer on its first tick and ends in
                            // battleState 12 once the camera is back and transitionTiles[0].length
                            // ticks have passed.
                            if (++animStep == 1) {
                                display.battle.setCurrentLayer((byte) 1);
                            }
                            panCameraToTarget();
                            if (cameraView.x == targetOffsetX && animStep >= display.transitionTiles[0].length) {
                                animStep = 0;
                                battleState = 12;
                            }
                        } else {
                            panCameraToTarget();
                            // The other modes resume play as soon as the camera is back.
                            if (cameraView.x == targetOffsetX) {
                                animStep = 0;
                                battleState = 1;
                                
                                if (mode == 1) {
                                    // Each tutorial bonus fires at most once, because dialogActive
                                    // blocks repeats until scrollMode 3 clears it.
                                    if (campaignStage == 0 && campaignSub == 3 && !dialogActive && tutorialStep == 3) {
                                        
                                        dialogActive = true; 
                                        GameView.savedMode = battleState;
                                        battleState = 10;
                                        GameView.panTargetX = cameraView.x;
                                        GameView.showDialog(GameView.tutorialTexts[3][3], false);
                                        EffectManager.spawn((byte) 3, (byte) 0, 
                                                50, 
                                                144 + (cursor[0] << 5) + 48, 
                                                57 + (cursor[1] + 1 << 5));
                                    }
                                } else if (mode == 2) {
                                    if (campaignStage == 0 && campaignSub == 5 && !dialogActive && tutorialStep == 2) {
                                        dialogActive = true;
                                        GameView.savedMode = battleState;
                                        battleState = 10;
                                        GameView.panTargetX = cameraView.x;
                                        GameView.showDialog(GameView.tutorialTexts[5][2], false);
                                        EffectManager.spawn((byte) 3, (byte) 0, 
                                                50, 
                                                144 + (cursor[0] << 5) + 48, 
                                                57 + (cursor[1] + 1 << 5));
                                    }
                                } else if (mode == 0) {
                                    if (campaignStage == 0 && campaignSub == 2 && !dialogActive && tutorialStep == 1 && cursor[1] == 2) {
                                        dialogActive = true;
                                        GameView.savedMode = battleState;
                                        battleState = 10;
                                        GameView.panTargetX = cameraView.x;
                                        GameView.showDialog(GameView.tutorialTexts[2][2], false);
                                    }
                                }
                                
                            }
                        }
                        break;
                }
                break;
            case 8:
                // stateTimer loops over display.winSequence while the camera sways between the
                // right limit and x 64, 5 pixels per tick.
                stateTimer++;
                if (stateTimer >= display.winSequence.length) {
                    stateTimer = 0;
                }
                if (finished) {
                    GameView.sharedViewport.clampToBounds(5, 0);
                    if (cameraView.x >= cameraView.boundsX + cameraView.boundsWidth - cameraView.width) {
                        finished = false;
                        cameraView.x = cameraView.boundsX + cameraView.boundsWidth - cameraView.width;
                    }
                } else {
                    GameView.sharedViewport.clampToBounds(-5, 0);
                    if (cameraView.x <= 64) {
                        finished = true;
                        cameraView.x = 64;
                    }
                }
                break;
            case 10:
                switch (GameView.scrollMode) {
                    case 0:
                        //none
                        break;
                    case 1:
                        //向左移动到边缘
                        cameraView.clampToBounds(-60, 0);
                        if (cameraView.x < 64) {
                            cameraView.x = 64;
                            GameView.scrollMode = 0;
                        }
                        break;
                    case 2:
                        //移动到目标位置
                        if (cameraView.x < GameView.panTargetX) {
                            cameraView.clampToBounds(60, 0);
                            // Reaching the right limit stops the pan without snapping to panTargetX.
                            if (cameraView.x >= cameraView.boundsX + cameraView.boundsWidth - cameraView.width) {
                                GameView.scrollMode = 0;
                            } else if (cameraView.x > GameView.panTargetX) {
                                cameraView.x = GameView.panTargetX;
                                GameView.scrollMode = 0;
                            }
                        } else if (cameraView.x > GameView.panTargetX) {
                            cameraView.clampToBounds(-60, 0);
                            if (cameraView.x < 64) {
                                cameraView.x = 64;
                                GameView.scrollMode = 0;
                            } else if (cameraView.x < GameView.panTargetX) {
                                cameraView.x = GameView.panTargetX;
                                GameView.scrollMode = 0;
                            }
                        } else {
                            GameView.scrollMode = 0;
                        }
                        break;
                    case 3:
                        if (fireAttackQueued) {
                            // fireAttackIndex picks one of the fireAttackFood and adds it to foodStock. An index
                            // outside the fireAttackFood adds nothing.
                            if (fireAttackIndex >= 0 && fireAttackIndex < fireAttackFood.length) {
                                foodStock += fireAttackFood[fireAttackIndex];
                            }
                            GameView.scrollMode = 0;
                            fireAttackQueued = false;
                            mode = 3;
                            // targetOffsetX is set after startHeroSkill has stored the current x,
                            // so this attack returns to homeX instead.
                            startHeroSkill(mode);
                            targetOffsetX = GameView.homeX;
                        } else {
                            //移回原位后恢复之前的状态
                            if (cameraView.x < GameView.homeX) {
                                cameraView.clampToBounds(60, 0);
                                if (cameraView.x > GameView.homeX) {
                                    cameraView.x = GameView.homeX;
                                    GameView.scrollMode = 0;
                                    battleState = GameView.savedMode;
                                    if (victoryPending) {
                                        battleState = 8;
                                        victoryPending = false;
                                    }
                                }
                            } else  if (cameraView.x > GameView.homeX) {
                                cameraView.clampToBounds(-60, 0);
                                if (cameraView.x < GameView.homeX) {
                                    cameraView.x = GameView.homeX;
                                    GameView.scrollMode = 0;
                                    battleState = GameView.savedMode;
                                    if (victoryPending) {
                                        battleState = 8;
                                        victoryPending = false;
                                    }
                                }
                                
                            } else {
                                GameView.scrollMode = 0;
                                battleState = GameView.savedMode;
                                if (victoryPending) {
                                    battleState = 8;
                                    victoryPending = false;
                                }
                            }
                            // This runs only once the scroll has ended, and retreatStep can go from 0
                            // to 1 only once.
                            if (retreatCue && retreatStep == 0 && GameView.scrollMode == 0 && campaignStage == 0 && campaignSub == 2) {
                                retreatCue = false;
                                retreatStep = 1;
                            }
                        }
                        // This runs on the first frame of scrollMode 3, even while the view is
                        // still panning. Clearing dialogActive keeps tutorialStep from being raised
                        // again.
                        if (dialogActive) {
                            dialogActive = false;
                            tutorialStep++;
                            cooldown = 0;
                            // A cooldown of 20 applies only if tutorialStep is 1 after the increment,
                            // meaning it was 0 before.
                            if (campaignStage == 0 && campaignSub == 2 && tutorialStep == 1) {
                                cooldown = 20;
                                tutorialStep = 1;
                            }
                        }
                        break;
                }
                break;

            case 11:
                // The challenge banner plays display.challengeSequence once, then play resumes and
                // its images are freed.
                if (stateTimer < display.challengeSequence.length) {
                    stateTimer++;
                } else {
                    stateTimer = 0;
                    battleState = 1;
                    display.releaseChallengeImages();
                }
                break;
            default:
        }
        if (battleState == 1) {
            if (fireAttackArmed) {
                byte unit = 0;
                for (; unit < BattleData.units.length; unit++) {
                    // Only the first live unit reaching x 208 or less is considered. fireAttackArmed is
                    // cleared even when BattleData is not idle, so the intro message is never
                    // offered again.
                    if (BattleData.units[unit] != null && BattleData.units[unit].state != 9 && BattleData.units[unit].left <= 208) {
                        fireAttackArmed = false;
                        if (BattleData.isIdle()) {
                            fireAttackQueued = true;
                            GameView.savedMode = battleState;
                            battleState = 10;
                            GameView.panTargetX = 64;
                            GameView.showDialog(GameView.fireAttackLines[fireAttackIndex], true);
                        }
                        break;
                    }
                }
            }
            // BattleData.hintDelay counts down once per play tick.
            if (BattleData.hintDelay > 0) {
                BattleData.hintDelay--;
            }
            // Bar cooldowns count down here only in battleState 1, so they pause during aiming,
            // dialogs and the unit bar.
            for (byte row = 0; row < cooldowns.length; row++) {
                for (byte col = 0; col < cooldowns[row].length; col++) {
                    if (cooldowns[row][col] > 0) {
                        cooldowns[row][col]--;
                    } else {
                        // A cell whose cooldown has run out restarts its spawn animation at -1. It
                        // must be idle (-2) or finished, and foodStock must have reached the cell's
                        // threshold.
                        if (unitBar[row][col] >= 0 && foodStock >= getUnitFoodCost(unitBar[row][col])) {
                            if (barReadyFrames[row][col] == -2 || barReadyFrames[row][col] == display.iconOrder.length + 30) {
                                barReadyFrames[row][col] = -1;
                            }
                        }
                    }
                }
            }
            if (BattleData.hero != null && BattleData.hero.state != 9) {
                for (byte index = 0; index < skillCooldowns.length; index++) {
                    if (skillCooldowns[index] > 0) {
                        skillCooldowns[index]--;
                    } else {
                        // A slot at -2 stays locked until its countdown is 0 and foodStock reaches
                        // its bonus base. It then loops 0 to heroFrames.length - 1 below.
                        if (skillReadyFrames[index] == -2 && foodStock >= getMagicCost(index)) {
                            skillReadyFrames[index] = -1;
                        }
                    }
                }
                // Any skill entry at -1 or more advances its readiness animation every tick,
                // wrapping at display.levelIndices.length - 1.
                for (byte index = 0; index < skillReadyFrames.length; index++) {
                    if (skillReadyFrames[index] >= -1) {
                        //增
                        if (skillReadyFrames[index] < display.levelIndices.length - 1) {
                            skillReadyFrames[index]++;
                        } else {
                            skillReadyFrames[index] = 0;
                        }
                    }
                }
            }
            
            // A started cell counts up to iconOrder.length + 30 and stays there until its cooldown
            // restarts it.
            for (byte row = 0; row < barReadyFrames.length; row++) {
                for (byte col = 0; col < barReadyFrames[row].length; col++) {
                    if (barReadyFrames[row][col] >= -1 && barReadyFrames[row][col] < display.iconOrder.length + 30) {
                        barReadyFrames[row][col]++;
                    }
                }
            }
            // Lane alerts are rebuilt from scratch every tick.
            for (byte index = 0; index < laneAlerts.length; index++) {
                laneAlerts[index] = -1;
            }
            laneAlertFrame++;
            laneAlertFrame %= display.blinkFrames.length;
            
            for (byte unit = 0; unit < BattleData.units.length; unit++) {
                if (BattleData.units[unit] != null && BattleData.units[unit].state != 9) {
                    byte lane = 0;
                    // Five 32 px lanes start at y 57, each open at the top edge and closed at the
                    // bottom. Example: posY 100 falls in lane 1, (89, 121]. A unit outside all
                    // lanes counts as lane 0, so laneAlerts needs at least 5 entries.
                    for (byte k = 0; k < 5; k++) {
                        if (BattleData.units[unit].posY > 57 + (k << 5)
                                && BattleData.units[unit].posY <= 57 + (k + 1 << 5)) {
                            lane = k;
                            break;
                        }
                    }
                    
                    // A lane becomes 0 as soon as any of its units is on screen and stays 1 only
                    // while all of them lie beyond the view's right edge.
                    if (laneAlerts[lane] == -1) {
                        if (cameraView.toScreenX(BattleData.units[unit].left) < cameraView.width) {
                            laneAlerts[lane] = 0;
                        } else {
                            laneAlerts[lane] = 1;
                        }
                    } else if (laneAlerts[lane] == 1) {
                        if (cameraView.toScreenX(BattleData.units[unit].left) < cameraView.width) {
                            laneAlerts[lane] = 0;
                        }
                    }
                }
            }
        }
    }


    /**
     * Returns true when there is no unit or no shots array. Otherwise it returns false as
     * soon as any shot is busy or still has frozen > 0.
     */
    private static boolean attackFinished() {
        if (BattleData.hero == null || BattleData.hero.shots == null) {
            return true;
        }
        // Every entry of shots is read, so the array must hold no null entries.
        for (byte i = 0; i < BattleData.hero.shots.length; i++) {
            if (BattleData.hero.shots[i].animating || BattleData.hero.shots[i].timer > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * BattleData.hero must exist, since its state is read without a null check.
     */
    private static void returnHeroToPost() {
        // A unit in state 9 is left untouched. Any other state is repositioned to (112, 153),
        // marked busy and set to state 0.
        if (BattleData.hero.state != 9) {
            BattleData.hero.active = true;
            BattleData.hero.posX = 112;
            BattleData.hero.posY = 153;
            BattleData.hero.setState((byte) 0);
        }
    }

    // Moves the viewport 60 units per call toward the target offset without overshooting.
    private void panCameraToTarget() {
        if (cameraView.x < targetOffsetX) {
            cameraView.clampToBounds(60, 0);
            if (cameraView.x > targetOffsetX) {
                cameraView.x = targetOffsetX;
                return;
            }
        } else if (cameraView.x > targetOffsetX) {
            cameraView.clampToBounds(-60, 0);
            if (cameraView.x < targetOffsetX) {
                cameraView.x = targetOffsetX;
            }
        }
    }

    /**
     * Prepares a fresh battle for the chosen level: clears blockGrid and the cursor, builds the
     * unit bar and BattleData.playerKinds from deployGrid, picks the layout and tutorial spots,
     * reallocates the battle tables, sets foodStock, the layout and the unlocks, and resets all
     * one-shot battle flags. It reads campaignStage and campaignSub, so they must be set first.
     */
    private void resetBattle() {
        for (short row = 0; row < blockGrid.length; row++) {
            for (short col = 0; col < blockGrid[row].length; col++) {
                blockGrid[row][col] = -1;
            }
        }
        // The cursor starts on column 0, row 2, the middle of the five rows, and may use every
        // row.
        cursor[0] = 0;
        cursor[1] = 2;
        cursorLimits[0] = 0;
        cursorLimits[1] = 4;
        storyScrolled = false;
        unitBar = new byte[4][2];
        cooldowns = new int[4][2];
        barReadyFrames = new int[4][2];
        // unitBar starts at -1 and barReadyFrames at -2 in every cell; the packing loop below then
        // overwrites only the occupied unitBar cells.
        for (byte i = 0; i < unitBar.length; i++) {
            for (byte j = 0; j < unitBar[i].length; j++) {
                unitBar[i][j] = -1;
                barReadyFrames[i][j] = -2;
            }
        }
        // Four skill countdowns, all at 0.
        skillCooldowns = new int[4];
        // -2 is the same value startSkillCooldown writes back after a command is stored.
        skillReadyFrames = new int[]{-2, -2, -2, -2};
        selectedSlot = -1;
        barColumn = 0;
        barRow = 0;
        byte row = 0;
        byte col = 0;
        // deployGrid and unitBar are both 4x2, so at most 8 entries can be packed and this
        // buffer cannot overflow.
        byte[] packed = new byte[unitBar.length * unitBar[0].length];
        byte count = 0;
        // Walks deployGrid column by column and packs every non-negative entry into unitBar,
        // filling rows 0-3 of a column before moving to the next. For example, entries at
        // deployGrid[0][0], [2][0] and [1][1] land in unitBar[0][0], [1][0] and [2][0]. Cells
        // not reached keep -1.
        for (byte colIdx = 0; colIdx < deployGrid[0].length; colIdx++) {
            for (byte rowIdx = 0; rowIdx < deployGrid.length; rowIdx++) {
                if (deployGrid[rowIdx][colIdx] >= 0) {
                    unitBar[row][col] = deployGrid[rowIdx][colIdx];
                    packed[count] = deployGrid[rowIdx][colIdx];
                    count++;
                    row++;
                    if (row >= unitBar.length) {
                        row = 0;
                        col++;
                    }
                }
            }
        }
        // playerKinds gets one extra slot so that it always ends with 17. With nothing deployed it is
        // just {17}.
        BattleData.playerKinds = new byte[count + 1];
        if (count != 0) {
            System.arraycopy(packed, 0, BattleData.playerKinds, 0, count);
        }
        BattleData.playerKinds[count] = 17;
        activeLayout = null;
        tutorialMarks = null;
        // Layout entries per campaign stage and sub-stage; the first value of each entry is an item id.
        byte[][][][] layouts = {{{{8, 1, 0}, {8, 1, 1}, {8, 1, 2}, {8, 1, 3}, {8, 1, 4}, {9, 6, 2}},
                {{8, 1, 0}, {8, 1, 1}, {8, 1, 2}, {8, 1, 3}, {8, 1, 4}, {9, 6, 1}, {9, 6, 2}, {9, 6, 3}, {9, 7, 0},
                {9, 7, 4}},
                {{1, 3, 0}, {1, 2, 1}, {1, 2, 3}, {1, 3, 4}, {8, 1, 0}, {8, 1, 1}, {8, 1, 2}, {8, 1, 3}, {8, 1, 4},
                {9, 5, 2}},
                {{8, 0, 0}, {8, 0, 1}, {8, 0, 2}, {8, 0, 3}, {8, 0, 4}, {8, 1, 0}, {8, 1, 2}, {8, 1, 4}, {9, 8, 0},
                {9, 8, 4}, {3, 7, 0}, {3, 7, 3}, {3, 7, 4}},
                {{8, 0, 0}, {8, 0, 1}, {8, 0, 2}, {8, 0, 3}, {8, 0, 4}, {8, 5, 1}, {8, 5, 3}, {8, 6, 2}, {6, 4, 1},
                {6, 4, 3}, {6, 5, 2}},
                {{8, 0, 0}, {8, 0, 1}, {8, 0, 2}, {8, 0, 3}, {8, 0, 4}, {8, 1, 1}, {8, 1, 3}, {9, 7, 0}, {9, 7, 1},
                {9, 7, 3}, {9, 7, 4}},
                {{2, 3, 0}, {2, 3, 4}, {2, 4, 2}, {8, 0, 0}, {8, 0, 1}, {8, 0, 2}, {8, 0, 3}, {8, 0, 4}, {8, 5, 1},
                {8, 5, 3}},
                {{8, 0, 0}, {8, 0, 4}, {8, 1, 1}, {8, 1, 2}, {8, 1, 3}, {0, 2, 0}, {0, 2, 1}, {0, 2, 2}, {0, 2, 3},
                {0, 2, 4}, {1, 3, 0}, {1, 3, 4}, {2, 3, 1}, {1, 3, 2}, {1, 3, 3}, {6, 4, 0}, {6, 4, 4}, {12, 4, 2},
                {7, 5, 0}, {7, 5, 4}, {0, 6, 0}, {0, 6, 1}, {0, 6, 2}, {0, 6, 3}, {0, 6, 4}, {9, 7, 0}, {9, 7, 1},
                {9, 7, 2}, {9, 7, 3}, {9, 7, 4}, {8, 8, 0}, {8, 8, 1}, {8, 8, 2}, {8, 8, 3}, {8, 8, 4}}},
                {{{9, 0, 0}, {9, 0, 4}, {9, 1, 1}, {9, 4, 2}, {9, 1, 3}, {9, 5, 0}, {9, 5, 1}, {9, 5, 3}, {9, 5, 4},
                {9, 6, 0}, {9, 6, 1}, {9, 6, 3}, {9, 6, 4}, {10, 7, 0}, {10, 7, 1}, {10, 7, 3}, {10, 7, 4}, {10, 8, 0},
                {10, 8, 1}, {10, 8, 3}, {10, 8, 4}},
                {{8, 0, 0}, {8, 0, 1}, {8, 0, 3}, {8, 0, 4}, {10, 7, 0}, {10, 7, 4}},
                {{8, 0, 0}, {15, 6, 0}, {15, 6, 1}, {15, 6, 3}, {15, 6, 4}, {10, 7, 0}, {10, 7, 1}, {10, 7, 3},
                {10, 7, 4}, {9, 8, 0}, {9, 8, 1}, {15, 8, 2}, {9, 8, 3}, {9, 8, 4}},
                {{8, 2, 0}, {8, 2, 1}, {8, 2, 2}, {8, 2, 3}, {8, 2, 4}, {1, 3, 0}, {2, 3, 1}, {2, 3, 2}, {2, 3, 3},
                {1, 3, 4}, {0, 4, 0}, {0, 4, 1}, {0, 4, 2}, {0, 4, 3}, {0, 4, 4}, {2, 5, 0}, {1, 5, 1}, {1, 5, 2},
                {1, 5, 3}, {2, 5, 4}, {5, 6, 0}, {5, 6, 1}, {5, 6, 2}, {5, 6, 3}, {5, 6, 4}},
                {{8, 0, 4}, {4, 7, 0}, {4, 7, 2}, {9, 8, 4}},
                {{10, 7, 0}, {10, 7, 1}, {10, 7, 2}, {10, 7, 3}, {10, 7, 4}, {9, 8, 0}, {9, 8, 4}},
                {{11, 6, 0}, {11, 6, 4}, {9, 7, 0}, {9, 7, 4}}},
                {{{9, 0, 0}, {9, 0, 4}, {9, 1, 1}, {9, 1, 3}, {5, 2, 0}, {5, 2, 1}, {5, 3, 0}, {5, 3, 1}, {5, 4, 0},
                {5, 4, 1}, {9, 4, 2}, {9, 5, 0}, {9, 5, 1}, {9, 5, 3}, {9, 5, 4}, {9, 6, 0}, {9, 6, 1}, {9, 6, 3},
                {9, 6, 4}, {10, 7, 0}, {10, 7, 1}, {10, 7, 3}, {10, 7, 4}, {9, 8, 0}, {9, 8, 1}, {9, 8, 3}, {9, 8, 4}},
                {{11, 0, 0}, {11, 0, 4}, {10, 0, 1}, {10, 0, 2}, {10, 0, 3}, {10, 6, 1}, {10, 6, 2}, {10, 6, 3},
                {9, 7, 0}, {15, 7, 1}, {15, 7, 2}, {15, 7, 3}, {9, 7, 4}, {16, 8, 0}, {15, 8, 1}, {15, 8, 3},
                {16, 8, 4}}, new byte[0][],
                {{11, 0, 0}, {11, 0, 4}, {12, 2, 2}, {12, 3, 0}, {10, 3, 1}, {10, 3, 3}, {12, 3, 4}}, new byte[0][],
                new byte[0][], {{13, 1, 2}, {13, 2, 1}, {13, 3, 0}, {10, 7, 3}, {10, 7, 4}}, new byte[0][]},
                {{{11, 0, 2}, {11, 0, 4}, {7, 2, 1}, {7, 3, 0}},
                {{8, 2, 0}, {8, 2, 1}, {8, 2, 2}, {8, 2, 3}, {8, 2, 4}, {1, 3, 0}, {2, 3, 1}, {2, 3, 2}, {2, 3, 3},
                {1, 3, 4}, {0, 4, 0}, {0, 4, 1}, {0, 4, 2}, {0, 4, 3}, {0, 4, 4}, {2, 5, 0}, {1, 5, 1}, {1, 5, 2},
                {1, 5, 3}, {2, 5, 4}, {5, 6, 0}, {5, 6, 1}, {5, 6, 2}, {5, 6, 3}, {5, 6, 4}},
                {{14, 4, 0}, {14, 4, 4}, {2, 5, 1}, {2, 5, 2}, {2, 5, 3}, {9, 7, 1}, {9, 7, 2}, {9, 7, 3}, {15, 8, 0},
                {15, 8, 1}, {15, 8, 2}, {15, 8, 3}, {15, 8, 4}}, new byte[0][], new byte[0][],
                {{11, 0, 0}, {11, 0, 4}, {11, 1, 2}, {11, 1, 4}, {1, 3, 0}, {2, 3, 1}, {2, 3, 2}, {2, 3, 3}, {1, 3, 4},
                {0, 4, 0}, {12, 4, 1}, {14, 4, 2}, {12, 4, 3}, {0, 4, 4}, {2, 5, 0}, {2, 5, 4}, {8, 6, 0}, {8, 6, 1},
                {8, 6, 2}, {8, 6, 3}, {8, 6, 4}, {9, 7, 0}, {9, 7, 1}, {9, 7, 2}, {9, 7, 3}, {9, 7, 4}}}};
        // Tutorial spots exist only for stage 0 levels 0 to 2; rows are {kind, column, row, flag}.
        byte[][][][] tutorialSpots = {{{{0, 4, 1, 0}, {0, 3, 2, 1}, {0, 4, 3, 0}}, {{8, 2, 0, 0}, {8, 2, 2, 1}, {8, 2, 4, 0}},
                {{9, 5, 0, 0}, {9, 4, 1, 1}, {9, 4, 3, 0}, {9, 5, 4, 0}}}};
        // layouts must hold an entry for every stage and level, with empty arrays for levels
        // without units.
        activeLayout = layouts[campaignStage][campaignSub];
        // tutorialSpots only has stage 0, subs 0-2. Every other stage/sub pair leaves tutorialMarks null.
        if (campaignStage < tutorialSpots.length && campaignSub < tutorialSpots[campaignStage].length) {
            tutorialMarks = tutorialSpots[campaignStage][campaignSub];
        }
        // battleData must already be set; it is never created here.
        battleData.slot = 0;
        if (activeLayout != null && activeLayout.length > 0) {
            for (byte i = 0; i < activeLayout.length; i++) {
                // Adds each layout's item id to playerKinds only if it is not already there, so ids
                // shared by several entries are appended once.
                if (activeLayout[i].length > 0 && !containsByte(BattleData.playerKinds, activeLayout[i][0])) {
                    BattleData.playerKinds = Collision.append(activeLayout[i][0], BattleData.playerKinds);
                }
            }
        }
        // Battle tables are reallocated per battle: 45 position and stat rows, 50 outgoing
        // packets, and effect slots for every BattleData entry plus 50.
        battleData.positions = new int[45][5];
        battleData.stats = new int[45][4];
        BattleData.packets_out = new int[50][6];
        GameView.effectSlots = new int[BattleData.entries.length + 50][7];
        GameView.effectTracks = new int[5][2][6];
        frameTick = 0;
        // A levelSetup row holds foodStock first and layoutVariant second; anything after those
        // becomes levelUnlocks. For example, a row of length 5 yields 3 unlocks, and a row of
        // length 2 leaves levelUnlocks null.
        foodStock = levelSetup[campaignStage][campaignSub][0];
        // For stage 1 level 0, {2300, 0, 10} gives 2300 food, layout 0 and one unlock, slot 10.
        layoutVariant = (byte) levelSetup[campaignStage][campaignSub][1];
        levelUnlocks = null;
        if (levelSetup[campaignStage][campaignSub].length > 2) {
            levelUnlocks = new byte[levelSetup[campaignStage][campaignSub].length - 2];
            for (byte k = 0; k < levelUnlocks.length; k++) {
                levelUnlocks[k] = (byte) levelSetup[campaignStage][campaignSub][k + 2];
            }
        }
        // One-shot flags from the previous battle are cleared.
        fireAttackArmed = false;
        fireAttackQueued = false;
        victoryPending = false;
        retreatCue = false;
        retreatStep = 0;
        unlockedUnits = null;
        selectedIndex = -1;
        completionNotice = false;
        // The panel starts at rest at 233, the place battleState 1 slides it to.
        display.animFrame = 0;
        display.panelY = 233;
        display.panelState = 0;
        // These three stage/sub pairs start fireAttackArmed with a fixed track. The first two return early,
        // so any reset step placed after these checks would be skipped for them.
        if (campaignStage == 0 && campaignSub == 7) {
            fireAttackArmed = true;
            fireAttackIndex = 0;
            return;
        }
        if (campaignStage == 1 && campaignSub == 3) {
            fireAttackArmed = true;
            fireAttackIndex = 1;
            return;
        }
        if (campaignStage == 3 && campaignSub == 1) {
            fireAttackArmed = true;
            fireAttackIndex = 2;
        }
    }

    /**
     * index must be 0-3 because skillCooldowns and skillReadyFrames both have length 4. The hit time is
     * cleared to -2 each time a new command id is stored.
     */
    private void startSkillCooldown(byte index, byte skillLevel) {
        skillCooldowns[index] = getSkillCooldown(index, skillLevel);
        skillReadyFrames[index] = -2;
    }

  
  /**
   * Selects the wave rules for band group and level index. The literal is rebuilt on every call,
   * so changes made to waveRules during a battle are lost the next time a rule is loaded. Each
   * level is a list of waves; stage 0 level 0 has two, the first being {3, 1, 100, 50} with the
   * single pair {100, 18}.
   */
  private void loadRule(byte group, byte index) {
    this.waveRules = (new int[][][][][] { { { { { 3, 1, 100, 50 }, { 100, 18 } }, { { 3, 3, 100, 20 }, { 100, 18 } } }, { { { 1, 1, 350, 10 }, { 100, 18 } }, { { 3, 3, 200, 10 }, { 100, 18 } }, { { 5, 5, 200, 20 }, { 100, 18 } } }, { { { 8, 8, 200, 50 }, { 100, 18 }, { 1, 30 } }, { { 8, 2, 150, 100 }, { 100, 18 } }, { { 9, 3, 100, 100 }, { 100, 18 }, { 9, 19 } } }, { { { 7, 7, 200, 150 }, { 100, 18 } }, { { 3, 1, 100, 100 }, { 100, 18 } }, { { 12, 3, 100, 100 }, { 80, 18, 20, 19 } } }, { { { 5, 1, 150, 150 }, { 100, 18 } }, { { 6, 2, 150, 50 }, { 80, 18, 20, 19 } }, { { 20, 5, 150, 50 }, { 20, 18, 80, 19 } }, { { 30, 6, 150, 50 }, { 30, 18, 40, 19, 30, 20 }, { 5, 34 } } }, { { { 15, 15, 100, 100 }, { 100, 18 } }, { { 2, 1, 200, 50 }, { 80, 18, 20, 19 } }, { { 6, 2, 100, 50 }, { 80, 18, 20, 19 } }, { { 9, 3, 100, 50 }, { 20, 18, 80, 19 } }, { { 20, 5, 100, 50 }, { 20, 18, 80, 19 } } }, { { { 4, 1, 200, 150 }, { 100, 18 } }, { { 4, 2, 200, 50 }, { 80, 18, 20, 19 } }, { { 9, 3, 100, 50 }, { 50, 18, 50, 19 } }, { { 20, 5, 100, 50 }, { 20, 18, 70, 19, 10, 20 } }, { { 40, 6, 100, 60 }, { 40, 18, 40, 19, 20, 20 }, { 20, 35, 30, 36 } } }, { { { 60, 60, 200, 50 }, { 5, 24, 30, 28, 5, 23, 60, 22 } }, { { 10, 2, 200, 200 }, { 80, 18, 20, 19 } }, { { 15, 3, 150, 100 }, { 60, 18, 40, 19 } }, { { 28, 4, 150, 100 }, { 40, 18, 40, 19, 20, 20 } }, { { 50, 15, 200, 100 }, { 45, 18, 35, 19, 15, 20, 5, 22 }, { 20, 30 } } } }, { { { { 10, 10, 50, 50 }, { 90, 18, 10, 20 } }, { { 15, 15, 60, 50 }, { 10, 19, 90, 21 } }, { { 30, 30, 60, 50 }, { 20, 19, 20, 20, 60, 21 } } }, { { { 5, 1, 300, 150 }, { 100, 18 } }, { { 10, 2, 200, 100 }, { 80, 18, 20, 19 } }, { { 15, 3, 200, 50 }, { 30, 18, 40, 19, 30, 20 } }, { { 20, 4, 200, 50 }, { 30, 18, 40, 20, 10, 22, 20, 21 } }, { { 30, 7, 200, 50 }, { 20, 19, 20, 20, 40, 22, 20, 21 } }, { { 20, 10, 200, 50 }, { 100, 21 }, { 15, 40 } } }, { { { 5, 5, 300, 350 }, { 100, 28 } }, { { 6, 1, 200, 300 }, { 80, 18, 20, 19 } }, { { 15, 3, 200, 50 }, { 30, 18, 40, 19, 30, 20 } }, { { 20, 4, 200, 50 }, { 30, 18, 20, 19, 40, 20, 20, 21 } }, { { 30, 7, 200, 50 }, { 20, 19, 20, 20, 40, 19, 20, 21 } }, { { 20, 10, 200, 50 }, { 80, 21, 20, 22 } } }, { { { 40, 40, 200, 50 }, { 60, 22, 20, 28, 20, 24 } }, { { 10, 2, 200, 300 }, { 80, 18, 20, 19 } }, { { 15, 3, 200, 50 }, { 30, 18, 40, 19, 30, 20 } }, { { 20, 4, 200, 50 }, { 30, 18, 40, 20, 10, 19, 20, 21 } }, { { 25, 7, 200, 50 }, { 20, 19, 20, 20, 20, 22, 30, 21 } }, { { 60, 15, 250, 300 }, { 90, 21, 10, 22 }, { 10, 40, 30, 32 } } }, { { { 5, 1, 400, 350 }, { 100, 18 } }, { { 10, 2, 150, 50 }, { 80, 18, 20, 19 } }, { { 15, 3, 150, 50 }, { 30, 18, 40, 19, 30, 20 } }, { { 20, 5, 150, 50 }, { 45, 20, 30, 22, 5, 28, 20, 21 } }, { { 30, 7, 200, 50 }, { 45, 20, 30, 22, 5, 28, 20, 21 } }, { { 40, 10, 150, 50 }, { 30, 20, 60, 22, 10, 21 } } }, { { { 12, 3, 300, 350 }, { 100, 25 } }, { { 10, 2, 200, 250 }, { 80, 18, 20, 19 } }, { { 20, 3, 150, 50 }, { 30, 18, 40, 19, 30, 25 } }, { { 20, 5, 150, 50 }, { 30, 18, 50, 25, 20, 21 } }, { { 20, 8, 150, 50 }, { 20, 19, 70, 25, 20, 21 } }, { { 60, 10, 200, 50 }, { 50, 21, 50, 25 }, { 15, 41 } } }, { { { 5, 1, 400, 350 }, { 100, 18 } }, { { 10, 2, 150, 50 }, { 80, 18, 20, 19 } }, { { 20, 4, 150, 50 }, { 30, 18, 40, 19, 30, 20 } }, { { 20, 6, 150, 50 }, { 30, 20, 30, 22, 10, 28, 30, 21 } }, { { 30, 8, 150, 50 }, { 20, 20, 30, 22, 30, 21, 10, 28, 10, 25 } }, { { 60, 10, 150, 50 }, { 20, 20, 30, 22, 30, 21, 10, 28, 10, 25 }, { 1, 31 } } } }, { { { { 15, 5, 80, 50 }, { 30, 18, 30, 25, 40, 20 } }, { { 25, 5, 80, 50 }, { 30, 18, 40, 20, 30, 25 } }, { { 30, 5, 80, 50 }, { 50, 20, 10, 22, 30, 18 }, { 30, 40 } } }, { { { 12, 3, 400, 300 }, { 100, 27 } }, { { 10, 2, 250, 50 }, { 80, 18, 20, 19 } }, { { 15, 3, 150, 50 }, { 30, 18, 40, 19, 30, 20 } }, { { 30, 7, 150, 50 }, { 30, 18, 40, 20, 10, 27, 20, 21 } }, { { 50, 10, 150, 50 }, { 10, 18, 10, 20, 20, 22, 30, 21, 30, 27 } } }, { { { 5, 1, 400, 300 }, { 100, 18 } }, { { 10, 2, 150, 50 }, { 80, 18, 20, 19 } }, { { 15, 3, 150, 50 }, { 30, 18, 40, 19, 30, 20 } }, { { 20, 5, 150, 50 }, { 20, 19, 40, 20, 10, 22, 30, 21 } }, { { 30, 8, 150, 50 }, { 20, 19, 30, 20, 15, 22, 5, 27, 30, 21 } }, { { 50, 10, 200, 50 }, { 20, 19, 30, 20, 10, 22, 5, 27, 15, 21, 20, 25 }, { 10, 38 } } }, { { { 15, 2, 400, 100 }, { 100, 18 } }, { { 12, 3, 150, 50 }, { 80, 18, 20, 19 } }, { { 15, 3, 150, 50 }, { 30, 18, 40, 19, 30, 20 } }, { { 20, 5, 150, 50 }, { 25, 18, 45, 20, 10, 22, 10, 28, 10, 23 } }, { { 50, 10, 150, 50 }, { 25, 19, 45, 20, 10, 22, 10, 28, 10, 23 } } }, { { { 5, 1, 400, 150 }, { 100, 18 } }, { { 10, 2, 150, 50 }, { 80, 18, 20, 19 } }, { { 15, 4, 150, 50 }, { 30, 18, 40, 19, 30, 20 } }, { { 20, 5, 150, 50 }, { 40, 19, 30, 20, 10, 22, 20, 21 } }, { { 30, 7, 200, 50 }, { 30, 19, 20, 20, 10, 22, 5, 23, 5, 27, 20, 25 } }, { { 30, 10, 150, 50 }, { 20, 19, 20, 20, 5, 23, 20, 21, 5, 27, 30, 25 } }, { { 50, 15, 150, 50 }, { 20, 19, 20, 20, 10, 23, 20, 21, 10, 27, 20, 25 }, { 5, 37, 30, 30 } } }, { { { 5, 1, 400, 150 }, { 100, 18 } }, { { 10, 2, 150, 50 }, { 80, 18, 20, 19 } }, { { 20, 4, 150, 50 }, { 30, 20, 40, 19, 30, 25 } }, { { 20, 6, 150, 50 }, { 30, 18, 30, 20, 10, 27, 30, 25 } }, { { 30, 8, 150, 50 }, { 30, 19, 30, 20, 10, 28, 30, 25 } }, { { 30, 10, 200, 50 }, { 20, 19, 30, 20, 10, 27, 10, 28, 30, 25 } } }, { { { 5, 1, 200, 150 }, { 100, 18 } }, { { 10, 5, 150, 50 }, { 80, 18, 20, 19 } }, { { 20, 5, 150, 50 }, { 50, 18, 30, 20, 5, 22, 5, 28, 10, 21 } }, { { 20, 6, 150, 50 }, { 35, 18, 15, 22, 45, 21, 5, 28 } }, { { 30, 8, 150, 50 }, { 35, 19, 15, 22, 45, 21, 5, 23 } }, { { 60, 10, 200, 50 }, { 20, 22, 20, 19, 10, 20, 5, 27, 20, 21, 5, 28, 15, 25, 5, 23 }, { 30, 39 } } }, { { { 5, 1, 400, 150 }, { 100, 18 } }, { { 10, 2, 150, 50 }, { 80, 18, 20, 19 } }, { { 20, 4, 150, 50 }, { 30, 18, 40, 19, 30, 20 } }, { { 20, 5, 150, 50 }, { 30, 18, 40, 20, 5, 22, 25, 21 } }, { { 30, 5, 150, 50 }, { 25, 19, 30, 20, 10, 22, 30, 21, 5, 24 } }, { { 30, 5, 150, 50 }, { 20, 19, 10, 20, 25, 22, 40, 21, 5, 28 } }, { { 60, 5, 150, 50 }, { 30, 20, 20, 19, 25, 22, 5, 24, 20, 21 }, { 5, 29 } } } }, { { { { 5, 2, 200, 100 }, { 100, 18 } }, { { 10, 3, 150, 50 }, { 80, 18, 20, 19 } }, { { 30, 30, 150, 50 }, { 30, 18, 40, 19, 30, 20 } }, { { 20, 4, 150, 50 }, { 20, 19, 30, 20, 20, 22, 30, 21 } }, { { 30, 5, 150, 50 }, { 20, 19, 30, 20, 10, 23, 20, 21, 20, 25 } }, { { 30, 8, 150, 50 }, { 20, 19, 30, 20, 20, 21, 20, 27, 10, 25 } }, { { 80, 10, 150, 50 }, { 10, 19, 10, 20, 15, 23, 20, 21, 15, 27, 30, 25 }, { 40, 34, 10, 30 } } }, { { { 40, 40, 150, 50 }, { 60, 22, 20, 28, 20, 24 } }, { { 10, 2, 150, 150 }, { 80, 18, 20, 19 } }, { { 20, 3, 150, 50 }, { 30, 18, 40, 19, 30, 20 } }, { { 40, 40, 150, 50 }, { 60, 22, 20, 28, 20, 24 } }, { { 20, 6, 150, 50 }, { 20, 18, 20, 20, 20, 27, 20, 25 } }, { { 30, 8, 150, 50 }, { 40, 19, 30, 20, 20, 28, 30, 25 } }, { { 80, 30, 150, 50 }, { 40, 19, 20, 20, 10, 22, 5, 27, 5, 28, 20, 25 }, { 40, 38, 10, 32 } } }, { { { 20, 20, 150, 50 }, { 30, 18, 40, 20, 20, 22, 10, 28 } }, { { 10, 5, 150, 50 }, { 80, 18, 20, 19 } }, { { 20, 6, 150, 50 }, { 30, 18, 40, 19, 30, 20 } }, { { 20, 7, 150, 50 }, { 30, 18, 40, 19, 30, 25 } }, { { 20, 20, 150, 50 }, { 30, 20, 20, 22, 10, 27, 40, 21 } }, { { 30, 30, 150, 50 }, { 25, 22, 45, 21, 10, 28, 20, 25 } }, { { 90, 30, 150, 50 }, { 10, 18, 10, 19, 10, 20, 15, 27, 15, 21, 15, 28, 15, 25, 10, 23 }, { 50, 35, 55, 36, 10, 32 } } }, { { { 5, 1, 400, 300 }, { 100, 18 } }, { { 10, 2, 150, 50 }, { 80, 18, 20, 19 } }, { { 15, 3, 150, 50 }, { 30, 18, 40, 19, 30, 20 } }, { { 20, 4, 150, 50 }, { 20, 18, 20, 19, 30, 20, 30, 21 } }, { { 20, 5, 150, 50 }, { 40, 22, 40, 21, 10, 28, 10, 25 } }, { { 100, 30, 150, 50 }, { 30, 18, 15, 22, 5, 27, 15, 21, 10, 28, 20, 25, 5, 23 }, { 50, 39, 10, 31 } } }, { { { 5, 1, 400, 350 }, { 100, 18 } }, { { 10, 2, 150, 50 }, { 80, 18, 20, 19 } }, { { 20, 3, 150, 50 }, { 30, 18, 40, 19, 30, 20 } }, { { 20, 4, 150, 50 }, { 20, 18, 25, 19, 30, 20, 5, 28, 30, 21 } }, { { 30, 6, 150, 50 }, { 20, 20, 30, 22, 40, 21, 5, 28, 5, 24 } }, { { 80, 30, 150, 50 }, { 20, 20, 20, 22, 20, 19, 20, 24, 20, 21 }, { 20, 41, 50, 29 } } }, { { { 40, 20, 150, 150 }, { 60, 20, 40, 22 }, { 1, 34, 30, 30 } }, { { 60, 30, 150, 250 }, { 20, 20, 40, 22, 40, 21 }, { 1, 38, 20, 32 } }, { { 70, 30, 150, 250 }, { 20, 22, 40, 25, 20, 28, 20, 23 }, { 1, 39, 20, 31 } }, { { 80, 30, 150, 250 }, { 30, 22, 30, 21, 20, 27, 20, 24 }, { 1, 41, 30, 29 } }, { { 150, 40, 150, 250 }, { 20, 22, 20, 23, 20, 27, 20, 28, 20, 24 }, { 1, 40, 20, 37, 60, 33 } } } } })[group][index];
    // The grids are derived from waveRules, so they must be rebuilt after every rule change.
    buildTables();
  }
  
  /**
   * Collects every enemy code used by the loaded waves, without duplicates, and lays them out for
   * the enemy info screen. Unlike waveEnemyKinds, the raw code is kept even when it is 34 or more;
   * the mapped code only decides which extra type is added.
   */
  private void buildTables() {
    this.groupedCodes = new byte[2][0];
    byte[] codes = new byte[0];
    byte i;
    for (i = 0; i < this.waveRules.length; i++) {
      for (byte j = 1; j < this.waveRules[i].length; j++) {
        for (byte k = 0; k < this.waveRules[i][j].length; k += 2) {
          if (!containsByte(codes, (byte)this.waveRules[i][j][k + 1]))
            codes = Collision.append((byte)this.waveRules[i][j][k + 1], codes); 
          // codes from 34 upwards stand for one of the base codes
          byte code;
          if ((code = (byte)this.waveRules[i][j][k + 1]) >= 34)
            code = BattleData.aliasTypes[code - 34]; 
          byte[] extraCodes = null;
          switch (code) {
            case 29:
              extraCodes = new byte[] { 24 };
              break;
            case 30:
              extraCodes = new byte[] { 19 };
              break;
            case 31:
              extraCodes = new byte[] { 25 };
              break;
            case 32:
              extraCodes = new byte[] { 21 };
              break;
            case 33:
              extraCodes = new byte[] { 24 };
              break;
          } 
          if (extraCodes != null)
            for (byte m = 0; m < extraCodes.length; m++) {
              if (!containsByte(codes, extraCodes[m]))
                codes = Collision.append(extraCodes[m], codes); 
            }  
        } 
      } 
    } 
    // codes below 29 go into the first group, the rest into the second
    for (i = 0; i < codes.length; i++) {
      // Codes under 29 fill the 3x3 enemySoldiers; codes of 29 and up, raw aliases included, fill the 3x2
      // enemyGenerals.
      if (codes[i] < 29) {
        this.groupedCodes[0] = Collision.append(codes[i], this.groupedCodes[0]);
      } else {
        this.groupedCodes[1] = Collision.append(codes[i], this.groupedCodes[1]);
      } 
    } 
    this.enemyInfoPanel = 0;
    this.soldierCursor[0] = 0;
    this.soldierCursor[1] = 0;
    this.generalCursor[0] = 0;
    this.generalCursor[1] = 0;
    // enemySoldiers and enemyGenerals are reused, not reallocated, so every cell is set back to -1, the empty
    // mark the fill loops look for.
    for (i = 0; i < this.enemySoldiers.length; i++) {
      for (byte j = 0; j < this.enemySoldiers[i].length; j++)
        this.enemySoldiers[i][j] = -1; 
    } 
    for (i = 0; i < this.enemyGenerals.length; i++) {
      for (byte j = 0; j < this.enemyGenerals[i].length; j++)
        this.enemyGenerals[i][j] = -1; 
    } 
    // each code takes the first free cell, column by column
    for (i = 0; i < this.groupedCodes[0].length; i++) {
      boolean searching = true;
      // For the 3 by 3 table the first three codes go to [0][0], [1][0] and [2][0], the next three
      // to second index 1, and more than nine are left out.
      for (byte j = 0; j < this.enemySoldiers[0].length; j++) {
        for (byte k = 0; k < this.enemySoldiers.length; k++) {
          if (this.enemySoldiers[k][j] == -1) {
            this.enemySoldiers[k][j] = this.groupedCodes[0][i];
            searching = false;
            break;
          } 
        } 
        if (!searching)
          break; 
      } 
    } 
    // Same fill for the second group; enemyGenerals holds six codes, and any beyond that are left out.
    for (i = 0; i < this.groupedCodes[1].length; i++) {
      boolean searching = true;
      for (byte j = 0; j < this.enemyGenerals[0].length; j++) {
        for (byte k = 0; k < this.enemyGenerals.length; k++) {
          if (this.enemyGenerals[k][j] == -1) {
            this.enemyGenerals[k][j] = this.groupedCodes[1][i];
            searching = false;
            break;
          } 
        } 
        if (!searching)
          break; 
      } 
    } 
  }
  
  /**
   * Sets noGranary to 1 when no deployGrid cell holds slot 8 or 11, the two kinds spawnLayoutUnits
   * staggers; a null grid counts as holding neither.
   */
  private void checkForGranary() {
    this.noGranary = 0;
    boolean found = false;
    if (this.deployGrid != null)
      for (byte i = 0; i < this.deployGrid.length; i++) {
        for (byte j = 0; j < this.deployGrid[i].length; j++) {
          if (this.deployGrid[i][j] == 8 || this.deployGrid[i][j] == 11) {
            found = true;
            break;
          } 
        } 
        if (found)
          break; 
      }  
    if (!found)
      this.noGranary = 1; 
  }
  
  /**
   * True for the starting slots 0, 8 and 9 and for any slot unlocked by a stage 0 level, which are
   * 1, 3, 6 and 2 in levelSetup[0]; showNextCampNotice makes such unlocks owned at once.
   */
  protected final boolean isFreeUnit(byte code) {
    if (code == 0 || code == 8 || code == 9)
      return true; 
    for (byte i = 0; i < this.levelSetup[0].length; i++) {
      if (this.levelSetup[0][i].length > 2)
        for (byte j = 2; j < this.levelSetup[0][i].length; j++) {
          if (this.levelSetup[0][i][j] == code)
            return true; 
        }  
    } 
    return false;
  }
  
  /**
   * Linear search; an empty array gives false.
   */
  private static boolean containsByte(byte[] values, byte value) {
    for (byte i = 0; i < values.length; i++) {
      if (values[i] == value)
        return true; 
    } 
    return false;
  }
  
  /**
   * Columns a unit covers on blockGrid: slots 12 to 14 are 2 wide and the other unit slots 1.
   */
  protected final byte getUnitWidth(byte unit) {
    return (byte)this.unitSpecs[unit][2];
  }
  
  /**
   * Price in funds; slot 4, for example, costs 800.
   */
  protected final int getUnitPrice(byte unit) {
    return this.unitSpecs[unit][3];
  }
  
  /**
   * Cooldown after placing a unit. Slot 9 is quartered in the first three stage 0 levels, 300 to
   * 75, and activeBuffs[4] makes every cooldown 0.
   */
  protected final int getUnitCooldown(byte unit) {
    int value = this.unitSpecs[unit][0];
    if (unit == 9 && campaignStage == 0 && campaignSub < 3)
      value /= 4; 
    if (value < 0)
      value = 0; 
    if (this.activeBuffs[4] > 0)
      value = 0; 
    return value;
  }
  
  /**
   * foodStock cost of a unit; activeBuffs[5] halves it with a shift, so 175 becomes 87.
   */
  protected final int getUnitFoodCost(byte unit) {
    int value = this.unitSpecs[unit][1];
    if (this.activeBuffs[5] > 0)
      value >>= 1; 
    return value;
  }
  
  /**
   * Skill cooldown from row 17 of unitSpecs: skill 1 gives 50 and skill 2 gives 150, doubled to
   * 100 and 300 from skill level 1 on.
   */
  protected final int getSkillCooldown(byte column, byte skillLevel) {
    int value = this.unitSpecs[17][column];
    // skillLevel doubles the value, so 40 becomes 80, but activeBuffs[4] below still zeroes the result.
    if (skillLevel > 0)
      value <<= 1; 
    if (this.activeBuffs[4] > 0)
      value = 0; 
    return value;
  }
  
  /**
   * Skill cost in foodStock: 200 for level 1, 300 for level 2, 0 otherwise; activeBuffs[5] halves
   * it to 100 or 150.
   */
  protected final int getMagicCost(byte level) {
    int value = 0;
    if (level == 1) {
      value = 200;
    } else if (level == 2) {
      value = 300;
    } 
    if (this.activeBuffs[5] > 0)
      value >>= 1; 
    return value;
  }
  
  /**
   * New-game defaults: band 0 and cell 0 open, slots 0, 8 and 9 owned, funds 20 and both hints
   * unshown. activeBuffs is not touched, so activeBuffs[6] still grants full equipment with index
   * 3 equipped in each list.
   */
  private void reset() {
    this.unlockedUnits = null;
    this.newEquipment = null;
    this.selectedIndex = -1;
    this.recruitBadge = false;
    this.alertAtCity0 = false;
    this.completionNotice = false;
    this.bandStatus = new byte[this.bandRanges.length];
    this.levelStatus = new byte[29];
    this.unitStatus = new byte[17];
    this.enemiesSeen = new byte[24];
    if (this.activeBuffs[6] == 1) {
      ownedGuns = new byte[] { 1, 1, 1, 1 };
      ownedSwords = new byte[] { 1, 1, 1, 1 };
      ownedArmors = new byte[] { 1, 1, 1, 1 };
      equippedGun = 3;
      equippedSword = 3;
      equippedArmor = 3;
    } else {
      ownedGuns = new byte[4];
      ownedSwords = new byte[4];
      ownedArmors = new byte[4];
      equippedGun = -1;
      equippedSword = -1;
      equippedArmor = -1;
    } 
    this.cellHighlights = new byte[this.unitStatus.length];
    this.newGunMarks = new byte[ownedGuns.length];
    this.newSwordMarks = new byte[ownedSwords.length];
    this.newArmorMarks = new byte[ownedArmors.length];
    this.bandStatus[0] = 1;
    this.levelStatus[0] = 1;
    this.unitStatus[0] = 2;
    this.unitStatus[8] = 2;
    this.unitStatus[9] = 2;
    this.funds = 20;
    this.newUnitHintShown = 0;
    this.freeDeployHintShown = 0;
  }


    // Writes the state only when the record store reports an existing save.
    private void saveState() {
        if (World.readInt("TBSGS_SMS_N73_DL", levelStartIndex) == 1) {
            World.store(savedFlag, 1);
            World.store(bandStatus, 2);
            World.store(levelStatus, 3);
            World.store(unitStatus, 4);
            World.store(enemiesSeen, 5);
            World.store(ownedGuns, 6);
            World.store(ownedSwords, 7);
            World.store(ownedArmors, 8);
            World.store(equippedGun, 9);
            World.store(equippedSword, 10);
            World.store(equippedArmor, 11);
            World.storeInt(funds, 12);
            World.store(newUnitHintShown, 13);
            World.store(freeDeployHintShown, 14);
            World.store(activeBuffs, 15);
        }
    }

    /**
     * Marks saved progress as present, writes records 1 to 15 and commits. saveState runs first
     * and may already have written the same records.
     */
    private void persistState() {
        saveState();
        savedFlag = 1;
        World.store(savedFlag, 1);
        World.store(bandStatus, 2);
        World.store(levelStatus, 3);
        World.store(unitStatus, 4);
        World.store(enemiesSeen, 5);
        World.store(ownedGuns, 6);
        World.store(ownedSwords, 7);
        World.store(ownedArmors, 8);
        World.store(equippedGun, 9);
        World.store(equippedSword, 10);
        World.store(equippedArmor, 11);
        World.storeInt(funds, 12);
        World.store(newUnitHintShown, 13);
        World.store(freeDeployHintShown, 14);
        World.store(activeBuffs, 15);
        World.commit();
    }

    // The autosave: runs on both ways into the camp, from the title and back from a battle.
    private void autoSave() {
        persistState();
    }

    // Shows the tutorial hint that fits the current stage and step.
    private void updateTutorial() {
        // cooldown drops by 1 per call and never goes below 0.
        if (cooldown > 0) {
            cooldown--;
        } else {
            cooldown = 0;
        }
        if (dialogActive) {
            return;
        }
        // Opens at most one hint per call for the current level. Every hint sets dialogActive,
        // keeps battleState in GameView.savedMode, switches to battleState 10, aims the camera
        // with panTargetX and shows the text; the end of that dialog raises tutorialStep. Stage 0
        // levels 4, 6 and 7, and all later stages, show one text and then run the challenge banner
        // of battleState 11.
        switch (campaignStage) {
            case 0:
                switch (campaignSub) {
                    case 0:
                        switch (tutorialStep) {
                            case 0:
                                // Step 0 waits for the first enemy at x 464 or less and pans to
                                // 352.
                                for (byte i = 0; i < BattleData.units.length; i++) {
                                    if (BattleData.units[i] != null && BattleData.units[i].state != 9
                                            && BattleData.units[i].posX <= 464) {
                                        dialogActive = true;
                                        // Each hint keeps the state active before the switch to 10
                                        // in GameView.savedMode. This assignment must come before
                                        // battleState is overwritten.
                                        GameView.savedMode = battleState;
                                        battleState = 10;
                                        GameView.panTargetX = 352;
                                        GameView.showDialog(GameView.tutorialTexts[0][0], false);
                                        break;
                                    }
                                }
                                break;
                            case 1:
                                dialogActive = true;
                                GameView.savedMode = battleState;
                                battleState = 10;
                                GameView.panTargetX = 64;
                                GameView.showDialog(GameView.tutorialTexts[0][1], false);
                                break;
                            case 2: {
                                int totalX = 0;
                                byte count = 0;
                                if (tutorialMarks != null) {
                                    for (byte i = 0; i < tutorialMarks.length; i++) {
                                        if (tutorialMarks[i].length > 0 && tutorialMarks[i][0] == 0) {
                                            // Each matching unit adds the centre of its 32-pixel
                                            // column, counted from 144. Units in columns 1 and 3
                                            // give 192 and 256; their mean, 224, minus 120 sets
                                            // panTargetX to 104.
                                            totalX += 144 + (tutorialMarks[i][1] << 5) + 16;
                                            count++;
                                        }
                                    }
                                }
                                if (count > 0) {
                                    dialogActive = true;
                                    GameView.savedMode = battleState;
                                    battleState = 10;
                                    GameView.panTargetX = totalX / count - 120;
                                    GameView.showDialog(GameView.tutorialTexts[0][2], false);
                                }
                                break;
                            }
                            case 3:
                                // Step 3 waits until a unit of slot 0 can be placed.
                                if (isUnitTypeReady((byte) 0)) {
                                    int totalX = 0;
                                    byte count = 0;
                                    if (tutorialMarks != null) {
                                        for (byte i = 0; i < tutorialMarks.length; i++) {
                                            if (tutorialMarks[i].length > 0 && tutorialMarks[i][0] == 0) {
                                                totalX += 144 + (tutorialMarks[i][1] << 5) + 16;
                                                count++;
                                            }
                                        }
                                    }
                                    if (count > 0) {
                                        dialogActive = true;
                                        GameView.savedMode = battleState;
                                        battleState = 10;
                                        GameView.panTargetX = totalX / count - 120;
                                        GameView.showDialog(GameView.tutorialTexts[0][3], false);
                                    }
                                }
                                break;
                            case 4:
                                // Step 4 waits for the cursor to land on a spot reserved for slot
                                // 0 and remembers that position.
                                if (isUnitTypeReady((byte) 0) && tutorialMarks != null) {
                                    for (byte i = 0; i < tutorialMarks.length; i++) {
                                        if (tutorialMarks[i].length > 0 && tutorialMarks[i][0] == 0 && cursor[0] == tutorialMarks[i][1]
                                                && cursor[1] == tutorialMarks[i][2]) {
                                            oldCursor[0] = cursor[0];
                                            oldCursor[1] = cursor[1];
                                            dialogActive = true;
                                            GameView.savedMode = battleState;
                                            battleState = 10;
                                            GameView.panTargetX = cameraView.x;
                                            GameView.showDialog(GameView.tutorialTexts[0][4], false);
                                            break;
                                        }
                                    }
                                }
                                break;
                            case 5:
                                // Step 5 opens a hint on a used spot; moving away from the
                                // remembered position without a hint drops back to step 4.
                                if (tutorialMarks != null) {
                                    for (byte i = 0; i < tutorialMarks.length; i++) {
                                        if (tutorialMarks[i].length > 0 && tutorialMarks[i][0] == -1 && cursor[0] == tutorialMarks[i][1]
                                                && cursor[1] == tutorialMarks[i][2]) {
                                            dialogActive = true;
                                            GameView.savedMode = battleState;
                                            battleState = 10;
                                            GameView.panTargetX = cameraView.x;
                                            GameView.showDialog(GameView.tutorialTexts[0][5], false);
                                            break;
                                        }
                                    }
                                }
                                if (!dialogActive && (oldCursor[0] != cursor[0] || oldCursor[1] != cursor[1])) {
                                    tutorialStep = 4;
                                }
                                break;
                            case 6:
                                if (tutorialMarks != null) {
                                    boolean allUsed = true;
                                    for (byte i = 0; i < tutorialMarks.length; i++) {
                                        // Rows of length 0 are skipped, and an empty tutorialMarks
                                        // array counts as all used. Any entry with a kind of 0 or
                                        // more keeps the hint hidden.
                                        if (tutorialMarks[i].length > 0 && tutorialMarks[i][0] >= 0) {
                                            allUsed = false;
                                            break;
                                        }
                                    }
                                    if (allUsed) {
                                        dialogActive = true;
                                        GameView.savedMode = battleState;
                                        battleState = 10;
                                        GameView.panTargetX = cameraView.x;
                                        GameView.showDialog(GameView.tutorialTexts[0][6], false);
                                        EffectManager.spawn((byte) 3, (byte) 0, 10, 144 + (cursor[0] << 5) + 48, 57 + (cursor[1] + 1 << 5));
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    case 1:
                        // Stage 0 level 1 follows the level 0 pattern with slot 8, starting two
                        // steps later.
                        switch (tutorialStep) {
                            case 0:
                                dialogActive = true;
                                GameView.savedMode = battleState;
                                battleState = 10;
                                GameView.panTargetX = 64;
                                GameView.showDialog(GameView.tutorialTexts[1][0], false);
                                break;
                            case 1:
                                if (isUnitTypeReady((byte) 8)) {
                                    int totalX = 0;
                                    byte count = 0;
                                    if (tutorialMarks != null) {
                                        for (byte i = 0; i < tutorialMarks.length; i++) {
                                            if (tutorialMarks[i].length > 0 && tutorialMarks[i][0] == 8) {
                                                totalX += 144 + (tutorialMarks[i][1] << 5) + 16;
                                                count++;
                                            }
                                        }
                                    }
                                    if (count > 0) {
                                        dialogActive = true;
                                        GameView.savedMode = battleState;
                                        battleState = 10;
                                        GameView.panTargetX = totalX / count - 120;
                                        GameView.showDialog(GameView.tutorialTexts[1][1], false);
                                    }
                                }
                                break;
                            case 2:
                                if (isUnitTypeReady((byte) 8) && tutorialMarks != null) {
                                    for (byte i = 0; i < tutorialMarks.length; i++) {
                                        if (tutorialMarks[i].length > 0 && tutorialMarks[i][0] == 8 && cursor[0] == tutorialMarks[i][1]
                                                && cursor[1] == tutorialMarks[i][2]) {
                                            oldCursor[0] = cursor[0];
                                            oldCursor[1] = cursor[1];
                                            dialogActive = true;
                                            GameView.savedMode = battleState;
                                            battleState = 10;
                                            GameView.panTargetX = cameraView.x;
                                            GameView.showDialog(GameView.tutorialTexts[1][2], false);
                                            break;
                                        }
                                    }
                                }
                                break;
                            case 3:
                                if (tutorialMarks != null) {
                                    for (byte i = 0; i < tutorialMarks.length; i++) {
                                        if (tutorialMarks[i].length > 0 && tutorialMarks[i][0] == -1 && cursor[0] == tutorialMarks[i][1]
                                                && cursor[1] == tutorialMarks[i][2]) {
                                            dialogActive = true;
                                            GameView.savedMode = battleState;
                                            battleState = 10;
                                            GameView.panTargetX = cameraView.x;
                                            GameView.showDialog(GameView.tutorialTexts[1][3], false);
                                            break;
                                        }
                                    }
                                }
                                if (!dialogActive && (oldCursor[0] != cursor[0] || oldCursor[1] != cursor[1])) {
                                    tutorialStep = 2;
                                }
                                break;
                            case 4:
                                if (tutorialMarks != null) {
                                    boolean allUsed = true;
                                    for (byte i = 0; i < tutorialMarks.length; i++) {
                                        if (tutorialMarks[i].length > 0 && tutorialMarks[i][0] >= 0) {
                                            allUsed = false;
                                            break;
                                        }
                                    }
                                    if (allUsed) {
                                        dialogActive = true;
                                        GameView.savedMode = battleState;
                                        battleState = 10;
                                        GameView.panTargetX = cameraView.x;
                                        GameView.showDialog(GameView.tutorialTexts[1][4], false);
                                        EffectManager.spawn((byte) 3, (byte) 0, 20, 144 + (cursor[0] << 5) + 48, 57 + (cursor[1] + 1 << 5));
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    case 2:
                        switch (tutorialStep) {
                            case 0:
                                // Stage 0 level 2 starts only once retreatStep is 2 and skill 0 is
                                // ready; the camera home becomes the right limit and the cursor
                                // moves to column 8, row 2.
                                if (retreatStep == 2 && BattleData.isReady() && skillCooldowns[0] <= 0) {
                                    dialogActive = true;
                                    GameView.savedMode = battleState;
                                    battleState = 10;
                                    GameView.panTargetX = 352;
                                    GameView.showDialog(GameView.tutorialTexts[2][0], false);
                                    GameView.homeX = cameraView.boundsX + cameraView.boundsWidth - cameraView.width;
                                    cursor[0] = 8;
                                    cursor[1] = 2;
                                }
                                break;
                            case 1:
                                // Step 1 repeats that hint once the 20-tick cooldown runs out, or
                                // earlier when any key other than 2048 is down; tutorialStep is
                                // set back to 0 first.
                                if (BattleData.isReady() && skillCooldowns[0] <= 0
                                        && (cooldown <= 0 || Input.isKeyDown(-1) && !Input.isKeyDown(2048))) {
                                    tutorialStep = 0;
                                    dialogActive = true;
                                    GameView.savedMode = battleState;
                                    battleState = 10;
                                    GameView.panTargetX = 352;
                                    GameView.showDialog(GameView.tutorialTexts[2][0], false);
                                    GameView.homeX = cameraView.boundsX + cameraView.boundsWidth - cameraView.width;
                                    cursor[0] = 8;
                                    cursor[1] = 2;
                                }
                                break;
                            case 2:
                                dialogActive = true;
                                GameView.savedMode = battleState;
                                battleState = 10;
                                GameView.panTargetX = 160;
                                GameView.showDialog(GameView.tutorialTexts[2][3], false);
                                break;
                            case 3:
                                if (isUnitTypeReady((byte) 9)) {
                                    int totalX = 0;
                                    byte count = 0;
                                    if (tutorialMarks != null) {
                                        for (byte i = 0; i < tutorialMarks.length; i++) {
                                            if (tutorialMarks[i].length > 0 && tutorialMarks[i][0] == 9) {
                                                totalX += 144 + (tutorialMarks[i][1] << 5) + 16;
                                                count++;
                                            }
                                        }
                                    }
                                    if (count > 0) {
                                        dialogActive = true;
                                        GameView.savedMode = battleState;
                                        battleState = 10;
                                        GameView.panTargetX = totalX / count - 120;
                                        GameView.showDialog(GameView.tutorialTexts[2][4], false);
                                    }
                                }
                                break;
                            case 4:
                                if (isUnitTypeReady((byte) 9) && tutorialMarks != null) {
                                    for (byte i = 0; i < tutorialMarks.length; i++) {
                                        if (tutorialMarks[i].length > 0 && tutorialMarks[i][0] == 9 && cursor[0] == tutorialMarks[i][1]
                                                && cursor[1] == tutorialMarks[i][2]) {
                                            oldCursor[0] = cursor[0];
                                            oldCursor[1] = cursor[1];
                                            dialogActive = true;
                                            GameView.savedMode = battleState;
                                            battleState = 10;
                                            GameView.panTargetX = cameraView.x;
                                            GameView.showDialog(GameView.tutorialTexts[2][5], false);
                                            break;
                                        }
                                    }
                                }
                                break;
                            case 5:
                                if (tutorialMarks != null) {
                                    for (byte i = 0; i < tutorialMarks.length; i++) {
                                        if (tutorialMarks[i].length > 0 && tutorialMarks[i][0] == -1 && cursor[0] == tutorialMarks[i][1]
                                                && cursor[1] == tutorialMarks[i][2]) {
                                            dialogActive = true;
                                            GameView.savedMode = battleState;
                                            battleState = 10;
                                            GameView.panTargetX = cameraView.x;
                                            GameView.showDialog(GameView.tutorialTexts[2][6], false);
                                            break;
                                        }
                                    }
                                }
                                if (!dialogActive && (oldCursor[0] != cursor[0] || oldCursor[1] != cursor[1])) {
                                    tutorialStep = 4;
                                }
                                break;
                            case 6:
                                if (tutorialMarks != null) {
                                    boolean allUsed = true;
                                    for (byte i = 0; i < tutorialMarks.length; i++) {
                                        if (tutorialMarks[i].length > 0 && tutorialMarks[i][0] >= 0) {
                                            allUsed = false;
                                            break;
                                        }
                                    }
                                    if (allUsed) {
                                        dialogActive = true;
                                        GameView.savedMode = battleState;
                                        battleState = 10;
                                        GameView.panTargetX = cameraView.x;
                                        GameView.showDialog(GameView.tutorialTexts[2][7], false);
                                        EffectManager.spawn((byte) 3, (byte) 0, 50, 144 + (cursor[0] << 5) + 48, 57 + (cursor[1] + 1 << 5));
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    case 3:
                        switch (tutorialStep) {
                            case 0:
                                dialogActive = true;
                                GameView.savedMode = battleState;
                                battleState = 10;
                                GameView.panTargetX = 256;
                                GameView.showDialog(GameView.tutorialTexts[3][0], false);
                                break;
                            case 1:
                                // Requires the second magic to be set (not negative), its command
                                // entry to be idle, foodStock to reach its cost, and an enemy other
                                // than kind 9 at x 400 or less.
                                if (BattleData.isReady() && skillCooldowns[1] <= 0 && BattleData.hero.areaLevel >= 0
                                        && foodStock >= getMagicCost((byte) 1)) {
                                    for (byte i = 0; i < BattleData.units.length; i++) {
                                        if (BattleData.units[i] != null && BattleData.units[i].state != 9
                                                && BattleData.units[i].posX <= 400) {
                                            dialogActive = true;
                                            GameView.savedMode = battleState;
                                            battleState = 10;
                                            GameView.panTargetX = 352;
                                            GameView.showDialog(GameView.tutorialTexts[3][1], false);
                                            break;
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    case 4:
                        switch (tutorialStep) {
                            case 0:
                                dialogActive = true;
                                GameView.savedMode = battleState;
                                battleState = 10;
                                GameView.panTargetX = 224;
                                GameView.showDialog(GameView.tutorialTexts[4][0], false);
                                break;
                            case 1:
                                // Step 1 skips the dialog and starts the challenge banner, which
                                // ends the hints for this level.
                                tutorialStep = 2;
                                battleState = 11;
                                stateTimer = 0;
                                break;
                            default:
                                break;
                        }
                        return;
                    case 5:
                        switch (tutorialStep) {
                            case 0:
                                if (BattleData.isReady() && skillCooldowns[2] <= 0 && BattleData.hero.lineLevel >= 0
                                        && foodStock >= getMagicCost((byte) 2)) {
                                    for (byte i = 0; i < BattleData.units.length; i++) {
                                        if (BattleData.units[i] != null && BattleData.units[i].state != 9
                                                && BattleData.units[i].posX <= 432) {
                                            dialogActive = true;
                                            GameView.savedMode = battleState;
                                            battleState = 10;
                                            GameView.panTargetX = 352;
                                            GameView.showDialog(GameView.tutorialTexts[5][0], false);
                                            break;
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    case 6:
                        switch (tutorialStep) {
                            case 0:
                                dialogActive = true;
                                GameView.savedMode = battleState;
                                battleState = 10;
                                GameView.panTargetX = 160;
                                GameView.showDialog(GameView.tutorialTexts[6][0], false);
                                break;
                            case 1:
                                tutorialStep = 2;
                                battleState = 11;
                                stateTimer = 0;
                                break;
                            default:
                                break;
                        }
                        return;
                    case 7:
                        switch (tutorialStep) {
                            case 0:
                                dialogActive = true;
                                GameView.savedMode = battleState;
                                battleState = 10;
                                GameView.panTargetX = 64;
                                GameView.showDialog(GameView.tutorialTexts[7][0], false);
                                break;
                            case 1:
                                tutorialStep = 2;
                                battleState = 11;
                                stateTimer = 0;
                                break;
                            default:
                                break;
                        }
                        return;
                    default:
                        return;
                }
            default:
                // Later stages show their level text once, then the banner.
                switch (tutorialStep) {
                    case 0:
                        dialogActive = true;
                        GameView.savedMode = battleState;
                        battleState = 10;
                        GameView.panTargetX = 64;
                        GameView.showDialog(GameView.stageTexts[campaignStage][campaignSub], false);
                        return;
                    case 1:
                        tutorialStep = 2;
                        battleState = 11;
                        stateTimer = 0;
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    // True when a unit of the given kind sits in the grid, is off cooldown and affordable.
    private boolean isUnitTypeReady(byte characterId) {
        // cooldowns must have the same shape as unitBar. Only the first cell in each row that
        // holds characterId is tested; when it is not ready, the scan moves on to the next row. A
        // null grid gives false.
        if (unitBar == null) return false;
        for (byte yy = 0; yy < unitBar.length; ++yy) {
            for (byte xx = 0; xx < unitBar[yy].length; ++xx) {
                if (unitBar[yy][xx] == characterId) {
                    if (cooldowns[yy][xx] <= 0 && foodStock >= getUnitFoodCost(characterId)) {
                        return true;
                    }
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Opens the offer for code current: remembers the code and the state to go to afterwards,
     * enters the waiting state 27, and opens that slot on renderer.
     */
    private void setNextState(byte current, byte next) {
        currentMode = current;
        pendingMode = next;
        setState((byte) 27);
        renderer.openSlot(currentMode);
    }

    private void resetIfDone() {
        // The readiness check runs only when leaving mode 2, 4 or 5 with pendingMode 10 and
        // battleState 2. Otherwise the only effect is clearing countdown when leaving mode 1 with
        // battleState 9.
        if ((currentMode != 2 && currentMode != 4 && currentMode != 5) || pendingMode != 10 || battleState != 2) {
            if (currentMode == 1 && battleState == 9) {
                idleTimer = 0;
            }
        } else if (unitBar != null) {
            boolean noneReady = true;
            for (byte yy = 0; yy < unitBar.length; ++yy) {
                for (byte xx = 0; xx < unitBar[yy].length; ++xx) {
                    byte id;
                    if ((id = unitBar[yy][xx]) >= 0 && cooldowns[yy][xx] <= 0 && foodStock >= getUnitFoodCost(id)) {
                        noneReady = false;
                        break;
                    }
                }
            }
            // If no unit can be placed, the selection and cursor are reset and battleState becomes
            // 1. A null unitBar leaves everything unchanged.
            if (noneReady) {
                selectedSlot = -1;
                barColumn = 0;
                barRow = 0;
                battleState = 1;
            }
        }
    }

    /**
     * Ends state 27. When skipped is true the code is granted: activeBuffs[currentMode] becomes 1,
     * its reward applies (code 2, for example, adds 10000 foodStock and 1000 funds), and progress
     * is saved. Code 1 revives through showNextScreen and returns to battle; every other path runs
     * resetIfDone and then goes to pendingMode.
     */
    public final void onAction(boolean skipped) {
        if (skipped) {
            activeBuffs[currentMode] = 1;
            switch (currentMode) {
                case 1: {
                    funds += 2000;
                } break;
                case 2: {
                    foodStock += 10000;
                    funds += 1000;
                } break;
                case 3: {
                    funds += 10000;
                } break;
                case 4: {
                    // Code 4 also ends every running bar and skill cooldown and sets their ready
                    // animations back to -2, so each restarts once affordable.
                    if (cooldowns != null) {
                        for (byte yy = 0; yy < cooldowns.length; ++yy) {
                            for (byte xx = 0; xx < cooldowns[yy].length; ++xx) {
                                cooldowns[yy][xx] = 0;
                                // barReadyFrames and skillReadyFrames must be at least as large as cooldowns
                                // and skillCooldowns, since they are reset with the same indices.
                                barReadyFrames[yy][xx] = -2;
                            }
                        }
                    }
                    if (skillCooldowns != null) {
                        for (byte yy = 0; yy < skillCooldowns.length; ++yy) {
                            skillCooldowns[yy] = 0;
                            skillReadyFrames[yy] = -2;
                        }
                    }
                    foodStock += 1000;
                } break;
                case 5: {
                    foodStock += 1000;
                } break;
                case 6: {
                    // Code 6 grants entry 3 of each equipment list and marks it new.
                    ownedGuns[3] = 1;
                    ownedSwords[3] = 1;
                    ownedArmors[3] = 1;
                    newGunMarks[3] = 1;
                    newSwordMarks[3] = 1;
                    newArmorMarks[3] = 1;
                } break;
                default:
                    break;
            }
            persistState();
            if (currentMode == 1) {
                showNextScreen();
                setState((byte) 10);
                return;
            }
            // resetIfDone reads battleState and pendingMode, so it runs before setState.
            resetIfDone();
            setState(pendingMode);
        } else {
            resetIfDone();
            setState(pendingMode);
        }
    }

    protected final void showNextScreen() {
        // When fireAttackArmed is false, the last track is chosen. When it is true, the previous fireAttackIndex
        // is kept for this one call, since fireAttackArmed is cleared right after.
        if (!fireAttackArmed) {
            fireAttackIndex = (byte) (GameView.fireAttackLines.length - 1);
        }
        fireAttackArmed = false;
        fireAttackQueued = true;
        GameView.savedMode = battleState;
        // Coming from state 9, the stored mode is stateBeforeDefeat instead of 9 itself.
        if (battleState == 9) GameView.savedMode = stateBeforeDefeat;
        // The hero's life and bonus life are refilled before the dialog shows.
        BattleData.hero.life = BattleData.hero.maxLife;
        BattleData.hero.bonusLife = BattleData.hero.maxBonusLife;
        battleState = 10;
        GameView.panTargetX = 64;
        GameView.showDialog(GameView.fireAttackLines[fireAttackIndex], true);
    }



  /**
   * Three presses move storyState from 0 to 3. The first press records the display timer, and the
   * third ends the display.
   */
  private void handleChapterStoryInput() {
    if (this.storyState == 0) {
      if (Input.isPressed(262176)) {
        this.storyState = 1;
        // The first press shows the whole chapter text at once.
        this.textClipHeight = this.display.chapterTextHeight;
        this.pauseCounter = 0;
      }
    } else if (this.storyState == 1) {
      if (Input.isPressed(262176))
        this.storyState = 2;
    } else if ((this.storyState == 2) && Input.isPressed(262176)) {
      this.storyState = 3;
      this.display.transitioning = true;
      this.display.transitionFrame = 0;
    }
  }

  private void updateInvasionWarning() {
    // This stays false when bandStatus is null or empty. It becomes true as soon as any entry is
    // not 2.
    this.invasionHintPending = false;
    if (this.bandStatus != null)
      for (byte b = 0; b < this.bandStatus.length; b++)
        if (this.bandStatus[b] != 2) {
          this.invasionHintPending = true;
          return;
        }
  }

  /**
   * Only one thing is handled per call, in this order: completionNotice, then unit unlocks, then equipment,
   * then the enemy warning. Each buffer is set to null after its message, so every message is
   * shown once.
   */
  private void showNextCampNotice() {
    // Reports one pending camp event per call and sets cityMode to 1 or 2 while it shows, or 0
    // when nothing is left.
    if (this.completionNotice) {
      this.cityMode = 2;
      return;
    }
    if ((this.unlockedUnits != null) && (this.unlockedUnits.length > 0))
    {
      // If the first unlocked slot is one isFreeUnit accepts, every unlocked slot becomes owned
      // and the message says so; otherwise they stay at status 1 for recruiting.
      if (isFreeUnit(this.unlockedUnits[0]))
        for (byte b = 0; b < this.unlockedUnits.length; b++)
          this.unitStatus[this.unlockedUnits[b]] = 2;
      String names = "";
      for (byte b = 0; b < this.unlockedUnits.length; b++) {
        // Each name is prefixed with & and every name but the last is followed by #、 in the built
        // message.
        names =
          new StringBuffer().append(names).append("&").append(GameView.unitData[this.unlockedUnits[b]][0]).toString();
        if (b != this.unlockedUnits.length - 1) {
          names = new StringBuffer().append(names).append("#、").toString();
        }
      }
      String message = (this.unitStatus[this.unlockedUnits[0]] == 2) ?
        new StringBuffer().append(names).append("#已招募，快去&征兵处#查看。").toString() :
        new StringBuffer().append(names).append("#开启，快去&征兵处#招募。").toString();
      GameView.showDialog(new String[][] { { String.valueOf(17), message } }, false);
      this.unlockedUnits = null;
      this.cityMode = 1;
      return;
    }
    if ((this.newEquipment != null) && (this.newEquipment.length > 0)) {
      String equippedSuffix = "";
      switch (this.newEquipment[0]) {
        case 0:
          // New equipment is equipped only when its tier is above the current index, and only then
          // does the message get the extra suffix.
          if (equippedGun < this.newEquipment[1]) {
            equippedGun = this.newEquipment[1];
            equippedSuffix = "#已装备";
          }
          break;
        case 1:
          if (equippedSword < this.newEquipment[1]) {
            equippedSword = this.newEquipment[1];
            equippedSuffix = "#已装备";
          }
          break;
        case 2:
          if (equippedArmor < this.newEquipment[1]) {
            equippedArmor = this.newEquipment[1];
            equippedSuffix = "#已装备";
          }
          break;
      }

      GameView.showDialog(
        new String[][] { {
          String.valueOf(17), new StringBuffer().append("获得新装备&").append(this.display.equipmentData[this.newEquipment[0]][this.newEquipment[1]][0]).append(equippedSuffix).toString()
        }
        }, false);
      this.newEquipment = null;
      this.cityMode = 1;
      return;
    }
    // The warning appears only while the unit is neither moving nor jumping. invasionHintPending is cleared so
    // it shows once until updateInvasionWarning sets it again.
    if ((this.invasionHintPending) && (!this.recruitBadge) && (!this.alertAtCity0) && (this.levelStatus[0] != 2)) {
      GameView.showDialog(new String[][] { { String.valueOf(17), "敌兵来犯，在&大营出口#，按&5#键出城迎战。" }, { String.valueOf(17), "在出战前，可以移动&2#、&4#、&6#、&8#键来控制箭头在军营里面探索一下。" } }, false);

      this.invasionHintPending = false;
      this.cityMode = 1;
      return;
    }

    // Nothing left to report, so free movement resumes.
    this.cityMode = 0;
  }

  /**
   * Input for state 17. dragState 0 browses owned units, 1 browses the deploy grid, 2 asks to
   * start, 3 waits for the move animation in tick, and 4 reads a hint. Picking an owned unit sends
   * it to the first free grid cell; picking a grid cell sends its unit back to its place in the
   * list.
   */
  private void handleDeploymentInput() {
    switch (this.dragState)
    {
      case 0:
        if (Input.isPressed(4100)) {
          // Moving up from the top owned row switches to the grid, landing on its last row.
          this.ownedCursor[1] = ((byte)(this.ownedCursor[1] - 1));
          if (this.ownedCursor[1] < 0) {
            this.ownedCursor[1] = 0;
            this.dragState = 1;
            // Grid columns 0 to 2 all go to queue column 0, and columns 3 to 5 go to column minus
            // 2. The way back down adds 2. So grid column 4 goes to queue column 2 and back
            // to 4, but grid column 0 goes to queue column 0 and comes back as column 2.
            if (this.ownedCursor[0] < 3) this.reserveCursor[0] = 0; else
              this.reserveCursor[0] = ((byte)(this.ownedCursor[0] - 2));
            this.reserveCursor[1] = ((byte)(this.deployGrid[this.reserveCursor[0]].length - 1));
          }
          this.display.count = this.display.lineHeight;
        } else if (Input.isPressed(8448)) {
          if (this.ownedCursor[1] < this.cellFlags[this.ownedCursor[0]].length - 1) {
            this.ownedCursor[1] = ((byte)(this.ownedCursor[1] + 1));
            this.display.count = this.display.lineHeight;
          }
        } else if (Input.isPressed(16400)) {
          if (this.ownedCursor[0] > 0) {
            this.ownedCursor[0] = ((byte)(this.ownedCursor[0] - 1));
            this.display.count = this.display.lineHeight;
          }
        } else if (Input.isPressed(32832)) {
          if (this.ownedCursor[0] < this.cellFlags.length - 1) {
            this.ownedCursor[0] = ((byte)(this.ownedCursor[0] + 1));
            this.display.count = this.display.lineHeight;
          }
        } else if (Input.isPressed(262176))
        {
          // 找出队列中第一个空位
          byte[] freeSlot = null;
          search:for (byte row = 0; row < this.deployGrid[0].length; row = (byte)(row + 1))
            for (byte col = 0; col < this.deployGrid.length; col = (byte)(col + 1)) {
              if (this.deployGrid[col][row] < 0) {
                freeSlot = new byte[2];
                freeSlot[0] = col;
                freeSlot[1] = row;
                break search;
              }
            }
          // A full grid goes straight to the start prompt.
          if (freeSlot == null) {
            this.dropState = this.dragState;
            this.dragState = 2;
            checkForGranary();
            return;
          }
          // Only units that are owned and not yet placed (flag 1) can be moved.
          if (this.cellFlags[this.ownedCursor[0]][this.ownedCursor[1]] != 1) {
            return;
          }

          this.dropTarget = new byte[3];
          this.dropTarget[0] = freeSlot[0];
          this.dropTarget[1] = freeSlot[1];
          // Grid cells are numbered row by row, with the row width taken from cellFlags.length
          // (6). For example, column 4, row 2 gives 2*6+4 = 16. Taking a unit back out of the
          // deploy grid turns the number back into a column and a row.
          this.dropTarget[2] = ((byte)(this.ownedCursor[1] * this.cellFlags.length + this.ownedCursor[0]));
          // Start and end positions come from the list and grid origins with 32 by 33 cells plus
          // the display's gaps.
          this.dragX = (this.display.listX + (32 + this.display.listGapX) * this.ownedCursor[0]);
          this.dragY = (this.display.listY + (33 + this.display.listGapY) * this.ownedCursor[1]);
          this.destX = (this.display.gridX + (32 + this.display.cellGapX) * this.dropTarget[0]);
          this.destY = (this.display.gridY + (33 + this.display.cellGapY) * this.dropTarget[1]);
          // Adding 1 gives at least one step even when the distance is zero or shorter than
          // dragSpeed. For example, a distance of 70 at speed 3 gives 70/3+1 = 24 steps.
          this.moveStepsX = ((Math.abs(this.dragX - this.destX) / this.dragSpeed + 1));
          this.moveStepsY = ((Math.abs(this.dragY - this.destY) / this.dragSpeed + 1));

          computeMoveDirection();
          // The unit is marked placed now; deployGrid itself is written only when the move ends.
          this.cellFlags[this.ownedCursor[0]][this.ownedCursor[1]] = 2;
          this.dropState = this.dragState;
          this.dragState = 3;
        } else {
          if (Input.isPressed(65536)) {
            // 65536 asks to start, 2048 opens the enemy info screen, and 131072 goes back to the
            // level list.
            this.dropState = this.dragState;
            this.dragState = 2;
            checkForGranary();
          } else if (Input.isPressed(2048))
          {
            this.enemyInfoPanel = 0;
            this.soldierCursor[0] = 0;
            this.soldierCursor[1] = 0;
            this.generalCursor[0] = 0;
            this.generalCursor[1] = 0;
            this.enemyInfoScroll = this.display.lineHeight;
            setState((byte)18);
          }
          else if (Input.isPressed(131072))
          {
            setState((byte)16);
          }
        }
        break;
      case 1:
        if (Input.isPressed(4100)) {
          if (this.reserveCursor[1] > 0) {
            this.reserveCursor[1] = ((byte)(this.reserveCursor[1] - 1));
            this.display.count = this.display.lineHeight;
          }
        } else if (Input.isPressed(8448))
        {
          this.reserveCursor[1] = ((byte)(this.reserveCursor[1] + 1));
          // Moving down past the grid's last row returns to the owned list on column
          // reserveCursor[0] + 2, row 0.
          if (this.reserveCursor[1] >= this.deployGrid[this.reserveCursor[0]].length) {
            this.reserveCursor[1] = ((byte)(this.deployGrid[this.reserveCursor[0]].length - 1));
            this.dragState = 0;
            this.ownedCursor[1] = 0;
            this.ownedCursor[0] = ((byte)(this.reserveCursor[0] + 2));
          }
          this.display.count = this.display.lineHeight;
        } else if (Input.isPressed(16400)) {
          if (this.reserveCursor[0] > 0) {
            this.reserveCursor[0] = ((byte)(this.reserveCursor[0] - 1));
            this.display.count = this.display.lineHeight;
          }
        } else if (Input.isPressed(32832)) {
          if (this.reserveCursor[0] < this.deployGrid.length - 1) {
            this.reserveCursor[0] = ((byte)(this.reserveCursor[0] + 1));
            this.display.count = this.display.lineHeight;
          }
        } else if (Input.isPressed(262176))
        {
          // An empty grid cell does nothing.
          if (this.deployGrid[this.reserveCursor[0]][this.reserveCursor[1]] < 0) {
            return;
          }

          this.dropTarget = new byte[3];
          this.dropTarget[2] = this.deployGrid[this.reserveCursor[0]][this.reserveCursor[1]];
          // This reverses the numbering of a unit put into the grid. For example, 16/6 gives row 2, and 16 - 2*6
          // gives column 4.
          this.dropTarget[1] = ((byte)(this.dropTarget[2] / this.cellFlags.length));
          this.dropTarget[0] = ((byte)(this.dropTarget[2] - this.dropTarget[1] * this.cellFlags.length));
          this.dragX = (this.display.gridX + (32 + this.display.cellGapX) * this.reserveCursor[0]);
          this.dragY = (this.display.gridY + (33 + this.display.cellGapY) * this.reserveCursor[1]);
          this.destX = (this.display.listX + (32 + this.display.listGapX) * this.dropTarget[0]);
          this.destY = (this.display.listY + (33 + this.display.listGapY) * this.dropTarget[1]);
          this.moveStepsX = ((Math.abs(this.dragX - this.destX) / this.dragSpeed + 1));
          this.moveStepsY = ((Math.abs(this.dragY - this.destY) / this.dragSpeed + 1));

          computeMoveDirection();
          // The grid cell is emptied at once; cellFlags is restored only when the move ends.
          this.deployGrid[this.reserveCursor[0]][this.reserveCursor[1]] = -1;
          this.dropState = this.dragState;
          this.dragState = 3;
        } else if (Input.isPressed(65536)) {
          this.dropState = this.dragState;
          this.dragState = 2;
          checkForGranary();
        } else if (Input.isPressed(2048))
        {
          this.enemyInfoPanel = 0;
          this.soldierCursor[0] = 0;
          this.soldierCursor[1] = 0;
          this.generalCursor[0] = 0;
          this.generalCursor[1] = 0;
          this.enemyInfoScroll = this.display.lineHeight;
          setState((byte)18);
        }
        else if (Input.isPressed(131072))
        {
          setState((byte)16);
        }
        break;
      case 2:
        // Starts the battle through load script 2, or cancels back to the sub-state saved in
        // dropState.
        if (Input.isPressed(327712)) {
          this.loadScript = 2;
          setState((byte)3);
        } else if (Input.isPressed(131072))
        {
          this.dragState = this.dropState;
        }
        break;
      case 4:
        // Advancing past the last line of the hint returns to the owned list.
        if (Input.isPressed(262176)) {
          GameView.advanceMessage();
          if ((!GameView.active) && (GameView.dialogIndex == GameView.dialogLines.length - 1)) {
            this.dragState = 0;
          }
        }
        break;
      default:
        break;
    }
  }

  // 根据当前坐标和目标坐标，决定初始的移动方向
  private void computeMoveDirection() {
    // Equal coordinates choose 0; the subtraction then overshoots and is clamped to the target on
    // the first tick.
    if (this.dragX < this.destX) {
      this.moveDirX = 1;
    } else {
      this.moveDirX = 0;
    }
    if (this.dragY < this.destY) {
      this.moveDirY = 1;
    } else {
      this.moveDirY = 0;
    }
  }

  /**
   * Starts the two-tick, 32-pixel camera scroll that update runs in state 10; a new call restarts
   * it from its first step.
   */
  private void startColumnScroll(boolean toRight)
  {
    this.cameraPanning = true;
    this.panRight = toRight;
    this.panStep = 0;
  }


  /**
   * Play input for battleState 1. The cursor moves first, then one key acts: confirm on an empty
   * cell opens the unit bar (2) and on an occupied cell outside stage 0 asks to remove (4); 2048,
   * 128 and 512 aim skills 0, 1 and 2 when ready and affordable; 65536 and 131072 open the system
   * and battle menus with 10 as the return state.
   */
  private void handleBattleInput() {
    moveCursor();
    if (Input.isPressed(262176))
    {
      if (blockGrid[cursor[0]][cursor[1]] < 0) {
        this.barNotice = 0;
        battleState = 2;
        return;
      }
      // In stage 0 an occupied cell does nothing.
      if (campaignStage != 0) {
        battleState = 4;
        return;
      }
    } else if (Input.isPressed(2048))
    {
      if ((!BattleData.isReady()) || (skillCooldowns[0] > 0))
        return;
      // In stage 0 level 2, skill 0 works only from tutorialStep 1 on, and at exactly 1 a hint
      // opens first.
      if ((campaignStage == 0) && (campaignSub == 2)) {
        if (this.tutorialStep > 0) {
          battleState = 5;
          mode = 0;
          fitCursorToBounds();
        } else {
          return;
        }
        // The tutorial text is shown only the first time, with tutorialStep exactly 1. savedMode
        // keeps state 5 so the flow can continue after the message.
        if ((!this.dialogActive) && (this.tutorialStep == 1)) {
          this.tutorialStep = 0;
          this.dialogActive = true;
          GameView.savedMode = battleState;
          battleState = 10;
          GameView.panTargetX = this.cameraView.x;
          GameView.showDialog(GameView.tutorialTexts[2][1], false);
          return;
        }
      } else {
        battleState = 5;
        mode = 0;
        fitCursorToBounds();
      }
    } else if (Input.isPressed(128)) {
      // A negative skill1 means the slot has no skill. foodStock must also reach the bonus base for
      // slot 1.
      if ((!BattleData.isReady()) || (skillCooldowns[1] > 0) || (BattleData.hero.areaLevel < 0) ||
        (foodStock < getMagicCost((byte)1))) return;
      battleState = 5;
      mode = 1;
      fitCursorToBounds();
      // Stage 0 level 3 at tutorialStep 2 shows a hint right after aiming starts; savedMode keeps
      // 5 so aiming resumes after it.
      if ((campaignStage == 0) && (campaignSub == 3))
      {
        if (!this.dialogActive)
          if (this.tutorialStep == 2) {
            this.dialogActive = true;
            GameView.savedMode = battleState;
            battleState = 10;
            GameView.panTargetX = this.cameraView.x;
            GameView.showDialog(GameView.tutorialTexts[3][2], false);
          }
      }
    }
    else if (Input.isPressed(512)) {
      if ((BattleData.isReady()) && (skillCooldowns[2] <= 0) && (BattleData.hero.lineLevel >= 0) &&
        (foodStock >= getMagicCost((byte)2))) {
        battleState = 5;
        mode = 2;
        fitCursorToBounds();
        // Stage 0 level 5 at tutorialStep 1 shows its hint the same way when line aiming starts.
        if ((campaignStage == 0) && (campaignSub == 5)) {
          if (!this.dialogActive)
            if (this.tutorialStep == 1) {
              this.dialogActive = true;
              GameView.savedMode = battleState;
              battleState = 10;
              GameView.panTargetX = this.cameraView.x;
              GameView.showDialog(GameView.tutorialTexts[5][1], false);
            }
        }
      }
    }
    else if (Input.isPressed(65536))
    {
      this.menuReturnState = 10;
      this.systemMenuIndex = 0;
      setState((byte)11);
    } else if (Input.isPressed(131072)) {
      this.menuReturnState = 10;
      this.battleMenuIndex = 0;
      setState((byte)14);
    }
  }

  /**
   * Unit bar input for battleState 2. The keys move over occupied cells and wrap to the first or
   * last occupied one, and confirm selects a unit that matches requiredUnit, has no cooldown and
   * is affordable. Refusals show barNotice 1 to 3 for up to 20 ticks.
   */
  private void handleGridCursor() {
    if (this.barNotice == 0) {
      if (Input.isPressed(4100)) {
        if (this.barRow > 0) {
          this.barRow = ((byte)(this.barRow - 1));
        } else {
          // At row 0, up jumps to the lowest occupied row of this column.
          for (byte wrapRow = (byte)(this.unitBar[this.barColumn].length - 1); wrapRow > this.barRow; wrapRow = (byte)(wrapRow - 1))
            if (this.unitBar[this.barColumn][wrapRow] >= 0) {
              this.barRow = wrapRow;
              break;
            }
        }
      }
      else if (Input.isPressed(8448)) {
        // Down stops at an empty cell or at the end and then wraps to row 0.
        if ((this.barRow < this.unitBar[this.barColumn].length - 1) && (this.unitBar[this.barColumn][(this.barRow + 1)] >= 0)) {
          this.barRow = ((byte)(this.barRow + 1));
        }
        else {
          this.barRow = 0; }
      }
      else if (Input.isPressed(16400)) {
        if (this.barColumn > 0) {
          this.barColumn = ((byte)(this.barColumn - 1));
        } else {
          for (byte wrapColumn = (byte)(this.unitBar.length - 1); wrapColumn > this.barColumn; wrapColumn = (byte)(wrapColumn - 1))
            if (this.unitBar[wrapColumn][this.barRow] >= 0) {
              this.barColumn = wrapColumn;
              break;
            }
        }
      }
      else if (Input.isPressed(32832)) {
        if ((this.barColumn < this.unitBar.length - 1) && (this.unitBar[(this.barColumn + 1)][this.barRow] >= 0)) {
          this.barColumn = ((byte)(this.barColumn + 1));
        }
        else {
          this.barColumn = 0; }
      }
      else if (Input.isPressed(327712)) {
        if (this.unitBar[this.barColumn][this.barRow] >= 0) {
          // A set requiredUnit limits the choice to that one unit id. Each reason for refusal gets
          // its own barNotice value: 3 for a wrong unit, 1 for a cooldown, 2 for not enough
          // foodStock.
          if ((this.requiredUnit >= 0) && (this.requiredUnit != this.unitBar[this.barColumn][this.barRow])) {
            this.barNotice = 3;
            this.barNoticeTicks = 0;
          } else if (this.cooldowns[this.barColumn][this.barRow] > 0) {
            this.barNotice = 1;
            this.barNoticeTicks = 0;
          } else if (foodStock >= getUnitFoodCost(this.unitBar[this.barColumn][this.barRow])) {
            // The chosen slot goes to placement (battleState 3).
            this.selectedSlot = this.unitBar[this.barColumn][this.barRow];
            battleState = 3;
          } else {
            this.barNotice = 2;
            this.barNoticeTicks = 0;
          }
        }
      } else if (Input.isPressed(131072)) {
        this.selectedSlot = -1;
        this.barColumn = (this.barRow = 0);
        battleState = 1;
      }
    }
    else if (this.barNotice == 1) {
      // In the blink states barNoticeTicks counts frames. Any key closes the blink after 5 frames,
      // and it closes by itself after 20.
      if ((this.barNoticeTicks > 5) &&
        (Input.isPressed(-1))) {
        this.barNotice = 0;
        this.barNoticeTicks = 0;
        // Without activeBuffs[0], closing the notice also leaves the bar; with it, the bar stays
        // open.
        if (this.activeBuffs[0] == 0) {
          this.selectedSlot = -1;
          this.barColumn = (this.barRow = 0);
          battleState = 1;
        }
      }
      if (this.barNotice != 0) {
        if (this.barNoticeTicks < 20) this.barNoticeTicks = ((byte)(this.barNoticeTicks + 1));
        else {
          this.barNoticeTicks = 0;
          this.barNotice = 0;
          if (this.activeBuffs[0] == 0) {
            this.selectedSlot = -1;
            this.barColumn = (this.barRow = 0);
            battleState = 1;
          }
        }
      }
    } else if (this.barNotice == 2) {
      if ((this.barNoticeTicks > 5) &&
        (Input.isPressed(-1))) {
        this.barNotice = 0;
        this.barNoticeTicks = 0;
        if (this.activeBuffs[0] == 0) {
          this.selectedSlot = -1;
          this.barColumn = (this.barRow = 0);
          battleState = 1;
        }
      }
      if (this.barNotice != 0) {
        if (this.barNoticeTicks < 20) this.barNoticeTicks = ((byte)(this.barNoticeTicks + 1));
        else {
          this.barNoticeTicks = 0;
          this.barNotice = 0;
          if (this.activeBuffs[0] == 0) {
            this.selectedSlot = -1;
            this.barColumn = (this.barRow = 0);
            battleState = 1;
          }
        }
      }
    } else if (this.barNotice == 3) {
      // The wrong-unit notice always leaves the bar open.
      if ((this.barNoticeTicks > 5) &&
        (Input.isPressed(-1))) {
        this.barNotice = 0;
        this.barNoticeTicks = 0;
      }
      if (this.barNotice != 0) {
        if (this.barNoticeTicks < 20) this.barNoticeTicks = ((byte)(this.barNoticeTicks + 1));
        else {
          this.barNoticeTicks = 0;
          this.barNotice = 0;
        }
      }
    }
  }

  /**
   * Placement input for battleState 3. The cursor moves as in play; confirm places selectedSlot if
   * its columns fit the grid, are free, and no tutorial spot reserves the cell for another unit;
   * cancel returns to the bar.
   */
  private void handlePlacement() {
    moveCursor();
    if (Input.isPressed(327712))
    {
      // A unit covers getUnitWidth columns starting at cursor[0], and they must fit inside the 9
      // columns. For example, type 2 at column 8 needs 10 and is refused, while type 2 at column 7
      // fits.
      if (cursor[0] + getUnitWidth(this.selectedSlot) <= blockGrid.length) {
        boolean spotFree = true;
        for (byte coveredCol = 0; coveredCol < getUnitWidth(this.selectedSlot); coveredCol = (byte)(coveredCol + 1)) {
          if (blockGrid[(cursor[0] + coveredCol)][cursor[1]] >= 0) {
            spotFree = false;
            break;
          }
        }

        if (spotFree) {
          if (this.tutorialMarks != null) {
            for (byte reservedIdx = 0; reservedIdx < this.tutorialMarks.length; reservedIdx = (byte)(reservedIdx + 1)) {
              if ((this.tutorialMarks[reservedIdx].length > 0) && (this.tutorialMarks[reservedIdx][0] >= 0) &&
                (cursor[0] == this.tutorialMarks[reservedIdx][1]) && (cursor[1] == this.tutorialMarks[reservedIdx][2]) &&
                (this.tutorialMarks[reservedIdx][0] != this.selectedSlot)) {
                // A spot reserved for another unit opens an explaining dialog and returns to the
                // bar (savedMode 2) afterwards.
                GameView.savedMode = 2;
                battleState = 10;
                GameView.panTargetX = this.cameraView.x;
                GameView.showDialog(
                  GameView.buildPrompt(this.tutorialMarks[reservedIdx][0], this.selectedSlot),
                  false);
                spotFree = false;
                break;
              }
            }

          }

          if (spotFree) {
            if ((campaignStage == 0) && (campaignSub == 0) && (waveIndex == 0) &&
              (this.tutorialMarks != null)) {
              for (byte reservedIdx = 0; reservedIdx < this.tutorialMarks.length; reservedIdx = (byte)(reservedIdx + 1)) {
                if ((this.tutorialMarks[reservedIdx].length > 0) && (this.tutorialMarks[reservedIdx][0] >= 0) &&
                  (cursor[0] == this.tutorialMarks[reservedIdx][1]) && (cursor[1] == this.tutorialMarks[reservedIdx][2]) &&
                  (this.tutorialMarks[reservedIdx][0] == this.selectedSlot)) {
                  // The reserved row becomes tutorialLane, except when the row is 2.
                  if (this.tutorialMarks[reservedIdx][2] != 2) {
                    this.tutorialLane = this.tutorialMarks[reservedIdx][2];
                    this.battleData.spawnBatch(512);
                    this.spawnTimer = 0;
                  }
                  break;
                }
              }
            }

            // The unit is centred on its covered columns: a 2-wide unit at column 3 gets x 144 +
            // 96 + 32 = 272, and row 1 gives y 121.
            this.battleData.placeUnit(this.selectedSlot,
              144 + cursor[0] * 32 + getUnitWidth(this.selectedSlot) * 16,
              57 + (cursor[1] + 1) * 32,
              cursor[0], cursor[1]);
            this.battleData.spawnEffect(144 + cursor[0] * 32 + getUnitWidth(this.selectedSlot) * 16, 57 + (cursor[1] + 1) * 32);
            // The cost is the same value that handleGridCursor compared against foodStock.
            foodStock -= getUnitFoodCost(this.selectedSlot);
            // 重置所用兵种的冷却
            for (byte i = 0; i < unitBar.length; i = (byte)(i + 1)) {
              for (byte j = 0; j < unitBar[i].length; j = (byte)(j + 1)) {
                if (this.selectedSlot != this.unitBar[i][j]) continue;
                this.cooldowns[i][j] = getUnitCooldown(this.selectedSlot);
                this.barReadyFrames[i][j] = -2;
                break;
              }
            }
            battleState = 1;
          }
        }
      }
    }
    else if (Input.isPressed(131072)) battleState = 2;
  }

  /**
   * True for team 1 units of category 6; such units also count for the layer above their own in
   * targeting.
   */
  private static boolean isCavalryUnit(GameCharacter unit) {
    return (unit.team == 1) && (unit.category == 6);
  }


  /**
   * Tells whether unit on tile covers target: always when tile equals target, and for a team 1
   * category 6 unit on a tile above 0 also for tile - 1. Such a unit on tile 3 matches 3 and 2.
   */
  protected final boolean isUnitInLayer(GameCharacter unit, byte tile, byte target)
  {
    byte[] tiles = { tile };
    if ((isCavalryUnit(unit)) && (tile > 0)) {
      tiles = Collision.append((byte)(tile - 1), tiles);
    }
    for (byte b1 = 0; b1 < tiles.length; b1++)
      if (tiles[b1] == target)
        return true;
    return false;
  }
}
