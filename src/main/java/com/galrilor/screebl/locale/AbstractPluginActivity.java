/*
 * Base activity that adds a single "Don't save" item to the options menu. Choosing it records the
 * cancellation and finishes, and subclasses read isCanceled to decide whether to save.
 */
package com.galrilor.screebl.locale;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import com.galrilor.screebl.R;

/**
 * Base of the Locale edit activities: leaving saves, unless the user chose "Don't save" from the
 * options menu.
 */
public abstract class AbstractPluginActivity extends Activity {

	/**
	 * Subclass menu items must use other ids, or this handler takes them.
	 */
	private static final int MENU_DONT_SAVE = 1;

	private boolean mIsCancelled = false;

	@Override
	public boolean onCreateOptionsMenu(Menu pMenu) {
		super.onCreateOptionsMenu(pMenu);
		pMenu.add(Menu.NONE, MENU_DONT_SAVE, Menu.NONE, R.string.locale_dont_save);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem pItem) {
		if (pItem.getItemId() == MENU_DONT_SAVE) {
			mIsCancelled = true;
			finish();
			return true;
		}
		return super.onOptionsItemSelected(pItem);
	}

	protected boolean isCanceled() {
		return mIsCancelled;
	}
}
