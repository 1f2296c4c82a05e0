package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.util2.DateFormats;

import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.dto.UserEntry;

import java.util.List;

/**
 * Rows of the tracks loaded on the map: whose track and its time range, and a button that asks
 * the DeleteListener to remove it.
 */
public class TrackAdapter extends ArrayAdapter<UserEntry> {

    public interface DeleteListener {
        void onDelete(UserEntry track);
    }

    private final DeleteListener deleteListener;
    private final LayoutInflater inflater;

    public TrackAdapter(Context context, List<UserEntry> tracks, DeleteListener deleteListener) {
        super(context, R.layout.track_row, tracks);
        this.deleteListener = deleteListener;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(R.layout.track_row, parent, false);
        final UserEntry track = getItem(position);

        ((TextView) row.findViewById(R.id.track_name)).setText(track.getProfile() != null ? track.getProfile().status : "");
        String dates = "";
        if (track.getFirstSeen() != null && track.getLastSeen() != null) {
            dates = DateFormats.dateTimeShort.format(track.getFirstSeen()) + " - " + DateFormats.dateTimeShort.format(track.getLastSeen());
        }
        ((TextView) row.findViewById(R.id.track_dates)).setText(dates);

        row.findViewById(R.id.track_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteListener.onDelete(track);
            }
        });
        return row;
    }
}
