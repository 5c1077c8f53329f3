/*
 * Scenery sprite for types 6 and 15, using the base Screen behaviour.
 */
package game.engine;

/**
 * Types 6 and 15: scenery.
 */
public final class PanelScreen extends Screen
{
    public PanelScreen(int type, Scene profile, GameScreen owner)
    {
        super(type, profile);
        screen = owner;
    }
}
