/*
 * Enum list preference for AltitudeReference, whose two constructors both pass
 * AltitudeReference.MEAN_SEA_LEVEL to EnumListPreference.
 */
package com.telriria.realtimetracker2.preferences;

import android.content.Context;
import android.util.AttributeSet;

import tracking.AltitudeReference;

public class LocationAltitudeDisplayVariantPreference extends EnumListPreference {
    public LocationAltitudeDisplayVariantPreference(Context context) {
        super(context, AltitudeReference.MEAN_SEA_LEVEL);
    }

    public LocationAltitudeDisplayVariantPreference(Context context, AttributeSet attrs) {
        super(context, attrs, AltitudeReference.MEAN_SEA_LEVEL);
    }
}
