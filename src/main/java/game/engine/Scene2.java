/*
 * Holds one stage's sprite world as a singleton that load builds from a stage resource and unload
 * tears down. load reads cell sizes, camera layers, pool types to preload, trigger records, spawn
 * scripts and per-cell lists, and fills static pools of reusable sprites. activeSprites then maps
 * slots to live sprites: the first dynamicStart slots are bound to spawn scripts, and 30 more are
 * handed out on demand. Each tick, update runs a state machine for play, the respawn sequence,
 * camera pans and a dialogue step, while updateCell swaps cell sprites as the camera crosses cell
 * borders. draw paints layers, priority-sorted sprites, the HUD and overlays; getInstance returns
 * null until load has run.
 */
package game.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Scene2 {

    // {pool type, pool size}
    private static final int[][] POOL_SPEC = new int[][]{{0,1},
    {1,12},
    {2,12},
    {3,10},
    {4,18},
    {5,20},
    {6,5},
    {7,1},
    {8,5},
    {9,5},
    {10,5},
    {11,1},
    {12,5},
    {13,1},
    {14,6},
    {15,5}
    };

    // per trigger: type(1) at 0, area at 10/12/14/16 (2 each), parameters from 18
    private static byte[][] triggerData;

    /**
     * runEvent sets this for trigger types 1, 2 and 3, so triggerEvent skips them afterwards. Type
     * 0 records are never marked and run again on every tick the player overlaps them.
     * clearTriggers re-arms only type 1, while resetScene re-arms all.
     */
    public static boolean[] triggered;

    /**
     * Guards the single camera pan of a type 0 trigger; clearTriggers and resetScene clear it.
     */
    private static boolean[] fired;

    /**
     * One flag per fixed slot, set by removeSprite; spawnSprite refuses a flagged slot until
     * resetScene clears it.
     */
    private static boolean[] spawnDisabled;

    /**
     * Same length as activeSprites; drawSprites copies activeSprites into it on every draw, and
     * Enemy.alertNearby scans that snapshot.
     */
    public static Screen[] sortBuffer;

    /**
     * collectVisible fills this and sortVisible reorders it on each draw; only the first sortCount
     * entries are current.
     */
    public static Screen[] visibleSprites = new Screen[40];

    public int sortCount;

    /**
     * Cell size in pixels; cells are numbered row by row, with as many columns as the map width
     * divided by cellWidth.
     */
    private int cellWidth;

    private int cellHeight;

    /**
     * The cell whose enter events update checks and whose spawn list updateCell compares against.
     */
    private int currentCell;

    private int cellCount;

    private int levelSlotCount;

    /**
     * Indexed by pool type and static, so it outlives any instance; unload clears every pool
     * except type 0, which holds the player.
     */
    private static Screen[][] spritePool = new Screen[16][];

    /**
     * Rows of {pool type, count} filled by load for the loop that preloads each listed type.
     */
    private static int[][] preloadPools = new int[16][2];

    /**
     * Scratch list of slots that updateCell spawns after releasing the old cell's sprites.
     */
    private static byte[] spawnQueue = new byte[40];

    /**
     * One script per fixed slot. Byte 0 is the pool type spawnSprite uses, and script 0 also holds
     * the stage start position at bytes 1 to 4.
     */
    private static byte[][] spawnScripts;

    /**
     * Per cell, indices into triggerData that are checked on each play tick while that cell is
     * current; null when a cell has none.
     */
    private static byte[][] cellEnterEvents;

    /**
     * Per cell, a sorted list of fixed slots to spawn there; updateCell relies on that order to
     * merge the old and new lists.
     */
    private static byte[][] cellSpawns;

    /**
     * Pixel position set by a type 0 trigger and applied when the respawn sequence reaches timer
     * 15.
     */
    public int respawnX;
    public int respawnY;
    /**
     * Slot the camera pans to for a type 0 trigger; 0 means no pan.
     */
    public int panTarget;
    /**
     * Slot whose subState 7 opens the lock; 0 makes isLockOpen always true.
     */
    public int lockSlot;
    /**
     * Ticks left while the camera waits at a pan target in state 4.
     */
    public int pauseTimer;

    /**
     * Breaks ties by sprite type when two visible sprites share a priority: lower values are drawn
     * first, so higher ones end up on top.
     */
    private static final int[] drawPriority = new int[]{21,5,5,19,25,5,5,8,5,5,0,35,26,20,0,30};

    GameScreen screen;

    Camera camera;

    /**
     * Fixed slots that resetScene spawns whatever the start cell is.
     */
    private static byte[] levelSlots;

    private static Scene2 instance;

    /**
     * Dialogue variant read from a type 3 trigger; it fixes progress's start and end values.
     */
    public int mode;

    /**
     * 0 is play, 1 and 2 count timer up and back down around the respawn, 3 scrolls the camera, 4
     * waits at a pan target, and 5 runs dialogue.
     */
    public int state;

    public int progress;

    /**
     * Drawn as the fillPattern amount in states 1 and 2, and stepped by 3 per tick.
     */
    public int timer;

    public int stepTimer;

    public int panSlot;

    public int camTargetX;

    public int camTargetY;

    /**
     * The HUD is painted only on a frame where this is set, and is then cleared.
     */
    public boolean needsRedraw;

    /**
     * Non-null only while a bar is shown; draw fills value / 2 pixels of it, and resetScene sets
     * it null.
     */
    public ProgressBar progressBar;

    public static int currentStage = -1;

    /**
     * Indices below dynamicStart are fixed slots; the 30 above them are dynamic.
     */
    public static Screen[] activeSprites;

    /**
     * Equal to the spawn script count read by load.
     */
    public static int dynamicStart;

    private static void preloadSprites(GameScreen gameScreen,int spriteIndex,int templateCount)
    {
        int i;
        // Pools are built once; a second call for the same type keeps the existing members
        // whatever templateCount is.
        if (spritePool[spriteIndex] == null) {
            spritePool[spriteIndex] = new Screen[templateCount];
            for (i = 0; i < templateCount; i++){
                spritePool[spriteIndex][i] = gameScreen.createScreen(spriteIndex,Scene.forType(spriteIndex));
            }
        }
        
    }

    public static final void loadSpriteType(GameScreen gameScreen,int spriteType)
    {
        // POOL_SPEC rows are in pool type order, so spriteType indexes its own row, and the pool
        // size comes from that row.
        Scene.preload(POOL_SPEC[spriteType][0]);
        preloadSprites(gameScreen,POOL_SPEC[spriteType][0],POOL_SPEC[spriteType][1]);
    }

    private Scene2() {
    }

    /**
     * Null before the first load.
     */
    public static final Scene2 getInstance()
    {
        return instance;
    }

    public final void update()
    {
        switch (state) {
            // The current cell's enter triggers are tested first. Every sprite then moves before
            // any sprite updates, so update logic sees every position from this tick.
            case 0:
                if (cellEnterEvents[currentCell] != null) {
                    for (int i = 0; i < cellEnterEvents[currentCell].length; i++) {
                        triggerEvent(cellEnterEvents[currentCell][i]);
                    }
                }
                for (int i = 0; i < activeSprites.length; i++) {
                    if (activeSprites[i] != null) {
                        activeSprites[i].move();
                    }
                }
                for (int i = 0; i < activeSprites.length; i++) {
                    if (activeSprites[i] != null) {
                        activeSprites[i].update();
                    }
                }
                screen.centerCamera();
                break;
            // From timer 0, five ticks of +3 reach 15. At that point the player goes back to the
            // respawn point with initial setup, no speed and no alert, and state 2 counts timer
            // down by 3 per tick back to play.
            case 1:
                if (timer == 15) {
                    camera.reset();
                    Player player = getPlayer();
                    // respawnX and respawnY are pixels, and positions are scaled by 1024, so 100
                    // becomes 102400.
                    player.posX = respawnX << 10;
                    player.posY = respawnY << 10;
                    player.setup(0 | player.flags,0);
                    player.velY = 0;
                    player.velX = 0;
                    player.alertTimer = 0;
                    screen.centerCamera();
                    state = 2;
                } else {
                    timer += 3;
                }
                break;
            case 2:
                if (timer == 0) {
                    state = 0;
                } else {
                    timer -= 3;
                }
                break;
            case 3:
                screen.updateCamera();
                break;
            case 4:
                pauseTimer--;
                if (pauseTimer <= 0) {
                    // When the wait ends, the camera heads back to a spot 88 pixels left of and
                    // 135 above the player, clamped to the map, in state 3.
                    camTargetX = getPlayer().posX - 88 * 1024;
                    camTargetY = getPlayer().posY - 135 *1024;
                    clampCamera();
                    steerCamera();
                    state = 3;
                } else if (activeSprites[panSlot].type == 5) {
                    // The lock takes subState 6 and then 7 on two successive ticks. isLockOpen and
                    // runEvent test for 7.
                    if (pauseTimer == 7) {
                        GameMIDlet.playSound(4,1,200);
                        activeSprites[panSlot].subState = 6;
                    } else if (pauseTimer == 6) {
                        activeSprites[panSlot].subState = 7;
                    }
                }
                break;
            // A key press counts only once stepTimer has run out; it adds 2 to progress and
            // restarts the 6-tick wait, and the key state is cleared every tick. Mode 0 goes from
            // 16 to 20 and mode 1 from 20 to 24 in two presses, and mode 2 from 24 to 26 in one.
            // Mode 3 keeps its earlier progress and ends at 16, while the bar, the player and the
            // camera keep moving.
            case 5:
                stepTimer--;
                if (stepTimer <= 0){
                    if (screen.getKeyState() != 0) {
                        progress += 2;
                        stepTimer = 6;
                    }
                }
                if (mode == 3) {
                    progressBar.advance();
                    getPlayer().move();
                    screen.centerCamera();
                    if (progress >= 16) {
                        state = 0;
                    }
                } else if (mode == 1) {
                    if (progress >= 24) {
                        state = 0;
                    }
                } else if (mode == 0) {
                    if (progress >= 20) {
                        state = 0;
                    }
                } else if (mode == 2) {
                    if (progress >= 26) {
                        state = 0;
                    }
                }
                screen.resetKeyState();
                break;
        }
    }

    private void collectVisible()
    {
        // Keeps active sprites whose isVisible holds, in slot order, for sortVisible to reorder.
        sortCount = 0;
        for (int i = 0; i < sortBuffer.length; i++) {
            if (sortBuffer[i] != null && sortBuffer[i].active && sortBuffer[i].isVisible()) {
                visibleSprites[sortCount++] = sortBuffer[i];
            }
        }
    }


    public final void draw(Graphics g)
    {
        camera.drawLayers(g);
        drawSprites(g);
        // The sprite at x 8 bobs between y 193 and 196, switching every two frames (frameCounter
        // mod 4 of 0 or 1 against 2 or 3).
        int phase = screen.frameCounter % 4;
        if (phase == 0 || phase == 1) {
            screen.spriteSet.drawSprite(g,8,193,11,0,0);
        } else {
            screen.spriteSet.drawSprite(g,8,196,11,0,0);
        }
        if (needsRedraw) {
            drawHud(g);
            needsRedraw = false;
        }
        if (progressBar != null) {
            // drawHud leaves the clip at the top 28 rows, so the full 176 by 208 area is restored;
            // a value of 100 fills 50 pixels, and a negative value fills none.
            g.setClip(0,0,176,208);
            screen.spriteSet.drawSprite(g,43,190,14,0,0);
            g.setColor(0xf2e73c);
            g.fillRect(46,191,Math.max(progressBar.value / 2,0),8);
        }
        // In the respawn states timer drives the pattern; state 5 draws the dialogue box with text
        // revealed according to progress.
        if (state == 1 || state == 2) {
            screen.fillPattern(g,0,timer);
        } else if (state == 5) {
            GameScreen.drawFrame(g,6,40);
            g.setColor(217,193,76);
            screen.drawScrollingText(g,screen.dialogueText,11,45,progress,2,17,20);
        }
    }

    private final void drawSprites(Graphics g)
    {
        // Camera positions are fixed point, so >> 10 gives the pixels that render expects.
        int camX = screen.cameraX >> 10;
        int camY = screen.cameraY >> 10;
        System.arraycopy(activeSprites,0,sortBuffer,0,sortBuffer.length);
        collectVisible();
        sortVisible();
        for (int i = 0; i < sortCount; i++) {
            visibleSprites[i].render(g,camX,camY);
        }
    }

    public final void clearTriggers()
    {
        // Only type 1 triggers (byte 0 of the record) are re-armed, while every fired flag is
        // cleared so type 0 pans can happen again.
        for (int i = 0; i < triggered.length; i++) {
            if (GameMIDlet.readValue(triggerData[i],0,1) == 1) {
                triggered[i] = false;
            }
        }
        for (int i = 0; i < fired.length; i++) {
            fired[i] = false;
        }
    }

    private void drawHud(Graphics g)
    {
        g.setClip(0,0,176,28);
        Player player = getPlayer();
        screen.spriteSet.drawSprite(g,8,0,0,0,0);
        drawNumber(g,1,player.score,89,15);
        drawNumber(g,1,player.lives,157,3);
        drawNumber(g,1,player.bombs,152,15);
        g.setColor(0xf2e73c);
        // Health bar at 3 pixels per point, so health 10 gives 30 pixels; it is empty at zero or
        // below.
        g.fillRect(44,8,Math.max(player.health,0) * 3,3);
    }

    private void drawNumber(Graphics g,int spriteIndex,int num,int x,int y)
    {
        // Digits are drawn from the lowest up, each 7 pixels left of the previous one, using
        // sprite spriteIndex + digit; 305 at x 89 puts 5 at 89, 0 at 82 and 3 at 75.
        int digits = countDigits(num);

        for (int i = 0; i < digits; i++) {
            screen.spriteSet.drawSprite(g,x,y,spriteIndex + num % 10,0,1);
            num /= 10;
            x -= 7;
        }
    }

    private int countDigits(int num)
    {
        // Starts at 1, so 0 has one digit; 305 goes to 30, 3 and 0, giving 3.
        int count = 1;
       
        while ((num /= 10) != 0) {
            count++;
        }
        return count;
    }

    /**
     * Slots and flags are cleared before anything spawns, because spawnSprite refuses occupied or
     * disabled slots. The levelSlots spawn next, then the current cell's sprites, and
     * finally its enter triggers run.
     */
    public final void resetScene()
    {
        // Start point in pixels from script 0 bytes 1-2 and 3-4; the camera is centered on it
        // first because the start cell is computed from cameraX and cameraY below.
        int startX = GameMIDlet.readValue(getScript(0),1,2);
        int startY = GameMIDlet.readValue(getScript(0),3,2);
        screen.setCameraCenter(startX,startY);
        Player player = getPlayer();
        player.posX = startX << 10;
        player.posY = startY << 10;
        player.velX = 0;
        player.velY = 0;
        respawnX = 0;
        respawnY = 0;
        state = 0;
        timer = 0;
        needsRedraw = true;
        progressBar = null;
        camera.reset();
        // Deactivating every pool member frees it for spawnSprite, which picks the first inactive
        // member.
        for (int i = 0; i < spritePool.length; i++){
            for (int j = 0; spritePool[i] != null && j < spritePool[i].length; j++){
                spritePool[i][j].active = false;
            }
        }
        for (int i = 0; i < spawnDisabled.length; i++){
            spawnDisabled[i] = false;
        }
        for (int i = 0; i < triggered.length; i++){
            triggered[i] = false;
        }
        for (int i = 0; i < fired.length; i++){
            fired[i] = false;
        }
        for (int i = 0; i < activeSprites.length; i++){
            activeSprites[i] = null;
        }
        for (int i = 0; i < levelSlots.length; i++) {
            spawnSprite(-1, levelSlots[i]);
        }
        int camX = screen.cameraX >> 10;
        int camY = screen.cameraY >> 10;
        // Cells of 176 by 180 on a 704-pixel-wide map give 4 columns, so a camera at (400, 300) is
        // in row 1, column 2, which is cell 6.
        int cell = (camY / cellHeight) * (camera.getWidth() / cellWidth)
                + (camX / cellWidth);
        currentCell = cell;
        if (cellSpawns[cell] != null) {
            for (int i = 0; i < cellSpawns[cell].length; i++) {
                spawnSprite(-1, cellSpawns[cell][i]);
            }
        }
        if (cellEnterEvents[cell] != null) {
            for (int i = 0; i < cellEnterEvents[cell].length; i++) {
                triggerEvent(cellEnterEvents[cell][i]);
            }
        }
    }

    public final Player getPlayer()
    {
        // Pool 0 holds a single member (POOL_SPEC {0, 1}), which must be a Player.
        return (Player) spritePool[0][0];
    }

    public final void updateCell(int cameraX, int cameraY)
    {
        try {
            int cell = (cameraY / cellHeight) * (camera.getWidth() / cellWidth)
                    + (cameraX / cellWidth);

            // Nothing changes while the camera stays in the same cell.
            if (cell == currentCell) {
                return;
            }

            // spawnQueue collects slots that appear only in the new cell and holds 40 entries.
            // Slots in both cells are left alone. Sprites only in the old cell are deactivated
            // unless isDeadMonster holds, in which case they are removed for good.
            int oldIndex = 0;
            int queuedCount = 0;

            // Old [2, 5, 9] and new [5, 7]: 2 is released, 5 is kept, and 7 is queued when
            // compared with 9. The tail loop then releases 9, and finally 7 is spawned.
            int newIndex = 0;
            // both lists are sorted: slots only in the old cell are released, slots only in the new cell are queued
            while (cellSpawns[currentCell] != null && cellSpawns[cell] != null && oldIndex < cellSpawns[currentCell].length && newIndex < cellSpawns[cell].length) {
                byte oldSlot = cellSpawns[currentCell][oldIndex];
                byte newSlot = cellSpawns[cell][newIndex];
                
                if (oldSlot < newSlot) {
                    if(activeSprites[oldSlot] != null){
                        if (isDeadMonster(activeSprites[oldSlot])) {
                            activeSprites[oldSlot].remove();
                        } else {
                            activeSprites[oldSlot].deactivate();
                        }
                    }
                    oldIndex++;
                }else if(oldSlot > newSlot){
                    spawnQueue[queuedCount++] = cellSpawns[cell][newIndex++];
                }else{
                    oldIndex++;
                    newIndex++;
                }
            }
            while (cellSpawns[currentCell] != null && oldIndex < cellSpawns[currentCell].length){
                if(activeSprites[cellSpawns[currentCell][oldIndex]]!= null){
                    if (isDeadMonster(activeSprites[cellSpawns[currentCell][oldIndex]])) {
                        activeSprites[cellSpawns[currentCell][oldIndex]].remove();
                    } else {
                        activeSprites[cellSpawns[currentCell][oldIndex]].deactivate();
                    }    
                }
                oldIndex++;
            }
            // Leftover new-cell slots are queued, except slot 0.
            while (cellSpawns[cell] != null && newIndex < cellSpawns[cell].length){
                if (cellSpawns[cell][newIndex] != 0) {
                    spawnQueue[queuedCount++] = cellSpawns[cell][newIndex];
                }
                newIndex++;
            }

            // Spawning happens only after every release, and currentCell changes last, so an
            // exception leaves it on the old cell.
            for (int i = 0; i < queuedCount; i++){
                spawnSprite(-1, spawnQueue[i]);
            }

            currentCell = cell;
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println(currentCell + "");
        }
    }

    /**
     * Dead type 1 or 2 sprites are removed for good when their cell is left; others are deactivated.
     */
    public final boolean isDeadMonster(Screen sprite)
    {
        if ((sprite.type == 1 || sprite.type == 2) && sprite.health <= 0) {
            return true;
        }
        return false;
    }

    private final void triggerEvent(byte eventIndex)
    {
        // Area corners are 2-byte values at bytes 10 to 17 of the record, tested against the
        // player with overlaps; a record already marked triggered is skipped.
        final int x1 = GameMIDlet.readValue(triggerData[eventIndex],10,2);
        final int y1 = GameMIDlet.readValue(triggerData[eventIndex],12,2);
        final int x2 = GameMIDlet.readValue(triggerData[eventIndex],14,2);
        final int y2 = GameMIDlet.readValue(triggerData[eventIndex],16,2);

        if (getPlayer().overlaps(x1,y1,x2,y2)) {
            if (!triggered[eventIndex]) {
                runEvent(eventIndex);
            }
        }
    }

    public final Screen spawnSprite(int poolType,int slot)
    {
        Screen member = null;

        // A negative poolType takes byte 0 of the slot's spawn script, so slot must then be a
        // fixed slot.
        if (poolType < 0) {
            poolType = spawnScripts[slot][0];
        }
        int i = 0;
        // If every member is active, i ends equal to the length and member is not used.
        for (; i < spritePool[poolType].length && (member = spritePool[poolType][i]).active; i++){
        }
        if (i < spritePool[poolType].length) {
            // A dynamic spawn takes the first empty slot from dynamicStart onward and gets no
            // script data; the result is null when none is free.
            if (slot < 0) {
                for (int j = dynamicStart; j < activeSprites.length; j++){
                    if (activeSprites[j] == null) {
                        activeSprites[j] = member.createInstance(j);
                        return member;
                    }
                }
                return null;
            }
            // A fixed slot that already holds a sprite or is marked in spawnDisabled yields null,
            // so repeated spawn requests for a slot never double it.
            if (activeSprites[slot] != null) {
                return null;
            }
            if (!spawnDisabled[slot]) {
                member.slot = slot;
                member.setData(spawnScripts[slot]);
                activeSprites[slot] = member.createInstance(slot);
                return member;
            }
        }
        return null;
    }

    public final boolean isLockOpen()
    {
        if (lockSlot == 0) {
            return true;
        }
        if (activeSprites[lockSlot].subState == 7) {
            return true;
        }
        return false;
    }

    public final void clearSprite(int slot)
    {
        // Frees the slot without disabling it, so the sprite can spawn again when its cell comes
        // back.
        if (activeSprites[slot] == null) {
            return;
        }
        activeSprites[slot].active = false;
        activeSprites[slot] = null;
    }

    /**
     * Unlike clearSprite, this disables a fixed-slot sprite's slot until resetScene, so it
     * does not respawn when its cell is entered again. The slot must be below dynamicStart unless
     * the sprite is dynamic, because spawnDisabled covers only fixed slots.
     */
    public final void removeSprite(int slot)
    {
        if (activeSprites[slot] == null) {
            return;
        }
        activeSprites[slot].active = false;
        if (!activeSprites[slot].isDynamic()) {
            spawnDisabled[slot] = true;
        }
        activeSprites[slot] = null;
    }

    public final void runEvent(int eventIndex)
    {
        // Record byte 0 selects the action. Numbers from byte 18 on are stored as a hundreds byte
        // and a units byte, so 3 and 25 give 325.
        int type = GameMIDlet.readValue(triggerData[eventIndex],0,1);

        switch (type) {
            case 0:
                respawnX = GameMIDlet.readValue(triggerData[eventIndex],18,1) * 100;
                respawnX += GameMIDlet.readValue(triggerData[eventIndex],19,1);
                respawnY = GameMIDlet.readValue(triggerData[eventIndex],20,1) * 100;
                respawnY += GameMIDlet.readValue(triggerData[eventIndex],21,1);
                panTarget = GameMIDlet.readValue(triggerData[eventIndex],22,1);
                lockSlot = GameMIDlet.readValue(triggerData[eventIndex],23,1);
 
                // The respawn point, pan target and lock slot update on every run, but the pan
                // happens only while fired is clear.
                if (!fired[eventIndex]) {
                    fired[eventIndex] = true;
                    // A non-zero panTarget pans the camera to that slot only while the lock
                    // sprite is not at subState 7.
                    if (panTarget != 0 && activeSprites[lockSlot].subState != 7) {
                        panSlot = panTarget;
                        state = 3;
                        pauseTimer = 10;
                        // The camera is aimed 88 pixels left of and 135 above the target sprite,
                        // then clamped, and steerCamera sets the scroll directions used in state
                        // 3.
                        camTargetX = activeSprites[panTarget].posX - 88 * 1024;
                        camTargetY = activeSprites[panTarget].posY - 135 *1024;
                        clampCamera();
                        steerCamera();
                        return;
                    }
                }
                break;
            case 1:
                // Pool 11 has one member (POOL_SPEC {11, 1}). Byte 18 picks one of three start
                // positions: variant 1 moves left at 6 pixels per tick, and the others move right
                // at that speed.
                if (GameMIDlet.readValue(triggerData[eventIndex],18,1) == 0) {
                    spritePool[11][0].velX = 6144;
                    spritePool[11][0].posY = 300 * 1024;
                    spritePool[11][0].posX = 176 * 1024;
                } else if (GameMIDlet.readValue(triggerData[eventIndex],18,1) == 1){
                    spritePool[11][0].setup(0x80000000,0);
                    spritePool[11][0].velX = -6144;
                    spritePool[11][0].posY = 142 * 1024;
                    spritePool[11][0].posX = 1080 * 1024;
                } else {
                    spritePool[11][0].velX = 6144;
                    spritePool[11][0].posY = 112 * 1024;
                    spritePool[11][0].posX = 290 * 1024;
                }
                // Bytes 19 and 20 give the extent in pixels, stored in fixed point.
                int extent = GameMIDlet.readValue(triggerData[eventIndex],19,1) * 100;
                extent += GameMIDlet.readValue(triggerData[eventIndex],20,1);
                spritePool[11][0].extent = extent << 10;
                triggered[eventIndex] = true;
                
                break;
            case 2:
                int x = GameMIDlet.readValue(triggerData[eventIndex],18,1) * 100;
                x += GameMIDlet.readValue(triggerData[eventIndex],19,1);
                int y = GameMIDlet.readValue(triggerData[eventIndex],20,1) * 100;
                y += GameMIDlet.readValue(triggerData[eventIndex],21,1);
                int kind = GameMIDlet.readValue(triggerData[eventIndex],22,1);
                // Pool 12 sprites always go into a dynamic slot. None is shown when the pool or
                // the dynamic slots are used up.
                Enemy enemy = (Enemy) spawnSprite(12,-1);
                if (enemy != null) {
                    // Byte 22 becomes the Enemy type, placed at the pixel position from bytes 18
                    // to 21 with facing 0.
                    enemy.spawn(kind,x << 10,y << 10,0);
                }
                triggered[eventIndex] = true;
                break;
            case 3:
                state = 5;
                // Mode 3 leaves progress as it was. stepTimer 6 means the first key press counts
                // only on the sixth tick.
                mode = GameMIDlet.readValue(triggerData[eventIndex],18,1);
                if (mode == 0) {
                    progress = 16;
                } else if (mode == 1) {
                    progress = 20;
                } else if (mode == 2) {
                    progress = 24;
                }
                stepTimer = 6;
                triggered[eventIndex] = true;
                break;
        }
    }

    public final void steerCamera()
    {
        // Each axis moves at 10 pixels per tick (10240 fixed point) toward the target, or not at
        // all when already equal; the speed does not shrink near the target.
        if (camTargetX == screen.cameraX) {
            screen.scrollDx = 0;
        } else {
            screen.scrollDx = (camTargetX > screen.cameraX) ? (10240)
                    : (-10240);
        }
        if (camTargetY == screen.cameraY) {
            screen.scrollDy = 0;
        } else {
            screen.scrollDy = (camTargetY > screen.cameraY) ? (10240)
                    : (-10240);
        }
    }

    public final void clampCamera()
    {
        // Keeps a 176 by 180 pixel view inside the map: on a 704-pixel-wide map, a target of -5
        // pixels becomes 0 and 600 becomes 528. On a map narrower than the view, the right-edge
        // check runs last and leaves a negative target.
        int mapWidth = camera.getWidth() << 10;
        int mapHeight = camera.getHeight() << 10;
        int viewWidth = 176 *1024;
        int viewHeight = 180 * 1024;
        if (camTargetX < 0) {
            camTargetX = 0;
        }
        if (camTargetX + viewWidth > mapWidth) {
            camTargetX = mapWidth - viewWidth;
        }
        if (camTargetY < 0) {
            camTargetY = 0;
        }
        if (camTargetY + viewHeight > mapHeight){
            camTargetY = mapHeight - viewHeight;
        }
    }

    private final void sortVisible()
    {
        // Selection sort: each pass moves the entry that hasHigherPriority ranks first into
        // position i, so lower priority values are drawn first and end up underneath.
        for (int i = 0; i < sortCount - 1; i++) {
            int best = i;
            for (int j = i + 1; j < sortCount; j++){
                if (hasHigherPriority(visibleSprites[j],visibleSprites[best])) {
                    best = j;
                }
            }
            if (i == best) {
                continue;
            }
            Screen tmp = visibleSprites[i];
            visibleSprites[i] = visibleSprites[best];
            visibleSprites[best] = tmp;
        }
    }

    private final boolean hasHigherPriority(Screen a,Screen b)
    {
        // A null never outranks, and equal priorities fall back to drawPriority by type; when both
        // keys are equal, the existing order stays.
        if (a == null || b == null) {
            return false;
        }
        if (a.priority == b.priority) {
            if (drawPriority[a.type] < drawPriority[b.type]) {
                return true;
            }
        } else if (a.priority < b.priority) {
            return true;
        }
        return false;
    }

    public final byte[] getScript(int offset)
    {
        return spawnScripts[offset];
    }

    public final void unload()
    {

        // Pool 0 is skipped, so the player survives; instance itself stays set, but its camera,
        // sprite tables, scripts and trigger state are dropped.
        instance.camera.release();
        instance.camera = null;
        for (int i = 0; i < activeSprites.length; i++){
            activeSprites[i] = null;
            sortBuffer[i] = null;
        }
        activeSprites = null;
        sortBuffer = null;
        for (int i = 0; i < visibleSprites.length; i++){
            visibleSprites[i] = null;
        }
        for (int i = 1; i < spritePool.length; i++){
            if (spritePool[i] == null) {
                continue;
            }
            for (int j = 0; j < spritePool[i].length; j++){
                spritePool[i][j] = null;
            }
            spritePool[i] = null;
        }
        for (int i = 0; i < cellSpawns.length; i++){
            cellSpawns[i] = null;
        }
        cellSpawns = null;
        for (int i = 0; i < spawnScripts.length; i++){
            spawnScripts[i] = null;
        }
        spawnScripts = null;
        for (int i = 0; i < triggerData.length; i++){
            triggerData[i] = null;
        }
        triggerData = null;
        triggered = null;
        fired = null;
        spawnDisabled = null;
        levelSlots = null;
        progressBar = null;
        System.gc();
    }

    public static final Scene2 load(GameScreen gameScreen,int stage)
    {
        // The new instance replaces any earlier one before reading starts, so getInstance already
        // returns it even when loading fails and null comes back.
        instance = new Scene2();
        instance.camera = new Camera(176,180);
        instance.screen = gameScreen;
        currentStage = stage;
        try {
            InputStream stream = GameMIDlet.openResource("/res/s.bin",stage);
            instance.cellWidth = GameMIDlet.readShort(stream);
            instance.cellHeight = GameMIDlet.readShort(stream);
            int version;
            byte secondary = 0;
            // A version 2 header carries an extra skipped byte and a secondary layer byte;
            // otherwise secondary stays 0.
            if ((version = stream.read()) == 2) {
                GameMIDlet.readByte(stream);
                secondary = GameMIDlet.readByte(stream);
            }
            GameMIDlet.readByte(stream);
            byte primary = GameMIDlet.readByte(stream);

            instance.camera.setup(primary,secondary,version);

            // sprite pools to preload
            int typeCount = stream.read();
            // preloadPools has 16 rows, so more than 16 pool types throws and load returns null.
            for (int poolIndex = 0; poolIndex < typeCount; poolIndex++) {
                // Each entry is three bytes: pool type, a base count and an extra count added to
                // it.
                int poolType = GameMIDlet.readByte(stream);
                int base = GameMIDlet.readByte(stream);
                int total = base + GameMIDlet.readByte(stream);
                preloadPools[poolIndex][0] = poolType;
                preloadPools[poolIndex][1] = total;
            }

            // triggers
            int eventCount = GameMIDlet.readByte(stream);
            triggerData = new byte[eventCount][];
            triggered = new boolean[eventCount];
            fired = new boolean[eventCount];
            for (int i = 0; i < eventCount; i++) {
                // Each record's length byte counts only the bytes past the fixed 18-byte head that
                // holds the type and area.
                int size = GameMIDlet.readByte(stream);
                size += 18;
                triggerData[i] = new byte[size];
                stream.read(triggerData[i]);
            }
            
            // spawn scripts
            int spawnCount = stream.read();
            // Fixed slots match spawn scripts one to one, and 30 dynamic slots follow them.
            dynamicStart = spawnCount;
            
            sortBuffer = new Screen[spawnCount + 30];
            activeSprites = new Screen[spawnCount + 30];
            spawnScripts = new byte[spawnCount][];
            spawnDisabled = new boolean[spawnCount];
            
            for (int i = 0; i < spawnCount; i++) {
                int size = GameMIDlet.readByte(stream);
                // The script length byte leaves out 7 fixed bytes.
                size += 7;
                spawnScripts[i] = new byte[size];
                stream.read(spawnScripts[i]);
            }
            
            // per-cell lists
            instance.cellCount = (instance.camera.getHeight() / instance.cellHeight) * (instance.camera.getWidth() / instance.cellWidth);
            
            cellEnterEvents = new byte[instance.cellCount][];
            for (int j = 0; j < instance.cellCount; j++){
                int size = GameMIDlet.readByte(stream);
                // A zero length leaves the cell's entry null, which update, resetScene and
                // updateCell check for.
                if (size > 0) {
                    cellEnterEvents[j] = new byte[size];
                    stream.read(cellEnterEvents[j]);
                }
            }
            
            instance.levelSlotCount = GameMIDlet.readByte(stream);
            levelSlots = new byte[instance.levelSlotCount];
            stream.read(levelSlots);
            
            cellSpawns = new byte[instance.cellCount][];
            for (int j = 0; j < instance.cellCount; j++){
                int size;
                if ((size = stream.read()) > 0) {
                    cellSpawns[j] = new byte[size];
                    stream.read(cellSpawns[j]);
                }
            }
            
            stream.close();
            // Pools are filled only after the stream is closed.
            for (int i = 0; i < typeCount; i++){
                loadSpriteType(gameScreen,preloadPools[i][0]);
            }
        } catch (Exception ex) {
            System.out.println("Exception when load scene: " + ex);
            return null;
        }
        return instance;
    }
    
}
