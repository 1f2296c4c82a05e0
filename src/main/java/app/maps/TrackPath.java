/*
 * Keeps a list of track points and a parallel LatLng list drawn by one map polyline, index for
 * index, and pushes the whole LatLng list to the polyline after every change. Points can be
 * replaced, appended, removed by index, or pruned by comparing each point's duration with a limit.
 */
package app.maps;

import app.map.TrackOverlay;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.telriria.trackingservice.dto.TrackPoint;

import java.util.ArrayList;
import java.util.List;

public class TrackPath implements TrackOverlay {
	private List<TrackPoint> points = new ArrayList<TrackPoint>();
	/**
	 * Same length and order as points; removePoint depends on this to drop the matching vertex.
	 */
	private List<LatLng> latLngs = new ArrayList<LatLng>();
	private Polyline poly;

	public TrackPath(Polyline line) {
		poly = line;
	}

	public TrackPoint getFirstPoint() {
		return points.size()>0?points.get(0):null;
	}

	public void setPoints(List<TrackPoint> p) {
		// Copies the caller's list so later edits here do not change it.
		points = new ArrayList<TrackPoint>(p);
		List<LatLng> points2=new ArrayList<LatLng>();
		for (TrackPoint p2 : p) {
			points2.add(new LatLng(p2.longitude, p2.latitude));
		}
		latLngs=points2;
		poly.setPoints(latLngs);
	}
	
	@Override
	public void clear() {
		poly.remove();
		poly = null;
	}

	@Override
	public TrackPoint getLastPoint() {
		if (points.size()>0) {
			return points.get(points.size()-1);
		}
		return null;
	}

	@Override
	public TrackPoint getPreviousPoint() {
		if (points.size()>1) {
			return points.get(points.size()-2);
		}
		return null;
	}

	@Override
	public void addPoints(List points) {
		this.points.addAll(points);
		for (TrackPoint p2 : (List<TrackPoint>) points) {
			this.latLngs.add(new LatLng(p2.longitude, p2.latitude));
		}
		poly.setPoints(latLngs);
	}

	@Override
	public void removePoint(int i) {
		// Removing from both lists at the same index keeps them aligned.
		this.points.remove(i);
		this.latLngs.remove(i);
		poly.setPoints(latLngs);
	}

	@Override
	public int getSize() {
		return points.size();
	}

	@Override
	public void pruneBefore(long duration) {
		// remove up to three old points one by one; if more may remain, rebuild the whole list
		int i;
		// Example: durations [1,2,3,4,5] with limit 10 remove three points one at a time, then i
		// is 3, the scan below finds none at or above 10, and the list is emptied; with [5,7] and
		// limit 6 one point is removed and the loop stops at i = 1, returning early.
		for (i=0; i<3; i++) {
			if (getFirstPoint()==null) break;
			if (getFirstPoint().duration<duration) {
				removePoint(0);
			}
			else break;
		}
		if (i<3 || points == null) return; 
		int newStart = -1;
		for (i=0; i<points.size(); i++) {
			if (points.get(i).duration >= duration) {
				newStart = i; 
				break;
			}
		}
		List<TrackPoint> newPoints;
		if (newStart >= 0) {
			// Copied because subList is a view of the list that setPoints replaces.
			newPoints = new ArrayList<TrackPoint>(points.subList(newStart, points.size()));
		}
		else {
			newPoints = new ArrayList<TrackPoint>();
		}
		setPoints(newPoints);
	}

	@Override
	public void setVisible(boolean v) {
		poly.setVisible(v);
	}

}
