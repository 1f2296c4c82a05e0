/*
 * Lists GPS suspend modes with codes 0 to 2. fromCode restores a mode from a stored setting, and
 * IconProvider exposes the code and label for display.
 */
package tracking;

import android.content.Context;

import app.labels.IconProvider;
import com.telriria.realtimetracker2.R;

public enum GpsSuspendMode implements IconProvider {
    Disabled(0, R.string.gps_suspend_disabled),
    OnDemand(1, R.string.gps_suspend_on_demand),
    OnGpsSuspend(2, R.string.gps_suspend_on_gps_suspend);

    private int code;
    private int labelRes;

    GpsSuspendMode(int code, int labelRes) {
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
     * Unknown codes return defaultValue, so a corrupted setting degrades to whatever default the
     * caller chooses.
     */
    public static GpsSuspendMode fromCode(int code, GpsSuspendMode defaultValue) {
        for (GpsSuspendMode v : values()) {
            if (v.code == code) {
                return v;
            }
        }

        return defaultValue;
    }
}
