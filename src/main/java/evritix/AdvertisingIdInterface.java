/*
 * Remote interface of the advertising id service: set the opt-out flag, read the id, and read the
 * limit-ad-tracking flag.
 */
package evritix;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdvertisingIdInterface extends IInterface {
    boolean setOptOut(boolean optOut) throws RemoteException;
    String getId() throws RemoteException;
    boolean isLimitAdTrackingEnabled() throws RemoteException;
}
