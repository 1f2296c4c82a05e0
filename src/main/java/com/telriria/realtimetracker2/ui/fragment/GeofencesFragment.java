/*
 * Lists geofences with loading, empty, error and list states and sends delete and open actions to
 * background work. c0 wires the toolbar, adapter, swipe refresh and fab, shows a premium banner
 * unless the GEO_FENCE privilege is held, and observes the view model's geofences live data. If
 * the view model holds a pendingGeofence, c0 opens it and clears it instead of loading the list.
 * Otherwise loadGeofences shows the loading state when the list is empty and starts a
 * LoadReceiversTask.
 */
package com.telriria.realtimetracker2.ui.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.b;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.telriria.realtimetracker2.R;
import com.telriria.realtimetracker2.ui.widget.InfoBannerView;
import com.telriria.realtimetracker2.ui.widget.SwipeRefreshLayout;
import com.telriria.trackingservice.dto.Geofence;

import java.util.ArrayList;

import unnamed.bf1;
import unnamed.PremiumAction;
import unnamed.GeofenceObserver;
import unnamed.fc0;
import unnamed.GeofenceAdapter;
import unnamed.fm;
import unnamed.GeofenceLiveData;
import unnamed.ItemClickListener;
import unnamed.AppSettings;
import unnamed.GeofencesClickListener;
import unnamed.ThemeUtils;
import unnamed.EmbedType;
import unnamed.GeofencesListener;
import unnamed.SendMessageTask;
import unnamed.GeofencesViewModelLambda;
import unnamed.LoadReceiversTask;
import unnamed.SendMessageAsyncTask;
import unnamed.ViewUtils;
import unnamed.ObserverAdapter;
import unnamed.t3;
import unnamed.TrackerViewModel;
import unnamed.DeleteConfirmListener;
import unnamed.CoroutineLauncher;

public final class GeofencesFragment extends b {
   public final t3 viewModel;
   public View errorState;
   public ExtendedFloatingActionButton fab;
   public InfoBannerView infoBanner;
   public View emptyState;
   public ListView listView;
   /**
    * Kept across deletions: removeGeofence creates it only when this field is null.
    */
   public ProgressDialog progressDialog;
   public GeofenceAdapter adapter;
   public View loadingState;
   public SwipeRefreshLayout swipeRefresh;

   public GeofencesFragment() {
      super();
      fm modelClass = bf1.a(TrackerViewModel.class);
      GeofencesViewModelLambda storeProducer = new GeofencesViewModelLambda(this, 0);
      GeofencesViewModelLambda extrasProducer = new GeofencesViewModelLambda(this, 1);
      GeofencesViewModelLambda factoryProducer = new GeofencesViewModelLambda(this, 2);
      this.viewModel = new t3(modelClass, storeProducer, factoryProducer, extrasProducer);
   }

   @Override
   public final View P(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Passing false for attachToRoot leaves adding the view to the container to the caller.
      View v = inflater.inflate(R.layout.fragment_geofences, container, false);
      return v;
   }

