package com.telriria.trackingservice.service;

import altitude.AltitudeHelper;
import com.telriria.trackingservice.dto.ItemList;
import com.telriria.trackingservice.dto.TrackingState;
import app.config.AppConfig;
import app.config.DebugFlags;
import listener.GpsStatusListener;
import listener.LocationListener2;
import monitor.BatteryChargingMonitor;
import monitor.MovementMonitor;
import monitor.MovementMonitor.MovementListener;
import monitor.MovementMonitor.MovementState;
import app.tracking.notify.ServiceHelper;
import permission.PermissionHelper;
import app.timer.TimerEntry;
import app.timer.TimerManager;
import tracking.AccuracyLevel;
import tracking.LocationError;
import tracking.LocationSource;
import tracking.ScreenSleepMode;
import app.util2.GpsTool;
import app.util2.PlayServicesChecker;
import app.util2.RemoteCommands;
import app.util2.ResultCallback;
import app.util2.TrackerLog;
import app.util2.WakeLockManager;

import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.location.altitude.AltitudeConverter;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class AbstractGpsService implements ResultCallback, MovementListener, NetworkService.ViewerCountListener, NetworkService.LoginStateListener, GpsStatus.Listener {
	public interface GpsLocationListener {
		public void onLocation(Location location, boolean isGood);
	}

	protected Context context;
	private Object altitudeConverter = createAltitudeConverter();


	/**
	 * Listeners notified of every gps location.
	 */
	private Object locationListenersLock = new Object();
	/**
	 * Listener sets are copy-on-write: replaced under the lock, read through the volatile field
	 * without it. Iterators therefore see a fixed snapshot.
	 */
	private volatile Set locationListeners = new HashSet();

	public static volatile boolean running = false;
	private Handler handler = new Handler();

	/**
	 * Listeners notified of satellite signal changes.
	 */
	private Object signalListenersLock = new Object();
	private volatile Set signalListeners = new HashSet();

	private Object timeoutListenersLock = new Object();
	private volatile Set timeoutListeners = new HashSet();

	/**
	 * last gps location and its time in elapsed realtime milliseconds
	 */
	private static Location lastLocation;
	private static long lastLocationTime;

	/**
	 * Objects that currently need fast gps updates.
	 */
	private Set subscribers = new HashSet();
	/**
	 * Mirrors subscribers.size() > 0 under the subscribers monitor, so updateInterval can read it
	 * without locking.
	 */
	volatile boolean hasSubscribers;
	private boolean updateInProgress = false;
	private Object updateLock = new Object();

	/**
	 * last request time for a gps fix in elapsedrealtime milliseconds
	 */
	private long lastRequestTime = 0;
	/**
	 * Start of the current update period in elapsedrealtime milliseconds.
	 */
	private long lastUpdateRequest = 0;

	/**
	 * Time of last cancel request in elapsed milliseconds
	 */
	private long lastCancelTime = 0;

	/**
	 * last fix time in elapsedrealtime milliseconds
	 */
	private long lastFixTime = 0;

	/**
	 * last valid fix time in elapsedrealtime milliseconds
	 */
	private long lastValidFixTime = 0;

	/**
	 * currently used interval in milliseconds (at most 1000 while subscribers
	 * exist)
	 */
	private int currentIntervalMs = 60000;

	/**
	 * interval in milliseconds before the subscriber adjustment
	 */
	private int intervalMs = 60000;

	/**
	 * default gps interval in milliseconds.
	 */
	private int defaultIntervalMs = 60000;

	/**
	 * interval in milliseconds while logged in with an active tracking state
	 * (values <= 0 disable it)
	 */
	private int serverIntervalLow = -1;

	/**
	 * interval in milliseconds while charging (values <= 0 disable it)
	 */
	private int serverIntervalHigh = -1;

	/**
	 * Holds milliseconds: configure stores keepGpsOnThresholdSec * 1000, and it is compared with
	 * intervals in ms.
	 */
	private int weakSignalTimeoutMs = 15000;

	/**
	 * true if the interval is shorter than the keep-on threshold
	 */
	private boolean lowRateMode = false;

	private AccuracyLevel signalQuality = AccuracyLevel.Sufficient;
	private int signalState = 4;

	private int invalidFixCount = 0;
	private int goodFixCount = 0;

	protected LocationManager locationManager;


	private int weakSignalCount = 0;
	private Location lastAcceptedLocation = null;
	private long lastAcceptedTime = 0;

	private boolean forceNextLocation = false;

	private boolean extraCommandSent = false;
	private int invalidClientTimeCount = 0;
	private int duplicateTimeCount = 0;
	private long lastGpsTime = 0;
	private long maxGpsTime = 0;
	private float lastSpeed = 0;
	private int distanceRejectCount = 0;

	private TrackingState timeoutState = null;
	private long lastLocationTimestamp = -1;

	private Location pendingLocation;
	private long pendingLocationTime;

	private long pendingLocationElapsed;

	private void onGpsStateChanged() {
		if (!isProviderRequired()) {
			if (locationManager == null)
				locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			initLocationManager();
			synchronized (signalListenersLock) {
				if (signalListeners.size() > 0)
					scheduleRegisterGpsStatus();
			}
		}

		safeUpdateProviderInfo();
		if (isLocationDisabled())
			ServiceHelper.removeWarning(LocationError.GPSError);
		else
			ServiceHelper.setWarning(LocationError.GPSError);

	}

	/**
	 * VeryPoor accepts any accuracy. Otherwise accuracy must be positive, since 0 means none is
	 * set, and within the threshold. E.g. threshold 50: 30 passes, 0 and 60 fail.
	 */
	public static boolean isAccurate(Location location) {
		float locationAccuracy = location.getAccuracy();
		return AppConfig.gpsAccuracyLimit == AccuracyLevel.VeryPoor
				|| (locationAccuracy > 0 && locationAccuracy <= AppConfig.gpsAccuracyLimit.getThreshold());
	}

	private boolean isWeakSignal() {
		int warningDelaySec = AppConfig.gpsTimeoutWarningNotificationThreshold;

		// True only when the count equals the delay exactly, so the warning is set once at the
		// crossing. It is removed at the next fix. A value <= 0 disables it.
		return warningDelaySec > 0 && weakSignalCount == warningDelaySec;
	}

	/**
	 * Kept as Object so the field type does not name the API 34 class. It is cast only behind the
	 * SDK check.
	 */
	private Object createAltitudeConverter() {
		if (Build.VERSION.SDK_INT >= 34)
			return AltitudeHelper.createConverter();

		return null;
	}

	private void updateHasSubscribers() {
		synchronized (subscribers) {
			hasSubscribers = subscribers.size() > 0;
		}
	}

	/**
	 * Runs on the thread whose looper backs the handler created with this object.
	 */
	private void scheduleUnregisterGpsStatus() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				unregisterGpsStatus();
			}
		});
	}

	/**
	 * A call is ignored while a request is active. If the loop thread has no looper, it waits up
	 * to 10 x 200 ms = 2 s and gives up if stopped.
	 */
	private void requestLocationUpdates(boolean restartMoveMonitor) {
		synchronized (updateLock) {
			if (updateInProgress)
				return;
			try {
				if (TrackingService.loopThread.getLooper() == null) {
					TrackerLog.trace("Warning Looper.getLooper() is null.");
					int wait = 0;
					while (TrackingService.loopThread.getLooper() == null && wait < 10 && running) {
						wait++;
						try {
							Thread.sleep(200);
						} catch (Exception ex) {
							// ignore
						}
					}
					if (!running)
						return;
				}
				if (isLocationDisabled()) {
					lastRequestTime = SystemClock.elapsedRealtime();
					if (restartMoveMonitor)
						lastUpdateRequest = lastRequestTime;

					// This is set before the native call, whose throwables are caught, so a
					// failing request still arms the timeout handler.
					updateInProgress = true;
					duplicateTimeCount = 0;
					goodFixCount = 0;
					safeRequestNativeLocation();
					WakeLockManager.setGpsActive(true);
				}
			} catch (Exception ex) {
				{
					String description = "Exception requestLocationUpdate: LoopThread.alive: "
							+ (TrackingService.loopThread == null ? "null" : TrackingService.loopThread.isAlive());
					TrackerLog.logException(description, ex);
				}
			} finally {
				// The finally block also runs after an exception. Without an active request it
				// retries in 60 s with timer code 1. The 100 ms margin puts the check past the
				// deadline, e.g. 30 s -> 30100 ms.
				if (!updateInProgress) {
					// retry on next loop onResult
					if (running && TrackingService.loopThread != null) {
						try {
							TimerManager.setTimer(60000, this,
									1, true);
						} catch (Exception ex) {
							TrackerLog.logException("Exception initRetryLocationUpdate", ex);
						}
					}
				} else {
					// a request is running: arm the gps timeout handler
					enableGpsTimeoutHandler(1000 * AppConfig.gpsTimeoutSec + 100);
				}
			}
		}
	}

	/**
	 * Triggers a gps timeout check on the active service.
	 */
	public static void resetGps(int backoffMs) {
		// The backoff is handed on as extraMs, forcing a timeout and becoming the restart delay.
		AbstractGpsService tracker = TrackingService.getTracker();
		if (tracker == null)
			return;
		if (AbstractGpsService.running)
			tracker.checkGpsTimeout(backoffMs, false, "resetGPS", null,
					false);
	}

	/**
	 * Listeners are told the timeout ended, with -1 times, before gps is requested again.
	 */
	private void restartGps() {
		gpsTimeoutActive = false;
		fireGpsTimeoutStateChanged(false, -1, -1, MovementState.NOT_RUNNING);
		onGpsStateChanged();
		requestLocationUpdates(true);
	}

	private void safeCancelLocationRequest() {
		try {
			cancelLocationUpdateRequest();
		} catch (Throwable ex) {
			TrackerLog.logException("safeCancelLocationUpdateRequest", ex);
			// safe, ignore
		}

	}

	private void safeRegisterGpsStatus() {
		try {
			registerGpsStatus();
		} catch (Throwable ex) {
			TrackerLog.logException("safeRegisterForGpsStatus", ex);
			// safe, ignore
		}


	}

	private void safeRequestNativeLocation() {
		try {
			requestNativeLocation();
		} catch (Throwable ex) {
			PermissionHelper.logState();
				TrackerLog.logException("safeNativeLocation", ex);
		}
	}

	private void safeShutdown() {
		try {
			shutdownLocationManager();
			locationManager = null;
		} catch (Throwable ex) {
			TrackerLog.logException("safeShutdown", ex);
			// safe, ignore
		}

	}

	private void safeUpdateProviderInfo() {
		try {
			updateProviderEnabledInfo();
		} catch (Throwable ex) {
			PermissionHelper.logState();
				TrackerLog.logException("safeUpdateGPSProviderEnabledInfo", ex);
			// safe, ignore
		}
	}

	/**
	 * Example: period start 100000, interval 60000, valid fix in this period, now 130000. That
	 * gives 30000 ms, so timer code 1 fires in 30 s and gps is cancelled meanwhile. At 159500 the
	 * result is 500 < 1000, so gps is requested again. Without a valid fix in the period the
	 * duration is 0. The parameter shadows the field of the same name.
	 */
	private void scheduleNextUpdate(long currentTime, boolean updateInProgress) {
		// see if the next request duration turns out to be less than 1 second.
		// In that case we just request location updates again.

		long durationMs = (lastValidFixTime >= lastUpdateRequest ? lastUpdateRequest + currentIntervalMs : currentTime)
				- currentTime;
		if (durationMs < 1000) {
			// Moving the period start to now + 1 puts lastValidFixTime before it, so the next fix
			// counts as first in the new window. requestLocationUpdates returns at once while the
			// field is set, so the running request just continues.
			if (updateInProgress) {
				// if update in progress we reset the timers and just requestLocation again
				lastUpdateRequest = lastRequestTime = currentTime + 1;
			}
			requestLocationUpdates(updateInProgress);
		} else {
			// Normal operation: schedule alarm
			TimerManager.setTimer(durationMs, this,
					1, true);
			cancelLocationUpdates();
		}
	}

	private void scheduleRegisterGpsStatus() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				safeRegisterGpsStatus();
			}
		});
	}

	private void dispatchLocation(Location loc, boolean forced, long ts, long relativeTime) {
		lastAcceptedLocation = loc;
		lastAcceptedTime = relativeTime;
		TrackingService.dispatchLocation(loc, forced, ts, relativeTime);

		if (forceNextLocation) {
			forceNextLocation = false;
			RemoteCommands.onLocationUpdate(loc);
		}
	}

	public static boolean isGpsEnabled() {
		boolean providerEnabled = false;
		try {
			LocationManager lm = (LocationManager) AppConfig.appContext
					.getSystemService(Context.LOCATION_SERVICE);
			if (lm != null) {
				// Try to check for GPS Provider
				providerEnabled = lm
						.isProviderEnabled(LocationManager.GPS_PROVIDER);
			}
		} catch (Exception e) {
			TrackerLog.logException("Ex in GPSService.checkGPSEnabled", e);
		}
		return providerEnabled;
	}

	private void checkGpsTimeout(int extraMs, boolean checkContext, String caller, TimerEntry handle, boolean fromAlarm) {
		MovementState state = MovementState.NOT_RUNNING;
		synchronized (updateLock) {
			// Event control flow:
			// detect timeout
			// disable active location request
			boolean shouldIncreaseTimeout = false;

			// The deadline counts from the later of the last request and the last fix. With
			// accuracyGpsTimeout only valid fixes count. Example: request 200000, last valid fix
			// 190000, gpsTimeoutSec 30 gives a deadline of 230000. At 215000 the handler is
			// re-armed for 15000 ms.
			long lastUpdateTime = AppConfig.accuracyGpsTimeout ? Math.max(lastValidFixTime, lastRequestTime) : Math.max(lastFixTime, lastRequestTime);
			long currentRelativeTime = SystemClock.elapsedRealtime();

			long timeoutLeft = lastUpdateTime + AppConfig.gpsTimeoutSec * 1000 - currentRelativeTime;

			boolean updateInProgress = this.updateInProgress;
			boolean shouldRun = AbstractGpsService.running;

			if (!shouldRun || !updateInProgress) {
				if (fromAlarm && DebugFlags.debugTimeoutLog) {
					long eventDelay = handle != null ? currentRelativeTime - handle.triggerTime : -1;
					TrackerLog.logTrace(
							"CheckGPSTimeout ignored because no location update in progress. shouldRun: " + shouldRun + ", locationUpdateInProgress: "
									+ updateInProgress + ". Last request update: " + lastRequestTime + ", last cancel request: " + lastCancelTime + " ("
									+ (currentRelativeTime - lastCancelTime) + " ms ago). Before GPS was " + (lastCancelTime - lastRequestTime)
									+ " ms active. Method caller: " + caller + ", event delay: " + eventDelay + " ms.", true);
				}
				return;
			}
			// A positive extraMs or checkContext forces the timeout path even before the
			// deadline.
			if (timeoutLeft > 0 && extraMs <= 0 && !checkContext) {
				enableGpsTimeoutHandler(timeoutLeft);
				return;
			}

			int timeoutHandlerInterval = -1;

			if (timeoutLeft <= 0) {
				weakSignalCount++;
				if (isWeakSignal()) {
					try {
						ServiceHelper.setWarning(LocationError.GPS_SIGNAL_WEAK);
					} catch (Exception ex) {
						TrackerLog.logException("Exception showWarning", ex);
					}
				}
			}
			// A positive extraMs is used unchanged as the restart delay. Once weakSignalCount
			// reaches the threshold, offsets from it alternate, e.g. threshold 4: count 4 uses the
			// movement monitor, 5 the alternate backoff, 6 the monitor again. Below the threshold
			// the short backoff applies up to gpsShortBackOffTimeCounterLimit, then the long one.
			if (extraMs > 0) {
				timeoutHandlerInterval = extraMs;
			} else {
				// extra backoff time?
				if (checkContext
						|| (AppConfig.gpsTimeoutCounterThresholdUseMoveMonitor > 0 && weakSignalCount >= AppConfig.gpsTimeoutCounterThresholdUseMoveMonitor)) {
					if (!checkContext && AppConfig.gpsMoveAlternateBackOffTimeSec > 0
							&& (weakSignalCount - AppConfig.gpsTimeoutCounterThresholdUseMoveMonitor) % 2 != 0) {
						timeoutHandlerInterval = AppConfig.gpsMoveAlternateBackOffTimeSec * 1000;
					} else {
						shouldIncreaseTimeout = true;
						timeoutHandlerInterval = -1;
					}
				} else {
					timeoutHandlerInterval = (weakSignalCount <= AppConfig.gpsShortBackOffTimeCounterLimit ? AppConfig.gpsShortBackOffTimeSec
							: AppConfig.gpsBackOffTimeSec) * 1000;
				}
			}

			if (forceNextLocation) {
				forceNextLocation = false;
				RemoteCommands.onLocationUpdate(null);
			}

			// If the movement monitor cannot start, the long backoff timer restarts gps instead.
			if (shouldIncreaseTimeout) {
				state = MovementMonitor.start(this);
				if (state == MovementState.NOT_RUNNING) {
					timeoutHandlerInterval = 1000 * AppConfig.gpsBackOffTimeSec;
				}
			}

			// without a running movement monitor a timer is needed to restart gps
			if (state == MovementState.NOT_RUNNING) {
				TimerManager.setTimer(timeoutHandlerInterval, this,
						2, true);
			}

			cancelLocationUpdates(); // stop the active location request

			gpsTimeoutActive = true;
			fireGpsTimeoutStateChanged(true, currentRelativeTime, timeoutHandlerInterval, state);
		}
	}

	/**
	 * The fused provider is used only when configured and Play services are available.
	 */
	public static AbstractGpsService create(Context context) {
		LocationSource source = AppConfig.gpsLocationProvider;
		AbstractGpsService gpsService;
		boolean useFusedProvider = source == LocationSource.Google;
		if(useFusedProvider)
			useFusedProvider = PlayServicesChecker.isPlayServicesAvailable(context);
		if (useFusedProvider) {
			gpsService = new GoogleGpsService();
		} else {
			gpsService = new GpsLocationTracker();
		}
		return gpsService;
	}

	/**
	 * Schedules the gps timeout check after the given interval in milliseconds.
	 */
	private void enableGpsTimeoutHandler(long interval) {
		try {
			TimerManager.setTimerExact(interval, this, 3, true,
					AppConfig.wakeLockMode != ScreenSleepMode.None);
		} catch (Exception e) {
			TrackerLog.logException("Exception in enableGpsTimeoutHandler", e);
		}
	}

	private void fireGpsSwitchChanged(boolean isActive) {
		for (Iterator iterator = timeoutListeners.iterator(); iterator.hasNext(); ) {
			LocationListener2 listener = (LocationListener2) iterator.next();
			try {
				if (isActive)
					listener.onGpsEnabled();
				else
					listener.onGpsDisabled();
			} catch (Throwable ex) {
				TrackerLog.logException("GPSService.onLocationChanged.fireGPSSwitchChanged" + listener, ex);
			}
		}
	}

	private void fireGpsSignalChanged(ItemList gpsStatus) {
		for (Iterator iterator = signalListeners.iterator(); iterator.hasNext(); ) {
			GpsStatusListener listener = (GpsStatusListener) iterator.next();
			try {
				listener.onGpsSignalChanged(gpsStatus);
			} catch (Throwable ex) {
				TrackerLog.logException("GPSService.fireGpsSignalChanged " + listener, ex);
			}
		}
	}

	/**
	 * Fields are reused: lastUpdate holds the backoff in ms, and lastFixTime the expected restart
	 * time. E.g. 500000 + 30000 = 530000, or -1 without a backoff. The state is kept only while
	 * active, so new listeners can get it replayed.
	 */
	private void fireGpsTimeoutStateChanged(boolean active, long elapsedSinceBootTime, int timeoutHandlerMs, MovementState movementActive) {
		TrackingState info = new TrackingState();
		info.active = active;
		info.startTime = elapsedSinceBootTime;

		info.lastUpdate = timeoutHandlerMs;
		if (timeoutHandlerMs > 0)
			info.lastFixTime = elapsedSinceBootTime + timeoutHandlerMs;
		else
			info.lastFixTime = -1;
		info.state = movementActive;

		if (active)
			timeoutState = info;
		else
			timeoutState = null;

		for (Iterator iterator = timeoutListeners.iterator(); iterator.hasNext(); ) {
			LocationListener2 listener = (LocationListener2) iterator.next();
			try {
				listener.onTimeoutStateChanged(info);
			} catch (Throwable ex) {
				TrackerLog.logException("GPSService.onLocationChanged.fireGpsTimeoutStateChanged" + listener, ex);
			}
		}
	}

	/**
	 * Returns the last gps fix if it is younger than maxAgeMs, otherwise null.
	 *
	 * @param maxAgeMs max age in milliseconds.
	 */
	public static Location getLastKnownLocation(int maxAgeMs) {

		if (lastLocation != null) {
			long elapsedTime = SystemClock.elapsedRealtime();
			// Returns only fixes strictly younger than maxAgeMs. E.g. stored at 100000 with 5000:
			// returned at 104999, null at 105000. A maxAgeMs of 0 always yields null.
			if (lastLocationTime + maxAgeMs > elapsedTime) {
				return lastLocation;
			}
		}
		return null;
	}

	protected abstract boolean isLocationDisabled();

	protected abstract void updateProviderEnabledInfo();

	protected abstract boolean isProviderRequired();

	protected abstract void cancelLocationUpdateRequest();

	private volatile boolean gpsTimeoutActive;

	protected abstract void requestNativeLocation();

	protected abstract void initLocationManager();

	public boolean isLocationUpdateActive() {
		return gpsTimeoutActive;
	}

	protected void unregisterGpsStatus() {
		LocationManager manager = locationManager;
		if (manager != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				manager.unregisterGnssStatusCallback(gnssCallback);
			} else {
				manager.removeGpsStatusListener(this);
			}
		}
	}

	protected void registerGpsStatus() {
		LocationManager manager = locationManager;
		if (manager != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				manager.registerGnssStatusCallback(AppConfig.appContext.getMainExecutor(), gnssCallback);
			} else {
				manager.addGpsStatusListener(this);
			}
		}
	}

	/**
	 * Stores the time of the last location from another provider.
	 *
	 * @param loc
	 * @param networkOrPassiveTime
	 */
	public void setLastLocationTimestamp(Location loc, long networkOrPassiveTime) {
		lastLocationTimestamp = networkOrPassiveTime;
	}

	protected abstract void shutdownLocationManager();

	/**
	 * Applies the gps configuration; intervals are in milliseconds.
	 */
	public void configure(int hourlyInterval, int lowViewersInterval, int highChargingInterval, AccuracyLevel quality, int weakSignalThresholdMs, int serverSideState) {
		if (quality != null)
			signalQuality = quality;

		if (signalState != serverSideState) {
			boolean on = isWeakSignal();
			try {
				if (on)
					ServiceHelper.setWarning(LocationError.GPS_SIGNAL_WEAK);
				else
					ServiceHelper.removeWarning(LocationError.GPS_SIGNAL_WEAK);
			} catch (Exception ex) {
				TrackerLog.logException("Exception showWarning", ex);
			}
			signalState = serverSideState;
		}

		boolean changed = false;

		if (defaultIntervalMs != hourlyInterval && AppConfig.getGpsUpdateIntervalWarning(hourlyInterval) == null) {
			this.defaultIntervalMs = hourlyInterval;
			changed = true;
		}
		if (serverIntervalLow != lowViewersInterval) {
			if (AppConfig.getGpsViewersIntervalWarning(lowViewersInterval) == null) {
				serverIntervalLow = lowViewersInterval;
				changed = true;
			}
		}

		if (weakSignalTimeoutMs != weakSignalThresholdMs) {
			weakSignalTimeoutMs = weakSignalThresholdMs;
			changed = true;
		}

		if (serverIntervalHigh != highChargingInterval) {
			if (AppConfig.getGpsChargingIntervalWarning(highChargingInterval) == null) {
				serverIntervalHigh = highChargingInterval;
				// the charging monitor only runs when a charging interval is set
				if (highChargingInterval > 0) {
					BatteryChargingMonitor.start(context);
				} else {
					BatteryChargingMonitor.stop();
				}
				changed = true;
			}
		}

		if (changed) {
			updateInterval(true);
		}
	}

	public Location consumePendingLocation() {
		Location pending = pendingLocation;
		if (pending != null) {
			long time = pendingLocationTime;
			long elapsed = pendingLocationElapsed;
			pendingLocation = null;
			pendingLocationTime = -1;
			pendingLocationElapsed = -1;

			dispatchLocation(pending, true, time, elapsed);
			return pending;
		}
		return null;
	}

	/**
	 * Precedence: the default interval, then serverIntervalLow when logged in with a tracking
	 * state > 0, then serverIntervalHigh while charging. When both apply the smaller wins.
	 * Example: 60000/30000/10000 with both gives 10000. Subscribers cap it at 1000, e.g. 60000 ->
	 * 1000, while 500 stays 500.
	 */
	public void updateInterval(boolean isRemoteChange) {
		int oldInterval = currentIntervalMs;
		int intervalTmp = defaultIntervalMs;
		if (NetworkService.getInstance().isLoggedIn() && TrackingService.getStateCode() > 0 && serverIntervalLow > 0) {
			intervalTmp = serverIntervalLow;
		}
		if (BatteryChargingMonitor.charging && serverIntervalHigh > 0) {
			intervalTmp = serverIntervalHigh;
		}
		if (NetworkService.getInstance().isLoggedIn() && TrackingService.getStateCode() > 0 && serverIntervalLow > 0 && BatteryChargingMonitor.charging && serverIntervalHigh > 0) {
			intervalTmp = Math.min(serverIntervalLow, serverIntervalHigh);
		}
		intervalMs = intervalTmp;

		if (hasSubscribers)
			// subscribers need fast updates
			currentIntervalMs = Math.min(1000, intervalMs);
		else {
			currentIntervalMs = intervalMs;
		}
		int interval = currentIntervalMs;
		// Nothing is rescheduled unless the effective interval or the low-rate mode changed.
		if (interval == oldInterval && (interval < weakSignalTimeoutMs) == lowRateMode)
			return;
		boolean lowRateModeTmp = lowRateMode;

		// Compared in milliseconds. E.g. an interval of 10000 against 15000 keeps gps requested
		// continuously instead of scheduling a gap.
		lowRateMode = interval < weakSignalTimeoutMs;

		if (running) {
			if (!gpsTimeoutActive) {
				if (lowRateMode) {
					// short interval: keep requesting location
					requestLocationUpdates(isRemoteChange);
				} else {
					if (!isRemoteChange && lowRateModeTmp) {
						// When leaving low-rate mode by a local change, the period start moves to
						// 5000 ms before the last valid fix, so that fix still counts in the new
						// period. E.g. a fix at 300000 gives a start of 295000, and the next
						// request is due at 295000 + interval.
						if (lastUpdateRequest < lastValidFixTime) { // if last waiting period is already going on, reuse
							lastUpdateRequest = lastRequestTime = lastValidFixTime - 5000;
						}
					}

					// schedule the next request
					long currentTime = SystemClock.elapsedRealtime();
					scheduleNextUpdate(currentTime, isRemoteChange);
				}
			}
		}
	}

	/**
	 * Removes a satellite signal listener.
	 */
	public boolean removeSignalListener(GpsStatusListener listener) {
		synchronized (signalListenersLock) {
			Set newListeners = new HashSet(signalListeners);

			boolean hasListeners = newListeners.size() > 0;
			boolean result = newListeners.remove(listener);
			signalListeners = newListeners; // set new listeners

			boolean noListeners = newListeners.size() == 0;
			if (isProviderRequired()
					&& hasListeners && noListeners) { // no more listeners, stop the gps status updates
				scheduleUnregisterGpsStatus();
			}
			return result;
		}
	}

	/**
	 * Remove a timeout listener.
	 *
	 * @param l The listener to remove
	 */
	public void removeTimeoutListener(LocationListener2 l) {
		synchronized (timeoutListenersLock) {
			Set newListeners = new HashSet(timeoutListeners);
			newListeners.remove(l);
			timeoutListeners = newListeners;
		}

	}

	/**
	 * Remove a subscriber object.
	 */
	public void removeSubscriber(Object subscriber) {
		synchronized (subscribers) {
			subscribers.remove(subscriber);
			updateHasSubscribers();
		}
		updateInterval(false);

	}

	public void removeLocationListener(GpsLocationListener l) {
		synchronized (locationListenersLock) {
			Set newListeners = new HashSet(locationListeners);
			newListeners.remove(l);
			locationListeners = newListeners;
		}
	}

	/**
	 * Phone was moved.
	 */
	@Override
	public void onLocationMoved() {
		onPhoneAccelerated();
	}

	@Override
	public void onResult(TimerEntry handle) {
		if (running) {
			if (TrackingService.getTracker() != this)
				TrackerLog
						.trace("TimeoutHandler called wrong GPS Service object");
			// timer codes: 1 = request location updates, 2 = restart gps, 3 = gps timeout
			switch (handle.timerCode) {
				case 1:
					if (!isLocationDisabled())
						onGpsStateChanged();
					// resume normal scheduling
					requestLocationUpdates(true);
					break;
				case 2:
					restartGps();
					break;
				case 3:
					checkGpsTimeout(-1, false, "handleTimeout", handle, true);
					break;
			}
		}
	}

	/**
	 * Phone was moved: restart gps.
	 */
	@Override
	public void onPhoneAccelerated() {
		MovementMonitor.reset();
		restartGps();
	}

	@Override
	public void onSwitchChanged(boolean on) {
		updateInterval(false);
	}

	/**
	 * Add callback that listens to satellite signal changes.
	 */
	public void addSignalListener(GpsStatusListener listener) {
		synchronized (signalListenersLock) {
			Set newListeners = new HashSet(signalListeners);
			newListeners.add(listener);
			signalListeners = newListeners;
			if (isProviderRequired()) {
				// only when first listener added we register for gps status
				// changes
				if (newListeners.size() == 1)
					scheduleRegisterGpsStatus();
			}
		}
	}

	/**
	 * Add a listener for gps switch and timeout state changes.
	 */
	public void addTimeoutListener(LocationListener2 l) {
		synchronized (timeoutListenersLock) {
			Set newListeners = new HashSet(timeoutListeners);
			newListeners.add(l);
			timeoutListeners = newListeners;
		}
		if (l.wantsSwitchEvents())
			fireGpsSwitchChanged(running);
		if (l.wantsTimeoutEvents()) {
			// send the current timeout state
			TrackingState currentState = timeoutState;
			if (currentState != null)
				l.onTimeoutStateChanged(currentState);
		}
	}

	/**
	 * Starts the gps service.
	 */
	public void start2(Context context) {
		if (running)
			return;
		running = true;
		this.context = context;

		updateInProgress = false;
		weakSignalCount = 0;
		ServiceHelper.removeWarning(LocationError.GPS_SIGNAL_WEAK);
		invalidClientTimeCount = 0;
		duplicateTimeCount = 0;
		distanceRejectCount = 0;
		invalidFixCount = 0;
		goodFixCount = 0;
		lastFixTime = 0;
		lastValidFixTime = 0;

		lastRequestTime = 0;
		lastUpdateRequest = 0;
		lastAcceptedLocation = null;
		lastAcceptedTime = 0;
		gpsTimeoutActive = false;
		timeoutState = null;

		pendingLocation = null;
		pendingLocationTime = -1;
		pendingLocationElapsed = -1;

		lastLocationTimestamp = -1;
		fireGpsSwitchChanged(true);
		onGpsStateChanged();

		try {
			if (AppConfig.gpsExtraCommands && !extraCommandSent) {
				GpsTool.sendGpsExtraCommands(true, true, true, null);
				extraCommandSent = true;
			}
		} catch (Exception ex) {
			TrackerLog.logException("Exception in initLocationManager.sendExtraCommand", ex);
		}

		int lowViewersMs = AppConfig.getGpsViewersIntervalSec();
		// Seconds become milliseconds, e.g. 30 -> 30000. Values <= 0 stay as they are and disable
		// the interval.
		if (lowViewersMs > 0)
			lowViewersMs = 1000 * lowViewersMs;
		// Forcing -1 makes any positive charging interval count as a change in configure, which
		// then starts the charging monitor.
		serverIntervalHigh = -1;
		BatteryChargingMonitor.stop();
		int highChargingMs = AppConfig.getGpsChargingIntervalSec();
		if (highChargingMs > 0)
			highChargingMs = 1000 * highChargingMs;
		configure(1000 * AppConfig.getGpsUpdateIntervalSec(),
				lowViewersMs, highChargingMs,
				AppConfig.gpsAccuracyLimit,
				AppConfig.keepGpsOnThresholdSec * 1000,
				AppConfig.gpsTimeoutWarningNotificationThreshold);
		// configure only updates the interval on a change, so it is applied here in any case.
		updateInterval(false);

		TrackingService.addRemoteListener(this);
		TrackingService.addConnectionListener(this);
		requestLocationUpdates(true);


	}

	/**
	 * Add a subscriber object.
	 */
	public void addSubscriber(Object subscriber) {
		synchronized (subscribers) {
			subscribers.add(subscriber);
			updateHasSubscribers();
		}
		updateInterval(false);
	}

	/**
	 * Stops the gps service and notifies the timeout listeners.
	 */
	public void stop() {
		// running is cleared first, so retry and timer paths see the service stopped. Timer code
		// -1 cancels all of this object's timers.
		running = false;
		cancelLocationUpdates();
		unregisterGpsStatus();
		safeShutdown();
		BatteryChargingMonitor.stop();
		serverIntervalHigh = -1;
		TimerManager.cancelTimeouts(this, -1);
		MovementMonitor.reset();
		gpsTimeoutActive = false;
		timeoutState = null;
		weakSignalCount = 0;
		ServiceHelper.removeWarning(LocationError.GPS_SIGNAL_WEAK);
		distanceRejectCount = 0;

		invalidFixCount = 0;
		goodFixCount = 0;
		invalidClientTimeCount = 0;
		duplicateTimeCount = 0;
		TrackingService.removeRemoteListener(this);
		TrackingService.removeConnectionListener(this);
		fireGpsSwitchChanged(false);
	}

	/**
	 * Add a listener that receives every gps location.
	 */
	public void addLocationListener(GpsLocationListener l) {
		synchronized (locationListenersLock) {
			Set newListeners = new HashSet(locationListeners);
			newListeners.add(l);
			locationListeners = newListeners;
		}
	}

	/**
	 * Notifies the signal listeners.
	 */
	protected void notifySignal(ItemList gpsStatus) {
		fireGpsSignalChanged(gpsStatus);
	}

	/**
	 * The flag makes the next accurate fix skip the window and distance checks. It is answered by
	 * dispatch, or with null on timeout.
	 */
	public void requestImmediateLocation() {
		forceNextLocation = true;
		requestLocationUpdates(true);
	}


	/**
	 * Handles a location from the gps provider.
	 */
	public void onLocationChanged2(Location location) {
		if (!running || location == null || location.getProvider() == null || !location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
			return;
		}

		// a fix with the same gps time as the previous one is counted as invalid
		boolean validStamp = location.getTime() != lastGpsTime;
		long maxTime = location.getTime();
		lastGpsTime = maxTime;
		if (maxTime > maxGpsTime)
			maxGpsTime = maxTime;

		// Duplicate gps times below invalidGpsDataHandlingThreshold are processed normally. At the
		// threshold they are dropped while duplicateTimeCount <= maxInvalidGpsDataRetries. After
		// that a timeout is forced once invalidGpsDataTimeoutThreshold is reached; otherwise the
		// fix is processed.
		if (!validStamp) {
			duplicateTimeCount++;
			invalidClientTimeCount++;
			if (invalidClientTimeCount >= AppConfig.invalidGpsDataHandlingThreshold) {
				if (DebugFlags.debugLog)
					TrackerLog.logTrace("Invalid GPS Client Time because already used: " + location.getTime() + " (maxGpsClientTime: " + maxGpsTime
							+ "). Counter: " + invalidClientTimeCount, true);
				if (duplicateTimeCount <= AppConfig.maxInvalidGpsDataRetries)
					return;
				if (invalidClientTimeCount >= AppConfig.invalidGpsDataTimeoutThreshold) {
					if (DebugFlags.debugLog)
						TrackerLog.logTrace("Forcing GPS Timeout because of invalid GPS Client Time " + location.getTime() + ". Counter: "
								+ invalidClientTimeCount, true);
					// This value becomes the restart delay unchanged, since a positive extraMs is
					// used directly.
					checkGpsTimeout(AppConfig.invalidGpsDataTimeoutDurationMs, false, "onLocationChanged.invalidGpsData", null, true);
					return;
				}
			}
		} else {
			invalidClientTimeCount = 0;
			duplicateTimeCount = 0;
		}
		long currentTime = SystemClock.elapsedRealtime();
		long currentSystemTime = System.currentTimeMillis();
		long idleTime = currentTime - lastFixTime;

		// Every gps fix past the duplicate check updates the static last location, accepted or
		// not.
		lastLocation = location;
		lastLocationTime = currentTime;
		// A gap over 10 s restarts the warm-up count.
		if (idleTime > 10000) {
			goodFixCount = 0;
		}
		if (weakSignalCount > 0) {
			weakSignalCount = 0;
			ServiceHelper.removeWarning(LocationError.GPS_SIGNAL_WEAK);
		}

		// false if a valid fix was already taken in the current interval (.5 sec tolerance)
		boolean firstFixInRequestWindow = !(currentTime - lastValidFixTime < intervalMs - 500 && lastValidFixTime > lastUpdateRequest);
		if (forceNextLocation)
			firstFixInRequestWindow = true;

		float locationAccuracy = location.getAccuracy();
		boolean isLocGood = signalQuality == AccuracyLevel.VeryPoor
				|| (locationAccuracy > 0 && locationAccuracy <= signalQuality.getThreshold());
		boolean accept = firstFixInRequestWindow && isLocGood;
		if (!isLocGood) {

			invalidFixCount++;

		} else {
			invalidFixCount = 0;

		}

		// Warm-up rule: a fix is accepted only once goodFixCount reaches minGpsFixesBeforeValid.
		// With fixGpsSpeedBug it must also reach fixSpeedBugMinGpsFixes. A speed change between
		// 4.85 and 7 m/s is then dropped, e.g. 10 -> 15.5 m/s gives a difference of 5.5, so the
		// fix is rejected.
		if (accept) {

			goodFixCount++;
			if (goodFixCount >= AppConfig.minGpsFixesBeforeValid) {
				if (AppConfig.fixGpsSpeedBug) {
					if (goodFixCount >= AppConfig.fixSpeedBugMinGpsFixes) {
						// drop fixes with a suspicious jump in speed
						float speedDiff = Math.abs(location.getSpeed() - lastSpeed);
						if ((speedDiff > 4.85) && (speedDiff < 7)) {
							accept = false;
						}
					} else {
						accept = false;
					}
				}
			} else {
				accept = false;
			}
		}
		// lastSpeed is updated for every fix, including rejected ones, so the next speed check
		// compares against the latest fix.
		lastSpeed = location.getSpeed();
		if (accept) {
			lastValidFixTime = currentTime;
		}
		boolean deliverLocation;
		boolean forceCheckTimeout = false;


		// The distance filter applies only when enabled, not forced, and a fix was already
		// accepted. If another provider reported at or after the last accepted fix,
		// skipNetworkLocationIfGpsOk delivers without measuring the distance. Otherwise the fix
		// must lie at least minGpsDistanceMeters meters away.
		if (accept && !forceNextLocation && AppConfig.minGpsDistanceMeters > 0 && lastAcceptedLocation != null) {

			if (AppConfig.skipNetworkLocationIfGpsOk
					&& lastLocationTimestamp >= lastAcceptedTime) {
				deliverLocation = accept;
			} else {
				float dist = lastAcceptedLocation.distanceTo(location);
				if (dist < 0)
					TrackerLog.trace("Error: Negative distance");
				deliverLocation = dist >= AppConfig.minGpsDistanceMeters;
			}
			if (deliverLocation) {
				distanceRejectCount = 0;

			} else {
				// too close to the last location: keep it as pending
				pendingLocation = location;
				pendingLocationTime = currentSystemTime;
				pendingLocationElapsed = currentTime;

				distanceRejectCount++;
				// Once distanceRejectCount reaches AppConfig.alarmDelayWarningThresholdMs
				// held-back fixes, gps is stopped through checkGpsTimeout with checkContext set.
				if (AppConfig.alarmDelayWarningThresholdMs > 0 && distanceRejectCount >= AppConfig.alarmDelayWarningThresholdMs) {
					distanceRejectCount = 0;
					forceCheckTimeout = true;
				}
			}
		} else {
			deliverLocation = accept;
		}


		if (running) {
			if (Build.VERSION.SDK_INT >= 34 && altitudeConverter != null && location.hasAltitude() && !location.hasMslAltitude()) {
				try {
					((AltitudeConverter) altitudeConverter).addMslAltitudeToLocation(context, location);
				} catch (IOException e) {
					// altitude data not available, ignore
				}
			}

			// Listeners receive every fix, including rejected ones, with isLocGood telling them
			// apart.
			for (Iterator iterator = locationListeners.iterator(); iterator.hasNext(); ) {
				GpsLocationListener locationListener = (GpsLocationListener) iterator.next();
				try {
					locationListener.onLocation(location, isLocGood);
				} catch (Throwable ex) {
					TrackerLog.logException("GPSService.onLocationChanged.notify" + locationListener, ex);
				}
			}
		}

		lastFixTime = currentTime;
		if (deliverLocation) {
			if (pendingLocation != null) {
				pendingLocation = null;
				pendingLocationTime = -1;
				pendingLocationElapsed = -1;
			}
			dispatchLocation(location, forceNextLocation, currentSystemTime, currentTime);
		}

		if (forceCheckTimeout) {
			// too many locations held back by the minimum distance: wait for motion
			checkGpsTimeout(-1, true, "onLocationChanged.waitForMotion", null, true);
		} else if (!lowRateMode && accept) {
			// In normal-rate mode an accepted fix ends the request window.
			scheduleNextUpdate(currentTime, true);
		}
	}

	/**
	 * cancel location listener request (subscriptions are not affected)
	 */
	public void cancelLocationUpdates() {
		// A no-op without an active request. Timeout timers (code 3) are dropped because no
		// deadline applies after a cancel.
		synchronized (updateLock) {
			if (updateInProgress) {
				lastCancelTime = SystemClock.elapsedRealtime();
				updateInProgress = false;
				// no gps timeout event is valid when no location request is
				// active
				TimerManager.cancelTimeouts(this, 3);
				if (isProviderRequired()) {
					safeCancelLocationRequest();
					WakeLockManager.setGpsActive(false);
				}
			}
		}
	}

	/**
	 * Only a crossing between a state > 0 and <= 0 changes the interval.
	 */
	@Override
	public void onStateChanged(int oldState, int newState, String message) {
		boolean old = oldState > 0;
		boolean newValue = newState > 0;
		if (old != newValue) {
			// Tracking state changed from on to off or vice versa.
			// We also should change the tracking interval.
			updateInterval(false);
		}
	}

	/**
	 * Counts satellites with positive SNR, while the GnssStatus path counts satellites used in the
	 * fix.
	 */
	@Override
	public void onGpsStatusChanged(int event) {
		LocationManager manager = locationManager;
		if (manager != null) {
			GpsStatus status = manager.getGpsStatus(null);
			ItemList items = buildLegacySignalStatus(status);
			notifySignal(items);
		}
	}


	/**
	 * Counts the satellites used in the fix.
	 *
	 * @param loc gnss status
	 * @return signal status with the number of used satellites
	 */
	protected ItemList buildSignalStatus(GnssStatus loc) {
		List<GpsSatellite> satList = new ArrayList<>();


		int good = 0;
		for (int i = 0; i < loc.getSatelliteCount(); i++) {
			if (loc.usedInFix(i)) {
				good++;
			}

		}

		ItemList result = new ItemList();

		result.setCount(good);
		return result;
	}

	protected ItemList buildLegacySignalStatus(GpsStatus loc) {
		List<GpsSatellite> satList = new ArrayList<GpsSatellite>();


		int good = 0;
		for (GpsSatellite satellite : loc.getSatellites()) {
			if (satellite.getSnr() > 0) {
				good++;
			}

		}

		ItemList result = new ItemList();

		result.setCount(good);
		return result;
	}

	/**
	 * Elapsed realtime of the last accepted fix, 0 before any.
	 */
	public long getLastGpsTime() {
		return lastValidFixTime;
	}

	public TrackingState getTimeoutState() {
		return timeoutState;
	}

	GnssStatus.Callback gnssCallback;

	/**
	 * The callback exists from API N, but registerGpsStatus uses it only from API R.
	 */
	protected AbstractGpsService() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			gnssCallback = new GnssStatus.Callback() {
				@Override
				public void onSatelliteStatusChanged(GnssStatus status) {
					super.onSatelliteStatusChanged(status);
					ItemList result = buildSignalStatus(status);
					notifySignal(result);
				}
			};

		}
	}


}
