package com.telriria.realtimetracker2.ui.activity;

import static com.telriria.realtimetracker2.ui.activity.RemoteCommandActivityTest.awaitUi;
import static com.telriria.realtimetracker2.ui.activity.RemoteCommandActivityTest.closeAll;
import static com.telriria.realtimetracker2.ui.activity.RemoteCommandActivityTest.open;
import static com.telriria.realtimetracker2.ui.activity.RemoteCommandActivityTest.choose;
import static com.telriria.trackingservice.service.StandInServer.loginAs;
import static com.telriria.trackingservice.service.StandInServer.register;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.service.StandInServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tools.ToolItem;

/** The SMS command composer, opened from the main screen's tools. */
@RunWith(RobolectricTestRunner.class)
public class SmsCommandActivityTest {
	@Rule
	public final StandInServer standIn = new StandInServer();

	@After
	public void tearDown() {
		closeAll();
	}

	@Test
	public void chosenCommandGoesToTheSmsApp() throws Exception {
		loginAs(register("anna"), "anna");
		MainActivity main = open(MainActivity.class, null);
		main.showToolsDialog();
		choose(main, item -> item == ToolItem.SEND_SMS_COMMAND);
		SmsCommandActivity screen = open(SmsCommandActivity.class, shadowOf(main).getNextStartedActivity());
		Spinner commands = screen.findViewById(R.id.remote_command_spinner);
		awaitUi(() -> commands.getCount() > 0 ? true : null);
		commands.setSelection(4); // trackonce
		shadowOf(Looper.getMainLooper()).idle();
		screen.findViewById(R.id.remote_command_send).performClick();
		Intent sms = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		assertEquals("rttcmd=trackonce", sms.getStringExtra("sms_body"));
	}
}
