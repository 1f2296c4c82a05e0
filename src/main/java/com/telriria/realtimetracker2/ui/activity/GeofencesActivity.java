/*
 * Lists the user's geofences from the network service and lets them be added, opened, deleted and
 * reloaded. Opening one hands it to GeofenceDetailsActivity through that class's static geofence
 * field, and only while the tracking service runs. When the details screen returns the
 * setgeofenceregion command, the geofence is kept in the static pendingGeofence and this activity
 * finishes with the same command. The next time this activity is created, it reopens that
 * geofence. Each load and each successful delete rebuilds the adapter from a full server fetch.
 */
package com.telriria.realtimetracker2.ui.activity;

import app.api.model.GeneralResponse;
import app.util2.AlertDialogUtil;
import app.util2.TrackerLog;
import ads.AdOptions;
import adapter.GeofenceListAdapter;
import app.tracking.notify.ToastHelper;
import tracking.PremiumFeature;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.dto.Geofence;
import com.telriria.trackingservice.result.GetGeoFenceFullConfigResult;
import com.telriria.trackingservice.service.NetworkService;
import com.telriria.trackingservice.service.TrackingService;

import java.util.ArrayList;

public class GeofencesActivity extends NavigationDrawerActivity {

  private GeofenceListAdapter adapter = null;
  private TextView emptyText = null;
  private ListView listView;
  private Handler handler = new Handler();

  @Override
  protected AdOptions.MenuSection getAdType() {
    return AdOptions.GEOFENCES;
  }

  @Override
  protected boolean shouldFinishEarly() {
    return true;
  }

