/*
 * Shows the user's friend list and runs friend actions against the network service. Each change
 * (accept, deny, visibility, add) runs in an AsyncTask behind a progress dialog and, on success,
 * calls refreshFriends. refreshFriends downloads the authorization list into the friends field and
 * rebuilds the adapter through refreshAdapter, which first attaches current map track profiles to
 * friends by id. Map-related actions open no map here: they put the friend id and action name into
 * the result intent and finish, so the calling screen handles them. While resumed, the activity is
 * reachable through the static currentInstance.
 */
package com.telriria.realtimetracker2.ui.activity;

import app.api.model.AckResponse;
import app.api.model.BasicResponse;
import app.api.model.FriendLimitResponse;
import ads.AdOptions;
import app.config.AppConfig;
import app.map.TrackMapManager;
import app.tracking.notify.ToastHelper;
import app.util2.AlertDialogUtil;
import adapter.FriendsListAdapter;
import tracking.PremiumFeature;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.dto.UserInfo;
import com.telriria.trackingservice.dto.UserProfile;
import com.telriria.trackingservice.service.NetworkService;
import com.telriria.trackingservice.service.TrackingService;

import java.util.ArrayList;
import java.util.List;

public class FriendsActivity extends NavigationDrawerActivity {
	


	private FriendsListAdapter adapter=null;
	private View emptyListView=null;
	private TextView addFirstFriendText;
	/**
	 * Raw list of UserInfo. refreshFriends replaces it as a whole and refreshAdapter reads it. It
	 * starts empty, so the first refresh seeds it from map tracks.
	 */
	List friends=new ArrayList();

	@Override
	protected AdOptions.MenuSection getAdType() {
	    return AdOptions.FRIENDS;
	}
	@Override
	protected boolean isExtraAdEnabled() {
	    return false;
	}
	/**
	 * Set in onResume and cleared in onPause, so it refers to this activity only between those two
	 * calls.
	 */
	public static FriendsActivity currentInstance=null;

