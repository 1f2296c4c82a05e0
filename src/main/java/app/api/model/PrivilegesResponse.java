/*
 * Response listing the user's privileges and the rewarded-ad credit counters. fromJson reads the
 * shared fields, builds one Privilege per object in the "privileges" array, and then reads the
 * current and maximum rewarded-ad credits.
 */
package app.api.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivilegesResponse extends BaseResponse {
    /**
     * Replaced by a new list whenever "privileges" is present; otherwise it keeps its earlier
     * contents, which are empty on a new object.
     */
    private List privileges = new ArrayList();
    private int rewardedAdCredits;
    private int maxAllowedRewardedAdCredits;

    public PrivilegesResponse(boolean loggedIn, String resultCode, String errorMessage) {
        super(loggedIn, resultCode, errorMessage);
    }

    public List getPrivileges() {
        return privileges;
    }
    public int getMaxAllowedRewardedAdCredits() {
        return maxAllowedRewardedAdCredits;
    }
    public int getRewardedAdCredits() {
        return rewardedAdCredits;
    }

    public PrivilegesResponse fromJson(JSONObject o) throws JSONException {
        super.parseFromJson(o);
        if(o.has("privileges") && o.get("privileges") != JSONObject.NULL) {


            JSONArray jsonArray = o.getJSONArray("privileges");
            // A new list on each parse means a second call replaces the earlier privileges instead
            // of appending to them.
            privileges = new ArrayList();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject value = jsonArray.getJSONObject(i);
                Privilege p = new Privilege();
                // These five keys are required: a missing one makes the org.json getter throw
                // JSONException, which ends the parse and leaves privileges only partly filled.
                p.setPrivilege(value.getInt("privilege"));
                p.setRemainingAmount(value.getInt("remainingAmount"));
                p.setTimeNextChange(value.getLong("timeNextChange"));
                p.setTimeExpiry(value.getLong("timeExpiry"));
                p.setCountable(value.getBoolean("countable"));
                // A missing value becomes Integer.MAX_VALUE rather than 0, so no finite credit
                // count reaches it.
                p.setMinimumMissingAdCredits(value.optInt("minimumMissingAdCredits", Integer.MAX_VALUE));




                privileges.add(p);
            }
        }
        // isNull covers both an absent key and JSON null, and either leaves the counter at its
        // current value.
        if(!o.isNull("rewardedAdCredits")) {
            rewardedAdCredits = o.getInt("rewardedAdCredits");
        }
        if(!o.isNull("maxAllowedRewardedAdCredits")) {
            maxAllowedRewardedAdCredits = o.getInt("maxAllowedRewardedAdCredits");
        }
        return this;
    }

    /**
     * Holder for one privilege entry as the server sends it; the fields are package-visible and
     * are filled through the setters during parsing.
     */
    public static class Privilege{
        int privilege;
        int remainingAmount;
        int minimumMissingAdCredits;
        /**
         * Both times are stored as the raw longs from JSON, with no unit conversion here.
         */
        long timeNextChange;
        long timeExpiry;
        boolean countable;

        public int getMinimumMissingAdCredits() {
            return minimumMissingAdCredits;
        }

        public int getPrivilege() {
            return privilege;
        }

        public int getRemainingAmount() {
            return remainingAmount;
        }

        public long getTimeExpiry() {
            return timeExpiry;
        }

        public long getTimeNextChange() {
            return timeNextChange;
        }

        public boolean isCountable() {
            return countable;
        }

        public void setCountable(boolean countable) {
            this.countable = countable;
        }

        public void setMinimumMissingAdCredits(int minimumMissingAdCredits) {
            this.minimumMissingAdCredits = minimumMissingAdCredits;
        }

        public void setPrivilege(int privilege) {
            this.privilege = privilege;
        }

        public void setRemainingAmount(int remainingAmount) {
            this.remainingAmount = remainingAmount;
        }

        public void setTimeExpiry(long timeExpiry) {
            this.timeExpiry = timeExpiry;
        }

        public void setTimeNextChange(long timeNextChange) {
            this.timeNextChange = timeNextChange;
        }
    }

}
