package com.telriria.trackingservice.result;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.model.BaseResponse;
import com.telriria.trackingservice.dto.Geofence;

/**
 * The user's geofences and the time zone ids the server accepts. Both lists stay empty when their
 * keys are absent or JSON null.
 */
public class GetGeoFenceFullConfigResult extends BaseResponse {

    private List<Geofence> geoFenceData = new ArrayList<Geofence>();
    private List<String> all_timezones = new ArrayList<String>();

    public GetGeoFenceFullConfigResult(boolean loggedIn, String resultCode, String errorMessage) {
        super(loggedIn, resultCode, errorMessage);
    }

    public List<Geofence> getGeoFenceData() {
        return geoFenceData;
    }

    public List<String> getAll_timezones() {
        return all_timezones;
    }

    /**
     * Each geofence is read by Gson through Geofence.parseFromJson.
     */
    public static GetGeoFenceFullConfigResult fromJson(JSONObject o) throws JSONException {
        GetGeoFenceFullConfigResult r = new GetGeoFenceFullConfigResult(false, null, null);
        r.parseFromJson(o);
        if (!o.isNull("geoFenceData")) {
            JSONArray array = o.getJSONArray("geoFenceData");
            for (int i = 0; i < array.length(); i++) {
                r.geoFenceData.add(Geofence.parseFromJson(array.getJSONObject(i).toString()));
            }
        }
        if (!o.isNull("all_timezones")) {
            JSONArray array = o.getJSONArray("all_timezones");
            for (int i = 0; i < array.length(); i++) {
                r.all_timezones.add(array.getString(i));
            }
        }
        return r;
    }
}
