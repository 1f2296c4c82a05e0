package com.telriria.realtimetracker2.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.telriria.trackingservice.service.StandInServer;
import com.telriria.trackingservice.service.TrackingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import navigation.NavigationItem;

/** The main screen of a signed-in user as the launcher starts it, with the tracking service it starts. */
class MainScreen {
	static final Application app = RuntimeEnvironment.getApplication();

	private static ActivityController<MainActivity> main;
	private static ServiceController<TrackingService> service;
	/** The screens a test opened, to be closed after it. */
	private static final List<ActivityController<?>> opened = new ArrayList<>();

	static MainActivity start(long id, String name) {
		StandInServer.loginAs(id, name);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		opened.add(main);
		service = Robolectric.buildService(TrackingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		idle();
		return main.get();
	}

	/**
	 * The running main screen (singleTop) gets intent, as from a notification tap or a deep link;
	 * returns the screen it starts.
	 */
	static <T extends Activity> T deliver(Intent intent, Class<T> screen) {
		main.newIntent(intent);
		return next(main.get(), screen);
	}

	/** Clicks the drawer item; returns the screen it starts, created and shown. */
	static <T extends Activity> T openFromDrawer(MainActivity main, NavigationItem.ItemType item, Class<T> screen) {
		PrivilegesTest.clickDrawerItem(main, item);
		return next(main, screen);
	}

	static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent started = shadowOf(from).getNextStartedActivity();
		if (started == null || !started.getComponent().getClassName().equals(screen.getName()))
			throw new AssertionError("started " + started);
		ActivityController<T> a = Robolectric.buildActivity(screen, started).setup();
		opened.add(a);
		idle();
		return a.get();
	}

	/** Closes the screens of the test, last first, and stops the tracking service. */
	static void close() {
		for (int i = opened.size() - 1; i >= 0; i--) opened.get(i).pause().stop().destroy();
		opened.clear();
		if (TrackingService.isRunning) service.destroy();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the background work of the screen has brought about done. */
	static void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			idle();
			if (done.getAsBoolean()) return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** The first view of the type in the tree of root. */
	static <V extends View> V find(View root, Class<V> type) {
		if (type.isInstance(root)) return type.cast(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				V v = find(((ViewGroup) root).getChildAt(i), type);
				if (v != null) return v;
			}
		}
		return null;
	}

	/** The texts the views of root show. */
	static List<String> texts(View root) {
		List<String> out = new ArrayList<>();
		if (root instanceof TextView) out.add(((TextView) root).getText().toString());
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(texts(((ViewGroup) root).getChildAt(i)));
		}
		return out;
	}

	static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
