/*
 * Draws and edits a live tracking map on top of a MapView2. For each user id it keeps a TrackState
 * with a position marker, an accuracy shape and polyline layers; it also holds extra tracks loaded
 * separately, search-result markers, and one editable rectangle or circle region. Location
 * callbacks create or move markers and extend or rebuild polylines, starting a new layer wherever
 * consecutive points are more than AppConfig.maxTrackGapMs apart. Touch input goes through
 * onTouch, while isNear and contains2 resolve presses against shapes, markers, tracks and the map
 * itself. zoomToTracks turns on drawing mode with a shape, and detachOverlays or release ends it
 * and returns the shape as MapBounds or MapCircle; the map view set in the constructor is needed
 * by most methods, and destroy sets it to null.
 */
package app.map2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.telriria.realtimetracker2.mapimpls.googlev2.MapRelativeLayout;
import com.telriria.realtimetracker2.ui.activity.NavigationDrawerActivity;
import com.telriria.realtimetracker2.ui.activity.SearchDialog;
import com.telriria.trackingservice.dto.TrackPoint;
import com.telriria.trackingservice.dto.TrackPointBounds;
import com.telriria.trackingservice.dto.UserEntry;
import com.telriria.trackingservice.dto.UserProfile;
import com.telriria.trackingservice.service.TrackingService;

import app.config.AppConfig;
import app.fragment.BaseMapFragment;
import app.util2.TrackerLog;
import app.map.BoundingShape;
import app.map.GeoPoint2;
import app.map.MapMarker;
import app.map.MapOverlay;
import app.map.MapView2;
import app.map.MarkerOptions2;
import app.map.TouchTester;
import app.map.TrackOverlay;
import app.map.config.MapBounds;
import region.MapCircle;
import app.map.config.MapConfigItem;
import app.map.config.MapArea;
import location.tracking.MapModelListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.util.LatLongUtils;

/**
 * A wrapper for a map view
 */
public class GenericMap implements MapModelListener, MapContext, TouchTester, AppConfig.ConfigListener {

    /**
     * Receives the outcome of a long-press: onFriendSelected when it lands on a user's marker, and
     * onMapLongPressed when no shape, marker or track claims it.
     */
    public interface TrackListener {
        void onFriendSelected(GenericMap map, UserProfile track);
        void onMapLongPressed(GenericMap map, double lat, double lon);
    }



    /**
     * Taken from AppConfig.appContext, not from the host fragment; it is used for resources,
     * display density and the vibrator service.
     */
    private Context context;

    /**
     * Becomes null after destroy; only some callbacks check for that before using it.
     */
    private MapView2 mapView;

    /**
     * One entry per user id, created on the first onLocationChanged for that user and removed by
     * onFriendRemoved.
     */
    private Map<Long, TrackState> tracks = new HashMap<Long, TrackState>();


    /**
     * The constructor replaces 500 with 32 dp in pixels. isNear uses it as the farthest a tap may
     * be from a track segment, and getCenterDistance uses half of it as the handle grab distance.
     */
    private int tapRadius = 500; // tap tolerance in screen pixels




    /**
     * Null until setListener is called; both isNear callbacks check for null first.
     */
    TrackListener listener;

    /**
     * Chooses which shape isNear creates in drawing mode; zoomToTracks sets it from its
     * isRectangle argument.
     */
    private boolean rectangleMode = true;
    /**
     * True from zoomToTracks until detachOverlays; while it is set, onTouch and isNear edit the
     * region shape instead of normal map handling.
     */
    private boolean drawing = false;
    /**
     * Rectangle region being edited; zoomToTracks and detachOverlays clear both region shapes
     * before any new one is created.
     */
    private BoundingShape rectangleOverlay = null;
    private MapOverlay circleOverlay = null;
    /**
     * Passed as the last argument to every rectangle setBounds/addCircle call; zoomToTracks sets
     * it from MapBounds.isInverse and, when it is true, leaves the view where it is.
     */
    private boolean filled = false;
    /**
     * Screen position of the latest ACTION_DOWN, or -1 before any. It is used for the slop test,
     * the drag start point and for cancelling follow mode.
     */
    float touchDownX = -1, touchDownY = -1;
    /**
     * Mirrors the first entry of AppConfig's pending list; only onConfigChanged creates or clears
     * it.
     */
    private BoundingShape visibleAreaOverlay = null; // indicates visible bounds

    /**
     * Marker icon for users whose MarkerOptions2 brings no icon of its own.
     */
    private Bitmap defaultBitmap;

    /**
     * Default anchors 0.5 and 1.0 place the icon centred horizontally, with its bottom edge on the
     * location.
     */
    private float anchorU;
    private float anchorV;

    /**
     * Bound to the thread that builds this object; onConfigChanged posts to it, so overlay changes
     * run on that thread's looper.
     */
    private Handler handler = new Handler();

    /**
     * Holds search-result markers added by showSearchResult so that findMarkerAt can hit-test
     * them.
     */
    private List markers = new ArrayList<MapMarker>();

    /**
     * Time of the latest touch event seen by onTouch, in MotionEvent's uptime milliseconds, or 0
     * before any.
     */
    public long getEventTime() {
        return lastEventTime;
    }

    private long lastEventTime = 0;
    /**
     * Pointer that is editing the region shape; -1 means no pointer is claimed, and onTouch then
     * ignores single-finger events.
     */
    private int pointerId = -1;
    /**
     * Set on a single-finger down in drawing mode and cleared by the first forwarded event, which
     * picks the part of the shape to drag.
     */
    private boolean pressed = false;
    /**
     * True while the current touch may still turn into a long-press; until it ends, onTouch
     * returns false without editing the shape.
     */
    private boolean longPressed = false;

    /**
     * Working view state holding zoom, centre, display options and the followed user id;
     * saveMapState copies it out.
     */
    private MapConfigItem mapState;


    /**
     * Both times are elapsedRealtime stamps written by contains2.
     */
    private long lastTapTime = 0;
    private long lastLongPressTime = 0;
    private long startTime = SystemClock.elapsedRealtime();

    private BaseMapFragment host;

    private Map extraTracks = new HashMap(); // list of supplemental tracks

    /**
     * The order matters: density must be read before touchSlop and tapRadius are derived from it,
     * and setMapView runs last because it reads mapState and both derived values. With density
     * 2.0, touchSlop is 12 px and tapRadius is 64 px.
     */
    public GenericMap(BaseMapFragment host, MapView2 mapView, MapConfigItem mapState) {
        this.host = host;
        context          = AppConfig.appContext;
        density          = context.getResources().getDisplayMetrics().density;
        touchSlop        = (int)(marginDp * density);
        tapRadius = (int) (density*32);
        ServiceStopper.init(AppConfig.appContext.getResources());
        defaultBitmap = BitmapFactory.decodeResource(context.getResources(), 2131165368);
        this.anchorU = 0.5f;
        this.anchorV = 1.0f;

        // From here on, all changes to zoom, follow id and display options go to the result of
        // copy(), not to the item passed in.
        this.mapState = mapState.copy();

        setMapView(mapView);

    }

