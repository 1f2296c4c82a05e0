package com.telriria.realtimetracker2.ui.activity;

import static com.telriria.realtimetracker2.ui.activity.MainScreen.find;
import static com.telriria.realtimetracker2.ui.activity.MainScreen.until;
import static com.telriria.trackingservice.service.StandInServer.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.dto.UserInfo;
import com.telriria.trackingservice.service.NetworkService;
import com.telriria.trackingservice.service.StandInServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import navigation.NavigationItem;

/** The friends screen from the drawer: adding a friend by name, answering a request. */
@RunWith(RobolectricTestRunner.class)
public class FriendsActivityTest {
	@Rule
	public final StandInServer standIn = new StandInServer();

	@After
	public void tearDown() {
		MainScreen.close();
	}

	private void addFriend(FriendsActivity friends, String name) {
		friends.findViewById(R.id.fab_fab).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		find(dialog.getWindow().getDecorView(), EditText.class).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MainScreen.idle();
	}

	@Test
	public void addedFriendAppearsInTheList() throws Exception {
		long anna = register("anna");
		register("ben");
		FriendsActivity friends = MainScreen.openFromDrawer(MainScreen.start(anna, "anna"), NavigationItem.ItemType.FRIENDS, FriendsActivity.class);
		ListView list = friends.findViewById(R.id.listView);
		addFriend(friends, "ben");
		until(() -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertTrue(MainScreen.texts(row).contains("ben"));
	}

	@Test
	public void requestAnsweredYesLetsTheFriendSeeMe() throws Exception {
		long anna = register("anna"), ben = register("ben");
		StandInServer.loginAs(ben, "ben");
		assertTrue(NetworkService.getInstance().addFriend("anna").isOk());
		MainScreen.openFromDrawer(MainScreen.start(anna, "anna"), NavigationItem.ItemType.FRIENDS, FriendsActivity.class);
		until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> MainScreen.app.getString(R.string.msg_authorization_granted).equals(MainScreen.lastToast()));
		StandInServer.loginAs(ben, "ben");
		UserInfo seen = (UserInfo) NetworkService.getInstance().getFriendAuthorizations().get(0);
		assertTrue(seen.ownUserAuthRequestGranted);
	}

	@Test
	public void emptyNameIsAnsweredWithAHint() throws Exception {
		long anna = register("anna");
		FriendsActivity friends = MainScreen.openFromDrawer(MainScreen.start(anna, "anna"), NavigationItem.ItemType.FRIENDS, FriendsActivity.class);
		addFriend(friends, "");
		assertEquals(friends.getString(R.string.msg_enter_username), MainScreen.lastToast());
	}
}
