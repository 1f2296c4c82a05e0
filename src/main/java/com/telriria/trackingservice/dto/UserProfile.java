/*
 * Mutable profile record with display, status, time and tracking fields. The constructor creates
 * an empty TrackPointBounds, so statistics is non-null on a new instance.
 */
package com.telriria.trackingservice.dto;

import android.graphics.Bitmap;

public class UserProfile {
    public String displayName;
    public long id;
    public String status;
    public TrackPointBounds statistics;
    public boolean notify;
    public boolean active;
    public boolean premium;
    public boolean verified;
    public long firstSeenTime;
    public long lastSeenTime;
    public long lastFixTime;
    public long trackedSince;
    public long trackedUntil;
    public long createdTime;
    public long startTimestamp;
    public long endTimestamp;
    public int maxAccuracy = -1;
    /**
     * Float.MIN_VALUE is the smallest positive float, not a negative one. maxAccuracy above starts
     * at -1.
     */
    public float speed = Float.MIN_VALUE;
    public TrackPoint settings;
    public Bitmap picture;
    public Boolean pending = null;
    public TrackWindow trackWindow;

    public UserProfile()
    {
        statistics = new TrackPointBounds();
    }

}
