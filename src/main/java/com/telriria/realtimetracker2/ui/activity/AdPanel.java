/*
 * Shows an inflated panel inside a container once the map has a layer, and hands the given tracks
 * to TrackMapManager to draw. show stores the listener and starts initializePanel with a 4000 ms
 * budget. initializePanel re-posts itself every second until TrackMapManager reports a layer or
 * the budget runs out. panelView doubles as the shown flag: it is set on inflate and cleared in
 * dismiss, so calling show while the panel is up adds nothing. dismiss reads the tracks still
 * visible on the map and closes only when some remain or restoring is requested.
 */
package com.telriria.realtimetracker2.ui.activity;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import app.config.AppConfig;
import app.map.TrackMapManager;
import app.map2.RegionSource;
import app.tracking.notify.ToastHelper;
import app.util2.AlertDialogUtil;
import app.util2.TrackerLog;
import com.telriria.realtimetracker2.R;
import tracking.PremiumFeature;

public class AdPanel implements Panel {
    private MainActivity activity;
    private View panelView;
    private ViewGroup container;
    private List items;
    /**
     * Built with the no-argument constructor, so retries are posted to the looper of the thread
     * that constructs the panel.
     */
    private Handler handler=new Handler();
    private PanelListener listener;

    public AdPanel(MainActivity activity,  ViewGroup container) {
        this.activity = activity;
        this.container = container;
    }

    /**
     * shows panel with an adview; retries while the map is not ready
     */
    private void initializePanel( final List tracks,int maxDelayMillis,RegionSource regionSource) {
        try {
            if (this.activity.isFinishing()) {
                return;
            }

            if (panelView != null) {
                return;
            }

            if (container == null) {
                return;
            }

            // Without a layer nothing is built. Tracing from show: the budget 4000 retries with
            // 3000, 2000, 1000 and then 0, one second apart, and the call with 0 shows the
            // load-error dialog instead, so the wait is about four seconds.
            if (TrackMapManager.getInstance().findLatestLayer() == null) {
                if(maxDelayMillis > 0){
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                initializePanel(tracks, maxDelayMillis -1000, regionSource);
                            }
                        },1000);
                    }
                }else {
                    AlertDialogUtil.showInfoDialog(activity, activity.getString(R.string.text_load_error1), activity.getString(R.string.text_choose_map_region, activity.getString(R.string.menu_show_places)), null);
                }
                return;
            }

            panelView = activity.getLayoutInflater().inflate(R.layout.include_panel_advertisement, container, false);
            container.addView(panelView);

           Button closeButton = (Button)panelView.findViewById(R.id.advertisement_close);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The close button asks to keep layers, so it only closes when tracks are
                    // still visible on the map.
                    dismiss(false);
                }
            });

            // Ad-free users keep the panel but have its advertisement view hidden.
            if (AppConfig.hasPrivilege(PremiumFeature.AD_FREE)) {
                panelView.findViewById(R.id.advertisement_view).setVisibility(View.GONE);
            }

            // Hidden first and then made visible while the 700 ms alpha animation runs, which
            // gives a fade from transparent; fillAfter keeps full opacity after it ends.
            panelView.setVisibility(View.GONE);

            // fade-in animation of panel
            AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setDuration(700L);
            fadeIn.setFillAfter(true);
            fadeIn.setInterpolator(new AccelerateInterpolator());
            panelView.startAnimation(fadeIn);
            panelView.setVisibility(View.VISIBLE);

          // Tracks are stored and drawn only after the panel is added, so a waiting retry draws
          // nothing.
          this.items = tracks;
          TrackMapManager.getInstance().showTracks(false,this.items, regionSource);
        } catch (Exception e) {
            TrackerLog.logException("Exception in initializePanelInternal", e);
        }
    }

    @Override
    public void dismiss(boolean restoreLayers) {
        // Read on every call, even with no panel shown, and it replaces the stored items.
        this.items = TrackMapManager.getInstance().takeVisibleTracks();
        if (panelView != null) {
            // Example: restoreLayers false with an empty or null list keeps the panel open, shows
            // a hint and redraws that list with RegionSource.NONE; with one or more tracks the
            // panel is removed and the listener gets the first track as editItem.
            if(restoreLayers || (items != null && items.size() > 0)) {
                container.removeView(this.panelView);
                panelView = null;
                if(listener != null) {
                    listener.onPanelClosed(this, restoreLayers, items != null && items.size() > 0 ? items.get(0) : null);
                }
            } else {
                ToastHelper.showMessage(activity, R.string.selected_regions_info);
                TrackMapManager.getInstance().showTracks(false,this.items, RegionSource.NONE);
            }
        }
    }

    @Override
    public void show(List items, PanelListener listener, RegionSource regionSource) {
        this.listener = listener;
        // A null list becomes an empty one, so initializePanel never receives null from here.
        if(items == null){
            items = new ArrayList();
        }
        initializePanel(items,4000,regionSource);
    }
}
