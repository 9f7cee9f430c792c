/*
 * Keeps one current Application and steps it through launch, start, pause, resume and destroy.
 * After each successful step it enqueues a MessageManager message that carries the application.
 * launch builds the instance by reflection from a class name. start, pause and resume first check
 * the state the application reports (INIT, RUN or PAUSE); if the state is wrong they only log a
 * warning. registerMessages names the five message codes and installs a handler that turns the
 * system's pause and resume messages into pause() and resume(). A static map holds string
 * properties that are set and read by key.
 */
package unnamed;

import android.os.Message;
import android.util.Log;

import java.util.HashMap;

public final class ApplicationManager {

	public static final String LOG_TAG = "ApplicationManager";
	public static final int MSG_APPLICATION_LAUNCH = 47617;
	public static final int MSG_APPLICATION_START = 47618;
	public static final int MSG_APPLICATION_PAUSE = 47619;
	public static final int MSG_APPLICATION_RESUME = 47620;
	public static final int MSG_APPLICATION_QUIT = 47621;
	public static Application currentApp;
	/**
	 * Shared by setProperty and getProperty only; setProperty puts nothing but String values, so
	 * the cast in getProperty holds, and an absent key returns null.
	 */
	private static final HashMap options = new HashMap();

	/**
	 * Must run before the handler can react to system pause and resume; the names registered here
	 * match each MSG_APPLICATION_* code to its constant name.
	 */
	protected static void registerMessages() {
		MessageManager.registerMessageName(MSG_APPLICATION_LAUNCH,
				"MSG_APPLICATION_LAUNCH");
		MessageManager.registerMessageName(MSG_APPLICATION_START,
				"MSG_APPLICATION_START");
		MessageManager.registerMessageName(MSG_APPLICATION_PAUSE,
				"MSG_APPLICATION_PAUSE");
		MessageManager.registerMessageName(MSG_APPLICATION_RESUME,
				"MSG_APPLICATION_RESUME");
		MessageManager.registerMessageName(MSG_APPLICATION_QUIT,
				"MSG_APPLICATION_QUIT");
		
		MessageManager.addHandler(new MessageManager.MessageHandler() {

			@Override
			public final boolean handleMessage(Message message) {
				// The system's pause and resume messages are mapped to pause and resume; returning false leaves the
				// message to other handlers.
				if (message.what == SystemManager.MSG_SYSTEM_ON_PAUSE) {
					pause();
				} else if (message.what == SystemManager.MSG_SYSTEM_ON_RESUME) {
					resume();
				}

				return false;
			}
		});
	}

	public static void setProperty(String key, String value) {
		options.put(key, value);
	}

	protected static void onDestroy() {
		// Nothing happens when there is no application or it already reports EXIT, so neither
		// onDestroy nor the QUIT message is repeated for an exited application.
		if (currentApp != null && currentApp.getState() != Application.EXIT) {
			currentApp.onDestroy();
			// Dispatch message to notify application has stopped. 
			MessageManager.enqueue(MessageManager.obtainMessage(
					ApplicationManager.MSG_APPLICATION_QUIT, currentApp));
		}
	}

	public static void pause() {
		if (currentApp != null) {
			// Pause is accepted only from RUN. For example, a second system pause while the state
			// is already PAUSE (2) just logs the state and enqueues no message.
			if (currentApp.getState() == Application.RUN) {
				currentApp.onPause();
				// Dispatch message to notify application has paused. 
				MessageManager.enqueue(MessageManager.obtainMessage(
						ApplicationManager.MSG_APPLICATION_PAUSE, currentApp));
			} else {
				Log.w(LOG_TAG, "Incorrect application state."
						+ currentApp.getState());
			}
		}
	}

	public static void resume() {
		if (currentApp != null) {
			// Resume is accepted only from PAUSE, so resuming a RUN application logs a warning and
			// changes nothing.
			if (currentApp.getState() == Application.PAUSE) {
				currentApp.onResume();
				// Dispatch message to notify application has resumed. 
				MessageManager.enqueue(MessageManager.obtainMessage(
						ApplicationManager.MSG_APPLICATION_RESUME, currentApp));
			} else {
				Log.w(LOG_TAG, "Incorrect application state."
						+ currentApp.getState());
			}
		}
	}

	public static void start() {
		if (currentApp != null) {
			// Start is accepted only from INIT; any later state logs a warning, so start cannot
			// restart a running application.
			if (currentApp.getState() == Application.INIT) {
				currentApp.onStart();
				// Dispatch message to notify application has started. 
				MessageManager.enqueue(MessageManager.obtainMessage(
						ApplicationManager.MSG_APPLICATION_START, currentApp));
			} else {
				Log.w(LOG_TAG, "Incorrect application state."
						+ currentApp.getState());
			}
		}
	}

	public static void launch(String className) {
		if (className != null) {
			try {
				// Class.forName followed by newInstance needs a public no-argument constructor. A
				// missing class, a failing constructor or a class that is not an Application
				// (ClassCastException on the cast) is caught below and logged.
				Class cls = Class.forName(className);
				currentApp = (Application) cls.newInstance();
				// Dispatch message to notify the application has launched. 
				MessageManager.enqueue(MessageManager.obtainMessage(
						ApplicationManager.MSG_APPLICATION_LAUNCH, currentApp));
			} catch (Exception e) {
				Log.w(LOG_TAG, e.toString());
			}

			if (currentApp != null) {
				currentApp.onLaunch();
			} else {
				Log.w(LOG_TAG, "The application failed to launch.");
			}
		} else {
			Log.w(LOG_TAG, "No available application could launch.");
		}
	}

	public static String getProperty(String key) {
		return (String) options.get(key);
	}

	
	public interface Application {
		public static final int INIT = 0;
		public static final int RUN = 1;
		public static final int PAUSE = 2;
		public static final int EXIT = 3;

		public void onLaunch();

		public void onStart();

		public void onResume();

		public void onPause();

		public void onDestroy();

		public int getState();
	}
}
