/*
 * Runs a five-dive diving minigame as a Scene whose update, draw and handleInput all switch on one
 * static state byte. State 0 loads images in groups and builds the background while the canvas
 * slide plays. State 1 walks the diver to the edge, counts down, and has the player answer rows of
 * arrow keys during the fall. After the judge panel, state 3 replays the dive from recorded
 * timings and then the next dive starts; state 4 shows results after the fifth. States 2, 5 and 8
 * offer and apply award items, and the per-dive scores are summed into ratings[playerIndex] at the
 * end.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Distances, speeds and star positions use 8 fractional bits, so shifting right by 8 gives pixels.
 */
public final class DivingScreen implements Scene {
   private MainCanvas canvas = null;
   private Sprite diver = null;
   private Sprite hudSprite = null;
   /**
    * Spectator kinds, each a row index into animFrames, paired by position with viewerPositions.
    */
   private byte[] viewerKinds = new byte[]{(byte)4, (byte)2, (byte)3, (byte)0};
   /**
    * Spectator offsets: x is shifted right 35 when drawn and y is subtracted from 1435 - scrollY,
    * so a larger y sits higher.
    */
   private short[][] viewerPositions = new short[][]{{(short)20, (short)55}, {(short)65, (short)58}, {(short)100, (short)50}, {(short)135, (short)52}};
   private final int screenWidth;
   private final int screenHeight;
   /**
    * The diver starts at the right screen edge; diverX is this minus the walked distance.
    */
   private final int startX;
   /**
    * Pixels the camera has moved down the world, from 0 up to 1580 - screenHeight; world y 1580 is
    * the pool bottom.
    */
   private int scrollY;
   private byte subState = 0;
   /**
    * Static, so every instance shares it; its values pick the branches in update, draw and
    * handleInput.
    */
   private static byte state = 0;
   /**
    * State to resume when the award prompt, pause menu or score roll ends, through onAction or
    * state 8's timer.
    */
   private static byte returnState = 0;
   /**
    * Request to restart the dive; states 1 and 3 consume it on their next update by calling
    * resetRound.
    */
   private boolean needsRedraw;
   /**
    * Current dive, 0 to 4; picks the row layout in arrowThresholds and the slot in scores, and
    * reaching 5 ends the game.
    */
   private byte diveIndex;
   /**
    * Arrow rows as [row][arrow][field]: field 0 is 0 pending, 1 hit, 2 gone off the top; field 1
    * the direction 0 to 3; field 2 the screen y; field 3 is only set to 0.
    */
   private short[][][] targets;
   /**
    * One entry per finished row: the elapsed frame it was finished on and the scoreDelay used,
    * written in state 1 and replayed in state 3.
    */
   private int[][] scheduleTable;
   private byte scheduleIndex;
   /**
    * Index of the row being answered, -1 before rows begin and after the last row is done.
    */
   private byte targetColumn;
   private boolean roundOver;
   private boolean falling;
   private boolean judging;
   /**
    * True while the judge panel is still sliding toward the screen centre.
    */
   private boolean waitingForEntry;
   /**
    * Set once the fall is deep enough that arrow rows are no longer drawn.
    */
   private boolean scoreDone;
   /**
    * Set when the last row is finished, or when replay reaches entry 15; lets the diver go on to
    * animation 4.
    */
   private boolean complete;
   /**
    * True when the diver reached the water with every row answered; picks the pass or fail judge
    * animation and finish animation.
    */
   private boolean lastPassed;
   /**
    * True while the current row is still below y 208 and sliding up; input stays off meanwhile.
    */
   private boolean blocked;
   /**
    * Set by a wrong key on a single-arrow row; updateRound then holds input off for 9 frames.
    */
   private boolean penalty;
   /**
    * Set when judging has run its course; the next dive begins after the finish animation or a
    * fire press during replay.
    */
   private boolean pendingJudge;
   /**
    * Set by fire in state 3 to skip the rest of the replay.
    */
   private boolean keyReady;
   /**
    * True from takeoff until scoreDone; the star key opens the award menu only while it is set.
    */
   private boolean inAir;
   /**
    * Frames the diver holds animation 2 before the arrow rows start.
    */
   private int waitFrames;
   /**
    * Countdown from 36 after the walk ends; it reaching 0 starts the fall.
    */
   private int stage;
   private int frameCounter;
   private int elapsed;
   private int animFrame;
   /**
    * Frames the current row has waited at the y 208 line; large counts lower that row's points.
    */
   private int missCount;
   /**
    * Extra plays of the judge animation left before judging ends.
    */
   private int judgeRepeats;
   /**
    * Frames the diver animates after each row is released before it waits again.
    */
   private int scoreDelay;
   private int[] scores;
   /**
    * Totals for four competitors; index playerIndex is the player and enter sets the other three.
    */
   private int[] ratings;
   /**
    * Player total before state 8 adds a random swing to it.
    */
   private int baseScore;
   private byte completedDives;
   private byte playerIndex;
   /**
    * Localizer keys indexed by award id 0 to 11.
    */
   private final String[] awardTextKeys;
   /**
    * Walk speed in 1/256 px per frame.
    */
   private int approachSpeed;
   /**
    * Vertical speed in 1/256 px per frame; it starts negative so the diver first rises.
    */
   private int fallSpeed;
   /**
    * fallSpeed as it was before award 6 cut it, restored when the award expires.
    */
   private int savedFallSpeed;
   /**
    * Gravity added to fallSpeed each frame.
    */
   private int speedStep;
   private int approachDistance;
   private int fallDistance;
   private int diverX;
   private int diverY;
   private int slideStep;
   /**
    * Judge panel's downward speed, reduced by slideAccel each frame until 0.
    */
   private int slideSpeed;
   private int slideAccel;
   private int judgeX;
   private int judgeY;
   /**
    * Per spectator kind, two frames of (source x in viewerImg, width, draw offset).
    */
   private short[][] animFrames;
   private Image wgtStartImg = null;
   private Image wgtStartNumImg = null;
   private Image waterImg = null;
   private Image timeNumImg = null;
   private Image starSmallImg = null;
   private Image starImg1 = null;
   private Image starImg2 = null;
   private Image directionImg = null;
   private Image pointImg = null;
   private Image poolImg = null;
   private Image selFrameImg = null;
   private Image viewerImg = null;
   private Image redLightImg = null;
   private Image largeNumImg = null;
   private Image starImg = null;
   private Image tigerImg = null;
   private Image jingImg = null;
   /**
    * Up to 20 particles: x and y with 8 fractional bits, x speed, y speed, age, gravity and frame
    * 0 to 2; x and y both -1 mark a free slot.
    */
   private int[][] stars;
   /**
    * Decorations down the world: kind 0 to 2, x and world y.
    */
   private int[][] bubbles;
   /**
    * Frames left of award 6's slow fall; updateRound lowers it every frame, so it sits below 0
    * between awards.
    */
   private int cooldown;
   /**
    * Stops gravity from raising fallSpeed while award 6 is active.
    */
   private boolean freezeFall;
   /**
    * Per dive, rows above the first value get three arrows, rows above the second get two, the
    * rest one.
    */
   private byte[][] arrowThresholds;
   /**
    * Frames spent in replay; drives the blinking skip label.
    */
   private int skipTimer;
   private String label;

