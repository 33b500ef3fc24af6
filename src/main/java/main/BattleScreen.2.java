package main;

import unnamed.Animator;
import unnamed.Input;
import unnamed.Viewport;

/**
 * A screen state machine. update() runs once per tick and dispatches on state. Most cursors are
 * moved first and then wrapped with (i + length) % length, so -1 becomes the last index.
 */
public final class BattleScreen {

    protected Display2 display;

    protected Viewport canvas;
    protected Animator buffer = new Animator();
    protected byte state;           // current BattleScreen state
    private byte previousSoundId; // state to return to when a sub-screen closes
    protected byte actionDelay;    // state to return to from the menus
    protected short timer;
    public static byte mode2;
    private boolean active;
    protected byte[] extraBytes;
    protected boolean canMove;
    protected boolean canJump;
    private boolean dirty;
    protected static byte lastKey;
    private byte bonusA; // purchase hint already shown

    private byte bonusB; // free deployment hint already shown
    /**
     * Inclusive first and last cellMarks index for each stage. The four bands cover cells 0 to 28,
     * which is why cellMarks holds 29 entries.
     */
    protected final byte[][] bandRanges = {
        {0, 7}, {8, 14}, {15, 22}, {23, 28}
    };
    /**
     * One entry per band. State 12 opens at the first band marked 1, and a band at 0 cannot be
     * entered in state 15.
     */
    protected byte[] enemyStatus = new byte[bandRanges.length];
    protected byte[] cellMarks = new byte[29];

    /**
     * One entry per unit slot, indexed row * 6 + column: 0 unavailable, 1 for sale, 2 owned. The 6
     * by 3 layout has 18 positions, so position 17 has no entry and is range-checked wherever it
     * is used.
     */
    protected byte[] cellTypes = new byte[17];

    protected byte[] enemyData = new byte[24];

    protected static byte[] flagsA = new byte[4];

    protected static byte[] armorIds = new byte[4];

    protected static byte[] coinCounts = new byte[4];

    /**
     * -1 means no choice has been made yet. State 20 then opens the matching list at 0, and any
     * owned entry is accepted without a confirm.
     */
    protected static byte flagA = -1;

    protected static byte armorCode = -1;

    protected static byte flagC = -1;
    protected byte[] cellHighlights = new byte[cellTypes.length];

    /**
     * One level per entry of the matching static array. State 20 zeroes the entry under its
     * cursor.
     */
    protected byte[] aLevels = new byte[BattleScreen.flagsA.length];

    protected byte[] bLevels = new byte[BattleScreen.armorIds.length];

    protected byte[] cLevels = new byte[BattleScreen.coinCounts.length];

    /**
     * The amount spent when buying units in state 21.
     */
    protected int countdownMax = 20;
    private byte currentMusic;
    private byte introPhase;
    protected int bonusTimer;
    private int cameraX;
    protected int cameraY;
    protected boolean animating;

    protected byte colIndex;

    protected byte cellOffsetX;

    /**
     * Action codes for state 6, with the row chosen by cellOffsetX. Row 0 has no code 1. Code 0
     * behaves differently in each row.
     */
    protected byte[][] gridLayout = {{0, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5}};

    protected byte cellOffsetY;
    protected byte focus;
    /**
     * The code at each vertical cursor position in state 12. It decides horizontal moves and what
     * fire opens.
     */
    byte[] navKeys = {8, 9, 10, 11};
    protected byte armor;
    protected byte bodyState;
    protected byte bulletCount;
    protected byte savedSubState;
    protected byte enemyCount;
    protected byte bottom;
    protected byte blinkTimer2;
    protected byte fireCooldown;
    protected byte gridRow;
    protected byte gridSubState;
    protected byte deathTimer;
    protected byte columnSpan;
    protected byte slotSubState;
    protected byte armorCodeHolder;

    /**
     * Slot numbers in the order they are auto-deployed in state 16. Each value v means cellFlags[v
     * % 6][v / 6].
     */
    private byte[] menuOrder = { 8, 9, 0, 1, 3, 6, 2};

    /**
     * [column 0..5][row 0..2]. During deployment setup, 1 means owned and not deployed, 2 means
     * deployed, and 0 means anything else.
     */
    protected byte[][] cellFlags = new byte[6][3];

    /**
     * Eight deploy cells, where -1 is empty and any other value is a unit slot number.
     */
    protected byte[][] deployGrid = new byte[4][2];

    protected byte[] leftCells = new byte[2];

    protected byte[] reserveCursor = new byte[2];

    protected byte dragState;
    protected byte[][] gridA = new byte[3][3];

    protected byte[][] gridB = new byte[3][2];

    protected byte[] countsA = new byte[2];

    protected byte[] countsB = new byte[2];

    protected byte counterD;
    int holdTimer2 = 0;
    private boolean animating2;
    private boolean dialogFlag;
    /**
     * Per-tick scroll steps for state 10. A scroll lasts at most this many ticks and ends early at
     * a bound.
     */
    private final byte[] jumpTable = {21, 11};
    private byte dialogChoice = 0;
    protected byte lastAction = -1;
    protected static short[][][] gridSizes = {
        {{11, 1}, {11, 1}, {11, 1}, {11, 1}},
        {{2, 2}, {3, 2}, {2, 3}, {3, 3}},
        {{11, 1}, {11, 1}, {11, 2}, {11, 3}}
    };
    private byte endFlag;

    protected boolean confirmed;

    protected boolean blocked;

    protected String dialogText;
    byte cursorFlagA;
    byte cursorFlagB;

    public static byte nextState;
    protected int commandStep;

    private static byte retryStep;

    private static int retryTimer;
    protected int[][] cooldowns;

    protected static int[] commandIds;

    protected static byte campaignStage;
    protected static byte campaignSub;

    protected int eventIndex;
    protected int[][][] candidateMoves;

    protected byte[][] activeBonus;

    protected boolean bonusGiven;

    protected byte idleTimer;
    protected byte levelEnemies;
    protected byte levelCoins;
    /**
     * Indexed by slot type in state 26 and at [0] in state 16, so slot types must stay below 7.
     */
    protected byte[] activeBuffs = new byte[7];

