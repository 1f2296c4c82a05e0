/*
 * A rectangle overlay with rounded corners and geographic bounds. It is drawn either as a filled
 * and stroked rounded rect, or, when invert is set, as fill covering everything outside the
 * rectangle. Paints are built lazily and reset by the setters on change. setBounds stores only the
 * latitude and longitude extents. The screen RectF is set separately and is what gets drawn and
 * translated.
 */
package app.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;

import app.map.BoundingShape;

public abstract class RoundRectOverlay extends Overlay implements BoundingShape {
    /**
     * Also reported by isResizable, so only inverted shapes count as resizable.
     */
    public boolean invert;
    public float cornerRx;
    public float cornerRy;
    public RectF bounds = new RectF();
    public Paint fillPaint;
    public Paint strokePaint;
    protected double minLongitude;
    protected double maxLongitude;
    protected double maxLatitude;
    protected double minLatitude;
    private int strokeColor;
    private int fillColor;
    private float strokeWidth;
    /**
     * Created once and bound to this overlay.
     */
    private BoundingShape.ResizeHandler touchHandler = new BoundingShape.ResizeHandler(this);

    public RoundRectOverlay(OverlayHost map) {
        super(map);
    }

    @Override
    public double getMaxLatitude() {
        return maxLatitude;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Rebuilds both Paints when either is null, so changing only the stroke colour also
        // rebuilds the fill.
        if (fillPaint == null || strokePaint == null) {
            fillPaint = new Paint();
            this.fillPaint.setAntiAlias(true);
            this.fillPaint.setColor(this.fillColor);
            this.fillPaint.setStyle(Paint.Style.FILL);
            strokePaint = new Paint();
            this.strokePaint.setStrokeWidth(this.strokeWidth);
            this.strokePaint.setAntiAlias(true);
            this.strokePaint.setColor(this.strokeColor);
            this.strokePaint.setStyle(Paint.Style.STROKE);
        }

        if (invert) {
            // The clip sits inside save and restore so it cannot affect later drawing. In this
            // branch no stroke is drawn and the corner radii are ignored.
            int saved = canvas.save();
            canvas.clipRect(bounds, Region.Op.DIFFERENCE);
            canvas.drawPaint(fillPaint);
            canvas.restoreToCount(saved);
        } else {
            canvas.drawRoundRect(bounds, cornerRx, cornerRy, fillPaint);
            canvas.drawRoundRect(bounds, cornerRx, cornerRy, strokePaint);
        }
    }

    @Override
    public void translate(int dx, int dy) {
        bounds.offset(dx, dy);
    }

    @Override
    public BoundingShape.ResizeHandler getResizeHandler() {
        return touchHandler;
    }

    public void setStrokeColor(int color) {
        if (strokeColor != color) {
            strokeColor = color;
            strokePaint = null;
            invalidate();
        }
    }

    @Override
    public double getMaxLongitude() {
        return maxLongitude;
    }

    @Override
    public double getMinLatitude() {
        return minLatitude;
    }

    @Override
    public boolean isResizable() {
        return invert;
    }

    /**
     * Arguments run min latitude, min longitude, max latitude, max longitude. The values are not
     * checked or reordered.
     */
    @Override
    public void setBounds(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude, boolean invert) {
        this.minLatitude = minLatitude;
        this.minLongitude = minLongitude;
        this.maxLatitude = maxLatitude;
        this.maxLongitude = maxLongitude;
        this.invert = invert;
        invalidate();
    }

    public void setStrokeWidth(float width) {
        if (strokeWidth != width) {
            this.strokeWidth = width;
            strokePaint = null;
            invalidate();
        }
    }

    @Override
    public double getMinLongitude() {
        return minLongitude;
    }

    public void setFillColor(int color) {
        if (fillColor != color) {
            this.fillColor = color;
            this.fillPaint = null;
            invalidate();
        }
    }

}
