package main;

import unnamed.Input;
import unnamed.Viewport;
import unnamed.World;

/**
 * Battle screen state: the unit grid and its cooldowns, tutorial hints, bonus modes and their
 * saving. Persistent fields go to World slots 1 to 15.
 */
public final class BattleScreen {
    protected GameView display;
    protected Viewport canvas;
    public static byte type;
    protected byte selectedIndex = -1;
    protected static boolean enabled;
    protected static byte chapter;
    private byte bitmap;
    private byte bitmap1;
    /**
     * enemyStatus has one entry per bandRanges entry. aLevels, bLevels and cLevels take the
     * lengths of the four-element static arrays when an instance is built.
     */
    protected byte[] enemyStatus = new byte[bandRanges.length];
    protected byte[] cond = new byte[29];
    protected byte[] cond2 = new byte[17];
    protected byte[] enemyData = new byte[24];
    protected static byte[] flagsA = new byte[4];
    protected static byte[] armorIds = new byte[4];
    protected static byte[] coinCounts = new byte[4];
    protected static byte flagA = -1;
    protected static byte armorCode = -1;
    protected static byte flagC = -1;
    protected byte[] aLevels = new byte[flagsA.length];
    protected byte[] bLevels = new byte[armorIds.length];
    protected byte[] cLevels = new byte[coinCounts.length];
    protected int countdownMax = 20;
    private byte savedFlag;
    protected byte dropState;
    protected byte counterD;
    protected byte selectedItem = -1;
    protected byte cursorCol;
    protected byte cursorRow;
    public static byte nextState;
    protected int stateTimer;
    protected byte[][] cmdGrid;
    protected int[][] cooldowns;
    protected int[][] frameLayouts;
    protected static int[] commandIds;
    protected static int[] hitTimes;
    /**
     * cursor is static and holds column, then row. Every instance shares it.
     */
    protected static byte[] cursor = new byte[2];
    protected byte selectedSlot;
    protected static int elapsed2;
    protected static boolean muted;
    private boolean dialogShown;
    protected static byte lastIndex;
    protected static byte transIndex;
    protected static byte campaignStage;
    protected byte[][] character;
    /**
     * storageId is passed with the key string when checking for an existing save.
     */
    private byte storageId = 16;
    protected boolean dialogActive;
    protected byte tutorialStep;
    private short cooldown;
    private byte[] oldCursor = new byte[2];
    protected byte countdown;
    private byte levelPhase;
    private SaveManager renderer;
    private byte pendingMode;
    private byte currentMode;
    /**
     * activeBuffs is indexed by currentMode, so it needs one entry for each mode 0 to 6. It is
     * saved in slot 15.
     */
    protected byte[] activeBuffs = new byte[7];

    // Writes the state only when the record store reports an existing save.
    private void saveState() {
        // The store is written only when readInt returns 1 for this key and storageId. Any other
        // result, including a first run, leaves every slot untouched. Slots 1 to 15 are fixed
        // positions and must match persistState and whatever reads them back.
        if (World.readInt("TBSGS_SMS_N73_DL", storageId) == 1) {
            World.store(savedFlag, 1);
            World.store(enemyStatus, 2);
            World.store(cond, 3);
            World.store(cond2, 4);
            World.store(enemyData, 5);
            World.store(flagsA, 6);
            World.store(armorIds, 7);
            World.store(coinCounts, 8);
            World.store(flagA, 9);
            World.store(armorCode, 10);
            World.store(flagC, 11);
            World.storeInt(countdownMax, 12);
            World.store(bitmap, 13);
            World.store(bitmap1, 14);
            World.store(activeBuffs, 15);
        }
    }

    /**
     * Saves in two passes. saveState first rewrites the slots with the old savedFlag, and only
     * when a save already exists. Then every slot is written again unconditionally with savedFlag
     * set to 1, and the result is committed. Only this method calls World.commit, so writes made
     * by saveState alone are not committed here.
     */
    private void persistState() {
        saveState();
        // savedFlag must be 1 before slot 1 is written so the stored copy marks that a save
        // exists.
        savedFlag = 1;
        World.store(savedFlag, 1);
        World.store(enemyStatus, 2);
        World.store(cond, 3);
        World.store(cond2, 4);
        World.store(enemyData, 5);
        World.store(flagsA, 6);
        World.store(armorIds, 7);
        World.store(coinCounts, 8);
        World.store(flagA, 9);
        World.store(armorCode, 10);
        World.store(flagC, 11);
        World.storeInt(countdownMax, 12);
        World.store(bitmap, 13);
        World.store(bitmap1, 14);
        World.store(activeBuffs, 15);
        World.commit();
    }

