/*
 * Keeps the app's settings in static fields, so any class can read them without holding an
 * instance. `init` must run first: it stores the application context, installs a crash handler,
 * loads every value from the default SharedPreferences and may import a JSON export from a content
 * provider. Values change in three ways: single setters that commit one key at once,
 * `applyRemoteConfig` for a JSON object of many keys, or `savePreferences` for the whole set.
 * Writes go through the `preferencesLock` monitor, and most writes end by calling the registered
 * `ConfigListener`s on the writing thread. `exportConfig` returns the same key names that
 * `applyRemoteConfig` accepts.
 */
package app.config;

import app.util2.AlertDialogUtil;
import app.util2.StringUtils;
import app.util2.TrackerLog;

import app.map.config.MapConfigItem;
import app.map.config.MapConfigList;

import app.tracking.notify.ServiceHelper;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.EditText;


import com.telriria.trackingservice.dto.ContactGroup;
import com.telriria.trackingservice.dto.MediaReference;
import com.telriria.trackingservice.dto.MessageData;
import com.telriria.trackingservice.dto.NamedMessage;
import com.telriria.trackingservice.service.NetworkService;
import com.telriria.trackingservice.service.TrackingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ads.AdOptions;
import ads.AdProvider;
import ads.AdSdk;
import ads.AdState;
import ads.AdWorkarounds;

import com.telriria.realtimetracker2.R;

import tracking.AccuracyLevel;
import tracking.AlarmMode;
import tracking.AltitudeReference;
import tracking.CrashCause;
import tracking.GpsSuspendMode;
import tracking.LocationSource;
import tracking.MapSize;
import tracking.PremiumFeature;
import tracking.ScreenSleepMode;
import tracking.UnitSystem;

import monitor.AccelerationMonitor;

/**
 * Has only static members and is abstract, so it is never instantiated; all state lives in the
 * class fields below.
 */
public abstract class AppConfig {
	/**
	 * Is always null here, so the checks on the value "aa" in `loadPreferences` never run.
	 */
	public final static String testVariant=null;

	/**
	 * Result of `applyRemoteConfig`. `errorCode` stays null unless one of the three GPS intervals
	 * fails validation, in which case it is set to "invalid_parameter". `changeCount` counts
	 * fields whose value actually changed.
	 */
	public static class ApplyResult {
		public String errorCode;
		public int changeCount;
	}

	/**
	 * The handler that was in place before `init` installed its own. The crash handler hands
	 * crashes back to it when it does not restart the app.
	 */
	private static Thread.UncaughtExceptionHandler defaultExceptionHandler = null;

	/**
	 * Held in seconds, but the warning methods take milliseconds, so the setters multiply by 1000
	 * before validating. For example, 10 becomes 10000 ms, which passes unless
	 * `connectionControlMode` is OnDemand (below 60000 ms).
	 */
	private static int gpsUpdateIntervalSec = 15;
	/**
	 * A negative value passes `getGpsViewersIntervalWarning` with no warning, so -1 is accepted as
	 * a stored value. Zero and values from 1 to 4 s are rejected without FREE_INTERVAL.
	 */
	private static int gpsUpdateIntervalSecOnViewers = -1;
	/**
	 * Same rules as the viewer interval. -1 is the default that `loadGpsIntervals` falls back to.
	 */
	private static int gpsUpdateIntervalSecOnCharging = -1;
	/**
	 * Taken from remote config and preferences with no range check, unlike the GPS intervals.
	 */
	public static int serverSyncIntervalSec = -1;

	public static boolean repeatServerSyncOnNetworkError = true;
	/**
	 * Set only through `setPrivileges`, `setCredentials`, `loadPreferences` or a remote
	 * "username"/"password" key. Stays at -1 when no id was ever stored.
	 */
	private static long userId;
	private static String username;
	private static String password;
	private static int newsId;
	public static long timeLastNewsCheck;
	public static long timeLastInterstitialDisplayed;
	public static String adKeywords;
	/**
	 * Bit mask turned into the `privileges` set by `PremiumFeature.fromMask`. It is changed only
	 * after its signature matches in `setPrivileges`.
	 */
	private static int privilegesCode;
	/**
	 * MD5 text that must equal the hash `setPrivileges` builds from username, salt and code before
	 * the code is accepted.
	 */
	private static String privilegesCodeSig;
	private static String salt;
	/**
	 * `loadPreferences` never leaves this null: an unknown stored code falls back to Sufficient
	 * and is saved. `savePreferences` and `exportConfig` call `getCode` on it.
	 */
	public static AccuracyLevel gpsAccuracyLimit;
	/**
	 * Chosen from the locale by `defaultUnit` when nothing is stored. A change on reload is
	 * announced through `notifyUnitChanged`.
	 */
	public static UnitSystem distanceUnit;
	public static LocationSource networkLocationProvider;
	public static LocationSource gpsLocationProvider;
	public static long minimumAlarmManagerIntervalMs;
	public static boolean showAlarmDelayWarningOnlyIfDozeMode;
	public static MapSize mapSize;
	public static String shareGuestUrlMessage;
	public static boolean displayTraffic;
	public static boolean displayOwnTrack;
	public static boolean displayFriendTracks;
	public static boolean displayAccuracyCircles;
	public static int minGpsDistanceMeters;
	public static int maxBufferedTrackPoints;
	public static long maxTrackGapMs = 30 * 60 * 1000; // a longer pause between two points starts a new line (30 minutes, the guest view's default track gap)
	public static long minIntervalMs = 60000; // a non-GPS fix is dropped within this time after a GPS fix
	public static long minGapSinceLastMs = 5000; // the last GPS point is replaced when the new one follows it within this time
	public static long minGapBeforeLastMs = 10000; // ... and follows the point before it within this time
	public static String messageRingtone;
	public static boolean vibrateOnMessage;
	public static String ringtoneOnViewerChange;
	public static boolean vibrateOnViewerChange;
	public static boolean changeIconOnViewers;
	public static boolean legacyFlag;
	public static String alarmDelayBuildFingerPrint;
	public static String installReferrer;
	public static boolean installReferrerSynced;
	public static String serverAddress = NetworkService.DEFAULT_SERVER_ADDRESS;
	public static boolean hasSavedConfig;

	/**
	 * Raw sets guarded by synchronizing on the set itself. `configListeners` holds
	 * `ConfigListener` objects.
	 */
	private static Set configListeners = new HashSet();
	private static Set unitListeners = new HashSet();
	private static Set privilegeListeners = new HashSet();
	/**
	 * Holds the `PrivilegeListener`s that `addPrivilegeListener` registers, and
	 * `notifyUserChanged` walks them.
	 */
	private static Set userListeners = new HashSet();

	public static int defaultIntervalMs = 1000;
	private static int networkLocationSendIntervalSec = 120;
	public static String smsInvocationKeyword = null;
	public static int pendingLocationLimit = 200;
	public static int pendingMessageLimit = 200;
	public static int sendTimeoutMs = 30000;
	public static int connectTimeoutMs = 30000;
	public static int maxSyncIntervalMs = 1800000; // 30 minutes
	public static int shortTimeoutMs = 10000;
	public static int retryDelayMs = 30000;
	public static int alarmCheckIntervalMs = 5 * 60 * 1000;

	public static boolean debugFlag = false;
	public static int maxRecentItems = 100;
	public static boolean configLoaded = false;

	/**
	 * Null until `loadPreferences` runs, so any setter that edits preferences needs `init` first.
	 */
	private static SharedPreferences preferences;
	/**
	 * Shared monitor for every SharedPreferences edit and for bulk reads and writes of the fields.
	 * It is reentrant, so nested use on one thread does not block.
	 */
	private static Object preferencesLock = new Object();
	/**
	 * Application context, not an Activity. A non-null value marks `init` as done, and later
	 * `init` calls return at once.
	 */
	public static Context appContext;
	/**
	 * Main-thread handler created in `init`. `showRenewDialog` and `postPrivilegesChanged` post UI
	 * work through it.
	 */
	public static Handler mainHandler;

	public static boolean enableGpsOnServiceStart = true;
	public static boolean gpsOnViewers = false;

	public static int batteryMonitorIntervalSec = 600;
	public static int friendLocationUpdateIntervalSec = 5;

	public static int gpsBackOffTimeSec = 300;
	public static int gpsShortBackOffTimeSec = 10;
	public static int gpsShortBackOffTimeCounterLimit = 3;
	public static int gpsTimeoutSec = 70;
	/** Oldest GPS fix (ms) the place search still takes as the own position. */
	public static int gpsLocationMaxAge = 10 * 60 * 1000;

	public static long interstitialMinDistanceMs = 86400000L;
	public static long leaveAppInterstitialMinDistanceMs = 86400000L;
	public static long returnFromSubViewInterstitialMinDistanceMs = 86400000L;
	public static long interstitialStartOffsetMs = 120000L;
	public static long leaveAppInterstitialStartOffsetMs = 0L;

	private static int adWorkaroundsCode;
	/**
	 * The assignment inside the initializer also sets `adWorkaroundsCode`, so the mask and the
	 * enum set start in step, as `setAdWorkaroundsCode` keeps them later.
	 */
	public static EnumSet adWorkarounds = AdWorkarounds.fromMask(adWorkaroundsCode = AdWorkarounds.ADMOB_FORCE_FREE_RESOURCES.getMask());

	/**
	 * Fallback when a stored or remote timer mode code is unknown, because `fromCode` gets the
	 * current value as its default.
	 */
	public static AlarmMode timerManagerMode = AlarmMode.TIMER_ON_SHORT_ELSE_EXACT;
	public static long alarmDelayWarningThresholdMs = 20000L;
	public static boolean notificationIconRemoveBeforeReplace = true;
	public static String logConfigurationCode = "";

	public static Date lastSyncDate;
	public static int pendingSyncCount;
	public static AdState adState;
	// FRAME: consent and ad start state of the running app
	public static long consentInfoUpdatedAt = 0; // elapsed realtime of the last consent info update, 0 = never
	public static boolean initialAdDelayDone = false;
	public static boolean skipInitialAdDelay = false;
	/**
	 * Wall-clock time in ms when the class was loaded.
	 */
	public static long adsStartTime = System.currentTimeMillis();
	/**
	 * Null until `loadPreferences` parses the stored JSON or creates the default list.
	 * `setMapScreenItem` creates an empty list if it is still null.
	 */
	private static MapConfigList mapScreenConfig = null;
	public static boolean autostart = false;
	public static boolean useGcm = true;
	public static boolean includeGuestPwdInShareUrl = true;
	/**
	 * Below zero means not yet measured. `measureTextSize` computes and caches the value, and a
	 * stored or remote value of 0 or more skips the measurement.
	 */
	private static float textSize = -1;

	/**
	 * Volatile because the interval warnings read it from whatever thread validates, while loads
	 * and remote config write it under the lock.
	 */
	public static volatile GpsSuspendMode connectionControlMode = GpsSuspendMode.Disabled;
	public static volatile ScreenSleepMode wakeLockMode = ScreenSleepMode.NoSleepOnGPS;

	public static int keepGpsOnThresholdSec = 15;

	/**
	 * Private, with `trySetAdProvider` as the only checked way to change it. It is also printed in
	 * crash logs.
	 */
	private static AdProvider adProvider = AdProvider.Admob;
	private static AdProvider nativeAdProvider = AdProvider.None;
	private static boolean autoStartAds = true;
	public static String adOptionsCode = "";

	public static AltitudeReference locationAltitudeDisplayVariant = AltitudeReference.MEAN_SEA_LEVEL;

	public static boolean gpsExtraCommands = false;
	public static boolean unusedFlag = false;
	public static boolean secondUnusedFlag = false;
	public static boolean thirdUnusedFlag = false;

	public static long lastSaveTime = 0;
	public static long lastChangeTime = 0;

	public static boolean unrecoverableError = false;
	public static int gpsTimeoutWarningNotificationThreshold = 4;
	public static int invalidGpsDataHandlingThreshold = 1;
	public static int maxInvalidGpsDataRetries = 10;
	public static int invalidGpsDataTimeoutThreshold = 12;
	public static int invalidGpsDataTimeoutDurationMs = 10000;
	public static int minGpsFixesBeforeValid = 1;
	public static boolean fixGpsSpeedBug = false;
	public static int fixSpeedBugMinGpsFixes = 3;

	public static boolean serviceShouldRun = false;
	public static boolean autostartIfWasRunning = false;
	public static boolean accuracyGpsTimeout = false;

	public static boolean showCookieInfo = true;
	public static boolean askSupportSendUrl = true;
	public static int askSupportSendUrlCounter = 0;
	/**
	 * Map from each reference's id field to its `MediaReference`. It is replaced as a whole by
	 * `parseVideoInfos` and is null when nothing was loaded.
	 */
	public static Map videoInfos = null;

	/**
	 * Kept in memory only. `savePreferences` does not write it.
	 */
	private static List pendingList = new ArrayList();
	public static boolean hasPendingList = false;
	public static boolean googleMapsSupported = true;
	public static boolean userMessageText2Speech = false;
	public static boolean keepChatProtocols = false;
	/**
	 * Column keys for the map screen's stat header. `parseFieldOrder` fills it, with
	 * `defaultFieldOrder` used when nothing is stored.
	 */
	public static String[] fieldOrder = null;
	public static String gcmSenderId = "YOUR_GCM_SENDER_ID";
	public static CrashCause lastCrashReason = null;
	/**
	 * Wall-clock ms of the last saved crash, -1 if none. The crash handler subtracts it from now
	 * to decide whether a restart is allowed.
	 */
	public static long lastCrashTime = -1;
	/**
	 * Set by the crash handler. Once true, any further uncaught exception returns straight away
	 * without being handled again.
	 */
	public static boolean crashInProgress = false;
	public static long elapsedTimeLastSentAutoMessage = 0;
	public static boolean skipNetworkLocationIfGpsOk = true;
	public static long timeLastGpsReset = 0;

	/** The aspect ratio of the personal icon's crop (PhotoUploadActivity): a square; 0 cropped nothing. */
	public static double unusedDouble = 1;
	public static boolean allowRemoteCommandSms = false;

	public static boolean moveMonitorByAcceleration = true;
	public static boolean moveMonitorByNetworkLocationChange = false;
	public static float moveAccelerationThreshold = 0.4f;
	public static long moveMonitorIntervalSec = 20;
	public static long moveMonitorSampleDurationSec = 5;
	public static int moveMonitorNetworkLocationDistanceThresholdMeters = 50;
	public static int sameLocationCounterMoveMonitorThreshold = -1;
	public static int gpsMoveAlternateBackOffTimeSec = 120;
	public static int gpsTimeoutCounterThresholdUseMoveMonitor = -1;
	public static long unusedTimestamp = -1;

	/**
	 * Starts at the time of class loading and is overwritten by the stored value, so a first
	 * install counts the ask interval from its first start.
	 */
	public static long lastRateAskSystemTime = System.currentTimeMillis();
	public static long askRateIntervalSecs = 1814400L; // 3 weeks

	/**
	 * Expects an object of the form {"fieldorder":[...]} and copies the array's entries in order.
	 * A null or empty input yields the default order, and a parse failure is swallowed, so the
	 * method then returns null.
	 */
	private static String[] parseFieldOrder(String eoo) {
		String[] result = null;
		try {
			if (eoo != null && eoo.length() > 0) {
				JSONObject jobj = new JSONObject(eoo);
				JSONArray temp = jobj.getJSONArray("fieldorder");
				result = new String[temp.length()];
				for (int i = 0; i < temp.length(); i++)
					result[i] = temp.getString(i);
			} else
				result = AppConfig.defaultFieldOrder();
		} catch (Exception e) {
		}
		return result;
	}

	public static void setAutoStartAds(boolean autoStartAds) {
		AppConfig.autoStartAds = autoStartAds;
	}

