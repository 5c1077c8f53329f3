package game.engine;

/**
 * Type 11: idle until a type-1 trigger gives it velX and extent, then flies, free of gravity and
 * tiles, until it has covered extent. The player touching it gains a bonus and 100 points.
 */
public final class BonusScreen extends Screen
{
    public BonusScreen(int type, Scene profile, GameScreen owner)
    {
        super(type, profile);
        screen = owner;
    }
    
    public final void move()
    {
        int step = Math.min(Math.abs(velX), extent);
        posX += velX < 0 ? -step : step;
        extent -= step;
        if (extent == 0)
        {
            velX = 0;
        }
    }
    
    public final void update()
    {
        Player player = Scene2.getInstance().getPlayer();
        if (player.state != 14 && touches(player))
        {
            player.bonus++;
            player.score += 100;
            Scene2.getInstance().needsRedraw = true;
            deactivate();
        }
    }
}
