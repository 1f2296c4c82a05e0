package com.telriria.trackingservice.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.telriria.trackingservice.service.TrackingService;
import com.android.internal.telephony.ISms;
import com.telriria.trackingservice.service.StandInServer;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import app.config.AppConfig;
import tracking.LocationSource;

/** SMS commands reach the receiver the manifest registers. */
@RunWith(RobolectricTestRunner.class)
public class SmsBroadcastReceiverTest {
	@Rule
	public final StandInServer standIn = new StandInServer();

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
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

	/** trackonce on a stopped service: the service starts, takes a position and sends it back to the sender. */
	@Test
	public void trackOnceAnswersTheSenderWithThePosition() {
		AppConfig.allowRemoteCommandSms = true;
		// the device's SMS service, which Robolectric's SDK 35 lacks
		ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
			@Override
			public IBinder asBinder() {
				return new Binder();
			}
		});
		AppConfig.gpsLocationProvider = LocationSource.Android;
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ShadowLocationManager gps = shadowOf(app.getSystemService(LocationManager.class));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		receive("findme trackonce");
		ServiceController<TrackingService> service = Robolectric.buildService(TrackingService.class, shadowOf(app).getNextStartedService()).create();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.2);
		fix.setLongitude(16.37);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		gps.simulateLocation(fix);
		shadowOf(TrackingService.loopThread.getLooper()).idle();
		ShadowSmsManager.TextMultipartParams answer = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		service.destroy();
		assertEquals("+15551234567", answer.getDestinationAddress());
		assertTrue(String.join("", answer.getParts()).contains("48.2, 16.37"));
	}
}
