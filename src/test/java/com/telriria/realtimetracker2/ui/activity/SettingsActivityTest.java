package com.telriria.realtimetracker2.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.service.StandInServer;

import app.config.AppConfig;
import tracking.UnitSystem;

/** The settings screen, opened from the main screen's options menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	@Rule public StandInServer standIn = new StandInServer();

	/** The main screen, then its menu item Settings. */
	static ActivityController<SettingsActivity> openSettings() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		shadowOf(main).clickMenuItem(R.id.action_settings);
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		return settings;
	}

	static PreferenceFragment fragment(SettingsActivity settings) {
		return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** Taps the entry of the settings list that holds the preference of this key. */
	static void tap(SettingsActivity settings, String key) {
		PreferenceFragment f = fragment(settings);
		Preference p = f.findPreference(key);
		ListView list = f.getView().findViewById(android.R.id.list);
		ListAdapter items = f.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i) == p) list.performItemClick(null, i, i);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void chosenUnitIsReadBackByAppConfig() {
		ActivityController<SettingsActivity> settings = openSettings();
		tap(settings.get(), "unitId");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(2, dialog.getListView().getCount());
		shadowOf(dialog).clickOnItem(UnitSystem.Metric.ordinal());
		shadowOf(Looper.getMainLooper()).idle();

		settings.pause();
		assertEquals(UnitSystem.Metric, AppConfig.distanceUnit);
	}

	@Test
	public void imperialMinimumDistanceIsEnteredInFeetAndKeptInMeters() {
		AppConfig.distanceUnit = UnitSystem.Imperial;
		AppConfig.minGpsDistanceMeters = 100;
		AppConfig.moveMonitorNetworkLocationDistanceThresholdMeters = 50;
		AppConfig.savePreferences();
		ActivityController<SettingsActivity> settings = openSettings();
		tap(settings.get(), "minGPSDistanceMeters");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText feet = dialog.findViewById(android.R.id.edit);
		assertEquals("328", feet.getText().toString());
		feet.setText("164");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		settings.pause();
		assertEquals(50, AppConfig.minGpsDistanceMeters);
		// showing the screen does not convert the other stored distance again
		assertEquals(50, AppConfig.moveMonitorNetworkLocationDistanceThresholdMeters);
	}
}
