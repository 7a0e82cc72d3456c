package com.tortenia.kkbox.togo;

import com.tortenia.kkbox.ui.KKMIDlet;

import javax.microedition.lcdui.Image;

/**
	Command listener of the player screen.
 */
final class TogoCommandListener extends CommandHandler
{
	/** The player screen this listener acts on */
	private final PlayerController screen;
	
	TogoCommandListener(final PlayerController screen)
	{
		super();
		this.screen = screen;
	}
	
	/**
		Handles the image buttons of the player screen.
		
		@param	action
			The image of the pressed button
	 */
	public final boolean handleImageAction(final Image action)
	{
		if(super.handleImageAction(action))
		{
			return true;
		}
		// Images that match no button fall through and return false, so other handlers can still
		// act on them.
		if(action.equals(TogoConstants.lyricText) || action.equals(TogoConstants.albumText))
		{
			PlayerController.getView(screen).toggleLyrics();
		}
		else if(action.equals(TogoConstants.playResumeText) || action.equals(TogoConstants.playPauseText))
		{
			screen.togglePlay();
		}
		else if(action.equals(TogoConstants.playPrevText))
		{
			screen.playPreviousSong();
		}
		else if(action.equals(TogoConstants.playNextText))
		{
			screen.playNextSong();
		}
		else return false;
		return true;
	}
	
	/**
	 	Handles message 5 on a separate thread when there is a current song.
	 */
	public final boolean handleMessage(final int messageId)
	{
		if(super.handleMessage(messageId))
		{
			return true;
		}
		else if(messageId == 5)
		{
			// Message 5 is consumed only while the screen has a current song; otherwise it is passed
			// on.
			if(PlayerController.getCurrentSongOf(screen) != null)
			{
				new RefreshThread(this).start();
			}
			else return false;
		}
		else return false;
		return true;
	}

	/**
		Leaves the player screen: resets the screen and the playlist and continues on a
		separate thread. Refused while a song is still loading.
		
		@return
			<code>false</code> if a song is loading, <code>true</code> otherwise
	 */
	public final boolean leave()
	{
		final boolean ret;
		// A REALIZED player is still between realize() and prefetch(), so leaving during a load is
		// refused.
		if(TogoPlayer.isRealized())
		{
			KKMIDlet.showNotice("歌曲載入中無法取消");
			ret = false;
		}
		else
		{
			// Timers are cancelled and the playlist and screen are reset here; the playback itself
			// is stopped on a separate thread.
			PlayerController.setPending(screen, true);
			PlayerController.cancelProgressOf(screen);
			PlayerController.cancelVerifyOf(screen);
			PlayerController.cancelVolumeHideOf(screen);
			ArrayPlaylist.reset();
			screen.init();
			new PlaybackStopThread(this).start();
			ret = true;
		}
		return ret;
	}

	static PlayerController getScreen(final TogoCommandListener listener)
	{
		return listener.screen;
	}
}
