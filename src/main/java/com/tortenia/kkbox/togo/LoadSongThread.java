package com.tortenia.kkbox.togo;

import unnamed.Song;

/**
	A thread that loads a song on the player screen.
 */
final class LoadSongThread extends Thread
{
	/**
	 * The screen whose loadSong() receives the song when this thread runs.
	 */
	private final PlayerController screen;
	/** The song to be loaded */
	private final Song song;
	
	LoadSongThread(final PlayerController screen, final Song song)
	{
		super();
		this.screen = screen;
		this.song = song;
	}

	public final void run()
	{
		screen.loadSong(song);
	}
}
