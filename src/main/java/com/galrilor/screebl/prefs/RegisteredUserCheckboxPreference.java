/*
 * A checkbox preference that toggles only when the config provider reports a purchased license;
 * otherwise a click opens the upgrade dialog instead. Its view is also marked as a pro-only
 * option.
 */
package com.galrilor.screebl.prefs;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.galrilor.screebl.ScreeblBackgroundService;
import com.galrilor.screebl.ScreeblConfigProvider;
import com.galrilor.screebl.ScreeblUtility;

public class RegisteredUserCheckboxPreference extends CheckBoxPreference {

	public RegisteredUserCheckboxPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public RegisteredUserCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RegisteredUserCheckboxPreference(Context context) {
		super(context);
	}
	
	@Override 
	protected void onClick() { 
		ScreeblConfigProvider cp = ScreeblBackgroundService.getConfigProvider();
		// With no config provider available, the click falls through to the normal toggle.
		if (cp != null && cp.getLicenseLevel(this.getContext()) != ScreeblConfigProvider.LicenseLevel.PURCHASED) {
    		ScreeblUtility.showUpgradeDialog(this.getContext());
    	} else {
    		super.onClick(); 
    	}
    }
	@Override
	protected View onCreateView(ViewGroup parent) {
		View ret = super.onCreateView(parent); 
		// The pro-only marking is added once, when the row view is first created.
		ScreeblUtility.augmentPreferenceViewAsProOnly(this, ret);
		return ret;
	}

}
