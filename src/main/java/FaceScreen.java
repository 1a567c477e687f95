/*
 * Runs an intro sequence as a scene, using one integer state machine that handleInput, update and
 * draw all share. State 0 loads images in batches while the canvas shows its progress screen,
 * state 1 plays a black wipe and state 4 steps through a scripted dialog. State 2 plays a closing
 * wipe and swaps the intro images for two title images, and state 5 shows that title until any key
 * is pressed. Inside state 4, update moves the timed steps on and opens dialogs after a delay
 * counted from eventTick, while handleInput moves the steps that wait for a confirm key. The
 * wipe's finish flag is set during drawing and read in the next update, and a key in state 5 sets
 * canvas.sceneChanged, which processSceneChange turns into the switch to the menu.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Every image it loads is held in an instance field, and the intro images are dropped through
 * releaseImages before the title images are created, so the two sets are not requested together.
 */
public final class FaceScreen implements Scene {

    /** 主动画屏 */
    private MainCanvas canvas = null;

    /**
     * Both are copied from MainCanvas's static fields once, when the instance is built, so all
     * layout here uses the screen size at construction time.
     */
    private final int width = MainCanvas.screenWidth;
    private final int height = MainCanvas.screenHeight;

    /**
     * Phase: 0 loading, 1 opening wipe, 2 closing wipe and image swap, 4 scripted dialog, 5 title
     * picture; 3 is handled as a no-op in every switch.
     */
    private int state = 0;
    /**
     * Sub-step of state 4, not taken in numeric order: 0, 1, 12, 13, 2, 3, 4, 5, 6, 7, 8, 9, 10,
     * 11. Steps 0, 2, 6, 8 and 12 are timed in update and step 4 waits for the pan to end; steps
     * 1, 3, 5, 7, 9, 10, 11 and 13 wait for a confirm key in handleInput.
     */
    private int step = 0;

    /** 第一屏背景 */
    private Image screen0Image = null;

    /** 第二屏背景 */
    private Image screen1Image = null;

    private Image extraImage = null;

    /**
     * The figure is drawn at slideX + figureOffsetX, so it pans with the first background; it is
     * loaded in the first batch of state 0 together with both backgrounds.
     */
    private Image olympicImage = null;

    /** 思考的灯 */
    private Image thinkingLightImage = null;

    /** 体育馆图 */
    private Image sportgroundImage = null;

    /** 隧道 */
    private Image tunnelImage = null;

    /** 机器人 */
    private Image robotImage = null;

    /** 地图框 */
    private Image mapFrameImage = null;

    /**
     * Drawn at steps 10 and 11 inside the map frame; loaded in the last batch of state 0 with the
     * robot and map frame images.
     */
    private Image betterImage = null;

    /**
     * Counts update calls and is never reset here; every delay, blink and wipe progress is
     * measured in these ticks, mostly as tick - eventTick.
     */
    private int tick = 0;

    /** 事件时刻 */
    private int eventTick = 0;

    // 遮罩动画进行中为 0，否则为 -1
    private int sequence = -1;
    /**
     * 遮罩动画的方向
     * -1: 从左向右逐格填充
     * 1: 每格内部填充
     */
    private int wipeDirection = 0;
    /**
     * Set by drawWipe once the wipe has run its length and read by update in states 1 and 2; every
     * wipe start clears it, so a true left from an earlier wipe cannot end a new one at once.
     */
    private boolean wipeFinished = false;

    // 画面
    // 偏移量
    private int slideX = 0;
    // 背景图的纵坐标
    private int topY = 32;
    // 偏移动画方向
    // 0 - 不动
    // 1 - slideX 增加
    // -1 - slideX 减少
    private int slideDir = 0;

    // 位置偏移表
    private int[] offsets = new int[]{0, 54, 95, 144, 196, 242, 318, 370, 422,
            474};

    // 人物的横坐标
    private int charX = width;
    // -1 - 无
    // 0 - Doraemon
    // 1 - Nobita
    // 2 - Shizuka
    // 3 - Dorami
    // 4 - Suneo
    // 5 - Gian
    // 6 - Robo-Clay
    private int charIndex = -1;

    /**
     * Offset of olympicImage from the panned background's left edge (slideX) and from topY.
     */
    private int figureOffsetX = 145;
    private int figureOffsetY = 36;

