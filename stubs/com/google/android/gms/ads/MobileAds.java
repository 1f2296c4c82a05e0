// Stand-in for the Mobile Ads SDK's com.google.android.gms.ads.MobileAds (the SDK is not served):
// initializing does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
	private MobileAds() {
	}

	public static void initialize(Context context) {
	}
}
