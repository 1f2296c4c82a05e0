/*
 * Combines optional start limits (a minimum date, and maximum offsets from now and from the end)
 * into effectiveStart, the latest start that any set limit allows.
 */
package com.telriria.trackingservice.dto;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackWindow {
    public Date trackMinDate = null;
    public long trackMaxOffsetNow = -1, trackMaxOffsetEnd = -1;
    public long effectiveStart = -1;
    private long baseTime = 0;
    private long baseOffset = 0;

    public static TrackWindow fromJson(JSONObject jdata, long baseOffset, long baseTime, long end) throws JSONException {
        TrackWindow result = new TrackWindow();
        result.baseTime = baseTime;
        result.baseOffset = baseOffset;
        if (jdata.has("trackMinDate"))
            result.trackMinDate = new Date(jdata.getLong("trackMinDate"));
        if (jdata.has("trackMaxOffsetNow"))
            result.trackMaxOffsetNow = jdata.getLong("trackMaxOffsetNow");
        if (jdata.has("trackMaxOffsetEnd"))
            result.trackMaxOffsetEnd = jdata.getLong("trackMaxOffsetEnd");
        result.effectiveStart = result.computeEffectiveStart(baseTime, end);
        return result;
    }

    /**
     * Starts at 0 and takes the maximum over each set limit. Example: baseOffset 1000, baseTime
     * 5000 and nowTime 8000 give nowOffset 4000. With trackMaxOffsetNow 1500 the result is 2500,
     * so a trackMinDate of 2000 loses. trackMaxOffsetEnd 500 with end 3200 then raises the result
     * to 2700.
     */
    public long computeEffectiveStart(long nowTime, long end) {
        long result = 0;

        if (trackMinDate != null)
            result = Math.max(0, trackMinDate.getTime());
        if (trackMaxOffsetNow > -1) {
            long nowOffset = baseOffset + (nowTime - baseTime);
            result = Math.max(result, nowOffset - trackMaxOffsetNow);
        }
        if (trackMaxOffsetEnd > -1) {
            result = Math.max(result, end - trackMaxOffsetEnd);
        }
        effectiveStart = result;
        return effectiveStart;
    }
}
