/*
 * Lists friends as UserInfo rows and, on a tap, opens a popup menu whose entries depend on that
 * friend's authorization flags. Each row shows the nickname and a status line: a pending request,
 * the tracking duration, or which side has asked for permissions, with distance and direction
 * appended when a cached own location and the friend's settings are both available. Menu entries
 * carry a FriendAction ordinal as their item id; the click handler maps it back to the enum and
 * hands friend and action to the FriendActionListener. showFriendMenu is static and needs no
 * adapter instance.
 */
package adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.config.AppConfig;
import app.labels.TextProvider;
import app.map2.TrackInfoView;
import app.util2.TrackerLog;

import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.dto.UserInfo;
import com.telriria.trackingservice.service.TrackingService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

import tracking.UnitSystem;

public class FriendsListAdapter extends ArrayAdapter {

    /**
     * The same list instance handed to ArrayAdapter; getView reads rows from it by position.
     */
    private ArrayList friends;
    private FriendActionListener listener;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Layout resource inflated for each new row, chosen by the caller.
     */
    private int itemLayout;

    public interface FriendActionListener {
        public void onFriendAction(UserInfo friend, FriendAction action);
    }

    /**
     * Pairs a FriendAction with a string resource for its label; the key is the constant's name,
     * for example "SHOW_ON_MAP".
     */
    public static class FriendMenuItem implements TextProvider {
        public int titleResId;
        public FriendAction action;

        public FriendMenuItem(FriendAction action, int titleId) {
            this.action = action;
            titleResId = titleId;
        }

        @Override
        public String getKey() {
            return action.name();
        }

        @Override
        public String getDisplayName(Context context) {
            return context.getString(titleResId);
        }
    }

    /**
     * Ordinals are used as popup menu item ids in showFriendMenu, which maps them back by scanning
     * values(); adding or reordering constants shifts those ids.
     */
    public enum FriendAction {
        ACCEPT, CANCEL_AS_MASTER, CANCEL_AS_FRIEND, REQUEST_AUTH,
        SHOW_ON_MAP, SHOW_ON_EXTERNAL_APP, LAUNCH_GOOGLE_NAVIGATION, SET_VISIBLE, SET_INVISIBLE, SEND_MESSAGE,
        SEND_REMOTE_COMMAND, SHOW_DETAILS, CHANGE_ICON, ADD_GEOFENCE;
    }

    public FriendsListAdapter(Context context, int itemLayout, ArrayList friends, FriendActionListener listener) {
        super(context, itemLayout, friends);
        this.friends = friends;
        this.itemLayout = itemLayout;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.listener = listener;
        this.context= context;
    }

