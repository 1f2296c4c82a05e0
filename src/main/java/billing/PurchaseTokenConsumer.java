/*
 * Consumer that forwards each billing result to a consume listener, paired with the token of the
 * ConsumeParams given at construction.
 */
package billing;

import com.android.billingclient.api.BillingResult;

import java.util.function.Consumer;

public final class PurchaseTokenConsumer implements Consumer {
    public final ConsumeResponseListener listener;
    public final ConsumeParams consumeParams;

    public PurchaseTokenConsumer(ConsumeResponseListener listener, ConsumeParams consumeParams) {
        this.listener = listener;
        this.consumeParams = consumeParams;
    }

    @Override
    public final void accept(Object obj) {
        ConsumeResponseListener listener = this.listener;
        ConsumeParams consumeParams = this.consumeParams;
        // The token is read at delivery time, not at construction, so a later call to the
        // package-private ConsumeParams.setToken changes what the listener receives.
        listener.onConsumeResponse((BillingResult) obj, consumeParams.getToken());
    }
}
