// Stand-in for the Mobile Ads SDK's com.google.android.gms.ads.rewarded.RewardedAd (the SDK is not
// served): loads no ad ("no fill") and grants no reward, unless a test calls setTestReward.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
	private static RewardItem testReward;

	private final RewardItem reward;
	private FullScreenContentCallback contentCallback;

	private RewardedAd(RewardItem reward) {
		this.reward = reward;
	}

	/**
	 * TEST ONLY, for a test's own call: with a reward set, load delivers an ad whose show grants it;
	 * null (the default) makes every load fail with "no fill".
	 */
	public static void setTestReward(RewardItem reward) {
		testReward = reward;
	}

	/** Answers on the main thread, as a real load does. */
	public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
		RewardItem reward = testReward;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (reward == null) callback.onAdFailedToLoad(new LoadAdError(3, "No fill."));
			else callback.onAdLoaded(new RewardedAd(reward));
		});
	}

	public void setFullScreenContentCallback(FullScreenContentCallback callback) {
		contentCallback = callback;
	}

	/** Shows nothing: reports shown, the reward, then dismissed. */
	public void show(Activity activity, OnUserEarnedRewardListener listener) {
		if (contentCallback != null) contentCallback.onAdShowedFullScreenContent();
		listener.onUserEarnedReward(reward);
		if (contentCallback != null) contentCallback.onAdDismissedFullScreenContent();
	}
}
