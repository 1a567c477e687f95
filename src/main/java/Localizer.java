/*
 * Reads key=value lines of /text.txt into a static table on the first get, then serves lookups
 * from it, null for unknown keys.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/** Texts of the game: key=value lines of /text.txt (UTF-8), read once */
public final class Localizer
{
	private static Hashtable texts = null;

	public static String get(String key)
	{
		if (texts == null)
		{
			// Set before reading, so a failed read is never retried.
			texts = new Hashtable();
			try
			{
				InputStream is = Localizer.class.getResourceAsStream("/text.txt");
				InputStreamReader reader = new InputStreamReader(is, "UTF-8");
				StringBuffer line = new StringBuffer();
				int c;
				do
				{
					c = reader.read();
					if (c == '\n' || c == -1)
					{
						String s = line.toString();
						int eq = s.indexOf('=');
						// Lines lacking '=' or starting with it are skipped; only keys are
						// trimmed, so values keep trailing carriage returns.
						if (eq > 0)
						{
							texts.put(s.substring(0, eq).trim(), s.substring(eq + 1));
						}
						line.setLength(0);
					}
					else
					{
						line.append((char)c);
					}
				}
				while (c != -1);
				reader.close();
			}
			catch (Exception e)
			{
				System.out.println("Localizer " + e);
			}
		}
		return (String)texts.get(key);
	}
}
