/*
 * Drives a full-screen game: a dedicated thread runs a fixed-rate loop that sends input, updates
 * and scene-change handling to the current Scene, then repaints it. When sceneForIndex returns a
 * different object after processSceneChange, the loop switches to that scene and calls its enter.
 * The canvas also acts as the first scene (the sound on/off choice) and loads the images the other
 * scenes share. Records persist in the "gameRecord" store as five fixed records. Static and
 * instance drawing helpers render the pause menu, lottery, result bar, leaderboard and digit
 * strips, and read shared fields such as keyCode, sceneIndex, frameTick and inputEnabled.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Runnable so the constructor can start the loop on its own thread, and Scene so the canvas is
 * returned by sceneForIndex for any sceneIndex that matches no game scene; its handleInput, update
 * and draw then run the sound selection screen.
 */
public final class MainCanvas extends Canvas implements Runnable, Scene
{
	/**
	 * Owning MIDlet; exitGame is the only place that calls back into it.
	 */
	private SportsMIDlet midlet = null;
	

	//游戏
	private FaceScreen introScene = null;
	/**
	 * One field per scene id: createScene builds an object only while its field is null,
	 * releaseScene clears it, and sceneForIndex returns the field as it stands, so a scene keeps
	 * its state until it is released.
	 */
	private MiniGameScreen menuScene = null;
	private HurdleScene hurdleScene = null;
	private DivingScreen divingScene = null;
	private WeightGame weightScene = null;
	private ArcheryScreen archeryScene = null;
	private JumpScene jumpScene = null;
	private RowingScene rowingScene = null;
	
	
	/**
	 * Seeded from the clock at construction and sampled twenty times per frame by
	 * drawGamblingResult; nextInt can be negative, so each % term spans both signs, e.g. nextInt()
	 * % 23 lies in -22..22.
	 */
	Random random = null;
/**
 * Result strip sprite, built in the constructor once loadCommonRes has set resultImage;
 * updateResultProgress advances slideFrames only while its state is 0.
 */
Sprite resultPanel = null;
	
	//音乐
	 private SoundManager soundManager = null;
	
		/** 本画面的内部状态 0=开头画面 1=声音选择 */
	private byte sceneId = 1;
	/**
	 * Scene the loop drives and paint draws; run reassigns it every frame from sceneForIndex, and
	 * it starts as this canvas.
	 */
	private Scene currentScene =null;
	/**
	 * Chooses the active scene through sceneForIndex. For event scenes (SCENE_HURDLE 3 to
	 * SCENE_WIELDOAR 8), sceneIndex - 3 is the row 0..5 into bestScores, rankGrid,
	 * recordScoreGrid, helpKeys and recordSlotMap; diving (4), for example, uses row 1.
	 */
	byte sceneIndex = 0;
	/**
	 * Change request raised by input handlers and consumed by the current scene's
	 * processSceneChange; here that consumption clears it and moves to the intro scene.
	 */
	boolean sceneChanged = false;
	//屏幕尺寸
	static int screenWidth = 0;
	/**
	 * Static so the static drawing helpers can use them; the constructor fixes them at 240x320
	 * instead of asking the canvas for its size.
	 */
	static int screenHeight = 0;
	
	/** 以帧为单位,开头画面已经显示的时间 */
	private int frameCounter = 0;
	/** 切换场景时清零的下标 */
	int rowCursor = 0;
	
	/** 场景切换后经过的帧数 */
	int frameTick = 0;
	
	int resultCode = 0;
	
	/*用于控制游戏帧速***********************************************************************************************/
	/** 每帧开始的时间 */
	private long frameStartTime = 0;
	/** 每帧运行到刷新的时间 */
	private long frameElapsed = 0;
	/** 每帧理想的持续时间 */
	long frameInterval = 60;
	/** 每帧需要暂停的时间 */
	private long sleepTime = 0;
	
	/*字体  ***********************************************************************************************/
	/** 小号字体，用于游戏界面的文字显示  */
	final static Font smallFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
	/** 标准字体，用于流程画面的字体显示 */
	static final Font defaultFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
	
	/*按键相关  ***********************************************************************************************/
	/** 用户正在按下的按键 */
	byte keyCode = 0;
	
	/** 是否被中断暂停 */
	private boolean paused = false;
	/** 是否接受用户输入 */
	boolean inputEnabled = false;
	/** 是否开启声音 */
	private boolean soundEnabled = false;
	/** 暂停菜单退出游戏时选择结果的标志 */
	boolean competitionMode = false;
	/** 菜单所用画面的解锁项目数量 */
	byte unlockLevel = 0;
	/*音乐 ***********************************************************************************************/
	/** 要播放的音效的ID */
	 byte soundId = -1;	
	 /** 要播放的音效的变化ID */
	 byte soundVariant = -1;
	 
	
	
	/** 每帧处理完输入后清零的按键状态 */
	private byte keyHandled = 0;
	
	
	/***************************************************************************************/
	
	/** 备用图片（未使用） */
	private Image spareImageA = null;
	 /** 备用图片（未使用） */
	private Image spareImageB = null;
	 /** 备用图片（未使用） */
	private Image spareImageC = null;
	
	/**********最高记录画面所用图像*****************/
	/** 排行榜上部和下部图像 */
	private Image topHiscoreImage = null;
	/**
	 * Drawn once per leaderboard row by drawHiscore as the sliding panel that carries the row's
	 * label, picture and score.
	 */
	private Image bottomHiscoreImage = null;
		/** 排行榜背景 */
	private Image hiscoreBgImage = null;
	/**
	 * Strip of event marks; pointBounds gives each event's start and width, and drawHiscore clips
	 * to the slice for gameMode.
	 */
	private Image programMarkImage = null;
	/**
	 * Six event names stacked in equal rows; drawHiscore clips to one row of height getHeight() /
	 * 6.
	 */
	private Image programNameImage = null;
		/** 人物肖像 */
	private Image playerPicImage = null;
		/** 奖牌图片 */
	private Image magicPicImage = null;
	/** 得分用数字 */
	private Image timeNumImage = null;
	/**
	 * Row labels for the leaderboard: cells are 14 pixels wide and row i shows cell i.
	 */
	private Image numberImage = null;
	;


	/** 奖牌背景图像 */
Image awardFrameImage = null;
/**
 * Sheet of 41-pixel-wide award cells; drawAwards and drawGamblingResult shift it left by type * 41
 * so the clip shows one cell.
 */
Image gamblingAwardImage = null;
	/** 小号数字图片 */
	private Image smallNumImage = null;
	/** 结果窗口横条 */
	private Image resultImage = null;
	/** Tiger图片 */
	private Image tigerImage = null;
	
	/**
	 * Loop condition for run; exitGame clears it, so the thread stops after the frame in progress.
	 */
	private boolean running = false;
	/******************************************
	 各项目各选手的奖牌值：第一名为4，第四名为1
	 *****************************************/			 
	byte[][] medalGrid =new byte[][]{ 
	 {0, 0, 0,  0 },
	 {0, 0, 0,  0 },
	 {0, 0, 0,  0 },
	 {0, 0, 0,  0 },
	 {0, 0, 0,  0 },
	 {0, 0, 0,  0 },
	};
	
	/**
	 * Help text keys in event row order; handlePauseMenuInput indexes it with sceneIndex - 3.
	 */
	final String[] helpKeys = {"HURDLE_HELP","diving_help","weight_help", "archery_help", "jump_help","rowing_help"};
	/** 最高记录所用数值 */
	public int[] bestScores = {6100, 420, 200, 320, 95,7500};
	/**
	 * Per event row, one stored score for each of the four player slots; saved as record 4 by
	 * updateRecords.
	 */
	private int[][] recordScoreGrid = new int[6][4];//用来标记历史选手的各项得分
	/**
	 * Per event row, the player slots in finishing order; -1 means the event has no result yet and
	 * drawHiscore leaves that row's picture and score out. updateRecords fills a row and saveRanks
	 * stores it as record 5.
	 */
	private byte[][] rankGrid = {{-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1},{-1, -1, -1, -1}};

	/** ok和back按钮图片*/
private Image okImage = null;
private Image backImage = null;
	
	/** 光标图片*/
	private Image cursorImage = null;
	
	/** 暂停菜单退出时的结果：0=返回主菜单 1或3=退出游戏 */
	byte menuResult = 0;
	byte pendingAction = -1;
	/** 结果进度条的帧计数 */
	int slideFrames = 0;
	/** 当前菜单选项的下标 */
	private int menuIndex = 0;
	/** 游戏主界面菜单选项次序 */
	private static byte[] menuOrder = {0, 1, 2, 3};
	/** 暂停菜单文字的键 */
	private final String[] menuLabels = {"continue", "gamehelp", "quitgame", "mainmenu"};
	
	/*抽奖用值***********************************************************************************************/
	/** 奖牌框动画用计数器 */
	int animTick = 0;
	
	
	
