/*
 * Callback receiving a billing result together with a raw, untyped list of product details.
 */
package billing;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult result, List productDetailsList);
}
