/*
 * Stand-in for the in-app billing helper. There is no store here: setup succeeds, and the
 * inventory holds no purchase unless a test has put one in with Inventory.setTestPurchase.
 * handleActivityResult handles nothing.
 */
package com.galrilor.screebl.b;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	private boolean mDebugLog = false;

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		log("setup");
		// Reports success at once, on the caller's thread; the sample IabHelper first binds the
		// billing service.
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		log("query inventory");
		// Also synchronous, unlike IabHelper's background-thread query.
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed."), new Inventory());
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		log("dispose");
	}

	private void log(String msg) {
		if (mDebugLog) {
			Log.d("IabHelper", msg);
		}
	}
}
