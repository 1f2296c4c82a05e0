package app.map.config;

import static org.junit.Assert.*;

import java.util.EnumSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.Rule;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.AppConfig;
import tracking.MapOverlay;
import tracking.MapType;
import com.telriria.trackingservice.service.FreshProcess;

/** MapBounds, MapConfigItem and MapConfigList through JSON. */
@RunWith(RobolectricTestRunner.class)
public class MapConfigRulesTest {
	@Rule
	public final FreshProcess fresh = new FreshProcess();

	@Test
	public void boundsKeepTheirCornersThroughJson() throws Exception {
		MapBounds b = new MapBounds();
		b.setSwLat(-33.5);
		b.setSwLon(151.25);
		b.setNeLat(52.5201239);
		b.setNeLon(13.4);
		b.setInverse(true);
		MapBounds r = MapBounds.fromJson(b.toJson());
		assertEquals(-33.5, r.getSwLat(), 0);
		assertEquals(151.25, r.getSwLon(), 0);
		assertEquals(52.5201239, r.getNeLat(), 0);
		assertEquals(13.4, r.getNeLon(), 0);
		assertTrue(r.isInverse());
		assertFalse(MapBounds.fromJson(new JSONObject("{\"neLat\":1}")).isInverse());
	}

	@Test
	public void itemsAndListsKeepTheirSettingsThroughJson() throws Exception {
		MapConfigItem i = new MapConfigItem();
		i.baseLayer = MapType.MAPSFORGE;
		i.displayOptions = EnumSet.of(MapOverlay.OWN_TRACK, MapOverlay.FRIEND_ACCURACY_CIRCLE);
		i.zoomLevel = 12;
		i.autoFollowUserId = 42;
		i.latitude = 48.1;
		i.longitude = 11.6;
		i.bearing = 90.5f;
		i.mapSpecificSettings.put("tilt", 3);
		MapConfigList list = new MapConfigList();
		list.items.add(i);
		MapConfigItem r = MapConfigList.fromJson(new JSONObject(list.toJson().toString())).items.get(0);
		assertSame(MapType.MAPSFORGE, r.baseLayer);
		assertEquals(i.displayOptions, r.displayOptions);
		assertEquals(12, r.zoomLevel);
		assertEquals(42, r.autoFollowUserId);
		assertEquals(48.1, r.latitude, 0);
		assertEquals(11.6, r.longitude, 0);
		assertEquals(90.5f, r.bearing, 0);
		assertEquals(3, r.mapSpecificSettings.getInt("tilt"));

		MapConfigItem copy = i.copy();
		copy.displayOptions.clear();
		assertEquals(2, i.displayOptions.size());
	}

	@Test
	public void unknownOverlaysDropAndBrokenItemsFallBackToTheDefault() throws Exception {
		AppConfig.init(RuntimeEnvironment.getApplication());
		MapConfigItem r = MapConfigItem.fromJson(new JSONObject("{\"map_base_layer\":99,\"selected_map_display_options\":[1,99]}"));
		assertSame(MapType.GOOGLE_MAPS, r.baseLayer);
		assertEquals(EnumSet.of(MapOverlay.OWN_TRACK), r.displayOptions);
		assertEquals(-1, r.zoomLevel);

		MapConfigItem d = MapConfigItem.fromJson(new JSONObject("{\"map_base_layer\":5}"));
		assertSame(MapType.GOOGLE_MAPS, d.baseLayer);
		assertEquals(AppConfig.getUserId(), d.autoFollowUserId);
		assertFalse(d.displayOptions.contains(MapOverlay.TRAFFIC));
		assertEquals(MapOverlay.values().length - 1, d.displayOptions.size());

		assertTrue(MapConfigList.fromJson(new JSONObject()).items.isEmpty());
		assertFalse(new MapConfigList().toJson().has("x"));
	}
}
