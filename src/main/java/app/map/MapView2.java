/*
 * Map widget contract that the app draws through. Markers, circles, polylines and resizable shapes
 * are created here and returned as handles for later updates. It also covers camera control,
 * coordinate conversion, touch hooks and readiness checks.
 */
package app.map;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.telriria.trackingservice.dto.TrackPoint;
import com.telriria.trackingservice.dto.UserProfile;

import java.util.List;

public interface MapView2 {
    MapMarker addMarker(double lat, double lon, Bitmap icon, float anchorX, float anchorY, long createdAt);

    BoundingShape addCircle(double lat, double lon, double radius, double normalRadius, boolean autoCenter, int color, float strokeWidth, int alpha);

    TrackOverlay addPolyline(float width, int color);

    MapOverlay addResizableShape(double lat, double lon, double radius, int fillColor, float strokeWidth, int strokeColor);

    void setTrack(UserProfile userProfile, TrackPoint trackPoint);

    void setTracks(List list);

    void setZoomLevel(int zoom);

    void setTouchListener(TouchTester handler);

    void setBoundingShape(BoundingShape overlay, boolean toggle);

    boolean isInRange(double lat, double lon, float radius);

    MapMarker addMarkerAt(GeoPoint2 pos, long createdAt);

    GeoPoint2 getCenter();

    int getZoomLevel();

    void animateTo(double lat, double lon, float zoom);

    /**
     * toGeoPoint and toScreenPoint convert in opposite directions between screen pixels and
     * coordinates.
     */
    GeoPoint2 toGeoPoint(Point pos);

    Point toScreenPoint(double lat, double lon);

    boolean isMapReady();

    boolean isLoaded();

    void destroy();
}
