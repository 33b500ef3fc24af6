package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Base of the battle units: position, animation frame, facing, boxes, lane and status timers.
 * Frames are {left, top, right, bottom} boxes in entries 0 and 1, then pieces {shape, transform,
 * dx, dy}; shapes are {image, x, y, w, h}.
 */
public class Actor {

    public int posX;        // foot point in the world
    public int posY;
    public int posZ;        // height above the foot point
    public byte kind;
    public byte id;
    public int frameIndex;  // step in the current animation
    public int frame;       // frame drawn
    public byte heading;    // 0 up, 1 down, 2 forward, 3 back, 4-7 diagonals
    public boolean facingRight;
    public int speedX;
    public int speedY;
    public boolean active;
    public boolean hittable;
    public boolean collidable;
    public byte layer;      // lane of posY

    public Image[] images;
    public short[][] spriteShapes;     // shapes
    public short[][][] spriteFrames;     // frames

    public byte[] statusActive;
    public int[] statusTimers;

    public int left;        // body box in the world, mirrored by facing
    public int right;
    public int top;
    public int bottom;
    public int hitOffset;   // height of the hit point above the foot point

    public byte level;
    public int power;
    public int guard;
    public byte phase;
    public int minRange;    // reach from the own box edge
    public int maxRange;

    public int arcDistance;
    public int arcHeight;
    public int arcStep;
    public int arcDuration;
    public int arcStartX;
    public int arcBaseZ;
    public boolean arcReversed;

    private short[][] pieces;   // entries of the current frame

    /** Takes the entries of the current frame. */
    public final void updateFrame() {
        pieces = spriteFrames[frame];
    }

    /**
     * Body box from entry 1 around the foot point, mirrored when facing left, and the lane: lane k
     * covers y in (57 + 32k, 57 + 32(k + 1)]. The unit is hittable and collidable again; the
     * subclass clears what its state forbids.
     */
    public final void updateBounds() {
        if (facingRight) {
            left = posX + pieces[1][0];
            right = posX + pieces[1][2];
        } else {
            left = posX - pieces[1][2];
            right = posX - pieces[1][0];
        }
        top = posY + pieces[1][1];
        bottom = posY + pieces[1][3];
        layer = (byte) ((posY - 58) >> 5);
        hittable = true;
        collidable = true;
    }

    /** Draws the current frame at the foot point raised by posZ; facing left mirrors it. */
    public final void draw(Viewport viewport) {
        viewport.sprite.drawPieces(images, spriteShapes, pieces, posX, posY - posZ, !facingRight);
    }
}
