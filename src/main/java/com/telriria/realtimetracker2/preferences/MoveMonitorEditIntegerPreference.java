/*
 * An integer preference that refuses to save a non-negative value when no accelerometer is found,
 * and shows a toast instead. Blank input and negative values pass whenever the parent listener
 * accepts them.
 */
package com.telriria.realtimetracker2.preferences;

import com.telriria.realtimetracker2.R;

import app.tracking.notify.ToastHelper;
import monitor.AccelerationMonitor;

import android.content.Context;
import android.util.AttributeSet;

public class MoveMonitorEditIntegerPreference extends EditIntegerPreference {

    @Override
    protected boolean callChangeListener(Object newValue) {
        boolean wouldChange = super.callChangeListener(newValue);
        if (wouldChange) {
            // check if there is acceleration sensor available
            try {
                // This reads the dialog's edit text, not newValue, and accepts blank text as it
                // is.
                if (getEditText().getText().toString().trim().length() <= 0) {
                    return wouldChange;
                }
                int value = Integer.parseInt(getEditText().getText().toString());
                if (value < 0 || AccelerationMonitor.hasAccelerometer(context2)) {
                    return wouldChange;
                }
                ToastHelper.showToast(context2, R.string.msg_no_accelerometer_available);
            } catch (Exception ignore) {
            }
            // Reached after the toast, or when parsing or the sensor check throws, so any failure
            // rejects the change.
            wouldChange = false;
        }
        return wouldChange;
    }

    Context context2;

    public MoveMonitorEditIntegerPreference(Context context, AttributeSet attrs,
                                            int defStyle) {
        super(context, attrs, defStyle);
        this.context2 = context;
    }

    public MoveMonitorEditIntegerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context2 = context;
    }

}
