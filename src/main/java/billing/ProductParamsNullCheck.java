/*
 * Consumer that checks each product details parameter it receives, throwing
 * IllegalArgumentException for null; a non-null value of another type fails the cast instead.
 */
package billing;

import com.android.billingclient.api.BillingFlowParams;

import java.util.function.Consumer;

public final class ProductParamsNullCheck implements Consumer {
    @Override
    public final void accept(Object obj) {
        if ((BillingFlowParams.ProductDetailsParams) obj == null) {
            throw new IllegalArgumentException("ProductDetailsParams cannot be null.");
        }
    }
}
