// Stand-in for the Mobile Ads SDK's com.google.ads.mediation.admob.AdMobAdapter (the SDK is not
// served): only named as the key of an ad request's network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
	private AdMobAdapter() {
	}
}
