/*
 * Soft-key or menu command that owns an Android Button showing its label. A button click and a
 * selection from the option menu both enqueue the same MessageManager message, 44034, with this
 * command as its object. getId exposes the priority value. The constructor creates the button at
 * once, so SystemManager.getActivity() must already return the activity.
 */
package unnamed;

import android.view.View;
import android.widget.Button;

public final class Command
		implements
			View.OnClickListener,
			MenuManager.OptionMenuItem {
	public static final int OK = 4;
	public static final int HELP = 5;
	public static final int SCREEN = 1;
	public static final int CANCEL = 3;
	public static final int BACK = 2;
	public static final int STOP = 6;
	public static final int EXIT = 7;
	public static final int ITEM = 8;
	private String label;
	private int kind;
	private int priority;
	private Button button;

	public Command(String label, int kind, int priority) {
		this.label = label;
		this.kind = kind;
		this.priority = priority;
		button = new Button(SystemManager.getActivity());
		button.setText(label);
		button.setOnClickListener(this);
	}
	
	@Override
	public final String getTitle(){
		return label;
	}
	
	public final Button getButton(){
		return button;
	}
	
	@Override
	public final void onSelected() {
		MessageManager.enqueue(MessageManager.obtainMessage(44034, this));
	}
	
	@Override
	public final int getId() {
		return priority;
	}

	@Override
	public final void onClick(View v) {
		MessageManager.enqueue(MessageManager.obtainMessage(44034, this));
	}
}
