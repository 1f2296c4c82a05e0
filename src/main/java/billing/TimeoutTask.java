/*
 * Deadline check for a future: if it has not finished, the task cancels it with interruption, logs
 * a warning and then runs the optional fallback action.
 */
package billing;

import android.util.Log;

import java.util.concurrent.Future;

public final class TimeoutTask implements Runnable {
    public final Future future;
    public final Runnable timeoutAction;

    public TimeoutTask(Future future, Runnable timeoutAction) {
        this.future = future;
        this.timeoutAction = timeoutAction;
    }

    @Override
    public final void run() {
        Future future = this.future;
        // A finished or already cancelled future is left alone, so the fallback runs only when
        // this task is the one that cancels the future.
        if (future.isDone() || future.isCancelled()) {
            return;
        }
        Runnable timeoutAction = this.timeoutAction;
        future.cancel(true);
        Log.w("BillingClient", "Async task is taking too long, cancel it!");
        if (timeoutAction != null) {
            timeoutAction.run();
        }
    }
}
