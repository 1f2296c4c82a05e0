/*
 * Lets the user view and edit track display limits on two tabs, one for their own track (tab 0)
 * and one for others' tracks (tab 1), and sends them to the server. reloadFilter fetches an
 * AutotrackLimits in the background, keeps it as currentFilter with a copy as appliedFilter, and
 * loadFilterIntoViews shows the active tab's values. readViewsIntoFilter writes the widgets back
 * into currentFilter before a tab switch, a save or a back press, so edits on both tabs build up
 * in one object. On back, unsaved changes found by differsFrom lead to a save-or-discard prompt,
 * and saveFilter can then close the screen.
 */
package com.telriria.realtimetracker2.ui.activity;

import app.api.model.GeneralResponse;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.api.model.TrackDisplayConfigResponse;
import app.config.AppConfig;
import app.fragment.DateTimePickerFragment;
import app.tracking.notify.ToastHelper;
import app.util2.AlertDialogUtil;
import app.util2.DateFormats;
import app.util2.TrackerLog;

import com.google.android.material.tabs.TabLayout;
import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.dto.AutotrackLimits;
import com.telriria.trackingservice.service.NetworkService;
import com.telriria.trackingservice.service.TrackingService;

import java.util.Calendar;
import java.util.Date;

public class TrackConfigActivity extends NavigationDrawerActivity {
	
	/**
	 * Tab positions, in the order the tabs are added in onAfterCreate. They are compile-time
	 * constants, so they can serve as case labels in that loop.
	 */
	private final int firstTabIndex = 0;
	private final int secondTabIndex = 1;
	
	/**
	 * Position of the active tab. It starts at 0, which matches startTabSelected starting as true.
	 */
	private int selectedTabIndex;
	
	/**
	 * Time that seek bar progress 0 maps to on the date seek bar. It is set once in onAfterCreate.
	 */
	private long baseTimeMillis;
	
	/**
	 * Millis added per seek bar step. All three are one hour, so the offset seek bars only ever
	 * produce whole hours.
	 */
	private long dateStepMillis = DateUtils.HOUR_IN_MILLIS;
	private long timeOffsetStepMillis = DateUtils.HOUR_IN_MILLIS;
	private long trackOffsetStepMillis = DateUtils.HOUR_IN_MILLIS;
	
	SeekBar startDateSeekBar;
	SeekBar timeOffsetSeekBar;
	SeekBar trackOffsetSeekBar;
	
	Spinner filterSpinner;
	
	View noFilterView = null;
	View absoluteDateView = null;
	View trackOffsetView = null;
	View timeOffsetView = null;
	
	TextView titleText = null;
	TextView filterHint;
	
	EditText trackOffsetHoursField = null;
	EditText trackOffsetMinutesField = null;
	EditText timeOffsetHoursField = null;
	EditText timeOffsetMinutesField = null;
	EditText startDateField = null;
	EditText endDateField = null;
	
	Date selectedDate = null;
	
	CheckBox invertCheckBox = null;
	
	View filterOptionsView;
	
	/**
	 * Filter being edited, holding both tabs' values. It is null until a load succeeds, and again
	 * after a failed load; save, tab switch and back each check for that.
	 */
	AutotrackLimits currentFilter = null;
	/**
	 * Last state known to match the server, used as the baseline for the unsaved-change check on
	 * back. It is a copy after a load and is set to currentFilter itself after a save.
	 */
	protected AutotrackLimits appliedFilter;
	
	/**
	 * Tab whose values are on screen right now. updateTabState uses it to write pending edits into
	 * the tab being left before the new tab's values are shown.
	 */
	boolean startTabSelected = true;
	
	/**
	 * Declaration order matters: the spinner adapter is filled from values() in this order, so
	 * spinner position equals ordinal in both directions.
	 */
	private enum FilterMode{
		Trackoffset(R.string.FilterModeTrackoffset),Timeoffset(R.string.FilterModeTimeoffset),AbsoluteDate(R.string.FilterModeAbsoluteDate),NoFilter(R.string.FilterModeNoFilter);
		
