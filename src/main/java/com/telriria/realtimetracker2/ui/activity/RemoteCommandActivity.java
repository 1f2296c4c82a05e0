/*
 * Shows the remote commands queued for one selected user and lets the user pick that user, add
 * commands and remove them by tapping. loadUsers fetches permission states and picks a user,
 * selectUser sets selectedUser and calls loadCommands, and loadCommands fills the shared
 * CommandAdapter. The flags loading, hasCommandsLoaded and lastLoadTime are shared by loadCommands
 * and autoReloadTask, which re-fetches the list about every ten seconds while the activity is
 * resumed. One ProgressDialog field is reused across these calls, so a dialog opened by one call
 * can be closed by the async result of a later one.
 */
package com.telriria.realtimetracker2.ui.activity;

import ads.AdOptions;
import app.api.model.GeneralResponse;
import app.fragment.RemoteCommandFragment;
import app.map.TrackMapManager;
import app.remotecommand.CommandConfigResponse;
import app.remotecommand.RemoteCommand;
import app.remotecommand.RemoteUser;
import app.remotecommand.UserStatesResponse;
import app.tracking.notify.ToastHelper;
import app.util2.AlertDialogUtil;
import app.util2.TrackerLog;
import adapter.CommandAdapter;
import choice.ChoiceAdapter;
import choice.ChoiceDialogFragment;
import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.dto.UserProfile;
import com.telriria.trackingservice.service.NetworkService;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class RemoteCommandActivity extends NavigationDrawerActivity {
    private ListView commandListView;
    ProgressDialog progressDialog = null;
    private CommandAdapter commandAdapter = null;
    /**
     * Raw list of RemoteUser entries from the last successful user-state load; it stays null until
     * then, and showSwitchUserDialog uses the null to trigger a load first.
     */
    private List users = null;
	private RemoteUser selectedUser;
    /**
     * Command definitions from the last command load, handed to the add dialog; it starts empty so
     * the dialog can open before any load.
     */
    private List knownCommands = new ArrayList();
	private TextView headerText;
	private TextView emptyView = null;
    /**
     * True once an entry with status 0 or 1 has been shown for the current user; autoReloadTask
     * counts down only while this is true.
     */
    private boolean hasCommandsLoaded;
	private long lastLoadTime  = 0;
	private boolean loading = false;


	/**
	 * User id taken from the launching intent and kept until loadUsers finds that user; -1 means
	 * none pending.
	 */
	private long preselectedUserId = -1;
	private Handler handler9 = new Handler();

	/**
	 * Polls on handler9 until the activity finishes. With a user selected, an entry with status 0
	 * or 1 shown and no load running, it waits whatever remains of 10 s since lastLoadTime: for a
	 * load 4 s ago it re-posts itself after 6000 ms, and for one 9.7 s ago (300 ms left, under
	 * 500) it reloads silently and re-posts after 11000 ms. Otherwise timeLeft stays 10000, so it
	 * only re-checks and never reloads.
	 */
	private Runnable autoReloadTask = new Runnable() {
		@Override
		public void run() {
			if (isFinishing() == false){
				try {
					long timeLeft = 10000;
					if (selectedUser != null && hasCommandsLoaded && !loading){
						timeLeft = timeLeft - (SystemClock.elapsedRealtime() - lastLoadTime);				
					}
					
					if (timeLeft < 500){
						loadCommands(false, false);
						handler9 .postDelayed(this, 11000);
					} else {
						handler9.postDelayed(this, timeLeft);
					}
                } catch (Exception e) {
                	TrackerLog.logException("Exception auto-reload task", e);
                }
				
			}
		}
	};


	 /**
	  * With allCommands false it needs a selected user and passes that user and knownCommands to
	  * the dialog; with true it passes nulls and needs no user.
	  */
	 private void showAddCommandDialog(boolean allCommands){
		 final RemoteCommandFragment fragment;
		if (selectedUser == null && !allCommands){
			ToastHelper.showToast(RemoteCommandActivity.this, R.string.no_user_selected);
	    	return;
	    }
		fragment =  RemoteCommandFragment.newInstance(allCommands ? null : selectedUser, allCommands?null:knownCommands);
		
		fragment.setCommandListener(new RemoteCommandFragment.CommandListener() {
				@Override
	    		public void onCommandSelected(RemoteCommand remoteCommand) {
	                try {
	    				if(!isFinishing()){
	    					fragment.dismiss();
	    					//reload only when commands has been added
	    					if (remoteCommand != null){
				    			//add directly to the list
				    			if (commandAdapter != null){
				    				// The new command appears at once; refreshCommandList(true)
				    				// also sets hasCommandsLoaded so the auto-reload countdown
				    				// starts.
				    				commandAdapter.add(remoteCommand);
				    				refreshCommandList(true);
				    			}
				    			
				    			//now reload complete list in 5 seconds
				    			Runnable task = new Runnable() {
				    				@Override
				    				public void run() {
				    					// Skipped if a load is already running, so two command
				    					// requests are not in flight together.
				    					if (!loading){
				    						loadCommands(false, false);
				    					}
				    				}
				    			};
				    			handler9.postDelayed(task, 5000);
	    					}
						}
	                } catch (Exception e) {
	                	TrackerLog.logException("Exception RemoteCommandActivity.addRemoteCmd.onDialogFinished", e);
	                }
	    	}
		});
		
		fragment.show(getSupportFragmentManager(), "dialog");
	 }

	/**
	 * If users are not loaded yet, it starts a forced-chooser load and returns; that load calls
	 * back into this method once users is filled.
	 */
	private void showSwitchUserDialog(){
		try {
	    	if (users == null ){
	    		loadUsers(true, false);
	    		return;
	    	}
	    	
	    	if (users.size() == 0){
	    		ToastHelper.showToast(RemoteCommandActivity.this, R.string.no_users_enabled_mutual_config);
	    	} else {
	    		//sort users
	    		List<RemoteUser> sortUsers = new ArrayList<>(users);
				// Sorts by nickname and puts null nicknames last, e.g. ["bob", null, "amy"]
				// becomes ["amy", "bob", null].
				Collections.sort(sortUsers, new Comparator<RemoteUser>() {
	    		    @Override
	    		    public int compare(RemoteUser nickname1, RemoteUser nickname2) {
					   if (nickname1.getNickname() != null && nickname2.getNickname() != null) {
						   return nickname1.getNickname().compareTo(nickname2.getNickname());
					   } else if (nickname1.getNickname() != null) {
						   return -1;
					   } else if (nickname2.getNickname() != null) {
						   return 1;
					   } else
						   return 0;
	    		    }
	    		});
	    		
				final ChoiceDialogFragment<RemoteUser> dialog = new ChoiceDialogFragment<>();
				// Starts with an empty selected set, so no row is pre-checked.
				dialog.setup(sortUsers, new HashSet<RemoteUser>(), null);

				ChoiceDialogFragment.DialogOptions<RemoteUser> options = new ChoiceDialogFragment.DialogOptions<>();
				options.setMode(ChoiceAdapter.ChoiceMode.SELECT_ONCE);
				options.setClickListener(new ChoiceAdapter.OnItemClickListener<RemoteUser>() {
					@Override
					public void onItemClicked(int position, RemoteUser item) {
						selectItem(position, item);
					}

					public void selectItem(int position, RemoteUser remoteUser) {
						try {
							// Users without the remote command permission stay listed, but tapping
							// one only shows a toast and keeps the dialog open.
							if (remoteUser.isRemoteCommandsAllowed()) {
								dialog.dismiss();
								selectUser(remoteUser, false);
							} else {
								ToastHelper.showToastText(RemoteCommandActivity.this, getString(R.string.no_remote_command_permission_user, remoteUser.getNickname()));
							}
						} catch (Exception ex) {
							TrackerLog.logException("Exception in switchUser", ex);
						}
					}
				});
				options.setTitle3(getString(R.string.select_user));
				options.setBinder(new ChoiceAdapter.ViewBinder<RemoteUser>() {
					@Override
					public void createView(LayoutInflater inflater, ViewGroup parent, RemoteUser item) {
						createUserView(inflater, parent, item);
					}

					@Override
					public void bindView(View view, RemoteUser item) {
						bindUserView(view, item);
					}

					                            public void createUserView(LayoutInflater inflater, ViewGroup parent, RemoteUser remoteUser){
					            	inflater.inflate(R.layout.listitem_user, parent);
					            }
					
					            public void bindUserView(View view, RemoteUser user){
									ImageView icon = view.findViewById(R.id.userImg);
					            	//set image
					            	UserProfile profile = user.profile;
					            	if (profile != null && profile.picture != null){
					            	      icon.setImageBitmap(profile.picture);
					            	  } else {
					            	      icon.setImageResource(R.drawable.icon_user3);
					            	  }
					            	  
					            	  //show name
					            	  TextView name = (TextView)view.findViewById(R.id.username);
					            	  name.setText(user.getNickname());
					            }
					
				});
				dialog.setOptions(options);
				
				dialog.show(getSupportFragmentManager(), "dialog");
		        
	    	}
	    	
        } catch (Exception e) {
        	TrackerLog.logException("Exception switchUser", e);
        }
	}
	
	/**
	 * The field is reset only when dismiss succeeds; every load path calls this when it finishes,
	 * so the next call can open a new dialog.
	 */
	private  void dismissProgressDialog(){
		if (progressDialog != null){
			try {
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception dismissEx){
				//do nothing
			}
		}
		
	}
    
	/**
	 * Triggered by a tap on a command row: it sends a deleteRemoteCommand request for that command
	 * id and the selected user in the background. On success it reloads with showProgress true,
	 * which reuses the open dialog and lets loadCommands close it; on failure it closes the dialog
	 * and shows the response's translated error.
	 */
	private void executeCommand(final RemoteCommand command){
		try {
			if (selectedUser == null ){
	    		return;
	    	}
			
			if (progressDialog == null){
				progressDialog = ProgressDialog.show(this, "", 
						getString(R.string.please_wait_loading));
		    }
	    	
	    	AsyncTask<Void,Void,GeneralResponse> task = new AsyncTask<Void,Void,GeneralResponse>(){
				@Override
				protected GeneralResponse doInBackground(Void... params) {
					NetworkService service = NetworkService.getInstance();
					GeneralResponse response = service.deleteRemoteCommand(command.id, selectedUser.getUserId());
					
					return response;
				}
				@Override
				protected void onPostExecute(GeneralResponse result) {
					if(!result.isOk()){
						dismissProgressDialog();
						int resId = result.getTranslationResource();
						ToastHelper.showToast(RemoteCommandActivity.this, resId);
					} else {
						loadCommands(true, false);
					}
				}
	    	};
	    	task.execute();
        } catch (Exception e) {
        	TrackerLog.logException("Exception", e);
        	dismissProgressDialog();
        }
	}
	
	/**
	 * If users are already loaded, the matching user is selected at once and the pending id
	 * cleared; otherwise the id stays set so the next loadUsers result can apply it.
	 */
	private void applyPreselectedUser(Intent intent){
		if (intent != null  && intent.hasExtra("preselectedUserId")){
    		
    		preselectedUserId = intent.getLongExtra("preselectedUserId", -1);
    		if (users != null){
    			for (RemoteUser user : (List<RemoteUser>)users){
    				if (user.getUserId() == preselectedUserId){
    					preselectedUserId = -1;
    					selectUser(user, false);
    				}
    			}
    		}
    	}
	}
	
	/**
	 * Passing false never resets hasCommandsLoaded, so an earlier true stays in effect.
	 */
	private void refreshCommandList(boolean hasCommands){
		if (hasCommands){
			hasCommandsLoaded = true;
		}
		commandAdapter.notifyDataSetChanged();
		emptyView.setVisibility(View.GONE);
    	commandListView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * showProgress controls both the blocking dialog and whether errors are shown, so background
	 * reloads fail silently. The loading flag stays true until the result arrives, which keeps
	 * autoReloadTask and the delayed reload from starting a second request.
	 */
	private void loadCommands(final boolean showProgress, final boolean openAddDialogOnLoad){
		AsyncTask<Void,Void,CommandConfigResponse> task;
		try {
			if (selectedUser == null ){
	    		return;
	    	}
			loading = true;
			if (progressDialog == null && showProgress){
				progressDialog = ProgressDialog.show(RemoteCommandActivity.this, "", 
						getString(R.string.please_wait_loading));
		    }
	    	
	    	task = new AsyncTask<Void,Void,CommandConfigResponse>(){
				@Override
				protected CommandConfigResponse doInBackground(Void... params) {
					NetworkService service = NetworkService.getInstance();
			    	return service.getRemoteCommands(selectedUser.getUserId(), true);
				}
				@Override
				protected void onPostExecute(CommandConfigResponse result) {
					loading = false;
					// Taking the time at completion, not at start, is what makes autoReloadTask
					// count its 10 s from the end of the last load.
					lastLoadTime = SystemClock.elapsedRealtime();
					dismissProgressDialog();
					if(!result.isOk()){
						if (showProgress){
							int resId = result.getTranslationResource();
							ToastHelper.showToast(RemoteCommandActivity.this, resId);
						}
					} else {
						// The list is rebuilt from scratch on each success, so entries added
						// locally by the add dialog are replaced by the server's version.
						knownCommands = result.commandDefinitions;
						commandAdapter.clear();
				    	boolean hasCommands = false;
				    	//show all entries
						for (RemoteCommand command :result.remoteCommands){
							// Every entry is shown, but only status 0 or 1 counts toward
							// hasCommands and so keeps auto-reload active.
							if (command.status == 0 || command.status == 1){
								hasCommands = true;
							} 
							commandAdapter.add(command);
						}
						headerText.setText(getString(R.string.list_command_data, selectedUser.getNickname()));
						
						if (result.remoteCommands.size() > 0){
							refreshCommandList(hasCommands);
						} else {
							// An empty result leaves hasCommandsLoaded false, so autoReloadTask
							// stops reloading until a list with entries is shown.
							hasCommandsLoaded = hasCommands;
							emptyView.setText(getString(R.string.create_first_command, selectedUser.getNickname()));
					    	emptyView.setVisibility(View.VISIBLE);
					    	commandListView.setVisibility(View.GONE);
						}
						
						if (openAddDialogOnLoad){
							showAddCommandDialog(false);
						}
						
						
					}
				}
	    	};
	    	task.execute();
        	
        } catch (Exception e) {
        	loading = false;
        	dismissProgressDialog();
        	TrackerLog.logException("Exception", e);
        }
	}
	
	/**
	 * forceChooser always ends in the selection dialog, unless no user is allowed.
	 * openAddDialogOnLoad is passed on to selectUser when a user is picked automatically.
	 */
	private void loadUsers(final boolean forceChooser, final boolean openAddDialogOnLoad){
		AsyncTask<Void,Void,UserStatesResponse> task;
		try {
			if (progressDialog == null){
				progressDialog = ProgressDialog.show(RemoteCommandActivity.this, "", 
						getString(R.string.please_wait_loading));
		    }
	    	
		    onRefreshStarted(getString(R.string.please_wait));
		    
	    	task = new AsyncTask<Void,Void,UserStatesResponse>(){
				@Override
				protected UserStatesResponse doInBackground(Void... params) {
					final NetworkService service = NetworkService.getInstance();
			      	return service.getUserPermissionStates();
				}

				@Override
				protected void onPostExecute(UserStatesResponse result) {
					hideRefresh();
					if(!result.isOk()){
						int resId = result.getTranslationResource();
						ToastHelper.showToast(RemoteCommandActivity.this, resId);
					} else {
						users = result.userStates;

						//assign profile to users
						List<UserProfile> trackedPersons = TrackMapManager.getInstance().getAllTracks();
						if (trackedPersons != null){
							// A copy is iterated so that changes to the track manager's list
							// during the loop do not affect it.
							trackedPersons = new ArrayList<> (trackedPersons);
						}

						RemoteUser preselectUser = null;
						//newUser is the first allowed new user;
						RemoteUser newUser = null, sameUser=null;
						for (RemoteUser user : (List<RemoteUser>)users){
							if (trackedPersons != null){
								for (UserProfile profile : trackedPersons){
									if (profile.id == user.getUserId()){
										//found profile for user and assign it
										user.profile = profile;
										break;
									}
								}
							}

							// The pending id is cleared as soon as it matches, so a later reload
							// does not preselect that user again.
							if (user.getUserId() == preselectedUserId){
								//max one user can get preselected
								preselectedUserId = -1;
								preselectUser = user;
							}
							
							if (selectedUser != null && selectedUser.getUserId() == user.getUserId()){
								//stay with same user
								if (user.isRemoteCommandsAllowed()){
									sameUser = user;
								}
							}

							// Records the first allowed user in server order; it serves only to
							// check that at least one allowed user exists before showing the
							// chooser.
							if (newUser == null && user.isRemoteCommandsAllowed()){
								newUser = user;
							}
						}
						
						// A preselected allowed user takes priority over keeping the current
						// selection.
						if (preselectUser != null && preselectUser.isRemoteCommandsAllowed()){
							sameUser = preselectUser;
						}
						
						// selectUser calls loadCommands with showProgress true, which reuses the
						// still-open dialog and closes it when the commands arrive; the return
						// skips the dismiss at the end of this method.
						if (!forceChooser && sameUser != null){
							//the progress dialog stays open while the commands are loaded
							selectUser(sameUser, openAddDialogOnLoad);
							return;
						} else if (!forceChooser && preselectUser != null && !preselectUser.isRemoteCommandsAllowed()){
							AlertDialogUtil.showInfoDialog(RemoteCommandActivity.this, getString(R.string.error), 
	    	    		    		getString(R.string.preselected_user_no_remote_command_permission, preselectUser.getNickname()), null);
						} else if (newUser == null) {
		        			//show error and no selection dialog
							AlertDialogUtil.showInfoDialog(RemoteCommandActivity.this, getString(R.string.error), 
	    	    		    		getString(R.string.no_users_enabled_mutual_config), null);
						} else {
							showSwitchUserDialog();
						}
						
					}
					// Reached on failure and on every branch except the automatic selection above.
					dismissProgressDialog();
				}
	    	};
	    	task.execute();
			
    	} catch (Exception e) {
	    	TrackerLog.logException("Exception", e);
	    	dismissProgressDialog();
	    }
	}
	    
	/**
	 * Switching to a different user clears the list and hasCommandsLoaded, so the old user's rows
	 * and countdown do not carry over while the new list loads. For a user without permission it
	 * closes any dialog that a caller left open and shows a toast.
	 */
	private void selectUser(RemoteUser user, boolean openAddDialogOnLoad){

		if (user.isRemoteCommandsAllowed()){
			if (selectedUser != null && selectedUser.getUserId() != user.getUserId()){
				hasCommandsLoaded = false;
				//clear all entries
				if (commandAdapter != null){
					commandAdapter.clear();
				}
			}
			selectedUser = user;
			
			loadCommands(true, openAddDialogOnLoad);
		} else {
			dismissProgressDialog();
	    	ToastHelper.showToastText(this, getString(R.string.no_remote_command_permission_user, user.getNickname()));
		}
	   
	}

	private void openSmsCommandScreen(){
		try {
	    	Intent intent = new Intent(RemoteCommandActivity.this, SmsCommandActivity.class);

	    	startActivity(intent);
	    	
        } catch (Exception ex) {
        	TrackerLog.logException("Ex", ex);
        }
	}

	@Override
	public boolean buildOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.command_menu, menu);


		return true;
	}

	@Override
	protected boolean onExtraOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The switch option loads users first if they are not loaded yet.
			case R.id.switchCommandUser:
				showSwitchUserDialog();
				return true;
			// Reload refreshes both the users and, through selectUser, the current user's
			// commands.
			case R.id.reload_commands:
				loadUsers(false, false);
				return true;
			case R.id.createCommandFree:
				showAddCommandDialog(false);
				return true;
			case R.id.openSmsCmd:
				openSmsCommandScreen();
				return true;
			default:
				return false;
		}

	}

	/**
	 * Views and the adapter are set up before any load, because the async callbacks use
	 * commandAdapter, emptyView and headerText. applyPreselectedUser runs before loadUsers so the
	 * pending id is set; users is still null here, so only loadUsers can apply it.
	 */
	@Override
	protected void onAfterCreate(Bundle instanceState) {
    	
    	setContentView(R.layout.activity_remote_commands);
		commandListView = (ListView)findViewById(R.id.mainlistView);
		emptyView =(TextView)findViewById(R.id.empty);
		commandAdapter  = new CommandAdapter(this, new ArrayList<>(), new CommandAdapter.OnCommandClickListener() {
			@Override
			public void onCommandClick(RemoteCommand remoteCommand) {
				// A tap on a row sends the delete request through executeCommand.
				executeCommand(remoteCommand);
			}
		});
		commandListView.setAdapter(commandAdapter);
		headerText = findViewById(R.id.titleText);

		setFabAction(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddCommandDialog(false);
			}
		}, getString(R.string.add_user_command));

		setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadUsers(false, false);
			}
		});

		applyPreselectedUser(getIntent());

        //context menu
        registerForContextMenu(commandListView);

        //load all users, open the add dialog for a preselected user
		loadUsers(false, preselectedUserId > 0);
	}
	
	@Override
	protected boolean isExtraAdEnabled() {
		return false;
	}

	@Override
	protected AdOptions.MenuSection getAdType() {
		return AdOptions.REMOTE_COMMANDS;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
    	// Runs before super so the new intent's preselected user is applied even when the activity
    	// is reused.
    	applyPreselectedUser(intent);
    	
    	super.onNewIntent(intent);
	}

    @Override
    protected void onPause() {
    	super.onPause();
		// Stops polling while paused; onResume restarts it 3 s after coming back.
		handler9.removeCallbacks(autoReloadTask);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
		handler9.postDelayed(autoReloadTask, 3000);
    }
}
