/*
 * Bundles a Location with fix and receive times and a mock flag. Static helpers read optional
 * altitude data and return null instead of NaN or infinite values.
 */
package com.telriria.trackingservice.dto;

import android.location.Location;
import android.os.Build;

public class LocationInfo {
    public Location location;
    public long fixTime, receivedTime;
    public boolean mock;

    public LocationInfo() {
    }

    public static Double getMslOrGeoidAltitude(Location location) {
        Double msl = null;
        // From API 34 the platform MSL altitude is used when present. Otherwise, including API 34
        // and later without it, a geoidSeparation extra is subtracted from the altitude: for
        // example, 120.0 minus 45.5 gives 74.5.
        if (Build.VERSION.SDK_INT >= 34 && location.hasMslAltitude()) {
            msl = location.getMslAltitudeMeters();
        } else {
            if (location.getExtras() != null) {
                // Double.MIN_VALUE is the smallest positive double. Only a missing separation is
                // treated as absent; zero and negative separations are valid.
                double geoidSeparation = location.getExtras().getDouble("geoidSeparation", Double.MIN_VALUE);
                if (location.getExtras().containsKey("geoidSeparation"))
                    msl = location.getAltitude() - geoidSeparation;
            }
        }
        return nullIfNotFinite(msl);
    }

    public static Double getVerticalAccuracy(Location location) {
        // Vertical accuracy exists only from API 26, so older devices get null.
        if (Build.VERSION.SDK_INT < 26) {
            return null;
        } else if (location.hasVerticalAccuracy()) {
            return toFiniteDouble(location.getVerticalAccuracyMeters());
        } else {
            return null;
        }
    }

    private static Double toFiniteDouble(float value) {
        if (Float.isInfinite(value) || Float.isNaN(value)) {
            return null;
        }
        return (double) value;
    }

    private static Double nullIfNotFinite(Double value) {
        if (value == null || Double.isInfinite(value) || Double.isNaN(value)) {
            return null;
        }
        return value;
    }
}
