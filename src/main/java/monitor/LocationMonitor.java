/*
 * Turns cell-location updates into movement events. start registers the monitor among
 * TrackingService's loop listeners and seeds the reference point from the last known cell
 * location. onCellLocationChanged then posts onMoved to the handler's thread whenever a fix lies
 * at least minDistanceMeters from that reference. notifyNotOperational forwards an outage to the
 * same listener, but only while running.
 */
package monitor;

import app.config.AppConfig;
import app.receivers.ConnectivityChangeReceiver;
import app.util2.TrackerLog;

import android.location.Location;
import android.os.Handler;

import com.telriria.trackingservice.service.NetworkLocationService;
import com.telriria.trackingservice.service.TrackingService;

public class LocationMonitor implements NetworkLocationService.CellLocationListener {
  private Location lastLocation = null;
  /**
   * Created without a Looper argument, so posted callbacks run on the thread that constructed the
   * monitor.
   */
  private Handler handler = new Handler();
  private int minDistanceMeters;
  public LocationListener2 listener;
  private boolean running = false;

  public interface LocationListener2 {
    void onMoved();
    void onNotOperational();
  }

  @Override
  public void onCellLocationChanged(Location newLocation, long timestamp, long locationcount) {
    // With no reference yet, the first fix only becomes the reference.
    if (lastLocation == null) {
      lastLocation = newLocation;
      return;
    }
    float meters_moved = lastLocation.distanceTo(newLocation);

    // A negative distance is only logged; it then falls below any positive threshold and reports
    // nothing.
    if (meters_moved < 0) {
      TrackerLog.trace("Error: Negative distance");
    }
    // The reference moves only when a move is reported, so small steps add up: with 500 m, fixes
    // at 300 m and then 600 m from it trigger on the second. A threshold of zero or below disables
    // reporting.
    if (minDistanceMeters > 0 && meters_moved >= minDistanceMeters) {
      lastLocation = newLocation;
      handler.post(new Runnable() {
        @Override
        public void run() {
          // Read once into a local because stop() may null the listener before the post runs.
          LocationListener2 callbackListener = listener;
          if (callbackListener != null) {
            try {
              callbackListener.onMoved();
            } catch (Exception ex2) {
              TrackerLog.logException("Ex on calling onNetworkLocationMoved", ex2);
            }
          }
        }
      });
    }
  }

  public void notifyNotOperational() {
    if (this.running) {
      handler.post(new Runnable() {

        @Override
        public void run() {
          LocationListener2 callbackListener = listener;
          if (callbackListener != null) {
            try {
              callbackListener.onNotOperational();
            } catch (Exception ex2) {
              TrackerLog.logException("Ex on calling onMoveMonitorNotOperational", ex2);
            }
          }
        }
      });
    }
  }

  public void applyDistance() {
    if (minDistanceMeters != AppConfig.moveMonitorNetworkLocationDistanceThresholdMeters) {
      boolean wasRunning = this.running;
      LocationListener2 callback = this.listener;
      stop();
      minDistanceMeters = AppConfig.moveMonitorNetworkLocationDistanceThresholdMeters;
      if (wasRunning && callback != null) {
        start(callback);
      }
    }
  }

  public boolean start(LocationListener2 callback) {
    // The result reflects connectivity, the configured send interval and the service state, but
    // registration below happens either way; MovementMonitor stops the monitor when this is false.
    boolean result = ConnectivityChangeReceiver.isConnected
        && AppConfig.getNetworkLocationSendIntervalSec() > 0 && NetworkLocationService.isOperational();
    this.running = true;
    this.listener = callback;
    this.minDistanceMeters = AppConfig.moveMonitorNetworkLocationDistanceThresholdMeters;
    this.lastLocation = NetworkLocationService.getLastCellLocation();
    TrackingService.addLoopListener(this);
    return result;
  }

  public void stop() {
    TrackingService.removeLoopListener(this);
    this.running = false;
    this.listener = null;
  }
}
