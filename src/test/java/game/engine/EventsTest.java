/*
 * Tests stage 0's scripted events through the Harness. Each test starts a stage with play, moves
 * the player with place, runs frames one paint at a time, then asserts on Scene2's static slot and
 * trigger tables and on fields of the scene, player and sprites. The slot numbers used here are
 * the script indexes PackResources gives stage 0: 1 the type 5 lock, 2 the type 11 bonus, 5 the
 * type 1 monster at x 330, 9 the type 7 grabber and 11 the type 8 jumper. activeSprites is static
 * and the harness keeps one running MIDlet, so every test calls play first to load a fresh stage.
 */
package game.engine;

import static game.engine.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class EventsTest
{
    /**
     * Returns the lowest-indexed non-null slot of the given type, or null if no slot holds one;
     * tests use null to check that a shown sprite was freed.
     */
    private static Screen find(int type)
    {
        for (int i = 0; i < Scene2.activeSprites.length; i++)
        {
            if (Scene2.activeSprites[i] != null && Scene2.activeSprites[i].type == type)
            {
                return Scene2.activeSprites[i];
            }
        }
        return null;
    }

    @Test
    public void checkpointPansToTheLockWhichOpensThenBack() throws Exception
    {
        Scene2 scene = play(0);
        Screen lock = Scene2.activeSprites[1];
        assertEquals(5, lock.type);
        assertTrue(scene.isLockOpen());
        // 1120 is the respawn point of stage 0's second checkpoint (area 1100 to 1160), whose pan
        // target and lock slot are both 1. Reaching it records respawnX, closes the lock and puts
        // the scene in state 3.
        place(1120);
        assertEquals(1120, scene.respawnX);
        assertEquals(1, scene.lockSlot);
        assertFalse(scene.isLockOpen());
        assertEquals(3, scene.state);
        // Within 100 frames state 3 gives way to pan state 4, with the camera (10 fraction bits)
        // at the map width minus the 176-pixel view, its right edge.
        until(() -> scene.state != 3, 100);
        assertEquals(4, scene.state);
        assertEquals(scene.camera.getWidth() - 176, screen.cameraX >> 10);
        // The lock's subState is 6 after three frames and 7 one frame later, and only then does it
        // read as open again.
        frames(3);
        assertEquals(6, lock.subState);
        frames(1);
        assertEquals(7, lock.subState);
        assertTrue(scene.isLockOpen());
        // After the pan the camera returns to the player, 88 pixels (half of the 176-pixel view)
        // left of x 1120.
        until(() -> scene.state == 0, 200);
        assertEquals(0, scene.state);
        assertEquals(1120 - 88, screen.cameraX >> 10);
        // The pan runs once: standing on the trigger again keeps playing.
        frames(1);
        assertEquals(0, scene.state);
    }

    @Test
    public void bonusFliesItsExtentAndCountsWhenTouched() throws Exception
    {
        play(0);
        // 260 lies in the type 1 trigger area 240 to 280, which starts the sprite in slot 2 flying
        // at 6144, that is 6 pixels a tick.
        Player p = place(260);
        Screen bonus = Scene2.activeSprites[2];
        assertEquals(6144, bonus.velX);
        // The extent plus the sprite's offset from x 176 comes to 650 pixels, so the flight ends
        // at x 826.
        assertEquals(650 << 10, bonus.extent + (bonus.posX - (176 << 10)));
        // The player is moved back to 60 so it cannot touch the bonus. 120 frames at 6 pixels a
        // tick would cover 720 pixels, more than 650, so the bonus must have stopped at 826 with
        // no speed.
        p = place(60);
        frames(120);
        assertEquals(176 + 650, bonus.posX >> 10);
        assertEquals(0, bonus.velX);
        int score = p.score;
        // Touching it counts one bonus, adds 100 to the score and empties slot 2.
        place(826);
        assertEquals(1, p.bonus);
        assertEquals(score + 100, p.score);
        assertNull(Scene2.activeSprites[2]);
    }

    @Test
    public void typeTwoTriggerShowsAPoolTwelveSpriteFor23Ticks() throws Exception
    {
        play(0);
        // 420 is in the type 2 trigger area 400 to 440. The sprite it shows at x 500 is still
        // active after 21 more frames, inactive after the 22nd, and its slot is freed then.
        place(420);
        Screen shown = find(12);
        assertNotNull(shown);
        assertEquals(500, shown.posX >> 10);
        frames(21);
        assertTrue(shown.active);
        frames(1);
        assertFalse(shown.active);
        assertNull(find(12));
    }

    @Test
    public void spawnsFindingTheirPoolUsedUpAreSkipped() throws Exception
    {
        // Trigger 2 with every pool-12 member showing is spent all the same.
        Scene2 scene = play(0);
        // Every free pool 12 member is spawned by hand until spawnSprite returns null, so none is
        // left for the trigger.
        Player p = place(300);
        Enemy shown;
        while ((shown = (Enemy) scene.spawnSprite(12, -1)) != null)
        {
            shown.spawn(0, p.posX, p.posY, 0);
        }
        place(420);
        // triggered[3] is the fourth trigger in stage 0's list: the checkpoint at 0, then the
        // triggers at 160 and 240, then this type 2 at 400.
        assertTrue(Scene2.triggered[3]);
        // A jumper bursting with every pool-3 shot flying still leaves.
        place(1170);
        HudScreen shot;
        while ((shot = (HudScreen) scene.spawnSprite(3, -1)) != null)
        {
            // Every pool 3 shot is launched 100 pixels above the player, so the jumper's burst can
            // get none.
            shot.launch(6, p.posX, p.posY - (100 << 10), 0x80000000);
        }
        // The jumper must still leave its slot within 20 frames.
        until(() -> Scene2.activeSprites[11] == null, 20);
        assertNull(Scene2.activeSprites[11]);
    }

    @Test
    public void dialoguePagesOnKeysAndModeThreeMovesThePlayerAndDrainsTheBar() throws Exception
    {
        // A replay keeps Scene2's dialogue progress, so another stage is loaded first.
        play(1);
        Scene2 scene = play(0);
        // 180 is in the type 3 trigger area 160 to 200, whose parameter 3 shows up as the scene's
        // mode.
        Player p = place(180);
        assertEquals(5, scene.state);
        assertEquals(3, scene.mode);
        // In mode 3 the player keeps the velocity set here, and each frame takes one from the
        // progress bar: six frames take it from value to value minus 6.
        p.velX = 4 << 10;
        int x = p.posX;
        int value = scene.progressBar.value;
        frames(6);
        assertEquals(value - 6, scene.progressBar.value);
        assertTrue(p.posX > x);
        // Eight presses five frames apart page to the end of this part, leaving progress at 16 and
        // the scene back in state 0.
        for (int i = 0; i < 8; i++)
        {
            press(FIRE);
            frames(5);
        }
        assertEquals(0, scene.state);
        assertEquals(16, scene.progress);

        // 580 is the type 3 trigger with parameter 0, so dialogue state 5 opens again in mode 0
        // and keeps progress at 16.
        place(580);
        assertEquals(5, scene.state);
        assertEquals(0, scene.mode);
        assertEquals(16, scene.progress);
        press(FIRE);
        // Presses before stepTimer runs out are dropped.
        assertEquals(16, scene.progress);
        // After five frames a press takes progress from 16 to 18, and one more press after five
        // frames closes the dialogue.
        frames(5);
        press(FIRE);
        assertEquals(18, scene.progress);
        frames(5);
        press(FIRE);
        assertEquals(0, scene.state);
    }

    @Test
    public void monstersSeeChaseAndHurtAndShotsKillThemForGood() throws Exception
    {
        play(0);
        Player p = place(290);
        // The monster, scripted with health 2, sees the player at 290 within one frame, then goes
        // to state 1 and walks left at 2 pixels a tick.
        Screen monster = Scene2.activeSprites[5];
        frames(1);
        assertEquals(1, monster.state);
        assertEquals(-2 << 10, monster.velX);
        // Contact takes one point of health and sets hitTimer to 10; the three frames after that
        // take no more health.
        until(() -> p.health != 10, 40);
        assertEquals(9, p.health);
        assertEquals(10, p.hitTimer);
        frames(3);
        assertEquals(9, p.health);

        // flags is cleared before firing, and two shots three frames apart take the monster's 2
        // health to 0, leaving it in state 2, not collidable, with one kill and 100 points.
        p.flags = 0;
        int score = p.score;
        press(FIRE);
        frames(3);
        press(FIRE);
        frames(3);
        assertEquals(0, monster.health);
        assertEquals(2, monster.state);
        assertFalse(monster.collidable);
        assertEquals(1, p.kills);
        assertEquals(score + 100, p.score);
        // Leaving for the cell around 740 and coming back to 100 does not bring back the killed
        // monster, unlike a monster that was only left behind.
        place(740);
        place(100);
        assertNull(Scene2.activeSprites[5]);
    }

    @Test
    public void grabberCatchesAPlayerWithinReachAfterTurningBack() throws Exception
    {
        play(0);
        // The grabber is scripted at 5 * 176 + 100 = 980, facing 1. Within ten frames of the
        // player standing at 850 it catches the player, costs a life, puts the player in state 14
        // and frees its own slot.
        Player p = place(850);
        Screen grabber = Scene2.activeSprites[9];
        assertEquals(7, grabber.type);
        int lives = p.lives;
        frames(10);
        assertTrue(p.caught);
        assertEquals(14, p.state);
        assertEquals(lives - 1, p.lives);
        assertNull(Scene2.activeSprites[9]);
    }

    @Test
    public void jumperBurstsIntoABulletThatHurtsThePlayer() throws Exception
    {
        play(0);
        // The jumper is scripted at 6 * 176 + 100 = 1156. From 1170 it leaves within 20 frames and
        // leaves a pool 3 bullet behind, in state 6 and collidable.
        place(1170);
        Screen jumper = Scene2.activeSprites[11];
        assertEquals(8, jumper.type);
        until(() -> Scene2.activeSprites[11] == null, 20);
        Screen bullet = find(3);
        assertEquals(6, bullet.state);
        assertTrue(bullet.collidable);
        Player p = player();
        // hitTimer is zeroed so that no earlier hit holds the damage back, and the player is moved
        // 8 pixels below the bullet so the two overlap.
        p.hitTimer = 0;
        int health = p.health;
        p.posX = bullet.posX;
        p.posY = bullet.posY + (8 << 10);
        frames(1);
        assertEquals(health - 1, p.health);
    }

    @Test
    public void typeFourteenWakesWhenAlertedOrWhenItSeesThePlayer() throws Exception
    {
        Scene2 scene = play(0);
        Player p = place(60);
        // Three sprites are spawned by hand around the player at 60: a type 14 40 pixels behind, a
        // second with health 2 60 pixels ahead, and a grabber 100 pixels ahead with flags
        // 0x80000000.
        Enemy seen = (Enemy) scene.spawnSprite(14, -1);
        seen.spawn(0, p.posX - (40 << 10), p.posY, 0);
        Enemy alerted = (Enemy) scene.spawnSprite(14, -1);
        alerted.spawn(0, p.posX + (60 << 10), p.posY, 0);
        alerted.health = 2;
        Enemy grabber = (Enemy) scene.spawnSprite(7, -1);
        grabber.spawn(0, p.posX + (100 << 10), p.posY, 0x80000000);
        frames(1);
        // The near type 14 sees the player on the first frame and goes to state 1.
        assertEquals(1, seen.state);
        // alertNearby reads the sprites the last frame drew, so the alert lands a frame later.
        frames(1);
        assertEquals(4, alerted.alertTimer);
        frames(1);
        // The alerted one, with alertTimer at 4, is in state 1 one frame later but stands still.
        assertEquals(1, alerted.state);
        assertEquals(0, alerted.velX);
    }
}
