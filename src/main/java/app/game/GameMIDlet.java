package app.game;

import java.util.Timer;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import graphics.DrawableGroup;
import graphics.ImageHolder;

/** The MIDlet class
 * The MIDP MIDlet will stop the game every time the menu is shown
 */
public class GameMIDlet
	extends MIDlet
	implements CommandListener, GameCallbacks
{

	/** Display handler for the application
	 */
	public static Display display;

	/** The back buffer
	 */
	private ImageHolder backbuffer = null;

	/** Renderer
	 */
	private DrawableGroup renderer;

	/** Splash canvas
	 */
	private static SplashCanvas splash;

	/** Game screen
	 */
	private static GameScreen game;

	/** Timer for running the game
	 */
	private static Timer timer;

	/** Settings
	 */
	private static int level,
                           score;

	/** Player name if achieved a high score
	 */
	private static String playerName;
	/**
	 * Position of the name TextField in the form built by askPlayerName.
	 */
	private static int nameFieldIndex;

	/** Settings for game sound (0, 1 = music, fx in that order)
	 */
	public static boolean[] settings = { true, true };

	/** Completed levels
	 */
	public static boolean[] levelCompleted = { false, false, false, false };

	/** Enabled levels
	 */
	public static boolean[] levelEnabled = { true, true, true, true };

	/** Levels read from the jar rather than from record storage
	 */
	public static boolean[] levelInJar = { true, true, true, true };

	/** Hi score names
	 */
	public static String[] hiscoreNames = { "AAA", "BBB", "CCC", "DDD", "EEE" };

	/** Hi scores
	 */
	public static int[] hiscoreScores = { 50000, 40000, 30000, 20000, 10000 };

	/** State.  Current menu shown or state we're in
	 */
	private static int screenState = 1;

	// Command definitions
	private static Command selectCommand = new Command( LevelData.getText( (byte)0, null ), Command.SCREEN , 1 ),
		backCommand = new Command( LevelData.getText( (byte)1, null ), Command.BACK, 0 ),
		okCommand = new Command( LevelData.getText( (byte)3, null ), Command.OK, 1 );

	/** Dummy constructor
	 */
	public GameMIDlet()
	{
		System.out.println( "Here" );
	}

	/** Show the splash screen, create the game screen and read records
	 */
	protected final void startApp()
	{
		display = Display.getDisplay( this );

		// Show splash screen
		renderer = new DrawableGroup();
		// All screens draw into this one 176 x 144 buffer, shared with the splash and game
		// screens.
		Image backbufferImage = Image.createImage( 176, 144 );
		System.gc();
		backbuffer = new ImageHolder( backbufferImage );
		backbufferImage = null;
		splash = new SplashCanvas( renderer, backbuffer, this );
		display.setCurrent( splash );

		// Go
		// The splash thread shows the logos while GameScreen creation and record loading below
		// run. It opens the main menu itself when done.
		new Thread( splash ).start();

		// Create game screen
		game = new GameScreen();

		// Read records
		RecordStorage.loadAll( levelEnabled, // Enabled levels
				       levelCompleted, // Completed levels
				       settings, // Game settings
				       hiscoreNames, // Hi score names
				       hiscoreScores ); // Hi score scores
		// Tidy up
		System.gc();
	}//end startApp() method

	/** Required paused override
	 */
	protected final void pauseApp()
	{
	}//end pauseApp() method

	/** Destroy the app
	 * @param unconditional Whether to destroy unconditionally
	 */
	protected final void destroyApp( boolean unconditional )
	{
		// Close up
		notifyDestroyed();
	}//end destroyApp() method

	/** Stop the game timer
	 */
	public final void stopTimer()
	{
		System.gc();

		// Stops future ticks. A tick already running still completes.
		timer.cancel();

		System.gc();
	}//end stopTimer() method

	/** When the level is finished
	 */
	public final void onLevelFinished( boolean levelFinished,
					   int scoreAchieved )
	{
		// Delete timer
		timer = null;

		// Get rid of game screen
		game.cleanup();
		game = null; // Set to null to get rid of some memory

		System.gc();

		// Save score and player's progress
		this.score = scoreAchieved;
		boolean showScoreScreen = true;
		if( levelFinished )
		{
			// level is 1-based (1 to 4). Per-level arrays are indexed level-1.
			levelCompleted[ level-1 ] = true;
			RecordStorage.saveLevelData( levelEnabled,
						     levelCompleted );

			System.gc();

			// If successful (and not final level) start the next level automatically, as long as
			// it is enabled. A level not yet downloaded ends the game at the score screen.
			if( level < 4 && levelEnabled[ level ] )
			{
				showScoreScreen = false;
				// Pre-increment updates the level field before the call. The score carries into
				// the next level, and no score screen is shown between levels.
				startLevel( ++level, score );				
			}
		}

		// Show score screen
		if( showScoreScreen )
		{
			// The table is descending, so beating any entry also beats the last. The early return
			// skips the gc below.
			for( int i=0; i<5; ++i )
			{
				if( score > hiscoreScores[ i ] )
				{
					askPlayerName( level, score );
					return;
				}
			}

			// Show high scores
			showHighScores();
		}

		System.gc();
	}//end onLevelFinished() method

	/** Finish timer now
	 */
	public final void finishTimer()
	{
		timer.cancel();
		timer = null;

		// Show pause menu
		showPauseMenu();
	}//end finishTimer() method

	/** Handle command actions
	 */
	public final void commandAction( Command c,
					  Displayable d )
	{
		System.gc();

		// States: 1 main menu, 2 level select, 3 settings, 4 high scores, 5 help, 6 level options,
		// 7 playing, 8 pause, 9 name form, 13 loading. States with no case here ignore all
		// commands.
		switch( screenState )
		{
			case 1:
				if( c.equals( GameCallbacks.exitCommand ) )
				{
					destroyApp( true );
				}

				// Carry out command on main menu
				else
				{
					// Indices follow the append order in showMainMenu.
					switch( ((List)display.getCurrent()).getSelectedIndex() )
					{
						// Levels
						case 0:
							showLevelSelect();
							break;
	
						// Help
						case 1:
							showHelp();
							break;
	
						// High scores
						case 2:
							showHighScores();
							break;
	
						// Settings
						case 3:
							showSettings( -1 );
							break;
					}
				}
				break;

			// Level menu screen
			case 2:
				if( c.equals( backCommand ) )
				{
					showMainMenu();
				}

				// Play level if possible
				else
				{
					List levelsList = (List) display.getCurrent();
					// The list index plus one gives the level number.
					level = levelsList.getSelectedIndex()+1;
	
					// Enabled levels start directly. Others go to the download options.
					if( levelEnabled[ level-1 ] )
					{
						startLevel( level, 0 );
					}
					else
					{
						showLevelOptions( level );
					}
				}
				break;

			// Settings menu screen
			case 3:
				if( c.equals( backCommand) )
				{
					showMainMenu();
				}

				else
				{
					List settingsList = (List) display.getCurrent();
					switch( settingsList.getSelectedIndex() )
					{
						// Music
						case 0:
							// Only the music flag (index 0) is toggled here. The fx flag is never
							// changed from this menu.
							settings[ 0 ] = !settings[ 0 ];
							break;
					}

					// Save records
					RecordStorage.saveSettings( settings );
		
					System.gc();

					// Show settings again with appropriate value highlighted
					showSettings( settingsList.getSelectedIndex() ); // Know it's not the back button from the if
				}
				break;

			// High scores screen
			case 4:
				if( c.equals( backCommand) )
				{
					showMainMenu();
				}
				break;

			// Help screen
			case 5:
				if( c.equals( backCommand ) )
				{
					showMainMenu();
				}
				break;

			// Level select options menu
			case 6:
				if( c.equals( backCommand ) )
				{
					showLevelSelect();
				}
				else
				{
					// Indices follow the append order in showLevelOptions: 0 download, 1 back.
					switch( ((List)display.getCurrent()).getSelectedIndex() )
					{
						case 0: // Download
							downloadCurrentLevel();
							break;

						case 1: // Back
							showLevelSelect();
					}
				}

				break;

			// Pause menu
			case 8:
				if( c.equals( GameCallbacks.exitCommand ) )
				{
					// The pause menu is only reached through finishTimer, which already cancelled
					// the timer, so dropping the reference is enough.
					timer = null;

					game.cleanup();

					game = null;

					showMainMenu();
				}
		
				// Carry out command on pause menu
				else
				{
					List pauseList = (List) display.getCurrent();
					switch( pauseList.getSelectedIndex() )
					{
						// Continue
						case 0:
							// A cancelled java.util.Timer cannot schedule again, so resuming needs
							// a fresh one.
							timer = new Timer();
							// First tick runs at once, then every 50 ms, i.e. 20 ticks a second.
							timer.schedule( new TickTask( game ), 0, 50l ) ;
							display.setCurrent( game );

							// Change state
							screenState = 7;
							break;
	
						// End level
						case 1: 
							game.cleanup();
							game = null;
							timer = null;
							showMainMenu();
							break;
					}
				}
				break;

			// Name ask form
			case 9:
				if( c.equals( okCommand ) )
				{
					// Record player name
					playerName = ((TextField)(((Form)display.getCurrent()).get( nameFieldIndex ))).getString();

					recordHighScore();
			
					// Save scores
					RecordStorage.saveHiscores( hiscoreNames, hiscoreScores );
				
					// Tidy up
					System.gc();
				
					// Show high score screen
					showHighScores();
				}
				break;

			case 11:
				if( c.equals( backCommand ) )
				{
					showPauseMenu();
				}
				break;

			case 12:
				if( c.equals( backCommand ) )
				{
					showPauseMenu();
				}
				break;
		}

		System.gc();
	}//end commandAction() method

	/** Show main menu
	 */
	public final void showMainMenu()
	{
		System.gc();

		List mainScreen = new List( LevelData.getText( (byte)5, null ), Choice.IMPLICIT );
		mainScreen.append( LevelData.getText( (byte)6, null ), null );
		mainScreen.append( LevelData.getText( (byte)7, null ), null );
		mainScreen.append( LevelData.getText( (byte)8, null ), null );
		mainScreen.append( LevelData.getText( (byte)9, null ), null );
		mainScreen.addCommand( GameCallbacks.exitCommand );
 		mainScreen.setCommandListener( this );
                display.setCurrent( mainScreen );

		// Record state
		screenState = 1;
	}//end showMainMenu() method

	/** Show levels list
	 */
	private final void showLevelSelect()
	{
		System.gc();

 		List levelsListDisplay = new List( LevelData.getText( (byte)10, null ), Choice.IMPLICIT );
 		// Level name texts start at 39 for level 1, so level n uses 39+(n-1).
 		String last = LevelData.getText( (byte)39, null );
 		if( levelEnabled[ 0 ] )
 			levelsListDisplay.append( LevelData.getText( (byte)12, last ), null );
 		else
 			levelsListDisplay.append( LevelData.getText( (byte)13, last ), null );

 		// Levels 2 to 4 appear only once the level before them is completed. Text 12 is used when
 		// the level is enabled, 13 otherwise.
 		for( int i=1; i<4; ++i )
 		{
 			String l = LevelData.getText( (byte)( 39+i ), null );
 			if( levelCompleted[ i-1 ] )
 			{
 				if( levelEnabled[ i ] )
 					levelsListDisplay.append( LevelData.getText( (byte)12, l ), null );
 				else
 					levelsListDisplay.append( LevelData.getText( (byte)13, l ), null );
 			}
 			l = null;
 		}

		levelsListDisplay.addCommand( backCommand );
 		levelsListDisplay.setCommandListener( this );
 		display.setCurrent( levelsListDisplay );

		// Record state
		screenState = 2;
	}//end showLevelSelect() method

	/** Show settings menu
	 */
        private final void showSettings( int selected )
	{
		System.gc();

 		List optionsScreen = new List( LevelData.getText( (byte)14, null ), Choice.IMPLICIT );
		if( settings[ 0 ] )
 			optionsScreen.append( LevelData.getText( (byte)15, null ), null );
		else
			optionsScreen.append( LevelData.getText( (byte)16, null ), null );

		if( selected >= 0 )
			optionsScreen.setSelectedIndex( selected, true );

		optionsScreen.addCommand( backCommand );
 		optionsScreen.setCommandListener( this );
 		display.setCurrent( optionsScreen );

		// Record state
		screenState = 3;
	}//end showSettings() method

        /** Show high score table
	 * Top score should be at the TOP
	 */
	private final void showHighScores()
	{
		System.gc();

		Form highscoresDisplay = new Form( LevelData.getText( (byte)19, null ) );

		for( int i=0; i<5; ++i )
		{
			String score = String.valueOf( hiscoreScores[ i ] );
			final int len = score.length();
			// Left-pads to 6 digits, e.g. 4200 becomes "004200". Longer scores are left as they
			// are.
			for( int l=0; l<(6-len); ++l ) score = new StringBuffer().append( "0" ).append( score ).toString();
			final String highScoreStr = new StringBuffer().append( "" )
									.append( i+1 )
									.append( " " )
									.append( hiscoreNames[ i ] )
									.append( "    " ).append( score ).append( "\n" ).toString();
			highscoresDisplay.append( new StringItem( null, highScoreStr ) );
		}

		highscoresDisplay.addCommand( backCommand );
		highscoresDisplay.setCommandListener( this );
		display.setCurrent( highscoresDisplay );

		// Record state
		screenState = 4;
	}//end showHighScores() method

	/** Ask for player name
	 */
	private final void askPlayerName( int level, int score )
	{
		System.gc();

		Form playerNameForm = new Form( LevelData.getText( (byte)8, null ) );
		// The name is limited to 3 characters, like the default names. The index is kept so state
		// 9 can find this field.
		nameFieldIndex = playerNameForm.append( new TextField( LevelData.getText( (byte)20, null ), "", 3, TextField.ANY ) );

		// Add command
		playerNameForm.addCommand( okCommand );
		playerNameForm.setCommandListener( this );
		display.setCurrent( playerNameForm );

                // Record state
                screenState = 9;

		System.gc();
	}//end askPlayerName() method

        /** Display help menu
	 */
	private final void showHelp()
	{
		System.gc();

		// Read help text
		String helpText = LevelData.getText( (byte)21, null );

		// Display form
 		Form help = new Form( LevelData.getText( (byte)7, null ) ); 		
		help.append( new StringItem( null, helpText ) );

		help.addCommand( backCommand );
 		help.setCommandListener( this );
		display.setCurrent( help );

		// Record state
		screenState = 5;
	}//end showHelp() method

	/** Show level options
	 */
	private final void showLevelOptions( int level )
	{
		System.gc();

		String last = LevelData.getText( (byte)(39+(level-1)), null );
                List levelOptions = new List( LevelData.getText( (byte)23, last ), Choice.IMPLICIT );

		levelOptions.append( LevelData.getText( (byte)37, null ), null );
		levelOptions.append( LevelData.getText( (byte)38, null ), null );

                levelOptions.addCommand( backCommand );
                levelOptions.setCommandListener( this );
                display.setCurrent( levelOptions );

		// Record state
		screenState = 6;
	}//end showLevelOptions() method

	/** Insert the player's score into the high score table
	 */
	private final void recordHighScore()
	{
		// Insert player's score
		System.gc();
                // The table is kept in descending order. Only the last slot is replaced, then the
                // new entry bubbles up. Example: scores 50000..10000 and a score of 35000 go into
                // slot 4. The entry moves past 20000 and 30000, then stops below 40000 at index 2.
                if( score > hiscoreScores[ 4 ] )
                {
                       	hiscoreScores[ 4 ] = score;
                       	hiscoreNames[ 4 ] = playerName;
                }

		for( int i=4; i>0; --i )
		{
			if( hiscoreScores[ i ] > hiscoreScores[ i-1 ] )
			{
                        	// Swap
                           	String n = hiscoreNames[ i-1 ];
                               	int s = hiscoreScores[ i-1 ];
                                hiscoreNames[ i-1 ] = hiscoreNames[ i ];
                               	hiscoreScores[ i-1 ] = hiscoreScores[ i ];
                              	hiscoreNames[ i ] = n;
                               	hiscoreScores[ i ] = s;
			}
			else
			{
				break; // The score is already in place once it is not higher than the one above
			}
		}

		for( int i=0; i<5; ++i )
		{
                         System.out.println( new StringBuffer().append( hiscoreNames[ i ] ).append( " - " ).append( hiscoreScores[ i ] ).toString() );
		}

		System.gc();
	}//end recordHighScore() method

	/** Start new level
	 */
	private final void startLevel( int level, int score )
	{
		System.gc();

		// Show loading level image
		display.setCurrent( splash );
		// State 13 has no case in commandAction, so commands are ignored while loading.
		screenState = 13;
		splash.showLoading();

		// settings[1] is fx and settings[0] is music, passed in that order.
		game = new GameScreen( level, settings[ 1 ], settings[ 0 ], score, this, renderer, backbuffer, this, levelInJar[ level-1 ] );

		new Thread( game ).start();

		System.gc();
	}//end startLevel() method

	/** Start timer and show game
	 */
	public final void startGameTimer( int level, int score )
	{
		// Game is running
		timer = new Timer();
		// Set task to repeat every 50ms = twenty times a second
		timer.schedule( new TickTask( game ), 0, 50l ) ;
		display.setCurrent( game );
	}//end startGameTimer() method

	/** Show pause menu
	 */
	private final void showPauseMenu()
	{
		System.gc();

		List pauseMenu = new List( LevelData.getText( (byte)9, null ), Choice.IMPLICIT );
		pauseMenu.append( LevelData.getText( (byte)24, null ), null );
		pauseMenu.append( LevelData.getText( (byte)4, null ), null );

		pauseMenu.setCommandListener( this );
		display.setCurrent( pauseMenu );

		// Record state
		screenState = 8;
	}//end showPauseMenu() method

	/** Download current level
	 */
	private final void downloadCurrentLevel()
	{
		try
		{
			RecordStorage.downloadLevel( this, level );
			// Reached only if the download did not throw. On failure the level stays disabled.
			levelEnabled[ level-1 ] = true;
			RecordStorage.saveLevelData( levelEnabled,
						     levelCompleted );
			System.gc();
			showMainMenu();
		}
		catch( Exception e )
		{
			System.out.println( new StringBuffer().append( "Exception in downloadLevel : " ).append( e.toString() ).toString() );
			showMainMenu();
		}
	}//end downloadCurrentLevel() method

}//end GameMIDlet class
