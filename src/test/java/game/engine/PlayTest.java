/*
 * Tests play inside a stage: a new game through the story and loading screens, walking, walls,
 * jumps and falls, sprites spawned and freed by cell, spawn slots, draw order and pausing.
 * Positions are pixels shifted left by 10, and the geometry is the maps PackResources writes:
 * 16-pixel tiles with the ground top at y 320.
 */
package game.engine;

import static game.engine.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest
{
    @Test
    public void newGameScrollsTheStoryThenLoadsInSixSteps() throws Exception
    {
        choose(1);
        GameScreen s = screen;
        // Option 1 opens the story screen, state 8, where the asserts fix how frames, up and down
        // change stateStep. Fire goes to loading state 3, which becomes play state 4 on its sixth
        // frame, with the player at the scripted x 40 and health 10.
        assertEquals(8, s.screenState);
        frames(1);
        assertEquals(1, field(s, "stateStep"));
        press(UP);
        assertEquals(8, field(s, "stateStep"));
        press(DOWN);
        assertEquals(2, field(s, "stateStep"));
        press(FIRE);
        assertEquals(3, s.screenState);
        frames(5);
        assertEquals(3, s.screenState);
        frames(1);
        assertEquals(4, s.screenState);
        assertEquals(0, Scene2.currentStage);
        assertEquals(40 << 10, player().posX);
        assertEquals(10, player().health);
    }

    @Test
    public void playerWalksStopsAtWallsJumpsAndLands() throws Exception
    {
        play(0);
        Player p = place(450);
        // Three frames holding right move 8 pixels, and the camera follows with the player 88
        // pixels in from its left edge.
        hold(RIGHT, 3);
        assertEquals(450 + 8, p.posX >> 10);
        assertEquals((p.posX >> 10) - 88, screen.cameraX >> 10);
        hold(RIGHT, 10);
        // The wall's left side is at x 480 and the box is 16 wide.
        assertEquals(472, p.posX >> 10);
        // Up starts a jump that lifts the player off y 320 on the next frame and lands back on the
        // floor within 30 frames.
        press(UP);
        frames(1);
        assertTrue(p.posY >> 10 < 320);
        frames(30);
        assertEquals(320, p.posY >> 10);
        assertEquals(1, p.onGround);
        // At the map's left edge the box stops at x 0 and the camera stays inside the map.
        place(12);
        hold(LEFT, 3);
        assertEquals(8, p.posX >> 10);
        assertEquals(0, screen.cameraX);
        // After the walk left, flags is 0x80000000.
        assertEquals(0x80000000, p.flags);
    }

    @Test
    public void tilesStopFallsAndHeadsAndLedgesDropTheBox() throws Exception
    {
        Scene2 scene = play(0);
        // 680 is under the platform PackResources lays on row 16 over columns 40 to 44, which is x
        // 640 to 720.
        Player p = place(680);
        // The platform's underside is at y 272: a jump from below hits it.
        press(UP);
        frames(4);
        // With the 32-pixel player box, a posY of at least 304 keeps the top of the box at or
        // below the underside.
        assertTrue(p.posY >> 10 >= 272 + 32);
        frames(30);
        // Walking off the floor into stage 2's first pit (x 544 to 576), the player falls.
        scene = play(1);
        p = place(530);
        assertEquals(1, p.onGround);
        // Seven frames right from 530 and two more carry the player past x 544, off the floor
        // edge.
        hold(RIGHT, 7);
        frames(2);
        assertEquals(0, p.onGround);
        assertTrue(p.posY >> 10 > 320);
        // Outside the map, columns to the left and right are solid at y 330, while rows above and
        // below are open, so a box can drop out of the bottom.
        assertTrue(scene.camera.isSolid(-1, 330) && scene.camera.isSolid(scene.camera.getWidth(), 330));
        assertFalse(scene.camera.isSolid(100, -1) || scene.camera.isSolid(100, scene.camera.getHeight()));
    }

    @Test
    public void cellsSpawnTheirSpritesAndFreeThemWhenLeft() throws Exception
    {
        play(0);
        // Only the cell around the start holds the monster at x 330 (slot 5); slot 7 (type 2 at
        // 620) is listed only in later cells.
        Screen monster = Scene2.activeSprites[5];
        assertNotNull(monster);
        assertNull(Scene2.activeSprites[7]);
        // With the camera at 740 - 88 = 652, in cell 3 (x 528 to 704), slots 7 and 8 (x 620 and
        // 700) are spawned and slot 5 is freed and inactive.
        place(740);
        assertNull(Scene2.activeSprites[5]);
        assertFalse(monster.active);
        assertNotNull(Scene2.activeSprites[7]);
        assertNotNull(Scene2.activeSprites[8]);
        // Level-wide slots stay whatever the cell.
        assertNotNull(Scene2.activeSprites[0]);
        assertNotNull(Scene2.activeSprites[1]);
        place(100);
        // Back in cell 0 the same object fills slot 5 again, at its scripted x 330.
        assertSame(monster, Scene2.activeSprites[5]);
        assertEquals(330 << 10, monster.posX);
    }

    @Test
    public void spawnSlotsRefuseOccupiedAndRemovedOnesAndFillDynamicOnes() throws Exception
    {
        Scene2 scene = play(0);
        // spawnSprite(-1, slot) fills a given slot and refuses one that is occupied;
        // spawnSprite(type, -1) takes a pool sprite into the first dynamic slot.
        assertNull(scene.spawnSprite(-1, 5));
        Screen shot = scene.spawnSprite(3, -1);
        assertEquals(Scene2.dynamicStart, shot.slot);
        assertTrue(shot.isDynamic());
        assertFalse(Scene2.activeSprites[5].isDynamic());
        // A removed slot is also refused. resetScene fills it again, and once clearSprite has
        // emptied it, spawnSprite can fill it.
        scene.removeSprite(5);
        assertNull(scene.spawnSprite(-1, 5));
        scene.resetScene();
        assertNotNull(Scene2.activeSprites[5]);
        scene.clearSprite(5);
        assertNotNull(scene.spawnSprite(-1, 5));
    }

    @Test
    public void hudAndSpritesDrawnInPriorityOrder() throws Exception
    {
        Scene2 scene = play(0);
        frames(1);
        // One frame after the stage starts, needsRedraw is already clear.
        assertFalse(scene.needsRedraw);
        Player p = player();
        place(300);
        // The first sortCount entries of visibleSprites are in ascending priority, so a player
        // priority of -1 puts the player first.
        assertTrue(scene.sortCount >= 2);
        for (int i = 1; i < scene.sortCount; i++)
        {
            assertTrue(Scene2.visibleSprites[i - 1].priority <= Scene2.visibleSprites[i].priority);
        }
        p.priority = -1;
        frames(1);
        assertSame(p, Scene2.visibleSprites[0]);
        p.priority = 0;
        int score = p.score;
        // A shot fired here changes the score only by 100 for each kill.
        press(FIRE);
        frames(6);
        assertEquals(score + 100 * p.kills, p.score);
    }

    @Test
    public void leftSoftKeyOrHidingPausesAndTheMenuResumes() throws Exception
    {
        play(0);
        // The left soft key pauses to the menu, state 2, with option 0 selected, and fire resumes
        // play with a full redraw. hideNotify also pauses, and three frames on the menu leave the
        // player where it was.
        press(LEFT_SOFT);
        assertEquals(2, screen.screenState);
        assertEquals(0, screen.selectedOption);
        int x = player().posX;
        press(FIRE);
        assertEquals(4, screen.screenState);
        assertTrue(Scene2.getInstance().needsRedraw);
        screen.hideNotify();
        assertEquals(2, screen.screenState);
        frames(3);
        assertEquals(x, player().posX);
    }
}
