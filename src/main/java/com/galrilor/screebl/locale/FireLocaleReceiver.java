/*
 * Applies a Locale plug-in setting. When Locale fires a setting, the receiver scrubs the incoming
 * bundle and copies each enabled entry into the app's default SharedPreferences. Bundle keys carry
 * the LocaleConstants prefix, and a companion boolean ending in IS_USED says whether the entry
 * applies. The run state entry is not stored; it becomes a start, resume, pause or stop request to
 * ScreeblBackgroundService, depending on the service's current running state. Preference writes
 * are collected and committed together at the end, while service requests go out immediately as
 * each key is met.
 */
package com.galrilor.screebl.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.galrilor.screebl.ScreeblBackgroundService;
import com.galrilor.screebl.locale.bundle.BundleScrubber;

/**
 * This is the "fire" BroadcastReceiver for a Locale Plug-in.
 * 
 * <p>
 * If the Plug-in wants to modify an app's settings, the actual modifications should be performed in the
 * BroadcastReceiver.
 * <p>
 * This BroadcastReceiver is truly "fire and forget." It never calls
 * {@link BroadcastReceiver#goAsync()}.
 */
public final class FireLocaleReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, final Intent intent) {
        
        // Any other action returns before the extras are read.
        if (!com.twofortyfouram.locale.Intent.ACTION_FIRE_SETTING.equals(intent.getAction())) {
            return;
        }
        
        BundleScrubber.scrub(intent);
        final Bundle lLocaleExtras = intent.getBundleExtra(com.twofortyfouram.locale.Intent.EXTRA_BUNDLE);
        BundleScrubber.scrub(lLocaleExtras);

        // Checked after scrubbing; a fire without a bundle changes nothing.
        if (null == lLocaleExtras) {
            return;
        }

        setScreeblSettingsFromBundle(context, lLocaleExtras);
        
    }

    /**
     * Set the appropriate SharedPreference settings
     * 
     * @param pContext the context used to reach the preferences and the service
     * @param pBundle the Locale settings bundle
     */
    private void setScreeblSettingsFromBundle(final Context pContext, final Bundle pBundle) {
        final SharedPreferences lPrefs = PreferenceManager.getDefaultSharedPreferences(pContext.getApplicationContext());
        final SharedPreferences.Editor lPrefsEditor = lPrefs.edit();
        
        for (String key : pBundle.keySet()) {
	        // The IS_USED flags themselves are skipped here and are only read through their base
	        // key below.
	        if (key.startsWith(LocaleConstants.LOCALE_SETTING_PREFIX) && !key.endsWith(LocaleConstants.IS_USED)) {

	        	// Strips the prefix; for example, "com.galrilor.screebl.locale_run_state" becomes
	        	// "locale_run_state".
	        	String prefKey = LocaleConstants.decodeKey(key);
	        	// A missing flag counts as unused, so only entries with an explicit true flag are
	        	// applied.
	        	boolean isUsed = pBundle.getBoolean(key+LocaleConstants.IS_USED,false);
	        	
	        	if (isUsed) {
			        
		        	// Run State must be set right away
		        	if (prefKey.equals(LocaleConstants.RUN_STATE)) {
		        		
		        		// A request is sent only for the four pairings tested below. Any other
		        		// pairing, such as PAUSED while the service is OFF or RUNNING while it is
		        		// ON, sends nothing.
		        		final ScreeblBackgroundService.RunningState currentRunningState = ScreeblBackgroundService.getRunningState();

		        		final String lRunState = pBundle.getString(key);
		
		        		// what action to take
		        		if (lRunState.equals("RUNNING") && currentRunningState == ScreeblBackgroundService.RunningState.PAUSED) {
		        			// Resume the paused service
		        			pContext.startService(new Intent(ScreeblBackgroundService.ACTION_RESUME_BACKGROUND_SERVICE,
		        					ScreeblBackgroundService.BOGUS_URI,
		        					pContext,ScreeblBackgroundService.class));
		        		} else if (lRunState.equals("RUNNING") && currentRunningState == ScreeblBackgroundService.RunningState.OFF) {
		        			// Start the stopped service
		        			pContext.startService(new Intent(ScreeblBackgroundService.ACTION_START_BACKGROUND_SERVICE,
		        					ScreeblBackgroundService.BOGUS_URI,
		        					pContext,ScreeblBackgroundService.class));
		        		} else if (lRunState.equals("PAUSED") && currentRunningState == ScreeblBackgroundService.RunningState.ON) {
		        			// Pause the running service
		        			pContext.startService(new Intent(ScreeblBackgroundService.ACTION_PAUSE_BACKGROUND_SERVICE,
		        					ScreeblBackgroundService.BOGUS_URI,
		        					pContext,ScreeblBackgroundService.class));
		        		} else if (lRunState.equals("DISABLED") && (currentRunningState == ScreeblBackgroundService.RunningState.ON || currentRunningState == ScreeblBackgroundService.RunningState.PAUSED)) {
		        			// DISABLED stops the service whether it is running or paused.
		        			pContext.startService(new Intent(ScreeblBackgroundService.ACTION_STOP_BACKGROUND_SERVICE,
		        					ScreeblBackgroundService.BOGUS_URI,
		        					pContext,ScreeblBackgroundService.class));
		        		}
		        	} else if (prefKey.equals("prefs_landscape")) {
		        			
		        		// The declaration of this range uses TWO keys in the bundles, not one.
		        		// Therefore, the automatically generated _IS_USED boolean only covers the base key.
		            	
		        		lPrefsEditor.putInt("prefs_landscape_lower_bound_value", pBundle.getInt(key+LocaleConstants.RANGE_MIN));
		        		// The _MIN and _MAX keys also pass the prefix filter on their own. The
		        		// loop skips them unless the bundle holds a matching _MIN_IS_USED or
		        		// _MAX_IS_USED flag. getInt yields 0 when a bound is missing.
		        		lPrefsEditor.putInt("prefs_landscape_upper_bound_value", pBundle.getInt(key+LocaleConstants.RANGE_MAX));
		        			
		        	/* The following code should work generically for all the different string and boolean
		        	 * preference except for the orientation range hack. As configuration gets more complex,
		        	 * the use of specific key comparisons will need to become more specific.
		        	 */
		        	} else {
			        	
			        	// Only String and Boolean values are written. Any other type, such as an
			        	// Integer, is dropped without a write.
			        	Object lVal = pBundle.get(key);
			        	
			        	if (lVal instanceof String) {
			        		lPrefsEditor.putString(prefKey, (String)lVal);
			        	} else if (lVal instanceof Boolean) {
			        		lPrefsEditor.putBoolean(prefKey, (Boolean)lVal);
			        	}
		        	}
	        	}
	        }
        }
        // A single commit writes all collected preference changes at once, after every run-state
        // request has already been sent.
        lPrefsEditor.commit();
    }
    
}
