/*
 * Location operations keyed by an ErrorLogger client: start and stop updates for a
 * LocationChangeListener, each returning a PendingResult, and read the last known location.
 */
package app.location.callbacks;

import android.location.Location;

import com.google.android.gms.location.LocationRequest;

import api.ErrorLogger;
import api.PendingResult;

public interface LocationProviderApi {
	PendingResult requestLocationUpdates(ErrorLogger apiClient, LocationRequest locationRequest, LocationChangeListener locationChangeListener);

	PendingResult removeLocationUpdates(ErrorLogger apiClient, LocationChangeListener locationChangeListener);

	Location getLastLocation(ErrorLogger apiClient);
}
