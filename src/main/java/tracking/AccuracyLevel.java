/*
 * Classifies a location accuracy value into one of five ordered levels, each carrying a persisted
 * code, a label string resource and an upper threshold. forAccuracy picks the level with the
 * smallest threshold that is still at least the given accuracy. fromCode turns a stored code back
 * into a constant. Thresholds live on the shared enum constants, so setThreshold changes the
 * result of later forAccuracy calls everywhere in the process.
 */
package tracking;

import android.content.Context;

import app.labels.IconProvider;
import com.telriria.realtimetracker2.R;

public enum AccuracyLevel implements IconProvider {
    Excellent(0, R.string.accuracy_excellent, 15),
    Good(1, R.string.accuracy_good, 30),
    Sufficient(2, R.string.accuracy_sufficient, 50),
    Poor(3, R.string.accuracy_poor, 120),
    VeryPoor(4, R.string.accuracy_very_poor, Integer.MAX_VALUE);

    private int code;
    private int labelRes;
    private int threshold;

    AccuracyLevel(int code, int labelRes, int threshold) {
        this.code = code;
        this.labelRes = labelRes;
        this.threshold = threshold;
    }

    @Override
    public int getIconRes() {
        // The persisted code doubles as the icon value handed to IconProvider callers.
        return code;
    }

    @Override
    public String getIconLabel(Context context) {
        return context.getString(labelRes);
    }

    public static AccuracyLevel fromCode(int code, AccuracyLevel defaultValue) {
        for (AccuracyLevel v : values()) {
            if (v.code == code) {
                return v;
            }
        }

        return defaultValue;
    }

    public int getThreshold() {
        return threshold;
    }

    /**
     * Mutates the shared constant itself; the new value stays in effect until it is set again.
     */
    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    /**
     * Returns null for zero, negative or NaN accuracy. Example: 40 skips Excellent (15) and Good
     * (30), matches Sufficient (50), and keeps it over Poor and VeryPoor because their thresholds
     * are larger. Any value above 120 lands on VeryPoor.
     */
    public static AccuracyLevel forAccuracy(float accuracy) {

        AccuracyLevel result = null;

        if (accuracy > 0) {
            int curAccuracy = 0;
            for (AccuracyLevel v : AccuracyLevel.values()) {
                // curAccuracy tracks the smallest qualifying threshold so far, so the outcome does
                // not depend on declaration order.
                if (
                        v.threshold >= accuracy
                                && (result == null || v.threshold < curAccuracy)
                        ) {
                    result = v;
                    curAccuracy = v.threshold;
                }
            }
        }

        return result;
    }
}
