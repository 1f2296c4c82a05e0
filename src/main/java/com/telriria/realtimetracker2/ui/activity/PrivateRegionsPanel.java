/*
 * Lets the user load, view and upload private regions drawn on the map. show stores the listener
 * and calls initializePanel, which waits for a map layer, inflates the panel, wires the title,
 * inverse checkbox and upload button, then fetches the regions in an AsyncTask, saves them as
 * AppConfig's pending list and draws them. uploadRegions takes the recorded regions from
 * TrackMapManager, sends them in a second AsyncTask and on success saves them as the pending list
 * and dismisses. panelView marks whether the panel is shown; dismiss clears it, removes the view
 * and notifies the listener without an item.
 */
package com.telriria.realtimetracker2.ui.activity;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;

import app.api.model.GeneralResponse;
import app.api.model.PrivateRegionsResponse;
import app.config.AppConfig;
import app.map.TrackMapManager;
import app.map.config.MapBounds;
import app.map2.RegionSource;
import app.tracking.notify.ToastHelper;
import app.util2.AlertDialogUtil;
import app.util2.TrackerLog;
import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.service.NetworkService;
import tracking.PremiumFeature;

public class PrivateRegionsPanel implements Panel {
    private MainActivity activity;
    private View panelView;
    private ViewGroup container;
    private PanelListener listener;
    /**
     * No-argument Handler, so the retry runnables run on the looper of the thread that constructed
     * this panel.
     */
    private Handler handler=new Handler();

    public PrivateRegionsPanel(MainActivity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
    }

