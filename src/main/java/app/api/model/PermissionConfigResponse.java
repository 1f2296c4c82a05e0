/*
 * Carries a user's permission settings, a set of VisibilityScope levels plus a guest password, to
 * and from JSON. readFromJson parses the base fields, then hands the nested permissionConfig
 * object to PermissionConfig.fromJson. fromJson turns integer masks into scope values and toJson
 * writes them back as codes. A scope absent from the JSON stays null and is left out again by
 * toJson.
 */
package app.api.model;

import org.json.JSONException;
import org.json.JSONObject;

import tracking.VisibilityScope;

public class PermissionConfigResponse extends BaseResponse {


    /**
     * Null until readFromJson finds a non-null permissionConfig object.
     */
    public PermissionConfig permissionConfig;

    public static class PermissionConfig{

        public VisibilityScope mapViewLevel;
        public String guestPassword;
        public VisibilityScope trackViewLevel;
        public VisibilityScope autoTrackViewLevel;
        public VisibilityScope remoteCommandLevel;
        public VisibilityScope privateRegionViewLevel;
        public VisibilityScope receiveMsgLevel;
        public VisibilityScope sendMsgLevel;

        /**
         * Builds a config key by key; any key that is missing or JSON null leaves its field null.
         */
        public static PermissionConfig fromJson(JSONObject json) throws JSONException {
            PermissionConfig c = new PermissionConfig();

            // The level arrives as an integer mask; fromMask decodes it into a collection of
            // scopes and only the first element its iterator yields is kept, so a mask naming
            // several scopes keeps just one.
            if (!json.isNull("mapViewLevel")) c.mapViewLevel = VisibilityScope.fromMask(json.getInt("mapViewLevel")).iterator().next();
            if (!json.isNull("guestPassword")) c.guestPassword = json.getString("guestPassword");
            if (!json.isNull("trackViewLevel")) c.trackViewLevel = VisibilityScope.fromMask(json.getInt("trackViewLevel")).iterator().next();
            if (!json.isNull("autoTrackViewLevel")) c.autoTrackViewLevel = VisibilityScope.fromMask(json.getInt("autoTrackViewLevel")).iterator().next();
            if (!json.isNull("remoteCommandLevel")) c.remoteCommandLevel = VisibilityScope.fromMask(json.getInt("remoteCommandLevel")).iterator().next();
            if (!json.isNull("privateRegionViewLevel")) c.privateRegionViewLevel = VisibilityScope.fromMask(json.getInt("privateRegionViewLevel")).iterator().next();
            if (!json.isNull("receiveMsgLevel")) c.receiveMsgLevel = VisibilityScope.fromMask(json.getInt("receiveMsgLevel")).iterator().next();
            if (!json.isNull("sendMsgLevel")) c.sendMsgLevel = VisibilityScope.fromMask(json.getInt("sendMsgLevel")).iterator().next();

            return c;
        }

        /**
         * Writes each non-null scope as its getCode() value under the same key that fromJson
         * reads.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject c = new JSONObject();

            if (mapViewLevel != null) c.put("mapViewLevel", mapViewLevel.getCode());
            // Unlike the scope fields, guestPassword is put without a null check.
            c.put("guestPassword", guestPassword);
            if (trackViewLevel != null) c.put("trackViewLevel", trackViewLevel.getCode());
            if (autoTrackViewLevel != null) c.put("autoTrackViewLevel", autoTrackViewLevel.getCode());
            if (remoteCommandLevel != null) c.put("remoteCommandLevel", remoteCommandLevel.getCode());
            if (privateRegionViewLevel != null) c.put("privateRegionViewLevel", privateRegionViewLevel.getCode());
            if (receiveMsgLevel != null) c.put("receiveMsgLevel", receiveMsgLevel.getCode());
            if (sendMsgLevel != null) c.put("sendMsgLevel", sendMsgLevel.getCode());

            return c;
        }


    }

    public PermissionConfigResponse readFromJson(JSONObject json) throws JSONException {
        super.parseFromJson(json);

        // isNull is true both for a missing key and for JSON null, so either case leaves
        // permissionConfig null.
        if (!json.isNull("permissionConfig")) {
            permissionConfig = PermissionConfig.fromJson(json.getJSONObject("permissionConfig"));
        }

        return this;
    }

    public PermissionConfigResponse(){

    }

    public PermissionConfigResponse(boolean success, String pstatusCode, String pmessage) {
        super(success, pstatusCode, pmessage);

    }
}
