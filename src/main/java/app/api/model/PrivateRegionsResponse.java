/*
 * Response listing private map regions. fromJson turns each object in the "privateregions" array
 * into a MapBounds through MapBounds.fromJson and adds it to the list that getPrivateRegions
 * returns.
 */
package app.api.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.map.config.MapBounds;

public class PrivateRegionsResponse extends BaseResponse {

    private List privateRegions = new ArrayList();

    public PrivateRegionsResponse(boolean loggedIn, String resultCode, String errorMessage) {
        super(loggedIn, resultCode, errorMessage);
    }

    public List getPrivateRegions() {
        // Returns the stored list itself.
        return privateRegions;
    }

    public PrivateRegionsResponse fromJson(JSONObject o) throws JSONException {
        super.parseFromJson(o);

        // The list is only created at field initialisation, so regions are appended. An absent or
        // JSON null key leaves the list as it was (empty on a new object).
        if(o.has("privateregions") && o.get("privateregions") != JSONObject.NULL) {


            JSONArray jsonArray = o.getJSONArray("privateregions");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject value = jsonArray.getJSONObject(i);

                privateRegions.add(MapBounds.fromJson(value));
            }
        }
        return this;
    }

    public PrivateRegionsResponse() {
    }
}
