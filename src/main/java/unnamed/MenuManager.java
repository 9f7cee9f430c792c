/*
 * Keeps options-menu items in a list whose positions double as menu item ids, so a selection is
 * looked up by index. onCreate puts Exit and then About at the front, so About comes first. Items
 * whose getId is in hiddenItemIds are left out of the menu but still use up an id.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;

import com.androidbox.g4mhsg2stjcn.R;

import java.util.ArrayList;
import java.util.Iterator;

public final class MenuManager {
	/**
	 * Returned by getId and compared with hiddenItemIds, not used as menu item ids.
	 */
	public static final int OPTION_MENU_ITEM_EXIT = 64161;
	public static final int OPTION_MENU_ITEM_ABOUT = 64160;
	private static final ArrayList items = new ArrayList();
	private static int[] hiddenItemIds;

	/**
	 * The item id is the list position given by onPrepareOptionsMenu, so the list must not change
	 * between preparing the menu and a selection.
	 */
	public static void onMenuItemSelected(MenuItem menuItem) {
		MenuManager.OptionMenuItem item = (MenuManager.OptionMenuItem) items.get(menuItem.getItemId());
		item.onSelected();
	}

	/**
	 * New items go to the front, so the last one added shows first; adding an item already present
	 * does nothing.
	 */
	public static void addItem(OptionMenuItem item) {
		if (!items.contains(item))
			items.add(0, item);
	}

	protected static void onCreate() {
		addItem(new ExitMenuItem());
		addItem(new AboutMenuItem());
	}

	public static void removeItem(OptionMenuItem item) {
		items.remove(item);
	}

	protected static void onDestroy() {
		items.clear();
	}

	/**
	 * Rebuilds the menu from scratch. id counts every item, hidden ones too, so ids stay equal to
	 * list positions; order counts only the visible items. 131072 is the group id given
	 * to every item.
	 */
	public static void onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		int order = 0;
		int id = 0;
		Iterator iterator = items.iterator();
		while (iterator.hasNext()) {
			OptionMenuItem item = (OptionMenuItem) iterator.next();
			int hidden = 0;
			if (hiddenItemIds != null)
				for (int i = 0; i < hiddenItemIds.length; i++)
					if (hiddenItemIds[i] == item.getId())
						hidden = 1;
			if (hidden == 0)
				menu.add(131072, id, order++, item.getTitle());
			id++;
		}
	}

	public static abstract interface OptionMenuItem {
		public abstract String getTitle();

		public abstract void onSelected();

		public abstract int getId();
	}

	static final class ExitMenuItem implements MenuManager.OptionMenuItem {
		@Override
		public final String getTitle() {
			return SystemManager.getString(R.string.exit);
		}

		@Override
		public final void onSelected() {
			SystemManager.showExitDialog();
		}

		@Override
		public final int getId() {
			return OPTION_MENU_ITEM_EXIT;
		}
	}

	static final class AboutMenuItem implements MenuManager.OptionMenuItem {
		@Override
		public final String getTitle() {
			return SystemManager.getString(R.string.about);
		}

		@Override
		public final void onSelected() {
			// Shows the about text with a Close button that only dismisses the dialog.
			AlertDialog.Builder aboutDialog = new AlertDialog.Builder(SystemManager.getActivity());
			aboutDialog.setTitle(R.string.about);
			aboutDialog.setMessage(R.string.about_dialog);
			aboutDialog.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			aboutDialog.create().show();
		}

		@Override
		public final int getId() {
			return OPTION_MENU_ITEM_ABOUT;
		}
	}
}
