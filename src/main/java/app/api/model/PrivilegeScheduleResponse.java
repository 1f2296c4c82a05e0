/*
 * Response describing a privilege schedule, the products that can be bought and which premium
 * features are purchasable. fromJson reads the shared fields from the top-level object, then reads
 * every other key from inside a nested "result" object when one exists. Each schedule entry
 * becomes an ItemAvailability that is flagged active when its index equals "activeIndex", and each
 * product becomes a PurchaseOption.
 */
package app.api.model;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.telriria.trackingservice.dto.ItemAvailability;
import com.telriria.trackingservice.dto.PurchaseOption;

import tracking.PremiumFeature;

public class PrivilegeScheduleResponse extends BaseResponse {

    /**
     * The schedule, purchasable set and product list stay null until their keys are parsed or a
     * setter is called.
     */
    private List privilegeSchedule;
    private EnumSet purchasablePrivileges;
    private List availableProducts;
    private int remainingAmount;
    private boolean countable;

    public PrivilegeScheduleResponse(boolean loggedIn, String resultCode, String errorMessage) {
        super(loggedIn, resultCode, errorMessage);
    }

    public List getAvailableProducts() {
        return availableProducts;
    }

    public List getPrivilegeSchedule() {
        return privilegeSchedule;
    }

    public EnumSet getPurchasablePrivileges() {
        return purchasablePrivileges;
    }

    public int getRemainingAmount() {
        return remainingAmount;
    }

    public boolean isCountable() {
        return countable;
    }

    public PrivilegeScheduleResponse fromJson(JSONObject o) throws JSONException {
        super.parseFromJson(o);
        // The shared fields come from the outer object and everything after this line from the
        // nested one; without "result", all keys are read from the top level.
        if(o.has("result")) o = o.getJSONObject("result");

        // An absent key leaves 0 or false on a new object; JSON null under either key makes getInt
        // or getBoolean throw.
        if(o.has("remainingAmount")) {
            remainingAmount = o.getInt("remainingAmount");
        }
        if(o.has("countable")) {
            countable = o.getBoolean("countable");
        }
        // -1 matches no index, so without an "activeIndex" key no entry is active; for example,
        // activeIndex 2 flags only the third entry.
        int activePrivilegeIndex = -1;
        if(o.has("activeIndex")) {
            activePrivilegeIndex = o.getInt("activeIndex");
        }
        if(o.has("privilegeSchedule") && o.get("privilegeSchedule") != JSONObject.NULL) {
            JSONArray array = o.getJSONArray("privilegeSchedule");

            List privilegeList = new ArrayList();

            for(int i = 0 ; i < array.length() ; i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                ItemAvailability availability = ItemAvailability.fromJson(jsonObject, i==activePrivilegeIndex);
                privilegeList.add(availability);
            }
            // A new list replaces any earlier schedule instead of being appended to it.
            setPrivilegeSchedule(privilegeList);
        }

        if(o.has("availableProducts") && o.get("availableProducts") != JSONObject.NULL) {
            JSONArray array = o.getJSONArray("availableProducts");

            List productList = new ArrayList();

            for(int i = 0 ; i < array.length() ; i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                PurchaseOption availability = PurchaseOption.fromJson(jsonObject);
                productList.add(availability);
            }
            setAvailableProducts(productList);
        }

        if(o.has("purchablePrivileges") && o.get("purchablePrivileges") != JSONObject.NULL) {
            // The integer is a bit mask that PremiumFeature.fromMask turns into a set of features.
            int privilegeMask = o.getInt("purchablePrivileges");
            purchasablePrivileges = PremiumFeature.fromMask(privilegeMask);
        }

        return this;
    }

    public void setAvailableProducts(List availableProducts) {
        this.availableProducts = availableProducts;
    }

    public void setPrivilegeSchedule(List privilegeSchedule) {
        this.privilegeSchedule = privilegeSchedule;
    }
}
