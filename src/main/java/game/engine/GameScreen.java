/*
 * Runs a 176x208 FullCanvas game. A background thread requests a repaint about every 80 ms, and
 * paint runs one frame of whichever screen screenState selects: intro pictures, sound choice,
 * menu, level loading, gameplay, results, help and rankings. Key events become a single bit value
 * in keyCode, which each screen polls during paint and then consumes through resetKeyState. Level
 * loading is spread over frames by advanceStep, and the camera is kept in 10-bit fixed point and
 * pushed to the scene's Camera. Progress and a five-entry score table live in GameMIDlet data
 * slots, read and written with getData and setData and followed by accessRecords calls.
 */
package game.engine;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Runnable side only paces repaints; the screens themselves advance inside paint.
 */
public final class GameScreen extends FullCanvas implements Runnable
{
    /**
     * The repaint loop keeps running while this is non-null, and stopThread clears it to end the
     * loop.
     */
    protected volatile Thread gameThread;
    
    protected GameMIDlet midlet;
    
    /**
     * Gates repaint requests. The thread starts before the constructor sets this true, so the loop
     * idles until then; stopThread sets it false.
     */
    private volatile boolean running;
    
    /**
     * Holds only the most recent key as one bit value from mapKeyCode, not an OR of held keys. A
     * new press overwrites it, a release clears it, and resetKeyState falls back to heldDirection.
     */
    private int keyCode;
    
    /** 按住的左右方向键值 */
    private int heldDirection;
    
    /**
     * Volatile because paint writes it on the UI thread while run reads it on the game thread.
     */
    private volatile boolean painting;
    
    /**
     * Selects the paint branch: 0 startup pictures, 14 and 15 logo screens, 7 sound choice, 2 main
     * menu, 8 opening text, 3 level loading, 4 gameplay, 13 level results, 5 ending text, 6 death,
     * 9 help, 10 about, 11 level select, 12 rankings, 16 no save.
     */
    public int screenState;
    
    /**
     * Counts paint calls. Its value mod 4 drives the two-frame on, two-frame off blinking of
     * prompts and picks sprite frames.
     */
    public int frameCounter;
    
    /**
     * Per-screen counter whose meaning depends on screenState: the phase in the startup and result
     * screens, the frame count in the scrolling texts and logo wait, the first line of the help
     * page, and the load step in state 3. Most transitions reset it to 0.
     */
    private int stateStep;
    
    /** 当前关卡 */
    public int levelIndex;
    
    /**
     * Millisecond time at which the current timed intro picture started.
     */
    private long timestamp;
    
    /**
     * Text for the current text screen. It is loaded from /res/string.bin on entry and set to null
     * when help, about, the ending or the opening text is left.
     */
    private String messageText;
    
    // ----- 图片 -----
    private Image logoImage;
    /**
     * Startup pictures, all loaded in loadResources and set to null when the logo screen ends so
     * the memory can be reclaimed.
     */
    private Image titleImage;
    private Image bannerImage;
    private Image creditImage;
    private Image splashImage;
    
    /**
     * Loaded once in loadResources with argument 12.
     */
    public SpriteSet spriteSet;
    
    public Screen screenObject;
    
    public String dialogueText;
    
    /**
     * The main menu shows entries minOption..maxOption. minOption is 0 only when the menu is
     * opened from gameplay, which adds the resume entry.
     */
    public int minOption;
    public int maxOption;
    /**
     * Index into menuLabels of the highlighted entry.
     */
    public int selectedOption;
    
    /**
     * Set true once the first level finishes loading and reset when the logo screen ends.
     * advanceStep uses it to tell a first load from a level switch.
     */
    private boolean levelLoaded;
    
    /**
     * Cursor in the level-select list, kept within 0..gameData[6].
     */
    public int menuIndex;
    
    /** 摄像机 X 坐标 (固定点 10 位) */
    public int cameraX;
    
    /** 摄像机 Y 坐标 (固定点 10 位) */
    public int cameraY;
    
    /**
     * Amount updateCamera adds to cameraX on each call, in the same fixed point. clampCamera
     * zeroes it once the target is reached.
     */
    public int scrollDx;
    
    public int scrollDy;
    
    /**
     * Frame counter for the result animation and the score count-up, advanced by
     * drawResultAnimation.
     */
    public int subStep;
    
    /**
     * Set by advanceStep on its final step, so state 3 can switch to gameplay in the same frame.
     */
    private boolean transitionDone;
    
    /**
     * Entries 0 to 8 follow selectedOption; entry 9 replaces entry 3 when gameData[1] is 0.
     */
    public static final String[] menuLabels = new String[] { "返回游戏", "新游戏", "载入进度", "声音 开", "最高分数", "帮助", "关于", "选关", "退出", "声音 关" };
    
