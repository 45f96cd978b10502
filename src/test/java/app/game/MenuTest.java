/*
 * Drives the main menu: Help, the high score table and Settings each open from the menu and return
 * to it with backCommand. The music setting is toggled and must still show after the MIDlet
 * restarts on the same record store, and exitCommand ends the running game MIDlet.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;

import org.junit.Test;

public class MenuTest
{
	@Test
	public void mainMenuHelpHighScoresSettingsAndExit() throws Exception
	{
		Phone phone = new Phone( "game.jad" ).start();
		assertEquals( Arrays.asList( "Levels", "Help", "High scores", "Settings" ), phone.items() );

		phone.select( 1 ).waitFor( "Help", 2 );
		assertEquals( 1, phone.items().size() );
		phone.command( "backCommand" ).waitFor( "Main menu", 2 );

		phone.select( 2 ).waitFor( "High score table", 2 );
		assertEquals( "1 AAA    050000\n", phone.items().get( 0 ) );
		assertEquals( 5, phone.items().size() );
		phone.command( "backCommand" ).waitFor( "Main menu", 2 );

		phone.select( 3 ).waitFor( "Settings", 2 );
		assertEquals( "Music on", phone.items().get( 0 ) );
		phone.select( 0 );
		// Selecting the item toggles it in place, so the list keeps the same screen.
		assertEquals( "Music off", phone.items().get( 0 ) );
		// start() destroys and relaunches the MIDlet on the same in-memory store, so the setting
		// must have been saved.
		phone.start().select( 3 ).waitFor( "Settings", 2 );
		assertEquals( "Music off", phone.items().get( 0 ) );

		phone.command( "backCommand" ).waitFor( "Main menu", 2 );
		Object game = phone.midlet();
		phone.command( "exitCommand" );
		// After exitCommand, the bridge no longer reports the same MIDlet object.
		assertNotEquals( game, phone.midlet() );
	}
}
