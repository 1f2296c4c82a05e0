/*
 * Names visibility scopes whose codes are bit values 1, 4 and 8, so a single int can hold any
 * combination of them. fromMask decodes such an int into an EnumSet. The code is also what
 * getIconRes returns.
 */
package tracking;

import android.content.Context;

import app.labels.IconProvider;
import com.telriria.realtimetracker2.R;

import java.util.EnumSet;

/**
 * Visibility scopes, combinable as bit flags.
 */
public enum VisibilityScope implements IconProvider {
    MYSELF_ONLY(1, R.string.visibility_myself_only),
    ACCEPTED_USERS(4, R.string.visibility_accepted_users),
    GUESTS(8, R.string.visibility_guests);

    private int code;
    private int labelRes;

    VisibilityScope(int code, int labelRes) {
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

    public static EnumSet<VisibilityScope> fromMask(int mask) {

        EnumSet result = EnumSet.noneOf(VisibilityScope.class);

        for(VisibilityScope v : values()) {

            // The icon value is the scope's bit. Example: mask 5 gives MYSELF_ONLY and
            // ACCEPTED_USERS, and bit 2 matches no scope and is ignored.
            if((v.getIconRes() & mask) > 0) {
                result.add(v);
            }
        }

        return result;
    }
}
