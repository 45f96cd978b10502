package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class PlayTest
{
	/** Chooses a level from the main menu and waits until it can be played. */
	static Object startLevel( Phone phone, int index ) throws Exception
	{
		phone.select( 0 ).waitFor( "Select level", 2 ).select( index );
		Phone.until( "the level", 10, () -> phone.game() != null && Phone.get( phone.game(), "player" ) != null );
		return phone.game();
	}

	/** Walks, jumps onto the platform, shoots and collects its way to the boss, and shoots it down. */
	static void playThrough( Phone phone, Object g ) throws Exception
	{
		phone.press( Phone.RIGHT );
		phone.press( Phone.FIRE );
		Phone.until( "the jump point", 15, () -> Phone.num( g, "playerX" ) + Phone.num( g, "scrollX" ) >= 136 );
		assertTrue( "an enemy shot", Phone.num( g, "baseScore" ) >= 100 );
		phone.press( Phone.UP );
		Phone.until( "landing on the platform", 5, () -> Phone.num( g, "playerY" ) == 24 );
		phone.release( Phone.UP );
		phone.press( Phone.RIGHT );
		phone.press( Phone.FIRE );
		Phone.until( "the boss", 20, () -> (Boolean) Phone.get( g, "bossActive" ) );
		phone.release( Phone.RIGHT );
		phone.press( Phone.FIRE );
		assertEquals( "back on the floor", 48, Phone.num( g, "playerY" ) );
		assertEquals( "key picked up", 1, Phone.num( g, "keyCount" ) );
		assertEquals( "extra life picked up", 4, Phone.num( g, "lives" ) );
		Phone.until( "the boss shot down and the level cleared", 20, () -> (Boolean) Phone.get( g, "levelComplete" ) );
		phone.release( Phone.FIRE );
	}

	@Test
	public void levelOneIsClearedAndLevelTwoFollowsAndStaysListed() throws Exception
	{
		Phone phone = new Phone( "game.jad" ).start();
		phone.select( 0 ).waitFor( "Select level", 2 );
		assertEquals( Arrays.asList( "Level 1" ), phone.items() );
		phone.command( "backCommand" ).waitFor( "Main menu", 2 );

		Object g = startLevel( phone, 0 );
		playThrough( phone, g );
		Phone.until( "the results", 10, () -> (Boolean) Phone.get( g, "showResults" ) );
		assertEquals( "Score: ", Phone.get( g, "messageText" ) );
		Phone.until( "the total", 30, () -> "Total: ".equals( Phone.get( g, "messageText" ) ) );
		int total = Phone.num( g, "totalScore" );
		assertTrue( total > Phone.num( g, "baseScore" ) );

		Phone.until( "level 2", 30, () -> phone.game() != null && phone.game() != g && Phone.get( phone.game(), "player" ) != null );
		assertEquals( 2, Phone.num( phone.game(), "levelIndex" ) );
		assertEquals( total, Phone.num( phone.game(), "totalScore" ) );

		phone.start().select( 0 ).waitFor( "Select level", 2 );
		assertEquals( Arrays.asList( "Level 1", "Level 2" ), phone.items() );
	}
}