   /**
    * Sets every field to its start value; targets stay null until enter calls layoutTargets.
    */
   public DivingScreen(MainCanvas canvas) {
      this.canvas = canvas;
      this.screenWidth = MainCanvas.screenWidth;
      this.screenHeight = MainCanvas.screenHeight;
      this.startX = this.screenWidth;
      this.scrollY = 0;
      this.needsRedraw = false;
      this.diveIndex = 0;
      this.targets = null;
      this.scheduleTable = new int[17][2];
      this.scheduleIndex = 0;
      this.targetColumn = -1;
      this.roundOver = false;
      this.falling = false;
      this.judging = false;
      this.waitingForEntry = true;
      this.scoreDone = false;
      this.complete = false;
      this.lastPassed = false;
      this.blocked = false;
      this.penalty = false;
      this.pendingJudge = false;
      this.keyReady = false;
      this.inAir = false;
      this.waitFrames = 8;
      this.stage = 0;
      this.frameCounter = 0;
      this.elapsed = 0;
      this.animFrame = 0;
      this.missCount = 0;
      this.judgeRepeats = 2;
      this.scoreDelay = 8;
      this.scores = new int[5];
      // Index 1, the player, starts at 0; the other three are overwritten in enter.
      this.ratings = new int[]{350, 0, 300, 250};
      this.baseScore = 0;
      this.completedDives = 0;
      this.playerIndex = 1;
      this.awardTextKeys = new String[]{"diving0", "diving1", "diving2", "diving3", "diving4", "diving5", "diving6", "diving7", "diving8", "diving9", "diving10", "diving11"};
      this.approachSpeed = 0;
      this.fallSpeed = 0;
      this.savedFallSpeed = 0;
      this.speedStep = 0;
      this.approachDistance = 0;
      this.fallDistance = 0;
      this.diverX = 0;
      this.diverY = 0;
      this.slideStep = 0;
      this.slideSpeed = 0;
      this.slideAccel = 0;
      this.judgeX = 0;
      this.judgeY = 0;
      this.stars = new int[20][7];
      for(int i = 0; i < this.stars.length; ++i) {
         // Marks every star slot free.
         this.stars[i][0] = this.stars[i][1] = -1;
      }
      this.bubbles = null;
      this.cooldown = 0;
      this.freezeFall = false;
      // Dive 0 with {11, 5} gives rows 0-5 one arrow, rows 6-11 two and rows 12-14 three; later
      // dives lower both bounds, so more rows have several arrows.
      this.arrowThresholds = new byte[][]{{(byte)11, (byte)5}, {(byte)11, (byte)4}, {(byte)10, (byte)4}, {(byte)9, (byte)4}, {(byte)9, (byte)3}};
      this.skipTimer = 0;
      this.label = null;
      this.animFrames = new short[][]{{(short)0, (short)29, (short)0, (short)29, (short)30, (short)-1}, {(short)59, (short)28, (short)0, (short)87, (short)28, (short)0}, {(short)115, (short)32, (short)0, (short)147, (short)32, (short)2}, {(short)179, (short)29, (short)0, (short)208, (short)29, (short)1}, {(short)237, (short)44, (short)0, (short)281, (short)40, (short)3}};
   }

   /**
    * When the canvas flags a scene change, swaps this scene for the menu, resets the menu cursor,
    * stops sound and drops references to most loaded images.
    */
   public final void processSceneChange() {
      if(this.canvas.sceneChanged) {
         this.canvas.sceneChanged = false;
         this.canvas.releaseScene(MainCanvas.SCENE_DIVING);
         this.canvas.createScene(MainCanvas.SCENE_MENU);
         this.canvas.sceneIndex = MainCanvas.SCENE_MENU;
         this.canvas.rowCursor = 0;
         this.canvas.stopSound();
         if(this.timeNumImg != null) {
            this.timeNumImg = null;
         }

         if(this.directionImg != null) {
            this.directionImg = null;
         }

         if(this.pointImg != null) {
            this.pointImg = null;
         }

         if(this.poolImg != null) {
            this.poolImg = null;
         }

         if(this.selFrameImg != null) {
            this.selFrameImg = null;
         }

         if(this.viewerImg != null) {
            this.viewerImg = null;
         }

         if(this.largeNumImg != null) {
            this.largeNumImg = null;
         }

         if(this.redLightImg != null) {
            this.redLightImg = null;
         }

         if(this.starImg != null) {
            this.starImg = null;
         }

         if(this.tigerImg != null) {
            this.tigerImg = null;
         }

         if(this.jingImg != null) {
            this.jingImg = null;
         }
      }

   }

   /**
    * Starts at the loading state, lays out arrows for the current dive, rates the opponents and
    * resets dive physics.
    */
   public final void enter() {
      this.canvas.pendingSave = true;
      this.subState = 0;
      state = 0;
      this.layoutTargets(this.diveIndex);

      for(int i = 0; i < this.ratings.length; ++i) {
         if(i != this.playerIndex) {
            // Each opponent gets 50 to 90 percent of the stored best score at index sceneIndex -
            // 3; for a best of 400 and a roll of 75 percent the rating is 300.
            int best = this.canvas.bestScores[this.canvas.sceneIndex - 3];
            int percent = Math.abs(this.canvas.random.nextInt() % 41) + 50;
            this.ratings[i] = best * percent / 100;
         }
      }

      this.resetRound();
   }

