package com.telriria.realtimetracker2.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Spinner;

import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.service.FreshProcess;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.config.AppConfig;

/** The offline map chosen for the mapsforge map, opened as the map's config request opens it. */
@RunWith(RobolectricTestRunner.class)
public class MapsforgeMapSelectionActivityTest {
	@Rule
	public final FreshProcess fresh = new FreshProcess();

	private static MapsforgeMapSelectionActivity openOfflineMap(Application app) {
		MapsforgeMapSelectionActivity.currentConfig = null;
		MapsforgeMapSelectionActivity screen = Robolectric.buildActivity(MapsforgeMapSelectionActivity.class, new Intent(app, MapsforgeMapSelectionActivity.class)).setup().get();
		Spinner type = screen.findViewById(R.id.map_selection_map_type);
		type.setSelection(MapsforgeMapSelectionActivity.MapType.CUSTOM_OFFLINE_MAP.ordinal());
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	@Test
	public void chosenMapFileIsKept() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppConfig.init(app);
		File map = new File(app.getExternalFilesDir(null), "region.map");
		map.getParentFile().mkdirs();
		assertTrue(map.createNewFile() || map.exists());
		MapsforgeMapSelectionActivity screen = openOfflineMap(app);

		// saving without a file is refused with the app's message
		shadowOf(screen).clickMenuItem(R.id.mapsforge_map_selection_menu_action_save);
		assertEquals(screen.getString(R.string.error_mapsforge_missing_local_map_file), ShadowToast.getTextOfLatestToast());

		screen.findViewById(R.id.map_selection_local_map_button).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(map)));
		shadowOf(screen).clickMenuItem(R.id.mapsforge_map_selection_menu_action_save);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(MapsforgeMapSelectionActivity.MapType.CUSTOM_OFFLINE_MAP, MapsforgeMapSelectionActivity.currentConfig.mapType);
		assertEquals(map.getPath(), MapsforgeMapSelectionActivity.currentConfig.mapLocalPath);
	}

	/** A picker that hands back a content URI: the map is copied into the app's files and kept. */
	@Test
	public void mapFilePickedAsContentIsKept() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppConfig.init(app);
		Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Amaps%2Fregion.map");
		shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("map data".getBytes()));
		MapsforgeMapSelectionActivity screen = openOfflineMap(app);
		screen.findViewById(R.id.map_selection_local_map_button).performClick();
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
		shadowOf(screen).clickMenuItem(R.id.mapsforge_map_selection_menu_action_save);
		assertTrue(screen.isFinishing());
		File kept = MapsforgeMapSelectionActivity.resolveFile(MapsforgeMapSelectionActivity.currentConfig.mapLocalPath);
		assertEquals("map data", new String(Files.readAllBytes(kept.toPath())));
	}
}
