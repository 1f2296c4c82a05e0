/*
 * Pairs a UserProfile with a TrackPointBounds held as preferences, both fixed at construction. The
 * first and last seen dates stay null until their setters are called.
 */
package com.telriria.trackingservice.dto;

import java.util.Date;

public class UserEntry {
    private UserProfile profile;
    private TrackPointBounds preferences;
    private Date lastSeen;
    private Date firstSeen;

    public UserEntry(UserProfile profile, TrackPointBounds preferences) {
        this.profile = profile;
        this.preferences = preferences;
    }

    public Date getLastSeen() {
        return lastSeen;
    }

    public Date getFirstSeen() {
        return firstSeen;
    }

    public UserProfile getProfile() {
        return profile;
    }

    public TrackPointBounds getPreferences() {
        return preferences;
    }

    public void setLastSeen(Date lastSeen) {
        this.lastSeen = lastSeen;
    }

    public void setFirstSeen(Date firstSeen) {
        this.firstSeen = firstSeen;
    }

}
