/*
 * Abstract base activity that builds one of three screens and then hands content to subclasses
 * through hooks and an overridden setContentView. The three screens are a single content area, a
 * content area with a pager and tabs, or a navigation drawer holding an expandable group list. The
 * final onCreate runs a fixed order: exit-intent check, config init, onBeforeCreate, optional
 * early finish, layout choice from createGroups and createPagerAdapter, drawer and tab wiring,
 * initial selection, then onAfterCreate. Ads and consent work through the deferAds and adLoading
 * flags, so a load that backs off is retried by a consent update or the next onResume. A notice
 * bubble offers a clickable premium-feature hint, rechecked on every resume until the privilege is
 * held.
 */
package com.telriria.realtimetracker2.ui.activity;

import app.util2.WakeLockManager;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.service.TrackingService;

import app.ads.AdHandler;
import com.google.android.gms.ads.AdView;
import app.ads.BaseAdHandler;
import app.ads.RewardedAdHandler;
import ads.AdConfig;
import ads.AdOptions;
import ads.AdProvider;
import ads.AdSdk;
import app.config.AppConfig;
import navigation.NavigationAdapter;
import navigation.NavigationItem;
import app.map.TrackMapManager;
import app.tracking.notify.ServiceHelper;
import permission.PermissionHelper;
import app.util2.AlertDialogUtil;
import app.util2.TrackerLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import tracking.PremiumFeature;

/**
 * Acts as its own tab listener; selection keeps currentTab and the pager in step, while unselect
 * and reselect are final no-ops, so subclasses react only through onTabChanged.
 */
public abstract class NavigationDrawerActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener {
    /**
     * Privacy page handed to the consent form builder; it is parsed into a URL each time
     * showConsentForm runs.
     */
    private static final String CONSENT_URL = "https://www.vendor.example/app/index.php?page=privacy";
    /**
     * 1000 * 60 * 60 * 2 = 7,200,000 ms; consent info older than this, measured on the
     * elapsedRealtime clock, is requested again by requestConsentUpdate.
     */
    private static final long OUTDATED_CONSENT_TIMEOUT = 1000 * 60 * 60 * 2;// 2h
    // Navigation Drawer
    private DrawerLayout drawerLayout;
    /**
     * Drawer list; it is only looked up when createGroups returns a list, so it stays null for the
     * single and pager layouts.
     */
    protected ExpandableListView expandableList;
    private ActionBarDrawerToggle drawerToggle;
    private ActionBar actionBar;
    /**
     * Last title given to setTitle, restored on the action bar when the drawer closes, because
     * opening the drawer swaps in a fixed heading.
     */
    private String title = "";
    /**
     * True when the manifest entry for this activity carries parent-activity meta-data; it enables
     * the Up button and NavUtils navigation.
     */
    private boolean homeEnabled = false;

    private ExtendedFloatingActionButton fab;
    private NavigationAdapter groupAdapter;
    private ViewGroup contentContainer;
    private SwipeRefreshLayout swipeRefresh;

    private ViewGroup noticeContainer;
    private TextView noticeView;
    private ViewGroup noticeActionView;
    private TextView noticeActionText;

    /**
     * Comes from createPagerAdapter and is only asked for when there are no drawer groups; null
     * means no pager layout and viewPager also stays null.
     */
    protected FragmentStateAdapter pagerAdapter;
    protected ViewPager2 viewPager;
    private TabLayout tabLayout;
    /**
     * Wanted tab visibility; in onCreate the tab strip is shown only when a pager exists and this
     * is still true.
     */
    private boolean tabsVisible = true;
    /**
     * Position of the last selected tab, reported by getCurrentTabIndex while the tab strip is
     * visible.
     */
    private int currentTab;
    /**
     * Null until the delayed initAds runnable creates a handler, and set back to null by unloadAd.
     */
    private AdHandler adManager = null;
    /**
     * Mirrors onPause and onResume; the delayed ad runnable reads it and defers when the activity
     * was left during the delay.
     */
    private boolean paused = false;
    /**
     * Starts true so the first onResume calls initAds; every path where the runnable gives up sets
     * it true again, so the next resume or consent update retries.
     */
    private boolean deferAds = true;
    /**
     * True from the initAds call until its runnable finishes or backs off; it stops
     * showInterstitial and updateAdState from starting a second load.
     */
    private boolean adLoading = false;
    private ConsentForm consentForm;
    private PermissionHelper permissionHelper = new PermissionHelper();
    /**
     * Screen-always-on setting captured at create and at pause; onResume restarts the activity
     * when the current value differs.
     */
    private boolean lastPrivilegeState;

