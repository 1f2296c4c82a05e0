/*
 * A map panel that lets the user pick one day from the dates matching the visible tracks, then
 * reports that day's start and end to the panel listener. show() stores the listener and calls
 * showPanel, which waits up to four seconds for a map layer before inflating the panel and drawing
 * the tracks. The panel button calls pickDateRange, which takes the visible tracks and opens a
 * matching-dates dialog for the first one. A picked day becomes dateRange and closes the panel
 * through dismiss, while picking no day redraws the tracks. A non-null panelView marks the panel
 * as open.
 */
package com.telriria.realtimetracker2.ui.activity;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;

import com.telriria.realtimetracker2.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.config.AppConfig;
import dates.DateDialogs;
import app.fragment.MatchingDatesDialog;
import app.map.TrackMapManager;
import app.map2.RegionSource;
import app.map.config.MapBounds;
import app.tracking.notify.ToastHelper;
import tracking.PremiumFeature;
import app.util2.AlertDialogUtil;
import app.util2.TrackerLog;

public class WhenIHaveBeenTherePanel implements Panel {

    private Handler handler = new Handler();
    private MainActivity activity;
    private View panelView;
    private ViewGroup container;

    private PanelListener listener;

    /**
     * Tracks taken from the map when the button is pressed; the first one supplies the bounds for
     * the date search.
     */
    private List tripList;
    /**
     * Start and end of the picked day, or null when the selection was cleared; handed to the
     * listener on dismiss.
     */
    private Date[] dateRange;


    public WhenIHaveBeenTherePanel(MainActivity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
    }


    /**
     * Does nothing if the activity is finishing, the panel is already open or there is no
     * container, so repeated calls add at most one panel.
     */
    private void showPanel(final List tripList, final int wait, final RegionSource regionsource)
    {
        try {
            if(activity.isFinishing()) {
                return;
            }
            if (panelView != null) {
                return;
            }
            if (container == null) {
                return;
            }

            // retry every second until a map layer is available
            if (TrackMapManager.getInstance().findLatestLayer() == null) {
                // wait is the remaining budget in milliseconds. show() passes 4000, so retries run
                // with 3000, 2000, 1000 and 0, and the call with 0 shows the select-map-layer
                // dialog instead of retrying.
                if (wait > 0) {
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showPanel(tripList, wait - 1000, regionsource);
                            }
                        }, 1000);
                    }

                } else {
                    AlertDialogUtil.showInfoDialog(activity, activity.getString(R.string.msgSelectMapLayer), activity.getString(R.string.msgSelectMapLayerPollution, activity.getString(R.string.txtMapFind)), null);
                }
                return;
            }
            panelView = activity.getLayoutInflater().inflate(R.layout.when_i_have_been_there_panel, container, false);
            container.addView(panelView);

            final Button panelButton = (Button) panelView.findViewById(R.id.buttonWhenIHaveBeenThere);
            panelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    pickDateRange();
                }
            });
            if (AppConfig.hasPrivilege(PremiumFeature.AD_FREE)) {
                panelView.findViewById(R.id.proFeature).setVisibility(View.GONE);
            }
            // Hidden first, then faded from transparent to opaque over 700 ms; setFillAfter keeps
            // the end state.
            panelView.setVisibility(View.GONE);
            final Animation animation = new AlphaAnimation(0.0F, 1.0F);
            animation.setDuration(700L);
            animation.setFillAfter(true);
            animation.setInterpolator(new AccelerateInterpolator());
            panelView.startAnimation(animation);
            panelView.setVisibility(View.VISIBLE);

            // Draws the given tracks once the panel is up, using the region source passed to
            // show().
            TrackMapManager.getInstance().showTracks(true, tripList, regionsource);


        }
        catch (Exception e)
        {
            TrackerLog.logException("Exception in initializePanelInternal", e);
        }


    }

    /**
     * A range needs both dates. If either is null the range is cleared and the tracks are redrawn
     * with RegionSource.NONE while the panel stays open. A full range closes the panel, which
     * hands the range to the listener.
     */
    private void setDateRange(final Date dateFrom, final Date dateTo)
    {
        if (dateFrom != null && dateTo != null)
        {
            dateRange = new Date[] {dateFrom, dateTo};
        }
        else
        {
            dateRange = null;
        }
        if (dateRange == null) {
            TrackMapManager.getInstance().showTracks(true, tripList != null ? tripList : null, RegionSource.NONE);
        }
        else
        {
            dismiss(false);
        }
    }
    /**
     * Takes the visible tracks from the map. With none, a toast appears and the selection is
     * cleared; otherwise a matching-dates dialog opens.
     */
    private void pickDateRange() {
        tripList =
                TrackMapManager.getInstance().takeVisibleTracks();
        if (tripList == null || tripList.size() == 0) {
            ToastHelper.showToast(activity, R.string.no_trip_found);
            setDateRange(null, null);
            return;
        }
        if (tripList != null && tripList.size() > 0) {
            // Only the first track is used for the date search, cast to MapBounds.
            final MapBounds b = (MapBounds) tripList.get(0);
            DateDialogs.showMatchingDates(activity, b,
                    new MatchingDatesDialog.DateSelectionListener() {
                        public void onDateSelected(Date date) {
                            try {
                                if (activity.isFinishing()) {
                                    return;
                                }

                                Date dateFrom = null;
                                Date dateTo = null;

                                // whole day of the selected date
                                if (date != null) {
                                    Calendar tempCal = Calendar.getInstance();
                                    tempCal.setTime(date);
                                    tempCal.set(Calendar.HOUR_OF_DAY, 0);
                                    tempCal.set(Calendar.MINUTE, 0);
                                    tempCal.set(Calendar.SECOND, 0);
                                    tempCal.set(Calendar.MILLISECOND, 0);
                                    dateFrom = tempCal.getTime();
                                    // For example, a pick at 14:30 gives 00:00:00.000 that day as
                                    // the start; adding one day and subtracting 1 ms gives
                                    // 23:59:59.999 as the end.
                                    tempCal.add(Calendar.DAY_OF_MONTH, 1);
                                    tempCal.add(Calendar.MILLISECOND, -1);
                                    dateTo = tempCal.getTime();
                                }

                                setDateRange(dateFrom, dateTo);

                            } catch (Exception e) {
                                TrackerLog.logException("Exception WhenIHaveBeenThere.onDialogFinished", e);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Acts only while the panel is open, so a second call does nothing. It calls takeVisibleTracks
     * and discards the result, removes the view, then reports dateRange to the listener.
     */
    @Override
    public void dismiss(final boolean animate) {
        if (panelView != null) {
            TrackMapManager.getInstance().takeVisibleTracks();
            container.removeView(panelView);
            panelView = null;
            if (listener != null) {
                listener.onPanelClosed(this, animate, dateRange);
            }
        }
    }

    /**
     * Replaces a null track list with an empty one and allows 4000 ms for a map layer to appear.
     */
    @Override
    public void show(final List tracks, final PanelListener listener, final RegionSource regionsource)
    {
        this.listener = listener;
        showPanel(tracks != null ? tracks : new ArrayList(), 4000, regionsource);
    }
}
