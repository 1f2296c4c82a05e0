package com.telriria.realtimetracker2.ui.activity;

import static com.telriria.trackingservice.service.StandInServer.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.dto.UserEntry;
import com.telriria.trackingservice.service.NetworkService;
import com.telriria.trackingservice.service.StandInServer;

import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.map.TrackMapManager;
import app.util2.DateFormats;
import navigation.NavigationItem;

/** Tracks: the when-have-I-been-there search on the map, and a track loaded for a date range. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class TracksActivityTest {
	@Rule
	public final StandInServer standIn = new StandInServer();

	@After
	public void tearDown() {
		GeoScreens.stop();
	}

	/** Midnight of the day daysAgo days back, plus hours. */
	private static long day(int daysAgo, int hours) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DATE, -daysAgo);
		return c.getTimeInMillis() + hours * 3600000L;
	}

	private static DialogFragment dialog(MainActivity a) {
		return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog");
	}

	/** Picks yesterday in the date picker shown last and accepts it; returns the day picked. */
	private static Calendar pickYesterday() {
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar yesterday = Calendar.getInstance();
		yesterday.setTimeInMillis(day(1, 0));
		picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		GeoScreens.idle();
		return yesterday;
	}

	@Test
	public void placeVisitedYesterdayIsFound() throws Exception {
		long anna = register("anna");
		MainActivity main = GeoScreens.start(anna, "anna");
		StandInServer.wasAt(48.1, 11.5, day(1, 10));
		StandInServer.wasAt(52.5, 13.4, day(3, 10));
		NetworkService.getInstance().requestPoll();
		GeoScreens.until(() -> GeoScreens.trackPoints(anna) == 2);

		main.onMapLongPressed(TrackMapManager.getInstance().findLatestLayer(), 48.1, 11.5);
		GeoScreens.choose(main, 0); // when have I been there
		main.findViewById(R.id.buttonWhenIHaveBeenThere).performClick();
		GeoScreens.until(() -> dialog(main) != null && dialog(main).getDialog() != null);
		ListView days = dialog(main).getDialog().findViewById(R.id.date_list);
		assertEquals(1, days.getAdapter().getCount());
		days.getAdapter().getView(0, null, days).performClick();
		GeoScreens.idle();

		Intent tracks = shadowOf(main).getNextStartedActivity();
		assertEquals(TracksActivity.class.getName(), tracks.getComponent().getClassName());
		assertEquals(day(1, 0), tracks.getLongExtra("START_DATE", 0));
		assertEquals(day(0, 0) - 1, tracks.getLongExtra("END_DATE", 0));
		shadowOf(main).getNextStartedActivity(); // the intent goes back, for the next step to take
		main.startActivityForResult(tracks, 10);

		// the track of that day is loaded and listed
		TracksActivity list = GeoScreens.next(main, TracksActivity.class);
		DialogFragment report = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("dialog");
		report.getDialog().findViewById(R.id.generateReportButton).performClick();
		ListView rows = list.findViewById(R.id.list_view);
		GeoScreens.until(() -> rows.getAdapter().getCount() == 1);
		TextView dates = rows.getAdapter().getView(0, null, rows).findViewById(R.id.track_dates);
		assertEquals(DateFormats.dateTimeShort.format(new Date(day(1, 0))) + " - " + DateFormats.dateTimeShort.format(new Date(day(0, 0) - 1)), dates.getText().toString());
		assertEquals(1, TrackMapManager.getInstance().getTrackList().size());
	}

	@Test
	public void trackLoadedForADateRangeIsLimitedByTheDisplayFilter() throws Exception {
		long anna = register("anna");
		MainActivity main = GeoScreens.start(anna, "anna");
		TracksActivity tracks = GeoScreens.openFromDrawer(main, NavigationItem.ItemType.TRACKS, TracksActivity.class);
		shadowOf(tracks).clickMenuItem(R.id.action_open_config);
		TrackConfigActivity config = GeoScreens.next(tracks, TrackConfigActivity.class);
		Spinner mode = config.findViewById(R.id.FilterSpinner);
		// the display config loads in the background behind a progress dialog
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		GeoScreens.until(() -> !loading.isShowing());
		mode.setSelection(1); // time offset
		((EditText) config.findViewById(R.id.FilterTimeOffsetHoursField)).setText("1");
		shadowOf(config).clickMenuItem(R.id.menuitem_accept_trackconfig);
		// accepting saves and keeps the screen open
		GeoScreens.until(() -> config.getString(R.string.Saved).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(config.isFinishing());

		StandInServer.wasAt(48.1, 11.5, System.currentTimeMillis() - 7200000);
		StandInServer.wasAt(48.2, 11.5, System.currentTimeMillis());
		NetworkService.getInstance().requestPoll();
		GeoScreens.until(() -> GeoScreens.trackPoints(anna) == 1);

		// from yesterday, picked in the date picker, to the end of today
		tracks.findViewById(R.id.fab_fab).performClick();
		GeoScreens.idle();
		DialogFragment report = (DialogFragment) tracks.getSupportFragmentManager().findFragmentByTag("dialog");
		report.getDialog().findViewById(R.id.fromDateEdit).performClick();
		GeoScreens.idle();
		pickYesterday();
		report.getDialog().findViewById(R.id.generateReportButton).performClick();
		ListView rows = tracks.findViewById(R.id.list_view);
		GeoScreens.until(() -> rows.getAdapter().getCount() == 1);
		assertEquals(day(1, 0), ((UserEntry) rows.getAdapter().getItem(0)).getFirstSeen().getTime());
		assertEquals(1, ((UserEntry) rows.getAdapter().getItem(0)).getPreferences().size());
	}

	/** The date picker open while the screen turns closes with it; the turned report opens it again. */
	@Test
	public void datePickerOpenWhileTheScreenTurnsClosesAndOpensAgain() throws Exception {
		MainActivity main = GeoScreens.start(register("anna"), "anna");
		TracksActivity tracks = GeoScreens.openFromDrawer(main, NavigationItem.ItemType.TRACKS, TracksActivity.class);
		tracks.findViewById(R.id.fab_fab).performClick();
		GeoScreens.idle();
		((DialogFragment) tracks.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().findViewById(R.id.fromDateEdit).performClick();
		GeoScreens.idle();
		tracks.recreate();
		GeoScreens.idle();
		EditText from = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d instanceof DatePickerDialog && d.isShowing());
			if (d.isShowing() && d.findViewById(R.id.fromDateEdit) != null) from = d.findViewById(R.id.fromDateEdit);
		}
		from.performClick();
		GeoScreens.idle();
		Calendar yesterday = pickYesterday();
		assertEquals(DateFormats.shortDate.format(yesterday.getTime()), from.getText().toString());
	}
}
