/*
 * Talks to a server over HTTP POST with a binary framing. Each call writes a fixed header holding
 * the session's user id and a method name, then a length-prefixed payload. request keeps the
 * reply's status, code, flag and message, and returns the response stream positioned after the
 * reply header. login builds its payload and reads the user id that later requests carry; it
 * starts at -1, so requests sent before a successful login carry -1.
 */
package online;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

public class ServerSession
{
	public ServerSession(String url, MIDlet midlet)
	{
		version = 1;
		flags = 0;
		platform = 1;
		reserved = 0;
		userId = -1;
		gameId = -1;

		this.url = url;
		this.midlet = midlet;

		locale = System.getProperty("microedition.locale") == null ? "en-US" : System.getProperty("microedition.locale");
		encoding = System.getProperty("microedition.encoding") == null ? "ISO8859_1" : System.getProperty("microedition.encoding");
		String profile = System.getProperty("microedition.profiles") == null ? "MIDP-1.0" : System.getProperty("microedition.profiles");
		String config = System.getProperty("microedition.configuration") == null ? "CLDC-1.0" : System.getProperty("microedition.configuration");
		// This local shadows the platform field, which stays 1.
		String platform = System.getProperty("microedition.platform");
		if(platform == null)
		{
			userAgent = midlet.getAppProperty("UNITYUSERAGENT");
			if(userAgent == null)
			{
				userAgent = "Device/unknown" + " Profile/" + profile + " Configuration/" + config;
			}
		}
		else
		{
			userAgent = "Device/" + platform + " Profile/" + profile + " Configuration/" + config;
		}
	}

	public final boolean login(String unityUserName, String unityPassword, String unityPortalCode) throws IOException
	{
		ByteArrayOutputStream requestBAOS = new ByteArrayOutputStream();
		DataOutputStream requestDOS = new DataOutputStream(requestBAOS);
		// The payload order is portal code, password, user name, the reverse of the parameter
		// order.
		requestDOS.writeUTF(unityPortalCode);
		requestDOS.writeUTF(unityPassword);
		requestDOS.writeUTF(unityUserName);
		byte data[] = requestBAOS.toByteArray();
		requestDOS.close();
		requestDOS = null;

		// On a non-200 reply request returns null, so readInt throws and the catch sets the id
		// back to -1.
		DataInputStream result = request("login", data);
		try
		{
			userId = result.readInt();
			result.close();
			result = null;
		}
		catch(Exception ex)
		{
			userId = -1;
			if(result != null)
			{
				result.close();
			}
			result = null;
		}

		data = null;
		requestBAOS = null;
		return userId != -1;
	}

	public final DataInputStream request(String methodName, byte data[])
	{
		HttpConnection hc = null;
		DataInputStream responseDIS = null;
		DataOutputStream requestDOS = null;

		// A null data array fails here before any connection is opened.
		int len = data.length;

		try
		{
			hc = (HttpConnection) Connector.open(url);
			hc.setRequestMethod(HttpConnection.POST);
			hc.setRequestProperty("user-agent", userAgent);
			hc.setRequestProperty("accept-language", locale);
			hc.setRequestProperty("accept-charset", encoding);
			requestDOS = new DataOutputStream(hc.openOutputStream());
			requestDOS.writeInt(version);
			requestDOS.writeInt(userId);
			requestDOS.writeInt(flags);
			requestDOS.writeInt(1);
			requestDOS.writeInt(platform);
			requestDOS.writeInt(reserved);
			requestDOS.writeUTF(methodName);
			requestDOS.writeInt(len);
			requestDOS.write(data);
			try
			{
				// A failure to read the code is treated as code 0, so it takes the non-OK path and
				// null is returned.
				responseCode = hc.getResponseCode();
			}
			catch(IOException ie)
			{
				responseCode = 0;
			}
			if(responseCode == HttpConnection.HTTP_OK)
			{
				responseDIS = hc.openDataInputStream();
				// response header values that are not kept
				responseDIS.readInt();
				responseDIS.readInt();
				responseDIS.readInt();
				responseDIS.readInt();
				responseDIS.readUTF();
				responseDIS.readInt();
				responseDIS.readInt();
				resultStatus = responseDIS.readInt();
				resultCode = responseDIS.readInt();
				resultFlag = responseDIS.readInt();
				resultMessage = responseDIS.readUTF();
				responseDIS.readInt();
			}
			requestDOS.close();
			// When a stream is returned the connection stays open and the caller must close the
			// stream; otherwise the connection is closed here.
			if(responseDIS == null) hc.close();
		}
		catch(IOException ex)
		{
			// what was opened is released before the error goes on
			try
			{
				if(responseDIS != null) responseDIS.close();
				if(requestDOS != null) requestDOS.close();
				if(hc != null) hc.close();
			}
			catch(IOException ce)
			{
			}
			// The IOException leaves unchanged even though request declares no throws clause, so
			// callers such as login still see an IOException.
			throw ServerSession.<RuntimeException>rethrowUnchecked(ex);
		}
		return responseDIS;
	}

	public final int getGameId()
	{
		// Parsed once from a descriptor property and cached; if it is missing or not a number the
		// id stays -1 and the lookup runs again on the next call.
		if(gameId == -1)
		{
			try
			{
				String s = midlet.getAppProperty("UNITYGAMEID");
				if(s != null)
					gameId = Integer.parseInt(s);
			}
			catch(Exception e)
			{
				gameId = -1;
			}
		}
		return gameId;
	}

	// Lets a checked exception leave a method that declares no throws clause.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

	protected int version;
	protected int flags;
	protected int platform;
	protected int reserved;
	protected String url;
	private int userId;
	private int gameId;
	private MIDlet midlet;
	private String userAgent;
	private String locale;
	private String encoding;
	private int responseCode;
	private int resultStatus;
	private int resultCode;
	private int resultFlag;
	private String resultMessage;

}
