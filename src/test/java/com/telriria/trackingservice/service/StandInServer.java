package com.telriria.trackingservice.service;

import static org.junit.Assert.assertTrue;

import android.location.Location;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import app.config.AppConfig;
import com.telriria.trackingservice.dto.TrackPointBounds;
import com.telriria.trackingservice.dto.UserMessage;
import com.telriria.trackingservice.dto.UserProfile;
import server.TrackingServer;

/**
 * The stand-in tracking server on 127.0.0.1 for one test, with the app in a fresh process's state and
 * AppConfig (fresh settings of this test's application) pointed at it, and the steps the tests take with its users.
 */
public class StandInServer extends ExternalResource {
	public TrackingServer server;

	@Override
	protected void before() throws Exception {
		FreshProcess.reset();
		AppConfig.init(RuntimeEnvironment.getApplication());
		server = new TrackingServer(0);
		server.start();
		AppConfig.serverAddress = server.getBaseUrl();
	}

	@Override
	protected void after() {
		NetworkService.getInstance().stop();
		server.stop();
	}

	public static long register(String name) {
		long id = NetworkService.getInstance().register(name, "pw", "pw", 0, true, true).getRegisteredId();
		assertTrue(id > 0);
		return id;
	}

	public static void loginAs(long id, String name) {
		AppConfig.setCredentials(id, name, "pw");
	}

	/** A position of the signed-in user, uploaded by the next sync. */
	public static void wasAt(double lat, double lon, long time) {
		Location loc = new Location("gps");
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setTime(time);
		NetworkService.getInstance().queueLocation(loc);
	}

	/** anna asks to see ben, ben grants it. */
	public static void befriend(long anna, long ben) {
		befriend(anna, ben, "ben");
	}

	/** anna asks to see the friend, the friend grants it. */
	public static void befriend(long anna, long friend, String friendName) {
		NetworkService ns = NetworkService.getInstance();
		loginAs(anna, "anna");
		assertTrue(ns.addFriend(friendName).isOk());
		loginAs(friend, friendName);
		assertTrue(ns.replyFriendAuthorizationRequest(anna, false, true).isOk());
	}

	/** Logs in as the viewer and waits until a poll brings the friend's position: the friend as the viewer's map gets it. */
	public static UserProfile friendSeenBy(final long friend, long viewer, String viewerName) throws InterruptedException {
		final AtomicReference<UserProfile> seen = new AtomicReference<UserProfile>();
		NetworkService.LocationUpdateListener listener = new NetworkService.LocationUpdateListener() {
			public void onLocationsUpdated(UserProfile own, List<UserProfile> friends, Map<Long, TrackPointBounds> stats) {
				for (UserProfile p : friends) if (p.id == friend && stats.containsKey(p.id)) seen.set(p);
			}
		};
		NetworkService.addLocationListener(listener);
		try {
			loginAs(viewer, viewerName);
			NetworkService.getInstance().requestPoll();
			return await(seen::get);
		} finally {
			NetworkService.removeLocationListener(listener);
		}
	}

	/** Waits until the polls have received messages, and takes them. */
	public static List<UserMessage> awaitReceivedMessages() throws InterruptedException {
		return await(() -> {
			List<UserMessage> l = NetworkService.getInstance().drainReceivedMessages();
			return l.isEmpty() ? null : l;
		});
	}

	public static <T> T await(Supplier<T> value) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			T v = value.get();
			if (v != null) return v;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}
}
