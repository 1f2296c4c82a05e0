/*
 * Text preference for a GPS update interval entered in seconds. The attribute key picks which of
 * three AppConfig intervals it controls; a missing key means the main interval. On a change, the
 * value is checked against the matching AppConfig warning. With no warning, it is applied through
 * the matching trySet method; otherwise it is rejected with an error toast. A warning for a
 * positive value also offers the premium upgrade screen. Blank input and blank display both stand
 * for the stored value -1.
 */
package com.telriria.realtimetracker2.preferences;

import app.config.AppConfig;
import app.tracking.notify.ToastHelper;
import app.ui.styles.StyleableAttrs;
import app.util2.AlertDialogUtil;
import app.util2.TrackerLog;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.telriria.realtimetracker2.R;
import com.telriria.realtimetracker2.ui.activity.PrivilegeScheduleActivity;

import tracking.PremiumFeature;

public class GpsUpdateIntervalPreference extends SafeEditTextPreference {
    Context context;
    String key = null;
    
    public GpsUpdateIntervalPreference(Context context) {
        super(context);
        this.context = context;
    }

    public GpsUpdateIntervalPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableAttrs.gpsUpdateIntervalPref);
        // Position 0 of the styleable array names the interval. Only the single-context
        // constructor leaves it null.
        key = a.getString(0);

        a.recycle();
    }

    public GpsUpdateIntervalPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableAttrs.gpsUpdateIntervalPref);
        key = a.getString(0);
        a.recycle();
    }

    /**
     * Only a YES answer opens the privilege schedule screen for the free-interval feature.
     * Failures while launching it are logged, not thrown.
     */
    private void promptUpgrade() {
		AlertDialogUtil.showConfirmationDialog(context, context.getString(R.string.premium_required_title), context.getString(R.string.premium_required_general, PremiumFeature.FREE_INTERVAL.getDisplayName(context)) , new AlertDialogUtil.ConfirmationCallback() {
			
			@Override
			public void onConfirmationResult(AlertDialogUtil.ConfirmationResult result) {
				if (result == AlertDialogUtil.ConfirmationResult.YES) {
		        	try {
		        		PrivilegeScheduleActivity.launch(context, PremiumFeature.FREE_INTERVAL, true, null);
		        	}
		        	catch(Exception ex) {
		        		TrackerLog.logException("Exception", ex);
		        	}
				}				
			}
		});
    }
    
    @Override
    protected boolean callChangeListener(Object newValue) {
    	String text = null;
    	boolean upgradeNeeded = false;
        try
        {
            // Blank or null input becomes -1 before parsing, the same value persistString stores
            // for blank.
            if (newValue == null || ((String)newValue).trim().equals(""))
                newValue = Integer.valueOf(-1).toString();

            int value = Integer.parseInt((String)newValue);
            // the value is multiplied by 1000 below and must not overflow
            if (value > Integer.MAX_VALUE / 1000)
            {
            	// 2147483647 / 1000 is 2147483, so 2147484 or more is rejected here before any
            	// multiplication.
            	text = context.getString(R.string.value_out_of_range_max, Integer.MAX_VALUE / 1000);
            }
            else if (key == null || key.equals("gpsUpdateInterval")) {
                // The warning check receives the value times 1000, so 30 becomes 30000. A non-null
                // result both rejects the change and marks it for the upgrade prompt.
                text = AppConfig.getGpsUpdateIntervalWarning(value * 1000);
                upgradeNeeded = text != null;
            }
            else if (key.equals("gpsUpdateIntervalOnViewers")) {
            	text = AppConfig.getGpsViewersIntervalWarning(value * 1000);
                upgradeNeeded = text != null; 
            }
            else if (key.equals("gpsUpdateIntervalSecOnCharging")) {
            	text = AppConfig.getGpsChargingIntervalWarning(value * 1000);
                upgradeNeeded = text != null; 
            }
            // A key matching none of the three names gets no warning and no setter, yet is still
            // accepted.
            if (text != null) {
                ToastHelper.showError(context,text);
            } else {                    
                if (key == null || key.equals("gpsUpdateInterval"))                
                	AppConfig.trySetGpsUpdateIntervalSec(value);
                else if (key.equals("gpsUpdateIntervalOnViewers"))
                	AppConfig.trySetGpsViewersIntervalSec(value);
                else if (key.equals("gpsUpdateIntervalSecOnCharging"))
                	AppConfig.trySetGpsChargingIntervalSec(value);
            }
            
            // The upgrade prompt is skipped for blank input (-1) and other non-positive values,
            // even when a warning was shown.
            if (upgradeNeeded && value > 0)
            	promptUpgrade();
            
        } catch (Exception e) {
            // A parse failure's exception message becomes the rejection text.
            text = e.getMessage();
        }
        return text == null;
    }
    

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // defaultReturnValue is ignored, and a missing stored value reads as -1.
        return String.valueOf(getPersistedInt(-1));
    }    
    
    @Override
    public String getText() {
        String text = super.getText();
        int value = 0;
        if (text != null && text.length() > 0) {
            try {
                value = Integer.valueOf(text);
            } catch ( Exception ex ) {
            	
            }
           
        }
        // Stored values of zero or less, including -1, and unparsable text are shown as an empty
        // field.
        return value > 0 ? String.valueOf(value) : "";
    }    
    @Override
    protected boolean persistString(String value) {
       return persistInt(Integer.valueOf(value == null || value.equals("") ? "-1" : value));
    }
}
