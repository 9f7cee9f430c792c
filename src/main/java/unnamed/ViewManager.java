/*
 * Keeps one black full-screen FrameLayout as the Activity's content and swaps the single View of
 * the current ViewController into it. setView and showDialog post their work to SystemManager's
 * Handler, so they need SystemManager.init to have run, and init here must run before setView. The
 * current view is hidden and shown again when the system pauses and resumes.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public final class ViewManager {

    /**
     * 消息名称：ViewManager.MSG_VIEW_CHANGED
     * 消息内容：ViewManager.ViewController当前的View
     * 说  明：当前的View切换完成后发送。
     */

    public static final int MSG_VIEW_CHANGED = 0x5A01;
    private static final int ROOT_VIEW_ID = 792998026;
    private static ViewController currentView;
    /**
     * Set to the outgoing controller on each switch.
     */
    private static ViewController previousView;
    private static FrameLayout rootLayout;
    /**
     * Set from the DontQuit property in SystemManager.init; makes isBlocking true whenever a view
     * is current.
     */
    public static boolean dontQuit = false;
    private static final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    public static final String LOG_TAG = "ViewManager";


    protected static void init(Activity activity) {
        MessageManager.registerMessageName(MSG_VIEW_CHANGED, "MSG_VIEW_CHANGED");
        rootLayout = new FrameLayout(activity);
        rootLayout.setBackgroundColor(Color.BLACK);
        rootLayout.setId(ROOT_VIEW_ID);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.requestFocus();

        // Hides the current view on system pause and shows it on resume, and always returns false.
        MessageManager.addHandler(new MessageManager.MessageHandler() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == SystemManager.MSG_SYSTEM_ON_PAUSE) {
                    if (currentView != null) currentView.onHide();
                } else if (msg.what == SystemManager.MSG_SYSTEM_ON_RESUME) {
                    if (currentView != null) currentView.onShow();
                }
                return false;
            }
        });
    }

    public static ViewController getCurrentView() {
        return currentView;
    }

    /**
     * Ignores a null controller, the controller already current, or one without a View. That check
     * happens on the calling thread; the switch itself runs later on the handler's thread.
     */
    public static void setView(final ViewController view) {
        if (view == null || view == currentView || view.getView() == null) return;
        SystemManager.getHandler().post(new Runnable() {
            public void run() {
                // The root layout becomes the content view lazily, on the first switch.
                if (rootLayout.getParent() == null)
                    SystemManager.getActivity().setContentView(rootLayout);

                if (currentView != null) {
                    currentView.onHide();
                    previousView = currentView;
                }

                // Two controllers sharing one View skip the remove and re-add, but onHide and
                // onShow still run.
                if (currentView == null || currentView.getView() != view.getView()) {
                    rootLayout.removeAllViews();
                    rootLayout.addView(view.getView(), layoutParams);
                    rootLayout.invalidate();
                }

                currentView = view;
                currentView.onShow();
                // The message carries the new android View, not the controller.
                MessageManager.enqueue(MessageManager.obtainMessage(MSG_VIEW_CHANGED, currentView.getView()));
            }
        });

    }

    /**
     * Creates and shows the dialog on the handler's thread through ShowDialogTask. A null title,
     * message or positive label is left off, and the dialog can't be dismissed with back.
     */
    public static void showDialog(
            String title,
            String message,
            String positiveButton,
            DialogInterface.OnClickListener positiveListener,
            String negativeButton,
            DialogInterface.OnClickListener negativeListener,
            boolean cancelable) {

        AlertDialog.Builder builder = new AlertDialog.Builder(SystemManager.getActivity());

        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        if (positiveButton != null)
            builder.setPositiveButton(positiveButton, positiveListener);
        if (false)
            builder.setNegativeButton(negativeButton, negativeListener);
        builder.setCancelable(false);

        if (builder != null)
            SystemManager.getHandler().post(new ShowDialogTask(builder));
    }

    /**
     * Only clears the current controller; the root layout and previous controller are kept.
     */
    protected static void onDestroy() {
        currentView = null;
    }

    /**
     * False whenever no view is current, even with dontQuit set.
     */
    public static boolean isBlocking() {
        return currentView != null ? currentView.isModal() || dontQuit : false;
    }

    /**
     * Wraps one View with show and hide callbacks, called by setView and the pause handler, plus
     * the modal flag read by isBlocking.
     */
    public interface ViewController {

        public View getView();

        public void onShow();

        public void onHide();

        public boolean isModal();
    }
}
