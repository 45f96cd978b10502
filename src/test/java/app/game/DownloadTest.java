/*
 * Checks that level 2 is downloaded from a local ContentServer, through the game's own menus, and
 * then stored in the record store and enabled. Before each test, a temporary folder gets a padded
 * copy of level 2 and a server is started on it. The jad map then points UNITYENTRYPOINT at that
 * server. A test changes jad, and optionally account, before calling phone(), which writes the
 * JAD, seeds the record store and starts the MIDlet. Each test ends by stopping the server.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;

import contentserver.ContentServer;

public class DownloadTest
{
	private ContentServer server;
	private byte[] level;
	private final Map jad = new HashMap();
	/** An account stored in the "authentication" record store, if any. */
	private byte[] account;

	@Before
	public void serveLevelTwo() throws Exception
	{
		// level 2 with some bytes added, so that it is stored in three parts
		File folder = Files.createTempDirectory( "levels" ).toFile();
		// Arrays.copyOf fills with zero bytes up to 9000, so the stored level must match the file
		// byte for byte, padding included.
		level = Arrays.copyOf( Files.readAllBytes( Paths.get( "src/main/resources/app/game/level2.mib" ) ), 9000 );
		Files.write( new File( folder, "level2.mib" ).toPath(), level );
		// Port 0 makes the system choose a free port, which getPort reports. Login succeeds only
		// with exactly this user, password and portal code.
		server = new ContentServer( 0, "player", "secret", "portal", folder );
		jad.put( "UNITYENTRYPOINT", "http://127.0.0.1:" + server.getPort() + "/" );
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	/** Starts the game with level 2 not yet enabled and level 1 completed. */
	private Phone phone() throws Exception
	{
		Phone phone = new Phone( Phone.jad( jad ) );
		// This runs after the Phone constructor has set up the empty in-memory store and before
		// start(), so the MIDlet reads these flags when it launches.
		RecordStorage.saveLevelData( new boolean[] { true, false, true, true }, new boolean[] { true, false, false, false } );
		if( account != null )
		{
			// The account is written before start() so that the game finds it when it looks for
			// credentials the JAD lacks.
			RecordStore store = RecordStore.openRecordStore( "authentication", true );
			store.addRecord( account, 0, account.length );
			store.closeRecordStore();
		}
		return phone.start();
	}

	@Test
	public void levelTwoIsDownloadedStoredAndEnabled() throws Exception
	{
		// over a slow network, which hands the level over in pieces
		jad.put( "UNITYENTRYPOINT", "http://127.0.0.1:" + slowLink( server.getPort() ) + "/" );
		Phone phone = phone();
		phone.select( 0 ).waitFor( "Select level", 2 );
		assertEquals( Arrays.asList( "Level 1", "Level 2 (download)" ), phone.items() );
		phone.select( 1 ).waitFor( "Download Level 2", 2 );
		assertEquals( Arrays.asList( "Download", "Back" ), phone.items() );
		// First leaves the download screen with Back, checking that cancelling returns to the
		// level list unchanged.
		phone.select( 1 ).waitFor( "Select level", 2 );

		// The download may take up to 10 seconds before the main menu returns.
		phone.select( 1 ).waitFor( "Download Level 2", 2 ).select( 0 ).waitFor( "Main menu", 10 );
		phone.select( 0 ).waitFor( "Select level", 2 );
		assertEquals( Arrays.asList( "Level 1", "Level 2" ), phone.items() );
		DataInputStream stored = RecordStorage.readLevel( 2 );
		byte[] read = new byte[level.length];
		stored.readFully( read );
		assertArrayEquals( level, read );
		// A read of -1 proves nothing was stored beyond the 9000 bytes.
		assertEquals( -1, stored.read() );
	}

	@Test
	public void theStoredAccountFillsWhatTheDescriptorLacks() throws Exception
	{
		ByteArrayOutputStream stored = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream( stored );
		// The entry point is read here, before it is removed from jad below. The four strings are
		// written in the order user, password, portal code, entry point.
		for( String value : new String[] { "player", "secret", "portal", (String) jad.get( "UNITYENTRYPOINT" ) } )
			out.writeUTF( value );
		account = stored.toByteArray();
		// UNITYUSERNAME stays in the JAD. Phone.jad leaves out the lines whose value is null.
		for( String key : new String[] { "UNITYPASSWORD", "UNITYPORTALCODE", "UNITYENTRYPOINT" } )
			jad.put( key, null );

		assertEquals( "Level 2", download( phone() ) );
	}

	@Test
	public void aWrongPasswordOrNoAccountLeavesTheLevelDisabled() throws Exception
	{
		// the MIDlet's System.out goes to MicroEmulator's log
		StringBuffer printed = new StringBuffer();
		LoggerAppender appender = event -> printed.append( event.getMessage() ).append( '\n' );
		Logger.addAppender( appender );
		try
		{
			jad.put( "UNITYPASSWORD", "wrong" );
			// The server answers this login with -1.
			assertEquals( "Level 2 (download)", download( phone() ) );
			assertTrue( printed.toString().contains( "ERROR : Unable to login, please check username and password are correct" ) );

			for( String key : new String[] { "UNITYUSERNAME", "UNITYPASSWORD", "UNITYPORTALCODE", "UNITYENTRYPOINT" } )
				jad.put( key, null );
			// account is still null here, so no record is added and no credentials exist anywhere.
			assertEquals( "Level 2 (download)", download( phone() ) );
			assertTrue( printed.toString().contains( "ERROR : No User Authentication Information found. Please register first" ) );
		}
		finally
		{
			// Removing the appender keeps later tests from writing into this buffer.
			Logger.removeAppender( appender );
		}
	}

	/** Passes the bytes between the game and the server, the server's in pieces of 500 bytes and a little apart. */
	private static int slowLink( int port ) throws IOException
	{
		ServerSocket link = new ServerSocket( 0, 50, InetAddress.getLoopbackAddress() );
		Thread accept = new Thread( () -> {
			try
			{
				while( true )
				{
					// Each game connection gets its own new connection to the server. Both copy
					// directions run on their own threads, so accept is reached again at once.
					Socket game = link.accept(), server = new Socket( InetAddress.getLoopbackAddress(), port );
					pass( game.getInputStream(), server.getOutputStream(), 8192 );
					pass( server.getInputStream(), game.getOutputStream(), 500 );
				}
			}
			catch( IOException e )
			{
			}
		} );
		// As a daemon, the relay never keeps the JVM from exiting.
		accept.setDaemon( true );
		accept.start();
		return link.getLocalPort();
	}

	private static void pass( InputStream in, OutputStream out, int piece )
	{
		Thread t = new Thread( () -> {
			byte[] b = new byte[piece];
			try
			{
				// Each pass copies at most piece bytes and then sleeps 10 ms. For example, the
				// 9000-byte level alone needs at least 18 reads of 500 bytes. The loop ends when
				// read returns -1 or 0. Closing out lets the other side see the end of the stream.
				for( int n; (n = in.read( b )) > 0; Thread.sleep( 10 ) )
				{
					out.write( b, 0, n );
					out.flush();
				}
				out.close();
			}
			catch( Exception e )
			{
			}
		} );
		t.setDaemon( true );
		t.start();
	}

	/** Chooses Download for level 2, then returns how the level select lists it afterwards. */
	private static String download( Phone phone ) throws Exception
	{
		phone.select( 0 ).waitFor( "Select level", 2 ).select( 1 ).waitFor( "Download Level 2", 2 ).select( 0 ).waitFor( "Main menu", 10 );
		phone.select( 0 ).waitFor( "Select level", 2 );
		// Index 1 is level 2's entry in the level list.
		return (String) phone.items().get( 1 );
	}
}
