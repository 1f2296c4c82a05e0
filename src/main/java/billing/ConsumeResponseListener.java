/*
 * Callback receiving the billing result of a consume call together with its purchase token.
 */
package billing;

import com.android.billingclient.api.BillingResult;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult result, String purchaseToken);
}
