package com.android.vending.billing;

/**
 * Stand-in for the app store's billing service, which can't be had here. It owns nothing and
 * every purchase fails; only a test's own call to setPaid changes that.
 */
public class BillingService {

	private static boolean paid;

	/** For tests only. */
	public static void setPaid(boolean value) {
		paid = value;
	}

	public boolean owns(String sku) {
		return paid;
	}

	public boolean purchase(String sku) {
		return paid;
	}
}
