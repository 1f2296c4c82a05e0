// Stand-in for the Mobile Ads SDK's banner com.google.android.gms.ads.AdView (the SDK is not
// served): an empty FrameLayout that loads no ad; each load reports "no fill" to its listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	private AdListener adListener;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	/** Fails on the main thread, as a real load without an ad would. */
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (adListener != null) adListener.onAdFailedToLoad(new LoadAdError(3, "No fill."));
		});
	}

	public void pause() {
	}

	public void resume() {
	}
}
