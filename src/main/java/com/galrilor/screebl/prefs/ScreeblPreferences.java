/*
 * A settings screen built from R.xml.preferences that keeps each summary prefixed with its current
 * value and turns proximity-dependent options on or off. At creation it replays every stored key
 * through onSharedPreferenceChanged, so the screen matches saved values. After that it reacts to
 * changes only while resumed. Turning on auto-pocket first asks for device administration. Between
 * onCreate and onDestroy it is registered with the config provider, which can show errors as
 * alerts or close the screen after an upgrade.
 */
package com.galrilor.screebl.prefs;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.galrilor.screebl.R;
import com.galrilor.screebl.ScreeblBackgroundService;
import com.galrilor.screebl.ScreeblConfigProvider;
import com.galrilor.screebl.ScreeblConfigProviderCallbacks;
import com.galrilor.screebl.ScreeblUtility;

import java.util.Map;

public class ScreeblPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, ScreeblConfigProviderCallbacks {
	
	protected DevicePolicyManager mDPM;
	protected ComponentName mDeviceAdminReceiver;
	
    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        addPreferencesFromResource(R.xml.preferences);
        
        // Get a handle to the Device Policy Manager and this app's admin receiver
        mDPM = (DevicePolicyManager)this.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Identifies the app's device admin receiver for the admin check and for the activation
        // request.
        mDeviceAdminReceiver = new ComponentName(ScreeblPreferences.this, 
				ScreeblBackgroundService.ScreeblDeviceAdminReceiver.class);
        
        SharedPreferences sp = this.getPreferenceScreen().getSharedPreferences();
        Map<String, ?> prefs = sp.getAll();
        
        // Runs each stored key once so summaries and enabled states are right before any change
        // arrives.
        for (String k: prefs.keySet()) {
        	this.onSharedPreferenceChanged(sp, k);
        }
        
        // Paired with unregisterCallbackProvider in onDestroy.
        ScreeblBackgroundService.getConfigProvider().registerCallbackProvider(this);
    }
    
    
    @Override
	protected void onStop() {
		super.onStop();
		ScreeblUtility.stopFlurrySession(this);
	}
    
    
    @Override
	protected void onStart() {
		super.onStart();
		ScreeblUtility.startFlurrySession(this, ScreeblBackgroundService.getConfigProvider());
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		ScreeblBackgroundService.getConfigProvider().unregisterCallbackProvider(this);
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so changes are handled only while the screen is
		// in the foreground.
		this.getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		this.getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}
    
	private boolean isActiveAdmin() {        
        return mDPM.isAdminActive(this.mDeviceAdminReceiver);
	}
	@Override @Deprecated
	public boolean onPreferenceTreeClick(PreferenceScreen pPreferenceScreen,
			Preference pPreference) {
		boolean lRet = false;
		
		// Without admin rights, clicking auto-pocket opens the system activation prompt and
		// returns true, so the default click handling never runs.
		if (pPreference.getKey().equals("prefs_auto_pocket") && !this.isActiveAdmin()) {
			// Has been turned on, so launch the system activity for activating device administration
	        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
	        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, this.mDeviceAdminReceiver);
	        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, 
	        		this.getResources().getString(R.string.device_admin_description));
	        this.startActivityForResult(intent, 0);
	        lRet = true; // leave it!
		}
		
		if (!lRet) {
			lRet = super.onPreferenceTreeClick(pPreferenceScreen, pPreference);
		}
		return lRet;
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences pSharedPreferences,
			String pKey) 
	{
		// all landscape-related keys share one summary preference
		if (pKey != null && pKey.contains("landscape"))
			pKey = "prefs_landscape";
		// Keys containing "landscape" are redirected first, so all of them update one summary.
		Preference p = this.findPreference(pKey);
		
		// Summaries take the form "value - text". The first call finds no '-' and prepends the
		// entry, giving "Red - Sets color"; a later call with "Blue" finds '-' at index 4, keeps
		// substring(6), and gives "Blue - Sets color". The color picker is excluded.
		if (p instanceof ListPreference && !(p instanceof SimpleColorPickerPreference)) {
			String summary = p.getSummary().toString();
			CharSequence entry = ((ListPreference)p).getEntry();
			int lIdx = summary.indexOf('-');
			
			if (lIdx == -1)
				p.setSummary(entry + " - " + summary);
			else
				p.setSummary(entry + " - " + summary.substring(lIdx + 2));
		} else if (p instanceof RangePreference) {
			// Same scheme with the stored bounds, for example "5° to 90° - " followed by the
			// original text.
			String summary = p.getSummary().toString();
			final int lb = ((RangePreference)p).getLowerBoundValue();
			final int up =((RangePreference)p).getUpperBoundValue();			
			int lIdx = summary.indexOf('-');
			
			if (lIdx == -1)
				p.setSummary(lb+"° to " + up +"° - " + summary);
			else
				p.setSummary(lb+"° to " + up +"° - " + summary.substring(lIdx + 2));
		}
		
		// When proximity is off (the default when unset), the three dependent preferences are
		// disabled; turning it on enables them again.
		if (pKey!= null && pKey.equals("prefs_use_proximity")) { //toggle child prefs
			if (!this.getPreferenceManager().getSharedPreferences().getBoolean("prefs_use_proximity", false)) {
				this.findPreference("prefs_proximity_in_landscape").setEnabled(false);
				this.findPreference("prefs_auto_pocket").setEnabled(false);
				this.findPreference("prefs_auto_pocket_unlock_delay").setEnabled(false);
			} else {
				this.findPreference("prefs_proximity_in_landscape").setEnabled(true);
				this.findPreference("prefs_auto_pocket").setEnabled(true);
				this.findPreference("prefs_auto_pocket_unlock_delay").setEnabled(true);					
			}			
		}
	}

	@Override
	public void licenseCheckComplete(ScreeblConfigProvider.LicenseLevel pNewLicenseLevel) {
		// don't care
	}

	@Override
	public void showError(String pErrMsg, Throwable pOrNull) {
		// Errors appear as a dialog; the Throwable is ignored.
		this.alert(pErrMsg);
	}
		
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		// A null listener means the OK button only closes the dialog.
		bld.setNeutralButton("OK", null);
		Log.d("SCREEBL", "Showing alert dialog: " + message);
		bld.create().show();
	}

	@Override
	public void indicateBusy(String pMessage, boolean pIsBusy) {
		//don't care
	}

	@Override
	public void updateUi() {
		//don't care
	}


	@Override
	public void upgradeSuccessful() {
		// A completed upgrade closes the settings screen.
		finish();
	}
	
}
