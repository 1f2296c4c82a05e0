/*
 * Drives the ad lifecycle shared by concrete ad networks. The constructor resolves where the
 * banner goes, finds its container, applies the configured margins and then runs initialization,
 * which starts the SDK, shows a banner and schedules the first refresh. Banner refreshes are
 * rate-limited per orientation by scheduleAdRequest, which either calls requestAd at once or posts
 * a delayed retry on the handler, keeping one pending runnable at a time. Pause and resume state
 * decides whether a due retry runs or waits for onResume. Subclasses supply the SDK work through
 * the abstract hooks, while rewarded ads go through loadAd without the rate limit.
 */
package app.ads;

import app.util2.TrackerLog;

import com.telriria.realtimetracker2.R;

import app.config.AppConfig;

import ads.AdOptions;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public abstract class BaseAdHandler implements AdHandler{

    /**
     * Static, so these deadlines are shared by every handler instance; updateTimers only ever
     * raises them with Math.max.
     */
    private static long nextInterstitialTime = 0;
    private static long nextRewardTime = 0;

    private static long nextAdTime = 0;
    private static long nextBannerTime = 0;

    public boolean isLargeScreen = false;

    /**
     * Elapsed-realtime timestamps of the last banner request per orientation; 0 until the first
     * request, so the first check passes once the device has been up for at least the minimum
     * interval.
     */
    private long lastPortraitRequestTime = 0;
    private long lastLandscapeRequestTime = 0;


    /**
     * Set when a delayed retry fires while paused, so onResume can issue the request that was
     * skipped.
     */
    private boolean requestPending = false;

    /**
     * The single delayed retry posted on the handler, or null; scheduleAdRequest never posts a
     * second one while this is set.
     */
    private Runnable scheduledRequest = null;

    private boolean isPaused = false;

    /**
     * True until initAds runs; delayed retries and requests do nothing while it is set.
     */
    private boolean isInitPending = true;

    private boolean bannerActive = false;

    /**
     * Receives the outcome of loadAd: a ShowRequest that can display the loaded ad later, or a
     * failure.
     */
    public interface AdLoadListener {
        void onLoaded(RewardedAdHandler.ShowRequest request);
        void onLoadFailed();
    }

    /**
     * Told when a shown rewarded ad grants its reward and when the user dismisses it.
     */
    public interface AdCallback {
        void onReward();
        void onDismissed();
    }


    private enum AdEvent {
        ON_RESUME,
        ON_RETURN_FROM_SUB_VIEW,
        ON_APPLICATION_LEAVING,
        ON_BUBBLE_OPENED,
        ON_BUBBLE_CLOSED,
        ON_BUBBLE_CHANGED,
        ON_BUBBLE_OPENED_FIRST_TIME,

    }

    private long createdTime = 0L;

    private int orientation;


    protected String[] keywords = new String[0];

    private boolean isLoading = false;

    protected Activity activity;
    protected ViewGroup adContainer;
    protected DisplayMetrics displayMetrics;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so handlers must be
     * built on a thread that has one, normally the main thread, and scheduled retries run there.
     */
    protected Handler handler = new Handler();

    private boolean isInitRunning = false;
    private AdOptions.MenuSection placement;

    private boolean isLeaving = false;

    public BaseAdHandler(Activity activity, AdOptions.MenuSection placement){
        this.createdTime = SystemClock.elapsedRealtime();

        this.activity = activity;
        this.orientation = activity.getResources().getConfiguration().orientation;
        this.displayMetrics = activity.getResources().getDisplayMetrics();

        // Placement is normalized before findAdContainer, which reads this.placement: null becomes
        // NONE, RANDOM picks CENTER_BOTTOM or CENTER_TOP with equal chance, and DEFAULT becomes
        // CENTER_BOTTOM.
        if(placement == null)
            placement = AdOptions.MenuSection.NONE;

        if(placement == AdOptions.MenuSection.RANDOM){
            placement = (Math.random() < 0.5) ? AdOptions.MenuSection.CENTER_BOTTOM : AdOptions.MenuSection.CENTER_TOP;
        }
        else if(placement == AdOptions.MenuSection.DEFAULT)
            placement = AdOptions.MenuSection.CENTER_BOTTOM;



        this.placement = placement;

        this.adContainer = findAdContainer(activity);
        if(adContainer != null){
            // Margins are configured in millimetres and converted at 25.4 mm per inch; for
            // example, 320 dpi and 5 mm give 320 * 5 / 25.4 = 62.99, truncated to 62 px.
            int dpi = displayMetrics.densityDpi;
            int topMarginPx = (int) (dpi * AdOptions.topMarginMm / 25.4);
            int bottomMarginPx = (int) (dpi * AdOptions.bottomMarginMm / 25.4);

            if(topMarginPx > 0 || bottomMarginPx > 0){
                // The cast assumes the container sits in a LinearLayout; the parent is asked to
                // lay out again so the new margins take effect.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) adContainer.getLayoutParams();
                layoutParams.setMargins(0, topMarginPx, 0, bottomMarginPx);

                adContainer.getParent().requestLayout();
            }
        }

        // Runs last because it needs the placement, orientation and container set above.
        initAds();
    }

    private void cancelScheduled() {
        if (scheduledRequest != null) {
            handler.removeCallbacks(scheduledRequest);
            scheduledRequest = null;
        }
    }

    private boolean dispatchEvent(AdEvent event, boolean delayed){

        return false;
    }


    private ViewGroup findAdContainer(Activity activity){
        if(this.placement == null || this.placement == AdOptions.MenuSection.NONE)
            return null;

        // CENTER_TOP looks up sub_header first and falls back to action_bar; CENTER_BOTTOM and any
        // other placement try the reverse order, and the result is null when neither view exists
        // in the activity's layout.
        int topViewId = R.id.sub_header;
        int bottomViewId = R.id.action_bar;

        switch (placement){
            case CENTER_TOP: {
                topViewId = R.id.sub_header;
                bottomViewId = R.id.action_bar;
                break;
            }
            case CENTER_BOTTOM:
            default: {
                topViewId = R.id.action_bar;
                bottomViewId = R.id.sub_header;
                break;
            }
        }

        ViewGroup view = activity.findViewById(topViewId);
        if(view == null)
            view = activity.findViewById(bottomViewId);

        return view;
    }

    private void initAds(){


        // Cleared first so the scheduleAdRequest call below can issue a request instead of
        // returning without one.
        isInitPending = false;
        requestPending = false;

        try{
            long now = SystemClock.elapsedRealtime();
            long startTimeMs = System.currentTimeMillis() - AppConfig.adsStartTime;



            // startTimeMs is the wall-clock time since AppConfig.adsStartTime; nowRunMs subtracts
            // it from elapsed realtime, or is 0 when that start is not in the past.
            long nowRunMs = startTimeMs > 0 ? now - startTimeMs : 0;

            updateTimers(nowRunMs);
            updateScreenMetrics();
            initSdk();
            if(AppConfig.areAdsEnabled() && placement != AdOptions.MenuSection.NONE){
                bannerActive = true;
                showBanner(orientation, keywords);
                // -1 selects the default 40 s interval; since both last-request times are still 0,
                // the first banner request normally fires at once.
                scheduleAdRequest(-1);
            }



            onResumeAds();


        }
        catch (Exception ex){
            // Failures are logged and not rethrown, so construction still completes.
            TrackerLog.logException("initAds", ex);
        }

    }

    private void updateScreenMetrics(){
        displayMetrics = activity.getResources().getDisplayMetrics();

        float widthPixels = displayMetrics.widthPixels;
        float heightPixels = displayMetrics.heightPixels;

        float density = displayMetrics.density;

        float widthDp = widthPixels / density;
        float heightDp = heightPixels / density;

        // Large means at least 728 x 500 dp; for example, 2560 x 1600 px at density 2.0 is 1280 x
        // 800 dp and counts as large, while 1080 x 1920 px at 2.625 is about 411 x 731 dp and does
        // not.
        isLargeScreen = widthDp >= 728 && heightDp >= 500;
    }

    // Requests a new ad once minMs have passed since the last request for the current orientation, otherwise retries later.
    private void scheduleAdRequest(long minMs) {

        // A negative minMs means the default 40000 ms; 0 always requests at once, which onResume
        // relies on.
        if(minMs < 0)
            minMs = 40000;

        long now = SystemClock.elapsedRealtime();

        // Uses the orientation captured at construction to choose which timestamp limits the
        // request.
        boolean isLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);

        long lastRequestTime = isLandscape ? lastLandscapeRequestTime : lastPortraitRequestTime;

        long waitTime = now - lastRequestTime;

        // Too soon, so wait for the remainder: with minMs 40000 and the last request 10000 ms ago,
        // a retry is posted in 30000 ms and calls back with minMs 30000, which passes by then.
        if(waitTime < minMs){
            final long additionalTime = minMs - waitTime;

            // An existing retry keeps its own delay, and this call is dropped rather than queued.
            if(scheduledRequest != null)
                return;

            scheduledRequest = new Runnable() {
                @Override
                public void run() {

                    // Cleared before anything else so the re-entrant scheduleAdRequest call can
                    // post a new retry.
                    scheduledRequest = null;

                    if(isInitPending)
                        return;

                    // While paused, the request is deferred to onResume instead of re-checking the
                    // interval.
                    if(isPaused)
                        requestPending = true;
                    else
                        scheduleAdRequest(additionalTime);
                }
            };

            handler.postDelayed(scheduledRequest, additionalTime);

        }
        else{
            // The request is due now, so any retry still pending is dropped and cannot trigger a
            // second request.
            cancelScheduled();

            if(!isInitPending){

                // With auto-refresh, only the current orientation's clock restarts; otherwise both
                // restart, so a request in one orientation also delays the next request in the
                // other.
                if (supportsAutoRefresh()) {
                    if (isLandscape)
                        lastLandscapeRequestTime = now;
                    else
                        lastPortraitRequestTime = now;
                } else {
                    lastLandscapeRequestTime = now;
                    lastPortraitRequestTime = now;
                }

                triggerNextAdRequest();

            }
        }
    }

    private void updateTimers(long nowRunMs){

        // Each deadline becomes the latest of its current value, the run time plus its minimum
        // distance, and the creation time plus its start offset; nextRewardTime uses the
        // return-from-sub-view distance.
        nextAdTime = Math.max(nextAdTime, nowRunMs + AppConfig.interstitialMinDistanceMs);


        nextBannerTime = Math.max(nextBannerTime, nowRunMs + AppConfig.interstitialMinDistanceMs);
        nextInterstitialTime = Math.max(nextInterstitialTime, nowRunMs + AppConfig.leaveAppInterstitialMinDistanceMs);
        nextRewardTime = Math.max(nextRewardTime, nowRunMs + AppConfig.returnFromSubViewInterstitialMinDistanceMs);


        nextAdTime = Math.max(nextAdTime, createdTime + AppConfig.interstitialStartOffsetMs);
        nextBannerTime = Math.max(nextBannerTime, createdTime + AppConfig.interstitialStartOffsetMs);
        nextInterstitialTime = Math.max(nextInterstitialTime, createdTime + AppConfig.leaveAppInterstitialStartOffsetMs);
        nextRewardTime = Math.max(nextRewardTime, createdTime + AppConfig.interstitialStartOffsetMs);
    }

    @Override
    public final void onStart() {

    }

    @Override
    public final void onResume() {

        isPaused = false;
        // A retry that fired while paused is issued now, and minMs 0 makes it request immediately.
        if (requestPending) {
            requestPending = false;
            scheduleAdRequest(0);
        }

        onResumeAds();


    }

    @Override
    public final void onPause() {
        // Marked before the subclass pauses, so any retry that fires from now on is deferred.
        isPaused = true;
        onPauseAds();
    }

    @Override
    public final void onDestroy() {
        // Removes any posted retry so it does not run after the activity is gone.
        cancelScheduled();
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public final boolean isSubViewOpen() {
        return false;
    }

    @Override
    public final void onCreate() {

    }

    @Override
    public boolean isBannerActive(){
        return bannerActive;
    }

    @Override
    public void onBubbleClosed(){
        try{
            dispatchEvent(AdEvent.ON_BUBBLE_CLOSED, false);
        }
        catch (Exception ex){
            TrackerLog.logException("Exception in BaseAdHandler.onBubbleClosed", ex);
        }
    }

    @Override
    public boolean loadAd(AdLoadListener listener) {
        // Gated by AdOptions.adsEnabled rather than the AppConfig check used for the banner. True
        // means a load was started and its outcome arrives later through the listener; false means
        // nothing was requested.
        if(AdOptions.adsEnabled) {
            loadRewardedAd(activity, listener);
            return true;
        }

        return false;
    }

    @Override
    public final void onLeaving() {
        this.isLeaving = true;
    }


    protected void triggerNextAdRequest(){
        // Catches Throwable so an SDK error in requestAd does not escape into the retry runnable
        // or the lifecycle callers.
        try {
            requestAd();
        }
        catch (Throwable ex) {
            TrackerLog.logException("Exception triggerNextAdRequest", ex);
        }
    }


    protected abstract void showBanner(int orientation, String[] keywords);

    protected abstract void initSdk();

    /**
     * True lets scheduleAdRequest track the request clocks of the two orientations separately.
     */
    protected abstract boolean supportsAutoRefresh();

    protected abstract void onPauseAds();

    protected abstract void loadRewardedAd(Activity activity, AdLoadListener listener);

    protected abstract void onResumeAds();

    /**
     * Issues one banner request, reached only through triggerNextAdRequest after scheduleAdRequest
     * has restarted the request clocks.
     */
    protected abstract void requestAd();
}
