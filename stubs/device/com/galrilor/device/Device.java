/*
 * Stand-in for the phone the app runs on: Robolectric hosts the app, and this class plays the
 * device around it. It boots with an accelerometer, a proximity sensor (5 cm), a sticky battery
 * broadcast (not plugged) and a store app, opens the app's LAUNCHER activity, then reads one
 * command a line from standard input and prints what came of it (see the README). After each
 * command it does what Android does: runs started services, opens started activities, pops
 * finished ones, hands results back and runs the main looper. Its clock follows the real one, and
 * `wait` moves it on; meanwhile its accelerometer keeps reporting the last reading (flat at boot).
 * Not a test: stubs/device/run starts it, and the app's tests drive it through boot() and exec().
 */
package com.galrilor.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.UiModeManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListPopupWindow;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.TextView;

import com.galrilor.screebl.ScreeblBackgroundService;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {

	private static final String LOCALE_EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";

	/** An open activity, the one it returns its result to, and the request code. */
	private static class Task {
		ActivityController<? extends Activity> controller;
		Activity parent;
		int requestCode;
		boolean external;
	}

	private Application app;
	private ShadowApplication shadowApp;
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private Sensor proximity;
	private final List<Task> stack = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId = 0;
	private ComponentName adminRequested;
	private long lastReal = System.currentTimeMillis();
	/** What the app asked the device to open outside itself. */
	public final List<Intent> openedOutside = new ArrayList<>();
	/** The result of the last activity that another app opened (`open`). */
	public Intent lastResult;
	/** The phone lies flat until told otherwise; its accelerometer keeps reporting. */
	private float[] acceleration = { 0, 0, 9.81f };

	@Test
	public void run() throws Exception {
		boot();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			try {
				long real = System.currentTimeMillis();
				advance(real - lastReal);
				lastReal = real;
				exec(line);
			} catch (Throwable t) {
				System.out.println("error: " + t);
				t.printStackTrace(System.out);
			}
			System.out.flush();
		}
	}

	/** Runs one command, then lets Android do what follows from it. */
	public void exec(String pLine) throws Exception {
		System.out.println("> " + pLine);
		command(pLine.trim().split("\\s+"));
		settle();
	}

	public void boot() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowApp = shadowOf(app);
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the wall clock shows the date
		sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(proximity).setMaximumRange(5);
		shadowOf(sensorManager).addSensor(accelerometer);
		shadowOf(sensorManager).addSensor(proximity);
		shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
		ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
		IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
		market.addCategory(Intent.CATEGORY_DEFAULT);
		market.addDataScheme("market");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, market);

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
		open(new Intent(launcher).setClassName(app, info.activityInfo.name), null, -1);
		settle();
		System.out.println("booted: " + top().getClass().getName());
	}

	private void command(String[] c) throws Exception {
		switch (c[0]) {
		case "tap":
			tap(c[1]);
			break;
		case "pref":
			PreferenceScreen screen = ((PreferenceActivity) top()).getPreferenceScreen();
			Preference p = screen.findPreference(c[1]);
			for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
				if (screen.getRootAdapter().getItem(i) == p) {
					screen.onItemClick(null, null, i, 0);
				}
			}
			break;
		case "choose":
			choose(words(c, 1));
			break;
		case "drag":
			drag(find(c[1]), Float.parseFloat(c[2]), Float.parseFloat(c[3]));
			break;
		case "menu":
			menu(words(c, 1));
			break;
		case "back":
			if (dialog() != null) {
				dialog().onBackPressed();
			} else if (top().getClass().getMethod("onBackPressed").getDeclaringClass() != Activity.class) {
				top().onBackPressed();
			} else {
				// On Android 12 and later, back on a task's root launcher activity with the
				// default behaviour moves the task to the background instead of finishing it; here
				// every such activity is finished.
				top().finish(); // what back does to an activity that leaves it to Android
			}
			break;
		case "open":
			Intent o = new Intent().setClassName(app, c[1]);
			if (c.length > 2) {
				o.putExtra(LOCALE_EXTRA_BUNDLE, values(c, 2, null));
			}
			open(o, null, -1);
			stack.get(stack.size() - 1).external = true;
			break;
		case "broadcast":
			broadcast(c);
			break;
		case "sensor":
			boolean accel = c[1].startsWith("acc");
			float[] v = new float[c.length - 2];
			for (int i = 0; i < v.length; i++) {
				v[i] = Float.parseFloat(c[i + 2]);
			}
			if (accel) {
				acceleration = v;
			}
			report(accel ? accelerometer : proximity, v);
			break;
		case "alarm":
			fireNextAlarm(Long.MAX_VALUE);
			break;
		case "wait":
			long until = SystemClock.elapsedRealtime() + (long) (Double.parseDouble(c[1]) * 1000);
			while (fireNextAlarm(until)) {
				settle();
			}
			advance(until - SystemClock.elapsedRealtime());
			break;
		case "install":
			PackageInfo pi = new PackageInfo();
			pi.packageName = c[1];
			pi.applicationInfo = new ApplicationInfo();
			pi.applicationInfo.packageName = c[1];
			pi.applicationInfo.nonLocalizedLabel = words(c, 2);
			shadowOf(app.getPackageManager()).installPackage(pi);
			break;
		case "foreground":
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.baseActivity = task.topActivity = new ComponentName(c[1], c[1] + ".Main");
			shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
			break;
		case "grant":
			shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(adminRequested);
			app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(adminRequested));
			System.out.println("device admin active: " + adminRequested.getClassName());
			break;
		case "show":
			show();
			break;
		case "shot":
			View root = topWindow();
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(c[1])) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("saved " + c[1]);
			break;
		default:
			System.out.println("unknown command: " + c[0]);
		}
	}

	/** The command's words from pFrom on, as one text. */
	private static String words(String[] c, int pFrom) {
		return String.join(" ", java.util.Arrays.copyOfRange(c, pFrom, c.length));
	}

	/** key=value pairs: true/false as booleans, whole numbers as ints, anything else as strings. */
	private Bundle values(String[] c, int from, Intent dataTarget) {
		Bundle b = new Bundle();
		for (int i = from; i < c.length; i++) {
			String key = c[i].substring(0, c[i].indexOf('='));
			String value = c[i].substring(c[i].indexOf('=') + 1);
			if (dataTarget != null && key.equals("data")) {
				dataTarget.setData(android.net.Uri.parse(value));
			} else if (value.equals("true") || value.equals("false")) {
				b.putBoolean(key, Boolean.parseBoolean(value));
			} else if (value.matches("-?\\d+")) {
				b.putInt(key, Integer.parseInt(value));
			} else {
				b.putString(key, value);
			}
		}
		return b;
	}

	private void broadcast(String[] c) {
		Intent i = new Intent(c[1]);
		Bundle b = values(c, 2, i);
		if (c[1].startsWith("com.twofortyfouram.locale.intent.action.")) {
			// with no values, the Locale host sends the bundle that the last edit screen returned
			i.putExtra(LOCALE_EXTRA_BUNDLE, c.length == 2 && lastResult != null ? lastResult.getBundleExtra(LOCALE_EXTRA_BUNDLE) : b);
		} else {
			i.putExtras(b);
		}
		if (c[1].equals(Intent.ACTION_BATTERY_CHANGED)) {
			app.sendStickyBroadcast(i);
			return;
		}
		BroadcastReceiver result = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				System.out.println("result " + getResultCode() + " " + getResultData());
			}
		};
		if (i.getData() == null) {
			app.sendOrderedBroadcast(i, null, result, null, 0, null, null);
		}
		// Robolectric matches no data in the manifest's filters: the package manager does
		for (ResolveInfo r : i.getData() != null ? app.getPackageManager().queryBroadcastReceivers(i, 0) : Collections.<ResolveInfo>emptyList()) {
			app.sendOrderedBroadcast(new Intent(i).setClassName(r.activityInfo.packageName, r.activityInfo.name), null, result, null, 0, null, null);
		}
	}

	/** Fires the next alarm due by pUntil (elapsed time), moving the clock to it; false if none. */
	private boolean fireNextAlarm(long pUntil) {
		ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm next = null;
		long nextAt = Long.MAX_VALUE;
		// Every alarm fires exactly at its trigger time; Android may defer and batch inexact
		// alarms, which this device never does.
		for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms()) {
			boolean elapsed = a.type == AlarmManager.ELAPSED_REALTIME || a.type == AlarmManager.ELAPSED_REALTIME_WAKEUP;
			long at = elapsed ? a.triggerAtTime : SystemClock.elapsedRealtime() + a.triggerAtTime - System.currentTimeMillis();
			if (at < nextAt) {
				next = a;
				nextAt = at;
			}
		}
		if (next == null || nextAt > pUntil) {
			if (pUntil == Long.MAX_VALUE) {
				System.out.println("no alarm set");
			}
			return false;
		}
		advance(Math.max(1, nextAt - SystemClock.elapsedRealtime())); // one set for now comes a moment later
		System.out.println("alarm: " + shadowOf(next.operation).getSavedIntent().getComponent().getShortClassName());
		am.fireAlarm(next);
		return true;
	}

	private void report(Sensor pSensor, float[] pValues) {
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(pSensor, pValues.clone()).build(), pSensor);
	}

	/** Lets the time pass, with an accelerometer reading every 200 ms. */
	private void advance(long pMillis) {
		// Readings arrive every 200 ms of device time whatever rate the listener registered with,
		// and they always repeat the last reading set by "sensor acc".
		while (pMillis > 0) {
			long step = Math.min(pMillis, 200);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
			pMillis -= step;
			report(accelerometer, acceleration);
		}
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	public Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** The view of the dialog on top, else of the top activity. */
	private View topWindow() {
		return dialog() != null ? dialog().getWindow().getDecorView() : top().getWindow().getDecorView();
	}

	public View find(String pId) {
		int id = app.getResources().getIdentifier(pId, "id", app.getPackageName());
		if (id == 0) {
			id = app.getResources().getIdentifier(pId, "id", "android");
		}
		View root = topWindow();
		View v = id != 0 ? root.findViewById(id) : root.findViewWithTag(pId);
		for (Notification n : notifications()) {
			if (v == null && n.contentView != null) {
				v = applyNotification(n).findViewById(id);
			}
		}
		if (v == null) {
			throw new IllegalArgumentException("no view " + pId);
		}
		return v;
	}

	private void tap(String pId) {
		find(pId).performClick();
	}

	private void drag(View pView, float pFrom, float pTo) {
		float y = pView.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		pView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pFrom, y, 0));
		pView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, pTo, y, 0));
		pView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, pTo, y, 0));
	}

	/** Clicks the row that shows pText in a list of the dialog on top, else of the spinner's list dropped down. */
	private void choose(String pText) {
		List<AdapterView<?>> lists = new ArrayList<>();
		ListPopupWindow drop = ShadowListPopupWindow.getLatestListPopupWindow();
		if (dialog() == null && drop != null && drop.isShowing()) {
			lists.add(drop.getListView());
		} else {
			collectLists(dialog().getWindow().getDecorView(), lists);
		}
		for (AdapterView<?> list : lists) {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, (ViewGroup) list);
				TextView label = findText(row, pText);
				if (label != null || pText.equals(String.valueOf(list.getAdapter().getItem(i)))) {
					if (list.getOnItemClickListener() != null) {
						list.performItemClick(row, i, list.getItemIdAtPosition(i));
					} else if (label != null && label.hasOnClickListeners()) {
						label.performClick();
					} else {
						row.performClick();
					}
					return;
				}
			}
		}
		throw new IllegalArgumentException("no row " + pText);
	}

	private static void collectLists(View v, List<AdapterView<?>> out) {
		if (v instanceof AdapterView && !(v instanceof Spinner)) {
			out.add((AdapterView<?>) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collectLists(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	private static TextView findText(View v, String pText) {
		if (v instanceof TextView && pText.equals(((TextView) v).getText().toString())) {
			return (TextView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = findText(((ViewGroup) v).getChildAt(i), pText);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	private void menu(String pTitle) {
		Activity a = top();
		// A new menu is built, and onCreateOptionsMenu is called, on every "menu" command. Android
		// creates an activity's options menu once and only prepares it again before showing it.
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (pTitle.equals(String.valueOf(item.getTitle()))) {
				a.onOptionsItemSelected(item);
				return;
			}
		}
		throw new IllegalArgumentException("no menu item " + pTitle);
	}

	private void open(Intent pIntent, Activity pParent, int pRequestCode) throws Exception {
		// Launch modes and intent flags are not looked at: every start pushes a new instance on
		// top of the stack.
		Class<? extends Activity> cls = Class.forName(pIntent.getComponent().getClassName()).asSubclass(Activity.class);
		if (top() != null) {
			stack.get(stack.size() - 1).controller.pause();
		}
		Task t = new Task();
		t.parent = pParent;
		t.requestCode = pRequestCode;
		stack.add(t);
		t.controller = Robolectric.buildActivity(cls, pIntent).setup();
		// only the launcher's activity roots a task; the others go back to the one below
		shadowOf(t.controller.get()).setIsTaskRoot(stack.size() == 1);
	}

	/** Does what Android does after a command, until nothing more happens. */
	private void settle() throws Exception {
		int quiet = 0;
		// Work is followed for at most 400 rounds, ending after eight quiet rounds 25 ms apart. A
		// background thread that finishes later is noticed only at the next command, whereas a
		// phone keeps running its looper the whole time.
		for (int round = 0; round < 400 && quiet < 8; round++) {
			boolean busy = false;
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent svc = shadowApp.getNextStartedService(); svc != null; svc = shadowApp.getNextStartedService()) {
				startService(svc);
				busy = true;
			}
			for (Intent svc = shadowApp.getNextStoppedService(); svc != null; svc = shadowApp.getNextStoppedService()) {
				stopService(svc.getComponent().getClassName());
				busy = true;
			}
			for (String name : new ArrayList<>(services.keySet())) {
				if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
					stopService(name);
					busy = true;
				}
			}
			for (ShadowActivity.IntentForResult a = shadowApp.getNextStartedActivityForResult(); a != null; a = shadowApp.getNextStartedActivityForResult()) {
				shadowApp.getNextStartedActivity();
				startActivity(a.intent, a.requestCode);
				busy = true;
			}
			while (top() != null && top().isFinishing()) {
				finishTop();
				busy = true;
			}
			if (busy) {
				quiet = 0;
			} else {
				quiet++;
				Thread.sleep(25);
			}
		}
	}

	private void startService(Intent pIntent) throws Exception {
		String name = pIntent.getComponent().getClassName();
		ServiceController<? extends Service> c = services.get(name);
		if (c == null) {
			c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), pIntent).create();
			services.put(name, c);
		}
		// Start ids count across all services here, and flags are always 0; Android numbers the
		// starts of each service separately.
		c.get().onStartCommand(pIntent, 0, ++startId);
	}

	private void stopService(String pName) {
		ServiceController<? extends Service> c = services.remove(pName);
		if (c != null) {
			c.destroy();
		}
	}

	private void startActivity(Intent pIntent, int pRequestCode) throws Exception {
		if (DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(pIntent.getAction())) {
			adminRequested = pIntent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
		}
		ResolveInfo ri = app.getPackageManager().resolveActivity(pIntent, 0);
		if (ri != null && app.getPackageName().equals(ri.activityInfo.packageName)) {
			Intent explicit = new Intent(pIntent).setClassName(app, ri.activityInfo.name);
			open(explicit, pRequestCode >= 0 ? top() : null, pRequestCode);
		} else {
			// Activities of other apps never open: the intent is only recorded and printed. No
			// store page or device-admin screen appears, and a requested admin becomes active only
			// through the "grant" command.
			openedOutside.add(pIntent);
			System.out.println("device opens: " + pIntent + (pIntent.getExtras() != null ? " " + bundleText(pIntent.getExtras()) : ""));
		}
	}

	private void finishTop() {
		Task t = stack.remove(stack.size() - 1);
		Activity a = t.controller.get();
		ShadowActivity sa = shadowOf(a);
		t.controller.pause().stop().destroy();
		// The result goes back only if the caller is now the top activity; Android hands it to the
		// caller when that activity next resumes.
		if (t.parent != null && stack.size() > 0 && top() == t.parent) {
			shadowOf(t.parent).callOnActivityResult(t.requestCode, sa.getResultCode(), sa.getResultIntent());
		} else if (t.external) {
			lastResult = sa.getResultIntent();
			System.out.println("result of " + a.getClass().getSimpleName() + ": " + sa.getResultCode()
					+ (sa.getResultIntent() != null && sa.getResultIntent().getExtras() != null ? " " + bundleText(sa.getResultIntent().getExtras()) : ""));
		}
		if (top() != null) {
			stack.get(stack.size() - 1).controller.resume();
		}
	}

	private static String bundleText(Bundle b) {
		StringBuilder sb = new StringBuilder("{");
		for (String key : new java.util.TreeSet<>(b.keySet())) {
			Object v = b.get(key);
			sb.append(sb.length() > 1 ? ", " : "").append(key).append('=').append(v instanceof Bundle ? bundleText((Bundle) v) : v);
		}
		return sb.append('}').toString();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The notification's own view, whose clicks send their pending intents as the shade does. */
	private View applyNotification(Notification n) {
		try {
			Class<?> handlerType = Class.forName("android.widget.RemoteViews$InteractionHandler");
			Object handler = Proxy.newProxyInstance(handlerType.getClassLoader(), new Class<?>[] { handlerType },
					(proxy, method, args) -> {
						((PendingIntent) args[1]).send();
						return true;
					});
			return (View) RemoteViews.class.getMethod("apply", Context.class, ViewGroup.class, handlerType)
					.invoke(n.contentView, app, new FrameLayout(app), handler);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private void show() {
		List<String> lines = new ArrayList<>();
		Activity a = top();
		if (dialog() != null) {
			lines.add("dialog:");
			texts(dialog().getWindow().getDecorView(), lines, "  ");
		} else if (a instanceof PreferenceActivity) {
			lines.add("activity " + a.getClass().getSimpleName() + ":");
			for (int i = 0; i < ((PreferenceActivity) a).getPreferenceScreen().getPreferenceCount(); i++) {
				Preference p = ((PreferenceActivity) a).getPreferenceScreen().getPreference(i);
				lines.add("  " + p.getKey() + ": " + p.getTitle() + " | " + p.getSummary() + (p.isEnabled() ? "" : " (disabled)"));
			}
		} else if (a != null) {
			lines.add("activity " + a.getClass().getSimpleName() + ":");
			texts(a.getWindow().getDecorView(), lines, "  ");
			if (a.getWindow().getAttributes().screenBrightness >= 0) {
				lines.add("  window brightness " + a.getWindow().getAttributes().screenBrightness);
			}
		}
		lines.add("service: " + ScreeblBackgroundService.getRunningState());
		for (Notification n : notifications()) {
			lines.add("notification icon " + app.getResources().getResourceEntryName(n.icon) + ":");
			if (n.contentView != null) {
				texts(applyNotification(n), lines, "  ");
			} else {
				lines.add("  " + n);
			}
		}
		PowerManager.WakeLock w = ShadowPowerManager.getLatestWakeLock();
		if (w != null) {
			lines.add("wake lock " + shadowOf(w).getTag() + (w.isHeld() ? " held" : " released"));
		}
		lines.add("screen timeout " + Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1)
				+ ", brightness mode " + Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
		lines.add("last toast: " + ShadowToast.getTextOfLatestToast());
		for (String l : lines) {
			System.out.println(l);
		}
	}

	private static void texts(View v, List<String> out, String indent) {
		if (v.getVisibility() == View.GONE) {
			return;
		}
		if (v instanceof Spinner) {
			out.add(indent + "[" + ((Spinner) v).getSelectedItem() + "]");
		} else if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) v;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				out.add(indent + "row " + list.getAdapter().getItem(i) + ":");
				texts(list.getAdapter().getView(i, null, (ViewGroup) list), out, indent + "  ");
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out, indent);
			}
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			String check = v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") : "";
			out.add(indent + check + ((TextView) v).getText() + (v.isEnabled() ? "" : " (disabled)"));
		} else if (v instanceof CompoundButton) {
			out.add(indent + (((CompoundButton) v).isChecked() ? "[x]" : "[ ]") + (v.getTag() != null ? " " + v.getTag() : ""));
		} else if (v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate()) {
			out.add(indent + "progress " + ((ProgressBar) v).getProgress() + "/" + ((ProgressBar) v).getMax());
		} else if (v.getClass().getName().endsWith("RangeBar")) {
			com.galrilor.screebl.prefs.RangeBar rb = (com.galrilor.screebl.prefs.RangeBar) v;
			out.add(indent + "range " + rb.getLowerBoundValue() + " to " + rb.getUpperBoundValue() + ", sensor " + rb.getSensorValue());
		}
	}
}
