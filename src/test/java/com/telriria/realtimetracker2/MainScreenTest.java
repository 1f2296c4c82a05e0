package com.telriria.realtimetracker2;

import static com.telriria.trackingservice.service.StandInServer.await;
import static com.telriria.trackingservice.service.StandInServer.befriend;
import static com.telriria.trackingservice.service.StandInServer.loginAs;
import static com.telriria.trackingservice.service.StandInServer.register;
import static com.telriria.trackingservice.service.StandInServer.wasAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Tag;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.poi.android.storage.AndroidPoiPersistenceManagerFactory;
import org.mapsforge.poi.storage.PoiCategory;
import org.mapsforge.poi.storage.PoiPersistenceManager;
import org.mapsforge.poi.storage.PointOfInterest;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import app.config.AppConfig;
import app.fragment.GoogleMapFragment;
import app.fragment.MapScreenFragment;
import app.fragment.MapsforgeFragment;
import app.fragment.OsmdroidFragment;
import app.fragment.StreetViewFragment;
import app.map.TrackMapManager;
import app.map.config.MapConfigItem;
import com.android.installreferrer.api.InstallReferrerClient;
import com.telriria.realtimetracker2.ui.activity.BatteryWizardActivity;
import com.telriria.realtimetracker2.ui.activity.FriendsActivity;
import com.telriria.realtimetracker2.ui.activity.MainActivity;
import com.telriria.trackingservice.service.NetworkService;
import com.telriria.trackingservice.service.StandInServer;
import com.telriria.trackingservice.service.TrackingService;
import tracking.MapType;

