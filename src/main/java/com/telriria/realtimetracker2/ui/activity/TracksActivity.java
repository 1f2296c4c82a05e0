/*
 * Lists the tracks known to TrackMapManager and lets the user add, delete and configure them.
 * onAfterCreate builds the adapter and fills it through reloadTracks. When the launching intent
 * carries a start and an end date, it then opens the report dialog for that span unless an equal
 * track is already listed. New tracks come back through the ReportFragment listener and are
 * appended to the adapter; deletions go to TrackMapManager and reload the whole list.
 * updateEmptyState switches between the list with its footers and the empty view.
 */
package com.telriria.realtimetracker2.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import adapter.TrackAdapter;
import ads.AdOptions;
import app.fragment.ReportFragment;
import app.map.TrackMapManager;
import app.tracking.notify.ToastHelper;
import app.util2.TrackerLog;
import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.dto.UserEntry;
import com.telriria.trackingservice.service.TrackingService;
import tracking.PremiumFeature;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TracksActivity extends TrackLoadingBaseActivity  {

    private ListView tracksList;
    private View emptyView, footerLeft, footerRight;
    private TextView emptyText = null;
    private TrackAdapter adapter = null;
    ProgressDialog progressDialog = null;

    private Handler handler = new Handler();

    @Override
    public boolean buildOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_menu_tracks_activity, menu);
        return true;
    }

    @Override
    public boolean onExtraOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_open_config:
                openTrackConfig();
                break;
            case R.id.action_open_filter:
                PrivilegeScheduleActivity.launch(this, PremiumFeature.TRACK_LOADING,true, null);
                break;
            case R.id.action_open_restore:
                // The restore search is not run here: the activity finishes with RESULT_OK and a
                // "cmd" extra naming it, and the caller acts on that.
                Intent activityResult = new Intent();
                activityResult.putExtra("cmd", "whenIHaveBeenThereSearch");
                setResult(RESULT_OK, activityResult);
                finish();
                break;
            case R.id.action_add_track_dates:
                // Null dates open the report dialog without preset dates, marked as manually
                // loaded.
                showTrackDialog(null, null, true);
                break;
        }

        return false;
    }

    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_tracks);

        tracksList = (ListView) findViewById(R.id.list_view);
        emptyText = ((TextView) findViewById(R.id.no_items_text));
        emptyView = findViewById(R.id.empty_view);
        footerLeft = findViewById(R.id.footer_left);
        footerRight = findViewById(R.id.footer_right);


        // Starts empty; reloadTracks fills it from TrackMapManager below.
        adapter=new TrackAdapter(this,new ArrayList<UserEntry>(),new TrackAdapter.DeleteListener() {
            @Override
            public void onDelete(UserEntry track) {
                deleteTrack(track);
            }
        });


        tracksList.setAdapter(adapter);

        String firstLine = getString(R.string.menu_show_track_history, getString(R.string.menu_tracks));
        String secondLine = getString(R.string.filter_track_restore);
        String thirdLine = getString(R.string.find_restore_track2, getString(R.string.menu_restore_track));

        // The three hint strings are joined into one text with a blank line between each.
        String infoText = firstLine + "\n\n" + secondLine + "\n\n" + thirdLine ;

        ((TextView)findViewById(R.id.no_tracks_text6)).setText( infoText);

        registerForContextMenu(this.tracksList);

        this.setFabAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTrackDialog(null,null,true);
            }
        },getString(R.string.track_options_choose_duration));


        showFeatureWithMessage(PremiumFeature.TRACK_LOADING, R.string.text_history_list_limited);
        // Must run before the intent check, because addTrackIfAbsent looks for duplicates among
        // the adapter's items.
        reloadTracks();

        // Both dates are required, so the 0 defaults are never used; FIT_MAP_TO_BOUNDS defaults to
        // true when absent.
        if (getIntent() != null && getIntent().hasExtra("START_DATE") && getIntent().hasExtra("END_DATE")) {
            addTrackIfAbsent(new Date(getIntent().getLongExtra("START_DATE", 0)), new Date(getIntent().getLongExtra("END_DATE", 0)),getIntent().getBooleanExtra("FIT_MAP_TO_BOUNDS", true));
        }

    }

    @Override
    protected boolean isExtraAdEnabled() {
        return false;
    }

    @Override
    protected AdOptions.MenuSection getAdType() {
        return AdOptions.TRACKS;
    }

    private void deleteTrack(UserEntry track) {
        try {
            // The track is passed to setTrackConfig and the list is then rebuilt from getTrackList
            // rather than removing the row locally.
            TrackMapManager.getInstance().setTrackConfig(track);
            reloadTracks();
        } catch (Exception e) {
            TrackerLog.logException("Exception", e);
        }
    }

    private void openTrackConfig() {
        // Configuration needs the tracking service; otherwise only a cannot_connect toast appears.
        if (TrackingService.isRunning) {
            startActivity(new Intent(TracksActivity.this, TrackConfigActivity.class));
        } else {
            ToastHelper.showToast(TracksActivity.this, R.string.cannot_connect);
        }
    }

    private void showTrackDialog(Date hideDefaultStartDate, Date hideDefaultEndDate, boolean isManuallyLoadedTrack) {
        final ReportFragment report = ReportFragment.newInstance(hideDefaultStartDate, hideDefaultEndDate, isManuallyLoadedTrack);
        report.setLoadListener(new ReportFragment.OnReportLoadedListener() {
            @Override
            public void onReportLoaded(UserEntry track) {
                try {
                    // The fragment may report after the activity started finishing; the result is
                    // then dropped.
                    if (isFinishing()) {
                        return;
                    }
                     report.dismiss();

                     // A null track closes the dialog without changing the list.
                     if (track != null && adapter != null) {
                         adapter.add(track);
                         updateEmptyState(true);
                     }
                } catch (Exception e) {
                    TrackerLog.logException("Exception onDialogFinished", e);
                }
            }
        });
        report.show(getSupportFragmentManager(), "dialog");
    }


    private void addTrackIfAbsent(Date startDate, Date endDate,boolean fitMapToBounds) {
        boolean contains = false;

        // Linear scan where a match needs both firstSeen and lastSeen equal. Example: with a
        // listed 10:00–12:00 track, intent dates 10:00–12:00 open nothing, while 10:00–13:00 opens
        // the dialog preset with those dates.
        for (int i = 0; i < adapter.getCount(); i++) {
            UserEntry ue = adapter.getItem(i);
            if(startDate.equals(ue.getFirstSeen() ) && endDate.equals(ue.getLastSeen())){
                contains = true;
            }
        }

        if (!contains) {
            showTrackDialog(startDate, endDate,fitMapToBounds);
        }
    }

    /**
     * reload all tracks
     */
    private void reloadTracks() {
        try {
            List<UserEntry> trackList = TrackMapManager.getInstance().getTrackList();
            // Cleared first so a reload never duplicates rows; a null list leaves the adapter
            // empty and shows the empty state.
            adapter.clear();

            if (trackList != null) {
                for(UserEntry u : trackList) {
                    adapter.add(u);
                }
            }
            updateEmptyState(trackList != null && trackList.size() > 0);
        } catch (Exception e) {
            TrackerLog.logException("Exception", e);
        }
    }


    private void updateEmptyState(boolean gotTracks) {
        // Notified in both branches, so the list reflects the latest adds or clears before the
        // visibility switch.
        adapter.notifyDataSetChanged();

        // Switches five views together: the list and both footers against the empty text and empty
        // view.
        if (gotTracks) {
            emptyText.setVisibility(View.GONE);
            tracksList.setVisibility(View.VISIBLE);
            footerLeft.setVisibility(View.VISIBLE);
            footerRight.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            emptyText.setText(R.string.no_tracks_found);
            emptyText.setVisibility(View.VISIBLE);
            tracksList.setVisibility(View.GONE);
            footerLeft.setVisibility(View.GONE);
            footerRight.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

}
