package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Static helpers: image and table loaders, random numbers, byte-array append, rectangle overlap
 * and memory release. Tables are big-endian: a .mou file holds rows * cols shorts, a .fl file
 * one unsigned byte per frame (its row count), a .frm file every frame's rows of cols shorts.
 */
public final class Collision {

    private static Random random = new Random();

    /** Loads an image resource; prints the error and returns null when it cannot be read. */
    public static Image loadSingleImage(String path) {
        try {
            return Image.createImage(Collision.class.getResourceAsStream(path));
        } catch (Exception e) {
            System.out.println(path);
            e.printStackTrace();
        }
        return null;
    }

    /** size is the file's byte size; it is not needed to read the image. */
    public static Image loadImage(String path, int size) {
        return loadSingleImage(path);
    }

    /** Loads prefix/0.png to prefix/(count - 1).png. */
    public static Image[] loadImages(String prefix, int count) {
        Image[] images = new Image[count];
        for (int i = 0; i < count; i++) {
            images[i] = loadSingleImage(new StringBuffer().append(prefix).append("/").append(i).append(".png").toString());
        }
        return images;
    }

    public static Image[] loadImages(String prefix, int count, int[] sizes) {
        return loadImages(prefix, count);
    }

    /** Reads rows * cols shorts. */
    public static short[][] loadTable(int rows, int cols, String path) {
        short[][] table = new short[rows][cols];
        DataInputStream in = null;
        try {
            in = new DataInputStream(Collision.class.getResourceAsStream(path));
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    table[r][c] = in.readShort();
                }
            }
        } catch (Exception e) {
            System.out.println(path);
            e.printStackTrace();
        }
        close(in);
        return table;
    }

    /** Reads each frame's row count from fl, then the frames' rows of cols shorts from frm. */
    public static short[][][] loadFrameTable(int frames, int cols, String fl, String frm) {
        short[][][] table = new short[frames][0][];
        DataInputStream counts = null;
        DataInputStream in = null;
        try {
            counts = new DataInputStream(Collision.class.getResourceAsStream(fl));
            for (int f = 0; f < frames; f++) {
                table[f] = new short[counts.readUnsignedByte()][cols];
            }
            in = new DataInputStream(Collision.class.getResourceAsStream(frm));
            for (int f = 0; f < frames; f++) {
                for (int r = 0; r < table[f].length; r++) {
                    for (int c = 0; c < cols; c++) {
                        table[f][r][c] = in.readShort();
                    }
                }
            }
        } catch (Exception e) {
            System.out.println(fl);
            e.printStackTrace();
        }
        close(counts);
        close(in);
        return table;
    }

    private static void close(DataInputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /** 0 to n - 1. */
    public static int random(int n) {
        return random.nextInt(n);
    }

    /** lo to hi, both included. */
    public static int randomRange(int lo, int hi) {
        return lo + random(hi - lo + 1);
    }

    /** Returns a new array: array followed by b. */
    public static byte[] append(byte b, byte[] array) {
        byte[] result = new byte[array.length + 1];
        System.arraycopy(array, 0, result, 0, array.length);
        result[array.length] = b;
        return result;
    }

    /** Rectangles given as left, top, right, bottom. */
    public static boolean overlaps(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2) {
        return l1 < r2 && l2 < r1 && t1 < b2 && t2 < b1;
    }

    public static int midpoint(int a, int b) {
        return (a + b) / 2;
    }

    public static void releaseImages() {
        System.gc();
    }
}
