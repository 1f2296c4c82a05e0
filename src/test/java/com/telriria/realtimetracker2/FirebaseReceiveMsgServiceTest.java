package com.telriria.realtimetracker2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.google.firebase.messaging.RemoteMessage;
import com.telriria.trackingservice.service.TrackingService;
import com.telriria.trackingservice.service.FreshProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push message of the tracking server. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseReceiveMsgServiceTest {
	@Rule
	public final FreshProcess fresh = new FreshProcess();

	@Test
	public void startServicePushStartsTracking() {
		Application app = RuntimeEnvironment.getApplication();
		FirebaseReceiveMsgService service = Robolectric.buildService(FirebaseReceiveMsgService.class).create().get();
		service.onMessageReceived(new RemoteMessage.Builder("server").addData("telriria_msg_type", "startservice").build());
		assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
