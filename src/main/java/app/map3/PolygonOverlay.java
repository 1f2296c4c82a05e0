package app.map3;

import app.map.BoundingShape;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.overlay.Polygon;

import java.util.ArrayList;
import java.util.List;

/**
 * Box from south-west to north-east drawn as a mapsforge Polygon layer; inverted fills the world
 * with the box as a hole. The polygon joins the layers on construction and leaves them on clear.
 */
public class PolygonOverlay implements BoundingShape {
    private final Layers layers;
    private Polygon polygon;
    private double south;
    private double west;
    private double north;
    private double east;
    private boolean inverted;
    private ResizeHandler resizeHandler;

    public PolygonOverlay(Layers layers, Polygon polygon) {
        this.layers = layers;
        this.polygon = polygon;
        layers.add(polygon);
        resizeHandler = new ResizeHandler(this);
    }

    @Override
    public double getMaxLatitude() {
        return north;
    }

    @Override
    public double getMinLatitude() {
        return south;
    }

    @Override
    public double getMaxLongitude() {
        return east;
    }

    @Override
    public double getMinLongitude() {
        return west;
    }

    @Override
    public void setBounds(double south, double west, double north, double east, boolean inverted) {
        this.south = south;
        this.west = west;
        this.north = north;
        this.east = east;
        this.inverted = inverted;

        List<LatLong> points = new ArrayList<LatLong>();
        points.add(new LatLong(south, west));
        points.add(new LatLong(north, west));
        points.add(new LatLong(north, east));
        points.add(new LatLong(south, east));

        polygon.clear();
        if (inverted) {
            // The world within the Web Mercator limits, with the box cut out.
            List<LatLong> world = new ArrayList<LatLong>();
            world.add(new LatLong(-85, -180));
            world.add(new LatLong(85, -180));
            world.add(new LatLong(85, 180));
            world.add(new LatLong(-85, 180));
            polygon.addPoints(world);
            polygon.addHole(points);
        } else {
            polygon.addPoints(points);
        }
        polygon.requestRedraw();
    }

    /**
     * Returns the inverted flag from the last setBounds.
     */
    @Override
    public boolean isResizable() {
        return inverted;
    }

    @Override
    public void clear() {
        layers.remove(polygon);
        polygon.onDestroy();
        polygon = null;
    }

    @Override
    public ResizeHandler getResizeHandler() {
        return resizeHandler;
    }

    public void setFillColor(int color) {
        polygon.getPaintFill().setColor(color);
    }

    public void setStrokeColor(int color) {
        polygon.getPaintStroke().setColor(color);
    }

    public void setStrokeWidth(float width) {
        polygon.getPaintStroke().setStrokeWidth(width);
    }

    public void setVisible(boolean visible) {
        polygon.setVisible(visible);
    }
}
