/*
 * Handles one preference change on the UI thread; SettingsFragment.onSharedPreferenceChanged posts
 * it for each change event. It first compares AppConfig.lastChangeTime with the version the
 * fragment captured at creation. If they differ, it closes the settings activity once with reason
 * "remoteconfigchange" and stops there. Otherwise it applies rules for the changed key, then
 * refreshes the summary of that preference and of every enclosing screen recorded in parentKeys.
 * The rules include syncing interval text, clearing options that need a username, requesting SMS
 * permissions through callbacks that undo the change on denial, keeping one move monitor on, and
 * enabling dependent items.
 */
package app.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.BaseAdapter;

import com.telriria.realtimetracker2.R;
import com.telriria.realtimetracker2.preferences.GpsUpdateIntervalPreference;
import com.telriria.realtimetracker2.ui.activity.SettingsActivity;

import app.config.AppConfig;
import app.tracking.notify.ToastHelper;
import tracking.UnitSystem;

class PrefChangeRunnable implements Runnable
{

    /**
     * The permission callbacks and UnitChangeRunnable read these three fields through this
     * instance, so they stay package-visible and fixed after construction.
     */
    final SettingsFragment fragment;
    final String changedKey;
    final SharedPreferences sharedPreferences;

    PrefChangeRunnable(SettingsFragment settings, String s, SharedPreferences sharedpreferences)
    {
        fragment = settings;
        changedKey = s;
        sharedPreferences = sharedpreferences;
    }

