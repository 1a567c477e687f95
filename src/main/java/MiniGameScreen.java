/*
 * Runs a menu-driven front end whose current mode is held in the static state field. Each tick,
 * update advances that mode, draw paints it and handleInput reacts to the key code the owning
 * canvas stored. Entering starts a loading mode that fetches images at fixed steps of the canvas's
 * slideFrames counter and then hands over to the mode named by menuResult. From the main menu the
 * player reaches a sport picker, a competition flow with a scoreboard, help, about, score pages or
 * exit, and both sport routes lead to a three-reel slot machine whose stop symbols are written
 * into the canvas's medalCounts. Leaving the slot machine sets sceneChanged, and
 * processSceneChange then creates the scene stored in pendingTarget and drops the loaded images.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MiniGameScreen implements Scene {
   /**
    * Owning canvas. Every mode reads key codes, random numbers, save data and shared images
    * through it, so it must be non-null before any other method runs.
    */
   private MainCanvas midlet = null;

   /**
    * Built during loading when pendingAction reaches 2. Mode 1 updates and draws it without a null
    * check.
    */
   private Sprite dialogSprite = null;
   /**
    * Animated main-menu sprite. Its targetFrame gates menu input in update, and setState(1, 0)
    * restarts its animation whenever the menu cursor moves.
    */
   private Sprite navMenu = null;

   /**
    * Scene index passed to createScene when the slot machine is left. It is set to 3 plus the
    * sport index from the picker, or to the tigerSequence entry in competition.
    */
   private byte pendingTarget = 0;
   /**
    * Position in menuOrder, wrapped within 0..5 by the left and right keys.
    */
   private byte menuCursor = 0;
   /**
    * Position in subMenuOrder for the sport picker; it wraps within 0..5.
    */
   private byte subCursor = 0;
   /**
    * Score page passed to drawHiscore, cycling through 0..5.
    */
   private byte pageIndex = 0;
   
   /**
    * Current mode: 0 main menu, 1 sport picker, 2 slot machine, 3 competition dialog, 4
    * scoreboard, 5 loading, 6 help, 7 about, 8 score pages. Because it is static, all instances
    * share it and it keeps its value when a new instance is created.
    */
   public static byte state = 0;
   /**
    * Competition stage. Values 0..5 pick the next slot-machine round through tigerSequence and the
    * COMPT_DLG_ text, while 6 and 7 are the two finishing results chosen on the scoreboard.
    */
   private byte awardLevel = 0;
   
   private final int screenWidth = MainCanvas.screenWidth;
   private final int screenHeight = MainCanvas.screenHeight;
    /**
     * One small-font line plus a pixel. The picker dialog is pushed down by this amount to leave
     * room for the sport name.
     */
    private final int lineSpacing = MainCanvas.smallFont.getHeight() + 1;
   /**
    * Maps menuCursor to the menu item that handleInput runs. It is the identity here, so cursor 2
    * runs item 2.
    */
   private final byte[] menuOrder = {
       (byte) 0, (byte) 1, (byte) 2,
       (byte) 3, (byte) 4, (byte) 5
   };
   /**
    * Maps a menu item to the row of menu.png that draw brings into the highlight strip.
    */
   private final byte[] menuIndexes = {
       (byte) 0, (byte) 1, (byte) 2,
       (byte) 3, (byte) 4, (byte) 5
   };
   /**
    * Spectator figure drawn at each playerPositions slot; entry i picks the spriteFrames row for
    * position i.
    */
   private final byte[] drawOrder = {
       (byte) 3, (byte) 1, (byte) 2,
       (byte) 0, (byte) 4
   };
   /**
    * Base spectator positions; draw adds 25 to x and 65 to y.
    */
   private final short[][] playerPositions = {
       {(short) 5, (short) 37},
       {(short) 36, (short) 35},
       {(short) 66, (short) 32},
       {(short) 100, (short) 40},
       {(short) 132, (short) 38}
   };
   /**
    * Recomputed on every mode-0 tick from the menu sprite's targetFrame. Draw shows the
    * highlighted row only while it is true.
    */
   private boolean readyToPlay = false;
   /**
    * Maps subCursor to a sport index, which is used for sportNames, archerPoints, frameIndexes,
    * helpKeys and the scene number 3 plus sport.
    */
   private final byte[] subMenuOrder = {
       (byte) 0, (byte) 3, (byte) 2,
       (byte) 1, (byte) 4, (byte) 5
   };
  private final String[] sportNames = {"Hurdles", "Diving", "Weightlifting", "Shooting", "Vaulting", "Canoe"};
    private final short[][] mapSizes = {
        {(short) 102, (short) 90},
        {(short) 136, (short) 29},
        {(short) 6, (short) 30},
        {(short) 87, (short) 15},
        {(short) 49, (short) 35},
        {(short) 80, (short) 54, (short) 61, (short) 66}
    };
   /**
    * For each sport, one face column of playerpic.png per coordinate pair in the third
    * archerPoints group. Face f is drawn from x offset f times 28.
    */
   private final byte[][] frameIndexes = {
       {(byte) 0},
       {(byte) 4},
       {(byte) 2},
      {(byte) 1},
      {(byte) 3},
      {(byte) 1, (byte) 0}
  };
    /**
     * Symbol values each sport places on its reels. A value v selects the 41-pixel-wide column v
     * of the symbol image. buildReels repeats any set with fewer than four entries twice.
     */
    private final byte[][] reelSymbols = {
         {(byte) 0, (byte) 1, (byte) 2, (byte) 5, (byte) 10, (byte) 11},
         {(byte) 4, (byte) 6, (byte) 10, (byte) 11},
         {(byte) 7, (byte) 9, (byte) 10, (byte) 11},
         {(byte) 4, (byte) 8, (byte) 10, (byte) 11},
         {(byte) 4, (byte) 10, (byte) 11},
         {(byte) 5, (byte) 10, (byte) 11}
    };
  /**
   * Counts update calls. It drives the spectator frames and the blinking back label in mode 3.
   */
  private int tickCount = 0;
  /**
   * Ticks since the picker last changed sport; draw reveals one ring group every three ticks.
   */
  private int animTime = 0;
  private int stepCount = 0;
  /**
   * Ticks the reels have moved during the current spin; reset to 0 when the result is in.
   */
  private int elapsedFrames = 0;
  /**
   * Set by the fire key for the current spin and cleared when the result arrives. While it is
   * false, the tip panel is drawn and a new spin may start.
   */
  private boolean hasStarted = false;
    /**
     * Spins allowed per visit. remainingTries is set from it once, at construction, and is only
     * decremented after that.
     */
    private short maxTries = 1;
    private short remainingTries = maxTries;
  /**
   * True from the end of the countdown until all three reels have stopped. While it is set, update
   * calls stopReels every tick.
   */
  private boolean rolling = false;
  /**
   * Reel that stopReels is trying to halt. Lanes stop in the order 0, 1, 2.
   */
  private short currentLane = 0;
  /**
   * Ticks left before stopReels starts looking for a stop slot on the current lane. It is reloaded
   * with 10..19 after each lane stops.
   */
  private int delayTicks = 0;
  private boolean resultReady = false;
    /**
     * Lower edge of the reel window. Together with laneSpacing, the stop band covers y from 132 up
     * to 178.
     */
    private int trackBottom = 178;
    /**
     * Vertical distance between neighbouring reel slots, which is also the window height. A reel
     * of n slots wraps by n times 46.
     */
    private int laneSpacing = 46;
  /**
   * Symbol each lane stopped on, or -1 while that lane is still undecided; randomizeLanes resets
   * all three.
   */
  private int[] laneResults = {-1, -1, -1};
  /**
   * Ticks of free spinning after the fire key before stopping begins.
   */
  private int countdown = 0;
    private final String[] awardNames = {"award0", "award1", "award2", "award3", "award4", "award5", "award6", "award7", "award8", "award9", "award10", "nothing"};
  /**
   * A 0..99 draw, made again for each lane. Values up to 20 steer the lane towards symbol 11 and
   * higher values steer it away (see stopReels).
   */
  private int randomRoll = 0;
      private String scoreText = null;
    /**
     * Images loaded during mode 5 at fixed slideFrames steps. processSceneChange drops most of
     * them, and the null checks in mode 5 load them again.
     */
    private Image skyTile = null;
    private Image fieldTile = null;
    private Image skyBackdrop = null;
    private Image groundStrip = null;
    private Image symbolImage = null;
    private Image mapImage = null;
    private Image mapFrame = null;
    private Image playerImage = null;
    private Image magicImage = null;
    private Image viewerImage = null;
    private Image menuImage = null;
    private Image mapRing = null;
    private Image dialogImage = null;
    private Image dlmMenuImage = null;
    /**
     * Slot-machine images, loaded by loadTigerImages and dropped when mode 2 is left.
     */
    private Image tigerBase = null;
    private Image tigerTop = null;
    private Image tigerPattern = null;
    /**
     * Scoreboard images, loaded only when loading ends in mode 4 and dropped when the scoreboard
     * closes.
     */
    private Image scoreImage0 = null;
    private Image scoreImage1 = null;
    private Image scoreImage2 = null;
  /**
   * Portrait shown in mode 3: 0..6 is a single face, 7 and 8 are groups of three, and -1 shows
   * none.
   */
  private int selectedIndex = -1;
  /**
   * Left edges of the faces in headlist.png. Face i spans faceOffsets[i] to faceOffsets[i+1], so
   * face 2 is 144 - 95 = 49 pixels wide.
   */
  private int[] faceOffsets = {0, 54, 95, 144, 196, 242, 318, 370, 422, 474};
  /**
   * Horizontal anchor for portraits in mode 3. It is reset to screenWidth whenever the portrait
   * changes, which puts it on the right half.
   */
  private int focusX = screenWidth;
    private Image betterImage = null;
    private Image headListImage = null;
    private Image timeNumImage = null;
    private Image awardImage = null;
  /**
   * Team with the highest total on the final scoreboard. handleInput reads it to choose awardLevel
   * 7 (team 1) or 6.
   */
  private int topAwardIndex = -1;
    /**
     * Scene number for each competition stage. buildReels receives the entry minus 3, so stage 4
     * uses scene 8 and sport 5.
     */
    private final byte[] tigerSequence = {(byte) 3, (byte) 4, (byte) 5, (byte) 6, (byte) 8, (byte) 7};
    /**
     * For each sport, three groups of map coordinates: a small ring, a medium ring, then one or
     * more x, y pairs for large rings with faces. Draw adds 32 to each y for the map's offset.
     */
    private int[][][] archerPoints = {
        {{99, 163}, {100, 154}, {101, 130}},
        {{130, 59}, {118, 61}, {95, 63}},
        {{197, 81}, {180, 76}, {151, 71}},
        {{228, 100}, {215, 103}, {182, 100}},
        {{33, 92}, {37, 82}, {36, 57}},
        {{131, 124}, {123, 113}, {120, 82, 93, 92}}
    };
    private final byte[][] pieceOffsets = {
        {(byte) 0, (byte) 0, (byte) 14, (byte) 40, (byte) 4, (byte) 15},
        {(byte) 14, (byte) 0, (byte) 14, (byte) 25, (byte) 4, (byte) 0},
        {(byte) 0, (byte) 40, (byte) 14, (byte) 31, (byte) 4, (byte) 0},
        {(byte) 14, (byte) 25, (byte) 14, (byte) 50, (byte) 4, (byte) 0}
    };
    /**
     * Built by buildReels as [lane][slot] holding {symbol, y}. There are three lanes, all with the
     * same slot count.
     */
    private short[][][] reels = null;
    /**
     * Pixels each lane moves per tick. Positive values spin downwards, -2 is the short upward
     * settle after a snap, and 0 means stopped. allLanesDone treats three zeros as the end of a
     * spin.
     */
    private int[] laneSpeeds = {2, 5, 8};
    /**
     * For each spectator figure, two frames of {source x, width, x offset} in viewer.png. Draw
     * picks the triple at index frame times 3.
     */
    private short[][] spriteFrames = {
        {0, 29, 0, 29, 30, -1},
        {59, 28, 0, 87, 28, 0},
        {115, 32, 0, 147, 32, 2},
        {179, 29, 0, 208, 29, 1},
        {237, 44, 0, 281, 40, 3}
    };

   public MiniGameScreen(MainCanvas midlet) {
      this.midlet = midlet;
   }

   /**
    * Does nothing until mode 2 sets sceneChanged after the last try. It then swaps the menu scene
    * for pendingTarget, resets the canvas row cursor and drops image references. Clearing the flag
    * first keeps the swap from running twice.
    */
   public final void processSceneChange() {
      if (this.midlet.sceneChanged) {
         this.midlet.sceneChanged = false;
            this.midlet.releaseScene(MainCanvas.SCENE_MENU);
            this.midlet.createScene(this.pendingTarget);
            this.midlet.sceneIndex = this.pendingTarget;
         this.midlet.rowCursor = 0;
            // The loads in mode 5 run only for null fields, so clearing these makes the next
            // loading pass fetch them again.
            if (this.skyTile != null) {
                this.skyTile = null;
            }

            if (this.fieldTile != null) {
                this.fieldTile = null;
            }

            if (this.mapImage != null) {
                this.mapImage = null;
            }

            if (this.mapFrame != null) {
                this.mapFrame = null;
            }

            if (this.playerImage != null) {
                this.playerImage = null;
            }

            if (this.viewerImage != null) {
                this.viewerImage = null;
            }

            if (this.menuImage != null) {
                this.menuImage = null;
            }

            if (this.tigerBase != null) {
                this.tigerBase = null;
            }

            if (this.tigerTop != null) {
                this.tigerTop = null;
            }

            this.mapRing = null;
            this.betterImage = null;
            this.headListImage = null;
            this.timeNumImage = null;
            this.awardImage = null;
            this.dialogImage = null;
            this.dlmMenuImage = null;
            this.midlet.stopSound();
      }
   }

   /**
    * Sets frameInterval to 60 and starts the loading mode. Images and sprites used by the other
    * modes are created there, so every entry passes through mode 5 first.
    */
   public final void enter() {
      this.midlet.frameInterval = 60L;
      this.midlet.resultPanel.setState(0, 0);
      state = 5;
   }

   public final void update() {
      ++this.tickCount;
      switch (state) {
         case 0: 
      this.navMenu.update();
      // While the sprite is in state 0, it is told to hold its frame. In any other state, it is
      // sent back to state 0 once targetFrame reaches 6. Input is switched off on both paths, and
      // only the targetFrame check below switches it back on.
      if (this.navMenu.state == 0) {
         midlet.inputEnabled = false;
         this.navMenu.holdFrame = true;
      } else {
         midlet.inputEnabled = false;
         if (this.navMenu.targetFrame >= 6)
            this.navMenu.setState((short) 0, (byte) 2);
      }

      // the menu accepts input once the intro animation has run long enough
      if (this.navMenu.targetFrame >= 9) {
         readyToPlay = true;
         midlet.inputEnabled = true;
      }else
         readyToPlay = false;
      
            break;
         case 1: 
            // Mode 1 advances the dialog sprite and the ring-reveal timer, and also bumps the
            // canvas rowCursor.
            this.dialogSprite.update();
            this.midlet.rowCursor++;
            ++this.animTime;
            break;
         case 2:
            // Mode 2 counts ticks and, while a spin is running, moves every slot of every reel by
            // its lane's speed.
            ++this.stepCount;
            if (this.hasStarted || this.rolling) {
                ++this.elapsedFrames;

                // scroll every reel downwards and wrap the slots that left the window
                for (int lane = 0; lane < this.reels.length; ++lane) {
                    int slotCount = this.reels[lane].length;

                    for (int slot = 0; slot < this.reels[lane].length; ++slot) {
                        this.reels[lane][slot][1] += laneSpeeds[lane];
                        // 266 is the wrap threshold. Subtracting the reel height moves the slot
                        // back above the window while keeping the spacing. For example, with 6
                        // slots a slot at 268 goes to 268 - 276 = -8.
                        if (this.reels[lane][slot][1] >= 266) {
                            this.reels[lane][slot][1] -= this.laneSpacing * slotCount;
                        }
                    }
                }
            }

            // After the fire key, the reels spin freely until the countdown ends. Stopping then
            // begins with lane 0, after a delay of 10..19 ticks and with lane 0's speed redrawn as
            // 10..19.
            if (!this.rolling && this.countdown > 0) {
                --this.countdown;
                if (this.countdown == 0) {
                    this.rolling = true;
                    this.currentLane = 0;
                    this.delayTicks = Math.abs(this.midlet.random.nextInt() % 10) + 10;
                    laneSpeeds[this.currentLane] = Math.abs(this.midlet.random.nextInt() % 10) + 10;
                }
            }

            // stopReels leaves currentLane at 3 after the last lane halts, so allLanesDone must be
            // checked straight after it. Once that check is true, rolling is cleared and stopReels
            // is not called again.
            if (this.rolling) {
                this.stopReels();
                this.resultReady = this.allLanesDone();
                if (this.resultReady) {
                  // The result panel is sized from two small-font lines and sits 5 pixels above
                  // the bottom edge.
                  int lineHeight = MainCanvas.smallFont.getHeight() + 1;
                  int top = this.screenHeight - lineHeight * 2 - 5;
                  int panelWidth = this.screenWidth - 10;
                  int panelHeight = lineHeight * 2;
                  if (top + 5 + panelHeight > this.screenHeight) {
                     panelHeight = this.screenHeight - top - 5;
                  }

                  Dialog.setup(5, top, panelWidth, panelHeight, 255, 1, 6892032);
                  Dialog.setText(Localizer.get("tinger_exp"));

                        // Each lane's stop symbol is handed to the canvas as medalCounts[lane][0],
                        // with 1 in [lane][1], so medalCounts needs at least three rows.
                        for (int lane = 0; lane < laneResults.length; ++lane) {
                    this.midlet.medalCounts[lane][0] = this.laneResults[lane];
                    this.midlet.medalCounts[lane][1] = 1;
                  }

                  // Clearing hasStarted and rolling freezes the reels. Once remainingTries reaches
                  // 0, the next fire key leaves the machine.
                  this.elapsedFrames = 0;
                  this.hasStarted = false;
                  this.rolling = false;
                  this.resultReady = false;
                  --this.remainingTries;
               }
            }
            break;
         case 3:
         case 4:
      case 6:
      case 7:
         break;
         case 5:
            this.midlet.updateResultProgress();
            this.midlet.resultPanel.update();

            try {
               // Images load a few at a time on slideFrames 1, 3, 5 and 7. Each load is skipped
               // when its field is already set, so images that processSceneChange kept are reused.
               switch(this.midlet.slideFrames) {
                  case 1:
                     if (this.skyTile == null) {
                        this.skyTile = Image.createImage("/background0.png");
                     }

                     if (this.fieldTile == null) {
                        this.fieldTile = Image.createImage("/background1.png");
                     }

                            if (this.skyBackdrop == null) {
                                this.skyBackdrop = Image.createImage("/background2.png");
                            }

                            if (this.groundStrip == null) {
                                this.groundStrip = Image.createImage("/background3.png");
                            }
                     break;
                  case 3:
                     if (this.symbolImage == null) {
                        // Taken from the canvas rather than loaded, so the reels draw from the
                        // canvas's own image.
                        this.symbolImage = this.midlet.gamblingAwardImage;
                     }

                     if (this.mapImage == null) {
                        this.mapImage = Image.createImage("/map.png");
                     }

                     if (this.mapFrame == null) {
                        this.mapFrame = Image.createImage("/mapframe.png");
                     }

                     if (this.playerImage == null) {
                        this.playerImage = Image.createImage("/playerpic.png");
                     }

                            if (this.magicImage == null) {
                                this.magicImage = Image.createImage("/magicpic.png");
                            }
                     break;
                  case 5:
                     if (this.viewerImage == null) {
                        this.viewerImage = Image.createImage("/viewer.png");
                     }

                     if (this.menuImage == null) {
                        this.menuImage = Image.createImage("/menu.png");
                     }

                            if (this.mapRing == null) {
                                this.mapRing = Image.createImage("/mapring.png");
                            }

                            if (this.dialogImage == null) {
                                this.dialogImage = Image.createImage("/dlmdialog.png");
                            }
                     break;
                  case 7:
                            if (this.dlmMenuImage == null) {
                                this.dlmMenuImage = Image.createImage("/dlmmenu.png");
                            }

                            if (this.headListImage == null) {
                                this.headListImage = Image.createImage("/face/headlist.png");
                            }

                            if (this.betterImage == null) {
                                this.betterImage = Image.createImage("/better.png");
                            }
                     break;
                  default:
                     break;
               }
            } catch (Exception ex) {
               // A failed load is only printed and the field stays null.
               String message = "loadMenuRes() errors!".concat(String.valueOf(ex));
               System.out.println(message);
            }

            // At slideFrames 17, loading ends. The counters are reset, awardLevel is copied from
            // the saved unlockLevel, the dialog for the target mode is prepared and state becomes
            // menuResult. Modes 1 and 3 need their dialog here because, from the menu, handleInput
            // sets it when it enters them.
            if (this.midlet.slideFrames >= 17) {
               this.midlet.slideFrames = 0;
               this.midlet.pendingAction = -1;
               this.awardLevel = this.midlet.unlockLevel;
               if (this.midlet.menuResult == 1) {
                  this.animTime = 0;
                  // Picker layout: the text box starts right of the 75-pixel sprite column and one
                  // line below the sport name, under the map drawn at y 32.
                  Dialog.setup(75, 32 + this.mapImage.getHeight() + 4 + 4 + this.lineSpacing, this.screenWidth - 75 - 4, this.screenHeight - 64 - this.mapImage.getHeight() - 8 - this.lineSpacing, 255, 0, 0);
                  Dialog.setText(Localizer.get(this.midlet.helpKeys[this.subMenuOrder[this.subCursor]]));
               } else if (this.midlet.menuResult == 3) {
                  Dialog.setup(4, 32 + this.mapImage.getHeight() + 4 + 4, this.screenWidth - 8, this.screenHeight - 64 - this.mapImage.getHeight() - 8, 255, 0, 0);
                  Dialog.setText(Localizer.get("COMPT_DLG_" + this.awardLevel), false);
               }

               // menuResult picks the first mode after loading. Mode 4 also needs the team score
               // images, which are loaded below and dropped again when the scoreboard is left.
               state = this.midlet.menuResult;
               if (state == 4) {
                  try {
                     this.scoreImage0 = Image.createImage("/teamScore0.png");
                     this.scoreImage1 = Image.createImage("/teamScore1.png");
                     this.scoreImage2 = Image.createImage("/teamScore2.png");
                     if (this.timeNumImage == null) {
                        this.timeNumImage = Image.createImage("/archery/timenum.png");
                     }

                            if (this.awardImage == null) {
                                this.awardImage = Image.createImage("/scoreaward.png");
                            }
                  } catch (Exception ex) {
                     System.out.println("loadTeamRes():" + ex);
                  }
               }
            } else if (this.midlet.slideFrames >= 15) {
               // On each update while slideFrames is 15 or 16, sound 1 with variant -1 is started.
               this.midlet.soundId = (byte) 1;
               this.midlet.soundVariant = (byte) -1;
               this.midlet.playSound();
            } else if (this.midlet.slideFrames >= 8) {
               // While slideFrames is 8 to 14, pendingAction advances once per update. At 0 the
               // result panel moves to state 1, at 2 the sprites are built, and at 11 the panel
               // returns to state 0.
               if (++this.midlet.pendingAction == 0) {
                  this.midlet.resultPanel.setState(1, 0);
               } else if (this.midlet.pendingAction != 1) {
                  if (this.midlet.pendingAction == 2) {
                        // The sprites wrap dialogImage and dlmMenuImage from the slideFrames 5 and
                        // 7 loads, and modes 0 and 1 dereference both.
                        dialogSprite = new Sprite(dialogImage, "dlmdialog", (byte) -1);
                        navMenu = new Sprite(dlmMenuImage, "dlmmenu", (byte) -1);
                  } else if (this.midlet.pendingAction == 11) {
                     this.midlet.resultPanel.setState(0, 0);
                  }
               }
            }
            break;
         case 8:
            // Mode 8 only advances the canvas frameTick, which handleInput resets on each page
            // change.
            this.midlet.frameTick++;
      }

   }

   public final void draw(Graphics graphics) {
      switch(state) {
         case 0: {
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                // The backdrop is drawn first, then a row of sky tiles at y 80.
                graphics.drawImage(this.skyBackdrop, 0, 0, 20);
                int tileWidth = this.skyTile.getWidth();

            // The tile count rounds up and adds one. With 240 pixels of width and 64-pixel tiles,
            // for example, five tiles are drawn.
            for (int col = 0; col < (this.screenWidth + tileWidth - 1) / tileWidth + 1; ++col) {
                    graphics.drawImage(this.skyTile, col * tileWidth, 80, 20);
            }

            // Four rows of 22-pixel field tiles, 37 pixels apart from y 129; (width + 21) / 22
            // rounds the column count up.
            for (int row = 0; row < 4; ++row) {
                for (int col = 0; col < (this.screenWidth + 21) / 22; ++col) {
                        graphics.drawImage(this.fieldTile, col * 22, 129 + row * 37, 20);
            }
         }

        // spectators alternate between two frames
        int frame = this.tickCount % 12 / 6;

               for (int i = 0; i < this.drawOrder.length; ++i) {
                  byte figure = this.drawOrder[i];
                  int x = this.playerPositions[i][0] + 25;
                  int y = this.playerPositions[i][1] + 65;
                  // tickCount % 12 / 6 is 0 for six ticks and then 1 for six, which picks the
                  // triple. The clip is the frame's width from x plus its offset, 60 pixels high,
                  // and the sheet is shifted left by the source x. For example, figure 3, frame 1
                  // uses (208, 29, 1): the clip starts at x + 1 and is 29 wide, and the sheet is
                  // drawn at x + 1 - 208.
                  graphics.setClip(x + this.spriteFrames[figure][frame * 3 + 2], y, this.spriteFrames[figure][frame * 3 + 1], 60);
                  graphics.drawImage(this.viewerImage, x + this.spriteFrames[figure][frame * 3 + 2] - this.spriteFrames[figure][frame * 3], y, 20);
               }

         int centerX = this.screenWidth / 2;
         this.navMenu.draw(graphics, centerX, 240, false, false);
            // The visible strip is menu.png height / 8 + 7 pixels tall and centred 88 pixels above
            // y 240. The image is raised by menuRow strip heights so that menuRow picks the part
            // that shows, and anchor 17 centres it at centerX - 20.
            if (this.readyToPlay) {
               byte item = this.menuOrder[this.menuCursor];
               byte menuRow = this.menuIndexes[item];
               int rowHeight = (this.menuImage.getHeight() >> 3) + 7;
               int top = -88 - (rowHeight >> 1);
               graphics.setClip(0, top + 240, this.screenWidth, rowHeight);
               graphics.drawImage(this.menuImage, centerX - 20, top + 240 - rowHeight * menuRow, 17);
            }

         graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                // Anchor 36 (bottom, left) pins the ground strip to the bottom edge of the screen.
                graphics.drawImage(this.groundStrip, 0, this.screenHeight, 36);
            break;
         }
         case 1: {
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            graphics.setColor(0);
            graphics.setFont(MainCanvas.smallFont);
                int mapHeight = this.mapImage.getHeight();
         graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                graphics.drawImage(this.mapImage, 0, 32, 20);
            // The text box sits under the map and ends 32 pixels above the bottom edge, where the
            // dialog sprite is drawn.
            Dialog.drawBox(graphics, this.mapFrame, 0, 32 + mapHeight + 4, this.screenWidth, this.screenHeight - mapHeight - 4 - 64);
               // step = animTime / 3 reveals the rings in turn. Ticks 0..2 show the small ring,
               // 3..5 add the medium ring, and from tick 6 the large rings and faces appear.
               int step = this.animTime / 3;
               byte sport = this.subMenuOrder[this.subCursor];
               if (step >= 0) {
                  int x = this.archerPoints[sport][0][0];
                  int y = this.archerPoints[sport][0][1] + 32;
                  // Each ring size is a different region of mapring.png, chosen by the clip size
                  // and the shift of the sheet: 11 by 9 here, then 20 by 15 and 41 by 35 below.
                  graphics.setClip(x, y, 11, 9);
                    graphics.drawImage(this.mapRing, x, y - 26, 20);
               }

               if (step > 0) {
                  int x = this.archerPoints[sport][1][0];
                  int y = this.archerPoints[sport][1][1] + 32;
                  graphics.setClip(x, y, 20, 15);
                    graphics.drawImage(this.mapRing, x - 11, y - 20, 20);
               }

               if (step >= 2) {
                  // The third group holds x, y pairs, one large ring per pair; sport 5 has two.
                  for (int i = 0; i < this.archerPoints[sport][2].length; i += 2) {
                     int x = this.archerPoints[sport][2][i];
                     int y = this.archerPoints[sport][2][i + 1] + 32;
                     graphics.setClip(x, y, 41, 35);
                        graphics.drawImage(this.mapRing, x - 31, y, 20);
                  }

                  for (int i = 0; i < this.archerPoints[sport][2].length; i += 2) {
                     int x = this.archerPoints[sport][2][i] + 6;
                     int y = this.archerPoints[sport][2][i + 1] + 4 + 32;
                     // Face column for pair i / 2, taken from frameIndexes; playerpic.png is cut
                     // into 28-pixel columns.
                     byte face = this.frameIndexes[sport][i / 2];
                     graphics.setClip(x, y, 28, 27);
                        graphics.drawImage(this.playerImage, x - face * 28, y, 20);
                  }
               }

            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.setColor(0);
                graphics.setFont(MainCanvas.smallFont);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
               // The sport name is centred (anchor 17) in the area right of the 70-pixel sprite
               // column, just under the map.
               this.scoreText = new StringBuffer().append(this.sportNames[sport]).toString();
               graphics.drawString(this.scoreText, (this.screenWidth + 70) >> 1, 32 + mapHeight + 4 + 4, 17);
                Dialog.drawText(graphics, false, null);
                this.dialogSprite.draw(graphics, 30, this.screenHeight - 32 - 2, false, false);
                this.midlet.drawBlinkingBack(graphics, false);
            break;
         }
         case 2: {
                paintSlotMachine(graphics);
            // The result panel is drawn only once all lanes have speed 0, which is the situation
            // after a spin ends. The starting speeds 2, 5 and 8 keep it hidden before the first
            // spin.
            if (this.allLanesDone()) {
                    int lineHeight = MainCanvas.smallFont.getHeight() + 1;
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    int top = this.screenHeight - lineHeight * 2 - 10;
               int panelWidth = this.screenWidth;
                    int panelHeight = lineHeight * 2 + 10;
                    if (top + panelHeight > this.screenHeight) {
                        panelHeight = this.screenHeight - top;
                    }

                    Dialog.drawBox(graphics, this.mapFrame, 0, top, panelWidth, panelHeight);
                    Dialog.drawText(graphics, false, null);
            }
            break;
         }
         case 3: {
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                graphics.drawImage(this.mapImage, 0, 32, 20);
               int index = -1;
                // The dialog's current title picks the portrait. A null title keeps the last one,
                // and an unmatched title gives -1, which paintAward skips.
                String name = Dialog.getTitle();
            // map the speaking character to its portrait index
            if (name != null) {
                    if (name.equals("Doraemon")) {
                       index = 0;
                    } else if (name.equals("Nobita")) {
                       index = 1;
                    } else if (name.equals("Shizuka")) {
                       index = 2;
                    } else if (name.equals("Dorami")) {
                       index = 3;
                    } else if (name.equals("Suneo")) {
                       index = 4;
                    } else if (name.equals("Gian")) {
                       index = 5;
                    } else if (name.equals("Robo-Clay")) {
                       index = 6;
                    } else if (name.equals("everybody 3:1")) {
                       index = 7;
                    } else if (name.equals("everybody 3:2")) {
                       index = 8;
                    }
            } else {
               index = this.selectedIndex;
            }

           // A new portrait resets focusX to screenWidth, which lies on the right half, so the
           // face is drawn right-aligned to the screen edge.
           if (this.selectedIndex != index) {
              this.selectedIndex = index;
              this.focusX = this.screenWidth;
           }

                // Indexes up to 6 draw one face. Indexes 7 and 8 draw three faces offset by up to
                // 60 pixels, with the offsets reversed when focusX is on the left half.
                if (this.selectedIndex < 7) {
                    paintAward(graphics, this.selectedIndex, this.focusX, 32 + this.mapImage.getHeight());
           } else {
              if (this.selectedIndex == 7) {
                 if (this.focusX < this.screenWidth >> 1) {
                        paintAward(graphics, 2, this.focusX + 60, 32 + this.mapImage.getHeight());
                        paintAward(graphics, 1, this.focusX + 40, 32 + this.mapImage.getHeight());
                        paintAward(graphics, 0, this.focusX, 32 + this.mapImage.getHeight());
                    } else {
                        paintAward(graphics, 2, this.focusX - 60, 32 + this.mapImage.getHeight());
                        paintAward(graphics, 1, this.focusX - 40, 32 + this.mapImage.getHeight());
                        paintAward(graphics, 0, this.focusX, 32 + this.mapImage.getHeight());
                    }
              }

              if (this.selectedIndex == 8) {
                 if (this.focusX < this.screenWidth >> 1) {
                        paintAward(graphics, 3, this.focusX + 60, 32 + this.mapImage.getHeight());
                        paintAward(graphics, 4, this.focusX + 40, 32 + this.mapImage.getHeight());
                        paintAward(graphics, 5, this.focusX - 20, 32 + this.mapImage.getHeight());
                    } else {
                        paintAward(graphics, 3, this.focusX - 60, 32 + this.mapImage.getHeight());
                        paintAward(graphics, 4, this.focusX - 40, 32 + this.mapImage.getHeight());
                        paintAward(graphics, 5, this.focusX + 20, 32 + this.mapImage.getHeight());
                    }
              }
            }

                // Same text box, under the map, as the competition dialog opened from the menu.
                Dialog.drawBox(graphics, this.mapFrame, 0, 32 + this.mapImage.getHeight() + 4, this.screenWidth, this.screenHeight - 64 - this.mapImage.getHeight() - 4);
            // Single portraits use the dialog's own panel. Group portraits show better.png 30
            // pixels from the edge on the same half as focusX.
            if (this.selectedIndex < 7) {
                    Dialog.drawPanel(graphics, false, false);
            } else if (this.selectedIndex == 8 || this.selectedIndex == 7) {
               graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    if (this.focusX < this.screenWidth >> 1) {
                        graphics.drawImage(this.betterImage, 30, 32 + this.mapImage.getHeight() + 20, 20);
                    } else {
                        graphics.drawImage(this.betterImage, this.screenWidth - 30 - this.betterImage.getWidth(), 32 + this.mapImage.getHeight() + 20, 20);
                    }
            }

            // tickCount / 6 % 2 shows the back label for six ticks and hides it for the next six.
            if (this.tickCount / 6 % 2 == 0) {
                    this.midlet.drawBlinkingBack(graphics, false);
            }
            break;
         }
         case 4:
                this.paintScoreboard(graphics);
            break;
         case 5:
                this.midlet.drawResultProgress(graphics);
            break;
         case 6:
            // Help and about share one layout: a white page, a two-pixel frame and a scrolling
            // dialog panel.
            graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            graphics.setColor(925820);
                graphics.drawRect(0, 0, this.screenWidth - 1, this.screenHeight - 1);
                graphics.drawRect(1, 1, this.screenWidth - 3, this.screenHeight - 3);
                Dialog.drawPanel(graphics, false, true);
                this.midlet.drawBlinkingBack(graphics, false);
            break;
         case 7:
            graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            graphics.setColor(925820);
                graphics.drawRect(0, 0, this.screenWidth - 1, this.screenHeight - 1);
                graphics.drawRect(1, 1, this.screenWidth - 3, this.screenHeight - 3);
                Dialog.drawPanel(graphics, false, true);
                this.midlet.drawBlinkingBack(graphics, false);
            break;
         case 8:
               // Mode 8 hands drawing to the canvas with the current page.
               this.midlet.drawHiscore(graphics, this.pageIndex);
      }
   }

   /**
    * Empty; all key handling goes through handleInput.
    */
   public final void onAction(int keyCode) {
   }

   /**
    * Acts on the key code the canvas stored in keyCode, according to the current mode. Most
    * branches return straight after switching state.
    */
   public final void handleInput() {
      switch(state) {
         case 0: 
            // In mode 0, -3 or '4' moves the cursor back and -4 or '6' moves it forward, both
            // wrapping over six items and restarting the menu sprite, so input pauses until it has
            // run again. Fire or '5' runs the highlighted item, unless the key is a soft key.
            if (this.midlet.keyCode != -3 && this.midlet.keyCode != '4') {
               if (this.midlet.keyCode != -4 && this.midlet.keyCode != '6') {
                  if (this.midlet.keyCode != MainCanvas.KEY_SOFT1 && this.midlet.keyCode != MainCanvas.KEY_SOFT2 && (this.midlet.keyCode == MainCanvas.KEY_FIRE || this.midlet.keyCode == '5')) {
                     byte item = this.menuOrder[this.menuCursor];
                     switch(item) {
                        case 0: 
                           // Competition: the saved unlockLevel becomes the stage, and that
                           // stage's dialog opens in mode 3. Confirming the dialog at its end
                           // launches the stage's slot machine.
                           this.midlet.competitionMode = true;
                           this.awardLevel = this.midlet.unlockLevel;
                           // a finished tournament starts over with cleared medals
                           if (this.awardLevel > 5) {
                              this.awardLevel = 0;

                              for (int i = 0; i < this.midlet.medalGrid.length; ++i) {
                                 for (int j = 0; j < this.midlet.medalGrid[i].length; ++j) {
                                    this.midlet.medalGrid[i][j] = 0;
                                 }
                              }

                              this.midlet.saveMedals("gameRecord");
                              this.midlet.unlockLevel = 0;
                              this.midlet.saveUnlockLevel("gameRecord");
                           }

                            Dialog.setup(4, 32 + this.mapImage.getHeight() + 4 + 4, this.screenWidth - 8, this.screenHeight - 64 - this.mapImage.getHeight() - 8, 255, 0, 0);
                           Dialog.setText(Localizer.get("COMPT_DLG_" + this.awardLevel), false);
                           state = 3;
                           return;
                        case 1: 
                           // Free play opens the sport picker with the ring animation restarted
                           // and the help text for the current sport.
                           this.midlet.competitionMode = false;
                           this.animTime = 0;
                            Dialog.setup(75, 32 + this.mapImage.getHeight() + 4 + 4 + this.lineSpacing, this.screenWidth - 75 - 4, this.screenHeight - 64 - this.mapImage.getHeight() - 8 - this.lineSpacing, 255, 0, 0);
                           Dialog.setText(Localizer.get(this.midlet.helpKeys[this.subMenuOrder[this.subCursor]]));
                           state = 1;
                           return;
                        case 2: 
                           if (this.midlet.keyCode == '5' || this.midlet.keyCode == MainCanvas.KEY_FIRE) {
                              // Score pages start from a reset frameTick with scrollReset set;
                              // later page changes clear scrollReset.
                              this.midlet.frameTick = 0;
                              this.midlet.scrollReset = true;
                              state = 8;
                              return;
                           }
                           break;
                        case 3: 
                            // Help uses a box that nearly fills the screen; the about box below
                            // starts at y 95.
                            Dialog.setup(10, 5, this.screenWidth - 20, this.screenHeight - 10, 255, 1, 925820);
                           Dialog.setText(Localizer.get("help"), true);
                           state = 6;
                           return;
                        case 4: 
                            Dialog.setup(10, 95, this.screenWidth - 20, this.screenHeight - 100, 255, 1, 925820);
                           Dialog.setText(Localizer.get("about"), true);
                           state = 7;
                           return;
                        case 5: 
                            // Exit goes through the canvas, and state is left unchanged here.
                            this.midlet.exitGame();
            }
         }
      } else {
      ++this.menuCursor;
            if (this.menuCursor > menuOrder.length - 1) {
                this.menuCursor = 0;
            }

      this.navMenu.setState((short)1, (byte)0);
      }
      } else {
         --this.menuCursor;
         if (this.menuCursor < 0) {
            this.menuCursor = (byte)(this.menuOrder.length - 1);
         }

         this.navMenu.setState((short)1, (byte)0);
   }

            break;
         case 1: 
            // In mode 1, left and right change the sport, restart the reveal and replace the help
            // text, and SOFT2 returns to the menu. Fire starts the slot machine for the sport.
            if (this.midlet.keyCode != -3 && this.midlet.keyCode != '4') {
               if (this.midlet.keyCode != -4 && this.midlet.keyCode != '6') {
                  if (this.midlet.keyCode != MainCanvas.KEY_FIRE && this.midlet.keyCode != '5') {
                     if (this.midlet.keyCode == MainCanvas.KEY_SOFT2) {
                         state = 0;
                     }
                     break;
            }

                  byte sport = this.subMenuOrder[this.subCursor];
                  // Every entry of subMenuOrder is in 0..5, so each sport takes the same path and
                  // the default case is not reached from it.
                  switch(sport) {
                     case 0: 
                     case 1: 
                     case 2: 
                     case 3: 
                     case 4: 
                     case 5:
                           this.pendingTarget = (byte)(3 + sport);
                           // The reels and slot images must exist before state becomes 2, because
                           // update and draw use them every tick.
                           buildReels(sport);
                           int lineHeight = MainCanvas.smallFont.getHeight() + 1;
                           int top = this.screenHeight - lineHeight * 2 - 5;
                           int panelWidth = this.screenWidth - 10;
                           int panelHeight = lineHeight * 2;
                           if (top + 5 + panelHeight > this.screenHeight) {
                              panelHeight = this.screenHeight - top - 5;
                           }

                           Dialog.setup(5, top, panelWidth, panelHeight, 255, 1, 6892032);
                           Dialog.setText(Localizer.get("tinger_tip"));
                           loadTigerImages();
                           state = 2;
                           return;
                     default: 
                        break;
                  }
                  return;
               }

               this.animTime = 0;
               ++this.subCursor;
               if (this.subCursor > subMenuOrder.length - 1) {
                  this.subCursor = 0;
               }

                Dialog.setup(75, 32 + this.mapImage.getHeight() + 4 + 4 + this.lineSpacing, this.screenWidth - 75 - 4, this.screenHeight - 64 - this.mapImage.getHeight() - 8 - this.lineSpacing, 255, 0, 0);
               Dialog.setText(Localizer.get(this.midlet.helpKeys[this.subMenuOrder[this.subCursor]]));
               break;
            }

            this.animTime = 0;
            --this.subCursor;
            if (this.subCursor < 0) {
               this.subCursor = (byte)(this.subMenuOrder.length - 1);
            }

            Dialog.setup(75, 32 + this.mapImage.getHeight() + 4 + 4 + this.lineSpacing, this.screenWidth - 75 - 4, this.screenHeight - 64 - this.mapImage.getHeight() - 8 - this.lineSpacing, 255, 0, 0);
            Dialog.setText(Localizer.get(this.midlet.helpKeys[this.subMenuOrder[this.subCursor]]));
            break;
         case 2: 
            // In mode 2, fire or '5' starts a spin if tries remain and none is running; presses
            // during a spin are ignored. With no tries left, it drops the slot images and raises
            // sceneChanged so processSceneChange switches scenes.
            if (this.midlet.keyCode != MainCanvas.KEY_FIRE && this.midlet.keyCode != '5') {
               break;
            }

            if (this.remainingTries > 0) {
               if (!this.hasStarted) {
                  this.hasStarted = true;
                  this.rolling = false;
                  this.randomizeLanes();
                  // 20 ticks of free spinning at 15..24 pixels per tick, before lane 0 starts
                  // stopping.
                  this.countdown = 20;
                  return;
               }
            } else {
               this.tigerBase = null;
               this.tigerTop = null;
               this.tigerPattern = null;
               this.midlet.sceneChanged = true;
            }

            return;
         case 3: 
            // In mode 3, fire, '5', down or '8' pages the dialog until its end. At the end, stages
            // 0..5 start that stage's slot machine, while stages 6 and 7 return to the main menu.
            if (this.midlet.keyCode == MainCanvas.KEY_FIRE || this.midlet.keyCode == '5' || this.midlet.keyCode == MainCanvas.KEY_DOWN || this.midlet.keyCode == '8') {
               if (Dialog.isAtEnd()) {
                  if (this.awardLevel < 6) {
                     // For example, awardLevel 2 gives scene 5 and reels for sport 2.
                     this.pendingTarget = this.tigerSequence[this.awardLevel];
                     buildReels((byte)(this.pendingTarget - 3));
                     int lineHeight = MainCanvas.smallFont.getHeight() + 1;
                     int top = this.screenHeight - lineHeight * 2 - 5;
                     int panelWidth = this.screenWidth - 10;
                     int panelHeight = lineHeight * 2;
                     if (top + 5 + panelHeight > this.screenHeight) {
                        panelHeight = this.screenHeight - top - 5;
                     }

                    Dialog.setup(5, top, panelWidth, panelHeight, 255, 1, 6892032);
                     Dialog.setText(Localizer.get("tinger_tip"));
                     loadTigerImages();
                     state = 2;
                     return;
                  }

                  state = 0;
                  return;
               }

               Dialog.scroll(1);
                return;
            }

            if (this.midlet.keyCode == MainCanvas.KEY_SOFT2) {
               state = 0;
                return;
            }
            break;
         case 4: 
            // In mode 4, fire or '5' closes the scoreboard. Stage 5 ends as 7 if topAwardIndex,
            // set when paintScoreboard last drew, is team 1, and as 6 otherwise; earlier stages
            // just advance. The new stage is saved as unlockLevel before the next dialog opens.
            if (this.midlet.keyCode == '5' || this.midlet.keyCode == MainCanvas.KEY_FIRE) {
                if (this.awardLevel == 5) {
               if (this.topAwardIndex == 1) {
                  this.awardLevel = 7;
                        } else {
                  this.awardLevel = 6;
               }
            } else {
               ++this.awardLevel;
            }

               this.midlet.unlockLevel = this.awardLevel;
               this.midlet.saveUnlockLevel("gameRecord");
                Dialog.setup(4, 32 + this.mapImage.getHeight() + 4 + 4, this.screenWidth - 8, this.screenHeight - 64 - this.mapImage.getHeight() - 8, 255, 0, 0);
               Dialog.setText(Localizer.get("COMPT_DLG_" + this.awardLevel), false);
               // The score images are reloaded by the next loading pass that ends in mode 4.
               this.scoreImage0 = null;
               this.scoreImage1 = null;
               this.scoreImage2 = null;
               this.timeNumImage = null;
               this.awardImage = null;
               state = 3;
               return;
            }
            break;
         case 5: 
         default:
            break;
         case 6:
         case 7:
            // In modes 6 and 7, up or '2' scrolls back, down or '8' scrolls forward until the end,
            // and SOFT2 returns to the menu.
            if (this.midlet.keyCode != MainCanvas.KEY_UP && this.midlet.keyCode != '2') {
               if (this.midlet.keyCode != MainCanvas.KEY_DOWN && this.midlet.keyCode != '8') {
                  if (this.midlet.keyCode == MainCanvas.KEY_SOFT2) {
                     state = 0;
                     return;                                        
                  }
                  break;
               }

               if (!Dialog.isAtEnd()) {
                  Dialog.scroll(1);
                  return;
               }
            } else {
               Dialog.scroll(-1);
               return;
            }
            break;
         case 8:
            // In mode 8, left and right flip through pages 0..5 with wrap-around, resetting
            // frameTick and clearing scrollReset each time; SOFT2 returns to the menu.
            if (this.midlet.keyCode != -3 && this.midlet.keyCode != '4') {
               if (this.midlet.keyCode != -4 && this.midlet.keyCode != '6') {
                  if (this.midlet.keyCode == MainCanvas.KEY_SOFT2) {
                     state = 0;
                  }
                  break;
               }

               if (++this.pageIndex >= 6) {
                  this.pageIndex = 0;
               }

               this.midlet.frameTick = 0;
               this.midlet.scrollReset = false;
               return;
            }

            if (--this.pageIndex < 0) {
               this.pageIndex = 5;
            }

            this.midlet.frameTick = 0;
            this.midlet.scrollReset = false;
            return;
      }

   }

    /**
     * Creates three shuffled reels for a sport, which must be 0..5. Slots take the sport's symbols
     * in order and are stacked upwards 46 pixels apart from y 178. For example, sport 4 has three
     * symbols, giving six slots at y 178, 132, 86, 40, -6 and -52 that wrap by 276.
     */
    private void buildReels(byte sport) {
        int symbolCount = reelSymbols[sport].length;
      int slotCount;
        // Doubling the short sets gives every reel at least four slots.
        if (symbolCount < 4) {
            slotCount = symbolCount * 2;
      } else {
         slotCount = symbolCount;
      }

        this.reels = new short[3][slotCount][2];

      for (int lane = 0; lane < this.reels.length; ++lane) {
         for (int slot = 0; slot < slotCount; ++slot) {
            this.reels[lane][slot][0] = reelSymbols[sport][slot % symbolCount];
                this.reels[lane][slot][1] = (short) (this.trackBottom - this.laneSpacing * slot);
         }

         // shuffle the symbols of this reel
         int slot = slotCount;
         while (--slot >= 0) {
            // Each slot, from last to first, swaps its symbol with a random slot; only the symbols
            // move, and the positions stay in order. Math.abs of nextInt % slotCount keeps the
            // index within 0..slotCount-1.
            byte other = (byte)Math.abs(this.midlet.random.nextInt() % slotCount);
            short symbol = this.reels[lane][slot][0];
            this.reels[lane][slot][0] = this.reels[lane][other][0];
            this.reels[lane][other][0] = symbol;
         }
      }

   }

   /**
    * Draws the medal table: four 52-pixel team columns from x 32, a 31-pixel header band, seven
    * icon rows, medal counts up to the current stage, and the totals. From stage 5 it also sets
    * topAwardIndex and marks the leading team.
    */
   private void paintScoreboard(Graphics graphics) {
      int width = this.screenWidth;
      int height = this.screenHeight;
      graphics.setClip(0, 0, width, height);
      graphics.setColor(5941197);
      graphics.fillRect(0, 0, width, height);
      graphics.drawImage(this.scoreImage0, width >> 1, 10, 17);
      graphics.setColor(16302288);
      graphics.fillRect(32, 51, 52, height - 51);
      graphics.setColor(16579747);
      graphics.fillRect(84, 51, 52, height - 51);
      graphics.setColor(14211288);
      graphics.fillRect(136, 51, 52, height - 51);
      graphics.setColor(13496157);
      graphics.fillRect(188, 51, 52, height - 51);
      graphics.setColor(28912);
      graphics.fillRect(0, 51, width, 31);
      graphics.fillRect(0, 51, 30, height - 51);
      graphics.setColor(4201728);

      // Row separators are drawn every 31 pixels from y 51, matching the icon row height.
      for (int row = 0; row < 8; ++row) {
         graphics.fillRect(0, 51 + row * 31, width, 2);
      }

      graphics.fillRect(30, 51, 2, height - 51);
      int iconWidth = this.scoreImage1.getWidth();
      // scoreImage1 holds seven icons stacked vertically. Each row clips one icon and shifts the
      // sheet up by row icon heights.
      int iconHeight = this.scoreImage1.getHeight() / 7;
      int iconX = 15 - (iconWidth >> 1);
      // The shift binds after the subtraction, so the icon is centred in its 31-pixel row. For
      // example, iconHeight 21 gives an offset of 5 and iconY 56.
      int iconY = 51 + (31 - iconHeight >> 1);

      for (int row = 0; row < 7; ++row) {
         graphics.setClip(iconX, iconY + row * 31, iconWidth, iconHeight);
         graphics.drawImage(this.scoreImage1, iconX, iconY + row * 31 - row * iconHeight, 20);
      }

      // tableTop works back to 51, and 217 is seven rows of 31. scoreImage2 is therefore centred
      // in the space below the icon rows, raised by half an icon height.
      int tableTop = (iconY - (31 - iconHeight >> 1));
      graphics.setClip(0, 0, width, height);
      graphics.drawImage(this.scoreImage2, 15, height - (height - (tableTop + 217) >> 1) - (iconHeight >> 1), 17);
      graphics.setClip(45, 55, 27, 24);
      graphics.drawImage(this.magicImage, 45, 55, 20);
      graphics.setClip(96, 55, 28, 27);
      graphics.drawImage(this.playerImage, 96, 55, 20);
      graphics.setClip(149, 55, 27, 24);
      graphics.drawImage(this.magicImage, 122, 55, 20);
      graphics.setClip(201, 55, 27, 24);
      graphics.drawImage(this.magicImage, 147, 55, 20);

      // Only rows up to awardLevel are shown, so stages not yet played stay blank, and zero counts
      // are skipped. timeNumImage is read as 12 glyphs of equal width.
      for (int row = 0; row < this.midlet.medalGrid.length && row <= this.awardLevel; ++row) {
         for (int team = 0; team < this.midlet.medalGrid[0].length; ++team) {
            if (this.midlet.medalGrid[row][team] > 0) {
               MainCanvas.drawPaddedNumber(graphics, 58 + team * 53, 97 + row * 29, this.midlet.medalGrid[row][team], this.timeNumImage, 12, 1, this.timeNumImage.getWidth() / 12, 0);
            }
         }
      }

      // Totals are summed into bytes, so a column total above 127 wraps. The array has room for
      // four teams.
      byte[] totals = new byte[]{0, 0, 0, 0};

      for (int team = 0; team < this.midlet.medalGrid[0].length; ++team) {
         for (int row = 0; row < this.midlet.medalGrid.length; ++row) {
            totals[team] = (byte)(totals[team] + this.midlet.medalGrid[row][team]);
         }

         MainCanvas.drawPaddedNumber(graphics, 58 + team * 53, 286, totals[team], this.timeNumImage, 12, 1, this.timeNumImage.getWidth() / 12, 0);
      }

      // The leader search starts from team 1, and a team replaces the leader only with a strictly
      // larger total. Ties therefore go to team 1, or else to the lower index reached first.
      // Anchor 3 centres the award image on that column at y 184.
      if (this.awardLevel >= 5) {
         this.topAwardIndex = 1;

         for (int team = 0; team < this.midlet.medalGrid[0].length; ++team) {
            if (totals[team] > totals[this.topAwardIndex]) {
               this.topAwardIndex = team;
            }
         }

            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         graphics.drawImage(this.awardImage, 58 + this.topAwardIndex * 53, 184, 3);
      }

   }

   /**
    * Draws one face from headlist.png, standing on bottom. On the left half, x is the face's left
    * edge; on the right half, x is its right edge. A missing image or a negative index draws
    * nothing.
    */
   private void paintAward(Graphics graphics, int index, int x, int bottom) {
      if (this.headListImage == null) {
         return;
      } else if (index < 0) {
         return;
      } else {
        if (index < this.faceOffsets.length) {
           // The width comes from the next offset. For example, index 0 is 54 pixels wide and
           // index 6 is 370 - 318 = 52.
           int faceWidth = this.faceOffsets[index + 1] - this.faceOffsets[index];
                int faceHeight = this.headListImage.getHeight();
            int y = bottom - faceHeight;
            // faces on the left half are drawn mirrored
            if (x < this.screenWidth >> 1) {
               graphics.setClip(x, y, faceWidth, faceHeight);
              int sourceX = this.faceOffsets[index];
                  graphics.drawRegion(this.headListImage, sourceX, 0, faceWidth, faceHeight, 2, x, y, 20);
           } else {
              int left = x - faceWidth;
                    graphics.setClip(left, y, faceWidth, faceHeight);
                    // The sheet is shifted left by the face's offset so only that face falls
                    // inside the clip.
                    graphics.drawImage(this.headListImage, left - this.faceOffsets[index], y, 20);
           }
        }

      }
   }

  /**
   * Paints a tiled tiger4.png background, tiger0.png as the reel bed, each lane's visible slots,
   * and tiger1.png over them. Until a spin starts it also paints the tip panel. loadTigerImages
   * and buildReels must have run first, since all of these are used unchecked.
   */
  private void paintSlotMachine(Graphics graphics) {
    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    int width = this.tigerPattern.getWidth();
        int height = this.tigerPattern.getHeight();

        // Column and row counts round up to cover the screen. Odd rows draw the tile mirrored
        // (transform 2), anchored at its right edge (24), with the columns placed in reverse
        // order.
        for (int col = 0; col < (this.screenWidth + width - 1) / width; ++col) {
            for (int row = 0; row < (this.screenHeight + height - 1) / height; ++row) {
                if (row % 2 == 0) {
                    graphics.drawImage(this.tigerPattern, col * width, row * height, 20);
                } else {
                    graphics.drawRegion(this.tigerPattern, 0, 0, width, height, 2, ((this.screenWidth + width - 1) / width - col) * width, row * height, 24);
                }
            }
        }

        graphics.drawImage(this.tigerBase, 49, 130, 20);

        for (int lane = 0; lane < this.reels.length; ++lane) {
            // Lanes sit at x 19, 67 and 115, and their symbol cells start 32 pixels further right,
            // at 51, 99 and 147.
            int laneX = 19 + lane * 48;

            for (int slot = 0; slot < this.reels[lane].length; ++slot) {
                short y = this.reels[lane][slot][1];
                // For each slot, the clip is reset to the 142 by 46 reel window and then narrowed
                // to the slot's 41 by 38 cell, so no symbol draws outside the window.
                graphics.setClip(49, 130, 142, 46);
          graphics.clipRect(laneX + 32, y, 41, 38);
                // Only slots overlapping the band from 132 to 178 are drawn. The symbol strip is
                // shifted by the symbol value times 41 to bring that symbol into the cell.
                if (y <= this.trackBottom && y + 41 >= this.trackBottom - this.laneSpacing) {
              graphics.drawImage(this.symbolImage, laneX + 32 - this.reels[lane][slot][0] * 41, y, 20);
                }
            }
        }

    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    graphics.drawImage(this.tigerTop, 41, 101, 20);
    if (!this.hasStarted) {
      int lineHeight = MainCanvas.smallFont.getHeight() + 1;
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      int top = this.screenHeight - lineHeight * 2 - 10;
      int panelWidth = this.screenWidth;
            int panelHeight = lineHeight * 2 + 10;
            if (top + panelHeight > this.screenHeight) {
                panelHeight = this.screenHeight - top;
            }

            Dialog.drawBox(graphics, this.mapFrame, 0, top, panelWidth, panelHeight);
            Dialog.drawText(graphics, false, null);
    }

  }

   /**
    * Starts a spin. Each lane gets 15..24 pixels per tick and an undecided result, and a fresh
    * 0..99 roll sets lane 0's stop rule.
    */
   private void randomizeLanes() {
      for (int lane = 0; lane < 3; ++lane) {
            laneSpeeds[lane] = Math.abs(this.midlet.random.nextInt() % 10) + 15;
            this.laneResults[lane] = -1;
      }

      this.randomRoll = Math.abs(this.midlet.random.nextInt() % 100);
   }

   /**
    * Called each tick while rolling, for the lane in currentLane only. After delayTicks runs out,
    * it takes the first slot in the window and, if that slot's symbol fits the roll, snaps the
    * reel so the slot sits at 142 and reverses it at 2 pixels per tick. The symbol is recorded
    * once the slot lands exactly on a 46-pixel step.
    */
   private void stopReels() {
      if (this.delayTicks > 0) {
         --this.delayTicks;
      }

      if (this.delayTicks == 0) {
         short stopY = 0;
         int stopSlot = -1;

         // pick the slot inside the window that the current reel should stop on
         for (int slot = 0; slot < this.reels[this.currentLane].length; ++slot) {
            if (this.reels[this.currentLane][slot][1] >= this.trackBottom - this.laneSpacing && this.reels[this.currentLane][slot][1] < this.trackBottom) {
               // With a roll of 0..20, the lane should stop on symbol 11, but after two 11s it
               // must stop on anything else; with 21..99, it must avoid 11. Only the first slot in
               // the window is checked, so a slot that does not fit leaves stopSlot at -1 and the
               // reel spins on to try again next tick.
               if (this.currentLane < 0 || this.randomRoll <= 20) {
                  if (this.laneResults[0] == 11 && this.laneResults[1] == 11) {
                     if (this.reels[this.currentLane][slot][0] != 11) {
                        stopY = this.reels[this.currentLane][slot][1];
                        stopSlot = slot;
                     }
                  } else if (this.reels[this.currentLane][slot][0] == 11) {
                     stopY = this.reels[this.currentLane][slot][1];
                     stopSlot = slot;
                  }
               } else if (this.reels[this.currentLane][slot][0] != 11) {
                  stopY = this.reels[this.currentLane][slot][1];
                  stopSlot = slot;
               }
               break;
            }
         }

                // The snap happens only while the reel spins downwards and the chosen slot is at y
                // 132..151. Every slot moves by 142 - stopY: for example, stopY 140 moves all
                // slots down 2, and speed -2 then carries the slot up to 132 in five ticks. A
                // stopY of 0 means no slot was chosen, and it fails this test.
                if (laneSpeeds[this.currentLane] > 0 && stopY - this.trackBottom + this.laneSpacing < 20 && stopY - this.trackBottom + this.laneSpacing >= 0) {
            for (int slot = 0; slot < this.reels[this.currentLane].length; ++slot) {
               this.reels[this.currentLane][slot][1] -= stopY - this.trackBottom + this.laneSpacing - 10;
               // The wrap is applied again so the shift cannot leave a slot at or beyond 266.
               if (this.reels[this.currentLane][slot][1] >= 266) {
                  this.reels[this.currentLane][slot][1] -= this.laneSpacing * this.reels[this.currentLane].length;
               }
            }

                    laneSpeeds[this.currentLane] = -2;
         }

         // Java's % keeps the sign, so y 132 gives -46 % 46 = 0. Once aligned, the symbol is
         // recorded, the lane stops, and the next lane waits 10..19 ticks with a new roll.
         if (stopSlot >= 0 && (this.reels[this.currentLane][stopSlot][1] - this.trackBottom) % this.laneSpacing == 0) {
            this.laneResults[this.currentLane] = this.reels[this.currentLane][stopSlot][0];
                    laneSpeeds[this.currentLane] = 0;
            this.delayTicks = Math.abs(this.midlet.random.nextInt() % 10) + 10;
            this.randomRoll = Math.abs(this.midlet.random.nextInt() % 100);
            ++this.currentLane;
         }
      }

   }

   /**
    * True only when all three lanes have speed 0. The -2 settle speed and the starting speeds
    * count as still moving.
    */
   private boolean allLanesDone() {
        for (int lane = 0; lane < 3; ++lane) {
            if (laneSpeeds[lane] != 0) {
                return false;
            }
        }

        return true;
   }

   /**
    * Loads the three slot images only when they are missing; a failure is printed and leaves that
    * field null. It runs right before mode 2 is entered, and the images are dropped when mode 2 is
    * left.
    */
   private void loadTigerImages() {
      try {
         if (this.tigerBase == null) {
            this.tigerBase = Image.createImage("/tiger0.png");
         }

         if (this.tigerTop == null) {
            this.tigerTop = Image.createImage("/tiger1.png");
         }

         if (this.tigerPattern == null) {
            this.tigerPattern = Image.createImage("/tiger4.png");
         }
      } catch (Exception ex) {
         String message = "loadtigerres():".concat(String.valueOf(ex));
         System.out.println(message);
      }

   }
}
