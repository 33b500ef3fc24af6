package unnamed;

/**
 * Key state shared by the view and the game loop. The view's key events collect presses; poll()
 * turns them into the presses of the tick. Each key has one bit: 1 << n for the digit n, 1024 #,
 * 2048 *, 4096 up, 8192 down, 16384 left, 32768 right, 65536 left soft key, 131072 right soft
 * key, 262144 select.
 */
public final class Input {

    public static boolean resetPending;

    private static int down;
    private static int collected;
    private static int pressed;
    private static int heldTicks;

    private static int bit(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57) {
            return 1 << keyCode - 48;
        }
        switch (keyCode) {
            case 35:
                return 1024;
            case 42:
                return 2048;
            case -1:
                return 4096;
            case -2:
                return 8192;
            case -3:
                return 16384;
            case -4:
                return 32768;
            case -6:
                return 65536;
            case -7:
                return 131072;
            case -5:
                return 262144;
        }
        return 0;
    }

    public static synchronized void handleKeyPressed(int keyCode) {
        down |= bit(keyCode);
        collected |= bit(keyCode);
    }

    public static synchronized void handleKeyReleased(int keyCode) {
        down &= ~bit(keyCode);
    }

    public static synchronized void poll() {
        pressed = collected;
        collected = 0;
        // A new press restarts the hold count.
        if (down == 0 || pressed != 0) {
            heldTicks = 0;
        } else {
            heldTicks++;
        }
    }

    public static synchronized void reset() {
        resetPending = false;
        down = 0;
        collected = 0;
        pressed = 0;
        heldTicks = 0;
    }

    /** True for the tick after a key in mask went down. */
    public static boolean isPressed(int mask) {
        return (pressed & mask) != 0;
    }

    /** True while a key in mask has been down for three ticks or more. */
    public static boolean isHeld(int mask) {
        return (down & mask) != 0 && heldTicks >= 3;
    }

    public static boolean isKeyDown(int mask) {
        return (down & mask) != 0;
    }
}
