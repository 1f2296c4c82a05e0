// Stand-in for the Mobile Ads SDK's com.google.android.gms.ads.FullScreenContentCallback (the SDK
// is not served).
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
	public void onAdShowedFullScreenContent() {
	}

	public void onAdFailedToShowFullScreenContent(AdError error) {
	}

	public void onAdDismissedFullScreenContent() {
	}
}
