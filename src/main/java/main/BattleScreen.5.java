package main;

import unnamed.Buffer;
import unnamed.Utils;
import unnamed.Viewport;

/**
 * 战斗界面。
 */
public final class BattleScreen {

    protected GameView display;
    protected Viewport canvas;
    protected Buffer buffer = new Buffer();

    
    protected byte state;
    protected short timer;
    
    public static byte mode2;

    protected BattleData activeSlot;

    
    private byte[] bitBuffer;
    protected byte selectedIndex = -1;
    protected boolean canMove;
    protected boolean canJump;
    private boolean dirty;
    protected static boolean enabled;
    protected static byte lastKey;
    
    /**
     * Inclusive start and end cell indices per band. The last end of 28 matches the 29 cellMarks
     * entries.
     */
    protected final byte[][] bandRanges = {{0, 7}, {8, 14}, {15, 22}, {23, 28}};
    /**
     * Per band: 0 not yet reached, 1 opened, 2 every cell cleared.
     */
    protected byte[] enemyStatus = new byte[bandRanges.length];
    protected byte[] cellMarks = new byte[29];
    protected byte[] cellTypes = new byte[17];
    protected static byte[] armorIds = new byte[4];
    protected static byte armorCode = -1;
    protected byte[] cellHighlights = new byte[cellTypes.length];
    protected boolean animating;
    protected int cursorStep;
    protected byte cellOffsetX;
    protected byte bodyState;
    protected byte blinkTimer2;
    protected byte bottom;
    protected byte fireCooldown;
    protected byte gridRow;
    protected byte gridSubState;
    protected byte columnSpan;
    protected byte armor;
    private int moveStepsY;

    private int moveSpeed = 3;
    
    /** 各模式下每一级技能覆盖的格子宽高 */
    protected static short[][][] gridSizes = {
        {{11, 1}, {11, 1}, {11, 1}, {11, 1}},
        {{2, 2}, {3, 2}, {2, 3}, {3, 3}},
        {{11, 1}, {11, 1}, {11, 2}, {11, 3}}
    };
    protected static byte mode;

    private static int globalCounter;

    protected boolean blocked;
    private int dialogIndex;
    protected String dialogText;
    public static byte nextState;
    protected int commandStep;
    protected static byte phase;
    

    protected static int elapsed;

    protected static byte repeatCount;

    private int frameTick;
    
    protected byte waitTicks;

    private boolean finished;

    private static byte retryStep;


    private static int retryTimer;
    
    protected byte[][] bonusGrid;
    protected int[][] cooldowns;
    
    /** 帧数据 */
    protected int[][] frameLayouts;
    protected static int[] commandIds;
    protected static int[] hitTimes;
    /**
     * Column and row, in that order.
     */
    protected static byte[] cursor = new byte[2];
    protected static byte[] cursorCell = new byte[2];
    protected static byte[] cursorLimits = new byte[2];
    protected static int elapsed2;
    protected static boolean muted;
    

    private boolean pendingStart;
    private boolean musicPlaying;
    
    protected static byte lastIndex;
    protected static byte campaignStage;
    protected static byte campaignSub;
    private byte[] channelVolumes;
    protected static byte campaignFlag;
    
    protected int eventIndex;
    protected int lastPlacedId;
    

    protected static byte[][] enemyTactics;
    protected int[][][] candidateMoves;
    private String[] scriptText;
    protected byte[] eventFlags;
    protected byte eventState;
    /**
     * Frame amounts added to elapsed2, indexed by lastIndex.
     */
    private int[] delays = {2000, 1200, 1500};
    protected byte[][] gridFlags;

    protected boolean bonusGiven;

    protected byte hitCount;

    private short cooldown;
    protected byte idleTimer;

    private byte levelPhase;

