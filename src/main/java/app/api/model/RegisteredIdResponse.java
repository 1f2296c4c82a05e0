/*
 * Response carrying the id the server registered, read as a long after the shared fields.
 */
package app.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisteredIdResponse extends BaseResponse {

    private long registeredId;

    public RegisteredIdResponse(boolean loggedIn, String resultCode, String errorMessage) {
        super(loggedIn, resultCode, errorMessage) ;
    }

    public long getRegisteredId() {
        return registeredId;
    }

    public RegisteredIdResponse fromJson(JSONObject o) throws JSONException {
        super.parseFromJson(o);
        // An absent or JSON null id leaves registeredId unchanged (0 on a new object); boxing to
        // Long and unboxing again does not change the value.
        if (o.has("registeredId")) {
            if(!o.isNull("registeredId"))
                registeredId = Long.valueOf(o.getLong("registeredId")).longValue();
        }

        return this;
    }

    public RegisteredIdResponse() {
        super();
    }

}
