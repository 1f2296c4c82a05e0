/*
 * Predicate that casts its argument to product details parameters and then always answers false,
 * so any filter using it matches nothing.
 */
package billing;

import com.android.billingclient.api.BillingFlowParams;

import java.util.function.Predicate;

public final class AlwaysFalsePredicate implements Predicate {
    @Override
    public final boolean test(Object obj) {
        BillingFlowParams.ProductDetailsParams params = (BillingFlowParams.ProductDetailsParams) obj;
        return false;
    }
}
