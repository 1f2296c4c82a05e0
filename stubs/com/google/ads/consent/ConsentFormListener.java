// Stand-in for the ads consent library's com.google.ads.consent.ConsentFormListener (not served).
package com.google.ads.consent;

public interface ConsentFormListener {
	void onConsentFormLoaded();

	void onConsentFormOpened();

	void onConsentFormClosed(ConsentStatus status, Boolean userPrefersAdFree);

	void onConsentFormError(String errorDescription);
}
