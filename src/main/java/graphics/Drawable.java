/*
 * Base for items a DrawableGroup paints; each shown subclass's draw paints nothing while the
 * visible flag is false.
 */
package graphics;

import javax.microedition.lcdui.Graphics;

public abstract class Drawable
{

    protected Drawable()
    {
    }

    public final void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public final boolean isVisible()
    {
        return visible;
    }

    abstract void draw(Graphics g);

    boolean visible;
}
