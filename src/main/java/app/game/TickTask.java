package app.game;

import java.util.TimerTask;

/** Task to carry out a game tick
 */
final class TickTask
	extends TimerTask
{

	/** The game to be ticked
	 */
	private GameScreen game = null;

	/** Create a task for the given game
	 */
	TickTask( GameScreen game )
	{
		this.game = game;
	}

	/** Main method to do the tick
	 */
	public final void run()
	{
		// Runs on the Timer thread, every 50 ms as GameMIDlet schedules it.
		game.tick();
	}

}//end TickTask class
