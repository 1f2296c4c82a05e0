/*
 * Adapts a product details listener to a Consumer of billing results, forwarding each result with
 * an empty product list.
 */
package billing;

import com.android.billingclient.api.BillingResult;

import java.util.ArrayList;
import java.util.function.Consumer;

public final class ListResultConsumer implements Consumer {
    public final ProductDetailsResponseListener listener;

    public ListResultConsumer(ProductDetailsResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public final void accept(Object obj) {
        // A new list is built on each call, so no two deliveries share a list.
        listener.onProductDetailsResponse((BillingResult) obj, new ArrayList());
    }
}