	/**
	 * Inverse of `parseFieldOrder`: wraps the current `fieldOrder` in the same
	 * {"fieldorder":[...]} shape, which is the form that gets stored and exported.
	 */
	private static String toFieldOrderJson() {
		JSONObject result = new JSONObject();
		JSONArray arr = new JSONArray();
		for (String item : AppConfig.fieldOrder)
			arr.put(item);
		try {
			result.put("fieldorder", arr);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result.toString();
	}

	/**
	 * Changes memory only: nothing is saved and no listener hears of it, so callers must save
	 * afterwards. It returns false and keeps the old value when the interval warning is non-null,
	 * for example 3 s without FREE_INTERVAL.
	 */
	public static boolean trySetGpsUpdateIntervalSec(int newValue) {
		boolean result = (getGpsUpdateIntervalWarning(newValue * 1000) == null);
		if (result && gpsUpdateIntervalSec != newValue)
			gpsUpdateIntervalSec = newValue;
		return result;
	}

	/**
	 * Plain getter; unlike the main ad provider, this value has no validation method.
	 */
	public static AdProvider getNativeAdProvider() {
		return nativeAdProvider;
	}

	/**
	 * Same pattern as `trySetGpsUpdateIntervalSec`, but validated with the charging rules, which
	 * accept negative values.
	 */
	public static boolean trySetGpsChargingIntervalSec(int newValue) {
		boolean result = (getGpsChargingIntervalWarning(newValue * 1000) == null);
		if (result && gpsUpdateIntervalSecOnCharging != newValue)
			gpsUpdateIntervalSecOnCharging = newValue;
		return result;
	}

	public static int getNetworkLocationSendIntervalSec() {
		return networkLocationSendIntervalSec;
	}

	/**
	 * Same pattern, validated by `getGpsViewersIntervalWarning`. Memory only, no save.
	 */
	public static boolean trySetGpsViewersIntervalSec(int newValue) {
		boolean result = (getGpsViewersIntervalWarning(newValue * 1000) == null);
		if (result && gpsUpdateIntervalSecOnViewers != newValue)
			gpsUpdateIntervalSecOnViewers = newValue;
		return result;
	}

	public static int getNewsId() {
		return newsId;
	}

	/**
	 * Applies the code to `DebugFlags` immediately. It is persisted only when `savePreferences`
	 * later writes `logConfigurationCode`.
	 */
	public static void setLogConfigurationCode(String code) {
		logConfigurationCode = code;
		DebugFlags.applyLogConfiguration(code);
	}

	public static String getPassword() {
		return password;
	}

	/**
	 * Accepts any value, including null, and always returns true. There is no warning check like
	 * `trySetAdProvider` has.
	 */
	public static boolean setNativeAdProvider(AdProvider newValue) {
		if (nativeAdProvider != newValue)
			nativeAdProvider = newValue;
		return true;
	}

	public static List getPendingList() {
		return pendingList;
	}

	/**
	 * Passes the value in seconds unchanged, because `getNetworkLocationIntervalWarning` works in
	 * seconds, unlike the GPS warnings that take milliseconds.
	 */
	public static boolean trySetNetworkLocationSendInterval(int newValue) {
		boolean result = (getNetworkLocationIntervalWarning(newValue) == null);
		if (result && networkLocationSendIntervalSec != newValue)
			networkLocationSendIntervalSec = newValue;
		return result;
	}

	/**
	 * Measures once. It reads a throwaway `EditText`'s default text size in pixels and divides by
	 * the display density, so 48 px at density 3.0 gives 16. The result is cached in `textSize`
	 * until a stored or remote value replaces it.
	 */
	public static float measureTextSize(Activity activity) {
		if (textSize < 0.0f) {
			EditText dummy = new EditText(activity);
			float pixels = dummy.getTextSize();
			float density = activity.getResources().getDisplayMetrics().density;
			textSize = (pixels / density);
		}
		return textSize;
	}

	/**
	 * Keeps the caller's list itself rather than a copy. `hasPendingList` is true only for a
	 * non-null, non-empty list, and config listeners are notified, but nothing is persisted.
	 */
	public static void setPendingList(List pendingList) {
		AppConfig.pendingList = pendingList;
		hasPendingList = pendingList != null && pendingList.size() > 0;

		notifyConfigChanged();
	}

	public static long getUserId() {
		return userId;
	}

	/**
	 * Acts only when the code or the username differs from what is held. It hashes
	 * "PRIVILEGES_SALT_PREFIX" + username + salt + code + "PRIVILEGES_SALT_SUFFIX" with MD5 and
	 * accepts the whole set only if the hash equals `privilegesCodeSig`. A mismatch is ignored
	 * without notice. On acceptance the values are stored in memory and committed at once.
	 */
	public static void setPrivileges(String saltValue, long userId, String username, String password, int privilegesCode, String privilegesCodeSig) {
		if (AppConfig.privilegesCode != privilegesCode || !sameString(AppConfig.username, username)) {
			String checkString = "PRIVILEGES_SALT_PREFIX" + username + saltValue + privilegesCode + "PRIVILEGES_SALT_SUFFIX";

			try {
				String cs3 = NetworkService.getInstance().md5(checkString);
				if (cs3.equals(privilegesCodeSig)) {

					// Needs `configLoaded`, so the call made during `loadPreferences` updates
					// state without showing the dialog or posting privilege events. Only a later
					// change while running does.
					boolean featuresChanged = (configLoaded && AppConfig.privilegesCode != privilegesCode);
					// Kept before the field is overwritten so that gaining AD_FREE can be detected
					// by comparing the old and new masks.
					int oldPrivilegeCode = AppConfig.privilegesCode;
					AppConfig.userId = userId;
					AppConfig.username = username;
					AppConfig.password = password;
					AppConfig.privilegesCode = privilegesCode;
					AppConfig.privilegesCodeSig = privilegesCodeSig;
					AppConfig.salt = saltValue;
					// The set that `hasPrivilege` and the interval warnings read. It is replaced
					// at the same moment as the code, so the two stay in step.
					privileges = PremiumFeature.fromMask(privilegesCode);

					// Commits the six identity fields together so a restart loads the same
					// verified combination.
					synchronized (preferencesLock ) {
						Editor editor = preferences.edit();
						editor.putLong("userId", userId);
						editor.putString("username", username);
						editor.putString("password", password);
						editor.putInt("privilegesCode", privilegesCode);
						editor.putString("privilegesCodeSig", privilegesCodeSig);
						editor.putString("salt", saltValue);
						lastSaveTime = SystemClock.elapsedRealtime();
						editor.commit();
					}

					// Only a transition from no AD_FREE to AD_FREE shows the restart dialog.
					// Losing it or gaining other features does not.
					if (featuresChanged) {
						EnumSet<PremiumFeature> oldPrivileges = PremiumFeature.fromMask(oldPrivilegeCode);
						if (!oldPrivileges.contains(PremiumFeature.AD_FREE) && privileges.contains(PremiumFeature.AD_FREE))
							showRenewDialog();

						// Posted to the main thread rather than called directly, so listeners run
						// on the UI thread even when the change comes from a network thread.
						postPrivilegesChanged();
					}

					// Called for every accepted change, including the first load, unlike the
					// privilege event above.
					notifyConfigChanged();
				}
			} catch (Exception ex) {
				TrackerLog.logException("Exception Configuration.setPriviliges:", ex);
			}
		}
	}

	public static String getUsername() {

		return username;
	}

	/**
	 * Returns null when no infos are loaded or the name is unknown. The cast relies on
	 * `parseVideoInfos` storing only `MediaReference` values.
	 */
	public static MediaReference getVideoInfo(String name) {
		return videoInfos != null ? (MediaReference) videoInfos.get(name) : null;
	}

	/**
	 * Reads the set built from the last verified privileges code. Before any code is accepted, the
	 * set is empty and every check is false.
	 */
	public static boolean hasPrivilege(PremiumFeature privilege) {
		return privileges.contains(privilege);
	}

	/**
	 * Runs entirely under `preferencesLock`. Each key is optional, and only values that differ
	 * from the current ones count as changes. An invalid GPS interval sets `errorCode` but the
	 * remaining keys are still applied. A `JSONException`, for example a wrong type, stops
	 * processing at that key, while keys already applied keep their values. For example,
	 * {"gpsUpdateIntervalSec":3} without FREE_INTERVAL gives 3000 ms, which fails the premium
	 * check: `errorCode` becomes "invalid_parameter", `changeCount` is 0 and nothing is saved.
	 */
	public static ApplyResult applyRemoteConfig(JSONObject object) {

		synchronized (preferencesLock) {
			ApplyResult result = new ApplyResult();
			int changeCount = 0;
			try {
				if (object.has("gpsUpdateIntervalSec")) {
					// Validated in milliseconds, so the seconds value is multiplied by 1000 before
					// the check.
					int newValue = object.getInt("gpsUpdateIntervalSec");
					boolean valid = getGpsUpdateIntervalWarning(newValue * 1000) == null;
					if (valid) {
						if (gpsUpdateIntervalSec != newValue) {
							gpsUpdateIntervalSec = newValue;
							changeCount++;
						}
					} else
						result.errorCode = "invalid_parameter";
				}

				if (object.has("gpsUpdateIntervalSecOnViewers")) {
					int newValue = object.getInt("gpsUpdateIntervalSecOnViewers");
					boolean valid = (getGpsViewersIntervalWarning(newValue * 1000) == null);
					if (valid) {
						if (gpsUpdateIntervalSecOnViewers != newValue) {
							gpsUpdateIntervalSecOnViewers = newValue;
							changeCount++;
						}
					} else
						result.errorCode = "invalid_parameter";

				}

				if (object.has("gpsUpdateIntervalSecOnCharging")) {
					int newValue = object.getInt("gpsUpdateIntervalSecOnCharging");
					boolean valid = (getGpsChargingIntervalWarning(newValue * 1000) == null);
					if (valid) {
						if (gpsUpdateIntervalSecOnCharging != newValue) {
							gpsUpdateIntervalSecOnCharging = newValue;
							changeCount++;
						}
					} else
						result.errorCode = "invalid_parameter";

				}

				if (object.has("serverSyncIntervalSec")) {
					int newValue = object.getInt("serverSyncIntervalSec");
					if (serverSyncIntervalSec != newValue) {
						serverSyncIntervalSec = newValue;
						changeCount++;
					}
				}

				if (object.has("repeatServerSyncOnNetworkError")) {
					boolean newValue = object.getBoolean("repeatServerSyncOnNetworkError");
					if (repeatServerSyncOnNetworkError != newValue) {
						repeatServerSyncOnNetworkError = newValue;
						changeCount++;
					}
				}

				if (object.has("username")) {
					// Lowercased with the US locale, the same way `setCredentials` and
					// `loadPreferences` normalise it, so "Alice" and "alice" count as the same
					// name.
					String newValue = object.getString("username").toLowerCase(Locale.US);
					if (!StringUtils.equal(username, newValue)) {
						username = newValue;
						changeCount++;
					}
				}

				if (object.has("password")) {
					String newValue = object.getString("password");
					if (!StringUtils.equal(password, newValue)) {
						password = newValue;
						changeCount++;
					}
				}

				if (object.has("newsId")) {
					int newValue = object.getInt("newsId");
					if (newsId != newValue) {
						newsId = newValue;
						changeCount++;
					}
				}

				if (object.has("timeLastNewsCheck")) {
					long newValue = object.getLong("timeLastNewsCheck");
					if (timeLastNewsCheck != newValue) {
						timeLastNewsCheck = newValue;
						changeCount++;
					}
				}

				if (object.has("adKeywords")) {
					String newValue = object.getString("adKeywords");
					if (!StringUtils.equal(adKeywords, newValue)) {
						adKeywords = newValue;
						changeCount++;
					}
				}

				if (object.has("gpsAccuracyLimitId")) {
					// The current value is passed as the fallback, so an unknown id leaves the
					// field unchanged and is not counted as a change.
					AccuracyLevel newValue = AccuracyLevel.fromCode(object.getInt("gpsAccuracyLimitId"), gpsAccuracyLimit);
					if (gpsAccuracyLimit != newValue) {
						gpsAccuracyLimit = newValue;
						changeCount++;
					}
				}

				if (object.has("unitId")) {
					UnitSystem newValue = UnitSystem.fromCode(object.getInt("unitId"), distanceUnit);
					if (distanceUnit != newValue) {
						distanceUnit = newValue;
						changeCount++;
					}
				}

				if (object.has("networkLocationProviderId")) {
					LocationSource newValue = LocationSource.fromCode(object.getInt("networkLocationProviderId"), networkLocationProvider);
					if (networkLocationProvider != newValue) {
						networkLocationProvider = newValue;
						changeCount++;
					}
				}

				if (object.has("gpsLocationProviderId")) {
					LocationSource newValue = LocationSource.fromCode(object.getInt("gpsLocationProviderId"), gpsLocationProvider);
					if (gpsLocationProvider != newValue) {
						gpsLocationProvider = newValue;
						changeCount++;
					}
				}

				if (object.has("timerManagerModeId")) {
					AlarmMode newValue = AlarmMode.fromCode(object.getInt("timerManagerModeId"), timerManagerMode);
					if (timerManagerMode != newValue) {
						timerManagerMode = newValue;
						changeCount++;
					}
				}

				if (object.has("minimumAlarmManagerIntervalMs")) {
					// Read as an int and widened to long, so values beyond the int range fail here
					// with a `JSONException`.
					long newValue = object.getInt("minimumAlarmManagerIntervalMs");
					if (minimumAlarmManagerIntervalMs != newValue) {
						minimumAlarmManagerIntervalMs = newValue;
						changeCount++;
					}
				}

				if (object.has("alarmDelayWarningThresholdMs")) {
					long newValue = object.getLong("alarmDelayWarningThresholdMs");
					if (alarmDelayWarningThresholdMs != newValue) {
						alarmDelayWarningThresholdMs = newValue;
						changeCount++;
					}
				}

				if (object.has("showAlarmDelayWarningOnlyIfDozeMode")) {
					boolean newValue = object.getBoolean("showAlarmDelayWarningOnlyIfDozeMode");
					if (showAlarmDelayWarningOnlyIfDozeMode != newValue) {
						showAlarmDelayWarningOnlyIfDozeMode = newValue;
						changeCount++;
					}
				}

				if (object.has("notificationIconRemoveBeforeReplace")) {
					boolean newValue = object.getBoolean("notificationIconRemoveBeforeReplace");
					if (notificationIconRemoveBeforeReplace != newValue) {
						notificationIconRemoveBeforeReplace = newValue;
						changeCount++;
					}
				}

				if (object.has("connectionControlMode")) {
					// Uses a null fallback plus a null check instead of the current value. An
					// unknown mode code is skipped without an error code.
					GpsSuspendMode newValue = GpsSuspendMode.fromCode(object.getInt("connectionControlMode"), null);
					if (newValue != null && connectionControlMode != newValue) {
						connectionControlMode = newValue;
						changeCount++;
					}
				}

				if (object.has("wakeLockMode")) {
					ScreenSleepMode newValue = ScreenSleepMode.fromCode(object.getInt("wakeLockMode"), null);
					if (newValue != null && wakeLockMode != newValue) {
						wakeLockMode = newValue;
						changeCount++;
					}
				}

				if (object.has("logConfigurationCode")) {
					String newValue = object.getString("logConfigurationCode");
					if (!StringUtils.equal(logConfigurationCode, newValue)) {
						// Goes through the setter so the new log configuration takes effect at
						// once, not only after the final save.
						setLogConfigurationCode(newValue);
						changeCount++;
					}
				}

				if (object.has("shareGuestUrlMessage")) {
					String newValue = object.getString("shareGuestUrlMessage");
					if (!StringUtils.equal(shareGuestUrlMessage, newValue)) {
						shareGuestUrlMessage = newValue;
						changeCount++;
					}
				}

				if (object.has("displayTraffic")) {
					boolean newValue = object.getBoolean("displayTraffic");
					if (displayTraffic != newValue) {
						displayTraffic = newValue;
						changeCount++;
					}
				}

				if (object.has("displayOwnTrack")) {
					boolean newValue = object.getBoolean("displayOwnTrack");
					if (displayOwnTrack != newValue) {
						displayOwnTrack = newValue;
						changeCount++;
					}
				}

				if (object.has("displayFriendTracks")) {
					boolean newValue = object.getBoolean("displayFriendTracks");
					if (displayFriendTracks != newValue) {
						displayFriendTracks = newValue;
						changeCount++;
					}
				}

				if (object.has("displayAccuracyCircles")) {
					boolean newValue = object.getBoolean("displayAccuracyCircles");
					if (displayAccuracyCircles != newValue) {
						displayAccuracyCircles = newValue;
						changeCount++;
					}
				}

				if (object.has("minGPSDistanceMeters")) {
					int newValue = object.getInt("minGPSDistanceMeters");
					if (minGpsDistanceMeters != newValue) {
						minGpsDistanceMeters = newValue;
						changeCount++;
					}
				}

				if (object.has("gpsBackOffTimeSec")) {
					int newValue = object.getInt("gpsBackOffTimeSec");
					if (gpsBackOffTimeSec != newValue) {
						gpsBackOffTimeSec = newValue;
						changeCount++;
					}
				}

				if (object.has("gpsTimeoutSec")) {
					int newValue = object.getInt("gpsTimeoutSec");
					if (gpsTimeoutSec != newValue) {
						gpsTimeoutSec = newValue;
						changeCount++;
					}
				}

				if (object.has("gpsShortBackOffTimeSec")) {
					int newValue = object.getInt("gpsShortBackOffTimeSec");
					if (gpsShortBackOffTimeSec != newValue) {
						gpsShortBackOffTimeSec = newValue;
						changeCount++;
					}
				}

				if (object.has("gpsShortBackOffTimeCounterLimit")) {
					int newValue = object.getInt("gpsShortBackOffTimeCounterLimit");
					if (gpsShortBackOffTimeCounterLimit != newValue) {
						gpsShortBackOffTimeCounterLimit = newValue;
						changeCount++;
					}
				}

				if (object.has("mapScreenConfig")) {
					// Compares serialized JSON text, so the same items written in a different key
					// order count as a change and are parsed again. Without a current config, any
					// incoming value is taken.
					String previousConfig = getMapScreenConfigJson();
					String newConfig = object.getString("mapScreenConfig");
					if (previousConfig == null || !previousConfig.equals(newConfig)) {
						// Parsed from a string value holding JSON, not from a nested object.
						// Malformed text throws a `JSONException` and stops the remaining keys.
						mapScreenConfig = MapConfigList.fromJson(new JSONObject(newConfig));
						changeCount++;
					}
				}

				if (object.has("smsInvocationKeyword")) {
					String newValue = object.getString("smsInvocationKeyword");
					if (!StringUtils.equal(smsInvocationKeyword, newValue)) {
						smsInvocationKeyword = newValue;
						changeCount++;
					}
				}

				if (object.has("autostart")) {
					boolean newValue = object.getBoolean("autostart");
					if (autostart != newValue) {
						autostart = newValue;
						changeCount++;
					}
				}

				if (object.has("enableGpsOnServiceStart")) {
					boolean newValue = object.getBoolean("enableGpsOnServiceStart");
					if (enableGpsOnServiceStart != newValue) {
						enableGpsOnServiceStart = newValue;
						changeCount++;
					}
				}

				if (object.has("messageRingtone")) {
					String v = object.getString("messageRingtone");
					if (!StringUtils.equal(messageRingtone, v)) {
						messageRingtone = v;
						changeCount++;
					}
				}

				if (object.has("vibrateOnMessage")) {
					boolean newValue = object.getBoolean("vibrateOnMessage");
					if (vibrateOnMessage != newValue) {
						vibrateOnMessage = newValue;
						changeCount++;
					}
				}

				if (object.has("ringtoneOnViewerChange")) {
					String v = object.getString("ringtoneOnViewerChange");
					if (!StringUtils.equal(ringtoneOnViewerChange, v)) {
						ringtoneOnViewerChange = v;
						changeCount++;
					}
				}

				if (object.has("vibrateOnViewerChange")) {
					boolean newValue = object.getBoolean("vibrateOnViewerChange");
					if (vibrateOnViewerChange != newValue) {
						vibrateOnViewerChange = newValue;
						changeCount++;
					}
				}

				if (object.has("changeIconOnViewers")) {
					boolean newValue = object.getBoolean("changeIconOnViewers");
					if (changeIconOnViewers != newValue) {
						changeIconOnViewers = newValue;
						changeCount++;
					}
				}

				if (object.has("maxBufferedTrackPoints")) {
					int newValue = object.getInt("maxBufferedTrackPoints");
					if (maxBufferedTrackPoints != newValue) {
						maxBufferedTrackPoints = newValue;
						changeCount++;
					}
				}

				if (object.has("includeGuestPwdInShareURL")) {
					boolean newValue = object.getBoolean("includeGuestPwdInShareURL");
					if (includeGuestPwdInShareUrl != newValue) {
						includeGuestPwdInShareUrl = newValue;
						changeCount++;
					}
				}

				if (object.has("keepGpsOnThresholdSec")) {
					int newValue = object.getInt("keepGpsOnThresholdSec");
					if (keepGpsOnThresholdSec != newValue) {
						keepGpsOnThresholdSec = newValue;
						changeCount++;
					}
				}

				if (object.has("locationAltitudeDisplayVariant")) {
					// `optInt` yields -1 for a non-numeric value, and `fromCode` then falls back
					// to the current variant, so bad input changes nothing.
					AltitudeReference newValue = AltitudeReference.fromCode(object.optInt("locationAltitudeDisplayVariant", -1), locationAltitudeDisplayVariant);
					if (locationAltitudeDisplayVariant != newValue) {
						locationAltitudeDisplayVariant = newValue;
						changeCount++;
					}
				}

				if (object.has("gpsextracommands")) {
					boolean newValue = object.getBoolean("gpsextracommands");
					if (gpsExtraCommands != newValue) {
						gpsExtraCommands = newValue;
						changeCount++;
					}
				}

				if (object.has("networkLocationSendIntervalSec")) {
					int newValue = object.getInt("networkLocationSendIntervalSec");
					// An invalid network interval is skipped without setting `errorCode`, unlike
					// the three GPS intervals.
					if (getNetworkLocationIntervalWarning(newValue) == null && networkLocationSendIntervalSec != newValue) {
						networkLocationSendIntervalSec = newValue;
						changeCount++;
					}
				}

				if (object.has("batteryMonitorIntervalSec")) {
					int newValue = object.getInt("batteryMonitorIntervalSec");
					if (batteryMonitorIntervalSec != newValue) {
						batteryMonitorIntervalSec = newValue;
						changeCount++;
					}
				}

				if (object.has("friendLocationUpdateIntervalSec")) {
					int newValue = object.getInt("friendLocationUpdateIntervalSec");
					if (friendLocationUpdateIntervalSec != newValue) {
						friendLocationUpdateIntervalSec = newValue;
						changeCount++;
					}
				}

				if (object.has("textSize")) {
					// A double narrowed to float. The comparison below uses the narrowed value, so
					// a difference that is lost in the narrowing counts as no change.
					float newValue = (float) object.getDouble("textSize");
					if (textSize != newValue) {
						textSize = newValue;
						changeCount++;
					}
				}

				if (object.has("fixGpsSpeedBug")) {
					boolean newValue = object.getBoolean("fixGpsSpeedBug");
					if (fixGpsSpeedBug != newValue) {
						fixGpsSpeedBug = newValue;
						changeCount++;
					}
				}

				if (object.has("fixSpeedBugMinGpsFixes")) {
					int newValue = object.getInt("fixSpeedBugMinGpsFixes");
					if (fixSpeedBugMinGpsFixes != newValue) {
						fixSpeedBugMinGpsFixes = newValue;
						changeCount++;
					}
				}

				if (object.has("minGpsFixesBeforeValid")) {
					int newValue = object.getInt("minGpsFixesBeforeValid");
					if (minGpsFixesBeforeValid != newValue) {
						minGpsFixesBeforeValid = newValue;
						changeCount++;
					}
				}

				if (object.has("maxInvalidGpsDataRetries")) {
					int newValue = object.getInt("maxInvalidGpsDataRetries");
					if (maxInvalidGpsDataRetries != newValue) {
						maxInvalidGpsDataRetries = newValue;
						changeCount++;
					}
				}

				if (object.has("gpsTimeoutWarningNotificationThreshold")) {
					int newValue = object.getInt("gpsTimeoutWarningNotificationThreshold");
					if (gpsTimeoutWarningNotificationThreshold != newValue) {
						gpsTimeoutWarningNotificationThreshold = newValue;
						changeCount++;
					}
				}

				if (object.has("invalidGpsDataTimeoutThreshold")) {
					int newValue = object.getInt("invalidGpsDataTimeoutThreshold");
					if (invalidGpsDataTimeoutThreshold != newValue) {
						invalidGpsDataTimeoutThreshold = newValue;
						changeCount++;
					}
				}

				if (object.has("invalidGpsDataTimeoutDurationMs")) {
					int newValue = object.getInt("invalidGpsDataTimeoutDurationMs");
					if (invalidGpsDataTimeoutDurationMs != newValue) {
						invalidGpsDataTimeoutDurationMs = newValue;
						changeCount++;
					}
				}

				if (object.has("invalidGpsDataHandlingThreshold")) {
					int newValue = object.getInt("invalidGpsDataHandlingThreshold");
					if (invalidGpsDataHandlingThreshold != newValue) {
						invalidGpsDataHandlingThreshold = newValue;
						changeCount++;
					}
				}

				if (object.has("autostartIfWasRunning")) {
					boolean newValue = object.getBoolean("autostartIfWasRunning");
					if (autostartIfWasRunning != newValue) {
						autostartIfWasRunning = newValue;
						changeCount++;
					}
				}

				if (object.has("accuracyGpsTimeout")) {
					boolean newValue = object.getBoolean("accuracyGpsTimeout");
					if (accuracyGpsTimeout != newValue) {
						accuracyGpsTimeout = newValue;
						changeCount++;
					}
				}

				if (object.has("gpsMoveAlternateBackOffTimeSec")) {
					int newValue = object.getInt("gpsMoveAlternateBackOffTimeSec");
					if (gpsMoveAlternateBackOffTimeSec != newValue) {
						gpsMoveAlternateBackOffTimeSec = newValue;
						changeCount++;
					}
				}

				if (object.has("gpsTimeoutCounterThresholdUseMoveMonitor")) {
					int newValue = object.getInt("gpsTimeoutCounterThresholdUseMoveMonitor");
					if (gpsTimeoutCounterThresholdUseMoveMonitor != newValue) {
						gpsTimeoutCounterThresholdUseMoveMonitor = newValue;
						changeCount++;

					}

				}

				if (object.has("moveMonitorByAcceleration")) {
					boolean newValue = object.getBoolean("moveMonitorByAcceleration");
					if (moveMonitorByAcceleration != newValue) {
						moveMonitorByAcceleration = newValue;
						changeCount++;
					}
				}

				if (object.has("moveMonitorByNetworkLocationChange")) {
					boolean newValue = object.getBoolean("moveMonitorByNetworkLocationChange");
					if (moveMonitorByNetworkLocationChange != newValue) {
						moveMonitorByNetworkLocationChange = newValue;
						changeCount++;
					}
				}

				if (object.has("moveMonitorNetworkLocationDistanceThresholdMeters")) {
					int newValue = object.getInt("moveMonitorNetworkLocationDistanceThresholdMeters");
					if (moveMonitorNetworkLocationDistanceThresholdMeters != newValue) {
						moveMonitorNetworkLocationDistanceThresholdMeters = newValue;
						changeCount++;
					}
				}


				if (object.has("moveAccelerationThreshold")) {
					float newValue = (float) object.getDouble("moveAccelerationThreshold");
					if (moveAccelerationThreshold != newValue) {
						moveAccelerationThreshold = newValue;
						changeCount++;
					}
				}

				if (object.has("moveMonitorIntervalSec")) {
					long newValue = object.getLong("moveMonitorIntervalSec");
					if (moveMonitorIntervalSec != newValue) {
						moveMonitorIntervalSec = newValue;
						changeCount++;
					}
				}

				if (object.has("moveMonitorSampleDurationSec")) {
					long newValue = object.getLong("moveMonitorSampleDurationSec");
					if (moveMonitorSampleDurationSec != newValue) {
						moveMonitorSampleDurationSec = newValue;
						changeCount++;
					}
				}

				if (object.has("sameLocationCounterMoveMonitorThreshold")) {
					int newValue = object.getInt("sameLocationCounterMoveMonitorThreshold");
					if (sameLocationCounterMoveMonitorThreshold != newValue) {
						sameLocationCounterMoveMonitorThreshold = newValue;
						changeCount++;
					}
				}

				if (object.has("gpsOnViewers")) {
					boolean newValue = object.getBoolean("gpsOnViewers");
					if (gpsOnViewers != newValue) {
						gpsOnViewers = newValue;
						changeCount++;
					}
				}

				if (object.has("timeLastInterstitialDisplayed")) {
					long newValue = object.getLong("timeLastInterstitialDisplayed");
					if (timeLastInterstitialDisplayed != newValue) {
						timeLastInterstitialDisplayed = newValue;
						changeCount++;
					}
				}

				if (object.has("interstitialMinDistanceMs")) {
					long newValue = object.getLong("interstitialMinDistanceMs");
					if (interstitialMinDistanceMs != newValue) {
						interstitialMinDistanceMs = newValue;
						changeCount++;
					}
				}

				if (object.has("leaveAppInterstitialMinDistanceMs")) {
					long newValue = object.getLong("leaveAppInterstitialMinDistanceMs");
					if (leaveAppInterstitialMinDistanceMs != newValue) {
						leaveAppInterstitialMinDistanceMs = newValue;
						changeCount++;
					}
				}

				if (object.has("returnFromSubViewInterstitialMinDistanceMs")) {
					long newValue = object.getLong("returnFromSubViewInterstitialMinDistanceMs");
					if (returnFromSubViewInterstitialMinDistanceMs != newValue) {
						returnFromSubViewInterstitialMinDistanceMs = newValue;
						changeCount++;
					}
				}

				if (object.has("interstitialStartOffsetMs")) {
					long newValue = object.getLong("interstitialStartOffsetMs");
					if (interstitialStartOffsetMs != newValue) {
						interstitialStartOffsetMs = newValue;
						changeCount++;
					}
				}

				if (object.has("leaveAppInterstitialStartOffsetMs")) {
					long newValue = object.getLong("leaveAppInterstitialStartOffsetMs");
					if (leaveAppInterstitialStartOffsetMs != newValue) {
						leaveAppInterstitialStartOffsetMs = newValue;
						changeCount++;
					}
				}

				if (object.has("askSupportSendUrl")) {
					boolean newValue = object.getBoolean("askSupportSendUrl");
					if (askSupportSendUrl != newValue) {
						askSupportSendUrl = newValue;
						changeCount++;
					}
				}

				if (object.has("askSupportSendUrlCounter")) {
					int newValue = object.getInt("askSupportSendUrlCounter");
					if (askSupportSendUrlCounter != newValue) {
						askSupportSendUrlCounter = newValue;
						changeCount++;
					}
				}

				if (object.has("googleMapsSupported")) {
					boolean newValue = object.getBoolean("googleMapsSupported");
					if (googleMapsSupported != newValue) {
						googleMapsSupported = newValue;
						changeCount++;
					}
				}

				if (object.has("userMessageText2Speech")) {
					boolean newValue = object.getBoolean("userMessageText2Speech");
					if (userMessageText2Speech != newValue) {
						userMessageText2Speech = newValue;
						changeCount++;
					}
				}

				if (object.has("keepChatProtocols")) {
					boolean newValue = object.getBoolean("keepChatProtocols");
					if (keepChatProtocols != newValue) {
						keepChatProtocols = newValue;
						changeCount++;
					}
				}

				if (object.has("mapscreenStatHeaderFieldOrder")) {
					// The value is a string holding the {"fieldorder":[...]} JSON. An empty string
					// yields the default order, and `deepEquals` compares element by element.
					String[] newValue = parseFieldOrder(object.getString("mapscreenStatHeaderFieldOrder"));
					if (!Arrays.deepEquals(AppConfig.fieldOrder, newValue)) {
						AppConfig.fieldOrder = newValue;
						changeCount++;
					}
				}

				if (object.has("gcmSenderId")) {
					String newValue = object.getString("gcmSenderId");
					if (!StringUtils.equal(AppConfig.gcmSenderId, newValue)) {
						AppConfig.gcmSenderId = newValue;
						changeCount++;
					}
				}

				if (object.has("mapSize")) {
					// A null fallback with a null check, so an unknown size code is ignored.
					MapSize newValue = MapSize.fromCode(object.getInt("mapSize"), null);
					if (newValue != null && mapSize != newValue) {
						mapSize = newValue;
						changeCount++;
					}
				}

				if (object.has("skipNetworkLocationIfGpsOk")) {
					boolean newValue = object.getBoolean("skipNetworkLocationIfGpsOk");
					if (skipNetworkLocationIfGpsOk != newValue) {
						skipNetworkLocationIfGpsOk = newValue;
						changeCount++;
					}
				}

				if (object.has("allowRemoteCommandSms")) {
					boolean newValue = object.getBoolean("allowRemoteCommandSms");
					if (allowRemoteCommandSms != newValue) {
						allowRemoteCommandSms = newValue;
						changeCount++;
					}
				}

				if (object.has("alarmDelayBuildFingerPrint")) {
					String newValue = object.getString("alarmDelayBuildFingerPrint");
					if (!StringUtils.equal(alarmDelayBuildFingerPrint, newValue)) {
						alarmDelayBuildFingerPrint = newValue;
						changeCount++;
					}
				}

		} catch (JSONException je) {
			TrackerLog.logException("jsonexport", je);
		}

			// Saves only when something changed. `savePreferences` writes every field, not just
			// the changed ones, and then notifies config listeners. `lastChangeTime` uses elapsed
			// realtime, like `lastSaveTime`.
			if (changeCount > 0) {
				lastChangeTime = SystemClock.elapsedRealtime();
				savePreferences();
			}

			result.changeCount = changeCount;

			return result;
		}
	}

	/**
	 * Runs only while no username is held. It reads rows from a configuration content provider and
	 * keeps the first column of the last row as JSON. That JSON is applied through
	 * `applyRemoteConfig` only if it carries a non-empty username. Every failure is swallowed, so
	 * a missing provider or bad JSON leaves the loaded preferences as they were.
	 */
	private static void loadExportConfig() {
		Cursor cursor = null;

		try {

			if (username == null || username.length() == 0) {

				Uri configUri = Uri.parse("content://com.telriria.RealtimeTracker.configuration/exportconfig");
				ContentResolver cr = appContext.getContentResolver();
				cursor = cr.query(configUri, null, null, null, null);
				if (cursor != null) {
					String configJson = null;
					while (cursor.moveToNext()) {
						configJson = cursor.getString(0);
					}

					cursor.close();

					if (configJson != null) {
						JSONObject jObj = new JSONObject(configJson);

						String username = jObj.optString("username", null);

						// check if username is not empty
						if (username != null && username.length() > 0) {
							// Overwrites these two imported keys with the current values, so the
							// import never changes them. Keys that are absent stay absent.
							if (jObj.has("gpsTimeoutCounterThresholdUseMoveMonitor"))
								jObj.put("gpsTimeoutCounterThresholdUseMoveMonitor", gpsTimeoutCounterThresholdUseMoveMonitor);
							if (jObj.has("gpsTimeoutSec"))
								jObj.put("gpsTimeoutSec", gpsTimeoutSec);

							// Called while `init` holds `preferencesLock`, and the lock is
							// reentrant. Any change triggers a full save.
							applyRemoteConfig(jObj);
						}
					}
				}
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Each array element is itself a JSON string for one `MediaReference`. The map is replaced
	 * only after every element parses, so any failure keeps the previous map. Null input changes
	 * nothing.
	 */
	public static void parseVideoInfos(String videoinfosArray) {
		if (videoinfosArray != null) {
			try {
				Map result = new HashMap();
				JSONArray arr = new JSONArray(videoinfosArray);
				for (int i = 0; i < arr.length(); i++) {
					MediaReference minf = MediaReference.fromJSON(arr.getString(i));
					result.put(minf.telririaId, minf);
				}
				videoInfos = result;
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Increments in memory first, then commits only this one key and notifies config listeners.
	 */
	public static void incrementAskSupportCounter() {
		askSupportSendUrlCounter++;
		synchronized (preferencesLock) {
			Editor editor = preferences.edit();
			editor.putInt("askSupportSendUrlCounter", askSupportSendUrlCounter);
			lastSaveTime = SystemClock.elapsedRealtime();
			editor.commit();
		}
		notifyConfigChanged();
	}

	/**
	 * Double-checks `appContext` around `preferencesLock`, so concurrent first calls set up only
	 * once. The order matters: `appContext` must be set before `loadPreferences` reads preferences
	 * with it. Preferences must be loaded before `loadExportConfig` checks whether a username
	 * exists.
	 */
	public static void init(Context context) {

		if (appContext == null) {
			synchronized (preferencesLock) {
				if (appContext == null) {
					mainHandler = new Handler(context.getMainLooper());

					AdSdk.initialize();

					// Installed only once per process. The previous default handler is kept so
					// crashes can be passed back to it.
					if (defaultExceptionHandler == null) {
						defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

						Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
							@Override
							public void uncaughtException(Thread thread, Throwable ex) {

								if (crashInProgress)
									return;

								String threadN = thread.getName();
								// Exceptions on threads whose name starts with "AdWorker" are at
								// most logged. The handler returns, so only that thread ends and
								// the app keeps running.
								if (threadN != null && threadN.startsWith("AdWorker")) {
									if (DebugFlags.logAdWorkerErrors)
										TrackerLog.logExceptionDetails("Catched exception in ADMOB AdWorker thread.", ex, true);
								} else {
									crashInProgress = true;

									// Taken before `saveCrashReason` overwrites `lastCrashTime`.
									// With no earlier crash the value is -1, so the distance is
									// the full current time and passes the one-minute check.
									long crashDistance = System.currentTimeMillis() - lastCrashTime;

									// OutOfMemoryError counts as OUT_OF_MEMORY. A message
									// mentioning "AdActivity", or a top stack frame in a class
									// whose name contains "WebView", counts as AD_LIBRARY.
									// Everything else is UNKNOWN.
									CrashCause cause;
									if (ex instanceof OutOfMemoryError)
										cause = CrashCause.OUT_OF_MEMORY;
									else {
										String exString = ex.toString();

										if (exString != null && exString.contains("AdActivity"))
											cause = CrashCause.AD_LIBRARY;
										else {
											StackTraceElement[] stacktrace = ex.getStackTrace();
											if (stacktrace != null && stacktrace.length > 0 && stacktrace[0].getClassName().contains("WebView"))
												cause = CrashCause.AD_LIBRARY;
											else
												cause = CrashCause.UNKNOWN;
										}
									}

									// `&&` binds tighter than `||`, and `&` on two booleans gives
									// the same truth value. The crash is logged when it is not
									// ad-related and `logCrashes` is set, or when it is ad-related
									// and `logAdLibraryCrashes` is set.
									if (cause != CrashCause.AD_LIBRARY && DebugFlags.logCrashes || cause == CrashCause.AD_LIBRARY & DebugFlags.logAdLibraryCrashes)
										TrackerLog.logExceptionDetails("Unhandled exception in Thread \"" + threadN + "\". AdProvider: " + adProvider + ", NativeAdProvider: " + nativeAdProvider
												+ ", Ad workarounds: " + adWorkaroundsCode, ex, true);

									boolean reasonSaved = saveCrashReason(cause);
									// A restart needs the reason to be committed and the previous
									// crash to be more than 60 000 ms ago. For example, a crash 30
									// s after the last one is 30000 ms, so it is passed to the
									// default handler instead of looping through restarts.
									boolean canReset = reasonSaved && crashDistance > (60 * 1000L);
									if (DebugFlags.logCrashes)
										TrackerLog.logExceptionDetails("Crash handling for: \"" + threadN + "\": Restart: " + canReset + ", reason saved: " + reasonSaved + ", previous crash distance: " + crashDistance
												+ " ms.", ex, true);

									// Holds the crashing thread for 3 s before either restarting
									// or delegating.
									try {
										java.lang.Thread.sleep(3000L);
									} catch (InterruptedException e) {
									}

									if (canReset)
										ServiceHelper.restartApp(3000, true, false);
									else {
										// With no earlier handler to delegate to, the crash is
										// rethrown wrapped in a `RuntimeException`.
										if (AppConfig.defaultExceptionHandler == null)
											throw new RuntimeException("No default uncaught exception handler.", ex);
										AppConfig.defaultExceptionHandler.uncaughtException(thread, ex);
									}
								}
							}
						});
					}

					// Stores the application context so no Activity passed to `init` is held for
					// the life of the process.
					appContext = context.getApplicationContext();

					ServiceHelper.initialize();
					loadPreferences();
					loadExportConfig();
				}
			}
		}
	}

	public static boolean isAutoStartAds() {
		return autoStartAds;
	}

	/** Ads start on their own unless switched off or bought away. */
	public static boolean areAdsEnabled() {
		return autoStartAds && !hasPrivilege(PremiumFeature.AD_FREE);
	}

	/**
	 * Returns an empty list when nothing is stored or the JSON is malformed. Entries that fail to
	 * parse are skipped one by one. The entries are stored as JSON objects, while contact groups
	 * and share messages store each entry as a string.
	 */
	public static List loadAutoShareMessages() {
		JSONArray jsonArr = null;
		synchronized (preferencesLock) {
			String value = preferences.getString("autoShareUrlMessages", null);

			try {
				jsonArr = value != null ? new JSONArray(value) : null;
			} catch (JSONException e) {
			}
		}

		List result = new ArrayList();

		if (jsonArr != null)
			for (int i = 0; i < jsonArr.length(); i++) {
				try {
					result.add(MessageData.fromJson(jsonArr.getJSONObject(i)));
				} catch (JSONException e) {
				}
			}

		return result;
	}

	/**
	 * Reads from the separate "ContactGroupPrefs" file, which `loadPreferences` fills when it
	 * moves the old key out of the default preferences. It still takes `preferencesLock` so reads
	 * do not overlap `saveContactGroups`.
	 */
	public static List loadContactGroups() {
		JSONArray jsonArr = null;
		SharedPreferences prefs = appContext.getSharedPreferences("ContactGroupPrefs", 0);

		synchronized (preferencesLock) {
			String contactgroups = prefs.getString("contactgroups", null);

			try {
				jsonArr = contactgroups != null ? new JSONArray(contactgroups) : null;
			} catch (JSONException e) {
			}
		}

		List result = new ArrayList();

		if (jsonArr != null)
			for (int i = 0; i < jsonArr.length(); i++) {
				try {
					result.add(ContactGroup.fromJson(jsonArr.getString(i)));
				} catch (JSONException e) {
				}
			}

		return result;
	}

	/**
	 * Same parsing rules as `loadAutoShareMessages`, but each array element is a JSON string for
	 * one `NamedMessage`.
	 */
	public static List loadShareUrlMessages() {
		JSONArray jsonArr = null;
		synchronized (preferencesLock) {
			String value = preferences.getString("shareUrlMessages", null);
			try {
				jsonArr = value != null ? new JSONArray(value) : null;
			} catch (JSONException e) {
			}
		}

		List result = new ArrayList();

		if (jsonArr != null)
			for (int i = 0; i < jsonArr.length(); i++) {
				try {
					result.add(NamedMessage.fromJson(jsonArr.getString(i)));
				} catch (JSONException e) {
				}
			}

		return result;
	}

	/**
	 * Calls each listener on the current thread while holding the set's monitor. A listener's
	 * exception is logged and the others still run. Because the monitor is reentrant, a listener
	 * must not add or remove listeners from inside its callback.
	 */
	private static void notifyConfigChanged() {
		synchronized (configListeners) {
			for (ConfigListener listener : (Set<ConfigListener>) configListeners) {
				try {
					listener.onConfigChanged();
				} catch (Throwable ex) {
					TrackerLog.logException("exception notify config changed " + listener, ex);
				}
			}
		}
	}

	// no listener type is known for this set, so each entry only ends up logged as a failure
	private static void notifyPrivilegesChanged() {
		synchronized (privilegeListeners) {
			for (Object p : privilegeListeners) {
				try {
					throw null;
				} catch (Throwable ex) {
					TrackerLog.logException("exception notify privileges changed " + (Object) null, ex);
				}
			}
		}
	}

	// no listener type is known for this set, so each entry only ends up logged as a failure
	private static void notifyUnitChanged(UnitSystem newUnit) {
		synchronized (unitListeners) {
			for (Object p : unitListeners) {
				try {
					throw null;
				} catch (Throwable ex) {
					TrackerLog.logException("exception notify unit changed " + (Object) null, ex);
				}
			}
		}
	}

	/**
	 * Walks the listeners that `addPrivilegeListener` registered. Each failure is logged without
	 * stopping the rest.
	 */
	private static void notifyUserChanged(long userId) {
		synchronized (userListeners) {
			for (PrivilegeListener p : (Set<PrivilegeListener>) userListeners) {
				try {
					p.onUserChanged(userId);
				} catch (Throwable ex) {
					TrackerLog.logException("exception notify privileges changed " + p, ex);
				}
			}
		}
	}

	/**
	 * Posts to the main thread, and does nothing when `init` has not run or no activity is
	 * current. Answering YES restarts the app at once.
	 */
	private static void showRenewDialog() {
		if (mainHandler != null)
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					Activity activity = ServiceHelper.activity;
					if (activity != null)
						AlertDialogUtil.showConfirmationDialog(activity, appContext.getString(R.string.restartDialogTitle), appContext.getString(R.string.restartDialogMessage), new AlertDialogUtil.ConfirmationCallback() {
							@Override
							public void onConfirmationResult(AlertDialogUtil.ConfirmationResult result) {
								if (result == AlertDialogUtil.ConfirmationResult.YES)
									ServiceHelper.restartApp(0, false, true);
							}
						});
				}
			});
	}

	/**
	 * `mainHandler` is set by `init` before `loadPreferences` can set `configLoaded`, and this
	 * runs only when `featuresChanged`, which needs `configLoaded`, so the handler is non-null
	 * here.
	 */
	private static void postPrivilegesChanged() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				dispatchPrivilegesChanged();
			}
		});
	}

	/**
	 * Re-reads every preference, then asks the running tracking service, if there is one, and the
	 * network service to pick up the new values.
	 */
	public static void reloadService(Context context) {
		loadPreferences();

		TrackingService ts = TrackingService.runningInstance;

		if (ts != null)
			ts.reloadConfiguration();

		NetworkService.getInstance().onSettingsChanged();
	}

	/**
	 * Lowercases the name like every other path, commits the three keys, then updates memory.
	 * Unlike `setPrivileges` it checks no signature and does not touch the privileges code. It
	 * notifies user listeners, not config listeners.
	 */
	public static void setCredentials(long userId, String username, String password) {
		username = username != null ? username.toLowerCase(Locale.US) : username;

		synchronized (preferencesLock) {
			Editor editor = preferences.edit();
			editor.putLong("userId", userId);
			editor.putString("username", username);
			editor.putString("password", password);
			lastSaveTime = SystemClock.elapsedRealtime();
			editor.commit();
		}
		AppConfig.userId = userId;
		AppConfig.username = username;
		AppConfig.password = password;

		NetworkService.getInstance().onSettingsChanged();

		notifyUserChanged(userId);
	}

	/**
	 * Validates each stored interval with the current privileges and the in-memory
	 * `connectionControlMode`. `loadPreferences` reads the stored mode only after this call, so
	 * the mode held before loading is the one used. An invalid stored value is replaced by its
	 * default, which is assigned without being checked again.
	 */
	private static void loadGpsIntervals(SharedPreferences prefs) {
		int validatedValue = prefs.getInt("gpsUpdateIntervalSec", 15);

		if (!trySetGpsUpdateIntervalSec(validatedValue))
			gpsUpdateIntervalSec = 15;

		validatedValue = prefs.getInt("gpsUpdateIntervalSecOnViewers", -1);

		if (!trySetGpsViewersIntervalSec(validatedValue))
			gpsUpdateIntervalSecOnViewers = -1;

		validatedValue = prefs.getInt("gpsUpdateIntervalSecOnCharging", -1);

		if (!trySetGpsChargingIntervalSec(validatedValue))
			gpsUpdateIntervalSecOnCharging = -1;

		validatedValue = prefs.getInt("networkLocationSendIntervalSec", 120);

		if (!trySetNetworkLocationSendInterval(validatedValue))
			networkLocationSendIntervalSec = 120;

	}

	/**
	 * Package-private entry point run on the main thread by `postPrivilegesChanged`.
	 */
	static void dispatchPrivilegesChanged() {
		notifyPrivilegesChanged();
	}

	/**
	 * First migrates old keys: "autocontrol3G" becomes an OnDemand connection control mode,
	 * "keepGpsOn" and "useGcm" are dropped, and "contactgroups" moves to its own file. Each
	 * migration commits before any value is read. Then every field is loaded with its default.
	 * `needsSave` collects the fields whose stored codes were missing or unknown so they can be
	 * written once at the end.
	 */
	private static void loadPreferences() {
		synchronized (preferencesLock) {
			preferences = PreferenceManager.getDefaultSharedPreferences(appContext);

			if (preferences.contains("autocontrol3G")) {
				boolean was3g = preferences.getBoolean("autocontrol3G", false);
				Editor removeEd = preferences.edit();
				removeEd.remove("autocontrol3G");
				if (was3g) {
					// Committed with the migration, so the read of "connectionControlMode" further
					// down finds OnDemand.
					connectionControlMode = GpsSuspendMode.OnDemand;
					removeEd.putInt("connectionControlMode", connectionControlMode.getCode());
				}
				removeEd.commit();
			}

			if (preferences.contains("keepGpsOn")) {
				Editor removeCont = preferences.edit();
				removeCont.remove("keepGpsOn");
				removeCont.commit();
			}

			if (preferences.contains("useGcm")) {
				Editor removeCont = preferences.edit();
				removeCont.remove("useGcm");
				removeCont.commit();
			}

			// Moves the JSON text unchanged into "ContactGroupPrefs" and removes it here, so
			// `loadContactGroups` only ever reads the new file.
			if (preferences.contains("contactgroups")) {
				String contactGroupsJson = preferences.getString("contactgroups", "");
				Editor removeCont = preferences.edit();
				removeCont.remove("contactgroups");
				removeCont.commit();

				Editor prefsEd = appContext.getSharedPreferences("ContactGroupPrefs", 0).edit();
				prefsEd.putString("contactgroups", contactGroupsJson);
				prefsEd.commit();
			}

			int privileges = preferences.getInt("privilegesCode", 0);
			String privilegesCodeSig = preferences.getString("privilegesCodeSig", "");
			String saltValue = preferences.getString("salt", "");

			username = preferences.getString("username", "");

			// Trims and lowercases a stored name and writes it back only when that changed
			// something. For example, " Alice" is stored again as "alice". The nested lock on the
			// same monitor is reentrant.
			if (username != null) {
				String temp = username.trim();
				if (!username.equals(temp.toLowerCase(Locale.US))) {
					username = username.trim().toLowerCase(Locale.US);

					synchronized (preferencesLock) {
						Editor editor = preferences.edit();
						editor.putString("username", username);
						lastSaveTime = SystemClock.elapsedRealtime();
						editor.commit();
					}
				}
			}

			askRateIntervalSecs = preferences.getLong("askRateIntervalSecs", askRateIntervalSecs);
			lastRateAskSystemTime = preferences.getLong("lastRateAskSystemTime", lastRateAskSystemTime);

			password = preferences.getString("password", "");

			userId = preferences.getLong("userId", -1);

			// The `username` field was already assigned above, so this call acts only when the
			// stored privileges code differs from the one in memory. While `configLoaded` is still
			// false, no dialog or privilege event follows.
			AppConfig.setPrivileges(saltValue, userId, username, password, privileges, privilegesCodeSig);

			loadGpsIntervals(preferences);

			serverSyncIntervalSec = preferences.getInt("serverSyncIntervalSec", -1);
			repeatServerSyncOnNetworkError = preferences.getBoolean("repeatServerSyncOnNetworkError", true);

			batteryMonitorIntervalSec = preferences.getInt("batteryMonitorIntervalSec", 600);

			friendLocationUpdateIntervalSec = preferences.getInt("friendLocationUpdateIntervalSec", 5);

			// Set when a stored code is missing or unknown and a default is substituted, so that
			// the defaults are written once by `savePreferences` at the end.
			boolean needsSave = false;

			newsId = preferences.getInt("newsId", -1);
			timeLastNewsCheck = preferences.getLong("timeLastNewsCheck", 0);

			adKeywords = preferences.getString("adKeywords", null);

			if (adKeywords != null && adKeywords.trim().equals(""))
				adKeywords = null;

			setLogConfigurationCode(preferences.getString("logConfigurationCode", ""));

			int gpsAccuracyLimitId = preferences.getInt("gpsAccuracyLimitId", -1);

			// A null fallback tells a missing or unknown code apart, so the default can be marked
			// for saving.
			gpsAccuracyLimit = AccuracyLevel.fromCode(gpsAccuracyLimitId, null);
			if (gpsAccuracyLimit == null) {
				gpsAccuracyLimit = AccuracyLevel.Sufficient;
				needsSave = true;
			}

			autoStartAds = preferences.getBoolean("autoStartAds", autoStartAds);

			adProvider = AdProvider.fromCode(preferences.getInt("adProvider", -1), AdProvider.Admob);
			nativeAdProvider = AdProvider.fromCode(preferences.getInt("nativeAdProvider", -1), AdProvider.None);
			// Parses the options right away through `setAdOptionsCode`. Missing values give an
			// empty code.
			setAdOptionsCode(preferences.getString("adOptionsCode", ""));

			setAdWorkaroundsCode(preferences.getInt("adWorkaroundsCode", adWorkaroundsCode));

			int wakeLockModeCode = preferences.getInt("wakeLockMode", -1);
			int connectionControlCode = preferences.getInt("connectionControlMode", -1);

			connectionControlMode = GpsSuspendMode.fromCode(connectionControlCode, null);
			if (connectionControlMode == null) {
				connectionControlMode = GpsSuspendMode.Disabled;
				needsSave = true;
			}

			wakeLockMode = ScreenSleepMode.fromCode(wakeLockModeCode, null);
			if (wakeLockMode == null) {
				wakeLockMode = ScreenSleepMode.NoSleepOnGPS;
				needsSave = true;
			}

			// Null on the very first load, so no unit event fires then. On a reload through
			// `reloadService`, a changed unit is announced.
			UnitSystem oldUnit = distanceUnit;
			int distanceUnitId = preferences.getInt("unitId", -1);
			distanceUnit = UnitSystem.fromCode(distanceUnitId, null);
			if (distanceUnit == null) {
				distanceUnit = defaultUnit();
				needsSave = true;
			}

			if (oldUnit != null && oldUnit != distanceUnit)
				notifyUnitChanged(distanceUnit);

			int networkLocationProviderId = preferences.getInt("networkLocationProviderId", -1);
			int gpsLocationProviderId = preferences.getInt("gpsLocationProviderId", -1);
			int timerManagerCode = preferences.getInt("timerManagerModeId", -1);

			networkLocationProvider = LocationSource.fromCode(networkLocationProviderId, LocationSource.Google);
			gpsLocationProvider = LocationSource.fromCode(gpsLocationProviderId, LocationSource.Android);

			// On API level 21 with no stored timer mode, the mode is forced to
			// TIMER_ON_SHORT_ELSE_EXACT and the minimum alarm interval to 32 minutes (1 920 000
			// ms), ignoring any stored minimum. Otherwise both come from preferences, with a 6000
			// ms default minimum.
			if (timerManagerCode == -1 && Build.VERSION.SDK_INT == 21) {
				timerManagerMode = AlarmMode.TIMER_ON_SHORT_ELSE_EXACT;
				minimumAlarmManagerIntervalMs = 32 * 60 * 1000;
			} else {
				timerManagerMode = AlarmMode.fromCode(timerManagerCode, timerManagerMode);
				minimumAlarmManagerIntervalMs = preferences.getLong("minimumAlarmManagerIntervalMs", 1000 * 6);
			}
			alarmDelayWarningThresholdMs = preferences.getLong("alarmDelayWarningThresholdMs", alarmDelayWarningThresholdMs);
			showAlarmDelayWarningOnlyIfDozeMode = preferences.getBoolean("showAlarmDelayWarningOnlyIfDozeMode", showAlarmDelayWarningOnlyIfDozeMode);

			notificationIconRemoveBeforeReplace = preferences.getBoolean("notificationIconRemoveBeforeReplace", notificationIconRemoveBeforeReplace);

			shareGuestUrlMessage = preferences.getString("shareGuestUrlMessage", "");
			// Drops the "guestmode=1&" part that follows "index.php?" in a stored message, so
			// "index.php?guestmode=1&x=1" becomes "index.php?x=1".
			shareGuestUrlMessage = shareGuestUrlMessage.replace("index.php?guestmode=1&", "index.php?");

			displayTraffic = preferences.getBoolean("displayTraffic", false);
			displayOwnTrack = preferences.getBoolean("displayOwnTrack", true);
			displayFriendTracks = preferences.getBoolean("displayFriendTracks", true);
			displayAccuracyCircles = preferences.getBoolean("displayAccuracyCircles", true);
			gpsBackOffTimeSec = preferences.getInt("gpsBackOffTimeSec", 300);
			gpsShortBackOffTimeSec = preferences.getInt("gpsShortBackOffTimeSec", 10);
			gpsShortBackOffTimeCounterLimit = preferences.getInt("gpsShortBackOffTimeCounterLimit", 3);
			gpsTimeoutSec = preferences.getInt("gpsTimeoutSec", 70);
			minGpsDistanceMeters = preferences.getInt("minGPSDistanceMeters", 0);

			if (testVariant != null && testVariant.equals("aa") && minGpsDistanceMeters < 20)
				minGpsDistanceMeters = 20;

			try {
				String mapScreenConfigJson = preferences.getString("mapScreenConfig", null);

				// A parse failure is swallowed and keeps the previous list, or null on the first
				// load. Without a stored value, the default list is built.
				if (mapScreenConfigJson != null)
					mapScreenConfig = MapConfigList.fromJson(new JSONObject(mapScreenConfigJson));
				else {
					mapScreenConfig = MapConfigList.createDefault();
					mapScreenConfig.toJson().toString();
				}
			} catch (Exception e) {
			}

			if (testVariant != null && testVariant.equals("aa"))
				mapScreenConfig.items.clear();

			smsInvocationKeyword = preferences.getString("smsInvocationKeyword", "");
			autostart = preferences.getBoolean("autostart", false);
			messageRingtone = preferences.getString("messageRingtone", null);
			vibrateOnMessage = preferences.getBoolean("vibrateOnMessage", true);
			ringtoneOnViewerChange = preferences.getString("ringtoneOnViewerChange", null);
			vibrateOnViewerChange = preferences.getBoolean("vibrateOnViewerChange", false);
			changeIconOnViewers = preferences.getBoolean("changeIconOnViewers", true);
			useGcm = preferences.getBoolean("useGcm", true);

			maxBufferedTrackPoints = preferences.getInt("maxBufferedTrackPoints", 100);

			includeGuestPwdInShareUrl = preferences.getBoolean("includeGuestPwdInShareURL", true);

			keepGpsOnThresholdSec = preferences.getInt("keepGpsOnThresholdSec", 15);

			locationAltitudeDisplayVariant = AltitudeReference.fromCode(preferences.getInt("locationAltitudeDisplayVariant", -1), locationAltitudeDisplayVariant);

			gpsExtraCommands = preferences.getBoolean("gpsextracommands", false);

			enableGpsOnServiceStart = preferences.getBoolean("enableGpsOnServiceStart", true);

			unrecoverableError = preferences.getBoolean("unrecoverableError", false);

			textSize = preferences.getFloat("textSize", -1);

			fixGpsSpeedBug = preferences.getBoolean("fixGpsSpeedBug", false);
			fixSpeedBugMinGpsFixes = preferences.getInt("fixSpeedBugMinGpsFixes", 3);

			minGpsFixesBeforeValid = preferences.getInt("minGpsFixesBeforeValid", 1);
			maxInvalidGpsDataRetries = preferences.getInt("maxInvalidGpsDataRetries", 10);
			gpsTimeoutWarningNotificationThreshold = preferences.getInt("gpsTimeoutWarningNotificationThreshold", 4);

			invalidGpsDataTimeoutThreshold = preferences.getInt("invalidGpsDataTimeoutThreshold", 12);
			invalidGpsDataTimeoutDurationMs = preferences.getInt("invalidGpsDataTimeoutDurationMs", 10000);
			invalidGpsDataHandlingThreshold = preferences.getInt("invalidGpsDataHandlingThreshold", 1);

			serviceShouldRun = preferences.getBoolean("serviceShouldRun", false);
			autostartIfWasRunning = preferences.getBoolean("autostartIfWasRunning", false);

			accuracyGpsTimeout = preferences.getBoolean("accuracyGpsTimeout", false);

			gpsMoveAlternateBackOffTimeSec = preferences.getInt("gpsMoveAlternateBackOffTimeSec", 120);

			gpsTimeoutCounterThresholdUseMoveMonitor = preferences.getInt("gpsTimeoutCounterThresholdUseMoveMonitor", -1);

			// A threshold of 0 or more needs an accelerometer. Without one, it is switched off
			// (-1) and marked for saving.
			if (gpsTimeoutCounterThresholdUseMoveMonitor >= 0 && !AccelerationMonitor.hasAccelerometer(appContext)) {
				needsSave = true;
				gpsTimeoutCounterThresholdUseMoveMonitor = -1;
			}

			moveMonitorByAcceleration = preferences.getBoolean("moveMonitorByAcceleration", moveMonitorByAcceleration);
			moveMonitorByNetworkLocationChange = preferences.getBoolean("moveMonitorByNetworkLocationChange", moveMonitorByNetworkLocationChange);
			moveMonitorNetworkLocationDistanceThresholdMeters = preferences.getInt("moveMonitorNetworkLocationDistanceThresholdMeters", moveMonitorNetworkLocationDistanceThresholdMeters);
			moveAccelerationThreshold = preferences.getFloat("moveAccelerationThreshold", 0.4f);
			moveMonitorIntervalSec = preferences.getLong("moveMonitorIntervalSec", 20);
			moveMonitorSampleDurationSec = preferences.getLong("moveMonitorSampleDurationSec", 5);
			sameLocationCounterMoveMonitorThreshold = preferences.getInt("sameLocationCounterMoveMonitorThreshold", -1);
			gpsOnViewers = preferences.getBoolean("gpsOnViewers", false);
			timeLastInterstitialDisplayed = preferences.getLong("timeLastInterstitialDisplayed", 0);

			// Zero or a missing value is replaced with the current time and saved, so interstitial
			// timing on a fresh install counts from now and not from the epoch.
			if (timeLastInterstitialDisplayed < 1) {
				timeLastInterstitialDisplayed = System.currentTimeMillis();
				needsSave = true;
			}

			interstitialMinDistanceMs = preferences.getLong("interstitialMinDistanceMs", interstitialMinDistanceMs);
			leaveAppInterstitialMinDistanceMs = preferences.getLong("leaveAppInterstitialMinDistanceMs", leaveAppInterstitialMinDistanceMs);
			returnFromSubViewInterstitialMinDistanceMs = preferences.getLong("returnFromSubViewInterstitialMinDistanceMs", returnFromSubViewInterstitialMinDistanceMs);
			interstitialStartOffsetMs = preferences.getLong("interstitialStartOffsetMs", interstitialStartOffsetMs);
			leaveAppInterstitialStartOffsetMs = preferences.getLong("leaveAppInterstitialStartOffsetMs", leaveAppInterstitialStartOffsetMs);

			showCookieInfo = preferences.getBoolean("showCookieInfo", true);

			// Keeps the cookie notice only when the locale's three-letter country code is one of
			// the 28 codes listed below. Once stored as false, this check is skipped on later
			// loads.
			if (showCookieInfo) {
				Configuration config = appContext.getResources().getConfiguration();
				String ISOCountryCode3 = config.locale.getISO3Country();
				List isoCC3List = new ArrayList(30);

				// Belgium
				isoCC3List.add("BEL");
				// Bulgaria
				isoCC3List.add("BGR");
				// Denmark
				isoCC3List.add("DNK");
				// Germany
				isoCC3List.add("DEU");
				// Estonia
				isoCC3List.add("EST");
				// Finland
				isoCC3List.add("FIN");
				// France
				isoCC3List.add("FRA");
				// Greece
				isoCC3List.add("GRC");
				// United Kingdom
				isoCC3List.add("GBR");
				// Ireland
				isoCC3List.add("IRL");
				// Italy
				isoCC3List.add("ITA");
				// Croatia
				isoCC3List.add("HRV");
				// Latvia
				isoCC3List.add("LVA");
				// Lithuania
				isoCC3List.add("LTU");
				// Luxembourg
				isoCC3List.add("LUX");
				// Malta
				isoCC3List.add("MLT");
				// Netherlands
				isoCC3List.add("NLD");
				// Austria
				isoCC3List.add("AUT");
				// Poland
				isoCC3List.add("POL");
				// Portugal
				isoCC3List.add("PRT");
				// Romania
				isoCC3List.add("ROU");
				// Sweden
				isoCC3List.add("SWE");
				// Slovakia
				isoCC3List.add("SVK");
				// Slovenia
				isoCC3List.add("SVN");
				// Spain
				isoCC3List.add("ESP");
				// Czech Republic
				isoCC3List.add("CZE");
				// Hungary
				isoCC3List.add("HUN");
				// Cyprus
				isoCC3List.add("CYP");

				// `indexOf` uses `equals`, so the match is exact; the listed codes are upper case,
				// as ISO3 codes are.
				if (isoCC3List.indexOf(ISOCountryCode3) < 0)
					showCookieInfo = false;
			}

			askSupportSendUrl = preferences.getBoolean("askSupportSendUrl", true);
			askSupportSendUrlCounter = preferences.getInt("askSupportSendUrlCounter", 0);

			elapsedTimeLastSentAutoMessage = preferences.getLong("elapsedTimeLastSentAutoMessage", 0);

			parseVideoInfos(preferences.getString("videoinfos", null));

			googleMapsSupported = preferences.getBoolean("googleMapsSupported", true);
			userMessageText2Speech = preferences.getBoolean("userMessageText2Speech", false);

			keepChatProtocols = preferences.getBoolean("keepChatProtocols", keepChatProtocols);

			// Missing or empty stored text gives the default order from `parseFieldOrder`.
			fieldOrder = parseFieldOrder(preferences.getString("mapscreenStatHeaderFieldOrder", null));

			gcmSenderId = preferences.getString("gcmSenderId", gcmSenderId);
			// A null fallback keeps an unknown or missing reason as null.
			lastCrashReason = CrashCause.fromCode(preferences.getInt("lastCrashReason", -1), null);
			lastCrashTime = preferences.getLong("lastCrashTime", -1);

			mapSize = MapSize.fromCode(preferences.getInt("mapSize", -1), MapSize.NORMAL_MAP);

			skipNetworkLocationIfGpsOk = preferences.getBoolean("skipNetworkLocationIfGpsOk", true);
			timeLastGpsReset = preferences.getLong("timeLastGpsReset", 0);


			allowRemoteCommandSms = preferences.getBoolean("allowRemoteCommandSms", allowRemoteCommandSms);
			alarmDelayBuildFingerPrint = preferences.getString("alarmDelayBuildFingerPrint", alarmDelayBuildFingerPrint);

			// A fingerprint recorded on another system build is dropped in memory, so for example
			// after a system update the value is null. The stored copy stays until the next full
			// save.
			if (alarmDelayBuildFingerPrint != null && !alarmDelayBuildFingerPrint.equals(android.os.Build.FINGERPRINT))
				alarmDelayBuildFingerPrint = null;

			installReferrer = preferences.getString("installReferrer", installReferrer);
			installReferrerSynced = preferences.getBoolean("installReferrerSynced", installReferrerSynced);
			serverAddress = preferences.getString("serverAddress", serverAddress);

			// Writes the substituted defaults and notifies config listeners. Both happen while
			// this method still holds the reentrant lock.
			if (needsSave)
				savePreferences();

			// Set last, so `setPrivileges` treats changes before this point as part of loading,
			// not as runtime changes.
			configLoaded = true;
		}

	}

	public static void addConfigListener(ConfigListener listener) {
		synchronized (configListeners) {
			configListeners.add(listener);
		}
	}

	public static void removeConfigListener(ConfigListener listener) {
		synchronized (configListeners) {
			configListeners.remove(listener);
		}
	}

	/**
	 * An index inside the list replaces that item, or removes it when `item` is null. An index at
	 * or past the end appends a non-null item at the end. For example, with 3 items, index 5 ends
	 * up at position 3, and index 1 with null leaves 2 items. Every call saves the list and
	 * notifies listeners.
	 */
	public static void setMapScreenItem(int index, MapConfigItem item) {
		synchronized (preferencesLock) {
			if (mapScreenConfig == null)
				mapScreenConfig = new MapConfigList();

			if (mapScreenConfig.items.size() > index) {
				mapScreenConfig.items.remove(index);

				if (item != null)
					mapScreenConfig.items.add(index, item);
			} else {
				if (item != null)
					mapScreenConfig.items.add(item);
			}

			saveMapScreenConfig();
		}
	}

	/**
	 * Writes every persisted field in one commit. The `getCode` calls need the enum fields to be
	 * non-null, which `loadPreferences` ensures, so this must not run before `init`. Contact
	 * groups, share messages, auto-share messages and the pending list are not written here; their
	 * own save methods handle them.
	 */
	public static void savePreferences() {
		synchronized (preferencesLock) {
			Editor editor = preferences.edit();

			editor.putLong("askRateIntervalSecs", askRateIntervalSecs);
			editor.putLong("lastRateAskSystemTime", lastRateAskSystemTime);
			editor.putInt("gpsUpdateIntervalSec", gpsUpdateIntervalSec);
			editor.putInt("gpsUpdateIntervalSecOnViewers", gpsUpdateIntervalSecOnViewers);
			editor.putInt("gpsUpdateIntervalSecOnCharging", gpsUpdateIntervalSecOnCharging);
			editor.putInt("serverSyncIntervalSec", serverSyncIntervalSec);
			editor.putBoolean("repeatServerSyncOnNetworkError", repeatServerSyncOnNetworkError);
			editor.putLong("userId", userId);
			editor.putString("username", username);
			editor.putString("password", password);
			editor.putInt("newsId", newsId);
			editor.putLong("timeLastNewsCheck", timeLastNewsCheck);
			editor.putString("adKeywords", adKeywords);
			editor.putInt("privilegesCode", privilegesCode);
			editor.putString("privilegesCodeSig", privilegesCodeSig);
			editor.putString("salt", salt);
			editor.putInt("gpsAccuracyLimitId", gpsAccuracyLimit.getCode());
			editor.putInt("unitId", distanceUnit.getCode());
			editor.putInt("networkLocationProviderId", networkLocationProvider.getCode());
			editor.putInt("gpsLocationProviderId", gpsLocationProvider.getCode());
			editor.putInt("timerManagerModeId", timerManagerMode.getCode());
			editor.putLong("minimumAlarmManagerIntervalMs", minimumAlarmManagerIntervalMs);
			editor.putLong("alarmDelayWarningThresholdMs", alarmDelayWarningThresholdMs);
			editor.putBoolean("showAlarmDelayWarningOnlyIfDozeMode", showAlarmDelayWarningOnlyIfDozeMode);
			editor.putBoolean("notificationIconRemoveBeforeReplace", notificationIconRemoveBeforeReplace);

			editor.putString("logConfigurationCode", logConfigurationCode);
			editor.putString("shareGuestUrlMessage", shareGuestUrlMessage);
			editor.putBoolean("displayTraffic", displayTraffic);
			editor.putBoolean("displayOwnTrack", displayOwnTrack);
			editor.putBoolean("displayFriendTracks", displayFriendTracks);
			editor.putBoolean("displayAccuracyCircles", displayAccuracyCircles);
			editor.putInt("minGPSDistanceMeters", minGpsDistanceMeters);
			editor.putInt("gpsBackOffTimeSec", gpsBackOffTimeSec);
			editor.putInt("gpsShortBackOffTimeSec", gpsShortBackOffTimeSec);
			editor.putInt("gpsShortBackOffTimeCounterLimit", gpsShortBackOffTimeCounterLimit);
			editor.putInt("gpsTimeoutSec", gpsTimeoutSec);
			putMapScreenConfig(editor);
			editor.putString("smsInvocationKeyword", smsInvocationKeyword);
			editor.putBoolean("autostart", autostart);
			editor.putBoolean("enableGpsOnServiceStart", enableGpsOnServiceStart);
			editor.putString("messageRingtone", messageRingtone);
			editor.putBoolean("vibrateOnMessage", vibrateOnMessage);
			editor.putString("ringtoneOnViewerChange", ringtoneOnViewerChange);
			editor.putBoolean("vibrateOnViewerChange", vibrateOnViewerChange);
			editor.putBoolean("changeIconOnViewers", changeIconOnViewers);
			editor.putInt("maxBufferedTrackPoints", maxBufferedTrackPoints);

			editor.putBoolean("includeGuestPwdInShareURL", includeGuestPwdInShareUrl);
			editor.putBoolean("autoStartAds", autoStartAds);
			editor.putInt("adProvider", adProvider.getCode());
			editor.putInt("nativeAdProvider", nativeAdProvider.getCode());
			editor.putString("adOptionsCode", adOptionsCode);
			editor.putInt("adWorkaroundsCode", adWorkaroundsCode);

			editor.putInt("wakeLockMode", wakeLockMode.getCode());
			editor.putInt("connectionControlMode", connectionControlMode.getCode());
			editor.putInt("keepGpsOnThresholdSec", keepGpsOnThresholdSec);
			editor.putInt("locationAltitudeDisplayVariant", locationAltitudeDisplayVariant.getCode());
			editor.putBoolean("gpsextracommands", gpsExtraCommands);

			editor.putBoolean("unrecoverableError", unrecoverableError);
			editor.putInt("networkLocationSendIntervalSec", networkLocationSendIntervalSec);
			editor.putInt("batteryMonitorIntervalSec", batteryMonitorIntervalSec);
			editor.putInt("friendLocationUpdateIntervalSec", friendLocationUpdateIntervalSec);
			editor.putFloat("textSize", textSize);

			editor.putBoolean("fixGpsSpeedBug", fixGpsSpeedBug);
			editor.putInt("fixSpeedBugMinGpsFixes", fixSpeedBugMinGpsFixes);
			editor.putInt("minGpsFixesBeforeValid", minGpsFixesBeforeValid);
			editor.putInt("maxInvalidGpsDataRetries", maxInvalidGpsDataRetries);
			editor.putInt("gpsTimeoutWarningNotificationThreshold", gpsTimeoutWarningNotificationThreshold);

			editor.putInt("invalidGpsDataTimeoutThreshold", invalidGpsDataTimeoutThreshold);
			editor.putInt("invalidGpsDataTimeoutDurationMs", invalidGpsDataTimeoutDurationMs);
			editor.putInt("invalidGpsDataHandlingThreshold", invalidGpsDataHandlingThreshold);

			editor.putBoolean("serviceShouldRun", serviceShouldRun);
			editor.putBoolean("autostartIfWasRunning", autostartIfWasRunning);

			editor.putBoolean("accuracyGpsTimeout", accuracyGpsTimeout);

			editor.putInt("gpsMoveAlternateBackOffTimeSec", gpsMoveAlternateBackOffTimeSec);
			editor.putInt("gpsTimeoutCounterThresholdUseMoveMonitor", gpsTimeoutCounterThresholdUseMoveMonitor);
			editor.putBoolean("moveMonitorByAcceleration", moveMonitorByAcceleration);
			editor.putBoolean("moveMonitorByNetworkLocationChange", moveMonitorByNetworkLocationChange);
			editor.putInt("moveMonitorNetworkLocationDistanceThresholdMeters", moveMonitorNetworkLocationDistanceThresholdMeters);
			editor.putFloat("moveAccelerationThreshold", moveAccelerationThreshold);
			editor.putLong("moveMonitorIntervalSec", moveMonitorIntervalSec);
			editor.putLong("moveMonitorSampleDurationSec", moveMonitorSampleDurationSec);
			editor.putInt("sameLocationCounterMoveMonitorThreshold", sameLocationCounterMoveMonitorThreshold);

			editor.putBoolean("gpsOnViewers", gpsOnViewers);
			editor.putLong("timeLastInterstitialDisplayed", timeLastInterstitialDisplayed);
			editor.putLong("interstitialMinDistanceMs", interstitialMinDistanceMs);
			editor.putLong("leaveAppInterstitialMinDistanceMs", leaveAppInterstitialMinDistanceMs);
			editor.putLong("returnFromSubViewInterstitialMinDistanceMs", returnFromSubViewInterstitialMinDistanceMs);
			editor.putLong("interstitialStartOffsetMs", interstitialStartOffsetMs);
			editor.putLong("leaveAppInterstitialStartOffsetMs", leaveAppInterstitialStartOffsetMs);

			editor.putBoolean("showCookieInfo", showCookieInfo);
			editor.putBoolean("askSupportSendUrl", askSupportSendUrl);
			editor.putInt("askSupportSendUrlCounter", askSupportSendUrlCounter);
			editor.putLong("elapsedTimeLastSentAutoMessage", elapsedTimeLastSentAutoMessage);

			// Written only when infos exist. With a null map, the stored "videoinfos" value is
			// left as it was.
			if (videoInfos != null) {
				JSONArray arr = new JSONArray();

				for (MediaReference minf : (Collection<MediaReference>) videoInfos.values())
					arr.put(minf.toJSON());

				editor.putString("videoinfos", arr.toString());
			}

			editor.putBoolean("googleMapsSupported", googleMapsSupported);
			editor.putBoolean("userMessageText2Speech", userMessageText2Speech);

			editor.putBoolean("keepChatProtocols", keepChatProtocols);

			editor.putString("mapscreenStatHeaderFieldOrder", toFieldOrderJson());
			editor.putString("gcmSenderId", gcmSenderId);
			editor.putInt("mapSize", mapSize.getCode());
			editor.putBoolean("skipNetworkLocationIfGpsOk", skipNetworkLocationIfGpsOk);

			editor.putLong("timeLastGpsReset", timeLastGpsReset);
			editor.putBoolean("allowRemoteCommandSms", allowRemoteCommandSms);

			editor.putString("alarmDelayBuildFingerPrint", alarmDelayBuildFingerPrint);

			editor.putString("installReferrer", installReferrer);
			editor.putBoolean("installReferrerSynced", installReferrerSynced);
			editor.putString("serverAddress", serverAddress);

			// `lastSaveTime` is elapsed realtime, the same clock as `lastChangeTime`, so the two
			// can be compared.
			lastSaveTime = SystemClock.elapsedRealtime();
			editor.commit();

		}
		// Listeners are notified after the lock is released, so they can read or save settings
		// themselves without waiting on this save.
		notifyConfigChanged();

	}

	/**
	 * Adds to `userListeners`, the set `notifyUserChanged` walks after `setCredentials`, not to
	 * `privilegeListeners`.
	 */
	public static void addPrivilegeListener(PrivilegeListener listener) {
		synchronized (userListeners) {
			userListeners.add(listener);
		}
	}

	/**
	 * A blank or whitespace-only value is stored as null, the same normalisation `loadPreferences`
	 * applies.
	 */
	public static void setAdKeywords(String adKeywords) {
		adKeywords = adKeywords != null && adKeywords.trim().equals("") ? null : adKeywords;
		AppConfig.adKeywords = adKeywords;
		synchronized (preferencesLock) {
			Editor editor = preferences.edit();
			editor.putString("adKeywords", adKeywords);
			lastSaveTime = SystemClock.elapsedRealtime();
			editor.commit();
		}
		notifyConfigChanged();
	}

	/**
	 * Null-safe equality: true when both are null or both are equal strings, false when only one
	 * is null.
	 */
	private static boolean sameString(String s1, String s2) {
		return (s1 == null) == (s2 == null) && (s1 == null || s1.equals(s2));
	}

	public static void setAlarmDelayBuildFingerPrint(String fingerPrint) {
		try {
			synchronized (preferencesLock) {
				alarmDelayBuildFingerPrint = fingerPrint;

				Editor editor = preferences.edit();
				editor.putString("alarmDelayBuildFingerPrint", fingerPrint);
				lastSaveTime = SystemClock.elapsedRealtime();
				editor.commit();
			}
			notifyConfigChanged();
		} catch (Exception e) {
		}
	}

	/**
	 * An interval below 1 s disables asking by returning `Long.MAX_VALUE`. Otherwise the seconds
	 * are turned into ms and added, so the default 1 814 400 s puts the next ask 1 814 400 000 ms
	 * after the last one.
	 */
	public static long getAskRateDueTime() {
		return askRateIntervalSecs < 1 ? Long.MAX_VALUE : lastRateAskSystemTime + askRateIntervalSecs * 1000L;
	}

	/**
	 * Commits and notifies only when the value actually changes.
	 */
	public static void setAskSupportSendUrl(boolean value) {
		if (askSupportSendUrl != value) {
			askSupportSendUrl = value;
			synchronized (preferencesLock) {
				Editor editor = preferences.edit();
				editor.putBoolean("askSupportSendUrl", askSupportSendUrl);
				lastSaveTime = SystemClock.elapsedRealtime();
				editor.commit();
			}
			notifyConfigChanged();
		}
	}

	/**
	 * Warns only when switching to OnDemand while any of the four intervals is above 0 and below
	 * 60. These getters return seconds, so the limit is 60 here, not 60000. For example, a GPS
	 * interval of 30 s gives the warning, and -1 (off) does not.
	 */
	public static String getConnectionControlWarning(GpsSuspendMode newValue) {
		if (newValue == GpsSuspendMode.OnDemand && ((getGpsUpdateIntervalSec() > 0 && getGpsUpdateIntervalSec() < 60) || (getGpsViewersIntervalSec() > 0 && getGpsViewersIntervalSec() < 60)
				|| (getNetworkLocationSendIntervalSec() > 0 && getNetworkLocationSendIntervalSec() < 60) || (getGpsChargingIntervalSec() > 0 && getGpsChargingIntervalSec() < 60))) {
			return appContext.getString(R.string.connectionControlOnDemandWarning);
		}

		return null;
	}

	/**
	 * A null list is ignored. If any entry fails to serialize, nothing is written and no listener
	 * is notified.
	 */
	public static void saveAutoShareMessages(List contactGroups) {
		if (contactGroups != null)
			try {
				JSONArray jsonArray = new JSONArray();

				for (MessageData poi : (List<MessageData>) contactGroups)
					jsonArray.put(poi.toJson());

				synchronized (preferencesLock) {
					Editor editor = preferences.edit();
					editor.putString("autoShareUrlMessages", jsonArray.toString());
					lastSaveTime = SystemClock.elapsedRealtime();
					editor.commit();
				}

				notifyConfigChanged();
			} catch (JSONException e) {
			}
	}

	/**
	 * Null means no provider was chosen. Choosing None is allowed only with the AD_FREE privilege.
	 */
	public static String getAdProviderWarning(AdProvider newValue) {
		if (newValue == null)
			return appContext.getString(R.string.adProviderMissingWarning);
		else if (newValue == AdProvider.None && !hasPrivilege(PremiumFeature.AD_FREE))
			return appContext.getString(R.string.adFreeRequiredWarning);

		return null;
	}

	/**
	 * Writes to the separate "ContactGroupPrefs" file under the shared lock. Null input is
	 * ignored, and a JSON failure aborts the whole save.
	 */
	public static void saveContactGroups(List groups) {
		SharedPreferences prefs = appContext.getSharedPreferences("ContactGroupPrefs", 0);

		if (groups != null)
			try {
				JSONArray jsonArray = new JSONArray();

				for (ContactGroup poi : (List<ContactGroup>) groups)
					jsonArray.put(poi.toJson());

				synchronized (preferencesLock) {
					Editor editor = prefs.edit();
					editor.putString("contactgroups", jsonArray.toString());
					lastSaveTime = SystemClock.elapsedRealtime();
					editor.commit();
				}

				notifyConfigChanged();
			} catch (JSONException e) {
			}
	}

	/**
	 * Takes milliseconds, and the first matching check wins. Negative values are rejected first.
	 * Then 1 to 4999 needs FREE_INTERVAL, anything under 1000 (including 0) is too short, and in
	 * OnDemand mode anything under 60000 is refused. For example, 0 gives the too-short warning,
	 * and 30000 in OnDemand gives the on-demand warning.
	 */
	public static String getGpsUpdateIntervalWarning(int newValue) {
		if (newValue < 0)
			return appContext.getString(R.string.intervalNegativeWarning);
		else if (newValue > 0 && newValue < 5000 && !hasPrivilege(PremiumFeature.FREE_INTERVAL))
			return appContext.getString(R.string.intervalPremiumWarning);
		else if (newValue < 1000)
			return appContext.getString(R.string.intervalTooShortWarning);
		else if (connectionControlMode == GpsSuspendMode.OnDemand && newValue > 0 && newValue < 60000)
			return appContext.getString(R.string.intervalOnDemandWarning);

		return null;
	}

	/**
	 * Commits only on a change, but notifies config listeners either way.
	 */
	public static void setIncludeGuestPwdInShareUrl(boolean value) {
		if (includeGuestPwdInShareUrl != value) {
			includeGuestPwdInShareUrl = value;
			synchronized (preferencesLock) {
				Editor editor = preferences.edit();
				editor.putBoolean("includeGuestPwdInShareURL", includeGuestPwdInShareUrl);
				lastSaveTime = SystemClock.elapsedRealtime();
				editor.commit();
			}
		}
		notifyConfigChanged();
	}

	/**
	 * Any negative value passes with no warning. Zero falls into the premium check, or the
	 * too-short check when FREE_INTERVAL is held.
	 */
	public static String getGpsChargingIntervalWarning(int newValue) {
		if (newValue > -1 && newValue < 5000 && !hasPrivilege(PremiumFeature.FREE_INTERVAL))
			return appContext.getString(R.string.intervalPremiumWarning);
		else if (newValue > -1 && newValue < 1000)
			return appContext.getString(R.string.intervalTooShortWarning);
		else if (connectionControlMode == GpsSuspendMode.OnDemand && newValue > -1 && newValue < 60000)
			return appContext.getString(R.string.intervalOnDemandWarning);

		return null;
	}

	/**
	 * Updates memory, then commits. A null reason removes the stored reason but keeps
	 * `lastCrashTime`. A real reason also stamps the current time. The crash handler restarts only
	 * when this returns true, that is, when the commit succeeded.
	 */
	public static boolean saveCrashReason(CrashCause reason) {
		lastCrashReason = reason;
		synchronized (preferencesLock) {
			Editor editor = preferences.edit();
			if (reason == null)
				editor.remove("lastCrashReason");
			else {
				editor.putInt("lastCrashReason", reason.getCode());
				editor.putLong("lastCrashTime", lastCrashTime = System.currentTimeMillis());
			}

			return editor.commit();
		}
	}

	/**
	 * Same rules as the charging interval: negative values mean no warning, and 0 up to 59999 ms
	 * is refused in OnDemand mode.
	 */
	public static String getGpsViewersIntervalWarning(int newValue) {
		if (newValue > -1 && newValue < 5000 && !hasPrivilege(PremiumFeature.FREE_INTERVAL))
			return appContext.getString(R.string.intervalPremiumWarning);
		else if (newValue > -1 && newValue < 1000)
			return appContext.getString(R.string.intervalTooShortWarning);
		else if (connectionControlMode == GpsSuspendMode.OnDemand && newValue > -1 && newValue < 60000)
			return appContext.getString(R.string.intervalOnDemandWarning);

		return null;
	}

	/**
	 * Commits only the map screen key. An exception anywhere inside skips the listener
	 * notification and is swallowed.
	 */
	public static void saveMapScreenConfig() {
		synchronized (preferencesLock) {
			try {
				synchronized (preferencesLock) {
					Editor editor = preferences.edit();

					putMapScreenConfig(editor);

					lastSaveTime = SystemClock.elapsedRealtime();
					editor.commit();
				}

				notifyConfigChanged();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Works in seconds, and the checks are not exclusive: each later match overwrites the earlier
	 * message. For example, 20 in OnDemand mode gives the on-demand warning, not the 30-second
	 * minimum. When network-based move monitoring is on, 0, a negative value, or more than 600 all
	 * give the maximum warning; otherwise those values pass.
	 */
	public static String getNetworkLocationIntervalWarning(int newValue) {
		String result = null;

		if (newValue > 0 && newValue < 30)
			result = appContext.getString(R.string.networkIntervalMinimumWarning, 30);

		if (connectionControlMode == GpsSuspendMode.OnDemand && newValue > 0 && newValue < 60)
			result = appContext.getString(R.string.intervalOnDemandWarning);

		if ((newValue <= 0 || newValue > 600) && moveMonitorByNetworkLocationChange)
			result = appContext.getString(R.string.networkIntervalMaximumWarning, 600);

		return result;
	}

	/**
	 * A null JSON string is passed to `putString`, which on Android removes the key. A failure is
	 * swallowed and leaves the key unchanged.
	 */
	private static void putMapScreenConfig(Editor editor) {
		try {
			editor.putString("mapScreenConfig", getMapScreenConfigJson());
		} catch (Exception e) {
		}
	}

	/**
	 * With a null filter every field is exported; otherwise only fields whose key appears in the
	 * filter. The key names match those `applyRemoteConfig` reads, so the output can be applied
	 * again. "privilegesCode" is exported but not read back. A `JSONException` is logged, and the
	 * fields put so far are still returned.
	 */
	public static JSONObject exportConfig(JSONObject filter) {
		synchronized (preferencesLock) {
			JSONObject result = new JSONObject();
			try {
				if (filter == null || filter.has("gpsUpdateIntervalSec"))
					result.put("gpsUpdateIntervalSec", gpsUpdateIntervalSec);
				if (filter == null || filter.has("gpsUpdateIntervalSecOnViewers"))
					result.put("gpsUpdateIntervalSecOnViewers", gpsUpdateIntervalSecOnViewers);
				if (filter == null || filter.has("gpsUpdateIntervalSecOnCharging"))
					result.put("gpsUpdateIntervalSecOnCharging", gpsUpdateIntervalSecOnCharging);
				if (filter == null || filter.has("serverSyncIntervalSec"))
					result.put("serverSyncIntervalSec", serverSyncIntervalSec);
				if (filter == null || filter.has("repeatServerSyncOnNetworkError"))
					result.put("repeatServerSyncOnNetworkError", repeatServerSyncOnNetworkError);

				if (filter == null || filter.has("username"))
					result.put("username", username);
				if (filter == null || filter.has("password"))
					result.put("password", password);

				if (filter == null || filter.has("newsId"))
					result.put("newsId", newsId);
				if (filter == null || filter.has("timeLastNewsCheck"))
					result.put("timeLastNewsCheck", timeLastNewsCheck);
				if (filter == null || filter.has("adKeywords"))
					result.put("adKeywords", adKeywords);
				if (filter == null || filter.has("privilegesCode"))
					result.put("privilegesCode", privilegesCode);
				if (filter == null || filter.has("gpsAccuracyLimitId"))
					result.put("gpsAccuracyLimitId", gpsAccuracyLimit.getCode());
				if (filter == null || filter.has("unitId"))
					result.put("unitId", distanceUnit.getCode());
				if (filter == null || filter.has("networkLocationProviderId"))
					result.put("networkLocationProviderId", networkLocationProvider.getCode());
				if (filter == null || filter.has("gpsLocationProviderId"))
					result.put("gpsLocationProviderId", gpsLocationProvider.getCode());
				if (filter == null || filter.has("timerManagerModeId"))
					result.put("timerManagerModeId", timerManagerMode.getCode());
				if (filter == null || filter.has("minimumAlarmManagerIntervalMs"))
					result.put("minimumAlarmManagerIntervalMs", minimumAlarmManagerIntervalMs);
				if (filter == null || filter.has("alarmDelayWarningThresholdMs"))
					result.put("alarmDelayWarningThresholdMs", alarmDelayWarningThresholdMs);
				if (filter == null || filter.has("showAlarmDelayWarningOnlyIfDozeMode"))
					result.put("showAlarmDelayWarningOnlyIfDozeMode", showAlarmDelayWarningOnlyIfDozeMode);
				if (filter == null || filter.has("notificationIconRemoveBeforeReplace"))
					result.put("notificationIconRemoveBeforeReplace", notificationIconRemoveBeforeReplace);

				if (filter == null || filter.has("logConfigurationCode"))
					result.put("logConfigurationCode", logConfigurationCode);

				if (filter == null || filter.has("shareGuestUrlMessage"))
					result.put("shareGuestUrlMessage", shareGuestUrlMessage);

				if (filter == null || filter.has("displayTraffic"))
					result.put("displayTraffic", displayTraffic);
				if (filter == null || filter.has("displayOwnTrack"))
					result.put("displayOwnTrack", displayOwnTrack);
				if (filter == null || filter.has("displayFriendTracks"))
					result.put("displayFriendTracks", displayFriendTracks);
				if (filter == null || filter.has("displayAccuracyCircles"))
					result.put("displayAccuracyCircles", displayAccuracyCircles);

				if (filter == null || filter.has("minGPSDistanceMeters"))
					result.put("minGPSDistanceMeters", minGpsDistanceMeters);

				if (filter == null || filter.has("gpsBackOffTimeSec"))
					result.put("gpsBackOffTimeSec", gpsBackOffTimeSec);
				if (filter == null || filter.has("gpsTimeoutSec"))
					result.put("gpsTimeoutSec", gpsTimeoutSec);
				if (filter == null || filter.has("gpsShortBackOffTimeSec"))
					result.put("gpsShortBackOffTimeSec", gpsShortBackOffTimeSec);
				if (filter == null || filter.has("gpsShortBackOffTimeCounterLimit"))
					result.put("gpsShortBackOffTimeCounterLimit", gpsShortBackOffTimeCounterLimit);

				if (filter == null || filter.has("mapScreenConfig"))
					result.put("mapScreenConfig", getMapScreenConfigJson());

				if (filter == null || filter.has("smsInvocationKeyword"))
					result.put("smsInvocationKeyword", smsInvocationKeyword);

				if (filter == null || filter.has("autostart"))
					result.put("autostart", autostart);

				if (filter == null || filter.has("enableGpsOnServiceStart"))
					result.put("enableGpsOnServiceStart", enableGpsOnServiceStart);

				if (filter == null || filter.has("messageRingtone"))
					result.put("messageRingtone", AppConfig.messageRingtone);

				if (filter == null || filter.has("vibrateOnMessage"))
					result.put("vibrateOnMessage", AppConfig.vibrateOnMessage);

				if (filter == null || filter.has("ringtoneOnViewerChange"))
					result.put("ringtoneOnViewerChange", AppConfig.ringtoneOnViewerChange);

				if (filter == null || filter.has("vibrateOnViewerChange"))
					result.put("vibrateOnViewerChange", vibrateOnViewerChange);

				if (filter == null || filter.has("changeIconOnViewers"))
					result.put("changeIconOnViewers", changeIconOnViewers);

				if (filter == null || filter.has("maxBufferedTrackPoints"))
					result.put("maxBufferedTrackPoints", maxBufferedTrackPoints);
				if (filter == null || filter.has("includeGuestPwdInShareURL"))
					result.put("includeGuestPwdInShareURL", includeGuestPwdInShareUrl);

				if (filter == null || filter.has("keepGpsOnThresholdSec"))
					result.put("keepGpsOnThresholdSec", keepGpsOnThresholdSec);

				if (filter == null || filter.has("locationAltitudeDisplayVariant"))
					result.put("locationAltitudeDisplayVariant", locationAltitudeDisplayVariant.getCode());

				if (filter == null || filter.has("gpsextracommands"))
					result.put("gpsextracommands", gpsExtraCommands);

				if (filter == null || filter.has("networkLocationSendIntervalSec"))
					result.put("networkLocationSendIntervalSec", networkLocationSendIntervalSec);

				if (filter == null || filter.has("batteryMonitorIntervalSec"))
					result.put("batteryMonitorIntervalSec", batteryMonitorIntervalSec);

				if (filter == null || filter.has("friendLocationUpdateIntervalSec"))
					result.put("friendLocationUpdateIntervalSec", friendLocationUpdateIntervalSec);

				if (filter == null || filter.has("textSize"))
					result.put("textSize", textSize);

				if (filter == null || filter.has("maxInvalidGpsDataRetries"))
					result.put("maxInvalidGpsDataRetries", maxInvalidGpsDataRetries);
				if (filter == null || filter.has("fixGpsSpeedBug"))
					result.put("fixGpsSpeedBug", fixGpsSpeedBug);
				if (filter == null || filter.has("fixSpeedBugMinGpsFixes"))
					result.put("fixSpeedBugMinGpsFixes", AppConfig.fixSpeedBugMinGpsFixes);

				if (filter == null || filter.has("minGpsFixesBeforeValid"))
					result.put("minGpsFixesBeforeValid", minGpsFixesBeforeValid);
				if (filter == null || filter.has("gpsTimeoutWarningNotificationThreshold"))
					result.put("gpsTimeoutWarningNotificationThreshold", gpsTimeoutWarningNotificationThreshold);

				if (filter == null || filter.has("invalidGpsDataTimeoutThreshold"))
					result.put("invalidGpsDataTimeoutThreshold", invalidGpsDataTimeoutThreshold);

				if (filter == null || filter.has("invalidGpsDataTimeoutDurationMs"))
					result.put("invalidGpsDataTimeoutDurationMs", invalidGpsDataTimeoutDurationMs);

				if (filter == null || filter.has("invalidGpsDataHandlingThreshold"))
					result.put("invalidGpsDataHandlingThreshold", invalidGpsDataHandlingThreshold);

				if (filter == null || filter.has("autostartIfWasRunning"))
					result.put("autostartIfWasRunning", autostartIfWasRunning);

				if (filter == null || filter.has("accuracyGpsTimeout"))
					result.put("accuracyGpsTimeout", accuracyGpsTimeout);

				if (filter == null || filter.has("gpsMoveAlternateBackOffTimeSec"))
					result.put("gpsMoveAlternateBackOffTimeSec", gpsMoveAlternateBackOffTimeSec);
				if (filter == null || filter.has("gpsTimeoutCounterThresholdUseMoveMonitor"))
					result.put("gpsTimeoutCounterThresholdUseMoveMonitor", gpsTimeoutCounterThresholdUseMoveMonitor);

				if (filter == null || filter.has("moveMonitorByAcceleration"))
					result.put("moveMonitorByAcceleration", moveMonitorByAcceleration);
				if (filter == null || filter.has("moveMonitorByNetworkLocationChange"))
					result.put("moveMonitorByNetworkLocationChange", moveMonitorByNetworkLocationChange);
				if (filter == null || filter.has("moveMonitorNetworkLocationDistanceThresholdMeters"))
					result.put("moveMonitorNetworkLocationDistanceThresholdMeters", moveMonitorNetworkLocationDistanceThresholdMeters);

				if (filter == null || filter.has("moveAccelerationThreshold"))
					result.put("moveAccelerationThreshold", moveAccelerationThreshold);

				if (filter == null || filter.has("moveMonitorIntervalSec"))
					result.put("moveMonitorIntervalSec", moveMonitorIntervalSec);

				if (filter == null || filter.has("moveMonitorSampleDurationSec"))
					result.put("moveMonitorSampleDurationSec", moveMonitorSampleDurationSec);

				if (filter == null || filter.has("sameLocationCounterMoveMonitorThreshold"))
					result.put("sameLocationCounterMoveMonitorThreshold", sameLocationCounterMoveMonitorThreshold);

				if (filter == null || filter.has("connectionControlMode"))
					result.put("connectionControlMode", connectionControlMode.getCode());

				if (filter == null || filter.has("wakeLockMode"))
					result.put("wakeLockMode", wakeLockMode.getCode());
				if (filter == null || filter.has("gpsOnViewers"))
					result.put("gpsOnViewers", gpsOnViewers);
				if (filter == null || filter.has("timeLastInterstitialDisplayed"))
					result.put("timeLastInterstitialDisplayed", timeLastInterstitialDisplayed);

				if (filter == null || filter.has("interstitialMinDistanceMs"))
					result.put("interstitialMinDistanceMs", interstitialMinDistanceMs);

				if (filter == null || filter.has("leaveAppInterstitialMinDistanceMs"))
					result.put("leaveAppInterstitialMinDistanceMs", leaveAppInterstitialMinDistanceMs);

				if (filter == null || filter.has("returnFromSubViewInterstitialMinDistanceMs"))
					result.put("returnFromSubViewInterstitialMinDistanceMs", returnFromSubViewInterstitialMinDistanceMs);

				if (filter == null || filter.has("interstitialStartOffsetMs"))
					result.put("interstitialStartOffsetMs", interstitialStartOffsetMs);

				if (filter == null || filter.has("leaveAppInterstitialStartOffsetMs"))
					result.put("leaveAppInterstitialStartOffsetMs", leaveAppInterstitialStartOffsetMs);

				if (filter == null || filter.has("askSupportSendUrl"))
					result.put("askSupportSendUrl", askSupportSendUrl);
				if (filter == null || filter.has("askSupportSendUrlCounter"))
					result.put("askSupportSendUrlCounter", askSupportSendUrlCounter);

				if (filter == null || filter.has("googleMapsSupported"))
					result.put("googleMapsSupported", googleMapsSupported);
				if (filter == null || filter.has("userMessageText2Speech"))
					result.put("userMessageText2Speech", userMessageText2Speech);
				if (filter == null || filter.has("keepChatProtocols"))
					result.put("keepChatProtocols", keepChatProtocols);
				if (filter == null || filter.has("mapscreenStatHeaderFieldOrder"))
					result.put("mapscreenStatHeaderFieldOrder", toFieldOrderJson());

				if (filter == null || filter.has("gcmSenderId"))
					result.put("gcmSenderId", gcmSenderId);

				if (filter == null || filter.has("mapSize"))
					result.put("mapSize", mapSize.getCode());

				if (filter == null || filter.has("skipNetworkLocationIfGpsOk"))
					result.put("skipNetworkLocationIfGpsOk", skipNetworkLocationIfGpsOk);

				if (filter == null || filter.has("allowRemoteCommandSms"))
					result.put("allowRemoteCommandSms", allowRemoteCommandSms);

				if (filter == null || filter.has("alarmDelayBuildFingerPrint"))
					result.put("alarmDelayBuildFingerPrint", alarmDelayBuildFingerPrint);
					}
			catch (JSONException je) {
				TrackerLog.logException("jsonexport", je);
			}

			return result;
		}
	}

	/**
	 * Commits only on change but notifies config listeners every time.
	 */
	public static void setMaxBufferedTrackPoints(int maxBufferedTrackPoints) {
		if (AppConfig.maxBufferedTrackPoints != maxBufferedTrackPoints) {
			AppConfig.maxBufferedTrackPoints = maxBufferedTrackPoints;

			synchronized (preferencesLock) {
				Editor editor = preferences.edit();
				editor.putInt("maxBufferedTrackPoints", maxBufferedTrackPoints);
				lastSaveTime = SystemClock.elapsedRealtime();
				editor.commit();
			}
		}
		notifyConfigChanged();
	}

	public static AdProvider getAdProvider() {
		return adProvider;
	}

	/**
	 * Stores the news id and check time together in one commit, so the two stay consistent after a
	 * restart.
	 */
	public static void setNewsCheck(int newsId, long time) {
		AppConfig.newsId = newsId;
		AppConfig.timeLastNewsCheck = time;
		synchronized (preferencesLock) {
			Editor editor = preferences.edit();
			editor.putInt("newsId", newsId);
			editor.putLong("timeLastNewsCheck", timeLastNewsCheck);
			lastSaveTime = SystemClock.elapsedRealtime();
			editor.commit();
		}
		notifyConfigChanged();
	}

	/**
	 * Used when no field order is stored: eight stat columns in display order.
	 */
	private static String[] defaultFieldOrder() {
		return new String[] { "viewer", "speed", "accuracy", "satellites", "bufferSize", "lastSentGpsTimestamp", "lastSentNetworkTimestamp",
				"lastTrackdataSyncTime", };
	}

	/**
	 * Commits and notifies only on a real change. `loadPreferences` reads it back along with
	 * `autostartIfWasRunning`.
	 */
	public static void setServiceShouldRun(boolean serviceShouldRun) {
		if (AppConfig.serviceShouldRun != serviceShouldRun) {
			AppConfig.serviceShouldRun = serviceShouldRun;

			synchronized (preferencesLock) {
				Editor editor = preferences.edit();
				editor.putBoolean("serviceShouldRun", serviceShouldRun);
				lastSaveTime = SystemClock.elapsedRealtime();

				editor.commit();
			}
			notifyConfigChanged();
		}
	}

	/**
	 * Imperial for the three-letter codes of Canada, the United Kingdom, the United States,
	 * Australia and New Zealand, and metric elsewhere. If reading the default locale's country
	 * fails, Imperial stays.
	 */
	private static UnitSystem defaultUnit() {
		UnitSystem defaultUnit = UnitSystem.Imperial;
		List isoCC3List = new ArrayList();
		isoCC3List.add(Locale.CANADA.getISO3Country().toUpperCase(Locale.US)	);
		isoCC3List.add(Locale.UK.getISO3Country().toUpperCase(Locale.US));
		isoCC3List.add(Locale.US.getISO3Country().toUpperCase(Locale.US));
		isoCC3List.add("AUS");
		isoCC3List.add("NZL");

		try {
			if (!isoCC3List.contains(Locale.getDefault().getISO3Country().toUpperCase(Locale.US)))
				defaultUnit = UnitSystem.Metric;
		} catch (Exception ex) {
			TrackerLog.logException("Exception", ex);
		}

		return defaultUnit;
	}

	/**
	 * Stores and commits the text as given, without a change check and without the "guestmode=1&"
	 * rewrite that `loadPreferences` applies.
	 */
	public static void setShareGuestUrlMessage(String shareGuestUrlMessage) {

		AppConfig.shareGuestUrlMessage = shareGuestUrlMessage;

		{
			Editor editor = preferences.edit();

			editor.putString("shareGuestUrlMessage", AppConfig.shareGuestUrlMessage);
			lastSaveTime = SystemClock.elapsedRealtime();

			editor.commit();
		}
		notifyConfigChanged();
	}

	public static int getGpsUpdateIntervalSec() {
		return gpsUpdateIntervalSec;
	}

	/**
	 * A null list is ignored. A serialization failure aborts the save without notifying listeners.
	 */
	public static void saveShareUrlMessages(List messages) {
		if (messages != null)
			try {
				JSONArray jsonArray = new JSONArray();

				for (NamedMessage message : (List<NamedMessage>) messages)
					jsonArray.put(message.toJson());

				synchronized (preferencesLock) {
					Editor editor = preferences.edit();

					editor.putString("shareUrlMessages", jsonArray.toString());
					lastSaveTime = SystemClock.elapsedRealtime();

					editor.commit();
				}

				notifyConfigChanged();
			} catch (JSONException e) {
			}
	}

	public static int getGpsChargingIntervalSec() {
		return gpsUpdateIntervalSecOnCharging;
	}

	/**
	 * Commits and notifies only when the size differs. A value of 0 or more also stops
	 * `measureTextSize` from measuring.
	 */
	public static void setTextSize(float newTextSize) {
		if (textSize != newTextSize) {
			textSize = newTextSize;

			synchronized (preferencesLock) {
				Editor editor = preferences.edit();
				editor.putFloat("textSize", textSize);
				lastSaveTime = SystemClock.elapsedRealtime();
				editor.commit();
			}
			notifyConfigChanged();
		}
	}

	public static int getGpsViewersIntervalSec() {
		return gpsUpdateIntervalSecOnViewers;
	}

	/**
	 * Sets a flag that `loadPreferences` reads back on each start. None of the methods here clear
	 * it.
	 */
	public static void setUnrecoverableError() {
		synchronized (preferencesLock) {
			unrecoverableError = true;
			Editor editor = preferences.edit();
			editor.putBoolean("unrecoverableError", unrecoverableError);
			lastSaveTime = SystemClock.elapsedRealtime();
			editor.commit();
		}
		notifyConfigChanged();
	}

	/**
	 * Returns 0 when no map screen config is loaded.
	 */
	public static int getMapScreenItemCount() {
		return mapScreenConfig == null ? 0 : mapScreenConfig.items.size();
	}

	/**
	 * Parses the code at once but does not persist it; it is stored only by the next
	 * `savePreferences`.
	 */
	public static void setAdOptionsCode(String adOptionsCode) {
		AppConfig.adOptionsCode = adOptionsCode;
		AdOptions.parse(adOptionsCode);
	}

	/**
	 * Returns null past the end of the list or when no config is loaded.
	 */
	public static MapConfigItem getMapScreenItem(int index) {
		return mapScreenConfig != null && mapScreenConfig.items.size() > index ? mapScreenConfig.items.get(index) : null;
	}

	/**
	 * Changes memory only and returns false for a null provider, or for None without AD_FREE.
	 */
	public static boolean trySetAdProvider(AdProvider newValue) {
		boolean result = (getAdProviderWarning(newValue) == null);
		if (result && adProvider != newValue)
			adProvider = newValue;
		return result;
	}

	/**
	 * Returns null both when no config is loaded and when serialization fails, so
	 * `applyRemoteConfig` then treats any incoming config as new.
	 */
	private static String getMapScreenConfigJson() {
		try {
			return mapScreenConfig != null ? mapScreenConfig.toJson().toString() : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Starts empty, so every privilege check fails until `setPrivileges` accepts a signed code.
	 */
	private static EnumSet privileges = EnumSet.noneOf(PremiumFeature.class);

	/**
	 * Keeps the mask and the enum set in step. The mask is the value that gets saved and printed
	 * in crash logs.
	 */
	public static void setAdWorkaroundsCode(int adWorkaroundsCode) {
		AppConfig.adWorkaroundsCode = adWorkaroundsCode;
		AppConfig.adWorkarounds = AdWorkarounds.fromMask(adWorkaroundsCode);
	}

	/**
	 * Called on the thread that saved, while the listener set's monitor is held.
	 */
	public interface ConfigListener {
		void onConfigChanged();
	}

	/**
	 * Called by `notifyUserChanged` with the new user id after `setCredentials` stores new
	 * credentials.
	 */
	public interface PrivilegeListener {
		void onUserChanged(long userId);
	}

}
