package main;

import unnamed.ByteArrays;
import unnamed.Viewport;

public final class BattleScreen {
    protected Display2 display;
    protected Viewport viewport;
    public static byte mode2;
    protected BattleData activeSlot;
    private byte[] bitBuffer;
    protected byte selectedIndex = -1;
    private boolean dirty;
    protected static boolean enabled;
    protected static byte lastKey;
    protected int turnCount;
    protected byte[][] columnOrders = {{0, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5}};
    protected byte enemyCount;
    protected byte columnSpan;
    protected byte rowSpan;
    protected byte waveIndex;
    protected byte[][] deployGrid = new byte[4][2];
    protected byte[][] reserveGrid = new byte[3][2];
    private boolean animating;
    protected byte anchorX;
    protected byte anchorY;
    private static int targetOffsetX;
    private int frameTick;
    protected byte[][] bonusGrid;
    protected int[][] cooldowns;
    protected int[][] frameLayouts;
    protected static int[] commandIds;
    protected static int[] hitTimes;
    protected static short[][] blockGrid = new short[9][5];
    protected static byte[] cursor = new byte[2];
    protected static byte[] cursor_limits = new byte[2];
    protected byte selectedSlot;
    protected static int elapsed2;
    private byte layoutVariant;
    protected static boolean muted;
    private boolean pendingStart;
    private boolean musicPlaying;
    protected static byte track;
    protected static byte campaignStage;
    protected static byte campaignSub;
    private byte[] channelVolumes;
    private byte[][] activeLayout;
    protected byte[][] activeBonus;

    /**
     * Returns true when there is no character or no shots array. Otherwise it returns false as
     * soon as any shot is busy or still has frozen > 0.
     */
    private static boolean isAllIdle() {
        if (BattleData.character == null || BattleData.character.shots == null) {
            return true;
        }
        for (byte i = 0; i < BattleData.character.shots.length; i++) {
            if (BattleData.character.shots[i].busy || BattleData.character.shots[i].frozen > 0) {
                return false;
            }
        }
        return true;
    }

    private static void startRound() {
        // A character in state 9 is left untouched. Any other state is repositioned to (153, 112),
        // marked busy and set to state 0.
        if (BattleData.character.state != 9) {
            BattleData.character.busy = true;
            BattleData.character.posY = 112;
            BattleData.character.posX = 153;
            BattleData.character.setState((byte) 0);
        }
    }

    // Moves the viewport 60 units per call toward the target offset without overshooting.
    private void scrollToTarget() {
        if (viewport.offsetX < targetOffsetX) {
            viewport.scroll(60, 0);
            if (viewport.offsetX > targetOffsetX) {
                viewport.offsetX = targetOffsetX;
                return;
            }
        } else if (viewport.offsetX > targetOffsetX) {
            viewport.scroll(-60, 0);
            if (viewport.offsetX < targetOffsetX) {
                viewport.offsetX = targetOffsetX;
            }
        }
    }

