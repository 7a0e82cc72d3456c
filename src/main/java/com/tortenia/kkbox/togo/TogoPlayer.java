package com.tortenia.kkbox.togo;

import com.tortenia.kkbox.ui.KKMIDlet;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import unnamed.Exportable;
import unnamed.Song;

/**
	Holds the player of the current song and supports play, stop, resume and seek. It also
	provides the current playback time so that the user interface can display it.
	<p />
	When loading a song takes more than 3 seconds, the next song of the playlist is opened
	and prefetched in advance on a second player, which becomes the current player when
	that song is played.
 */
public final class TogoPlayer extends Object implements TogoConstants, Exportable
{
	/** Currently played song */
	private static Song currentSong;
	/** Input stream for the current song */
	private static InputStream currentStream;
	/** Input stream for the next song, opened in advance when loading is slow */
	private static InputStream nextStream;
	/** Player that handles playing of current song */
	private static Player currentPlayer;
	/** Player to become current player when the next song is played */
	private static Player nextPlayer;
	/** Last saved media time, in seconds */
	private static long savedMediaTime;
	/** Specifies whether the seeking is currently supported by the player */
	private static boolean seekable = true; // default true
	/** Whether the players are currently being reset */
	private static volatile boolean resetting; // default false
	/** Seconds been used to load the current song */
	private static int elapsedSeconds;
	/** Whether loading the current song took more than 3 seconds */
	private static boolean slowLoad;
	/** The id of the song prepared in the next player, or <code>null</code> */
	private static String nextSongId;
	
	/**
		Determines whether the passed in player is neither <code>null</code> nor closed.
		
		@param	player
			The player to be checked, can be <code>null</code>
		@return
			<code>true</code> when <code>player != null && player.getState() != Player.CLOSED</code>,
			<code>false</code> otherwise
	 */
	private static boolean isOpen(Player player)
	{
		if(player == null || player.getState() == Player.CLOSED)
		{
			return false;
		}
		return true;
	}
	
	/**
		Stops the specified player if it is started. If you want to use this method, use
		it like this: <br />
<pre>
Player localCopy = player;
this.player = null;
stopPlayer(localCopy);
</pre>
		@param	player
			The player to stop
	 */
	private static void stopPlayer(Player player)
	{
		try
		{
			if(player != null && player.getState() == Player.STARTED)
			{
				player.stop();
			}
		}
		catch(Exception e)
		{
			String state;
			// Only reached with a non-null player, because the null check short-circuits before
			// stop() or getState() can throw.
			switch(player.getState())
			{
				case Player.STARTED: state = "started"; break;
				case Player.UNREALIZED: state = "unrealized"; break;
				case Player.CLOSED: state = "closed"; break;
				case Player.REALIZED: state = "realized"; break;
				case Player.PREFETCHED: state = "prefetched"; break;
				default: state = null;
			}
			String log = "停止歌曲失敗，Player state: " + state + ", " + e;
			TogoFileStorage.log(1, log);
			KKMIDlet.checkScreen();
		}
	}

	/**
		Closes the specified player, waits until it is closed, closes the given stream, the
		one the player plays, and requests garbage collection. Errors are logged.
	 */
	private static void closePlayer(Player player, InputStream stream)
	{
		if(isOpen(player))
		{
			try
			{
				player.close();
				// Spins until the player reports CLOSED, so the stream is closed only after the
				// player has let go of it.
				while(isOpen(player)) {}
				TogoFileStorage.closeInputStream(stream);
				System.gc();
			}
			catch(Exception e)
			{
				TogoFileStorage.log(1, "<error>" + "closePlayer(): " + e);
			}
		}
	}
	