    /**
     * A tap on a row is treated as the SHOW_ON_MAP action for that row's UserInfo.
     */
    protected void onFriendClick(ListView listView, View view, int position, long id) {
		UserInfo uinfo=(UserInfo) adapter.getItem(position);
		handleAction(uinfo,FriendsListAdapter.FriendAction.SHOW_ON_MAP);
    }
    /**
     * Dispatches actions from the adapter and from the confirmation dialogs. The accept and cancel
     * cases differ only in the two flags given to setFriendship: ACCEPT is accepted and not
     * denied, CANCEL_AS_FRIEND is denied and not accepted, and CANCEL_AS_MASTER passes both as
     * false.
     */
    private void handleAction(final UserInfo uinfo, FriendsListAdapter.FriendAction action) {
    	switch(action) {
    	case ACCEPT:
    		setFriendship(uinfo.userId,true,false);
    		break;
    	case CANCEL_AS_FRIEND:
    		setFriendship(uinfo.userId,false,true);
    		break;
    	case CANCEL_AS_MASTER:
    		setFriendship(uinfo.userId,false,false);
    		break;
		case LAUNCH_GOOGLE_NAVIGATION:
    	case SHOW_ON_EXTERNAL_APP:
    	case SHOW_ON_MAP:
    		// Without a profile there is no position to show, so a toast explains why. The
    		// disabled-by-friend reason takes precedence over an unapproved own request, and the
    		// generic no-data text is used otherwise.
    		if (uinfo.profile==null) {
    			int stringId=R.string.msg_no_data_available;
    			if (uinfo.disabledByFriend) stringId=R.string.msg_friend_disabled; else
    			if (uinfo.ownUserRequestedAuthorization && uinfo.ownUserAuthRequestGranted==false)  stringId=R.string.msg_auth_not_approved;
    			ToastHelper.showText(this,getString(stringId));
    			return;
    		}
    		// The caller receives the profile id as friendId and the enum name, for example
    		// SHOW_ON_EXTERNAL_APP, as selectedEvent.
    		Intent intent=new Intent();
    		intent.putExtra("friendId", uinfo.profile.id);
    		intent.putExtra("selectedEvent",action.toString());
    		setResult(Activity.RESULT_OK, intent);
    		finish();
    		break;
    	case REQUEST_AUTH:
    		addFriend(uinfo.username);
    		break;
		case SET_INVISIBLE:
    	case SET_VISIBLE:
    		// The flag passed on is true only for SET_INVISIBLE.
    		setFriendVisible(uinfo.userId,action==FriendsListAdapter.FriendAction.SET_VISIBLE ? false : true);
    		break;
    	}
    }
    /**
     * Sends the reply to a friend's authorization request; the network call takes the denied flag
     * before the accepted flag. On success the list is reloaded so the row shows the new state. On
     * failure the server's translated message replaces the success text.
     */
    private void setFriendship(final long userId, final boolean isAccepted, final boolean isDenied) {
        final Dialog dlg = ProgressDialog.show(this, "", getString(R.string.msg_checking_auth));
    	AsyncTask<Void, Void, BasicResponse> task = new AsyncTask<Void, Void, BasicResponse>() {
			
			@Override
			protected BasicResponse doInBackground(Void... params) {
				return NetworkService.getInstance().replyFriendAuthorizationRequest(userId, isDenied, isAccepted);
			}
			
			@Override
			protected void onPostExecute(BasicResponse response) {
				// Exceptions from dismiss are ignored, so a dialog whose window is already gone
				// does not stop the result handling.
				if (dlg != null) try { dlg.dismiss(); } catch (Exception e) {}
				int msgId=R.string.msg_authorization_granted;
				if (!response.isOk()) msgId=response.getTranslationResource();
				ToastHelper.showToast(FriendsActivity.this, msgId);
				if (response.isOk()) refreshFriends(false);
			}
		};
		task.execute();
    	
    }
    /**
     * Changes one friend's visibility flag through updateFriendRequest. It uses the same dialog,
     * toast and refresh pattern as setFriendship.
     */
    private void setFriendVisible(final long userId, final boolean isAccepted) {
        final Dialog dlg = ProgressDialog.show(this, "", getString(R.string.msg_checking_auth));
    	AsyncTask<Void, Void, AckResponse> task = new AsyncTask<Void, Void, AckResponse>() {
			
			@Override
			protected AckResponse doInBackground(Void... params) {
				return NetworkService.getInstance().updateFriendRequest(userId,true,isAccepted);
			}
			
			@Override
			protected void onPostExecute(AckResponse response) {
				if (dlg != null) try { dlg.dismiss(); } catch (Exception e) {}
				int msgId=R.string.msg_user_ack_success;
				if (!response.isOk()) msgId=response.getTranslationResource();
				ToastHelper.showToast(FriendsActivity.this, msgId);
				if (response.isOk()) refreshFriends(false);
			}
		};
		task.execute();
    	
    }
    
    
    /**
     * Asks for a friend's username. A null result is ignored, an empty one shows a hint and sends
     * nothing, and any other text goes to addFriend.
     */
    private void showAddFriendDialog() {
    	
    	AlertDialogUtil.showTextInputDialog(this, getString(R.string.hint_enter_username_of_friend),
				getString(R.string.hint_enter),new AlertDialogUtil.TextInputCallback() {
					
					@Override
					public void onTextSubmitted(String resultText) {
						if (resultText!=null) {
							if (resultText.equals("")) {
								ToastHelper.showInfo(FriendsActivity.this,R.string.msg_enter_username);
								return;
							}
							addFriend(resultText);
						}
					}
				}, 2);
    	
    	
    }
    /**
     * Requests authorization to follow the given username, with four outcomes. No response gives a
     * generic failure toast, and hitting the friend limit opens a dialog offering the
     * ADDITIONAL_FRIENDS upgrade. Any other failure shows the server's message, and success shows
     * the requested text and reloads the list.
     */
    private void addFriend(final String username) {
		
        final Dialog dlg = ProgressDialog.show(this, "", getString(R.string.msg_checking_auth));
    	AsyncTask<Void, Void, FriendLimitResponse> task = new AsyncTask<Void, Void, FriendLimitResponse>() {
			
			@Override
			protected FriendLimitResponse doInBackground(Void... params) {
				return NetworkService.getInstance().addFriend(username);
			}
			
			@Override
			protected void onPostExecute(FriendLimitResponse response) {
				if (dlg != null) try { dlg.dismiss(); } catch (Exception e) {}
				int msgId=R.string.msg_authorization_requested;
				if (response==null)
					msgId=R.string.msg_auth_request_failed;
				else if (!response.isOk())  {
					if (response.isMaxFriendsReached()) {
						String message2 = getString(R.string.msg_premium_max_friends_reached, response.getMaxAllowedFriends());
						AlertDialogUtil.showConfirmationDialog(FriendsActivity.this, getString(R.string.msg_note), message2, new AlertDialogUtil.ConfirmationCallback() {

							@Override
							public void onConfirmationResult(AlertDialogUtil.ConfirmationResult result) {
								if (result == AlertDialogUtil.ConfirmationResult.YES) {
									PrivilegeScheduleActivity.launch(FriendsActivity.this, PremiumFeature.ADDITIONAL_FRIENDS,
											true, null);
								}
							}
						});
						// Setting -1 suppresses the toast below, because the limit dialog already
						// informs the user; the msgId>0 check depends on this.
						msgId = -1;
					} else {
						msgId = response.getTranslationResource();
					}
				}
				
				if (msgId>0) ToastHelper.showToast(FriendsActivity.this, msgId);
				if (response!=null && response.isOk()) refreshFriends(false);
			}
		};
		task.execute();
    }
    // Builds a preliminary list from the tracks already known while the adapter is still empty.
    private List buildFriendList() {
		
		List friends=new ArrayList();
		String ownUserName=AppConfig.getUsername();
		if (ownUserName==null) return friends;
		List<UserProfile> allTracks= TrackMapManager.getInstance().getAllTracks();
		// Nothing is seeded when tracks are unknown or the adapter already shows rows, so this
		// guess never replaces rows already on screen.
		if (allTracks==null || adapter.isEmpty()==false) return friends;
		for (UserProfile uprof : allTracks) {
			// The own track is skipped by comparing its display name with the configured username.
			if (uprof.displayName.equals(ownUserName)) continue;
			UserInfo uinfo=new UserInfo();
			// All four authorization flags are set true, so each entry counts as an established
			// two-way friendship until the server list arrives. userId comes from the profile id,
			// which refreshAdapter later matches on.
			uinfo.friendAuthRequestGranted=true;
			uinfo.profile=uprof;
			uinfo.friendRequestedAuthorization=true;
			uinfo.ownUserAuthRequestGranted=true;
			uinfo.ownUserRequestedAuthorization=true;
			uinfo.userId=uprof.id;
			uinfo.username=uprof.displayName;
			friends.add(uinfo);
		}
		return friends;
		
		
	}
	private FriendsListAdapter.FriendActionListener createActionListener() {
		   return new FriendsListAdapter.FriendActionListener() {
				
				@Override
				public void onFriendAction(UserInfo userInfo, FriendsListAdapter.FriendAction action) {
					handleAction(userInfo, action);
					
				}
			};
		
	}
	/**
	 * A query from the system search UI is treated as a username to add.
	 */
	private void handleSearchIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction()) ) {
		     String query = intent.getStringExtra(SearchManager.QUERY);
		     addFriend(query);
		 }
				
	}
	/* (non-Javadoc)
	 * @see com.telriria.realtimetracker2.ui.activity.NavigationDrawerActivity#onAfterCreate(android.os.Bundle)
	 */
	@Override
	protected void onAfterCreate(Bundle savedInstanceState) {
		
		setContentView(R.layout.friends);
		ListView listView = (ListView) findViewById(R.id.listView);
		addFirstFriendText=(TextView) findViewById(R.id.textViewAddFirstFriend);
		emptyListView=findViewById(R.id.layoutEmptyFriends);
		  setFabAction(new View.OnClickListener() {

			      @Override
			      public void onClick(View v) {
			      	showAddFriendDialog();

			      }
			    }, getString(R.string.button_add_friend));
			  
			  setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

				      @Override
				      public void onRefresh() {
				      	refreshFriends(true);

				      }
				    });
			 
		// The search intent is handled before the adapter exists. addFriend reaches the adapter
		// only from its task's onPostExecute, which runs on the main thread after this method has
		// returned.
		handleSearchIntent(getIntent());
	
		
		adapter = new FriendsListAdapter(this, R.layout.friend_list_item, new ArrayList(),createActionListener());

		listView.setAdapter(adapter);
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            onFriendClick(listView, view, position, id);
	        }
	    });

		registerForContextMenu(listView);

		addFirstFriendText.setText(Html.fromHtml(getText(R.string.hint_add_first_friend).toString()));
		addFirstFriendText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MainActivity.openSendUrl(FriendsActivity.this,"addfirstfriend");
			}
		});
		// Hidden until refreshFriends decides whether the add-first-friend link applies.
		addFirstFriendText.setVisibility(View.GONE);
		
		// Initial load without a forced dialog, so the list can first be seeded from map tracks.
		refreshFriends(false);
		

		
		
		
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return the newest intent; a new search query then adds a
		// friend just as at creation.
		setIntent(intent);
		handleSearchIntent(intent);
	}
	@Override
	protected void onPause() {
		super.onPause();
		currentInstance=null;
	}
	@Override
	protected void onResume() {
		super.onResume();
		currentInstance=this;
	}
    /**
     * Copies each current map track profile onto the friend with the same id, then rebuilds the
     * adapter from the friends list. Friends with no matching track keep the profile they already
     * had. Every track is compared with every friend.
     */
    public void refreshAdapter() {
		
		if (friends==null) return;
		  List<UserProfile> allTracks= TrackMapManager.getInstance().getAllTracks();
		  if (allTracks!=null) 
		  for (UserProfile tinfo : allTracks) {
			  for (UserInfo uinfo : (List<UserInfo>) friends) {
				  if (tinfo.id==uinfo.userId) uinfo.profile=tinfo;
			  }
		  }
		   adapter.clear();
		   for(UserInfo fvo:(List<UserInfo>) friends) {
			   adapter.add(fvo);
           }
	    adapter.notifyDataSetChanged();

		
	}

	@Override
	public boolean buildOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.friends, menu);
        MenuItem mi_upgrade=menu.findItem(R.id.menu_help);
        // The help item is hidden when no video is configured under the addfriend key.
        if (AppConfig.getVideoInfo("addfriend")==null) mi_upgrade.setVisible(false);
        return true;
	}


	@Override
	public boolean onExtraOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.menu_refresh:
			refreshFriends(true);
			return true;
		case R.id.menu_getMoreFriends:
			PrivilegeScheduleActivity.launch(this, PremiumFeature.ADDITIONAL_FRIENDS, true, null);
			return true;

		case R.id.menu_addFriend:
			showAddFriendDialog();
			return true;
			
            case R.id.menu_help:
            	MainActivity.openSendUrl(FriendsActivity.this,"addfriend");
			return true;
		}
		return false;
	}

	/**
	 * Loads the server's friend authorization list. Without showDialog and with an empty list, it
	 * first shows a list built from map tracks. A blocking progress dialog is used when forced or
	 * when nothing is shown yet, otherwise the inline refresh indicator. Example: on first open
	 * with two other tracks on the map, two seeded rows appear and the inline indicator runs; with
	 * no tracks, the list stays empty and the progress dialog appears.
	 */
	public void refreshFriends(boolean showDialog) {
		if (showDialog==false && friends.size()==0) {
			 friends=buildFriendList();
			 refreshAdapter();
		
		}
		final Dialog dlg=(showDialog || friends.size()==0) ? ProgressDialog.show(this, "", getString(R.string.msg_loading_friends)) : null;
		if (dlg==null) onRefreshStarted(getString(R.string.msg_loading_friends));
    	AsyncTask<Void, Void, List> task = new AsyncTask<Void, Void, List>() {
			
			@Override
			protected List doInBackground(Void... params) {
				return NetworkService.getInstance().getFriendAuthorizations();
			}
			
			@Override
			protected void onPostExecute(List friends) {
				hideRefresh();
				if (friends!=null) {
					FriendsActivity.this.friends=friends;
					refreshAdapter();
				
				}
				if (dlg != null) try { dlg.dismiss(); } catch (Exception e) {}
				
				emptyListView.setVisibility((friends==null || friends.size()==0) ? View.VISIBLE : View.GONE);
				boolean pendingAdditionalRequest=false;
				if (friends!=null) {
				for (final UserInfo uinfo : (List<UserInfo>) friends) {
					// A friend to whom the own user sent a request marks a request as pending,
					// which hides the add-first-friend link below.
					if (uinfo.ownUserRequestedAuthorization) pendingAdditionalRequest=true;
					// Each friend who asked to follow and is not yet granted gets a separate
					// confirmation dialog. Yes sends ACCEPT, and any other answer sends
					// CANCEL_AS_MASTER.
					if (uinfo.friendRequestedAuthorization && uinfo.friendAuthRequestGranted==false) {
							AlertDialogUtil.showCustomConfirmationDialog(FriendsActivity.this, getString(R.string.hint_confirmation_required), 
									getString(R.string.msg_request_auth_follow,uinfo.username), 
									getString(R.string.button_btn_yes), getString(R.string.button_btn_no), null, new AlertDialogUtil.ConfirmationCallback() {
								
								@Override
								public void onConfirmationResult(AlertDialogUtil.ConfirmationResult result) {
									if (result==AlertDialogUtil.ConfirmationResult.YES)
										handleAction(uinfo,FriendsListAdapter.FriendAction.ACCEPT);
									else
										handleAction(uinfo,FriendsListAdapter.FriendAction.CANCEL_AS_MASTER);
								}
							});
					}
				}
				}
				// The link shows only when a video is configured for addfirstfriend, the load
				// succeeded and no own request is pending.
				addFirstFriendText.setVisibility((AppConfig.getVideoInfo("addfirstfriend")!=null && friends!=null && !pendingAdditionalRequest) ? View.VISIBLE : View.GONE);
				if (friends==null) {
					// A failed load is reported as a loading failure while the tracking service
					// runs, and as a missing connection otherwise.
					int stringResource=TrackingService.isRunning ? R.string.msg_loading_failed : R.string.msg_no_connection;
					ToastHelper.showToast(FriendsActivity.this, stringResource);
				}
			}

			
		};
		task.execute();
		
	}

	
}
