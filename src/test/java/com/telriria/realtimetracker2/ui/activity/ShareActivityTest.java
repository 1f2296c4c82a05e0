package com.telriria.realtimetracker2.ui.activity;

import static com.telriria.realtimetracker2.ui.activity.MainScreen.until;
import static com.telriria.trackingservice.service.StandInServer.register;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import app.config.AppConfig;
import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.service.NetworkService;
import com.telriria.trackingservice.service.StandInServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.labels.LabeledValue;
import tracking.VisibilityScope;
import navigation.NavigationItem;

/** Sharing the live position from the drawer: guest access turned on, a guest link sent by e-mail. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
	@Rule
	public final StandInServer standIn = new StandInServer();

	@After
	public void tearDown() {
		MainScreen.close();
	}

	@Test
	public void guestLinkIsSentByMail() throws Exception {
		long anna = register("anna");
		// a message kept from before the guest link went over https
		AppConfig.shareGuestUrlMessage = "Watch me: http://www.tracker.example/guest?user=anna";
		AppConfig.savePreferences();
		ShareActivity share = MainScreen.openFromDrawer(MainScreen.start(anna, "anna"), NavigationItem.ItemType.SHARE, ShareActivity.class);
		// guests may not watch yet: the screen offers the guest-access settings
		until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MainScreen.idle();
		Intent toPermissions = shadowOf(share).peekNextStartedActivity();
		PermissionActivity permissions = MainScreen.next(share, PermissionActivity.class);
		Spinner access = permissions.findViewById(R.id.spinner_access);
		// the settings load in the background behind a progress dialog
		Dialog loading = ShadowDialog.getLatestDialog();
		until(() -> !loading.isShowing());
		for (int i = 0; i < access.getCount(); i++) {
			if (((LabeledValue<?>) access.getItemAtPosition(i)).value == VisibilityScope.GUESTS) access.setSelection(i);
		}
		((EditText) permissions.findViewById(R.id.input_guestname)).setText("annasguest");
		shadowOf(permissions).clickMenuItem(R.id.action_save);
		until(() -> "annasguest".equals(NetworkService.getInstance().getPermissionConfig().permissionConfig.guestPassword));
		shadowOf(share).receiveResult(toPermissions, Activity.RESULT_OK, null);
		until(() -> !ShadowDialog.getLatestDialog().isShowing());

		((EditText) share.findViewById(R.id.contactentry_input)).setText("carl@example.org");
		shadowOf(share).clickMenuItem(R.id.menu_send_sms_only);
		until(() -> !standIn.server.sentGuestLinks("anna").isEmpty());
		String mail = standIn.server.sentGuestLinks("anna").get(0);
		assertTrue(mail, mail.startsWith("carl@example.org: Watch me: https://www.tracker.example/guest?user=anna") && !mail.contains("http:"));
	}
}
