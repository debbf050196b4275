/*
 * Opens the settings screen from the main screen and checks summaries, the options that depend on
 * proximity, pro-only rows, the device-admin prompt, app exceptions, the notification colour and
 * the range dialog. Most steps are device commands: "pref" clicks a preference row, "choose"
 * clicks a list row by its text, and "tap" clicks a view by id.
 */
package com.galrilor.screebl.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.admin.DevicePolicyManager;
import android.preference.Preference;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galrilor.screebl.AppTestBase;
import com.galrilor.screebl.R;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class ScreeblPreferencesTest extends AppTestBase {

	private ScreeblPreferences openSettings() throws Exception {
		boot();
		exec("tap config_settings");
		// The cast fails if the tap did not bring the settings activity to the top.
		return (ScreeblPreferences) device.top();
	}

	private Preference pref(String pKey) {
		return ((ScreeblPreferences) device.top()).findPreference(pKey);
	}

	private String dialogText(int pId) {
		return ((TextView) device.dialog().findViewById(pId)).getText().toString();
	}

	@Test
	public void summariesShowEntryAndRangeBeforeTheirDescription() throws Exception {
		prefs.edit().putString("prefs_timeout", "30000").putInt("prefs_landscape_lower_bound_value", 10).commit();
		openSettings();
		// Summaries read "entry - description"; the upper bound, which was never stored, shows as
		// 90°.
		assertEquals("30 seconds - System timeout while Screebl runs", pref("prefs_timeout").getSummary().toString());
		assertEquals("10° to 90° - Pitch that holds the screen on", pref("prefs_landscape").getSummary().toString());
		exec("pref prefs_timeout", "choose 1 minute");
		assertEquals("60000", prefs.getString("prefs_timeout", null));
		assertEquals("1 minute - System timeout while Screebl runs", pref("prefs_timeout").getSummary().toString());
	}

	@Test
	public void proximityOptionsFollowUseProximity() throws Exception {
		openSettings();
		exec("pref prefs_use_proximity");
		// The default is true, so reading false proves that the click stored false.
		assertFalse(prefs.getBoolean("prefs_use_proximity", true));
		assertFalse(pref("prefs_proximity_in_landscape").isEnabled());
		assertFalse(pref("prefs_auto_pocket").isEnabled());
		assertFalse(pref("prefs_auto_pocket_unlock_delay").isEnabled());
		exec("pref prefs_use_proximity");
		assertTrue(pref("prefs_auto_pocket").isEnabled());
	}

	@Test
	public void proRowsAreMarkedAndOpenTheUpgradeDialogWhileUnpaid() throws Exception {
		openSettings();
		// getView with no view to reuse builds a fresh row; index 2 of the compound drawables is
		// the right-hand one, where the pro mark is expected.
		View row = pref("prefs_stillness_timeout").getView(null, new FrameLayout(app));
		assertNotNull(((TextView) row.findViewById(android.R.id.title)).getCompoundDrawables()[2]);
		exec("pref prefs_enable_notif");
		// Still true under a default of true: the click left the preference alone and showed the
		// pro dialog instead.
		assertTrue("the checkbox is not toggled", prefs.getBoolean("prefs_enable_notif", true));
		assertEquals(app.getString(R.string.pro_only_msg), dialogText(android.R.id.message));
		// button1 is the dialog's positive button, and it should send the device to the store.
		exec("tap button1");
		assertEquals("market://details?id=com.galrilor.screebl.full", lastOpenedOutside().getDataString());
	}

	@Test
	public void pocketModeWithoutDeviceAdminOpensItsActivation() throws Exception {
		purchasePro();
		openSettings();
		exec("pref prefs_auto_pocket");
		// Without an active device admin, the app asks for activation, which the device records as
		// opened outside the app. Once pro is purchased, the list still opens.
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, lastOpenedOutside().getAction());
		exec("choose 1 minute");
		assertEquals("once purchased the list opens", "60000", prefs.getString("prefs_auto_pocket", null));
	}

	@Test
	public void appExceptionsStoreTheChosenAppsAndLetTheScreenGoWhileOnTop() throws Exception {
		purchasePro();
		openSettings();
		exec("install com.example.nav Navigator", "install com.example.atlas Atlas", "pref prefs_app_exceptions",
				"choose Navigator", "choose Atlas", "tap button1");
		// The stored order is not the order of the clicks.
		assertEquals("com.example.atlas|com.example.nav", prefs.getString("prefs_app_exceptions", null));

		exec("back");
		startInRange();
		assertTrue(wakeLock().isHeld());
		// Once a listed app is on top, the wake lock is expected to be released within three
		// seconds.
		exec("foreground com.example.nav", "wait 3");
		assertFalse(wakeLock().isHeld());

		// The executor only queues tasks and never runs them, so the app list stays unloaded while
		// OK is tapped. The parsed maps are compared, so order does not matter.
		ShadowPausedAsyncTask.overrideExecutor(new ArrayList<Runnable>()::add); // the list never loads
		exec("tap config_settings", "pref prefs_app_exceptions", "tap button1");
		assertEquals("confirmed while loading, the apps stay", AppSelectPreference.fromPersistedPreferenceValue("com.example.atlas|com.example.nav"),
				AppSelectPreference.fromPersistedPreferenceValue(prefs.getString("prefs_app_exceptions", null)));
	}

	@Test
	public void colourChoiceIsStoredAndTheNotificationIconFollows() throws Exception {
		purchasePro();
		boot();
		startInRange();
		exec("tap config_settings", "pref prefs_notif_color");
		assertEquals(14, ((android.app.AlertDialog) device.dialog()).getListView().getCount());
		exec("choose 3");
		assertEquals("3", prefs.getString("prefs_notif_color", null));
		assertEquals("notification_on_3", iconOf(notification(NOTIFICATION)));
	}

	@Test
	public void rangeDialogShowsThePitchAndStoresDraggedBoundsOnOk() throws Exception {
		boot();
		// The pitch set by IN_RANGE is expected to show as 77, within one degree.
		exec(IN_RANGE, "tap config_settings", "pref prefs_landscape", "wait 1");
		RangeBar bar = (RangeBar) device.find("rangePrefsRangeBar");
		assertEquals(77, bar.getSensorValue(), 1);

		int x5 = bar.getPaddingLeft();
		int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
		// The drag starts where the track begins, past the left padding, and ends width*20/90
		// pixels along it. Integer division rounds down there, and the extra pixel offsets that.
		// button2 is the negative button.
		exec("drag rangePrefsRangeBar " + x5 + " " + (x5 + width * 20 / 90 + 1), "tap button2");
		// A default of -1 shows that cancelling stored nothing.
		assertEquals("cancel keeps the bounds", -1, prefs.getInt("prefs_landscape_lower_bound_value", -1));

		exec("pref prefs_landscape", "drag rangePrefsRangeBar " + x5 + " " + (x5 + width * 20 / 90 + 1), "tap button1");
		assertEquals(20, prefs.getInt("prefs_landscape_lower_bound_value", -1));
		assertEquals(90, prefs.getInt("prefs_landscape_upper_bound_value", -1));
		assertEquals("20° to 90° - Pitch that holds the screen on", pref("prefs_landscape").getSummary().toString());
	}
}
