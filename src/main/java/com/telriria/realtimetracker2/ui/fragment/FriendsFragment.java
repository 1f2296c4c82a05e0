/*
 * Shows the user's friends as a list with loading, empty, error and content states, and turns row
 * actions into background requests with a wait dialog. After the view is inflated, c0 wires the
 * toolbar, adapter, swipe refresh and fab to listeners holding this fragment, then calls
 * loadFriends. loadFriends seeds the friend rows from cached receivers when none are loaded yet
 * and then starts a LoadReceiversTask, while refreshRows copies the friends list into the adapter
 * and attaches the matching ReceiverInfo to each row. trackerListener is added to the repository's
 * TrackerHub in Y and removed in W, so hub events reach this fragment only between those calls.
 */
package com.telriria.realtimetracker2.ui.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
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
import com.telriria.realtimetracker2.ui.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collection;

import unnamed.FriendRequestTask;
import unnamed.ChatLoader;
import unnamed.FriendsViewModelLambda;
import unnamed.bf1;
import unnamed.FriendVisibilityTask;
import unnamed.ToastHelper;
import unnamed.UserRepository;
import unnamed.FriendsAdapter;
import unnamed.fm;
import unnamed.ItemClickListener;
import unnamed.AppSettings;
import unnamed.ThemeUtils;
import unnamed.ListConstants;
import unnamed.LoadReceiversTask;
import unnamed.ViewUtils;
import unnamed.FriendRow;
import unnamed.ReceiverInfo;
import unnamed.TrackerHub;
import unnamed.t3;
import unnamed.TrackerViewModel;
import unnamed.FriendsClickListener;
import unnamed.FriendsListener;
import unnamed.ReceiverActionTask;
import unnamed.TrackerListener;
import unnamed.UrlBuilder;

public final class FriendsFragment extends b {
   public FriendsAdapter adapter;
   /**
    * Y adds and W removes this same instance, so it must stay one object for the remove to find it
    * in the hub's listener list.
    */
   public final TrackerListener trackerListener;
   public View errorState;
   public View emptyState;
   public ListView listView;
   public final t3 viewModel;
   /**
    * Holds FriendRow objects and is the source refreshRows copies into the adapter; it starts
    * empty so the first loadFriends call seeds it from the cache.
    */
   public ArrayList friends;
   public View loadingState;
   public ExtendedFloatingActionButton fab;
   public View contentLayout;
   public SwipeRefreshLayout swipeRefresh;
   public TextView videoLink;

   public FriendsFragment() {
      super();
      fm modelClass = bf1.a(TrackerViewModel.class);
      FriendsViewModelLambda storeProducer = new FriendsViewModelLambda(this, 0);
      FriendsViewModelLambda extrasProducer = new FriendsViewModelLambda(this, 1);
      FriendsViewModelLambda factoryProducer = new FriendsViewModelLambda(this, 2);
      // handleFriendAction reads this through getValue and casts the result to TrackerViewModel.
      this.viewModel = new t3(modelClass, storeProducer, factoryProducer, extrasProducer);
      this.trackerListener = new TrackerListener(0, this);
      this.friends = new ArrayList();
   }

   @Override
   public final View P(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Passing false for attachToRoot leaves adding the view to the container to the caller.
      View v = inflater.inflate(R.layout.fragment_friends, container, false);
      return v;
   }

   @Override
   public final void W() {
      O = true;
      TrackerHub hub = (TrackerHub) UserRepository.instance.hub;
      // Once removed, hub events no longer reach this fragment until Y adds the listener again.
      hub.listeners.remove(this.trackerListener);
   }

   @Override
   public final void Y() {
      O = true;
      TrackerHub hub = (TrackerHub) UserRepository.instance.hub;
      hub.listeners.add(this.trackerListener);
   }

