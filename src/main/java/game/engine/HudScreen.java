package game.engine;

/**
 * Type 3, the shots. State 6 is an enemy's burst and hurts the player; other states are the
 * player's and cost the first other sprite with health they meet 1 health. A shot ends out of
 * view or at a wall.
 */
public final class HudScreen extends Screen
{
    public HudScreen(int type, Scene profile, GameScreen owner)
    {
        super(type, profile);
        screen = owner;
    }
    
    /** Flies forward from (x, y), 8 pixels per tick. */
    public final void launch(int state, int x, int y, int flags)
    {
        spawn(state, x, y, flags);
        velX = flags != 0 ? -8 << 10 : 8 << 10;
        collidable = state == 6;
    }
    
    public final void update()
    {
        if (velX == 0 || !screen.isInView(this))
        {
            deactivate();
            return;
        }
        if (state == 6)
        {
            return;
        }
        Player player = Scene2.getInstance().getPlayer();
        for (int i = 0; i < Scene2.activeSprites.length; i++)
        {
            Screen o = Scene2.activeSprites[i];
            if (o != null && o != this && o != player && o.active && o.health > 0 && touches(o))
            {
                player.hit(o, 1);
                deactivate();
                return;
            }
        }
    }
}
