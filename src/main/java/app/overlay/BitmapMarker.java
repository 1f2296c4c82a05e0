/*
 * A map marker drawn from a bitmap that keeps its own latitude, longitude, size, anchor and scale.
 * The first show asks the OverlayHost for a marker bitmap, creates a host-side marker and
 * registers this object with the host. Later calls to show only replace that marker's bitmap.
 * moveTo forwards positions to the host-side marker while one exists, and detachOverlay or
 * onRemove tear it down.
 */
package app.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import app.map.MapMarker;

import location.tracking.MapModel;

public abstract class BitmapMarker extends Overlay implements MapMarker {

    public Paint paint;
    public Bitmap bitmap;
    public Rect srcRect;
    public Rect dstRect;
    /**
     * An identifier passed in by the creator. Nothing in this class reads it.
     */
    long id;

    protected double latitude;
    protected double longitude;

    protected int width = 20;
    protected int height = 60;
    protected float anchorU = 0.5F;
    protected float anchorV = 1.0F;
    /**
     * Negative until setBitmap, which the constructor calls, replaces it with host scale divided
     * by bitmap density.
     */
    protected float scale = -1;

    /**
     * The host-side marker created by show. It is non-null only between the first show and
     * detachOverlay, which is also when isDraggable is true.
     */
    private MapMarker overlay;
    private MarkerListener owner;

    private String title;
    private String snippet;

    public interface MarkerListener {
        public void onDetached(BitmapMarker overlay);
    }

    public BitmapMarker(OverlayHost map, MarkerListener owner, long id) {
        super(map);
        this.owner = owner;
        this.id = id;

        // This runs after super has set map, which setBitmap needs for getScale.
        setBitmap(MapModel.defaultIcon, MapModel.defaultAnchorX, MapModel.defaultAnchorY);
    }

    @Override
    public float getAnchorV() {
        return anchorV;
    }

    @Override
    public boolean isDraggable() {
        return overlay != null;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (bitmap != null) {
            // srcRect and dstRect are never set in this class, so they must be assigned from
            // outside.
            canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
        }
    }

    @Override
    public void onRemove() {
        if(overlay != null)
            overlay.clear();
        if(owner!=null)
            owner.onDetached(this);
    }

    @Override
    public void translate(int dx, int dy) {
        if (dstRect != null) {
            dstRect.offset(dx, dy);
        }
    }

    public void detachOverlay() {
        if (overlay != null) {
            // The host registration is removed before the host marker is cleared. Nulling the
            // field makes the next show create a new one.
            map.removeMarker(this);
            overlay.clear();
            overlay = null;
        }
    }

    public String getSnippet() {
        return snippet;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public void moveTo(double lat, double lon) {
        this.latitude = lat;
        this.longitude = lon;

        if (overlay != null) {
            overlay.moveTo(lat, lon);
        }
        invalidate();
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public void setBitmap(Bitmap bitmap, float anchorU, float anchorV) {
        this.bitmap = bitmap;
        this.anchorU = anchorU;
        this.anchorV = anchorV;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();

        // The int density is promoted to float. Example: host scale 2.0 and density 320 give
        // 0.00625.
        this.scale = map.getScale() / bitmap.getDensity();

        invalidate();
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void show() {

        Bitmap bitmap = map.getMarkerBitmap(this);
        // The integer halving makes an odd width fall slightly left of centre. Example: width 41
        // gives 20/41, about 0.488, while any even width gives 0.5.
        float anchorU = (bitmap.getWidth() / 2) / (float) bitmap.getWidth();
        // Pushes the anchor below the bitmap by the scaled marker height. Example: bitmap height
        // 100, scale 0.5, height 60 and anchorV 1 give (int)130/100 = 1.3.
        float anchorV = (int) (bitmap.getHeight() + this.scale * this.height * this.anchorV) / (float) bitmap.getHeight();
        if (overlay == null) {
            overlay = map.addMarker(latitude, longitude, bitmap, anchorU, anchorV, -1);
            map.addMarker(this);
        } else {
            overlay.setBitmap(bitmap, anchorU, anchorV);
        }
    }

    @Override
    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    @Override
    public float getAnchorU() {
        return this.anchorU;
    }

}
