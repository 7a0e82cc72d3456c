package com.tortenia.kkbox.togo;

import unnamed.Song;

/**
	A thread that hands a list's songs to the play queue and loads the current one on the
	player screen.
 */
final class SongSelectTask extends Thread
{
	/** The screen whose loadSong() receives the current song */
	private final PlayerController screen;
	/** The index of the list in its parent list, marked in the queue */
	private final int listIndex;
	/** The index of the selected song, the queue's current song */
	private final int songIndex;
	/** The songs of the list */
	private final Song[] songs;

	SongSelectTask(final PlayerController screen, final int listIndex, final int songIndex, final Song[] songs)
	{
		super();
		this.screen = screen;
		this.listIndex = listIndex;
		this.songIndex = songIndex;
		this.songs = songs;
	}

	public final void run()
	{
		ArrayPlaylist.setQueue(listIndex, songIndex, songs);
		screen.loadSong(ArrayPlaylist.current());
	}
}
