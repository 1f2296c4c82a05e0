/*
 * Chat screen that shows one pager tab per receiver, with a first tab for messages to all friends
 * followed by the friends loaded on resume. Friends come from the map's tracks or, failing that,
 * from a background fetch of granted authorizations; updateReceivers turns them into the tab list.
 * Incoming messages reach the activity through NetworkService and are drained, stored in the
 * shared MessageStore and pushed to any open ChatFragment found in fragmentsByUserId. The activity
 * listens for messages only between refreshMessages and onPause, and sending goes through a
 * background post whose result is saved and rendered on the UI thread.
 */
package com.telriria.realtimetracker2.ui.activity;

import app.api.model.ServerTimeResponse;

import app.config.AppConfig;

import app.fragment.ChatFragment;
import app.fragment.ChatFragment.Receiver;

import app.map.TrackMapManager;

import app.tracking.notify.ServiceHelper;
import app.tracking.notify.ToastHelper;

import app.util2.AlertDialogUtil;
import app.util2.MessageDatabase;
import app.util2.TrackerLog;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.google.android.material.tabs.TabLayout;
import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.dto.UserInfo;
import com.telriria.trackingservice.dto.UserMessage;
import com.telriria.trackingservice.dto.UserProfile;
import com.telriria.trackingservice.service.NetworkService;
import com.telriria.trackingservice.service.TrackingService;

import store.MessageStore;

