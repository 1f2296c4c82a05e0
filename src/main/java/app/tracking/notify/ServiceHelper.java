package app.tracking.notify;

import app.api.model.ViewerStatus;

import app.config.AppConfig;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;

import app.util2.DateFormats;
import app.util2.TrackerLog;

import com.telriria.trackingservice.dto.UserMessage;
import com.telriria.trackingservice.service.NetworkService;
import com.telriria.trackingservice.service.TrackingService;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.telriria.realtimetracker2.R;

import tracking.LocationError;
import tracking.LogLevel;
import tracking.UnitSystem;

/**
 * Helper for the tracking service: notifications, warnings, alert tones and text to speech.
 */
@SuppressWarnings("JavadocReference")
public abstract class ServiceHelper {

	/**
	 * Set from outside this file. closeAllActivities only starts the exit intent, and restartApp
	 * only finishes an activity, while this is non-null.
	 */
	public static Activity activity;

	/**
	 * Time of the foreground notification. It is taken once in ensureForegroundMode and reused by
	 * updateServiceIcon, so redrawing the tracking notification keeps its first time.
	 */
	private static long notificationWhen;
	/**
	 * Created once by createNotificationChannels. showNotification uses it without a null check,
	 * so channel setup must come before any notification is shown.
	 */
	private static NotificationManager notificationManager;
	/**
	 * Non-null from onServiceCreated until stopService. Most notification paths return early while
	 * it is null.
	 */
	static Service service;

	private static ViewerStatus viewers;
	private static boolean viewerCountChanged;

	private static boolean viewerNameChanged;
	private static String viewerName;
	private static Intent launchIntent;
	private static Ringtone ringtone;

	private static boolean initialized;
	/**
	 * Active warnings as LocationError values, newest first, without duplicates. addWarning and
	 * removeWarningNow change it, and both run through main-handler posts.
	 */
	private static List messages = new ArrayList();

	/**
	 * Guards the shared ringtone field between the alert threads, so starting a new tone stops the
	 * one still playing.
	 */
	private static final Object ringtoneLock = new Object();

	/**
	 * Reset by onServiceCreated. Once it is true, ensureForegroundMode does nothing until the next
	 * service creation.
	 */
	private static boolean foreground = false;

	static TextToSpeech tts;
	/**
	 * Counts setLanguage retries since the last startSpeech. SpeechInitTask gives up after 10.
	 */
	static int ttsRetryCount = 0;
	/**
	 * Bitmaps keyed by drawable resource id, filled by loadBitmap.
	 */
	private static SparseArray iconCache = new SparseArray();

	// Icon variables
	private static int iconNormal = R.drawable.NORMAL;
	private static int iconInfo = R.drawable.INFO;
	private static int iconActive = R.drawable.ACTIVE;
	private static int iconWarning = R.drawable.WARNING;
	private static int iconError = R.drawable.ERROR;

	// Viewer listener which updates the icon if viewers connect / disconnect
	private static NetworkService.ViewerInfoListener viewerListener = new NetworkService.ViewerInfoListener() {
		@Override
		public void onViewerInfoChanged(final ViewerStatus oldViewers, final ViewerStatus newViewers) {
			// Equal statuses cause no work. The update is posted to the main thread, so it is
			// dropped when no main handler exists.
			if (!Objects.equals(oldViewers, newViewers)) {
				// Handle the change in the main thread
				if (AppConfig.mainHandler != null)
					AppConfig.mainHandler.post(new Runnable() {
						public void run() {
							try {
								onViewerCountChanged(newViewers);
							} catch (Exception e) {
								TrackerLog.logException("Exception ServiceHelper.onViewerCountChanged", e);
							}
						}
					});
			}
		}
	};

	private static TextToSpeech.OnInitListener ttsInitListener = new TtsInitListener();

	/**
	 * Re-initializes text to speech settings
	 */
	public static void refreshSpeech() {
		checkInitialized("onConfigurationChangedInMainThread");
		// Start / shutdown TTS if required
		if (service != null && AppConfig.userMessageText2Speech && tts == null) {
			startSpeech();
		} else if (!AppConfig.userMessageText2Speech && tts != null) {
			shutdownSpeech();
		}
	}

	/**
	 * When a custom message is displayed to the user through opening an activity, and the user clicks on the message,
	 * the message should be removed from the notification.
	 *
	 * @param context An Android context
	 * @param data    The intent of the displayed message
	 */
	public static void onCustomMessageDisplayed(Context context, Intent data) {
		checkInitialized("onCustomMessageDisplayed");
		// Messages opened from a warning carry the enum name. Other messages are custom messages,
		// and their notification is removed unless the intent sets removeCustomMessageWhenClicked
		// to false.
		if (data.hasExtra("statusMessageName")) {
			String statusMsgEnumName = data.getStringExtra("statusMessageName");
			// valueOf throws for a name that is not a constant, and nothing here catches it. The
			// name is written by showWarningNotification with name(), so the two must stay in
			// step.
			LocationError statusMsg = LocationError.valueOf(statusMsgEnumName);
			if (statusMsg != null && statusMsg.reportable) {
				removeWarning(statusMsg);
			}
		} else {
			if (data.getBooleanExtra("removeCustomMessageWhenClicked", true)) {
				// The custom message was clicked, so remove its notification
				removeCustomMessage(context);
			}
		}
	}

	/**
	 * This method should be invoked when the service is created, so the notification icons and
	 * notification channels can be initialized.
	 *
	 * @param service The service
	 */
	public static void onServiceCreated(Service service) {
		checkInitialized("onServiceCreatedEvent");
		// Cleared so that ensureForegroundMode starts foreground mode again for this new service
		// instance.
		foreground = false;
		ServiceHelper.service = service;
		// Warnings from a previous service instance are dropped.
		messages.clear();
		// Must run before anything is shown, because showNotification uses the manager without a
		// null check.
		createNotificationChannels(service);
		startSpeech();
		// The listener is added before the current status is read, so a change between the two is
		// still delivered. A status that differs from the stored one is pushed through the
		// listener by hand, which posts it to the main thread like any other change.
		TrackingService.addSink(viewerListener);
		ViewerStatus currentViewers = TrackingService.getSettings();
		if (!Objects.equals(viewers, currentViewers))
			viewerListener.onViewerInfoChanged(viewers, currentViewers);
	}

