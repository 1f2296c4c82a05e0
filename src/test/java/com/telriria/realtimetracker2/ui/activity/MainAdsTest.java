package com.telriria.realtimetracker2.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdView;
import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.service.StandInServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.ads.BaseAdHandler;
import app.ads.RewardedAdHandler;
import app.config.AppConfig;

/** The ads and consent path of the main screen, on the stand-ins: no consent asked, no ad, no reward. */
@RunWith(RobolectricTestRunner.class)
public class MainAdsTest {
	@Rule
	public final StandInServer standIn = new StandInServer();


	@Test
	public void afterTheConsentUpdateTheBannerShowsNoAdAndARewardedAdLoadsNothing() throws Exception {
		AppConfig.consentInfoUpdatedAt = 0;
		StandInServer.loginAs(StandInServer.register("anna"), "anna");
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = screen.get();
		Dialog shown = ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));

		assertTrue("the consent info was updated", AppConfig.consentInfoUpdatedAt > 0);
		assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(main).getConsentStatus());
		assertSame("no consent form", shown, ShadowDialog.getLatestDialog());
		// the default placement (CENTER_BOTTOM) prefers the frame's action_bar container to its sub_header
		ViewGroup bar = main.findViewById(R.id.action_bar);
		AdView banner = null;
		for (int i = 0; i < bar.getChildCount(); i++) if (bar.getChildAt(i) instanceof AdView) banner = (AdView) bar.getChildAt(i);
		assertEquals("the banner holds no ad", 0, banner.getChildCount());

		final List<String> heard = new ArrayList<String>();
		assertTrue(main.showInterstitial(new BaseAdHandler.AdLoadListener() {
			public void onLoaded(RewardedAdHandler.ShowRequest request) {
				heard.add("loaded");
			}

			public void onLoadFailed() {
				heard.add("failed");
			}
		}));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(List.of("failed"), heard);
		screen.pause().stop().destroy();
	}

	@Test
	public void theBannerSitsBelowTheContentWithTheAdOptionsMargins() throws Exception {
		AppConfig.setAdOptionsCode("topMarginMm=2;bottomMarginMm=1");
		StandInServer.loginAs(StandInServer.register("anna"), "anna");
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = screen.get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));

		ViewGroup container = main.findViewById(R.id.action_bar);
		ViewGroup column = (ViewGroup) container.getParent();
		assertEquals("below the content", column.indexOfChild(main.findViewById(R.id.swipeRefresh)) + 1, column.indexOfChild(container));
		assertTrue("the banner is in it", container.getChildAt(0) instanceof AdView);
		LinearLayout.LayoutParams margins = (LinearLayout.LayoutParams) container.getLayoutParams();
		int dpi = main.getResources().getDisplayMetrics().densityDpi;
		assertEquals((int) (dpi * 2 / 25.4), margins.topMargin);
		assertEquals((int) (dpi * 1 / 25.4), margins.bottomMargin);
		screen.pause().stop().destroy();
	}
}
