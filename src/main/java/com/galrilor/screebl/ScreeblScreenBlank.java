/*
 * Keeps the display dark while the proximity sensor reads near. It ends when the sensor clears
 * with the device upright, when the screen turns on, or when a timeout from preferences expires.
 * onCreate pauses the background service, saves and overrides the brightness mode and screen-off
 * timeout, registers sensor and screen-state listeners, and queues a message that takes a partial
 * wake lock. Sensor events post delayed messages to one Handler. Every exit path funnels into
 * MESSAGE_PREPARE_TO_DESTROY, which resumes the service, restores the saved settings, releases
 * listeners and the wake lock, and finishes.
 */
package com.galrilor.screebl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

/**
 * Blanks the screen until the proximity sensor clears or the screen is
 * turned on
 * 
 */
public class ScreeblScreenBlank extends Activity implements SensorEventListener {

	protected static final int MESSAGE_SCREEN_TIMEOUT = 1;
	protected static final int MESSAGE_MOVEMENT_DETECTED = 2;
	protected static final int MESSAGE_START_WAKELOCK = 3;
	protected static final int MESSAGE_PREPARE_TO_DESTROY = 4;

	private static final String SCREEN_BLANK_WAKELOCK_TAG = "com.galrilor.screebl.screenblank.wakelock";

	private SharedPreferences preferences;

	private SensorManager sensorManager = null;
	private PowerManager powerManager = null;

	/**
	 * Sensor, receiver and timer work is serialized through this handler on the main thread, where
	 * the activity constructs it.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == MESSAGE_SCREEN_TIMEOUT) {
				// Teardown is queued rather than run inline, so it happens after any messages
				// already pending.
				handler.sendEmptyMessage(MESSAGE_PREPARE_TO_DESTROY);
			}

			else if (msg.what == MESSAGE_MOVEMENT_DETECTED) {
				if (!isRightSideUp()) {
					Log.d("SCREEBL", "  $$$$ motion detected, but not right-side up. IGNORING.");
					// Records that proximity cleared while the device was not upright. The
					// accelerometer branch of onSensorChanged then posts a fresh check once the
					// device reads upright.
					setClose(true); // lets the accelerometer retrigger this
									// check once the device is right-side up
					return false;
				}
				Log.d("SCREEBL", "  $$$$ removing lock screen, attempting to turn screen on.");

				/**
				 * if we still have the wake-look (should be unless bizarre
				 * circumstances), release
				 */
				if (wakeLock != null && wakeLock.isHeld()) {
					wakeLock.release();
				}