	/**
		Realizes and prefetches the player. On error, unless a reset is in progress, a
		message is shown and the players are reset.
		
		@param	player
			The player to be prefetched
		@return
			<code>true</code> if the player was prefetched, <code>false</code> otherwise
	 */
	private static boolean prefetchPlayer(Player player)
	{
		// resetting is checked before each blocking step so a reset started on another thread ends
		// the load between realize() and prefetch().
		if(player == null || resetting) return false;
		try
		{
			if(resetting) return false;
			player.realize();
			if(resetting) return false;
			player.prefetch();
			return true;
		}
		catch(IllegalStateException e)
		{
			// reset() sets resetting, so errors raised while the reset closes this player show no
			// second message and start no nested reset.
			if(!resetting)
			{
				KKMIDlet.showError("播放器關閉中，請重新選取歌曲。");
				reset();
			}
		}
		catch(SecurityException e)
		{
			if(!resetting)
			{
				KKMIDlet.showError("Melodia 沒有播放器的使用權限。");
				reset();
			}
		}
		catch(Exception e)
		{
			if(!resetting)
			{
				KKMIDlet.showError("播放器發生錯誤，請重新選取歌曲。若發生同樣錯誤，可能由於歌曲檔案損毀所導致，請重新與 Melodia 同步。");
				reset();
				TogoFileStorage.log(1, "<error> prefetchPlayer(): " + e);
			}
		}
		return false;
	}
	
	/**
		Waits until the player is prefetched and starts it.
		
		@return
			<code>true</code> if the player was started, <code>false</code> otherwise
	 */
	private static boolean startPlayer(Player player)
	{
		if(player == null || resetting) return false;
		// Busy-wait until the player is prefetched or a reset begins; a started or closed player
		// does not wait.
		while(player != null && (player.getState() == Player.UNREALIZED || player.getState() == Player.REALIZED) && !resetting) {}
		if(player == null) return false;
		// Start the player
		try
		{
			player.start();
			return true;
		}
		catch(IllegalStateException e)
		{
			if(!resetting)
			{
				KKMIDlet.showError("播放器關閉中，請重新選取歌曲。");
				reset();
			}
			TogoFileStorage.log(1, "<error> startPlayer(): " + e);
		}
		catch(SecurityException e)
		{
			if(!resetting)
			{
				KKMIDlet.showError("Melodia 沒有播放器的使用權限。");
				reset();
			}
		}
		catch(Exception e)
		{
			if(!resetting)
			{
				KKMIDlet.showError("播放器發生錯誤，請重新選取歌曲。若發生同樣錯誤，可能由於歌曲檔案損毀所導致，請重新與 Melodia 同步。");
				TogoFileStorage.log(1, "<error> startPlayer(): " + e);
			}
		}
		return false;
	}
	
	/**
		Plays the given song. If the song was already prepared as the next song, the
		prepared stream and player are used; otherwise the song is opened and a new player
		is created.
		
		@param	controller
			The playback event listener
		@param	song
			Song to be played
	 */
	protected static void playSong(PlayerController controller, Song song)
	{
		if(song == null) return;
		currentSong = song;
		final String songId = song.getId();
		long millis = System.currentTimeMillis(); // Start of loading
		// The prepared player is reused only when its song id matches the requested song.
		if(nextSongId != null && nextSongId.equals(songId))
		{
			// The player and stream are already associated with the next song
			currentStream = nextStream;
			currentPlayer = nextPlayer;
			// Clearing the next fields hands the player over, so a later releaseNext() cannot
			// close the now-current player.
			nextStream = null;
			nextPlayer = null;
		}
		else
		{
			currentStream = TogoFileStorage.openDecryptedInput(songId, true, LicenseManager.getSessionKey());
			if(currentStream == null || resetting) return;
			
			try
			{
				currentPlayer = Manager.createPlayer(currentStream, "audio/mpeg");
			}
			catch(Exception e)
			{
				TogoFileStorage.closeInputStream(currentStream);
				if(!resetting)
				{
					KKMIDlet.showError("播放器在建立連線時發生錯誤" + e);
					TogoFileStorage.log(1, "<error> createPlayer(): " + e);
				}
			}
			
		}
		
		// prefetchPlayer() returns false for a null player, so a failed createPlayer() ends here.
		if(resetting || !prefetchPlayer(currentPlayer))
		{
			return;
		}
		if(resetting) return;
		// While a reset is running or there is no player, applyVolumeControl() receives null.
		VolumeControl volCtrl = (currentPlayer == null || resetting) ? null : (VolumeControl)currentPlayer.getControl("VolumeControl");
		PlayerController.applyVolumeControl(volCtrl);
		
		// The listener is added before start() so the controller also receives the events that
		// start() causes.
		if(currentPlayer != null) currentPlayer.addPlayerListener(controller);
		if(resetting || !startPlayer(currentPlayer)) return;
		
		// Counted from before the stream is opened until start() returns, truncated to whole
		// seconds. For example, 3999 ms gives 3 and is not slow; at least 4000 ms is needed.
		elapsedSeconds = (int)((System.currentTimeMillis() - millis) / 1000);
		slowLoad = (elapsedSeconds > 3);
	}

