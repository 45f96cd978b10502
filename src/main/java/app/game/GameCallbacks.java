package app.game;

import javax.microedition.lcdui.Command;

/** Interface containing start end for a level
 */
public interface GameCallbacks
{
	// The command to exit the game
	public static Command exitCommand = new Command( "Exit", Command.EXIT, 1 );

	/** Tells the MIDlet to stop the game timer
	 */
	void stopTimer();

	/** Call back from the game to say that the level is finished
	 * @param success True if the level was succesfully achieved
	 * @param score The player's score
	 */
	void onLevelFinished( boolean success, int score );

	/** Tells the MIDlet to stop the timer and show the pause menu
	 */
	void finishTimer();

}//end GameCallbacks interface
