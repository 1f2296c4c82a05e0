/*
 * Binder proxy for the advertising id service: each method writes the interface token and any
 * argument, sends a transaction with a fixed code, and rethrows a remote exception carried in the
 * reply. It then reads a single value from the reply and recycles it. The data parcel is recycled
 * by the base class, while recycling the reply after reading is left to each method here.
 */
package evritix;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdServiceProxy extends AbstractBinderProxy implements AdvertisingIdInterface {
    AdvertisingIdServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override
    public final boolean setOptOut(boolean optOut) throws RemoteException {
        Parcel data = obtainParcelWithToken();
        ParcelUtils.writeBoolean(data, optOut);
        // The boolean argument is written after the interface token, and transaction code 2
        // carries it.
        Parcel reply = transactAndReadException(2, data);
        boolean result = ParcelUtils.readBoolean(reply);
        reply.recycle();
        return result;
    }

    @Override
    public final String getId() throws RemoteException {
        Parcel reply = transactAndReadException(1, obtainParcelWithToken());
        // The id is read as a string straight from the reply; whether it can be null depends on
        // what the service writes.
        String id = reply.readString();
        reply.recycle();
        return id;
    }

    @Override
    public final boolean isLimitAdTrackingEnabled() throws RemoteException {
        Parcel reply = transactAndReadException(6, obtainParcelWithToken());
        // The flag is read with the same boolean encoding that setOptOut uses.
        boolean result = ParcelUtils.readBoolean(reply);
        reply.recycle();
        return result;
    }
}
