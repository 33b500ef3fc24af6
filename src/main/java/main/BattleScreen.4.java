package main;

import unnamed.FrameBuffer;
import unnamed.Storage;
import unnamed.Viewport;

/**
 * Runs one screen as a per-tick state machine. It covers loading and unloading spread over ticks,
 * the battle loop, menu transitions, drag moves and the rolling counter.
 */
public final class BattleScreen {

    protected Display2 display;
    protected Viewport canvas;
    protected FrameBuffer buffer = new FrameBuffer();
    protected byte state;
    protected byte actionDelay;
    protected short timer;
    public static byte mode2;
    protected BattleData activeSlot;
    private boolean active;
    protected byte[] extraBytes;
    /**
     * -1 means nothing is chosen. The return path in endFlag 4 tests for values above 0.
     */
    protected byte selectedIndex = -1;
    private boolean dirty;
    protected static byte lastKey;
    private byte bonusA;
    private byte bonusB;

    /**
     * The four bands cover cells 0 to 28 with no gap or overlap, matching the 29 entries of
     * cellMarks. enemyStatus holds one entry per band.
     */
    protected final byte[][] bandRanges = {
            {0, 7}, {8, 14}, {15, 22}, {23, 28}
    };

    protected byte[] enemyStatus = new byte[bandRanges.length];
    protected byte[] cellMarks = new byte[29];
    protected byte[] cellTypes = new byte[17];
    protected byte[] enemyData = new byte[24];

    /**
     * These are shared by every instance and replaced wholesale by the saved arrays on load, so
     * after a load their lengths come from the save.
     */
    protected static byte[] flagsA = new byte[4];
    protected static byte[] armorIds = new byte[4];
    protected static byte[] coinCounts = new byte[4];
    protected static byte flagA = -1;
    protected static byte armorCode = -1;
    protected static byte flagC = -1;
    /**
     * Sized from armorIds and coinCounts when the instance is built. Arrays restored later from
     * storage may have other lengths.
     */
    protected byte[] bLevels = new byte[armorIds.length];
    protected byte[] cLevels = new byte[coinCounts.length];
    protected int countdownMax = 20;

    private byte animFrame;
    private byte introPhase;
    protected int bonusTimer;
    protected byte hitPoints;
    private int pauseCounter;
    protected int cameraY;
    protected boolean animating;
    protected int cursorX;
    protected int cursorStep;
    protected byte colIndex;
    protected byte cellOffsetX;
    /**
     * The rows have different lengths: row 0 has 5 entries and row 1 has 6. The array is indexed
     * as [cellOffsetX][colIndex].
     */
    protected byte[][] gridLayout = {{0, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5}};
    protected byte cellOffsetY;
    protected byte focus;
    /**
     * Its length fixes the menu background index at length minus 1, which is 3.
     */
    byte[] navKeys = {8, 9, 10, 11};
    protected byte animStep;
    protected byte bulletCount;
    protected byte bulletSpeed;
    protected byte enemyCount;
    protected byte blinkTimer2;
    protected byte bottom;
    protected byte fireCooldown;
    protected byte gridRow;
    protected byte gridSubState;
    protected byte columnSpan;
    protected byte comboCount;
    protected byte armor;
    protected byte[][] cellFlags = new byte[6][3];
    protected byte[][] deployGrid = new byte[4][2];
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
    protected byte[] dropTarget;
    protected byte[][] gridA = new byte[3][3];
    protected byte[][] drawPile = new byte[3][2];
    protected byte counterD;
    /**
     * -1 means no bonus action. It is rebuilt on every battle tick.
     */
    protected byte lastAction = -1;
    protected byte anchorX;
    protected byte anchorY;
    protected byte blinkTimer;
    protected static byte stageFlag;
    private byte endFlag;
    protected boolean confirmed;
    protected byte fadeLevel;
    private byte holdTimer;
    protected boolean blocked;
    private int dialogIndex;
    int levelFlags;
    byte cursorFlagA;
    byte keyDelay;
    byte cursorFlagB;
    byte keyLatch;
    public static byte nextState;
    protected int commandStep;
    protected int[][] cooldowns;
    protected int[][] frameLayouts;
    protected static byte[] cursor = new byte[2];
    private byte layoutVariant;
    protected static byte campaignStage;
    protected static byte campaignSub;
    protected static byte campaignFlag;
    protected int eventIndex;
    protected static byte[][] enemyTactics;
    protected int[][][] candidateMoves;
    private String[] scriptText;
    protected byte[] eventFlags;
    protected byte eventState;
    private byte[][] activeLayout;
    protected byte[][] activeBonus;
    protected boolean bonusGiven;
    protected byte hitCount;
    protected byte[] activeBuffs = new byte[7];

