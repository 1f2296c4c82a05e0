/*
 * Client that starts location updates delivered on a given Looper and stops them for a listener,
 * each returning a Task.
 */
package app.location.callbacks;

import android.os.Looper;

import com.google.android.gms.location.LocationRequest;

import com.google.android.gms.tasks.Task;

public interface LocationUpdatesClient {
	Task requestLocationUpdatesWithLooper(LocationRequest locationRequest, LocationChangeListener listener, Looper looper);

	Task removeLocationUpdates(LocationChangeListener listener);
}
