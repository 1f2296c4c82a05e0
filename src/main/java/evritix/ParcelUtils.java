package evritix;

import android.os.Parcel;

/**
 * Booleans in a binder parcel, written and read as an int (1 or 0), for AdvertisingIdServiceProxy.
 */
final class ParcelUtils {

    private ParcelUtils() {
    }

    static void writeBoolean(Parcel parcel, boolean value) {
        parcel.writeInt(value ? 1 : 0);
    }

    static boolean readBoolean(Parcel parcel) {
        return parcel.readInt() != 0;
    }
}
