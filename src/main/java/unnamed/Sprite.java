package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Base of the shots: position and height, motion state, the owner's values it carries, and the
 * current frame of the owner's image set (same frame layout as Actor).
 */
public class Sprite {

    public int x;           // foot point in the world
    public int y;
    public int height;      // height above the foot point
    public boolean movesRight;
    public byte kind;
    public byte id;
    public short[][] spriteShapes;           // shapes
    public short[][][] spriteFrames;   // frames
    public Image[] images;
    public int arcSpan;
    public int direction;
    public int frameIndex;
    public int frame;
    public boolean animating;
    public int speedX;
    public int speedY;
    public int backX;
    public int frontX;
    public int flightStep;
    public int startX;
    public int startHeight;
    public int stepCount;
    public int arcDistance;
    public int arcHeight;
    public boolean stopAtEdge;

    public byte attackType;     // copied from the owner
    public byte skillType;
    public byte level;
    public int power;
    public int guard;

    public byte layer;      // lane of y, as Actor

    private short[][] pieces;   // entries of the current frame

    /** Takes the entries of the current frame. */
    public final void refreshFrame() {
        pieces = spriteFrames[frame];
    }

    /**
     * Lane of the foot point: lane k covers y in (57 + 32k, 57 + 32(k + 1)]. backX and frontX are
     * the back and front edges of the frame's box (entry 1) in the direction of flight; with them
     * known, the hero's shots end at the stage's edge (stopAtEdge) rather than at their start off it.
     */
    public final void refreshBounds() {
        layer = (byte) ((y - 58) >> 5);
        if (movesRight) {
            backX = x + pieces[1][0];
            frontX = x + pieces[1][2];
        } else {
            backX = x - pieces[1][0];
            frontX = x - pieces[1][2];
        }
        stopAtEdge = true;
    }

    /** Draws the current frame at the foot point raised by height; moving left mirrors it. */
    public final void draw(Viewport viewport) {
        viewport.sprite.drawPieces(images, spriteShapes, pieces, x, y - height, !movesRight);
    }
}
