/*
 * Pairs a billing result with a raw item list; both are stored as given, and neither is checked
 * for null.
 */
package billing;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public final class ProductDetailsResult {
    private final List items;
    /**
     * This field holds the billing result, not a list of product details.
     */
    private final BillingResult productDetails;

    public ProductDetailsResult(BillingResult productDetails, List items) {
        this.items = items;
        this.productDetails = productDetails;
    }

    public final BillingResult getProductDetails() { return productDetails; }

    public final List getItems() { return items; }
}
