package com.telriria.trackingservice.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.util.Base64;

import com.android.billingclient.api.Purchase;
import com.telriria.trackingservice.dto.DozeModeInfo;
import com.telriria.trackingservice.dto.Geofence;
import com.telriria.trackingservice.dto.RemoteCommand;
import com.telriria.trackingservice.dto.TrackPoint;
import com.telriria.trackingservice.dto.TrackPointBounds;
import com.telriria.trackingservice.dto.UserEntry;
import com.telriria.trackingservice.dto.UserInfo;
import com.telriria.trackingservice.dto.UserMessage;
import com.telriria.trackingservice.dto.UserProfile;
import com.telriria.trackingservice.result.GetGeoFenceFullConfigResult;
import com.telriria.trackingservice.result.UpdateGeoFenceResult;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.model.AckResponse;
import app.api.model.BasicResponse;
import app.api.model.CreditsResponse;
import app.api.model.FriendLimitResponse;
import app.api.model.GeneralResponse;
import app.api.model.IconInfo;
import app.api.model.MaxIntervalResponse;
import app.api.model.PermissionConfigResponse;
import app.api.model.PrivateRegionsResponse;
import app.api.model.PrivilegeScheduleResponse;
import app.api.model.PrivilegesResponse;
import app.api.model.PurchaseResponse;
import app.api.model.RegisteredIdResponse;
import app.api.model.ServerTimeResponse;
import app.api.model.TrackDisplayConfigResponse;
import app.api.model.UserIdResponse;
import app.api.model.ViewerStatus;
import app.api.model.ViewersResponse;
import app.api.model.WaitTimeResponse;
import app.billing.PurchaseInfo;
import app.config.AppConfig;
import app.labels.StringPair;
import app.tracking.notify.ServiceHelper;
import app.map.config.MapBounds;
import app.remotecommand.CommandConfigResponse;
import app.remotecommand.UserStatesResponse;
import app.util2.RemoteCommands;
import app.util2.TrackerLog;
import com.telriria.trackingservice.dto.AutotrackLimits;
import http.HttpClientUtil;
import http.HttpResponse;
import http.ServiceStopper;
import monitor.BatteryInfoReporter;
import tracking.CreditSource;
import tracking.PremiumFeature;

/**
 * The app's client of its tracking server. Every request is a POST to
 * AppConfig.serverAddress + action + ".php" with form parameters; the protocol (actions, parameters
 * and reply keys) is written down at the top of stubs/server/TrackingServer.java.
 * <p>
 * Request methods block and are called off the UI thread. They never return null: a failed
 * connection gives the reply class with resultCode "connection_error", any other failure
 * "general_error". State queries do not block. While started, a poll thread logs in with the
 * stored credentials and syncs: it uploads the queued positions, errors, battery and doze state,
 * and receives own and friend positions, messages, the viewer status and the remote commands
 * queued for this device, which it runs and whose results it uploads with the next sync.
 */
public class NetworkService {

	public interface StringCallback {
		/** null means the request failed. */
		void onResult(String json);
	}

	public interface BinaryCallback {
		/** null means the request failed. */
		void onBinaryReceived(byte[] bytes);
	}

	/** Both methods are called on every login state change. */
	public interface LoginStateListener {
		default void onLoginStateChanged(boolean loggedIn) {}
		default void onSwitchChanged(boolean loggedIn) {}
	}

	/** Both methods are called on every viewer count change. */
	public interface ViewerCountListener {
		default void onStateChanged(int oldCount, int newCount, String reason) {}
		default void onCountChanged(int oldCount, int newCount, String reason) {}
	}

	public interface ViewerInfoListener {
		void onViewerInfoChanged(ViewerStatus oldStatus, ViewerStatus newStatus);
	}

	public interface UserMessageListener {
		void onMessageReceived(int type, UserMessage msg);
	}

	public interface TrackSyncListener {
		void onSummaryUpdated(TrackSyncInfo info);
	}

	public interface LocationUpdateListener {
		/** stats holds an entry for the id of every profile in friends. */
		void onLocationsUpdated(UserProfile own, List<UserProfile> friends, Map<Long, TrackPointBounds> stats);
	}

	/**
	 * Sync times in epoch ms, 0 while unknown: a last sync; b first and c last upload of positions;
	 * d first and e last position queued since start.
	 */
	public static class TrackSyncInfo {
		public long a, b, c, d, e;
	}

	/** Message type given to UserMessageListener for chat messages received by polling. */
	public static final int MESSAGE_TYPE_CHAT = 0;
	public static final String DEFAULT_SERVER_ADDRESS = "http://www.tracker-vendor.example/RealTimeTracker/";
	private static final int MAX_FAILURES = 3;
	private static final int MAX_PENDING_ERRORS = 50;

	private static final NetworkService instance = new NetworkService();
	private static final HashSet<LocationUpdateListener> locationListeners = new HashSet<LocationUpdateListener>();
	private static int appVersionCode;

