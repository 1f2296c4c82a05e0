/*
 * A list preference whose choices are all constants of the given value's enum type, each cast to
 * IconProvider: the icon label is the shown entry and the icon resource id, as a decimal string,
 * is the stored value. The choice is persisted as an int, and the given value supplies the
 * default.
 */
package com.telriria.realtimetracker2.preferences;

import app.labels.IconProvider;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public abstract class EnumListPreference extends ListPreference {

	Enum current;
	Enum[] values;

	public EnumListPreference(Context context, Enum current) {
		super(context);
		this.current = current;
		// getDeclaringClass yields the enum type even for a constant with its own body, so every
		// sibling constant is listed.
		this.values = (Enum[]) current.getDeclaringClass().getEnumConstants();
		populateEntries();
	}

	private void populateEntries() {
		CharSequence[] entries = new CharSequence[values.length];
		CharSequence[] entryValues = new CharSequence[values.length];

		for (int i = 0; i < values.length; i++) {
			entries[i] = ((IconProvider) values[i]).getIconLabel(getContext());
			entryValues[i] = Integer
					.toString(((IconProvider) values[i]).getIconRes());
		}
		setEntries(entries);
		setEntryValues(entryValues);
		setDefaultValue(Integer.toString(((IconProvider) current)
				.getIconRes()));
	}

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // The default argument is ignored: with nothing stored this returns "-1".
        return String.valueOf(getPersistedInt(-1));
    }

    @Override
    protected boolean persistString(String value) {
        return persistInt(Integer.valueOf(value));
    }


    public EnumListPreference(Context context, AttributeSet attrs, Enum current) {
		super(context, attrs);
		this.current = current;
		this.values = (Enum[]) current.getDeclaringClass().getEnumConstants();
		populateEntries();
	}

}
