// Stand-in for Play Billing's com.android.billingclient.api.ConsumeResponseListener (not served).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
	void onConsumeResponse(BillingResult result, String purchaseToken);
}
