package com.telriria.realtimetracker2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.TrackingServer;
import com.telriria.trackingservice.service.FreshProcess;

/**
 * Starts the app as a user would here: the tracking-server stand-in on 127.0.0.1, the server
 * address setting pointed at it, and the launcher activity of the manifest; prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Rule
	public final FreshProcess fresh = new FreshProcess();

	private TrackingServer server;

	@Before
	public void setUp() throws Exception {
		server = new TrackingServer(0);
		server.start();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("serverAddress", server.getBaseUrl()).commit();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The launcher activity that the manifest names, created, started and resumed. */
	static ActivityController<? extends Activity> launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		assertFalse("the manifest names a launcher activity", found.isEmpty());
		Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
		return Robolectric.buildActivity(launcher, main).setup();
	}

	static List<String> visibleTexts(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return out;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) visibleTexts(((ViewGroup) v).getChildAt(i), out);
		}
		return out;
	}

	@Test
	public void launcherShowsTheMainScreen() throws Exception {
		ActivityController<? extends Activity> controller = launch();
		Activity activity = controller.get();
		assertNotNull(activity.getWindow().getDecorView());
		List<String> texts = visibleTexts(activity.getWindow().getDecorView(), new ArrayList<String>());
		System.out.println("Screen of " + activity.getClass().getSimpleName() + ", title \"" + activity.getTitle() + "\":");
		for (String t : texts) System.out.println("  " + t);
		assertFalse("the main screen shows text", texts.isEmpty());
		controller.pause().stop().destroy();
	}
}
