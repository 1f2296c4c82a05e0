/*
 * Single-method callback that receives a Location when the position changes.
 */
package app.location.callbacks;

import android.location.Location;

public interface LocationChangeListener {
	void onLocationChanged(Location location);
}
