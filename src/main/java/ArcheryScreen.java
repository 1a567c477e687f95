/*
 * Runs an archery mini-game scene. Targets on two rows scroll right to left past a fixed aim
 * column, and a fire press while a board is in the shot window scores that board by its horizontal
 * distance from the aim. Round scores are then summed into a four-slot result. The byte state
 * picks the branch that update, draw and handleInput take: update advances timers and animations
 * each frame, draw layers the playfield from the same fields, and handleInput changes them from
 * game.keyCode. Most positions are 8.8 fixed point (256 per pixel) and are shifted right by 8 only
 * when drawn. Medal counts, random numbers, sound and scene switching all go through the shared
 * MainCanvas passed to the constructor.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ArcheryScreen implements Scene {
	private MainCanvas game = null;
	private final int screenWidth = MainCanvas.screenWidth;
	private final int screenHeight = MainCanvas.screenHeight;
	private Image timeNumImage = null;
	private Image aimImage = null;
	private Image holeImage = null;
	private Image smokeImage = null;
	private Image largeNumImage = null;
	private Image starImage = null;
	private Image tigerImage = null;
	private Image dxImage = null;
	private Image bgImage = null;
	private Image frameImage = null;
	private Image targetImage = null;
	private Image scoreLabelImage = null;
	private Image floorImage = null;
	private Image wallImage = null;
	private Image ironLineImage = null;
	/**
	 * Phase codes stored in state. PHASE_AWARD_PROMPT and PHASE_REROLL are only entered through
	 * showAward and the item flow, and each returns to previousState.
	 */
	private final byte PHASE_LOADING = 0;
	private final byte PHASE_PLAYING = 1;
	private final byte PHASE_AWARD_PROMPT = 2;
	private final byte PHASE_RESULT = 4;
	private final byte PHASE_ITEMS = 5;
	private final byte PHASE_PAUSE = 6;
	private final byte PHASE_HELP = 7;
	private final byte PHASE_REROLL = 8;
	private byte state = PHASE_PLAYING;
	/**
	 * Phase to resume after pause, an award prompt or a reroll. It is written by the SOFT2 pause
	 * key and by showAward.
	 */
	private byte previousState = PHASE_LOADING;
	private int frameCounter = 0;
	/**
	 * Horizontal scroll of the iron-line tiles in 8.8 fixed point; 19 * 512 is 38 pixels.
	 * scrollScene keeps it above -38 pixels by adding one 76-pixel period.
	 */
	private int scrollX = 19 * 512;
	/**
	 * Per-frame change added to scrollX and to every board x. It is negative, so the scene moves
	 * left; initBoards sets it.
	 */
	private int scrollSpeed = 0;
	/**
	 * Index into boards of the board a shot is scored against. It advances as each board passes
	 * the left edge of the shot window.
	 */
	private int firstVisibleBoard = 0;
	/**
	 * Count of boards that have entered the shot window. It advances when the next board crosses
	 * the right edge.
	 */
	private int nextBoardIndex = 0;
	/**
	 * Six boards, each as {x fixed, y fixed, hole x offset in pixels, hole marker}. A value of
	 * 1000 in the hole fields means no hole is drawn, since drawTargets needs both absolute values
	 * to be 20 or less.
	 */
	private int[][] boards;
	/**
	 * True while a board has entered the shot window and has not been shot yet. A hit clears it,
	 * so each entering board allows one scored shot.
	 */
	private boolean spawning;
	/**
	 * Set by the award 8 effect. The next shot then snaps aimX onto the current board centre.
	 */
	private boolean autoAim;
	private int scoreX;
	private int scoreY;
	/**
	 * Frames left of the post-shot aim shake (5 down to 0). When it reaches 0, update resets aimX
	 * to aimTargetX.
	 */
	private int flashTimer;
	/**
	 * Shake direction: 1 left, 2 right, anything else vertical. These pick the offset table in
	 * draw.
	 */
	private int flashType;
	private int aimTargetX;
	private int aimTargetY;
	/**
	 * Ring radii in pixels, from the centre outward. A distance under the entry at index r scores
	 * 10 - r, and past the last entry it scores 0.
	 */
	private int[] scoreThresholds;
	private int aimX;
	private int aimY;
	private boolean aiming;
	private Sprite dxSprite = null;
	private int spriteX;
	private int spriteY;
	/**
	 * Recomputed every scrollScene call: true only when each board is fully past the left edge.
	 */
	private boolean boardsScrolledOff;
	/**
	 * True from initBoards until all boards have scrolled off. It gates board drawing and the
	 * spawn logic.
	 */
	private boolean scrolling;
	private int maxArrows;
	private int arrowsUsed;
	/**
	 * Score-label animation step: -1 idle, 0..9 delay, 10 drop and grow, 20 wait for fire, 30 and
	 * above fly to the score column over animDuration frames.
	 */
	private int animStep;
	private int animDuration;
	/**
	 * One x,y pair per arrow slot, so it is sized maxArrows * 2. A slot lost to the shot timer
	 * gets -1000 in both.
	 */
	private int[] arrowPositions;
	/**
	 * Smoke animation frame after a close hit. It runs 0..6 and -1 means off.
	 */
	private int wobbleTimer;
	/**
	 * Aiming time budget. It drops by 10 each playing frame, so 4000 lasts 400 frames; at 0 the
	 * current slot is lost with score 0.
	 */
	private int shotTimer;
	private Sprite archerSprite = null;
	private int archerX;
	private int archerY;
	private int archerSpeed;
	/**
	 * Walk-on figure phase: -1 hidden, 0 walking in from the right, 1 playing sprite state 1, 2
	 * walking off to the left.
	 */
	private int archerPhase;
	private int lastScore;
	private int scorePopupX;
	private int scorePopupY;
	private int scorePopupTimer;
	/**
	 * Points per arrow slot. A slot gathers the scores of every board hit during one scroll pass.
	 */
	private int[] roundScores;
	/**
	 * Final scores for four competitors. currentSlot is the player's entry, and the others are
	 * filled by randomizeScores.
	 */
	private int[] scores;
	private int baseScore;
	private byte currentSlot;
	/**
	 * Set when a scroll pass ends and opens a slot. drawArcher then shows that slot's total beside
	 * the walking figure.
	 */
	private boolean newSlotOpened;
	private boolean starBurst;
	/**
	 * Set when award 4 is used. When the figure walks off, the newest slot is removed and zeroed
	 * so the round is replayed.
	 */
	private boolean pendingSlotScore;
	/**
	 * True during a scroll pass. KEY_STAR opens the item panel only then.
	 */
	private boolean awaitingInput;
	/**
	 * Twenty particles of 7 ints each; see spawnStars for the layout. A particle is free when x
	 * and y are both -1.
	 */
	private int[][] stars;
	private final String[] archeryKeys;
	/**
	 * Decremented every playing frame. Award effects apply only once it is negative, and the item
	 * panel's fire key returns straight to play while it is 0 or more.
	 */
	private int countdown;
	// fixed-point cosine for 0..90 degrees, 4096 = 1.0
	private static short[] cosTable = {4096, 4095, 4093, 4090, 4086, 4080, 4073, 4065, 4056, 4045, 4033, 4020, 4006, 3991,
			3974, 3956, 3937, 3917, 3895, 3872, 3848, 3823, 3797, 3770, 3741, 3712, 3681, 3649, 3616, 3582, 3547, 3510,
			3473, 3435, 3395, 3355, 3313, 3271, 3227, 3183, 3137, 3091, 3043, 2995, 2946, 2896, 2845, 2793, 2740, 2687,
			2632, 2577, 2521, 2465, 2407, 2349, 2290, 2230, 2170, 2109, 2048, 1985, 1922, 1859, 1795, 1731, 1665, 1600,
			1534, 1467, 1400, 1333, 1265, 1197, 1129, 1060, 990, 921, 851, 781, 711, 640, 570, 499, 428, 356, 285, 214,
			142, 71, 0};
	// fixed-point sine for 0..90 degrees, 4096 = 1.0
	private static short[] sinTable = {0, 71, 142, 214, 285, 356, 428, 499, 570, 640, 711, 781, 851, 921, 990, 1060, 1129,
			1197, 1265, 1333, 1400, 1467, 1534, 1600, 1665, 1731, 1795, 1859, 1922, 1985, 2047, 2109, 2170, 2230, 2290,
			2349, 2407, 2465, 2521, 2577, 2632, 2687, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227,
			3271, 3313, 3355, 3395, 3435, 3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 3848,
			3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093,
			4095, 4096};
	/**
	 * Centre of the flying score label in screen pixels, not fixed point. It is drawn after the
	 * 54-pixel playfield translate is undone.
	 */
	private int targetCenterX;
	private int targetCenterY;
	/**
	 * Label size that grows to double during the drop and shrinks during the fly. draw uses the
	 * fixed label size instead.
	 */
	private int scoreSizeW;
	private int scoreSizeH;

	private void resetStars() {
		// Marks every particle slot free by setting all seven fields to -1. The x and y fields are
		// the ones that matter.
		for (int i = 0; i < this.stars.length; ++i) {
			for (int j = 0; j < this.stars[0].length; ++j) {
				this.stars[i][j] = -1;
			}
		}

	}

	private void drawStars(Graphics graphics) {
		try {
			// The star strip holds three frames side by side. A particle's frame index in field 6
			// picks one through the clip window.
			int frameWidth = this.starImage.getWidth() / 3;
			int frameHeight = this.starImage.getHeight();

			for (int i = 0; i < this.stars.length; ++i) {
				if (this.stars[i][0] != -1 || this.stars[i][1] != -1) {
					// Converts fixed-point centre coordinates to a top-left corner for a
					// frame-sized clip.
					int left = (this.stars[i][0] >> 8) - (frameWidth >> 1);
					int top = (this.stars[i][1] >> 8) - (frameHeight >> 1);
					graphics.setClip(left, top, frameWidth, frameHeight);
					// Shifts the whole strip left by frame index * frameWidth so only the chosen
					// frame falls inside the clip. Anchor 20 is TOP|LEFT.
					graphics.drawImage(this.starImage, left - this.stars[i][6] * frameWidth, top, 20);
				}
			}
		} catch (RuntimeException e) {
			System.out.println("draw Star ERROR");
			e.printStackTrace();
			return;
		}

	}

	private void updateStars() {
		for (int i = 0; i < this.stars.length; ++i) {
			if (this.stars[i][0] != -1 || this.stars[i][1] != -1) {
				// Gravity step: field 5 (256, one pixel per frame per frame) is added to vertical
				// speed before moving. A particle launched upward therefore slows, then falls.
				this.stars[i][3] += this.stars[i][5];
				this.stars[i][0] += this.stars[i][2];
				// The particle is freed once its pixel y passes 126.
				this.stars[i][1] += this.stars[i][3];
				// Field 4 is counted up here but is not read by drawStars.
				++this.stars[i][4];
				if (this.stars[i][1] >> 8 > 126) {
					this.stars[i][0] = -1;
					this.stars[i][1] = -1;
				}
			}
		}

	}

	private void spawnStars(int x, int y, int count, boolean burst) {
		// starBurst is stored, but the shown code never reads it.
		this.starBurst = burst;
		// Always fills slots from index 0, so a new burst overwrites any stars still in flight. It
		// is capped at 20 particles.
		int limit = Math.min(count, this.stars.length);

		for (int i = 0; i < limit; ++i) {
			this.stars[i][0] = x;
			this.stars[i][1] = y;
			// nextInt() % n keeps the sign of nextInt, so horizontal speed falls in -1023..1023
			// (about ±4 px per frame). Vertical speed falls in -3073..3073.
			this.stars[i][2] = this.game.random.nextInt() % 1024;
			this.stars[i][3] = this.game.random.nextInt() % 3074;
			this.stars[i][4] = Math.abs(this.game.random.nextInt() % 5);
			this.stars[i][5] = 256;
			// Picks one of the three star frames, 0..2.
			this.stars[i][6] = Math.abs(this.game.random.nextInt() % 3);
		}

	}

	public final void processSceneChange() {
		// Acts only once the result screen has set sceneChanged. The flag is cleared first, so the
		// menu switch happens once.
		if (this.game.sceneChanged) {
			this.game.sceneChanged = false;
			this.game.releaseScene(MainCanvas.SCENE_AIM);
			this.game.createScene(MainCanvas.SCENE_MENU);
			this.game.sceneIndex = MainCanvas.SCENE_MENU;
			this.game.rowCursor = 0;
			this.game.stopSound();
			// Drops references to the scene's images once the menu scene has been created.
			targetImage = null;
			timeNumImage = null;
			aimImage = null;
			holeImage = null;
			scoreLabelImage = null;
			smokeImage = null;
			largeNumImage = null;
			starImage = null;
			tigerImage = null;
			dxImage = null;
		}

	}

	public ArcheryScreen(MainCanvas game) {
		// Same 38-pixel starting scroll as the field initialiser, 9728 / 256.
		this.scrollX = 9728;
		this.scrollSpeed = 0;
		this.firstVisibleBoard = 0;
		this.nextBoardIndex = 0;
		this.boards = new int[6][4];
		this.spawning = false;
		this.autoAim = false;
		this.scoreX = 2;
		this.scoreY = 3;
		this.flashTimer = 0;
		this.flashType = 0;
		this.aimTargetX = 0;
		this.aimTargetY = 0;
		this.scoreThresholds = new int[]{4, 7, 10, 12, 14, 16, 18, 20};
		this.aiming = false;
		this.dxSprite = null;
		this.spriteX = 40;
		// The sprite row sits 91 pixels above the bottom, which is the same line drawBackground
		// anchors the floor to.
		this.spriteY = this.screenHeight - 91;
		this.boardsScrolledOff = false;
		this.scrolling = false;
		this.maxArrows = 6;
		this.arrowsUsed = 0;
		this.animStep = -1;
		this.animDuration = 8;
		// Two ints per arrow (x, y).
		this.arrowPositions = new int[this.maxArrows << 1];
		this.wobbleTimer = -1;
		this.shotTimer = 4000;
		this.archerSprite = null;
		this.archerX = this.screenWidth + 100;
		this.archerY = 0;
		this.archerSpeed = -10;
		this.archerPhase = -1;
		this.lastScore = 0;
		this.scorePopupX = 0;
		this.scorePopupY = 0;
		this.scorePopupTimer = -1;
		this.roundScores = new int[6];
		// Starting values of the four result slots. Only slot 1, the player's currentSlot, keeps
		// its value and adds the round totals; randomizeScores overwrites the others.
		this.scores = new int[]{45, 0, 52, 54};
		this.baseScore = 0;
		this.currentSlot = 1;
		this.newSlotOpened = false;
		this.starBurst = false;
		this.pendingSlotScore = false;
		this.awaitingInput = false;
		this.stars = new int[20][7];
		// Text keys indexed by award type. Index 11 is the text shown for an empty medal slot.
		this.archeryKeys = new String[]{"archery0", "archery1", "archery2", "archery3", "archery4", "archery5", "archery6", "archery7",
			"archery8", "archery9", "archery10", "archery11"};
		this.countdown = 0;
		this.game = game;
	}

	public final void enter() {
		// Sets the frame interval of the shared loop, and pendingSave makes the result phase call
		// updateRecords.
		this.game.frameInterval = 60L;
		this.game.pendingSave = true;
		this.state = PHASE_LOADING;
	}

	private void resetTarget() {
		// Starts the label intro for the next arrow. The label drops from above the screen at
		// horizontal centre.
		this.animStep = 0;
		this.targetCenterX = this.screenWidth >> 1;
		this.targetCenterY = -20;
		this.scoreSizeW = this.scoreLabelImage.getWidth();
		// The score label image holds seven rows stacked vertically. One row is a seventh of its
		// height.
		this.scoreSizeH = this.scoreLabelImage.getHeight() / 7;
	}

	public final void update() {
		switch (this.state) {
			case PHASE_LOADING:
				// Loading is driven by game.slideFrames. Images load in batches at values 1, 3, 5
				// and 7, and later steps use them.
				this.game.updateResultProgress();
				this.game.resultPanel.update();

				try {
					switch (this.game.slideFrames) {
						// Each resource is loaded only if still null, so re-entering the scene
						// reuses images that processSceneChange did not clear.
						case 1 -> {
							if (this.targetImage == null) {
								this.targetImage = Image.createImage("/archery/target.png");
							}
							if (this.scoreLabelImage == null) {
								this.scoreLabelImage = Image.createImage("/archery/scorelab.png");
							}
							if (this.wallImage == null) {
								this.wallImage = Image.createImage("/archery/wall.png");
							}
							if (this.floorImage == null) {
								this.floorImage = Image.createImage("/archery/floor.png");
							}
							if (this.bgImage == null) {
								this.bgImage = Image.createImage("/archery/bg.png");
							}
						}
						case 3 -> {
							if (this.ironLineImage == null) {
								this.ironLineImage = Image.createImage("/archery/ironline.png");
							}
							if (this.aimImage == null) {
								this.aimImage = Image.createImage("/archery/aim.png");
							}
							if (this.holeImage == null) {
								this.holeImage = Image.createImage("/archery/hole.png");
							}
							if (this.timeNumImage == null) {
								this.timeNumImage = Image.createImage("/archery/timenum.png");
							}
						}
						case 5 -> {
							if (this.smokeImage == null) {
								this.smokeImage = Image.createImage("/archery/smoke.png");
							}
							if (this.largeNumImage == null) {
								this.largeNumImage = Image.createImage("/largenum.png");
							}
							if (this.starImage == null) {
								this.starImage = Image.createImage("/star.png");
							}
							if (this.tigerImage == null) {
								this.tigerImage = Image.createImage("/tiger3.png");
							}
						}
						case 7 -> {
							if (this.frameImage == null) {
								this.frameImage = Image.createImage("/archery/frame.png");
							}
							if (this.dxImage == null) {
								this.dxImage = Image.createImage("/archery/dx.png");
							}
						}
					}
				} catch (Exception e) {
					System.out.println("Archery load IMG ERROR " + e);
				}

				// Order: 8..14 run setup steps, 15..16 start the scene sound, 17 or more ends
				// loading and starts play.
				if (this.game.slideFrames >= 17) {
					this.game.slideFrames = 0;
					this.game.pendingAction = -1;
					this.state = PHASE_PLAYING;
				} else if (this.game.slideFrames >= 15) {
					this.game.soundId = 2;
					this.game.soundVariant = -1;
					this.game.playSound();
				} else if (this.game.slideFrames >= 8) {
					// pendingAction counts setup steps from -1. Step 2 needs ironLineImage and
					// bgImage, which were loaded at slideFrames 1 and 3.
					if (++this.game.pendingAction == 0) {
						this.game.resultPanel.setState(1, 0);
					} else if (this.game.pendingAction == 2) {
						// Aim column at screen centre in fixed point: screenWidth << 7 equals
						// (screenWidth / 2) * 256.
						this.aimTargetX = this.screenWidth << 7;
						// Shift binds looser than +, so the whole pixel sum (iron line height plus
						// half the background height) is shifted to fixed point.
						this.aimTargetY = this.ironLineImage.getHeight() + (this.bgImage.getHeight() >> 1) << 8;
						this.resetTarget();
						this.resetStars();
					} else if (this.game.pendingAction == 11) {
						if (this.dxSprite == null) {
							this.dxSprite = new Sprite(this.dxImage, "archery/dx", (byte) -1);
						}

						this.dxSprite.setState(0, 0);
						if (this.archerSprite == null) {
							// The walk-on figure reuses game.resultPanel as its sprite.
							this.archerSprite = this.game.resultPanel;
						}

						this.archerSprite.setState(0, 0);
						this.archerX = this.screenWidth + 100;
						this.archerY = this.screenHeight / 3;
						this.game.resultPanel.setState(0, 0);
					}
				}
				break;
			case PHASE_PLAYING:
				this.scrollScene();
				// Award effects requested from the item panel apply here. Award 4 is only cleared
				// because its effect already ran in PHASE_ITEMS, while award 8 arms autoAim for
				// the next shot.
				if (--this.countdown < 0) {
					switch (this.game.awardIndex) {
						case 4:
							this.game.awardIndex = -1;
							break;
						case 8:
							this.autoAim = true;
							this.game.awardIndex = -1;
					}
				}

				++this.frameCounter;
				if (this.animStep >= 0 && this.animStep < 10) {
					++this.animStep;
				} else if (this.animStep == 10) {
					// Drop phase: 18 pixels per frame until the label centre reaches mid-screen.
					// It then holds at step 20 until fire is pressed.
					this.targetCenterY += 18;
					if (this.scoreSizeW < this.scoreLabelImage.getWidth() << 1) {
						this.scoreSizeW += 2;
					}

					if (this.scoreSizeH < this.scoreLabelImage.getHeight() / 7 << 1) {
						this.scoreSizeH += 2;
					}

					if (this.targetCenterY >= this.screenHeight >> 1) {
						this.targetCenterY = this.screenHeight >> 1;
						this.animStep = 20;
					}
				} else if (this.animStep >= 30) {
					++this.animStep;
					int targetX = this.scoreX + this.scoreLabelImage.getWidth() / 2;
					// Target is the label row for the next slot in the score column. The +54
					// accounts for the playfield being drawn 54 pixels lower than this label.
					int targetY = this.scoreY + this.scoreLabelImage.getHeight() / 7 / 2 + this.scoreLabelImage.getHeight() / 7 * (this.arrowsUsed + 1) + 54;
					// Moves by (step - 30) / 8 of the remaining gap. With animDuration 8 this is
					// 1/8, 2/8 and so on, and step 38 covers the full remainder, so the label
					// lands exactly.
					this.targetCenterX += (targetX - this.targetCenterX) * (this.animStep - 30) / this.animDuration;
					this.targetCenterY += (targetY - this.targetCenterY) * (this.animStep - 30) / this.animDuration;
					if (this.scoreSizeW > this.scoreLabelImage.getWidth()) {
						this.scoreSizeW -= 2;
					}

					if (this.scoreSizeH > this.scoreLabelImage.getHeight() / 6) {
						this.scoreSizeH -= 2;
					}

					// After the fly ends, aiming starts with a full shot timer and a new set of
					// boards scrolls in.
					if (this.animStep > 30 + this.animDuration) {
						this.animStep = -1;
						this.aimX = this.aimTargetX;
						this.aimY = this.aimTargetY;
						this.aiming = true;
						this.shotTimer = 4000;
						this.initBoards();
					}
				}

				if (this.archerPhase == 0) {
					this.archerX += this.archerSpeed;
					// The figure walks left 10 pixels per frame from screenWidth + 100 and stops
					// 40 pixels left of centre.
					if (this.archerX <= this.screenWidth / 2 - 40) {
						this.archerX = this.screenWidth / 2 - 40;
						this.archerPhase = 1;
					}
				} else if (this.archerPhase == 1) {
					if (this.archerSprite.state != 1) {
						this.archerSprite.setState(1, 0);
					}

					if (this.archerSprite.finished) {
						this.archerPhase = 2;
						// Offers award 4 if the player has one. Otherwise showAward changes
						// nothing and the figure walks on next frame.
						this.showAward(4);
					}
				} else if (this.archerPhase == 2) {
					if (this.archerSprite.state != 0) {
						this.archerSprite.setState(0, 0);
					}

					this.archerX += this.archerSpeed;
					if (this.archerX < -50) {
						this.archerX = this.screenWidth + 100;
						this.archerPhase = -1;
						// Award 4 was used: the slot just filled is taken back and zeroed, and the
						// round is replayed.
						if (this.pendingSlotScore) {
							this.pendingSlotScore = false;
							--this.arrowsUsed;
							if (this.arrowsUsed < 0) {
								this.arrowsUsed = 0;
							}

							this.roundScores[this.arrowsUsed] = 0;
						}

						// Six slots fill a game, so after the sixth the totals are settled and the
						// result phase starts. showAward(10) may then offer the reroll.
						if (this.arrowsUsed < 6) {
							this.resetTarget();
						} else {
							this.randomizeScores();
							this.baseScore = this.scores[this.currentSlot];
							this.state = PHASE_RESULT;
							this.showAward(10);
						}
					}
				}

				if (this.aiming) {
					if (this.shotTimer > 0) {
						this.shotTimer -= 10;
					}

					// Timer expiry uses up one slot with no score and no arrow position, and
					// starts the walk-on.
					if (this.shotTimer <= 0) {
						this.shotTimer = 0;
						if (this.arrowsUsed < this.maxArrows) {
							++this.arrowsUsed;
							this.arrowPositions[this.arrowsUsed - 1 << 1] = -1000;
							this.arrowPositions[(this.arrowsUsed - 1 << 1) + 1] = -1000;
							this.roundScores[this.arrowsUsed - 1] = 0;
							this.aiming = false;
						}

						this.archerPhase = 0;
					}
				}

				if (this.wobbleTimer >= 0) {
					++this.wobbleTimer;
					if (this.wobbleTimer > 6) {
						this.wobbleTimer = -1;
					}
				}

				if (this.scorePopupTimer >= 0) {
					++this.scorePopupTimer;
					this.scorePopupY -= 5;
					// The score popup rises 5 pixels per frame but never above 2 pixels below the
					// iron line, and lasts 16 frames.
					if (this.scorePopupY < this.ironLineImage.getHeight() + 2) {
						this.scorePopupY = this.ironLineImage.getHeight() + 2;
					}

					if (this.scorePopupTimer > 15) {
						this.scorePopupTimer = -1;
					}
				}

				if (this.flashTimer > 0) {
					--this.flashTimer;
				} else if (this.aimX != this.aimTargetX) {
					this.aimX = this.aimTargetX;
				}

				this.updateStars();
				if (this.dxSprite != null) {
					this.dxSprite.update();
					// Sprite state 1 is a one-shot animation that returns to state 0 when
					// finished.
					if (this.dxSprite.state == 1 && this.dxSprite.finished) {
						this.dxSprite.setState(0, 0);
					}
				}

				if (this.archerSprite != null && this.archerPhase >= 0) {
					this.archerSprite.update();
				}
				break;
			case PHASE_AWARD_PROMPT:
				break;
			case PHASE_RESULT:
				++this.game.frameTick;
				// Records are updated on each result frame for as long as game.pendingSave stays
				// set.
				if (this.game.pendingSave) {
					this.game.updateRecords(this.scores, true);
				}
				break;
			case PHASE_ITEMS:
				if (this.game.showGambling) {
					++this.game.slideStep;
				}

				if (this.game.showAwards) {
					++this.game.animTick;
				}

				// Runs once the gambling animation has advanced at least one step and has been
				// switched off, then applies the chosen award.
				if (this.game.slideStep > 0 && !this.game.showGambling) {
					switch (this.game.awardIndex) {
						case 4:
							this.scoreLabelImage.getWidth();
							this.scoreLabelImage.getHeight();
							// Award 4 bursts 20 stars from mid-screen at the figure's height,
							// marks the slot for replay and restarts the label intro.
							this.spawnStars(this.screenWidth << 7, this.archerY - 20 << 8, 20, false);
							this.newSlotOpened = false;
							this.pendingSlotScore = true;
							this.resetTarget();
							this.state = PHASE_PLAYING;
							break;
						case 8:
							this.state = PHASE_PLAYING;
							break;
						case 10:
							// Award 10 leads to the reroll phase. previousState there is
							// PHASE_RESULT, stored by showAward(10).
							this.state = PHASE_REROLL;
					}

					this.game.inputEnabled = true;
				}
				break;
			case PHASE_PAUSE:
				break;
			case PHASE_HELP:
				break;
			case PHASE_REROLL:
				// resultCode counts reroll frames: from 10 to 39 the score is rolled each frame,
				// from 40 to 70 it holds and blinks in draw, and after 70 it returns.
				++this.game.resultCode;
				if (this.game.resultCode >= 10) {
					if (this.game.resultCode < 40) {
						// Rolls within ±59 of the pre-reroll score, clamped to 0..360. For
						// example, a base of 40 and a roll of -55 gives 0.
						this.scores[this.currentSlot] = this.baseScore + this.game.random.nextInt() % 60;
						this.scores[this.currentSlot] = Math.min(360, this.scores[this.currentSlot]);
						this.scores[this.currentSlot] = Math.max(0, this.scores[this.currentSlot]);
					} else if (this.game.resultCode > 70) {
						this.game.resultCode = 0;
						this.state = this.previousState;
					}
				}
		}

	}

	private void randomizeScores() {
		// The player's slot adds every slot total to its starting value. Each other slot becomes
		// 50..90 percent of a stored best score, for example best 200 at 75 percent gives 150.
		for (int slot = 0; slot < this.scores.length; ++slot) {
			if (slot == this.currentSlot) {
				for (int round = 0; round < this.roundScores.length; ++round) {
					this.scores[slot] += this.roundScores[round];
				}
			} else {
				// The best-score table is indexed by sceneIndex - 3.
				int best = this.game.bestScores[this.game.sceneIndex - 3];
				int percent = Math.abs(this.game.random.nextInt() % 41) + 50;
				this.scores[slot] = best * percent / 100;
			}
		}

	}

	public final void draw(Graphics graphics) {
		switch (this.state) {
			case PHASE_LOADING:
				this.game.drawResultProgress(graphics);
				break;
			case PHASE_PLAYING:
				// The playfield is drawn 54 pixels lower. Everything up to the matching
				// translate(0, -54) uses that offset.
				graphics.translate(0, 54);
				this.drawBackground(graphics);
				this.drawTargets(graphics);
				if (this.aiming) {
					int offsetX = 0;
					int offsetY = 0;
					int[] shake;
					// flashTimer indexes the five-entry offset tables, so the aim marker swings
					// out and back as the timer counts down.
					if (this.flashTimer > 0) {
						if (this.flashType == 1) {
							shake = new int[]{-1, -5, -13, -5, -1};
							offsetX = shake[this.flashTimer];
						} else if (this.flashType == 2) {
							shake = new int[]{1, 5, 13, 5, 1};
							offsetX = shake[this.flashTimer];
						} else {
							shake = new int[]{0, -1, -4, -9, -16};
							offsetY = shake[this.flashTimer];
						}
					}

					graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
					if (this.aimImage != null) {
						graphics.drawImage(this.aimImage, (this.aimX >> 8) + offsetX, (this.aimY >> 8) + offsetY, 3);
					} else {
						graphics.setColor(0);
						graphics.drawArc(this.aimX >> 8, this.aimY >> 8, 5, 5, 0, 360);
					}
				}

				this.drawEffects(graphics);
				this.drawScores(graphics);
				if (this.dxSprite != null) {
					this.dxSprite.draw(graphics, this.spriteX, this.spriteY, false, false);
				}

				this.drawArcher(graphics);
				this.drawStars(graphics);
				this.drawFrame(graphics);
				graphics.translate(0, -54);

				try {
					// The label shows the row for the next slot, (arrowsUsed + 1), by shifting the
					// image up behind a one-row clip.
					if (this.animStep >= 0) {
						int labelWidth = this.scoreLabelImage.getWidth();
						int labelHeight = this.scoreLabelImage.getHeight() / 7;
						int left = this.targetCenterX - labelWidth / 2;
						int top = this.targetCenterY - labelHeight / 2;
						graphics.setClip(left, top, labelWidth, labelHeight);
						graphics.drawImage(this.scoreLabelImage, left, top - (this.arrowsUsed + 1) * labelHeight, 20);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				this.game.drawBlinkingOk(graphics, false);
				break;
			case PHASE_AWARD_PROMPT:
				this.game.drawBottomPanel(graphics, -1);
				break;
			case PHASE_RESULT:
				graphics.translate(0, 54);
				this.drawBackground(graphics);
				this.drawTargets(graphics);
				this.drawFrame(graphics);
				graphics.translate(0, -54);
				// Result phase shows the frozen playfield under the high-score view.
				this.game.drawHiscore(graphics, 3);
				break;
			case PHASE_ITEMS:
				graphics.translate(0, 54);
				this.drawBackground(graphics);
				this.drawTargets(graphics);
				this.drawEffects(graphics);
				this.drawScores(graphics);
				this.drawStars(graphics);
				if (this.dxSprite != null) {
					this.dxSprite.draw(graphics, this.spriteX, this.spriteY, false, false);
				}

				this.drawArcher(graphics);
				this.drawFrame(graphics);
				graphics.translate(0, -54);
				this.game.drawGamblingResult(graphics);
				this.game.drawAwards(graphics);
				break;
			case PHASE_PAUSE:
				this.game.drawPauseMenu(graphics);
				this.game.drawBlinkingBack(graphics, false);
				break;
			case PHASE_HELP:
				MainCanvas.drawBackground(graphics, this.tigerImage);
				this.game.drawBlinkingBack(graphics, false);
				break;
			case PHASE_REROLL:
				graphics.translate(0, 54);
				this.drawBackground(graphics);
				this.drawTargets(graphics);
				this.drawEffects(graphics);
				if (this.dxSprite != null) {
					this.dxSprite.draw(graphics, this.spriteX, this.spriteY, false, false);
				}

				// Rolling frames always show the number. Afterwards it is hidden on every fourth
				// resultCode, so it blinks.
				if (this.game.resultCode < 40) {
					drawNumber(graphics, this.screenWidth >> 1, (this.screenHeight >> 1) - 15, this.scores[this.currentSlot], this.largeNumImage, 11, -1, 20, 0);
				} else if (this.game.resultCode % 4 != 0) {
					drawNumber(graphics, this.screenWidth >> 1, (this.screenHeight >> 1) - 15, this.scores[this.currentSlot], this.largeNumImage, 11, -1, 20, 0);
				}

				this.drawFrame(graphics);
		}

	}

	public final void handleInput() {
		switch (this.state) {
			case PHASE_LOADING:
			default:
				break;
			case PHASE_PLAYING:
				if (this.game.keyCode == MainCanvas.KEY_SOFT2) {
					// Saving the state lets onAction(0) resume play after the pause menu.
					this.previousState = this.state;
					this.state = PHASE_PAUSE;
				}

				// Fire during the label hold (step 20) releases the label to fly to its row.
				if ((this.game.keyCode == MainCanvas.KEY_FIRE || this.game.keyCode == MainCanvas.KEY_NUM5) && this.animStep == 20) {
					this.animStep = 30;
				}

				// A scoring shot needs an idle label, a hidden figure, a free slot and time left.
				// It counts only while a board is in the shot window.
				if ((this.game.keyCode == MainCanvas.KEY_FIRE || this.game.keyCode == MainCanvas.KEY_NUM5) && this.animStep == -1 && this.archerPhase == -1 && this.arrowsUsed < 6
						&& this.shotTimer > 0) {
					if (this.aiming && this.spawning) {
						if (this.dxSprite != null && this.dxSprite.state != 1) {
							this.dxSprite.setState(1, 0);
						}

						if (this.autoAim) {
							// autoAim moves the aim onto the board centre. The shake direction
							// then shows which way the aim jumped.
							this.aimX = this.boards[this.firstVisibleBoard][0];
							if (this.aimX >> 8 < this.screenWidth >> 1) {
								this.flashType = 1;
							} else if (this.aimX >> 8 > this.screenWidth >> 1) {
								this.flashType = 2;
							} else {
								this.flashType = 3;
							}
						} else {
							this.flashType = 3;
						}

						// Hole offset in pixels, (aimX - boardX) >> 8, is stored on the board for
						// drawTargets. Clearing field 3 lets the hole draw.
						int holeOffset = this.boards[this.firstVisibleBoard][2] = this.aimX - this.boards[this.firstVisibleBoard][0] >> 8;
						this.boards[this.firstVisibleBoard][3] = 0;
						int boardX = this.boards[this.firstVisibleBoard][0];
						// boardY equals aimY, so only horizontal distance counts. The squared
						// value is in fixed point squared.
						int boardY = this.aimY;
						int distanceSquared = (boardX - this.aimX) * (boardX - this.aimX) + (boardY - this.aimY) * (boardY - this.aimY);

						// integer square root, computed two decimal digits at a time
						String digits = Integer.toString(distanceSquared);
						// The root is found digit by digit on decimal pairs, so an odd-length
						// number gets a leading zero. For a 6-pixel miss, 1536 squared is 2359296,
						// padded to "02359296" and split into pairs 02, 35, 92, 96.
						if (digits.length() % 2 != 0) {
							digits = "0" + digits;
						}

						int length = digits.length();
						int[] pairs = new int[length / 2];
						String[] pairTexts = new String[length / 2];
						int[] rootDigits = new int[length / 2];
						for (int i = 0; i < pairs.length; ++i) {
							pairTexts[i] = digits.substring(i << 1, (i << 1) + 2);
							pairs[i] = Integer.parseInt(pairTexts[i]);
						}

						int remainder = 0;
						for (int i = 0; i < pairs.length; ++i) {
							int current = remainder * 100 + pairs[i];
							int divisor = 0;
							// Builds the root found so far from the earlier digits. After the
							// first digit it is doubled and shifted (times 20), as in long-hand
							// square root.
							for (int j = 0; j < i; ++j) {
								divisor = divisor * 10 + rootDigits[j];
							}

							if (i > 0) {
								divisor = divisor * 20;
							}

							// Takes the largest digit j with (divisor + j) * j at most current. In
							// the example the digits come out 1, 5, 3, 6 with remainders 1, 10,
							// 183, 0, giving 1536.
							for (int j = 0; j <= 10; ++j) {
								if ((divisor + j) * j > current) {
									rootDigits[i] = j - 1;
									break;
								}
							}

							remainder = current - (divisor + rootDigits[i]) * rootDigits[i];
						}

						// The distance is still fixed point, so it is compared against ring radii
						// shifted left by 8.
						int distance = 0;
						for (int i = 0; i < rootDigits.length; ++i) {
							distance = distance * 10 + rootDigits[i];
						}

						int score;
						int ring = 0;
						while (true) {
							if (ring >= this.scoreThresholds.length) {
								score = 0;
								break;
							}

							// Example: 1536 is not under 4 << 8 (1024) but is under 7 << 8 (1792),
							// so ring 1 scores 9. A distance of 20 pixels or more scores 0.
							if (distance < this.scoreThresholds[ring] << 8) {
								score = 10 - ring;
								break;
							}

							++ring;
						}

						this.lastScore = score;
						// Adds to the slot being filled during this scroll pass, so several boards
						// can add to one slot.
						this.roundScores[this.arrowsUsed] += this.lastScore;
						this.scorePopupTimer = 0;
						this.scorePopupX = this.aimX >> 8;
						this.scorePopupY = this.aimY >> 8;
						// Close enough to show a hole: smoke starts, and 2 stars per point burst
						// from the aim, for example 18 stars for a 9.
						if (Math.abs(holeOffset) <= 20) {
							this.wobbleTimer = 0;
							this.spawnStars(this.aimX, this.aimY, this.lastScore << 1, true);
						}

						this.flashTimer = 5;
						// Clearing spawning blocks a second shot until the next board enters the
						// window.
						this.spawning = false;
					}
				}

				if (this.game.keyCode == MainCanvas.KEY_STAR && this.awaitingInput) {
					this.game.animTick = 0;
					this.game.slideStep = 0;
					this.game.slidePause = 0;
					this.game.selectedMedal = 0;
					this.game.showAwards = true;
					this.showAwardPanel();
					this.state = PHASE_ITEMS;
				}
				break;
			case PHASE_AWARD_PROMPT:
				this.game.handleLotteryInput();
				break;
			case PHASE_RESULT:
				// Leaving the result sets menuResult (4 in competition mode, otherwise 1) and
				// raises sceneChanged for processSceneChange.
				if (this.game.keyCode == MainCanvas.KEY_SOFT2 || this.game.keyCode == MainCanvas.KEY_FIRE) {
					if (this.game.competitionMode) {
						this.game.menuResult = 4;
					} else {
						this.game.menuResult = 1;
					}

					this.game.sceneChanged = true;
				}
				break;
			case PHASE_PAUSE:
				this.game.handlePauseMenuInput();
				break;
			case PHASE_HELP:
				if (this.game.keyCode == MainCanvas.KEY_SOFT2) {
					this.state = PHASE_PAUSE;
				}
				break;
			case PHASE_ITEMS:
				// Left and right step through medal slots with wraparound and rebuild the
				// description dialog.
				if (this.game.keyCode == -3 || this.game.keyCode == MainCanvas.KEY_NUM4) {
					--this.game.selectedMedal;
					if (this.game.selectedMedal < 0) {
						this.game.selectedMedal = this.game.medalCounts.length - 1;
					}

					this.showAwardPanel();
					this.game.animTick = 0;
				} else if (this.game.keyCode == -4 || this.game.keyCode == MainCanvas.KEY_NUM6) {
					++this.game.selectedMedal;
					if (this.game.selectedMedal >= this.game.medalCounts.length) {
						this.game.selectedMedal = 0;
					}

					this.showAwardPanel();
					this.game.animTick = 0;
				} else if (this.game.keyCode == MainCanvas.KEY_FIRE || this.game.keyCode == MainCanvas.KEY_NUM5) {
					// While countdown is 0 or more, fire just resumes play without using a medal.
					if (this.countdown >= 0) {
						this.state = PHASE_PLAYING;
					} else if (this.game.medalCounts[this.game.selectedMedal][1] > 0) {
						this.game.awardIndex = this.game.medalCounts[this.game.selectedMedal][0];
						// Types other than 4 and below 10 are used up here and start the gambling
						// animation. An emptied slot becomes type 11 with count 1, the empty
						// entry.
						if (this.game.awardIndex != 4 && this.game.awardIndex < 10) {
							--this.game.medalCounts[this.game.selectedMedal][1];
							if (this.game.medalCounts[this.game.selectedMedal][1] <= 0) {
								this.game.medalCounts[this.game.selectedMedal][0] = 11;
								this.game.medalCounts[this.game.selectedMedal][1] = 1;
							}

							this.game.inputEnabled = false;
							this.game.showGambling = true;
						} else {
							// Types 4 and 10 and above are not consumed from this panel.
							this.state = PHASE_PLAYING;
						}
					} else {
						this.game.showGambling = false;
						this.state = PHASE_PLAYING;
					}

					this.game.showAwards = false;
				} else if (this.game.keyCode == MainCanvas.KEY_STAR || this.game.keyCode == MainCanvas.KEY_SOFT2) {
					this.game.showAwards = false;
					this.game.showGambling = false;
					this.state = PHASE_PLAYING;
				}
		}

	}

	public final void onAction(int mode) {
		// Mode 0 resumes the phase saved before pausing, 1 opens help, and 2 opens the item panel.
		if (mode == 0) {
			this.state = this.previousState;
		} else if (mode == 1) {
			this.state = PHASE_HELP;
		} else if (mode == 2) {
			this.state = PHASE_ITEMS;
		}

	}

	private void initBoards() {
		int boardX;
		// Steps 76 pixels from the scroll position until a board's left edge would be off the
		// right of the screen, so every board starts out of view.
		for (boardX = this.scrollX >> 8; boardX - (this.targetImage.getWidth() >> 1) < this.screenWidth; boardX += 76) {
		}

		for (int i = 0; i < this.boards.length; ++i) {
			// Even boards hang from the upper iron line, and odd boards sit one background height
			// lower, alternating rows.
			int boardY = this.ironLineImage.getHeight() + i % 2 * this.bgImage.getHeight();
			this.boards[i][0] = boardX << 8;
			this.boards[i][1] = boardY << 8;
			this.boards[i][2] = 1000;
			this.boards[i][3] = 1000;
			boardX += 76;
		}

		this.firstVisibleBoard = 0;
		this.nextBoardIndex = 0;
		// Scroll speed grows with each slot: -5 pixels per frame for the first, then half a pixel
		// faster per slot, for example -6 pixels at arrowsUsed 2.
		this.scrollSpeed = -1280 - (this.arrowsUsed << 7);
		this.autoAim = false;
		this.spawning = false;
		this.awaitingInput = true;
		this.scrolling = true;
	}

	private void scrollScene() {
		this.scrollX += this.scrollSpeed;
		// Wrapping by 19456 (76 pixels) keeps the iron-line tiling seamless, since the tiles
		// repeat every 76 pixels.
		if (this.scrollX <= -9728) {
			this.scrollX += 19456;
		}

		this.boardsScrolledOff = true;

		for (int i = 0; i < this.boards.length; ++i) {
			this.boards[i][0] += this.scrollSpeed;
			// Stays false while any board centre is right of minus half the target width, in fixed
			// point.
			if (this.boards[i][0] >= -this.targetImage.getWidth() << 7) {
				this.boardsScrolledOff = false;
			}
		}

		// The end of a pass starts the walk-on and opens the next slot. The slot's score is
		// whatever hits added during the pass.
		if (this.boardsScrolledOff && this.scrolling) {
			this.lastScore = 0;
			this.archerPhase = 0;
			this.aiming = false;
			this.scrolling = false;
			this.awaitingInput = false;
			if (this.arrowsUsed < this.maxArrows) {
				this.newSlotOpened = true;
				++this.arrowsUsed;
			}
		}

		if (this.scrolling) {
			// (screenWidth + 76) << 7 is (screenWidth + 76) / 2 pixels. With screenWidth 240 a
			// board enters the window at 158 and leaves it at (240 - 76) / 2 = 82.
			if (this.nextBoardIndex < this.boards.length && this.boards[this.nextBoardIndex][0] <= this.screenWidth + 76 << 7) {
				++this.nextBoardIndex;
				this.spawning = true;
			}

			if (this.firstVisibleBoard < this.boards.length && this.boards[this.firstVisibleBoard][0] <= this.screenWidth - 76 << 7) {
				++this.firstVisibleBoard;
				// Once the last board has left the window, no further shot can score in this pass.
				if (this.firstVisibleBoard >= this.boards.length) {
					this.spawning = false;
				}
			}

		}
	}

	private void showAwardPanel() {
		String text;
		// A slot with a positive count shows its award text. An empty slot shows the key at index
		// 11.
		if (this.game.medalCounts[this.game.selectedMedal][1] > 0) {
			int award = this.game.medalCounts[this.game.selectedMedal][0];
			text = "" + Localizer.get(this.archeryKeys[award]);
		} else {
			text = "" + Localizer.get(this.archeryKeys[11]);
		}

		int lineHeight = MainCanvas.smallFont.getHeight() + 1;
		int width = this.screenWidth - 10;
		int height = lineHeight * 2;
		// The dialog starts at y 272. On short screens its height shrinks so it ends 5 pixels
		// above the bottom.
		if (height + 277 > this.screenHeight) {
			height = this.screenHeight - 272 - 5;
		}

		Dialog.setup(5, 272, width, height, 255, 0, 6892032);
		Dialog.setText(text);
	}

	private void showAward(int award) {
		int lineHeight = MainCanvas.smallFont.getHeight() + 1;
		int top = this.screenHeight - lineHeight * 2 - 20;
		int width = this.screenWidth - 12;
		int height = lineHeight * 2;

		// The first slot holding this award type with a positive count is selected and prompted
		// for. With none, the phase does not change.
		for (int i = 0; i < this.game.medalCounts.length; ++i) {
			if (this.game.medalCounts[i][0] == award && this.game.medalCounts[i][1] > 0) {
				this.game.selectedMedal = i;
				String key = "use_award" + award;
				Dialog.setup(6, top + 6, width, height, 255, 0, 6892032);
				Dialog.setText(Localizer.get(key), false);
				this.previousState = this.state;
				this.state = PHASE_AWARD_PROMPT;
				break;
			}
		}

	}

	private void drawBackground(Graphics graphics) {
		this.ironLineImage.getWidth();
		int top = this.ironLineImage.getHeight();
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		graphics.drawImage(this.bgImage, 0, top, 20);
		int width = this.bgImage.getWidth();
		int height = this.bgImage.getHeight();
		// The background is drawn three times across: normal, mirrored (TRANS_MIRROR), normal.
		graphics.drawRegion(this.bgImage, 0, 0, width, height, 2, width, top, 20);
		graphics.drawImage(this.bgImage, width + width, top, 20);
		width = this.wallImage.getWidth();
		this.wallImage.getHeight();
		top = (this.ironLineImage.getHeight() << 1) + this.bgImage.getHeight();

		// Wall tiles repeat ceil(screenWidth / width) times below the lower iron line.
		for (int i = 0; i < (this.screenWidth + width - 1) / width; ++i) {
			graphics.drawImage(this.wallImage, 0 + i * width, top, 20);
		}

		width = this.floorImage.getWidth();
		height = this.floorImage.getHeight();
		top = this.screenHeight - 91;
		// The floor is anchored BOTTOM|LEFT at screenHeight - 91, with a mirrored copy to its
		// right.
		graphics.drawImage(this.floorImage, 0, top, 36);
		graphics.drawRegion(this.floorImage, 0, 0, width, height, 2, 0 + width, top, 36);
	}

	private void drawFrame(Graphics graphics) {
		// The clip starts at -54 so the top frame, above the translated origin, is visible.
		graphics.setClip(0, -54, this.screenWidth, this.screenHeight);
		graphics.drawImage(this.frameImage, 0, -54, 20);
		graphics.drawImage(this.frameImage, 0, 229, 20);
	}

	private void drawTargets(Graphics graphics) {
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);

		// One extra tile beyond ceil(screenWidth / 76) covers the gap left by the scroll offset.
		for (int i = 0; i < (this.screenWidth + 76 - 1) / 76 + 1; ++i) {
			int lineX = (this.scrollX >> 8) + i * 76;
			graphics.drawImage(this.ironLineImage, lineX, 0, 17);
			int lineY = this.ironLineImage.getHeight() + this.bgImage.getHeight();
			// The lower iron line is the same image rotated 180 degrees, placed below the
			// background band.
			graphics.drawRegion(this.ironLineImage, 0, 0, this.ironLineImage.getWidth(), this.ironLineImage.getHeight(), 3, lineX, lineY, 17);
		}

		for (int i = 0; i < this.boards.length && this.scrolling; ++i) {
			int boardX = this.boards[i][0] >> 8;
			int boardY = this.boards[i][1] >> 8;
			// Boards are culled once their centre is more than half a target width outside the
			// screen.
			if (boardX >= -this.targetImage.getWidth() >> 1 && boardX <= this.screenWidth + (this.targetImage.getWidth() >> 1)) {
				// Upper-row boards are drawn rotated and hang from their y. Lower-row boards are
				// upright and anchored at their bottom.
				if (boardY < this.ironLineImage.getHeight() + (this.wallImage.getHeight() >> 1)) {
					graphics.drawRegion(this.targetImage, 0, 0, this.targetImage.getWidth(), this.targetImage.getHeight(), 3, boardX, boardY, 17);
				} else {
					graphics.drawImage(this.targetImage, boardX, boardY, 33);
				}

				if (Math.abs(this.boards[i][2]) <= 20 && Math.abs(this.boards[i][3]) <= 20) {
					int holeX = boardX + this.boards[i][2];
					// Holes are drawn at the current aim height rather than a stored y.
					int holeY = this.aimY >> 8;
					graphics.drawImage(this.holeImage, holeX, holeY, 3);
				}
			}
		}

		graphics.drawImage(this.scoreLabelImage, this.scoreX, this.scoreY, 20);
	}

	private void drawScores(Graphics graphics) {
		for (int i = 0; i < this.arrowsUsed; ++i) {
			// During the walk-on the newest slot is skipped here, because drawArcher shows it in
			// large digits.
			if (this.archerPhase == -1 || i != this.arrowsUsed - 1) {
				int digits = 1;
				if (this.roundScores[i] > 9) {
					digits = 2;
				}

				// Each slot's score sits right of the label, on label row i + 1.
				drawNumber(graphics, this.scoreX + (this.scoreLabelImage.getWidth() + 10), this.scoreY + (i + 1) * (this.scoreLabelImage.getHeight() / 7),
						this.roundScores[i], this.timeNumImage, 12, digits, 8, 0);
			}
		}

	}

	private void drawEffects(Graphics graphics) {
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		if (this.wobbleTimer >= 0) {
			int frameWidth = this.smokeImage.getWidth() / 5;
			int frameHeight = this.smokeImage.getHeight();
			int left = (this.aimX >> 8) - (frameWidth >> 1);
			// The smoke rises 4 pixels per frame, and wobbleTimer also picks the frame in the
			// five-frame strip.
			int top = (this.aimY >> 8) - (this.wobbleTimer << 2);
			graphics.setClip(left, top, frameWidth, frameHeight);
			graphics.drawImage(this.smokeImage, left - this.wobbleTimer * frameWidth, top, 20);
		}

		if (this.scorePopupTimer >= 0) {
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			graphics.setFont(MainCanvas.defaultFont);
			// White copies offset by one pixel in four directions, then a black copy on top, give
			// the score an outline.
			graphics.setColor(-1);
			int popupX = this.scorePopupX;
			int popupY = this.scorePopupY;
			graphics.drawString(Integer.toString(this.lastScore), popupX + 1, popupY, 17);
			graphics.drawString(Integer.toString(this.lastScore), popupX, popupY + 1, 17);
			graphics.drawString(Integer.toString(this.lastScore), popupX - 1, popupY, 17);
			graphics.drawString(Integer.toString(this.lastScore), popupX, popupY - 1, 17);
			graphics.setColor(0);
			graphics.drawString(Integer.toString(this.lastScore), popupX, popupY, 17);
		}

	}

	private void drawArcher(Graphics graphics) {
		if (this.archerSprite == null) {
			return;
		}

		if (this.archerPhase == -1) {
			return;
		}

		// The large score is shown only once the figure has walked left of centre and a new slot
		// was opened by a finished pass.
		if (this.archerX < this.screenWidth >> 1) {
			int digits = 1;
			if (this.arrowsUsed > 0 && this.roundScores[this.arrowsUsed - 1] > 9) {
				digits = 2;
			}

			if (this.newSlotOpened) {
				int spacing = this.largeNumImage.getWidth() / 11;
				drawNumber(graphics, this.screenWidth >> 1, this.archerY - 20, this.roundScores[this.arrowsUsed - 1], this.largeNumImage, 11, digits, spacing, 0);
			}
		}

		this.archerSprite.draw(graphics, this.archerX, this.archerY, false, false);
	}

	public static int sin(int degrees) {
		int sign = 1;
		// Folds any angle into 0..359, then into 0..90 with a sign. For example sin(210) gives
		// sign -1 and angle 150, then 30, which returns -2047.
		while (degrees < 0) {
			degrees += 360;
		}

		while (degrees >= 360) {
			degrees -= 360;
		}

		if (degrees >= 180) {
			sign = -1;
			degrees = 360 - degrees;
		}

		if (degrees > 90) {
			degrees = 180 - degrees;
		}

		return sign * sinTable[degrees];
	}

	public static int cos(int degrees) {
		int sign = 1;
		while (degrees < 0) {
			degrees += 360;
		}

		while (degrees >= 360) {
			degrees -= 360;
		}

		// Cosine is symmetric about 180 degrees. The second quadrant then flips the sign, so
		// cos(120) uses 60 and returns -2048.
		if (degrees >= 180) {
			degrees = 360 - degrees;
		}

		if (degrees > 90) {
			sign = -1;
			degrees = 180 - degrees;
		}

		return sign * cosTable[degrees];
	}

	private static void drawNumber(Graphics graphics, int x, int y, int value, Image digitsImage, int digitCount, int minDigits, int spacing, int mode) {
		String text;
		int length = (text = Integer.toString(value)).length();
		// Pads with leading zeros to minDigits, so 7 with minDigits 2 draws "07". A non-positive
		// minDigits means no padding.
		if (minDigits > 0 && length < minDigits) {
			for (int i = 0; i < minDigits - length; ++i) {
				text = "0" + text;
			}

			length = minDigits;
		}

		int digitWidth = digitsImage.getWidth() / digitCount;
		int digitHeight = digitsImage.getHeight();
		// Digits are spaced by the larger of frame width and spacing, and the run is centred on x.
		int step = Math.max(digitWidth, spacing);
		int left = x - length * step / 2;

		for (int i = 0; i < length; ++i) {
			int digit = text.charAt(i) - 48;
			// The clip is reset to the screen and intersected with one digit cell. The strip is
			// then shifted so that digit's frame falls in the cell.
			graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			graphics.clipRect(left + i * step, y, digitWidth, digitHeight);
			graphics.drawImage(digitsImage, left + i * step - digit * digitWidth, y, 20);
		}

	}
}
