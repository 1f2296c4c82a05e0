/*
 * A checkbox preference that fades its whole list row to 38% opacity while disabled and restores
 * full opacity when enabled. The four constructors only forward to the framework superclass.
 */
package com.telriria.realtimetracker2.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;

public class AppCheckBoxPreference extends CheckBoxPreference {
    public AppCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        // Passes 0 as the style resource, so only the style attribute supplies defaults.
        super(context, attrs, defStyleAttr, 0);
    }

    public AppCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public AppCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppCheckBoxPreference(Context context) {
        super(context, null);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        // The superclass binds the row first. Both branches then set the alpha because bound rows
        // are reused for other preferences, so setting only the dimmed value would leave a reused
        // row faded.
        super.onBindViewHolder(holder);
        // Dim the whole row while the preference is disabled
        holder.itemView.setAlpha(isEnabled() ? 1.0f : 0.38f);
    }
}