import ads.AdOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChatActivity extends NavigationDrawerActivity implements NetworkService.UserMessageListener
{
	/**
	 * Builds each tab's ChatFragment from the activity's receivers list, so the list must be
	 * replaced (and the pager notified) before positions change.
	 */
	public class ReceiverPagerAdapter extends FragmentStateAdapter
	{
		@Override
		public Fragment createFragment(int position)
		{
			// Each fragment gets one receiver plus a copy of that receiver's stored messages, and
			// is recorded in fragmentsByUserId so later messages, exports and deletes can reach
			// it.
			Receiver selectedReceiver = receivers.get(position);
			List<UserMessage> selectedUserMessages = messageStore.getMessages(selectedReceiver.id, false);
			boolean hasMoreMessages = messageStore.hasMoreMessages(selectedReceiver.id);
			ArrayList<UserMessage> messageList = new ArrayList<UserMessage>(selectedUserMessages);
			ChatFragment newFragment = ChatFragment.newInstance(Arrays.asList(new Receiver[] { selectedReceiver }),
					messageList, hasMoreMessages, ChatActivity.this);
			fragmentsByUserId.put(selectedReceiver.id, newFragment);
			return newFragment;
		}

		@Override
		public int getItemCount()
		{
			return receivers.size();
		}

		public ReceiverPagerAdapter(FragmentActivity fragmentActivity)
		{
			super(fragmentActivity);
		}
		
	}

	/**
	 * Friend receivers without the all-friends entry; null means not loaded yet, which makes
	 * loadFriends fetch them.
	 */
	private List<Receiver>	friends = null;
	/**
	 * Tab list shown by the pager, with the all-friends entry (id -1) always at index 0 once
	 * updateReceivers has run.
	 */
	private List<Receiver>	receivers = new ArrayList<Receiver>();
	/**
	 * Static, so it is created once and shared by every instance; it stays null if its constructor
	 * throws.
	 */
	private static MessageStore messageStore;
	/**
	 * Keyed by boxed receiver id; only holds fragments the pager has created, so lookups must
	 * check containsKey first.
	 */
	private Map		fragmentsByUserId = new HashMap();
	/**
	 * Starts at -1, which matches the all-friends receiver id, so the first populated list selects
	 * tab 0 unless an intent or message sets another id.
	 */
	private long	preselectedUserId = -1;
	/**
	 * False between onPause and onResume; the background friend load checks it before touching the
	 * UI.
	 */
	private boolean	resumed;
	/**
	 * Guards loadFriends against overlapping loads; every exit path of a load must reset it or
	 * later loads are skipped.
	 */
	boolean	loadingFriends = false;

	@Override
	public void onMessageReceived(int type, UserMessage msg)
	{
		// Messages may arrive on a non-UI thread, so the drain and the fragment updates are posted
		// to the UI thread.
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				refreshMessages();
			}
		});
	}

	private void handleIntent(Intent intent)
	{
		if (intent != null)
		{
			if (intent.hasExtra("preselectedUserId"))
			{
				// Selection happens now only if receivers are already present; otherwise
				// updateReceivers retries it after loading.
				this.preselectedUserId = intent.getLongExtra("preselectedUserId", -1);
				selectPreselectedReceiver();
			}
		}
	}

	/**
	 * Runs on the background thread of loadFriends; returns null when no authorization list is
	 * available, and only users whose authorization request was both made and granted become
	 * receivers.
	 */
	private List buildReceiverList()
	{
		List receivers = null;

		List autorizedList = NetworkService.getInstance().getFriendAuthorizations();

		if (autorizedList != null)
		{
			List selectedList = new ArrayList();
			Iterator it = autorizedList.iterator();

			while (it.hasNext())
			{
				UserInfo profile = (UserInfo) it.next();

				if (profile.ownUserRequestedAuthorization && profile.ownUserAuthRequestGranted)
				{
					Receiver r = new Receiver();
					r.name = profile.nickname;
					r.label = getString(R.string.txtChatUserLabel, r.name);
					r.id = profile.userId;
					r.address = profile.username;
					selectedList.add(r);
				}

			}
			receivers = selectedList;
		}
		return receivers;
	}

	/**
	 * Tries the map's tracks first; only when that yields null does it show a progress dialog and
	 * fetch authorizations in the background.
	 */
	private void loadFriends()
	{
		try
		{
			if (this.loadingFriends)
				return;

			this.loadingFriends = true;
			if (this.friends == null)
			{
				this.friends = buildFriendList();
			}
			if (this.friends != null)
			{
				updateReceivers();
				this.loadingFriends = false;
			}
			else
			{
				final ProgressDialog progressDialog;

				progressDialog = ProgressDialog.show(this, "", getString(R.string.txtChatLoadFriends));
				
				new AsyncTask<Void, Void, Void>()
				{
					@Override
					protected Void doInBackground(Void... params)
					{
						friends = buildReceiverList();
						return null;
					}

					@Override
					protected void onPostExecute(Void result)
					{
						try
						{
							if (progressDialog != null && !ChatActivity.this.isFinishing())
								progressDialog.dismiss();
							// If the activity was paused while loading, the result stays in
							// friends for the next resume but no UI is touched.
							if(!resumed)
							{
								loadingFriends = false;
								return;
							}
							updateReceivers();
							// A failed fetch asks the user to retry; YES starts a new load, any
							// other choice closes the activity.
							if(friends == null)
							{
								AlertDialogUtil.showConfirmationDialog(ChatActivity.this, getString(R.string.txtDownloadFailedTitle), getString(R.string.txtChatFriendsnotDownloaded), new AlertDialogUtil.ConfirmationCallback()
								{
									
									@Override
									public void onConfirmationResult(AlertDialogUtil.ConfirmationResult choice)
									{
										try
										{
											loadingFriends = false;
											if (choice == AlertDialogUtil.ConfirmationResult.YES)
											{
												loadFriends();
											}
											else
											{
												finish();
											}
										}
										catch(Exception e)
										{
											TrackerLog.logException("Exception in ChatActivity.loadFriends.onPostExecute", e);
										}
									}
								});
							}
							else
								loadingFriends = false;
						}
						catch(Exception e)
						{
							loadingFriends = false;
							TrackerLog.logException("ChatActivity.Ex1", e);
						}
					}
				}.execute();
			}
		}
		catch(Exception e)
		{
			loadingFriends = false;
			TrackerLog.logException("ChatActivity.Ex2", e);			
		}
	}

	/**
	 * Stores the message under the other party's id and appends it to that tab's fragment if it
	 * exists; a missing fragment will read it from the store when created.
	 */
	private void storeMessage(UserMessage msg)
	{
		long senderId = msg.getOtherUserId();
		messageStore.saveMessage(senderId, msg);
		if(fragmentsByUserId.containsKey(senderId))
		{
			ChatFragment fragment;
			
			fragment = (ChatFragment) fragmentsByUserId.get(senderId);
			fragment.addMessage(msg);
		}
	}

	private void showLimitDialog()
	{
		// Prefills the current text size; an input that is not a number makes Integer.valueOf
		// throw, which is caught, leaving the size unchanged.
		AlertDialogUtil.showTextInputDialogWithFilters(this, getString(R.string.txtSetTextSizePrompt),
				getString(R.string.txtEnter), Integer.toString((int) AppConfig.measureTextSize(this)), 2,
				new InputFilter[] { DigitsKeyListener.getInstance() }, new AlertDialogUtil.TextInputCallback()
				{
					@Override
					public void onTextSubmitted(String selected)
					{
						try
						{
							AppConfig.setTextSize(Integer.valueOf(selected));
							refreshAllFragments();
						}
						catch (Exception e)
						{
						}
					}
				});
	}

	/**
	 * Finds the receiver's index by walking the list in order and selects that tab; the pending id
	 * is cleared even when no receiver matches, so an unknown id is dropped.
	 */
	private void selectPreselectedReceiver()
	{
		int i;

		// Long.MIN_VALUE marks that no receiver is waiting to be selected
		if (this.preselectedUserId > Long.MIN_VALUE && this.receivers != null && this.receivers.size() > 0)
		{
			i = -1;
			for (Iterator it = this.receivers.iterator(); it.hasNext();)
			{
				Receiver r = (Receiver) it.next();
				i++;
				if (r.id == this.preselectedUserId)
				{
					selectTab(i);
					break;
				}
			}
			this.preselectedUserId = Long.MIN_VALUE;
		}

	}

	/**
	 * Uses every track except the own user, taking the receiver's name from the profile's status
	 * and its address from the display name; returns null when the map has no track list.
	 */
	private List buildFriendList()
	{
		List friends = null;
		List pos;
		
		pos = TrackMapManager.getInstance().getAllTracks();

		if (pos != null)
		{
			List selectedList = new ArrayList();
			Iterator it = pos.iterator();
			
			while(it.hasNext())
			{
				UserProfile profile = (UserProfile) it.next();
				
				if(profile.id != AppConfig.getUserId())
				{
					Receiver r = new Receiver();
					r.name = profile.status;
					r.label = getString(R.string.txtChatUserLabel, r.name);
					r.id = profile.id;
					r.address = profile.displayName;
					selectedList.add(r);
				}
				
			}
			friends = selectedList;
		}
		return friends;
	}

	@Override
	public void onTabConfigure(TabLayout.Tab tab, int position)
	{	
		String text;
				
		super.onTabConfigure(tab, position);
		// Names longer than 20 characters are cut, e.g. a 25-character name shows its first 20
		// characters followed by the txtEtc string.
		text = receivers.get(position).name;
		if(text.length() > 20)
			text = text.substring(0, 20) + getString(R.string.txtEtc);
		
		tab.setText(text);
	}

	@Override
	protected void onAfterCreate(Bundle savedInstanceState)
	{
		// Set here as well as in onResume so the preselection in handleIntent and a load started
		// before onResume see an active screen.
		this.resumed = true;
		
		if(messageStore == null)
		{
			try
			{
				messageStore = new MessageStore();
			}
			catch(Exception e)
			{
				TrackerLog.logException("Exception ChatActivity.oncreate.usermessages", e);
			}
		}
		
		handleIntent(getIntent());
		// Chat needs the tracking service; without it the activity closes right after creation.
		if(!TrackingService.isRunning)
		{
			finish();
		}
	}

	@Override
	public FragmentStateAdapter createPagerAdapter()
	{
		return new ReceiverPagerAdapter(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// Handles the extra before the superclass so a running activity switches to the requested
		// receiver.
		handleIntent(intent);
		super.onNewIntent(intent);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
		// Pairs with addAppListener in refreshMessages, so no messages are delivered to a paused
		// activity; they stay queued for the next drain.
		TrackingService.removeAppListener(this);
		this.resumed = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		this.resumed = true;
		if (TrackingService.isRunning)
		{
			loadFriends();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Intentionally saves no instance state
	}

	/**
	 * Replaces the fragment's contents with the store's list for that user, along with whether
	 * older messages remain.
	 */
	public void loadMessages(ChatFragment fragment, long otherUserId)
	{
		List<UserMessage> msgList;
		boolean hasMore;
			
		msgList = messageStore.getMessages(otherUserId, true);
		hasMore = messageStore.hasMoreMessages(otherUserId);
		fragment.clearMessages();
		fragment.addMessages(msgList, hasMore, false);
	}

	@Override
	public boolean isTabsVisibleOverride()
	{
		return false;
	}

	@Override
	public boolean buildOptionsMenu(Menu menu)
	{
		MenuItem item;
		
		getMenuInflater().inflate(R.menu.menu_chat, menu);
		item = menu.findItem(R.id.actionAudioMessage);
		if (item != null)
		{
			item.setCheckable(true);
			item.setChecked(AppConfig.userMessageText2Speech);
		}
		item = menu.findItem(R.id.actionKeepChatProtocols);
		if (item != null)
		{
			item.setCheckable(true);
			item.setChecked(AppConfig.keepChatProtocols);
		}
		item = menu.findItem(R.id.actionExportMessages);
		if(item != null)
		{
			item.setTitle(getString(R.string.txtExportMessages));
		}
		item = menu.findItem(R.id.actionDeleteMessages);
		if(item != null)
		{
			item.setTitle(getString(R.string.txtDeleteMessages));
		}
		
		return true;
	}

	@Override
	public boolean prepareOptionsMenu(Menu menu)
	{
		MenuItem item;
		
		item = menu.findItem(R.id.actionDeleteMessages);
		if(item != null)
		{
			// Delete is offered only while chat protocols are kept.
			item.setVisible(AppConfig.keepChatProtocols);
		}
		return super.prepareOptionsMenu(menu);
	}

	@Override
	public boolean onExtraOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.actionAudioMessage:
			AppConfig.userMessageText2Speech = AppConfig.userMessageText2Speech ? false : true;
			item.setChecked(AppConfig.userMessageText2Speech);
			AppConfig.savePreferences();
			ServiceHelper.refreshSpeech();
			break;
		case R.id.actionKeepChatProtocols:
			// Toggling protocol keeping saves the preference and then refreshes the message
			// database instance.
			AppConfig.keepChatProtocols = AppConfig.keepChatProtocols ? false : true;
			item.setChecked(AppConfig.keepChatProtocols);
			AppConfig.savePreferences();
			MessageDatabase.refreshInstance();
			break;
		case R.id.actionChatSetTextSize:
			showLimitDialog();
			break;
		case R.id.actionExportMessages:
		{
			int tabIndex;
			
			tabIndex = getCurrentTabIndex();
			// Export and delete act on the current tab only when the index is inside the receiver
			// list; export needs an existing fragment.
			if(tabIndex > -1 && receivers != null && receivers.size()>tabIndex)
			{
				long userId;
				
				userId = receivers.get(tabIndex).id;
				if(fragmentsByUserId.containsKey(userId))
				{
					ChatFragment fragment;
					
					fragment = (ChatFragment) fragmentsByUserId.get(userId);
					fragment.exportMessages(receivers.get(tabIndex).name);
				}
			}
			break;
		}
		case R.id.actionDeleteMessages:
		{
			int tabIndex;
			
			tabIndex = getCurrentTabIndex();
			if(tabIndex > -1 && receivers != null && receivers.size()>tabIndex)
			{
				long userId;
				
				userId = receivers.get(tabIndex).id;
				if(fragmentsByUserId.containsKey(userId))
				{
					ChatFragment fragment;
					
					fragment = (ChatFragment) fragmentsByUserId.get(userId);
					fragment.clearMessages();
				}
				// Stored messages are deleted even when the tab's fragment was never created.
				messageStore.deleteMessages(userId);
			}
			break;
		}
		default:
			return false;
		}

		return true;
	}

	@Override
	protected AdOptions.MenuSection getAdType()
	{
		return AdOptions.CHAT;
	}

	@Override
	protected boolean isExtraAdEnabled()
	{
		return false;
	}

	public void refreshAllFragments()
	{
		for (Iterator it = fragmentsByUserId.values().iterator(); it.hasNext();)
		{

			ChatFragment fragment = (ChatFragment) it.next();
			fragment.refresh();
		}
	}

	/**
	 * Posts in the background only while NetworkService runs; the message is saved and re-rendered
	 * whether or not the post succeeded, and a failure shows the response's error text.
	 */
	public void sendMessage(final UserMessage msg)
	{
		try
		{
			if(NetworkService.getInstance().isRunning())
			{
				new AsyncTask<Void, Void, ServerTimeResponse>()
				{
					
					@Override
					protected ServerTimeResponse doInBackground(Void... params)
					{
						return NetworkService.getInstance().postMessage(msg);
					}
					
					@Override
					protected void onPostExecute(ServerTimeResponse response)
					{
						try
						{
							// Only a successful response stamps the server time and marks the
							// message SENT; otherwise it is saved with its previous status.
							if(response.isOk())
							{
								msg.serverTime = new Date(response.getServerTime());
								msg.status = UserMessage.MessageStatus.SENT;
							}
							messageStore.saveMessage(msg.userId, msg);
							if(fragmentsByUserId.containsKey(msg.userId))
							{
								ChatFragment fragment;
								
								fragment = (ChatFragment) fragmentsByUserId.get(msg.userId);
								fragment.renderMessages(true);
							}
							if(!response.isOk())
							{
								int textId;
								
								textId = response.getTranslationResource();
								ToastHelper.showErrorToast(ChatActivity.this, textId);
							}
						}
						catch(Exception e)
						{
							TrackerLog.logException("ChatActivity.onPostExecute.send", e);
						}
					}
					
				}.execute();
			}
			else
				ToastHelper.showToast(this, R.string.txtMsgNotSent);
		}
		catch(Exception e)
		{
			TrackerLog.logException("ChatActivity.onSendButtonAction", e);
		}
	}

	/**
	 * Rebuilds the receiver list as the all-friends entry followed by the friends, and replaces it
	 * only when the size or any id at the same position differs, so an unchanged list keeps the
	 * pager and its fragments.
	 */
	public void updateReceivers()
	{
		try
		{
			List<Receiver> updatedReceivers = new ArrayList<Receiver>();
			Receiver globalReceiver = new Receiver();
			globalReceiver.id = -1;
			globalReceiver.address = getString(R.string.txtChatMessageToAllFriends);
			globalReceiver.label = getString(R.string.txtChatMessageToAllFriends);
			globalReceiver.name = getString(R.string.txtChatMessageToAllFriends);
			updatedReceivers.add(globalReceiver);
			// Without a username it returns before replacing receivers, draining messages or
			// applying a preselection.
			if (AppConfig.getUsername() == null)
			{
				// Not logged in.
				return;
			}
			if(friends != null)
			{
				Iterator itFriends = friends.iterator();
				
				while (itFriends.hasNext())
				{
					updatedReceivers.add((Receiver) itFriends.next());
				}
			}
			if(this.receivers != null && this.receivers.size() == updatedReceivers.size())
			{
				int state = 0;
				
				while(state < this.receivers.size())
				{
					if(this.receivers.get(state).id != updatedReceivers.get(state).id)
					{
						this.receivers = updatedReceivers;
						notifyPagerChanged();
						break;						
					}
					state++;
				}
			}
			else
			{
				this.receivers = updatedReceivers;
				notifyPagerChanged();
			}
			// Runs after the list change so stored messages can reach new fragments and the
			// preselection can find the new tabs.
			refreshMessages();
			selectPreselectedReceiver();
		}
		catch (Exception e)
		{
			TrackerLog.logException("Error on ChatActivity.UpdateReceivers", e);
		}
	}

	/**
	 * Registers this activity for message callbacks, drains all queued messages into the store and
	 * switches to the tab of the first message's sender.
	 */
	public void refreshMessages()
	{
		try
		{
			TrackingService.addAppListener(this);
			List<UserMessage> list = NetworkService.getInstance().drainReceivedMessages();
			UserMessage firstMessage = null;
			for (Iterator it = list.iterator(); it.hasNext();)
			{
				UserMessage msg = (UserMessage) it.next();
				if(firstMessage == null)
					firstMessage = msg;
				storeMessage(msg);
			}
			if(firstMessage != null)
			{
				long senderId;
				
				senderId = firstMessage.getOtherUserId();
				this.preselectedUserId = senderId;
				selectPreselectedReceiver();
			}
		}
		catch (Exception e)
		{
			TrackerLog.logException("Error on checkReceivedMessageList", e);
		}
	}
	
}
