/*
 * Hosts the main map screen and keeps it in step with the tracking service. onCreateView wires the
 * top bar, the bottom sheet and its stats section, draw mode and the map cells. Y() registers the
 * fragment with TrackingService and TrackingManager, then replays run time, session, status,
 * location and a pending map result; W() removes those registrations and cancels posted work, so
 * the two must stay paired. Listener callbacks forward their work through runOnUiThread as small
 * task objects. Top bar hints go through showHintText and layoutTopBar, GPS hints through
 * updateGpsHint with a one-second countdown, and the stats grid is rebuilt by populateStats.
 */
package com.telriria.realtimetracker2.ui.fragment.mainmapfragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.card.MaterialCardView;
import com.telriria.realtimetracker2.ui.activity.MainActivity;
import com.telriria.realtimetracker2.ui.widget.InfoBannerView;
import com.telriria.trackingservice.service.TrackingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import unnamed.AccuracyLevel;
import unnamed.AltitudeReference;
import unnamed.AltitudeUtils;
import unnamed.AppSettings;
import unnamed.BackPressCallback;
import unnamed.BottomSheetConfig;
import unnamed.BottomSheetController;
import unnamed.ButtonClickListener;
import unnamed.ClassRefs;
import unnamed.CollectionUtils;
import unnamed.ConstraintEditor;
import unnamed.CountdownTask;
import unnamed.CountsListener;
import unnamed.DrawModeManager;
import unnamed.DurationFormatter;
import unnamed.EnumCodes;
import unnamed.FragmentCallback;
import unnamed.FragmentTask;
import unnamed.GpsListener;
import unnamed.GpsStatus;
import unnamed.GpsStatusListener;
import unnamed.HandleCallback;
import unnamed.InfoView;
import unnamed.InsetsCompat;
import unnamed.LayoutChangeAction;
import unnamed.LazyViewModel;
import unnamed.LocationListener;
import unnamed.MainMapViewModel;
import unnamed.MapCell;
import unnamed.MapCellRegistrar;
import unnamed.MapCellState;
import unnamed.MapController;
import unnamed.MapSession;
import unnamed.MapSessionStore;
import unnamed.MethodRef;
import unnamed.ObservableValue;
import unnamed.ObserverWrapper;
import unnamed.PendingResult;
import unnamed.PollRunnable;
import unnamed.ResultPostTask;
import unnamed.RootInsetsListener;
import unnamed.ScrollRunnable;
import unnamed.SendMessageTask;
import unnamed.ServiceSession;
import unnamed.ServiceStatusListener;
import unnamed.ServiceStopTask;
import unnamed.SessionHolder;
import unnamed.SessionListener;
import unnamed.SheetListener;
import unnamed.StatField;
import unnamed.StatFieldSwitchMap;
import unnamed.StatLayout;
import unnamed.StatsCallback;
import unnamed.StatsClickListener;
import unnamed.StatsSectionManager;
import unnamed.ThemeResolver;
import unnamed.TopBarInsetsListener;
import unnamed.TrackingCounts;
import unnamed.TrackingManager;
import unnamed.TrackingRun;
import unnamed.TrackingStopListener;
import unnamed.TrackingTimeTask;
import unnamed.UiUpdateTask;
import unnamed.UnitSystem;
import unnamed.ViewMethodRef;
import unnamed.ViewModelProducer;
import unnamed.ViewPair;
import unnamed.ViewStateAction;

/**
 * Y() adds this fragment to the six TrackingService listener lists and TrackingManager.listeners,
 * and W() removes it from those same lists, so a new listener interface needs matching add and
 * remove calls.
 */
