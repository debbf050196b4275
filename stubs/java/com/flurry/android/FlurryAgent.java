/*
 * Stand-in for the Flurry analytics agent: the two calls the app makes, which only log.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
	/**
	 * Real Flurry starts a session for apiKey.
	 */
	public static void onStartSession(Context context, String apiKey) {
		Log.d("FlurryAgent", "session start");
	}

	public static void onEndSession(Context context) {
		Log.d("FlurryAgent", "session end");
	}
}
