package app.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class LatchUtils {
    // waits up to the given timeout in the given unit
    public static boolean awaitUninterruptibly(CountDownLatch count, long timeout, TimeUnit unit) {
        boolean interrupted = false;
        try {
            long nanos;
            long deadline = System.nanoTime() + (nanos = unit.toNanos(timeout));
            while (true) {
                try {
                    return count.await(nanos, TimeUnit.NANOSECONDS);
                } catch (InterruptedException interruptedException) {
                    interrupted = true;
                    // After an interrupt the wait resumes with only the time left before the
                    // deadline.
                    nanos = deadline - System.nanoTime();
                }
            }
        } finally {
            if (interrupted) {
                // The interrupt is held back during the wait and restored here, so callers still
                // see it.
                Thread.currentThread().interrupt();
            }
        }
    }
}
