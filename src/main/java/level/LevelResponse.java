/*
 * Parses one level record from a data stream. It reads an int status and, unless that status is
 * -1, fixed fields in order, a counted list of string pairs and two trailing ints. A -1 status
 * leaves the record invalid with nothing more read.
 */
package level;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;

public class LevelResponse
{
	public LevelResponse(DataInputStream input) throws IOException
	{
		super();
		this.input = input;
		int status = this.input.readInt();
		if(status == -1)
		{
			valid = false;
		}
		else
		{
			valid = true;
			key = this.input.readUTF();
			value = this.input.readUTF();
			type = this.input.readInt();
			url = this.input.readUTF();
			hash = this.input.readUTF();
			version = this.input.readInt();
			token = this.input.readUTF();
			// The long is taken as milliseconds since the epoch.
			expires = new Date(this.input.readLong());
			int count = this.input.readInt();
			for(int i = 0; i < count; i++)
			{
				String k = this.input.readUTF();
				String v = this.input.readUTF();
				// A repeated key keeps the later value.
				properties.put(k, v);
			}
			this.contentLength = this.input.readInt();
			this.flags = this.input.readInt();
		}
	}
	
	public final boolean isValid()
	{
		return valid;
	}

	public String key;
	public String value;
	public int type;
	public String url;
	public String hash;
	public int version;
	public String token;
	public Date expires;
	public int contentLength;
	public int flags;
	public Hashtable properties = new Hashtable();
	private boolean valid = false;
	public DataInputStream input = null;

}