   public final void update() {
      // Counts every update in every state; spectator frames and score blinking read it.
      ++this.animFrame;
      switch(state) {
      case 0:
         this.canvas.updateResultProgress();
         this.canvas.resultPanel.update();
         // images are loaded in groups over several frames of the slide
         try {
            // Each group loads only on its slide frame; an exception skips the rest of that group
            // and is printed.
            switch(this.canvas.slideFrames) {
            case 1:
               if(this.waterImg == null) {
                  // Blank screen-sized buffer, painted once with the star field at pendingAction
                  // 2.
                  this.waterImg = Image.createImage(this.screenWidth, this.screenHeight);
               }

               if(this.wgtStartImg == null) {
                  this.wgtStartImg = Image.createImage("/wgtstart.png");
               }

               if(this.wgtStartNumImg == null) {
                  this.wgtStartNumImg = Image.createImage("/wgtstartnum.png");
               }

               if(this.timeNumImg == null) {
                  this.timeNumImg = Image.createImage("/archery/timenum.png");
               }

               if(this.starSmallImg == null) {
                  this.starSmallImg = Image.createImage("/star0.png");
               }
               break;
            case 3:
               if(this.starImg1 == null) {
                  this.starImg1 = Image.createImage("/star1.png");
               }

               if(this.starImg2 == null) {
                  this.starImg2 = Image.createImage("/star2.png");
               }

               if(this.directionImg == null) {
                  this.directionImg = Image.createImage("/direction.png");
               }

               if(this.pointImg == null) {
                  this.pointImg = Image.createImage("/point.png");
               }

               if(this.poolImg == null) {
                  this.poolImg = Image.createImage("/pool.png");
               }
               break;
            case 5:
               if(this.selFrameImg == null) {
                  this.selFrameImg = Image.createImage("/selframe.png");
               }

               if(this.viewerImg == null) {
                  this.viewerImg = Image.createImage("/viewer.png");
               }

               if(this.largeNumImg == null) {
                  this.largeNumImg = Image.createImage("/largenum.png");
               }

               if(this.redLightImg == null) {
                  this.redLightImg = Image.createImage("/wgtredlight.png");
               }

               if(this.starImg == null) {
                  this.starImg = Image.createImage("/star.png");
               }
               break;
            case 7:
               if(this.tigerImg == null) {
                  this.tigerImg = Image.createImage("/tiger3.png");
               }

               if(this.jingImg == null) {
                  this.jingImg = Image.createImage("/jing.png");
               }
               break;
            default:
               break;
            }
         } catch (Exception e) {
            System.out.println("loadDivingRes() error!");
         }

         // Thresholds are checked highest first: at 17 play starts at 80 ms per frame, from 15 the
         // sound plays, and from 8 pendingAction counts setup steps.
         if(this.canvas.slideFrames >= 17) {
            this.canvas.slideFrames = 0;
            this.canvas.pendingAction = -1;
            state = 1;
            this.canvas.frameInterval = 80L;
            return;
         }

         if(this.canvas.slideFrames >= 15) {
            this.canvas.soundId = 2;
            this.canvas.soundVariant = -1;
            this.canvas.playSound();
            return;
         }

         if(this.canvas.slideFrames >= 8) {
            // Step 0 puts the result panel in state 1, step 2 builds the diver, background and
            // bubbles, step 11 puts the panel back in state 0.
            if(++this.canvas.pendingAction == 0) {
               this.canvas.resultPanel.setState(1, 0);
               return;
            }

            if(this.canvas.pendingAction != 1) {
               if(this.canvas.pendingAction == 2) {
                  this.diver = new Sprite(this.jingImg, "jing", (byte)-1);
                  this.diver.setState(8, 0);
                  // The result panel doubles as the judge sprite shown after each dive.
                  this.hudSprite = this.canvas.resultPanel;
                  Graphics graphics;
                  (graphics = this.waterImg.getGraphics()).setClip(0, 0, this.screenWidth, this.screenHeight);
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);

                  for(int i = 0; i < 20; ++i) {
                     int x = Math.abs(this.canvas.random.nextInt() % this.screenWidth);
                     int y = Math.abs(this.canvas.random.nextInt() % this.screenHeight);
                     int coin = this.canvas.random.nextInt();
                     int height = this.starImg2.getHeight();
                     // On a non-positive roll the left 9 px of starImg2 is drawn, otherwise a 3 px
                     // slice starting 9 px in; both are centred vertically on the random y.
                     if(coin <= 0) {
                        x -= 4;
                        int top = y - (height >> 1);
                        graphics.setClip(x, top, 9, height);
                        graphics.drawImage(this.starImg2, x, top, 20);
                     } else {
                        --x;
                        int top = y - (height >> 1);
                        graphics.setClip(x, top, 3, height);
                        graphics.drawImage(this.starImg2, x - 9, top, 20);
                     }
                  }

                  // One bubble per 110 px of world above the pool; a depth of 1100 gives 10.
                  int depth = 1580 - this.poolImg.getHeight() - (this.starSmallImg.getHeight() >> 1);
                  int bubbleX = Math.abs(this.canvas.random.nextInt() % (this.screenWidth + 20)) - 10;
                  int bubbleY = this.canvas.random.nextInt() % 10;
                  this.bubbles = new int[depth / 110][3];

                  for(int i = 0; i < this.bubbles.length; ++i) {
                     int kind = Math.abs(this.canvas.random.nextInt() % 3);
                     this.bubbles[i][0] = kind;
                     this.bubbles[i][1] = bubbleX;
                     this.bubbles[i][2] = bubbleY;
                     // Each bubble steps half a screen right with jitter of up to 9 px either way
                     // and wraps back by screenWidth + 20 once past the right margin, so they
                     // zigzag down.
                     if((bubbleX += (this.screenWidth >> 1) + this.canvas.random.nextInt() % 10) > this.screenWidth + 10) {
                        bubbleX -= this.screenWidth + 20;
                     }

                     // Next bubble sits 110 px lower, give or take up to 19.
                     bubbleY += 110 + this.canvas.random.nextInt() % 20;
                  }

                  return;
               }

               if(this.canvas.pendingAction == 11) {
                  this.canvas.resultPanel.setState(0, 0);
                  return;
               }
            }
         }
         break;
      case 1:
         ++this.elapsed;
         // A pending restart gives the dive a fresh arrow layout for the current diveIndex and
         // clears any pending judgement.
         if(this.needsRedraw) {
            this.needsRedraw = false;
            this.resetRound();
            this.pendingJudge = false;
            this.layoutTargets(this.diveIndex);
            this.diver.setState(8, -1);
         }

         this.updateRound();
         this.moveStars();
         return;
      case 2:
         // slideStep counts frames of the gambling animation; once it has run and showGambling is
         // cleared, the award in awardIndex takes effect.
         if(this.canvas.showGambling) {
            ++this.canvas.slideStep;
         }

         if(this.canvas.showAwards) {
            ++this.canvas.animTick;
         }

         if(this.canvas.slideStep > 0 && !this.canvas.showGambling) {
            switch(this.canvas.awardIndex) {
            // Award 4 discards the current dive: its score is zeroed, its score line removed,
            // stars burst from x 160 at that line's height, and needsRedraw restarts the dive.
            case 4:
               if(--this.completedDives < 0) {
                  this.completedDives = 0;
               }

               this.scores[this.diveIndex] = 0;
               // The removed score line was drawn at 135 + 15 times its index, so with 2 lines
               // left the burst is at y 165.
               int starY = 135 + 15 * this.completedDives;
               int count = Math.min(20, this.stars.length);

               for(int i = 0; i < count; ++i) {
                  this.stars[i][0] = 160 << 8;
                  this.stars[i][1] = starY << 8;
                  this.stars[i][2] = this.canvas.random.nextInt() % 1024;
                  this.stars[i][3] = this.canvas.random.nextInt() % 3074;
                  this.stars[i][4] = Math.abs(this.canvas.random.nextInt() % 5);
                  this.stars[i][5] = 256;
                  this.stars[i][6] = Math.abs(this.canvas.random.nextInt() % 3);
               }

               this.needsRedraw = true;
               state = 1;
               break;
            case 6:
               // Award 6 cuts the fall to a fifth for 50 frames with gravity stopped; updateRound
               // restores savedFallSpeed when cooldown runs out.
               this.savedFallSpeed = this.fallSpeed;
               this.fallSpeed /= 5;
               this.cooldown = 50;
               this.freezeFall = true;
               state = 1;
               break;
            case 10:
               // Award 10 goes to the score roll in state 8.
               state = 8;
               break;
            default:
               break;
            }

            this.canvas.inputEnabled = true;
         }

         this.moveStars();
         return;
      case 3:
         ++this.elapsed;
         ++this.skipTimer;
         if(this.needsRedraw) {
            this.needsRedraw = false;
            this.resetRound();
            this.diver.setState(8, -1);
         }

         try {
            // Replay: when elapsed reaches the next recorded frame, the recorded delay releases
            // the diver, repeating the player's timing without input.
            if(this.scheduleTable[this.scheduleIndex][0] == this.elapsed) {
               if(this.scheduleTable[this.scheduleIndex][1] != -1) {
                  this.scoreDelay = this.scheduleTable[this.scheduleIndex][1];
                  this.diver.waiting = false;
                  // Entry 15 or later belongs to the final row, so the diver may finish.
                  if(this.scheduleIndex >= 15) {
                     this.complete = true;
                  }
               }

               ++this.scheduleIndex;
            }
         } catch (Exception e) {
            System.out.println(e);
         }

         this.updateRound();
         return;
      case 4:
         ++this.canvas.frameTick;
         if(this.needsRedraw) {
            this.needsRedraw = false;
         }

         // updateRecords runs every frame for as long as canvas.pendingSave stays set.
         if(this.canvas.pendingSave) {
            this.canvas.updateRecords(this.ratings, true);
            return;
         }
         break;
      case 5:
      case 6:
      case 7:
         return;
      case 8:
         // resultCode counts frames: from 10 to 39 the player's total is rerolled each frame as
         // baseScore plus -99 to 99, clamped to 0 to 500, so 450 with a roll of 80 gives 500; past
         // 70 the previous state resumes.
         if(++this.canvas.resultCode >= 10) {
            if(this.canvas.resultCode < 40) {
               this.ratings[this.playerIndex] = this.baseScore + this.canvas.random.nextInt() % 100;
               this.ratings[this.playerIndex] = Math.min(500, this.ratings[this.playerIndex]);
               this.ratings[this.playerIndex] = Math.max(0, this.ratings[this.playerIndex]);
               return;
            }

            if(this.canvas.resultCode > 70) {
               this.canvas.resultCode = 0;
               state = returnState;
            }
         }
         break;
      case 9:
         return;
      default:
         break;
      }

   }

   public final void draw(Graphics graphics) {
      switch(state) {
      case 0:
         this.canvas.drawResultProgress(graphics);
         break;
      case 1:
         this.drawBackground(graphics);
         this.drawBubbles(graphics);
         this.drawScene(graphics);
         if(!this.scoreDone) {
            // Arrow boxes are 25 px square, 28 px apart from x 12; only rows overlapping the
            // screen are drawn.
            for(int row = 0; row < this.targets.length; ++row) {
               for(int col = 0; col < this.targets[row].length; ++col) {
                  if(this.isVisible(this.targets[row][col][2], 25)) {
                     // Pending arrows get a white box; in the current row the 18 px direction
                     // strip shows frame 2 * direction + 1, in other rows frame 0.
                     if(this.targets[row][col][0] == 0) {
                        graphics.setClip(12 + col * 28 + 2, this.targets[row][col][2] + 2, 21, 21);
                        graphics.setColor(-1);
                        graphics.fillRect(12 + col * 28 + 2, this.targets[row][col][2] + 2, 21, 21);
                        graphics.setClip(12 + col * 28, this.targets[row][col][2], 25, 25);
                        graphics.drawImage(this.selFrameImg, 12 + col * 28, this.targets[row][col][2], 20);
                        if(this.targetColumn == row) {
                           graphics.setClip(16 + col * 28, this.targets[row][col][2] + 3, 18, 19);
                           graphics.drawImage(this.directionImg, 16 + col * 28 - (2 * this.targets[row][col][1] + 1) * 18, this.targets[row][col][2] + 3, 20);
                        } else {
                           graphics.setClip(16 + col * 28, this.targets[row][col][2] + 3, 18, 19);
                           graphics.drawImage(this.directionImg, 16 + col * 28, this.targets[row][col][2] + 3, 20);
                        }
                     } else {
                        // Hit arrows get a coloured box and strip frame 2 * direction + 2.
                        graphics.setClip(12 + col * 28 + 2, this.targets[row][col][2] + 2, 21, 21);
                        graphics.setColor(10816677);
                        graphics.fillRect(12 + col * 28 + 2, this.targets[row][col][2] + 2, 21, 21);
                        graphics.setClip(12 + col * 28, this.targets[row][col][2], 25, 25);
                        graphics.drawImage(this.selFrameImg, 12 + col * 28, this.targets[row][col][2], 20);
                        graphics.setClip(16 + col * 28, this.targets[row][col][2] + 3, 18, 19);
                        graphics.drawImage(this.directionImg, 16 + col * 28 - 2 * (this.targets[row][col][1] + 1) * 18, this.targets[row][col][2] + 3, 20);
                     }
                  }
               }
            }

            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            // Anchored left and vertically centred at y 222, about the middle of a box stopped at
            // y 208.
            graphics.drawImage(this.pointImg, 1, 222, 6);
         }

         if(this.stage > 0) {
            // stage 35 to 27 shows strip frame 2, 26 to 18 frame 1, 17 to 9 frame 0, and 8 to 1
            // the start image.
            if(this.stage >= 9) {
               int width = this.wgtStartNumImg.getWidth() / 3;
               int height = this.wgtStartNumImg.getHeight();
               int x = this.screenWidth - width >> 1;
               int y = this.screenHeight - height >> 1;
               graphics.setClip(x, y, width, height);
               graphics.drawImage(this.wgtStartNumImg, x - width * (this.stage / 9 - 1), y, 20);
            } else {
               int width = this.wgtStartImg.getWidth();
               int height = this.wgtStartImg.getHeight();
               int x = this.screenWidth - width >> 1;
               int y = this.screenHeight - height >> 1;
               graphics.setClip(x, y, width, height);
               graphics.drawImage(this.wgtStartImg, x, y, 20);
            }
         }

         this.drawScores(graphics);
         this.drawStars(graphics);
         this.canvas.drawBlinkingOk(graphics, false);
         break;
      case 2:
         this.drawBackground(graphics);
         this.drawBubbles(graphics);
         this.drawScene(graphics);
         this.drawScores(graphics);
         this.drawStars(graphics);
         this.canvas.drawGamblingResult(graphics);
         this.canvas.drawAwards(graphics);
         break;
      case 3:
         this.drawBackground(graphics);
         this.drawBubbles(graphics);
         this.drawScene(graphics);
         graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         graphics.setFont(Dialog.font);
         // Shown 4 frames out of every 8; the label is drawn white at four one-pixel offsets, then
         // black on top, to outline it.
         if(this.skipTimer % 8 / 4 == 0) {
            graphics.drawImage(this.redLightImg, 10, 10, 20);
            this.label = "" + Localizer.get("skip");
            graphics.setColor(-1);
            graphics.drawString(this.label, (this.screenWidth >> 1) + 1, this.screenHeight - 14, 33);
            graphics.drawString(this.label, this.screenWidth >> 1, this.screenHeight - 14 + 1, 33);
            graphics.drawString(this.label, (this.screenWidth >> 1) - 1, this.screenHeight - 14, 33);
            graphics.drawString(this.label, this.screenWidth >> 1, this.screenHeight - 14 - 1, 33);
            graphics.setColor(0);
            graphics.drawString(this.label, this.screenWidth >> 1, this.screenHeight - 14, 33);
         }

         graphics.setColor(-1);
         // Same outlined drawing for the replay label at a fixed spot.
         graphics.drawString(Localizer.get("record"), 19, 8, 20);
         graphics.drawString(Localizer.get("record"), 20, 7, 20);
         graphics.drawString(Localizer.get("record"), 21, 8, 20);
         graphics.drawString(Localizer.get("record"), 20, 9, 20);
         graphics.setColor(0);
         graphics.drawString(Localizer.get("record"), 20, 8, 20);
         break;
      case 4:
         this.drawBackground(graphics);
         this.drawScene(graphics);
         this.canvas.drawHiscore(graphics, 1);
         break;
      case 5:
         this.canvas.drawBottomPanel(graphics, -1);
         break;
      case 6:
         this.drawBackground(graphics);
         this.drawScene(graphics);
         this.canvas.drawPauseMenu(graphics);
         this.canvas.drawBlinkingBack(graphics, false);
         break;
      case 7:
         MainCanvas.drawBackground(graphics, this.tigerImg);
         this.canvas.drawBlinkingBack(graphics, false);
         break;
      case 8:
         this.drawBackground(graphics);
         this.drawScene(graphics);
         // The number shows steadily while it rolls, then blinks off one frame in four.
         if(this.canvas.resultCode < 40) {
            MainCanvas.drawNumber(graphics, this.largeNumImg, 11, (this.screenWidth >> 1) - 12, 15, 20, this.ratings[this.playerIndex], 0);
         } else if(this.canvas.resultCode % 4 != 0) {
            MainCanvas.drawNumber(graphics, this.largeNumImg, 11, (this.screenWidth >> 1) - 12, 15, 20, this.ratings[this.playerIndex], 0);
         }
         break;
      default:
         break;
      }

      // Leaves black colour and a full-screen clip for whatever draws next.
      graphics.setColor(0);
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   /**
    * Result 0 resumes returnState, 1 shows the tiger image screen in state 7, 2 opens the award
    * menu; other values change nothing.
    */
   public final void onAction(int result) {
      if(result == 0) {
         state = returnState;
      } else if(result == 1) {
         state = 7;
      } else if(result == 2) {
         state = 2;
      }
   }

   public final void handleInput() {
      int direction = -1;
      switch(state) {
      case 0:
         return;
      case 1:
         // Code -4 or NUM6 gives direction 0, code -3 or NUM4 gives 1, up or NUM2 gives 2, down or
         // NUM8 gives 3; fire and other keys leave -1, which matches no arrow.
         if(this.canvas.keyCode != MainCanvas.KEY_FIRE && this.canvas.keyCode != MainCanvas.KEY_NUM5) {
            if(this.canvas.keyCode != MainCanvas.KEY_UP && this.canvas.keyCode != MainCanvas.KEY_NUM2) {
               if(this.canvas.keyCode != MainCanvas.KEY_DOWN && this.canvas.keyCode != MainCanvas.KEY_NUM8) {
                  if(this.canvas.keyCode != -3 && this.canvas.keyCode != MainCanvas.KEY_NUM4) {
                     if(this.canvas.keyCode != -4 && this.canvas.keyCode != MainCanvas.KEY_NUM6) {
                        // The award menu opens only while the diver is in the air and pauses play
                        // in state 2.
                        if(this.canvas.keyCode == MainCanvas.KEY_STAR && this.inAir) {
                           this.canvas.animTick = 0;
                           this.canvas.slideStep = 0;
                           this.canvas.slidePause = 0;
                           this.canvas.selectedMedal = 0;
                           this.canvas.showAwards = true;
                           this.drawTitle();
                           state = 2;
                           return;
                        } else if(this.canvas.keyCode == MainCanvas.KEY_SOFT2) {
                           returnState = state;
                           state = 6;
                           return;
                        }
                     } else {
                        direction = 0;
                     }
                  } else {
                     direction = 1;
                  }
               } else {
                  direction = 3;
               }
            } else {
               direction = 2;
            }
         } else if(!this.roundOver) {
         }

         // Rows are checked only while one is being answered and before scoreDone hides them.
         if(this.canvas.keyCode != 0 && this.targetColumn >= 0) {
            if(!this.scoreDone) {
               // A multi-arrow row must be pressed in order: only the first unhit arrow is
               // compared.
               if(this.targets[this.targetColumn].length != 1) {
                  for(int i = 0; i < this.targets[this.targetColumn].length; ++i) {
                     if(this.targets[this.targetColumn][i][0] != 1) {
                        if(this.targets[this.targetColumn][i][1] == direction) {
                           this.targets[this.targetColumn][i][0] = 1;
                           if(i == this.targets[this.targetColumn].length - 1) {
                              this.canvas.inputEnabled = false;
                              // Finishing a row scores it unless it was the last; 5 plus the row
                              // length if it waited 6 frames or fewer, e.g. 8 for three arrows,
                              // otherwise plus (5 - missCount) / 2 with Java truncation, so
                              // missCount 9 gives 8 - 2 = 6, never below 0.
                              if(++this.targetColumn >= this.targets.length) {
                                 this.targetColumn = -1;
                                 this.complete = true;
                                 // The last row sets complete and derives the diver's remaining
                                 // delay from its targetFrame.
                                 this.scoreDelay = (10 - this.diver.targetFrame) % 8;
                              } else {
                                 if(this.missCount <= 6) {
                                    int points = 5 + this.targets[this.targetColumn - 1].length;
                                    this.scores[this.diveIndex] += points;
                                    this.scoreDelay = 12;
                                 } else {
                                    int points;
                                    int earned = (points = 5 + this.targets[this.targetColumn - 1].length + (5 - this.missCount) / 2) >= 0 ? points : 0;
                                    this.scores[this.diveIndex] += earned;
                                    this.scoreDelay = 8;
                                 }

                                 this.missCount = 0;
                              }

                              // Logs the row for the replay in state 3, then releases the diver to
                              // animate for scoreDelay frames.
                              this.scheduleTable[this.scheduleIndex][0] = this.elapsed;
                              this.scheduleTable[this.scheduleIndex][1] = this.scoreDelay;
                              ++this.scheduleIndex;
                              if(this.diver != null) {
                                 this.diver.waiting = false;
                                 return;
                              }
                           }

                           return;
                        }

                        // a wrong key clears the arrows already hit in this row
                        for(int j = 0; j < i; ++j) {
                           this.targets[this.targetColumn][j][0] = 0;
                        }

                        return;
                     }
                  }

                  return;
               }

               // A wrong key here changes no points but sets penalty, locking input for 9 frames
               // while missCount keeps rising.
               if(this.targets[this.targetColumn][0][1] != direction) {
                  this.penalty = true;
                  break;
               }

               this.targets[this.targetColumn][0][0] = 1;
               this.canvas.inputEnabled = false;
               if(++this.targetColumn >= this.targets.length) {
                  this.targetColumn = -1;
                  this.complete = true;
                  this.scoreDelay = (10 - this.diver.targetFrame) / 8;
               } else {
                  // Single rows give 6 points within 4 waiting frames, otherwise 6 + (3 -
                  // missCount) / 2, so missCount 7 gives 4.
                  if(this.missCount <= 4) {
                     this.scores[this.diveIndex] += 6;
                     this.scoreDelay = 8;
                  } else {
                     int points;
                     int earned = (points = 6 + (3 - this.missCount) / 2) >= 0 ? points : 0;
                     this.scores[this.diveIndex] += earned;
                     this.scoreDelay = 6;
                  }

                  this.missCount = 0;
               }

               this.scheduleTable[this.scheduleIndex][0] = this.elapsed;
               this.scheduleTable[this.scheduleIndex][1] = this.scoreDelay;
               ++this.scheduleIndex;
               if(this.diver != null) {
                  this.diver.waiting = false;
                  break;
               }
            }

            return;
         }
         break;
      case 2:
         // Left and right cycle the selected medal with wraparound and refresh its text; fire uses
         // it; star or soft key 2 closes the menu.
         if(this.canvas.keyCode != -3 && this.canvas.keyCode != MainCanvas.KEY_NUM4) {
            if(this.canvas.keyCode != -4 && this.canvas.keyCode != MainCanvas.KEY_NUM6) {
               if(this.canvas.keyCode != MainCanvas.KEY_FIRE && this.canvas.keyCode != MainCanvas.KEY_NUM5) {
                  if(this.canvas.keyCode != MainCanvas.KEY_STAR && this.canvas.keyCode != MainCanvas.KEY_SOFT2) {
                     break;
                  }

                  this.canvas.showAwards = false;
                  this.canvas.showGambling = false;
                  state = 1;
                  return;
               }

               // While award 6 still has cooldown left, fire only resumes play.
               if(this.cooldown >= 0) {
                  state = 1;
               } else if(this.canvas.medalCounts[this.canvas.selectedMedal][1] > 0) {
                  this.canvas.awardIndex = this.canvas.medalCounts[this.canvas.selectedMedal][0];
                  // Ids 4 and 10 or above are not started from here. Using the last one turns the
                  // entry into id 11 with count 1.
                  if(this.canvas.awardIndex != 4 && this.canvas.awardIndex < 10) {
                     if(--this.canvas.medalCounts[this.canvas.selectedMedal][1] <= 0) {
                        this.canvas.medalCounts[this.canvas.selectedMedal][0] = 11;
                        this.canvas.medalCounts[this.canvas.selectedMedal][1] = 1;
                     }

                     // Input stays off during the gambling animation; update applies the award
                     // once it ends and turns input back on.
                     this.canvas.inputEnabled = false;
                     this.canvas.showGambling = true;
                  } else {
                     state = 1;
                  }
               } else {
                  this.canvas.showGambling = false;
                  state = 1;
               }

               this.canvas.showAwards = false;
               return;
            }

            if(++this.canvas.selectedMedal >= this.canvas.medalCounts.length) {
               this.canvas.selectedMedal = 0;
            }

            this.drawTitle();
            this.canvas.animTick = 0;
            return;
         }

         if(--this.canvas.selectedMedal < 0) {
            this.canvas.selectedMedal = this.canvas.medalCounts.length - 1;
         }

         this.drawTitle();
         this.canvas.animTick = 0;
         return;
      case 3:
         // In replay only the first fire or NUM5 press counts; updateRound then ends the replay
         // early.
         if(this.canvas.keyCode != MainCanvas.KEY_UP && this.canvas.keyCode != MainCanvas.KEY_NUM2 && this.canvas.keyCode != MainCanvas.KEY_DOWN && this.canvas.keyCode != MainCanvas.KEY_NUM8 && this.canvas.keyCode != -3 && this.canvas.keyCode != MainCanvas.KEY_NUM4 && this.canvas.keyCode != -4 && this.canvas.keyCode != MainCanvas.KEY_NUM6 && (this.canvas.keyCode == MainCanvas.KEY_FIRE || this.canvas.keyCode == MainCanvas.KEY_NUM5) && !this.keyReady) {
            this.keyReady = true;
            return;
         }
         break;
      case 4:
         if(this.canvas.keyCode != MainCanvas.KEY_SOFT2 && this.canvas.keyCode != MainCanvas.KEY_FIRE) {
            break;
         }

         // Leaving the results sets menuResult by mode and raises sceneChanged for
         // processSceneChange.
         if(this.canvas.competitionMode) {
            this.canvas.menuResult = 4;
         } else {
            this.canvas.menuResult = 1;
         }

         this.canvas.sceneChanged = true;
         return;
      case 5:
         this.canvas.handleLotteryInput();
         return;
      case 6:
         this.canvas.handlePauseMenuInput();
         return;
      case 7:
         if(this.canvas.keyCode == MainCanvas.KEY_SOFT2) {
            state = 6;
         }
         break;
      case 9:
         return;
      default:
         break;
      }
   }

   /**
    * Draws each live star centred on its position with one of three frames; a runtime error is
    * printed and ends star drawing for that frame.
    */
   private void drawStars(Graphics graphics) {
      try {
         int width = this.starImg.getWidth() / 3;
         int height = this.starImg.getHeight();

         for(int i = 0; i < this.stars.length; ++i) {
            if(this.stars[i][0] != -1 || this.stars[i][1] != -1) {
               int x = (this.stars[i][0] >> 8) - (width >> 1);
               int y = (this.stars[i][1] >> 8) - (height >> 1);
               graphics.setClip(x, y, width, height);
               graphics.drawImage(this.starImg, x - this.stars[i][6] * width, y, 20);
            }
         }

         return;
      } catch (RuntimeException e) {
         System.out.println("draw Star ERROR");
         e.printStackTrace();
      }
   }

   /**
    * Kinds 0 and 1 are the left and right halves of starSmallImg, kind 2 is starImg1; y is world
    * position minus scrollY.
    */
   private void drawBubbles(Graphics graphics) {
      if(this.bubbles != null) {
         for(int i = 0; i < this.bubbles.length; ++i) {
            int kind;
            if((kind = this.bubbles[i][0]) == 0) {
               int width = this.starSmallImg.getWidth() >> 1;
               int height = this.starSmallImg.getHeight();
               int x = this.bubbles[i][1] - (width >> 1);
               int y = this.bubbles[i][2] - (height >> 1) - this.scrollY;
               graphics.setClip(x, y, width, height);
               graphics.drawImage(this.starSmallImg, x, y, 20);
            } else if(kind == 1) {
               int width = this.starSmallImg.getWidth() >> 1;
               int height = this.starSmallImg.getHeight();
               int x = this.bubbles[i][1] - (width >> 1);
               int y = this.bubbles[i][2] - (height >> 1) - this.scrollY;
               graphics.setClip(x, y, width, height);
               graphics.drawImage(this.starSmallImg, x - width, y, 20);
            } else {
               int width = this.starImg1.getWidth();
               int height = this.starImg1.getHeight();
               int x = this.bubbles[i][1] - (width >> 1);
               int y = this.bubbles[i][2] - (height >> 1) - this.scrollY;
               graphics.setClip(x, y, width, height);
               graphics.drawImage(this.starImg1, x, y, 20);
            }
         }

      }
   }

   /**
    * Gravity is added to y speed before moving, so y speed grows by 1 px per frame; stars are
    * freed once below the screen.
    */
   private void moveStars() {
      for(int i = 0; i < this.stars.length; ++i) {
         if(this.stars[i][0] != -1 || this.stars[i][1] != -1) {
            this.stars[i][3] += this.stars[i][5];
            this.stars[i][0] += this.stars[i][2];
            this.stars[i][1] += this.stars[i][3];
            ++this.stars[i][4];
            if(this.stars[i][1] >> 8 > this.screenHeight) {
               this.stars[i][0] = -1;
               this.stars[i][1] = -1;
            }
         }
      }

   }

   /**
    * Restores per-dive physics, timers and flags for a new attempt; scheduleTable, scores and
    * diveIndex are kept, which lets state 3 replay the recorded dive.
    */
   private void resetRound() {
      // Walk at 8 px per frame; the fall begins rising at 6 px per frame and gains 1 px per frame
      // each frame.
      this.approachSpeed = 2048;
      this.fallSpeed = -1536;
      this.speedStep = 256;
      this.approachDistance = 0;
      this.fallDistance = 0;
      this.diverX = this.startX;
      this.diverY = 100;
      this.scrollY = 0;
      this.slideStep = -8;
      this.slideSpeed = 8;
      this.slideAccel = -1;
      // The judge panel starts 26 px past the right edge at y 80.
      this.judgeX = this.screenWidth + 26;
      this.judgeY = 80;
      this.waitFrames = 8;
      this.stage = 0;
      this.frameCounter = 0;
      this.elapsed = 0;
      this.scheduleIndex = 0;
      this.targetColumn = -1;
      this.scoreDelay = 8;
      this.missCount = 0;
      this.judgeRepeats = 2;
      this.roundOver = false;
      this.falling = false;
      this.judging = false;
      this.scoreDone = false;
      this.complete = false;
      this.lastPassed = false;
      this.blocked = false;
      this.penalty = false;
   }

   /**
    * Shows the selected medal's description in a dialog at y 272, two small-font lines tall,
    * shortened to screenHeight - 277 when it would not fit.
    */
   private void drawTitle() {
      String text;
      if(this.canvas.medalCounts[this.canvas.selectedMedal][1] > 0) {
         int award = this.canvas.medalCounts[this.canvas.selectedMedal][0];
         text = "" + Localizer.get(this.awardTextKeys[award]);
      } else {
         // An empty slot shows the text for id 11.
         text = "" + Localizer.get(this.awardTextKeys[11]);
      }

      int lineHeight = MainCanvas.smallFont.getHeight() + 1;
      int width = this.screenWidth - 10;
      int height = lineHeight * 2;
      if(height + 277 > this.screenHeight) {
         height = this.screenHeight - 272 - 5;
      }

      Dialog.setup(5, 272, width, height, 255, 0, 6892032);
      Dialog.setText(text);
   }

   /**
    * Builds 15 rows starting at y 236, 28 px apart, each arrow with a random direction 0 to 3;
    * both callers pass diveIndex, so both thresholds come from the same dive.
    */
   private void layoutTargets(int dive) {
      this.targets = new short[15][][];

      for(int row = 0; row < this.targets.length; ++row) {
         if(row > this.arrowThresholds[this.diveIndex][0]) {
            this.targets[row] = new short[3][4];
         } else if(row > this.arrowThresholds[dive][1]) {
            this.targets[row] = new short[2][4];
         } else {
            this.targets[row] = new short[1][4];
         }

         for(int col = 0; col < this.targets[row].length; ++col) {
            this.targets[row][col][0] = 0;
            this.targets[row][col][1] = (short)Math.abs(this.canvas.random.nextInt() % 4);
            this.targets[row][col][2] = (short)(236 + row * 28);
            this.targets[row][col][3] = 0;
         }
      }

   }

   /**
    * One frame of a dive, in order: input lockout, diver animation chain, judge panel, replay
    * skip, walk and countdown, fall physics, camera, arrow rows and miss counting, award 6 expiry,
    * then the diver's screen position.
    */
   private void updateRound() {
      if(this.penalty) {
         this.canvas.inputEnabled = false;
         if(++this.frameCounter > 8) {
            this.frameCounter = 0;
            this.canvas.inputEnabled = true;
            this.penalty = false;
         }
      }

      // In animation 3 the diver moves for scoreDelay frames after each release, then waits for
      // the next row, or moves to animation 4 once every row is done.
      if(this.diver.state == 3 && !this.diver.waiting && --this.scoreDelay < 0) {
         if(this.complete) {
            this.diver.setState(4, -1);
         } else {
            this.diver.waiting = true;
         }
      }

      this.diver.update();
      // Animation 1 finishing starts the fall; 8 frames into animation 2 the arrow rows begin.
      if(this.diver.state == 1 && this.diver.finished) {
         this.falling = true;
         this.diver.setState(2, 0);
         this.inAir = true;
      } else if(this.diver.state == 2) {
         if(--this.waitFrames == 0) {
            this.diver.setState(3, 0);
            this.targetColumn = 0;
         }
      } else if(this.diver.state == 5 && this.diver.finished) {
         if(this.lastPassed) {
            this.diver.setState(7, 0);
         } else {
            this.diver.setState(6, 0);
         }
      } else if(this.diver.state == 6 && this.diver.finished) {
         // Once judged, the finish animation advances diveIndex; after five dives every score is
         // added to the player's rating, the results state opens and award 10 is offered.
         if(this.pendingJudge) {
            this.pendingJudge = false;
            if(++this.diveIndex >= 5) {
               for(int i = 0; i < this.diveIndex; ++i) {
                  this.ratings[this.playerIndex] += this.scores[i];
               }

               this.baseScore = this.ratings[this.playerIndex];
               this.needsRedraw = true;
               state = 4;
               this.showAward(10);
            } else {
               this.needsRedraw = true;
               state = 1;
            }
         }
      } else if(this.diver.state == 7 && this.diver.finished && this.pendingJudge) {
         this.pendingJudge = false;
         if(++this.diveIndex >= 5) {
            for(int i = 0; i < this.diveIndex; ++i) {
               this.ratings[this.playerIndex] += this.scores[i];
            }

            this.baseScore = this.ratings[this.playerIndex];
            this.needsRedraw = true;
            state = 4;
            this.showAward(10);
         } else {
            this.needsRedraw = true;
            state = 1;
         }
      }

      if(this.judging) {
         this.hudSprite.update();
         // The panel moves 8 px left and slideSpeed px down each frame until x reaches the centre,
         // then plays the pass or fail animation.
         if(this.waitingForEntry) {
            if(this.judgeX <= this.screenWidth >> 1) {
               this.waitingForEntry = false;
               this.judgeX = this.screenWidth >> 1;
               if(this.lastPassed) {
                  this.hudSprite.setState(1, 0);
               } else {
                  this.hudSprite.setState(2, 0);
               }
            } else {
               this.judgeX += this.slideStep;
               this.judgeY += this.slideSpeed;
            }
         }

         // Down speed falls 8, 7, 6 and so on, holding at 0.
         this.slideSpeed = this.slideSpeed <= 0 ? 0 : this.slideSpeed + this.slideAccel;
         // judgeRepeats starts at 2 and drops each frame the panel reports finished; past 0,
         // judging ends, every arrow moves off the top, the replay starts and award 4 is offered.
         if(this.hudSprite.state > 0 && this.hudSprite.finished) {
            if(--this.judgeRepeats < 0) {
               this.pendingJudge = true;
               this.needsRedraw = true;

               for(int row = 0; row < this.targets.length; ++row) {
                  for(int col = 0; col < this.targets[row].length; ++col) {
                     this.targets[row][col][2] = (short)-this.screenHeight;
                  }
               }

               state = 3;
               this.showAward(4);
            } else {
               this.hudSprite.targetFrame = 5;
            }
         }
      }

      // Fire during replay skips straight to the next dive.
      if(this.pendingJudge && this.keyReady) {
         this.keyReady = false;
         this.pendingJudge = false;
         if(++this.diveIndex >= 5) {
            for(int i = 0; i < this.diveIndex; ++i) {
               this.ratings[this.playerIndex] += this.scores[i];
            }

            this.baseScore = this.ratings[this.playerIndex];
            this.needsRedraw = true;
            state = 4;
            this.showAward(10);
         } else {
            this.needsRedraw = true;
            state = 1;
         }
      }

      // The walk stops after half the screen width, which is width << 7 in 1/256 px; width 240
      // takes 15 frames at 8 px.
      if(this.approachDistance < this.screenWidth << 7) {
         this.approachDistance += this.approachSpeed;
         if(this.approachDistance >= this.screenWidth << 7) {
            this.stage = 36;
         }
      }

      if(this.stage > 0) {
         --this.stage;
         // The countdown reaching 0 launches the diver.
         if(this.stage == 0) {
            this.falling = true;
            this.roundOver = true;
            this.inAir = true;
            this.diver.setState(2, 0);
         }
      }

      if(this.falling) {
         // 371200 is 1450 px in 1/256 units; the fall stops there, the entry animation plays and
         // lastPassed records whether every row was answered.
         if(this.fallDistance >= 371200) {
            this.fallDistance = 371200;
            this.diver.setState(5, 0);
            if(this.targetColumn < 0) {
               this.lastPassed = true;
            } else {
               this.lastPassed = false;
            }

            // In replay pendingJudge is already set, so reaching the water does not judge or count
            // the dive a second time.
            if(!this.pendingJudge) {
               this.judging = true;
               this.waitingForEntry = true;
               this.hudSprite.setState(0, 0);
               ++this.completedDives;
            }

            this.falling = false;
            this.canvas.inputEnabled = true;
         } else {
            this.fallDistance += this.fallSpeed;
         }

         // Once the fall is within screenHeight of 1480 px, arrows stop drawing and the star key
         // stops opening awards.
         if(this.fallDistance >= 1480 - this.screenHeight << 8) {
            this.scoreDone = true;
            this.inAir = false;
         }

         if(!this.freezeFall) {
            // Gravity adds 256 per frame up to 2560, 10 px per frame; from -1536 that takes 16
            // frames.
            this.fallSpeed = this.fallSpeed >= 2560 ? 2560 : this.fallSpeed + this.speedStep;
         }
      }

      // While the diver rises above the start the camera stays put; after that it follows one to
      // one so the diver stays at y 100 until scrollY reaches its limit.
      if((this.fallDistance >> 8) + 100 >= 100) {
         this.scrollY = (this.fallDistance >> 8) + 100 - 100;
         if(this.scrollY > 1580 - this.screenHeight) {
            this.scrollY = 1580 - this.screenHeight;
         }
      }

      // While the current row is below y 208, every pending arrow slides up 7 px per frame with
      // input off.
      if(this.targetColumn >= 0 && this.targetColumn < this.targets.length && this.targets[this.targetColumn][0][2] > 208) {
         this.blocked = true;
         this.canvas.inputEnabled = false;
      }

      for(int row = 0; row < this.targets.length; ++row) {
         for(int col = 0; col < this.targets[row].length; ++col) {
            if(this.targets[row][col][0] == 0 && this.blocked) {
               this.targets[row][col][2] -= 7;
            } else if(this.targets[row][this.targets[row].length - 1][0] == 1) {
               this.targets[row][col][2] -= 24;
               if(this.targets[row][col][2] <= -25) {
                  this.targets[row][col][0] = 2;
               }
            }
         }
      }

      // Each frame the current row sits at or above 208, missCount grows and input is on.
      if(this.targetColumn >= 0 && this.targetColumn < this.targets.length && this.targets[this.targetColumn][0][2] <= 208) {
         ++this.missCount;
         this.blocked = false;
         this.canvas.inputEnabled = true;
      }

      // Award 6 is undone on the first frame cooldown is negative while awardIndex is still 6.
      if(--this.cooldown < 0) {
         switch(this.canvas.awardIndex) {
         case 6:
            this.fallSpeed = this.savedFallSpeed;
            this.canvas.awardIndex = -1;
            this.freezeFall = false;
            break;
         default:
            break;
         }
      }

      // The diver walks left from the right edge and is drawn 100 px plus the fall below the top
      // of the world, minus the camera.
      this.diverX = this.startX - (this.approachDistance >> 8);
      this.diverY = 100 + (this.fallDistance >> 8) - this.scrollY;
   }

   /**
    * If the canvas holds at least one of the given award, selects it, shows a two-line prompt
    * keyed use_award plus the id near the bottom and switches to state 5, remembering the current
    * state; otherwise nothing changes.
    */
   private void showAward(int award) {
      int lineHeight = MainCanvas.smallFont.getHeight() + 1;
      int top = this.screenHeight - lineHeight * 2 - 20;
      int width = this.screenWidth - 12;
      int height = lineHeight * 2;

      for(int i = 0; i < this.canvas.medalCounts.length; ++i) {
         if(this.canvas.medalCounts[i][0] == award && this.canvas.medalCounts[i][1] > 0) {
            this.canvas.selectedMedal = i;
            String key = "use_award" + award;
            Dialog.setup(6, top + 6, width, height, 255, 0, 6892032);
            Dialog.setText(Localizer.get(key), false);
            returnState = state;
            state = 5;
            return;
         }
      }

   }

   /**
    * True for y from -height up to screenHeight inclusive.
    */
   private boolean isVisible(int y, int height) {
      return y >= -height && y <= this.screenHeight;
   }

   /**
    * Tiles the star buffer down the screen at a tenth of the scroll for depth, then draws the pool
    * with its bottom at world y 1580.
    */
   private void drawBackground(Graphics graphics) {
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      // For scrollY 600 the first tile starts at y -60.
      int y = -this.scrollY / 10;
      this.waterImg.getWidth();
      int height = this.waterImg.getHeight();

      for(; y <= this.screenHeight; y += height) {
         if(this.isVisible(y, height)) {
            graphics.drawImage(this.waterImg, 0, y, 20);
         }
      }

      int poolBottom = 1580 - this.scrollY;
      this.poolImg.getWidth();
      int poolHeight = this.poolImg.getHeight();
      if(this.isVisible(poolBottom - poolHeight, poolHeight)) {
         graphics.drawImage(this.poolImg, 0, poolBottom, 36);
      }

   }

   /**
    * Draws spectators, the diver, then the pool's lower 30 px again over the diver so the water
    * edge covers it, then the judge panel.
    */
   private void drawScene(Graphics graphics) {
      this.poolImg.getWidth();
      int poolHeight = this.poolImg.getHeight();
      int poolTop = 1580 - poolHeight - this.scrollY;
      // Spectators switch between two frames every 5 update frames.
      int frame = this.animFrame % 10 / 5;

      for(int i = 0; i < this.viewerKinds.length; ++i) {
         byte viewer = this.viewerKinds[i];
         int x = this.viewerPositions[i][0] + 35;
         int y = 1435 - this.scrollY - this.viewerPositions[i][1];
         // Clips to the frame's width, shifted by its draw offset, 60 px tall.
         graphics.setClip(x + this.animFrames[viewer][frame * 3 + 2], y, this.animFrames[viewer][frame * 3 + 1], 60);
         if(this.isVisible(y, 58)) {
            graphics.drawImage(this.viewerImg, x + this.animFrames[viewer][frame * 3 + 2] - this.animFrames[viewer][frame * 3], y, 20);
         }
      }

      this.diver.draw(graphics, this.diverX, this.diverY, false, false);
      if(this.isVisible(poolTop, poolHeight)) {
         graphics.setClip(0, poolTop + poolHeight - 30, this.screenWidth, 30);
         graphics.drawImage(this.poolImg, 0, poolTop, 20);
      }

      if(this.judging) {
         this.hudSprite.draw(graphics, this.judgeX, this.judgeY, false, false);
      }

      // While judging, the latest dive's score blinks at the top, hidden under the award menu or
      // prompt.
      if(this.judging) {
         if(this.completedDives > 0) {
            if(state == 2 || state == 5) {
               return;
            }

            if(this.animFrame % 4 != 0) {
               int centerX = this.screenWidth >> 1;
               MainCanvas.drawNumber(graphics, this.largeNumImg, 11, centerX, 30, 18, this.scores[this.completedDives - 1], 0);
            }
         }
      }

   }

   /**
    * Lists each finished dive's score, 15 px apart, right-aligned near the right edge starting 190
    * px above the bottom.
    */
   private void drawScores(Graphics graphics) {
      int x = this.screenWidth - 10;
      int y = this.screenHeight - 190;

      for(int i = 0; i < this.completedDives; ++i) {
         MainCanvas.drawNumber(graphics, this.timeNumImg, 12, x, y + i * 15, 8, this.scores[i], 1);
      }

   }
}
