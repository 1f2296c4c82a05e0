package com.telriria.trackingservice.service;

import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

/**
 * The tracker over Google Play services' fused location provider at high accuracy.
 */
public class GoogleGpsService extends AbstractGpsService {
	private static final long INTERVAL_MS = 1000;

	private volatile FusedLocationProviderClient client;
	private volatile boolean providerEnabled;

	private final LocationCallback callback = new LocationCallback() {
		@Override
		public void onLocationResult(LocationResult result) {
			for (Location location : result.getLocations()) {
				// The tracker takes fixes of the GPS provider; a high-accuracy fused fix stands for one.
				location.setProvider(LocationManager.GPS_PROVIDER);
				onLocationChanged2(location);
			}
		}
	};

	/** True while the GPS provider is switched on, so that locations can be asked for. */
	@Override
	protected boolean isLocationDisabled() {
		return providerEnabled;
	}

	@Override
	protected void updateProviderEnabledInfo() {
		LocationManager manager = locationManager;
		providerEnabled = manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/** True once the fused client is set up. */
	@Override
	protected boolean isProviderRequired() {
		return client != null;
	}

	@Override
	protected void initLocationManager() {
		client = LocationServices.getFusedLocationProviderClient(context);
	}

	@Override
	protected void requestNativeLocation() {
		LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, INTERVAL_MS).build();
		client.requestLocationUpdates(request, callback, TrackingService.loopThread.getLooper());
	}

	@Override
	protected void cancelLocationUpdateRequest() {
		FusedLocationProviderClient c = client;
		if (c != null) c.removeLocationUpdates(callback);
	}

	@Override
	protected void shutdownLocationManager() {
		cancelLocationUpdateRequest();
		client = null;
	}
}
