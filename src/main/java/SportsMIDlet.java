/*
 * Creates one MainCanvas on the first startApp and shows it on each start or resume; exit ends the
 * MIDlet through destroyApp and notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet the host starts: shows MainCanvas */
public final class SportsMIDlet extends MIDlet
{
	MainCanvas canvas = null;

	protected void startApp()
	{
		if (canvas == null)
		{
			canvas = new MainCanvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	public void exit()
	{
		destroyApp(true);
		notifyDestroyed();
	}
}
