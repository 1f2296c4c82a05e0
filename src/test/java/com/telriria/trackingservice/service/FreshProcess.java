package com.telriria.trackingservice.service;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.rules.ExternalResource;

/**
 * The static state of the app's classes as a fresh process holds it. A Robolectric sandbox, and with
 * it every static field, outlives a test: the first call takes the state of the listed classes
 * before any test has used them, every later call puts it back. Collections and maps get their first
 * contents back; a singleton made by its class's initializer gets its fields back too.
 */
public class FreshProcess extends ExternalResource {
	/** The classes that hold state in static fields (stand-ins' test hooks included). */
	private static final String[] CLASSES = { "app.config.AppConfig", "app.config.DebugFlags", "ads.AdOptions",
			"app.map.TrackMapManager", "app.map2.MapGridLayout", "app.map2.ServiceStopper", "location.tracking.MapModel",
			"app.receivers.ConnectivityChangeReceiver", "app.fragment.MapsforgeFragment", "app.fragment.DateTimePickerFragment",
			"app.util2.WakeLockManager", "app.util2.SmsSender", "app.util2.ErrorLogger", "app.util2.MessageDatabase",
			"app.util2.DataConnectionSwitcher", "app.util2.GcmRegistration", "app.util2.PlayServicesChecker", "app.util2.RemoteCommands",
			"app.billing.PurchaseManager", "app.tracking.notify.ServiceHelper", "app.timer.TimerManager",
			"app.ads.BaseAdHandler", "app.ads.RewardedAdHandler", "monitor.BatteryInfoReporter", "monitor.MovementMonitor",
			"monitor.BatteryChargingMonitor", "com.telriria.realtimetracker2.ui.activity.MainActivity",
			"com.telriria.realtimetracker2.ui.activity.ChatActivity", "com.telriria.realtimetracker2.ui.activity.FriendsActivity",
			"com.telriria.realtimetracker2.ui.activity.GeofencesActivity",
			"com.telriria.realtimetracker2.ui.activity.GeofenceDetailsActivity",
			"com.telriria.realtimetracker2.ui.activity.MapsforgeMapSelectionActivity",
			"com.telriria.trackingservice.service.TrackingService", "com.telriria.trackingservice.service.AbstractGpsService",
			"com.telriria.trackingservice.service.NetworkLocationService", "com.telriria.trackingservice.service.NetworkService",
			"com.google.android.gms.ads.rewarded.RewardedAd", "com.android.billingclient.api.BillingClient" };

	/** A field (of owner, null for a static one), its first value and, for a collection or map, its first contents. */
	private static final class Saved {
		Field field;
		Object owner, value, contents;
	}

	private static List<Saved> saved;
	private static Thread.UncaughtExceptionHandler crashHandler;

	@Override
	protected void before() throws Exception {
		reset();
	}

	public static void reset() throws Exception {
		if (saved == null) {
			saved = new ArrayList<>();
			crashHandler = Thread.getDefaultUncaughtExceptionHandler();
			for (String name : CLASSES) {
				Class<?> c = Class.forName(name);
				for (Field f : c.getDeclaredFields()) {
					if (!Modifier.isStatic(f.getModifiers())) continue;
					Object value = save(f, null);
					if (c.isInstance(value)) {
						for (Field own : c.getDeclaredFields()) if (!Modifier.isStatic(own.getModifiers())) save(own, value);
					}
				}
			}
			return;
		}
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);
		for (Saved s : saved) {
			if (!Modifier.isFinal(s.field.getModifiers())) s.field.set(s.owner, s.value);
			try {
				if (s.value instanceof Collection) {
					((Collection<Object>) s.value).clear();
					((Collection<Object>) s.value).addAll((Collection<?>) s.contents);
				} else if (s.value instanceof Map) {
					((Map<Object, Object>) s.value).clear();
					((Map<Object, Object>) s.value).putAll((Map<?, ?>) s.contents);
				}
			} catch (UnsupportedOperationException unmodifiable) {
			}
		}
	}

	private static Object save(Field f, Object owner) throws Exception {
		f.setAccessible(true);
		Saved s = new Saved();
		s.field = f;
		s.owner = owner;
		s.value = f.get(owner);
		if (s.value instanceof Collection) s.contents = new ArrayList<>((Collection<?>) s.value);
		if (s.value instanceof Map) s.contents = new HashMap<>((Map<?, ?>) s.value);
		saved.add(s);
		return s.value;
	}
}
