package com.telriria.realtimetracker2.ui.activity;

import static com.telriria.realtimetracker2.ui.activity.MainScreen.until;
import static com.telriria.trackingservice.service.StandInServer.await;
import static com.telriria.trackingservice.service.StandInServer.awaitReceivedMessages;
import static com.telriria.trackingservice.service.StandInServer.befriend;
import static com.telriria.trackingservice.service.StandInServer.loginAs;
import static com.telriria.trackingservice.service.StandInServer.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.dto.UserMessage;
import com.telriria.trackingservice.service.NetworkService;
import com.telriria.trackingservice.service.StandInServer;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import navigation.NavigationItem;

/** The chat: a message sent from the drawer's chat screen, one received and shown. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
	@Rule
	public final StandInServer standIn = new StandInServer();

	@After
	public void tearDown() {
		MainScreen.close();
	}

	@Test
	public void sentMessageReachesTheFriendsPoll() throws Exception {
		long anna = register("anna"), ben = register("ben");
		befriend(anna, ben);
		send(anna, 1, "hello ben");
		// the send runs in the background as anna
		await(() -> standIn.server.waitingMessages("ben").isEmpty() ? null : true);
		loginAs(ben, "ben");
		NetworkService.getInstance().requestPoll();
		List<UserMessage> got = awaitReceivedMessages();
		assertEquals("hello ben", got.get(0).message);
		assertEquals(anna, got.get(0).userId);
	}

	/** A message to all friends, from the chat's first tab, waits for each friend who granted anna. */
	@Test
	public void messageToAllFriendsReachesEachFriend() throws Exception {
		long anna = register("anna"), ben = register("ben"), carl = register("carl");
		befriend(anna, ben);
		befriend(anna, carl, "carl");
		send(anna, 0, "hello all");
		await(() -> standIn.server.waitingMessages("carl").isEmpty() ? null : true);
		assertEquals(Collections.singletonList("hello all"), standIn.server.waitingMessages("ben"));
		assertEquals(Collections.singletonList("hello all"), standIn.server.waitingMessages("carl"));
	}

	/** ben's message comes with the next sync: its notification opens ben's tab, which shows it. */
	@Test
	public void receivedMessageNotificationOpensTheSendersTab() throws Exception {
		long anna = register("anna"), ben = register("ben");
		befriend(anna, ben);
		UserMessage msg = new UserMessage();
		msg.clientTime = new Date();
		msg.message = "hello anna";
		msg.userId = anna;
		assertTrue(NetworkService.getInstance().postMessage(msg).isOk());
		MainScreen.start(anna, "anna");
		NotificationManager notifications = (NotificationManager) MainScreen.app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = await(() -> shadowOf(notifications).getNotification(3));
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(ben, tap.getLongExtra("preselectedUserId", 0));
		ChatActivity chat = MainScreen.deliver(tap, ChatActivity.class);
		until(() -> {
			View page = shownPage(chat);
			ShadowWebView.LoadDataWithBaseURL html = page == null ? null : shadowOf((WebView) page.findViewById(R.id.ChatWebView)).getLastLoadDataWithBaseURL();
			return html != null && html.data.contains("hello anna");
		});
	}

	/** anna opens the chat from the drawer and sends text from the tab at position, once her friends' tabs are there. */
	private static void send(long anna, int position, String text) throws InterruptedException {
		ChatActivity chat = MainScreen.openFromDrawer(MainScreen.start(anna, "anna"), NavigationItem.ItemType.CHAT, ChatActivity.class);
		TabLayout tabs = chat.findViewById(R.id.tabs);
		until(() -> tabs.getTabCount() > 1);
		tabs.getTabAt(position).select();
		View page = await(() -> shownPage(chat));
		((EditText) page.findViewById(R.id.TxtTrackingKey)).setText(text);
		page.findViewById(R.id.ChatSendMessage).performClick();
	}

	/** The chat page of the selected tab, null while none is shown. */
	private static View shownPage(ChatActivity chat) {
		MainScreen.idle();
		for (Fragment f : chat.getSupportFragmentManager().getFragments()) {
			if (f.isResumed()) return f.getView();
		}
		return null;
	}
}
