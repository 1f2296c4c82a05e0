/*
 * Defines premium features as single-bit flags, from 1 through 1 << 10, with label and description
 * resources. fromMask decodes an integer bitmask into the set of features it enables. Several
 * features share the generic label resource and so display the same text. getKey uses the constant
 * name rather than the mask, so renaming a constant changes its key.
 */
package tracking;

import android.content.Context;

import app.labels.TextProvider;
import com.telriria.realtimetracker2.R;

import java.util.EnumSet;

/**
 * Premium features.
 */
public enum PremiumFeature implements TextProvider {
    MESSAGING(1, R.string.generic_label, R.string.generic_label),
    TRACK_LOADING(1 << 1, R.string.premium_track_loading, R.string.premium_track_loading_description),
    FREE_INTERVAL(1 << 2, R.string.premium_free_interval, R.string.premium_free_interval_description),
    TRACK_SYNC(1 << 3, R.string.generic_label, R.string.generic_label),
    FRAME(1 << 4, R.string.premium_frame, R.string.premium_frame_description),
    AD_FREE(1 << 5, R.string.premium_ad_free, R.string.premium_ad_free_description),
    ADDITIONAL_FRIENDS(1 << 6, R.string.premium_additional_friends, R.string.premium_additional_friends_description),
    API_STD(1 << 7, R.string.generic_label, R.string.generic_label),
    TRACK_AND_TRACE(1 << 8, R.string.premium_track_and_trace, R.string.premium_track_and_trace_description),
    GEO_FENCE(1 << 9, R.string.premium_geo_fence, R.string.premium_geo_fence_description),
    GENERIC_CREDITS(1 << 10, R.string.premium_generic_credits, R.string.premium_generic_credits_description);

    private int mask;
    private int labelRes;
    private int descriptionRes;

    PremiumFeature(int mask, int labelRes, int descriptionRes) {
        this.mask = mask;
        this.labelRes = labelRes;
        this.descriptionRes = descriptionRes;
    }

    @Override
    public String getKey() {
        // Keys follow the enum name, unlike the code-based keys of the map enums.
        return name();
    }

    @Override
    public String getDisplayName(Context context) {
        return context.getString(labelRes);
    }

    public int getDescriptionRes() {
        return descriptionRes;
    }

    public int getMask() {
        return mask;
    }

    public int getLabelRes() {
        return labelRes;
    }

    /**
     * Example: a mask of 34 (binary 100010) sets bits 2 and 32, giving TRACK_LOADING and AD_FREE.
     * A mask of 0 gives an empty set, and bits above 1 << 10 are ignored.
     */
    public static EnumSet fromMask(int mask) {

        EnumSet result = EnumSet.noneOf(PremiumFeature.class);

        for(PremiumFeature v : values()) {

            // Testing for greater than zero works because no mask reaches the sign bit.
            if((v.getMask() & mask) > 0) {
                result.add(v);
            }
        }

        return result;
    }
}
