/*
 * Runs a three-attempt vault event: a jumper sprite runs along a scrolling track over floor
 * buttons, springs off a footboard, passes the horse image and comes down by the floor image. A
 * timed angle gauge and a sliding landing bar decide whether the vault and the landing succeed.
 * update() steps a byte state machine covering loading, play, tip dialog, high scores, awards,
 * pause, rating roll and lottery prompt; draw() renders the view for the current state, and
 * handleInput() reacts to the key stored on the shared MainCanvas. During play the sprite's own
 * state picks each tick's motion step, and advancePhase() then flashes the score, offers an award,
 * resets for the next attempt and finally averages the scores into a rating. Images load in
 * batches while state 0 runs and are dropped when the scene returns to the menu.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Track positions are world pixels, mostly held in 8.8 fixed point; every draw helper subtracts
 * scrollX to turn a world x into a screen x.
 */
public final class JumpScene implements Scene {
    private MainCanvas game = null;
    private final int screenWidth = MainCanvas.screenWidth;
    private final int screenHeight = MainCanvas.screenHeight;
    /**
     * Scene state read by update, draw and handleInput: 0 loading, 1 play, 2 tip dialog, 4 high
     * scores, 5 awards, 6 pause, 7 tip frame screen, 8 rating roll, 9 award prompt. enter() resets
     * it to 0.
     */
    private byte state = 1;
    /**
     * Written only by showTip, which always sets it to 1 before using it as the state to resume.
     */
    private byte nextState = 1;
    /**
     * Counts every update call; drawViewers derives its two-frame crowd animation from it.
     */
    private int frameCount = 0;
    private int mark = 0;
    private Image background0 = null;
    private Image background1 = null;
    private Image background2 = null;
    private Image background3 = null;
    private Image background4 = null;
    private Image footboard = null;
    private Image horseImage = null;
    private Image floorImage = null;
    private Image adornment0 = null;
    private Image adornment1 = null;
    private Image adornment2 = null;
    private Image adornment3 = null;
    private Image tiger = null;
    private Image button = null;
    private Image star = null;
    private Image angleBackground = null;
    private Image target = null;
    private Image signBackground = null;
    private Image sign0 = null;
    private Image sign1 = null;
    private Image viewer = null;
    private Image wgtTipFrame = null;
    private Image timeNumbers = null;
    private Image largeNumbers = null;
    private Image xiaofu = null;
    /**
     * World x of the screen's left edge, kept between 0 and trackLength - screenWidth + 60 by
     * scrollCamera.
     */
    private int scrollX = 0;
    // jumper position and speeds are 8.8 fixed point
    private int jumperX = 50 << 8;
    /**
     * Starting height of 181 px, with y growing downward. Flight ends once y passes 161 px, and a
     * crash stops at 176 px.
     */
    private int jumperY = 181 << 8;
    /**
     * Run speed in 8.8 fixed point: it starts at 3 px per tick and grows by 80 each run tick until
     * it reaches 8 px (2048). scrollCamera also reads its whole-pixel part.
     */
    private int jumpSpeed = 3 << 8;
    /**
     * Only used by scrollCamera to set the rightmost scroll position.
     */
    private int trackLength = 1700;
    /**
     * scrollCamera aims scrollX at jumper x - screenWidth/2 + 20, which keeps the jumper drawn 20
     * px left of the screen centre.
     */
    private int cameraOffset = 20;
    /**
     * Vertical speed for the flight (state 6) and the crash fall (state 9). Each of those states
     * restarts it at -6 px, which is upward.
     */
    private int velocityY = -6 << 8;
    /**
     * Pixel offsets added to y over the first four ticks of state 10. They sum to zero, so the
     * jumper shakes and settles back at the same height.
     */
    private int[] wobble = {2, -2, 1, -1};
    /**
     * Created once, when pendingAction reaches 2 during loading. drawTrack and handleInput read
     * its state without a null check, so it must exist before state 1 is shown.
     */
    private Sprite jumper = null;
    /**
     * Tick counter shared by several jumper states; it is reset to 0 whenever a state that waits
     * on it begins.
     */
    private int timer = 0;
    /**
     * Footboard at 1100 px, horse at 1160 px and floor image at 1290 px. Every trigger zone on the
     * run-up, vault and landing is measured from these three values.
     */
    private int boardStart = 1100;
    private int boardMid = boardStart + 60;
    private int boardEnd = boardMid + 130;
    /**
     * Recomputed every play tick as 30 < phaseTimer < 60; state 4 reads it to choose between the
     * vault (state 5) and the crash (state 8).
     */
    private boolean inWindow = true;
    /**
     * Recomputed every play tick from barX. When flight ends, true sends the jumper to the landing
     * state 3 and false to the fall state 7.
     */
    private boolean inScoreZone = false;
    /**
     * Top y of each decoration, indexed by the type value from decorLayout, so types 0 to 5 each
     * need an entry.
     */
    private int[] decorY = {93, 68, 58, 96, 209, 196};
    // pairs of (decoration type, x position)
    private int[] decorLayout = {2, 100, 2, 300, 2, 500, 2, 700, 2, 900, 2, 1100, 3, 15, 3, 35, 0, 60, 1, 90, 0, 140, 4, 80, 5, 110, 4, 160, 3, 300, 3, 320, 3, 340, 3, 340, 3, 700, 3, 720, 3, 740, 3, 760, 3, 1240, 1, 1260, 3, 1310, 4, 480, 5, 510, 4, 560, 4, 880, 5, 910, 4, 960};
    /**
     * World x of the floor buttons on the run-up, all drawn at y = buttonY. A fire press counts as
     * a hit when the jumper's x lies in [buttonX + 5, buttonX + 25).
     */
    private int[] buttonX = {130, 200, 300, 350, 500, 580, 640, 800};
    private int buttonY = 169;
    /**
     * One flag per tip, index 0 to 2. A tip dialog opens only while its flag is false, and the
     * flag is set when that dialog is closed in state 2.
     */
    private boolean[] tipShown = {false, false, false};
    /**
     * Index of the tip whose dialog is open; state 2 marks tipShown at this index when the dialog
     * finishes.
     */
    private int tipIndex = 0;
    // each star: x, y, vx, vy, frame counter, gravity, image column
    private int[][] stars = new int[50][7];
    /**
     * Ticks since the last scored button press. A new button press scores only once this exceeds
     * 3, so a single button cannot be scored on consecutive ticks.
     */
    private int tickCounter = 0;
    /**
     * Angle gauge state: -1 hidden, 0 shown and waiting, 1 sweeping, 2 stopped (by a fire press or
     * by reaching 90).
     */
    private int phaseState = -1;
    /**
     * Gauge value: it starts at 5 and rises by 10 per tick while sweeping, capped at 90. drawGauge
     * uses it as the angle argument, and inWindow and the gauge score are derived from it.
     */
    private int phaseTimer = 0;
    /**
     * Screen position of the gauge background; it does not scroll.
     */
    private int gaugeX = 80;
    private int gaugeY = 120;
    /**
     * Left end of the landing bar's rail, in 8.8 fixed point (56 px). The bar runs from here to
     * the rail's end at railStart + signBackground width.
     */
    private int railStart = 56 << 8;
    /**
     * Current x of the landing bar's centre in 8.8 fixed point. It moves only while zoneState is
     * 1.
     */
    private int barX = railStart;
    private int railY = 140 << 8;
    /**
     * Bar speed in 8.8: it grows by swayAccel (0.5 px) each moving tick. advancePhase restores
     * both values, as does the reset when the bar completes a pass.
     */
    private int swayVelocity = 2 << 8;
    private int swayAccel = 128;
    /**
     * Landing bar state: -1 hidden, 0 shown and waiting, 1 moving, 2 stopped.
     */
    private int zoneState = -1;
    /**
     * Number of attempts; scores holds one total per attempt, and advancePhase ends the event once
     * attemptIndex reaches this count.
     */
    private int attemptCount = 3;
    private int[] scores = new int[attemptCount];
    /**
     * Passed whole to game.updateRecords; this class writes only the entry at ratingIndex and
     * leaves the others at their initial values.
     */
    private int[] ratings = {95, 0, 90, 85};
    /**
     * Rating saved at the end of the event; state 8 rolls random values within 10 of it.
     */
    private int baseRating = 0;
    private int ratingIndex = 1;
    /**
     * Slot in scores that addScore writes. advancePhase increments it after each attempt, so it
     * equals attemptCount once the last attempt is done.
     */
    private int attemptIndex = 0;
    /**
     * Viewer type for each spectator, used as a row index into viewerFrames, paired with viewerPos
     * by position.
     */
    private byte[] viewers = {0, 1, 2, 4};
    /**
     * World positions of the spectators. Two of them are tied to boardMid and boardEnd, so they
     * move along with the horse and the floor image.
     */
    private int[][] viewerPos = {{80, 89}, {115, 88}, {boardMid - 60, 83}, {boardEnd, 83}};
    private Image praise0 = null;
    private Image praise1 = null;
    private Image praise2 = null;
    /**
     * Chooses praise0, praise1 or praise2 for the splash, which is drawn while splashTimer is
     * above 0. A new splash starts only after the previous one has run out.
     */
    private int splashIndex = 0;
    private int splashTimer = 0;
    /**
     * Gates the star key that opens the awards view during play.
     */
    private boolean canScore = true;
    /**
     * State to return to after pause, the award prompt or the rating roll, restored by onAction(0)
     * or at the end of state 8.
     */
    private byte savedState = -1;
    /**
     * Localization keys indexed by award type; entry 11 is the text shown when the selected medal
     * count is zero.
     */
    private final String[] awardKeys = {"jump0", "jump1", "jump2", "jump3", "jump4", "jump5", "jump6", "jump7", "jump8", "jump9", "jump10", "jump11"};

