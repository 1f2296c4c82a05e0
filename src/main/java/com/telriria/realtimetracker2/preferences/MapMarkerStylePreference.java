/*
 * A list preference of map marker styles whose codes come from UrlBuilder.markerStyleValues. Each
 * code shows a label string resource and stores a value name, both looked up through
 * MarkerStyleInfo.
 */
package com.telriria.realtimetracker2.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import unnamed.MarkerStyleInfo;
import unnamed.UrlBuilder;

public class MapMarkerStylePreference extends ListPreference {

    public MapMarkerStylePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        populateEntries();
    }

    public MapMarkerStylePreference(Context context) {
        super(context, null);
        populateEntries();
    }

    public void populateEntries() {
        int[] markerStyles = UrlBuilder.markerStyleValues(6);

        CharSequence[] entries = new CharSequence[markerStyles.length];
        CharSequence[] entryValues = new CharSequence[markerStyles.length];

        for (int i = 0; i < markerStyles.length; i++) {
            int resourceId = MarkerStyleInfo.labelResId(markerStyles[i]);
            entries[i] = getContext().getString(resourceId);
            // The label and value arrays are parallel, so a stored name selects the label at the
            // same index.
            entryValues[i] = MarkerStyleInfo.valueName(markerStyles[i]);
        }
        setEntries(entries);
        setEntryValues(entryValues);
        // The default is a stored value string, not a displayed label.
        setDefaultValue("initials");
    }
}
