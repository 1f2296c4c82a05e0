/*
 * Lists seven alarm scheduling modes, each identified by an integer code from 0 to 6. fromCode
 * turns a stored code back into a mode. Every constant uses the same generic label resource, so
 * getIconLabel returns identical text for all of them.
 */
package tracking;

import android.content.Context;

import app.labels.IconProvider;
import com.telriria.realtimetracker2.R;

/**
 * Alarm mode.
 */
public enum AlarmMode implements IconProvider {
    EXACT(0, R.string.generic_label),
    SINGLE_WINDOW(1, R.string.generic_label),
    DOUBLE_WINDOW(2, R.string.generic_label),
    EXACT_AND_WINDOW(3, R.string.generic_label),
    TIMER_ON_SHORT_ELSE_EXACT(4, R.string.generic_label),
    EXACT_ALLOW_IDLE(5, R.string.generic_label),
    EXACT_ALLOW_IDLE_TIMER_ON_SHORT(6, R.string.generic_label),
    ;

    private int code;
    private int labelRes;

    AlarmMode(int code, int labelRes) {
        this.code = code;
        this.labelRes = labelRes;
    }

    @Override
    public int getIconRes() {
        // The code is returned as the icon value.
        return code;
    }

    @Override
    public String getIconLabel(Context context) {
        return context.getString(labelRes);
    }

    /**
     * Scans linearly and returns the first match. An unknown code yields defaultValue, which may
     * be null.
     */
    public static AlarmMode fromCode(int code, AlarmMode defaultValue) {
        for(AlarmMode v : values()) {
            if(v.code == code) {
                return v;
            }
        }

        return defaultValue;
    }
}