    /**
     * Step of the end-of-attempt sequence in advancePhase: -1 not started, 0 flashing the score, 1
     * waiting before the reset.
     */
    private byte phase = -1;
    /**
     * Number of completed attempts whose scores drawScores lists. It is updated only during phase
     * 1, so a new score row appears after the flash.
     */
    private byte lockedAttempt = 0;
    /**
     * Tick counter for phases 0 and 1, each of which runs 20 calls. drawScoreFlash also uses it to
     * blink the score.
     */
    private int phaseTick = 0;
    /**
     * Set when an attempt ends. drawScoreFlash then shows scores[attemptIndex - 1], which is valid
     * because advancePhase incremented attemptIndex just before setting this.
     */
    private boolean flashScore = false;

    // per viewer type: two animation frames of (source x, clip width, x offset)
    private short[][] viewerFrames = {{0, 29, 0, 29, 30, -1}, {59, 28, 0, 87, 28, 0}, {115, 32, 0, 147, 32, 2},
            {179, 29, 0, 208, 29, 1}, {237, 44, 0, 281, 40, 3}};

    public JumpScene(MainCanvas game) {
        this.game = game;
    }

    /**
     * Runs only once sceneChanged is set (state 4's exit key sets it). It drops this scene's
     * images, swaps the scene for the menu, resets the menu cursor and stops sound.
     */
    public final void processSceneChange() {
        if (this.game.sceneChanged) {
            this.releaseImages();
            this.game.sceneChanged = false;
            this.game.releaseScene(MainCanvas.SCENE_JUMPSTICK);
            this.game.createScene(MainCanvas.SCENE_MENU);
            this.game.sceneIndex = MainCanvas.SCENE_MENU;
            this.game.rowCursor = 0;
            this.game.stopSound();
            this.releaseImages();
        }

    }

    /**
     * Begins in loading state 0 and sets pendingSave, which state 4 later checks before storing
     * records.
     */
    public final void enter() {
        this.game.frameInterval = 60L;
        this.game.pendingSave = true;
        this.state = 0;
    }