  @Override
  protected void onAfterCreate(Bundle savedInstanceState) {
    setContentView(R.layout.geofences);
    listView = (ListView) findViewById(R.id.listView);
    emptyText=(TextView) findViewById(R.id.layoutEmptyFriends);
    adapter = new GeofenceListAdapter(this, new ArrayList<Geofence>(), new GeofenceListAdapter.GeofenceSelectListener() {
      @Override
      public void onGeofenceSelected(Geofence geofence) {
        openGeofence(geofence);
      }
    },new GeofenceListAdapter.GeofenceDeleteListener() {
		
		@Override
		public void onGeofenceDelete(Geofence geofence) {
			deleteGeofence(geofence,true);
			
		}
	});
    listView.setAdapter(adapter);
    registerForContextMenu(listView);

    setFabAction(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        addGeofence();

      }
    }, getString(R.string.button_add_geofence));

    setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

      @Override
      public void onRefresh() {
        loadGeofences();


      }
    });
    showFeature(PremiumFeature.GEO_FENCE);
    // A kept geofence is reopened at once. The list is loaded here only when the service is not
    // running, because otherwise the details screen opens and its result triggers loadGeofences
    // through onActivityResult.
    if (pendingGeofence != null) {
      openGeofence(pendingGeofence);
      pendingGeofence = null;
      if (!TrackingService.isRunning) {
        loadGeofences();
      }
    } else {
      loadGeofences();
    }
  }

  /**
   * Requires a running tracking service; the geofence is passed through a static field, not the
   * intent.
   */
  private void openGeofence(Geofence geofence) {
	  if (TrackingService.isRunning) {
    GeofenceDetailsActivity.geofence = geofence;
    startActivityForResult(new Intent(this, GeofenceDetailsActivity.class), 0);
	  } else {
		    ToastHelper.showToast(GeofencesActivity.this, R.string.msg_service_must_be_running);
	  }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Any result without the setgeofenceregion command reloads the list, including a closed
    // details screen that returned no data.
    if (data != null && data.hasExtra("cmd") && data.getStringExtra("cmd").equals("setgeofenceregion")) {
      GeofencesActivity.pendingGeofence = GeofenceDetailsActivity.geofence;
      returnGeofenceResult();
    } else {
      loadGeofences();
    }
  }


  /**
   * New geofences are created by opening the details screen with an empty Geofence.
   */
  private void addGeofence() {
    Geofence newGeofence=new Geofence();
    openGeofence(newGeofence);
  }

  private void loadGeofences() {

    // Both the progress dialog and the swipe refresh indicator are shown, and onPostExecute clears
    // both.
    final Dialog dlg = ProgressDialog.show(this, "", getString(R.string.msg_checking_auth));
    onRefreshStarted(getString(R.string.msg_loading_friends));
    AsyncTask<Void, Void, GetGeoFenceFullConfigResult> task = new AsyncTask<Void, Void, GetGeoFenceFullConfigResult>() {

      @Override
      protected GetGeoFenceFullConfigResult doInBackground(Void... params) {
        return NetworkService.getInstance().getGeoFenceFullConfig();
      }

      @Override
      protected void onPostExecute(GetGeoFenceFullConfigResult geoFenceListResult) {
    	hideRefresh();
        if (dlg != null) try {
          dlg.dismiss();
        } catch (Exception e) {
        }
        // On failure the server's translated message is shown and the current list is left
        // unchanged.
        if (!geoFenceListResult.isOk()) {
        	int msgId=geoFenceListResult.getTranslationResource();
            ToastHelper.showToast(GeofencesActivity.this, msgId);
        } else {
          // Time zone ids are stored statically for the details screen before the list is rebuilt.
          GeofenceDetailsActivity.timeZoneIds=geoFenceListResult.getAll_timezones();
          adapter.clear();
          // A null geofence list counts as empty and leads to the no-geofences message.
          if (geoFenceListResult.getGeoFenceData() != null) {
            for (Geofence gfence : geoFenceListResult.getGeoFenceData()) {
              adapter.add(gfence);
            }
          } 
          updateEmptyState(adapter.getCount()>0);
        }
      }
    };
    task.execute();

  }

  /**
   * Notifies the adapter, then shows either the list or the empty message, never both.
   */
  private void updateEmptyState(boolean hasItems) {
    adapter.notifyDataSetChanged();
    if (hasItems==false) {
      emptyText.setText(R.string.msg_no_geofences_found);
      emptyText.setVisibility(View.VISIBLE);
      listView.setVisibility(View.GONE);
    } else {
      emptyText.setVisibility(View.GONE);
      listView.setVisibility(View.VISIBLE);
    }
  }
  /**
   * Shared by delete requests, so a delete started while another is running reuses the open
   * dialog. It is cleared after dismissal so the next delete creates a new one.
   */
  ProgressDialog progressDialog=null;
  /**
   * Works in two steps. With showConfirmation it only asks; a Yes while the activity is not
   * finishing calls it again without confirmation, which sends the delete by id. Success reloads
   * the whole list, failure shows the server message, and exceptions while starting are logged
   * rather than thrown.
   */
  private void deleteGeofence(final Geofence geofence, boolean showConfirmation) {
    try {

      if (showConfirmation) {
        AlertDialogUtil.showConfirmationDialog(this, getString(R.string.msg_delete_geofence), getString(R.string.msg_really_delete),
                new AlertDialogUtil.ConfirmationCallback() {
                  @Override
                  public void onConfirmationResult(AlertDialogUtil.ConfirmationResult result) {
                    if (GeofencesActivity.this.isFinishing() == false && result == AlertDialogUtil.ConfirmationResult.YES) {
                      deleteGeofence(geofence, false);
                    }
                  }
                });

      } else {
        if (progressDialog == null)
          progressDialog = ProgressDialog.show(this, "", getString(R.string.msg_checking_auth));
        AsyncTask<Void, Void, GeneralResponse> task = new AsyncTask<Void, Void, GeneralResponse>() {

          @Override
          protected GeneralResponse doInBackground(Void... params) {
            return NetworkService.getInstance().deleteGeoFence(geofence.getId());
          }

          @Override
          protected void onPostExecute(GeneralResponse result) {
            if (progressDialog != null) try {
              progressDialog.dismiss();
            } catch (Exception e) {
            }
            progressDialog = null;
            if (!result.isOk()) {
              int msgId = result.getTranslationResource();
              ToastHelper.showInfo(GeofencesActivity.this, msgId);
            } else {
              loadGeofences();
            }
          }
        };
        task.execute();
      }
    } catch (Exception ex) {
      TrackerLog.logException("Exception", ex);
    }
  }

  /**
   * Passes the setgeofenceregion command on to the caller and closes this screen.
   */
  private void returnGeofenceResult() {
    Intent data = new Intent();
    data.putExtra("cmd", "setgeofenceregion");
    setResult(Activity.RESULT_OK, data);
    finish();
  }

  /**
   * Geofence kept across activity instances, from a setgeofenceregion result until the next
   * onAfterCreate, which reopens and clears it.
   */
  public static Geofence pendingGeofence = null;

  @Override
  public boolean buildOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.geofences, menu);
    return true;
  }


  @Override
  public boolean onExtraOptionsItemSelected(android.view.MenuItem item) {
    // Two items open the premium screen for different features: more places uses GENERIC_CREDITS
    // and activation uses GEO_FENCE. Unhandled ids return false.
    switch (item.getItemId()) {
      case R.id.menu_reload:
        loadGeofences();
        return true;
      case R.id.menu_getMorePlaces:
        PrivilegeScheduleActivity.launch(this, PremiumFeature.GENERIC_CREDITS, true, null);
        return true;
      case R.id.menu_activateGeofence:
        PrivilegeScheduleActivity.launch(this, PremiumFeature.GEO_FENCE, true, null);
        return true;
      case R.id.menu_addGeofence:
        addGeofence();
        return true;
    }
    return false;
  }

}
