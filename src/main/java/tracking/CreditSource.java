/*
 * Names where credits came from, with codes 1 to 3 and a label resource for each. Unlike the other
 * code enums here, it exposes the code directly and has no reverse lookup.
 */
package tracking;

import android.content.Context;

import com.telriria.realtimetracker2.R;

/**
 * Source of credits.
 */
public enum CreditSource {
    IN_APP_PURCHASE(1, R.string.credit_source_in_app_purchase),
    GENERIC_CREDITS(2, R.string.credit_source_generic_credits),
    REWARDED_AD_CREDITS(3, R.string.credit_source_rewarded_ad_credits);

    private int code;
    private int labelRes;

    CreditSource(int code, int labelRes) {
        this.code = code;
        this.labelRes = labelRes;
    }

    public int getCode() {
        return code;
    }


    /**
     * Resolves the label string through the given Context.
     */
    public String labelFor(Context context) {
        return context.getString(labelRes);
    }

}
