package game.engine;

import javax.microedition.lcdui.Graphics;

/**
 * Every sprite: position and motion in 1/1024 pixel, the point being the bottom centre of its
 * box, the profile's size.
 */
public class Screen
{
    public int type;
    public int state;
    /** Frame of the state's animation. */
    public int subState;
    /** 0x80000000 means facing left. */
    public int flags;
    
    public int posX;
    public int posY;
    public int deltaX;
    public int deltaY;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    
    public int onGround;
    public int hitTimer;
    public int flashTimer;
    public int wait;
    public int alertTimer;
    public int timer;
    /** 2 marks a monster that alertNearby may alert. */
    public int kind;
    public int priority;
    public int extent;
    public int health;
    
    public boolean burst;
    /** Hurts the player on touch. */
    public boolean collidable;
    public boolean active;
    public int slot;
    
    public GameScreen screen;
    
    protected Scene profile;
    
    public Screen(int type, Scene profile)
    {
        this.type = type;
        this.profile = profile;
    }
    
    /**
     * The top bit of v is the facing flag, the rest the state.
     */
    public final void setup(int v, int frame)
    {
        state = v & 0x7FFFFFFF;
        flags = v & 0x80000000;
        subState = frame;
    }
    
    /**
     * Script bytes: [1-4] x y in pixels, [5] facing (0 right), [6] health.
     */
    public void setData(byte[] script)
    {
        health = GameMIDlet.readValue(script, 6, 1);
        spawn(0, GameMIDlet.readValue(script, 1, 2) << 10, GameMIDlet.readValue(script, 3, 2) << 10, script[5] == 0 ? 0 : 0x80000000);
    }
    
    public void spawn(int state, int x, int y, int facing)
    {
        setup(state | facing, 0);
        posX = x;
        posY = y;
        deltaX = deltaY = velX = velY = accelX = accelY = 0;
        onGround = hitTimer = flashTimer = wait = alertTimer = timer = extent = 0;
    }
    
    public final Screen createInstance(int slot)
    {
        this.slot = slot;
        active = true;
        return this;
    }
    
    /** Frees the slot; the sprite respawns when its cell is entered again. */
    public final void deactivate()
    {
        Scene2.getInstance().clearSprite(slot);
    }
    
    /** Frees the slot for good, until the level restarts. */
    public final void remove()
    {
        Scene2.getInstance().removeSprite(slot);
    }
    
    public final boolean isDynamic()
    {
        return slot >= Scene2.dynamicStart;
    }
    
    /**
     * True when the pixel box meets the rectangle x1, y1 to x2, y2.
     */
    public final boolean overlaps(int x1, int y1, int x2, int y2)
    {
        int left = (posX >> 10) - profile.width / 2;
        int bottom = posY >> 10;
        return left < x2 && left + profile.width > x1 && bottom - profile.height < y2 && bottom > y1;
    }
    
    /** True when the two boxes meet. */
    public final boolean touches(Screen other)
    {
        int left = (posX >> 10) - profile.width / 2;
        int bottom = posY >> 10;
        return other.overlaps(left, bottom - profile.height, left + profile.width, bottom);
    }
    
    /** In view, and only every other tick while flashTimer runs. */
    public final boolean isVisible()
    {
        return screen.isInView(this) && (flashTimer == 0 || (screen.frameCounter & 1) == 0);
    }
    
    public final boolean isOffscreen()
    {
        Camera camera = Scene2.getInstance().camera;
        return !overlaps(0, 0, camera.getWidth(), camera.getHeight());
    }
    
    public void render(Graphics g, int camX, int camY)
    {
        profile.draw(g, (posX >> 10) - camX, (posY >> 10) - camY + 28, state, subState, flags != 0 ? 1 : 0, 0);
        if (profile.isLooping(state))
        {
            subState = (subState + 1) % profile.frameCount(state);
        }
    }
    
    public void move()
    {
        applyGravity();
        deltaX = velX;
        deltaY = velY;
        velX += accelX;
        velY += accelY;
        resolveLeft();
        resolveRight();
        resolveTiles();
        posX += deltaX;
        posY += deltaY;
    }
    
    public void update()
    {
    }
    
