/*
 * Stand-in for the handset's sound API, which no registry serves. It plays nothing: it holds
 * only the members the game calls and keeps the state that GameScreen.playSound reads, 0 while
 * a sound is playing.
 */
package com.nokia.mid.sound;

public class Sound
{
	public static final int FORMAT_TONE = 1;

	private static final int PLAYING = 0;
	private static final int STOPPED = 1;

	private int state = STOPPED;

	public Sound(byte[] data, int type)
	{
		init(data, type);
	}

	public void init(byte[] data, int type)
	{
		state = STOPPED;
	}

	public void play(int loop)
	{
		state = PLAYING;
	}

	public void stop()
	{
		state = STOPPED;
	}

	public int getState()
	{
		return state;
	}
}