    // Shows the tutorial hint that fits the current stage and step.
    private void updateTutorial() {
        // Counts down once per call and clamps anything at or below 0 to 0, so a negative value
        // never survives a call.
        if (cooldown > 0) {
            cooldown--;
        } else {
            cooldown = 0;
        }
        // While a dialog is open no step is checked, so no hint can replace the one on screen.
        if (dialogActive) {
            return;
        }
        switch (transIndex) {
            case 0:
                switch (campaignStage) {
                    case 0:
                        switch (tutorialStep) {
                            case 0:
                                for (byte i = 0; i < BattleData.enemies.length; i++) {
                                    if (BattleData.enemies[i] != null && BattleData.enemies[i].kind != 9
                                            && BattleData.enemies[i].x <= 464) {
                                        dialogActive = true;
                                        // Each hint keeps the state active before the switch to 10
                                        // in GameView.savedMode. This assignment must come before
                                        // nextState is overwritten.
                                        GameView.savedMode = nextState;
                                        nextState = 10;
                                        GameView.moveSpeed = 352;
                                        GameView.showDialog(GameView.tutorialTexts[0][0], false);
                                        break;
                                    }
                                }
                                break;
                            case 1:
                                dialogActive = true;
                                GameView.savedMode = nextState;
                                nextState = 10;
                                GameView.moveSpeed = 64;
                                GameView.showDialog(GameView.tutorialTexts[0][1], false);
                                break;
                            case 2: {
                                int totalX = 0;
                                byte count = 0;
                                if (character != null) {
                                    for (byte i = 0; i < character.length; i++) {
                                        if (character[i].length > 0 && character[i][0] == 0) {
                                            // Each matching unit adds the centre of its 32-pixel
                                            // column, counted from 144. Units in columns 1 and 3
                                            // give 192 and 256; their mean, 224, minus 120 sets
                                            // moveSpeed to 104.
                                            totalX += 144 + (character[i][1] << 5) + 16;
                                            count++;
                                        }
                                    }
                                }
                                // With no matching unit, count stays 0, so the division is skipped
                                // and no hint shows on this call.
                                if (count > 0) {
                                    dialogActive = true;
                                    GameView.savedMode = nextState;
                                    nextState = 10;
                                    GameView.moveSpeed = totalX / count - 120;
                                    GameView.showDialog(GameView.tutorialTexts[0][2], false);
                                }
                                break;
                            }
                            case 3:
                                if (hasReadyTask((byte) 0)) {
                                    int totalX = 0;
                                    byte count = 0;
                                    if (character != null) {
                                        for (byte i = 0; i < character.length; i++) {
                                            if (character[i].length > 0 && character[i][0] == 0) {
                                                totalX += 144 + (character[i][1] << 5) + 16;
                                                count++;
                                            }
                                        }
                                    }
                                    if (count > 0) {
                                        dialogActive = true;
                                        GameView.savedMode = nextState;
                                        nextState = 10;
                                        GameView.moveSpeed = totalX / count - 120;
                                        GameView.showDialog(GameView.tutorialTexts[0][3], false);
                                    }
                                }
                                break;
                            case 4:
                                if (hasReadyTask((byte) 0) && character != null) {
                                    for (byte i = 0; i < character.length; i++) {
                                        // Fires only when the cursor sits on the cell of a unit of
                                        // kind 0 that is ready. The cursor position is kept in
                                        // oldCursor for step 5.
                                        if (character[i].length > 0 && character[i][0] == 0 && cursor[0] == character[i][1]
                                                && cursor[1] == character[i][2]) {
                                            oldCursor[0] = cursor[0];
                                            oldCursor[1] = cursor[1];
                                            dialogActive = true;
                                            GameView.savedMode = nextState;
                                            nextState = 10;
                                            GameView.moveSpeed = canvas.centerX;
                                            GameView.showDialog(GameView.tutorialTexts[0][4], false);
                                            break;
                                        }
                                    }
                                }
                                break;
                            case 5:
                                if (character != null) {
                                    for (byte i = 0; i < character.length; i++) {
                                        // The hint fires when the cursor rests on an entry whose
                                        // kind is -1.
                                        if (character[i].length > 0 && character[i][0] == -1 && cursor[0] == character[i][1]
                                                && cursor[1] == character[i][2]) {
                                            dialogActive = true;
                                            GameView.savedMode = nextState;
                                            nextState = 10;
                                            GameView.moveSpeed = canvas.centerX;
                                            GameView.showDialog(GameView.tutorialTexts[0][5], false);
                                            break;
                                        }
                                    }
                                }
                                // If the cursor leaves the cell saved in step 4 without landing on
                                // an empty cell, the step falls back to 4 so the pick hint can
                                // show again. oldCursor is set only in step 4.
                                if (!dialogActive && (oldCursor[0] != cursor[0] || oldCursor[1] != cursor[1])) {
                                    tutorialStep = 4;
                                }
                                break;
                            case 6:
                                if (character != null) {
                                    boolean allUsed = true;
                                    for (byte i = 0; i < character.length; i++) {
                                        // Rows of length 0 are skipped, and an empty character
                                        // array counts as all used. Any entry with a kind of 0 or
                                        // more keeps the hint hidden.
                                        if (character[i].length > 0 && character[i][0] >= 0) {
                                            allUsed = false;
                                            break;
                                        }
                                    }
                                    if (allUsed) {
                                        dialogActive = true;
                                        GameView.savedMode = nextState;
                                        nextState = 10;
                                        GameView.moveSpeed = canvas.centerX;
                                        GameView.showDialog(GameView.tutorialTexts[0][6], false);
                                        // In `cursor[1] + 1 << 5` the sum is shifted, since +
                                        // binds tighter than <<. For cursor (2, 1) the effect
                                        // spawns at x = 144 + 64 + 48 = 256, y = 57 + 64 = 121.
                                        Effects.spawn((byte) 3, (byte) 0, 10, 144 + (cursor[0] << 5) + 48, 57 + (cursor[1] + 1 << 5));
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    case 1:
                        switch (tutorialStep) {
                            case 0:
                                dialogActive = true;
                                GameView.savedMode = nextState;
                                nextState = 10;
                                GameView.moveSpeed = 64;
                                GameView.showDialog(GameView.tutorialTexts[1][0], false);
                                break;
                            case 1:
                                if (hasReadyTask((byte) 8)) {
                                    int totalX = 0;
                                    byte count = 0;
                                    if (character != null) {
                                        for (byte i = 0; i < character.length; i++) {
                                            if (character[i].length > 0 && character[i][0] == 8) {
                                                totalX += 144 + (character[i][1] << 5) + 16;
                                                count++;
                                            }
                                        }
                                    }
                                    if (count > 0) {
                                        dialogActive = true;
                                        GameView.savedMode = nextState;
                                        nextState = 10;
                                        GameView.moveSpeed = totalX / count - 120;
                                        GameView.showDialog(GameView.tutorialTexts[1][1], false);
                                    }
                                }
                                break;
                            case 2:
                                if (hasReadyTask((byte) 8) && character != null) {
                                    for (byte i = 0; i < character.length; i++) {
                                        if (character[i].length > 0 && character[i][0] == 8 && cursor[0] == character[i][1]
                                                && cursor[1] == character[i][2]) {
                                            oldCursor[0] = cursor[0];
                                            oldCursor[1] = cursor[1];
                                            dialogActive = true;
                                            GameView.savedMode = nextState;
                                            nextState = 10;
                                            GameView.moveSpeed = canvas.centerX;
                                            GameView.showDialog(GameView.tutorialTexts[1][2], false);
                                            break;
                                        }
                                    }
                                }
                                break;
                            case 3:
                                if (character != null) {
                                    for (byte i = 0; i < character.length; i++) {
                                        if (character[i].length > 0 && character[i][0] == -1 && cursor[0] == character[i][1]
                                                && cursor[1] == character[i][2]) {
                                            dialogActive = true;
                                            GameView.savedMode = nextState;
                                            nextState = 10;
                                            GameView.moveSpeed = canvas.centerX;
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
                                if (character != null) {
                                    boolean allUsed = true;
                                    for (byte i = 0; i < character.length; i++) {
                                        if (character[i].length > 0 && character[i][0] >= 0) {
                                            allUsed = false;
                                            break;
                                        }
                                    }
                                    if (allUsed) {
                                        dialogActive = true;
                                        GameView.savedMode = nextState;
                                        nextState = 10;
                                        GameView.moveSpeed = canvas.centerX;
                                        GameView.showDialog(GameView.tutorialTexts[1][4], false);
                                        Effects.spawn((byte) 3, (byte) 0, 20, 144 + (cursor[0] << 5) + 48, 57 + (cursor[1] + 1 << 5));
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
                                // Besides the step, this hint also requires chapter 2. It moves
                                // the cursor to column 8, row 2 and sets dialogY to the top of the
                                // footer.
                                if (chapter == 2 && BattleData.isRunning() && commandIds[0] <= 0) {
                                    dialogActive = true;
                                    GameView.savedMode = nextState;
                                    nextState = 10;
                                    GameView.moveSpeed = 352;
                                    GameView.showDialog(GameView.tutorialTexts[2][0], false);
                                    GameView.dialogY = canvas.top + canvas.height - canvas.footerHeight;
                                    cursor[0] = 8;
                                    cursor[1] = 2;
                                }
                                break;
                            case 1:
                                if (BattleData.isRunning() && commandIds[0] <= 0
                                        && (cooldown <= 0 || Input.isKeyDown(-1) && !Input.isKeyDown(2048))) {
                                    tutorialStep = 0;
                                    dialogActive = true;
                                    GameView.savedMode = nextState;
                                    nextState = 10;
                                    GameView.moveSpeed = 352;
                                    GameView.showDialog(GameView.tutorialTexts[2][0], false);
                                    GameView.dialogY = canvas.top + canvas.height - canvas.footerHeight;
                                    cursor[0] = 8;
                                    cursor[1] = 2;
                                }
                                break;
                            case 2:
                                dialogActive = true;
                                GameView.savedMode = nextState;
                                nextState = 10;
                                GameView.moveSpeed = 160;
                                GameView.showDialog(GameView.tutorialTexts[2][3], false);
                                break;
                            case 3:
                                if (hasReadyTask((byte) 9)) {
                                    int totalX = 0;
                                    byte count = 0;
                                    if (character != null) {
                                        for (byte i = 0; i < character.length; i++) {
                                            if (character[i].length > 0 && character[i][0] == 9) {
                                                totalX += 144 + (character[i][1] << 5) + 16;
                                                count++;
                                            }
                                        }
                                    }
                                    if (count > 0) {
                                        dialogActive = true;
                                        GameView.savedMode = nextState;
                                        nextState = 10;
                                        GameView.moveSpeed = totalX / count - 120;
                                        GameView.showDialog(GameView.tutorialTexts[2][4], false);
                                    }
                                }
                                break;
                            case 4:
                                if (hasReadyTask((byte) 9) && character != null) {
                                    for (byte i = 0; i < character.length; i++) {
                                        if (character[i].length > 0 && character[i][0] == 9 && cursor[0] == character[i][1]
                                                && cursor[1] == character[i][2]) {
                                            oldCursor[0] = cursor[0];
                                            oldCursor[1] = cursor[1];
                                            dialogActive = true;
                                            GameView.savedMode = nextState;
                                            nextState = 10;
                                            GameView.moveSpeed = canvas.centerX;
                                            GameView.showDialog(GameView.tutorialTexts[2][5], false);
                                            break;
                                        }
                                    }
                                }
                                break;
                            case 5:
                                if (character != null) {
                                    for (byte i = 0; i < character.length; i++) {
                                        if (character[i].length > 0 && character[i][0] == -1 && cursor[0] == character[i][1]
                                                && cursor[1] == character[i][2]) {
                                            dialogActive = true;
                                            GameView.savedMode = nextState;
                                            nextState = 10;
                                            GameView.moveSpeed = canvas.centerX;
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
                                if (character != null) {
                                    boolean allUsed = true;
                                    for (byte i = 0; i < character.length; i++) {
                                        if (character[i].length > 0 && character[i][0] >= 0) {
                                            allUsed = false;
                                            break;
                                        }
                                    }
                                    if (allUsed) {
                                        dialogActive = true;
                                        GameView.savedMode = nextState;
                                        nextState = 10;
                                        GameView.moveSpeed = canvas.centerX;
                                        GameView.showDialog(GameView.tutorialTexts[2][7], false);
                                        Effects.spawn((byte) 3, (byte) 0, 50, 144 + (cursor[0] << 5) + 48, 57 + (cursor[1] + 1 << 5));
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
                                GameView.savedMode = nextState;
                                nextState = 10;
                                GameView.moveSpeed = 256;
                                GameView.showDialog(GameView.tutorialTexts[3][0], false);
                                break;
                            case 1:
                                // Requires the second magic to be set (not negative), its command
                                // entry to be idle, elapsed2 to reach its cost, and an enemy other
                                // than kind 9 at x 400 or less.
                                if (BattleData.isRunning() && commandIds[1] <= 0 && BattleData.player.secondMagic >= 0
                                        && elapsed2 >= getMagicCost((byte) 1)) {
                                    for (byte i = 0; i < BattleData.enemies.length; i++) {
                                        if (BattleData.enemies[i] != null && BattleData.enemies[i].kind != 9
                                                && BattleData.enemies[i].x <= 400) {
                                            dialogActive = true;
                                            GameView.savedMode = nextState;
                                            nextState = 10;
                                            GameView.moveSpeed = 352;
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
                                GameView.savedMode = nextState;
                                nextState = 10;
                                GameView.moveSpeed = 224;
                                GameView.showDialog(GameView.tutorialTexts[4][0], false);
                                break;
                            case 1:
                                // This step shows no dialog. It moves straight to step 2 and state
                                // 11, with the state timer restarted.
                                tutorialStep = 2;
                                nextState = 11;
                                stateTimer = 0;
                                break;
                            default:
                                break;
                        }
                        return;
                    case 5:
                        switch (tutorialStep) {
                            case 0:
                                if (BattleData.isRunning() && commandIds[2] <= 0 && BattleData.player.thirdMagic >= 0
                                        && elapsed2 >= getMagicCost((byte) 2)) {
                                    for (byte i = 0; i < BattleData.enemies.length; i++) {
                                        if (BattleData.enemies[i] != null && BattleData.enemies[i].kind != 9
                                                && BattleData.enemies[i].x <= 432) {
                                            dialogActive = true;
                                            GameView.savedMode = nextState;
                                            nextState = 10;
                                            GameView.moveSpeed = 352;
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
                                GameView.savedMode = nextState;
                                nextState = 10;
                                GameView.moveSpeed = 160;
                                GameView.showDialog(GameView.tutorialTexts[6][0], false);
                                break;
                            case 1:
                                tutorialStep = 2;
                                nextState = 11;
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
                                GameView.savedMode = nextState;
                                nextState = 10;
                                GameView.moveSpeed = 64;
                                GameView.showDialog(GameView.tutorialTexts[7][0], false);
                                break;
                            case 1:
                                tutorialStep = 2;
                                nextState = 11;
                                stateTimer = 0;
                                break;
                            default:
                                break;
                        }
                        return;
                    default:
                        // Every branch under transIndex 0 returns. Without these returns, control
                        // would fall through into the default branch and show a stageTexts hint as
                        // well.
                        return;
                }
            default:
                // Stages outside transIndex 0 share one script. Step 0 shows
                // stageTexts[transIndex][campaignStage], and step 1 ends the script the same way
                // as the scripted stages' last step.
                switch (tutorialStep) {
                    case 0:
                        dialogActive = true;
                        GameView.savedMode = nextState;
                        nextState = 10;
                        GameView.moveSpeed = 64;
                        GameView.showDialog(GameView.stageTexts[transIndex][campaignStage], false);
                        return;
                    case 1:
                        tutorialStep = 2;
                        nextState = 11;
                        stateTimer = 0;
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    // True when a unit of the given kind sits in the grid, is off cooldown and affordable.
    private boolean hasReadyTask(byte characterId) {
        // cooldowns must have the same shape as cmdGrid. Only the first cell in each row that
        // holds characterId is tested; when it is not ready, the scan moves on to the next row. A
        // null grid gives false.
        if (cmdGrid == null) return false;
        for (byte yy = 0; yy < cmdGrid.length; ++yy) {
            for (byte xx = 0; xx < cmdGrid[yy].length; ++xx) {
                if (cmdGrid[yy][xx] == characterId) {
                    if (cooldowns[yy][xx] <= 0 && elapsed2 >= getUnitDefense(characterId)) {
                        return true;
                    }
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Records the mode being left and the mode to return to, switches to state 27, then opens the
     * slot for the current mode. onAction and resetIfDone read both values later.
     */
    private void setNextState(byte current, byte next) {
        currentMode = current;
        pendingMode = next;
        setState((byte) 27);
        renderer.openSlot(currentMode);
    }

    private void resetIfDone() {
        // The readiness check runs only when leaving mode 2, 4 or 5 with pendingMode 10 and
        // nextState 2. Otherwise the only effect is clearing countdown when leaving mode 1 with
        // nextState 9.
        if ((currentMode != 2 && currentMode != 4 && currentMode != 5) || pendingMode != 10 || nextState != 2) {
            if (currentMode == 1 && nextState == 9) {
                countdown = 0;
            }
        } else if (cmdGrid != null) {
            boolean noneReady = true;
            for (byte yy = 0; yy < cmdGrid.length; ++yy) {
                for (byte xx = 0; xx < cmdGrid[yy].length; ++xx) {
                    byte id;
                    // Cells with a negative id are skipped. The break leaves only the inner loop,
                    // but noneReady is already false, so the result holds.
                    if ((id = cmdGrid[yy][xx]) >= 0 && cooldowns[yy][xx] <= 0 && elapsed2 >= getUnitDefense(id)) {
                        noneReady = false;
                        break;
                    }
                }
            }
            // If no unit can be placed, the selection and cursor are reset and nextState becomes
            // 1. A null cmdGrid leaves everything unchanged.
            if (noneReady) {
                selectedSlot = -1;
                cursorCol = 0;
                cursorRow = 0;
                nextState = 1;
            }
        }
    }

    /**
     * When skipped is true, the bonus for currentMode is applied, flagged in activeBuffs and saved
     * before the state changes. When false, the screen only returns to pendingMode. currentMode
     * must be 0 to 6 to index activeBuffs.
     */
    public final void onAction(boolean skipped) {
        if (skipped) {
            activeBuffs[currentMode] = 1;
            switch (currentMode) {
                case 1: {
                    countdownMax += 2000;
                } break;
                case 2: {
                    elapsed2 += 10000;
                    countdownMax += 1000;
                } break;
                case 3: {
                    countdownMax += 10000;
                } break;
                case 4: {
                    if (cooldowns != null) {
                        for (byte yy = 0; yy < cooldowns.length; ++yy) {
                            for (byte xx = 0; xx < cooldowns[yy].length; ++xx) {
                                cooldowns[yy][xx] = 0;
                                // frameLayouts and hitTimes must be at least as large as cooldowns
                                // and commandIds, since they are reset with the same indices.
                                frameLayouts[yy][xx] = -2;
                            }
                        }
                    }
                    if (commandIds != null) {
                        for (byte yy = 0; yy < commandIds.length; ++yy) {
                            commandIds[yy] = 0;
                            hitTimes[yy] = -2;
                        }
                    }
                    elapsed2 += 1000;
                } break;
                case 5: {
                    elapsed2 += 1000;
                } break;
                case 6: {
                    // Index 3 is the last entry of each four-element array.
                    flagsA[3] = 1;
                    armorIds[3] = 1;
                    coinCounts[3] = 1;
                    aLevels[3] = 1;
                    bLevels[3] = 1;
                    cLevels[3] = 1;
                } break;
                default:
                    break;
            }
            // Saved before any state change, so the bonus and its activeBuffs flag are stored
            // whatever screen follows.
            persistState();
            // Mode 1 bypasses resetIfDone and pendingMode: it shows the next screen and goes to
            // state 10.
            if (currentMode == 1) {
                showNextScreen();
                setState((byte) 10);
                return;
            }
            // resetIfDone reads nextState and pendingMode, so it runs before setState.
            resetIfDone();
            setState(pendingMode);
        } else {
            resetIfDone();
            setState(pendingMode);
        }
    }

    protected final void showNextScreen() {
        // When muted is false, the last track is chosen. When it is true, the previous lastIndex
        // is kept for this one call, since muted is cleared right after.
        if (!muted) {
            lastIndex = (byte) (GameView.tracks.length - 1);
        }
        muted = false;
        dialogShown = true;
        GameView.savedMode = nextState;
        // Coming from state 9, the stored mode is levelPhase instead of 9 itself.
        if (nextState == 9) GameView.savedMode = levelPhase;
        // The player's comboCount is copied into columnSpan and dragState into armor before the
        // dialog shows.
        BattleData.player.columnSpan = BattleData.player.comboCount;
        BattleData.player.armor = BattleData.player.dragState;
        nextState = 10;
        GameView.moveSpeed = 64;
        GameView.showDialog(GameView.tracks[lastIndex], true);
    }
}
