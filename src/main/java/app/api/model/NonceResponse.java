/*
 * Response that carries a nonce string from the server in addition to the shared fields.
 */
package app.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class NonceResponse extends BaseResponse {
    private String nonce;

    public NonceResponse(boolean loggedIn, String resultCode, String errorMessage) {
        super(loggedIn, resultCode, errorMessage);
    }

    public String getNonce() {
        return nonce;
    }

    public NonceResponse fromJson(JSONObject o) throws JSONException {
        super.parseFromJson(o);
        // An absent or JSON null nonce leaves the field unchanged (null on a new object), so
        // callers of getNonce must handle null.
        if(o.has("nonce") && o.get("nonce") != JSONObject.NULL) {
            nonce = o.getString("nonce");
        }
        return this;
    }
}
