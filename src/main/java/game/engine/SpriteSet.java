package game.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One sheet of sprite.bin: a frame count (2 bytes), per frame its rectangle x, y, w, h and its
 * offset from the drawing point (2 bytes each, signed), then the PNG sheet.
 */
public final class SpriteSet
{
    private Image sheet;
    
    private short[] frames;
    
    public static final SpriteSet load(int index)
    {
        try
        {
            InputStream stream = GameMIDlet.openResource("/res/sprite.bin", index);
            SpriteSet set = new SpriteSet();
            int count = GameMIDlet.readShort(stream);
            set.frames = new short[count * 6];
            for (int i = 0; i < set.frames.length; i++)
            {
                set.frames[i] = (short) GameMIDlet.readShort(stream);
            }
            set.sheet = Image.createImage(stream);
            stream.close();
            return set;
        }
        catch (Exception ex)
        {
            System.out.println("Exception when load sprite: " + ex);
            return null;
        }
    }
    
    /**
     * Draws frame index at (x, y) plus its offset. A non-zero transform mirrors it around x;
     * anchor 1 puts x at the frame's right edge.
     */
    public final void drawSprite(Graphics g, int x, int y, int index, int transform, int anchor)
    {
        int f = index * 6;
        int w = frames[f + 2];
        int h = frames[f + 3];
        int dx = frames[f + 4];
        if (anchor == 1)
        {
            dx -= w;
        }
        if (transform != 0)
        {
            dx = -dx - w;
        }
        g.drawRegion(sheet, frames[f], frames[f + 1], w, h, transform != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x + dx, y + frames[f + 5], Graphics.TOP | Graphics.LEFT);
    }
}
