package altitude;

import android.location.altitude.AltitudeConverter;

/**
 * Makes the converter of WGS84 altitudes to altitudes above mean sea level (API 34 and later).
 */
public abstract class AltitudeHelper {

	public static AltitudeConverter createConverter() {
		return new AltitudeConverter();
	}
}
