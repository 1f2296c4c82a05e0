// Stand-in for the ads consent library's com.google.ads.consent.ConsentInformation (not served):
// asks no one; the user is outside the EEA and ads are non-personalized.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
	private static final ConsentInformation INSTANCE = new ConsentInformation();

	private ConsentStatus status = ConsentStatus.NON_PERSONALIZED;

	private ConsentInformation() {
	}

	public static ConsentInformation getInstance(Context context) {
		return INSTANCE;
	}

	public ConsentStatus getConsentStatus() {
		return status;
	}

	public void setConsentStatus(ConsentStatus status) {
		this.status = status;
	}

	public boolean isRequestLocationInEeaOrUnknown() {
		return false;
	}

	/** Reports the current status on the main thread, later, as the real update does. */
	public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
		new Handler(Looper.getMainLooper()).post(() -> listener.onConsentInfoUpdated(status));
	}
}
