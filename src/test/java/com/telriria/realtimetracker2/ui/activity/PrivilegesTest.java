package com.telriria.realtimetracker2.ui.activity;

import static com.telriria.realtimetracker2.ui.activity.RemoteCommandActivityTest.awaitUi;
import static com.telriria.realtimetracker2.ui.activity.RemoteCommandActivityTest.closeAll;
import static com.telriria.realtimetracker2.ui.activity.RemoteCommandActivityTest.open;
import static com.telriria.trackingservice.service.StandInServer.await;
import static com.telriria.trackingservice.service.StandInServer.loginAs;
import static com.telriria.trackingservice.service.StandInServer.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Browser;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.service.StandInServer;
import com.telriria.trackingservice.service.TrackingService;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.config.AppConfig;
import navigation.NavigationItem;
import tracking.CreditSource;
import tracking.PremiumFeature;

/** Privileges: the ones the server grants show and unlock their feature; unpaid purchases grant none. */
@RunWith(RobolectricTestRunner.class)
public class PrivilegesTest {
	@Rule
	public final StandInServer standIn = new StandInServer();
	private ServiceController<TrackingService> service;
	private MainActivity main;
	private long anna;

	@Before
	public void setUp() {
		loginAs(anna = register("anna"), "anna");
	}

	@After
	public void tearDown() {
		RewardedAd.setTestReward(null);
		System.clearProperty("robolectric.useRealSpinnerSelection");
		closeAll();
		if (service != null && TrackingService.isRunning) service.destroy();
		MainScreen.close();
	}

	private void startApp() {
		service = Robolectric.buildService(TrackingService.class).create();
		main = open(MainActivity.class, null);
	}

	/** Clicks the drawer item of the given type; false if the drawer does not offer it. */
	static boolean clickDrawerItem(NavigationDrawerActivity activity, NavigationItem.ItemType type) {
		ExpandableListView drawer = activity.expandableList;
		for (int i = 0; i < drawer.getExpandableListAdapter().getGroupCount(); i++) {
			if (((NavigationItem) drawer.getExpandableListAdapter().getGroup(i)).getType() != type) continue;
			int pos = drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i));
			drawer.performItemClick(null, pos, drawer.getItemIdAtPosition(pos));
			shadowOf(Looper.getMainLooper()).idle();
			return true;
		}
		return false;
	}

	@Test
	public void grantedPrivilegeShowsInThePrivilegeCenterAndUnlocksItsFeature() throws Exception {
		standIn.server.grantPrivilege("anna", PremiumFeature.FREE_INTERVAL.getMask());
		assertEquals(AppConfig.appContext.getString(R.string.intervalPremiumWarning), AppConfig.getGpsUpdateIntervalWarning(2000));
		startApp();
		await(() -> AppConfig.hasPrivilege(PremiumFeature.FREE_INTERVAL) ? true : null);
		assertNull(AppConfig.getGpsUpdateIntervalWarning(2000));

		assertTrue(clickDrawerItem(main, NavigationItem.ItemType.PRIVILEGE_CENTER));
		PrivilegeCenterActivity center = open(PrivilegeCenterActivity.class, shadowOf(main).getNextStartedActivity());
		ListView list = center.findViewById(R.id.listMyPrivileges);
		awaitUi(() -> list.getAdapter().getCount() > 0 ? true : null);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(PremiumFeature.FREE_INTERVAL.getDisplayName(center), ((TextView) row.findViewById(R.id.txtTitle)).getText().toString());
		// active: its expiry shows, not the reactivation offer
		assertNotEquals(center.getString(R.string.not_activated), ((TextView) row.findViewById(R.id.txtDetail1)).getText().toString());
		assertEquals(center.getString(R.string.btn_buy_privilege), ((Button) row.findViewById(R.id.btnActivate)).getText().toString());
	}

	@Test
	public void adFreeWithoutPaymentIsRefusedAndGrantsNothing() throws Exception {
		startApp();
		assertTrue(clickDrawerItem(main, NavigationItem.ItemType.AD_FREE_1_YEAR));
		// the confirmation (the app's dialogs are AppCompat's; the other one says Play services are missing)
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing()) ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		String pending = main.getString(R.string.PURCHASE_PENDING), failed = main.getString(R.string.PURCHASE_FAILED);
		awaitUi(() -> pending.equals(ShadowToast.getTextOfLatestToast()) ? true : null);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		awaitUi(() -> failed.equals(ShadowToast.getTextOfLatestToast()) ? true : null);
		assertFalse(AppConfig.hasPrivilege(PremiumFeature.AD_FREE));
		assertTrue(clickDrawerItem(main, NavigationItem.ItemType.AD_FREE_1_YEAR));
	}

	@Test
	public void scheduleFromTheDeepLinkLoadsAndBuyingWithCreditsIsRefused() throws Exception {
		// spinners tell their listeners of a selection at layout, as on a device, not at once
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		MainScreen.start(anna, "anna");
		int mask = PremiumFeature.FREE_INTERVAL.getMask();
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("greenalprtt2://app/deeplink/privilegeschedule?privilege=" + mask + "&cmd=startPurchase"))
				.putExtra(Browser.EXTRA_APPLICATION_ID, "browser");
		PrivilegeScheduleActivity schedule = MainScreen.deliver(link, PrivilegeScheduleActivity.class);
		awaitUi(() -> schedule.schedule);
		assertEquals(1, schedule.scheduleList.getAdapter().getCount());

		// the link opened the purchase dialog: pay with generic credits
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Spinner sources = dialog.findViewById(R.id.purchase_source_spinner);
		ArrayAdapter<?> offered = (ArrayAdapter<?>) sources.getAdapter();
		for (int i = 0; i < offered.getCount(); i++) {
			if (((PrivilegeScheduleActivity.PrivilegeOption) offered.getItem(i)).type == CreditSource.GENERIC_CREDITS) sources.setSelection(i);
		}
		dialog.findViewById(R.id.purchase_action_button).performClick();
		String refused = schedule.getString(R.string.not_enough_credits_detail, 50, 0);
		awaitUi(() -> refused.equals(ShadowToast.getTextOfLatestToast()) ? true : null);
		assertFalse(AppConfig.hasPrivilege(PremiumFeature.FREE_INTERVAL));
	}

	@Test
	public void watchedAdIsReportedButTheServerRefusesTheReward() throws Exception {
		RewardedAd.setTestReward(new RewardItem(5, "credits"));
		standIn.server.offerRewardedAds("anna", 5);
		startApp();
		assertTrue(clickDrawerItem(main, NavigationItem.ItemType.PRIVILEGE_CENTER));
		PrivilegeCenterActivity center = open(PrivilegeCenterActivity.class, shadowOf(main).getNextStartedActivity());
		TextView earned = center.headerView.findViewById(R.id.txtSubtitle);
		String offered = center.getString(R.string.lbl_remaining_times, 5);
		awaitUi(() -> offered.equals(earned.getText().toString()) ? true : null);

		center.headerView.findViewById(R.id.btnActivate).performClick();
		String refused = center.getString(R.string.reward_error);
		// the stand-in dismisses its ad at once: the screen's try-later toast may come before or after the refusal
		awaitUi(() -> ShadowToast.showedToast(refused) ? true : null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(offered, earned.getText().toString());
	}
}
