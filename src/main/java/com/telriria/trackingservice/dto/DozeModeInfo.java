/*
 * Wraps a doze-mode flag and a client timestamp in a JSONObject. A JSONException during put is
 * logged, and the object built so far is returned.
 */
package com.telriria.trackingservice.dto;

import org.json.JSONException;
import org.json.JSONObject;

import app.util2.TrackerLog;

public class DozeModeInfo {

    public boolean dozeModeActive;
    public long clientTime;

    public JSONObject toJson()
    {
        JSONObject dozeModeJson = new JSONObject();
        try {
            dozeModeJson.put("dozeModeActive", dozeModeActive);
            dozeModeJson.put("clientTime", clientTime);
        }
        catch (JSONException ex)
        {
            TrackerLog.logException("DozeModeInfo.toJsonString", ex);
        }
        return dozeModeJson;
    }
}
