/*
 * An EditTextPreference whose view binding catches its own failures: exceptions in onBindView and
 * onBindDialogView are logged and reported with an error toast instead of propagating. When built
 * from XML it reads one boolean styleable attribute, defaulting to true; false installs a
 * whitespace input filter on the edit text. Opening the dialog puts the cursor at the end of the
 * existing text.
 */
package com.telriria.realtimetracker2.preferences;

import com.telriria.realtimetracker2.R;

import app.tracking.notify.ToastHelper;

import app.util2.TrackerLog;
import app.util2.WhitespaceFilters;

import app.ui.styles.StyleableAttrs;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.EditTextPreference;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

public class SafeEditTextPreference extends EditTextPreference {

    /**
     * Set only from XML attributes; the one-argument constructor leaves it false and installs no
     * filter.
     */
    private boolean restrictInput;

    public SafeEditTextPreference(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    public SafeEditTextPreference(Context context) {
        super(context);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs,
                StyleableAttrs.safeEditTextPreference);
        // Index 0 is the first entry of the styleable array; a missing attribute yields true,
        // which leaves input unfiltered.
        restrictInput = styledAttrs.getBoolean(0, true);
        styledAttrs.recycle();
        // setFilters replaces any filters already on the edit text.
        if (!restrictInput && getEditText() != null) {

            getEditText().setFilters(
                    new InputFilter[]{WhitespaceFilters.getFilter()});
        }
    }

    public SafeEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    @Override
    protected void onAddEditTextToDialogView(View dialogView, EditText editText) {

        super.onAddEditTextToDialogView(dialogView, editText);
        try {
            final EditText view = getEditText();
            if (view != null) {
                // Placing the cursor after the last character makes typing append to the current
                // value.
                view.setSelection(view.getText().length());

            }
        } catch (Exception e) {
            TrackerLog.logException("Ex in onAddEditTextToDialogView", e);
        }
    }

    @Override
    protected void onBindDialogView(android.view.View view) {
        try {
            super.onBindDialogView(view);
        } catch (Exception e) {
            TrackerLog.logException("Exception onBindDialogView in class "
                    + getClass(), e);
            // The toast has its own try, so a failure there is only logged and never escapes the
            // bind.
            try {
                ToastHelper.showErrorToast(getContext(),
                        R.string.err_unexpected_occured_try_update);
            } catch (Exception e3) {
                TrackerLog.logException("ToastError in OnBindDilaogView", e3);
            }
        }
    }

    @Override
    protected void onBindView(android.view.View view) {
        try {
            super.onBindView(view);
        } catch (Exception e) {
            TrackerLog.logException("Exception onBindView in class "
                    + getClass(), e);
            try {
                ToastHelper.showErrorToast(getContext(),
                        R.string.err_unexpected_occured_try_update);
            } catch (Exception e3) {
                TrackerLog.logException("ToastError in onBindView", e);
            }
        }
    }

}
