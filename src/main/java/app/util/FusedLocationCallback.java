package app.util;

import android.os.IInterface;

import com.google.android.gms.internal.location.zzl;

/**
 * Receives a result or a completion call from the remote side.
 */
public interface FusedLocationCallback extends IInterface {
    void onResult(zzl result);

    void onComplete();
}
