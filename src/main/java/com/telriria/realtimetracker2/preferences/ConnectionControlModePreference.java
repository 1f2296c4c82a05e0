/*
 * Enum list preference for choosing a GpsSuspendMode, with Disabled passed to the base class by
 * both constructors. Its dialog lists each mode's icon label with its numeric code as the entry
 * value. Picking any mode other than Disabled first asks for confirmation. applyMode stores the
 * choice both in the preference and in AppConfig.connectionControlMode. For OnDemand, it may show
 * a warning instead of applying anything.
 */
package com.telriria.realtimetracker2.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import com.telriria.realtimetracker2.R;

import app.config.AppConfig;
import app.util2.AlertDialogUtil;
import tracking.GpsSuspendMode;

public class ConnectionControlModePreference extends EnumListPreference {
    Context context;
    int titleRes = R.string.connection_control_confirm_title;
    int messageRes = R.string.connection_control_confirm_text;
    
    public ConnectionControlModePreference(Context context) {
        super(context, GpsSuspendMode.Disabled);
        this.context = context;
    }

    public ConnectionControlModePreference(Context context, AttributeSet attrs) {
        super(context, attrs, GpsSuspendMode.Disabled);
        this.context = context;
    }

    /**
     * When AppConfig returns a warning for OnDemand, only an info dialog is shown, and both the
     * stored value and AppConfig.connectionControlMode stay unchanged. For every other mode, or
     * with no warning, the mode's code is stored as a string and mirrored into AppConfig.
     */
    protected void applyMode(GpsSuspendMode mode) {
        String infoMessage = null;
        if (mode == GpsSuspendMode.OnDemand) {
            infoMessage = AppConfig.getConnectionControlWarning(mode);
            if (infoMessage != null) {
            	AlertDialogUtil.showInfoDialog(context, context.getString(R.string.warning_connection_control), infoMessage, null);
            }
        }
        if (infoMessage == null)
        {
	        setValue(Integer.toString(mode.getCode()));
	        AppConfig.connectionControlMode = mode;
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        CharSequence[] entries = new CharSequence[values.length];
        CharSequence[] entryValues = new CharSequence[values.length];

        for (int i = 0; i < values.length; i++) {
            entries[i] = (((GpsSuspendMode)values[i]).getIconLabel(getContext()));
            entryValues[i] = Integer.toString(((GpsSuspendMode)values[i]).getCode());
        }
        // The stored string is parsed to an int and mapped back to a mode, falling back to
        // Disabled for an unknown code. That mode's code is then used as the checked position in
        // the list.
        final int index = GpsSuspendMode.fromCode(Integer.valueOf(getValue()), GpsSuspendMode.Disabled).getCode();

        builder.setSingleChoiceItems(entries, index,
           new DialogInterface.OnClickListener() {

               public void onClick(DialogInterface dialog, int which) {
                   final GpsSuspendMode mode = (GpsSuspendMode) values[which];
                   
                   // A non-Disabled choice only takes effect when the confirmation dialog returns
                   // YES. Any other answer leaves the choice dialog open and the value unchanged.
                   // Disabled is applied at once with no prompt.
                   if (mode != GpsSuspendMode.Disabled) {
                	   AlertDialogUtil.showConfirmationDialog(context, context.getString(titleRes), context.getString(messageRes), new AlertDialogUtil.ConfirmationCallback() {
							
							@Override
							public void onConfirmationResult(AlertDialogUtil.ConfirmationResult result) {
								if (result == AlertDialogUtil.ConfirmationResult.YES) {
		                             dialog.dismiss();
		                             applyMode(mode);
								}
							}
						});                   
                   }
                   else
                   {
                       dialog.dismiss();
                       applyMode(mode);
                   }
               }
           });
    }

 }
