/*
 * Turns the lock alarm broadcast into a start request for ScreeblBackgroundService carrying
 * ACTION_LOCK_TICK.
 */
package com.galrilor.screebl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ScreeblLockAlarmReceiver extends BroadcastReceiver {
	@Override

	public void onReceive(Context context, Intent intent) {
		Log.d("SCREEBL", "---> Screebl LOCK alarm received.");

		Intent i = new Intent(context, ScreeblBackgroundService.class);
		i.setAction(ScreeblBackgroundService.ACTION_LOCK_TICK);
		i.setData(ScreeblBackgroundService.BOGUS_URI);
		// The service does the lock-tick work; this receiver keeps no state and returns at once.
		context.startService(i);
	}
}
