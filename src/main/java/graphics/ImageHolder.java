/*
 * Wraps an off-screen image that can be filled with one colour or copied onto another graphics
 * context.
 */
package graphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageHolder
{

    public ImageHolder(Image buff)
    {
        image = buff;
    }

    public final void fill(byte colour)
    {
        Graphics g = image.getGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
    }

    public final Image getImage()
    {
        return image;
    }

    public final void draw(int xOffset, int yOffset, Graphics g)
    {
        // The clip is left set to the image's rectangle after drawing, so callers that need their
        // own clip must set it again.
        g.setClip(xOffset, yOffset, image.getWidth(), image.getHeight());
        g.drawImage(image, xOffset, yOffset, Graphics.TOP | Graphics.LEFT);
    }

    private Image image;
}
