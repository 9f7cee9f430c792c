/*
 * Runs a background thread that drains a shared queue of Android Message objects and offers each
 * to the handlers in turn until one returns true. onCreate starts the thread; onDestroy stops it
 * and drops queued messages and handlers. Removals are queued and applied after each drain, so a
 * removed handler still sees the rest of that drain. Messages are recycled after dispatch unless
 * arg2 is MSG_ARG2_DONT_RECYCLE_ME.
 */
package unnamed;

import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;

public final class MessageManager implements Runnable {
	public static final String LOG_TAG = "MessageDispatchManager";
	public static final int MSG_ARG2_DONT_RECYCLE_ME = -13295;
	public static final int MSG_ARG_NONE = 0;
	private static final ConcurrentLinkedQueue messageQueue = new ConcurrentLinkedQueue();
	/**
	 * Copy-on-write, so adds from other threads don't disturb a dispatch in progress; handlers are
	 * asked in the order they were added.
	 */
	private static final CopyOnWriteArraySet handlers = new CopyOnWriteArraySet();
	private static final MessageManager instance = new MessageManager();
	private volatile boolean stopped;
	private static final HashMap messageNames = new HashMap();
	private static final CopyOnWriteArraySet pendingRemovals = new CopyOnWriteArraySet();

	public static void postMessage(int what) {
		enqueue(obtainMessage(what, null, 0, 0));
	}

	public static Message obtainMessage(int what, Object obj) {
		return obtainMessage(what, obj, 0, 0);
	}

	/**
	 * arg1 is always set to 0, and the arg1 given is not read.
	 */
	public static Message obtainMessage(int what, Object obj, int arg1, int arg2) {
		Message message = Message.obtain();
		message.what = what;
		message.obj = obj;
		message.arg1 = 0;
		message.arg2 = arg2;
		return message;
	}

	public static void addHandler(MessageHandler messageHandler) {
		handlers.add(messageHandler);
	}

	protected static void onCreate() {
		instance.stopped = false;
		new Thread(instance).start();
	}

	public static void registerMessageName(int what, String name) {
		if (!messageNames.containsKey(Integer.valueOf(what))) {
			messageNames.put(Integer.valueOf(what), name);
		} else
			Log.w(LOG_TAG, "The message id has already been registed by "
					+ ((String) messageNames.get(Integer.valueOf(what))));
	}

	public static void enqueue(Message message) {
		// The same Message object is not queued twice while still waiting; contains scans the
		// whole queue.
		if (!messageQueue.contains(message))
			messageQueue.add(message);
	}

	public static void removeHandler(MessageHandler handler) {
		pendingRemovals.add(handler);
	}

	protected static void onDestroy() {
		instance.stopped = true;
		messageQueue.clear();
		handlers.clear();
	}

	@Override
	public final void run() {
		while (!this.stopped) {
			Message message;
			while ((message = (Message) messageQueue.poll()) != null) {
				Iterator iterator = handlers.iterator();
				boolean handled = false;
				while (iterator.hasNext()) {
					// The first handler returning true ends the offer; handlers returning false,
					// like the pause and resume handlers, pass the message on.
					if (((MessageHandler) iterator.next()).handleMessage(message)) {
						handled = true;
						Thread.yield();
						break;
					}
				}
				if (!handled)
					Log.w(LOG_TAG,
							"There is a message["
									+ ((messageNames.containsKey(Integer.valueOf(message.what))) ? (String) messageNames
											.get(Integer.valueOf(message.what))
											: Integer.valueOf(message.what))
									+ "] which no consumer could deal with it.");
				// A message flagged this way is not recycled, so it stays usable after dispatch.
				if (message.arg2 != MSG_ARG2_DONT_RECYCLE_ME)
					message.recycle();
			}

			if (!pendingRemovals.isEmpty()) {
				Iterator iterator = pendingRemovals.iterator();
				while (iterator.hasNext()) {
					MessageHandler removed = (MessageHandler) iterator.next();
					handlers.remove(removed);
					pendingRemovals.remove(removed);
				}
			}
			// Sleeping 1 ms between drains keeps the thread from spinning on an empty queue.
			SystemClock.sleep(1L);
		}
	}

	public static abstract interface MessageHandler {
		public abstract boolean handleMessage(Message message);
	}
}
