// Stand-in for the Mobile Ads SDK's com.google.android.gms.ads.AdRequest (the SDK is not served):
// a request that carries nothing, since no ad is ever fetched.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
	private AdRequest() {
	}

	public static class Builder {
		public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
