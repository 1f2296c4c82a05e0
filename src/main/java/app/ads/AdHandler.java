/*
 * Defines the lifecycle, banner state and rewarded-ad loading calls through which an activity
 * drives its ad handling.
 */
package app.ads;

import android.content.res.Configuration;

public interface AdHandler {

    void onStart();

    void onResume();

    void onPause();

    void onDestroy();

    void onConfigurationChanged(Configuration newConfig);

    void onBubbleClosed();

    void onLeaving();

    boolean isSubViewOpen();

    void onCreate();

    boolean isBannerActive();

    boolean loadAd(BaseAdHandler.AdLoadListener listener);
}
