package app.util;

import android.os.Parcel;

import com.google.android.gms.internal.location.zzl;

public abstract class FusedLocationCallbackStub extends BinderStub implements FusedLocationCallback {
    public FusedLocationCallbackStub() {
        super("com.google.android.gms.location.internal.IFusedLocationProviderCallback");
    }

    @Override
    protected final boolean dispatchTransact(int code, Parcel data, Parcel reply, int flags) {
        // Code 1 carries a result and code 2 signals completion with no payload; other codes
        // return false as unhandled.
        if (code != 1) {
            if (code != 2) {
                return false;
            }
            onComplete();
        } else {
            zzl result = (zzl) ParcelUtils.readParcelable(data, zzl.CREATOR);
            ParcelUtils.enforceNoDataAvail(data);
            onResult(result);
        }
        return true;
    }
}
