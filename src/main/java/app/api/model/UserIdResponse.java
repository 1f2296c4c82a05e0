/*
 * Response carrying a user id and an address-initialisation flag, both read after the shared
 * fields, plus a factory for a failure built without any server reply.
 */
package app.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class UserIdResponse extends BaseResponse {

    private long userId;
    private boolean notInitAddress;

    public UserIdResponse(boolean loggedIn, String resultCode, String errorMessage) {
        super(loggedIn, resultCode, errorMessage) ;
    }

    /**
     * Failure value with code "general_error" and no error text.
     */
    public static UserIdResponse generalError(boolean loggedIn) {
        return new UserIdResponse(loggedIn, "general_error", null);
    }

    public long getUserId() {
        return userId;
    }

    public boolean isNotInitAddress() {
        return notInitAddress;
    }

    public UserIdResponse fromJson(JSONObject o) throws JSONException {
        super.parseFromJson(o);
        if (o.has("userId")) {
            if(!o.isNull("userId")) {
                // The Long from valueOf is unboxed back into the long field.
                userId = Long.valueOf(o.getLong("userId"));
            }
        }

        // The stored flag is the inverse of the server's: "initaddress" true gives notInitAddress
        // false and false gives true; an absent key leaves false.
        if (o.has("initaddress")) {
            notInitAddress = !Boolean.valueOf(o.getBoolean("initaddress")).booleanValue();
        }
        return this;
    }

    public UserIdResponse() {
        super();
    }

}
