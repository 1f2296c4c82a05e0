// Stand-in for Play Billing's com.android.billingclient.api.Purchase (no registry serves the
// billing client here): only the members NetworkService.verifyPurchase calls.
package com.android.billingclient.api;

public class Purchase {
	private final String originalJson;
	private final String signature;

	public Purchase(String jsonPurchaseInfo, String signature) {
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}
}
