package app.map2;

import com.telriria.trackingservice.dto.UserProfile;

import app.map.MapMarker;
import app.map.MapOverlay;
import app.map.TrackOverlay;

import java.util.ArrayList;
import java.util.List;

/**
 * What GenericMap draws for one user: marker, accuracy circle and track lines.
 */
class TrackState {
    long userId;
    int color;
    UserProfile profile;
    MapMarker marker;
    MapOverlay accuracyCircle;
    List<TrackOverlay> tracks = new ArrayList<TrackOverlay>();
    long lastFixTime;
    long lastSeenTime;
}