		public int getLabelResource() {
			return labelResource;
		}

		int labelResource;
		
		private FilterMode(int labelResource){
			this.labelResource = labelResource;
		}
	}

	/**
	 * Writes the on-screen tab into currentFilter, then sends the whole filter (both tabs) from a
	 * background thread. With closeAfterSave set, the activity finishes only when the save
	 * succeeds.
	 */
	private void saveFilter(boolean closeAfterSave) {
		
		if(currentFilter==null){
			ToastHelper.showWarning(this,R.string.NoFilter);
			return;
		}
		
		readViewsIntoFilter(startTabSelected);
		
		final ProgressDialog d = ProgressDialog.show(this,"",getString(R.string.LoadingDots));
		
		new AsyncTask<Void, Void, GeneralResponse>(){

			@Override
			protected GeneralResponse doInBackground(Void... params) {
				// Runs off the main thread. appliedFilter is updated here only when the server
				// accepts the filter.
				final GeneralResponse r = NetworkService.getInstance().saveTrackDisplayConfig(currentFilter);
				if(r.isOk()){
					appliedFilter = currentFilter;
				}
				return r;
			}
			
			@Override
		    protected void onPostExecute(GeneralResponse r) {
				
				if(d!=null){
					// Any exception from dismissing the progress dialog is swallowed, so the toast
					// and finish still run.
					try{d.dismiss();}catch(Exception e){}
				}
				int messageResource = r.isOk() ? R.string.Saved : r.getTranslationResource();
				ToastHelper.showToast(TrackConfigActivity.this,messageResource);
		    	
				if(r.isOk() && closeAfterSave) finish();
			}
			
		}.execute();
		
	}
	
	/**
	 * One Date feeds both fields: the start field shows its date part and the end field its time
	 * part. A null date shows the current time with seconds and millis cleared.
	 */
	private void updateDateFields(Date d){
		if(d==null){
			Calendar now = Calendar.getInstance();
			now.set(Calendar.SECOND, 0);
			now.set(Calendar.MILLISECOND, 0);
			d = now.getTime();
		}
		
		startDateField.setText(DateFormats.shortDate.format(d));
		endDateField.setText(DateFormats.shortTime.format(d));
	}

