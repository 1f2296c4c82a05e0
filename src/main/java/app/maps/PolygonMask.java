/*
 * Draws rectangular latitude/longitude bounds as one map polygon, either as the filled rectangle
 * itself or, when inverted, as a world-covering polygon with the rectangle cut out as a hole. The
 * bounds and mode are stored so the getters report them, and setBounds rebuilds the polygon's
 * points and holes in place on the same Polygon object. The constructor adds a one-point polygon
 * with the styling and then calls setBounds, which replaces that point. isResizable reports the
 * inverted flag. clear() removes the polygon and nulls the reference, after which setBounds and
 * getPolygon no longer reach a polygon.
 */
package app.maps;

import app.map.BoundingShape;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public class PolygonMask implements BoundingShape {
	private double south;
	private double west;
	private double north;
	private double east;
	private boolean inverted;
	private Polygon polygon;
	private ResizeHandler changeListener;
	
	public PolygonMask(GoogleMap instance, double south, double west,
        double north, double east, boolean enabled, int strokeColor,
        float strokeWidth, int colorBackground) {
		PolygonOptions options = new PolygonOptions();
		options.strokeColor(strokeColor).fillColor(colorBackground).strokeWidth(strokeWidth);
		options.add(new com.google.android.gms.maps.model.LatLng(south, west));
		polygon = instance.addPolygon(options);
		setBounds(south, west, north, east, enabled);
		// Created after setBounds, so the handler receives a mask whose bounds are already set.
		changeListener=new ResizeHandler(this);
    }

	@Override
	public double getMaxLatitude() {
		return north;
	}
	
	/**
	 * Returns a new closed ring at latitudes ±89 and longitudes ±179, with extra points at 20 and
	 * -20 on every edge so each edge is drawn as three segments; the first and last points are
	 * equal.
	 */
	public static List<LatLng> worldOutline() {
		List<LatLng> worldOutline=new ArrayList<LatLng>();
		worldOutline.add(new com.google.android.gms.maps.model.LatLng(-89, -179));
        worldOutline.add(new com.google.android.gms.maps.model.LatLng(-20, -179));
        worldOutline.add(new com.google.android.gms.maps.model.LatLng(20, -179));
        worldOutline.add(new com.google.android.gms.maps.model.LatLng(89, -179));
        worldOutline.add(new com.google.android.gms.maps.model.LatLng(89, -20));
        worldOutline.add(new com.google.android.gms.maps.model.LatLng(89, 20));
        worldOutline.add(new com.google.android.gms.maps.model.LatLng(89, 179));
        worldOutline.add(new com.google.android.gms.maps.model.LatLng(20, 179));
        worldOutline.add(new com.google.android.gms.maps.model.LatLng(-20, 179));
        worldOutline.add(new com.google.android.gms.maps.model.LatLng(-89, 179));
        worldOutline.add(new com.google.android.gms.maps.model.LatLng(-89, 20));
        worldOutline.add(new com.google.android.gms.maps.model.LatLng(-89, -20));
        worldOutline.add(new com.google.android.gms.maps.model.LatLng(-89, -179));
		return worldOutline;
	}

	@Override
	public double getMaxLongitude() {
		return east;
	}

	@Override
	public double getMinLatitude() {
		return south;
	}

	@Override
	public double getMinLongitude() {
		return west;
	}

	@Override
	public boolean isResizable() {
		return inverted;
	}

	@Override
	public void setBounds(double south, double west, double north,
			double east, boolean inverted) {
		// Stored before the polygon is rebuilt, so the getters match what is drawn.
		this.south = south;
		this.west = west;
		this.north = north;
		this.east = east;
		this.inverted = inverted;
		
		List<LatLng> points=new ArrayList<LatLng>();
		// Corners in the order south-west, north-west, north-east, south-east.
		points.add(new com.google.android.gms.maps.model.LatLng(south, west));
        points.add(new com.google.android.gms.maps.model.LatLng(north, west));
        points.add(new com.google.android.gms.maps.model.LatLng(north, east));
        points.add(new com.google.android.gms.maps.model.LatLng(south, east));

        // inverted: cover the whole world and cut the bounds out as a hole
        if (inverted) {
        	// A fresh outline list is built on every call, so the polygon never shares a list with
        	// another mask.
        	List<LatLng> worldOutline = worldOutline(); 
        	polygon.setPoints(worldOutline);
			List<List<LatLng>> polygons = new ArrayList<List<LatLng>>();
        	polygons.add(points);
        	polygon.setHoles(polygons);
        } else {
        	polygon.setPoints(points);
			// An empty hole list removes a hole left by an earlier inverted call.
			polygon.setHoles(new ArrayList<List<LatLng>>());
        }
	}

	@Override
	public void clear() {
		polygon.remove();
		polygon = null;
	}

	@Override
	public ResizeHandler getResizeHandler() {
		return changeListener;
	}

	public Polygon getPolygon() {
		return polygon;
	}
	
}
