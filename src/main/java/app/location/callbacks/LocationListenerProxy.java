/*
 * Proxy side of the location listener binder interface, which LocationListenerStub.asInterface
 * returns when the binder has no local implementation in this process.
 */
package app.location.callbacks;

import android.location.Location;
import android.os.IBinder;

import app.util.ProxyBase;

public final class LocationListenerProxy extends ProxyBase implements LocationListenerInterface {

    LocationListenerProxy(IBinder paramIBinder) {
        super(paramIBinder, "com.google.android.gms.location.ILocationListener");
    }

    @Override
    public final void onLocationChanged(Location paramLocation) {
        throw null;
    }

    @Override
    public final void onLocationAvailabilityChanged() {
        throw null;
    }

}
