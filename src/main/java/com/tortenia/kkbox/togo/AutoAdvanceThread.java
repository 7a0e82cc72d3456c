package com.tortenia.kkbox.togo;

/**
	A thread that resumes the player and plays the next song if resuming fails.
 */
final class AutoAdvanceThread extends Thread
{
	/** The player screen to advance */
	private final PlayerController screen;
	
	AutoAdvanceThread(final PlayerController screen)
	{
		super();
		this.screen = screen;
	}
	
	public final void run()
	{
		// Runs off the caller's thread because startPlayer() may spin until the player is
		// prefetched.
		if(!TogoPlayer.resume())
		{
			screen.playNextSong();
		}
	}
}
