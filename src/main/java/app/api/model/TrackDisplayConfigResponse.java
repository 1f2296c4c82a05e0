/*
 * Response wrapping the track display limits, which AutotrackLimits.fromJSON builds from the
 * nested "trackdisplayconfig" object.
 */
package app.api.model;

import org.json.JSONException;
import org.json.JSONObject;

import com.telriria.trackingservice.dto.AutotrackLimits;

public class TrackDisplayConfigResponse extends BaseResponse {

    public AutotrackLimits trackDisplayConfig;

    public TrackDisplayConfigResponse(boolean loggedIn, String resultCode, String errorMessage) {
        super(loggedIn, resultCode, errorMessage);
    }

    public TrackDisplayConfigResponse fromJson(JSONObject o) throws JSONException {
        super.parseFromJson(o);
        // The key is required: getJSONObject throws JSONException when it is absent or not an
        // object, and the shared fields have already been set by then.
        trackDisplayConfig = AutotrackLimits.fromJSON(o.getJSONObject("trackdisplayconfig"));
        return this;
    }
}
