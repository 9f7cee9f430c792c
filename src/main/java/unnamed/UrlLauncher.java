/*
 * Ties the game to the running MIDlet. Its constructor sets up images, the font and GameScreen
 * before loading begins. Static helpers reach the running instance through XMIDlet.engine for the
 * display, application properties and URL requests. openUrl passes a URL to loadUrl, which calls
 * run either on a worker thread, polling every 500 ms, or directly. run stores 1 or 0 in result,
 * and a true outcome from openUrl stops GameWorld.
 */
package unnamed;

import com.yesky.midlet.XMIDlet;

/**
 * Opens URLs through the MIDlet and reads its application properties.
 */
public final class UrlLauncher implements Runnable 
{

	/**
	 * Indicates whether the URL request runs in a new thread.
	 */

	private boolean threaded = false;
	private boolean useHooks = false;
	/**
	 * Set to -1 while a request is pending, 1 after success, and 0 after a false return or a
	 * thrown error; loadUrl waits on it.
	 */
	private int result = -1;
	private String url = "";
	public Thread thread;
	XMIDlet midlet;
	public GameWorld game;
	
	public UrlLauncher(XMIDlet midlet) 
	{
		this.midlet = midlet;
		threaded = false;
		useHooks = false;
		
		GameImage.initialize();
		BitmapFont.invalidate();
			
		GameScreen.initScreenSize();
		GameScreen.unpause();
		GameScreen.bindGraphics();
		GameScreen.main(null, null);
		GameScreen.placeholder();
		GameScreen.resetSoftKeys();
		GameScreen.beginLoading();
	}

	/**
	 * Returns the display of the running MIDlet.
	 */

	public static Display getAppManager() 
	{
		return Display.getInstance(XMIDlet.engine.midlet);
	}

	public static boolean isActive() 
	{
		return XMIDlet.engine.useHooks;
	}

	public static String getAppProperty(String key) 
	{
		XMIDlet midlet = XMIDlet.engine.midlet;
		String property = midlet.l(key);
		// A missing property comes back as an empty string, never null.
		return (property == null) ? "" : property;
	}

	private boolean loadUrl(String url, boolean test) {
		this.url = url;
		result = -1;
			
		if (threaded) {
			Thread worker = new Thread(this);
			worker.start();
	
			while (result == -1) {
				// sleep for 500 ms
				SoundTools.sleep(500L);
			}
		} else {
			if (useHooks) {
				GameScreen.startLoading(false);
			}
			run();
			if (useHooks) {
				GameScreen.startLoading(true);
			}
		}
	
		// A failed request returns the test argument, so openUrl, which passes false, gets false
		// on failure.
		return result == 1 ? true : test;
	}
	
	public static boolean openUrl(String str) 
	{
		System.out.println("[URL] = " + str);
		boolean ret = XMIDlet.engine.loadUrl(str, false);
		if (ret) {
			GameWorld.stop();
		}
		return ret;
	}

	@Override
	public final void run() {
		result = -1;
		boolean retval = false;
			
		try {
			retval = midlet.m(this.url);
		} catch (Throwable t) {
			t.printStackTrace();
			retval = false;
		}
			
		if (retval) {
			result = 1;
		} else {
			result = 0;
		}
	}

}
