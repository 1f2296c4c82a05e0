package app.tracking.notify;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows the app's toasts, from any thread: a text or a string resource, briefly or, for errors,
 * warnings and important notes, for longer.
 */
public abstract class ToastHelper {

	private static void toast(final Context context, final CharSequence text, final int duration) {
		if (context == null || text == null) return;
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, text, duration).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(context, text, duration).show();
				}
			});
		}
	}

	private static void toast(Context context, int resId, int duration) {
		if (context != null) toast(context, context.getText(resId), duration);
	}

	public static void showToast(Context context, int resId) { toast(context, resId, Toast.LENGTH_SHORT); }
	public static void showToast(Context context, CharSequence text) { toast(context, text, Toast.LENGTH_SHORT); }
	public static void showToastRes(Context context, int resId) { toast(context, resId, Toast.LENGTH_SHORT); }
	public static void showToastText(Context context, CharSequence text) { toast(context, text, Toast.LENGTH_SHORT); }
	public static void show(Context context, int resId) { toast(context, resId, Toast.LENGTH_SHORT); }
	public static void show(Context context, CharSequence text) { toast(context, text, Toast.LENGTH_SHORT); }
	public static void showText(Context context, CharSequence text) { toast(context, text, Toast.LENGTH_SHORT); }
	public static void showTextToast(Context context, CharSequence text) { toast(context, text, Toast.LENGTH_SHORT); }
	public static void showShortToast(Context context, int resId) { toast(context, resId, Toast.LENGTH_SHORT); }
	public static void showMessage(Context context, int resId) { toast(context, resId, Toast.LENGTH_SHORT); }
	public static void showMessage(Context context, CharSequence text) { toast(context, text, Toast.LENGTH_SHORT); }
	public static void showMessageResource(Context context, int resId) { toast(context, resId, Toast.LENGTH_SHORT); }
	public static void showResourceToast(Context context, int resId) { toast(context, resId, Toast.LENGTH_SHORT); }
	public static void showTranslatedMessage(Context context, int resId) { toast(context, resId, Toast.LENGTH_SHORT); }
	public static void showInfo(Context context, int resId) { toast(context, resId, Toast.LENGTH_SHORT); }
	public static void showLongToast(Context context, int resId) { toast(context, resId, Toast.LENGTH_LONG); }
	public static void showLongToast(Context context, CharSequence text) { toast(context, text, Toast.LENGTH_LONG); }
	public static void showImportantToast(Context context, int resId) { toast(context, resId, Toast.LENGTH_LONG); }
	public static void showImportantToastText(Context context, CharSequence text) { toast(context, text, Toast.LENGTH_LONG); }
	public static void showError(Context context, CharSequence text) { toast(context, text, Toast.LENGTH_LONG); }
	public static void showErrorToast(Context context, int resId) { toast(context, resId, Toast.LENGTH_LONG); }
	public static void showWarning(Context context, int resId) { toast(context, resId, Toast.LENGTH_LONG); }
	public static void showWarningToast(Context context, CharSequence text) { toast(context, text, Toast.LENGTH_LONG); }
}
