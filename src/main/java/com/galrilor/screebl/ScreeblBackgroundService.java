/*
 * Keeps the screen awake while the device is held within a user-set tilt range, and lets it sleep
 * when the device is put down, pocketed, left still, docked or charging. Accelerometer and
 * proximity readings arrive in onSensorChanged. Every checkFreq milliseconds,
 * onAccelerometerChanged stores a rotation matrix in static fields; while the state is ON,
 * processOrientation then acquires or releases a wake lock and refreshes the ongoing notification.
 * Commands arrive as intent actions through onStartCommand, sent by alarms, by the receivers
 * registered in onCreate and by the notification's lock button. Running state, range, lock
 * countdown and check frequency are static, each guarded by its own lock object, and preferences
 * are mirrored into the pref fields by onSharedPreferenceChanged.
 */
package com.galrilor.screebl;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.galrilor.screebl.locale.EditConditionActivity;
import com.galrilor.screebl.prefs.AppSelectPreference;
import com.galrilor.util.PlaylistId;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ScreeblBackgroundService extends Service implements SensorEventListener, SharedPreferences.OnSharedPreferenceChangeListener {
	public static final String ACTION_LOCK = "com.galrilor.screebl.lock";
	/**
	 * Each action string below is matched by one branch in onStartCommand; any other action is
	 * ignored and the service stays sticky.
	 */
	public static final String ACTION_LOCK_TICK = "com.galrilor.screebl.lockTickl";
	/**
	 * Long extra on ACTION_LOCK giving how many 10-unit steps to add to the lock time; the
	 * notification button always sends 1.
	 */
	public static final String ACTION_LOCK_EXTRA_LENGTH = ACTION_LOCK + "_extra.length";
	public static final String ACTION_PING = "com.galrilor.screebl.ping";
	public static final String ACTION_PRIME = "com.galrilor.screebl.prime";
	public static final String ACTION_EXPIRE = "com.galrilor.screebl.expire";
	public static final String ACTION_START_BACKGROUND_SERVICE = "com.galrilor.screebl.startBackgroundService";
	public static final String ACTION_STOP_BACKGROUND_SERVICE = "com.galrilor.screebl.stopBackgroundService";
	public static final String ACTION_RESUME_BACKGROUND_SERVICE = "com.galrilor.screebl.resumeBackgroundService";
	public static final String ACTION_PAUSE_BACKGROUND_SERVICE = "com.galrilor.screebl.pauseBackgroundService";
	public static final String ACTION_START_MONITOR_SERVICE = "com.galrilor.screebl.startMonitoringService";
	public static final String ACTION_STOP_MONITOR_SERVICE = "com.galrilor.screebl.stopMonitoringService";
	public static final String ACTION_CHECK_FOR_NEW_VIDEO = "com.galrilor.screebl.checkForNewVideo";
	/**
	 * Milliseconds between full orientation evaluations; checkFreq starts here and is replaced
	 * from the "prefs_orientation_check_frequency" preference via setCheckFreq.
	 */
	private static final long CHECK_FREQ_DEFAULT = 3000;
	private static long checkFreq = CHECK_FREQ_DEFAULT;
	private static final Object checkFreqLock = new Object();
	/**
	 * Distinct request codes keep the ping, lock and video PendingIntents apart, so cancelling one
	 * alarm never cancels another.
	 */
	private static final int ALARM_PING = 100;
	private static final int ALARM_LOCK = 200;
	private static final int ALARM_VIDCHECK = 300;
	/**
	 * Each firing of the lock alarm lowers the lock time by one unit, so a lock of 10 units lasts
	 * ten 60000 ms periods.
	 */
	private static final long LOCK_ALARM_PERIOD = 60 * 1000;
	/**
	 * Display rotation (0 to 3) from the last evaluation; it is written together with matrix under
	 * updateLock, and getRotation uses it to choose the axis remap.
	 */
	private static double rotation;
	/**
	 * Data URI attached to the pause and resume intents that the dock and power receivers send
	 * back to this service.
	 */
	public static final Uri BOGUS_URI = Uri.parse("http://bogus.com");
	/**
	 * Message codes handled by the handler callback below: a deferred pause after pocket blanking,
	 * and a deferred screen wake-up.
	 */
	public static final int MESSAGE_DELAYED_PAUSE = 1;
	public static final int MESSAGE_TURN_SCREEN_ON = 2;
	/**
	 * Requery broadcast naming EditConditionActivity; setInRange sends it repeatedly after each
	 * range change when the locale condition preference is on.
	 */
	private static final Intent LOCALE_REQUEST_REQUERY = new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY");
	static {
		LOCALE_REQUEST_REQUERY.putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", EditConditionActivity.class.getName());
	}
	/**
	 * Listeners are called from setRunningState and once at registration; the list is synchronized
	 * because registration can come from other threads.
	 */
	private static List<RunningStateListener> runningStateListeners = Collections.synchronizedList(new ArrayList<ScreeblBackgroundService.RunningStateListener>());
	private static boolean screenBlanked = false;
	private static Object screenBlankLock = new Object();
	private static ScreeblConfigProvider configProvider = null;
	private static Object configProviderLock = new Object();
	public static final long STATUS_CHECK_FREQ_DEF = AlarmManager.INTERVAL_DAY;
	private static Object updateLock = new Object();
	/**
	 * Rotation matrix from the last evaluation, shared with the static getRotation and always
	 * copied under updateLock.
	 */
	private static float[] matrix = new float[9];
	public enum RunningState { OFF, ON, PAUSED };	
	/**
	 * Creates the provider on first use under configProviderLock, so concurrent callers receive
	 * the same instance.
	 */
	public static ScreeblConfigProvider getConfigProvider() {
		synchronized(configProviderLock) {
			if (configProvider == null) {
				configProvider = ScreeblConfigProvider.createConfigProvider();
			}
			return configProvider;
		}
	}	
	/**
	 * Replaces the shared provider; later getConfigProvider calls return this one instead of
	 * creating a new one.
	 */
	public static void setConfigProvider(ScreeblConfigProvider provider) {
		synchronized(configProviderLock) {
			configProvider = provider;
		}
	}	
	private static RunningState runningState = RunningState.OFF;
	private static Object runningStateLock = new Object();
	public static RunningState getRunningState() {
		synchronized(runningStateLock) {
			return runningState;
		}
	}
	/**
	 * Only a real change is persisted and announced; listeners run on the caller's thread while
	 * runningStateLock is held, which is reentrant, so they may call getRunningState.
	 */
	public void setRunningState(RunningState r) {
		synchronized(runningStateLock) {
			if (runningState != r) {
				SharedPreferences prefs = getPreferences();
				// Stored as the enum name, for example "PAUSED"; commit writes synchronously
				// before the in-memory value changes.
				prefs.edit().putString("com.galrilor.screebl.runningState", r.name()).commit();
				runningState = r;
				if (runningStateListeners.size() > 0) {
					for(RunningStateListener l : runningStateListeners) {
						l.runningStateChanged(r);
					}
				}
			}
		}
	}
	@Override
	public void onCreate() {
	    // Saves the system screen timeout (30000 ms if unset) so onDestroy can restore it after
	    // this service has overwritten it with the preference value.
	    origScreenTimeout = Settings.System.getInt(this.getContentResolver(), 
	                Settings.System.SCREEN_OFF_TIMEOUT, 30000);
		notifMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		mDeviceAdminReceiver = new ComponentName(this, ScreeblDeviceAdminReceiver.class);
		SharedPreferences prefs = getPreferences();
		// The listener is registered before upgradePrefs runs, so the upgrade's committed write
		// flows back through onSharedPreferenceChanged and updates checkFreq.
		prefs.registerOnSharedPreferenceChangeListener(this);
		// Loads every pref field by replaying the change handler; proximity registration is
		// skipped at this point because no sensor has been fetched yet.
		readAllPrefs();
		upgradePrefs();
		checkIfExpired();
		
		// set up sounds
		loadSounds();
		
		//////////////////////////////////////////////////////////
		// S-View cover open/close detection
		IntentFilter coverFilter = new IntentFilter("com.samsung.cover.OPEN");
		// Tracks the cover's open state from the "coverOpen" extra; a missing extras bundle
		// throws, and the error is only logged, leaving the previous value in place.
		sViewOpenReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
		        try {
                    Bundle extras = intent.getExtras();
                    setSViewOpen(extras.getBoolean("coverOpen"));
		        } catch (Throwable t) {
		            Log.d("SCREEBL", "Error detecting S-View Cover Status.", t);
		        }
			}
		};
		registerReceiver(sViewOpenReceiver, coverFilter);
		//////////////////////////////////////////////////////////
		
		//////////////////////////////////////////////////////////
		// Pocket Mode based on proximity sensor
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
		// Screen off normally pauses at once. When pocket mode has blanked the screen, the pause
		// is deferred by prefAutoPocket ms so that a far proximity reading can wake the screen
		// first; screen on cancels that pending pause.
		screenReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				    // Example: with prefAutoPocket at 5000, a pocket-blanked screen pauses the
				    // service 5 s later unless a screen-on broadcast removes the message first.
				    if (prefAutoPocket > 0 && isScreenTurnedOffByAutoPocket()) {
				        // don't pause if we're "blanking" the screen
		                handler.sendEmptyMessageDelayed(MESSAGE_DELAYED_PAUSE, prefAutoPocket);
				    } else {
				        handlePauseIntent();
				    }
				} else {
				    // Reapplies the preferred timeout on every screen-on, since the system setting
				    // may have changed while the screen was off.
				    Settings.System.putInt(getContentResolver(), 
				            Settings.System.SCREEN_OFF_TIMEOUT, getScreenTimeout());
				    handler.removeMessages(MESSAGE_DELAYED_PAUSE);
				    handleResumeIntent();
				}
			}
		};
		registerReceiver(screenReceiver, filter);
		//////////////////////////////////////////////////////////
		//////////////////////////////////////////////////////////
        // Docked or on Power Mode
        IntentFilter powerFilter = new IntentFilter(Intent.ACTION_DOCK_EVENT);
        powerFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        powerFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // Pauses or resumes the service through its own intents when dock or charger state
        // changes, following the dock and plug preferences.
        powerReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_DOCK_EVENT)) {
                    // -1 marks a missing dock extra, and such events are ignored.
                    int dockState = intent.getExtras().getInt(Intent.EXTRA_DOCK_STATE, -1);
                    if (dockState != -1) {
                        boolean disableIfDocked = isDisabledIfDocked();
                        // Car and all desk dock types count only when the dock preference is set,
                        // and a pause is sent only while the state is ON.
                        if ((dockState == Intent.EXTRA_DOCK_STATE_CAR || 
                                dockState == Intent.EXTRA_DOCK_STATE_DESK || 
                                dockState == Intent.EXTRA_DOCK_STATE_LE_DESK || 
                                dockState == Intent.EXTRA_DOCK_STATE_HE_DESK)
                                && disableIfDocked) {
                            if (getRunningState() == RunningState.ON) {
                                Log.d("SCREEBL", "Screebl detected DEVICE DOCK (" + dockState + ").  Disabling Screebl.");
                                Intent i = new Intent(ScreeblBackgroundService.ACTION_PAUSE_BACKGROUND_SERVICE, BOGUS_URI, ScreeblBackgroundService.this, ScreeblBackgroundService.class);
                                startService(i);
                            }
                        } else if (dockState == Intent.EXTRA_DOCK_STATE_UNDOCKED) {
                            if (getRunningState() == RunningState.PAUSED) {
                                Log.d("SCREEBL", "Screebl detected DEVICE UN-DOCK (" + dockState + ")");
                                Intent i = new Intent(ScreeblBackgroundService.ACTION_RESUME_BACKGROUND_SERVICE, BOGUS_URI, ScreeblBackgroundService.this, ScreeblBackgroundService.class);
                                startService(i);
                            }
                        }
                    }
                } else if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
                    // Connecting power sends a pause whenever the preference is set, without
                    // checking the current running state.
                    boolean disableIfConnectedToPower = isDisabledIfConnectedToPower();
                    if (disableIfConnectedToPower) {
                        Log.d("SCREEBL", "Screebl detected POWER_CONNECTED.  Pausing Screebl...");
                        Intent i = new Intent(ScreeblBackgroundService.ACTION_PAUSE_BACKGROUND_SERVICE, BOGUS_URI, ScreeblBackgroundService.this, ScreeblBackgroundService.class);
                        startService(i);
                    }
                } else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
                    // Disconnecting power resumes only from PAUSED; it does not check the plug
                    // preference.
                    if (getRunningState() == RunningState.PAUSED) {
                        Log.d("SCREEBL", "Screebl detected POWER DIS-CONNECTED.  Resuming Screebl...");
                        Intent i = new Intent(ScreeblBackgroundService.ACTION_RESUME_BACKGROUND_SERVICE, BOGUS_URI, ScreeblBackgroundService.this, ScreeblBackgroundService.class);
                        startService(i);
                    }
                }
            }
		    
		};
		registerReceiver(powerReceiver, powerFilter);
		//////////////////////////////////////////////////////////
        updateSystemScreenTimeoutFromPrefs();   
        
        // Device admin rights let turnOffScreen call lockNow; activation is requested only at the
        // PURCHASED license level and only when it is not already active.
        if (configProvider != null && configProvider.getLicenseLevel(this) == ScreeblConfigProvider.LicenseLevel.PURCHASED) {
            if (!isActiveAdmin()) {
                ScreeblUtility.activateDeviceAdmin(this, mDeviceAdminReceiver);
            }
        }
        
        // flurry session
        ScreeblUtility.startFlurrySession(this, configProvider);
	}
	
	/**
	 * Runs the settings migration once: any marker other than "3.0.0", including the default
	 * "0.0.0", resets the orientation frequency to "3000" ms and writes the marker.
	 */
	private void upgradePrefs() {
	    SharedPreferences prefs = getPreferences();
	    String vUpgrade = prefs.getString("upgradedPrefs", "0.0.0");
	    if (vUpgrade != null) {
	        if (!vUpgrade.equals("3.0.0")) {
	            SharedPreferences.Editor e = prefs.edit();
	            e.putString("prefs_orientation_check_frequency", "3000");
	            e.putString("upgradedPrefs", "3.0.0");
	            e.commit();
	        }
	    }
	}
	
    private boolean isActiveAdmin() {
        return mDPM.isAdminActive(mDeviceAdminReceiver);
    }

    /**
     * Each call loads one preference into its field and runs that key's side effects, such as
     * writing the system timeout for "prefs_timeout" and restarting the keep-alive alarm for
     * "prefs_ping".
     */
    private void readAllPrefs() {
		SharedPreferences prefs = getPreferences();
		onSharedPreferenceChanged(prefs, "status.checkFreq");
		onSharedPreferenceChanged(prefs, "status.lastCheckTime");
		onSharedPreferenceChanged(prefs, "prefs_enable_sound_notif");
		onSharedPreferenceChanged(prefs, "prefs_enable_toast_notif");
		onSharedPreferenceChanged(prefs, "prefs_landscape_upper_bound_value");
		onSharedPreferenceChanged(prefs, "prefs_landscape_lower_bound_value");
		onSharedPreferenceChanged(prefs, "prefs_wake_level");
		onSharedPreferenceChanged(prefs, "prefs_timeout");
		onSharedPreferenceChanged(prefs, "prefs_disable_when_docked");
		onSharedPreferenceChanged(prefs, "prefs_disable_when_plugged_in");
		onSharedPreferenceChanged(prefs, "prefs_use_proximity");
		onSharedPreferenceChanged(prefs, "prefs_proximity_in_landscape");
		onSharedPreferenceChanged(prefs, "prefs_auto_pocket");
		onSharedPreferenceChanged(prefs, "prefs_auto_pocket_unlock_delay");
		onSharedPreferenceChanged(prefs, "prefs_user_activity");
		onSharedPreferenceChanged(prefs, "prefs_enable_locale_condition");
		onSharedPreferenceChanged(prefs, "prefs_orientation_check_frequency");
		onSharedPreferenceChanged(prefs, "prefs_video_check");
		onSharedPreferenceChanged(prefs, "prefs_notif_color");
		onSharedPreferenceChanged(prefs, "prefs_enable_notif");
		onSharedPreferenceChanged(prefs, "prefs_ping");
		onSharedPreferenceChanged(prefs, "prefs_app_exceptions");
		onSharedPreferenceChanged(prefs, "prefs_stillness_timeout");
		onSharedPreferenceChanged(prefs, "prefs_stillness_threshold");
	}
	
    /**
     * Compares the stored "expiredVersion" (default 0, written by handleExpireIntent) with the
     * installed versionCode; at or below it, shows a dialog whose button stops the service and
     * opens a store search.
     */
    private void checkIfExpired() {
        Long expiredVersion = getPreferences().getLong("expiredVersion", 0);
        try {
            if (expiredVersion >= getPackageManager().getPackageInfo(getPackageName(), 0).versionCode) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("This version of " + getResources().getString(R.string.app_name) + 
                        " has expired, and the beta is over.  " +
                        "Thanks for your participation in the beta program.  " +
                		"The code base has been migrated over to Screebl Pro, " +
                		"so please uninstall the beta and install Screebl Pro!")
                	   .setPositiveButton("Get Pro!", new DialogInterface.OnClickListener() {
                	       public void onClick(DialogInterface dialog, int id) {
                	            ScreeblBackgroundService.this.stopSelf();
                	            dialog.cancel();
                	            Intent lUpgradeIntent = new Intent(android.content.Intent.ACTION_VIEW);
                	            lUpgradeIntent.setData(Uri.parse("market://search?q=pname:com.galrilor.screebl.full"));
                	            lUpgradeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                	            startActivity(lUpgradeIntent);
                	       }
                	   });                
                AlertDialog expiredDialog = builder.create();
                // A service has no activity window, so the dialog uses a system alert window type;
                // any failure to show it falls into the catch below and is only logged.
                expiredDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                expiredDialog.show();
            }
        } catch (Throwable t) {
            Log.v("SCREEBL", "Error checking for expired version", t);
        }
    }
    /**
     * Sound IDs returned by SoundPool.load; updateRangeNotification plays soundOn on entering
     * range and soundOff once on leaving it.
     */
    int soundOn, soundOff;
    SoundPool soundPool;
	private void loadSounds() {
	    // Pool of one stream on the notification stream, so a new sound stops the one still
	    // playing.
	    soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
	    try {
	        AssetFileDescriptor onAfd = getAssets().openFd("on.wav");
	        AssetFileDescriptor offAfd = getAssets().openFd("off.wav");
	        // Assets are read through their file descriptor with offset and length, because an
	        // asset may be a slice of a larger file; on failure both IDs stay 0.
	        soundOn = soundPool.load(onAfd.getFileDescriptor(), onAfd.getStartOffset(), onAfd.getLength(), 1);
	        soundOff = soundPool.load(offAfd.getFileDescriptor(), offAfd.getStartOffset(), offAfd.getLength(), 1);
	    } catch (Throwable t) {
	        Log.e("SCREEBL", "Error setting up sounds", t);
	    }
    }
	/**
	 * Idle variant used for startForeground, with the off icon, app name and idle message.
	 */
	private Notification getInRangeNotification() {
		return getInRangeNotification(R.drawable.notification_off, 
				getResources().getString(R.string.app_name), 
				getResources().getString(R.string.notif_screebl_idle_msg),
				inRangePendingIntent);
	}
	
	/**
	 * One notification, remote view and content intent are built once and reused, so every update
	 * mutates these shared objects and re-posts them under NOTIFICATION.
	 */
	private Notification inRangeNotification = null;
    private RemoteViews inRangeRemoteView = null;
	private PendingIntent inRangePendingIntent = null;
	/**
	 * Builds the remote view with its lock button once, then updates its icon and texts on every
	 * call. The Notification is built once; after that only its icon and priority change, and the
	 * new texts reach it through the shared remote view. With no content intent given, it opens
	 * ScreeblConfig.
	 */
	private Notification getInRangeNotification(int pIconId, String pTitle, String pMsg,
	        PendingIntent pPendingIntent) {
        if (inRangeRemoteView == null) {
            inRangeRemoteView = new RemoteViews(getPackageName(), R.layout.notification);
            Intent lockIntent = new Intent(this, ScreeblBackgroundService.class);
            lockIntent.setAction(ACTION_LOCK);
            // Each tap of the lock button adds one step; handleLockIntent wraps the steps back to
            // zero.
            lockIntent.putExtra(ACTION_LOCK_EXTRA_LENGTH, 1L);
            PendingIntent pi = PendingIntent.getService(this, 0, lockIntent, 
                    PendingIntent.FLAG_UPDATE_CURRENT);
            inRangeRemoteView.setOnClickPendingIntent(R.id.notification_toggle_lock, pi);
        }
        inRangeRemoteView.setImageViewResource(R.id.notification_image, pIconId);
        inRangeRemoteView.setTextViewText(R.id.notification_title, pTitle);
        inRangeRemoteView.setTextViewText(R.id.notification_text, pMsg);
		if (inRangeNotification == null) {
	        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			builder.setContent(inRangeRemoteView);
	        builder.setAutoCancel(false);
	        builder.setOngoing(true);
	        inRangePendingIntent = pPendingIntent;
	        if (inRangePendingIntent == null) {
	            // Uses the NOTIFICATION id as request code; FLAG_ACTIVITY_CLEAR_TOP brings an
	            // existing ScreeblConfig forward instead of stacking another.
	            inRangePendingIntent = PendingIntent.getActivity(getApplicationContext(), NOTIFICATION, 
	                    new Intent(getApplicationContext(), ScreeblConfig.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
	                    0);
	        }
	        builder.setContentIntent(inRangePendingIntent);
	        builder.setSmallIcon(pIconId);
	        builder.setWhen(System.currentTimeMillis());
	        builder.setContentTitle(pTitle);
	        builder.setContentText(pMsg);
			inRangeNotification = builder.getNotification();
			setNotificationPriority();
		} else {
		    // Only the small icon is changed here; title and message already reached the shared
		    // remote view above.
		    inRangeNotification.icon = pIconId;
			setNotificationPriority();
		}
		// Before Honeycomb, setLatestEventInfo sets the standard layout, always with the active
		// title and message, whatever texts were passed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	        inRangeNotification.setLatestEventInfo(this, 
	                getResources().getText(R.string.notif_screebl_active_title).toString(),
	                getResources().getText(R.string.notif_screebl_active_msg).toString(), inRangePendingIntent);
		}
		return inRangeNotification;
	}
	
	/**
	 * Minimum priority keeps the notification out of the status bar when the user disables it; the
	 * priority field exists only from Jelly Bean, so older systems throw into the empty catch.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setNotificationPriority() {
		try {
	        if (prefNotifEnabled == false) {
	            inRangeNotification.priority = Notification.PRIORITY_MIN;
	        } else {
	            inRangeNotification.priority = Notification.PRIORITY_MAX;
	        }
		} catch (Throwable e) { }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("SCREEBL", "  --> onStartCommand: Received start id " + startId + ": " + intent);
		int ret;
		if (intent != null && intent.getAction() != null) {
			if (intent.getAction().equals(ACTION_PING)) {
				ret = handlePingIntent();
			} else if (intent.getAction().equals(ACTION_PRIME)) {
				ret = handlePrimeIntent();
			} else if (intent.getAction().equals(ACTION_LOCK)) {
				ret = handleLockIntent(intent);
			} else if (intent.getAction().equals(ACTION_LOCK_TICK)) {
				ret = handleLockTickIntent(intent);
			} else if (intent.getAction().equals(ACTION_EXPIRE)) {
				ret = handleExpireIntent(intent);
			} else if (intent.getAction().equals(ACTION_START_BACKGROUND_SERVICE)) {
				ret = handleStartIntent();
			} else if (intent.getAction().equals(ACTION_STOP_BACKGROUND_SERVICE)) {
				ret = handleStopIntent();
			} else if (intent.getAction().equals(ACTION_RESUME_BACKGROUND_SERVICE)) {
				ret = handleResumeIntent();
			} else if (intent.getAction().equals(ACTION_PAUSE_BACKGROUND_SERVICE)) {
				ret = handlePauseIntent();
			} else if (intent.getAction().equals(ACTION_START_MONITOR_SERVICE)) {
				ret = handleStartMonitoringService();
			} else if (intent.getAction().equals(ACTION_STOP_MONITOR_SERVICE)) {
				ret = handleStopMonitoringService();
			} else if (intent.getAction().equals(ACTION_CHECK_FOR_NEW_VIDEO)) {
				ret = handleCheckForNewVideo();
			} else {
				ret = Service.START_STICKY;
			}
		} else {
			// A null intent or an empty action (the kind a sticky restart may deliver) stops the
			// service rather than resuming monitoring.
			ret = handleDefaultIntent();
		}
		return ret;
	}
	
	/**
	 * Cancels ping and lock alarms, drops the sensors and wake lock, shows the idle notification
	 * and clears stillness tracking; the lock time is kept, so handleResumeIntent can restart its
	 * countdown.
	 */
	private int handlePauseIntent() {
		stopKeepAliveAlarm();
		stopLockAlarm();
		stopBackgroundFunctionality(true);
		setRunningState(RunningState.PAUSED);
		stillnessTimeoutOccurred = false;
		stillnessDetectionTime = 0;
		return Service.START_NOT_STICKY;
	}
	
	/**
	 * Unlike pause, this also zeroes the lock time and multiplier and cancels the video alarm;
	 * stopSelf only schedules onDestroy, so the rest of this method still runs first.
	 */
	private int handleStopIntent() {
		stopKeepAliveAlarm();
		stopSelf();
		setRunningState(RunningState.OFF);
		ScreeblBackgroundService.setLockTime(0);
		ScreeblBackgroundService.setLockTimeMultiplier(0);
		stopLockAlarm();
		stopVideoCheckAlarm();
		return Service.START_NOT_STICKY;
	}

	/**
	 * startBackgroundFunctionality may pause the service itself when docked or charging; in that
	 * case the state ends as PAUSED and no alarms are started.
	 */
	private int handleStartIntent() {
		if(startBackgroundFunctionality()) {
			setRunningState(RunningState.ON);
            startKeepAliveAlarm();
            startVideoCheckAlarm();
		} else {
			setRunningState(RunningState.PAUSED);
		}
		return Service.START_STICKY;
	}
	
	/**
	 * Same as start, except the lock countdown alarm is restarted if lock time remains, and the
	 * video check alarm is not armed.
	 */
	private int handleResumeIntent() {
		if(startBackgroundFunctionality()) {
		    if (getLockTime() > 0) {
		        startLockAlarm();
		    }
			setRunningState(RunningState.ON);
            startKeepAliveAlarm();
		} else {
			setRunningState(RunningState.PAUSED);
		}
		return Service.START_STICKY;
	}
	
	/**
	 * Initializes the shared config provider on demand; repeated primes do nothing once it is
	 * initialized.
	 */
	private int handlePrimeIntent() {		
		ScreeblConfigProvider confProv = getConfigProvider();
		if (!confProv.isInitialized()) {
			confProv.initialize(this);
		}
		return Service.START_STICKY;
	}
	
	/**
	 * Time of the last full orientation evaluation; the ping handler treats a gap of at least one
	 * ping interval as sign that sensor events stopped.
	 */
	private long lastChecked = System.currentTimeMillis();
	private int handlePingIntent() {
		long now = System.currentTimeMillis();
		RunningState rs = getRunningState();
		// Example: checkFreq 3000 and multiplier 20 give 60000 ms; if the state is ON and no
		// evaluation ran for 60 s, the sensors and foreground notification are set up again.
		if(rs == RunningState.ON && (now - lastChecked) >= getPingFrequency()) {
			Log.i("SCREEBL", "---> PING detected no sensors.  Fixing...");
			handleStartIntent();
		} else {
			Log.d("SCREEBL", "---> PING detected everything cool!");
		}
		// Every ping, healthy or not, also gives the remote status check a chance to run.
		checkRemoteStatus();
		return Service.START_STICKY;
	}

	/**
	 * Cycles the lock through 0, 10, 20 and 30 units. The current multiplier is derived from the
	 * remaining lock time, one is added, and the result wraps at 4; the progress bar, button text
	 * and countdown alarm follow. Nothing happens until the remote view exists.
	 */
	private int handleLockIntent(Intent i) {
		stillnessDetectionTime = 0;
		stillnessTimeoutOccurred = false;
	    long lockTimeIncrement = i.getLongExtra(ScreeblBackgroundService.ACTION_LOCK_EXTRA_LENGTH, 0);
        long newLockTimeMultiplier = 0;
        if (inRangeRemoteView != null) {
            // Rounds up so a partly run lock counts as its whole step: 17 units left gives
            // ceil(1.7) = 2, plus 1 is 3, so the lock becomes 30.
            long currLockTimeMultiplier = (long)Math.ceil((float)ScreeblBackgroundService.getLockTime()/10);
            // Example: from 30 units, (3 + 1) % 4 = 0, which turns the lock off.
            newLockTimeMultiplier = (currLockTimeMultiplier + lockTimeIncrement)%4;
            ScreeblBackgroundService.setLockTimeMultiplier(newLockTimeMultiplier);
            ScreeblBackgroundService.setLockTime(newLockTimeMultiplier*10);
            // Progress bar maximum is 30, the largest lock time that the wrap above allows.
            inRangeNotification.contentView.setProgressBar(R.id.notification_toggle_lock_status, 
                    30, (int)newLockTimeMultiplier*10, false);
            
            // set our lock toggle button text
            if (newLockTimeMultiplier == 0) {
                // turn lock off
                String t = getResources().getString(R.string.notif_lock_off);
                inRangeNotification.contentView.setTextViewText(R.id.notification_toggle_lock, t);
                stopLockAlarm();
                updateRangeNotification(this.isInRange(), false);
            } else {
                // figure out state
                String t = getResources().getString(R.string.notif_lock_time);
                String buttonText = MessageFormat.format(t, 
                		"" + ScreeblBackgroundService.getLockTimeMultiplier()*10);
                inRangeNotification.contentView.setTextViewText(R.id.notification_toggle_lock, buttonText);
                
                // Cancelling before starting restarts the 60 s period from now, so the first tick
                // of a new lock comes a full period later.
                stopLockAlarm();
                startLockAlarm();
                updateRangeNotification(this.isInRange(), true);
            }
        
            if (notifMgr != null) {
                // The notification object was changed in place and must be posted again for the
                // change to show.
                notifMgr.notify(NOTIFICATION, inRangeNotification);
            } 
        }	    
		return Service.START_STICKY;
	}
	
	/**
	 * Called once per lock alarm period: lowers the lock time by one unit and updates bar and
	 * text; at zero it ends the lock, so 10 units run out after ten 60 s ticks.
	 */
	private int handleLockTickIntent(Intent i) {
        if (inRangeRemoteView != null) {
            long currLockTime = getLockTime();
            currLockTime -= 1;
            setLockTime(currLockTime);
            inRangeRemoteView.setProgressBar(R.id.notification_toggle_lock_status, 
                    30, (int)currLockTime, false);
            
            // set our lock toggle button text
            if (currLockTime <= 0) {
                // turn lock off
                String t = getResources().getString(R.string.notif_lock_off);
                inRangeNotification.contentView.setTextViewText(R.id.notification_toggle_lock, t);
                stopLockAlarm();
                setLockTimeMultiplier(0);
                setLockTime(0);
                // With the lock over, the notification falls back to the plain in-range or idle
                // state.
                updateRangeNotification(this.isInRange());
            } else {
                // figure out state
                String t = getResources().getString(R.string.notif_lock_time);
                String buttonText = MessageFormat.format(t, "" + ScreeblBackgroundService.getLockTime());
                inRangeNotification.contentView.setTextViewText(R.id.notification_toggle_lock, buttonText);
            }
        
            if (notifMgr != null) {
                notifMgr.notify(NOTIFICATION, inRangeNotification);
            } 
        }       
        return Service.START_STICKY;
	}
	
    /**
     * Records an expiry pushed by remote status; a version at or above the installed versionCode
     * is stored so checkIfExpired shows the dialog on the next create.
     */
    private int handleExpireIntent(Intent i) {	
		SharedPreferences prefs = getPreferences();
		// check that this version hasn't been expired
		String versStr = i.getExtras().getString("expiredVersion");
		if (versStr != null) {
			long expiredVersCode = Long.parseLong(versStr);
			try {
				if (expiredVersCode >= getPackageManager().getPackageInfo(
					getPackageName(), 0).versionCode) {
					toast("Version Expired");
					prefs.edit().putLong("expiredVersion", expiredVersCode).commit();
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return Service.START_STICKY;
	}
	
	/**
	 * While not ON, only the sensors are registered: readings keep matrix and rotation current,
	 * but processOrientation does not run.
	 */
	private int handleStartMonitoringService() {
		synchronized(runningStateLock) {
			if (runningState != RunningState.ON) {
				registerSensorListener();
			}
			return Service.START_STICKY;
		}
	}
	
	/**
	 * Has no effect while ON, since the running service needs its sensors; otherwise the sensors
	 * are dropped and the service is left non-sticky.
	 */
	private int handleStopMonitoringService() {
		synchronized(runningStateLock) {
			if (runningState == RunningState.ON) {
				return Service.START_STICKY;
			}
		}
		unregisterSensorListener();
		return Service.START_NOT_STICKY;
	}
    
	/**
	 * Queries the latest video of the configured playlist off the main thread and marks it as
	 * notified, so each video id notifies at most once. On the main thread the check alarm is
	 * re-armed first, so a failed or empty query still schedules the next check.
	 */
	private int handleCheckForNewVideo() {
        AsyncTask<Void, Void, String> checkForVideoTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String videoId = null;
                String playlistId = getString(R.string.video_feed_playlist_id);
                PlaylistId id = new PlaylistId(playlistId);
                String lVideoId;
                try {
                    lVideoId = ScreeblUtility.queryLatestPlaylistVideo(id);
                } catch (Throwable t) {
                    Log.e(this.getClass().getSimpleName(), "Error determining latest video from YouTube Video feed.", t);
                    return videoId;
                }
                if (lVideoId != null) {
                     // need to check that we haven't already notified on this.
                     if (!ScreeblUtility.hasVideoBeenNotified(ScreeblBackgroundService.this, lVideoId)) {
                        // The id is marked before the notification is shown, so two overlapping
                        // checks cannot both report it.
                        ScreeblUtility.markVideoAsNotified(ScreeblBackgroundService.this, lVideoId);
                        videoId = lVideoId;
                     }
                }
                return videoId;
            }

            @Override
            protected void onPostExecute(String videoId) {
                super.onPostExecute(videoId);
                // reset the video alarm before doing anything
                restartVideoCheckAlarm();
                Log.d("SCREEBL", "  VideoId to play: " + videoId);
                if (videoId != null) {
                    // we have a video to play.  create the notification and alert the user.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(ScreeblBackgroundService.this);
                    builder.setAutoCancel(true);
                    builder.setOngoing(false);
                    // The view intent uses the vnd.youtube scheme with the id;
                    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from outside an
                    // activity.
                    Intent lInt = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
                    lInt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                     PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 
                            0,
                            lInt,
                            0);
                    builder.setContentIntent(contentIntent);
                    builder.setSmallIcon(R.drawable.newvideo);
                    builder.setWhen(System.currentTimeMillis());
                    builder.setContentTitle(getResources().getString(R.string.notif_screebl_video_title));
                    builder.setContentText(getResources().getString(R.string.notif_screebl_video_msg));
                    Notification videoNotif = builder.getNotification();
                    NotificationManager lNotifMgr = 
                        (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                    // Uses its own id, so this auto-cancelling notice never replaces the ongoing
                    // foreground notification.
                    lNotifMgr.notify(NOTIF_SCREEBL_NEW_VIDEO, videoNotif);
                }
            }
            
        };
        checkForVideoTask.execute();
		return Service.START_STICKY;
	}
	
	private int handleDefaultIntent() {
		stopSelf();
		return Service.START_NOT_STICKY;
	}
	
	/**
	 * Runs when no check was ever made, or when more than prefCheckFreq ms (default one day) have
	 * passed. The timestamp is written before the request, so pings in the meantime do not send
	 * again, and the write reaches prefLastCheckTime through the change listener.
	 */
	private void checkRemoteStatus() {
		if (prefLastCheckTime == 0 || (System.currentTimeMillis() - prefLastCheckTime) > prefCheckFreq) {
			SharedPreferences prefs = getPreferences();
			prefs.edit().putLong("status.lastCheckTime", System.currentTimeMillis()).commit();
			Intent checkRemoteStatusIntent = new Intent(StatusService.ACTION_CHECK_STATUS);
			checkRemoteStatusIntent.setClass(this, StatusService.class);
			// The ResultReceiver posts onto handler, so processStatus runs on that handler's
			// thread.
			checkRemoteStatusIntent.putExtra(StatusService.EXTRA_RESULT_RECEIVER, new ResultReceiver(handler) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					if (resultCode == StatusService.RESULT_OK) {
						processStatus(resultData);						
					}
				}
			});
			startService(checkRemoteStatusIntent);
		}
	}
	
	/**
	 * Only a result carrying "intent.id" produces an intent. Action, data, target class and extras
	 * are each optional: a missing one is logged and skipped. The intent is then broadcast or sent
	 * to startService, depending on "intent.broadcast".
	 */
	private void processStatus(Bundle statusResult) {
		if (statusResult.containsKey("intent.id")) {
			Intent i = new Intent();
			boolean broadcast = false;
			try {
				broadcast = statusResult.getBoolean("intent.broadcast");
			} catch (Throwable e) { }
			try {
				i.setAction(statusResult.getString("intent.action"));
			} catch (Throwable e) {
				Log.d("SCREEBL", "  --> Remote Intent ACTION not set");
			}
			try {		
				i.setData(Uri.parse(statusResult.getString("intent.data")));
			} catch (Throwable e) {
				Log.d("SCREEBL", "  --> Remote Intent DATA not set");
			}
			try {				
				i.setClassName(this, statusResult.getString("intent.targetClass"));
			} catch (Throwable e) {
				Log.d("SCREEBL", "  --> Remote Intent TARGETCLASS not set");
			}
			try {				
				Bundle extras = statusResult.getBundle("intent.extras");
				// Values are read with getString, so every extra is put on the intent as a String.
				for (String key : extras.keySet()) {
					i.putExtra(key, extras.getString(key));
				}
			} catch (Throwable e) {
				Log.d("SCREEBL", "  --> Remote Intent EXTRAS not set");
			}
			if (broadcast) {
				sendBroadcast(i);
			} else {
				startService(i);
			}
		}
	}
	
	/**
	 * Drops both sensors and the main wake lock; the range flag chooses whether the idle
	 * notification is shown, and onDestroy passes false.
	 */
	private void stopBackgroundFunctionality(boolean updateRangeStatus) {
		unregisterSensorListener();
		// Here the proximity listener is removed whenever proximity use is on, including the case
		// where unregisterSensorListener keeps it because the screen is pocket-blanked.
		if (prefUseProximity && proximitySensor != null && sensorManager != null) {
			debug("     @@@@ stopBackgroundFunctionality:unregisterProximity");
			sensorManager.unregisterListener(this, proximitySensor);
		}
		if (wakeLock != null && wakeLock.isHeld()) {
			releaseWakeLock();
		}
		if (updateRangeStatus) {
			updateRangeNotification(false);
		}
	}

    /**
     * The current lock is captured in a final local, so a later replacement of wakeLock (as
     * processOrientation does on a level change) cannot change which lock this posted task
     * releases. The task blocks the handler's thread for 250 ms before releasing.
     */
    private void releaseWakeLock() {
        final PowerManager.WakeLock lWakeLock = wakeLock;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (lWakeLock != null && lWakeLock.isHeld()) {
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        Log.v("SCREEBL", "Interrupted releasing wakelock", e);
                    }
                    lWakeLock.release();
                }
            }
        };
        handler.post(r);
    }
	
	/**
	 * Proximity stays registered while pocket mode has blanked the screen, because only a far
	 * reading from it schedules the screen to turn back on.
	 */
	private void unregisterSensorListener() {
		try {
			Log.v("SCREEBL", "  --> Unregister Sensor Listener");
			sensorManager.unregisterListener(this, accelerometerSensor);
			if (proximitySensor != null && !isScreenTurnedOffByAutoPocket()) {
				debug("     @@@@ unregisterSensorListener:unregisterProximity");
				sensorManager.unregisterListener(this, proximitySensor);
			}			
		} catch (Throwable e) {
			// don't know if this throws an exception, but this way we'll allow cleanup code to run in background Service.
			Log.v("SCREEBL", "Nothing to unregister on sensor manager.");
		}
	}
	
	/**
	 * Enters the foreground with the idle notification before touching sensors, then returns false
	 * if the dock or power rule applies. In that case handlePauseIntent has already dropped the
	 * sensors that were just registered.
	 */
	private boolean startBackgroundFunctionality() {
		startForeground(NOTIFICATION, getInRangeNotification());
		boolean ret = false;
		registerSensorListener();
		if (isDocked() && isDisabledIfDocked()) { 
			handlePauseIntent();
		} else if (isPluggedIn() && isDisabledIfConnectedToPower()) {
            handlePauseIntent();
		} else {
	        if (prefUseProximity) {
	            registerProximitySensorListener();
	        }
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Fetches sensors fresh on every call. getRotationMatrix needs a magnetic vector: the model
	 * field at latitude, longitude and altitude 0 supplies a constant one, so the matrix follows
	 * gravity alone and its azimuth has no real heading.
	 */
	private void registerSensorListener() {
		// register sensor listeners
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);				
		accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

	    sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
	    registerProximitySensorListener();

		// Generate fake geomagnetic field
		GeomagneticField fakeGeoField = new GeomagneticField(
				0, 0, 0,
				System.currentTimeMillis());
		magneticFieldValues = new float[3];
	    magneticFieldValues[0] = fakeGeoField.getX();
	    magneticFieldValues[1] = fakeGeoField.getY();
	    magneticFieldValues[2] = fakeGeoField.getZ();			
	}
	
	/**
	 * Registers or removes the proximity listener to match the preference; until
	 * registerSensorListener has fetched the sensor this does nothing.
	 */
	private void registerProximitySensorListener() {
        if (proximitySensor != null) {
            if (prefUseProximity) {
                debug("    @@@@@@ Registering new proximity sensor listener.");
                sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            } else {
                debug("     @@@@ registerProximitySensorListener:unregisterProximity");
                sensorManager.unregisterListener(this, proximitySensor);
            }
        }	    
	}

	/**
	 * Undoes onCreate: listener, sensors, receivers and provider are shut down. cancelAll also
	 * clears any video notice, and the saved system timeout and the sound pool are restored or
	 * released last.
	 */
	public void onDestroy() {
		SharedPreferences prefs = getPreferences();
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		stopBackgroundFunctionality(false);	
		try {
    		unregisterReceiver(this.screenReceiver);
    		unregisterReceiver(this.powerReceiver);
    		unregisterReceiver(sViewOpenReceiver);
		} catch (Throwable t) {
		    Log.d("SCREEBL", "Didn't unregister", t);
		}
		getConfigProvider().shutdown(this);
	    stopForeground(true);
	    notifMgr.cancelAll();	    
	    inRangeNotification = null;
        // Puts back the timeout read in onCreate, undoing the value written from prefs_timeout.
        Settings.System.putInt(this.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, origScreenTimeout);
        if (soundPool != null) {
            soundPool.release();
        }
        // Flurry Session
        ScreeblUtility.stopFlurrySession(this);
	}
	
	int origScreenTimeout = 30000;
	/**
	 * Set once the off sound or toast has been given, so repeated idle updates stay silent; any
	 * in-range or locked update clears it.
	 */
	boolean indicatedOff = false;
	/**
	 * Holds the latest event's own values array, and is read only inside onAccelerometerChanged.
	 */
	float[] accelerometerValues = null;
	/**
	 * Baseline reading for stillness detection; movement is measured against it rather than
	 * against the previous sample.
	 */
	float[] stillnessHistoryValues = new float[3];
	float[] magneticFieldValues = null;
	private Sensor accelerometerSensor, proximitySensor;
	private SensorManager sensorManager;
	private PowerManager powerManager;
	private NotificationManager notifMgr;
	private ActivityManager activityManager;
	private BroadcastReceiver sViewOpenReceiver = null;
	private BroadcastReceiver screenReceiver;
    private BroadcastReceiver powerReceiver;
	private boolean closeProximity = false;
	private Object closeProximityLock = new Object();
	protected DevicePolicyManager mDPM;
	protected ComponentName mDeviceAdminReceiver;
	long lastProximitySampleTime = 0;
	private int NOTIFICATION = 9656439;
	private int NOTIF_SCREEBL_NEW_VIDEO = 9656457;
	/**
	 * Four hours in milliseconds (14,400,000), used as the video check interval.
	 */
	private int VIDEO_CHECK_FREQ = 4 * 60 * 60 * 1000;
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Created when the service object is built, so its messages and posted tasks run on that
	 * thread's looper. A deferred pause also releases the pocket wake lock taken when the screen
	 * was blanked.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		
		public boolean handleMessage(Message msg) {
			if (msg.what == MESSAGE_DELAYED_PAUSE) {
				handlePauseIntent();
	            if (autoBlankWakeLock != null && autoBlankWakeLock.isHeld()) {
	                autoBlankWakeLock.release();
	            }
			} else if (msg.what == MESSAGE_TURN_SCREEN_ON) {
			    turnOnScreen();
			}
			// Returning false lets the Handler's own handleMessage run as well, which does nothing
			// here.
			return false;
		}
	});

	public class LocalBinder extends Binder {
		/**
		 * Local binding gives bound clients the service instance directly.
		 */
		ScreeblBackgroundService getService() {
			return ScreeblBackgroundService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Routes by sensor type; both listeners are this object, registered in
		// registerSensorListener.
		int sensorType = event.sensor.getType();
		if (sensorType == Sensor.TYPE_ACCELEROMETER) {
			onAccelerometerChanged(event);
		} else if (sensorType == Sensor.TYPE_PROXIMITY) {
			onProximityChanged(event);
		}
	}

	/**
	 * A reading under 4.0 counts as close. Close while upside down cancels any pending wake-up and
	 * blanks the screen. A far reading while blanked schedules the wake-up after
	 * prefAutoPocketUnlockDelay ms (default 500), so a close reading within that delay cancels it.
	 */
	private void onProximityChanged(SensorEvent event) {
		float proximityDistance = event.values[0];
		debug(" *** PROXIMITY: " + proximityDistance);
		if (proximityDistance < 4.0) {
		    setCloseProximity(true);
			debug(" *** CLOSE PROXIMITY DETECTED");
			if (isUpsideDown()) {
				debug(" *** ---> UPSIDE-DOWN + CLOSE PROXIMITY: Attempting to turn screen off.");
				handler.removeMessages(MESSAGE_TURN_SCREEN_ON);
				turnOffScreen();
			} 
		} else {
		    setCloseProximity(false);
		    if (this.isScreenTurnedOffByAutoPocket()) {
		        Log.d("SCREEBL", " *** ---> FAR PROXIMITY: Atempting to turn screen ON.");
		        handler.sendEmptyMessageDelayed(MESSAGE_TURN_SCREEN_ON, prefAutoPocketUnlockDelay);
		    }
		}
	}
    /**
     * Blanks the screen only when pocket mode is on. Without admin rights it invites activation
     * instead. With them, a partial wake lock keeps the CPU running while lockNow turns the screen
     * off; if lockNow throws, the lock is released and the screen is not marked as blanked.
     */
    private void turnOffScreen() {
        if (prefAutoPocket == 0) {
            // don't turn off due to pocket mode setting
            return;
        }
        if (!isActiveAdmin()) {
            ScreeblUtility.inviteToActivateAdmin(this, getPreferences(), mDeviceAdminReceiver);
        } else {
            // Holding screenBlankLock across the check and the lockNow call keeps two sensor
            // events from both blanking and leaking a second wake lock.
            synchronized(ScreeblBackgroundService.screenBlankLock) {
                // only blank if pocket mode is on and the screen is NOT currently
                // blanked by us.
                if (prefAutoPocket > 0) {
                    if (!isScreenTurnedOffByAutoPocket()) {
                        if (autoBlankWakeLock != null && autoBlankWakeLock.isHeld()) {
                            autoBlankWakeLock.release();
                        }
                        autoBlankWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "screebl pocket wakelock");
                        autoBlankWakeLock.acquire();
                        try {
                            mDPM.lockNow();
                        } catch (Throwable t) {
                            autoBlankWakeLock.release();
                            Log.e("SCREEBL", "Error locking the screen.  Admin service likely not granted. ", t);
                            return;
                        }
                        setScreenTurnedOffByAutoPocket(true);
                    }
                }
            }            
        }
    }
    /** This only gets called when the proximity sensor is no longer near. */
    public void turnOnScreen() {
        if (autoBlankWakeLock != null && autoBlankWakeLock.isHeld()) {
            autoBlankWakeLock.release();
        }
        autoBlankWakeLock = powerManager.newWakeLock(
                PowerManager.FULL_WAKE_LOCK | 
                PowerManager.ACQUIRE_CAUSES_WAKEUP | 
                PowerManager.ON_AFTER_RELEASE, "screebl turn screen on wakelock");
        autoBlankWakeLock.acquire();
        autoBlankWakeLock.release();
        powerManager.userActivity(SystemClock.uptimeMillis(), false);
        setScreenTurnedOffByAutoPocket(false);
    }

	/**
	 * Static flag shared by the receivers, sensor code and processOrientation; it is true only
	 * between a successful lockNow and the next wake-up or unlock.
	 */
	public static boolean isScreenTurnedOffByAutoPocket() {
		synchronized(screenBlankLock) {
	        return screenBlanked;
		}
    }
    public static void setScreenTurnedOffByAutoPocket(boolean blanked) {
		synchronized(screenBlankLock) {
			Log.d("SCREEBL", " ************* setting blank screen value: " + blanked);
	        screenBlanked = blanked;
		}
    }
    /**
     * Three stages are gated by time since the last full evaluation: pocket check after 500 ms,
     * stillness after 250 ms, full evaluation at checkFreq. Only the last updates lastChecked.
     * Example at 3000: from 500 to 3000 ms after an evaluation, every sample runs the pocket
     * check.
     */
    private void onAccelerometerChanged(SensorEvent event) {
		long now = System.currentTimeMillis();
		long iterationCheckFreq = getCheckFreq();
		accelerometerValues = event.values;
		
        // check for upside down and if we should blank
        if (prefAutoPocket > 0 && // only do auto pocket if it's not 0 (off)
            prefUseProximity && // only if proximity detection is enabled
            now - lastChecked > 500) {
            // A y reading below -4 means gravity points along negative y, so the device's top
            // faces downward; this is looser than the -7 used for the main evaluation.
            if (accelerometerValues[1] < -4.0) {
                debug(" *** UPSIDE DOWN DETECTED");
                setUpsideDown(true);
                if (getCloseProximity()) {
                    turnOffScreen();
                }
            } else {
                setUpsideDown(false);
                // Leaving the upside-down pose while the proximity sensor is far wakes a
                // pocket-blanked screen at once, without the unlock delay.
                if (!getCloseProximity() && isScreenTurnedOffByAutoPocket()) {
                    turnOnScreen();
                }
            }
        }

		// check for stillness
		if (now - lastChecked > 250 && prefStillnessTimeout > 0 && getLockTime() == 0) {
			if (stillnessDetectionTime == 0) {
				stillnessDetectionTime = System.currentTimeMillis();
				System.arraycopy(event.values, 0, stillnessHistoryValues, 0, 3);
			}
		    // Any axis moving by the threshold or more resets the baseline and the timer. Example
		    // with 0.5: a baseline x of 0.2 and a reading of 0.8 differ by 0.6, which counts as
		    // movement; otherwise, with a 60 s timeout, 60000 ms without movement sets the flag.
		    if (!(Math.abs(accelerometerValues[0] - stillnessHistoryValues[0]) < prefStillnessThreshold) || 
			    !(Math.abs(accelerometerValues[1] - stillnessHistoryValues[1]) < prefStillnessThreshold) ||
			    !(Math.abs(accelerometerValues[2] - stillnessHistoryValues[2]) < prefStillnessThreshold)) {
		    	System.arraycopy(event.values, 0, stillnessHistoryValues, 0, 3);
		    	stillnessDetectionTime = System.currentTimeMillis();
		        stillnessTimeoutOccurred = false;
		    } else if ((System.currentTimeMillis() - stillnessDetectionTime) > (prefStillnessTimeout * 1000)) {
		    	debug("    ***** STILLNESS TIMEOUT OCCURRED.  Timeout: " + prefStillnessTimeout);
		        stillnessTimeoutOccurred = true;
		    }
		}
		
		// now check for in range
		if (now - lastChecked >= iterationCheckFreq) {
			lastChecked = now;
			if (accelerometerValues != null) {
		        // The stricter -7 threshold is used here, so only a clearly inverted device sets
		        // the flag during evaluation.
		        if (accelerometerValues[1] < -7.0) {
		            setUpsideDown(true);
		        } else {
		            setUpsideDown(false);
		        }
				float[] R = new float[9];
				float[] I = new float[9];
				SensorManager.getRotationMatrix(R,  I, accelerometerValues, magneticFieldValues);
				// Matrix and rotation are stored together under updateLock, so getRotation never
				// pairs a new matrix with an old display rotation.
				synchronized(ScreeblBackgroundService.updateLock) {
					System.arraycopy(R, 0, ScreeblBackgroundService.matrix, 0, 9);
					ScreeblBackgroundService.rotation = calculateDeviceRotation();
				}
			}
			// Holding runningStateLock keeps setRunningState from changing the state while an
			// evaluation is in progress.
			synchronized(ScreeblBackgroundService.runningStateLock) {
				if (ScreeblBackgroundService.this.runningState == RunningState.ON) {
					processOrientation();
				}
			}
		}
	}
	
	/**
	 * Lock time counts down in units of one lock alarm period; the multiplier is the number of
	 * 10-unit steps chosen on the button, from 0 to 3.
	 */
	private static long sLockTime = 0;
	private static long sLockTimeMultiplier = 0;
	private static Object sLockTimeLock = new Object();
	private static Object sLockTimeMultiplierLock = new Object();
	public static long getLockTime() {
		synchronized(sLockTimeLock) {
			return sLockTime;
		}
	}
	public static void setLockTime(long time) {
		synchronized(sLockTimeLock) {
			sLockTime = time;
		}
	}
	public static long getLockTimeMultiplier() {
		synchronized(sLockTimeMultiplierLock) {
			return sLockTimeMultiplier;
		}
	}
	public static void setLockTimeMultiplier(long multiplier) {
		synchronized(sLockTimeMultiplierLock) {
			sLockTimeMultiplier = multiplier;
		}
	}
	/**
	 * Shared interval used by onAccelerometerChanged and getPingFrequency; callers in other
	 * classes may change it through these static methods.
	 */
	public static long getCheckFreq() {
		synchronized(ScreeblBackgroundService.checkFreqLock) {
			return ScreeblBackgroundService.checkFreq;
		}
	}
	public static void setCheckFreq(long freq) {
		synchronized(ScreeblBackgroundService.checkFreqLock) {
			ScreeblBackgroundService.checkFreq = freq;
		}
	}	
	public static void resetCheckFreqToDefault() {
		synchronized(ScreeblBackgroundService.checkFreqLock) {
			ScreeblBackgroundService.checkFreq = ScreeblBackgroundService.CHECK_FREQ_DEFAULT;
		}
	}	
	/**
	 * Start time of the current still period (0 when unset), and whether it has run past the
	 * stillness timeout; pause, lock and the stillness preferences reset both.
	 */
	private long stillnessDetectionTime = 0;
	private boolean stillnessTimeoutOccurred = false;
	
	/**
	 * While the lock screen shows, the wake lock is only released. Otherwise the pocket flag is
	 * cleared and app exceptions are checked. The wake lock is then rebuilt if its level changed,
	 * and acquired or released only on a transition, so sounds and notifications fire once per
	 * change. The range result is stored last.
	 */
	private void processOrientation() {
		KeyguardManager kgMgr = (KeyguardManager)getSystemService(android.content.Context.KEYGUARD_SERVICE);
		boolean showing = kgMgr.inKeyguardRestrictedInputMode();
		if (showing) {
		    // Screebl does not handle the keyguard.  
		    // We'll just turn the wakelock off if it's on.
		    if (wakeLock != null && wakeLock.isHeld()) {
		        releaseWakeLock();
                Log.v("SCREEBL", " --> Releasing Screebl WakeLock -- keyguard detected");
                updateRangeNotification(false);
		    }
		} else {
		    // the user is unlocking the keyguard, but after unlock
		    // we're not "blanking" the screen with pocket detection.
		    if (isScreenTurnedOffByAutoPocket()) {
		        setScreenTurnedOffByAutoPocket(false);
		    }
		    // check for active app exceptions
		    if (prefAppExceptions != null && prefAppExceptions.size() > 0) {
		        List<ActivityManager.RunningTaskInfo> runningTasks = null;
		        try {
		            runningTasks = activityManager.getRunningTasks(5);
		        } catch (Throwable e) {
		            Log.w("SCREEBL", "   ==== Error retrieving running tasks from Activity Manager.");
		        }
		        if (getLockTime() == 0 && runningTasks != null && runningTasks.size() > 0) {
		            ActivityManager.RunningTaskInfo topTask = runningTasks.get(0);
		            if (topTask != null) {
		                if (topTask != null &&
		                    topTask.baseActivity != null &&
		                    topTask.baseActivity.getPackageName() != null) {
		                    String pkgNm = topTask.baseActivity.getPackageName();
		                    // A package counts once it is a key in the map, whatever Boolean it
		                    // maps to.
		                    if (prefAppExceptions.get(pkgNm) != null) {
		                        // turn off screen immediately.  we've detected an active running task
		                        // declared within app exceptions.
                                releaseWakeLock();
        		                updateRangeNotification(false);
		                        return;
		                    }
		                }
		            }
		        }
		    }
	        int newWakeLockLevel = getWakeLockLevel();

			boolean newInRangeValue = determineIfInRange();
			// Locks are not reference counted, so one release frees them however often acquire was
			// called; a level change replaces the lock, and releaseWakeLock frees the old one
			// because it captures the reference before reassignment.
			if (wakeLock == null || (wakeLock != null && wakeLockLevel != newWakeLockLevel)) {
				wakeLockLevel = newWakeLockLevel;
				if(wakeLock == null) {
					wakeLock = powerManager.newWakeLock(wakeLockLevel, TAG_WAKELOCK);
					wakeLock.setReferenceCounted(false);
				} else {
					releaseWakeLock();
					wakeLock = powerManager.newWakeLock(wakeLockLevel, TAG_WAKELOCK);
					wakeLock.setReferenceCounted(false);
				}
			}
			long lockTime = getLockTime();
			// Acquires when in range without a stillness timeout, or locked with the cover open,
			// and only if not already held, so a held lock is never re-announced.
			if (
					(
					(newInRangeValue == true && stillnessTimeoutOccurred == false) ||
					(lockTime > 0 && isSViewOpen() == true)
					) 
					&& wakeLock.isHeld() == false) {
				// First time we go into range of the holster or we're locked
				wakeLock.acquire();
				// A running lock shows the locked notification variant instead of the active one.
				if (lockTime > 0) {
				    updateRangeNotification(newInRangeValue, true);					
				} else {
	                updateRangeNotification(newInRangeValue);
				}
			} else if ((newInRangeValue == false || (stillnessTimeoutOccurred == true && lockTime == 0)) && wakeLock.isHeld() == true) {
				// First time we leave the range of the holster
				releaseWakeLock();
				// With stillness timed out, false selects the idle branch, which shows the
				// stillness timeout icon because the flag is set.
				if (stillnessTimeoutOccurred == true && lockTime == 0) {
					updateRangeNotification(false);
				} else {
					updateRangeNotification(newInRangeValue);
				}
			}
			// Called on every evaluation; setInRange acts only when the value actually changes.
			setInRange(newInRangeValue);
		}		
	}
	
	/**
	 * Refreshes the notification without sound by clearing the sound preference for one update,
	 * then re-enters the foreground with the rebuilt notification, unless the service is OFF.
	 */
	private void resetRangeNotification() {
		boolean lOldSoundSetting = prefEnableSoundNotif;
		prefEnableSoundNotif = false;
		updateRangeNotification(isInRange());
		prefEnableSoundNotif = lOldSoundSetting;
		if(inRangeNotification != null && getRunningState() != RunningState.OFF) {
			stopForeground(true);
			startForeground(NOTIFICATION, inRangeNotification);
		}		
	}
	
	/**
	 * Flags of the current main wake lock as built by getWakeLockLevel; 0 until the first lock is
	 * created.
	 */
	private int wakeLockLevel = 0;
	
	private void updateRangeNotification(boolean status) {
	    updateRangeNotification(status, false);
	}
	/**
	 * Chooses the locked, active, or idle or timeout variant and re-posts the shared notification.
	 * Sounds are skipped while music plays or the speakerphone is on. The off sound and toast are
	 * given at most once per idle period, tracked by indicatedOff.
	 */
	private void updateRangeNotification(boolean status, boolean locked) {
		String notifActiveTitle = getResources().getText(R.string.notif_screebl_active_title).toString();
		String notifActiveMsg = getResources().getText(R.string.notif_screebl_active_msg).toString();
		String notifIdleTitle = getResources().getText(R.string.notif_screebl_idle_title).toString();
		String notifIdleMsg = getResources().getText(R.string.notif_screebl_idle_msg).toString();
		String notifTimeoutTitle = getResources().getText(R.string.notif_screebl_timeout_title).toString();
		String notifTimeoutMsg = getResources().getText(R.string.notif_screebl_timeout_msg).toString();
	    String notifLockedTitle = getResources().getText(R.string.notif_screebl_locked_title).toString();
	    String notifLockedMsg = getResources().getText(R.string.notif_screebl_locked_msg).toString();
		Notification n;
		boolean audioPlaying = false;
		try {
		    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	        audioPlaying = (am.isMusicActive() || am.isSpeakerphoneOn()) ? true : false;
		} catch (Throwable t) {
		    Log.e("SCREEBL", "Error detecting sound.", t);
		}
		// The locked variant needs the cover open; otherwise the status flag alone decides.
		if (locked && isSViewOpen()) {
		    indicatedOff = false;
            Log.v("SCREEBL", "  --> setLatestEventInfo on notification: LOCKED");
	        n = getInRangeNotification(getNotificationIcon(), notifLockedTitle, notifLockedMsg, inRangePendingIntent);
            if (prefEnableSoundNotif && !audioPlaying) {
                Log.v("SCREEBL", "  --> Playing notification sound");
                // Plays at half volume on both channels, priority 1, no loop, at rate 2 (double
                // speed, the top of SoundPool's range).
                soundPool.play(soundOn, 0.5f, 0.5f, 1, 0, 2);
            }
            Log.v("SCREEBL", "  --> Updating Notification... notify()");
            notifMgr.notify(NOTIFICATION, n);
            if (prefEnableToastNotif) {
                toast(notifActiveTitle);
            }
		} else if (status) {
			indicatedOff = false;
            Log.v("SCREEBL", "  --> setLatestEventInfo on notification: ON");
	        n = getInRangeNotification(getNotificationIcon(), notifActiveTitle, notifActiveMsg, inRangePendingIntent);
			if (prefEnableSoundNotif && !audioPlaying) {
				Log.v("SCREEBL", "  --> Playing notification sound");
				soundPool.play(soundOn, 0.5f, 0.5f, 1, 0, 2);
			}
			Log.v("SCREEBL", "  --> Updating Notification... notify()");
			notifMgr.notify(NOTIFICATION, n);
            if (prefEnableToastNotif) {
                toast(notifActiveTitle);
            }
		} else {
			// The stillness flag chooses between the idle and timeout icons and texts, since both
			// leave the screen free to sleep.
			if (!stillnessTimeoutOccurred) {
		        n = getInRangeNotification(R.drawable.notification_off, notifIdleTitle, notifIdleMsg, 
		        		inRangePendingIntent);
	            Log.v("SCREEBL", "  --> setLatestEventInfo on notification: OFF");
		    } else {
			    n = getInRangeNotification(R.drawable.notification_stillness, notifTimeoutTitle, notifTimeoutMsg, 
				        inRangePendingIntent);
	            Log.v("SCREEBL", "  --> setLatestEventInfo on notification: TIMEOUT");
		    }
			if (prefEnableSoundNotif && !indicatedOff) {
			    if (!audioPlaying) {
	                Log.v("SCREEBL", "  --> Playing notification sound");
	                soundPool.play(soundOff, 0.5f, 0.5f, 1, 0, 2);
	                indicatedOff = true;
			    }
			}
			Log.v("SCREEBL", "  --> Updating Notification... notify()");
			notifMgr.notify(NOTIFICATION, n);
            if (prefEnableToastNotif && !indicatedOff) {
                toast(notifIdleTitle);
                indicatedOff = true;
            }
		}
	}
	
	/**
	 * Maps the colour preference 0 to 12 to its drawable; -1, the default, and any other number
	 * give the standard on icon. It reads the preference directly rather than prefNotifColor.
	 */
	private int getNotificationIcon() {
		int prefVal = Integer.parseInt(getPreferences().getString("prefs_notif_color", "-1"));
		int ret = R.drawable.notification_on;
		if (prefVal == -1) {
			ret = R.drawable.notification_on;
		} else if (prefVal == 0) {
			ret = R.drawable.notification_on_0;
		} else if (prefVal == 1) {
			ret = R.drawable.notification_on_1;
		} else if (prefVal == 2) {
			ret = R.drawable.notification_on_2;
		} else if (prefVal == 3) {
			ret = R.drawable.notification_on_3;
		} else if (prefVal == 4) {
			ret = R.drawable.notification_on_4;
		} else if (prefVal == 5) {
			ret = R.drawable.notification_on_5;
		} else if (prefVal == 6) {
			ret = R.drawable.notification_on_6;
		} else if (prefVal == 7) {
			ret = R.drawable.notification_on_7;
		} else if (prefVal == 8) {
			ret = R.drawable.notification_on_8;
		} else if (prefVal == 9) {
			ret = R.drawable.notification_on_9;
		} else if (prefVal == 10) {
			ret = R.drawable.notification_on_10;
		} else if (prefVal == 11) {
			ret = R.drawable.notification_on_11;
		} else if (prefVal == 12) {
			ret = R.drawable.notification_on_12;
		} 
		return ret;
	}
	
	/**
	 * In range means the absolute pitch, in degrees, lies within the two bounds: with defaults 5
	 * and 90, a pitch of -40 gives 40, which is in range. A closed cover always forces false. A
	 * close proximity reading forces false always if "proximity in landscape" is set, and
	 * otherwise only in rotations 0 and 2. An active lock then forces true.
	 */
	private boolean determineIfInRange() {
	    // Index 1 of getRotation is the pitch in degrees after remapping for the display rotation.
	    double normalizedRotation = Math.abs(getRotation()[1]);
		boolean ret = false;

		double lowerOrientationBound = getLowerOrientationBound();
		double upperOrientationBound = getUpperOrientationBound();
		if (normalizedRotation >= lowerOrientationBound &&
				normalizedRotation <= upperOrientationBound) {
			ret = true;
		}
		
		// Determine if the S-View cover is open or closed.
		if (!isSViewOpen()) {
		    ret = false;
		} else {
            // If our proximity sensor is close and we're not in landscape, kill it.
            // If proximity is close and we're in landscape and we have ignoreIfInLandscape set
            // to true, kill it.
            if (prefUseProximity && getCloseProximity()) {
    			if (prefProximityInLandscape == true) {
    				ret = false;
    			} else if (rotation == 0 || rotation == 2) {
    				ret = false;
    			}
            }
            if (getLockTime() > 0) {
                ret = true;
            }
		}
		return ret;
	}
	
	private static boolean inRange = false;
	private static Object inRangeLock = new Object();
	public static boolean isInRange() {
		synchronized(ScreeblBackgroundService.inRangeLock) {
			return inRange;
		}
	}
	private static long lastRangeSwitchTime = System.currentTimeMillis();
    /**
     * True when the current range equals the one asked for and has lasted longer than the delay:
     * asked true, in range for 8000 ms, delay 5000 gives true.
     */
    public static boolean rangeTest(boolean pWithinRange, 
    		long pRequiredTimeDelay) {
		synchronized(inRangeLock) {
	    	long lTimeDelay = System.currentTimeMillis() - 
				lastRangeSwitchTime;
	    	return pWithinRange == inRange &&
		    		pRequiredTimeDelay < lTimeDelay;
		}
    }
	private static Runnable mNotifyLocaleRunnable = null;
	/**
	 * On a real change, records the switch time and, if the locale condition is enabled, re-sends
	 * the requery broadcast at 0, 5, 10, 30 and 60 s. It also broadcasts the new status to API
	 * listeners. Removing pending callbacks first drops the series left over from an earlier
	 * change.
	 */
	public void setInRange(boolean status) {
		synchronized(inRangeLock) {
			if (status != inRange) {
				inRange = status;
				lastRangeSwitchTime = System.currentTimeMillis();
				// One static runnable is kept because removeCallbacks only removes posts of the
				// same object.
				if (mNotifyLocaleRunnable == null) {
					mNotifyLocaleRunnable = new Runnable() {
						@Override
						public void run() {
							sendBroadcast(LOCALE_REQUEST_REQUERY);
						}
					};
				}
				handler.removeCallbacks(mNotifyLocaleRunnable);
				if (prefEnableLocaleCondition) {
					handler.post(mNotifyLocaleRunnable);
					handler.postDelayed(mNotifyLocaleRunnable, 5000);
					handler.postDelayed(mNotifyLocaleRunnable, 10000);
					handler.postDelayed(mNotifyLocaleRunnable, 30000);
					handler.postDelayed(mNotifyLocaleRunnable, 60000);
					Runnable broadcastToApiRunnable = new Runnable() {
						@Override
						public void run() {
							Intent broadCastApiIntent = new Intent(ScreeblApiReceiver.SCREEBL_API_BROADCAST_INTENT_IN_RANGE);
							if (status) {
								broadCastApiIntent.putExtra(ScreeblApiReceiver.SCREEBL_API_BROADCAST_EXTRA_IN_RANGE_STATUS, true);								
							} else {
								broadCastApiIntent.putExtra(ScreeblApiReceiver.SCREEBL_API_BROADCAST_EXTRA_IN_RANGE_STATUS, false);																
							}
							sendBroadcast(broadCastApiIntent);
						}
					};
					handler.post(broadcastToApiRunnable);
				}
			}
		}		
	}

	private double getUpperOrientationBound() {
		return prefLandscapeUpperBoundValue;
	}
	
	private double getLowerOrientationBound() {
		return prefLandscapeLowerBoundValue;
	}
	
	public boolean getCloseProximity() {
		synchronized(closeProximityLock) {
			return closeProximity;
		}
	}
	
	public void setCloseProximity(boolean isInCloseProximity) {
		synchronized(closeProximityLock) {
			closeProximity = isInCloseProximity;			
		}
	}	
	/**
	 * Starts open, so devices that never send the cover broadcast are never blocked by it.
	 */
	private boolean sViewOpen = true;
	private Object sViewOpenLock = new Object();
	
	public boolean isSViewOpen() {
        synchronized(sViewOpenLock) {
            return sViewOpen;
        }
    }
	
	public void setSViewOpen(boolean open) {
	    synchronized(sViewOpenLock) {
	        sViewOpen = open;
	    }
	}
    private boolean upsideDown = false;
    private Object upsideDownLock = new Object();
    /**
     * Set by onAccelerometerChanged with two different thresholds, and read by onProximityChanged
     * to decide whether to blank the screen.
     */
    public boolean isUpsideDown() {
        synchronized(upsideDownLock) {
            return upsideDown;
        }
    }
    public void setUpsideDown(boolean isUpsideDown) {
        synchronized(upsideDownLock) {
            upsideDown = isUpsideDown;          
        }
    }	
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) { 
		// Do nothing
	}
	
	///////////////////////////////////////////////////////////////////////////
	// WAKELOCK CODE
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Lock used by pocket mode: partial while the screen is blanked, briefly full to wake it; the
	 * delayed pause releases it.
	 */
	private PowerManager.WakeLock autoBlankWakeLock = null;
	private String TAG_WAKELOCK = "ScreeblWakeLock";
	
	///////////////////////////////////////////////////////////////////////////
	// Preference handling
	private SharedPreferences preferences = null;
	
	/**
	 * Caches the default preferences, the same store that onCreate and onDestroy register and
	 * unregister the listener on.
	 */
	private SharedPreferences getPreferences() {
		if (preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}
		return preferences;
	}
	
	/**
	 * Maps the preference name to a screen level, falling back to full for unknown names, and
	 * always adds ACQUIRE_CAUSES_WAKEUP. Example: "SCREEN_DIM_WAKE_LOCK" with user activity on
	 * gives SCREEN_DIM, ON_AFTER_RELEASE and ACQUIRE_CAUSES_WAKEUP.
	 */
	public int getWakeLockLevel() {
		String lWakeLevelStr = prefWakeLevel;
		int lWakeLevel = PowerManager.FULL_WAKE_LOCK;
		if (lWakeLevelStr.equals("FULL_WAKE_LOCK")) {
			lWakeLevel = PowerManager.FULL_WAKE_LOCK;
		} else if (lWakeLevelStr.equals("SCREEN_BRIGHT_WAKE_LOCK")) {
			lWakeLevel = PowerManager.SCREEN_BRIGHT_WAKE_LOCK;
		} else if (lWakeLevelStr.equals("SCREEN_DIM_WAKE_LOCK")) {
			lWakeLevel = PowerManager.SCREEN_DIM_WAKE_LOCK;
		}
		if (prefUserActivity) {
		    lWakeLevel |= PowerManager.ON_AFTER_RELEASE;
		}
		return (PowerManager.ACQUIRE_CAUSES_WAKEUP | lWakeLevel);
	}
	
	public int getScreenTimeout() {
		return prefTimeout;
	}
	
	public boolean isDisabledIfDocked() {
		return prefDisableWhenDocked;
	}
	
    public boolean isDisabledIfConnectedToPower() {
        return prefDisableWhenPluggedIn;
    }
	
	/**
	 * Remaps the stored matrix for the display rotation so that pitch is measured against the
	 * screen as shown, and returns azimuth, pitch and roll in degrees. For rotation 0 the matrix
	 * is used directly, and getOrientation reads it while updateLock is still held.
	 */
	public static double[] getRotation() {
		float[] remapped = new float[9];
		synchronized(updateLock) {
			if(rotation == 0.0d) {
				remapped = ScreeblBackgroundService.matrix;
			} else if(rotation == 1.0d) {
				SensorManager.remapCoordinateSystem(ScreeblBackgroundService.matrix, 
						SensorManager.AXIS_Y, 
						SensorManager.AXIS_MINUS_X, remapped);
			} else if(rotation == 2.0d) {
				SensorManager.remapCoordinateSystem(ScreeblBackgroundService.matrix, 
						SensorManager.AXIS_MINUS_X, 
						SensorManager.AXIS_MINUS_Y, remapped);
			} else if(rotation == 3.0d) {
				SensorManager.remapCoordinateSystem(ScreeblBackgroundService.matrix, 
						SensorManager.AXIS_MINUS_Y, 
						SensorManager.AXIS_X, remapped);
			}
			float[] orientation = new float[3];
			SensorManager.getOrientation(remapped, orientation);
            double[] rotationValues = 
                new double[] { Math.toDegrees(orientation[0]),
                    Math.toDegrees(orientation[1]),
                    Math.toDegrees(orientation[2])
            };
			return rotationValues;
		}
	}

	/**
	 * Display.getRotation gives 0 to 3 for quarter turns from the natural orientation; the result
	 * is stored in rotation.
	 */
	private int calculateDeviceRotation() {
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		return display.getRotation();
	}

	private void toast(String m) {
		Toast t = Toast.makeText(this, m, Toast.LENGTH_SHORT);
		t.show();		
	}
	
	/**
	 * Passing a null receiver returns the last sticky battery broadcast without registering
	 * anything. Only AC and USB count as plugged; -1 from a missing extra counts as unplugged.
	 */
	public boolean isPluggedIn() {
	    Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	    int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
	    boolean isPlugged = plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB;
	    return isPlugged;
	}
	
	/**
	 * Any UI mode type other than normal, such as car or desk, counts as docked.
	 */
	public boolean isDocked() {
	    final UiModeManager uiModeMgr = (UiModeManager)getSystemService(Context.UI_MODE_SERVICE);
	    int type = uiModeMgr.getCurrentModeType();
	    return type != Configuration.UI_MODE_TYPE_NORMAL;
	}
	
	/**
	 * A multiplier of 0 disables the keep-alive. Otherwise the first ping fires immediately and
	 * then every getPingFrequency ms; ELAPSED_REALTIME alarms do not wake a sleeping device but
	 * fire when it next wakes.
	 */
	public void startKeepAliveAlarm() {
		if (prefPingFrequencyMultiplier != 0) {
			AlarmManager am =
				(AlarmManager) getSystemService(Context.ALARM_SERVICE);
	    	// set up alarm for ping.
	    	PendingIntent pending = getServicePingIntent();
		
	    	am.setRepeating(
		    	AlarmManager.ELAPSED_REALTIME,
		    	SystemClock.elapsedRealtime(),
		    	getPingFrequency(),
		    	pending
	    	);
	    }
	}
	
	/**
	 * Cancelling before each start matters, because the alarm is repeating and keeps ticking until
	 * stopLockAlarm runs.
	 */
	public void startLockAlarm() {
	    AlarmManager am =
	        (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	    // set up alarm for the lock countdown.
	    PendingIntent pending = getServiceLockPendingIntent();

	    // the first alarm fires one period from now.
	    am.setRepeating(
	        AlarmManager.ELAPSED_REALTIME,
	        SystemClock.elapsedRealtime() + LOCK_ALARM_PERIOD,
	        LOCK_ALARM_PERIOD,
	        pending
	    );
	}
	
	/**
	 * Does nothing when the preference is off. If more than four hours have passed since
	 * "lastVidCheck", stores now and runs the check one minute later on the handler. Otherwise it
	 * arms the alarm four hours from now; the check then re-arms the alarm itself.
	 */
	public void startVideoCheckAlarm() {
	    SharedPreferences prefs = getPreferences();
	    long lastCheck = prefs.getLong("lastVidCheck", 0);
	    long time = System.currentTimeMillis();
	    if (!prefVideoCheck) {
	    	Log.d("SCREEBL", "  **** Video check disabled in preferences.  " +
	    			"WILL NOT CHECK FOR NEW VIDEOS ON FEED.");
	    	return;
	    }
	    if ((time - lastCheck) > VIDEO_CHECK_FREQ) {
	        prefs.edit().putLong("lastVidCheck", time).commit();
	        handler.postDelayed(new Runnable() {
				@Override
				public void run() {
                    handleCheckForNewVideo();
				}
			}, 1 * 60 * 1000);
	    } else {
	        Log.d("SCREEBL", "  **** Checked for video recently.  Delaying....");
	        restartVideoCheckAlarm();
	        return;
	    }
	}
	
	public void restartVideoCheckAlarm() {
        AlarmManager am =
            (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // set up alarm for the next video check.
        PendingIntent pending = getVideoCheckIntent();
        // set replaces any pending alarm for the same PendingIntent, so repeated calls never stack
        // extra checks.
        am.set(AlarmManager.ELAPSED_REALTIME, 
                SystemClock.elapsedRealtime() + VIDEO_CHECK_FREQ,
                pending);	    
	}
	
	public void stopVideoCheckAlarm() {
        AlarmManager am =
            (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	    PendingIntent pending = getVideoCheckIntent();
	    am.cancel(pending);
	}
	
	public void stopKeepAliveAlarm() {
		AlarmManager am =
			(AlarmManager) getSystemService(Context.ALARM_SERVICE);
		PendingIntent pending = getServicePingIntent();
		am.cancel(pending);
	}
	
	public void stopLockAlarm() {
	    AlarmManager am =
	        (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	    PendingIntent pending = getServiceLockPendingIntent();
	    am.cancel(pending);		
	}
	
	private PendingIntent servicePingPendingIntent = null;
	private PendingIntent videoCheckPendingIntent = null;
	private PendingIntent serviceLockPendingIntent = null;
	
	/**
	 * Each PendingIntent is created once and kept, so the cancel calls match the alarms that were
	 * set; the action "nothing" and distinct request codes keep them from matching each other.
	 */
	private PendingIntent getServicePingIntent() {
		if (servicePingPendingIntent == null) {
			Intent i = new Intent(this, ScreeblPingAlarmReceiver.class);
			i.setAction("nothing");
			servicePingPendingIntent = PendingIntent.getBroadcast(this, ALARM_PING, i, PendingIntent.FLAG_UPDATE_CURRENT);	
		}
		return servicePingPendingIntent;
	}
	
    private PendingIntent getVideoCheckIntent() {
        if (videoCheckPendingIntent == null) {
            Intent i = new Intent(this, ScreeblVideoCheckAlarmReceiver.class);
            i.setAction("nothing");
            videoCheckPendingIntent = PendingIntent.getBroadcast(this, ALARM_VIDCHECK, i, PendingIntent.FLAG_UPDATE_CURRENT);  
        }
        return videoCheckPendingIntent;
    }
	
    private PendingIntent getServiceLockPendingIntent() {
        if (serviceLockPendingIntent == null) {
            Intent i = new Intent(this, ScreeblLockAlarmReceiver.class);
            i.setAction("nothing"); // make sure no other intents are "equals"
            serviceLockPendingIntent = PendingIntent.getBroadcast(this, ALARM_LOCK, i, PendingIntent.FLAG_UPDATE_CURRENT); 
        }
        return serviceLockPendingIntent;
    }


	/**
	 * Example: checkFreq 3000 and multiplier 20 give a 60000 ms ping interval; a multiplier of 0
	 * gives 0, and startKeepAliveAlarm then sets no alarm.
	 */
	public long getPingFrequency() {
		return getCheckFreq() * prefPingFrequencyMultiplier;
	}

	//-------Preference Values---------------------------------------------
	private long prefCheckFreq;
	private long prefLastCheckTime;
	private boolean prefEnableSoundNotif;
	private boolean prefEnableToastNotif;
	private int prefLandscapeUpperBoundValue;
	private int prefLandscapeLowerBoundValue;
	private String prefWakeLevel;
	private boolean prefUserActivity;
	private int prefTimeout;
	private boolean prefDisableWhenDocked;
	private boolean prefDisableWhenPluggedIn;
	private boolean prefUseProximity;
	private boolean prefProximityInLandscape;
	private int prefAutoPocket;
	private int prefAutoPocketUnlockDelay;
	private boolean prefEnableLocaleCondition;
	private long prefOrientationCheckFrequency;
	private boolean prefVideoCheck;
	private int prefNotifColor;
	private boolean prefNotifEnabled;
	private int prefPingFrequencyMultiplier;
	private Map<String, Boolean> prefAppExceptions;
	private long prefStillnessTimeout;
	private float prefStillnessThreshold;
	//----------------------------------------------------------------------

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (key == null) {
			// nothing to do for a null key
		} else if (key.equals("prefs_timeout")) {
			// Stored as a string of milliseconds (default "15000"), and written straight to the
			// system timeout setting.
			prefTimeout = Integer.parseInt(prefs.getString("prefs_timeout", "15000"));
			updateSystemScreenTimeoutFromPrefs();
		} else if (key.equals("status.checkFreq")) {
			prefCheckFreq = prefs.getLong("status.checkFreq", STATUS_CHECK_FREQ_DEF);
		} else if (key.equals("status.lastCheckTime")) {
			prefLastCheckTime = prefs.getLong("status.lastCheckTime", 0);
		} else if (key.equals("prefs_enable_sound_notif")) {
			prefEnableSoundNotif = prefs.getBoolean("prefs_enable_sound_notif", false);
		} else if (key.equals("prefs_enable_toast_notif")) {
			prefEnableToastNotif = prefs.getBoolean("prefs_enable_toast_notif", false);
		} else if (key.equals("prefs_landscape_upper_bound_value")) {
			// Bounds for determineIfInRange in degrees of absolute pitch, 5 to 90 by default.
			prefLandscapeUpperBoundValue = prefs.getInt("prefs_landscape_upper_bound_value", 90);
		} else if (key.equals("prefs_landscape_lower_bound_value")) {
			prefLandscapeLowerBoundValue = prefs.getInt("prefs_landscape_lower_bound_value", 5);
		} else if (key.equals("prefs_wake_level")) {
			prefWakeLevel = prefs.getString("prefs_wake_level", "SCREEN_BRIGHT_WAKE_LOCK");
		} else if (key.equals("prefs_timeout")) {
			prefTimeout = prefs.getInt("prefs_timeout", 0);
		} else if (key.equals("prefs_disable_when_docked")) {
			prefDisableWhenDocked = prefs.getBoolean("prefs_disable_when_docked", false);
		} else if (key.equals("prefs_disable_when_plugged_in")) {
            prefDisableWhenPluggedIn = prefs.getBoolean("prefs_disable_when_plugged_in", false);
		} else if (key.equals("prefs_use_proximity")) {
			// Defaults to on; the listener is re-registered or removed at once so the change takes
			// effect without a restart.
			prefUseProximity = prefs.getBoolean("prefs_use_proximity", true);
			registerProximitySensorListener();
		} else if (key.equals("prefs_proximity_in_landscape")) {
			prefProximityInLandscape = prefs.getBoolean("prefs_proximity_in_landscape", false);
		} else if (key.equals("prefs_auto_pocket")) {
			// 0 turns pocket mode off; any other value is the delay in ms before the screen
			// receiver pauses after pocket blanking.
			prefAutoPocket = Integer.parseInt(prefs.getString("prefs_auto_pocket", "0"));
		} else if (key.equals("prefs_auto_pocket_unlock_delay")) {
			prefAutoPocketUnlockDelay = Integer.parseInt(prefs.getString("prefs_auto_pocket_unlock_delay", "500"));
		} else if (key.equals("prefs_user_activity")) {
		    prefUserActivity = prefs.getBoolean("prefs_user_activity", true);
		} else if (key.equals("prefs_enable_locale_condition")) {
		    prefEnableLocaleCondition = prefs.getBoolean("prefs_enable_locale_condition", true);
		} else if (key.equals("prefs_orientation_check_frequency")) {
		    // Also updates the shared checkFreq, which changes both the evaluation interval and
		    // the ping interval.
		    prefOrientationCheckFrequency = Long.parseLong(prefs.getString("prefs_orientation_check_frequency", "3000"));
		    setCheckFreq(prefOrientationCheckFrequency);
		} else if (key.equals("prefs_video_check")) {
	        prefVideoCheck = prefs.getBoolean("prefs_video_check", true);
	    } else if (key.equals("prefs_notif_color")) {
	    	prefNotifColor = Integer.parseInt(prefs.getString("prefs_notif_color", "-1"));
	    	if (inRangeNotification != null) {
	    		// Only an existing notification is refreshed, so the new icon shows at once.
	    		updateRangeNotification(this.isInRange());
	    	}
	    } else if (key.equals("prefs_enable_notif")) {
	    	prefNotifEnabled = prefs.getBoolean("prefs_enable_notif", true);
	    	if (inRangeNotification != null) {
	    		resetRangeNotification();
	    	}
	    } else if (key.equals("prefs_ping")) {
		    // Default "0" disables the keep-alive; the alarm is restarted so a new interval takes
		    // effect at once.
		    prefPingFrequencyMultiplier = Integer.parseInt(
		    		prefs.getString("prefs_ping", "0"));
		    stopKeepAliveAlarm();
		    startKeepAliveAlarm();
		} else if (key.equals("prefs_app_exceptions")) {
			String v = prefs.getString("prefs_app_exceptions", "");
			// Parsed into a map from package name to Boolean; processOrientation checks the
			// foreground package against its keys.
			prefAppExceptions = AppSelectPreference.fromPersistedPreferenceValue(v);
		} else if (key.equals("prefs_stillness_timeout")) {
			// Changing either stillness setting clears the timeout flag, so the screen is not held
			// off by a result computed under the old values.
			prefStillnessTimeout = Long.parseLong(prefs.getString("prefs_stillness_timeout", "0"));
			stillnessTimeoutOccurred = false;
		} else if (key.equals("prefs_stillness_threshold")) {
			prefStillnessThreshold = Float.parseFloat(prefs.getString("prefs_stillness_threshold", "0.5"));
			stillnessTimeoutOccurred = false;
		}
	}
	
    private void updateSystemScreenTimeoutFromPrefs() {
        Settings.System.putInt(this.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, getScreenTimeout());
    }   
    
    /**
     * The new listener is called at once with the current state, so it never has to query it
     * separately.
     */
    public static void registerRunningStateListener(RunningStateListener r) {
		runningStateListeners.add(r);
		r.runningStateChanged(getRunningState());
	}
	
	public static void unregisterRunningStateListener(RunningStateListener r) {
		runningStateListeners.remove(r);
	}
	
	public void debug(String msg) {
		Log.d("SCREEBL", msg);
	}
	
	public static interface RunningStateListener {
		public void runningStateChanged(RunningState newState);
	}
	
	/**
	 * Device admin component whose activation lets turnOffScreen call DevicePolicyManager.lockNow.
	 */
	public static class ScreeblDeviceAdminReceiver extends DeviceAdminReceiver {
        @Override
        public void onEnabled(Context context, Intent intent) {
            super.onEnabled(context, intent);
        }
	}	
}
