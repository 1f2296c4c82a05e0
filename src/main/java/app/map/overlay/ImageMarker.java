/*
 * A bitmap marker that, given a map projection, converts its latitude and longitude to a screen
 * pixel. It then places its destination rectangle around that pixel using the anchor and scale.
 */
package app.map.overlay;

import android.graphics.Point;
import android.graphics.Rect;

import app.overlay.BitmapMarker;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.Projection;

public class ImageMarker extends BitmapMarker {
    private Point point = new Point();
    private GeoPoint geoPoint = new GeoPoint(0, 0);

    public ImageMarker(MapAdapter context, MarkerListener markerListener, long _id) {
        super(context, markerListener, _id);
    }

    @Override
    protected void applyData(Object data) {
        // Without a bitmap nothing is computed, so srcRect and dstRect keep their earlier values.
        if (bitmap == null) {
            return;
        }
        Projection projection = (Projection) data;
        geoPoint.setCoords(latitude, longitude);
        projection.toPixels(geoPoint, point);

        srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The anchor pixel lands on the projected point. For example, width 40, height 60, anchor
        // (0.5, 1), scale 1 and point (100, 200) give left 80, top 140, right 120, bottom 200.
        dstRect = new Rect(
                (int) (point.x - width * anchorU * scale), (int) (point.y - height * anchorV * scale),
                (int) (point.x + (width - width * anchorU) * scale),
                (int) (point.y + (height - height * anchorV) * scale)
        );
    }
}
