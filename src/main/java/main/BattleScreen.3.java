package main;

public final class BattleScreen
{
    
    protected Display2 display;

    
    /**
     * Holds 0 to 59, stepped by advanceTickCounter.
     */
    public static byte mode2;

    
    protected byte selectedIndex = -1;

    
    private int cameraX;

    
    protected boolean animating;

    
    protected int cursorStep;

    
    protected byte animStep;

    
    protected byte bulletCount;

    
    protected byte bulletSpeed;

    
    protected byte blinkTimer2;

    
    /**
     * Indexed [mode][level][0 or 1]; index 1 is the block's height in rows, which the cursor code
     * uses as its span.
     */
    protected static short[][][] gridSizes =
        {
            {
                { 11, 1 }, { 11, 1 }, { 11, 1 }, { 11, 1 }
            }, {
                { 2, 2 }, { 3, 2 }, { 2, 3 }, { 3, 3 }
            },
            {
                { 11, 1 }, { 11, 1 }, { 11, 2 }, { 11, 3 }
            }
        };

    
    protected static byte mode;

    
    private static int globalCounter;

    
    public static byte nextState;

    
    protected static byte phase;

    
    protected static int elapsed;

    
    /**
     * Nine outer entries of five rows each, addressed as [cursor[0]][cursor[1]]; -1 marks a
     * cleared cell.
     */
    protected static short[][] blockGrid = new short[9][5];

    
    protected static byte[] cursor = new byte[2];

    
    /**
     * Start row of the highlighted span; in modes 1 and 2 it can sit above cursor[1] so a tall
     * block stays inside cursorLimits.
     */
    protected static byte[] cursorCell = new byte[2];

