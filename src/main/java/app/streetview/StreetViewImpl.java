package app.streetview;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.telriria.trackingservice.dto.TrackPoint;
import com.telriria.trackingservice.dto.UserProfile;

import app.map.BoundingShape;
import app.map.GeoPoint2;
import app.map.MapMarker;
import app.map.MapOverlay;
import app.map.MapView2;
import app.map.TouchTester;
import app.map.TrackOverlay;
import app.map2.MapContext;

import java.util.ArrayList;
import java.util.List;

/**
 * MapView2 on a Street View panorama. A panorama shows no markers, shapes or lines, and has no
 * map projection: the objects it hands out keep their values only, and moving the map moves the
 * panorama to that place.
 */
public class StreetViewImpl implements MapView2 {
    private StreetViewPanorama panorama;
    private MapContext mapContext;
    private GeoPoint2 position = new GeoPoint2();
    private int zoomLevel;

    public StreetViewImpl(StreetViewPanorama panorama, MapContext mapContext) {
        this.panorama = panorama;
        this.mapContext = mapContext;
    }

    @Override
    public MapMarker addMarker(double lat, double lon, Bitmap icon, float anchorX, float anchorY, long createdAt) {
        return new Marker(lat, lon);
    }

    @Override
    public BoundingShape addCircle(double lat, double lon, double radius, double normalRadius, boolean autoCenter, int color, float strokeWidth, int alpha) {
        Shape shape = new Shape();
        shape.setBounds(lat, lon, radius, normalRadius, autoCenter);
        return shape;
    }

    @Override
    public TrackOverlay addPolyline(float width, int color) {
        return new Line();
    }

    @Override
    public MapOverlay addResizableShape(double lat, double lon, double radius, int fillColor, float strokeWidth, int strokeColor) {
        return new Circle(lat, lon, radius);
    }

    @Override
    public void setTrack(UserProfile userProfile, TrackPoint trackPoint) {
    }

    @Override
    public void setTracks(List list) {
    }

    @Override
    public void setZoomLevel(int zoom) {
        this.zoomLevel = zoom;
    }

    @Override
    public void setTouchListener(TouchTester handler) {
        // panorama taps carry no map coordinates
    }

    @Override
    public void setBoundingShape(BoundingShape overlay, boolean toggle) {
    }

    @Override
    public boolean isInRange(double lat, double lon, float radius) {
        return false;
    }

    @Override
    public MapMarker addMarkerAt(GeoPoint2 pos, long createdAt) {
        return new Marker(pos.latitude, pos.longitude);
    }

    @Override
    public GeoPoint2 getCenter() {
        StreetViewPanoramaLocation location = panorama.getLocation();
        StreetViewPanoramaCamera camera = panorama.getPanoramaCamera();
        if (location != null && location.position != null) {
            position = new GeoPoint2(location.position.latitude, location.position.longitude, camera != null ? camera.bearing : 0);
        }
        return position;
    }

    @Override
    public int getZoomLevel() {
        return zoomLevel;
    }

    @Override
    public void animateTo(double lat, double lon, float bearing) {
        position = new GeoPoint2(lat, lon, bearing);
        panorama.setPosition(new LatLng(lat, lon));
    }

    @Override
    public GeoPoint2 toGeoPoint(Point pos) {
        return getCenter();
    }

    @Override
    public Point toScreenPoint(double lat, double lon) {
        return new Point(0, 0);
    }

    @Override
    public boolean isMapReady() {
        return false;
    }

    @Override
    public boolean isLoaded() {
        return false;
    }

    @Override
    public void destroy() {
        panorama = null;
        mapContext = null;
    }

    private static class Marker implements MapMarker {
        private double latitude;
        private double longitude;

        Marker(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public void clear() {
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public float getAnchorU() {
            return 0;
        }

        public float getAnchorV() {
            return 0;
        }

        public int getWidth() {
            return 0;
        }

        public int getHeight() {
            return 0;
        }

        public boolean isDraggable() {
            return false;
        }

        public void moveTo(double lat, double lon) {
            latitude = lat;
            longitude = lon;
        }

        public void setBitmap(Bitmap bitmap, float anchorX, float anchorY) {
        }

        public void setSnippet(String snippet) {
        }

        public void setTitle(String title) {
        }

        public void show() {
        }
    }

    private static class Circle implements MapOverlay {
        private double latitude;
        private double longitude;
        private double radius;
        private final DragHelper dragHelper = new DragHelper(this);

        Circle(double latitude, double longitude, double radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
        }

        public void clear() {
        }

        public void moveTo(double lat, double lon) {
            latitude = lat;
            longitude = lon;
        }

        public double getLongitude() {
            return longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public void setVisible(boolean visible) {
        }

        public DragHelper getDragHelper() {
            return dragHelper;
        }

        public double getTolerance() {
            return radius;
        }

        public void setRadius(double radius) {
            this.radius = radius;
        }

        public void setStrokeColor(int color) {
        }

        public void setFillColor(int color) {
        }

        public void setStrokeWidth(float strokeWidth) {
        }
    }

    private static class Shape implements BoundingShape {
        private double minLat, minLon, maxLat, maxLon;
        private boolean resizable;
        private final ResizeHandler resizeHandler = new ResizeHandler(this);

        public double getMaxLatitude() {
            return maxLat;
        }

        public double getMinLatitude() {
            return minLat;
        }

        public double getMaxLongitude() {
            return maxLon;
        }

        public double getMinLongitude() {
            return minLon;
        }

        public void setBounds(double minLat, double minLon, double maxLat, double maxLon, boolean resizable) {
            this.minLat = minLat;
            this.minLon = minLon;
            this.maxLat = maxLat;
            this.maxLon = maxLon;
            this.resizable = resizable;
        }

        public boolean isResizable() {
            return resizable;
        }

        public void clear() {
        }

        public ResizeHandler getResizeHandler() {
            return resizeHandler;
        }
    }

    private static class Line implements TrackOverlay {
        private List points = new ArrayList();

        public void clear() {
            points.clear();
        }

        public void setPoints(List trackPoints) {
            points = new ArrayList(trackPoints);
        }

        public TrackPoint getLastPoint() {
            return points.isEmpty() ? null : (TrackPoint) points.get(points.size() - 1);
        }

        public int getSize() {
            return points.size();
        }

        public void removePoint(int index) {
            points.remove(index);
        }

        public void pruneBefore(long time) {
            while (!points.isEmpty() && ((TrackPoint) points.get(0)).duration < time) {
                points.remove(0);
            }
        }

        public TrackPoint getPreviousPoint() {
            return points.size() > 1 ? (TrackPoint) points.get(points.size() - 2) : null;
        }

        public void addPoints(List more) {
            points.addAll(more);
        }

        public TrackPoint getFirstPoint() {
            return points.isEmpty() ? null : (TrackPoint) points.get(0);
        }

        public void setVisible(boolean visible) {
        }
    }
}