    private void setZoom(int zoom) {
        mapView.setZoomLevel(zoom);
    }

    /**
     * Called to initialize the map
     *
     * @param mapView
     */
    public void setMapView(MapView2 mapView) {
        // A null view is only stored, and no listeners are registered.
        this.mapView = mapView;

        if (mapView!=null) {
            // initialize event handling
            mapView.setTouchListener(this);
            // destroy removes this registration; without that, config changes would keep reaching
            // a destroyed map.
            AppConfig.addConfigListener(this);

            // refresh layers
            onConfigChanged();

            // initMapState fills in and returns the same non-null item it is given, so the zoom
            // and centre it picks are also kept in this.mapState.
            MapConfigItem initialState = initMapState(context, this.mapState);

            setZoom(initialState.zoomLevel);
            setMapCenter(initialState.latitude, initialState.longitude, initialState.bearing);

            // if we are currently following somebody, reinstate it
            long followUserId = this.mapState.autoFollowUserId;
            // followTrack maps any id below 1 to the user's own id, so a stored 0 starts following
            // the own user, while -1 stays off.
            if (followUserId>-1) {
                followTrack(followUserId);
            }
        }
    }


    /**
     * Draws an extra track as a single polyline coloured by its profile id, with no splitting at
     * time gaps, and records it in extraTracks. When showTrack is set, it passes two corners built
     * from the point bounds to setTracks so the view fits the track. Any exception is logged, not
     * thrown.
     */
    private void loadExtraTrack(UserEntry trackInfo, boolean showTrack) {
        if (mapView==null) return;
        try {
            int trackColor = ServiceStopper.colorFor(trackInfo.getProfile().id);
            TrackOverlay trackOverlay = mapView.addPolyline(ServiceStopper.trackWidth, trackColor);

            List<TrackPoint> segment = new ArrayList<TrackPoint>();
            // The points are copied into a fresh list before being handed to setPoints.
            for (int i=0;i<trackInfo.getPreferences().size();i++) {
                segment.add(trackInfo.getPreferences().get(i));
            }
            trackOverlay.setPoints(segment);
            extraTracks.put(trackInfo, trackOverlay);

            List<GeoPoint2> trackSet = new ArrayList<>();
            trackSet.add(new GeoPoint2(trackInfo.getPreferences().minLongitude, trackInfo.getPreferences().maxLatitude));
            trackSet.add(new GeoPoint2(trackInfo.getPreferences().maxLongitude, trackInfo.getPreferences().minLatitude));

            if (showTrack) {
                mapView.setTracks(trackSet);
            }

        } catch (Exception e) {
            TrackerLog.logException("Exception GenericMap.onExtraTrackLoaded", e);
        }
    }

    /**
     * Create or update all layers associated with a given track
     * @param trackInfo
     * @param isNew
     * @param trackState
     */
    private void updateTrackLayers(UserProfile trackInfo, boolean isNew, TrackState trackState)
    {
        // remove all unused points from last layer...
        if (isNew) {
            // When isNew is true, every existing layer is cleared and forgotten, so the code below
            // rebuilds the whole track from index 0.
            for (TrackOverlay layer : trackState.tracks) {
                layer.clear();
            }
            trackState.tracks.clear();
        }
        // The steps below treat duration as the point timestamp and expect the points in
        // increasing order.
        TrackPointBounds points = trackInfo.statistics;
        TrackPoint oldestPoint = points.getFirst();

        // Trims the oldest layer (index 0): it drops points older than the track's first point and
        // checks that the layer's last point is still in the track. Layers left empty are removed,
        // and the next one becomes index 0, until a non-empty layer is found.
        while (trackState.tracks.size()>0) {
            TrackOverlay lastPolyLine = trackState.tracks.get(0);

            if (oldestPoint!=null) {
                lastPolyLine.pruneBefore(oldestPoint.duration);
            }

            TrackPoint lastPoint = lastPolyLine.getLastPoint();
            if (lastPoint != null) {
                TrackPoint lastInBounds = lastPolyLine.getFirstPoint();
                // Scans back from the newest point. A point whose duration equals the layer's last
                // point keeps the layer as it is, and points newer than the layer's first point
                // are skipped. Otherwise, only one last point is removed. Example: points 10,20,30
                // and a layer 10..25 give the scan 30, 20, 10 with no match, so 25 is removed.
                int lastTrimPos = points.size() - 1;
                while (true) {
                    if (lastTrimPos >= 0) {
                        long trimTime = points.get(lastTrimPos).duration;
                        if (trimTime == lastPoint.duration) break; // last point is still part of the track
                        if (lastInBounds == null || trimTime>lastInBounds.duration) {
                            lastTrimPos -= 1;
                            continue;
                        }
                    }
                    // the layer's last point is no longer in the track: drop it
                    lastPolyLine.removePoint(lastPolyLine.getSize() - 1);
                    break;
                }
            }

            // A layer that still holds points ends the trimming; newer layers are not checked
            // here.
            if (lastPolyLine.getSize()>0) {
                break;
            } else {
                lastPolyLine.clear();
                trackState.tracks.remove(lastPolyLine);
            }
        }

        // find last line...
        TrackOverlay layer = null;
        // The newest layer, which the next points may extend.
        if (trackState.tracks.size()>0) layer = trackState.tracks.get(trackState.tracks.size()-1);

        int startIndx = 0;
        if (trackState.tracks.size() > 0) {
            // in case the track has previous layers, start at the end
            long startTime = layer!=null ? layer.getLastPoint().duration : -1;
            if (startTime!=-1) {
                // Starts after the newest point that is not later than the layer's end. Example: a
                // layer ending at 20 with points 10,20,30,40 stops at index 1, so startIndx is 2;
                // if no point qualifies, startIndx stays 0.
                int posFetch = points.size()-1;
                while (posFetch>=0) {
                    if (points.get(posFetch).duration<=startTime) {
                        startIndx = posFetch+1;
                        break;
                    }
                    posFetch -= 1;
                }
            }
        }

        // at this point, startIndx tells us where to start creating the new layers for the track
        while (startIndx>-1 && startIndx<points.size()) {

            List<TrackPoint> segment = new ArrayList<TrackPoint>();
            int pos = startIndx;
            // Example with a maxTrackGapMs of 60000: durations 0, 30000 and 120000 give the run
            // [0, 30000], and the next pass gives [120000].
            while (pos<points.size() && (segment.size()==0 || points.get(pos).duration - segment.get(segment.size() - 1).duration <= AppConfig.maxTrackGapMs)) {
                segment.add(points.get(pos));
                pos += 1;
            }

            // The first point of a run is always taken, so each pass moves forward and the loop
            // ends.
            startIndx += segment.size();

            if (segment.size()>0) {
                // A new layer starts when there is no layer yet or the gap from the layer's end
                // exceeds the limit. Its visibility follows the OWN_TRACK or FRIEND_TRACK display
                // option, depending on whose track this is.
                if (layer==null || segment.get(0).duration - layer.getLastPoint().duration> AppConfig.maxTrackGapMs) {
                    layer = mapView.addPolyline(ServiceStopper.trackWidth, trackState.color);
                    layer.setVisible(trackState.userId == AppConfig.getUserId() && mapState.displayOptions.contains(tracking.MapOverlay.OWN_TRACK) || (trackState.userId != AppConfig.getUserId() && mapState.displayOptions.contains(tracking.MapOverlay.FRIEND_TRACK)));
                    trackState.tracks.add(layer);
                } else {
                    // the run continues the current layer after the points it already holds
                    layer.addPoints(segment);
                    // Skips setPoints, so the points just appended are not replaced.
                    continue;
                }

                // load track points into layer
                layer.setPoints(segment);
            }
        }

    }

