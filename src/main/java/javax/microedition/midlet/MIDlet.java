package javax.microedition.midlet;

import unnamed.ApplicationManager;
import unnamed.Display;
import unnamed.SystemManager;

/**
 * MIDP application base, driven by ApplicationManager through INIT, RUN, PAUSE and EXIT.
 */
public abstract class MIDlet implements ApplicationManager.Application {
	private int state = INIT;

	protected MIDlet() {
	}

	@Override
	public void onLaunch() {
		Display.getInstance(this);
	}

	@Override
	public void onStart() {
		// RUN comes first: Display drops every paint while the state is not 1.
		state = RUN;
		startApp();
	}

	@Override
	public void onResume() {
		state = RUN;
		startApp();
	}

	@Override
	public void onPause() {
		// pauseApp runs while the state is still RUN. PAUSE is only set after it returns.
		pauseApp();
		state = PAUSE;
	}

	@Override
	public void onDestroy() {
		// The EXIT check makes destroyApp run once, even if onDestroy is called again.
		if (state != EXIT) {
			state = EXIT;
			destroyApp(true);
		}
	}

	@Override
	public int getState() {
		return state;
	}

	public final String getAppProperty(String key) {
		return ApplicationManager.getProperty(key);
	}

	public final boolean platformRequest(String url) {
		// The request is only posted. The result is always false, so the MIDlet is never told it
		// has to exit before the request is served.
		SystemManager.postFunctionRequest(url);
		return false;
	}

	public final void notifyDestroyed() {
		SystemManager.requestExit();
	}

	protected abstract void startApp();

	protected abstract void pauseApp();

	protected abstract void destroyApp(boolean unconditional);
}
