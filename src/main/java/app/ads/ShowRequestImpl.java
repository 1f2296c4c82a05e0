/*
 * Holds one loaded rewarded ad and shows it on demand through the load callback's owner handler
 * and activity, so the reward and dismissal reach the caller's AdCallback.
 */
package app.ads;

import com.google.android.gms.ads.rewarded.RewardedAd;

class ShowRequestImpl implements RewardedAdHandler.ShowRequest {
    final RewardedLoadCallback loadCallback;
    final RewardedAd rewardedAd;

    ShowRequestImpl(RewardedLoadCallback loadCallback, RewardedAd rewardedAd) {
        this.loadCallback = loadCallback;
        this.rewardedAd = rewardedAd;
    }

    @Override
    public void show(BaseAdHandler.AdCallback listener) {
        loadCallback.owner.showRewardedAd(loadCallback.activity, rewardedAd, listener);
    }
}
