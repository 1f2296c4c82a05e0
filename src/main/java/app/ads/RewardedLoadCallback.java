/*
 * Adapts the SDK's rewarded load callback to AdLoadListener. A loaded ad is wrapped in a
 * ShowRequestImpl that keeps this callback, so a later show reaches the owner handler and the
 * activity captured at load time; a failure calls onLoadFailed.
 */
package app.ads;

import android.app.Activity;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

class RewardedLoadCallback extends RewardedAdLoadCallback {
    final RewardedAdHandler owner;
    final BaseAdHandler.AdLoadListener listener;
    final Activity activity;

    RewardedLoadCallback(RewardedAdHandler owner, BaseAdHandler.AdLoadListener listener, Activity activity) {
        this.owner = owner;
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onAdLoaded(RewardedAd rewardedAd) {
        listener.onLoaded(new ShowRequestImpl(this, rewardedAd));
    }

    @Override
    public void onAdFailedToLoad(LoadAdError adError) {
        listener.onLoadFailed();
    }
}
