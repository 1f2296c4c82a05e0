package listener;

import com.telriria.trackingservice.dto.TrackingState;

/**
 * Hears the tracker switch GPS on and off and its timeout state. The tracker calls onGpsEnabled,
 * onGpsDisabled and onTimeoutStateChanged, which hand the event on under each name that the
 * screens implement.
 */
public interface LocationListener2 {
	default void onGpsEnabled() {
		onTrackingEnabled();
		onTrackingResumed();
	}

	default void onGpsDisabled() {
		onSuspended();
		onTrackingStopped();
	}

	default void onTimeoutStateChanged(TrackingState state) {
		onStatusUpdate(state);
	}

	default boolean wantsSwitchEvents() {
		return true;
	}

	default boolean wantsTimeoutEvents() {
		return true;
	}

	default void onTrackingEnabled() {
	}

	default void onTrackingResumed() {
	}

	default void onSuspended() {
	}

	default void onTrackingStopped() {
	}

	default void onStatusUpdate(TrackingState state) {
	}
}
