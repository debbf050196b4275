/*
 * Restarts the background service after a package upgrade broadcast, but only when the broadcast
 * names this app's own package and the restart preference allows it. All failures are caught and
 * logged, so the receiver never throws back to the system.
 */
package com.galrilor.screebl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Data is the package URI; only the URI naming this app's package is treated as ours.
 */
public class RestartOnUpgradeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Log.d("SCREEBL", "---> SCREEBL Package Upgraded: " + intent.getDataString());
			// Null data also goes to the else branch. For a "package:" URI the scheme-specific
			// part is the bare package name, which is compared with this app's name.
			if(intent.getData() != null && intent.getData().getSchemeSpecificPart().equals(context.getApplicationInfo().packageName)) {
				Context appContext = context.getApplicationContext();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
				// A missing preference reads as true, so the restart happens unless it has been
				// switched off.
				boolean restart = prefs.getBoolean("prefs_restart_on_upgrade", true);
				if(restart) {
					Log.i("SCREEBL", "--> Restarting Screebl Service after Reinstall...");
					Intent startServiceIntent = new Intent(ScreeblBackgroundService.ACTION_START_BACKGROUND_SERVICE, ScreeblBackgroundService.BOGUS_URI,
							context, ScreeblBackgroundService.class);
					context.startService(startServiceIntent);
				}
			}else {
				Log.i("SCREEBL", "--> non Screebl install");
			}
		} catch (Throwable e) {
			Log.d("SCREEBL","Error restarting Screebl after upgrade.", e);
		}
	}

}
