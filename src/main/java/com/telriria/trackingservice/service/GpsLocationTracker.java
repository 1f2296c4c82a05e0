package com.telriria.trackingservice.service;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * The tracker over the platform's LocationManager and its GPS provider.
 */
public class GpsLocationTracker extends AbstractGpsService {
	private static final long MIN_TIME_MS = 1000;

	private volatile boolean initialized;
	private volatile boolean providerEnabled;

	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			onLocationChanged2(location);
		}

		@Override
		public void onProviderEnabled(String provider) {
			updateProviderEnabledInfo();
		}

		@Override
		public void onProviderDisabled(String provider) {
			updateProviderEnabledInfo();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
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

	/** True once the location manager is set up. */
	@Override
	protected boolean isProviderRequired() {
		return initialized;
	}

	@Override
	protected void initLocationManager() {
		initialized = locationManager != null;
	}

	@Override
	protected void requestNativeLocation() {
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, 0, listener,
				TrackingService.loopThread.getLooper());
	}

	@Override
	protected void cancelLocationUpdateRequest() {
		LocationManager manager = locationManager;
		if (manager != null) manager.removeUpdates(listener);
	}

	@Override
	protected void shutdownLocationManager() {
		cancelLocationUpdateRequest();
		initialized = false;
	}
}