    @Override
    public void run()
    {

        // configuration was changed remotely while the settings were open
        if (AppConfig.lastChangeTime != fragment.configVersion)
        {
            // restartRequested makes the finish happen once, even when several change events are
            // queued before the activity closes. Unregistering stops further events from reaching
            // the fragment.
            if (!fragment.restartRequested) {
                fragment.restartRequested = true;
                fragment.prefs.unregisterOnSharedPreferenceChangeListener(fragment);

                Intent i = new Intent();
                i.putExtra("reason", "remoteconfigchange");
                fragment.getActivity().setResult(Activity.RESULT_OK, i);
                fragment.getActivity().finish();
            }

            // Returns even when a restart was already requested, so every change queued after a
            // remote update is ignored entirely.
            return;
        }

        // Local copy because the credential keys are remapped below, while changedKey keeps the
        // key that actually changed.
        String key = changedKey;

        // A null key skips every per-key rule but still reaches the summary refresh at the end.
        if (key != null) {

            // The text is only rewritten and the toast shown when the stored int differs from it.
            // For example, stored 30 with text "15" sets "30" and reports 30. A value of -1 means
            // nothing is stored, and it is skipped.
            if (key.equals("gpsUpdateIntervalSec")) {
                int n = sharedPreferences.getInt(key, -1);

                GpsUpdateIntervalPreference gpsUpdateIntervalPreference = (GpsUpdateIntervalPreference) fragment.findPreference(key);

                if (n != -1 && !Integer.toString(n).equals(gpsUpdateIntervalPreference.getText())) {
                    gpsUpdateIntervalPreference.setText(Integer.toString(n));

                    ToastHelper.showMessage(fragment.getActivity(),
                            fragment.getActivity().getString(R.string.frequency_set_delayed_info, n));
                }
            }

            // Same sync as gpsUpdateIntervalSec, with its own message resource.
            if (key.equals("gpsUpdateIntervalSecOnViewers")) {
                int n = sharedPreferences.getInt(key, -1);

                GpsUpdateIntervalPreference gpsUpdateIntervalPreference = (GpsUpdateIntervalPreference) fragment.findPreference(key);

                if (n != -1 && !Integer.toString(n).equals(gpsUpdateIntervalPreference.getText())) {
                    gpsUpdateIntervalPreference.setText(Integer.toString(n));

                    ToastHelper.showMessage(fragment.getActivity(),
                            fragment.getActivity().getString(R.string.frequency_set_delayed_onviewer_info, n));
                }
            }

            // Same sync again for the charging interval, with its own message resource.
            if (key.equals("gpsUpdateIntervalSecOnCharging")) {
                int n = sharedPreferences.getInt(key, -1);

                GpsUpdateIntervalPreference gpsUpdateIntervalPreference = (GpsUpdateIntervalPreference) fragment.findPreference(key);

                if (n != -1 && !Integer.toString(n).equals(gpsUpdateIntervalPreference.getText())) {
                    gpsUpdateIntervalPreference.setText(Integer.toString(n));

                    ToastHelper.showMessage(fragment.getActivity(),
                            fragment.getActivity().getString(R.string.frequency_set_delayed_ifcharging_info, n));
                }
            }

            if (key.equals("autostart")) {

                // Autostart needs a non-empty AppConfig username. Without one, a newly checked box
                // is unchecked again and a warning is shown; an unchecked box is left alone.
                if (AppConfig.getUsername() == null || AppConfig.getUsername().length() == 0) {

                    CheckBoxPreference cb = (CheckBoxPreference) fragment.findPreference(key);
                    if (cb.isChecked()) {
                        cb.setChecked(false);
                        ToastHelper.showWarning(fragment.getActivity(), R.string.autostart_not_possible);
                    }
                }

            }

            // Without a username, any keyword is cleared with a warning. With one, surrounding
            // whitespace is trimmed before the permission check further down sees the text.
            if (key.equals("smsInvocationKeyword")) {
                EditTextPreference editTextPreference = (EditTextPreference) fragment.findPreference(key);
                if (AppConfig.getUsername() == null || AppConfig.getUsername().length() == 0) {
                    if (editTextPreference.getText() != null && editTextPreference.getText().length() > 0) {
                        editTextPreference.setText("");
                        ToastHelper.showWarning(fragment.getActivity(), R.string.setsmsoptionnotpossible);
                    }
                } else {
                    String keyword = editTextPreference.getText();
                    if (editTextPreference.getText() != null) {
                        keyword = keyword.trim();
                        editTextPreference.setText(keyword);
                    }
                }
            }

            // Checking the box asks for SEND_SMS with request code 2. SendSmsPermissionCallback
            // unchecks it again if the permission is denied; unchecking requests nothing.
            if (key.equals("allowRemoteCommandSms")) {
                CheckBoxPreference cb = (CheckBoxPreference) fragment.findPreference(key);
                if (cb.isChecked()) {
                    ((SettingsActivity) fragment.getActivity()).requestPermission(
                            2,
                            Manifest.permission.SEND_SMS,
                            true,
                            new SendSmsPermissionCallback(this, cb)
                    );
                }
            }

            // Second rule for the same key, run after the trim above. A non-blank keyword asks for
            // RECEIVE_SMS with request code 3. When the username rule above has cleared the text,
            // nothing is requested.
            if (key.equals("smsInvocationKeyword")) {
                EditTextPreference editTextPreference = (EditTextPreference) fragment.findPreference(key);
                if (editTextPreference.getText() != null && editTextPreference.getText().trim().length() > 0) {
                    ((SettingsActivity) fragment.getActivity()).requestPermission(
                            3,
                            Manifest.permission.RECEIVE_SMS,
                            true,
                            new ReceiveSmsPermissionCallback(this, editTextPreference)
                    );
                }
            }

            // Turning on network-location move monitoring needs networkLocationSendIntervalSec in
            // 1..600 seconds, with 120 as the default. For example, 0 or 900 shows the error
            // quoting 600 and unchecks the box.
            if (key.equals("moveMonitorByNetworkLocationChange") && sharedPreferences.getBoolean("moveMonitorByNetworkLocationChange", false)) {
                int periodInSeconds = sharedPreferences.getInt("networkLocationSendIntervalSec", 120);
                if (periodInSeconds <= 0 || periodInSeconds > 10 * 60) {
                    ToastHelper.showMessage(fragment.getActivity(), fragment.getString(R.string.error_moveMonitorByNetworkLocationPeriodTooHigh, 10 * 60));
                    CheckBoxPreference cb = (CheckBoxPreference) fragment.findPreference("moveMonitorByNetworkLocationChange");
                    if (cb != null) cb.setChecked(false);
                }
            }

            // Credentials have no summary of their own. They map to the account screen, so the
            // refresh and parent walk below use that key instead.
            if (key.equals("username") || key.equals("password")) {
                key = "account_credentials_preference";
            }

            if (key.equals("unitId")) {
                // Stores the unit system for unitId in AppConfig, with Imperial passed as the
                // fallback. It then queues UnitChangeRunnable so both distance summaries are
                // rebuilt in the new unit.
                AppConfig.distanceUnit = UnitSystem.fromCode(sharedPreferences.getInt("unitId", 0),
                        UnitSystem.Imperial);

                fragment.getActivity().runOnUiThread(new UnitChangeRunnable(this));
            }

            if (key.equals("changeIconOnViewers")) {
                // Copies the flag into AppConfig, keeping the current value as the default, and
                // queues an icon reset.
                AppConfig.changeIconOnViewers = sharedPreferences.getBoolean("changeIconOnViewers", AppConfig.changeIconOnViewers);
                fragment.getActivity().runOnUiThread(new IconRefreshRunnable());
            }

            if (key.equals("minGPSDistanceMeters")) {
                // The same-location threshold is editable only while the minimum GPS distance is
                // positive. The absent marker -1 or a value of 0 disables it, matching the check
                // in onCreate.
                int minGPSDistanceMeters = sharedPreferences.getInt(key, -1);
                Preference p = fragment.findPreference("sameLocationCounterMoveMonitorThreshold");
                if (p != null) {
                    p.setEnabled(minGPSDistanceMeters > 0);
                }
            }

            // Also runs after the period check above has unchecked network monitoring. At that
            // point the in-memory value is already false, so acceleration is re-enabled if it was
            // off too.
            if (key.equals("moveMonitorByAcceleration") || key.equals("moveMonitorByNetworkLocationChange")) {
                boolean accelerationEnabled = sharedPreferences.getBoolean("moveMonitorByAcceleration", false);
                boolean networkLocationEnabled = sharedPreferences.getBoolean("moveMonitorByNetworkLocationChange", false);

                // at least one move monitor must stay enabled
                if (!accelerationEnabled && !networkLocationEnabled) {
                    // Re-checks the monitor that was not just changed. For example, unchecking
                    // acceleration while network is already off turns network on. The change event
                    // this causes finds one monitor on and changes nothing further.
                    if (key.equals("moveMonitorByAcceleration")) {
                        CheckBoxPreference cb = (CheckBoxPreference) fragment.findPreference("moveMonitorByNetworkLocationChange");

                        if (cb != null) cb.setChecked(true);
                    } else {
                        CheckBoxPreference cb = (CheckBoxPreference) fragment.findPreference("moveMonitorByAcceleration");

                        if (cb != null) cb.setChecked(true);
                    }
                }
            }

            {

                // Runs for every key. Retry on network error is enabled only while
                // serverSyncIntervalSec is positive; this reads fragment.prefs rather than the
                // passed instance.
                int serverSyncIntervalSec = fragment.prefs.getInt("serverSyncIntervalSec", -1);
                Preference p = fragment.findPreference("repeatServerSyncOnNetworkError");
                if (p != null) {
                    p.setEnabled(serverSyncIntervalSec > 0);
                }
            }

        }

        // Uses the possibly remapped key; refreshSummary does nothing for a null preference.
        Preference pref = fragment.findPreference(key);
        fragment.refreshSummary(pref);

        // Walks up through the screens that contain the preference until a key has no recorded
        // parent, refreshing each screen's summary on the way. parentKeys is a raw map, hence the
        // cast.
        String parentKey = (String) fragment.parentKeys.get(key);

        while (parentKey != null)
        {
            pref = fragment.findPreference(parentKey);
            fragment.refreshSummary(pref);
            parentKey = (String) fragment.parentKeys.get(parentKey);
        }

        // Tells the root list adapter its data changed so visible rows show the new summaries;
        // adapters that are not BaseAdapter are skipped.
        if (fragment.getPreferenceScreen().getRootAdapter() instanceof BaseAdapter) {
            ((BaseAdapter) fragment.getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
        }

    }
}
