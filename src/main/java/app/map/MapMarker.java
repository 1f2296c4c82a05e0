/*
 * Operations on a placed map marker: position and anchor queries, size, the dragging flag, moving,
 * icon, text, showing and clearing.
 */
package app.map;

import android.graphics.Bitmap;

public interface MapMarker {
    void clear();

    double getLatitude();

    double getLongitude();

    float getAnchorU();

    float getAnchorV();

    int getWidth();

    int getHeight();

    boolean isDraggable();

    void moveTo(double d, double d2);

    void setBitmap(Bitmap bitmap, float f, float f2);

    void setSnippet(String str);

    void setTitle(String str);

    void show();
}
