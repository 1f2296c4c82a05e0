/*
 * Text preference for the minimum GPS track distance. The value is always stored in meters, but
 * shown and entered in feet when AppConfig.distanceUnit is Imperial. setText converts entered feet
 * to meters before the base class persists them. getText converts back for display, and the title
 * and dialog title name the current unit. Restoring an initial value skips this setText, so stored
 * meters are not converted a second time.
 */
package com.telriria.realtimetracker2.preferences;

import android.content.Context;
import android.util.AttributeSet;

import com.telriria.realtimetracker2.R;

import app.config.AppConfig;
import tracking.UnitSystem;

public class GpsDistancePreference extends SafeEditTextPreference {

    Context context;

    public GpsDistancePreference(Context context) {
        super(context);
        this.context = context;
    }

    public GpsDistancePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public GpsDistancePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    protected boolean callChangeListener(Object value) {
        // Every entry is accepted. Bad text is handled by setText's fallback rather than being
        // rejected.
        return true;
    }

    @Override
    public CharSequence getDialogTitle() {
        return context.getString(R.string.min_gps_track_distance_dialog_title,
                context.getString(AppConfig.distanceUnit == UnitSystem.Imperial ? R.string.units_feet : R.string.units_meters));
    }

    @Override
    public CharSequence getTitle() {
        return context.getString(R.string.min_gps_track_distance_title,
                context.getString(AppConfig.distanceUnit == UnitSystem.Imperial ? R.string.units_feet : R.string.units_meters));
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        return String.valueOf(getPersistedInt(0));
    }

    @Override
    public String getText() {
        // The dialog title is refreshed on every read, so it names the unit in effect at that
        // moment.
        setDialogTitle(getDialogTitle());
        String text = super.getText();
        int value = 0;
        if (text != null && text.length() > 0) {
            try {
                value = Integer.valueOf(text);
            } catch ( Exception ex ) {

            }
            // For example, 100 becomes round(328.08) = 328.
            if (value > 0 && AppConfig.distanceUnit == UnitSystem.Imperial) {
                // stored meters to feet
                value = (int) Math.round(value * 3.2808399);
            }

        }
        // Zero, negative or unparsable stored values are shown as an empty field.
        return value > 0 ? String.valueOf(value) : "";
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            // When restoring, the value comes from AppConfig.minGpsDistanceMeters rather than from
            // the stored preference.
            super.setText(String.valueOf(AppConfig.minGpsDistanceMeters));
        } else {
            super.onSetInitialValue(restorePersistedValue, defaultValue);
        }
    }

    @Override
    protected boolean persistString(String value) {
        // Blank stores 0. Unparsable text falls back to AppConfig.minGpsDistanceMeters.
        int _value = AppConfig.minGpsDistanceMeters;
        if (value != null && value.length() > 0) {
            try {
                _value = Integer.valueOf(value);
            } catch (Exception ex) {
            }
        } else
            _value = 0;
        return persistInt(_value);
    }

    @Override
    public void setText(String value) {
        // Unparsable text falls back to the current AppConfig.minGpsDistanceMeters, and blank text
        // means 0.
        int _value = AppConfig.minGpsDistanceMeters;
        if (value != null && value.length() > 0) {
            try {
                _value = Integer.valueOf(value);
            } catch (Exception ex) {
            }
        } else {
            _value = 0;
        }
        if (_value > 0 && AppConfig.distanceUnit == UnitSystem.Imperial) {
            // entered feet to meters
            final int res = (int) Math.round(_value * 0.3048);
            super.setText(String.valueOf(res));
        } else
            super.setText(String.valueOf(_value));
    }
}
