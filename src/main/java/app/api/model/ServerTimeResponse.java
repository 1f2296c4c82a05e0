/*
 * Response carrying the server's clock value as a long, read from "serverTime" after the shared
 * fields; the field itself is declared at the end of the class.
 */
package app.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerTimeResponse extends BaseResponse {

    public ServerTimeResponse() {
    }

    public ServerTimeResponse fromJson(JSONObject o) throws JSONException {
        super.parseFromJson(o);

        // Without the key the time stays 0 on a new object, so a missing time reads the same as
        // zero.
        if(o.has("serverTime")) {
            serverTime = o.getLong("serverTime");
        }

        return this;
    }

    public long getServerTime() {
        return serverTime;
    }

    public ServerTimeResponse(boolean loggedIn, String resultCode, String errorMessage) {
        super(loggedIn, resultCode, errorMessage);
    }

    private long serverTime;

}
