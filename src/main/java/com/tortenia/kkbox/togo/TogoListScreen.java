package com.tortenia.kkbox.togo;

import com.tortenia.kkbox.ui.KKMIDlet;
import com.tortenia.kkbox.ui.ListScreen;

import unnamed.PlaylistInfo;
import unnamed.PlaylistItem;
import unnamed.Song;

/**
	List screen showing the items of a playlist. Items that are playlists open a sub
	list; other items are played.
 */
public class TogoListScreen extends ListScreen implements TogoConstants
{
	/** The items of the currently displayed list */
	private PlaylistItem[] items;
	/** The sub list screen */
	private TogoListScreen subMenu;
	/** The index of this list in its parent list */
	private int parentIndex;
	/** Whether the list shows tracks */
	private boolean trackMode;

	public TogoListScreen()
	{
		super();
		this.setDataSource(new NowPlayingItemRenderer(this, this));
		this.setActionListener(new PlayerControlHandler(this));
		this.setTitleIcon(ImageAssets.getImage("text_songlist"));
		this.setSoftKeys(ImageAssets.getImage("option_text"), ImageAssets.getImage("back_text"));
	}

	/**
		Clears the title and the list, drops the items and resets the sub list.
	 */
	public final void init()
	{
		this.setText(null);
		this.clearItems();
		if(this.items != null)
			this.items = null;
		if(this.subMenu != null)
		{
			// Clears nested sub lists recursively as well.
			this.subMenu.init();
		}
	}
	
	/**
	 	Updates the title and the item icons for either tracks or playlists.
	 */
	private synchronized void updateIcons()
	{
		this.setText(PlaylistInfo.getTitle());
		this.trackMode = PlaylistItem.isTrackMode();
		if(this.trackMode)
		{
			this.setIcons(ImageAssets.getImage("track_icon"), ImageAssets.getImage("track_icon_hi"));
		}
		else
		{
			this.setIcons(ImageAssets.getImage("item_icon"), ImageAssets.getImage("item_icon_hi"));
		}
	}
	
	/**
	 	Loads the given playlist file into this screen.
	 	
	 	@param	filename
	 		The storage id of the play list file
	 */
	public final void loadPlaylist(final String filename)
	{
		super.setRepeating(true);
		init();
		KKMIDlet.switchScreen(true, new FileLoadThread(this, filename), this);
	}
	
	protected final boolean isTrackMode()
	{
		return this.trackMode;
	}

	/**
		Determines whether the item at the given index is the one currently marked in the
		playlist.
	 */
	protected final boolean isNowPlaying(final int index)
	{
		// items must be set and index must be in range.
		if(this.items[index].isPlaylist())
		{
			return ArrayPlaylist.isMarked(index);
		}
		// A track counts as current only if this list's own entry in the parent is marked, so the
		// same index in another playlist is not highlighted.
		final boolean prevIndicator = ArrayPlaylist.isMarked(this.parentIndex);
		final boolean match = ArrayPlaylist.isCurrent(index);
		return (prevIndicator && match) ? true : false;
	}

	/**
		Passes the items of this list as songs to the application together with the
		given index.
	 */
	private void playFrom(final int index)
	{
		final Song[] songs = new Song[this.items.length];
		for(int a = 0; a < this.items.length; a++)
		{
			// Every item must be a Song; any other item throws ClassCastException here.
			songs[a] = (Song)this.items[a];
		}
		KKTogoApp.playSongs(this.parentIndex, index, songs);
	}

	/**
		Opens the selected playlist in the sub list, or plays the selected track.
	 */
	protected final void onFire()
	{
		if(this.isEmpty())
		{
			return;
		}
		int index = this.getIndex();
		if(this.items[index].isPlaylist())
		{
			String nextlist = this.items[index].getFileName();

			if(this.subMenu == null)
				this.subMenu = new TogoListScreen();
			// Set before loading so the sub list knows its position in this list, which
			// isNowPlaying() and playFrom() use.
			this.subMenu.parentIndex = index;
			// The item's file name is used with ".xml" appended.
			this.subMenu.loadPlaylist(nextlist + ".xml");
		}
		else
		{
			this.playFrom(index);
		}
	}

	protected final void onKey56()
	{
		KKTogoApp.showPlayerScreen();
	}
	
	protected final void onKey55()
	{
		KKTogoApp.togglePlay();
	}
	
	protected final void onKey57()
	{
		KKTogoApp.volumeDown();
	}
	
	protected final void onKey49()
	{
		KKTogoApp.volumeUp();
	}

	protected final void onKey48()
	{
		ToGoMenuScreen.takeScreenshot();
	}

	static void refreshIcons(final TogoListScreen screen)
	{
		screen.updateIcons();
	}
	
	static void setItems(TogoListScreen screen, final PlaylistItem[] newItems)
	{
		// A null array is ignored and keeps the current items.
		if(newItems == null) return;
		// init() drops items, so it must run before the new array is assigned.
		screen.init();
		screen.items = newItems;
		try
		{
			final String[] names = new String[screen.items.length];
			for(int i = 0; i < names.length; i++)
			{
				names[i] = screen.items[i].getName();
			}
			screen.setItems(names);
		}
		catch(NullPointerException e) {}
	}
}
