/*
 * Callback with a success path carrying a billing result and an error path with no arguments.
 */
package billing;

import com.android.billingclient.api.BillingResult;

public interface ProductDetailsListener {
    void onSuccess(BillingResult result);
    void onError();
}
