// Stand-in for Play Billing's com.android.billingclient.api.Purchase (no registry serves the
// billing client here): a purchase read from its JSON (orderId, purchaseTime, purchaseToken,
// productId or productIds), with the members NetworkService and PurchaseManager call.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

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

	public String getOrderId() {
		return json().optString("orderId", null);
	}

	public long getPurchaseTime() {
		return json().optLong("purchaseTime");
	}

	public String getPurchaseToken() {
		return json().optString("purchaseToken");
	}

	public List<String> getProducts() {
		JSONObject o = json();
		List<String> products = new ArrayList<>();
		JSONArray ids = o.optJSONArray("productIds");
		if (ids != null) for (int i = 0; i < ids.length(); i++) products.add(ids.optString(i));
		else if (o.has("productId")) products.add(o.optString("productId"));
		return products;
	}

	private JSONObject json() {
		try {
			return new JSONObject(originalJson);
		} catch (JSONException | NullPointerException e) {
			return new JSONObject();
		}
	}
}
