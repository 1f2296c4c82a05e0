// Stand-in for Play Billing's com.android.billingclient.api.ProductDetailsResponseListener (not
// served).
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
	void onProductDetailsResponse(BillingResult result, List<ProductDetails> productDetailsList);
}
