/*
 * Shows a dialog for choosing a user and a from/to date-time range, then loads that user's track
 * report for the range. The user list puts the logged-in user first and appends every profile from
 * TrackMapManager. The date and time fields are read-only and open a DateTimePickerFragment whose
 * listener stores the chosen Date and refreshes both fields for that end of the range. The
 * generate button queries TrackMapManager in an AsyncTask while a progress dialog is shown. Errors
 * and empty results are reported as messages, and a successful entry goes to the registered
 * OnReportLoadedListener.
 */
package app.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import app.api.model.MaxIntervalResponse;
import app.config.AppConfig;
import app.map.TrackMapManager;
import app.tracking.notify.ToastHelper;
import app.util2.AlertDialogUtil;
import app.util2.DateFormats;
import app.util2.TrackerLog;

import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.dto.UserEntry;
import com.telriria.trackingservice.dto.UserProfile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReportFragment extends DialogFragment {

    Spinner userSpinner;
    EditText fromDateEdit = null;
    EditText fromTimeEdit = null;
    /**
     * Start of the range; set by newInstance or a picker and read by the background query when it
     * runs.
     */
    Date fromDate = null;

    EditText toDateEdit = null;
    EditText toTimeEdit = null;
    Date toDate = null;
    /**
     * Defaults to true when the fragment is built without newInstance, and is passed unchanged to
     * queryTrack.
     */
    boolean includeDeleted = true;

    /**
     * The values are kept in plain fields rather than arguments, so a fragment recreated by the
     * system through its no-argument constructor starts without them and falls back to the current
     * day.
     */
    public static ReportFragment newInstance(Date start, Date end,boolean includeDeleted) {

        ReportFragment f = new ReportFragment();
        f.fromDate = start;
        f.toDate = end;
        f.includeDeleted = includeDeleted;
        return f;

    }

    /**
     * Stores the picked instant and shows it in both from fields; onCreateView also calls it to
     * fill the initial range.
     */
    final DateTimePickerFragment.DateTimeListener fromPickerListener = new DateTimePickerFragment.DateTimeListener() {
        @Override
        public void onDateTimeSet(Date date) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            fromDate = date;
            fromDateEdit.setText(DateFormats.shortDate.format(date));
            fromTimeEdit.setText(DateFormats.shortTime.format(fromDate));
        }
    };
    /**
     * Same as the from listener, for the end of the range.
     */
    final DateTimePickerFragment.DateTimeListener toPickerListener = new DateTimePickerFragment.DateTimeListener() {
        @Override
        public void onDateTimeSet(Date date) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            toDate = date;
            toDateEdit.setText(DateFormats.shortDate.format(date));
            toTimeEdit.setText(DateFormats.shortTime.format(toDate));
        }
    };


    /**
     * toString supplies the text the ArrayAdapter shows in each spinner row.
     */
    public static class UserItem {
        public long userId;
        public String displayName;

        @Override
        public String toString() {
            return displayName;
        }
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.new_report_layout, container, false);

        userSpinner = (Spinner) view.findViewById(R.id.userSpinner);

        // Starts empty; the users are added below and the adapter is then set on the spinner.
        ArrayAdapter<UserItem> adapter = new ArrayAdapter<UserItem>(getActivity(),
                R.layout.user_spinner_item);
        adapter.setDropDownViewResource(
                R.layout.user_spinner_dropdown_item);

        // the own user comes first, followed by all tracked users
        List<UserItem> users = new ArrayList<UserItem>();
        UserItem myUser = new UserItem();
        myUser.userId = AppConfig.getUserId();
        myUser.displayName = AppConfig.getUsername();
        users.add(myUser);
        List<UserProfile> traceUsers = TrackMapManager.getInstance().getAllTracks();
        if (traceUsers != null) {
            for (UserProfile profile : traceUsers) {
                UserItem item = new UserItem();
                item.userId = profile.id;
                // Each tracked profile is listed by its status field.
                item.displayName = profile.status;
                users.add(item);
            }
        }
        for (UserItem ui : users)
            adapter.add(ui);
        userSpinner.setAdapter(adapter);
        adapter.notifyDataSetChanged();


        fromDateEdit = (EditText) view.findViewById(R.id.fromDateEdit);
        fromTimeEdit = (EditText) view.findViewById(R.id.fromTimeEdit);
        toDateEdit = (EditText) view.findViewById(R.id.toDateEdit);
        toTimeEdit = (EditText) view.findViewById(R.id.toTimeEdit);

        // Not focusable, so a tap opens a picker instead of the keyboard.
        fromDateEdit.setFocusable(false);
        fromTimeEdit.setFocusable(false);
        toDateEdit.setFocusable(false);
        toTimeEdit.setFocusable(false);


        fromDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Date and time fields share one listener per end, so picking through either field
                // replaces the whole fromDate.
                DateTimePickerFragment picker = new DateTimePickerFragment(fromPickerListener);

                Bundle args = new Bundle();
                // Date fields pass dialog_id 1 and time fields 2 in the picker's arguments.
                args.putInt("dialog_id", 1);
                Calendar cal = Calendar.getInstance();
                // The picker opens at the current from value, or at the present moment when none
                // is set.
                if (fromDate != null) {
                    cal.setTime(fromDate);
                }

                args.putLong(DateTimePickerFragment.TIME_KEY, cal.getTimeInMillis());
                picker.setArguments(args);


                picker.show(getParentFragmentManager(), "dialog");
            }
        });
        fromTimeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DateTimePickerFragment picker = new DateTimePickerFragment(fromPickerListener);

                Bundle args = new Bundle();
                args.putInt("dialog_id", 2);

                Calendar cal = Calendar.getInstance();
                if (fromDate != null) {
                    cal.setTime(fromDate);
                }

                args.putLong(DateTimePickerFragment.TIME_KEY, cal.getTimeInMillis());
                picker.setArguments(args);


                picker.show(getParentFragmentManager(), "dialog");
            }
        });

        toDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DateTimePickerFragment picker = new DateTimePickerFragment(toPickerListener);

                Bundle args = new Bundle();
                args.putInt("dialog_id", 1);

                Calendar cal = Calendar.getInstance();
                if (toDate != null) {
                    cal.setTime(toDate);
                }

                args.putLong(DateTimePickerFragment.TIME_KEY, cal.getTimeInMillis());
                picker.setArguments(args);


                picker.show(getParentFragmentManager(), "dialog");
            }
        });
        toTimeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DateTimePickerFragment picker = new DateTimePickerFragment(toPickerListener);

                Bundle args = new Bundle();
                args.putInt("dialog_id", 2);

                Calendar cal = Calendar.getInstance();
                if (toDate != null) {
                    cal.setTime(toDate);
                }

                args.putLong(DateTimePickerFragment.TIME_KEY, cal.getTimeInMillis());
                picker.setArguments(args);


                picker.show(getParentFragmentManager(), "dialog");
            }
        });

        generateButton = (Button) view.findViewById(R.id.generateReportButton);
        generateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the includeDeleted field as it stands at click time.
                generateReport(generateButton,includeDeleted);

            }
        });
        // getDialog is null when the fragment is embedded rather than shown as a dialog, so the
        // title is only set for dialogs.
        if(getDialog()!=null){
            getDialog().setTitle(getActivity().getString(R.string.title_report_dialog));
        }

        // without a given range the whole current day is used
        if (fromDate != null && toDate != null) {
            // Both ends must be given; if only one is set, the current-day default replaces both.
            fromPickerListener.onDateTimeSet(fromDate);
            toPickerListener.onDateTimeSet(toDate);
        } else {
            // With the time cleared, from is today at 00:00:00.000; adding one day and subtracting
            // 1 ms gives 23:59:59.999 of the same day for to.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            fromPickerListener.onDateTimeSet(cal.getTime());
            cal.add(Calendar.DATE, 1);
            cal.add(Calendar.MILLISECOND,-1);
            toPickerListener.onDateTimeSet(cal.getTime());
        }
        return view;
    }



    private Button generateButton;

    public interface OnReportLoadedListener {
        public void onReportLoaded(UserEntry entry);
    }

    /**
     * Optional; without it a successful report is fetched and then dropped.
     */
    private OnReportLoadedListener loadListener;

    public void setLoadListener(OnReportLoadedListener listener) {
        this.loadListener = listener;
    }

    /**
     * curview only supplies a Context for messages; the selected user is fixed at click time,
     * while fromDate and toDate are read when the background query runs.
     */
    private void generateReport(final View curview,final boolean includeDeleted) {
        try {
            final UserItem selectedUser = (UserItem) userSpinner.getSelectedItem();

            // Shown before the task starts and dismissed first thing in showResult, where any
            // dismissal error is ignored.
            final ProgressDialog fbProgressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.loading));


            new AsyncTask<Void, Void, MaxIntervalResponse>() {
                // Runs on the background thread through doInBackground.
                protected MaxIntervalResponse loadReport(Void... params) {

                    return TrackMapManager.getInstance().queryTrack(selectedUser.userId, fromDate, toDate,includeDeleted);
                }

                ;

                // Runs on the main thread through onPostExecute.
                protected void showResult(MaxIntervalResponse entry) {
                    try {
                        Dialog dlg = fbProgressDialog;
                        if (dlg != null) {
                            try {
                                dlg.dismiss();
                            } catch (Exception ex) {

                            }
                        }
                        if (!entry.isOk()) {
                            // Missing permission gets a message naming the selected user; other
                            // failures show the response's own translated text.
                            if ("missing_user_permission".equals(entry.resultCode)) {
                                ToastHelper.showMessage(curview.getContext(), getString(R.string.alertNoUserPermissionTemplate, selectedUser.displayName));
                            } else {
                                String errorInfo = entry.getTranslationString();
                                ToastHelper.showMessage(curview.getContext(), errorInfo);
                            }

                        } else if (entry.info.getPreferences().size() == 0) {
                            // An ok response whose info has no preferences counts as no track for
                            // the user in this range.
                            AlertDialogUtil.showInfoDialog(getActivity(), getString(R.string.alertNoTrack), getString(R.string.alert_no_track_user, selectedUser.displayName), null);
                        } else {
                            // Above 5000 days only a warning is shown; the report is still passed
                            // to the listener.
                            if (entry.intervalDays> 5000)
                                ToastHelper.showMessageResource(curview.getContext(), R.string.track_interval_max_value_exceeded);
                            if (loadListener != null)
                                loadListener.onReportLoaded(entry.info);
                        }
                    } catch (Exception ex) {
                        // Any exception while presenting the result is logged, and no message is
                        // shown.
                        TrackerLog.logException("Exception2", ex);
                    }
                }

                @Override
                protected MaxIntervalResponse doInBackground(Void... params) {
                    return loadReport(params);
                }

                @Override
                protected void onPostExecute(MaxIntervalResponse entry) {
                    showResult(entry);
                }
            }.execute();
        } catch (Exception e) {
            // Failures before the task starts, such as reading the spinner or showing the progress
            // dialog, are only logged.
            TrackerLog.logException("Exception", e);
        }
    }
}
