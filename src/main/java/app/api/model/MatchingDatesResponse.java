/*
 * Response listing dates, each sent as a number and stored as a java.util.Date; fromJson reads the
 * shared fields first.
 */
package app.api.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchingDatesResponse extends BaseResponse {

    public List matchingDates = new ArrayList();

    public MatchingDatesResponse() {
    }

    public MatchingDatesResponse fromJson(JSONObject o) throws JSONException {
        super.parseFromJson(o);
        // Each element is read as a long and becomes a Date that many milliseconds after the
        // epoch. Entries are appended, so parsing twice into one object keeps the earlier dates.
        if(!o.isNull("matchingDates")) {
            JSONArray array = o.getJSONArray("matchingDates");
            for(int i = 0 ; i < array.length() ; i++) {
                matchingDates.add(new Date(array.getLong(i)));
            }
        }

        return this;
    }

    /**
     * Both overrides only delegate to BaseResponse.
     */
    @Override
    public int getTranslationResource() {
        return super.getTranslationResource();
    }

    @Override
    public String getTranslationString() {
        return super.getTranslationString();
    }

    public MatchingDatesResponse(boolean loggedIn, String resultCode, String errorMessage) {
        super(loggedIn, resultCode, errorMessage);
    }
}
