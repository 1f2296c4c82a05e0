/*
 * Callbacks that MapModel sends to map views: positions with marker state, icon changes, friend
 * removals and extra-track events. MapModel reads the three wants methods only at registration, to
 * choose which current state to replay.
 */
package location.tracking;

import android.graphics.Bitmap;

import app.map.MarkerOptions2;

import com.telriria.trackingservice.dto.UserEntry;
import com.telriria.trackingservice.dto.UserProfile;

import java.util.List;

public interface MapModelListener {

	void onLocationChanged(UserProfile track, MarkerOptions2 state);

	void onIconChanged(UserProfile track, Bitmap icon, float anchorX,
			float anchorY);
	

	void onFriendRemoved(long friendId);

	boolean wantsIconUpdates();

	boolean wantsFriendLocations();

	boolean wantsOwnLocation();

	void onExtraTracksChanged(List displayedUsers, UserEntry extraTrack);
	
	void onExtraTrackLoaded(UserEntry user, boolean last);

	void onExtraTrackRemoved(UserEntry extraTrack);

}
