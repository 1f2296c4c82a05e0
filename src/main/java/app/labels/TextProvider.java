package app.labels;

import android.content.Context;

/**
 * Supplies a display name resolved through a Context, plus a key.
 */
public interface TextProvider {
    public String getDisplayName(Context ctx);
    public String getKey();
}
