/*
 * Performs the credential check off the UI thread: it reads both checkbox states, calls the
 * fragment's testAccountInternal and picks a message resource. It then hands the response and
 * message to a TestResultRunnable on the UI thread. It holds the progress dialog and callback
 * created by testAccount so that the result runnable can dismiss and invoke them.
 */
package app.account;

import app.api.model.UserIdResponse;
import app.util2.TrackerLog;

import android.app.ProgressDialog;

class TestAccountThread extends Thread {
    final AccountFragment fragment;
    final ProgressDialog progressDialog;
    final AccountFragment.AccountCallback callback;

    TestAccountThread(final AccountFragment fragment, final ProgressDialog progressDialog, final AccountFragment.AccountCallback callback) {
        this.fragment = fragment;
        this.progressDialog = progressDialog;
        this.callback = callback;
    }

    public void run() {
        try {
            UserIdResponse userId = null;
            try {
                userId = this.fragment.testAccountInternal(this.fragment.termsCheckBox.isChecked(),
                        this.fragment.privacyCheckBox.isChecked());
            } catch (Exception e) {
                // A second guard: an exception escaping the check also becomes a general error
                // response.
                userId = UserIdResponse.generalError(false);
                TrackerLog.logException("Exception test Account:", e);
            }

            // Success uses a fixed message resource; failure uses the one carried by the response.
            int messageRes =userId.isOk() ? 2131755524:userId.getTranslationResource();
            this.fragment.getActivity().runOnUiThread(new TestResultRunnable(this, userId, messageRes));
        } catch (Exception e) {
            // Reached when posting to the activity fails, for example when getActivity() returns
            // null after the fragment is detached; the exception is only logged.
            TrackerLog.logException("Exception in AccountActivity.testAccount", e);
        }
    }
}
