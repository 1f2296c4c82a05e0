/*
 * Response telling how long to wait, read from "timeToWaitSeconds" and "timeUntilOk" as longs
 * after the shared fields.
 */
package app.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class WaitTimeResponse extends BaseResponse {

    private long timeToWaitSeconds;
    private long timeUntilOk;

    public WaitTimeResponse(boolean loggedIn, String resultCode, String errorMessage) {
        super(loggedIn, resultCode, errorMessage);
    }

    public long getTimeToWaitSeconds() {
        return timeToWaitSeconds;
    }

    public WaitTimeResponse fromJson(JSONObject o) throws JSONException {
        super.parseFromJson(o);

        // Absent keys keep the current values (0 on a new object); the values are stored as sent,
        // with no unit conversion.
        if(o.has("timeToWaitSeconds")) timeToWaitSeconds = o.getLong("timeToWaitSeconds");
        if(o.has("timeUntilOk")) timeUntilOk = o.getLong("timeUntilOk");
        return this;
    }
}