	/**
	 * Shows the active tab's half of currentFilter and expects it to be non-null. Every mode panel
	 * is hidden and every field cleared first, so no value from the other tab or an earlier mode
	 * stays on screen.
	 */
	private void loadFilterIntoViews() {
		
		boolean ownTabSelected = selectedTabIndex==firstTabIndex;
		
		noFilterView.setVisibility(View.GONE);
		absoluteDateView.setVisibility(View.GONE);
		trackOffsetView.setVisibility(View.GONE);
		timeOffsetView.setVisibility(View.GONE);
		
		selectedDate = null;
		
		updateDateFields(null);
		
		trackOffsetHoursField.setText("");
		trackOffsetMinutesField.setText("");
		timeOffsetHoursField.setText("");
		timeOffsetMinutesField.setText("");
		
		filterHint.setText("");
		
		invertCheckBox.setChecked(true);
		
		// -1 marks a limit as unset; the checks below treat any value above -1 as set.
		long maxOffsetEnd=-1;
		long maxOffsetNow=-1;
		long minDate=-1;
		boolean ignoreLimit=true;
		
		if(ownTabSelected){
			maxOffsetEnd = currentFilter.ownMaxOffsetEnd;
			maxOffsetNow = currentFilter.ownMaxOffsetNow;
			minDate = currentFilter.ownMinDate;
			ignoreLimit = currentFilter.ownIgnoreLimitSelfViewing;
			
			filterHint.setText(R.string.FilterHintDisplayOwn);
		}else{
			maxOffsetEnd = currentFilter.friendMaxOffsetEnd;
			maxOffsetNow = currentFilter.friendMaxOffsetNow;
			minDate = currentFilter.friendMinDate;
			ignoreLimit = currentFilter.friendIgnoreLimitOwnTrack;
			
			filterHint.setText(R.string.FilterHintDisplayOthers);
		}		
		
		// Only one mode can be shown, so the first set value wins, in the order track offset, time
		// offset, absolute date. With all three at -1 the mode is NoFilter.
		FilterMode selectedMode = FilterMode.NoFilter;
		
		if(maxOffsetEnd>-1)
			selectedMode = FilterMode.Trackoffset;
		else if(maxOffsetNow>-1)
			selectedMode = FilterMode.Timeoffset;
		else if(minDate>-1)
			selectedMode = FilterMode.AbsoluteDate;
		
		switch(selectedMode){
		case AbsoluteDate:
			absoluteDateView.setVisibility(View.VISIBLE);
			if(minDate>-1){
				selectedDate = new Date(minDate);
			}
			updateDateFields(selectedDate);
			break;
		case NoFilter:
			noFilterView.setVisibility(View.VISIBLE);
			break;
		case Timeoffset:
			
			if(maxOffsetNow>-1){
				// Splits the millis into whole hours and leftover whole minutes; seconds are
				// dropped. For example, 5,400,000 ms gives hours = 1 and minutes = (5,400,000 -
				// 3,600,000) / 60,000 = 30, shown as "01" and "30".
				long hours = maxOffsetNow/DateUtils.HOUR_IN_MILLIS;
				long minutes = (maxOffsetNow - hours * DateUtils.HOUR_IN_MILLIS)/DateUtils.MINUTE_IN_MILLIS;
				
				timeOffsetHoursField.setText(String.format("%1$02d", hours));
				timeOffsetMinutesField.setText(String.format("%1$02d", minutes));
			}
			
			timeOffsetView.setVisibility(View.VISIBLE);
			break;
		case Trackoffset:
			
			if(maxOffsetEnd>-1){
				long hours = maxOffsetEnd/DateUtils.HOUR_IN_MILLIS;
				long minutes = (maxOffsetEnd - hours * DateUtils.HOUR_IN_MILLIS)/DateUtils.MINUTE_IN_MILLIS;
				
				trackOffsetHoursField.setText(String.format("%1$02d", hours));
				trackOffsetMinutesField.setText(String.format("%1$02d", minutes));
			}
			
			trackOffsetView.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		
		}
		
		// The checkbox shows the inverse of the ignore flag, and readViewsIntoFilter inverts it
		// back.
		invertCheckBox.setChecked(!ignoreLimit);
		
		int selectedModeIndex = 0;
		
		// Finds the ordinal of selectedMode so the spinner shows the same mode as the visible
		// panel.
		for(int i=0;i<FilterMode.values().length;i++){
			if(FilterMode.values()[i]==selectedMode){
				selectedModeIndex = i;
			}
		}
		
		filterSpinner.setSelection(selectedModeIndex);
	}

