/*
 * Runs a three-boat rowing race as one scene of the game. The update, draw and handleInput methods
 * all switch on the same state byte. On entry a slide state loads images over several frames and
 * builds the boats. Play then rolls each boat to the start line and counts down three lamps, and
 * during the race the player times presses against a sliding marker to raise stroke power.
 * Positions, speeds and the marker use 8-bit fixed point, so 256 is one pixel. Once every boat has
 * finished, the result, award, menu, message and time-roll states follow, and lastState records
 * where to return.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 赛艇场景
 */
public final class RowingScene implements Scene {
    /**
     * Host canvas that this scene uses for random numbers, sound, shared medal and award data, and
     * drawing helpers.
     */
    private MainCanvas game = null;
    private final int screenWidth = MainCanvas.screenWidth, screenHeight = MainCanvas.screenHeight;
    /**
     * State codes that update, draw and handleInput switch on.
     */
    private final byte STATE_SLIDE = 0, STATE_PLAY = 1;
    private final byte STATE_BUSY = 3;
    private final byte STATE_RESULT = 4;
    private final byte STATE_AWARD = 5;
    private final byte STATE_MENU = 6;
    private final byte STATE_TIGER = 7;
    private final byte STATE_TIMEROLL = 8;
    private final byte STATE_AWARDMSG = 9;
    /**
     * enter sets STATE_SLIDE, so images are loaded before play is drawn.
     */
    private byte state = STATE_PLAY;

    /**
     * Images are requested during the slide state and nulled by releaseImages; apart from the
     * water and buoy checks in drawBackground, the drawing code expects them to be present.
     */
    private Image waterImage = null, buoyImage = null, signBgImage = null, sign0Image = null, sign1Image = null;
    private Image waveImage = null, largeNumImage = null, lampBgImage = null, lampImage = null, timeNumImage = null;
    private Image starImage = null, cloud0Image = null, cloud1Image = null, cloud0ShadowImage = null, cloud1ShadowImage = null;
    private Image tigerImage = null, rowingImage = null;
    /**
     * Counts update calls; it drives lamp timing, water and buoy animation, and blinking labels.
     */
    private int frameCount = 0;
    /**
     * frameCount at the moment all boats reached the start line; the lamps and the race start are
     * timed from it.
     */
    private int markTime = 0;

    // 浮标起始x,与间距
    private int buoyX0 = 75, buoyDx = 0;
    /**
     * Horizontal pixel spacing between buoy columns, starting from buoyX0.
     */
    private int buoyDis = 85;

    // 船起始停靠线y及赛道长度
    private int startLineY = 100;
    /**
     * Pixel distance from the start line to the finish check; a boat finishes when its pixel y
     * reaches startLineY + trackLength, which is 6700 with these values.
     */
    private int trackLength = 6600;
    /**
     * Pixel y of the top of the view; drawing subtracts it from world y.
     */
    private int cameraY = 0;
    /**
     * Shift of the camera target; with -50 the player's boat settles 50 px below the screen
     * centre.
     */
    private int cameraOffset = -50;
    /**
     * Lane x positions 85 px apart around the centre; playerY holds each boat's world y in fixed
     * point.
     */
    private int[] playerX = {screenWidth / 2 - 85, screenWidth / 2, screenWidth / 2 + 85},
            playerY = {0, 0, 0};
    private int playerId = 1;  // 0:1号船 1:2号船(即玩家船) 2:3号船
    /**
     * Built once during the slide state by createPlayers and null until then.
     */
    private Sprite[] players = null;

    // 船当前速度,对手目标速度
    private int[] yVel = {0, 0, 0}, yVelEnd = {2304, 2560, 2304};
    /**
     * vel is the speed every boat starts racing with and the player's speed at zero power (1280, 5
     * px per frame). startVel saves the player's speed when a boost begins, and startVel2 is the
     * boosted speed.
     */
    private int vel = 1280, startVel = 0, startVel2 = 0;
    /**
     * raceStart is set while racing, startLamp while the lamps count down, and boosted while award
     * 5 is in effect.
     */
    private boolean raceStart = false, startLamp = false, boosted = false;

    // 划水提示条位置与移动速度
    private int signX = 22528;
    /**
     * Fixed-point marker position on the stroke bar; it runs from signX (pixel 88) to the bar's
     * right end and then wraps back.
     */
    private int markerX = signX;
    /**
     * Fixed-point y of the bar; 61440 is pixel 240.
     */
    private int signY = 61440;
    /**
     * Marker velocity, raised each frame by markerAccel plus 30 per power level, so the marker
     * speeds up as it crosses and crosses faster at higher power.
     */
    private int vX = 0;
    private int markerAccel = 80;
    /**
     * Stroke power from 0 to 5. A hit raises it, a miss or an unanswered pass lowers it, and it
     * sets the player's speed.
     */
    private int strokePower = 0;

    /**
     * Finish times of boats 0 to 2 as raceTime values, 0 while a boat is unfinished; slot 3 gets a
     * blended time when the race ends.
     */
    private int[] finishTimes = {0, 0, 0, 0};
    /**
     * Player's real finish time, kept so the time roll can show random values around it.
     */
    private int playerTime = 0;
    /**
     * Race clock; resetGame2 sets it to 0 and each racing frame adds 10.
     */
    private int raceTime = 9;
    /**
     * Whether the stroke bar is drawn; it is on from startRace until the player crosses the
     * finish.
     */
    private boolean showsign = false;
    /**
     * Up to 20 flying stars. Each row holds x, y, x speed, y speed, an age counter, gravity and an
     * image frame, and x and y both -1 mark a free slot.
     */
    private int[][] stars = new int[20][7];
    /**
     * Clouds made by resetGame2; each row holds a type (0 or 1), a pixel x and a world y.
     */
    private int[][] xy = null;
    // 奖励加速持续时间
    private int timeDelay = 0;
    /**
     * Whether the star key may open the award screen; this is separate from the host's
     * inputEnabled flag.
     */
    private boolean inputEnable;

