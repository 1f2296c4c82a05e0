/*
 * Response that has only the shared fields, plus a factory for a failure built without any server
 * reply.
 */
package app.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class GeneralResponse extends BaseResponse {

    public GeneralResponse(boolean loggedIn, String resultCode, String errorMessage) {
        super(loggedIn, resultCode, errorMessage);
    }

    /**
     * The result code is "general_error" and there is no error text, so isOk returns false and the
     * text comes from the lookup for that code.
     */
    public static GeneralResponse generalError(boolean loggedIn) {
        return new GeneralResponse(loggedIn, "general_error", null);
    }

    public GeneralResponse fromJson(JSONObject o) throws JSONException {
        super.parseFromJson(o);
        return this;
    }

    public GeneralResponse() {
        super();
    }

}
