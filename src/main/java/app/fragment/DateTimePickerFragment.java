/*
 * Builds a date picker or a 24-hour time picker from the fragment arguments, starting from the
 * milliseconds stored under TIME_KEY. The picked fields are written into the shared calendar, and
 * calendar.getTime() is passed to the listener, so fields the picker does not change keep their
 * passed values.
 */
package app.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

/**
 * Shows a date or a time picker, chosen by the "dialog_id" argument.
 */
public class DateTimePickerFragment extends DialogFragment {

	/**
	 * Shared by onCreateDialog and the picker callbacks. The date picker changes only year, month
	 * and day; the time picker changes only hour and minute.
	 */
	Calendar								calendar;
	final DateTimeListener					listener;
	
	public final int dialogType = 3;
	public static String TIME_KEY = "time";
	
	/**
	 * For the system, which recreates a shown picker after a turn or a restart; without a listener
	 * it closes.
	 */
	public DateTimePickerFragment() {
		this(null);
	}

	public DateTimePickerFragment(DateTimeListener listener) {
		this.listener = listener;
		calendar = Calendar.getInstance();
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog ret = null;
		if (listener == null) dismiss();
		Bundle state = new Bundle();
		Bundle args = getArguments();
		// The arguments must be set. A dialog_id of 1 gives a date picker and 2 gives a time
		// picker; any other value leaves ret null.
		int dialogId = args.getInt("dialog_id");		
		// If TIME_KEY is missing, getLong returns 0, so the pickers start at the epoch.
		calendar.setTimeInMillis(args.getLong(TIME_KEY));
		
		switch(dialogId){
		case 1: //day
			DatePickerDialog datePicker = new DatePickerDialog(this.getActivity(), new DatePickerDialog.OnDateSetListener() {
				
				@Override
				public void onDateSet(DatePicker arg0, int y, int m, int d) {
					calendar.set(Calendar.YEAR, y);
					// Both Calendar and DatePicker count months from zero, so m passes through
					// unchanged, for example 0 for January.
					calendar.set(Calendar.MONTH, m);
					calendar.set(Calendar.DAY_OF_MONTH, d);
					listener.onDateTimeSet(calendar.getTime());
				}
			},
					calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			ret = datePicker;
			break;
		case 2: //time
			ret = new TimePickerDialog(this.getActivity(), new TimePickerDialog.OnTimeSetListener() {
							
					@Override
					public void onTimeSet(TimePicker arg0, int h, int m) {
						calendar.set(Calendar.HOUR_OF_DAY, h);
						calendar.set(Calendar.MINUTE, m);
						listener.onDateTimeSet(calendar.getTime());
					}
						},
					calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
					true);			
		}
		
		return ret;
		
	}
 

    /**
     * Called with the full date and time after either picker confirms.
     */
    public interface DateTimeListener {
		void onDateTimeSet(Date time);
	}
	
}
