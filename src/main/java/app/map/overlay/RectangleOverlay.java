/*
 * A rounded-rectangle overlay that projects its minimum and maximum corners to pixels to set its
 * screen bounds.
 */
package app.map.overlay;

import android.graphics.Point;
import android.graphics.RectF;

import app.overlay.RoundRectOverlay;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.Projection;

public class RectangleOverlay extends RoundRectOverlay {
    private Point point = new Point();
    private GeoPoint geoPoint = new GeoPoint(0.0, 0.0);

    public RectangleOverlay(MapAdapter context) {
        super(context);
    }

    @Override
    public void applyData(Object data) {
        Projection projection = (Projection) data;

        // Screen y grows downward, so the minimum-latitude corner gives the bottom edge and the
        // maximum gives the top. Left and right come from the minimum and maximum longitude.
        geoPoint.setCoords(minLatitude, minLongitude);
        projection.toPixels(geoPoint, point);
        bounds.left = point.x;
        bounds.bottom = point.y;

        geoPoint.setCoords(maxLatitude, maxLongitude);
        projection.toPixels(geoPoint, point);
        bounds.right = point.x;
        bounds.top = point.y;
    }

}
