/*
 * Enum list preference for AccuracyLevel, whose two constructors both pass
 * AccuracyLevel.Sufficient to EnumListPreference.
 */
package com.telriria.realtimetracker2.preferences;

import android.content.Context;
import android.util.AttributeSet;

import tracking.AccuracyLevel;

public class GpsAccuracyPreference extends EnumListPreference {
    
    public GpsAccuracyPreference(Context context) {
        super(context, AccuracyLevel.Sufficient);
    }

    public GpsAccuracyPreference(Context context, AttributeSet attrs) {
        super(context, attrs, AccuracyLevel.Sufficient);
    }

 }
