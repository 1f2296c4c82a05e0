package com.telriria.trackingservice.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;

import com.telriria.trackingservice.service.TrackingService;
import com.telriria.trackingservice.service.FreshProcess;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.Rule;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.AppConfig;

/** SMS commands reach the receiver the manifest registers. */
@RunWith(RobolectricTestRunner.class)
public class SmsBroadcastReceiverTest {
	@Rule
	public final FreshProcess fresh = new FreshProcess();

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		AppConfig.appContext = null;
		AppConfig.init(app);
		AppConfig.smsInvocationKeyword = "findme";
	}

	/** Delivers an SMS from +15551234567 (a GSM deliver PDU with a UCS-2 text). */
	private void receive(String text) {
		byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
		StringBuilder pdu = new StringBuilder("00040B915155214365F7000852105211000000").append(String.format("%02X", ud.length));
		for (byte b : ud) pdu.append(String.format("%02X", b));
		byte[] bytes = new byte[pdu.length() / 2];
		for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(pdu.substring(2 * i, 2 * i + 2), 16);
		Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", new Object[] { bytes }).putExtra("format", "3gpp");
		app.sendBroadcast(sms);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void keywordSmsStartsTracking() {
		receive("hello there");
		assertNull(shadowOf(app).getNextStartedService());
		receive("FindMe startservice");
		assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
