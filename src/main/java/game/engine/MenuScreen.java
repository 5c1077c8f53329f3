package game.engine;

/**
 * Types 1 and 2, the monsters: stand until they see the player or are alerted, then chase it;
 * touching one hurts. Brought to health 0 they keep a dead pose until their cell is left.
 */
public final class MenuScreen extends Screen
{
    public MenuScreen(int type, Scene profile, GameScreen owner)
    {
        super(type, profile);
        screen = owner;
        kind = 2;
    }
    
    public final void update()
    {
        collidable = health > 0;
        int next = 0;
        if (!collidable)
        {
            next = 2;
            velX = 0;
        }
        else if (alertTimer > 0 || canSee(Scene2.getInstance().getPlayer(), 0))
        {
            if (alertTimer > 0)
            {
                alertTimer--;
            }
            chase();
            next = 1;
        }
        else
        {
            velX = 0;
        }
        if (state != next)
        {
            setup(next | flags, 0);
        }
    }
}
