/*
 * Runs per-type behaviour for pooled enemy sprites. spawn resets an instance, takes the player
 * from the Scene2 singleton and sets each type's starting motion and timers. Each tick, update
 * runs the type's logic: countdowns, despawning when out of view, firing a bullet or alerting
 * other sprites. move then applies velocity, acceleration and per-type collision resolution.
 * Positions and speeds are fixed point with 1024 units per pixel, and spawn must run before
 * update, because the type 7 branch uses the player reference spawn stores.
 */
package game.engine;

public final class Enemy extends Screen {
    private Player player;
    private int facing;

    public Enemy(int type,Scene profile,GameScreen owner) {
        super(type,profile);
        screen = owner;
    }

    public final void spawn(int type,int x,int y,int facing)
    {
        // The facing argument is ORed into the word passed to setup, and the switch tests
        // this.type as setup leaves it; this.facing goes back to 0 for every type but 7.
        this.setup(type | facing,0);
        posX = x;
        posY = y;
        deltaY = deltaX = velY = velX = accelY = accelX = 0;
        onGround = hitTimer = flashTimer = 0;
        burst = collidable = true;
        wait = alertTimer = timer = this.facing = kind = priority = 0;
        player = Scene2.getInstance().getPlayer();
        switch (this.type) {
            // Type 7 starts 30 pixels ahead on its facing side and 5 pixels higher, moving 30
            // pixels per tick that way; a facing argument of 0 gives +1, anything else -1.
            case 7:
                this.facing = facing == 0 ? 1 : -1;
                velX = this.facing * 30 * 1024;
                timer = 4;
                posY -= 5 * 1024;
                posX += this.facing * 30 * 1024;
                break;
            // Type 12 only runs out a countdown of 23 updates before update deactivates it.
            case 12:
                timer = 23;
                break;
            // From accelY alone, velY goes -10241, -5121, -1 and then 5119 over successive move
            // calls, so the sprite rises briefly and then falls; type 8 also starts 20 pixels to
            // the side.
            case 8:
                velX = (facing == 0) ? (10 * 1024) : (-10 * 1024);
                posX += (facing == 0) ? (20 * 1024) : (-20 * 1024);
                posY -= 30 * 1024;
                velY = (-10 * 1024 - 1);
                accelY = 5 * 1024;
                burst = false;
                break;
            // Type 14 is not collidable, has kind 2 and a timer of 2 that update counts down only
            // while burst is set.
            case 14:
                velX = (facing == 0) ? (10 * 1024) : (-10 * 1024);
                posY -= 30 * 1024;
                velY = (-10 * 1024 - 1);
                accelY = 5 * 1024;
                burst = false;
                kind = 2;
                timer = 2;
                collidable = false;
                break;
        }
    }

    public final void update()
    {
        switch (type) {
            case 4:
                if (isOffscreen()) {
                    deactivate();
                    return;
                }
                break;
            case 7:
                // A type 7 sprite vanishes when the player is in state 14. Otherwise its timer of
                // 4 runs out on the fourth update and reverses its horizontal velocity. After that
                // it catches and kills the player once within 30 pixels horizontally, and each
                // tick it halves its vertical distance to the player, so 40 pixels becomes 20.
                if (player.state == 14) {
                    deactivate();
                    return;
                }
                timer--;
                if (timer == 0) {
                    velX = -facing * 30 * 1024;
                } else if (timer < 0) {
                    if (Math.abs(posX - player.posX) <= 30 * 1024) {
                        player.caught = true;
                        player.kill();
                        deactivate();
                        return;
                    }
                    posY += (player.posY - posY) / 2;
                }
                // Runs on every tick that a type 7 sprite survives, including the tick on which it
                // reverses.
                alertNearby();
                break;
            case 8:
                if (!screen.isInView(this)) {
                    deactivate();
                    return;
                }
                // With burst set, the sprite fires one bullet and removes itself in the same tick.
                if (burst) {
                    spawnBullet();
                    deactivate();
                    break;
                }
                if (subState == 1 || subState == 3) {
                    chase();
                    break;
                }
                break;
            case 12:
                timer--;
                if (timer <= 0) {
                    deactivate();
                    break;
                }
                break;
            case 14:
                // When alertTimer is non-zero or canSee finds the player, setup is called with 1
                // ORed into the current flags and moveTo targets the current position, which ends
                // this tick's work.
                if (state == 0) {
                    if (alertTimer != 0 || canSee(player,0)) {
                        setup(1 | flags,0);
                        moveTo(posX,posY,4);
                        return;
                    }
                    if (!screen.isInView(this)) {
                        deactivate();
                        return;
                    }
                    // While burst is set, the timer counts down and horizontal speed is zeroed
                    // once it reaches 0.
                    if (burst) {
                        timer--;
                        if (timer <= 0) {
                            velX = 0;
                            return;
                        }
                        break;
                    }
                    break;
                }
                // Outside state 0, only the off-screen test applies.
                if (isOffscreen()) {
                    deactivate();
                    return;
                }
                break;
        }
    }

    private void spawnBullet()
    {
        // Pool type 3 goes into a dynamic slot; when that pool or the dynamic slots are full, the
        // result is null and no bullet is fired.
        HudScreen bullet = (HudScreen) Scene2.getInstance().spawnSprite(3,-1);
        if (bullet != null) {
            bullet.launch(6,posX,posY,flags);
        }
    }

    /**
     * The scan reads sortBuffer, which drawSprites fills by copying activeSprites, so it sees the
     * sprites as of the last draw. Candidates must be active, have a non-zero kind other than 1,
     * zero extent and positive health. Each candidate that canSee finds gets alertTimer 4, which a
     * type 14 sprite in state 0 treats as an alert.
     */
    public final void alertNearby()
    {
        for (int i = 0; i < Scene2.sortBuffer.length; i++) {
            Screen object;
            if ((object = Scene2.sortBuffer[i]) == null) {
                continue;
            }
            if (!object.active) {
                continue;
            }
            if (object.kind != 0 && object.extent == 0) {
                if (object.kind == 1) {
                    continue;
                }
                if (object.health <= 0) {
                    continue;
                }
                if (canSee(object,1)) {
                    object.alertTimer = 4;
                }
            }
        }
    }

    public final void move()
    {
        // Gravity comes first; the deltas then take the velocity from before acceleration is
        // added, so a change in acceleration shows in position one tick later.
        applyGravity();
        deltaX = velX;
        deltaY = velY;
        velX += accelX;
        velY += accelY;
        // Type 7 resolves collisions only on its facing side, with facing 1 testing the right.
        // Types 8 and 14 resolve both sides and the tiles, and other types move unchecked.
        if (type == 7) {
            if (facing == 1) {
                resolveRight();
            } else {
                resolveLeft();
            }
        } else if (type == 8 || type == 14) {
            resolveLeft();
            resolveRight();
            resolveTiles();
        }
        // Position changes only after resolution, so any change the resolve calls make to deltaX
        // or deltaY applies on this tick.
        posX += deltaX;
        posY += deltaY;
    }
}
