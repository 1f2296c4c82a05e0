/*
 * Response that has only the shared fields; fromJson fills them and returns this, so it can be
 * chained after the constructor.
 */
package app.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class BasicResponse extends BaseResponse {

    public BasicResponse(boolean loggedIn, String resultCode, String errorMessage) {
        super(loggedIn, resultCode, errorMessage);
    }

    public BasicResponse fromJson(JSONObject o) throws JSONException {
        super.parseFromJson(o);
        return this;
    }
}
