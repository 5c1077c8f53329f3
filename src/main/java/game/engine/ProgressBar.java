package game.engine;

/**
 * Type 13: the bar Scene2 draws at the bottom of the view, 100 when spawned (50 pixels wide);
 * the mode 3 dialogue drains it.
 */
public final class ProgressBar extends Screen
{
    public int value;
    
    public ProgressBar(int type, Scene profile, GameScreen owner)
    {
        super(type, profile);
        screen = owner;
    }
    
    public final void spawn(int state, int x, int y, int facing)
    {
        super.spawn(state, x, y, facing);
        value = 100;
        Scene2.getInstance().progressBar = this;
    }
    
    public final void advance()
    {
        value--;
    }
}
