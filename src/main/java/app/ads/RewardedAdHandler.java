/*
 * Implements the base handler with the Google Mobile Ads SDK. One banner AdView per orientation is
 * created lazily, added to the container, reloaded on each base-class request, and paused or
 * resumed with the activity. Each loadRewardedAd call loads a rewarded ad and hands it back
 * through RewardedLoadCallback and ShowRequestImpl, which later call showRewardedAd. When the user
 * earns a reward, grantReward sends it through RewardSender, shows a toast with the outcome and
 * then tells the caller's AdCallback; buildAdRequest builds every request and adds the
 * non-personalized flag when consent requires it.
 */
package app.ads;

import app.api.model.GeneralResponse;

import com.telriria.realtimetracker2.R;

import app.tracking.notify.ToastHelper;

import app.util2.TrackerLog;

import app.config.AppConfig;

import app.ui.styles.RewardSender;

import ads.AdOptions;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;

public class RewardedAdHandler extends BaseAdHandler{

    /**
     * Static, so MobileAds.initialize runs at most once per process even with several handlers;
     * the flag is set before the call, so a failing initialize is not retried.
     */
    private static boolean sdkInitialized = false;

    /**
     * The banner of the orientation last shown; requestAd, pause and resume act only on this view.
     */
    private AdView currentBannerView;
    private AdView largeBannerView;
    private AdView defaultBannerView;



    public RewardedAdHandler(Activity activity, AdOptions.MenuSection placement){

        super(activity, placement);
    }


    /**
     * Returned by a successful load; show displays that one loaded ad and reports to the given
     * AdCallback.
     */
    public interface ShowRequest {
        void show(AdCallback listener);
    }

    // ---------------- BUILD AD REQUEST ----------------

    private AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();

        for (String k : keywords) {
        }

        // Consent is read through the app-wide context; with NON_PERSONALIZED status, the AdMob
        // extras carry npa=1, which asks for non-personalized ads.
        ConsentInformation consentInformation =
                ConsentInformation.getInstance(AppConfig.appContext);
        ConsentStatus status = consentInformation.getConsentStatus();
        if (status == ConsentStatus.NON_PERSONALIZED){
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        return builder.build();
    }

    // ---------------- REWARD ----------------

    private void grantReward(Activity activity, RewardItem item, AdCallback listener) {
        // If logging or starting the grant throws, the exception is only logged and the AdCallback
        // never hears of the reward.
        try {
            TrackerLog.logInfo("User has earned " + item.getAmount() + " credits"
                    + " for type " + item.getType());
            RewardSender rewardSender = new RewardSender();
            rewardSender.grant(activity, item.getAmount(), new RewardSender.RewardCallback() {
                @Override
                public void onResult(GeneralResponse result) {
                    try{
                        String message;
                        // On success, the toast includes the credit count in its plural form;
                        // otherwise it shows the error text.
                        if(result.isOk())
                            message = activity.getString(R.string.reward_message,
                                activity.getResources().getQuantityString(R.plurals.credits, item.getAmount(), item.getAmount()));
                        else
                            message = activity.getString(R.string.reward_error);

                        ToastHelper.show(activity, message);
                    }
                    catch (Exception ex){
                        TrackerLog.logException("Exception earnReward2", ex);
                    }

                    // Runs even when the grant failed or the toast threw, so the caller learns a
                    // reward was earned whatever the server replied.
                    if(listener != null)
                        listener.onReward();
                }
            });

        } catch (Exception ex) {
            TrackerLog.logException("Exception earnReward", ex);
        }
    }

    /**
     * BANNER gives the fixed 320 x 50 size, ADAPTIVE_BANNER a size computed from the screen width,
     * and any other type the smart banner size.
     */
    private AdSize getBannerSize(){
        switch (AdOptions.bannerType){
            case BANNER: {
                return AdSize.BANNER;
            }
            case ADAPTIVE_BANNER: {
                return getAdaptiveBannerSize();
            }
            default: {
                return AdSize.SMART_BANNER;
            }
        }
    }

    private AdSize getAdaptiveBannerSize() {
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        float density = displayMetrics.density;
        float widthPixels = displayMetrics.widthPixels;
        // The SDK takes the width in dp, so for example 1080 px at density 2.625 becomes 411 dp,
        // and the SDK picks the height for the current orientation.
        float widthDp = widthPixels / density;
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, (int) widthDp);
    }



    final void showRewardedAd(final Activity activity, RewardedAd ad, AdCallback listener) {

        // Set before show so the dismissal reaches the listener; a failure to show calls neither
        // onDismissed nor onReward.
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                if (listener != null) listener.onDismissed();
            }
        });

        OnUserEarnedRewardListener rewardListener = new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                rewardItem.getAmount();
                rewardItem.getType();
                // The reward goes through RewardSender's server call, and the callback's onReward
                // follows its reply.
                grantReward(activity, rewardItem, listener);
            }
        };

        try {
            // Show errors are logged and swallowed, leaving the listener without any callback.
            ad.show(activity, rewardListener);
        }
        catch (Exception ex){
            TrackerLog.logException("Exception", ex);
        }
    }

    @Override
    protected void showBanner(int orientation, String[] keywords) {
        // Banner optional
        if (adContainer == null)
            return;

        // Landscape and portrait keep separate, lazily created AdViews, each sized when it is
        // created and reused by later calls.
        if(orientation == Configuration.ORIENTATION_LANDSCAPE){
            if(largeBannerView == null){
                largeBannerView = new AdView(activity);
                largeBannerView.setAdUnitId("YOUR_LANDSCAPE_BANNER_AD_UNIT_ID");
                largeBannerView.setAdSize(getBannerSize());
            }

            currentBannerView = largeBannerView;
        }
        else{
            if(defaultBannerView == null){
                defaultBannerView = new AdView(activity);
                defaultBannerView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
                defaultBannerView.setAdSize(getBannerSize());
            }

            currentBannerView = defaultBannerView;
        }

        // The chosen view is added to the container on each call; the listener only passes load
        // failures on to the superclass.
        adContainer.addView(currentBannerView);

        currentBannerView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);
            }
        });
    }

    @Override
    protected void initSdk() {
        if (!sdkInitialized) {
            sdkInitialized = true;
            MobileAds.initialize(activity);
        }
    }

    @Override
    protected boolean supportsAutoRefresh() {
        // True tells the base class to restart only the current orientation's request clock after
        // each banner request.
        return true;
    }

    @Override
    protected void onPauseAds() {
        // Only the current banner is paused; a view created for the other orientation is left as
        // it is.
        if (currentBannerView != null){
            currentBannerView.pause();
        }
    }

    @Override
    protected void loadRewardedAd(Activity activity, AdLoadListener listener) {
        // A new callback per load binds this handler, the listener and the activity, so the later
        // show uses the activity given here.
        RewardedLoadCallback loadAdCallback = new RewardedLoadCallback(this, listener, activity);

        // This request comes from buildAdRequest, so it carries the same consent extras.
        RewardedAd.load(
                activity,
                "YOUR_REWARDED_AD_UNIT_ID",
                buildAdRequest(),
                loadAdCallback
        );
    }

    @Override
    protected void onResumeAds() {
        if (currentBannerView != null)
            currentBannerView.resume();
    }


    @Override
    protected void requestAd() {
        // Null when there is no container, because showBanner then creates no view, so refreshes
        // do nothing.
        if (currentBannerView == null)
            return;

        AdRequest request = buildAdRequest();
        currentBannerView.loadAd(request);
    }
}
