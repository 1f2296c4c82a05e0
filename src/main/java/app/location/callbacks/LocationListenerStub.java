/*
 * Base for local location listeners that receive calls over Binder. dispatchTransaction decodes
 * each incoming transaction by its code and forwards it to the subclass's onLocationChanged or
 * onLocationAvailabilityChanged. asInterface turns a received IBinder into a usable listener.
 */
package app.location.callbacks;

import android.location.Location;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import app.util.ParcelHelper;
import app.util.StubBase;

public abstract class LocationListenerStub extends StubBase implements LocationListenerInterface {

    public LocationListenerStub() {
        super("com.google.android.gms.location.ILocationListener");
    }

    public static LocationListenerInterface asInterface(IBinder paramIBinder) {
        // queryLocalInterface returns the local object only when the binder belongs to this
        // process; otherwise a proxy wraps it.
        IInterface localIInterface = paramIBinder.queryLocalInterface("com.google.android.gms.location.ILocationListener");
        if ((localIInterface instanceof LocationListenerInterface)) return (LocationListenerInterface) localIInterface;
        return new LocationListenerProxy(paramIBinder);
    }

    // transaction code 1 carries a Location, code 2 has no payload
    @Override
    protected final boolean dispatchTransaction(int paramInt1, Parcel paramParcel1, Parcel paramParcel2, int paramInt2) {
        switch (paramInt1) {
            case 1:
                Location localLocation = (Location) ParcelHelper.readTypedObject(paramParcel1, Location.CREATOR);
                ParcelHelper.finishRead(paramParcel1);
                onLocationChanged(localLocation);
                return true;
            case 2:
                onLocationAvailabilityChanged();
                return true;
        }
        // Unknown codes return false, so the transaction is reported as not handled here.
        return false;
    }

}
