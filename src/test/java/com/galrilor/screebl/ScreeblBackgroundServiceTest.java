/*
 * Drives the background service through the scripted device and checks its effects. These cover
 * wake lock flags and holding, the notification's title and icon, toasts and the lock countdown
 * alarms. They also cover pausing and resuming on screen, dock and power events, pocket mode with
 * and without device admin, the blank screen, restarts on package upgrade and version expiry.
 */
package com.galrilor.screebl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import com.galrilor.screebl.ScreeblBackgroundService.RunningState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ScreeblBackgroundServiceTest extends AppTestBase {

	private int wakeLockFlags() throws Exception {
		// Reads the lock's private flags field by reflection to check the level and the extra
		// flags the service requested.
		java.lang.reflect.Field f = PowerManager.WakeLock.class.getDeclaredField("mFlags");
		f.setAccessible(true);
		return (Integer) f.get(wakeLock());
	}

	@Test
	public void tiltInRangeHoldsTheWakeLockAndOutOfRangeReleasesIt() throws Exception {
		// Dim level, colour 4 for the active icon and toasts on, all committed before boot.
		prefs.edit().putString("prefs_wake_level", "SCREEN_DIM_WAKE_LOCK").putString("prefs_notif_color", "4")
				.putBoolean("prefs_enable_toast_notif", true).commit();
		boot();
		startInRange();
		assertTrue(wakeLock().isHeld());
		assertEquals(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, wakeLockFlags());
		assertEquals("Screebl active", notificationText(R.id.notification_title));
		assertEquals("notification_on_4", iconOf(notification(NOTIFICATION)));
		assertEquals("Screebl active", ShadowToast.getTextOfLatestToast());

		PowerManager.WakeLock dim = wakeLock();
		// After 3.2 seconds with the new level, the dim lock is released and a new lock is held.
		prefs.edit().putString("prefs_wake_level", "SCREEN_BRIGHT_WAKE_LOCK").commit();
		exec("wait 3.2");
		assertFalse("a new level lets the old lock go", dim.isHeld());
		assertTrue(wakeLock().isHeld());

		exec(FLAT, "wait 3");
		assertFalse(wakeLock().isHeld());
		assertEquals("Screebl idle", notificationText(R.id.notification_title));
		assertEquals("notification_off", iconOf(notification(NOTIFICATION)));
		assertEquals("Screebl idle", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pitchOutsideASetRangeIsOutOfRange() throws Exception {
		// A lower bound of 80 degrees leaves the roughly 77-degree reading below the range, so no
		// lock is held.
		prefs.edit().putInt("prefs_landscape_lower_bound_value", 80).commit();
		boot();
		startInRange(); // about 77°
		assertFalse(wakeLock().isHeld());
		assertFalse(ScreeblBackgroundService.isInRange());
	}

	@Test
	public void lockCyclesFromTheNotificationAndCountsDown() throws Exception {
		boot();
		startInRange();
		// Trace of the lock steps: the first tap shows 10. A tap then an alarm shows 19, so the
		// tap moved to 20 and the alarm took one minute off. A tap at 19 goes to 30, and the next
		// tap clears the lock to 0.
		exec("tap notification_toggle_lock");
		assertEquals("10 min", notificationText(R.id.notification_toggle_lock));
		assertEquals("Screebl locked", notificationText(R.id.notification_title));
		exec(FLAT, "wait 3");
		assertTrue("the lock keeps the screen on whatever the tilt", wakeLock().isHeld());
		exec("tap notification_toggle_lock", "alarm");
		assertEquals("19 min", notificationText(R.id.notification_toggle_lock));
		exec("tap notification_toggle_lock");
		assertEquals("a tap during a countdown goes to the next step", "30 min", notificationText(R.id.notification_toggle_lock));
		exec("tap notification_toggle_lock");
		assertEquals("Lock", notificationText(R.id.notification_toggle_lock));
		assertEquals(0, ScreeblBackgroundService.getLockTime());

		// A 10-minute lock counts down one minute per alarm; ten alarms in all reach 0, end the
		// lock and leave no lock alarm scheduled.
		exec("tap notification_toggle_lock", "alarm");
		assertEquals("9 min", notificationText(R.id.notification_toggle_lock));
		for (int i = 0; i < 9; i++) {
			exec("alarm");
		}
		assertEquals("Lock", notificationText(R.id.notification_toggle_lock));
		assertFalse(alarms().contains(".ScreeblLockAlarmReceiver"));
	}

	@Test
	public void stillnessTimeoutReleasesTheScreenUntilTheNextMovement() throws Exception {
		purchasePro();
		boot();
		// Pro is bought before boot, then a 30-second stillness timeout is chosen in the settings
		// screen.
		exec("tap config_settings", "pref prefs_stillness_timeout", "choose 30 seconds", "back");
		startInRange();
		// About 23 seconds of stillness still holds the lock; 15 more, past 30, release it.
		exec("wait 20");
		assertTrue(wakeLock().isHeld());
		exec("wait 15");
		assertFalse(wakeLock().isHeld());
		assertEquals("Screebl timed out", notificationText(R.id.notification_title));
		assertEquals("notification_stillness", iconOf(notification(NOTIFICATION)));

		// Only z changes, from 2 to 3.5, so the pitch stays in range.
		exec("sensor accelerometer 0 9 3.5", "wait 3.2");
		assertTrue("moving one axis beyond the threshold counts as movement", wakeLock().isHeld());
	}

	@Test
	public void screenOffPausesAndScreenOnResumesWithTheSetTimeout() throws Exception {
		prefs.edit().putString("prefs_timeout", "60000").commit();
		boot();
		exec("tap config_toggle", "broadcast android.intent.action.SCREEN_OFF");
		assertEquals(RunningState.PAUSED, state());
		// The system timeout is changed while paused; resuming writes the set 60000 back over it.
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 5000);
		exec("broadcast android.intent.action.SCREEN_ON");
		assertEquals(RunningState.ON, state());
		assertEquals(60000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
	}

	@Test
	public void dockAndPowerPauseAndResumeWhenSetTo() throws Exception {
		prefs.edit().putBoolean("prefs_disable_when_docked", true).putBoolean("prefs_disable_when_plugged_in", true).commit();
		boot();
		// Dock state 1 is docked and 0 is undocked; each event pauses or resumes only because its
		// preference is on.
		exec("tap config_toggle", "broadcast android.intent.action.DOCK_EVENT android.intent.extra.DOCK_STATE=1");
		assertEquals(RunningState.PAUSED, state());
		exec("broadcast android.intent.action.DOCK_EVENT android.intent.extra.DOCK_STATE=0");
		assertEquals(RunningState.ON, state());
		exec("broadcast android.intent.action.ACTION_POWER_CONNECTED");
		assertEquals(RunningState.PAUSED, state());
		exec("broadcast android.intent.action.ACTION_POWER_DISCONNECTED");
		assertEquals(RunningState.ON, state());

		prefs.edit().putBoolean("prefs_disable_when_plugged_in", false).commit();
		// With the plugged-in preference off, connecting power leaves the service ON.
		exec("broadcast android.intent.action.ACTION_POWER_CONNECTED");
		assertEquals(RunningState.ON, state());
		// The toggle stops the service, and a battery broadcast reports it plugged in while
		// stopped. Turning the preference on and starting again must pause at once.
		exec("tap config_toggle", "broadcast android.intent.action.BATTERY_CHANGED plugged=1");
		prefs.edit().putBoolean("prefs_disable_when_plugged_in", true).commit();
		exec("tap config_toggle");
		assertEquals("starting while plugged in pauses", RunningState.PAUSED, state());
	}

	@Test
	public void pocketModeInvitesToDeviceAdminOnceThenBlanksTheScreen() throws Exception {
		prefs.edit().putString("prefs_auto_pocket", "60000").commit();
		boot();
		// Held upside down, then the proximity sensor reads near: the first time, this opens the
		// device admin request instead of blanking.
		exec("tap config_toggle", "sensor accelerometer 0 -9 2", "wait 1", "sensor proximity 1");
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, lastOpenedOutside().getAction());
		assertFalse(ScreeblBackgroundService.isScreenTurnedOffByAutoPocket());

		// Far, then near again: the invite flag is now set, so the blank screen opens and the
		// pocket flag is set.
		exec("sensor proximity 5", "sensor proximity 1");
		assertTrue(device.top() instanceof ScreeblScreenBlank);
		assertTrue(ScreeblBackgroundService.isScreenTurnedOffByAutoPocket());
	}

	@Test
	public void pocketModeWithDeviceAdminLocksAndFarTurnsTheScreenOn() throws Exception {
		prefs.edit().putString("prefs_auto_pocket", "60000").commit();
		boot();
		// Here grant activates device admin, so the second near reading locks instead of blanking.
		exec("tap config_toggle", "sensor accelerometer 0 -9 2", "wait 1", "sensor proximity 1", "grant",
				"sensor proximity 5", "sensor proximity 1");
		assertTrue(ScreeblBackgroundService.isScreenTurnedOffByAutoPocket());
		assertTrue("locked while pocket mode holds a partial wake lock", wakeLock().isHeld());

		// Far for 0.6 seconds clears the pocket flag and wakes the screen with a full wake lock.
		exec("sensor proximity 5", "wait 0.6");
		assertFalse(ScreeblBackgroundService.isScreenTurnedOffByAutoPocket());
		assertEquals(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, wakeLockFlags());
	}

	@Test
	public void blankScreenPausesDimsAndWakesRightSideUpWhenClear() throws Exception {
		// Automatic brightness and a 30000 timeout are set first, to see what the blank screen
		// changes and restores.
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
		boot();
		exec("tap config_toggle", "open com.galrilor.screebl.ScreeblScreenBlank");
		ScreeblScreenBlank blank = (ScreeblScreenBlank) device.top();
		assertEquals(RunningState.PAUSED, state());
		assertEquals(0f, blank.getWindow().getAttributes().screenBrightness, 0f);
		// While blank, the service is paused, the window brightness is 0 and the system timeout is
		// 0.
		assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));

		// The last tilt before the far reading is upside down, so the blank screen stays.
		exec("sensor accelerometer 0 9 2", "sensor accelerometer 0 -9 2", "sensor proximity 5", "wait 1");
		assertTrue("turned upside down it stays blank", device.top() == blank);
		// Right side up, then near and far, then a second: the screen finishes and the service
		// resumes. The brightness mode is back to automatic, and the timeout is 15000 rather than
		// the earlier 30000.
		exec("sensor accelerometer 0 9 2", "wait 0.2", "sensor proximity 1", "sensor proximity 5", "wait 1");
		assertTrue(blank.isFinishing());
		assertEquals(RunningState.ON, state());
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
		assertEquals(15000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));

		// A second blank screen is created and then destroyed without finishing, as the system
		// would; destruction alone must resume the service.
		ActivityController<ScreeblScreenBlank> killed = Robolectric.buildActivity(ScreeblScreenBlank.class).setup();
		exec("wait 0");
		assertEquals(RunningState.PAUSED, state());
		killed.pause().stop().destroy(); // by the system, unfinished
		exec("wait 0");
		assertEquals(RunningState.ON, state());
		assertEquals(15000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
	}

	@Test
	public void upgradeOfThisPackageRestartsTheServiceUnlessTurnedOff() throws Exception {
		boot();
		// Another package's upgrade is ignored; this package's upgrade starts the service from
		// OFF.
		exec("broadcast android.intent.action.PACKAGE_REPLACED data=package:com.example.other");
		assertEquals(RunningState.OFF, state());
		exec("broadcast android.intent.action.PACKAGE_REPLACED data=package:com.galrilor.screebl");
		assertEquals(RunningState.ON, state());
		exec("tap config_toggle");
		// The toggle has turned the service off; with restart disabled, the next upgrade leaves it
		// OFF.
		prefs.edit().putBoolean("prefs_restart_on_upgrade", false).commit();
		exec("broadcast android.intent.action.PACKAGE_REPLACED data=package:com.galrilor.screebl");
		assertEquals(RunningState.OFF, state());
	}

	@Test
	public void expiryOfThisVersionToastsAndTheNextStartShowsTheDialog() throws Exception {
		boot();
		Intent expire = new Intent(ScreeblBackgroundService.ACTION_EXPIRE, ScreeblBackgroundService.BOGUS_URI, app, ScreeblBackgroundService.class);
		// An expiry for 299 is ignored; 300 shows a toast and is stored as a long in preferences.
		app.startService(new Intent(expire).putExtra("expiredVersion", "299"));
		exec("wait 0");
		assertNull("an older version's expiry is not ours", ShadowToast.getTextOfLatestToast());
		app.startService(new Intent(expire).putExtra("expiredVersion", "300"));
		exec("wait 0");
		assertEquals("Version Expired", ShadowToast.getTextOfLatestToast());
		assertEquals(300, prefs.getLong("expiredVersion", 0));

		// After three toggle taps the expiry dialog is showing; button1, its positive button,
		// opens the store search for the full package.
		exec("tap config_toggle", "tap config_toggle", "tap config_toggle");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		exec("tap button1");
		assertEquals("market://search?q=pname:com.galrilor.screebl.full", lastOpenedOutside().getDataString());
	}
}
