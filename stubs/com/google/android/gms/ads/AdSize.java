// Stand-in for the Mobile Ads SDK's com.google.android.gms.ads.AdSize (the SDK is not served):
// the banner sizes the app asks for; no banner is ever shown.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
	public static final AdSize BANNER = new AdSize();
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}

	public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
		return new AdSize();
	}
}
