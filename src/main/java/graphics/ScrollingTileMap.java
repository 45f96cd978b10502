/*
 * Shows a horizontally scrolling map of 8-pixel tiles through an off-screen buffer one tile wider
 * than the view. For a rightward move of up to 8 pixels, scrollTo shifts the buffer one tile and
 * paints the incoming right column. Any other move has renderBuffer repaint the whole buffer. draw
 * then places the buffer so the view begins scrollX - offsetX pixels into it, and tile values come
 * from a row-major byte array.
 */
package graphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollingTileMap extends Drawable
{

    public ScrollingTileMap(Image tiles, byte map[], int width, int height, int clipWidth)
    {
        viewWidth = clipWidth;
        offsetX = 0;
        // The extra 8 pixels hold the column that scrolls in next; with the default 96-pixel view
        // the buffer is 104 wide.
        bufferWidth = viewWidth + 8;
        this.tiles = tiles;
        tileData = map;
        columns = width;
        rows = height;
        bufferHeight = rows * 8;
        buffer = Image.createImage(bufferWidth, rows * 8);
        renderBuffer();
        setVisible(true);
    }

    public final void scrollTo(int x, int y)
    {
        // Example: from scrollX 0 and offsetX 0 with a 96 view, scrollTo(8) gives 8 + 96 >= 104,
        // so offsetX becomes 8 and the buffer shifts; scrollTo(5) only moves the draw offset.
        if(x <= scrollX + 8 && x >= scrollX)
        {
            scrollX = x;
            scrollY = y;
            // Once the view would run past the buffer's right edge, the buffer origin is moved one
            // tile right, as far as the buffer shifts.
            if(scrollX + viewWidth >= offsetX + bufferWidth || scrollX < offsetX)
            {
                offsetX += 8;
                shiftBuffer();
            }
        } else
        {
            scrollX = x;
            scrollY = y;
            // The buffer starts on the tile that holds scrollX.
            offsetX = scrollX - scrollX % 8;
            renderBuffer();
        }
    }

    final void draw(Graphics g)
    {
        if(visible && buffer != null)
            g.drawImage(buffer, -(scrollX - offsetX), -scrollY, Graphics.TOP | Graphics.LEFT);
    }

    private void shiftBuffer()
    {
        Graphics g = buffer.getGraphics();
        g.setClip(0, 0, viewWidth, bufferHeight);
        g.drawImage(buffer, -8, 0, Graphics.TOP | Graphics.LEFT);
        int y = 0;
        // With offsetX 8 and a 96 view this is column 13, the map column at pixel 104 that now
        // enters the buffer's last slot.
        int tileOffset = (offsetX + viewWidth) / 8;
        // At the map's right end there is no column left to fill.
        if(tileOffset >= columns)
            return;
        for(int row = 0; row < rows; row++)
        {
            int tile = tileData[tileOffset];
            // Bytes are signed, so this maps them to 0 to 255.
            if(tile < 0)
                tile = 256 + tile;
            g.setClip(viewWidth, y, 8, 8);
            // tile values 1 and 2 are solid white and black, 3 and up index the tile image
            tile -= 3;
            if(tile < 0)
            {
                if(tile == -2)
                {
                    g.setColor(255, 255, 255);
                    g.fillRect(viewWidth, y, 8, 8);
                } else
                if(tile == -1)
                {
                    g.setColor(0, 0, 0);
                    g.fillRect(viewWidth, y, 8, 8);
                }
            } else
            {
                // The tile sheet is a vertical strip of 8x8 tiles, and with the clip set, drawing
                // it raised by tile*8 shows just that tile; byte 5 shows the third tile.
                g.drawImage(tiles, viewWidth, y - tile * 8, Graphics.TOP | Graphics.LEFT);
            }
            y += 8;
            tileOffset += columns;
        }

    }

    private void renderBuffer()
    {
        int scanWidth = bufferWidth;
        int scanHeight = rows * 8;
        int x = 0;
        int y = 0;
        Graphics g = buffer.getGraphics();
        for(y = 0; y < scanHeight; y += 8)
        {
            int tileOffset = offsetX / 8 + (y / 8) * columns;
            // Clamps at the map's right edge: with 20 columns and offsetX 80, 104 + 80 > 160, so
            // only 80 pixels are drawn.
            if(scanWidth + offsetX > columns * 8)
                scanWidth = columns * 8 - offsetX;
            for(x = 0; x < scanWidth; x += 8)
            {
                g.setClip(x, y, 8, 8);
                int tile = tileData[tileOffset];
                if(tile < 0)
                    tile = 256 + tile;
                tile -= 3;
                if(tile < 0)
                {
                    if(tile == -2)
                    {
                        g.setColor(255, 255, 255);
                        g.fillRect(x, y, 8, 8);
                    } else
                    if(tile == -1)
                    {
                        g.setColor(0, 0, 0);
                        g.fillRect(x, y, 8, 8);
                    }
                } else
                {
                    g.drawImage(tiles, x, y - tile * 8, Graphics.TOP | Graphics.LEFT);
                }
                tileOffset++;
            }

        }

    }

    /**
     * Static, so it is shared by all instances and each constructor call overwrites it.
     */
    private static int viewWidth = 96;
    private int bufferWidth = 0;
    private int offsetX = 0;
    private int scrollX;
    private int scrollY;
    private Image tiles;
    private byte tileData[];
    private Image buffer;
    private int columns;
    private int rows;
    private int bufferHeight;

}
