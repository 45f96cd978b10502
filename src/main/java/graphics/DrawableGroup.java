/*
 * Keeps an ordered list of drawables and paints them, in insertion order, onto an image whose
 * graphics origin is moved by the given offset.
 */
package graphics;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DrawableGroup
{

    public DrawableGroup()
    {
        children = new Vector();
    }

    public final void add(Drawable object)
    {
        children.addElement(object);
    }

    public final void remove(Drawable object)
    {
        children.removeElement(object);
    }

    public final void drawTo(Image image, int x, int y)
    {
        Graphics g = image.getGraphics();
        g.translate(x, y);
        Drawable d = null;
        // The loop update runs after the body assigns d, so d is never drawn while null, and an
        // empty list draws nothing.
        for(Enumeration e = children.elements(); e.hasMoreElements(); d.draw(g))
            d = (Drawable)e.nextElement();

    }

    public final void draw(ImageHolder d, int x, int y)
    {
        drawTo(d.getImage(), x, y);
    }

    private Vector children;
}