	/**
		When loading is slow, opens the next song of the playlist and creates and
		prefetches its player in advance. The current index of the playlist is not
		advanced.
	*/
	protected static void prepareNext()
	{
		// Fast devices load the next song when it is played
		if(!slowLoad) {nextSongId = null; return;}
		
		// Closes any earlier prepared player and clears nextSongId before anything new is opened.
		releaseNext();
		if(currentSong == null) return;
		
		String currentId = currentSong.getId();
		String nextId = null;
		Song next = ArrayPlaylist.advance(false);
		if(next != null) nextId = next.getId();
			
		if(nextId == null) return;
		if(nextId != null && nextId.equals(currentId))
		{
			// The next song is the current one, nothing to prepare
			nextSongId = null;
		}
		else
		{
			nextStream = TogoFileStorage.openDecryptedInput(nextId, true, LicenseManager.getSessionKey());
			
			if(nextStream != null && !resetting)
			{
				// Set before the player exists; cleared again when createPlayer() fails, so that
				// playSong() opens that song anew.
				nextSongId = nextId;
				try
				{
					if(resetting) return;
					nextPlayer = Manager.createPlayer(nextStream, "audio/mpeg");
				}
				catch(Exception e)
				{
					nextSongId = null;
					TogoFileStorage.closeInputStream(nextStream);
					if(!resetting) KKMIDlet.showError("播放器在建立連線時發生錯誤" + e);
				}
				if(resetting) return;
				prefetchPlayer(nextPlayer);
			}
		}
	}
	
	/**
		Format time into String in the format of "mm:ss".
		
		@param	v1
			Time in seconds.
		@return
			Time in the format of "mm:ss".
	 */
	private static String formatTime(final long v1)
	{
		String ret = "";
		// For example, 125 gives "02:05". Minutes are not wrapped into hours, so 6000 gives
		// "100:00".
		final long v2 = v1 % 60;
		final long v3 = v1 / 60;
		ret += (v3 < 10 ? "0" + v3 : "" + v3) + ":";
		ret += (v2 < 10 ? "0" + v2 : "" + v2);
		return ret;
	}
	
	// Useful methods for use by the controller
	/**
		Gets the formatted playback position text for displaying.
		
		@return
			The playback position in the format of "mm:ss", or <code>null</code> if there
			is no player or its media time is not available.
	 */
	protected static String getPositionText()
	{
		if(currentPlayer == null)
		{
			return null;
		}
		long mediaTime;
		try
		{
			mediaTime = currentPlayer.getMediaTime();
			// getMediaTime() is in microseconds. For example, 65,500,000 gives 65 seconds, shown
			// as "01:05".
			return formatTime(mediaTime / 1000000);
		}
		catch(IllegalStateException e)
		{
			return null;
		}
	}

	/**
		Gets the formatted duration text for displaying.
		
		@return
			The duration of the current song in the format of "mm:ss".
	 */
	protected static String getDurationText()
	{
		// Needs a current song, so it must not be called before playSong(). The duration is read
		// as seconds.
		return formatTime(currentSong.getDuration());
	}
	
	/**
		Determines whether there is no current player.
		
		@return
			<code>true</code> if the current player is <code>null</code>
	 */
	protected static boolean isPlayerNull()
	{
		return currentPlayer == null;
	}
	
	/**
		Stops the current player if it is started.
	 */
	protected static void stop()
	{
		stopPlayer(currentPlayer);
	}
	
	/**
		Stops and closes the current player. In a way, this is the opposite to
		<code>playSong()</code>.
	 */
	protected static void release()
	{
		// The field is cleared before stopping, so other threads see no current player while this
		// one is closing.
		Player localCopy = currentPlayer;
		currentPlayer = null;
		stopPlayer(localCopy);
		closePlayer(localCopy, currentStream);
	}

