package app.map3;

import android.graphics.Bitmap;

import app.map.MapMarker;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidBitmap;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.overlay.Marker;

/**
 * A MapMarker over a mapsforge Marker layer. The layer joins the layers on construction. show()
 * selects the marker and puts its info bitmap, as a second layer, above the icon.
 */
public class MapsforgeMarker implements MapMarker {
    private Owner owner;
    private Layers layers;
    private Marker marker;
    private Marker infoMarker;
    private RemoveListener removeListener;
    private String title;
    private String snippet;
    private int width;
    private int height;
    private float anchorX = 0.5f;
    private float anchorY = 1f;

    public interface RemoveListener {
        void onRemoved(MapsforgeMarker marker);
    }

    /**
     * The map that holds the one selected marker and renders a marker's info bitmap
     * (MapsforgeMapAdapter).
     */
    public interface Owner {
        void setSelectedItem(MapsforgeMarker marker);

        Bitmap getMarkerBitmap(MapsforgeMarker marker);
    }

    public MapsforgeMarker(Owner owner, Layers layers, long id, Marker marker, RemoveListener removeListener) {
        this.owner = owner;
        this.layers = layers;
        this.marker = marker;
        this.removeListener = removeListener;
        layers.add(marker);
    }

    @Override
    public void clear() {
        deselect();
        layers.remove(marker);
        marker.onDestroy();
        if (removeListener != null) {
            removeListener.onRemoved(this);
        }
    }

    @Override
    public double getLatitude() {
        return marker.getLatLong().latitude;
    }

    @Override
    public double getLongitude() {
        return marker.getLatLong().longitude;
    }

    /**
     * The horizontal anchor, as a fraction of the width.
     */
    @Override
    public float getAnchorU() {
        return anchorX;
    }

    /**
     * The vertical anchor, as a fraction of the height.
     */
    @Override
    public float getAnchorV() {
        return anchorY;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /**
     * True while the info bitmap is shown.
     */
    @Override
    public boolean isDraggable() {
        return infoMarker != null;
    }

    @Override
    public void moveTo(double latitude, double longitude) {
        LatLong position = new LatLong(latitude, longitude);
        marker.setLatLong(position);
        if (infoMarker != null) {
            infoMarker.setLatLong(position);
        }
        marker.requestRedraw();
    }

    /**
     * mapsforge centres the bitmap on the position, so the anchor becomes a pixel offset from the
     * centre.
     */
    @Override
    public void setBitmap(Bitmap bitmap, float anchorX, float anchorY) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        marker.setBitmap(new AndroidBitmap(bitmap));
        marker.setHorizontalOffset(Math.round((0.5f - anchorX) * width));
        marker.setVerticalOffset(Math.round((0.5f - anchorY) * height));
        marker.requestRedraw();
    }

    @Override
    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    @Override
    public void show() {
        owner.setSelectedItem(this);
        Bitmap bitmap = owner.getMarkerBitmap(this);
        // The info bitmap's bottom centre sits on the top of the icon.
        infoMarker = new Marker(marker.getLatLong(), new AndroidBitmap(bitmap),
                Math.round((0.5f - anchorX) * width),
                -Math.round(bitmap.getHeight() / 2f + anchorY * height));
        layers.add(infoMarker);
    }

    /**
     * Removes the info bitmap, if shown.
     */
    public void deselect() {
        if (infoMarker != null) {
            layers.remove(infoMarker);
            infoMarker.onDestroy();
            infoMarker = null;
        }
    }
}
