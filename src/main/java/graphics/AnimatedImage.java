/*
 * Draws one frame of a vertical sprite sheet at a position and tests whether two sprites'
 * rectangles overlap. The constructor splits the sheet's height evenly into frames and setFrame
 * picks one. draw clips to a single frame, shifts the sheet up so only that frame shows, and then
 * restores the caller's clip.
 */
package graphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedImage extends Drawable
{

    public AnimatedImage(Image sheet, int numberOfFrames)
    {
        image = sheet;
        frameWidth = image.getWidth();
        // Integer division: a 50-pixel sheet with 3 frames gives 16-pixel frames, and the last 2
        // rows are never shown.
        frameHeight = image.getHeight() / numberOfFrames;
        setHitBox(0, 0, frameWidth, frameHeight);
        setVisible(true);
    }

    public final void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public final boolean collidesWith(AnimatedImage anim)
    {
        // The comparisons are strict, so boxes that only touch at an edge don't collide.
        return anim.x + anim.hitX + anim.hitWidth > x + hitX && anim.y + anim.hitY + anim.hitHeight > y + hitY && anim.x + anim.hitX < x + hitX + hitWidth && anim.y + anim.hitY < y + hitY + hitHeight;
    }

    public final void setHitBox(int xOffset, int yOffset, int width, int height)
    {
        hitX = xOffset;
        hitY = yOffset;
        hitWidth = width;
        hitHeight = height;
    }

    public final void setFrame(int frame)
    {
        offsetY = frame * frameHeight;
    }

    final void draw(Graphics g)
    {
        if(visible)
        {
            int theClipHeight = g.getClipHeight();
            int theClipWidth = g.getClipWidth();
            int theClipX = g.getClipX();
            int theClipY = g.getClipY();
            g.setClip(x, y, frameWidth, frameHeight);
            g.drawImage(image, x, y - offsetY, Graphics.TOP | Graphics.LEFT);
            g.setClip(theClipX, theClipY, theClipWidth, theClipHeight);
        }
    }

    private Image image;
    private int frameWidth;
    private int frameHeight;
    private int offsetY;
    int x;
    int y;
    int hitX;
    int hitY;
    int hitWidth;
    int hitHeight;
}
