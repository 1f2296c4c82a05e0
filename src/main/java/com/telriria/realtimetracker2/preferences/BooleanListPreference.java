/*
 * List preference with exactly two choices, whose labels come from trueValue and falseValue and
 * whose entry values are "true" and "false". The choice is stored as a real boolean, so
 * getPersistedString and persistString convert between the list's string and that boolean.
 */
package com.telriria.realtimetracker2.preferences;

import app.ui.styles.StyleableAttrs;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class BooleanListPreference extends ListPreference {
    private boolean defaultValue = false;
    private String trueValue = "true";
    private String falseValue = "false";
    boolean trueFirst = true;
    Context context;

    public BooleanListPreference(Context context) {
        super(context);
        this.context = context;
        setupEntries();
    }

    /**
     * trueFirst only decides the order of the two rows. Each label stays paired with its own
     * boolean value either way.
     */
    private void setupEntries() {
        CharSequence [] values;
        CharSequence [] entries;
        if (trueFirst)
        {
            entries = new CharSequence [] {trueValue, falseValue};
            values = new CharSequence[] {Boolean.TRUE.toString(), Boolean.FALSE.toString() };
        }
        else
        {
            entries = new CharSequence [] {falseValue, trueValue};
            values = new CharSequence[] {Boolean.FALSE.toString(), Boolean.TRUE.toString() };
        }

        setEntries(entries);
        setEntryValues(values);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // defaultReturnValue is ignored. A missing stored value reads as defaultValue, which is
        // false, and becomes the string "false".
        return Boolean.toString(getPersistedBoolean(defaultValue));
    }

    @Override
    protected boolean persistString(String value) {

        // Boolean.valueOf gives true only for "true" in any letter case. Every other string,
        // including null, is stored as false.
        return persistBoolean(Boolean.valueOf(value));
    }

    public BooleanListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Positions 2, 0 and 1 of the styleable array give the true label, the false label and the
        // order flag. The flag defaults to true-first when it is absent.
        TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableAttrs.boolListPref);
        trueValue = a.getString(2);
        falseValue = a.getString(0);
        trueFirst = a.getBoolean(1, true);
        a.recycle();
        this.context = context;

        setupEntries();
    }
}
