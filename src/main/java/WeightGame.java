/*
 * Runs a timed weightlifting mini-game as a scene that the host canvas drives each frame. update
 * advances the current phase, draw renders it, handleInput reacts to the last key, and onAction
 * takes the pause-menu choice. Phase 0 loads images in batches, then gameplay cycles through
 * sub-phases: a sliding announcement panel, a timing bar tapped when the cursor passes the target
 * line, a row of direction keys to match, and a push meter held down by repeated presses, with a
 * banner between them. Heights, meter fill and star positions are fixed-point with 8 fractional
 * bits, so `>> 8` gives pixels. phase, subPhase and panelMode are switched through the queued
 * values panelNext, nextSubPhase and returnPhase, which animatePanel applies once the panel has
 * left the screen.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Weight mini-game scene.
 *
 * Phases:
 *   0 Loading assets
 *   1 Gameplay (sub-phases: announcement panel, timing bar, direction keys,
 *     push meter, bonus banner)
 *   2 Tip dialog
 *   3 Round result summary
 *   4 Score screen
 *   5 Award selection
 *   6 Pause menu
 *   7 Help text
 *   8 Weight roll animation
 *   9 Award-use prompt
 */
public final class WeightGame implements Scene {

    /**
     * Host canvas that supplies shared input, random numbers, sound, medal counts and drawing
     * helpers; it is also written to, for example inputEnabled and the scene-change flags.
     */
    private MainCanvas game = null;
    /**
     * Created during loading once weightImage exists; its state index is level * 3 for a normal
     * attempt, plus 1 after a miss or timeout and plus 2 after the push meter overflows.
     */
    private Sprite lifter = null;
    /**
     * Fixed sprite position; lifterX also seeds panelTargetX, so announcement panels stop over the
     * lifter.
     */
    private int lifterX = 143;
    private int lifterY = 220;
    /**
     * Each entry selects a row of wheelFrames for one background figure, and laneOffsets gives
     * that figure's position, to which drawBackground adds 40 and 33.
     */
    private byte[] lanes = {0, 1, 2, 3};
    private short[][] laneOffsets = {{100, 50}, {40, 55}, {65, 58}, {135, 52}};
    private final int screenWidth = MainCanvas.screenWidth;
    private final int screenHeight = MainCanvas.screenHeight;
    private byte state = 0;
    /**
     * Starts at 1, but enter resets it to 0 so every visit begins with loading.
     */
    private byte phase = 1;
    private byte subPhase = 0;
    /**
     * Phase that animatePanel or a closing dialog switches to; -1 means no switch is queued.
     */
    private byte returnPhase = 0;
    /**
     * Sub-phase applied by animatePanel or by the end of the banner; -1 in the panel means keep
     * the current one.
     */
    private byte nextSubPhase = 0;
    /**
     * Raised by one on each successful lift and used to index speedTable in resetRound, so it must
     * be 0..2 whenever a round starts; the summary input sends the player to the score screen once
     * it exceeds 2.
     */
    private byte level = 0;
    /**
     * Failed attempts; three ends the game, and it also selects a result text key and a digit cell
     * of startNumImage.
     */
    private byte misses = 0;
    private int frameCount = 0;
    /**
     * Frames spent in the current attempt outside the panel; timeLeft is 60 - roundTicks / 10, so
     * 125 ticks shows 48.
     */
    private int roundTicks = 0;
    /**
     * Panel animation counter: 15 while the panel slides in, 14 down to 0 while it holds, and
     * negative while it slides out.
     */
    private byte dropTimer = 0;
    private byte timeLeft = 0;
    /**
     * Index 1 is the total that successful lifts raise and the roll animation jitters; the other
     * three entries are only shifted by randomizeWeights. The whole array goes to updateRecords.
     */
    private int[] weights = {180, 0, 150, 120};
    /**
     * Copy of weights[1] after the last lift; the roll animation in phase 8 varies the shown total
     * around it.
     */
    private int baseWeight = 0;
    /**
     * Value per level shown on the HUD and in the first result line; three entries, matching
     * levels 0..2.
     */
    private final byte speedTable[] = {85, 90, 95};
    private byte speed = 0;
    /**
     * Each tip flag makes its dialog appear only the first time its point in play is reached.
     */
    private boolean showFirstTip = true;
    private boolean showSecondTip = true;
    private boolean showThirdTip = true;
    /**
     * Set when a panel leaves the screen so that the next panelMode runs its one-time setup; each
     * mode clears it on its first frame.
     */
    private boolean justEntered = true;
    /**
     * Frame bound taken from liftFrames[scrollIndex]; update lowers the sprite's targetFrame
     * toward it.
     */
    private byte liftFrame = 0;
    private byte[] liftFrames = {0, 1, 2, 3, 5, 7, 9, 12, 13};
    /**
     * Progress of the lift: raised after each successful run of taps, lowered by a missed tap, and
     * past 5 it opens the direction-key stage. Indexes the nine-entry liftFrames.
     */
    private byte scrollIndex = 0;
    /**
     * Height of the target line in 8.8 fixed point, 58 px by default; a tap counts only when the
     * cursor height is at least this value.
     */
    private int targetHeight = 58 << 8;
    /**
     * Cursor rise per frame before the scrollIndex bonus; resetRound sets it to (6 + level) << 8,
     * because + binds tighter than <<.
     */
    private int scrollStep = 0;
    /**
     * Cursor height in 8.8 fixed point, capped at 74 px.
     */
    private int scrollPos = 0;
    private byte blinkTimer = 3;
    private boolean flashing = false;
    /**
     * True from a tap until its result has been held for beatCount frames; input stays disabled
     * during that time.
     */
    private boolean tapPending = false;
    /**
     * Set once enough consecutive hits land, and consumed when the beat ends to raise scrollIndex.
     */
    private boolean roundDone = false;
    private boolean stepDown = false;
    /**
     * Marks a tap that update has not yet judged; cleared after the first judgement so each press
     * is scored once.
     */
    private boolean tapped = false;
    /**
     * Consecutive hits in the current step; level + 1 hits are needed, so level 0 needs one and
     * level 2 needs three.
     */
    private byte beatCounter = 0;
    /**
     * Frames a tap result is held before input returns: 2 after a hit and 1 after a miss,
     * decremented once in the same frame.
     */
    private int beatCount = 3;
    /**
     * Direction-key row built when the tap stage ends; each slot holds a matched flag (0 or 1), a
     * direction code 0..3 and an x position in pixels.
     */
    private short[][] slots = null;
    /**
     * Twenty star particles, each holding x, y, x speed, y speed, age, gravity and sprite column;
     * x and y of -1 mark a free slot, and positions and speeds are 8.8 fixed point.
     */
    private int[][] particles = new int[20][7];
    private byte slotIndex = 0;
    /**
     * Direction code from the last key in the direction stage, matching the codes stored in slots;
     * -1 means none.
     */
    private byte pressedDirection = -1;
    /**
     * Pixels per frame the slots move left: 5 normally, 12 once every slot is matched, and 2 after
     * award 9 is used.
     */
    private int slideSpeed = 0;
    private boolean slotsFilled = false;
    /**
     * Set when the attempt fails; the HUD then shows red lights and the result panel shows the
     * failure part of resultImage.
     */
    private boolean finished = false;
    private boolean lifted = false;
    /**
     * Meter fill at which the push stage fails; set when that stage starts.
     */
    private int maxPush = 30 << 8;
    /**
     * Meter fill in 8.8 fixed point; it rises by pushRate each frame and drops by pushDecay on
     * each press, never below 0.
     */
    private int pushed = 0;
    private int pushRate = 0;
    private int pushDecay = 0;
    /**
     * Frames survived in the push stage; 90 ends the attempt as a lift, and the HUD shows one
     * yellow light per 30.
     */
    private int ticks = 0;
    /**
     * Localisation keys for award descriptions, indexed by medal id; the last key is used when the
     * selected medal count is zero.
     */
    private final String[] weightKeys = {"weight0", "weight1", "weight2", "weight3",
                                                "weight4", "weight5", "weight6", "weight7",
                                                "weight8", "weight9", "weight10", "weight11"};
    private Image bgImage = null;
    private Image cursorImage = null;
    private Image directionImage = null;
    private Image frameImage = null;
    private Image leftBg0 = null;
    private Image leftBg1 = null;
    private Image lineImage = null;
    private Image numImage = null;
    private Image resultImage = null;
    private Image startNumImage = null;
    private Image kgNumImage = null;
    private Image levelImage = null;
    private Image startImage = null;
    private Image tipFrame = null;
    private Image timesUpImage = null;
    private Image indexImage = null;
    private Image redLightImage = null;
    private Image viewerImage = null;
    private Image yellowLightImage = null;
    private Image starImage = null;
    private Image largeNumImage = null;
    private Image weightImage = null;
    private Image biglampImage = null;
    private Image lampBgImage = null;
    private Image betterImage = null;
    /**
     * Frame counter for the banner sub-phase; it returns to 0 after 20 frames.
     */
    private int celebrateTicks = 0;
    /**
     * Horizontal centre of the banner; it starts at the right screen edge.
     */
    private int celebrateX = screenWidth;
    /**
     * Decremented every gameplay frame; award 7 sets it to 10000, and when it drops below 0 while
     * award 5 or 7 is active the target height is restored. Setting it to -1 ends such an effect
     * on the next frame.
     */
    private int awardTimer = 0;
    /**
     * Target height restored when an award effect ends.
     */
    private int savedHeight = 0;
	
