/*
 * Shows the settings tree from R.xml.settingsdata and keeps its summaries current. onCreate loads
 * the preferences, sets dependent enabled states, wires click handlers and registers as change
 * listener. It then walks the tree once to fill summaries and record each screen child's enclosing
 * screen in parentKeys. Every change becomes a PrefChangeRunnable on the UI thread, which applies
 * rules and then calls refreshSummary for the preference and its parent screens. refreshSummary
 * picks the value to show by key and type; updateSummary appends it after a marker label, first
 * cutting off any value appended earlier.
 */
package app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.widget.TextView;

import com.telriria.realtimetracker2.R;
import com.telriria.realtimetracker2.ui.activity.AccountActivity;
import com.telriria.trackingservice.receiver.SmsBroadcastReceiver;
import com.telriria.trackingservice.service.TrackingService;

import java.util.HashMap;
import java.util.Map;

import app.config.AppConfig;
import permission.PermissionHelper;
import app.tracking.notify.ToastHelper;
import app.util2.AlertDialogUtil;
import app.util2.GpsTool;
import app.util2.TrackerLog;
import tracking.UnitSystem;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Default shared preferences, set in onCreate. The listener is registered on them there and
     * removed in onDestroy or when a remote change forces a restart.
     */
    SharedPreferences prefs;
    // key of a preference -> key of the preference screen that contains it
    Map parentKeys = new HashMap();
    /**
     * AppConfig.lastChangeTime captured at creation. PrefChangeRunnable compares it with the
     * current value to detect a configuration change made while the screen is open.
     */
    long configVersion = AppConfig.lastChangeTime;
    /**
     * Set when that restart begins, so queued events do not finish the activity twice.
     */
    boolean restartRequested = false;
    private PermissionHelper permissions = new PermissionHelper();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settingsdata);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // locationAltitudeDisplayVariant is removed on API levels below 34 (UPSIDE_DOWN_CAKE).
        // This happens before the walk below, so it never gets a summary or a parent entry.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            PreferenceGroup parent = (PreferenceGroup) findPreference("location_advanced_settings_preferencescreen");
            Preference p = findPreference("locationAltitudeDisplayVariant");
            if (p != null && parent != null) {
                parent.removePreference(p);
            }
        }

        // Initial enabled states; PrefChangeRunnable repeats both checks whenever a setting
        // changes.
        int minGPSDistanceMeters = prefs.getInt("minGPSDistanceMeters", -1);
        Preference p = findPreference("sameLocationCounterMoveMonitorThreshold");
        if (p != null) {
            p.setEnabled(minGPSDistanceMeters > 0);
        }

        int serverSyncIntervalSec = prefs.getInt("serverSyncIntervalSec", -1);
        p = findPreference("repeatServerSyncOnNetworkError");
        if (p != null) {
            p.setEnabled(serverSyncIntervalSec > 0);
        }

        Preference pt = findPreference("reset_gps_preference");
        // Reset sends the GPS extra commands, toasts, and closes the settings activity. Returning
        // false reports the click as not handled.
        pt.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                GpsTool.sendGpsExtraCommands(true, true, true, null);
                ToastHelper.showToast(getActivity(), R.string.reset_done);
                getActivity().finish();
                return false;
            }
        });

        prefs.registerOnSharedPreferenceChangeListener(this);

        // Walks only top-level children; nested screens add their entries to parentKeys when the
        // recursion reaches them.
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            visitPreference(getPreferenceScreen().getPreference(i));
        }

        // Only the presence of configureaccount matters; its value is not read. AccountActivity
        // opens on top of the settings immediately.
        Bundle extras = getArguments();
        if (extras != null && extras.containsKey("configureaccount")) {
            Intent i = new Intent(getActivity(), AccountActivity.class);
            startActivity(i);
        }

        Preference selectPrivateRegions = findPreference("prefPrivateRegion");
        if (selectPrivateRegions != null) {
            // With the service running, the activity finishes with cmd=setprivateregions so the
            // caller handles region selection. Otherwise a toast explains why, and the click is
            // left unhandled.
            selectPrivateRegions.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (TrackingService.isRunning)  {
                        Intent i = new Intent();
                        i.putExtra("cmd", "setprivateregions");
                        getActivity().setResult(Activity.RESULT_OK, i);
                        getActivity().finish();
                        return true;
                    } else {
                        ToastHelper.showToast(getActivity(), R.string.private_region_service_not_running);
                        return false;
                    }
                }
            });
        }

    }

    @Override
    public void onDestroy() {
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * Recursive walk. Categories add no parent entries themselves. Screens other than the
     * credentials screen get a summary and map each direct child's key to the screen key.
     * Everything else, including the credentials screen, gets its summary. For example, a leaf
     * inside a category inside a screen gets no parentKeys entry, because only direct screen
     * children are mapped; the category itself is mapped instead.
     */
    private void visitPreference(Preference p) {
        if (p instanceof PreferenceCategory) {
            PreferenceCategory category = (PreferenceCategory) p;

            for (int i = 0; i < category.getPreferenceCount(); i++) {
                Preference preference = category.getPreference(i);
                visitPreference(preference);
            }
        } else if (p instanceof PreferenceScreen && (p.getKey() == null || !p.getKey().equals("account_credentials_preference"))) {
            PreferenceScreen pscreen = (PreferenceScreen) p;
            refreshSummary(pscreen);

            for (int i = 0; i < pscreen.getPreferenceCount(); i++) {
                parentKeys.put(pscreen.getPreference(i).getKey(), pscreen.getKey());
                visitPreference(pscreen.getPreference(i));
            }
        } else  {
            refreshSummary(p);
        }
    }

    /**
     * The base text is the current summary cut at the marker label: field_time when field1 is
     * true, interval_summary_field1 otherwise. Repeated calls therefore replace the old value
     * instead of stacking values. For example, if the marker were "Time", the summary "Interval.
     * Time 30" becomes "Interval." and then gains " Time 45".
     */
    private void updateSummary(Preference p, String info, boolean field1) {

        String TIME_OR_INTERVAL = field1 ? getActivity().getString(R.string.field_time) : getActivity().getString(R.string.interval_summary_field1);

        String val = p.getSummary() != null ? p.getSummary().toString() : "";
        int pos = val.indexOf(TIME_OR_INTERVAL);
        if (pos > -1) {
            val = val.substring(0, pos);
        }
        val = val.trim();

        if (info == null) info = "";

        // For these keys, an empty value or -1 means the feature is off and is shown with the
        // matching off text.
        if (p.getKey().equals("gpsUpdateIntervalSecOnViewers")) {
            if (info.equals("") || info.equals("-1")) {
                info = getActivity().getString(R.string.gpsintervaloff);
            }
        }

        if (p.getKey().equals("gpsUpdateIntervalSecOnCharging")) {
            if (info.equals("") || info.equals("-1")) {
                info = getActivity().getString(R.string.gpsintervaloff);
            }
        }

        // These three keys also treat 0 as off.
        if (p.getKey().equals("networkLocationSendIntervalSec")) {
            if (info.equals("") || info.equals("-1")|| info.equals("0")) {
                info = getActivity().getString(R.string.offvalue);
            }
        }

        if (p.getKey().equals("friendLocationUpdateIntervalSec")) {
            if (info.equals("") || info.equals("-1")|| info.equals("0")) {
                info = getActivity().getString(R.string.offvalue);
            }
        }

        if (p.getKey().equals("gpsTimeoutWarningNotificationThreshold")) {
            if (info.equals("") || info.equals("-1")|| info.equals("0")) {
                info = getActivity().getString(R.string.offvalue);
            }
        }

        if (p.getKey().equals("serverSyncIntervalSec")) {
            if (info.equals("") || info.equals("-1")) {
                info = getActivity().getString(R.string.gpsserversyncintervaloff);
            }
        }

        if (p.getKey().equals("gpsTimeoutCounterThresholdUseMoveMonitor")) {
            if (info.equals("") || info.equals("-1")) {
                info = getActivity().getString(R.string.offvalue);
            }
        } else if (p.getKey().equals("gpsMoveAlternateBackOffTimeSec")) {
            if (info.equals("") || info.equals("-1")) {
                info = getActivity().getString(R.string.offvalue);
            }
        } else if (p.getKey().equals("sameLocationCounterMoveMonitorThreshold")) {
            if (info.equals("") || info.equals("-1")) {
                info = getActivity().getString(R.string.offvalue);
            }
        } else if (p.getKey().equals("gpsShortBackOffTimeCounterLimit")) {
            if (info.equals("") || info.equals("-1")) {
                info = getActivity().getString(R.string.offvalue);
            }
        }

        // After the defaulting above, info is never null here, so the base text always ends with a
        // period before anything is appended.
        if (info != null) {
            if (!val.endsWith(".")) val += ".";
            // The keyword summary is replaced entirely rather than appended. An empty keyword
            // shows the channel label plus the off text; otherwise it shows the help text
            // SmsBroadcastReceiver builds for that keyword.
            if (p.getKey().equals("smsInvocationKeyword")) {
                String curval = getActivity().getString(R.string.field_channel_notification) + " ";
                if (info.length() == 0) {
                    val = curval + getActivity().getString(R.string.offvalue);
                } else {
                    val = SmsBroadcastReceiver.buildHelpText(getActivity(), info);
                }
            } else if (p.getKey().equals("minGPSDistanceMeters") ||
                    p.getKey().equals("moveMonitorNetworkLocationDistanceThresholdMeters")) {
                // A value other than empty, 0 or -1 must parse as an int; Integer.valueOf throws
                // NumberFormatException otherwise. The plural resource is chosen by
                // AppConfig.distanceUnit, using the mile variant for Imperial. Unlike other keys,
                // the marker and value are appended even when the value is off.
                if (info.length() > 0 && !info.equals("0") && !info.equals("-1")) {
                    int iValue = Integer.valueOf(info);
                    if (AppConfig.distanceUnit == UnitSystem.Imperial) {
                        info = getActivity().getResources().getQuantityString(R.plurals.min_gps_distance_txt_mile, iValue, iValue);
                    } else {
                        info = getActivity().getResources().getQuantityString(R.plurals.min_gps_distance_txt, iValue, iValue);
                    }
                } else {
                    info = getActivity().getString(R.string.offvalue);
                }
                val += " " + TIME_OR_INTERVAL;
                val += " " + info;
            } else if (info.length() > 0) {
                val += " " + TIME_OR_INTERVAL;
                val += " " + info;
            }
        }

        p.setSummary(val);
    }

    /**
     * Static so the permission callbacks can pass any activity. Any exception while building or
     * showing the dialog is logged and not rethrown.
     */
    public static void showInfoDialog(Activity activity) {
        try {
            TextView tv = new TextView(activity);
            tv.setTextSize(16.0F);
            tv.setText(AppConfig.appContext.getString(R.string.prefequires_sms_permission));
            AlertDialogUtil.showInfoDialogWithView(activity, AppConfig.appContext.getString(R.string.title_info), null, tv, null);
        } catch (Exception e) {
            TrackerLog.logException("Exception", e);
        }
    }

    final void refreshSummary(Preference pref) {
        // The credentials screen shows the username and one asterisk per password character; a
        // 6-character password gives "******". If either value is empty, it shows the not-defined
        // text. The early return keeps the other branches from appending to this summary.
        if (pref != null && pref.getKey() != null &&
                pref.getKey().equals("account_credentials_preference")) {
            {
                String userName = prefs.getString("username", "");
                String password = prefs.getString("password", "");

                String passwordFiller = "";
                String summary = getActivity().getString(R.string.account_not_defined);

                if (userName != null && userName.length() > 0 &&
                        password != null && password.length() > 0) {

                    for (int i = 0; i < password.length(); i++) {
                        passwordFiller += "*";
                    }

                    summary = getActivity().getString(R.string.account_defined_info, userName, passwordFiller);
                }

                pref.setSummary(summary);

            }

            return;
        }

        // The branches below are independent ifs matched by type. A null preference, or one of
        // another type without the interval screen key, keeps its summary.
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            // Shows the list's display entry, not the stored value.
            updateSummary(pref, listPref.getEntry() != null ? listPref.getEntry().toString() : "", true);
        }

        if (pref instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) pref;
            updateSummary(pref, editTextPref.getText(), true);
        }

        if (pref instanceof RingtonePreference) {
            try
            {
                {
                    RingtonePreference ringtonePref = (RingtonePreference) pref;
                    // An empty ringtone URI shows the off text. Otherwise the ringtone's title is
                    // shown, or the raw URI string if no ringtone resolves.
                    String value = prefs.getString(ringtonePref.getKey(), "");
                    if (value == null || value.length() == 0) {
                        value = getActivity().getString(R.string.offvalue);
                    } else {
                        Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), Uri.parse(value));
                        if (ringtone != null) {
                            value = ringtone.getTitle(getActivity());
                        }
                    }

                    updateSummary(pref, value, true);
                }
            } catch (Exception e) {
                // summary stays unchanged if the ringtone cannot be resolved
            }

        }

        // The interval screen combines seven stored values into settings_interval. Values below 1
        // show the off or unsupported text; for example, a viewer interval of -1 yields the
        // oninactivenotsupported string. The GPS and battery intervals are shown as stored, with
        // defaults of 15 and 600 seconds.
        if (pref != null && pref.getKey() != null && pref.getKey().equals("gpsInterval_preferencescreen")) {
            int gpsintervalsec = prefs.getInt("gpsUpdateIntervalSec", 15);
            int gpsintervalsec_onviewers = prefs.getInt("gpsUpdateIntervalSecOnViewers", -1);
            int gpsintervalsec_oncharging = prefs.getInt("gpsUpdateIntervalSecOnCharging", -1);
            int networkLocationSendIntervalSec = prefs.getInt("networkLocationSendIntervalSec", 120);
            int batteryMonitorIntervalSec = prefs.getInt("batteryMonitorIntervalSec", 10 * 60);
            int serverSyncIntervalSec = prefs.getInt("serverSyncIntervalSec", -1);
            int friendLocationUpdateIntervalSec = prefs.getInt("friendLocationUpdateIntervalSec", -1);

            String onViewersValue = gpsintervalsec_onviewers < 1 ?
                    getActivity().getString(R.string.oninactivenotsupported) :
                    Integer.toString(gpsintervalsec_onviewers);

            String onChargingValue = gpsintervalsec_oncharging < 1 ?
                    getActivity().getString(R.string.oninactivenotsupported) :
                    Integer.toString(gpsintervalsec_oncharging);

            String networkIntervalValue = networkLocationSendIntervalSec < 1 ?
                    getActivity().getString(R.string.offvalue) :
                    Integer.toString(networkLocationSendIntervalSec);

            String serverSyncIntervalValue = serverSyncIntervalSec < 1 ?
                    getActivity().getString(R.string.gpsserversyncintervaloff) :
                    Integer.toString(serverSyncIntervalSec);

            String friendLocationUpdateIntervalSecValue = friendLocationUpdateIntervalSec < 1 ?
                    getActivity().getString(R.string.offvalue) :
                    Integer.toString(friendLocationUpdateIntervalSec);

            String info = getActivity().getString(R.string.settings_interval,
                    Integer.toString(gpsintervalsec),
                    onViewersValue,
                    onChargingValue,
                    networkIntervalValue,
                    Integer.toString(batteryMonitorIntervalSec),
                    serverSyncIntervalValue,
                    friendLocationUpdateIntervalSecValue
            );

            // field1 false selects the interval marker, so this screen's summary is cut and
            // rebuilt on that label.
            updateSummary(pref, info, false);
        }

    }

    @Override
    public void onPause() {
        // Pushes the edited settings to the service every time the fragment pauses, not only when
        // it is finally closed.
        AppConfig.reloadService(getActivity());
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {

        // Change events can arrive after the fragment has detached; without an activity, the
        // change is dropped. runOnUiThread runs the runnable at once on the UI thread, or posts it
        // from any other thread.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new PrefChangeRunnable(this, key, sharedPreferences));
        }

    }

}
