/*
 * Lists the viewers returned by NetworkService and lets the user remove one. loadViewers fetches
 * the list in an AsyncTask when the tracking service runs. removeViewer asks the server to kick
 * one viewer out and receives the updated list. Both results go through showViewers, which
 * attaches a UserProfile to each viewer, refills the adapter and switches between the list and the
 * empty text. Loading starts in onAfterCreate and runs again from the reload menu item and
 * swipe-to-refresh.
 */
package com.telriria.realtimetracker2.ui.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import adapter.ViewerAdapter;
import ads.AdOptions;
import app.api.model.ViewersResponse;
import app.config.AppConfig;
import app.map.TrackMapManager;
import app.tracking.notify.ToastHelper;
import app.util2.AlertDialogUtil;
import app.util2.TrackerLog;
import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.dto.UserProfile;
import com.telriria.trackingservice.service.NetworkService;
import com.telriria.trackingservice.service.TrackingService;

import java.util.ArrayList;
import java.util.List;

public class ViewerInfoActivity extends NavigationDrawerActivity  {

    private ListView viewersList;
    private TextView titleText;
    private ViewerAdapter adapter=null;
    private TextView emptyText = null;

    private void showViewers(List<ViewersResponse.Viewer> viewers){
        // Copied, so the lookup below walks a snapshot independent of later changes to
        // TrackMapManager's list.
        List<UserProfile> tracks = TrackMapManager.getInstance().getAllTracks();
        if(tracks != null){
            tracks = new ArrayList<>(tracks);
        }
        for(ViewersResponse.Viewer vi : viewers) {
            // A viewer with the own user id gets the current track; any other gets the first
            // profile with a matching id. Example: own id 3 and viewers with ids 7 and 3: the
            // first gets the loaded profile whose id is 7, if any, and the second gets
            // getCurrentTrack.
            if (AppConfig.getUserId() != vi.getUserId()) {
                if (tracks != null) {
                    for (UserProfile tr : tracks) {
                        // Without a matching profile, details keeps whatever value the viewer
                        // already had.
                        if (tr.id == vi.getUserId()) {
                            vi.details = tr;
                            break;
                        }
                    }
                }
            } else {
                vi.details = TrackMapManager.getInstance().getCurrentTrack();
            }
        }

        // Cleared and refilled, so the list shows exactly the given viewers.
        adapter.clear();
        for(ViewersResponse.Viewer vi : viewers) {
            adapter.add(vi);
        }

        titleText.setText(R.string.selected_viewers_description);

        // An empty list shows no_viewers_found instead of the list.
        if(viewers.size() > 0) {
            adapter.notifyDataSetChanged();
            emptyText.setVisibility(View.GONE);
            viewersList.setVisibility(View.VISIBLE);

        } else {
            emptyText.setText(R.string.no_viewers_found);
            emptyText.setVisibility(View.VISIBLE);
            viewersList.setVisibility(View.GONE);
        }
    }

    private void removeViewer(final ViewersResponse.Viewer viewer) {
        try {

            // A progress dialog shown for the request and dismissed in onPostExecute, where any
            // exception from dismiss is swallowed.
            final ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait));

            new AsyncTask<Void, Integer, ViewersResponse>() {

                @Override
                protected ViewersResponse doInBackground(Void... voids) {
                    // Returns the viewer list after removal, which onPostExecute shows directly
                    // without a second fetch.
                    return NetworkService.getInstance().kickoutViewer(viewer.getViewerId());
                }


                @Override
                protected void onPostExecute(ViewersResponse aVoid) {

                    if (progressDialog != null) {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {

                        }
                    }

                    // Not-ok responses show their own message resource and leave the list
                    // unchanged.
                    if (!aVoid.isOk()) {
                        int translationId = aVoid.getTranslationResource();

                        ToastHelper.showMessage(ViewerInfoActivity.this, translationId);
                    } else {
                        showViewers(aVoid.getViewers());
                    }
                }
            }.execute();
        } catch (Exception e) {
            TrackerLog.logException("Exception", e);
        }
    }

    private void loadViewers(){
        try {
            // Without the running tracking service no request is made and the refresh indicator is
            // not started; only a cannot_connect toast appears.
            if (!TrackingService.isRunning) {
                ToastHelper.showToast(this, R.string.cannot_connect);
                return;
            }

            final ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait));

            // Paired with hideRefresh at the start of onPostExecute, so both the dialog and the
            // refresh indicator end whatever the response.
            this.onRefreshStarted(getString(R.string.text_loading));

            new AsyncTask<Void, Integer, ViewersResponse>() {

                @Override
                protected ViewersResponse doInBackground(Void... voids) {
                    return NetworkService.getInstance().fetchViewerInfo();
                }


                @Override
                protected void onPostExecute(ViewersResponse aVoid) {
                    ViewerInfoActivity.this.hideRefresh();

                    if (progressDialog != null) {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {

                        }
                    }

                    if (!aVoid.isOk()) {
                        int translationId = aVoid.getTranslationResource();

                        ToastHelper.showMessage(ViewerInfoActivity.this, translationId);
                    } else {
                        showViewers(aVoid.getViewers());
                    }
                }
            }.execute();
        } catch (Exception e) {
            TrackerLog.logException("Exception", e);
        }
    }

    @Override
    public boolean buildOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_menu_viewerinfo_activity, menu);
        return true;
    }

    @Override
    protected boolean onExtraOptionsItemSelected(MenuItem item) {

        // Returns true only for the reload item; every other item returns false.
        if(item.getItemId() == R.id.action_reload_viewer_info) {
            loadViewers();
            return true;
        }

        return false;
    }


    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_viewerinfo);

        viewersList = (ListView) findViewById(R.id.list_view);
        emptyText = ((TextView) findViewById(R.id.no_items_text));
        adapter=new ViewerAdapter(this,new ArrayList<ViewersResponse.Viewer>(),new ViewerAdapter.RemoveListener() {
            @Override
            public void onRemove(final ViewersResponse.Viewer viewer) {
                // Removal needs YES in the confirmation dialog; any other answer does nothing.
                AlertDialogUtil.showConfirmationDialog(ViewerInfoActivity.this, ViewerInfoActivity.this.getString(R.string.button_kickout_viewer), ViewerInfoActivity.this.getString(R.string.confirmation_question_kickout_viewer), new AlertDialogUtil.ConfirmationCallback() {

                    @Override
                    public void onConfirmationResult(AlertDialogUtil.ConfirmationResult result) {
                        if (result == AlertDialogUtil.ConfirmationResult.YES) {
                            removeViewer(viewer);
                        }
                    }
                });
            }
        });
        viewersList.setAdapter(adapter);
		
		titleText = ((TextView)findViewById(R.id.viewerinfo_title));

        // Swipe-to-refresh reuses loadViewers, so it also shows the progress dialog.
        setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadViewers();
            }
        });

        registerForContextMenu(viewersList);
		
        // Loads once at creation, after the adapter and title view exist, since showViewers writes
        // to both.
        loadViewers();
    }
    @Override
    protected boolean isExtraAdEnabled() {
        return false;
    }

    @Override
    protected AdOptions.MenuSection getAdType() {
        return AdOptions.VIEWER_INFO;
    }

}
