package com.telriria.realtimetracker2.ui.activity;

import static com.telriria.trackingservice.service.StandInServer.await;
import static com.telriria.trackingservice.service.StandInServer.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.dto.Geofence;
import com.telriria.trackingservice.service.NetworkService;
import com.telriria.trackingservice.service.StandInServer;
import com.tylersuehr.chips.ChipsInputLayout;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import app.map.TrackMapManager;
import navigation.NavigationItem;

/** Geofences: drawn on the map, saved, listed, edited, deleted; the rules of the details form. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class GeofencesActivityTest {
	@Rule
	public final StandInServer standIn = new StandInServer();

	@After
	public void tearDown() {
		GeoScreens.stop();
	}

	/** Types text into a chips input and presses Done. */
	private static void addChip(GeofenceDetailsActivity d, int id, String text) {
		ChipsInputLayout chips = d.findViewById(id);
		ViewGroup row = (ViewGroup) ((ViewGroup) chips.getChildAt(0)).getChildAt(0);
		EditText edit = (EditText) row.getChildAt(row.getChildCount() - 1);
		edit.setText(text);
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	private Geofence[] stored() {
		return NetworkService.getInstance().getGeoFenceFullConfig().getGeoFenceData().toArray(new Geofence[0]);
	}

	/** Long press on the map, "set geofence", the drawn circle confirmed: the details of a new geofence open. */
	private GeofenceDetailsActivity drawGeofence(MainActivity main) {
		main.onMapLongPressed(TrackMapManager.getInstance().findLatestLayer(), 48.1, 11.5);
		GeoScreens.choose(main, 1);
		main.findViewById(R.id.advertisement_close).performClick();
		GeoScreens.idle();
		GeofencesActivity list = GeoScreens.next(main, GeofencesActivity.class);
		return GeoScreens.next(list, GeofenceDetailsActivity.class);
	}

	@Test
	public void geofenceDrawnOnTheMapIsSavedListedEditedAndDeleted() throws Exception {
		long anna = register("anna");
		MainActivity main = GeoScreens.start(anna, "anna");
		GeofenceDetailsActivity details = drawGeofence(main);
		addChip(details, R.id.input_tracked_users, "anna");
		addChip(details, R.id.input_notify_enter, "+4915100000");
		shadowOf(details).clickMenuItem(R.id.menuitem_save);
		GeoScreens.yes(); // sent by SMS
		GeoScreens.until(details::isFinishing);
		Geofence saved = stored()[0];
		assertEquals(48.1, saved.getRegion().getCenter_lat(), 1e-6);
		assertEquals(11.5, saved.getRegion().getCenter_lon(), 1e-6);

		// anna walks into it: the recipient is notified
		Location here = new Location("gps");
		here.setLatitude(48.1);
		here.setLongitude(11.5);
		here.setTime(System.currentTimeMillis());
		NetworkService.getInstance().queueLocation(here);
		NetworkService.getInstance().requestPoll();
		assertEquals("+4915100000: Geofence " + saved.getName() + ": anna entered", await(() -> standIn.server.notifications.isEmpty() ? null : standIn.server.notifications.get(0)));

		// listed, opened, renamed
		GeofencesActivity list = GeoScreens.openFromDrawer(main, NavigationItem.ItemType.GEOFENCE, GeofencesActivity.class);
		ListView rows = list.findViewById(R.id.listView);
		GeoScreens.until(() -> rows.getAdapter().getCount() == 1);
		rows.getAdapter().getView(0, null, rows).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
		GeofenceDetailsActivity edit = GeoScreens.next(list, GeofenceDetailsActivity.class);
		((EditText) edit.findViewById(R.id.input_name)).setText("home");
		((EditText) edit.findViewById(R.id.input_preceding_pause)).setText(""); // a cleared number keeps its stored value
		shadowOf(edit).clickMenuItem(R.id.menuitem_save);
		GeoScreens.yes();
		GeoScreens.until(edit::isFinishing);
		assertEquals("home", stored()[0].getName());

		// deleted from the list
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.delete_item).performClick();
		GeoScreens.yes();
		GeoScreens.until(() -> stored().length == 0);
	}

	/** A new geofence without a name, or with a recipient that is neither an e-mail address nor a number with +, is not saved. */
	@Test
	public void geofenceWithoutNameOrWithARefusedRecipientIsNotSaved() throws Exception {
		long anna = register("anna");
		GeofenceDetailsActivity details = drawGeofence(GeoScreens.start(anna, "anna"));
		((EditText) details.findViewById(R.id.input_name)).setText(" ");
		addChip(details, R.id.input_tracked_users, "anna");
		shadowOf(details).clickMenuItem(R.id.menuitem_save);
		assertEquals(details.getString(R.string.geofences_must_have_a_name), ShadowToast.getTextOfLatestToast());

		((EditText) details.findViewById(R.id.input_name)).setText("home");
		addChip(details, R.id.input_notify_enter, "4915100000");
		shadowOf(details).clickMenuItem(R.id.menuitem_save);
		GeoScreens.idle();
		assertEquals(details.getString(R.string.contact_mail_and_or_sms_needed), ShadowToast.getTextOfLatestToast());
		assertFalse(details.isFinishing());
		assertEquals(0, stored().length);
	}
}
