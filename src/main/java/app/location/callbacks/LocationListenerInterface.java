/*
 * Binder interface for location listeners: a new Location, or a change in availability.
 */
package app.location.callbacks;

import android.location.Location;
import android.os.IInterface;

public interface LocationListenerInterface extends IInterface {
	void onLocationChanged(Location paramLocation);

	void onLocationAvailabilityChanged();
}
