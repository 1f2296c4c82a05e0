/*
 * A list preference built from every constant of an enum that also implements IdentifiedEnum. Each
 * constant supplies a label shown to the user and an integer id that becomes the stored value. The
 * constant passed to the constructor picks the enum type and the default selection. Values are
 * persisted as ints and read back as their decimal string, so the list can match them against its
 * entry values.
 */
package com.telriria.realtimetracker2.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import unnamed.IdentifiedEnum;

public abstract class EnumerationPreference<E extends Enum<E> & IdentifiedEnum> extends ListPreference {

    public final Enum enumValue;
    public final Enum[] enumDefinitions;

    public EnumerationPreference(Context context, AttributeSet attrs, Enum enumValue) {
        super(context, attrs);
        this.enumValue = enumValue;
        // getDeclaringClass is used instead of getClass so that constants with their own bodies
        // still yield the enum's full constant list.
        this.enumDefinitions = (Enum[]) enumValue.getDeclaringClass().getEnumConstants();
        // Runs only after both fields are assigned, because it reads enumDefinitions and
        // enumValue.
        populateEntries();
    }

    public EnumerationPreference(Context context, Enum enumValue) {
        super(context, null);
        this.enumValue = enumValue;
        this.enumDefinitions = (Enum[]) enumValue.getDeclaringClass().getEnumConstants();
        populateEntries();
    }

    public void populateEntries() {
        CharSequence[] entries = new CharSequence[enumDefinitions.length];
        CharSequence[] entryValues = new CharSequence[enumDefinitions.length];

        for (int i = 0; i < enumDefinitions.length; i++) {
            entries[i] = ((IdentifiedEnum) enumDefinitions[i]).getLabel(getContext());
            // Index i of both arrays refers to the same constant. A constant with id 3 is listed
            // under its label with value "3".
            entryValues[i] = Integer.toString(((IdentifiedEnum) enumDefinitions[i]).getId());
        }
        setEntries(entries);
        setEntryValues(entryValues);
        setDefaultValue(Integer.toString(((IdentifiedEnum) enumValue).getId()));
    }

    @Override
    public String getPersistedString(String defaultReturnValue) {
        // The given default is ignored. If nothing is stored, this returns "-1", which selects no
        // entry unless some constant has id -1.
        return String.valueOf(getPersistedInt(-1));
    }

    /**
     * Stores the selected value as an {@code int} instead of a {@code String}.
     *
     * @param stringValue The string value of the selected option.
     */
    @Override
    public boolean persistString(String stringValue) {
        // Entry values are decimal ids, so selecting "3" stores the int 3.
        return persistInt(Integer.valueOf(stringValue));
    }
}
