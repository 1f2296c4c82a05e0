/*
 * Response to a purchase, carrying the purchased SKU, a server payload and amount counters. As
 * with the privilege schedule, every key except the shared ones is read from a nested "result"
 * object when one exists.
 */
package app.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseResponse extends BaseResponse {

    private String purchaseSku;
    private int activeAmount;
    private int maxAdditionalAmount;
    private String serverPayload;

    public PurchaseResponse(boolean loggedIn, String resultCode, String errorMessage) {
        super(loggedIn, resultCode, errorMessage);
    }

    public String getPurchaseSku() {
        return purchaseSku;
    }

    public String getServerPayload() {
        return serverPayload;
    }

    public PurchaseResponse fromJson(JSONObject o) throws JSONException {
        super.parseFromJson(o);

        // The shared fields were already taken from the outer object before this switch; absent
        // keys keep their current values.
        if(o.has("result")) o = o.getJSONObject("result");
        if(o.has("activeAmount")) activeAmount = o.getInt("activeAmount");
        if(o.has("maxAdditionalAmount")) maxAdditionalAmount = o.getInt("maxAdditionalAmount");
        if(o.has("purchaseSku")) purchaseSku = o.getString("purchaseSku");
        if(o.has("serverPayload")) serverPayload = o.getString("serverPayload");

        return this;
    }

}
