/*
 * Singleton that owns the current screen and routes painting and input to it. setCurrent either
 * shows an alert as an Android dialog that may be dismissed after a delay, or swaps the current
 * Displayable and hands it to ViewManager. Pointer and key events reach the current screen only
 * while the MIDlet is running. After a screen switch, only a press gets through until the
 * transitioning flag clears. A paint request that cannot run now becomes a single queued repaint
 * message, which handleMessage replays on a Canvas.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import javax.microedition.midlet.MIDlet;

import org.briviro.plugin.device.MIDPDevice;

public final class Display implements MessageManager.MessageHandler {
	public static final String LOG_TAG = "Display";
	private static MIDlet midlet;
	private static Displayable current = null;
	/**
	 * Created during class initialisation after midlet and current, so the constructor registers
	 * with MessageManager as soon as Display is first used.
	 */
	public static final Display INSTANCE = new Display();
	private MIDPDevice device;
	/**
	 * Set when a new non-alert screen becomes current and cleared by the next key or pointer
	 * press; until then drag, release, repeat and key-release events are dropped.
	 */
	private boolean transitioning;
	/**
	 * True while a deferred repaint message is outstanding, so further blocked paint calls do not
	 * post duplicates.
	 */
	private boolean repainting;
	/**
	 * Cleared for the duration of a paint, so a nested paint call is deferred instead of
	 * re-entering canvas.paint.
	 */
	private boolean canPaint = true;
	private Message repaintMessage;
	public static final int ALERT = 3;
	public static final int CHOICE_GROUP_ELEMENT = 2;
	public static final int COLOR_BACKGROUND = 0;
	public static final int COLOR_FOREGROUND = 1;
	public static final int COLOR_HIGHLIGHTED_BACKGROUND = 2;
	public static final int COLOR_HIGHLIGHTED_FOREGROUND = 3;
	public static final int COLOR_BORDER = 4;
	public static final int COLOR_HIGHLIGHTED_BORDER = 5;
	public static final int LIST_ELEMENT = 1;

	private Display() {
		repaintMessage = MessageManager.obtainMessage(44035, null, 0, MessageManager.MSG_ARG2_DONT_RECYCLE_ME);
		// Registration lets handleMessage receive the deferred repaint messages that paint posts.
		MessageManager.addHandler(this);
	}

	public static void yieldThread() {
		Thread.yield();
	}

	/**
	 * A null argument keeps the previously stored MIDlet. isStarted dereferences it, so a non-null
	 * MIDlet must be supplied before any paint or input arrives.
	 */
	public static Display getInstance(MIDlet midlet) {
		if (midlet != null)
			Display.midlet = midlet;
		return INSTANCE;
	}

	public static void onCommand(Command command) {
		if (current != null) {
			Ticker ticker = current.ticker;
			Displayable displayable = current;
		}
	}

	private static boolean isStarted() {
		// RUN is treated as started; painting and input are ignored in any other state.
		return midlet.getState() == MIDlet.RUN;
	}

	public static void notifyVisibility(int x, int y) {
		if (current != null) {
			Displayable displayable = current;
		}
	}

	public final void paint(Canvas canvas) {
		//应用未启动或正在绘制时，改为发送重绘消息
		if (canPaint && isStarted()) {
			canPaint = false;
			// The device is looked up on the first paint and cached for later calls.
			if (device == null) {
				device = (MIDPDevice) DeviceManager.device;
			}
			try {
				canvas.paint(device.getGraphics());
			} catch (Exception e) {
				Log.w(LOG_TAG, "Exception in paint!" + e);
				e.printStackTrace();
			}
			// The state is read again after painting, so graphics are flushed only if the MIDlet
			// is still running.
			if (isStarted()){
				if (device == null)
					device = (MIDPDevice) DeviceManager.device;
				device.flushGraphics();
			}
			// Always reached, because exceptions from canvas.paint are caught above.
			canPaint = true;
		} else if (!repainting) {
			repainting = true;
			MessageManager.postMessage(44036);
		}
	}

	public final void setCurrent(Displayable displayable) {
		//如果传入界面已经是当前界面，则什么都不做
		//如果传入界面为空，则什么都不做
		if (displayable != current && displayable != null) {
			// Alerts never replace current; they are shown in a dialog on top of whatever screen
			// is current.
			if (displayable.getType() == Displayable.ALERT) {
				AlertScreen alert = (AlertScreen) displayable;
				Activity activity = SystemManager.getActivity();
				final View view = alert.getView();
				final String title = alert.title;
				DismissType type = alert.getDismissType();
				int timeout = alert.getTimeout();
				// The dialog is created here but titled, given its view and shown on the handler's
				// thread, which is why title and view are captured in finals.
				final AlertDialog dialog = new AlertDialog.Builder(activity).create();
				SystemManager.getHandler().post(new Runnable(){
					@Override
					public void run() {
						if (title != null)
							dialog.setTitle(title);
						dialog.setView(view);
						dialog.show();
					}
				});
				// The auto-dismiss delay is the alert timeout, but never less than
				// getDefaultTimeout(): a timeout of 500 gives 2000 ms and 5000 gives 5000 ms.
				// FOREVER schedules nothing, and a timed type with timeout 0 schedules nothing
				// either.
				if (timeout != AlertScreen.FOREVER)
					//不是一直显示
					if ((type == DismissType.TIMED)||(type == DismissType.TIMED_AUTO)
							||(type == DismissType.TIMED_CANCELLABLE)){
						//是超时显示
						if (alert.getTimeout() != 0){
							Handler handler = SystemManager.getHandler();
							long delay = 0;
							//获取延迟
							if (alert.getTimeout() <= AlertScreen.getDefaultTimeout())
								delay = AlertScreen.getDefaultTimeout();
							else
								delay = alert.getTimeout();
							//在指定时间后执行消散对话框的操作。
							handler.postDelayed(new Runnable(){
								@Override
								public void run() {
									dialog.dismiss();
								}}, delay);
						} 
					} else {
						// The else pairs with the type check, so DEFAULT, MANUAL and any other
						// non-timed type reach here. They are dismissed after the same floored
						// delay even when their timeout is 0.
						Handler handler = SystemManager.getHandler();
						long delay = 0;
						if (alert.getTimeout() <= AlertScreen.getDefaultTimeout())
							delay = AlertScreen.getDefaultTimeout();
						else
							delay = alert.getTimeout();
						//在指定时间后执行消散对话框的操作。
						handler.postDelayed(new Runnable(){
							@Override
							public void run() {
								dialog.dismiss();
							}}, delay);
					}
					
			} else {
				//如果当前界面不是空
				//并已显示，先解除其对Display的引用
				if (current != null && current.shown)
					current.display = null;
				//设置传入的界面为当前界面
				current = displayable;
				//重设该界面对Display的引用，以便该界面能回调Display的方法
				displayable.display = this;
				//标记界面正在过渡
				transitioning = true;
				//切换显示的视图
				ViewManager.setView(current);
			}
		}
	}

	@Override
	public final boolean handleMessage(Message message) {
		boolean result = false;
		if (message.what == 44036) {
			if (current != null)
				if (current.getType() == Displayable.CANVAS)
					paint((Canvas) current);
			repainting = false;
			result = true;
		}
		return result;
	}

	/**
	 * The pointer handlers are synchronized with each other and swallow any exception the screen
	 * throws; a press also ends the transitioning state.
	 */
	public final synchronized void pointerPressed(int x,
			int y) {
		if (transitioning)
			transitioning = false;
		if (current != null && isStarted())
			try {
				current.onPointerPressed(x, y);
			} catch (Exception e) {
			}
	}

	public final synchronized void pointerDragged(int x,
			int y) {
		if (!transitioning && current != null && isStarted())
			try {
				current.onPointerDragged(x, y);
			} catch (Exception e) {
			}
	}

	public final synchronized void pointerReleased(int x,
			int y) {
		if (!transitioning && current != null && isStarted())
			try {
				current.onPointerReleased(x, y);
			} catch (Exception e) {
			}
	}

	/**
	 * Soft key 1 fires the first command, and soft key 2 fires the second when at least two exist.
	 * The key is still forwarded to onKeyPressed afterwards. Unlike pointer events, key events are
	 * not synchronized and their exceptions propagate.
	 */
	public final void keyPressed(int keyCode) {
		if (transitioning)
			transitioning = false;
		if (current != null && isStarted()) {
			if (!current.commands.isEmpty()) {
				if (keyCode == MIDPDevice.getSoftKeyCode(1)) {
					onCommand((Command) current.commands.get(0));
				} else if (current.commands.size() > 1) {
					if (keyCode == MIDPDevice.getSoftKeyCode(2)) {
						onCommand((Command) current.commands.get(1));
					}
				}
			}
			// A game canvas also records key state 0 for a press and 1 for a repeat.
			if (current.getType() == Displayable.GAMECANVAS)
				((GameDisplayable) current).updateKeyState(0, keyCode);
			current.onKeyPressed(keyCode);
		}
	}

	public final void keyRepeated(int keyCode) {
		if (!transitioning && current != null && isStarted()) {
			if (current.getType() == Displayable.GAMECANVAS)
				((GameDisplayable) current).updateKeyState(1, keyCode);
			current.onKeyRepeated(keyCode);
		}
	}

	public final void keyReleased(int keyCode) {
		if (!transitioning && current != null && isStarted()) {
			current.onKeyReleased(keyCode);
		}
	}
}
