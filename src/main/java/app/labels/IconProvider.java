package app.labels;

import android.content.Context;

/**
 * Supplies an icon label resolved through a Context, plus an int icon resource.
 */
public interface IconProvider {
    public String getIconLabel(Context ctx);
    public int getIconRes();
    public default int getCode() { return getIconRes(); }
}
