package game.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The profile of a sprite type: its box, gravity and animations over sprite set type. anim.bin
 * entry type holds width(1) height(1) gravity(2) animation count(1), then per animation loop(1)
 * frame count(1) and the frame indexes(1 each).
 */
public final class Scene
{
    public static Scene[] sprites = new Scene[16];
    
    private static boolean[] used = new boolean[16];
    
    public int width;
    
    public int height;
    
    /** Added to velY each tick in the air, in 1/1024 pixel. */
    public int gravity;
    
    private byte[][] animations;
    
    private boolean[] loops;
    
    private SpriteSet spriteSet;
    
    public static final void preload(int type)
    {
        if (sprites[type] == null)
        {
            sprites[type] = load(type);
        }
        used[type] = true;
    }
    
    public static final Scene forType(int type)
    {
        return sprites[type];
    }
    
    public static final void begin()
    {
        for (int i = 0; i < used.length; i++)
        {
            used[i] = false;
        }
    }
    
    /**
     * Drops every profile not preloaded since begin.
     */
    public static final void end()
    {
        for (int i = 0; i < sprites.length; i++)
        {
            if (!used[i])
            {
                sprites[i] = null;
            }
        }
    }
    
    private static Scene load(int type)
    {
        try
        {
            InputStream stream = GameMIDlet.openResource("/res/anim.bin", type);
            Scene scene = new Scene();
            scene.width = stream.read();
            scene.height = stream.read();
            scene.gravity = GameMIDlet.readShort(stream);
            int count = stream.read();
            scene.animations = new byte[count][];
            scene.loops = new boolean[count];
            for (int i = 0; i < count; i++)
            {
                scene.loops[i] = stream.read() != 0;
                scene.animations[i] = new byte[stream.read()];
                stream.read(scene.animations[i]);
            }
            stream.close();
            scene.spriteSet = SpriteSet.load(type);
            return scene;
        }
        catch (Exception ex)
        {
            System.out.println("Exception when load profile: " + ex);
            return null;
        }
    }
    
    public final int frameCount(int anim)
    {
        return animations[anim].length;
    }
    
    public final boolean isLooping(int anim)
    {
        return loops[anim];
    }
    
    public final void draw(Graphics g, int x, int y, int anim, int frame, int transform, int anchor)
    {
        spriteSet.drawSprite(g, x, y, animations[anim][frame], transform, anchor);
    }
}
