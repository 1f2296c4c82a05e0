/*
 * An integer preference for the network location poll interval. When
 * moveMonitorByNetworkLocationChange is on, it rejects values outside 1 to 600 and shows a warning
 * toast. Null or blank input is first replaced by the inherited defaultValue or emptyValue before
 * the parent listener is asked.
 */
package com.telriria.realtimetracker2.preferences;

import com.telriria.realtimetracker2.R;

import app.tracking.notify.ToastHelper;

import android.content.Context;
import android.util.AttributeSet;

public class NetworkLocationUpdateIntervalPreference extends
		EditIntegerPreference {

	public NetworkLocationUpdateIntervalPreference(Context context) {
		super(context);

	}

	public NetworkLocationUpdateIntervalPreference(Context context,
			AttributeSet attrs) {
		super(context, attrs);

	}

	public NetworkLocationUpdateIntervalPreference(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

    @Override
    protected boolean callChangeListener(Object newValue) {
        boolean ret = false;
        if (newValue == null) {
            newValue = String.valueOf(defaultValue);
        } else {
            if (newValue.toString().trim().length() == 0) {
                newValue = String.valueOf(emptyValue);
            }
        }
        try {
            ret = super.callChangeListener(newValue);
            if (ret) {

                // A newValue that is not a String, or not numeric, throws here and is rejected by
                // the catch below.
                int interval = Integer.parseInt((String) newValue);
                String text = null;
                // E.g. 0 or 601 fails the range check while 600 passes; with the setting off, any
                // number is accepted.
                if (!(interval > 0 && interval <= 600)
                        && getSharedPreferences().getBoolean(
                        "moveMonitorByNetworkLocationChange", false)) {
                    text = context.getString(
                            R.string.qmi_maximumnetworklocationpollint,
                            600);
                }
                if (text != null) {
                    ToastHelper.showWarningToast(context,text);
                    ret = false;
                }
            }
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }
}
