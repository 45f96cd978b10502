/*
 * Stand-in for the game's content server, which is not part of this project. It speaks the
 * protocol that online.ServerSession and level.LevelResponse use, for one account, and serves the
 * level files of one folder. It listens on 127.0.0.1 only.
 *
 * Settings: port user password portalCode levelFolder
 */
package contentserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ContentServer
{
	private static final int USER_ID = 1;

	private final String user, password, portalCode;
	private final File levels;
	private final HttpServer server;

	public ContentServer( int port, String user, String password, String portalCode, File levels ) throws IOException
	{
		this.user = user;
		this.password = password;
		this.portalCode = portalCode;
		this.levels = levels;
		server = HttpServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );
		server.createContext( "/", this::handle );
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop( 0 );
	}

	public static void main( String[] args ) throws IOException
	{
		ContentServer s = new ContentServer( Integer.parseInt( args[0] ), args[1], args[2], args[3], new File( args[4] ) );
		System.out.println( "Content server on http://127.0.0.1:" + s.getPort() + "/" );
	}

	private void handle( HttpExchange exchange ) throws IOException
	{
		DataInputStream in = new DataInputStream( exchange.getRequestBody() );
		int version = in.readInt();
		int userId = in.readInt();
		int flags = in.readInt();
		in.readInt();
		int platform = in.readInt();
		int reserved = in.readInt();
		String method = in.readUTF();
		byte[] payload = new byte[in.readInt()];
		in.readFully( payload );
		DataInputStream request = new DataInputStream( new ByteArrayInputStream( payload ) );

		ByteArrayOutputStream result = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream( result );
		if( method.equals( "login" ) )
		{
			String portal = request.readUTF(), pass = request.readUTF(), name = request.readUTF();
			out.writeInt( portal.equals( portalCode ) && pass.equals( password ) && name.equals( user ) ? USER_ID : -1 );
		}
		else if( method.equals( "ContentService" ) )
		{
			request.readInt(); // product code
			request.readInt(); // version
			String item = request.readUTF();
			File file = new File( levels, item.replaceFirst( "^mib2level", "level" ) + ".mib" );
			if( userId != USER_ID || !item.matches( "mib2level\\d+" ) || !file.isFile() )
			{
				out.writeInt( -1 );
			}
			else
			{
				byte[] content = Files.readAllBytes( file.toPath() );
				out.writeInt( 0 );
				out.writeUTF( item );
				out.writeUTF( file.getName() );
				out.writeInt( 1 ); // type
				out.writeUTF( "" ); // url
				out.writeUTF( "" ); // hash
				out.writeInt( 1 ); // version
				out.writeUTF( "" ); // token
				out.writeLong( Long.MAX_VALUE ); // expires
				out.writeInt( 0 ); // properties
				out.writeInt( content.length );
				out.writeInt( 0 ); // flags
				out.write( content );
			}
		}
		else
		{
			exchange.sendResponseHeaders( 404, -1 );
			exchange.close();
			return;
		}

		ByteArrayOutputStream response = new ByteArrayOutputStream();
		DataOutputStream header = new DataOutputStream( response );
		header.writeInt( version );
		header.writeInt( userId );
		header.writeInt( flags );
		header.writeInt( 1 );
		header.writeUTF( method );
		header.writeInt( platform );
		header.writeInt( reserved );
		header.writeInt( 0 ); // status
		header.writeInt( 0 ); // code
		header.writeInt( 0 ); // flag
		header.writeUTF( "OK" );
		header.writeInt( result.size() );
		result.writeTo( header );
		exchange.sendResponseHeaders( 200, response.size() );
		OutputStream body = exchange.getResponseBody();
		response.writeTo( body );
		body.close();
	}
}
