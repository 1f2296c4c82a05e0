/*
 * Response listing viewers, each with optional IP location details, together with a status object
 * and the server time. fromJson reads the server time first because each Viewer's elapsed value is
 * computed from it. It then parses "viewerInfo" through ViewerStatus.fromJson and rebuilds the
 * viewer list from the "viewers" array. Viewer defines equals and hashCode over the same fields.
 */
package app.api.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.telriria.trackingservice.dto.UserProfile;

public class ViewersResponse extends BaseResponse {
    private ViewerStatus viewerInfo;
    private List viewers = new ArrayList();
    /**
     * Used while parsing to compute each Viewer's elapsed time.
     */
    private long serverTime;

    public ViewersResponse() {
    }

    public ViewerStatus getViewerInfo() {
        return viewerInfo;
    }

    public List getViewers() {
        return viewers;
    }

    public ViewersResponse fromJson(JSONObject o) throws JSONException {
        super.parseFromJson(o);

        // This must be read before the viewer loop. If the key is absent, serverTime stays 0 on a
        // new object and elapsed becomes the negative of startTime.
        if(o.has("serverTime")) {
            serverTime = o.getLong("serverTime");
        }
        if(o.has("viewerInfo")) {
            viewerInfo = ViewerStatus.fromJson(o.getJSONObject("viewerInfo"));
        }

        // A new list on every parse, so viewers from an earlier call are dropped; an absent
        // "viewers" key gives an empty list.
        viewers = new ArrayList();
        if(o.has("viewers")) {
            JSONArray array = o.getJSONArray("viewers");

            for(int i = 0 ; i < array.length() ; i++) {
                Viewer viewer = Viewer.fromJson(array.getJSONObject(i));
                // For example, serverTime 10000 and startTime 4000 give elapsed 6000; a viewer
                // without a startTime has -1, which gives 10001.
                viewer.elapsed = serverTime - viewer.getStartTime();
                viewers.add(viewer);
            }
        }

        return this;
    }

    public ViewersResponse(boolean loggedIn, String resultCode, String errorMessage) {
        super(loggedIn, resultCode, errorMessage);
    }

    /**
     * One viewer entry. The location fields come from the nested "ipInfo" object and any of them
     * may stay null; fromJson does not fill details.
     */
    public static class Viewer {
        private String countryIsoCode;
        private String countryName;
        private String region;
        private String ipAddress;
        private String city;
        private String username;
        private long userId;
        private long startTime;
        private String viewerId;
        public long elapsed;
        public UserProfile details;

        public static Viewer fromJson(JSONObject o) throws JSONException {
            Viewer viewer = new Viewer();

            // An absent or JSON null ipInfo leaves all five location fields null; inside it, each
            // key is copied only when it is present and not null.
            if(!o.isNull("ipInfo")) {
                JSONObject details = o.getJSONObject("ipInfo");

                if(!details.isNull("countryIsoCode")) {
                    viewer.countryIsoCode = details.getString("countryIsoCode");
                }
                if(!details.isNull("countryName")) {
                    viewer.countryName = details.getString("countryName");
                }
                if(!details.isNull("region")) {
                    viewer.region = details.getString("region");
                }
                if(!details.isNull("ipAddress")) {
                    viewer.ipAddress = details.getString("ipAddress");
                }
                if(!details.isNull("city")) {
                    viewer.city = details.getString("city");
                }

            }

            if(!o.isNull("username")) {
                viewer.username = o.getString("username");
            }
            // -1 marks a missing userId or startTime, because optLong returns the given default
            // when the key is absent.
            viewer.userId = o.optLong("userId", -1);
            if(!o.isNull("viewerId")) {
                viewer.viewerId = o.getString("viewerId");
            }
            viewer.startTime = o.optLong("startTime", -1);
            return  viewer;
        }

        public String getCity() {
            return city;
        }

        public String getCountryName() {
            return countryName;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getUserId() {
            return userId;
        }

        public String getUsername() {
            return username;
        }

        /**
         * Compares every field, including elapsed and details, so two parses of the same viewer at
         * different server times are not equal.
         */
        @Override
        public boolean equals(Object o) {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;
            Viewer that = (Viewer) o;
            return userId == that.userId && startTime == that.startTime && elapsed == that.elapsed &&
                    Objects.equals(countryIsoCode, that.countryIsoCode) && Objects.equals(countryName, that.countryName) && Objects.equals(region, that.region) && Objects.equals(ipAddress, that.ipAddress) &&
                    Objects.equals(city, that.city) && Objects.equals(username, that.username) && Objects.equals(viewerId, that.viewerId) && Objects.equals(details, that.details);
        }

        public String getViewerId() {
            return viewerId;
        }

        /**
         * Hashes exactly the fields that equals compares, so equal viewers get equal hashes.
         */
        @Override
        public int hashCode() {
            return Objects.hash(countryIsoCode, countryName, region, ipAddress, city, username, userId, startTime, viewerId, elapsed, details);
        }
    }
}
