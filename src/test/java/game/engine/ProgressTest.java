/*
 * Tests lives and checkpoints, game over and the leaderboard, finishing levels, saving and
 * loading, and the data slots in GameMIDlet.gameData. Tests write straight into the shared slots:
 * scores in 7, 9, 11, 13 and 15, and saved level, health and score in 0, 2 and 4. They then check
 * what the game reads back or writes. finish drives a stage to its right edge and through the
 * result screen.
 */
package game.engine;

import static game.engine.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class ProgressTest
{
    @Test
    public void playerDiesAtNoHealthAndComesBackAtTheCheckpoint() throws Exception
    {
        Scene2 scene = play(0);
        Player p = place(60);
        // The first checkpoint (area 0 to 150) sets respawnX to its x, 40.
        assertEquals(40, scene.respawnX);
        // Trigger 2 is the bonus flight (type 1): dying rearms it.
        place(260);
        assertTrue(Scene2.triggered[2]);
        // With one point of health left, the monster at 330 takes the last one. That costs one of
        // three lives, and the scene goes to state 1 ten frames after the player enters state 14.
        // It then returns to 0 with the player at x 40, in state 0, with health 10 and the bonus
        // trigger re-armed.
        p.health = 1;
        place(290);
        until(() -> p.state == 14, 40);
        assertEquals(0, p.health);
        assertEquals(2, p.lives);
        frames(10);
        assertEquals(1, scene.state);
        frames(1);
        until(() -> scene.state == 0, 20);
        assertEquals(40 << 10, p.posX);
        assertEquals(0, p.state);
        assertEquals(10, p.health);
        assertFalse(Scene2.triggered[2]);

        // Falling below the map costs a life too.
        Scene2 other = play(1);
        // 560 is over stage 1's pit at x 544 to 576, so the player falls past the map's height and
        // loses a life.
        Player faller = place(560);
        until(() -> faller.state == 14, 40);
        assertEquals(2, faller.lives);
        assertTrue(faller.posY >> 10 > other.camera.getHeight());
    }

    @Test
    public void noLivesLeftEndsTheGameAndTheScoreEntersTheLeaderboard() throws Exception
    {
        play(0);
        Player p = place(60);
        // Scores 500 down to 100 fill the five slots two apart.
        for (int i = 0; i < 5; i++)
        {
            GameMIDlet.setData(7 + i * 2, 500 - i * 100);
        }
        p.score = 250;
        p.lives = 0;
        // A score of 250 with no lives left ends the game in state 6. It goes in fourth and pushes
        // 100 out.
        p.kill();
        frames(10);
        assertEquals(6, screen.screenState);
        frames(1);
        int[] expected = {500, 400, 300, 250, 200};
        for (int i = 0; i < 5; i++)
        {
            assertEquals(expected[i], GameMIDlet.getData(7 + i * 2));
        }
        press(FIRE);
        assertEquals(2, screen.screenState);
        // The table was saved: a restart reads it back.
        GameMIDlet.initData();
        // initData followed by accessRecords(0) reloads the data, and slot 13, the fourth score,
        // is 250 again.
        GameMIDlet.accessRecords(0);
        assertEquals(250, GameMIDlet.getData(13));
    }

    @Test
    public void leaderboardKeepsOrderAndTiesKeepTheOlderEntry() throws Exception
    {
        play(0);
        Player p = player();
        for (int i = 0; i < 5; i++)
        {
            GameMIDlet.setData(7 + i * 2, 900 - i * 200);
        }
        p.score = 500;
        // From 900, 700, 500, 300, 100: a second 500 goes in after the first and drops 100, 1000
        // goes first and drops 300, and 50 is too low to enter.
        screen.recordScore();
        p.score = 1000;
        screen.recordScore();
        p.score = 50;
        screen.recordScore();
        int[] expected = {1000, 900, 700, 500, 500};
        for (int i = 0; i < 5; i++)
        {
            assertEquals(expected[i], GameMIDlet.getData(7 + i * 2));
        }
    }

    /** Plays stage level to its right edge and through the result screen. */
    private static Player finish(int level, int kills) throws Exception
    {
        Scene2 scene = play(level);
        Player p = player();
        p.kills = kills;
        p.score = 250;
        // Eight pixels short of the map width is the right edge, which opens result screen 13.
        // After 12 frames stateStep is 4 with at least three kills and 5 otherwise.
        place(scene.camera.getWidth() - 8);
        assertEquals(13, screen.screenState);
        frames(12);
        assertEquals(kills >= 3 ? 4 : 5, field(screen, "stateStep"));
        return p;
    }

    @Test
    public void levelEndTalliesSavesAndLoadsTheNextLevel() throws Exception
    {
        Player p = finish(1, 3);
        // Three kills raise health from 10 to 11; with no kills it stays at 10.
        assertEquals(11, p.health);
        press(FIRE);
        assertEquals(3, screen.screenState);
        assertEquals(2, screen.levelIndex);
        // Fire saves level 2, health 11 and score 250 in slots 0, 2 and 4, and the next stage
        // starts with them and 3 lives.
        assertEquals(1, GameMIDlet.getData(0) - 1);
        assertEquals(11, GameMIDlet.getData(2));
        assertEquals(250, GameMIDlet.getData(4));
        frames(6);
        assertEquals(4, screen.screenState);
        assertEquals(2, Scene2.currentStage);
        assertEquals(11, player().health);
        assertEquals(250, player().score);
        assertEquals(3, player().lives);

        p = finish(2, 0);
        assertEquals(10, p.health);
    }

    @Test
    public void lockedLevelDoesNotEndAtTheEdge() throws Exception
    {
        Scene2 scene = play(0);
        place(1120);
        frames(1);
        until(() -> scene.state == 0, 200);
        // After the pan at the lock checkpoint, the lock's subState is set to 0, and the right
        // edge then leaves play in state 4 rather than opening result screen 13.
        scene.activeSprites[1].subState = 0;
        place(scene.camera.getWidth() - 8);
        assertEquals(4, screen.screenState);
    }

    @Test
    public void lastLevelShowsTheEndingThenTheLogoThenTheMenu() throws Exception
    {
        // Stage 8 is the last of the nine. Finishing it goes to state 5, then to 15 after 280
        // frames, then to the menu with minOption 1 after 150 more.
        finish(8, 0);
        press(FIRE);
        assertEquals(5, screen.screenState);
        frames(280);
        assertEquals(15, screen.screenState);
        frames(150);
        assertEquals(2, screen.screenState);
        assertEquals(1, screen.minOption);
    }

    @Test
    public void loadContinuesTheSavedLevelAndLevelSelectWraps() throws Exception
    {
        finish(3, 0);
        press(FIRE);
        GameMIDlet.setData(2, 7);
        GameMIDlet.setData(4, 1234);
        // The saved health and score are changed to 7 and 1234 and stored with accessRecords(1),
        // and load then starts stage 4 with them.
        GameMIDlet.accessRecords(1);
        choose(2);
        frames(6);
        assertEquals(4, screen.screenState);
        assertEquals(4, Scene2.currentStage);
        assertEquals(7, player().health);
        assertEquals(1234, player().score);

        // With gameData[6] at 3, the level select cursor wraps from 0 up to 3 and back down to 0.
        // Index 1 starts stage 1 with fresh health 10 and score 0.
        GameMIDlet.gameData[6] = 3;
        choose(7);
        press(UP);
        assertEquals(3, screen.menuIndex);
        press(DOWN);
        assertEquals(0, screen.menuIndex);
        press(DOWN);
        press(FIRE);
        assertEquals(3, screen.screenState);
        assertEquals(1, screen.levelIndex);
        frames(6);
        assertEquals(10, player().health);
        assertEquals(0, player().score);
    }

    @Test
    public void dataSlotsHoldTwoBytesUnsignedOrOneSigned() throws Exception
    {
        // 40000 is 0x9C40, so slot 4 holds the high byte 0x9C and slot 5 the low byte, read back
        // unsigned.
        GameMIDlet.setData(4, 40000);
        assertEquals(40000, GameMIDlet.getData(4));
        assertEquals(0x9C, GameMIDlet.gameData[4] & 0xFF);
        GameMIDlet.setData(6, -1);
        assertEquals(-1, GameMIDlet.getData(6));
        // Setting slot 3 must leave the two-byte value at slot 4 intact.
        GameMIDlet.setData(3, 5);
        assertEquals(40000, GameMIDlet.getData(4));
    }
}