public final class MainMapFragment extends Fragment
        implements SessionListener, CountsListener, LocationListener, ServiceStatusListener,
        TrackingStopListener, GpsListener, GpsStatusListener {

    // ── View references ────────────────────────────────────────────────────────
    public LinearLayout mapsContainer;         // container of the map cells
    /**
     * Shown, restyled and hidden by showHintText; updateGpsHint and onConfigurationChanged also
     * hide it directly, and layoutTopBar decides where it sits.
     */
    public InfoBannerView hintStrip;           // hint shown in the top bar
    /**
     * Its width, minus the two corner widths, decides in showHintText whether the hint floats
     * between the corners; layout change listeners are added to it there and in
     * onConfigurationChanged.
     */
    public ConstraintLayout topBar;            // ConstraintLayout title row
    /**
     * Its width is subtracted from the top bar width when showHintText measures room for the hint,
     * and layoutTopBar uses it as an anchor in both branches.
     */
    public View cornerLeft;                    // left corner view of the top bar
    /**
     * Its width is subtracted as well, and in the floating layout the hint is connected to it with
     * the small spacing.
     */
    public View cornerRight;                   // right corner view of the top bar
    /**
     * Created before everything that uses it: the stats bindings, the draw mode manager and
     * populateStats all read it; R() clears its callbacks and releases it.
     */
    public BottomSheetController bottomSheetController;
    /**
     * Owns the hero, handle and card view maps that populateStats fills and that
     * updateLocationStats and updateSpeed write into.
     */
    public StatsSectionManager statsSectionManager;
    /**
     * toggleTracking dismisses it only when it is non-null and visible.
     */
    public InfoView infoView;

    // ── Map management and draw mode (delegated to MapController / DrawModeManager) ──
    public MapCellRegistrar mapCellRegistrar;
    /**
     * Takes the bottom sheet controller and a FragmentCallback, so it is built after the
     * controller in onCreateView.
     */
    public DrawModeManager drawModeManager;
    /**
     * Built after the registrar and draw mode manager, which it receives as constructor arguments.
     */
    public MapController mapController;

    // ── Re-layout state ────────────────────────────────────────────────────────
    // Key of the hint that was laid out last.
    public Object lastHintKey;

    /** Lazily created view model of this fragment. */
    public final LazyViewModel viewModel = new LazyViewModel(ClassRefs.get(MainMapViewModel.class), new ViewModelProducer(0, this), new ViewModelProducer(2, this), new ViewModelProducer(1, this));
    /**
     * Starts at -1, which no measured width equals, so showHintText can skip a layout only after
     * it has recorded a real width.
     */
    public int lastTopBarWidth = -1;           // top bar width at the last hint layout

    /**
     * Bound to the main looper, so the countdown, poll and deferred resume runnables posted here
     * run on the UI thread; W() removes the deferred and poll runnables from it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Token of the current GPS countdown; updateGpsHint returns early for any non-null token that
     * differs from it, and W() sets it to null.
     */
    public CountdownTask countdownTask;

    /**
     * Non-null while polling is scheduled; startPolling returns early when it is set, so a second
     * call never posts a second poller.
     */
    public PollRunnable pollRunnable;
    /**
     * Kept so W() can cancel the delayed GPS hint that Y() schedules when the service is not
     * running.
     */
    public FragmentTask deferredResumeTask;
    /**
     * Reference time set by startPolling: TrackingService.startedAt, or elapsedRealtime when that
     * value is zero or negative.
     */
    public long pollStartMillis;

    /** Places the expanded bottom sheet just below the top bar. */
    public static final void updateSheetOffset(MainMapFragment fragment) {
        // Reads topBar.getBottom(), so the result is meaningful only after the top bar has been
        // laid out; e.g. a bottom of 168 px with 16 px spacing gives an expanded offset of 184 px.
        int spacing = fragment.z().getDimensionPixelSize(com.telriria.realtimetracker2.R.dimen.spacing_small);
        fragment.bottomSheetController.expandedOffset = fragment.topBar.getBottom() + spacing;
    }

    /** Shows a hint without a key; bit 2 of {@code flags} selects the info style instead of the warning style. */
    public static void showHint(MainMapFragment fragment, String text, int flags) {
        // warning is (flags & 2) == 0: flags 4 gives 0 and the warning style, flags 6 gives 2 and
        // the info style. The null key means showHintText never skips the layout for these hints.
        fragment.showHintText(text, (flags & 2) == 0, null);
    }

    // ── Lifecycle ──────────────────────────────────────────────────────────────

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the same view is returned as root once all
        // wiring is done.
        View view = inflater.inflate(com.telriria.realtimetracker2.R.layout.fragment_main_map, container, false);

        // ── Cache view references ──────────────────────────────────────────────
        mapsContainer = view.findViewById(com.telriria.realtimetracker2.R.id.map_cells_container);
        hintStrip = view.findViewById(com.telriria.realtimetracker2.R.id.hint_strip);
        topBar = view.findViewById(com.telriria.realtimetracker2.R.id.top_bar);
        cornerLeft = view.findViewById(com.telriria.realtimetracker2.R.id.map_corner_left);
        cornerRight = view.findViewById(com.telriria.realtimetracker2.R.id.map_corner_right);

        // ── Bottom sheet ───────────────────────────────────────────────────────
        bottomSheetController = new BottomSheetController(view, new BottomSheetConfig(4));

        // ── Stats section manager ───────────────────────────────────────────────
        statsSectionManager = new StatsSectionManager(view.findViewById(com.telriria.realtimetracker2.R.id.handle_status_group), view.findViewById(com.telriria.realtimetracker2.R.id.handle_status_pile), view.findViewById(com.telriria.realtimetracker2.R.id.handle_fields_left), view.findViewById(com.telriria.realtimetracker2.R.id.handle_fields_right), view.findViewById(com.telriria.realtimetracker2.R.id.handle_timer_group), view.findViewById(com.telriria.realtimetracker2.R.id.tv_handle_timer), view.findViewById(com.telriria.realtimetracker2.R.id.handle_timer_right), view.findViewById(com.telriria.realtimetracker2.R.id.tv_handle_timer_right), view.findViewById(com.telriria.realtimetracker2.R.id.viewers_handle_peek), view.findViewById(com.telriria.realtimetracker2.R.id.cont_stats_section), new FragmentCallback(0, this), new HandleCallback(6, this));
        // Local copies let the bindings below cross-link the two objects: sheet events call stats
        // manager methods, and the stats manager's remove-ads change calls back into the sheet
        // controller.
        StatsSectionManager statsSectionManager = this.statsSectionManager;
        BottomSheetController bottomSheetController = this.bottomSheetController;
        // The name and signature strings identify setHandleCollapsed(boolean) on the stats manager
        // as the target; the next two bindings do the same for the fade progress and the status
        // pile refresh.
        bottomSheetController.onHandleCollapsedChange = new MethodRef(1, statsSectionManager, StatsSectionManager.class, "setHandleCollapsed", "setHandleCollapsed(Z)V", 0, 0, 2);
        bottomSheetController.onHandleFadeProgress = new MethodRef(1, statsSectionManager, StatsSectionManager.class, "updateHandleBarFadeProgress", "updateHandleBarFadeProgress(F)V", 0, 0, 3);
        bottomSheetController.onLayoutRefresh = new ViewMethodRef(0, statsSectionManager, StatsSectionManager.class, "refreshStatusPileCompactness", "refreshStatusPileCompactness()V", 0, 0, 1);
        statsSectionManager.onRemoveAdsChanged = new MethodRef(1, bottomSheetController, BottomSheetController.class, "setRemoveAdsInHandleBar", "setRemoveAdsInHandleBar(Z)V", 0, 0, 4);
        // populateStats reads statsContainer, the view maps and bottomSheetController, so it runs
        // after both objects exist and after applyLayout; false starts it in the non-vertical
        // arrangement.
        statsSectionManager.applyLayout();
        populateStats(false);

        // Restore the bottom sheet state saved in R(); state 2 is restored as 4
        if (savedSheetState != null) {
            // savedSheetState stays null on the first creation, so nothing is restored; after R()
            // a saved 2 is passed to behavior.O as 4, while any other value, e.g. 3, passes
            // through unchanged.
            int state = savedSheetState;
            int state2 = state == 2 ? 4 : state;
            this.bottomSheetController.behavior.O(state2);
        }

        // Attached only after the saved state has been handed to behavior.O.
        this.bottomSheetController.stateChangedCallback = new FragmentCallback(1, this);

        // ── Draw mode manager ──────────────────────────────────────────────────
        View root = view;
        // Receives the view model through getViewModel and the sheet controller built above.
        this.drawModeManager = new DrawModeManager(this, root, getViewModel(), this.bottomSheetController, new FragmentCallback(2, this));

        // ── Map cell registrar manages MapCell lifecycle ───────────────────────
        FragmentManager childFragmentManager = u();
        // All four fields are filled before the registrar is stored or attached; the fragment
        // manager comes from u() and baseId is set to 100.
        MapCellRegistrar mapCellRegistrar = new MapCellRegistrar();
        mapCellRegistrar.cells = new HashMap<>();
        mapCellRegistrar.baseId = 100;
        mapCellRegistrar.fragmentManager = childFragmentManager;
        mapCellRegistrar.fragment = this;
        mapCellRegistrar.listener = this;
        this.mapCellRegistrar = mapCellRegistrar;

        // ── MapController orchestrates the map cells ───────────────────────────
        this.mapController = new MapController(this, getViewModel(), this.drawModeManager, this.mapCellRegistrar, this.mapsContainer);
        // Attached after MapController exists; onConfigurationChanged repeats this attach with the
        // same container.
        this.mapCellRegistrar.attach(this, this.mapsContainer);

        // ── Top bar insets ─────────────────────────────────────────────────────
        InsetsCompat.setInsetsListener(this.topBar, new TopBarInsetsListener(this.topBar.getPaddingEnd(), 2, this));

        // ── Root view insets ───────────────────────────────────────────────────
        InsetsCompat.setInsetsListener(root, new RootInsetsListener(13, this));

        // ── Button listeners ────────────────────────────────────────────────────
        root.findViewById(com.telriria.realtimetracker2.R.id.btn_hamburger).setOnClickListener(new ButtonClickListener(0, this));
        // Each button gets its own ButtonClickListener index, 0 to 6, paired with this fragment.
        root.findViewById(com.telriria.realtimetracker2.R.id.btn_layer).setOnClickListener(new ButtonClickListener(1, this));
        root.findViewById(com.telriria.realtimetracker2.R.id.btn_overflow).setOnClickListener(new ButtonClickListener(2, this));
        root.findViewById(com.telriria.realtimetracker2.R.id.fab_tracking).setOnClickListener(new ButtonClickListener(3, this));
        // fab_tracking_extended may be absent from the inflated layout, so it is null-checked,
        // unlike the other buttons.
        View fabTrackingExtended = root.findViewById(com.telriria.realtimetracker2.R.id.fab_tracking_extended);
        if (fabTrackingExtended != null) {
            fabTrackingExtended.setOnClickListener(new ButtonClickListener(4, this));
        }
        root.findViewById(com.telriria.realtimetracker2.R.id.status_area).setOnClickListener(new ButtonClickListener(5, this));
        root.findViewById(com.telriria.realtimetracker2.R.id.viewers_handle_peek).setOnClickListener(new ButtonClickListener(6, this));

        return root;
    }

    /**
     * Saves the sheet state into savedSheetState for the next onCreateView, then detaches the
     * controller's sheet listener and nulls its callbacks, so the sheet no longer calls into the
     * stats manager or this fragment.
     */
    @Override
    public final void R() {
        // Remember sheet state for restore in onCreateView
        this.savedSheetState = Integer.valueOf(this.bottomSheetController.behavior.P);
        BottomSheetController bottomSheetController2 = this.bottomSheetController;
        SheetListener sheetListener = bottomSheetController2.sheetListener;
        if (sheetListener != null) {
            // The listener is removed from behavior.a0 before the reference is nulled; in the
            // other order the listener would stay in a0 with no way to reach it.
            bottomSheetController2.behavior.a0.remove(sheetListener);
        }
        bottomSheetController2.sheetListener = null;
        bottomSheetController2.stateChangedCallback = null;
        bottomSheetController2.onHandleCollapsedChange = null;
        bottomSheetController2.onHandleFadeProgress = null;
        bottomSheetController2.onLayoutRefresh = null;
        // A null token makes removeCallbacksAndMessages drop every pending callback and message on
        // the controller's handler.
        bottomSheetController2.handler.removeCallbacksAndMessages(null);
        bottomSheetController2.pendingTask = null;
        bottomSheetController2.release();
        O = true;
    }

    @Override
    public final void W() {
        // W() undoes Y(): it cancels the deferred hint and polling, drops the countdown token,
        // unregisters from TrackingManager.listeners and six TrackingService lists, then detaches
        // the map cells.
        if (this.deferredResumeTask != null) {
            this.mainHandler.removeCallbacks(this.deferredResumeTask);
            this.deferredResumeTask = null;
        }
        // The countdown runnable is not removed from mainHandler here; with the token null, a
        // later updateGpsHint call that carries the old token returns at the token check.
        this.countdownTask = null;
        PollRunnable pollRunnable = this.pollRunnable;
        if (pollRunnable != null) {
            this.mainHandler.removeCallbacks(pollRunnable);
        }
        // Nulled so that the next Y() can start polling again through startPolling.
        this.pollRunnable = null;

        HashSet listeners = TrackingManager.listeners;
        // TrackingManager.listeners is a shared HashSet, so both adding and removing synchronize
        // on it.
        synchronized (listeners) {
            listeners.remove(this);
        }
        TrackingService.removeGpsListener(this);
        TrackingService.removeGpsStatusListener(this);
        TrackingService.removeTrackingStopListener(this);
        TrackingService.removeLocationListener(this);
        TrackingService.removeServiceStatusListener(this);
        TrackingService.removeSessionListener(this);
        // Detach the map cells
        FragmentManager childFragmentManager = u();
        // Detaches the map cells through the fragment manager returned by u(), as onCreateView
        // uses when building the registrar.
        this.mapCellRegistrar.detach(childFragmentManager);
        O = true;
    }

    @Override
    public final void Y() {
        // Registers for session, count, location, stop, GPS and status events first, so updates
        // that arrive during the replay below are not missed by the listeners.
        O = true;
        TrackingService.addSessionListener(this);
        HashSet listeners = TrackingManager.listeners;
        synchronized (listeners) {
            listeners.add(this);
        }
        TrackingRun trackingRun = TrackingManager.instance.currentRun;
        if (trackingRun != null) {
            // An active run also gets this fragment as a listener.
            trackingRun.addListener(this);
        }
        TrackingService.addLocationListener(this);
        TrackingService.addTrackingStopListener(this);
        TrackingService.addGpsListener(this);
        TrackingService.addGpsStatusListener(this);
        TrackingService.addServiceStatusListener(this);
        BottomSheetController bottomSheetController = this.bottomSheetController;
        // Applies TrackingService.isRunning to the sheet before the other state is replayed.
        bottomSheetController.setTrackingActive(TrackingService.isRunning, false);
        // Queued on the sheet view as FragmentTask 9 instead of running inline.
        this.bottomSheetController.sheetView.post(new FragmentTask(9, this));

        Object host = h0();
        MainActivity mainActivity = host instanceof MainActivity ? (MainActivity) host : null;
        // Bars that MainActivity reports hidden are shown again on resume; any other host type
        // leaves the bars alone.
        if (mainActivity != null && mainActivity.barsHidden) {
            mainActivity.showBars(true);
        }

        TrackingRun currentRun = TrackingManager.instance.currentRun;
        // -1 marks that no run is active for TrackingTimeTask; a run with startedAt 5000 passes
        // 5000.
        long startedAt = currentRun != null ? currentRun.startedAt : -1L;
        Activity activity = t();
        if (activity != null) {
            activity.runOnUiThread(new TrackingTimeTask(startedAt, this));
        }

        SessionHolder sessionHolder = TrackingManager.sessionHolder;
        if (sessionHolder != null) {
            Activity activity2 = t();
            if (activity2 != null) {
                // Replays the current session holder through UiUpdateTask; with no holder or no
                // activity from t() nothing is posted.
                activity2.runOnUiThread(new UiUpdateTask(sessionHolder, this, true));
            }
        }

        // The status is replayed through the regular listener method with state 0 and the source
        // tag onResume; onServiceStatus uses only the sub-state.
        onServiceStatus(0, TrackingService.getStatus(), "onResume");

        // Read the current position immediately if the service is running
        if (TrackingService.isRunning) {
            // A location from getRecentLocation(30000) is applied at once only when it comes from
            // the gps provider, the same filter onLocationUpdate uses; true selects the success
            // accent for accuracy.
            Location locNow = TrackingService.getRecentLocation(30000);
            if (locNow != null && "gps".equals(locNow.getProvider())) {
                updateLocationStats(locNow, true);
            }
            // Polling starts only while the service runs; startPolling does nothing if a poller is
            // already scheduled.
            startPolling();
        }

        // GPS hint: immediate when the service is running, otherwise after a short delay
        if (TrackingService.isRunning) {
            ServiceSession serviceSession = TrackingService.getSession();
            GpsStatus gpsStatusWhenActive = serviceSession != null ? serviceSession.gpsStatus : null;
            // With the service running the hint is computed at once from ServiceSession.gpsEnabled
            // and the session's GPS status; the null token also discards any stored countdown.
            updateGpsHint(true, ServiceSession.gpsEnabled, gpsStatusWhenActive, null);
            // The sheet warning follows the same status: on only for a non-null status whose
            // active flag is set.
            this.bottomSheetController.setGpsWarning(gpsStatusWhenActive != null && gpsStatusWhenActive.active);
        } else {
            // firstResume is true only until the end of the first Y(), so the first resume waits
            // 5000 ms and later ones 300 ms.
            long delayMs = this.firstResume ? 5000L : 300L;
            FragmentTask fragmentTask = new FragmentTask(0, this);
            // Stored so W() can cancel it if the fragment pauses before it fires.
            this.deferredResumeTask = fragmentTask;
            this.mainHandler.postDelayed(fragmentTask, delayMs);
        }
        this.firstResume = false;

        // ── Pending result recovery ───────────────────────────────────────────
        Object pendingValue = getViewModel().pendingResult.value;
        // ObservableValue.UNSET is treated the same as null, so an unset value recovers nothing.
        PendingResult recoveredMapResult = (PendingResult) (pendingValue == ObservableValue.UNSET ? null : pendingValue);
        if (recoveredMapResult != null) {
            // Cleared before it is dispatched, so a later Y() does not apply the same result
            // again.
            getViewModel().pendingResult.setValue(null);
            // Make every map cell apply the result again
            Iterable fragments = u().c.h();
            // Collects each MapCell among the fragments from u().c.h(); other fragment types are
            // ignored.
            ArrayList mapCells = new ArrayList<>();
            for (Object fragment : fragments) {
                if (fragment instanceof MapCell) {
                    mapCells.add(fragment);
                }
            }
            for (Object mapCell : mapCells) {
                MapCellState cellState = ((MapCell) mapCell).cellState;
                if (cellState != null) {
                    // Each cell's lastResultTime becomes -1; cells whose cellState is null are
                    // skipped.
                    cellState.lastResultTime = -1L;
                }
            }
            MapSession mapSession = (MapSession) MapSessionStore.holder.value;
            if (mapSession != null) {
                // The result is also stored on the current MapSession when MapSessionStore holds
                // one.
                mapSession.pendingResult = recoveredMapResult;
            }
            // When Q is null the ResultPostTask is not posted, though the view model value has
            // already been cleared.
            View view = Q;
            if (view != null) {
                view.post(new ResultPostTask(19, recoveredMapResult));
            }
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // Registers backCallback and seven view model observers, all with D() as owner; every
        // observer wraps its action with the same value 4.
        h0().getBackDispatcher().addCallback(D(), backCallback);
        getViewModel().viewState.observe(D(), new ObserverWrapper(new ViewStateAction(this, 4, view), 4));
        getViewModel().openCount.observe(D(), new ObserverWrapper(new FragmentCallback(3, this), 4));
        getViewModel().mapLayers.observe(D(), new ObserverWrapper(new FragmentCallback(4, this), 4));
        getViewModel().editMode.observe(D(), new ObserverWrapper(new FragmentCallback(5, this), 4));
        getViewModel().trackingState.observe(D(), new ObserverWrapper(new FragmentCallback(6, this), 4));
        getViewModel().selection.observe(D(), new ObserverWrapper(new FragmentCallback(7, this), 4));
        getViewModel().messages.observe(D(), new ObserverWrapper(new FragmentCallback(8, this), 4));
    }

    // ── CountsListener ─────────────────────────────────────────────────────────

    @Override
    public final void onCountsChanged(TrackingCounts counts) {
        // Example: current 3 and total 10 give "3/10"; a total of 0 or less gives just "3".
        String trackingSubtext = counts.total > 0 ? counts.current + ("/" + counts.total) : String.valueOf(counts.current);
        Activity activity = t();
        if (activity != null) {
            // Sent as message 23 through SendMessageTask; when t() returns null the text is
            // dropped.
            activity.runOnUiThread(new SendMessageTask(this, 23, trackingSubtext));
        }
    }

    @Override
    public final boolean isBackHandled() {
        // Always returns false.
        return false;
    }

    // ── SessionListener ────────────────────────────────────────────────────────

    @Override
    public final void onSessionStateChanged() {
        // Posted as FragmentTask 1; when t() is null the change is dropped.
        Activity activity = t();
        if (activity != null) {
            activity.runOnUiThread(new FragmentTask(1, this));
        }
    }

    // ── GpsStatusListener ──────────────────────────────────────────────────────

    @Override
    public final void onGpsStatusChanged(GpsStatus status) {
        // The status object is forwarded unchanged as message 22.
        Activity activity = t();
        if (activity != null) {
            activity.runOnUiThread(new SendMessageTask(this, 22, status));
        }
    }

    // ── LocationListener ───────────────────────────────────────────────────────

    @Override
    public final void onLocationUpdate(Location location, boolean isGpsStopFix) {
        // Null and non-gps locations are dropped before any UI work, so network locations never
        // reach the stats.
        if (location == null || !"gps".equals(location.getProvider())) {
            return;
        }
        Activity activity = t();
        if (activity != null) {
            // isGpsStopFix is passed through to UiUpdateTask along with the location.
            activity.runOnUiThread(new UiUpdateTask(this, location, isGpsStopFix));
        }
    }

    // ── ServiceStatusListener ──────────────────────────────────────────────────

    @Override
    public final void onServiceStatus(int state, int subState, String source) {
        // state and source are ignored; only subState is handed to ScrollRunnable.
        Activity activity = t();
        if (activity != null) {
            activity.runOnUiThread(new ScrollRunnable(subState, this));
        }
    }

    @Override
    public final void onTrackingStopped() {
        // Forwarded as FragmentTask 4 to the UI thread; nothing happens when t() is null.
        Activity activity = t();
        if (activity != null) {
            activity.runOnUiThread(new FragmentTask(4, this));
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        // Re-lays out map cells and stats for the new configuration and clears the hint, so the
        // next showHintText redoes the top bar layout.
        O = true;

        // Re-layout the map cells and the stats for the new screen size
        MapCellRegistrar mapCellRegistrar = this.mapCellRegistrar;
        LinearLayout linearLayout = this.mapsContainer;
        // The registrar is attached again to the same container, as in onCreateView.
        mapCellRegistrar.attach(this, linearLayout);
        StatsSectionManager statsSectionManager = this.statsSectionManager;
        statsSectionManager.applyLayout();
        Object openCountValue = getViewModel().openCount.value;
        // vertical is true only when the open count is above 0; an unset or null count becomes 0
        // and gives false.
        Integer openCount = (Integer) (openCountValue == ObservableValue.UNSET ? null : openCountValue);
        populateStats((openCount != null ? openCount.intValue() : 0) > 0);

        InfoBannerView infoBannerView = this.hintStrip;
        // The hint stays hidden until some later showHintText call shows it again.
        infoBannerView.hide();
        this.lastHintKey = null; // Reset layout key so the next hint is laid out again
        ConstraintLayout constraintLayout = this.topBar;
        // A new LayoutChangeAction 0 is added on each configuration change.
        constraintLayout.addOnLayoutChangeListener(new LayoutChangeAction(0, this));
    }

    // ── Top bar layout ─────────────────────────────────────────────────────────

    /**
     * Places the hint between the corners when {@code hasHint} is true,
     * otherwise across the top bar below the left corner.
     */
    public final void layoutTopBar(boolean hasHint) {
        // Starts from the top bar's current constraints so other children keep theirs, then
        // rewrites only the connections cleared below.
        ConstraintEditor constraintSet = new ConstraintEditor();
        ConstraintLayout constraintLayout = this.topBar;
        constraintSet.cloneFrom(constraintLayout);
        int corner = z().getDimensionPixelSize(com.telriria.realtimetracker2.R.dimen.spacing_small);
        int margin = z().getDimensionPixelSize(com.telriria.realtimetracker2.R.dimen.spacing_medium);
        // Four connections are cleared; the hint branch connects all four again, the other branch
        // three.
        constraintSet.clear(6);
        constraintSet.clear(7);
        constraintSet.clear(3);
        constraintSet.clear(4);
        if (hasHint) {
            // With room, the strip gets width 0, width mode 1 and bias 0.5 and is connected to
            // map_corner_left and map_corner_right with the small spacing on each side.
            constraintSet.get(com.telriria.realtimetracker2.R.id.hint_strip).layout.width = 0;
            constraintSet.get(com.telriria.realtimetracker2.R.id.hint_strip).layout.widthMode = 1;
            constraintSet.get(com.telriria.realtimetracker2.R.id.hint_strip).layout.horizontalBias = 0.5f;
            constraintSet.connect(6, com.telriria.realtimetracker2.R.id.map_corner_left, 7, corner);
            constraintSet.connect(7, com.telriria.realtimetracker2.R.id.map_corner_right, 6, corner);
            constraintSet.connect(3, 0, 3, 0);
            constraintSet.connect(4, 0, 4, 0);
        } else {
            // Without room, width 0 with width mode 0, connections to the parent with the medium
            // margin, and a connection to map_corner_left with the small spacing.
            constraintSet.get(com.telriria.realtimetracker2.R.id.hint_strip).layout.width = 0;
            constraintSet.get(com.telriria.realtimetracker2.R.id.hint_strip).layout.widthMode = 0;
            constraintSet.connect(6, 0, 6, margin);
            constraintSet.connect(7, 0, 7, margin);
            constraintSet.connect(3, com.telriria.realtimetracker2.R.id.map_corner_left, 4, corner);
        }
        ConstraintLayout constraintLayout2 = this.topBar;
        // applyTo writes the constraints, setConstraintSet(null) leaves no stored set on the
        // layout, and requestLayout schedules the new pass.
        constraintSet.applyTo(constraintLayout2);
        constraintLayout2.setConstraintSet(null);
        constraintLayout2.requestLayout();
    }

    /**
     * Returns the view model of this fragment.
     */
    public final MainMapViewModel getViewModel() {
        // Reads the LazyViewModel and casts its value; every view model access in this class goes
        // through here.
        return (MainMapViewModel) this.viewModel.getValue();
    }

    // ── Service ────────────────────────────────────────────────────────────────

    /** Bottom sheet state saved in R() and restored in onCreateView. */
    public Integer savedSheetState;

    /**
     * Chooses the 5000 ms delay in the first Y() and is set false at the end of it.
     */
    public boolean firstResume = true;

    /**
     * Registered with the back dispatcher in onViewCreated using D() as owner.
     */
    public final BackPressCallback backCallback = new BackPressCallback(3, this, false);

    // ── Tracking ───────────────────────────────────────────────────────────────

    public final void toggleTracking() {
        // The info view is dismissed only when it exists and its visibility is 0 (VISIBLE).
        InfoView infoView = this.infoView;
        if (infoView != null) {
            if (!(infoView.getVisibility() == 0)) {
                infoView = null;
            }
            if (infoView != null) {
                infoView.dismiss();
            }
        }
        if (TrackingService.isRunning) {
            // Stopping runs ServiceStopTask on a new thread rather than the UI thread; starting
            // casts h0() to MainActivity and calls startTracking.
            new Thread(new ServiceStopTask(2)).start();
        } else {
            ((MainActivity) h0()).startTracking();
        }
    }

    /** Rebuilds the hero bar and the stat cards for the current screen width. */
    public final void populateStats(boolean vertical) {
        // Width in dp is pixels over density; e.g. 1080 px at density 2.75 gives about 392.7 dp,
        // the width StatLayout.fit chooses hero fields for.
        float density = z().getDisplayMetrics().density;
        float widthDp = z().getDisplayMetrics().widthPixels / density;
        StatsSectionManager statsSectionManager = this.statsSectionManager;
        ViewGroup statsContainer = statsSectionManager.statsContainer;
        statsSectionManager.widthDp = widthDp;
        statsSectionManager.vertical = vertical;
        // Width, orientation and the status group's font scale are stored on the manager before
        // the measurer is created.
        statsSectionManager.fontScale = statsSectionManager.statusGroup.getResources().getConfiguration().fontScale;

        // Fields that fit the hero bar; all other fields become cards
        StatsCallback measurer = new StatsCallback(10, statsSectionManager);
        // StatLayout.fit picks from HERO_CANDIDATES the fields that fit widthDp, measured through
        // a StatsCallback on the manager.
        ArrayList heroFields = StatLayout.fit(StatLayout.HERO_CANDIDATES, widthDp, measurer).fields;
        Set heroSet = CollectionUtils.toSet(heroFields);
        ArrayList cardFields = new ArrayList<>();
        // Cards keep the order of ALL_FIELDS, and each field lands either in the hero bar or among
        // the cards, never in both.
        for (Object field : StatLayout.ALL_FIELDS) {
            if (!heroSet.contains((StatField) field)) {
                cardFields.add(field);
            }
        }

        // ── Hero bar ───────────────────────────────────────────────────────────
        LinkedHashMap heroViews = statsSectionManager.heroViews;
        // Both sections are looked up inside the first child of statsContainer; if that child or
        // the section is missing, the section and its view map are left unchanged.
        View heroChild = statsContainer.getChildAt(0);
        if (heroChild != null) {
            LinearLayout heroBar = heroChild.findViewById(com.telriria.realtimetracker2.R.id.hero_bar);
            if (heroBar != null) {
                // Views and the map are cleared together, so heroViews never points at removed
                // views.
                heroBar.removeAllViews();
                heroViews.clear();
                for (int index = 0; index < heroFields.size(); index++) {
                    StatField field = (StatField) heroFields.get(index);
                    // A divider precedes every cell but the first, so n hero fields give n-1
                    // dividers.
                    if (index > 0) {
                        // Divider between two hero cells
                        View divider = new View(heroBar.getContext());
                        int strokeWidth = heroBar.getContext().getResources()
                                .getDimensionPixelSize(com.telriria.realtimetracker2.R.dimen.outlined_stroke_width);
                        // The divider is one stroke wide and as tall as the bar (-1 is
                        // MATCH_PARENT), inset by the small spacing at top and bottom.
                        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(strokeWidth, -1);
                        int spacing = heroBar.getContext().getResources()
                                .getDimensionPixelSize(com.telriria.realtimetracker2.R.dimen.spacing_small);
                        dividerParams.setMargins(0, spacing, 0, spacing);
                        divider.setLayoutParams(dividerParams);
                        TypedValue outlineColor = new TypedValue();
                        heroBar.getContext().getTheme()
                                .resolveAttribute(com.telriria.realtimetracker2.R.attr.colorOutlineVariant, outlineColor, true);
                        // Color comes from colorOutlineVariant in the bar's theme.
                        divider.setBackgroundColor(outlineColor.data);
                        heroBar.addView(divider);
                    }
                    View cell = LayoutInflater.from(heroBar.getContext())
                            .inflate(com.telriria.realtimetracker2.R.layout.map_hero_field, heroBar, false);
                    ((LinearLayout.LayoutParams) cell.getLayoutParams()).weight = statsSectionManager.weightOf(field);
                    TextView label = cell.findViewById(com.telriria.realtimetracker2.R.id.tv_hero_label);
                    TextView value = cell.findViewById(com.telriria.realtimetracker2.R.id.tv_hero_value);
                    // Both texts span the cell width (-1 and -2 are MATCH_PARENT and WRAP_CONTENT)
                    // and center horizontally (gravity 1); only the label ellipsizes at the end.
                    label.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                    label.setGravity(1);
                    label.setEllipsize(TextUtils.TruncateAt.END);
                    value.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                    value.setGravity(1);
                    switch (StatFieldSwitchMap.$SwitchMap$unnamed$StatField[field.ordinal()]) {
                        // The field at switch position 1 uses the primary label, value and style
                        // and is bound as the primary cell.
                        case 1: {
                            label.setText(statsSectionManager.primaryLabel());
                            String text = statsSectionManager.primaryValue();
                            // A null value falls back to the placeholder, here and in each other
                            // branch.
                            if (text == null) {
                                text = statsSectionManager.placeholderValue();
                            }
                            value.setText(text);
                            StatsSectionManager.applyPrimaryStyle(value, statsSectionManager.primaryStyle);
                            statsSectionManager.bindPrimaryCell(cell);
                            break;
                        }
                        default: {
                            label.setText(statsSectionManager.labelOf(field));
                            String text = statsSectionManager.valueOf(field);
                            if (text == null) {
                                text = statsSectionManager.placeholderValue();
                            }
                            value.setText(text);
                            // An accuracy color of 0 means updateLocationStats has not set one, so
                            // the default text color stays.
                            if (field == StatField.GPS_ACCURACY && statsSectionManager.accuracyColor != 0) {
                                value.setTextColor(statsSectionManager.accuracyColor);
                            }
                            if (field == StatField.VIEWER) {
                                // Hero viewer cells get StatsClickListener index 2; viewer cards
                                // get index 1.
                                cell.setOnClickListener(new StatsClickListener(statsSectionManager, 2));
                            }
                            break;
                        }
                    }
                    heroBar.addView(cell);
                    // Every hero field, primary included, is recorded with its label and value
                    // views for later updates.
                    heroViews.put(field, new ViewPair(label, value));
                }
            }
        }

        // ── Stat cards ─────────────────────────────────────────────────────────
        LinkedHashMap cardViews = statsSectionManager.cardViews;
        View cardChild = statsContainer.getChildAt(0);
        if (cardChild != null) {
            FlexboxLayout cardSection = cardChild.findViewById(com.telriria.realtimetracker2.R.id.stats_card_section);
            if (cardSection != null) {
                // Primary card references are reset along with the views; they are set again only
                // if the primary field lands among the cards.
                cardSection.removeAllViews();
                statsSectionManager.primaryCardLabel = null;
                statsSectionManager.primaryCardValue = null;
                cardViews.clear();
                for (int index = 0; index < cardFields.size(); index++) {
                    StatField field = (StatField) cardFields.get(index);
                    Context context = cardSection.getContext();
                    MaterialCardView card = new MaterialCardView(context, null);
                    int fieldWidth = context.getResources()
                            .getDimensionPixelSize(com.telriria.realtimetracker2.R.dimen.standard_field_width);
                    // Each card starts at standard_field_width with wrapped height and gets
                    // spacing_micro margins on all four sides.
                    FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(new ViewGroup.LayoutParams(fieldWidth, -2));
                    params.j = 1;
                    params.k = 0.0F;
                    params.l = 1.0F;
                    params.m = -1;
                    params.n = -1.0F;
                    params.o = -1;
                    params.p = -1;
                    params.q = 16777215;
                    params.r = 16777215;
                    int micro = context.getResources()
                            .getDimensionPixelSize(com.telriria.realtimetracker2.R.dimen.spacing_micro);
                    params.setMargins(micro, micro, micro, micro);
                    params.k = 1.0F;
                    card.setLayoutParams(params);
                    TypedValue surfaceColor = new TypedValue();
                    context.getTheme()
                            .resolveAttribute(com.telriria.realtimetracker2.R.attr.colorSurfaceContainerHigh, surfaceColor, true);
                    // Background from colorSurfaceContainerHigh, radius from stat_tile_radius,
                    // with no elevation or stroke.
                    card.setCardBackgroundColor(surfaceColor.data);
                    card.setRadius(context.getResources()
                            .getDimension(com.telriria.realtimetracker2.R.dimen.stat_tile_radius));
                    card.setCardElevation(0.0F);
                    card.setStrokeWidth(0);
                    View content = LayoutInflater.from(context)
                            .inflate(com.telriria.realtimetracker2.R.layout.map_standard_field, card, false);
                    TextView label = content.findViewById(com.telriria.realtimetracker2.R.id.tv_std_label);
                    TextView value = content.findViewById(com.telriria.realtimetracker2.R.id.tv_std_value);
                    switch (StatFieldSwitchMap.$SwitchMap$unnamed$StatField[field.ordinal()]) {
                        case 1: {
                            label.setText(statsSectionManager.primaryLabel());
                            // In a card the primary value may wrap to three lines.
                            value.setMaxLines(3);
                            String text = statsSectionManager.primaryValue();
                            if (text == null) {
                                text = statsSectionManager.placeholderValue();
                            }
                            value.setText(text);
                            StatsSectionManager.applyPrimaryStyle(value, statsSectionManager.primaryStyle);
                            // Unlike the other cards, the primary one is reached through
                            // primaryCardLabel and primaryCardValue and is not added to cardViews.
                            statsSectionManager.primaryCardLabel = label;
                            statsSectionManager.primaryCardValue = value;
                            statsSectionManager.bindPrimaryCell(card);
                            break;
                        }
                        default: {
                            label.setText(statsSectionManager.labelOf(field));
                            String text = statsSectionManager.valueOf(field);
                            if (text == null) {
                                text = statsSectionManager.placeholderValue();
                            }
                            value.setText(text);
                            if (field == StatField.GPS_ACCURACY && statsSectionManager.accuracyColor != 0) {
                                value.setTextColor(statsSectionManager.accuracyColor);
                            }
                            if (field == StatField.SPEED || field == StatField.BUFFERED_LOCS || field == StatField.SATELLITES) {
                                // Speed, buffered locations and satellites show in bold (style 1).
                                value.setTypeface(null, 1);
                            }
                            if (field == StatField.VIEWER) {
                                card.setOnClickListener(new StatsClickListener(statsSectionManager, 1));
                            }
                            cardViews.put(field, new ViewPair(label, value));
                            break;
                        }
                    }
                    card.addView(content);
                    cardSection.addView(card);
                }
            }
        }
        // hasCards is false when every field fits the hero bar.
        statsSectionManager.hasCards = !cardFields.isEmpty();

        BottomSheetController bottomSheetController = this.bottomSheetController;
        // The sheet learns whether cards exist, and a sheet already in state 6 has that state
        // applied again with the new value.
        bottomSheetController.hasStatsCards = this.statsSectionManager.hasCards;
        if (bottomSheetController.behavior.P == 6) {
            bottomSheetController.applyState(6, true);
        }
        // Collapsed is read as state 4 before updateLayout runs and handed to the stats manager
        // afterwards.
        boolean collapsed = this.bottomSheetController.behavior.P == 4;
        this.bottomSheetController.updateLayout(widthDp, vertical);
        this.statsSectionManager.updateCollapsed(collapsed);
    }

    /**
     * Shows a hint in the top bar.
     * @param warning If true, the hint uses the warning style, otherwise the info style with an icon.
     * @param key An optional key of the hint. If it matches the last one and the top bar
     * width is unchanged while the hint is visible, the layout update is skipped.
     */
    public final void showHintText(CharSequence sequence, boolean warning, Long key) {
        // A null sequence hides the strip and forgets the key, so the next keyed hint gets a full
        // layout.
        InfoBannerView infoBannerView = this.hintStrip;
        if (sequence == null) {
            infoBannerView.hide();
            this.lastHintKey = null;
            return;
        }
        // Both styles set the text and colors the same way; warning uses notice_warning_bg and
        // accent_warning and hides the icon, info uses notice_info_bg and colorListItemStroke and
        // shows the icon tinted with text_secondary.
        if (warning) {
            TextView subtitleView = infoBannerView.subtitleView;
            TextView messageView = infoBannerView.messageView;
            int background = ThemeResolver.resolveColor(infoBannerView.getContext(), com.telriria.realtimetracker2.R.attr.notice_warning_bg, 0);
            int stroke = ThemeResolver.resolveColor(infoBannerView.getContext(), com.telriria.realtimetracker2.R.attr.accent_warning, 0);
            int secondary = ThemeResolver.resolveColor(infoBannerView.getContext(), com.telriria.realtimetracker2.R.attr.text_secondary, 0);
            messageView.setTextColor(ThemeResolver.resolveColor(infoBannerView.getContext(), com.telriria.realtimetracker2.R.attr.text_primary, 0));
            messageView.setText(sequence);
            messageView.setMovementMethod(null);
            subtitleView.setTextColor(secondary);
            // The subtitle is GONE (8) in both styles.
            subtitleView.setVisibility(8);
            infoBannerView.iconView.setVisibility(8);
            infoBannerView.setColors(background, stroke);
            infoBannerView.show();
        } else {
            ImageView iconView = infoBannerView.iconView;
            TextView subtitleView = infoBannerView.subtitleView;
            TextView messageView = infoBannerView.messageView;
            int background = ThemeResolver.resolveColor(infoBannerView.getContext(), com.telriria.realtimetracker2.R.attr.notice_info_bg, 0);
            int stroke = ThemeResolver.resolveColor(infoBannerView.getContext(), com.telriria.realtimetracker2.R.attr.colorListItemStroke, 0);
            int secondary = ThemeResolver.resolveColor(infoBannerView.getContext(), com.telriria.realtimetracker2.R.attr.text_secondary, 0);
            messageView.setTextColor(ThemeResolver.resolveColor(infoBannerView.getContext(), com.telriria.realtimetracker2.R.attr.text_primary, 0));
            messageView.setText(sequence);
            messageView.setMovementMethod(null);
            subtitleView.setTextColor(secondary);
            subtitleView.setVisibility(8);
            iconView.setImageTintList(ColorStateList.valueOf(secondary));
            iconView.setVisibility(0);
            infoBannerView.setColors(background, stroke);
            infoBannerView.show();
        }
        InfoBannerView infoBannerView2 = this.hintStrip;
        // Message text is centered with gravity 17.
        infoBannerView2.getTextView().setGravity(17);
        // Skip example: a countdown tick with the same retryAt key, an unchanged top bar width and
        // a visible strip returns here after the text update, without another layout pass.
        if (key != null && key.equals(this.lastHintKey)) {
            ConstraintLayout constraintLayout = this.topBar;
            if (constraintLayout.getWidth() == this.lastTopBarWidth) {
                InfoBannerView infoBannerView3 = this.hintStrip;
                if (infoBannerView3.getVisibility() == 0) {
                    return;
                }
            }
        }
        // Key and width are recorded before the layout so the next call can compare against them.
        this.lastHintKey = key;
        ConstraintLayout constraintLayout2 = this.topBar;
        this.lastTopBarWidth = constraintLayout2.getWidth();
        InfoBannerView infoBannerView4 = this.hintStrip;
        // A visible strip becomes INVISIBLE (4) during relayout; it still takes space in the
        // layout but is not drawn.
        if (infoBannerView4.getVisibility() == 0) {
            InfoBannerView infoBannerView5 = this.hintStrip;
            infoBannerView5.setVisibility(4);
        }
        float density = z().getDisplayMetrics().density;
        // The floating hint needs at least 200 dp, e.g. 550 px at density 2.75.
        int minHintWidth = (int) (200.0F * density);
        int corner = z().getDimensionPixelSize(com.telriria.realtimetracker2.R.dimen.spacing_small);
        ConstraintLayout constraintLayout3 = this.topBar;
        int availableWidth = constraintLayout3.getWidth();
        View view = this.cornerLeft;
        int availableWidth2 = availableWidth - view.getWidth();
        View view2 = this.cornerRight;
        // Example: top bar 1080 px, corners 160 px each, spacing 22 px: 1080 - 160 - 160 - 44 =
        // 716, which is at least 550, so the hint floats between the corners.
        boolean hintFloats = availableWidth2 - view2.getWidth() - (corner * 2) >= minHintWidth;
        layoutTopBar(hintFloats);
        // The floating and the full-width layouts add different LayoutChangeAction indexes, 2 and
        // 3.
        if (hintFloats) {
            ConstraintLayout constraintLayout4 = this.topBar;
            constraintLayout4.addOnLayoutChangeListener(new LayoutChangeAction(2, this));
        } else {
            ConstraintLayout constraintLayout5 = this.topBar;
            constraintLayout5.addOnLayoutChangeListener(new LayoutChangeAction(3, this));
        }
    }

    public final void startPolling() {
        // Returns early when a poller is already scheduled; W() nulls pollRunnable, so the next
        // Y() can start again.
        if (this.pollRunnable != null) {
            return;
        }
        long startedAt = TrackingService.startedAt;
        // startedAt 0 or less uses the current elapsedRealtime; a positive startedAt is kept
        // unchanged.
        this.pollStartMillis = startedAt <= 0L ? SystemClock.elapsedRealtime() : startedAt;
        PollRunnable pollRunnable = new PollRunnable(24, this);
        this.pollRunnable = pollRunnable;
        // The first poll is posted at once rather than delayed.
        this.mainHandler.post(pollRunnable);
    }

    /**
     * Shows the service or GPS hint. While a GPS retry is pending, a countdown hint
     * is refreshed every second.
     */
    public final void updateGpsHint(boolean isAdded, boolean gpsEnabledOverride, GpsStatus gpsStatusOverride, CountdownTask requestToken) {
        CountdownTask countdownTask = requestToken;
        // Does nothing while G() is false.
        if (!G()) {
            return;
        }
        // Token check: a call with a null token discards any stored countdown and continues; a
        // call with a token continues only if it is the stored one, so an outdated countdown stops
        // here.
        CountdownTask countdownTask2 = this.countdownTask;
        if (countdownTask2 != null && countdownTask == null) {
            this.countdownTask = null;
        }
        CountdownTask it = this.countdownTask;
        if (it != countdownTask) {
            return;
        }
        // When isAdded is false the service-not-running hint, with the action_start text inserted,
        // shows in info style (flags 6).
        if (!isAdded) {
            String string = A(com.telriria.realtimetracker2.R.string.action_start);
            String string2 = B(new Object[]{string}, com.telriria.realtimetracker2.R.string.info_hint_service_not_running_play);
            showHint(this, string2, 6);
            return;
        }
        // GPS counts as usable when the caller says it is enabled, the GPS check is off, or
        // AppSettings reports it available; otherwise the not-enabled hint shows in info style.
        if (gpsEnabledOverride || !AppSettings.gpsCheckEnabled || AppSettings.gpsAvailable) {
            GpsStatus gs = gpsStatusOverride;
            // No status, or an inactive one, hides the hint and drops the countdown.
            if (gs == null || !gs.active) {
                this.countdownTask = null;
                InfoBannerView infoBannerView = this.hintStrip;
                infoBannerView.hide();
                return;
            }
            int i = gs.reason;
            int strRes = com.telriria.realtimetracker2.R.string.info_hint_gps_timeout;
            // Reasons 0 and 1 use the timed retry; a retryAt of -1 or lower means no retry time is
            // known.
            if (i == 0 || i == 1) {
                long timeoutMillis = gs.retryAt;
                if (timeoutMillis > -1L) {
                    // Example: retryAt 12,500 ms ahead gives 12 s and is checked again in 1 s; 900
                    // ms ahead truncates to 0 and hides the hint.
                    long remainingMillis = timeoutMillis - SystemClock.elapsedRealtime();
                    int remainingSeconds = (int) (remainingMillis / 1000L);
                    if (remainingSeconds > 0) {
                        // retryAt doubles as the hint key, so repeated ticks for the same retry
                        // skip the relayout in showHintText while width and visibility stay the
                        // same.
                        showHintText(B(new Object[]{DurationFormatter.format(i0(), remainingSeconds, false, false, false)}, com.telriria.realtimetracker2.R.string.info_hint_gps_timeout_interval), true, gs.retryAt);
                        // The new CountdownTask gets the same arguments and becomes the stored
                        // token before it is posted 1000 ms later.
                        this.countdownTask = new CountdownTask(this, isAdded, gpsEnabledOverride, gs);
                        this.mainHandler.postDelayed(this.countdownTask, 1000L);
                        return;
                    }
                    this.countdownTask = null;
                    InfoBannerView infoBannerView2 = this.hintStrip;
                    infoBannerView2.hide();
                    return;
                }
                // Without a retry time the plain timeout hint shows in warning style (flags 4).
                showHint(this, A(com.telriria.realtimetracker2.R.string.info_hint_gps_timeout), 4);
                return;
            }
            // Other reasons map through EnumCodes.ordinal: 1, 2 and 3 pick the motion-monitor
            // variants, any other value keeps the plain timeout string.
            switch (EnumCodes.ordinal(i)) {
                case 1:
                    strRes = com.telriria.realtimetracker2.R.string.info_hint_gps_timeout_motion_monitor;
                    break;
                case 2:
                    strRes = com.telriria.realtimetracker2.R.string.info_hint_gps_timeout_motion_monitor_network_location;
                    break;
                case 3:
                    strRes = com.telriria.realtimetracker2.R.string.info_hint_gps_timeout_motion_monitor_network_location_sensor;
                    break;
            }
            String string4 = A(strRes);
            showHint(this, string4, 4);
            return;
        }
        showHint(this, A(com.telriria.realtimetracker2.R.string.info_hint_gps_not_enabled), 6);
    }

    // ── GPS accuracy ───────────────────────────────────────────────────────────

    public final void updateLocationStats(Location location, boolean isCurrent) {
        if (location.hasSpeed()) {
            float spd = location.getSpeed();
            // Speed under 0.5 m/s, or under the reported speed accuracy, shows as 0;
            // hasSpeedAccuracy exists from API 26, hence the SDK_INT guard. E.g. 0.8 m/s with
            // accuracy 1.2 m/s reads 0.
            if (spd < 0.5f || Build.VERSION.SDK_INT >= 26 && location.hasSpeedAccuracy() && spd < location.getSpeedAccuracyMetersPerSecond()) {
                spd = 0.0f;
            }
            updateSpeed(spd);
        }
        // Missing or zero accuracy leaves the accuracy field unchanged.
        if (location.hasAccuracy() && location.getAccuracy() > 0.0F) {
            AccuracyLevel level = AccuracyLevel.forAccuracy(location.getAccuracy());
            // forAccuracy may return null, in which case nothing is updated.
            if (level != null) {
                String string = h0().getString(level.labelRes);
                TypedValue textColorTv = new TypedValue();
                // isCurrent picks accent_success, otherwise accent_danger, for the accuracy text.
                int i2 = isCurrent ? com.telriria.realtimetracker2.R.attr.accent_success : com.telriria.realtimetracker2.R.attr.accent_danger;
                i0().getTheme().resolveAttribute(i2, textColorTv, true);

                StatsSectionManager statsSectionManager = this.statsSectionManager;
                int color = textColorTv.data;
                // Text and color are stored on the manager for later rebuilds, then written into
                // whichever hero, handle and card views exist now; a field missing from a map is
                // skipped.
                statsSectionManager.accuracyText = string;
                statsSectionManager.accuracyColor = color;
                ViewPair heroPair = (ViewPair) statsSectionManager.heroViews.get(StatField.GPS_ACCURACY);
                if (heroPair != null) {
                    TextView valueView = (TextView) heroPair.second;
                    if (valueView != null) {
                        valueView.setText(string);
                        valueView.setTextColor(color);
                    }
                }
                ViewPair handlePair = (ViewPair) statsSectionManager.handleViews.get(StatField.GPS_ACCURACY);
                if (handlePair != null) {
                    TextView valueView = (TextView) handlePair.second;
                    if (valueView != null) {
                        valueView.setText(string);
                        valueView.setTextColor(color);
                    }
                }
                ViewPair cardPair = (ViewPair) statsSectionManager.cardViews.get(StatField.GPS_ACCURACY);
                if (cardPair != null) {
                    TextView valueView = (TextView) cardPair.second;
                    if (valueView != null) {
                        valueView.setText(string);
                        valueView.setTextColor(color);
                    }
                }
            }
        }
        if (location.hasAltitude()) {
            Double correctedAltitude = AltitudeUtils.mslAltitude(location);
            // The mean sea level value is used only when the setting asks for it and mslAltitude
            // returns one; otherwise the raw altitude is used.
            double altitude = (AppSettings.altitudeReference == AltitudeReference.MEAN_SEA_LEVEL && correctedAltitude != null) ? correctedAltitude.doubleValue() : location.getAltitude();
            // Values truncate to whole units: 100.6 m gives 100 m, or 330 ft after multiplying by
            // 3.28083.
            String altStr = AppSettings.unitSystem == UnitSystem.Imperial ? B(new Object[]{Integer.valueOf((int) (altitude * 3.28083d))}, com.telriria.realtimetracker2.R.string.unit_feet_short_with_value) : B(new Object[]{Integer.valueOf((int) altitude)}, com.telriria.realtimetracker2.R.string.unit_meter_short_with_value);
            StatsSectionManager statsSectionManager2 = this.statsSectionManager;
            statsSectionManager2.elevationText = altStr;
            // Stored as elevationText and pushed to the ELEVATION views through setFieldValue.
            statsSectionManager2.setFieldValue(StatField.ELEVATION, altStr);
        }
    }

    public final void updateSpeed(float mps) {
        String string;
        // Any unit system other than Metric shows mph.
        if (AppSettings.unitSystem == UnitSystem.Metric) {
            // Speed truncates after conversion: 10 m/s gives 36 km/h (times 3.6) or 22 mph (times
            // 2.2369).
            string = B(new Object[]{Integer.valueOf((int) (mps * 3.6))}, com.telriria.realtimetracker2.R.string.label_stat_value_speed_kmh);
        } else {
            string = B(new Object[]{Integer.valueOf((int) (mps * 2.2369))}, com.telriria.realtimetracker2.R.string.label_stat_value_speed_mph);
        }
        StatsSectionManager statsSectionManager = this.statsSectionManager;
        // Stored as speedText and pushed to the SPEED views through setFieldValue.
        statsSectionManager.speedText = string;
        statsSectionManager.setFieldValue(StatField.SPEED, string);
    }

}
