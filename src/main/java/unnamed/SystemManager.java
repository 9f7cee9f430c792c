/*
 * Holds the game's Activity and a Handler in static fields, and brings the other managers up and
 * down. init reads the raw globe properties and applies their settings. It then initializes each
 * manager in a fixed order starting with MessageManager, and creates the device and virtual device
 * named in the properties. Last, it registers a message handler for exit, URI requests and
 * virtual-device reloads. pause and resume keep a nesting count so only the outermost pair sends
 * MSG_SYSTEM_ON_PAUSE and MSG_SYSTEM_ON_RESUME. Methods that use the Activity need init to have
 * stored it first.
 */
package unnamed;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.androidbox.g4mhsg2stjcn.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.Timer;

/**
 * 
 * 系统总管，管理游戏中的基本对象，处理系统类消息，如游戏初始化、暂停、恢复和退出。
<pre>
系统消息：
消息名称：SystemManager.MSG_SYSTEM_ON_PAUSE
消息内容：空
说  明：系统首次暂停时发送，可在收到此消息时停止消耗资源的操作，如播放动画、声音等。

消息名称：SystemManager.MSG_SYSTEM_ON_RESUME
消息内容：空
说  明：系统从暂停中完全恢复时发送，可在收到此消息时恢复在暂停时停止的操作。

消息名称：SystemManager.MSG_SYSTEM_FUNCTION_REQUEST
消息内容：请求字串
说  明：通过postFunctionRequest()发送，系统收到后会尝试将字串作为URI打开。

消息名称：SystemManager.MSG_SYSTEM_EXIT
消息内容：空
说  明：通过requestExit()发送，收到此消息时系统将销毁各管理器并退出。
</pre>
 *
 */
public final class SystemManager {
	/**
	 * Message ids passed through MessageManager; init registers a readable name for each of them.
	 */
	public final static int MSG_SYSTEM_INIT_COMPLETE = 0xBB00;
	public final static int MSG_SYSTEM_ON_PAUSE = 0xBB01;
	public final static int MSG_SYSTEM_ON_RESUME = 0xBB02;
	public final static int MSG_SYSTEM_FUNCTION_REQUEST = 0xBB0F;
	public final static int MSG_SYSTEM_EXIT = 0xBB03;
	public final static int MSG_SYSTEM_ACTIVITY_RESULT = 0xBB10;
	public final static int MSG_SYSTEM_LOG_EVENT = 0xBB20;
	
	public final static String LOG_TAG = "SystemManager";


	private static Activity activity;
	private static Handler handler;

	/**
	 * Set from the AdaptiveVirtualDevice property; enables virtual-device reloads on message
	 * 40965.
	 */
	private static boolean adaptiveVirtualDevice = false;
	/**
	 * Nesting depth of pause calls; only the step from 0 to 1 and the step back to 0 send a
	 * message, and resume clamps it at zero.
	 */
	private static int pauseCount = 0;
	/**
	 * When true, openAsset throws IOException for an asset it can't open instead of returning
	 * null.
	 */
	public static boolean throwIOExceptions = false;
	
	/**
	 * Keeps showExitDialog from stacking a second dialog and a second pause while one is open.
	 */
	private static boolean exitDialogShown = false;

