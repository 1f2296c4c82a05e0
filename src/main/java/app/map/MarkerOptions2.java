/*
 * Plain marker settings holder: anchors start at -1, visible starts at true, the other flags start
 * false and references start null.
 */
package app.map;

import android.graphics.Bitmap;

public class MarkerOptions2 {
    public float anchorX = -1;
    public float anchorY = -1;
    public Bitmap icon;
    public Bitmap shadow;
    public boolean visible = true;
    public boolean selected;
    public boolean draggable;
    public String title;
    public long createdAt;
}
