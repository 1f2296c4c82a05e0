/*
 * Mutable tracking status: three timestamps, an active flag, and a movement state that starts at
 * NOT_RUNNING.
 */
package com.telriria.trackingservice.dto;

import monitor.MovementMonitor;

public class TrackingState {
    public long startTime;
    public long lastFixTime;
    public long lastUpdate;
    public boolean active = false;
    public MovementMonitor.MovementState state = MovementMonitor.MovementState.NOT_RUNNING;
}
