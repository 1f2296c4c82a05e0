// Stand-in for Play Billing's com.android.billingclient.api.BillingResult (the billing client with
// ProductDetails is not served).
package com.android.billingclient.api;

public final class BillingResult {
	private final int responseCode;

	BillingResult(int responseCode) {
		this.responseCode = responseCode;
	}

	public int getResponseCode() {
		return responseCode;
	}
}
