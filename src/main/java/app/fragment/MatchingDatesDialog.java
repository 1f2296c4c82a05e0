/*
 * Shows a coordinate summary and a list of dates, and reports the user's choice through a
 * DateSelectionListener. newInstance packs the latitude, longitude and a copy of the dates into
 * the arguments; onCreateView reads them back and fills a DateListAdapter. Clicking a date
 * dismisses the dialog and passes that date, while any other dismissal passes null, with
 * dismissPending telling the two apart.
 */
package app.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import adapter.DateListAdapter;
import app.map.GeoPoint2;
import app.util2.DateFormats;
import app.util2.TrackerLog;

import com.telriria.realtimetracker2.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MatchingDatesDialog extends DialogFragment {
    /**
     * Stays true unless a date was clicked; onDismiss uses it to report null only for dismissals
     * without a selection.
     */
    private boolean dismissPending = true;

    public interface DateSelectionListener {
        void onDateSelected(Date date);
    }
    ListView dateList;
    DateListAdapter dateAdapter;
    TextView summaryView;
    private List dates;
    private DateSelectionListener dateListener;

    /**
     * A null dateStats stores no coordinates, so the summary shows them read back as 0.0; dates
     * are copied into an ArrayList so the Bundle can hold them as Serializable.
     */
    public static MatchingDatesDialog newInstance(GeoPoint2 dateStats, List dates) {
        MatchingDatesDialog dlg = new MatchingDatesDialog();
        Bundle args = new Bundle();
        if (dateStats != null) {
            args.putDouble("latitude", dateStats.latitude);
            args.putDouble("longitude", dateStats.longitude);
        }
        if (dates != null)
            args.putSerializable("dates", new ArrayList(dates));
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        final View v = inflater.inflate(R.layout.date_matches, container, false);

        summaryView = (TextView)v.findViewById(R.id.summary);
        NumberFormat decimalFormat = DateFormats.decimalFormat;
        Bundle args = getArguments();
        summaryView.setText(getString(R.string.date_matches_summary,
                decimalFormat.format(args.getDouble("latitude")), decimalFormat.format(args.getDouble("longitude"))));
        // Null when newInstance got no dates, which leaves the list empty.
        this.dates = (List) args.getSerializable("dates");

        dateList = (ListView)v.findViewById(R.id.date_list);
        dateAdapter = new DateListAdapter(getContext(), new ArrayList<Date>(), new DateListAdapter.DateClickListener() {
            @Override
            public void onDateClick(Date date) {
                try {
                    // The flag is cleared before dismissing so onDismiss does not also report
                    // null; the listener below is called even if dismissing throws or the activity
                    // is finishing.
                    if (!getActivity().isFinishing()) {
                        dismissPending = false;
                        MatchingDatesDialog.this.dismiss();
                    }
                }
                catch (Exception ex) {
                    TrackerLog.logException("Exception MatchingDatesAdapter dismiss", ex);
                }
                if (dateListener != null)
                    dateListener.onDateSelected(date);
            }
        });

        dateList.setAdapter(dateAdapter);
        // The adapter starts with an empty list and is filled from the arguments on every view
        // creation.
        dateAdapter.clear();
        if (this.dates != null) {
            for (Date date : (List<Date>) this.dates)
                dateAdapter.add(date);
        }
        dateAdapter.notifyDataSetChanged();

        if (getDialog() != null)
            getDialog().setTitle(getActivity().getString(R.string.title_matches));

        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Reports null as a cancellation; listener exceptions are logged so the dismissal still
        // completes.
        if (dismissPending && dateListener != null) {
            try {
                dateListener.onDateSelected(null);
            } catch (Exception ex) {
                TrackerLog.logException("Exception.onDismiss", ex);
            }
        }
    }

    public void setDateListener(DateSelectionListener dateListener) {
        this.dateListener = dateListener;
    }
}
