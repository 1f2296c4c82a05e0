/*
 * Static helpers for background work: newExecutor builds a one-thread pool whose thread carries a
 * name and an Android priority and exits when idle. executeWithCallback runs a task on an executor
 * and posts its result to the handler from MainThreadHandler.get(). submitWithTimeout blocks for a
 * task's result up to a time limit. The private classes carry the callback, name and priority into
 * the worker thread.
 */
package app.executor;

import android.os.Handler;

import app.pool.PoolCallback;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

abstract class ExecutorHelper {

    /**
     * At most one worker runs, taking tasks from an unbounded deque in arrival order; it exits
     * after keepAliveMillis idle and a new one starts with the next task. keepAliveMillis must be
     * above zero, since allowCoreThreadTimeOut throws IllegalArgumentException for a zero
     * keep-alive.
     */
    static ThreadPoolExecutor newExecutor(String name, int priority, int keepAliveMillis) {
        ThreadFactory threadFactory = new NamedThreadFactory(name, priority);
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(0, 1,
                keepAliveMillis, TimeUnit.MILLISECONDS, new LinkedBlockingDeque<Runnable>(),
                threadFactory);
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        return threadPoolExecutor;
    }

    @SuppressWarnings("unchecked")
    static void executeWithCallback(Executor executor, Callable task, PoolCallback callback) {
        Handler handler = MainThreadHandler.get();
        executor.execute(new CallbackRunnable(handler, task, callback));
    }

    /**
     * Blocks the caller for up to timeoutMillis; a task exception comes back wrapped in
     * RuntimeException, and a timeout surfaces as InterruptedException with the message timeout.
     */
    static Object submitWithTimeout(ExecutorService executor, Callable task, int timeoutMillis) throws InterruptedException {
        Future<Object> future = executor.submit(task);
        try {
            return future.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw e;
        } catch (TimeoutException e) {
            throw new InterruptedException("timeout");
        }
    }

    private static class CallbackRunnable implements Runnable {
        private Callable task;
        private PoolCallback callback;
        private Handler handler;

        CallbackRunnable(Handler handler, Callable task, PoolCallback callback) {
            this.task = task;
            this.callback = callback;
            this.handler = handler;
        }

        public void run() {
            Object data = null;
            try {
                data = task.call();
            } catch (Exception e) {
                // a failed task hands null to the callback
            }

            final PoolCallback callbackRef = callback;
            final Object dataRef = data;
            handler.post(new Runnable() {
                public void run() {
                    callbackRef.accept(dataRef);
                }
            });
        }
    }

    private static class NamedThread extends Thread {

        private final int priority;

        NamedThread(Runnable runnable, String name, int priority) {
            super(runnable, name);
            this.priority = priority;
        }

        @Override
        public void run() {
            // The priority is set inside run because this one-argument setThreadPriority changes
            // the calling thread, which here is the new worker itself.
            android.os.Process.setThreadPriority(priority);
            super.run();
        }
    }

    private static class NamedThreadFactory implements ThreadFactory {

        private String threadName;
        private int priority;

        NamedThreadFactory(String name, int priority) {
            this.threadName = name;
            this.priority = priority;
        }

        @Override
        public Thread newThread(Runnable r) {
            // Every thread from one factory gets the same name and priority.
            return new NamedThread(r, threadName, priority);
        }
    }

}
