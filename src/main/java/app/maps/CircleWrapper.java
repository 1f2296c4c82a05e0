/*
 * Adapts a Google Maps Circle to the app's MapOverlay interface, forwarding position, radius,
 * colour, stroke and visibility calls straight to the circle, and creates a DragHelper for itself
 * at construction. clear() removes the circle from the map and drops the reference, so any later
 * call on the wrapper throws a NullPointerException.
 */
package app.maps;

import app.map.MapOverlay;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;

public class CircleWrapper implements MapOverlay {
    private Circle circle;
    private MapOverlay.DragHelper tag;
    public CircleWrapper(Circle circle) {
		this.circle = circle;
		this.tag=new MapOverlay.DragHelper(this);
	}

	@Override
	public void clear() {
		circle.remove();
		circle = null;
	}

	@Override
	public void moveTo(double latitude, double longitude) {
		circle.setCenter(new LatLng(latitude, longitude));
	}

	@Override
	public double getLatitude() {
		return circle.getCenter().latitude;
	}

	@Override
	public double getLongitude() {
		return circle.getCenter().longitude;
	}

	@Override
	public void setVisible(boolean v) {
		circle.setVisible(v);
	}

	@Override
	public void setRadius(double radius) {
		// negative or NaN radius is treated as zero
		if (!(radius>=0)) radius=0;
		// The radius is written only when it differs, which avoids an extra update to the map
		// circle; e.g. setRadius(-5) becomes 0 and is then skipped if the circle's radius is
		// already 0.
		if (circle.getRadius()!=radius) {
			circle.setRadius(radius);
		}
	}
	
	@Override
	public void setFillColor(int color) {
		circle.setFillColor(color);
	}

	@Override
	public double getTolerance() {
		return circle.getRadius();
	}

	@Override
	public void setStrokeColor(int color) {
		circle.setStrokeColor(color);
	}

	@Override
	public void setStrokeWidth(float i) {
		circle.setStrokeWidth(i);
	}

	@Override
	public DragHelper getDragHelper() {
		return tag;
	}
}
