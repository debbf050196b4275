/*
 * Stand-in for a billing purchase: its SKU and developer payload.
 */
package com.galrilor.screebl.b;

public class Purchase {
	private final String mSku;
	private final String mDeveloperPayload;

	/**
	 * The sample Purchase parses these from JSON.
	 */
	public Purchase(String sku, String developerPayload) {
		mSku = sku;
		mDeveloperPayload = developerPayload;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	@Override
	public String toString() {
		return "Purchase: " + mSku;
	}
}