    public static void showFriendMenu(Context context, View v, final UserInfo user, final FriendActionListener listener) {
        PopupMenu popup = new PopupMenu(context, v);
        Menu menu = popup.getMenu();

        String titleUserText = user.username;

        // A name longer than eight characters keeps its first six characters plus the R.string.etc
        // text; a ten-character name, for example, becomes six characters and the suffix.
        if (titleUserText.length() > 8) {
                titleUserText = titleUserText.substring(
                        0, Math.min(6, user.username.length()));
                titleUserText += context.getString(R.string.etc);
        }



        // Offered as long as the own user has not asked this friend for authorization.
        if (!user.ownUserRequestedAuthorization) {
            menu.add(0, FriendAction.REQUEST_AUTH.ordinal(), 0,
                    R.string.request_auth_for_friend);
        }

        // Offered only while the friend's request is still waiting for approval.
        if (user.friendRequestedAuthorization && !user.friendAuthRequestGranted) {
            menu.add(0, FriendAction.ACCEPT.ordinal(), 0,
                    R.string.accept_auth_for_request_from_friend);
        }

        // Map and navigation entries need a granted own request and a loaded profile.
        if (user.ownUserRequestedAuthorization
                && user.ownUserAuthRequestGranted && user.profile != null) {
            menu.add(0, FriendAction.SHOW_ON_MAP.ordinal(), 0,
                    R.string.show_user_on_map);
            menu.add(0, FriendAction.SHOW_ON_EXTERNAL_APP.ordinal(), 0,
                    R.string.show_user_on_external_app);
            menu.add(0, FriendAction.LAUNCH_GOOGLE_NAVIGATION.ordinal(), 0,
                    R.string.launch_google_navigation_to_user);

        }

        // allow to set user invisible
        if (user.ownUserRequestedAuthorization
                && user.ownUserAuthRequestGranted) {
            // With disabledByFriend set the entry offers SET_VISIBLE with the enable label,
            // otherwise SET_INVISIBLE with the disable label.
            int entryText = user.disabledByFriend ?
                    R.string.menu_item_enable_tracking : R.string.menu_item_disable_tracking;
            FriendAction action = user.disabledByFriend ? FriendAction.SET_VISIBLE : FriendAction.SET_INVISIBLE;
            menu.add(0, action.ordinal(), 0, entryText);
        }

        if (user.friendRequestedAuthorization) {
            // The label reads permanent once the friend's request was granted and temporary while
            // it is pending; both send CANCEL_AS_MASTER.
            int titleId = user.friendAuthRequestGranted ?
                    R.string.cancel_as_master_permanently : R.string.cancel_as_master_temporarily;
            menu.add(0, FriendAction.CANCEL_AS_MASTER.ordinal(), 0, titleId);
        }
        // Same choice of label for the own request; both labels send CANCEL_AS_FRIEND.
        if (user.ownUserRequestedAuthorization) {
            int titleId = user.ownUserAuthRequestGranted ? R.string.cancel_as_friend_permanently :
                    R.string.cancel_as_friend_temporarily;
            menu.add(0, FriendAction.CANCEL_AS_FRIEND.ordinal(), 0, titleId);
        }

        // register menu handler
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // An exception from the listener is logged, and the click is still reported as
                // handled by returning true.
                try {
                    int actionId = item.getItemId();

                    // An item id with no matching ordinal leaves actionItem null, and that null is
                    // still passed to the listener.
                    FriendAction actionItem = null;
                    for (FriendAction selectedAction : FriendAction.values()) {
                        if (selectedAction.ordinal() == actionId) {
                            actionItem = selectedAction;
                            break;
                        }
                    }
                    listener.onFriendAction(user, actionItem);
                } catch (Exception ex) {
                    TrackerLog.logException("Exception in FriendsListViewAdapter.popupmenuhandler", ex);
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
            v = inflater.inflate(itemLayout, null);
        }
        final UserInfo user = (UserInfo) friends.get(position);
        if (user != null) {

            // Captured so the popup is anchored on this row view.
            final View itemView = v;

                // Rebound on every call because a recycled row keeps the handler, and the user, of
                // its earlier position.
                v.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        showFriendMenu(context, itemView, user, listener);

                    }
                });


            TextView nameTextView = ((TextView) v.findViewById(R.id.text1));


            nameTextView.setTypeface(Typeface.DEFAULT_BOLD);
            TextView trackedSinceTextView = ((TextView) v.findViewById(R.id.text2));
            // Cleared first because later branches may append to whatever text it holds.
            trackedSinceTextView.setText("");
            // For a friend with disabledByFriend set, the nickname is shown inside the
            // R.string.imported_user_name_prefix format.
            if (user.disabledByFriend) {
                nameTextView.setText(context
                        .getString(R.string.imported_user_name_prefix, user.nickname));
            } else {
                nameTextView.setText(user.nickname);
            }

            ImageView image = (ImageView) v.findViewById(R.id.icon);

            if (image != null) {
                image.setImageResource(R.drawable.ic_person_black_24dp);
            }

            // Status precedence: the friend's pending request first, then the own pending request,
            // then tracking data when a profile exists, and otherwise a summary of who asked for
            // what.
            if (user.friendRequestedAuthorization
                    && !user.friendAuthRequestGranted) {
                trackedSinceTextView.setText(R.string.pending_authorization_request_from_friend);

            } else if (user.ownUserRequestedAuthorization
                    && !user.ownUserAuthRequestGranted) {
                // With the own request pending and the friend's request granted, the row shows
                // R.string.everybody_permanent_authorized.
                if (user.friendRequestedAuthorization
                        && user.friendAuthRequestGranted) {
                    trackedSinceTextView.setText(R.string.everybody_permanent_authorized);
                } else {
                    trackedSinceTextView
                            .setText(R.string.pending_master_authorization_request);
                }

            } else if (user.profile != null) {
                if (user.profile.settings != null) {


                    // The value passed is settings.timestamp plus the whole seconds since
                    // trackedSince on the elapsed-realtime clock; a timestamp of 120 and a
                    // trackedSince 5000 ms ago give 125.
                    String trackedDurationString = TrackInfoView.formatDuration(
                            context, user.profile.settings.timestamp
                                    + ((SystemClock.elapsedRealtime() - user.profile.trackedSince) / 1000),
                            false, true, true);
                    trackedSinceTextView
                            .setText(trackedDurationString);
                } else {
                    trackedSinceTextView.setText(R.string.currently_not_tracking);
                }
                if (image != null) {
                    // The profile picture replaces the default icon only when it is present; a
                    // null bitmap leaves the person icon set above.
                    Bitmap myBitmap = ((UserInfo) friends.get(position)).profile.picture;
                    if (myBitmap != null) {
                        image.setImageBitmap(myBitmap);
                    }
                }
                // show distance and direction, if the current position is known
                Location location = TrackingService.getCachedLocation(60000);

                // The distance part is added only when the cached location lookup returned a
                // location and the friend has settings; otherwise the status line stays as set
                // above.
                if (location != null && user.profile.settings != null) {
                    // distanceBetween fills results[0] with the distance in metres and results[1]
                    // with the initial bearing in degrees.
                    float[] results = new float[2];
                    location.distanceBetween(location.getLatitude(),
                            location.getLongitude(),
                            user.profile.settings.longitude,
                            user.profile.settings.latitude, results);

                    float distance = results[0];

                    String distanceUnitText;
                    if (AppConfig.distanceUnit== UnitSystem.Imperial) {
                        // Miles are metres times 0.000621371192, rounded half-up to two places;
                        // the rounded whole number picks the plural form and the two-decimal value
                        // fills the text, so 2414 m gives 1.50, quantity 2 and the text "1.5".
                        float distanceMiles = new BigDecimal(
                                (distance * 0.000621371192)).setScale(
                                2, RoundingMode.HALF_UP).floatValue();
                        distanceUnitText = context.getResources().getQuantityString(
                                R.plurals.distance_miles, Math.round(distanceMiles),
                                Float.toString(distanceMiles));
                    } else {
                        // Kilometres use the same rounding; 1234 m gives 1.23, quantity 1 and the
                        // text "1.23".
                        float distanceKM = new BigDecimal(
                                (distance / 1000.0f))
                                .setScale(2, RoundingMode.HALF_UP).floatValue();
                        distanceUnitText = context.getResources().getQuantityString(
                                R.plurals.distance_kilometers, Math.round(distanceKM),
                                Float.toString(distanceKM));
                    }
                    // The direction name for the bearing goes in parentheses, and the result is
                    // joined to the existing status text after a comma.
                    String locationText = distanceUnitText
                            + " ("
                            + TrackInfoView.getDirectionName(context,
                            results[1]) + ")";
                    trackedSinceTextView.setText(trackedSinceTextView.getText()
                            .toString() + ", " + locationText);

                }
            } else {
                // Without a profile, the row names which side has requested authorization, or that
                // neither side has.
                if (user.ownUserRequestedAuthorization && user.friendRequestedAuthorization) {
                    trackedSinceTextView.setText(R.string.everybody_requested);
                } else if (user.ownUserRequestedAuthorization) {
                    trackedSinceTextView.setText(R.string.all_permissions_to_master);
                } else if (user.friendRequestedAuthorization) {
                    trackedSinceTextView.setText(R.string.all_permissions_to_friend);
                } else {
                    trackedSinceTextView.setText(R.string.no_authorization);
                }
            }

        }
        return v;
    }

}