    /**
     * Title images, loaded in state 2 after the intro images are released and shown in state 5;
     * releaseImages leaves them alone.
     */
    private Image face0Image = null;
    private Image face1Image = null;
    /**
     * Counts update calls only in state 5 and drives the title blink in draw.
     */
    private int loopTick = 0;

    public FaceScreen(MainCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Acts once per request: the flag is cleared first, then the intro scene is released, the menu
     * scene is created and selected, sound is stopped and this scene's intro images are dropped.
     * The flag is set by handleInput when a key arrives in state 5.
     */
    public final void processSceneChange() {
        if (canvas.sceneChanged) {
            canvas.sceneChanged = false;
            canvas.releaseScene(MainCanvas.SCENE_INTRO);
            canvas.createScene(MainCanvas.SCENE_MENU);
            canvas.sceneIndex = MainCanvas.SCENE_MENU;
            canvas.rowCursor = 0;
            canvas.stopSound();
            releaseImages();
        }
    }

    /**
     * Resets only state and step; tick, slideX, sequence and any loaded images keep their values,
     * so a second entry starts loading again with slideX where the last run left it.
     */
    public final void enter() {
        // 重置状态
        state = 0;
        step = 0;
        canvas.rowCursor = 0;
    }

    /**
     * The skip key is checked first, so when it applies the switch below already sees state 2 and
     * does nothing more with the same key.
     */
    public final void handleInput() {
        // -6：跳过
        if (canvas.keyCode == MainCanvas.KEY_SOFT1) {
            // Skipping is refused while loading (state 0) and on the title (state 5). In state 1
            // it replaces the opening wipe with the closing one, and in state 2 it restarts the
            // closing wipe from zero because eventTick is reset.
            if (state != 5 && state != 0) {
                sequence = 0;
                wipeFinished = false;
                wipeDirection = -1;
                eventTick = tick;
                state = 2;
            }
        }

        int dialogTop;
        int dialogWidth;
        int dialogHeight;
        switch (state) {
            default :
                break;
            case 4 :
                // Box geometry under the background: with topY 32, a background 100 pixels high
                // and a 320-pixel screen, dialogTop is 32 + 100 + 8 = 140 and dialogHeight is 320
                // - 140 - 4 - 32 = 144. This needs screen0Image, loaded in state 0 and kept until
                // state 2.
                dialogTop = topY + screen0Image.getHeight() + 8;
                dialogWidth = width - 8;
                dialogHeight = height - dialogTop - 4 - topY;
                switch (step) {
                    default :
                        break;
                    // Confirm is FIRE, 5, DOWN or 8. Until the dialog text is at its end each
                    // press scrolls one unit; only the press at the end moves on, here to step 12,
                    // with eventTick reset so step 12's 20-tick delay starts now.
                    case 1 :
                        // 第一段对话
                        // 确定键：-5、5、-2、8
                        if (canvas.keyCode == MainCanvas.KEY_FIRE
                                || canvas.keyCode == MainCanvas.KEY_NUM5
                                || canvas.keyCode == MainCanvas.KEY_DOWN
                                || canvas.keyCode == MainCanvas.KEY_NUM8) {
                            if (Dialog.isAtEnd()) {
                                step = 12;
                                eventTick = tick;
                            } else {
                                Dialog.scroll(1);
                            }
                        }
                        break;
                    case 3 :
                        // 按确定时
                        if (canvas.keyCode == MainCanvas.KEY_FIRE
                                || canvas.keyCode == MainCanvas.KEY_NUM5
                                || canvas.keyCode == MainCanvas.KEY_DOWN
                                || canvas.keyCode == MainCanvas.KEY_NUM8) {
                            if (Dialog.isAtEnd()) {
                                step = 4;
                                // Starts the pan to the second background; update at step 4 moves
                                // slideX and opens the next dialog when the pan stops.
                                slideDir = 1;
                                eventTick = tick;
                            } else {
                                Dialog.scroll(1);
                            }
                        }
                        break;
                    case 5 :
                        if (canvas.keyCode == MainCanvas.KEY_FIRE
                                || canvas.keyCode == MainCanvas.KEY_NUM5
                                || canvas.keyCode == MainCanvas.KEY_DOWN
                                || canvas.keyCode == MainCanvas.KEY_NUM8) {
                            if (Dialog.isAtEnd()) {
                                // Step 6 shows this FACE_DLG_4 text at once; after 30 ticks update
                                // replaces it with FACE_DLG_6, and no key is read during step 6.
                                step = 6;
                                eventTick = tick;
                                // 打开下一段对话
                                Dialog.setup(4, dialogTop, dialogWidth, dialogHeight,
                                        0xFF, 0, 0);
                                Dialog.setText(Localizer.get("FACE_DLG_4"), false);
                            } else {
                                Dialog.scroll(1);
                            }
                        }
                        break;
                    case 7 :
                        if (canvas.keyCode == MainCanvas.KEY_FIRE
                                || canvas.keyCode == MainCanvas.KEY_NUM5
                                || canvas.keyCode == MainCanvas.KEY_DOWN
                                || canvas.keyCode == MainCanvas.KEY_NUM8) {
                            if (Dialog.isAtEnd()) {
                                // 打开下一段对话
                                Dialog.setup(4, dialogTop, dialogWidth, dialogHeight,
                                        0xFF, 0, 0);
                                Dialog.setText(Localizer.get("FACE_DLG_5"), false);
                                // Like step 5, this opens text for a timed step: FACE_DLG_5 shows
                                // during step 8 until update swaps in FACE_DLG_7 after 30 ticks.
                                step = 8;
                                eventTick = tick;
                            } else {
                                Dialog.scroll(1);
                            }
                        }
                        break;
                    case 9 :
                        if (canvas.keyCode == MainCanvas.KEY_FIRE
                                || canvas.keyCode == MainCanvas.KEY_NUM5
                                || canvas.keyCode == MainCanvas.KEY_DOWN
                                || canvas.keyCode == MainCanvas.KEY_NUM8) {
                            if (Dialog.isAtEnd()) {
                                step = 10;
                                eventTick = tick;
                            } else {
                                Dialog.scroll(1);
                            }
                        }
                        break;
                    case 10 :
                        if (canvas.keyCode == MainCanvas.KEY_FIRE
                                || canvas.keyCode == MainCanvas.KEY_NUM5
                                || canvas.keyCode == MainCanvas.KEY_DOWN
                                || canvas.keyCode == MainCanvas.KEY_NUM8) {
                            // Step 10 shows the framed picture with no dialog, so any confirm
                            // press moves on without asking Dialog.
                            step = 11;
                            eventTick = tick;
                        }
                        break;
                    case 11 :
                        // 最后一条对话
                        if (canvas.keyCode == MainCanvas.KEY_FIRE
                                || canvas.keyCode == MainCanvas.KEY_NUM5
                                || canvas.keyCode == MainCanvas.KEY_DOWN
                                || canvas.keyCode == MainCanvas.KEY_NUM8) {
                            // 准备进入下一步
                            if (sequence == -1) {
                                // 遮罩动画
                                sequence = 0;
                                wipeFinished = false;
                                wipeDirection = -1;
                                eventTick = tick;
                            }
                            // The wipe start above is guarded by sequence, which is -1 whenever no
                            // wipe runs; the change to state 2 happens either way.
                            state = 2;
                        }
                        break;
                    // These steps advance on their own in update, so key presses are dropped.
                    case 0 :
                    case 2 :
                    case 4 :
                    case 6 :
                    case 8 :
                        break;
                    case 12 :
                        break;
                    case 13 :
                        if (canvas.keyCode == MainCanvas.KEY_FIRE
                                || canvas.keyCode == MainCanvas.KEY_NUM5
                                || canvas.keyCode == MainCanvas.KEY_DOWN
                                || canvas.keyCode == MainCanvas.KEY_NUM8) {
                            if (Dialog.isAtEnd()) {
                                step = 2;
                                eventTick = tick;
                            } else {
                                Dialog.scroll(1);
                            }
                        }
                        break;
                } // end switch step

                break;
            case 5 :
                // 结束
                if (canvas.keyCode != 0) {
                    canvas.sceneChanged = true;
                }
                break;
        }
    }

    /**
     * Does nothing for any signal.
     */
    public final void onAction(int sig) {
    }

    /**
     * Adds one tick, then runs the current state's work: loading resources, opening timed dialogs,
     * panning, and moving states 1 and 2 on once draw has marked the wipe finished.
     */
    public final void update() {
        // 基本属性更新
        tick++;

        int dialogTop;
        int dialogWidth;
        int dialogHeight;

        switch (state) {
            default :
                break;
            case 0 :
                // While loading, the canvas's own progress display is advanced; this scene only
                // reacts to canvas.slideFrames.
                canvas.updateResultProgress();
                canvas.resultPanel.update();

                try {
                    // Images load in three batches on the exact slideFrames values 1, 3 and 5,
                    // spreading the work over several frames. The null checks make a repeat of the
                    // same value a no-op, and a value that is skipped leaves its batch unloaded.
                    switch (canvas.slideFrames) {
                        default :
                            break;
                        case 1 :
                            if (screen0Image == null) {
                                screen0Image = Image
                                        .createImage("/face/screen0.png");
                            }
                            if (screen1Image == null) {
                                screen1Image = Image
                                        .createImage("/face/screen1.png");
                            }
                            if (olympicImage == null) {
                                olympicImage = Image
                                        .createImage("/face/olympic.png");
                            }

                            break;
                        case 3 :
                            if (thinkingLightImage == null) {
                                thinkingLightImage = Image
                                        .createImage("/face/thinkinglight.png");
                            }
                            if (sportgroundImage == null) {
                                sportgroundImage = Image
                                        .createImage("/face/sportground.png");
                            }
                            if (tunnelImage == null) {
                                tunnelImage = Image
                                        .createImage("/face/tunnel.png");
                            }

                            break;
                        case 5 :
                            if (robotImage == null) {
                                robotImage = Image.createImage("/robot.png");
                            }
                            if (mapFrameImage == null) {
                                mapFrameImage = Image
                                        .createImage("/mapframe.png");
                            }
                            if (betterImage == null) {
                                betterImage = Image.createImage("/better.png");
                            }

                            break;
                    }
                } catch (Exception e) {
                    // A failed load is only printed: the image whose load threw and the rest of
                    // its batch stay null.
                    System.out.println("load face res ERROR " + e);
                }

                // At 17 or more the progress screen is done: slideFrames is set to 0 and
                // pendingAction to -1, the opening wipe starts and state 1 plays it.
                if (canvas.slideFrames >= 17) {
                    canvas.slideFrames = 0;
                    canvas.pendingAction = -1;

                    // 准备进入下一步
                    if (sequence == -1) {
                        // 遮罩动画
                        sequence = 0;
                        wipeFinished = false;
                        wipeDirection = -1;
                        eventTick = tick;
                    }
                    // 播放动画
                    state = 1;
                } else {
                    // Frames 15 and 16 call playSound with sound 0 on every update that sees them.
                    if (canvas.slideFrames >= 15) {
                        // 播放声音
                        canvas.soundId = 0;
                        canvas.soundVariant = -1;
                        canvas.playSound();
                    } else {
                        // Frames 8 to 14 count pendingAction up once per update; if it was -1, the
                        // first count gives 0 and sets the result panel to state 1, and the count
                        // reaching 11 sets it back to 0.
                        if (canvas.slideFrames >= 8) {
                            // 8 - 14
                            canvas.pendingAction++;
                            if (canvas.pendingAction == 0) {
                                canvas.resultPanel.setState(1, 0);
                            } else if (canvas.pendingAction == 1) {
                            } else if (canvas.pendingAction == 11) {
                                canvas.resultPanel.setState(0, 0);
                            }
                        }
                    }
                }

                break;
            case 1 :
                // 播放动画
                if (wipeFinished) {
                    // 动画完毕
                    sequence = -1;

                    // eventTick restarts here so step 0 waits its 20 ticks from the end of the
                    // wipe.
                    state = 4;
                    eventTick = tick;
                }
                break;
            case 2 :
                if (wipeFinished) {
                    // 遮罩完成，进入下一画面前清理对象
                    sequence = -1;
                    // Intro images are dropped and the collector is asked to run, with a 10 ms
                    // pause, before the title images are created; failures in either block are
                    // only printed.
                    releaseImages();

                    try {
                        System.gc();
                        Thread.sleep(10);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        if (face0Image == null) {
                            face0Image = Image.createImage("/face0.png");
                        }
                        if (face1Image == null) {
                            face1Image = Image.createImage("/face1.png");
                        }
                    } catch (Exception e) {
                        System.out.println("loadmainfaceres():" + e);
                    }

                    // Moves to the title even if a title image failed; draw in state 5 catches and
                    // prints any exception while painting.
                    state = 5;
                }
                break;
            case 3 :
                break;
            case 4 :
                // Same box geometry as in handleInput, recomputed from the background height.
                dialogTop = topY + screen0Image.getHeight() + 8;
                dialogWidth = width - 8;
                dialogHeight = height - dialogTop - 4 - topY;

                switch (step) {
                    default :
                        break;
                    case 0 :
                        // The test is > 20, so the dialog opens on the 21st update after
                        // eventTick, which was set when state 4 began.
                        if (tick - eventTick > 20) {
                            // 打开第一段对话
                            Dialog.setup(4, dialogTop, dialogWidth, dialogHeight, 0xFF,
                                    0, 0);
                            Dialog.setText(Localizer.get("FACE_DLG_0"), false);
                            step = 1;
                        }
                        break;
                    case 1 :
                        break;
                    case 2 :
                        // eventTick here was set by the key press that ended the step 13 dialog.
                        if (tick - eventTick > 25) {
                            // 打开下一段对话
                            Dialog.setup(4, dialogTop, dialogWidth, dialogHeight, 0xFF,
                                    0, 0);
                            Dialog.setText(Localizer.get("FACE_DLG_2"), false);
                            step = 3;
                        }
                        break;
                    case 3 :
                        break;
                    case 4 :
                        // 画面移动
                        if (slideDir == 1) {
                            // Pans 20 pixels per update and clamps at width: on a 176-pixel screen
                            // slideX goes 20, 40, ..., 160, then 180 is clamped to 176 on the
                            // ninth update and slideDir becomes 0.
                            if (slideX < width) {
                                slideX += 20;
                            }
                            if (slideX >= width) {
                                slideX = width;
                                slideDir = 0;
                            }
                        }
                        if (slideDir == -1) {
                            if (slideX > 0) {
                                slideX -= 20;
                            }
                            if (slideX <= 0) {
                                slideX = 0;
                                slideDir = 0;
                            }
                        }
                        // Opens FACE_DLG_3 in the same update that the pan stops; if slideDir was
                        // already 0 on entering step 4 it opens at once.
                        if (slideDir == 0) {
                            // 移动结束
                            Dialog.setup(4, dialogTop, dialogWidth, dialogHeight, 0xFF,
                                    0, 0);
                            Dialog.setText(Localizer.get("FACE_DLG_3"), false);
                            step = 5;
                        }
                        break;
                    case 5 :
                        break;
                    case 6 :
                        // eventTick was set by the key that ended step 5, so FACE_DLG_4 stays up
                        // for over 30 ticks before FACE_DLG_6 replaces it.
                        if (tick - eventTick > 30) {
                            // 打开下一段对话
                            Dialog.setup(4, dialogTop, dialogWidth, dialogHeight, 0xFF,
                                    0, 0);
                            Dialog.setText(Localizer.get("FACE_DLG_6"), false);
                            step = 7;
                        }
                        break;
                    case 7 :
                        break;
                    case 8 :
                        if (tick - eventTick > 30) {
                            // 打开下一段对话
                            Dialog.setup(4, dialogTop, dialogWidth, dialogHeight, 0xFF,
                                    0, 0);
                            Dialog.setText(Localizer.get("FACE_DLG_7"), false);
                            step = 9;
                        }
                        break;
                    case 9 :
                        break;
                    case 10 :
                        break;
                    case 11 :
                        break;
                    case 12 :
                        // The delay counts from the key press that ended step 1.
                        if (tick - eventTick > 20) {
                            // 打开下一段对话
                            Dialog.setup(4, dialogTop, dialogWidth, dialogHeight, 0xFF,
                                    0, 0);
                            Dialog.setText(Localizer.get("FACE_DLG_1"), false);
                            step = 13;
                        }
                        break;
                    case 13 :
                        break;
                }

                break;
            case 5 :
                loopTick++;
                break;
        }
    }

    /**
     * Nulls only the intro images so they can be collected; face0Image and face1Image are kept
     * because state 5 draws them after this runs.
     */
    private void releaseImages() {
        screen0Image = null;
        screen1Image = null;
        extraImage = null;
        olympicImage = null;
        thinkingLightImage = null;
        sportgroundImage = null;
        tunnelImage = null;
        robotImage = null;
        mapFrameImage = null;
        betterImage = null;
    }

    /**
     * Paints the current state: states 0 to 2 go to the canvas or drawWipe, state 4 paints
     * background, the step's picture, the dialog and the blinking skip hint, and state 5 paints
     * the title.
     */
    public final void draw(Graphics g) {
        int x;
        int y1;
        int y2;

        switch (state) {
            default :
                break;
            case 0 :
                canvas.drawResultProgress(g);
                break;
            case 1 :
                // Both wipes use 20-pixel columns that advance 2 pixels per tick.
                drawWipe(g, 0, 20, 2);
                break;
            case 2 :
                drawWipe(g, 0, 20, 2);
                break;
            case 3 :
                break;
            case 4 :
                // slideX runs from 0 (first background only) to width (second only). Between them
                // the first is shifted right by x and the second is placed with its right edge at
                // x; for x = 100 and a 176-pixel-wide second image it spans -76 to 100 and the
                // first starts at 100.
                x = slideX;

                g.setClip(0, 0, width, height);
                g.setColor(0x000000);
                g.fillRect(0, 0, width, height);
                if (x <= 0) {
                    g.drawImage(screen0Image, x, topY, Graphics.TOP | Graphics.LEFT);
                } else {
                    if (x >= width) {
                        g.drawImage(screen1Image, x - screen1Image.getWidth(),
                                topY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(screen0Image, x, topY, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(screen1Image, x - screen1Image.getWidth(),
                                topY, Graphics.TOP | Graphics.LEFT);
                    }
                }

                switch (step) {
                    default :
                        break;
                    case 0 :
                        g.setClip(0, 0, width, height);
                        // Blinks the figure, visible 4 of every 6 ticks, while step 0 waits for
                        // its first dialog.
                        if (tick % 6 < 4) {
                            g.drawImage(olympicImage, slideX + figureOffsetX,
                                    topY + figureOffsetY, Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                    case 1 :
                        g.setClip(0, 0, width, height);
                        g.drawImage(olympicImage, slideX + figureOffsetX, topY
                                + figureOffsetY, Graphics.TOP | Graphics.LEFT);

                        drawCharacterPanel(g);
                        break;
                    case 2 :
                        g.setClip(0, 0, width, height);
                        g.drawImage(olympicImage, slideX + figureOffsetX, topY
                                + figureOffsetY, Graphics.TOP | Graphics.LEFT);
                        // 思考灯闪烁
                        if (tick - eventTick > 10) {
                            if (tick - eventTick < 24) {
                                if ((tick - eventTick) % 8 < 4) {
                                    g.setClip(0, 0, width, height);
                                    g
                                            .drawRegion(
                                                    thinkingLightImage,
                                                    0,
                                                    0,
                                                    thinkingLightImage
                                                            .getWidth(),
                                                    thinkingLightImage
                                                            .getHeight(),
                                                    Sprite.TRANS_MIRROR,
                                                    width - 45,
                                                    topY
                                                            + screen0Image
                                                                    .getHeight()
                                                            - 60, Graphics.BOTTOM | Graphics.RIGHT);
                                }
                            }
                        }
                        break;
                    case 3 :
                        g.setClip(0, 0, width, height);
                        g.drawImage(olympicImage, slideX + figureOffsetX, topY
                                + figureOffsetY, Graphics.TOP | Graphics.LEFT);
                        drawCharacterPanel(g);
                        g.setClip(0, 0, width, height);
                        break;
                    case 4 :
                        g.setClip(0, 0, width, height);
                        g.drawImage(olympicImage, slideX + figureOffsetX, topY
                                + figureOffsetY, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 5 :
                        g.setClip(0, 0, width, height);
                        g.drawImage(olympicImage, slideX + figureOffsetX, topY
                                + figureOffsetY, Graphics.TOP | Graphics.LEFT);
                        drawCharacterPanel(g);
                        break;
                    case 6 :
                        // Clips to the background band, but drawRing then sets its own clip, 172
                        // pixels tall from topY, which also limits the tunnel and panel drawn
                        // after it until the full clip is restored at the end of the step.
                        y1 = topY;
                        y2 = screen0Image.getHeight();
                        g.setClip(0, y1, width, y2);

                        y2 = y1 + 86;
                        drawRing(g, 20, 120, y2, 0xFDAD21, 0xFEE400);

                        // 隧道
                        g.drawImage(tunnelImage, width >> 1, topY + 60, 17);
                        drawCharacterPanel(g);
                        g.setClip(0, 0, width, height);
                        break;
                    case 7 :
                        g.setClip(0, 0, width, height);
                        g.drawImage(tunnelImage, 10, topY + 20, Graphics.TOP | Graphics.LEFT);
                        drawCharacterPanel(g);
                        break;
                    case 8 :
                        y1 = topY;
                        y2 = screen0Image.getHeight();
                        g.setClip(0, y1, width, y2);

                        y2 = y1 + 86;
                        drawRing(g, 20, 120, y2, 0xFDAD21, 0xFEE400);

                        // 机器人
                        g.drawImage(robotImage, width >> 1, topY + 60, 17);

                        drawCharacterPanel(g);
                        g.setClip(0, 0, width, height);
                        break;
                    case 9 :
                        g.setClip(0, 0, width, height);
                        g.drawImage(tunnelImage, 10, topY + 20, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(robotImage, width - 10 - robotImage.getWidth(), topY + 10, Graphics.TOP | Graphics.LEFT);

                        drawCharacterPanel(g);
                        break;
                    case 10 :
                        // Steps 10 and 11 draw only the map frame box with the picture inside it,
                        // no dialog panel; the box height, height - H - 4 - 2 * topY with H the
                        // background height, matches the box drawCharacterPanel draws.
                        Dialog.drawBox(g, mapFrameImage, 0, topY
                                + screen0Image.getHeight() + 4, width, height
                                - screen0Image.getHeight() - 4 - (topY << 1));

                        g.setClip(0, 0, width, height);
                        g.drawImage(betterImage, 30, topY
                                + screen0Image.getHeight() + 20, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 11 :
                        Dialog.drawBox(g, mapFrameImage, 0, topY
                                + screen0Image.getHeight() + 4, width, height
                                - screen0Image.getHeight() - 4 - (topY << 1));

                        g.setClip(0, 0, width, height);
                        g.drawImage(betterImage, 30, topY
                                + screen0Image.getHeight() + 20, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 12 :
                        g.setClip(0, 0, width, height);
                        g.drawImage(olympicImage, slideX + figureOffsetX, topY
                                + figureOffsetY, Graphics.TOP | Graphics.LEFT);
                        // Blinks relative to eventTick rather than tick, so the sports ground is
                        // always visible at the moment step 12 begins.
                        if ((tick - eventTick) % 6 < 4) {
                            g.drawImage(sportgroundImage, width >> 1, topY + 60,
                                    17);
                        }

                        break;
                    case 13 :
                        g.setClip(0, 0, width, height);
                        g.drawImage(olympicImage, slideX + figureOffsetX, topY
                                + figureOffsetY, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(sportgroundImage, width >> 1, topY + 60, 17);
                        drawCharacterPanel(g);

                        break;
                } // end switch step

                // The skip hint blinks six ticks on and six off, in every step of state 4.
                if ((tick / 6) % 2 == 0) {
                    // 处于闪烁状态
                    g.setClip(0, 0, width, height);
                    g.setFont(MainCanvas.smallFont);
                    g.setColor(0xFFFFFF);

                    // 提示
                    y2 = height;

                    // Four white copies one pixel left, above, right and below the base point,
                    // then a black copy on top, give black text with a white outline.
                    g.drawString(Localizer.get("face_skip"), 1, y2 - 2,
                            Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString(Localizer.get("face_skip"), 2, y2 - 3,
                            Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString(Localizer.get("face_skip"), 3, y2 - 2,
                            Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString(Localizer.get("face_skip"), 2, y2 - 1,
                            Graphics.BOTTOM | Graphics.LEFT);

                    g.setColor(0);

                    g.drawString(Localizer.get("face_skip"), 2, y2 - 2,
                            Graphics.BOTTOM | Graphics.LEFT);
                }

                break;
            case 5 :
                try {
                    g.setClip(0, 0, width, height);
                    g.drawImage(face0Image, 0, 0, Graphics.TOP | Graphics.LEFT);
                    // (loopTick % 10) / 5 is 0 for counts 0 to 4, so the prompt shows for 5
                    // updates and hides for 5; anchor 33 is HCENTER | BOTTOM, centring it with its
                    // bottom 22 pixels above the screen's bottom.
                    if ((loopTick % 10) / 5 == 0) {
                        // 闪烁状态
                        g.drawImage(face1Image, width >> 1, MainCanvas.screenHeight - 22,
                                33);
                    }
                } catch (Exception e) {
                    System.out.println("drawFace():" + e);
                }

                break;
        }
    }

    /** 更新当前说话的人物并绘制对话框 */
    private void drawCharacterPanel(Graphics g) {
        // Maps the Dialog title to a character index, keeping the current one when the title is
        // null and using -1 for an unknown name; a changed index resets charX to width. It then
        // draws the framed box below the background and the Dialog panel, so screen0Image and
        // mapFrameImage must be loaded.
        String name = Dialog.getTitle();
        int id = -1;
        if (name != null) {
            if (name.equals("Doraemon")) {
                id = 0;
            } else if (name.equals("Nobita")) {
                id = 1;
            } else if (name.equals("Shizuka")) {
                id = 2;
            } else if (name.equals("Dorami")) {
                id = 3;
            } else if (name.equals("Suneo")) {
                id = 4;
            } else if (name.equals("Gian")) {
                id = 5;
            } else if (name.equals("Robo-Clay")) {
                id = 6;
            }
        } else {
            id = charIndex;
        }
        if (charIndex != id) {
            charIndex = id;

            charX = width;
        }

        Dialog.drawBox(g, mapFrameImage, 0, topY + screen0Image.getHeight() + 4,
                width, height - screen0Image.getHeight() - 4 - (topY << 1));

        Dialog.drawPanel(g, false, false);
    }

    /**
     * Paints black vertical columns grid pixels wide; h, the progress in pixels, is elapsed ticks
     * times speed capped at 6. With speed 2 on a 176-pixel screen the wipe counts as finished once
     * h passes 176 / 20 + 1 + 20 = 29, which is 15 ticks after eventTick.
     */
    private void drawWipe(Graphics g, int dir, int grid, int speed) {
        int x;
        int w;
        int h;
        g.setColor(0);

        g.setClip(0, 0, width, height);
        h = (tick - eventTick) * Math.min(6, speed);
        if (h > width / 20 + 1 + grid) {
            wipeFinished = true;
        }

        if (wipeDirection == -1) {
            // 从左向右逐格填充
            for (x = 0; x < width / grid + 1; x++) {
                // Column x starts once h passes x and is full once h - x reaches grid, giving a
                // staggered left-to-right sweep: at h = 10, columns 0 to 9 are 10, 9, ..., 1
                // pixels wide. With width 176 and grid 20 all nine columns are full by h = 28,
                // just before the finish mark.
                if (x > h) {
                    break;
                }
                g.fillRect(x * grid, 0, Math.min(grid, h - x), height);
            }

        } else if (wipeDirection == 1) {
            for (x = 0; x < width / grid + 1; x++) {
                int pos = grid * x + (h - x);
                w = grid * x + grid;

                if (w >= pos) {
                    g.fillRect(pos, 0, w - pos, height);
                }
            }
        }
    }

    /**
     * Draws a disc of 20 wedges in two alternating colours around (120, y), using ArcheryScreen's
     * cos and sin results directly as pixel offsets.
     */
    private void drawRing(Graphics g, int cnt, int x, int y, int c0, int c1) {
        // Replaces the caller's clip with this band and leaves it set after returning.
        g.setClip(0, topY, width, 172);
        int px0;
        int py0;
        int px1;
        int py1;

        for (int i = 0; i < 20; i++) {
            // Corners step 18 degrees (360 / 20) from 90; sin is negated because screen y grows
            // downward, so 90 degrees points up.
            px0 = ArcheryScreen.cos(90 + i * 360 / 20);
            py0 = -ArcheryScreen.sin(90 + i * 360 / 20);
            // The last wedge closes back to the 90-degree corner, the same point as 90 + 20 * 18
            // degrees.
            if (i < 19) {
                px1 = ArcheryScreen.cos(90 + (i + 1) * 360 / 20);
                py1 = -ArcheryScreen.sin(90 + (i + 1) * 360 / 20);
            } else {
                px1 = ArcheryScreen.cos(90);
                py1 = -ArcheryScreen.sin(90);
            }

            // Colours alternate by wedge and swap every tick, so the disc appears to flicker or
            // spin.
            if ((i + (tick % 2)) % 2 == 0) {
                g.setColor(c0);
            } else {
                g.setColor(c1);
            }

            // Each wedge joins two neighbouring corners to the centre at x 120.
            g.fillTriangle(px0 + 120, y + py0, px1 + 120, y + py1, 120, y);
        }
    }
}
