/*
 * Handle for a drawn track line of TrackPoint entries: replace or append points, remove by index
 * or before a time, read the end points, and toggle visibility.
 */
package app.map;

import com.telriria.trackingservice.dto.TrackPoint;

import java.util.List;

public interface TrackOverlay {
    void clear();
    void setPoints(List<TrackPoint> trackPoints);
    TrackPoint getLastPoint();
    int getSize();
    void removePoint(int index);
    void pruneBefore(long time);
    TrackPoint getPreviousPoint();
    void addPoints(List points);
    TrackPoint getFirstPoint();
    void setVisible(boolean visible);
}