    private MenuItem actionMenuItem;
    /**
     * When true, the options menu holds only the notice action view and the title and Up button
     * are hidden.
     */
    private boolean customActionView;
    /**
     * Set together with currentFeature by showFeatureWithMessage; refreshNotice does nothing while
     * either is null.
     */
    private Spannable noticeText;
    private PremiumFeature currentFeature;
    /**
     * Set by finishIfNotTracking so onResume skips all ad and notice work while the closing dialog
     * is pending.
     */
    private boolean exitRequested;
    /**
     * Bound to the looper of the thread that constructs the activity; it runs the delayed ad
     * initialization and the action bar background change.
     */
    private Handler handler = new Handler();

    /**
     * Finishes the activity when the intent carries the exit extra as true and reports whether it
     * did; any exception while reading extras is swallowed and counts as no exit.
     */
    private boolean handleExitIntent(Intent intent) {
        try {
            if (intent != null && intent.getBooleanExtra("RTT2_INTENT_BUNDLE_KEY_EXIT", false)) {
                finish();
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Builds the consent form with personalized and non-personalized choices and loads it
     * asynchronously; the form is shown only if loading completes while the activity is not
     * paused. It always returns true.
     */
    private boolean showConsentForm(boolean inEea) {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL(CONSENT_URL);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        consentForm = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        if (!isPaused()) {
                            consentForm.show();
                        }
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // The chosen status is written to the shared consent store, then
                        // updateAdState starts an ad load if the user is not premium and nothing
                        // is loading yet.
                        ConsentInformation.getInstance(AppConfig.appContext).setConsentStatus(consentStatus);
                        updateAdState();
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // Consent form error.
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();
        consentForm.load();
        return true;
    }

    /**
     * Integer.MIN_VALUE selects the default message; the message resource is formatted with the
     * feature label as its argument, and the whole text becomes one tap target that opens
     * PrivilegeScheduleActivity for that feature.
     */
    private Spannable buildNotice(PremiumFeature feature, int messageRes) {
        if (messageRes == Integer.MIN_VALUE) {
            messageRes = R.string.feature_premium_noticetext1;
        }
        return createClickableText(getString(messageRes, getString(feature.getLabelRes())), () -> {
            PrivilegeScheduleActivity.launch(NavigationDrawerActivity.this, feature, true, null);
        });
    }

    /**
     * Reads this activity's manifest meta-data and is true only when the parent key is present; a
     * missing entry or missing meta-data both give false.
     */
    private boolean hasParentActivity() {
        try {
            ActivityInfo ai = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle != null) {
                return bundle.containsKey("android.support.PARENT_ACTIVITY");
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    /**
     * Shows the premium feature notice unless the feature is already available, otherwise hides it.
     */
    private void refreshNotice() {
        // Runs on every resume, so once the feature is bought the bubble is cleared and hidden on
        // return to this screen.
        if (noticeText != null && currentFeature != null) {
            if (!AppConfig.hasPrivilege(currentFeature)) {
                // Passing true installs LinkMovementMethod, which the clickable span needs to
                // receive taps.
                showNoticeText(noticeText, true);
                fadeInNotice();
            } else {
                showNotice(null);
                hideNotice();
            }
        }
    }

    /**
     * Initializes the ads after a short delay.
     */
    private void initAds(final boolean insist, final Callback callback) {
        // Cleared at once so an onResume during the delay does not start another load; the
        // runnable sets it back when it backs off.
        deferAds = false;
        adLoading = true;
        // Only the first initialization is delayed longer
        boolean showMobileAds = !AppConfig.skipInitialAdDelay && !AppConfig.initialAdDelayDone;
        final Runnable initializeAdsRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The timestamp is the elapsedRealtime of the last successful consent update,
                    // so a value below 1 means none yet; the request's success callback calls
                    // initAds again while ads are still deferred.
                    if (AppConfig.consentInfoUpdatedAt < 1) {
                        requestConsentUpdate();
                        deferAds = true;
                        adLoading = false;
                        return;
                    } else {
                        ConsentInformation consentInformation = ConsentInformation.getInstance(NavigationDrawerActivity.this);
                        // Within the EEA or at an unknown location, an UNKNOWN status means the
                        // consent form is still pending; closing it calls updateAdState, which
                        // retries.
                        if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                            switch (consentInformation.getConsentStatus()) {
                                case UNKNOWN:
                                    deferAds = true;
                                    adLoading = false;
                                    return;
                            }
                        }
                    }

                    // Checked after consent so that leaving the screen during the delay defers the
                    // load to the next onResume.
                    if (paused) {
                        deferAds = true;
                        adLoading = false;
                        return;
                    }

                    AdProvider bannerAdType = AppConfig.getAdProvider();
                    AdOptions.MenuSection bubbleMenuSection = getAdType();
                    // A handler is created only once and only when a provider is set and either
                    // insist is true or ads are enabled with a subclass section other than NONE.
                    // With the default getAdType of NONE, only the insist path from
                    // showInterstitial creates one.
                    if (adManager == null && (insist || AppConfig.areAdsEnabled() && bubbleMenuSection != null && bubbleMenuSection != AdOptions.MenuSection.NONE) && bannerAdType != null) {
                        // Only the Admob provider yields a handler; None and every other provider
                        // leave adManager null, so the lifecycle calls below are skipped.
                        switch (bannerAdType) {
                            case Admob:
                                adManager = new RewardedAdHandler(NavigationDrawerActivity.this, bubbleMenuSection);
                                break;
                            case None:
                                break;
                            default:
                                adManager = null;
                        }
                        if (adManager != null) {
                            // The new handler is driven through create and resume at once, because
                            // the paused check above showed the activity is already resumed.
                            adManager.onCreate();
                            adManager.onResume();
                            onAdVisibilityChanged(true);
                        }
                    }
                    AdProvider menuAdType = AppConfig.getNativeAdProvider();
                    if ((insist || AppConfig.areAdsEnabled()) && menuAdType != null && isExtraAdEnabled()) {
                        switch (menuAdType) {
                            case None:
                                break;
                            default:
                                // No extra menu ad is created
                                break;
                        }
                    }

                    // These hooks run after every pass that got this far, even when no handler was
                    // created; onAdLoaded then receives null.
                    onAdLoaded(null);
                    onNavigationReady();

                    // Only reached on this path; the early returns and an exception skip the
                    // callback.
                    if (callback != null) {
                        callback.onComplete();
                    }
                } catch (Exception e) {
                    TrackerLog.logException("Exception in NavigationDrawerActivity.afterOnCreate.initializeAdsRunnable", e);
                }
                // Cleared after success or after a caught exception; the early returns clear it
                // themselves.
                adLoading = false;
            }

        };

        if (showMobileAds) {
            // The 5000 ms delay is marked done as soon as it is posted, so later calls, even from
            // other activities in the process, use 100 ms.
            handler.postDelayed(initializeAdsRunnable, 5000);
            AppConfig.initialAdDelayDone = true;
        } else {
            handler.postDelayed(initializeAdsRunnable, 100);
        }
    }

    /**
     * Requests new consent info only when there was no update yet, the last one is older than two
     * hours, or the location is EEA or unknown with status UNKNOWN. Example: updated at 1,000,000
     * ms, now 8,300,000 ms; 7,300,000 > 7,200,000, so it asks again.
     */
    private void requestConsentUpdate() {
        final ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        if (AppConfig.consentInfoUpdatedAt < 1 || SystemClock.elapsedRealtime() - AppConfig.consentInfoUpdatedAt > OUTDATED_CONSENT_TIMEOUT || consentInformation.isRequestLocationInEeaOrUnknown() && consentInformation.getConsentStatus() == ConsentStatus.UNKNOWN) {
            consentInformation.requestConsentInfoUpdate(AdSdk.publisherIds, new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                    // This stamp is what lets the ad runnable pass its first check on the next
                    // try.
                    AppConfig.consentInfoUpdatedAt = SystemClock.elapsedRealtime();
                    switch (consentStatus) {
                        case UNKNOWN:
                            // An UNKNOWN status after the update opens the consent form.
                            showConsentForm(false);
                            break;
                    }
                    // Retries a load that backed off while consent info was missing.
                    if (deferAds) {
                        initAds(false, null);
                    }
                }

                // On failure the timestamp stays unchanged, so initAds keeps deferring and the
                // next onResume tries the update again.
                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription) {
                }
            });
        }
    }

    // Base onCreate
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        // super.onCreate is still called on the exit path, because an activity must call it even
        // while finishing.
        if (handleExitIntent(getIntent())) {
            super.onCreate(savedInstanceState);
            return;
        }

        // Config and map state are set up before onBeforeCreate, so the subclass hook can use them
        // before super.onCreate runs.
        AppConfig.init(this);
        TrackMapManager.init();
        onBeforeCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        // When the subclass asks, the activity ends if tracking is not running; it returns before
        // any layout exists and the dialog finishes the activity.
        if (shouldFinishEarly()) {
            if (finishIfNotTracking()) {
                return;
            }
        }

        // Taken before the content exists: the layouts' own action_bar container (the ad banner's
        // place) shares the toolbar's id, and the action bar binds the first view with that id.
        // For the same reason the toolbar keeps no view state: the container would be handed the
        // toolbar's state when a turned screen is restored.
        actionBar = getSupportActionBar();
        findViewById(R.id.action_bar).setSaveFromParentEnabled(false);

        // Inflate Content
        List listGroups = createGroups();
        // Groups take precedence: a non-null group list gives the drawer layout, otherwise a pager
        // adapter gives the pager layout, otherwise the single layout; a drawer screen never gets
        // a pager.
        if (listGroups == null) {
            pagerAdapter = createPagerAdapter();
            if (pagerAdapter == null) {
                // super.setContentView is used because this class overrides setContentView to fill
                // only the inner content container.
                super.setContentView(R.layout.content_single);
            } else {
                super.setContentView(R.layout.content_single_pager);
            }
        } else {
            super.setContentView(R.layout.activity_navigation_drawer);
            drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
            View view = getLayoutInflater().inflate(R.layout.content_single, drawerLayout, false);
            // The content goes in at index 0 because DrawerLayout treats its first child as the
            // main content and later children as drawers.
            drawerLayout.addView(view, 0);
        }

        // Every layout is expected to provide the tab strip, button, content container, refresh
        // layout and bubble ids; the lookups below are dereferenced without null checks.
        tabLayout = findViewById(R.id.tabs);
        tabLayout.addOnTabSelectedListener(this);

        if (pagerAdapter != null && tabLayout != null && tabsVisible) {
            tabLayout.setVisibility(View.VISIBLE);
        }

        // Resource references
        fab = findViewById(R.id.fab_fab);
        // Hidden until setFabAction supplies a click listener.
        fab.setVisibility(View.GONE);

        // Posted to the handler, so the gray background is applied after onCreate returns rather
        // than during it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (actionBar != null) {
                    actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.gray)));
                }
            }
        });
        contentContainer = findViewById(R.id.contentView);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        // Disabled until setRefreshListener gives a listener; setRefreshing does nothing while it
        // stays disabled.
        swipeRefresh.setEnabled(false);
        noticeContainer = findViewById(R.id.bubbleContainer);
        noticeView = findViewById(R.id.bubbleNoticeTextView);

        // Inflated without a parent; it is used only as the menu action view when customActionView
        // is on.
        noticeActionView = (ViewGroup) getLayoutInflater().inflate(R.layout.bubble_actionview, null);
        noticeActionText = noticeActionView.findViewById(R.id.bubbleActionTextView);

        // Create Groups if given
        if (listGroups != null) {
            expandableList = findViewById(R.id.drawerList);
            // Load group list
            drawerLayout.setDrawerShadow(R.drawable.ic_action_navigation_menu, Gravity.START);
            // Calls createGroups again and builds the adapter through createAdapter.
            populateList(true);
            expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    // Returning true consumes the click, so the list does not expand or collapse
                    // the group when the drawer closes; otherwise the default expand or collapse
                    // happens.
                    SelectionResult groupState = onGroupClicked(groupPosition);
                    return groupState != null && groupState.closeDrawer;
                }
            });
            expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    // Child clicks are always consumed; the boolean returned by onChildSelected is
                    // ignored.
                    NavigationItem groupItem = (NavigationItem) groupAdapter.getGroup(groupPosition);
                    onChildSelected(v, groupItem, childPosition, id);
                    return true;
                }
            });

            // Navigation Drawer
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                    R.string.manageDrawer_open, R.string.manageDrawer_close) {
                @Override
                public void onDrawerOpened(View view) {
                    super.onDrawerOpened(view);

                    if (actionBar != null) {
                        // The fixed heading shown while the drawer is open is replaced by the
                        // stored title again in onDrawerClosed.
                        actionBar.setTitle(getString(R.string.actionViewtitle_recordingoptions));
                    }
                    invalidateOptionsMenu(); //creates call to onPrepareOptionsMenu()
                    onDrawerOpenedExtra(view);
                }

                @Override
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);

                    if (actionBar != null) {
                        actionBar.setTitle(title);
                    }
                    invalidateOptionsMenu(); //creates call to onPrepareOptionsMenu()
                    onDrawerClosedExtra(view);
                }

            };
            drawerLayout.setDrawerListener(drawerToggle);
        }

        // The Up arrow appears when a parent is declared or a drawer exists; with a drawer the
        // toggle draws the drawer indicator on that button.
        homeEnabled = hasParentActivity();
        if (actionBar != null) {
            boolean showHome = homeEnabled || drawerToggle != null;
            actionBar.setDisplayHomeAsUpEnabled(showHome);
            if (showHome) {
                actionBar.setHomeButtonEnabled(true);
            } else {
                actionBar.setHomeButtonEnabled(false);
            }

        }

        // Create Tabs if given
        if (pagerAdapter != null) {
            viewPager = (ViewPager2) findViewById(R.id.viewPager);
            viewPager.setAdapter(pagerAdapter);

            // The mediator makes one tab per pager page and asks onTabConfigure for each label;
            // attach has to follow setAdapter.
            new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
                @Override
                public void onConfigureTab(TabLayout.Tab tab, int i) {
                    onTabConfigure(tab, i);
                }
            }).attach();

            isTabsVisibleOverride();
            notifyPagerChanged();
            // getInitialPage defaults to 0; selectTab ignores an index past the item count.
            selectTab(getInitialPage());
        }

        if (listGroups != null) {
            // The first group whose type matches is clicked as if by the user, so it is checked,
            // titled and closes the drawer; with no type, onNoTabSelected runs, and a type that
            // matches no group does nothing.
            NavigationItem.ItemType defaultType = getInitialGroupType();
            if (defaultType != null) {
                for (int i = 0; i < listGroups.size(); i++) {
                    NavigationItem grp = (NavigationItem) listGroups.get(i);
                    if (grp.getType() == defaultType) {
                        onGroupClicked(i);
                        break;
                    }
                }
            } else {
                onNoTabSelected();
            }
        }

        // Recorded so onResume can restart the activity when this setting changed while the screen
        // was away.
        lastPrivilegeState = WakeLockManager.isScreenAlwaysOn();
        WakeLockManager.keepScreenOn(this);

        // Runs last, when views, tabs and the initial selection already exist.
        onAfterCreate(savedInstanceState);
    }

    public void onTabConfigure(TabLayout.Tab tab, int position) {
        //Override if needed
    }

    public void onTabChanged(TabLayout.Tab tab) {
    }

    @Override
    public final void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Also reached when the mediator selects a tab for a page swipe; the pager is moved first,
        // then the subclass hook runs.
        currentTab = tab.getPosition();
        if (viewPager != null) {
            viewPager.setCurrentItem(tab.getPosition());
        }
        onTabChanged(tab);
    }

    @Override
    public final void onTabReselected(TabLayout.Tab tab) {

    }

    protected void onBeforeCreate(Bundle savedInstanceState) {
    }

    protected void onAfterCreate(Bundle savedInstanceState) {
    }

    protected boolean shouldFinishEarly() {
        return false;
    }

    protected boolean isNavigationEnabled() {
        return false;
    }

    protected List createGroups() {
        return null;
    }

    protected NavigationAdapter createAdapter(List listItems) {
        createAdConfig();
        return new NavigationAdapter(listItems, null);
    }

    /**
     * Default result keeps the selection and closes the drawer.
     */
    protected SelectionResult onGroupSelected(NavigationItem groupItem) {
        return new SelectionResult();
    }

    protected void onNavigationReady() {
    }

    protected AdConfig createAdConfig() {
        return null;
    }

    protected void onAdLoaded(AdView adView) {
    }

    protected void onAdRemoved() {
    }

    protected void onAdVisibilityChanged(boolean visible) {
    }

    protected boolean onBackIntercepted() {
        return false;
    }

    protected boolean onExtraOptionsItemSelected(MenuItem item) {
        return false;
    }

    protected boolean onChildSelected(View v, NavigationItem groupItem, int childPos, long id) {
        return false;
    }

    protected void onDrawerOpenedExtra(View view) {
    }

    protected void onDrawerClosedExtra(View view) {
    }

    protected void onListRefreshed(boolean isFirst) {
    }

    protected boolean isExtraAdEnabled() {
        return false;
    }

    public FragmentStateAdapter createPagerAdapter() {
        return null;
    }

    public boolean isTabsVisibleOverride() {
        return false;
    }

    /**
     * Subclass version of the final onCreateOptionsMenu; the default returns the platform result.
     */
    public boolean buildOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    public boolean prepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Always returns true, so the menu is always shown, either the action view or the subclass
     * menu.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        if (customActionView) {
            actionMenuItem = menu.add("");
            actionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            actionMenuItem.setActionView(noticeActionView);
            actionMenuItem.expandActionView();
        } else {
            buildOptionsMenu(menu);
        }

        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(!customActionView);
            // Hidden in action-view mode; otherwise the same rule as in onCreate.
            actionBar.setDisplayHomeAsUpEnabled(!customActionView && (homeEnabled || drawerToggle != null));
        }
        return true;
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        // In action-view mode the subclass prepare hook is skipped.
        if (customActionView) {
            return super.onPrepareOptionsMenu(menu);
        } else {
            return prepareOptionsMenu(menu);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case android.R.id.home: {
                if (homeEnabled) {
                    NavUtils.navigateUpFromSameTask(this);
                    return true;
                }
            }
        }

        if (onExtraOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns whether the activity is currently paused.
     */
    protected boolean isPaused() {
        return paused;
    }

    @Override
    protected void onPause() {
        // A BadTokenException from super.onPause or the steps after it skips the remaining steps
        // and finishes the activity.
        try {
            super.onPause();
            paused = true;
            // Static reference to the resumed activity, cleared here and set again in onResume.
            ServiceHelper.activity = null;
            lastPrivilegeState = WakeLockManager.isScreenAlwaysOn();
            if (adManager != null) {
                adManager.onPause();
            }
        } catch (WindowManager.BadTokenException ex) {
            TrackerLog.logException("Catched WindowManager.BadtokenException. Activity finishing: " + isFinishing(), ex);
            finish();
        }
    }

    /**
     * Visible tabs report currentTab; hidden tabs fall back to the pager position; -1 means there
     * is no pager at all.
     */
    protected int getCurrentTabIndex() {
        if (tabLayout != null && tabLayout.getVisibility() == View.VISIBLE) {

            return currentTab;
        } else if (viewPager != null) {
            return viewPager.getCurrentItem();
        } else {
            return -1;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A closing dialog is pending, so ad, notice and restart work is skipped.
        if (exitRequested) {
            return;
        }

        paused = false;
        ServiceHelper.activity = this;

        // Finishing and relaunching with the same intent lets onCreate apply the changed
        // screen-always-on setting.
        if (lastPrivilegeState != WakeLockManager.isScreenAlwaysOn()) {
            Intent intent = getIntent();
            if (intent != null) {
                finish();
                startActivity(intent);
            }
        }

        // Deferred ads are retried; otherwise consent is refreshed and premium state applied. With
        // an existing handler, initAds creates no second one but reruns onAdLoaded and
        // onNavigationReady after its delay.
        if (deferAds) {
            initAds(false, null);
        } else {
            requestConsentUpdate();
            updateAdState();
            //Show ad
            if (adManager != null) {
                initAds(false, null);
                adManager.onResume();
            }
        }
        refreshNotice();
    }

    /**
     * Forwards to the handler's bubble-closed call; nothing happens without a handler.
     */
    public void showAd() {
        if (adManager != null) {
            adManager.onBubbleClosed();
        }
    }

    protected void pauseAds() {
        if (adManager != null) {
            adManager.onLeaving();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * The ad handler is destroyed here but the field is not cleared.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adManager != null) {
            adManager.onDestroy();
        }
    }

    /**
     * Delegates to the helper with the request id; the helper matches the later result through
     * onRequestPermissionsResult.
     */
    public boolean requestPermission(int requestId, String permissionName,
                                     boolean displayRational, PermissionHelper.PermissionCallback callback) {
        return permissionHelper.requestPermission(this, null, displayRational, requestId, permissionName, callback);
    }

    protected boolean requestPermissions(int requestId, String[] permissionNames,
                                         boolean displayRational, PermissionHelper.PermissionCallback callback) {
        return permissionHelper.requestPermissions(this, null, displayRational, requestId, permissionNames, callback);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so the helper can run the callback registered for this request code.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after onRestoreInstanceState, so syncing here makes the toggle icon match the
        // restored drawer state.
        super.onPostCreate(savedInstanceState);

        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
        if (adManager != null) {
            adManager.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An exit intent sent to a running instance finishes it; the return value is not needed
        // here.
        handleExitIntent(intent);
    }

    @Override
    public final void onBackPressed() {
        // Back closes an open drawer first; otherwise the subclass may consume it before the
        // default handling.
        if (isDrawerOpen()) {
            closeDrawer();
        } else if (!onBackIntercepted()) {
            super.onBackPressed();
        }
    }

    /**
     * The text is not used; both refresh calls only act while pull-to-refresh is enabled.
     */
    public void onRefreshStarted(String text) {
        setRefreshing(true);
    }

    public void hideRefresh() {
        setRefreshing(false);
    }

    /**
     * With no handler and no load running, a forced initAds loads the ad in its callback after the
     * delay and returns true. With a handler, it loads at once. While a load is running without a
     * handler, it returns false and the listener is not used.
     */
    public boolean showInterstitial(final BaseAdHandler.AdLoadListener listener) {
        if (adManager == null && !adLoading) {
            initAds(true, new Callback() {
                @Override
                public void onComplete() {
                    adManager.loadAd(listener);
                }
            });
            return true;
        } else if (adManager != null) {
            adManager.loadAd(listener);
            return true;
        }
        return false;
    }

    /**
     * Uses the subclass's SelectionResult. By default the group is checked, the title is set and the
     * drawer closes.
     */
    protected SelectionResult onGroupClicked(int groupPos) {
        // Both a drawer tap and the initial group selection in onCreate pass through here, so they
        // behave alike.
        NavigationItem groupItem = (NavigationItem) groupAdapter.getGroup(groupPos);
        SelectionResult groupState = onGroupSelected(groupItem);
        if (groupState.keepSelection) {
            expandableList.setItemChecked(groupPos, true);
            setTitle(groupItem.getTitle());
        }

        if (groupState.closeDrawer) {
            closeDrawer();
        }
        return groupState;
    }

    /**
     * With recreate true a new adapter is built and attached; with false the existing adapter gets
     * the new items, so a recreate must have run first. A null list leaves everything unchanged
     * and skips onListRefreshed.
     */
    protected void populateList(boolean recreate) {
        List<NavigationItem> listItems = createGroups();
        if (listItems != null) {
            if (recreate) {
                groupAdapter = createAdapter(listItems);
                expandableList.setAdapter(groupAdapter);
            } else {
                groupAdapter.setItems(listItems);
            }

            onListRefreshed(recreate);
        }
    }

    /**
     * Needs the drawer layout; unlike isDrawerOpen it has no null check.
     */
    protected void closeDrawer() {
        drawerLayout.closeDrawer(expandableList);
    }

    protected boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(expandableList);
    }

    public NavigationItem.ItemType getInitialGroupType() {
        return null;
    }

    public int getInitialPage() {
        return 0;
    }

    /**
     * A null listener disables the gesture, so setRefreshing becomes a no-op.
     */
    protected void setRefreshListener(SwipeRefreshLayout.OnRefreshListener refreshListener) {
        swipeRefresh.setOnRefreshListener(refreshListener);
        if (refreshListener == null) {
            swipeRefresh.setEnabled(false);
        } else {
            swipeRefresh.setEnabled(true);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Stored as a String for restoring after the drawer closes; a null title would throw here.
        this.title = title.toString();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        if (contentContainer != null) {
            contentContainer.removeAllViews();
            View view = getLayoutInflater().inflate(layoutResID, contentContainer, false);
            contentContainer.addView(view);
        }
    }

    @Override
    public void setContentView(View view) {
        if (contentContainer != null) {
            contentContainer.removeAllViews();
            contentContainer.addView(view);
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (contentContainer != null) {
            contentContainer.removeAllViews();
            contentContainer.addView(view, params);
        }
    }

    /**
     * The whole text is one span with the underline removed; SPAN_INCLUSIVE_EXCLUSIVE lets text
     * inserted at the start join the span.
     */
    protected Spannable createClickableText(String rawText, final Runnable job) {
        SpannableStringBuilder spannableFeatureText = new SpannableStringBuilder();
        spannableFeatureText.append(rawText);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View w) {
                job.run();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        spannableFeatureText.setSpan(clickableSpan, 0, spannableFeatureText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        return spannableFeatureText;
    }

    /**
     * A null text keeps the previous label; a null listener hides the button, any other shows it.
     */
    protected void setFabAction(View.OnClickListener onClickListener, String text) {
        if (text != null) {
            fab.setText(text);
        }

        fab.setOnClickListener(onClickListener);

        if (onClickListener == null) {
            fab.setVisibility(View.GONE);
        } else {
            fab.setVisibility(View.VISIBLE);
        }
    }

    public void setNoticeTextRes(int resId) {
        noticeView.setText(resId);
    }

    public void setNoticeTextSize(int unit, int size) {
        noticeView.setTextSize(unit, size);
    }

    public void setNotificationContentView(View view) {
        noticeContainer.removeAllViews();
        noticeContainer.addView(view);
    }

    public void showNotice(CharSequence text) {
        showNoticeText(text, false);
    }

    /**
     * The movement method is only installed, never removed, so later plain text keeps it.
     */
    public void showNoticeText(CharSequence text, boolean movementMethod) {
        noticeView.setText(text);
        if (movementMethod) {
            noticeView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public void showFeature(PremiumFeature feature) {
        // Integer.MIN_VALUE tells buildNotice to use the default message.
        showFeatureWithMessage(feature, Integer.MIN_VALUE);
    }

    public void showFeatureWithMessage(PremiumFeature feature, int messageRes) {
        currentFeature = feature;
        noticeText = buildNotice(feature, messageRes);
        refreshNotice();
    }

    protected AdOptions.MenuSection getAdType() {
        return AdOptions.MenuSection.NONE;
    }

    /**
     * Fades from transparent to opaque over 1500 ms, and only when the bubble is not already
     * visible, so repeated calls do not restart it.
     */
    public void fadeInNotice() {
        if (noticeContainer.getVisibility() != View.VISIBLE) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            alphaAnimation.setDuration(1500);
            noticeContainer.startAnimation(alphaAnimation);
            noticeContainer.setVisibility(View.VISIBLE);
        }
    }

    public void hideNotice() {
        if (noticeContainer.getVisibility() != View.GONE) {
            noticeContainer.setVisibility(View.GONE);
        }
    }

    /**
     * For premium users an active banner handler is destroyed and reported, and a running load
     * reports hidden; for others an idle screen with no handler starts a load.
     */
    protected final void updateAdState() {
        boolean isPremium = AppConfig.hasPrivilege(PremiumFeature.AD_FREE);
        //Premium no ads
        if (isPremium) {
            if (adManager != null && adManager.isBannerActive()) {
                unloadAd();
                onAdRemoved();
            }
            if (adLoading) {
                onAdVisibilityChanged(false);
            }
        }
        //Show ad
        else if (!isPremium && adManager == null && !adLoading) {
            initAds(false, null);
        }
    }

    /**
     * Acts only while the banner is active; an inactive handler is kept.
     */
    protected void unloadAd() {
        if (adManager != null) {
            if (adManager.isBannerActive()) {
                adManager.onDestroy();
                adManager = null;
                onAdVisibilityChanged(false);
            }
        }
    }

    /**
     * With visible tabs, an index past the tab count selects nothing but still sets currentTab.
     * The pager then moves smoothly when the index is in range; it must exist here.
     */
    protected void selectTab(int index) {
        if (tabLayout != null && tabLayout.getVisibility() == View.VISIBLE) {
            if (tabLayout.getTabCount() > index) {
                TabLayout.Tab tab = tabLayout.getTabAt(index);
                tab.select();
            }
            currentTab = index;
        }
        if (viewPager.getAdapter().getItemCount() > index) {
            viewPager.setCurrentItem(index, true);
        }
    }

    protected void setOffscreenPageLimit(int limit) {
        if (viewPager != null) {
            viewPager.setOffscreenPageLimit(limit);
        }
    }

    protected void notifyPagerChanged() {
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Shows or hides the tab strip and keeps the flag for later checks.
     */
    protected void setTabsVisible(boolean tabsVisible) {
        this.tabsVisible = tabsVisible;
        if (tabLayout != null) {
            tabLayout.setVisibility(tabsVisible ? View.VISIBLE : View.GONE);
        }
    }

    protected void addTabFromResource(int tabTitleStringRes) {
        addTab(getResources().getString(tabTitleStringRes));
    }

    /**
     * Two tabs or fewer use fixed mode, more use auto; example: the third addTab switches to
     * MODE_AUTO.
     */
    protected void addTab(String title) {
        if (tabLayout.getVisibility() != View.VISIBLE) {
            tabLayout.setVisibility(View.VISIBLE);
        }
        TabLayout.Tab tab = tabLayout.newTab().setText(title);
        tabLayout.addTab(tab);

        if (tabLayout.getTabCount() <= 2) {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
        } else {
            tabLayout.setTabMode(TabLayout.MODE_AUTO);
        }
    }

    /**
     * Reads the service's static running flag; when it is false, exitRequested is set, an info
     * dialog opens whose action finishes the activity, and true is returned.
     */
    protected boolean finishIfNotTracking() {
        if (!TrackingService.running) {
            // Tracking service is not running, close this activity after the dialog
            exitRequested = true;
            AlertDialogUtil.showInfoDialog(this, getString(R.string.ugly_statistics_no_data_headline),
                    getString(R.string.dialog_generic_noactivetracking_closeactivity),
                    new AlertDialogUtil.ActionCallback() {
                        @Override
                        public void onAction() {
                            finish();
                        }
                    });
            return true;
        }
        return false;
    }

    /**
     * Reports the handler's open sub-view state, false without a handler.
     */
    protected boolean hasAd() {
        return adManager != null ? adManager.isSubViewOpen() : false;
    }

    public void onNoTabSelected() {
    }

    /**
     * Ignored while pull-to-refresh is disabled, so the spinner only shows once a listener was
     * set.
     */
    protected void setRefreshing(boolean refreshing) {
        if (swipeRefresh.isEnabled()) {
            swipeRefresh.setRefreshing(refreshing);
        }
    }

    /**
     * Both default to true: keepSelection checks the group and sets the title, and closeDrawer
     * closes the drawer and consumes the group click.
     */
    public static class SelectionResult {
        public boolean keepSelection = true;
        public boolean closeDrawer = true;
    }

    /**
     * Called by the initAds runnable only after a full pass, which showInterstitial uses to load
     * once a handler exists.
     */
    public interface Callback {
        void onComplete();
    }
}
