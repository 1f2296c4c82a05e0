// Stand-in for the Mobile Ads SDK's com.google.android.gms.ads.rewarded.RewardedAdLoadCallback (the
// SDK is not served).
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {
	public void onAdLoaded(RewardedAd ad) {
	}

	public void onAdFailedToLoad(LoadAdError error) {
	}
}
