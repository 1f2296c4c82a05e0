/*
 * Lists crash causes with codes 0 to 2 and label resources. fromCode restores a cause from a
 * stored code, and its label is shown through IconProvider.
 */
package tracking;

import android.content.Context;

import app.labels.IconProvider;
import com.telriria.realtimetracker2.R;

public enum CrashCause implements IconProvider {
    OUT_OF_MEMORY(0, R.string.crash_cause_out_of_memory),
    AD_LIBRARY(1, R.string.crash_cause_ad_library),
    UNKNOWN(2, R.string.crash_cause_unknown);

    private int code;
    private int labelRes;

    CrashCause(int code, int labelRes) {
        this.code = code;
        this.labelRes = labelRes;
    }

    @Override
    public int getIconRes() {
        return code;
    }

    @Override
    public String getIconLabel(Context context) {
        return context.getString(labelRes);
    }

    /**
     * An unmatched code returns defaultValue rather than UNKNOWN, unless the caller passes UNKNOWN
     * as the default.
     */
    public static CrashCause fromCode(int code, CrashCause defaultValue) {
        for (CrashCause v : values()) {
            if (v.code == code) {
                return v;
            }
        }

        return defaultValue;
    }
}
