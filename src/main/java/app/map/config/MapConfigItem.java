package app.map.config;

import java.util.EnumSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.AppConfig;
import app.util2.TrackerLog;
import tracking.MapOverlay;
import tracking.MapType;

/**
 * Cloneable so copy can use Object.clone.
 */
public class MapConfigItem implements Cloneable {

    public MapType baseLayer;
    public EnumSet<MapOverlay> displayOptions;
    public int zoomLevel = -1;
    // user id of the auto follow user
    public long autoFollowUserId = -1;

    public JSONObject mapSpecificSettings = new JSONObject();

    public double latitude;
    public double longitude;
    public float bearing;

    public MapConfigItem() {

    }

    /**
     * Follows the current user on Google Maps, with the provider's default overlays minus traffic.
     */
    public static MapConfigItem createDefault() {
        MapConfigItem item = new MapConfigItem();
        item.autoFollowUserId = AppConfig.getUserId();
        item.baseLayer = MapType.GOOGLE_MAPS;
        item.displayOptions = item.baseLayer.getProvider().getOverlays();
        item.displayOptions.remove(MapOverlay.TRAFFIC);
        return item;
    }

    public static MapConfigItem fromJson(JSONObject json) {
        MapConfigItem item;
        try {
            item = new MapConfigItem();
            item.baseLayer = MapType.fromCode(json.getInt("map_base_layer"), MapType.GOOGLE_MAPS);
            item.displayOptions = EnumSet.noneOf(MapOverlay.class);
            // This key and the base layer key are required; if either is absent or mistyped, the
            // whole item falls back to createDefault.
            JSONArray array = json.getJSONArray("selected_map_display_options");
            for (int i = 0; i < array.length(); i++) {
                // Overlay codes with no match are dropped instead of failing the item.
                MapOverlay o = MapOverlay.fromCode(array.getInt(i), null);
                if (o != null) {
                    item.displayOptions.add(o);
                }
            }
            // Absent optional keys keep the field defaults: -1 for zoom and followed user, 0 for
            // location and bearing.
            if (json.has("zoomLevel")) {
                item.zoomLevel = json.getInt("zoomLevel");
            }
            if (json.has("autoFollowUserId")) {
                item.autoFollowUserId = json.getLong("autoFollowUserId");
            }
            if (json.has("mapLocationLat")) {
                item.latitude = json.getDouble("mapLocationLat");
            }
            if (json.has("mapLocationLon")) {
                item.longitude = json.getDouble("mapLocationLon");
            }
            if (json.has("mapLocationBea")) {
                item.bearing = (float) json.getDouble("mapLocationBea");
            }
            // isNull is also true for an absent key, so the empty settings object is kept then.
            if (!json.isNull("mapSpecificSettings")) {
                item.mapSpecificSettings = json.getJSONObject("mapSpecificSettings");
            }
            return item;

        } catch (Exception e) {
        }
        return createDefault();
    }

    public MapConfigItem copy() {
        try {
            // The clone is shallow; the overlay set is cloned so edits stay separate, while
            // mapSpecificSettings stays shared.
            MapConfigItem c = (MapConfigItem) this.clone();
            c.displayOptions = displayOptions.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            TrackerLog.logException("Clone not supported MapScreenFragment", e);
        }
        return null;
    }

    /**
     * Throws NullPointerException if baseLayer or displayOptions is null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject item = new JSONObject();
        item.put("map_base_layer", baseLayer.getCode());

        JSONArray array = new JSONArray();
        for (MapOverlay o : displayOptions) {
            array.put(o.getCode());
        }
        item.put("selected_map_display_options", array);
        item.put("zoomLevel", zoomLevel);
        item.put("autoFollowUserId", autoFollowUserId);
        item.put("mapLocationLat", latitude);
        item.put("mapLocationLon", longitude);
        item.put("mapLocationBea", bearing);
        if (mapSpecificSettings != null) {
            item.put("mapSpecificSettings", mapSpecificSettings);
        }
        return item;
    }
}
