/*
 * Submit handler: it reads two selected positions and a text field from the UmengFeedback activity
 * and passes them through its static helpers. It then finishes the activity.
 */
package unnamed;

import android.view.View;

import com.mobclick.android.UmengFeedback;

public final class FeedbackSubmitListener implements View.OnClickListener {
	final UmengFeedback activity;

	public FeedbackSubmitListener(UmengFeedback activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		int selectedItemPosition = UmengFeedback.a(this.activity).getSelectedItemPosition();
		int selectedItemPosition1 = UmengFeedback.b(this.activity).getSelectedItemPosition();
		String content = UmengFeedback.c(this.activity).getText().toString();
		// The helper call combines both positions and the text before the result is stored on the
		// activity.
		UmengFeedback.a(this.activity, UmengFeedback.a(this.activity, selectedItemPosition, selectedItemPosition1, content));
		UmengFeedback.A().a(UmengFeedback.d(this.activity));
		this.activity.finish();
	}
}
