package unnamed;

import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * One background thread hands each queued message to the handlers in the order they were added;
 * the first handler that returns true stops the dispatch.
 */
public final class MessageManager implements Runnable {
	public static final String LOG_TAG = "MessageDispatchManager";
	/**
	 * A message with this arg2 is not recycled after dispatch, so the sender may keep using it.
	 */
	public static final int MSG_ARG2_DONT_RECYCLE_ME = -13295;
	public static final int MSG_ARG_NONE = 0;
	private static final ConcurrentLinkedQueue messageQueue = new ConcurrentLinkedQueue();
	private static final CopyOnWriteArraySet handlers = new CopyOnWriteArraySet();
	private static final MessageManager instance = new MessageManager();
	private volatile boolean stopped;
	private static final HashMap messageNames = new HashMap();
	private static final CopyOnWriteArraySet pendingRemovals = new CopyOnWriteArraySet();

	public static void postMessage(int paramInt) {
		enqueue(obtainMessage(paramInt, null, 0, 0));
	}

	public static Message obtainMessage(int paramInt, Object paramObject) {
		return obtainMessage(paramInt, paramObject, 0, 0);
	}

	/**
	 * arg1 is always set to 0, and paramInt2 is not read.
	 */
	public static Message obtainMessage(int paramInt1, Object paramObject, int paramInt2, int paramInt3) {
		Message localMessage = Message.obtain();
		localMessage.what = paramInt1;
		localMessage.obj = paramObject;
		localMessage.arg1 = 0;
		localMessage.arg2 = paramInt3;
		return localMessage;
	}

	public static void addHandler(MessageHandler messageHandler) {
		handlers.add(messageHandler);
	}

	protected static void onCreate() {
		instance.stopped = false;
		new Thread(instance).start();
	}

	public static void registerMessageName(int paramInt, String paramString) {
		if (!messageNames.containsKey(Integer.valueOf(paramInt))) {
			messageNames.put(Integer.valueOf(paramInt), paramString);
		} else
			Log.w(LOG_TAG, "The message id has already been registed by "
					+ ((String) messageNames.get(Integer.valueOf(paramInt))));
	}

	/**
	 * The same Message object cannot be queued twice, but equal copies can.
	 */
	public static void enqueue(Message paramMessage) {
		if (!messageQueue.contains(paramMessage))
			messageQueue.add(paramMessage);
	}

	/**
	 * Removal waits until the queue is drained, so the handler set is not changed while it is
	 * being iterated.
	 */
	public static void removeHandler(MessageHandler paramMessageHandler) {
		pendingRemovals.add(paramMessageHandler);
	}

	protected static void onDestroy() {
		instance.stopped = true;
		messageQueue.clear();
		handlers.clear();
	}

	@Override
	public final void run() {
		// Checks for new messages about every 1 ms. onDestroy sets stopped, which ends the thread
		// after its current pass.
		while (!this.stopped) {
			Message localMessage;
			while ((localMessage = (Message) messageQueue.poll()) != null) {
				Iterator localIterator = handlers.iterator();
				boolean bool = false;
				while (localIterator.hasNext()) {
					if (((MessageHandler) localIterator.next()).handleMessage(localMessage)) {
						bool = true;
						Thread.yield();
						break;
					}
				}
				if (!bool)
					Log.w(LOG_TAG,
							"There is a message["
									+ ((messageNames.containsKey(Integer.valueOf(localMessage.what))) ? (String) messageNames
											.get(Integer.valueOf(localMessage.what))
											: Integer.valueOf(localMessage.what))
									+ "] which no consumer could deal with it.");
				if (localMessage.arg2 != MSG_ARG2_DONT_RECYCLE_ME)
					localMessage.recycle();
			}

			if (!pendingRemovals.isEmpty()) {
				Iterator localIterator = pendingRemovals.iterator();
				while (localIterator.hasNext()) {
					MessageHandler removed = (MessageHandler) localIterator.next();
					handlers.remove(removed);
					pendingRemovals.remove(removed);
				}
			}
			SystemClock.sleep(1L);
		}
	}

	public static abstract interface MessageHandler {
		public abstract boolean handleMessage(Message paramMessage);
	}
}
