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

    /**
     * Draws the pieces of one frame (entries from 2 on: {shape row, transform, dx, dy}) at the world
     * point (x, y); mirrored flips each piece about x. Pieces outside the viewport are skipped.
     */
    public void drawPieces(Image[] images, short[][] shapes, short[][] pieces, int x, int y, boolean mirrored) {
        for (int i = 2; i < pieces.length; i++) {
            short[] shape = shapes[pieces[i][0]];
            int transform = pieces[i][1];
            int px = x + pieces[i][2];
            if (mirrored) {
                px = x - pieces[i][2];
                if (transform < 4) {
                    transform ^= 2;
                } else {
                    transform ^= 1;
                }
            }
            if (viewport.isVisible(px, y + pieces[i][3], shape[3], shape[4], transform)) {
                drawRegion(images[shape[0]], shape[1], shape[2], shape[3], shape[4],
                        transform, viewport.toScreenX(px), viewport.toScreenY(y + pieces[i][3]));
            }
        }
    }

    /** Draws the whole image in the given transform and anchor. */
    public void drawRegion(Image image, int x, int y, int transform, int anchor) {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}
