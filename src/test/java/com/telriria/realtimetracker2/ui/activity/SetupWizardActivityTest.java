package com.telriria.realtimetracker2.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.service.StandInServer;

import app.config.AppConfig;

/** The first-run wizard: offered by the main screen when there is no account, run to its end. */
@RunWith(RobolectricTestRunner.class)
public class SetupWizardActivityTest {
	@Rule public StandInServer standIn = new StandInServer();

	static View page(NavigationDrawerActivity wizard, int position) {
		return wizard.getSupportFragmentManager().findFragmentByTag("f" + position).getView();
	}

	static void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
	}

	@Test
	public void mainScreenOffersTheWizardWithoutAccount() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		String ask = main.getString(R.string.ask_start_setup_wizard);
		AlertDialog offer = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView message = d.findViewById(android.R.id.message);
			if (message != null && ask.contentEquals(message.getText())) offer = (AlertDialog) d;
		}
		assertNotNull(offer);
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SetupWizardActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		controller.pause().stop().destroy();
	}

	@Test
	public void runsThroughToItsLastPage() throws Exception {
		SetupWizardActivity wizard = Robolectric.buildActivity(SetupWizardActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		page(wizard, 0).findViewById(R.id.button_done).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		page(wizard, 1).findViewById(R.id.button_next).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		View account = page(wizard, 2);
		((TextView) account.findViewById(R.id.account_email)).setText("anna");
		((TextView) account.findViewById(R.id.account_password)).setText("secret");
		((TextView) account.findViewById(R.id.account_password_confirm)).setText("secret");
		((CheckBox) account.findViewById(R.id.account_terms_check)).setChecked(true);
		((CheckBox) account.findViewById(R.id.account_privacy_check)).setChecked(true);
		account.findViewById(R.id.account_action).performClick();
		until(() -> wizard.getCurrentTabIndex() == 3);
		assertTrue(AppConfig.getUserId() > 0);

		((TextView) page(wizard, 3).findViewById(R.id.emailField)).setText("anna@example.org");
		page(wizard, 3).findViewById(R.id.button_save).performClick();
		until(() -> wizard.getCurrentTabIndex() == 4);

		page(wizard, 4).findViewById(R.id.button_finish).performClick();
		assertTrue(wizard.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
	}
}
