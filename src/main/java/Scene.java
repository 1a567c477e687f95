import javax.microedition.lcdui.Graphics;

/** One screen of the game, driven by MainCanvas.run() once a frame */
public interface Scene
{
	void handleInput();

	void update();

	void processSceneChange();

	void enter();

	void draw(Graphics g);

	/** 0 = continue, 1 = show help, 2 = item (lottery) animation */
	void onAction(int action);
}
