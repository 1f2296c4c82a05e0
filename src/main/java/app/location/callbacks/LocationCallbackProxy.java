/*
 * Binder proxy for the location callback interface, tagged with its interface descriptor through
 * ProxyBase.
 */
package app.location.callbacks;

import android.os.IBinder;

import app.util.ProxyBase;

public final class LocationCallbackProxy extends ProxyBase implements LocationCallback {

    LocationCallbackProxy(IBinder paramIBinder) {
        super(paramIBinder, "com.google.android.gms.location.ILocationCallback");
    }

}
