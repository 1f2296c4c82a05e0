/*
 * Receives the result of the SEND_SMS request made when remote command SMS is enabled. On denial
 * it shows the denial toast and unchecks the box; when the permission is granted, the setting
 * stays checked.
 */
package app.fragment;

import android.preference.CheckBoxPreference;

import com.telriria.realtimetracker2.R;

import permission.PermissionHelper;
import app.tracking.notify.ToastHelper;

class SendSmsPermissionCallback implements PermissionHelper.PermissionCallback
{

    final PrefChangeRunnable runnable;
    final CheckBoxPreference preference;

    SendSmsPermissionCallback(PrefChangeRunnable runnable, CheckBoxPreference cb) {
        this.runnable = runnable;
        preference = cb;
    }

    @Override
    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults, boolean result)
    {
        if(!result)
        {
            ToastHelper.showMessage(runnable.fragment.getActivity(), runnable.fragment.getString(R.string.sms_permission_denied));
            preference.setChecked(false);
        }
    }
}
