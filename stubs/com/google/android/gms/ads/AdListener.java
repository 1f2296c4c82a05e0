// Stand-in for the Mobile Ads SDK's com.google.android.gms.ads.AdListener (the SDK is not served).
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdFailedToLoad(LoadAdError error) {
	}
}
