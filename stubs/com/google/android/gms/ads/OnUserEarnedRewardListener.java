// Stand-in for the Mobile Ads SDK's com.google.android.gms.ads.OnUserEarnedRewardListener (the SDK
// is not served).
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
	void onUserEarnedReward(RewardItem reward);
}
