/*
 * Main map screen of the tracker app. It starts, pauses and stops the tracking service from the
 * options menu, and service callbacks refresh a status notice and the menu. It also sends drawer
 * picks, tool dialogs, friend menus, map long presses, notification intents and deep links to the
 * matching screens or map panels. Service and map listeners are added in onResume and removed in
 * onPause, so status and friend updates only arrive while the screen is in front. At most one map
 * panel is held in activeOverlay, and it is dismissed before another opens. Start-up work in
 * onAfterCreate and a once-per-minute prompt chain in onResume are ordered so that an earlier
 * prompt suppresses the later ones.
 */
package com.telriria.realtimetracker2.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.dto.Geofence;
import com.telriria.trackingservice.dto.MediaReference;
import com.telriria.trackingservice.dto.TrackPoint;
import com.telriria.trackingservice.dto.TrackingState;
import com.telriria.trackingservice.dto.UserProfile;
import com.telriria.trackingservice.service.AbstractGpsService;
import com.telriria.trackingservice.service.NetworkService;
import com.telriria.trackingservice.service.TrackingService;

import adapter.FriendsListAdapter;
import com.google.android.gms.ads.AdView;
import ads.AdOptions;
import ads.AdProvider;
import app.api.model.PurchaseResponse;
import app.billing.PurchaseInfo;
import app.billing.PurchaseManager;
import app.permission.PermissionChecker;
import choice.ChoiceAdapter;
import choice.ChoiceDialogFragment;
import app.config.AppConfig;
import app.fragment.MapScreenFragment;
import location.tracking.FriendListener;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import app.labels.TextProvider;
import listener.LocationListener2;
import app.map.TrackMapManager;
import app.map2.GenericMap;
import app.map2.RegionSource;
import app.map2.TrackInfoView;
import monitor.MovementMonitor;
import navigation.NavigationAdapter;
import navigation.NavigationItem;
import navigation.NavigationItems;
import app.tracking.notify.ServiceHelper;
import app.tracking.notify.ToastHelper;
import permission.PermissionHelper;
import app.receivers.ConnectivityChangeReceiver;
import app.map.config.MapBounds;
import region.MapCircle;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.gms.tasks.Task;
import app.timer.TimerManager;
import tools.MapLongPressItem;
import tools.ToolItem;
import tracking.CrashCause;
import tracking.CreditSource;
import tracking.MapProvider;
import tracking.PremiumFeature;
import tracking.LocationError;
import app.util2.AlertDialogUtil;
import app.util2.DateFormats;
import app.util2.GpsTool;
import app.util2.RemoteCommands;
import app.util2.TrackerLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends NavigationDrawerActivity implements ActionBar.OnNavigationListener, TrackingService.TrackingListener, GenericMap.TrackListener, LocationListener2{

	/**
	 * Created when the activity is constructed on the main thread, so everything posted through it
	 * (news dialog, status countdown, deep-link retries) runs on that thread. It is also handed to
	 * billing in createBillingConfig.
	 */
	private Handler handler5 = new Handler();

	/**
	 * Set while a stop runs on a background thread. stopTracking refuses a second stop while it is
	 * true, and onServiceStopped and onResume clear it.
	 */
	private boolean updateInProgress = false;

	/**
	 * Map panel currently shown over the map, or null. Back presses and any new panel dismiss it
	 * first, and each panel's close listener nulls it.
	 */
	private Panel activeOverlay;

	/**
	 * Latest scheduled countdown refresh from updateStatus. Only the runnable stored here may
	 * continue the countdown, so replacing or clearing it ends older chains.
	 */
	private Runnable pendingStatusUpdate;

	/**
	 * Friend-list observer built in onAfterCreate. It is added to the track manager in onResume
	 * and removed in onPause, and it stays null if onAfterCreate returned early.
	 */
	private FriendListener mapListener;

	/**
	 * Snapshot of tracks shown under the drawer's friends group. refreshFriends replaces it, and
	 * the adapter reads it for row ids and the row count.
	 */
	private List friends = new ArrayList<>();

	/**
	 * Drawer adapter created in createAdapter. refreshFriends and expandFriendsGroup rely on it
	 * having been built first.
	 */
	private NavigationAdapter friendsAdapter;

	/**
	 * Elapsed-realtime mark used by onResume: permissions are rechecked only when more than 60
	 * seconds have passed since it. handleIntent resets it to zero after a permission-problem
	 * notification, so the next check runs.
	 */
	public long lastAutoStartTime = 0;

	/**
	 * Elapsed-realtime time of the last prompt chain in onResume, which limits that chain to once
	 * per minute.
	 */
	private long lastResumeCheckTime=0;

	/**
	 * Static, so once onAfterCreate sets it false it stays false for later activity instances in
	 * the same process. checkRemoteMessages captures it before that happens.
	 */
	private static boolean firstRun=true;

	/**
	 * Set when a category search result writes a new query into the search view. The next onResume
	 * skips invalidateOptionsMenu once and then clears the flag.
	 */
	private boolean searchQueryPending=false;

	/**
	 * Search action view from the options menu, or null until buildOptionsMenu finds one.
	 */
	private SearchView searchView;

	/**
	 * Permission checker bound to this activity. Its checkPermissions result tells onResume
	 * whether a dialog was shown.
	 */
	private PermissionChecker trackingStarter;

	/**
	 * Static guard so that showUrlDialog shows its dialog at most once per process.
	 */
	private static boolean urlDialogShown;

	/**
	 * Value of isNavigationEnabled() taken when the drawer groups were built. onAdLoaded
	 * repopulates the list when ad presence no longer matches it.
	 */
	private boolean wasMapsAvailable;

	// ACTIVITY REQUEST CODES
	final int REQUEST_SETTINGS = 1;
	final int REQUEST_SETUP_WIZARD = 2;
	final int REQUEST_BATTERY_WIZARD = 4;
	final int REQUEST_FRIENDS = 5;
	final int REQUEST_PHOTO_UPLOAD = 6;
	final int REQUEST_CHAT = 7;
	final int REQUEST_SHARE = 8;
	final int REQUEST_REMOTE_COMMAND = 9;
	final int REQUEST_TRACKS = 10;
	/**
	 * Passed to the base class with every permission request made through requestPermissions
	 * below.
	 */
	final int REQUEST_PERMISSIONS = 11;
	final int REQUEST_GEOFENCES = 12;
	final int REQUEST_PRIVILEGE_SCHEDULE = 13;

	/**
	 * The permission checker is made here, before onCreate, so it already exists for the first
	 * startTracking call from onAfterCreate.
	 */
	public MainActivity() {
		trackingStarter = new PermissionChecker(this);
	}


	/**
	 * Opens the photo upload screen for a result under REQUEST_PHOTO_UPLOAD. Any failure to start
	 * it is only logged.
	 */
	private void openPhotoUpload(String videoInfoName) {
		try {
			Intent intent1 = new Intent(this, PhotoUploadActivity.class);

			startActivityForResult(intent1, REQUEST_PHOTO_UPLOAD);

		} catch (Exception exc) {
			TrackerLog.logException("Ex", exc);
		}
	}

	/**
	 * Asks the system to exempt this package from battery optimizations. It goes through
	 * launchIntent, so launch errors reach the catch here and are dropped silently.
	 */
	private void requestBatteryOptimizationExemption() {
		try {
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
			intent.setData(Uri.parse("package:" + getPackageName()));
			launchIntent(intent);
		}
		catch (Throwable _t){}
	}

	/**
	 * Every item must be a TextProvider, because the loop casts the list before the click handler
	 * exists. Each menu entry's id is its list index, which the click handler uses to fetch the
	 * item back and pass both to the listener. Exceptions from the listener are logged, and every
	 * click reports itself handled.
	 */
	public static void showPopupMenu(final Context _con, View anchor, final List _items, final ChoiceAdapter.OnItemClickListener _listener)
	{

		PopupMenu popup = new PopupMenu(_con, anchor);
		Menu popupMenu = popup.getMenu();

		// Starts at -1 so the first entry gets id 0, matching list index 0.
		int counter=-1;
		for (final TextProvider item : (List<TextProvider>) _items) {
			counter+=1;
			popupMenu.add(0,counter,0,item.getDisplayName(_con));
		}

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				try {
					TextProvider selectedItem = (TextProvider)_items.get(item.getItemId());
					_listener.onItemClicked(item.getItemId(),selectedItem);
				}
				catch (Exception exc)
				{
					TrackerLog.logException("Exception in showpopup", exc);
				}
				return true;
			}
		});

		popup.show();
	}

	/**
	 * Needs the tracking service running; otherwise only a toast is shown.
	 */
	private void openPrivilegeCenter(String _eventData) {

		if (TrackingService.isRunning) {
			PrivilegeCenterActivity.launch(this,_eventData);
		}
		else
		{
			ToastHelper.showToast(this, R.string.alert_no_privileges_not_running);
		}
	}


	/**
	 * Long.MIN_VALUE means no preselection: only ids above it are put in the "preselectedUserId"
	 * extra.
	 */
	private void openRemoteCommand(long _preselectUserId, String _eventData) {
		if (TrackingService.isRunning) {
			Intent intent = new Intent(this, RemoteCommandActivity.class);
			if (_preselectUserId > Long.MIN_VALUE) {
				intent.putExtra("preselectedUserId", _preselectUserId);
			}

			startActivityForResult(intent, REQUEST_REMOTE_COMMAND);
		}
		else
		{
			ToastHelper.showToast(this, R.string.alert_no_privileges_not_running);
		}

	}

	/**
	 * Opens the system exact-alarm permission screen. Any error is dropped silently.
	 */
	private void requestExactAlarmPermission() {
		try {
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
			launchIntent(intent);
		}
		catch (Throwable _t){}
	}

	/**
	 * addAccount adds the "configureaccount" flag. The result comes back to onActivityResult under
	 * REQUEST_SETTINGS, where a remote config change or a private-regions command is handled.
	 */
	private void openSettings(boolean addAccount, String _eventData) {
		try {
			Intent intent1 = new Intent(this, SettingsActivity.class);
			if (addAccount) {
				intent1.putExtra("configureaccount", true);
			}
			startActivityForResult(intent1, REQUEST_SETTINGS);

		} catch (Exception exc) {
			TrackerLog.logException("MainActivity Exc", exc);
		}
	}

	private void openSetupWizard(String _eventData) {
		try {

			Intent intent1 = new Intent(this, SetupWizardActivity.class);
			startActivityForResult(intent1, REQUEST_SETUP_WIZARD);

		} catch (Exception exc) {
			TrackerLog.logException("Ex", exc);
		}

	}

	/**
	 * Sharing needs the network service running and not flagged with too many failures. Each
	 * failing condition gets its own toast.
	 */
	private void openShare(String _eventData) {
		if (NetworkService.getInstance().isRunning())
		{

			if (!NetworkService.getInstance().hasTooManyFailures())
			{
				startActivityForResult(new Intent(this, ShareActivity.class), REQUEST_SHARE);

			}
			else
			{
				ToastHelper.showToast(this,R.string.error_account_not_available);
			}
		}
		else
		{
			ToastHelper.showToast(this,R.string.alert_no_privileges_not_running);
		}

	}

	private void openSmsCommand(String _eventData) {

		try {

			Intent intent1 = new Intent(this, SmsCommandActivity.class);
			startActivity(intent1);

		} catch (Exception exc) {
			TrackerLog.logException("Ex", exc);
		}
	}

	/**
	 * The dates are passed as epoch milliseconds, together with the fit flag, only when both are
	 * non-null. Otherwise the tracks screen opens with no range.
	 */
	private void openTracks(Date _startDate, Date _endDate, boolean _enableFitMapToBounds, String _eventData) {

		if (TrackingService.isRunning) {
			Intent intent = new Intent(this, TracksActivity.class);
			if (_startDate!=null && _endDate!=null)
			{
				intent.putExtra("START_DATE",_startDate.getTime());
				intent.putExtra("END_DATE",_endDate.getTime());
				intent.putExtra("FIT_MAP_TO_BOUNDS",_enableFitMapToBounds);

			}
			startActivityForResult(intent, REQUEST_TRACKS);
		}
		else
		{
			ToastHelper.showToast(this, R.string.alert_no_privileges_not_running);
		}
	}

	/**
	 * Opens the date-range panel on the map view. When it closes, a non-null result is read as a
	 * Date array [start, end] and opens the tracks screen for that range without fitting the map.
	 * A null result opens nothing.
	 */
	private void showWhenHaveBeenThere(List <MapBounds> _preselectedRegions, RegionSource _regionSource) {
		if (TrackingService.isRunning) {
			dismissActiveOverlay();
			WhenIHaveBeenTherePanel dateRangeEditor = new WhenIHaveBeenTherePanel(this,(ViewGroup)findViewById(R.id.map));
			activeOverlay = dateRangeEditor;
			dateRangeEditor.show(_preselectedRegions, new PanelListener() {
				@Override
				public void onPanelClosed(Panel _parent, boolean _cancelled, Object _result) {

					activeOverlay = null;

					Date[] values = (Date[])_result;

					if (values != null)
					{
						openTracks(values[0],values[1], false, null);
					}

				}
			}, _regionSource);
		}
		else
		{
			ToastHelper.showErrorToast(this, R.string.alert_no_privileges_not_running);
		}
	}



	/**
	 * Builds the confirmation text, adding a warning in front when unsent messages are queued. On
	 * YES it calls RemoteCommands.shutdownService.
	 */
	private void confirmResetGps() {

		String headerText="";

		if (NetworkService.getInstance().hasPendingMessages())
		{
			headerText =  getString(R.string.warning_unsent_messages)+"\n\n";
		}

		String dialogText = headerText+getString(R.string.option_reset_gps_description);
		AlertDialogUtil.showConfirmationDialog(this, getString(R.string.menu_reset_gps), dialogText, new AlertDialogUtil.ConfirmationCallback() {
			@Override
			public void onConfirmationResult(AlertDialogUtil.ConfirmationResult result) {
				if (result == AlertDialogUtil.ConfirmationResult.YES) {
					RemoteCommands.shutdownService(true, true, false, 0, false, -1);
				}
			}
		});

	}


	/**
	 * _stopIfDeclined only decides whether declining shows a missing-account error. startTracking
	 * passes true and onAfterCreate passes false.
	 */
	private void askSetupWizard(final boolean _stopIfDeclined) {
		AlertDialogUtil.showConfirmationDialog(this, getString(R.string.manual_auto_setup), getString(R.string.ask_start_setup_wizard), new AlertDialogUtil.ConfirmationCallback() {
			@Override
			public void onConfirmationResult(AlertDialogUtil.ConfirmationResult result) {
				if (result == AlertDialogUtil.ConfirmationResult.YES) {
					openSetupWizard(null);
				}
				else if (_stopIfDeclined) {
					ToastHelper.showErrorToast(MainActivity.this, R.string.error_user_has_no_account);
				}
			}
		});

	}


	/**
	 * Once the due time from AppConfig has passed, it starts the review request and stamps and
	 * saves the ask time at once. The stamp is therefore kept whatever the asynchronous flow's
	 * outcome.
	 */
	private void rateAppIfDue() {
		if (System.currentTimeMillis() > AppConfig.getAskRateDueTime())
		{
			requestReview();
			AppConfig.lastRateAskSystemTime = System.currentTimeMillis();
			AppConfig.savePreferences();
		}
	}


	/**
	 * Returns early unless a "sendurl_af" media entry exists, the ask flag is on, fewer than 5
	 * asks have been counted, the dialog hasn't shown in this process, and a username is set. The
	 * counter is raised before showing. YES turns asking off and opens the media. Declining turns
	 * it off only when the checkbox is ticked, so an unticked decline can be asked again in later
	 * processes until the count reaches 5.
	 */
	public static void showUrlDialog(final Activity _activity) {

		if (AppConfig.getVideoInfo("sendurl_af")==null || AppConfig.askSupportSendUrlCounter >=5 || !AppConfig.askSupportSendUrl || urlDialogShown || AppConfig.getUsername()==null || AppConfig.getUsername().length()<=0) {
			return;
		}
		urlDialogShown = true;
		AppConfig.incrementAskSupportCounter();


		LayoutInflater inflater = _activity.getLayoutInflater();
		View viewInflated = inflater.inflate(R.layout.checkbox_no_longer_ask, null);
		final CheckBox checkbox = (CheckBox)viewInflated.findViewById(R.id.chk_no_longer_ask);

		AlertDialogUtil.showCustomConfirmationDialog(_activity, _activity.getString(R.string.send_url_dialog_title), _activity.getString(R.string.send_url_dialog_text), _activity.getString(R.string.send_url_dialog), _activity.getString(R.string.send_url_dialog_decline), viewInflated, new AlertDialogUtil.ConfirmationCallback() {
				@Override
				public void onConfirmationResult(AlertDialogUtil.ConfirmationResult result) {
					if (result == AlertDialogUtil.ConfirmationResult.YES) {
						AppConfig.setAskSupportSendUrl(false);
						MainActivity.openSendUrl(_activity, "sendurl_af");
					} else if (checkbox.isChecked()) {
						AppConfig.setAskSupportSendUrl(false);
					}
				}
			});

	}



	/**
	 * Asks the Play review API for a review flow; on completion onReviewFlowComplete launches it.
	 * Only exceptions thrown while creating the request are caught here.
	 */
	private void requestReview() {
		try {
			final ReviewManager reviewApi = ReviewManagerFactory.create(this);
			MainActivity act = this;
			Task request = reviewApi.requestReviewFlow();
			request.addOnCompleteListener((task) -> act.onReviewFlowComplete(reviewApi, task));
		}
		catch (Exception exc)
		{
			TrackerLog.logException("Exception Rate App", exc);
		}
	}

	/**
	 * Passing true runs the permission check first, but its result does not stop the rest. If GPS
	 * must be on at start and is off, checkGpsEnabled shows a prompt and nothing starts. With a
	 * missing username or password, the setup wizard is offered instead of starting the service.
	 */
	private void startTracking(boolean _verifyGpsPermission)
	{
		if (_verifyGpsPermission)
		{
			trackingStarter.checkPermissions(true);
		}
		if (!AppConfig.enableGpsOnServiceStart || checkGpsEnabled()) {

			if (AppConfig.getUsername() == null || AppConfig.getUsername().length()<=0 || AppConfig.getPassword()==null || AppConfig.getPassword().length()<=0) {

				askSetupWizard(true);

			}
			else {
				TrackingService.startService(this);
			}
		}
	}

	/**
	 * Picks the intent that opens a media entry. The youtubeUrl is used only if some installed
	 * activity resolves it by default; otherwise the plain url is used, typed with its mimetype
	 * when one is set. From a MainActivity it launches via launchIntent so failures land in the
	 * catch; other contexts use their own startActivity. A missing entry or any failure shows the
	 * no-media toast.
	 */
	public static void openSendUrl(Context _context, String _videoInfoName) {

		try {
			MediaReference reference = AppConfig.getVideoInfo(_videoInfoName);


			Intent intent = null;

			if (reference != null) {

				// prefer the native url if an installed app can handle it
				if (reference.youtubeUrl != null) {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(reference.youtubeUrl));
					List<ResolveInfo> list = _context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
					// No default handler resolves the preferred URL, so it is dropped and the
					// plain url below is tried.
					if (list.size() == 0) {
						intent = null;
					}
				}
				if (intent == null && reference.url != null) {
					intent = new Intent(Intent.ACTION_VIEW);
					if (reference.mimetype == null) {
						intent.setData(Uri.parse(reference.url));
					} else {
						intent.setDataAndType(Uri.parse(reference.url), reference.mimetype);
					}
				}


			}
			if (intent != null) {
				if (_context instanceof MainActivity)
				{
					MainActivity act = (MainActivity)_context;
					act.launchIntent(intent);
				}
				else {
					_context.startActivity(intent);
				}

			} else {
				ToastHelper.showErrorToast(_context, R.string.now_media_available);
			}
		} catch (Throwable exc) {
			TrackerLog.logException("Exception startVideo", exc);
			ToastHelper.showErrorToast(_context, R.string.now_media_available);
		}
	}

	/**
	 * Fetches a news message at most once per hour. The check is skipped only while now lies
	 * within one hour after the stored time, so a stored time in the future lets it through.
	 * Example: last check at T, so T+30 min skips and T+61 min fetches.
	 */
	private void checkRemoteMessages() {

		final long now = System.currentTimeMillis();
		if (now >= AppConfig.timeLastNewsCheck && now <= AppConfig.timeLastNewsCheck + 1 * 60 * 60 * 1000) {
			return;
		}

		try {
			// Copied now because onAfterCreate sets firstRun to false before the asynchronous
			// reply arrives.
			final boolean fFirstRun = firstRun;

			final NetworkService.BinaryCallback callback = new NetworkService.BinaryCallback() {
				@Override
				public void onBinaryReceived(final byte[] _bytes) {

					// The reply is handled one second later on the main thread, where the dialog
					// can be shown.
					handler5.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {

								int newId = AppConfig.getNewsId();
								if (_bytes!=null) {
									String json = new String(_bytes,"UTF-8");

									JSONObject obj = new JSONObject(json);

									int mid = obj.getInt("id");
									Object msg = obj.get("message");

									// A message shows when its id is positive and newer than the
									// stored id, when its id is -100 on the first activity run in
									// the process, or when its id is -101. Only positive ids
									// advance the stored id. Example: stored 7 and reply 8 means
									// shown and 8 stored; a second reply of 8 shows nothing.
									if ((mid > 0 && AppConfig.getNewsId() < mid) || (mid == -100 && fFirstRun) || mid == -101)
									{
										if (msg != null && msg != JSONObject.NULL) {
											if (mid > 0) {
												newId = mid;
											}

											new AlertDialog.Builder(MainActivity.this).setMessage((String) msg).setNeutralButton("OK", null).show();

										}
									}

								}
								// Records the id and check time even when the reply was empty. If
								// parsing throws, nothing is recorded, so the next call fetches
								// again.
								AppConfig.setNewsCheck(newId, now);


							} catch (Exception exc) {

							}
						}
					},1000);
				}
			};

			// The fetch runs off the main thread in an AsyncTask; its callback posts back through
			// handler5.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... param) {
					NetworkService.getInstance().fetchNews(callback, true);
					return null;
				}

			}.execute();

		} catch (Exception exc) {

		}
	}



	/**
	 * Asks for confirmation only when unsent messages are queued; otherwise it stops right away.
	 */
	private void requestStopTracking() {


		if (NetworkService.getInstance().hasPendingMessages())
		{
			AlertDialogUtil.showConfirmationDialog(this, getString(R.string.menu_stop_tracking),getString(R.string.option_stop_server_online_warning), new AlertDialogUtil.ConfirmationCallback() {
				@Override
				public void onConfirmationResult(AlertDialogUtil.ConfirmationResult result) {
					if ( result == AlertDialogUtil.ConfirmationResult.YES) {
						stopTracking();
					}
				}
			});
		}
		else
		{
			stopTracking();
		}

	}

	/**
	 * Bundles this activity, the main-thread handler and the application context for
	 * PurchaseManager. purchaseAdFree adds a listener to a fresh instance.
	 */
	public PurchaseManager.CallerContext createBillingConfig() {
		PurchaseManager.CallerContext ctx = new PurchaseManager.CallerContext();
		ctx.activity = this;
		ctx.handler = handler5;
		ctx.context = AppConfig.appContext;

		return ctx;
	}

	/**
	 * Returns true only when Play services report SUCCESS. Otherwise the user is warned only if at
	 * least one map screen is configured and every one uses a Google Maps base layer. A
	 * user-resolvable status shows Play's own error dialog (request code 9000), whose cancel shows
	 * the missing-app info; other statuses show that info directly. Every non-success returns
	 * false, which skips billing setup in onAfterCreate.
	 */
	private boolean checkGooglePlayServices() {

		int googlePlayStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (googlePlayStatus != ConnectionResult.SUCCESS) {

			boolean useGoogleMaps = (AppConfig.getMapScreenItemCount()>0);
			for (int i = 0; i< AppConfig.getMapScreenItemCount(); i++)
			{
				if (AppConfig.getMapScreenItem(i).baseLayer.getProvider() != MapProvider.GOOGLE_MAPS)
				{
					useGoogleMaps = false;
					break;
				}
			}

			if (useGoogleMaps) {
				if (GooglePlayServicesUtil.isUserRecoverableError(googlePlayStatus)) {
					GooglePlayServicesUtil.getErrorDialog(googlePlayStatus, this, 9000, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface _dialog) {
							AlertDialogUtil.showInfoDialog(MainActivity.this, getString(R.string.error_missing_app),getString(R.string.warning_missing_google_play_services), null);
						}
					}).show();
				} else {
					AlertDialogUtil.showInfoDialog(this, getString(R.string.error_missing_app),getString(R.string.warning_missing_google_play_services), null);
				}
			}

			return false;
		}

		return true;

	}



	/**
	 * updateInProgress blocks a second stop until onServiceStopped or onResume clears it.
	 * awaitStop and the stop call run on a new thread, keeping them off the main thread.
	 */
	private void stopTracking() {

		if (updateInProgress)
		{
			ToastHelper.showErrorToast(this,R.string.warning_operation_pending);
			return;
		}

		updateInProgress=true;
		new Thread() {
			@Override
			public void run() {

				TrackingService.awaitStop(-1);

				TrackingService.stopTrackingService();

			}
		}.start();
	}

	/**
	 * Acts only while the timer-delay warning is shown, and then returns true so that onResume
	 * skips later prompts. If exact alarms or the battery exemption is missing, it asks for one:
	 * the battery exemption first, and the exact-alarm permission only once the exemption is
	 * granted. With both granted it shows manual instructions. Either way the warning is removed.
	 */
	private boolean checkBatteryOptimization() {
		boolean result = false;
		if (ServiceHelper.isDelayWarningShown())
		{
			if (!(TimerManager.canScheduleExactAlarms() && TimerManager.isBatteryOptimizationIgnored()))
			{
				boolean fAskExactAlarm = TimerManager.isBatteryOptimizationIgnored();
				boolean fAskBatteryExemption = !fAskExactAlarm;

				String exactAlarmAsk = getString((fAskExactAlarm)? R.string.warning_gps_grant_exact_alarm_permission: R.string.warning_gps_grant_ignore_battery_optimization_entire_app);

				AlertDialogUtil.showConfirmationDialog(this, getString(R.string.warning_gps_timer_delays_title), exactAlarmAsk, new AlertDialogUtil.ConfirmationCallback() {
					@Override
					public void onConfirmationResult(AlertDialogUtil.ConfirmationResult result) {
						if ( result == AlertDialogUtil.ConfirmationResult.YES) {
							if (fAskBatteryExemption)
							{
								requestBatteryOptimizationExemption();
							}
							else
							{
								requestExactAlarmPermission();
							}

						}
					}
				});
			}
			else {

				AlertDialogUtil.showInfoDialog(this, getString(R.string.warning_gps_timer_delays_title), getString(R.string.warning_gps_timer_delays_solution_instructions_camera), null);
			}
			ServiceHelper.removeWarning(LocationError.TIMER_DELAYS);
			result = true;
		}

		return result;
	}

	/**
	 * Copies the manager's tracks into friends so the adapter reads a snapshot. When none are
	 * available the old list stays, but the adapter is still notified and the group expanded. Does
	 * nothing before the adapter exists.
	 */
	private void refreshFriends() {
		if (friendsAdapter!=null) {

			List friends = null;
			if (TrackMapManager.getInstance()!=null) {
				friends = TrackMapManager.getInstance().getAllTracks();
			}
			if (friends != null) {
				this.friends = new ArrayList(friends);
			}
			friendsAdapter.notifyDataSetChanged();

			expandFriendsGroup();
		}
	}


	/**
	 * Dismisses the panel with true and forgets it. Does nothing when no panel is open.
	 */
	private void dismissActiveOverlay()
	{
		if (activeOverlay!=null)
		{
			activeOverlay.dismiss(true);
			activeOverlay = null;
		}
	}


	/**
	 * On YES opens the system location settings.
	 */
	private void confirmGpsSettings() {

		AlertDialogUtil.showConfirmationDialog(this, getString(R.string.warning_gps_not_enabled), getString(R.string.alert_gps_disabled_goto_settings), new AlertDialogUtil.ConfirmationCallback() {
			@Override
			public void onConfirmationResult(AlertDialogUtil.ConfirmationResult result) {
				if (result == AlertDialogUtil.ConfirmationResult.YES) {
					openLocationSettings(null);
				}
			}
		});
	}


	/**
	 * Shown when the device has no GPS feature. Confirming turns off enableGpsOnServiceStart and
	 * saves it, then retries startTracking, which now skips the GPS check because of its
	 * short-circuit condition.
	 */
	private void confirmResumeTracking() {

		AlertDialogUtil.showConfirmationDialog(this, getString(R.string.warning_gps_not_enabled), getString(R.string.alert_gps_disabled_confirm_resume), new AlertDialogUtil.ConfirmationCallback() {
			@Override
			public void onConfirmationResult(AlertDialogUtil.ConfirmationResult result) {
				if (result == AlertDialogUtil.ConfirmationResult.YES) {
					AppConfig.enableGpsOnServiceStart = false;
					AppConfig.savePreferences();
					startTracking(true);

				}
			}
		});
	}

	/**
	 * Both callbacks only rebuild the drawer's friend list; the icon arguments are not used.
	 */
	private void initMapListener() {

		mapListener = new FriendListener() {
			@Override
			public void onFriendListChanged() {

				refreshFriends();

			}

			@Override
			public void onFriendIconChanged(UserProfile _track, Bitmap _icon, float _hotX, float _hotY) {
				refreshFriends();

			}
		};
	}

	/**
	 * Logged in means both a non-empty username and a non-empty password are stored.
	 */
	private boolean isLoggedIn()
	{
		return !(AppConfig.getUsername()==null || AppConfig.getUsername().length()<=0 || AppConfig.getPassword()==null || AppConfig.getPassword().length()<=0);
	}

	/**
	 * Returns true when the package manager query throws, after showing a toast and logging the
	 * error.
	 */
	private boolean hasGpsFeature() {

		boolean hasGps = true;
		try {
			hasGps = getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
		} catch (Exception exc) {
			ToastHelper.showErrorToast(this, R.string.warning_error_checking_gps_capabilities);
			TrackerLog.logException("Ex in deviceHasGps", exc);
		}
		return hasGps;
	}

	/**
	 * Service callbacks may arrive on another thread, so the UI work is posted to the main thread.
	 * Clearing updateInProgress here lets the next stop request through.
	 */
	@Override
	public void onServiceStopped(){
		runOnUiThread(new Runnable() {
				@Override
				public void run() {

					updateInProgress=false;
					invalidateOptionsMenu();
					updateStatus(false, false, null, null);

				}
			});
	}

	@Override
	public void onServiceStarted() {
	}


	/**
	 * Expands the friends group found by its type. It needs friendsAdapter, which createAdapter
	 * sets.
	 */
	private void expandFriendsGroup()
	{
		if (expandableList!=null) {
			int groupId = friendsAdapter.getGroupPosition(NavigationItem.ItemType.FRIENDS);
			expandableList.expandGroup(groupId);
		}
	}

	/**
	 * Results are matched by request code. Settings can ask to open the private-regions panel, and
	 * geofences to edit GeofencesActivity.pendingGeofence on the map, going back to the list on
	 * cancel. Tracks can ask for the date-range panel, and friends (only with RESULT_OK) apply a
	 * chosen action to that friend.
	 */
	@Override
	protected void onActivityResult(int _requestCode, int _resultCode, Intent _data) {
		super.onActivityResult(_requestCode, _resultCode, _data);

		if (_requestCode == REQUEST_SETTINGS) {
			if (_data!=null)
			{
				if (_data.hasExtra("reason") && _data.getStringExtra("reason").equals("remoteconfigchange"))
				{
					try {
						ToastHelper.showToast(this, R.string.status_configuration_updated);
					} catch (Exception exc) {

					}
				}
				else if (_data.hasExtra("cmd") && _data.getStringExtra("cmd").equals("setprivateregions"))
				{
					dismissActiveOverlay();
					PrivateRegionsPanel privateRegionsPanel = new PrivateRegionsPanel(this, (ViewGroup) findViewById(R.id.map));
					activeOverlay = privateRegionsPanel;
					privateRegionsPanel.show(null, new PanelListener() {
						@Override
						public void onPanelClosed(Panel _parent, boolean _cancelled, Object _result) {
							activeOverlay = null;
						}
					},RegionSource.AUTOZOOM);
				}

			}
		}
		else if (_requestCode == REQUEST_GEOFENCES)
		{
			if (_data!=null && _data.hasExtra("cmd") && _data.getStringExtra("cmd").equals("setgeofenceregion"))
			{
				showGeofenceEditor(GeofencesActivity.pendingGeofence, true, RegionSource.AUTOZOOM);
			}
		}
		else if (_requestCode == REQUEST_TRACKS)
		{
			if (_data!=null && _data.hasExtra("cmd") && _data.getStringExtra("cmd").equals("whenIHaveBeenThereSearch"))
			{
				dismissActiveOverlay();
				showWhenHaveBeenThere(null, RegionSource.NONE);
			}
		}
		else if (_requestCode == REQUEST_FRIENDS)
		{
			if (_resultCode==RESULT_OK && _data!=null)
			{

				// The chosen friend is looked up by id among all tracks, using -1 when the extra
				// is missing. Nothing happens if no track matches.
				long preselectedUserId = _data.getLongExtra("friendId", -1);
				List <UserProfile> tracks = TrackMapManager.getInstance().getAllTracks();
				UserProfile t = null;
				if (tracks != null) {

					for (UserProfile item : tracks) {
						if (item.id == preselectedUserId) {
							t = item;
							break;
						}
					}
				}

				if (t!=null) {

					FriendsListAdapter.FriendAction selectedEvent = null;

					if (_data.hasExtra("selectedEvent")) {
						// The action arrives as the enum constant's name; valueOf throws for an
						// unknown name.
						selectedEvent = FriendsListAdapter.FriendAction.valueOf(_data.getStringExtra("selectedEvent"));
					}

					GenericMap mapFragmentUI = TrackMapManager.getInstance().findLatestLayer();

					if (mapFragmentUI != null) {
						handleFriendAction(mapFragmentUI, t, selectedEvent);
					}
					else
					{
						ToastHelper.showErrorToast(this, R.string.error_map_not_created);
					}
				}
			}
		}

		// A result without data from any of these four screens pauses ads.
		if (_data == null && (_requestCode == REQUEST_FRIENDS|| _requestCode == REQUEST_CHAT || _requestCode == REQUEST_SETTINGS|| _requestCode == REQUEST_TRACKS))
		{
			pauseAds();
		}

	}

	/**
	 * Runs the start-up sequence. An unrecoverable error shows a dialog that finishes the activity
	 * and skips everything else here. Otherwise it sets up the map listener and news check, then
	 * auto-starts tracking when logged in, or looks up the server address on a background thread
	 * when not. Next come the launch intent, billing when Play services are available, the install
	 * referrer, a setup wizard offer when there is no username, and a one-time report of the last
	 * crash reason, which is cleared before showing.
	 */
	@Override
	protected void onAfterCreate(Bundle _savedInstanceState) {
		getSupportActionBar().setBackgroundDrawable(null);

		NetworkService.loadPackageInfo(this);

		if (AppConfig.unrecoverableError)
		{
			AlertDialogUtil.showInfoDialog(this, getString(R.string.force_exit_title), getString(R.string.force_exit_error), new AlertDialogUtil.ActionCallback() {
				@Override
				public void onAction() {
					MainActivity.this.finish();
				}
			});
			return;
		}


		boolean loggedIn = isLoggedIn();

		// Must run before onResume, which registers mapListener only when it is non-null.
		initMapListener();

		checkRemoteMessages();


		// if the app is already logged in, we auto start the tracking when the Activity is created
		if (loggedIn)
		{
			startTracking(false);
		}
		else
		{
			new Thread()
			{
				@Override
				public void run(){
					try{
						NetworkService.getInstance().initServerAddress(false, null);

					}
					catch (Exception exc)
					{

					}
				}
			}.start();
		}

		handleIntent(getIntent());

		if (checkGooglePlayServices()) {
			PurchaseManager.initAppPurchase(createBillingConfig());
		}

		trackInstallReferrer();

		if (AppConfig.getUsername() == null || AppConfig.getUsername().length()==0)
		{
			askSetupWizard(false);
		}

		CrashCause cause = AppConfig.lastCrashReason;
		if (cause!=null)
		{
			String description = cause.getIconLabel(this);
			AppConfig.saveCrashReason(null);
			AlertDialogUtil.showInfoDialog(this,getString(R.string.alert_last_crash),description, null);
		}
		// Cleared last so that checkRemoteMessages above still saw the first-run value.
		firstRun = false;
	}

	/**
	 * On devices with a hardware menu key, uses reflection to clear ViewConfiguration's private
	 * sHasPermanentMenuKey flag so the action bar shows its overflow menu. Any failure leaves the
	 * default.
	 */
	@Override
	protected void onBeforeCreate(Bundle _savedInstanceState) {

		try {
			ViewConfiguration config = ViewConfiguration.get(this);

			if (config.hasPermanentMenuKey()) {

				Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
				if (menuKeyField != null) {
					menuKeyField.setAccessible(true);
					menuKeyField.setBoolean(config, false);
				}
			}
		} catch (Throwable exc) {

		}
	}


	/**
	 * Updates the drawer notice from the service state. A call with _host null cancels any
	 * countdown. A call from a scheduled runnable goes on only while that runnable is still
	 * pendingStatusUpdate, so stale runnables end silently.
	 */
	private void updateStatus(final boolean _serviceRunning, final boolean _enableGps, final TrackingState _record, final Runnable _host) {
		if (pendingStatusUpdate!=null && _host == null)
		{
			pendingStatusUpdate = null;
		}

		if (pendingStatusUpdate != _host)
		{
			return;
		}

		String msg = null;

		// Priority order: stopped, then paused (GPS off while it should be on at start and not
		// kept on for viewers), then the movement state of an active record.
		if (!_serviceRunning)
		{
			msg = getString(R.string.option_drawer_indicator_tracking_stopped);
		}
		else if (!_enableGps && AppConfig.enableGpsOnServiceStart && !AppConfig.gpsOnViewers)
		{
			msg = getString(R.string.option_drawer_indicator_tracking_paused);
		}
		else if (_record!=null && _record.active && _record.state!=null)
		{


			// For NOT_RUNNING, lastFixTime is read as an elapsed-realtime target. With a target
			// 5,000 ms ahead, seconds is 5: the notice shows the estimate and a runnable re-runs
			// this after 1 second. Once seconds reaches 0, msg stays null and the notice hides.
			// Integer division truncates, so 1,999 ms shows as 1 second.
			if (_record.state == MovementMonitor.MovementState.NOT_RUNNING) {

				final long wakeSystemTime = _record.lastFixTime;
				if (wakeSystemTime>-1) {

					int seconds = (int) (((wakeSystemTime - SystemClock.elapsedRealtime()) / 1000));
					if (seconds > 0) {

						msg = getString(R.string.ui_indicator_tracking_active_estimation, TrackInfoView.formatDuration(this, seconds, false, false, false));
						pendingStatusUpdate = new Runnable() {
							@Override
							public void run() {
								updateStatus(_serviceRunning, _enableGps, _record, this);
							}
						};
						handler5.postDelayed(pendingStatusUpdate, 1000);
					}
				}
				else
				{
					msg = getString(R.string.movement_state_not_live);
				}
			}
			else {
				// Other states map to their own notice text; states not listed leave msg null.
				switch (_record.state) {
					case ACCELERATION:
						msg = getString(R.string.movement_state_accelerator_only);
						break;
					case NETWORK_LOCATION:
						msg = getString(R.string.movement_state_network_only);
						break;
					case ACCELERATOR_AND_NETWORK_LOCATION:
						msg = getString(R.string.movement_state_mixed);
						break;
				}

			}
		}


		// The notice text is emptied before hiding, so no old text remains.
		if (msg!=null) {
			showNotice(msg);
			fadeInNotice();
		}
		else
		{
			showNotice("");
			hideNotice();
		}


	}

	/**
	 * Handles two link forms. A "page=showcoords" query with lat, lon, acc, time and user builds a
	 * search result and places it on the newest map layer. A link with the scheme checked below
	 * and a path "/deeplink/<section>/<rest>" opens the screen named by section, passing "/<rest>"
	 * plus the original query and fragment. All errors are logged.
	 */
	private void handleDeepLink(Uri _uri)
	{
		try {

			String page = _uri.getQueryParameter("page");

			if ("showcoords".equals(page)) {
				String param_id = _uri.getQueryParameter("lat");
				String param_lon = _uri.getQueryParameter("lon");
				String param_acc = _uri.getQueryParameter("acc");
				String param_time = _uri.getQueryParameter("time");
				String param_user = _uri.getQueryParameter("user");

				if (param_id != null && param_lon != null && param_acc != null && param_time != null && param_user != null) {
					try {
						SearchDialog.SearchResult result = new SearchDialog.SearchResult();

						result.setLocation(Double.parseDouble(param_id), Double.parseDouble(param_lon));
						result.setScore(Double.parseDouble(param_acc));
						result.setTag(param_user);
						result.setTitle2(getString(R.string.label_shared_place_by, param_user));
						// The time parameter is in epoch seconds, so it is multiplied by 1000 for
						// Date.
						String formattedDate = DateFormats.dateTimeMedium.format(new Date(Long.parseLong(param_time) * 1000));

						String categoryId = getString(R.string.label_shared_place_details, formattedDate);
						result.setCategoryId(categoryId);

						// retries until the map layer exists
						Runnable addFromLink = new Runnable() {

							// Counts retries: after the first run, up to 10 more attempts follow
							// one second apart. If no map layer appears in roughly 10 seconds, the
							// result is dropped.
							int attempts = 0;

							@Override
							public void run() {
								try {
									if (TrackMapManager.getInstance().findLatestLayer() != null) {
										TrackMapManager.getInstance().findLatestLayer().showSearchResult(result);
									} else if (attempts < 10) {
										attempts += 1;
										handler5.postDelayed(this, 1000);
									}

								} catch (Exception exc) {
									TrackerLog.logException("Exception parseIntentURI2", exc);
								}
							}
						};

						addFromLink.run();
					} catch (Exception exc) {
						TrackerLog.logException("Exception parseIntentURI", exc);
					}
				}
			}
			else if ("greenalprtt2".equals(_uri.getScheme()))
			{
				String path = _uri.getPath();

				if (path!=null && path.startsWith("/deeplink/"))
				{
					String uriForIntent="";

					// Example: path "/deeplink/chat/a/b" leaves "chat/a/b", so section is "chat"
					// and the rest is "/a/b". Path "/deeplink/chat" leaves an empty rest, which
					// becomes "/". An empty section matches no case below.
					int trimIndex = "/deeplink/".length();
					String substring = path.substring(trimIndex);
					String [] parts = substring.split("/");
					String section="";
					if (parts.length>0)
					{
						section = parts[0];

						uriForIntent = substring.substring(section.length());
						if (!uriForIntent.startsWith("/"))
						{
							uriForIntent = "/"+uriForIntent;
						}
					}

					// Rebuilds the link with the same scheme, the stripped path and the original
					// encoded query and fragment. The result is handed to the target screen as
					// event data.
					Uri.Builder uriBuilder  = new Uri.Builder();
					uriBuilder.scheme(_uri.getScheme());
					uriBuilder.encodedPath(uriForIntent);
					uriBuilder.encodedQuery(_uri.getEncodedQuery());
					uriBuilder.encodedFragment(_uri.getEncodedFragment());

					uriForIntent = uriBuilder.toString();

					int requestCode=-1;

					// Tracking is started first when it isn't running, because several targets
					// below check TrackingService.isRunning and only show a toast when it is
					// false.
					if (!TrackingService.isRunning)
					{
						startTracking(false);
					}

					// Two steps: the section name maps to a code, then the code maps to an action.
					// An unknown section leaves -1, and nothing opens.
					switch (section) {

						case "privilegecenter":
							requestCode = 0;
							break;
						case "privilegeschedule":
							requestCode = 1;
							break;
						case "geofence":
							requestCode = 2;
							break;
						case "chat":
							requestCode = 3;
							break;
						case "share":
							requestCode = 4;
							break;
						case "remotecommand":
							requestCode = 5;
							break;
						case "sms":
							requestCode = 6;
							break;
						case "settings":
							requestCode = 7;
							break;
						case "batterywizared":
							requestCode = 8;
							break;
						case "friends":
							requestCode = 9;
							break;
						case "gpsoptions":
							requestCode = 10;
							break;
						case "help":
							requestCode = 11;
							break;
						case "iconupload":
							requestCode = 12;
							break;
						case "tools":
							requestCode = 13;
							break;
						case "moretools":
							requestCode = 14;
							break;
						case "tracks":
							requestCode = 15;
							break;
						case "whenIHaveBeenThere":
							requestCode = 16;
							break;
					}

					switch (requestCode) {

						case 0:
							openPrivilegeCenter(uriForIntent);
							break;
						case 1:
							PrivilegeScheduleActivity.startFromLink(this,uriForIntent,REQUEST_PRIVILEGE_SCHEDULE);
							break;
						case 2:
							openGeofences(null, uriForIntent);
							break;
						case 3:

							openChat(Long.MIN_VALUE, uriForIntent);
							break;
						case 4:
							openShare(uriForIntent);
							break;
						case 5:
							openRemoteCommand(-1, uriForIntent);
							break;
						case 6:
							openSmsCommand(uriForIntent);
							break;
						case 7:

							openSettings(false, uriForIntent);
							break;
						case 8:
							openBatteryWizard(uriForIntent);

							break;
						case 9:
							openFriends(uriForIntent);
							break;
						case 10:
							openLocationSettings(uriForIntent);
							break;
						case 11:
							openHelp(this);
							break;
						case 12:
							openPhotoUpload(uriForIntent);
							break;
						case 13:

							showToolsDialog();
							break;

						case 14:


							showMoreToolsDialog();
							break;

						case 15:
							openTracks(null, null, true, uriForIntent);
							break;

						case 16:
							showWhenHaveBeenThere(null, RegionSource.NONE);
							break;


					}



				}

			}
		}
		catch (Exception exc)
		{
			TrackerLog.logException("Exception in parseIntentURI for Uri "+_uri,exc);
		}
	}


	/**
	 * Reports the service as running with GPS off, so updateStatus may show the paused notice. The
	 * menu items are refreshed too.
	 */
	@Override
	public void onStatusChanged() {


		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				invalidateOptionsMenu();
				updateStatus(true, false, null, null);
			}
		});
	}

	/**
	 * Reports running with GPS on and no record, which cancels any countdown and hides the notice.
	 */
	@Override
	public void onTrackingResumed() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				invalidateOptionsMenu();
				updateStatus(true, true, null, null);

			}
		});

	}

	/**
	 * Uses the same arguments as onTrackingResumed, so the notice hides and any countdown is
	 * cancelled.
	 */
	@Override
	public void onTrackingStopped(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				invalidateOptionsMenu();
				updateStatus(true, true, null, null);

			}
		});

	}


	/**
	 * Passes the live record so the movement state or countdown can be shown. The callback may
	 * arrive off the main thread.
	 */
	@Override
	public void onStatusUpdate(final TrackingState _record) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				updateStatus(true, true, _record, null);

			}
		});
	}

	/**
	 * Records whether navigation is enabled at build time, for onAdLoaded to compare against.
	 */
	@Override
	protected List createGroups() {

		wasMapsAvailable = isNavigationEnabled();

		List groups = NavigationItems.buildItems(this);

		return groups;
	}


	/**
	 * Builds the drawer adapter. Its friends group shows one row per entry in friends plus a final
	 * add-friend row. Ad configuration is set up first.
	 */
	@Override
	protected NavigationAdapter createAdapter(List groups) {

		createAdConfig();

		NavigationAdapter result = friendsAdapter = new NavigationAdapter(groups, null) {

			@Override
			public long getChildId(int groupPosition, int childPosition) {
				// Positions past the list, which means the extra last row, get id 0. getChildView
				// and onChildSelected treat id 0 as the add-friend entry.
				return (friends.size()>childPosition)? ((UserProfile)friends.get(childPosition)).id:0;
			}

			@Override
			public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

				View v = convertView;
				if (convertView == null) {
					LayoutInflater vi = (LayoutInflater) MainActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.item_friend, null);
				}


				TextView text1 = v.findViewById(R.id.title);
				TextView text2 = v.findViewById(R.id.tracked_since);

				ImageView icon = v.findViewById(R.id.icon);

				String trackedUserName = null;

				long trackId = getChildId(groupPosition,childPosition);

				if (trackId == 0)
				{
					trackedUserName = getString(R.string.option_drawer_item_add_friend);
					text1.setText(trackedUserName);
					text1.setTypeface(null, Typeface.ITALIC);
					icon.setVisibility(View.GONE);
					text2.setVisibility(View.GONE);
				}
				else
				{
					// If the track is no longer known, the row keeps the recycled view's content
					// or the layout's defaults.
					UserProfile track = TrackMapManager.getInstance().findTrack(trackId);

					if (track != null) {

						trackedUserName = track.status;

						// Long statuses are shortened: a 30-character status shows its first 25
						// characters plus the ellipsis string.
						if (trackedUserName.length() > 25) {
							trackedUserName = trackedUserName.substring(0, 25) + getString(R.string.suffix_three_dots);
						}
						String statusText = null;
						if (track.settings != null) {

							// Adds the seconds elapsed since trackedSince to the position
							// timestamp before formatting. Example: timestamp 120 with 30 s
							// elapsed formats 150 as a duration.
							long diff = ((SystemClock.elapsedRealtime() - track.trackedSince) / 1000);

							long timeLastOnline = track.settings.timestamp + diff;
							statusText = TrackInfoView.formatDuration(MainActivity.this, timeLastOnline, false, false, false);

						} else {
							statusText = MainActivity.this.getString(R.string.option_drawer_item_show_screen);
						}

						text1.setText(trackedUserName);
						text2.setText(statusText);
						text1.setTypeface(null, Typeface.BOLD);
						text2.setVisibility(View.VISIBLE);
						icon.setVisibility(View.VISIBLE);
						if (track.picture != null) {
							icon.setImageBitmap(track.picture);
						} else {
							icon.setImageResource(R.drawable.pos_avatar_placeholder);
						}
					}
				}

				return v;
			}


			@Override
			public int getChildrenCount(int groupPosition) {

				// The +1 is the add-friend row.
				return friends.size() + 1;

			}

		};
		return result;


	}

	public boolean isOverlayActive() {
		return false;
	}

	public boolean isExclusiveListener() {
		return false;
	}

	/**
	 * Map taps on a friend open the friend menu as a dialog, with vibration.
	 */
	@Override
	public void onFriendSelected(GenericMap _mapControl, UserProfile _track) {

		showFriendMenu(_mapControl, _track, true, null, false);


	}

	/**
	 * Rebuilds the drawer list whenever ad visibility changes.
	 */
	@Override
	protected void onAdVisibilityChanged(boolean _visible) {
		populateList(true);
	}

	@Override
	protected boolean isExtraAdEnabled()
	{
		return (AdOptions.menuSection != null && AdOptions.menuSection != AdOptions.MenuSection.NONE);
	}

	@Override
	protected AdOptions.MenuSection getAdType()
	{
		return AdOptions.menuSection;

	}

	@Override
	public void onNoTabSelected() {
		showMainFragment();
		setTitle(R.string.app_name);
	}

	/**
	 * Puts a new map screen fragment in the container each time no tab is selected.
	 */
	private void showMainFragment() {
		MapScreenFragment mapScreen = MapScreenFragment.newInstance(this);
		getSupportFragmentManager().beginTransaction().replace(2131230980, mapScreen).commit();
	}


	/**
	 * In the friends group, the add-friend row (id 0) opens the friends screen and is not
	 * consumed. A real friend opens a popup menu anchored to its row, which closes the drawer
	 * after a choice. That case counts as consumed even if the track has vanished.
	 */
	@Override
	protected boolean onChildSelected(View groupView, NavigationItem m, int groupPosition, long _trackId) {

		boolean consume = false;
		switch (m.getType())
		{
			case FRIENDS:
				if (_trackId == 0)
				{
					openFriends(null);
				}
				else {

					UserProfile track = TrackMapManager.getInstance().findTrack(_trackId);
					final GenericMap mapFragmentUI = TrackMapManager.getInstance().findLatestLayer();
					if (track != null) {
						showFriendMenu(mapFragmentUI, track, false, groupView, true);
					}
					consume = true;
				}
				break;
		}


		return consume;
	}

	/**
	 * Each handled entry opens its screen, drops the selection and closes the drawer. Other types
	 * return the default SelectionResult.
	 */
	@Override
	protected SelectionResult onGroupSelected(NavigationItem item) {

		SelectionResult result = new SelectionResult();
		switch (item.getType())
		{
			case AD_FREE_1_YEAR:
				showAdFreeDialog();
				result.keepSelection = false;
				result.closeDrawer = true;
				break;
			case FRIENDS:
				openFriends(null);
				result.keepSelection = false;
				result.closeDrawer = true;
				break;
			case PRIVILEGE_CENTER:
				openPrivilegeCenter(null);
				result.keepSelection = false;
				result.closeDrawer = true;
				break;
			case SHARE:
				openShare(null);
				result.keepSelection = false;
				result.closeDrawer = true;
				break;
			case CHAT:
				openChat(Long.MIN_VALUE, null);
				result.keepSelection = false;
				result.closeDrawer = true;
				break;
			case TRACKS:
				openTracks(null, null, true, null);
				result.keepSelection = false;
				result.closeDrawer = true;
				break;
			case GEOFENCE:
				openGeofences(null, null);
				result.keepSelection = false;
				result.closeDrawer = true;
				break;
		}
		return result;
	}

	/**
	 * Dispatches one friend action. The external map and navigation actions need a known position
	 * and launch through launchIntent; a failure shows the navigation-app toast. The map and
	 * detail actions need a map layer. Messages and remote commands apply only to other users, and
	 * icon change only to the signed-in user's own track, matching what showFriendMenu offers.
	 */
	private void handleFriendAction(GenericMap mapView, UserProfile track, FriendsListAdapter.FriendAction event) {
		if (event == FriendsListAdapter.FriendAction.SHOW_ON_EXTERNAL_APP || event == FriendsListAdapter.FriendAction.LAUNCH_GOOGLE_NAVIGATION) {

			if (track.settings != null) {

				String uri = null;

				if (event == FriendsListAdapter.FriendAction.SHOW_ON_EXTERNAL_APP) {
					uri = "geo:" + track.settings.longitude + "," + track.settings.latitude + "?z=15";

				} else if (event == FriendsListAdapter.FriendAction.LAUNCH_GOOGLE_NAVIGATION) {
					uri = "google.navigation:q=" + track.settings.longitude + "," + track.settings.latitude;

				}
				try {

					launchIntent(new Intent(android.content.Intent.ACTION_VIEW,
							Uri.parse(uri)));
				} catch (Exception exc) {
					ToastHelper.showErrorToast(this, R.string.error_navigation_app_not_installed);
				}

			}

		} else if (event == FriendsListAdapter.FriendAction.SHOW_ON_MAP) {
			if (mapView != null) {
				mapView.onTrackSelected(track);
			}
			else
			{
				ToastHelper.showWarningToast(this,getString(R.string.warning_function_not_available_in_screen, getString(R.string.menu_map)));
			}

		} else if (event == FriendsListAdapter.FriendAction.SEND_MESSAGE && AppConfig.getUsername()!=null && !AppConfig.getUsername().equals(track.displayName)) {
			openChat(track.id, null);
		} else if (event == FriendsListAdapter.FriendAction.SEND_REMOTE_COMMAND && AppConfig.getUsername()!=null && !AppConfig.getUsername().equals(track.displayName)) {
			openRemoteCommand(track.id, null);
		}
		else if (event == FriendsListAdapter.FriendAction.CHANGE_ICON && AppConfig.getUsername()!=null && AppConfig.getUsername().equals(track.displayName)) {
			openPhotoUpload(null);
		}
		else if (event == FriendsListAdapter.FriendAction.SHOW_DETAILS)
		{
			if (mapView != null) {
				mapView.showTrackInfo(track);
				mapView.onTrackSelected(track);
			}
			else
			{
				ToastHelper.showWarningToast(this,getString(R.string.warning_function_not_available_in_screen, getString(R.string.menu_map)));
			}
		}
		else if (event == FriendsListAdapter.FriendAction.ADD_GEOFENCE)
		{
			String trackedUserName=track.displayName;
			TrackPoint position = track.settings;
			if (position != null) {
				createGeofence(trackedUserName, position.longitude, position.latitude, false, true, true, RegionSource.AUTOZOOM);
			}
		}
	}

	/**
	 * Inflates the search menu and, when its action view is a SearchView, expands it and handles
	 * submits. Empty queries are left unhandled. A chosen result with a real latitude goes to the
	 * newest map layer. A result whose latitude is Double.MIN_VALUE is treated as a category and
	 * becomes a new "osm: category:" query.
	 */
	@Override
	public boolean buildOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.search_menu, menu);
		MenuItem searchItem = menu.findItem(R.id.action_search);
		View els = searchItem.getActionView();
		if (els instanceof SearchView)
		{
			searchView = (SearchView)els;
			searchView.onActionViewExpanded();
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {

					boolean consumed = false;
					if (query.length() != 0) {
						SearchDialog.show(MainActivity.this, query, new SearchDialog.SearchListener() {
							@Override
							public void onResultSelected(SearchDialog.SearchResult _result) {
								if (_result != null) {

									if (_result.getLatitude() != Double.MIN_VALUE) {
										if (TrackMapManager.getInstance().findLatestLayer() != null) {
											TrackMapManager.getInstance().findLatestLayer().showSearchResult(_result);
										} else {
											ToastHelper.showErrorToast(MainActivity.this, R.string.error_map_not_created);
										}

									} else {
										if (searchView != null) {
											// Marks the query change so that the following
											// onResume doesn't invalidate the menu holding it.
											searchQueryPending = true;
											searchView.setQuery("osm: category:" + _result.getCategoryId() + ", ", false);
										}
									}
								}
							}
						});
						consumed = true;
					}
					return consumed;

				}


				@Override
				public boolean onQueryTextChange(String newText) {

					return false;

				}
			});
		}
		return true;
	}

	/**
	 * Repopulates the list only when ad presence differs from wasMapsAvailable.
	 */
	@Override
	protected void onAdLoaded(AdView _ad) {
		if ((_ad != null) != wasMapsAvailable) {
			populateList(true);
		}
	}

	/**
	 * Re-expands the friends group after each list rebuild.
	 */
	@Override
	protected void onListRefreshed(boolean _refreshStarted) {
		super.onListRefreshed(_refreshStarted);
		expandFriendsGroup();
	}

	/**
	 * Redraws friend rows when the drawer opens, so their durations are current.
	 */
	@Override
	protected void onDrawerOpenedExtra(View _view) {
		super.onDrawerOpenedExtra(_view);
		if (friendsAdapter != null) {
			friendsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Shows every ToolItem in a single-choice dialog. Each pick dismisses the dialog first, then
	 * opens its tool; the panel-based tools close any open map panel before opening. Errors from a
	 * pick or from showing the dialog are logged.
	 */
	public void showToolsDialog()
	{

		try {

			List<ToolItem> allItems = new ArrayList<ToolItem>(Arrays.asList(ToolItem.values()));


			final ChoiceDialogFragment dialog = new ChoiceDialogFragment();
			dialog.setup(allItems, new HashSet<TextProvider>(), null);

			ChoiceDialogFragment.DialogOptions options = new ChoiceDialogFragment.DialogOptions();

			options.setMode(ChoiceAdapter.ChoiceMode.SELECT_ONCE);

			options.setClickListener(new ChoiceAdapter.OnItemClickListener<ToolItem>() {
				@Override
				public void onItemClicked(int _position, ToolItem _type) {

					try {
						dialog.dismiss();
						switch (_type) {
							case MORE:
								showMoreToolsDialog();
								break;
							case SEND_SMS_COMMAND:
								openSmsCommand(null);
								break;
							case WHEN_HAVE_I_BEEN_THERE:
								dismissActiveOverlay();
								showWhenHaveBeenThere(null, RegionSource.NONE);
								break;
							case GEOFENCES:
								dismissActiveOverlay();
								openGeofences(null, null);
								break;
							case PRIVILEGE_CENTER:
								openPrivilegeCenter(null);
								break;

						}
					} catch (Exception exc) {

						TrackerLog.logException("Exception in showToolsDialog", exc);
					}
				}
			});

			options.setTitle3(getString(R.string.option_drawer_item_tools));

			dialog.setOptions(options);

			dialog.show(getSupportFragmentManager(), "dialog");
		} catch (Exception exc) {
			TrackerLog.logException("Exception showToolsDialog", exc);
		}
	}

	/**
	 * Menu dispatch; unknown ids return false so the base class can handle them. Resume goes
	 * through startTrackingService, which checks GPS first, while pause calls the service
	 * directly.
	 */
	@Override
	protected boolean onExtraOptionsItemSelected(MenuItem _item) {

		boolean consume = true;
		int id = _item.getItemId();
		switch (id) {
			case R.id.action_stop:

				requestStopTracking();
				break;

			case R.id.action_start:

				startTracking(true);
				break;

			case R.id.action_resume:
				startTrackingService();
				break;

			case R.id.action_pause:

				TrackingService.pauseTracking();

				break;
			case R.id.action_tools:

				showToolsDialog();
				break;
			case R.id.action_help:
				openHelp(MainActivity.this);
				break;
			case R.id.action_reset_gps:
				confirmResetGps();
				break;

			case R.id.action_settings:

				openSettings(false, null);
				break;
			default:
				consume = false;
				break;
		}

		return consume;
	}

	/**
	 * Same pattern for MoreItem. The GPS reset here runs at once with a toast, whereas the menu's
	 * reset asks for confirmation first.
	 */
	public void showMoreToolsDialog()
	{

		try {

			List<ToolItem.MoreItem> allItems = new ArrayList<ToolItem.MoreItem>(Arrays.asList(ToolItem.MoreItem.values()));


			final ChoiceDialogFragment dialog = new ChoiceDialogFragment();
			dialog.setup(allItems, new HashSet<TextProvider>(), null);

			ChoiceDialogFragment.DialogOptions options = new ChoiceDialogFragment.DialogOptions();

			options.setMode(ChoiceAdapter.ChoiceMode.SELECT_ONCE);

			options.setClickListener(new ChoiceAdapter.OnItemClickListener<ToolItem.MoreItem>() {
				@Override
				public void onItemClicked(int _position, ToolItem.MoreItem _type) {

					try {
						dialog.dismiss();
						switch (_type) {
							case RESET_GPS:
								ToastHelper.showErrorToast(MainActivity.this, R.string.status_reset_gps);
								GpsTool.sendGpsExtraCommands(true, true, true, null);

								break;
							case SHOW_SETUP_WIZARD:

								openSetupWizard(null);
								break;
							case SHOW_BATTERY_WIZARD:
								openBatteryWizard(null);
								break;

						}
					} catch (Exception exc) {

						TrackerLog.logException("Exception in showToolsMoreDialog", exc);
					}
				}
			});

			options.setTitle3(getString(R.string.menu_more));

			dialog.setOptions(options);

			dialog.show(getSupportFragmentManager(), "dialog");
		} catch (Exception exc) {
			TrackerLog.logException("Exception showToolsDialog", exc);
		}
	}




	/**
	 * While the drawer is open, all four items are hidden. Otherwise start or stop appears
	 * according to isRunning, and, only while running, pause or resume according to
	 * isTrackingEnabled. Example: running with tracking disabled shows stop and resume.
	 */
	@Override
	public boolean prepareOptionsMenu(Menu menu) {

		boolean fDrawerOpen = isDrawerOpen();

		MenuItem startItem = menu.findItem(R.id.action_start);
		MenuItem stopItem = menu.findItem(R.id.action_stop);

		startItem.setVisible(!fDrawerOpen && !TrackingService.isRunning);
		stopItem.setVisible(!fDrawerOpen && TrackingService.isRunning);


		MenuItem resumeItem = menu.findItem(R.id.action_resume);
		MenuItem pauseItem = menu.findItem(R.id.action_pause);

		resumeItem.setVisible(!fDrawerOpen && TrackingService.isRunning && !TrackingService.isTrackingEnabled());
		pauseItem.setVisible(!fDrawerOpen && TrackingService.isRunning && TrackingService.isTrackingEnabled());

		return super.prepareOptionsMenu(menu);
	}


	/**
	 * Intents delivered to an existing instance get the same handling as the launch intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		handleIntent(intent);
	}



	/**
	 * Drops the countdown and removes the listeners, so no callbacks reach a paused screen;
	 * onResume adds them back.
	 */
	@Override
	protected void onPause() {

		pendingStatusUpdate = null;

		TrackingService.removeStateListener(this);
		TrackingService.removeStatusListener(this);

		if (mapListener != null) {
			TrackMapManager.getInstance().removeTrackObserver(mapListener);

		}
		super.onPause();
	}

	/**
	 * Registers listeners, shows the current state and refreshes friends. Then, at most once per
	 * minute, it runs a prompt chain where each step runs only if no earlier one showed a dialog:
	 * permissions (logged in and over a minute since lastAutoStartTime), battery optimization, the
	 * share-URL dialog, then the rating request. showUrlDialog reports nothing back, so the rating
	 * check still follows it.
	 */
	@Override
	protected void onResume() {
		updateInProgress=false;

		TrackingService.addStateListener(this);
		TrackingService.addStatusListener(this);

		updateStatus(TrackingService.runningInstance != null, TrackingService.isTrackingEnabled(), TrackingService.getLatestRecord(), null);

		if (!searchQueryPending) {
			invalidateOptionsMenu();
		}
		searchQueryPending = false;

		if (TrackMapManager.getInstance().getAllTracks() != null) {
			refreshFriends();
		}

		if (mapListener != null) {
			TrackMapManager.getInstance().addTrackObserver(mapListener);
		}

		super.onResume();


		long timeDiff = (SystemClock.elapsedRealtime() - lastResumeCheckTime);

		// The threshold is 60,000 ms since the last chain. lastResumeCheckTime starts at 0, so the
		// first resume runs the chain once the device has been up over a minute.
		if (timeDiff > 1 * 60 * 1000) {

			boolean dlgShown = false;
			if (isLoggedIn() && (SystemClock.elapsedRealtime() - lastAutoStartTime) > 60 * 1000)
			{
				dlgShown = trackingStarter.checkPermissions(true);
			}


			if (!dlgShown)
			{
				dlgShown = checkBatteryOptimization();
			}

			if (!dlgShown)
			{
				showUrlDialog(this);
			}

			if (!dlgShown) {
				rateAppIfDue();
			}

			lastResumeCheckTime = SystemClock.elapsedRealtime();

		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Calls the base startActivity directly, so a launch failure throws to the caller instead of
	 * reaching the toast in the override below.
	 */
	public void launchIntent(Intent intent)
	{
		super.startActivity(intent);
	}

	/**
	 * A failed launch through startActivity shows a toast and is logged instead of throwing.
	 */
	@Override
	public void startActivity(Intent intent)
	{
		try {
			super.startActivity(intent);
		}
		catch (Exception exc)
		{
			ToastHelper.showLongToast(this, getString(R.string.error_activity_not_started));
			TrackerLog.logException("Error starting activity "+intent,exc);
		}
	}

	/**
	 * Routes every request through the base class under REQUEST_PERMISSIONS.
	 */
	public boolean requestPermissions(String[] permissions, boolean _requestDirectly, PermissionHelper.PermissionCallback _pendingRequest)
	{
		return super.requestPermissions(REQUEST_PERMISSIONS, permissions, _requestDirectly, _pendingRequest);

	}

	/**
	 * Resumes only when checkGpsEnabled passes; otherwise that method's prompt is shown.
	 */
	public void startTrackingService()
	{

		if (checkGpsEnabled()) {
			TrackingService.resumeTracking();

		}
	}

	/**
	 * On YES starts the ad-free purchase.
	 */
	public void showAdFreeDialog()
	{
		AlertDialogUtil.showConfirmationDialog(this, getString(R.string.ad_free_summary_title), getString(R.string.ad_free_ask)+"\n\n"+getString(R.string.confirm_create_transaction), new AlertDialogUtil.ConfirmationCallback() {
			@Override
			public void onConfirmationResult(AlertDialogUtil.ConfirmationResult result) {
				if (result == AlertDialogUtil.ConfirmationResult.YES) {
					purchaseAdFree();
				}
			}
		});
	}

	/**
	 * When GPS is off, prompts and returns false: location settings if the device has GPS,
	 * otherwise an offer to run without it. If the check throws, a toast is shown and true is
	 * returned, so starting goes on.
	 */
	protected boolean checkGpsEnabled()
	{
		try {
			if (!AbstractGpsService.isGpsEnabled()) {
				if (hasGpsFeature()) {
					confirmGpsSettings();
				}
				else {
					confirmResumeTracking();
				}
				return false;
			}
		} catch (Exception exc) {
			ToastHelper.showErrorToast(this, R.string.warning_error_checking_gps_capabilities);
			TrackerLog.logException("Ex in checkGPSEnabled", exc);
		}
		return true;
	}

	/**
	 * Works in two steps. On a background thread, the server first checks whether the ad-free
	 * purchase (12 months, in-app credit) is allowed. If so, the store purchase starts with the
	 * SKU and payload from that response, and on completion ads are unloaded for providers that
	 * are now None. A refused check shows its translated message, and a null response only hides
	 * the progress.
	 */
	private void purchaseAdFree()
	{
		onRefreshStarted(getString(R.string.status_please_wait));
		new AsyncTask<Void, Void, PurchaseResponse>() {
			@Override
			protected PurchaseResponse doInBackground(Void... param) {

				PurchaseResponse response = NetworkService.getInstance().checkBuyPermission(AppConfig.getUsername(), "ad_free", PremiumFeature.AD_FREE, 1, 12, "month", null, CreditSource.IN_APP_PURCHASE);

				return response;
			}

			@Override
			protected void onPostExecute(PurchaseResponse _result) {
				hideRefresh();
				if (_result != null && _result.isOk())
				{

					PurchaseManager.CallerContext config = createBillingConfig();

					config.listener = new PurchaseManager.PurchaseCompletedListener() {
						@Override
						public void onPurchaseCompleted(Purchase _purchase, PurchaseInfo _purchaseInfo) {

							// The purchase callback may arrive off the main thread, so the ad
							// changes are posted to it.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (AppConfig.getAdProvider() == AdProvider.None) {
										unloadAd();
									}

									if (AppConfig.getNativeAdProvider() == AdProvider.None) {

										onAdRemoved();
									}

								}
							});


						}
					};

					PurchaseManager.getInstance().buyInApp(config, _result.getPurchaseSku(), _result.getServerPayload());
				}
				else if (_result != null) {
					int trans = _result.getTranslationResource();

					ToastHelper.showToast(MainActivity.this, trans);

				}
			}

		}.execute();

	}
	public static boolean canUseInstallReferrer()
	{
		return true;
    }
	/**
	 * Runs only while no referrer is stored, so normally once per install. The JSON always holds
	 * the response code and, on OK, the referrer details with null strings replaced by empty ones.
	 * It is saved before sending, so a failed send is not retried. The connection is closed on
	 * both success and error.
	 */
	private void trackInstallReferrer()
	{

		if (AppConfig.installReferrer==null && canUseInstallReferrer()) {
			final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();

			referrerClient.startConnection(new InstallReferrerStateListener(){

				private void disconnect()
				{
					if (referrerClient!=null) {
						try {
							referrerClient.endConnection();

						} catch (Exception _e) {
							TrackerLog.logException("Exception InstallReferrerClient.disconnect", _e);
						}
					}

				}

				@Override
				public void onInstallReferrerSetupFinished(int responseCode) {

					try {

						JSONObject data = new JSONObject();
						data.put("responseCode", responseCode);
						if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {

							ReferrerDetails response = referrerClient.getInstallReferrer();


							data.put("googlePlayInstantParam", response.getGooglePlayInstantParam());
							data.put("installBeginTimestampSeconds", response.getInstallBeginTimestampSeconds());
							data.put("installBeginTimestampServerSeconds", response.getInstallBeginTimestampServerSeconds());
							data.put("installReferrer", orEmpty(response.getInstallReferrer()));
							data.put("installVersion", orEmpty(response.getInstallVersion()));
							data.put("referrerClickTimestampSeconds", response.getReferrerClickTimestampSeconds());
							data.put("referrerClickTimestampServerSeconds", response.getReferrerClickTimestampServerSeconds());
						}

						AppConfig.installReferrer = data.toString();
						AppConfig.savePreferences();

						disconnect();

						NetworkService.getInstance().sendInstallReferrer(data);

					} catch (Exception _e) {
						TrackerLog.logException("Exception installReferrer", _e);
						disconnect();

					}


				}

				@Override
				public void onInstallReferrerServiceDisconnected() {

				}
			});
		}

	}

	/**
	 * Null becomes "", so the JSON field is always a string.
	 */
	private static String orEmpty(String _value)
	{
		return _value!=null?_value:"";
	}

	private void showReviewError(Exception _e) {

		ToastHelper.showErrorToast(this, R.string.error_rating_app);

	}

	/**
	 * On success, launches the review flow with the obtained ReviewInfo and shows a toast if that
	 * fails. A failed request prints its exception and shows a toast.
	 */
	private void onReviewFlowComplete(final ReviewManager reviewApi, final Task task) {

		if (task.isSuccessful()) {

			MainActivity act = this;
			Task flow = reviewApi.launchReviewFlow(this, (ReviewInfo) task.getResult());
			flow.addOnFailureListener((e)->act.showReviewError(e));
		}
		else {

			if (task.getException() != null) task.getException().printStackTrace();
			ToastHelper.showErrorToast(this, R.string.error_rating_app);
		}
	}

	/**
	 * Back first closes an open map panel. Otherwise it is consumed only when hasAd() is true.
	 */
	@Override
	protected boolean onBackIntercepted() {
		boolean consumed = (activeOverlay!=null);
		if (activeOverlay!=null)
		{
			dismissActiveOverlay();
		}


		if (!consumed)
		{
			consumed = hasAd();
		}
		return consumed;
	}

	@Override
	public void onMapLongPressed(final GenericMap _mapFragment, final double _lat, final double _lon) {
		showMapLongPressMenu(_mapFragment, _lat, _lon);
	}

	@Override
	public boolean onNavigationItemSelected(int _position, long _id) {
		return true;
	}

	/**
	 * Vibrates for 100 ms (no delay, no repeat), then offers MapLongPressItem choices for the
	 * pressed point. The date-range choice preselects a zero-size region at that point. The
	 * geofence choice starts an auto-sized geofence there that notifies on both entry and leave.
	 */
	public void showMapLongPressMenu(final GenericMap _mapFragment, final double _lat, final double _lon)
	{

		try {

			((Vibrator)getSystemService(Context.VIBRATOR_SERVICE)).vibrate(new long[]{0, 100}, -1);

			List<MapLongPressItem> options = new ArrayList<>(Arrays.asList(MapLongPressItem.values()));


			final ChoiceDialogFragment dialog = new ChoiceDialogFragment();
			dialog.setup(options, new HashSet<TextProvider>(), null);

			ChoiceDialogFragment.DialogOptions dialogOptions = new ChoiceDialogFragment.DialogOptions();

			dialogOptions.setMode(ChoiceAdapter.ChoiceMode.SELECT_ONCE);

			dialogOptions.setClickListener(new ChoiceAdapter.OnItemClickListener<MapLongPressItem>() {
				@Override
				public void onItemClicked(int _position, MapLongPressItem _type) {

					try {
						dialog.dismiss();
						switch (_type) {
							case WHEN_HAVE_I_BEEN_THERE:
								List<MapBounds> preselectedRegions = new ArrayList<>();
								MapBounds region = new MapBounds();
								region.setNeLat(_lat);
								region.setSwLat(_lat);
								region.setNeLon(_lon);
								region.setSwLon(_lon);
								preselectedRegions.add(region);
								showWhenHaveBeenThere(preselectedRegions, RegionSource.AUTOSIZE);
								break;
							case SET_GEOFENCE:
								createGeofence(null, _lat, _lon, true, true, false, RegionSource.AUTOSIZE);
								break;

						}
					} catch (Exception exc) {

						TrackerLog.logException("Exception in showToolsDialog", exc);
					}
				}
			});

			dialogOptions.setTitle3(getString(R.string.label_what_to_do));

			dialog.setOptions(dialogOptions);

			dialog.show(getSupportFragmentManager(), "dialog");
		} catch (Exception exc) {
			TrackerLog.logException("Exception showToolsDialog", exc);
		}
	}

	private void createGeofence(String trackedUserName, double lon, double lati, boolean notifyWhenEntering, boolean notifyWhenLeaving, boolean closeCurrentTab, RegionSource setupRegionType)
	{
		Geofence geofence = new Geofence();


		if (trackedUserName!=null) {
			Geofence.TrackedUser trackedUser = new Geofence.TrackedUser();
			trackedUser.setTracked_user_real_username(trackedUserName);
			geofence.setTracked_users(new ArrayList(Arrays.asList(trackedUser)));
		}
		geofence.setOptions(new Geofence.Options());
		geofence.getOptions().setNotification_data_event_enter(new Geofence.NotificationEventData());
		geofence.getOptions().getNotification_data_event_enter().setNotify_tracker(notifyWhenEntering);
		geofence.getOptions().setNotification_data_event_leave(new Geofence.NotificationEventData());
		geofence.getOptions().getNotification_data_event_leave().setNotify_tracker(notifyWhenLeaving);
		geofence.getOptions().setDeleteGeofenceAfterFirstNotification(closeCurrentTab);
		String geofenceName = trackedUserName==null?"":trackedUserName;
		geofence.setName(geofenceName+"@"+String.format(Locale.US, "%.4f", lon)+","+String.format(Locale.US, "%.4f", lati));
		Geofence.Region region = new Geofence.Region();
		region.setType("circle");
		region.setCenter_lat(lon);
		region.setCenter_lon(lati);
		region.setRadius((setupRegionType == RegionSource.AUTOSIZE)?0.0:100.0);

		geofence.setRegion(region);


		showGeofenceEditor(geofence, false, setupRegionType);

	}

	/**
	 * The geofence travels through the static GeofencesActivity.pendingGeofence field rather than
	 * the intent, and null clears it. The service must be running.
	 */
	private void openGeofences(Geofence _targetFence, String eventData) {
		try {
			if (TrackingService.isRunning) {
				GeofencesActivity.pendingGeofence = _targetFence;
				startActivityForResult(new Intent(this, GeofencesActivity.class), REQUEST_GEOFENCES);

			}
			else
			{
				ToastHelper.showErrorToast(this, R.string.alert_no_privileges_not_running);
			}
		} catch (Exception exc) {
			TrackerLog.logException("Ex", exc);
		}
	}



	/**
	 * Shows the region panel with the fence's circle, if it has one. Confirming with a circle
	 * writes it into the fence's region and into pendingGeofence, then reopens the geofence list.
	 * Cancelling reopens the list only when revertOnCancel is set.
	 */
	private void showGeofenceEditor(Geofence fence, final boolean revertOnCancel, RegionSource _regionSource)
	{
		if (TrackingService.isRunning) {
			dismissActiveOverlay();
			final List <MapCircle> circles = new ArrayList<>();

			if (fence != null && fence.getRegion()!=null) {
				MapCircle circle = new MapCircle();
				circles.add(circle);
				circle.setLatitude(fence.getRegion().getCenter_lat());
				circle.setLongitude(fence.getRegion().getCenter_lon());
				circle.setRadius(fence.getRegion().getRadius());
			}

			final Geofence geofence = fence;

			AdPanel dateRangeEditor = new AdPanel(this, (ViewGroup) findViewById(R.id.map));
			activeOverlay = dateRangeEditor;
			dateRangeEditor.show(circles, new PanelListener() {
				@Override
				public void onPanelClosed(Panel _parent, boolean _cancelled, Object _result) {

					activeOverlay = null;

					if (!_cancelled && _result != null) {
						applyCircle((MapCircle) _result);
					}

					if (!_cancelled || revertOnCancel) {
						openGeofences(geofence, null);
					}

				}

				// A null circle shows an error and refreshes the map tracks with no region.
				private void applyCircle(MapCircle circle) {
					if (circle == null) {

						ToastHelper.showErrorToast(MainActivity.this, R.string.error_region_empty);

						TrackMapManager.getInstance().showTracks(false, (circle != null) ? new ArrayList<>(Arrays.asList(circle)) : null, RegionSource.NONE);

					} else {

						Geofence.Region region = geofence.getRegion();
						if (region == null) {
							region = new Geofence.Region();
							geofence.setRegion(region);
						}
						region.setType("circle");
						region.setCenter_lat(circle.getLatitude());
						region.setCenter_lon(circle.getLongitude());
						region.setRadius(circle.getRadius());
						GeofencesActivity.pendingGeofence = geofence;

					}
				}
			}, _regionSource);
		}
		else
		{
			ToastHelper.showErrorToast(this, R.string.alert_no_privileges_not_running);
		}
	}



	/**
	 * Same preselection rule as openRemoteCommand: Long.MIN_VALUE means none.
	 */
	private void openChat(long _preselectUserId, String _eventData) {

		if (TrackingService.isRunning) {
			Intent intent = new Intent(this, ChatActivity.class);
			if (_preselectUserId > Long.MIN_VALUE) {
				intent.putExtra("preselectedUserId", _preselectUserId);
			}

			startActivityForResult(intent, REQUEST_CHAT);
		}
		else
		{
			ToastHelper.showToast(this, R.string.alert_no_privileges_not_running);
		}
	}

	private void openBatteryWizard(String _eventData) {
		try {

			Intent intent1 = new Intent(this, BatteryWizardActivity.class);
			startActivityForResult(intent1, REQUEST_BATTERY_WIZARD);

		} catch (Exception exc) {
			TrackerLog.logException("Ex", exc);
		}
	}

	private void openFriends(String _eventData) {
		if (TrackingService.isRunning) {
			startActivityForResult(new Intent(this, FriendsActivity.class), REQUEST_FRIENDS);
		}
		else
		{
			ToastHelper.showToast(this, R.string.alert_no_privileges_not_running);
		}
	}



	private void openLocationSettings(String _eventData) {
		try
		{
			launchIntent(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		}
		catch (Throwable _t)
		{
			ToastHelper.showErrorToast(this, R.string.error_cannot_open_location_settings);
		}

	}


	/**
	 * Opens the help page through a VIEW intent, adding the app's version code to the query.
	 * Errors are logged.
	 */
	public static void openHelp(Context _activity) {

		try {
			NetworkService.getInstance();
			String url = "http://www.tracker-vendor.example/RealTimeTracker/index.php?page=intro&clientId=rtt2&appversion=" + NetworkService.getAppVersionCode() + "#helpstart";

			_activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));

		} catch (Exception exc) {
			TrackerLog.logException("MainActivity Exc", exc);
		}

	}

	/**
	 * Builds the friend action list. Map, details and geofence are always present. Change picture
	 * is added for the signed-in user's own track, and message and remote command for others; none
	 * of these three appear when no username is stored. External map and navigation come last.
	 * With no anchor it shows a dialog titled with the friend's status; with an anchor it shows a
	 * popup menu, closing the drawer afterwards when asked.
	 */
	public void showFriendMenu(final GenericMap mapView, final UserProfile track, boolean _forceEventsOnly, View _anchor, boolean closeDrawerAfter) {

		if (_forceEventsOnly) {
			try {

				((Vibrator)getSystemService(Context.VIBRATOR_SERVICE)).vibrate(new long[]{0, 100}, -1);
			}
			catch (Exception exc)
			{

			}
		}
		List <FriendsListAdapter.FriendMenuItem> options = new ArrayList<>();
		FriendsListAdapter.FriendMenuItem item;
		item = new FriendsListAdapter.FriendMenuItem(FriendsListAdapter.FriendAction.SHOW_ON_MAP, R.string.option_drawer_item_show_on_map);
		options.add(item);
		item = new FriendsListAdapter.FriendMenuItem(FriendsListAdapter.FriendAction.SHOW_DETAILS, R.string.label_view_details);
		options.add(item);
		item = new FriendsListAdapter.FriendMenuItem(FriendsListAdapter.FriendAction.ADD_GEOFENCE, R.string.label_add_geofence);
		options.add(item);
		if (AppConfig.getUsername()!=null) {
			if (AppConfig.getUsername().equals(track.displayName))
			{
				item = new FriendsListAdapter.FriendMenuItem(FriendsListAdapter.FriendAction.CHANGE_ICON, R.string.ui_action_change_picture);
				options.add(item);
			}
			else
			{
				item = new FriendsListAdapter.FriendMenuItem(FriendsListAdapter.FriendAction.SEND_MESSAGE, R.string.ui_action_send_message);
				options.add(item);
				item = new FriendsListAdapter.FriendMenuItem(FriendsListAdapter.FriendAction.SEND_REMOTE_COMMAND, R.string.ui_action_send_remote_command);
				options.add(item);
			}
		}
		item = new FriendsListAdapter.FriendMenuItem(FriendsListAdapter.FriendAction.SHOW_ON_EXTERNAL_APP, R.string.option_drawer_item_show_on_external_app);
		options.add(item);
		item = new FriendsListAdapter.FriendMenuItem(FriendsListAdapter.FriendAction.LAUNCH_GOOGLE_NAVIGATION, R.string.label_launch_google_navigation);
		options.add(item);

		MainActivity act = this;
		if (_anchor==null)
		{
			final ChoiceDialogFragment dialog = new ChoiceDialogFragment();
			dialog.setup(options, new HashSet<TextProvider>(), null);

			ChoiceDialogFragment.DialogOptions dialogOptions = new ChoiceDialogFragment.DialogOptions();

			dialogOptions.setMode(ChoiceAdapter.ChoiceMode.SELECT_ONCE);

			dialogOptions.setClickListener(new ChoiceAdapter.OnItemClickListener<FriendsListAdapter.FriendMenuItem>() {
				@Override
				public void onItemClicked(int _position, FriendsListAdapter.FriendMenuItem _type) {
					dialog.dismiss();

					FriendsListAdapter.FriendAction selectedEvent = _type.action;
					if (selectedEvent != null && track != null) {
						act.handleFriendAction(mapView, track, selectedEvent);
					}
				}
			});

			dialogOptions.setTitle3(track.status);

			dialog.setOptions(dialogOptions);

			dialog.show(getSupportFragmentManager(), "dialog");
		}
		else
		{
			showPopupMenu(this, _anchor, options, new ChoiceAdapter.OnItemClickListener<FriendsListAdapter.FriendMenuItem>() {
				@Override
				public void onItemClicked(int _position, FriendsListAdapter.FriendMenuItem _type) {
					FriendsListAdapter.FriendAction selectedEvent = _type.action;
					if (selectedEvent != null && track != null) {
						act.handleFriendAction(mapView, track, selectedEvent);
					}
					if (closeDrawerAfter)
					{
						closeDrawer();
					}
				}
			});

		}




	}

	/**
	 * Handles an intent with extras or data in this order: chat preselection, status-message
	 * dialogs, focused user, deep link, then an optional service start. An intent with neither
	 * extras nor data is ignored.
	 */
	private void handleIntent(Intent _intent)
	{
		if (_intent!=null && (_intent.getExtras() != null || _intent.getData() != null)) {

			if (_intent.hasExtra("preselectedUserId")) {
				openChat(_intent.getLongExtra("preselectedUserId", Long.MIN_VALUE), null);
				ServiceHelper.removeMessageReceivedNotification();
			}

			// A permission-problem status resets lastAutoStartTime so the next resume check
			// re-runs permissions. Timer-delay statuses show nothing here.
			if (LocationError.PERMISSION_PROBLEM.name().equals(_intent.getStringExtra("statusMessageName")))
			{
				lastAutoStartTime = 0;
			}
			else if (!LocationError.TIMER_DELAYS.name().equals(_intent.getStringExtra("statusMessageName")) && _intent.getStringExtra("showmessage")!=null)
			{
				// Severity "0" gives an error title and anything else the timer-delay title, which
				// msgtype may replace below.
				String title = getString((("0").equals(_intent.getStringExtra("severity"))) ? R.string.dialog_title_error : R.string.warning_gps_timer_delays_title);
				// The GPS reset offer appears only when the intent asks for it, the device is
				// online, and more than 24 hours (86,400,000 ms) have passed since the last reset.
				// Declining does nothing.
				if (_intent.getBooleanExtra("askResetGps", false) && ConnectivityChangeReceiver.isConnected
						&& (System.currentTimeMillis() - AppConfig.timeLastGpsReset) > 24 * 60 * 60 * 1000)
				{
					AlertDialogUtil.showCustomConfirmationDialog(this, title, getString(R.string.alert_possible_corrupt_gps_data)+"\n\n"+getString(R.string.option_reset_gps_question), getString(R.string.yes), getString(R.string.no), null, new AlertDialogUtil.ConfirmationCallback() {
							@Override
							public void onConfirmationResult(AlertDialogUtil.ConfirmationResult result) {
								if (!MainActivity.this.isFinishing() && result == AlertDialogUtil.ConfirmationResult.YES) {
									ToastHelper.showErrorToast(MainActivity.this, R.string.status_reset_gps);
									GpsTool.sendGpsExtraCommands(true, true, true, null);
								}
							}
						});
				}
				else {
                    // Known message types get their own titles; any other type keeps the
                    // severity-based title.
                    if ("geofencealert".equals(_intent.getStringExtra("msgtype"))) {
                        title = getString(R.string.title_geofence_warning);
                    } else if ("batteryalert".equals(_intent.getStringExtra("msgtype"))) {
                        title = getString(R.string.label_battery_warning);
                    } else if ("speedalert".equals(_intent.getStringExtra("msgtype"))) {
                        title = getString(R.string.title_speed_warning);
                    } else if ("trackingstartedalert".equals(_intent.getStringExtra("msgtype"))) {
                        title = getString(R.string.title_tracking_started_alert);
                    } else if ("trackloadingexpirealert".equals(_intent.getStringExtra("msgtype"))) {
                        title = getString(R.string.title_track_expire_alert);
                    } else if ("trackloadingcapacityexceededalert".equals(_intent.getStringExtra("msgtype"))) {
                        title = getString(R.string.title_track_loading_alert);
                    }
                    AlertDialogUtil.showInfoDialog(this, title, _intent.getStringExtra("showmessage"), null);
				}

				ServiceHelper.onCustomMessageDisplayed(this, _intent);

			}
			if (_intent.hasExtra("focusedUser"))
			{
				String longIdStr = _intent.getStringExtra("focusedUser");

				try
				{
					// The extra is parsed as a long; a bad number is logged and ignored.
					TrackMapManager.getInstance().setTime(Long.parseLong(longIdStr));
				}
				catch (Exception exc)
				{
					TrackerLog.logException("Exception parse focus user", exc);
				}
			}

			boolean startService=false;

			if (_intent.getData()!=null)
			{
				handleDeepLink(_intent.getData());
			}



			// Only the exact string "true" starts tracking, and only when it is not already
			// running.
			String extraStr = _intent.getStringExtra("ensureServiceRunning");
			if ("true".equals(extraStr))
			{
				startService = true;
			}

			if (startService && !TrackingService.isRunning)
			{
				startTracking(false);

			}
		}
	}



}
