package app.map.config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapConfigList {
    public List<MapConfigItem> items = new ArrayList<MapConfigItem>();

    public MapConfigList() {

    }

    public static MapConfigList createDefault() {
        MapConfigList list = new MapConfigList();
        list.items.add(MapConfigItem.createDefault());
        return list;
    }

    /**
     * A missing key gives an empty list; a parse error keeps the items read before it and drops
     * the rest.
     */
    public static MapConfigList fromJson(JSONObject json) {
        List<MapConfigItem> items = new ArrayList<MapConfigItem>();
        if (json.has("configitems")) {
            try {
                JSONArray array = json.getJSONArray("configitems");
                for (int i = 0; i < array.length(); i++) {
                    items.add(MapConfigItem.fromJson(array.getJSONObject(i)));
                }
            } catch (Exception e) {
            }
        }
        MapConfigList list = new MapConfigList();
        list.items = items;
        return list;
    }

    /**
     * If any item fails to serialize, the result has no "configitems" key at all.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            JSONArray jlist = new JSONArray();
            for (MapConfigItem item : items) {
                jlist.put(item.toJson());
            }
            json.put("configitems", jlist);
        } catch (Exception e) {
        }
        return json;
    }
}
