/*
 * Callbacks that MapModel sends when the friend list changes or when a profile's marker icon is
 * replaced.
 */
package location.tracking;

import android.graphics.Bitmap;

import com.telriria.trackingservice.dto.UserProfile;

public interface FriendListener {
	void onFriendListChanged();
	void onFriendIconChanged(UserProfile track, Bitmap icon, float anchorX,
			float anchorY);
}
