/*
 * Stand-in for the billing inventory. It holds no purchase: only a test's own call to
 * setTestPurchase puts one in (null takes it out again); the app never calls it.
 */
package com.galrilor.screebl.b;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private static final Map<String, Purchase> sTestPurchases = new HashMap<String, Purchase>();

	/**
	 * Copied at construction, so later setTestPurchase calls leave existing inventories unchanged.
	 */
	private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>(sTestPurchases);

	public static void setTestPurchase(String sku) {
		sTestPurchases.clear();
		if (sku != null) {
			sTestPurchases.put(sku, new Purchase(sku, ""));
		}
	}

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}
}
