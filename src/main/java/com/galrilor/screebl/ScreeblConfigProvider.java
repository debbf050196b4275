/*
 * Defines the base for a pluggable licensing and configuration provider. createConfigProvider
 * loads a concrete subclass by reflection, and the constructor fills the option map from that
 * subclass. A synchronized callback list fans events out to registered clients. Subclasses drive
 * the lifecycle through initialize, onActivityResult and shutdown, set the shared isInitialized
 * flag, and report progress through the protected notifier methods, each of which walks every
 * registered callback. Events are not replayed, so callers should register callbacks before
 * initialize to hear what setup reports.
 */
package com.galrilor.screebl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class ScreeblConfigProvider {

	//////////////////////// CONFIG/////////////////////////////////////

	public static final String CONFIG_PRODUCT_QUALIFIER = "com.galrilor.screebl" + ".productQualifier";

	public static final String CONFIG_PRODUCT_QUALIFIER_LITE = "Lite";
	public static final String CONFIG_PRODUCT_QUALIFIER_BETA = "Beta";
	public static final String CONFIG_PRODUCT_QUALIFIER_PRO = "Pro";
	public static final String CONFIG_PRODUCT_QUALIFIER_FIRE = "Fire";
	public static final String CONFIG_PRODUCT_QUALIFIER_NOOK = "Nook";
	
	public static final String CONFIG_FLURRY_KEY = "flurryConfigKey";
	public static final String CONFIG_FLURRY_BANNER_ADSPACE = "flurryBannerAdspace";

	///////////////////////////////////////////////////////////////////

	public static enum LicenseLevel {
		FREE, BETA, DEMO, CRACKED, PURCHASED, UNKNOWN;
	};

	protected boolean isInitialized = false;
	protected List<ScreeblConfigProviderCallbacks> mCallbacks = Collections
			.synchronizedList(new ArrayList<ScreeblConfigProviderCallbacks>());

	protected LicenseLevel mLicenseLevel = LicenseLevel.FREE;
	private Map<String, String> configOptions = null;

	/**
	 * Returns null, after logging, when the implementation class is absent, is not a subclass, has
	 * no accessible no-argument constructor or throws while constructing, so callers must handle
	 * null.
	 */
	public static ScreeblConfigProvider createConfigProvider() {
		ScreeblConfigProvider ret = null;
		try {
			Class<?> implClass = Class.forName("com.galrilor.screebl.ScreeblConfigProviderImpl");
			ret = (ScreeblConfigProvider) implClass.newInstance();
		} catch (Throwable t) {
			Log.e("SCREEBL", "Error creating config provider", t);
		}
		return ret;
	}

	protected ScreeblConfigProvider() {
		// The subclass override runs before that subclass's own field initializers, so an override
		// must not depend on instance fields of its class.
		this.configOptions = poplateConfigOptions();
	}

	public abstract Map<String, String> poplateConfigOptions();

	/**
	 * Registers a callback provider so the client(s) can be notified of events.
	 */
	public void registerCallbackProvider(ScreeblConfigProviderCallbacks callbacks) {
		// Skips a callback already in the list, so registering twice still yields one notification
		// per event.
		if (!mCallbacks.contains(callbacks)) {
			mCallbacks.add(callbacks);
		}
	}

	/**
	 * Unregisters a callback provider
	 */
	public void unregisterCallbackProvider(ScreeblConfigProviderCallbacks callbacks) {
		mCallbacks.remove(callbacks);
	}

	public String getConfigOption(String key) {
		// Returns null for any key the populated map does not contain.
		return configOptions.get(key);
	}

	public void initialize(Context c) {

	}

	public void handleUpgradeRequest(Activity activity) {

	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
	
	public void shutdown(Context c) {
		isInitialized=false;
	}
	
	/**
	 * Default for subclasses that do not override it: reads the boolean testPurchased from the
	 * default shared preferences, treating an unset value as false and so as FREE.
	 */
	public LicenseLevel getLicenseLevel(Context c) {
		boolean isPurchased = PreferenceManager.getDefaultSharedPreferences(c).getBoolean(
				"testPurchased", false);
		return isPurchased ? ScreeblConfigProvider.LicenseLevel.PURCHASED : ScreeblConfigProvider.LicenseLevel.FREE;
	}
	
	protected void showError(String msg, Throwable t) {
		// Iterating a synchronized list requires holding its lock, so callbacks run while it is
		// held. A callback that registers or unregisters from inside the loop can make the
		// iterator throw ConcurrentModificationException.
		synchronized (mCallbacks) {
			for (ScreeblConfigProviderCallbacks c : mCallbacks) {
				c.showError(msg, t);
			}
		}
	}

	protected void updateUi() {
		synchronized (mCallbacks) {
			for (ScreeblConfigProviderCallbacks c : mCallbacks) {
				c.updateUi();
			}
		}
	}

	protected void indicateBusy(String msg, boolean busy) {
		synchronized (mCallbacks) {
			for (ScreeblConfigProviderCallbacks c : mCallbacks) {
				c.indicateBusy(msg, busy);
			}
		}
	}

	protected void upgradeSuccessful() {
		synchronized (mCallbacks) {
			for (ScreeblConfigProviderCallbacks c : mCallbacks) {
				c.upgradeSuccessful();
			}
		}
	}

	protected void licenseCheckComplete(LicenseLevel level) {
		synchronized (mCallbacks) {
			for (ScreeblConfigProviderCallbacks c : mCallbacks) {
				c.licenseCheckComplete(level);
			}
		}
	}
	

	/**
	 * True only between a subclass calling setInitialized(true) and the next shutdown or
	 * setInitialized(false).
	 */
	public boolean isInitialized() {
		return isInitialized;
	}

	public void setInitialized(boolean isInitialized) {
		this.isInitialized = isInitialized;
	}


}