    /**
     * Localizer keys indexed by award type; entry 11 is also shown for a selected slot whose count
     * is zero.
     */
    private final String[] awardtexts = { "rowing0", "rowing1", "rowing2", "rowing3", "rowing4", "rowing5", "rowing6",
            "rowing7", "rowing8", "rowing9", "rowing10", "rowing11" };
    /**
     * State to return to after the menu, the award message or the time roll; -1 until first set.
     */
    private byte lastState = -1;

    public RowingScene(MainCanvas g) {
        game = g;
    }

    /**
     * Acts once the result screen sets the host's sceneChanged flag. It frees this scene's images,
     * replaces this scene with the menu scene in the host, resets the menu cursor and stops sound.
     */
    public final void processSceneChange() {
        if (game.sceneChanged) {
            releaseImages();
            game.sceneChanged = false;
            game.releaseScene(MainCanvas.SCENE_WIELDOAR); // 释放当前赛艇场景
            game.createScene(MainCanvas.SCENE_MENU); // 切换到场景2
            game.sceneIndex = MainCanvas.SCENE_MENU;
            game.rowCursor = 0;
            game.stopSound();
            releaseImages();
        }
    }

    /**
     * Sets a 60 ms frame interval, marks records for saving at the result screen, and starts the
     * slide state so resources load before play.
     */
    public final void enter() {
        game.frameInterval = 60L;
        game.pendingSave = true;
        state = STATE_SLIDE;
    }

