/*
 * Shows a list of dates, one row per Date, each formatted with DateFormats.fullDate in bold, and
 * passes the Date of a tapped row to the callback given at construction. The callback may be null,
 * in which case taps do nothing.
 */
package adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.util2.DateFormats;

import com.telriria.realtimetracker2.R;

import java.util.Date;
import java.util.List;

public class DateListAdapter extends ArrayAdapter {

    /**
     * Receives the Date of the row the user tapped.
     */
    public interface DateClickListener {
        void onDateClick(Date date);
    }
    private final DateClickListener listener;

    private List dates;
    private LayoutInflater inflater;

    public DateListAdapter(Context context, List dates, DateClickListener listener) {
        super(context, R.layout.distance_list_item, dates);
        this.listener = listener;
        this.dates = dates;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; a fresh row is inflated, without a parent, only when
        // none is offered.
        View v = convertView;
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_date_list_item, null);
        }
        // For a null entry the row keeps whatever listener and text it had before.
        final Date date = (Date)dates.get(position);
        if (date != null) {
            // The listener is set again on every bind because a recycled row still holds the
            // handler, and the Date, of the position it showed before.
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {


                    if (listener!=null) {
                        listener.onDateClick(date);
                    }
                }
            });
            TextView dateTextView = (TextView) v.findViewById(R.id.date);

            dateTextView.setTypeface(Typeface.DEFAULT_BOLD);
            dateTextView.setText(DateFormats.fullDate.format(date));

        }
        return v;
    }

}
