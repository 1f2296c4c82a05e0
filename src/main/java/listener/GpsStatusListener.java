package listener;

import com.telriria.trackingservice.dto.ItemList;

/**
 * Hears the satellite signal status of the tracker. The tracker calls onGpsSignalChanged, which
 * hands it on under the name the screens implement.
 */
public interface GpsStatusListener {
	default void onGpsSignalChanged(ItemList gpsStatus) {
		onStatsUpdated(gpsStatus);
	}

	default void onStatsUpdated(ItemList gpsStatus) {
	}
}
