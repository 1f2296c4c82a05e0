package app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telriria.trackingservice.service.NetworkService;

/**
 * Keeps track of whether the device has a data connection; a new connection starts a sync.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {
	public static volatile boolean isConnected = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		boolean wasConnected = isConnected;
		isConnected = info != null && info.isConnected();
		if (isConnected && !wasConnected) NetworkService.getInstance().requestPoll();
	}
}
