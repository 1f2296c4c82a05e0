package billing;

import com.android.billingclient.api.BillingResult;

import java.util.List;

/**
 * Receives a billing result together with the raw list of purchases it reports.
 */
public interface PurchasesResponseListener {
    void onPurchasesResponse(BillingResult result, List purchases);
}
