// Stand-in for the ads consent library's com.google.ads.consent.ConsentForm (not served): there is
// no form; loading it reports an error to its listener, so nothing is ever shown.
package com.google.ads.consent;

import android.content.Context;

import java.net.URL;

public class ConsentForm {
	private final ConsentFormListener listener;

	private ConsentForm(ConsentFormListener listener) {
		this.listener = listener;
	}

	public void load() {
		if (listener != null) listener.onConsentFormError("No consent form in this build");
	}

	public void show() {
	}

	public static class Builder {
		private ConsentFormListener listener;

		public Builder(Context context, URL privacyPolicyUrl) {
		}

		public Builder withListener(ConsentFormListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder withPersonalizedAdsOption() {
			return this;
		}

		public Builder withNonPersonalizedAdsOption() {
			return this;
		}

		public ConsentForm build() {
			return new ConsentForm(listener);
		}
	}
}
