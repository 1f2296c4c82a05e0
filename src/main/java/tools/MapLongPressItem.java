package tools;

import android.content.Context;

import app.labels.TextProvider;
import com.telriria.realtimetracker2.R;

/**
 * Entries of the menu shown on a long press on the map.
 */
public enum MapLongPressItem implements TextProvider {
    WHEN_HAVE_I_BEEN_THERE(R.string.label_when_i_have_been_there),
    SET_GEOFENCE(R.string.tool_set_geofence);

    private final int labelRes;

    MapLongPressItem(int labelRes) {
        this.labelRes = labelRes;
    }

    @Override
    public String getDisplayName(Context ctx) {
        return ctx.getString(labelRes);
    }

    @Override
    public String getKey() {
        return name();
    }
}
