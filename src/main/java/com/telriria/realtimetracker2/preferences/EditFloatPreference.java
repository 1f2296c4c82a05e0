/*
 * Text preference that edits a float, stored as a real float. The range comes from XML attributes,
 * and validation happens when a change is offered. A blank entry is stored as emptyValue. getText
 * shows the stored number, but returns blank when it equals a negative emptyValue, so a blank
 * entry stays blank in the dialog.
 */
package com.telriria.realtimetracker2.preferences;

import app.tracking.notify.ToastHelper;
import app.ui.styles.StyleableAttrs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.telriria.realtimetracker2.R;

public class EditFloatPreference extends SafeEditTextPreference {
    Context context;
    /**
     * With the one-argument constructor, the range stays the whole float range and blank input
     * stores 0.
     */
    float minValue = -Float.MAX_VALUE;
    float maxValue = Float.MAX_VALUE;
    float defaultValue = 0;
    float emptyValue = 0;

    public EditFloatPreference(Context context) {
        super(context);
        this.context = context;
    }

    public EditFloatPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Positions 2, 1 and 0 of the styleable array give the minimum, the maximum and the value
        // stored for blank input.
        TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableAttrs.rangeValuesFloat);
        minValue = a.getFloat(2, -Float.MAX_VALUE);
        maxValue = a.getFloat(1, Float.MAX_VALUE);
        emptyValue = a.getFloat(0, 0);        
        a.recycle();
        this.context = context;
    }

    public EditFloatPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableAttrs.rangeValuesFloat);
        minValue = a.getFloat(2, -Float.MAX_VALUE);
        maxValue = a.getFloat(1, Float.MAX_VALUE);
        emptyValue = a.getFloat(0, 0);        
        a.recycle();
        this.context = context;
    }

    @Override
    protected boolean callChangeListener(Object newValue) {
        // The check reads the dialog's EditText directly rather than newValue. Blank text is
        // accepted. Unparsable text is rejected with no toast. A number beyond either bound shows
        // a toast naming that bound and is rejected.
        boolean valid = false;
        try 
        {
        	valid= true;
        	if (getEditText().getText().toString().trim().length() !=0) {
        		float value = Float.parseFloat(getEditText().getText().toString());
        		if (value > maxValue) {
        			ToastHelper.showToast(context,context.getString(R.string.value_out_of_range_max_float, maxValue));
        			valid = false;
        		} else if (value < minValue) {
        			ToastHelper.showToast(context,context.getString(R.string.value_out_of_range_min_float, minValue));
        			valid = false;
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
    	// defaultReturnValue is ignored. A missing stored value reads as defaultValue, which is 0.
    	float value = getPersistedFloat(defaultValue);
    	
        return String.valueOf(value);
    }
    
    @Override
    public String getText() {
        String text = super.getText();
        // null text gives defaultValue, blank text gives emptyValue, and unparsable text stays at
        // defaultValue.
        float value = defaultValue;
        if (text != null) {
            try {
            	String trimmed = text.trim();
            	if (trimmed.length() == 0) {
            		value = emptyValue;
            	}
            	else
            	{
            		value = Float.valueOf(trimmed);
            	}
            }
            catch(Exception ex) {
            	//ignore error, value == defaultValue
            }
        }
        // NaN never equals itself, so only a negative emptyValue can blank the text. For example,
        // with emptyValue -1, a stored -1.0 is shown as "" while a stored 5 is shown as "5.0".
        if (value == emptyValue && !(value >= 0))
        {
        	return "";
        }
        return String.valueOf(value);
    }    

    @Override
    protected boolean persistString(String value) {
    	// null stores defaultValue and blank stores emptyValue. Together with getText this makes a
    	// blank entry round-trip: with emptyValue -1, blank persists -1.0 and reads back as "".
    	String parseValue = null;
    	if (value == null) {
    		parseValue = String.valueOf(defaultValue);
    	} else if (value.trim().length() == 0){
    		parseValue = String.valueOf(emptyValue);
    	} else {
    		parseValue = value;
    	}
        return persistFloat(Float.valueOf(parseValue));
    }

}
