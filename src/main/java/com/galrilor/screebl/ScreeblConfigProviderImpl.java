/*
 * Implements the provider on top of in-app billing. initialize builds an IabHelper and starts its
 * asynchronous setup; success marks the provider initialized and launches an inventory query. The
 * inventory listener sets mIsPro from the pro upgrade SKU, getLicenseLevel reports that flag, and
 * the purchase listener also sets it when that SKU is bought. Both listeners return early once
 * mHelper has been cleared, and the host activity must forward onActivityResult so the helper can
 * complete its flows.
 */
package com.galrilor.screebl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galrilor.screebl.b.IabHelper;
import com.galrilor.screebl.b.IabResult;
import com.galrilor.screebl.b.Inventory;
import com.galrilor.screebl.b.Purchase;

import java.util.HashMap;
import java.util.Map;

public class ScreeblConfigProviderImpl extends ScreeblConfigProvider {

	static final int RC_REQUEST = 10001;

	static final String SKU_PRO = "pro_upgrade_from_lite";

	IabHelper mHelper;

	SharedPreferences preferences = null;

	// who bought what?
	boolean mIsPro = false;

	@Override
	public Map<String, String> poplateConfigOptions() {
		Map<String, String> ret = new HashMap<String, String>();
		// The options are fixed in this class, and the product qualifier is always Pro.
		ret.put(ScreeblConfigProvider.CONFIG_PRODUCT_QUALIFIER, ScreeblConfigProvider.CONFIG_PRODUCT_QUALIFIER_PRO);
		ret.put(ScreeblConfigProvider.CONFIG_FLURRY_KEY, "YOUR_FLURRY_API_KEY");
		ret.put(ScreeblConfigProvider.CONFIG_FLURRY_BANNER_ADSPACE, "ScreeblBeta30Banner");
		return ret;
	}

	@Override
	public void initialize(Context c) {
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		Log.d("SCREEBL", "Creating IAB helper.");
		mHelper = new IabHelper(c, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set
		// this to false).
		mHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d("SCREEBL", "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d("SCREEBL", "Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					showError("Problem setting up in-app billing: " + result, null);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null)
					return;

				// Set before the inventory query runs, so isInitialized stays true even if that
				// query later fails.
				setInitialized(true);
				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.
				Log.d("SCREEBL", "Setup successful. Querying inventory.");
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}

	@Override
	public void handleUpgradeRequest(Activity activity) {
		// Starts the activity only when an intent is produced; otherwise the request does nothing.
		Intent i = ScreeblConfig.generateUpgradIntent(activity, "com.galrilor.screebl.full");
		if (i != null) {
			activity.startActivity(i);

		}
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("SCREEBL", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Returns false while no helper exists, that is before initialize or after the helper is
		// disposed, leaving the caller to handle the result itself.
		return mHelper == null ? false : mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d("SCREEBL", "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null)
				return;

			if (result.isFailure()) {
				showError("Failed to query inventory: " + result, null);
				return;
			}

			Log.d("SCREEBL", "Query inventory was successful.");

			// check for pro upgrade
			Purchase proPurchase = inventory.getPurchase(SKU_PRO);
			// A missing purchase, or one that fails verifyDeveloperPayload, leaves the user at
			// FREE. Each successful query recomputes the flag instead of only ever setting it.
			mIsPro = (proPurchase != null && verifyDeveloperPayload(proPurchase));
			Log.d("SCREEBL", "User is " + (mIsPro ? "PRO" : "LITE"));

			// Clients refresh and the busy indicator clears only on success. The failure path
			// above reports an error and leaves any busy state as it was.
			updateUi();
			indicateBusy("",false);
			Log.d("SCREEBL", "Initial inventory query finished; enabling main UI.");
		}
	};

	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d("SCREEBL", "Purchase finished: " + result + ", purchase: " + purchase);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			if (result.isFailure()) {
				// Response codes 1 and -1005 end the flow with no error shown and no change to the
				// busy state. Any other failure reports an error and clears busy.
				switch (result.getResponse()) {
				// do nothing here, normal to cancel
				case 1:
				case -1005:
					break;
				default:
					showError("Error purchasing: " + result, null);
					indicateBusy("",false);

				}

				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				showError("Error purchasing. Authenticity verification failed.", null);
				indicateBusy("", false);
				return;
			}

			Log.d("SCREEBL", "Purchase successful.");

			// Only the pro SKU changes state; a verified purchase of any other SKU is logged and
			// otherwise ignored.
			if (purchase.getSku().equals(SKU_PRO)) {
				// bought the premium upgrade!
				Log.d("SCREEBL", "Purchase is PRO upgrade. Congratulating user.");
				// Clients are notified before mIsPro is set, so a getLicenseLevel call made from
				// upgradeSuccessful still reports the previous level.
				upgradeSuccessful();
				mIsPro = true;

				updateUi();
				indicateBusy("",false);
			}
		}
	};

	private boolean verifyDeveloperPayload(Purchase p) {
		// The payload is not actually verified; every purchase is accepted.
		p.getDeveloperPayload();
		return true;
	}

	@Override
	public void shutdown(Context c) {
		if (mCallbacks == null) {
		Log.d("SCREEBL", "Destroying helper.");
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
		}
		// Clears the base-class initialized flag in every case, whether or not the helper was
		// disposed above.
		super.shutdown(c);
	}
	
	@Override
	public LicenseLevel getLicenseLevel(Context c) {
		// Ignores the testPurchased preference the base class reads. The level reflects only the
		// last inventory or purchase result, so it is FREE until the inventory query completes.
		return mIsPro ? ScreeblConfigProvider.LicenseLevel.PURCHASED : ScreeblConfigProvider.LicenseLevel.FREE;
	}
	
	private SharedPreferences getPreferences(Context c) {
		if (preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext());
		}
		return preferences;
	}
}
