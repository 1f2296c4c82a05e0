/*
 * Holds the friend and own autotrack limits read from a JSON settings object, with -1 in a long
 * field meaning the limit was absent or null. fromJSON fills a fresh instance key by key, copy
 * yields an independent clone, and differsFrom compares two instances so a caller can tell whether
 * any limit changed.
 */
package com.telriria.trackingservice.dto;

import app.util2.TrackerLog;

import org.json.JSONException;
import org.json.JSONObject;

public class AutotrackLimits implements Cloneable {

	
	/**
	 * Each long limit keeps -1 unless fromJSON finds a non-null value for its key; differsFrom
	 * treats any value of -1 or below as unset.
	 */
	public long ownMinDate = -1;
	public long ownMaxOffsetEnd = -1;
	public long ownMaxOffsetNow = -1;
	
	public long friendMinDate = -1;
	public long friendMaxOffsetEnd = -1;
	public long friendMaxOffsetNow = -1;
	
	/**
	 * Both flags default to false; fromJSON sets them through Boolean.parseBoolean, so any text
	 * other than "true" (case ignored) gives false.
	 */
	public boolean friendIgnoreLimitOwnTrack;
	public boolean ownIgnoreLimitSelfViewing;
	
	public static AutotrackLimits fromJSON(JSONObject obj) throws JSONException {
		AutotrackLimits limits = new AutotrackLimits();
		
		// A key is read only when present and not JSON null, so a missing key leaves the -1
		// default; getLong still throws JSONException for a non-numeric value.
		if (obj.has("FRIEND_AUTOTRACK_MAX_OFFSET_END") && !obj.isNull("FRIEND_AUTOTRACK_MAX_OFFSET_END")) {
			limits.friendMaxOffsetEnd = obj.getLong("FRIEND_AUTOTRACK_MAX_OFFSET_END");
		}
		
		if (obj.has("FRIEND_AUTOTRACK_MAX_OFFSET_NOW") && !obj.isNull("FRIEND_AUTOTRACK_MAX_OFFSET_NOW")) {
			limits.friendMaxOffsetNow = obj.getLong("FRIEND_AUTOTRACK_MAX_OFFSET_NOW");
		}
		
		if (obj.has("FRIEND_AUTOTRACK_MIN_DATE") && !obj.isNull("FRIEND_AUTOTRACK_MIN_DATE")) {
			limits.friendMinDate = obj.getLong("FRIEND_AUTOTRACK_MIN_DATE");
		}
		
		if (obj.has("FRIEND_AUTOTRACK_IGNORE_LIMIT_OWN_TRACK") && !obj.isNull("FRIEND_AUTOTRACK_IGNORE_LIMIT_OWN_TRACK")) {
			limits.friendIgnoreLimitOwnTrack = Boolean.parseBoolean(obj.getString("FRIEND_AUTOTRACK_IGNORE_LIMIT_OWN_TRACK"));
		}
		

		//OWN Autotrack
		if (obj.has("OWN_AUTOTRACK_MAX_OFFSET_END") && !obj.isNull("OWN_AUTOTRACK_MAX_OFFSET_END")) {
			limits.ownMaxOffsetEnd = obj.getLong("OWN_AUTOTRACK_MAX_OFFSET_END");
		}
		
		if (obj.has("OWN_AUTOTRACK_MAX_OFFSET_NOW") && !obj.isNull("OWN_AUTOTRACK_MAX_OFFSET_NOW")) {
			limits.ownMaxOffsetNow = obj.getLong("OWN_AUTOTRACK_MAX_OFFSET_NOW");
		}
		
		if (obj.has("OWN_AUTOTRACK_MIN_DATE") && !obj.isNull("OWN_AUTOTRACK_MIN_DATE")) {
			limits.ownMinDate = obj.getLong("OWN_AUTOTRACK_MIN_DATE");
		}
		
		if (obj.has("OWN_AUTOTRACK_IGNORE_LIMIT_SELF_VIEWING") && !obj.isNull("OWN_AUTOTRACK_IGNORE_LIMIT_SELF_VIEWING")) {
			limits.ownIgnoreLimitSelfViewing = Boolean.parseBoolean(obj.getString("OWN_AUTOTRACK_IGNORE_LIMIT_SELF_VIEWING"));
		}
		
		return limits;
	}
	
	
	
	/**
	 * All fields are primitives, so the shallow clone shares no state with this instance; null is
	 * returned only after clone throws and the exception is logged.
	 */
	public AutotrackLimits copy() {
		try {
			return (AutotrackLimits) clone();
		} catch (CloneNotSupportedException e) {
			TrackerLog.logException("createCopy", e);
		}
		return null;
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	
	/**
	 * Each limit is checked in two steps: whether both sides agree on being set (above -1), then
	 * whether set values match. Example: 3600 vs -1 returns true at the first step, 3600 vs 7200
	 * at the second, while -1 vs -5 counts as equal. otherLimits must not be null.
	 */
	public boolean differsFrom(AutotrackLimits otherLimits) {
		//FRIEND Autotrack
		if (friendMaxOffsetEnd > -1 != otherLimits.friendMaxOffsetEnd > -1)
			return true;
		if (friendMaxOffsetEnd > -1 && friendMaxOffsetEnd != otherLimits.friendMaxOffsetEnd)
			return true;
		
		if (friendMaxOffsetNow > -1 != otherLimits.friendMaxOffsetNow > -1)
			return true;
		if (friendMaxOffsetNow > -1 && friendMaxOffsetNow != otherLimits.friendMaxOffsetNow)
			return true;
		
		
		if (friendMinDate > -1 != otherLimits.friendMinDate > -1)
			return true;
		if (friendMinDate > -1 && friendMinDate != otherLimits.friendMinDate)
			return true;
		
		if (friendIgnoreLimitOwnTrack != otherLimits.friendIgnoreLimitOwnTrack)
			return true;
		
		
		
		//OWN Autotrack
		if (ownMaxOffsetEnd > -1 != otherLimits.ownMaxOffsetEnd > -1)
			return true;
		if (ownMaxOffsetEnd > -1 && ownMaxOffsetEnd != otherLimits.ownMaxOffsetEnd)
			return true;
		
		if (ownMaxOffsetNow > -1 != otherLimits.ownMaxOffsetNow > -1)
			return true;
		if (ownMaxOffsetNow > -1 && ownMaxOffsetNow != otherLimits.ownMaxOffsetNow)
			return true;
		
		
		if (ownMinDate > -1 != otherLimits.ownMinDate > -1)
			return true;
		if (ownMinDate > -1 && ownMinDate != otherLimits.ownMinDate)
			return true;
		
		if (ownIgnoreLimitSelfViewing != otherLimits.ownIgnoreLimitSelfViewing)
			return true;
		return false;
	}
	
}