    public final void tick() {
        // While paused, the buffer is frozen; otherwise it is refreshed before it is flushed. The
        // state switch runs in both cases.
        if (display.isPaused()) {
            buffer.freeze();
        } else {
            buffer.refresh();
            buffer.flush();
        }
        switch (state) {
            case 0: {
                // timer climbs from 0 to 20 and the state moves on the following tick, so states 0
                // and 1 each last 21 ticks when timer starts at 0.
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
                    display.finishIntro();
                    setState((byte) 2);
                }
            }
            break;

            case 3: {
                timer++;
                switch (endFlag) {
                    case 0: {
                        // One load step runs per tick, keyed on timer. timer is raised before the
                        // switch, so steps run on ticks 1 to 20 and the next state is set on tick
                        // 21. Tick numbers not listed do nothing.
                        if (timer <= 20) {
                            switch (timer) {
                                case 2: {
                                    // activeSlot is created on step 2 because step 14, and the
                                    // later endFlag scripts, call into it.
                                    activeSlot = new BattleData(this);
                                }
                                break;
                                case 4: {
                                    Display2.loadSharedImages();
                                }
                                break;
                                case 6: {
                                    display.loadFonts();
                                }
                                break;
                                case 8: {
                                    display.loadSounds();
                                }
                                break;
                                case 10: {
                                    display.loadIcons();
                                }
                                break;
                                case 12: {
                                    display.loadCommonImages();
                                }
                                break;
                                case 14: {
                                    activeSlot.loadData();
                                }
                                break;
                                case 16: {
                                    display.loadInterface();
                                }
                                break;
                                case 18:
                                    break;
                                case 19: {
                                    // reset and saveState run before the saved record is read, so
                                    // the values read from storage override whatever they set.
                                    reset();
                                    saveState();
                                    // Record 1 is read first. Only when it is nonzero are records
                                    // 2 to 15 read. They replace instance arrays and also the
                                    // static arrays shared by every instance. Storage is closed on
                                    // both paths.
                                    animFrame = Storage.readByte(1);
                                    if (animFrame != 0) {
                                        enemyStatus = Storage.readBytes(2);
                                        cellMarks = Storage.readBytes(3);
                                        cellTypes = Storage.readBytes(4);
                                        enemyData = Storage.readBytes(5);
                                        flagsA = Storage.readBytes(6);
                                        armorIds = Storage.readBytes(7);
                                        coinCounts = Storage.readBytes(8);
                                        flagA = Storage.readByte(9);
                                        armorCode = Storage.readByte(10);
                                        flagC = Storage.readByte(11);
                                        countdownMax = Storage.readInt(12);
                                        bonusA = Storage.readByte(13);
                                        bonusB = Storage.readByte(14);
                                        activeBuffs = Storage.readBytes(15);
                                    }
                                    Storage.close();
                                    // With saved progress, both indices become 1, so
                                    // gridLayout[1][1] gives 1 and endFlag 1 goes to the menu.
                                    // With both still 0, gridLayout[0][0] gives 0, so endFlag 1
                                    // loads the story images at step 16 and starts the story
                                    // scroll.
                                    if (animFrame != 0) {
                                        colIndex = 1;
                                        cellOffsetX = 1;
                                    }
                                    break;
                                }
                            }
                        } else {
                            campaignStage = 0;
                            setState((byte) 4);
                        }
                    }
                    break;
                    case 1: {
                        if (timer <= 20) {
                            switch (timer) {
                                case 2: {
                                    display.releaseScreen();
                                }
                                break;
                                case 4: {
                                    display.loadMenuBackground();
                                }
                                break;
                                case 6: {
                                    display.loadMenuTitle();
                                }
                                break;
                                case 8: {
                                    display.loadMenuButtons();
                                }
                                break;
                                case 10: {
                                    display.loadMenuCursor();
                                }
                                break;
                                case 12: {
                                    display.loadMenuFrames();
                                }
                                break;
                                case 14: {
                                    display.loadMenuText();
                                }
                                break;
                                case 15: {
                                    activeSlot.counterView.reset();
                                    resetCounter();
                                }
                                break;
                                case 16: {
                                    // This test must match the one after loading. If the story
                                    // images are loaded here, the branch below goes to state 23,
                                    // which shows them.
                                    if (gridLayout[cellOffsetX][colIndex] == 0) {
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
                            closeLoader();
                            // This is the same lookup as step 16, so story images are loaded only
                            // when the story state is entered.
                            if (gridLayout[cellOffsetX][colIndex] == 0) {
                                animating = false;
                                cursorX = 290;
                                setState((byte) 23);
                            } else {
                                openMenu();
                                // navKeys has 4 entries, so cellOffsetY becomes 3 and the menu
                                // background is backgrounds[3]. This same block appears at every
                                // return to the menu, and all copies must stay in step.
                                cellOffsetY = (byte) (navKeys.length - 1);
                                display.setBackground(display.backgrounds[cellOffsetY]);
                                setState((byte) 12);
                                // The transition is flagged after setState, so state 12 starts by
                                // playing transitionFrames[0] from frame 0.
                                display.transitioning = true;
                                display.transitionFrame = 0;
                            }
                        }

                    }
                    break;

                    case 2: {
                        if (timer <= 20) {
                            switch (timer) {
                                case 1: {
                                    display.releaseScreen();
                                    display.prepareTerrain();
                                }
                                break;
                                case 2: {
                                    display.prepareUnits();
                                }
                                break;
                                case 3: {
                                    display.prepareEffects();
                                }
                                break;
                                case 4: {
                                    // The first three battles of stage 0 use overlay 0 and
                                    // background 0. Every other battle uses the background held in
                                    // flagA, which may come from saved data.
                                    if ((campaignStage == 0) && (campaignSub < 3)) {
                                        display.setOverlay((byte) 0);
                                        display.setBackground((byte) 0);
                                    } else {
                                        display.setBackground(flagA);
                                    }

                                }
                                break;
                                case 5: {
                                    // Fresh tables of 46 units and 50 bullets are made before
                                    // resetBattle, so nothing from an earlier battle stays in
                                    // them. endFlag 5 repeats this at its step 4.
                                    BattleData.units = new Player[46];
                                    BattleData.bullets = new Player[50];
                                    resetBattle();
                                    byte stage = campaignStage;
                                    byte sub = campaignSub;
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
                                    // candidateMoves is kept between loads. loadWaves only fills
                                    // it while it is still null, so a reload through this step
                                    // reuses the waves already loaded.
                                    if (candidateMoves == null) {
                                        loadWaves(stage, sub);
                                    }
                                    // Collect the distinct unit types each wave needs, plus the types they summon
                                    enemyTactics = null;
                                    enemyTactics = new byte[candidateMoves.length][];
                                    for (byte wave = 0; wave < enemyTactics.length; wave++) {
                                        byte[] types = new byte[0];
                                        // Group 0 of each wave is skipped. Later groups are flat
                                        // pairs, and only the second value of each pair, at odd
                                        // index k + 1, is read as a unit type. Every group from 1
                                        // on must have even length, or the k + 1 read runs past
                                        // its end.
                                        for (byte group = 1; group < candidateMoves[wave].length; group++) {
                                            for (byte k = 0; k < candidateMoves[wave][group].length; k += 2) {
                                                byte type;
                                                // Types 34 and up are aliases: type 36 is looked up
                                                // as aliasTypes[2]. The collected list only holds
                                                // the resolved type.
                                                if ((type = (byte) candidateMoves[wave][group][k + 1]) >= 34) {
                                                    type = BattleData.aliasTypes[type - 34];
                                                }
                                                // contains keeps each wave's list free of
                                                // duplicates, so a type listed in several groups is
                                                // collected once.
                                                if (!contains(types, type)) {
                                                    types = Storage.append(type, types);
                                                }
                                                byte[] extra = null;
                                                // These five types bring a second type with them, so
                                                // that type is collected even if no wave lists it
                                                // directly. Types 29 and 33 both add 24.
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
                                                        if (!contains(types, extra[e])) {
                                                            types = Storage.append(extra[e], types);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        enemyTactics[wave] = types;
                                    }
                                    // Both indices come straight from the campaign. stage must be
                                    // 0 to 3, and sub must be below 8, 7, 8 and 6 for stages 0 to
                                    // 3 respectively, or this lookup throws.
                                    scriptText = texts[stage][sub];
                                    campaignFlag = 0;
                                    extraBytes = null;
                                    campaignFlag = 0;
                                    eventIndex = 0;
                                    eventFlags = new byte[5];
                                    eventState = 0;
                                    blocked = false;
                                    display.setLayout(layoutVariant);
                                    display.effects.setMode((byte) 0);
                                    resetViewport();
                                }
                                break;
                                case 6: {
                                    activeSlot.loadMap();
                                }
                                break;
                                case 7: {
                                    display.loadBattleHud();
                                }
                                break;
                                case 8: {
                                    activeSlot.counterView.load();
                                }
                                break;
                                case 9: {
                                    activeSlot.loadTowers();
                                }
                                break;
                                case 10: {
                                    BattleData.loadUnitImages();
                                }
                                break;
                                case 11: {
                                    BattleData.loadEnemyImages();
                                }
                                break;
                                case 12: {
                                    BattleData.loadBulletImages();
                                }
                                break;
                                case 13: {
                                    BattleData.loadEffectImages();
                                }
                                break;
                                case 14: {
                                    Display2.loadBattleImages();
                                }
                                break;
                                case 15: {
                                    display.loadBattleMenu();
                                }
                                break;
                                case 16: {
                                    activeSlot.placeUnits();
                                }
                                break;
                                case 17: {
                                    display.loadBattleOverlay();
                                    spawnLayoutUnits();
                                }
                                break;
                                case 18: {
                                    resetCounter();
                                    confirmed = false;
                                    fadeLevel = 0;
                                    holdTimer = 0;
                                    // Stage 0, sub 3 with cellMarks[3] set is the one battle that
                                    // opens with story images. The same three tests choose state
                                    // 25 after loading, so both places must change together.
                                    if (campaignStage == 0
                                            && campaignSub == 3
                                            && cellMarks[3] == 1) {
                                        display.loadStoryImages();
                                    }

                                }
                                break;
                                case 19: {
                                    // Hints are not loaded for stage 0 subs 0, 1, 2, 3 and 5; the
                                    // empty branch is that exclusion. endFlag 5 repeats the same
                                    // list at its step 17.
                                    if ((campaignStage == 0) && (campaignSub == 0
                                            || campaignSub == 1 || campaignSub == 2 || campaignSub == 3
                                            || campaignSub == 5)) {
                                    } else {
                                        display.loadHints();
                                    }

                                }
                                break;
                                case 20: {
                                    finishLoading();
                                }
                                break;
                            }
                        } else {
                            hitCount = 0;
                            bonusGiven = false;
                            if (campaignStage == 0 && campaignSub == 3
                                && cellMarks[3] == 1) {
                                introPhase = 0;
                                bonusTimer = 0;
                                setState((byte) 25);
                            } else {
                                nextState = 0;
                                commandStep = 0;
                                setState((byte) 10);
                            }
                        }

                    }
                    break;

                    case 3: {
                        if (timer <= 20) {
                            switch (timer) {
                                case 1: {
                                    activeSlot.releaseMap();
                                }
                                break;
                                case 2: {
                                    activeSlot.clearUnits();
                                }
                                break;
                                case 3: {
                                    display.releaseMapImages();
                                }
                                break;
                                case 4: {
                                    display.releaseSprites();
                                }
                                break;
                                case 5: {
                                    display.releaseBattleHud();
                                    activeSlot.releaseTowers();
                                }
                                break;
                                case 6: {
                                    BattleData.releaseUnitImages();
                                    BattleData.releaseEnemyImages();
                                    BattleData.releaseBulletImages();
                                    BattleData.releaseEffectImages();
                                }
                                break;
                                case 7: {
                                    display.prepareTerrain();
                                }
                                break;
                                case 8: {
                                    display.prepareUnits();
                                    display.prepareEffects();
                                }
                                break;
                                case 9: {
                                    display.releaseTiles();
                                }
                                break;
                                case 10: {
                                    display.releaseAnimations();
                                }
                                break;
                                case 12: {
                                    Display2.releaseBattleImages();
                                }

                                break;
                                case 14: {
                                    display.releaseBattleMenu();
                                }
                                break;
                                case 15: {
                                    activeSlot.counterView.release();
                                }
                                break;
                                case 16: {
                                    display.releaseBattleOverlay();
                                    display.releaseHints();
                                }
                                break;
                                case 18: {
                                    display.loadCommonImages();
                                }
                                break;
                                case 19: {
                                    finishLoading();
                                    // animFrame still holds record 1 as read at startup, so a run
                                    // with saved progress keeps both indices at 1 after leaving
                                    // the battle.
                                    if (animFrame != 0) {
                                        colIndex = 1;
                                        cellOffsetX = 1;
                                    }
                                }
                                break;
                            }
                        } else {
                            setState((byte) 6);
                        }
                    }
                    break;
                    case 4: {
                        if (timer <= 20) {
                            switch (timer) {
                                case 1: {
                                    display.releaseScreen();
                                    display.releaseMapImages();
                                }
                                break;
                                case 2: {
                                    activeSlot.clearUnits();
                                    display.releaseBattleMenu();
                                }
                                break;
                                case 3: {
                                    display.releaseMapImages();
                                }
                                break;
                                case 4: {
                                    display.releaseSprites();
                                }
                                break;
                                case 5: {
                                    display.releaseBattleHud();
                                    activeSlot.releaseTowers();
                                    Display2.releaseBattleImages();
                                }
                                break;
                                case 6: {
                                    BattleData.releaseUnitImages();
                                    BattleData.releaseEnemyImages();
                                    BattleData.releaseBulletImages();
                                    BattleData.releaseEffectImages();
                                }
                                break;
                                case 7: {
                                    activeSlot.counterView.release();
                                    display.releaseBattleOverlay();
                                    display.releaseHints();
                                }
                                break;
                                case 8: {
                                    display.loadMenuBackground();
                                }
                                break;
                                case 9: {
                                    display.loadMenuFrames();
                                }
                                break;
                                case 11: {
                                    display.loadMenuTitle();
                                }
                                break;
                                case 13: {
                                    display.loadMenuButtons();
                                }
                                break;
                                case 15: {
                                    display.loadMenuCursor();
                                }
                                break;
                                case 17: {
                                    display.loadMenuText();
                                }
                                break;
                                case 18: {
                                    // The level title is loaded only when the branch below will
                                    // show it in state 24.
                                    if (selectedIndex > 0) {
                                        display.loadLevelTitle();
                                    }

                                    activeSlot.counterView.reset();
                                    resetCounter();
                                }
                                break;
                                case 19: {
                                    finishLoading();
                                }
                                break;
                            }
                        } else {
                            closeLoader();
                            // A selectedIndex above 0 shows the level title first; 0 or -1 goes
                            // straight to the menu. State 24 sets it back to -1 when it ends.
                            if (selectedIndex > 0) {
                                hitPoints = 0;
                                cameraY = 0;
                                setState((byte) 24);
                            } else {
                                openMenu();
                                cellOffsetY = (byte) (navKeys.length - 1);
                                display.setBackground(display.backgrounds[cellOffsetY]);
                                setState((byte) 12);
                                display.transitioning = true;
                                display.transitionFrame = 0;
                            }
                        }

                    }
                    break;
                    case 5: {
                        if (timer <= 20) {
                            switch (timer) {
                                case 2: {
                                    display.releaseScreen();
                                    activeSlot.clearUnits();
                                }
                                break;
                                case 4: {
                                    // endFlag 5 restarts the battle in place. Unit tables and
                                    // counters are reset, but the battle images stay loaded, so it
                                    // needs fewer steps than endFlag 2.
                                    BattleData.units = new Player[46];
                                    BattleData.bullets = new Player[50];
                                }
                                break;
                                case 6: {
                                    resetBattle();
                                    campaignFlag = 0;
                                    eventIndex = 0;
                                }
                                break;
                                case 8: {
                                    display.effects.setMode((byte) 0);
                                    resetViewport();
                                }
                                break;
                                case 10: {
                                    eventFlags = new byte[5];
                                    eventState = 0;
                                    blocked = false;
                                }
                                break;
                                case 12: {
                                    activeSlot.counterView.load();
                                }
                                break;
                                case 14: {
                                    spawnLayoutUnits();
                                }
                                break;
                                case 16: {
                                    activeSlot.placeUnits();
                                    confirmed = false;
                                    fadeLevel = 0;
                                    holdTimer = 0;
                                    resetCounter();
                                }
                                break;
                                case 17: {
                                    if ((campaignStage == 0
                                            && (campaignSub == 0
                                            || campaignSub == 1 || campaignSub == 2 || campaignSub == 3
                                            || campaignSub == 5))) {
                                    } else {
                                        display.loadHints();
                                    }

                                }
                                break;
                                case 18: {
                                    finishLoading();
                                }
                                break;
                            }
                        } else {
                            hitCount = 0;
                            bonusGiven = false;
                            nextState = 0;
                            commandStep = 0;
                            setState((byte) 10);
                        }
                    }
                    break;

                }
            }
            break;

            case 4: {
                // This state moves on only when timer is 0; nothing in this state changes timer.
                if (timer == 0) {
                    setState((byte) 5);
                }

            }
            break;
            case 10: {
                activeSlot.handleInput();
                // lastAction is the first element of the first activeBonus row that is non-empty
                // and starts with 0 or more. It is -1 when there is no such row.
                lastAction = -1;
                if (activeBonus != null) {
                    for (byte i = 0; i < activeBonus.length; i++) {
                        if ((activeBonus[i].length > 0) && (activeBonus[i][0] >= 0)) {
                            lastAction = activeBonus[i][0];
                            break;
                        }
                    }
                }

                boolean done = true;
                // nextState 1 slides the panel down 30 pixels per tick until it rests at 233.
                // nextState 2 slides it up to rest at 201. panelState 3 or 2 marks the slide, and
                // 0 or 1 the resting place. From 201, the slide down takes two ticks: 231, then
                // 261 clamped to 233. While done is false, the battle does not advance.
                if (nextState == 1) {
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
                } else if (nextState == 2) {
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
                    // The battle itself advances only in nextState 1 or 6 and only while no dialog
                    // blocks it.
                    if (((nextState == 1) || (nextState == 6))
                            && (!blocked)) {
                        updateCounter();
                        activeSlot.update();
                        activeSlot.counterView.update();
                        BattleData.updateUnits();

                        // While a focus unit exists and its status is not 9, confirmed stays false
                        // for 20 ticks and true for 2, giving a 22-tick blink. Losing the focus
                        // unit clears the blink at once.
                        if (BattleData.focusUnit != null
                                && BattleData.focusUnit.status != 9) {
                            if (confirmed) {
                                fadeLevel++;
                                if (fadeLevel >= 2) {
                                    confirmed = false;
                                    fadeLevel = 0;
                                    holdTimer = 0;
                                }
                            } else {
                                holdTimer++;
                                if (holdTimer >= 20) {
                                    holdTimer = 0;
                                    fadeLevel = 0;
                                    confirmed = true;
                                }
                            }
                        } else {
                            confirmed = false;
                            holdTimer = 0;
                            fadeLevel = 0;
                        }

                        activeSlot.frameIndex++;
                        // frameIndex wraps at the length of frameCycle, so it always stays a valid
                        // index into it.
                        if (activeSlot.frameIndex >= activeSlot.frameCycle.length) {
                            activeSlot.frameIndex = 0;
                        }
                    }

                    // A block lasts 21 ticks of nextState 1: dialogIndex counts from 0 to 20, then
                    // the block lifts. In other nextState values, blocked stays set.
                    if ((blocked) && (nextState == 1)) {
                        if (dialogIndex < 20) {
                            dialogIndex++;
                        } else {
                            dialogIndex = 0;
                            blocked = false;
                        }
                    }
                    // The clock also runs in nextState 10, but not while blocked. seconds wraps
                    // from 59 back to 0.
                    if (((nextState == 1) || (nextState == 6)
                            || (nextState == 10))
                            && (!blocked)) {
                        display.seconds++;
                        if (display.seconds > 59) {
                            display.seconds = 0;
                        }

                    }
                    updateBattle();
                }

            }
            break;
            case 12: {
                if (display.transitioning) {
                    display.transitionFrame++;
                    // Menu input starts only after transitionFrames[0] has played once. From then
                    // on, openMainMenu is called on every tick while focus is 0.
                    if (display.transitionFrame >= display.transitionFrames[0].length) {
                        display.transitionFrame = 0;
                        display.transitioning = false;
                    }
                } else {
                    if (focus == 0) {
                        display.openMainMenu();
                    }
                    updateCounter();
                }
            }
            break;
            case 17: {
                // dragState 3 means a move is in progress. Each axis steps toward its destination
                // and is clamped so it never passes it. A direction other than 0 or 1 leaves that
                // axis where it is, so that axis must already be at its destination or the move
                // never ends.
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
                        // dropState 0 writes dropTarget[2] into deployGrid at row dropTarget[0],
                        // column dropTarget[1]. dropState 1 only marks that cell in cellFlags. The
                        // indices must fit deployGrid's 4 by 2 or cellFlags' 6 by 3.
                        if (dropState == 0) {
                            deployGrid[dropTarget[0]][dropTarget[1]] = dropTarget[2];
                        } else if (dropState == 1) {
                            cellFlags[dropTarget[0]][dropTarget[1]] = 1;
                        }

                        // Setting dragState to dropState stops the stepping above unless dropState
                        // is itself 3.
                        dragState = dropState;
                    }

                }

            }
            break;

            case 19:
            case 20: {
                // Text frames loop, with the last index wrapping back to 0.
                if (display.textFrame < (display.textFrames[0].length - 1)) {
                    display.textFrame++;
                } else {
                    display.textFrame = 0;
                }

            }
            break;
            case 21: {
                updateCounter();
            }
            break;

            case 23: {
                // The list scrolls left 2 pixels per tick from 290. It stops once cursorX is at or
                // below 146 and the block of cursorStep lines, each fontHeight + 2 high, ends at
                // or before 290. Example: fontHeight 14 and cursorStep 10 make the block 160 high,
                // so scrolling stops at 130 after 80 ticks. animating is true only once scrolling
                // has stopped.
                if (cursorX <= 146) {
                    if (cursorX + (display.fontHeight + 2) * cursorStep <= 290) {
                        animating = true;
                    } else {
                        cursorX -= 2;
                        animating = false;
                    }
                } else {
                    cursorX -= 2;
                    animating = false;
                }
                if (display.transitioning) {
                    display.transitionFrame++;
                    if (display.transitionFrame >= display.transitionFrames[1].length) {
                        display.transitionFrame = 0;
                        display.transitioning = false;
                        openMenu();
                        cellOffsetY = (byte) (navKeys.length - 1);
                        display.setBackground(display.backgrounds[cellOffsetY]);
                        setState((byte) 12);
                        display.transitioning = true;
                        display.transitionFrame = 0;
                        display.finishTransition();
                    }
                }
            }
            break;

            case 24: {
                // Here hitPoints is the phase. Phase 0 scrolls the title 2 pixels per tick, phase
                // 1 holds while pauseCounter counts to 50, and phase 2 waits. A titleHeight of 0
                // or less keeps the title in phase 0.
                if (hitPoints == 0) {
                    cameraY += 2;
                    if (cameraY > display.titleHeight && display.titleHeight > 0) {
                        hitPoints = 1;
                        pauseCounter = 0;
                    }
                } else if (hitPoints == 1) {
                    if (pauseCounter < 50) {
                        pauseCounter++;
                    } else {
                        hitPoints = 2;
                    }
                }
                if (display.transitioning) {
                    display.transitionFrame++;
                    if (display.transitionFrame >= display.transitionFrames[1].length) {
                        display.transitionFrame = 0;
                        display.transitioning = false;
                        hitPoints = 0;
                        pauseCounter = 0;
                        selectedIndex = -1;
                        openMenu();
                        cellOffsetY = (byte) (navKeys.length - 1);
                        display.setBackground(display.backgrounds[cellOffsetY]);
                        setState((byte) 12);
                        display.transitioning = true;
                        display.transitionFrame = 0;
                        display.finishTransition();
                    }
                }
            }
            break;

            case 25: {
                if (introPhase == 0) {
                    bonusTimer += 2;
                    // A storyHeight of 0 or less never ends the scroll; only the transition below
                    // leaves this state.
                    if (bonusTimer > display.storyHeight && display.storyHeight > 0) {
                        introPhase = 1;
                    }
                }
                if (display.transitioning) {
                    display.transitionFrame++;
                    // Leaving the story goes straight into battle state 10 with nextState and
                    // commandStep cleared, the same as the path without story after loading.
                    if (display.transitionFrame >= display.transitionFrames[1].length) {
                        display.transitionFrame = 0;
                        display.transitioning = false;
                        introPhase = 0;
                        nextState = 0;
                        commandStep = 0;
                        display.finishTransition();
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
     * Places the fixed unit and then every unit of the active layout on the battle grid, ordering
     * the draw depth of types 8 and 11.
     */
    private void spawnLayoutUnits() {
        short startX = 112;
        short Y = 153;

        // Type 17 is always spawned first, at a fixed spot and before any layout unit, with -1 for
        // both grid coordinates.
        activeSlot.spawn((byte) 17, startX, Y, (byte) -1, (byte) -1);

        if ((activeLayout != null) && (activeLayout.length > 0)) {
            byte left = 0;
            for (byte i = 0; i < activeLayout.length; i++) {
                // Empty rows are skipped rather than read, so a layout may hold blank entries.
                if (activeLayout[i].length <= 0) {
                    continue;
                }

                // Layout rows are {type, column, row}. The unit's x is 144, plus 32 per column,
                // plus 16 times getUnitType(type). Its y is 57 plus 32 times (row + 1), because
                // the shift binds after the addition. Example: column 2, row 1 and a unit type of
                // 1 give x = 144 + 64 + 16 = 224 and y = 57 + 64 = 121.
                byte id = activeSlot
                    .spawn(activeLayout[i][0],
                          144
                                   + (activeLayout[i][1]
                                   << 5)
                                   + 16
                                   * getUnitType(activeLayout[i][0]),
                          57
                                   + (activeLayout[i][2] + 1
                                   << 5),
                          activeLayout[i][1], activeLayout[i][2]);

                // A negative id is skipped. Each unit of type 8 or 11 is drawn one step below its
                // base order, and every earlier unit of those types pushes the next one down
                // another 100. The first gets baseOrder - 1 and the second baseOrder - 101.
                if (id >= 0
                    && ((BattleData.units[id].type == 8)
                        || (BattleData.units[id].type == 11))) {
                    BattleData.units[id].drawOrder =
                        BattleData.units[id].baseOrder - left * 100 - 1;
                    left++;
                }
            }

        }
    }

    private void resetViewport() {
        canvas.setBounds(0, 0, 496, 320);
        // The horizontal scroll starts 64 pixels in, plus 32 per cursor[0] step: cursor[0] = 2
        // scrolls to 128. The view is always 496 by 320.
        canvas.setScroll(64 + (cursor[0] << 5), 0);
        canvas.setOffset(0, 0);
    }

    /**
     * Puts the counter at rest, with no digit rolling and no flash playing.
     */
    private void resetCounter() {
        // Starting at countdownMax leaves updateCounter nothing to roll until levelFlags is
        // lowered elsewhere.
        levelFlags = countdownMax;
        cursorFlagA = 0;
        keyDelay = 0;
        cursorFlagB = 0;
        keyLatch = -1;
    }

    protected final void flashCounter() {
        // Switches updateCounter to the one-shot frames[0] strip from its first frame. Rolling
        // stays paused until that strip has played through.
        keyDelay = 1;
        cursorFlagB = 0;
        cursorFlagA = 1;
        keyLatch = -1;
    }

    // Rolls the shown counter one digit towards countdownMax and steps its animation
    private void updateCounter() {
        // keyDelay and keyLatch are cleared on every call. keyLatch stays -1 unless a digit
        // changed on this tick.
        keyDelay = 0;
        keyLatch = -1;
        // When cursorFlagA is 0, the counter is in rolling mode and animates with frames[1]. Any
        // other value plays frames[0] once, as set by flashCounter, and then falls back to 0.
        // cursorFlagB is the frame index for whichever strip is active.
        if (cursorFlagA == 0) {
            if (levelFlags < countdownMax) {
                String maxText = String.valueOf(countdownMax);
                String curText = String.valueOf(levelFlags);
                byte pos = 0;
                // Digits are compared from the right. At the first place where the shown value
                // differs from countdownMax, one unit of that place value is added, so the count
                // climbs one digit column at a time. keyLatch records that digit's index counted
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
                    keyLatch = (byte) (curText.length() - 1 - pos);
                    break;
                }
                // Reached when every digit of the shorter shown value already matches the tail of
                // countdownMax, so the next higher place is added. Example: with max 120 and shown
                // 20, both digits match, 100 is added, and the value becomes 120 in one step.
                // keyLatch is 0 to mark the new leading digit.
                if (keyLatch < 0) {
                    int scale = 1;
                    for (byte j = 0; j < curText.length(); j++) {
                        scale *= 10;
                    }
                    levelFlags += scale;
                    keyLatch = 0;
                }
            } else {
                // A value at or above the maximum is clamped, so the shown count never stays past
                // countdownMax.
                levelFlags = countdownMax;
            }

            cursorFlagB++;
            if (cursorFlagB >= activeSlot.counterView.frames[1].length) {
                cursorFlagB = 0;
            }
        } else {
            cursorFlagB++;
            if (cursorFlagB >= activeSlot.counterView.frames[0].length) {
                cursorFlagB = 0;
                cursorFlagA = 0;
            }
        }
    }

}
