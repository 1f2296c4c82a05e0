/*
 * A checkbox preference whose dialog title and message come from styled XML attributes. Checking
 * it first opens a confirmation dialog, while unchecking toggles it at once. The dialog's
 * ConfirmCallback receives this preference, and superOnClick exposes the plain toggle without the
 * dialog override.
 */
package com.telriria.realtimetracker2.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.CheckBoxPreference;

import unnamed.ConfirmCallback;
import unnamed.ConfirmationDialog;
import unnamed.Styleable;

public class ConfirmationCheckboxPreference extends CheckBoxPreference {
    public final Context context;
    public String dialogTitle = "";
    public String dialogMessage = "";

    public ConfirmationCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Index 1 holds the title and index 0 the message. getString returns null for an attribute
        // the XML leaves out, which replaces the empty-string defaults.
        TypedArray a = getContext().obtainStyledAttributes(attrs, Styleable.ConfirmationCheckboxPreference);
        dialogTitle = a.getString(1);
        dialogMessage = a.getString(0);
        // The TypedArray must not be read after recycle, so both strings are copied out first.
        a.recycle();
    }

    // Only an unchecked box asks for confirmation before it is toggled
    @Override
    public void onClick() {
        if (isChecked()) {
            super.onClick();
        } else {
            // The checked state is not changed here, so the box stays unchecked until something
            // calls superOnClick.
            ConfirmationDialog.show(context, dialogTitle, dialogMessage, new ConfirmCallback(7, this));
        }
    }

    public void superOnClick() {
        super.onClick();
    }
}