    /**
     * Advances one frame of the current state; the play state handles race physics, the camera and
     * boost timing.
     */
    public final void update() {
        frameCount++;

        switch (state) {
            case STATE_SLIDE:
                game.updateResultProgress();
                game.resultPanel.update();

                try {
                    // Loads are spread over slide frames 1, 3, 5 and 7 to keep each frame's work
                    // small. The null checks skip any image already held.
                    switch (game.slideFrames) {
                        case 1: // 分批加载图片
                            if (waterImage == null) {
                                waterImage = Image.createImage("/rowing/water.png");
                            }
                            if (buoyImage == null) {
                                buoyImage = Image.createImage("/rowing/buoy.png");
                            }
                            if (signBgImage == null) {
                                signBgImage = Image.createImage("/rowing/signbg.png");
                            }
                            if (sign0Image == null) {
                                sign0Image = Image.createImage("/rowing/sign0.png");
                            }
                            if (sign1Image == null) {
                                sign1Image = Image.createImage("/rowing/sign1.png");
                            }
                            break;
                        case 3:
                            if (waveImage == null) {
                                waveImage = Image.createImage("/rowing/sfline.png");
                            }
                            if (largeNumImage == null) {
                            largeNumImage = Image.createImage("/largenum.png");
                            }
                            if (lampBgImage == null) {
                                lampBgImage = Image.createImage("/lampbg.png");
                            }
                            if (lampImage == null) {
                                lampImage = Image.createImage("/biglamp.png");
                            }
                            if (timeNumImage == null) {
                                timeNumImage = Image.createImage("/archery/timenum.png");
                            }
                            break;
                        case 5:
                            if (starImage == null) {
                                starImage = Image.createImage("/star.png");
                            }
                            if (cloud0Image == null) {
                                cloud0Image = Image.createImage("/cloud0.png");
                            }
                            if (cloud1Image == null) {
                                cloud1Image = Image.createImage("/cloud1.png");
                            }
                            if (cloud0ShadowImage == null) {
                                cloud0ShadowImage = Image.createImage("/cloud0_shad.png");
                            }
                            break;
                        case 7:
                            if (cloud1ShadowImage == null) {
                                cloud1ShadowImage = Image.createImage("/cloud1_shad.png");
                            }
                            if (tigerImage == null) {
                                tigerImage = Image.createImage("/tiger3.png");
                            }
                            if (rowingImage == null) {
                                rowingImage = Image.createImage("/rowing/rowing.png");
                            }
                            break;
                    }

                } catch (Exception e) {
                    System.out.println(" Rowing load res ERROR " + e);
                }

                // The order of these checks matters. Frame 17 and later starts play, frames 15 and
                // 16 start the sound, and frames 8 to 14 step pendingAction. Its value 2 builds
                // the boats, which therefore happens after frame 7 has requested rowingImage for
                // the sprites.
                if (game.slideFrames >= 17) // 过渡完毕进入游戏
                {
                    // 过渡动画完毕,重设过渡状态,切换到主状态
                    game.slideFrames = 0;
                    game.pendingAction = -1;
                    state = STATE_PLAY;
                } else if (game.slideFrames >= 15) {
                    game.soundId = 2;
                    game.soundVariant = -1;
                    game.playSound();
                } else if (game.slideFrames >= 8) {
                    game.pendingAction++;
                    switch (game.pendingAction) {
                        case 0:
                            game.resultPanel.setState(1, 0);
                            break;
                        case 1:
                            break;
                        case 2:
                            // 赛艇船初始化
                            createPlayers();
                            // Stars are cleared before resetGame2 restarts the race, so no
                            // leftover star is drawn.
                            clearStarInfo2();
                            resetGame2();
                            break;
                        case 11:
                            game.resultPanel.setState(0, 0);
                            break;
                    }
                }
                break;

            case STATE_PLAY:
                // 船依次驶到起始线
                if (!startLamp && !boosted && !raceStart) {
                    // Boats roll in one at a time. The loop moves only the first boat still short
                    // of the line, by 4 px (1024) per frame, and then breaks, so boat 1 starts
                    // moving only after boat 0 arrives.
                    boolean allAtStart = true;
                    for (int i = 0; i < players.length; i++) {
                        if ((playerY[i] >> 8) < startLineY) {
                            allAtStart = false;
                            playerY[i] += 1024;
                            // Clamps so the boat stops exactly on the line instead of overshooting
                            // by up to 3 px.
                            if ((playerY[i] >> 8) > startLineY) {
                                playerY[i] = startLineY << 8;
                            }
                            break;
                        }
                    }
                    // Once every boat is on the line, the lamp countdown starts from this frame.
                    if (allAtStart) {
                        startLamp = true;
                        markTime = frameCount;
                    }
                }

                // 亮灯结束后开赛
                if (startLamp && frameCount - markTime > 60) {
                    // The race begins on the 61st frame after the countdown starts, when all three
                    // lamps are lit.
                    startRace();
                }

                //划水
                if (raceStart) {
                    // Each racing frame sets the speeds, moves all three boats and records
                    // finishes.
                    for (int i = 0; i < players.length; i++) {
                        if (i != playerId) { // 电脑/对手船
                            // Rivals add a random 50 to 99 per frame until they reach their cap,
                            // so they can pass it by less than 100.
                            if (yVel[i] < yVelEnd[i]) {
                                yVel[i] += Math.abs(game.random.nextInt() % 50) + 50;
                            }
                        } else { // 玩家/本船
                            if (!boosted) {
                                // Player speed rises linearly from vel to yVelEnd with power. At
                                // power 2 it is 1280 + 2 * 1280 / 5 = 1792, about 7 px per frame,
                                // and at power 5 it is 2560.
                                yVel[i] = vel + strokePower * (yVelEnd[i] - vel) / 5;
                            } else {
                                // During a boost the speed is held at startVel2 whatever the
                                // power.
                                yVel[i] = startVel2;
                            }
                        }
                        playerY[i] += yVel[i];

                        // The finishTimes[i] == 0 test keeps the time of the first crossing; later
                        // frames past the line leave it alone.
                        if ((playerY[i] >> 8) >= startLineY + trackLength && finishTimes[i] == 0) {
                            finishTimes[i] = raceTime;
                        }

                        // When the player crosses, the bar hides and the star key is refused.
                        // timeDelay is forced negative, so an active boost ends at this frame's
                        // timeDelay check.
                        if ((playerY[playerId] >> 8) >= startLineY + trackLength) {
                            showsign = false;
                            inputEnable = false;
                            timeDelay = -1;
                        }
                    }

                    // Higher power adds 30 per level to the marker's acceleration, so presses come
                    // around faster.
                    vX += markerAccel + strokePower * 30;
                    markerX += vX;
                    // 玩家船划水位移/次
                    if (markerX >= signX + (signBgImage.getWidth() << 8)) {
                        markerX = signX;
                        vX = strokePower * 50;
                        strokePower--;
                        if (strokePower < 0) {
                            strokePower = 0;
                        }
                    }
                }

                if (players != null) {
                    for (int i = 0; i < players.length; i++) {
                        players[i].update();
                    }
                }
                // Stars keep moving on every play frame, not only during the race.
                updNearYellowStar();
                // The race is over only when every boat is 200 px past the finish, which gives
                // trailing boats time to cross.
                if (isRaceOver()) {
                    playerTime = finishTimes[playerId];
                    // Because + binds tighter than >>, slot 3 is ((t0 + t2) / 2 + t1) / 2,
                    // weighting the player's time by half and each rival's by a quarter. For t0 =
                    // 800, t1 = 700 and t2 = 900 it gives (850 + 700) / 2 = 775.
                    finishTimes[3] = finishTimes[0] + finishTimes[2] >> 1;
                    finishTimes[3] = finishTimes[3] + finishTimes[1] >> 1;
                    state = STATE_RESULT;
                    // If the player holds award 10, this switches to the award message state and
                    // saves the result state as lastState.
                    showAward(10);
                } else if (raceStart) {
                    // The clock runs only while racing and does not advance on the frame the race
                    // ends.
                    raceTime += 10;
                }
                updCameraY(false);

                // timeDelay keeps counting down even with no boost. Only award 5 reacts when it
                // goes negative: the speed saved when the boost began is restored and awardIndex
                // is cleared.
                timeDelay -= 1;
                if (timeDelay < 0) {
                    switch (game.awardIndex) {
                        case 0:
                            break;
                        case 1:
                            break;
                        case 2:
                            break;
                        case 3:
                            break;
                        case 4:
                            break;
                        case 5:
                            yVel[playerId] = startVel;
                            boosted = false;
                            game.awardIndex = -1;
                            break;
                    }
                }

                break;

            case STATE_BUSY:
                break;
            case STATE_RESULT:

                game.frameTick++;

                // Records are updated from all four finish times while pendingSave is set; enter
                // sets it.
                if (game.pendingSave) {
                    game.updateRecords(finishTimes, false);
                }
                break;
            case STATE_TIGER:
            case STATE_MENU:
                break;

            case STATE_AWARD:
                // slideStep advances while gambling is shown, and animTick while the award panel
                // is shown.
                if (game.showGambling) {
                    game.slideStep++;
                }
                if (game.showAwards) {
                    game.animTick++;
                }

                // Once a gambling round has run and finished, the chosen award takes effect here.
                // Award 5 boosts, award 10 starts the time roll, and the other types do nothing in
                // this block.
                if (game.slideStep > 0 && !game.showGambling) {
                    switch (game.awardIndex) {
                        case 0:
                            break;
                        case 1:
                            break;
                        case 2:
                            break;
                        case 3:
                            break;
                        case 4:
                            break;
                        case 5:
                            // The boost lasts 100 frames at 1.5 times the current speed. At 2560
                            // that gives 3840, 15 px per frame.
                            timeDelay = 100;
                            startVel = yVel[playerId];
                            startVel2 = (startVel * 15) / 10;
                            boosted = true;
                            state = STATE_PLAY;
                            break;
                        case 6:
                            break;
                        case 7:
                            break;
                        case 8:
                            break;
                        case 9:
                            break;
                        case 10:
                            state = STATE_TIMEROLL;
                            break;
                        case 11:
                            break;
                        default:
                    }
                    // Re-enables host input after the gambling round.
                    game.inputEnabled = true;
                }
                break;
            case STATE_TIMEROLL:
                // resultCode counts time-roll frames. Frames up to 9 change nothing. From 10 to 39
                // the player's time is rerolled within 499 of the real one, and the last rolled
                // value stays. From 40 to 70 it holds, and after 70 the scene returns to
                // lastState.
                if (++game.resultCode >= 10) {
                    if (game.resultCode < 40) {
                        finishTimes[playerId] = playerTime + (game.random.nextInt() % 500);
                    } else if (game.resultCode > 70) {
                        game.resultCode = 0;
                        state = lastState;
                    }
                }
                break;

        }
    }

