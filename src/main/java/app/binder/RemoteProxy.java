package app.binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteProxy implements IInterface {

    private final IBinder remote;
    private final String descriptor;

    protected RemoteProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    /**
     * The request is always recycled here; the caller owns the returned response and must recycle
     * it.
     */
    protected final Parcel transact(int method, Parcel request) throws RemoteException {
        Parcel response = Parcel.obtain();
        try {
            remote.transact(method, request, response, 0);
            // Rethrows any exception the remote side wrote into the reply, after the request is
            // already recycled.
            response.readException();
        } catch (RuntimeException re) {
            response.recycle();
            throw re;
        } finally {
            request.recycle();
        }
        return response;
    }

    protected final Parcel createRequestParcel() {
        Parcel request = Parcel.obtain();
        request.writeInterfaceToken(descriptor);
        return request;
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }
}
