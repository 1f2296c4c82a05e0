/*
 * Keeps an FCM token registered with the app's server and caches it in private SharedPreferences
 * together with the app version code. init turns the feature off if Play Services is missing.
 * Otherwise it starts a registration when AppConfig.useGcm is set and no current token is stored,
 * or clears the stored token when the flag is off. Registration fetches the token asynchronously,
 * then a background thread retries sending it to NetworkService until it succeeds, and only then
 * stores it. A stored token counts only while the stored version matches the installed one.
 */
package app.util2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.firebase.messaging.FirebaseMessaging;

import app.config.AppConfig;
import app.config.DebugFlags;
import com.telriria.trackingservice.service.NetworkService;

public abstract class GcmRegistration {

  private static final String PROPERTY_APP_VERSION = "app_version";
  /**
   * Public switch. It is set to false when Play Services is missing or registration throws, and
   * after that init returns early.
   */
  public static boolean gcmEnabled = true;

  /**
   * Acts as a mutex. While it is non-null, new registrations are skipped. The thread clears it
   * when its loop ends.
   */
  private static Thread registrationThread;

  private static com.google.android.gms.common.GoogleApiAvailability playServicesApi;

  public static boolean isPlayServicesAvailable (Context context) {

    if (playServicesApi == null) {
      playServicesApi = com.google.android.gms.common.GoogleApiAvailability.getInstance();

    }

    // A result of 0 is ConnectionResult.SUCCESS; any other code counts as unavailable.
    return playServicesApi != null && playServicesApi.isGooglePlayServicesAvailable(context) == 0;
  }

  public static boolean checkPlayServices (Context context) {
    return com.google.android.gms.common.GooglePlayServicesUtilLight.isGooglePlayServicesAvailable(context) == 0;
  }

  /**
   * Despite the name, this only removes the locally stored token and version. It does not contact
   * the server.
   */
  private static void unregisterIfStale (Context context) {
    try {
      String regId = getRegistrationId(context);
      if (!regId.equals("")) {
        storeRegistrationId(context, null);

      }
    } catch (Exception e) {
      e.getMessage();
    }
  }

  private static void registerGcm (final Context context) {
    try {
      // Checked before the token request and again in the listener, since the token arrives
      // asynchronously.
      if (registrationThread != null)
        return; // registration is already running

      // already registered and current
      String regId = getRegistrationId(context);
      if (regId == null || regId.trim().equals("")) {

        FirebaseMessaging gcm = FirebaseMessaging.getInstance();
        gcm.getToken().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener() {

          @Override
          public void onComplete (com.google.android.gms.tasks.Task task) {
            if (!task.isSuccessful()) {
              TrackerLog.logException("getInstanceId failed", task.getException());
              return;
            }

            final String regId = (String) task.getResult();
            if (registrationThread == null) {
              registrationThread = new Thread () {
                @Override
                public void run () {
                  boolean success = false;
                  int i = 0;
                  // The first pass posts immediately; each later pass first waits about 30 seconds
                  // in 1-second sleeps, checking started so the wait ends early when it turns
                  // false.
                  while (!success && started) {
                    try {
                      if (i > 0) {
                        // wait 30 seconds before retrying
                        for (int i0 = 0; i0 < 30 && started; i0++) {
                          Thread.sleep(1000);
                        }
                      }

                      // check was stopped
                      if (!started)
                        break;

                      i++;
                      if (regId != null) {
                        // The token is stored only after the server accepts it. A failed or
                        // throwing call just leads to another attempt.
                        if (NetworkService.getInstance().registerGcm(regId).isOk()) {
                          storeRegistrationId(context, regId);
                          success = true;
                        }
                      }

                    } catch (Exception ex) {
                    }
                  }

                  registrationThread = null; // opens mutex
                }
              };
              registrationThread.start();

            }
          }
        });
      }

    } catch (Throwable e) {
      gcmEnabled = false;
      TrackerLog.logException("Exception enableGCM", e);
    }
  }

  /**
   * @return Application's version code from the {@code PackageManager}.
   */
  private static int getAppVersion (Context context) {
    try {
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      // versionCode is the value compared against the stored version to detect an app update.
      return packageInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      throw new RuntimeException("Could not get package name: " + e);
    }
  }

  private static SharedPreferences getGcmPreferences (Context context) {
    return context.getSharedPreferences("gcm_preferences", Context.MODE_PRIVATE);
  }

  private static final String PROPERTY_REG_ID = "gcm_reg_id";

  public static String getRegistrationId (Context context) {
    final SharedPreferences prefs = getGcmPreferences(context);
    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
    // Never returns null: a missing token comes back as "" because of the default value.
    if (registrationId.isEmpty()) {
      return "";
    }
    // Check if app was updated; if so, it must clear the registration ID
    // since the existing regID is not guaranteed to work with the new
    // app version.
    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
    int currentVersion = getAppVersion(context);
    // Example: a token stored with version 41 while version 42 is installed yields "", so init
    // registers again.
    if (registeredVersion != currentVersion) {
      return "";
    }
    return registrationId;
  }

  private static boolean started = false;

  public static void init (final Context context) {

    started = true;
    // When Play Services is missing, gcmEnabled is cleared, which makes later init calls skip this
    // check and return at once.
    if (!gcmEnabled || !checkPlayServices(context)) {
      if (gcmEnabled) {
        if (DebugFlags.traceEnabled) {
          TrackerLog.logTrace("PlayServices not supported. GCM Problem", true);
        }

        gcmEnabled = false;
      }
      return;
    }

    String regId = getRegistrationId(context);
    if (AppConfig.useGcm) {

      if (regId == null || regId.trim().length() == 0) {
        // register, and notify server when successful
        registerGcm(context);

      }
    } else {
      if (regId != null && regId.trim().length() > 0) {
        // already registered, but disabled now
        unregisterIfStale(context);
      }
    }
  }

  /**
   * Dropping the stored token forces init to request and register a new one when AppConfig.useGcm
   * is set.
   */
  public static void reset (Context context) {

    storeRegistrationId(context, null);
    init(context);
  }

  private static void storeRegistrationId (Context context, String regId) {
    final SharedPreferences prefs = getGcmPreferences(context);
    int appVersion = getAppVersion(context);
    SharedPreferences.Editor editor = prefs.edit();
    // A null regId removes both keys; otherwise the token is saved with the current version so
    // getRegistrationId treats it as current.
    if (regId != null) {
      editor.putString(PROPERTY_REG_ID, regId);
      editor.putInt(PROPERTY_APP_VERSION, appVersion);

    } else {
      editor.remove(PROPERTY_REG_ID);
      editor.remove(PROPERTY_APP_VERSION);
    }

    // commit writes synchronously, so the stored values are visible when this returns.
    editor.commit();

  }

}