    /**
     * 176*40/2 = 3520 shorts, exactly one 176x20 band of 16-bit pixels for fillPattern. It is
     * static, so all instances share it.
     */
    private static short[] pixelBuffer = new short[176 * 40 / 2];
    
    
    /**
     * Starts the repaint thread at once and opens in state 0, whose first frame loads resources.
     */
    public GameScreen(GameMIDlet midlet)
    {
        this.midlet = midlet;
        this.gameThread = new Thread(this);
        gameThread.start();
        this.running = true;
        this.painting = false;
        this.heldDirection = 0;
        this.screenState = 0;
    }
    
    
    /**
     * 游戏主循环：未在绘制时，约每 80 毫秒请求一次重绘
     */
    public final void run()
    {
        final long delay = 80L;
        
        try
        {
            long t = System.currentTimeMillis();
            while (gameThread != null)
            {
                if (running && !painting)
                {
                    long d = System.currentTimeMillis() - t;
                    if (d < delay)
                    {
                        // Sleeps only four fifths of the time left. Example: 30 ms after the last
                        // repaint it sleeps (80 - 30) * 4 / 5 = 40 ms.
                        Thread.sleep((delay - d) * 4 / 5);
                    }
                    repaint();
                    t = System.currentTimeMillis();
                }
            }
        }
        catch (Exception ex){}
    }
    
    
    /**
     * 转化键值
     * @param key 输入的原始键值
     * @return 转化后的整形键值
     */
    private int mapKeyCode(int key)
    {
        // 键值整形
        int keyCode = 0;
        // Negative values are FullCanvas key codes, and the game actions UP, LEFT, RIGHT and DOWN
        // are also accepted. Unlisted keys map to 0.
        switch (key)
        {
            case -1:
            case UP:
            case KEY_NUM2:
                keyCode = 4; // UP; 0100B
                break;
            
            case -4:
            case RIGHT:
            case KEY_NUM6:
                keyCode = 2; // RIGHT; 0010B
                // Only left and right are remembered as held. resetKeyState restores them as
                // keyCode, while up, down and other keys are consumed after one use.
                heldDirection = 2;
                break;
            
            case -2:
            case DOWN:
            case KEY_NUM8:
                keyCode = 8; // DOWN; 1000B
                break;
            
            case -3:
            case LEFT:
            case KEY_NUM4:
                keyCode = 1; // LEFT; 0001B
                heldDirection = 1;
                break;
                
            case -5:
            case KEY_NUM5:
                keyCode = 16; // FIRE; 10000B
                break;
                
            case KEY_NUM0:
                keyCode = 256; // 数字键 0
                break;
            
            case KEY_POUND:
            case KEY_NUM9:
                keyCode = 8192; // # 键或数字键 9
                break;
            
            case KEY_NUM1:
                keyCode = 32; // 数字键 1
                break;
            
            case KEY_NUM3:
                keyCode = 64; // 数字键 3
                break;
            
            case KEY_NUM7:
                keyCode = 16384; // 数字键 7
                break;
            
            case -6:
                keyCode = 262144; // LEFTSOFT
                break;
            
            case -7:
                keyCode = 524288; // RIGHTSOFT
                break;
        }
        return keyCode;
    }
    
    
    /**
     * Soft keys are checked before mapping because they change screenState at once, instead of
     * waiting for paint to poll keyCode.
     */
    public final void keyPressed(int key)
    {
        // During gameplay the left soft key opens the menu with the resume entry. It returns
        // without setting keyCode, so the menu does not act on this press.
        if (key == -6) // 左软键
        {
            if (screenState == 4) // 游戏状态
            {
                selectedOption = 0;
                minOption = 0;
                screenState = 2; // 主菜单
                resetKeyState();
                return;
            }
        }
        else if (key == -7) // 右软键
        {
            // The right soft key leaves help, about, level select, rankings and the no-save
            // screen. keyCode is still set afterwards, but the menu reacts only to up, down, fire
            // and the left soft key.
            if (screenState == 9 || screenState == 10 || screenState == 12 || screenState == 11 || screenState == 16)
            {
                screenState = 2; // 主菜单
                stateStep = 0;
                resetKeyState();
            }
        }
        keyCode = mapKeyCode(key);
    }
    
    
    
    
    /**
     * While a left or right key is held, only releasing that same key clears keyCode; other
     * releases are ignored. Example: hold right, then press and release 5. keyCode stays 16 until
     * a screen calls resetKeyState, which sets it back to 2.
     */
    public final void keyReleased(int key)
    {
        if (heldDirection == 2) // 右方向
        {
            if (isRightKey(key))
            {
                keyCode = 0;
                heldDirection = 0;
                return;
            }
        }
        else if (heldDirection == 1)
        {
            if (isLeftKey(key))
            {
                keyCode = 0;
                heldDirection = 0;
                return;
            }
        }
        else
        {
            // With no direction held, any release clears the key.
            keyCode = 0;
        }
    }
    
    
    /**
     * Recognises the same three codes that mapKeyCode turns into RIGHT.
     */
    private boolean isRightKey(int key)
    {
        if (key == -4 || key == RIGHT || key == KEY_NUM6)
        {
            return true;
        }
        return false;
    }
    
    
    /**
     * Recognises the same three codes that mapKeyCode turns into LEFT.
     */
    private boolean isLeftKey(int key)
    {
        if (key == -3 || key == LEFT || key == KEY_NUM4)
        {
            return true;
        }
        return false;
    }
    
    
    /**
     * Each call updates the current screen's state and draws it in the same pass, so a change of
     * screenState shows from the next frame.
     */
    public final void paint(Graphics g)
    {
        frameCounter++;
        // run() requests no repaint while this flag is true; it is cleared after the switch, or
        // when the frame throws.
        painting = true;
        // 设置默认字体
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // An exception in a frame is printed and the rest of that frame is dropped. painting is
        // reset, so the loop keeps requesting frames.
        try
        {
            switch (screenState)
            {
                case 0: // ---------------------- 载入游戏资源 ----------------------
                    // The startup pictures are timed by wall clock at 2200 ms, 1700 ms and 1700
                    // ms. The very first frame only loads resources and draws nothing.
                    g.setClip(0, 0, 176, 208);
                    
                    if (stateStep == 0) // 第一次进入屏载入资源
                    {
                        loadResources();
                        stateStep = 1;
                        timestamp = System.currentTimeMillis();
                    }
                    else if (stateStep == 1) // 第一幅开场画面
                    {
                        // Anchor 17 is HCENTER|TOP, so the image is centred on x = 88, the middle
                        // of the 176-pixel screen.
                        g.drawImage(titleImage, 88, 60, 17);
                        g.setColor(238, 25, 33);
                        if (System.currentTimeMillis() - timestamp > 2200L)
                        {
                            stateStep = 2;
                            timestamp = System.currentTimeMillis();
                        }
                    }
                    else if (stateStep == 2) // 第二幅开场画面
                    {
                        g.setColor(0xFFFFFF);
                        g.fillRect(0, 0, 176, 208);
                        // Anchor 20 is TOP|LEFT, the anchor used for most positioned drawing here.
                        g.drawImage(bannerImage, 15, 15, 20);
                        g.drawImage(creditImage, 35, 103, 20);
                        g.setColor(155, 166, 173);
                        g.drawString("星河无线代理发行", 64, 149, 20);
                        if (System.currentTimeMillis() - timestamp > 1700L)
                        {
                            stateStep = 3;
                            timestamp = System.currentTimeMillis();
                        }
                    }
                    else if (stateStep == 3) // 第三幅开场画面
                    {
                        g.setColor(0xFFFFFF);
                        g.fillRect(0, 0, 176, 208);
                        // Centres the picture. Example: a 100x60 image lands at (38, 74).
                        g.drawImage(splashImage, (176 - splashImage.getWidth()) / 2, (208 - splashImage.getHeight()) / 2, 20);
                        if (System.currentTimeMillis() - timestamp > 1700L)
                        {
                            stateStep = 4;
                        }
                    }
                    else if (stateStep == 4)
                    {
                        // resetKeyState drops any key pressed during the pictures, so it cannot
                        // answer the sound question.
                        screenState = 7; // 声音选项
                        resetKeyState();
                    }
                    break;
                    
                case 15:
                {
                    // Incremented before the checks, so the first frame sees 1. The picture is
                    // loaded and drawn once; later frames only count until 150 paint calls have
                    // passed.
                    stateStep++;
                    if (stateStep == 1) // 载入并显示图片
                    {
                        logoImage = GameMIDlet.loadImage("/res/logo.bin", 5);
                        g.drawImage(logoImage, (176 - logoImage.getWidth()) / 2, (208 - logoImage.getHeight()) / 2, 20);
                    }
                    else if (stateStep == 150)
                    {
                        // Returns to the menu without the resume entry.
                        minOption = 1;
                        selectedOption = 1;
                        stateStep = 0;
                        screenState = 2; // 主菜单
                        resetKeyState();
                    }
                    break;
                }
                case 2: // ---------------------- 主菜单  ----------------------
                {
                    // Menu input is handled before drawing and then consumed with resetKeyState,
                    // so a key acts once per press even while still held.
                    activateMenuItem();
                    resetKeyState();
                    
                    // 清屏
                    fillScreen(g, 0);
                    // 绘制菜单文字
                    int idx;
                    for (int i = minOption; i <= maxOption; i++)
                    {
                        // The highlighted entry is white and the others gold.
                        g.setColor(selectedOption == i ? 0xFFFFFF : 0xD9C14C);
                        idx = i;
                        if (i == 3) // 声音选项
                        {
                            if (GameMIDlet.gameData[1] == 0) // 关闭声音
                            {
                                idx = 9;
                            }
                        }
                        // Rows are 17 pixels apart starting at y = 35 + i*17, so entry 1 sits at
                        // 52 and entry 8 at 171.
                        g.drawString(menuLabels[idx], 88, 35 + i * 17, 17);
                    }
                    break;
                }
                case 3: // ---------------------- 关卡开始  ----------------------
                    // 进度条
                    int n = 6;
                    // advanceStep performs one load step and increments stateStep, so the bar
                    // below already counts the step just done.
                    advanceStep(levelIndex);
                    
                    fillScreen(g, 0);
                    // 绘制 Level * 关
                    g.setColor(0xD9, 0xC1, 0x4C);
                    g.drawString("第 " + (levelIndex + 1) + " 关", 88, 60, 17);
                    
                    g.setColor(0xD9, 0xC1, 0x4C);
                    g.drawRect(12, 168, 151, n);
                    
                    g.setColor(0);
                    g.fillRect(13, 169, 150, n - 1);
                    
                    // stateStep runs 1..6 here, giving bar ends of 24, 49, 74, 98, 123 and 148.
                    // The last line reaches x = 151, inside the outline that spans x 12 to 163.
                    int progress = stateStep * 148 / n;
                    
                    g.setColor(0x00, 0xFF, 0x00);
                    g.drawLine(14, 170, progress + 3, 170);
                    
                    g.setColor(0x00, 0xBB, 0x00);
                    g.drawLine(14, 171, progress + 3, 171);
                    
                    g.setColor(0x00, 0x77, 0x00);
                    g.drawLine(14, 172, progress + 3, 172);
                    
                    // transitionDone is set only by the final load step, so gameplay starts right
                    // after the frame that finishes loading.
                    if (transitionDone)
                    {
                        stateStep = 0;
                        resetKeyState();
                        screenState = 4; // 游戏状态
                    }
                    break;
                    
                case 4: // ---------------------- 游戏状态  ----------------------
                    // Gameplay logic and drawing are delegated to the Scene2 singleton, updated
                    // first and then drawn each frame.
                    Scene2.getInstance().update();
                    Scene2.getInstance().draw(g);
                    break;
                    
                case 5: // ---------------------- 通关  ----------------------
                    fillScreen(g, 0);
                    g.setColor(0xD9, 0xC1, 0x4C);
                    // Draws the ending from the 22nd line of the text: at most 4 lines, 16 pixels
                    // apart, rising one pixel per frame from the bottom edge. State 8 shows the
                    // same text from its first line.
                    drawScrollingText(g, messageText, 10, 208 - stateStep, 21, 4, 16, 20);
                    stateStep++;
                    // Holding up adds 5 more, so the text scrolls six times faster. At 280 the
                    // screen moves on to state 15.
                    if (keyCode == 4)
                    {
                        stateStep += 5;
                    }
                    if (stateStep >= 280)
                    {
                        stateStep = 0;
                        screenState = 15;
                        messageText = null;
                        resetKeyState();
                    }
                    break;
                    
                case 6: // ---------------------- 游戏结束  ----------------------
                    // The first frame draws the message once and records the score. Later frames
                    // draw nothing new and only wait for fire.
                    if (stateStep == 0)
                    {
                        fillScreen(g, 0);
                        g.setColor(0xD9, 0xC1, 0x4C);
                        g.drawString("你 挂 了", 88, 90, 17);
                        stateStep++;
                        recordScore();
                        // Clears a key held from gameplay so it cannot dismiss the message at
                        // once.
                        resetKeyState();
                        break;
                    }
                    
                    if (keyCode == 16)
                    {
                        stateStep = 0;
                        minOption = 1;
                        selectedOption = 1;
                        screenState = 2; // 主菜单
                        resetKeyState();
                    }
                    break;
                    
                case 7: // ---------------------- 声音选项  ----------------------
                    fillScreen(g, 0);
                    g.setColor(0xD9, 0xC1, 0x4C);
                    g.drawString("是 否 使 用 声 音", 88, 90, 17);
                    g.drawString("是", 16, 185, 20);
                    g.drawString("否", 145, 185, 20);
                    
                    // The left soft key (262144) sits under 是 and turns sound on; the right soft
                    // key (524288) under 否 turns it off. Either one stores the choice and starts
                    // the logo screen.
                    if (keyCode == 262144)
                    {
                        GameMIDlet.setData(1, 1);
                        screenState = 14; // 开场图片
                        GameMIDlet.accessRecords(1);
                        stateStep = 0;
                        // Starts the 6800 ms logo timer that state 14 checks.
                        timestamp = System.currentTimeMillis();
                    }
                    else if (keyCode == 524288)
                    {
                        GameMIDlet.setData(1, 0);
                        screenState = 14; // 开场图片
                        GameMIDlet.accessRecords(1);
                        stateStep = 0;
                        timestamp = System.currentTimeMillis();
                    }
                    break;
                    
                case 8: // ---------------------- 新游戏开场文字  ----------------------
                    // stateStep is how far the text has risen. It is clamped to 520 before drawing
                    // and reset to 0 below -5, so the up and down changes made after drawing can
                    // overshoot for at most one frame.
                    stateStep++;
                    fillScreen(g, 0);
                    g.setColor(0xD9, 0xC1, 0x4C);
                    if (stateStep >= 520)
                    {
                        stateStep = 520;
                    }
                    else if (stateStep < -5)
                    {
                        stateStep = 0;
                    }
                    drawScrollingText(g, messageText, 10, 208 - stateStep, 0, 21, 17, 20);
                    if (stateStep >= 520)
                    {
                        // Blinks the prompt white for two frames and gold for two, using
                        // frameCounter mod 4.
                        if (frameCounter % 4 == 0 || frameCounter % 4 == 1)
                        {
                            g.setColor(0xFFFFFF);
                        }
                        g.drawString("按 键 5 继 续", 88, 100, 17);
                    }
                    // Fire starts loading the first level. Up and down are not consumed, so
                    // holding them keeps scrolling every frame: up adds 6 on top of the normal 1,
                    // and down takes 7.
                    if (keyCode == 16)
                    {
                        stateStep = 0;
                        screenState = 3;
                        messageText = null;
                        resetKeyState();
                    }
                    else if (keyCode == 4)
                    {
                        stateStep += 6;
                    }
                    else if (keyCode == 8)
                    {
                        stateStep -= 7;
                    }
                    break;
                    
                case 9: // ---------------------- 帮助  ----------------------
                    fillScreen(g, 0);
                    g.setColor(0xD9, 0xC1, 0x4C);
                    // stateStep is the first line of the current page: 11 lines per page from y =
                    // 24, 14 pixels apart.
                    drawScrollingText(g, messageText, 10, 24, stateStep, 11, 14, 20);
                    if (stateStep > 21)
                    {
                        drawWrappedText(g, "首页", 10, 188, 20);
                    }
                    else
                    {
                        drawWrappedText(g, "下一页", 10, 188, 20);
                    }
                    drawWrappedText(g, "返回", 145, 188, 20);
                    
                    if (keyCode == 262144) // 左软键
                    {
                        // From 22 the next page would start at 33, which is past 23, so it wraps
                        // to 0.
                        stateStep += 11;
                        resetKeyState();
                        if (stateStep > 23)
                        {
                            stateStep = 0;
                        }
                    }
                    else if (keyCode == 524288)
                    {
                        stateStep = 0;
                        screenState = 2; // 主菜单
                        messageText = null;
                        resetKeyState();
                    }
                    break;
                    
                case 10: // ---------------------- 关于  ----------------------
                    fillScreen(g, 0);
                    g.setColor(0xD9, 0xC1, 0x4C);
                    drawWrappedText(g, messageText, 10, 10, 15);
                    drawWrappedText(g, "返回", 145, 188, 20);
                    if (keyCode == 524288)
                    {
                        screenState = 2; // 主菜单
                        messageText = null;
                        resetKeyState();
                    }
                    break;
                    
                case 11: // ---------------------- 选关  ----------------------
                {
                    fillScreen(g, 0);
                    g.setColor(0xD9, 0xC1, 0x4C);
                    // A value of -1 here means no level has been recorded yet; finishLevel raises
                    // slot 6 as levels are finished.
                    if (GameMIDlet.gameData[6] == -1) // 没有记录
                    {
                        g.drawString("暂 无 记 录", 88, 100, 17);
                    }
                    else
                    {
                        // Cursor moves and selection are handled before drawing, and the key is
                        // consumed afterwards.
                        moveMenuCursor();
                        resetKeyState();
                        byte max = GameMIDlet.gameData[6];
                        
                        // 绘制关卡编号
                        for (int i = 0; i <= max; i++)
                        {
                            g.setColor(menuIndex == i ? 0xFFFFFF : 0xD9C14C);
                            // Rows are 17 pixels apart from y = 29, so with a maximum of 8 the
                            // ninth level sits at y = 165.
                            g.drawString("第 " + (i + 1) + " 关", 88, 12 + 17 * (i + 1), 17);
                        }
                        g.setColor(0xD9, 0xC1, 0x4C);
                        g.drawString("确定", 10, 190, 20);
                    }
                    g.drawString("返回", 145, 190, 20);
                    break;
                }
                case 12: // ---------------------- 排行榜  ----------------------
                    fillScreen(g, 0);
                    g.setColor(0xD9, 0xC1, 0x4C);
                    g.drawString("排 行 榜", 88, 30, 17);
                    // Scores are stored in data slots 7, 9, 11, 13 and 15, highest first, as
                    // recordScore keeps them.
                    for (int i = 0; i < 5; i++)
                    {
                        g.drawString("第 " + (i + 1) + " 名: ", 40, 65 + i * 22, 20);
                        // Anchor 17 centres each score on x = 130.
                        g.drawString("" + GameMIDlet.getData(7 + i * 2), 130, 65 + i * 22, 17);
                    }
                    
                    g.drawString("返回", 145, 190, 20);
                    break;
                    
                case 13:
                {
                    fillScreen(g, 0);
                    // Uses a bold font for this screen; paint sets the plain font again at the
                    // start of every frame.
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    Player player = Scene2.getInstance().getPlayer();
                    // The first frame only resets subStep and enters the animation at phase 1.
                    if (stateStep == 0)
                    {
                        subStep = 0;
                        stateStep = 1;
                        break;
                    }
                    
                    g.setColor(0xD9, 0xC1, 0x4C);
                    // Advances subStep and may move stateStep from 1 to 2 or from 2 to 3 before
                    // the checks below run in the same frame.
                    drawResultAnimation(g);
                    g.drawString("第 " + (levelIndex + 1) + " 关", 88, 40, 17);
                    g.drawString("生 命 : " + player.health, 100, 75, 20);
                    g.drawString("秒 杀 : " + player.kills, 100, 95, 20);
                    
                    // In phase 2 the score count starts while the returning sprite is still
                    // moving, and subStep is not reset on entering phase 3, so the count carries
                    // on. A score of 0 ends counting in the frame phase 2 begins, because subStep
                    // was just reset to 0.
                    if (stateStep == 2 || stateStep == 3)
                    {
                        // drawResultAnimation has already incremented subStep this frame, so the
                        // shown score rises by 100 per frame and stops at the real score. Example:
                        // a score of 250 shows 100, 200, then 250.
                        int s = subStep * 100;
                        if (s >= player.score)
                        {
                            s = player.score;
                            // Three or more kills earn an extra life and the first title. With
                            // fewer, any kill gives the second title and none gives the third.
                            if (player.kills >= 3)
                            {
                                player.health++;
                                stateStep = 4;
                            }
                            else
                            {
                                stateStep = 5;
                            }
                            resetKeyState();
                        }
                        g.drawString("分 数 : " + s, 88, 135, 17);
                    }
                    else if (stateStep == 4)
                    {
                        g.drawString("分 数 : " + player.score, 88, 135, 17);
                        if (frameCounter % 4 == 0 || frameCounter % 4 == 1)
                        {
                            g.setColor(0xFFFFFF);
                        }
                        g.drawString("勾魂使者", 88, 160, 17);
                        
                        // When counting ends, keyCode is reset to heldDirection, so a left or
                        // right key still held makes this screen continue on the next frame.
                        if (keyCode != 0)
                        {
                            finishLevel();
                        }
                    }
                    else if (stateStep == 5)
                    {
                        g.drawString("分 数 : " + player.score, 88, 135, 17);
                        if (frameCounter % 4 == 0 || frameCounter % 4 == 1)
                        {
                            g.setColor(0xFFFFFF);
                        }
                        
                        if (player.kills > 0)
                        {
                            g.drawString("冷血杀手", 88, 160, 17);
                        }
                        else
                        {
                            g.drawString("嗜血杀手", 88, 160, 17);
                        }
                        
                        if (keyCode != 0)
                        {
                            finishLevel();
                        }
                    }
                    break;
                }
                case 14: // ---------------------- 开场图片  ----------------------
                    // The logo stays up until 6800 ms after the sound choice, counted from the
                    // timestamp set in state 7.
                    g.setClip(0, 0, 176, 208);
                    if (stateStep == 0)
                    {
                        GameMIDlet.playSound(0, 1, 200);
                        stateStep = 1;
                    }
                    else if (stateStep == 1)
                    {
                        g.drawImage(logoImage, (176 - logoImage.getWidth()) / 2, (208 - logoImage.getHeight()) / 2, 20);
                        if (System.currentTimeMillis() - timestamp > 6800L)
                        {
                            // 释放不用的图片，回收内存
                            logoImage = null;
                            titleImage = null;
                            bannerImage = null;
                            creditImage = null;
                            splashImage = null;
                            // Resets the session to level 0 with no level loaded, and opens the
                            // menu with entries 1..8 and no resume entry. System.gc then asks the
                            // VM to reclaim the dropped pictures.
                            levelIndex = 0;
                            stateStep = 0;
                            levelLoaded = false;
                            minOption = 1;
                            maxOption = 8;
                            selectedOption = 1;
                            screenState = 2; // 主菜单
                            resetKeyState();
                            System.gc();
                        }
                    }
                    break;
                    
                case 16:
                    fillScreen(g, 0);
                    g.setColor(0xD9, 0xC1, 0x4C);
                    g.drawString("暂 无 记 录", 88, 100, 17);
                    g.drawString("返回", 145, 190, 20);
                    break;
                    
                default:
                    break;
            } // ---------------------- switch 结束  ----------------------
            painting = false;
            return;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            System.out.println(" painting err: _state = " + screenState + "  info = " + exception);
            painting = false;
        }
    }
    
    
    /**
     * 完成关卡，存档
     */
    public final void finishLevel()
    {
        Player player = Scene2.getInstance().getPlayer();
        // Data slot 6 records the highest finished level index, which level select lists up to.
        // Example: finishing index 3 with slot 6 at 2 raises it to 3, and the next level, 4, is
        // saved in slot 0.
        int n = GameMIDlet.getData(6);
        if (levelIndex > n)
        {
            GameMIDlet.setData(6, levelIndex);
        }
        
        // Index 8 is the ninth and last level. Finishing it shows the ending, restarts from level
        // 0 and records the score instead of saving progress.
        if (levelIndex == 8)
        {
            levelIndex = 0;
            screenState = 5;
            messageText = GameMIDlet.loadText("/res/string.bin", 2);
            recordScore();
        }
        else
        {
            levelIndex++;
            screenState = 3;
            // Health, bonus and score are saved together with the next level index. The menu's
            // load entry reads slot 0 back into levelIndex.
            GameMIDlet.setData(2, player.health);
            GameMIDlet.setData(3, player.bonus);
            GameMIDlet.setData(4, player.score);
            GameMIDlet.setData(0, levelIndex);
            GameMIDlet.accessRecords(1);
        }
        // Both branches start the next screen at step 0 with keys consumed.
        stateStep = 0;
        resetKeyState();
    }
    
    
    /**
     * 将玩家分数记入排行榜
     */
    public final void recordScore()
    {
        // Finds the first of the five descending slots that the score strictly beats, shifts that
        // slot and the ones below it down by one, dropping the last, and stores the score there.
        // Example: 500, 400, 300, 200, 100 and a score of 350 give 500, 400, 350, 300, 200. A tie
        // does not displace an entry, and a score that beats none saves nothing.
        Player player = Scene2.getInstance().getPlayer();
        for (int i = 0; i < 5; i++)
        {
            if (player.score <= GameMIDlet.getData(7 + i * 2))
            {
                continue;
            }
            // Copies from the bottom up, so each entry is moved before it is overwritten.
            for (int j = 4; j > i; j--)
            {
                GameMIDlet.setData(7 + j * 2, GameMIDlet.getData(7 + (j - 1) * 2));
            }
            GameMIDlet.setData(7 + i * 2, player.score);
            GameMIDlet.accessRecords(1);
            return;
        }
    }
    
    
    /**
     * Draws and advances the result animation for stateStep 1 to 5. Phase 1 shows the first pose,
     * then sprite 7 at x = 90, 115 and 140, and at subStep 4 it switches to phase 2 with subStep
     * reset. Phase 2 moves the sprite back to 115, 90 and 65 and enters phase 3 at subStep 3.
     * Phases 3 and 5 keep counting subStep while passing frameCounter % 3 to sprite 0. Phase 4
     * draws a fixed pose plus sprite 3.
     */
    public final void drawResultAnimation(Graphics g)
    {
        switch (stateStep)
        {
            case 1:
                subStep++;
                if (subStep == 1)
                {
                    Scene.sprites[0].draw(g, 40, 120, 8, 0, 0, 0);
                }
                else
                {
                    Scene.sprites[0].draw(g, 40, 120, 8, 1, 0, 0);
                    Scene.sprites[7].draw(g, 40 + subStep * 25, 120, 0, frameCounter % 4, 0, 0);
                }
                
                if (subStep == 4)
                {
                    stateStep = 2;
                    subStep = 0;
                }
                return;
                
            case 2:
                subStep++;
                Scene.sprites[0].draw(g, 40, 120, 8, 1, 0, 0);
                Scene.sprites[7].draw(g, 140 - subStep * 25, 120, 0, frameCounter % 4, 0, 0);
                if (subStep == 3)
                {
                    stateStep = 3;
                    return;
                }
                break;
                
            case 3:
                // fall through
            case 5:
                subStep++;
                Scene.sprites[0].draw(g, 40, 120, 6, frameCounter % 3, 0, 0);
                return;
                
            case 4:
                Scene.sprites[0].draw(g, 40, 120, 15, 0, 0, 0);
                Scene.sprites[3].draw(g, 32, 80, 7, frameCounter % 4, 0, 0);
                break;
            default:
                break;
        }
    }
    
    
    /**
     * 绘制 GameScreen 提示框
     * @param g
     * @param x 左上角 x
     * @param y 左上角 y
     */
    public static final void drawFrame(Graphics g, int x, int y)
    {
        // Leaves the clip set to the box, so later drawing is cut to the 164x40 area until the
        // clip changes.
        g.setClip(x, y, 164, 40);
        
        // 橘黄色
        g.setColor(0xF8A000);
        // drawRect covers width+1 by height+1 pixels, so 163x39 outlines exactly the 164x40 clip,
        // and the fill stays one pixel inside it.
        g.drawRect(x, y, 163, 39);
        
        // 黑色填充
        g.setColor(0);
        g.fillRect(x + 1, y + 1, 162, 38);
    }
    
    
    /**
     * 用 pixelBuffer 以 4444 ARGB 像素绘制带透明度的色带
     */
    public final void fillPattern(Graphics g, int rgb, int pattern)
    {
        // pattern is the alpha nibble 0..15 and rgb a 12-bit 0xRGB colour in 4444 format. Example:
        // rgb 0x0F00 with pattern 8 gives 0x8F00, half-transparent red.
        pattern <<= 12; // 透明度放在最高 4 位
        rgb |= pattern;
        for (int i = 0; i < pixelBuffer.length; i++)
        {
            pixelBuffer[i] = (short)rgb;
        }
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // Draws the one 176x20 band nine times, at y = 28, 48, ... 188. This covers rows 28 to
        // 207: 180 rows, the same height isInView uses for the view.
        for (int i = 28; i < 208; i += 20)
        {
            // Calls drawPixels with transparency on, a scan length of 176 and format 4444
            // (TYPE_USHORT_4444_ARGB), so each band blends with what is already drawn.
            dg.drawPixels(pixelBuffer, true, 0, 176, 0, i, 176, 20, 0, 4444);
        }
    }
    
    
    /**
     * 根据对应的 color 填充 FullCanvas 全屏
     */
    public final void fillScreen(Graphics g, int color)
    {
        // Also resets the clip to the full screen, undoing any clip left by drawFrame.
        g.setClip(0, 0, 176, 208);
        g.setColor(color);
        g.fillRect(0, 0, 176, 208);
    }
    
    
    
    
    /**
     * Maps a numeric object type to the class that handles it. Each listed type also gets this
     * GameScreen; unknown types become a plain Screen with no link back.
     */
    public final Screen createScreen(int type, Scene scene)
    {
        switch (type)
        {
            case 0:
                return new Player(type, scene, this);
                
            case 1:
            case 2:
                return new MenuScreen(type, scene, this);
            
            case 3:
                return new HudScreen(type, scene, this);
            
            case 4:
            case 7:
            case 8:
            case 12:
            case 14:
                return new Enemy(type, scene, this);
            
            case 5:
            case 9:
            case 10:
                return new EffectScreen(type, scene, this);
                
            case 6:
            case 15:
                return new PanelScreen(type, scene, this);
            
            case 11:
                return new BonusScreen(type, scene, this);
            
            case 13:
                return new ProgressBar(type, scene, this);
                
            default:
                return new Screen(type, scene);
        }
    }
    
    
    public final boolean isInView(Screen screen)
    {
        // The camera fields are 10-bit fixed point, and shifting drops the fraction; for example
        // 5120 >> 10 = 5 pixels. The view is the 176x180 rectangle starting there.
        int vx1 = cameraX >> 10;
        int vy1 = cameraY >> 10;
        int vx2 = vx1 + 176;
        int vy2 = vy1 + 180; // 游戏区域是 176*180
        return screen.overlaps(vx1, vy1, vx2, vy2);
    }
    
    
    public final void drawWrappedText(Graphics g, String string, int x, int y, int lineSpacing)
    {
        // Splits at each '\r' and skips two characters, so lines are expected to end in \r\n. The
        // text after the last break is drawn as a final line, so a trailing break yields an empty
        // last line. Every line uses anchor 20, TOP|LEFT.
        int start = 0;
        int end = 0;
        do
        {
            end = string.indexOf('\r', start);
            if (end == -1)
            {
                g.drawString(string.substring(start), x, y, 20);
            }
            else
            {
                g.drawString(string.substring(start, end), x, y, 20);
            }
            y += lineSpacing;
            start = end + 2;
        } while (end >= 0);
    }
    
    
    public final void drawScrollingText(Graphics g, String string, int x, int y, int startLine, int totalLines, int lineSpacing, int anchor)
    {
        // Lines before startLine are skipped without moving y; after that, up to totalLines lines
        // are drawn lineSpacing apart. Example: startLine 21 with totalLines 4 skips 21 lines and
        // draws the 22nd to the 25th.
        int start = 0;
        int end = 0;
        do
        {
            end = string.indexOf('\r', start);
            // Pre-decrement: with startLine 0 the first line is already drawn.
            if (--startLine < 0)
            {
                totalLines--;
                if (end == -1)
                {
                    g.drawString(string.substring(start), x, y, anchor);
                }
                else
                {
                    g.drawString(string.substring(start, end), x, y, anchor);
                }
                y += lineSpacing;
            }
            start = end + 2;
        } while (end >= 0 && totalLines > 0);
    }
    
    
    public final void updateCamera()
    {
        Camera camera = Scene2.getInstance().camera;
        cameraX += scrollDx;
        cameraY += scrollDy;
        
        clampCamera();
        
        // Once no scroll remains, Scene2.state becomes 0, or 4 while pauseTimer is still positive.
        if (scrollDx == 0 && scrollDy == 0)
        {
            if (Scene2.getInstance().pauseTimer <= 0)
            {
                Scene2.getInstance().state = 0;
            }
            else
            {
                Scene2.getInstance().state = 4;
            }
        }
        
        int x = cameraX >> 10;
        int y = cameraY >> 10;
        // setCameraPos writes the whole-pixel value back and drops the fraction, so cameraX is a
        // multiple of 1024 after each call. Example: cameraX 0 plus a delta of 1536 becomes 1
        // pixel, stored as 1024.
        setCameraPos(x, y);
        camera.setPosition(x, y);
    }
    
    
    private void clampCamera()
    {
        // Stops a scroll once it passes the target in its direction of travel, snapping to the
        // target and zeroing the delta. Example: cameraX 10240 with target 12288 and delta 3072
        // reaches 13312, which is past the target, so cameraX becomes 12288 and the delta 0. The
        // targets are compared in the same fixed point.
        if (scrollDx != 0)
        {
            if (scrollDx > 0 && cameraX > Scene2.getInstance().camTargetX)
            {
                cameraX = Scene2.getInstance().camTargetX;
                scrollDx = 0;
            }
            else if (scrollDx < 0 && cameraX < Scene2.getInstance().camTargetX)
            {
                cameraX = Scene2.getInstance().camTargetX;
                scrollDx = 0;
            }
        }
        
        if (scrollDy != 0)
        {
            if (scrollDy > 0 && cameraY > Scene2.getInstance().camTargetY)
            {
                cameraY = Scene2.getInstance().camTargetY;
                scrollDy = 0;
            }
            else if (scrollDy < 0 && cameraY < Scene2.getInstance().camTargetY)
            {
                cameraY = Scene2.getInstance().camTargetY;
                scrollDy = 0;
            }
        }
    }
    
    
    public final void centerCamera()
    {
        // Both view sizes use the same 10-bit fixed point as the player position.
        int screenW = 176 << 10;
        int screenH = 180 << 10;
        int posX = Scene2.getInstance().getPlayer().posX;
        int posY = Scene2.getInstance().getPlayer().posY;
        // Puts the player at the horizontal centre and three quarters of the way down the
        // 180-pixel view, 135 pixels below its top.
        cameraX = posX - (screenW / 2);
        cameraY = posY - ((screenH * 3) / 4);
        
        // 获取场景总尺寸
        int sceneW;
        int sceneH;
        sceneW = Scene2.getInstance().camera.getWidth() << 10;
        sceneH = Scene2.getInstance().camera.getHeight() << 10;
        
        // 边界约束
        if (cameraX < 0)
        {
            cameraX = 0;
        }
        // The far edges are checked after the near ones, so a scene narrower than 176 pixels
        // leaves the camera negative. Example: a scene 160 wide gives cameraX at -16 pixels.
        if (cameraX + screenW > sceneW)
        {
            cameraX = sceneW - screenW;
        }
        if (cameraY < 0)
        {
            cameraY = 0;
        }
        if (cameraY + screenH > sceneH)
        {
            cameraY = sceneH - screenH;
        }
        // Unlike updateCamera, this path also calls updateCell with the new pixel position.
        applyCamera();
    }
    
    
    
    
    private void applyCamera()
    {
        // Rounds the camera to whole pixels, since setCameraPos rewrites both fields from the
        // shifted values.
        Camera camera = Scene2.getInstance().camera;
        
        // 将固定点转换为世界坐标（右移10位）
        int targetX = cameraX >> 10;
        int targetY = cameraY >> 10;
        
        setCameraPos(targetX, targetY);
        Scene2.getInstance().updateCell(targetX, targetY);
        camera.setPosition(targetX, targetY);
    }
    
    
    public final void setCameraCenter(int x, int y)
    {
        // Uses the same framing as centerCamera, but from pixel coordinates and without clamping
        // or applying. Example: x = 200, y = 300 give 112 and 165 pixels, stored as 114688 and
        // 168960.
        int sx = x - (176 / 2);
        int sy = y - (180 * 3) / 4;
        cameraX = sx << 10;
        cameraY = sy << 10;
    }
    
    
    public final void setCameraPos(int x, int y)
    {
        cameraX = x << 10;
        cameraY = y << 10;
    }
    
    
    /**
     * Runs in the first frame of state 0. It loads pictures 0 to 4 of /res/logo.bin for the
     * startup and logo screens, then the sprite set and text 3, and finally sets up game data
     * through initData and accessRecords(0).
     */
    public final void loadResources()
    {
        titleImage = GameMIDlet.loadImage("/res/logo.bin", 0);
        bannerImage = GameMIDlet.loadImage("/res/logo.bin", 1);
        creditImage = GameMIDlet.loadImage("/res/logo.bin", 2);
        splashImage = GameMIDlet.loadImage("/res/logo.bin", 3);
        
        logoImage = GameMIDlet.loadImage("/res/logo.bin", 4);
        spriteSet = SpriteSet.load(12);
        
        dialogueText = GameMIDlet.loadText("/res/string.bin", 3);
        GameMIDlet.initData();
        GameMIDlet.accessRecords(0);
    }
    
    
    /**
     * 分步载入关卡，每帧执行一步
     */
    public final void advanceStep(int nextLevel)
    {
        // Cleared on every call, so only the final step reports completion.
        transitionDone = false;
        // 判断是否需要切换关卡资源
        boolean needSwitch = (Scene2.currentStage != nextLevel);
        
        // When the same level is requested with one already loaded, unload and load are skipped
        // and only the scene reset and camera centring run.
        switch (stateStep)
        {
            case 0:
                Scene.begin();
                // levelLoaded stays false until a first level has finished loading. Here it
                // decides whether an old level exists to unload.
                if (levelLoaded)
                {
                    // 已载入过且需切换时，卸载旧关卡
                    if (needSwitch)
                    {
                        Scene2.getInstance().unload();
                    }
                }
                break;
            case 1: // 载入新关卡
                if (!levelLoaded || needSwitch)
                {
                    Scene2.load(this, nextLevel);
                }
                break;
            case 2:
                if (levelLoaded && needSwitch)
                {
                    Scene.end();
                }
                break;
            case 3: // 初始化场景数据
                Scene2.getInstance().resetScene();
                break;
            case 4: // 重置摄像机
                centerCamera();
                break;
            case 5: // 初始化完成
                levelLoaded = true;
                transitionDone = true;
                break;
            default:
                break;
        }
        // One step per call, so state 3 can redraw its progress bar between steps; calls after
        // step 5 do nothing but count.
        stateStep++;
    }
    
    
    
    
    /**
     * Up and down wrap around the range 0..gameData[6]; for example, up from 0 with gameData[6] at
     * 3 goes to 3. Fire or the left soft key starts loading the chosen level.
     */
    public final void moveMenuCursor()
    {
        if (keyCode == 4) // UP
        {
            menuIndex--;
            if (menuIndex < 0)
            {
                menuIndex = GameMIDlet.gameData[6];
            }
            return;
        }
        if (keyCode == 8) // DOWN
        {
            menuIndex++;
            if (menuIndex > GameMIDlet.gameData[6])
            {
                menuIndex = 0;
            }
            return;
        }
        if (keyCode == 16 || keyCode == 262144)
        {
            levelIndex = menuIndex;
            // A new game makes the same accessRecords(2) call before its first level.
            GameMIDlet.accessRecords(2);
            stateStep = 0;
            screenState = 3;
        }
    }
    
    
    // 选择退出时返回 true
    public final boolean activateMenuItem()
    {
        // Up and down wrap within minOption..maxOption; with 1..8, up from 1 gives 8. Fire or the
        // left soft key runs the highlighted entry, mostly by setting screenState and any text
        // that screen needs.
        if (keyCode == 4) // UP
        {
            selectedOption--;
            if (selectedOption < minOption)
            {
                selectedOption = maxOption;
            }
        }
        else if (keyCode == 8) // DOWN
        {
            selectedOption++;
            if (selectedOption > maxOption)
            {
                selectedOption = minOption;
            }
        }
        else if (keyCode == 16 || keyCode == 262144)
        {
            switch (selectedOption)
            {
                case 0: // 返回游戏
                    screenState = 4; // 游戏状态
                    Scene2.getInstance().needsRedraw = true;
                    resetKeyState();
                    break;
                    
                case 1: // 新游戏
                    levelIndex = 0;
                    GameMIDlet.accessRecords(2);
                    stateStep = 0;
                    messageText = GameMIDlet.loadText("/res/string.bin", 2);
                    screenState = 8;
                    break;
                    
                case 2: // 载入进度
                    // A value of -1 means nothing is saved. Otherwise the level stored in slot 0
                    // is loaded through state 3.
                    if (GameMIDlet.gameData[6] == -1)
                    {
                        screenState = 16; // 没有记录
                    }
                    else
                    {
                        stateStep = 0;
                        GameMIDlet.accessRecords(0);
                        levelIndex = GameMIDlet.getData(0);
                        screenState = 3;
                    }
                    break;
                    
                case 3: // 声音
                    // Flips between 0 and 1, which switches the menu label between entry 3 and
                    // entry 9.
                    GameMIDlet.gameData[1] ^= 1; // xor
                    break;
                    
                case 4: // 最高分数
                    screenState = 12;
                    break;
                    
                case 5: // 帮助
                    messageText = GameMIDlet.loadText("/res/string.bin", 0);
                    stateStep = 0;
                    screenState = 9;
                    break;
                    
                case 6: // 关于
                    messageText = GameMIDlet.loadText("/res/string.bin", 1);
                    screenState = 10;
                    break;
                    
                case 7: // 选关
                    screenState = 11;
                    menuIndex = 0;
                    break;
                    
                case 8: // 退出
                    // The only path that returns true, after asking the MIDlet to be destroyed.
                    midlet.notifyDestroyed();
                    return true;
            }
        }
        return false;
    }
    
    
    public final int getKeyState()
    {
        return keyCode;
    }
    
    
    public final void resetKeyState()
    {
        // Consumes the current key but keeps a held left or right, so movement continues across
        // screen changes while other presses act only once.
        keyCode = heldDirection;
    }
    
    
    /**
     * 程序进入后台时调用，游戏中则返回主菜单
     */
    public final void hideNotify()
    {
        // Behaves like the left soft key during gameplay: leaving the application opens the menu
        // with the resume entry.
        if (screenState == 4)
        {
            selectedOption = 0;
            minOption = 0;
            screenState = 2; // 主菜单
            resetKeyState();
        }
    }
    
    
    public final void stopThread()
    {
        // Clearing gameThread makes the run loop exit at its next check; setting running to false
        // stops repaint requests before then.
        this.running = false;
        this.gameThread = null;
    }
}