    /**
     * Two animation frames per row, each given as source x in viewerImage, width and horizontal
     * draw offset.
     */
    private short[][] wheelFrames = {{0, 29, 0, 29, 30, -1},
                                             {59, 28, 0, 87, 28, 0},
                                             {115, 32, 0, 147, 32, 2},
                                             {179, 29, 0, 208, 29, 1},
                                             {237, 44, 0, 281, 40, 3}};
    /**
     * Selects the panel content and its follow-up: 0 indexImage with the misses digit, 1 the level
     * number, 2 startImage, 3 timesUpImage, 4 the lift or failure part of resultImage.
     */
    private byte panelMode = 0;
    private byte panelNext = 0;
    /**
     * Panel position; panelX moves left from off-screen and stops at panelTargetX.
     */
    private int panelX = 0;
    private int panelY = 100;
    private int panelSpeed = 12;
    private int panelTargetX = lifterX;
    /**
     * Localisation keys for the result summary; animatePanel uses entries 1 through 8.
     */
    private final String[] textKeys = {"STR0", "STR1", "STR2", "STR3",
                                               "STR4", "STR5", "STR6", "STR7",
                                               "STR8", "STR9", "STRA"};
    /**
     * Lines of the result summary, built by animatePanel and drawn in phase 3; textX to textH hold
     * their block position and size.
     */
    private String[] resultLines = new String[5];
    private int textX = 0;
    private int textY = 0;
    private int textW = 0;
    private int textH = 0;

    /**
     * Only stores the canvas; images and the sprite are created later during phase 0.
     */
    public WeightGame(MainCanvas game) {
        this.game = game;
    }

    // ---- Scene lifecycle ----

    public final void processSceneChange() {
        // Runs only after the score screen has set sceneChanged; it hands control to the menu
        // scene, then drops every image reference so the memory can be reclaimed before sound is
        // stopped.
        if (game.sceneChanged) {
            game.sceneChanged = false;
            game.releaseScene(MainCanvas.SCENE_WEIGHT);
            game.createScene(MainCanvas.SCENE_MENU);
            game.sceneIndex = MainCanvas.SCENE_MENU;
            game.rowCursor = 0;
            if (bgImage != null) {
                bgImage = null;
            }
            if (cursorImage != null) {
                cursorImage = null;
            }
            if (directionImage != null) {
                directionImage = null;
            }
            if (frameImage != null) {
                frameImage = null;
            }
            if (indexImage != null) {
                indexImage = null;
            }
            if (kgNumImage != null) {
                kgNumImage = null;
            }
            if (leftBg0 != null) {
                leftBg0 = null;
            }
            if (leftBg1 != null) {
                leftBg1 = null;
            }
            if (levelImage != null) {
                levelImage = null;
            }
            if (lineImage != null) {
                lineImage = null;
            }
            if (numImage != null) {
                numImage = null;
            }
            if (redLightImage != null) {
                redLightImage = null;
            }
            if (resultImage != null) {
                resultImage = null;
            }
            if (startNumImage != null) {
                startNumImage = null;
            }
            if (startImage != null) {
                startImage = null;
            }
            if (timesUpImage != null) {
                timesUpImage = null;
            }
            if (tipFrame != null) {
                tipFrame = null;
            }
            if (biglampImage != null) {
                biglampImage = null;
            }
            if (lampBgImage != null) {
                lampBgImage = null;
            }
            if (betterImage != null) {
                betterImage = null;
            }
            if (largeNumImage != null) {
                largeNumImage = null;
            }
            if (weightImage != null) {
                weightImage = null;
            }
            if (starImage != null) {
                starImage = null;
            }
            if (viewerImage != null) {
                viewerImage = null;
            }
            if (yellowLightImage != null) {
                yellowLightImage = null;
            }
            game.stopSound();
        }
    }

    public final void enter() {
        // Sets the canvas frame interval for this scene; pendingSave lets the score phase write
        // records.
        game.frameInterval = 60L;
        game.pendingSave = true;
        state = 0x0;
        // Loading starts from phase 0 on every entry, whatever phase was left before.
        phase = 0x0;
    }