    /**
     * A null item is replaced by a new one. A positive zoom counts as a saved view and is kept.
     * Otherwise the best location from TrackingService sets the centre and bearing at zoom 14;
     * with no location, only zoom 12 is set and the position fields stay as they were.
     */
    public static MapConfigItem initMapState(Context context, MapConfigItem mapState)
    {
        if (mapState==null) {
            mapState = new MapConfigItem();
        }

        if (mapState.zoomLevel>0) {
            // we've saved the view earlier
            mapState.zoomLevel = mapState.zoomLevel;
            mapState.latitude = mapState.latitude;
            mapState.longitude = mapState.longitude;
            mapState.bearing = mapState.bearing;
        } else {

            // get last known location
            Location loc = TrackingService.getBestLocation(context, 1800000);
            if (loc != null) {
                mapState.latitude = loc.getLatitude();
                mapState.longitude = loc.getLongitude();
                mapState.bearing = loc.getBearing();
                mapState.zoomLevel = 14;
            } else {
                mapState.zoomLevel = 12;
            }
        }

        return mapState;
    }

    public void setMapCenter(double latitude, double longitude, float bearing) {
        // The third argument to animateTo is the bearing.
        mapView.animateTo(latitude, longitude, bearing);
    }

    /**
     * Sets a listener for map events
     * @param listener
     */
    public void setListener(TrackListener listener) {
        this.listener = listener;
    }

    /**
     * Shows a search result as a marker, with a radius circle if the result has one, and centers the map on it
     * @param result
     */
    public void showSearchResult(SearchDialog.SearchResult result) {
        // A positive score is passed as the radius argument of a shape drawn under the marker.
        if (result.getScore() > 0) {
            mapView.addResizableShape(result.getLatitude(), result.getLongitude(), result.getScore(), ServiceStopper.searchFillColor, ServiceStopper.searchStrokeWidth, ServiceStopper.searchStrokeColor);
        }
        // -1L stands in the id slot where track markers pass a user id.
        MapMarker marker = mapView.addMarkerAt(new GeoPoint2(result.getLatitude(), result.getLongitude()), -1L);
        // Turns off follow mode, so the next update for a followed user does not move the map away
        // from the result.
        clearFollow();
        marker.setTitle(result.getTitle());
        marker.setSnippet(result.getCategoryId());
        // Kept so that findMarkerAt can hit-test it in contains2.
        markers.add(marker);
        setMapCenter(result.getLatitude(), result.getLongitude(), 0);
        setZoom(15);
        marker.show();
    }

    /**
     * Collects, over all its checkTrack calls, the track segment closest to the tap in screen
     * pixels, and the segment end nearest the tap.
     */
    private class NearestTrackFinder {
        double nearestDistance = Double.MAX_VALUE; // distance to selected track
        UserProfile nearestTrack = null; // track to evaluate
        TrackPoint nearestPoint = null; // point near to tap

        // tapped location
        private double tapLatitude;
        private double tapLongitude;
        private Point tapPoint;

        public NearestTrackFinder(double tapLatitude, double tapLongitude, Point tapPoint) {
            this.tapLatitude  = tapLatitude;
            this.tapLongitude = tapLongitude;
            this.tapPoint     = tapPoint;
        }

        /**
         * Each segment runs from the previous point to the current one, in screen pixels. The
         * first step pairs point 0 with itself, so that segment has zero length and its distance
         * is just the point distance.
         */
        public void checkTrack(TrackPointBounds points, UserProfile trackInfo) {
            if (points.size()>0) {

                TrackPoint lastPoint = points.get(0);

                Point lastScreenPoint = mapView.toScreenPoint(points.get(0).longitude, points.get(0).latitude);

                Iterator iterator = points.iterator();
                while (iterator.hasNext()) {
                    TrackPoint point = (TrackPoint) iterator.next();

                    Point screenPoint = mapView.toScreenPoint(point.longitude, point.latitude);

                    // mapsforge's distance from the tap to the segment; it is compared only by a
                    // strict less-than, so on a tie the earlier segment wins.
                    double distance = LatLongUtils.distanceSegmentPoint(lastScreenPoint.x, lastScreenPoint.y, screenPoint.x, screenPoint.y, tapPoint.x, tapPoint.y);
                    if (distance < nearestDistance) {
                        nearestDistance = distance;
                        nearestTrack = trackInfo;

                        double dist1 = Math.hypot(lastScreenPoint.x - tapPoint.x, lastScreenPoint.y - tapPoint.y);
                        double dist2 = Math.hypot(screenPoint.x - tapPoint.x, screenPoint.y - tapPoint.y);

                        // Of the two ends of the winning segment, the one closer to the tap is
                        // kept; on a tie the later point is kept.
                        if (dist1 < dist2) {
                            nearestPoint = lastPoint;
                        } else {
                            nearestPoint = point;
                        }
                    }
                    lastPoint = point;
                    lastScreenPoint = screenPoint;
                }
            }
        }

    }

    /**
     * Converts a drag of half of tapRadius pixels down from the map centre into metres at the
     * current zoom. Example: with tapRadius 64, 32 px at a scale of 5 m/px gives 160 m. Shape
     * handlers use this as their grab tolerance.
     */
    private double getCenterDistance() {
        GeoPoint2 mapCenter = mapView.getCenter();
        LatLong center = new LatLong(mapCenter.latitude, mapCenter.longitude);

        Point p = mapView.toScreenPoint(center.latitude, center.longitude);
        p.y += tapRadius/2;
        GeoPoint2 newLoc = mapView.toGeoPoint(p);

        return LatLongUtils.sphericalDistance(center, new LatLong(newLoc.latitude, newLoc.longitude));
    }

