package game.engine;

/**
 * Types 5, 9 and 10: scenery. Type 5 is the lock; Scene2 picks its frame through subState and
 * frame 7 means open.
 */
public final class EffectScreen extends Screen
{
    public EffectScreen(int type, Scene profile, GameScreen owner)
    {
        super(type, profile);
        screen = owner;
    }
}