   @Override
   public final void c0(View view, Bundle savedInstanceState) {
      ViewUtils.applyInsets(view, true);
      Toolbar toolbar = (MaterialToolbar) view.findViewById(R.id.toolbar);
      toolbar.setNavigationOnClickListener(new FriendsClickListener(this, 0));
      toolbar.m(R.menu.friend_menu);
      MenuItem videoMenuItem = toolbar.getMenu().findItem(R.id.miVideoTutorial);
      // The video tutorial item is hidden when no addfriend setting exists; the null check guards
      // a menu without that item.
      if (AppSettings.get("addfriend") == null && videoMenuItem != null) {
         videoMenuItem.setVisible(false);
      }

      toolbar.setOnMenuItemClickListener(new FriendsListener(this));
      View found = view.findViewById(R.id.listview);
      this.listView = (ListView) found;
      found = view.findViewById(R.id.swiperefresh);
      this.swipeRefresh = (SwipeRefreshLayout) found;
      found = view.findViewById(R.id.tvVideoPreviewLink);
      this.videoLink = (TextView) found;
      found = view.findViewById(R.id.fab_standard);
      this.fab = (ExtendedFloatingActionButton) found;
      found = view.findViewById(R.id.contentLayout);
      this.contentLayout = found;
      found = view.findViewById(R.id.loadingState);
      this.loadingState = found;
      found = view.findViewById(R.id.emptyState);
      this.emptyState = found;
      found = view.findViewById(R.id.errorState);
      this.errorState = found;
      View stateView = this.emptyState;
      ((ImageView) stateView.findViewById(R.id.emptyStateIcon)).setImageResource(R.drawable.ic_nav_friends);
      stateView = this.emptyState;
      ((TextView) stateView.findViewById(R.id.emptyStateHeading)).setText(R.string.empty_friends_heading);
      stateView = this.emptyState;
      ((TextView) stateView.findViewById(R.id.emptyStateSubtitle)).setText(R.string.empty_friends_subtitle);
      stateView = this.errorState;
      ((TextView) stateView.findViewById(R.id.errorStateHeading)).setText(R.string.error_network_heading);
      stateView = this.errorState;
      ((TextView) stateView.findViewById(R.id.errorStateSubtitle)).setText(R.string.error_network_subtitle);
      stateView = this.errorState;
      ((MaterialButton) stateView.findViewById(R.id.errorStateAction)).setOnClickListener(new FriendsClickListener(this, 1));

      // Refresh spinner colours come from the theme's primary_color attribute, with 0 as the
      // fallback.
      this.swipeRefresh.setColorSchemeColors(ThemeUtils.resolveColor(this.j0().getContext(), R.attr.primary_color, 0));
      Context context = this.i0();
      ArrayList rows = new ArrayList();
      FriendsListener rowListener = new FriendsListener(this);
      FriendsAdapter friendsAdapter = new FriendsAdapter(context, R.layout.listview_row_friends, rows);
      // The adapter's rows, layout, inflater, listener and context are assigned directly; rows is
      // the same list given to the constructor.
      friendsAdapter.rows = rows;
      friendsAdapter.rowLayout = R.layout.listview_row_friends;
      friendsAdapter.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
      friendsAdapter.listener = rowListener;
      friendsAdapter.context = context;
      this.adapter = friendsAdapter;
      this.listView.setAdapter(friendsAdapter);
      this.listView.setOnCreateContextMenuListener(this);
      this.listView.setOnItemClickListener(new ItemClickListener(1, this));
      this.fab.setOnClickListener(new FriendsClickListener(this, 2));
      this.swipeRefresh.setOnRefreshListener(new FriendsListener(this));
      // The help link appears only when an addfirstfriend setting exists; Html.fromHtml turns the
      // string's markup into styled text before it is shown.
      if (AppSettings.get("addfirstfriend") != null) {
         this.videoLink.setText(Html.fromHtml(this.z().getText(R.string.label_video_help_link).toString()));
         this.videoLink.setOnClickListener(new FriendsClickListener(this, 3));
      }

      // false keeps any rows already loaded and only falls back to the loading state when nothing
      // can be shown.
      this.loadFriends(false);
   }

