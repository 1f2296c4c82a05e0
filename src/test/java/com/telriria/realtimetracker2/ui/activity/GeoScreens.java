package com.telriria.realtimetracker2.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.dto.UserEntry;
import com.telriria.trackingservice.service.NetworkService;
import com.telriria.trackingservice.service.StandInServer;
import com.telriria.trackingservice.service.TrackingService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import app.config.AppConfig;
import app.map.TrackMapManager;
import app.map.config.MapConfigItem;
import tracking.MapType;
import navigation.NavigationItem;

/**
 * The main screen of a signed-in user, with the tracking service it starts, and the screens it
 * opens. The user has chosen the OpenStreetMap map (Google Maps needs Play services, absent here);
 * the tests run on a phone-sized screen (w360dp-h800dp): on Robolectric's default 470 px the main
 * screen's statistics leave the map no height, and the regions drawn on it no size.
 */
class GeoScreens {
	static final Application app = RuntimeEnvironment.getApplication();

	private static final List<ActivityController<?>> screens = new ArrayList<>();
	private static ServiceController<TrackingService> service;

	static MainActivity start(long id, String name) {
		StandInServer.loginAs(id, name);
		MapConfigItem osm = MapConfigItem.createDefault();
		osm.baseLayer = MapType.OSM_MAPNIK;
		AppConfig.setMapScreenItem(0, osm);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MainActivity main = show(Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)));
		Intent started = shadowOf(app).getNextStartedService();
		if (started != null) service = Robolectric.buildService(TrackingService.class, started).create().startCommand(0, 1);
		idle();
		return main;
	}

	/** Clicks the drawer item; returns the screen it starts, created and shown. */
	static <T extends Activity> T openFromDrawer(MainActivity main, NavigationItem.ItemType item, Class<T> screen) {
		PrivilegesTest.clickDrawerItem(main, item);
		return next(main, screen);
	}

	static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent started = shadowOf(from).getNextStartedActivity();
		if (started == null || !started.getComponent().getClassName().equals(screen.getName())) throw new AssertionError("started " + started);
		T a = show(Robolectric.buildActivity(screen, started));
		idle();
		return a;
	}

	private static <T extends Activity> T show(ActivityController<T> screen) {
		screens.add(0, screen);
		return screen.setup().get();
	}

	/** Closes the screens and stops the service, for the next test. */
	static void stop() {
		for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
		screens.clear();
		List<?> tracks = TrackMapManager.getInstance().getTrackList();
		while (tracks != null && !tracks.isEmpty()) TrackMapManager.getInstance().setTrackConfig((UserEntry) tracks.get(0));
		if (service != null && TrackingService.isRunning) service.destroy();
		service = null;
		idle();
	}

	/** Clicks the row at position of the choice dialog the activity shows. */
	static void choose(FragmentActivity a, int position) {
		idle();
		DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog");
		ListView list = d.getDialog().findViewById(android.R.id.list);
		list.getAdapter().getView(position, null, list).performClick();
		idle();
	}

	/** The number of points of userId's track that the signed-in user loads. */
	static int trackPoints(long userId) {
		return NetworkService.getInstance().loadTrack(userId, new Date(0), new Date()).info.getPreferences().size();
	}

	/** Answers Yes in the confirmation dialog shown last. */
	static void yes() {
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Waits for the background requests until done holds, running what they post to the main thread. */
	static void until(BooleanSupplier done) throws InterruptedException {
		StandInServer.await(() -> {
			idle();
			return done.getAsBoolean() ? true : null;
		});
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
