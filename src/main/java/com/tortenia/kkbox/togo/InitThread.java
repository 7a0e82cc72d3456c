package com.tortenia.kkbox.togo;

final class InitThread extends Thread
{
	private final KKTogoApp app;
	InitThread(final KKTogoApp app)
	{
		super();
		this.app = app;
	}
	
	/**
		Initializes the application and cleans up if initialization fails.
	 */
	public final void run()
	{
		if(!KKTogoApp.initApp(app))
		{
			// initFailed() runs only when initApp() reports failure; on success this thread simply
			// ends.
			KKTogoApp.initFailed();
		}
	}
}
