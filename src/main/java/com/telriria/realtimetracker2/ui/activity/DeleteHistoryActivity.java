/*
 * A screen for choosing a history range to delete, either by a preset chip or a custom from/to
 * range. Dates come from a date picker and times are typed into text fields. fromDate and toDate
 * are the shared state: the picker callback and parseTimeInput write them, and
 * updateDeleteButtonState reads them to enable the delete button and show the range error. A time
 * can only be applied after a date has been chosen for the same side. Listener wrappers carry an
 * index and this activity, and the index selects the event handled.
 */
package com.telriria.realtimetracker2.ui.activity;

import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.telriria.realtimetracker2.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import unnamed.BaseActivity;
import unnamed.ChipCheckedListener;
import unnamed.ClickListener;
import unnamed.DateFormats;
import unnamed.DatePickerCallback;
import unnamed.ErrorLogger;
import unnamed.FocusListener;
import unnamed.ScreenIds;
import unnamed.StringIndex;
import unnamed.TextWatcherAdapter;
import unnamed.UrlBuilder;

/**
 * Lets the user pick a preset or a custom from/to date and time range of
 * history to delete.
 */
public final class DeleteHistoryActivity extends BaseActivity {

    public static final int defaultIndex = 0;

    public ChipGroup chipGroup;
    public ViewGroup dateRangeContainer;
    public TextInputEditText fromDateInput, fromTimeInput;
    public TextInputEditText toDateInput, toTimeInput;
    public TextInputLayout fromTimeLayout, toTimeLayout;
    public TextView dateErrorView;
    public MaterialButton deletePeriodButton;

    /**
     * Both are null until a date is chosen. parseTimeInput later replaces only their time-of-day
     * fields.
     */
    public Date fromDate, toDate;

    public CoordinatorLayout rootLayout;

    @Override
    public int getScreenId() {
        return ScreenIds.DELETE_HISTORY;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_history);

        rootLayout = findViewById(R.id.coordinator);
        chipGroup = findViewById(R.id.chip_group_preset);
        dateRangeContainer = findViewById(R.id.date_range_container);
        fromDateInput = findViewById(R.id.tb_from_date);
        fromTimeInput = findViewById(R.id.tb_from_time);
        fromTimeLayout = findViewById(R.id.til_from_time);
        toDateInput = findViewById(R.id.tb_to_date);
        toTimeInput = findViewById(R.id.tb_to_time);
        toTimeLayout = findViewById(R.id.til_to_time);
        dateErrorView = findViewById(R.id.tv_date_error);
        deletePeriodButton = findViewById(R.id.btn_delete_period);
        chipGroup.setOnCheckedStateChangeListener(new ChipCheckedListener(8, this));

        // Indexes 0 and 1 are the from and to date fields, and 2 and 3 are the from and to time
        // end icons. Index 4 is used for the delete button.
        fromDateInput.setOnClickListener(new ClickListener(this, 0));
        toDateInput.setOnClickListener(new ClickListener(this, 1));
        fromTimeLayout.setEndIconOnClickListener(new ClickListener(this, 2));
        toTimeLayout.setEndIconOnClickListener(new ClickListener(this, 3));

        // Each time field gets both a focus listener and a text watcher, with index 0 for the from
        // side and 1 for the to side.
        fromTimeInput.setOnFocusChangeListener(new FocusListener(this, 0));
        toTimeInput.setOnFocusChangeListener(new FocusListener(this, 1));
        fromTimeInput.addTextChangedListener(new TextWatcherAdapter(this, 0));
        toTimeInput.addTextChangedListener(new TextWatcherAdapter(this, 1));

        deletePeriodButton.setOnClickListener(new ClickListener(this, 4));
    }

    /**
     * The picker opens on the side's current date, or on now when none is set. The year argument
     * is passed through unchanged, and DatePickerCallback receives isFrom and this activity.
     */
    public void showDatePicker(int year, boolean isFrom) {
        Date initial = isFrom ? fromDate : toDate;
        Calendar cal = Calendar.getInstance();
        if (initial != null) cal.setTime(initial);
        ErrorLogger.showDatePicker(getFragmentRegistry(), year, cal.getTimeInMillis(), new DatePickerCallback(isFrom, this));
    }

    // Combines the typed time with the already chosen date of the same side
    public void parseTimeInput(TextInputEditText tb, TextInputLayout til, boolean isFrom) {
        final Editable ut = tb.getText();
        // raw is null when the field has no Editable, and leading and trailing whitespace is
        // trimmed.
        String raw = ut != null ? StringIndex.trim(ut.toString()).toString() : null;
        // Empty input returns without touching the error, so a previous error message stays
        // visible.
        if (raw == null || raw.length() == 0) {
            return;
        }

        Date datePart = isFrom ? fromDate : toDate;
        // A time typed before its date is rejected with an error, and fromDate or toDate stays
        // null.
        if (datePart == null) {
            til.setError(getString(R.string.delete_history_time_error_no_date));
            return;
        }

        try {
            DateFormat tf = DateFormats.timeFormat;
            // DateFormat.parse throws on text it cannot read from the start, and that exception
            // reaches the catch below. It may also ignore trailing text after a valid time.
            Date t = tf.parse(raw);
            if (t == null) {
                til.setError(getString(R.string.delete_history_time_parse_error));
                return;
            }

            Calendar timePart = Calendar.getInstance();
            timePart.setTime(t);

            // The time of day is copied onto the chosen day. For example, a parsed 14:30 on a date
            // at 00:00 gives the same day at 14:30:00.000.
            Calendar combined = Calendar.getInstance();
            combined.setTime(datePart);
            combined.set(Calendar.HOUR_OF_DAY, timePart.get(Calendar.HOUR_OF_DAY));
            combined.set(Calendar.MINUTE, timePart.get(Calendar.MINUTE));
            combined.set(Calendar.SECOND, timePart.get(Calendar.SECOND));
            // Zeroing milliseconds means two entries of the same time compare equal, so a from
            // equal to the to is allowed.
            combined.set(Calendar.MILLISECOND, 0);

            Date result = combined.getTime();
            if (isFrom) {
                fromDate = result;
            } else {
                toDate = result;
            }
            // Rewrites the field in the canonical format. This setText also triggers the text
            // watchers added in onCreate.
            tb.setText(tf.format(result));
            til.setError(null);
            updateDeleteButtonState();
        } catch (Exception e) {
            til.setError(getString(R.string.delete_history_time_parse_error));
        }
    }

    /**
     * With no chip checked, the button is disabled. Any preset chip enables it. The custom chip
     * requires both dates to be set and from not after to.
     */
    public void updateDeleteButtonState() {
        int checkedId = chipGroup.getCheckedChipId();
        boolean enabled = false;
        if (checkedId != ChipGroup.NO_ID) {
            enabled = true;
            if (checkedId == R.id.chip_custom) {
                enabled = fromDate != null && toDate != null && !fromDate.after(toDate);
                // The error shows only when both dates exist and from is after to. If either date
                // is null, the error is hidden but the button stays disabled.
                dateErrorView.setVisibility(fromDate != null && toDate != null && fromDate.after(toDate) ? View.VISIBLE : View.GONE);
            }
        }
        deletePeriodButton.setEnabled(enabled);
    }

    /**
     * The date and time are joined with a single space, using the same shared formats as the input
     * fields.
     */
    public static String formatDateTime(Date date) {
        return UrlBuilder.join(DateFormats.dateFormat.format(date), " ", DateFormats.timeFormat.format(date));
    }
}
