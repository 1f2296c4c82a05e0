/*
 * A track line made of TrackPoints and drawn through a Path with a stroke Paint. Points are added,
 * removed or pruned by time, and each change invalidates the overlay. When threadSafe is true,
 * every list mutation holds lock. The Path is drawn and translated here but built elsewhere.
 */
package app.overlay;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import app.map.TrackOverlay;

import com.google.android.gms.maps.model.LatLng;
import com.telriria.trackingservice.dto.TrackPoint;

import java.util.ArrayList;
import java.util.List;

public abstract class PolylineOverlay extends Overlay implements TrackOverlay {
    public Paint paint;
    public Path path;

    /**
     * Only mutations take lock. Because synchronized is reentrant, setPoints called from
     * removeBefore under pruneBefore's lock acquires it again without blocking.
     */
    protected boolean threadSafe = false;
    /**
     * Treated as TrackPoints ordered by duration, which removeBefore relies on when it stops at
     * the first point that is not older.
     */
    protected List points = new ArrayList();
    protected Object lock = new Object();

    public PolylineOverlay(OverlayHost map, float width, int color) {
        super(map);

        this.paint = new Paint();
        paint.setStrokeWidth(width);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (path != null) {
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public void translate(int dx, int dy) {
        if (path == null) return;
        // Shifts every path vertex by the screen offset. The stored TrackPoints are untouched.
        Matrix matrix = new Matrix();
        matrix.setTranslate(dx, dy);
        path.transform(matrix);
    }

    public TrackPoint getFirstPoint() {
        if (points.size() > 0)
            return (TrackPoint) points.get(0);
        else
            return null;
    }

    /**
     * If fewer than three points are removed, the head is already at or past time, or the list is
     * empty, so it returns early. Otherwise it copies the tail from the first point with duration
     * >= time, or builds an empty list. Example: durations 1 to 6 and time 5 remove 1, 2 and 3,
     * then keep 5 and 6.
     */
    public void removeBefore(long time) {
        // drop up to three leading points cheaply before rebuilding the list
        int n;
        for (n = 0; n < 3 && getFirstPoint() != null && getFirstPoint().duration < time; n++) {
            points.remove(0);
        }

        if (n <3 || points==null) return;

        int idx = -1;
        for (int i = 0; i < points.size(); i++) {
            if (((TrackPoint) points.get(i)).duration >= time) {
                idx = i;
                break;
            }
        }

        List npoints;
        if (idx < 0) {
            npoints = new ArrayList();
        } else {
            npoints = new ArrayList(this.points.subList(idx, this.points.size()));
        }
        setPoints(npoints);
    }

    public void setPoints(List points) {
        if (threadSafe) {
            synchronized (lock) {
                // The copy keeps later changes to the caller's list from reaching the track.
                this.points = new ArrayList(points);
            }
        } else {
            this.points = new ArrayList(points);
        }
        this.invalidate();
    }

    @Override
    public void pruneBefore(long time) {
        if (threadSafe) {
            synchronized (lock) {
                removeBefore(time);
            }
        } else {
            removeBefore(time);
        }
        invalidate();
    }

    @Override
    public int getSize() {
        return points.size();
    }

    @Override
    public void removePoint(int index) {
        if (threadSafe) {
            synchronized (lock) {
                // Removes by position. A bad index throws IndexOutOfBoundsException.
                points.remove(index);
            }
        } else {
            points.remove(index);
        }
        invalidate();
    }

    @Override
    public void addPoints(List points) {
        if (threadSafe) {
            synchronized (lock) {
                this.points.addAll(points);
            }
        } else {
            this.points.addAll(points);
        }
        List<LatLng> nxtPoly = new ArrayList<LatLng>();
        for (TrackPoint tp : (List<TrackPoint>)points) {
            nxtPoly.add(new LatLng(tp.latitude, tp.longitude));
        }
        invalidate();
    }

    @Override
    public TrackPoint getPreviousPoint() {
        // The second-to-last point, or null when there are fewer than two.
        if (points.size() > 1)
            return (TrackPoint) points.get(points.size() - 2);
        else
            return null;
    }

    @Override
    public void setVisible(boolean v) {
        super.setVisible(v);
     }

    @Override
    public TrackPoint getLastPoint() {

        if (points.size() > 0)
            return (TrackPoint) points.get(points.size() - 1);
        else
            return null;
    }
}
