package com.telriria.trackingservice.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;

import app.api.model.ViewerStatus;
import app.config.AppConfig;
import app.timer.TimerManager;
import app.tracking.notify.ServiceHelper;
import app.util2.GcmRegistration;
import app.util2.RemoteCommands;
import app.util2.TrackerLog;

import com.telriria.trackingservice.dto.TrackingState;

import commands.SmsCommand;

import listener.GpsStatusListener;
import listener.LocationListener2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The app's foreground tracking service. It owns the location tracker that
 * AbstractGpsService.create() makes, drives NetworkService and hands the positions on. Every
 * listener that the app registers with it, under whatever add method, goes into one registry;
 * each event goes to the listeners that implement its type.
 */
public class TrackingService extends Service {

	/**
	 * Hears the service start and stop, its state and the age of the last fix. Each event is
	 * handed on under every name the screens implement.
	 */
	public interface TrackingListener {
		default void onServiceStarted() {
		}

		default void onStarted() {
		}

		default void onServiceStopped() {
		}

		default void onShutdown() {
		}

		default void onStatusChanged() {
		}

		default void onStatusUpdate(TrackingState state) {
		}

		default void onSignalLost() {
		}

		default void onElapsedTimeChanged(long elapsedTime, long currentTimeMillis) {
		}
	}

	public static final HashSet<Object> listeners = new HashSet<>();
	public static volatile TrackingService runningInstance;
	public static volatile boolean isRunning;
	public static volatile boolean running;
	public static volatile boolean initialized;
	public static volatile long startedAt;
	public static volatile TrackingState state;
	public static HandlerThread loopThread;

	private static volatile AbstractGpsService tracker;
	private static volatile Location lastLocation;
	private static volatile long lastLocationElapsed;
	private static volatile boolean positionRequested;
	private static final Object stopLock = new Object();

	public static void startService(Context context) {
		startServiceWithExtras(context, null);
	}

	/** Starts the service; the extras (remoteStart, startreason) go with its start intent. */
	public static void startServiceWithExtras(Context context, Map<String, String> extras) {
		Intent intent = new Intent(context, TrackingService.class);
		if (extras != null) {
			for (Map.Entry<String, String> e : extras.entrySet()) intent.putExtra(e.getKey(), e.getValue());
		}
		if (Build.VERSION.SDK_INT >= 26) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
		// Running from the request on: a screen opened right after the start finds the service.
		isRunning = true;
	}

	public static void stopTrackingService() {
		TrackingService ts = runningInstance;
		if (ts != null) ts.stopSelf();
	}