	/**
	 * Must run before any manager is used. ViewManager.init registers its message name and handler
	 * with MessageManager, so MessageManager.onCreate has to come earlier.
	 */
	public static void init(Activity activity) {
		SystemManager.activity = activity;

		Properties props = new Properties();// 定义一个用于加载.properties文件的对象
		try {
			// The properties come from the raw resource named globe; the stream is closed in the
			// finally even if load fails.
			InputStream in = activity.getResources().openRawResource(ResourceUtils.getRawId("globe"));
			try {
				props.load(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// Any failure returns before the Handler is created and before any manager is
			// initialized.
			Log.e(LOG_TAG, "Load globe.properties error." + e);
			return;// 加载失败退出，全局配置始终需要的
		}

		// A Handler built with no Looper argument binds to the calling thread's Looper; showToast,
		// setView and showDialog post work to it.
		handler = new Handler();

		killOtherProcesses();

		if (props.containsKey("ThrowIOExceptions"))
			throwIOExceptions = Boolean.parseBoolean(props.getProperty("ThrowIOExceptions"));
		
		if (props.containsKey("DontQuit"))
			ViewManager.dontQuit = Boolean.parseBoolean(props.getProperty("DontQuit"));

		// Only the presence of DisableWakeLock matters: any value, even false, leaves the
		// keep-screen-on flag unset.
		if (!props.containsKey("DisableWakeLock"))
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		MessageManager.onCreate();

		GraphicsManager.init(activity);

		// fps is turned into 1000 / fps with integer division, e.g. fps=25 passes 40 and fps=30
		// passes 33; fps=0 throws ArithmeticException, which is not caught here.
		if (props.containsKey("fps"))
			GraphicsManager.setFrameRate(1000 / Integer.parseInt(props.getProperty("fps")));

		FeatureManager.onCreate();
		if (props.containsKey("feature")) {
			// 格式：名称{参数}名称{参数}...
			String[] sets = props.getProperty("feature").split("\\}");
			for (int i = 0; i < sets.length; i++) {
				String set = sets[i].trim();
				int indexOfS = set.indexOf("{");
				if (indexOfS != -1) {
					FeatureManager.createFeature(set.substring(0, indexOfS), set.substring(indexOfS + 1));
				} else {
					Log.w(LOG_TAG, "Failed to create feature:" + sets[i]);
				}
			}
		}

		ApplicationManager.registerMessages();

		InputManager.init(activity);

		if (props.containsKey("VolumeMode"))
			MediaManager.setVolumeControlMode(Integer.parseInt(props.getProperty("VolumeMode")));

		MediaManager.init(activity);
		
	    ViewManager.init(activity);

		MenuManager.onCreate();

		// getProperty returns null for an absent key, so a missing device or virtualdevice entry
		// is passed on as null.
		DeviceManager.createDevice(props.getProperty("device"));

		VirtualDeviceManager.createVirtualDevice(props.getProperty("virtualdevice"));

		if (props.containsKey("AdaptiveVirtualDevice"))
			adaptiveVirtualDevice = Boolean.parseBoolean(props.getProperty("AdaptiveVirtualDevice"));

		// The properties are not read after this point, so they are cleared before the collection
		// request.
		props.clear();
		System.gc();

		MessageManager.registerMessageName(SystemManager.MSG_SYSTEM_INIT_COMPLETE, "MSG_SYSTEM_INIT_COMPLETE");
		MessageManager.registerMessageName(SystemManager.MSG_SYSTEM_ON_PAUSE, "MSG_SYSTEM_ON_PAUSE");
		MessageManager.registerMessageName(SystemManager.MSG_SYSTEM_ON_RESUME, "MSG_SYSTEM_ON_RESUME");
		MessageManager.registerMessageName(SystemManager.MSG_SYSTEM_FUNCTION_REQUEST, "MSG_SYSTEM_FUNCTION_REQUEST");
		MessageManager.registerMessageName(SystemManager.MSG_SYSTEM_EXIT, "MSG_SYSTEM_EXIT");
		MessageManager.registerMessageName(SystemManager.MSG_SYSTEM_ACTIVITY_RESULT, "MSG_SYSTEM_ACTIVITY_RESULT");
		MessageManager.registerMessageName(SystemManager.MSG_SYSTEM_LOG_EVENT, "MSG_SYSTEM_LOG_EVENT");
		
		// Handles exit, function requests and virtual-device reloads. Returns true only for the
		// exit message and for a function request whose URI opened, false otherwise.
		MessageManager.addHandler(new MessageManager.MessageHandler() {
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == SystemManager.MSG_SYSTEM_EXIT) {					
					
					SystemManager.destroy();
					return true;
				} else if (msg.what == SystemManager.MSG_SYSTEM_FUNCTION_REQUEST) {
					return openUri((String) msg.obj);
				} else if (msg.what == 40965 && adaptiveVirtualDevice) {
					// 触发虚拟屏幕
					try {
						// pause before the reload and resume in finally keep pauseCount balanced
						// even when reload throws.
						SystemManager.pause();
						VirtualDeviceManager.reload();
					} catch (Exception e) {						
						e.printStackTrace();
					} finally {
						SystemManager.resume();
					}
				}
				return false;
			}
		});
		
		MessageManager.enqueue(MessageManager.obtainMessage(SystemManager.MSG_SYSTEM_LOG_EVENT, new String[]{"Launch"}));
		
	}

	
	/**
	 * Cancels the timer, then destroys the managers with MessageManager after every other one. It
	 * then finishes the Activity and ends the process with System.exit(0).
	 */
	protected static void destroy() {
		timer.cancel();
		timer.purge();
		
		ApplicationManager.onDestroy();
		MenuManager.onDestroy();
		GraphicsManager.onDestroy();
		InputManager.onDestroy();
		MediaManager.onDestroy();
		ViewManager.onDestroy();
		if (DeviceManager.device != null)
			DeviceManager.device.onDestroy();
		VirtualDeviceManager.onDestroy();
		FeatureManager.onDestroy();
		MessageManager.onDestroy();
		activity.finish();
		
		System.gc();
		System.exit(0);
		
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Exit happens asynchronously: the handler registered in init calls destroy when
	 * MessageManager delivers this message.
	 */
	public static void requestExit() {
		MessageManager.enqueue(MessageManager.obtainMessage(MSG_SYSTEM_EXIT, null));
	}

	/**
	 * Shared Timer, cancelled and purged in destroy.
	 */
	private static final Timer timer=new Timer();

	/**
	 * Returns null without the READ_PHONE_STATE permission, and throws RuntimeException when the
	 * permission is granted but the SIM is not ready.
	 */
	public static String getCarrierImsi() {
		TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		String IMSI = null;
		if(activity.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
			if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY)
				IMSI = telephonyManager.getSubscriberId();
			else {
				throw new RuntimeException("Sim card is not ready yet.");
			}
		} else {
			Log.e(LOG_TAG, "Get CarrierIMSI failed for permission not properly config.");
		}
		return IMSI;
	}