	private final Object lock = new Object();
	/** Held for each sync, so that a poll thread still finishing after stop() and start() never syncs beside the new one. */
	private final Object syncLock = new Object();
	private final LinkedList<JSONObject> locationQueue = new LinkedList<JSONObject>();
	private final LinkedList<UserMessage> pendingMessages = new LinkedList<UserMessage>();
	private final LinkedList<UserMessage> receivedMessages = new LinkedList<UserMessage>();
	private final LinkedList<String> pendingErrors = new LinkedList<String>();
	private final LinkedList<JSONObject> commandResults = new LinkedList<JSONObject>();
	private final Map<Long, UserProfile> friendProfiles = new HashMap<Long, UserProfile>();
	private final TrackSyncInfo syncInfo = new TrackSyncInfo();
	private JSONObject batteryInfo, dozeModeInfo;
	private ViewerStatus viewerStatus;
	private volatile boolean running, loggedIn, pollRequested;
	private volatile int failureCount;
	private String loginKey;
	private volatile Thread pollThread;
	private ExecutorService queue;

	private interface Parser<T> {
		T parse(JSONObject o) throws JSONException;
	}

	private interface Failure<T> {
		T make(String resultCode);
	}

	private NetworkService() {
	}

	public static NetworkService getInstance() {
		return instance;
	}

