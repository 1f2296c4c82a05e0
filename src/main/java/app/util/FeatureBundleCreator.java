package app.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.Feature;
import com.google.android.gms.internal.location.zze;

import java.util.ArrayList;

import app.parcel.ParcelReader;

public final class FeatureBundleCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Returns where this object's payload ends; fields are read until that offset.
        int end = ParcelReader.validateObjectHeader(parcel);
        int number = 0;
        String firstText = null;
        String secondText = null;
        String thirdText = null;
        ArrayList features = null;
        zze nested = null;
        // Fields may come in any order; an absent field keeps its zero or null default.
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    number = ParcelReader.readInt(parcel, header);
                    break;
                case 2:
                case 5:
                default:
                    // Fields 2 and 5 are skipped like any unknown id, so the constructor never
                    // sees them.
                    ParcelReader.skipUnknownField(parcel, header);
                    break;
                case 3:
                    firstText = ParcelReader.createString(parcel, header);
                    break;
                case 4:
                    secondText = ParcelReader.createString(parcel, header);
                    break;
                case 6:
                    thirdText = ParcelReader.createString(parcel, header);
                    break;
                case 7:
                    nested = (zze) ParcelReader.createParcelable(parcel, header, zze.CREATOR);
                    break;
                case 8:
                    features = ParcelReader.createTypedList(parcel, header, Feature.CREATOR);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new zze(number, firstText, secondText, thirdText, features, nested);
    }

    @Override
    public final Object[] newArray(int size) {
        // Typed array so Parcelable array reads get the right element type.
        return new zze[size];
    }
}
