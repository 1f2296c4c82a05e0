/*
 * Receiving side of the location callback binder interface. asInterface returns the local
 * implementation when the binder lives in this process, and otherwise wraps the binder in a
 * LocationCallbackProxy.
 */
package app.location.callbacks;

import android.os.IBinder;
import android.os.IInterface;

import app.util.StubBase;

public abstract class LocationCallbackStub extends StubBase implements LocationCallback {

    public static LocationCallback asInterface(IBinder paramIBinder) {
        IInterface localIInterface = paramIBinder.queryLocalInterface("com.google.android.gms.location.ILocationCallback");
        if ((localIInterface instanceof LocationCallback)) return (LocationCallback) localIInterface;
        return new LocationCallbackProxy(paramIBinder);
    }

    protected LocationCallbackStub() {
        super("com.google.android.gms.location.ILocationCallback");
    }

}
