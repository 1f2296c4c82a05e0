/*
 * Describes a latitude/longitude rectangle that can be cleared and given new bounds, together with
 * a handler that turns pointer gestures into those bounds. A press goes to
 * ResizeHandler.selectMode, which picks a corner or edge band to resize from, or the interior to
 * move, and records the start point and the original bounds. Each later pointer position goes to
 * handleDrag, which computes new bounds and pushes them through setBounds, and reset ends the
 * gesture. Distances come from the Mapsforge LatLongUtils helpers, so selectMode's tolerance is in
 * meters.
 */
package app.map;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.util.LatLongUtils;

public interface BoundingShape {
    double getMaxLatitude();
    double getMinLatitude();
    double getMaxLongitude();
    double getMinLongitude();
    void setBounds(double minLat, double minLon, double maxLat, double maxLon, boolean repositionMap);
    boolean isResizable();
    void clear();
    ResizeHandler getResizeHandler();

    /**
     * Per-gesture state. A resizing press leaves exactly one of the eight drag flags set. The
     * anchor is the point that stays fixed while resizing, and dragStart, originalMin and
     * originalMax hold the start of a move.
     */
    class ResizeHandler {
        boolean dragNorthEastCorner;
        boolean dragNorthWestCorner;
        boolean dragSouthEastCorner;
        boolean dragSouthWestCorner;
        private DragMode mode = DragMode.NORMAL;
        boolean draggingEastEdge;
        boolean draggingNorthEdge;
        boolean draggingSouthEdge;
        boolean draggingWestEdge;
        double anchorLatitude;
        double anchorLongitude;
        /**
         * For an edge-band press, this holds the opposite-end value that, together with the
         * anchor, keeps the untouched axis fixed.
         */
        double edgeCoordinate;
        LatLong dragStart;
        LatLong originalMax;
        LatLong originalMin;

        private BoundingShape shape;

        public ResizeHandler(BoundingShape shape2) {
            this.shape = shape2;
        }

        /**
         * The bounds are inclusive, so a press exactly on an edge counts as inside.
         */
        private boolean isInside(double lat, double lon) {
            return lat >= this.shape.getMinLatitude() && lat <= this.shape.getMaxLatitude() && lon >= this.shape.getMinLongitude() && lon <= this.shape.getMaxLongitude();
        }

        /**
         * Sorts the two points into a min and a max per axis, so dragging past the anchor flips
         * the rectangle instead of inverting it. For example, (25,45) and (20,40) give latitudes
         * 20..25 and longitudes 40..45.
         */
        private void applyBounds(double lat1, double lon1, double lat2, double lon2, boolean selected) {
            double minLat2 = lat1;
            if (!(lat1 < lat2)) {
                minLat2 = lat2;
            }
            double minLon2 = lon1;
            if (!(lon1 < lon2)) {
                minLon2 = lon2;
            }
            double maxLat = lat1;
            if (!(lat1 > lat2)) {
                maxLat = lat2;
            }
            double maxLon = lon1;
            if (!(lon1 > lon2)) {
                maxLon = lon2;
            }
            this.shape.setBounds(minLat2, minLon2, maxLat, maxLon, selected);
        }

