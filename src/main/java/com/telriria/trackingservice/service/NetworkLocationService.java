package com.telriria.trackingservice.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

import app.config.AppConfig;
import app.util2.TrackerLog;

/**
 * Follows the coarse position from the network provider while the tracking service runs and
 * hands each one to the registered CellLocationListeners.
 */
public abstract class NetworkLocationService {

	public interface CellLocationListener {
		void onCellLocationChanged(Location location, long elapsedTime, long nanoTime);
	}

	private static volatile Location lastCellLocation;
	private static volatile boolean operational;
	private static long locationCount;

	private static final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			lastCellLocation = location;
			long count = ++locationCount;
			synchronized (TrackingService.listeners) {
				for (Object l : TrackingService.listeners.toArray()) {
					if (l instanceof CellLocationListener)
						((CellLocationListener) l).onCellLocationChanged(location, SystemClock.elapsedRealtime(), count);
				}
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
			operational = true;
		}

		@Override
		public void onProviderDisabled(String provider) {
			operational = false;
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	public static boolean isOperational() {
		return operational;
	}

	public static Location getLastCellLocation() {
		return lastCellLocation;
	}

	/**
	 * Asks the network provider for positions at the configured interval, again when force is
	 * set; does nothing while the tracking service is not running.
	 */
	public static void refresh(boolean force) {
		if (!TrackingService.isRunning || (operational && !force)) return;
		stop();
		int intervalSec = AppConfig.getNetworkLocationSendIntervalSec();
		LocationManager manager = (LocationManager) AppConfig.appContext.getSystemService(Context.LOCATION_SERVICE);
		try {
			operational = intervalSec > 0 && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			if (operational)
				manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L * intervalSec, 0, listener,
						TrackingService.loopThread.getLooper());
		} catch (Exception e) {
			operational = false;
			TrackerLog.logException("Exception NetworkLocationService.refresh", e);
		}
	}

	public static void stop() {
		operational = false;
		LocationManager manager = (LocationManager) AppConfig.appContext.getSystemService(Context.LOCATION_SERVICE);
		manager.removeUpdates(listener);
	}
}
