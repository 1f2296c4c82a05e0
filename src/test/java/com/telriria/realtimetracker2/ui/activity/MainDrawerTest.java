package com.telriria.realtimetracker2.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.service.StandInServer;
import com.telriria.trackingservice.service.TrackingService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import navigation.NavigationItem;

/** The main screen's drawer: its items, and an item that opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class MainDrawerTest {
	@Rule
	public final StandInServer standIn = new StandInServer();
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<MainActivity> screen;
	private ServiceController<TrackingService> tracking;

	/** The screen leaves its listeners, and the service its timers, in static state of the process. */
	@After
	public void close() {
		screen.pause().stop().destroy();
		if (tracking != null) tracking.destroy();
	}

	private static List<String> titles(ExpandableListAdapter adapter) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < adapter.getGroupCount(); i++) out.add(((NavigationItem) adapter.getGroup(i)).getTitle());
		return out;
	}

	/** Frames for the drawer's slide, which moves only as the screen is drawn. */
	private static void frames(MainActivity main) {
		DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			drawer.computeScroll();
		}
	}

	/** A signed-in user: the main screen starts tracking, the home button opens the drawer, Friends opens its screen. */
	@Test
	public void theDrawerListsItsItemsAndFriendsOpensItsScreen() throws Exception {
		StandInServer.loginAs(StandInServer.register("anna"), "anna");
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MainActivity main = (screen = Robolectric.buildActivity(MainActivity.class).setup()).get();
		Intent service = shadowOf(app).getNextStartedService();
		tracking = Robolectric.buildService(TrackingService.class, service).create().startCommand(0, 1);
		assertTrue(TrackingService.isRunning);

		shadowOf(main).clickMenuItem(android.R.id.home);
		frames(main);
		assertTrue(main.isDrawerOpen());
		assertEquals(Arrays.asList("Friends", "Chat", "Share", "Tracks", "Geofences", "Privilege center", "Ad free for 1 year"),
				titles(main.expandableList.getExpandableListAdapter()));
		// anna has no friends yet: the Friends group holds only the row that adds one
		ExpandableListAdapter items = main.expandableList.getExpandableListAdapter();
		assertEquals(1, items.getChildrenCount(0));
		TextView addFriend = items.getChildView(0, 0, true, null, main.expandableList).findViewById(R.id.title);
		assertEquals(main.getString(R.string.option_drawer_item_add_friend), addFriend.getText().toString());

		main.expandableList.performItemClick(null, 0, 0);
		assertEquals(FriendsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		frames(main);
		assertFalse(main.isDrawerOpen());
	}

	@Test
	public void withoutTrackingAnItemSaysSoAndOpensNothing() {
		MainActivity main = (screen = Robolectric.buildActivity(MainActivity.class).setup()).get();
		main.expandableList.performItemClick(null, 3, 3);
		assertEquals(main.getString(R.string.alert_no_privileges_not_running), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
