package com.telriria.trackingservice.result;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.model.BaseResponse;

/**
 * Reply to saving a geofence. id is the id the server gave it, 0 when absent.
 */
public class UpdateGeoFenceResult extends BaseResponse {

    private long id;

    public UpdateGeoFenceResult(boolean loggedIn, String resultCode, String errorMessage) {
        super(loggedIn, resultCode, errorMessage);
    }

    public long getId() {
        return id;
    }

    public static UpdateGeoFenceResult fromJson(JSONObject o) throws JSONException {
        UpdateGeoFenceResult r = new UpdateGeoFenceResult(false, null, null);
        r.parseFromJson(o);
        if (!o.isNull("id")) r.id = o.getLong("id");
        return r;
    }
}