	/**
	 * Box colour per award type, indexed by medalCounts[i][0] in drawAwards; there are 12 entries,
	 * covering types 0..11, and 11 is the type an emptied box turns into.
	 */
	private final int[] awardBoxColors = {
		0xFFBB87, 0x9DE0F0, 0xA8EC89,
		0xFF87CA, 0xFF87CA, 0xA29DF0,
		0xEEED98, 0xFF8170, 0x4EF9A7,
		0xFF5672, 0xFF5672, 0xF4F950
	};
		/** 奖牌图像各段的起点和宽度 */
		 private int[][] segmentBounds =new int[][]{
		{0, 51}, {51, 52}, {103, 53}, {156, 69}, {225, 56}, {281, 24}, {305, 33}, {338, 40}, {378, 41}, {419, 35}, {454, 50}};
		/** 每个奖牌盒的奖牌类型和剩余数量 */
		int[][] medalCounts = {{0, 10}, {1, 10}, {6, 10}};
	/** 选中的奖牌盒下标 */
	int selectedMedal = 0;
	/** 抽中的奖牌类型	 */
	int awardIndex = -1;
	/** 抽奖结果动画的步数 */
	int slideStep = 0;
	/** 滚动效果的暂停 */
	int slidePause = 0;
	
	/** 是否显示奖牌盒 */
	boolean showAwards = false;
	/** 是否显示抽奖结果动画 */
	boolean showGambling = false;
	
	/**每个记录项目每帧移动的距离 */
	private int scrollStep = 30;
	/**每个记录项目之间的间隔距离 */
	private int scrollSpacing = 180;
	/**历史纪录--》奖牌数值查表得到实际类型*/
	private final byte[] awardTypeMap = {0, -1, 1, 2};
	/**
	 * Portrait column per event row: drawHiscore shifts playerPicImage left by column * 28 when a
	 * row's award type maps to -1.
	 */
	private final byte[] portraitColumns = {0, 4, 2, 1, 3, 0};
	/** 项目标记图各段的起点和宽度 */
	private final short[][] pointBounds = {
		{0, 34}, {34, 40}, {74, 43}, {117, 36}, {153, 38}, {191, 48}};
		/**
		 * Direction of the leaderboard slide: true moves panels in from the right to rest, false
		 * moves them out to the left. run sets it on every scene change and drawHiscore sets it
		 * once every panel has left.
		 */
		boolean scrollReset = true;
		/** 排行榜当前显示的项目 */
		private int gameMode = 0;

		/** 闪烁效果用计数器 */
	private int blinkCounter = 0;
	boolean pendingSave = false;
	/**
	 * Set by updateRecords when the winning score beats the stored best; drawHiscore then blinks
	 * the header best score, hiding it on frames where frameTick % 4 == 0.
	 */
	private boolean newRecord = false;
	
	/**当前游戏的选手排名 值为：0～3 默认0为最强*/
	private byte [] rankOrder = new byte[4];
	
	/**当前游戏的选手分数*/
	private int [] scoreBuffer = new int[4];

	/**
	 * Maps event row (sceneIndex - 3) to the medalGrid row that updateRecords writes; rows 4 and 5
	 * are swapped, so event row 4 writes medalGrid row 5.
	 */
	private byte[] recordSlotMap = {0, 1, 2, 3, 5, 4};

	/*构造器 ***********************************************************************************************/
	public  MainCanvas(SportsMIDlet midlet)
	{
		this.midlet = midlet;
	
		// Called before images load and before the loop thread starts, so Dialog is initialised
		// before any frame is drawn.
		Dialog.init();
		
		
		random = new Random( System.currentTimeMillis() );
		
		// Takes the whole display, so the 240x320 layout below covers the full canvas.
		setFullScreenMode( true );
		
		// Every layout computation in the draw methods below derives from these two values.
		screenWidth = 240;
		screenHeight =320;
		
		// Must be true before the thread starts, or run would leave its loop at once.
		running = true;
		
		// Images load before resultPanel is built from resultImage; a failed load is only printed,
		// so construction continues with some images still null.
		loadCommonRes();
		
		if (resultPanel == null) {
			resultPanel = new Sprite(resultImage, "result", (byte) -1);
		}
		
		// The first screen shown is the sound choice, not SCENE_LOGO.
		sceneId = SCENE_SOUND;
		inputEnabled = true;
		
		soundManager = new SoundManager();
		
		//进入第一个画面
		 currentScene = this;
		
		 //读取纪录	
			loadRecords();
		
		// The thread starts last, after the records are loaded and currentScene is set, so the
		// first frame sees complete state.
		new Thread( this ).start();
	
	}	
	
	
	/*运行*/
	public final void run()
	{
		//*游戏循环 
		while ( running )
		{
			// 循环开始时的系统时间(毫秒)
			frameStartTime = System.currentTimeMillis();
			// Order per frame: input, update unless paused, processSceneChange, then switch.
			// sceneForIndex is queried again after processSceneChange because that call may change
			// sceneIndex. Frame pacing then sleeps frameInterval minus the work time: 45 ms of
			// work gives a 15 ms sleep, and 70 ms gives 0.
			if(currentScene != null)
			{
				// -- 获取用户按键输入
				currentScene.handleInput();
				// The key is cleared right after handleInput, so one press is handled once;
				// keyPressed only sets it and keyReleased does nothing.
				keyCode = keyHandled = 0;
				//更新坐标
				if (!paused) {
					// -- 更新场景（画面） 
					currentScene.update();
				}
				
				// -- 获取当前场景
				currentScene = sceneForIndex(); 
				// -- 处理场景切换请求
				 currentScene.processSceneChange();
				
				// -- 获取下一个场景
				Scene nextScene =  sceneForIndex(); 
				// -- 如果已经切换到下一个场景的话
				if(currentScene != nextScene)
				{
					// A new scene starts its leaderboard slide and frame count from scratch.
					scrollReset = true;
					frameTick = 0;
					// enter runs on the new scene once it is current, before this frame's repaint.
					currentScene = nextScene;
					//重载下一个场景的资源
					currentScene.enter();
				}
			}

			// -- 再生当前屏幕
			repaint();
			// 执行循环所花费的毫秒数
			frameElapsed = System.currentTimeMillis() - frameStartTime;
	
			// 循环需要暂停的毫秒数
			sleepTime = Math.max(0, frameInterval - frameElapsed);
		
			// 进入睡眠状态
			try{ Thread.sleep(sleepTime); }catch(Exception e){}
		
		}
	} 




	//*/绘制
	protected final void paint( Graphics gc )
	{

		// While paused, the scene is not drawn; a black screen with two localized lines stays up
		// until keyPressed sees KEY_STAR or pointerPressed sees a tap in the middle band.
		if ( paused )
		{
			// 设置修剪区域
			gc.setClip( 0, 0, screenWidth, screenHeight );
			
			gc.setColor( 0x000000 );
			
			gc.fillRect( 0, 0, screenWidth, screenHeight );
			
			gc.setColor( 0xffffff );
			
			// The first line ends at a quarter of the height (80 of 320) and the second starts at
			// half height (160).
			gc.drawString( Localizer.get("interrupt") , screenWidth>>1, screenHeight>>2, Graphics.HCENTER | Graphics.BOTTOM );
			
			gc.drawString( Localizer.get("key_star"), screenWidth>>1, screenHeight>>1, Graphics.HCENTER | Graphics.TOP );
			
			return;
		}
		// -- 绘制场景
		currentScene.draw(gc);
	}
	
	
	/*  响应/*/
	protected final void keyPressed( int keyCode )
	{
		// Paused input only resumes: KEY_STAR unpauses and replays the current sound, and any
		// other key is dropped.
		if ( paused )
		{
			if ( keyCode == Canvas.KEY_STAR )
			{	
				paused = false;
				
				playSound();
			}
			return;
		}
		
		// inputEnabled gates every key; drawHiscore clears it while panels slide, and
		// handleLotteryInput clears it when a draw starts.
		if ( !inputEnabled )
		{
			return;
		}
		
		
		// Only the low byte is kept; every code compared against keyCode here (-1, -2, -5, -6, -7
		// and the 2, 5, 8 number keys) fits in a byte.
		this.keyCode = (byte) keyCode;
		// Two alternate codes are folded onto KEY_SOFT1 (-6) and KEY_SOFT2 (-7), so scenes only
		// need to compare against those.
		if (this.keyCode == -21) {
			this.keyCode = -6;
			return;
		} else if (this.keyCode == -22) {
			this.keyCode = -7;
			return;
		}
	}
	
	/* */
	protected final void keyReleased( int keyCode )
	{
		
	}
	
