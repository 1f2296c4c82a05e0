/*
 * A polyline overlay that, given a map projection, rebuilds its path from the inherited list of
 * track points. Each point is converted to a pixel and appended as a line segment.
 */
package app.map.overlay;

import android.graphics.Path;
import android.graphics.Point;

import com.telriria.trackingservice.dto.TrackPoint;

import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.Projection;

public class PolylineOverlay extends app.overlay.PolylineOverlay {
    private Point point = new Point();
    private GeoPoint geoPoint = new GeoPoint(0.0d, 0.0d);


    public PolylineOverlay(MapAdapter context, float strokeWidth, int fillColor) {
        super(context, strokeWidth, fillColor);

    }

    @Override
    public void applyData(Object data) {
        Projection projection = (Projection) data;

        // The path is rebuilt from scratch on each projection; with no points it stays null.
        this.path = null;
        for (TrackPoint point1 : (List<TrackPoint>) points) {
            geoPoint.setCoords(point1.longitude, point1.latitude);

            projection.toPixels(geoPoint, point);

            // The first point starts the path with moveTo and is also passed to lineTo, so the
            // first segment has zero length.
            if (this.path == null) {
                this.path = new Path();
                this.path.moveTo(point.x, point.y);
            }
            if (this.path != null) {
                this.path.lineTo(point.x, point.y);
            }
        }
    }

}
