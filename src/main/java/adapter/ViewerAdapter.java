package adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.api.model.ViewersResponse;

import com.telriria.realtimetracker2.R;

import java.util.List;

/**
 * Rows of the viewers of the user's track: name, place and watching time, and a button that asks
 * the RemoveListener to kick the viewer out.
 */
public class ViewerAdapter extends ArrayAdapter<ViewersResponse.Viewer> {

    public interface RemoveListener {
        void onRemove(ViewersResponse.Viewer viewer);
    }

    private final RemoveListener removeListener;
    private final LayoutInflater inflater;

    public ViewerAdapter(Context context, List<ViewersResponse.Viewer> viewers, RemoveListener removeListener) {
        super(context, R.layout.viewer_row, viewers);
        this.removeListener = removeListener;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(R.layout.viewer_row, parent, false);
        final ViewersResponse.Viewer viewer = getItem(position);

        // A viewer with a tracked profile shows its name; one without a username is a guest.
        String name = viewer.details != null && viewer.details.status != null ? viewer.details.status : viewer.getUsername();
        ((TextView) row.findViewById(R.id.viewer_name)).setText(name != null ? name : getContext().getString(R.string.viewer_guest));

        StringBuilder details = new StringBuilder();
        if (viewer.getCity() != null) {
            details.append(viewer.getCity());
        }
        if (viewer.getCountryName() != null) {
            details.append(details.length() > 0 ? ", " : "").append(viewer.getCountryName());
        }
        if (viewer.getStartTime() > 0) {
            details.append(details.length() > 0 ? "\n" : "")
                    .append(getContext().getString(R.string.viewer_watching_since, DateUtils.formatElapsedTime(viewer.elapsed / 1000)));
        }
        ((TextView) row.findViewById(R.id.viewer_details)).setText(details.toString());

        row.findViewById(R.id.viewer_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeListener.onRemove(viewer);
            }
        });
        return row;
    }
}
