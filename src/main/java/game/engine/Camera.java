package game.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tile map of a level and the view over it. map.bin entry n holds columns(2) rows(2), one
 * byte a tile row by row (0 empty, else solid and drawn as tile sheet frame value - 1), then the
 * PNG tile sheet, 16-pixel tiles side by side.
 */
public final class Camera
{
    public static final int TILE = 16;
    
    private int viewW;
    
    private int viewH;
    
    /** Index 0 the primary map, 1 the background layer of a version 2 stage. */
    private byte[][] tiles = new byte[2][];
    
    private int[] columns = new int[2];
    
    private Image[] sheets = new Image[2];
    
    private int rows;
    
    private int x;
    
    private int y;
    
    private Image buffer;
    
    private boolean dirty = true;
    
    public Camera(int viewW, int viewH)
    {
        this.viewW = viewW;
        this.viewH = viewH;
    }
    
    public final void setup(int primary, int secondary, int version) throws java.io.IOException
    {
        rows = load(0, primary);
        if (version == 2)
        {
            load(1, secondary);
        }
        buffer = Image.createImage(viewW, viewH);
        dirty = true;
    }
    
    private int load(int layer, int index) throws java.io.IOException
    {
        InputStream stream = GameMIDlet.openResource("/res/map.bin", index);
        columns[layer] = GameMIDlet.readShort(stream);
        int rowCount = GameMIDlet.readShort(stream);
        tiles[layer] = new byte[columns[layer] * rowCount];
        stream.read(tiles[layer]);
        sheets[layer] = Image.createImage(stream);
        stream.close();
        return rowCount;
    }
    
    public final int getWidth()
    {
        return columns[0] * TILE;
    }
    
    public final int getHeight()
    {
        return rows * TILE;
    }
    
    /**
     * Pixels outside the map are solid left and right of it and empty above and below it.
     */
    public final boolean isSolid(int px, int py)
    {
        if (px < 0 || px >= getWidth())
        {
            return true;
        }
        if (py < 0 || py >= getHeight())
        {
            return false;
        }
        return tiles[0][(py / TILE) * columns[0] + px / TILE] != 0;
    }
    
    public final void setPosition(int x, int y)
    {
        if (x != this.x || y != this.y)
        {
            this.x = x;
            this.y = y;
            dirty = true;
        }
    }
    
    public final void reset()
    {
        dirty = true;
    }
    
    /**
     * Draws the view at screen (0, 28), under the 28-row HUD.
     */
    public final void drawLayers(Graphics g)
    {
        if (dirty)
        {
            Graphics bg = buffer.getGraphics();
            bg.setColor(0x102040);
            bg.fillRect(0, 0, viewW, viewH);
            for (int layer = 1; layer >= 0; layer--)
            {
                if (tiles[layer] != null)
                {
                    drawLayer(bg, layer);
                }
            }
            dirty = false;
        }
        g.setClip(0, 28, viewW, viewH);
        g.drawImage(buffer, 0, 28, Graphics.TOP | Graphics.LEFT);
    }
    
    private void drawLayer(Graphics g, int layer)
    {
        int cols = columns[layer];
        int rowCount = tiles[layer].length / cols;
        for (int row = Math.max(y / TILE, 0); row < rowCount && row * TILE < y + viewH; row++)
        {
            for (int col = Math.max(x / TILE, 0); col < cols && col * TILE < x + viewW; col++)
            {
                int tile = tiles[layer][row * cols + col] & 0xFF;
                if (tile != 0)
                {
                    g.drawRegion(sheets[layer], (tile - 1) * TILE, 0, TILE, TILE, 0, col * TILE - x, row * TILE - y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
    
    public final void release()
    {
        tiles[0] = tiles[1] = null;
        sheets[0] = sheets[1] = null;
        buffer = null;
    }
}
