/*
 * Reads an item count and an optional from/until window from a JSONObject, and records whether the
 * caller marked the data as coming from the server.
 */
package com.telriria.trackingservice.dto;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemAvailability {
    private int availableItems;
    private Date from;
    private Date until;
    private boolean fromServer;

    public ItemAvailability() {
    }

    public static ItemAvailability fromJson(JSONObject jdata, boolean fromServer) throws JSONException {
        ItemAvailability result = new ItemAvailability();
        // Each date is set only when its key exists and is not JSON null, and it is read as epoch
        // milliseconds. Otherwise the field stays null.
        if (jdata.has("from") && jdata.get("from") != null && jdata.get("from") != JSONObject.NULL)
            result.from = new Date(jdata.getLong("from"));
        if (jdata.has("until") && jdata.get("until") != null && jdata.get("until") != JSONObject.NULL)
            result.until = new Date(jdata.getLong("until"));
        // A missing availableItems key leaves the count at 0.
        if (jdata.has("availableItems"))
            result.availableItems = jdata.getInt("availableItems");
        result.fromServer = fromServer;
        return result;
    }

    public int getAvailableItems() {
        return availableItems;
    }

    public Date getFrom() {
        return from;
    }

    public Date getUntil() {
        return until;
    }

    public boolean isFromServer() {
        return fromServer;
    }
}
