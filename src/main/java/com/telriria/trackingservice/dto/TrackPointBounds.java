/*
 * Keeps an ordered list of track points together with the latitude/longitude bounding box of the
 * points it holds. add appends and widens the box, pollFirst and pollLast remove from either end
 * and rescan the list when the removed point lay on an edge, and clear empties both.
 * Double.MIN_VALUE in the bound fields marks an empty box.
 */
package com.telriria.trackingservice.dto;

import java.util.Iterator;
import java.util.LinkedList;

public class TrackPointBounds {

	/**
	 * Double.MIN_VALUE is the smallest positive double, not the most negative one; here it serves
	 * only as the empty marker.
	 */
	public double minLatitude  = Double.MIN_VALUE;
	public double maxLongitude = Double.MIN_VALUE;
	public double maxLatitude  = Double.MIN_VALUE;
	public double minLongitude = Double.MIN_VALUE;
	
	private LinkedList points = new LinkedList();
	
	public TrackPointBounds() {
		
	}
	
	/**
	 * Copies the point references into a new list, so both objects share the same TrackPoint
	 * instances but can add or remove independently.
	 */
	public TrackPointBounds(TrackPointBounds bounds) {
		points.addAll(bounds.points);
		minLatitude = bounds.minLatitude;
		maxLongitude = bounds.maxLongitude;
		maxLatitude = bounds.maxLatitude;
		minLongitude = bounds.minLongitude;
	}



	private void expandBounds(TrackPoint pt) {
		// On the first point all four bounds are seeded from it; only minLatitude is tested as the
		// empty marker.
		if (minLatitude == Double.MIN_VALUE) {
			minLatitude  = maxLatitude = pt.latitude;
			maxLongitude = minLongitude = pt.longitude;
		}
		if (pt.longitude > maxLongitude)
			maxLongitude = pt.longitude;
		if (pt.latitude < minLatitude) 
			minLatitude = pt.latitude;		
		if (pt.longitude < minLongitude) 
			minLongitude = pt.longitude;		
		if (pt.latitude > maxLatitude) 
			maxLatitude = pt.latitude;
	}
	
	private void recalculateBounds(TrackPoint pt) {
		// The min-latitude/max-longitude pair is rescanned together when either edge equals the
		// removed point; e.g. removing a point at longitude 13.5 while maxLongitude is 13.5
		// recomputes both values from the remaining points.
		if (minLatitude == pt.latitude || maxLongitude == pt.longitude) {
			// Border removed, recalculate
			if (points.size() > 0) {
				minLatitude = ((TrackPoint)points.get(0)).latitude;
				maxLongitude = ((TrackPoint)points.get(0)).longitude;
				for (TrackPoint p : (LinkedList<TrackPoint>) points) {
					if (p.longitude > maxLongitude)
						maxLongitude = p.longitude;
					if (p.latitude < minLatitude) 
						minLatitude = p.latitude;
				}
			} else {
				// No points remain, so the pair returns to the empty marker.
				minLatitude  = Double.MIN_VALUE;
				maxLongitude = Double.MIN_VALUE;
			}
		}
		if (maxLatitude == pt.latitude || minLongitude == pt.longitude) {
			// Border removed, recalculate
			if (points.size() > 0) {
				maxLatitude = ((TrackPoint)points.get(0)).latitude;
				minLongitude = ((TrackPoint)points.get(0)).longitude;
				for (TrackPoint p : (LinkedList<TrackPoint>) points) {
					if (p.longitude < minLongitude) 
						minLongitude = p.longitude;		
					if (p.latitude > maxLatitude) 
						maxLatitude = p.latitude;
				}
			} else {
				maxLatitude  = Double.MIN_VALUE;
				minLongitude = Double.MIN_VALUE;
			}
		}		
	}

	public void add(TrackPoint pt) {
		points.add(pt);
		expandBounds(pt);
	}
	
	public void clear() {
		points.clear();
		minLatitude  = Double.MIN_VALUE;
		maxLongitude = Double.MIN_VALUE;
		maxLatitude  = Double.MIN_VALUE;
		minLongitude = Double.MIN_VALUE;		
	}
	
	public TrackPoint get(int i) {
		return (TrackPoint)points.get(i);
	}
	
	public TrackPoint getFirst() {
		if (points.size() > 0) 
			return (TrackPoint)points.getFirst();
		else
			return null;
	}
	
	public TrackPoint getLast() {
		if (points.size() > 0) 
			return (TrackPoint)points.getLast();
		else
			return null;
	}
	
	public Iterator iterator() {
		return points.iterator();
	}

	public TrackPoint pollFirst() {
		if (points.size() > 0) {
			TrackPoint pt = (TrackPoint)points.removeFirst();
			// The point is already out of the list, so the rescan sees only the remaining points.
			recalculateBounds(pt);
			return pt;
		} else
			return null;
	}

	public TrackPoint pollLast() {
		if (points.size() > 0) {
			TrackPoint pt = (TrackPoint)points.removeLast();
			recalculateBounds(pt);
			return pt;
		} else
			return null;
	}

	public int size() {
		return points.size();
	}
	
	
	
}
