package com.tortenia.kkbox.togo;

/**
	The top list screen of Togo, titled "Togo 歌單".
 */
public final class TogoMenu extends TogoListScreen
{
	public TogoMenu()
	{
		setSoftKeys(ImageAssets.getImage("option_text"), ImageAssets.getImage("exit_text"));
		setText("Togo 歌單");
		setActionListener(new PlayerControlHandler(this));
		loadImages();
	}
	
	/**
		Asks the user to confirm leaving the application.
	 */
	public final void returnToComeFrom()
	{
		// Instead of navigating back, the exit confirmation text is loaded as item 1.
		loadItem(1, "確定要退出？");
	}
}
