/*
 * Answers a Locale condition query by reporting whether the range test of ScreeblBackgroundService
 * holds. The receiver scrubs the request and reads the in-range flag and delay saved by
 * EditConditionActivity. It then sets the result code to satisfied or unsatisfied, or to unknown
 * whenever the service is not ON.
 */
package com.galrilor.screebl.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.galrilor.screebl.ScreeblBackgroundService;
import com.galrilor.screebl.locale.bundle.BundleScrubber;

/**
 * This is the "query" BroadcastReceiver for a Locale Plug-in.
 */
public final class QueryReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

        if (!com.twofortyfouram.locale.Intent.ACTION_QUERY_CONDITION.equals(intent.getAction())) {

            Log.w(this.getClass().getSimpleName(), "Received unexpected Intent action"); //$NON-NLS-1$

            return;
        }

        BundleScrubber.scrub(intent);
        final Bundle bundle = intent.getBundleExtra(com.twofortyfouram.locale.Intent.EXTRA_BUNDLE);
        BundleScrubber.scrub(bundle);

        if (null == bundle) {
            Log.e(this.getClass().getSimpleName(), "Received null BUNDLE"); //$NON-NLS-1$

            return;
        }

        // A missing flag defaults to in-range, matching the editor's default bundle.
        final boolean lMatchInRange = bundle.getBoolean(LocaleConstants.LOCALE_CONDITION_BUNDLE_KEY_IN_RANGE,true);
        long lDelay = 0;
        try {
        	// A missing or non-numeric delay throws here, is logged, and leaves the delay at 0.
        	lDelay = Long.parseLong(bundle.getString(LocaleConstants.LOCALE_CONDITION_BUNDLE_KEY_DELAY));
        } catch (final Throwable t) {
        	Log.e(this.getClass().getSimpleName(), "Error parsing time delay.", t);
        }
       
        //
        // If the service is not running, or if it is paused, then the condition is unknown
        //
        
        ScreeblBackgroundService.RunningState lState = ScreeblBackgroundService.getRunningState();

        //
		// Determine current orientation
		//
        ScreeblBackgroundService.getRotation();

        // Locale result codes: 16 = satisfied, 17 = unsatisfied, 18 = unknown
        if (lState != ScreeblBackgroundService.RunningState.ON) {
        	setResultCode(18);
        } else if (ScreeblBackgroundService.rangeTest(lMatchInRange,lDelay)) {
            setResultCode(16);
        } else {
            setResultCode(17);
        }
    }

}
