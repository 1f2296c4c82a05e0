/*
 * Keeps the current application Context and a set of listeners. setContext stores the context,
 * then calls every registered listener with it. addListener first replays any stored context to
 * the new listener, then registers it. clearContext only drops the stored context and notifies no
 * one.
 */
package app.context;

import app.runtime.NullChecks;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ContextListeners {
    /**
     * A copy-on-write set lets setContext iterate while listeners are added from other threads;
     * adding the same listener twice keeps one entry.
     */
    private final Set listeners = new CopyOnWriteArraySet<>();
    private volatile Context appContext;

    public final void addListener(ContextListener listener) {
        NullChecks.checkParameter(listener, "listener");
        // The volatile field is read once, so the null check and the call see the same context.
        Context context = appContext;
        if (context != null) {
            listener.onContextChanged(context);
        }

        listeners.add(listener);
    }

    public final void clearContext() {
        appContext = null;
    }

    public final void setContext(Context context) {
        NullChecks.checkParameter(context, "context");
        appContext = context;
        for (ContextListener listener : (Set<ContextListener>) listeners) {
            listener.onContextChanged(context);
        }

    }
}
