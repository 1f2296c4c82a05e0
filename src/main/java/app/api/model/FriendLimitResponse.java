/*
 * Response telling whether the friend limit is reached and what that limit is; fromJson reads the
 * shared fields first and then the two limit keys.
 */
package app.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendLimitResponse extends BaseResponse {

    private int maxAllowedFriends;
    private boolean maxFriendsReached;

    public FriendLimitResponse() {
    }

    public int getMaxAllowedFriends() {
        return maxAllowedFriends;
    }

    public boolean isMaxFriendsReached() {
        return maxFriendsReached;
    }

    public FriendLimitResponse fromJson(JSONObject o) throws JSONException {
        super.parseFromJson(o);

        // Only presence is checked here, so JSON null under either key makes getBoolean or getInt
        // throw JSONException; an absent key leaves false or 0.
        if(o.has("maxFriendsReached")) maxFriendsReached = o.getBoolean("maxFriendsReached");
        if(o.has("maxAllowedFriends")) maxAllowedFriends = o.getInt("maxAllowedFriends");

        return this;
    }

    public FriendLimitResponse(boolean loggedIn, String resultCode, String errorMessage) {
        super(loggedIn, resultCode, errorMessage);
    }
}