	/**
	 * Builds the three limits from the widgets for the chosen spinner mode and stores them on the
	 * given tab. The modes not chosen stay -1, so switching mode clears the other limits.
	 */
	private void readViewsIntoFilter(boolean ownTabSelected) {
		
		FilterMode selectedMode = FilterMode.values()[filterSpinner.getSelectedItemPosition()];
		
		long maxOffsetEnd=-1;
		long maxOffsetNow=-1;
		long minDate=-1;
		switch(selectedMode){
		case AbsoluteDate:
			// If no date was picked in this mode, minDate stays -1 and the tab ends up with no
			// limit.
			if(selectedDate!=null){
				minDate = selectedDate.getTime();
			}
			break;
		case NoFilter:
			break;
		case Timeoffset:				
			// A limit is set only if at least one of the two fields has text; a blank field counts
			// as 0. Text that is not a whole number makes Long.parseLong throw
			// NumberFormatException.
			if(timeOffsetHoursField.getText().toString().trim().length()>0 || timeOffsetMinutesField.getText().toString().trim().length()>0){
				
				long hours = timeOffsetHoursField.getText().toString().trim().length()>0 ? Long.parseLong(timeOffsetHoursField.getText().toString().trim()) : 0;
				long minutes = timeOffsetMinutesField.getText().toString().trim().length()>0 ? Long.parseLong(timeOffsetMinutesField.getText().toString().trim()) : 0;
				
				// Total minutes times millis per minute. For example, hours 2 and minutes 15 give
				// (120 + 15) * 60,000 = 8,100,000 ms. The minutes field is not capped, so 0 h 90
				// min gives the same as 1 h 30 min.
				maxOffsetNow = (hours * 60 + minutes) * DateUtils.MINUTE_IN_MILLIS;
			}
			break;
		case Trackoffset:
			
			if(trackOffsetHoursField.getText().toString().trim().length()>0 || trackOffsetMinutesField.getText().toString().trim().length()>0){
				
				long hours =  trackOffsetHoursField.getText().toString().trim().length()>0 ? Long.parseLong(trackOffsetHoursField.getText().toString().trim()) : 0;
				long minutes =  trackOffsetMinutesField.getText().toString().trim().length()>0  ? Long.parseLong(trackOffsetMinutesField.getText().toString().trim())  : 0;
				
				maxOffsetEnd = (hours * 60 + minutes) * DateUtils.MINUTE_IN_MILLIS;
			}
			break;
		}
		
		// Only the given tab's fields change; the other tab's values in currentFilter are left as
		// they were.
		if(ownTabSelected){
			currentFilter.ownMaxOffsetEnd=maxOffsetEnd;
			currentFilter.ownMaxOffsetNow=maxOffsetNow;
			currentFilter.ownMinDate=minDate;
			currentFilter.ownIgnoreLimitSelfViewing=!invertCheckBox.isChecked();
		}else{
			currentFilter.friendMaxOffsetEnd=maxOffsetEnd;
			currentFilter.friendMaxOffsetNow=maxOffsetNow;
			currentFilter.friendMinDate=minDate;
			currentFilter.friendIgnoreLimitOwnTrack=!invertCheckBox.isChecked();
		}
		
	}

	/**
	 * Hides all four mode panels so the spinner listener can then show just one.
	 */
	private void hideFilterViews() {
		noFilterView.setVisibility(View.GONE);
		absoluteDateView.setVisibility(View.GONE);
		timeOffsetView.setVisibility(View.GONE);
		trackOffsetView.setVisibility(View.GONE);
		
	}

	@Override
	public void onTabChanged(TabLayout.Tab tab) {
		super.onTabChanged(tab);
		selectedTabIndex=tab.getPosition();
		updateTabState();
	}

	/**
	 * Switches the title, then saves the edits of the tab being left (startTabSelected still names
	 * it) before loading the new tab. Loading first would drop those edits, and reading after
	 * updating startTabSelected would write them into the wrong tab.
	 */
	private void updateTabState() {
		boolean ownTabSelected = selectedTabIndex==firstTabIndex;
		
		if(ownTabSelected){
			titleText.setText(R.string.FilterTrackerSettings);
		}else{
			titleText.setText(R.string.FilterSettings);
		}
		
		if(currentFilter!=null){
			readViewsIntoFilter(startTabSelected);
		}
		
		startTabSelected = ownTabSelected;
		
		if(currentFilter!=null){
			loadFilterIntoViews();
		}
	}