    public final void update() {
        switch (phase) {
            case 0:
                // Loading: loadWeightRes loads one batch of images whenever game.slideFrames
                // equals 1, 3, 5 or 7, and later thresholds of that counter drive the steps below.
                game.updateResultProgress();
                game.resultPanel.update();
                loadWeightRes();
                // At 17 or more frames, loading ends; pendingAction is left at -1 so a later load
                // counts from zero again.
                if (game.slideFrames >= 17) {
                    game.slideFrames = 0;
                    game.pendingAction = -1;
                    phase = 0x1;
                } else if (game.slideFrames >= 15) {
                    game.soundId = 2;
                    game.soundVariant = -1;
                    game.playSound();
                    break;
                } else if (game.slideFrames >= 8) {
                    if (++game.pendingAction == 0) {
                        game.resultPanel.setState(1, 0);
                    } else if (game.pendingAction != 1) {
                        if (game.pendingAction == 2) {
                            lifter = new Sprite(weightImage, "weight", (byte) -1);
                            resetRound();
                            resetParticles();
                        } else if (game.pendingAction == 11) {
                            game.resultPanel.setState(0, 0);
                        }
                    }
                }
                break;
            case 1:
                ++frameCount;
                switch (subPhase) {
                    // Sub-phase 0 shows an announcement panel; each panelMode queues what follows
                    // it when the panel slides out.
                    case 0:
                        // Clears all three queued values first, so each mode sets only the ones it
                        // needs and the rest stay at -1.
                        if (justEntered) {
                            panelNext = -1;
                            nextSubPhase = -1;
                            returnPhase = -1;
                        }
                        switch (panelMode) {
                            // Mode 0 (misses count) is followed by mode 1.
                            case 0:
                                if (justEntered) {
                                    justEntered = false;
                                    dropTimer = 15;
                                    panelNext = 1;
                                    // Starts the panel one and a half screen widths to the right;
                                    // on a 240-pixel screen that is x 360.
                                    panelX = screenWidth * 3 / 2;
                                    panelY = (screenHeight >> 1) - 40;
                                    panelSpeed = 18;
                                }
                                animatePanel();
                                break;
                            // Mode 1 (level) starts a fresh attempt for the current level and is
                            // followed by mode 2.
                            case 1:
                                if (justEntered) {
                                    justEntered = false;
                                    dropTimer = 15;
                                    panelNext = 2;
                                    panelX = screenWidth * 3 / 2;
                                    panelY = (screenHeight >> 1) - 40;
                                    panelSpeed = 18;
                                    resetRound();
                                }
                                animatePanel();
                                break;
                            // Mode 2 (start image) hands over to the tap stage, sub-phase 1, when
                            // it leaves.
                            case 2:
                                if (justEntered) {
                                    justEntered = false;
                                    dropTimer = 15;
                                    nextSubPhase = 1;
                                    if (showFirstTip) {
                                        showFirstTip = false;
                                        int lineHeight = Dialog.font.getHeight() + 1;
                                        Dialog.setup(6, 8, screenWidth - 12, lineHeight * 2, 255, 0, 6892032);
                                        Dialog.setText(Localizer.get("first"), false);
                                        // returnPhase 2 makes animatePanel open the tip dialog;
                                        // because returnPhase then equals the dialog phase,
                                        // closing it returns to phase 1, where subPhase is already
                                        // 1.
                                        returnPhase = 2;
                                    }
                                    panelX = screenWidth * 3 >> 1;
                                    panelY = (screenHeight >> 1) - 40;
                                    panelSpeed = 24;
                                }
                                animatePanel();
                                break;
                            // Mode 3 (time up) is followed by the result panel.
                            case 3:
                                if (justEntered) {
                                    justEntered = false;
                                    dropTimer = 15;
                                    panelX = screenWidth * 3 >> 1;
                                    panelY = (screenHeight >> 1) - 40;
                                    panelSpeed = 16;
                                    panelNext = 4;
                                }
                                animatePanel();
                                break;
                            // Mode 4 shows the result: a lift leads to the summary phase, and a
                            // failure either starts over from mode 0 or ends the game.
                            case 4:
                                if (justEntered) {
                                    justEntered = false;
                                    dropTimer = 15;
                                    panelX = screenWidth * 3 >> 1;
                                    panelY = (screenHeight >> 1) - 40;
                                    panelSpeed = 16;
                                    if (lifted) {
                                        returnPhase = 3;
                                    }
                                    if (finished) {
                                        if (misses < 3) {
                                            nextSubPhase = 0;
                                            // If both flags were set, finished is checked last and
                                            // wins, restarting from the misses panel.
                                            if (lifted) {
                                                panelNext = 1;
                                            }
                                            if (finished) {
                                                panelNext = 0;
                                            }
                                        } else {
                                            // On the third miss the other entries are shuffled and
                                            // the score screen is queued; showAwardPrompt may
                                            // instead switch straight to the prompt phase if award
                                            // 10 is held.
                                            randomizeWeights();
                                            returnPhase = 4;
                                            showAwardPrompt(10);
                                        }
                                    }
									
                                }
                                animatePanel();
                                break;
                        }
                        break;
                    // Tap stage: the cursor climbs the gauge, and a tap at or above the target
                    // line counts as a hit.
                    case 1:
                        ++roundTicks;
                        if (tapPending) {
                            if (tapped) {
                                // Hit: stars burst from the cursor's screen position, and the
                                // result is held for two frames.
                                if (scrollPos >= targetHeight) {
                                    flashing = true;
                                    // Same y as the cursor drawing in drawStage: gauge top, plus
                                    // 92, minus the cursor height in pixels, minus 6, then scaled
                                    // back to 8.8.
                                    int starY = ((screenHeight - leftBg0.getHeight() >> 1) + 92 - (scrollPos >> 8) - 6) << 8;
                                    resetParticles();
                                    spawnStars(38 << 8, starY, 10);
                                    beatCount = 2;
                                    ++beatCounter;
                                    // For example, at level 1 the second consecutive hit sets
                                    // roundDone.
                                    if (beatCounter > level) {
                                        roundDone = true;
                                        beatCounter = 0;
                                    }
                                } else {
                                    // A miss resets the hit run and is resolved in this same
                                    // frame, because beatCount drops from 1 to 0 just below.
                                    beatCounter = 0;
                                    beatCount = 1;
                                    stepDown = true;
                                }
                                tapped = false;
                            }
                            // Once the hold ends, progress is applied, input returns and the
                            // cursor restarts from the bottom.
                            if (--beatCount <= 0) {
                                if (roundDone) {
                                    roundDone = false;
                                    ++scrollIndex;
                                    // After the sixth completed step the tap stage ends with the
                                    // banner, then the direction keys.
                                    if (scrollIndex > 5) {
                                        if (showSecondTip) {
                                            showSecondTip = false;
                                            int lineHeight = Dialog.font.getHeight();
                                            Dialog.setup(6, 8, screenWidth - 12, lineHeight * 2, 255, 0, 6892032);
                                            Dialog.setText(Localizer.get("second"), false);
                                            phase = 2;
                                            returnPhase = 1;
                                        }
										
                                        // Builds 5 + level slots with random directions 0..3,
                                        // lined up off the right edge 28 px apart; at level 1 on a
                                        // 240-pixel screen they start at 240, 268, … 380.
                                        slots = new short[5 + level][3];
                                        for (int i = 0; i < slots.length; ++i) {
                                            slots[i][1] = (short) Math.abs(game.random.nextInt() % 4);
                                            slots[i][2] = (short) (screenWidth + (i * 28));
                                        }
										
                                        slotIndex = 0;
                                        slideSpeed = 5;
                                        slotsFilled = false;
										
                                        // Ends any running award effect on the next frame, when
                                        // awardTimer falls below 0.
                                        if (awardTimer > 0) {
                                            awardTimer = -1;
                                        }
										
                                        subPhase = 4;
                                        nextSubPhase = 2;
                                    }
									
                                    // With scrollIndex at 6 this reads liftFrames[6], 9.
                                    liftFrame = liftFrames[scrollIndex];
                                }
                                if (stepDown) {
                                    stepDown = false;
                                    // Progress never drops below the first step.
                                    if (--scrollIndex < 0) {
                                        scrollIndex = 0;
                                    }
                                    liftFrame = liftFrames[scrollIndex];
                                }
								
                                tapPending = false;
                                game.inputEnabled = true;
                                scrollPos = 0;
                            }
                        } else if (scrollPos >= 74 << 8) {
                            scrollPos = 0;
                        } else {
                            // Rise per frame grows with progress: at level 0 and scrollIndex 2 it
                            // is 1536 + 512 = 2048, 8 px per frame, so the climb takes about ten
                            // frames.
                            scrollPos += scrollStep + (scrollIndex << 8);
                            scrollPos = scrollPos > (74 << 8) ? (74 << 8) : scrollPos;
                        }
						
                        // The hit flash lasts four frames before blinkTimer resets.
                        if (flashing && --blinkTimer < 0) {
                            flashing = false;
                            blinkTimer = 3;
                        }
                        break;
                    // Direction stage: keys must match the slots in order while the row slides
                    // left.
                    case 2:
                        ++roundTicks;
                        if (pressedDirection >= 0 && slotIndex < slots.length) {
                            // A matching key marks the slot; once the last slot is matched the row
                            // speeds up and the lift advances one more frame step.
                            if (slots[slotIndex][1] == pressedDirection) {
                                slots[slotIndex][0] = 1;
                                if (++slotIndex >= slots.length) {
                                    slideSpeed = 12;
                                    ++scrollIndex;
                                    liftFrame = liftFrames[scrollIndex];
                                    slotsFilled = true;
                                }
                            } else {
                                // A wrong key clears every match made so far and restarts from the
                                // first slot.
                                for (int i = 0; i < slotIndex; ++i) {
                                    slots[i][0] = 0;
                                }
								
                                slotIndex = 0;
                            }
                        }
						
                        // The row is finished when the last 25-pixel frame has fully left the
                        // screen, at x -25 or less.
                        if (slots[slots.length - 1][2] <= -25) {
                            if (slotsFilled) {
                                if (showThirdTip) {
                                    showThirdTip = false;
                                    int lineHeight = Dialog.font.getHeight() + 1;
                                    Dialog.setup(6, 8, screenWidth - 12, lineHeight * 2, 255, 0, 6892032);
                                    Dialog.setText(Localizer.get("third"), false);
                                    phase = 2;
                                    returnPhase = 1;
                                }
								
                                // Starts the push stage with a 48 px target. maxPush is 18944 -
                                // 12288 + 256 = 6912, 27 px; at level 1 pushRate is 144, so the
                                // meter fills in 48 frames with no presses.
                                targetHeight = 48 << 8;
                                savedHeight = targetHeight;
                                pushed = 0;
                                pushRate = 128 + (level << 4);
                                pushDecay = 256;
                                maxPush = (74 << 8) - targetHeight + 256;
								
                                subPhase = 4;
                                nextSubPhase = 3;
                            } else {
                                // The guard keeps a miss from being counted twice.
                                if (!finished) {
                                    lifter.setState(level * 3 + 1, -1);
                                    ++misses;
                                    subPhase = 0;
                                    panelMode = 4;
                                }
                                finished = true;
                            }
                        } else {
                            // Otherwise every slot moves left by slideSpeed.
                            for (int i = 0; i < slots.length; ++i) {
                                slots[i][2] -= slideSpeed;
                            }
                        }
                        break;
                    // Push stage: the meter rises each frame, presses push it back, and lasting 90
                    // frames (checked below) wins the attempt.
                    case 3:
                        ++roundTicks;
                        ++ticks;
                        if (pushed >= maxPush) {
                            if (!finished) {
                                lifter.setState(level * 3 + 2, -1);
                                ++misses;
                                if (awardTimer > 0) {
                                    awardTimer = -1;
                                }
                                subPhase = 0;
                                panelMode = 4;
                            }
                            finished = true;
                        } else {
                            // The meter rises by pushRate and is capped at maxPush, so reaching
                            // the cap triggers the failure branch on the next frame.
                            pushed += pushRate;
                            pushed = pushed > maxPush ? maxPush : pushed;
                        }
                        break;
                    // Banner stage: the banner slides from the right edge to the screen centre
                    // plus 10, holds, then leaves to the left.
                    case 4:
                        ++celebrateTicks;
                        // On a 240-pixel screen it moves 240, 210, 180, 150, then clamps at 130 by
                        // the fourth frame.
                        if (celebrateTicks < 8) {
                            if (celebrateX > (screenWidth / 2) + 10) {
                                celebrateX -= 30;
                            }
                            if (celebrateX < (screenWidth / 2) + 10) {
                                celebrateX = (screenWidth / 2) + 10;
                            }
                        }
                        // Frames 16 to 20 move it left again; at frame 20 it resets and the queued
                        // sub-phase starts.
                        if (celebrateTicks > 15) {
                            celebrateX -= 30;
                        }
                        if (celebrateTicks == 20) {
                            celebrateTicks = 0;
                            celebrateX = screenWidth;
                            subPhase = nextSubPhase;
                        }
                        break;
                }
				
                // Any frame not counted in roundTicks does not use up time; at 600 to 609 ticks
                // the clock shows 0, and at 610 the value becomes -1.
                timeLeft = (byte) (60 - roundTicks / 10);
                // Outside the panel, time running out (including during the banner) fails the
                // attempt and shows the time-up panel before the result.
                if (subPhase != 0) {
                    if (timeLeft < 0) {
                        roundTicks = 0;
                        ++misses;
                        timeLeft = 0;
                        lifter.setState(level * 3 + 1, -1);
                        finished = true;
                        tapPending = false;
                        game.inputEnabled = true;
						
                        if (awardTimer > 0) {
                            awardTimer = -1;
                        }
						
                        subPhase = 0;
                        panelMode = 3;
                    } else if (ticks >= 90) {
                        ++level;
                        if (++scrollIndex >= liftFrames.length) {
                            scrollIndex = (byte) (liftFrames.length - 1);
                        }
                        liftFrame = liftFrames[scrollIndex];
                        weights[1] += 40 + timeLeft;
                        baseWeight = weights[1];
                        lifted = true;
                        if (awardTimer > 0) {
                            awardTimer = -1;
                        }
                        subPhase = 0;
                        panelMode = 4;
                    }
                }
				
                // In a normal pose the sprite's targetFrame is lowered by two toward liftFrame and
                // updated again; in a failure pose, once the animation reports finished, it is
                // held on its last step.
                lifter.update();
                if (lifter.state % 3 == 0) {
                    if (liftFrame >= 0 && lifter.targetFrame > liftFrame) {
                        lifter.targetFrame -= 2;
                        lifter.update();
                    }
                } else if (lifter.finished) {
                    lifter.targetFrame = lifter.stepCount() - 1;
                    lifter.update();
                    lifter.holdFrame = true;
                }
				
                // Award effects 5 and 7 end here once awardTimer runs out, restoring the saved
                // target height.
                if (--awardTimer < 0) {
                    switch (game.awardIndex) {
                        case 5:
						
                            targetHeight = savedHeight;
                            game.awardIndex = -1;
                            break;
                        case 7:
						
                            targetHeight = savedHeight;
                            game.awardIndex = -1;
                            break;
                        default:
                            break;
                    }
                }
				
                // Stars keep moving in every gameplay sub-phase.
                updateStars();
                break;
            case 2:
                break;
            case 3:
                break;
            // Score screen: records are written from weights on every frame while game.pendingSave
            // stays set.
            case 4:
                ++game.frameTick;
                if (game.pendingSave) {
                    game.updateRecords(weights, true);
                    break;
                }
                break;
            case 5:
                // The award screen advances its gambling and award animations; once the gambling
                // display is gone, the chosen award is applied below.
                if (game.showGambling) {
                    ++game.slideStep;
                }
				
                if (game.showAwards) {
                    ++game.animTick;
                }
				
                if (game.slideStep > 0 && !game.showGambling) {
                    updateStars();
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
							
                            break;
                        case 6:

                            break;
                        // Award 7 lowers the target line one pixel per frame, with two stars at
                        // the line, until it reaches 48 px; then the effect runs for 10000 frames
                        // and play resumes. A lower line lets taps count earlier.
                        case 7:
                            targetHeight -= 256;
                            spawnStars(18 << 8, (((screenHeight - leftBg0.getHeight()) >> 1) + 92 - (targetHeight >> 8)) << 8, 2);
                            if (targetHeight > (48 << 8)) {
								
                            } else {
                                targetHeight = 48 << 8;
                                awardTimer = 10000;
                                game.inputEnabled = true;
                                phase = 1;
                            }
                            break;
                        case 8:

                            break;
                        // Award 9 slows the direction row to 2 px per frame. Indices without a
                        // branch body leave the phase unchanged.
                        case 9:
                            slideSpeed = 2;
                            game.inputEnabled = true;
                            phase = 1;
                            break;
                        // Award 10 starts the weight roll animation.
                        case 10:
                            game.inputEnabled = true;
                            phase = 8;
                            break;
                    }
                }
                break;
            case 6:
                break;
            case 7:
                break;
            // Roll animation: game.resultCode counts frames; from 10 to 39 the total varies around
            // baseWeight, and after 70 the score screen follows.
            case 8:
				
                ++game.resultCode;
                if (game.resultCode >= 10) {
                    if (game.resultCode < 40) {
                        // nextInt() % 30 lies in -29..29, and the result is clamped to 0..300.
                        weights[1] = baseWeight + (game.random.nextInt() % 30);
                        weights[1] = Math.min(300, weights[1]);
                        weights[1] = Math.max(0, weights[1]);
                    } else if (game.resultCode > 70) {
                        game.resultCode = 0;
                        phase = 4;
                    }
                }
                break;
            case 9:
                break;
        }
    }//end-update()
    
    private void loadWeightRes() {
        try {
            // Each batch loads only the images still null, so repeated calls with the same
            // slideFrames value retry only those that are missing. An exception abandons the rest
            // of its batch and is only printed.
            switch (game.slideFrames) {
                case 1:
                    if (bgImage == null) {
                        bgImage = Image.createImage("/wgtbg.png");
                    }
                    if (cursorImage == null)
                    {
                        cursorImage = Image.createImage("/wgtcursor.png");
                    }
                    if (directionImage == null)
                    {
                        directionImage = Image.createImage("/direction.png");
                    }
                    break;
                case 3:
                    if (frameImage == null)
                    {
                    	frameImage = Image.createImage("/selframe.png");
                    }
                    if (leftBg0 == null)
                    {
                    	leftBg0 = Image.createImage("/wgtleftbg0.png");
                    }
                    if (leftBg1 == null)
                    {
                    	leftBg1 = Image.createImage("/wgtleftbg1.png");
                    }
                    if (indexImage == null)
                    {
                    	indexImage = Image.createImage("/wgtindex.png");
                    }
                    if (kgNumImage == null)
                    {
                    	kgNumImage = Image.createImage("/wgtkgnum.png");
                    }
                    if (levelImage == null)
                    {
                    	levelImage = Image.createImage("/wgtlevel.png");
                    }
                    if (lineImage == null)
                    {
                    	lineImage = Image.createImage("/wgtline.png");
                    }
                    break;
                case 5:
                    if (numImage == null)
                    {
                    	numImage = Image.createImage("/wgtnum.png");
                    }
                    if (redLightImage == null)
                    {
                    	redLightImage = Image.createImage("/wgtredlight.png");
                    }
                    if (resultImage == null)
                    {
                    	resultImage = Image.createImage("/wgtresult.png");
                    }
                    if (startNumImage == null)
                    {
                    	startNumImage = Image.createImage("/wgtstartnum.png");
                    }
                    if (startImage == null)
                    {
                    	startImage = Image.createImage("/wgtstart.png");
                    }
                    if (timesUpImage == null)
                    {
                    	timesUpImage = Image.createImage("/wgttimesup.png");
                    }
                    if (tipFrame == null)
                    {
                    	tipFrame = Image.createImage("/wgttipframe.png");
                    }
                    break;
                case 7:
                    if (yellowLightImage == null)
                    {
                    	yellowLightImage = Image.createImage("/wgtyellowlight.png");
                    }
                    
                    if (viewerImage == null)
                    {
                        viewerImage = Image.createImage("/viewer.png");
                    }

                    if (starImage == null)
                    {
                        starImage = Image.createImage("/star.png");
                    }

                    if (biglampImage == null)
                    {
                        biglampImage = Image.createImage("/biglamp.png");
                    }

                    if (lampBgImage == null)
                    {
                        lampBgImage = Image.createImage("/lampbg.png");
                    }

                    if (betterImage == null)
                    {
                        betterImage = Image.createImage("/better.png");
                    }

                    if (largeNumImage == null)
                    {
                        largeNumImage = Image.createImage("/largenum.png");
                    }
					
                    if (weightImage == null)
                    {
                        weightImage = Image.createImage("/weight.png");
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            System.out.println("loadWeightRes() makes errors!");
        }
    }
    // ---- Rendering ----

    public final void draw(Graphics g) {
        // Phase 1 draws the background, stage, stars and OK prompt; pause and score screens reuse
        // the background and stage under their overlays.
        switch (phase) {
            case 0:
                game.drawResultProgress(g);
                break;
            case 1:

                drawBackground(g);
                drawStage(g);
                drawStars(g);
                game.drawBlinkingOk(g, false);

                break;
            case 2:

                // The tip frame spans the full width and holds two text lines plus 16 pixels.
                int tipLineHeight = Dialog.font.getHeight() + 1;
                Dialog.drawBox(g, tipFrame, 0, 0, screenWidth, tipLineHeight * 2 + 16);
                Dialog.drawPanel(g, false, false);

                break;
            case 3:

                // The summary frame surrounds the text block with a 6-pixel margin at the sides
                // and 10 at the top and bottom.
                int frameX = textX - 6;
                int frameY = textY - 10;
                int frameW = textW + 12;
                int frameH = textH + 20;
                int lineHeight = Dialog.font.getHeight();
                Dialog.drawBox(g, tipFrame, frameX, frameY, frameW, frameH);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setFont(Dialog.font);
                g.setColor(6892032);

                for (int i = 0; i < resultLines.length; ++i) {
                    g.drawString(resultLines[i], textX, textY + lineHeight * i, 20);
                }
                break;
            case 4:

                drawBackground(g);
                drawStage(g);
                game.drawHiscore(g, 2);

                break;
            case 5:

                drawBackground(g);
                drawStage(g);
                drawStars(g);
                game.drawGamblingResult(g);
                game.drawAwards(g);

                break;
            case 6:

                drawBackground(g);
                drawStage(g);
                game.drawPauseMenu(g);
                game.drawBlinkingBack(g, false);
                break;
            case 7:

                MainCanvas.drawBackground(g, tipFrame);
                game.drawBlinkingBack(g, false);
                break;
            case 8:

                drawBackground(g);
                drawStage(g);

                // The total is always drawn until frame 40, then on three of every four frames,
                // which makes it blink.
                if (game.resultCode < 40) {
                    MainCanvas.drawNumber(g, largeNumImage, 11, screenWidth >> 1, 10, 20, weights[1], 0);
                } else if (game.resultCode % 4 != 0) {
                    MainCanvas.drawNumber(g, largeNumImage, 11, screenWidth >> 1, 10, 20, weights[1], 0);
                }
                break;
            case 9:

                game.drawBottomPanel(g, -1);
                break;
        }
    }//end-draw()

    // ---- Input ----

    public final void handleInput() {
        // Keys apply to the current phase; in gameplay the active sub-phase decides what fire and
        // the direction keys do.
        switch (phase) {
            case 0:
                if (game.keyCode != MainCanvas.KEY_FIRE && game.keyCode == MainCanvas.KEY_NUM5) {

                }
                break;
            case 1:
                switch (subPhase) {
                    // A tap disables input until update has held the result for beatCount frames.
                    case 1:
                        if (game.keyCode == MainCanvas.KEY_FIRE || game.keyCode == MainCanvas.KEY_NUM5) {
                            tapPending = true;
                            tapped = true;
                            game.inputEnabled = false;
                        }
                        break;
                    case 2:
                        // Codes must match the slot directions 0..3: keys paired with NUM6 give 0,
                        // NUM4 gives 1, NUM2 gives 2 and NUM8 gives 3.
                        pressedDirection = -1;
                        
                        if (game.keyCode == MainCanvas.KEY_UP || game.keyCode == MainCanvas.KEY_NUM2) {
                        	pressedDirection = 2;
                        }
                        
                        if (game.keyCode == MainCanvas.KEY_DOWN || game.keyCode == MainCanvas.KEY_NUM8) {
                        	pressedDirection = 3;
                        }
                        
                        if (game.keyCode == -3 || game.keyCode == MainCanvas.KEY_NUM4) {
                        	pressedDirection = 1;
                        }
                        
                        if (game.keyCode == -4 || game.keyCode == MainCanvas.KEY_NUM6) {
                        	pressedDirection = 0;
                        }
                        break;
                    case 3:

                        // Each press pushes the meter back by pushDecay, one pixel, stopping at
                        // empty.
                        if (game.keyCode == MainCanvas.KEY_FIRE || game.keyCode == MainCanvas.KEY_NUM5) {
                            pushed -= pushDecay;
                            pushed = pushed < 0 ? 0 : pushed;
                        }
                        break;
                }
                if (game.keyCode == MainCanvas.KEY_SOFT1) {

                } else if (game.keyCode == MainCanvas.KEY_SOFT2) {
                    // Pause remembers the current phase so that onAction(0) can resume it.
                    returnPhase = phase;
                    phase = 6;
					
                } else if (game.keyCode == MainCanvas.KEY_STAR && subPhase != 0) {
                    game.animTick = 0;
                    game.slideStep = 0;
                    game.slidePause = 0;
                    game.selectedMedal = 0;
                    game.showAwards = true;
                    showAwardInfo();
                    phase = 5;
                }
				
                break;
            case 2:
                // Fire pages through the tip; at the end, or on SOFT2, the dialog closes to
                // returnPhase, or to play when returnPhase names the dialog phase itself.
                if (game.keyCode == MainCanvas.KEY_FIRE || game.keyCode == MainCanvas.KEY_NUM5) {
                    if (Dialog.isAtEnd()) {
                        if (returnPhase == phase) {
                            phase = 1;
                        } else {
                            phase = returnPhase;
                        }
                    } else {
                        Dialog.scroll(1);
                    }
                } else if (game.keyCode == MainCanvas.KEY_SOFT2) {
                    if (returnPhase == phase) {
                        phase = 1;
                    } else {
                        phase = returnPhase;
                    }
                }
                break;
            case 3:
                // The summary ends the game after the third level, or after three misses;
                // otherwise the next round starts at the level panel after a lift, or the misses
                // panel after a failure.
                if (game.keyCode == MainCanvas.KEY_FIRE || game.keyCode == MainCanvas.KEY_NUM5) {
					
                    if (level > 2) {
                        randomizeWeights();
                        phase = 4;
                        showAwardPrompt(10);
                    } else if (misses < 3) {
                        phase = 1;
                        subPhase = 0;
                        if (lifted) {
                            panelMode = 1;
                        }
						
                        if (finished) {
                            panelMode = 0;
                        }

                    } else {
                        randomizeWeights();
                        phase = 4;
                        showAwardPrompt(10);
                    }
                }
                break;
            case 4:
                if (game.keyCode == MainCanvas.KEY_SOFT2 || game.keyCode == MainCanvas.KEY_FIRE) {
                    if (game.competitionMode) {
                        game.menuResult = 4;
                    } else {
                        game.menuResult = 1;
                    }

                    // processSceneChange picks up this flag and switches to the menu scene with
                    // the menuResult chosen here.
                    game.sceneChanged = true;
                }
                break;
            case 5:
                // Left and right step through the medal slots, wrapping at both ends, and refresh
                // the description.
                if (game.keyCode == -3 || game.keyCode == MainCanvas.KEY_NUM4) {
                    if (--game.selectedMedal < 0) {
                        game.selectedMedal = game.medalCounts.length - 1;
                    }
					
                    showAwardInfo();
                    game.animTick = 0;
                } else if (game.keyCode == -4 || game.keyCode == MainCanvas.KEY_NUM6) {
                    if (++game.selectedMedal >= game.medalCounts.length) {
                        game.selectedMedal = 0;
                    }
                    showAwardInfo();
                    game.animTick = 0;
                } else if (game.keyCode == MainCanvas.KEY_FIRE || game.keyCode == MainCanvas.KEY_NUM5) {
                    // While awardTimer is not negative an effect is still running, so fire only
                    // returns to play.
                    if (awardTimer >= 0) {
                        phase = 1;
                    } else if (game.medalCounts[game.selectedMedal][1] > 0) {
                        game.awardIndex = game.medalCounts[game.selectedMedal][0];
                        // Award 7 is accepted only in the tap stage and award 9 only in the
                        // direction stage; other choices just return to play.
                        if (game.awardIndex == 7 && subPhase == 1 || game.awardIndex == 9 && subPhase == 2) {
							
                            // Using the last one turns the slot into id 11 with a count of 1.
                            if (--game.medalCounts[game.selectedMedal][1] <= 0) {
                                game.medalCounts[game.selectedMedal][0] = 11;
                                game.medalCounts[game.selectedMedal][1] = 1;
                            }
							
                            // Input stays off until update applies the award after the gambling
                            // display.
                            game.inputEnabled = false;
                            game.showGambling = true;
                        } else {
                            phase = 1;
                        }
                    } else {
                        // An empty slot uses nothing and returns to play.
                        game.showGambling = false;
                        phase = 1;
                    }
					
                    game.showAwards = false;
                } else if (game.keyCode == MainCanvas.KEY_STAR || game.keyCode == MainCanvas.KEY_SOFT2) {
                    game.showAwards = false;
                    game.showGambling = false;
                    phase = 1;
                }
				
                break;
            case 6:
                // The canvas handles pause-menu keys and reports the choice through onAction.
                game.handlePauseMenuInput();
                break;
            case 7:
                if (game.keyCode == MainCanvas.KEY_SOFT2) {
                    phase = 6;
                }
				
                break;
            // Lottery prompt: the canvas handles its keys, and SOFT2 goes on to the score screen.
            case 9:
                game.handleLotteryInput();
                if (game.keyCode == MainCanvas.KEY_SOFT2) {
                    phase = 4;
                }
                break;
        }
    }//end-handleInput()
    
    /**
     * Pause-menu result: 0 resumes the phase saved when pausing, 1 opens help and 2 opens the
     * award screen; other values are ignored.
     */
    public final void onAction(int action) {
        if (action == 0) {
            phase = returnPhase;
        } else if (action == 1) {
            phase = 7;
        } else if (action == 2) {
            phase = 5;
        }
    }//end-onAction()
    
    // ---- Helpers ----

    private void showAwardInfo() {
        // Shows the selected medal's description, or the last key's text when its count is zero,
        // in a box at y 272.
        int lineHeight = MainCanvas.smallFont.getHeight() + 1;
        String text;

        if (game.medalCounts[game.selectedMedal][1] > 0) {
            int medal = game.medalCounts[game.selectedMedal][0];
            text = new StringBuffer().append(Localizer.get(weightKeys[medal])).toString();
        } else {
            text = new StringBuffer().append(Localizer.get(weightKeys[weightKeys.length - 1])).toString();
        }

        int boxW = screenWidth - 10;
        int boxH = lineHeight * 2;
        // The box bottom is kept 5 px above the screen bottom: with a 300-pixel screen and
        // 15-pixel lines, 30 + 277 > 300, so the height shrinks to 23.
        if (boxH + 277 > screenHeight) {
            boxH = screenHeight - 272 - 5;
        }

        Dialog.setup(5, 272, boxW, boxH, 255, 0, 6892032);
        Dialog.setText(text);
    }//end-showAwardInfo()
    
    /**
     * Marks all twenty particles free by setting every field to -1.
     */
    private void resetParticles() {
        for (int i = 0; i < particles.length; ++i) {
            for (int j = 0; j < particles[0].length; ++j) {
                particles[i][j] = -1;
            }
        }
    }//end-resetParticles()
    
    private void drawStars(Graphics g) {
        try {
            // starImage holds three cells side by side; each particle is clipped to one cell and
            // the sheet is shifted left by its column index.
            int starW = starImage.getWidth() / 3;
            int starH = starImage.getHeight();

            for (int i = 0; i < particles.length; ++i) {
                if (particles[i][0] != -1 || particles[i][1] != -1) {
                    // Particle coordinates are centres, so half a cell is subtracted.
                    int x = (particles[i][0] >> 8) - (starW >> 1);
                    int y = (particles[i][1] >> 8) - (starH >> 1);
					
                    g.setClip(x, y, starW, starH);
                    g.drawImage(starImage, x - particles[i][6] * starW, y, 20);
                }
            }
        } catch (RuntimeException e) {
            System.out.println("draw Star ERROR");
            e.printStackTrace();
        }
    }//end-drawStars()

    /**
     * Applies gravity to vertical speed before moving, so speed grows by 256, one pixel per frame,
     * each frame.
     */
    private void updateStars() {
        for (int i = 0; i < particles.length; ++i) {
            if (particles[i][0] != -1 || particles[i][1] != -1) {
                particles[i][3] += particles[i][5];
                particles[i][0] += particles[i][2];
                particles[i][1] += particles[i][3];
				
                ++particles[i][4];
                // A particle is freed once it falls below the screen bottom.
                if (particles[i][1] >> 8 > screenHeight) {
                    particles[i][0] = -1;
                    particles[i][1] = -1;
                }
            }
        }
    }//end-updateStars()

    /**
     * Fills up to count free slots, never more than twenty, from the same point with random
     * speeds.
     */
    private void spawnStars(int x, int y, int count) {
        int remaining = Math.min(count, particles.length);

        for (int i = 0; i < particles.length; ++i) {
            if (particles[i][0] == -1 && particles[i][1] == -1) {
                if (--remaining < 0) {
                    break;
                }
				
                particles[i][0] = x;
                particles[i][1] = y;
                // Horizontal speed lies in -1023..1023, almost four pixels per frame either way;
                // vertical speed lies in -3073..3073.
                particles[i][2] = game.random.nextInt() % 1024;
                particles[i][3] = game.random.nextInt() % 3074;
                particles[i][4] = Math.abs(game.random.nextInt() % 5);
                particles[i][5] = 256;
                // Chooses one of the three star cells.
                particles[i][6] = Math.abs(game.random.nextInt() % 3);
            }
        }
    }//end-spawnStars()
    
    /**
     * Looks for a medal slot with id 10 and a positive count; if found, selects it, shows the use
     * prompt and switches to phase 9, remembering the current phase. Otherwise nothing changes.
     */
    private void showAwardPrompt(int awardIndex) {
        int lineHeight = MainCanvas.smallFont.getHeight() + 1;
        int boxY = screenHeight - (lineHeight * 2) - 20;
        int boxW = screenWidth - 12;
        int boxH = lineHeight * 2;

        for (int i = 0; i < game.medalCounts.length; ++i) {
            if (game.medalCounts[i][0] == 10 && game.medalCounts[i][1] > 0) {
                game.selectedMedal = i;
				
                String key = new StringBuffer().append("use_award").append(10).toString();
                Dialog.setup(6, boxY + 6, boxW, boxH, 255, 0, 6892032);
                Dialog.setText(Localizer.get(key), false);
                returnPhase = phase;
                phase = 9;
                return;
            }
        }
    }//end-showAwardPrompt()
    
    /**
     * Moves the panel through three stages: it slides left to panelTargetX, holds for about
     * fifteen frames, then slides out left at 24 px per frame and applies the queued changes.
     */
    private void animatePanel() {
        // With speed 18 from x 360 to 143, arrival takes 13 frames; arriving drops dropTimer to
        // 14, which starts the hold.
        if (dropTimer >= 15) {
            panelX -= panelSpeed;
            if (panelX <= panelTargetX) {
                panelX = panelTargetX;
                --dropTimer;
            }
        } else if (dropTimer >= 0) {
            --dropTimer;
            panelSpeed = 24;
        } else {
            panelX -= panelSpeed;
            // The unary minus applies before the shift, so the panel has left once x is at or
            // below minus half the screen width.
            if (panelX <= -screenWidth >> 1) {
                if (panelNext >= 0) {
                    panelMode = panelNext;
                }
				
                if (nextSubPhase >= 0) {
                    subPhase = nextSubPhase;
                }
				
                if (returnPhase >= 0) {
                    phase = returnPhase;
                }
				
                // A summary was queued, so its lines are built now with the values from the
                // finished attempt.
                if (returnPhase == 3) {
                    Font font = Dialog.font;
                    font.getHeight();
                    int maxWidth = 0;

                    resultLines[0] = new StringBuffer().append(speed).append(Localizer.get(textKeys[1])).toString();
                    // misses is 0..2 here, selecting keys 2 to 4.
                    resultLines[1] = new StringBuffer().append(Localizer.get(textKeys[2 + misses])).toString();
                    resultLines[2] = new StringBuffer().append(Localizer.get(textKeys[5])).toString();
                    resultLines[3] = new StringBuffer().append(Localizer.get(textKeys[6]))
                            .append(" ").append(60 - timeLeft).append(Localizer.get(textKeys[7])).toString();
                    // Shows the same 40 + timeLeft that was added to the total, as tens and units
                    // with a comma: 25 seconds left gives 6,5.
                    resultLines[4] = new StringBuffer().append(Localizer.get(textKeys[8]))
                            .append(" ").append((40 + timeLeft) / 10).append(",").append((40 + timeLeft) % 10).toString();

                    for (int i = 0; i < resultLines.length; ++i) {
                        if (font.stringWidth(resultLines[i]) > maxWidth) {
                            maxWidth = font.stringWidth(resultLines[i]);
                        }
                    }

                    int blockHeight = 5 * font.getHeight();
                    // Centres the widest line about panelTargetX, shifted 7 px left, and centres
                    // the five-line block vertically.
                    textX = panelTargetX - (maxWidth >> 1) - 7;
                    textY = screenHeight - blockHeight >> 1;
                    textW = maxWidth;
                    textH = blockHeight;
                }
				
                // Lets the next panel mode run its setup on its first frame.
                justEntered = true;
            }
        }
    }//end-animatePanel()
    
    /**
     * Resets everything for a new attempt at the current level; the sprite must already exist.
     */
    private void resetRound() {
        game.inputEnabled = true;
        lifted = false;
        finished = false;
        tapPending = false;
        roundDone = false;
        stepDown = false;
        tapped = false;
        flashing = false;
        blinkTimer = 3;
        // level must be 0..2 here because speedTable has three entries.
        speed = speedTable[level];
        beatCounter = 0;
        roundTicks = 0;
        ticks = 0;
        beatCount = 3;
        liftFrame = 0;
        scrollIndex = 0;
        scrollPos = 0;
        // Parses as (6 + level) << 8, giving 6, 7 or 8 px per frame.
        scrollStep = 6 + level << 8;
        targetHeight = 58 << 8;
        savedHeight = targetHeight;
        lifter.setState(level * 3, 0);
    }//end-resetRound()
    
    /**
     * Shifts every entry except index 1 by -19..19 and caps it at 200, with no lower bound.
     */
    private void randomizeWeights() {
        for (int i = 0; i < weights.length; ++i) {
            if (i != 1) {
                weights[i] += game.random.nextInt() % 20;
                weights[i] = Math.min(200, weights[i]);
            }
        }
    }//end-randomizeWeights()
    
    private void drawBackground(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int bgHeight = bgImage.getHeight();
        // Anchor 36 is BOTTOM | LEFT, so the background sits on the screen's bottom edge.
        g.drawImage(bgImage, 0, screenHeight, 36);

        byte[] laneIds = lanes;
        short[][] offsets = laneOffsets;

        // Alternates between animation frames 0 and 1 every six frames.
        int frame = frameCount % 12 / 6;
        int i = 0;

        while (i < laneIds.length) {
            byte lane = laneIds[i];
            int x = offsets[i][0] + 40;
            int y = offsets[i][1] + 33;

            // Clips to the frame's width at its offset and shifts the sheet left by the source x;
            // for lane 1, frame 1 shows 28 px starting at sheet x 87.
            g.setClip(x + wheelFrames[lane][frame * 3 + 2], y, wheelFrames[lane][frame * 3 + 1], 60);
            g.drawImage(viewerImage, x + wheelFrames[lane][frame * 3 + 2] - wheelFrames[lane][frame * 3], y, 20);

            ++i;
        }
    }//end-drawBackground()
    
    /**
     * Draws three boxes from leftBg1 (time left, push lights, speed), then the gauge image leftBg0
     * centred vertically at x 25.
     */
    private void drawHud(Graphics g) {
        int frameH = leftBg1.getHeight();

        // leftBg1 is used as a strip of 38-pixel cells; each box clips one cell, and drawing the
        // strip 38 or 76 px further left selects the second or third cell.
        g.setClip(2, 4, 38, frameH);
        g.drawImage(leftBg1, 2, 4, 20);
        Dialog.drawNumber(g, numImage, timeLeft, 12, 3, null, 0, 21, 25, 3);

        // Parses as (screenWidth - 38) >> 1, which centres the box.
        int x = screenWidth - 38 >> 1;
        g.setClip(x, 4, 38, frameH);
        g.drawImage(leftBg1, x - 38, 4, 20);

        x += 4;
        int lightY = 23;
        int lightX = x;

        //Drawing screen lights
        g.setClip(0, 0, screenWidth, screenHeight);
        // A failed attempt shows three red lights; otherwise one yellow light appears per 30 push
        // frames, up to three.
        if (finished) {
            int i = 0;
            while (i < 3) {
                g.drawImage(redLightImage, lightX + i * 10, 23, 20);
                ++i;
            }
        } else {
            int i = 0;
            while (i < ticks / 30) {
                g.drawImage(yellowLightImage, lightX + i * 10, 23, 20);
                ++i;
            }
        }

        int rightX = screenWidth - 2 - 38;
        g.setClip(rightX, 4, 38, frameH);
        g.drawImage(leftBg1, rightX - 76, 4, 20);
        rightX += 19;
        Dialog.drawNumber(g, numImage, speed, 12, 3, null, 0, rightX, 25, 3);
        int leftBgHeight = leftBg0.getHeight();
        int leftBgY = screenHeight - leftBgHeight >> 1;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(leftBg0, 25, leftBgY, 20);
    }//end-drawHud()

    private void drawStage(Graphics g) {
        // The sprite is drawn first, so panels, HUD, cursor and bars appear over it.
        lifter.draw(g, lifterX, lifterY, false, false);
        switch (subPhase) {
            case 0: {
                panel:
                {
                    switch (panelMode) {
                        case 0: {
						
                            int x = panelX - 65;
                            int y = panelY - 15;

                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.drawImage(indexImage, x - 20, y, 20);
                            // startNumImage is a strip of 16-pixel digits, and the misses count
                            // picks the cell.
                            g.setClip(x + 29 + 110, y - 3, 16, 21);
                            g.drawImage(startNumImage, x + 29 - (misses << 4) + 110, y - 3, 20);
                            break panel;
                        }
                        case 1: {

                            int x = panelX - 30;
                            int y = panelY - 15;

                            g.setClip(x, y, 28, 22);
                            // kgNumImage is a strip of 28-pixel cells selected by level.
                            g.drawImage(kgNumImage, x - level * 28, y, 20);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.drawImage(levelImage, x + 30, y + 6, 20);
							
                            break panel;
                        }
                        case 2: {

                            int x = panelX - 28;
                            int y = panelY - 19;

                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.drawImage(startImage, x, y, 20);
                            break panel;
                        }
                        case 3: {

                            int x = panelX - 38;
                            int y = panelY - 13;

                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.drawImage(timesUpImage, x, y, 20);
							
                            break panel;
                        }
                        case 4: {

                            int x = panelX - 52;
                            int y = panelY - 13;
							
                            // resultImage has its lift part in the top 52 rows and its failure
                            // part, 26 rows tall, starting at row 52; if both flags were set, both
                            // are drawn.
                            if (lifted) {
                                g.setClip(x, y, 138, 52);
                                g.drawImage(resultImage, x, y, 20);
                            }
							
                            if (finished) {
                                g.setClip(x, y, 138, 26);
                                g.drawImage(resultImage, x, y - 52, 20);
                            }
							
                            break panel;
                        }
                    }
                }
				
                drawHud(g);
                break;
            }
            case 1: {

                drawHud(g);

                // Cursor y is gauge top plus 92 minus the cursor height in pixels, minus 6; the
                // stars and the target line use the same scale.
                int cursorY = (screenHeight - leftBg0.getHeight() >> 1) + 92 - (scrollPos >> 8) - 6;
				
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(cursorImage, 22, cursorY, 20);

                break;
            }
            case 2: {

                //Drawing frames and directions
                int rowY = screenHeight + leftBg0.getHeight() >> 1;

                // rowY is (screenHeight + gauge height) >> 1, the gauge's bottom edge, and every
                // slot is drawn in a 25-pixel frame on that row.
                for (int i = 0; i < slots.length; ++i) {
                    short slotX = slots[i][2];

                    // Unmatched slots are filled with -1 and matched ones with a separate fixed
                    // colour.
                    int fillColor = slots[i][0] == 0 ? -1 : 10816677;

                    // A slot partly past the left edge is clipped from the screen edge so only its
                    // visible part is filled.
                    if (slotX < 0) {
                        g.setClip(2, rowY + 2, slotX + 25 - 4, 21);
                        g.setColor(fillColor);
                        g.fillRect(2, rowY + 2, slotX + 25 - 4, 21);
                        g.setClip(0, rowY, slotX + 25, 25);
                    } else {
                        g.setClip(slotX + 2, rowY + 2, 21, 21);
                        g.setColor(fillColor);
                        g.fillRect(slotX + 2, rowY + 2, 21, 21);
                        g.setClip(slotX, rowY, 25, 25);
                    }

                    g.drawImage(frameImage, slotX, rowY, 20);
                    int arrowX = slots[i][2] + 4;

                    // directionImage is a strip of 18-pixel cells with two cells per direction,
                    // plain and matched, after one leading cell: direction 2 when matched uses (4
                    // + 1 + 1) * 18 = 108.
                    int arrowOffset = (2 * slots[i][1] + 1 + slots[i][0]) * 18;

                    // Arrows partly past the left edge are clipped from x 0.
                    if (arrowX < 0) {
                        g.setClip(0, rowY + 3, arrowX + 18, 19);
                    } else {
                        g.setClip(arrowX, rowY + 3, 18, 19);
                    }

                    g.drawImage(directionImage, arrowX - arrowOffset, rowY + 3, 20);
                }
				
                drawHud(g);
                break;
            }
            case 3: {
                drawHud(g);
                // The push bar starts 18 px below the gauge top and grows downward one pixel per
                // 256 of meter fill.
                int barY = (screenHeight - leftBg0.getHeight() >> 1) + 18;
                int barHeight = pushed >> 8;
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(3087128);
                g.fillRect(29, barY, 18, barHeight);
                break;
            }
            case 4: {

                // The banner is drawn only while the banner counter is running, centred on
                // celebrateX at y 60.
                if (celebrateTicks != 0) {
                    int bannerW = betterImage.getWidth();
                    int bannerH = betterImage.getHeight();
                    int bannerX = celebrateX - (bannerW / 2);
					
                    int bannerY = 60 - (bannerH / 2);
                    g.setClip(bannerX, bannerY, bannerW, bannerH);
                    g.drawImage(betterImage, bannerX, bannerY, 20);
                }
				
                drawHud(g);
                break;
            }
        }

        // The target line is drawn on every sub-phase at the same height scale as the cursor, so
        // award 7 visibly lowers it.
        int lineY = (screenHeight - leftBg0.getHeight() >> 1) + 92 - (targetHeight >> 8);
		
        if (targetHeight > 0) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(lineImage, 29, lineY, 20);
        }
    }//end-drawStage()
}//end-WeightGame
