// Stand-in for the Mobile Ads SDK's com.google.android.gms.ads.AdError (the SDK is not served):
// an error that a load or show reports.
package com.google.android.gms.ads;

public class AdError {
	private final int code;
	private final String message;

	public AdError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	@Override
	public String toString() {
		return code + ": " + message;
	}
}