    /** 每帧更新战斗流程 */
    private void updateState2() {
        
        switch (nextState) {
            case 0:
                if (commandStep < display.introFrames[0].length) {
                    commandStep++;
                } else if (commandStep == display.introFrames[0].length) {
                    GameView.camera.clampToBounds(20, 0);
                    // The right scroll limit is originX + worldWidth - viewWidth. Example: origin
                    // 0, world 480, view 240 gives 240. x is snapped to it so the pan never
                    // overshoots.
                    if (canvas.x >= canvas.originX + canvas.worldWidth - canvas.viewWidth) {
                        // commandStep phases, with L as the intro frame count: 0 to L-1 count the
                        // intro; L pans right; L+1 to L+10 pause; L+11 pans left; L+12 matches no
                        // branch, so state 0 idles there.
                        commandStep = display.introFrames[0].length + 1;
                        canvas.x = canvas.originX + canvas.worldWidth - canvas.viewWidth;
                    }
                } else if (commandStep < display.introFrames[0].length + 1 + 10) {
                    commandStep++;
                    if (commandStep >= display.introFrames[0].length + 1 + 10) {
                        commandStep = display.introFrames[0].length + 1 + 10;
                    }
                } else if (commandStep == display.introFrames[0].length + 1 + 10) {
                    GameView.camera.clampToBounds(-20, 0);
                    // 64 is the left scroll limit used throughout this method.
                    if (canvas.x <= 64) {
                        canvas.x = 64;
                        commandStep = display.introFrames[0].length + 2 + 10;
                    }
                }
                break;
            case 1:
                {
                    
                    // retryStep 0 runs the pre-wave delay and its dialog. Step 1 spawns at
                    // intervals, waits for the field to clear, then moves to the next wave or to
                    // victory.
                    switch (retryStep) {
                        case 0:
                            // candidateMoves[wave][0] holds the wave total, the batch size, the
                            // spawn interval in frames and the pre-wave delay in frames, in that
                            // order.
                            if (campaignFlag >= candidateMoves.length) {
                                retryStep = 1;
                                retryTimer = 0;
                                break;
                            }
                            
                            int ready = 1;
                            // In this wave the pre-wave delay is forced to 1, so its dialog opens
                            // at retryTimer 0. The wave itself is held until hitCount exceeds 4.
                            if (campaignStage == 0 && campaignSub == 1 && campaignFlag == 0) {
                                ready = 0;
                                candidateMoves[campaignFlag][0][3] = 1;
                                if (hitCount > 4) {
                                    ready = 1;
                                }
                            }
                            if (ready != 0) {
                                if (eventIndex < candidateMoves[campaignFlag][0][0]) {
                                    if (retryTimer < candidateMoves[campaignFlag][0][3]) {
                                        if (candidateMoves[campaignFlag][0][3] >= 40) {
                                            // A pre-wave delay of 40 frames or more opens the wave
                                            // dialog 40 frames before the delay runs out. Example:
                                            // delay 100 opens it at retryTimer 60. Shorter delays
                                            // open it on the first frame. Empty script text opens
                                            // nothing.
                                            if (retryTimer == candidateMoves[campaignFlag][0][3] - 40 && scriptText[campaignFlag].length() > 0) {
                                                blocked = true;
                                                dialogIndex = 0;
                                                dialogText = scriptText[campaignFlag];
                                            }
                                        } else {
                                            if (retryTimer == 0 && scriptText[campaignFlag].length() > 0) {
                                                blocked = true;
                                                dialogIndex = 0;
                                                dialogText = scriptText[campaignFlag];
                                            }
                                        }
                                        retryTimer++;
                                    } else {
                                        // The first spawn of a wave waits until its dialog is
                                        // closed.
                                        if (!blocked) {
                                            eventIndex = 0;
                                            activeSlot.spawn(2 << 8);
                                            lastPlacedId = 0;
                                            retryStep = 1;
                                            retryTimer = 0;
                                        }
                                    }
                                    // Dialog steps 1 to n play the wave's enemyTactics entries.
                                    // Step n + 1 ends the script. The break only skips the end
                                    // check and still reaches the pause check.
                                    if (blocked && dialogIndex > 0) {
                                        if (dialogIndex - 1 < enemyTactics[campaignFlag].length) {
                                            activeSlot.playScript((byte) (dialogIndex - 1));
                                            break;
                                        }
                                        if (dialogIndex - 1 == enemyTactics[campaignFlag].length) {
                                            //结束
                                            BattleData.finishScript();
                                        }
                                    }
                                } else {
                                    retryStep = 1;
                                    retryTimer = 0;
                                }
                            } 
                            break;
                        case 1:
                            if (campaignFlag < candidateMoves.length) {
                                // 按间隔继续召唤
                                if (eventIndex < candidateMoves[campaignFlag][0][0]) {
                                    if (lastPlacedId < candidateMoves[campaignFlag][0][2]) {
                                        lastPlacedId++;
                                    } else {
                                        // Stage 0, sub 0, wave 0 never spawns here. It gets only
                                        // the spawn made at the end of its pre-wave delay.
                                        if (campaignStage != 0 || !(campaignSub == 0 && campaignFlag == 0)) {
                                            // The batch size is cut down to what is left of the
                                            // wave's total. Example: total 10, eventIndex 8, step
                                            // 4 gives 2. The batch size is used only for the
                                            // capacity check below.
                                            byte step = (byte) candidateMoves[campaignFlag][0][1];
                                            if (eventIndex + step > candidateMoves[campaignFlag][0][0]) {
                                                step = (byte) (candidateMoves[campaignFlag][0][0] - eventIndex);
                                            }
                                            // Spawning needs 5 free slots beyond the batch. If
                                            // there is no room, lastPlacedId stays at the
                                            // interval, so the spawn is retried every frame.
                                            if (step + 5 <= BattleData.remainingCapacity()) {
                                                activeSlot.spawn(2 << 8);
                                                lastPlacedId = 0;
                                            }
                                        } 
                                    }
                                }
                                // A wave counts as finished only when every unit slot is null, not
                                // just when the spawn count is reached.
                                if (eventIndex >= candidateMoves[campaignFlag][0][0]) {
                                    // 完成召唤
                                    int allClear = 1;
                                    for (byte unit = 0; unit < BattleData.units.length; unit++) {
                                        if (BattleData.units[unit] != null) {
                                            allClear = 0;
                                        }
                                    }
                                    if (allClear == 1) {
                                        campaignFlag++;
                                        retryStep = 0;
                                        retryTimer = 0;
                                        // After the last wave nextState stays 1. Later frames then
                                        // reach the victory branch, because campaignFlag is past
                                        // the end of candidateMoves.
                                        if (campaignFlag >= candidateMoves.length) {
                                            nextState = 1;
                                            frameTick = 0;
                                        } else {
                                            eventIndex = 0;
                                        }
                                    }
                                } 
                            } else {
                                if (EffectManager.allDone()) {
                                    // frameTick counts only frames on which all effects are done.
                                    // It is never reset in between, so the 5 frames need not be
                                    // consecutive.
                                    frameTick++;
                                    if (frameTick >= 5) {
                                        frameTick = 0;
                                        
                                        //设置过渡状态
                                        commandStep = 0;
                                        finished = true;
                                        // The state to return to is saved before switching to 10.
                                        // musicPlaying makes the return in scrollMode 3 go to
                                        // state 8 instead.
                                        GameView.returnState = nextState;
                                        nextState = 10;
                                        //记录当前战斗位置
                                        GameView.targetX = canvas.x;
                                        GameView.showMessage(display.victoryText, false);
                                        musicPlaying = true;
                                        
                                        //标记本关已通过
                                        byte cell = (byte) (bandRanges[campaignStage][0] + campaignSub);
                                        cellMarks[cell] = 2;
                                        //下一关卡
                                        byte next;
                                        // cellMarks has 29 entries, one past the last band end of
                                        // 28. Clearing cell 28 takes the else branch, which
                                        // selects index 4, one past the last band.
                                        if ((next = (byte) (cell + 1)) < cellMarks.length) {
                                            if (cellMarks[next] == 0) {
                                                cellMarks[next] = 1;
                                            }
                                            for (byte band = 0; band < bandRanges.length; band++) {
                                                // Band ranges are inclusive at both ends. Example:
                                                // clearing cell 7 makes cell 8 next, which opens
                                                // band 1 the first time only.
                                                if (next >= bandRanges[band][0] && next <= bandRanges[band][1]) {
                                                    if (enemyStatus[band] == 0) {
                                                        enemyStatus[band] = 1;
                                                        selectedIndex = band;
                                                    }
                                                    break;
                                                }
                                            }
                                        } else {
                                            if (enemyStatus[enemyStatus.length - 1] == 1) {
                                                dirty = true;
                                                selectedIndex = (byte) enemyStatus.length;
                                            }
                                        }
                                                
                                        //整段关卡全部通过
                                        for (byte band = 0; band < bandRanges.length; band++) {
                                            int allSet = 1;
                                            // A band becomes status 2 only when every cell in its
                                            // inclusive range is marked 2. This is rechecked for
                                            // all bands on each victory.
                                            for (byte cellIndex = bandRanges[band][0]; cellIndex < bandRanges[band][1] + 1; cellIndex++) {
                                                if (cellMarks[cellIndex] != 2) {
                                                    allSet = 0;
                                                    break;
                                                }
                                            }
                                            if (allSet == 1) {
                                                enemyStatus[band] = 2;
                                            }
                                        }
                                        if (channelVolumes != null) {
                                            for (byte k = 0; k < channelVolumes.length; k++) {
                                                // Each entry must be a valid cellTypes index, below
                                                // 17. Only entries still at 0 are unlocked,
                                                // highlighted and appended, so none is recorded
                                                // twice.
                                                if (cellTypes[channelVolumes[k]] == 0) {
                                                    cellTypes[channelVolumes[k]] = 1;
                                                    cellHighlights[channelVolumes[k]] = 1;
                                                    if (bitBuffer == null) {
                                                        bitBuffer = new byte[0];
                                                    }
                                                    canMove = true;
                                                    bitBuffer = Utils.append(channelVolumes[k], bitBuffer);
                                                }
                                            }
                                        }
                                        // Returning here skips the pause check and the per-frame
                                        // tail below for this frame. nextState is already 10 at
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
                            // The state it came from is kept in levelPhase.
                            if (BattleData.units[unit].active && BattleData.units[unit].state != 9 && BattleData.units[unit].right <= 64) {
                                idleTimer = 1; 
                                levelPhase = nextState;
                                nextState = 9;
                                commandStep = 0;
                                break;
                            }
                            
                        }
                    }
                }
                break;
            case 5:
                for (byte unit = 0; unit < BattleData.units.length; unit++) {
                    if (BattleData.units[unit] != null && BattleData.units[unit].active) {
                        BattleData.units[unit].targeted = false;
                        byte[] targets = {BattleData.units[unit].row};
                        // A cavalry unit below the top row also counts as standing in the row
                        // above it.
                        if (isCavalryUnit(BattleData.units[unit]) && BattleData.units[unit].row > 0) {
                            targets = Utils.append((byte) (BattleData.units[unit].row - 1), targets);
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
                                byte stepIndex;
                                // A negative level counts as level 0. Each mode has 4 levels, so
                                // levels run from 0 to 3.
                                if ((stepIndex = BattleData.hero.areaLevel) < 0) {
                                    stepIndex = 0;
                                }
                                // Cells are 32 px squares from a grid origin of (144, 57). The
                                // shift applies to the whole sum, so the far corner is (cell +
                                // size) * 32. Example: cursor (1, 2) with size 2x2 spans x
                                // 176..240 and y 121..185.
                                if (Utils.intersects(BattleData.units[unit].left,
                                        BattleData.units[unit].top - BattleData.units[unit].lift,
                                        BattleData.units[unit].right, 
                                        BattleData.units[unit].bottom - BattleData.units[unit].lift, 
                                        144 + (cursorCell[0] << 5), 
                                        57 + (cursorCell[1] << 5), 
                                        144 + (cursorCell[0] + gridSizes[mode][stepIndex][0] << 5), 
                                        57 + (cursorCell[1] + gridSizes[mode][stepIndex][1] << 5))) {
                                    for (byte dy = 0; dy < gridSizes[mode][stepIndex][1]; dy++) {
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
                                byte gridIndex;
                                if ((gridIndex = BattleData.hero.lineLevel) < 0) {
                                    gridIndex = 0;
                                }
                                byte span;
                                // Only even offsets are checked, so a line attack hits every other
                                // row from the cursor row. Example: height 3 gives span 5, testing
                                // offsets 0, 2 and 4. A height of 0 or less is raised to span 1.
                                if ((span = (byte) (2 * gridSizes[mode][gridIndex][1] - 1)) <= 0) {
                                    span = 1;
                                }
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
                        if (canvas.x <= 0) {
                            phase = 1;
                            elapsed = 0;
                            waitTicks = 0;
                            if (BattleData.hero != null) {
                                BattleData.hero.active = true;
                                BattleData.hero.startSkill(mode);
                            }
                        } else {
                            canvas.clampToBounds(-60, 0);
                        }
                        break;
                    case 1:
                        if (mode == 3) {
                            // Mode 3 loops its animation for 31 frames, while waitTicks goes from
                            // 0 to 30, before moving to phase 2.
                            if (++elapsed >= BattleData.skillFrames[1].length) {
                                elapsed = 0; //循环播放
                            }
                            if (waitTicks < 30) {
                                waitTicks++;
                            } else {
                                elapsed = 0;
                                waitTicks = 0;
                                phase = 2;
                            }
                        } else {
                            // Other modes play the animation once. elapsed reaches its length and
                            // is reset on the following frame.
                            if (elapsed < BattleData.skillFrames[0].length) {
                                elapsed++;
                            } else {
                                elapsed = 0;
                                if (mode == 0) {
                                    if (BattleData.hero != null) {
                                        // The hero is placed on the bottom edge of the cursor row.
                                        // Example: row 2 gives 57 + 3 * 32 = 153.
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
                        // Phase 2 only counts up to 4 and holds. Nothing in this method moves it
                        // on.
                        if (elapsed < 4) {
                            elapsed++;
                        }
                        break;
                    case 3:
                        if (mode == 0) {
                            if (attackFinished()) {
                                int damage = 500;
                                // The tutorial hit at stage 0, sub 2 costs nothing unless the
                                // cursor row is 2. The bonus check in phase 4 requires exactly row
                                // 2.
                                if (!bonusGiven && campaignStage == 0 && campaignSub == 2 && hitCount == 1 && cursor[1] != 2) {
                                    damage = 0;
                                }
                                BattleData.hero.depth -= damage;
                                // Depth is clamped at 0. The hero is marked state 9 before
                                // startRound, and that state is checked after it.
                                if (BattleData.hero.depth <= 0) {
                                    BattleData.hero.depth = 0;
                                    BattleData.hero.power = 0;
                                    BattleData.hero.state = 9;
                                    BattleData.hero.active = false;

                                }
                                startRound();
                                phase = 4;
                                elapsed = 0;
                                if (BattleData.hero.state == 9) {
                                    //体力为零
                                    GameView.returnState = 6;
                                    nextState = 10;
                                    GameView.targetX = canvas.x;
                                    GameView.showMessage(new String[][]{{String.valueOf(17),
                                            "\u6211\u4f53\u529b\u4e3a\u96f6\uff0c\u6682\u65f6\u64a4\u56de\u5927\u8425\uff0c\u672c\u5173\u4e2d\u4e0d\u80fd\u4f7f\u7528&*#\u952e\u7a81\u51fb\u3001&9#\u952e&\u706b\u9f99\u51fb#\u548c&7#\u952e&\u7384\u51b0\u65a9#\u4e86\u3002"}},
                                            false);
                                }
                            }
                        } else if (mode == 1) {
                            if (canvas.x != globalCounter) {
                                turnTowardTarget();
                            } else {
                                switch (repeatCount) {
                                    case 0:
                                        if (BattleData.hero != null) {
                                            byte stepIndex;
                                            if ((stepIndex = BattleData.hero.areaLevel) < 0) {
                                                stepIndex = 0;
                                            }
                                            for (byte dy = 0; dy < gridSizes[mode][stepIndex][1]; dy++) {
                                                for (byte dx = 0; dx < gridSizes[mode][stepIndex][0]; dx++) {
                                                    if (cursorCell[1] + dy >= cursorLimits[0] && cursorCell[1] + dy <= cursorLimits[1]) {
                                                        // One shot per covered cell whose row lies within
                                                        // cursorLimits, inclusive at both ends. It aims at
                                                        // the cell's centre column and the row's bottom
                                                        // edge. Example: cell (1, 2) gives x 192, y 153.
                                                        BattleData.hero.fireShot(144 + 32 * (cursorCell[0] + dx) + 16, 57 + 32 * (cursorCell[1] + 1 + dy), 0, dy % 2 == 0, (byte) Utils.random(3));
                                                    }
                                                }
                                            }
                                            // Shots are released once for the whole area, after
                                            // all of them are queued.
                                            BattleData.releaseShots();
                                            repeatCount = 1;
                                        }
                                        break;

                                    case 1:
                                        if (attackFinished()) {
                                            startRound();
                                            repeatCount = 0;
                                            phase = 4;
                                            elapsed = 0;
                                        } 
                                        break;
                                    default:
                                        
                                }
                            }
                        } else if (mode == 2) {
                            if (attackFinished()) {
                                startRound();
                                repeatCount = 0;
                                phase = 4;
                                elapsed = 0;
                            }
                        } else if (mode == 3) {
                            if (attackFinished()) {
                                startRound();
                                repeatCount = 0;
                                phase = 4;
                                elapsed = 0;
                            }
                        }
                        break;
                    case 4:
                        if (mode == 3) {
                            if (++elapsed == 1) {
                                display.player.play((byte) 1);
                            }
                            turnTowardTarget();
                            // Mode 3 leaves for state 12 only when the camera has arrived and the
                            // intro animation length has passed.
                            if (canvas.x == globalCounter && elapsed >= display.introFrames[0].length) {
                                elapsed = 0;
                                nextState = 12;
                            }
                        } else {
                            turnTowardTarget();
                            if (canvas.x == globalCounter) {
                                elapsed = 0;
                                nextState = 1;
                                
                                if (mode == 1) {
                                    // Each tutorial bonus fires at most once, because bonusGiven
                                    // blocks repeats until scrollMode 3 clears it.
                                    if (campaignStage == 0 && campaignSub == 3 && !bonusGiven && hitCount == 3) {
                                        
                                        bonusGiven = true; 
                                        GameView.returnState = nextState;
                                        nextState = 10;
                                        GameView.targetX = canvas.x;
                                        GameView.showMessage(GameView.tutorialTexts[3][3], false);
                                        EffectManager.spawnEffect((byte) 3, (byte) 0, 
                                                50, 
                                                144 + (cursor[0] << 5) + 48, 
                                                57 + (cursor[1] + 1 << 5));
                                    }
                                } else if (mode == 2) {
                                    if (campaignStage == 0 && campaignSub == 5 && !bonusGiven && hitCount == 2) {
                                        bonusGiven = true;
                                        GameView.returnState = nextState;
                                        nextState = 10;
                                        GameView.targetX = canvas.x;
                                        GameView.showMessage(GameView.tutorialTexts[5][2], false);
                                        EffectManager.spawnEffect((byte) 3, (byte) 0, 
                                                50, 
                                                144 + (cursor[0] << 5) + 48, 
                                                57 + (cursor[1] + 1 << 5));
                                    }
                                } else if (mode == 0) {
                                    if (campaignStage == 0 && campaignSub == 2 && !bonusGiven && hitCount == 1 && cursor[1] == 2) {
                                        bonusGiven = true;
                                        GameView.returnState = nextState;
                                        nextState = 10;
                                        GameView.targetX = canvas.x;
                                        GameView.showMessage(GameView.tutorialTexts[2][2], false);
                                    }
                                }
                                
                            }
                        }
                        break;
                }
                break;
            case 8:
                commandStep++;
                if (commandStep >= display.flagFrames.length) {
                    commandStep = 0;
                }
                // finished serves as the pan direction here. The view bounces between x 64 and the
                // right limit at 5 px per frame.
                if (finished) {
                    GameView.camera.clampToBounds(5, 0);
                    if (canvas.x >= canvas.originX + canvas.worldWidth - canvas.viewWidth) {
                        finished = false;
                        canvas.x = canvas.originX + canvas.worldWidth - canvas.viewWidth;
                    }
                } else {
                    GameView.camera.clampToBounds(-5, 0);
                    if (canvas.x <= 64) {
                        finished = true;
                        canvas.x = 64;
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
                        canvas.clampToBounds(-60, 0);
                        if (canvas.x < 64) {
                            canvas.x = 64;
                            GameView.scrollMode = 0;
                        }
                        break;
                    case 2:
                        //移动到目标位置
                        if (canvas.x < GameView.targetX) {
                            canvas.clampToBounds(60, 0);
                            // Reaching the right limit stops the pan without snapping to targetX.
                            if (canvas.x >= canvas.originX + canvas.worldWidth - canvas.viewWidth) {
                                GameView.scrollMode = 0;
                            } else if (canvas.x > GameView.targetX) {
                                canvas.x = GameView.targetX;
                                GameView.scrollMode = 0;
                            }
                        } else if (canvas.x > GameView.targetX) {
                            canvas.clampToBounds(-60, 0);
                            if (canvas.x < 64) {
                                canvas.x = 64;
                                GameView.scrollMode = 0;
                            } else if (canvas.x < GameView.targetX) {
                                canvas.x = GameView.targetX;
                                GameView.scrollMode = 0;
                            }
                        } else {
                            GameView.scrollMode = 0;
                        }
                        break;
                    case 3:
                        if (pendingStart) {
                            // lastIndex picks one of the delays and adds it to elapsed2. An index
                            // outside the delays adds nothing.
                            if (lastIndex >= 0 && lastIndex < delays.length) {
                                elapsed2 += delays[lastIndex];
                            }
                            GameView.scrollMode = 0;
                            pendingStart = false;
                            mode = 3;
                            resetBoard(mode);
                            globalCounter = GameView.homeX;
                        } else {
                            //移回原位后恢复之前的状态
                            if (canvas.x < GameView.homeX) {
                                canvas.clampToBounds(60, 0);
                                if (canvas.x > GameView.homeX) {
                                    canvas.x = GameView.homeX;
                                    GameView.scrollMode = 0;
                                    nextState = GameView.returnState;
                                    if (musicPlaying) {
                                        nextState = 8;
                                        musicPlaying = false;
                                    }
                                }
                            } else  if (canvas.x > GameView.homeX) {
                                canvas.clampToBounds(-60, 0);
                                if (canvas.x < GameView.homeX) {
                                    canvas.x = GameView.homeX;
                                    GameView.scrollMode = 0;
                                    nextState = GameView.returnState;
                                    if (musicPlaying) {
                                        nextState = 8;
                                        musicPlaying = false;
                                    }
                                }
                                
                            } else {
                                GameView.scrollMode = 0;
                                nextState = GameView.returnState;
                                if (musicPlaying) {
                                    nextState = 8;
                                    musicPlaying = false;
                                }
                            }
                            // This runs only once the scroll has ended, and lastKey can go from 0
                            // to 1 only once.
                            if (enabled && lastKey == 0 && GameView.scrollMode == 0 && campaignStage == 0 && campaignSub == 2) {
                                enabled = false;
                                lastKey = 1;
                            }
                        }
                        // This runs on the first frame of scrollMode 3, even while the view is
                        // still panning. Clearing bonusGiven keeps hitCount from being raised
                        // again.
                        if (bonusGiven) {
                            bonusGiven = false;
                            hitCount++;
                            cooldown = 0;
                            // A cooldown of 20 applies only if hitCount is 1 after the increment,
                            // meaning it was 0 before.
                            if (campaignStage == 0 && campaignSub == 2 && hitCount == 1) {
                                cooldown = 20;
                                hitCount = 1;
                            }
                        }
                        break;
                }
                break;

            case 11:
                if (commandStep < display.fadeFrames.length) {
                    commandStep++;
                } else {
                    commandStep = 0;
                    nextState = 1;
                    display.startBattle();
                }
                break;
            default:
        }
        // The tail also runs on the frame another state switched to 1, such as the end of the fade
        // in state 11.
        if (nextState == 1) {
            if (muted) {
                byte unit = 0;
                for (; unit < BattleData.units.length; unit++) {
                    // Only the first live unit reaching x 208 or less is considered. muted is
                    // cleared even when BattleData is not idle, so the intro message is never
                    // offered again.
                    if (BattleData.units[unit] != null && BattleData.units[unit].state != 9 && BattleData.units[unit].left <= 208) {
                        muted = false;
                        if (BattleData.isIdle()) {
                            pendingStart = true;
                            GameView.returnState = nextState;
                            nextState = 10;
                            GameView.targetX = 64;
                            GameView.showMessage(GameView.introTexts[lastIndex], true);
                        }
                        break;
                    }
                }
            }
            if (BattleData.hintDelay > 0) {
                BattleData.hintDelay--;
            }
            for (byte row = 0; row < cooldowns.length; row++) {
                for (byte col = 0; col < cooldowns[row].length; col++) {
                    if (cooldowns[row][col] > 0) {
                        cooldowns[row][col]--;
                    } else {
                        // A cell whose cooldown has run out restarts its spawn animation at -1. It
                        // must be idle (-2) or finished, and elapsed2 must have reached the cell's
                        // threshold.
                        if (bonusGrid[row][col] >= 0 && elapsed2 >= getUnitDefense(bonusGrid[row][col])) {
                            if (frameLayouts[row][col] == -2 || frameLayouts[row][col] == display.spawnFrames.length + 30) {
                                frameLayouts[row][col] = -1;
                            }
                        }
                    }
                }
            }
            // Hero command timers advance only while the hero is present and not in state 9.
            if (BattleData.hero != null && BattleData.hero.state != 9) {
                for (byte index = 0; index < commandIds.length; index++) {
                    if (commandIds[index] > 0) {
                        commandIds[index]--;
                    } else {
                        // A slot at -2 stays locked until its countdown is 0 and elapsed2 reaches
                        // its bonus base. It then loops 0 to heroFrames.length - 1 below.
                        if (hitTimes[index] == -2 && elapsed2 >= getBonusBase(index)) {
                            hitTimes[index] = -1;
                        }
                    }
                }
                for (byte index = 0; index < hitTimes.length; index++) {
                    if (hitTimes[index] >= -1) {
                        //增
                        if (hitTimes[index] < display.heroFrames.length - 1) {
                            hitTimes[index]++;
                        } else {
                            hitTimes[index] = 0;
                        }
                    }
                }
            }
            
            for (byte row = 0; row < frameLayouts.length; row++) {
                for (byte col = 0; col < frameLayouts[row].length; col++) {
                    // Spawn frames count from -1 up to spawnFrames.length + 30 and hold there.
                    // Example: 10 frames stops at 40. A value of -2 stays idle.
                    if (frameLayouts[row][col] >= -1 && frameLayouts[row][col] < display.spawnFrames.length + 30) {
                        frameLayouts[row][col]++;
                    }
                }
            }
            // Lane flags are rebuilt every frame. -1 means no unit in the lane, 0 means one is
            // visible in the view, 1 means only ones to the right of it.
            for (byte index = 0; index < eventFlags.length; index++) {
                eventFlags[index] = -1;
            }
            eventState++;
            eventState %= display.laneFrames.length;
            
            for (byte unit = 0; unit < BattleData.units.length; unit++) {
                if (BattleData.units[unit] != null && BattleData.units[unit].state != 9) {
                    byte lane = 0;
                    // Five 32 px lanes start at y 57, each open at the top edge and closed at the
                    // bottom. Example: posY 100 falls in lane 1, (89, 121]. A unit outside all
                    // lanes counts as lane 0, so eventFlags needs at least 5 entries.
                    for (byte k = 0; k < 5; k++) {
                        if (BattleData.units[unit].posY > 57 + (k << 5)
                                && BattleData.units[unit].posY <= 57 + (k + 1 << 5)) {
                            lane = k;
                            break;
                        }
                    }
                    
                    if (eventFlags[lane] == -1) {
                        if (canvas.toLocalX(BattleData.units[unit].left) < canvas.viewWidth) {
                            eventFlags[lane] = 0;
                        } else {
                            eventFlags[lane] = 1;
                        }
                    } else if (eventFlags[lane] == 1) {
                        if (canvas.toLocalX(BattleData.units[unit].left) < canvas.viewWidth) {
                            eventFlags[lane] = 0;
                        }
                    }
                }
            }
        }
    }
    
}
