package app.map3;

import app.map.TrackOverlay;

import com.telriria.trackingservice.dto.TrackPoint;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.overlay.Polyline;

import java.util.ArrayList;
import java.util.List;

/**
 * A track drawn as a mapsforge Polyline layer. points and the polyline's coordinates stay
 * index-aligned; the line joins the layers on construction and leaves them on clear. Points are
 * read the way app.maps.TrackPath reads them (longitude field as latitude).
 */
public class PolylineOverlay implements TrackOverlay {
    private final Layers layers;
    private Polyline polyline;
    private List<TrackPoint> points = new ArrayList<TrackPoint>();

    public PolylineOverlay(Layers layers, Polyline polyline) {
        this.layers = layers;
        this.polyline = polyline;
        layers.add(polyline);
    }

    private static LatLong toLatLong(TrackPoint point) {
        return new LatLong(point.longitude, point.latitude);
    }

    @Override
    public void clear() {
        layers.remove(polyline);
        polyline.onDestroy();
        polyline = null;
    }

    @Override
    public void setPoints(List<TrackPoint> trackPoints) {
        points = new ArrayList<TrackPoint>(trackPoints);
        List<LatLong> latLongs = new ArrayList<LatLong>();
        for (TrackPoint point : trackPoints) {
            latLongs.add(toLatLong(point));
        }
        polyline.setPoints(latLongs);
        polyline.requestRedraw();
    }

    @Override
    public TrackPoint getLastPoint() {
        return points.size() > 0 ? points.get(points.size() - 1) : null;
    }

    @Override
    public int getSize() {
        return points.size();
    }

    @Override
    public void removePoint(int index) {
        points.remove(index);
        setPoints(points);
    }

    @Override
    public void pruneBefore(long time) {
        int start = 0;
        while (start < points.size() && points.get(start).duration < time) {
            start++;
        }
        if (start > 0) {
            setPoints(new ArrayList<TrackPoint>(points.subList(start, points.size())));
        }
    }

    @Override
    public TrackPoint getPreviousPoint() {
        return points.size() > 1 ? points.get(points.size() - 2) : null;
    }

    @Override
    public void addPoints(List newPoints) {
        List<LatLong> latLongs = new ArrayList<LatLong>();
        for (TrackPoint point : (List<TrackPoint>) newPoints) {
            points.add(point);
            latLongs.add(toLatLong(point));
        }
        polyline.addPoints(latLongs);
        polyline.requestRedraw();
    }

    @Override
    public TrackPoint getFirstPoint() {
        return points.size() > 0 ? points.get(0) : null;
    }

    @Override
    public void setVisible(boolean visible) {
        polyline.setVisible(visible);
    }
}
