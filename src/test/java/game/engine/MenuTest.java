/*
 * Tests the start-up sequence and every main-menu entry through the Harness: the screen states the
 * start-up passes, cursor wrapping, the sound toggle, help and about pages, the leaderboard, load
 * and level select, and exit. Each test returns to the menu with menu or choose, and reads private
 * GameScreen fields with field.
 */
package game.engine;

import static game.engine.Harness.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class MenuTest
{
    @Test
    public void startUpShowsIntroAsksForSoundThenLogoThenMenu() throws Exception
    {
        start();
        // Start-up passes screen states 0, 7, 14 and 2 in that order, and the left soft key answer
        // leaves 1 in sound slot gameData[1].
        assertEquals(Arrays.asList(0, 7, 14, 2), startStates);
        assertEquals(1, soundAnswer);
        // A frame that throws (the logo is released by now) still lets the loop paint again.
        java.lang.reflect.Field step = GameScreen.class.getDeclaredField("stateStep");
        step.setAccessible(true);
        screen.screenState = 14;
        step.setInt(screen, 1);
        frames(1);
        // painting must be false after the failed frame, or later paints would be held up.
        assertEquals(false, field(screen, "painting"));
        // The menu state and step are put back, since every later test shares this screen.
        screen.screenState = 2;
        step.setInt(screen, 0);
    }

    @Test
    public void menuCursorWrapsAndSoundFlips() throws Exception
    {
        GameScreen s = menu();
        // From option 1, up wraps to option 8, the last, and down wraps back to 1.
        press(UP);
        assertEquals(8, s.selectedOption);
        press(DOWN);
        assertEquals(1, s.selectedOption);
        int sound = GameMIDlet.gameData[1];
        // Option 3 flips gameData[1] on each press, so two presses restore it.
        s.selectedOption = 3;
        press(FIRE);
        assertEquals(sound ^ 1, GameMIDlet.gameData[1]);
        press(FIRE);
        assertEquals(sound, GameMIDlet.gameData[1]);
    }

    @Test
    public void helpPagesWrapAndAboutReturns() throws Exception
    {
        choose(5);
        GameScreen s = screen;
        // Option 5 shows help in state 9, with 33 lines of text. Each left soft press moves
        // stateStep on by 11 lines, and after 22 it wraps to 0.
        assertEquals(9, s.screenState);
        assertEquals(33, ((String) field(s, "messageText")).split("\r\n").length);
        press(LEFT_SOFT);
        assertEquals(11, field(s, "stateStep"));
        press(LEFT_SOFT);
        assertEquals(22, field(s, "stateStep"));
        press(LEFT_SOFT);
        assertEquals(0, field(s, "stateStep"));
        press(RIGHT_SOFT);
        assertEquals(2, s.screenState);

        choose(6);
        // Option 6 shows about in state 10; its text fits on one page of at most 11 lines.
        assertEquals(10, s.screenState);
        assertTrue(((String) field(s, "messageText")).split("\r\n").length <= 11);
        press(RIGHT_SOFT);
        assertEquals(2, s.screenState);
    }

    @Test
    public void leaderboardShowsAndReturns() throws Exception
    {
        choose(4);
        // Option 4 shows the leaderboard in state 12, and right soft goes back to the menu.
        assertEquals(12, screen.screenState);
        frames(1);
        press(RIGHT_SOFT);
        assertEquals(2, screen.screenState);
    }

    @Test
    public void loadAndLevelSelectWithNothingSaved() throws Exception
    {
        // With gameData[6] set to -1, load (option 2) shows state 16, and level select (option 7)
        // shows state 11, where fire does nothing. The byte is restored afterwards because the
        // data is shared.
        byte saved = GameMIDlet.gameData[6];
        GameMIDlet.gameData[6] = -1;
        choose(2);
        assertEquals(16, screen.screenState);
        press(RIGHT_SOFT);
        assertEquals(2, screen.screenState);
        choose(7);
        assertEquals(11, screen.screenState);
        press(FIRE);
        assertEquals(11, screen.screenState);
        press(RIGHT_SOFT);
        assertEquals(2, screen.screenState);
        GameMIDlet.gameData[6] = saved;
    }

    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        menu();
        screen.selectedOption = 8;
        // keyPressed does not paint a frame, so activateMenuItem is called directly. It returns
        // true for option 8, and the emulator's current MIDlet is then a different one.
        screen.keyPressed(FIRE);
        assertTrue(screen.activateMenuItem());
        assertNotSame(midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