    /**
     * Checks each user marker's icon rectangle in HashMap order and returns the first hit, so
     * overlapping markers have no set priority.
     */
    private TrackState findTrackAt(double latitude, double longitude)
    {
        Point p = mapView.toScreenPoint(latitude, longitude);

        // look for a marker...
        for (TrackState trackState : tracks.values()) {
            MapMarker marker = trackState.marker;
            if (marker==null) continue;

            Point markerPos = mapView.toScreenPoint(marker.getLatitude(), trackState.marker.getLongitude());

            // The hit box is offset from the marker's screen position by getAnchorU() times its
            // width and getAnchorV() times its height. For example, with width 40 and getAnchorU()
            // 0.5, left is 20 px left of the marker point.
            double left = markerPos.x - trackState.marker.getWidth()*trackState.marker.getAnchorU();
            double right = left + trackState.marker.getWidth();
            double top = markerPos.y - trackState.marker.getHeight()*trackState.marker.getAnchorV();
            double bottom = top + trackState.marker.getHeight();

            if (p.x>=left && p.x<=right && p.y>=top && p.y<=bottom) {
                return trackState;
            }
        }
        return null;
    }

    /**
     * Same rectangle test as findTrackAt, but over the search markers in the order they were
     * added, so the earliest one wins.
     */
    private MapMarker findMarkerAt(double latitude, double longitude)
    {
        Point p = mapView.toScreenPoint(latitude, longitude);

        // look for a marker...
        for (Object obj2 : markers) {
            MapMarker marker = (MapMarker)obj2;

            Point markerPos = mapView.toScreenPoint(marker.getLatitude(), marker.getLongitude());

            double left = markerPos.x - marker.getWidth()*marker.getAnchorU();
            double right = left + marker.getWidth();
            double top = markerPos.y - marker.getHeight()*marker.getAnchorV();
            double bottom = top + marker.getHeight();

            if (p.x>=left && p.x<=right && p.y>=top && p.y<=bottom) {
                return marker;
            }
        }
        return null;
    }

    public void onLayoutChanged(MapRelativeLayout layout, int left, int top, int right, int bottom) {
    }

    /**
     * Returns true only for a drawing-mode ACTION_MOVE that reaches a region shape, and then gives
     * back that shape's own result; every other event gets false.
     */
    public boolean onTouch(View view, MotionEvent ev) {
        lastEventTime = ev.getEventTime();

        // Recorded in every mode: both the drawing logic and the follow cancelling below measure
        // from this point.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownX = ev.getX();
            touchDownY = ev.getY();
        }