				// ACQUIRE_CAUSES_WAKEUP makes the full wake lock turn the screen on.
				// ON_AFTER_RELEASE keeps the screen from switching straight back off when teardown
				// releases the lock.
				wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
						| PowerManager.ON_AFTER_RELEASE, SCREEN_BLANK_WAKELOCK_TAG);
				wakeLock.acquire();
				handler.sendEmptyMessage(MESSAGE_PREPARE_TO_DESTROY);
			}

			else if (msg.what == MESSAGE_START_WAKELOCK) {
				wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
						SCREEN_BLANK_WAKELOCK_TAG);

				// The timeout in milliseconds comes from a string preference, and a non-numeric
				// value makes parseLong throw NumberFormatException. Example: a stored "30000" is
				// raised to 60000, so the blank lasts at least a minute before
				// MESSAGE_SCREEN_TIMEOUT ends it.
				long wakeLockTimeout = Long.parseLong(getPreferences().getString(
						"prefs_auto_pocket", "60000"));
				/*
				 * don't allow a timeout below 60s
				 */
				if (wakeLockTimeout < 60000L) {
					Log.e("SCREEBL",
							"Auto-blanking in pocket enabled, but somehow timeout set to less than 60s: "
									+ wakeLockTimeout);
					wakeLockTimeout = 60000L;
				}

				/**
				 * We don't want to retain the wakelock forever
				 */
				wakeLock.acquire();
				handler.sendEmptyMessageDelayed(MESSAGE_SCREEN_TIMEOUT, wakeLockTimeout);

			}

			else if (msg.what == MESSAGE_PREPARE_TO_DESTROY) {
				Log.d("SCREEBL", " $$$$$ Destroying screen blank activity");
				ScreeblBackgroundService.setScreenTurnedOffByAutoPocket(false);

				// Resumes the background service that onCreate paused.
				Intent i = new Intent(ScreeblBackgroundService.ACTION_RESUME_BACKGROUND_SERVICE,
						ScreeblBackgroundService.BOGUS_URI, ScreeblScreenBlank.this, ScreeblBackgroundService.class);
				startService(i);

				// Restore the user's admittedly lame screen brightness
				// settings
				android.provider.Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, oldMode);
				android.provider.Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, oldTimeout);

				// nuke stuff
				if (sensorManager != null) {
					sensorManager.unregisterListener(ScreeblScreenBlank.this);
				}
				if (powerManager != null) {
					// Reports user activity so the system's idle timer restarts from now.
					powerManager.userActivity(SystemClock.uptimeMillis(), false);
				}

				// Cancels the pending timeout so it cannot trigger a second teardown after finish.
				handler.removeMessages(MESSAGE_SCREEN_TIMEOUT);
				if (screenReceiver != null) {
					// Swallows the exception unregisterReceiver throws if this path runs a second
					// time, for example when a screen-on broadcast and a movement check both queue
					// it.
					try {
						unregisterReceiver(screenReceiver);
					} catch (Throwable t) {
					}
				}
				if (wakeLock != null && wakeLock.isHeld()) {
					wakeLock.release();
				}
				finish();
			}
			return false;
		}
	});

	/**
	 * Fallbacks restored on teardown if reading the current settings fails: manual brightness and
	 * a 15000 ms screen-off timeout.
	 */
	private int oldMode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
	private int oldTimeout = 15000;

	private BroadcastReceiver screenReceiver = null;

	private PowerManager.WakeLock wakeLock = null;

	private boolean rightSideUp = false;
	/**
	 * Set only by the movement handler when proximity cleared while the device was not upright;
	 * read by the accelerometer branch.
	 */
	private boolean closeProximity = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.blank);

		powerManager = (PowerManager) getSystemService(POWER_SERVICE);

		// Queued, so the wake lock is taken after onCreate returns, on the same handler that later
		// releases it.
		handler.sendEmptyMessage(MESSAGE_START_WAKELOCK);

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		Sensor proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		Sensor accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
		sensorManager.registerListener(this, accelSensor, SensorManager.SENSOR_DELAY_NORMAL);

		Intent i = new Intent(ScreeblBackgroundService.ACTION_PAUSE_BACKGROUND_SERVICE,
				ScreeblBackgroundService.BOGUS_URI, ScreeblScreenBlank.this, ScreeblBackgroundService.class);
		startService(i);

		// Read before overwriting so teardown can restore them; on failure the field defaults
		// remain.
		try {
			oldMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
			oldTimeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
		} catch (Throwable t) {

		}

		// Change the user's settings to 0 brightness and instant timeout, but
		// remember what they were.

		android.provider.Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		// A 0 ms screen-off timeout plus window brightness 0 keep the display as dark as the
		// settings allow while this activity is in front.
		android.provider.Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = 0f;
		getWindow().setAttributes(lp);

		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		screenReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Any broadcast other than screen-off here is screen-on, meaning the device was
				// woken, so blanking ends.
				if (!intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					ScreeblBackgroundService.setScreenTurnedOffByAutoPocket(false);
					handler.sendEmptyMessage(MESSAGE_PREPARE_TO_DESTROY);
				}
			}
		};
		registerReceiver(screenReceiver, filter);
	}

	private SharedPreferences getPreferences() {
		if (preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}
		return preferences;
	}

	@Override
	protected void onPause() {
		// Passing 0 for both animations makes the blank appear and disappear without a transition.
		overridePendingTransition(0, 0);
		super.onPause();
	}

	@Override
	protected void onResume() {
		overridePendingTransition(0, 0);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Destroyed by the system, not by MESSAGE_PREPARE_TO_DESTROY (which finishes) nor for a
		// relaunch: undo what onCreate did.
		if (!isFinishing() && !isChangingConfigurations()) {
			// dispatchMessage runs the teardown synchronously; a queued message would only arrive
			// after the activity is gone.
			handler.dispatchMessage(handler.obtainMessage(MESSAGE_PREPARE_TO_DESTROY));
		}
		super.onDestroy();
	}

	/**
	 * Back is ignored, so the blank ends only through the handler's teardown.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	public void onSensorChanged(SensorEvent event) {
		// Holds the reading for proximity events; accelerometer events use values[1] below
		// instead.
		float proximityDistance = event.values[0];

		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {

			// A reading of 0.8 or more counts as cleared. Each such event cancels and reposts the
			// check, so it fires only 500 ms after the last far reading. A near reading cancels
			// the check outright.
			if (proximityDistance >= 0.8f) {
				handler.removeMessages(MESSAGE_MOVEMENT_DETECTED);
				handler.sendEmptyMessageDelayed(MESSAGE_MOVEMENT_DETECTED, 500L);
			}

			// something is close again: cancel the pending movement check
			else {
				handler.removeMessages(MESSAGE_MOVEMENT_DETECTED);
			}
		}

		else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// values[1] is acceleration along the device's y axis in m/s². Above -4 counts as
			// upright: flat (about 0) or held upright (about +9.8) qualifies, while upside down
			// (about -9.8) does not.
			if (event.values[1] > -4) {
				setRightSideUp(true);
				if (isClose()) {
					// Retries a movement check the handler deferred because the device was upside
					// down.
					handler.sendEmptyMessageDelayed(MESSAGE_MOVEMENT_DETECTED, 500L);
				}
			} else {
				setRightSideUp(false);
			}
		}
	}

	
	/**
	 * Synchronized accessors for the two flags shared between sensor callbacks and handler
	 * messages.
	 */
	public synchronized void setRightSideUp(boolean up) {
		this.rightSideUp = up;
	}

	public synchronized boolean isRightSideUp() {
		return rightSideUp;
	}

	public synchronized void setClose(boolean close) {
		this.closeProximity = close;
	}

	public synchronized boolean isClose() {
		return closeProximity;
	}

	/**
	 * This override and the ones below consume touch, key, trackball, generic motion and search
	 * input, so nothing reaches the UI while the screen is blanked.
	 */
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}

	@Override
	public void onUserInteraction() {

	}

	@Override
	public boolean onSearchRequested() {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		return true;
	}

}
