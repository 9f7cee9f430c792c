/*
 * Starts the game only on the first startApp, when the static engine is still null: it builds the
 * UrlLauncher, shows the GameScreen, creates the GameWorld and runs it on a new thread. Later
 * calls, such as a resume, only show the screen again.
 */
package com.yesky.midlet;

import javax.microedition.midlet.MIDlet;

import unnamed.Display;
import unnamed.GameWorld;
import unnamed.GameScreen;
import unnamed.UrlLauncher;

/**
 * The game's MIDlet: its engine, the game canvas and the game thread.
 */
public class XMIDlet extends MIDlet {
	public static UrlLauncher engine;

	public XMIDlet() {
	}

	@Override
	protected void startApp() {
		if (engine == null) {
			engine = new UrlLauncher(this);
			Display.getInstance(this).setCurrent(GameScreen.getInstance());
			engine.game = new GameWorld();
			engine.thread = new Thread(engine.game);
			engine.thread.start();
		} else {
			Display.getInstance(this).setCurrent(GameScreen.getInstance());
		}
	}

	@Override
	protected void pauseApp() {
	}

	@Override
	protected void destroyApp(boolean unconditional) {
	}

	/**
	 * Runs the MIDlet's own cleanup before asking the runtime to exit.
	 */
	public void destroyApp() {
		destroyApp(true);
		notifyDestroyed();
	}

	public String l(String key) {
		return getAppProperty(key);
	}

	public boolean m(String url) {
		return platformRequest(url);
	}
}
