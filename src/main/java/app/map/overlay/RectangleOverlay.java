package app.map.overlay;

import android.graphics.Point;
import android.graphics.RectF;

import app.overlay.RoundRectOverlay;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.f_2;

public class RectangleOverlay extends RoundRectOverlay {
    private Point point = new Point();
    private GeoPoint geoPoint = new GeoPoint(0.0, 0.0);

    public RectangleOverlay(MapAdapter context) {
        super(context);
    }

    @Override
    public void applyData(Object data) {
        f_2 projection = (f_2) data;

        // Both corners are projected through one reused Point. Each is copied into bounds before
        // the next projection overwrites it.
        geoPoint.j(left, top);
        projection.L(geoPoint, point);
        bounds.left = point.x;
        bounds.bottom = point.y;

        geoPoint.j(right, bottom);
        projection.L(geoPoint, point);
        bounds.right = point.x;
        bounds.top = point.y;
    }

}
