/*
 * Lists map display sizes with codes 1 to 3. Each size offers a string key and a display name
 * through TextProvider, and fromCode restores it from a stored code.
 */
package tracking;

import android.content.Context;

import app.labels.TextProvider;
import com.telriria.realtimetracker2.R;

public enum MapSize implements TextProvider {
    NORMAL_MAP(1, R.string.map_size_normal),
    LARGE_MAP(2, R.string.map_size_large),
    FULL_SCREEN_MAP(3, R.string.map_size_full_screen);

    private int code;
    private int labelRes;

    MapSize(int code, int labelRes) {
        this.code = code;
        this.labelRes = labelRes;
    }

    /**
     * An unknown code returns defaultValue.
     */
    public static MapSize fromCode(int code, MapSize defaultValue) {
        for (MapSize v : values()) {
            if (v.code == code) {
                return v;
            }
        }

        return defaultValue;
    }

    @Override
    public String getKey() {
        // The key is the code as a decimal string, so "2" parsed as an int maps back to LARGE_MAP.
        return Integer.toString(code);
    }

    @Override
    public String getDisplayName(Context context) {
        return context.getString(labelRes);
    }

    public int getCode() {
        return code;
    }
}