        /**
         * Returns RESIZE when the nearest corner is within maxDelta or the press falls in an edge
         * band. It returns MOVE when the press lies inside the bounds, and otherwise NORMAL after
         * a reset.
         */
        public DragMode selectMode(double lat, double lon, double maxDelta) {
            double minDelta;
            LatLong latLongPos = new LatLong(lat, lon);
            LatLong originalMinPoint = new LatLong(shape.getMinLatitude(), shape.getMinLongitude());
            LatLong originalMaxPoint = new LatLong(shape.getMaxLatitude(), shape.getMaxLongitude());
            // Corners are tried in the order (min,min), (max,min), (max,max), (min,max). A later
            // corner wins only if it is strictly closer, and the winner takes the diagonally
            // opposite corner as its anchor.
            double minDelta2 = LatLongUtils.sphericalDistance(new LatLong(shape.getMinLatitude(), shape.getMinLongitude()), latLongPos);
            if (minDelta2 < Double.MAX_VALUE) {
                reset();
                draggingSouthEdge = true;
                anchorLatitude = shape.getMaxLatitude();
                anchorLongitude = shape.getMaxLongitude();
                minDelta = minDelta2;
            } else {
                minDelta = Double.MAX_VALUE;
            }
            double minDelta22 = LatLongUtils.sphericalDistance(new LatLong(shape.getMaxLatitude(), shape.getMinLongitude()), latLongPos);
            if (minDelta22 < minDelta) {
                reset();
                draggingNorthEdge = true;
                anchorLatitude = shape.getMinLatitude();
                anchorLongitude = shape.getMaxLongitude();
                minDelta = minDelta22;
            }
            double minDelta23 = LatLongUtils.sphericalDistance(new LatLong(shape.getMaxLatitude(), shape.getMaxLongitude()), latLongPos);
            if (minDelta23 < minDelta) {
                reset();
                draggingWestEdge = true;
                anchorLatitude = shape.getMinLatitude();
                anchorLongitude = shape.getMinLongitude();
                minDelta = minDelta23;
            }
            double minDelta24 = LatLongUtils.sphericalDistance(new LatLong(shape.getMinLatitude(), shape.getMaxLongitude()), latLongPos);
            if (minDelta24 < minDelta) {
                reset();
                draggingEastEdge = true;
                anchorLatitude = shape.getMaxLatitude();
                anchorLongitude = shape.getMinLongitude();
                minDelta = minDelta24;
            }
            boolean isCornerDrag = false;
            // Edge bands are tested only when no corner lies within maxDelta. maxDelta is
            // truncated to whole meters and converted to degrees: latitudeDistance gives the
            // latitude width, and longitudeDistance gives the longitude width at the press
            // latitude.
            if (minDelta > maxDelta) {
                int allowedDelta = (int) maxDelta;
                double lon1Diff = LatLongUtils.longitudeDistance(allowedDelta, lat);
                double lat1Diff = LatLongUtils.latitudeDistance(allowedDelta);
                // The bands are checked in the order min-longitude, max-latitude, max-longitude,
                // min-latitude. Each match resets the flags first, so where bands overlap near a
                // corner, the last match wins.
                if (lat > shape.getMinLatitude() && lat < shape.getMaxLatitude()) {
                    // Take maxDelta 50, latitudes 10..20 and longitudes 30..40. A press at (15,
                    // 30.0001) is about 11 m from the min-longitude edge and far from every
                    // corner, so this band matches. Dragging to longitude 31 then calls
                    // applyBounds(10, 31, 20, 40), which gives longitudes 31..40 with the
                    // latitudes unchanged.
                    if (lon > shape.getMinLongitude() - lon1Diff && lon < shape.getMinLongitude() + lon1Diff) {
                        reset();
                        isCornerDrag = true;
                        dragSouthWestCorner = true;
                        edgeCoordinate = shape.getMinLatitude();
                        anchorLatitude = shape.getMaxLatitude();
                        anchorLongitude = shape.getMaxLongitude();
                    }
                }
                if (lat > shape.getMaxLatitude() - lat1Diff && lat < shape.getMaxLatitude() + lat1Diff && lon > shape.getMinLongitude() && lon < shape.getMaxLongitude()) {
                    reset();
                    isCornerDrag = true;
                    dragNorthEastCorner = true;
                    edgeCoordinate = shape.getMaxLongitude();
                    anchorLatitude = shape.getMinLatitude();
                    anchorLongitude = shape.getMinLongitude();
                }
                if (lat > shape.getMinLatitude() && lat < shape.getMaxLatitude() && lon > shape.getMaxLongitude() - lon1Diff && lon < shape.getMaxLongitude() + lon1Diff) {
                    reset();
                    isCornerDrag = true;
                    dragNorthWestCorner = true;
                    edgeCoordinate = shape.getMaxLatitude();
                    anchorLatitude = shape.getMinLatitude();
                    anchorLongitude = shape.getMinLongitude();
                }
                if (lat > shape.getMinLatitude() - lat1Diff && lat < shape.getMinLatitude() + lat1Diff && lon > shape.getMinLongitude() && lon < shape.getMaxLongitude()) {
                    reset();
                    isCornerDrag = true;
                    dragSouthEastCorner = true;
                    edgeCoordinate = shape.getMinLongitude();
                    anchorLatitude = shape.getMaxLatitude();
                    anchorLongitude = shape.getMaxLongitude();
                }
            }
            // The start point and original bounds are needed for MOVE; when neither resizing nor
            // moving applies, the reset below clears them again.
            dragStart = latLongPos;
            originalMin = originalMinPoint;
            originalMax = originalMaxPoint;
            if (minDelta < maxDelta || isCornerDrag) {
                mode = DragMode.RESIZE;
            } else if (isInside(lat, lon)) {
                mode = DragMode.MOVE;
            } else {
                reset();
            }
            return mode;
        }

