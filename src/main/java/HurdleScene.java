/*
 * Runs a four-runner hurdle race as one scene of MainCanvas: update, draw and handleInput are
 * called each frame and each switches on sceneState. State 0 loads images in batches as
 * game.slideFrames advances and builds the sprites, state 1 runs the race, state 2 is the item
 * menu and item animations, 3 the result screen, 4 the pause menu, 5 a full-screen tigerImage, 6 a
 * roll of the player's time and 7 an award dialog. Runner physics live in the runnerState rows in
 * 1/256-pixel fixed point: updateRunner moves a runner, integrates its jump and moves the camera,
 * and checkHurdles grades each hurdle crossing. drawBackground and drawScene place a track pixel p
 * at screen x p + 30 - cameraX. The item effects share timer, splitState, finishPhase and
 * shadowRadius across update, updateProgress, updateAward and updateFlash, and timed effects end
 * when timer goes below zero.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HurdleScene implements Scene {

    /**
     * Shared canvas that owns scene switching, key state, sound, the random source and the medal
     * counts this scene reads and writes.
     */
    private MainCanvas game = null;

    private final int screenWidth = MainCanvas.screenWidth;
    private final int screenHeight = MainCanvas.screenHeight;

    private byte moveDirection = 0;
    /**
     * Scene mode read by update, draw and handleInput: 0 loading, 1 racing, 2 item menu and item
     * animations, 3 results, 4 pause menu, 5 tigerImage screen, 6 rolling the player's time, 7
     * award dialog.
     */
    private byte sceneState = 0;
    /**
     * State to go back to from pause (onAction 0), from the state 7 dialog on the second soft key,
     * and from state 6 once its count passes 100.
     */
    private byte returnState = 0;
    /**
     * Counts racing ticks; drawScene derives the spectator frame (frameCount % 12 / 6, switching
     * every 6 ticks) and the three-frame cycle of praiseImage from it.
     */
    private int frameCount = 0;

    /**
     * Ticks since the start countdown began; at 40 the race starts, and drawScene lights
     * fallCounter / 10 of the three lights, so 25 ticks show two lit.
     */
    private int fallCounter = 0;
    /**
     * Countdown for an item effect. It drops by one every racing tick, and when it goes below zero
     * the effect named by game.awardIndex is undone; handleInput treats timer >= 0 as an effect
     * still running and refuses a new item.
     */
    private int timer = 0;
    /**
     * Race clock, raised by 9 each racing tick until overlayShown is set; copied into finishTime
     * when a runner first reaches the finish.
     */
    private int raceTime = 0;
    /**
     * Per runner {state, frame}: state 1 is set by a clean clear in checkHurdles, becomes 2 on
     * landing, and the star then plays while the frame counts from -1 past 5, about six ticks,
     * before both go back to 0 and -1.
     */
    private byte[][] starEffect = new byte[][] { { 0, -1 }, { 0, -1 }, { 0, -1 }, { 0, -1 } };
    /**
     * Per runner {active, frame} for the landing dust; every landing starts it and it runs until
     * the frame passes 7, giving fog frames 0..3 at two ticks each.
     */
    private byte[][] dustEffect = new byte[][] { { 0, -1 }, { 0, -1 }, { 0, -1 }, { 0, -1 } };
    /**
     * Fixed-point distances where the star and the dust were started, so they stay at the landing
     * spot while the runner moves on.
     */
    private int[] lastHitX = new int[] { 0, 0, 0, 0 };
    private int[] lastHitPos = new int[] { 0, 0, 0, 0 };
    /**
     * Track pixel offset of the main view. updateRunner keeps the player at screen x 50 and clamps
     * the offset to 4846 + 130 - screenWidth; smoothCamera moves it during item animations.
     */
    private int cameraX = 0;

    /**
     * Runner sprites, created in loading state 0 when pendingAction reaches 2; index playerIndex
     * gets the cat image, the others the magic image.
     */
    private Sprite[] runners = null;
    /**
     * Star sprite per runner, shown above it after a clean clear.
     */
    private Sprite[] runnerEffects = null;

    /**
     * Spectator groups drawn by drawScene: laneOrder picks the awardTable row for each group and
     * laneOffsets gives its track x and a y added to 67.
     */
    private byte[] laneOrder = new byte[] { 0, 1, 4, 3 };
    private short[][] laneOffsets = new short[][] { { 140, 2 }, { 172, 2 }, { 4893, 2 }, { 4926, 2 } };

    /**
     * Sprite drawn at track x 80; it is set to state 1 when the start countdown begins and to
     * state 2 when the race starts.
     */
    private Sprite shooter = null;
    // speed, vertical speed, screen x, y, distance, height, unused, gravity, jumping
    private int[][] runnerState = new int[][] { { 2304, 24 << 6, 20, 152, 0, 0, 0, -256, 0 },
            { 2304, 24 << 6, 20, 189, 0, 0, 0, -256, 0 }, { 2304, 24 << 6, 20, 226, 0, 0, 0, -256, 0 },
            { 2304, 24 << 6, 20, 263, 0, 0, 0, -256, 0 } };
    /**
     * Per runner: column 0 is the starting speed given at setup (the player gets exactly this,
     * opponents add random % 70) and column 1 the lane's ground y, 37 pixels apart. runnerState
     * columns 3 and 5 (screen y and jump height) are derived against this ground y.
     */
    private final int[][] runnerTargets = new int[][] { { 27 << 6, 152 }, { 1382, 189 }, { 1890, 226 },
            { 2051, 263 } };

    /**
     * hurdleHits[runner][hurdle]: 0 standing, 1 just knocked, then counted up each racing tick to
     * 7; drawScene shows frame value / 2, so a knocked hurdle falls through frames 0..3 in six
     * ticks and stays down.
     */
    private byte hurdleHits[][] = null;
    /**
     * Cleared while a runner is inside the hole or the player is mid-teleport; inactive runners
     * and their shadows are not drawn.
     */
    private boolean[] runnerActive = new boolean[] { true, true, true, true };

    /**
     * Speed restored when an item effect ends; filled for opponents at setup and for the player
     * when the boost item starts.
     */
    private int[] savedSpeed = new int[4];
    /**
     * Speed updateRunner uses in place of the clamped speed while speedForced is set; it may be 0
     * or negative.
     */
    private int[] forcedSpeed = new int[4];
    /**
     * Speed before the current jump; landing restores it plus speedBonus, so the 98% jump slowdown
     * lasts only while airborne.
     */
    private int[] preJumpSpeed = new int[] { 0, 0, 0, 0 };
    /**
     * Share of preJumpSpeed added on landing, set only for the player by checkHurdles; negative
     * after knocking a hurdle in the low part of a jump.
     */
    private int[] speedBonus = new int[] { 0, 0, 0, 0 };
    /**
     * Localizer keys for the item hint, indexed by medal type; entry 11 is shown for a slot whose
     * count is zero and is also the type an emptied slot is turned into.
     */
    private final String[] hurdleNames = new String[] { "hurdle0", "hurdle1", "hurdle2", "hurdle3", "hurdle4", "hurdle5",
            "hurdle6", "hurdle7", "hurdle8", "hurdle9", "hurdle10", "hurdle11" };
    /**
     * Race time at which each runner first reached distance 4846; the player's entry is what state
     * 3 records and what state 6 rolls.
     */
    private int[] finishTime = new int[] { 0, 0, 0, 0 };
    /**
     * Player's finish time saved on entering state 3; state 6 randomises the shown time around it.
     */
    private int finishBase = 0;
    private boolean[] finished = new boolean[] { false, false, false, false };

    /**
     * Third Sprite argument for each runner.
     */
    private final byte[] runnerColours = new byte[] { -1, -1, 0, 1 };
    /**
     * Runner row controlled by the keys; the main camera follows it.
     */
    private int playerIndex = 1;
    /**
     * Opponent targeted by the hole and reverse items, taken from leaderIndex; the inset view and
     * the hole shadow follow this runner.
     */
    private byte playerLane = 0;
    /**
     * Track offset of the 85-pixel inset, keeping runner playerLane at inset x 25, with the same
     * clamp as cameraX.
     */
    private int cameraXOther = 0;
    /**
     * Hurdle track x in pixels, 28 in all; checkHurdles tests a crossing at each value + 9.
     */
    private int[] hurdlePositions = new int[] { 246, 446, 646, 846, 1100, 1280, 1460, 1640, 1820, 2000, 2200, 2360,
            2520, 2680, 2840, 3000, 3200, 3340, 3480, 3620, 3760, 3900, 4100, 4220, 4340, 4460, 4580, 4700 };
    private boolean unusedFlag = false;
    /**
     * True while the inset view of runner playerLane is wanted; updateFlash grows or shrinks its
     * circle from this.
     */
    private boolean splitView = false;
    private boolean shooting = false;
    /**
     * True during the 40-tick countdown between the start sequence beginning and the race
     * starting.
     */
    private boolean shotPending = false;
    private boolean raceStarted = false;
    /**
     * Whether '*' may open the item menu; set at race start and cleared when the player reaches
     * the finish.
     */
    private boolean itemsAllowed = false;
    /**
     * Set by drawScene once the player and every opponent have reached the finish; stops the race
     * clock.
     */
    private boolean overlayShown = false;

    private Image startImage = null;
    private Image backgroundImage = null;
    private Image skyImage = null;
    private Image farBackground = null;
    private Image nearBackground = null;

    private Image groundImage = null;
    private Image timeNumbers = null;
    private Image hurdleImage = null;

    private Image fogImage = null;
    private Image holeShadowImage = null;
    private Image lightImage = null;
    private Image progressImage0 = null;
    private Image progressImage1 = null;
    private Image numberImage = null;
    private Image shadowImage = null;
    private Image viewerImage = null;
    /**
     * 85x85 image into which the inset view is drawn before drawScene shows it in the top right
     * corner.
     */
    private Image offscreenImage = null;
    private Image wallShadowImage = null;
    private Image starImage = null;
    private Image tigerImage = null;
    private Image shootingImage = null;
    private Image catImage = null;
    private Image magicImage = null;

    /**
     * Width of groundImage, used to wrap the tiled ground against cameraX.
     */
    private int groundTileWidth = 0;
    /**
     * Up to 20 particles, each {x, y, vx, vy, age, gravity, frame} with positions and speeds in
     * 1/256 pixels; x is a track position and y a screen position, and x == y == -1 marks a free
     * slot.
     */
    private int[][] starParticles = new int[20][7];
    private Image praiseImage = null;

    /**
     * Track x where praiseImage is shown after the player knocks a hurdle, for praiseTimer ticks.
     */
    private int praiseX = 0;
    private int praiseTimer = 0;
    private Image praiseImage0 = null;
    private Image praiseImage1 = null;
    private Image praiseImage2 = null;
    /**
     * Which of praiseImage0..2 is shown for praiseShowTimer ticks after two or more clean clears
     * in a row.
     */
    private int praiseIndex = 0;
    private int praiseShowTimer = 0;
    /**
     * Clean clears in a row by the player; reset by any knocked hurdle.
     */
    private int missCount = 0;
    private int animTicks = 0;

    private Image positionImage = null;
    private Image largeNumberImage = null;
    /**
     * Player's last rank; a smaller new rank starts placeTimer at 30 to blink the position
     * display.
     */
    private int placeRank = 4;
    private int placeTimer = 0;
    /**
     * Track pixel where the hole opens for runner playerLane, with targetY its lane y; -1 until
     * the hole item is used.
     */
    private int targetX = -1;
    private int targetY = 0;
    /**
     * Camera offset smoothCamera steps toward, 20 pixels per call; cameraStep is 0 once it is
     * reached.
     */
    private int targetCamera = 0;
    private int cameraStep = 0;
    /**
     * Teleport destination in track pixels and the player's lane y, set by setCameraTarget.
     */
    private int playerX= 0;
    private int playerY= 0;
    /**
     * Largest teleport distance in pixels; lowered so the destination never passes 4846.
     */
    private int maxCameraX=416;
    /**
     * Per runner, whether updateRunner replaces the speed with forcedSpeed.
     */
    private boolean[] speedForced = new boolean[] { false,false,false,false };
    
    /**
     * Jump phase counter: up each tick while rising, down while falling, so it peaks at 6 at the
     * top of a jump and is back to 0 on landing; checkHurdles grades a crossing by it.
     */
    private byte[] runnerFlags = new byte[] { 0, 0, 0, 0 };
    /**
     * Radius in pixels of the visible circle of the inset view; -1 hides it, 42 is fully open.
     */
    private int shadowRadius = -1;
    /**
     * Hole animation: -1 none, 0 opening (splitProgress counts up to 15), 1 closing (counts down
     * to -1).
     */
    private byte splitState = -1;
    private int splitProgress = 0;
    /**
     * Teleport stage: -1 none, 0 first wall shadow opening, 1 waiting for the player to reach it
     * and then closing, 2 second shadow at the destination, 3 closing. finishProgress is the
     * shadow's frame counter, run up to 11 in even stages and down to -3 in odd ones.
     */
    private int finishPhase=-1;
    private int finishProgress = -1;

    /**
     * Spectator frames in viewerImage: each row holds two frames of {source x, width, x shift},
     * and drawScene picks a row by laneOrder and a frame by frameCount.
     */
    private short[][] awardTable = new short[][] {
            {   
                0, 29, 0, 
                29, 30, -1
            }, 
            {
                59, 28, 0,   
                87, 28, 0
            }, 
            { 
                115, 32, 0, 
                147, 32, 2
            }, 
            { 
                179, 29, 0, 
                208, 29, 1
            }, 
            { 
                237, 44, 0,
                281, 40, 3
            }
        };

        /**
         * Counts down from 4 for each opponent the player is strictly ahead of by distance, so
         * being ahead of two opponents gives 2; ties do not count.
         */
        private int rankOfPlayer() {
            int rank = 4;
        for (int i = 0; i < 4; i++) {
            if (i == playerIndex) {
                continue;
            }
            if (runnerState[playerIndex][4] > runnerState[i][4]) {
                rank--;
            }

        }

        return rank;
    }

    /**
     * Finds the opponent furthest along that is still short of distance 4746 pixels; returns -1
     * when none has a positive distance. Items 1 and 2 are refused when this is -1.
     */
    private byte leaderIndex() {
        byte best = -1;
        int bestPos = 0;
        for (byte i = 0; i < 4; i++) {
            if (i == playerIndex) {
                continue;
            }
            if (runnerState[i][4] < 4746 * 256 && runnerState[i][4] > bestPos) {
                bestPos = runnerState[i][4];
                best = i;
            }

        }

        return best;
    }

    /**
     * Only allocates the sprite arrays and the 4 x 28 hurdle table; images and sprites are made
     * later in loading state 0.
     */
    public HurdleScene(MainCanvas game) {

        this.game = game;
        runners = new Sprite[4];
        runnerEffects = new Sprite[4];
        hurdleHits = new byte[4][hurdlePositions.length];
    }

    /**
     * When game.sceneChanged is set (the result screen's keys set it), swaps this scene for the
     * menu scene, stops sound and drops this scene's image references.
     */
    public final void processSceneChange() {
        if (game.sceneChanged) {
            game.sceneChanged = false;
            game.releaseScene(MainCanvas.SCENE_HURDLE);
            game.createScene(MainCanvas.SCENE_MENU);
            game.sceneIndex = MainCanvas.SCENE_MENU;
            game.rowCursor=0;
            game.stopSound();

            if (this.backgroundImage != null)
                this.backgroundImage = null;
            if (this.skyImage != null)
                this.skyImage = null;
            if (this.groundImage != null)
                this.groundImage = null;
            if (this.timeNumbers != null)
                this.timeNumbers = null;
            if (this.hurdleImage != null)
                this.hurdleImage = null;

            if (this.fogImage != null)
                this.fogImage = null;
            if (this.lightImage != null)
                this.lightImage = null;
            if (this.holeShadowImage != null)
                this.holeShadowImage = null;
            if (this.wallShadowImage != null)
                this.wallShadowImage = null;
            if (this.progressImage0 != null)
                this.progressImage0 = null;
            if (this.progressImage1 != null)
                this.progressImage1 = null;
            if (this.numberImage != null)
                this.numberImage = null;
            if (this.shadowImage != null)
                this.shadowImage = null;
            if (this.viewerImage != null)
                this.viewerImage = null;

            if (this.offscreenImage != null)
                this.offscreenImage = null;
            if (this.starImage != null)
                this.starImage = null;
            if (this.tigerImage != null)
                this.tigerImage = null;
            if (this.praiseImage != null)
                this.praiseImage = null;

            if (this.praiseImage0 != null)
                this.praiseImage0 = null;

            if (this.praiseImage1 != null)
                this.praiseImage1 = null;

            if (this.praiseImage2 != null)
                this.praiseImage2 = null;
            if (this.positionImage != null)
                this.positionImage = null;
            if (this.largeNumberImage != null)
                this.largeNumberImage = null;
            if (this.shootingImage != null)
                this.shootingImage = null;
            if (this.catImage != null)
                this.catImage = null;
            if (this.magicImage != null)
                this.magicImage = null;

            
        }

    }

    /**
     * Resets per-visit values before loading starts: 60 ms frames, state 0, and every particle
     * slot marked free.
     */
    public final void enter() {
        game.frameInterval = 60L;
        game.resultCode = 0;
        game.pendingSave = true;
        moveDirection = 0;
        sceneState = 0;
        for (int i = 0; i < starParticles.length; i++) {
            for (int j = 0; j < starParticles[0].length; j++) {
                starParticles[i][j] = -1;
            }
        }

    }

    /**
     * Advances one frame of whatever sceneState says; state 1 is the race itself, while in states
     * 2 and 6 runners do not move.
     */
    public final void update() {
        switch (sceneState) {
            // Result screen: pendingSave makes updateRecords run with the finish times.
            case 3:
                game.frameTick++;
                if (game.pendingSave)
                    game.updateRecords(finishTime, false);
                break;

            // Item menu and item animations; only the camera and the effect counters updated at
            // the end of this case change the race here.
            case 2:
                if (game.showGambling) {
                    game.slideStep++;
                }

                if (game.showAwards)
                    game.animTick++;

                // Once the gambling animation has started and finished, applies the chosen item to
                // the leading opponent or to the player.
                if (game.slideStep > 0 && !game.showGambling) {
                    playerLane = leaderIndex();
                    switch (game.awardIndex) {
                        case 1:
                            // Hole item: the long timer keeps the effect alive until the hole is
                            // entered, which sets timer to 100. The camera slides 20 pixels per
                            // tick until the opponent is at screen x 50 and the hole point 50
                            // pixels ahead of it; once there, splitState 0 starts the hole
                            // opening.
                            timer = 10000;
                            targetX = (runnerState[playerLane][4] >> 8) + 50;
                            targetY = runnerTargets[playerLane][1];
                            targetCamera = (runnerState[playerLane][4] >> 8) + 30 - 50;
                            smoothCamera();
                            if (cameraStep == 0)
                                splitState = 0;
                            break;

                        // Reverse item: the opponent runs backward at a fifth of its speed for 100
                        // ticks, e.g. 2304 becomes -460, with the inset view open.
                        case 2:
                            speedForced[playerLane] = true;
                            forcedSpeed[playerLane] = -runnerState[playerLane][0] / 5;
                            timer = 100;
                            splitView = true;
                            game.inputEnabled = true;
                            sceneState = 1;

                            break;

                        // Boost item: the player runs at 1.5 times the current speed for 100
                        // ticks, e.g. 2304 becomes 3456, past the usual 9-pixel cap.
                        case 5:
                            speedForced[playerIndex] = true;
                            savedSpeed[playerIndex] = runnerState[playerIndex][0];
                            forcedSpeed[playerIndex] = runnerState[playerIndex][0] *15/10;
                            timer = 100;
                            game.inputEnabled = true;
                            sceneState = 1;
                            break;

                        // Time item: state 6 rolls the player's recorded finish time.
                        case 10:
                            game.inputEnabled = true;
                            sceneState = 6;
                            break;
                        // Teleport item: starts stage 0 once, with the destination 50 pixels ahead
                        // of the player.
                        case 0:
                            if(finishPhase<0){
                                finishPhase++;
                                setCameraTarget(50);
                            }
                            break;
                    }

                }

                // These keep the hole, teleport and inset animations moving while this state is
                // active.
                updateParticles();
                updateAward();
                updateProgress();
                updateFlash();
                break;
            // Racing: start sequence, opponent jumps, landings, movement, hurdles, finish
            // detection, rank and effect timers, in that order.
            case 1:
                try {
                    updateParticles();
                    frameCount++;
                    animTicks++;
                    if (shooting)
                        shooter.update();

                    // Start sequence: at tick 30 all runners and the shooter switch to state 1 and
                    // the 40-tick countdown begins.
                    if (animTicks == 30 && !shotPending) {
                        for (int j = 0; j < runners.length; j++) {
                            runners[j].setState(1, 0);
                        }
                        shooter.setState(1, 0);
                        shooter.holdFrame = true;
                        shooting = true;
                        shotPending = true;
                    }

                    if (shotPending) {
                        fallCounter++;
                        // After 40 ticks the race starts; each runner's current speed becomes
                        // preJumpSpeed so the first landing restores it.
                        if (fallCounter >= 40) {
                            for (int j = 0; j < runners.length; j++) {
                                if (runners[j] != null)
                                    runners[j].setState(2, -1);
                                preJumpSpeed[j] = runnerState[j][0];
                            }
                            shotPending = false;
                            raceStarted = true;
                            itemsAllowed = true;

                            shooter.setState(2, 0);
                            shooter.holdFrame = true;
                        }

                    }

                    for (int i = 0; i < runners.length; i++) {
                        if (runners[i] != null) {
                            if (i != playerIndex) {
                                // Opponents may jump inside a window per hurdle: from six
                                // jump-speed steps before the crossing point hurdle + 9 up to 18
                                // pixels past the hurdle. At speed 2304 and hurdle 246 that is
                                // about pixel 202 to 264.
                                for (int j = 0; j < hurdlePositions.length; j++) {
                                    if (runnerState[i][4] >> 8 <= hurdlePositions[j] +18 && runnerState[i][4] >= hurdlePositions[j] * 256
                                            - 6 * (runnerState[i][0] * 98 / 100)+ 9* 256) {
                                        // nextInt() % 80 lies in -79..79, so this passes on about
                                        // 31% of ticks; startJump ignores calls while the runner
                                        // is airborne.
                                        if(game.random.nextInt()%80>=30){
                                            startJump(i);
                                        }
                                        
                                    }

                                }
                            }

                            runners[i].update();
                            // Landing: when the sprite is in state 3 (set by startJump) and
                            // reports finished, the runner runs again at preJumpSpeed plus any
                            // bonus, the bonus is used up, and the dust and, after a clean clear,
                            // the star start at this spot.
                            if (runners[i].state == 3 && runners[i].finished) {
                                runners[i].setState(2, 0);
                                runnerState[i][0] = preJumpSpeed[i] + speedBonus[i];
                                speedBonus[i] = 0;
                                preJumpSpeed[i] = runnerState[i][0];
                                if (starEffect[i][0] == 1) {
                                    starEffect[i][0] = 2;
                                    lastHitX[i] = runnerState[i][4];
                                    if (runnerEffects[i] != null)
                                        runnerEffects[i].setState(0, -1);
                                }
                                dustEffect[i][0] = 1;
                                lastHitPos[i] = runnerState[i][4];

                            }

                        }
                    }

                    for (int i = 0; i < runnerEffects.length; i++) {
                        runnerEffects[i].update();
                    }

                    if (raceStarted) {


                        // overlayShown, set once every runner has finished, freezes the clock.
                        if(!overlayShown)
                            raceTime=raceTime+9;
                        // The player moves first because its move sets cameraX, which the
                        // opponents' screen x is computed from.
                        updateRunner(playerIndex);

                        // Effect counters step here; the player is not moved a second time, only
                        // checked against hurdles. checkHurdles runs after the move and tests the
                        // crossing the next move would make.
                        for (int i = 0; i < 4; i++) {
                            if (starEffect[i][0] == 2) {
                                if (++starEffect[i][1] > 5) {
                                    starEffect[i][0] = 0;
                                    starEffect[i][1] = -1;
                                }
                            }
                            if (dustEffect[i][0] !=0) {
                                if (++dustEffect[i][1] >7) {
                                    dustEffect[i][0] = 0;
                                    dustEffect[i][1] = -1;
                                }
                            }

                            if (i == playerIndex) {
                                checkHurdles(playerIndex);
                            } else {
                                updateRunner(i);
                                checkHurdles(i);
                            }
                        }

                        if (praiseTimer > 0)
                            --praiseTimer;
                        if (praiseShowTimer > 0)
                            --praiseShowTimer;
                        if (placeTimer > 0)
                            --placeTimer;
                        // Finds the last runner; the race ends only when it is a screen width past
                        // the finish. The shift applies to the sum, so the threshold is (4846 +
                        // screenWidth) << 8.
                        int topPos = runnerState[0][4];
                        for (int i = 1; i < 4; i++) {
                            if (runnerState[i][4] < topPos)
                                topPos = runnerState[i][4];
                        }
                        if (topPos >=4846+screenWidth<<8) {
                            sceneState=3;
                            finishBase = finishTime[playerIndex];
                            int type=10;
                            int rowWidth;
                            int miniTextHeight=MainCanvas.smallFont.getHeight() + 1;
                            int awardTop;
                            int awardBottom;
                            String message="";
                            rowWidth=screenHeight - (miniTextHeight << 1)- 20;
                            awardTop=screenWidth-12;
                            awardBottom=miniTextHeight << 1;
                            
                            // If the player owns a medal of type 10, offers it in a dialog (state
                            // 7) before the result screen, returning to state 3.
                            for(int j=0;j<game.medalCounts.length;j++){
                                if(game.medalCounts[j][0]==type&&game.medalCounts[j][1]>0){
                                    game.selectedMedal = j;
                                    message="use_award"+type;
                                    Dialog.setup(6, rowWidth+6, awardTop, awardBottom, 255, 0, 0x692a00);
                                    Dialog.setText(Localizer.get(message), false);
                                    returnState=sceneState;
                                    sceneState=7; 
                                    break;
                                }
                            }


                        }

                        // An improving rank (a smaller number) blinks the position display for 30
                        // ticks.
                        int rank = rankOfPlayer();
                        if (rank < placeRank) {
                            placeTimer = 30;
                        }
                        placeRank = rank;

                        // Advances each knocked hurdle one step, holding at 7, the last fall
                        // frame.
                        for (int i = 0; i < 4; i++) {
                            for (int j = 0; j < hurdleHits[i].length; j++) {
                                if (hurdleHits[i][j] > 0 && hurdleHits[i][j] < 7) {
                                    hurdleHits[i][j]++;
                                }
                            }
                        }
                    }

                    // Timed item effects end here; each handled case sets awardIndex to -1 so
                    // later ticks do not restore again.
                    if (--timer < 0) {

                        switch (game.awardIndex) {
                            case 1:
                                runnerActive[playerLane] = true;
                                speedForced[playerLane] = false;
                                runnerState[playerLane][0] = savedSpeed[playerLane];

                                game.awardIndex = -1;
                                break;
                            case 2:
                                runnerState[playerLane][0] = savedSpeed[playerLane];
                                speedForced[playerLane] = false;
                                splitView = false;
                                game.awardIndex = -1;
                                break;
                            case 5:
                                speedForced[playerIndex] = false;
                                runnerState[playerIndex][0] = savedSpeed[playerIndex];
                                game.awardIndex = -1;
                                break;
                        }
                    }

                    int i = playerIndex;

                    // Hole: once the targeted opponent reaches targetX it stops, and as soon as it
                    // is on the ground (y at least its lane y) it vanishes with particles, the
                    // hole starts closing and the 100-tick timer runs before it reappears.
                    if (splitState == 0) {
                        i = playerLane;

                        if (runnerState[i][4] >= targetX<<8) {
                           speedForced[i]=true;
                           forcedSpeed[i]= 0;
                           if (runnerState[i][3] >= runnerTargets[i][1]) {
                                    splitState = 1;
                                    timer = 100;
                                    spawnParticles(runnerState[i][4], runnerState[i][3] << 8, 20);
                                    runnerActive[i] = false;
                                }

                            

                            }

                    }

                    
                    i=playerIndex;
                    // Teleport: on reaching the destination the player vanishes with particles and
                    // state 2 plays the move; within the last 10 pixels the sprite is put in state
                    // 3, the one startJump uses.
                    if (finishPhase == 1) {
                        if (runnerState[i][4] >> 8 >= playerX) {
                            spawnParticles(runnerState[i][4], runnerState[i][3] << 8, 20);
                            runnerActive[i] = false;
                            sceneState=2;

                        } else if (runnerState[i][4] >> 8 >= playerX-10) {
                            runners[i].setState(3,0);
                        }

                    }

                    updateProgress();

                    updateFlash();

                    // Stage 3 closes the second shadow while racing goes on.
                    if(finishPhase==3){
                        updateAward();
                    }
                } catch (Exception e) {
                    System.out.println("GAME_PLAYING:     " + e);
                }

                break;

            // Loading: images are loaded in four batches on slideFrames 1, 3, 5 and 7,
            // pendingAction drives the result panel and sprite creation, and at 17 racing begins.
            case 0:
                game.updateResultProgress();

                game.resultPanel.update();

                try {
                    switch (game.slideFrames) {
                        case 1:
                            if (startImage == null) {
                                startImage = game.awardFrameImage;
                            }
                            if (backgroundImage == null) {
                                backgroundImage = Image.createImage("/background0.png");
                            }
                            if (skyImage == null) {
                                skyImage = Image.createImage("/background1.png");
                            }

                            if (farBackground == null) {
                                farBackground = Image.createImage("/background2.png");
                            }
                            if (nearBackground == null) {
                                nearBackground = Image.createImage("/background3.png");
                            }
                            // Builds a 44x148 ground tile from skyImage tiled over a solid fill;
                            // the loop counts are ceilings so partial tiles at the edges are
                            // drawn.
                            if (groundImage == null) {
                                int w = 44;
                                int h = 148;

                                Image tile = skyImage;
                                Image group = Image.createImage(w, h);

                                Graphics gr = group.getGraphics();

                                gr.setClip(0, 0, w, h);

                                gr.setColor(0xfe3892);
                                gr.fillRect(0, 0, w, h);

                                for (int y = 0; y < (w + tile.getWidth() - 1) / tile.getWidth(); y++) {
                                    for (int x = 0; x < (h + tile.getHeight() - 1)
                                            / tile.getHeight(); x++) {
                                        gr.drawImage(tile, y * tile.getWidth(), x
                                                * tile.getHeight(), Graphics.LEFT |
                                                Graphics.TOP);
                                    }
                                }
                                groundImage = group;

                            }

                            groundTileWidth = groundImage.getWidth();

                            if (timeNumbers == null) {
                                timeNumbers = Image.createImage("/archery/timenum.png");
                            }
                            if (hurdleImage == null) {
                                hurdleImage = Image.createImage("/block.png");
                            }

                            if (fogImage == null) {
                                fogImage = Image.createImage("/fog.png");
                            }

                            break;
                        case 3:
                            if (lightImage == null) {
                                lightImage = Image.createImage("/light.png");
                            }
                            if (holeShadowImage == null) {
                                holeShadowImage = Image.createImage("/holeshadow.png");
                            }
                            if (wallShadowImage == null) {
                                wallShadowImage = Image.createImage("/wallshadow.png");
                            }

                            if (progressImage0 == null) {
                                progressImage0 = Image.createImage("/progress0.png");
                            }
                            if (progressImage1 == null) {
                                progressImage1 = Image.createImage("/progress1.png");
                            }
                            if (numberImage == null) {
                                numberImage = Image.createImage("/number.png");
                            }
                            if (shadowImage == null) {
                                shadowImage = Image.createImage("/shadow.png");
                            }

                            if (viewerImage == null) {
                                viewerImage = Image.createImage("/viewer.png");
                            }

                            break;
                        case 5:

                            if (offscreenImage == null) {
                                // Inset canvas, 85 pixels square.
                                offscreenImage = Image.createImage(85, 85);
                            }
                            if (starImage == null) {
                                starImage = Image.createImage("/star.png");
                            }
                            if (tigerImage == null) {
                                tigerImage = Image.createImage("/tiger3.png");
                            }

                            if (catImage == null) {
                                catImage = Image.createImage("/cat.png");
                            }
                            if (magicImage == null) {
                                magicImage = Image.createImage("/magic.png");
                            }

                            if (shootingImage == null) {
                                shootingImage = Image.createImage("/shooting.png");
                            }

                            break;
                        case 7:

                            if (praiseImage == null) {
                                praiseImage = Image.createImage("/pa.png");
                            }
                            if (praiseImage0 == null) {
                                praiseImage0 = Image.createImage("/praise0.png");
                            }
                            if (praiseImage1 == null) {
                                praiseImage1 = Image.createImage("/praise1.png");
                            }
                            if (praiseImage2 == null) {
                                praiseImage2 = Image.createImage("/praise2.png");
                            }

                            if (positionImage == null) {
                                positionImage = Image.createImage("/position.png");
                            }

                            if (largeNumberImage == null) {
                                largeNumberImage = Image.createImage("/largenum.png");
                            }

                            break;

                    }

                } catch (Exception e) {
                    // A failed load only prints; the frame checks below still run.
                    System.out.println("loadHurdleRes() error!");
                }
                if (game.slideFrames >= 17) {
                    game.slideFrames = 0;
                    game.pendingAction = -1;
                    sceneState = 1;
                    break;
                }

                // From frame 15 the start sound is played on each update until frame 17.
                if (game.slideFrames >= 15) {
                    game.soundId = 2;
                    game.soundVariant = -1;
                    game.playSound();

                } else {
                    // While slideFrames is 8..14 pendingAction goes up by one per update; the
                    // sprites are created on the update it reaches 2.
                    if (game.slideFrames >= 8) {
                        game.pendingAction++;

                        if (game.pendingAction == 0) {
                            game.resultPanel.setState(1, 0);
                            break;
                        }
                        if (game.pendingAction == 11) {
                            game.resultPanel.setState(0, 0);
                            break;
                        }
                        if (game.pendingAction == 2) {
                            shooter = new Sprite(shootingImage, "shooting",
                                    (byte) (-1));

                            for (int i = 0; i < runners.length; i++) {
                                if (i == playerIndex) {
                                    runners[i] = new Sprite(catImage, "cat",
                                            runnerColours[i]);
                                    runnerState[i][0] = runnerTargets[i][0];
                                } else {
                                    runners[i] = new Sprite(magicImage, "magic",
                                            runnerColours[i]);
                                    // Opponent speeds differ from their base by -69..69 (remainder
                                    // of a signed nextInt), and that speed is saved for restoring
                                    // after an item.
                                    runnerState[i][0] = runnerTargets[i][0]
                                            + game.random.nextInt() % 70;

                                    savedSpeed[i] = runnerState[i][0];

                                }
                                runnerEffects[i] = new Sprite(starImage, "star", (byte) (-1));

                            }

                            break;
                        }

                    }
                }
                break;

            // Time roll: for resultCode 20..49 the player's finish time is redrawn each tick as
            // finishBase plus -499..499; after 100 ticks the previous state resumes.
            case 6:
                game.resultCode++;

                if (game.resultCode >= 20) {

                    if (game.resultCode < 50) {
                        finishTime[playerIndex] = finishBase
                                + game.random.nextInt() % 500;
                    } else

                        if (game.resultCode > 100) {
                            game.resultCode = 0;
                            sceneState = returnState;
                            break;
                        }
                }
                break;

        }
    }

    /**
     * Moves each live particle with vy raised by its gravity before y moves, and frees the slot
     * once its y falls below the screen bottom.
     */
    private void updateParticles() {
        for (int i = 0; i < starParticles.length; i++) {
            if (starParticles[i][0] == -1 && starParticles[i][1] == -1) {
                continue;
            }

            starParticles[i][3] += starParticles[i][5];
            starParticles[i][0] += starParticles[i][2];
            starParticles[i][1] += starParticles[i][3];

            starParticles[i][4] += 1;

            if (starParticles[i][1] >> 8 > screenHeight) {
                starParticles[i][0] = -1;
                starParticles[i][1] = -1;
            }

        }
    }

    /**
     * Restarts all 20 particles at one point with random spread: vx in -1023..1023, vy in
     * -3073..3073, start age 0..4, gravity 256 and one of three star frames.
     */
    private void spawnParticles(int x, int y, int flag) {
        int num = Math.min(20, starParticles.length);
        for (int i = 0; i < num; i++) {

            starParticles[i][0] = x;
            starParticles[i][1] = y;

            starParticles[i][2] = game.random.nextInt() % 1024;
            starParticles[i][3] = game.random.nextInt() % 3074;
            starParticles[i][4] = Math.abs(game.random.nextInt() % 5);
            starParticles[i][5] = 256;
            starParticles[i][6] = Math.abs(game.random.nextInt() % 3);

        }

    }

    /**
     * Puts the teleport destination dist pixels ahead of the player and aims the camera so the
     * destination sits at screen x 50.
     */
    private void setCameraTarget(int dist){
                            playerX = (runnerState[playerIndex][4] >> 8)+dist;
                            playerY=runnerTargets[playerIndex][1];
                            targetCamera =playerX + 30 - 50;
    }

    /**
     * Moves cameraX 20 pixels toward targetCamera and snaps when it would pass, e.g. 100 toward
     * 145 goes 120, 140, then 145; callers wait for cameraStep == 0. All runners' screen x are
     * recomputed because the camera moved.
     */
    private void smoothCamera() {
        if (targetCamera > cameraX) {
            cameraStep = 20;
        } else if (targetCamera < cameraX) {
            cameraStep = -20;
        } else {
            cameraStep = 0;
        }

        cameraX += cameraStep;

        if (cameraStep < 0) {
            if (cameraX <= targetCamera) {
                cameraStep = 0;
                cameraX = targetCamera;
            }
        }

        else if (cameraStep > 0 && cameraX >= targetCamera) {
            cameraStep = 0;
            cameraX = targetCamera;
        }

        for (int i = 0; i < 4; i++) {
            runnerState[i][2] = (runnerState[i][4] >> 8) + 30 - cameraX;
        }

    }

    /**
     * One movement tick for a runner: sets its speed, advances its distance, moves the camera for
     * the player, and integrates the jump.
     */
    private void updateRunner(int index) {
        

        // Past the finish a runner coasts at 5 pixels per tick and its time is recorded once. For
        // the player, items are disabled and a running forced-speed effect is made to end at the
        // timer check later in the same tick.
        if (runnerState[index][4] >= 4846 * 256) {
            if (index == playerIndex) {
                itemsAllowed = false;
                if (speedForced[index]) {
                    timer = -1;
                }

            }
            runnerState[index][0] = 5 * 256;
            if (!finished[index]) {
                finishTime[index] = raceTime;
                finished[index] = true;
            }

        } else {

            // Normal speed is held to 1280..2304, that is 5..9 pixels per tick, which also caps
            // landing bonuses; a forced speed bypasses the range.
            if(!speedForced[index]){
                runnerState[index][0] = runnerState[index][0]>9*256 ?9*256  : runnerState[index][0] ;
                runnerState[index][0] =  runnerState[index][0]<5 * 256?5 * 256:runnerState[index][0] ;
            }else{
                runnerState[index][0] =  forcedSpeed[index];
            }
           
        }

        runnerState[index][4] += runnerState[index][0];
        // Distance is floored at -20 pixels so a negative forced speed cannot push a runner far
        // behind the start.
        runnerState[index][4]=Math.max(runnerState[index][4],-20<<8);
        if( index == playerIndex){
            // Keeps the player at screen x 50 once far enough in, e.g. distance 1000 gives cameraX
            // 980, and clamps near the end of the track.
            if ((runnerState[playerIndex][4] >> 8) + 30 >= 50) {
                cameraX = (runnerState[playerIndex][4] >> 8) + 30 - 50;
                if (cameraX > 4846 + 130 - screenWidth)
                    cameraX = 4846 + 130 - screenWidth;
            } else {
                cameraX = 0;
            }

            // The inset camera keeps the targeted opponent at x 25 of the 85-pixel inset.
            if (splitView) {
                if ((runnerState[playerLane][4] >> 8) + 30 >= 25) {
                    cameraXOther = (runnerState[playerLane][4] >> 8) + 30 - 25;
                    if (cameraXOther > 4846 + 130 - screenWidth)
                        cameraXOther = 4846 + 130 - screenWidth;
                } else {
                    cameraXOther = 0;
                }
            }
        }
      

        runnerState[index][2] = (runnerState[index][4] >> 8) + 30 - cameraX;

        // Jump integration: height gains vy, then vy loses 256. Starting at 1536, height rises for
        // 6 ticks to 5376 (21 pixels) with flags peaking at 6, then falls back to 0 on tick 13
        // with flags at 0.
        if (runnerState[index][8] != 0) {
            runnerState[index][5] += runnerState[index][1];
            if (runnerState[index][1] > 0) {
                runnerFlags[index]++;
            } else if (runnerState[index][1] == 0) {
                // no change while the vertical speed is zero
            } else {
                --runnerFlags[index];
            }

            // Landing ends the jump; vy is set again only by the next startJump.
            if (runnerState[index][5] <= 0) {
                runnerState[index][5] = 0;
                runnerState[index][8] = 0;
            }

            runnerState[index][1] += runnerState[index][7];
        }

        // Screen y is the lane ground minus the height, so a grounded runner stands at its lane y.
        runnerState[index][3] = runnerTargets[index][1] - (runnerState[index][5] >> 8);

    }

    /**
     * True within 50 pixels of either screen edge.
     */
    private boolean isOnScreen(int index) {
        if (runnerState[index][2] >= -50 && runnerState[index][2] <= screenWidth + 50)
            return true;
        return false;
    }

    /**
     * The left edge allows radius pixels off screen; the right edge allows none.
     */
    private boolean isInView(int val, int radius) {
        if (val >= -radius && val <= screenWidth) {
            return true;
        }
        return false;
    }

    /**
     * Draws the frame for sceneState; loading shows only the progress screen, and the racing
     * states draw the background, then the scene, then their overlay.
     */
    public final void draw(Graphics g) {
        switch (sceneState) {
            case 0:

                game.drawResultProgress(g);
                return;

            case 6:
                drawBackground(g);
                drawScene(g);
                // The rolled time is shown steadily until 50, then blinks off one tick in four
                // until the state ends.
                if (game.resultCode < 50) {
                    MainCanvas.drawTime(g, timeNumbers,
                            12, (screenWidth >> 1) - 28, screenHeight >> 1,
                            8, finishTime[playerIndex]);
                } else if (game.resultCode % 4 != 0)
                    MainCanvas.drawTime(g, timeNumbers,
                            12, (screenWidth >> 1) - 28, screenHeight >> 1,
                            8, finishTime[playerIndex]);

                break;

            case 1:
                drawBackground(g);
                drawScene(g);
                game.drawBlinkingOk(g, false);
                
                break;

            case 4:
                drawBackground(g);
                drawScene(g);
                game.drawPauseMenu(g);
                game.drawBlinkingBack(g, false);
                break;

            case 2:
                drawBackground(g);
                drawScene(g);

                game.drawAwards(g);
                game.drawGamblingResult(g);

                break;

            case 5:
                MainCanvas.drawBackground(g, tigerImage);
                game.drawBlinkingBack(g, false);

                break;

            case 3:
                drawBackground(g);
                drawScene(g);

                game.drawHiscore(g, 0);
                break;
            case 7:
                game.drawBottomPanel(g, -1);
                break;
        }
    }

    /**
     * Reads game.keyCode for the current sceneState; keys -3/'4' and -4/'6' step the item
     * selection, fire or '5' confirms or jumps.
     */
    public final void handleInput() {
        switch (sceneState) {
            case 2:
                // Selection wraps at both ends of game.medalCounts, and each step refreshes the
                // hint.
                if (game.keyCode == -3 || game.keyCode == '4') {
                    game.selectedMedal--;
                    if (game.selectedMedal < 0) {
                        game.selectedMedal = game.medalCounts.length - 1;
                    }
                    showHint();
                    game.animTick = 0;
                    break;
                } else if (game.keyCode == -4 || game.keyCode == '6') {
                    game.selectedMedal++;
                    if (game.selectedMedal >= game.medalCounts.length) {
                        game.selectedMedal = 0;
                    }
                    showHint();
                    game.animTick = 0;
                    break;
                } else if (game.keyCode == MainCanvas.KEY_FIRE || game.keyCode == '5') {

                    // Confirm: an effect still running (timer >= 0) or an empty slot just closes
                    // the menu. Types 4 and 10 or above close it too but keep awardIndex.
                    if (timer >= 0) {
                        sceneState = 1;
                    } else if (game.medalCounts[game.selectedMedal][1] > 0) {
                        game.awardIndex = game.medalCounts[game.selectedMedal][0];

                        if (game.awardIndex != 4 && game.awardIndex < 10) {
                            // Hole and reverse need an opponent still racing; without one the menu
                            // closes and nothing is spent.
                            if ((leaderIndex() < 0 )&& (game.awardIndex == 1 || game.awardIndex == 2)) {
                                sceneState = 1;
                            } else {
                                game.medalCounts[game.selectedMedal][1]--;

                                // An emptied slot becomes type 11 with count 1 so it stays in the
                                // list.
                                if (game.medalCounts[game.selectedMedal][1] <= 0) {
                                    game.medalCounts[game.selectedMedal][0] = 11;
                                    game.medalCounts[game.selectedMedal][1] =1;
                                }

                                // Starts the gambling animation with input off; update applies the
                                // item once the animation ends, and the item's own code turns
                                // input back on.
                                game.showGambling = true;
                                game.inputEnabled=false;

                            }
                        } else {
                            sceneState = 1;
                        }

                    } else {
                        game.showGambling = false;
                        sceneState = 1;
                    }

                    game.showAwards = false;
                    break;
                }

                else if (game.keyCode == '*' || game.keyCode == MainCanvas.KEY_SOFT2) {
                    game.showAwards = false;
                    game.showGambling = false;
                    sceneState = 1;
                }
                break;

            case 1:
                // Jumping works only after the start; '*' opens the item menu while itemsAllowed;
                // the second soft key pauses and remembers state 1.
                if (game.keyCode == MainCanvas.KEY_FIRE || game.keyCode == '5') {
                    if (raceStarted)
                        startJump(playerIndex);

                } else if (game.keyCode == '*'&&itemsAllowed) {
                    game.animTick = 0;
                    game.slideStep = 0;
                    game.slidePause = 0;
                    game.selectedMedal = 0;
                    game.showAwards = true;
                    showHint();

                    sceneState = 2;
                }

                else if (game.keyCode == MainCanvas.KEY_SOFT2) {

                    returnState = sceneState;
                    sceneState = 4;
                }
                break;
            case 5:
                if (game.keyCode == MainCanvas.KEY_SOFT2) {
                    sceneState = 4;
                    break;
                }
                break;
            // Either key leaves the result screen; the menu result depends on competition mode,
            // and processSceneChange does the switch.
            case 3:
                if (game.keyCode == MainCanvas.KEY_SOFT2 || game.keyCode == MainCanvas.KEY_FIRE) {

                    if (game.competitionMode) {
                        game.menuResult = 4;
                    } else {
                        game.menuResult = 1;
                    }
                    game.sceneChanged = true;

                }
                break;

            case 4:
                game.handlePauseMenuInput();

                break;

            case 6:

                break;
            // Award dialog: keys go to the lottery handler, and the second soft key returns to
            // returnState.
            case 7:
                game.handleLotteryInput();
                if (game.keyCode == MainCanvas.KEY_SOFT2) {
                    sceneState = returnState;
                }
                break;
        }
    }

    /**
     * Commands from outside: 0 resumes returnState, 1 shows state 5, 2 reopens the item menu.
     */
    public final void onAction(int cmd) {
        if (cmd == 0) {
            sceneState = returnState;
        } else if (cmd == 1) {
            sceneState = 5;
        } else if (cmd == 2) {
            sceneState = 2;
        }
    }

    /**
     * Shows the localized name of the selected item type in a Dialog two small-font lines high, or
     * the entry 11 text for an empty slot.
     */
    private void showHint() {
        
        String message = "";
        if (game.medalCounts[game.selectedMedal][1] > 0) {
            int type = game.medalCounts[game.selectedMedal][0];

            message = Localizer.get(hurdleNames[type])
                    + "";
        } else {
            message = Localizer.get(hurdleNames[11]) + "";
        }
        int w;
        int miniTextHeight;
        int height;
        miniTextHeight=MainCanvas.smallFont.getHeight() + 1;

        w = screenWidth - 10;
        height = miniTextHeight * 2;
        // Shrinks the box to fit the screen: with screenHeight 320 a 46-pixel box gives 323, so it
        // becomes 43.
        if(height + 277 > screenHeight){
            height = screenHeight - 272 - 5;
        }
        Dialog.setup(5, 272, w, height, 255, 0, 0x692a00);
        Dialog.setText(message);

    }

    /**
     * Starts a jump unless one is under way: sprite state 3, speed cut to 98% (2304 becomes 2257)
     * with the old speed kept, upward speed 1536 and the phase counter reset.
     */
    private void startJump(int index) {

        if (runnerState[index][8] == 0) {
            if (runners[index] != null)
                runners[index].setState(3, -1);
            preJumpSpeed[index] = runnerState[index][0];
            runnerState[index][0] = runnerState[index][0] * 98 / 100;

            runnerState[index][1] = 24 << 6;
            runnerState[index][8] = 1;

            runnerFlags[index] = 0;

        }
    }

    /**
     * Tests whether a move by the current speed crosses hurdle + 9 pixels and grades it by
     * runnerFlags. Speed changes are made only for the player; opponents only knock hurdles or
     * earn the star.
     */
    private void checkHurdles(int index) {
        for (int i = 0; i < hurdlePositions.length; i++) {
            if (runnerState[index][4] < hurdlePositions[i] * 256 + 9 * 256
                    && runnerState[index][4] + runnerState[index][0] >= hurdlePositions[i] * 256 + 9 * 256) {
                // On the ground the hurdle is knocked and the player loses 20% at once (2304
                // becomes 1843). Low in the jump (flags 1..4) it is knocked and the landing bonus
                // is negative, -19% to -16%. At 5 or more (6 at most in a full jump) it is cleared
                // for a +10% or +12% bonus and the star.
                if (runnerFlags[index] == 0) {
                    hurdleHits[index][i] = 1;
                    if (index == playerIndex)
                        runnerState[index][0] = runnerState[index][0] * 80 / 100;
                } else if (runnerFlags[index] < 5) {
                    hurdleHits[index][i] = 1;

                    if (index == playerIndex)
                        speedBonus[index] = preJumpSpeed[index] * (runnerFlags[index] - 20) / 100;
                } else {
                    if (index == playerIndex)
                        speedBonus[index] = preJumpSpeed[index] * ((runnerFlags[index] - 2) * 2 + 4) / 100;

                    starEffect[index][0] = 1;
                }
                // A hurdle the player knocks shows praiseImage at it unless one is already
                // showing, and ends the clean streak; a clear adds to the streak.
                if (hurdleHits[index][i] == 1) {
                    if (index == playerIndex) {
                        if (praiseTimer <= 0) {
                            praiseTimer = 20;
                            praiseX = hurdlePositions[i] + 20;
                        }
                        missCount=0;
                    }
                } else{
                    if(index==playerIndex)
                        missCount++;
                }

                // Two or more clean clears in a row pop one of three images, not restarting while
                // one is shown.
                if (index == playerIndex&& missCount>1) {
                    if(praiseShowTimer<=0){
                        praiseShowTimer = 20;
                        praiseIndex = Math.abs(game.random.nextInt() % 3);
                    }
                    

                }

            }

        }

    }

    /**
     * Draws the scrolling track into the main view and, while the inset is open, the same layers
     * into offscreenImage shifted by -81 - 37 * playerLane so the targeted lane sits in the inset.
     */
    private void drawBackground(Graphics g) {

        Graphics og = offscreenImage.getGraphics();

        int gcx =0;
        int gcxother =0;

        g.setClip(0, 0, screenWidth, screenHeight);

        farBackground.getWidth();
        int width = backgroundImage.getWidth();

        g.drawImage(farBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
        if (splitView) {
            og.drawImage(farBackground, 25, -81 - 37 * playerLane, Graphics.LEFT | Graphics.TOP);
        }

        // One tile more than ceil(screenWidth / width) covers the partly scrolled tile at the left
        // edge.
        for (int i = 0; i < (screenWidth + width - 1) / width + 1; i++) {
            g.drawImage(backgroundImage, i * width - cameraX % width, 80, Graphics.LEFT | Graphics.TOP);
            if (splitView) {
                og.drawImage(backgroundImage, i * width - cameraXOther % width, -1 - 37 * playerLane,
                        Graphics.LEFT | Graphics.TOP);
            }
        }

        // Ground right of the start line begins at track x 36. Once cameraX passes 36 the offset
        // is wrapped by the tile width, so with 44-pixel tiles and cameraX 100 it is 56 and the
        // first tile starts at -20; before that the strip just shifts with cameraX.
        if (cameraX - 30 - 6 >= 0)
            gcx = (cameraX - 30 - 6) % groundTileWidth + 30 + 6;
        else if (cameraX > 0)
            gcx = cameraX;

        if (splitView) {
            if (cameraXOther - 30 - 6 >= 0)
                gcxother = (cameraXOther - 30 - 6) % groundTileWidth + 30 + 6;
            else if (cameraXOther > 0)
                gcxother = cameraXOther;

        }

        for (int i = 0; i < (screenWidth + groundTileWidth - 1) / groundTileWidth + 1; i++) {
            g.drawImage(groundImage, 36 + i * groundTileWidth - gcx, 129, Graphics.LEFT | Graphics.TOP);

            if (splitView) {
                og.drawImage(groundImage, 36 + i * groundTileWidth - gcxother, 48 - 37 * playerLane,
                        Graphics.LEFT | Graphics.TOP);
            }
        }

        // Ground left of the start line is drawn right-anchored at track x 30, one tile further
        // left per step.
        for (int i = 0; i < (30 + groundTileWidth - 1) / groundTileWidth; i++) {
            g.drawImage(groundImage, 30 - i * groundTileWidth - cameraX, 129,
                    Graphics.RIGHT | Graphics.TOP);

            if (splitView) {
                og.drawImage(groundImage, 30 - i * groundTileWidth - cameraXOther,
                        48 - 37 * playerLane, Graphics.RIGHT | Graphics.TOP);
            }
        }

        // Six-pixel start line at track x 30.
        g.setColor(0xffffff);
        g.fillRect(30 - cameraX, 129, 6, 148);
       
        if (splitView) {
            og.setColor(0xffffff);
            og.fillRect(30 - cameraXOther, 48 - 37 * playerLane, 6,148);

        }

        // finish line with lane numbers
        if (isInView(4821 - cameraX , 40)) {

            // Finish area: a white stripe, then for each lane a short bar and its lane number,
            // clipped to a 14x12 cell of numberImage.
            g.setColor(0xffffff);

            g.fillRect(4854 - cameraX , 129, 6, 148);

            for (int i = 0; i < 4; i++) {
                g.setClip(0,0,screenWidth,screenHeight);
                g.fillRect(4821 - cameraX, 141 + i * 37, 2, 14);
                g.setClip(4830 - cameraX, 144 + i * 37, 14, 12);
                g.drawImage(numberImage, 4830 - i * 14 - cameraX, 144 + i * 37,
                        Graphics.LEFT | Graphics.TOP);
            }

        }

        // Ground beyond the finish, drawn only for tiles near the view.
        for (int i = 0; i < (screenWidth + groundTileWidth - 1) / groundTileWidth + 1; i++) {
            if (isInView(4854 - cameraX + 6 + i * groundTileWidth, groundTileWidth)) {
                g.drawImage(groundImage, 4860 - cameraX + i * groundTileWidth, 129,
                        Graphics.LEFT | Graphics.TOP);
            }

        }


        width = nearBackground.getWidth();
        g.setClip(0, 0, screenWidth, screenHeight);
        // Foreground layer, bottom-anchored and scrolled with cameraX.
        for (int i = 0; i < (screenWidth + width - 1) / width + 1; i++) {
            g.drawImage(nearBackground, i * width - cameraX % width, screenHeight,
                        Graphics.LEFT | Graphics.BOTTOM);
        }

    }

    /**
     * Draws the track contents back to front, then the overlays: start figure or progress bar,
     * spectators, per-lane shadows, hurdles, runners and effects, messages, clock, start lights,
     * particles, then the inset.
     */
    private void drawScene(Graphics g) {

        Graphics og = offscreenImage.getGraphics();

        // The shooter is drawn while track x 80 is no more than 100 pixels off the left edge;
        // otherwise the 57-pixel progress bar takes its place.
        if (isInView(80 - cameraX, 100)) {
            shooter.draw(g, 80 - cameraX, 127, false, false);
        } else {

            int progX0;
            int progX1;
            int progX2;
            boolean finish;
            progX0 = progX1 = progX2 = 0;
            finish = true;

            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(progressImage0, 18, 15, Graphics.LEFT | Graphics.TOP);
            // Marker positions: the player's is 57 * pixel / 4846, e.g. 2423 gives 28, and the
            // other marker follows the furthest opponent still racing. With every opponent
            // finished that marker sits at 57.
            for (int i = 0; i < 4; i++) {
                if (i == playerIndex) {
                    progX0 = 57 * (runnerState[i][4] >> 8) / (4846);
                    progX0 = progX0 > 57 ? 57 : progX0;
                } else if (runnerState[i][4] < 4846 * 256) {
                    if (runnerState[i][4] > progX1) {
                        progX1 = runnerState[i][4];
                        progX2 = 57 * (progX1 >> 8) / (4846);
                    }
                    finish = false;
                }
            }

            if (finish) {
                if(runnerState[playerIndex][4]>=4846 * 256){
                    overlayShown=true;
                }
                progX2 = 57;
            } else
                progX2 = progX2 > 57 ? 57 : progX2;

            // Each 9x9 clip shows one cell of progressImage1: the second cell for the opponent
            // marker, the first for the player.
            g.setClip(progX2 + 18 - 1, 16, 9, 9);

            g.drawImage(progressImage1, progX2 + 18 - 1 - 9, 16, Graphics.LEFT | Graphics.TOP);

            g.setClip(progX0 + 18 - 1, 16, 9, 9);
            g.drawImage(progressImage1, progX0 + 18 - 1, 16, Graphics.LEFT | Graphics.TOP);
        }

        // Spectators: the frame alternates every 6 ticks and the clip cuts that frame's width out
        // of viewerImage.
        for (int i = 0; i < laneOrder.length; i++) {
            byte idx = laneOrder[i];
            int frame = (frameCount % 12 / 6);

            int px = laneOffsets[i][0];
            int py = 67 + laneOffsets[i][1];

            int dx = awardTable[idx][frame * 3 + 2];
            int dw = awardTable[idx][frame * 3 + 1];

            g.setClip(px + dx - cameraX, py, dw, 60);

            if (isInView(py , 58)) {
                g.drawImage(viewerImage, px + dx - cameraX - awardTable[idx][frame * 3], py,
                        Graphics.LEFT | Graphics.TOP);
            }

        }

        for (int i = 0; i < 4; i++) {

            if (isOnScreen(i) && runnerActive[i]) {
                g.setClip(0, 0, screenWidth, screenHeight);
                // The shadow stays at the lane's ground y while the runner jumps.
                g.drawImage(shadowImage, runnerState[i][2], runnerTargets[i][1], Graphics.VCENTER | Graphics.HCENTER);
            }
           
            // Runner x inside the inset; its y there is the main y shifted by -81 - 37 *
            // playerLane.
            int splitX = (runnerState[i][4] >> 8) + 30 - cameraXOther;
            if (splitView && runnerActive[i]) {
                og.setClip(0, 0, 85, 85);
                og.drawImage(shadowImage, splitX, runnerState[i][3] - 81 - 37 * playerLane, Graphics.VCENTER | Graphics.HCENTER);
            }

            // Hole shadow at targetX: frame min(splitProgress / 3, 2) of 58-pixel cells, so 15
            // shows the last.
            if(i==playerLane){
            if (splitProgress > 0) {
                int dx = targetX ;
                int dy = targetY;




                int temp = Math.min(splitProgress / 3, 2);
                                g.setClip(dx - 29 + 30 - cameraX ,
                                        dy - 10, 58, 21);
                                g.drawImage(holeShadowImage, dx - 29 + 30 - cameraX-temp*58,
                                        dy - 10, Graphics.LEFT | Graphics.TOP);

                                if (splitView) {
                                    og=offscreenImage.getGraphics();
                                    og.setClip(dx - 29+ 30 - cameraXOther,
                                            dy - 12 - 81 - 37 * playerLane, 58, 21);
                                    og.drawImage(holeShadowImage, dx - 29+ 30 - cameraXOther-temp*58,
                                            dy - 12 - 81 - 37 * playerLane, Graphics.LEFT | Graphics.TOP);
                                }

                            } 
            }

            if ( i== playerIndex) {

                // Teleport wall shadow: frame finishProgress / 3 clamped to 0..2, centred 17
                // pixels after the destination in stages 0 and 1 and 17 before it later.
                if (finishProgress  >= 0) {

                    int temp = Math.max(0,Math.min(2, finishProgress / 3));

                    int dx;
                     if(finishPhase<=1){
                        dx = playerX+17 + 30 - cameraX - 11;
                     }else{
                        dx = playerX-17 + 30 - cameraX - 11;
                     }
                    int dy = playerY - 58;
                    

                    g.setClip(dx , dy, 21, 58);
                    g.drawImage(wallShadowImage, dx -temp*21, dy, Graphics.LEFT | Graphics.TOP);

                }
            }

            // Per-lane hurdles within 20 pixels of the view; the clip shows frame hurdleHits / 2
            // of 20-pixel cells. The inset uses its own range up to 105.
            for (int j = 0; j < hurdleHits[i].length; j++) {
                int temp = 0;

                temp = hurdlePositions[j] + 30 - cameraX;
                if (temp >= -20 && temp <= screenWidth + 20) {
                    g.setClip(temp, 125 + i * 37, 20, 36);
                    g.drawImage(hurdleImage, temp - (hurdleHits[i][j] / 2) * 20, 125 + i * 37,
                            Graphics.LEFT | Graphics.TOP);
                }

                if (splitView) {
                    temp = hurdlePositions[j] + 30 - cameraXOther;
                    if (temp >= -20 && temp <= 105) {
                        og.setClip(temp, 125 + i * 37 - 81 - 37 * playerLane, 20,  36);
                        og.drawImage(hurdleImage, temp - (hurdleHits[i][j] / 2) * 20,
                            125 + i * 37 - 81 - 37 * playerLane, Graphics.LEFT | Graphics.TOP);
                    }
                    
                }
            }

            if (i == playerIndex) {

                // praiseImage cycles through its three frames every 5 ticks at praiseX.
                if (praiseTimer > 0) {
                    int dx = praiseImage.getWidth() / 3;
                    int dy = praiseImage.getHeight();
                    int temp = praiseX + 30 - cameraX;
                    g.setClip(temp, 90, dx, dy);
                    int id = frameCount / 5 % 3;
                    g.drawImage(praiseImage, temp - id * dx, 90,
                            Graphics.LEFT | Graphics.TOP);
                }

            }

            if (isOnScreen(i) && runnerActive[i]) {
                runners[i].draw(g, runnerState[i][2], runnerState[i][3], false, false);

                // Dust shows frame dustEffect[1] / 2 of 10-pixel cells at the landing spot, 6
                // pixels right of the runner's track point.
                if (dustEffect[i][0]!=0) {
                                if (raceStarted) {
                                        int tempx = (lastHitPos[i] >> 8) +30 +6- cameraX;
                                    g.setClip(tempx , runnerState[i][3] - 5,
                                            10, 10);
                                    g.drawImage(fogImage, tempx - 
                                            (dustEffect[i][1] / 2) * 10,
                                            runnerState[i][3] - 5,
                                            Graphics.LEFT | Graphics.TOP);

                                }
                }
                // The star sprite stays at the landing spot, 30 pixels above the runner.
                if (starEffect[i][0] == 2) {
                    int tempx = (lastHitX[i] >> 8) + 30 + 6- cameraX;
                    runnerEffects[i].draw(g, tempx, runnerState[i][3] - 30,
                            false, false);
                }

            }

            if (splitView && runnerActive[i]) {

                runners[i].draw(og, splitX, runnerState[i][3]- 81 - 37 * playerLane, false, false);
            }

        }

        if (praiseShowTimer > 0) {
            g.setClip(0, 0, screenWidth, screenHeight);

            if (praiseIndex == 0)
                g.drawImage(praiseImage0, 100, 30, Graphics.LEFT | Graphics.TOP);
            else if (praiseIndex == 1)
                g.drawImage(praiseImage1, 100, 30, Graphics.LEFT | Graphics.TOP);
            else
                g.drawImage(praiseImage2, 100, 30, Graphics.LEFT | Graphics.TOP);
        }

        // The rank display blinks, hidden on every fourth tick, while placeTimer runs.
        if (placeTimer > 0 && placeTimer % 4 != 0) {
            int temp = screenWidth / 2;
            int dx = positionImage.getWidth() / 2;
            int dy = positionImage.getHeight();
            g.setClip(temp - dx / 2, 160, dx << 1, dy);
            g.drawImage(positionImage, temp - dx / 2, 160, Graphics.LEFT | Graphics.TOP);

            temp = temp + (dx << 1);

            MainCanvas.drawPaddedNumber(g, temp,
                    160 + (dy - largeNumberImage.getHeight() >> 1),
                    placeRank, largeNumberImage, 11, 1,
                    largeNumberImage.getWidth() / 11, 0);
        }

        int timePos = screenWidth - 24 - 56;

        MainCanvas.drawTime(g, timeNumbers, 12, timePos, screenHeight - 12 - 9, 8,
                raceTime);

        // Three lights; the first loop draws them all unlit, the second overdraws the first
        // fallCounter / 10 with cell i + 1 of lightImage.
        if (shotPending) {
            int postNum = fallCounter / 10;

            int temp = (screenWidth >> 1) - 20;
            int temp2 = screenHeight >> 1;
            for (int i = 0; i < 3; i++) {
                g.setClip(temp + i * 15, temp2 - 6, 11, 12);
                g.drawImage(lightImage, temp + i * 15, temp2, Graphics.LEFT | Graphics.VCENTER);
            }

            for (int i = 0; i < postNum; i++) {

                g.setClip(temp + i * 15, temp2 - 6, 11, 12);
                g.drawImage(lightImage, temp + i * 15 - (i + 1) * 11, temp2,
                        Graphics.LEFT | Graphics.VCENTER);
            } 
        }

        // Particles use one third of starImage per frame; their track x follows the camera while y
        // is a screen position lifted 35 pixels.
        try {
            int orgX = starImage.getWidth() / 3;
            int orgY = starImage.getHeight();
            for (int i = 0; i < starParticles.length; i++) {
                if (starParticles[i][0] == -1
                        && starParticles[i][1] == -1) {
                    continue;
                }

                int x = (starParticles[i][0] >> 8) - (orgX >> 1) + 30 - cameraX;
                int y = (starParticles[i][1] >> 8) - (orgY >> 1) - 35;
                g.setClip(x, y, orgX, orgY);
                g.drawImage(starImage, x - starParticles[i][6] * orgX, y,
                        Graphics.LEFT | Graphics.TOP);
                if (splitView) {
                    og = offscreenImage.getGraphics();
                    x = (starParticles[i][0] >> 8) - (orgX >> 1) + 30 - cameraXOther;
                    og.setClip(x, y- 81 - 37 * playerLane, orgX,
                            orgY );
                    og.drawImage(starImage, x - 
                            
                            starParticles[i][6] * orgX,
                            y - 81 - 37 * playerLane, Graphics.LEFT | Graphics.TOP);
                }
            }

        } catch (RuntimeException e) {
            System.out.println("draw Star ERROR");
            e.printStackTrace();
        }

        // The inset is shown in the top right corner through a square clip of shadowRadius around
        // its centre, with a box 4 pixels wider on each side drawn around it.
        if (shadowRadius >= 0) {
            int temp = screenWidth - 48 + 1;
            int temp2 = 47;
            g.setClip(temp - shadowRadius, temp2 - shadowRadius,
                    shadowRadius * 2, shadowRadius * 2);
            g.drawImage(offscreenImage, temp, temp2,
                    Graphics.VCENTER | Graphics.HCENTER);

            Dialog.drawBox(g, startImage, temp - 4 - shadowRadius,
                    temp2 - 4 - shadowRadius, 2 * shadowRadius + 8,
                    2 * shadowRadius + 8);
        }
    }

    /**
     * Opens the inset by 10 pixels per tick up to 42 while splitView is set (-1, 9, 19, 29, 39,
     * 42) and closes it the same way down to -1.
     */
    private void updateFlash() {
        if (splitView) {
            shadowRadius += 10;

            if (shadowRadius >= 42) {
                shadowRadius = 42;
            }

        } else {
            shadowRadius -= 10;
            if (shadowRadius < 0) {
                shadowRadius = -1;
            }
        }

    }

    /**
     * Hole progress, run in states 1 and 2: opening counts up to 15, then the inset is shown,
     * input returns and racing resumes; closing counts down below 0 and hides the inset.
     */
    private void updateProgress() {
        if (splitState < 0)
            return;

        if (splitState == 0) {
            splitProgress++;
            if (splitProgress > 15) {
                splitProgress = 15;
                splitView = true;
                game.inputEnabled = true;
                sceneState = 1;
            }

        } else if (splitState == 1) {
            splitProgress--;
            if (splitProgress < 0) {
                splitState = -1;
                splitProgress = -1;
                splitView = false;
            }

        }
    }

    /**
     * Teleport stages. Even stages count finishProgress up to 11: stage 0 then resumes racing,
     * stage 2 reactivates the player in sprite state 3 and resumes too. Odd stages count down to
     * -3: stage 1 then moves the camera to the destination and puts the player there, stage 3 ends
     * the teleport.
     */
    private void updateAward() {
        if (finishPhase < 0)
            return;

        if (finishPhase %2 == 0) {
            finishProgress++;
            if (finishProgress > 11) {
                finishProgress = 11;
                if (finishPhase ==0 ) {
                    finishPhase++;
                    sceneState = 1;
                } else {
                    finishPhase++;
                    runnerActive[playerIndex] = true;
                    runners[playerIndex].setState(3,2);
                    game.inputEnabled = true;
                    sceneState = 1;
                }

            }

        } else if (finishPhase % 2 == 1) {
            finishProgress--;
            if (finishProgress < -3) {
                finishProgress = -3;
                if (finishPhase==1) {
                    // Keeps the destination at or before 4846: at distance 4600 the jump is 246
                    // pixels, not 416. The lower value stays in maxCameraX for later teleports.
                    if(4846 -(runnerState[playerIndex][4]>>8)<maxCameraX)
                        maxCameraX= 4846 -(runnerState[playerIndex][4]>>8);

                    setCameraTarget(maxCameraX);
                    smoothCamera();
                    // The player is placed only when the camera has arrived, so it appears at the
                    // destination already at screen x 50.
                    if(cameraStep==0){
                        finishPhase++;
                        runnerState[playerIndex][4] = playerX<<8;
                        runnerState[playerIndex][2] = playerX + 30 - cameraX;
                    }   

                }else{
                    finishPhase = -1;
                    finishProgress = -1;
                }
            }

        }
    }
}