	/* */ 
	protected final void pointerPressed( int x, int y )
	{
		// Paused: a tap across the full width with y from (320 - 30) >> 1 = 145 to (320 + 30) >> 1
		// = 175 resumes play.
		if ( paused )
		{
			if ( x >= 0 && x <= screenWidth && y >= ( screenHeight - 30 ) >> 1 && y <= ( screenHeight + 30 ) >> 1 )
			{
				playSound();
				paused = false;
			}
			return;
		}
		
		// Unpaused taps stand in for soft keys: the 20x20 bottom-left corner gives KEY_SOFT1 and
		// the bottom-right corner gives KEY_SOFT2. Unlike keyPressed, this path does not check
		// inputEnabled.
		if(x >= 0 && x <= 20 && y >= screenHeight - 20 && y <= screenHeight) 
		{
			keyCode = -6;
		}
		if(x >= screenWidth - 20 && x <= screenWidth && y >= screenHeight - 20 && y <= screenHeight) 
		{
			keyCode = -7;
		}
	}
	
	/* */
	protected final void pointerReleased( int x, int y )
	{
		
	}
	
	
	//*/本画面的内部状态
	final static byte SCENE_LOGO = 0;			//开头画面
	final static byte SCENE_SOUND = 1;			//选择音乐/音效

	/* 
	 * 
	 *接收输入。
	 */
	public final void handleInput()
	{
		// Runs only while this canvas is the current scene. On the sound screen any confirm key
		// turns sound on and the right soft key turns it off; both raise sceneChanged, which
		// processSceneChange turns into the move to the intro scene.
		switch (sceneId)
		{
			case SCENE_LOGO :
				if (keyCode == KEY_NUM5 || keyCode == KEY_FIRE) {
					// Sets frameCounter to 30 at once, as if 30 logo frames had passed.
					frameCounter =(30);
					return;
				}
				break;
			case SCENE_SOUND :
				if (keyCode == KEY_SOFT1 || keyCode == KEY_FIRE || keyCode == KEY_NUM5) {
					//开启声音
					soundEnabled=  true;
					sceneChanged= true;
					return;
				} else if (keyCode == KEY_SOFT2) {
					//关闭声音
					soundEnabled = false;
					 sceneChanged= true;
				}
				break;
		}
	}
	
	/**
	 * The pause menu and lottery handlers call onAction on the current scene; this canvas ignores
	 * the call.
	 */
	public final void onAction(int keyCode)
	{
		
	}
	
	
	/*处理场景切换请求
	 */
	public final void processSceneChange()
	{
		// The intro scene is created before sceneIndex points at it, so the second sceneForIndex
		// call in run returns a real object whose enter is then called. rowCursor resets so the
		// next menu opens on its first item.
		if(sceneChanged)
		{
			sceneChanged = false;
			
			//创建主界面场景
			createScene(SCENE_INTRO);
			 sceneIndex = SCENE_INTRO;
			rowCursor = 0;
			
		} 
	}
	
	/**
	 * Nothing to reload: this canvas's images stay loaded from the constructor onward.
	 */
	public final void enter(){
		
	}

	/*////////更新屏幕坐标 */
	public final void update()
	{
	
		// Only the logo state counts frames; the sound screen does not change over time.
		switch (sceneId)
		{
			case SCENE_LOGO :
				++frameCounter;
				break;
		}
	}

