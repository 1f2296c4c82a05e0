/*
 * Lists the overlays a map can draw, with codes 1 to 5. Through TextProvider each overlay offers a
 * string key and a display name. MapProvider builds its supported-overlay sets from these
 * constants.
 */
package tracking;

import android.content.Context;

import app.labels.TextProvider;
import com.telriria.realtimetracker2.R;

public enum MapOverlay implements TextProvider {
    OWN_TRACK(1, R.string.map_overlay_own_track),
    FRIEND_TRACK(2, R.string.map_overlay_friend_track),
    OWN_ACCURACY_CIRCLE(3, R.string.map_overlay_own_accuracy_circle),
    FRIEND_ACCURACY_CIRCLE(4, R.string.map_overlay_friend_accuracy_circle),
    TRAFFIC(5, R.string.map_overlay_traffic);

    private int code;
    private int labelRes;

    MapOverlay(int code, int labelRes) {
        this.code = code;
        this.labelRes = labelRes;
    }

    /**
     * The reverse of getKey after parsing the key as an int; unknown codes return defaultValue.
     */
    public static MapOverlay fromCode(int code, MapOverlay defaultValue) {

        for(MapOverlay v : values()) {
            if(v.code == code) {
                return v;
            }
        }

        return defaultValue;
    }

    @Override
    public String getKey() {
        // The key is the decimal code, so TRAFFIC yields "5"; keys stay stable even if constants
        // are reordered.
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
