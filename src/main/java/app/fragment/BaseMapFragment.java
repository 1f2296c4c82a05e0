/*
 * Hosts a map in a fragment. View creation inflates the layout, wires the zoom, center, close and
 * my-location buttons, and builds a fade-in, loading and fade-out overlay. It then polls until the
 * subclass reports the map can be created, builds a GenericMap presenter around the subclass's
 * MapView2, registers it with the shared TrackMapManager and hides the overlay. Track loading and
 * the TrackingService object listener start only once the fragment is resumed and the presenter
 * exists, whichever comes last, and onPause undoes them. onDestroyView stops the retry loop and
 * removes the presenter's layer, and mapConfig must be set through applyMapConfig before creation
 * can go ahead.
 */
package app.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import app.anim.LoadingAnimation;
import app.anim.OverlayAnimator;
import app.map.MapView2;
import app.map.config.MapConfigItem;
import app.map2.GenericMap;
import app.map2.MapContext;
import app.map2.OverlayType;
import tracking.MapOverlay;
import tracking.MapType;
import app.tracking.notify.ToastHelper;
import app.util2.TrackerLog;

import com.telriria.realtimetracker2.R;
import com.telriria.realtimetracker2.mapimpls.googlev2.MapRelativeLayout;
import com.telriria.trackingservice.service.TrackingService;

import app.map.TrackMapManager;

public abstract class BaseMapFragment extends Fragment {
    /**
     * Built in onCreateView, so toggleOverlay and the zoom and location buttons depend on the view
     * having been created first.
     */
    private OverlayAnimator overlayAnimator;
    private LoadingAnimation loadingAnimation;

    /**
     * Map creation waits until this is non-null; applyMapConfig stores the result of item.copy()
     * here, and setLayerEnabled writes into its displayOptions.
     */
    protected MapConfigItem mapConfig;

    /**
     * Null until the creation runnable succeeds and again after onDestroyView; every button
     * handler and lifecycle method checks it before use.
     */
    private GenericMap mapPresenter;

    private GenericMap.TrackListener mapListener;




    /**
     * Set in onDestroyView so a creation retry still queued for a destroyed view returns without
     * building a map.
     */
    private boolean paused = false;
    /**
     * True between onResume and onPause; startTrackingIfResumed combines it with mapPresenter.
     */
    private boolean resumed = false;

    /**
     * Called once per successful creation attempt with the new presenter; the returned view is set
     * on that presenter before it is published to mapPresenter.
     */
    public abstract MapView2 createMapCallbacks(MapContext presenter);

    /**
     * Bound to the thread that constructs the fragment and used only for the one-second creation
     * retries, which onDestroyView clears.
     */
    private Handler handler = new Handler();

    /**
     * Polled by the creation runnable every 1000 ms until it returns true.
     */
    public abstract boolean isReadyToCreateMap();

    /**
     * Called in onCreateView before any creation attempt, with the layout that later receives the
     * map layer.
     */
    public abstract void onMapLayoutReady(MapRelativeLayout mapLayout);

