/*
 * Periodically reads the battery state and hands it to NetworkService. start records the context
 * and reads at once. reportBatteryInfo builds each reading from the battery-changed sticky intent
 * and then re-arms the code-0 timer. That timer's PollListener calls back into updateBatteryInfo,
 * so the loop keeps itself going only while running is true. stop clears running, cancels the
 * timer and drops the context, which turns any pending update into a no-op.
 */
package monitor;

import app.config.AppConfig;
import app.timer.TimerEntry;
import app.timer.TimerManager;
import app.util2.ResultCallback;
import app.util2.TrackerLog;

import app.tracking.notify.ServiceHelper;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.telriria.trackingservice.service.NetworkService;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BatteryInfoReporter {
  private static boolean running;
  private static Context appContext;
  private static IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
  /**
   * Compared with AppConfig.batteryMonitorIntervalSec by applyPollInterval to detect a changed
   * setting.
   */
  private static int pollIntervalSec = AppConfig.batteryMonitorIntervalSec;

  private static ResultCallback pollListener = new PollListener();

  public static class BatteryInfo {
    public float chargeLevel = -1;
    public int voltage = -1;
    public int temperature = -1;
    public long clientTime;
    public boolean charging = false;

    public JSONObject toJson() {
      JSONObject result = new JSONObject();
      try {
        result.put("chargeLevel", this.chargeLevel);
        result.put("voltage", this.voltage);
        result.put("temperature", this.temperature);
        result.put("clientTime", this.clientTime);
        result.put("charging", this.charging);
      } catch (JSONException ex) {
        TrackerLog.logException("BatterInfo.toJsonString", ex);
      }
      return result;
    }
  }

  private static class PollListener implements ResultCallback {
    @Override
    public void onResult(TimerEntry timerEntry) {
      if (running) {
        onTimer();
      }
    }
  }

  static void onTimer() {
    updateBatteryInfo();
  }

  public static void applyPollInterval() {
    int intervalSec = AppConfig.batteryMonitorIntervalSec;
    if (pollIntervalSec != intervalSec) {
      // Saved before stop() nulls appContext; if the reporter was never started, there is nothing
      // to restart.
      Context context = appContext;
      stop();
      pollIntervalSec = intervalSec;
      if (context != null) {
        start(context);
      }
    }
  }

  private static void reportBatteryInfo(Context context, Intent intent) {
    BatteryInfo info = new BatteryInfo();
    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
    if (level > -1 && scale > 0) {
      // Percent of scale; for example, level 45 on scale 200 gives 22.5. chargeLevel stays -1 when
      // either extra is missing or scale is zero.
      info.chargeLevel = ((float) (level * 100)) / scale;
    }
    info.temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
    info.voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
    info.clientTime = System.currentTimeMillis();
    // Charging state comes from a fresh query, not from BatteryChargingMonitor.charging.
    info.charging = BatteryChargingMonitor.isCharging(context);
    NetworkService.getInstance().setBatteryInfoProvider(info);
    // The timer is re-armed only here, so a reading that throws (for example, on a null intent)
    // sets no further timer.
    if (running) {
      TimerManager.setTimer(pollIntervalSec * 1000, pollListener, 0, true);
    }
  }

  public static void start(Context context) {
    running = true;
    appContext = context;
    pollIntervalSec = AppConfig.batteryMonitorIntervalSec;
    updateBatteryInfo();
  }

  public static void stop() {
    running = false;
    TimerManager.cancelTimeouts(pollListener, -1);
    appContext = null;
  }

  private static void updateBatteryInfo() {
    Context context = appContext;
    if (context != null) {
      try {
        Intent intent = ServiceHelper.registerReceiverSafely(null, batteryFilter);
        reportBatteryInfo(context, intent);
      } catch (Exception ex) {
        TrackerLog.logException("UpdateBatteryInfo", ex);
      }
    }
  }
}
