/*
 * Keeps a process-wide charging flag in step with power connect and disconnect broadcasts. On
 * every broadcast it asks the running tracker to recompute its interval. start seeds the flag from
 * isCharging and registers PowerReceiver; stop clears the flag and unregisters. Both methods are
 * synchronized and guarded by started, so a repeated call does nothing.
 */
package monitor;

import app.util2.TrackerLog;

import app.tracking.notify.ServiceHelper;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.telriria.trackingservice.service.AbstractGpsService;
import com.telriria.trackingservice.service.TrackingService;

public abstract class BatteryChargingMonitor {
  private static Context appContext;
  public static boolean charging;
  private static boolean started;
  private static PowerReceiver powerReceiver = new PowerReceiver();
  private static IntentFilter powerFilter = new IntentFilter();

  static {
    powerFilter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
    powerFilter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
  }

  public static boolean isCharging(Context context) {
    boolean result = false;
    try {
      // As with Context.registerReceiver, a null receiver asks for the current sticky
      // battery-changed intent; if that is null, getIntExtra throws and the catch yields false.
      Intent batteryIntent = ServiceHelper.registerReceiverSafely(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
      // Only AC and USB count; any other plugged value, or -1 when the extra is missing, gives
      // false.
      if (status == BatteryManager.BATTERY_PLUGGED_AC || status == BatteryManager.BATTERY_PLUGGED_USB) {
        // Are we charging / charged?
        result = true;
      }
    } catch (Exception ex) {
      TrackerLog.logException("isBatteryCharging", ex);
    }
    return result;
  }

  public static class PowerReceiver extends BroadcastReceiver {
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(Context context, Intent intent) {
      if ("android.intent.action.ACTION_POWER_CONNECTED".equals(intent.getAction())) {
        charging = true;
      } else if ("android.intent.action.ACTION_POWER_DISCONNECTED".equals(intent.getAction())) {
        charging = false;
      }
      // called regardless
      AbstractGpsService tracker = TrackingService.getTracker();
      if (tracker != null) {
        tracker.updateInterval(false);
      }
    }
  }

  static synchronized public void start(Context context) {
    if (!started) {
      started = true;
      appContext = context;
      charging = false;
      try {
        // The flag is reset to false first, so a failing query leaves it false rather than stale.
        charging = isCharging(context);
        ServiceHelper.registerReceiverSafely(powerReceiver, powerFilter);
      } catch (Exception e) {
        TrackerLog.logException("Batterycharging.start", e);
      }

    }
  }

  static synchronized public void stop() {
    if (started) {
      charging = false;
      started = false;
      // The receiver is unregistered only when start recorded a context.
      if (appContext != null) {
        try {
          ServiceHelper.unregisterReceiverSafely(powerReceiver, "BatteryChargingMonitor");
        } catch (Exception ex) {
          TrackerLog.logException("Exception in BatteryChargingMonitor", ex);
        }
        appContext = null;
      }
    }
  }
}
