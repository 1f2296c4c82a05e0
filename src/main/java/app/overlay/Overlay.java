/*
 * Base for overlays drawn on an OverlayHost. It holds visibility, a movable flag and a dirty flag.
 * invalidate marks the overlay dirty and asks the host to redraw. setData applies new data and
 * then marks it clean. clear runs the subclass hook, removes the overlay from the host and
 * requests a redraw.
 */
package app.overlay;

import android.graphics.Canvas;

public abstract class Overlay {
    public boolean movable = true;
    public boolean interactive = true;
    protected OverlayHost map;
    private boolean visible = true;
    private boolean dirty = true;

    public Overlay(OverlayHost map) {
        this.map = map;
    }

    public void draw(Canvas canvas) {
        if (visible)
            onDraw(canvas);
    }

    public final void setData(Object data) {
        applyData(data);
        // Cleared only after applyData returns, so an exception leaves the overlay dirty.
        dirty = false;
    }

    protected void invalidate() {
        dirty = true;
        map.invalidate();
    }

    public boolean isDirty() {
        return dirty;
    }

    protected void onRemove() {
    }

    public final void move(int dx, int dy) {
        if (movable)
            translate(dx, dy);
    }

    public final void clear() {
        onRemove();
        map.removeOverlay(this);
        // Runs after removal so the host's redraw no longer includes this overlay.
        invalidate();
    }

    protected abstract void applyData(Object data);

    protected abstract void onDraw(Canvas canvas);

    protected abstract void translate(int dx, int dy);

    public void setVisible(boolean v) {
        this.visible = v;
    }
}