    /**
     * Input is refreshed before the pause check, so the resume key is read from this tick. While
     * paused, no state handler runs.
     */
    public final void update() {
        if (Input.changed) {
            Input.reset();
        } else {
            Input.poll();
        }

        if (display.paused) {
            if (Input.isPressed(131072)) {
                display.paused = false;
            }
            return;
        }

        switch (state) {
            case 2:
                if (Input.isPressed(65536)) {
                    endFlag = 0;
                    buffer.frame = 4;
                    buffer.advance();
                    setState((byte) 3);
                } else if (Input.isPressed(131072)) {
                    endFlag = 0;
                    buffer.frame = 0;
                    buffer.advance();
                    setState((byte) 3);
                }
                return;
            case 5:
            case 6:
                // States 5 and 6 share one case. State 5 only waits for a key to enter 6.
                if (state == 5) {
                    if (Input.isPressed(262176)) {
                        setState((byte) 6);
                    }
                    return;
                }
                // menuIndex 0 is the grid menu and 1 is the start-over confirmation.
                if (display.menuIndex == 0) {
                    if (Input.isPressed(16400)) {
                        colIndex--;
                    } else if (Input.isPressed(32832)) {
                        colIndex++;
                    } else if (Input.isPressed(327712)) {
                        // colIndex is in range here because it was wrapped at the end of the
                        // previous tick against the same row, as long as cellOffsetX has not
                        // changed since.
                        switch (gridLayout[cellOffsetX][colIndex]) {
                            case 0:
                                // Code 0 in row 1 asks for confirmation first (menuIndex 1),
                                // because that path clears progress. In row 0 it starts directly.
                                if (cellOffsetX == 1) {
                                    display.menuIndex = 1;
                                } else {
                                    endFlag = 1;
                                    setState((byte) 3);
                                }
                                break;
                            case 1:
                                endFlag = 1;
                                setState((byte) 3);
                                break;
                            case 2:
                                // actionDelay records 6 as the return state for the menus.
                                // previousSoundId makes pages 9 and 7 come back here. State 8
                                // returns to 6 by itself, so only actionDelay is set.
                                this.actionDelay = 6;
                                previousSoundId = 6;
                                setState((byte) 9);
                                break;
                            case 3:
                                this.actionDelay = 6;
                                previousSoundId = 6;
                                setState((byte) 7);
                                break;
                            case 4:
                                this.actionDelay = 6;
                                setState((byte) 8);
                                break;
                            case 5:
                                display.openMenu();
                                break;
                            default:
                                break;
                        }
                    }

                    // The wrap works in both directions. In row 0 (length 5), -1 becomes 4 and 5
                    // becomes 0.
                    colIndex = (byte) ((colIndex + gridLayout[cellOffsetX].length) % gridLayout[cellOffsetX].length);
                } else if (display.menuIndex == 1) {
                    // confirm starting over
                    if (Input.isPressed(65536)) {
                        // Progress is cleared before switching, so state 3 starts from the cleared
                        // data.
                        clearProgress();
                        endFlag = 1;
                        display.menuIndex = 0;
                        setState((byte) 3);
                    } else if (Input.isPressed(131072)) {
                        display.menuIndex = 0;
                    }
                }
                return;
            case 7:
                if (Input.isPressed(16400)) {
                    display.menuCursor--;
                } else if (Input.isPressed(32832)) {
                    display.menuCursor++;
                } else if (Input.isPressed(196608)) {
                    // return to previous state
                    display.menuCursor = 0;
                    // The cursor is reset before leaving, so the list reopens at its first item.
                    setState(previousSoundId);
                }
                // wrap cursor
                display.menuCursor = (byte) ((display.menuCursor + display.menuItems.length) % display.menuItems.length);
                return;
            case 8:
                if (Input.isPressed(196608)) {
                    setState((byte) 6);
                }
                return;
            case 9:
                // toggle between two pages
                if (Input.isPressed(327712)) {
                    // A frame of 0 or less means the first page is showing. Going to the other
                    // page also replays currentMusic.
                    if (buffer.frame <= 0) {
                        buffer.frame = 4;
                        buffer.advance();
                        playMusic(currentMusic);
                    } else {
                        buffer.frame = 0;
                        buffer.advance();
                    }
                } else if (Input.isPressed(131072)) {
                    // return to previous state
                    setState(previousSoundId);
                }
                return;
            case 10:
                // Input is ignored while a scroll runs; each tick of it uses the next entry of
                // jumpTable.
                if (!animating2) {
                    switch (nextState) {
                        case 0:
                            // waiting for fire to proceed
                            if (commandStep >= display.scriptLines[0].length + 2 + 10) {
                                if (Input.isPressed(327712)) {
                                    commandStep = 0;
                                    nextState = 1;
                                    retryStep = 0;
                                    retryTimer = 0;
                                    // A later event starts retryStep at 1 instead of 0.
                                    if (eventIndex > 0) {
                                        retryStep = 1;
                                        return;
                                    }
                                } else if (Input.isPressed(131072)) {
                                    endFlag = 4;
                                    setState((byte) 3);
                                    return;
                                }
                            }
                            break;
                        case 1:
                            // Nothing runs while blocked. reset follows updateState only when
                            // bonusGiven is still false after that call.
                            if (!blocked) {
                                updateState();
                                if (!bonusGiven) {
                                    reset();
                                }
                            }
                            break;
                        case 2:
                            handleGridCursor();
                            return;
                        case 3:
                            handlePlacement();
                            return;
                        case 4:
                            removeBlockAtCursor();
                            return;
                        case 5:
                            handleCursorInput();
                            return;
                        case 7:
                            // The spawn pair is copied into a new two-byte array before canJump is
                            // set and play resumes at sub-state 1.
                            if (Input.isPressed(458784)) {
                                extraBytes = new byte[2];
                                extraBytes[0] = display.spawnA;
                                extraBytes[1] = display.spawnB;
                                canJump = true;
                                nextState = 1;
                                return;
                            }
                            break;
                        case 8:
                            if (Input.isPressed(262176)) {
                                endFlag = 4;
                                setState((byte) 3);
                            }
                            return;
                        case 9:
                            // idleTimer 0 waits to end the level, 1 is a confirm prompt, and 2
                            // ignores input here. Confirming sets actionDelay to 10, which state
                            // 26 checks later.
                            if (idleTimer == 0) {
                                if (Input.isPressed(262176)) {
                                    endFlag = 4;
                                    setState((byte) 3);
                                }
                                return;
                            }
                            if (idleTimer == 1) {
                                if (Input.isPressed(327712)) {
                                    idleTimer = 2;
                                    actionDelay = 10;
                                    setNextState((byte) 1, (byte) 10);
                                } else if (Input.isPressed(131072)) {
                                    idleTimer = 0;
                                }
                            }
                            return;
                        case 10:
                            // Dialog advances only while introState is 0. Reaching the last line
                            // without finishing sets introState 3, which stops further advancing
                            // from here.
                            if (Display2.introState == 0 && Input.isPressed(262176)) {
                                Display2.advanceDialog();
                                if (!Display2.finished && Display2.lineIndex == Display2.lines.length - 1) {
                                    Display2.introState = 3;
                                }
                            }
                            return;
                        case 12:
                            if (Input.isPressed(262176)) {
                                nextState = 1;
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // scroll animation active
                    if (dialogFlag) {
                        canvas.clampToBounds(jumpTable[dialogChoice], 0);
                        if (canvas.x >= canvas.boundsX + canvas.boundsWidth - canvas.width) {
                            animating2 = false;
                        }
                    } else {
                        canvas.clampToBounds(-jumpTable[dialogChoice], 0);
                        if (canvas.x < 64) {
                            canvas.x = 64;
                            animating2 = false;
                        }
                    }
                    // dialogChoice advances even on a tick where a bound stopped the scroll. If a
                    // bound stops it after the first step, dialogChoice stays at 1 and the next
                    // scroll starts with the second step.
                    dialogChoice++;
                    if (dialogChoice >= jumpTable.length) {
                        animating2 = false;
                        dialogChoice = 0;
                    }
                }
                return;
            case 11:
                if (Input.isPressed(4100)) {
                    bulletCount--;
                } else if (Input.isPressed(8448)) {
                    bulletCount++;
                } else if (Input.isPressed(327712)) {
                    // Shop code 0 leaves to actionDelay, codes 2 and 3 open pages that return to
                    // state 11, and code 4 ends with endFlag 3.
                    switch (display.shopIds[bulletCount]) {
                        case 0:
                            bulletCount = 0;
                            setState(actionDelay);
                            break;
                        case 2:
                            previousSoundId = 11;
                            setState((byte) 9);
                            break;
                        case 3:
                            previousSoundId = 11;
                            setState((byte) 7);
                            break;
                        case 4:
                            endFlag = 3;
                            setState((byte) 3);
                            break;
                        default:
                            break;
                    }
                } else if (Input.isPressed(131072)) {
                    bulletCount = 0;
                    setState(actionDelay);
                }
                bulletCount = (byte) ((bulletCount + display.shopIds.length) % display.shopIds.length);
                return;
            case 12:
                // handleEvents can change focus, so focus is tested again right after it.
                if (!display.skipFlag) {
                    if (focus == 0) {
                        handleEvents();
                    }
                    if (focus == 0) {
                        if (Input.isPressed(4100)) {
                            // Vertical moves stop at the list ends instead of wrapping. The same
                            // cellOffsetY indexes both navKeys and display.cursorPositions.
                            if (cellOffsetY < navKeys.length - 1) {
                                cellOffsetY++;
                                display.selectPosition(display.cursorPositions[cellOffsetY]);
                            }
                            return;
                        }
                        if (Input.isPressed(8448)) {
                            if (cellOffsetY > 0) {
                                cellOffsetY--;
                                display.selectPosition(display.cursorPositions[cellOffsetY]);
                            }
                            return;
                        }
                        if (Input.isPressed(16400)) {
                            // What a horizontal key does depends on the code at the cursor. For
                            // 16400, code 8 moves to the next entry, 9 does nothing, and 10 and 11
                            // move back.
                            switch (navKeys[cellOffsetY]) {
                                case 8:
                                    if (cellOffsetY < navKeys.length - 1) {
                                        cellOffsetY++;
                                        display.selectPosition(display.cursorPositions[cellOffsetY]);
                                    }
                                    break;
                                case 9:
                                    return;
                                case 10:
                                    if (cellOffsetY > 0) {
                                        cellOffsetY--;
                                        display.selectPosition(display.cursorPositions[cellOffsetY]);
                                    }
                                    break;
                                case 11:
                                    if (cellOffsetY > 0) {
                                        cellOffsetY--;
                                        display.selectPosition(display.cursorPositions[cellOffsetY]);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        if (Input.isPressed(32832)) {
                            // For 32832, code 8 does nothing, 9 moves back, 10 moves to the next
                            // entry, and 11 jumps to the first.
                            switch (navKeys[cellOffsetY]) {
                                case 8:
                                    return;
                                case 9:
                                    if (cellOffsetY > 0) {
                                        cellOffsetY--;
                                        display.selectPosition(display.cursorPositions[cellOffsetY]);
                                    }
                                    break;
                                case 10:
                                    if (cellOffsetY < navKeys.length - 1) {
                                        cellOffsetY++;
                                        display.selectPosition(display.cursorPositions[cellOffsetY]);
                                    }
                                    break;
                                case 11:
                                    cellOffsetY = 0;
                                    display.selectPosition(display.cursorPositions[cellOffsetY]);
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        if (Input.isPressed(262176)) {
                            switch (navKeys[cellOffsetY]) {
                                case 8:
                                    blinkTimer2 = 0;
                                    bottom = 0;
                                    enemyCount = 0;
                                    display.gridOffset = 0;
                                    actionDelay = 12;
                                    canJump = false;
                                    setState((byte) 20);
                                    return;
                                case 9:
                                    actionDelay = 12;
                                    fireCooldown = 0;
                                    gridRow = 0;
                                    gridSubState = 0;
                                    display.selTimer = display.cursorDelay;
                                    canMove = false;
                                    setState((byte) 21);
                                    return;
                                case 10:
                                    actionDelay = 12;
                                    deathTimer = 0;
                                    display.flagTimerA = display.cursorDelay;
                                    setState((byte) 22);
                                    return;
                                case 11:
                                    actionDelay = 12;
                                    columnSpan = 0;
                                    // first stage that is open
                                    byte earliestStageIndex = 0;
                                    for (int stageIndex = 0; stageIndex < enemyStatus.length; stageIndex++) {
                                        if (enemyStatus[stageIndex] == 1) {
                                            earliestStageIndex = (byte) stageIndex;
                                            break;
                                        }
                                    }
                                    campaignStage = earliestStageIndex;
                                    display.flagTimerB = display.cursorDelay;
                                    setState((byte) 15);
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        if (Input.isPressed(65536)) {
                            bulletCount = 0;
                            actionDelay = 12;
                            setState((byte) 11);
                            return;
                        }
                        if (Input.isPressed(131072)) {
                            armor = 0;
                            actionDelay = 12;
                            setState((byte) 13);
                        }
                        return;
                    }
                    if (focus == 1) {
                        if (Input.isPressed(262176)) {
                            Display2.advanceDialog();
                            if (!Display2.finished && Display2.lineIndex == Display2.lines.length - 1) {
                                focus = 0;
                            }
                        }
                        return;
                    }
                    // The -1 mask has every bit set, so any pressed key dismisses focus 2.
                    if (focus == 2 && Input.isPressed(-1)) {
                        dirty = false;
                        focus = 0;
                    }
                }
                return;
            case 13:
                if (Input.isPressed(4100)) {
                    armor--;
                } else if (Input.isPressed(8448)) {
                    armor++;
                }

                if (Input.isPressed(327712)) {
                    // Both codes open a sub-screen that returns to state 13 through
                    // previousSoundId.
                    switch (display.menuIds[armor]) {
                        case 5:
                            previousSoundId = 13;
                            display.animTimer = display.cursorDelay;
                            setState((byte) 19);
                            break;
                        case 7:
                            levelCoins = 0;
                            levelEnemies = 0;
                            previousSoundId = 13;
                            setState((byte) 26);
                            break;
                        default:
                            break;
                    }
                } else if (Input.isPressed(131072)) {
                    armor = 0;
                    setState((byte) 12);
                }

                // wrap cursor
                armor = (byte) ((armor + display.menuIds.length) % display.menuIds.length);
                return;
            case 14:
                if (Input.isPressed(4100)) {
                    bodyState--;
                } else if (Input.isPressed(8448)) {
                    bodyState++;
                }

                if (Input.isPressed(327712)) {
                    // Codes 1 and 6 end the level with different endFlag values. Codes 5 and 7
                    // open sub-screens that return to 14.
                    switch (display.menuTypes[bodyState]) {
                        case 1:
                            endFlag = 4;
                            setState((byte) 3);
                            break;
                        case 5:
                            display.gridOffset = 0;
                            previousSoundId = 14;
                            display.animTimer = display.cursorDelay;
                            setState((byte) 19);
                            break;
                        case 6:
                            endFlag = 5;
                            setState((byte) 3);
                            break;
                        case 7:
                            levelCoins = 0;
                            levelEnemies = 0;
                            previousSoundId = 14;
                            setState((byte) 26);
                            break;
                        default:
                            break;
                    }
                } else if (Input.isPressed(131072)) {
                    bodyState = 0;
                    setState((byte) 10);
                }

                bodyState = (byte) ((bodyState + display.menuTypes.length) % display.menuTypes.length);
                return;
            case 15:
                switch (columnSpan) {
                    case 0:
                        if (Input.isPressed(4100)) {
                            campaignStage--;
                            display.flagTimerB = display.cursorDelay;
                        } else if (Input.isPressed(8448)) {
                            campaignStage++;
                            display.flagTimerB = display.cursorDelay;
                        } else if (Input.isPressed(327712)) {
                            // A band with status 0 cannot be opened; columnSpan 1 shows a notice
                            // until the 458784 key dismisses it.
                            if (enemyStatus[campaignStage] != 0) {
                                // first marked cell of the stage
                                byte minCell = bandRanges[campaignStage][0];
                                byte maxCell = (byte) (bandRanges[campaignStage][1] + 1);
                                byte initialSlot = 0;
                                for (int cellIndex = minCell; cellIndex < maxCell; cellIndex++) {
                                    if (cellMarks[cellIndex] == 1) {
                                        initialSlot = (byte) (cellIndex - bandRanges[campaignStage][0]);
                                        break;
                                    }
                                }
                                campaignSub = initialSlot;
                                armorCodeHolder = campaignSub;
                                // armorCodeHolder follows campaignSub but is held to 0..4. State
                                // 16 moves it together with campaignSub and keeps it inside that
                                // range.
                                if (armorCodeHolder > 4) {
                                    armorCodeHolder = 4;
                                }
                                slotSubState = 0;
                                display.flagTimerC = display.cursorDelay;
                                setState((byte) 16);
                            } else {
                                columnSpan = 1;
                            }
                        } else if (Input.isPressed(131072)) {
                            setState((byte) 12);
                        }

                        campaignStage = (byte) ((campaignStage + enemyStatus.length) % enemyStatus.length);
                        return;
                    case 1:
                        if (Input.isPressed(458784)) {
                            columnSpan = 0;
                        }
                        return;
                    default:
                        return;
                }
            case 16:
                switch (slotSubState) {
                    case 0:
                        if (Input.isPressed(4100)) {
                            if (campaignSub > 0) {
                                campaignSub--;
                                if (armorCodeHolder > 0) armorCodeHolder--;
                                display.flagTimerC = display.cursorDelay;
                            }
                            return;
                        }
                        if (Input.isPressed(8448)) {
                            // The upper limit is the band length minus one. For stage 0 (cells 0
                            // to 7) that is 7, so the slot cursor covers eight slots.
                            if (campaignSub < bandRanges[campaignStage][1] - bandRanges[campaignStage][0]) {
                                campaignSub++;
                                if (armorCodeHolder < 4) armorCodeHolder++;
                                display.flagTimerC = display.cursorDelay;
                            }
                            return;
                        }
                        if (Input.isPressed(327712)) {
                            // An unmarked slot cannot be entered; slotSubState 1 shows a notice
                            // until the 458784 key dismisses it.
                            if (cellMarks[campaignSub + bandRanges[campaignStage][0]] == 0) {
                                slotSubState = 1;
                                return;
                            }

                            int selectedColumn = campaignSub + bandRanges[campaignStage][0];

                            // The index is absolute across all bands, so only stage 0 slots 0 to 3
                            // are exempt. Every later slot needs activeBuffs[0] to be non-zero, or
                            // else it is routed through setNextState(0, 16).
                            if (selectedColumn >= 4 && activeBuffs[0] == 0) {
                                setNextState((byte) 0, (byte) 16);
                                return;
                            }

                            // candidateMoves is dropped before loadRule so the new level does not
                            // reuse the previous level's moves.
                            candidateMoves = null;

                            loadRule(campaignStage, campaignSub);

                            // The first three stage-0 levels and the first level of stages 1 and 2
                            // use a fixed lineup. They skip the deployment screen and go straight
                            // to state 3 with endFlag 2. Every other level falls through to the
                            // deployment setup below.
                            if (campaignStage == 0 && campaignSub == 0) {
                                for (byte i = 0; i < deployGrid.length; i++) {
                                    for (byte j = 0; j < deployGrid[i].length; j++) {
                                        deployGrid[i][j] = -1; // Empty
                                    }
                                }
                                deployGrid[0][0] = 0;

                                endFlag = 2;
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

                                endFlag = 2;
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

                                endFlag = 2;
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

                                endFlag = 2;
                                setState((byte) 3);
                                return;
                            }
                            byte Count = 0;

                            reserveCursor[0] = 0;
                            reserveCursor[1] = 0;
                            leftCells[0] = 0;
                            leftCells[1] = 0;
                            dragState = 0;

                            // mark owned unit types
                            for (byte x = 0; x < cellFlags.length; x++) {
                                for (byte y = 0; y < cellFlags[x].length; y++) {
                                    if (y * cellFlags.length + x >= cellTypes.length) {
                                        cellFlags[x][y] = 0;
                                        continue;
                                    }

                                    cellFlags[x][y] = cellTypes[y * cellFlags.length + x];
                                    if (cellFlags[x][y] == 2) {
                                        cellFlags[x][y] = 1;
                                        Count++;
                                    } else {
                                        cellFlags[x][y] = 0;
                                    }
                                }
                            }

                            // The deploy grid is cleared after counting and before the auto-fill,
                            // so an earlier lineup never survives into the new level.
                            for (byte i = 0; i < deployGrid.length; i++) {
                                for (byte j = 0; j < deployGrid[i].length; j++) {
                                    deployGrid[i][j] = -1; // Empty
                                }
                            }

                            // With more owned units than the eight deploy cells, the grid stays
                            // empty for free selection on the next screen. The hint and dragState
                            // 4 happen only the first time, guarded by bonusB.
                            if (Count > deployGrid.length * deployGrid[0].length) {
                                if (bonusB == 0) {
                                    Display2.showDialog(new String[][]{
                                        {"17",
                                         "你已经拥有超过&" + (deployGrid.length * deployGrid[0].length) + "个#兵种，可以自由调配出战兵种了，按&*#键可查看本关敌人兵种。"}
                                    }, false);
                                    bonusB = 1;
                                    dragState = 4;
                                }
                            } else if (Count <= deployGrid.length * deployGrid[0].length) {
                                byte currentRow = 0;
                                byte currentCol = 0;

                                // deploy owned units in menu order
                                for (byte m = 0; m < menuOrder.length; m++) {
                                    byte val = menuOrder[m];

                                    // Decodes a slot number into cellFlags indexes, the reverse of
                                    // y * 6 + x above. For example, val 8 gives x = 1 and y = 2,
                                    // so cellFlags[2][1] is the same slot as cellTypes[8].
                                    byte x = (byte) (val / cellFlags.length);
                                    byte y = (byte) (val - x * cellFlags.length);
                                    if (cellFlags[y][x] == 1) {
                                        cellFlags[y][x] = 2;

                                        deployGrid[currentRow][currentCol] = val;

                                        currentRow++;
                                        if (currentRow >= deployGrid.length) {
                                            currentRow = 0;
                                            currentCol++;
                                        }
                                    }
                                }

                                // With exactly eight owned units, menuOrder can place at most
                                // seven, so at least one unit is still flagged 1 here. The hint
                                // names the first of those, scanning column by column, and is
                                // shown only once per bonusA.
                                if (Count == deployGrid.length * deployGrid[0].length) {
                                    if (bonusA == 0) {
                                        for (byte m = 0; m < cellFlags.length; m++) {
                                            for (byte Start = 0; Start < cellFlags[m].length; Start++) {

                                                if (Start * cellFlags.length + m >= cellTypes.length) {
                                                    continue;
                                                }

                                                if (cellFlags[m][Start] != 1) {
                                                    continue;
                                                }

                                                if (bonusA == 0) {
                                                    byte index1 = (byte) (Start * cellFlags.length + m);
                                                    Display2.showDialog(new String[][]{
                                                        {"17", "你已经购买了新兵种&" + Display2.itemNames[index1][0] + "#，请将光标移动到&" + Display2.itemNames[index1][0] + "#位置，按&5#键将它列为出战兵种，再按&左软键#出击。"}
                                                    }, false);
                                                    bonusA = 1;
                                                    dragState = 4;
                                                }
                                                // This break only leaves the inner loop. The outer
                                                // loop keeps scanning, but bonusA is already 1, so
                                                // no second dialog opens.
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    if (campaignStage == 0 && campaignSub == 3) {
                                        Display2.showDialog(new String[][]{
                                                    {"17",
                                                     "已经自动选好出战兵种，请按&左软键#出战。"}
                                                }, false);
                                        dragState = 4;
                                    }
                                }
                            }

                            display.selTimer = display.cursorDelay;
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
                handleUiInput();
                return;

            case 18:
                // counterD picks which grid the cursor is in: 0 for gridA with countsA, 1 for
                // gridB with countsB. Index [0] is the row and [1] is the column.
                if (Input.isPressed(4100)) {
                    if (counterD == 0) {
                        if (countsA[1] > 0) {
                            countsA[1]--;
                            holdTimer2 = display.cursorDelay;
                        }
                        return;
                    }
                    if (countsB[1] > 0) {
                        countsB[1]--;
                        holdTimer2 = display.cursorDelay;
                        return;
                    }
                    // move back into the first grid
                    counterD = 0;
                    // Moving left past column 0 of the second grid keeps the row and lands on the
                    // last column of that row in the first grid.
                    countsA[0] = countsB[0];
                    countsA[1] = (byte) (gridA[countsA[0]].length - 1);
                    holdTimer2 = display.cursorDelay;
                    return;
                }
                if (Input.isPressed(8448)) {
                    if (counterD == 0) {
                        if (countsA[1] < gridA[countsA[0]].length - 1) {
                            countsA[1]++;
                            holdTimer2 = display.cursorDelay;
                        } else {
                            // move on into the second grid
                            counterD = 1;
                            // Moving right past the last column of the first grid keeps the row
                            // and lands on column 0 of the second grid. Both grids have three
                            // rows, so the row index stays valid.
                            countsB[0] = countsA[0];
                            countsB[1] = 0;
                            holdTimer2 = display.cursorDelay;
                        }
                        return;
                    }
                    if (countsB[1] < gridB[countsB[0]].length - 1) {
                        countsB[1]++;
                        holdTimer2 = display.cursorDelay;
                    }
                    return;
                }
                if (Input.isPressed(16400)) {
                    if (counterD == 0) {
                        if (countsA[0] > 0) {
                            countsA[0]--;
                            holdTimer2 = display.cursorDelay;
                        }
                        return;
                    }
                    if (countsB[0] > 0) {
                        countsB[0]--;
                        holdTimer2 = display.cursorDelay;
                    }
                    return;
                }
                if (Input.isPressed(32832)) {
                    if (counterD == 0) {
                        if (countsA[0] < gridA.length - 1) {
                            countsA[0]++;
                            holdTimer2 = display.cursorDelay;
                        }
                        return;
                    }
                    if (countsB[0] < gridB.length - 1) {
                        countsB[0]++;
                        holdTimer2 = display.cursorDelay;
                    }
                    return;
                }
                // Leaving resets both cursors and the grid selector, so the screen reopens at the
                // top-left of the first grid.
                if (Input.isPressed(198656)) {
                    counterD = 0;
                    countsA[0] = 0;
                    countsA[1] = 0;
                    countsB[0] = 0;
                    countsB[1] = 0;
                    setState((byte) 17);
                }
                return;

            case 19:
                if (Input.isPressed(196608)) {
                    setState(previousSoundId);
                }
                return;

            case 20:
                // enemyCount is the sub-state. 0 is the category row, 1 to 3 are the three lists,
                // 4 and 5 are notices, and 6 confirms a switch to a lower entry. savedSubState is
                // where notices and the confirm go back to.
                switch (enemyCount) {
                    case 0:
                        // bottom 0 is the category row, and blinkTimer2 is the category (0..2).
                        // The 4100 and 8448 keys switch to bottom 2 or 1, but only from category
                        // 0. Any other bottom value is a three-entry cursor that wraps.
                        if (bottom == 0) {
                            if (Input.isPressed(4100)) {
                                if (blinkTimer2 == 0) {
                                    bottom = 2;
                                    display.animTimer = display.cursorDelay;
                                }
                                return;
                            }
                            if (Input.isPressed(8448)) {
                                if (blinkTimer2 == 0) {
                                    bottom = 1;
                                    display.animTimer = display.cursorDelay;
                                }
                                return;
                            }
                            if (Input.isPressed(16400)) {
                                blinkTimer2--;
                                blinkTimer2 = (byte) ((blinkTimer2 + 3) % 3);
                                display.animTimer = display.cursorDelay;
                                return;
                            }
                            if (Input.isPressed(32832)) {
                                blinkTimer2++;
                                blinkTimer2 = (byte) ((blinkTimer2 + 3) % 3);
                                display.animTimer = display.cursorDelay;
                                return;
                            }
                            if (Input.isPressed(327712)) {
                                switch (blinkTimer2) {
                                    case 0:
                                        enemyCount = 1;
                                        // The list opens on the current choice, or on 0 when none
                                        // has been made (-1).
                                        if (flagA >= 0) {
                                            blinkTimer2 = flagA;
                                        } else {
                                            blinkTimer2 = 0;
                                        }
                                        display.animTimer = display.cursorDelay;
                                        return;
                                    case 1:
                                        enemyCount = 2;
                                        if (armorCode >= 0) {
                                            blinkTimer2 = armorCode;
                                        } else {
                                            blinkTimer2 = 0;
                                        }
                                        display.animTimer = display.cursorDelay;
                                        return;
                                    case 2:
                                        enemyCount = 3;
                                        if (flagC >= 0) {
                                            blinkTimer2 = flagC;
                                        } else {
                                            blinkTimer2 = 0;
                                        }
                                        display.animTimer = display.cursorDelay;
                                        break;
                                    default:
                                        break;
                                }
                                return;
                            }
                            if (Input.isPressed(131072)) {
                                bottom = 0;
                                blinkTimer2 = 0;
                                display.animTimer = display.cursorDelay;
                                setState((byte) 12);
                            }
                            return;
                        }
                        if (Input.isPressed(4100)) {
                            bottom--;
                            display.animTimer = display.cursorDelay;
                        } else if (Input.isPressed(8448)) {
                            bottom++;
                            display.animTimer = display.cursorDelay;
                        } else if (Input.isPressed(131072)) {
                            bottom = 0;
                            blinkTimer2 = 0;
                            display.animTimer = display.cursorDelay;
                            setState((byte) 12);
                        }
                        bottom = (byte) ((bottom + 3) % 3);
                        return;
                    case 1:
                        if (Input.isPressed(16400)) {
                            blinkTimer2--;
                            blinkTimer2 = (byte) ((blinkTimer2 + flagsA.length) % flagsA.length);
                            display.animTimer = display.cursorDelay;
                        } else if (Input.isPressed(32832)) {
                            blinkTimer2++;
                            blinkTimer2 = (byte) ((blinkTimer2 + flagsA.length) % flagsA.length);
                            display.animTimer = display.cursorDelay;
                        } else if (Input.isPressed(327712)) {
                            // The choice at the cursor can end four ways. If it equals the current
                            // choice, notice 4. If it is not owned (entry other than 1), notice 5.
                            // If it is lower than the current choice, confirm with sub-state 6.
                            // Otherwise it is applied at once. With no current choice (-1), any
                            // owned index is higher, so it is applied directly.
                            if (blinkTimer2 != flagA) {
                                if (flagsA[blinkTimer2] == 1) {
                                    if (blinkTimer2 < flagA) {
                                        savedSubState = enemyCount;
                                        enemyCount = 6;
                                    } else {
                                        // After applying, blinkTimer2 is set back to this list's
                                        // category index (0, 1 or 2) so the category row reopens
                                        // on it. Only this list's choice is passed to
                                        // display.setFlag.
                                        flagA = blinkTimer2;
                                        display.setFlag(flagA);
                                        blinkTimer2 = 0;
                                        enemyCount = 0;
                                    }
                                } else {
                                    savedSubState = enemyCount;
                                    enemyCount = 5;
                                }
                            } else {
                                savedSubState = enemyCount;
                                enemyCount = 4;
                            }
                        } else if (Input.isPressed(131072)) {
                            enemyCount = 0;
                            blinkTimer2 = 0;
                        }
                        // Clears the level mark of the entry under the cursor every tick. The
                        // range check guards the index, since blinkTimer2 may be a category index
                        // after leaving the list.
                        if (blinkTimer2 >= 0 && blinkTimer2 < aLevels.length) {
                            aLevels[blinkTimer2] = 0;
                        }
                        return;
                    case 2:
                        if (Input.isPressed(16400)) {
                            blinkTimer2--;
                            blinkTimer2 = (byte) ((blinkTimer2 + armorIds.length) % armorIds.length);
                            display.animTimer = display.cursorDelay;
                        } else if (Input.isPressed(32832)) {
                            blinkTimer2++;
                            blinkTimer2 = (byte) ((blinkTimer2 + armorIds.length) % armorIds.length);
                            display.animTimer = display.cursorDelay;
                        } else if (Input.isPressed(327712)) {
                            if (blinkTimer2 != armorCode) {
                                if (armorIds[blinkTimer2] == 1) {
                                    if (blinkTimer2 < armorCode) {
                                        savedSubState = enemyCount;
                                        enemyCount = 6;
                                    } else {
                                        armorCode = blinkTimer2;
                                        blinkTimer2 = 1;
                                        enemyCount = 0;
                                    }
                                } else {
                                    savedSubState = enemyCount;
                                    enemyCount = 5;
                                }
                            } else {
                                savedSubState = enemyCount;
                                enemyCount = 4;
                            }
                        } else if (Input.isPressed(131072)) {
                            enemyCount = 0;
                            blinkTimer2 = 1;
                        }
                        if (blinkTimer2 >= 0 && blinkTimer2 < bLevels.length) {
                            bLevels[blinkTimer2] = 0;
                        }
                        return;
                    case 3:
                        if (Input.isPressed(16400)) {
                            blinkTimer2--;
                            blinkTimer2 = (byte) ((blinkTimer2 + coinCounts.length) % coinCounts.length);
                            display.animTimer = display.cursorDelay;
                        } else if (Input.isPressed(32832)) {
                            blinkTimer2++;
                            blinkTimer2 = (byte) ((blinkTimer2 + coinCounts.length) % coinCounts.length);
                            display.animTimer = display.cursorDelay;
                        } else if (Input.isPressed(327712)) {
                            if (blinkTimer2 != flagC) {
                                if (coinCounts[blinkTimer2] == 1) {
                                    if (blinkTimer2 < flagC) {
                                        savedSubState = enemyCount;
                                        enemyCount = 6;
                                    } else {
                                        flagC = blinkTimer2;
                                        blinkTimer2 = 2;
                                        enemyCount = 0;
                                    }
                                } else {
                                    savedSubState = enemyCount;
                                    enemyCount = 5;
                                }
                            } else {
                                savedSubState = enemyCount;
                                enemyCount = 4;
                            }
                        } else if (Input.isPressed(131072)) {
                            enemyCount = 0;
                            blinkTimer2 = 2;
                        }
                        if (blinkTimer2 >= 0 && blinkTimer2 < cLevels.length) {
                            cLevels[blinkTimer2] = 0;
                        }
                        return;
                    case 4:
                    case 5:
                        // Notices return to the list they came from, kept in savedSubState.
                        if (Input.isPressed(458784)) {
                            enemyCount = savedSubState;
                        }
                        return;
                    case 6:
                        // Confirming applies the pending lower choice the same way the direct path
                        // does, and restores the category index.
                        if (Input.isPressed(327712)) {
                            switch (savedSubState) {
                                case 1:
                                    flagA = blinkTimer2;
                                    display.setFlag(flagA);
                                    blinkTimer2 = 0;
                                    break;
                                case 2:
                                    armorCode = blinkTimer2;
                                    blinkTimer2 = 1;
                                    break;
                                case 3:
                                    flagC = blinkTimer2;
                                    blinkTimer2 = 2;
                                    break;
                                default:
                                    break;
                            }
                            enemyCount = 0;
                        } else if (Input.isPressed(131072)) {
                            enemyCount = savedSubState;
                        }
                        return;
                    default:
                        return;
                }
            case 21:
                // The cursor wraps over 6 columns (fireCooldown) and 3 rows (gridRow), and the
                // slot is gridRow * 6 + fireCooldown. Row 2, column 4 gives 16, the last cellTypes
                // entry. Row 2, column 5 gives 17, which is past the end and is treated as
                // unavailable.
                switch (gridSubState) {
                    case 0:
                        if (Input.isPressed(4100)) {
                            gridRow--;
                            gridRow = (byte) ((gridRow + cellFlags[fireCooldown].length) % cellFlags[fireCooldown].length);
                            display.selTimer = display.cursorDelay;
                        } else if (Input.isPressed(8448)) {
                            gridRow++;
                            gridRow = (byte) ((gridRow + cellFlags[fireCooldown].length) % cellFlags[fireCooldown].length);
                            display.selTimer = display.cursorDelay;
                        } else if (Input.isPressed(16400)) {
                            fireCooldown--;
                            fireCooldown = (byte) ((fireCooldown + cellFlags.length) % cellFlags.length);
                            display.selTimer = display.cursorDelay;
                        } else if (Input.isPressed(32832)) {
                            fireCooldown++;
                            fireCooldown = (byte) ((fireCooldown + cellFlags.length) % cellFlags.length);
                            display.selTimer = display.cursorDelay;
                        } else if (Input.isPressed(327712)) {
                            if (gridRow * cellFlags.length + fireCooldown < cellTypes.length
                                && cellTypes[gridRow * cellFlags.length + fireCooldown] != 0) {
                                // Type 1 opens the buy prompt, 2 (owned) shows notice 3, and 0 or
                                // out of range shows notice 4. Any other value leaves the cursor
                                // in place.
                                if (cellTypes[gridRow * cellFlags.length + fireCooldown] == 1) {
                                    gridSubState = 1;
                                } else if (cellTypes[gridRow * cellFlags.length + fireCooldown] == 2) {
                                    gridSubState = 3;
                                }
                            } else {
                                gridSubState = 4;
                            }
                        } else if (Input.isPressed(131072)) {
                            fireCooldown = 0;
                            gridRow = 0;
                            setState((byte) 12);
                        }
                        if (gridRow * cellFlags.length + fireCooldown >= 0 && gridRow * cellFlags.length + fireCooldown < cellHighlights.length) {
                            cellHighlights[gridRow * cellFlags.length + fireCooldown] = 0;
                        }
                        return;
                    case 1:
                        // buy the selected unit if affordable
                        if (Input.isPressed(327712)) {
                            // The cost is taken from countdownMax only when enough is left, so the
                            // total never goes negative here. For example, 20 with a cost of 15
                            // leaves 5. A successful buy marks the slot owned (2).
                            if (countdownMax >= getUnitRange((byte) (gridRow * cellFlags.length + fireCooldown))) {
                                countdownMax -= getUnitRange((byte) (gridRow * cellFlags.length + fireCooldown));
                                gridSubState = 5;
                                cellTypes[gridRow * cellFlags.length + fireCooldown] = 2;
                                display.selTimer = display.cursorDelay;
                            } else {
                                gridSubState = 2;
                            }
                        } else if (Input.isPressed(131072)) {
                            gridSubState = 0;
                        }
                        return;
                    case 2:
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
                if (Input.isPressed(16400)) {
                    deathTimer--;
                    display.flagTimerA = display.cursorDelay;
                } else if (Input.isPressed(32832)) {
                    deathTimer++;
                    display.flagTimerA = display.cursorDelay;
                } else if (Input.isPressed(196608)) {
                    setState((byte) 12);
                }
                // deathTimer wraps over the 24 enemyData entries.
                deathTimer = (byte) ((deathTimer + enemyData.length) % enemyData.length);
                return;
            case 23:
                // Once skipFlag is set, input is ignored. While animating, only 262176 skips;
                // otherwise only 131072 does.
                if (!display.skipFlag) {
                    if (animating) {
                        if (Input.isPressed(262176)) {
                            display.skipFlag = true;
                            display.pauseTicks = 0;
                        }
                        return;
                    } else if (Input.isPressed(131072)) {
                        display.skipFlag = true;
                        display.pauseTicks = 0;
                    }
                }
                return;
            case 24:
                advanceTutorial();
                return;
            case 25:
                if (introPhase == 0) {
                    if (Input.isPressed(262176)) {
                        introPhase = 1;
                        // The first press records display.lastState in bonusTimer, and the second
                        // press starts the skip.
                        bonusTimer = display.lastState;
                    }
                    return;
                }
                if (introPhase == 1 && Input.isPressed(262176)) {
                    introPhase = 2;
                    display.pauseTicks = 0;
                    display.skipFlag = true;
                }
                return;
            case 26:
                if (levelCoins == 0) {
                    if (Input.isPressed(4100)) {
                        levelEnemies--;
                    } else if (Input.isPressed(8448)) {
                        levelEnemies++;
                    } else if (Input.isPressed(327712)) {
                        byte selectedIndex = display.slotTypes[levelEnemies];

                        // Slot types 4, 5 and 6 are refused with notice 1 while their activeBuffs
                        // entry is already above 0. Types 1 and 2 are refused with notice 2 unless
                        // actionDelay is 10. All other types go straight to setNextState.
                        if (selectedIndex != 4
                            && selectedIndex != 5
                            && selectedIndex != 6) {

                            if (selectedIndex != 1
                                && selectedIndex != 2) {
                                setNextState(selectedIndex, (byte) 26);
                            } else if (actionDelay != 10) {
                                levelCoins = 2;
                            } else {
                                setNextState(selectedIndex, (byte) 26);
                            }
                        } else {
                            // activeBuffs is indexed by slot type, so the types reaching here must
                            // be below 7.
                            if (activeBuffs[selectedIndex] > 0) {
                                levelCoins = 1;
                            } else {
                                setNextState(selectedIndex, (byte) 26);
                            }
                        }
                    } else if (Input.isPressed(131072)) {
                        levelEnemies = 0;
                        setState(previousSoundId);
                    }
                    levelEnemies = (byte) ((levelEnemies + display.slotTypes.length) % display.slotTypes.length);
                    return;
                }
                // Either notice is dismissed back to the list.
                if (Input.isPressed(458784)) {
                    levelCoins = 0;
                }
                return;
            case 27:
                // State 27 ignores input.
                return;
            default:
                break;
        }
    }
}
