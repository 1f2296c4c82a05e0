// Stand-in for the Mobile Ads SDK's com.google.android.gms.ads.rewarded.RewardItem (the SDK is not
// served): the reward a shown rewarded ad grants.
package com.google.android.gms.ads.rewarded;

public class RewardItem {
	private final int amount;
	private final String type;

	public RewardItem(int amount, String type) {
		this.amount = amount;
		this.type = type;
	}

	public int getAmount() {
		return amount;
	}

	public String getType() {
		return type;
	}
}
