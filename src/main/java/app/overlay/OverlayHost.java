/*
 * Services an overlay calls on its map: redraw requests, marker bitmaps, creating and registering
 * host markers, removal, and the display scale.
 */
package app.overlay;

import android.graphics.Bitmap;

import app.map.MapMarker;

public interface OverlayHost {
    void invalidate();

    Bitmap getMarkerBitmap(BitmapMarker overlay);

    void removeOverlay(Overlay overlay);

    MapMarker addMarker(double latitude, double longitude, Bitmap bitmap, float anchorU, float anchorV, long id);

    void addMarker(BitmapMarker payload);

    void removeMarker(BitmapMarker payload);

    float getScale();

}