    private View mapOverlayView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        paused = false;
    }

    @Override
    public Context getContext() {
        return getActivity();
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching; the fragment framework adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.google_map_fragment, container, false);
        paused = false;

        final MapRelativeLayout mapLayout = (MapRelativeLayout) view.findViewById(R.id.map);
        onMapLayoutReady(mapLayout);

        ImageButton zoomInButton = (ImageButton) view.findViewById(R.id.zoomInButton);
        ImageButton centerButton = (ImageButton) view.findViewById(R.id.centerButton);
        ImageButton closeButton = (ImageButton) view.findViewById(R.id.closeButton);

        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mapPresenter != null) {
                    mapPresenter.zoomIn();
                    toggleOverlay();
                }
            }
        });


        centerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mapPresenter != null) {
                    mapPresenter.onTrackSelected(null);
                }
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing is delegated; without a registered listener the button does nothing.
                if (closeListener != null) closeListener.onCloseRequested(BaseMapFragment.this);
            }
        });

        // Overlay sequence is a 400 ms fade in, the 1500 ms loading animation and a 400 ms fade
        // out; fillAfter keeps each end alpha so the overlay does not snap back between steps.
        Animation showAnimation = new AlphaAnimation(0.0f, 1.0f);
        Animation hideAnimation = new AlphaAnimation(1.0f, 0.0f);
        showAnimation.setFillAfter(true);
        showAnimation.setDuration(400);
        hideAnimation.setFillAfter(true);
        hideAnimation.setFillBefore(false);
        hideAnimation.setDuration(400);
        loadingAnimation = new LoadingAnimation();
        loadingAnimation.setDuration(1500);
        mapOverlayView= view.findViewById(R.id.map_overlay);
        // Order matters: index 1 must be the loading animation, because toggleOverlay checks
        // isAtStep(1).
        Animation[] animations = {showAnimation, loadingAnimation, hideAnimation};
        overlayAnimator = new OverlayAnimator(mapOverlayView, animations);

        // creates the map once it is ready, retrying every second until then
        new Runnable() {
            @Override
            public void run() {
                try {
                    if (paused) return;
                    // Without a config the runnable returns and does not reschedule, so a config
                    // applied later does not start creation by itself.
                    if (mapConfig == null) return;
                    if (!isReadyToCreateMap()) {
                        // Reposts this same runnable; the first attempt runs synchronously inside
                        // onCreateView through the run() call below.
                        handler.postDelayed(this, 1000);
                        return;
                    }
                    GenericMap presenter = new GenericMap(BaseMapFragment.this, null, mapConfig);

                    presenter.setMapView(createMapCallbacks(presenter));
                    // Published only after its map view is set, so handlers that find mapPresenter
                    // non-null get a presenter that already has its view.
                    mapPresenter = presenter;
                    // A listener set before creation is applied here. Later calls to
                    // setMapListener hand it to the existing map directly.
                    if(mapListener!=null) {
                        mapPresenter.setListener(mapListener);
                    }
                    // Registers the map with the shared manager against this fragment's layout;
                    // onDestroyView removes it again.
                    TrackMapManager.getInstance().addLayer(mapPresenter, mapLayout);


                    // Covers the case where onResume already ran before the map existed; otherwise
                    // onResume starts tracking later.
                    startTrackingIfResumed();
                    // The map is up, so the overlay is hidden at once.
                    fadeOutOverlay();
                } catch (Exception ex) {
                    // A failed attempt is logged and shown as a toast only when an activity is
                    // attached; no retry is scheduled, so the fragment stays without a presenter.
                    TrackerLog.logException("Ex in MapFragment.create.run", ex);
                    Context context = BaseMapFragment.this.getActivity();
                    if (context != null) {
                        ToastHelper.showError(context, context.getString(R.string.load_google_maps_failed));
                    }
                }
            }
        }.run();

        ((ImageButton) view.findViewById(R.id.btn_goto_my_location)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapPresenter != null) {
                    mapPresenter.onTrackSelected(null);
                    toggleOverlay();
                }
            }
        });

        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        paused = true;
        // Drops pending creation retries; a null token removes every callback and message on this
        // handler.
        handler.removeCallbacksAndMessages(null);
        if (mapPresenter != null) {
            TrackMapManager.getInstance().removeLayer(mapPresenter);
            mapPresenter = null;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        // Undoes the listener registration from startTrackingIfResumed and removes the presenter's
        // track filter while the fragment is not visible.
        TrackingService.removeObjectListener(this);

        if (mapPresenter != null) {
            TrackMapManager.getInstance().removeTrackFilter(mapPresenter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        startTrackingIfResumed();
    }

    private void startTrackingIfResumed() {
        // Called from both onResume and map creation, so tracks load and the listener is added
        // after each resume once the presenter exists.
        if (resumed && mapPresenter != null) {
            TrackMapManager.getInstance().loadTracks(mapPresenter, true, true);
            TrackingService.addObjectListener(this);
        }
    }

    public MapConfigItem getMapConfig() {
        return mapConfig;
    }

    public void onMapSetup() {

    }


    private CloseListener closeListener;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Hides the overlay immediately after rotation or any other configuration change.
        fadeOutOverlay();
    }

    public interface MapConfigCallback {
        void onConfigReady(MapConfigItem config);
    }

    public void requestConfig(Fragment source, final MapConfigCallback callback) {
        callback.onConfigReady(null);
    }

    public void applyMapConfig(MapConfigItem item) {
        // Must run before map creation can proceed; a null item throws NullPointerException here.
        this.mapConfig = item.copy();
    }

    public void setMapListener(GenericMap.TrackListener listener) {
        this.mapListener=listener;
        if (mapPresenter != null) {
            mapPresenter.setListener(listener);
        }
    }

    public void setLayerEnabled(MapOverlay overlay, boolean enabled) {
        // Needs mapConfig to be set; the stored display options are updated first, then traffic
        // goes to the subclass's applyLayerState and other overlays to the presenter if it exists.
        if(enabled){
            mapConfig.displayOptions.add(overlay);
        } else {
            mapConfig.displayOptions.remove(overlay);
        }
        if (overlay == MapOverlay.TRAFFIC) {
            applyLayerState(OverlayType.TRAFFIC, enabled);
        } else  {
            if (mapPresenter != null) {
                mapPresenter.setLayerVisible(overlay, enabled);
            }
        }
    }

    public abstract void setLayerState(MapType layerType);
    public abstract void applyLayerState(OverlayType overlay, boolean enabled);

    public interface CloseListener {
        void onCloseRequested(BaseMapFragment fragment);
    }

    public void setCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    public void toggleOverlay() {

        // starts the overlay animation, or jumps back to the loading step if it is elsewhere
        if (!overlayAnimator.isRunning()) {
            overlayAnimator.start();
        } else {
            // Step 1 is the loading animation by the array order built in onCreateView; if it is
            // already playing it is left to continue.
            if (!overlayAnimator.isAtStep(1)) {

                overlayAnimator.jumpTo(loadingAnimation);
            }


        }
    }

    private void fadeOutOverlay() {
        // A zero-length animation from alpha 0 to 0 with fillAfter leaves the overlay invisible
        // but still in the layout, and replaces any overlay sequence in progress.
        Animation overlayAnim = new AlphaAnimation(0.0f, 0.0f);
        overlayAnim.setFillAfter(true);
        overlayAnim.setDuration(0);
        mapOverlayView.startAnimation(overlayAnim);
    }

    public void updateMapConfig(MapConfigItem config) {
        // Asks the presenter to write its current state into config; before the map exists nothing
        // is written.
        if(mapPresenter!=null) {
            mapPresenter.saveMapState(config);
        }
    }
}
