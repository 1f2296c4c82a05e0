/*
 * A list preference offering every UnitSystem constant; Imperial only picks the enum type and
 * serves as the default value.
 */
package com.telriria.realtimetracker2.preferences;

import android.content.Context;
import android.util.AttributeSet;

import tracking.UnitSystem;

public class UnitPreference extends EnumListPreference {

    public UnitPreference(Context context) {
        super(context, UnitSystem.Imperial);
    }

    public UnitPreference(Context context, AttributeSet attrs) {
        super(context, attrs, UnitSystem.Imperial);
    }

}
