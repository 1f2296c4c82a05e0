// Stand-in for Play Billing's com.android.billingclient.api.ProductDetails (not served): plain
// details of a product that the stand-in client was asked for.
package com.android.billingclient.api;

public final class ProductDetails {
	private final String productId;

	ProductDetails(String productId) {
		this.productId = productId;
	}

	public String getProductId() {
		return productId;
	}

	@Override
	public String toString() {
		return "ProductDetails{" + productId + "}";
	}
}
