/*
 * A circle overlay centered on its projected position. Its on-screen radius is its accuracy in
 * meters multiplied by a latitude factor, converted with the projection.
 */
package app.map.overlay;

import android.graphics.Point;

import app.overlay.CircleOverlay;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.Projection;

public class LatitudeScaledMarker extends CircleOverlay {
    private Point point = new Point();
    private GeoPoint geoPoint = new GeoPoint(0, 0);

    private double lastLatitude;
    private float scale;
    public LatitudeScaledMarker(MapAdapter context) {
        super(context);
    }

    @Override
    protected void applyData(Object data) {
        Projection projection = (Projection) data;

        geoPoint.setCoords(latitude, longitude);
        projection.toPixels(geoPoint, point);
        centerX = point.x;
        centerY = point.y;
        radius = projection.metersToPixels((float) (accuracy*getLatitudeScale()));
    }

    public float getLatitudeScale() {
        // The factor 1/cos(latitude) is recomputed only when latitude differs from the last value
        // seen. At 60 degrees cos is 0.5, so an accuracy of 10 m is converted as 20 m.
        if (lastLatitude != latitude) {
            lastLatitude = latitude;
            scale = (float) (1 / Math.cos(Math.toRadians(latitude)));
        }
        return scale;
    }
}
