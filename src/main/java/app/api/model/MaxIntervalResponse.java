/*
 * Response for a request whose day interval may exceed a limit. The allowed maximum is read only
 * when the result code is "max_interval_exceeded", and a positive maximum switches the user text
 * to a message that includes that number.
 */
package app.api.model;

import org.json.JSONException;
import org.json.JSONObject;

import com.telriria.trackingservice.dto.UserEntry;

import app.config.AppConfig;
import com.telriria.realtimetracker2.R;

public class MaxIntervalResponse extends BaseResponse {

    public UserEntry info;
    public boolean exceeded;
    public int maxAllowedDays;
    public int intervalDays;

    public MaxIntervalResponse fromJson(JSONObject o) throws JSONException {
        super.parseFromJson(o);

        // For any other result code, maxAllowedDays keeps its current value, which is 0 on a new
        // object.
        if("max_interval_exceeded".equals(resultCode)) {
            if(!o.isNull("maxAllowedDays"))
                maxAllowedDays = o.getInt("maxAllowedDays");
        }
        return this;
    }


    @Override
    public int getTranslationResource() {
        // When exceeded is true, the fixed max_interval_exceeded resource takes precedence over
        // the code-based lookup.
        if(exceeded) return  R.string.max_interval_exceeded;
        return super.getTranslationResource();
    }

    @Override
    public String getTranslationString() {
        // A positive maxAllowedDays is inserted into the message; for example, 30 gives the
        // max_interval_days_exceeded text with 30 filled in, while 0 falls back to the code-based
        // text.
        if(maxAllowedDays > 0) {
            return AppConfig.appContext.getString(R.string.max_interval_days_exceeded,  maxAllowedDays);
        }
        return super.getTranslationString();
    }

    public MaxIntervalResponse(boolean loggedIn, String resultCode, String errorMessage) {
        super(loggedIn, resultCode, errorMessage);
    }

    public MaxIntervalResponse() {

    }

}