        /**
         * Needs a prior selectMode call; it returns false and changes nothing unless the mode is
         * RESIZE or MOVE.
         */
        public boolean handleDrag(double lat, double lon2) {
            if (mode == DragMode.RESIZE) {
                // Corner flags replace the grabbed corner with the pointer against the fixed
                // anchor. For example, 10..20 by 30..40 grabbed at (min,min) and dragged to
                // (12,33) becomes 12..20 by 33..40.
                if (draggingSouthEdge) {
                    applyBounds(lat, lon2, anchorLatitude, anchorLongitude, shape.isResizable());
                }
                if (draggingNorthEdge) {
                    applyBounds(anchorLatitude, lon2, lat, anchorLongitude, shape.isResizable());
                }
                if (draggingWestEdge) {
                    applyBounds(anchorLatitude, anchorLongitude, lat, lon2, shape.isResizable());
                }
                if (draggingEastEdge) {
                    applyBounds(lat, anchorLongitude, anchorLatitude, lon2, shape.isResizable());
                }
                // Edge-band flags move a single bound: the pointer's latitude or longitude
                // replaces that edge, while edgeCoordinate and the anchor hold the other axis.
                if (dragSouthWestCorner) {
                    applyBounds(edgeCoordinate, lon2, anchorLatitude, anchorLongitude, shape.isResizable());
                }
                if (dragNorthEastCorner) {
                    applyBounds(anchorLatitude, anchorLongitude, lat, edgeCoordinate, shape.isResizable());
                }
                if (dragNorthWestCorner) {
                    applyBounds(anchorLatitude, anchorLongitude, edgeCoordinate, lon2, shape.isResizable());
                }
                if (dragSouthEastCorner) {
                    applyBounds(lat, edgeCoordinate, anchorLatitude, anchorLongitude, shape.isResizable());
                }
                return true;
            } else if (mode != DragMode.MOVE) {
                return false;
            } else {
                // The move applies the pointer's total offset from dragStart to the original
                // corners, not the step since the last call. For example, a start at (15,35) and a
                // pointer at (16,37) turn 10..20 by 30..40 into 11..21 by 32..42.
                double deltaLat = lat - dragStart.latitude;
                double deltaLon = lon2 - dragStart.longitude;
                applyBounds(originalMin.latitude + deltaLat, originalMin.longitude + deltaLon, originalMax.latitude + deltaLat, originalMax.longitude + deltaLon, shape.isResizable());
                return true;
            }
        }

        /**
         * Leaves the anchor and edgeCoordinate as they are; every resizing press in selectMode
         * writes them again.
         */
        public void reset() {
            this.mode = DragMode.NORMAL;
            this.draggingSouthEdge = false;
            this.draggingNorthEdge = false;
            this.draggingWestEdge = false;
            this.draggingEastEdge = false;
            this.dragSouthWestCorner = false;
            this.dragNorthEastCorner = false;
            this.dragNorthWestCorner = false;
            this.dragSouthEastCorner = false;
            this.dragStart = null;
            this.originalMin = null;
            this.originalMax = null;
        }
    }
}
