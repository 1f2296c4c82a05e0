package app.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.location.zzl;

import app.parcel.ParcelReader;

public final class StatusResultCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new zzl[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        Status status = null;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            // Only field 1 is read and any other id is skipped; if field 1 is absent, status stays
            // null.
            if (ParcelReader.getFieldId(header) != 1) {
                ParcelReader.skipUnknownField(parcel, header);
            } else {
                status = (Status) ParcelReader.createParcelable(parcel, header, Status.CREATOR);
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new zzl(status);
    }
}
