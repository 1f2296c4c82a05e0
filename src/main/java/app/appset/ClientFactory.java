package app.appset;

import android.content.Context;

import client.ClientImpl;

/**
 * Factory class for creating client
 *
 */
public abstract class ClientFactory {

    /**
     * Returns a new client for the given context.
     */
    public static ClientSource create(Context context) {
        // Each call builds a new ClientImpl; nothing is cached or shared between callers.
        return new ClientImpl(context);
    }
}
