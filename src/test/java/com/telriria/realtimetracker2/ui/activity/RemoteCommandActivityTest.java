package com.telriria.realtimetracker2.ui.activity;

import static com.telriria.trackingservice.service.StandInServer.await;
import static com.telriria.trackingservice.service.StandInServer.befriend;
import static com.telriria.trackingservice.service.StandInServer.loginAs;
import static com.telriria.trackingservice.service.StandInServer.register;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.dto.UserProfile;
import com.telriria.trackingservice.service.NetworkService;
import com.telriria.trackingservice.service.StandInServer;
import com.telriria.trackingservice.service.TrackingService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import adapter.FriendsListAdapter;
import app.fragment.RemoteCommandFragment;
import app.remotecommand.RemoteCommand;
import app.remotecommand.RemoteUser;
import choice.ChoiceDialogFragment;
import app.labels.TextProvider;

/** A remote command queued for a friend runs on the friend's device and its result comes back. */
@RunWith(RobolectricTestRunner.class)
public class RemoteCommandActivityTest {
	@Rule
	public final StandInServer standIn = new StandInServer();
	private ServiceController<TrackingService> service;

	@After
	public void tearDown() {
		closeAll();
		if (service != null && TrackingService.isRunning) service.destroy();
	}

	private static final List<ActivityController<?>> opened = new ArrayList<>();

	/** Creates, starts and resumes the activity; the test's end destroys it. */
	static <A extends Activity> A open(Class<A> type, Intent intent) {
		ActivityController<A> c = Robolectric.buildActivity(type, intent).setup();
		opened.add(c);
		return c.get();
	}

	/** Destroys the activities the test opened, so their listeners leave the shared registries. */
	static void closeAll() {
		for (ActivityController<?> c : opened) c.pause().stop().destroy();
		opened.clear();
	}

	/** Waits for background work, running what it posts to the main thread. */
	static <T> T awaitUi(Supplier<T> value) throws InterruptedException {
		return await(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return value.get();
		});
	}

	/** Clicks the entry of the choice dialog on screen that matches. */
	static void choose(FragmentActivity activity, Predicate<Object> wanted) {
		shadowOf(Looper.getMainLooper()).idle();
		ChoiceDialogFragment<?> dialog = (ChoiceDialogFragment<?>) activity.getSupportFragmentManager().findFragmentByTag("dialog");
		ListView items = dialog.getView().findViewById(android.R.id.list);
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			Object item = items.getAdapter().getItem(i);
			if (wanted.test(item)) ((ChoiceDialogFragment) dialog).onItemClicked(i, (TextProvider) item);
		}
	}

	@Test
	public void commandReachesTheFriendAndComesBackWithItsResult() throws Exception {
		long anna = register("anna"), ben = register("ben");
		befriend(anna, ben);
		loginAs(anna, "anna");
		service = Robolectric.buildService(TrackingService.class).create();
		MainActivity main = open(MainActivity.class, null);
		UserProfile friend = new UserProfile();
		friend.id = ben;
		friend.displayName = "ben";
		main.showFriendMenu(null, friend, false, null, false);
		choose(main, item -> ((FriendsListAdapter.FriendMenuItem) item).action == FriendsListAdapter.FriendAction.SEND_REMOTE_COMMAND);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(ben, started.getLongExtra("preselectedUserId", -1));

		// the friend is preselected: the screen loads the commands and opens the add dialog
		RemoteCommandActivity screen = open(RemoteCommandActivity.class, started);
		RemoteCommandFragment add = awaitUi(() -> (RemoteCommandFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog"));
		Spinner commands = add.getView().findViewById(R.id.remote_command_spinner);
		commands.setSelection(3); // stopgps
		shadowOf(Looper.getMainLooper()).idle();
		add.getView().findViewById(R.id.remote_command_send).performClick();
		ListView list = screen.findViewById(R.id.mainlistView);
		awaitUi(() -> list.getAdapter().getCount() == 1 ? true : null);
		assertEquals("stopgps", ((RemoteCommand) list.getAdapter().getItem(0)).commandKey);

		// the friend's device polls, runs the command and reports back on its next poll
		loginAs(ben, "ben");
		NetworkService ns = NetworkService.getInstance();
		for (int i = 0; i < 3; i++) {
			long last = ns.getSyncInfo().a;
			ns.requestPoll();
			await(() -> ns.getSyncInfo().a > last ? true : null);
			Thread.sleep(5);
		}
		loginAs(anna, "anna");
		shadowOf(screen).clickMenuItem(R.id.reload_commands);
		RemoteCommand done = awaitUi(() -> {
			RemoteCommand c = list.getAdapter().getCount() == 1 ? (RemoteCommand) list.getAdapter().getItem(0) : null;
			return c != null && c.status == 2 ? c : null;
		});
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.rm_label_stopgps), done.result);
		TextView status = list.getAdapter().getView(0, null, list).findViewById(R.id.command_status);
		assertEquals("Done: " + done.result, status.getText().toString());
	}

	/** The user chooser open while the screen turns closes with it; the turned screen opens it again. */
	@Test
	public void userChooserOpenWhileTheScreenTurnsClosesAndOpensAgain() throws Exception {
		long anna = register("anna"), ben = register("ben");
		befriend(anna, ben);
		loginAs(anna, "anna");
		RemoteCommandActivity screen = open(RemoteCommandActivity.class, null);
		awaitUi(() -> screen.getSupportFragmentManager().findFragmentByTag("dialog"));
		screen.recreate();
		FragmentActivity turned = awaitUi(() -> screen.isDestroyed() ? (FragmentActivity) opened.get(opened.size() - 1).get() : null);
		choose(turned, item -> ((RemoteUser) item).getUserId() == ben);
		awaitUi(() -> turned.getSupportFragmentManager().findFragmentByTag("dialog") == null ? true : null);
	}
}
