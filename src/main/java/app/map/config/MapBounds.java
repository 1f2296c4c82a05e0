package app.map.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds degree values plus integer micro-degree copies; only the setters keep the two in step.
 */
public class MapBounds extends MapArea {
    private double neLat;
    private double neLon;
    private double swLat;
    private double swLon;

    private boolean inverse;
    private int neLatE6;
    private int swLatE6;
    private int neLonE6;
    private int swLonE6;

    public double getNeLat() {
        return neLat;
    }
    public double getNeLon() {
        return neLon;
    }
    public double getSwLat() {
        return swLat;
    }
    public double getSwLon() {
        return swLon;
    }
    public boolean isInverse() {
        return inverse;
    }
    public void setInverse(boolean inverse) {
        this.inverse = inverse;
    }

    public void setNeLat(double neLat) {
        this.neLat = neLat;
        // The cast truncates toward zero: 52.5201239 becomes 52520123. Values up to 180 degrees
        // stay below the int limit.
        neLatE6 = (int) (neLat * 1E6);
    }
    public void setNeLon(double neLon) {
        this.neLon = neLon;
        neLonE6 = (int) (neLon * 1E6);
    }
    public void setSwLat(double swLat) {
        this.swLat = swLat;
        swLatE6 = (int) (swLat * 1E6);
    }
    public void setSwLon(double swLon) {
        this.swLon = swLon;
        swLonE6 = (int) (swLon * 1E6);
    }

    /**
     * Absent keys leave a coordinate at zero and inverse at false.
     */
    public static MapBounds fromJson(JSONObject json) throws JSONException {
        MapBounds bounds = new MapBounds();
        if (json.has("swLat")) {
            bounds.setSwLat(json.getDouble("swLat"));
        }
        if (json.has("swLon")) {
            bounds.setSwLon(json.getDouble("swLon"));
        }
        if (json.has("neLat")) {
            bounds.setNeLat(json.getDouble("neLat"));
        }
        if (json.has("neLon")) {
            bounds.setNeLon(json.getDouble("neLon"));
        }
        if (json.has("inverse")) {
            bounds.setInverse(json.getBoolean("inverse"));
        }
        return bounds;
    }

    /**
     * Only degree values are written; the E6 copies are rebuilt by the setters when read back.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("swLat", this.swLat);
        json.put("swLon", this.swLon);
        json.put("neLat", this.neLat);
        json.put("neLon", this.neLon);
        json.put("inverse", inverse);
        return json;
    }

}
