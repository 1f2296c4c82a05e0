/*
 * An integer preference for a distance that is stored in meters but shown and typed in feet when
 * AppConfig.distanceUnit is Imperial. getText converts the stored value for display and refreshes
 * the dialog title with the current unit name. setText converts typed input back before storing,
 * and onSetInitialValue skips that conversion when loading. Titles come from string resources read
 * through the constructor's context.
 */
package com.telriria.realtimetracker2.preferences;

import android.content.Context;
import android.util.AttributeSet;

import com.telriria.realtimetracker2.R;

import app.config.AppConfig;
import tracking.UnitSystem;

public class MoveMonitorLocationDistancePreference extends EditIntegerPreference {

    Context context3;


    public MoveMonitorLocationDistancePreference(Context context) {
        super(context);
        this.context3 = context;
    }

    @Override
    public CharSequence getDialogTitle() {
        Context c = context3;
        // The unit is read on each call, so a unit change shows up the next time the title is
        // asked for.
        boolean isImperial = AppConfig.distanceUnit == UnitSystem.Imperial;
        final int unitName = isImperial ? R.string.feet : R.string.meters;
        final String distanceUnitR = c.getString(unitName);
        return c.getString(
                R.string.qmi_entersmallestdistancefiles, distanceUnitR);
    }

    @Override
    public CharSequence getTitle() {
        return context3.getString(R.string.qmi_enterlocationdistancechange);
    }

    @Override
    public String getText() {
        // Refreshing the dialog title on every read keeps its unit name in step with the current
        // setting.
        setDialogTitle(getDialogTitle());
        String string = super.getText();
        int value = 0;
        if (string != null && string.length() > 0) {
            try {
                // A non-numeric stored value leaves value at 0, so an empty string is returned.
                value = Integer.valueOf(string);
            } catch (Exception ignore) {
            }
            // Imperial only: the stored meters are scaled to feet by 3.2808399 and rounded, e.g. 30 gives 98.
            if (value > 0 && AppConfig.distanceUnit == UnitSystem.Imperial)
                value = (int) Math.round((((double) value) * 3.2808399));

        }
        // Zero and negative values show as empty, e.g. a stored 0 or -5 gives "".
        if (value > 0) {
            return String.valueOf(value);
        }
        return "";
    }

    @Override
    public void setText(String text) {
        // Imperial positive values (feet) are scaled to meters by 0.3048 and rounded before storing,
        // e.g. 100 gives 30, which getText shows as 98. Other numbers are reformatted, e.g. "007"
        // becomes "7"; non-numbers are stored unchanged.
        if (text != null && text.length() > 0) {
            try {
                int value = Integer.valueOf(text);
                if (value > 0 && AppConfig.distanceUnit == UnitSystem.Imperial)
                    text = String
                            .valueOf((int) Math.round((((double) value) * 0.3048)));
                else
                    text = String.valueOf(value);
            } catch (Exception ignore) {
            }

        }
        super.setText(text);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // The stored value is already in meters, so it is not converted again.
        super.setText(restorePersistedValue ? getPersistedString(null) : (String) defaultValue);
    }

    public MoveMonitorLocationDistancePreference(Context context,
                                                 AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context3 = context;
    }

    public MoveMonitorLocationDistancePreference(Context context,
                                                 AttributeSet attrs) {
        super(context, attrs);
        this.context3 = context;
    }

}