	/**
	 * Call {@link Context#registerReceiver(BroadcastReceiver, IntentFilter)} in a cross-platform manner.
	 *
	 * @param receiver The BroadcastReceiver to handle the broadcast.
	 * @param filter   Selects the Intent broadcasts to be received.
	 * @return The first sticky intent found that matches filter, or null if there are none.
	 */
	public static Intent registerReceiverSafely(BroadcastReceiver receiver, IntentFilter filter) {
		// The three-argument overload is used from Android 8 on. RECEIVER_EXPORTED lets broadcasts
		// from other apps reach the receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Android 8 and newer: register with an explicit export flag
			return AppConfig.appContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
		}
		return AppConfig.appContext.registerReceiver(receiver, filter);
	}

	/**
	 * Removes the message previously shown by {@link ServiceHelper#showCustomMessageInMainThread(Context, boolean, int, String, String, String, String, String, Map)}.
	 */
	private static void removeCustomMessage(Context context) {
		// Lets the custom message be removed even when no service ever created the manager.
		if (notificationManager == null) {
			// Initialize the notification manager if needed
			createNotificationChannels(context);
		}

		if (notificationManager != null) {
			// Id 2 is the id showCustomMessage uses for its notification.
			notificationManager.cancel(2);
		}
	}

	/**
	 * Removes the message previously shown by {@link ServiceHelper#showCustomMessageInMainThread(Context, boolean, int, String, String, String, String, String, Map)}
	 * in the main thread.
	 */
	public static void removeCustomMessageInMainThread(final Context context) {
		checkInitialized("removeCustomMessageInMainThread");
		if (AppConfig.mainHandler != null)
			AppConfig.mainHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						removeCustomMessage(context);
					} catch (Exception e) {
						TrackerLog.logException("Exception removeCustomMessageInMainThread", e);
					}
				}
			});
	}

	/**
	 * Removes the "messages received" indicator from the notification
	 */
	public static void removeMessageReceivedNotification() {
		checkInitialized("removeMessageReceivedNotification");
		if (service == null)
			return;
		if (notificationManager != null) {
			// Id 3 matches the notification posted by indicateNewMessages.
			notificationManager.cancel(3);
		}
	}

	/**
	 * Removes the notification icon warning from the notification icon.
	 * If there are no more reportable errors left in the service, the normal tracking status icons are shown.
	 *
	 * @param source The error that's reported no longer.
	 */
	public static void removeWarning(final LocationError source) {
		// The removal runs later on the main thread, so the warning list is changed there. Without
		// a main handler nothing is removed.
		if (AppConfig.mainHandler != null)
			AppConfig.mainHandler.post(new Runnable() {
				public void run() {
					try {
						removeWarningNow(source);
					} catch (Exception e) {
						TrackerLog.logException("Exception removeWarning", e);
					}
				}
			});
	}

	/**
	 * Method that performs all work for removeWarning, in the main thread.
	 *
	 * @param source The error that's reported no longer.
	 */
	private static void removeWarningNow(LocationError source) {
		int oldCount = messages.size();

		// Remove the last occurrence of this warning
		for (int i = messages.size() - 1; i >= 0; i--) {
			if (messages.get(i) == source) {
				messages.remove(i);
				break;
			}
		}

		// IF the warnings list is untouched, then do not change the notification icon
		if (messages.size() == oldCount)
			return;

		// Show the highest-priority warning that needs to be shown, if one is available.
		if (messages.size() > 0) {
			showHighestPriorityWarning();
		} else {
			// Show normal icon if needed.
			if (oldCount > 0) {
				updateServiceIcon();
			}
		}
	}

	/**
	 * Reverts the service icon to the background-service-text, removing any error notifications.
	 */
	public static void resetServiceIcon() {
		checkInitialized("resetServiceIcon");
		// Check if there is a tracking issue to show
		if (messages.size() > 0) {
			showHighestPriorityWarning();
		} else {
			// Revert to normal state
			updateServiceIcon();
		}
	}

	/**
	 * Restarts the application: starts the launch activity, finishes the current activity and exits the process.
	 */
	public static void restartApp(final int pidToKill, final boolean displayWarningOnPlayStoreIssue, final boolean intentIsActivityIntent) {
		try {

			// Start the launch activity in a new task
			Intent restartIntent = createLaunchIntent();
			// Starting an activity from the application context requires a new task.
			restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			AppConfig.appContext.startActivity(restartIntent);

			// Close any currently open activity
			if (activity != null)
				activity.finish();

			// Ends the process. This step is skipped when starting the activity threw.
			Runtime.getRuntime().exit(0);

		} catch (Exception ex) {
			TrackerLog.logException("Exception TrackingService.restartApp", ex);
		}
	}

	/**
	 * Updates the notification icon in the service and shows it in the notification panel.
	 */
	private static void updateServiceIcon() {
		// Nothing is drawn without a service.
		if (service == null)
			return;

		// When set, the old notification is cancelled before the new one is posted, instead of
		// being replaced in place.
		if (AppConfig.notificationIconRemoveBeforeReplace) {
			// Remove the current service notification first
			notificationManager.cancel(R.string.trackingNotificationId);
		}

		// Prepare tap on notification
		Intent notificationIntent = createLaunchIntent();
		// Request code 0 is shared with showWarningNotification and ensureForegroundMode. Extras
		// do not distinguish PendingIntents, so FLAG_UPDATE_CURRENT makes a tap carry the extras
		// of whichever of these was created last. This one has none.
		PendingIntent contentIntent = PendingIntent.getActivity(service, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		if (contentIntent != null) {
			// The active icon is used only when the option is set and at least one viewer is
			// connected. For example, 2 viewers gives iconActive and 0 gives iconNormal.
			final int viewerCount = ViewerStatus.viewerCountOf(viewers);
			int iconSmall =
					AppConfig.changeIconOnViewers
							&& viewerCount > 0 ? iconActive : iconNormal;
			int iconLarge =
					AppConfig.changeIconOnViewers
							&& viewerCount > 0 ? iconActive : iconNormal;

			String tickerText = service.getString(R.string.appName);
			String statusText = service.getString(R.string.trackingNotificationId);
			// The named text needs both a viewer status and a name for the last added visitor.
			if (viewers != null && viewerName != null) {
				statusText = service.getString(R.string.trackingWithName, viewerName);
			}

			// Use the active viewers channel if a new viewer is shown
			LogLevel level = LogLevel.DEFAULT;
			// The higher channel is used only for a newly named viewer. A count change alone stays
			// on the default channel.
			if (AppConfig.changeIconOnViewers && viewerCount > 0 && viewerNameChanged) {
				level = LogLevel.ACTIVE_VIEWERS;
			}
			// Pattern {0, 1000}: no delay, then vibrate for 1000 ms.
			long[] vibrate = (AppConfig.vibrateOnViewerChange ? new long[] {0, 1000} : null);

			// Create and show notification
			showNotification(service,
					R.string.trackingNotificationId,
					level,
					iconSmall,
					iconLarge,
					tickerText,
					tickerText,
					statusText,
					null,
					contentIntent,
					notificationWhen,
					vibrate,
					-1,
					true);
		}
	}

	/**
	 * Adds a warning and shows the warning with the highest priority in the notification.
	 *
	 * @param source The warning to show.
	 */
	@SuppressWarnings("JavadocReference")
	public static void setWarning(final LocationError source) {
		checkInitialized("setWarning");

		// Warnings are added on the main thread. Without a main handler the warning is dropped.
		if (AppConfig.mainHandler != null)
			AppConfig.mainHandler.post(new Runnable() {
				public void run() {
					try {
						addWarning(source);
					} catch (Exception e) {
						TrackerLog.logException("Exception setWarning", e);
					}
				}
			});
	}

	/**
	 * Add a new warning to the warnings list
	 *
	 * @param newError The warning to add to the warning list
	 */
	private static void addWarning(LocationError newError) {
		// Check if the error already exists. If so, then do not report it again
		for (LocationError e : (List<LocationError>) messages) {
			// If the same enum constant is already active, there is no new entry and no redraw.
			if (e == newError)
				return;
		}

		// Add the warning
		messages.add(0, newError);
		showHighestPriorityWarning();
	}

	/**
	 * Shows a notification for a custom message, in the main thread.
	 *
	 * @param context               An Android context
	 * @param isTrackingNotification True if the message only is shown while the service exists
	 * @param type                  The type of the message (3 error, 2 warning, otherwise info)
	 * @param title                 The notification title, or null for the app name
	 * @param subject               The notification subject, or null for the app name
	 * @param text                  The text to show if no alert text is built from the data
	 * @param text2                 An additional notification text
	 * @param message               The message text
	 * @param bringToForegroundData Key/value pairs to add to the intent when the notification is clicked.
	 */
	public static void showCustomMessageInMainThread(final Context context,
													 final boolean isTrackingNotification,
													 final int type,
													 final String title,
													 final String subject,
													 final String text,
													 final String text2,
													 final String message,
													 final Map<String, String> bringToForegroundData) {

		checkInitialized("showCustomMessageInMainThread");

		if (AppConfig.mainHandler != null)
			AppConfig.mainHandler.post(new Runnable() {
				public void run() {
					try {
						showCustomMessage(context, isTrackingNotification, type, title, subject, text, text2, message, bringToForegroundData);
					} catch (Exception e) {
						TrackerLog.logException("Exception showCustomMessageInMainThread", e);
					}
				}
			});

	}

	/**
	 * Shows a new custom notification with a message.
	 *
	 * For known alert types in the extra information, the alert text is built from the data.
	 *
	 * @param context                  An Android context
	 * @param isTrackingNotification   If true, nothing is shown when the service does not exist.
	 * @param type                     The type of the message (3 error, 2 warning, otherwise info).
	 * @param title                    The title to show, or null for the app name.
	 * @param subject                  The subject to show, or null for the app name.
	 * @param tickerText               The text to show if no alert text is built from the data.
	 * @param text2                    An additional notification text.
	 * @param message                  The message text, used when no alert text is built from the data.
	 * @param extraInformation         Key/value pairs to add to the intent when the notification is clicked.
	 */
	private static void showCustomMessage(Context context,
										  boolean isTrackingNotification,
										  int type,
										  String title,
										  String subject,
										  String tickerText,
										  String text2,
										  String message,
										  Map<String, String> extraInformation) {
		// Tracking notifications belong to the running service and are skipped without it.
		if (isTrackingNotification && service == null)
			return;

		// Other messages can arrive with no service, so the manager and channels are set up from
		// the given context.
		if (!isTrackingNotification)
			// Initialize the notification manager if needed
			createNotificationChannels(context);

		// Build the alert text for known alert types; otherwise the message is used
		String alertText = message;
		// Alert text is built only for a known message type that has all its keys. Otherwise the
		// message is used unchanged.
		if (extraInformation != null && "geofencealert".equals(extraInformation.get("msgtype")) &&
				extraInformation.containsKey("username") &&
				extraInformation.containsKey("eventtime") &&
				extraInformation.containsKey("areaname") &&
				extraInformation.containsKey("newstate")) {

			String fullName = extraInformation.get("username");
			String areaName = extraInformation.get("areaname");
			String timeString = extraInformation.get("eventtime");
			String newState = extraInformation.get("newstate");
			String areaState = null;
			// eventtime is epoch milliseconds as decimal text. A non-numeric value throws
			// NumberFormatException; showCustomMessageInMainThread logs it, and nothing is shown.
			Date eventTime = new Date(Long.parseLong(timeString));
			String dateString = DateFormats.mediumDate.format(eventTime);
			String timeValueString = DateFormats.mediumTime.format(eventTime);
			// Only "in" and "out" produce text. Other states keep the message.
			if ("in".equals(newState))
				areaState = context.getString(R.string.geoFenceInAlert, fullName, areaName, dateString, timeValueString);
			else if ("out".equals(newState))
				areaState = context.getString(R.string.geoFenceOutAlert, fullName, areaName, dateString, timeValueString);
			if (areaState != null) {
				alertText = areaState;
			}
		} else if (extraInformation != null && "batteryalert".equals(extraInformation.get("msgtype")) &&
				extraInformation.containsKey("username") &&
				extraInformation.containsKey("eventtime") &&
				extraInformation.containsKey("batteryChargeLevel") &&
				extraInformation.containsKey("newstate")) {
			String fullName = extraInformation.get("username");
			// Parsed as a double and truncated, so "42.9" shows as 42.
			int chargeValue = (int) Double.parseDouble(extraInformation.get("batteryChargeLevel"));
			String timeString = extraInformation.get("eventtime");
			String newState = extraInformation.get("newstate");
			String batteryState = null;
			Date eventTime = new Date(Long.parseLong(timeString));
			String dateString = DateFormats.mediumDate.format(eventTime);
			String timeValueString = DateFormats.mediumTime.format(eventTime);
			if ("ok".equals(newState))
				batteryState = context.getString(R.string.batteryOkAlert, fullName, chargeValue, dateString, timeValueString);
			else if ("warning".equals(newState))
				batteryState = context.getString(R.string.batteryWarningAlert, fullName, chargeValue, dateString, timeValueString);
			if (batteryState != null) {
				alertText = batteryState;
			}

		} else if (extraInformation != null && "speedalert".equals(extraInformation.get("msgtype")) &&
				extraInformation.containsKey("username") && extraInformation.containsKey("eventtime") &&
				extraInformation.containsKey("speed") &&
				extraInformation.containsKey("speedThreshold1") &&
				extraInformation.containsKey("newstate")) {
			String fullName = extraInformation.get("username");
			double speedDoubleSMS = Double.parseDouble(extraInformation.get("speed")); // in meters per second

			String speedString;

			if(AppConfig.distanceUnit==UnitSystem.Metric) {
				// Speed arrives in metres per second. 3.6 converts it to km/h and 2.2369 to mph,
				// so 10 m/s shows as 36 km/h or 22 mph.
				speedString = context.getString(R.string.speedAlertMetric, (int)Math.round(speedDoubleSMS * 3.6));
			} else {
				speedString = context.getString(R.string.speedAlertImperial, (int) Math.round(speedDoubleSMS * 2.2369));
			}

			double speedThreshold1 = Double.parseDouble(extraInformation.get("speedThreshold1")); // in meters per second
			String speedThreshold1String;

			if(AppConfig.distanceUnit==UnitSystem.Metric) {
				speedThreshold1String = context.getString(R.string.speedAlertMetric, (int)Math.round(speedThreshold1 * 3.6));
			} else {
				speedThreshold1String = context.getString(R.string.speedAlertImperial, (int)Math.round(speedThreshold1 * 2.2369));
			}

			String timeString = extraInformation.get("eventtime");
			String newState = extraInformation.get("newstate");
			String speedLevel = null;
			Date eventTime = new Date(Long.parseLong(timeString));
			String dateString = DateFormats.mediumDate.format(eventTime);
			String timeValueString = DateFormats.mediumTime.format(eventTime);
			// speed_level_0 gets its own text. Every other state uses the general alert text.
			if ("speed_level_0".equals(newState))
				speedLevel = context.getString(R.string.speedLevel0Alert, fullName, speedString, dateString, timeValueString, speedThreshold1String);
			else
				// Any higher alert level is reported including the speed threshold
				speedLevel = context.getString(R.string.speedLevelAlert, fullName, speedString, dateString, timeValueString, speedThreshold1String);
			if (speedLevel != null) {
				alertText = speedLevel;
			}

		} else if (extraInformation != null && "trackingstartedalert".equals(extraInformation.get("msgtype")) &&
				extraInformation.containsKey("username") &&
				extraInformation.containsKey("eventtime")) {
			String fullName = extraInformation.get("username");
			String timeString = extraInformation.get("eventtime");
			String trackingStarted = null;
			Date eventTime = new Date(Long.parseLong(timeString));
			String dateString = DateFormats.mediumDate.format(eventTime);
			String timeValueString = DateFormats.mediumTime.format(eventTime);
			trackingStarted = context.getString(R.string.trackingStartedAlert, fullName, dateString, timeValueString);
			if (trackingStarted != null) {
				alertText = trackingStarted;
			}
		} else if (extraInformation != null && "trackloadingexpirealert".equals(extraInformation.get("msgtype")) &&
				extraInformation.containsKey("username") &&
				extraInformation.containsKey("expiretime")) {
			String fullName = extraInformation.get("username");
			String timeString = extraInformation.get("expiretime");
			String trackLoadingExpired = null;
			Date expireTime = new Date(Long.parseLong(timeString));
			String dateString = DateFormats.mediumDate.format(expireTime);
			String timeValueString = DateFormats.mediumTime.format(expireTime);
			trackLoadingExpired = context.getString(R.string.trackLoadingExpireAlert, fullName, dateString, timeValueString);
			if (trackLoadingExpired != null) {
				alertText = trackLoadingExpired;
			}
		} else if (extraInformation != null && "trackloadingcapacityexceededalert".equals(extraInformation.get("msgtype")) &&
				extraInformation.containsKey("username")) {
			String fullName = extraInformation.get("username");
			String trackLoadingCapacityExceeded = null;
			trackLoadingCapacityExceeded = context.getString(R.string.trackLoadingCapacityAlert, fullName);
			if (trackLoadingCapacityExceeded != null) {
				alertText = trackLoadingCapacityExceeded;
			}
		}

		// The notification shows the built alert text, or the ticker text if none was built
		String notificationText = alertText != null && !alertText.equals(message) ? alertText : tickerText;

		// Create a new intent to start the activity that we want the user to launch when tapping the message
		Intent activityIntent = createLaunchIntent();

		// Add the message and optional extra parameters
		activityIntent.putExtra("showmessage", alertText);
		if (extraInformation != null) {
			Iterator<Map.Entry<String, String>> iterator = extraInformation.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> kvp = iterator.next();
				activityIntent.putExtra(kvp.getKey(), kvp.getValue());
			}
		}

		// Launch the app
		PendingIntent contentIntent = PendingIntent.getActivity(
				context,
				2,
				activityIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// Request code 2 keeps this PendingIntent apart from the tracking and message-received
		// ones.
		if (contentIntent != null) {
			String appName = context.getString(R.string.appName);

			title = title == null ? appName : title;
			subject = subject == null ? appName : subject;

			LogLevel level;
			int iconId;
			// Type 2 also goes to the error channel. Only the icon distinguishes it from type 3.
			if (type == 3) {
				level = LogLevel.ERROR;
				iconId = iconError;
			} else if (type == 2) {
				level = LogLevel.ERROR;
				iconId = iconWarning;
			} else {
				level = LogLevel.INFO;
				iconId = iconInfo;
			}

			// Vibrate the phone if required
			long[] vibration = (AppConfig.vibrateOnMessage ? new long[] {0, 1000} : null);

			// Id 2 means a newer custom message replaces the previous one, and removeCustomMessage
			// can cancel it.
			showNotification(context,
					2,
					level,
					iconId,
					iconId,
					title,
					subject,
					notificationText,
					text2,
					contentIntent,
					System.currentTimeMillis(),
					vibration,
					-1,
					false);

			// Play the message ringtone if required and speak the message
			playAlertAndSpeak(alertText);

		}
	}

	/**
	 * Builds a notification and shows it with the notification manager.
	 *
	 * @param context 			The Android context to access device resources
	 * @param notificationId 	The id of the notification
	 * @param level 			The channel type of the notification
	 * @param iconSmall			The small icon, or -1
	 * @param iconLarge			The large icon, used if no small icon is given, or -1
	 * @param title				The first notification text, or null
	 * @param statusBarText		The second notification text, or null
	 * @param summary			The third notification text, or null
	 * @param detail			The fourth notification text, or null
	 * @param contentIntent		The intent to execute when the user clicks the notification, or null
	 * @param when				The time of the notification, or -1
	 * @param vibrate			The vibration pattern, or null
	 * @param timeoutAfter		The timeout in milliseconds, or zero or less for none
	 * @param cancelNotification The ongoing flag passed to the notification builder
	 */
	private static void showNotification(
			Context context,
			int notificationId,
			LogLevel level, int iconSmall, int iconLarge,
			String title, String statusBarText, String summary, String detail,
			PendingIntent contentIntent,
			long when, long[] vibrate, long timeoutAfter, boolean cancelNotification) {

		// Create the notification
		Notification notification = buildNotification(
				context, level, iconSmall, iconLarge, title, statusBarText, summary, detail, contentIntent, when, vibrate, timeoutAfter, cancelNotification);

		// Show notification
		notificationManager.notify(notificationId, notification);
	}

	/**
	 * Builds an Android notification
	 *
	 * @param context 			The Android context to access device resources
	 * @param level 			The channel type of the notification
	 * @param iconSmall			The small icon, or -1
	 * @param iconLarge			The large icon, used if no small icon is given, or -1
	 * @param title				The first notification text, or null
	 * @param statusBarText		The second notification text, or null
	 * @param summary			The third notification text, or null
	 * @param detail			The fourth notification text, or null
	 * @param contentIntent		The intent to execute when the user clicks the notification, or null
	 * @param when				The time of the notification, or -1
	 * @param vibrate			The vibration pattern, or null
	 * @param timeoutAfter		The timeout in milliseconds, or zero or less for none
	 * @param ongoing			The ongoing flag passed to the notification builder
	 */
	@SuppressWarnings("deprecation")
	private static Notification buildNotification(Context context, LogLevel level, int iconSmall, int iconLarge, String title,
												  String statusBarText, String summary, String detail,
												  PendingIntent contentIntent,
												  long when, long[] vibrate,
												  long timeoutAfter,
												  boolean ongoing) {

		// Create a new notification builder for the channel of the level
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, level.getChannelId());

		builder.setCategory("location_sharing");
		builder.setPriority(1);
		builder.setOngoing(ongoing);

		// Texts
		if (title != null)
			builder.setContentTitle(title);

		if (statusBarText != null)
			builder.setTicker(statusBarText);

		if (summary != null)
			builder.setContentText(summary);

		if (detail != null)
			builder.setSubText(detail);

		// The large icon is only used if no small icon is given
		if (iconSmall > -1)
			builder.setSmallIcon(iconSmall);
		else if (iconLarge > -1)
			builder.setLargeIcon(loadBitmap(context, iconLarge));

		if (contentIntent != null)
			builder.setContentIntent(contentIntent);

		// Set the time
		if (when > -1)
			builder.setWhen(when);

		// A zero color means the level defines none.
		if (level.getColor() != 0)
			builder.setColor(level.getColor());

		// Before Android 8, lights are set per notification instead of per channel
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
				&& level.getLightOnMs() > -1
				&& level.getLightOffMs() > -1)
			builder.setLights(level.getLightColor(), level.getLightOnMs(), level.getLightOffMs());

		// Set 'vibrate' if required.
		if (vibrate != null)
			builder.setVibrate(vibrate);

		// Zero or less means no timeout. Callers here pass -1.
		if (timeoutAfter > 0)
			builder.setTimeoutAfter(timeoutAfter);

		// Actually build the notification
		Notification notification = builder.build();

		return notification;
	}

	/**
	 * Stops the speech engine to avoid excessive resource use.
	 */
	private static void shutdownSpeech() {
		if (tts != null) {
			try {
				// stop ends any current speech before shutdown releases the engine. tts is cleared
				// even when either call throws, so startSpeech can create a new engine.
				tts.stop();
				tts.shutdown();
			} catch (Exception ex) {
				TrackerLog.logException("Exception on shutdownSpeech", ex);
			}
			tts = null;
		}
	}

	/**
	 * Stops any previous message being spoken by text 2 speech,
	 * and starts to speak the new message.
	 *
	 * @param message A message to speak
	 */
	private static void speak(String message) {

		if (tts != null && service != null) {
			try {
				// QUEUE_FLUSH drops anything still queued or being spoken, so only the newest
				// message is heard.
				tts.speak(message, TextToSpeech.QUEUE_FLUSH, null);
			} catch (Exception ex)	{
				TrackerLog.logException("Exception on text2speech.speak", ex);
			}
		}
	}

	/**
	 * Removes the service notifications, leaves the foreground mode and stops speech.
	 */
	public static void stopService() {
		checkInitialized("stopService");
		// The foreground, status and warning notifications all share this id.
		if (notificationManager != null)
			notificationManager.cancel(R.string.trackingNotificationId);

		// Stop foreground mode
		if (service != null) {
			// Leaves foreground mode and removes its notification.
			service.stopForeground(true);
			removeCustomMessage(service);
		}

		TrackingService.removeSink(viewerListener);
		// Must run before service is cleared, because it returns early when service is null.
		removeMessageReceivedNotification();
		shutdownSpeech();
		// Cleared last, because the steps above still need it.
		service = null;
	}

	/**
	 * Shows a toast with the specified message, in the main thread if a main thread handler is available.
	 *
	 * @param message The message text to show in a Toast
	 */
	public static void tryToastMessage(final String message) {
		checkInitialized("tryToastMessage");
		try {
			// Use the main thread to show the message
			if (AppConfig.mainHandler != null)
				AppConfig.mainHandler.post(new Runnable() {
					public void run() {
						try {
							ToastHelper.showToastText(AppConfig.appContext, message);
						} catch (Exception ex) {
							TrackerLog.logException("Exception on tryToastMessage.inner", ex);
						}
					}
				});
			else
				ToastHelper.showToastText(AppConfig.appContext, message);
		} catch (Exception ex) {
			TrackerLog.logException("Ex tryToastMessage", ex);
		}
	}

	/**
	 * Safely unregisters a BroadcastReceiver.
	 *
	 * @param bcast The receiver to unregister
	 * @param should A short description what the receiver should do.
	 */
	public static void unregisterReceiverSafely(BroadcastReceiver bcast, String should) {
		try {
			// Unregistering a receiver that is not registered throws IllegalArgumentException.
			// Here it is logged instead.
			AppConfig.appContext.unregisterReceiver(bcast);
		} catch (Exception e) {
			TrackerLog.logException("Exception unregistering receiver " + bcast.getClass().getName() + ". " + should, e);
		}
	}

	/**
	 * Shows the warning notification with the highest priority, of the active tracking error stack.
	 */
	private static void showHighestPriorityWarning() {
		// Find the warning message to show
		LocationError mostWarningFound = null;
		for (LocationError loopError : (List<LocationError>) messages) {
			// Keep the warning with the highest code
			if ((mostWarningFound == null || mostWarningFound.code < loopError.code)) {
				mostWarningFound = loopError;
			}
		}

		// Show the highest-priority warning that needs to be shown, if one is available.
		if (mostWarningFound != null) {
			showWarningNotification(mostWarningFound);
		}
	}

	/**
	 * Shows the notification for the specified error.
	 *
	 * @param errorToShow The error that belongs to a status notification text to show
	 */
	private static void showWarningNotification(LocationError errorToShow) {
		// Stop if the service should not be shown
		if (service == null)
			return;

		// Create the intent for displaying the error
		Intent notificationIntent = createLaunchIntent();
		// Without detail text, a tap only opens the app, with no message and no warning name.
		String alertMessage = errorToShow.detailText(service);
		if (alertMessage != null) {
			notificationIntent.putExtra("showmessage", alertMessage);
			notificationIntent.putExtra("statusMessageName", errorToShow.name());
			// GPS_SIGNAL_WEAK also asks the activity to offer a GPS reset.
			if (errorToShow == LocationError.GPS_SIGNAL_WEAK) {
				// Ask the user to reset the GPS radio.
				notificationIntent.putExtra("askResetGps", true);
			}
		}

		// Uses request code 0, as in updateServiceIcon, so whichever of the two runs last decides
		// the tap extras.
		PendingIntent contentIntent = PendingIntent.getActivity(service, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		if (contentIntent != null) {
			String appName = service.getString(R.string.appName);

			int iconLarge = iconWarning;
			LogLevel loglevel = LogLevel.WARNING;

			// Severity 3 is shown as an error
			if (errorToShow.severity == 3) {
				iconLarge = iconError;
				loglevel = LogLevel.ERROR;
			}

			showNotification(service,
					R.string.trackingNotificationId,
					loglevel,
					iconLarge,
					iconLarge,
					appName,
					appName,
					errorToShow.messageText(service),
					null,
					contentIntent,
					System.currentTimeMillis(),
					null, // Use no vibration
					-1,
					true);
		}
	}

	/**
	 * Gets the lock that is used to prevent playing multiple ringtones at the same time
	 *
	 * @return An object that can be used in a {@code synchronized} block
	 */
	static Object getRingtoneLock() {
		return ringtoneLock;
	}

	/**
	 * This method is invoked when the text 2 speech engine cannot be used any longer.
	 */
	static void stopSpeechOnFailure() {
		shutdownSpeech();
	}

	/**
	 * Speaks a message with the TTS engine.
	 *
	 * @param message The message to speak
	 */
	static void speakQueued(String message) {
		speak(message);
	}

	/**
	 * Gets a value specifying whether the delays warning is shown.
	 */
	public static boolean isDelayWarningShown() {
		checkInitialized("checkDelayWarningInMainThread");
		// indexOf compares with equals, which for an enum constant matches the identity test in
		// addWarning.
		return messages.indexOf(LocationError.TIMER_DELAYS) > -1;
	}

	/**
	 * Asks the open activities to close by starting the launch activity with the exit extra.
	 */
	public static void closeAllActivities() {
		if (activity != null) {
			try {
				Intent exitIntent = ServiceHelper.createLaunchIntent();
				// CLEAR_TOP removes activities above the launch activity in its task, and the exit
				// extra tells it to close.
				exitIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				exitIntent.putExtra("RTT2_INTENT_BUNDLE_KEY_EXIT", true);
				AppConfig.appContext.startActivity(exitIntent);
			} catch (Exception exc) {
				TrackerLog.logException("UIBridge.closeAllActivitesIfTaskinForeground", exc);
			}
		}
	}

	/**
	 * Creates a new Intent as a copy of the package's launch intent stored by {@link #initialize()}.
	 *
	 * @return A new intent to start the main activity
	 */
	private static Intent createLaunchIntent() {
		// Copies the stored intent so extras added for one notification do not leak into the
		// stored intent or into other notifications. launchIntent is set only by initialize().
		return new Intent(launchIntent);
	}

	/**
	 * Makes the service run in the foreground mode.
	 */
	@SuppressWarnings("deprecation")
	public static void ensureForegroundMode() {
		checkInitialized("ensureForegroundMode");
		// Only the first call per service creation builds the notification. foreground is set even
		// when no service exists.
		if (!foreground) {
			foreground = true;

			// Set the new service notification
			if (service != null) {
				String appName = service.getString(R.string.appName);
				String trackingIndicationText = service.getString(R.string.trackingNotificationId);
				notificationWhen = System.currentTimeMillis();

				// Prepare tap on notification
				Intent notificationIntent = createLaunchIntent();
				PendingIntent contentIntent = PendingIntent.getActivity(service, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				// Create the notification
				Notification updateNotification = buildNotification(
						service,
						LogLevel.DEFAULT,
				iconNormal, iconNormal,
						trackingIndicationText, appName,
						trackingIndicationText,
						null,
						contentIntent,
						notificationWhen,
						null, // no vibration
						-1,
						true);

				// Uses the same id as the tracking notification, so later updateServiceIcon and
				// warning calls replace this foreground notification.
				service.startForeground(R.string.trackingNotificationId , updateNotification);
			}
		}
	}

	/**
	 * Logs a trace message if the service helper is not initialized.
	 */
	private static void checkInitialized(String where) {

		// This only traces; the calling method still goes on.
		if (!initialized) {
			TrackerLog.trace("Service Helper is not initialized when method " + where + " is called");
		}
	}

	/**
	 * Loads a bitmap for a resource id. It uses a cache to avoid loading the same bitmap twice.
	 *
	 * @param context An Android context to create the bitmap
	 * @param id The resource id of an image
	 * @return A new bitmap or a cached one if it is already loaded once.
	 */
	private static Bitmap loadBitmap(Context context, int id) {
		Bitmap img = (Bitmap) iconCache.get(id);
		// A null decode result is stored but reads back as null, so decoding is tried again on the
		// next call.
		if (img == null) {
			img = BitmapFactory.decodeResource(context.getResources(), id);
			iconCache.put(id, img);
		}
		return img;
	}

	/**
	 * Updates the icon and the notification text according to the viewer change status, and plays a ringtone if required.
	 *
	 * The new status is compared with the previous status, so the change is properly handled.
	 *
	 * @param newViewers The new viewer status. It can be null to clear the viewers status.
	 */
	private static void onViewerCountChanged(ViewerStatus newViewers) {

		// Before replacing any variables, get the previous viewer count and variables that we need
		int previousViewerCount = ViewerStatus.viewerCountOf(viewers);
		int newViewerCount = ViewerStatus.viewerCountOf(newViewers);
		// The previous name is read before viewers is replaced below. A visitor without a name is
		// shown as unknown, which needs service to be set.
		String previousViewer = viewers == null  || viewers.getLastAddedVisitor() == null ? null : (viewers.getLastAddedVisitor().getUsername() == null ? service.getString(R.string.unknownUser) : viewers.getLastAddedVisitor().getUsername());
		String newViewer = newViewers == null  || newViewers.getLastAddedVisitor() == null ? null : (newViewers.getLastAddedVisitor().getUsername() == null ? service.getString(R.string.unknownUser) : newViewers.getLastAddedVisitor().getUsername());

		// Update the current viewers and count
		viewerCountChanged = previousViewerCount != newViewerCount;
		viewers = newViewers;
		// True only for a non-null name that differs from the previous one, such as "A" to "B" or
		// none to "A". A viewer leaving never sets it.
		viewerNameChanged = newViewer != null && (! newViewer.equals(previousViewer));
		viewerName = newViewer;

		// A null status clears the stored state without redrawing the notification.
		if (newViewers == null)
			return;

		// Show the current warning or the service icon
		resetServiceIcon();

		// Play the ringtone for viewer changes if one is configured
		if (newViewerCount != previousViewerCount && AppConfig.ringtoneOnViewerChange!= null && AppConfig.ringtoneOnViewerChange.length() > 0) {
			try {
				// The tone plays on its own thread because that thread sleeps for 5 seconds.
				new Thread() {
					@Override
					public void run() {
						try {

							// Stop any playing ringtone before playing the new one
							synchronized (getRingtoneLock()) {
								// A tone still playing from an earlier change or message is
								// stopped first.
								if (ringtone != null) {
									ringtone.stop();
									ringtone = null;
								}

								ringtone = RingtoneManager.getRingtone(service, Uri.parse(AppConfig.ringtoneOnViewerChange));
								ringtone.setStreamType(AudioManager.STREAM_RING);

								ringtone.play();
							}

							// Wait 5 seconds and stop it
							Thread.sleep(5000);
							// After 5 s this stops whatever tone is current, which may be a newer
							// one started meanwhile by another thread.
							synchronized (getRingtoneLock()) {
								if (ringtone != null) {
									ringtone.stop();
									ringtone = null;
								}
							}
						} catch (Exception ignored) {
							// Ringtone errors are ignored
						}
					}
				}.start();
			} catch (Exception ex) { /* Ignored */ }
		}
	}

	/**
	 * Shows a notification for new messages unless the messages are visible, and plays the message
	 * ringtone and speaks the message if required.
	 *
	 * @param newMessage The new message or last message that needs to be indicated.
	 * @param messageCount The number of new messages.
	 * @param visible True if the messages are already visible, so no notification is shown.
	 */
	public static void indicateNewMessages(UserMessage newMessage, int messageCount, boolean visible) {

		checkInitialized("indicateNewMessages");
		// newMessage must be non-null, because it is read on both paths below.
		if (service == null) {
			return;
		}

		// Visible messages get no notification, but the ringtone and speech still run.
		if (!visible) {
			// Prepare tap on notification
			Intent notificationIntent = ServiceHelper.createLaunchIntent();

			// Clicking the notification preselects the other user of the message
			notificationIntent.putExtra("preselectedUserId", newMessage.getOtherUserId());
			// Request code 3 and notification id 3 keep this apart from the tracking and custom
			// message notifications. removeMessageReceivedNotification cancels id 3.
			PendingIntent contentIntent = PendingIntent.getActivity(service,
					3,
					notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			if (contentIntent != null) {

				service.getString(R.string.indicateTitle);
				// One message and several messages use different texts. messageCount is only
				// compared with 1.
				String titleBar = messageCount == 1 ?
						service.getString(R.string.newMessageTitleSingle, newMessage.getDisplayName(), newMessage.message) :
							service.getString(R.string.newMessagesTitle, newMessage.getDisplayName(), newMessage.message);
				int iconLarge = iconInfo;
				String statusText = messageCount == 1 ? service.getString(R.string.messageSingleText, newMessage.getDisplayName(), newMessage.message) :
								service.getString(R.string.messagesText, newMessage.getDisplayName(), newMessage.message);
				String title = messageCount == 1 ? service.getString(R.string.messageSingleReply, newMessage.getDisplayName()) : service.getString(R.string.messagesReply);

				// Vibrate the phone if required
				long[] vibrate = (AppConfig.vibrateOnMessage ? new long[] {0, 1000} : null);

				showNotification(
						service,
						3,
						LogLevel.INFO,
						iconLarge,
						iconLarge,
						titleBar,
						title,
						statusText,
						null,
						contentIntent,
						System.currentTimeMillis(),
						vibrate,
						-1,
						false);
			}
		}

		playAlertAndSpeak(newMessage.message);

	}

	/**
	 * Stores the launch intent of the application package and marks the helper as initialized.
	 */
	public static void initialize() {
		String packageName = AppConfig.appContext.getPackageName();
		// getLaunchIntentForPackage returns null when the package has no launcher activity.
		launchIntent = AppConfig.appContext.getPackageManager().getLaunchIntentForPackage(packageName);
		initialized = true;
	}

	/**
	 * Starts the text to speech service, which speaks received messages if required.
	 */
	private static void startSpeech() {
		if (AppConfig.userMessageText2Speech) {
			try {
				// Each new engine gets a fresh retry budget.
				ttsRetryCount = 0;
				// The engine initializes asynchronously, and TtsInitListener receives the result.
				tts = new TextToSpeech(AppConfig.appContext, ttsInitListener);
			} catch (Exception ex) {
				TrackerLog.logException("Exception Text 2 Speech constructor", ex);
			}
		}
	}

	/**
	 * Gets the notification manager and creates a notification channel for each log level.
	 */
	private static void createNotificationChannels(Context context) {

		// Channels are set up only while no manager exists. Once one is stored, later calls do
		// nothing.
		if (notificationManager == null) {
			// Use the application context
			context = context.getApplicationContext();

			// AppConfig is initialized here too, because this can run before a service exists.
			AppConfig.init(context);

			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			// Channels exist only from Android 8 on. Earlier versions get lights and vibration per
			// notification in buildNotification.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

				// Create notification channels for the various types of notifications
				for (LogLevel level : LogLevel.values()) {

					String channelName = level.getChannelName(context);

					// Android keeps the user-visible settings of an existing channel, so changes
					// to importance, lights or vibration reach only channels not yet created.
					NotificationChannel channel = new NotificationChannel(
							level.getChannelId(),		// Unique channel id
							channelName,  	// Channel name
							level.getImportance()) 		// Importance level
							;

					channel.setDescription(channelName);

					// Enable lights if the level defines them
					if (level.getLightOnMs() > -1 && level.getLightOffMs() > -1) {
						channel.enableLights(true);
						channel.setLightColor(level.getLightColor());
					}

					// No sound should be played
					channel.setSound(null, null);

					// Only info notifications show a badge
					if (level != LogLevel.INFO) {
						channel.setShowBadge(false);
					}

					// Vibrate if the level defines a vibration pattern
					if (level.getVibrationPattern() != null) {
						channel.enableVibration(true);
						channel.setVibrationPattern(level.getVibrationPattern());
					}

					// Create the new channel
					notificationManager.createNotificationChannel(channel);
				}
			}
		}
	}

	/**
	 * Stops any old ringtone, plays the message ringtone if configured, and speaks the message.
	 *
	 * @param tickerText The message to speak if {@link AppConfig#userMessageText2Speech} is on
	 */
	private static void playAlertAndSpeak(final String tickerText) {
		String ringtoneUri = AppConfig.messageRingtone;
		// With a ringtone configured, speech waits until the tone has played for 5 s. Without one,
		// speech starts at once.
		if (ringtoneUri != null && ringtoneUri.length() > 0) {
			try {
				new Thread() {
					@Override
					public void run() {
						// Ringtone errors are caught inside this block, so the speech after it
						// always runs.
						try {
							synchronized(getRingtoneLock()) {
								// Stop any playing ringtone before playing the new one
								if (ringtone != null) {
									ringtone.stop();
									ringtone = null;
								}
								ringtone = RingtoneManager.getRingtone(AppConfig.appContext, Uri.parse(AppConfig.messageRingtone));
								ringtone.setStreamType(AudioManager.STREAM_RING);
								ringtone.play();
							}

							// .. and stop the ringtone after 5 seconds.
							Thread.sleep(5000);
							synchronized (getRingtoneLock()) {
								if (ringtone != null) {
									ringtone.stop();
									ringtone = null;
								}
							}
						} catch (Exception ignored) {
							// Ringtone errors are ignored
						}

						// Speak the message
						ServiceHelper.speakQueued(tickerText);
					}
				}.start();
			} catch (Exception ex) { /* Ignored */ }
		} else {
			speak(tickerText); // No ringtone configured, so speak the message right away
		}
	}

}
