package com.telriria.realtimetracker2.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.service.StandInServer;

import app.config.AppConfig;

/** The account screen, opened from the settings entry Account: register and sign in. */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {
	@Rule public StandInServer standIn = new StandInServer();

	private AccountActivity openAccount() {
		SettingsActivity settings = SettingsActivityTest.openSettings().get();
		SettingsActivityTest.tap(settings, "account_credentials_preference");
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return account;
	}

	/** Fills the shown page (register: e-mail, password twice; sign in: e-mail, password) and submits it. */
	private void submit(AccountActivity account, int page, String email, String password) throws Exception {
		View form = account.getSupportFragmentManager().findFragmentByTag("f" + page).getView();
		((TextView) form.findViewById(R.id.account_email)).setText(email);
		((TextView) form.findViewById(R.id.account_password)).setText(password);
		((TextView) form.findViewById(R.id.account_password_confirm)).setText(password);
		((CheckBox) form.findViewById(R.id.account_terms_check)).setChecked(true);
		((CheckBox) form.findViewById(R.id.account_privacy_check)).setChecked(true);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		form.findViewById(R.id.account_action).performClick();
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < 100 && progress != before && progress.isShowing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}

	private String alertText() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void registersAndSavesTheCredentials() throws Exception {
		AccountActivity account = openAccount();
		submit(account, 0, "Anna@example.org", "secret");
		assertTrue(AppConfig.getUserId() > 0);
		assertEquals("anna@example.org", AppConfig.getUsername());
		assertEquals("secret", AppConfig.getPassword());
		assertTrue(account.isFinishing());
	}

	@Test
	public void signsInOnTheSecondTab() throws Exception {
		long id = StandInServer.register("ben");
		AccountActivity account = openAccount();
		((TabLayout) account.findViewById(R.id.tabs)).getTabAt(1).select();
		shadowOf(Looper.getMainLooper()).idle();
		submit(account, 1, "ben", "pw");
		assertEquals(id, AppConfig.getUserId());
		assertEquals("ben", AppConfig.getUsername());
	}

	@Test
	public void emptyEmailIsAnswered() throws Exception {
		submit(openAccount(), 0, " ", "secret");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.account_email_required), alertText());
	}

	@Test
	public void wrongPasswordIsAnswered() throws Exception {
		StandInServer.register("ben");
		AccountActivity account = openAccount();
		((TabLayout) account.findViewById(R.id.tabs)).getTabAt(1).select();
		shadowOf(Looper.getMainLooper()).idle();
		submit(account, 1, "ben", "wrong");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.invalid_username_or_password), alertText());
		assertEquals(-1, AppConfig.getUserId());
	}

	@Test
	public void takenAddressIsAnswered() throws Exception {
		StandInServer.register("ben");
		submit(openAccount(), 0, "ben", "secret");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.username_not_available), alertText());
	}
}
