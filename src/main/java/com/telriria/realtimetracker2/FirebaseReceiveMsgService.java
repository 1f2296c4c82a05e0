/*
 * Handles incoming push messages and turns each one into an app action. The message type is chosen
 * first, then one branch may start tracking, show or remove a custom notification. A second block
 * runs for any type, but only while TrackingService.isRunning: it requests a poll, sends a ping or
 * re-inits the server address, then posts a timer notification to the main thread. Any failure
 * inside onMessageReceived is caught and logged, so a bad message is dropped rather than thrown.
 * onNewToken resets GcmRegistration whenever the token changes.
 */
package com.telriria.realtimetracker2;

import app.config.AppConfig;
import app.timer.TimerManager;
import app.tracking.notify.ServiceHelper;
import app.util2.GcmRegistration;
import app.util2.TrackerLog;

import android.os.Build;
import android.os.PowerManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.telriria.trackingservice.service.NetworkService;
import com.telriria.trackingservice.service.TrackingService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Handles incoming push messages. The type comes from the "telriria_msg_type" data key, or from
 * the message's own type when that key is absent. A message with no type is ignored.
 */
public class FirebaseReceiveMsgService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (pm != null) {
                    pm.isDeviceIdleMode();
                }
            }
            // AppConfig is initialized before any branch reads from it, including
            // AppConfig.mainHandler, which is used further down.
            AppConfig.init(this);

            Map<String, String> data = message.getData();
            String messageType = null;
            if (data != null && data.containsKey("telriria_msg_type"))
                messageType = data.get("telriria_msg_type");
            else
                messageType = message.getMessageType();
            if (messageType == null)
                return;

            // The poll is requested whether or not the service was already running. The extras are
            // only built when the service has to be started. They mark the start as remote and
            // pass on the sender's startreason if one was given.
            if (messageType.equals("startservice")) {
                if (!TrackingService.isRunning) {
                    final Map<String, String> extras = new HashMap<String, String>();
                    extras.put("remoteStart", "true");
                    if (data != null && data.containsKey("startreason"))
                        extras.put("startreason", data.get("startreason"));
                    TrackingService.startServiceWithExtras(this, extras);
                }
                NetworkService.getInstance().requestPoll();
            } else if (messageType.equals("show_notification")) {
                // Only the exact string "true" sets the flag; a missing key or any other value
                // gives false. The notification is shown when tracking is running or the flag is
                // false. The flag is also passed on to ServiceHelper.
                boolean skipIfServiceStopped = "true".equals(data.get("skipIfServiceStopped"));
                if (TrackingService.isRunning || !skipIfServiceStopped) {
                    // Without a "message" key, nothing is shown.
                    if (data.containsKey("message")) {
                        String msg = data.get("message");
                        String tickerText = data.get("tickerText");
                        String contentTitle = data.get("contentTitle");
                        String contentText = data.get("contentText");
                        String contentAppendix = data.get("contentAppendix");
                        String severity = data.get("severity");
                        String msgType = data.get("msgtype");
                        Map<String, String> startupParams = null;
                        // -1 is used when no severity is sent. A non-numeric severity throws
                        // NumberFormatException, which the outer catch logs, and then no
                        // notification is shown.
                        int showNotification = -1;
                        if (severity != null)
                            showNotification = Integer.valueOf(severity);

                        // A known msgtype replaces any contentTitle sent in the data with a local
                        // string resource. Unknown or missing types keep the sent title.
                        if ("geofencealert".equals(msgType)) {
                            contentTitle = getString(R.string.notification_geofence_title);
                        } else if ("batteryalert".equals(msgType)) {
                            contentTitle = getString(R.string.notification_battery_title);
                        } else if ("speedalert".equals(msgType)) {
                            contentTitle = getString(R.string.notification_speed_title);
                        } else if ("trackingstartedalert".equals(msgType)) {
                            contentTitle = getString(R.string.notification_tracking_started_title);
                        } else if ("trackloadingexpirealert".equals(msgType)) {
                            contentTitle = getString(R.string.notification_track_expired_title);
                        } else if ("trackloadingcapacityexceededalert".equals(msgType)) {
                            contentTitle = getString(R.string.notification_capacity_exceeded_title);
                        }
                        // startupParams arrives as a JSON object string and is flattened into a
                        // String map, one entry per key, using getString. Malformed JSON throws
                        // JSONException into the outer catch, so no notification is shown. Without
                        // the key, null is passed.
                        if (data.containsKey("startupParams")) {
                            JSONObject json = new JSONObject(data.get("startupParams"));
                            Iterator<String> keys = json.keys();
                            startupParams = new HashMap<String, String>();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                String value = json.getString(key);
                                startupParams.put(key, value);
                            }
                        }
                        ServiceHelper.showCustomMessageInMainThread(getApplicationContext(), skipIfServiceStopped, showNotification, tickerText, contentTitle, contentText, contentAppendix, msg, startupParams);
                    }
                }
            } else if (messageType.equals("remove_notification")) {
                ServiceHelper.removeCustomMessageInMainThread(this);
            }

            // This block runs after the type branches above, for any message type, whenever
            // tracking is running at this point. chatmessage, viewers_changed and remotecommand
            // all lead to the same poll request.
            if (TrackingService.isRunning) {
                if (messageType.equals("chatmessage")) {
                    NetworkService.getInstance().requestPoll();
                }
                if (messageType.equals("viewers_changed")) {
                    NetworkService.getInstance().requestPoll();
                }
                if (messageType.equals("remotecommand")) {
                    NetworkService.getInstance().requestPoll();
                }
                if (messageType.equals("gcmping")) {
                    NetworkService.getInstance().sendGcmPing();
                } else if (messageType.equals("disable_ads")) {
                    // nothing to do for this message type
                } else if (messageType.equals("appconfig")) {
                    // The host key is optional. Without it, null is passed as the hostname to
                    // initServerAddress.
                    String hostname = null;
                    if (data != null && data.containsKey("host"))
                        hostname = data.get("host");
                    NetworkService.getInstance().initServerAddress(true, hostname);
                }
                // The Runnable runs later on the main thread, outside this method's try block, so
                // it needs its own catch to log failures. It is posted for every message handled
                // while tracking runs, including types with no branch of their own.
                AppConfig.mainHandler.post(new Runnable() {
                    public void run() {
                        try {
                            TimerManager.notifyTimeout("GcmIntentService", TimerManager.TimeoutSource.GCM_INTENT_SERVICE);
                        } catch (Exception ex) {
                            TrackerLog.logException("Exception TimerManager.handleTimeoutDefault GcmIntentService", ex);
                        }
                    }
                });
            }
        } catch (Throwable t) {
            // Catching Throwable rather than Exception means errors such as parse failures or a
            // missing data map are only logged and never leave this method.
            TrackerLog.logException("Exception gcmintentservice", t);
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        // The new token is not stored here. Only GcmRegistration.reset is called, with the
        // application context.
        GcmRegistration.reset(getApplicationContext());
    }
}