    public final void applyGravity()
    {
        if (onGround == 0)
        {
            velY += profile.gravity;
        }
    }
    
    /** True when a solid tile lies in column px anywhere from row top to bottom - 1. */
    private boolean isBlocked(int px, int top, int bottom)
    {
        Camera camera = Scene2.getInstance().camera;
        for (int y = top; y < bottom; y += Camera.TILE)
        {
            if (camera.isSolid(px, y))
            {
                return true;
            }
        }
        return camera.isSolid(px, bottom - 1);
    }
    
    /** True when a solid tile lies in row py anywhere from column left to right - 1. */
    private boolean isBlockedRow(int py, int left, int right)
    {
        Camera camera = Scene2.getInstance().camera;
        for (int x = left; x < right; x += Camera.TILE)
        {
            if (camera.isSolid(x, py))
            {
                return true;
            }
        }
        return camera.isSolid(right - 1, py);
    }
    
    public final void resolveLeft()
    {
        if (deltaX >= 0)
        {
            return;
        }
        int left = (posX >> 10) - profile.width / 2;
        int target = ((posX + deltaX) >> 10) - profile.width / 2;
        int bottom = posY >> 10;
        for (int x = left - 1; x >= target; x--)
        {
            if (isBlocked(x, bottom - profile.height, bottom))
            {
                deltaX = ((x + 1 + profile.width / 2) << 10) - posX;
                velX = 0;
                return;
            }
        }
    }
    
    public final void resolveRight()
    {
        if (deltaX <= 0)
        {
            return;
        }
        int right = (posX >> 10) - profile.width / 2 + profile.width;
        int target = ((posX + deltaX) >> 10) - profile.width / 2 + profile.width;
        int bottom = posY >> 10;
        for (int x = right; x < target; x++)
        {
            if (isBlocked(x, bottom - profile.height, bottom))
            {
                deltaX = ((x - profile.width + profile.width / 2) << 10) - posX;
                velX = 0;
                return;
            }
        }
    }
    
    /**
     * Clips deltaY at the first solid row. Landing sets onGround, stops the fall and sets burst;
     * a head hit stops the rise; nothing under the box clears onGround.
     */
    public final void resolveTiles()
    {
        int left = ((posX + deltaX) >> 10) - profile.width / 2;
        int right = left + profile.width;
        int bottom = posY >> 10;
        if (deltaY >= 0)
        {
            int target = (posY + deltaY) >> 10;
            for (int y = bottom; y <= target; y++)
            {
                if (isBlockedRow(y, left, right))
                {
                    deltaY = (y << 10) - posY;
                    onGround = 1;
                    velY = 0;
                    burst = true;
                    return;
                }
            }
        }
        else
        {
            int top = bottom - profile.height;
            int target = ((posY + deltaY) >> 10) - profile.height;
            for (int y = top - 1; y >= target; y--)
            {
                if (isBlockedRow(y, left, right))
                {
                    deltaY = ((y + 1 + profile.height) << 10) - posY;
                    velY = 0;
                    break;
                }
            }
        }
        onGround = 0;
    }
    
    /**
     * Within 88 pixels across and 60 up or down; mode 0 also needs the target on the facing side.
     */
    public final boolean canSee(Screen target, int mode)
    {
        int dx = (target.posX - posX) >> 10;
        int dy = (target.posY - posY) >> 10;
        if (Math.abs(dx) > 88 || Math.abs(dy) > 60)
        {
            return false;
        }
        return mode != 0 || (flags != 0 ? dx <= 0 : dx >= 0);
    }
    
    /** Heads for (x, y) at speed pixels per tick on each axis. */
    public final void moveTo(int x, int y, int speed)
    {
        velX = x > posX ? speed << 10 : (x < posX ? -speed << 10 : 0);
        velY = y > posY ? speed << 10 : (y < posY ? -speed << 10 : 0);
    }
    
    /** Walks toward the player at 2 pixels per tick, facing it. */
    public final void chase()
    {
        Player player = Scene2.getInstance().getPlayer();
        if (player.posX < posX)
        {
            flags = 0x80000000;
            velX = -2 << 10;
        }
        else
        {
            flags = 0;
            velX = player.posX > posX ? 2 << 10 : 0;
        }
    }
}
