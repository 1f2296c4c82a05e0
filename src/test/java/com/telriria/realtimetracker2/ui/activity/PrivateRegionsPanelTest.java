package com.telriria.realtimetracker2.ui.activity;

import static com.telriria.trackingservice.service.StandInServer.befriend;
import static com.telriria.trackingservice.service.StandInServer.loginAs;
import static com.telriria.trackingservice.service.StandInServer.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.service.NetworkService;
import com.telriria.trackingservice.service.StandInServer;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.map.config.MapBounds;

/** Private regions: set on the map from the settings, they hide the positions inside from friends. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class PrivateRegionsPanelTest {
	@Rule
	public final StandInServer standIn = new StandInServer();

	@After
	public void tearDown() {
		GeoScreens.stop();
	}

	@Test
	public void positionInsideAPrivateRegionIsHiddenFromAFriend() throws Exception {
		long anna = register("anna"), ben = register("ben");
		befriend(anna, ben); // anna sees ben
		MapBounds home = new MapBounds();
		home.setSwLat(48.0);
		home.setSwLon(11.4);
		home.setNeLat(48.2);
		home.setNeLon(11.6);
		assertTrue(NetworkService.getInstance().setPrivateRegions(Arrays.asList(home)).isOk());

		// the region, loaded into the panel the settings open, is drawn and uploaded again
		MainActivity main = GeoScreens.start(ben, "ben");
		main.onActivityResult(main.REQUEST_SETTINGS, Activity.RESULT_OK, new Intent().putExtra("cmd", "setprivateregions"));
		GeoScreens.until(() -> main.findViewById(R.id.private_regions_progress) != null && main.findViewById(R.id.private_regions_progress).isShown());
		main.findViewById(R.id.private_regions_upload).performClick();
		GeoScreens.until(() -> main.getString(R.string.selected_regions_updated).equals(ShadowToast.getTextOfLatestToast()));
		List<MapBounds> stored = NetworkService.getInstance().getPrivateRegions().getPrivateRegions();
		assertEquals(1, stored.size());
		assertEquals(48.2, stored.get(0).getNeLat(), 1e-6);

		StandInServer.wasAt(48.1, 11.5, System.currentTimeMillis() - 60000);
		StandInServer.wasAt(47.0, 11.5, System.currentTimeMillis());
		NetworkService.getInstance().requestPoll();
		GeoScreens.until(() -> GeoScreens.trackPoints(ben) == 2);
		loginAs(anna, "anna");
		assertEquals(1, GeoScreens.trackPoints(ben));
	}
}