        if (drawing) {
            if (ev.getAction()==MotionEvent.ACTION_DOWN) {
                // Only a one-finger down claims the pointer and arms both the handle selection and
                // the long-press window.
                if (ev.getPointerCount()==1) {
                    pointerId = ev.getPointerId(ev.getActionIndex());
                    pressed = true;
                    longPressed = true;
                }
            } else if (ev.getAction()==MotionEvent.ACTION_UP) {
                if (ev.getPointerId(ev.getActionIndex())==pointerId) {
                    pointerId = -1;
                    pressed = false;
                    longPressed = false;
                }
            }

            // The window ends once the touch lasts longer than the long-press timeout plus 100 ms,
            // or moves more than touchSlop on either axis. Example: with touchSlop 12, a 15 px
            // move ends it. Until then the event is returned unhandled.
            if (longPressed) {
                longPressed = !(ev.getEventTime()-ev.getDownTime() > ViewConfiguration.getLongPressTimeout()+100 || Math.abs(ev.getX()-touchDownX)>touchSlop || Math.abs(ev.getY()-touchDownY)>touchSlop);
                if (longPressed) {
                    // A second finger inside the window releases the pointer, so the rest of that
                    // gesture never edits the shape.
                    if (ev.getPointerCount()>1) pointerId = -1;
                    return false;
                }
            }

            // Multi-touch events and pointers other than the claimed one are left to the map.
            if (ev.getPointerCount()>1) return false;
            int ptrId = ev.getPointerId(ev.getActionIndex());
            if (ptrId != pointerId) return false;

            // forward the initial press position to the active shape's handler
            if (pressed) {
                pressed = false;
                GeoPoint2 point = mapView.toGeoPoint(new Point((int) touchDownX, (int) touchDownY));
                if (circleOverlay!=null) {
                    circleOverlay.getDragHelper().selectMode(point.latitude, point.longitude, getCenterDistance());
                } else if (rectangleOverlay!=null) {
                    rectangleOverlay.getResizeHandler().selectMode(point.latitude, point.longitude, getCenterDistance());
                }
            }

            // check current action
            if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                GeoPoint2 point = mapView.toGeoPoint(new Point((int) ev.getX(), (int) ev.getY()));

                if (rectangleOverlay!=null) {
                    return rectangleOverlay.getResizeHandler().handleDrag(point.latitude, point.longitude);
                } else if (circleOverlay!=null) {
                    return circleOverlay.getDragHelper().dragTo(point.latitude, point.longitude);
                }
            }

        } else {
            // Called on every touch event outside drawing mode, not only on taps.
            host.toggleOverlay();

            if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                // if auto-follow enabled, turn it off if user drags map...
                if (mapState.autoFollowUserId>0) {
                    // A squared distance above 100 means the touch has moved more than 10 px from
                    // the down point. Example: a move of (8, 7) gives 113, which turns following
                    // off.
                    if (Math.pow(touchDownX-ev.getX(), 2) + Math.pow(touchDownY-ev.getY(), 2)>100) {
                        clearFollow();
                    }
                }
            }
        }
        return false;
    }

    /**
     * Read in the constructor; touchSlop is marginDp times density, so 6 dp.
     */
    private float density;
    private int marginDp=6;
    private int touchSlop;

    /**
     * Changes the display option set first, so layers and circles created later get the same
     * visibility, and then updates those that already exist. Values not listed in the switch only
     * change the set.
     */
    public void setLayerVisible(tracking.MapOverlay mapLayer, boolean isVisible)
    {
        if (isVisible) {
            mapState.displayOptions.add(mapLayer);
        } else {
            mapState.displayOptions.remove(mapLayer);
        }

        for (TrackState trackState : tracks.values()) {
            long myUserId = AppConfig.getUserId();
            switch (mapLayer) {
                case FRIEND_ACCURACY_CIRCLE:
                    if (trackState.userId != myUserId && trackState.accuracyCircle!=null) trackState.accuracyCircle.setVisible(isVisible);
                    break;
                case FRIEND_TRACK:
                    if (trackState.userId != myUserId) {
                        for (TrackOverlay track : trackState.tracks) track.setVisible(isVisible);
                    }
                    break;
                case OWN_ACCURACY_CIRCLE:
                    if (trackState.userId == myUserId && trackState.accuracyCircle!=null) trackState.accuracyCircle.setVisible(isVisible);
                    break;
                case OWN_TRACK:
                    if (trackState.userId == myUserId) {
                        for (TrackOverlay track : trackState.tracks) track.setVisible(isVisible);
                    }
                    break;
            }
        }
    }

    @Override
    public boolean isNear(double latitude, double longitude) {

        boolean consumed = false;
        mapView.isMapReady();
        if (drawing) {
            if (rectangleMode) {
                // Both corners start at the press point, so the rectangle has zero size; selecting
                // its max corner lets the next drag resize it from there.
                GeoPoint2 actualLoc = new GeoPoint2(latitude, longitude);
                GeoPoint2 startLoc = new GeoPoint2(latitude, longitude);
                if (rectangleOverlay==null) {
                    rectangleOverlay = mapView.addCircle(actualLoc.latitude, actualLoc.longitude, startLoc.latitude, startLoc.longitude, filled, ServiceStopper.boundingFillColor, ServiceStopper.boundingStrokeWidth, ServiceStopper.boundingStrokeColor);
                } else {
                    rectangleOverlay.setBounds(actualLoc.latitude, actualLoc.longitude, startLoc.latitude, startLoc.longitude, filled);
                }
                rectangleOverlay.getResizeHandler().selectMode(rectangleOverlay.getMaxLatitude(), rectangleOverlay.getMaxLongitude(), getCenterDistance());
            } else {
                GeoPoint2 loc = new GeoPoint2(latitude, longitude);
                if (circleOverlay==null) {
                    // The circle starts with radius 0 at the press point, and its drag helper is
                    // selected at the centre with the current grab tolerance.
                    circleOverlay = mapView.addResizableShape(latitude, longitude, 0, ServiceStopper.boundingFillColor, ServiceStopper.boundingStrokeWidth, ServiceStopper.boundingStrokeColor);
                } else {
                    circleOverlay.moveTo(latitude, longitude);
                    circleOverlay.setRadius(0);
                }
                circleOverlay.getDragHelper().selectMode(loc.latitude, loc.longitude, getCenterDistance());
            }
            consumed = true;
            // Errors from vibration are ignored, so a device without a vibrator still has the
            // press taken.
            try {
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(new long[]{0, 100}, -1);
            } catch (Exception ex) {
            }
        }

        if (!consumed) {
            // handle press on a direct icon (top priority)
            TrackState trackState = findTrackAt(latitude, longitude);
            if (trackState!=null && listener!=null) {
                listener.onFriendSelected(GenericMap.this, trackState.profile);
                consumed = true;
            }
        }

        if (!consumed) {
            // handle a press on a track...
            Point tapScreenPoint = mapView.toScreenPoint(latitude, longitude);
            NearestTrackFinder nearTrackFinder = new NearestTrackFinder(latitude, longitude, tapScreenPoint);
            // Which tracks are tested depends on the AppConfig display flags, not on mapState's
            // display options. Only tracks with at least two points take part.
            for (TrackState trackState : tracks.values()) {

                if ((AppConfig.displayFriendTracks && trackState.userId!=AppConfig.getUserId()) ||
                    (AppConfig.displayOwnTrack && trackState.userId==AppConfig.getUserId()) ) {
                    TrackPointBounds points = trackState.profile.statistics;
                    if (points.size()>1) {
                        nearTrackFinder.checkTrack(points, trackState.profile);
                    }
                }
            }

            // Extra tracks are always tested, whatever the display flags.
            for (Object obj : extraTracks.keySet()) {
                UserEntry trackInfo = (UserEntry)obj;
                nearTrackFinder.checkTrack(trackInfo.getPreferences(), trackInfo.getProfile());
            }

            TrackPoint nearestPoint = nearTrackFinder.nearestPoint;
            // A nearest point that is tapRadius pixels or more away is dropped. Example: with
            // tapRadius 64, a nearest distance of 80 px counts as no hit.
            if (nearestPoint!=null && nearTrackFinder.nearestDistance>=tapRadius) {
                nearestPoint = null;
            }


            // -1 tells isInRange that no track point is close enough.
            boolean inMapRange = mapView.isInRange(latitude, longitude, nearestPoint != null ? (float) nearTrackFinder.nearestDistance : -1);
            // setTrack receives the nearest track and point only when the map's range test has not
            // already claimed the tap.
            if (!inMapRange && nearestPoint!=null) {
                mapView.setTrack(nearTrackFinder.nearestTrack, nearestPoint);
            }

            consumed = inMapRange || nearestPoint!=null;
        }


        if (!consumed && listener!=null) {
            listener.onMapLongPressed(GenericMap.this, latitude, longitude);
            consumed = true;
        }

        return consumed;
    }

    @Override
    public boolean contains2(double latitude, double longitude) {
        boolean consumed = false;

        if (mapView!=null) {
            TrackState trackState = findTrackAt(latitude, longitude);
            MapMarker marker = null;
            if (trackState!=null) marker = trackState.marker;
            if (marker==null) {
                // check markers
                marker = findMarkerAt(latitude, longitude);
            }
            boolean markerDraggable = marker!=null && marker.isDraggable();

            boolean loadComplete = mapView.isMapReady();

            if (loadComplete) {
                lastLongPressTime = SystemClock.elapsedRealtime();

                ((NavigationDrawerActivity)host.getActivity()).showAd();
            }

            if (!loadComplete || !markerDraggable) {
                if (marker!=null) lastTapTime = SystemClock.elapsedRealtime();
            }

            if ((!loadComplete || !markerDraggable) && !mapView.isLoaded()) {
                if (marker!=null) {
                    marker.show();
                    consumed = true;
                }
            }
        }


        return consumed;
    }

    /**
     * Interface method called to determine if the map should update location markers to reflect icon changes
     */
    @Override
    public boolean wantsIconUpdates() {
        return true;
    }

    /**
     * Interface method to extract a track
     *
     * @param userId
     * @return
     */
    @Override
    public UserProfile getTrack(long userId) {
        // Returns null for ids that have no state yet.
        TrackState trackState = tracks.get(userId);
        return trackState!=null ? trackState.profile : null;
    }

    @Override
    public void onIconChanged(UserProfile trackInfo, Bitmap bitmap, float anchorX, float anchorY) {
        // A user with no marker yet has the bitmap dropped; their marker is later made from
        // markerOptions or the default icon.
        TrackState trackState = tracks.get(trackInfo.id);
        if (trackState!=null && trackState.marker!=null) {
            trackState.marker.setBitmap(bitmap, anchorX, anchorY);
        }
    }

    /**
     * Interface method called to determine if the map wants friends' locations
     */
    @Override
    public boolean wantsFriendLocations() {
        return true;
    }

    @Override
    public boolean wantsOwnLocation() {
        return true;
    }

    @Override
    public void onLocationChanged(UserProfile trackInfo, MarkerOptions2 markerOptions) {
        // Does nothing once the map view is gone.
        if (mapView==null) return;


        // The first update for a user creates its state, with a colour fixed by the user id.
        TrackState trackState = tracks.get(trackInfo.id);
        if (trackState==null) {
            trackState = new TrackState();
            trackState.userId = trackInfo.id;
            trackState.color = ServiceStopper.colorFor(trackState.userId);
            tracks.put(trackInfo.id, trackState);
        }
        trackState.profile = trackInfo;

        // Must be worked out before lastSeenTime is overwritten at the end. Example: stored 1000
        // and incoming 2000 give true, so updateTrackLayers rebuilds every layer; a repeat of 2000
        // extends the layers as they are.
        boolean hasUpdatedTime = trackState.lastSeenTime < trackInfo.lastSeenTime;


        // With no current location, no marker is made or moved; only the track layers are updated.
        TrackPoint location = trackInfo.settings;
        if (location!=null) {

            // since location was received, create marker/circle
            if (trackState.marker == null) {
                // The marker and the accuracy shape are created together here, so any state with a
                // marker also has a circle, which the update branch relies on. The shape's colours
                // and stroke width depend on isStopped.
                trackState.accuracyCircle = mapView.addResizableShape(location.longitude, location.latitude, location.bearing, (location.isStopped ? ServiceStopper.stoppedFillColor : ServiceStopper.movingFillColor), location.isStopped ? ServiceStopper.stoppedStrokeWidth : ServiceStopper.movingStrokeWidth, (location.isStopped ? ServiceStopper.stoppedStrokeColor : ServiceStopper.movingStrokeColor));
                // Visible only when the OWN or FRIEND accuracy-circle option matching this user is
                // in the display set.
                trackState.accuracyCircle.setVisible((trackState.userId == AppConfig.getUserId() && mapState.displayOptions.contains(tracking.MapOverlay.OWN_ACCURACY_CIRCLE)) || (trackState.userId!=AppConfig.getUserId() && mapState.displayOptions.contains(tracking.MapOverlay.FRIEND_ACCURACY_CIRCLE)));

                // Icon and anchors from markerOptions are used only when it has an icon; otherwise
                // the defaults set in the constructor apply.
                Bitmap icon = defaultBitmap;
                float anchorU = this.anchorU;
                float anchorV = this.anchorV;
                if (markerOptions!=null && markerOptions.icon!=null) {
                    icon = markerOptions.icon;
                    anchorU = markerOptions.anchorX;
                    anchorV = markerOptions.anchorY;
                }
                trackState.marker = mapView.addMarker(trackInfo.settings.longitude, trackInfo.settings.latitude, icon, anchorU, anchorV, trackInfo.id);

            } else {

                // update existing marker/circle
                trackState.marker.moveTo(location.longitude, location.latitude);

                MapOverlay accuracy = trackState.accuracyCircle;
                accuracy.moveTo(trackInfo.settings.longitude, trackInfo.settings.latitude);
                accuracy.setFillColor(trackInfo.settings.isStopped ? ServiceStopper.stoppedFillColor : ServiceStopper.movingFillColor);
                accuracy.setStrokeWidth(trackInfo.settings.isStopped ? ServiceStopper.stoppedStrokeWidth : ServiceStopper.movingStrokeWidth);
                accuracy.setStrokeColor(trackInfo.settings.isStopped ? ServiceStopper.stoppedStrokeColor : ServiceStopper.movingStrokeColor);
                accuracy.setRadius(trackInfo.settings.bearing);
            }

            if (trackState.marker.isDraggable()) {
                trackState.marker.show();
            }

        }


        // Runs for every update, even without a location, so the layers track the points in
        // statistics.
        updateTrackLayers(trackInfo, hasUpdatedTime, trackState);


        // When this user is being followed, the map is recentred on the new location.
        if (trackInfo.id==mapState.autoFollowUserId) {
            TrackPoint loc = trackInfo.settings;
            if (loc != null) setMapCenter(loc.longitude, loc.latitude, loc.accuracy);
        }


        // Stored last, so the next call compares against this update.
        trackState.lastFixTime = trackInfo.lastFixTime;
        trackState.lastSeenTime = trackInfo.lastSeenTime;
    }

    /**
     * Called when the followed entry has to change
     * @param info
     */
    public void onTrackSelected(UserProfile info) {
        // A null selection becomes -1, which followTrack treats as the own user.
        if (info==null) followTrack(-1);
        else followTrack(info.id);
    }

    private void clearFollow() {
        mapState.autoFollowUserId = -1;
    }

    /**
     * Sets up a map follow style
     */
    public void followTrack(long userId) {
        // Any id below 1 means the own user. Example: -1 becomes AppConfig.getUserId().
        if (userId<1) userId = AppConfig.getUserId();

        UserProfile track = getTrack(userId);
        // The map moves only if the track is known and has a location; the follow id is stored
        // either way, so the map jumps there on that user's next update.
        if (track!=null && track.settings!=null) {
            setMapCenter(track.settings.longitude, track.settings.latitude, track.settings.accuracy);
        }
        if (mapState!=null) {
            mapState.autoFollowUserId = userId;
        }
    }

    /**
     * Interface method to show info about a track
     *
     * @param trackInfo
     */
    public void showTrackInfo(UserProfile trackInfo) {
        TrackState state = tracks.get(trackInfo.id);
        if (state!=null && state.marker!=null) {
            state.marker.show();
        }
    }


    /**
     * Clears any region shapes and enters drawing mode. A shape is built from the first entry of
     * zoomShapes, if there is one, and the view is then fitted or panned to it unless the
     * rectangle is inverse. With an empty list no shape is built, and isNear creates one on the
     * next press.
     */
    public void zoomToTracks(boolean isRectangle, List zoomShapes, RegionSource source)
    {
        clearFollow();

        rectangleMode = isRectangle;
        if (rectangleOverlay!=null) {
            rectangleOverlay.clear();
            rectangleOverlay = null;
        }

        if (circleOverlay!=null) {
            circleOverlay.clear();
            circleOverlay = null;
        }

        filled = false;
        drawing = true;

        // AUTOZOOM always fits the view; AUTOSIZE can also turn fitting on when it hits its size
        // cap below.
        boolean autoZoom = (source==RegionSource.AUTOZOOM);

        if (zoomShapes.size()>0) {
            MapArea zoomShape = (MapArea)zoomShapes.get(0);
            if (isRectangle) {
                MapBounds baseRect = (MapBounds) zoomShape;

                if (source==RegionSource.AUTOSIZE) {
                    // Uses the latitude change over 100 dp (200 px at density 2) up from the
                    // screen point of (0,0). Half of that change is added on every side of the
                    // rectangle.
                    int distance = (int) (100 * density);
                    LatLong center = new LatLong(0, 0);
                    Point centerP = mapView.toScreenPoint(center.latitude, center.longitude);
                    centerP.y -= distance;
                    GeoPoint2 newLoc = mapView.toGeoPoint(centerP);

                    double delta = (newLoc.latitude - center.latitude) / 2;

                    double maxDelta = 0.02; // 2*delta ~ 4km
                    if (delta > maxDelta) {
                        delta = maxDelta;
                        autoZoom = true;
                    }

                    baseRect.setSwLat(baseRect.getSwLat() - delta);
                    baseRect.setSwLon(baseRect.getSwLon() - delta);

                    baseRect.setNeLat(baseRect.getNeLat() + delta);
                    baseRect.setNeLon(baseRect.getNeLon() + delta);
                }

                filled = baseRect.isInverse();
                if (rectangleOverlay == null) {
                    // Taking min and max of each coordinate pair builds the same rectangle
                    // whichever order the stored corners are in.
                    rectangleOverlay = mapView.addCircle(baseRect.getSwLat() < baseRect.getNeLat() ? baseRect.getSwLat() : baseRect.getNeLat(),
                            baseRect.getSwLon() < baseRect.getNeLon() ? baseRect.getSwLon() : baseRect.getNeLon(),
                            baseRect.getSwLat() > baseRect.getNeLat() ? baseRect.getSwLat() : baseRect.getNeLat(),
                            baseRect.getSwLon() > baseRect.getNeLon() ? baseRect.getSwLon() : baseRect.getNeLon(),
                            filled, ServiceStopper.boundingFillColor, ServiceStopper.boundingStrokeWidth, ServiceStopper.boundingStrokeColor);
                }
            } else {
                MapCircle baseCircle = (MapCircle)zoomShape;

                if (source==RegionSource.AUTOSIZE) {
                    // The radius becomes the metres covered by 100 dp down from the map centre,
                    // capped at 5000 m; hitting the cap turns fitting on.
                    int distance = (int) (100 * density);
                    GeoPoint2 mapCenter = mapView.getCenter();
                    LatLong center = new LatLong(mapCenter.latitude, mapCenter.longitude);
                    Point centerP = mapView.toScreenPoint(center.latitude, center.longitude);
                    centerP.y += distance;
                    GeoPoint2 newLoc = mapView.toGeoPoint(centerP);
                    double dist = LatLongUtils.sphericalDistance(center, new LatLong(newLoc.latitude, newLoc.longitude));

                    double maxRadius = 5000;
                    if (dist > maxRadius) {
                        dist = maxRadius;
                        autoZoom = true;
                    }

                    baseCircle.setRadius(dist);
                }

                if (circleOverlay==null) {
                    circleOverlay = mapView.addResizableShape(baseCircle.getLatitude(), baseCircle.getLongitude(), baseCircle.getRadius(), ServiceStopper.boundingFillColor,  ServiceStopper.boundingStrokeWidth, ServiceStopper.boundingStrokeColor);
                }
            }
        }

        // An inverse (filled) rectangle leaves the view where it is.
        if (!filled) {
            // derive new view from coordinates

            if (autoZoom) {

                // Double.MIN_VALUE is the smallest positive double, not a negative number; here it
                // only marks a value as unset.
                double latitude = Double.MIN_VALUE;
                double longitude = Double.MIN_VALUE;

                double maxLatitude = Double.MIN_VALUE;
                double maxLongitude = Double.MIN_VALUE;

                double maxMeters = Double.MIN_VALUE;

                if (rectangleOverlay != null) {
                    latitude = rectangleOverlay.getMinLatitude();
                    longitude = rectangleOverlay.getMinLongitude();

                    maxLatitude = rectangleOverlay.getMaxLatitude();
                    maxLongitude = rectangleOverlay.getMaxLongitude();


                } else if (circleOverlay != null) {
                    latitude = circleOverlay.getLatitude();
                    longitude = circleOverlay.getLongitude();
                    maxMeters = circleOverlay.getTolerance();
                }

                if (latitude==Double.MIN_VALUE || longitude==Double.MIN_VALUE) {
                    // nothing to do...
                } else {

                    // Starts as a single point and is widened by the circle radius in metres or
                    // out to the rectangle's max corner. It is then padded on every side by half
                    // of its larger span. Example: a span of 0.02 by 0.01 degrees gives padding of
                    // 0.01, so the fitted area is 0.04 by 0.03 degrees.
                    BoundingBox bxBoundingBox = new BoundingBox(latitude, longitude, latitude, longitude);

                    if (maxMeters>0) {
                        bxBoundingBox = bxBoundingBox.extendMeters((int)maxMeters);
                    }

                    if (maxLatitude!=Double.MIN_VALUE && maxLongitude!=Double.MIN_VALUE) {
                        bxBoundingBox = bxBoundingBox.extendCoordinates(maxLatitude, maxLongitude);
                    }

                    double radius = Math.max(bxBoundingBox.getLatitudeSpan(), bxBoundingBox.getLongitudeSpan())/2;

                    List<GeoPoint2> boundsList = new ArrayList<GeoPoint2>();
                    boundsList.add(new GeoPoint2(bxBoundingBox.minLatitude - radius, bxBoundingBox.minLongitude - radius));
                    boundsList.add(new GeoPoint2(bxBoundingBox.maxLatitude + radius, bxBoundingBox.maxLongitude + radius));

                    mapView.setTracks(boundsList);

                }
            } else {

                // Without fitting, the map pans to the circle centre or the rectangle midpoint at
                // the current zoom.
                double pendingLat = Double.MIN_VALUE;
                double pendingLong = Double.MIN_VALUE;

                if (circleOverlay != null) {
                    pendingLat = circleOverlay.getLatitude();
                    pendingLong = circleOverlay.getLongitude();
                } else if (rectangleOverlay != null) {

                    pendingLat = (rectangleOverlay.getMaxLatitude() + rectangleOverlay.getMinLatitude()) / 2;
                    pendingLong = (rectangleOverlay.getMaxLongitude() + rectangleOverlay.getMinLongitude()) / 2;
                }

                if (pendingLat!=Double.MIN_VALUE && pendingLong!=Double.MIN_VALUE) {

                    // Passes the centre's altitude field, the same field saveMapState stores as
                    // bearing.
                    mapView.animateTo(pendingLat, pendingLong, (float) mapView.getCenter().altitude);
                }
            }
        }

    }

    public void zoomToTracksAfterClear(List zoomShapes, RegionSource source)
    {
        // Here the visible-area shape is passed to setBoundingShape with false; release passes
        // true.
        if (visibleAreaOverlay!=null) {
            mapView.setBoundingShape(visibleAreaOverlay, false);
        }

        // Always starts rectangle mode.
        zoomToTracks(true, zoomShapes, source);
    }

    public void saveMapState(MapConfigItem mapState)
    {
        // The zoom is written to both items; follow id, centre and bearing go only to the caller's
        // item, with the bearing read from the centre's altitude field.
        this.mapState.zoomLevel = mapView.getZoomLevel(); // save position
        mapState.zoomLevel = mapView.getZoomLevel(); // save position
        mapState.autoFollowUserId = this.mapState.autoFollowUserId;
        mapState.latitude = mapView.getCenter().latitude;
        mapState.longitude = mapView.getCenter().longitude;
        mapState.bearing = (float)mapView.getCenter().altitude;
    }

    /**
     * Shows or removes the visible-area overlay according to the current configuration
     */
    @Override
    public void onConfigChanged() {

        // Posted so it runs on the handler's thread; because destroy may run first, the job checks
        // mapView again. Only the first pending entry is shown, and an empty-bounds shape is
        // created once and then resized.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mapView==null) return;

                if (AppConfig.hasPendingList) {
                    if (visibleAreaOverlay == null) {
                        visibleAreaOverlay = mapView.addCircle(0,0,0,0,false, ServiceStopper.areaFillColor, ServiceStopper.areaStrokeWidth, ServiceStopper.areaStrokeColor);
                    }
                    MapBounds pending = (MapBounds)AppConfig.getPendingList().get(0);
                    visibleAreaOverlay.setBounds(pending.getSwLat(), pending.getSwLon(), pending.getNeLat(), pending.getNeLon(), pending.isInverse());
                } else if (visibleAreaOverlay!=null) {
                    visibleAreaOverlay.clear();
                    visibleAreaOverlay = null;
                }

                mapView.isMapReady();
            }
        });
    }

    public void setFilled(boolean filled) {
        // Reapplies the current bounds with the new fill flag and selects the max-corner handle
        // again, as isNear does for a new rectangle.
        this.filled=filled;

        if (rectangleOverlay!=null) {
            rectangleOverlay.setBounds(rectangleOverlay.getMinLatitude(), rectangleOverlay.getMinLongitude(), rectangleOverlay.getMaxLatitude(), rectangleOverlay.getMaxLongitude(), filled);
            rectangleOverlay.getResizeHandler().selectMode(rectangleOverlay.getMaxLatitude(), rectangleOverlay.getMaxLongitude(), getCenterDistance());
        }
    }

    public void zoomIn() {
        // No range check here; any limits are left to the map view.
        setZoom(mapView.getZoomLevel()+1);
    }

    public void zoomOut() {
        setZoom(mapView.getZoomLevel()-1);
    }


    /**
     * @param trackList
     * @param trackInfo
     */
    @Override
    public void onExtraTracksChanged(List trackList, UserEntry trackInfo) {
        // Compares a snapshot of loaded keys with the new list: entries missing from the list are
        // removed and new ones loaded. The snapshot lets onExtraTrackRemoved change extraTracks
        // during the first loop.
        try {

            List extraTrackLoaded = new ArrayList(extraTracks.keySet());

            // look for tracks to remove...
            for (Object obj : extraTrackLoaded) {
                UserEntry trackInfo2 = (UserEntry)obj;
                if (!trackList.contains(trackInfo2)) {
                    onExtraTrackRemoved(trackInfo2);
                }
            }

            // look for tracks to add...
            for (Object obj2 : trackList) {
                if (!extraTrackLoaded.contains(obj2)) {
                    // Identity, not equals, decides which new track fits the view: only the exact
                    // trackInfo object does.
                    loadExtraTrack((UserEntry)obj2, obj2==trackInfo);
                }
            }
        } catch (Exception ex) {
            TrackerLog.logException("Exception GenericMap.onExtraTrackListSet", ex);
        }
    }

    @Override
    public void onExtraTrackLoaded(UserEntry trackInfo, boolean selected) {
        loadExtraTrack(trackInfo, selected);
    }

    @Override
    public void onExtraTrackRemoved(UserEntry trackInfo) {
        if (mapView==null) return;

        try {
            // remove returns the polyline stored by loadExtraTrack, or null for an unknown entry.
            TrackOverlay layer = (TrackOverlay) extraTracks.remove(trackInfo);
            if (layer!=null) {
                layer.clear();
            }
        } catch (Exception ex) {
            TrackerLog.logException("Exception GenericMap.onExtraTrackRemoved", ex);
        }
    }

    @Override
    public void onFriendRemoved(long userId) {
        // Clears the user's marker, accuracy shape and every polyline layer.
        TrackState trackState = tracks.remove(userId);
        if (trackState!=null) {
            if (trackState.accuracyCircle!=null) trackState.accuracyCircle.clear();

            if (trackState.marker!=null) trackState.marker.clear();

            if (trackState.tracks!=null) {
                for (TrackOverlay track : trackState.tracks) {
                    track.clear();
                }
            }
        }

        // Follow mode is turned off even when no state existed for that id.
        if (mapState.autoFollowUserId==userId) clearFollow();
    }

    public void destroy() {
        // Unregistering first stops config callbacks; after this, methods that use mapView without
        // a null check must not be called.
        AppConfig.removeConfigListener(this);
        mapView.destroy();
        mapView = null;
    }

    public List detachOverlays() {
        // Drawing mode ends first. At most one shape is returned: a rectangle with non-zero
        // latitude extent, or else a circle with a positive radius. Example: a rectangle whose min
        // and max latitude are equal gives an empty list.
        drawing = false;
        List overlays = new ArrayList();
        if (rectangleOverlay!=null && rectangleOverlay.getMaxLatitude()!=rectangleOverlay.getMinLatitude()) {

            MapBounds savedShape = new MapBounds();
            savedShape.setSwLat(rectangleOverlay.getMinLatitude());
            savedShape.setNeLat(rectangleOverlay.getMaxLatitude());
            savedShape.setSwLon(rectangleOverlay.getMinLongitude());
            savedShape.setNeLon(rectangleOverlay.getMaxLongitude());
            // The saved inverse flag is taken from the rectangle's isResizable.
            savedShape.setInverse(rectangleOverlay.isResizable());
            overlays.add(savedShape);
        } else if (circleOverlay!=null && circleOverlay.getTolerance()>0) {
            MapCircle savedShape = new MapCircle();
            savedShape.setLatitude(circleOverlay.getLatitude());
            savedShape.setLongitude(circleOverlay.getLongitude());
            savedShape.setRadius(circleOverlay.getTolerance());
            overlays.add(savedShape);
        }

        // Both region shapes are removed from the map, whether or not either was saved.
        if (rectangleOverlay!=null) {
            rectangleOverlay.clear();
            rectangleOverlay = null;
        }

        if (circleOverlay!=null) {
            circleOverlay.clear();
            circleOverlay = null;
        }

        filled = false;

        return overlays;
    }

    public List release() {
        // Ends drawing and collects the shape first, then passes the visible-area shape to
        // setBoundingShape with true.
        List overlays = detachOverlays();
        if (visibleAreaOverlay!=null) {
            mapView.setBoundingShape(visibleAreaOverlay, true);
        }
        return overlays;
    }
}
