package app.util2;

import android.location.Location;

import app.config.AppConfig;

import com.telriria.trackingservice.service.NetworkService;
import com.telriria.trackingservice.service.TrackingService;

/**
 * Carries out the commands that act on the tracking service itself.
 */
public abstract class RemoteCommands {

	/** A fix that a command asked for goes to the server at once; null means none came in time. */
	public static void onLocationUpdate(Location loc) {
		if (loc != null) NetworkService.getInstance().requestPoll();
	}

	/**
	 * Stops the tracking service, after resetting the GPS when asked to, and starts it again when
	 * restart is set, after delaySec seconds. With killProcess the process ends after the stop.
	 */
	public static void shutdownService(final boolean restart, final boolean resetGps, final boolean xtraOnly, final int delaySec,
			final boolean killProcess, final int pidToKill) {
		new Thread(new Runnable() {
			public void run() {
				if (resetGps) GpsTool.sendGpsExtraCommands(true, xtraOnly, true, null);
				TrackingService.stopTrackingService();
				TrackingService.awaitStop(30000);
				if (restart) {
					try {
						Thread.sleep(1000L * delaySec);
					} catch (InterruptedException e) {
						return;
					}
					TrackingService.startService(AppConfig.appContext);
				}
				if (killProcess) android.os.Process.killProcess(pidToKill > 0 ? pidToKill : android.os.Process.myPid());
			}
		}, "RemoteCommands.shutdown").start();
	}
}
