/*
 * Binder interface for the install referrer service. asInterface returns a same-process
 * implementation registered under the descriptor, or wraps the remote binder in a Proxy. The Proxy
 * writes the request Bundle into a parcel, transacts, reads the reply Bundle and recycles the
 * reply parcel.
 */
package app.referrer;

import app.binder.BaseProxy;
import app.binder.BaseStub;
import app.binder.ParcelHelper;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ReferrerService extends IInterface {
    Bundle getInstallReferrer(Bundle bundle) throws RemoteException;

    abstract class Stub extends BaseStub implements ReferrerService {
        public static ReferrerService asInterface(IBinder binder) {
            // A null binder gives null rather than a Proxy.
            if (binder == null) {
                return null;
            }
            // The descriptor must match the one the service registers, or the local lookup misses
            // and a Proxy is used.
            IInterface iInterface = binder.queryLocalInterface("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
            return iInterface instanceof ReferrerService ? (ReferrerService) iInterface : new Proxy(binder);
        }

        public static class Proxy extends BaseProxy implements ReferrerService {
            Proxy(IBinder remote) {
                super(remote);
            }

            @Override
            public final Bundle getInstallReferrer(Bundle bundle) throws RemoteException {
                final Parcel parcel = this.obtainData();
                ParcelHelper.writeParcelable(parcel, bundle);
                final Parcel reply = this.transact(parcel);
                final Bundle result = (Bundle) ParcelHelper.readParcelable(reply, Bundle.CREATOR);
                // The Bundle is fully read before recycle, so the result does not depend on the
                // recycled parcel.
                reply.recycle();
                return result;
            }
        }
    }
}
