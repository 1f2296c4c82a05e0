package com.telriria.realtimetracker2.ui.activity.shortcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.telriria.trackingservice.service.TrackingService;
import com.telriria.trackingservice.service.FreshProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.config.AppConfig;

/** A launcher shortcut's intent runs its command through the tracking service. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutLaunchActivityTest {
	@Rule
	public final FreshProcess fresh = new FreshProcess();

	@Test
	public void startServiceShortcutStartsTracking() {
		Application app = RuntimeEnvironment.getApplication();
		AppConfig.init(app);
		Intent shortcut = new Intent(Intent.ACTION_MAIN).setClass(app, ShortcutLaunchActivity.class).putExtra("startservice", true);
		Activity activity = Robolectric.buildActivity(ShortcutLaunchActivity.class, shortcut).create().get();
		assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(app.getString(com.telriria.realtimetracker2.R.string.shortcut_start_service), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}
