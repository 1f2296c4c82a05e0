/*
 * A map circle with a geographic centre and an accuracy value, drawn as a filled and stroked
 * circle at a screen centre and radius. Fill and stroke Paints are built lazily in onDraw. Each
 * setter, on a real change, nulls the matching Paint and invalidates, so the next draw rebuilds it
 * with the new values. Dragging is handled by a DragHelper bound to this overlay.
 */
package app.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.map.MapOverlay;

public abstract class CircleOverlay extends Overlay implements MapOverlay {
    public float centerX;
    public float centerY;
    public Paint fillPaint;
    public Paint strokePaint;
    /**
     * The drawn radius is separate from accuracy, and setRadius leaves it unchanged.
     */
    public float radius;
    protected double longitude;
    protected double latitude;
    /**
     * Written by setRadius and returned by getTolerance.
     */
    protected double accuracy;
    private int strokeColor;
    private int fillColor;
    private float strokeWidth;
    /**
     * Created once per overlay and bound to this instance. getDragHelper always returns the same
     * object.
     */
    private MapOverlay.DragHelper touchHelper = new MapOverlay.DragHelper(this);

    public CircleOverlay(OverlayHost map) {
        super(map);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Paint fill = this.fillPaint;
        if (fill == null) {
            fill = new Paint();
            this.fillPaint = fill;
            fill.setAntiAlias(true);
            fill.setColor(this.fillColor);
            fill.setStyle(Paint.Style.FILL);
        }

        Paint stroke = this.strokePaint;
        if (stroke == null) {
            stroke = new Paint();
            this.strokePaint = stroke;
            stroke.setStrokeWidth(this.strokeWidth);
            stroke.setAntiAlias(true);
            stroke.setColor(this.strokeColor);
            stroke.setStyle(Paint.Style.STROKE);
        }

        canvas.drawCircle(this.centerX, this.centerY, this.radius, fill);
        canvas.drawCircle(this.centerX, this.centerY, this.radius, stroke);
    }

    @Override
    public void translate(int dx, int dy) {
        // Only the screen centre moves. latitude and longitude stay unchanged until moveTo.
        centerX += dx;
        centerY += dy;
    }

    @Override
    public void moveTo(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.invalidate();
    }

    @Override
    public MapOverlay.DragHelper getDragHelper() {
        return touchHelper;
    }

    @Override
    public void setStrokeColor(int color) {
        // An equal colour skips the Paint reset and the redraw request.
        if (strokeColor != color) {
            strokeColor = color;
            strokePaint = null;
            invalidate();
        }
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
    public void setStrokeWidth(float width) {
        if (strokeWidth != width) {
            this.strokeWidth = width;
            strokePaint = null;
            invalidate();
        }
    }

    @Override
    public double getTolerance() {
        return accuracy;
    }

    @Override
    public void setRadius(double radius) {
        // also replaces NaN with 0
        if (!(radius >= 0)) radius = 0;
        // The check runs after clamping. Example: with accuracy already 0, a call with -5 becomes
        // 0 and requests no redraw.
        if (accuracy != radius) {
            this.accuracy = radius;
            invalidate();
        }
    }

    @Override
    public void setFillColor(int color) {
        // A new colour forces the fill Paint to be rebuilt.
        if (fillColor != color) {
            this.fillColor = color;
            this.fillPaint = null;
            invalidate();
        }
    }
}
