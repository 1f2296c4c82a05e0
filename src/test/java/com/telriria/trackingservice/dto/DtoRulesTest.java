package com.telriria.trackingservice.dto;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.Rule;
import org.robolectric.RobolectricTestRunner;

import tracking.PremiumFeature;
import com.telriria.trackingservice.service.FreshProcess;

/** TrackPointBounds statistics, the limits and windows, and the DTO JSON round trips. */
@RunWith(RobolectricTestRunner.class)
public class DtoRulesTest {
	@Rule
	public final FreshProcess fresh = new FreshProcess();

	private static TrackPoint pt(double lat, double lon) {
		TrackPoint p = new TrackPoint();
		p.latitude = lat;
		p.longitude = lon;
		return p;
	}

	@Test
	public void boundsGrowOnAddAndShrinkWhenAnEdgePointLeaves() {
		TrackPointBounds b = new TrackPointBounds();
		assertNull(b.pollFirst());
		b.add(pt(10, 20));
		b.add(pt(5, 30));
		b.add(pt(8, 25));
		b.add(pt(12, 15));
		assertEquals(5, b.minLatitude, 0);
		assertEquals(12, b.maxLatitude, 0);
		assertEquals(15, b.minLongitude, 0);
		assertEquals(30, b.maxLongitude, 0);

		TrackPointBounds copy = new TrackPointBounds(b);
		assertEquals(10, b.pollFirst().latitude, 0);
		assertEquals(12, b.pollLast().latitude, 0);
		assertEquals(5, b.minLatitude, 0);
		assertEquals(8, b.maxLatitude, 0);
		assertEquals(25, b.minLongitude, 0);
		assertEquals(30, b.maxLongitude, 0);
		assertEquals(4, copy.size());
		assertEquals(15, copy.minLongitude, 0);

		b.pollFirst();
		b.pollLast();
		assertNull(b.getFirst());
		assertEquals(Double.MIN_VALUE, b.minLatitude, 0);
		assertEquals(Double.MIN_VALUE, b.maxLongitude, 0);
		b.add(pt(-3, -4));
		assertEquals(-3, b.maxLatitude, 0);
		assertEquals(-4, b.minLongitude, 0);
	}

	@Test
	public void limitsReadSetKeysAndCompareUnsetValuesAsEqual() throws Exception {
		AutotrackLimits a = AutotrackLimits.fromJSON(new JSONObject(
				"{\"OWN_AUTOTRACK_MAX_OFFSET_END\":300,\"FRIEND_AUTOTRACK_MIN_DATE\":null,"
						+ "\"FRIEND_AUTOTRACK_IGNORE_LIMIT_OWN_TRACK\":\"TRUE\",\"OWN_AUTOTRACK_IGNORE_LIMIT_SELF_VIEWING\":true}"));
		assertEquals(300, a.ownMaxOffsetEnd);
		assertEquals(-1, a.friendMinDate);
		assertTrue(a.friendIgnoreLimitOwnTrack);
		assertTrue(a.ownIgnoreLimitSelfViewing);

		AutotrackLimits b = a.copy();
		b.friendMaxOffsetNow = -7;
		assertFalse(a.differsFrom(b));
		b.ownMaxOffsetEnd = 301;
		assertTrue(a.differsFrom(b));
		b.ownMaxOffsetEnd = -1;
		assertTrue(a.differsFrom(b));
		assertEquals(300, a.ownMaxOffsetEnd);
	}

	@Test
	public void windowStartsAtTheLatestLimit() throws Exception {
		TrackWindow w = TrackWindow.fromJson(new JSONObject("{\"trackMaxOffsetNow\":4000,\"trackMaxOffsetEnd\":2000}"), 10000, 5000, 12000);
		assertEquals(10000, w.effectiveStart);
		assertEquals(12000, w.computeEffectiveStart(11000, 12000));
		w.trackMinDate = new java.util.Date(12500);
		assertEquals(12500, w.computeEffectiveStart(11000, 12000));
		assertEquals(0, TrackWindow.fromJson(new JSONObject(), 0, 0, 50).effectiveStart);
	}

	@Test
	public void writersFeedTheirOwnReaders() throws Exception {
		RemoteCommand c = new RemoteCommand(3);
		c.commandId = "9";
		c.command = "reset";
		c.arguments = "{}";
		c.result = "done";
		c.resultCode = 2;
		c.executionEnd = 77;
		RemoteCommand r = RemoteCommand.fromJson(c.toJson(), 4);
		assertEquals(Arrays.asList("9", "reset", "{}", "done", 2, -1L, 77L, 4L),
				Arrays.asList(r.commandId, r.command, r.arguments, r.result, r.resultCode, r.executionStart, r.executionEnd, r.clientId));

		ContactGroup g = new ContactGroup();
		g.name = "team";
		g.contacts = Arrays.asList("a", "b");
		ContactGroup g2 = ContactGroup.fromJson(g.toJson());
		assertEquals("team", g2.name);
		assertEquals(g.contacts, g2.contacts);

		NamedMessage n = new NamedMessage();
		n.name = "n";
		n.message = "m";
		NamedMessage n2 = NamedMessage.fromJson(n.toJson());
		assertEquals("n" + "m", n2.name + n2.message);

		MessageData d = new MessageData();
		d.toRecipients = Arrays.asList("x@y");
		d.messageHeader = "h";
		d.message = "m";
		d.subject = "s";
		MessageData d2 = MessageData.fromJson(d.toJson());
		assertEquals(d.toRecipients, d2.toRecipients);
		assertEquals("hms", d2.messageHeader + d2.message + d2.subject);
		d.subject = null;
		try {
			MessageData.fromJson(d.toJson());
			fail("a message without subject must not be read");
		} catch (JSONException expected) {
		}
	}

	@Test
	public void purchaseOptionTakesOneFeatureAndMarksMissingCredits() throws Exception {
		PurchaseOption single = PurchaseOption.fromJson(new JSONObject("{\"privilegeId\":32,\"requiredGenericCredits\":0,\"caption\":\"c\"}"));
		assertSame(PremiumFeature.AD_FREE, single.getPrivilege());
		assertTrue(single.hasRequiredGenericCredits());
		assertFalse(single.hasRequiredRewardedAdsCredits());
		assertEquals("c", single.toString());
		assertNull(PurchaseOption.fromJson(new JSONObject("{\"privilegeId\":33,\"requiredGenericCredits\":null}")).getPrivilege());

		ItemAvailability a = ItemAvailability.fromJson(new JSONObject("{\"from\":null,\"until\":5,\"availableItems\":2}"), true);
		assertNull(a.getFrom());
		assertEquals(5, a.getUntil().getTime());
		assertTrue(a.isFromServer());
	}
}
