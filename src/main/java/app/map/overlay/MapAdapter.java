/*
 * Adapts an osmdroid MapView to the app's MapView2 and OverlayHost interfaces. Every marker,
 * polyline, rectangle and circle it creates goes into one MapOverlay, added to the map in the
 * constructor, which reprojects and draws them. Markers with a positive id are also registered in
 * a ViewRegistry. Two fields hold the current track marker and the selected bitmap marker;
 * setTrack replaces the first, while isMapReady clears both before addMarker(BitmapMarker) records
 * a new selection.
 */
package app.map.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.DisplayMetrics;

import app.config.AppConfig;
import app.map.BoundingShape;
import app.map.GeoPoint2;
import app.map.MapMarker;
import app.map.MapView2;
import app.map.TouchTester;
import app.map.TrackOverlay;
import app.map2.MapContext;
import app.map2.TrackInfoView;
import app.overlay.BitmapMarker;
import app.overlay.CircleOverlay;
import app.overlay.NearChecker;
import app.overlay.Overlay;
import app.overlay.OverlayHost;
import app.overlay.TapChecker;
import app.overlay.ViewRegistry;

import com.telriria.trackingservice.dto.TrackPoint;
import com.telriria.trackingservice.dto.UserProfile;

import org.osmdroid.api.IGeoPoint;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class MapAdapter implements MapView2, OverlayHost {
    /**
     * Holds markers registered by positive id and receives setActive and clearActive for the track
     * marker. It is built from the MapContext passed to the constructor.
     */
    protected ViewRegistry markerManager;
    private MapView mapView;

    public MapOverlay overlay;
    public TrackInfoView iconFactory;
    /**
     * Taken from AppConfig.appContext rather than the constructor argument, which only goes to the
     * MapOverlay. getScale reads display metrics from this field.
     */
    public Context context = AppConfig.appContext;
    /**
     * Marker for the current track point. setTrack replaces it each time, and isMapReady clears
     * it.
     */
    private MapMarker currentMarker;
    /**
     * Last marker passed to addMarker(BitmapMarker), which isMapReady detaches from its overlay.
     */
    private BitmapMarker selectedMarker;

    public MapAdapter(Context context, MapView mapView, MapContext mapContext) {
        this.mapView = mapView;
        iconFactory = new TrackInfoView();
        markerManager = new ViewRegistry(mapContext);
        overlay = new MapOverlay(context);
        mapView.getOverlays().add(overlay);
    }

    @Override
    public void setTrack(UserProfile user, TrackPoint point) {

        // Only one track marker exists at a time, so the previous one is cleared first. A null
        // point just removes it.
        if (currentMarker != null) {
            currentMarker.clear();
            currentMarker = null;
        }
        if (point != null) {
            // This is a reference comparison: the point counts as current only if it is the very
            // object held in user.settings.
            boolean isCurrent = user.settings == point;
            Bitmap bitmap = iconFactory.renderInfoBitmap(user, point, isCurrent);

            // Anchor (0.5, 1) puts the bottom center of the bitmap on the point. Id -1 keeps this
            // marker out of the id registry.
            MapMarker marker = addMarker(point.longitude, point.latitude
                    , bitmap, 0.5f, 1f, -1);

            markerManager.setActive((ImageMarker) marker, point, user);
            currentMarker = marker;
        }
    }

    @Override
    public MapMarker addMarker(double latitude, double longitude,
                               Bitmap bitmap, float anchorU, float anchorV, long _id) {


        ImageMarker marker = new ImageMarker(
                MapAdapter.this,
                new BitmapMarker.MarkerListener() {
                    @Override
                    public void onDetached(BitmapMarker marker) {
                        // Unregistering on detach keeps the registry from holding markers that
                        // have left the map.
                        markerManager.unregister(marker);
                    }
                }, _id);
        // Only positive ids are registered; 0 or a negative id gives a marker the registry never
        // sees.
        if (_id > 0) {
            markerManager.register(marker, _id);
        }

        // A null bitmap, as passed by addMarkerAt, leaves the marker without an image. ImageMarker
        // then skips its rectangle layout on projection.
        if (bitmap != null) {
            marker.setBitmap(bitmap, anchorU, anchorV);
        }
        marker.moveTo(latitude, longitude);
        overlay.addItem(marker);
        return marker;
    }

    @Override
    public void setTracks(List points) {
        List<LatLong> latLongs = new ArrayList<>();
        for (GeoPoint2 point : (List<GeoPoint2>) points) {
            latLongs.add(new LatLong(point.latitude, point.longitude));
        }
        // The mapsforge box gives the minimum and maximum latitude and longitude of all points.
        // osmdroid's box takes north, east, south and west in that order.
        BoundingBox box = new BoundingBox(latLongs);
        org.osmdroid.util.BoundingBox osmBox = new org.osmdroid.util.BoundingBox(box.maxLatitude, box.maxLongitude,
                box.minLatitude, box.minLongitude);
        // Passing false makes this a jump rather than an animated move.
        mapView.zoomToBoundingBox(osmBox, false);
    }

    @Override
    public MapMarker addMarkerAt(GeoPoint2 point, long _id) {
        return addMarker(point.latitude, point.longitude, null, 0, 0, _id);
    }

    @Override
    public Bitmap getMarkerBitmap(BitmapMarker marker) {
        return markerManager.getBitmap(marker);
    }

    @Override
    public void addMarker(BitmapMarker marker) {
        // Clears any track marker and any earlier selection before recording the new marker. The
        // marker itself is not added to the overlay here.
        isMapReady();
        selectedMarker = marker;
    }

    @Override
    public TrackOverlay addPolyline(float strokeWidth, int fillColor) {
        PolylineOverlay polyline = new PolylineOverlay(
                MapAdapter.this, strokeWidth, fillColor);
        overlay.addItem(polyline);
        return polyline;
    }

    @Override
    public BoundingShape addCircle(double top, double left, double bottom, double right,
                                   boolean topRight, int fillColor, float strokeWidth, int strokeColor) {
        RectangleOverlay circle = new RectangleOverlay(MapAdapter.this);
        circle.setBounds(top, left, bottom, right, topRight);
        circle.setFillColor(fillColor);
        circle.setStrokeColor(strokeColor);
        circle.setStrokeWidth(strokeWidth);
        overlay.addItem(circle);

        return circle;
    }


    @Override
    public GeoPoint2 getCenter() {
        // E6 values are microdegrees, so 52500000 / 1E6 gives 52.5 degrees.
        return new GeoPoint2(mapView.getMapCenter().getLatitudeE6() / 1E6,
                mapView.getMapCenter().getLongitudeE6() / 1E6);
    }

    @Override
    public int getZoomLevel() {
        return mapView.getZoomLevel();
    }

    @Override
    public void setZoomLevel(int level) {
        mapView.getController().setZoom(level);
    }

    @Override
    public void setBoundingShape(BoundingShape circle, boolean selected) {
        RectangleOverlay marker = (RectangleOverlay) circle;
        marker.setVisible(selected);
    }

    @Override
    public Point toScreenPoint(double latitude, double longitude) {
        // Passing null as the reuse point lets the projection allocate a new Point for the result.
        return mapView.getProjection().toPixels(new GeoPoint(latitude, longitude), null);
    }

    @Override
    public GeoPoint2 toGeoPoint(Point point) {
        IGeoPoint osmPoint = mapView.getProjection().fromPixels(point.x, point.y);
        GeoPoint2 geoPoint2 = new GeoPoint2();
        geoPoint2.longitude = osmPoint.getLongitude();
        geoPoint2.latitude = osmPoint.getLatitude();
        return geoPoint2;
    }

    @Override
    public boolean isInRange(double latitude, double longitude, float radiusInMeters) {
        return false;
    }

    @Override
    public float getScale() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Returns densityDpi as a float, for example 480 on an extra-extra-high density screen,
        // not the DisplayMetrics.density ratio.
        return metrics.densityDpi;
    }


    @Override
    public void animateTo(double latitude, double longitude, float radius) {
        // This only recenters the map; the radius argument is not used.
        mapView.getController().setCenter(
                new GeoPoint(latitude, longitude)
        );
    }

    @Override
    public void invalidate() {
        mapView.invalidate();
    }

    @Override
    public void setTouchListener(final TouchTester listener) {
        // Both wrappers forward the coordinates to the listener and then report false to the
        // overlay. A null listener removes both handlers.
        if (listener != null) {
            overlay.setTapListener(new TapChecker() {
                @Override
                public boolean contains(double latitude, double longitude) {
                    listener.contains2(latitude, longitude);
                    return false;
                }
            });
            overlay.setLongPressListener(new NearChecker() {
                @Override
                public boolean isNear(double latitude, double longitude) {
                    listener.isNear(latitude, longitude);
                    return false;
                }
            });

        } else {
            overlay.setTapListener(null);
            overlay.setLongPressListener(null);
        }

    }

    @Override
    public void destroy() {

    }

    @Override
    public boolean isLoaded() {
        return false;
    }

    @Override
    public app.map.MapOverlay addResizableShape(double latitude, double longitude, double averageAccuracy, int fillColor, float strokeSize, int strokeColor) {
        // Circles built here are LatitudeScaledMarker instances, whose pixel center and radius are
        // recomputed from the projection on each full reprojection.
        CircleOverlay circle = new LatitudeScaledMarker(MapAdapter.this);
        circle.moveTo(latitude, longitude);
        circle.setRadius(averageAccuracy);
        circle.setFillColor(fillColor);
        circle.setStrokeWidth(strokeSize);
        circle.setStrokeColor(strokeColor);
        overlay.addItem(circle);
        return circle;
    }

    @Override
    public boolean isMapReady() {
        // Returns true if either marker was removed. The track marker leaves the registry's active
        // state before it is cleared.
        boolean removed = false;
        if (currentMarker != null) {
            markerManager.clearActive((ImageMarker) currentMarker);
            currentMarker.clear();
            currentMarker = null;
            removed = true;
        }
        if (selectedMarker != null) {
            selectedMarker.detachOverlay();
            selectedMarker = null;
            removed = true;
        }
        return removed;
    }

    @Override
    public void removeOverlay(Overlay overlay) {
        // this.overlay is required because the parameter hides the field.
        this.overlay.removeItem(overlay);
    }

    @Override
    public void removeMarker(BitmapMarker marker) {
        // This only clears the registry's active state; the marker stays in the overlay's lists.
        markerManager.clearActive(marker);
    }
}