   /**
    * Does nothing unless a login is set. Each receiver is attached to every row with the same id,
    * so with receivers 5 and 7 and rows 5 and 9, row 5 gets receiver 5 and row 9 keeps its old
    * receiver.
    */
   public final void refreshRows() {
      Iterable receivers = UserRepository.instance.getReceivers();
      if (AppSettings.login != null) {
         if (receivers != null) {
            for (Object element : receivers) {
               ReceiverInfo rcv = (ReceiverInfo) element;

               for (Object item : this.friends) {
                  FriendRow row = (FriendRow) item;
                  if (rcv.id == row.id) {
                     row.receiver = rcv;
                  }
               }
            }
         }

         FriendsAdapter currentAdapter = this.adapter;
         if (currentAdapter != null) {
            // Clearing first keeps the re-adds below from duplicating rows already shown.
            currentAdapter.clear();
         }

         for (Object item : this.friends) {
            FriendRow row = (FriendRow) item;
            currentAdapter = this.adapter;
            if (currentAdapter != null) {
               currentAdapter.add(row);
            }
         }

         currentAdapter = this.adapter;
         if (currentAdapter != null) {
            // One notification after all adds redraws the list once rather than per row.
            currentAdapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * With false, an empty friends list is first seeded from cached receivers, then the content or
    * loading state is shown; with true the views are left as they are. Either way a
    * LoadReceiversTask tagged 1 is started at the end.
    */
   public final void loadFriends(boolean forceRefreshFromServer) {
      if (!forceRefreshFromServer) {
         if (this.friends.isEmpty()) {
            String login = AppSettings.login;
            Collection initialRows;
            // Without a login there is nothing to seed, so friends stays empty and the loading
            // state is shown.
            if (login == null) {
               initialRows = ListConstants.EMPTY_LIST;
            } else {
               // Show cached receivers (other than the own account) until the server list arrives
               ArrayList result = new ArrayList();
               Iterable repositoryReceivers = UserRepository.instance.getReceivers();
               if (repositoryReceivers != null) {
                  FriendsAdapter currentAdapter = this.adapter;
                  // Cached receivers are used only when the adapter exists and shows nothing;
                  // otherwise result stays empty.
                  if (currentAdapter != null && currentAdapter.isEmpty()) {
                     ArrayList filteredReceivers = new ArrayList();

                     for (Object repositoryElement : repositoryReceivers) {
                        ReceiverInfo repositoryItem = (ReceiverInfo) repositoryElement;
                        // The signed-in account's own receiver is left out by comparing logins.
                        if (!repositoryItem.login.equals(login)) {
                           filteredReceivers.add(repositoryElement);
                        }
                     }

                     for (Object element : filteredReceivers) {
                        ReceiverInfo rcv = (ReceiverInfo) element;
                        FriendRow row = new FriendRow();
                        // Seeded rows are marked as confirmed, visible friends so they display
                        // normally until the server list arrives.
                        row.friend = true;
                        row.receiver = rcv;
                        row.visibleOnMap = true;
                        row.authorized = true;
                        row.requestSent = true;
                        row.id = rcv.id;
                        row.login = rcv.login;
                        result.add(row);
                     }
                  }
               }

               initialRows = result;
            }

            // A new list is made, so later changes to friends never touch ListConstants.EMPTY_LIST
            // or result.
            this.friends = new ArrayList(initialRows);
         }

         if (!this.friends.isEmpty()) {
            this.refreshRows();
            this.showContent();
         } else {
            View stateView = this.loadingState;
            // 0 is VISIBLE and 8 is GONE: only the loading view shows while the task runs.
            stateView.setVisibility(0);
            stateView = this.emptyState;
            stateView.setVisibility(8);
            stateView = this.errorState;
            stateView.setVisibility(8);
            stateView = this.contentLayout;
            stateView.setVisibility(8);
         }
      }

      (new LoadReceiversTask(1, this)).execute(new Void[0]);
   }

   /**
    * The dialog goes to FriendRequestTask, and the task's constructor takes isAccept before
    * isDuplicateEntry, the reverse of this method's parameters.
    */
   public final void executeRequest(long friendId, boolean isDuplicateEntry, boolean isAccept) {
      ProgressDialog pd = ProgressDialog.show(this.i0(), "", this.A(R.string.progressbar_please_wait));
      (new FriendRequestTask(friendId, isAccept, isDuplicateEntry, pd, this)).execute(new Void[0]);
   }

   /**
    * UrlBuilder.resolveAction maps actionType to a case number; results other than 0 to 4, 7 and 8
    * do nothing. Cases 0 to 2 send a friend request with different flag pairs, case 3 runs a
    * ReceiverActionTask on the row's login, and cases 7 and 8 run FriendVisibilityTask with false
    * and true respectively.
    */
   public final void handleFriendAction(FriendRow row, int actionType) {
      switch (UrlBuilder.resolveAction(actionType)) {
         case 0:
            this.executeRequest(row.id, true, false);
            break;
         case 1:
            this.executeRequest(row.id, false, false);
            break;
         case 2:
            this.executeRequest(row.id, false, true);
            break;
         case 3: {
            String login = row.login;
            ProgressDialog pd = ProgressDialog.show(this.i0(), "", this.A(R.string.progressbar_please_wait));
            (new ReceiverActionTask(login, pd, this, 0)).execute(new Void[0]);
            break;
         }
         case 4:
            // With a receiver, its id is posted to visibilityRequests and the navigation call
            // follows. Without one a toast explains why, checked in order: a row that is hidden
            // and also has an unauthorized sent request gets the hidden message.
            if (row.receiver != null) {
               TrackerViewModel vm = (TrackerViewModel) this.viewModel.getValue();
               vm.visibilityRequests.j(row.receiver.id);
               ChatLoader.findNavController(this).b();
            } else {
               String message;
               if (row.hidden) {
                  message = this.A(R.string.info_user_must_be_set_visible);
               } else if (row.requestSent && !row.authorized) {
                  message = this.A(R.string.info_user_has_not_yet_authorized_request);
               } else {
                  message = this.A(R.string.short_info_location_not_available);
               }

               ToastHelper.show(this.h0(), message);
            }
            break;
         case 7: {
            ProgressDialog pd = ProgressDialog.show(this.i0(), "", this.A(R.string.progressbar_please_wait));
            (new FriendVisibilityTask(row.id, false, pd, this)).execute(new Void[0]);
            break;
         }
         case 8: {
            ProgressDialog pd = ProgressDialog.show(this.i0(), "", this.A(R.string.progressbar_please_wait));
            (new FriendVisibilityTask(row.id, true, pd, this)).execute(new Void[0]);
            break;
         }
         default:
            break;
      }

   }

   /**
    * Mirror of the loading state: only contentLayout is visible (0), all state views are gone (8).
    */
   public final void showContent() {
      View stateView = this.loadingState;
      stateView.setVisibility(8);
      stateView = this.emptyState;
      stateView.setVisibility(8);
      stateView = this.errorState;
      stateView.setVisibility(8);
      stateView = this.contentLayout;
      stateView.setVisibility(0);
   }
}