   @Override
   public final void c0(View view, Bundle savedInstanceState) {
      ViewUtils.applyInsets(view, true);
      Toolbar toolbar = (MaterialToolbar) view.findViewById(R.id.toolbar);
      toolbar.setNavigationOnClickListener(new GeofencesClickListener(this, 0));
      toolbar.m(R.menu.geofences_menu);
      toolbar.setOnMenuItemClickListener(new GeofencesListener(this));
      View found = view.findViewById(R.id.listview);
      this.listView = (ListView) found;
      found = view.findViewById(R.id.swiperefresh);
      this.swipeRefresh = (SwipeRefreshLayout) found;
      found = view.findViewById(R.id.infoBanner);
      this.infoBanner = (InfoBannerView) found;
      found = view.findViewById(R.id.fab_standard);
      this.fab = (ExtendedFloatingActionButton) found;
      found = view.findViewById(R.id.loadingState);
      this.loadingState = found;
      found = view.findViewById(R.id.emptyState);
      this.emptyState = found;
      found = view.findViewById(R.id.errorState);
      this.errorState = found;
      View stateView = this.emptyState;
      ((ImageView) stateView.findViewById(R.id.emptyStateIcon)).setImageResource(R.drawable.ic_nav_geofences);
      stateView = this.emptyState;
      ((TextView) stateView.findViewById(R.id.emptyStateHeading)).setText(R.string.empty_geofences_heading);
      stateView = this.emptyState;
      ((TextView) stateView.findViewById(R.id.emptyStateSubtitle)).setText(R.string.empty_geofences_subtitle);
      stateView = this.errorState;
      ((TextView) stateView.findViewById(R.id.errorStateHeading)).setText(R.string.error_network_heading);
      stateView = this.errorState;
      ((TextView) stateView.findViewById(R.id.errorStateSubtitle)).setText(R.string.error_network_subtitle);
      stateView = this.errorState;
      ((MaterialButton) stateView.findViewById(R.id.errorStateAction)).setOnClickListener(new GeofencesClickListener(this, 1));

      this.swipeRefresh.setColorSchemeColors(ThemeUtils.resolveColor(this.j0().getContext(), R.attr.primary_color, 0));
      Context context = this.i0();
      ArrayList rows = new ArrayList();
      GeofencesListener itemListener = new GeofencesListener(this);
      // Item clicks and row actions get two separate listener instances, both bound to this
      // fragment.
      GeofencesListener actionListener = new GeofencesListener(this);
      GeofenceAdapter geofenceAdapter = new GeofenceAdapter(context, R.layout.geofence_row, rows);
      geofenceAdapter.itemListener = itemListener;
      geofenceAdapter.actionListener = actionListener;
      geofenceAdapter.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
      this.adapter = geofenceAdapter;
      this.listView.setAdapter(geofenceAdapter);
      this.listView.setOnItemClickListener(new ItemClickListener(2, this));
      this.listView.setOnCreateContextMenuListener(this);
      this.fab.setOnClickListener(new GeofencesClickListener(this, 2));
      this.swipeRefresh.setOnRefreshListener(new GeofencesListener(this));
      EmbedType privilege = EmbedType.GEO_FENCE;
      // Holding GEO_FENCE hides the banner; without it the banner shows a purchase prompt naming
      // the geo fence privilege, with PremiumAction tagged 17 as its action.
      if (AppSettings.privileges.contains(privilege)) {
         this.infoBanner.hide();
      } else {
         String message = this.B(new Object[]{this.A(R.string.label_privilege_geo_fence)}, R.string.ask_click_purchase_for_using_privilege);
         this.infoBanner.showPremium(message, new PremiumAction(17, this));
      }

      GeofenceLiveData geofences = this.getViewModel().geofences;
      fc0 owner = this.D();
      GeofenceObserver observer = new GeofenceObserver(4, this);
      // Geofence updates reach GeofenceObserver tagged 4 through an ObserverAdapter, registered
      // against the owner obtained above.
      geofences.observe(owner, new ObserverAdapter(observer, 2));
      // A pending geofence is opened, then cleared so a later view creation does not reopen it;
      // the return skips loadGeofences on this pass.
      if (this.getViewModel().pendingGeofence != null) {
         Geofence pending = this.getViewModel().pendingGeofence;
         this.openGeofence(pending);
         this.getViewModel().pendingGeofence = null;
         return;
      }

      this.loadGeofences();
   }

   public final TrackerViewModel getViewModel() {
      return (TrackerViewModel) this.viewModel.getValue();
   }

   /**
    * The loading state replaces the list only when the adapter is missing or empty; otherwise
    * current rows stay visible while LoadReceiversTask tagged 2 runs.
    */
   public final void loadGeofences() {
      GeofenceAdapter currentAdapter = this.adapter;
      if (currentAdapter == null || currentAdapter.isEmpty()) {
         View stateView = this.loadingState;
         stateView.setVisibility(0);
         stateView = this.emptyState;
         stateView.setVisibility(8);
         stateView = this.errorState;
         stateView.setVisibility(8);
         stateView = this.listView;
         // Here the list view itself is hidden, where FriendsFragment hides a separate content
         // layout.
         stateView.setVisibility(8);
      }

      (new LoadReceiversTask(2, this)).execute(new Void[0]);
   }

   /**
    * Nothing happens when v() returns null. With confirm set, a confirmation dialog is shown whose
    * DeleteConfirmListener carries the fence; without it, deletion starts at once with a
    * SendMessageAsyncTask tagged 1.
    */
   public final void removeGeofence(Geofence fence, boolean confirm) {
      Context ctx = this.v();
      if (ctx != null) {
         if (confirm) {
            ThemeUtils.showConfirmDialog(this.h0(), this.A(R.string.title_confirm), this.A(R.string.ask_delete_entry), new DeleteConfirmListener(this, 4, fence));
         } else {
            if (this.progressDialog == null) {
               this.progressDialog = ProgressDialog.show(ctx, "", this.A(R.string.progressbar_please_wait));
            }

            (new SendMessageAsyncTask(fence, this, 1)).execute(new Void[0]);
         }

      }
   }

   /**
    * The fence is handed to SendMessageTask tagged 17, started through CoroutineLauncher with null
    * as its second argument.
    */
   public final void openGeofence(Geofence fence) {
      CoroutineLauncher.launch(this.h0(), null, new SendMessageTask(this, 17, fence));
   }
}
