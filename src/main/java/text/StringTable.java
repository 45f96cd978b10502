/*
 * Loads numbered strings from a resource into a static table and returns them by id, optionally
 * filling in {n} placeholders. The resource holds a short count followed by that many pairs of a
 * short id and a UTF string.
 */
package text;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class StringTable
{
	private StringTable()
	{
	}

	// Replaces placeholders of the form {n} with p[n].
	public static final String get(short id, String p[])
	{
		StringBuffer ret = new StringBuffer();
		int pos = 0;
		int start = 0;
		String s = get(id);
		int len = s.length();

		while(pos != -1)
		{
			pos = s.indexOf("{", start);
			// Only one character between the braces counts: "Score {0}" with p[0] "12" gives
			// "Score 12"; any other '{' ends the scan and the rest is copied as is.
			if(pos != -1 && pos + 2 < len && s.charAt(pos + 2) == '}')
			{
				ret.append(s.substring(start, pos));
				ret.append(p[s.charAt(pos + 1) - '0']);
				start = pos + 3;
				continue;
			}
			if(start < len) ret.append(s.substring(start));
			break;
		}
		return ret.toString();
	}

	public static final String get(short id)
	{
		return (String) strings.get(new Short(id));
	}

	public static final boolean load(String file)
	{
		boolean ret = true;
		short entryCount, id;
		String entry;
		DataInputStream dis = null;
		// The lookup goes through String's class, so a name starting with '/' is read from the
		// resource root.
		InputStream str = file.getClass().getResourceAsStream(file);
		if(str != null)
		{
			try
			{
				dis = new DataInputStream(str);
				entryCount = dis.readShort();
				strings = new Hashtable(entryCount);
				id = 0;
				entry = null;

				for(int i = 0; i < entryCount; i++)
				{
					id = dis.readShort();
					entry = dis.readUTF();
					strings.put(new Short(id), entry);
				}
			}
			catch(IOException io)
			{
				ret = false;
			}
			finally
			{
				if(dis != null)
				{
					try
					{
						dis.close();
						dis = null;
					}
					catch(IOException ioae)
					{
					}
				}
			}
		}
		else
		{
			ret = false;
		}
		return ret;
	}

	private static Hashtable strings;
}
