/*
 * Re-runs the listener's init handling after a delay, but only while the service still exists.
 */
package app.tracking.notify;

class SpeechRetryTask implements Runnable {
    final SpeechInitTask task;

    public SpeechRetryTask(SpeechInitTask task) {
        this.task = task;
    }

    public void run() {
        if (ServiceHelper.service != null)
            task.listener.onInit(task.status);
    }
}
