/*
 * Main activity that mirrors the background service's running state and drives it through intents.
 * onCreate primes the service, then registers itself with the config provider and as a
 * running-state listener. onDestroy undoes both registrations, so the service's static listener
 * list stops holding a dead activity. Every callback from either source funnels into refresh,
 * which redraws the state text, the toggle label and the upgrade button's visibility on the UI
 * thread. Button taps only send intents or pass the request to the provider; the screen never
 * changes the service's state itself.
 */
package com.galrilor.screebl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galrilor.screebl.ScreeblBackgroundService.RunningState;
import com.galrilor.screebl.prefs.ScreeblPreferences;

/**
 * The main screen: shows whether the service runs, starts and stops it, and leads to the
 * settings and the upgrade.
 */
public class ScreeblConfig extends Activity implements ScreeblBackgroundService.RunningStateListener,
		ScreeblConfigProviderCallbacks {

	private TextView mState;
	private Button mToggle;
	private Button mUpgrade;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config);
		mState = (TextView) findViewById(R.id.config_state);
		mToggle = (Button) findViewById(R.id.config_toggle);
		mUpgrade = (Button) findViewById(R.id.config_upgrade);

		mToggle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only OFF leads to a start. ON and PAUSED both count as running, so a tap while
				// paused stops the service.
				String lAction = ScreeblBackgroundService.getRunningState() == RunningState.OFF
						? ScreeblBackgroundService.ACTION_START_BACKGROUND_SERVICE
						: ScreeblBackgroundService.ACTION_STOP_BACKGROUND_SERVICE;
				startService(new Intent(lAction, ScreeblBackgroundService.BOGUS_URI, ScreeblConfig.this,
						ScreeblBackgroundService.class));
			}
		});
		findViewById(R.id.config_settings).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(ScreeblConfig.this, ScreeblPreferences.class));
			}
		});
		mUpgrade.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ScreeblBackgroundService.getConfigProvider().handleUpgradeRequest(ScreeblConfig.this);
			}
		});

		startService(new Intent(ScreeblBackgroundService.ACTION_PRIME, ScreeblBackgroundService.BOGUS_URI, this,
				ScreeblBackgroundService.class));
		ScreeblBackgroundService.getConfigProvider().registerCallbackProvider(this);
		ScreeblBackgroundService.registerRunningStateListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ScreeblUtility.startFlurrySession(this, ScreeblBackgroundService.getConfigProvider());
	}

	@Override
	protected void onStop() {
		super.onStop();
		ScreeblUtility.stopFlurrySession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ScreeblBackgroundService.unregisterRunningStateListener(this);
		ScreeblBackgroundService.getConfigProvider().unregisterCallbackProvider(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The provider sees every result first; only results it reports as unhandled reach the
		// Activity default.
		if (!ScreeblBackgroundService.getConfigProvider().onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The store's page for pPackageName, or null when nothing on the device can open it.
	 */
	public static Intent generateUpgradIntent(Activity pActivity, String pPackageName) {
		// Returns null rather than an intent no app can resolve, so callers can check before
		// calling startActivity, which would throw ActivityNotFoundException for an unresolved
		// intent.
		Intent lIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pPackageName));
		if (pActivity.getPackageManager().resolveActivity(lIntent, 0) == null) {
			return null;
		}
		return lIntent;
	}

	private void refresh() {
		// runOnUiThread runs the block at once when already on the UI thread and posts it
		// otherwise, so callbacks arriving on other threads still touch the views only there.
		runOnUiThread(new Runnable() {
			public void run() {
				RunningState lState = ScreeblBackgroundService.getRunningState();
				mState.setText(getString(R.string.config_state, lState.name()));
				// ON and PAUSED both show the stop label, matching the click handler, which also
				// treats only OFF as stopped.
				mToggle.setText(lState == RunningState.OFF ? R.string.config_start : R.string.config_stop);
				boolean lPurchased = ScreeblBackgroundService.getConfigProvider()
						.getLicenseLevel(ScreeblConfig.this) == ScreeblConfigProvider.LicenseLevel.PURCHASED;
				// GONE rather than INVISIBLE, so a purchased licence frees the button's space in
				// the layout.
				mUpgrade.setVisibility(lPurchased ? View.GONE : View.VISIBLE);
			}
		});
	}

	public void runningStateChanged(RunningState newState) {
		refresh();
	}

	public void showError(String msg, Throwable t) {
		new AlertDialog.Builder(this).setMessage(msg).setNeutralButton(android.R.string.ok, null).show();
	}

	public void updateUi() {
		refresh();
	}

	/**
	 * The message and the busy flag are not shown; like the other provider callbacks, this just
	 * redraws from the current state.
	 */
	public void indicateBusy(String msg, boolean isBusy) {
		refresh();
	}

	public void upgradeSuccessful() {
		refresh();
	}

	public void licenseCheckComplete(ScreeblConfigProvider.LicenseLevel level) {
		refresh();
	}
}
