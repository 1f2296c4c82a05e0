/*
 * Text preference that edits a whole number, stored as an int or, when useLong is set, a long.
 * Range checks, blank handling and display work as in the float version. The difference is that a
 * value equal to initialValue skips the range check. Validation reads the dialog text when a
 * change is offered. persistString and getPersistedString switch between int and long storage
 * together, so both must agree on useLong.
 */
package com.telriria.realtimetracker2.preferences;

import app.tracking.notify.ToastHelper;
import app.ui.styles.StyleableAttrs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.telriria.realtimetracker2.R;

public class EditIntegerPreference extends SafeEditTextPreference {
    Context context;
    int minValue = Integer.MIN_VALUE;
    int maxValue = Integer.MAX_VALUE;
    int defaultValue = 0;
    int emptyValue = 0;
    int initialValue = 0;
    boolean useLong = false;

    public EditIntegerPreference(Context context) {
        super(context);
        this.context = context;
    }

    public EditIntegerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Positions 4 to 0 of the styleable array give the minimum, the maximum, the blank value,
        // the initial value and the long flag. initialValue falls back to emptyValue when its
        // attribute is absent.
        TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableAttrs.rangeValuesInt);
        minValue = a.getInt(4, Integer.MIN_VALUE);
        maxValue = a.getInt(3, Integer.MAX_VALUE);
        emptyValue = a.getInt(2, 0);
        initialValue = a.getInt(1, emptyValue);
        useLong = a.getBoolean(0, false);
        a.recycle();
        this.context = context;
    }

    public EditIntegerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableAttrs.rangeValuesInt);
        minValue = a.getInt(4, Integer.MIN_VALUE);
        maxValue = a.getInt(3, Integer.MAX_VALUE);
        emptyValue = a.getInt(2, 0);
        initialValue = a.getInt(1, emptyValue);
        useLong = a.getBoolean(0, false);
        a.recycle();
        this.context = context;
    }

    @Override
    protected boolean callChangeListener(Object newValue) {
        boolean valid = false;
        try 
        {
        	valid= true;
        	// Blank text is accepted. Text that parseInt cannot read, including numbers beyond int
        	// range, is rejected with no toast.
        	if (getEditText().getText().toString().trim().length() !=0) {
        		int value = Integer.parseInt(getEditText().getText().toString());
        		// The initial value is accepted even when it lies outside the range. For example,
        		// with minValue 1 and initialValue 0, entering 0 passes, while -5 shows the
        		// minimum toast.
        		if (value != initialValue) {
	        		if (value > maxValue) {
	        			ToastHelper.showToast(context,context.getString(R.string.value_out_of_range_max, maxValue));
	        			valid = false;
	        		} else if (value < minValue) {
	        			ToastHelper.showToast(context,context.getString(R.string.value_out_of_range_min, minValue));
	        			valid = false;
	        		}
        		}
        	}
        }
        catch(Exception ex)
        {
        	valid = false;
        }
        return valid;
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
    	// defaultReturnValue is ignored, and the missing-value default is defaultValue, which is
    	// 0.
    	long value = useLong ? getPersistedLong(defaultValue) : getPersistedInt(defaultValue);
    	
        return String.valueOf(value);
    }
    
    @Override
    public String getText() {
        String text = super.getText();
        // null text gives defaultValue, blank text gives emptyValue, and text that Integer.valueOf
        // cannot parse stays at defaultValue.
        int value = defaultValue;
        if (text != null) {
            try {
            	String trimmed = text.trim();
            	if (trimmed.length() == 0) {
            		value = emptyValue;
            	}
            	else
            	{
            		value = Integer.valueOf(trimmed);
            	}
            }
            catch(Exception ex) {
            	//ignore error, value == defaultValue
            }
        }
        //an empty value below zero is shown as empty text
        if (value == emptyValue && value < 0) 
        {
        	return "";
        }
        return String.valueOf(value);
    }    

    @Override
    protected boolean persistString(String value) {
    	// null stores defaultValue and blank stores emptyValue. Other text is parsed as a long or
    	// an int to match useLong.
    	String parseValue = null;
    	if (value == null) {
    		parseValue = String.valueOf(defaultValue);
    	} else if (value.trim().length() == 0){
    		parseValue = String.valueOf(emptyValue);
    	} else {
    		parseValue = value;
    	}
    	
        return useLong ? persistLong(Long.valueOf(parseValue)) : persistInt(Integer.valueOf(parseValue));
    }

}
