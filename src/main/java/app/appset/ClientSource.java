package app.appset;

import tasks.ReviewTask;

/**
 * Source of a client task.
 *
 */
public interface ClientSource {
    /**
     * Returns the client task.
     */
    ReviewTask getClient();
}
