/*
 * Serializes a name and a message to JSON text and back. fromJson needs both keys and throws
 * JSONException when either is missing.
 */
package com.telriria.trackingservice.dto;

import org.json.JSONException;
import org.json.JSONObject;

public class NamedMessage {
    public String name;
    public String message;

    public static NamedMessage fromJson(String jsonText) throws JSONException
    {
        NamedMessage result = new NamedMessage();
        JSONObject jdata = new JSONObject(jsonText);
        result.name = jdata.getString("name");
        result.message = jdata.getString("message");
        return result;
    }

    /**
     * A null field is left out, because put removes a key whose value is null.
     */
    public String toJson() throws JSONException
    {
        JSONObject jdata = new JSONObject();
        jdata.put("name", name);
        jdata.put("message", message);
        return jdata.toString();
    }
}
