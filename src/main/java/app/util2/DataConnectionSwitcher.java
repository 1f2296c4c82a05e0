/*
 * Reads and toggles the mobile data state through TelephonyManager. Switching goes through a
 * reflective setDataEnabled call, which is disabled for the rest of the process after its first
 * failure. switchMobileData compares the wanted state with the current one under a class-wide lock
 * and reports DONE, FAILED or ALREADY_IN_STATE.
 */
package app.util2;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

import app.config.AppConfig;
import app.config.DebugFlags;

public abstract class DataConnectionSwitcher {
  /**
   * Starts true and is only ever set to false, on the first reflective failure.
   */
  private static boolean reflectionAvailable = true;

  public static boolean isMobileDataConnected (Context context) {
    TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    // Only DATA_CONNECTED counts; connecting, suspended and disconnected states all give false.
    return manager.getDataState() == TelephonyManager.DATA_CONNECTED;
  }

  public static boolean setMobileDataEnabled (boolean enable) {
    boolean success = reflectionAvailable;
    if (reflectionAvailable) {
      try {

        TelephonyManager manager = (TelephonyManager) AppConfig.appContext
            .getSystemService(Context.TELEPHONY_SERVICE);
        // getDeclaredMethod searches only methods declared by the manager's runtime class itself,
        // so a method inherited from a superclass is not found and throws.
        Method setDataEnabled = manager.getClass().getDeclaredMethod("setDataEnabled", boolean.class);

        if (setDataEnabled != null)
          setDataEnabled.invoke(manager, enable);

      } catch (Exception e) {
        // Once reflection has failed, later calls return false at once without trying again.
        reflectionAvailable = false;
        success = false;
        if (DebugFlags.debugMode) {
          TrackerLog.logExceptionDetails("DataConnectionSwitcher.set3GFrom5", e, true);
        }
      }
    }
    return success;

  }

  public enum SwitchResult {
    DONE, FAILED, ALREADY_IN_STATE
  }

  public static SwitchResult switchMobileData (boolean enabled, boolean ensureSwitching) {
    SwitchResult result = SwitchResult.DONE;
    try {
      // Holding the class lock keeps the check and the switch together against other callers of
      // this method.
      synchronized (DataConnectionSwitcher.class) {

        boolean do3GMode = enabled;
        boolean is3Gon = isMobileDataConnected(AppConfig.appContext);

        // Example: enabled true, data already connected, ensureSwitching false gives
        // ALREADY_IN_STATE; with ensureSwitching true the switch is attempted anyway.
        if (ensureSwitching || do3GMode != is3Gon) {
          if (!setMobileDataEnabled(do3GMode)) {
            result = SwitchResult.FAILED;
          }
        } else {
          result = SwitchResult.ALREADY_IN_STATE;
        }
      }

    } catch (Exception e) {
      result = SwitchResult.FAILED;
      if (DebugFlags.debugMode) {
        TrackerLog.logExceptionDetails("DataConnectionSwitcher.set3GMode", e, true);
      }
    }
    return result;
  }

}
