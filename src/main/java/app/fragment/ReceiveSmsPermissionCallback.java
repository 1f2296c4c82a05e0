/*
 * Receives the result of the RECEIVE_SMS request made when an SMS keyword is set. When the
 * permission is granted, nothing happens. On denial it shows the SettingsFragment info dialog if
 * MainActivity.canUseInstallReferrer is true, otherwise a denial toast.
 */
package app.fragment;

import android.preference.EditTextPreference;

import com.telriria.realtimetracker2.R;
import com.telriria.realtimetracker2.ui.activity.MainActivity;

import permission.PermissionHelper;
import app.tracking.notify.ToastHelper;

class ReceiveSmsPermissionCallback implements PermissionHelper.PermissionCallback
{

    final PrefChangeRunnable runnable;
    final EditTextPreference preference;

    ReceiveSmsPermissionCallback(PrefChangeRunnable runnable, EditTextPreference editTextPreference)
    {
        this.runnable = runnable;
        preference = editTextPreference;
    }

    @Override
    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults, boolean result)
    {
        if(!result)
        {
            if(MainActivity.canUseInstallReferrer())
            {
                SettingsFragment.showInfoDialog(runnable.fragment.getActivity());
            }else
            {
                ToastHelper.showMessage(runnable.fragment.getActivity(), runnable.fragment.getString(R.string.sms_permission_denied));
            }

            // Runs on every denial, whichever message was shown, clearing the keyword so the
            // feature is off.
            preference.setText("");
        }
    }
}
