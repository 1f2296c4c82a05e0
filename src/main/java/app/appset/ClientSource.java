package app.appset;

import com.google.android.gms.tasks.Task;

/**
 * Source of a client task.
 *
 */
public interface ClientSource {
    /**
     * Returns the client task.
     */
    Task getClient();
}