    // cursorLimits[0] - lowest line at which the cursor can appear, cursorLimits[1] -
    // highest line at which the cursor can appear
    protected static byte[] cursorLimits = new byte[2];

    
    protected static int elapsed2;

    
    /**
     * Copies cursor into cursorCell, then in modes 1 and 2 pulls the start row up so a multi-row
     * block does not run past cursorLimits[1]. Any other mode leaves cursorCell[1] unchanged.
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

                byte level = World.player.blockLevel;

                if (level < 0)
                {

                    level = 0;

                }

                cursorCell[1] = cursor[1];

                // Shifts the start back so the block's last row lands on cursorLimits[1]. Example:
                // height 3, limit 4, cursor 3 gives 5 > 4, so cursorCell[1] becomes 2.
                if (cursor[1] + gridSizes[mode][level][1] - 1 > cursorLimits[1])
                {

                    cursorCell[1] = (byte) (cursorLimits[1] + 1 - gridSizes[mode][level][1]);

                }

                break;

            }

            case 2:
            {

                byte level = World.player.spreadLevel;

                if (level < 0)
                {

                    level = 0;

                }

                // Span in rows is twice the level's row count minus one. Example: level 2 has 2
                // rows, giving 3. The level index must be at most 3, since gridSizes has four
                // entries per mode.
                byte gcs = (byte) ((gridSizes[mode][level][1] * 2) - 1);

                if (gcs <= 0)
                {

                    gcs = 1;

                }

                cursorCell[1] = cursor[1];

                if ((gcs != 1) && (cursor[1] + gcs - 1 > cursorLimits[1]))
                {

                    cursorCell[1] = (byte) (cursorLimits[1] + 1 - gcs);

                }

                break;

            }

        }

    }

    
    private void handleCursorInput()
    {
        // The else-if chain handles at most one key per call; an earlier test wins when several
        // match.
        if (unnamed.Keys.isPressed(262176))
        {
            resetBoard(mode);
        }
        else if (unnamed.Keys.isPressed(131072))
        {
            nextState = 1;
        }
        else if (unnamed.Keys.isPressed(4100) || unnamed.Keys.isHeld(4100))
        {
            switch (mode)
            {

                case 0:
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

                    byte level = World.player.spreadLevel;

                    if (level < 0)
                    {

                        level = 0;

                    }

                    byte gcs = (byte) ((gridSizes[mode][level][1] * 2) - 1);

                    if (gcs <= 0)
                    {
                        gcs = 1;
                    }

                    if (gcs == 1)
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

                        // With a span wider than one row, cursorCell[1] may step to
                        // cursorLimits[0]-1, one row past the lowest line; cursor[1] then stays
                        // where it was, because the check below fails.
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
        else if (unnamed.Keys.isPressed(8448) || unnamed.Keys.isHeld(8448))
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

                    byte level = World.player.blockLevel;

                    if (level < 0)
                    {
                        level = 0;
                    }

                    // cursorCell[1] only moves when the whole block still fits, and cursor[1]
                    // follows separately, so the two can differ by up to the block height minus
                    // one.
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

                    byte level = World.player.spreadLevel;

                    if (level < 0)
                    {

                        level = 0;

                    }

                    byte gcs = (byte) ((gridSizes[mode][level][1] * 2) - 1);

                    if (gcs <= 0)
                    {

                        gcs = 1;

                    }

                    if (gcs == 1)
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
                        // The span covers rows cursorCell[1] to cursorCell[1]+gcs-1, so this test
                        // keeps its last row inside the grid and the next keeps it at or above
                        // cursorLimits[1]. Example: gcs 3, limit 4 allows a start of 2 at most.
                        if (cursorCell[1] + gcs < blockGrid[cursorCell[0]].length + 1)
                        {
                            if (cursorCell[1] + gcs <= cursorLimits[1] + 1)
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
        else if (unnamed.Keys.isPressed(16400) || unnamed.Keys.isHeld(16400))
        {

            if (cursorCell[0] > 0)
            {
                            cursorCell[0]--;
                // After the decrement, a dialog starts only for indices below length-2. Example:
                // moving from 8 to 7 shows none, and moving from 7 to 6 shows one.
                if (cursorCell[0] < blockGrid.length - 2)
                {
                    startDialog(false);
                }
            }
            // Assigned even when no move happened, so cursor[0] and cursorCell[0] always agree
            // after this key.
            cursor[0] = cursorCell[0];

        }
        else if (unnamed.Keys.isPressed(32832) || unnamed.Keys.isHeld(32832))
        {
            if (cursorCell[0] < blockGrid.length - 1)
            {
                            cursorCell[0]++;
                startDialog(true);
            }
            cursor[0] = cursorCell[0];
        }
    }

    
    protected final void resetBoard(byte currentMode)
    {
        World.player.controller.phase = 0;
        World.player.x = 112;
        World.player.y = 0x99;
        
        nextState = 6;

        // The current clock tick is saved so later timing can count from this reset.
        globalCounter = Display2.clock.ticks;
        phase = 0;
        elapsed = 0;
        // Only modes 1 and 2 adjust elapsed2 and store a result, each with its own level; modes 0,
        // 3 and any other value skip scoring.
        if (currentMode != 3)
        {
            if (currentMode == 1)
            {

                elapsed2 -= getBonusBase(currentMode);

                storeResult(currentMode, World.player.blockLevel);

            }
            else if (currentMode == 2)
            {

                elapsed2 -= getBonusBase(currentMode);

                storeResult(currentMode, World.player.spreadLevel);
            }

        }

        // freeze every entity and its shots
        for (byte i = 0; i < World.structures.length; i++)
        {
            if (World.structures[i] != null)
            {

                World.structures[i].frozen = true;
                World.structures[i].moving = false;

                if (World.structures[i].shots != null)
                {
                    for (byte j = 0; j < World.structures[i].shots.length; j++)
                    {
                        // Every entry of a non-null shots array must be non-null, or this loop
                        // throws.
                        World.structures[i].shots[j].animState = true;
                    }
                }
            }
        }

        for (byte i = 0; i < World.units.length; i++)
        {
            // the player is left as is

            if ((World.units[i] != null) && !World.units[i].equals(World.player))
            {
                World.units[i].frozen = true;
                World.units[i].moving = false;

                if (World.units[i].shots != null)
                {
                    for (byte j = 0; j < World.units[i].shots.length; j++)
                    {
                        World.units[i].shots[j].animState = true;
                    }
                }
            }
        }
    }

    
    private static void removeBlockAtCursor()
    {
        if (unnamed.Keys.isPressed(327712))
        {
            // clear every cell of the cursor's line that holds the selected block
            short block = blockGrid[cursor[0]][cursor[1]];

            for (short i = 0; i < blockGrid.length; i++)
            {
                if (blockGrid[i][cursor[1]] == block)
                {
                    blockGrid[i][cursor[1]] = -1;
                }
            }

            World.units[block].placed = false;
            World.units[block].state = 0x9;

            nextState = 1;

        }
        else if (unnamed.Keys.isPressed(131072))
        {
            nextState = 1;
        }

    }

    
    /**
     * Moves cursor alone with no span, within cursorLimits and the grid bounds; left and right
     * steps use the same dialog rule as handleCursorInput.
     */
    private void moveCursor()
    {

        if (unnamed.Keys.isPressed(4100) || unnamed.Keys.isHeld(4100))
        {

            if (cursor[1] > 0)
            {
                if (cursor[1] - 1 >= cursorLimits[0])
                {
                                cursor[1]--;
                }
            }

        }
        else if (unnamed.Keys.isPressed(8448) || unnamed.Keys.isHeld(8448))
        {

            if (cursor[1] < (blockGrid[cursor[0]].length - 1))
            {
                if (cursor[1] + 1 <= cursorLimits[1])
                {
                                cursor[1]++;
                }
            }
        }
        else if (unnamed.Keys.isPressed(16400) || unnamed.Keys.isHeld(16400))
        {
            if (cursor[0] > 0)
            {

                            cursor[0]--;
                if (cursor[0] < blockGrid.length - 2)
                {
                    startDialog(false);
                }
            }
        }
        else if (unnamed.Keys.isPressed(32832) || unnamed.Keys.isHeld(32832))
        {

            if (cursor[0] < blockGrid.length - 1)
            {

                            cursor[0]++;
                startDialog(true);

            }
        }
    }

    //========================================================================
    protected static void advanceTickCounter()
    {
        // count up, wrapping back to 0 after 59
        if (++mode2 > 59)
        {
            mode2 = 0;
        }
    }
}
