package app.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteStub extends Binder implements IInterface {

    protected RemoteStub(String descriptor) {
        // Lets queryLocalInterface return this object for the descriptor when the caller is in the
        // same process.
        attachInterface(this, descriptor);
    }

    protected boolean dispatchTransact(int code, Parcel request, Parcel response, int flags)
            throws RemoteException {
        return false;
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel request, Parcel response, int flags)
            throws RemoteException {
        // Codes above 0xffffff are outside the user call range and go to Binder first; user calls
        // must carry the interface token.
        if (code > 0xffffff) {
            if (super.onTransact(code, request, response, flags)) {
                return true;
            }
        } else {
            request.enforceInterface(getInterfaceDescriptor());
        }
        return dispatchTransact(code, request, response, flags);
    }
}
