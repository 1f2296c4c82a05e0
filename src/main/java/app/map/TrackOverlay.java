package app.map;

import com.telriria.trackingservice.dto.TrackPoint;

import java.util.List;

/**
 * A drawn track line fed from a list of track points.
 */
public interface TrackOverlay {
    void clear();
    void setTrackPoints(List trackPoints);
    TrackPoint getLastPoint();
    int getSize();
    void setMaxPoints(int maxPoints);
    void setTime(long time);
    TrackPoint getFirstPoint();
    void setVisible(boolean visible);
}
