import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Animated sprite on a SpriteSet: each point set is an animation, each point (frame, ticks) a step */
public final class Sprite
{
	private SpriteSet set = new SpriteSet();
	/** Current animation */
	int state = 0;
	/** Current step of it; -1 = step 0 at the next update */
	int targetFrame = -1;
	/** update() ran past the last step */
	boolean finished = false;
	/** Stay on the last step instead of looping */
	boolean holdFrame = false;
	/** Paused: update() does nothing */
	boolean waiting = false;
	private int ticks = 0;

	public Sprite(Image image, String baseName, byte plr)
	{
		try
		{
			set.load(image, baseName, plr);
		}
		catch (IOException e)
		{
			System.out.println("Sprite " + baseName + " " + e);
		}
	}

	public void setState(int anim, int step)
	{
		state = anim;
		targetFrame = step;
		ticks = 0;
		finished = false;
		holdFrame = false;
		waiting = false;
	}

	/** Number of steps of the current animation */
	int stepCount()
	{
		return set.pointCounts[state];
	}

	public void update()
	{
		if (waiting)
		{
			return;
		}
		if (!holdFrame)
		{
			finished = false;
		}
		if (targetFrame < 0)
		{
			targetFrame = 0;
			ticks = 0;
			return;
		}
		if (finished || ++ticks < set.getY(state, targetFrame))
		{
			return;
		}
		ticks = 0;
		if (targetFrame < stepCount() - 1)
		{
			targetFrame++;
		}
		else
		{
			finished = true;
			if (!holdFrame)
			{
				targetFrame = 0;
			}
		}
	}

	public void draw(Graphics g, int x, int y, boolean xFlip, boolean yFlip)
	{
		set.drawFrame(g, x, y, set.getX(state, Math.max(targetFrame, 0)), xFlip, yFlip);
	}
}
