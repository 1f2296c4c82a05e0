package app.location.callbacks;

import android.os.Looper;

import com.google.android.gms.location.LocationRequest;

import tasks.ReviewTask;

/**
 * Registers a listener with a looper. Removal takes the listener.
 */
public interface LocationUpdatesClient {
	ReviewTask requestLocationUpdatesWithLooper(LocationRequest locationRequest, LocationChangeListener listener, Looper looper);

	ReviewTask removeLocationUpdates(LocationChangeListener listener);
}
