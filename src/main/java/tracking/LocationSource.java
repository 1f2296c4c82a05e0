/*
 * Names the location provider backends Android (code 0) and Google (code 1). fromCode restores the
 * choice from a stored code. Both constants share the generic label resource, so their labels are
 * identical.
 */
package tracking;

import android.content.Context;

import app.labels.IconProvider;
import com.telriria.realtimetracker2.R;

/**
 * Location source.
 */
public enum LocationSource implements IconProvider {
    Android(0, R.string.generic_label),
    Google(1, R.string.generic_label);

    private int code;
    private int labelRes;

    LocationSource(int code, int labelRes) {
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
     * An unknown code returns defaultValue.
     */
    public static LocationSource fromCode(int code, LocationSource defaultValue) {
        for (LocationSource v : values()) {
            if (v.code == code) {
                return v;
            }
        }

        return defaultValue;
    }
}
