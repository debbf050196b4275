/*
 * Tests the Locale plug-in side of the app: the setting and condition edit screens, the
 * fire-setting and query-condition receivers, and the helpers that scrub and validate bundles.
 * Edit screens are opened as another app would open them. Their result is read from
 * device.lastResult once "back" or a menu item finishes them. Fire and query intents go out as
 * broadcasts, and "wait 0" then lets the receivers, and any services they start, run without
 * moving the clock on.
 */
package com.galrilor.screebl.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.galrilor.screebl.AppTestBase;
import com.galrilor.screebl.ScreeblBackgroundService.RunningState;
import com.galrilor.screebl.locale.bundle.BundleScrubber;
import com.galrilor.screebl.locale.bundle.PluginBundleManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LocaleTest extends AppTestBase {

	private static final String P = "com.galrilor.screebl.";
	private static final String EXTRA_BUNDLE = com.twofortyfouram.locale.Intent.EXTRA_BUNDLE;

	/**
	 * Throws a NullPointerException if the last externally opened activity returned no intent, and
	 * gives null if that intent holds no bundle.
	 */
	private Bundle resultBundle() {
		return device.lastResult.getBundleExtra(EXTRA_BUNDLE);
	}

	private void fire(Bundle pBundle) throws Exception {
		app.sendBroadcast(new Intent(com.twofortyfouram.locale.Intent.ACTION_FIRE_SETTING).putExtra(EXTRA_BUNDLE, pBundle));
		exec("wait 0");
	}

	/** A bundle whose one value is of no type that a parcel knows. */
	private static Bundle unreadableBundle() {
		// Builds a parcel by hand. The outer int is the inner size, so readBundle takes exactly
		// the inner bytes. The inner part is a map of one entry "k" whose type tag no parcel
		// reader knows. Reading a value of the resulting bundle is expected to fail, and the
		// scrubber test relies on that.
		Parcel inner = Parcel.obtain();
		inner.writeInt(1);
		inner.writeString("k");
		inner.writeInt(999); // no such value type
		Parcel p = Parcel.obtain();
		p.writeInt(inner.dataSize());
		p.writeInt(0x4C444E42); // a bundle's magic
		p.appendFrom(inner, 0, inner.dataSize());
		p.setDataPosition(0);
		return p.readBundle();
	}

	/**
	 * Sets the value together with its _IS_USED flag; the end of
	 * fireRunStateStartsPausesResumesAndStops shows that a value with the flag false changes
	 * nothing.
	 */
	private Bundle runState(String pState) {
		Bundle b = new Bundle();
		b.putString(P + "locale_run_state", pState);
		b.putBoolean(P + "locale_run_state_IS_USED", true);
		return b;
	}

	/** QueryReceiver's answer to the condition, from an initial result code of 0. */
	private int query(Bundle pCondition) throws Exception {
		// The final receiver runs after QueryReceiver and records the code the ordered broadcast
		// ends with, so 0 means that no receiver set one. codes.get(0) throws if the final
		// receiver never ran during "wait 0".
		final List<Integer> codes = new ArrayList<>();
		Intent q = new Intent(com.twofortyfouram.locale.Intent.ACTION_QUERY_CONDITION);
		if (pCondition != null) {
			q.putExtra(EXTRA_BUNDLE, pCondition);
		}
		app.sendOrderedBroadcast(q, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				codes.add(getResultCode());
			}
		}, null, 0, null, null);
		exec("wait 0");
		return codes.get(0);
	}

	/**
	 * The two range flags are always opposite. The delay is milliseconds as text: "60000" is one
	 * minute, and "soon" cannot be parsed.
	 */
	private Bundle condition(boolean pInRange, String pDelay) {
		Bundle b = new Bundle();
		b.putBoolean(LocaleConstants.LOCALE_CONDITION_BUNDLE_KEY_IN_RANGE, pInRange);
		b.putBoolean(LocaleConstants.LOCALE_CONDITION_BUNDLE_KEY_OUT_OF_RANGE, !pInRange);
		b.putString(LocaleConstants.LOCALE_CONDITION_BUNDLE_KEY_DELAY, pDelay);
		return b;
	}

	@Test
	public void settingListsExposedSettingsAndReturnsTheUsedOnesThatFireApplies() throws Exception {
		boot();
		exec("open com.galrilor.screebl.locale.EditLocaleSettingsActivity");
		LinearLayout container = (LinearLayout) device.find("settingsContainer");
		// Fourteen views: the run state and six settings make seven rows, each paired with a rule.
		assertEquals("run state and six exposed settings, each with a rule", 14, container.getChildCount());
		exec("tap locale_run_state_IS_USED", "tap prefs_timeout_IS_USED");
		((Spinner) device.find("prefs_timeout")).setSelection(2);
		exec("back");
		Bundle saved = resultBundle();
		assertEquals("Screebl Configured", device.lastResult.getStringExtra(com.twofortyfouram.locale.Intent.EXTRA_BLURB));
		assertTrue(saved.getBoolean(P + "prefs_timeout_IS_USED"));
		assertEquals("60000", saved.getString(P + "prefs_timeout"));
		assertFalse(saved.getBoolean(P + "prefs_wake_level_IS_USED"));

		// Firing applies only the used entries and, because the run state is used, also turns the
		// service on.
		fire(saved);
		assertEquals("60000", prefs.getString("prefs_timeout", null));
		assertFalse("unused settings are not written", prefs.contains("prefs_wake_level"));
		assertEquals(RunningState.ON, state());
	}

	@Test
	public void aSavedSettingOpensAgainAsItWasAndDontSaveReturnsNothing() throws Exception {
		boot();
		// The open command turns key=value words into the bundle: "true" becomes a boolean, "20"
		// and "70" become ints, and the wake level stays a string.
		String edit = "open com.galrilor.screebl.locale.EditLocaleSettingsActivity " + P + "prefs_landscape_IS_USED=true "
				+ P + "prefs_landscape_MIN=20 " + P + "prefs_landscape_MAX=70 " + P + "prefs_wake_level=SCREEN_DIM_WAKE_LOCK";
		exec(edit);
		assertTrue(((CheckBox) device.find("prefs_landscape_IS_USED")).isChecked());
		assertEquals(2, ((Spinner) device.find("prefs_wake_level")).getSelectedItemPosition()); // dim
		// Leaving through "Don't save" finishes with no result intent, so lastResult becomes null.
		exec("menu Don't save");
		assertNull(device.lastResult);

		exec(edit, "back");
		assertEquals(20, resultBundle().getInt(P + "prefs_landscape_MIN"));
		fire(resultBundle());
		// The MIN and MAX entries are stored under the lower and upper bound keys.
		assertEquals(20, prefs.getInt("prefs_landscape_lower_bound_value", 0));
		assertEquals(70, prefs.getInt("prefs_landscape_upper_bound_value", 0));
	}

	@Test
	public void fireRunStateStartsPausesResumesAndStops() throws Exception {
		boot();
		// Neither a fire without a bundle nor one with an unreadable bundle may crash or change
		// the state; the next assert finds the service still off.
		app.sendBroadcast(new Intent(com.twofortyfouram.locale.Intent.ACTION_FIRE_SETTING)); // no bundle
		fire(unreadableBundle());
		fire(runState("PAUSED"));
		assertEquals("nothing to pause", RunningState.OFF, state());
		fire(runState("RUNNING"));
		assertEquals(RunningState.ON, state());
		fire(runState("PAUSED"));
		assertEquals(RunningState.PAUSED, state());
		fire(runState("RUNNING"));
		assertEquals(RunningState.ON, state());
		fire(runState("DISABLED"));
		assertEquals(RunningState.OFF, state());
		Bundle unused = runState("RUNNING");
		// With the flag false, the RUNNING value is ignored and the service stays off.
		unused.putBoolean(P + "locale_run_state_IS_USED", false);
		fire(unused);
		assertEquals(RunningState.OFF, state());
	}

	@Test
	public void conditionReturnsBundleAndBlurb() throws Exception {
		boot();
		exec("open com.galrilor.screebl.locale.EditConditionActivity");
		assertTrue(((CheckBox) device.find("localeEnterRangeCheckBox")).isChecked());
		// Checking exit unchecks enter, and the later tap shows that the only checked box cannot
		// be unticked.
		exec("tap localeExitRangeCheckBox");
		assertFalse(((CheckBox) device.find("localeEnterRangeCheckBox")).isChecked());
		exec("tap localeExitRangeCheckBox");
		assertTrue("one box stays checked", ((CheckBox) device.find("localeExitRangeCheckBox")).isChecked());
		((Spinner) device.find("localeTimeDelaySpinner")).setSelection(1);
		exec("back");
		assertEquals("Out of Range, after 5 seconds", device.lastResult.getStringExtra(com.twofortyfouram.locale.Intent.EXTRA_BLURB));
		assertTrue(resultBundle().getBoolean(LocaleConstants.LOCALE_CONDITION_BUNDLE_KEY_OUT_OF_RANGE));
		assertEquals("5000", resultBundle().getString(LocaleConstants.LOCALE_CONDITION_BUNDLE_KEY_DELAY));
	}

	@Test
	public void queryAnswersSatisfiedUnsatisfiedOrUnknown() throws Exception {
		boot();
		// Locale's result codes are 16 for satisfied, 17 for unsatisfied and 18 for unknown.
		assertEquals("service not on", 18, query(condition(true, "0")));
		startInRange();
		assertEquals(16, query(condition(true, "0")));
		assertEquals(17, query(condition(false, "0")));
		// The device has not yet been in range for 60000 ms, so the condition is unsatisfied.
		assertEquals("not in range long enough", 17, query(condition(true, "60000")));
		assertEquals("a bad delay counts as none", 16, query(condition(true, "soon")));
		assertEquals("no bundle: no answer", 0, query(null));
		boolean requery = false;
		// One REQUEST_QUERY broadcast sent at any point of the test is enough.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			requery |= "com.twofortyfouram.locale.intent.action.REQUEST_QUERY".equals(i.getAction());
		}
		assertTrue("a range change asks Locale to query again", requery);
	}

	@Test
	public void scrubberEmptiesAnUnreadableBundle() {
		Bundle good = new Bundle();
		good.putString("k", "v");
		// A readable bundle and a null intent both need no scrubbing, so both give false.
		assertFalse(BundleScrubber.scrub(new Intent().putExtras(good)));
		assertFalse(BundleScrubber.scrub((Intent) null));

		Bundle bad = unreadableBundle();
		assertTrue(BundleScrubber.scrub(bad));
		assertTrue(bad.isEmpty());
	}

	@Test
	public void pluginBundleIsValidWithExactlyMessageAndVersion() {
		// A bundle is valid only with a non-empty message, a version code and no other key; null
		// is invalid.
		Bundle b = new Bundle();
		b.putString(PluginBundleManager.BUNDLE_EXTRA_STRING_MESSAGE, "hi");
		b.putInt(PluginBundleManager.BUNDLE_EXTRA_INT_VERSION_CODE, 3);
		assertTrue(PluginBundleManager.isBundleValid(b));
		b.putString(PluginBundleManager.BUNDLE_EXTRA_STRING_MESSAGE, "");
		assertFalse(PluginBundleManager.isBundleValid(b));
		b.putString(PluginBundleManager.BUNDLE_EXTRA_STRING_MESSAGE, "hi");
		b.putString("extra", "x");
		assertFalse(PluginBundleManager.isBundleValid(b));
		assertFalse(PluginBundleManager.isBundleValid(null));
	}
}
