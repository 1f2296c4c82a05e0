package permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.config.AppConfig;
import app.util2.TrackerLog;

/**
 * Asks for runtime permissions for an activity or a fragment and hands the answer to the
 * callback that asked; tells whether a permission is granted.
 */
public class PermissionHelper {

	public interface PermissionCallback {
		/** result is true when every permission asked for was granted. */
		void onPermissionResult(int requestCode, String[] permissions, int[] grantResults, boolean result);
	}

	private static final String[] LOGGED_PERMISSIONS = {
			android.Manifest.permission.ACCESS_FINE_LOCATION,
			android.Manifest.permission.ACCESS_COARSE_LOCATION,
			android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
	};

	private final SparseArray<PermissionCallback> pending = new SparseArray<>();

	public static boolean isGranted(String permission) {
		return ContextCompat.checkSelfPermission(AppConfig.appContext, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean hasPermission(String permission) {
		return isGranted(permission);
	}

	/** True when the system asks to explain one of the permissions before asking for it. */
	public static boolean shouldShowRationale(Activity activity, String[] permissions) {
		for (String permission : permissions) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) return true;
		}
		return false;
	}

	/** Writes the state of the location permissions to the trace log. */
	public static void logState() {
		StringBuilder state = new StringBuilder("Permissions:");
		for (String permission : LOGGED_PERMISSIONS) {
			state.append(' ').append(permission).append('=').append(isGranted(permission));
		}
		TrackerLog.trace(state.toString());
	}

	public boolean requestPermission(Activity activity, Fragment fragment, boolean displayRational, int requestId,
			String permission, PermissionCallback callback) {
		return requestPermissions(activity, fragment, displayRational, requestId, new String[] {permission}, callback);
	}

	/**
	 * Asks for the permissions that are not granted yet, from the fragment when one is given.
	 * Returns true, and answers the callback at once, when all are granted already.
	 */
	public boolean requestPermissions(Activity activity, Fragment fragment, boolean displayRational, int requestId,
			String[] permissions, PermissionCallback callback) {
		boolean granted = true;
		int[] results = new int[permissions.length];
		for (int i = 0; i < permissions.length; i++) {
			// Background location exists from Android 10 on; before, the foreground grant covers it.
			boolean known = !android.Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(permissions[i]) || Build.VERSION.SDK_INT >= 29;
			results[i] = !known || isGranted(permissions[i]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
			granted &= results[i] == PackageManager.PERMISSION_GRANTED;
		}
		if (granted) {
			if (callback != null) callback.onPermissionResult(requestId, permissions, results, true);
			return true;
		}
		pending.put(requestId, callback);
		if (fragment != null) {
			fragment.requestPermissions(permissions, requestId);
		} else {
			ActivityCompat.requestPermissions(activity, permissions, requestId);
		}
		return false;
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PermissionCallback callback = pending.get(requestCode);
		if (callback == null) return;
		pending.remove(requestCode);
		boolean result = grantResults.length > 0;
		for (int i = 0; i < grantResults.length; i++) {
			// Background location exists from Android 10 on; before, the foreground grant covers it.
			boolean known = !android.Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(permissions[i]) || Build.VERSION.SDK_INT >= 29;
			result &= !known || grantResults[i] == PackageManager.PERMISSION_GRANTED;
		}
		callback.onPermissionResult(requestCode, permissions, grantResults, result);
	}

	public void handleResult(int requestCode, String[] permissions, int[] grantResults) {
		onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
