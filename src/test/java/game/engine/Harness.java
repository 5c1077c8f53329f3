package game.engine;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator's headless device and drives its GameScreen frame by
 * frame: the game thread is stopped, so each frame is one paint, as the thread would ask for.
 * The start-up runs once, on the real clock, answering the sound question with the left soft key.
 */
final class Harness
{
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    
    static GameMIDlet midlet;
    static GameScreen screen;
    static Graphics g;
    /** The screens the start-up went through, and the sound slot right after the answer. */
    static List<Integer> startStates = new ArrayList<Integer>();
    static int soundAnswer;

    static GameScreen start() throws Exception
    {
        if (screen != null)
        {
            return screen;
        }
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "game.engine.GameMIDlet"});
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        for (int i = 0; i < 100 && screen == null; i++)
        {
            Thread.sleep(50);
            screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
        }
        screen.stopThread();
        g = Image.createImage(176, 208).getGraphics();
        long end = System.currentTimeMillis() + 20000;
        while (screen.screenState != 2 && System.currentTimeMillis() < end)
        {
            if (startStates.isEmpty() || startStates.get(startStates.size() - 1) != screen.screenState)
            {
                startStates.add(screen.screenState);
            }
            if (screen.screenState == 7)
            {
                press(LEFT_SOFT);
                soundAnswer = GameMIDlet.gameData[1];
            }
            frames(1);
            Thread.sleep(40);
        }
        startStates.add(screen.screenState);
        return screen;
    }

    /** The main menu as the start-up leaves it, with the cursor on 新游戏. */
    static GameScreen menu() throws Exception
    {
        start();
        screen.screenState = 2;
        screen.minOption = 1;
        screen.selectedOption = 1;
        screen.resetKeyState();
        return screen;
    }

    static void choose(int option) throws Exception
    {
        menu();
        screen.selectedOption = option;
        press(FIRE);
    }

    /** Starts stage level through 选关 and its loading screen, as a player would. */
    static Scene2 play(int level) throws Exception
    {
        start();
        GameMIDlet.gameData[6] = 8;
        choose(7);
        for (int i = 0; i < level; i++)
        {
            press(DOWN);
        }
        press(FIRE);
        frames(6);
        return Scene2.getInstance();
    }

    static Player player()
    {
        return Scene2.getInstance().getPlayer();
    }

    /**
     * Puts the player on the floor of the stage at x and lets two frames run: the first moves
     * the camera into the new cell, the second runs that cell's triggers.
     */
    static Player place(int x)
    {
        Player p = player();
        p.posX = x << 10;
        p.posY = 320 << 10;
        p.velX = p.velY = 0;
        frames(2);
        return p;
    }

    static void frames(int n)
    {
        for (int i = 0; i < n; i++)
        {
            screen.paint(g);
        }
    }

    /** Runs frames while done is false, at most limit of them. */
    static void until(java.util.function.BooleanSupplier done, int limit)
    {
        for (int i = 0; i < limit && !done.getAsBoolean(); i++)
        {
            frames(1);
        }
    }

    /** A press held for one frame. */
    static void press(int key)
    {
        hold(key, 1);
    }

    static void hold(int key, int n)
    {
        screen.keyPressed(key);
        frames(n);
        screen.keyReleased(key);
    }

    static Object field(Object owner, String name) throws Exception
    {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
