/*
 * A list preference that opens its choice dialog only for a purchased license, shows the upgrade
 * dialog otherwise, and marks its row as pro-only.
 */
package com.galrilor.screebl.prefs;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;

import com.galrilor.screebl.ScreeblBackgroundService;
import com.galrilor.screebl.ScreeblConfigProvider;
import com.galrilor.screebl.ScreeblUtility;

public class RegisteredUserListPreference extends ListPreference {

	public RegisteredUserListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RegisteredUserListPreference(Context context) {
		super(context);
	}
	
	@Override 
	protected void onClick() { 
		ScreeblConfigProvider cp = ScreeblBackgroundService.getConfigProvider();
		// A null config provider lets the click through, the same as a purchased license.
		if (cp != null && cp.getLicenseLevel(this.getContext()) != ScreeblConfigProvider.LicenseLevel.PURCHASED) {
    		ScreeblUtility.showUpgradeDialog(this.getContext());
    	} else {
    		super.onClick(); 
    	}
    }
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// Applied on each bind, so a recycled row view gets the pro-only marking again.
		ScreeblUtility.augmentPreferenceViewAsProOnly(this, view); 
	}
	
}
