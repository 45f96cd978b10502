package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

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

	@Before
	public void serveLevelTwo() throws Exception
	{
		// level 2 with some bytes added, so that it is stored in three parts
		File folder = Files.createTempDirectory( "levels" ).toFile();
		level = Arrays.copyOf( Files.readAllBytes( Paths.get( "src/main/resources/app/game/level2.mib" ) ), 9000 );
		Files.write( new File( folder, "level2.mib" ).toPath(), level );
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
		RecordStorage.saveLevelData( new boolean[] { true, false, true, true }, new boolean[] { true, false, false, false } );
		return phone.start();
	}

	@Test
	public void levelTwoIsDownloadedStoredAndEnabled() throws Exception
	{
		Phone phone = phone();
		phone.select( 0 ).waitFor( "Select level", 2 );
		assertEquals( Arrays.asList( "Level 1", "Level 2 (download)" ), phone.items() );
		phone.select( 1 ).waitFor( "Download Level 2", 2 );
		assertEquals( Arrays.asList( "Download", "Back" ), phone.items() );
		phone.select( 1 ).waitFor( "Select level", 2 );

		phone.select( 1 ).waitFor( "Download Level 2", 2 ).select( 0 ).waitFor( "Main menu", 10 );
		phone.select( 0 ).waitFor( "Select level", 2 );
		assertEquals( Arrays.asList( "Level 1", "Level 2" ), phone.items() );
		DataInputStream stored = RecordStorage.readLevel( 2 );
		byte[] read = new byte[level.length];
		stored.readFully( read );
		assertArrayEquals( level, read );
		assertEquals( -1, stored.read() );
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
			download( phone() );
			assertTrue( printed.toString().contains( "ERROR : Unable to login, please check username and password are correct" ) );

			for( String key : new String[] { "UNITYUSERNAME", "UNITYPASSWORD", "UNITYPORTALCODE", "UNITYENTRYPOINT" } )
				jad.put( key, null );
			download( phone() );
			assertTrue( printed.toString().contains( "ERROR : No User Authentication Information found. Please register first" ) );
		}
		finally
		{
			Logger.removeAppender( appender );
		}
	}

	private void download( Phone phone ) throws Exception
	{
		phone.select( 0 ).waitFor( "Select level", 2 ).select( 1 ).waitFor( "Download Level 2", 2 ).select( 0 ).waitFor( "Main menu", 10 );
		phone.select( 0 ).waitFor( "Select level", 2 );
		assertEquals( "Level 2 (download)", phone.items().get( 1 ) );
	}
}
