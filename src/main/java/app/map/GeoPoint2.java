/*
 * Mutable coordinate holder with public fields and no range checks; constructors that omit
 * altitude, or all three values, leave them at 0.0.
 */
package app.map;

public class GeoPoint2 {
    public double latitude;
    public double longitude;
    public double altitude;

    public GeoPoint2() {
    }

    public GeoPoint2(double mlatitude, double mlongitude) {
        latitude = mlatitude;
        longitude = mlongitude;
    }

    public GeoPoint2(double mlatitude, double mlongitude, double malt) {
        latitude = mlatitude;
        longitude = mlongitude;
        altitude = malt;
    }
}
