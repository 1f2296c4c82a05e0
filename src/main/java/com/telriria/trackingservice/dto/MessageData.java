/*
 * Carries recipients, a header, a message and a subject, and converts them to and from a
 * JSONObject with matching keys.
 */
package com.telriria.trackingservice.dto;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageData{
    public List<String> toRecipients;
    public String messageHeader;
    public String message;
    public String subject;

    /**
     * All four keys are required, because a missing one makes its getter throw JSONException.
     * Recipients keep their array order.
     */
    public static MessageData fromJson(JSONObject jdata) throws JSONException
    {
        MessageData result = new MessageData();
        result.toRecipients = new ArrayList<String>();
        JSONArray jTo = jdata.getJSONArray("toRecipients");
        for (int t = 0; t<jTo.length(); t++)
        {
            result.toRecipients.add(jTo.getString(t));
        }
        result.messageHeader = jdata.getString("messageHeader");
        result.message = jdata.getString("message");
        result.subject = jdata.getString("subject");

        return result;
    }

    /**
     * JSONObject.put removes the key for a null value, so a null header, message or subject leaves
     * no key in the output.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        JSONArray jToRec = new JSONArray();
        for (String recipient : toRecipients) {
            jToRec.put(recipient);
        }
        result.put("toRecipients", jToRec);
        result.put("messageHeader", messageHeader);
        result.put("message", message);
        result.put("subject", subject);
        return result;
    }
}
