/*
 * Reads a user's id, names and four authorization flags from a JSONObject. fromJson never fills
 * profile.
 */
package com.telriria.trackingservice.dto;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    public long userId;
    public String username;
    public String nickname;
    public boolean ownUserRequestedAuthorization;
    public boolean ownUserAuthRequestGranted;
    public boolean friendRequestedAuthorization;
    public boolean friendAuthRequestGranted;
    public boolean disabledByFriend = false;
    public UserProfile profile;

    public static UserInfo fromJson(JSONObject jdata) throws JSONException
    {
        UserInfo result = new UserInfo();
        // These seven keys are required, because a missing one makes its getter throw
        // JSONException.
        result.userId = jdata.getLong("userId");
        result.username = jdata.getString("username");
        result.nickname = jdata.getString("nickname");
        result.ownUserRequestedAuthorization = jdata.getBoolean("ownUserRequestedAuthorization");
        result.ownUserAuthRequestGranted = jdata.getBoolean("ownUserAuthRequestGranted");
        result.friendRequestedAuthorization = jdata.getBoolean("friendRequestedAuthorization");
        result.friendAuthRequestGranted = jdata.getBoolean("friendAuthRequestGranted");
        // Only disabled_by_friend is optional, and it uses a snake_case key. When it is absent,
        // the field keeps false.
        if (jdata.has("disabled_by_friend"))
            result.disabledByFriend = jdata.getBoolean("disabled_by_friend");

        return result;
    }

}
