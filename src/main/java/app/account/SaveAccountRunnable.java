/*
 * Passes the user id from a successful account check, along with the email and password currently
 * in the fragment's fields, to the callback held by the test thread. It runs on the UI thread and
 * is created only when that callback is non-null.
 */
package app.account;

class SaveAccountRunnable implements Runnable {
    private final TestResultRunnable resultRunnable;

    SaveAccountRunnable(final TestResultRunnable resultRunnable) {
        this.resultRunnable = resultRunnable;
    }

    public void run() {
        this.resultRunnable.thread.callback.onSaved(this.resultRunnable.response.getUserId(),
                this.resultRunnable.thread.fragment.emailField.getText().toString(),
                this.resultRunnable.thread.fragment.passwordField.getText().toString());
    }
}
