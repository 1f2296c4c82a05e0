/*
 * Combines acceleration and cell-location detection into one static movement service with a single
 * MovementListener. start tears down any previous monitors, creates fresh ones for each detector
 * enabled in AppConfig, and starts them. It drops any that fail to start and reports which
 * combination is live. refresh compares the stored enabled flags with AppConfig: a change restarts
 * everything, otherwise each monitor re-reads its own thresholds in place.
 */
package monitor;

import app.config.AppConfig;

public abstract class MovementMonitor {
  static private AccelerationMonitor accelerationMonitor;
  /**
   * These flags record the enabled settings as last applied, and refresh compares them with
   * AppConfig to spot changes.
   */
  static private boolean accelerationConfigured;
  static public MovementListener listener;

  static private LocationMonitor locationMonitor;
  static private boolean locationConfigured;
  static public boolean active;

  public interface MovementListener {
    void onPhoneAccelerated();

    void onLocationMoved();
  }

  public enum MovementState {
    NOT_RUNNING, ACCELERATION, NETWORK_LOCATION, ACCELERATOR_AND_NETWORK_LOCATION
  }

  static private AccelerationMonitor.AccelerationCallback accelerationCallback = new AccelerationMonitor.AccelerationCallback() {

    @Override
    public void onPhoneAccelerated() {
      // The listener is read into a local before each call, since reset may clear it.
      MovementListener callbackListener = listener;
      if (callbackListener != null) {
        callbackListener.onPhoneAccelerated();
      }
    }
  };

  static private LocationMonitor.LocationListener2 locationCallback = new LocationMonitor.LocationListener2() {

    // An outage is reported as onLocationMoved, the same as a real move.
    @Override
    public void onNotOperational() {
      MovementListener callbackListener = listener;
      if (callbackListener != null) {
        callbackListener.onLocationMoved();
      }
    }

    @Override
    public void onMoved() {
      MovementListener callbackListener = listener;
      if (callbackListener != null) {
        callbackListener.onLocationMoved();
      }
    }
  };

  static public void onLocationUnavailable() {
    LocationMonitor _locationMonitor = locationMonitor;
    if (_locationMonitor != null) {
      _locationMonitor.notifyNotOperational();
    }
  }

  static public void refresh() {
    if (accelerationConfigured != AppConfig.moveMonitorByAcceleration
        || locationConfigured != AppConfig.moveMonitorByNetworkLocationChange) {
      // Saved here because reset() clears active and listener.
      boolean wasActive = active;
      MovementListener movementListener = listener;
      reset();
      accelerationConfigured = AppConfig.moveMonitorByAcceleration;
      locationConfigured = AppConfig.moveMonitorByNetworkLocationChange;
      if (wasActive && movementListener != null) {
        start(movementListener);
      }
    } else {
      if (accelerationMonitor != null) {
        accelerationMonitor.resetIntervals(); // do not stop, just refresh
      }
      if (locationMonitor != null) {
        locationMonitor.applyDistance(); // do not stop, just refresh
      }
    }
  }

  static public MovementState start(MovementListener movementListener) {
    boolean accelerationStarted;
    boolean locationStarted;

    // reset() nulls both monitors, so the checks below create new instances for every enabled
    // detector.
    reset();
    active = true;
    listener = movementListener;
    accelerationConfigured = AppConfig.moveMonitorByAcceleration;
    locationConfigured = AppConfig.moveMonitorByNetworkLocationChange;
    if (accelerationConfigured && accelerationMonitor == null) {
      accelerationMonitor = new AccelerationMonitor();
    }
    if (locationConfigured && locationMonitor == null) {
      locationMonitor = new LocationMonitor();
    }
    if (accelerationMonitor != null) {
      accelerationStarted = accelerationMonitor.start(accelerationCallback);
      if (!accelerationStarted) {
        stopAcceleration();
      }
    } else {
      accelerationStarted = false;
    }
    locationStarted = false;
    if (locationMonitor != null) {
      locationStarted = locationMonitor.start(locationCallback);
      if (!locationStarted) {
        stopLocation();
      }
    }
    MovementState result;
    // For example, acceleration started but a location service that is not operational gives
    // ACCELERATION.
    if (accelerationStarted && locationStarted) {
      result = MovementState.ACCELERATOR_AND_NETWORK_LOCATION;
    } else if (accelerationStarted) {
      result = MovementState.ACCELERATION;
    } else if (locationStarted) {
      result = MovementState.NETWORK_LOCATION;
    } else {
      result = MovementState.NOT_RUNNING;
    }
    // NOT_RUNNING also clears active and listener, so a later refresh will not restart.
    if (result == MovementState.NOT_RUNNING) {
      // reset only in case of error
      reset();
    }
    return result;
  }

  /**
   * Leaves the enabled flags alone, so refresh can still compare them.
   */
  static public void reset() {
    active = false;
    listener = null;
    stopAcceleration();
    stopLocation();
  }

  static public void stopAcceleration() {
    if (accelerationMonitor != null) {
      accelerationMonitor.stop();
      accelerationMonitor = null;
    }
  }

  static public void stopLocation() {
    if (locationMonitor != null) {
      locationMonitor.stop();
      locationMonitor = null;
    }
  }
}
