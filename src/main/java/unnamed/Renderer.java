package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws image regions on the graphics of the current paint; the view wires graphics and
 * viewport before every paint.
 */
public final class Renderer {

    public Graphics graphics;
    public Viewport viewport;

    /**
     * Draws the region in transform 0-7 on the rectangle Viewport.isVisible tests for the same
     * arguments: transforms that mirror or rotate keep (x, y) at the matching corner.
     */
    public void drawRegion(Image image, int sx, int sy, int w, int h, int transform, int x, int y) {
        int anchor;
        switch (transform) {
            case 1:
            case 6:
                anchor = Graphics.BOTTOM | Graphics.LEFT;
                break;
            case 2:
            case 5:
                anchor = Graphics.TOP | Graphics.RIGHT;
                break;
            case 3:
            case 7:
                anchor = Graphics.BOTTOM | Graphics.RIGHT;
                break;
            default:
                anchor = Graphics.TOP | Graphics.LEFT;
                break;
        }
        graphics.drawRegion(image, sx, sy, w, h, transform, x, y, anchor);
    }

    /** Draws the whole image in the given transform and anchor. */
    public void drawRegion(Image image, int x, int y, int transform, int anchor) {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}
