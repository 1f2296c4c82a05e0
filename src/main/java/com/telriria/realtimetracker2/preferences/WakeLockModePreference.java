/*
 * A list preference offering every ScreenSleepMode constant; NoSleepOnGPS picks the enum type and
 * serves as the default value.
 */
package com.telriria.realtimetracker2.preferences;

import android.content.Context;
import android.util.AttributeSet;

import tracking.ScreenSleepMode;

public class WakeLockModePreference extends EnumListPreference {

    public WakeLockModePreference(Context context) {
        super(context, ScreenSleepMode.NoSleepOnGPS);
    }

    public WakeLockModePreference(Context context, AttributeSet attrs) {
        super(context, attrs, ScreenSleepMode.NoSleepOnGPS);
    }

}
