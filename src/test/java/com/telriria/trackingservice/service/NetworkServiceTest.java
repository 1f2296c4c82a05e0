package com.telriria.trackingservice.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.telriria.trackingservice.service.StandInServer.await;
import static com.telriria.trackingservice.service.StandInServer.awaitReceivedMessages;
import static com.telriria.trackingservice.service.StandInServer.befriend;
import static com.telriria.trackingservice.service.StandInServer.friendSeenBy;
import static com.telriria.trackingservice.service.StandInServer.loginAs;
import static com.telriria.trackingservice.service.StandInServer.register;
import static com.telriria.trackingservice.service.StandInServer.wasAt;

import com.telriria.trackingservice.dto.Geofence;
import com.telriria.trackingservice.dto.TrackPointBounds;
import com.telriria.trackingservice.dto.UserMessage;
import com.telriria.trackingservice.dto.UserProfile;

import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.api.model.UserIdResponse;

/** NetworkService against the stand-in server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class NetworkServiceTest {
	@Rule
	public final StandInServer standIn = new StandInServer();
	private final NetworkService ns = NetworkService.getInstance();

	@Test
	public void registeredUserLogsIn() {
		long id = register("anna");
		UserIdResponse r = ns.checkAccount(true, true, "anna", "pw", true, true);
		assertTrue(r.isOk());
		assertEquals(id, r.getUserId());
	}

	@Test
	public void wrongPasswordIsRefused() {
		register("anna");
		UserIdResponse r = ns.checkAccount(true, true, "anna", "wrong", true, true);
		assertFalse(r.isOk());
		assertEquals("invalid_username_or_password", r.resultCode);
	}

	@Test
	public void friendPositionReachesTheMap() throws Exception {
		long anna = register("anna"), ben = register("ben");
		befriend(anna, ben);
		wasAt(48.5, 9.25, System.currentTimeMillis());
		ns.start(RuntimeEnvironment.getApplication());
		await(() -> ns.hasPendingMessages() ? null : true);
		UserProfile p = friendSeenBy(ben, anna, "anna");
		// TrackPoint holds the latitude in longitude and the longitude in latitude (TrackRecorder's way)
		assertEquals(48.5, p.settings.longitude, 1e-9);
		assertEquals(9.25, p.settings.latitude, 1e-9);
	}

	@Test
	public void stopAndStartAgainUploadEachPositionOnceInOrder() throws Exception {
		long anna = register("anna");
		loginAs(anna, "anna");
		long day = 24 * 3600 * 1000L, now = System.currentTimeMillis();
		long[] times = { now - 3 * day, now - day, now - 2 * day };
		for (long t : times) {
			ns.start(RuntimeEnvironment.getApplication());
			wasAt(47.26, 11.39, t);
			ns.requestPoll();
			await(() -> ns.hasPendingMessages() ? null : true);
			ns.stop();
		}
		TrackPointBounds track = ns.loadTrack(anna, new Date(0), new Date()).info.getPreferences();
		assertEquals(times.length, track.size());
		for (int i = 0; i < times.length; i++) assertEquals(times[i], track.get(i).startTime);
	}

	@Test
	public void messageReachesTheReceiversPoll() throws Exception {
		long anna = register("anna"), ben = register("ben");
		befriend(anna, ben);
		loginAs(anna, "anna");
		UserMessage msg = new UserMessage();
		msg.clientTime = new Date();
		msg.message = "hello ben";
		msg.userId = ben;
		assertTrue(ns.postMessage(msg).isOk());
		ns.drainReceivedMessages();
		loginAs(ben, "ben");
		ns.start(RuntimeEnvironment.getApplication());
		List<UserMessage> got = awaitReceivedMessages();
		assertEquals("hello ben", got.get(0).message);
		assertEquals(anna, got.get(0).userId);
	}

	@Test
	public void geofenceIsSavedAndReadBack() {
		long anna = register("anna");
		loginAs(anna, "anna");
		Geofence g = new Geofence();
		g.setName("home");
		assertTrue(ns.updateGeoFence(g).isOk());
		List<Geofence> list = ns.getGeoFenceFullConfig().getGeoFenceData();
		assertEquals(1, list.size());
		assertEquals("home", list.get(0).getName());
	}

	@Test
	public void noServerGivesConnectionError() {
		standIn.server.stop();
		assertEquals("connection_error", ns.checkAccount(true, true, "anna", "pw", true, true).resultCode);
		assertEquals("connection_error", ns.getGeoFenceFullConfig().resultCode);
	}
}
