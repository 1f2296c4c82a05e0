/*
 * An osmdroid overlay that keeps app overlays in two lists and updates and draws them on each
 * non-shadow pass. It projects two fixed geo points and compares how their pixels moved since the
 * previous pass. An equal shift of both means a pan, so clean items are shifted by that delta. On
 * the first pass, or when the shifts differ, every item is reprojected through setData, and a
 * dirty item is reprojected on any pass. Taps and long presses are converted to degrees and handed
 * to optional listeners.
 */
package app.map.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;

import app.overlay.BitmapMarker;
import app.overlay.NearChecker;
import app.overlay.Overlay;
import app.overlay.TapChecker;

import app.util2.TrackerLog;

import org.osmdroid.api.IGeoPoint;

import java.util.ArrayList;
import java.util.List;


import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

public class MapOverlay extends org.osmdroid.views.overlay.Overlay {
    /**
     * Pixel positions of the two reference points from the previous pass. MIN_VALUE marks that no
     * pass has run yet.
     */
    private int startX = Integer.MIN_VALUE;
    private int startY = Integer.MIN_VALUE;
    private int endX = Integer.MIN_VALUE;
    private int endY = Integer.MIN_VALUE;

    private TapChecker tapListener;
    private NearChecker longPressListener;


    /**
     * Fixed reference points set far apart, so a zoom changes the pixel distance between them.
     */
    private GeoPoint northWest = new GeoPoint(48000000, -50000000);
    private GeoPoint southEast = new GeoPoint(-78000000, 80000000);

    /**
     * Bitmap markers are kept in a separate list so they are updated and drawn after the other
     * items, and so appear on top.
     */
    private List regularItems = new ArrayList<>();
    private List markerItems = new ArrayList<>();

    /**
     * Creates the overlay for the given context.
     *
     * @param ctx A context.
     */
    public MapOverlay(Context ctx) {
        super(ctx);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {

        if (shadow) {
            return;
        }

        Projection pj = mapView.getProjection();

        Point pUL = new Point();
        pj.toPixels(northWest, pUL);
        Point pLR = new Point();
        pj.toPixels(southEast, pLR);

        boolean newProjection = startX == Integer.MIN_VALUE;

        // Panning 10 px right shifts both reference points by +10, so the deltas match and items
        // move by (10, 0). A zoom shifts the two points differently and forces setData on every
        // item.
        int deltaStartX = pUL.x - startX;
        int deltaStartY = pUL.y - startY;

        int deltaEndX = pLR.x - endX;
        int deltaEndY = pLR.y - endY;

        startX = pUL.x;
        startY = pUL.y;

        endX = pLR.x;
        endY = pLR.y;

        // Any exception during update or drawing is logged and swallowed, so the draw pass returns
        // normally.
        try {
            boolean allMove = newProjection || deltaStartX != deltaEndX || deltaStartY != deltaEndY;
            for (Object item : regularItems) {
                Overlay site = (Overlay) item;
                if (allMove || site.isDirty()) {
                    site.setData(pj);
                } else {
                    site.move(deltaStartX, deltaStartY);
                }

            }
            for (Object item : markerItems) {
                Overlay site = (Overlay) item;
                if (allMove || site.isDirty()) {
                    site.setData(pj);
                } else {
                    site.move(deltaStartX, deltaStartY);
                }

            }
            for (Object item : regularItems) {
                ((Overlay) item).draw(canvas);
            }
            for (Object item : markerItems) {
                ((Overlay) item).draw(canvas);
            }
        } catch (Exception ex) {
            TrackerLog.logException("Exception MapOverlayOsm.onDraw", ex);
        }
    }

    @Override
    public boolean onLongPress(MotionEvent event, MapView mapView) {
        if (longPressListener != null) {
            IGeoPoint point = mapView.getProjection().fromPixels(
                    (int) event.getX(), (int) event.getY());
            // Dividing E6 microdegrees by 1E6 gives degrees, the same units the tap handler gets
            // from getLatitude and getLongitude.
            double longitude = point.getLongitudeE6() / 1E6;
            double latitude = point.getLatitudeE6() / 1E6;

            return longPressListener.isNear(latitude, longitude);
        }

        return super.onLongPress(event, mapView);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        if (tapListener != null) {
            IGeoPoint point = mapView.getProjection().fromPixels(
                    (int) event.getX(), (int) event.getY());
            double longitude = point.getLongitude();
            double latitude = point.getLatitude();
            // The listener's result decides whether the tap is consumed. Without a listener, the
            // superclass handling applies.
            return tapListener.contains(latitude, longitude);

        }

        return super.onSingleTapConfirmed(event, mapView);
    }

    public void addItem(Overlay overlay) {
        // Routing depends only on the runtime type, so BitmapMarker subclasses such as ImageMarker
        // land in markerItems.
        if (overlay instanceof BitmapMarker) {
            markerItems.add(overlay);
        } else {
            regularItems.add(overlay);
        }
    }

    public void removeItem(Overlay overlay) {
        // The item is removed from both lists because the caller need not know which one holds it.
        // Removing an absent item changes nothing.
        regularItems.remove(overlay);
        markerItems.remove(overlay);
    }

    public void setTapListener(TapChecker tapListener) {
        this.tapListener = tapListener;
    }

    public void setLongPressListener(NearChecker longPressListener) {
        this.longPressListener = longPressListener;
    }

}
