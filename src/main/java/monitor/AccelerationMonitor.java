/*
 * Detects phone movement from the accelerometer in timed bursts. start looks up the sensor and
 * calls resumeSampling. That method arms a code-0 timer for the next burst, then calls
 * startSampling, which arms a code-1 timer to end the current burst and registers the listener.
 * ScheduleListener routes those two timer codes back to resumeSampling and stopSampling. While
 * registered, SensorListener compares each reading with the previous one and reports any jump
 * above the threshold on any axis to the callback.
 */
package monitor;

import app.config.AppConfig;
import app.timer.TimerEntry;
import app.timer.TimerManager;
import app.util2.ResultCallback;
import app.util2.TrackerLog;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class AccelerationMonitor {
  private SensorListener sensorListener = new SensorListener();
  private ScheduleListener wakeupListener = new ScheduleListener();
  private SensorManager sensorManager;
  private Sensor accelerometer;
  private AccelerationCallback callback = null;
  /**
   * Set to false at each registration, so the first event of a burst only stores the baseline and
   * cannot trigger.
   */
  private boolean hasLastReading;
  public boolean running;
  private boolean sampling;
  private long activeIntervalSec = AppConfig.moveMonitorIntervalSec;
  /**
   * Holds AppConfig.moveMonitorSampleDurationSec and is the delay of the code-1 timer that ends
   * each sampling burst.
   */
  private long idleIntervalSec = AppConfig.moveMonitorSampleDurationSec;
  private float lastX;
  private float lastY;
  private float lastZ;

  public interface AccelerationCallback {
    void onPhoneAccelerated();
  }

  private class ScheduleListener implements ResultCallback {
    @Override
    public void onResult(TimerEntry entry) {
      // Timers that fire after stop() do nothing, because stop clears running before anything
      // else.
      if (running) {
        switch (entry.timerCode) {
          case 0:
            resumeSampling();
            break;
          case 1:
            stopSampling();
            break;
            default:
              break;
        }
      }
    }
  }

  private class SensorListener implements SensorEventListener {
    @Override
    public void onSensorChanged(SensorEvent event) {
      if (callback != null) {
        if (event.values == null || event.values.length < 3) {
          return;
        }
        if (hasLastReading) {
          // Each axis is tested on its own; for instance, with a threshold of 1.5, Z going from
          // 9.8 to 11.5 (difference 1.7) triggers even if X and Y are unchanged.
          if (Math.abs(event.values[0] - lastX) > AppConfig.moveAccelerationThreshold
              || Math.abs(event.values[1] - lastY) > AppConfig.moveAccelerationThreshold
              || Math.abs(event.values[2] - lastZ) > AppConfig.moveAccelerationThreshold) {
            try {
              // Calls cancelTimeouts for code 0, the code that drives resumeSampling, before
              // reporting; the current burst's code-1 timer still goes on to call stopSampling.
              TimerManager.cancelTimeouts(wakeupListener, 0);
              callback.onPhoneAccelerated();
            } catch (Exception ex) {
              TrackerLog.logException("Ex on calling onPhoneAccelerated", ex);
            }
          }
        }
        // The baseline follows every reading, so consecutive samples are compared; a slow drift
        // spread over many events never crosses the threshold.
        lastX = event.values[0];
        lastY = event.values[1];
        lastZ = event.values[2];
        hasLastReading = true;
      }
    }
    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
  }

  /**
   * Only checks for a default accelerometer and leaves instance state alone; any exception is
   * logged and gives false.
   */
  public static boolean hasAccelerometer(Context context) {
    boolean result = false;
    try {
      SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
      if (sensorManager != null) {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
          result = true;
        }
      }
    } catch (Exception ex) {
      TrackerLog.logException("Ex on AccelerationMonitor.init", ex);
    }
    return result;
  }

  private boolean startSampling() {
    try {
      if (accelerometer != null && sensorManager != null) {
        // Unregisters first so that a restart begins from an unregistered listener.
        if (sampling) {
          stopSampling();
        }
        TimerManager.setTimer(idleIntervalSec * 1000L, wakeupListener, 1, true);
        hasLastReading = false;
        sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        sampling = true;
      }
    } catch (Exception e) {
      TrackerLog.logException("Ex on startSampling", e);
    }
    // Stays false when no sensor service or accelerometer was found, or when an exception is
    // thrown before sampling is set.
    return sampling;
  }

  private boolean resumeSampling() {
    if (running) {
      // Arms the next resume before starting the burst, so the cycle repeats; with 60 s and 10 s,
      // the sensor is on for 10 s of every 60 s.
      TimerManager.setTimer(activeIntervalSec * 1000L, wakeupListener, 0, true);
      return startSampling();
    }
    return false;
  }

  private void stopSampling() {
    if (sensorManager != null && sensorListener != null) {
      sensorManager.unregisterListener(sensorListener);
      sampling = false;
    }
  }

  public void resetIntervals() {
    if (activeIntervalSec != AppConfig.moveMonitorIntervalSec || idleIntervalSec != AppConfig.moveMonitorSampleDurationSec) {
      // running and callback are saved here because stop() clears both.
      boolean wasRunning = running;
      AccelerationCallback cb = callback;
      stop();
      activeIntervalSec = AppConfig.moveMonitorIntervalSec;
      idleIntervalSec = AppConfig.moveMonitorSampleDurationSec;
      if (wasRunning && cb != null) {
        start(cb);
      }
    }
  }

  public boolean start(AccelerationCallback callback) {
    running = true;
    activeIntervalSec = AppConfig.moveMonitorIntervalSec;
    idleIntervalSec = AppConfig.moveMonitorSampleDurationSec;
    // The service and the accelerometer are looked up only on the first start; later starts reuse
    // them.
    if (sensorManager == null) {
      sensorManager = (SensorManager) AppConfig.appContext.getSystemService(Context.SENSOR_SERVICE);
      if (sensorManager != null) {
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
      }
    }
    this.callback = callback;
    boolean result = resumeSampling();
    // A failed start also undoes running and the callback through stop(), which cancels the
    // listener's timeouts with code -1.
    if (!result) {
      stop();
    }
    return result;
  }

  public void stop() {
    running = false;
    callback = null;
    stopSampling();
    TimerManager.cancelTimeouts(wakeupListener, -1);
  }
}
