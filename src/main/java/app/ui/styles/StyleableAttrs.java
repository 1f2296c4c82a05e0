package app.ui.styles;

import com.telriria.realtimetracker2.R;

/**
 * The attribute sets the custom preferences read from settings XML; each is the R.styleable array
 * of the same name.
 */
public final class StyleableAttrs {
    public static final int[] boolListPref = R.styleable.boolListPref;
    public static final int[] rangeValuesFloat = R.styleable.rangeValuesFloat;
    public static final int[] rangeValuesInt = R.styleable.rangeValuesInt;
    public static final int[] gpsUpdateIntervalPref = R.styleable.gpsUpdateIntervalPref;
    public static final int[] safeEditTextPreference = R.styleable.safeEditTextPreference;

    private StyleableAttrs() {
    }
}