    /**
     * uploads regions
     */
    private void uploadRegions() {
        // Requires panelView to be set; the method is only called from the upload button inside
        // that view.
        final View progressBar = panelView.findViewById(R.id.private_regions_progress);
        // The same list object is sent, saved as the pending list on success and redrawn on
        // failure.
        final List<MapBounds> regions = TrackMapManager.getInstance().takeRecordedTracks();
        // Hidden before the request starts. It is shown again if the upload fails.
        progressBar.setVisibility(View.GONE);

        // With no recorded regions nothing is sent and no callback follows.
        if (regions != null) {
            new AsyncTask<Void, Integer, GeneralResponse>() {

                @Override
                protected GeneralResponse doInBackground(Void... voids) {
                    // Any exception from the network call becomes a null result, which
                    // onPostExecute reports with the general error message.
                    try {
                        return NetworkService.getInstance().setPrivateRegions(regions);
                    } catch (Exception e) {

                    }
                    return null;
                }

                @Override
                protected void onPostExecute(GeneralResponse aVoid) {
                    // Success needs both a response and isOk; the uploaded list then becomes the
                    // pending list that the checkbox state is read from the next time the panel
                    // opens.
                    if (aVoid != null && aVoid.isOk()) {
                        AppConfig.setPendingList(regions);
                        ToastHelper.showMessage(activity, R.string.selected_regions_updated);
                        // Closes with restoreLayers false, so the listener is told layers were not
                        // restored.
                        dismiss(false);
                    } else {
                        // On failure the taken regions are drawn again with RegionSource.NONE and a
                        // message appears.
                        if (regions != null) {
                            TrackMapManager.getInstance().showTrackList(regions, RegionSource.NONE);
                        }
                        progressBar.setVisibility(View.VISIBLE);

                        // A response that is not ok carries its own message resource; only a
                        // missing response falls back to general_error.
                        if (aVoid != null) {
                            ToastHelper.showMessage(activity, aVoid.getTranslationResource());
                        } else {
                            ToastHelper.showMessage(activity, R.string.general_error);
                        }
                    }
                }
            }.execute();
        }
    }
    /**
     * shows panel with uploadable private regions; retries while the map is not ready
     */
    private void initializePanel(int maxDelayMillis, final RegionSource regionSource) {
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

            // Same retry scheme as the ad panel: starting from 4000 the check repeats with 3000,
            // 2000, 1000 and 0 one second apart, and at 0 the load-error dialog appears instead.
            if (TrackMapManager.getInstance().findLatestLayer() == null) {
                if(maxDelayMillis > 0){
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                initializePanel(maxDelayMillis -1000,regionSource);
                            }
                        },1000);
                    }
                }else {
                    AlertDialogUtil.showInfoDialog(activity, activity.getString(R.string.text_load_error1), activity.getString(R.string.text_choose_map_region, activity.getString(R.string.menu_show_places)), null);
                }
                return;
            }

            panelView = activity.getLayoutInflater().inflate(R.layout.include_panel_private_regions, container, false);
            container.addView(panelView);

            final TextView titleText = (TextView) panelView.findViewById(R.id.content_title);
            titleText.setText(Html.fromHtml(activity.getString(R.string.private_region_title)));
            titleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.openSendUrl(activity,"privateregions");
                }
            });
            // The title link only appears when AppConfig has video info under the same
            // "privateregions" key that its click opens.
            titleText.setVisibility(AppConfig.getVideoInfo("privateregions") != null ? View.VISIBLE : View.GONE);

            Button uploadButton = (Button) panelView.findViewById(R.id.private_regions_upload);
            final CheckBox inverseCheckbox = (CheckBox) panelView.findViewById(R.id.private_regions_inverse_mode);

            // The initial state comes from the first pending region: checked only when at least
            // one region exists and it is inverse, so an empty pending list gives unchecked.
            inverseCheckbox.setChecked(AppConfig.getPendingList().size() > 0 && ((MapBounds) AppConfig.getPendingList().get(0)).isInverse());

            // Checking asks for confirmation first; unchecking applies at once.
            inverseCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, final boolean checked) {


                    final Runnable run = new Runnable() {
                        @Override
                        public void run() {
                            TrackMapManager.getInstance().setLayersVisible(checked);
                        }
                    };

                    if(checked) {
                        AlertDialogUtil.showConfirmationDialog(activity, activity.getString(R.string.confirmation_question_enable_private_region_inverse), activity.getString(R.string.confirmation_enable_private_region_inverse), new AlertDialogUtil.ConfirmationCallback() {
                            @Override
                            public void onConfirmationResult(AlertDialogUtil.ConfirmationResult result) {

                                // The panel may have been dismissed while the dialog was open; the
                                // answer is then ignored.
                                if(panelView != null) {
                                    // Declining calls setChecked(false), which fires this listener
                                    // again with checked false and so calls
                                    // setLayersVisible(false); accepting calls
                                    // setLayersVisible(true).
                                    if (result != AlertDialogUtil.ConfirmationResult.YES) {
                                        inverseCheckbox.setChecked(false);
                                    } else {
                                        run.run();
                                    }
                                }
                            }
                        });
                    } else {
                        run.run();
                    }
                }
            });

            uploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    uploadRegions();
                }
            });

            // Ad-free users get the advertisement view inside the panel hidden.
            if (AppConfig.hasPrivilege(PremiumFeature.AD_FREE)) {
                panelView.findViewById(R.id.advertisement_view).setVisibility(View.GONE);
            }

            // Same fade as the ad panel: hidden, a 700 ms alpha animation from 0 to 1 with
            // fillAfter, then visible.
            panelView.setVisibility(View.GONE);

            // fade-in animation of panel
            AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setDuration(700L);
            fadeIn.setFillAfter(true);
            fadeIn.setInterpolator(new AccelerateInterpolator());
            panelView.startAnimation(fadeIn);
            panelView.setVisibility(View.VISIBLE);

            // Starts the activity's refresh indicator; onPostExecute calls hideRefresh before
            // checking the response, so it stops on success and failure alike unless the activity
            // is finishing by then.
            activity.onRefreshStarted(activity.getString(R.string.text_loading));


            new AsyncTask<Void, Integer, PrivateRegionsResponse>() {

                @Override
                protected PrivateRegionsResponse doInBackground(Void... voids) {
                    try {
                        // Exceptions become null, which the callback handles as a failed load.
                        return NetworkService.getInstance().getPrivateRegions();

                    } catch (Exception e) {

                    }
                    return null;
                }

                @Override
                protected void onPostExecute(PrivateRegionsResponse aVoid) {

                    try {

                        // A finishing activity gets no UI updates from the late result.
                        if (activity.isFinishing()) {
                            return;
                        }

                        activity.hideRefresh();

                        if (aVoid != null && aVoid.isOk()) {

                            // The regions are stored and drawn only when this view exists in the
                            // panel layout, and the view is then made visible.
                            final View progressBar = panelView.findViewById(R.id.private_regions_progress);
                            if (progressBar != null) {

                                AppConfig.setPendingList(aVoid.getPrivateRegions());
                                // Draws the freshly stored list with the regionSource given to
                                // show, unlike the failed-upload path, which uses
                                // RegionSource.NONE.
                                TrackMapManager.getInstance().showTrackList(AppConfig.getPendingList(), regionSource);

                                progressBar.setVisibility(View.VISIBLE);
                            }

                        } else {
                            ToastHelper.showMessage(activity, R.string.text_loading_diagrams2);
                            // A failed load closes the panel with restoreLayers true.
                            dismiss(true);
                        }
                    } catch (Exception e) {
                        // Exceptions here, including from the UI updates, are logged and leave the
                        // panel as it is.
                        TrackerLog.logException("Ex in setPrivateRegionsPanelInternal.async2", e);
                    }
                }
            }.execute();
        } catch (Exception e) {
            TrackerLog.logException("Exception in setPrivateRegionsPanelInternal", e);
        }
    }

    @Override
    public void dismiss(boolean restoreLayers) {
        if (this.panelView != null) {

            // Called for its effect on TrackMapManager; the returned regions are not used.
            TrackMapManager.getInstance().takeRecordedTracks();

            container.removeView(this.panelView);
            panelView = null;
            if(listener != null) {
                // This panel never passes an edited item.
                listener.onPanelClosed(this,restoreLayers,null);
            }
        }
    }

    @Override
    public void show(List items, PanelListener listener, RegionSource regionSource) {
        this.listener = listener;
        // The items argument is not used; the regions shown come from getPrivateRegions.
        initializePanel(4000,regionSource);
    }
}