    /**
     * Advances one tick of the current state; only state 1 moves the jumper, the gauge, the
     * landing bar, the stars and the camera.
     */
    public final void update() {
        ++this.frameCount;
        switch(this.state) {
            case 0:
                // Loading: images are created in groups on slideFrames 1, 3, 5 and 7. This method
                // never advances slideFrames itself; it only resets it to 0 when loading ends.
                this.game.updateResultProgress();
                this.game.resultPanel.update();

                try {
                    switch(this.game.slideFrames) {
                        case 1:
                            // Each null check keeps an image that is already loaded from being
                            // recreated if the same slideFrames value is seen on more than one
                            // tick.
                            if (this.background0 == null) {
                                this.background0 = Image.createImage("/jump/bg0.png");
                            }

                            if (this.background1 == null) {
                                this.background1 = Image.createImage("/jump/bg1.png");
                            }

                            if (this.background2 == null) {
                                this.background2 = Image.createImage("/jump/bg2.png");
                            }

                            if (this.background3 == null) {
                                this.background3 = Image.createImage("/jump/bg3.png");
                            }

                            if (this.background4 == null) {
                                this.background4 = Image.createImage("/jump/bg4.png");
                            }

                            if (this.footboard == null) {
                                this.footboard = Image.createImage("/jump/footboard.png");
                            }

                            if (this.horseImage == null) {
                                this.horseImage = Image.createImage("/jump/ma.png");
                            }

                            if (this.floorImage == null) {
                                this.floorImage = Image.createImage("/jump/mat.png");
                            }
                            break;
                        case 3:
                            if (this.adornment0 == null) {
                                this.adornment0 = Image.createImage("/jump/adornment0.png");
                            }

                            if (this.adornment1 == null) {
                                this.adornment1 = Image.createImage("/jump/adornment1.png");
                            }

                            if (this.adornment2 == null) {
                                this.adornment2 = Image.createImage("/jump/adornment2.png");
                            }

                            if (this.adornment3 == null) {
                                this.adornment3 = Image.createImage("/jump/adornment3.png");
                            }

                            if (this.tiger == null) {
                                this.tiger = Image.createImage("/tiger3.png");
                            }

                            if (this.button == null) {
                                this.button = Image.createImage("/jump/button.png");
                            }

                            if (this.star == null) {
                                this.star = Image.createImage("/star.png");
                            }
                            break;
                        case 5:
                            if (this.angleBackground == null) {
                                this.angleBackground = Image.createImage("/jump/anglebg.png");
                            }

                            if (this.target == null) {
                                this.target = Image.createImage("/jump/tar.png");
                            }

                            if (this.sign0 == null) {
                                this.sign0 = Image.createImage("/rowing/sign0.png");
                            }

                            if (this.sign1 == null) {
                                this.sign1 = Image.createImage("/rowing/sign1.png");
                            }

                            if (this.signBackground == null) {
                                this.signBackground = Image.createImage("/rowing/signbg.png");
                            }

                            if (this.viewer == null) {
                                this.viewer = Image.createImage("/viewer.png");
                            }

                            if (this.wgtTipFrame == null) {
                                this.wgtTipFrame = Image.createImage("/wgttipframe.png");
                            }
                            break;
                        case 7:
                            if (this.timeNumbers == null) {
                                this.timeNumbers = Image.createImage("/archery/timenum.png");
                            }

                            if (this.largeNumbers == null) {
                                this.largeNumbers = Image.createImage("/largenum.png");
                            }

                            if (this.xiaofu == null) {
                                this.xiaofu = Image.createImage("/jump/xiaofu.png");
                            }

                            if (this.praise0 == null) {
                                this.praise0 = Image.createImage("/praise0.png");
                            }

                            if (this.praise1 == null) {
                                this.praise1 = Image.createImage("/praise1.png");
                            }

                            if (this.praise2 == null) {
                                this.praise2 = Image.createImage("/praise2.png");
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    System.out.println(new StringBuffer().append(" Rowing load res ERROR ").append(e).toString());
                }

                // Thresholds are tested from highest to lowest, so each tick matches exactly one
                // stage. At 17 or more play starts; at 15 or 16 the sound starts; from 8 to 14
                // pendingAction is stepped.
                if (this.game.slideFrames >= 17) {
                    this.game.slideFrames = 0;
                    // pendingAction goes from -1 to 0 on the next stage tick. Each tick from 8 to
                    // 14 adds 1, so only counts 0, 2 and 11 below trigger work during this pass.
                    this.game.pendingAction = -1;
                    this.state = 1;
                    return;
                }

                if (this.game.slideFrames >= 15) {
                    this.game.soundId = 2;
                    this.game.soundVariant = -1;
                    this.game.playSound();
                    return;
                }

                if (this.game.slideFrames >= 8) {
                    this.game.pendingAction++;
                    if (this.game.pendingAction == 0) {
                        this.game.resultPanel.setState(1, 0);
                        return;
                    }

                    if (this.game.pendingAction != 1) {
                        if (this.game.pendingAction == 2) {
                            if (this.jumper == null) {
                                // The sprite needs xiaofu, which loads on slideFrames 7, so it is
                                // built here at the later pendingAction stage. Free star slots and
                                // the camera snapped onto the start position are set up at the
                                // same time.
                                this.jumper = new Sprite(this.xiaofu, "jump/xiaofu", (byte)-1);
                                this.jumper.setState(0, 0);
                            }

                            this.clearStars();
                            this.scrollCamera(true);
                            return;
                        }

                        if (this.game.pendingAction == 11) {
                            this.game.resultPanel.setState(0, 0);
                            return;
                        }
                    }
                }
                break;
            case 1:
                // The switch picks this tick's movement from the sprite's state. Several branches
                // hand off to the next sprite state when an animation ends (jumper.finished) or a
                // position threshold is crossed.
                if (this.jumper != null) {
                    switch(this.jumper.state) {
                        case 0:
                            // Idle; the end-of-attempt sequence runs only once the jumper is at or
                            // past the floor image's x.
                            if (this.jumperX >> 8 >= this.boardEnd) {
                                this.advancePhase();
                            }
                            break;
                        case 1:
                            // Preparation animation started by a fire press. When the animation
                            // finishes, the run starts 6 ticks later, unless tip 0 is still
                            // unseen; in that case the tip dialog opens, and on return the next
                            // tick starts the run.
                            if (this.jumper.finished) {
                                ++this.timer;
                                if (this.timer > 5) {
                                    if (this.tipShown[0]) {
                                        this.timer = 0;
                                        this.jumper.holdFrame = false;
                                        this.jumper.setState(2, 0);
                                    } else {
                                        this.showTip(0, (byte)1);
                                    }
                                }
                            }
                            break;
                        case 2:
                            // Run: speed rises from 3 px to 8 px in 16 steps of 80, checked before
                            // the add so it stops at exactly 2048.
                            if (this.jumpSpeed < 8 << 8) {
                                this.jumpSpeed += 80;
                            }

                            this.jumperX += this.jumpSpeed;
                            // Gauge zones are measured back from the footboard: 900 to 970 px
                            // shows the gauge, 970 to 1080 px lets it sweep, and past 1080 px it
                            // is hidden. The first range wins at exactly 970.
                            if (this.jumperX >> 8 >= this.boardStart - 200 && this.jumperX >> 8 <= this.boardStart - 130) {
                                if (this.phaseState < 0) {
                                    this.phaseState = 0;
                                    this.phaseTimer = 5;
                                    if (!this.tipShown[1]) {
                                        this.showTip(1, (byte)1);
                                    }
                                }
                            } else if (this.jumperX >> 8 >= this.boardStart - 130 && this.jumperX >> 8 <= this.boardStart - 20) {
                                if (this.phaseState == 0) {
                                    this.phaseState = 1;
                                }
                            } else if (this.jumperX >> 8 > this.boardStart - 20) {
                                this.phaseState = -1;
                            }

                            // At 1120 px the jumper is pinned to the footboard and starts the
                            // takeoff animation 3 px higher; drawTrack shows the pressed footboard
                            // frame during state 3.
                            if (this.jumperX >> 8 >= this.boardStart + 20) {
                                this.jumperX = 20 + this.boardStart << 8;
                                this.jumper.setState(3, 0);
                                this.jumperY -= 3 << 8;
                            }
                            break;
                        case 3:
                            if (this.jumper.finished) {
                                // State 3 serves both as takeoff and as landing. Before the horse
                                // x it leads into the approach; past boardMid it waits 11 ticks
                                // and returns to idle (state 0).
                                if (this.jumperX >> 8 > this.boardMid) {
                                    if (this.timer > 10) {
                                        this.jumper.setState(0, 0);
                                    } else {
                                        ++this.timer;
                                    }
                                } else {
                                    this.jumper.setState(4, 0);
                                    this.jumperY -= 3 << 8;
                                }
                            }
                            break;
                        case 4:
                            // Approach at 6 px per tick: from 1120 px the jumper reaches 1145 px
                            // on the 5th tick (1150 px) and is pinned at 1150 px. inWindow then
                            // picks the vault (state 5) or the crash (state 8). The gauge stopped
                            // earlier, so inWindow reflects the value where it was stopped.
                            if (this.inWindow) {
                                this.jumperX += 6 << 8;
                                if (this.jumperX >> 8 >= this.boardMid - 15) {
                                    this.jumperX = 5 + (this.boardMid - 15) << 8;
                                    this.jumper.setState(5, 0);
                                    this.jumperY -= 20 << 8;
                                    this.jumper.holdFrame = true;
                                } else {
                                    this.jumperY -= 1 << 8;
                                }
                            } else {
                                this.jumperX += 6 << 8;
                                if (this.jumperX >> 8 >= this.boardMid - 15) {
                                    this.jumperX = 5 + (this.boardMid - 15) << 8;
                                    this.jumper.setState(8, 0);
                                    this.jumper.holdFrame = true;
                                } else {
                                    this.jumperY -= 128;
                                }
                            }
                            break;
                        case 5:
                            // Vault: the jumper moves 5 px per tick while the animation plays,
                            // then is thrown 15 px forward and 20 px up into flight with an upward
                            // speed of 6 px.
                            if (this.jumper.finished) {
                                this.jumper.setState(6, 0);
                                this.jumperY -= 20 << 8;
                                this.jumperX += 15 << 8;
                                this.velocityY = -6 << 8;
                            } else {
                                this.jumperX += 5 << 8;
                            }
                            break;
                        case 6:
                            // Landing bar zones are measured back from the floor image: 1130 to
                            // 1180 px shows the bar and opens tip 2, 1180 to 1290 px sets the bar
                            // moving, and past 1290 px it is hidden.
                            if (this.jumperX >> 8 > this.boardEnd - 160 && this.jumperX >> 8 <= this.boardEnd - 110) {
                                if (this.zoneState < 0) {
                                    this.zoneState = 0;
                                    if (!this.tipShown[2]) {
                                        this.showTip(2, (byte)1);
                                    }
                                }
                            } else if (this.jumperX >> 8 > this.boardEnd - 110 && this.jumperX >> 8 <= this.boardEnd) {
                                if (this.zoneState == 0) {
                                    this.zoneState = 1;
                                }
                            } else if (this.jumperX >> 8 > this.boardEnd) {
                                this.zoneState = -1;
                            }

                            // Flight ends when y passes 161 px; inScoreZone, frozen where the bar
                            // was stopped, then decides between the landing (state 3) and the fall
                            // (state 7).
                            if (this.jumperY > 161 << 8) {
                                if (this.inScoreZone) {
                                    this.jumper.setState(3, 0);
                                    this.jumperY += 10 << 8;
                                    this.jumper.holdFrame = true;
                                    this.timer = 0;
                                } else {
                                    this.jumper.setState(7, 0);
                                    this.jumperY += 10 << 8;
                                    this.jumper.holdFrame = true;
                                    this.timer = 0;
                                }
                            } else {
                                // Ballistic arc: 6 px forward per tick and a gravity of 0.5 px per
                                // tick squared, so the -6 px upward speed reverses after 12 ticks.
                                this.jumperX += 6 << 8;
                                this.jumperY += this.velocityY;
                                this.velocityY += 128;
                            }
                            break;
                        case 7:
                            // After a failed landing the jumper waits 21 ticks. advancePhase is
                            // then called on every later tick, as its sequence needs.
                            if (this.timer > 20) {
                                this.advancePhase();
                            } else {
                                ++this.timer;
                            }
                            break;
                        case 8:
                            // Crash on the horse: when the animation ends the jumper is knocked
                            // back 10 px and up 15 px, with an upward speed of 6 px.
                            if (this.jumper.finished) {
                                this.jumper.setState(9, 0);
                                this.jumper.holdFrame = true;
                                this.timer = 0;
                                this.jumperX -= 10 << 8;
                                this.jumperY -= 15 << 8;
                                this.velocityY = -6 << 8;
                            }
                            break;
                        case 9:
                            // Falls backward at 5 px per tick with a gravity of 1 px per tick
                            // squared until clamped on the 176 px floor.
                            if (this.jumperY >> 8 >= 176) {
                                this.jumperY = 176 << 8;
                                this.jumper.setState(10, 0);
                                this.jumper.holdFrame = true;
                                this.timer = 0;
                            } else {
                                this.jumperX -= 5 << 8;
                                this.jumperY += this.velocityY;
                                this.velocityY += 256;
                            }
                            break;
                        case 10:
                            // Lies for 31 ticks, shaking over the first 4 and sliding back 8 px in
                            // total, then starts the end-of-attempt sequence.
                            if (this.timer > 30) {
                                this.advancePhase();
                            } else {
                                if (this.timer < 4) {
                                    this.jumperY += this.wobble[this.timer] << 8;
                                    this.jumperX -= 2 << 8;
                                }

                                ++this.timer;
                            }
                            break;
                        default:
                            break;
                    }

                    // The sprite's own animation advances after any state change made above, so a
                    // new state's first frame plays on the same tick.
                    this.jumper.update();
                }

                this.updateStars();
                ++this.tickCounter;
                if (this.splashTimer > 0) {
                    --this.splashTimer;
                }

                // The gauge sweeps only in phaseState 1; reaching 90 stops it as state 2, the same
                // state a fire press sets.
                if (this.phaseState == 1) {
                    this.phaseTimer += 10;
                    if (this.phaseTimer > 90) {
                        this.phaseTimer = 90;
                        this.phaseState = 2;
                    }
                }

                // The window is open only for gauge values strictly between 30 and 60. Stepping 5,
                // 15, 25 and onward, it is open at 35, 45 and 55.
                if (this.phaseTimer > 30 && this.phaseTimer < 60) {
                    this.inWindow = true;
                } else {
                    this.inWindow = false;
                }

                // Bar motion. The limit is (56 + sign width) px in 8.8, since + binds tighter than
                // <<. Overshooting clamps the bar at the limit and zeroes its motion, so on the
                // next tick barX equals the limit. The bar then returns to railStart with
                // zoneState 2, which leaves inScoreZone false if no key stopped it.
                if (this.zoneState == 1) {
                    this.swayVelocity += this.swayAccel;
                    this.barX += this.swayVelocity;
                    if (this.barX > (this.railStart >> 8) + this.signBackground.getWidth() << 8) {
                        this.barX = this.railStart + (this.signBackground.getWidth() << 8);
                        this.swayVelocity = 0;
                        this.swayAccel = 0;
                    } else if (this.barX == (this.railStart >> 8) + this.signBackground.getWidth() << 8) {
                        this.swayVelocity = 2 << 8;
                        this.swayAccel = 128;
                        this.barX = this.railStart;
                        this.zoneState = 2;
                    }
                }

                // The scoring region is the rail minus its first 12 px, measured in 8.8 like barX.
                if (this.barX >= this.railStart + (12 << 8) && this.barX <= this.railStart + (this.signBackground.getWidth() << 8)) {
                    this.inScoreZone = true;
                } else {
                    this.inScoreZone = false;
                }

                // Eases the camera toward the jumper every tick; state 0 and advancePhase snap it
                // instead.
                this.scrollCamera(false);
                return;
            case 3:
                return;
            case 4:
                // High score view. frameTick is advanced for the shared drawHiscore animation, and
                // records are stored while pendingSave is set.
                ++this.game.frameTick;
                if (this.game.pendingSave) {
                    this.game.updateRecords(this.ratings, true);
                    return;
                }
                break;
            case 5:
                // Awards view. Once the slide has started (slideStep > 0) and the gambling view is
                // off, the chosen award takes effect and play input is re-enabled.
                if (this.game.showGambling) {
                    ++this.game.slideStep;
                }

                if (this.game.showAwards) {
                    ++this.game.animTick;
                }

                if (this.game.slideStep > 0 && !this.game.showGambling) {
                    switch(this.game.awardIndex) {
                        case 4:
                            // Award 4 steps attemptIndex back one, clamped at 0, so the next
                            // scores go into the previous slot. It also drops the score flash and
                            // bursts 20 stars near the top of the view.
                            --this.attemptIndex;
                            if (this.attemptIndex <= 0) {
                                this.attemptIndex = 0;
                            }

                            this.spawnStars((this.screenWidth >> 1) + this.scrollX << 8, 25 << 8, 20);
                            this.flashScore = false;
                            this.state = 1;
                            break;
                        case 10:
                            this.state = 8;
                            break;
                        default:
                            break;
                    }

                    this.game.inputEnabled = true;
                    return;
                }
                break;
            case 6:
                return;
            case 7:
                return;
            case 8:
                // Rating roll. During ticks 10 to 39 the rating is redrawn each tick as baseRating
                // plus a value from -10 to 10, clamped to 0 to 100; for example a base of 95 gives
                // 85 to 100. After tick 70 the saved state returns.
                ++this.game.resultCode;
                if (this.game.resultCode >= 10) {
                    if (this.game.resultCode < 40) {
                        this.ratings[this.ratingIndex] = Math.min(100, this.baseRating + this.game.random.nextInt() % 11);
                        this.ratings[this.ratingIndex] = Math.max(0, this.ratings[this.ratingIndex]);
                        return;
                    }

                    if (this.game.resultCode > 70) {
                        this.game.resultCode = 0;
                        this.state = this.savedState;
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Draws the view for the current state. Play-like views draw back to front: background,
     * buttons, decorations, spectators, track, stars, jumper and then the overlays.
     */
    public final void draw(Graphics graphics) {
        switch (this.state) {
            case 0:
                this.game.drawResultProgress(graphics);
                break;
            case 1:
                this.drawBackground(graphics);
                this.drawButtons(graphics);
                this.drawDecor(graphics);
                this.drawViewers(graphics, this.viewers, this.viewerPos);
                this.drawTrack(graphics, this.scrollX);

                try {
                    // The star sheet holds three columns. Each live star is clipped to one cell
                    // and the sheet is shifted left by column * cell width, so only that column
                    // shows, centred on the star's world position.
                    int starWidth = this.star.getWidth() / 3;
                    int starHeight = this.star.getHeight();

                    for (int i = 0; i < this.stars.length; ++i) {
                        if (this.stars[i][0] != -1 || this.stars[i][1] != -1) {
                            int x = (this.stars[i][0] >> 8) - (starWidth >> 1) - this.scrollX;
                            int y = (this.stars[i][1] >> 8) - (starHeight >> 1);
                            graphics.setClip(x, y, starWidth, starHeight);
                            graphics.drawImage(this.star, x - this.stars[i][6] * starWidth, y, 20);
                        }
                    }
                } catch (RuntimeException e) {
                    System.out.println("draw Star ERROR");
                }

                this.drawJumper(graphics, this.scrollX);
                this.drawGauge(graphics);
                this.drawLandingZone(graphics);
                // The praise splash sits at a fixed screen position for the 20 ticks set when a
                // good press scores.
                if (this.splashTimer > 0) {
                    Image praise;
                    if (this.splashIndex == 0) {
                        praise = this.praise0;
                    } else if (this.splashIndex == 1) {
                        praise = this.praise1;
                    } else {
                        praise = this.praise2;
                    }

                    graphics.setClip(100, 30, praise.getWidth(), praise.getHeight());
                    graphics.drawImage(praise, 100, 30, 20);
                }

                this.drawScores(graphics);
                this.drawScoreFlash(graphics);
                this.game.drawBlinkingOk(graphics, false);
                break;
            case 2:
                // Tip dialog: a box two text lines plus 12 px tall holding the tiger image, with
                // the dialog panel, gauge, bar and scores drawn over it.
                int lineHeight = MainCanvas.smallFont.getHeight() + 1;
                Dialog.drawBox(graphics, this.tiger, 0, 0, this.screenWidth, lineHeight * 2 + 12);
                Dialog.drawPanel(graphics, false, false);
                this.drawGauge(graphics);
                this.drawLandingZone(graphics);
                this.drawScores(graphics);
                this.drawScoreFlash(graphics);
                break;
            case 4:
                this.drawBackground(graphics);
                this.game.drawHiscore(graphics, 4);
                break;
            case 5:
                this.drawBackground(graphics);
                this.drawButtons(graphics);
                this.drawDecor(graphics);
                this.drawViewers(graphics, this.viewers, this.viewerPos);
                this.drawTrack(graphics, this.scrollX);
                this.drawJumper(graphics, this.scrollX);
                this.drawScores(graphics);
                this.drawScoreFlash(graphics);
                this.game.drawAwards(graphics);
                this.game.drawGamblingResult(graphics);
                break;
            case 6:
                this.drawBackground(graphics);
                this.drawButtons(graphics);
                this.drawDecor(graphics);
                this.drawViewers(graphics, this.viewers, this.viewerPos);
                this.drawTrack(graphics, this.scrollX);
                this.drawJumper(graphics, this.scrollX);
                this.game.drawPauseMenu(graphics);
                this.game.drawBlinkingBack(graphics, false);
                break;
            case 7:
                MainCanvas.drawBackground(graphics, this.wgtTipFrame);
                this.game.drawBlinkingBack(graphics, false);
                break;
            case 8:
                this.drawBackground(graphics);
                this.drawButtons(graphics);
                this.drawDecor(graphics);
                this.drawViewers(graphics, this.viewers, this.viewerPos);
                this.drawTrack(graphics, this.scrollX);
                this.drawJumper(graphics, this.scrollX);
                // The rolled rating shows steadily while rolling (before tick 40), then blinks,
                // hidden on every 4th tick, until state 8 ends.
                if (this.game.resultCode < 40) {
                    MainCanvas.drawNumber(graphics, this.largeNumbers, 11, this.screenWidth - 30 >> 1, this.screenHeight - 30 >> 1, 20, this.ratings[this.ratingIndex], 0);
                } else if (this.game.resultCode % 4 != 0) {
                    MainCanvas.drawNumber(graphics, this.largeNumbers, 11, this.screenWidth - 30 >> 1, this.screenHeight - 30 >> 1, 20, this.ratings[this.ratingIndex], 0);
                }
                break;
            case 9:
                this.drawScores(graphics);
                this.drawScoreFlash(graphics);
                this.game.drawBottomPanel(graphics, -1);
                break;
            default:
                break;
        }

    }

    /**
     * Handles the key held on game.keyCode for the current state. In play, one fire press can
     * start the run, score a button, stop the gauge and stop the landing bar, checked in that
     * order.
     */
    public final void handleInput() {
        switch(this.state) {
            case 1:
                if (this.game.keyCode == MainCanvas.KEY_FIRE || this.game.keyCode == MainCanvas.KEY_NUM5) {
                    // Fire starts an attempt only while idle short of the floor image, so a jumper
                    // idling there after landing cannot restart.
                    if (this.jumper.state == 0 && this.jumperX >> 8 < this.boardEnd) {
                        this.jumper.setState(1, 0);
                        this.jumper.holdFrame = true;
                    }

                    // Button hit check against the jumper's world x. With buttonX 130, x from 135
                    // to 154 scores 5, bursts 6 stars and may start a splash; at 8 px per tick
                    // that window lasts 2 or 3 ticks.
                    if (this.jumper.state == 2 && this.tickCounter > 3) {
                        this.tickCounter = 0;
                        int x = this.jumperX >> 8;
                        boolean onButton = false;

                        for (int i = 0; i < this.buttonX.length; ++i) {
                            if (x >= this.buttonX[i] + 5 && x < this.buttonX[i] + 25) {
                                onButton = true;
                                break;
                            }
                        }

                        if (onButton) {
                            this.spawnStars(this.jumperX, this.jumperY, 6);
                            this.addScore(5);
                            if (this.splashTimer <= 0) {
                                this.splashTimer = 20;
                                this.splashIndex = Math.abs(this.game.random.nextInt() % 3);
                            }
                        }
                    }

                    // Stopping the gauge scores by distance from 45: 45 gives 30 plus a splash, 35
                    // or 55 gives 20, and 25 or 65 is more than 15 away and costs 100. addScore
                    // keeps the total from going below 0.
                    if (this.phaseState == 1) {
                        this.phaseState = 2;
                        int deviation = Math.abs(this.phaseTimer - 45);
                        if (deviation <= 5) {
                            this.addScore(30);
                            if (this.splashTimer <= 0) {
                                this.splashTimer = 20;
                                this.splashIndex = Math.abs(this.game.random.nextInt() % 3);
                            }
                        } else if (deviation <= 10) {
                            this.addScore(20);
                        } else if (deviation <= 15) {
                            this.addScore(10);
                        } else {
                            this.addScore(-100);
                        }
                    }

                    // Stopping the bar freezes barX, because only zoneState 1 moves it. Inside the
                    // scoring region this adds 30 and also makes inScoreZone send the jumper to
                    // the landing.
                    if (this.zoneState == 1) {
                        this.zoneState = 2;
                        if (this.barX >= this.railStart + (12 << 8) && this.barX <= this.railStart + (this.signBackground.getWidth() << 8)) {
                            this.addScore(30);
                            if (this.splashTimer <= 0) {
                                this.splashTimer = 20;
                                this.splashIndex = Math.abs(this.game.random.nextInt() % 3);
                            }
                        }
                    }
                }

                if (this.game.keyCode == MainCanvas.KEY_SOFT2) {
                    this.savedState = this.state;
                    this.state = 6;
                    return;
                }

                // Opens the awards view with its counters reset and the first medal selected.
                if (this.game.keyCode == MainCanvas.KEY_STAR && this.canScore) {
                    this.game.animTick = 0;
                    this.game.slideStep = 0;
                    this.game.slidePause = 0;
                    this.game.selectedMedal = 0;
                    this.game.showAwards = true;
                    this.drawAwardHint();
                    this.state = 5;
                    return;
                }
                break;
            case 2:
                if (this.game.keyCode == MainCanvas.KEY_FIRE || this.game.keyCode == MainCanvas.KEY_NUM5) {
                    // Fire pages through the tip text; on its last page it closes the dialog and
                    // marks the tip as seen, so it will not reopen.
                    if (Dialog.isAtEnd()) {
                        this.state = 1;
                        this.tipShown[this.tipIndex] = true;
                        return;
                    }

                    Dialog.scroll(1);
                    return;
                }
                break;
            case 4:
                // Any key other than SOFT2 or FIRE is ignored here. The chosen menuResult depends
                // on competitionMode, and sceneChanged makes processSceneChange leave the scene.
                if (this.game.keyCode != MainCanvas.KEY_SOFT2 && this.game.keyCode != MainCanvas.KEY_FIRE) {
                    return;
                }

                if (this.game.competitionMode) {
                    this.game.menuResult = 4;
                } else {
                    this.game.menuResult = 1;
                }

                this.game.sceneChanged = true;
                break;
            case 5:
                // The -3/NUM4 pair selects the previous medal and the -4/NUM6 pair the next, both
                // wrapping around medalCounts. Each refreshes the hint text and restarts the award
                // animation.
                if (this.game.keyCode != -3 && this.game.keyCode != MainCanvas.KEY_NUM4) {
                    if (this.game.keyCode == -4 || this.game.keyCode == MainCanvas.KEY_NUM6) {
                        if (++this.game.selectedMedal >= this.game.medalCounts.length) {
                            this.game.selectedMedal = 0;
                        }

                        this.drawAwardHint();
                        this.game.animTick = 0;
                        return;
                    }

                    if (this.game.keyCode == MainCanvas.KEY_FIRE || this.game.keyCode == MainCanvas.KEY_NUM5) {
                        this.state = 1;
                        this.game.showAwards = false;
                        return;
                    }

                    if (this.game.keyCode == MainCanvas.KEY_STAR || this.game.keyCode == MainCanvas.KEY_SOFT2) {
                        this.game.showAwards = false;
                        this.game.showGambling = false;
                        this.state = 1;
                        return;
                    }
                } else {
                    --this.game.selectedMedal;
                    if (this.game.selectedMedal < 0) {
                        this.game.selectedMedal = this.game.medalCounts.length - 1;
                    }

                    this.drawAwardHint();
                    this.game.animTick = 0;
                }
                break;
            case 6:
                this.game.handlePauseMenuInput();
                return;
            case 7:
                if (this.game.keyCode == MainCanvas.KEY_SOFT2) {
                    this.state = 6;
                    return;
                }
                break;
            case 9:
                this.game.handleLotteryInput();
                return;
            default:
                break;
        }

    }

    /**
     * Looks for the first medal row of the given award type with a positive count. If one is found
     * it selects it, opens a two-line prompt near the bottom and enters state 9, saving the
     * current state. With no such row nothing changes.
     */
    private void showAward(int awardType) {
        int lineHeight = MainCanvas.smallFont.getHeight() + 1;
        int top = this.screenHeight - lineHeight * 2 - 20;
        int width = this.screenWidth - 12;
        int height = lineHeight * 2;

        for (int i = 0; i < this.game.medalCounts.length; ++i) {
            if (this.game.medalCounts[i][0] == awardType && this.game.medalCounts[i][1] > 0) {
                this.game.selectedMedal = i;
                String key = new StringBuffer().append("use_award").append(awardType).toString();
                Dialog.setup(6, top + 6, width, height, 255, 0, 6892032);
                Dialog.setText(Localizer.get(key), false);
                this.savedState = this.state;
                this.state = 9;
                return;
            }
        }

    }

    /**
     * Puts the description of the selected medal, or the awardKeys[11] text when its count is 0,
     * in a dialog at y 272. For example, with screenHeight 300 and lines of 15 px, the 30 px
     * height is cut to 23 to fit. The award type read from medalCounts must be a valid awardKeys
     * index.
     */
    private void drawAwardHint() {
        String text;
        if (this.game.medalCounts[this.game.selectedMedal][1] > 0) {
            int award = this.game.medalCounts[this.game.selectedMedal][0];
            text = new StringBuffer().append(Localizer.get(this.awardKeys[award])).toString();
        } else {
            text = new StringBuffer().append(Localizer.get(this.awardKeys[11])).toString();
        }

        int lineHeight = MainCanvas.smallFont.getHeight() + 1;
        int width = this.screenWidth - 10;
        int height = lineHeight * 2;
        if (height + 277 > this.screenHeight) {
            height = this.screenHeight - 272 - 5;
        }

        Dialog.setup(5, 272, width, height, 255, 0, 6892032);
        Dialog.setText(text);
    }

    /**
     * Adds to the current attempt and floors the total at 0: a total of 20 plus -100 becomes 0.
     */
    private void addScore(int amount) {
        this.scores[this.attemptIndex] += amount;
        if (this.scores[this.attemptIndex] < 0) {
            this.scores[this.attemptIndex] = 0;
        }

    }

    /**
     * Called every tick while the jumper rests in a terminal state, and advances one step per
     * call. The first call moves attemptIndex on and starts the flash. After 20 calls the score
     * rows update and award 4 may be offered (state 9). After 20 more calls the jumper, gauge and
     * bar reset for the next attempt, or, after the last attempt, the rating is set and state 4
     * begins.
     */
    private void advancePhase() {
        if (this.phase < 0) {
            ++this.attemptIndex;
            if (this.attemptIndex >= this.attemptCount) {
                this.attemptIndex = this.attemptCount;
            }

            this.phase = 0;
            this.flashScore = true;
            return;
        }

        if (this.phase == 0) {
            ++this.phaseTick;
            if (this.phaseTick >= 20) {
                this.phaseTick = 0;
                this.phase = 1;
                this.showAward(4);
                return;
            }
        } else if (this.phase == 1) {
            // Copying attemptIndex here is what makes drawScores add the finished attempt's row,
            // once the flash has ended.
            this.flashScore = false;
            this.lockedAttempt = (byte)this.attemptIndex;
            ++this.phaseTick;
            if (this.phaseTick >= 20) {
                if (this.attemptIndex >= this.attemptCount) {
                    // The rating is the integer mean of the three attempts: scores of 60, 35 and
                    // 95 give 190 / 3 = 63.
                    int total = 0;
                    for (int i = 0; i < this.attemptCount; ++i) {
                        total += this.scores[i];
                    }

                    this.ratings[this.ratingIndex] = total / 3;
                    this.baseRating = this.ratings[this.ratingIndex];
                    this.state = 4;
                    this.showAward(10);
                    return;
                }

                this.phaseTick = 0;
                this.phase = -1;
                // Resets every per-attempt value that the play tick reads, then snaps the camera
                // back to the start and clears the new attempt's score slot.
                this.jumper.setState(0, 0);
                this.jumperX = 50 << 8;
                this.jumperY = 181 << 8;
                this.phaseState = -1;
                this.phaseTimer = 5;
                this.barX = this.railStart;
                this.swayVelocity = 2 << 8;
                this.swayAccel = 128;
                this.zoneState = -1;
                this.inWindow = false;
                this.inScoreZone = false;
                this.scrollCamera(true);
                this.scores[this.attemptIndex] = 0;
            }
        }
    }

    /**
     * Lists one row per completed attempt down the left edge, 12 px apart from y 30.
     */
    private void drawScores(Graphics graphics) {
        for (int i = 0; i < this.lockedAttempt; ++i) {
            MainCanvas.drawNumber(graphics, this.timeNumbers, 12, 5, 30 + i * 12, 8, this.scores[i], -1);
        }

    }

    private void drawScoreFlash(Graphics graphics) {
        // Blinks the just-finished attempt's score in large digits, visible on 3 of every 4 phase
        // ticks.
        if (this.flashScore && this.phaseTick % 4 < 3) {
            int x = (this.screenWidth >> 1) - 15;
            MainCanvas.drawNumber(graphics, this.largeNumbers, 11, x, 25, 20, this.scores[this.attemptIndex - 1], 0);
        }

    }

    /**
     * Opens the tip dialog for an unseen tip. For a tip already seen it just returns to play
     * (state 1); resumeState is not read.
     */
    private void showTip(int index, byte resumeState) {
        int lineHeight = MainCanvas.smallFont.getHeight() + 1;
        this.tipIndex = index;
        this.nextState = 1;
        if (!this.tipShown[index]) {
            Dialog.setup(6, 6, this.screenWidth - 12, lineHeight * 2, 255, 0, 0);
            Dialog.setText(Localizer.get(new StringBuffer().append("JUMP_TIP_").append(index).toString()), false);
            this.state = 2;
            return;
        }

        this.state = this.nextState;
    }

    private void drawJumper(Graphics graphics, int offsetX) {
        if (this.jumper != null) {
            // Converts the 8.8 world position to screen pixels by dropping the fraction and
            // subtracting offsetX.
            this.jumper.draw(graphics, (this.jumperX >> 8) - offsetX, this.jumperY >> 8, false, false);
        }

    }

    /**
     * Draws the rail, then the bar image centred on barX at the rail's mid-height, then sign1
     * split into two halves. Its top half is clipped just above the bar, and its lower half is
     * clipped just below the bar's bottom, with the image shifted up by half its height so only
     * that half lands in the clip.
     */
    private void drawLandingZone(Graphics graphics) {
        if (this.zoneState < 0) {
            return;
        }

        int x = this.railStart >> 8;
        int y = this.railY >> 8;
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.drawImage(this.signBackground, x, y, 20);
        int width = this.sign0.getWidth();
        int height = this.sign0.getHeight();
        int barCenterX = this.barX >> 8;
        int barCenterY = y + (this.signBackground.getHeight() >> 1);
        int barLeft = barCenterX - (width >> 1);
        int barTop = barCenterY - (height >> 1);
        graphics.setClip(barLeft, barTop, width, height);
        graphics.drawImage(this.sign0, barLeft, barTop, 20);
        int markerCenterX = barLeft + (width >> 1);
        int markerWidth = this.sign1.getWidth();
        int markerHalfHeight = this.sign1.getHeight() >> 1;
        int markerX = markerCenterX - (markerWidth >> 1);
        int markerTop = barTop - markerHalfHeight;
        graphics.setClip(markerX, markerTop, markerWidth, markerHalfHeight);
        graphics.drawImage(this.sign1, markerX, markerTop, 20);
        int markerBase = markerTop + markerHalfHeight;
        int markerBottom = markerBase + this.sign0.getHeight();
        graphics.setClip(markerX, markerBottom, markerWidth, markerHalfHeight);
        graphics.drawImage(this.sign1, markerX, markerBottom - markerHalfHeight, 20);
    }

    /**
     * Draws the gauge background, then centres the target image on an arc. The arc's centre is the
     * point one background-width below the top-left corner, and its radii are the background size
     * minus 4. Each product of radius and trig result is shifted down 12 bits to scale it back.
     */
    private void drawGauge(Graphics graphics) {
        if (this.phaseState < 0) {
            return;
        }

        int width = this.angleBackground.getWidth();
        int height = this.angleBackground.getHeight();
        int x = this.gaugeX;
        int y = this.gaugeY;
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.drawImage(this.angleBackground, x, y, 20);
        int baseY = y + width;
        int targetX = x + ((width - 4) * ArcheryScreen.cos(this.phaseTimer) >> 12);
        int targetY = baseY - ((height - 4) * ArcheryScreen.sin(this.phaseTimer) >> 12);
        int targetWidth = this.target.getWidth();
        int targetHeight = this.target.getHeight();
        graphics.drawImage(this.target, targetX - (targetWidth >> 1), targetY - (targetHeight >> 1), 20);
    }

    /**
     * Draws each button that overlaps the screen horizontally, clipped to its own rectangle.
     */
    private void drawButtons(Graphics graphics) {
        int width = this.button.getWidth();
        int height = this.button.getHeight();

        for (int i = 0; i < this.buttonX.length; ++i) {
            int x = this.buttonX[i] - this.scrollX;
            int y = this.buttonY;
            if (x + width >= 0 && x <= this.screenWidth) {
                graphics.setClip(x, y, width, height);
                graphics.drawImage(this.button, x, y, 20);
            }
        }

    }

    private void drawViewers(Graphics graphics, byte[] viewerTypes, int[][] positions) {
        // The crowd changes frame every 6 ticks (frameCount % 12 / 6 gives 0 or 1). Each frame is
        // a source x, a clip width and an x offset, and the sheet is drawn shifted left by the
        // source x inside a 60 px tall clip.
        int frame = this.frameCount % 12 / 6;

        for (int i = 0; i < viewerTypes.length; ++i) {
            byte type = viewerTypes[i];
            int x = positions[i][0] + this.viewerFrames[type][frame * 3 + 2] - this.scrollX;
            int y = positions[i][1];
            graphics.setClip(x, y, this.viewerFrames[type][frame * 3 + 1], 60);
            graphics.drawImage(this.viewer, x - this.viewerFrames[type][frame * 3], y, 20);
        }

    }

    /**
     * decorLayout holds (type, world x) pairs; y comes from decorY[type], and pieces outside the
     * screen's width are skipped.
     */
    private void drawDecor(Graphics graphics) {
        for (int i = 0; i < this.decorLayout.length / 2; ++i) {
            int x = this.decorLayout[(i << 1) + 1] - this.scrollX;
            int y = this.decorY[this.decorLayout[i << 1]];
            switch(this.decorLayout[i << 1]) {
                // Types 0 and 4 each show one half of adornment0: type 0 the left half at x, type
                // 4 the right half, by drawing the image half a width to the left inside a
                // half-width clip.
                case 0: {
                    int halfWidth = this.adornment0.getWidth() / 2;
                    int height = this.adornment0.getHeight();
                    if (x + halfWidth > 0 && x < this.screenWidth) {
                        graphics.setClip(x, y, halfWidth, height);
                        graphics.drawImage(this.adornment0, x, y, 20);
                    }
                    break;
                }
                // Types 1 and 5 draw the same image but take different heights from decorY.
                case 1:
                case 5: {
                    int width = this.adornment1.getWidth();
                    int height = this.adornment1.getHeight();
                    if (x + width > 0 && x < this.screenWidth) {
                        graphics.setClip(x, y, width, height);
                        graphics.drawImage(this.adornment1, x, y, 20);
                    }
                    break;
                }
                case 2: {
                    int width = this.adornment2.getWidth();
                    int height = this.adornment2.getHeight();
                    if (x + width > 0 && x < this.screenWidth) {
                        graphics.setClip(x, y, width, height);
                        graphics.drawImage(this.adornment2, x, y, 20);
                    }
                    break;
                }
                case 3: {
                    int width = this.adornment3.getWidth();
                    int height = this.adornment3.getHeight();
                    if (x + width > 0 && x < this.screenWidth) {
                        graphics.setClip(x, y, width, height);
                        graphics.drawImage(this.adornment3, x, y, 20);
                    }
                    break;
                }
                case 4: {
                    int halfWidth = this.adornment0.getWidth() / 2;
                    int height = this.adornment0.getHeight();
                    if (x + halfWidth > 0 && x < this.screenWidth) {
                        graphics.setClip(x, y, halfWidth, height);
                        graphics.drawImage(this.adornment0, x - halfWidth, y, 20);
                    }
                    break;
                }
                default:
                    break;
            }
        }

    }

    /**
     * The footboard sheet holds three frames: frame 1 is shown while the jumper is in state 3,
     * frame 2 otherwise. The horse and floor images are drawn at their world x values unclipped.
     */
    private void drawTrack(Graphics graphics, int offsetX) {
        int frameWidth = this.footboard.getWidth() / 3;
        int height = this.footboard.getHeight();
        int frame = 2;
        if (this.jumper.state == 3) {
            frame = 1;
        }

        graphics.setClip(this.boardStart - offsetX, 173, frameWidth, height);
        graphics.drawImage(this.footboard, this.boardStart - offsetX - frame * frameWidth, 173, 20);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.drawImage(this.horseImage, this.boardMid - offsetX, 148, 20);
        graphics.drawImage(this.floorImage, this.boardEnd - offsetX, 157, 20);
    }

    /**
     * Stacks horizontally tiled strips from the top. Each tiling starts at -(scrollX % width):
     * with a 64 px tile and scrollX 100, tiles begin at -36, 28, 92 and so on. Anchor 20 is
     * TOP|LEFT, and 36 at the end is BOTTOM|LEFT, which pins background4 to the screen's bottom
     * edge.
     */
    private void drawBackground(Graphics graphics) {
        int width0 = this.background0.getWidth();
        int height0 = this.background0.getHeight();

        for (int x = 0 - this.scrollX % width0; x < this.screenWidth; x += width0) {
            graphics.setClip(x, 0, width0, height0);
            // Transform 1 is Sprite.TRANS_MIRROR_ROT180, a vertical flip of the first strip; the
            // unflipped copy is drawn again starting 23 px lower.
            graphics.drawRegion(this.background0, 0, 0, width0, height0, 1, x, 0, 20);
            graphics.setClip(x, 23, width0, height0);
            graphics.drawImage(this.background0, x, 23, 20);
        }

        int y1 = height0 + 23;
        int width1 = this.background1.getWidth();
        int height1 = this.background1.getHeight();

        for (int x = 0 - this.scrollX % width1; x < this.screenWidth; x += width1) {
            graphics.setClip(x, y1, width1, height1);
            graphics.drawImage(this.background1, x, y1, 20);
        }

        int y2 = y1 + height1;
        int width2 = this.background2.getWidth();
        int height2 = this.background2.getHeight();

        for (int x = 0 - this.scrollX % width2; x < this.screenWidth; x += width2) {
            graphics.setClip(x, y2, width2, height2);
            graphics.drawImage(this.background2, x, y2, 20);
        }

        int y3 = y2 + height2;
        int width3 = this.background3.getWidth();
        int height3 = this.background3.getHeight();

        for (int x = 0 - this.scrollX % width3; x < this.screenWidth; x += width3) {
            graphics.setClip(x, y3, width3, height3);
            graphics.drawImage(this.background3, x, y3, 20);
        }

        // This tiling steps by background2's size and draws background2 three times downward in
        // each column.
        int y4 = y3 + height3;
        int width4 = this.background2.getWidth();
        int height4 = this.background2.getHeight();

        for (int x = 0 - this.scrollX % width4; x < this.screenWidth; x += width4) {
            graphics.setClip(x, y4, width4, height4);
            graphics.drawImage(this.background2, x, y4, 20);
            graphics.setClip(x, y4 + height4, width4, height4);
            graphics.drawImage(this.background2, x, y4 + height4, 20);
            graphics.setClip(x, y4 + height4 * 2, width4, height4);
            graphics.drawImage(this.background2, x, y4 + height4 * 2, 20);
        }

        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        int width5 = this.background4.getWidth();

        for (int x = 0 - this.scrollX % width5; x < this.screenWidth; x += width5) {
            graphics.drawImage(this.background4, x, this.screenHeight, 36);
        }

    }

    /**
     * Marks every star slot free; a slot counts as free while both its x and its y are -1.
     */
    private void clearStars() {
        for (int i = 0; i < this.stars.length; ++i) {
            for (int j = 0; j < this.stars[0].length; ++j) {
                this.stars[i][j] = -1;
            }
        }

    }

    /**
     * Applies gravity to vy, then moves the star and counts its frames. A star whose y passes the
     * bottom of the screen is freed, so its slot can be reused.
     */
    private void updateStars() {
        for (int i = 0; i < this.stars.length; ++i) {
            if (this.stars[i][0] != -1 || this.stars[i][1] != -1) {
                this.stars[i][3] += this.stars[i][5];
                this.stars[i][0] += this.stars[i][2];
                this.stars[i][1] += this.stars[i][3];
                this.stars[i][4]++;
                if (this.stars[i][1] >> 8 > this.screenHeight) {
                    this.stars[i][0] = -1;
                    this.stars[i][1] = -1;
                }
            }
        }

    }

    /**
     * Fills up to count free slots, so fewer stars appear when few slots are free. Since nextInt
     * may be negative, vx lies within ±1023 (about ±4 px) and vy within ±3073 (about ±12 px).
     * Gravity is fixed at 256, which is 1 px per tick squared.
     */
    private void spawnStars(int x, int y, int count) {
        int remaining = Math.min(count, this.stars.length);

        for (int i = 0; i < this.stars.length; ++i) {
            if (this.stars[i][0] == -1 && this.stars[i][1] == -1) {
                this.stars[i][0] = x;
                this.stars[i][1] = y;
                this.stars[i][2] = this.game.random.nextInt() % 1024;
                this.stars[i][3] = this.game.random.nextInt() % 3074;
                this.stars[i][4] = Math.abs(this.game.random.nextInt() % 5);
                this.stars[i][5] = 256;
                this.stars[i][6] = Math.abs(this.game.random.nextInt() % 3);
                if (--remaining <= 0) {
                    return;
                }
            }
        }

    }

    /**
     * Drops the references to the loaded images so they can be reclaimed when the scene is left.
     */
    private void releaseImages() {
        this.background0 = null;
        this.background1 = null;
        this.background2 = null;
        this.background3 = null;
        this.footboard = null;
        this.horseImage = null;
        this.floorImage = null;
        this.adornment0 = null;
        this.adornment1 = null;
        this.adornment2 = null;
        this.adornment3 = null;
        this.tiger = null;
        this.star = null;
        this.button = null;
        this.angleBackground = null;
        this.target = null;
        this.xiaofu = null;
        this.sign1 = null;
        this.sign0 = null;
        this.signBackground = null;
        this.viewer = null;
        this.wgtTipFrame = null;
        this.timeNumbers = null;
        this.largeNumbers = null;
        this.praise0 = null;
        this.praise1 = null;
        this.praise2 = null;
    }

    /**
     * delta is the distance from scrollX to the point that keeps the jumper 20 px left of the
     * centre. Snap applies it at once. Otherwise a delta no larger than the run speed is applied
     * whole. A larger delta moves by a step of 1, 2, 4 or 9 px, chosen by its size once the speed
     * is taken off, plus the speed when moving forward. For example, speed 8 and delta 40 give 32,
     * hence 9, hence 17 px this tick.
     */
    private void scrollCamera(boolean snap) {
        int targetX = (this.jumperX >> 8) - this.screenWidth / 2;
        int delta = targetX + (this.cameraOffset - this.scrollX);
        if (snap) {
            this.scrollX += delta;
        } else {
            int speed = this.jumpSpeed >> 8;
            int step = delta;
            // ease towards the target, never lagging behind the jumper's speed
            if (Math.abs(delta) > Math.abs(speed)) {
                if (speed != 0 && step / speed > 0) {
                    step -= speed;
                }

                if (step > 0) {
                    if (step < 4) {
                        step = 1;
                    } else if (step < 16) {
                        step = 2;
                    } else if (step < 32) {
                        step = 4;
                    } else {
                        step = 9;
                    }

                    if (speed > 0) {
                        step += speed;
                    }
                } else {
                    if (step > -4) {
                        step = -1;
                    } else if (step > -16) {
                        step = -2;
                    } else if (step > -32) {
                        step = -4;
                    } else {
                        step = -9;
                    }

                    if (speed < 0) {
                        step += speed;
                    }
                }
            }

            this.scrollX += step;
        }

        // The clamps keep the view from showing area before 0 or beyond trackLength + 60 px.
        if (this.scrollX < 0) {
            this.scrollX = 0;
        }

        if (this.scrollX > this.trackLength - this.screenWidth + 60) {
            this.scrollX = this.trackLength - this.screenWidth + 60;
        }

    }

    /**
     * Called from outside this class to end an overlay: 0 returns to the saved state, 1 opens the
     * tip frame screen (state 7), and 2 opens the awards view (state 5).
     */
    public final void onAction(int mode) {
        if (mode == 0) {
            this.state = this.savedState;
        } else if (mode == 1) {
            this.state = 7;
        } else if (mode == 2) {
            this.state = 5;
        }

    }
}
