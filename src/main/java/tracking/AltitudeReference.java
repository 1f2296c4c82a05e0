/*
 * Names the two altitude references, WGS84 and mean sea level, with codes 1 and 2. Each one
 * carries a full and a short label resource. fromCode restores a reference from a stored code.
 */
package tracking;

import android.content.Context;

import app.labels.IconProvider;
import com.telriria.realtimetracker2.R;

public enum AltitudeReference implements IconProvider {
    WGS84(1, R.string.altitude_wgs84, R.string.altitude_wgs84_short),
    MEAN_SEA_LEVEL(2, R.string.altitude_mean_sea_level, R.string.altitude_mean_sea_level_short);

    private int code;
    private int labelRes;
    private int shortLabelRes;

    AltitudeReference(int code, int labelRes, int shortLabelRes) {
        this.code = code;
        this.labelRes = labelRes;
        this.shortLabelRes = shortLabelRes;
    }

    @Override
    public int getIconRes() {
        return code;
    }

    @Override
    public String getIconLabel(Context context) {
        // The icon label is always the short form; call labelFor with false to get the full text.
        return labelFor(context, true);
    }

    public String labelFor(Context context, boolean shortLabel) {
        if (shortLabel) {
            return context.getString(shortLabelRes);
        } else {
            return context.getString(labelRes);
        }
    }

    /**
     * Codes start at 1, so a stored 0 or any other unknown value falls back to defaultValue.
     */
    public static AltitudeReference fromCode(int code, AltitudeReference defaultValue) {
        for (AltitudeReference v : values()) {
            if (v.code == code) {
                return v;
            }
        }

        return defaultValue;
    }
}
