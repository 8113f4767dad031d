/*
 * Cuts a sheet into square cells whose side is the image height and builds one animation that
 * plays every cell in order; a 100 by 20 sheet gives 5 frames, and a leftover strip narrower than
 * a cell is dropped.
 */
import javax.microedition.lcdui.Image;

/**
 * The animations of a sheet image of equal square cells in a row: frames[anim] holds the cell of
 * each frame. A sheet holds one animation, its cells from left to right.
 */
public final class AnimationSet {

    public int[][] frames;
    public int cellSize;

    public AnimationSet(Image sheet) {
        cellSize = sheet.getHeight();
        frames = new int[1][sheet.getWidth() / cellSize];
        for (int i = 0; i < frames[0].length; i++) {
            frames[0][i] = i;
        }
    }
}
