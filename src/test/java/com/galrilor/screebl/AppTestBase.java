/*
 * Base for the app-level Robolectric tests. Before each test, resetApp puts the service's static
 * state back to OFF, clears listeners and test purchases, redirects network URLs to the local
 * machine and creates a fresh Device. Tests then may purchase, then boot, then drive the phone
 * with script lines through exec. The other helpers read results back from Robolectric shadows:
 * wake locks, the ongoing notification's views, scheduled alarms and intents opened outside the
 * app.
 */
package com.galrilor.screebl;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galrilor.device.Device;
import com.galrilor.screebl.b.Inventory;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Runs the app on the device stand-in, as its user does. A reading in range: "sensor
 * accelerometer 0 9 2" (pitch about 77°); out of range: the phone lying flat.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final String IN_RANGE = "sensor accelerometer 0 9 2";
	protected static final String FLAT = "sensor accelerometer 0 0 9.81";
	/**
	 * The id under which notification and notificationText look up the ongoing notification.
	 */
	protected static final int NOTIFICATION = 9656439;

	protected Device device;
	protected Application app;
	protected SharedPreferences prefs;

	@Before
	public void resetApp() throws Exception {
		// the app keeps its state in statics, which outlive a test
		ScreeblBackgroundService.setConfigProvider(null);
		Inventory.setTestPurchase(null);
		ScreeblBackgroundService.setScreenTurnedOffByAutoPocket(false);
		ScreeblBackgroundService.setLockTime(0);
		ScreeblBackgroundService.setLockTimeMultiplier(0);
		ScreeblBackgroundService.resetCheckFreqToDefault();
		// The running state and the in-range flag are written by reflection on the service's
		// private statics. The listener list is emptied the same way, so activities from earlier
		// tests are not called back.
		setStatic("runningState", ScreeblBackgroundService.RunningState.OFF);
		setStatic("inRange", false);
		((List<?>) getStatic("runningStateListeners")).clear();
		// nothing outside this machine: a closed port unless a test starts the server stand-in
		System.setProperty("screebl.statusUrl", "http://127.0.0.1:9/api/status/");
		System.setProperty("screebl.videoFeedUrl", "http://127.0.0.1:9/feeds/videos.xml?playlist_id=");
		device = new Device();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * Looks up a declared field of ScreeblBackgroundService and opens it to reflection; a wrong
	 * name throws NoSuchFieldException and fails the test.
	 */
	private static Field field(String pName) throws Exception {
		Field f = ScreeblBackgroundService.class.getDeclaredField(pName);
		f.setAccessible(true);
		return f;
	}

	private static Object getStatic(String pName) throws Exception {
		return field(pName).get(null);
	}

	private static void setStatic(String pName, Object pValue) throws Exception {
		field(pName).set(null, pValue);
	}

	/** The test's own purchase of Pro from the billing stand-in; before boot, which reads the licence. */
	protected void purchasePro() {
		Inventory.setTestPurchase("pro_upgrade_from_lite");
	}

	/** Boots the phone on the main screen (after the test's own setup, such as a purchase). */
	protected void boot() throws Exception {
		device.boot();
	}

	protected void exec(String... pLines) throws Exception {
		for (String l : pLines) {
			device.exec(l);
		}
	}

	/** Main screen's button, then a reading in range held long enough for a check. */
	protected void startInRange() throws Exception {
		// From OFF the tap starts the service; then 3.2 seconds of simulated time pass with the
		// reading held.
		exec("tap config_toggle", IN_RANGE, "wait 3.2");
	}

	protected ScreeblBackgroundService.RunningState state() {
		return ScreeblBackgroundService.getRunningState();
	}

	protected PowerManager.WakeLock wakeLock() {
		// The most recently created lock, so after the service replaces its lock this returns the
		// new one.
		return ShadowPowerManager.getLatestWakeLock();
	}

	protected Notification notification(int pId) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(pId);
	}

	/** The text of a view in the ongoing notification, as the shade shows it. */
	protected String notificationText(int pViewId) {
		FrameLayout parent = new FrameLayout(app);
		// Inflates the notification's RemoteViews into a throwaway parent and reads the view; with
		// no notification posted this throws NullPointerException.
		return ((TextView) notification(NOTIFICATION).contentView.apply(app, parent).findViewById(pViewId)).getText().toString();
	}

	protected String iconOf(Notification pNotification) {
		// The icon's resource entry name, so tests compare names instead of generated ids.
		return app.getResources().getResourceEntryName(pNotification.icon);
	}

	/** Receiver classes of the alarms that are set. */
	protected List<String> alarms() {
		List<String> ret = new ArrayList<>();
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			// The short class name of each pending intent's target, in the leading-dot form the
			// tests look for.
			ret.add(shadowOf(a.operation).getSavedIntent().getComponent().getShortClassName());
		}
		return ret;
	}

	protected Intent lastOpenedOutside() {
		// Throws when nothing has been opened outside, since the index is then -1.
		return device.openedOutside.get(device.openedOutside.size() - 1);
	}
}