	/**
		Same as <code>release()</code> but works on the <code>nextPlayer</code>.
	*/
	protected static void releaseNext()
	{
		Player localCopy = nextPlayer;
		nextPlayer = null;
		// Clearing the id stops playSong() from reusing the player that is being closed.
		nextSongId = null;
		stopPlayer(localCopy);
		closePlayer(localCopy, nextStream);
	}
	
	/**
		Starts the current player.
	 */
	protected static boolean resume()
	{
		return startPlayer(currentPlayer);
	}
	
	/**
		Determines whether the current player is in <code>REALIZED</code> state
	 */
	protected static boolean isRealized()
	{
		// REALIZED is the state between realize() and prefetch(), so a true result means the song
		// is still loading.
		return (currentPlayer != null && currentPlayer.getState() == Player.REALIZED);
	}
	
	/**
		Determines whether seeking is still considered supported. It becomes
		<code>false</code> once <code>Player.setMediaTime()</code> has failed.
		
		@return
			<code>true</code> if seeking may be attempted, <code>false</code> otherwise 
	 */
	protected static boolean isSeekable()
	{
		return seekable;
	}

	/**
		Gets the current media time in microseconds.
		
		@return
			The current time in microseconds, or -1 if there is no player or the media time
			is not available
	 */
	protected static long getMediaTime()
	{
		if(currentPlayer == null)
		{
			return -1;
		}
		try
		{
			return currentPlayer.getMediaTime();
		}
		catch(IllegalStateException e)
		{
			return -1;
		}
	}
	
	/**
		Saves the current media time, in seconds, into <code>savedMediaTime</code>.
		
		@see	#hasPositionChanged()
	 */
	protected static void saveMediaTime()
	{
		if(currentPlayer == null)
			return;
		try
		{
			savedMediaTime = currentPlayer.getMediaTime() / 1000000;
		}
		catch(IllegalStateException e)
		{
			// A player that cannot report its time counts as being at second 0.
			savedMediaTime = 0;
	    }
	}

	/**
		Stops the player and moves its media time by the given offset. Seeking is marked as
		unsupported when <code>setMediaTime()</code> fails.
		
		@return
			<code>true</code> if the media time was set, <code>false</code> otherwise
	*/
	protected static boolean seekBy(final long offset)
	{
		if(currentPlayer == null || !seekable) return false;
		stopPlayer(currentPlayer);
		try
		{
			// The offset is in microseconds, like getMediaTime(). The player stays stopped after
			// the seek; resume() is needed to continue.
			long nextTime = getMediaTime() + offset;
			currentPlayer.setMediaTime(nextTime);
			saveMediaTime();
			return true;
		}
		catch(MediaException e)
		{
			// Nothing in this class sets seekable back to true, so seekBy() and restart() refuse
			// from then on.
			seekable = false;
		}
		return false;
	}
	
	/**
		Compares the current time with the saved time.
		
		@return
			<code>true</code> if the current time in seconds differs from the saved time
	 */
	protected static boolean hasPositionChanged()
	{
		if(currentPlayer == null)
			return false;
		try
		{
			final long currentTime = currentPlayer.getMediaTime() / 1000000;
			// Only whole seconds are compared. For example, saved 12 and current 12.9 s gives no
			// change.
			final long difference = Math.abs(currentTime - savedMediaTime);
			if(difference > 0)
			{
				return true;
			}
		}
		catch(IllegalStateException e) {}
		return false;
	}
	
	/**
	 	Restarts the current song from the beginning.
	 	
	 	@return
	 		<code>true</code> if the method succeeded, <code>false</code> otherwise
	 */
	protected static boolean restart()
	{
		if(currentPlayer == null || !seekable) return false;
		try
		{
			stopPlayer(currentPlayer);
			currentPlayer.setMediaTime(0L);
			saveMediaTime();
			// The result of startPlayer() does not affect the return value; true means only that
			// the media time was set to 0.
			startPlayer(currentPlayer);
			return true;
		}
		catch(MediaException e)
		{
			seekable = false;
		}
		catch(Exception e)
		{
			KKMIDlet.showError("播放器在重新播放時發生錯誤");
		}
		return false;
	}
	
	/**
		 Releases both the current and the next player.
		 */
	protected static void reset()
	{
		// Set first so that loading code bails out and error handlers skip a nested reset while
		// the players close.
		resetting = true; // set before disposing resources
		release();
		releaseNext();
		resetting = false;
	}
}
