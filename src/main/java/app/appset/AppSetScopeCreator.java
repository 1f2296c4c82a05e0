/*
 * Rebuilds a zzc from a field-tagged parcel. It reads field 1 as a string and field 2 as an int,
 * then passes them to the zzc constructor in that order.
 */
package app.appset;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.appset.zzc;

import parcel.ParcelReader;

public final class AppSetScopeCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateHeader(parcel);
        String text = null;
        int value = 0;

        // Unknown field ids are skipped, so a missing field 1 stays null and a missing field 2
        // stays 0.
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            int fieldId = ParcelReader.getFieldId(header);
            if (fieldId == 1) {
                text = ParcelReader.readString(parcel, header);
            } else if (fieldId != 2) {
                ParcelReader.skipField(parcel, header);
            } else {
                value = ParcelReader.readInt(parcel, header);
            }
        }
        // Verifies that reading ended exactly at the end offset taken from the header.
        ParcelReader.ensureAtEnd(parcel, end);
        return new zzc(text, value);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        return new zzc[size];
    }
}
