package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class PlayTest
{
	/** Chooses a level from the main menu and waits until it can be played. */
	static Object startLevel( Phone phone, int index ) throws Exception
	{
		phone.select( 0 ).waitFor( "Select level", 2 ).select( index );
		Phone.until( "the level", 10, () -> phone.game() != null && Phone.num( phone.game(), "elapsedTicks" ) > 0 );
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

		Phone.until( "level 2", 30, () -> phone.game() != null && phone.game() != g && Phone.num( phone.game(), "elapsedTicks" ) > 0 );
		assertEquals( 2, Phone.num( phone.game(), "levelIndex" ) );
		assertEquals( total, Phone.num( phone.game(), "totalScore" ) );

		phone.start().select( 0 ).waitFor( "Select level", 2 );
		assertEquals( Arrays.asList( "Level 1", "Level 2" ), phone.items() );
	}

	@Test
	public void livesAreLostByFallingAndByEnemiesUntilTheGameEnds() throws Exception
	{
		Phone phone = new Phone( "game.jad" ).start();
		Object g = startLevel( phone, 0 );
		phone.press( Phone.RIGHT );
		phone.press( Phone.FIRE );
		Phone.until( "a fall into the gap", 15, () -> (Boolean) Phone.get( g, "playerDead" ) );
		assertTrue( Phone.num( g, "playerY" ) > 56 );
		assertEquals( 2, Phone.num( g, "lives" ) );
		Phone.until( "the lives left on the overlay", 5, () -> isVisible( Phone.get( g, "numbersSprite" ) ) );
		phone.release( Phone.RIGHT );

		Phone.until( "the restart", 10, () -> !(Boolean) Phone.get( g, "playerDead" ) );
		assertEquals( "resumed at the checkpoint passed", 100, Phone.num( g, "scrollX" ) );
		Phone.until( "an enemy's touch", 15, () -> (Boolean) Phone.get( g, "playerDead" ) );
		assertEquals( 48, Phone.num( g, "playerY" ) );
		assertEquals( 1, Phone.num( g, "lives" ) );

		Phone.until( "the high score table after the last life", 60, () -> "High score table".equals( phone.title() ) );
		assertEquals( 0, Phone.num( g, "lives" ) );
	}

	static boolean isVisible( Object sprite ) throws Exception
	{
		return (Boolean) sprite.getClass().getMethod( "isVisible" ).invoke( sprite );
	}

	@Test
	public void pauseContinuesTheSameGameOrEndsIt() throws Exception
	{
		Phone phone = new Phone( "game.jad" ).start();
		Object g = startLevel( phone, 0 );
		phone.press( Phone.RIGHT );
		Phone.until( "some scrolling", 10, () -> Phone.num( g, "scrollX" ) >= 20 );
		phone.press( Phone.STAR );
		phone.waitFor( "Settings", 2 );
		assertEquals( Arrays.asList( "Continue", "End level" ), phone.items() );
		int scrolled = Phone.num( g, "scrollX" );
		Thread.sleep( 300 );
		assertEquals( "stopped while paused", scrolled, Phone.num( g, "scrollX" ) );

		phone.select( 0 );
		assertTrue( phone.game() == g );
		Phone.until( "play going on", 5, () -> Phone.num( g, "scrollX" ) > scrolled );

		phone.press( Phone.STAR );
		phone.waitFor( "Settings", 2 ).select( 1 ).waitFor( "Main menu", 2 );
	}

	@Test
	public void levelFourEndsInTheHighScoreEntry() throws Exception
	{
		Phone phone = new Phone( "game.jad" );
		RecordStorage.saveLevelData( new boolean[] { true, true, true, true }, new boolean[] { true, true, true, false } );
		phone.start();
		Object g = startLevel( phone, 3 );
		assertEquals( 4, Phone.num( g, "levelIndex" ) );
		playThrough( phone, g );

		phone.waitFor( "High scores", 60 );
		Form form = (Form) phone.current();
		((TextField) form.get( 0 )).setString( "ZED" );
		phone.command( "okCommand" ).waitFor( "High score table", 2 );
		String fifth = (String) phone.items().get( 4 );
		assertTrue( fifth, fifth.startsWith( "5 ZED    01" ) );
		assertEquals( "4 DDD    020000\n", phone.items().get( 3 ) );

		phone.start().select( 2 ).waitFor( "High score table", 2 );
		assertEquals( fifth, phone.items().get( 4 ) );
	}
}