	/** 绘制开头画面和声音选择画面 */
	public final void draw(Graphics g)
	{
		switch (sceneId)
		{
			case SCENE_LOGO :
				inputEnabled = true;
				g.setColor(0xffffff);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(null, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				return;
			case SCENE_SOUND :
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setFont(smallFont);
				g.setColor(0xffffff);
				//文字描边
				g.drawString(Localizer.get("sound"), (screenWidth >> 1) - 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
				g.drawString(Localizer.get("sound"), screenWidth >> 1, (screenHeight >> 1) - 1, Graphics.HCENTER | Graphics.TOP);
				g.drawString(Localizer.get("sound"), (screenWidth >> 1) + 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
				g.drawString(Localizer.get("sound"), screenWidth >> 1, (screenHeight >> 1) + 1, Graphics.HCENTER | Graphics.TOP);
				g.setColor(0x0E207C);
				g.drawString(Localizer.get("sound"), screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
				g.drawImage(okImage, 2, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
				g.drawImage(backImage, screenWidth - 2, screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
				break;
		}
	}

	/**
	 * Raw key values compared against keyCode; keyPressed folds two alternates onto the two soft
	 * key values.
	 */
	final static int KEY_SOFT1 = -6;
	final static int KEY_SOFT2 = -7;
	final static int KEY_UP = -1;
	final static int KEY_DOWN = -2;
	final static int KEY_FIRE = -5;
	final static int KEY_NUM2 = Canvas.KEY_NUM2;
	final static int KEY_NUM5 = Canvas.KEY_NUM5;
	final static int KEY_NUM8 = Canvas.KEY_NUM8;
	
	/**===============场景================*/
	final static byte SCENE_INTRO = 1;
	/**
	 * Values for sceneIndex, used by createScene, releaseScene and sceneForIndex; SCENE_INTRO
	 * shares the value 1 with SCENE_SOUND, but one is stored in sceneIndex and the other in
	 * sceneId.
	 */
	final static byte SCENE_MENU = 2;
	
	/**
	 * Event ids run 3..8 so that id - 3 gives the row 0..5 in the per-event arrays.
	 */
	final static byte SCENE_HURDLE = 3;		//栏架
	final static byte SCENE_DIVING = 4;		//跳水
	final static byte SCENE_WEIGHT = 5;	//举重
	final static byte SCENE_AIM = 6;		//射箭
	final static byte SCENE_JUMPSTICK = 7;	//跳跃
	final static byte SCENE_WIELDOAR = 8;	//划船
	
/* 
 * 创建场景
 * */
	public  final void createScene( int id )
	{
		// Creation is lazy: an existing object is reused unchanged, so a repeated call with the
		// same id keeps that scene's state, and an unknown id does nothing.
		switch ( id )
		{
			case SCENE_INTRO :
				if ( introScene== null )
				{
					introScene= new FaceScreen( this );
				}
				break;
			case SCENE_MENU :
				if ( menuScene == null )
				{
					menuScene = new MiniGameScreen( this );
				}
				break;
			case SCENE_HURDLE :
				if ( hurdleScene == null )
				{
					hurdleScene = new HurdleScene( this );
				}
				break;
			
			case SCENE_DIVING :
				if ( divingScene == null )
				{
					divingScene = new DivingScreen( this );
				}
				break;
				
			case SCENE_WEIGHT :
				if ( weightScene == null )
				{
					weightScene = new WeightGame( this );
				}
				break;
				
			case SCENE_AIM :
				if ( archeryScene == null )
				{
					archeryScene = new ArcheryScreen( this );
				}
				break;
				
			case SCENE_JUMPSTICK :
				if ( jumpScene == null )
				{
					jumpScene = new JumpScene( this );
				}
				break;
			case SCENE_WIELDOAR :
				if ( rowingScene == null )
				{
					rowingScene = new RowingScene( this );
				}
				break;
			default:
				break;
		}
	}
	
	/** 释放场景 */
	public final void releaseScene( int id )
	{
		// Dropping the reference means a later createScene with the same id builds a fresh object.
		switch ( id )
		{
			
			case SCENE_INTRO :
				if ( introScene != null )
				{
					introScene = null;
				}
				break;
			case SCENE_MENU :
				if ( menuScene != null )
				{
					menuScene = null;
				}
				break;
			case SCENE_HURDLE :
				if ( hurdleScene != null )
				{
					hurdleScene = null;
				}
				break;
			
			case SCENE_DIVING :
				if ( divingScene != null )
				{
					divingScene = null;
				}
				break;
				
			case SCENE_WEIGHT :
				if ( weightScene != null )
				{
					weightScene = null;
				}
				break;
				
			case SCENE_AIM :
				if ( archeryScene != null )
				{
					archeryScene = null;
				}
				break;
				
			case SCENE_JUMPSTICK :
				if ( jumpScene != null )
				{
					jumpScene = null;
				}
				break;
			case SCENE_WIELDOAR :
				if ( rowingScene != null )
				{
					rowingScene = null;
				}
				break;			
			
		}
	}

	
	/** 用于初始化所有屏幕共通使用的图像资源 */
	private void loadCommonRes()
	{
  
		// All images load in one try block, so the first failing createImage stops the loads after
		// it and those fields stay null. The null checks keep images that are already loaded, so a
		// second call only retries the missing ones.
		try {
			if (okImage == null) {
				okImage = Image.createImage("/ok.png");
			}
			if (backImage == null) {
				backImage = Image.createImage("/back.png");
			}
			if (cursorImage == null) {
				cursorImage = Image.createImage("/wgtcursor.png");
			}
			if (hiscoreBgImage == null) {
				hiscoreBgImage = Image.createImage("/hiscorebg.png");
			}
			if (topHiscoreImage == null) {
				topHiscoreImage = Image.createImage("/tophiscore.png");
			}
			if (bottomHiscoreImage == null) {
				bottomHiscoreImage = Image.createImage("/bottomhiscore.png");
			}
			if (programMarkImage == null) {
				programMarkImage = Image.createImage("/programmark.png");
			}
			if (programNameImage == null) {
				programNameImage = Image.createImage("/programname.png");
			}
			if (playerPicImage == null) {
				playerPicImage = Image.createImage("/playerpic.png");
			}
			if (magicPicImage == null) {
				magicPicImage = Image.createImage("/magicpic.png");
			}
			if (numberImage == null) {
				numberImage = Image.createImage("/number.png");
			}
			if (timeNumImage == null) {
				timeNumImage = Image.createImage("/archery/timenum.png");
			}
			if (smallNumImage == null) {
				smallNumImage = Image.createImage("/smallnum.png");
			}
			if (awardFrameImage == null) {
				awardFrameImage = Image.createImage("/awardframe.png");
			}
			if (gamblingAwardImage == null) {
				gamblingAwardImage = Image.createImage("/gamblingaward.png");
			}
			if (resultImage == null) {
				resultImage = Image.createImage("/result.png");
			}
			if (tigerImage == null) {
				tigerImage = Image.createImage("/tiger3.png");
			}
		} catch (Exception ex) {
			System.out.println("loadCommonRes() errors!:  " + ex);
		}
	}
	
	/**
	 * 开启声音时播放当前音效
	 */
	public final void playSound()
	{
		// Plays soundId with soundVariant only when the player turned sound on; any exception from
		// the player is swallowed, so a sound failure does not interrupt the frame.
		try
		{
			if(soundEnabled)
			{
				 soundManager.play(soundId, soundVariant);
			}
		}
		catch(Exception e){}
	}
	
	/** 停止当前的音效 */
	public final void    stopSound()
	{
		soundManager.stop();
	}
	
	/** 隐藏时 */
	protected final void hideNotify()
	{
		// Called when the canvas is hidden. paint then shows the interrupt screen and run skips
		// update; handleInput still runs but sees keyCode 0, because both key and pointer handlers
		// return early while paused.
		paused = true;
		
		soundManager.stop();
	}
	
	/* 退出游戏 */
	public final void    exitGame()
	{
		
		
		 // Stops sound and ends the loop before asking the MIDlet to exit; the loop thread may
		 // still finish the frame in progress.
		 soundManager.stop();
		
		running = false;
		
		midlet.exit();
	}
	
	/**
	 * Maps sceneIndex to its scene field; any other value, including the initial 0, yields this
	 * canvas. A field that has not been created is returned as null.
	 */
	private Scene sceneForIndex() {
		if (sceneIndex == SCENE_INTRO) {
			return introScene;
		} else if (sceneIndex == SCENE_MENU) {
			return menuScene;
		} else if (sceneIndex == SCENE_HURDLE) {
			return hurdleScene;
		} else if (sceneIndex == SCENE_DIVING) {
			return divingScene;
		} else if (sceneIndex == SCENE_WEIGHT) {
			return weightScene;
		} else if (sceneIndex == SCENE_AIM) {
			return archeryScene;
		} else if (sceneIndex == SCENE_JUMPSTICK) {
			return jumpScene;
		} else if (sceneIndex == SCENE_WIELDOAR) {
			return rowingScene;
		}
		return this;
	}
	
		
			/**********读取游戏纪录  //存储游戏纪录*/
			private void loadRecords() {
				// Store layout, ids 1 to 5: 1 holds unlockLevel as a byte, 2 the six best scores
				// as ints, 3 medalGrid as 24 bytes row by row, 4 recordScoreGrid as 24 ints, and 5
				// rankGrid as 24 bytes. The save methods rely on this fixed order.
				RecordStore recordStore = null;
				try
				{
					//已有记录则读取，否则写入默认数值
					if ((recordStore = RecordStore.openRecordStore("gameRecord", true)).getNumRecords() > 0) {
						// Walks ids 1 up to getNextRecordID() - 1; only ids 1 to 5 are parsed.
						for (int i = 1; i < recordStore.getNextRecordID(); i++) {
							recordStore.getRecordSize(i);
							byte[] bytes = recordStore.getRecord(i);
							ByteArrayInputStream bis =
								new ByteArrayInputStream(bytes, 0, bytes.length);
							DataInputStream dis = new DataInputStream(bis);
							if (i == 1) {
								unlockLevel = dis.readByte();
							}
							if (i == 2) {
								for (int j = 0; j < 6; j++) {
									// Reads a fixed six ints, matching the six entries of
									// bestScores.
									bestScores[j] = dis.readInt();
								}
							}
							if (i == 3) {
								for (int j = 0; j < medalGrid.length; j++) {
									for (int k = 0; k < medalGrid[j].length; k++) {		
										medalGrid[j][k] = dis.readByte();
									}
								}
							}
							if (i == 4) {
								for (int j = 0; j < recordScoreGrid.length; j++) {
									for (int k = 0; k < recordScoreGrid[j].length; k++) {
										recordScoreGrid[j][k] =dis.readInt();
									}
								}
							}
							if (i == 5) {
								for (int j= 0; j < rankGrid.length; j++) {
									for (int k = 0; k < rankGrid[j].length; k++) {
										rankGrid[j][k] = dis.readByte();
									}
								}
							}
						}
					} else {
						// A new store gets the defaults in id order, and addRecord numbers records
						// from 1 in creation order, so they land at ids 1..5 where setRecord later
						// overwrites them.
						for (int i = 1; i <= 5; i++) {
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(bos);
							if (i == 1) {
								dos.writeByte(unlockLevel);
							}
							if (i == 2) {
								for (int j = 0; j < bestScores.length; j++) {
									dos.writeInt(bestScores[j]);
								}
							}
							if (i == 3) {
								for (int j = 0; j < medalGrid.length; j++) {
									for (int k = 0; k < medalGrid[j].length; k++) {		
										dos.writeByte(medalGrid[j][k]);
									}
								}
							}
							if (i == 4) {
								for (int j = 0; j < recordScoreGrid.length; j++) {
									for (int k = 0; k < recordScoreGrid[j].length; k++) {
										dos.writeInt(recordScoreGrid[j][k]);
									}
								}
							}
							if (i == 5) {
								for (int j = 0; j < rankGrid.length; j++) {
									for (int k = 0; k < rankGrid[j].length; k++) {
										dos.writeByte(rankGrid[j][k]);
									}
								}
							}
							dos.flush();
							dos.close();
							
							byte[] data = bos.toByteArray();
							recordStore.addRecord(data, 0, data.length);
						}
					}
				}
				catch(Exception e)
				{
				}
				finally
				{
					// The store is closed in finally even when reading fails; fields not yet read
					// keep their current values.
					if (recordStore != null) {
						try {
							recordStore.closeRecordStore();
						} catch (Exception ex) {
						}
					}
				}
			}
			
			/** 保存解锁数量（第1条记录） */
			public final void saveUnlockLevel(String recordStoreName) {
				// Overwrites record 1 in place; setRecord throws if that record does not exist,
				// and the exception is swallowed like every error here.
				RecordStore recordStore = null;
				try
				{
					recordStore = RecordStore.openRecordStore(recordStoreName, true);
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(bos);
					dos.writeByte(unlockLevel);
					dos.flush();
					dos.close();
					
					byte[] data = bos.toByteArray();
					recordStore.setRecord(1, data, 0, data.length);
				}
				catch(Exception e)
				{
				}
				finally{
					if (recordStore != null) {
						try {
							recordStore.closeRecordStore();
						} catch (Exception e) {
						}
					}
				}
			}
			
			/** 保存奖牌数据（第3条记录） */
			public final void saveMedals(String recordStoreName) {
				// Writes the same row-by-row byte order that loadRecords reads for record 3, so
				// the two have to change together.
				RecordStore recordStore = null;
				try
				{
					recordStore = RecordStore.openRecordStore(recordStoreName, true);
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(bos);
					for (int j = 0; j < medalGrid.length; j++) {
						for (int k = 0; k < medalGrid[j].length; k++) {		
							dos.writeByte(medalGrid[j][k]);
						}
					}
					dos.flush();
					dos.close();
					
					byte[] data = bos.toByteArray();
					recordStore.setRecord(3, data, 0, data.length);
				}
				catch(Exception e)
				{
				}
				finally{
					if (recordStore != null) {
						try {
							recordStore.closeRecordStore();
						} catch (Exception e) {
						}
					}
				}
			}
	/** 保存排名数据（第5条记录） */
	private void saveRanks(String recordStoreName) {
				// Writes rankGrid to record 5 in the order loadRecords reads it; -1 entries are
				// stored as the byte -1.
				RecordStore recordStore = null;
				try {
					recordStore = RecordStore.openRecordStore(recordStoreName, true);
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					
					DataOutputStream dos = new DataOutputStream(bos);
					for (int j= 0; j < rankGrid.length; j++) {
						for (int k = 0; k < rankGrid[j].length; k++) {
							dos.writeByte(rankGrid[j][k]);
						}
					}
					dos.flush();
					dos.close();
					
					byte[] data = bos.toByteArray();
					recordStore.setRecord(5, data, 0, data.length);
				}
				catch(Exception e) {
				}
				finally {
					if (recordStore != null) {
						try
						{
							recordStore.closeRecordStore();
						}
						catch (Exception e)
						{
						}
					}
				}
	}
	/** 处理暂停菜单的按键输入 */
	public final void handlePauseMenuInput() {
		// Runs while a scene's pause menu is up. rowCursor is the highlighted row and wraps at
		// both ends: moving up from 0 lands on 3, moving down from 3 lands on 0.
		if ((keyCode == KEY_NUM2) || (keyCode == KEY_UP)) {
			//上移一项
			if (--rowCursor < 0) {
				rowCursor = menuOrder.length - 1;
			}
		} else if ((keyCode == KEY_NUM8) || (keyCode == KEY_DOWN)) {
			//下移一项
			if (++rowCursor >= menuOrder.length) {
				rowCursor = 0;
			}
		} else if (keyCode == KEY_NUM5 || keyCode == KEY_FIRE) {
			// menuOrder is the identity order 0..3, so the chosen action equals the cursor row.
			byte selectedIndex = menuOrder[rowCursor];
			switch (selectedIndex) {
				case 0 :
					//Continue the current game.
					currentScene.onAction(0);
					break;
				case 1 :
					Dialog.setup(
							0x0a, 0x14,
							screenWidth - 0x14, screenHeight - 0x1e,
							0xff,
							1, 0);
		
					// sceneIndex - 3 turns an event scene id into its help key; SCENE_WEIGHT (5),
					// for example, reads helpKeys[2], weight_help.
					Dialog.setText(Localizer.get(helpKeys[sceneIndex - 3]));
					currentScene.onAction(1);
					break;
				case 2 :
					//退出游戏
					if (competitionMode) {
						// Quitting gives menuResult 3 in competition mode and 1 otherwise; it is
						// raised together with sceneChanged for the scene to act on.
						menuResult = 3;
					} else {
						menuResult = 1;
					}
					sceneChanged = true;
					break;
				case 3 :
					//返回主菜单
					menuResult = 0;
					 sceneChanged= true;
					break;
				default :
			}
		} else if (keyCode == KEY_SOFT2) {
			// The right soft key does the same as choosing continue.
			currentScene.onAction(0);
		}
	}
	/** 处理抽奖画面的按键输入 */
	public final void handleLotteryInput() {
		// The left soft key draws from the selected box: awardIndex takes the box's type and the
		// count drops by one. At zero the box becomes type 11 with count 1, so a box at {1, 1}
		// yields type 1 and turns into {11, 1}, and later draws from it yield 11.
		if (keyCode == KEY_SOFT1) {
			/** 取出选中奖牌盒的奖牌 */
			awardIndex = medalCounts[selectedMedal][0];
			/** 奖牌盒子里的奖牌数量减一 */
			if (--medalCounts[selectedMedal][1] <= 0) {
				//奖牌用完后改为空奖牌
				medalCounts[selectedMedal][0] = 11;
				medalCounts[selectedMedal][1] = 1;
			}
			// Resetting both counters restarts drawGamblingResult's slide; input stays disabled
			// from here until something turns inputEnabled back on.
			slideStep = 0;
			 slidePause= 0;
			showGambling = true;
			inputEnabled = false;
			currentScene.onAction(2);
		} else if (keyCode == KEY_SOFT2) {
			currentScene.onAction(0);
		}else if (keyCode == KEY_FIRE ) {
			// Fire scrolls the dialog by 1 until it reports its end, then resets it.
			if (!Dialog.isAtEnd()) {
				Dialog.scroll(1);
			} else {
				Dialog.reset();
			}
		}
	}
	/** 结果面板静止时推进进度条 */
	public final void updateResultProgress() {
		
		if (resultPanel.state == 0) {
			slideFrames ++;
		}
	}
	/** 绘制结果画面及底部进度条 */
	public final void drawResultProgress(Graphics g) {
		// The bar grows (screenWidth + 16) / 16 pixels per frame; at 240 wide that is slideFrames
		// * 256 / 16 = 16 pixels, so after 15 frames offset is 240 and the bar spans the screen.
		// The result sprite is drawn at the bar's end.
		int offset = (slideFrames * (screenWidth + 0x10)) / 0x10;
		 g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xffffff);
		g.drawLine(0, screenHeight - 18, screenWidth, screenHeight - 18);
		g.setColor(0xA2110C);
		g.drawLine(0, screenHeight - 18, offset, screenHeight - 18);
		resultPanel.draw(g, offset, screenHeight - 45, true, false);
	}
	
	/** 用于绘制场景 -- 绘制Menu菜单 */
	public final void drawPauseMenu(Graphics g) {
		// Rows are one font height plus one pixel. The box width comes from the first label's
		// width plus 50, and the (byte) cast keeps only the low 8 bits of that label width, as a
		// signed value.
		int height = smallFont.getHeight() + 1;
		int width = (byte) smallFont.stringWidth( Localizer.get(menuLabels[0])) + 50;
		// left leaves room for 24 pixels of frame; top centres a block five rows tall plus 12
		// pixels.
		int left = (screenWidth - width - 24) >> 1;
		int top = (screenHeight - (height * 5) - 12) >> 1;
		g.setFont(smallFont);
		if (tigerImage != null) {
				Dialog.drawBox(g, tigerImage, left, top, width + 24, (height * 4) + 12);
		}
		for (int i = 0; i < menuOrder.length; i++) {
			// The highlighted row is the one equal to the action id menuOrder[rowCursor]; it gets
			// a blue bar and white text, and the other rows are drawn in blue.
			if (i == menuOrder[rowCursor]) {
				g.setClip((left + 4), (top + 7) + (i * height), (width + 16), height);
				g.setColor(0x35BBFF);
				g.fillRect((left + 4),(top + 7) + (i * height), (width + 16), height - 1);
				g.setColor(0xffffff);
			} else {
				g.setColor(0x35BBFF);
			}
			// The clip widens back to the whole menu before each label, so the highlight clip does
			// not cut the text.
			g.setClip(left, top, width + 24, (height * 5) + 12);
			g.drawString(Localizer.get(menuLabels[i]), left + 12 + (width >> 1), (top + 7) + (i * height), Graphics.HCENTER | Graphics.TOP);
		}
		 g.setClip(left + width + 12, top, 12, (height * 5) + 12);
	}
	/** 画面背景 图像全画面显示 */
	public static void drawBackground(Graphics g, Image bgImage) {
		// Static so scenes can call it without a canvas reference. With no image it falls back to
		// a white screen with a two-pixel dark blue border; Dialog text is drawn on top in both
		// cases.
		if (bgImage != null) {
			Dialog.drawBox(g, bgImage, 0, 0, screenWidth, screenHeight);
		} else {
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0x0E207C);
			g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
			g.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
		}
		Dialog.drawText(g, false, null);
	}
	/** 绘制抽奖用的奖牌盒及底部窗口 */
	public final void drawAwards(Graphics g) {
		if (!showAwards) {
			return;
		}
		int height = smallFont.getHeight() + 1;
		g.setClip(0, 0, screenWidth, screenHeight);
		// Boxes sit 50 pixels apart: box i fills 39x39 at x = 14 + 50i, y = 216, and its 47x47
		// frame starts 4 pixels further out at x = 10 + 50i, y = 212.
		for (int i = 0; i < medalCounts.length; i++) {
			g.setColor(awardBoxColors[medalCounts[i][0]]);
			g.setClip((0xe + (i * 50)), 0xd8, 0x27, 0x27);
			g.fillRect((0xe + (i * 50)), 0xd8, 0x27, 0x27); //抽奖盒子的底色
			Dialog.drawBox(g, awardFrameImage,(0xa + (i * 50)), 0xd4, 0x2f, 0x2f); //抽奖盒子边框
			/** 抽签奖牌类型 */
			if (medalCounts[i][1] > 0 && medalCounts[i][0] != 0xb) {
				// An empty box (count 0 or type 11) shows no picture; otherwise the sheet shifts
				// so cell type fills the clip, e.g. type 6 is drawn at x = 13 + 50i - 246.
				g.setClip(0xd + (i * 50), 0xd9, 0x29, 0x26);
				g.drawImage(gamblingAwardImage,
						0xd + (i * 50) - (medalCounts[i][0] * 41), 0xd9, Graphics.TOP | Graphics.LEFT);
			}
		}
		int width = screenWidth;
		int top = height * 2 + 10;
		g.setColor(12105912);
		 g.setClip(0, 0, screenWidth, screenHeight);
		// The bottom window starts at y = 267, and its height (two rows plus 10) is capped so it
		// ends at the screen bottom: with height 320 the cap is 53.
		if ((top + 0x10b) > screenHeight) {
			top = screenHeight - 0x10b;
		}
		g.fillRect(4, 0x10f, width - 8, top - 8);
		Dialog.drawBox(g, awardFrameImage, 0, 0x10b, width, top);
		Dialog.drawText(g, false, null);
		// animTick % 5 gives 0..4, and the selected box's frame grows by twice that on every side;
		// tick 7 gives pad 4, a 55x55 frame at x = 6 + 50i, y = 208.
		int n = Math.max(animTick % 5, 0);
		int i = selectedMedal;
		int pad = n << 1;
		//选中的奖牌盒边框放大
		Dialog.drawBox(g, awardFrameImage,
				(0xa + (i * 50)) - pad, 0xd4 - pad,
				0x2f + (pad * 2), 0x2f + (pad * 2));
	
		drawBlinkingBack(g, false);
	}
	/** 绘制抽奖结果动画 */
	public final void drawGamblingResult(Graphics g) {
		if (!showGambling) {
			return;
		}
		// The black band opens 15 pixels of half height per slideStep up to 45, so step 2 gives a
		// band 60 pixels tall around the screen centre.
		int awardResultIndex =this.awardIndex;
		int square_top = screenHeight >> 1;
		int frameHeight = Math.min(slideStep * 15, 45);
		int left;
		// The award moves 30 pixels left per step starting from screenHeight, clamped at the
		// screen centre. On 240x320 it first reaches the centre at step 12 (320 - 7 * 30 = 110,
		// clamped to 120); it holds there for four calls by undoing the step, and on the fifth it
		// continues left without the clamp.
		if ((left = Math.max(screenHeight - ((slideStep - 5) * 30), screenWidth >> 1)) <= (screenWidth >> 1)) {
			if (++slidePause > 4) {
				left = Math.min(
						screenHeight - ((slideStep - 5) * 30),
						screenWidth >> 1);
			} else {
				--slideStep;
			}
		}
		// Once the award is further left than minus half its segment width, the band closes: (15 -
		// slideStep) * 15 shrinks and turns negative after step 15, and that ends the animation.
		if (left < -segmentBounds[awardResultIndex][1] >> 1) {
			frameHeight = Math.min((15 - slideStep) * 15, 45);
		}
		// Clearing the flag only stops later calls; this call still finishes drawing.
		if (frameHeight < 0) {
			showGambling = false;
		}
		g.setClip(0, (square_top - frameHeight), screenWidth, frameHeight * 2);
		g.setColor(0);
		g.fillRect(0, (square_top - frameHeight), screenWidth, frameHeight * 2);
		g.setColor(2530786);
		g.drawLine(0, (square_top - frameHeight) + 1, screenWidth, (square_top - frameHeight) + 1);
		g.drawLine(0, (square_top + frameHeight) - 2, screenWidth, (square_top + frameHeight) - 2);
		g.setClip(0, (square_top - frameHeight) + 2, screenWidth, (frameHeight * 2) - 4);
		// Twenty random streaks per frame inside the band clip give a motion effect: on 240x320,
		// x1 lies in 1..239, y1 in 116..204, and the length in 15..59.
		for (int m= 0; m  < 20; m ++) {
			int lineLength = (random.nextInt() % 23) + 37;
			int x1 = (random.nextInt() % (screenWidth >> 1)) + (screenWidth >> 1);
			int y1 = (random.nextInt() % 45) + (screenHeight >> 1);
			g.drawLine(x1 - lineLength, y1, x1, y1);
		}
			// A 41x38 clip centred on left, with the sheet shifted by awardIndex * 41, shows only
			// the drawn award's cell.
			g.setClip((left - 20), (square_top - 19), 41, 38);
			g.drawImage(gamblingAwardImage, (left - 20) - (awardResultIndex * 41), square_top, Graphics.LEFT | Graphics.VCENTER);
	}
	/** 绘制底部的白色窗口及ok/back按钮 */
	public final void    drawBottomPanel(Graphics g, int index_a) {
		// The window is two text rows plus 20 pixels tall and sits flush with the bottom; its
		// white interior is inset 4 pixels on every side.
		int len = smallFont.getHeight() + 1;
		int frameHeight = (screenHeight - (len * 2)) - 20;
		int frameWidth = screenWidth;
		int frameHeight_b = (len * 2) + 20;
		g.setColor(0xffffff); //背景色--->白色
		g.setClip(4, (frameHeight + 4), (frameWidth - 8), (frameHeight_b - 8));
		g.fillRect(4, (frameHeight + 4), (frameWidth - 8), (frameHeight_b - 8));
		Dialog.drawBox(g, awardFrameImage, 0, frameHeight, frameWidth, frameHeight_b); //窗口边框
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(okImage, 4, screenHeight - 4, Graphics.LEFT | Graphics.BOTTOM);
		g.drawImage(backImage, screenWidth - 4, screenHeight - 4, Graphics.RIGHT | Graphics.BOTTOM);
		Dialog.drawPanel(g, false, false);
	}
	
	/** 绘制最高纪录画面 */
	public final void    drawHiscore(Graphics g, int eventIndex){

		//背景设定
		int imgWidth = hiscoreBgImage.getWidth();
		// Two layouts share this method. An event scene tiles hiscoreBgImage, always shows
		// eventIndex, and slides panels 30 pixels per frame, 180 apart. Any other scene draws the
		// tiger frame with bobbing side cursors, slides panels 60 pixels per frame, 90 apart, and
		// takes eventIndex only while scrollReset is true.
		int imgHeight = hiscoreBgImage.getHeight();
		// frameTick drives every animation here; run zeroes it on a scene change, and this method
		// zeroes it once every panel has left.
		int time_Scroll = frameTick;
		// 设置修剪区域
		g.setClip(0, 0, screenWidth, screenHeight);
		// Shift binds more loosely than subtraction, so this is (screenWidth - width) >> 1, which
		// centres the image; positionY centres a 208-pixel block and then moves 13 pixels down.
		int positionX = screenWidth - topHiscoreImage.getWidth() >> 1;
		int positionY =  (screenHeight - 208>> 1) +13;
		if(sceneIndex >= SCENE_HURDLE)
		{
			
			// Ceiling division covers the whole screen: a 50-pixel tile on width 240 gives (240 +
			// 49) / 50 = 5 columns.
			for(int x = 0; x < (screenWidth + imgWidth - 1) / imgWidth; x++)
			{
				for(int y = 0; y < (screenHeight + imgHeight - 1) / imgHeight; y++)
				{
					g.drawImage(hiscoreBgImage, x * imgWidth,  y * imgHeight, Graphics.TOP | Graphics.LEFT);
				}
			}
			gameMode = eventIndex;
			scrollStep =  30;
			scrollSpacing = 180;
		}
		else
		{
			//主界面背景设定
			if(scrollReset)
			{
				gameMode = eventIndex;
			}	
			Dialog.drawBox(g, tigerImage, 0, 0, screenWidth, screenHeight);

			// The cursors bob outward by 0, 1 or 2 pixels, changing every third frame through
			// (frameTick / 3) % 3.
			int positionX_et = positionX - 2 - ((time_Scroll / 3) % 3);
			int positionY_et =  positionY + (topHiscoreImage.getHeight() >> 1);
			//左光标
			g.setClip(positionX_et - 7,  positionY_et - 5, 7, 11);
			g.drawImage(cursorImage,  positionX_et,  positionY_et, Graphics.RIGHT | Graphics.VCENTER);

			//右光标
			positionX_et = (screenWidth - positionX) + 2 + ((time_Scroll / 3) % 3);
			g.setClip(positionX_et,  positionY_et - 5, 7, 11);
			g.drawImage(cursorImage,  positionX_et,  positionY_et, Graphics.LEFT | Graphics.VCENTER);
			scrollStep =  60;
			scrollSpacing = 90;
		}
		
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(topHiscoreImage, positionX, positionY,Graphics.TOP |Graphics.LEFT);

		//项目标记
		g.setClip(positionX + 6, positionY - 5, pointBounds[gameMode][1], 49);
		g.drawImage(programMarkImage,  positionX + 6 - pointBounds[gameMode][0],  positionY + 44, Graphics.LEFT | Graphics.BOTTOM);

		//项目名称
		int pandleHeight = programNameImage.getHeight() / 6;
		// The clip shows a single row of programNameImage; the image is moved up by pandleHeight *
		// (gameMode + 1), then down 2 pixels, so row gameMode falls inside that window.
		g.setClip(0, positionY + 21 - pandleHeight, screenWidth, pandleHeight);
		g.drawImage(programNameImage,  positionX + 89 + 12,  positionY + 21 - pandleHeight * (gameMode + 1) + 2, Graphics.HCENTER | Graphics.TOP);

		// reset_clock stays true only if every panel is at or beyond -screenWidth; idle_clock
		// stays true only if every panel has reached its resting x.
		boolean reset_clock = true;
		boolean idle_clock = true;
		// Input stays blocked while panels move, and is turned back on below once all four are in
		// place.
		inputEnabled = false;
		int _startOffset = screenWidth - bottomHiscoreImage.getWidth() >> 1;
		//绘制4个人的纪录面板
		for(int i = 0; i < 4; i++)
		{
			//坐标点
			int offset;
			if(scrollReset)
			{
				// Sliding in: panel i starts at screenWidth + spacing * i and moves left by
				// scrollStep each frame until it reaches the centred x. In the event layout at
				// frame 10, panel 2 is at 240 + 360 - 300 = 300 and still moving.
				offset = Math.max(_startOffset, screenWidth + scrollSpacing * i - time_Scroll * scrollStep);
				//如果还没到最左边
				if(offset > _startOffset)
				{
					idle_clock = false;
				}
			}
			else
			{
				// Sliding out: each panel waits at rest until frameTick * scrollStep exceeds
				// spacing * (4 - i), then moves left, so row 3 leaves first and row 0 last.
				offset = Math.min(_startOffset, _startOffset + scrollSpacing * (4 - i) - time_Scroll * scrollStep);
				//如果还没到最右边
				if(offset < _startOffset)
				{
					idle_clock = false;
				}
			}
			
			if (offset > -screenWidth) {
				reset_clock = false;
			}
			
			//绘制文字牌背景
			int positionY_t =  positionY + 57 + i * 33 ;
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(bottomHiscoreImage, offset, positionY_t,Graphics.TOP | Graphics.LEFT);
			// 绘制第N名
			g.setClip(offset+ 4, positionY_t + 7, 14, 12);
			// numberImage cells are 14 pixels wide; row i shows cell i.
			g.drawImage(numberImage,offset + 4 - (i * 14),
					positionY_t + 7, Graphics.TOP | Graphics.LEFT);	
				// 如果有有效数据
			if(rankGrid[gameMode][i] != -1) {
				// Reached only for stored values other than -1. scoreBuffer is reused as scratch
				// here, which overwrites the sorted scores updateRecords left in it.
				byte rank = rankGrid[gameMode][i];
				// 设置分数
				scoreBuffer[i] = recordScoreGrid[gameMode][i];
				//设定奖牌or图片与边界	
				if(awardTypeMap[rank] == -1)
				{
					// When awardTypeMap gives -1, the row shows the event's portrait instead of a
					// medal and bobs it one pixel: (frameTick % 8) / 4 is 0 for four frames, then
					// 1 for four.
					g.setClip(offset + 20 , positionY_t + 24 - 27 - (time_Scroll % 8 / 4), 28, 27);
					g.drawImage(playerPicImage, offset + 20 - (portraitColumns[gameMode] * 28), positionY_t + 24 - (time_Scroll % 8 / 4), Graphics.LEFT | Graphics.BOTTOM);
				}
				else
				{
					g.setClip(offset + 20 , positionY_t + 24 - 27, 27, 27);
					g.drawImage(magicPicImage, offset + 20 - (awardTypeMap[rank] * 27), positionY_t + 24, Graphics.LEFT | Graphics.BOTTOM);
				}
				// 显示最高纪录（刷新纪录时闪烁）和各选手分数
				if(gameMode == 0) {
					// Each event has its own number format: rows 0 and 5 as times, rows 1, 2 and 4
					// with one decimal, row 3 as a plain integer. The header best score is drawn
					// only alongside row 0, and it blinks when newRecord is set.
					if (i == 0 && (!newRecord || time_Scroll % 4 != 0)) {
						drawTime(g, smallNumImage,12,
								  positionX + 66, (positionY + 25),8,  bestScores[gameMode]);
					} 
					drawTime(g, timeNumImage, 12, offset + 102, positionY_t + 7, 7,
						   scoreBuffer[i]);
				}
				else if (gameMode == 1)
				{
					if (i == 0 && (!newRecord || time_Scroll % 4 != 0)) {
						drawNumber(g, smallNumImage,12, positionX + 98,
								positionY + 25, 8, bestScores[gameMode], 0);
					} 
					drawNumber(g, timeNumImage, 12,
							offset + 152, positionY_t + 7, 7, scoreBuffer[i], 1);
				}
				else if (gameMode == 2)
				{
					if (i == 0 && (!newRecord || time_Scroll % 4 != 0)) {
						drawNumber(g,smallNumImage,
									  12, positionX + 98,
								positionY + 25, 8, bestScores[gameMode], 0);
					} 
					drawNumber(g,timeNumImage,
								  12, offset + 152,
								positionY_t + 7, 7, scoreBuffer[i], 1);
				}
				else if (gameMode == 3)
				{
					if (i == 0 && (!newRecord || time_Scroll % 4 != 0))
					{
						drawPaddedNumber(g,
								positionX + 98, (positionY + 25),bestScores[gameMode],smallNumImage,
									  12,-1,8,0);
					}
					drawPaddedNumber(g,
								offset + 152,positionY_t + 7,scoreBuffer[i],timeNumImage,
									  12,-1,7,1);
				}
				else if (gameMode == 4)
				{
					if (i == 0 && (!newRecord || time_Scroll % 4 != 0))
					{
						drawNumber(g, smallNumImage,
									  12,
							positionX + 98,
							(positionY + 25),
									 
									  8, bestScores[gameMode], 0);
					}
					drawNumber(g, timeNumImage,
								  12,
							(offset + 152),
								(positionY_t + 7),
								  7, scoreBuffer[i], 1);
				}
				else if (gameMode == 5)
				{
					if (i == 0 && (!newRecord || time_Scroll % 4 != 0))
					{
						drawTime(g, smallNumImage, 12, positionX + 66, 
									(positionY + 25), 8, bestScores[gameMode]);
					} 
					drawTime(g, timeNumImage,
								  12, offset + 102,positionY_t + 7, 7,scoreBuffer[i]);
				}
			}
		}
		
		//所有面板移出屏幕后重新开始
		if (reset_clock) {
			frameTick = 0;
			scrollReset = true;
		}
		//面板全部到位后才接受输入
		if (idle_clock)
		{
			inputEnabled = true;
		}
		drawBlinkingBack(g, false);
	}
	
	/** 闪烁显示back按钮 */
	public final void    drawBlinkingBack(Graphics g, boolean flag) {
		// blinkCounter is shared with drawBlinkingOk, so calling both in one frame advances it
		// twice. Counter values whose last digit is 5..9 draw and 0..4 skip, giving five calls on
		// and five off.
		int t = (++blinkCounter) % 10;
		//每10次调用中只在后5次绘制
		if ((t / 5) == 0) {
			return;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(backImage, screenWidth - 2, screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
	}
	
	/** 闪烁显示ok按钮 */
	public final void    drawBlinkingOk(Graphics g, boolean flag) {
		int t = (++blinkCounter) % 10;
		//每10次调用中只在后5次绘制
		if ((t / 5) == 0) {
			return;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		// The ok image goes in the bottom-right corner, the same spot drawBlinkingBack uses.
		g.drawImage(okImage, screenWidth - 2, screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
	}
	
	/** 对本局成绩排名，更新纪录并保存 */
	public final void    updateRecords(int[] localDataArr, boolean reverse_order)
	{
		// Expects four scores indexed by player slot and an event scene active, since sceneIndex -
		// 3 picks the row. reverse_order false ranks low scores first; true ranks high scores
		// first.
		pendingSave=(false);
		newRecord=(false);
		int i;
		//读取玩家游戏分数
		for(i = 0; i < 4; i++)
		{
			// Each row starts as 0, 1, 2, 3 and is permuted by the same swaps as the scores, so
			// afterwards rankGrid[row][k] is the slot that finished k-th.
			rankGrid[sceneIndex - 3][i] = (byte)i;
			rankOrder[i] = (byte)i;
			scoreBuffer[i] = localDataArr[i];
		}
		if (!reverse_order) {
			//分数越小越好：升序排列
			for (i = 0; i < scoreBuffer.length - 1; i++) {
				for (int j = i + 1; j < scoreBuffer.length; j++) {
					// Exchange sort: position i ends up with the best of the remaining scores, and
					// equal scores are never swapped, so ties keep slot order. Scores {30, 10, 20,
					// 40} sort to {10, 20, 30, 40} with order {1, 2, 0, 3}.
					if (scoreBuffer[i] > scoreBuffer[j]) {
						int k = scoreBuffer[j];
						scoreBuffer[j] = scoreBuffer[i];
						scoreBuffer[i] = k;
						byte temp = rankOrder[i];
						rankOrder[i] = rankOrder[j];
						rankOrder[j] = temp;
						byte w = rankGrid[sceneIndex - 3][i];
						rankGrid[sceneIndex - 3][i] =rankGrid[sceneIndex - 3][j];
						rankGrid[sceneIndex - 3][j] = w;
					}
				}
			}
			// Only the winning score is compared with the stored best, and it must be strictly
			// better, so equalling the record leaves newRecord false; the descending branch
			// mirrors this with greater-than.
			if (scoreBuffer[0] < bestScores[sceneIndex - 3]) {
				bestScores[sceneIndex - 3] = scoreBuffer[0];
				 newRecord =true;
			}
		} else {
			//分数越大越好：降序排列
			for (i = 0; i < scoreBuffer.length - 1; i++) {
				for (int j = i + 1; j < scoreBuffer.length; j++) {
					if (scoreBuffer[i] < scoreBuffer[j]) {
						int k = scoreBuffer[j];
						scoreBuffer[j] = scoreBuffer[i];
						scoreBuffer[i] = k;
						byte temp = rankOrder[i];
						rankOrder[i] = rankOrder[j];
						rankOrder[j] = temp;
						byte w =rankGrid[sceneIndex - 3][i];
						rankGrid[sceneIndex - 3][i] = rankGrid[sceneIndex - 3][j];
						rankGrid[sceneIndex - 3][j] = w;
					}
				}
			}
			if (scoreBuffer[0] > bestScores[sceneIndex - 3]) {
				bestScores[sceneIndex - 3] = scoreBuffer[0];
				//刷新记录
				newRecord=(true);
			}
		}
		for (i = 0; i < rankOrder.length; i++) {
			recordScoreGrid[sceneIndex - 3][rankGrid[sceneIndex - 3][i]] = scoreBuffer[rankGrid[sceneIndex - 3][i]];
			// The k-th finisher's slot gets medal value 4 - k: the winner 4, the last 1.
			medalGrid[recordSlotMap[sceneIndex - 3]][rankGrid[sceneIndex - 3][i]] =(byte)(4 - i);
		}
		// Medals go to record 3 first; scores (record 4) and best scores (record 2) are written in
		// the block below, then ranks (record 5).
		saveMedals(	"gameRecord");
		String recordStoreName="gameRecord";
		RecordStore recordStore = null;
		try
		{
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			for (int j = 0; j < recordScoreGrid.length; j++) {
				for (int k = 0; k < recordScoreGrid[j].length; k++) {
					dos.writeInt(recordScoreGrid[j][k]);
				}
			}
			dos.flush();
			dos.close();
			
			byte[] data = bos.toByteArray();
			recordStore.setRecord(4, data, 0, data.length);
			//最高记录（第2条记录）
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);
			for (int j = 0; j < bestScores.length; j++) {
				dos.writeInt(bestScores[j]);
			}
			data = bos.toByteArray();
			recordStore.setRecord(2, data, 0, data.length);
		}
		catch(Exception e)
		{
		}
		finally{
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
		
		saveRanks(recordStoreName);
	
	}
	
	/**绘制时间数字（分:秒.百分秒）
	 * 
	 * @param image_font
	 * @param number
	 */
	public static void drawTime(Graphics g, Image image_font,int space, int x,int y, int time_offset, int number) {
		int fontwidth = image_font.getWidth() / 12;
		int fontheight = image_font.getHeight();
		//提取要操作的各个数字
		int low_msec = number % 100;
		// number counts hundredths of a second: 12345 splits into 45 hundredths, 123 % 60 = 3
		// seconds and 12345 / 6000 = 2 minutes, drawn as 2:03.45.
		int low_sec = number / 100 % 60;
		int low_min = number / 6000;
		//绘制分钟高位
		g.setClip(x,  y, ((low_min / 10 - 1) % 10 + 1) * fontwidth , fontheight);
		g.drawImage(image_font,  x - (low_min / 10 ) * fontwidth, y, Graphics.TOP | Graphics.LEFT);
		//绘制分钟低位
		g.setClip( x + time_offset,  y,  fontwidth , fontheight);
		// Each glyph sits time_offset pixels after the previous one and is picked by shifting the
		// strip left by digit * fontwidth behind a one-cell clip.
		g.drawImage(image_font,  x + time_offset - (low_min % 10) * fontwidth, y,Graphics.TOP | Graphics.LEFT);
		//绘制冒号（第10格）
		g.setClip(x + (time_offset * 2), y,  fontwidth , fontheight);
		// Cell 10 goes between minutes and seconds and cell 11 between seconds and hundredths; the
		// strip is split into 12 equal cells.
		g.drawImage(image_font,  x + (time_offset * 2) - (fontwidth * 10), y,Graphics.TOP | Graphics.LEFT);
		//绘制秒高位
		g.setClip(x + (3 * time_offset), y,  fontwidth , fontheight);
		g.drawImage(image_font,  x + (3 * time_offset) - ((low_sec / 10) * fontwidth), y, Graphics.TOP | Graphics.LEFT);
		//绘制秒低位
		g.setClip(x + (4 * time_offset), y,  fontwidth , fontheight);
		g.drawImage(image_font,  x + 4 * time_offset - ((low_sec % 10) * fontwidth), y, Graphics.TOP | Graphics.LEFT);
		//绘制点（第11格）
		g.setClip(x + (time_offset * 5), y,  fontwidth, fontheight);
		g.drawImage(image_font,  x + (time_offset * 5) - (fontwidth * 11), y, Graphics.TOP | Graphics.LEFT);
		//绘制 0.1秒 高位
		g.setClip(x + (time_offset * 6), y,  fontwidth , fontheight);
		g.drawImage(image_font,  x + (time_offset * 6) - ((low_msec / 10) * fontwidth), y, Graphics.TOP | Graphics.LEFT);
		//绘制 0.01秒 低位
		g.setClip(x + (time_offset * 7), y,  fontwidth , fontheight);
		g.drawImage(image_font,  x + (time_offset * 7) - ((low_msec % 10) * fontwidth), y, Graphics.TOP | Graphics.LEFT);
	}
	
	
	/**
	 * 绘制带一位小数的数字
	 * @param image_font
	 * @param number
	 */
	public static void drawNumber(Graphics g, Image image_font, int space,  int x, int y, int time_offset, int number, int de) {
		// Draws number with one implied decimal place: a separator from cell 10, drawn 7 pixels
		// lower, comes before the last digit. Glyphs step by the larger of time_offset and the
		// cell width.
		int fontwidth = image_font.getWidth() / space;
		int fontheight = image_font.getHeight();

		//合适的数字长度
		int numberlength = (fontwidth < time_offset ? time_offset : fontwidth);
		int tempnumber = number;
		int numcount = 0;
		// numcount becomes the digit count plus one for the separator, with a minimum of 3, so a
		// value under 10 gets a leading 0: 5 is drawn as 0, separator, 5, and 123 as 12,
		// separator, 3.
		do
		{
			numcount++;
		}
		while((tempnumber /= 10) > 0);
		numcount += 1;
		
		if(numcount < 3) numcount = 3;
		/*0 为中心，1为右对齐*/
		if( de == 0 )
		{
			// de 0 centres the run on x and de 1 ends it at x; any other value starts it at x. x
			// advances before each glyph, so the first glyph lands one step right of the adjusted
			// start.
			x -= numcount * numberlength >> 1;
		}
		else if( de == 1 )
		{
			x -= numcount * numberlength;
		}
		
		do{
			int number_sum = number;
			x += numberlength;
			if( numcount == 2){
				//绘制小数点
				g.setClip( x,  y + 7, fontwidth , fontheight);
				g.drawImage(image_font,  x - fontwidth * 10, y + 7, Graphics.TOP | Graphics.LEFT);
			}
			else{
				//绘制文字
				int k = numcount - 1;
				// At position numcount above 2, number is divided by 10 numcount - 2 times, which
				// picks that digit; at position 1 it is used as is, giving the last digit.
				while(--k > 0)
				{
					number_sum = number_sum / 10;
				}
				int digit = number_sum % 10;
				g.setClip( x,  y, fontwidth , fontheight);
				g.drawImage(image_font,  x - fontwidth * digit, y, Graphics.TOP | Graphics.LEFT);
			}
		}while(--numcount>0);
	}
	/** 绘制整数，可在前面补零 */
	static void drawPaddedNumber(Graphics g, int x, int y, int number, Image image_font,int space, int flolatcount, int time_offset, int de)
	{
		// Left-pads with zeros to flolatcount digits when flolatcount is positive (42 with 4
		// becomes 0042); -1, as drawHiscore passes, draws the digits unpadded.
		String temp_number = Integer.toString(number);
		
		int length = temp_number.length();
		if( flolatcount > 0 && length < flolatcount )
		{
			for( int i = 0; i < flolatcount - length; i++ )
			{
				temp_number = "0" + temp_number;
			}
			length = flolatcount;
		}
		
		int fontwidth = image_font.getWidth() / space;
		int fontheight = image_font.getHeight();

		int numberlength = time_offset < fontwidth ? fontwidth : time_offset;

		if(de == 0)
		{//0 为中心，1为右对齐
			// Same alignment codes as drawNumber, but here the first glyph starts exactly at the
			// adjusted x.
			x -= (numberlength * length) / 2;
		}
		else if(de == 1)
		{
			x -= numberlength * length;
		}
		for (int index = 0; index < length; ++index) {
			// Each character's digit value picks its cell: the strip shifts left by digit *
			// fontwidth behind a one-cell clip.
			int count = temp_number.charAt(index) - '0';
			g.setClip(x + index * numberlength, y, fontwidth, fontheight);
			g.drawImage(image_font,	x + index * numberlength - count * fontwidth, y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
