package app.map2;

import com.telriria.trackingservice.dto.UserProfile;

/**
 * What a map back-end asks of the map that owns it: the profile shown for a user id.
 */
public interface MapContext {
    UserProfile getTrack(long userId);
}
