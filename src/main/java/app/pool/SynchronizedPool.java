package app.pool;

import app.checks.ParameterChecks;

/**
 * Thread safe version of {@link ErrorLogger}: release and acquire run under a lock.
 */
public class SynchronizedPool extends ErrorLogger {
    private final Object lock = new Object();

    public SynchronizedPool(int maxPool) {
        super(maxPool);
    }

    @Override
    public boolean release(Object instance) {
        // The null check runs before the lock, so a rejected instance never makes other threads
        // wait.
        ParameterChecks.checkParameterNotNull(instance, "instance");
        synchronized (lock) {
            return super.release(instance);
        }
    }

    @Override
    public Object acquire() {
        synchronized (lock) {
            return super.acquire();
        }
    }
}