/**
 * The main screen from the launcher: its drawer and maps, the map and tracking menus, friends on the
 * map and in the drawer, deep links, notification taps, news, search, the Play Store libraries.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@Rule
	public final StandInServer standIn = new StandInServer();
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<? extends Activity> controller;
	private ServiceController<TrackingService> service;

	@Before
	public void setUp() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
		shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@After
	public void tearDown() {
		if (controller != null) controller.pause().stop().destroy();
		if (service != null && TrackingService.isRunning) service.destroy();
	}

	private FragmentActivity launch() throws Exception {
		controller = AppStartTest.launch();
		idle();
		return (FragmentActivity) controller.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The system starts the service the app asked for. */
	private void runStartedService() {
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(TrackingService.class.getName(), started.getComponent().getClassName());
		service = Robolectric.buildService(TrackingService.class, started).create().startCommand(0, 1);
		idle();
	}

	/** The first map of the screen shows the given type; the user's map settings say so. */
	private static void firstMap(MapType type, long follow) {
		MapConfigItem item = MapConfigItem.createDefault();
		item.baseLayer = type;
		item.autoFollowUserId = follow;
		AppConfig.setMapScreenItem(0, null);
		AppConfig.setMapScreenItem(0, item);
	}

	private FragmentManager maps() {
		for (Fragment f : ((FragmentActivity) controller.get()).getSupportFragmentManager().getFragments()) {
			if (f instanceof MapScreenFragment) return f.getChildFragmentManager();
		}
		throw new AssertionError("no map screen");
	}

	/** Taps the entry of the open choice dialog. */
	private static void choose(FragmentManager fm, String entry) {
		ListView list = ((DialogFragment) fm.findFragmentByTag("dialog")).getDialog().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (entry.equals(list.getAdapter().getItem(i).toString())) list.getAdapter().getView(i, null, list).performClick();
		}
		idle();
	}

	/** The map menu of the map at index (its top-right button), then the entries. */
	private void mapMenu(int index, String... entries) {
		maps().getFragments().get(index).getView().findViewById(R.id.closeButton).performClick();
		idle();
		for (String e : entries) choose(maps(), e);
	}

	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), type);
			if (t != null) return t;
		}
		return null;
	}

	private IGeoPoint mapCenter() {
		return find(controller.get().getWindow().getDecorView(), MapView.class).getMapCenter();
	}

	private static boolean dialogShows(String text) {
		return dialogWith(text) != null;
	}

	/** The shown dialog that holds text, or null. */
	private static Dialog dialogWith(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (AppStartTest.visibleTexts(d.getWindow().getDecorView(), new ArrayList<String>()).contains(text)) return d;
		}
		return null;
	}

	@Test
	public void launcherOpensTheDrawerAndAMapOfTheChosenType() throws Exception {
		Activity main = launch();
		assertNotNull(find(main.getWindow().getDecorView(), DrawerLayout.class));
		// the default map is Google's: without Play services the app says so
		assertTrue(maps().getFragments().get(0) instanceof GoogleMapFragment);
		assertTrue(dialogShows(main.getString(com.google.android.gms.base.R.string.common_google_play_services_unsupported_text, main.getString(R.string.app_name))));
		mapMenu(0, "BASE_MAP", "OSM_MAPNIK");
		assertTrue(maps().getFragments().get(0) instanceof OsmdroidFragment);
		assertNotNull(find(main.getWindow().getDecorView(), MapView.class));
	}

	@Test
	public void mapMenuAddsSwitchesAndRemovesMaps() throws Exception {
		launch();
		mapMenu(0, "ADD_ANOTHER_MAP");
		assertEquals(2, AppConfig.getMapScreenItemCount());
		mapMenu(1, "BASE_MAP", "MAPSFORGE");
		assertTrue(maps().getFragments().stream().anyMatch(f -> f instanceof MapsforgeFragment));
		mapMenu(0, "BASE_MAP", "GOOGLE_STREET_VIEW");
		assertTrue(maps().getFragments().stream().anyMatch(f -> f instanceof StreetViewFragment));
		mapMenu(0, "MAP_DISPLAY_OPTION", "FRIEND_TRACK");
		mapMenu(0, "REMOVE_MAP");
		assertEquals(1, AppConfig.getMapScreenItemCount());
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackingStartsFromTheMenu() throws Exception {
		loginAs(register("anna"), "anna");
		Activity main = launch();
		while (shadowOf(app).getNextStartedService() != null) ;
		shadowOf(main).clickMenuItem(R.id.action_start);
		runStartedService();
		assertTrue(TrackingService.isRunning);
		assertTrue(TrackingService.isTrackingEnabled());
		shadowOf(main).clickMenuItem(R.id.action_pause);
		assertFalse(TrackingService.isTrackingEnabled());
		shadowOf(main).clickMenuItem(R.id.action_resume);
		assertTrue(TrackingService.isTrackingEnabled());
		shadowOf(main).clickMenuItem(R.id.action_stop);
		await(() -> shadowOf(service.get()).isStoppedBySelf() ? true : null);
	}

	@Test
	public void notificationTapShowsItsMessage() throws Exception {
		launch();
		controller.newIntent(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
				.putExtra("showmessage", "ben entered Home").putExtra("msgtype", "geofencealert"));
		idle();
		assertTrue(dialogShows("ben entered Home"));
		assertTrue(dialogShows(app.getString(R.string.title_geofence_warning)));
	}

	@Test
	public void toolsMenuOpensTheBatteryWizard() throws Exception {
		Activity main = launch();
		shadowOf(main).clickMenuItem(R.id.action_tools);
		idle();
		choose(((FragmentActivity) main).getSupportFragmentManager(), "MORE");
		choose(((FragmentActivity) main).getSupportFragmentManager(), "SHOW_BATTERY_WIZARD");
		assertEquals(BatteryWizardActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mapLongPressOffersAGeofenceThere() throws Exception {
		loginAs(register("anna"), "anna");
		firstMap(MapType.OSM_MAPNIK, -1);
		launch();
		runStartedService();
		MapView map = find(controller.get().getWindow().getDecorView(), MapView.class);
		MotionEvent press = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 2f, 0);
		for (Overlay o : new ArrayList<Overlay>(map.getOverlays())) o.onLongPress(press, map);
		idle();
		choose(((FragmentActivity) controller.get()).getSupportFragmentManager(), "SET_GEOFENCE");
		// the region editor opens over the map
		assertTrue(controller.get().findViewById(R.id.advertisement_close).isShown());
	}

	/** ben, anna's friend, sends a fix to the server; anna starts the app with an OpenStreetMap following ben. */
	private long friendSendsAFix() throws Exception {
		long anna = register("anna"), ben = register("ben");
		befriend(anna, ben);
		NetworkService ns = NetworkService.getInstance();
		ns.start(app);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.2);
		fix.setLongitude(16.37);
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		ns.queueLocation(fix);
		ns.requestPoll();
		await(() -> ns.hasPendingMessages() ? null : true);
		ns.stop();
		loginAs(anna, "anna");
		firstMap(MapType.OSM_MAPNIK, ben);
		launch();
		runStartedService();
		ns.requestPoll();
		return ben;
	}

	/** ben's track loaded on anna's offline map: a long press on its first point shows that point's bubble there. */
	@Test
	@Config(qualifiers = "w360dp-h800dp") // a phone-sized screen gives the map a size
	public void longPressOnATrackPointShowsItsBubbleThereOnTheOfflineMap() throws Exception {
		long anna = register("anna"), ben = register("ben");
		befriend(anna, ben);
		NetworkService ns = NetworkService.getInstance();
		wasAt(48.2, 16.37, System.currentTimeMillis() - 120000);
		wasAt(48.25, 16.42, System.currentTimeMillis());
		ns.start(app);
		await(() -> ns.hasPendingMessages() ? null : true);
		ns.stop();
		loginAs(anna, "anna");
		firstMap(MapType.MAPSFORGE, -1);
		launch();
		runStartedService();
		new Thread(() -> TrackMapManager.getInstance().queryTrack(ben, new Date(0), new Date(), true)).start();
		await(() -> {
			idle();
			return TrackMapManager.getInstance().getTrackList().isEmpty() ? null : true;
		});
		org.mapsforge.map.android.view.MapView map = find(controller.get().getWindow().getDecorView(), org.mapsforge.map.android.view.MapView.class);
		List<Layer> layers = new ArrayList<Layer>();
		for (Layer layer : map.getLayerManager().getLayers()) layers.add(layer);
		for (Layer layer : layers) layer.onLongPress(new LatLong(48.2, 16.37), new Point(0, 0), new Point(0, 0));
		idle();
		List<LatLong> markers = new ArrayList<LatLong>();
		for (Layer layer : map.getLayerManager().getLayers()) {
			if (layer instanceof Marker) markers.add(((Marker) layer).getLatLong());
		}
		assertTrue(markers.toString(), markers.contains(new LatLong(48.2, 16.37)));
	}

	/** A GPS fix the tracker gets from the device, a minute after the previous one. */
	private static void gpsFix(double lat, double lon, int minute) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(1));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis() + minute * 60000L);
		fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
		shadowOf(TrackingService.loopThread.getLooper()).idle();
		idle();
	}

	/** anna's own track on the offline map: each later fix extends the line, which keeps the earlier ones. */
	@Test
	@Config(qualifiers = "w360dp-h800dp")
	public void ownTrackOnTheOfflineMapKeepsItsEarlierPointsAsItGrows() throws Exception {
		loginAs(register("anna"), "anna");
		firstMap(MapType.MAPSFORGE, -1);
		launch();
		runStartedService();
		gpsFix(48.2085, 16.3731, 0);
		gpsFix(48.2095, 16.3741, 1);
		gpsFix(48.2105, 16.3751, 2);
		org.mapsforge.map.android.view.MapView map = find(controller.get().getWindow().getDecorView(), org.mapsforge.map.android.view.MapView.class);
		List<LatLong> line = new ArrayList<LatLong>();
		for (Layer layer : map.getLayerManager().getLayers()) {
			if (layer instanceof Polyline) line.addAll(((Polyline) layer).getLatLongs());
		}
		assertEquals(Arrays.asList(new LatLong(48.2085, 16.3731), new LatLong(48.2095, 16.3741), new LatLong(48.2105, 16.3751)), line);
	}

	@Test
	public void friendsPositionShowsOnTheMap() throws Exception {
		friendSendsAFix();
		IGeoPoint center = await(() -> {
			idle();
			IGeoPoint c = mapCenter();
			return Math.abs(c.getLatitude() - 48.2) < 1e-3 ? c : null;
		});
		assertEquals(16.37, center.getLongitude(), 1e-3);
	}

	@Test
	public void friendMenuInTheDrawerOpensAnExternalMap() throws Exception {
		friendSendsAFix();
		ExpandableListView drawer = controller.get().findViewById(R.id.drawerList);
		View row = await(() -> {
			idle();
			for (int i = 0; i < drawer.getChildCount(); i++) {
				if (AppStartTest.visibleTexts(drawer.getChildAt(i), new ArrayList<String>()).contains("ben")) return drawer.getChildAt(i);
			}
			return null;
		});
		int position = drawer.getPositionForView(row);
		drawer.performItemClick(row, position, drawer.getItemIdAtPosition(position));
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		String external = app.getString(R.string.option_drawer_item_show_on_external_app);
		for (int i = 0; i < menu.getMenu().size(); i++) {
			if (external.equals(menu.getMenu().getItem(i).getTitle().toString())) shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
		}
		assertEquals("geo:48.2,16.37?z=15", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void deepLinkOpensItsSection() throws Exception {
		loginAs(register("anna"), "anna");
		Activity main = launch();
		runStartedService();
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("greenalprtt2://app/deeplink/friends")).putExtra("source", "browser"));
		idle();
		assertEquals(FriendsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** A link that starts the app, with no extras, starts tracking and opens its section. */
	@Test
	public void deepLinkStartingTheAppOpensItsSection() throws Exception {
		loginAs(register("anna"), "anna");
		controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("greenalprtt2://app/deeplink/friends"))).setup();
		idle();
		assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(FriendsActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
	}

	/** The server's media link for sending the own link: the main screen asks, and yes opens the link. */
	@Test
	public void servedMediaLinkShowsItsPrompt() throws Exception {
		standIn.server.addMediaReference("sendurl_af", "https://help.example/send-your-link");
		loginAs(register("anna"), "anna");
		launch();
		runStartedService();
		await(() -> AppConfig.getVideoInfo("sendurl_af"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		controller.pause().resume();
		idle();
		((androidx.appcompat.app.AlertDialog) dialogWith(app.getString(R.string.send_url_dialog_text))).getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("https://help.example/send-your-link", shadowOf(controller.get()).getNextStartedActivity().getDataString());
	}

	@Test
	public void deepLinkWithoutRunningTrackingSaysSo() throws Exception {
		Activity main = launch();
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("greenalprtt2://app/deeplink/friends")).putExtra("source", "browser"));
		idle();
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		assertEquals(app.getString(R.string.alert_no_privileges_not_running), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharedCoordinatesLinkCentresTheMap() throws Exception {
		firstMap(MapType.OSM_MAPNIK, -1);
		launch();
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("greenalprtt2://app/?page=showcoords&lat=52.5&lon=13.4&acc=30&time=1700000000&user=ben"))
				.putExtra("source", "browser"));
		idle();
		assertEquals(52.5, mapCenter().getLatitude(), 1e-3);
		assertEquals(13.4, mapCenter().getLongitude(), 1e-3);
	}

	@Test
	public void serverNewsShowsOnceAtTheStart() throws Exception {
		standIn.server.setNews(7, "New map types");
		launch();
		await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return dialogShows("New map types") ? true : null;
		});
		assertEquals(7, AppConfig.getNewsId());
	}

	@Test
	public void installReferrerAndRatePromptAskThePlayStore() throws Exception {
		loginAs(register("anna"), "anna");
		// the last ask to rate the app is long past
		AppConfig.lastRateAskSystemTime = 0;
		launch();
		// there is no Play Store here: the referrer library's answer is kept (and reported) once
		assertEquals(InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED, new JSONObject(AppConfig.installReferrer).getInt("responseCode"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		controller.pause().resume();
		idle();
		assertEquals(app.getString(R.string.error_rating_app), ShadowToast.getTextOfLatestToast());
	}

	/** The device's geocoder service, which Robolectric leaves unanswered: it knows one place. */
	@Implements(Geocoder.class)
	public static class OnePlaceGeocoder {
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			List<Address> found = new ArrayList<Address>();
			if (!name.equals("Stephansplatz")) return found;
			Address a = new Address(Locale.US);
			a.setAddressLine(0, "Stephansplatz, Wien");
			a.setLatitude(48.2085);
			a.setLongitude(16.3731);
			found.add(a);
			return found;
		}

		/** The query near the user's position knows the same place. */
		@Implementation
		protected List<Address> getFromLocationName(String name, int max, double south, double west, double north, double east) {
			return getFromLocationName(name, max);
		}
	}

	/** Types the search term in the action bar's search box and submits it; returns the result list. */
	private ListView search(String term) throws Exception {
		FragmentActivity main = (FragmentActivity) controller.get();
		for (View v : main.getWindow().getDecorView().getTouchables()) {
			if (v.getId() == R.id.action_search) v.performClick();
		}
		idle();
		find(main.getWindow().getDecorView(), SearchView.class).setQuery(term, true);
		DialogFragment results = (DialogFragment) await(() -> {
			idle();
			return main.getSupportFragmentManager().findFragmentByTag("dialog");
		});
		return results.getDialog().findViewById(android.R.id.list);
	}

	@Test
	@Config(shadows = OnePlaceGeocoder.class)
	public void searchShowsThePlaceOnTheMap() throws Exception {
		firstMap(MapType.OSM_MAPNIK, -1);
		launch();
		ListView results = search("Stephansplatz");
		assertEquals(1, results.getAdapter().getCount());
		results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
		idle();
		assertEquals(48.2085, mapCenter().getLatitude(), 1e-3);
		assertEquals(16.3731, mapCenter().getLongitude(), 1e-3);
	}

	@Test
	@Config(shadows = OnePlaceGeocoder.class)
	public void searchWithoutMatchSaysSo() throws Exception {
		launch();
		ListView results = search("Nowhere");
		assertEquals(0, results.getAdapter().getCount());
		assertEquals(controller.get().getString(R.string.no_result),
				((TextView) ((View) results.getParent()).findViewById(R.id.emptyText)).getText().toString());
	}

	@Test
	@Config(shadows = OnePlaceGeocoder.class)
	public void searchListsAPlaceOfTheOfflinePoiFile() throws Exception {
		// the device has shared storage; the search reads files/mapsforge.poi under the app's media directory there
		ShadowEnvironment.addExternalDir("sdcard");
		File dir = new File(app.getExternalMediaDirs()[0], "files");
		dir.mkdirs();
		PoiPersistenceManager pois = AndroidPoiPersistenceManagerFactory.getPoiPersistenceManager(new File(dir, "mapsforge.poi").getPath(), false);
		pois.insertPointOfInterest(new PointOfInterest(1, 48.2066, 16.3707, Collections.singleton(new Tag("name", "Pizzeria am Graben")),
				Collections.<PoiCategory>emptySet()));
		pois.close();
		loginAs(register("anna"), "anna");
		launch();
		runStartedService();
		// the offline search runs around the user's position: the tracker has a GPS fix nearby
		gpsFix(48.2085, 16.3731, 0);
		ListView results = search("Pizzeria");
		assertEquals(1, results.getAdapter().getCount());
		assertTrue(AppStartTest.visibleTexts(results.getAdapter().getView(0, null, results), new ArrayList<String>()).contains("Pizzeria am Graben"));
	}
}
