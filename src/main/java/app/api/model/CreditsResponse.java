/*
 * Response giving how many credits an action needs and how many the user has, read from JSON after
 * the shared fields.
 */
package app.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditsResponse extends BaseResponse {

    private int requiredCredits;
    private int availableCredits;


    public CreditsResponse(boolean loggedIn, String resultCode, String errorMessage) {
        super(loggedIn, resultCode, errorMessage);
    }

    public int getAvailableCredits() {
        return availableCredits;
    }

    public int getRequiredCredits() {
        return requiredCredits;
    }

    public CreditsResponse fromJson(JSONObject o) throws JSONException {
        super.parseFromJson(o);

        // isNull is true for an absent key and for JSON null, so either one leaves the count at
        // its current value (0 on a new object).
        if(!o.isNull("requiredCredits")) {
            requiredCredits = o.getInt("requiredCredits");
        }

        if(!o.isNull("availableCredits")) {
            availableCredits = o.getInt("availableCredits");
        }

        return this;
    }
}
