/*
 * Holds one battle effect's animation state. startAnimation picks the animation and sets frame 0,
 * setPosition fixes where and on which side it draws, and each draw call paints the current frame
 * through Game.drawAnimation and steps on. animationSet and sheet must be set before draw, and
 * frame must not be -1 at that point.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One queued battle effect on a Unit: data is its short[9] (see Unit.drawAndTick), tick counts up
 * from its delay, frame is the animation frame (-1 while none plays).
 */
public final class Effect {

    public Object data;
    public int tick;
    public int frame = -1;
    public AnimationSet animationSet;
    public Image sheet;
    private int animation, x, y, side;

    public final void startAnimation(int anim) {
        animation = anim;
        frame = 0;
    }

    public final void setPosition(int x, int y, int side) {
        this.x = x;
        this.y = y;
        this.side = side;
    }

    /** Draws the current frame and advances it; after the last one frame is -1. */
    public final void draw(Graphics g, int offsetX, int offsetY) {
        Game.drawAnimation(g, animationSet, sheet, animation, frame, x - offsetX, y - offsetY, side);
        // With 4 frames, the draw that shows frame 3 sets frame to -1, so the effect plays once
        // and then stops.
        if (++frame >= animationSet.frames[animation].length) {
            frame = -1;
        }
    }
}