	@Override
	public boolean buildOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.trackfilter, menu);
		
		MenuItem howToItem = menu.findItem(R.id.menuitem_help_howto_trackfilter);
		// The help item stays visible only when AppConfig has video info for this key; the same
		// key is passed to openSendUrl when the item is chosen.
		if(AppConfig.getVideoInfo("tracklengthlimit")==null){
			howToItem.setVisible(false);
		}
		
		return true;
	}

	/**
	 * Without a running tracking service, an info dialog closes the screen and none of the views
	 * are set up. onBackIntercepted detects that case by filterSpinner being null.
	 */
	@Override
	public void onAfterCreate(Bundle savedInstanceState) {
		
		if(!TrackingService.isRunning){
			
			AlertDialogUtil.showInfoDialog(TrackConfigActivity.this,getString(R.string.FilterWrongAppModeTitle),getString(R.string.FilterWrongAppModeText),new AlertDialogUtil.ActionCallback(){

				@Override
				public void onAction() {
					finish();					
				}					
			});
			return;
		}
		
		setContentView(R.layout.activity_trackconfig);
		
		titleText = (TextView)findViewById(R.id.textViewTitleTrackConfigTop);
		
		titleText.setText(R.string.FilterTrackerSettings);		
		
		Calendar now = Calendar.getInstance();
		// Rounds down to the current full hour, so seek bar steps land on whole hours.
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		
		// Date seek bar starts 1900 steps before the current full hour
		baseTimeMillis = now.getTimeInMillis() - dateStepMillis * 1900;
		
		noFilterView = findViewById(R.id.noFilterView);
		absoluteDateView = findViewById(R.id.absoluteDateView);
		timeOffsetView = findViewById(R.id.timeOffsetView);
		trackOffsetView = findViewById(R.id.trackOffsetView);
		
		startDateField = (EditText)findViewById(R.id.FilterStartDateField);
    	endDateField = (EditText)findViewById(R.id.FilterEndDateField);
    	
    	// The date fields cannot be typed into; a click opens the picker instead.
    	startDateField.setFocusable(false);
    	endDateField.setFocusable(false);
		
		startDateSeekBar = (SeekBar)findViewById(R.id.FilterDateSeekBar);
		startDateSeekBar.setMax(2000);
		
		startDateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean arg2) {
				selectedDate = new Date(baseTimeMillis + dateStepMillis * progress);
				updateDateFields(selectedDate);					
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {				
			}

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {				
			}
			
		});
		
		timeOffsetSeekBar = (SeekBar)findViewById(R.id.FilterTimeOffsetSeekBar);
		// 192 one-hour steps allow offsets from 0 to 192 hours. Each step is a whole hour, so the
		// minutes field always shows "00"; for example, progress 5 gives "05" and "00".
		timeOffsetSeekBar.setMax(192);
		
		timeOffsetSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean arg2) {
				
				long totalOffsetMillis = timeOffsetStepMillis * progress;
				long hourOffsetMillis = totalOffsetMillis/DateUtils.HOUR_IN_MILLIS;
				
				long minuteOffsetMillis = (totalOffsetMillis - hourOffsetMillis * DateUtils.HOUR_IN_MILLIS) / DateUtils.MINUTE_IN_MILLIS;
				
				timeOffsetHoursField.setText(String.format("%1$02d", hourOffsetMillis));
				timeOffsetMinutesField.setText(String.format("%1$02d", minuteOffsetMillis));
				
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {				
			}

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {				
			}
			
		});
		
		trackOffsetSeekBar = (SeekBar)findViewById(R.id.FilterTrackOffsetSeekBar);
		trackOffsetSeekBar.setMax(192);
		
		trackOffsetSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean arg2) {
				
				long totalOffsetMillis = trackOffsetStepMillis * progress;
				long hourOffsetMillis = totalOffsetMillis/DateUtils.HOUR_IN_MILLIS;
				
				long minuteOffsetMillis = (totalOffsetMillis - hourOffsetMillis * DateUtils.HOUR_IN_MILLIS) / DateUtils.MINUTE_IN_MILLIS;
				
				trackOffsetHoursField.setText(String.format("%1$02d", hourOffsetMillis));
				trackOffsetMinutesField.setText(String.format("%1$02d", minuteOffsetMillis));
				
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {				
			}

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {				
			}
			
		});
		
		// These fields are looked up after the seek bar listeners that write to them are created.
		// This is fine because those listeners run only on later user interaction.
		trackOffsetHoursField = (EditText)findViewById(R.id.FilterTrackOffsetHoursField);
		trackOffsetMinutesField = (EditText)findViewById(R.id.FilterTrackOffsetMinutesField);
		timeOffsetHoursField = (EditText)findViewById(R.id.FilterTimeOffsetHoursField);
		timeOffsetMinutesField = (EditText)findViewById(R.id.FilterTimeOffsetMinutesField);
		
		// Shared by both date fields: whichever field opened the picker, the chosen instant
		// replaces the whole selectedDate, and both fields are refreshed from it.
		final DateTimePickerFragment.DateTimeListener dateListener = new DateTimePickerFragment.DateTimeListener(){

			@Override
			public void onDateTimeSet(Date date) {
				Calendar c = Calendar.getInstance();
				c.setTime(date);						
				
				selectedDate = date;
				
				updateDateFields(date);
			}
			
		};
		
		startDateField.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				
				DateTimePickerFragment dateTimePicker = new DateTimePickerFragment(dateListener);				

            	Bundle b = new Bundle();
            	
            	b.putInt("dialog_id",1);
            	
				// The picker opens at selectedDate if one exists, otherwise at the current time
				// with seconds and millis cleared.
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				if(selectedDate!=null) cal.setTime(selectedDate);			 
					
				b.putLong(DateTimePickerFragment.TIME_KEY,cal.getTimeInMillis());
				
				dateTimePicker.setArguments(b);
				dateTimePicker.show(getSupportFragmentManager(), "dialog");
			}
			
		});
		
		endDateField.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				
				DateTimePickerFragment dateTimePicker = new DateTimePickerFragment(dateListener);			
            	Bundle b = new Bundle();
            	
            	b.putInt("dialog_id",2);
            	
				// Unlike the start field, the current-time default here keeps its seconds and
				// millis.
				Calendar cal = Calendar.getInstance();
				if(selectedDate!=null) cal.setTime(selectedDate);			 
					
				b.putLong(DateTimePickerFragment.TIME_KEY,cal.getTimeInMillis());
				
				dateTimePicker.setArguments(b);
				dateTimePicker.show(getSupportFragmentManager(), "dialog");
			}
			
		});
		
		filterSpinner = (Spinner)findViewById(R.id.FilterSpinner);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
		        R.layout.spinner_item);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		
		for(FilterMode fm : FilterMode.values()){
			adapter.add(getString(fm.getLabelResource()));
		}
		
		filterSpinner.setAdapter(adapter);
		
		filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1, int pos,
					long id) {
				
				hideFilterViews();
				
				FilterMode fm = FilterMode.values()[pos];
				
				// Options are shown for every mode except NoFilter, which hides them and shows its
				// own panel instead.
				filterOptionsView.setVisibility(View.VISIBLE);
				
				switch(fm){
				case AbsoluteDate:
					absoluteDateView.setVisibility(View.VISIBLE);
					break;
				case NoFilter:
					filterOptionsView.setVisibility(View.GONE);
					noFilterView.setVisibility(View.VISIBLE);
					break;
				case Timeoffset:
					timeOffsetView.setVisibility(View.VISIBLE);
					break;
				case Trackoffset:
					trackOffsetView.setVisibility(View.VISIBLE);
					break;			
				
				}				

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {				
			}
			
		});
		
		invertCheckBox = (CheckBox)findViewById(R.id.FilterInvertCheckBox);
		
		filterHint = (TextView)findViewById(R.id.FilterHint);
		filterOptionsView = findViewById(R.id.filterOptionsView);
		
		// Adds the own-track tab at position 0 and the others tab at position 1, matching
		// firstTabIndex and secondTabIndex.
		for (int i = 0; i < 2; i++) {
			
			switch (i) {
			case firstTabIndex:
				addTabFromResource(R.string.FilterTabSelfViewing);
				break;
			case secondTabIndex:
				addTabFromResource(R.string.FilterTabOthersViewing);
				break;
			}
			
		}
		
		setRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){

			@Override
			public void onRefresh() {
				
				reloadFilter();
			}
			
		});
			
		// Initial load. The tabs and listeners are already in place, so a successful result can be
		// shown at once.
		reloadFilter();
	}

	
	/**
	 * Fetches the filter in the background while a progress dialog and the refresh indicator are
	 * shown. It does nothing but show a toast if the tracking service is not running.
	 */
	public void reloadFilter() {
		
		if(!TrackingService.isRunning){
			ToastHelper.showToast(this,R.string.FilterWrongAppModeText);
			return;
		}		

		final ProgressDialog d = ProgressDialog.show(this,"",getString(R.string.LoadingDots));
		onRefreshStarted(getString(R.string.LoadingDots));
		
		new AsyncTask<Void, Void, TrackDisplayConfigResponse>(){

			@Override
			protected TrackDisplayConfigResponse doInBackground(Void... params) {
				
				return NetworkService.getInstance().loadTrackDisplayConfig();
			}
			
			@Override
		    protected void onPostExecute(TrackDisplayConfigResponse r) {
				
				hideRefresh();
				
				if(d!=null){
					try{d.dismiss();}catch(Exception e){}
				}
				
				AutotrackLimits trackLimit = r.isOk() ? r.trackDisplayConfig : null;
				
				// Inputs are disabled whenever no filter was loaded, so nothing can be edited
				// without a currentFilter to write into.
				boolean enabled = trackLimit!=null;
				
				filterSpinner.setEnabled(enabled);
				trackOffsetHoursField.setEnabled(enabled);
				trackOffsetMinutesField.setEnabled(enabled);
				timeOffsetHoursField.setEnabled(enabled);
				timeOffsetMinutesField.setEnabled(enabled);
				startDateField.setEnabled(enabled);
		    	endDateField.setEnabled(enabled);
		    	absoluteDateView.setEnabled(enabled);
		    	noFilterView.setEnabled(enabled);
		    	timeOffsetView.setEnabled(enabled);
		    	trackOffsetView.setEnabled(enabled);
		    	invertCheckBox.setEnabled(enabled);
				
		    	if(!r.isOk()){
		    		// On failure both filters are cleared: save then shows a warning, and back
		    		// does not prompt.
		    		appliedFilter=null;
		    		currentFilter=null;
		    		ToastHelper.showToast(TrackConfigActivity.this,r.getTranslationResource());
		    	}else{
		    		currentFilter = trackLimit;
		    		// The copy gives differsFrom a separate baseline, so edits to currentFilter
		    		// count as unsaved changes.
		    		appliedFilter = trackLimit.copy();
		    		loadFilterIntoViews();
		    	}
		
		
			}
			
		}.execute();
		
	}


	@Override
	public boolean onExtraOptionsItemSelected(MenuItem item) {
		
		switch(item.getItemId()){
		
			case R.id.menuitem_refresh_trackconfig:
				reloadFilter();
				break;
			case R.id.menuitem_accept_trackconfig:
				saveFilter(false);
				break;
				
			case R.id.menuitem_help_howto_trackfilter:
				MainActivity.openSendUrl(this,"tracklengthlimit");
				break;
		}
		
		// Returns false for every item, including the ones handled here.
		return false;
	}


	/**
	 * Returns true to take over back navigation only when there are unsaved changes. The prompt
	 * then either saves and closes (closing only if the save succeeds) or closes without saving.
	 */
	@Override
	protected boolean onBackIntercepted() {
		
		if(filterSpinner==null){
			return false;
		}
		
		try{
			
			boolean ownTabSelected = selectedTabIndex==firstTabIndex;
			
			if(currentFilter!=null){
				// Saves the visible tab's pending edits first, so changes made on this tab count
				// as unsaved.
				readViewsIntoFilter(ownTabSelected);
			}
			
			if(currentFilter!=null && appliedFilter!=null && currentFilter.differsFrom(appliedFilter)){
				AlertDialogUtil.showConfirmationDialog(this,getString(R.string.SaveQuestionTitle), getString(R.string.SaveQuestionText), new AlertDialogUtil.ConfirmationCallback(){

					@Override
					public void onConfirmationResult(AlertDialogUtil.ConfirmationResult cr) {
						try {
							
							if(cr==AlertDialogUtil.ConfirmationResult.YES){
								saveFilter(true);
							}else{								
								finish();
							}
							
						} catch (Exception e) {
							TrackerLog.logException("Exception in TrackConfigActivity.onBackPressed", e);
						}
					}
					
				});
				return true;
			}
		}catch(Exception e){
			// Any exception from reading the views or showing the dialog is logged, and false is
			// returned so the normal back handling runs.
			TrackerLog.logException("Exception in TrackConfig.onBackPressed", e);
		}
		
		return false;
	}

	
	
}
