package com.telriria.realtimetracker2.ui.activity;

import static com.telriria.realtimetracker2.ui.activity.SetupWizardActivityTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.service.StandInServer;

import app.config.AppConfig;

/** The battery wizard, opened from the settings screen's menu: its choices become the interval settings. */
@RunWith(RobolectricTestRunner.class)
public class BatteryWizardActivityTest {
	@Rule public StandInServer standIn = new StandInServer();

	/** Summary, GPS accuracy, all data: the wizard is on its interval page. */
	private BatteryWizardActivity openAtIntervalPage() {
		SettingsActivity settings = SettingsActivityTest.openSettings().get();
		shadowOf(settings).clickMenuItem(R.id.run_battery_wizard);
		BatteryWizardActivity wizard = Robolectric.buildActivity(BatteryWizardActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		page(wizard, 0).findViewById(R.id.ui_setup_wizard_finish_confirm).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((RadioButton) page(wizard, 1).findViewById(R.id.ui_setup_accuracy_use_gps)).setChecked(true);
		page(wizard, 1).findViewById(R.id.ui_setup_wizard_confirm).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((RadioButton) page(wizard, 2).findViewById(R.id.ui_setup_track_all_use_advanced)).setChecked(true);
		page(wizard, 2).findViewById(R.id.ui_setup_wizard_confirm).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return wizard;
	}

	private void confirmInterval(BatteryWizardActivity wizard, String seconds) {
		((TextView) page(wizard, 3).findViewById(R.id.ui_setup_interval_input)).setText(seconds);
		page(wizard, 3).findViewById(R.id.ui_setup_wizard_confirm).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void chosenIntervalBecomesTheGpsInterval() {
		BatteryWizardActivity wizard = openAtIntervalPage();
		AppConfig.gpsOnViewers = true;
		confirmInterval(wizard, "90");

		assertEquals(4, wizard.getCurrentTabIndex());
		assertEquals(90, AppConfig.getGpsUpdateIntervalSec());
		assertTrue(AppConfig.enableGpsOnServiceStart);
		assertFalse(AppConfig.gpsOnViewers);
		assertEquals(90, PreferenceManager.getDefaultSharedPreferences(wizard).getInt("gpsUpdateIntervalSec", -1));
		page(wizard, 4).findViewById(R.id.ui_setup_battery_confirm).performClick();
		assertTrue(wizard.isFinishing());
	}

	@Test
	public void shortIntervalNeedsThePrivilege() {
		BatteryWizardActivity wizard = openAtIntervalPage();
		int before = AppConfig.getGpsUpdateIntervalSec();
		confirmInterval(wizard, "3");

		assertEquals(3, wizard.getCurrentTabIndex());
		assertEquals(wizard.getString(R.string.intervalPremiumWarning), ShadowToast.getTextOfLatestToast());
		assertEquals(before, AppConfig.getGpsUpdateIntervalSec());
	}
}