    private void resetState() {
        // Every blockGrid cell is set to -1 before a round.
        for (short row = 0; row < blockGrid.length; row++) {
            for (short col = 0; col < blockGrid[row].length; col++) {
                blockGrid[row][col] = -1;
            }
        }
        cursor[0] = 0;
        cursor[1] = 2;
        cursor_limits[0] = 0;
        cursor_limits[1] = 4;
        animating = false;
        bonusGrid = new byte[4][2];
        cooldowns = new int[4][2];
        frameLayouts = new int[4][2];
        // bonusGrid starts at -1 and frameLayouts at -2 in every cell; the packing loop below then
        // overwrites only the occupied bonusGrid cells.
        for (byte i = 0; i < bonusGrid.length; i++) {
            for (byte j = 0; j < bonusGrid[i].length; j++) {
                bonusGrid[i][j] = -1;
                frameLayouts[i][j] = -2;
            }
        }
        commandIds = new int[4];
        // -2 is the same value storeResult writes back after a command is stored.
        hitTimes = new int[]{-2, -2, -2, -2};
        selectedSlot = -1;
        anchorX = 0;
        anchorY = 0;
        byte row = 0;
        byte col = 0;
        // deployGrid and bonusGrid are both 4x2, so at most 8 entries can be packed and this
        // buffer cannot overflow.
        byte[] packed = new byte[bonusGrid.length * bonusGrid[0].length];
        byte count = 0;
        // Walks deployGrid column by column and packs every non-negative entry into bonusGrid,
        // filling rows 0-3 of a column before moving to the next. For example, entries at
        // deployGrid[0][0], [2][0] and [1][1] land in bonusGrid[0][0], [1][0] and [2][0]. Cells
        // not reached keep -1.
        for (byte colIdx = 0; colIdx < deployGrid[0].length; colIdx++) {
            for (byte rowIdx = 0; rowIdx < deployGrid.length; rowIdx++) {
                if (deployGrid[rowIdx][colIdx] >= 0) {
                    bonusGrid[row][col] = deployGrid[rowIdx][colIdx];
                    packed[count] = deployGrid[rowIdx][colIdx];
                    count++;
                    row++;
                    if (row >= bonusGrid.length) {
                        row = 0;
                        col++;
                    }
                }
            }
        }
        // itemList gets one extra slot so that it always ends with 17. With nothing deployed it is
        // just {17}.
        BattleData.itemList = new byte[count + 1];
        if (count != 0) {
            System.arraycopy(packed, 0, BattleData.itemList, 0, count);
        }
        BattleData.itemList[count] = 17;
        byte stage = campaignStage;
        byte sub = campaignSub;
        byte layoutStage = stage;
        activeLayout = null;
        activeBonus = null;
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
        byte[][][][] bonuses = {{{{0, 4, 1, 0}, {0, 3, 2, 1}, {0, 4, 3, 0}}, {{8, 2, 0, 0}, {8, 2, 2, 1}, {8, 2, 4, 0}},
                {{9, 5, 0, 0}, {9, 4, 1, 1}, {9, 4, 3, 0}, {9, 5, 4, 0}}}};
        // campaignStage must be 0-3 and campaignSub must be below that stage's entry count (8, 7,
        // 8 and 6), or this throws. Some entries are empty and produce a zero-length activeLayout,
        // which the loop below skips.
        activeLayout = layouts[layoutStage][sub];
        // bonuses only has stage 0, subs 0-2. Every other stage/sub pair leaves activeBonus null.
        if (layoutStage < bonuses.length && sub < bonuses[layoutStage].length) {
            activeBonus = bonuses[layoutStage][sub];
        }
        // activeSlot must already be set; it is never created here.
        activeSlot.slot = 0;
        if (activeLayout != null && activeLayout.length > 0) {
            for (byte i = 0; i < activeLayout.length; i++) {
                // Adds each layout's item id to itemList only if it is not already there, so ids
                // shared by several entries are appended once.
                if (activeLayout[i].length > 0 && !contains(BattleData.itemList, activeLayout[i][0])) {
                    BattleData.itemList = ByteArrays.appendItem(activeLayout[i][0], BattleData.itemList);
                }
            }
        }
        activeSlot.positions = new int[45][5];
        activeSlot.stats = new int[45][4];
        BattleData.packets_out = new int[50][6];
        // packets_in is sized from entries.length, so entries must be filled in before this reset.
        Display2.packets_in = new int[BattleData.entries.length + 50][7];
        Display2.packets_id = new int[5][2][6];
        frameTick = 0;
        byte stageNo = campaignStage;
        byte subNo = campaignSub;
        byte spawnStage = stageNo;
        // A spawnTable row holds elapsed2 first and layoutVariant second; anything after those
        // becomes channelVolumes. For example, a row of length 5 yields 3 volumes, and a row of
        // length 2 leaves channelVolumes null.
        elapsed2 = spawnTable[spawnStage][subNo][0];
        layoutVariant = (byte) spawnTable[spawnStage][subNo][1];
        channelVolumes = null;
        if (spawnTable[spawnStage][subNo].length > 2) {
            channelVolumes = new byte[spawnTable[spawnStage][subNo].length - 2];
            for (byte k = 0; k < channelVolumes.length; k++) {
                channelVolumes[k] = (byte) spawnTable[spawnStage][subNo][k + 2];
            }
        }
        muted = false;
        pendingStart = false;
        musicPlaying = false;
        enabled = false;
        lastKey = 0;
        bitBuffer = null;
        selectedIndex = -1;
        dirty = false;
        display.frameIndex = 0;
        Display2 disp = display;
        disp.contrast = 233;
        display.mode = 0;
        // These three stage/sub pairs start muted with a fixed track. The first two return early,
        // so any reset step placed after these checks would be skipped for them.
        if (campaignStage == 0 && campaignSub == 7) {
            muted = true;
            track = 0;
            return;
        }
        if (campaignStage == 1 && campaignSub == 3) {
            muted = true;
            track = 1;
            return;
        }
        if (campaignStage == 3 && campaignSub == 1) {
            muted = true;
            track = 2;
        }
    }

    /**
     * index must be 0-3 because commandIds and hitTimes both have length 4. The hit time is
     * cleared to -2 each time a new command id is stored.
     */
    private void storeResult(byte index, byte arg) {
        commandIds[index] = getSpecialValue(index, arg);
        hitTimes[index] = -2;
    }
}
