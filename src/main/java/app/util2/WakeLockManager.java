/*
 * Manages one partial wake lock and decides whether it should be held. The decision depends on
 * AppConfig.wakeLockMode, whether the service runs, GPS activity, and a set of holder objects.
 * Every state change goes through updateWakeLockState, which is synchronized on the class, as are
 * addHolder and removeHolder. The PowerManager and wake lock are created by the first
 * onServiceStateChanged call that has a non-null context.
 */
package app.util2;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;
import android.view.WindowManager;

import app.config.AppConfig;
import tracking.ScreenSleepMode;

import java.util.HashSet;
import java.util.Set;

public abstract class WakeLockManager {

	private enum WakeLockState { NONE, CPU_ON, SCREEN_ON };
	private static PowerManager powerManager;
	private static android.os.PowerManager.WakeLock wakeLock;

	private static Set lockHolders = new HashSet();
	private static boolean serviceRunning;
	private static boolean gpsActive;
	
	private static WakeLockState currentState = WakeLockState.NONE;

	private static synchronized void updateWakeLockState() {
		WakeLockState targetState = WakeLockState.NONE;
		switch (AppConfig.wakeLockMode) {
			case ScreenAlwaysOn:
				targetState = WakeLockState.SCREEN_ON;
				break;
			case NoSleepOnGPS:
				targetState = gpsActive ? WakeLockState.CPU_ON : WakeLockState.NONE;
				break;
			case NeverSleep:
				targetState = WakeLockState.CPU_ON;
				break;
			case None:
				targetState = WakeLockState.NONE;
				break;
		}
		// A stopped service forces NONE whatever the mode or holders. Any holder while running
		// forces CPU_ON, even over SCREEN_ON.
		if (!serviceRunning) targetState = WakeLockState.NONE;
		else if (!lockHolders.isEmpty()) targetState = WakeLockState.CPU_ON;
		if (targetState != currentState) {
			// CPU_ON and SCREEN_ON use the same partial lock, so only moves into or out of NONE
			// touch it. Switching between CPU_ON and SCREEN_ON just records the new state;
			// keepScreenOn handles the screen through a window flag.
			if ((targetState == WakeLockState.NONE) != (currentState == WakeLockState.NONE)) {
				if (wakeLock.isHeld()) {
					wakeLock.release();
				}
				if (powerManager != null && targetState != WakeLockState.NONE) {
					wakeLock.acquire();
				}
			}
			currentState = targetState;
		}
	}

	
	public static boolean isScreenAlwaysOn() {
		return AppConfig.wakeLockMode == ScreenSleepMode.ScreenAlwaysOn;
	}

	public static void keepScreenOn(Activity activity) {
		if (isScreenAlwaysOn()) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	public static void refresh() {
		updateWakeLockState();
	}

	public static void onServiceStateChanged(boolean serviceRunning, Context context) {
		try {
			if (powerManager == null && context != null) {
				powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
				wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.telriria.rtt2.std");
			}
			WakeLockManager.serviceRunning = serviceRunning;
			updateWakeLockState();
		} catch (Exception e) {
			ErrorLogger.logException("Exception on WakeLockManager.serviceStateChanged", e);
		}
	}

	public static void addHolder(Object obj) {
		synchronized (WakeLockManager.class) {
			lockHolders.add(obj);
			updateWakeLockState();
		}
	}

	public static void removeHolder(Object obj) {
		synchronized (WakeLockManager.class) {
			lockHolders.remove(obj);
			updateWakeLockState();
		}
	}

	public static void setGpsActive(boolean active) {
		// gpsActive changes the target only in NoSleepOnGPS mode.
		gpsActive = active;
		updateWakeLockState();
	}
}
