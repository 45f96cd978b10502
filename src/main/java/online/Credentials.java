/*
 * Holds one set of login details in static fields. They come from the application descriptor when
 * all four properties are present; otherwise the first record of the authentication record store
 * fills in the rest. Call load before the getters, which return null for anything not found.
 */
package online;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Credentials
{

	private Credentials()
	{
	}

	public static final boolean load(MIDlet midlet)
	{
		if(!loadFromDescriptor(midlet))
		{
			// The descriptor pass has already stored whatever properties it found, so the record
			// store only fills the gaps.
			return loadFromRecordStore();
		}
		else
		{
			return true;
		}
	}

	public static final String getUserName()
	{
		return userName;
	}

	public static final String getPassword()
	{
		return password;
	}

	public static final String getPortalCode()
	{
		return portalCode;
	}

	public static final String getEntryPoint()
	{
		return entryPoint;
	}

	private static boolean loadFromRecordStore()
	{
		RecordStore rs = null;
		DataInputStream dis = null;
		ByteArrayInputStream bais = null;
		try
		{
			// With createIfNecessary false a missing store throws, which the catch turns into a
			// false result.
			rs = RecordStore.openRecordStore("authentication", false);
			if(rs == null)
			{
				return false;
			}
			byte rec[] = rs.getRecord(1);
			bais = new ByteArrayInputStream(rec);
			dis = new DataInputStream(bais);

			// values already taken from the descriptor are kept
			String storedUserName = dis.readUTF(), storedPassword = dis.readUTF(),
				storedPortalCode = dis.readUTF(), storedEntryPoint = dis.readUTF();
			// All four strings are read before any field is set, so a short or broken record
			// changes nothing.
			if(userName == null) userName = storedUserName;
			if(password == null) password = storedPassword;
			if(portalCode == null) portalCode = storedPortalCode;
			if(entryPoint == null) entryPoint = storedEntryPoint;

			dis.close();
			dis = null;
			bais = null;

			rs.closeRecordStore();
		}
		catch(Exception ex)
		{
			if(rs != null)
			{
				try
				{
					rs.closeRecordStore();
				}
				catch(RecordStoreException rse)
				{
				}
			}
			return false;
		}
		return true;
	}

	private static boolean loadFromDescriptor(MIDlet midlet)
	{
		userName = midlet.getAppProperty("UNITYUSERNAME");
		password = midlet.getAppProperty("UNITYPASSWORD");
		portalCode = midlet.getAppProperty("UNITYPORTALCODE");
		entryPoint = midlet.getAppProperty("UNITYENTRYPOINT");

		// Returns false if any one is missing, even though the others stay set.
		if(userName != null && password != null && portalCode != null && entryPoint != null) return true;

		else return false;
	}

	private static String userName;
	private static String password;
	private static String portalCode;
	private static String entryPoint;

}
