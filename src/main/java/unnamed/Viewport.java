package unnamed;

/**
 * A rectangular view with screen offset and bounds checking.
 */
public final class Viewport {

    public int offsetX;  // Screen offset for rendering
    public int offsetY;

    public int x;        // Position in pixels
    public int y;
    public int width;    // Dimensions in pixels
    public int height;

    public int boundsX;      // Movement boundaries
    private int boundsY;
    public int boundsWidth;
    private int boundsHeight;

    public Renderer sprite;

    private int left;    // Rectangle of the last placement check
    private int right;
    private int top;
    private int bottom;

    /** Convert world X to screen X. */
    public final int toScreenX(int worldX) {
        // For example, x 100, offsetX 8 and worldX 150 give 58.
        return worldX - x + offsetX;
    }

    /** Convert world Y to screen Y. */
    public final int toScreenY(int worldY) {
        return worldY - y + offsetY;
    }

    /** Set viewport position, resetting Y to 0 and clamping to bounds. */
    public final void setPosition(int targetX, int mapHeightPx) {
        this.x = targetX;
        this.y = 0;
        // With a zero delta this only pulls the new position back inside the bounds.
        clampToBounds(0, 0);
    }

    /** Reset screen offset to origin. */
    public final void resetOffset(int originX, int originY) {
        this.offsetX = 0;
        this.offsetY = 0;
    }

    /** Initialize bounds with dimension hints (currently unused). */
    public final void initBounds(int mapWidth, int mapHeight, int pixW, int pixH) {
        this.boundsX = 0;
        this.boundsY = 0;
        this.boundsWidth = 496;
        this.boundsHeight = 320;
    }

    /** Set the check rectangle from its origin and size. */
    private void setRect(int l, int t, int r, int b) {
        this.left = l;
        // The width and height arguments become far edges. For example, setRect(10, 20, 5, 8)
        // gives right 15 and bottom 28.
        this.right = l + r;
        this.top = t;
        this.bottom = t + b;
    }

    /** Checks a rectangle anchored at the given point in one of eight orientations (0-7) against the viewport. */
    public final boolean isVisible(int x, int y, int width, int pixelHeight, int orientation) {
        switch (orientation) {
            case 0:
                setRect(x, y, width, pixelHeight);
                break;
            case 1:
                // Orientation 1 extends upward from the anchor. For example, y 50 and pixelHeight
                // 10 give top 40 and bottom 50.
                setRect(x, y - pixelHeight, width, pixelHeight);
                break;
            case 2:
                setRect(x - width, y, width, pixelHeight);
                break;
            case 3:
                setRect(x - width, y - pixelHeight, width, pixelHeight);
                break;
            case 4:
                // Orientations 4-7 swap the sides, so the rectangle is pixelHeight wide and width
                // tall.
                setRect(x, y, pixelHeight, width);
                break;
            case 5:
                setRect(x - pixelHeight, y, pixelHeight, width);
                break;
            case 6:
                setRect(x, y - width, pixelHeight, width);
                break;
            case 7:
                setRect(x - pixelHeight, y - width, pixelHeight, width);
                break;
        }

        // Tests the rectangle stored by the switch above; an index outside 0-7 leaves the previous
        // call's rectangle in place.
        return Collision.overlaps(left, top, right, bottom, this.x, this.y, this.x + this.width, this.y + height);
    }

    /** Clamp position to bounds after movement delta. */
    public final void clampToBounds(int deltaX, int deltaY) {
        // Horizontal clamping
        if (x + deltaX <= boundsX) {
            x = boundsX;
        } else if (x + deltaX + width >= boundsX + boundsWidth) {
            // Keeps the right edge on the bound. For example, boundsX 0, boundsWidth 496 and width
            // 100 give x 396.
            x = boundsX + boundsWidth - width;
        } else {
            x = x + deltaX;
        }

        // Vertical clamping
        if (y + deltaY <= boundsY) {
            y = boundsY;
        } else if (y + deltaY + height >= boundsY + boundsHeight) {
            y = boundsY + boundsHeight - height;
        } else {
            y = y + deltaY;
        }
    }
}