    /**
     * Draws the current state. The play, award, menu and time-roll states share the background,
     * boats and clouds and layer their own panels on top.
     */
    public final void draw(Graphics g) {
        switch (state) {
            case STATE_SLIDE:
                game.drawResultProgress(g);
                break;

            case STATE_PLAY: {
                drawBackground(g);
                drawPlayers(g, cameraY);
                if (startLamp) {
                    // The lamp panel is centred horizontally at y 140. lampImage holds three
                    // frames side by side, and the first frame is drawn for each unlit lamp.
                    int x = screenWidth - lampBgImage.getWidth() >> 1;
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(lampBgImage, x, 140, Graphics.LEFT | Graphics.TOP);
                    int w = lampImage.getWidth() / 3, h = lampImage.getHeight();
                    x = x + 5;
                    // Three lamps 16 px apart, each clipped to one frame width.
                    for (int i = 0; i < 3; i++) {
                        g.setClip(x + (i << 4), 145, w, h);
                        g.drawImage(lampImage, x + (i << 4), 145, Graphics.LEFT | Graphics.TOP);
                    }
                    // One lamp lights per 20 frames of countdown. The lit lamp shows the third
                    // frame because the image is shifted left by two frame widths.
                    for (int j = 0; j < (frameCount - markTime) / 20; j++) {
                        g.setClip(x + (j << 4), 145, w, h);
                        g.drawImage(lampImage, x + (j << 4) - (w << 1), 145, Graphics.LEFT | Graphics.TOP);
                    }
                }
                // Race clock drawn at the lower right.
                MainCanvas.drawTime(g, timeNumImage, 12, screenWidth - 90, screenHeight - 20, 10, raceTime);
                try {
                    // Each star is centred on its fixed-point position and uses one of the three
                    // frames in starImage, chosen by stars[i][6].
                    int w2 = starImage.getWidth() / 3, h2 = starImage.getHeight();
                    for (int i2 = 0; i2 < stars.length; i2++) {
                        if (stars[i2][0] != -1 || stars[i2][1] != -1) {
                            int starX = (stars[i2][0] >> 8) - (w2 >> 1);
                            int starY = (stars[i2][1] >> 8) - (h2 >> 1);
                            g.setClip(starX, starY, w2, h2);
                            g.drawImage(starImage, starX - (stars[i2][6] * w2), starY, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                } catch (RuntimeException e2) {
                    System.out.println("draw Star ERROR");
                }
                drawClouds(g);

                // The bar background is drawn at its pixel position. The sign0 marker is centred
                // on markerX and on the bar's middle, and the two halves of sign1 are drawn just
                // above and below it.
                if (showsign) {
                    int rx = signX >> 8;
                    int ry = signY >> 8;
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(signBgImage, rx, ry, Graphics.LEFT | Graphics.TOP);
                    int w3 = sign0Image.getWidth();
                    int h3 = sign0Image.getHeight();
                    int px = markerX >> 8;
                    int py = ry + (signBgImage.getHeight() >> 1);
                    px -= w3 >> 1;
                    py -= h3 >> 1;
                    g.setClip(px, py, w3, h3);
                    g.drawImage(sign0Image, px, py, Graphics.LEFT | Graphics.TOP);
                    // The top half of sign1 sits directly above the marker, clipped to its upper
                    // half.
                    int px2 = px + (w3 >> 1);
                    int w4 = sign1Image.getWidth();
                    int h4 = sign1Image.getHeight() >> 1;
                    px2 -= w4 >> 1;
                    int py2 = py - h4;
                    g.setClip(px2, py2, w4, h4);
                    g.drawImage(sign1Image, px2, py2, Graphics.LEFT | Graphics.TOP);
                    // The bottom half is shown by drawing the image one half height up, inside a
                    // clip placed under the marker.
                    int py3 = py2 + h4;
                    int py4 = py3 + sign0Image.getHeight();
                    g.setClip(px2, py4, w4, h4);
                    g.drawImage(sign1Image, px2, py4 - h4, Graphics.LEFT | Graphics.TOP);
                }

                game.drawBlinkingOk(g, false);

                break;
            }
            case STATE_BUSY:
                // 忙
                break;

            case STATE_RESULT:
                game.drawHiscore(g, 5);
                break;

            case STATE_AWARD:

                drawBackground(g);
                drawPlayers(g, cameraY);
                drawClouds(g);
                game.drawAwards(g);
                game.drawGamblingResult(g);
                break;

            case STATE_MENU:
                drawBackground(g);
                drawPlayers(g, cameraY);
                drawClouds(g);
                game.drawPauseMenu(g);
                game.drawBlinkingBack(g, false);
                break;

            case STATE_TIGER:
                MainCanvas.drawBackground(g, tigerImage);
                game.drawBlinkingBack(g, false);
                break;

            case STATE_AWARDMSG:
                game.drawBottomPanel(g, -1);
                break;
            case STATE_TIMEROLL:
                drawBackground(g);

                drawPlayers(g, cameraY);

                drawClouds(g);

                // From resultCode 40 on, the final time blinks and is hidden one frame in four.
                if (game.resultCode < 40) {
                    MainCanvas.drawTime(g, timeNumImage, 12, (screenWidth >> 1) - 28, screenHeight >> 1, 8, finishTimes[playerId]);
                } else if (game.resultCode % 4 != 0) {
                    // 闪烁显示
                    MainCanvas.drawTime(g, timeNumImage, 12, (screenWidth >> 1) - 28, screenHeight >> 1, 8, finishTimes[playerId]);
                }
                break;
        }
    }

    /**
     * 初始化比赛数据及云层
     */

    private void resetGame2() {
        // Puts every boat back at y 0, behind the start line, so they can roll in again. It also
        // zeroes finish times and the clock and resets the marker and power; the try block only
        // prints errors.
        try {
            for (int i = 0; i < players.length; i++) {
                playerY[i] = 0;
                finishTimes[i] = 0;
                if (i == playerId) {
                    players[i].setState(0, 0);
                } else {
                    players[i].setState(2, 0);
                }
            }
            markerX = signX;
            vX = 0;
            markerAccel = 80;

            strokePower = 0;
            raceTime = 0;

            raceStart = false;
            showsign = false;

            // The camera snaps to the player's new position instead of easing.
            updCameraY(true);
            // One cloud per 150 px of track gives (6600 - 208) / 150 = 42 clouds, the first just
            // below the screen.
            xy = new int[(trackLength - 208) / 150][3];
            for (int i2 = 0; i2 < xy.length; i2++) {
                // abs(r % 10) / 5 yields 0 or 1, and r % 100 + 50 yields an x from -49 to 149.
                xy[i2][0] = Math.abs(game.random.nextInt() % 10) / 5;
                xy[i2][1] = (game.random.nextInt() % 100) + 50;
                xy[i2][2] = screenHeight + (i2 * 150);
            }
        } catch (Exception e) {
            System.out.println("resetGame()   " + e);
        }
    }

    /**
     * Runs when the lamp countdown ends: it starts racing, shows the bar and allows the award key.
     */
    private void startRace() {
        startLamp = false;
        raceStart = true;
        showsign = true;

        inputEnable = true;

        for (int i = 0; i < players.length; i++) {
            // Every boat, the player's included, starts at the base speed vel.
            yVel[i] = vel;
            if (playerId != i) {
                // Rival caps are rerolled each race to 2304 + (r % 256), which is 2049 to 2559, so
                // rivals reach 8 to 10 px per frame.
                yVelEnd[i] = 2304 + (game.random.nextInt() % 256);
            }
        }
        if (players != null) {
            for (int i2 = 0; i2 < players.length; i2++) {
                if (i2 == playerId) {
                    players[i2].setState(1, 0);
                } else {
                    players[i2].setState(3, 1);
                }
            }
        }
    }

    /**
     * 按键处理
     */

    public final void handleInput() {
        // Handles the key in game.keyCode for the current state.
        switch (state) {
            case STATE_SLIDE:
                break;
            case STATE_PLAY: {
                // A press counts only during the race and is judged by where the marker is on the
                // bar.
                if (game.keyCode == MainCanvas.KEY_FIRE || game.keyCode == MainCanvas.KEY_NUM5) {
                    if (raceStart) {
                        // The hit window runs from 43 px (11008) right of the bar's start to its
                        // end; a press before that counts as a miss.
                        if (markerX >= signX + 11008
                                && markerX <= signX + (signBgImage.getWidth() << 8)) {
                            strokePower++;
                            if (strokePower > 5) {
                                strokePower = 5;
                            }
                            // 产生最多5个黄色星星
                            int xs = markerX;
                            int ys = signY;
                            // Up to five free slots get a star starting at the marker. Each has a
                            // random x speed of up to about 4 px per frame either way, a random y
                            // speed of up to 12 px, and gravity of 1 px per frame per frame. With
                            // fewer free slots, fewer stars appear.
                            int starcount = Math.min(5, stars.length);
                            for (int i = 0; i < stars.length; i++) {
                                if (stars[i][0] == -1 && stars[i][1] == -1) {
                                    stars[i][0] = xs;
                                    stars[i][1] = ys;
                                    stars[i][2] = game.random.nextInt() % 1024;
                                    stars[i][3] = game.random.nextInt() % 3074;
                                    stars[i][4] = Math.abs(game.random.nextInt() % 5);
                                    stars[i][5] = 256;
                                    stars[i][6] = Math.abs(game.random.nextInt() % 3);
                                    starcount--;
                                    if (starcount <= 0) {
                                        break;
                                    }
                                }
                            }
                        } else {
                            strokePower--;
                            if (strokePower < 0) {
                                strokePower = 0;
                            }
                        }
                        // Every press restarts the marker at the left with a speed of 50 per power
                        // level, so hits give the next pass a faster start.
                        markerX = signX;
                        vX = strokePower * 50;
                    }
                } else if (game.keyCode == MainCanvas.KEY_SOFT2) // soft2打开菜单
                {
                    // Saving lastState lets onAction(0) return to play.
                    lastState = state;
                    state = STATE_MENU;
                    break;
                } else if (game.keyCode == MainCanvas.KEY_STAR) // *键:使用奖励
                {
                    // The award screen is refused before the race starts and after the player
                    // finishes.
                    if (!inputEnable) {
                        break;
                    }
                    // Resets the host's award-screen counters and selects the first medal before
                    // its message is shown.
                    game.animTick = 0;
                    game.slideStep = 0;
                    game.slidePause = 0;
                    game.selectedMedal = 0;
                    game.showAwards = true;
                    drawMessage();
                    state = STATE_AWARD;
                    break;
                }
                break;
            }
            case STATE_BUSY:
                // 忙
                break;

            case STATE_RESULT:
                // Leaving the results sets menuResult to 4 in competition mode and 1 otherwise.
                // sceneChanged is the flag processSceneChange acts on.
                if (game.keyCode == MainCanvas.KEY_SOFT2 || game.keyCode == MainCanvas.KEY_FIRE) {
                    if (game.competitionMode) {
                        game.menuResult = 4;
                    } else {
                        game.menuResult = 1;
                    }
                    game.sceneChanged = true;
                }
                break;

            case STATE_MENU:
                game.handlePauseMenuInput();
                break;

            case STATE_AWARD:
                // Keys -3 and 4 move the selection back and -4 and 6 move it forward through
                // medalCounts, wrapping at both ends.
                if (game.keyCode == -3 || game.keyCode == MainCanvas.KEY_NUM4) {
                    game.selectedMedal--;
                    if (game.selectedMedal < 0) {
                        game.selectedMedal = game.medalCounts.length - 1;
                    }
                    drawMessage();
                    game.animTick = 0;
                } else if (game.keyCode == -4 || game.keyCode == MainCanvas.KEY_NUM6) {
                    game.selectedMedal++;
                    if (game.selectedMedal >= game.medalCounts.length) {
                        game.selectedMedal = 0;
                    }
                    drawMessage();
                    game.animTick = 0;
                } else if (game.keyCode == MainCanvas.KEY_FIRE || game.keyCode == MainCanvas.KEY_NUM5) {
                    // While a boost is still running, no medal is spent and fire just returns to
                    // the race.
                    if (timeDelay >= 0) {
                        state = STATE_PLAY;
                    } else if (game.medalCounts[game.selectedMedal][1] > 0) {
                        game.awardIndex = game.medalCounts[game.selectedMedal][0];
                        // Types other than 4 and below 10 are spent and start a gambling round,
                        // which update acts on when it ends. A slot used up this way becomes type
                        // 11 with count 1.
                        if ((game.awardIndex != 4) && (game.awardIndex < 10)) {
                            game.medalCounts[game.selectedMedal][1]--;
                            if (game.medalCounts[game.selectedMedal][1] <= 0) {
                                game.medalCounts[game.selectedMedal][0] = 11;
                                game.medalCounts[game.selectedMedal][1] = 1;
                            }
                            game.inputEnabled = false;
                            game.showGambling = true;
                        } else {
                            state = STATE_PLAY;
                        }
                    } else {
                        game.showGambling = false;
                        state = STATE_PLAY;
                    }
                    // Every fire press closes the award panel.
                    game.showAwards = false;
                } else if (game.keyCode == MainCanvas.KEY_STAR || game.keyCode == MainCanvas.KEY_SOFT2) {
                    game.showAwards = false;
                    game.showGambling = false;
                    state = STATE_PLAY;
                }
                break;

            case STATE_AWARDMSG:
                // Input on the award message is handled entirely by the host.
                game.handleLotteryInput();
                break;

            case STATE_TIGER:
                // 捕虎画面返回菜单
                if (game.keyCode == MainCanvas.KEY_SOFT2) {
                    state = STATE_MENU;
                }
                break;

        }
    }

    /**
     * Sets the dialog text for the selected medal, or entry 11 when its count is zero. The dialog
     * is two small-font lines high at y 272, shrunk if needed so it ends 5 px above the bottom of
     * the screen.
     */
    private void drawMessage() {
        String msg;
        if (game.medalCounts[game.selectedMedal][1] > 0) {
            int awardType = game.medalCounts[game.selectedMedal][0];
            // The award type indexes awardtexts directly, so it must stay within 0 to 11.
            msg = "" + Localizer.get(awardtexts[awardType]);
        } else {
            msg = "" + Localizer.get(awardtexts[11]);
        }
        int smallH = MainCanvas.smallFont.getHeight() + 1;
        int w = screenWidth - 10;
        int h = smallH * 2;
        if (h + 277 > screenHeight) {
            h = screenHeight - 272 - 5;
        }
        Dialog.setup(5, 272, w, h, 255, 0, 0x692A00);
        Dialog.setText(msg);
    }

    /**
     * Finds the first medal slot of type 10 with a positive count. If one exists, it is selected,
     * the use_award10 prompt appears near the bottom of the screen, and the scene enters the award
     * message state after saving the current state.
     */
    private void showAward(int awardIndex) {
        int smallH = MainCanvas.smallFont.getHeight() + 1;
        int y = screenHeight - (smallH * 2) - 20;
        int w = screenWidth - 12;
        int h = smallH * 2;

        for (int i = 0; i < game.medalCounts.length; i++) {
            if (game.medalCounts[i][0] == 10 && game.medalCounts[i][1] > 0) {
                game.selectedMedal = i;
                String text = "use_award" + 10;
                Dialog.setup(6, y + 6, w, h, 255, 0, 0x692A00);
                Dialog.setText(Localizer.get(text), false);
                lastState = state;
                state = STATE_AWARDMSG;
                break;
            }
        }
    }

    /** 判断所有船是否已经越过终点线 */
    private boolean isRaceOver() {
        // Before the start no boat counts as finished, since all of them sit near the start line.
        if (!raceStart) {
            return false;
        }
        boolean allFinished = true;
        for (int i = 0; i < players.length; i++) {
            if ((playerY[i] >> 8) < startLineY + trackLength + 200) {
                allFinished = false;
            }
        }
        return allFinished;
    }

    /** 初始化星星数据 */
    private void clearStarInfo2() {
        // Frees every star slot by setting all seven fields to -1.
        try {
            for (int i = 0; i < stars.length; i++) {
                for (int j = 0; j < stars[0].length; j++) {
                    stars[i][j] = -1;
                }
            }
        } catch (Exception e) {
            System.out.println("clearStarInfo()    " + e);
        }
    }

    /** 更新星星 */
    private void updNearYellowStar() {
        // Each frame adds gravity to a star's y speed and then moves it; a star whose pixel y
        // passes the bottom of the screen frees its slot.
        for (int i = 0; i < stars.length; i++) {
            if (stars[i][0] != -1 || stars[i][1] != -1) {
                stars[i][3] += stars[i][5];
                stars[i][0] = stars[i][0] + stars[i][2];
                stars[i][1] = stars[i][1] + stars[i][3];
                stars[i][4] = stars[i][4] + 1;

                if ((stars[i][1] >> 8) > screenHeight) {
                    stars[i][0] = -1;
                    stars[i][1] = -1;
                }
            }
        }
    }

    /**
     * Draws each cloud whose screen y lies between -100 and the screen height. Type 1 uses cloud0
     * and others cloud1, each with its shadow 10 px left and 50 px lower.
     */
    private void drawClouds(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < xy.length; i++) {
            int x = xy[i][1];
            int y = xy[i][2] - cameraY;
            if (y <= screenHeight && y >= -100) {
                if (xy[i][0] == 1) {
                    g.drawImage(cloud0Image, x, y, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(cloud0ShadowImage, x - 10, y + 50, Graphics.LEFT | Graphics.TOP);
                } else {
                    g.drawImage(cloud1Image, x, y, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(cloud1ShadowImage, x - 10, y + 50, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }

    /**
     * Draws every boat whose screen y is no more than 110 px past the screen height.
     */
    private void drawPlayers(Graphics g, int cameraY) {
        if (players != null) {
            for (int i = 0; i < players.length; i++) {
                if ((playerY[i] >> 8) - cameraY <= screenHeight + 110) {
                    players[i].draw(g, playerX[i], (playerY[i] >> 8) - cameraY, false, false);
                    // While a boat is still rolling in, its number 1 to 3 blinks at y 30. It is
                    // visible 4 frames in every 6 and shifted by 2, 0 or -2 px for the three
                    // lanes.
                    if (playerY[i] < (startLineY << 8) && playerY[i] > 0 && (frameCount % 6 < 4)) {
                        MainCanvas.drawPaddedNumber(g, playerX[i] + (1 - i << 1), 30, i + 1, largeNumImage, 11, 0,
                                largeNumImage.getWidth() / 11, 0);
                    }
                }
            }
        }
    }

    /**
     * Builds the three boat sprites from rowingImage once and keeps them on later calls. The
     * player starts in sprite state 0 and the rivals in 2, matching resetGame2.
     */
    private void createPlayers() {
        try {
            if (players == null) {
                players = new Sprite[3];
                int i = 0;
                while (i < players.length) {
                    players[i] = new Sprite(rowingImage, "rowing/rowing", (byte) -1);
                    if (i == playerId) {
                        players[i].setState(0, 0);
                    } else {
                        players[i].setState(2, 0);
                    }
                    i++;
                }
            }
        } catch (Exception e) {
            System.out.println("createPlayer()    " + e);
        }
    }

    /**
     * 绘制水面、起止线及浮标
     **/

    private void drawBackground(Graphics g) {
        // Draws the water, the start and finish lines, and the buoys relative to cameraY.
        int x;
        g.setClip(0, 0, screenWidth, screenHeight);

        // spin changes every 5 frames. Even values draw the water tiles unchanged and odd values
        // draw them mirrored (transform 2, the MIDP mirror), which makes a ripple.
        int spin = frameCount / 5;
        if (waterImage == null) {
            g.setColor(0xff);
            g.fillRect(0, 0, screenWidth, screenHeight);
        } else {
            x = 0;
            int y = 0;
            int h2 = waterImage.getHeight();
            int w2 = waterImage.getWidth();
            int mirrorX;
            if (spin % 2 == 0) {
                while (x < screenWidth) {
                    for (; y < screenHeight; y += w2) {
                        g.drawImage(waterImage, x, y, Graphics.LEFT | Graphics.TOP);
                    }
                    x += h2;
                    y = 0;
                }
            } else {
                // 镜像绘制,形成水波动画
                for (mirrorX = screenWidth - h2; mirrorX > -h2; mirrorX -= h2)
                {
                    for (; y < screenHeight; y += w2) {
                        g.drawRegion(waterImage, 0, 0, h2, w2, 2, mirrorX, y,
                                Graphics.LEFT | Graphics.TOP);
                    }
                    y = 0;
                }

            }
        }

        // waveImage holds two halves. The start line shows the right half by drawing one
        // half-width to the left inside each clip, and the finish line shows the left half.
        int mapY = cameraY;
        int i3 = waveImage.getWidth() >> 1;
        int h3 = waveImage.getHeight();
        // The start line is drawn only when some part of it is on screen.
        if (h3 + startLineY - mapY > 0 && startLineY - mapY < screenHeight) {
            for (x = 0; x < screenWidth; x += i3) {
                g.setClip(x, startLineY - mapY, i3, h3);
                g.drawImage(waveImage, x - i3, startLineY - mapY, Graphics.LEFT | Graphics.TOP);
            }
        }
        // The finish line is drawn at world y trackLength once it comes within one screen height.
        if (trackLength - mapY < screenHeight) {
            for (x = 0; x < screenWidth; x += i3) {
                g.setClip(x, trackLength - mapY, i3, h3);
                g.drawImage(waveImage, x, trackLength - mapY, Graphics.LEFT | Graphics.TOP);
            }
        }

        // Buoys form columns from x 75, one every 85 px, tiled down the screen. Their offset is
        // cameraY modulo the buoy height, so they scroll with the camera.
        if (buoyImage != null) {
            x = buoyX0;
            int y = 0 - (cameraY % buoyImage.getHeight());
            int w4 = buoyImage.getWidth() >> 1;
            int h4 = buoyImage.getHeight();
            int buoyFrame = 0;
            // buoyImage holds two frames side by side that swap every 5 frames; buoys right of the
            // screen centre are drawn mirrored.
            if (spin % 2 == 1) {
                buoyFrame = 1;
            }
            while (x - (w4 >> 1) < screenWidth) {
                for (; y - (h4 >> 1) < screenHeight; y += h4) {
                    g.setClip(x - (w4 >> 1), y - (h4 >> 1), w4, h4);
                    if (x > screenWidth >> 1) {
                        g.drawRegion(buoyImage, buoyFrame * w4, 0, w4, h4, 2, x - (w4 >> 1),
                                y - (h4 >> 1), Graphics.LEFT | Graphics.TOP);
                    } else {
                        g.drawImage(buoyImage, x - (w4 >> 1) - (buoyFrame * w4), y - (h4 >> 1),
                                Graphics.LEFT | Graphics.TOP);
                    }
                }
                y = 0 - (cameraY % buoyImage.getHeight());
                x += buoyDis;
            }

        }


    }

    /**
     * Drops every image reference; on the next entry the slide state reloads any image that is
     * null.
     */
    private void releaseImages() {
        waterImage = null;
        buoyImage = null;
        signBgImage = null;
        sign0Image = null;
        sign1Image = null;
        waveImage = null;
        largeNumImage = null;
        lampBgImage = null;
        lampImage = null;
        timeNumImage = null;
        starImage = null;
        cloud0Image = null;
        cloud1Image = null;
        cloud0ShadowImage = null;
        cloud1ShadowImage = null;
        tigerImage = null;
        rowingImage = null;
    }

    /**
     * 镜头跟随玩家船(仅y方向), immediately为true时直接对准
     */
    private void updCameraY(boolean immediately) {
        // The target puts the player screenHeight / 2 - cameraOffset px down the screen, and gap
        // is the distance from the camera to that target.
        int gap = 0;
        int y = playerY[playerId] >> 8;
        gap = (y - screenHeight / 2) + (cameraOffset - cameraY);
        if (immediately) {
            cameraY += gap;
        } else {
            // dc is the player's speed in whole pixels per frame. When the gap is no larger than
            // dc, the camera jumps straight to the target.
            int dc = yVel[playerId] >> 8;
            int dx = gap;
            if (Math.abs(dx) > Math.abs(dc)) {
                // If the gap points the way the boat moves, the step first removes the boat's own
                // motion, then uses a catch-up of 1, 2, 4 or 9 px by the remainder, then adds the
                // motion back. For example, a gap of 30 with dc 10 leaves 20, which gives 4 + 10 =
                // 14.
                if (dc != 0 && dx / dc > 0) {
                    dx -= dc;
                }

                if (dx > 0) {
                    if (dx < 4) {
                        dx = 1;
                    } else if (dx < 16) {
                        dx = 2;
                    } else if (dx < 32) {
                        dx = 4;
                    } else {
                        dx = 9;
                    }
                    if (dc > 0) {
                        dx += dc;
                    }
                } else {
                    if (dx > -4) {
                        dx = -1;
                    } else if (dx > -16) {
                        dx = -2;
                    } else if (dx > -32) {
                        dx = -4;
                    } else {
                        dx = -9;
                    }
                    if (dc < 0) {
                        dx += dc;
                    }
                }
            }
            cameraY += dx;
        }
        // Keeps the camera between 0 and trackLength - screenHeight + 60.
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraY > trackLength - screenHeight + 60) {
            cameraY = trackLength - screenHeight + 60;
        }
    }

    /**
     * Switches state on request: 0 returns to lastState, 1 shows the tiger screen and 2 opens the
     * award screen; other values change nothing.
     */
    public final void onAction(int newState) {
        if (newState == 0) {
            state = lastState;
        } else if (newState == 1) {
            state = STATE_TIGER;  // 捕虎
        } else if (newState == 2) {
            state = STATE_AWARD;  // 奖励界面
        }
    }
}
