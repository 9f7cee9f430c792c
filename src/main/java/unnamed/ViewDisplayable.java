/*
 * Screen backed by an Android ViewGroup. After the base show or hide steps, it posts to the UI
 * handler to add or remove each command's button on getView(). isModal opens the options menu as a
 * side effect before returning true.
 */
package unnamed;

import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class ViewDisplayable extends Displayable {
	@Override
	public final void onShow() {
		super.onShow();
		SystemManager.getHandler().post(new Runnable() {
			@Override
			public final void run() {
				for (Command c : (ArrayList<Command>)commands){
					((ViewGroup) getView()).addView(c.getButton());
				}
			}
		});
	}
	
	@Override
	public final boolean isModal(){
		SystemManager.getActivity().openOptionsMenu();
		return true;
	}
	
	@Override
	public final void onHide() {
		super.onHide();
		SystemManager.getHandler().post(new Runnable() {
			@Override
			public final void run() {
				for (Command c : (ArrayList<Command>)commands){
					((ViewGroup) getView()).removeView(c.getButton());
				}
			}
		});
	}
}
