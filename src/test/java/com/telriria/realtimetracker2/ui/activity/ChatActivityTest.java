package com.telriria.realtimetracker2.ui.activity;

import static com.telriria.realtimetracker2.ui.activity.MainScreen.until;
import static com.telriria.trackingservice.service.StandInServer.await;
import static com.telriria.trackingservice.service.StandInServer.befriend;
import static com.telriria.trackingservice.service.StandInServer.loginAs;
import static com.telriria.trackingservice.service.StandInServer.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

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
		ChatActivity chat = MainScreen.openFromDrawer(MainScreen.start(anna, "anna"), 1, ChatActivity.class);
		TabLayout tabs = chat.findViewById(R.id.tabs);
		until(() -> tabs.getTabAt(1) != null);
		tabs.getTabAt(1).select();
		View page = await(() -> shownPage(chat));
		((EditText) page.findViewById(R.id.TxtTrackingKey)).setText("hello ben");
		page.findViewById(R.id.ChatSendMessage).performClick();
		loginAs(ben, "ben");
		NetworkService ns = NetworkService.getInstance();
		ns.requestPoll();
		List<UserMessage> got = await(() -> {
			List<UserMessage> l = ns.drainReceivedMessages();
			return l.isEmpty() ? null : l;
		});
		assertEquals("hello ben", got.get(0).message);
		assertEquals(anna, got.get(0).userId);
	}

	@Test
	public void receivedMessageIsShownInTheSendersTab() throws Exception {
		long anna = register("anna"), ben = register("ben");
		befriend(anna, ben);
		UserMessage msg = new UserMessage();
		msg.clientTime = new Date();
		msg.message = "hello anna";
		msg.userId = anna;
		assertTrue(NetworkService.getInstance().postMessage(msg).isOk());
		// the tap on the message notification: the launcher with the sender's id
		Intent tap = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("preselectedUserId", ben);
		MainScreen.start(anna, "anna");
		ChatActivity chat = MainScreen.deliver(tap, ChatActivity.class);
		NetworkService.getInstance().requestPoll();
		until(() -> {
			View page = shownPage(chat);
			ShadowWebView.LoadDataWithBaseURL html = page == null ? null : shadowOf((WebView) page.findViewById(R.id.ChatWebView)).getLastLoadDataWithBaseURL();
			return html != null && html.data.contains("hello anna");
		});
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
