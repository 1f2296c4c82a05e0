package tools;

import android.content.Context;

import app.labels.TextProvider;
import com.telriria.realtimetracker2.R;

/**
 * Entries of the map tools menu; MORE opens the MoreItem entries.
 */
public enum ToolItem implements TextProvider {
    WHEN_HAVE_I_BEEN_THERE(R.string.label_when_i_have_been_there),
    GEOFENCES(R.string.tool_geofences),
    SEND_SMS_COMMAND(R.string.label_sms_commands),
    PRIVILEGE_CENTER(R.string.tool_privilege_center),
    MORE(R.string.menu_more);

    private final int labelRes;

    ToolItem(int labelRes) {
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

    public enum MoreItem implements TextProvider {
        RESET_GPS(R.string.menu_reset_gps),
        SHOW_SETUP_WIZARD(R.string.tool_setup_wizard),
        SHOW_BATTERY_WIZARD(R.string.tool_battery_wizard);

        private final int labelRes;

        MoreItem(int labelRes) {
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
}
