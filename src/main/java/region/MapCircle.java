package region;

import app.map.config.MapArea;

/**
 * A circular region on the map: centre in degrees and radius in metres.
 */
public class MapCircle extends MapArea {
    private double latitude;
    private double longitude;
    private double radius;

    public double getLatitude() {
        return latitude;
    }
    public double getLongitude() {
        return longitude;
    }
    public double getRadius() {
        return radius;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
    public void setRadius(double radius) {
        this.radius = radius;
    }
}
