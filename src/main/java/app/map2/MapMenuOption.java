/*
 * Menu entries for a map screen, each carrying the string resource of its label; getKey returns
 * the constant's name, which does not change with the display language.
 */
package app.map2;

import com.telriria.realtimetracker2.R;
import android.content.Context;

import app.labels.TextProvider;

public enum MapMenuOption implements TextProvider {
    MAP_DISPLAY_OPTION(R.string.act_map_view_option),
    BASE_MAP(R.string.basemap),
    ADD_ANOTHER_MAP(R.string.add),
    REMOVE_MAP(R.string.remove);

    private int labelResId;
    MapMenuOption(int labelResId) {
        this.labelResId = labelResId;
    }

    @Override
    public String getKey() {
        return name();
    }

    @Override
    public String getDisplayName(Context context) {
        return context.getString(labelResId);
    }


}
