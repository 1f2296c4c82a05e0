/*
 * Circular overlay contract plus a drag helper that uses getTolerance as the circle's radius in
 * meters. A press goes to DragHelper.selectMode, later pointer positions go to dragTo, and reset
 * ends the gesture.
 */
package app.map;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.util.LatLongUtils;

public interface MapOverlay {

    public static class DragHelper {
        private DragMode mode = DragMode.NORMAL;
        LatLong startPoint;
        LatLong originalCenter;

        private MapOverlay owner;

        public DragHelper(MapOverlay owner) {
            this.owner = owner;
        }

        /**
         * A press near the rim, meaning within maxDelta of the radius, resizes the circle. With
         * radius 100 and maxDelta 20, a press 90 m or 110 m from the center gives RESIZE, 50 m
         * gives MOVE, and 150 m resets to NORMAL.
         */
        public DragMode selectMode(double latOrigin, double lonOrigin, double maxDelta) {
            this.startPoint = new LatLong(latOrigin, lonOrigin);
            this.originalCenter = new LatLong(owner.getLatitude(), owner.getLongitude());
            double distance = LatLongUtils.sphericalDistance(new LatLong(owner.getLatitude(), owner.getLongitude()), this.startPoint);
            if (Math.abs(distance - owner.getTolerance()) < maxDelta) {
                mode = DragMode.RESIZE;
            } else if (distance < owner.getTolerance()) {
                mode = DragMode.MOVE;
            } else {
                reset();
            }
            return mode;
        }

        public boolean dragTo(double lat, double lon) {
            if (mode == DragMode.RESIZE) {
                // Resizing sets the radius to the pointer's distance from the current center.
                double distance = LatLongUtils.sphericalDistance(new LatLong(owner.getLatitude(), owner.getLongitude()), new LatLong(lat, lon));
                owner.setRadius(distance);
                return true;
            } else if (mode == DragMode.MOVE) {
                // Moving shifts the center captured at selectMode by the pointer's total offset
                // from the start point, so repeated calls do not compound.
                double deltaLat = lat - this.startPoint.latitude;
                double deltaLon = lon - this.startPoint.longitude;
                owner.moveTo(this.originalCenter.latitude + deltaLat, this.originalCenter.longitude + deltaLon);
                return true;
            }
            return false;
        }

        /**
         * Reset the drag state.
         */
        public void reset() {
            mode = DragMode.NORMAL;
            this.startPoint = null;
            this.originalCenter = null;
        }
    }

    void clear();

    void moveTo(double lat, double lon);

    double getLongitude();

    double getLatitude();

    void setVisible(boolean visible);

    DragHelper getDragHelper();

    double getTolerance();

    void setRadius(double radius);

    void setStrokeColor(int color);

    void setFillColor(int color);

    void setStrokeWidth(float strokeWidth);
}
