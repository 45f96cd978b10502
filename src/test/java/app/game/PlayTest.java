/*
 * Plays the game in the emulator and checks the result through the GameScreen's fields, which are
 * read and set by reflection through Phone. Some tests hold keys while the game's timer runs.
 * Others pause the game with STAR and advance it by hand with tick(), which runs the game's
 * TickTask directly. This lets the tests place the player and the boss exactly. Where a test needs
 * saved level flags, it calls RecordStorage.saveLevelData between creating the Phone and calling
 * start(), because start() is when the MIDlet reads them.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;

public class PlayTest
{
	/** Chooses a level from the main menu and waits until it can be played. */
	static Object startLevel( Phone phone, int index ) throws Exception
	{
		phone.select( 0 ).waitFor( "Select level", 2 ).select( index );
		// Waiting for elapsedTicks above 0 makes sure the timer has run before any key is pressed.
		Phone.until( "the level", 10, () -> phone.game() != null && Phone.num( phone.game(), "elapsedTicks" ) > 0 );
		return phone.game();
	}

	/** Walks, jumps onto the platform, shoots and collects its way to the boss, and shoots it down. */
	static void playThrough( Phone phone, Object g ) throws Exception
	{
		phone.press( Phone.RIGHT );
		phone.press( Phone.FIRE );
		// playerX plus scrollX is the player's position on the map. By 136, at least one enemy
		// must have been shot.
		Phone.until( "the jump point", 15, () -> Phone.num( g, "playerX" ) + Phone.num( g, "scrollX" ) >= 136 );
		assertTrue( "an enemy shot", Phone.num( g, "baseScore" ) >= 100 );
		phone.press( Phone.UP );
		// UP is held until playerY reaches 24, the platform's height.
		Phone.until( "landing on the platform", 5, () -> Phone.num( g, "playerY" ) == 24 );
		phone.release( Phone.UP );
		phone.press( Phone.RIGHT );
		phone.press( Phone.FIRE );
		Phone.until( "the boss", 20, () -> (Boolean) Phone.get( g, "bossActive" ) );
		phone.release( Phone.RIGHT );
		phone.press( Phone.FIRE );
		assertEquals( "back on the floor", 48, Phone.num( g, "playerY" ) );
		assertEquals( "key picked up", 1, Phone.num( g, "keyCount" ) );
		// Lives is 4 after one extra life, so play starts with 3.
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
		// messageText changes from "Score: " to "Total: " while the results are counted.
		Phone.until( "the total", 30, () -> "Total: ".equals( Phone.get( g, "messageText" ) ) );
		int total = Phone.num( g, "totalScore" );
		assertTrue( total > Phone.num( g, "baseScore" ) );
		int scrollMin = Phone.num( g, "scrollMin" );

		// Level 2 runs on a new GameScreen object, so the check is phone.game() != g.
		Phone.until( "level 2", 30, () -> phone.game() != null && phone.game() != g && Phone.num( phone.game(), "elapsedTicks" ) > 0 );
		assertEquals( 2, Phone.num( phone.game(), "levelIndex" ) );
		assertEquals( total, Phone.num( phone.game(), "totalScore" ) );
		assertEquals( "enemies live in the same range", scrollMin, Phone.num( phone.game(), "scrollMin" ) );

		// After a restart on the same store, level 2 is listed, so clearing level 1 saved it as
		// enabled.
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
		// This is the first death, so lives drops from 3 to 2.
		assertEquals( 2, Phone.num( g, "lives" ) );
		Phone.until( "the lives left on the overlay", 5, () -> isVisible( Phone.get( g, "numbersSprite" ) ) );
		phone.release( Phone.RIGHT );

		Phone.until( "the restart", 10, () -> !(Boolean) Phone.get( g, "playerDead" ) );
		assertEquals( "resumed at the checkpoint passed", 100, Phone.num( g, "scrollX" ) );
		assertEquals( "the map drawn from the tile that holds it", 96, Phone.num( Phone.get( g, "scrollRenderer" ), "offsetX" ) );
		Phone.until( "an enemy's touch", 15, () -> (Boolean) Phone.get( g, "playerDead" ) );
		assertEquals( 48, Phone.num( g, "playerY" ) );
		assertEquals( 1, Phone.num( g, "lives" ) );

		// Up to 60 seconds are allowed for the remaining lives to be lost.
		Phone.until( "the high score table after the last life", 60, () -> "High score table".equals( phone.title() ) );
		assertEquals( 0, Phone.num( g, "lives" ) );
	}

	/**
	 * Runs the level by hand from the pause menu, where the timer is stopped: a 4 pixel step that
	 * passes the map's end, the boss's sweep, patrol and zigzag, and a clear while level 2 is not
	 * yet downloaded.
	 */
	@Test
	public void theMapEndBringsTheBossWhoseMovesTurnAtTheirLimits() throws Exception
	{
		Phone phone = new Phone( "game.jad" );
		// The second array is all false: level 1 is not completed and level 2 is not downloaded.
		RecordStorage.saveLevelData( new boolean[] { true, false, true, true }, new boolean[] { false, false, false, false } );
		phone.start();
		Object g = startLevel( phone, 0 );
		// STAR opens the pause menu, titled Settings. From here on, only tick() moves the game.
		phone.press( Phone.STAR );
		phone.waitFor( "Settings", 2 );
		StringBuffer printed = new StringBuffer();
		LoggerAppender appender = event -> printed.append( event.getMessage() ).append( '\n' );
		Logger.addAppender( appender );
		try
		{
			// With a 4-pixel step from 306, scrollX goes 330, 334 and then would pass 336, so
			// stopping at 336 proves it is clamped.
			Phone.set( g, "scrollX", 306 );
			Phone.set( g, "playerX", 58 );
			Phone.set( g, "dirInput", (byte) 4 );
			tick( g, 20, () -> (Boolean) Phone.get( g, "bossActive" ) );
			Phone.set( g, "dirInput", (byte) 0 );
			assertTrue( "the boss", (Boolean) Phone.get( g, "bossActive" ) );
			assertEquals( "stopped at the map's end", 336, Phone.num( g, "scrollX" ) );
			assertEquals( "the map drawn from there", 336, Phone.num( Phone.get( g, "scrollRenderer" ), "offsetX" ) );

			// limits 80 to 140 on the screen, 0 to 12 high; the player keeps the enemies off
			Phone.set( g, "firePressed", true );
			// The limits are map positions, 416 to 476. bossX is compared with 80 and 140, so the
			// boss moves in screen coordinates, offset by the scroll of 336.
			Phone.set( g, "leftLimit", 336 + 80 );
			Phone.set( g, "rightLimit", 336 + 140 );
			Phone.set( g, "topLimit", 0 );
			Phone.set( g, "bottomLimit", 12 );
			// Move 5 starts at x 110, y 0 and speed 4. boss() returns the least X, most X, least Y
			// and most Y.
			int[] sweep = boss( g, 5, 110, 0, 4 );
			assertTrue( "sweeps left to 80 and right to 140: " + Arrays.toString( sweep ), sweep[0] <= 80 && sweep[1] >= 140 );
			int[] patrol = boss( g, 6, 130, -4, 2 );
			assertTrue( "patrols down to 12: " + Arrays.toString( patrol ), patrol[3] >= 12 );
			int[] zigzag = boss( g, 8, 170, 0, 2 );
			assertTrue( "zigzags down to 12: " + Arrays.toString( zigzag ), zigzag[3] >= 12 );
			// On failure, the message shows the whole log.
			assertFalse( printed.toString(), printed.toString().contains( "Exception" ) );
		}
		finally
		{
			Logger.removeAppender( appender );
		}

		// the boss stands in front and is shot down, and the results are counted; level 2 is not
		// downloaded, so once play continues the game ends
		boss( g, 7, 120, 40, 0 );
		// This runs up to 2000 ticks, until the results have been counted and the game has paused.
		tick( g, 2000, () -> (Boolean) Phone.get( g, "pausedGame" ) && !(Boolean) Phone.get( g, "showResults" ) );
		// Continue is item 0. With level 2 not downloaded, this ends the game instead.
		phone.select( 0 );
		Phone.until( "the score screen", 5, () -> phone.title().startsWith( "High score" ) );
	}

	/** Sets the boss on a path of one move at a place, then returns its least and most X and Y over 60 updates. */
	static int[] boss( Object g, int move, int x, int y, int speed ) throws Exception
	{
		Phone.set( g, "pathSeq", new byte[] { (byte) move } );
		Phone.set( g, "pathTime", new int[] { 1000 } );
		Phone.set( g, "pathSpeed", new int[] { speed } );
		// Resetting pathTimer makes the single move start from its beginning.
		Phone.set( g, "pathTimer", 0 );
		Phone.set( g, "bossX", x );
		Phone.set( g, "bossY", y );
		return tick( g, 60, () -> false );
	}

	/**
	 * Runs the game's update, as the timer does, the given number of times or until the check
	 * holds, and returns the boss's least and most X and Y.
	 */
	static int[] tick( Object g, int times, Phone.Check until ) throws Exception
	{
		// The least values start at MAX_VALUE and the most at MIN_VALUE, so the first sample sets
		// both. If no tick runs, the array comes back unchanged.
		int[] range = { Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE };
		// Loading through g's class loader gives the TickTask class that the game itself uses. The
		// first declared constructor is expected to take the game screen.
		Constructor task = g.getClass().getClassLoader().loadClass( "app.game.TickTask" ).getDeclaredConstructors()[0];
		task.setAccessible( true );
		Runnable tick = (Runnable) task.newInstance( g );
		// The check is tested before each run, so a check that already holds runs no tick.
		for( int i = 0; i < times && !until.ok(); i++ )
		{
			tick.run();
			int x = Phone.num( g, "bossX" ), y = Phone.num( g, "bossY" );
			range = new int[] { Math.min( range[0], x ), Math.max( range[1], x ), Math.min( range[2], y ), Math.max( range[3], y ) };
		}
		return range;
	}

	static boolean isVisible( Object sprite ) throws Exception
	{
		// isVisible is called by reflection, since the sprite's class comes from the game's
		// loader.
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
		// The scroll stays unchanged for 300 ms, showing the timer is stopped while paused.
		assertEquals( "stopped while paused", scrolled, Phone.num( g, "scrollX" ) );

		phone.select( 0 );
		// Continue resumes on the same GameScreen instead of building a new one.
		assertTrue( phone.game() == g );
		Phone.until( "play going on", 5, () -> Phone.num( g, "scrollX" ) > scrolled );

		phone.press( Phone.STAR );
		phone.waitFor( "Settings", 2 ).select( 1 ).waitFor( "Main menu", 2 );
	}

	@Test
	public void levelFourEndsInTheHighScoreEntry() throws Exception
	{
		Phone phone = new Phone( "game.jad" );
		// All four levels are enabled and the first three are completed. List index 3 starts
		// levelIndex 4.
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
		// ZED takes fifth place, and the fourth row, DDD, is unchanged.
		assertEquals( "4 DDD    020000\n", phone.items().get( 3 ) );

		phone.start().select( 2 ).waitFor( "High score table", 2 );
		// After a restart, the same fifth row shows, so the entry was saved in the record store.
		assertEquals( fifth, phone.items().get( 4 ) );
	}
}
