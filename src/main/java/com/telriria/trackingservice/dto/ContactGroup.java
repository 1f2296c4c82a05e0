/*
 * Converts a named list of contact strings to and from JSON text under the keys name and contacts.
 */
package com.telriria.trackingservice.dto;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactGroup {
    public String name;
    public List<String> contacts = new ArrayList<>();

    /**
     * Both keys are required, because a missing one makes getString or getJSONArray throw
     * JSONException. Contacts are appended in array order.
     */
    public static ContactGroup fromJson(String jsonText) throws JSONException
    {
        ContactGroup result = new ContactGroup();
        JSONObject jdata = new JSONObject(jsonText);
        result.name = jdata.getString("name");

        JSONArray jcontacts = jdata.getJSONArray("contacts");
        for(int x=0; x<jcontacts.length(); x++)
        {
            result.contacts.add(jcontacts.getString(x));
        }
        return result;
    }

    public String toJson() throws JSONException
    {
        JSONObject jdata = new JSONObject();
        jdata.put("name", name);

        JSONArray jcontacts = new JSONArray();
        // A null contacts list is written as an empty array, so the contacts key is always present
        // in the output.
        if (this.contacts != null)
        {
            for(String c : contacts)
            {
                jcontacts.put(c);
            }
        }
        jdata.put("contacts", jcontacts);
        return jdata.toString();
    }
}
