/*
 * Shows the outcome of a credential check on the UI thread. It dismisses the progress dialog
 * first, so the result is not left behind it. On success it stores the credentials through
 * SaveAccountRunnable and shows a toast; on failure it shows an alert with the chosen message.
 */
package app.account;

import app.api.model.UserIdResponse;
import app.tracking.notify.ToastHelper;
import app.util2.TrackerLog;

import android.app.AlertDialog;

class TestResultRunnable implements Runnable {
    final TestAccountThread thread;
    final UserIdResponse response;
    final int messageResId;

    TestResultRunnable(final TestAccountThread thread, final UserIdResponse userId, final int messageResId) {
        this.thread=thread;
        this.response = userId;
        this.messageResId = messageResId;
    }

    public void run() {
        try {
            this.thread.progressDialog.dismiss();
            if (this.response.isOk()) {
                // Store the new user id
                if (this.thread.callback != null) {
                    // This already runs on the UI thread, so runOnUiThread runs
                    // SaveAccountRunnable at once and the credentials are stored before the toast
                    // appears.
                    this.thread.fragment.getActivity().runOnUiThread(new SaveAccountRunnable(this));
                }
                // Inform user about valid credentials
                ToastHelper.show(this.thread.fragment.getActivity(), messageResId);
            } else {
                // Complain about invalid credentials
                AlertDialog alertDialog = new AlertDialog.Builder(this.thread.fragment.getActivity()).setNeutralButton(
                        2131755111, null).setCancelable(true).setMessage(
                        this.messageResId).create();
                alertDialog.show();
            }

        } catch (Exception e) {
            TrackerLog.logException("Exception in AccountActivity.testAccount inner", e);
        }

    }
}
