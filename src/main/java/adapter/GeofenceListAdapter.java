/*
 * Lists geofences with their name and the names of their tracked users, and sends taps to two
 * optional callbacks. Tapping a row opens a popup whose show-on-map entry calls the select
 * listener and whose delete entry calls the delete listener; the row's delete icon calls the
 * delete listener directly. Rows are read through ArrayAdapter.getItem, so the list given to the
 * constructor is the one shown.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.util2.TrackerLog;

import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.dto.Geofence;

import java.util.List;

public class GeofenceListAdapter extends ArrayAdapter {

    /**
     * Either listener may be null; the matching action is then skipped without error.
     */
    private GeofenceSelectListener selectListener;
    private GeofenceDeleteListener deleteListener;
    private LayoutInflater inflater;
    public interface GeofenceSelectListener {
        void onGeofenceSelected(Geofence geofence);
    }
    public interface GeofenceDeleteListener {
        void onGeofenceDelete(Geofence geofence);
    }
    public GeofenceListAdapter(Context context, List<Geofence> geofenceList, GeofenceSelectListener listener, GeofenceDeleteListener deleteListener) {
        super(context, R.layout.fragment_geofence_list_item, geofenceList);
        selectListener=listener;
        this.deleteListener=deleteListener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Menu item ids are the plain values 0 and 1, matched by the switch in the click handler
     * below.
     */
    public void showGeofenceMenu(Context context, View v, final Geofence geofence) {
        PopupMenu popup = new PopupMenu(context, v);
        Menu menu = popup.getMenu();

        menu.add(0, 0, 0, R.string.show_on_map);
        menu.add(0, 1, 0, R.string.menu_delete);
        // register menu handler
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                try {
                    // Id 0 selects and id 1 deletes, both returning true; any other id returns
                    // false, so the click is not treated as handled.
                    switch(item.getItemId()) {
                        case 0:
                            if (selectListener!=null) {
                                selectListener.onGeofenceSelected(geofence);
                            }
                            return true;
                        case 1:
                            // An exception from the delete callback is caught and logged here, and
                            // the popup still reports the click as handled.
                            try {
                                if (deleteListener!=null) {
                                    deleteListener.onGeofenceDelete(geofence);
                                }
                            } catch (Exception ex) {
                                TrackerLog.logException("Exception in GeofenceListeView.popupmenuhandler", ex);
                            }
                            return true;
                        default:
                            return false;
                    }
                } catch (Exception ex) {
                    // An exception from the select callback lands here; it is logged and the
                    // method falls through to return true.
                    TrackerLog.logException("Exception in GeofenceListeView.popupmenuhandler", ex);
                }
                return true;
            }
        });
        popup.show();
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_geofence_list_item, null);
        }
        final Geofence geofence = (Geofence)getItem(position);
        if (geofence != null) {
            final View itemView = v;

            // A recycled row's old handler, bound to another geofence, is dropped before the
            // handler for this position is set.
            v.setOnClickListener(null);
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    showGeofenceMenu(getContext(),itemView, geofence);
                }
            });
            TextView nameTextView = (TextView) v.findViewById(R.id.name);
            TextView trackedUsersTextView = (TextView) v.findViewById(R.id.message);

            nameTextView.setText(geofence.getName());
            String trackedUsers="";
            // Names are joined with ", " between entries and nothing after the last, so users A, B
            // and C give "A, B, C"; an empty list leaves the text empty, which also clears a
            // recycled row.
            if (geofence.getTracked_users().size()>0) {

                for (int i=0; i<geofence.getTracked_users().size();i++) {
                    trackedUsers=trackedUsers+geofence.getTracked_users().get(i).getTracked_user_real_username();
                    if (i<(geofence.getTracked_users().size()-1)) {
                        trackedUsers=trackedUsers+", ";
                    }
                }
            }
            trackedUsersTextView.setText(trackedUsers);
            // The delete icon is rebound on every call, like the row, so it deletes the geofence
            // of the current position.
            ImageView deleteItemImageView = (ImageView) v.findViewById(R.id.delete_item);
            // delete directly, without the popup menu
            deleteItemImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An exception from the delete callback is logged instead of propagating into
                    // the click dispatch.
                    try {
                        if (deleteListener!=null) {
                            deleteListener.onGeofenceDelete(geofence);
                        }
                    } catch (Exception ex) {
                        TrackerLog.logException("Exception in GeofenceListViewAdapater.onDeleteItem", ex);
                    }
                }
            });

        }
        return v;
    }

}
