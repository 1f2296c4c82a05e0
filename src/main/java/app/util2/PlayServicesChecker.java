/*
 * Reports whether Google Play services is usable on the device. The GoogleApiAvailability
 * singleton is cached in a static field, and only a status of ConnectionResult.SUCCESS yields
 * true.
 */
package app.util2;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public abstract class PlayServicesChecker {
	private static GoogleApiAvailability playServicesAvailability;
	
	public static boolean isPlayServicesAvailable(Context context) {
		if (playServicesAvailability == null) {
			playServicesAvailability = GoogleApiAvailability.getInstance();
		}
		return playServicesAvailability != null && playServicesAvailability.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
	}
 }
