package threading;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Executor that runs a task on the main thread.
 */
public enum MainThreadExecutor implements Executor {
    INSTANCE;
    /**
     * Posting always queues the task on the main looper, even when called from the main thread, so
     * it never runs inline.
     */
    private static final android.os.Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(Runnable command) {
        mainHandler.post(command);
    }
}
