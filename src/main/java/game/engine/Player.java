/*
 * The player sprite. Each update counts down its hit and flash timers. It then either plays out
 * death state 14 or turns the key state into movement, a jump, a shot or a bomb. After that it
 * picks its state, takes damage from collidable sprites it touches, and checks for death or the
 * exit. hit also credits kills and score to the player when its shots land.
 */
package game.engine;

public final class Player extends Screen
{
    public int score;
    /**
     * Set to 3 at level start; only a death that leaves it below 0 ends the game, so the fourth
     * death is the last.
     */
    public int lives;
    public int bombs;
    public int kills;
    public int bonus;
    /** Set by a type 7 enemy that catches the player. */
    public boolean caught;
    
    public Player(int type, Scene profile, GameScreen owner)
    {
        super(type, profile);
        screen = owner;
    }
    
    /**
     * Level start: health, bonus and score come from data slots 2, 3 and 4.
     */
    public final void setData(byte[] script)
    {
        // The base call spawns at the script position and facing; the script's health is then
        // overwritten by slot 2.
        super.setData(script);
        health = GameMIDlet.getData(2);
        bonus = GameMIDlet.getData(3);
        score = GameMIDlet.getData(4);
        lives = 3;
        bombs = 3;
        kills = 0;
        caught = false;
    }
    
    /** Dies at once, as when caught. */
    public final void kill()
    {
        // The guard keeps a repeat call during the dying animation from costing another life.
        if (state != 14)
        {
            setup(14 | flags, 0);
            velX = 0;
            lives--;
            Scene2.getInstance().needsRedraw = true;
        }
    }
    
    /**
     * Costs a sprite damage health; bringing it to 0 is a kill worth 100, and an Enemy then
     * leaves.
     */
    public final void hit(Screen target, int damage)
    {
        // Shots and bombs call this only on targets with health above 0, so each such target
        // yields one kill.
        target.health -= damage;
        if (target.health <= 0)
        {
            kills++;
            score += 100;
            Scene2.getInstance().needsRedraw = true;
            if (target instanceof Enemy)
            {
                target.deactivate();
            }
        }
    }
    
    public final void update()
    {
        Scene2 scene = Scene2.getInstance();
        if (hitTimer > 0)
        {
            hitTimer--;
        }
        if (flashTimer > 0)
        {
            flashTimer--;
        }
        if (state == 14)
        {
            // The dying animation plays once; then either the game is over or the bonus triggers
            // are rearmed and the fade puts the player back on the checkpoint.
            if (subState < profile.frameCount(14) - 1)
            {
                // Advances one frame per update until the last frame of animation 14 is reached.
                subState++;
            }
            else if (lives < 0)
            {
                screen.screenState = 6;
            }
            else
            {
                health = 10;
                caught = false;
                scene.clearTriggers();
                scene.state = 1;
                scene.needsRedraw = true;
            }
            return;
        }
        
        int key = screen.getKeyState();
        // Speed is zeroed every tick, so the player moves only while a direction key is held.
        velX = 0;
        if (key == 1)
        {
            velX = -4 << 10;
            flags = 0x80000000;
        }
        else if (key == 2)
        {
            velX = 4 << 10;
            flags = 0;
        }
        else if (key == 4)
        {
            if (onGround != 0)
            {
                velY = -12 << 10;
                onGround = 0;
            }
            // Clearing the key makes jump, shot and bomb act once per press, while the move keys
            // keep acting as long as they are held.
            screen.resetKeyState();
        }
        else if (key == 16)
        {
            // A null result means no sprite could be spawned, and no shot is fired.
            HudScreen shot = (HudScreen) scene.spawnSprite(3, -1);
            if (shot != null)
            {
                // posY is the feet, so the shot leaves from half the height above them; a height
                // of 32 gives 16 << 10 units up.
                shot.launch(0, posX, posY - (profile.height / 2 << 10), flags);
            }
            screen.resetKeyState();
        }
        else if (key == 256)
        {
            if (bombs > 0)
            {
                bombs--;
                scene.needsRedraw = true;
                for (int i = 0; i < Scene2.activeSprites.length; i++)
                {
                    Screen o = Scene2.activeSprites[i];
                    if (o != null && o != this && o.health > 0 && screen.isInView(o))
                    {
                        // Damage equal to its health takes every other in-view sprite to 0, so
                        // each one counts as a kill.
                        hit(o, o.health);
                    }
                }
            }
            screen.resetKeyState();
        }
        // State 0 when still, 1 when moving, 2 whenever airborne; setup runs only on a change, so
        // a running animation is not restarted.
        int next = velX == 0 ? 0 : 1;
        if (onGround == 0)
        {
            next = 2;
        }
        if (state != next)
        {
            setup(next | flags, 0);
        }
        
        for (int i = 0; i < Scene2.activeSprites.length; i++)
        {
            Screen o = Scene2.activeSprites[i];
            // A hit sets hitTimer to 10, so later sprites in the same tick do no damage, and at
            // most 1 health is lost per 10 ticks.
            if (o != null && o.active && o.collidable && touches(o) && hitTimer == 0)
            {
                health--;
                hitTimer = flashTimer = 10;
                scene.needsRedraw = true;
            }
        }
        
        Camera camera = scene.camera;
        // The second test is true once the box's top is below the map's bottom, since space below
        // the map is never solid.
        if (health <= 0 || (posY >> 10) - profile.height > camera.getHeight())
        {
            kill();
        }
        else if (scene.isLockOpen() && (posX >> 10) + profile.width / 2 >= camera.getWidth())
        {
            velX = 0;
            screen.screenState = 13;
        }
    }
}