	/**
	 * Waits until the service has stopped, at most timeoutMs. A negative value does not wait:
	 * MainActivity's stop calls awaitStop(-1) before stopTrackingService, on the running service.
	 */
	public static void awaitStop(long timeoutMs) {
		long end = SystemClock.elapsedRealtime() + timeoutMs;
		synchronized (stopLock) {
			while (isRunning) {
				long wait = end - SystemClock.elapsedRealtime();
				if (timeoutMs < 0 || wait <= 0) return;
				try {
					stopLock.wait(wait);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/** Switches the tracker off; the service and its server connection go on. */
	public static void pauseTracking() {
		AbstractGpsService t = tracker;
		if (t != null) t.stop();
		fireStatusChanged();
	}

	public static void resumeTracking() {
		TrackingService ts = runningInstance;
		AbstractGpsService t = tracker;
		if (ts != null && t != null) t.start2(ts);
		fireStatusChanged();
	}

	/**
	 * Carries out shortcut and SMS commands: start the service (GPS starts with it as the settings
	 * say), stop it, switch GPS on or off, or take a position at once.
	 */
	public static void processRemoteCommands(Context context, List<SmsCommand> commands) {
		for (SmsCommand c : commands) {
			if (c.shutdown) stopTrackingService();
			else if (!isRunning && (c.startServiceForTracking || c.startTracking)) startService(context);
			else if (c.startTracking) resumeTracking();
			else if (c.stopTracking) pauseTracking();
			if (c.sendToSender && c.sender != null && AppConfig.allowRemoteCommandSms) RemoteCommands.answerBySms(c.sender);
			if (c.requestPosition) positionRequested = true;
		}
		requestPendingPosition();
	}

	/** A position asked for before the tracker existed is asked for once it does. */
	private static void requestPendingPosition() {
		AbstractGpsService t = tracker;
		if (positionRequested && t != null) {
			positionRequested = false;
			t.requestImmediateLocation();
		}
	}

	public static boolean isTrackingEnabled() {
		return tracker != null && AbstractGpsService.running;
	}

	public static AbstractGpsService getTracker() {
		return tracker;
	}

	/** The viewers as the last poll reported them, or null before the first one. */
	public static ViewerStatus getSettings() {
		return NetworkService.getInstance().getViewerStatus();
	}

	/** The number of viewers watching now. */
	public static int getStateCode() {
		return ViewerStatus.viewerCountOf(getSettings());
	}

	public static NetworkService.TrackSyncInfo getStatus() {
		return NetworkService.getInstance().getSyncInfo();
	}

	/** The tracker's timeout state, or null while the tracker waits for no fix. */
	public static TrackingState getLatestRecord() {
		AbstractGpsService t = tracker;
		return t != null ? t.getTimeoutState() : null;
	}

	/** Elapsed time of the last GPS fix in milliseconds, -1 without one. */
	public static long getLastFixTime() {
		AbstractGpsService t = tracker;
		return t != null ? t.getLastGpsTime() : -1;
	}

	/** The last position this service handed on, if it is younger than maxAgeMs. */
	public static Location getCachedLocation(int maxAgeMs) {
		Location loc = lastLocation;
		return loc != null && SystemClock.elapsedRealtime() - lastLocationElapsed < maxAgeMs ? loc : null;
	}

	public static Location getRecentLocation(int maxAgeMs) {
		Location loc = getCachedLocation(maxAgeMs);
		return loc != null ? loc : getGpsLocation(maxAgeMs);
	}

	/** The tracker's last GPS fix, if it is younger than maxAgeMs. */
	public static Location getGpsLocation(int maxAgeMs) {
		return AbstractGpsService.getLastKnownLocation(maxAgeMs);
	}

	/** The freshest position the app or the system knows, if it is younger than maxAgeMs. */
	public static Location getBestLocation(Context context, int maxAgeMs) {
		Location loc = getRecentLocation(maxAgeMs);
		if (loc != null) return loc;
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && System.currentTimeMillis() - l.getTime() < maxAgeMs && (loc == null || l.getTime() > loc.getTime())) loc = l;
			}
		} catch (SecurityException e) {
			TrackerLog.logException("Exception TrackingService.getBestLocation", e);
		}
		return loc;
	}

	/** Takes a position the tracker accepted: it is queued for the server and shown. */
	public static void dispatchLocation(Location loc, boolean forced, long systemMs, long elapsedMs) {
		if (loc == null) return;
		lastLocation = loc;
		lastLocationElapsed = SystemClock.elapsedRealtime();
		NetworkService.getInstance().queueLocation(loc);
		if (forced) NetworkService.getInstance().requestPoll();
		boolean accurate = AbstractGpsService.isAccurate(loc);
		for (Object l : copyListeners()) {
			if (l instanceof AbstractGpsService.GpsLocationListener) ((AbstractGpsService.GpsLocationListener) l).onLocation(loc, accurate);
			if (l instanceof TrackingListener) ((TrackingListener) l).onElapsedTimeChanged(elapsedMs, systemMs);
		}
	}

	// ---- the listener registry ----

	private static void add(Object listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
		AbstractGpsService t = tracker;
		if (t != null) attach(t, listener);
	}

	private static void remove(Object listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
		AbstractGpsService t = tracker;
		if (t == null) return;
		if (listener instanceof LocationListener2) t.removeTimeoutListener((LocationListener2) listener);
		if (listener instanceof GpsStatusListener) t.removeSignalListener((GpsStatusListener) listener);
	}

	/** The tracker tells its switch, timeout and signal events to the listeners of those types. */
	private static void attach(AbstractGpsService t, Object listener) {
		if (listener instanceof LocationListener2) t.addTimeoutListener((LocationListener2) listener);
		if (listener instanceof GpsStatusListener) t.addSignalListener((GpsStatusListener) listener);
	}

	private static List<Object> copyListeners() {
		synchronized (listeners) {
			return new ArrayList<>(listeners);
		}
	}

	public static void addConnectionListener(Object l) { add(l); }
	public static void removeConnectionListener(Object l) { remove(l); }
	public static void addRemoteListener(Object l) { add(l); }
	public static void removeRemoteListener(Object l) { remove(l); }
	public static void addPositionListener(Object l) { add(l); }
	public static void removePositionListener(Object l) { remove(l); }
	public static void addLoopListener(Object l) { add(l); }
	public static void removeLoopListener(Object l) { remove(l); }
	public static void addLocationSink(Object l) { add(l); }
	public static void removeLocationSink(Object l) { remove(l); }
	public static void addCommandListener(Object l) { add(l); }
	public static void removeCommandListener(Object l) { remove(l); }
	public static void addEventListener(Object l) { add(l); }
	public static void removeEventListener(Object l) { remove(l); }
	public static void addStatusListener(Object l) { add(l); }
	public static void removeStatusListener(Object l) { remove(l); }
	public static void addStateListener(Object l) { add(l); }
	public static void removeStateListener(Object l) { remove(l); }
	public static void addObjectListener(Object l) { add(l); }
	public static void removeObjectListener(Object l) { remove(l); }
	public static void addSink(Object l) { add(l); }
	public static void removeSink(Object l) { remove(l); }
	public static void addAppListener(Object l) { add(l); }
	public static void removeAppListener(Object l) { remove(l); }

	private static void fireStatusChanged() {
		TrackingState s = getLatestRecord();
		for (Object l : copyListeners()) {
			if (l instanceof TrackingListener) {
				((TrackingListener) l).onStatusChanged();
				((TrackingListener) l).onStatusUpdate(s);
			}
		}
	}

	// ---- the service ----

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AppConfig.init(getApplicationContext());
		runningInstance = this;
		startedAt = System.currentTimeMillis();
		loopThread = new HandlerThread("TrackingService.loop");
		loopThread.start();
		TimerManager.init(this);
		ServiceHelper.onServiceCreated(this);
		ServiceHelper.ensureForegroundMode();
		NetworkService.getInstance().start(this);
		GcmRegistration.init(this);
		AbstractGpsService t = AbstractGpsService.create(this);
		for (Object l : copyListeners()) attach(t, l);
		tracker = t;
		isRunning = running = initialized = true;
		// GPS starts with the service unless the settings keep it for when someone watches.
		if (AppConfig.enableGpsOnServiceStart && (!AppConfig.gpsOnViewers || getStateCode() >= 1)) t.start2(this);
		requestPendingPosition();
		for (Object l : copyListeners()) {
			if (l instanceof TrackingListener) {
				((TrackingListener) l).onServiceStarted();
				((TrackingListener) l).onStarted();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ServiceHelper.ensureForegroundMode();
		if (intent != null && intent.getStringExtra("startreason") != null)
			TrackerLog.trace("TrackingService started: " + intent.getStringExtra("startreason"));
		return START_STICKY;
	}

	/** Takes the settings again after they changed. */
	public void reloadConfiguration() {
		AbstractGpsService t = tracker;
		if (t != null && AbstractGpsService.running) {
			t.stop();
			t.start2(this);
		}
		NetworkService.getInstance().requestPoll();
	}

	@Override
	public void onDestroy() {
		AbstractGpsService t = tracker;
		if (t != null) t.stop();
		tracker = null;
		NetworkService.getInstance().stop();
		TimerManager.release();
		ServiceHelper.stopService();
		loopThread.quitSafely();
		runningInstance = null;
		synchronized (stopLock) {
			isRunning = running = false;
			stopLock.notifyAll();
		}
		for (Object l : copyListeners()) {
			if (l instanceof TrackingListener) {
				((TrackingListener) l).onServiceStopped();
				((TrackingListener) l).onShutdown();
			}
		}
		super.onDestroy();
	}
}
