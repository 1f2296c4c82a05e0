/*
 * Mutable GPS sample with position, time, motion and segment fields; -1 or null marks an unknown
 * value where a field is initialised that way.
 */
package com.telriria.trackingservice.dto;

public class TrackPoint {
	
	public TrackPoint() {
	}
	
	public double longitude;
	public double latitude;
	public double altitude = -1;
	public long timestamp;
	public Double speed = null;
	public double bearing = -1;
	public Double distance = null;
	public double heading = -1;
	public float accuracy = -1;
	public boolean isStopped = false;
	
	public long startTime;
	public long endTime;
	public long duration;
	public String name;
	
	private float scale = 1;
	private double offset = -1;
	
	

}