	/**
	 * Opens http, https and market URIs with ACTION_VIEW and tel: URIs with ACTION_DIAL. Returns
	 * false for other schemes or when no app can handle the intent, and true after startActivity
	 * returns. A null uri throws NullPointerException.
	 */
	public static boolean openUri(String uri) {
		try {
			if (uri.startsWith("http://") || uri.startsWith("https://") || uri.startsWith("market://")) {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
				activity.startActivity(intent);

			} else if (uri.startsWith("tel:")) {
				Intent intent = new Intent(android.content.Intent.ACTION_DIAL, Uri.parse(uri));
				activity.startActivity(intent);

			} else {
				Log.w(LOG_TAG, "Not supported " + uri);
				return false;
			}
		} catch (ActivityNotFoundException e) {
			Log.w(LOG_TAG, "No app opens " + uri);
			return false;
		}
		return true;
	}

	/**
	 * Shows a non-cancelable yes/no exit dialog and pauses the system while it is up. Yes queues
	 * the exit message; No dismisses it, resumes and allows the dialog again. A second call while
	 * it is open does nothing.
	 */
	public static void showExitDialog() {
		if(!exitDialogShown){
			AlertDialog.Builder builder = new AlertDialog.Builder(SystemManager.activity);
			builder.setTitle(R.string.alert);
			builder.setMessage(R.string.exit_dialog);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SystemManager.requestExit();
				}
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					SystemManager.resume();
					exitDialogShown=false;
				}
			});
			builder.setCancelable(false);
			
			pause();
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
			
			exitDialogShown=true;
		}
	}

	public static ConnectivityManager getConnectivityManager() {
		return ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
	}

	/**
	 * getApplicationInfo throws NameNotFoundException for an unknown package, which maps to false.
	 */
	public static boolean isPackageInstalled(String pkgName) {
		PackageManager packageManager = activity.getPackageManager();
		try {
			return packageManager.getApplicationInfo(pkgName, 0) != null;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Kills every other listed process whose importance value is numerically above
	 * IMPORTANCE_SERVICE, that is, less important than a service, skipping this process's own pid.
	 */
	public static void killOtherProcesses() {
		ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procs = manager.getRunningAppProcesses();
		int pid = android.os.Process.myPid();
		for (ActivityManager.RunningAppProcessInfo proc : procs) {
			if (proc.pid == pid)
				continue;
			if (proc.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE)
				android.os.Process.killProcess(proc.pid);
		}
	}

	public static int getScreenWidth() {
		Display display = activity.getWindowManager().getDefaultDisplay();
		return display.getWidth();
	}

	public static int getScreenHeight() {
		Display display = activity.getWindowManager().getDefaultDisplay();
		return display.getHeight();
	}

	public static void setOrientation(int orientation) {
		activity.setRequestedOrientation(orientation);
	}

	/**
	 * Build.VERSION.SDK is a string; a value that doesn't parse as an integer falls back to 4.
	 */
	public static int getSdkVersion() {
		try {
			return Integer.valueOf(android.os.Build.VERSION.SDK);
		} catch (NumberFormatException e) {
			return 4;
		}
	}

	public static String getDeviceModel() {
		return android.os.Build.MODEL;
	}

	/**
	 * Posts to the Handler from init so the toast is made on that Handler's thread.
	 */
	public static void showToast(final String text, int duration) {
		handler.post(new Runnable() {
			public void run() {
				Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Returns null, after a warning, when the asset can't be opened and throwIOExceptions is
	 * false; with it true the failure becomes a new IOException without the original cause.
	 */
	public static final InputStream openAsset(String name) throws IOException {
		InputStream fis = null;
		try {
			fis = activity.getAssets().open(name);
		} catch (Exception e) {
			Log.w(LOG_TAG, "Can't load resource:" + name + " is not exist.");
			if(SystemManager.throwIOExceptions) throw new IOException();
		}
		return fis;
	}
	
	public static Activity getActivity() {
		return activity;
	}

	public static Handler getHandler() {
		return handler;
	}

	public static String getString(int resourceId) {
		return activity.getString(resourceId);
	}
	/**
	 * Nested calls only raise the count: two pause calls send one ON_PAUSE and leave pauseCount at
	 * 2.
	 */
	public static void pause() {
		
		if (++pauseCount == 1) {
			MessageManager.enqueue(MessageManager.obtainMessage(SystemManager.MSG_SYSTEM_ON_PAUSE, null));
			
		} else {
			Log.w(LOG_TAG, "The system has already paused." + pauseCount);
		}
		
	}

	/**
	 * Sends ON_RESUME only when the count falls from 1 to 0; from 2 it drops to 1 with a warning.
	 * An unmatched call goes to -1, logs, and is reset to 0, so a later pause still reaches 1.
	 */
	public static void resume() {
		
		if (--pauseCount == 0) {
			MessageManager.enqueue(MessageManager.obtainMessage(SystemManager.MSG_SYSTEM_ON_RESUME, null));		
			
		} else {
			Log.w(LOG_TAG, "The system do not need resumed." + pauseCount);
		}
		if (pauseCount <= 0)
			pauseCount = 0;
	}
	
	/**
	 * Always returns true; whether the URI opens is decided later, when the handler registered in
	 * init runs openUri.
	 */
	public static boolean postFunctionRequest(String function) {
		MessageManager.enqueue(MessageManager.obtainMessage(MSG_SYSTEM_FUNCTION_REQUEST, function));
		return true;
	}

}
