package com.telriria.trackingservice.service;

import static com.telriria.trackingservice.service.StandInServer.await;
import static com.telriria.trackingservice.service.StandInServer.befriend;
import static com.telriria.trackingservice.service.StandInServer.friendSeenBy;
import static com.telriria.trackingservice.service.StandInServer.loginAs;
import static com.telriria.trackingservice.service.StandInServer.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;


import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;

import app.config.AppConfig;
import app.tracking.notify.ServiceHelper;
import tracking.AccuracyLevel;
import tracking.LocationSource;

/** The tracking service with the platform GPS tracker, fed by the shadow LocationManager. */
@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {
	@Rule
	public final StandInServer standIn = new StandInServer();
	private final Application app = RuntimeEnvironment.getApplication();
	private ShadowLocationManager gps;
	private ServiceController<TrackingService> controller;
	private double lat = 48.5;
	/** The positions the service handed on to its listeners. */
	private final List<Location> sent = new ArrayList<Location>();
	private final AbstractGpsService.GpsLocationListener listener = (loc, good) -> sent.add(loc);

	@Before
	public void setUp() throws Exception {
		// the launcher the notification opens; the manifest has none yet
		ComponentName main = new ComponentName(app, "com.telriria.realtimetracker2.ui.activity.MainActivity");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
		ServiceHelper.initialize();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		AppConfig.gpsLocationProvider = LocationSource.Android;
		AppConfig.gpsAccuracyLimit = AccuracyLevel.Sufficient;
		TrackingService.addPositionListener(listener);
	}

	@After
	public void tearDown() {
		TrackingService.removePositionListener(listener);
		if (controller != null && TrackingService.isRunning) controller.destroy();
	}

	/** Starts the service as the app does and lets it come up. */
	private TrackingService start() {
		TrackingService.startService(app);
		Intent started = shadowOf(app).getNextStartedService();
		controller = Robolectric.buildService(TrackingService.class, started).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/** A GPS fix 100 m north of the last one, a second after it, with the given accuracy in metres. */
	private void fix(float accuracy) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat += 0.0009);
		loc.setLongitude(9.25);
		loc.setAccuracy(accuracy);
		loc.setTime(System.currentTimeMillis() + (long) (lat * 1e6));
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		gps.simulateLocation(loc);
		shadowOf(TrackingService.loopThread.getLooper()).idle();
	}

	private Location dispatched() {
		return sent.isEmpty() ? null : sent.get(sent.size() - 1);
	}

	@Test
	public void trackedPositionReachesAFriend() throws Exception {
		long anna = register("anna"), ben = register("ben");
		befriend(anna, ben);
		loginAs(ben, "ben");
		TrackingService service = start();
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		fix(10);
		NetworkService ns = NetworkService.getInstance();
		await(() -> ns.hasPendingMessages() ? null : true);
		assertEquals(lat, friendSeenBy(ben, anna, "anna").settings.longitude, 1e-9);
	}

	@Test
	public void pauseResumeAndStop() {
		TrackingService service = start();
		assertTrue(TrackingService.isTrackingEnabled());
		TrackingService.pauseTracking();
		assertFalse(TrackingService.isTrackingEnabled());
		fix(10);
		assertNull(dispatched());
		TrackingService.resumeTracking();
		fix(10);
		assertNotNull(dispatched());
		TrackingService.stopTrackingService();
		assertTrue(shadowOf(service).isStoppedBySelf());
		controller.destroy();
		assertFalse(TrackingService.isRunning);
		assertFalse(NetworkService.getInstance().isRunning());
	}

	@Test
	public void alarmRestartsGpsAtTheChargingInterval() throws Exception {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		assertTrue(AppConfig.trySetGpsUpdateIntervalSec(120));
		assertTrue(AppConfig.trySetGpsChargingIntervalSec(20));
		start();
		fix(10);
		// the fix ends the request window: GPS is off until the alarm of the next one
		assertTrue(gps.getLocationUpdateListeners().isEmpty());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(20000, alarm.triggerAtTime - SystemClock.elapsedRealtime(), 1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(gps.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void viewerBringsTheNextRequestAtTheViewersInterval() throws Exception {
		loginAs(register("anna"), "anna");
		assertTrue(AppConfig.trySetGpsUpdateIntervalSec(120));
		assertTrue(AppConfig.trySetGpsViewersIntervalSec(20));
		start();
		fix(10);
		standIn.server.addViewer("anna", "guest1", "Graz");
		NetworkService.getInstance().requestPoll();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// the sync reports the viewer; the tracker moves its next request from 120 s to 20 s
		long dueIn = await(() -> {
			ShadowAlarmManager.ScheduledAlarm a = alarms.getNextScheduledAlarm();
			long ms = a == null ? -1 : a.triggerAtTime - SystemClock.elapsedRealtime();
			return ms > 0 && ms < 60000 ? ms : null;
		});
		assertEquals(20000, dueIn, 1000);
	}

	@Test
	public void inaccurateAndWarmUpFixesAreHeldBack() {
		AppConfig.minGpsFixesBeforeValid = 2;
		start();
		fix(AccuracyLevel.Sufficient.getThreshold() + 1);
		fix(10);
		assertNull(dispatched());
		fix(10);
		assertNotNull(dispatched());
	}

	@Test
	public void fixCloserThanTheMinimumDistanceIsHeldBack() {
		AppConfig.minGpsDistanceMeters = 150;
		start();
		// a subscriber (a screen that follows the position) keeps GPS on between the 15 s uploads
		TrackingService.getTracker().addSubscriber(this);
		fix(10);
		Location first = dispatched();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		fix(10);
		assertSame(first, dispatched());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		fix(10);
		assertEquals(lat, dispatched().getLatitude(), 1e-9);
	}
}
