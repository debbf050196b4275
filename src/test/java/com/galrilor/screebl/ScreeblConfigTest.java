/*
 * Checks the main screen after boot: the state text, the toggle label and the upgrade button shown
 * while unpaid. It also starts and stops the service, checking its notification, screen timeout
 * and alarms, and checks the upgrade button's store intent.
 */
package com.galrilor.screebl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ScreeblConfigTest extends AppTestBase {

	private String text(int pId) {
		// Finds views by resource entry name, the same names the script's tap uses.
		return ((TextView) device.find(app.getResources().getResourceEntryName(pId))).getText().toString();
	}

	@Test
	public void mainScreenShowsStateAndUpgradeWhileUnpaid() throws Exception {
		boot();
		assertTrue(device.top() instanceof ScreeblConfig);
		assertEquals("Screebl is OFF", text(R.id.config_state));
		assertEquals("Start", text(R.id.config_toggle));
		assertEquals(View.VISIBLE, device.find("config_upgrade").getVisibility());
		exec("tap config_settings");
		assertTrue(device.top() instanceof com.galrilor.screebl.prefs.ScreeblPreferences);
	}

	@Test
	public void startShowsNotificationAndAlarmsStopRestoresTimeout() throws Exception {
		// A 45000 timeout before start, to see the service set 15000 while on and put 45000 back
		// when stopped.
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 45000);
		prefs.edit().putString("prefs_ping", "20").commit();
		boot();
		exec("tap config_toggle");
		assertEquals(ScreeblBackgroundService.RunningState.ON, state());
		assertEquals("Screebl is ON", text(R.id.config_state));
		assertTrue((notification(NOTIFICATION).flags & android.app.Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(15000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
		assertTrue(alarms().contains(".ScreeblPingAlarmReceiver"));
		exec("wait 61"); // the first video check, which sets the video alarm
		assertTrue(alarms().toString(), alarms().contains(".ScreeblVideoCheckAlarmReceiver"));

		exec("tap config_toggle");
		assertEquals("Screebl is OFF", text(R.id.config_state));
		assertEquals(null, notification(NOTIFICATION));
		assertEquals(45000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
		// Stopping cancels every alarm, the ping and the video check included.
		assertEquals(Arrays.asList(), alarms());
	}

	@Test
	public void upgradeGoesToTheStoreAndLeavesTheLicenceUnpaid() throws Exception {
		boot();
		exec("tap config_upgrade");
		// The full package's store page opens, the licence stays FREE and no toast is shown.
		assertEquals("market://details?id=com.galrilor.screebl.full", lastOpenedOutside().getDataString());
		assertEquals(ScreeblConfigProvider.LicenseLevel.FREE, ScreeblBackgroundService.getConfigProvider().getLicenseLevel(app));
		assertFalse(ShadowToast.shownToastCount() > 0);
	}
}
