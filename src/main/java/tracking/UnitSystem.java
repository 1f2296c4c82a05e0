/*
 * Names the Imperial (code 0) and Metric (code 1) unit systems. fromCode restores the system from
 * a stored code, and the label is resolved through a Context.
 */
package tracking;

import android.content.Context;

import app.labels.IconProvider;
import com.telriria.realtimetracker2.R;

/**
 * Unit system.
 */
public enum UnitSystem implements IconProvider {
    Imperial(0, R.string.unit_system_imperial),
    Metric(1, R.string.unit_system_metric);

    private int code;
    private int labelRes;

    UnitSystem(int code, int labelResource) {
        this.code = code;
        labelRes = labelResource;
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
     * Any code other than 0 or 1 returns defaultValue.
     */
    public static UnitSystem fromCode(int code, UnitSystem defaultValue) {
        for (UnitSystem v : values()) {
            if (v.code == code) {
                return v;
            }
        }

        return defaultValue;
    }
}
