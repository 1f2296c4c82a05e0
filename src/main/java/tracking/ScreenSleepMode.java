/*
 * Lists screen sleep behaviours with codes 0 to 3. fromCode restores the mode from a stored code,
 * and IconProvider exposes the code and label for display.
 */
package tracking;

import android.content.Context;

import app.labels.IconProvider;
import com.telriria.realtimetracker2.R;

/**
 * Screen sleep mode.
 */
public enum ScreenSleepMode implements IconProvider {
    None(0, R.string.screen_sleep_none),
    NoSleepOnGPS(1, R.string.screen_sleep_no_sleep_on_gps),
    NeverSleep(2, R.string.screen_sleep_never_sleep),
    ScreenAlwaysOn(3, R.string.screen_sleep_screen_always_on);

    private int code;
    private int labelRes;

    ScreenSleepMode(int code, int labelRes) {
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
    public static ScreenSleepMode fromCode(int code, ScreenSleepMode defaultValue) {
        for (ScreenSleepMode v : values()) {
            if (v.code == code) {
                return v;
            }
        }

        return defaultValue;
    }
}
