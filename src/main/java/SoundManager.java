/*
 * Keeps at most one MIDI player open: play() closes the previous one, then loads, loops and starts
 * the requested resource.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Plays one music resource (/sound<id>.mid) at a time */
public final class SoundManager
{
	private Player player = null;

	/** loopCount: -1 = loop forever */
	public void play(byte soundId, byte loopCount)
	{
		stop();
		try
		{
			player = Manager.createPlayer(getClass().getResourceAsStream("/sound" + soundId + ".mid"), "audio/midi");
			player.setLoopCount(loopCount);
			player.start();
		}
		catch (Exception e)
		{
			System.out.println("play() " + e);
		}
	}

	public void stop()
	{
		if (player != null)
		{
			player.close();
			// Null marks no player, so repeated stop() calls do nothing.
			player = null;
		}
	}
}