	public static void loadPackageInfo(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersionCode = info.versionCode;
		} catch (Exception e) {
			TrackerLog.logException("Exception NetworkService.loadPackageInfo", e);
		}
	}

	public static int getAppVersionCode() {
		return appVersionCode;
	}

	public static void addLocationListener(LocationUpdateListener listener) {
		synchronized (locationListeners) {
			locationListeners.add(listener);
		}
		instance.requestPoll();
	}

	public static void removeLocationListener(LocationUpdateListener listener) {
		synchronized (locationListeners) {
			locationListeners.remove(listener);
		}
	}

	// ---- lifecycle and state ----

	/** Starts the request queue and the poll thread; TrackingService calls it when it starts. */
	public synchronized void start(Context context) {
		if (running) return;
		if (appVersionCode == 0) loadPackageInfo(context);
		running = true;
		queue = Executors.newSingleThreadExecutor();
		pollThread = new Thread(new Runnable() {
			public void run() {
				pollLoop();
			}
		}, "NetworkService.poll");
		pollThread.start();
	}

	/** Stops the poll thread and the request queue; queued positions and messages are kept. */
	public synchronized void stop() {
		if (!running) return;
		running = false;
		synchronized (lock) {
			lock.notifyAll();
		}
		pollThread.interrupt();
		queue.shutdown();
		setLoggedIn(false);
	}

	public boolean isRunning() {
		return running;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public boolean hasTooManyFailures() {
		return failureCount >= MAX_FAILURES;
	}

	/** True while messages or positions wait for upload. */
	public boolean hasPendingMessages() {
		synchronized (lock) {
			return !pendingMessages.isEmpty() || !locationQueue.isEmpty();
		}
	}

	/** The viewers as the last sync reported them, or null before the first one. */
	public ViewerStatus getViewerStatus() {
		return viewerStatus;
	}

	public TrackSyncInfo getSyncInfo() {
		synchronized (lock) {
			TrackSyncInfo info = new TrackSyncInfo();
			info.a = syncInfo.a; info.b = syncInfo.b; info.c = syncInfo.c; info.d = syncInfo.d; info.e = syncInfo.e;
			return info;
		}
	}

	/** Wakes the poll thread for an immediate sync. */
	public void requestPoll() {
		synchronized (lock) {
			pollRequested = true;
			lock.notifyAll();
		}
	}

	/** Queues a position for upload with the next sync. */
	public void queueLocation(Location loc) {
		try {
			JSONObject p = new JSONObject();
			p.put("latitude", loc.getLatitude());
			p.put("longitude", loc.getLongitude());
			p.put("altitude", loc.hasAltitude() ? loc.getAltitude() : -1);
			p.put("timestamp", loc.getTime());
			if (loc.hasSpeed()) p.put("speed", loc.getSpeed());
			p.put("bearing", loc.hasBearing() ? loc.getBearing() : -1);
			p.put("accuracy", loc.hasAccuracy() ? loc.getAccuracy() : -1);
			synchronized (lock) {
				locationQueue.add(p);
				long now = System.currentTimeMillis();
				if (syncInfo.d == 0) syncInfo.d = now;
				syncInfo.e = now;
			}
		} catch (JSONException e) {
			TrackerLog.logException("Exception NetworkService.queueLocation", e);
		}
	}

	/** Logs in again with the stored credentials if they changed. */
	public void onSettingsChanged() {
		String key = AppConfig.getUsername() + "\n" + AppConfig.getPassword();
		if (!key.equals(loginKey)) {
			setLoggedIn(false);
			requestPoll();
		}
	}

	/**
	 * A given host is stored as the server address. Without one the server is asked (initaddress).
	 * Unless forced, an address other than the default is kept.
	 */
	public void initServerAddress(boolean force, String host) {
		if (!force && !DEFAULT_SERVER_ADDRESS.equals(AppConfig.serverAddress)) return;
		if (host == null) {
			try {
				JSONObject o = request("initaddress", null);
				if ("ok".equals(o.optString("resultCode"))) host = o.optString("serverAddress", null);
			} catch (Exception e) {
				return;
			}
		}
		if (host == null || host.length() == 0) return;
		if (!host.endsWith("/")) host += "/";
		if (!host.equals(AppConfig.serverAddress)) {
			AppConfig.serverAddress = host;
			AppConfig.savePreferences();
		}
	}

	// ---- account ----

	public UserIdResponse checkAccount(boolean isHost, boolean includeCommonParams, String username, String password, boolean acceptTerms, boolean acceptPrivacy) {
		List<StringPair> p = credentials(username, password);
		p.add(new StringPair("acceptTerms", String.valueOf(acceptTerms)));
		p.add(new StringPair("acceptPrivacy", String.valueOf(acceptPrivacy)));
		return call("checkaccount", p, o -> new UserIdResponse().fromJson(o), c -> new UserIdResponse(false, c, null));
	}

	public RegisteredIdResponse register(String username, String password, String confirm, int attempts, boolean acceptTerms, boolean acceptPrivacy) {
		List<StringPair> p = credentials(username, password);
		p.add(new StringPair("confirm", confirm));
		p.add(new StringPair("attempts", String.valueOf(attempts)));
		p.add(new StringPair("acceptTerms", String.valueOf(acceptTerms)));
		p.add(new StringPair("acceptPrivacy", String.valueOf(acceptPrivacy)));
		return call("register", p, o -> new RegisteredIdResponse().fromJson(o), c -> new RegisteredIdResponse(false, c, null));
	}

	public GeneralResponse updatePersonalData(String email) {
		return call("updatepersonaldata", params("email", email), o -> new GeneralResponse().fromJson(o), c -> new GeneralResponse(false, c, null));
	}

	public IconInfo updatePersonalIcon(byte[] png) {
		return call("updateicon", params("icon", Base64.encodeToString(png, Base64.NO_WRAP)), o -> new IconInfo().readFromJson(o), c -> new IconInfo(false, c, null));
	}

	public GeneralResponse deletePersonalIcon() {
		return call("deleteicon", null, o -> new GeneralResponse().fromJson(o), c -> new GeneralResponse(false, c, null));
	}

	/** Lowercase hex MD5 of the UTF-8 bytes. */
	public String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- friends ----

	/** null when the request failed. Each entry gets the friend's last known profile, if any. */
	public List<UserInfo> getFriendAuthorizations() {
		try {
			JSONObject o = request("friends", null);
			if (!"ok".equals(o.optString("resultCode"))) return null;
			List<UserInfo> list = new ArrayList<UserInfo>();
			JSONArray array = o.getJSONArray("friends");
			for (int i = 0; i < array.length(); i++) {
				UserInfo info = UserInfo.fromJson(array.getJSONObject(i));
				synchronized (lock) {
					info.profile = friendProfiles.get(info.userId);
				}
				list.add(info);
			}
			return list;
		} catch (Exception e) {
			return null;
		}
	}

	public FriendLimitResponse addFriend(String username) {
		return call("addfriend", params("friend", username), o -> new FriendLimitResponse().fromJson(o), c -> new FriendLimitResponse(false, c, null));
	}

	/** Accepts (isAccepted) the friend's request, ends the own request (isDenied), or else revokes the friend's permission. */
	public BasicResponse replyFriendAuthorizationRequest(long userId, boolean isDenied, boolean isAccepted) {
		List<StringPair> p = params("friendId", String.valueOf(userId));
		p.add(new StringPair("denied", String.valueOf(isDenied)));
		p.add(new StringPair("accepted", String.valueOf(isAccepted)));
		return call("replyfriend", p, o -> new BasicResponse(false, null, null).fromJson(o), c -> new BasicResponse(false, c, null));
	}

	/** Hides (hidden) or shows the own position to the friend. */
	public AckResponse updateFriendRequest(long userId, boolean visibility, boolean hidden) {
		List<StringPair> p = params("friendId", String.valueOf(userId));
		p.add(new StringPair("hidden", String.valueOf(hidden)));
		return call("setfriendvisible", p, o -> new AckResponse(false, null, null).readFromJson(o), c -> new AckResponse(false, c, null));
	}

	/**
	 * Queues a POST of relUrl (relative to the server address) with the common parameters and
	 * params; callback gets the reply text or null. The flags and retries are not used.
	 */
	public void enqueueStringRequest(final String relUrl, final List<StringPair> params, final JSONObject post, final StringCallback callback,
			boolean isHost, int retries, boolean includeCommonParams, boolean paramsToJson, boolean zip) {
		Runnable task = new Runnable() {
			public void run() {
				String result = null;
				try {
					List<StringPair> p = commonParams();
					if (params != null) p.addAll(params);
					if (post != null) p.add(new StringPair("data", post.toString()));
					result = (String) HttpClientUtil.sendPostRequest(true, true, null, AppConfig.serverAddress + relUrl, p, null, null, true, false, false, false).body;
				} catch (Exception e) {
					result = null;
				}
				if (callback != null) callback.onResult(result);
			}
		};
		submit(task);
	}

	// ---- chat ----

	/** Sends msg to the user msg.userId. A message that could not be sent is resent by the next sync. */
	public ServerTimeResponse postMessage(UserMessage msg) {
		ServerTimeResponse r = call("postmessage", params("data", msg.toJSON().toString()), o -> new ServerTimeResponse().fromJson(o), c -> new ServerTimeResponse(false, c, null));
		if ("connection_error".equals(r.resultCode)) {
			synchronized (lock) {
				pendingMessages.add(msg);
			}
		}
		return r;
	}

	/** Returns and clears the messages received by polling; never null. */
	public List<UserMessage> drainReceivedMessages() {
		synchronized (lock) {
			List<UserMessage> list = new ArrayList<UserMessage>(receivedMessages);
			receivedMessages.clear();
			return list;
		}
	}

	// ---- geofences ----

	public GetGeoFenceFullConfigResult getGeoFenceFullConfig() {
		return call("geofences", null, o -> GetGeoFenceFullConfigResult.fromJson(o), c -> new GetGeoFenceFullConfigResult(false, c, null));
	}

	public UpdateGeoFenceResult updateGeoFence(Geofence geofence) {
		return call("updategeofence", jsonParam(() -> geofence.toJson()), o -> UpdateGeoFenceResult.fromJson(o), c -> new UpdateGeoFenceResult(false, c, null));
	}

	public GeneralResponse deleteGeoFence(long id) {
		return call("deletegeofence", params("id", String.valueOf(id)), o -> new GeneralResponse().fromJson(o), c -> new GeneralResponse(false, c, null));
	}

	// ---- viewers, permissions, guest links, private regions ----

	public ViewersResponse fetchViewerInfo() {
		return call("viewers", null, o -> new ViewersResponse().fromJson(o), c -> new ViewersResponse(false, c, null));
	}

	public ViewersResponse kickoutViewer(String viewerId) {
		return call("kickoutviewer", params("viewerId", viewerId), o -> new ViewersResponse().fromJson(o), c -> new ViewersResponse(false, c, null));
	}

	public PermissionConfigResponse getPermissionConfig() {
		return call("permissionconfig", null, o -> new PermissionConfigResponse().readFromJson(o), c -> new PermissionConfigResponse(false, c, null));
	}

	public PermissionConfigResponse updatePermissionConfig(PermissionConfigResponse.PermissionConfig config) {
		return call("updatepermissionconfig", jsonParam(() -> config.toJson()), o -> new PermissionConfigResponse().readFromJson(o), c -> new PermissionConfigResponse(false, c, null));
	}

	public GeneralResponse sendGuestLinkMail(String recipients, String subject, String header, String message, boolean sms) {
		List<StringPair> p = params("recipients", recipients);
		p.add(new StringPair("subject", orEmpty(subject)));
		p.add(new StringPair("header", orEmpty(header)));
		p.add(new StringPair("message", orEmpty(message)));
		p.add(new StringPair("sms", String.valueOf(sms)));
		return call("sendguestlink", p, o -> new GeneralResponse().fromJson(o), c -> new GeneralResponse(false, c, null));
	}

	public PrivateRegionsResponse getPrivateRegions() {
		return call("privateregions", null, o -> new PrivateRegionsResponse().fromJson(o), c -> new PrivateRegionsResponse(false, c, null));
	}

	public GeneralResponse setPrivateRegions(List<MapBounds> regions) {
		return call("setprivateregions", jsonParam(() -> {
			JSONArray array = new JSONArray();
			for (MapBounds b : regions) array.put(b.toJson());
			return array;
		}), o -> new GeneralResponse().fromJson(o), c -> new GeneralResponse(false, c, null));
	}

	// ---- tracks ----

	/** On ok, info holds the user's profile and the track points from start to end, and start and end as its first and last seen. */
	public MaxIntervalResponse loadTrack(final long userId, Date start, Date end) {
		List<StringPair> p = params("userId", String.valueOf(userId));
		p.add(new StringPair("start", String.valueOf(start.getTime())));
		p.add(new StringPair("end", String.valueOf(end.getTime())));
		return call("loadtrack", p, o -> {
			MaxIntervalResponse r = new MaxIntervalResponse().fromJson(o);
			r.exceeded = "max_interval_exceeded".equals(r.resultCode);
			if (r.isOk()) {
				UserProfile profile = parseProfile(o.getJSONObject("profile"));
				TrackPointBounds bounds = new TrackPointBounds();
				JSONArray points = o.getJSONArray("points");
				for (int i = 0; i < points.length(); i++) bounds.add(parsePoint(points.getJSONObject(i)));
				r.info = new UserEntry(profile, bounds);
				r.info.setFirstSeen(start);
				r.info.setLastSeen(end);
			}
			return r;
		}, c -> new MaxIntervalResponse(false, c, null));
	}

	public TrackDisplayConfigResponse loadTrackDisplayConfig() {
		return call("trackdisplayconfig", null, o -> new TrackDisplayConfigResponse(false, null, null).fromJson(o), c -> {
			TrackDisplayConfigResponse r = new TrackDisplayConfigResponse(false, c, null);
			r.trackDisplayConfig = new AutotrackLimits();
			return r;
		});
	}

	public GeneralResponse saveTrackDisplayConfig(AutotrackLimits limits) {
		return call("savetrackdisplayconfig", jsonParam(() -> {
			JSONObject o = new JSONObject();
			o.put("OWN_AUTOTRACK_MIN_DATE", limits.ownMinDate);
			o.put("OWN_AUTOTRACK_MAX_OFFSET_END", limits.ownMaxOffsetEnd);
			o.put("OWN_AUTOTRACK_MAX_OFFSET_NOW", limits.ownMaxOffsetNow);
			o.put("OWN_AUTOTRACK_IGNORE_LIMIT_SELF_VIEWING", String.valueOf(limits.ownIgnoreLimitSelfViewing));
			o.put("FRIEND_AUTOTRACK_MIN_DATE", limits.friendMinDate);
			o.put("FRIEND_AUTOTRACK_MAX_OFFSET_END", limits.friendMaxOffsetEnd);
			o.put("FRIEND_AUTOTRACK_MAX_OFFSET_NOW", limits.friendMaxOffsetNow);
			o.put("FRIEND_AUTOTRACK_IGNORE_LIMIT_OWN_TRACK", String.valueOf(limits.friendIgnoreLimitOwnTrack));
			return o;
		}), o -> new GeneralResponse().fromJson(o), c -> new GeneralResponse(false, c, null));
	}

	// ---- remote commands ----

	public UserStatesResponse getUserPermissionStates() {
		return call("remoteusers", null, o -> (UserStatesResponse) new UserStatesResponse(false, null, null).fromJson(o), c -> new UserStatesResponse(false, c, null));
	}

	public CommandConfigResponse getRemoteCommands(long userId, boolean withDefinitions) {
		List<StringPair> p = params("userId", String.valueOf(userId));
		p.add(new StringPair("definitions", String.valueOf(withDefinitions)));
		return call("remotecommands", p, o -> new CommandConfigResponse(false, null, null).fromJson(o), c -> new CommandConfigResponse(false, c, null));
	}

	public GeneralResponse deleteRemoteCommand(long id, long userId) {
		List<StringPair> p = params("id", String.valueOf(id));
		p.add(new StringPair("userId", String.valueOf(userId)));
		return call("deleteremotecommand", p, o -> new GeneralResponse().fromJson(o), c -> new GeneralResponse(false, c, null));
	}

	// ---- privileges and purchases ----

	public PrivilegesResponse getCurrentPrivileges() {
		return call("privileges", null, o -> new PrivilegesResponse(false, null, null).fromJson(o), c -> new PrivilegesResponse(false, c, null));
	}

	public PrivilegeScheduleResponse getPrivilegeSchedule(PremiumFeature privilege) {
		return call("privilegeschedule", params("privilege", String.valueOf(privilege.getMask())),
				o -> new PrivilegeScheduleResponse(false, null, null).fromJson(o), c -> new PrivilegeScheduleResponse(false, c, null));
	}

	public PurchaseResponse checkBuyPermission(String username, String product, PremiumFeature privilege, int amount, int durationValue, String durationUnit, Boolean countable, CreditSource source) {
		return call("checkbuypermission", purchaseParams(product, privilege, amount, durationValue, durationUnit, countable, source),
				o -> new PurchaseResponse(false, null, null).fromJson(o), c -> new PurchaseResponse(false, c, null));
	}

	public CreditsResponse purchaseProductWithCredits(String product, PremiumFeature privilege, int amount, int durationValue, String durationUnit, Boolean countable, CreditSource source) {
		return call("purchasewithcredits", purchaseParams(product, privilege, amount, durationValue, durationUnit, countable, source),
				o -> new CreditsResponse(false, null, null).fromJson(o), c -> new CreditsResponse(false, c, null));
	}

	public WaitTimeResponse checkRewardedAdPermission() {
		return call("checkrewardedad", null, o -> new WaitTimeResponse(false, null, null).fromJson(o), c -> new WaitTimeResponse(false, c, null));
	}

	/** Never null; a non-null error means the purchase must not be applied. */
	public PurchaseInfo verifyPurchase(Purchase purchase) {
		PurchaseInfo info = new PurchaseInfo();
		List<StringPair> p = params("data", purchase.getOriginalJson());
		p.add(new StringPair("signature", orEmpty(purchase.getSignature())));
		try {
			JSONObject o = request("verifypurchase", p);
			if (!"ok".equals(o.optString("resultCode"))) {
				info.error = o.isNull("error") ? o.optString("resultCode", "general_error") : o.getString("error");
				return info;
			}
			info.success = o.optBoolean("success");
			info.shouldConsume = o.optBoolean("shouldConsume");
			info.token = o.optString("token", null);
			info.startTime = o.optLong("startTime");
			info.endTime = o.optLong("endTime");
			info.quantity = o.optInt("quantity");
		} catch (ServiceStopper | IOException e) {
			info.error = "connection_error";
		} catch (Exception e) {
			info.error = "general_error";
		}
		return info;
	}

	// ---- news, push, telemetry ----

	/** Blocks; callback gets the reply bytes ({id, message}) or null. */
	public void fetchNews(BinaryCallback callback, boolean firstRun) {
		byte[] bytes = null;
		try {
			HttpResponse r = HttpClientUtil.sendPostRequest(true, true, null, AppConfig.serverAddress + "news.php", commonParams(), null, null, true, true, false, false);
			bytes = (byte[]) r.body;
		} catch (Exception e) {
			bytes = null;
		}
		callback.onBinaryReceived(bytes);
	}

	public GeneralResponse registerGcm(String regId) {
		return call("registergcm", params("regId", regId), o -> new GeneralResponse().fromJson(o), c -> new GeneralResponse(false, c, null));
	}

	public void sendGcmPing() {
		submit(new Runnable() {
			public void run() {
				call("gcmping", null, o -> new GeneralResponse().fromJson(o), c -> new GeneralResponse(false, c, null));
			}
		});
	}

	public void sendInstallReferrer(final JSONObject data) {
		submit(new Runnable() {
			public void run() {
				call("installreferrer", params("data", data.toString()), o -> new GeneralResponse().fromJson(o), c -> new GeneralResponse(false, c, null));
			}
		});
	}

	/** Keeps the text for the next sync. Does not block and does not log. */
	public void addPendingError(String text) {
		synchronized (lock) {
			if (pendingErrors.size() >= MAX_PENDING_ERRORS) pendingErrors.removeFirst();
			pendingErrors.add(text);
		}
	}

	/** True for the failures of an unreachable server, which are not worth logging. */
	public boolean isLoginException(Throwable t) {
		for (Throwable c = t; c != null; c = c.getCause()) {
			if (c instanceof ServiceStopper || c instanceof UnknownHostException || c instanceof SocketException) return true;
		}
		return false;
	}

	public void setBatteryInfoProvider(BatteryInfoReporter.BatteryInfo info) {
		synchronized (lock) {
			batteryInfo = info.toJson();
		}
	}

	public void setDozeModeInfo(DozeModeInfo info) {
		synchronized (lock) {
			dozeModeInfo = info.toJson();
		}
	}

	// ---- poll loop ----

	private void pollLoop() {
		while (running && Thread.currentThread() == pollThread) {
			try {
				if (!loggedIn) login();
				synchronized (syncLock) {
					if (loggedIn) sync();
				}
			} catch (Exception e) {
				TrackerLog.logException("Exception NetworkService.pollLoop", e);
			}
			synchronized (lock) {
				if (!pollRequested && running) {
					try {
						lock.wait(nextPollDelayMs());
					} catch (InterruptedException e) {
						return;
					}
				}
				pollRequested = false;
			}
		}
	}

	private long nextPollDelayMs() {
		if (!loggedIn) return AppConfig.retryDelayMs;
		synchronized (locationListeners) {
			if (!locationListeners.isEmpty()) return AppConfig.friendLocationUpdateIntervalSec * 1000L;
		}
		return AppConfig.serverSyncIntervalSec > 0 ? AppConfig.serverSyncIntervalSec * 1000L : 60000L;
	}

	private void login() {
		String username = AppConfig.getUsername();
		if (username == null || username.length() == 0) return;
		String key = username + "\n" + AppConfig.getPassword();
		UserIdResponse r = checkAccount(true, true, username, AppConfig.getPassword(), true, true);
		if (r.isOk()) {
			loginKey = key;
			failureCount = 0;
		} else {
			loginKey = null;
			failureCount++;
		}
		setLoggedIn(r.isOk());
	}

	private void setLoggedIn(boolean value) {
		if (loggedIn == value) return;
		loggedIn = value;
		for (Object l : listeners()) {
			if (l instanceof LoginStateListener) {
				((LoginStateListener) l).onLoginStateChanged(value);
				((LoginStateListener) l).onSwitchChanged(value);
			}
		}
	}

	private void sync() throws JSONException {
		List<JSONObject> points;
		List<String> errors;
		List<UserMessage> messages;
		List<JSONObject> results;
		JSONObject data = new JSONObject();
		synchronized (lock) {
			points = new ArrayList<JSONObject>(locationQueue);
			results = new ArrayList<JSONObject>(commandResults);
			errors = new ArrayList<String>(pendingErrors);
			messages = new ArrayList<UserMessage>(pendingMessages);
			if (batteryInfo != null) data.put("battery", batteryInfo);
			if (dozeModeInfo != null) data.put("doze", dozeModeInfo);
		}
		data.put("locations", new JSONArray(points));
		data.put("errors", new JSONArray(errors));
		data.put("commandResults", new JSONArray(results));
		JSONObject o;
		try {
			o = request("sync", params("data", data.toString()));
		} catch (ServiceStopper | IOException e) {
			failureCount++;
			return;
		}
		String resultCode = o.optString("resultCode");
		if (!"ok".equals(resultCode)) {
			failureCount++;
			if ("not_authenticated".equals(resultCode)) setLoggedIn(false);
			return;
		}
		failureCount = 0;
		long now = System.currentTimeMillis();
		synchronized (lock) {
			for (int i = 0; i < points.size(); i++) locationQueue.removeFirst();
			pendingErrors.removeAll(errors);
			commandResults.removeAll(results);
			syncInfo.a = now;
			if (points.size() > 0) {
				if (syncInfo.b == 0) syncInfo.b = now;
				syncInfo.c = now;
			}
		}
		for (UserMessage msg : messages) {
			if (postMessage(msg).isOk()) {
				synchronized (lock) {
					pendingMessages.remove(msg);
				}
			}
		}
		receiveMessages(o.optJSONArray("messages"));
		receiveRemoteCommands(o.optJSONArray("remoteCommands"));
		receivePositions(o);
		if (!o.isNull("viewerInfo")) receiveViewerInfo(ViewerStatus.fromJson(o.getJSONObject("viewerInfo")));
		if (!o.isNull("config")) AppConfig.applyRemoteConfig(o.getJSONObject("config"));
		if (!o.isNull("videoInfos")) AppConfig.parseVideoInfos(o.getJSONArray("videoInfos").toString());
		if (!o.isNull("privileges")) {
			JSONObject p = o.getJSONObject("privileges");
			AppConfig.setPrivileges(p.getString("salt"), AppConfig.getUserId(), AppConfig.getUsername(), AppConfig.getPassword(), p.getInt("privilegesCode"), p.getString("privilegesCodeSig"));
		}
		TrackSyncInfo info = getSyncInfo();
		for (Object l : listeners()) {
			if (l instanceof TrackSyncListener) ((TrackSyncListener) l).onSummaryUpdated(info);
		}
	}

	/** A chat screen that hears the messages shows them; the last one is indicated, by a notification unless they are shown. */
	private void receiveMessages(JSONArray array) throws JSONException {
		if (array == null) return;
		UserMessage msg = null;
		boolean visible = false;
		for (int i = 0; i < array.length(); i++) {
			msg = UserMessage.fromJSON(array.getJSONObject(i), UserMessage.MessageStatus.RECEIVED);
			synchronized (lock) {
				receivedMessages.add(msg);
			}
			for (Object l : listeners()) {
				if (l instanceof UserMessageListener) {
					((UserMessageListener) l).onMessageReceived(MESSAGE_TYPE_CHAT, msg);
					visible = true;
				}
			}
		}
		if (msg != null) ServiceHelper.indicateNewMessages(msg, array.length(), visible);
	}

	/** Runs the commands queued for this device; their results go back with the next sync. */
	private void receiveRemoteCommands(JSONArray array) throws JSONException {
		for (int i = 0; array != null && i < array.length(); i++) {
			RemoteCommand c = RemoteCommand.fromJson(array.getJSONObject(i), AppConfig.getUserId());
			RemoteCommands.execute(AppConfig.appContext, c);
			synchronized (lock) {
				commandResults.add(c.toJson());
			}
			requestPoll();
		}
	}

	private void receivePositions(JSONObject o) throws JSONException {
		UserProfile own = o.isNull("own") ? null : parseProfile(o.getJSONObject("own"));
		List<UserProfile> friends = new ArrayList<UserProfile>();
		Map<Long, TrackPointBounds> stats = new HashMap<Long, TrackPointBounds>();
		JSONArray array = o.optJSONArray("friends");
		for (int i = 0; array != null && i < array.length(); i++) {
			UserProfile profile = parseProfile(array.getJSONObject(i));
			friends.add(profile);
			stats.put(profile.id, profile.statistics);
		}
		synchronized (lock) {
			for (UserProfile profile : friends) friendProfiles.put(profile.id, profile);
		}
		List<LocationUpdateListener> copy;
		synchronized (locationListeners) {
			copy = new ArrayList<LocationUpdateListener>(locationListeners);
		}
		for (LocationUpdateListener l : copy) l.onLocationsUpdated(own, friends, stats);
	}

	private void receiveViewerInfo(ViewerStatus status) {
		ViewerStatus old = viewerStatus;
		viewerStatus = status;
		int oldCount = ViewerStatus.viewerCountOf(old), newCount = status.getViewerCount();
		for (Object l : listeners()) {
			if (l instanceof ViewerInfoListener) ((ViewerInfoListener) l).onViewerInfoChanged(old, status);
			if (l instanceof ViewerCountListener && oldCount != newCount) {
				((ViewerCountListener) l).onStateChanged(oldCount, newCount, "sync");
				((ViewerCountListener) l).onCountChanged(oldCount, newCount, "sync");
			}
		}
	}

	/** Profile keys: id, displayName, status, active, notify, verified, lastFixTime, point (the last position). */
	private static UserProfile parseProfile(JSONObject o) throws JSONException {
		UserProfile p = new UserProfile();
		p.id = o.getLong("id");
		p.displayName = o.optString("displayName", null);
		p.status = o.optString("status", null);
		p.active = o.optBoolean("active");
		p.notify = o.optBoolean("notify");
		p.verified = o.optBoolean("verified");
		p.lastFixTime = o.optLong("lastFixTime");
		if (!o.isNull("point")) {
			p.settings = parsePoint(o.getJSONObject("point"));
			p.statistics.add(p.settings);
		}
		return p;
	}

	/**
	 * Point keys: latitude, longitude, altitude, timestamp, speed (optional), bearing, accuracy.
	 * Stored in TrackPoint the way TrackRecorder stores a fix and the map and list readers read it:
	 * latitude holds the longitude and longitude the latitude, bearing the accuracy, accuracy the
	 * bearing, heading the speed, duration and startTime the fix time.
	 */
	private static TrackPoint parsePoint(JSONObject o) throws JSONException {
		TrackPoint t = new TrackPoint();
		t.latitude = o.getDouble("longitude");
		t.longitude = o.getDouble("latitude");
		t.altitude = o.optDouble("altitude", -1);
		t.startTime = t.duration = o.getLong("timestamp");
		if (!o.isNull("speed")) t.heading = o.getDouble("speed");
		t.bearing = o.optDouble("accuracy", -1);
		t.accuracy = (float) o.optDouble("bearing", -1);
		return t;
	}

	// ---- transport ----

	private interface JsonSource {
		Object get() throws JSONException;
	}

	private static List<Object> listeners() {
		synchronized (TrackingService.listeners) {
			return new ArrayList<Object>(TrackingService.listeners);
		}
	}

	/** Runs task on the request queue, or on a thread of its own while the service is stopped. */
	private void submit(Runnable task) {
		ExecutorService q = queue;
		try {
			if (q != null && !q.isShutdown()) {
				q.execute(task);
				return;
			}
		} catch (Exception e) {
			// shut down meanwhile
		}
		new Thread(task, "NetworkService.request").start();
	}

	private <T> T call(String action, List<StringPair> params, Parser<T> parser, Failure<T> failure) {
		try {
			return parser.parse(request(action, params));
		} catch (ServiceStopper | IOException e) {
			return failure.make("connection_error");
		} catch (Exception e) {
			TrackerLog.logException("Exception NetworkService." + action, e);
			return failure.make("general_error");
		}
	}

	/** params come from params() or credentials(), so they start with the common parameters. */
	private JSONObject request(String action, List<StringPair> params) throws ServiceStopper, IOException, JSONException {
		List<StringPair> p = params != null ? params : commonParams();
		HttpResponse r = HttpClientUtil.sendPostRequest(true, true, null, AppConfig.serverAddress + action + ".php", p, null, null, true, false, false, false);
		return new JSONObject((String) r.body);
	}

	/** The common parameters with the stored credentials. */
	private static List<StringPair> commonParams() {
		return credentials(AppConfig.getUsername(), AppConfig.getPassword());
	}

	/** The common parameters with the given credentials instead of the stored ones. */
	private static List<StringPair> credentials(String username, String password) {
		List<StringPair> p = new ArrayList<StringPair>();
		p.add(new StringPair("username", orEmpty(username)));
		p.add(new StringPair("password", orEmpty(password)));
		p.add(new StringPair("clientId", "RTT2"));
		p.add(new StringPair("appversion", String.valueOf(appVersionCode)));
		return p;
	}

	private static List<StringPair> params(String name, String value) {
		List<StringPair> p = commonParams();
		p.add(new StringPair(name, orEmpty(value)));
		return p;
	}

	private static List<StringPair> jsonParam(JsonSource source) {
		try {
			return params("data", source.get().toString());
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static List<StringPair> purchaseParams(String product, PremiumFeature privilege, int amount, int durationValue, String durationUnit, Boolean countable, CreditSource source) {
		List<StringPair> p = params("product", product);
		p.add(new StringPair("privilege", String.valueOf(privilege.getMask())));
		p.add(new StringPair("amount", String.valueOf(amount)));
		p.add(new StringPair("durationValue", String.valueOf(durationValue)));
		p.add(new StringPair("durationUnit", orEmpty(durationUnit)));
		if (countable != null) p.add(new StringPair("countable", String.valueOf(countable)));
		p.add(new StringPair("creditSource", String.valueOf(source.getCode())));
		return p;
	}

	private static String orEmpty(String s) {
		return s != null ? s : "";
	}
}
